/*
 * Pauses a quick race and works through the pause menu: resume, then restart and quit, each behind
 * the confirm dialog (48), whose default No goes back to the pause menu. openConfirm presses DOWN
 * entry times before confirming, so entry 1 is restart and entry 4 is quit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The left soft key pauses a race (47); the menu resumes it (46), or restarts or quits it after a confirmation (48). */
public class PauseMenuTest extends GameTestBase {
    static void pause() throws Exception {
        press(LEFT_SOFT);
        waitState(47, 2000);
    }

    static void openConfirm(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(48, 2000);
    }

    @Test
    public void thePauseMenuResumesRestartsAndQuitsTheRace() throws Exception {
        startQuickRace();
        Actor player = GameCanvas.player;
        pause();
        // Snapshot of the race clock and car position, which must stay fixed while state 47 holds.
        int time = GameCanvas.raceTime, pos = player.posY;
        waitFrames(5);
        assertEquals("the race stands still", time, GameCanvas.raceTime);
        assertEquals(pos, player.posY);
        press(FIRE);
        waitState(96, 3000);
        assertTrue(trail.toString(), trail.toString().endsWith(" 96 47 46 96"));
        assertTrue("and goes on", GameCanvas.raceTime > time);
        pause();
        openConfirm(1);
        press(FIRE);
        waitState(47, 2000);
        openConfirm(1);
        press(DOWN);
        press(FIRE);
        waitState(99, 2000);
        assertEquals("Yes restarts it", 0, GameCanvas.raceTime);
        assertEquals(0, player.speed);
        waitState(96, 20000);
        pause();
        openConfirm(4);
        press(DOWN);
        press(FIRE);
        waitState(44, 20000);
        // Quitting passes through 45 and 13 to the press-a-key screen 44, where FIRE returns to
        // the main menu.
        assertTrue(trail.toString(), trail.toString().endsWith(" 48 45 13 44"));
        press(FIRE);
        waitState(19, 3000);
    }
}
