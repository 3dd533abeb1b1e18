import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator's headless device, as a phone would, and drives it through
 * GameCanvas's own key events and frames. Each test class runs in a JVM of its own (see pom.xml),
 * so every class starts from a fresh boot with an empty record store.
 */
public abstract class GameTestBase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;
    /** Every state the game has been in since boot, in order, as " 1 2 3 ...". */
    static final StringBuffer trail = new StringBuffer();

    @BeforeClass
    public static void boot() throws Exception {
        if (canvas != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GloftFGT2" });
        long end = System.currentTimeMillis() + 20000;
        while (GloftFGT2.instance == null || get("gameState") == null || (Integer) get("gameState") < 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        Field f = GloftFGT2.class.getDeclaredField("canvas");
        f.setAccessible(true);
        canvas = (GameCanvas) f.get(GloftFGT2.instance);
        Thread watcher = new Thread() {
            public void run() {
                try {
                    for (int last = -99;; Thread.sleep(1)) {
                        if (state() != last) {
                            trail.append(' ').append(last = state());
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    static int state() throws Exception {
        return (Integer) get("gameState");
    }

    static int frames() throws Exception {
        return (Integer) get("frameCounter");
    }

    /** Waits until n more frames have been drawn in full (the frame counter moves as a frame begins). */
    static void waitFrames(int n) throws Exception {
        int target = frames() + n + 1;
        long end = System.currentTimeMillis() + 200L * n + 5000;
        while (frames() < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no frames are drawn");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game is in state s, and one frame more so the state has run. */
    static void waitState(int s, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (state() != s) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + s + " but the game is in " + state());
            }
            Thread.sleep(20);
        }
        waitFrames(2);
    }

    /** Presses and releases a key, a few frames apart, as a player does. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        waitFrames(2);
        canvas.keyReleased(keyCode);
        waitFrames(3);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the event thread between two frames, where the device makes its own calls. */
    static void betweenFrames(final Step step) throws Exception {
        final Exception[] failure = new Exception[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(GloftFGT2.instance).callSerially(() -> {
            try {
                step.run();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread does not run");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** The colour of a pixel of the frame drawn last into the back buffer. */
    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Boots and confirms the first track and the first car of a quick race, which starts loading it. */
    static void toQuickRaceLoading() throws Exception {
        toMainMenu();
        press(FIRE);
        waitState(63, 3000);
        press(FIRE);
        waitState(64, 3000);
        press(FIRE);
    }

    /** Boots and starts a quick race on the first track with the first car, up to the green light. */
    static void startQuickRace() throws Exception {
        toQuickRaceLoading();
        startRace();
    }

    /** Boots to the main menu: sound off at the prompt, then the title screens. */
    static void toMainMenu() throws Exception {
        waitState(54, 30000);
        press(FIRE);
        waitState(18, 5000);
        press(FIRE);
        waitState(44, 20000);
        press(FIRE);
        waitState(19, 5000);
    }

    static boolean inMenus;

    /** Boots to the main menu in a class's first test; later tests of the class start where it is. */
    static void atMainMenu() throws Exception {
        if (!inMenus) {
            toMainMenu();
            inMenus = true;
        }
        org.junit.Assert.assertEquals("the test before left the main menu", 19, state());
    }

    /** Moves a menu's cursor (listSelection) to an entry, confirms it and waits for the screen it opens. */
    static void choose(int entry, int screen) throws Exception {
        for (int i = 0; i < 8 && (Integer) get("listSelection") != entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(screen, 5000);
    }

    /** From the race loader: waits for its press-a-key screen, then starts the race and waits until it runs. */
    static void startRace() throws Exception {
        waitState(44, 30000);
        press(FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (state() != 96) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not start: the game is in " + state());
            }
            // A career event's rules stop the countdown until a press.
            if (state() == 99 && (Integer) get("countdownStep") == 4) {
                press(FIRE);
            }
            Thread.sleep(20);
        }
        waitFrames(2);
    }

    /** The saved profile, as the record store holds it. */
    static byte[] savedRecord() throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("FerrariGT", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** A hash of what the last frames drew into the back buffer inside a rectangle. */
    static int drawn(int x, int y, int w, int h) throws Exception {
        int[] rgb = new int[w * h];
        ((javax.microedition.lcdui.Image) get("backBuffer")).getRGB(rgb, 0, w, x, y, w, h);
        return java.util.Arrays.hashCode(rgb);
    }
}
