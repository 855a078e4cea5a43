/*
 * Drives the title menu through the canvas keys and checks screenState, menuCursor and what
 * renderScreen draws. pick steps the cursor down to an item, relying on the menu's wrap-around,
 * and presses the given key. Screen 1 is the title menu, and items 1 to 4 open screens 4, 5, 8 and
 * 9. The options test also shows that the sound setting is stored with the high scores, and it
 * ends by saving sound on for the tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void titleMenu() {
        Phone.atMenu();
    }

    /**
     * Only DOWN is used, so reaching an item above the cursor goes through the wrap from item 5
     * back to 0.
     */
    private static void pick(int item, int key) {
        while (Phone.i("menuCursor") != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(key);
    }

    @Test
    public void job02TitleMenuMovesWrapsAndPicks() {
        // From item 0, UP wraps to the last item, 5, and DOWN wraps back to 0; '8' and '2' act as
        // DOWN and UP.
        pick(0, Phone.UP);
        assertEquals(5, Phone.i("menuCursor"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.i("menuCursor"));
        Phone.press('8');
        assertEquals(1, Phone.i("menuCursor"));
        Phone.press('2');
        assertEquals(0, Phone.i("menuCursor"));
        int[] screens = {4, 5, 8, 9};
        for (int item = 1; item <= 4; item++) {
            // Even items are opened with SOFT_LEFT and odd ones with SELECT, so both keys are
            // checked. SELECT on each screen returns to screen 1.
            pick(item, item % 2 == 0 ? Phone.SOFT_LEFT : Phone.SELECT);
            assertEquals(screens[item - 1], Phone.i("screenState"));
            Phone.press(Phone.SELECT);
            assertEquals(1, Phone.i("screenState"));
        }
    }

    @Test
    public void job03HelpPages() {
        pick(3, Phone.SELECT);
        assertEquals(8, Phone.i("screenState"));
        // The two help pages are told apart by their drawn bands: 9 on page 0 and 6 on page 1.
        int story = Phone.lines(Phone.render());
        Phone.press(Phone.DOWN);
        Phone.waitFor("page 1", () -> Phone.i("pageIndex") == 1);
        int keys = Phone.lines(Phone.render());
        Phone.press('2');
        Phone.waitFor("page 0", () -> Phone.i("pageIndex") == 0);
        Phone.press('8');
        Phone.waitFor("page 1", () -> Phone.i("pageIndex") == 1);
        Phone.press(Phone.UP);
        Phone.waitFor("page 0", () -> Phone.i("pageIndex") == 0);
        assertEquals(9, story);
        assertEquals(6, keys);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void job04OptionsSwitchSoundAndSaveIt() {
        Class utils = Phone.cls("GameUtils");
        Object music = Phone.of(Phone.get("headMusic"), "player");
        pick(2, Phone.SELECT);
        assertEquals(5, Phone.i("screenState"));
        assertEquals(100, Phone.i(utils, "soundVolume"));
        // LEFT and '4' set the volume to 0 and stop the music, while '6' sets it to 100 and starts
        // it again, where 400 is the Player STARTED state.
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.i(utils, "soundVolume"));
        assertNotEquals(400, Phone.call(music, "getState"));
        Phone.press('6');
        assertEquals(100, Phone.i(utils, "soundVolume"));
        assertEquals(400, Phone.call(music, "getState"));
        Phone.press('4');
        assertEquals(0, Phone.i(utils, "soundVolume"));
        assertNotEquals(400, Phone.call(music, "getState"));
        Phone.press(Phone.SELECT);
        assertEquals(1, Phone.i("screenState"));
        // After sound off is chosen and the options screen is left, loadHighScores brings back 0
        // over a 100 set in memory, so the setting was saved. The test then sets 100 and saves
        // again so the tests after it start with sound on.
        Phone.set(utils, "soundVolume", 100);
        Phone.call(Phone.game, "loadHighScores");
        assertEquals(0, Phone.i(utils, "soundVolume"));
        Phone.set(utils, "soundVolume", 100);
        Phone.call(Phone.game, "saveHighScores");
    }

    @Test
    public void job16HighScoreTableListsFiveEntries() {
        pick(1, Phone.SELECT);
        assertEquals(4, Phone.i("screenState"));
        assertEquals(7, Phone.lines(Phone.render()));
        Object[] names = (Object[]) Phone.get("playerNames");
        assertEquals("FISH", names[0].toString());
        assertEquals(100, ((int[]) Phone.get("highScores"))[4]);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void job17AboutShowsVersionAndContact() {
        pick(4, Phone.SELECT);
        assertEquals(9, Phone.i("screenState"));
        assertEquals(6, Phone.lines(Phone.render()));
        Phone.press(Phone.SELECT);
        assertTrue(Phone.i("screenState") == 1);
    }
}
