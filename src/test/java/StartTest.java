/*
 * Runs Phone.start("memory") and fails if it takes over 20 seconds, if any entry of
 * frameImagesLeft, gameOverImage or the player of headMusic or playMusic is null, or if Phone.log
 * contains "Exception".
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void job01StartLoadsEverythingAndShowsTheTitleMenu() throws Exception {
        long t0 = System.currentTimeMillis();
        Phone.start("memory");
        // The elapsed time is measured from t0, taken just before start, so the limit covers all
        // of start.
        assertFalse("title after " + (System.currentTimeMillis() - t0) + " ms",
                System.currentTimeMillis() - t0 > 20000);
        Object[] frames = (Object[]) Phone.get("frameImagesLeft");
        for (int f = 0; f < frames.length; f++) {
            assertNotNull("frame " + f, frames[f]);
        }
        assertNotNull(Phone.get("gameOverImage"));
        assertNotNull(Phone.of(Phone.get("headMusic"), "player"));
        assertNotNull(Phone.of(Phone.get("playMusic"), "player"));
        assertFalse(Phone.log.toString("UTF-8"), Phone.log.toString("UTF-8").contains("Exception"));
    }
}
