/*
 * Walks the career screens by key presses and checks them by state number and by fields read by
 * name: main menu 19, hub 62, garage 83, track list 78, event list 81 and rewards list 80. The
 * @Before method opens the hub for each test, and each test returns to the main menu with the
 * right soft key. The lock test raises a shared cleared-event count and sets it back to 0. The
 * garage test sets the owned cars and the money before it opens the garage.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The career hub, its track and event selection, the rewards list and the garage. */
public class CareerMenuTest extends GameTestBase {
    @Before
    public void hub() throws Exception {
        atMainMenu();
        choose(1, 62);
    }

    @Test
    public void hubEntriesOpenGarageTracksAndRewardsAndBackReturns() throws Exception {
        // Hub entries 0, 1 and 2 open the garage, the track list and the rewards list in that
        // order, and the right soft key brings each one back to the hub.
        int[] screens = { 83, 78, 80 };
        for (int i = 0; i < screens.length; i++) {
            choose(i, screens[i]);
            press(RIGHT_SOFT);
            waitState(62, 3000);
        }
        press(RIGHT_SOFT);
        waitState(19, 3000);
    }

    @Test
    public void lockedTracksAndEventsCannotBeConfirmed() throws Exception {
        // Track 0 is open and track 1 is locked, so FIRE on page 1 stays on the track list and
        // LEFT then FIRE opens track 0's events.
        choose(1, 78);
        press(RIGHT);
        assertEquals(1, get("pageIndex"));
        assertEquals("a locked track has no confirm key", -1, get("leftSoftKey"));
        press(FIRE);
        assertEquals(78, state());
        press(LEFT);
        press(FIRE);
        waitState(81, 3000);
        assertEquals(0, get("trackIndex"));
        // Reading of the row band at y 115 while only event 0 is open, compared below once event 1
        // has been unlocked.
        int lockedRow = drawn(0, 115, 240, 20);
        press(DOWN);
        assertEquals(1, get("listSelection"));
        assertEquals("an event not yet unlocked has no confirm key", -1, get("leftSoftKey"));
        press(FIRE);
        assertEquals(81, state());
        press(UP);
        press(RIGHT_SOFT);
        waitState(78, 3000);
        // A cleared count of 1 on track 0 opens event 1, and the count goes back to 0 below so
        // other tests find the track fresh.
        LevelData.tracks[0][1][3] = 1;
        press(FIRE);
        waitState(81, 3000);
        assertTrue("an unlocked event shows its name", drawn(0, 115, 240, 20) != lockedRow);
        LevelData.tracks[0][1][3] = 0;
        press(RIGHT_SOFT);
        waitState(78, 3000);
        press(RIGHT_SOFT);
        waitState(62, 3000);
        press(RIGHT_SOFT);
        waitState(19, 3000);
    }

    @Test
    public void rewardsListPagesAndTogglesTheDescription() throws Exception {
        choose(2, 80);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        assertEquals(5, get("listSelection"));
        // Five rows show, so selection 5 puts the top row at 1. Wrapping up to selection 11 puts
        // it at 7, so rows 7 to 11 show.
        assertEquals("five rows show, so the list scrolls", 1, get("listTop"));
        for (int i = 0; i < 6; i++) {
            press(UP);
        }
        assertEquals("up from the first wraps to the twelfth", 11, get("listSelection"));
        assertEquals(7, get("listTop"));
        press(FIRE);
        assertEquals(true, get("showDescription"));
        // While the description is open, UP leaves the selection on 11.
        press(UP);
        assertEquals("the description holds the cursor", 11, get("listSelection"));
        press(RIGHT_SOFT);
        assertEquals(false, get("showDescription"));
        assertEquals(80, state());
        press(RIGHT_SOFT);
        waitState(62, 3000);
        press(RIGHT_SOFT);
        waitState(19, 3000);
    }

    /**
     * Reads stateCounter as the buy dialog flag: 1 while the dialog shows and 0 once it is closed.
     */
    static int dialog() throws Exception {
        return ((Number) get("stateCounter")).intValue();
    }

    @Test
    public void garageBuysWithMoneyRefusesWithoutAndKeepsTheChosenCarAndColour() throws Exception {
        set("unlockedCars", 16 | 2 | 4);
        set("credits", 350000);
        choose(0, 83);
        assertEquals("the garage opens on the car in use", 4, get("pageIndex"));
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(1, get("pageIndex"));
        press(FIRE);
        assertEquals("a car not owned asks to buy it", 1, dialog());
        assertEquals("with a Yes", 0, get("leftSoftKey"));
        press(FIRE);
        assertEquals(0, dialog());
        // Car 1 costs 300000: 350000 less the price leaves 50000, which is too little for the car
        // on the next page.
        assertEquals("the price is taken", 50000, get("credits"));
        assertEquals("the car is owned", 16 | 2, get("eventScore"));
        press(RIGHT);
        press(FIRE);
        assertEquals(1, dialog());
        assertEquals("not enough money: no Yes", -1, get("leftSoftKey"));
        press(FIRE);
        assertEquals(50000, get("credits"));
        assertEquals(16 | 2, get("eventScore"));
        press(RIGHT_SOFT);
        assertEquals(0, dialog());
        // Back on car 1, DOWN moves its colour to 1, and FIRE returns to the hub with car 1 and
        // colour 1 as the chosen car and colour.
        press(LEFT);
        press(DOWN);
        assertEquals("down picks the next colour", 1, ((int[]) get("itemVariants"))[1]);
        press(FIRE);
        waitState(62, 3000);
        assertEquals(1, get("challengeCar"));
        assertEquals(1, get("challengeColor"));
        press(RIGHT_SOFT);
        waitState(19, 3000);
    }
}
