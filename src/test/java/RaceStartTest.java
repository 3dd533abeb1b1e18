/*
 * Loads a quick race and checks the state trail up to the countdown. While state 99 holds, it
 * polls every 20 ms that the car's posY stays fixed, for up to 20 s.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The race loads (42, 16, 43, 44), then the countdown (99) holds the car before the race (96). */
public class RaceStartTest extends GameTestBase {
    @Test
    public void theRaceLoadsThenTheCountdownHoldsTheCarBeforeTheStart() throws Exception {
        toQuickRaceLoading();
        waitState(44, 30000);
        assertTrue(trail.toString(), trail.toString().endsWith(" 64 42 16 43 44"));
        press(FIRE);
        waitState(99, 3000);
        Actor player = GameCanvas.player;
        int segment = player.segment, pos = player.posY;
        long start = System.currentTimeMillis();
        while (state() == 99 && System.currentTimeMillis() - start < 20000) {
            assertEquals("the car waits for the lights", pos, player.posY);
            Thread.sleep(20);
        }
        // Four steps of 1.2 s make 4.8 s; the 4.5 s bound allows for polling delay.
        assertTrue("the lights take four waits of 1.2 s", System.currentTimeMillis() - start > 4500);
        assertEquals(96, state());
        waitFrames(5);
        // The car counts as moving if its speed is above zero and its segment or posY has changed.
        assertTrue("the race runs", player.speed > 0 && (player.segment != segment || player.posY != pos));
    }
}
