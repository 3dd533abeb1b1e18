import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The unlock rules: a new profile's starting unlocks, and what a completed track awards. */
public class RulesTest extends GameTestBase {
    static void awardUnlocks(int track, int place) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("awardUnlocks", int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, track, place);
    }

    static void assertAward(int track, int car) throws Exception {
        assertEquals("track award", track, get("awardTrack"));
        assertEquals("car award", car, get("awardCar"));
    }

    @Test
    public void newProfileHasTheStartingUnlocksAndATrackAwardsItsUnlocksOnce() throws Exception {
        waitState(54, 30000);
        assertEquals("a new profile has track 0", 1, get("unlockedTracks"));
        assertEquals("and car 4", 16, get("unlockedCars"));
        assertEquals("which it owns", 16, get("eventScore"));
        // Track 0 done in second place: its car (1) only.
        awardUnlocks(0, 1);
        assertAward(-1, 1);
        assertEquals(1, get("unlockedTracks"));
        assertEquals(16 | 2, get("unlockedCars"));
        // Won: its track (1) too, but not the car again.
        awardUnlocks(0, 0);
        assertAward(1, -1);
        assertEquals(3, get("unlockedTracks"));
        assertEquals("awards are saved", 3, savedRecord()[180]);
        awardUnlocks(0, 0);
        assertAward(-1, -1);
        // Third place awards nothing.
        awardUnlocks(1, 2);
        assertAward(-1, -1);
        assertEquals(3, get("unlockedTracks"));
        assertEquals(16 | 2, get("unlockedCars"));
        // The last track unlocks the hidden track 6 (the ending) and no car.
        awardUnlocks(5, 0);
        assertAward(6, -1);
    }
}
