/*
 * Covers the end of a game. floodUntil drives the water up until the game-over image gives way to
 * a prompt, and each test answers that prompt with STAR or POUND. Connection, from the sms
 * package, exposes lastAddress, lastText and setPaid, which the tests read and set to see what was
 * sent and how a purchase is answered. hintShown decides which prompt a flood reaches. The
 * high-score test follows the upload prompt into name entry and then checks the shifted table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class EndTest {

    @Before
    public void titleMenu() {
        Phone.atMenu();
    }

    @After
    public void backToMenu() {
        // The paid flag is static in Connection, so it is reset here; otherwise a later purchase
        // in another test would still be answered as paid.
        Connection.setPaid(false);
        // A test that fails mid-game leaves a game running, and quitGame ends it so the next
        // @Before finds the title menu.
        if (Phone.b("gameActive")) {
            Phone.quitGame();
        }
    }

    /** Lets the water rise over the stack and waits for the prompt that follows the game-over image. */
    private static void floodUntil(int prompt) {
        Phone.set("riseHeight", 31);
        Phone.set("riseTimer", 0);
        Phone.waitFor("the game-over image", () -> Phone.i("gameOverTimer") > 0);
        // menuState is read from the canvas, not the MIDlet. The tests treat 1000 as the revive
        // prompt and 2000 as the upload prompt, the same prompt that quitGame waits for.
        Phone.waitFor("prompt " + prompt, () -> Phone.i(Phone.canvas(), "menuState") == prompt);
    }

    @Test
    public void job12GameOverAndScoreUpload() {
        Phone.startGame();
        // With hintShown set, the flood is expected to skip the revive prompt (1000) and stop at
        // the upload prompt (2000), which is the path job13 shows once a revive has been answered.
        Phone.set("hintShown", true);
        Phone.set("score", 42);
        floodUntil(2000);
        // STAR at the upload prompt sends the text and ends the game; POUND cancels the prompt
        // instead, as quitGame does.
        Phone.press(Phone.STAR);
        Phone.waitFor("the game's end", () -> !Phone.b("gameActive"));
        assertEquals("sms://555010123", Connection.lastAddress);
        assertEquals("UPLOAD_CODE42i0i0", Connection.lastText);
        Phone.atMenu();
    }

    @Test
    public void job13ReviveRefusedEndsThroughTheUploadPrompt() {
        Phone.startGame();
        floodUntil(1000);
        // POUND refuses the revive, yet the same game carries on with hintShown now set, so the
        // second flood goes straight to the upload prompt.
        Phone.press(Phone.POUND);
        Phone.waitFor("play again", () -> Phone.i(Phone.canvas(), "menuState") == 0);
        assertTrue(Phone.b("hintShown"));
        assertTrue(Phone.b("gameActive"));
        floodUntil(2000);
        Phone.press(Phone.POUND);
        Phone.atMenu();
    }

    @Test
    public void job13RevivePaidLowersTheWater() {
        Phone.set("hintShown", true);
        Phone.startGame();
        // startGame must clear the hintShown set just before it, so this flood offers the revive
        // prompt again.
        assertFalse(Phone.b("hintShown"));
        floodUntil(1000);
        Connection.setPaid(true);
        int water = Phone.i("riseHeight");
        Phone.press(Phone.STAR);
        Phone.waitFor("play again", () -> Phone.i(Phone.canvas(), "menuState") == 0);
        assertEquals("PURCHASE_CODEgoodluck", Connection.lastText);
        assertEquals("sms://555010123", Connection.lastAddress);
        // The paid revive must lower the water by at least 39 from its height at the prompt; for
        // example, 100 before allows at most 100 - 40 + 1 = 61 after.
        assertTrue(Phone.i("riseHeight") <= water - 40 + 1);
        assertTrue(Phone.b("gameActive"));
        Connection.setPaid(false);
        // With payment off, STAR at the revive prompt sends a purchase that is not paid; the game
        // goes on with hintShown set instead of a lowered flood.
        floodUntil(1000);
        Phone.press(Phone.STAR);
        Phone.waitFor("the failed revive", () -> Phone.b("hintShown"));
        assertTrue(Phone.b("gameActive"));
    }

    @Test
    public void job14HighScoreEntry() {
        // The arrays are held by reference, so after the entry the same objects show the game's
        // updated table, including the moved name buffers.
        int[] scores = (int[]) Phone.get("highScores");
        Object[] names = (Object[]) Phone.get("playerNames");
        String first = names[0].toString();
        String fourth = names[3].toString();
        int fourthScore = scores[3];
        Phone.startGame();
        // A score 1000 above the current best ranks first, so the new entry takes slot 0 and every
        // old entry moves down one, which the final assertions trace through slots 1 and 4.
        Phone.set("score", scores[0] + 1000);
        Phone.set("hintShown", true);
        floodUntil(2000);
        Phone.press(Phone.POUND);
        Phone.waitFor("the letter grid", () -> Phone.i("screenState") == 3);
        for (int letter = 0; letter < 5; letter++) {
            Phone.press(letter % 2 == 0 ? Phone.SELECT : '5');
        }
        assertEquals("AAAA", Phone.get("nameEntry").toString());
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        Phone.press('4');
        Phone.press(Phone.SELECT);
        assertEquals("AAA-", Phone.get("nameEntry").toString());
        // Per the check on names[0], this final confirm leaves the fourth letter blank instead of
        // '-' and ends the entry.
        Phone.press('6');
        Phone.press(Phone.SELECT);
        Phone.atMenu();
        assertEquals("AAA ", names[0].toString());
        assertEquals(first, names[1].toString());
        assertEquals(fourth, names[4].toString());
        assertEquals(fourthScore, scores[4]);
    }
}
