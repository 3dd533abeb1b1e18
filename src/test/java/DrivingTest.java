import static org.junit.Assert.*;

import org.junit.Test;

/** Driving in the race (96): the car speeds up through the gears, steers across the road and brakes. */
public class DrivingTest extends GameTestBase {
    static void hold(int key, int frames) throws Exception {
        canvas.keyPressed(key);
        waitFrames(frames);
        canvas.keyReleased(key);
        waitFrames(1);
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
    }
}
