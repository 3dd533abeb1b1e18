/*
 * Tests the main menu from one shared start: the @Before hook boots to the menu only in the first
 * test, and every test must end back in state 19 or the next one fails. The tests cover opening
 * each entry, help paging, credits scrolling, the sound and units toggles, and the reset-progress
 * dialog.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The main menu's entries, the help pages, the credits and the options with their reset dialog. */
public class MenuTest extends GameTestBase {
    @Before
    public void menu() throws Exception {
        atMainMenu();
    }

    @Test
    public void eachEntryOpensItsScreenAndBackReturnsToTheMenu() throws Exception {
        // quick race, career, options, help, credits (exit has its own test)
        int[] screens = { 63, 62, 65, 66, 91 };
        for (int i = 0; i < screens.length; i++) {
            choose(i, screens[i]);
            press(RIGHT_SOFT);
            waitState(19, 3000);
        }
    }

    @Test
    public void helpPagesWrapAroundBothWays() throws Exception {
        choose(3, 66);
        // Hash of the page-number area. Paging left must change it, and paging back right must
        // restore it exactly.
        int first = drawn(60, 270, 120, 20);
        press(LEFT);
        assertEquals("back from the first page wraps to the last", 14, get("pageIndex"));
        assertTrue("the page number is redrawn", drawn(60, 270, 120, 20) != first);
        press(RIGHT);
        assertEquals(0, get("pageIndex"));
        assertEquals(first, drawn(60, 270, 120, 20));
        // Key 6 pages right, like RIGHT.
        press('6');
        assertEquals(1, get("pageIndex"));
        press(RIGHT_SOFT);
        waitState(19, 3000);
    }

    @Test
    public void creditsScrollNewLinesInUntilBack() throws Exception {
        choose(4, 91);
        int line = (Integer) get("creditsStringId");
        waitFrames(40);
        // 40 frames at a pixel a frame, so at least 30 even with some slack at the start.
        assertTrue("the text scrolls a pixel a frame", (Integer) get("creditsScroll") >= 30);
        assertTrue("and new lines come in", (Integer) get("creditsStringId") > line);
        press(RIGHT_SOFT);
        waitState(19, 3000);
    }

    @Test
    public void soundAndUnitsToggleInPlaceAndUnitsAreSaved() throws Exception {
        choose(2, 65);
        boolean sound = (Boolean) get("soundEnabled");
        press(FIRE);
        assertEquals(!sound, get("soundEnabled"));
        press(FIRE);
        assertEquals(sound, get("soundEnabled"));
        boolean metric = (Boolean) get("useMetric");
        press(DOWN);
        press(FIRE);
        assertEquals(!metric, get("useMetric"));
        // Byte 1 of record 1 holds the units as 1 for metric, 0 otherwise.
        assertEquals("the units are saved at once", metric ? 0 : 1, savedRecord()[1]);
        assertEquals(65, state());
        press(RIGHT_SOFT);
        waitState(19, 3000);
    }

    @Test
    public void resetProgressIsOfferedOnceProgressExistsAndAsksFirst() throws Exception {
        choose(2, 65);
        assertEquals("no reset without progress", 2, ((int[]) get("menuList")).length);
        press(RIGHT_SOFT);
        waitState(19, 3000);
        // A cleared event on track 0, some money and a second unlocked track count as progress, so
        // the options screen adds a third entry.
        LevelData.tracks[0][1][3] = 2;
        set("credits", 5000);
        set("unlockedTracks", 3);
        choose(2, 65);
        assertEquals(3, ((int[]) get("menuList")).length);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Two DOWNs reach the reset entry. The dialog starts on No, so FIRE alone declines and
        // DOWN then FIRE accepts.
        waitState(94, 3000);
        press(FIRE);
        waitState(65, 3000);
        assertEquals("No keeps the progress", 5000, get("credits"));
        assertEquals(2, LevelData.tracks[0][1][3]);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(94, 3000);
        press(DOWN);
        press(FIRE);
        waitState(65, 3000);
        assertEquals("Yes wipes the money", 0, get("credits"));
        assertEquals("and the cleared events", 0, LevelData.tracks[0][1][3]);
        assertEquals("back to the starting track", 1, get("unlockedTracks"));
        assertEquals("and car", 16, get("unlockedCars"));
        // Byte 180 holds the unlocked-track mask, back to 1 after the reset.
        assertEquals("and saves it", 1, savedRecord()[180]);
        assertEquals("no progress, no reset entry", 2, ((int[]) get("menuList")).length);
        press(RIGHT_SOFT);
        waitState(19, 3000);
    }
}
