/*
 * Gives each saved field, including one LevelData.tracks event slot, a distinct value, saves,
 * overwrites them all, then loads and checks that each value comes back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Progress is written to the record store and read back as it was left. */
public class SaveLoadTest extends GameTestBase {
    @Test
    public void progressSurvivesTheRecordStoreRoundTrip() throws Exception {
        toMainMenu();
        set("credits", 123456);
        set("unlockedCars", 0x35);
        set("unlockedTracks", 0x7);
        set("useMetric", false);
        set("challengeCar", 3);
        set("challengeColor", 5);
        set("eventScore", 0x18);
        LevelData.tracks[2][1][3] = 4;
        // saveGame and loadGame are called by reflection as no-argument static methods of
        // GameCanvas.
        call("saveGame");
        set("credits", 0);
        set("unlockedCars", 0);
        set("unlockedTracks", 0);
        set("useMetric", true);
        set("challengeCar", 0);
        set("challengeColor", 0);
        set("eventScore", 0);
        // Cleared to values unlike the saved ones, so a field the load skipped fails its assert.
        LevelData.tracks[2][1][3] = 0;
        call("loadGame");
        assertEquals(123456, get("credits"));
        assertEquals(0x35, get("unlockedCars"));
        assertEquals(0x7, get("unlockedTracks"));
        assertEquals(false, get("useMetric"));
        assertEquals(3, get("challengeCar"));
        assertEquals(5, get("challengeColor"));
        assertEquals(0x18, get("eventScore"));
        assertEquals(4, LevelData.tracks[2][1][3]);
    }
}
