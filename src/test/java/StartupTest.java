/*
 * Boots to the main menu, answering No at the sound prompt, then checks that sound stays off and
 * the menu has six items.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest extends GameTestBase {
    @Test
    public void bootsThroughSplashAndSoundPromptToTheMainMenu() throws Exception {
        toMainMenu();
        assertFalse("sound stays off when No is chosen", (Boolean) get("soundEnabled"));
        assertEquals(6, ((int[]) get("menuItems")).length);
    }
}
