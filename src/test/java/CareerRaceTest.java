import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Career races ended by the in-race cheat key: the money of the results tally, the new rewards,
 * the next event unlocked only by winning the furthest one, and the awards of a completed track.
 */
public class CareerRaceTest extends GameTestBase {
    static int intField(String name) throws Exception {
        return (Integer) get(name);
    }

    /** Wins the race just started, and waits for the tally. */
    static void winToTally() throws Exception {
        startRace();
        press('7');
        // Event types with a result text wait for a press.
        for (int i = 0; i < 10 && state() == 96; i++) {
            press(FIRE);
        }
        waitState(38, 30000);
    }

    @Test
    public void winningPaysTheTallyShowsNewRewardsUnlocksTheNextEventAndAwardsACompletedTrack() throws Exception {
        toMainMenu();
        set("cheatEnabled", true);
        LevelData.tracks[0][1][3] = 1;
        choose(1, 62);
        choose(1, 78);
        press(FIRE);
        waitState(81, 3000);
        set("gameMode", 3);
        press(FIRE);
        winToTally();
        assertEquals("event 0 is a race for a place", 0, get("gameMode"));
        int paid = intField("credits");
        assertEquals("first place pays its bonus", 5000, get("placeBonus"));
        assertEquals(paid, intField("placeBonus") + intField("raceTimeBonus") + intField("bonusA") + intField("bonusB")
                + intField("bonusC") + intField("finishBonus"));
        assertTrue(intField("stage") < 9);
        press(FIRE);
        assertEquals("a press completes the tally", 9, get("stage"));
        assertEquals("which shows the money paid", paid, get("barValue"));
        assertEquals("an earlier event unlocks nothing", 1, LevelData.tracks[0][1][3]);
        press(FIRE);
        waitState(76, 3000);
        int earned = intField("achievementBits");
        assertTrue("first place is a new reward", earned != 0);
        assertEquals("and joins the rewards", earned, intField("rewardBits") & earned);
        press(FIRE);
        waitState(81, 3000);
        // The last event of the track.
        LevelData.tracks[0][1][3] = 4;
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        winToTally();
        assertEquals("the furthest event won unlocks the next", 5, LevelData.tracks[0][1][3]);
        for (int i = 0; i < 3 && state() == 38; i++) {
            press(FIRE);
        }
        waitState(76, 3000);
        press(FIRE);
        waitState(73, 3000);
        assertEquals("the completed track awards track 1", 1, get("lastTrackAward"));
        assertEquals("and car 1", 1, get("lastCarAward"));
        assertEquals(3, get("unlockedTracks"));
        assertEquals(16 | 2, get("unlockedCars"));
        for (int i = 0; i < 8 && state() == 73; i++) {
            press(FIRE);
        }
        waitState(78, 3000);
    }
}
