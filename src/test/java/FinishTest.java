import static org.junit.Assert.*;

import org.junit.Test;

/** Laps count at the line; the race ends once the lap passes lapCount, then the results (45, 38). */
public class FinishTest extends GameTestBase {
    @Test
    public void lapsCountAtTheLineAndTheRaceEndsPastTheLastLap() throws Exception {
        startQuickRace();
        final Actor player = GameCanvas.player;
        final int laps = (Integer) get("lapCount"), last = (Integer) get("segmentCount") - 1;
        // placed as the respawn places the car: just before the line, one lap from the last
        betweenFrames(() -> player.setPosition(laps - 1, last, 1020, 0));
        waitFrames(3);
        assertEquals("the line counts a lap", laps, player.lap);
        assertFalse("the last lap still races", (Boolean) get("raceOver"));
        int[] lapTimes = (int[]) get("lapTimes");
        int before = lapTimes[laps - 2], lastLap = lapTimes[laps - 1];
        waitFrames(3);
        assertEquals("the lap before is timed no more", before, lapTimes[laps - 2]);
        assertTrue("the last lap is timed", lapTimes[laps - 1] > lastLap);
        betweenFrames(() -> player.setPosition(laps, last, 1020, 0));
        waitFrames(3);
        assertTrue("past the last lap the race is over", (Boolean) get("raceOver"));
        assertEquals(96, state());
        waitState(38, 20000);
        assertTrue(trail.toString(), trail.toString().endsWith(" 96 45 13 38"));
    }
}
