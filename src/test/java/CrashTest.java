import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A hard hit wrecks the car (97), which costs half the race money and respawns it (100) back into
 * the race (96), where for a while the same hit does nothing.
 */
public class CrashTest extends GameTestBase {
    /** Puts the ghost, standing, just ahead of the player closing in fast, for up to `frames` frames. */
    static void ram(int frames) throws Exception {
        final Actor player = GameCanvas.player, ghost = GameCanvas.ghost;
        for (int i = 0; i < frames && state() == 96; i++) {
            betweenFrames(() -> {
                ghost.setPosition(player.lap, player.segment, player.posY, 290);
                ghost.posX = player.posX;
                ghost.speed = 0;
                player.speed = player.topSpeed / 2;
            });
            waitFrames(1);
        }
    }

    @Test
    public void aWreckCostsHalfTheMoneyAndRespawnsTheCarProtectedFromTheNextHit() throws Exception {
        startQuickRace();
        betweenFrames(() -> {
            set("protectionTimer", 0);
            set("money", 1001);
        });
        ram(10);
        long start = System.currentTimeMillis();
        while (state() == 97 && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(10);
        }
        assertTrue("the wreck tumbles for two seconds", System.currentTimeMillis() - start > 1500);
        waitState(96, 3000);
        assertTrue(trail.toString(), trail.toString().endsWith(" 96 97 100 96"));
        assertEquals("the crash costs half the money", 501, get("money"));
        assertFalse("the car drives again", GameCanvas.player.locked);
        ram(10);
        assertTrue("no wreck right after the respawn", trail.toString().endsWith(" 97 100 96"));
    }
}
