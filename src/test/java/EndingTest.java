/*
 * Runs the career random race with only track 3 open, ends it with cheat key '3', and follows the
 * tally to the ending (8) and back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The career's random race, and the ending reached by the cheat key that clears the last track. */
public class EndingTest extends GameTestBase {
    @Test
    public void randomRaceTakesAnUnlockedTrackAndClearingTheLastTrackShowsTheEnding() throws Exception {
        toMainMenu();
        set("cheatEnabled", true);
        set("unlockedTracks", 1 << 3);
        set("gameMode", 2);
        choose(1, 62);
        // Hub entry 3 is the random race (43). With unlockedTracks set to 1 << 3 it can only pick
        // track 3, and it starts on event 0 even though gameMode was 2.
        choose(3, 43);
        assertEquals("the only unlocked track", 3, get("trackIndex"));
        assertEquals("its first event", 0, get("gameMode"));
        startRace();
        press('3');
        waitState(38, 30000);
        assertEquals(5, LevelData.tracks[5][1][3]);
        for (int i = 0; i < 3 && state() == 38; i++) {
            press(FIRE);
        }
        waitState(8, 5000);
        // After the ending, career mode is off.
        assertEquals(false, get("careerMode"));
        press(FIRE);
        waitState(19, 3000);
    }
}
