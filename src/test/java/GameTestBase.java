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
}
