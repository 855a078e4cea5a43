/*
 * Runs up to eleven falling drop sprites in slots 11 down to 1 of parallel static arrays, fed in
 * order from a pool of 128 pre-rolled drop definitions. reset fills the pool and seeds four drops,
 * advance starts a new drop at most once every 42 calls, and draw both moves drops by their speed
 * and paints the ones on screen. checkCatch reads the visible flags that draw sets, so it depends
 * on draw having run that frame. spawn reuses the same free-slot search for a fast drop placed
 * just below the player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FallingDrops {

    public static final int SPAWN_POINTS = 128;   // 0x80
    public static final int SLOT_COUNT = 12;      // 0x0C
    public static final int STEP = 1;

    public MFMain game;
    /**
     * Every per-slot array is static, so each instance and any other class reading these fields
     * shares one set; a new instance reallocates them.
     */
    public static boolean[] active;   // slot occupied / active
    public static boolean[] visible;  // slot currently on screen
    public static int[] frames;
    public static int[] xs;
    public static int[] ys;
    public static int[] speeds;
    public int spawnTimer;
    public static int spawnCounter;
    public static Image dropImage;
    public static int nextIndex;

    public static int[] frameTypes;
    public static int[] xOffsets;

    public static final int EDGE_PAD = 0x10;                   // 16
    public static final int SPAWN_PAD = 0x10;                   // 16

    public static final int[] FRAME_TABLE = {
        0x00, 0x00, 0x00, 0x00,
        0x01, 0x09, 0x01, 0x09,
        0x02, 0x02, 0x02, 0x02,
        0x03, 0x0A, 0x0B, 0x0C,
        0x04, 0x0D, 0x04, 0x0D,
        0x05, 0x0E, 0x05, 0x0E,
        0x06, 0x0F, 0x06, 0x0F,
        0x07, 0x10, 0x11, 0x12,
        0x08, 0x08, 0x08, 0x08
    };

    public FallingDrops(MFMain game) {
        this.game = game;
        active = new boolean[SLOT_COUNT];
        visible = new boolean[SLOT_COUNT];
        frames = new int[SLOT_COUNT];
        xs = new int[SLOT_COUNT];
        ys = new int[SLOT_COUNT];
        speeds = new int[SLOT_COUNT];
        frameTypes = new int[SPAWN_POINTS];
        xOffsets = new int[SPAWN_POINTS];
        dropImage = GameUtils.loadImage("drops.png");
        reset();
    }

    /**
     * Nulls the shared static arrays and image, so any call that uses them fails until a new
     * instance is constructed.
     */
    public void release() {
        game = null;
        active = null;
        visible = null;
        frames = null;
        xs = null;
        ys = null;
        speeds = null;
        dropImage = null;
        frameTypes = null;
        xOffsets = null;
        GameUtils.collectGarbage();
    }

    public void reset() {
        int i;

        // clear slots 11..1
        for (i = 11; i > 0; --i) {
            active[i] = false;
            visible[i] = false;
        }

        // initialize all 128 drop definitions
        for (i = 0; i < SPAWN_POINTS; ++i) {
            // Masking with 7 gives 0..7 even when nextInt is negative.
            int frameType = GameUtils.random.nextInt() & 7;
            frameTypes[i] = frameType;

            int xSlot = GameUtils.random.nextInt() & 7;
            // Folding 7 into 6 keeps column indexes 0..6, so after the shift by 4 the x offsets
            // are 0, 16, ... 96.
            if (xSlot == 7) {
                xSlot--;
            }
            xOffsets[i] = xSlot << 4;
        }

        // every (20 + 2*round)th entry forced to type 8
        for (i = 20 + MFMain.roundNumber * 2; i < SPAWN_POINTS;
                i += 20 + MFMain.roundNumber * 2) {
            frameTypes[i] = 8;
        }

        // demo mode overrides 64 entries
        if (game.demoMode) {
            // Replaces the first 64 definitions with pairs read from game.inputTrack: frame type
            // first, then x offset.
            for (i = 0; i < 64; ++i) {
                frameTypes[i] = game.inputTrack[i * 2 + 0x189c];
                xOffsets[i] = game.inputTrack[i * 2 + 0x189c + 1];
            }
        }

        nextIndex = 0;

        // seed 4 initial drops in slots 11..8
        for (i = 11; i > 7; --i) {
            active[i] = true;
            // Spaces the seeded drops 42 apart: slot 11 starts at 42 - 16 = 26 and slot 8 at 168 -
            // 16 = 152.
            int y = (11 - i + 1) * 0x2a;     // (12 - slot) * 42
            y -= EDGE_PAD;
            ys[i] = y;
            speeds[i] = STEP;
            frames[i] = frameTypes[nextIndex];
            xs[i] = xOffsets[nextIndex];
            ++nextIndex;
            if (nextIndex >= 0xb0) {
                nextIndex = 0;
            }
        }

        // Starting at 127 makes the first advance call pass the 42 threshold, so a drop spawns at
        // once.
        spawnTimer = 0x7f;
        System.gc();
    }

    public void draw(Graphics g) {
        int slot = 11;
        do {
            g.setClip(0, 0, 176, 204);
            if (active[slot]) {
                // Drawing also moves each drop, so the fall speed is tied to how often draw is
                // called.
                ys[slot] += speeds[slot];
                if (ys[slot] > 600) {
                    active[slot] = false;
                    visible[slot] = false;
                } else {
                    visible[slot] = false;
                    int screenY = ys[slot] - MFMain.scrollY;
                    // Counts a drop as visible while any part of its 25-pixel frame overlaps the
                    // 204-pixel-high view.
                    if (screenY < 204 && screenY > -25) {
                        visible[slot] = true;
                        g.clipRect(xs[slot], screenY, 25, 25);
                        // The image is a vertical strip of 25-pixel frames. Shifting up by
                        // frame*25 inside the 25x25 clip shows a single frame.
                        g.drawImage(dropImage, xs[slot], screenY - frames[slot] * 25,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            slot--;
        } while (slot > 0);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Draws one 25x25 frame from the same strip at a world position; the frame is chosen from
     * FRAME_TABLE rows of four, so mode 3 with axis 2 reads entry 14.
     */
    public void drawFrame(Graphics g, int mode, int x, int worldY, int axis) {
        g.setClip(0, 0, 176, 204);
        int screenY = worldY - MFMain.scrollY;
        g.clipRect(x, screenY, 25, 25);
        int idx = FRAME_TABLE[(mode << 2) + axis];
        g.drawImage(dropImage, x, screenY - idx * 25, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 204);
    }

    public void advance() {
        spawnTimer++;
        if (spawnTimer < 42) {
            return;
        }

        spawnTimer = 0;
        // Searches from slot 11 down to 1 for the first free slot; when all are taken no drop
        // starts and the timer has still been cleared.
        int slot = 11;
        do {
            if (active[slot]) {
                slot--;
                continue;
            }

            active[slot] = true;
            // Starts one frame height above world y 0, so the drop slides into view.
            ys[slot] = -25;
            speeds[slot] = STEP;
            frames[slot] = frameTypes[nextIndex];
            xs[slot] = xOffsets[nextIndex];
            ++nextIndex;
            if (nextIndex >= SPAWN_POINTS) {
                nextIndex = 0;
            }
            break;
        } while (slot > 0);
    }

    public void checkCatch() {
        // Offsets the player position by 16 before comparing against the drop's top-left x and
        // world y.
        int px = MFMain.playerX + 0x10;   // 16
        int py = MFMain.playerY + 0x10;   // 16
        int slot = 11;
        do {
            if (!visible[slot]) {
                slot--;
                continue;
            }

            int dx = xs[slot];
            int dy = ys[slot];
            int sxOff = dx - px;
            if (sxOff < 0) {
                sxOff = -sxOff;
            }
            int syOff = dy - py;
            if (syOff < 0) {
                syOff = -syOff;
            }
            // A catch needs at most 11 pixels of horizontal and 25 of vertical distance; only the
            // first match, from slot 11 down, is taken.
            if (syOff <= 25 && sxOff <= 11) {
                MFMain.carriedPiece = frames[slot];
                MFMain.pieceRotation = 0;
                active[slot] = false;
                visible[slot] = false;
                break;
            }

            slot--;
        } while (slot > 0);
    }

    public void spawn(int x, int frameIdx) {
        int slot = 11;
        do {
            if (active[slot]) {
                slot--;
                continue;
            }

            active[slot] = true;
            // Places the drop 35 pixels below the player and gives it speed 8, against 1 for
            // normal drops.
            ys[slot] = MFMain.playerY + 35;
            speeds[slot] = 8;
            frames[slot] = frameIdx;
            xs[slot] = x;
            break;
        } while (slot > 0);
    }
}
