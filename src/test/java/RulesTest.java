/*
 * Calls the running MIDlet's PlayField methods directly (computeGhost, placePiece, removeRow and
 * the row-clear steps) on a field emptied by reset, and checks the cells, score and counters they
 * leave behind. Each test starts at the title menu with the idle demo held off, because the demo
 * would drive the same shared field. place zeroes the score before each placement so it returns
 * only the points that placement earned. The last two tests work on the live high-score table and
 * its saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, through the running MIDlet's own PlayField and high-score table. */
public class RulesTest {

    private Object field;
    private int[] cells;

    @Before
    public void emptyField() {
        Phone.atMenu();
        // The value is set far below the 300 that DemoTest uses to start the demo, so no demo
        // takes over the shared field during a test.
        Phone.set("idleTimer", -1000000);
        field = Phone.get("playField");
        // cells is read after reset, so the test holds the array that reset leaves in place.
        Phone.call(field, "reset");
        cells = (int[]) Phone.of(field, "cells");
    }

    private boolean ghost(int type, int x, int y) {
        // Returns whether the piece fits, and sets ghostIndex and ghostY for the placement that
        // follows.
        return (Boolean) Phone.call(field, "computeGhost", type, x, y);
    }

    private int place(int type, int x, int y) {
        Phone.set("score", 0);
        // placePiece takes only the type, so it relies on the ghost that computeGhost has just
        // found.
        assertTrue(ghost(type, x, y));
        Phone.call(field, "placePiece", type);
        return Phone.i("score");
    }

    private void fillRow(int row, int... gaps) {
        for (int col = 0; col < 7; col++) {
            cells[row * 8 + col] = 1;
        }
        for (int gap : gaps) {
            cells[row * 8 + gap] = 0;
        }
    }

    @Test
    public void ghostDropsOntoTheStackAndRejectsOverlaps() {
        // On an empty field, type 1 from x 65 lands at row 20 column 2, and a cell at row 21
        // column 3 stops it two rows higher, at row 18. A y of 532 is accepted only on an empty
        // field, x -8 maps to column 0, and at y 600 the ghost fails with ghostY -1.
        assertTrue(ghost(1, 65, 389));
        assertEquals(20 * 8 + 2, Phone.i(field, "ghostIndex"));
        cells[21 * 8 + 3] = 1;
        assertTrue(ghost(1, 65, 389));
        assertEquals(18 * 8 + 2, Phone.i(field, "ghostIndex"));
        assertFalse(ghost(1, 65, 532));
        assertTrue(ghost(1, -8, 389));
        assertEquals(0, Phone.i(field, "ghostIndex") % 8);
        assertTrue(ghost(32, 65, 389));
        assertFalse(ghost(1, 65, 600));
        assertEquals(-1, Phone.i(field, "ghostY"));
    }

    @Test
    public void placingAddsPointsAndTheRowBonus() {
        // A placement on the empty field scores 35. With gaps the piece closes, the bonus triples
        // per completed row: 50 for one, 150 for two and 450 for three.
        assertEquals(35, place(1, 65, 532));
        assertEquals(19, Phone.i(field, "topRow"));
        assertEquals(175, Phone.i("stackHeight"));
        Phone.call(field, "reset");
        fillRow(22, 3);
        assertEquals(35 + 50, place(1, 65, 532));
        Phone.call(field, "reset");
        // praiseTimer is preset to -1, so reading 20 afterwards proves that the two-row placement
        // set it.
        Phone.set("praiseTimer", -1);
        fillRow(22, 3);
        fillRow(21, 2, 3, 4);
        assertEquals(35 + 150, place(1, 65, 532));
        assertEquals(1, Phone.i("rewardTier"));
        assertEquals(20, Phone.i("praiseTimer"));
        Phone.call(field, "reset");
        fillRow(22, 3);
        fillRow(21, 2, 3, 4);
        fillRow(20, 3);
        assertEquals(35 + 450, place(1, 65, 532));
        assertEquals(2, Phone.i("rewardTier"));
    }

    @Test
    public void removeRowDropsTheRowsAbove() {
        // Removing row 10 moves every row above it down one: row 9's cell lands in row 10, row
        // 10's own cell is gone, row 2's cell moves to row 3 and row 2 is left empty, while topRow
        // stays 26.
        cells[9 * 8 + 1] = 7;
        cells[10 * 8 + 2] = 8;
        cells[2 * 8] = 9;
        Phone.set(field, "topRow", 26);
        Phone.call(field, "removeRow", 10);
        assertEquals(7, cells[10 * 8 + 1]);
        assertEquals(0, cells[10 * 8 + 2]);
        assertEquals(9, cells[3 * 8]);
        assertEquals(0, cells[2 * 8]);
        assertEquals(26, Phone.i(field, "topRow"));
    }

    @Test
    public void rowClearQueuesTheFiveLowestIncompleteRows() {
        // With row 22 full and rows 15-21 holding only column 6, there are seven incomplete rows.
        // startRowClear queues the five lowest, 21 to 17, from the bottom up, and fills the rest
        // of clearOrder with 127.
        fillRow(22);
        for (int row = 15; row <= 21; row++) {
            cells[row * 8 + 6] = 1;
        }
        Phone.call(field, "updateRowCounts");
        assertEquals(7, Phone.i("incompleteRows"));
        Phone.call(field, "startRowClear");
        int[] order = (int[]) Phone.of(field, "clearOrder");
        assertArrayEquals(new int[] {21, 20, 19, 18, 17, 127, 127, 127, 127}, order);
        // One update removes one row and drops the rows above it by one, so row 15's cell moves to
        // row 16 and row 15 empties.
        Phone.call(field, "updateRowClear");
        assertEquals(0, cells[15 * 8 + 6]);
        assertEquals(1, cells[16 * 8 + 6]);
        Phone.call(field, "startRowClear");
        // A second startRowClear during a clear leaves clearPos at 1, so a clear in progress is
        // not restarted.
        assertEquals(1, Phone.i(field, "clearPos"));
        for (int call = 0; call < 4 * 21; call++) {
            Phone.call(field, "updateRowClear");
        }
        // Once the remaining four rows are cleared, two incomplete rows are left (seven minus
        // five), and the full row 22 was never queued.
        assertFalse(Phone.b(field, "clearing"));
        Phone.call(field, "updateRowCounts");
        assertEquals(2, Phone.i("incompleteRows"));
        assertEquals(7, ((int[]) Phone.of(field, "rowCounts"))[22]);
    }

    @Test
    public void highScoresRankTiesAboveAndDropTheLast() {
        int[] scores = (int[]) Phone.get("highScores");
        Object[] names = (Object[]) Phone.get("playerNames");
        int[] before = scores.clone();
        String second = names[1].toString();
        // A score one below the fifth entry returns -1 and leaves the table alone. A score equal
        // to entry 1 is placed at index 1, above the tied entry, which moves to 2; every later
        // entry shifts down one and the old fifth drops out.
        assertEquals(-1, Phone.call(Phone.game, "insertHighScore", before[4] - 1));
        assertArrayEquals(before, scores);
        assertEquals(1, Phone.call(Phone.game, "insertHighScore", before[1]));
        assertEquals(second, names[2].toString());
        assertEquals(before[1], scores[2]);
        assertEquals(before[3], scores[4]);
    }

    @Test
    public void savedRecordLoadsBack() {
        Class utils = Phone.cls("GameUtils");
        int[] scores = (int[]) Phone.get("highScores");
        Object[] names = (Object[]) Phone.get("playerNames");
        // Every saved field gets a value different from the one set before loading, so each
        // assertion shows that the value came from the record.
        Phone.set(utils, "soundVolume", 0);
        Phone.set(utils, "vibration", 7);
        scores[4] = 77;
        ((StringBuffer) names[4]).replace(0, 4, "ABCD");
        Phone.call(Phone.game, "saveHighScores");
        Phone.set(utils, "soundVolume", 100);
        Phone.set(utils, "vibration", 1);
        scores[4] = 0;
        ((StringBuffer) names[4]).replace(0, 4, "WXYZ");
        Phone.call(Phone.game, "loadHighScores");
        assertEquals(0, Phone.i(utils, "soundVolume"));
        assertEquals(7, Phone.i(utils, "vibration"));
        assertEquals(77, scores[4]);
        assertEquals("ABCD", names[4].toString());
        // Only the in-memory volume is set back to 100 for the tests that follow.
        Phone.set(utils, "soundVolume", 100);
    }
}
