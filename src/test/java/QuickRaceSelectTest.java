/*
 * Checks the track screen (63) and car screen (64) by pageIndex, leftSoftKey and back-buffer
 * pixels. On a locked track or car, leftSoftKey is -1 and confirm keeps the screen. Confirming an
 * unlocked car must reach the race loader (42).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Quick race: track selection (63) and car selection (64). */
public class QuickRaceSelectTest extends GameTestBase {
    @Test
    public void tracksAndCarsPageAndTakeAColourWhileLockedOnesRefuseConfirm() throws Exception {
        toMainMenu();
        press(FIRE);
        waitState(63, 3000);
        assertEquals(0, get("pageIndex"));
        // The pixel at 107, 50 turns pure red only when the crosshair is on the second track.
        assertNotEquals(0xff0000, pixel(107, 50));
        press(RIGHT);
        assertEquals(1, get("pageIndex"));
        assertEquals("the crosshair moves to the second track", 0xff0000, pixel(107, 50));
        assertEquals("a locked track hides the confirm key", -1, get("leftSoftKey"));
        press(FIRE);
        assertEquals("a locked track refuses confirm", 63, state());
        press(RIGHT_SOFT);
        waitState(19, 3000);
        press(FIRE);
        waitState(63, 3000);
        assertEquals("the screen starts over on the first track", 0, get("pageIndex"));
        press(FIRE);
        waitState(64, 3000);
        assertEquals("the car menu opens on the unlocked car", 4, get("pageIndex"));
        int[] colours = ((int[][]) get("colorTable"))[4];
        // The pixel at 233, 62 shows the outlined swatch: variant 0 shows colours[1], variant 1
        // shows colours[2].
        assertEquals(colours[1], pixel(233, 62));
        press(DOWN);
        assertEquals(1, ((int[]) get("itemVariants"))[4]);
        assertEquals("the second swatch is outlined", colours[2], pixel(233, 62));
        press(RIGHT);
        assertEquals(-1, get("leftSoftKey"));
        press(FIRE);
        assertEquals("a locked car refuses confirm", 64, state());
        press(LEFT);
        press(FIRE);
        assertTrue(trail.toString(), trail.toString().contains(" 64 42"));
        assertEquals(4, get("selectedCar"));
        assertEquals(1, get("carColor"));
    }
}
