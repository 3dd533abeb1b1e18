/*
 * Opens the exit dialog (55) from the main menu twice. Confirming at once takes No back to the
 * menu (19); moving down first and confirming must set the MIDlet's destroyed flag within three
 * seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the main menu: No goes back, Yes ends the MIDlet. */
public class ExitTest extends GameTestBase {
    static void openExit() throws Exception {
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(55, 3000);
    }

    @Test
    public void exitConfirmationReturnsOnNoAndEndsTheMidletOnYes() throws Exception {
        toMainMenu();
        openExit();
        press(FIRE);
        waitState(19, 3000);
        openExit();
        press(DOWN);
        Object midlet = GloftFGT2.instance;
        java.lang.reflect.Field destroyed = GloftFGT2.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // Pressed alone, not with press(), which waits for frames and throws if none are drawn.
        canvas.keyPressed(FIRE);
        long end = System.currentTimeMillis() + 3000;
        while (!(Boolean) destroyed.get(midlet) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("Yes destroys the MIDlet", (Boolean) destroyed.get(midlet));
    }
}
