import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Each update method sets itself up when needsRedraw is set, reads keys from
 * misKeys, puts the next state in newLevel, and draws only when dirty or preVersion is set.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] pairIndices = {3, 4};
    private static int trackOrderCount;
    /**
     * The chained assignment fills trackOrder with six rows, sets trackOrderCount to 6 and this
     * field to 5. Static initializers run top to bottom, so nothing declared earlier may read
     * these.
     */
    private static int lastTrackOrderIndex = (trackOrderCount = (trackOrder = new int[][]{{4}, {0}, {3}, {1}, {2}, {5}}).length) - 1;
    /**
     * Six rows of three values, so trackInfoCount is 6.
     */
    private static int trackInfoCount = (trackInfo = new int[][]{{0, 0, 13}, {1, 0, 15}, {2, 0, 12}, {3, 0, 11}, {4, 0, 16},
            {5, 0, 14}}).length;
    private static int[] slotValues = new int[16];
    private static int curEv;
    private static int menuOffset = 0;
    private static int menuCount = 0;
    private static int[] tmpValues;
    static Graphics graphics;
    private static long lastTime;
    static byte[] misKeys;
    private static byte[] keyFlags;
    private static int animFrame;
    private static int frameTime;
    private static int nextState;
    private static boolean needLoad;
    private static boolean preVersion;
    private static boolean fromSplash;
    private static boolean needsRedraw;
    private static boolean saveData;
    private static long elapsedTime;
    private static SpriteSheet currentSprite;
    private static int[] curOp;
    private static boolean[] anyChanges;
    static int curBk;
    static boolean cheatUsed;
    private static int[][][] layoutTable;
    private static boolean useMetric;
    private static long pauseTime;
    private static boolean isPaused;
    static SpriteSheet[] sprites;
    private static byte[][] byteTables;
    private static BitmapFont[] fonts;
    private static boolean optionFlag;
    private static short[] primaryShorts;
    static int selectedIndex;
    static int subIndex;
    static int curIndex;
    private static short[] secondaryShorts;
    static int gameLevel;
    static int gameMode;
    static int gameStage;
    static int cash;
    private static boolean overlayVisible;
    static int[] intTable;
    private static int[] carStats;
    private static int[] trackStats;
    private static int[] lapData;
    static Player player;
    static int totalCash;
    static int maxRank;
    private static int[][] randomTable;
    private static int[] records;
    static int curTr;
    private static int raceMode;
    private static int listScroll;
    private static int maxItems;
    public static boolean careerMode;
    private static int newLevel;
    private static boolean dirty;
    private static String messText;
    static boolean bonusEnabled;
    private static int curCar;
    private static int defaultTier;
    private static int defaultCapacity;
    private static int carOption;
    private static boolean introSeen;
    private static int ownedCars;
    private static int money;
    private static int[] carTable;
    private static int[] menuItems;
    private static int menuFocus;
    private static int[] trackTable;
    private static int carPaint;
    private static final int[] confirmItems;
    private static int[] unlockTable;
    private static int unlockedCars;
    private static int unlockedTracks;
    private static int[] playerCars;
    private static int lastTrackAward;
    private static int lastCarAward;
    private static int awardTrack;
    private static int awardCar;
    private static int awardState;
    private static int awardTimer;
    private static int awardEvent;
    private static String awardText;
    private static SpriteSheet awardSprite;
    private static int awardFrame;
    private static Image awardImage;
    private static boolean quickRace;
    private static int rewardBits;
    private static int newRewardBits;
    private static boolean showDescription;
    private static int[] rewardTable;
    private static int[] bestLapTimes;
    private static int[] raceCounts;
    private static int totalRaces;

    private static void drawCursor(boolean isHilite, int x, int y, boolean leftOnly) {
        // Frames alternate every four ticks of animFrame; the highlighted cursor uses 6 and 7
        // instead of 2 and 3.
        int frame = animFrame % 8 < 4 ? 2 : 3;
        if (isHilite) {
            frame = animFrame % 8 < 4 ? 6 : 7;
        }
        sprites[24].draw(graphics, frame, x, 168, 0);
    }

    private static void updateRaceMenu() {
        // needsRedraw marks the first frame in this state: soft keys and menu are set and newLevel
        // is cleared to -1.
        if (needsRedraw) {
            dirty = true;
            setSoftKeys(2, 1, false);
            setMenuItems(confirmItems);
            newLevel = -1;
        }
        if (preVersion) {
            menuFocus = 0;
        }
        updateMenu(frameTime, true, 4);
        // Keys 18, 15 and 6 act on the focused item; with none of them held, key 19 alone leaves
        // to state 65.
        if (misKeys[18] <= 0 && misKeys[15] <= 0 && misKeys[6] <= 0) {
            if (misKeys[19] > 0) {
                newLevel = 65;
            }
        } else if ((menuItems[menuFocus] & 0xfffffff) == 4) {
            newLevel = 65;
        } else if ((menuItems[menuFocus] & 0xfffffff) == 3) {
            // Start a new career: wipe progress, records and unlocks
            newLevel = 65;
            introSeen = false;
            money = 0;
            unlockedCars = 0;
            unlockedTracks = 0;
            for (int i = 0; i < records.length; i++) {
                records[i] = 0;
            }
            for (int i = 0; i < 6; i++) {
                raceCounts[i] = 0;
                bestLapTimes[i] = 368640;
                // Element [1][3] of each track's events counts cleared events. Zero leaves only
                // the first event selectable and blocks the track-complete award.
                TrackData.events[i][1][3] = 0;
            }
            rewardBits = 0;
            totalRaces = 0;
            defaultTier = 4;
            carOption = 0;
            defaultCapacity = 16;
            saveGame();
            playerCars = new int[8];
            applyInitialUnlocks();
            // carTable rows are five ints with the car id second. The first owned car becomes
            // current; if none is owned, curCar keeps its old value.
            for (int i = 0; i < carTable.length; i += 5) {
                if (isCarOwned(carTable[i + 1])) {
                    curCar = carTable[i + 1];
                    carPaint = 0;
                    carOption = 0;
                    break;
                }
            }
            initCareer();
        }
        if (newLevel != -1) {
            setGame(newLevel);
            return;
        }
        if (dirty | preVersion) {
            drawBackground(false);
            drawMessage(10);
        }
    }

    private static void updatePauseMenu() {
        if (needsRedraw) {
            dirty = true;
            setSoftKeys(2, 1, false);
            setMenuItems(confirmItems);
            newLevel = -1;
        }
        updateMenu(frameTime, true, 4);
        if (misKeys[18] <= 0 && misKeys[15] <= 0 && misKeys[6] <= 0) {
            if (misKeys[19] > 0) {
                newLevel = 65;
            }
        } else if ((menuItems[menuFocus] & 0xfffffff) == 4) {
            newLevel = 65;
        } else if ((menuItems[menuFocus] & 0xfffffff) == 3) {
            // Unlike the race menu, this keeps records, best laps, rewards and unlock masks. It
            // resets only money, the career and the player's cars, then re-adds the starting
            // unlocks.
            newLevel = 65;
            money = 0;
            initCareer();
            playerCars = new int[8];
            applyInitialUnlocks();
        }
        if (newLevel != -1) {
            setGame(newLevel);
            return;
        }
        if (dirty | preVersion) {
            drawBackground(false);
            drawMessage(9);
        }
    }

    private static void drawMessage(int messID) {
        String text = wrapText(Common.getString(messID), 0, 236);
        if (10 == messID) {
            // Message 10 is a question, so a full-width question mark is appended after wrapping.
            text = new StringBuffer().append(text).append("\uff1f").toString();
        }
        fonts[0].drawString(graphics, text, 120, 154, 17);
        drawMenuItems(114, 174);
    }

    private static void updateConfirm() {
        if (needsRedraw) {
            dirty = true;
            messText = Common.getString(20);
            setSoftKeys(2, 1, false);
            setMenuItems(confirmItems);
            newLevel = -1;
        }
        updateMenu(frameTime, true, 4);
        if (misKeys[18] <= 0 && misKeys[15] <= 0 && misKeys[6] <= 0) {
            if (misKeys[19] > 0) {
                newLevel = 19;
            }
        } else if ((menuItems[menuFocus] & 0xfffffff) == 4) {
            newLevel = 19;
        } else if ((menuItems[menuFocus] & 0xfffffff) == 3) {
            // Exit handling runs before the app is destroyed.
            Common.onExit();
            GloftFGT2.instance.destroyApp(true);
        }
        if (newLevel != -1) {
            setGame(newLevel);
            return;
        }
        if (dirty | preVersion) {
            drawBackground(true);
            dirty = false;
            drawMessage(19);
        }
    }

    private static void resetPlayerCars() {
        playerCars = new int[8];
    }

    /**
     * unlockTable rows are three ints: completed track id, track to unlock, car to unlock.
     * Elements 1 and 2 of the first row give the starting track and car.
     */
    private static void applyInitialUnlocks() {
        unlockCar(unlockTable[2]);
        unlockTrack(unlockTable[1]);
    }

    private static void unlockCar(int car) {
        // Ids map to bits of an int, so only ids 0 to 31 are valid; a mask of -1 marks everything
        // unlocked.
        unlockedCars |= 1 << car;
    }

    private static boolean isCarUnlocked(int car) {
        if ((unlockedCars & 1 << car) != 0) {
            return true;
        }
        return false;
    }

    private static void unlockTrack(int track) {
        unlockedTracks |= 1 << track;
    }

    private static boolean isTrackUnlocked(int track) {
        if ((unlockedTracks & 1 << track) != 0) {
            return true;
        }
        return false;
    }

    private static void awardUnlocks(int trackId, int mode) {
        // Track and car awards are cleared first, so the early returns leave neither queued.
        setPendingAwards(-1, -1);
        boolean found = false;
        // Only modes 0 and 1 may award; larger modes return at once.
        if (mode > 1) {
            return;
        }
        int i;
        for (i = 0; i < unlockTable.length; i += 3) {
            if (trackId == unlockTable[i]) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        int track = unlockTable[i + 1];
        int car = unlockTable[i + 2];
        // Only mode 0 unlocks a track, and only one the table names that is not yet unlocked.
        // Otherwise track becomes -1 and no track award shows.
        if (mode == 0 && track != -1 && !isTrackUnlocked(track)) {
            unlockTrack(track);
        } else {
            track = -1;
        }
        // Negative modes also reach here and award no car; a car that is already unlocked also
        // yields -1.
        if (mode != 0 && mode != 1 || car == -1 || isCarUnlocked(car)) {
            car = -1;
        } else {
            unlockCar(car);
        }
        setPendingAwards(track, car);
        // The new unlocks are saved before the award screen shows them.
        saveGame();
        lastTrackAward = track;
        lastCarAward = car;
    }

    private static void setPendingAwards(int track, int car) {
        awardTrack = track;
        if (track >= 0) {
            awardEvent = 0;
        }
        awardCar = car;
    }

    private static boolean hasPendingAwards() {
        if (awardTrack == -1 && awardCar == -1 && awardEvent == -1) {
            return false;
        }
        return true;
    }

    /**
     * States 1 and 2 show the track award, 3 the event, 4 and 5 the car, and 6 ends. A missing
     * track skips to 3, no event to 4, and no car to 6. Every change restarts the 1000 ms timer.
     */
    private static void changeAwardState(int newState) {
        if (newState == 1 || newState == 2) {
            if (awardTrack < 0) {
                newState = 3;
            } else if (awardState != 1) {
                for (int i = 0; i < trackTable.length; i += 5) {
                    int trackId = trackTable[i + 4];
                    int imageId = trackTable[i + 1];
                    if (awardTrack == trackId) {
                        int nameId = trackTable[i];
                        String[] args = {Common.getString(nameId)};
                        awardText = wrapText(awardText = formatText(Common.getString(58), args), 0, 228);
                        awardSprite = sprites[23];
                        awardFrame = trackTable[i + 2];
                        // Each loader call sits between openResource and closeResource of its own
                        // pack.
                        Common.openResource("/4");
                        awardImage = Common.loadImage(imageId);
                        Common.closeResource();
                    }
                }
            }
        }
        if (newState == 3 && awardEvent < 0) {
            newState = 4;
        }
        if (newState == 4 || newState == 5) {
            if (awardCar < 0) {
                newState = 6;
            } else if (awardState != 4) {
                for (int i = 0; i < carTable.length; i += 5) {
                    int carId = carTable[i + 1];
                    if (awardCar == carId) {
                        int nameId = carTable[i];
                        int spriteId = carTable[i + 2];
                        String[] args = {Common.getString(nameId)};
                        awardText = wrapText(awardText = formatText(Common.getString(57), args), 0, 228);
                        Common.openResource("/5");
                        awardSprite = loadSprite(spriteId, true, 0, -1);
                        Common.closeResource();
                        awardFrame = 0;
                    }
                }
            }
        }
        awardTimer = 1000;
        awardState = newState;
    }

    private static void clearAwardRefs() {
        awardText = null;
        awardSprite = null;
        awardImage = null;
    }

    private static void updateAwardScreen(int mode) {
        if (needsRedraw) {
            // Track id 6 is not shown as an award; the screen jumps straight to state 8.
            if (awardTrack == 6) {
                awardTrack = -1;
                lastTrackAward = -1;
                setGame(8);
                return;
            }
            setSoftKeys(-1, 1, false);
            dirty = true;
            changeAwardState(1);
            Common.playMusic(9, 0, 1);
            newLevel = -1;
        }
        handleListKeys(false, 7);
        // States 2, 3 and 6 wait for a key; 1, 4 and 5 advance when the timer runs out.
        if ((awardTimer -= frameTime) <= 0 && awardState != 6 && awardState != 2 && awardState != 3) {
            changeAwardState(awardState + 1);
            dirty = true;
        }
        // States 1 and 4 redraw every frame.
        if (awardState == 1 || awardState == 4) {
            dirty = true;
        }
        handleKeys: {
            if (misKeys[18] > 0 || misKeys[15] > 0 || misKeys[6] > 0) {
                // Cases 2 and 4 drop out of the switch to the code below, which leaves if no car
                // is pending and otherwise advances to the car.
                switch (awardState) {
                    case 1:
                        changeAwardState(awardState + 1);
                        break handleKeys;
                    case 2:
                        dirty = true;
                        break;
                    case 3:
                        if (awardCar < 0) {
                            newLevel = 81;
                            break handleKeys;
                        }
                        changeAwardState(awardState + 1);
                        break handleKeys;
                    case 4:
                        break;
                    case 5:
                    case 6:
                        // A negative curTr means there is no race to return to, so it is reset to
                        // 0 and state 19 follows.
                        if (curTr >= 0) {
                            if (careerMode) {
                                newLevel = 78;
                            } else {
                                newLevel = 74;
                            }
                        } else {
                            curTr = 0;
                            newLevel = 19;
                        }
                        clearAwardRefs();
                        break handleKeys;
                    default:
                        break handleKeys;
                }
                if (awardCar < 0) {
                    if (curTr >= 0) {
                        if (careerMode) {
                            newLevel = 78;
                        } else {
                            newLevel = 74;
                        }
                    } else {
                        curTr = 0;
                        newLevel = 19;
                    }
                } else {
                    changeAwardState(awardState + 1);
                }
            }
        }
        if (newLevel != -1) {
            setGame(newLevel);
            clearAwardRefs();
            return;
        }
        if (dirty | preVersion) {
            Common.fillGradient(graphics, 0, 0, 240, 320, 4653570, 15155778);
            if (awardState != 3 && (awardState != 6 || awardTrack >= 0 || awardCar >= 0)) {
                int itemHeight = awardSprite.getFrameHeight(awardFrame);
                awardSprite.draw(graphics, awardFrame, 120, 160, 0);
                if (awardState == 1 || awardState == 2) {
                    // The image is centred across and placed a quarter of the free height down: a
                    // 200×120 image lands at (20, 50).
                    graphics.drawImage(awardImage, 240 - awardImage.getWidth() >> 1, 320 - awardImage.getHeight() >> 2, 20);
                }
                if (awardState == 2 || awardState == 5 || awardState == 6) {
                    int y = itemHeight + 160 + 5;
                    fonts[0].setColorIndex(2);
                    fonts[0].drawString(graphics, Common.getString(65), 120, y, 17);
                    int textY = y + (fonts[0].getFontSize() << 1);
                    fonts[0].setColorIndex(1);
                    drawWrappedText(wrapText(awardText, 0, 220), 0, 120, textY + 10, 3);
                }
            } else {
                String title = Common.getString(317);
                int y = 160 - fonts[0].getFontSize();
                fonts[0].setColorIndex(2);
                fonts[0].drawString(graphics, title, 120, y, 17);
                int textY = y + (fonts[0].getFontSize() << 1);
                fonts[0].setColorIndex(1);
                int trackNum;
                if (awardTrack < 0) {
                    trackNum = curTr;
                } else {
                    trackNum = awardTrack;
                }
                String trackName = Common.getString(trackTable[trackNum * 5]);
                // The title's last character is reused as a separator, so the title must not be
                // empty. awardEvent must index this track's event list.
                String text = new StringBuffer().append(trackName).append(title.substring(title.length() - 1)).append(" ")
                        .append(Common.getString(TrackData.events[trackNum][0][awardEvent])).toString();
                fonts[0].drawString(graphics, text, 120, textY, 17);
            }
            dirty = false;
        }
    }

    private static void updateOptions() {
        if (needLoad || fromSplash) {
            if (needsRedraw || saveData || fromSplash) {
                curOp[0] = curOp[1] = 0;
            }
            anyChanges[0] = true;
        }
        if (needLoad) {
            setClip(0, 0, 240, 320);
            fonts[0].setColorIndex(1);
            int y = 80;
            graphics.setColor(0);
            fillOverlay(0, 0, 240, 320);
            y += 10;
            fonts[0].setColorIndex(2);
            drawStringId(66, 0, 120, 66, 3);
            fonts[0].setColorIndex(1);
            y += 22;
            for (int i = 0; i < 2; i++) {
                drawOption(y, i);
                y += 27;
            }
            needLoad = false;
            anyChanges[0] = false;
        } else if (anyChanges[0]) {
            graphics.setColor(0);
            graphics.fillRect(0, 128, 82, 64);
            if (anyChanges[1]) {
                graphics.fillRect(90, 154 + curOp[0] * 17, 150, 12);
            }
            // Rows sit 17 pixels apart from y 160. Only the newly focused row, and the old one if
            // focus moved, are repainted.
            drawOption(160 + curOp[0] * 17, curOp[0]);
            if (curOp[0] != curOp[1]) {
                drawOption(160 + curOp[1] * 17, curOp[1]);
            }
            anyChanges[0] = false;
        }
        // Recording focus before navigation tells the next frame which row lost it.
        curOp[1] = curOp[0];
        // pairIndices holds the two option labels: option 0 goes to state 42, and option 1 leaves
        // with the menu music.
        if (handleNavigation(0, pairIndices.length, 11, 12, true)) {
            switch (curOp[0]) {
                case 0:
                    setGame(42);
                    break;
                case 1:
                    {
                        if (careerMode && curBk >= 0) {
                            setGame(81);
                        } else {
                            setGame(19);
                        }
                        Common.playMusic(0, 0, 1);
                        break;
                    }
                default:
                    break;
            }
            clearAwardRefs();
        }
    }

    private static void drawOption(int y, int index) {
        if (curOp[0] == index) {
            sprites[24].draw(graphics, 14, 120, y - 2 - 10, 0);
        }
        fonts[0].setColorIndex(1);
        drawStringId(pairIndices[index], 0, 120, y, 3);
    }

    private static boolean isCarOwned(int car) {
        if ((ownedCars & 1 << car) != 0) {
            return true;
        }
        return false;
    }

    private static void randomizeEvent() throws InterruptedException {
        Random random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
        // Each sleep lets currentTimeMillis move on before the next reseed or draw.
        Thread.sleep(3L);
        do {
            // Math.abs(Integer.MIN_VALUE) stays negative, so the remainder can fall below zero;
            // the curTr < 0 test retries that draw. At least one of tracks 0 to 5 must be unlocked
            // or this loop never ends.
            curTr = Math.abs(random.nextInt()) % 6;
            Thread.sleep(3L);
        } while (curTr < 0 || !isTrackUnlocked(curTr));
        random.setSeed(System.currentTimeMillis());
        Thread.sleep(3L);
        // The draw covers the events cleared so far plus the next one, capped at the event count:
        // with 2 cleared out of 5, the index falls in 0..2.
        int pIndex = Math.abs(random.nextInt()) % Math.min(TrackData.events[curTr][1][3] + 1, TrackData.events[curTr][0].length);
        // Event string ids outside 79..83 leave curBk as it was.
        switch (TrackData.events[curTr][0][pIndex]) {
            case 79:
                curBk = 0;
                break;
            case 80:
                curBk = 1;
                break;
            case 81:
                curBk = 2;
                break;
            case 82:
                curBk = 4;
                break;
            case 83:
                curBk = 3;
                break;
            default:
                break;
        }
        quickRace = true;
        setGame(42);
    }

    private static void updateWarning() {
        if (needsRedraw) {
            careerMode = false;
            messText = "";
            setSoftKeys(-1, 1, false);
            dirty = true;
        }
        if (misKeys[15] < 0 || misKeys[18] > 0 || misKeys[6] < 0) {
            setGame(19);
        }
        if (dirty | preVersion) {
            drawBackground(true);
            String text = wrapText(Common.getString(308), 0, 100);
            sprites[22].draw(graphics, 3, 120, 0, 0);
            fonts[0].drawMultilineText(graphics, text, 120, 200, 3);
        }
    }

    private static void initRandomTable() {
        for (int i = 0; i < 10; i++) {
            randomTable[i][0] = Common.randomRange(0, 2048);
            randomTable[i][1] = Common.randomRange(0, 50);
        }
    }

    // Converts a 12-bit fixed-point speed to the selected display unit
    private static int toDisplaySpeed(int value) {
        if (value == 0) {
            return 0;
        }
        int v;
        if (useMetric) {
            // The factors 3.6 and 2.237 are km/h and mph per metre per second; 40960 (10.0 in
            // 12-bit) gives 36 km/h or 22 mph. The products wrap above about 959,000 for mph and
            // 59 million for km/h.
            v = value * 36 / 10 >> 12;
        } else {
            v = value * 2237 / 1000 >> 12;
        }
        return v;
    }

    private static void updateNewRewards() {
        if (newRewardBits != 0) {
            int numDrawn = 0;
            messText = Common.getString(34);
            drawBackground(false);
            if (sprites[25] == null) {
                try {
                    Common.openResource("/5");
                    loadSpriteSlot(25, false);
                    Common.closeResource();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Newest rewards first, at most five per screen
            int reward;
            for (reward = 11; reward >= 0 && numDrawn < 5; reward--) {
                if (isBitSet(newRewardBits, reward)) {
                    int frame = getRewardIconId(reward);
                    sprites[25].draw(graphics, frame, 25, 85 + numDrawn * 42, 0);
                    int titleId = getRewardNameId(reward);
                    drawWrappedText(wrapText(Common.getString(titleId), 0, 150), 0, 50, 85 + numDrawn * 42, 2);
                    numDrawn++;
                }
            }
            setSoftKeys(-1, 1, false);
            if (misKeys[18] > 0 || misKeys[15] > 0 || misKeys[6] > 0) {
                // Confirming clears bits from where the scan stopped up to 11, leaving lower bits
                // for the next screen.
                for (; reward < 12; reward++) {
                    newRewardBits &= ~(1 << reward);
                }
            }
        }
        if (newRewardBits == 0) {
            // The icons are released only once every new reward has been acknowledged.
            sprites[25] = null;
            awardUnlocks(-1, -1);
            // A track whose events are all cleared gets its unlocks for the mode just raced; the
            // call above clears leftovers first.
            if (TrackData.events[curTr][1][3] >= TrackData.events[curTr][0].length) {
                awardUnlocks(curTr, raceMode);
            }
            if (hasPendingAwards()) {
                // Pending awards divert to state 73 instead of nextState.
                nextState = 73;
            }
            setGame(nextState);
        }
    }

    private static boolean isBitSet(int value, int bit) {
        if ((value >> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    private static void updateRewardList() {
        // This parses as (dirty | needLoad) || anyChanges[1].
        dirty = dirty | needLoad || anyChanges[1];
        if (needsRedraw) {
            showDescription = false;
            setItemList(-1, rewardTable, 5);
            maxItems = 12;
        }
        if (dirty) {
            messText = Common.getString(34);
            drawBackground(false);
            if (sprites[25] == null) {
                try {
                    Common.openResource("/5");
                    loadSpriteSlot(25, true);
                    sprites[25].load();
                    Common.closeResource();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            int row = 0;
            sprites[24].draw(graphics, 12, 25, 54, 0);
            sprites[24].draw(graphics, 13, 25, 281, 0);
            // Only five rows starting at listScroll are drawn; locked rewards use frame 23.
            for (int reward = listScroll; reward < 12; reward++) {
                if (reward < listScroll + 5) {
                    if (reward == curEv) {
                        fonts[0].setColorIndex(2);
                    } else {
                        fonts[0].setColorIndex(1);
                    }
                    if (isBitSet(rewardBits, reward)) {
                        int frame = getRewardIconId(reward);
                        sprites[25].draw(graphics, frame, 25, 85 + row * 42, 0);
                    } else {
                        sprites[25].draw(graphics, 23, 25, 85 + row * 42, 0);
                    }
                    int titleId = getRewardNameId(reward);
                    drawWrappedText(wrapText(Common.getString(titleId), 0, 150), 0, 50, 85 + row * 42, 2);
                    row++;
                }
            }
            dirty = false;
            needLoad = false;
        }
        if (showDescription) {
            graphics.setColor(0);
            graphics.fillRect(5, 130, 230, 60);
            graphics.setColor(16777215);
            graphics.fillRect(5, 128, 230, 2);
            graphics.fillRect(5, 190, 230, 2);
            fonts[0].setColorIndex(1);
            int id = curEv;
            int i = 0;
            // rewardTable rows are four ints: id, name, description, icon. An id missing from the
            // table leaves descId at -1.
            int descId;
            while (true) {
                if (i >= rewardTable.length) {
                    descId = -1;
                    break;
                }
                if (rewardTable[i] == id) {
                    descId = rewardTable[i + 2];
                    break;
                }
                i += 4;
            }
            drawWrappedText(wrapText(Common.getString(descId), 0, 150), 0, 120, 160, 3);
            setSoftKeys(2, -1, false);
            if (misKeys[19] > 0) {
                showDescription = false;
                needLoad = true;
            }
            return;
        }
        handleListKeys(true, 4);
        setSoftKeys(2, 0, false);
        if (misKeys[18] > 0 || misKeys[15] > 0 || misKeys[6] > 0) {
            showDescription = !showDescription;
            needLoad = true;
        }
        if (misKeys[19] > 0) {
            needLoad = true;
            curEv = 2;
            setGame(62);
            // The icon sheet is dropped on leaving and reloaded by the null check on the next
            // entry.
            sprites[25] = null;
            System.gc();
            return;
        }
    }

    private static int getRewardNameId(int rewardId) {
        for (int i = 0; i < rewardTable.length; i += 4) {
            if (rewardTable[i] == rewardId) {
                return rewardTable[i + 1];
            }
        }
        return -1;
    }

    private static int getRewardIconId(int rewardId) {
        for (int i = 0; i < rewardTable.length; i += 4) {
            if (rewardTable[i] == rewardId) {
                return rewardTable[i + 3];
            }
        }
        return -1;
    }

    private static void updateCheatMenu() {
        graphics.setColor(0);
        fillBackground(0, 0, 240, 320);
        fillOverlay(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawLabel("Cheat state", 5, 20, 0);
        drawLabel("1: unclock all event", 5, 40, 0);
        drawLabel("3: unclock all Track", 5, 80, 0);
        drawLabel("7: unclock all Car", 5, 60, 0);
        drawLabel("9: unclock all rewards", 5, 100, 0);
        drawLabel("8: add money", 5, 120, 0);
        setSoftKeys(2, -1, false);
        // Digit keys 1, 3, 7, 9 and 8 are read as misKeys 2, 4, 8, 10 and 9. Setting a mask to -1
        // turns on all 32 bits.
        if (misKeys[2] > 0) {
            for (int i = 0; i < TrackData.events.length; i++) {
                TrackData.events[i][1][3] = TrackData.events[i][0].length;
            }
            setGame(19);
            return;
        }
        if (misKeys[9] > 0) {
            money += 100000;
            setGame(19);
            return;
        }
        if (misKeys[4] > 0) {
            unlockedTracks = -1;
            setGame(19);
            return;
        }
        if (misKeys[8] > 0) {
            unlockedCars = -1;
            setGame(19);
            return;
        }
        if (misKeys[10] > 0) {
            rewardBits = -1;
            setGame(19);
            return;
        }
        if (misKeys[19] > 0) {
            setGame(19);
        }
    }

    private static void applyCheats() {
        // Each of these keys sets the player's rank to maxRank and marks cheatUsed.
        if (misKeys[4] > 0) {
            curTr = 5;
            TrackData.events[curTr][1][3] = TrackData.events[curTr][0].length;
            bonusEnabled = true;
            cheatUsed = true;
            totalCash = 0;
            player.rank = maxRank;
            // Only tracks 0 to 4 are kept unlocked.
            unlockedTracks &= 0x1f;
        }
        if (misKeys[8] > 0) {
            player.rank = maxRank;
            totalCash = 0;
            cheatUsed = true;
            bonusEnabled = true;
        }
        // This key pays out cash and turns the bonus off, whereas the other two zero totalCash and
        // turn it on.
        if (misKeys[10] > 0) {
            player.rank = maxRank;
            bonusEnabled = false;
            cheatUsed = true;
            totalCash = cash;
        }
    }
}
