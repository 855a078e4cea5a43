/*
 * Plays the game through its key handlers and checks the results in the MIDlet's fields: start-up,
 * walking and hopping, catching, rotating, placing and throwing bricks, clearing rows, moving to
 * the next round, the pause menu, music and hide/show. The play field is a flat int array read
 * through cells(), and brickAtHands plants a falling drop by writing the drop arrays directly so a
 * catch happens at once. Each test starts at the title menu, and @After quits any game left
 * running so the next test can start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameTest {

    @Before
    public void titleMenu() {
        Phone.atMenu();
    }

    @After
    public void backToMenu() {
        if (Phone.b("gameActive")) {
            Phone.quitGame();
        }
    }

    private static int[] cells() {
        // Cells use 8 slots per row and the tests read columns 0-6 of rows 0-25, so a cell is at
        // row * 8 + col; for example, row 23 column 0 is slot 184.
        return (int[]) Phone.of(Phone.get("playField"), "cells");
    }

    private static int frame() {
        return Phone.i("frameCount");
    }

    /** A falling brick of the given type at the player's hands. */
    private static void brickAtHands(int type) {
        // Empties the hands first so the catch can take the new brick, then writes drop slot 11 in
        // the parallel arrays. active is set last, so the game thread never sees a live drop with
        // a stale position or type.
        Phone.set("carriedPiece", -1);
        Object drops = Phone.get("fallingDrops");
        ((int[]) Phone.of(drops, "xs"))[11] = Phone.i("playerX") + 16;
        ((int[]) Phone.of(drops, "ys"))[11] = Phone.i("playerY") + 16;
        ((int[]) Phone.of(drops, "frames"))[11] = type;
        ((boolean[]) Phone.of(drops, "active"))[11] = true;
        Phone.waitFor("the catch", () -> Phone.i("carriedPiece") == type);
    }

    @Test
    public void job05StartAGame() {
        // The title menu wraps, so stepping up always reaches item 0 whatever item the cursor
        // starts on.
        while (Phone.i("menuCursor") != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the game", () -> Phone.b("gameActive") && Phone.i("screenState") == 0);
        assertEquals(1, Phone.i("roundNumber"));
        assertEquals(0, Phone.i("score"));
        assertTrue(Phone.i("startCountdown") > 0);
        Phone.waitFor("the player standing", () -> Phone.i("startCountdown") == 0 && Phone.i("phase") == 0);
        // Integer division by 25 turns playerY plus 45 into a row, and standing at the start must
        // give row 23; for example, playerY 530 gives 575 / 25 = 23, as does any playerY from 530
        // to 554.
        assertEquals(23, (Phone.i("playerY") + 45) / 25);
        int second = Phone.i("secondOnes");
        Phone.waitFor("the clock", () -> Phone.i("secondOnes") != second);
        int water = Phone.i("riseHeight");
        Phone.waitFor("the water rising", () -> Phone.i("riseHeight") > water);
    }

    @Test
    public void job06MoveAndHop() {
        Phone.startGame();
        int x = Phone.i("playerX");
        Phone.hold(Phone.LEFT, "a walk left", () -> Phone.i("playerX") <= x - 8);
        // '4' walks left like LEFT, and '6' walks right like RIGHT. The walk stops at playerX -8
        // and 132, and five more frames of '6' must leave 132 unchanged.
        Phone.hold('4', "the left edge", () -> Phone.i("playerX") == -8);
        Phone.hold(Phone.RIGHT, "the right edge", () -> Phone.i("playerX") == 132);
        int f = frame();
        Phone.hold('6', "more frames", () -> frame() > f + 5);
        assertEquals(132, Phone.i("playerX"));
        int y = Phone.i("playerY");
        // As the waits here label them, phase 0 is standing, 2 is a hop, and 4 is the lift ride
        // after falling into the water.
        Phone.hold(Phone.UP, "a hop", () -> Phone.i("phase") == 2);
        Phone.waitFor("the hop's height", () -> Phone.i("playerY") < y - 40);
        Phone.waitFor("standing again", () -> Phone.i("phase") == 0);
        Phone.hold('8', "a step down", () -> Phone.i("playerY") > y);
        Phone.waitFor("the fall into the water and the lift ride", () -> Phone.i("phase") == 4);
        int ride = Phone.i("playerY");
        Phone.waitFor("the ride up", () -> Phone.i("playerY") < ride - 16);
    }

    @Test
    public void job07CatchRotatePlace() {
        Phone.startGame();
        // A rotation of 2 before the catch must read 0 after it, so catching resets pieceRotation;
        // '0' then turns it one step.
        Phone.set("pieceRotation", 2);
        brickAtHands(1);
        assertEquals(0, Phone.i("pieceRotation"));
        Phone.press('0');
        assertEquals(1, Phone.i("pieceRotation"));
        int filled = 0;
        for (int cell : cells()) {
            filled += cell != 0 ? 1 : 0;
        }
        // '5' places the carried brick: the hands empty, the score gains 10, and three more cells
        // become non-zero.
        Phone.press('5');
        assertEquals(-1, Phone.i("carriedPiece"));
        assertEquals(10, Phone.i("score"));
        int now = 0;
        for (int cell : cells()) {
            now += cell != 0 ? 1 : 0;
        }
        assertEquals(filled + 3, now);
    }

    @Test
    public void job08ThrowAway() {
        Phone.startGame();
        brickAtHands(3);
        // '9' throws the brick away as a new drop with speed 8 that starts at spawnX and keeps
        // frame 3, the type it was caught as.
        Phone.press('9');
        assertEquals(-1, Phone.i("carriedPiece"));
        Object drops = Phone.get("fallingDrops");
        int[] speeds = (int[]) Phone.of(drops, "speeds");
        int[] xs = (int[]) Phone.of(drops, "xs");
        int thrown = -1;
        // The scan runs from 11 down and keeps the last match, so the lowest-numbered active
        // speed-8 slot from 1 up is taken as the thrown drop.
        for (int slot = 11; slot > 0; slot--) {
            if (speeds[slot] == 8 && ((boolean[]) Phone.of(drops, "active"))[slot]) {
                thrown = slot;
            }
        }
        assertNotEquals(-1, thrown);
        assertEquals(Phone.i("spawnX"), xs[thrown]);
        assertEquals(3, ((int[]) Phone.of(drops, "frames"))[thrown]);
    }

    /**
     * Counts rows 0-25 that are partly filled, neither empty nor full across all seven columns; a
     * row with cells only in columns 0 and 3 counts, while an empty or full row does not.
     */
    private static int incompleteRows() {
        int rows = 0;
        for (int row = 0; row < 26; row++) {
            int count = 0;
            for (int col = 0; col < 7; col++) {
                count += cells()[row * 8 + col] != 0 ? 1 : 0;
            }
            rows += count > 0 && count < 7 ? 1 : 0;
        }
        return rows;
    }

    @Test
    public void job09RowClear() {
        Phone.startGame();
        // riseTimer is pushed far up, the opposite of floodUntil's zero, to hold the water back
        // while the field is arranged.
        Phone.set("riseTimer", 100000);
        Object field = Phone.get("playField");
        // Five rows (18-22) with only column 0 filled must not start a clear over ten frames;
        // adding row 17 as a sixth does, so six incomplete rows set off the clear.
        for (int row = 18; row <= 22; row++) {
            cells()[row * 8] = 1;
        }
        int f = frame();
        Phone.waitFor("frames with five rows", () -> frame() > f + 10);
        assertFalse(Phone.b(field, "clearing"));
        cells()[17 * 8] = 1;
        Phone.waitFor("the clear", () -> Phone.b(field, "clearing"));
        // Waiting for at most the expected count and then asserting exactly that count proves that
        // the rows leave one at a time, 5, 4, 3, 2, 1, until only one incomplete row remains.
        for (int left = 5; left >= 1; left--) {
            int rows = left;
            Phone.waitFor(rows + " rows left", () -> incompleteRows() <= rows);
            assertEquals(rows, incompleteRows());
        }
        Phone.waitFor("the clear's end", () -> !Phone.b(field, "clearing"));
        assertEquals(1, incompleteRows());
        // Row 23 column 0 holds 29 after the clear, the same value job10 finds after a new round.
        assertEquals(29, cells()[23 * 8]);
    }

    @Test
    public void job10NextRound() {
        Phone.startGame();
        Phone.set("riseTimer", 100000);
        // Row 3 is made full near the top, and the player is moved up to y 40 and made to hop; the
        // flood warning then runs out into round 2, whose field has row 3 empty again.
        for (int col = 0; col < 7; col++) {
            cells()[3 * 8 + col] = 1;
        }
        Phone.set("playerY", 40);
        Phone.hold(Phone.UP, "the flood warning", () -> Phone.i("floodWarnTimer") > 0);
        Phone.waitFor("round 2", () -> Phone.i("roundNumber") == 2 && Phone.i("floodWarnTimer") == 0);
        assertEquals(0, cells()[3 * 8]);
        assertEquals(29, cells()[23 * 8]);
    }

    @Test
    public void job11PauseMenu() {
        Phone.startGame();
        // SOFT_LEFT during play opens the pause submenu. For the 30 frames after that, frameCount
        // keeps running while the clock and the player stay put.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.b("inSubMenu"));
        int second = Phone.i("secondOnes");
        int x = Phone.i("playerX");
        int f = frame();
        Phone.hold(Phone.LEFT, "30 frames", () -> frame() > f + 30);
        assertEquals(second, Phone.i("secondOnes"));
        assertEquals(x, Phone.i("playerX"));
        // The three pause options wrap: UP from the first lands on 2, and two DOWNs go through 0
        // to stop at 1.
        Phone.press(Phone.UP);
        assertEquals(2, Phone.i("pauseOption"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.i("pauseOption"));
        Class utils = Phone.cls("GameUtils");
        // With option 1 selected, each SOFT_LEFT flips soundVolume between 100 and 0. '2' then
        // moves up to option 0, where SOFT_LEFT resumes play.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("sound off", () -> Phone.i(utils, "soundVolume") == 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("sound on", () -> Phone.i(utils, "soundVolume") == 100);
        Phone.press('2');
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Phone.b("inSubMenu"));
        Phone.waitFor("the clock again", () -> Phone.i("secondOnes") != second);
        Phone.quitGame();
    }

    /**
     * Opens the options screen (menu item 2), flips the sound with LEFT and leaves with SELECT.
     * Two calls bring the sound back to how it was.
     */
    private static void switchSound() {
        while (Phone.i("menuCursor") != 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void job19MusicOnlyWhileSoundIsOn() {
        Object music = Phone.of(Phone.get("headMusic"), "player");
        Phone.startGame();
        // 400 is the STARTED state of a javax.microedition.media Player, so the music plays only
        // while the sound is on.
        assertEquals(400, Phone.call(music, "getState"));
        Phone.quitGame();
        switchSound();
        Phone.startGame();
        assertNotEquals(400, Phone.call(music, "getState"));
        Phone.quitGame();
        switchSound();
        assertEquals(100, Phone.i(Phone.cls("GameUtils"), "soundVolume"));
    }

    @Test
    public void job20HideAndShow() {
        Phone.startGame();
        Object canvas = Phone.canvas();
        // hideNotify stops the clock while frameCount still advances, and renderScreen draws
        // nothing. showNotify returns straight to play, not to the pause submenu.
        Phone.call(canvas, "hideNotify");
        int second = Phone.i("secondOnes");
        int f = frame();
        Phone.waitFor("30 frames", () -> frame() > f + 30);
        assertEquals(second, Phone.i("secondOnes"));
        assertEquals(0, Phone.lines(Phone.render()));
        Phone.call(canvas, "showNotify");
        assertFalse(Phone.b("inSubMenu"));
        assertTrue(Phone.lines(Phone.render()) > 0);
        Phone.waitFor("the clock again", () -> Phone.i("secondOnes") != second);
    }
}
