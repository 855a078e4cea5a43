/*
 * Static helpers for loading images, fixing screen metrics, and pausing for garbage collection.
 * loadImage reports each load to SmsPurchaseCanvas's loading counter, and random is seeded from
 * the clock once, when the class loads.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameUtils {

    public static final String RESOURCE_PREFIX = "/";

    public static final int BASE_WIDTH = 176;
    public static int offsetX, offsetY, screenWidth, screenHeight;
    public static int halfWidth;
    public static int halfHeight;

    public static final int DESIGN_WIDTH = 176;
    
    public static Random random = new Random(System.currentTimeMillis());
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int FLAG_NONE = -1;
    public static final int FLAG_ZERO = 0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_THREE = 3;

    private static final int[] MODES = {MODE_NONE, MODE_ONE, MODE_TWO, MODE_THREE};
    public static int soundVolume = 100;
    public static int vibration = 1;

    public static Image loadImage(String name) {
        // Resource names are resolved from the root of the jar by the leading slash.
        String path = RESOURCE_PREFIX + name;

        SmsPurchaseCanvas.countLoadingStep();

        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            // Wraps the IOException in an unchecked exception that names the failed path.
            throw new RuntimeException("Unable to load Image " + ex + " " + path);
        }
    }

    public static boolean initScreen(Canvas canvas) {
        // The size is fixed at 176x204, so both centring offsets below work out to 0; the clamps
        // only matter if these values change.
        screenWidth = BASE_WIDTH;
        screenHeight = 204;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;

        offsetX = (screenWidth - DESIGN_WIDTH) / 2;
        if (offsetX < 0) {
            offsetX = 0;
        }

        offsetY = (screenHeight - 204) / 2;
        if (offsetY < 0) {
            offsetY = 0;
        }

        return true;
    }

    public static void collectGarbage() {
        int remaining = 2;

        // Runs two rounds, each a gc request followed by about 100 ms of yielding, so a call takes
        // roughly 200 ms.
        while (remaining-- > 0) {
            System.gc();
            long startTime = System.currentTimeMillis();
            while (true) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed >= 100) {
                    break;
                }

                Thread.yield();
            }
        }
    }

    public static void onSizeChanged(int i, int i2) {
    }
}
