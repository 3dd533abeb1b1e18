import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single canvas whose static fields hold the whole game state. All drawing uses fixed 240x320
 * screen coordinates.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] rewardTable = {17, 93, 107, 87, 119, 90, 141, 100, 194, 90, 119, 165};
    private static int[] menuTitleIds = {2, 5, 1, 4, 6, 7};
    private static int[] extraTitleIds = {3, 4};
    private static int menuMapCount;
    /**
     * Also assigns menuMap and menuMapCount: menuMapCount becomes 6 and menuMapLast 5.
     */
    private static int menuMapLast = (menuMapCount = (menuMap = new int[][]{{4}, {0}, {3}, {1}, {2}, {5}}).length) - 1;
    private static int[][] eventTable;
    /**
     * Also assigns eventTable. eventCount becomes 6.
     */
    private static int eventCount = (eventTable = new int[][]{{0, 0, 13}, {1, 0, 15}, {2, 0, 12}, {3, 0, 11}, {4, 0, 16},
            {5, 0, 14}}).length;
    private static int[] keyMap = new int[16];
    private static int keyCount;
    private static int keyHead = 0;
    private static int keyTail = 0;
    private static int[] scratchBuffer;
    static Graphics graphics;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static long lastFrameTime;
    static byte[] keys;
    private static byte[] prevKeys;
    static boolean paused;
    private static long startTime;
    private static int frameCounter;
    private static int frameMillis;
    private static int state;
    private static int prevState;
    private static int nextState;
    private static int returnState;
    private static byte loadStage;
    private static boolean needsRedraw;
    private static boolean optionsReset;
    private static boolean stateEntered;
    private static boolean menuEntered;
    private static boolean stateLeaving;
    // Frame time in 12-bit fixed point (4096 == one second)
    static int frameDelta;
    private static Graphics overlayGraphics;
    private static int activeMenu;
    private static long loadTimer;
    private static Sprite loadingSprite;
    private static byte[] introText;
    private static int[] menuSelection;
    private static boolean firstLaunch;
    private static boolean softKeysEnabled;
    private static boolean[] menuDirty;
    static byte[] gameSettings;
    static int gameMode;
    private static int[] trackParams;
    static boolean raceOver;
    static int[] statistics;
    private static String statusText;
    private static boolean practiceMode;
    private static byte[][][] levelBytes;
    private static int[][][] stageTable;
    private static boolean firstStart;
    static boolean musicEnabled;
    static int money;
    private static int targetScroll;
    private static long resultTimer;
    private static int scrollCurrent;
    private static int scrollEased;
    private static int scrollLagged;
    private static int raceStartClock;
    private static int lastBoostClock;
    private static boolean replayEnabled;
    static Sprite[] sprites;
    private static int[] pixelBuffer;
    private static Graphics hudGraphics;
    private static int bonusDisplay;
    private static int bonusTimer;
    static int respawnDelay;
    private static BitmapFont[] fonts;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static short[] charIndex;
    private static short[][] fontMetrics;
    private static int loadStep;
    private static int loadProgress;
    static int cameraHeight;
    private static int cameraDistance;
    private static int flashTimer;
    private static int respawnOffset;
    static int cameraBlend;
    static int viewAngle;
    private static int cameraPitch;
    static int screenOffsetX;
    static int screenOffsetY;
    private static short[] segmentHeights;
    static int horizonY;
    static int roadWidth;
    static int roadCenter;
    static int roadScale;
    static int rivalLevel;
    private static int timeLimit;
    private static int lapClock;
    private static boolean tuningDirty;
    private static int checkpointCount;
    static int[] checkpointTimes;
    private static int splitCount;
    static int[] splitTimes;
    private static int[] rankOrder;
    static short[] segmentFlags;
    private static int[] trackColors;
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraPitches;
    static Actor player;
    static Actor rival;
    static int respawnFlash;
    static Actor ghost;
    static int finishPlace;
    private static int countdownTimer;
    private static int countdownStep;
    private static int introScroll;
    private static int hudTimer;
    static boolean crashed;
    private static int crashTimer;
    static int lapCount;
    private static int bonusCount;
    private static boolean cheatsActive;
    static int tickCount;
    private static boolean firstBoot;
    private static int unlockProgress;
    private static boolean profileDirty;
    private static int[] profileSlots;
    private static int[] charCodes;
    public static int raceScore;
    private static int resultPage;
    static boolean hudVisible;
    private static String messageText;
    private static Image headerImage;
    private static Image footerImage;
    private static Image splashImage;
    private static int splashTimer;
    private static int trackType;
    static int pointerX;
    static int pointerY;
    private static boolean ghostEnabled;
    static boolean nightRace;
    static boolean rivalHidden;
    static boolean rainRace;
    static int trackIndex;
    private static int raceMusic;
    private static int introAcknowledged;
    private static int wipeX;
    static int raceTime;
    private static int[] lapTimes;
    private static int firstLapTime;
    static final int[] bonusValues;
    private static int resultColumnX;
    private static int resultScoreBase;
    private static int resultAnimStep;
    private static String versionText;
    private static String copyrightText;
    public static boolean challengeMode;
    private static Image[] images;
    static int hudLayout;
    static boolean raceWon;
    private static int selectedCar;
    private static int challengeCar;
    private static int challengeColor;
    private static int unlockFlags;
    private static int trophyFlags;
    private static int medalFlags;
    private static int carFlags;
    private static int trackFlags;
    private static int totalRaces;
    private static int totalWins;
    private static int totalEarnings;
    private static int maxCars;
    private static int maxTracks;
    private static int bestScore;
    private static int playTime;
    private static int saveSlot;
    private static int bestLap;
    private static int bestRaceTime;
    private static int topSpeed;
    private static int totalDistance;
    private static int crashCount;
    private static int optionsCursor;
    private static int carColor;
    private static int challengeStage;
    private static int[] bestTimes;
    private static int[] bestLaps;

    // Runs one frame of the current state.
    private static void tick() {
        int tempX = 0;
        int tempY = 0;
        int tempZ = 0;
        if (stateEntered) {
            // The first frame of a state uses a fixed step of 273/4096, about 1/15 s, instead of
            // the measured frame time.
            frameDelta = 273;
        } else {
            // Converts milliseconds to the 4096-per-second scale. 50 ms gives 204800 / 1000 = 204.
            // This overflows past 524287 ms.
            frameDelta = (frameMillis << 12) / 1000;
        }
        // On the first frame of any state numbered 96 or above, or while key slot 18 is positive,
        // the current state goes into returnState and state 47 runs instead. This is skipped when
        // the race is over in challenge mode.
        if (state >= 96 && (stateEntered || keys[18] > 0) && (!raceOver || !challengeMode)) {
            DataReader.stopSound(0);
            returnState = state;
            setState(47);
            clearKeys();
        }
        switch (state) {
            case 0:
                saveGame();
                DataReader.releaseAll();
                state = -1;
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                images = new Image[31];
                if (loadStage == 1) {
                    Actor.cache = null;
                    slowMotionTimer = 0;
                    slowMotion = false;
                    raceWon = false;
                    raceOver = true;
                    sprites = new Sprite[31];
                    fonts = new BitmapFont[2];
                    Sprite.pixelBuffer = pixelBuffer = new int[14400];
                    gameSettings = new byte[6];
                    statistics = new int[22];
                    menuSelection = new int[10];
                    menuDirty = new boolean[10];
                    firstLaunch = true;
                    activeMenu = -1;
                    DataReader.setSoundParams(12, 100);
                    softKeysEnabled = false;
                    musicEnabled = false;
                    bestTimes = new int[6];
                    bestLaps = new int[6];
                    for (int index = 0; index < 6; index++) {
                        // 368640 is 90 << 12, which is 90 seconds in the frameDelta scale.
                        bestTimes[index] = 368640;
                    }
                    // -1 matches neither 0 nor 1. Those values select the crash penalty and the
                    // starting scroll later in this method.
                    gameSettings[4] = -1;
                    gameSettings[1] = 0;
                    gameSettings[2] = 0;
                    gameSettings[0] = 1;
                    gameSettings[3] = 0;
                    gameSettings[5] = 0;
                    firstStart = true;
                    bonusCount = 0;
                    cheatsActive = false;
                    DataReader.loadScript("/4");
                    DataReader.clearSlot(0);
                    DataReader.flush();
                    loadTimer = 0L;
                    setState(2);
                }
                // loadStage is 0 on the first tick, so setup runs on the second tick. setState(2)
                // then takes this state out of the switch.
                loadStage++;
                break;
            case 2:
                // Loading happens once. A failure is swallowed and leaves splashImage null, so
                // loading is tried again on the next tick.
                if (splashImage == null) {
                    try {
                        splashImage = Image.createImage("/logo.png");
                        headerImage = Image.createImage("/m.png");
                        footerImage = Image.createImage("/w.png");
                    } catch (Exception ex) {}
                }
                // Each splash screen shows for 20 ticks: ticks 0-19 show the header on white,
                // 20-39 the footer on white, and 40-59 the logo on black. Then the images are
                // dropped.
                if (splashTimer < 20) {
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    fillClipRect(0, 0, 240, 320);
                    // Minus binds tighter than shift, so this centres the image: a width of 100
                    // gives (240 - 100) >> 1 = 70.
                    graphics.drawImage(headerImage, 240 - headerImage.getWidth() >> 1, 320 - headerImage.getHeight() >> 1, 0);
                    splashTimer++;
                    break;
                }
                if (splashTimer < 40) {
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    fillClipRect(0, 0, 240, 320);
                    graphics.drawImage(footerImage, 240 - footerImage.getWidth() >> 1, 320 - footerImage.getHeight() >> 1, 0);
                    splashTimer++;
                    break;
                }
                if (splashTimer < 60) {
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClipRect(0, 0, 240, 320);
                    graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 0);
                    splashTimer++;
                    break;
                }
                headerImage = null;
                footerImage = null;
                splashImage = null;
                setState(3);
                break;
            case 3:
                setClipRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                fillClipRect(0, 0, 240, 320);
                graphics.setColor(16711680);
                graphics.drawString("\u8bf7\u7a0d\u5019", 90, 280, 0);
                if (stateEntered) {
                    loadStep = 0;
                }
                // Runs one load step per frame so the screen can redraw between steps. Steps with
                // no case just advance.
                switch (loadStep) {
                    case 1:
                        {
                            resetProfile();
                            totalRaces = 0;
                            totalWins = 0;
                            totalEarnings = 0;
                            maxCars = 7;
                            playTime = 0;
                            maxTracks = 8;
                            unlockProgress = 0;
                            bestScore = 0;
                            profileDirty = true;
                            profileSlots = new int[8];
                            bestLap = 0;
                            bestRaceTime = 0;
                            topSpeed = 0;
                            totalDistance = 0;
                            crashCount = 0;
                            unlockFlags = 0;
                            trackFlags = 0;
                            medalFlags = 0;
                            trophyFlags = 0;
                            carFlags = 0;
                            // Sets bits 0 to 6, so carFlags becomes 0x7F (127).
                            for (int bit = 0; bit < 7; bit++) {
                                carFlags |= 1 << bit;
                            }
                            // A failed load is ignored, leaving the defaults set above.
                            try {
                                loadGame();
                            } catch (Exception ex) {}
                            int unlocked = 0;
                            for (int car = 0; car < 8; car++) {
                                if (isCarUnlocked(car)) {
                                    unlocked++;
                                }
                            }
                            // If no car is unlocked after loading, bit 4 of unlockFlags is set.
                            if (unlocked == 0) {
                                int defaultCar = 4;
                                unlockFlags |= 0x10;
                            }
                            saveSlot = -1;
                            initMenus();
                            applySettings();
                            break;
                        }
                    case 2:
                        {
                            DataReader.loadScript("/1");
                            break;
                        }
                    case 3:
                        DataReader.playSound(0, -1, -1);
                        break;
                    case 4:
                        charIndex = new short[1];
                        fontMetrics = new short[2][4];
                        try {
                            int length = charCodes.length;
                            for (int index = 0; index < charIndex.length; index++) {
                                charIndex[index] = 0;
                            }
                            for (int index = 0; index < length; index++) {
                                charIndex[charCodes[index]] = (byte) index;
                            }
                            charIndex[187] = 25;
                            for (int font = 0; font < 2; font++) {
                                DataReader.selectPage(font + 1);
                                for (int metric = 0; metric < 4; metric++) {
                                    fontMetrics[font][metric] = (short) DataReader.readValue();
                                }
                            }
                        } catch (Exception ex) {}
                        DataReader.flush();
                        break;
                    case 5:
                        {
                            DataReader.loadScript("/3");
                            break;
                        }
                    case 6:
                        DataReader.loadStrings(0);
                        // Built only once. They come from text ids 142-147 and 151-161,
                        // concatenated in order.
                        if (versionText == null || copyrightText == null) {
                            versionText = "";
                            for (int index = 0; index < 6; index++) {
                                versionText = new StringBuffer().append(versionText).append(DataReader.getText(index + 142)).toString();
                            }
                            copyrightText = "";
                            for (int index = 0; index < 11; index++) {
                                copyrightText = new StringBuffer().append(copyrightText).append(DataReader.getText(index + 151)).toString();
                            }
                        }
                        DataReader.flush();
                        break;
                    case 8:
                        {
                            DataReader.loadScript("/5");
                            sprites[26] = createSprite(26, true, 0, -1);
                            break;
                        }
                    case 9:
                        {
                            int primary = 0;
                            int secondary = 0;
                            fonts[0] = new BitmapFont();
                            fonts[0].loadFont(DataReader.readBlock(0));
                            BitmapFont.initCache();
                            // Both font slots hold the same BitmapFont. A setColorIndex call
                            // through fonts[1] also changes what fonts[0] draws.
                            fonts[1] = fonts[0];
                            fonts[0].spacing = fontMetrics[0];
                            break;
                        }
                    default:
                        break;
                }
                loadTimer += (long) frameDelta;
                if (loadStep <= 13) {
                    loadStep++;
                    break;
                }
                // 12288 is 3 << 12, so this waits until at least three seconds of frame time have
                // accumulated in this state.
                if (loadTimer > 12288L) {
                    activeMenu = 0;
                    introText = DataReader.readBytes(77);
                    switchState(13, 54);
                    // From here on, loadTimer holds a wall-clock deadline in milliseconds instead
                    // of frame time. The first-boot path of state 13 waits for it before leaving.
                    loadTimer = System.currentTimeMillis() + 6000L;
                }
                break;
            case 8:
                updateHelp();
                break;
            case 13:
                DataReader.releaseAll();
                if (stateEntered) {
                    loadProgress = 0;
                    DataReader.flush();
                    if (!firstBoot) {
                        unloadResources();
                        loadingSprite = null;
                        System.gc();
                        loadStage = 0;
                    }
                }
                if (backBuffer == null) {
                    backBuffer = Image.createImage(240, 320);
                }
                if (backGraphics == null) {
                    // From here on, all drawing through graphics goes to the off-screen back
                    // buffer.
                    graphics = backGraphics = backBuffer.getGraphics();
                }
                if (loadStage == 0) {
                    if (firstBoot) {
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        fillClipRect(0, 0, 240, 320);
                        graphics.setColor(16711680);
                        graphics.drawString("\u8bf7\u7a0d\u5019", 90, 280, 0);
                    } else {
                        drawTitle();
                    }
                    loadStage = 1;
                    break;
                }
                if (loadStage == 1) {
                    if (firstBoot) {
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        fillClipRect(0, 0, 240, 320);
                        graphics.setColor(16711680);
                        graphics.drawString("\u8bf7\u7a0d\u5019", 90, 280, 0);
                    } else {
                        drawTitle();
                    }
                    loadProgress = 0;
                    loadStage++;
                    break;
                }
                if (loadStage == 2) {
                    if (needsRedraw) {
                        System.gc();
                        loadStep = 0;
                        loadProgress = 0;
                        needsRedraw = false;
                    }
                    if (!firstBoot) {
                        // The progress bar here counts 45 steps. The race loader in state 43
                        // counts 23.
                        drawProgressBar(120, 240, loadStep, 45);
                    }
                    if (firstBoot) {
                        System.gc();
                        int ready;
                        switch (loadStep) {
                            case 3:
                                saveGame();
                                loadStep++;
                                ready = 0;
                                break;
                            case 4:
                                {
                                    DataReader.loadScript("/7");
                                    DataReader.loadSection(0);
                                    DataReader.flush();
                                    DataReader.prepareSection(0, 0);
                                    loadStep++;
                                    ready = 0;
                                    break;
                                }
                            case 5:
                                {
                                    DataReader.loadScript("/4");
                                    loadStep++;
                                    ready = 0;
                                    break;
                                }
                            case 8:
                                loadingSprite = new Sprite();
                                loadingSprite = createSprite(1, true, 0, -1);
                                loadStep++;
                                ready = 0;
                                break;
                            case 9:
                                {
                                    DataReader.loadScript("/5");
                                    loadStep++;
                                    ready = 0;
                                    break;
                                }
                            case 15:
                                loadSprite(24, true);
                                loadStep++;
                                ready = 0;
                                break;
                            case 16:
                                DataReader.flush();
                                loadStep++;
                                ready = 0;
                                break;
                            case 17:
                                ready = 1;
                                break;
                            default:
                                loadStep++;
                                ready = 0;
                                break;
                        }
                        // Step 17 is the only step that reports ready, and it also waits for the
                        // deadline set when leaving state 3. The first-boot screen therefore stays
                        // up at least until then.
                        if (ready != 0 && System.currentTimeMillis() >= loadTimer) {
                            clearKeys();
                            applyState();
                            loadTimer = 0L;
                        }
                        break;
                    }
                    // Every target other than 38, 54 and 21 is redirected to state 44, the
                    // press-a-key screen. State 38 is saved before it is entered.
                    if (advanceLoading()) {
                        if (nextState == 38) {
                            saveGame();
                        } else if (nextState != 54 && nextState != 21) {
                            nextState = 44;
                        }
                        if (nextState != 54) {
                            softKeysEnabled = true;
                        }
                        clearKeys();
                        applyState();
                    }
                }
                break;
            case 16:
                loadingSprite = null;
                drawTitle();
                unloadResources();
                applyState();
                break;
            case 18:
                setClipRect(0, 0, 240, 320);
                if (loadingSprite == null) {
                    DataReader.loadScript("/4");
                    loadingSprite = new Sprite();
                    (loadingSprite = createSprite(1, true, 0, -1)).setFrame(0);
                }
                // The sprite redraws on frames 0 and 4 of every 8, and the text on frame 0, unless
                // a full redraw is pending.
                if (frameCounter % 8 == 0 || frameCounter % 8 == 4 || needsRedraw) {
                    loadingSprite.draw(graphics, 0, 120, 120, 0);
                }
                if (frameCounter % 8 == 0 || needsRedraw) {
                    fonts[0].setColorIndex(1);
                    drawText(18, 0, 120, 270, 33);
                }
                // Here a positive value in slot 15 or 6 advances. The result screens in state 96
                // instead advance on a negative value.
                if (keys[15] > 0 || keys[6] > 0) {
                    if (loadingSprite != null) {
                        loadingSprite.release();
                        loadingSprite = null;
                    }
                    switchState(13, 19);
                    clearKeys();
                }
                needsRedraw = false;
                break;
            case 19:
                try {
                    updateSelectionMenu(0);
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 38:
                updateCareerMenu(0);
                break;
            case 42:
                Actor.mode = 0;
                Actor.lastMode = -1;
                hudVisible = false;
                if (practiceMode) {
                    lapCount = 0;
                    gameMode = 0;
                    nightRace = false;
                    rainRace = false;
                    rivalHidden = true;
                    ghostEnabled = true;
                    rivalLevel = 7;
                }
                if (challengeMode) {
                    nightRace = false;
                    rainRace = false;
                    challengeStage = 0;
                    rivalHidden = true;
                    if (gameMode == 1) {
                        lapCount = 1;
                        ghostEnabled = false;
                        rivalLevel = 0;
                        rivalHidden = false;
                    } else if (gameMode == 2) {
                        lapCount = 2;
                        ghostEnabled = false;
                        rivalLevel = 0;
                    } else if (gameMode == 3) {
                        lapCount = 3;
                        ghostEnabled = true;
                        rivalLevel = 3;
                    } else if (gameMode == 4) {
                        lapCount = 2;
                        ghostEnabled = true;
                        rivalLevel = 1;
                    } else {
                        lapCount = 2;
                        ghostEnabled = true;
                        rivalLevel = 7;
                    }
                    gameSettings[0] = (byte) challengeCar;
                    carColor = challengeColor;
                    trackParams[0] = 120;
                    if (lapCount <= 0) {
                        lapCount = 2;
                    }
                    timeLimit = 60;
                } else {
                    if (DataReader.channelStates[0] == 0 || !DataReader.isBusy(0)) {
                        DataReader.stopSound(0);
                        DataReader.playCue(7, 0, 1);
                    }
                    gameSettings[1] = (byte) trackIndex;
                    gameSettings[0] = (byte) selectedCar;
                    gameSettings[2] = 0;
                    // Cycles 0, 1, 2, 0 on each race started outside challenge mode.
                    gameSettings[5] = (byte) ((gameSettings[5] + 1) % 3);
                    byte track = gameSettings[1];
                    byte stage = gameSettings[2];
                    trackParams[0] = stageTable[track][stage][6];
                    trackParams[1] = stageTable[track][stage][7];
                    trackParams[2] = stageTable[track][stage][8];
                    // A lapCount already above 0 is kept. Only an unset count is taken from the
                    // stage table.
                    if (lapCount <= 0) {
                        lapCount = stageTable[track][stage][9];
                    }
                    timeLimit = stageTable[track][stage][5];
                }
                // Sized by lapCount. The race state indexes it by lap, so lapCount must be at
                // least 1 here.
                lapTimes = new int[lapCount];
                firstLapTime = 0;
                drawTitle();
                loadProgress = 0;
                // State 16 unloads the menu and calls applyState. That is how the flow reaches
                // state 43.
                switchState(16, 43);
                break;
            case 43:
                DataReader.releaseAll();
                if (stateEntered) {
                    loadStage = 0;
                    loadProgress = 0;
                    DataReader.flush();
                    freeMenuResources();
                    System.gc();
                }
                if (loadStage == 0) {
                    if (loadProgress == 0) {
                        drawTitle();
                        loadStage++;
                        loadProgress = 0;
                    }
                    break;
                }
                if (needsRedraw) {
                    System.gc();
                    loadProgress = 0;
                    loadStep = 0;
                    drawTitle();
                    needsRedraw = false;
                }
                drawProgressBar(120, 240, loadStep, 23);
                if (advanceRaceLoading()) {
                    needsRedraw = true;
                    setState(44);
                    wipeX = 0;
                }
                break;
            case 44:
                setSoftKeys(-1, -1, false);
                setClipRect(0, 0, 240, 320);
                if (needsRedraw) {
                    graphics.setColor(0);
                    fillClipRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawRect(-1, 237, 241, 6);
                    graphics.setColor(0);
                    fillClipRect(0, 0, 240, 5);
                    drawProgressBar(120, 240, 23, 23);
                    needsRedraw = false;
                }
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                fillClipRect(0, 260, 240, 20);
                fonts[0].setColorIndex(1);
                // Text is drawn on 5 of every 12 frames, so it blinks.
                if (frameCounter % 12 >= 0 && frameCounter % 12 <= 4) {
                    if (prevState == 13) {
                        drawText(18, 0, 120, 270, 3);
                    } else {
                        drawText(44, 0, 120, 270, 3);
                    }
                }
                if (keys[15] <= 0 && keys[6] <= 0) {
                    break;
                }
                // From the startup loader this leads to state 19. From the race loader it leads to
                // the countdown in state 99. Otherwise nextState is reused as it stands.
                if (prevState == 13) {
                    nextState = 19;
                    DataReader.playCue(0, 0, 1);
                } else if (prevState == 43) {
                    nextState = 99;
                }
                clearKeys();
                setState(nextState);
                break;
            case 45:
                drawTitle();
                if (loadStage == 1) {
                    freeMenuResources();
                    // Starts a race if one was requested. Otherwise the loader goes to state 19 if
                    // the race is not over, or 38 if it is.
                    if (nextState == 42) {
                        setState(42);
                        nextState = -1;
                        DataReader.loadScript("/3");
                        DataReader.loadStrings(0);
                        DataReader.flush();
                        break;
                    }
                    if (!raceOver) {
                        switchState(13, 19);
                        break;
                    }
                    switchState(13, 38);
                    break;
                }
                // Routing only happens after sound channel 0 goes idle.
                if (!DataReader.isBusy(0)) {
                    loadStage++;
                }
                break;
            case 46:
                {
                    setSoftKeys(-1, -1, false);
                    // The first frame diverts to state 47. On later frames, returning to
                    // returnState waits for playCue to report it could play.
                    if (stateEntered) {
                        setState(47);
                        clearKeys();
                        break;
                    }
                    boolean ready = true;
                    if (!DataReader.isBusy(0)) {
                        // 20480 is 5 << 12. A result timer between 0 and 5 seconds replays the win
                        // or lose cue. Otherwise the race music resumes unless the race is over or
                        // returnState is the countdown.
                        if (resultTimer > 0L && resultTimer < 20480L) {
                            ready = DataReader.playCue(raceWon ? 5 : 6, 0, 1);
                        } else if (!raceOver && returnState != 99) {
                            ready = DataReader.playCue(raceMusic, 0, 0);
                        }
                    }
                    if (ready) {
                        setState(returnState);
                        clearKeys();
                    }
                    break;
                }
            case 47:
                updateMainMenu();
                break;
            case 48:
                setSoftKeys(14, 13, false);
                if (needsRedraw) {
                    paintScreen();
                    renderRoad();
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillClipRect(38, 102, 164, 116);
                    sprites[29].draw(graphics, 35, 120, 111, 0);
                    if (menuSelection[0] == 4 || menuSelection[0] == 5 || menuSelection[0] == 1) {
                        fonts[1].setColorIndex(1);
                        drawText(menuTitleIds[menuSelection[0]], 1, 120, 112, 3);
                    }
                    fonts[0].setColorIndex(1);
                    drawText(10, 0, 120, 139, 3);
                    menuSelection[1] = 0;
                    menuDirty[1] = true;
                    needsRedraw = false;
                }
                if (menuDirty[1]) {
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillBox(38, 163, 164, 38);
                    for (int item = 0; item < 2; item++) {
                        if (item == menuSelection[1]) {
                            sprites[24].draw(graphics, 6, 50, 168 + item * 12, 0);
                            fonts[0].setColorIndex(2);
                        } else {
                            fonts[0].setColorIndex(1);
                        }
                        drawText(item == 0 ? 11 : 12, 0, 120, 175 + item * 12, 3);
                    }
                    menuDirty[1] = false;
                }
                if (keys[19] > 0) {
                    setState(47);
                    break;
                }
                if (menuSelection[0] == 1 && menuSelection[1] != 0) {
                    softKeysEnabled = false;
                } else {
                    softKeysEnabled = true;
                }
                // Item 0 returns to the menu. Item 1 acts on menuSelection[0]: 4 goes to state 45,
                // 5 to state 0 (save and release), and 1 restarts the race straight at the
                // countdown.
                if (handleNavigation(1, 2, 11, 12, true)) {
                    softKeysEnabled = true;
                    if (menuSelection[1] == 0) {
                        setState(47);
                        break;
                    }
                    raceWon = false;
                    raceOver = false;
                    if (menuSelection[0] == 4) {
                        setState(45);
                        break;
                    }
                    if (menuSelection[0] == 5) {
                        // State 0 saves, releases data and sets state -1. No case matches -1, so
                        // later ticks only advance tickCount.
                        setState(0);
                        break;
                    }
                    if (menuSelection[0] == 1) {
                        prepareRace();
                        setSoftKeys(-1, -1, false);
                        raceScore = 0;
                        messageText = null;
                        resetCounters();
                        beginHud(0, hudLayout);
                        if (challengeMode) {
                            introAcknowledged = 0;
                        }
                        setState(99);
                    }
                }
                break;
            case 49:
                if (needsRedraw) {
                    DataReader.stopSound(0);
                    paintScreen();
                    renderRoad();
                    // The dialog opens with item 1 selected. Item 0 goes to state 45, and item 1
                    // retries the race.
                    menuSelection[1] = 1;
                    menuDirty[1] = true;
                    needsRedraw = false;
                }
                if (menuDirty[1]) {
                    setClipRect(0, 0, 240, 320);
                    int textY = drawDialog(3, 0, -1, 13);
                    textY += 20;
                    setSoftKeys(-1, 13, false);
                    drawTextBytes(wrapText(DataReader.readBytes(19), 1, 240), 1, 120, textY, 3);
                    textY += 18;
                    for (int item = 0; item < 2; item++) {
                        if (item == menuSelection[1]) {
                            sprites[24].draw(graphics, 6, 50, textY - 2 + item * 12, 0);
                            fonts[0].setColorIndex(2);
                        } else {
                            fonts[0].setColorIndex(1);
                        }
                        drawText(item == 0 ? 11 : 12, 0, 120, textY + 12 * item + 5, 3);
                    }
                    menuDirty[1] = false;
                }
                softKeysEnabled = menuSelection[1] == 0;
                if (handleNavigation(1, 2, 11, 12, true)) {
                    softKeysEnabled = true;
                    if (menuSelection[1] == 0) {
                        setState(45);
                        break;
                    }
                    prepareRace();
                    setState(99);
                    setSoftKeys(-1, -1, false);
                }
                break;
            case 50:
                {
                    if (needsRedraw) {
                        setSoftKeys(14, -1, false);
                        if (menuEntered) {
                            menuSelection[1] = 0;
                        }
                        paintScreen();
                        renderRoad();
                        menuDirty[1] = true;
                        needsRedraw = false;
                    }
                    if (menuDirty[1]) {
                        byte[] source = null;
                        if (menuSelection[1] == 0) {
                            source = DataReader.readBytes(16);
                        }
                        byte[] text = wrapText(source, 0, 124);
                        int lines = 1;
                        for (int index = 0; index < text.length; index++) {
                            if (text[index] == 10) {
                                lines++;
                            }
                        }
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillClipRect(38, 104, 164, 112);
                        needsRedraw = false;
                        setClipRect(0, 0, 240, 320);
                        int top = drawDialog(lines + 1, 0, 14, -1) - 15;
                        sprites[29].draw(graphics, 35, 120, top, 0);
                        fonts[1].setColorIndex(1);
                        drawText(menuTitleIds[menuSelection[0]], 1, 120, top, 3);
                        top += 20;
                        // Centres the text block: 3 lines give 3 * 12 / 2 + 12 = 30 below the
                        // title.
                        int textY = top + (lines * 12 / 2 + 12);
                        fonts[0].setColorIndex(1);
                        drawTextBlock(text, 0, 120, textY, 3);
                        menuDirty[1] = false;
                    }
                    // Cycles -3 to 2, so the arrow offset moves between 0 and 3 pixels.
                    int wobble = frameCounter % 6 - 3;
                    int arrowHeight = sprites[24].getFrameHeight(9);
                    int arrowWidth = sprites[24].getFrameWidth(9);
                    int offset = wobble > 0 ? wobble : -wobble;
                    graphics.setColor(0);
                    if (menuSelection[1] >= 1) {
                        graphics.fillRect(0, 160 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                        sprites[24].draw(graphics, 9, 14 - offset, 160, 1);
                    }
                    if ((keys[13] < 0 || keys[5] < 0) && menuSelection[1] >= 1) {
                        menuSelection[1]--;
                        menuDirty[1] = true;
                    }
                    if ((keys[14] < 0 || keys[7] < 0) && menuSelection[1] < 0) {
                        menuSelection[1]++;
                        menuDirty[1] = true;
                    }
                    if (keys[19] > 0) {
                        setState(prevState);
                    }
                    break;
                }
            case 54:
                try {
                    runScreenTick();
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 55:
                try {
                    runEventScreen();
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 62:
                try {
                    runMenu(0);
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 63:
                try {
                    runScreen(0);
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 64:
                try {
                    runStep(0);
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 65:
                try {
                    updateTabMenu(0);
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 66:
                try {
                    updatePageView();
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 73:
                updateRaceEvent(0);
                break;
            case 74:
                {
                    int option = 0;
                    if (menuEntered) {
                        setSoftKeys(-1, 1, false);
                    }
                    if (optionsReset) {
                        optionsCursor = 0;
                    }
                    needsRedraw = true;
                    updateOptions();
                    break;
                }
            case 75:
                drawCheatMenu();
                break;
            case 76:
                updateEventList();
                break;
            case 77:
                try {
                    randomizeEvent();
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 78:
                try {
                    runScreen(1);
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 80:
                try {
                    updateTrackList();
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 81:
                try {
                    updateAdMenu();
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 83:
                try {
                    runStep(1);
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 91:
                try {
                    updateScrollingText();
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 94:
                try {
                    updateRaceMenu();
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 95:
                try {
                    updatePauseMenu();
                    break;
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                    break;
                }
            case 96:
                if (cheatsActive) {
                    applyCheats();
                }
                if (!raceOver) {
                    raceOver = player.lap > lapCount;
                }
                if (hudTimer >= 0) {
                    hudTimer -= frameDelta;
                }
                if (slowMotionTimer > 0) {
                    if ((slowMotionTimer -= frameDelta) > 0 && !raceOver) {
                        // Slow motion divides frameDelta for the rest of this frame, so
                        // updateGame, updatePhysics and the lap timers below all run at a third of
                        // the speed. A 204 step becomes 68.
                        frameDelta /= 3;
                        slowMotion = true;
                    } else {
                        slowMotionTimer = 0;
                        needsRedraw = true;
                        slowMotion = false;
                    }
                }
                if (bonusTimer > 0 && (bonusTimer -= frameDelta) <= 0) {
                    int level;
                    // Picks the first non-negative entry of bonusValues, stopping at the last
                    // index if none is found.
                    for (level = 0; 0 > bonusValues[level] && level < bonusValues.length - 1; level++) {}
                    money += bonusValues[level];
                    statistics[13] += bonusValues[level];
                    bonusDisplay = 0;
                }
                // Decreases by 200 per second of frame time. A 204 step removes 9.
                if (flashTimer > 0 && (flashTimer -= 200 * frameDelta >> 12) < 0) {
                    flashTimer = 0;
                }
                pointerX = -1;
                pointerY = -1;
                updateGame(frameDelta);
                updatePhysics(frameDelta);
                if (!raceOver) {
                    if (gameMode == 2 && raceTime >= 0) {
                        raceWon = false;
                        stopGame();
                    }
                    // Mode 1 ends the race, unwon, once raceTime passes the limit parsed from the
                    // track's info table. Mode 2 ends it when the rising negative raceTime reaches
                    // 0.
                    if (gameMode == 1 && raceTime > DataReader.parseNumber(LevelData.trackInfo[trackIndex][1][0])) {
                        raceWon = false;
                        stopGame();
                    }
                    if (player.lap > lapCount) {
                        // Challenge modes 1 and 2 count any finish as a win. Other non-zero
                        // challenge modes win only with finishPlace 0. Mode 0 and non-challenge
                        // races defer to checkQualified().
                        raceWon = challengeMode && gameMode != 0 ? gameMode != 2 && gameMode != 1 ? finishPlace == 0 : true : checkQualified();
                        stopGame();
                    }
                }
                if (!raceOver) {
                    if (player.lap > 0) {
                        // Time spent before lap 1 is added to lapTimes[0]. lapTimes has lapCount
                        // entries, so this relies on lap staying at most lapCount while the race
                        // is not over.
                        lapTimes[player.lap - 1] += frameDelta;
                    } else {
                        lapTimes[0] += frameDelta;
                    }
                    raceTime += frameDelta;
                    if (player.lap == 1 && trackType != 7) {
                        firstLapTime += frameDelta;
                    }
                }
                // Each time a new lap past the first begins, firstLapTime is lowered to the lap
                // just finished if that lap was shorter. So it ends up as the shortest completed
                // lap, not only the first.
                if (player.prevLap != player.lap && player.lap > 1) {
                    int previousLapTime = lapTimes[player.lap - 2];
                    lapClock = Clock.now;
                    if (firstLapTime > previousLapTime) {
                        firstLapTime = previousLapTime;
                    }
                }
                updateButtonInput();
                if (raceOver) {
                    scrollCurrent = targetScroll;
                    scrollEased = targetScroll;
                    scrollLagged = targetScroll;
                } else if (!slowMotion && Actor.speed <= 0) {
                    if (scrollCurrent != targetScroll) {
                        scrollCurrent = targetScroll;
                    } else {
                        scrollEased = scrollCurrent;
                    }
                    scrollLagged = scrollCurrent;
                } else {
                    scrollCurrent = targetScroll;
                    if (slowMotion) {
                        int gap;
                        if ((gap = scrollCurrent - scrollEased) > 0) {
                            // The eased value closes the remaining gap in proportion to the time
                            // left, so it reaches scrollCurrent as the slow-motion timer runs out.
                            // slowMotionTimer is positive whenever slowMotion is set, so the
                            // divisor is never zero. With gap 4096, timer 2048 and delta 68, it
                            // moves 136.
                            scrollEased += frameDelta * gap / slowMotionTimer;
                        }
                        if (scrollEased > scrollCurrent) {
                            scrollEased = scrollCurrent;
                        }
                    } else {
                        scrollEased = scrollCurrent;
                    }
                    if (Actor.speed <= 0) {
                        scrollLagged = scrollCurrent;
                    } else {
                        int lag;
                        if ((lag = scrollLagged - scrollCurrent) > 0) {
                            // Speed is positive here. The lag shrinks at lag/speed per unit of
                            // time. With lag 1000, speed 2048 and delta 204: rate 2000, step 99.
                            // The shift overflows for lags above 524287.
                            int rate = (lag << 12) / Actor.speed;
                            scrollLagged -= rate * frameDelta >> 12;
                        }
                        if (scrollLagged < scrollCurrent) {
                            scrollLagged = scrollCurrent;
                        }
                    }
                }
                paintScreen();
                renderRoad();
                if (cameraBlend > 0) {
                    if ((cameraBlend -= frameDelta) < 0) {
                        cameraBlend = 0;
                    }
                    int distance;
                    // Each camera value blends from its current value toward the target for the
                    // view mode, weighted by cameraBlend/6144. The current value is already partly
                    // blended, so the approach is faster than linear. For example, target 300,
                    // current 400 and blend 3072 give 350.
                    cameraDistance = (distance = cameraDistances[player.viewMode]) + (cameraDistance - distance) * cameraBlend / 6144;
                    int height;
                    cameraHeight = (height = cameraHeights[player.viewMode]) + (cameraHeight - height) * cameraBlend / 6144;
                    int pitch;
                    cameraPitch = (pitch = cameraPitches[player.viewMode]) + (cameraPitch - pitch) * cameraBlend / 6144;
                }
                if (raceOver) {
                    if (resultTimer == 0L) {
                        needsRedraw = true;
                        if (musicEnabled) {
                            DataReader.playCue(raceWon ? 5 : 6, 0, 1);
                        }
                    }
                    // In challenge mode the result is a text panel. Holding or pressing slot 15 or
                    // 6 (a negative value) leaves it: a win goes to state 45, and a loss clears
                    // the checkpoint and split times and opens the retry dialog.
                    if (challengeMode && LevelData.challengeTexts[gameMode][raceWon ? 1 : 2] != -1) {
                        resultPage = 0;
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 133, 240, 54);
                        DataReader.drawBar(graphics, 0, 135, 240, 50, 4653570, 15155778);
                        fonts[0].setColorIndex(1);
                        drawMessage(wrapText(DataReader.getText(LevelData.challengeTexts[gameMode][raceWon ? 1 : 2]), 0, 222), 0, 120, 160, 3);
                        if (frameCounter % 8 < 3) {
                            fonts[0].setColorIndex(4);
                            drawText(44, 0, 120, 297, 3);
                            fonts[0].setColorIndex(1);
                        }
                        if (keys[15] >= 0 && keys[6] >= 0) {
                            resultTimer += (long) frameDelta;
                            break;
                        }
                        DataReader.stopSound(0);
                        messageText = null;
                        if (raceWon) {
                            setState(45);
                            break;
                        }
                        if (checkpointTimes != null) {
                            for (int index = 0; index < checkpointTimes.length; index++) {
                                checkpointTimes[index] = 0;
                            }
                        }
                        if (splitTimes != null) {
                            for (int index = 0; index < splitTimes.length; index++) {
                                splitTimes[index] = 0;
                            }
                        }
                        setState(49);
                        resultPage = 0;
                        break;
                    }
                    resultTimer += (long) frameDelta;
                    drawResults();
                    int baseScore = 5000;
                    int column = 29;
                    resultColumnX = 29;
                    resultScoreBase = 5000;
                    resultAnimStep = 0;
                    drawScoreCounter(80, 0);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 168, 240, 15);
                    if (raceWon) {
                        int unusedOffset = 0;
                        int placeText = 24 + finishPlace;
                        // The wipe grows 14 pixels per frame. Text replaces the trophy once wipeX
                        // reaches 130, after 10 frames, and the wipe passes 240 after 18 frames.
                        if (wipeX < 240) {
                            drawWipe(true, wipeX, 168, true);
                            drawWipe(false, 240 - wipeX, 168, true);
                            wipeX += 14;
                        }
                        if (wipeX >= 130) {
                            fonts[1].setColorIndex(4);
                            drawText(placeText, 1, 120, 176, 3);
                        } else if (finishPlace < 3) {
                            // Place 0 uses frame 2, place 1 frame 1 and place 2 frame 0.
                            sprites[20].draw(graphics, 2 - finishPlace, 120, 140, 0);
                        }
                    } else {
                        fonts[1].setColorIndex(4);
                        wipeX += 14;
                        drawText(28, 1, 120, 175, 3);
                    }
                    // Leaves only when the hit timer is 0, channel 0 is idle and the wipe has
                    // passed 240. A lost challenge goes to the retry dialog, and everything else
                    // goes to state 45.
                    if (player.hitTimer == 0) {
                        if (!DataReader.isBusy(0) && wipeX > 240) {
                            DataReader.stopSound(0);
                            messageText = null;
                            if (!raceWon && !practiceMode) {
                                if (challengeMode) {
                                    if (checkpointTimes != null) {
                                        for (int index = 0; index < checkpointTimes.length; index++) {
                                            checkpointTimes[index] = 0;
                                        }
                                    }
                                    if (splitTimes != null) {
                                        for (int index = 0; index < splitTimes.length; index++) {
                                            splitTimes[index] = 0;
                                        }
                                    }
                                    setState(49);
                                    resultPage = 0;
                                    break;
                                }
                                setState(45);
                                break;
                            }
                            setState(45);
                            break;
                        }
                        resultTimer += (long) frameDelta;
                    }
                }
                needsRedraw = false;
                break;
            case 97:
                updateCrash();
                paintScreen();
                if ((crashTimer -= frameDelta) <= 0) {
                    keys[15] = 0;
                    crashed = false;
                    // 819 is about 0.2 seconds in the 4096-per-second scale.
                    respawnDelay = 819;
                    switchState(100, 96);
                    int penalty;
                    // gameSettings[4] set to 1 costs a flat 1. Any other value costs half the
                    // money, rounded down, so 7 costs 3.
                    if (gameSettings[4] == 1) {
                        penalty = 1;
                    } else {
                        penalty = money / 2;
                    }
                    money -= penalty;
                    statistics[14] -= penalty;
                    statistics[15]++;
                }
                break;
            case 99:
                {
                    // countdownTimer only accumulates from step 3 on. Steps 0 to 2 each take
                    // exactly one frame.
                    if (countdownStep >= 3) {
                        countdownTimer += frameDelta;
                    }
                    Actor.updateAll(frameDelta);
                    int icon = -1;
                    hudTimer = 0;
                    player.viewDistance = 200;
                    stepHandled: {
                        greenLight: {
                            // Countdown steps run one per frame until step 5. Step 5 exits the
                            // switch with a plain break, so on the frame it advances, the code
                            // after the switch runs with countdownStep already 6. Step 6 also
                            // lands there (icon 1). Step 7 jumps past that code to the greenLight
                            // code (icon 2). Each wait needs more than 4915 (about 1.2 s) and an
                            // idle channel 0.
                            switch (countdownStep) {
                                case 0:
                                    lapTimes = null;
                                    lapTimes = new int[lapCount];
                                    firstLapTime = 0;
                                    if (challengeMode && gameMode == 2) {
                                        // In challenge mode 2, raceTime starts negative and counts
                                        // up. The race state ends the race once it reaches 0, so
                                        // this value is the time allowed.
                                        raceTime = -DataReader.parseNumber(LevelData.trackInfo[trackIndex][1][1]);
                                    } else {
                                        raceTime = 0;
                                    }
                                    for (int index = 0; index < checkpointCount; index++) {
                                        checkpointTimes[index] = 0;
                                    }
                                    for (int index = 0; index < splitCount; index++) {
                                        splitTimes[index] = 0;
                                    }
                                    hudTimer = 0;
                                    countdownStep++;
                                    raceStartClock = Clock.start;
                                    break stepHandled;
                                case 1:
                                    if (DataReader.isBusy(0)) {
                                        DataReader.stopSound(0);
                                    }
                                    countdownStep++;
                                    break stepHandled;
                                case 2:
                                    countdownStep++;
                                    countdownTimer = 0;
                                    break stepHandled;
                                case 3:
                                    cameraDistance = 310;
                                    if (player.viewMode != -1) {
                                        player.viewMode = 0;
                                    }
                                    if (gameSettings[4] == 0) {
                                        scrollEased = 4096;
                                        targetScroll = 4096;
                                    }
                                    countdownTimer = 0;
                                    countdownStep++;
                                    introAcknowledged = 0;
                                    break stepHandled;
                                case 4:
                                    {
                                        cameraDistance = 310;
                                        if (scrollCurrent < scrollEased) {
                                            countdownTimer = 0;
                                            if ((scrollCurrent += frameDelta >> 1) > scrollEased) {
                                                scrollCurrent = scrollEased;
                                            }
                                            scrollLagged = scrollCurrent;
                                        }
                                        introScroll += frameDelta >> 1;
                                        // While a challenge intro text exists, step 4 holds until
                                        // it is acknowledged. The scroll-in still advances
                                        // meanwhile.
                                        if (challengeMode && LevelData.challengeTexts[gameMode][0] != -1 && introAcknowledged == 0) {
                                            break stepHandled;
                                        }
                                        countdownTimer = 0;
                                        countdownStep++;
                                        DataReader.playCue(10, 0, 1);
                                        break stepHandled;
                                    }
                                case 5:
                                    cameraDistance = 310;
                                    icon = 0;
                                    if (countdownTimer > 4915 && !DataReader.isBusy(0)) {
                                        countdownTimer = 0;
                                        countdownStep++;
                                        DataReader.stopAll(0);
                                        DataReader.playCue(10, 0, 1);
                                        break;
                                    }
                                    break stepHandled;
                                case 6:
                                    break;
                                case 7:
                                    break greenLight;
                                case 8:
                                    if (countdownTimer >= 4915 && !DataReader.isBusy(0)) {
                                        lapClock = 0;
                                        startRace();
                                        icon = -1;
                                        player.hitTimer = 0;
                                        hudTimer = 10000;
                                        int boostRatio;
                                        // Shift binds looser than minus, so this is
                                        // ((lastBoostClock - Clock.start) << 12) / 512, which is
                                        // the clock difference times 8. The 2048..4096 window
                                        // therefore holds for differences of 256 to 512 inclusive.
                                        // A difference of 300 gives 2400, which sets targetScroll
                                        // to 4096.
                                        if ((boostRatio = (lastBoostClock - Clock.start << 12) / 512) >= 2048 && boostRatio <= 4096) {
                                            targetScroll = 4096;
                                        }
                                        setState(96);
                                        resetCounters();
                                        beginHud(0, hudLayout);
                                        int pageTarget = 2;
                                        // True whenever resultPage is not 2.
                                        if ((2 == resultPage ? 1 : 0) == 0) {
                                            setScreenMode(1);
                                        }
                                        DataReader.playCue(raceMusic, 0, 0);
                                        break stepHandled;
                                    }
                                    icon = 3;
                                    break stepHandled;
                                default:
                                    break stepHandled;
                            }
                            // Reached from step 5 (just advanced) and step 6. When step 6 finishes
                            // its wait, execution falls through to the greenLight code below in
                            // the same frame, with countdownTimer already reset to 0.
                            cameraDistance = 310;
                            icon = 1;
                            if (countdownTimer <= 4915 || DataReader.isBusy(0)) {
                                break stepHandled;
                            }
                            countdownTimer = 0;
                            countdownStep++;
                            DataReader.stopAll(0);
                            DataReader.playCue(10, 0, 1);
                        }
                        // Reached from step 7, or by falling through from step 6. Plays cue 11 and
                        // moves to step 8 after another 4915 wait.
                        if (player.viewMode != -1) {
                            player.viewMode = 1;
                        }
                        icon = 2;
                        if (countdownTimer > 4915 && !DataReader.isBusy(0)) {
                            countdownTimer = 0;
                            countdownStep++;
                            icon = -1;
                            DataReader.playCue(11, 0, 1);
                        }
                    }
                    paintScreen();
                    renderRoad();
                    if (icon != -1 && player.viewMode != -1) {
                        sprites[20].draw(graphics, icon, 120, 160, 0);
                    }
                    if (challengeMode && LevelData.challengeTexts[gameMode][0] != -1 && countdownStep == 4) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 133, 240, 54);
                        DataReader.drawBar(graphics, 0, 135, 240, 50, 4653570, 15155778);
                        fonts[0].setColorIndex(1);
                        drawMessage(wrapText(DataReader.getText(LevelData.challengeTexts[gameMode][0]), 0, 228), 0, 120, 160, 3);
                        if (frameCounter % 8 < 3) {
                            fonts[0].setColorIndex(4);
                            drawText(44, 0, 120, 297, 3);
                            fonts[0].setColorIndex(1);
                        }
                        // A negative value in slot 15 or 6 acknowledges the challenge text and
                        // lets step 4 continue.
                        if (keys[15] < 0 || keys[6] < 0) {
                            introAcknowledged = 1;
                        }
                    }
                    if (countdownStep > 4) {
                        setSoftKeys(-1, -1, false);
                    }
                    break;
                }
            case 100:
                graphics.setColor(0);
                setClipRect(0, 0, 240, 320);
                if ((respawnDelay -= frameDelta) < 0) {
                    player.place(player.lap, player.segment, player.position, 0);
                    // Moves the player forward 1024 at a time past every segment whose top four
                    // flag bits equal 0x8. This loops until it finds a segment without that value.
                    while ((segmentFlags[player.segment] & 0xf000) == 32768) {
                        player.advance(1024);
                    }
                    respawnOffset = player.viewDistance;
                    player.finished = false;
                    player.locked = false;
                    player.delay = 0;
                    Actor.speed = 0;
                    Actor.lane = -1;
                    Actor.reset();
                    if (ghostEnabled && ghost.active) {
                        ghost.place(player.lap, player.segment, player.position, 5120);
                        ghost.hitTimer = 0;
                        ghost.viewDistance = 0;
                        ghost.trailIndex = 0;
                        ghost.init();
                    }
                    if (rivalHidden) {
                        rival.active = false;
                    }
                    // 16384 is four seconds in the 4096-per-second scale.
                    respawnFlash = 16384;
                    clearKeys();
                    applyState();
                }
                break;
            default:
                break;
        }
        // Counts every tick, including those in states with no case.
        tickCount++;
    }
}
