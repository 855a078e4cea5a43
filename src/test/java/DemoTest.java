/*
 * Waits at the title menu until the idle demo starts by itself. It checks that the replayed input
 * moves the player, that a banner frame draws something, and that the track position ends at 6300
 * once the demo stops. It then restarts the demo by presetting idleTimer and checks that pressing
 * '7' leaves demo mode at once and brings the title menu back within two seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DemoTest {

    @Test
    public void job18DemoReplaysTheTrackAndAnyKeyLeavesIt() {
        Phone.atMenu();
        Phone.waitFor("the demo after idling", 25000, () -> Phone.b("demoMode") && Phone.b("gameActive"));
        int x = Phone.i("playerX");
        Phone.waitFor("the replayed keys moving the player", () -> Phone.i("playerX") != x);
        Phone.waitFor("the banner", () -> (Phone.i("frameCount") & 8) != 0);
        assertNotEquals(0, Phone.lines(Phone.render()));
        Phone.waitFor("the end of the track", 90000, () -> !Phone.b("gameActive"));
        assertEquals(6300, Phone.i("inputTrackPos"));
        Phone.atMenu();
        Phone.set("idleTimer", 300);
        Phone.waitFor("the demo", () -> Phone.b("demoMode") && Phone.b("gameActive"));
        Phone.press('7');
        assertFalse(Phone.b("demoMode"));
        Phone.waitFor("the menu at once", 2000, () -> Phone.i("screenState") == 1 && !Phone.b("gameActive"));
    }
}
