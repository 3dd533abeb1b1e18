import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] slotValues = new int[16];
    static Graphics graphics;
    static byte[] resourceBytes;
    private static byte[] bufferBytes;
    static boolean paused;
    private static long lastTime;
    private static int loadProgress;
    private static byte pendingMode;
    private static boolean redrawAll;
    private static boolean redrawPending;
    private static boolean timersFrozen;
    static int frameDelta;
    private static long elapsedTime;
    private static boolean[] flagTable;
    static int gameMode;
    static boolean overlayActive;
    static int[] valueTable;
    private static boolean hasSpecial;
    static boolean optionEnabled;
    private static int needleAngle;
    private static int lastNeedleAngle;
    static Sprite[] sprites;
    private static byte[][] spriteData;
    private static Image[][] spriteImages;
    private static Image messageImage;
    private static Graphics messageGraphics;
    private static int[] colorTable;
    private static BitmapFont[] fonts;
    static Sprite mainSprite;
    static int selectedIndex;
    private static int[] levelTable;
    private static Image backgroundImage;
    private static Sprite backgroundSprite;
    private static int topColor;
    private static Image[][] tileImages;
    static int mapWidth;
    static int mapHeight;
    private static int bottomColor;
    private static short[] tileMap;
    static int tileCount;
    static int[] tileXs;
    static int[] tileYs;
    static byte[] tileTypes;
    static int racerCount;
    private static int bonusTimer;
    private static boolean bonusBlinkOn;
    private static int bonusBlinkTimer;
    private static byte[] mapBytes;
    private static short[][][] trackShapes;
    static short[][] trackPaths;
    private static int[] resourceOffsets;
    private static int[][] resourceTable;
    private static byte[] resourceIndex;
    static short[][] pointXs;
    static short[][] pointYs;
    static int[] objectXs;
    static int[] objectYs;
    static byte[] objectTypes;
    static short[] objectAngles;
    static short[] objectFrames;
    static byte[] objectStates;
    private static int[] segmentData;
    static int[] segmentXs;
    static int[] segmentYs;
    static int[] segmentZs;
    static int[] segmentWidths;
    static int[] segmentCurves;
    static int[] segmentHeights;
    private static int[] laneData;
    private static int[] laneXs;
    private static int[] laneYs;
    private static int[] laneZs;
    private static short[] laneFlags;
    private static Actor[][] laneActors;
    private static short[] trafficFlags;
    private static Actor[][] trafficActors;
    private static int[] trafficXs;
    private static int[] trafficYs;
    private static int[] trafficZs;
    private static int[] trafficSpeeds;
    private static short[] trafficTypes;
    private static short[] trafficLanes;
    private static int[] sceneryXs;
    private static int[] sceneryYs;
    private static int[] sceneryTypes;
    static Actor player;
    static Actor rival;
    static Actor partner;
    static Actor[] opponents;
    static int racePosition;
    static int lapCount;
    private static int shakeLength;
    private static int shakeRemaining;
    private static int shakeAmountX;
    private static int shakeAmountY;
    private static int shakeDirection;
    private static int shakePriority;
    private static int originX;
    private static int originY;
    private static int bannerTextId;
    private static int bannerTime;
    private static int bannerFrame;
    private static int lastSpeed;
    private static int lastScore;
    private static boolean hudValid;
    public static int hudFlags;
    private static int activeHudFlags;
    private static int hudScroll;
    private static int hudOffset;
    private static int hudMode;
    private static int bestPosition;
    private static int gaugeBaseUp;
    private static int gaugeLevelUp;
    private static int gaugeBaseDown;
    private static int gaugeLevelDown;
    private static int gaugeValue;
    private static int gaugeTarget;
    private static int gaugeWidth;
    private static int lastGaugeValue;
    private static int gaugeRateUp;
    private static int gaugeRateDown;
    static boolean showExactSpeed;
    private static String overlayText;
    private static int overlayDuration;
    private static int overlayElapsed;
    private static int meterValue;
    private static int meterStart;
    private static int lastMeterValue;
    private static int[] gearFrames;
    private static int[] digitFrames;
    private static Animator speedAnimator;
    private static boolean hasPartner;
    static boolean hasRival;
    static int trackIndex;
    private static int trackResourceId;
    static int raceTime;
    private static int[] lapTimes;
    public static boolean hideLogo;
    static int defaultHudFlags;
    private static StringBuffer textBuffer;

    private static void resetState() {
        levelTable = null;
        hudMode = 0;
        DataReader.unloadGroup(0);
        DataReader.unloadBank(0);
        DataReader.unloadResource(trackResourceId);
        DataReader.unloadResource(5);
        DataReader.unloadResource(6);
        DataReader.unloadResource(11);
        DataReader.unloadResource(10);
        DataReader.unloadResource(7);
        segmentData = null;
        segmentXs = null;
        segmentYs = null;
        segmentZs = null;
        segmentWidths = null;
        segmentCurves = null;
        segmentHeights = null;
        laneData = null;
        laneXs = null;
        laneYs = null;
        laneZs = null;
        laneFlags = null;
        trafficFlags = null;
        if (laneActors != null) {
            for (int index = 0; index < laneActors.length; index++) {
                laneActors[index] = null;
            }

            laneActors = null;
        }

        if (trafficActors != null) {
            for (int index = 0; index < trafficActors.length; index++) {
                trafficActors[index] = null;
            }

            trafficActors = null;
        }

        trafficXs = null;
        trafficYs = null;
        trafficZs = null;
        backgroundImage = null;
        backgroundSprite = null;
        tileXs = null;
        tileYs = null;
        tileTypes = null;
        trafficSpeeds = null;
        trafficTypes = null;
        trafficLanes = null;
        objectXs = null;
        objectYs = null;
        tileMap = null;
        if (pointXs != null) {
            for (int index = 0; index < pointXs.length; index++) {
                pointXs[index] = null;
            }

            pointXs = null;
        }

        if (pointYs != null) {
            for (int index = 0; index < pointYs.length; index++) {
                pointYs[index] = null;
            }

            pointYs = null;
        }

        objectTypes = null;
        objectAngles = null;
        objectFrames = null;
        objectStates = null;
        if (tileImages != null) {
            for (int index = 0; index < tileImages.length; index++) {
                if (tileImages[index] != null) {
                    for (int inner = 0; inner < tileImages[index].length; inner++) {
                        tileImages[index][inner] = null;
                    }
                }

                tileImages[index] = null;
            }

            tileImages = null;
        }

        mapBytes = null;
        trackPaths = null;
        if (trackShapes != null) {
            for (int index = 0; index < trackShapes.length; index++) {
                if (trackShapes[index] != null) {
                    for (int inner = 0; inner < trackShapes[index].length; inner++) {
                        trackShapes[index][inner] = null;
                    }

                    trackShapes[index] = null;
                }
            }

            trackShapes = null;
        }

        sceneryXs = null;
        sceneryYs = null;
        sceneryTypes = null;
        Actor.frameTable = null;
        Actor.offsetTable = null;
        Actor.sizeTable = null;
        mainSprite = null;
        // Actors are released before their references are dropped.
        if (player != null) {
            player.release();
            player = null;
        }

        // Rival and partner are released only when their flags are set.
        if (hasRival && rival != null) {
            rival.release();
            rival = null;
        }

        if (hasPartner && partner != null) {
            partner.release();
            partner = null;
        }

        if (opponents != null) {
            for (int index = 0; index < opponents.length; index++) {
                if (opponents[index] != null) {
                    opponents[index].release();
                    opponents[index] = null;
                }
            }

            opponents = null;
        }

        if (Actor.spriteCache != null) {
            for (int index = 0; index < Actor.spriteCache.length; index++) {
                Actor.spriteCache[index] = null;
            }

            Actor.spriteCache = null;
        }

        colorTable = null;
        if (spriteData != null) {
            for (int index = 0; index < spriteData.length; index++) {
                spriteData[index] = null;
            }

            spriteData = null;
        }

        if (spriteImages != null) {
            for (int index = 0; index < spriteImages.length; index++) {
                spriteImages[index] = null;
            }

            spriteImages = null;
        }

        messageImage = null;
        messageGraphics = null;
        DataReader.releaseAll();

        // sprites must hold at least 31 slots. Each one is released, then cleared.
        for (int index = 0; index < 31; index++) {
            if (sprites[index] != null) {
                sprites[index].release();
            }

            sprites[index] = null;
        }

        resourceOffsets = null;
        resourceIndex = null;
        resourceTable = null;
        Actor.sharedData = null;
        // Requested only after every reference above has been dropped, so the freed data can be
        // collected.
        System.gc();
    }

    static void setShake(int length, int amountX, int amountY, int priority) {
        // A running shake is replaced only by one of equal or higher priority, and an equal
        // priority restarts it. When no shake is running, any request wins.
        if (shakeRemaining <= 0 || shakePriority <= priority) {
            shakeLength = length;
            shakeAmountX = amountX;
            shakeAmountY = amountY;
            shakePriority = priority;
            shakeDirection = 1;
            shakeRemaining = length;
        }
    }

    private static void resetCamera() {
        shakeRemaining = 0;
        moveCamera(0, 0);
    }

    private static void moveCamera(int x, int y) {
        // Graphics.translate is relative to the current translation, so the step is the difference
        // from the stored origin. For example, from origin (5, 3), moveCamera(0, 0) translates by
        // (-5, -3). originX and originY must always mirror the real translation, or every later
        // move drifts.
        graphics.translate(x - originX, y - originY);
        originX = x;
        originY = y;
    }

    private static void resetClip() {
        // The play area runs from y 52 to 274, between the 52-pixel top bar and the 46-pixel
        // bottom panel.
        setClipRect(0, 52, 240, 222);
    }

    private static void setClipRect(int x, int y, int width, int height) {
        // Only y and height reach the clip. It always spans the full 240-pixel width from screen x
        // 0, and the camera origin is subtracted so the clip stays in screen space whatever
        // translation is active.
        graphics.setClip(0 - originX, y - originY, 240, height);
    }

    private static void beginHud(int mode, int flags) {
        hudFlags = flags;
        setScreenMode(0);
        // 2048 is forced on and the result is kept in activeHudFlags, which later layout checks
        // read.
        activeHudFlags = hudFlags |= 2048;
        gaugeWidth = sprites[28].getFrameWidth(0);
        sprites[28].getFrameHeight(0);
        // The rates are percentages of the gauge width in pixels. For example, 10 on an 80-pixel
        // gauge gives 8. The upward rate is three times its scaled value.
        int rateUp = scaleValue(gaugeBaseUp, gaugeLevelUp, 2048) * 3;
        int rateDown = scaleValue(gaugeBaseDown, gaugeLevelDown, 2048);
        gaugeRateUp = rateUp * gaugeWidth / 100;
        gaugeRateDown = rateDown * gaugeWidth / 100;
        gaugeValue = 0;
        gaugeTarget = 0;
        int startValue = 0;
        meterStart = meterValue = DataReader.toFixed(0);
        Animator animator = new Animator(sprites[29], 0, 0, null);
        speedAnimator = animator;
        int previousFrame = -1;
        int startFrame = 0;
        // The speed animator starts at animation 0, frame 0, and is not finished.
        animator.animation = 0;
        animator.frame = 0;
        animator.frameIndex = animator.sprite.getFrameIndex(animator.animation, animator.frame);
        animator.finished = false;
    }

    private static void paintScreen() {
        // Mode 1 invalidates the HUD every frame, so every section repaints each time.
        if (hudMode == 1) {
            hudValid = false;
        }

        moveCamera(0, 0);
        setClipRect(0, 0, 240, 320);
        // A full redraw repaints both bars and restores the default HUD flags plus 2048.
        if (redrawAll || !hudValid) {
            graphics.setColor(topColor);
            fillClipRect(0, 0, 240, 52);
            graphics.setColor(bottomColor);
            fillClipRect(0, 274, 240, 46);
            // The logo appears only once loading reaches 96 and no overlay hides it.
            if (loadProgress >= 96 && (!overlayActive || !hideLogo)) {
                sprites[24].drawFrame(graphics, 8, 1, 318, 0);
            }

            resetCounters();
            int flags = defaultHudFlags;
            hudFlags = flags | 2048;
            redrawPending = false;
            hudValid = false;
            redrawAll = true;
        }

        if (hudMode != 0) {
            if ((hudFlags & 1) != 0) {
                graphics.setColor(topColor);
                graphics.fillRect(180, 18, 24, 20);
                int positionFrame = racePosition + 1;
                sprites[29].drawFrame(graphics, positionFrame + 0, 192, 18, 0);
                if (redrawAll || !hudValid) {
                    fonts[0].setStyle(4);
                    drawString(DataReader.getText(42), 0, 180, 10, 6);
                    fonts[0].setStyle(1);
                    sprites[29].drawFrame(graphics, 34, 204, 21, 0);
                }

                int unusedOffset = 0;
                int totalRacers;
                if (gameMode == 3 && player.lap != 0) {
                    // In mode 3, the shown total shrinks as laps pass. With 8 racers on lap 3 it
                    // shows 6.
                    totalRacers = racerCount - player.lap + 1;
                } else {
                    totalRacers = racerCount;
                }

                if (redrawAll || !hudValid || gameMode == 3) {
                    graphics.setColor(topColor);
                    graphics.fillRect(214, 19, 24, 20);
                    sprites[29].drawFrame(graphics, totalRacers + 26, 214, 19, 0);
                }

                clearHudFlag(1);
            }

            if ((hudFlags & 8) != 0 && (gaugeValue != lastGaugeValue || !hudValid)) {
                int gaugeY = 290;
                int gaugeX = 0;
                int currentGauge = gaugeValue;
                sprites[28].setPalette(0);
                if (redrawAll || !hudValid) {
                    sprites[28].drawFrame(graphics, 0, 0, 290, 0);
                    drawString(DataReader.getText(43), 0, 2, 290, 6);
                }

                sprites[28].drawFrame(graphics, 1, 0, 290, 0);
                // The fill uses palette 2 while energy is at least a third of the maximum, and
                // palette 1 below that.
                if (Actor.energy >= Actor.maxEnergy / 3) {
                    sprites[28].setPalette(2);
                } else {
                    sprites[28].setPalette(1);
                }

                // The fill frame is shifted left by the unfilled amount, so only gaugeValue pixels
                // of it stay on screen. For example, with width 80 and value 30 it is drawn at x
                // -50 and shows 30 pixels.
                sprites[28].drawFrame(graphics, 1, 0 - (gaugeWidth - currentGauge), 290, 0);
                lastGaugeValue = gaugeValue;
            }

            if ((hudFlags & 16) != 0) {
                if ((hudFlags & 0x4000) != 0) {
                    if (meterValue != lastMeterValue || !hudValid) {
                        drawMeter(239 + hudOffset, 1);
                        lastMeterValue = meterValue;
                    }
                } else if (meterValue != lastMeterValue || !hudValid) {
                    drawMeter(239 + hudOffset, 4);
                    lastMeterValue = meterValue;
                }
            }

            // The side meter needs both 0x4000 and 4096.
            if ((hudFlags & 0x4000) != 0 && (hudFlags & 4096) != 0) {
                int meterFlag = hudFlags & 16;
                drawSideMeter(0 + hudOffset, 52);
            }

            if ((hudFlags & 256) != 0) {
                int baseX = 0 + hudOffset;
                int baseY = 0;
                int scoreX = baseX;
                int panelHeight = sprites[29].getFrameHeight(24);
                sprites[29].getFrameWidth(24);
                // If the value fell below the last drawn one, lastScore restarts at 0 so the
                // comparison counts from zero.
                if (getSegmentWidth() < lastScore) {
                    lastScore = 0;
                }

                // formatTime leaves its text in textBuffer for the following draw. The time panel
                // is repainted only when the formatted value moves by more than 999.
                boolean bigChange = formatTime(getSegmentWidth(), true, true, false) - formatTime(lastScore, true, true, false) > 999;
                if (redrawAll) {
                    sprites[29].drawFrame(graphics, 24, scoreX, 0, 0);
                    fonts[0].drawString(graphics, DataReader.getText(17), scoreX + 28, 4, 17);
                }

                if (redrawAll || bonusTimer > 0 || bigChange) {
                    graphics.setClip(66, 0, 66, panelHeight);
                    sprites[29].drawFrame(graphics, 24, scoreX, 0, 0);
                }

                graphics.setClip(0, 0, 240, 320);
                if (bonusTimer > 0) {
                    // Bonus and blink timers stand still while timersFrozen is set.
                    bonusTimer -= timersFrozen ? 0 : frameDelta;
                    // Lap 0 or 1 shows 0. Past the final lap it shows the last lap's time.
                    // Otherwise it shows the previous lap, lapTimes[lap - 2].
                    formatTime(player.lap < 2 ? 0 : player.lap > lapCount ? lapTimes[lapCount - 1] : lapTimes[player.lap - 2], true, true, false);
                    if (bonusBlinkTimer > 0) {
                        bonusBlinkTimer -= timersFrozen ? 0 : frameDelta;
                    } else {
                        // The text toggles every Config.blinkInterval, so it flashes while the
                        // bonus lasts.
                        bonusBlinkOn = !bonusBlinkOn;
                        bonusBlinkTimer = Config.blinkInterval;
                    }

                    if (bonusBlinkOn) {
                        fonts[0].drawString(graphics, (new StringBuffer()).append("").append(textBuffer).toString(), scoreX + 82, 4, 17);
                    }
                } else if (redrawAll || bigChange) {
                    formatTime(getSegmentWidth(), true, true, false);
                    fonts[0].drawString(graphics, (new StringBuffer()).append("").append(textBuffer).toString(), scoreX + 82, 4, 17);
                    lastScore = getSegmentWidth();
                }
            }

            if (gameMode == 1) {
                fonts[0].setStyle(4);
                int remaining;
                // The countdown is clamped at 0 once the limit is passed.
                formatTime((remaining = DataReader.toFixed(TrackData.tracks[trackIndex][1][0]) - raceTime) > 0 ? remaining : 0, true, true, false);
                fonts[0].drawString(graphics, (new StringBuffer()).append("").append(textBuffer).toString(), 120, 91, 17);
                fonts[0].setStyle(1);

                for (int step = 0; step < 3; step++) {
                    // remaining >> 12 drops 12 fractional bits. A warning fires at limit / 3 *
                    // step + 10 for steps 0 to 2. With a limit of 90 that is at 10, 40 and 70.
                    if (remaining >> 12 == TrackData.tracks[trackIndex][1][0] / 3 * step + 10) {
                        showMessage(DataReader.getText(48), 8192, 0);
                    }
                }
            }

            if (gameMode == 2) {
                // In mode 2, raceTime is shown negated and is never below 0.
                formatTime(-raceTime > 0 ? -raceTime : 0, true, true, false);
                fonts[0].setStyle(4);
                fonts[0].drawString(graphics, (new StringBuffer()).append("").append(textBuffer).toString(), 120, 91, 17);
                fonts[0].setStyle(1);
            }

            if ((hudFlags & 512) != 0) {
                int baseX = 0 + hudOffset;
                int baseY = 3;
                int lapX = baseX;
                int currentLap;
                // Lap 0 displays as 1, and laps past the total display as the total.
                if ((currentLap = player.lap) == 0) {
                    currentLap = 1;
                } else if (player.lap > lapCount) {
                    currentLap = lapCount;
                }

                sprites[29].getFrameHeight(25);
                // Without the time panel (256), the lap panel is drawn 13 pixels higher.
                int shiftUp = (activeHudFlags & 256) != 0 ? 0 : 13;
                sprites[29].drawFrame(graphics, 25, lapX, 3 - shiftUp, 0);
                fonts[0].drawString(graphics, DataReader.getText(18), lapX + 28, 20 - shiftUp, 17);
                fonts[0].drawString(graphics, (new StringBuffer()).append("").append(currentLap).append(" / ").append(lapCount).toString(), lapX + 82,
                        20 - shiftUp, 17);
                clearHudFlag(512);
            }

            if ((hudFlags & 4096) != 0) {
                int baseY = 123 + hudOffset + 152;
                int baseX = 136;
                int speed = toSpeedUnits(player.speed);
                int topSpeed = toSpeedUnits(player.topSpeed);
                // A speed less than 10 above top speed is shown as top speed, unless exact display
                // is requested. Negative speeds show as 0.
                if (speed > topSpeed && speed - topSpeed < 10 && !showExactSpeed) {
                    speed = topSpeed;
                }

                if (speed < 0) {
                    speed = 0;
                }

                // To limit repainting, the dial is redrawn only at 30 or below, after a change of
                // at least 10, or on a full redraw.
                if (speed <= 30 || Math.abs(speed - lastSpeed) >= 10 || redrawAll) {
                    lastSpeed = speed;
                    sprites[29].drawFrame(graphics, 20, 136, baseY, 0);
                    if (redrawAll || !hudValid) {
                        fonts[0].drawString(graphics, DataReader.getText(hasSpecial ? 22 : 23), 117, baseY + 5, 0);
                    }

                    sprites[29].drawFrame(graphics, gearFrames[Actor.gear], 222, baseY + 13, 0);
                    // The speed is split into digits, so 187 gives 1, 8, 7. Leading zero digits
                    // are not drawn.
                    int hundreds = speed / 100;
                    int tens = (speed - hundreds * 100) / 10;
                    int ones = speed % 10;
                    int color = bottomColor;
                    graphics.setColor(color);
                    fillHudRect(70, 279, 38, 28);
                    if (hundreds > 0) {
                        // The animator is drawn only at three-digit speeds.
                        if (isAnimationVisible()) {
                            Animator animator = speedAnimator;
                            animator.x = 170;
                            animator.y = baseY + 38;
                            Animator current;
                            if ((current = speedAnimator).animation >= 0) {
                                if (current.sprite != null) {
                                    // position is relative to the chain of parent animators
                                    int drawX = current.x;
                                    int drawY = current.y;
                                    for (Animator parent = current.parent; parent != null; parent = parent.parent) {
                                        drawX += parent.x;
                                        drawY += parent.y;
                                    }

                                    if (current.frameIndex >= 0) {
                                        current.sprite.drawAnimFrame(graphics, current.animation, current.frame, drawX, drawY, 0);
                                    } else if (current.animation >= 0) {
                                        current.sprite.drawAnimation(graphics, current.animation, drawX, drawY, 0);
                                    } else if (current.frame >= 0) {
                                        current.sprite.drawFrame(graphics, current.frame, drawX, drawY, 0);
                                    }
                                }
                            }
                        }

                        sprites[29].drawFrame(graphics, digitFrames[hundreds], 78, baseY + 10, 0);
                    }

                    if (tens > 0 || hundreds > 0) {
                        sprites[29].drawFrame(graphics, digitFrames[tens], 90, baseY + 10, 0);
                    }

                    sprites[29].drawFrame(graphics, digitFrames[ones], 102, baseY + 10, 0);
                    // The needle tip sits on a circle of radius 27 around (42, 40), relative to
                    // the panel at x 136.
                    int needleX = 42 + DataReader.fromFixed(DataReader.cos(needleAngle) * 27);
                    int needleY;
                    // The tip is capped at y 41 so the needle never dips more than one pixel below
                    // its pivot.
                    if ((needleY = 40 + DataReader.fromFixed(DataReader.sin(needleAngle) * 27)) > 41) {
                        needleY = 41;
                    }

                    // The black lines, offset by a pixel, form a shadow. The four coloured lines
                    // then make a needle two pixels thick.
                    graphics.setColor(0);
                    drawLine(178, baseY + 40 + 2, needleX + 136, baseY + needleY);
                    drawLine(180, baseY + 40, needleX + 136, baseY + needleY);
                    graphics.setColor(9575936);
                    drawLine(178, baseY + 40, needleX + 136, baseY + needleY);
                    drawLine(178, baseY + 40 + 1, needleX + 136, baseY + needleY);
                    drawLine(179, baseY + 40, needleX + 136, baseY + needleY);
                    drawLine(179, baseY + 40 + 1, needleX + 136, baseY + needleY);
                    lastNeedleAngle = needleAngle;
                }

                clearHudFlag(4096);
            }

            if ((hudFlags & 8192) != 0) {
                int baseX = 120 - hudOffset;
                int baseY = 90;
                int bannerX = baseX;
                if (bannerTextId > 0) {
                    // While bannerTime is positive, a static frame and the text are shown. After
                    // that, animation 0 plays once and bannerTextId = -1 stops it. bannerTime
                    // ignores timersFrozen.
                    if (bannerTime > 0) {
                        sprites[20].drawFrame(graphics, 6, bannerX, 90, 0);
                        fonts[0].setStyle(0);
                        int textId;
                        fonts[0].drawString(graphics, DataReader.getText(textId = bannerTextId), bannerX, 94, 17);
                        bannerTime -= frameDelta;
                    } else {
                        int frameCount = sprites[20].getFrameCount(0);
                        sprites[20].drawAnimFrame(graphics, 0, bannerFrame++, bannerX, 90, 0);
                        if (bannerFrame >= frameCount) {
                            bannerTextId = -1;
                        }
                    }
                }
            }

            if (overlayText != null && !overlayActive) {
                int delta = frameDelta;
                // A duration of 0 never expires here. Time does not accumulate while an overlay is
                // active.
                if (overlayDuration > 0 && (overlayElapsed += delta) >= overlayDuration) {
                    overlayText = null;
                    overlayDuration = 0;
                    overlayElapsed = 0;
                }

                if (overlayText != null) {
                    clipArea(0, 0, 240, 320);
                    graphics.drawImage(messageImage, 120, 54, 17);
                }
            }

            // A lower number is a better position, so the message shows each time a new best is
            // reached.
            if (racePosition < bestPosition) {
                bestPosition = racePosition;
                showMessage(DataReader.getText(30), 8192, 0);
            }

            // Mode 2 marks the HUD valid after one full pass, so later frames repaint only what
            // changed.
            if (hudMode == 2) {
                hudValid = true;
            }

        }
    }

    private static void clearHudFlag(int flag) {
        // One-shot sections are cleared only in mode 2. In other modes they draw every frame.
        if (hudMode == 2) {
            hudFlags &= ~flag;
        }

    }

    /**
     * Modes 0 and 1 start the scroll at 800, and mode 2 at 0. Other modes keep the current
     * offsets, but hudMode is always updated.
     */
    private static void setScreenMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
                hudOffset = 0;
                hudScroll = 800;
                break;
            case 2:
                hudOffset = 0;
                hudScroll = 0;
                break;
            default:
                break;
        }

        hudMode = mode;
    }
}
