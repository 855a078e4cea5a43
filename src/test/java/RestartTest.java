/*
 * Starts the MIDlet fresh with Phone.start in each test and ends it, either through the menu's
 * exit item or through the platform's destroyApp. It then checks that the game thread has stopped
 * and that the canvas and thread fields are cleared. The restart test uses the file record store
 * so that scores and sound changed before exit are read back by the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RestartTest {

    /** Picks menu item 5 and waits until the MIDlet has ended. */
    private static void exit() {
        // The thread is taken before exit because shutdown sets gameThread to null, as job21
        // asserts.
        Thread thread = (Thread) Phone.get("gameThread");
        // UP wraps from item 0, so it reaches item 5, the exit item, from any start.
        while (Phone.i("menuCursor") != 5) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the game thread's end", () -> !thread.isAlive());
    }

    @Test
    public void job21ExitEndsTheMidlet() {
        Phone.start("memory");
        exit();
        assertTrue(Phone.b("shuttingDown"));
        assertNull(Phone.get("canvas"));
        assertNull(Phone.get("gameThread"));
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Phone.game));
    }

    @Test
    public void job21DestroyByThePlatformOnAMenuScreenEndsTheMidlet() throws Exception {
        Phone.start("memory");
        // the help screen: no idle demo ends the menu loop there
        while (Phone.i("menuCursor") != 3) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.SELECT);
        Thread thread = (Thread) Phone.get("gameThread");
        // destroyApp runs on its own thread, so if it blocks, the 10-second join returns and the
        // assertion reports it instead of the test hanging.
        Thread host = new Thread(() -> {
            try {
                org.microemu.MIDletBridge.getMIDletAccess(Phone.game).destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        host.start();
        host.join(10000);
        assertFalse("destroyApp still waits for the menu loop", host.isAlive());
        assertFalse(thread.isAlive());
        assertNull(Phone.get("canvas"));
    }

    @Test
    public void job15ScoresAndSoundSurviveARestart() {
        // The file store is used so that the record saved before exit can be read by the second
        // start.
        Phone.start("file");
        Class utils = Phone.cls("GameUtils");
        // sound is the flipped volume, 100 to 0 or 0 to 100, matching the one RIGHT press that
        // flips it in options.
        int sound = 100 - Phone.i(utils, "soundVolume");
        int score = ((int[]) Phone.get("highScores"))[2] + 1;
        while (Phone.i("menuCursor") != 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        ((int[]) Phone.get("highScores"))[2] = score;
        ((StringBuffer) ((Object[]) Phone.get("playerNames"))[2]).replace(0, 4, "ZED ");
        // Leaving options saves the sound together with the table, so the score and name written
        // into memory above reach the file as well.
        Phone.press(Phone.SELECT);
        exit();
        Phone.start("file");
        assertEquals(sound, Phone.i(Phone.cls("GameUtils"), "soundVolume"));
        assertEquals(score, ((int[]) Phone.get("highScores"))[2]);
        assertEquals("ZED ", ((Object[]) Phone.get("playerNames"))[2].toString());
        assertFalse(Phone.b("gameActive"));
    }
}
