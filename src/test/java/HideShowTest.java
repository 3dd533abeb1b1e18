import static org.junit.Assert.*;

import org.junit.Test;

/** Hiding the canvas pauses the game; shown again, a race comes back in the pause menu, and resumes once. */
public class HideShowTest extends GameTestBase {
    @Test
    public void aHiddenRaceStopsAndComesBackInThePauseMenu() throws Exception {
        startQuickRace();
        betweenFrames(canvas::hideNotify);
        int frame = frames();
        Thread.sleep(600);
        assertTrue((Boolean) get("paused"));
        assertEquals("no frames while hidden", frame, frames());
        betweenFrames(canvas::showNotify);
        frame = frames();
        Thread.sleep(600);
        assertTrue("frames come back once shown", frames() > frame);
        waitState(47, 3000);
        assertEquals(96, get("returnState"));
        press(FIRE);
        waitState(96, 3000);
        waitFrames(5);
        assertTrue("the resumed flag lasts one frame", trail.toString().endsWith(" 96 47 46 96"));
    }
}
