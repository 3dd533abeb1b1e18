import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] layoutPoints = {17, 93, 107, 87, 119, 90, 141, 100, 194, 90, 119, 165};
    private static int[] orderTable = {2, 5, 1, 4, 6, 7};
    static Graphics graphics;
    static byte[] dataBuffer;
    private static byte[] cacheBytes;
    static boolean paused;
    private static int frameDelta;
    private static boolean needsRedraw;
    static int frameDelta2;
    private static Graphics overlayGraphics;
    private static long lastTick;
    private static boolean[] dirtyFlags;
    static boolean isDemo;
    static int scoreArray[];
    private static int prevPosition;
    private static int angle;
    private static int cameraY;
    static Sprite[] sprites;
    private static Graphics clipGraphics;
    private static BitmapFont[] fonts;
    private static boolean confirmPending2;
    private static int cooldown;
    private static int phaseDelta;
    private static int camY;
    private static int segmentBase;
    private static int segmentPhase;
    private static int camX;
    private static int segmentIndex;
    private static int heightOffset;
    static int fadeState;
    static int gameMode;
    static int counter2;
    private static int projX1;
    private static int originX;
    private static int projX2;
    private static int projY1;
    private static int originY;
    private static int projY2;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraZ;
    private static int backgroundColor;
    static int cellMask;
    static int cellBits;
    static int segmentCount2;
    static int segmentCount;
    static int cellX[];
    static int cellY[];
    static int cellY2[];
    static Actor player;
    static Actor bonusSprite;
    static Actor ghost;
    static int cameraOffset;
    static int maxRank;
    static int frameCount2;
    static boolean sameCurveAhead;
    private static int shakeX;
    private static int shakeTimer2;
    private static int dirX;
    private static int dirY;
    private static int dirSign;
    private static int dirScale;
    private static int barLevel;
    public static int flags;
    private static int lastIndex;
    private static int introTimer;
    private static int introY;
    private static int menuState;
    private static boolean hasBonus;
    private static int bestTime;
    private static long deadline;
    private static int lastNitro;
    private static int streakCount;
    private static int totalStreak;
    private static int lastLap;
    private static int lapBonus;
    private static int bonusThreshold;
    private static int messagePriority;
    private static int messageTimer;
    private static int pendingPoints;
    private static int messageAge;
    private static int messageType;
    static boolean skipNextCheck;
    private static int ammo;
    private static int ammoMax;
    private static int gaugeRight;
    static boolean clampZero;
    private static String currentLevelName;
    private static int fadeAlpha;
    private static int fadeTimer;
    private static int distance;
    private static int distanceTarget;
    private static int scoreStep;
    private static Animator animator;
    private static int flashCount;
    private static boolean hasGhost;
    static boolean allowFreeRoam;
    private static int[] levelMoves;
    static int shakeCounter;

    private static void updateGame(int elapsedMs) {
        int i1;
        if (player.segment != lastIndex) {
            lastIndex = player.segment;
        }

        switch (menuState) {
        case 1: // '\001'
            // State 1 counts down and hands over to state 2 once the timer reaches zero.
            introTimer -= elapsedMs;
            introY = 0 * introTimer / 800;
            if (introTimer <= 0) {
                introTimer = 0;
                setScreenMode(2);
                return;
            }
            break;                
        case 2: // '\002'
            if((flags & 8) != 0)
            {
                i1 = frameDelta;
                if (player.stopped) {
                	clampZero   = false;
                    Actor.resetBoost();
                } else {
                    ammo = Actor.boostLevel * ammoMax / Actor.boostMax;
                    // Scales boostLevel into 0..ammoMax. Actor.boostMax must not be zero.
                    if (ammo > ammoMax)
                        ammo = ammoMax;
                    
                    if (Actor.boostCharges > 0)
                        gaugeRight = Actor.boostReserve * ammoMax / Actor.boostMax;
                    else
                        gaugeRight = ammo;
                }
            }

            // distance counts toward distanceTarget by scoreStep per update and never overshoots
            // it.
            if((flags & 0x10) != 0 && distanceTarget > distance)
            {
                distance += scoreStep;
                if (distance > distanceTarget)
                    distance = distanceTarget;
            }
            
            // Runs only with flag 0x800 set and outside demo mode.
            if (!((flags & 0x800) == 0 || isDemo))
            {
                // Dropping below top speed restarts the 3000 ms hold timer.
                if(player.speed < player.maxSpeed)
                {
                    hasBonus = false;
                    deadline   = 0L;
                }
                if (player.height <= 0)
                    lapBonus = 0;
                // A bestTime of -1, as set in resetState2, means unset, so the first update takes
                // the current offset.
                if (bestTime == -1)
                    bestTime = cameraOffset;
                if (player.nitro == 0)
                    streakCount = 0;
                if (skipNextCheck)
                    skipNextCheck = false;
                else
                if (cameraOffset < bestTime)
                {
                    bestTime = cameraOffset;
                    showMessage(0, (new StringBuffer()).append(DataReader.getText(30)).append("\\0").toString(), Clock.messageTime, 50, 1);
                }
                else
                if (player.height > 0 && !player.stopped)
                {
                    if (player.segment != lastLap)
                    {
                        lastLap = player.segment;
                        lapBonus++;
                        showMessage(1, "", Clock.messageTime, 50, 2);
                    }
                } else
                    
                if (player.nitro != 0)
                {
                    if (player.segment != lastNitro)
                    {
                        lastNitro = player.segment;
                        streakCount++;
                        totalStreak++;
                        // Speed above bonusThreshold doubles the award from 50 to 100.
                        i1 = player.speed <= bonusThreshold ? 50 : 100;
                        showMessage(2, "", Clock.messageTime, i1, 2);
                    }
                } else
                
                if (player.speed >= player.maxSpeed && !hasBonus)
                {
                    if (deadline == 0L)
                        deadline = System.currentTimeMillis() + 3000L;
                    if (System.currentTimeMillis() >= deadline)
                    {
                        hasBonus = true;
                        showMessage(3, "", Clock.messageTime, 50, 1);
                    }
                }
                // When the message expires, its points are banked and priority drops to -1, so the
                // next message of any priority is shown.
                if (messageTimer > 0)
                {
                    messageTimer -= frameDelta2;
                } else
                {
                    if((flags & 0x10) != 0 && pendingPoints > 0)
                    {
                        addPoints(pendingPoints);
                        pendingPoints = 0;
                    }
                    messagePriority = -1;
                    messageType = -1;
                }
            }
            if((flags & 0x1000) != 0)
            {
                i1 = elapsedMs;
                angle = Clock.baseOffset;

                int j2;
                if((j2 = Actor.gear) < 1)
                    j2 = 1;
                int j;
                // j2 is held at 1 or more so gearSpeeds[j2 - 1] stays in range. Above first gear,
                // j is halfway between the two lower gear speeds: with gearSpeeds 100 and 200 and
                // j2 = 2, j = 150.
                if (j2 <= 1)
                    j = player.gearSpeeds[j2 - 1];
                else
                    j = player.gearSpeeds[j2 - 1] - (player.gearSpeeds[j2 - 1] - player.gearSpeeds[j2 - 2]) / 2;
                int k = player.gearSpeeds[j2];
                // Maps speed between j and k onto 0..-Clock.baseOffset and then clamps it, so this
                // needs gearSpeeds to rise strictly from j to k or the divide fails.
                int k2 = ((player.speed - j) * (0 - Clock.baseOffset)) / (k - j);
                if(k2 > 0 - Clock.baseOffset)
                    k2 = 0 - Clock.baseOffset;
                else
                if(k2 < 0)
                    k2 = 0;
                angle += k2;
                // Eases from cameraY toward the new angle with weight elapsedMs * 5, which stops
                // at 4096 of 4096 once elapsedMs reaches about 820.
                angle = interpolate(cameraY, angle, i1 * 5);
                
                // close to the next threshold the angle jitters
                if (player.speed >= k - (Actor.gear == 0 ? 4096
                        : (player.gearSpeeds[Actor.gear] - (Actor.gear == 1 ? player.gearSpeeds[Actor.gear - 1]
                        : player.gearSpeeds[Actor.gear - 1] - (player.gearSpeeds[Actor.gear - 1] - player.gearSpeeds[Actor.gear - 2]) >> 1)) * 6 / 100))
                {
                    // Near the top of the current gear's span, adds 0..56 in steps of 8 depending
                    // on frameCount2.
                    angle += (frameCount2 << 3) % 64;
                }
                if(isFinished())
                {
                    Animator anim = animator;
                    int duration;
                    // A negative tick or a zero frame duration holds the current frame.
                    if (anim.tick >= 0 && (duration = anim.data.frameDuration(anim.sequence, anim.frame)) != 0)
                    {
                        anim.tick++;
                        if (duration <= anim.tick)
                        {
                            anim.tick = 0;
                            anim.frame++;
                            if (anim.frame >= anim.data.frameCount(anim.sequence))
                            {
                                if (anim.holdLast)
                                {
                                    anim.sequence = (short) (anim.data.frameCount(anim.sequence) - 1);
                                    return;
                                }
                                anim.frame = 0;
                            }
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
        
    }
    
    private static void drawSpeedGauge(int x, int y)
    {
        if(needsRedraw)
        {
            sprites[29].drawFrame(graphics, 24, x, 52, 0);
            fonts[0].drawString(graphics, DataReader.getText(20), x + 48, 54, 24);
            fonts[0].drawString(graphics, DataReader.getText(21), x + 48, 66, 24);
            fonts[0].drawString(graphics, (new StringBuffer()).append("").append(scaleToFixed(0)).toString(), x + 50, 66, 20);
        }

        int i;
        if ((i = scaleToFixed(player.speed)) < 0)
            i = 0;
        // Above 30, a change of less than 10 from barLevel skips the redraw.
        if (i > 30 && Math.abs(i - barLevel) < 10 && !needsRedraw)
            return;
        if (needsRedraw || 0 != flashCount)
        {
            // Limits drawing to the digit area, then restores the full 240x320 screen.
            graphics.setClip(x + 50, 52, 20, sprites[29].frameHeight(24) / 2);
            sprites[29].drawFrame(graphics, 24, x, 52, 0);
            fonts[0].drawString(graphics, (new StringBuffer()).append("").append(scaleToFixed(0)).toString(), x + 50, 54, 20);
            flashCount = 0;
            graphics.setClip(0, 0, 240, 320);
        }
    }
    
    private static int drawDialog(int textHeight, int xSpan,int y, int x)
    {
        int dialogY;
        int x2;
        // Each text line takes 12 px plus 32 px of padding. For textHeight 2: 36 + 32 = 68, so
        // dialogY = (320 - 68) / 2 = 126.
        int y2 = (textHeight + 1) * 12;
        x2 = 28 + 4;
        y2 += x2;
        dialogY = (320 - y2) / 2;

        graphics.setColor(0);
        fillClipRect(38, dialogY - 20, 164, y2 + 30);

        try {
            if(x >= 0)
                DataReader.getText(x);
            if(y >= 0)
                DataReader.getText(y);
        } catch (Exception e) {}

        return dialogY;
    }
    
    private static int getSegmentWidth() {
        // rank is clamped into 1..maxRank, so levelMoves needs at least maxRank entries.
        if(player.rank < 1)
            return levelMoves[0];
        if (player.rank > maxRank)
            return levelMoves[maxRank - 1];
        else
            return levelMoves[player.rank - 1];
    }

    private static void resetState2()
    {
        messagePriority = -1;
        messageTimer = 0;
        pendingPoints = 0;
        messageAge = 0;
        messageType = -1;
        bestTime = -1;
        deadline = 0L;
        streakCount = 0;
        totalStreak = 0;
        lapBonus = 0;
        lastLap = 0;
        skipNextCheck = false;
    }
    
    private static void showMessage(int type, String s, int timer, int size, int priority)
    {
        // A lower priority is dropped, and an equal or higher one replaces the message.
        if(priority < messagePriority)
            return;
        // On a type change, the old points are banked only with flag 0x10 set and otherwise
        // discarded. Repeats of the same type add up: two lap messages of 50 leave 100 pending.
        if(type != messageType)
        {
            if((flags & 0x10) != 0 && pendingPoints > 0)
                addPoints(pendingPoints);
            pendingPoints = 0;
        }
        messageType = type;
        messageAge = 0;
        pendingPoints += size;
        messageTimer = timer;
        messagePriority = priority;
    }
    
    public static boolean isFinished() {
        // Finished when DataReader.countdown(ammoMax) returns zero.
        if (0 == DataReader.countdown(ammoMax))
            return true;
        return false;
    }    
   
    public static void showTitle(String title, int duration, int delay)
    {
        currentLevelName = title;
        fadeAlpha = 8192;
        fadeTimer = 0;
        
        if(currentLevelName != null)
        {
        	DataReader.fillGradient(clipGraphics, 0, 0, 236, 55, 0x00470202, 0x00e74242);
            clipGraphics.drawRect(0, 0, 235, 54);
            currentLevelName = wrapText(currentLevelName, 0, 226);
            fonts[0].drawString(clipGraphics, currentLevelName, 118, 27, 3);
        }
    }    
    
    private static void addPoints(int distance)
    {
        distanceTarget += distance;
    }    
    

    private static void drawScoreCounter(int borderWidth, int panelHeight)
    {
            graphics.setColor(backgroundColor);
            fillClipRect(borderWidth - 50, panelHeight - 2, 50, 14);
        fonts[1].drawString(graphics, (new StringBuffer()).append(distance).append(DataReader.getText(38)).toString(), borderWidth, panelHeight, 24);
    }
    
    
    
    private static int interpolate(int value, int target, int incr)
    {
        // incr is clamped to 0..4096 before it weights the gap target - value.
        return value + DataReader.mulFixed(DataReader.min(DataReader.max(incr, 0), 4096), target - value);
    }    
    
    private static void updatePhysics(int elapsedMs)
    {
        sameCurveAhead = false;
        if(cellX[player.segment] != 0)
        {
            boolean flag = false;
            // checks whether the curve keeps its direction over the next segments
            for (int j = 1; j <= 8; j++)
            {
                // The index wraps with % segmentCount, so the look-ahead keeps going past the end
                // of the loop.
                int i1 = cellX[(player.segment + j) % segmentCount];
                // A product of zero or less means the segment is straight or bends the other way,
                // so any one of these ends the run.
                if (cellX[player.segment] * i1 <= 0)
                {
                    flag = true;
                    break;
                }
            }

            // Set only when all 8 following segments bend the same way as the current one.
            if(!flag)
                sameCurveAhead = true;
        }
        player.updateInput(elapsedMs);
        player.move(elapsedMs);
        if(allowFreeRoam)
        {
            bonusSprite.updateAuto(elapsedMs);
            bonusSprite.move(elapsedMs);
        }
        if(hasGhost)
        {
            ghost.updateAi(elapsedMs);
            ghost.move(elapsedMs);
        }
        player.checkCollisions();
        if (!player.stopped)
        {
            if (hasGhost && ghost.active)
            {
                ghost.checkCollisions();
                ghost.advance();
            }
            if(allowFreeRoam && bonusSprite.active)
                bonusSprite.advance();
        }

        if(hasGhost)
        {
            if(!isDemo)
            {
                cameraOffset = ghost.position;
                if (ghost.active)
                    if (ghost.distanceTo(player) > -100)
                    {
                        // The offset goes up by one while the ghost's distanceTo the player is
                        // above -100.
                        cameraOffset++;
                    }
            }
        } else
        {
            cameraOffset = 0;
        }
        // Bit 1 of flags marks a change. shakeCounter is cleared only when the offset grows.
        if (prevPosition != cameraOffset)
        {
            flags |= 1;
            if (prevPosition < cameraOffset)
            {
                shakeCounter = 0;
            }
            prevPosition = cameraOffset;
        }

        counter2 = 157 + (cameraZ >> 1);
        segmentIndex = 0;
        // The weight is 5 * elapsedMs capped at 4096, out of 4096. With 20 ms, each update closes
        // about 2.4% of the gap to player.height.
        heightOffset += ((Math.min(Math.max(5 * elapsedMs, 0), 4096) * (player.height - heightOffset)) >> 12);
        segmentBase = player.segment;

        // progress runs 0..1023 within a segment. A phase behind 650 + cooldown steps back one
        // segment and adds 1024: progress 300 with cooldown 0 gives 674 on the previous segment.
        segmentPhase = player.progress - (650 + cooldown);
        if(segmentPhase < 0)
        {
            segmentPhase = segmentPhase + 1024; 
            segmentBase--;
            // Wraps segment 0 back to the last segment of the loop.
            if(segmentBase < 0)
            {
                segmentBase += segmentCount;
            }
            phaseDelta = -(cellX[player.segment] * player.progress) >> 10;
            camX = player.offsetX;
            // & binds looser than -, so the whole difference wraps into the 2048-entry table.
            camX -= (DataReader.sinTable[512 - phaseDelta & 2047] * 1024) >> 12;
            camX -= (DataReader.sinTable[512 - (phaseDelta + cellX[player.segment]) & 2047] * player.progress) >> 12;
            camX = camX;
        }else{

            phaseDelta = (cellX[player.segment] * (1024 - player.progress)) >> 10;        
            camX = player.offsetX;
            camX -= (DataReader.sinTable[512 - phaseDelta & 2047] * player.progress) >> 12;
        }

        camY += ((Math.min(Math.max(3 * elapsedMs, 0), 4096) * (cellY[segmentBase] - camY)) >> 12);
        int i1 = fadeState + ((cellX[player.segment] * player.progress) >> 10);
        // Wraps the scaled position into 0..2047, then scales it to 0..239. A wrapped value of
        // 1024 gives 120.
        projX1 = (240 * (((i1 << 7) / mapWidth) & 2047)) >> 11;
        projY1 = (240 * (((i1 << 7) / mapHeight) & 2047)) >> 11;        
        int i3 = gameMode + ((cellY[player.segment] * player.progress) >> 10);
        
        int l = ((DataReader.sinTable[512 - camY & 2047] << 13) / mapWidth) >> 12;
        l = cameraZ + l;
        
        int i2 = ((DataReader.sinTable[512 - camY & 2047] << 13) / mapHeight) >> 12;
        i2 = cameraZ + i2;    	
        projX2 = (i3 << 2) / mapWidth;
        projX2 = originX + projX2 + l;
        projY2 = (i3 << 2) / mapHeight;
        projY2 = originY + projY2 + i2;

        if(!confirmPending2 && shakeTimer2 > 0)
        {
            // The amplitude shrinks in step with shakeTimer2 / shakeX, and dirSign flips each
            // update so the camera alternates sides. Once the timer runs out, the offset returns
            // to zero.
            int i = (shakeTimer2 * dirScale << 12) / shakeX;
            moveCamera((dirX * i >> 12) * dirSign, (dirY * i >> 12) * dirSign);
            dirSign = -dirSign;
            shakeTimer2 -= elapsedMs;
            if(shakeTimer2 <= 0)
                moveCamera(0, 0);
        }
    }

    
}
