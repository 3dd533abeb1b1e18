/*
 * Checks the cheat code typed on the main menu (19), the cheat menu (75) that the star key opens,
 * and the in-race keys that end a quick race. typeCode enters the code, which turns the cheat on
 * or off. cheatKey opens the cheat menu, presses one entry and waits for the main menu, so every
 * menu check starts and ends at 19. The race test goes through the quick race screens 63 and 64 to
 * the results tally (38) and play again (74).
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The cheat code, the cheat menu, and the in-race cheat keys ending a quick race into its results and play again. */
public class CheatTest extends GameTestBase {
    static final int STAR = '*';

    @Before
    public void menu() throws Exception {
        atMainMenu();
    }

    static void typeCode() throws Exception {
        // The code is 1, 3, 7, 9, star, and typing it leaves the main menu showing.
        for (int key : new int[] { '1', '3', '7', '9', STAR }) {
            press(key);
        }
        assertEquals(19, state());
    }

    static void cheatKey(int key) throws Exception {
        press(STAR);
        waitState(75, 3000);
        press(key);
        waitState(19, 3000);
    }

    @Test
    public void codeTogglesTheCheatWhoseMenuKeysUnlockWhatTheySay() throws Exception {
        // With the cheat off, star does not open the cheat menu.
        press(STAR);
        assertEquals("no cheat menu while the cheat is off", 19, state());
        // The banner band is read before the code and compared after it to show that the menu text
        // changed.
        int banner = drawn(90, 6, 150, 24);
        typeCode();
        assertEquals(true, get("cheatEnabled"));
        assertEquals(-1, get("unlockedTracks"));
        assertEquals(-1, get("unlockedCars"));
        assertTrue("the menu says the cheat is on", drawn(90, 6, 150, 24) != banner);
        set("credits", 0);
        cheatKey('8');
        assertEquals(100000, get("credits"));
        // Every track's cleared count is set to 0 first, so the '1' key has to raise them: track 5
        // reaching 5 means all five of its events.
        for (int[][] track : LevelData.tracks) {
            track[1][3] = 0;
        }
        cheatKey('1');
        assertEquals("every event of every track", 5, LevelData.tracks[5][1][3]);
        set("unlockedTracks", 0);
        cheatKey('3');
        assertEquals(-1, get("unlockedTracks"));
        set("unlockedCars", 0);
        cheatKey('7');
        assertEquals(-1, get("unlockedCars"));
        set("rewardBits", 0);
        cheatKey('9');
        assertEquals(-1, get("rewardBits"));
        // The right soft key leaves the cheat menu, and typing the code again turns the cheat off.
        cheatKey(RIGHT_SOFT);
        typeCode();
        assertEquals(false, get("cheatEnabled"));
        press(STAR);
        assertEquals(19, state());
    }

    @Test
    public void inRaceKeysLoseAndWinAQuickRaceThenPlayAgainRestartsOrLeaves() throws Exception {
        set("cheatEnabled", true);
        // Money before racing, which the lost quick race must leave unchanged.
        int credits = (Integer) get("credits");
        choose(0, 63);
        press(FIRE);
        waitState(64, 3000);
        press(FIRE);
        startRace();
        // Key '9' ends the race lost. Key '7' below ends it won in first place, position 0.
        press('9');
        assertEquals(true, get("raceOver"));
        assertEquals(false, get("raceWon"));
        waitState(38, 30000);
        assertEquals("a quick race pays nothing", credits, get("credits"));
        toPlayAgain();
        press(FIRE);
        startRace();
        press('7');
        assertEquals(true, get("raceOver"));
        assertEquals(true, get("raceWon"));
        assertEquals(0, get("racePosition"));
        waitState(38, 30000);
        toPlayAgain();
        // FIRE on the first play-again entry restarts the race, and DOWN then FIRE leaves to the
        // main menu.
        press(DOWN);
        press(FIRE);
        waitState(19, 3000);
    }

    /** The results tally leaves to play again on a press once it is complete. */
    static void toPlayAgain() throws Exception {
        // Up to three presses: the first completes the tally, the next leaves it, and the loop
        // stops once the state changes.
        for (int i = 0; i < 3 && state() == 38; i++) {
            press(FIRE);
        }
        waitState(74, 3000);
    }
}
