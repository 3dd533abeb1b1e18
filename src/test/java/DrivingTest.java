import static org.junit.Assert.*;

import org.junit.Test;

/** Driving in the race (96): the car speeds up through the gears, steers across the road and brakes; cars far ahead are drawn. */
public class DrivingTest extends GameTestBase {
    static void hold(int key, int frames) throws Exception {
        canvas.keyPressed(key);
        waitFrames(frames);
        canvas.keyReleased(key);
        waitFrames(1);
    }

    /**
     * One race frame drawn into an image, with the player on segment 1 so that the farthest slice
     * holds segment 5 and its billboard, and the ghost car in that slice or gone: the far road.
     */
    static int farRoad(final boolean ghost) throws Exception {
        final int[] rgb = new int[60 * 30];
        betweenFrames(() -> {
            GameCanvas.player.segment = 1;
            GameCanvas.player.posY = 500;
            GameCanvas.player.speed = 0;
            GameCanvas.ghost.segment = 5;
            GameCanvas.ghost.posY = 400;
            GameCanvas.ghost.speed = 0;
            GameCanvas.ghost.active = ghost;
            javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(240, 320);
            canvas.paint(frame.getGraphics());
            frame.getRGB(rgb, 0, 60, 90, 155, 60, 30);
        });
        return java.util.Arrays.hashCode(rgb);
    }

    @Test
    public void theCarSpeedsUpThroughTheGearsSteersAndBrakes() throws Exception {
        startQuickRace();
        Actor player = GameCanvas.player;
        int speed = player.speed, gear = Actor.gear, time = GameCanvas.raceTime;
        waitFrames(20);
        assertTrue("the car speeds up", player.speed > speed);
        assertTrue("and changes up", Actor.gear > gear);
        assertTrue("the race clock runs", GameCanvas.raceTime > time);
        int x = player.posX;
        hold(RIGHT, 4);
        assertTrue("right moves the car right", player.posX > x + 50);
        x = player.posX;
        hold(LEFT, 4);
        assertTrue("left moves it back", player.posX < x - 50);
        speed = player.speed;
        hold(DOWN, 4);
        assertTrue("braking slows it", player.speed < speed);
        assertNotEquals("a car in the farthest slice is drawn beside its billboard", farRoad(false), farRoad(true));
    }
}
