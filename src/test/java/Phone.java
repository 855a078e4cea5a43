/*
 * Runs MFMain in MicroEmulator's Headless host and gives the tests three tools: key presses sent
 * through the canvas's keyPressed and keyReleased, fields read and written by name through
 * reflection, and polling waits. start and atMenu bring the MIDlet up once per JVM and hand each
 * test the title menu; startGame and quitGame move between the menu and play the same way a player
 * would. press waits until the game has consumed a key, so each press acts in exactly one frame.
 * render and lines paint the current screen off-screen and count its drawn bands as a rough check
 * of what is on it.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: runs MFMain in MicroEmulator's Headless host inside the test's JVM, sends the key
 * codes of the device profile and reads the game's own fields. MicroEmulator loads the MIDlet
 * through a class loader of its own, so the fields are read by name.
 */
public class Phone {

    /**
     * These are the key codes the device profile passes to keyPressed; digit keys are sent as the
     * chars '0' to '9'.
     */
    public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, SELECT = 20, SOFT_LEFT = 21;
    /**
     * STAR and POUND equal the chars '*' and '#'.
     */
    public static final int STAR = 42, POUND = 35;

    /** All that the MIDlet and the host printed since start. */
    public static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /**
     * The running MFMain, null until the first start and replaced on each later start. Every
     * by-name read without an object argument goes to it.
     */
    public static MIDlet game;

    /** Starts the MIDlet and waits for the title menu; rms is "memory" or "file". */
    public static void start(String rms) {
        // Only the first start swaps System.out and System.err for a Tee, so host and MIDlet
        // output also land in log; later starts reuse it instead of stacking tees.
        if (game == null) {
            PrintStream both = new PrintStream(new Tee(System.out, log), true);
            System.setOut(both);
            System.setErr(both);
        }
        // Keeps the previous MIDlet so that the wait below accepts only a new instance, not the
        // one left by an earlier start.
        MIDlet before = game;
        Headless.main(new String[] {"--rms", rms, "MFMain"});
        // game is reassigned on every poll until MIDletBridge reports a new MFMain.
        waitFor("the MIDlet", () -> (game = MIDletBridge.getCurrentMIDlet()) != before && game != null
                && game.getClass().getName().equals("MFMain"));
        waitFor("the title menu", 20000, () -> i("screenState") == 1);
    }

    /** Starts the MIDlet once in this JVM, then waits until it is back at the title menu. */
    public static void atMenu() {
        // Starts only once per JVM. Later calls just wait for screenState 1 with no game running,
        // which is how each test hands over to the next.
        if (game == null) {
            start("memory");
        }
        waitFor("the title menu", () -> i("screenState") == 1 && !b("gameActive"));
    }

    /** One of the game's classes, as MicroEmulator loaded it. */
    public static Class cls(String name) {
        try {
            // The MIDlet's own loader is used because the test's loader would give a separate
            // class whose static fields are not the game's.
            return game.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(String field) {
        return of(game, field);
    }

    public static int i(String field) {
        // A field of another type throws ClassCastException, which waitFor treats as a not-yet
        // state, while a missing name fails at once through field().
        return ((Integer) get(field)).intValue();
    }

    public static boolean b(String field) {
        return ((Boolean) get(field)).booleanValue();
    }

    public static Object canvas() {
        return get("canvas");
    }

    /** Reads a field, static or not, of obj's class or its superclasses. */
    public static Object of(Object obj, String name) {
        try {
            return field(obj, name).get(obj);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object obj, String name, Object value) {
        try {
            field(obj, name).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String name, Object value) {
        set(game, name, value);
    }

    private static Field field(Object obj, String name) {
        // A Class argument is searched for static fields, so i(utils, "soundVolume") reads a
        // static, and Field.get ignores the object for statics. Otherwise the search starts at the
        // runtime class and climbs the superclasses, and the first declaration found wins.
        for (Class c = obj instanceof Class ? (Class) obj : obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        // This is an Error rather than a RuntimeException, so a wrong name inside a waitFor
        // condition fails at once instead of being retried until the timeout.
        throw new AssertionError("no field " + name);
    }

    /** Calls a method with int or no arguments, as the host or the game itself would. */
    public static Object call(Object obj, String name, Object... args) {
        // Methods are matched by name and argument count only, and the first one found is called.
        // Integer arguments are unboxed by invoke into int parameters.
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(obj, args);
                    } catch (Exception e) {
                        // An exception thrown by the called method arrives wrapped in
                        // InvocationTargetException inside this AssertionError.
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The keyStates slot that SmsPurchaseCanvas.setKeyState sets for a key code, or -1. */
    static int slot(int code) {
        // '7' (55) gives 55 - 48 = 7. STAR, POUND and other codes give -1, so press does not wait
        // for the game to take them.
        switch (code) {
            case UP: return 20;
            case DOWN: return 19;
            case LEFT: return 18;
            case RIGHT: return 17;
            case SELECT: return 15;
            case SOFT_LEFT: return 14;
            default: return code >= '0' && code <= '9' ? code - '0' : -1;
        }
    }

    static boolean held(int slot) {
        return ((boolean[]) of(canvas(), "keyStates"))[slot];
    }

    /** Presses a key, holds it until the game has taken it, and lets it go. */
    public static void press(int code) {
        // keyPressed is called on the test thread while the game thread runs its frames.
        call(canvas(), "keyPressed", code);
        int slot = slot(code);
        if (slot >= 0) {
            // The slot is cleared when the game consumes the key, so waiting on it keeps a short
            // press from falling between two frames.
            waitFor("key " + code + " taken", () -> !held(slot));
            // the frame that took the key ends before the next one starts; name entry counts none
            int frame = i("frameCount");
            long end = System.currentTimeMillis() + 300;
            // Thread.yield spins instead of sleeping, so the next frame is noticed as soon as it
            // starts.
            while (i("frameCount") == frame && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
        call(canvas(), "keyReleased", code);
    }

    /** Holds a key down until the condition holds. */
    public static void hold(int code, String what, BooleanSupplier until) {
        call(canvas(), "keyPressed", code);
        try {
            // The finally releases the key even when waitFor fails, so no key stays held into the
            // next test.
            waitFor(what, until);
        } finally {
            call(canvas(), "keyReleased", code);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // The default wait is 30 seconds.
        waitFor(what, 30000, condition);
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                // A RuntimeException, such as a NullPointerException while canvas is null or a
                // ClassCastException, counts as false, and the condition is tried again.
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game may be between states
            }
            // The condition is checked before the deadline, so it is always tried at least once
            // even with a zero timeout.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Polls every 10 ms.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts a game from the title menu and waits until the player stands on the floor row. */
    public static void startGame() {
        // The title menu wraps, so stepping up always reaches item 0 (start game).
        while (i("menuCursor") != 0) {
            press(UP);
        }
        press(SELECT);
        waitFor("the game", () -> i("screenState") == 0 && b("gameActive"));
        waitFor("the player standing", () -> i("startCountdown") == 0 && i("phase") == 0);
    }

    /** Ends a game through the pause menu's quit and a cancelled upload prompt. */
    public static void quitGame() {
        set("score", 0);
        // Pressing SOFT_LEFT inside the submenu applies the selected option, so it is pressed only
        // to open the submenu when it is not open already.
        if (!b("inSubMenu")) {
            press(SOFT_LEFT);
        }
        while (i("pauseOption") != 2) {
            // up from resume: passing over the sound item would apply its setting
            press(UP);
        }
        // SOFT_LEFT on option 2 quits and leads to the upload prompt (menuState 2000), and POUND
        // then cancels it so nothing is sent.
        press(SOFT_LEFT);
        waitFor("the upload prompt", () -> i(canvas(), "menuState") == 2000);
        press(POUND);
        atMenu();
    }

    public static int i(Object obj, String field) {
        return ((Integer) of(obj, field)).intValue();
    }

    public static boolean b(Object obj, String field) {
        return ((Boolean) of(obj, field)).booleanValue();
    }

    /** Paints the current screen with the game's renderScreen into a blank 176x204 image. */
    public static javax.microedition.lcdui.Image render() {
        // The game's renderScreen draws straight into this image's Graphics on the test thread, so
        // the result does not depend on the host's display.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 204);
        call(game, "renderScreen", image.getGraphics());
        return image;
    }

    /** Counts the bands of rows in which something was drawn on the image's white. */
    public static int lines(javax.microedition.lcdui.Image image) {
        // Each pass reads one 176-pixel row of the image. A band is a run of drawn rows, so rows
        // 10-19 and 30-39 give 2, while two text lines that touch count as 1.
        int[] row = new int[176];
        int bands = 0;
        boolean inBand = false;
        for (int y = 0; y < 204; y++) {
            image.getRGB(row, 0, 176, 0, y, 176, 1);
            boolean drawn = false;
            for (int x = 0; x < 176; x++) {
                // The mask drops alpha, so a row counts as drawn when any pixel differs from pure
                // white.
                drawn |= (row[x] & 0xffffff) != 0xffffff;
            }
            if (drawn && !inBand) {
                bands++;
            }
            inBand = drawn;
        }
        return bands;
    }

    /**
     * Writes each byte to both streams, console first. synchronized keeps one call's bytes
     * together when the host and the MIDlet's threads print at once.
     */
    static class Tee extends java.io.OutputStream {
        final java.io.OutputStream a, b;

        Tee(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
