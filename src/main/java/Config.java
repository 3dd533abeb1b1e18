/**
 * Race HUD values. Times are in frameDelta units (4096 per second); angles are cosTable steps
 * (2048 per turn, 0 points right, negative turns up).
 */
final class Config
{
    // blink period of the last lap's time
    static int blinkInterval = 1024;
    // how long a HUD score message stays up
    static int messageTime = 8192;
    // rev-counter needle angle at no revs; the needle sweeps over the top from here to 0
    static int needleRestAngle = -1024;
    // needle angle when a race is set up
    static int needleSetupAngle = -1024;
    // how long the last lap's time blinks after a lap ends
    static int lapTimeBlinkTime = 12288;
    // needle angle when the countdown begins; the start boost is measured from it
    static int needleCountdownAngle = -1024;
}
