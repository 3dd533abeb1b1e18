import static org.junit.Assert.*;

import org.junit.Test;

/** The key slots every screen reads: codes to slots, frames held, releases, soft keys, edge states. */
public class KeySlotTest extends GameTestBase {
    static byte slot(int i) {
        return GameCanvas.keysPressed[i];
    }

    @Test
    public void heldKeysCountFramesAndReleasesShowOnceWhileSoftKeysAndMenuKeysLastOneFrame() throws Exception {
        waitState(54, 30000);
        // In the sound prompt a held key counts the frames it is held, and its release shows as a
        // negative value for one frame.
        canvas.keyPressed(DOWN);
        waitFrames(5);
        assertTrue("DOWN is slot 12 and counts frames", slot(12) >= 4);
        canvas.keyPressed('8');
        waitFrames(2);
        assertTrue("a new key releases the held one", slot(12) <= 0);
        assertTrue("key 8 is slot 9", slot(9) > 0);
        canvas.keyReleased('8');
        waitFrames(3);
        assertEquals(0, slot(9));
        // Soft keys count as released after their first frame.
        canvas.keyPressed(RIGHT_SOFT);
        waitFrames(3);
        assertTrue("the right soft key is slot 19, released after one frame", slot(19) <= 0);
        canvas.keyReleased(RIGHT_SOFT);
        // In the main menu every key is dropped after one frame, so holding it does not repeat.
        toMainMenu();
        canvas.keyPressed(DOWN);
        waitFrames(4);
        assertEquals("menu keys show for one frame only", 0, slot(12));
        assertEquals("one press moves the cursor once", 1, get("listSelection"));
        canvas.keyReleased(DOWN);
    }
}
