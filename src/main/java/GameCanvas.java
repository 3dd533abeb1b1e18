import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Six x,y pairs of marker coordinates over images[TRACK_MAP_IMAGE], read as [i << 1] and [(i << 1) + 1].
     * Page 2, for example, puts its marker at 141,100.
     */
    private static int[] layoutCoords = new int[] { 17, 93, 107, 87, 119, 90, 141, 100, 194, 90, 119, 165 };
    private static int[] pauseMenuItems = new int[] { 2, 5, 1, 4, 6, 7 };
    /**
     * Its length, 2, sets how many choices the purchase dialog navigates.
     */
    private static int[] yesNoLabels = new int[] { 3, 4 };
    /**
     * Six single-entry rows that hold each value from 0 to 5 exactly once.
     */
    private static int[][] trackOrder = new int[][] { { 4 }, { 0 }, { 3 }, { 1 }, { 2 }, { 5 } };
    /**
     * Static initializers run top to bottom, so this reads trackOrder after it is built: its six
     * rows give trackOrderCount 6 and lastTrackOrderIndex 5. Moving these two lines above trackOrder would
     * throw a NullPointerException while the class loads.
     */
    private static int trackOrderCount = trackOrder.length;
    private static int lastTrackOrderIndex = trackOrderCount - 1;
    private static int[][] characterTable = new int[][] { { 0, 0, 13 }, { 1, 0, 15 }, { 2, 0, 12 }, { 3, 0, 11 }, { 4, 0, 16 }, {
            5, 0, 14 } };
    /**
     * carCount is 6 and depends on characterTable being declared first, for the same reason as
     * trackOrderCount.
     */
    private static int carCount = characterTable.length;
    /**
     * Sixteen slots; slotStart and slotEnd both begin at 0.
     */
    private static int[] savedSelections = new int[16];
    private static int listSelection;
    private static int slotStart = 0;
    private static int slotEnd = 0;
    private static int[] mainMenuItems;
    // target of the current frame's drawing
    static Graphics graphics;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static long frameStartTime;
    // key states seen by the current frame
    static byte[] keysPressed;
    // key states collected from the key events
    private static byte[] keysHeld;
    static volatile boolean paused;
    private static boolean loading;
    private static long currentTime;
    private static boolean canPaint;
    private static int frameCounter;
    // ms since the last frame, 0..1000
    private static int frameTime;
    private static long lastTime;
    private static long totalTime;
    private static int gameState;
    private static int prevState;
    private static int nextState;
    private static int returnState;
    private static byte stateCounter;
    private static boolean needsRedraw;
    private static boolean forceRedraw;
    private static boolean wasShown;
    private static boolean justShown;
    private static boolean stateWasChanged;
    private static boolean stateChanged;
    // Frame time in 12-bit fixed point (4096 == one second)
    static int frameDelta;
    private static Graphics savedGraphics;
    private static int carPrice;
    private static long loadTimer;
    private static Sprite loadingSprite;
    private static byte[] loadingLabel;
    private static int[] menuSelection;
    private static boolean inGame;
    private static boolean softKeysEnabled;
    private static boolean[] menuDirty;
    static byte[] gameSettings;
    static int gameMode;
    private static int[] trackParams;
    static boolean raceOver;
    static int[] statistics;
    private static String creditsLine;
    private static String versionString;
    private static int creditsCharIndex;
    private static int creditsStringId;
    private static int creditsScroll;
    private static int creditsLogoRows;
    private static boolean practiceMode;
    private static byte[][][] levelBytes;
    private static int[][][] stageTable;
    private static int[] carSpriteIds;
    private static boolean useMetric;
    static boolean soundEnabled;
    static int money;
    private static int targetScroll;
    private static long resultTimer;
    private static int scrollCurrent;
    private static int scrollEased;
    private static int scrollLagged;
    private static int prevPosition;
    private static int needleAngle;
    private static int lastNeedleAngle;
    private static boolean isFirstRun;
    static Sprite[] sprites;
    private static int[] rgbBuffer;
    private static byte[][] spriteData;
    private static Image[][] spriteImages;
    private static Image messageImage;
    private static Graphics messageGraphics;
    private static int[] hudState;
    private static int comboTimer;
    private static int payoutTimer;
    static int respawnDelay;
    private static BitmapFont[] fonts;
    static Sprite sceneSprite;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static short[] charIndex;
    private static short[][] fontMetrics;
    private static int loadStep;
    private static String message;
    private static int loadSubStep;
    static int cameraHeight;
    private static int cameraDistance;
    private static int cameraLag;
    private static int cameraHeading;
    private static int cameraPitch;
    private static int segmentIndex;
    private static int camY;
    private static int camX;
    private static int pendingCount;
    private static int heightOffset;
    static int coveredHeading;
    static int coveredClimb;
    static int cameraBlend;
    static int horizonY;
    private static int[] levelConfig;
    private static int[] texturePixels;
    private static Image[] textureImages;
    private static Image backgroundImage;
    private static Sprite backdropScene;
    private static int backgroundScrollX;
    private static int backgroundBaseY;
    private static int backgroundY;
    private static int backdropScrollX;
    private static int backdropBaseY;
    private static int backdropY;
    private static int backgroundParallax;
    private static int backdropParallax;
    private static int cameraZ;
    private static int topColor;
    private static int wideStripFogColor;
    private static int groundFogColor;
    private static int sceneryFogColor;
    private static int fogStart;
    private static Image[][] tileImages;
    private static int groundColor;
    private static int groundAltColor;
    static int roadHalfWidth;
    static int roadDepth;
    private static int speedLineColor;
    private static int speedLineAltColor;
    private static int bottomColor;
    private static int shadowColor;
    static byte laneCount;
    private static short[] stripLaneWidths;
    static int laneWidth;
    static int firstLaneOffset;
    static int activeLaneCount;
    static int laneMask;
    static int segmentCount;
    static int[] segmentCurve;
    static int[] segmentPitch;
    /**
     * Per segment: bits 2-3 and 4-5 hold the left and right fence levels used by the road pass.
     */
    static byte[] cellFlags;
    private static int decorationIndex;
    static int packSize;
    static boolean levelLoaded;
    static int countdown;
    private static int packPace;
    private static int lapTimeShowTimer;
    private static boolean lapTimeBlinkOn;
    private static int lapTimeBlinkTimer;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeOutlines;
    private static int propCount;
    static int[] propDistances;
    private static int[][] propColors;
    static byte[] propSideMasks;
    static short[][] objectSprites;
    static short[][] objectShadows;
    static int[] objectWidths;
    static int[] objectHeights;
    private static int pickupCount;
    static int[] pickupStates;
    private static int[] pickupSegments;
    private static int[] pickupIds;
    private static int animatedCount;
    static int[] animatedStates;
    private static int[] animatedSegments;
    private static int[] animatedIds;
    private static int placementCount;
    static byte[] placementTypes;
    static short[] placementValues;
    static short[] segmentObjects;
    /**
     * Per segment: the top two bits select walls, props or a gantry; lower bits carry side flags,
     * the run break (0x20), the bar flag (0x10) and a prop id.
     */
    static byte[] segmentTerrain;
    private static int[] sliceSegment;
    /**
     * Camera-space start of each slice; index 6 is the far end of the last slice.
     */
    static int[] sliceX;
    static int[] sliceDepth;
    static int[] sliceHeight;
    static int[] sliceDirX;
    static int[] sliceDirY;
    static int[] sliceDirZ;
    /**
     * Projection scale per slice in 20.12 fixed point, 0 when the slice lies behind the near
     * plane.
     */
    private static int[] sliceScale;
    /**
     * Per-slice clip window left by nearer walls and crests; scenery in that slice is clipped to
     * it.
     */
    private static int[] clipTop;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] sliceActorCounts;
    private static Actor[][] sliceActors;
    private static short[] shadowActorCounts;
    private static Actor[][] shadowActors;
    private static int roadBottomY;
    /**
     * sliceScreenX, sliceScreenY and sliceScreenWidth hold the projected left x, even top y and
     * width per slice; a width of 0 means the slice was not projected.
     */
    private static int[] sliceScreenX;
    private static int[] sliceScreenY;
    private static int[] sliceScreenWidth;
    private static int billboardOffset;
    private static int billboardFrontShade;
    private static int billboardLeftShade;
    private static int billboardRightTint;
    private static int billboardCount;
    private static int[] billboardColors;
    private static short[] billboardWidths;
    private static short[] billboardHeights;
    private static int gantryLowerColor;
    private static int gantryUpperColor;
    private static int gantryLowerAltColor;
    private static int gantryUpperAltColor;
    private static int gantryPostColor;
    private static int gantryPostWidth;
    private static int gantryCrossbarHeight;
    private static int gantryBeamHeight;
    private static int sideWallColor;
    private static int sideWallAltColor;
    private static int[] cameraDistanceByView;
    private static int[] cameraHeightByView;
    private static int[] cameraZByView;
    private static int playerSpriteIndex;
    static Actor player;
    static Actor rival;
    static boolean isApproaching;
    static int protectionTimer;
    static Actor ghost;
    static Actor[] opponents;
    static int racePosition;
    private static int countdownTimer;
    private static int countdownStep;
    private static int jumpPhase;
    private static int hudTimer;
    static boolean crashing;
    private static int crashTimer;
    static int lapCount;
    private static int[][] randomTable;
    private static int cheatIndex;
    private static int speedLineShift;
    private static boolean cheatEnabled;
    static int tickCount;
    static boolean sameCurveAhead;
    private static boolean firstBoot;
    private static boolean dataLoaded;
    private static int savedByte2;
    private static int cheatDifficulty;
    private static int unlockProgress;
    private static boolean profileDirty;
    private static int[] itemVariants;
    private static int[] charCodes;
    private static boolean[] spriteNeeded;
    private static int shakeLength;
    private static int shakeRemaining;
    private static int shakeAmountX;
    private static int shakeAmountY;
    private static int dirSign;
    private static int shakePriority;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int bannerTextId;
    private static int bannerTime;
    private static int bannerFrame;
    private static int drawnSpeed;
    private static int drawnLapTime;
    private static int timeValue;
    private static boolean hudValid;
    public static int hudFlags;
    private static int activeHudFlags;
    private static int lastIndex;
    private static int introTimer;
    private static int hudOffset;
    private static int hudMode;
    private static boolean hasBonus;
    private static int bestPosition;
    private static long deadline;
    private static int lastNitro;
    private static int streakCount;
    private static int totalStreak;
    private static int lastAirSegment;
    private static int airSegments;
    private static int bonusThreshold;
    private static int messagePriority;
    private static int messageTimer;
    private static int pendingPoints;
    private static int messageAge;
    private static int messageType;
    static boolean skipNextCheck;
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
    private static int gaugeRight;
    static boolean nitroActive;
    private static String titleText;
    private static int overlayDuration;
    private static int overlayElapsed;
    private static int shownPoints;
    private static int targetPoints;
    private static int drawnPoints;
    private static int scoreStep;
    private static int[] gearFrames;
    private static int[] digitFrames;
    private static Animator speedAnimator;
    private static Image firstSplashImage;
    private static Image secondSplashImage;
    private static Image splashImage;
    private static int splashTimer;
    private static int colorCodeGreen;
    private static int colorCodeRed;
    private static int flashCount;
    private static int trackType;
    static int pointerX;
    static int pointerY;
    private static boolean ghostEnabled;
    static boolean nightRace;
    static boolean opponentEnabled;
    static boolean rainRace;
    static int trackIndex;
    private static int themeIndex;
    private static int introAcknowledged;
    private static int wipeX;
    static int raceTime;
    private static int[] lapTimes;
    private static int fastestLapTime;
    static boolean hasFinished;
    /**
     * Blank final, assigned exactly once in the static block: sixteen amounts rising from 5 to
     * 50000.
     */
    static final int[] bonusValues;
    private static int rewardTextId;
    private static int hudTimeout;
    private static int resultAnimStep;
    private static int[][] eventParams;
    private static int[] stageDurations;
    private static int stage;
    private static int stageTimeLeft;
    private static int resultRank;
    private static int barValue;
    private static int barTarget;
    private static int barBase;
    private static int placeBonus;
    private static int raceTimeBonus;
    static int bonusA;
    private static int finishBonus;
    static int bonusB;
    static int bonusC;
    private static int shakeTimer3;
    private static int[] placeBonuses;
    private static int[][] levelThresholds;
    private static int[] thresholdScores;
    private static String versionText;
    private static String copyrightText;
    private static int[] cheatSequence;
    private static int[] menuItems;
    private static int listTop;
    private static int listCount;
    private static int listVisible;
    private static String[] listLabels;
    private static int listX;
    private static int listY;
    private static int listSpacing;
    private static int listColumns;
    public static boolean careerMode;
    private static int nextScreen;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean softKeyBarVisible;
    private static int rightSoftKeyFrame;
    private static int leftSoftKeyFrame;
    private static Image[] images;
    private static final int TRACK_MAP_IMAGE = 30;
    private static boolean dirty;
    private static int accumulatedMoves;
    static int hudSource;
    private static String hintText;
    static boolean raceWon;
    private static int[] rowToItem;
    private static int pendingValue;
    private static int menuState;
    private static int phaseTimer;
    private static int selectedCar;
    private static int challengeCar;
    private static int eventScore;
    private static int challengeColor;
    private static boolean optionUnlocked;
    private static int[] costTable;
    private static int unlockFlags;
    private static int unlockedTrack;
    private static int unlockedCar;
    private static int carFlags;
    private static int trackFlags;
    private static int completedCount;
    private static int totalWins;
    private static int credits;
    private static int maxCars;
    private static int maxTracks;
    private static int cheatTier;
    private static int playTime;
    private static int bestPos;
    private static int bestLap;
    private static int bestRaceTime;
    private static int[] pairTable;
    private static int topSpeed;
    private static int totalDistance;
    private static int crashCount;
    private static int savedByte7;
    private static int savedByte8;
    private static int[] carTable;
    /**
     * Six values per car page, indexed from pageIndex * 6.
     */
    static int[] statValues;
    private static int speedValue;
    private static int[] menuList;
    private static int menuCursor;
    /**
     * Blank final, assigned once in the static block.
     */
    private static final int[] optionsMenuItems;
    private static int[] helpPages;
    private static int[] trackTable;
    private static int[] buttonStates;
    private static long buttonPressTime;
    private static int pressedButton;
    private static int pageIndex;
    private static int pageCount;
    private static int arrowStep;
    private static int arrowOffset;
    private static boolean arrowShrinking;
    private static Sprite arrowSprite;
    private static String itemText;
    private static int[][] colorTable;
    private static int[] rowTableA;
    private static int[] rowTableB;
    private static int[] rowTableC;
    private static int[] menuItemIds;
    private static int[] pageTable;
    private static int[] submenuEntries;
    /**
     * Computed once by toSeconds(500) during class loading, and fixed from then on.
     */
    private static final int holdDelay;
    private static String lastLabel;
    private static int[] sortedEvents;
    /**
     * Shared output of formatTime and formatNumber. Each call overwrites it, so read it before the
     * next call.
     */
    private static StringBuffer messageText;
    private static int carColor;
    private static int variantCount;
    /**
     * Blank final, assigned once in the static block as the No and Yes menu items.
     */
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
    private static Sprite awardSprite;
    private static int awardFrame;
    private static Image awardImage;
    private static boolean randomRace;
    private static int rewardBits;
    private static int selectedEvent;
    private static int achievementBits;
    private static boolean showDescription;
    private static int[] rewardTable;
    private static int[] bestLapTimes;
    private static int[] bestTimes;
    private static boolean newBest;
    public static int totalScore;
    static int consecutiveFails;
    private static int failCount;
    static int shakeCounter;
    static boolean hasBonus3;

    static
    {
        // Holds the same ids as mainMenuItems, plus two Integer.MIN_VALUE entries in between.
        // mainMenuItems keeps the other six in the same order.
        int[] rawResourceIds = { 23, 22, Integer.MIN_VALUE, Integer.MIN_VALUE, 25, 13, 24, 20 };
        mainMenuItems = new int[] { 23, 22, 25, 13, 24, 20 };
        graphics = null;
        backBuffer = null;
        backGraphics = null;
        paused = false;
        loading = false;
        canPaint = false;
        frameCounter = 0;
        frameTime = 0;
        lastTime = 0L;
        totalTime = 0L;
        System.currentTimeMillis();
        savedGraphics = null;
        trackParams = new int[3];
        useMetric = true;
        // Ten two-int entries; cheatIndex starts at 0.
        randomTable = new int[10][2];
        cheatIndex = 0;
        firstBoot = true;
        dataLoaded = false;
        charCodes = new int[0];
        spriteNeeded = null;
        bgOffsetX = 0;
        bgOffsetY = 0;
        // These run during class loading, so toDisplaySpeed and DataReader.scaleSize are called before
        // any GameCanvas instance exists.
        bonusThreshold = toDisplaySpeed(200);
        gaugeBaseUp = DataReader.scaleSize(4);
        gaugeLevelUp = DataReader.scaleSize(8);
        gaugeBaseDown = DataReader.scaleSize(24);
        gaugeLevelDown = DataReader.scaleSize(32);
        titleText = null;
        scoreStep = DataReader.scaleSize(23);
        gearFrames = new int[] { 23, 11, 12, 13, 14, 15, 16, 17 };
        // Maps each digit 0 to 9 to itself.
        digitFrames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        int[] wheelOffsets = { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15 };
        int[][] neighborLists = { { 2, 5, 7, 8 }, { 3, 4 }, { 0, 6 }, { 5, 8 }, { 1, 2 }, { 0, 8 }, { 4, 5, 7, 8 }, { 0, 1, 2, 3, 6 } };
        char[][] upperKeyChars = { { '.', ',', '-' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' },
                { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };
        splashTimer = 0;
        colorCodeGreen = -1;
        int[] heightOptions = { 870, 900, 960 };
        int[] widthOptions = { 480, 540, 600 };
        bonusValues = new int[] { 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000 };
        int[][] lapRecords = { { 5399 }, { 5999 }, { 5899 }, { 4899 }, { 5499 }, { 5599 } };
        eventParams = new int[][] { { 40 }, { 15 }, { 45 }, { 5 }, { 2 }, { 600 }, { 10 }, { 45 }, { 10 }, { 4 }, { 200 }, { 5 }, { 45 }, { 6 }, { 15 }, { 6 },
                { 200 }, { 30 }, { 5 }, { 45 }, { 20 }, { 8 }, { 200 }, { 45 } };
        int[][] matchupTable = { { 0, 2, 2, 2, 0, 0 }, { 2, 0, 3, 3, 0, 0 }, { 2, 2, 0, 2, 0, 0 }, { 2, 3, 2, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } };
        stageDurations = new int[] { 500, 500, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500 };
        placeBonuses = new int[] { 5000, 3000, 1000 };
        // Six rows of three times each. placeBonuses and thresholdScores also have three entries each.
        levelThresholds = new int[][] { { 54, 58, 62 }, { 54, 58, 62 }, { 54, 58, 62 }, { 54, 58, 62 }, { 54, 58, 62 }, { 54, 58, 62 } };
        thresholdScores = new int[] { 5000, 3000, 1000 };
        cheatSequence = new int[] { 2, 4, 8, 10, 16 };
        int[] upgradeOrder = { 10, 8, 4, 2, 16 };
        int[] upgradeFlags = { 0, 0, 0, 0, 3 };
        int[] upgradeBase = { 0, 0, 0, 0, 2976 };
        int[] upgradeColors = { 2705603, 745514, 3415742, 2167994, 0 };
        int[] upgradeOffsets = { -753, -800, 1157, -300, 0 };
        leftSoftKey = -1;
        rightSoftKey = -1;
        softKeyBarVisible = false;
        (new int[1])[0] = 8;
        int[] extraIds = { 6, 7 };
        int[] extraPair = { 3, 4 };
        selectedCar = 4;
        challengeCar = 4;
        // 16 sets bit 4 of eventScore: car 4, the starting selectedCar and challengeCar, is owned.
        eventScore = 16;
        costTable = new int[] { 115000, 300000, 100000, 100000, 100000, 500000 };
        // Six records of five values. The second value of each record runs 0 to 5. The third value
        // (13, 15, 12, 11, 16, 14) equals the third column of the characterTable row with that index.
        carTable = new int[] { 74, 0, 13, 900000, 700000, 75, 1, 15, 80000, 60000, 71, 2, 12, 100000, 100000, 70, 3, 11,
                200000, 150000, 72, 4, 16, 300000, 200000, 73, 5, 14, 250000, 150000 };
        // Six records of six values (36 in all), the same record count as carTable.
        statValues = new int[] { 1957, 800, 270, 12, 51, 4, 1967, 792, 320, 12, 58, 5, 1995, 1230, 325, 12, 38, 6, 2004, 1350,
                315, 8, 40, 6, 2008, 1340, 315, 8, 37, 7, 2009, 1380, 325, 8, 34, 7 };
        speedValue = 800;
        optionsMenuItems = new int[] { 8, 311, 10 };
        // Fifteen consecutive ids, 111 to 125.
        helpPages = new int[] { 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125 };
        // Six records of five values. The third and fifth values of each record both run 0 to 5.
        trackTable = new int[] { 55, 26, 0, 1, 0, 53, 25, 1, 1, 1, 51, 23, 2, 1, 2, 56, 27, 3, 1, 3, 52, 24, 4, 1, 4, 54, 28, 5,
                1, 5 };
        buttonStates = new int[4];
        buttonPressTime = 0L;
        pressedButton = -1;
        // Rows differ in length (3, 6, 3, 8, 8, 8). Indexes 3 to 5 exist only in rows 1, 3, 4 and
        // 5, and indexes 6 and 7 only in rows 3, 4 and 5.
        colorTable = new int[][] { { 16711697, 15262681, 15578386 }, { 12595248, 16776960, 2171301, 16777215, 5251280, 2105376 },
                { 11141120, 0, 16776960 }, { 16711697, 15262681, 1319234, 28834, 15578386, 0, 3353380, 7678262 },
                { 11141120, 15262681, 28834, 1319234, 15578386, 0, 3353380, 7678262 },
                { 11141120, 15262681, 2678976, 1319234, 15578386, 3353380, 0, 7678262 } };
        int[] sequenceTemplate = { 2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, 9, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7, 8,
                2 };
        // Each of these three sequences has 31 entries: ten triples that open with -1 and end with
        // 6, then one final value.
        rowTableA = new int[] { -1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1,
                5, 6, 2 };
        rowTableB = new int[] { -1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1,
                3, 6, 1 };
        rowTableC = new int[] { -1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1,
                4, 6, 2 };
        menuItemIds = new int[] { 35, 32, 34, 33 };
        pageTable = new int[] { 3, 37, 2, 32, 1, 34, 0, 33 };
        holdDelay = toSeconds(500);
        sortedEvents = null;
        messageText = new StringBuffer();
        int[] accentColors = { 16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375,
                12437181, 9419151, 16711680, 25344, 2179617 };
        carColor = 0;
        variantCount = 1;
        int[] tierOrder = { 1, 4, 3 };
        char[][] lowerKeyChars = { { '.', ',', '-' }, { 'a', 'b', 'c' }, { 'd', 'e', 'f' }, { 'g', 'h', 'i' }, { 'j', 'k', 'l' },
                { 'm', 'n', 'o' }, { 'p', 'q', 'r', 's' }, { 't', 'u', 'v' }, { 'w', 'x', 'y', 'z' } };
        confirmItems = new int[] { 4, 3 };
        // 21 entries, with -1 at both ends.
        unlockTable = new int[] { -1, 0, 4, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 0, 4, 5, 5, 5, 6, -1 };
        randomRace = false;
        showDescription = false;
        // Twelve records of four values, 48 in all. The first value of each record runs 0 to 11.
        rewardTable = new int[] { 0, 85, 98, 7, 1, 86, 99, 11, 2, 87, 100, 12, 3, 88, 101, 18, 4, 89, 102, 0, 5, 90, 103, 2, 6,
                92, 105, 6, 7, 93, 106, 15, 8, 94, 107, 16, 9, 95, 108, 20, 10, 96, 109, 21, 11, 97, 110, 22 };
        newBest = false;
        consecutiveFails = 0;
        failCount = 0;
        shakeCounter = 0;
        hasBonus3 = false;
    }

    GameCanvas()
    {
        // The current and previous input buffers are both 20 bytes long.
        keysPressed = new byte[20];
        keysHeld = new byte[20];
        setScreen(1);
        // All three state trackers start at -1, before any state has been entered.
        prevState = -1;
        nextState = -1;
        returnState = -1;
        stateCounter = 0;
        needsRedraw = true;
        super.setFullScreenMode(true);
    }

    public final void hideNotify()
    {
        // Set first so the run loop stops requesting repaints before keys and audio are touched.
        paused = true;
        // Clearing keys here stops a key that was held when the canvas was hidden from staying
        // pressed after it returns.
        clearKeys();
        try
        {
            // Nothing is done when channel 0 is idle. When its sound id is 7 or above it is
            // stopped rather than paused. Any error is ignored, so hiding always completes.
            if (!DataReader.isPlaying(0)) return;
            else if (DataReader.channelSounds[0] >= 7)
            {
                DataReader.stopSound(0);
                return;
            }
            DataReader.pause(0);
        }
        catch (Exception ex) { }
    }

    public final void showNotify()
    {
        // Only these three states mark the return as an interruption. menuCursor restarts at 0
        // each time, so handling begins from its first step.
        if (gameState == 95 || gameState == 55 || gameState == 94)
        {
            menuCursor = 0;
            stateWasChanged = true;
        }
        needsRedraw = true;
        wasShown = true;
        clearKeys();
        // Both times are reset to now, so the time spent hidden is not counted as part of the next
        // frame or of the time since resuming.
        frameStartTime = lastTime = System.currentTimeMillis();
        try
        {
            // Sound channel 0 is resumed only below state 47, and stopped from state 96 up if it
            // is still active. States 47 to 95 leave it as it is. Errors are swallowed so that
            // showing the canvas never fails on audio.
            if (gameState < 47)
                DataReader.resume(0);
            else if (gameState >= 96 && DataReader.isPlaying(0))
                DataReader.stopSound(0);
        }
        catch (Exception ex)
        {
        }
        // paused is cleared before the sleep, so the run loop can repaint during the half-second
        // wait.
        paused = false;
        try
        {
        // Blocks the caller for 500 ms after the canvas comes back. An interrupted sleep is
        // ignored.
        Thread.sleep(500L);
        }
        catch (Exception ex)
        {
        }
    }

    static void resetState()
    {
        // Setting -1 ends the run loop at its next check. The save, when dataLoaded is set, runs
        // afterwards on the calling thread.
        gameState = -1;
        if (dataLoaded)
            saveGame();
    }

    public final void run()
    {
        try
        {
            super.setCommandListener(null);
            // The off-screen buffer is a fixed 240 by 320 pixels, independent of roadHalfWidth and
            // roadDepth. canPaint becomes true only once the buffer exists.
            backGraphics = (backBuffer = Image.createImage(240, 320)).getGraphics();
            canPaint = true;
            // The loop runs until gameState goes negative. resetState sets it to -1, which ends
            // the loop and leads to destroyApp below. While paused, no repaint is requested, but
            // the loop keeps checking.
            while(gameState >= 0)
            {
                if (!paused)
                {
                    frameStartTime = System.currentTimeMillis();
                    super.repaint();
                    // keep each frame at least 66 ms long
                    while ((System.currentTimeMillis()) - frameStartTime < 66L)
                    {
                        Thread.yield();
                    }
                }
            }
        }
        catch (Exception exec)
        {
            exec.printStackTrace();
            // The error text is drawn in red straight onto graphics, not onto the off-screen
            // buffer.
            graphics.setColor(16711680);
            graphics.drawString(exec.toString().substring(0, 15), 0, 40, 0);
            graphics.drawString(exec.toString().substring(16, exec.toString().length() - 1), 0, 60, 0);
            if (exec.getMessage() != null)
                graphics.drawString(exec.getMessage(), 0, 80, 0);
        }
        // Runs both after a normal end of the loop and after an exception, even one thrown while
        // drawing it, so destroyApp(true) is always called when run ends.
        finally
        {
            GloftFGT2.instance.destroyApp(true);
        }
    }



	public final void paint(Graphics g) {
		if (canPaint && !paused) {
			justShown = wasShown;
			wasShown = false;

			// Clamped so a clock step back counts as 0 and a long stall counts as at most one
			// second; totalTime sums the clamped values, not wall time.
			frameTime = (int) ((currentTime = System.currentTimeMillis()) - lastTime);
			if (frameTime < 0) {
				frameTime = 0;
			}
			if (frameTime > 1000) {
				frameTime = 1000;
			}

			lastTime = currentTime;
			totalTime += frameTime;
			frameCounter++;

			try {
				//?? If double buffering in use, use that for rendering our stuff.
				if (backGraphics != null && gameState != 91) {
					graphics = backGraphics;
				} else {
					graphics = g;
				}

				//?? Display the correct game screen according to the value in gameState.
				tick();

				//?? If double buffering in use, draw the buffered stuff to the real graphics.
				//?? A few minor exceptions...
				if (backGraphics != null && backBuffer != null ) {
					// graphics was chosen before tick ran, so on the frame that leaves
					// state 91 the drawing already went to the screen and the buffer is stale;
					// copying it would cover that frame.
					if ( (gameState != 91) && ( prevState != 91 || !stateChanged)) {
						g.drawImage(backBuffer, 0, 0, 20);
					}
				}



				////////////////////////////////////////////////////////////////
				// code for the bottom softkey texts/arrows.
				// this is drawn straight to the screen, over any screen.
				////////////////////////////////////////////////////////////////

				//?? if there is any loaded information and the softkey sprite is loaded
				if (fonts != null && sprites[24] != null) {
					//?? background bar of the softkeys
					if (softKeyBarVisible) {
						g.setColor(0xA82830);
						// The bar covers rows 302..321 of a 240x320 screen.
						g.fillRect(0, 302, 240, 20);
					}

					//?? if we have the first font loaded...
					if (fonts[0] != null) {
						//?? paint the softkey buttons
						fonts[0].setColorIndex(1);

						//?? left button
						if (leftSoftKey != -1) {
							if (leftSoftKey == -2) {      // arrow
								g.setColor(0xffffff);
								g.fillTriangle(0, 311, 10, 311, 5, 319);
							} else {            // softkey label
								sprites[24].draw(g, leftSoftKeyFrame, 0, 320, 0);
								fonts[0].drawString(g, DataReader.getString(leftSoftKey), 26, 307, 1);
							}
						}

						//?? right button
						if (rightSoftKey != -1) {
							if (rightSoftKey == -2) {      // arrow
								g.setColor(0xffffff);
								g.fillTriangle(231, 311, 239, 311, 236, 319);
							} else {                            // softkey label
								sprites[24].draw(g, rightSoftKeyFrame, 240, 320, 0);
								fonts[0].drawString(g, DataReader.getString(rightSoftKey), 214, 307, 17);
							}
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				graphics.setColor(0xff0000);
				String s = (exception.toString()).substring(0, 15);
				String s1 = (exception.toString()).substring(16, exception.toString().length() - 1);

				graphics.drawString(s, 0, 40, 0);
				graphics.drawString(s1, 0, 60, 0);
				if (exception.getMessage() != null) {
					graphics.drawString(exception.getMessage(), 0, 80, 0);
				}
			}


			System.currentTimeMillis();

			// If memory is below 40KB, run the garbage collector.
			if (Runtime.getRuntime().freeMemory() < 40000L) {
				System.gc();
			}


			////////////////////////////////////////////////////////////////
			// code to handle the input, run each frame.
			// a key value > 0 counts the frames it has been held,
			// a value < 0 marks a key released but not yet handled.
			////////////////////////////////////////////////////////////////

			// do one loop per key
			for (int z = 0; z < 20; z++) {
				// Copy before advancing, so this frame sees the keys as the events left them: a
				// release (negative) is seen in exactly one frame and then cleared.
				keysPressed[z] = keysHeld[z];
				// if this key is being pressed (or released but we havent detected that yet)
				if (keysHeld[z] != 0) {
					// if this key has just been released
					if (keysHeld[z] < 0) {
						keysHeld[z] = 0;    // there is no key being released anymore
					} // if this key is still held
					else if (keysHeld[z] < 126) {
						keysHeld[z]++;       // one more frame pressed

						// the soft keys count as released after one frame
						if (z >= 18) {
							keysHeld[z] = (byte) -keysHeld[z];
						}
					}
				}
			}


			// in these states every key is dropped after one frame
			if ((gameState > 59 && gameState <= 95 && gameState != 74 && (gameState != 83 || stateCounter != 1) && gameState != 91) || gameState == 19 || gameState == 55) {
				for (int slot = 0; slot < 20; slot++) {
					keysHeld[slot] = 0;
				}
			}

			// Keeps whether setScreen ran during this frame, for the next frame to read.
			stateWasChanged = stateChanged;
			stateChanged = false;
		}
	}


	// the following methods react to pressed/released keys. They are automatically called by the system when
	// pressing/releasing any key.

	// 1 - when a key is pressed
	protected final void keyPressed(int nKey) {
		boolean canPress = true;


		// map the key code to its slot in the key table
		int nKeyCode = keyToCode(nKey);


		// if this key value is being pressed already (but not just released)
		if (keysHeld[nKeyCode] > 0) {
			// this is +1, 2, 3, 4, etc because its being pressed continuously
			canPress = false;
		}

		// if we can press it
		if (canPress) {
			// release any other key that is still held
			for (int i = 0; i < 20; i++) {
				if (keysHeld[i] > 0 && nKeyCode != i) { // another key that's currently being pressed and its not this one
					keysHeld[i] = (byte) -keysHeld[i]; // that other key value goes negative
				}
			}

			keysHeld[nKeyCode] = 1;
		}
	}

	// 2 - when a key is held down for a while
	protected final void keyRepeated(int i) {
	}

	// 3 - when a key is released
	protected final void keyReleased(int nKey) {

		// in these states the release is not taken from the key event
		if ((gameState > 59 && gameState <= 95 && gameState != 74 && (gameState != 83 || stateCounter != 1) && gameState != 91) || gameState == 19 || gameState == 55 || gameState == 18) {
			return;
		}

		int nKeyCode = keyToCode(nKey);
		if (keysHeld[nKeyCode] > 0) {
			keysHeld[nKeyCode] = (byte) -keysHeld[nKeyCode];
		}

	}


	private static byte keyToCode(int nKey) {
		// Unlisted key codes all share slot 0. The negative cases are raw device key codes; paint
		// treats slots 18 and 19 as soft keys.
		byte keyNumber = 0;                                                // default value

		switch (nKey) {
			case KEY_NUM0: {
				keyNumber = 1;
				break;
			}
			case KEY_NUM1: {
				keyNumber = 2;
				break;
			}
			case KEY_NUM2: {
				keyNumber = 3;
				break;
			}
			case KEY_NUM3: {
				keyNumber = 4;
				break;
			}
			case KEY_NUM4: {
				keyNumber = 5;
				break;
			}
			case KEY_NUM5: {
				keyNumber = 6;
				break;
			}
			case KEY_NUM6: {
				keyNumber = 7;
				break;
			}
			case KEY_NUM7: {
				keyNumber = 8;
				break;
			}
			case KEY_NUM8: {
				keyNumber = 9;
				break;
			}
			case KEY_NUM9: {
				keyNumber = 10;
				break;
			}
			case -1: {
				keyNumber = 11;
				break;
			}
			case -2: {
				keyNumber = 12;
				break;
			}
			case -3: {
				keyNumber = 13;
				break;
			}
			case -4: {
				keyNumber = 14;
				break;
			}
			case -5: {
				keyNumber = 15;
				break;
			}
			case KEY_STAR: {
				keyNumber = 16;
				break;
			}
			case KEY_POUND: {
				keyNumber = 17;
				break;
			}
			case -6: {
				keyNumber = 18;
				break;
			}
			case -7: {
				keyNumber = 19;
				break;
			}
		}
		return keyNumber;
	}

	private static void clearKeys() {
		for (int z = 0; z < 20; z++) {
			keysPressed[z] = 0;
			keysHeld[z] = 0;
		}
	}

	// handles the change of the game states
	private static void setScreen(int newState) {
		prevState = gameState;                        //?? state of the last global loop
		gameState = newState;                         // change of state
		// Each new state counts its own frames from 0.
		stateCounter = 0;                          // loop counter inside the new state
		needsRedraw = true;
		stateChanged = true;

		if ((gameState == 13) || (gameState == 43)) {
			loadSubStep = 0;
			loadStep = 0;
		}

		if (47 == gameState) {
			hudMode = 0;
		}
		if (46 == gameState) {
			if (returnState != 99 && !raceOver) {
				hudMode = 2;
			}
		}
	}

	static void openScreen(int state, int next) {
		setScreen(state);
		// Set after setScreen, which leaves nextState alone; reloadScreen later switches to it.
		nextState = next;
	}

	private static void reloadScreen() {
		setScreen(nextState);
	}

	private static void buildScaledFrames(int slot, int spriteIndex, int frameIndex, int cropW, int cropH, int nLevels) {
		int[] bounds = new int[4];

		// read the sprite frame rectangle (left, top, right, bottom)
		sprites[spriteIndex].getBounds(bounds, frameIndex, 0, 0, 0);
		int x = bounds[0];
		int y = bounds[1];
		int width = bounds[2] - x;
		int height = bounds[3] - y;

		// draw the frame, normalized at 0,0, onto a plain image buffer
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		final int MASK_COLOR = 0xff00ff;
		g.setColor(MASK_COLOR);
		g.fillRect(0, 0, width, height);
		// Compare against the colour the device actually stores, since a screen with fewer colour
		// bits may round 0xff00ff to a nearby value: it is read back from the filled image.
		int[] stored = new int[1];
		img.getRGB(stored, 0, 1, 0, 0, 1, 1);
		int maskRgb = stored[0] & 0xffffff;
		sprites[spriteIndex].draw(g, frameIndex, -x, -y, 0);

		// copy the pixels to the intermediate buffer
		shiftImageRows(img, rgbBuffer, 0, width, 0, 0, width, height);
		System.gc();

		// build the scaled levels for this frame: level n holds the frame
		// scaled by (n + 1) / nLevels, sampled around its centre
		int[] pixels = new int[width * height];
		// Holds an x,y pair per level.
		byte[] offsets = new byte[nLevels << 1];
		Image[] levels = new Image[nLevels];
		for (int level = 0; level < nLevels; level++) {
			// With nLevels 4, level 0 gets 1024 (a quarter) and level 3 gets 4096 (full size), so
			// no level is bigger than the frame and pixels is always large enough.
			int scale = ((level + 1) << 12) / nLevels;          // fixed point 1 << 12
			int scaledWidth = (width * scale) >> 12;           // scaled width
			int scaledHeight = (height * scale) >> 12;         // scaled height
			if (scaledWidth < 1) {
				scaledWidth = 1;                                        // at least one pixel
			}
			if (scaledHeight < 1) {
				scaledHeight = 1;                                       //
			}
			// Offsets are kept as bytes, so the scaled frame position must stay within -128..127.
			offsets[level << 1] = (byte) ((bounds[0] * scale) >> 12);      // set frame pos of this level
			offsets[(level << 1) + 1] = (byte) ((bounds[1] * scale) >> 12);

			for (int row = 0; row < scaledHeight; row++) {
				for (int col = 0; col < scaledWidth; col++) {
					// fixed point conversion on the reverse coordinates
					int sX = (((col - (scaledWidth >> 1)) << 12) / scale) + (width >> 1);
					int sY = (((row - (scaledHeight >> 1)) << 12) / scale) + (height >> 1);
					if (sX < 0) {
						sX = 0;
					}                    // clamp to the source frame
					if (sX >= width) {
						sX = width - 1;
					}                //
					if (sY < 0) {
						sY = 0;
					}                    //
					if (sY >= height) {
						sY = height - 1;
					}                 //
					int colour = rgbBuffer[sX + (sY * width)];
					// A pixel that matched the fill colour becomes 0x00ff00ff, whose alpha byte is
					// zero, so createRGBImage with processAlpha true turns it fully transparent.
					pixels[col + (row * scaledWidth)] = ((colour & 0xffffff) == maskRgb) ? MASK_COLOR : colour;
				}
			}
			levels[level] = Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
		}

		// the frame data is ready now
		spriteData[slot] = offsets;
		spriteImages[slot] = levels;
		System.gc();
	}


	// draws the pre-scaled level of frame set slot that fits the scale (4096 = full size)
	static int drawSpriteFrame(int slot, int scale, int x, int y, int transform) {
		int len = spriteImages[slot].length;
		int level;
		int offsetX, offsetY;
		if (scale > 4096) {
			scale = 4096; // 1 << 12
		}
		// Picks the smallest level at least as large as the asked scale; with 4 levels, 4096 gives
		// (16384 - 1) >> 12 = 3, 1024 gives 0 and 1025 gives 1. The scale must be positive, since
		// 0 gives -1.
		level = (len * scale - 1) >> 12;

		int offsetIndex = level << 1;
		offsetX = spriteData[slot][offsetIndex];
		offsetY = spriteData[slot][offsetIndex + 1];
		Image img = spriteImages[slot][level];
		y += 3;
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.transforms[transform], x + offsetX, y + offsetY, 0);
		return level;
	}

	// fills a rectangle cut to the current clip
	private static void fillClipRect(int x, int y, int w, int h) {

		// get the current clip region
		int sX = graphics.getClipX();
		int eX = sX + graphics.getClipWidth();

		int sY = graphics.getClipY();
		int eY = sY + graphics.getClipHeight();

		// falls outside the clip?
		if ((x >= eX) || (x + w < sX) || (y >= eY) || (y + h < sY)) {
			return;
		}

		// clip where necessary
		if (x < sX) {
			sX -= x;
			x += sX;
			w -= sX;
		}        // cut left edge
		// Trims w to eX - x; with eX 100, x 90 and w 20, w becomes 10.
		if (x + w >= eX) {
			w -= x + w - eX;
		} // cut right edge
		if (y < sY) {
			sY -= y;
			y += sY;
			h -= sY;
		}        // cut top edge
		if (y + h >= eY) {
			h -= y + h - eY;
		} // cut bottom edge
		graphics.fillRect(x, y, w, h);
	}

	// fills a rectangle cut to the play area (0..240, 52..274)
	private static void fillGameRect(int x, int y, int w, int h) {
		int sX = 0, eX = 240;
		int sY = 52, eY = 274;

		if ((x >= eX) || (x + w < sX) || (y >= eY) || (y + h < sY)) {
			return;
		}
		if (x < sX) {
			sX -= x;
			x += sX;
			w -= sX;
		}
		if (x + w >= eX) {
			w -= x + w - eX;
		}
		if (y < sY) {
			sY -= y;
			y += sY;
			h -= sY;
		}
		if (y + h >= eY) {
			h -= y + h - eY;
		}
		graphics.fillRect(x, y, w, h);
	}


	static void drawTriangle(int x, int y, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x, y, x2, y2, x3, y3);
	}

	// returns the position where the line starting at lineStart has to break to fit in maxW
	private static int measureTextFit(String text, int fontIndex, int lineStart, int maxW) {
		int end = 0, lineWidth = 0, pos = lineStart, breakPos = lineStart, wordStart = lineStart;
		pos = lineStart;
		end = text.length();
		boolean inWord = true;
		while ((lineWidth < maxW)) {
			// end of text or line detector
			if (pos == end || (text.charAt(pos) == '\n')) {

				if (inWord) {
					fonts[fontIndex].measureLines(text, wordStart, pos);
				}
				if (lineWidth < maxW || breakPos == lineStart) {
					breakPos = pos;
				}
				break;
			} else if ((text.charAt(pos) == '\\') && ((pos + 1) < end) && ((text.charAt(pos + 1) == '4') || (text.charAt(pos + 1) == '3') || (text.charAt(pos + 1) == '2') || (text.charAt(pos + 1) == '0')
					|| (text.charAt(pos + 1) == '1'))) // detects the escape sequences
			{
				pos += 2;        // skip the escape sequence
			} // end of word detector
			else if (inWord) {
				// A line may break after a space, or after any character from 256 up unless the
				// next one is one of the full-width punctuation marks listed, so those never start
				// a line.
				if ((text.charAt(pos) == ' ') || ((text.charAt(pos) >= 256) && (pos < (text.length() - 1)) && (text.charAt(pos + 1) != '\u3002') && (text.charAt(pos + 1) != '\uff01') && (text.charAt(pos + 1) != '\uff0c') && (text.charAt(pos + 1) != '\uff1a') && (text.charAt(pos + 1) != '\uff1f'))) {
					pos++;
					fonts[fontIndex].measureLines(text, wordStart, pos);
					// measureLines leaves the width of the word in BitmapFont.textWidth.
					if ((lineWidth += BitmapFont.textWidth) >= maxW) {
						if (text.charAt(pos - 1) >= 256) {
							--pos;
						}
						// The first word of a line is kept even when it alone is wider than maxW,
						// so every call moves forward.
						if (breakPos == lineStart) {
							breakPos = pos;
						}
						break;
					} else {
						breakPos = pos;
						inWord = false;
					}
				} else {
					++pos;
				}
			} // space detector
			else if (text.charAt(pos) == ' ') {
				// Leading spaces count with the font's spacing[3] width.
				lineWidth += fonts[fontIndex].spacing[3];
				++pos;
				continue;
			} // init of word
			else {
				wordStart = pos;
				inWord = true;
			}
		}
		return breakPos;
	}

	// line-wraps a UTF-8 byte string; returns the wrapped UTF-8 bytes.
	private static byte[] wrapUtf8Bytes(byte[] src, int fontIndex, int maxW) {
		try {
			String wrapped = wrapText(new String(src, "UTF-8"), fontIndex, maxW);
			return wrapped.getBytes("UTF-8");
		} catch (Exception ex) {
			// Returns null when the text cannot be decoded; callers must check.
			return null;
		}
	}

	private static String wrapText(String txt, int fontIdx, int width) {
		int breakIndex = 0, lineStart = 0;
		int endSize = txt.length();
		String wrappedString = new String(txt);

		for (lineStart = 0; lineStart < endSize; lineStart = breakIndex + 1) {
			breakIndex = measureTextFit(txt, fontIdx, lineStart, width);
			// With no progress and no newline here the loop would never end, so the rest of the
			// text stays on one line.
			if (breakIndex == lineStart && (txt.charAt(breakIndex) != '\n')) {
				breakIndex = endSize;
			}
			if (breakIndex < endSize) {
				// A space or newline at the break is replaced in place, so the length does not
				// change.
				if (wrappedString.charAt(breakIndex) == ' ' || txt.charAt(breakIndex) == '\n') {
					wrappedString = (wrappedString.substring(0, breakIndex)) + '\n' + (wrappedString.substring(breakIndex + 1));
				} else {
					// Inserting grows the string, so txt and endSize follow it to keep the indexes
					// aligned.
					wrappedString = wrappedString.substring(0, breakIndex) + '\n' + wrappedString.substring(breakIndex);
					endSize = wrappedString.length();
					txt = wrappedString;
				}
			}
		}
		return wrappedString;
	}

	private static void drawStringById(int strIndex, int fontIndex, int px, int py, int anchor) {
		fonts[fontIndex].drawText(graphics, DataReader.getString(strIndex), px, py, anchor, false);
	}

	private static void drawString(String str, int fontIndex, int x, int y, int anchor) {
		fonts[0].drawText(graphics, str, x, y, anchor, false);
	}

	// decodes UTF-8 bytes to a String and paints it centred on the screen.
	private static void drawUtf8String(byte[] src, int fontIndex, int x, int y, int anchor) {
		try {
			fonts[fontIndex].drawText(graphics, new String(src, "UTF-8"), 120, y, anchor, false);
		} catch (Exception ex) {
		}
	}

	// decodes UTF-8 bytes to a String, paints it centred and returns the font's result.
	private static int drawUtf8Lines(byte[] utf8Bytes, int fontIndex, int xLeft, int yEnd, int anchor) {
		try {
			return fonts[0].drawMultilineText(graphics, new String(utf8Bytes, "UTF-8"), 120, yEnd, 3);
		} catch (Exception ex) {
			// Returns 0 when the text cannot be decoded.
			return 0;
		}
	}

	private static int drawLines(String toPrint, int fontIndex, int xLeft, int yEnd, int anchor) {
		return fonts[0].drawMultilineText(graphics, toPrint, xLeft, yEnd, anchor);
	}

	private static void saveGame() {
		try {
			// Ints take 4 bytes, little-endian. Single values take one byte and are read back
			// signed, so they must stay within -128..127: 200 reads back as -56.
			byte[] data = new byte[194];
			data[0] = (byte) carPrice;
			data[1] = (byte) (useMetric ? 1 : 0);
			data[2] = (byte) savedByte2;
			data[3] = (byte) bestPos;
			data[4] = (byte) topSpeed;
			data[5] = (byte) totalDistance;
			data[6] = (byte) crashCount;
			data[7] = (byte) savedByte7;
			data[8] = (byte) savedByte8;
			writeInt(data, 9, unlockFlags);
			writeInt(data, 13, unlockedCar);
			writeInt(data, 17, unlockedTrack);
			writeInt(data, 21, trackFlags);
			writeInt(data, 25, unlockProgress);
			writeInt(data, 111, carFlags);
			data[151] = (byte) cheatDifficulty;
			data[152] = (byte) completedCount;
			data[153] = (byte) totalWins;
			writeInt(data, 154, credits);
			data[158] = (byte) maxCars;
			data[159] = (byte) maxTracks;
			data[160] = (byte) cheatTier;
			writeInt(data, 161, playTime);
			data[165] = (byte) bestLap;
			data[166] = (byte) (profileDirty ? 1 : 0);
			data[167] = (byte) bestRaceTime;
			for (int l = 0; l < 8; l++)  {
				data[l + 168] = (byte) itemVariants[l];
			}
			writeInt(data, 176, unlockedCars);
			writeInt(data, 180, unlockedTracks);
			data[103] = (byte) failCount;
			writeInt(data, 107, rewardBits);
			for (int l = 0; l < 8; l++) {
				data[l + 184] = (byte) playerCars[l];
			}
			for (int track = 0; track < 6; track++) {
				writeInt(data, 49 + (track << 2), bestLapTimes[track]);
			}
			for (int track = 0; track < 6; track++) {
				writeInt(data, 73 + (track << 2), bestTimes[track]);
			}
			for (int track = 0; track < 6; track++) {
				data[track + 97] = (byte) LevelData.tracks[track][1][3];
			}
			// two nibbles packed in one byte
			data[192] = (byte) (challengeCar | challengeColor << 4);
			data[193] = (byte) eventScore;
			RecordStore recordStore = RecordStore.openRecordStore("FerrariGT", true);
			// The first record added to a new store gets id 1, so record 1 is the save. Any
			// failure here is dropped without notice.
			if (recordStore.getNumRecords() > 0){
				recordStore.setRecord(1, data, 0, data.length); // update saved data
			}else{
				recordStore.addRecord(data, 0, data.length);    // insert new
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	private static void loadGame() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("FerrariGT", true);
			byte[] data = null;
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
			// No save yet: start from defaults and write them, so record 1 exists from then on.
			if (data == null) {
				rewardBits = 0;
				profileDirty = false;
				saveGame();
			} else {
				carPrice = data[0];
				useMetric = data[1] == 1;
				savedByte2 = data[2];
				bestPos = data[3];
				topSpeed = data[4];
				totalDistance = data[5];
				crashCount = data[6];
				savedByte7 = data[7];
				savedByte8 = data[8];
				unlockFlags = readInt(data, 9);
				unlockedCar = readInt(data, 13);
				unlockedTrack = readInt(data, 17);
				trackFlags = readInt(data, 21);
				unlockProgress = readInt(data, 25);
				carFlags = readInt(data, 111);
				cheatDifficulty = data[151];
				completedCount = data[152];
				totalWins = data[153];
				credits = readInt(data, 154);
				maxCars = data[158];
				maxTracks = data[159];
				cheatTier = data[160];
				playTime = readInt(data, 161);
				bestLap = data[165];
				profileDirty = data[166] == 1;
				bestRaceTime = data[167];
				for (int l = 0; l < 8; l++) {
					itemVariants[l] = data[l + 168];
				}
				rewardBits = readInt(data, 107);
				failCount = data[103];
				for (int track = 0; track < 6; track++) {
					bestLapTimes[track] = readInt(data, 49 + (track << 2));
				}
				for (int track = 0; track < 6; track++) {
					bestTimes[track] = readInt(data, 73 + (track << 2));
				}
				for (int track = 0; track < 6; track++) {
					LevelData.tracks[track][1][3] = data[track + 97];
				}
				unlockedCars = readInt(data, 176);
				unlockedTracks = readInt(data, 180);
				// playerCars is restored only when unlockedCars is positive; otherwise it keeps
				// its current values.
				if (unlockedCars > 0) {
					for (int l = 0; l < 8; l++) {
						playerCars[l] = data[l + 184];
					}
				}
				challengeCar = data[192] & 0xf;
				challengeColor = (data[192] & 0xff) >> 4;
				eventScore = data[193];
			}
			// Set even when there was no save; it stays false only when reading threw.
			dataLoaded = true;
		} catch (Exception ex) {
		}
	}

	// Starts the menus with no award page pending, so the track and car lists open on their usual
	// first pages.
	private static void initMenus() {
		lastTrackAward = -1;
		lastCarAward = -1;
	}

	// erases the saved progress and stores the result
	private static void resetProgress() {
		unlockedCar = 0;
		unlockedTrack = 0;
		unlockProgress = 0;
		savedByte2 = 0;
		bestPos = 0;
		savedSelections[8] = 0;
		for (int index = 0; index < itemVariants.length; index++) {
			itemVariants[index] = 0;
		}
		rewardBits = 0;
		saveGame();
	}

	// writes value little-endian at pos; returns the position after it
	private static int writeInt(byte[] buff, int pos, int value) {
		// 0x12345678 is written as 78 56 34 12.
		buff[pos++] = (byte) (value);
		buff[pos++] = (byte) (value >>> 8);
		buff[pos++] = (byte) (value >>> 16);
		buff[pos++] = (byte) (value >>> 24);
		return pos;
	}

	// reads a little-endian int at pos
	private static int readInt(byte[] buff, int pos) {
		// Each byte is masked with 0xff so its sign does not spread into the higher bits.
		return (buff[pos++] & 0xff) | (buff[pos++] & 0xff) << 8 | (buff[pos++] & 0xff) << 16 | (buff[pos] & 0xff) << 24;
	}

	// reads an actor's record and returns its id
	private static int readCarRecord( int baseID, Actor actor ) {
    	int id = -1;
    	
    	try {
        	DataReader.openResource("/6");
        	
        	DataReader.seek(baseID);

            actor.setPosition(0,0,0,0);
            
        	id = DataReader.readUnsignedByte();
    		DataReader.readUnsignedByte();
    		actor.baseValue = DataReader.readShort() << 12;
    		actor.factor = DataReader.toFixed( DataReader.readShort() / 5, 8 );

    		for (int i = 0; i < 4; i++) {
    			// Converts a stored value into 12-bit fixed point (4096 = 1.0) scaled by 10/36;
    			// e.g. 36 gives (36*4096*10)/36 = 40960, which is 10.0.
    			actor.speeds[i] = ((DataReader.readShort() << 12) * 10) / 36;
    		}
    		
    		actor.topSpeed = actor.speeds[1];
    		
    		int gearSpeedCount = DataReader.readUnsignedByte();
    		// Gear speeds are framed by 0 at the start and topSpeed at the end, so the array always
    		// has gearSpeedCount+2 entries.
    		actor.gearSpeeds = new int[gearSpeedCount+2];
    		actor.gearSpeeds[0] = 0; // start at zero
    		actor.gearSpeeds[gearSpeedCount+1] = actor.topSpeed;
    		for (int i = 0; i < gearSpeedCount; i++) {
    			actor.gearSpeeds[i+1] =  ((DataReader.readShort() << 12) * 10) / 36;
    		}
    		
    		actor.attributes = new short[12];
        	// Byte percent to 12-bit fixed point; e.g. 50 gives (500<<12)/1000 = 2048, which is
        	// 0.5.
    		actor.attributes[0] = (short)(((DataReader.readUnsignedByte() * 10) << 12) / 1000);
    		actor.attributes[1] = (short)(((DataReader.readUnsignedByte() * 10) << 12) / 1000);
    		actor.attributes[2] =  (short)(DataReader.readUnsignedByte() * 100);
    		actor.currentStat =  actor.attributes[2];
    		actor.attributes[4] = (short)DataReader.readUnsignedByte();
    		actor.attributes[5] = (short)DataReader.readUnsignedByte();
    		actor.attributes[6] = (short)DataReader.readUnsignedByte();
    		actor.attributes[7] = (short)DataReader.readUnsignedByte();
    		actor.attributes[8] = (short)DataReader.readUnsignedByte();
    		actor.attributes[9] = (short)(DataReader.readUnsignedByte() * 10);
    		actor.attributes[10] = (short)DataReader.readUnsignedByte();
    		actor.attributes[11] = (short)DataReader.readUnsignedByte();
    		
    		// read or skip chunk data:
    		if (actor.type == 0) {
            	Actor.dataChunks = new byte[6][];
            	for (int i = 0; i < 6; i++) {
            		int len = DataReader.readUnsignedByte();            		
            		Actor.dataChunks[i] = new byte[len*3];
            		if (len > 0) {
            			DataReader.read(Actor.dataChunks[i], 0, len*3);
            		}
            	}
    		} else {
    			for (int i = 0; i < 6; i++) {
            		int len = 3*DataReader.readUnsignedByte();
            		DataReader.skip(len);
    			}
    		}
    		
    		actor.chunkCount = (byte)DataReader.readUnsignedByte();
        } catch ( Exception e ) { }
        return id;
    }
	
	private static void unloadVars( boolean rebuild ) {
		for ( int i = 0; i < objectSprites.length; ++i ) {
			if ( objectSprites[i] != null ) {
				short spriteId = objectSprites[i][0];
				short frameIndex = objectSprites[i][1];
				
				if ( rebuild ) {
					int levelCount = 4;
					if ( spriteId == 17 ) {
						levelCount = 1;
					}
					// Slot is i + 10. Layer sprite 17 uses 1 instead of 4.
					buildScaledFrames( i + 10, spriteId, frameIndex, -1, -1, levelCount );
				} else {
					spriteNeeded[spriteId] = true;
				}
				
				short shadowSpriteId;
				if ( objectShadows[i] != null && (shadowSpriteId = objectShadows[i][0]) >= 0 && !rebuild ) {
					spriteNeeded[shadowSpriteId] = true;
				}
			}
		} // for
		
		// Sprites are cleared only after every layer has been rebuilt in the loop above.
		if ( rebuild ) {
			for ( int i = 0; i < objectSprites.length; ++i ) {
				if ( objectSprites[i] != null ) {
					int spriteId = objectSprites[i][0];
					sprites[spriteId] = null;
				}
				Sprite s;
				if ( objectShadows[i] != null && (s = sprites[objectShadows[i][0]]).frames != null ) {
					s.prepareFrames(0, 0, -1, -1);
					s.createImages();
				}
			}
		}
		
		System.gc();
	}
	
	// mix source and destination color with given opacity
	private static int blendColor( int sourceColor, int destColor, int alpha ) {
		int channelMask = 0xFF0000;
		int result = 0xFF000000;
		
		if ( alpha <= 0 ) {
			return destColor;
		} 
		if ( alpha >= 256 ) {
			return sourceColor;
		}
				
		while ( channelMask > 0 ) {
			// Works on each channel in place without shifting it down. The red product can pass
			// the int range, e.g. 0xFF0000*256 = 0xFF000000, so the next mask is what drops sign
			// bits and carries from the lower channel.
			int mixed = (((sourceColor & channelMask) * alpha) + ((destColor & channelMask) * (256 - alpha))) >> 8;
			mixed &= channelMask;
			result |= mixed;
			channelMask >>= 8;
		}
		// The result is always fully opaque, because result starts at 0xFF000000. E.g. source
		// 0xFF0000, dest 0, alpha 128 gives red (0xFF0000*128)>>8 = 0x7F8000, masked to 0x7F0000,
		// so the result is 0xFF7F0000.
		return result;
	}
	
	// loads sprite by its ID and initiates frames if it is asked for
	private static Sprite createSprite( int spriteID, boolean initFrames, int w, int h ) {
		Sprite spr = new Sprite();
		int sprID = DataReader.spriteIndex(spriteID);
		spr.prepareFrames(sprID,0,0,-1);
		if ( initFrames ) {
			for ( int i = 0; i < spr.paletteCount; ++i ) {
				spr.prepareFrames(i,0,-1,-1);
			}
			spr.createImages();
		}

		return spr;
	}
	
	/**
	 * Loads a sprite only once. A later call with a different initFrames keeps the existing sprite
	 * as it is.
	 */
	private static void ensureSprite( int spriteID, boolean initFrames ) {
		if ( sprites[spriteID] == null ) {
			sprites[spriteID] = createSprite(spriteID,initFrames,0,-1);
		}
	}

	// returns true when loading is done
	private static boolean advancePhase() {
		switch ( loadStep ) {
		case 1: {
			DataReader.openResource( "/3" );
			DataReader.loadStrings( 0 );
			DataReader.closeResource();	
			break; }
		
		case 2: {
			bestTimes = new int[6];
			break; }
			
		case 3: {
			saveGame();
			carSpriteIds = new int[carCount];
			DataReader.openResource( "/6" );
			loadSubStep = 0;
			break; }

		case 4: {
			if ( loadSubStep < carCount ) {
				DataReader.seek(characterTable[loadSubStep][0]);
				carSpriteIds[loadSubStep] = DataReader.readUnsignedByte();
    		
				// Skips the fields that readCarRecord reads after the id: one byte, two shorts
				// and four shorts, 1+4+8 = 13 bytes.
				DataReader.skip( 13 );
    		
				// gearSpeedCount shorts of gear speeds, then 11 stat bytes.
				DataReader.skip( DataReader.readUnsignedByte()*2 + 11 ); 
    		
				// skip chunk data
				for (int j = 0; j < 6; j++) {
					DataReader.skip(3*DataReader.readUnsignedByte());
				}
    		
				DataReader.readUnsignedByte();
				int nFrm = DataReader.readUnsignedByte(); 
				for (int j = 0; j < nFrm; j++) {
					DataReader.readUnsignedByte();
				}
				
				// Stepping back here is undone by the increment at the end, so this phase repeats
				// once per call until all events are read.
				--loadStep;
				++loadSubStep;
			} else {
				DataReader.closeResource();
			}
			break; }

		case 5: {
			DataReader.openResource( "/4" );
			break; }
		
		case 6: {
			images[TRACK_MAP_IMAGE] = DataReader.loadImage( TRACK_MAP_IMAGE );
			break; }
			
		case 7: {
			images[29] = DataReader.loadImage( 29 );
			break; }
			
		case 9: {
			DataReader.openResource( "/5" );
			break; }
			
		case 10: {
			if ( loadSubStep < carCount ) { 
				--loadStep; 
				++loadSubStep;
			} else {
				loadSubStep = 0;
			}
			break; }
			
		case 11: {
			if ( loadSubStep < carCount ) {
				ensureSprite( characterTable[loadSubStep][2], false );
				++loadSubStep;
				--loadStep;
			} else {
				loadSubStep = 0;
			}
			break; }

		case 12: {
			ensureSprite( 24, true );
			break; }
			
		case 13: {
			for ( int i = 21; i < 28; ++i ) {
				// Sprite 22 gets only frames 0 and 1 configured, not all of its frames.
				if ( i == 22 ) {
					ensureSprite( i, false );
					sprites[i].prepareFrames( 0,0,-1,-1 );
					sprites[i].prepareFrames( 1,12,17,-1 );
					sprites[i].createImages();
				} else {
					ensureSprite( i, true );
				}
			}
			break; }
		
		case 14: {
			Math.max( Math.max( 0, carCount ), lastTrackOrderIndex );
			break; }
		
		case 15: {
			levelBytes = new byte[trackOrderCount][][];
		    stageTable = new int[trackOrderCount][][];
			DataReader.openResource( "/2" );
			for ( int i = 0; i < trackOrderCount; ++i ) {
				DataReader.seek( trackOrder[i][0] );

				int n = DataReader.readUnsignedByte();
	        	levelBytes[i] = new byte[n][32];
	        	stageTable[i] = new int[n][10];
				for ( int stageIndex = 0; stageIndex < n; ++stageIndex ) {
					stageTable[i][stageIndex][0] = DataReader.readUnsignedByte();
					stageTable[i][stageIndex][6] = DataReader.readShort();
					stageTable[i][stageIndex][7] = DataReader.readShort();
					stageTable[i][stageIndex][8] = DataReader.readShort();
					stageTable[i][stageIndex][1] = DataReader.readUnsignedByte();
					stageTable[i][stageIndex][9] = DataReader.readUnsignedByte();
					stageTable[i][stageIndex][2] = DataReader.readUnsignedByte();
					stageTable[i][stageIndex][3] = DataReader.readShort();
					stageTable[i][stageIndex][4] = DataReader.readUnsignedByte();
					stageTable[i][stageIndex][5] = DataReader.readUnsignedByte();
					DataReader.read(levelBytes[i][stageIndex], 0, 32);
					DataReader.skip(DataReader.readUnsignedByte()*5);

					DataReader.skip(DataReader.readShort()<<1);

					// Type 3 stages keep fields 6 to 8 scaled by 1000.
					if ( stageTable[i][stageIndex][0] == 3 ) {
						stageTable[i][stageIndex][6] *= 1000;
						stageTable[i][stageIndex][7] *= 1000;
						stageTable[i][stageIndex][8] *= 1000;
					}
				}
			} // for
			DataReader.closeResource();
			break; }
			
		case 16: {
			DataReader.openResource( "/7" );
			
			DataReader.loadEntry( 0 );
			DataReader.loadEntry( 9 );
			DataReader.loadEntry( 7 );
			
			DataReader.closeResource();
			break; }

		case 17: {
			// Preparation is skipped when the next state is 38.
			if ( nextState != 38 ) {
				DataReader.prepare(0,0);
			}
			applySoundSetting();
			break; }

		case 37: {
			DataReader.openResource( "/5" );
			break; }
			
		case 38: {
			ensureSprite( 23, true );
			DataReader.closeResource();
			break; }

		case 39: {
			DataReader.openResource( "/4" );
			break; }
			
		case 40: {
			images[23] = DataReader.loadImage( 23 );
			break; }
			
		case 41: {
			images[24] = DataReader.loadImage( 24 );
			break; }
			
		case 42: {
			images[25] = DataReader.loadImage( 25 );
			break; }
			
		case 43: {
			images[26] = DataReader.loadImage( 26 );
			break; }
			
		case 44: {
			images[27] = DataReader.loadImage( 27 );
			break; }

		case 45: {
			images[28] = DataReader.loadImage( 28 );
			DataReader.closeResource();
			message = "";
			++loadStep;
			System.gc( );
			// Returns early so the final increment is not applied twice.
			return true; }

		default:
			break;
		}

		++loadStep;
		System.gc( );
		return false;
	}

	// frees buffers, sprites, images and loaded data
	private static void releaseAll() {
		backGraphics = null;
		backBuffer = null;
		// Clears indexes 0 to 30, so sprites and images need at least 31 entries.
		for ( int i = 0; i < 31; ++i ) {
			if ( sprites[i] != null ) {
				sprites[i].release();
			}
			sprites[i] = null;
		}
		for ( int i = 23; i < 31; ++i ) {
			images[i] = null;
		}
		if ( sprites[23] != null ) {
			sprites[23].release();
			sprites[23] = null;
		}
		for ( int i = 23; i < 29; ++i ) {
			images[i] = null;
		}
		DataReader.releaseSection( 0 );
		DataReader.unloadBank( 0 );
		DataReader.unloadResource( 0 );
		DataReader.unloadResource( 9 );
		DataReader.unloadResource( 7 );
		levelBytes = null;
		carSpriteIds = null;
		DataReader.releaseAll();
		creditsLine = null;
	}

    // Clears what the previous race left before the loader reads the next track.
    private static void beginLoading() {
        levelLoaded = false;
        loadSubStep = 0;
    }

    // Runs one step of level loading; returns true once loading is finished.
    private static boolean loadRaceStep() {
        // Each call runs one step and then advances loadStep at the bottom. A step that must run
        // again decrements loadStep first, so the shared increment brings it back to the same
        // step. Only step 23 returns true.
        switch (loadStep) {
            case 1:
                {
                    beginLoading();
                    // 31 flags, one per sprite slot, matching the bound used in step 13.
                    spriteNeeded = new boolean[31];
                    DataReader.openResource("/3");
                    DataReader.loadStrings(1);
                    break;
                }
            case 2:
                {
                    DataReader.openResource("/7");
                    // Levels 0 and 5 share theme 3. Any level not listed falls back to theme 1.
                    switch (trackIndex) {
                        case 0:
                        case 5:
                            themeIndex = 3;
                            break;
                        case 1:
                        case 2:
                            themeIndex = 1;
                            break;
                        case 3:
                            themeIndex = 4;
                            break;
                        case 4:
                            themeIndex = 2;
                            break;
                        default:
                            themeIndex = 1;
                            break;
                    }
                    DataReader.loadEntry(themeIndex);
                    DataReader.loadEntry(5);
                    DataReader.loadEntry(6);
                    DataReader.loadEntry(11);
                    DataReader.loadEntry(10);
                    DataReader.loadEntry(7);
                    DataReader.prepare(themeIndex, 0);
                    // Pools are sized here: 6 spawn slots, 7 trail slots, and 6 rows of front and
                    // back lists holding 10 actors each.
                    sliceSegment = new int[6];
                    sliceX = new int[7];
                    sliceDepth = new int[7];
                    sliceHeight = new int[7];
                    sliceDirX = new int[6];
                    sliceDirY = new int[6];
                    sliceDirZ = new int[6];
                    sliceScale = new int[7];
                    clipTop = new int[6];
                    clipLeft = new int[7];
                    clipWidth = new int[7];
                    sliceActorCounts = new short[6];
                    sliceActors = new Actor[6][10];
                    shadowActorCounts = new short[6];
                    shadowActors = new Actor[6][10];
                    sliceScreenX = new int[7];
                    sliceScreenY = new int[7];
                    sliceScreenWidth = new int[7];
                    break;
                }
            case 3:
                {
                    try {
                        DataReader.openResource("/2");
                        DataReader.seek(trackIndex);
                        int recordCount = DataReader.readUnsignedByte();
                        int skippedListCount = 0;
                        // Every record is read to keep the stream in step with the file layout.
                        // Only record 0 keeps its list count and its segmentObjects; the other
                        // records are skipped over.
                        for (int record = 0; record < recordCount; record++) {
                            /**
                             * Reads and skips must stay in exactly this order and width. One byte
                             * off shifts every value read after it.
                             */
                            DataReader.skip(7);
                            if (record == 0) {
                                skippedListCount = DataReader.readUnsignedByte();
                            } else {
                                DataReader.readUnsignedByte();
                            }
                            DataReader.skip(38);
                            /**
                             * A byte gives the number of 5-byte entries to skip.
                             */
                            DataReader.skip(DataReader.readUnsignedByte() * 5);
                            int objectCount = DataReader.readShort();
                            if (record == 0) {
                                segmentObjects = new short[objectCount];
                                for (int index = 0; index < objectCount; index++) {
                                    segmentObjects[index] = (short) DataReader.readShort();
                                }
                            } else {
                                // objectCount shorts of 2 bytes each.
                                DataReader.skip(objectCount << 1);
                            }
                        }
                        // colours are stored as three bytes and made opaque
                        (levelConfig = new int[7])[0] = DataReader.readUnsignedByte();
                        levelConfig[1] = DataReader.readUnsignedByte();
                        backgroundBaseY = 0 + DataReader.readUnsignedByte();
                        backdropBaseY = 0 + DataReader.readUnsignedByte();
                        backgroundParallax = DataReader.readUnsignedByte();
                        backdropParallax = DataReader.readUnsignedByte();
                        topColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        // These three bytes are read only to move past them. The same holds for
                        // the other bare reads below.
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        wideStripFogColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        groundFogColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        sceneryFogColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        fogStart = DataReader.readShort();
                        levelConfig[2] = DataReader.readUnsignedByte();
                        levelConfig[3] = DataReader.readUnsignedByte();
                        levelConfig[4] = DataReader.readShort();
                        levelConfig[5] = DataReader.readShort();
                        levelConfig[6] = DataReader.readShort();
                        groundColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        groundAltColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        roadHalfWidth = DataReader.readShort();
                        roadDepth = DataReader.readShort();
                        speedLineColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        speedLineAltColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        byte laneInfo;
                        // high bits hold the lane count, low bits the mask of active lanes
                        laneCount = (byte) (((laneInfo = (byte) DataReader.readUnsignedByte()) & 0x70) >> 4);
                        laneMask = (byte) (laneInfo & 0xf);
                        // Lanes are laid out symmetrically around 0 across twice the road width.
                        // For example, roadHalfWidth 300 and 3 lanes give laneWidth 200 and
                        // firstLaneOffset -300 + 100 = -200, so lane centres sit at -200, 0 and
                        // 200.
                        firstLaneOffset = -((laneWidth = (roadHalfWidth << 1) / laneCount) * laneCount) / 2 + laneWidth / 2;
                        activeLaneCount = 0;
                        // Counts the set bits of the mask that fall below laneCount. Mask 0101
                        // with 3 lanes gives 2.
                        for (int lane = 0; lane < laneCount; lane++) {
                            if ((laneMask >> lane & 1) == 1) {
                                activeLaneCount++;
                            }
                        }
                        bottomColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        shadowColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        // 255 is stored as -1 and means no decoration.
                        if ((decorationIndex = DataReader.readUnsignedByte()) == 255) {
                            decorationIndex = -1;
                        }
                        gantryLowerColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        gantryUpperColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        gantryLowerAltColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        gantryUpperAltColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        gantryPostColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        gantryBeamHeight = DataReader.readShort();
                        gantryCrossbarHeight = DataReader.readShort();
                        gantryPostWidth = DataReader.readShort();
                        sideWallColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        sideWallAltColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        billboardOffset = DataReader.readShort();
                        billboardFrontShade = DataReader.readUnsignedByte();
                        billboardLeftShade = DataReader.readUnsignedByte();
                        billboardRightTint = DataReader.readUnsignedByte();
                        // When the count is zero, the three key arrays are null, and readers must
                        // allow for that.
                        if ((billboardCount = DataReader.readUnsignedByte()) != 0) {
                            billboardColors = new int[billboardCount];
                            billboardWidths = new short[billboardCount];
                            billboardHeights = new short[billboardCount];
                            for (int key = 0; key < billboardCount; key++) {
                                billboardColors[key] = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                                billboardWidths[key] = (short) DataReader.readShort();
                                billboardHeights[key] = (short) DataReader.readShort();
                            }
                        } else {
                            billboardColors = null;
                            billboardWidths = null;
                            billboardHeights = null;
                        }
                        int objectTypeCount;
                        // When the count is not positive, the object arrays are not reassigned and
                        // keep whatever they held before.
                        if ((objectTypeCount = DataReader.readShort()) > 0) {
                            objectWidths = new int[objectTypeCount];
                            objectHeights = new int[objectTypeCount];
                            objectSprites = new short[objectTypeCount][];
                            objectShadows = new short[objectTypeCount][];
                            for (int type = 0; type < objectTypeCount; type++) {
                                // 255 marks a missing entry
                                int rawSprite;
                                int spriteId = (rawSprite = DataReader.readUnsignedByte()) == 255 ? -1 : rawSprite;
                                int rawAnimation;
                                int animationId = (rawAnimation = DataReader.readUnsignedByte()) == 255 ? -1 : rawAnimation;
                                int rawShadowSprite;
                                int shadowSpriteId = (rawShadowSprite = DataReader.readUnsignedByte()) == 255 ? -1 : rawShadowSprite;
                                int rawShadowAnimation;
                                int shadowAnimationId = (rawShadowAnimation = DataReader.readUnsignedByte()) == 255 ? -1 : rawShadowAnimation;
                                // An entry is filled only when both ids are present. Otherwise
                                // objectSprites[type] stays null, and the same rule applies to
                                // shadows.
                                if (spriteId >= 0 && animationId >= 0) {
                                    objectSprites[type] = new short[2];
                                    objectSprites[type][0] = (short) spriteId;
                                    objectSprites[type][1] = (short) animationId;
                                }
                                if (shadowSpriteId >= 0 && shadowAnimationId >= 0) {
                                    objectShadows[type] = new short[3];
                                    objectShadows[type][0] = (short) shadowSpriteId;
                                    objectShadows[type][1] = (short) shadowAnimationId;
                                    // The third shadow element always starts at 0 here.
                                    objectShadows[type][2] = 0;
                                }
                                objectWidths[type] = DataReader.readShort();
                                objectHeights[type] = DataReader.readShort();
                            }
                        }
                        if ((shapeCount = DataReader.readShort()) > 0) {
                            shapePartCounts = new byte[shapeCount];
                            shapeParts = new short[shapeCount][][];
                            shapeOutlines = new short[shapeCount][];
                            for (int shape = 0; shape < shapeCount; shape++) {
                                int pointCount;
                                // A shape with no points keeps a null outline.
                                if ((pointCount = DataReader.readUnsignedByte()) > 0) {
                                    shapeOutlines[shape] = new short[pointCount << 1];
                                    for (int coord = 0; coord < shapeOutlines[shape].length; coord++) {
                                        shapeOutlines[shape][coord] = (short) DataReader.readShort();
                                    }
                                }
                                shapePartCounts[shape] = (byte) DataReader.readUnsignedByte();
                                // Element 0 of each part holds its kind. Kind 0 carries three
                                // bytes, kinds 1 and 3 four shorts, and kind 2 six shorts. Any
                                // other kind reads nothing and leaves the part null.
                                shapeParts[shape] = new short[shapePartCounts[shape]][];
                                for (int part = 0; part < shapePartCounts[shape]; part++) {
                                    byte partKind;
                                    if ((partKind = (byte) DataReader.readUnsignedByte()) == 0) {
                                        shapeParts[shape][part] = new short[4];
                                        shapeParts[shape][part][0] = partKind;
                                        shapeParts[shape][part][1] = (short) DataReader.readUnsignedByte();
                                        shapeParts[shape][part][2] = (short) DataReader.readUnsignedByte();
                                        shapeParts[shape][part][3] = (short) DataReader.readUnsignedByte();
                                    } else if (partKind == 1) {
                                        shapeParts[shape][part] = new short[5];
                                        shapeParts[shape][part][0] = partKind;
                                        shapeParts[shape][part][1] = (short) DataReader.readShort();
                                        shapeParts[shape][part][2] = (short) DataReader.readShort();
                                        shapeParts[shape][part][3] = (short) DataReader.readShort();
                                        shapeParts[shape][part][4] = (short) DataReader.readShort();
                                    } else if (partKind == 2) {
                                        shapeParts[shape][part] = new short[7];
                                        shapeParts[shape][part][0] = partKind;
                                        shapeParts[shape][part][1] = (short) DataReader.readShort();
                                        shapeParts[shape][part][2] = (short) DataReader.readShort();
                                        shapeParts[shape][part][3] = (short) DataReader.readShort();
                                        shapeParts[shape][part][4] = (short) DataReader.readShort();
                                        shapeParts[shape][part][5] = (short) DataReader.readShort();
                                        shapeParts[shape][part][6] = (short) DataReader.readShort();
                                    } else if (partKind == 3) {
                                        shapeParts[shape][part] = new short[5];
                                        shapeParts[shape][part][0] = partKind;
                                        shapeParts[shape][part][1] = (short) DataReader.readShort();
                                        shapeParts[shape][part][2] = (short) DataReader.readShort();
                                        shapeParts[shape][part][3] = (short) DataReader.readShort();
                                        shapeParts[shape][part][4] = (short) DataReader.readShort();
                                    }
                                }
                            }
                        }
                        if ((propCount = DataReader.readShort()) > 0) {
                            propDistances = new int[propCount];
                            propSideMasks = new byte[propCount];
                            propColors = new int[propCount][2];
                            for (int prop = 0; prop < propCount; prop++) {
                                propDistances[prop] = DataReader.readShort();
                                propSideMasks[prop] = (byte) DataReader.readUnsignedByte();
                                for (int colorIndex = 0; colorIndex < 2; colorIndex++) {
                                    propColors[prop][colorIndex] = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                                }
                            }
                        }
                        if ((placementCount = DataReader.readShort()) > 0) {
                            placementTypes = new byte[placementCount];
                            placementValues = new short[placementCount];
                            for (int placement = 0; placement < placementCount; placement++) {
                                placementTypes[placement] = (byte) DataReader.readUnsignedByte();
                                placementValues[placement] = (short) DataReader.readShort();
                            }
                        }
                        // Eight reusable two-element points, replaced whenever a level loads.
                        Actor.points = new int[8][];
                        for (int point = 0; point < 8; point++) {
                            Actor.points[point] = new int[2];
                        }
                        // One unused byte sits between the placements and the segment lists.
                        DataReader.readUnsignedByte();
                        // Each skipped list starts with a short count followed by 5 bytes per
                        // entry. segmentCount is overwritten by the real count read next.
                        for (int list = 0; list < skippedListCount; list++) {
                            DataReader.skip((segmentCount = DataReader.readShort()) * 5);
                        }
                        segmentCurve = new int[segmentCount = DataReader.readShort()];
                        segmentPitch = new int[segmentCount];
                        cellFlags = new byte[segmentCount];
                        for (int segment = 0; segment < segmentCount; segment++) {
                            // two signed 5-bit angles and 6 flag bits packed in one short
                            int packed;
                            int curveX;
                            // A 5-bit field above 15 is negative in two's complement, so 16..31
                            // become -16..-1.
                            if ((curveX = (packed = DataReader.readShort()) >> 11 & 0x1f) > 15) {
                                curveX -= 32;
                            }
                            // Scales degrees so that a full turn is 2048 units. For example, 9
                            // gives 18432 / 360 = 51, and -16 gives -91.
                            segmentCurve[segment] = (curveX << 11) / 360;
                            int curveY;
                            if ((curveY = packed >> 6 & 0x1f) > 15) {
                                curveY -= 32;
                            }
                            segmentPitch[segment] = (curveY << 11) / 360;
                            // The low 6 bits are kept as the segment's flags.
                            cellFlags[segment] = (byte) (packed & 0x3f);
                        }
                        pickupCount = 0;
                        animatedCount = 0;
                        // Each segment adds at most one pickup and one animated object, so
                        // segmentCount bounds both buffers. They are trimmed to exact length
                        // below.
                        int[] pickupStateBuffer = new int[segmentCount];
                        int[] pickupSegmentBuffer = new int[segmentCount];
                        int[] pickupIdBuffer = new int[segmentCount];
                        int[] animatedStateBuffer = new int[segmentCount];
                        int[] animatedSegmentBuffer = new int[segmentCount];
                        int[] animatedIdBuffer = new int[segmentCount];
                        // segmentObjects comes from record 0 and is indexed by segment, so its
                        // length must be at least segmentCount.
                        for (int segment = 0; segment < segmentCount; segment++) {
                            short fallbackObject = (short) DataReader.readShort();
                            // A zero entry from record 0 is replaced by the segment's own value
                            // read here.
                            if (segmentObjects[segment] == 0) {
                                segmentObjects[segment] = fallbackObject;
                            }
                            // A top nibble of 1 marks a pickup, and the low 11 bits are its id.
                            if ((segmentObjects[segment] & 0xf000) == 4096) {
                                pickupStateBuffer[pickupCount] = 0;
                                pickupSegmentBuffer[pickupCount] = segment;
                                pickupIdBuffer[pickupCount] = segmentObjects[segment] & 0x7ff;
                                pickupCount++;
                            }
                            // A top nibble of 4 marks a placement. Its id picks a type from
                            // placementTypes, and that type's sprite entry must be present.
                            if ((segmentObjects[segment] & 0xf000) == 16384) {
                                int objectType = placementTypes[segmentObjects[segment] & 0x7ff] & 0xff;
                                // Only placements whose animation id is 3 are tracked as animated.
                                if (objectSprites[objectType][1] == 3) {
                                    animatedStateBuffer[animatedCount] = 0;
                                    animatedSegmentBuffer[animatedCount] = segment;
                                    animatedIdBuffer[animatedCount] = segmentObjects[segment] & 0x7ff;
                                    animatedCount++;
                                }
                            }
                        }
                        pickupStates = new int[pickupCount];
                        pickupSegments = new int[pickupCount];
                        pickupIds = new int[pickupCount];
                        for (int pickup = 0; pickup < pickupCount; pickup++) {
                            pickupStates[pickup] = pickupStateBuffer[pickup];
                            pickupSegments[pickup] = pickupSegmentBuffer[pickup];
                            pickupIds[pickup] = pickupIdBuffer[pickup];
                        }
                        animatedStates = new int[animatedCount];
                        animatedSegments = new int[animatedCount];
                        animatedIds = new int[animatedCount];
                        for (int animated = 0; animated < animatedCount; animated++) {
                            animatedStates[animated] = animatedStateBuffer[animated];
                            animatedSegments[animated] = animatedSegmentBuffer[animated];
                            animatedIds[animated] = animatedIdBuffer[animated];
                        }
                        segmentTerrain = new byte[segmentCount];
                        for (int segment = 0; segment < segmentCount; segment++) {
                            segmentTerrain[segment] = (byte) DataReader.readUnsignedByte();
                        }
                        // Ten slots are reserved beyond the object types read above.
                        spriteImages = new Image[objectTypeCount + 10][];
                        spriteData = new byte[objectTypeCount + 10][];
                        levelLoaded = true;
                        countdown = 10000;
                        (cameraDistanceByView = new int[4])[0] = 310;
                        cameraDistanceByView[1] = 310;
                        cameraDistanceByView[2] = 290;
                        cameraDistanceByView[3] = 280;
                        (cameraHeightByView = new int[4])[0] = 188;
                        cameraHeightByView[1] = 188;
                        cameraHeightByView[2] = 120;
                        cameraHeightByView[3] = 115;
                        (cameraZByView = new int[4])[0] = 0;
                        cameraZByView[1] = 0;
                        cameraZByView[2] = 10;
                        cameraZByView[3] = 20;
                        DataReader.closeResource();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
            case 4:
                {
                    DataReader.openResource("/4");
                    // Entries 0 and 1 of levelConfig give the background image and the background
                    // sprite.
                    backgroundImage = DataReader.loadImage(levelConfig[0]);
                    backdropScene = createSprite(levelConfig[1], true, 0, -1);
                    texturePixels = new int[1024];
                    textureImages = new Image[2];
                    // One row of 103 strips for each of the two textures.
                    tileImages = new Image[2][103];
                    loadSubStep = 0;
                    break;
                }
            case 5:
                textureImages[loadSubStep] = DataReader.loadImage(levelConfig[2 + loadSubStep]);
                if (++loadSubStep < 2) {
                    // This makes step 5 run twice, reading texture entries levelConfig[2] and
                    // levelConfig[3] into slots 0 and 1.
                    loadStep--;
                    break;
                }
                loadSubStep = 0;
                break;
            case 6:
                {
                    // builds the fogged, perspective-scaled ground strips from a 64x16 texture
                    int texture = loadSubStep++;
                    // Copies the 64x16 texture into texturePixels, which was sized 1024 = 64 * 16
                    // in step 4.
                    shiftImageRows(textureImages[texture], texturePixels, 0, 64, 0, 0, 64, 16);
                    // Only the pixel copy is needed from here on, so the source image is released
                    // before the strips are built.
                    textureImages[texture] = null;
                    System.gc();
                    Image[] strips = tileImages[texture];
                    int narrowTintWidth = levelConfig[5];
                    int wideTintWidth = levelConfig[6];
                    int textureScale = levelConfig[4];
                    int stripIndex = 0;
                    // Widths run from 22 to 838 in steps of 8, which gives (838 - 22) / 8 + 1 =
                    // 103 strips. That count must match the 103 slots in tileImages and
                    // stripLaneWidths.
                    for (int width = 22; width <= 838; width += 8) {
                        int fogAmount = 0;
                        int fogColor = 0;
                        if (width >= wideTintWidth) {
                            // The wide-strip tint ramps from 0 at wideTintWidth to 256 at width 838.
                            // For example, with wideTintWidth 438 and width 638: (200 << 8) / 400 =
                            // 128, an even mix.
                            fogAmount = (width - wideTintWidth << 8) / (838 - wideTintWidth);
                            fogColor = wideStripFogColor;
                        } else if (width <= narrowTintWidth) {
                            // Both operands are negative here, so the amount is positive. It is
                            // 256 at width 22 and falls to 0 at narrowTintWidth. For example, with
                            // narrowTintWidth 102 and width 62: (-40 << 8) / -80 = 128.
                            fogAmount = (width - narrowTintWidth << 8) / (22 - narrowTintWidth);
                            fogColor = groundFogColor;
                        }
                        // Narrower strips are farther away. Width 22 gives distance 11636 and
                        // width 838 gives 305. The texture row is distance * 15 / textureScale,
                        // taken modulo 16, so each strip samples its own row pair.
                        int rowOffset = 256000 / width * 15 / textureScale % 16;
                        // The step is in 8.8 fixed point. Half the strip, width / 2 columns,
                        // times 32768 / width comes to about 16384, which is 64 << 8. So each
                        // half spans the full 64-texel row. Width 22 gives step 1489 over 11
                        // columns.
                        int step = 32768 / width;
                        for (int row = 0; row < 2; row++) {
                            int sourceRow;
                            // Wraps the second row back into 0..15 when rowOffset is 15.
                            for (sourceRow = rowOffset + row; sourceRow >= 16; sourceRow -= 16) {}
                            int position = sourceRow * 64 << 8;
                            int targetOffset = row * width;
                            for (int column = 0; column < width >> 1; column++) {
                                int pixel = texturePixels[position >> 8];
                                // The last texel of a row is not blended with its right neighbour.
                                // That neighbour would be the first texel of the next row.
                                if (((position >> 8) + 1) % 64 != 0) {
                                    pixel = blendColor(texturePixels[(position >> 8) + 1], pixel, position & 0xff);
                                }
                                int fogged = blendColor(fogColor, pixel, fogAmount);
                                // the strip is mirrored around its centre
                                rgbBuffer[targetOffset + column] = fogged;
                                rgbBuffer[targetOffset + (width - column - 1)] = fogged;
                                position += step;
                            }
                        }
                        // rgbBuffer is written as a width-by-2 block, so it must hold at least 2 *
                        // 838 = 1676 ints. The image is created without alpha, so every strip is
                        // opaque.
                        strips[stripIndex++] = Image.createRGBImage(rgbBuffer, width, 2, false);
                    }
                    if (loadSubStep < 2) {
                        // This runs step 6 a second time for texture 1. After that, loadSubStep is
                        // 2 and loading moves on to step 7.
                        loadStep--;
                    }
                    break;
                }
            case 7:
                // Records each strip's width divided by laneCount, using texture 0's strips only.
                // Slots with no strip stay 0.
                stripLaneWidths = new short[103];
                for (int strip = 0; strip < 103; strip++) {
                    if (tileImages[0][strip] != null) {
                        stripLaneWidths[strip] = (short) (tileImages[0][strip].getWidth() / laneCount);
                    }
                }
                // levelConfig and texturePixels are released here, so no later step may read them.
                levelConfig = null;
                texturePixels = null;
                System.gc();
                break;
            case 8:
                DataReader.closeResource();
                break;
            case 9:
                unloadVars(false);
                break;
            case 10:
                spriteNeeded[3] = true;
                spriteNeeded[4] = true;
                spriteNeeded[28] = true;
                spriteNeeded[29] = true;
                break;
            case 11:
                spriteNeeded[20] = true;
                spriteNeeded[24] = true;
                break;
            case 12:
                {
                    player = new Actor(0);
                    // readCarRecord returns the slot index for the selected character, and that
                    // slot is marked so step 13 loads it.
                    playerSpriteIndex = readCarRecord(characterTable[gameSettings[0]][0], player);
                    spriteNeeded[playerSpriteIndex] = true;
                    opponents = new Actor[2];
                    for (int index = 0; index < 2; index++) {
                        opponents[index] = new Actor(4);
                    }
                    if (opponentEnabled) {
                        spriteNeeded[2] = true;
                        (rival = new Actor(2)).attributes = new short[12];
                        rival.attributes[6] = 95;
                        rival.attributes[9] = 160;
                    }
                    if (ghostEnabled) {
                        (ghost = new Actor(1)).copyFrom(player);
                        ghost.attributes[9] /= 2;
                    }
                    System.gc();
                    loadSubStep = 0;
                    DataReader.openResource("/5");
                    break;
                }
            case 13:
                // Skips slots nobody marked. Each pass loads one slot and then repeats the step,
                // until all 31 slots have been checked.
                while (loadSubStep < 31 && !spriteNeeded[loadSubStep]) {
                    loadSubStep++;
                }
                if (loadSubStep < 31) {
                    // Slots 24, 28 and 29 are loaded with the true flag and get their images
                    // created straight away.
                    if (loadSubStep != 28 && loadSubStep != 29 && loadSubStep != 24) {
                        ensureSprite(loadSubStep, false);
                    } else {
                        ensureSprite(loadSubStep, true);
                        sprites[loadSubStep].createImages();
                    }
                    loadSubStep++;
                    loadStep--;
                    break;
                }
                loadSubStep = 0;
                DataReader.closeResource();
                break;
            case 14:
                sprites[4].prepareFrames(0, 8, -1, -1);
                // Every pixel with any alpha becomes the level's shadow colour, and fully
                // transparent pixels are left alone. This relies on prepareFrames having just
                // filled frame 0.
                for (int pixel = 0; pixel < sprites[4].framePixels[0].length; pixel++) {
                    if ((sprites[4].framePixels[0][pixel] & ~0xffffff) != 0) {
                        sprites[4].framePixels[0][pixel] = shadowColor;
                    }
                }
                sprites[3].prepareFrames(0, 0, -1, -1);
                sprites[3].createImages();
                // Sprite 4 is prepared a second time after the recolour, this time with 7 as its
                // third argument.
                sprites[4].prepareFrames(0, 0, 7, -1);
                sprites[4].createImages();
                break;
            case 15:
                sprites[20].prepareFrames(0, 0, -1, -1);
                sprites[20].createImages();
                break;
            case 16:
                // The shared Actor sprites are assigned only after slots 3, 4, 20 and the player's
                // slot have been prepared in the steps above.
                sceneSprite = sprites[20];
                Actor.playerSprite = sprites[playerSpriteIndex];
                Actor.markerSprite = sprites[3];
                Actor.shadowSprite = sprites[4];
                break;
            case 17:
                if (ghostEnabled) {
                    int variant;
                    // pick a variant other than the current one when there is a choice
                    while ((variant = DataReader.randomRange(0, sprites[playerSpriteIndex].paletteCount)) == carColor && variantCount > 1) {}
                    sprites[playerSpriteIndex].setPalette(variant);
                    int firstFrame = sprites[playerSpriteIndex].getFrameIndex(2, 0);
                    buildScaledFrames(0, playerSpriteIndex, firstFrame, -1, -1, 4);
                    int secondFrame = sprites[playerSpriteIndex].getFrameIndex(1, 0);
                    buildScaledFrames(1, playerSpriteIndex, secondFrame, -1, -1, 1);
                }
                loadSubStep = 0;
                break;
            case 18:
                // Step 18 runs twice and does nothing else.
                if (++loadSubStep < 2) {
                    loadStep--;
                }
                break;
            case 19:
                {
                    Sprite playerSprite = sprites[playerSpriteIndex];
                    // Step 17 may have switched the player sprite to a random variant. This step
                    // sets it back to carColor before building the images that stay.
                    playerSprite.palette = carColor;
                    playerSprite.prepareFrames(carColor, 0, -1, -1);
                    playerSprite.createImages();
                    break;
                }
            case 20:
                if (opponentEnabled) {
                    buildScaledFrames(3, 2, 2, -1, -1, 3);
                    buildScaledFrames(2, 2, 1, -1, -1, 3);
                    // Slot 2 is dropped once both calls that take it as their second argument have
                    // run.
                    sprites[2] = null;
                }
                System.gc();
                break;
            case 21:
                buildScaledFrames(5, 4, 1, -1, -1, 1);
                unloadVars(true);
                break;
            case 22:
                // The 236x55 HUD image and its graphics are created once here and drawn
                // immediately.
                messageGraphics = (messageImage = Image.createImage(236, 55)).getGraphics();
                hudState = new int[1];
                initLevelState();
                break;
            case 23:
                // The load-only flags are released and the status text cleared before loading
                // reports that it is finished.
                spriteNeeded = null;
                message = "";
                System.gc();
                return true;
            default:
                break;
        }
        // Every step that breaks out of the switch ends here. This includes step 3 when it catches
        // an exception, so loading always moves on to the next step.
        loadStep++;
        System.gc();
        return false;
    }

    private static void freeRaceResources() {
        levelConfig = null;
        hudMode = 0;
        DataReader.releaseSection(0);
        DataReader.unloadBank(0);
        DataReader.unloadResource(themeIndex);
        DataReader.unloadResource(5);
        DataReader.unloadResource(6);
        DataReader.unloadResource(11);
        DataReader.unloadResource(10);
        DataReader.unloadResource(7);
        sliceSegment = null;
        sliceX = null;
        sliceDepth = null;
        sliceHeight = null;
        sliceDirX = null;
        sliceDirY = null;
        sliceDirZ = null;
        sliceScale = null;
        clipTop = null;
        clipLeft = null;
        clipWidth = null;
        sliceActorCounts = null;
        shadowActorCounts = null;
        if (sliceActors != null) {
            for (int index = 0; index < sliceActors.length; index++) {
                sliceActors[index] = null;
            }

            sliceActors = null;
        }

        if (shadowActors != null) {
            for (int index = 0; index < shadowActors.length; index++) {
                shadowActors[index] = null;
            }

            shadowActors = null;
        }

        sliceScreenX = null;
        sliceScreenY = null;
        sliceScreenWidth = null;
        backgroundImage = null;
        backdropScene = null;
        segmentCurve = null;
        segmentPitch = null;
        cellFlags = null;
        billboardColors = null;
        billboardWidths = null;
        billboardHeights = null;
        objectWidths = null;
        objectHeights = null;
        stripLaneWidths = null;
        if (objectSprites != null) {
            for (int index = 0; index < objectSprites.length; index++) {
                objectSprites[index] = null;
            }

            objectSprites = null;
        }

        if (objectShadows != null) {
            for (int index = 0; index < objectShadows.length; index++) {
                objectShadows[index] = null;
            }

            objectShadows = null;
        }

        placementTypes = null;
        placementValues = null;
        segmentObjects = null;
        segmentTerrain = null;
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

        shapePartCounts = null;
        shapeOutlines = null;
        if (shapeParts != null) {
            for (int index = 0; index < shapeParts.length; index++) {
                if (shapeParts[index] != null) {
                    for (int inner = 0; inner < shapeParts[index].length; inner++) {
                        shapeParts[index][inner] = null;
                    }

                    shapeParts[index] = null;
                }
            }

            shapeParts = null;
        }

        cameraDistanceByView = null;
        cameraHeightByView = null;
        cameraZByView = null;
        Actor.frameTable = null;
        Actor.offsetTable = null;
        Actor.sizeTable = null;
        sceneSprite = null;
        // Actors are released before their references are dropped.
        if (player != null) {
            player.release();
            player = null;
        }

        // Rival and ghost are released only when their flags are set.
        if (opponentEnabled && rival != null) {
            rival.release();
            rival = null;
        }

        if (ghostEnabled && ghost != null) {
            ghost.release();
            ghost = null;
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

        hudState = null;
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

        propDistances = null;
        propSideMasks = null;
        propColors = null;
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
            dirSign = 1;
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
        // (-5, -3). bgOffsetX and bgOffsetY must always mirror the real translation, or every later
        // move drifts.
        graphics.translate(x - bgOffsetX, y - bgOffsetY);
        bgOffsetX = x;
        bgOffsetY = y;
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
        graphics.setClip(0 - bgOffsetX, y - bgOffsetY, 240, height);
    }

    private static void beginHud(int mode, int flags) {
        hudFlags = flags;
        setHudMode(0);
        // 2048 is forced on and the result is kept in activeHudFlags, which later layout checks
        // read.
        activeHudFlags = hudFlags |= 2048;
        gaugeWidth = sprites[28].getFrameWidth(0);
        sprites[28].getFrameHeight(0);
        // The rates are percentages of the gauge width in pixels. For example, 10 on an 80-pixel
        // gauge gives 8. The upward rate is three times its scaled value.
        int rateUp = interpolate(gaugeBaseUp, gaugeLevelUp, 2048) * 3;
        int rateDown = interpolate(gaugeBaseDown, gaugeLevelDown, 2048);
        gaugeRateUp = rateUp * gaugeWidth / 100;
        gaugeRateDown = rateDown * gaugeWidth / 100;
        gaugeValue = 0;
        gaugeTarget = 0;
        targetPoints = shownPoints = DataReader.toFixed(0);
        Animator animator = new Animator(sprites[29], 0, 0, null);
        speedAnimator = animator;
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
        if (needsRedraw || !hudValid) {
            graphics.setColor(topColor);
            fillClipRect(0, 0, 240, 52);
            graphics.setColor(bottomColor);
            fillClipRect(0, 274, 240, 46);
            // The logo appears only once loading reaches 96 and no overlay hides it.
            if (gameState >= 96 && (!raceOver || !careerMode)) {
                sprites[24].draw(graphics, 8, 1, 318, 0);
            }

            resetCounters();
            hudFlags = hudSource | 2048;
            forceRedraw = false;
            hudValid = false;
            needsRedraw = true;
        }

        if (hudMode != 0) {
            if ((hudFlags & 1) != 0) {
                graphics.setColor(topColor);
                graphics.fillRect(180, 18, 24, 20);
                sprites[29].draw(graphics, racePosition + 1, 192, 18, 0);
                if (needsRedraw || !hudValid) {
                    fonts[0].setColorIndex(4);
                    drawString(DataReader.getString(42), 0, 180, 10, 6);
                    fonts[0].setColorIndex(1);
                    sprites[29].draw(graphics, 34, 204, 21, 0);
                }

                int totalRacers;
                if (gameMode == 3 && player.lap != 0) {
                    // In mode 3, the shown total shrinks as laps pass. With 8 racers on lap 3 it
                    // shows 6.
                    totalRacers = packSize - player.lap + 1;
                } else {
                    totalRacers = packSize;
                }

                if (needsRedraw || !hudValid || gameMode == 3) {
                    graphics.setColor(topColor);
                    graphics.fillRect(214, 19, 24, 20);
                    sprites[29].draw(graphics, totalRacers + 26, 214, 19, 0);
                }

                clearHudFlag(1);
            }

            if ((hudFlags & 8) != 0 && (gaugeValue != lastGaugeValue || !hudValid)) {
                sprites[28].setPalette(0);
                if (needsRedraw || !hudValid) {
                    sprites[28].draw(graphics, 0, 0, 290, 0);
                    drawString(DataReader.getString(43), 0, 2, 290, 6);
                }

                sprites[28].draw(graphics, 1, 0, 290, 0);
                // The fill uses palette 2 while energy is at least a third of the maximum, and
                // palette 1 below that.
                if (Actor.boostLevel >= Actor.boostMax / 3) {
                    sprites[28].setPalette(2);
                } else {
                    sprites[28].setPalette(1);
                }

                // The fill frame is shifted left by the unfilled amount, so only gaugeValue pixels
                // of it stay on screen. For example, with width 80 and value 30 it is drawn at x
                // -50 and shows 30 pixels.
                sprites[28].draw(graphics, 1, 0 - (gaugeWidth - gaugeValue), 290, 0);
                lastGaugeValue = gaugeValue;
            }

            if ((hudFlags & 16) != 0) {
                if ((hudFlags & 0x4000) != 0) {
                    if (shownPoints != drawnPoints || !hudValid) {
                        drawScoreCounter(239 + hudOffset, 1);
                        drawnPoints = shownPoints;
                    }
                } else if (shownPoints != drawnPoints || !hudValid) {
                    drawScoreCounter(239 + hudOffset, 4);
                    drawnPoints = shownPoints;
                }
            }

            // The side meter needs both 0x4000 and 4096.
            if ((hudFlags & 0x4000) != 0 && (hudFlags & 4096) != 0) {
                drawSpeedGauge(0 + hudOffset, 52);
            }

            if ((hudFlags & 256) != 0) {
                int scoreX = 0 + hudOffset;
                int panelHeight = sprites[29].getFrameHeight(24);
                sprites[29].getFrameWidth(24);
                // If the value fell below the last drawn one, drawnLapTime restarts at 0 so the
                // comparison counts from zero.
                if (getLapTime() < drawnLapTime) {
                    drawnLapTime = 0;
                }

                // formatTime leaves its text in messageText for the following draw. The time panel
                // is repainted only when the formatted value moves by more than 999.
                boolean bigChange = formatTime(getLapTime(), true, true, false) - formatTime(drawnLapTime, true, true, false) > 999;
                if (needsRedraw) {
                    sprites[29].draw(graphics, 24, scoreX, 0, 0);
                    fonts[0].drawString(graphics, DataReader.getString(17), scoreX + 28, 4, 17);
                }

                if (needsRedraw || lapTimeShowTimer > 0 || bigChange) {
                    graphics.setClip(66, 0, 66, panelHeight);
                    sprites[29].draw(graphics, 24, scoreX, 0, 0);
                }

                graphics.setClip(0, 0, 240, 320);
                if (lapTimeShowTimer > 0) {
                    // The show and blink timers stand still while wasShown is set.
                    lapTimeShowTimer -= wasShown ? 0 : frameDelta;
                    // Lap 0 or 1 shows 0. Past the final lap it shows the last lap's time.
                    // Otherwise it shows the previous lap, lapTimes[lap - 2].
                    formatTime(player.lap < 2 ? 0 : player.lap > lapCount ? lapTimes[lapCount - 1] : lapTimes[player.lap - 2], true, true, false);
                    if (lapTimeBlinkTimer > 0) {
                        lapTimeBlinkTimer -= wasShown ? 0 : frameDelta;
                    } else {
                        // The text toggles every Config.blinkInterval, so it flashes while the
                        // bonus lasts.
                        lapTimeBlinkOn = !lapTimeBlinkOn;
                        lapTimeBlinkTimer = Config.blinkInterval;
                    }

                    if (lapTimeBlinkOn) {
                        fonts[0].drawString(graphics, (new StringBuffer()).append("").append(messageText).toString(), scoreX + 82, 4, 17);
                    }
                } else if (needsRedraw || bigChange) {
                    formatTime(getLapTime(), true, true, false);
                    fonts[0].drawString(graphics, (new StringBuffer()).append("").append(messageText).toString(), scoreX + 82, 4, 17);
                    drawnLapTime = getLapTime();
                }
            }

            if (gameMode == 1) {
                fonts[0].setColorIndex(4);
                int remaining;
                // The countdown is clamped at 0 once the limit is passed.
                formatTime((remaining = DataReader.toFixed(LevelData.tracks[trackIndex][1][0]) - raceTime) > 0 ? remaining : 0, true, true, false);
                fonts[0].drawString(graphics, (new StringBuffer()).append("").append(messageText).toString(), 120, 91, 17);
                fonts[0].setColorIndex(1);

                for (int step = 0; step < 3; step++) {
                    // remaining >> 12 drops 12 fractional bits. A warning fires at limit / 3 *
                    // step + 10 for steps 0 to 2. With a limit of 90 that is at 10, 40 and 70.
                    if (remaining >> 12 == LevelData.tracks[trackIndex][1][0] / 3 * step + 10) {
                        showTitle(DataReader.getString(48), 8192, 0);
                    }
                }
            }

            if (gameMode == 2) {
                // In mode 2, raceTime is shown negated and is never below 0.
                formatTime(-raceTime > 0 ? -raceTime : 0, true, true, false);
                fonts[0].setColorIndex(4);
                fonts[0].drawString(graphics, (new StringBuffer()).append("").append(messageText).toString(), 120, 91, 17);
                fonts[0].setColorIndex(1);
            }

            if ((hudFlags & 512) != 0) {
                int lapX = 0 + hudOffset;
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
                sprites[29].draw(graphics, 25, lapX, 3 - shiftUp, 0);
                fonts[0].drawString(graphics, DataReader.getString(18), lapX + 28, 20 - shiftUp, 17);
                fonts[0].drawString(graphics, (new StringBuffer()).append("").append(currentLap).append(" / ").append(lapCount).toString(), lapX + 82,
                        20 - shiftUp, 17);
                clearHudFlag(512);
            }

            if ((hudFlags & 4096) != 0) {
                int baseY = 123 + hudOffset + 152;
                int speed = toSpeedUnits(player.speed);
                int topSpeed = toSpeedUnits(player.topSpeed);
                // A speed less than 10 above top speed is shown as top speed, unless the nitro
                // burns. Negative speeds show as 0.
                if (speed > topSpeed && speed - topSpeed < 10 && !nitroActive) {
                    speed = topSpeed;
                }

                if (speed < 0) {
                    speed = 0;
                }

                // To limit repainting, the dial is redrawn only at 30 or below, after a change of
                // at least 10, or on a full redraw.
                if (speed <= 30 || Math.abs(speed - drawnSpeed) >= 10 || needsRedraw) {
                    drawnSpeed = speed;
                    sprites[29].draw(graphics, 20, 136, baseY, 0);
                    if (needsRedraw || !hudValid) {
                        fonts[0].drawString(graphics, DataReader.getString(useMetric ? 22 : 23), 117, baseY + 5, 0);
                    }

                    sprites[29].draw(graphics, gearFrames[Actor.gear], 222, baseY + 13, 0);
                    // The speed is split into digits, so 187 gives 1, 8, 7. Leading zero digits
                    // are not drawn.
                    int hundreds = speed / 100;
                    int tens = (speed - hundreds * 100) / 10;
                    int ones = speed % 10;
                    graphics.setColor(bottomColor);
                    fillRectangle(70, 279, 38, 28);
                    if (hundreds > 0) {
                        // The animator is drawn only at three-digit speeds.
                        if (isFinished()) {
                            speedAnimator.x = 170;
                            speedAnimator.y = baseY + 38;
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
                                        current.sprite.draw(graphics, current.frame, drawX, drawY, 0);
                                    }
                                }
                            }
                        }

                        sprites[29].draw(graphics, digitFrames[hundreds], 78, baseY + 10, 0);
                    }

                    if (tens > 0 || hundreds > 0) {
                        sprites[29].draw(graphics, digitFrames[tens], 90, baseY + 10, 0);
                    }

                    sprites[29].draw(graphics, digitFrames[ones], 102, baseY + 10, 0);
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
            }

            if ((hudFlags & 8192) != 0) {
                int bannerX = 120 - hudOffset;
                if (bannerTextId > 0) {
                    // While bannerTime is positive, a static frame and the text are shown. After
                    // that, animation 0 plays once and bannerTextId = -1 stops it. bannerTime
                    // ignores wasShown.
                    if (bannerTime > 0) {
                        sprites[20].draw(graphics, 6, bannerX, 90, 0);
                        fonts[0].setColorIndex(0);
                        fonts[0].drawString(graphics, DataReader.getString(bannerTextId), bannerX, 94, 17);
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

            if (titleText != null && !raceOver) {
                // A duration of 0 never expires here. Time does not accumulate while an overlay is
                // active.
                if (overlayDuration > 0 && (overlayElapsed += frameDelta) >= overlayDuration) {
                    titleText = null;
                    overlayDuration = 0;
                    overlayElapsed = 0;
                }

                if (titleText != null) {
                    setClipBounds(0, 0, 240, 320);
                    graphics.drawImage(messageImage, 120, 54, 17);
                }
            }

            // A lower number is a better position, so the message shows each time a new best is
            // reached.
            if (racePosition < bestPosition) {
                bestPosition = racePosition;
                showTitle(DataReader.getString(30), 8192, 0);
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
    private static void setHudMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
                hudOffset = 0;
                introTimer = 800;
                break;
            case 2:
                hudOffset = 0;
                introTimer = 0;
                break;
            default:
                break;
        }

        hudMode = mode;
    }

    private static void updateGame(int elapsedMs) {
        if (player.segment != lastIndex) {
            lastIndex = player.segment;
        }

        switch (hudMode) {
        case 1:
            // State 1 counts down and hands over to state 2 once the timer reaches zero.
            introTimer -= elapsedMs;
            hudOffset = 0 * introTimer / 800;
            if (introTimer <= 0) {
                introTimer = 0;
                setHudMode(2);
                return;
            }
            break;                
        case 2:
            if((hudFlags & 8) != 0)
            {
                if (player.stopped) {
                	nitroActive   = false;
                    Actor.resetBoost();
                } else {
                    gaugeValue = Actor.boostLevel * gaugeWidth / Actor.boostMax;
                    // Scales boostLevel into 0..gaugeWidth. Actor.boostMax must not be zero.
                    if (gaugeValue > gaugeWidth)
                        gaugeValue = gaugeWidth;
                    
                    if (Actor.boostCharges > 0)
                        gaugeRight = Actor.boostReserve * gaugeWidth / Actor.boostMax;
                    else
                        gaugeRight = gaugeValue;
                }
            }

            // shownPoints counts toward targetPoints by scoreStep per update and never overshoots
            // it.
            if((hudFlags & 0x10) != 0 && targetPoints > shownPoints)
            {
                shownPoints += scoreStep;
                if (shownPoints > targetPoints)
                    shownPoints = targetPoints;
            }
            
            // Runs only with flag 0x800 set and while the race is not over.
            if (!((hudFlags & 0x800) == 0 || raceOver))
            {
                // Dropping below top speed restarts the 3000 ms hold timer.
                if(player.speed < player.topSpeed)
                {
                    hasBonus = false;
                    deadline   = 0L;
                }
                if (player.height <= 0)
                    airSegments = 0;
                // A bestPosition of -1, as set in resetRaceMessages, means unset, so the first update takes
                // the current racePosition.
                if (bestPosition == -1)
                    bestPosition = racePosition;
                if (player.nitro == 0)
                    streakCount = 0;
                if (skipNextCheck)
                    skipNextCheck = false;
                else
                if (racePosition < bestPosition)
                {
                    bestPosition = racePosition;
                    showMessage(0, (new StringBuffer()).append(DataReader.getString(30)).append("\\0").toString(), Config.messageTime, 50, 1);
                }
                else
                if (player.height > 0 && !player.stopped)
                {
                    if (player.segment != lastAirSegment)
                    {
                        lastAirSegment = player.segment;
                        airSegments++;
                        showMessage(1, "", Config.messageTime, 50, 2);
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
                        showMessage(2, "", Config.messageTime, player.speed <= bonusThreshold ? 50 : 100, 2);
                    }
                } else
                
                if (player.speed >= player.topSpeed && !hasBonus)
                {
                    if (deadline == 0L)
                        deadline = System.currentTimeMillis() + 3000L;
                    if (System.currentTimeMillis() >= deadline)
                    {
                        hasBonus = true;
                        showMessage(3, "", Config.messageTime, 50, 1);
                    }
                }
                // When the message expires, its points are banked and priority drops to -1, so the
                // next message of any priority is shown.
                if (messageTimer > 0)
                {
                    messageTimer -= frameDelta;
                } else
                {
                    if((hudFlags & 0x10) != 0 && pendingPoints > 0)
                    {
                        addPoints(pendingPoints);
                        pendingPoints = 0;
                    }
                    messagePriority = -1;
                    messageType = -1;
                }
            }
            if((hudFlags & 0x1000) != 0)
            {
                needleAngle = Config.needleRestAngle;

                int gearIndex;
                if((gearIndex = Actor.gear) < 1)
                    gearIndex = 1;
                int spanStart;
                // gearIndex is held at 1 or more so gearSpeeds[gearIndex - 1] stays in range. Above
                // first gear, spanStart is halfway between the two lower gear speeds: with gearSpeeds
                // 100 and 200 and gearIndex = 2, spanStart = 150.
                if (gearIndex <= 1)
                    spanStart = player.gearSpeeds[gearIndex - 1];
                else
                    spanStart = player.gearSpeeds[gearIndex - 1] - (player.gearSpeeds[gearIndex - 1] - player.gearSpeeds[gearIndex - 2]) / 2;
                int spanEnd = player.gearSpeeds[gearIndex];
                // Maps speed between spanStart and spanEnd onto 0..-Config.needleRestAngle and then
                // clamps it, so this needs gearSpeeds to rise strictly from spanStart to spanEnd or
                // the divide fails.
                int sweep = ((player.speed - spanStart) * (0 - Config.needleRestAngle)) / (spanEnd - spanStart);
                if(sweep > 0 - Config.needleRestAngle)
                    sweep = 0 - Config.needleRestAngle;
                else
                if(sweep < 0)
                    sweep = 0;
                needleAngle += sweep;
                // Eases from lastNeedleAngle toward the new angle with weight elapsedMs * 5, which stops
                // at 4096 of 4096 once elapsedMs reaches about 820.
                needleAngle = interpolate(lastNeedleAngle, needleAngle, elapsedMs * 5);
                
                // close to the next threshold the angle jitters
                if (player.speed >= spanEnd - (Actor.gear == 0 ? 4096
                        : (player.gearSpeeds[Actor.gear] - (Actor.gear == 1 ? player.gearSpeeds[Actor.gear - 1]
                        : player.gearSpeeds[Actor.gear - 1] - ((player.gearSpeeds[Actor.gear - 1] - player.gearSpeeds[Actor.gear - 2]) >> 1))) * 6 / 100))
                {
                    // Near the top of the current gear's span, adds 0..56 in steps of 8 depending
                    // on tickCount.
                    needleAngle += (tickCount << 3) % 64;
                }
                if(isFinished())
                {
                    Animator anim = speedAnimator;
                    int duration;
                    // A negative tick or a zero frame duration holds the current frame.
                    if (anim.tick >= 0 && (duration = anim.sprite.frameDuration(anim.animation, anim.frame)) != 0)
                    {
                        anim.tick++;
                        if (duration <= anim.tick)
                        {
                            anim.tick = 0;
                            anim.frame++;
                            if (anim.frame >= anim.sprite.getFrameCount(anim.animation))
                            {
                                if (anim.holdLast)
                                {
                                    anim.frame = anim.sprite.getFrameCount(anim.animation) - 1;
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
            sprites[29].draw(graphics, 24, x, 52, 0);
            fonts[0].drawString(graphics, DataReader.getString(20), x + 48, 54, 24);
            fonts[0].drawString(graphics, DataReader.getString(21), x + 48, 66, 24);
            fonts[0].drawString(graphics, (new StringBuffer()).append("").append(toSpeedUnits(0)).toString(), x + 50, 66, 20);
        }

        int shownSpeed;
        if ((shownSpeed = toSpeedUnits(player.speed)) < 0)
            shownSpeed = 0;
        // Above 30, a change of less than 10 from drawnSpeed skips the redraw.
        if (shownSpeed > 30 && Math.abs(shownSpeed - drawnSpeed) < 10 && !needsRedraw)
            return;
        if (needsRedraw || 0 != flashCount)
        {
            // Limits drawing to the digit area, then restores the full 240x320 screen.
            graphics.setClip(x + 50, 52, 20, sprites[29].getFrameHeight(24) / 2);
            sprites[29].draw(graphics, 24, x, 52, 0);
            fonts[0].drawString(graphics, (new StringBuffer()).append("").append(shownSpeed).toString(), x + 50, 54, 20);
            flashCount = 0;
            graphics.setClip(0, 0, 240, 320);
        }
    }
    
    private static int drawDialog(int textHeight, int xSpan,int rightTextId, int leftTextId)
    {
        int dialogY;
        // Each text line takes 12 px plus 32 px of padding. For textHeight 2: 36 + 32 = 68, so
        // dialogY = (320 - 68) / 2 = 126.
        int boxHeight = (textHeight + 1) * 12;
        boxHeight += 28 + 4;
        dialogY = (320 - boxHeight) / 2;

        graphics.setColor(0);
        fillClipRect(38, dialogY - 20, 164, boxHeight + 30);

        try {
            if(leftTextId >= 0)
                DataReader.getString(leftTextId);
            if(rightTextId >= 0)
                DataReader.getString(rightTextId);
        } catch (Exception e) {}

        return dialogY;
    }
    
    private static int getLapTime() {
        // player.lap is clamped into 1..lapCount, so lapTimes needs at least lapCount entries.
        if(player.lap < 1)
            return lapTimes[0];
        if (player.lap > lapCount)
            return lapTimes[lapCount - 1];
        else
            return lapTimes[player.lap - 1];
    }

    private static void resetRaceMessages()
    {
        messagePriority = -1;
        messageTimer = 0;
        pendingPoints = 0;
        messageAge = 0;
        messageType = -1;
        bestPosition = -1;
        deadline = 0L;
        streakCount = 0;
        totalStreak = 0;
        airSegments = 0;
        lastAirSegment = 0;
        skipNextCheck = false;
    }
    
    private static void showMessage(int type, String s, int timer, int points, int priority)
    {
        // A lower priority is dropped, and an equal or higher one replaces the message.
        if(priority < messagePriority)
            return;
        // On a type change, the old points are banked only with flag 0x10 set and otherwise
        // discarded. Repeats of the same type add up: two lap messages of 50 leave 100 pending.
        if(type != messageType)
        {
            if((hudFlags & 0x10) != 0 && pendingPoints > 0)
                addPoints(pendingPoints);
            pendingPoints = 0;
        }
        messageType = type;
        messageAge = 0;
        pendingPoints += points;
        messageTimer = timer;
        messagePriority = priority;
    }
    
    public static boolean isFinished() {
        // Finished when DataReader.countdown(gaugeWidth) returns zero.
        if (0 == DataReader.countdown(gaugeWidth))
            return true;
        return false;
    }    
   
    public static void showTitle(String title, int duration, int delay)
    {
        titleText = title;
        overlayDuration = 8192;
        overlayElapsed = 0;
        
        if(titleText != null)
        {
        	DataReader.fillGradient(messageGraphics, 0, 0, 236, 55, 0x00470202, 0x00e74242);
            messageGraphics.drawRect(0, 0, 235, 54);
            titleText = wrapText(titleText, 0, 226);
            fonts[0].drawString(messageGraphics, titleText, 118, 27, 3);
        }
    }    
    
    private static void addPoints(int points)
    {
        targetPoints += points;
    }    
    

    private static void drawScoreCounter(int x, int y)
    {
            graphics.setColor(topColor);
            fillClipRect(x - 50, y - 2, 50, 14);
        fonts[1].drawString(graphics, (new StringBuffer()).append(shownPoints).append(DataReader.getString(38)).toString(), x, y, 24);
    }
    
    
    
    private static int interpolate(int value, int target, int incr)
    {
        // incr is clamped to 0..4096 before it weights the gap target - value.
        return value + DataReader.mulFixed(DataReader.min(DataReader.max(incr, 0), 4096), target - value);
    }    
    
    private static void updatePhysics(int elapsedMs)
    {
        sameCurveAhead = false;
        if(segmentCurve[player.segment] != 0)
        {
            boolean curveBreaks = false;
            // checks whether the curve keeps its direction over the next segments
            for (int j = 1; j <= 8; j++)
            {
                // The index wraps with % segmentCount, so the look-ahead keeps going past the end
                // of the loop.
                int nextCurve = segmentCurve[(player.segment + j) % segmentCount];
                // A product of zero or less means the segment is straight or bends the other way,
                // so any one of these ends the run.
                if (segmentCurve[player.segment] * nextCurve <= 0)
                {
                    curveBreaks = true;
                    break;
                }
            }

            // Set only when all 8 following segments bend the same way as the current one.
            if(!curveBreaks)
                sameCurveAhead = true;
        }
        player.updateInput(elapsedMs);
        player.move(elapsedMs);
        if(opponentEnabled)
        {
            rival.updateAuto(elapsedMs);
            rival.move(elapsedMs);
        }
        if(ghostEnabled)
        {
            ghost.updateAi(elapsedMs);
            ghost.move(elapsedMs);
        }
        player.checkCollisions();
        if (!player.stopped)
        {
            if (ghostEnabled && ghost.active)
            {
                ghost.checkCollisions();
                ghost.updateStanding();
            }
            if(opponentEnabled && rival.active)
                rival.updateStanding();
        }

        if(ghostEnabled)
        {
            if(!raceOver)
            {
                racePosition = ghost.position;
                if (ghost.active)
                    if (ghost.distanceTo(player) > -100)
                    {
                        // racePosition goes up by one while the ghost's distanceTo the player is
                        // above -100.
                        racePosition++;
                    }
            }
        } else
        {
            racePosition = 0;
        }
        // Flag 1 of hudFlags marks a change. shakeCounter is cleared only when racePosition grows.
        if (prevPosition != racePosition)
        {
            hudFlags |= 1;
            if (prevPosition < racePosition)
            {
                shakeCounter = 0;
            }
            prevPosition = racePosition;
        }

        horizonY = 157 + (cameraZ >> 1);
        pendingCount = 0;
        // The weight is 5 * elapsedMs capped at 4096, out of 4096. With 20 ms, each update closes
        // about 2.4% of the gap to player.height.
        heightOffset += ((Math.min(Math.max(5 * elapsedMs, 0), 4096) * (player.height - heightOffset)) >> 12);
        segmentIndex = player.segment;

        // player.posY runs 0..1023 within a segment. A posY behind 650 + cameraLag steps back one
        // segment and adds 1024: posY 300 with cameraLag 0 gives 674 on the previous segment.
        camY = player.posY - (650 + cameraLag);
        if(camY < 0)
        {
            camY = camY + 1024; 
            segmentIndex--;
            // Wraps segment 0 back to the last segment of the loop.
            if(segmentIndex < 0)
            {
                segmentIndex += segmentCount;
            }
            cameraHeading = -(segmentCurve[player.segment] * player.posY) >> 10;
            camX = player.posX;
            // & binds looser than -, so the whole difference wraps into the 2048-entry table.
            camX -= (DataReader.cosTable[512 - cameraHeading & 2047] * 1024) >> 12;
            camX -= (DataReader.cosTable[512 - (cameraHeading + segmentCurve[player.segment]) & 2047] * player.posY) >> 12;
        }else{

            cameraHeading = (segmentCurve[player.segment] * (1024 - player.posY)) >> 10;        
            camX = player.posX;
            camX -= (DataReader.cosTable[512 - cameraHeading & 2047] * player.posY) >> 12;
        }

        cameraPitch += ((Math.min(Math.max(3 * elapsedMs, 0), 4096) * (segmentPitch[segmentIndex] - cameraPitch)) >> 12);
        int heading = coveredHeading + ((segmentCurve[player.segment] * player.posY) >> 10);
        // Wraps the scaled position into 0..2047, then scales it to 0..239. A wrapped value of
        // 1024 gives 120.
        backgroundScrollX = (240 * (((heading << 7) / backgroundParallax) & 2047)) >> 11;
        backdropScrollX = (240 * (((heading << 7) / backdropParallax) & 2047)) >> 11;        
        int climb = coveredClimb + ((segmentPitch[player.segment] * player.posY) >> 10);
        
        int backgroundShift = ((DataReader.cosTable[512 - cameraPitch & 2047] << 13) / backgroundParallax) >> 12;
        backgroundShift = cameraZ + backgroundShift;
        
        int backdropShift = ((DataReader.cosTable[512 - cameraPitch & 2047] << 13) / backdropParallax) >> 12;
        backdropShift = cameraZ + backdropShift;    	
        backgroundY = (climb << 2) / backgroundParallax;
        backgroundY = backgroundBaseY + backgroundY + backgroundShift;
        backdropY = (climb << 2) / backdropParallax;
        backdropY = backdropBaseY + backdropY + backdropShift;

        if(!slowMotion && shakeRemaining > 0)
        {
            // The amplitude shrinks in step with shakeRemaining / shakeLength, and dirSign flips each
            // update so the camera alternates sides. Once the timer runs out, the offset returns
            // to zero.
            int shakeScale = (shakeRemaining * shakePriority << 12) / shakeLength;
            moveCamera((shakeAmountX * shakeScale >> 12) * dirSign, (shakeAmountY * shakeScale >> 12) * dirSign);
            dirSign = -dirSign;
            shakeRemaining -= elapsedMs;
            if(shakeRemaining <= 0)
                moveCamera(0, 0);
        }
    }

    /**
     * Rebilde o pseudo 3D com os objetos e textura do terreno
     */
    private static void renderRoad() {
        int nextX = 0;
        int nextDepth = 0;
        int nextHeight = 0;
        int seg = segmentIndex;
        int heading = cameraHeading;
        int pitch = segmentPitch[seg] - cameraPitch;
        int px = -camX;
        int py = -camY;
        int pz = -cameraDistance;
        // Indices wrap at 2048 with & 0x7ff, and 512 is a quarter of that period. The table holds
        // cosines, so 512 - a reads the sine. Table values are 12-bit fixed point, hence the >> 12
        // after each product.
        int climb = player.posY * DataReader.cosTable[512 - (segmentPitch[player.segment] - cameraPitch) & 0x7ff] >> 12;
        if (player.segment != segmentIndex) {
            // << 10 >> 12 takes a quarter of the table value.
            climb += DataReader.cosTable[512 - (segmentPitch[segmentIndex] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        pz += -(climb + heightOffset);
        int roadWidth = roadHalfWidth << 1;
        int dirY = 0;

        // Project the next six road slices onto the screen
        int n;
        // Six slices are projected; index 6 is filled after the loop, so all per-slice arrays need
        // at least seven entries.
        for (n = 0; n < 6; n++) {
            sliceActorCounts[n] = 0;
            shadowActorCounts[n] = 0;
            // Direction of the slice: x from the heading, y from heading and pitch, z from pitch,
            // each in 12-bit units.
            int dirX = -DataReader.cosTable[512 - heading & 0x7ff];
            dirY = DataReader.cosTable[heading & 0x7ff] * DataReader.cosTable[pitch & 0x7ff] >> 12;
            short dirZ = DataReader.cosTable[512 - pitch & 0x7ff];
            sliceSegment[n] = seg;
            sliceX[n] = px;
            sliceDepth[n] = py;
            sliceHeight[n] = pz;
            sliceDirX[n] = dirX;
            sliceDirY[n] = dirY;
            sliceDirZ[n] = dirZ;
            int x1 = px - roadHalfWidth;
            int y1 = py;
            int z1 = pz;
            // Each slice covers a quarter of the unit direction vector.
            px += dirX >> 2;
            py += dirY >> 2;
            pz += dirZ >> 2;
            nextX = px - roadHalfWidth;
            nextDepth = py;
            nextHeight = pz;
            sliceScreenWidth[n] = 0;
            sliceScale[n] = 0;
            // only slices beyond the near plane are projected
            if (nextDepth >= 500) {
                // The near end is behind the near plane, so it is moved along the slice to depth
                // 500. Example: y1 = 300, nextDepth = 700 puts x1 and z1 halfway to the far end.
                // The divisor is never zero because nextDepth >= 500 > y1.
                if (y1 < 500) {
                    x1 = (nextX - x1) * (500 - y1) / (nextDepth - y1) + x1;
                    z1 = (nextHeight - z1) * (500 - y1) / (nextDepth - y1) + z1;
                    y1 = 500;
                }
                // 20.12 fixed-point perspective factor. Example: cameraHeight = 1000, y1 = 2000 gives
                // 2048, i.e. half size; 120 is the centre column of the 240-pixel view.
                int scale = (cameraHeight << 12) / y1;
                int sy = horizonY - (z1 * scale >> 12);
                int sx = 120 + (x1 * scale >> 12);
                int sw = roadWidth * scale >> 12;
                // Rounds sy up to even (57 -> 58, 58 -> 58), because road rows are drawn two
                // pixels at a time.
                int syEven = sy + 1 & ~1;
                // The narrowest strip is 22 pixels, the width of frame 0. Widening keeps the
                // centre: sw = 10 gives sx += (10 - 22) >> 1 = -6.
                if (sw < 22) {
                    sx += sw - 22 >> 1;
                    sw = 22;
                } else if (sw > 838) {
                    // Strips wider than 838 are cut to 838. The left edge moves by half the excess
                    // plus a share that follows camX across the road width.
                    int over = sw - 838;
                    sx += (over >> 1) + over * camX / (roadHalfWidth << 1);
                    sw = 838;
                }
                sliceScreenX[n] = sx;
                sliceScreenY[n] = syEven;
                sliceScreenWidth[n] = sw;
                sliceScale[n] = scale;
            }
            // The track is a loop: the segment index wraps to 0.
            seg++;
            if (seg >= segmentCount) {
                seg = 0;
            }
            heading += segmentCurve[seg];
            pitch = segmentPitch[seg] - cameraPitch;
        }
        // The far end of the last slice is projected only when it is in front and dirY is
        // positive; otherwise width and scale stay zero.
        sliceScreenWidth[n] = 0;
        sliceScale[n] = 0;
        if (nextDepth >= 500 && dirY > 0) {
            int scale = (cameraHeight << 12) / nextDepth;
            int sy = horizonY - (nextHeight * scale >> 12);
            int sx = 120 + (nextX * scale >> 12);
            int sw = roadWidth * scale >> 12;
            int syEven = sy + 1 & ~1;
            sliceX[n] = px;
            sliceDepth[n] = py;
            sliceHeight[n] = pz;
            if (sw < 22) {
                sx += sw - 22 >> 1;
                sw = 22;
            }
            sliceScreenX[n] = sx;
            sliceScreenY[n] = syEven;
            sliceScreenWidth[n] = sw;
            sliceScale[n] = scale;
        }

        int prevLeftFence = 0;
        int prevRightFence = 0;
        int propLeftX = 0;
        int propRightX = 0;
        int runStarted = 0;
        int edgeLeft = 0;
        int edgeRight = 0;
        int stripSegment = segmentIndex;
        // The road view spans rows 52 to 274 (222 rows) and 240 columns, shifted by
        // bgOffsetX/bgOffsetY.
        roadBottomY = 274;
        int clipBottom = 274;
        // The open window shrinks as walls are painted; whatever is left at the end is where the
        // sky shows.
        int clipWndX = 0 - bgOffsetX;
        int clipWndW = 240;
        int clipWndRight = clipWndX + 240;
        graphics.setColor(0xFF0000);
        resetClip();
        // Paint the road strips and side walls from near to far
        for (int nodeIndex = 0; nodeIndex < 6; nodeIndex++) {
            int leftDrawn = 0;
            int rightDrawn = 0;
            // A strip needs both ends projected; zero width marks an end behind the near plane.
            if (sliceScreenWidth[nodeIndex] != 0 && sliceScreenWidth[nodeIndex + 1] != 0) {
                clipTop[nodeIndex] = clipBottom;
                clipLeft[nodeIndex] = clipWndX;
                clipWidth[nodeIndex] = clipWndW;
                int leftX1 = sliceScreenX[nodeIndex];
                int topY1 = sliceScreenY[nodeIndex];
                int wid1 = sliceScreenWidth[nodeIndex];
                int leftX2 = sliceScreenX[nodeIndex + 1];
                int topY2 = sliceScreenY[nodeIndex + 1];
                int wid2 = sliceScreenWidth[nodeIndex + 1];
                // Bits 2-3 give the left fence level and bits 4-5 the right, each 0..3.
                int leftFence = cellFlags[stripSegment] >> 2 & 3;
                int rightFence = cellFlags[stripSegment] >> 4 & 3;
                int roadX1;
                int roadX2;
                int roadW1;
                int roadW2;
                // Fence levels 1..3 eat the road in laneCount-sized steps from each side.
                // Example: wid1 = 160, laneCount = 8, left 1, right 2 gives step 20, roadX1 =
                // leftX1 + 20, roadW1 = 100. The division is only reached when 0 < leftFence +
                // rightFence < laneCount, so laneCount is at least 2 there.
                if (leftFence <= 0 && rightFence <= 0) {
                    roadX1 = leftX1;
                    roadX2 = leftX2;
                    roadW1 = wid1;
                    roadW2 = wid2;
                } else if (leftFence + rightFence >= laneCount) {
                    roadX1 = leftX1 + (wid1 >> 1);
                    roadX2 = leftX2 + (wid2 >> 1);
                    roadW1 = 0;
                    roadW2 = 0;
                } else {
                    int step1 = wid1 / laneCount;
                    int step2 = wid2 / laneCount;
                    int inset1 = step1 * leftFence;
                    int inset2 = step2 * leftFence;
                    roadX1 = leftX1 + inset1;
                    roadW1 = wid1 - (inset1 + step1 * rightFence);
                    roadX2 = leftX2 + inset2;
                    roadW2 = wid2 - (inset2 + step2 * rightFence);
                }
                // A change of fence levels starts a new wall or prop run, which re-seeds edges
                // from the current strip.
                if (leftFence != prevLeftFence || rightFence != prevRightFence) {
                    runStarted = 0;
                }
                prevLeftFence = leftFence;
                prevRightFence = rightFence;
                byte cellValue = segmentTerrain[stripSegment];
                if (topY1 >= 52 && topY2 <= 274) {
                    int depth;
                    int fogFactor;
                    if ((depth = sliceDepth[nodeIndex]) > fogStart) {
                        // Fog rises linearly from 0 at fogStart to 256 at depth 6144. Example:
                        // fogStart = 2048, depth 4096 gives 128. fogStart must stay below 6144.
                        fogFactor = (depth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fogFactor = 0;
                    }
                    // The top two bits of a cell value choose the side feature: 0x80 side walls,
                    // 0x40 props, 0xC0 gantry (drawn in the scenery pass). Bits 0 and 1 select the
                    // left and right side.
                    if ((cellValue & 0xc0) == 128) {
                        if (runStarted == 0) {
                            edgeLeft = (cellValue & 1) != 0 ? 1 : 0;
                            edgeRight = (cellValue & 2) != 0 ? 1 : 0;
                        }
                        int sideColor = (stripSegment & 1) == 0 ? sideWallColor : sideWallAltColor;
                        int color = blendColor(sceneryFogColor, sideColor, fogFactor);
                        graphics.setColor(color);
                        int fillBottom = roadBottomY;
                        // A wall fills from the road edge out to the screen side, then the clip
                        // window's left edge moves onto it. Farther strips and their scenery are
                        // then hidden behind the wall.
                        if (edgeLeft != 0) {
                            int from;
                            int to;
                            if (roadX1 < roadX2) {
                                from = roadX1;
                                to = roadX2;
                            } else {
                                from = roadX2;
                                to = roadX1;
                                // The road edge moves left with distance, so this slice's own clip
                                // window widens left to the far edge.
                                if (roadX1 > clipWndX) {
                                    clipWidth[nodeIndex] += clipLeft[nodeIndex] - to;
                                    clipLeft[nodeIndex] = to;
                                }
                            }
                            if (to > clipWndRight) {
                                to = clipWndRight;
                            }
                            if (to > clipWndX) {
                                // The first strip of a run, or the nearest node, extends the wall
                                // to the screen edge instead of joining the previous strip.
                                if (runStarted == 0 || nodeIndex == 0) {
                                    from = 0 - bgOffsetX;
                                }
                                if (from < clipWndX) {
                                    from = clipWndX;
                                }
                                graphics.fillRect(from, 52, to - from, fillBottom - 52);
                                clipWndW += clipWndX - to;
                                clipWndX = to;
                            }
                            leftDrawn = 1;
                        }
                        if (edgeRight != 0) {
                            int from = roadX1 + roadW1;
                            int to;
                            if ((to = roadX2 + roadW2) > from) {
                                int swap = from;
                                from = to;
                                to = swap;
                                if (swap < clipWndRight) {
                                    clipWidth[nodeIndex] = to - clipLeft[nodeIndex];
                                }
                            }
                            if (to < clipWndX) {
                                to = clipWndX;
                            }
                            if (to < clipWndRight) {
                                if (runStarted == 0 || nodeIndex == 0) {
                                    from = 240 - bgOffsetX;
                                }
                                if (from > clipWndRight) {
                                    from = clipWndRight;
                                }
                                graphics.fillRect(to, 52, from - to, fillBottom - 52);
                                clipWndW = to - clipWndX;
                            }
                            rightDrawn = 1;
                        }
                        runStarted = 1;
                    }
                    // The right edge is recomputed because either wall may have moved the window.
                    clipWndRight = clipWndX + clipWndW;
                    // The near row lies above the far row, so this strip faces away, for example
                    // beyond a crest. Nothing is painted; only the lower clip bound moves up so
                    // scenery behind the crest stays hidden.
                    if (topY1 < topY2) {
                        if (topY1 < clipBottom) {
                            clipBottom = topY1 + 1;
                        }
                        clipTop[nodeIndex] = clipBottom;
                    } else if (topY1 >= topY2) {
                        // Painting starts at the near row but never below the last road row
                        // already drawn. This way a nearer strip is never painted over; 272 keeps
                        // the start even and inside the view.
                        int row = topY1;
                        if (topY1 >= roadBottomY) {
                            row = roadBottomY - 2;
                        } else if (row >= 274) {
                            row = 272;
                        }
                        if (topY2 < 52) {
                            topY2 = 52;
                        }
                        if (row >= topY2 && clipWidth[nodeIndex] > 0) {
                            int groundBase = (stripSegment & 1) == 0 ? groundColor : groundAltColor;
                            int groundFill = blendColor(groundFogColor, groundBase, fogFactor);
                            if ((cellValue & 0xc0) == 64) {
                                int propId = cellValue & 0xf;
                                int propBase = propColors[propId][stripSegment & 1];
                                int propColor = blendColor(sceneryFogColor, propBase, fogFactor);
                                int propDistance = propDistances[propId];
                                int nextScale = sliceScale[nodeIndex + 1];
                                // At the start of a prop run the near prop edges are seeded from
                                // this strip. Later strips reuse the previous far edge as their
                                // near edge, so the props join up.
                                if (runStarted == 0) {
                                    edgeLeft = 0;
                                    edgeRight = 0;
                                    byte propSides = propSideMasks[propId];
                                    int offset = propDistance * sliceScale[nodeIndex] >> 12;
                                    if ((propSides & 1) != 0) {
                                        propLeftX = roadX1 - offset;
                                        edgeLeft = 1;
                                    }
                                    if ((propSides & 2) != 0) {
                                        propRightX = roadX1 + roadW1 + offset;
                                        edgeRight = 1;
                                    }
                                    runStarted = 1;
                                }
                                int offset = propDistance * nextScale >> 12;
                                int leftLimit = 0;
                                // left side prop: slanted front face plus wall strip
                                if (edgeLeft != 0) {
                                    int oldX = propLeftX;
                                    propLeftX = roadX2 - offset;
                                    int innerX2 = roadX2 + 4;
                                    int innerX1 = roadX1 + 4;
                                    int triNearX = propLeftX;
                                    int triFarX = oldX;
                                    int triFarY = topY1;
                                    int stripX;
                                    int stripY;
                                    int triRight;
                                    // The front face slants away from the road. When its far
                                    // corner is outside the clip window, that corner is pulled
                                    // onto the window edge with y interpolated. The divisor is
                                    // nonzero because triNearX > triFarX here.
                                    if (triNearX > triFarX) {
                                        if (triFarX < clipWndX) {
                                            triFarY = topY2 + (topY1 - topY2) * (clipWndX - triNearX) / (triFarX - triNearX) + 1;
                                            triFarX = clipWndX;
                                        }
                                        stripX = triFarX;
                                        stripY = topY2;
                                        triRight = triNearX;
                                    } else {
                                        if (triNearX < clipWndX) {
                                            triNearX = clipWndX;
                                        }
                                        stripX = triNearX;
                                        stripY = topY1;
                                        triRight = triFarX;
                                    }
                                    int max;
                                    if ((max = Math.max(innerX1, innerX2)) > clipWndX) {
                                        if (max > triRight) {
                                            graphics.setColor(groundFill);
                                            graphics.fillRect(stripX, topY2, max - stripX, topY1 - topY2);
                                        }
                                        graphics.setColor(propColor);
                                        if (triRight > clipWndX) {
                                            graphics.fillTriangle(triFarX, triFarY, triNearX, topY2, stripX, stripY);
                                        }
                                        if (stripX > clipWndX) {
                                            graphics.fillRect(clipWndX, topY2, stripX - clipWndX, topY1 - topY2);
                                        }
                                    }
                                    leftDrawn = 1;
                                    leftLimit = Math.max(roadX1, roadX2);
                                }
                                // right side prop, mirrored
                                if (edgeRight != 0) {
                                    int oldX = propRightX;
                                    propRightX = roadX2 + roadW2 + offset;
                                    int innerX2 = roadX2 + roadW2 - 4;
                                    int innerX1 = roadX1 + roadW1 - 4;
                                    int triNearX = propRightX;
                                    int triFarX = oldX;
                                    int triFarY = topY1;
                                    int stripX;
                                    int triLeft;
                                    int stripY;
                                    // Mirror of the left case. The divisor is nonzero because
                                    // triNearX < triFarX.
                                    if (triNearX < triFarX) {
                                        if (triFarX > clipWndRight) {
                                            triFarY = topY2 + (topY1 - topY2) * (clipWndRight - triNearX) / (triFarX - triNearX) + 1;
                                            triFarX = clipWndRight;
                                        }
                                        stripX = triFarX;
                                        triLeft = triNearX;
                                        stripY = topY2;
                                    } else {
                                        if (triNearX > clipWndRight) {
                                            triNearX = clipWndRight;
                                        }
                                        stripX = triNearX;
                                        triLeft = triFarX;
                                        stripY = topY1;
                                    }
                                    int min;
                                    if ((min = Math.min(innerX1, innerX2)) < clipWndRight) {
                                        if (min < triLeft) {
                                            graphics.setColor(groundFill);
                                            // The right wall never extends left past the left
                                            // prop's inner edge, so the two do not overwrite each
                                            // other.
                                            if (min < leftLimit) {
                                                min = leftLimit;
                                            }
                                            graphics.fillRect(min, topY2, stripX - min, topY1 - topY2);
                                        }
                                        graphics.setColor(propColor);
                                        if (triLeft < clipWndRight) {
                                            graphics.fillTriangle(triFarX, triFarY, triNearX, topY2, stripX, stripY);
                                        }
                                        if (stripX < clipWndRight) {
                                            graphics.fillRect(stripX, topY2, clipWndRight - stripX, topY1 - topY2);
                                        }
                                    }
                                    rightDrawn = 1;
                                }
                            }
                            // A side with no wall or prop gets a plain wall fill that overlaps the
                            // road edge by 4 pixels to hide seams.
                            if (leftDrawn == 0) {
                                int min = Math.min(Math.max(roadX1, roadX2) + 4, clipWndRight);
                                if (clipWndX < min) {
                                    graphics.setColor(groundFill);
                                    graphics.fillRect(clipWndX, topY2, min - clipWndX, topY1 - topY2);
                                }
                            }
                            if (rightDrawn == 0) {
                                int max = Math.max(Math.min(roadX1 + roadW1, roadX2 + roadW2) - 4, clipWndX);
                                if (clipWndRight > max) {
                                    graphics.setColor(groundFill);
                                    graphics.fillRect(max, topY2, clipWndRight - max, topY1 - topY2);
                                }
                            }
                            // 16.16 fixed-point interpolation of the strip edge and width per row
                            int stepX = (leftX2 - leftX1 << 16) / (topY2 - topY1 - 1);
                            int stepW = (wid2 - wid1 << 16) / (topY2 - topY1 - 1);
                            int rowX = (leftX1 << 16) + (row - topY1) * stepX;
                            int rowW = (wid1 << 16) + (row - topY1) * stepW;
                            int stepX2 = stepX << 1;
                            int stepW2 = stepW << 1;
                            if (leftFence + rightFence < laneCount) {
                                // Alternate segments use the second image set, giving the striped
                                // road.
                                Image[] images = tileImages[stripSegment & 1];
                                while (row >= topY2) {
                                    int stripW = rowW >> 16;
                                    // Each 8-pixel band of strip width has its own prerendered
                                    // image, starting at the 22-pixel minimum. Example: a 46-pixel
                                    // strip uses frame (46 - 22) >> 3 = 3. With widths clamped to
                                    // 22..838 the index runs from 0 to 102, so tileImages and
                                    // stripLaneWidths need that many entries.
                                    int frame = stripW - 22 >> 3;
                                    int imageWidth;
                                    int drawX = (rowX >> 16) - ((imageWidth = images[frame].getWidth()) - stripW >> 1);
                                    // stripLaneWidths[frame] is the per-level fence step in image
                                    // pixels; columns are cut from each side of the image to match
                                    // the fence insets.
                                    int srcX = stripLaneWidths[frame] * leftFence;
                                    int dstX = drawX + srcX;
                                    int srcW = imageWidth - (srcX + stripLaneWidths[frame] * rightFence);
                                    int overLeft;
                                    // Each row is cut to this node's clip window by trimming the
                                    // source region instead of setting a clip per row.
                                    if ((overLeft = dstX - clipLeft[nodeIndex]) < 0) {
                                        srcW += overLeft;
                                        srcX -= overLeft;
                                        dstX = clipLeft[nodeIndex];
                                    }
                                    int overRight;
                                    if ((overRight = clipLeft[nodeIndex] + clipWidth[nodeIndex] - (dstX + srcW)) < 0) {
                                        srcW += overRight;
                                    }
                                    // Rows trimmed to nothing are skipped; 20 is TOP | LEFT as the
                                    // anchor.
                                    if (srcW > 0) {
                                        graphics.drawRegion(images[frame], srcX, 0, srcW, 2, 0, dstX, row, 20);
                                    }
                                    row -= 2;
                                    rowX -= stepX2;
                                    rowW -= stepW2;
                                }
                                // roadBottomY follows the last painted row, so farther strips and
                                // the sky start above it.
                                roadBottomY = row + 2;
                            } else {
                                roadBottomY = topY2;
                            }
                        }
                    }
                }
                stripSegment++;
                if (stripSegment >= segmentCount) {
                    stripSegment = 0;
                }
                // Bit 0x20 ends the current run; the next wall or prop restarts from the screen
                // edge.
                if ((cellValue & 0x20) != 0) {
                    runStarted = 0;
                }
            } else {
                stripSegment++;
                if (stripSegment >= segmentCount) {
                    stripSegment = 0;
                }
            }
        }

        // Slot 6 keeps what is left of the open window for the sky and backdrop.
        clipLeft[6] = clipWndX;
        clipWidth[6] = clipWndW;
        int bgH = backdropScene.getFrameHeight(0);
        int bgBottom;
        // The backdrop is cut at the top of the road; if it ends above the road it is moved down
        // to meet it.
        if ((bgBottom = backdropY + bgH) > roadBottomY) {
            bgH = roadBottomY - backdropY;
            bgBottom = roadBottomY;
        }
        if (bgBottom < roadBottomY) {
            backdropY += roadBottomY - bgBottom;
            bgBottom = roadBottomY;
        }
        // Sky, background image and backdrop in the space left above the road
        if (clipWidth[6] > 0) {
            resetClip();
            if (bgOffsetY > 0) {
                graphics.setColor(topColor);
                graphics.fillRect(0 - bgOffsetX, 52 - bgOffsetY, 240, bgOffsetY);
            } else if (bgOffsetY < 0) {
                graphics.setColor(bottomColor);
                graphics.fillRect(0 - bgOffsetX, 274, 240, -bgOffsetY);
            }
            graphics.clipRect(clipLeft[6], 52, clipWidth[6], 222);
            int height = backgroundImage.getHeight();
            int backgroundBottom;
            if ((backgroundBottom = backgroundY + height) > roadBottomY) {
                height = roadBottomY - backgroundY;
                backgroundBottom = roadBottomY;
            }
            if (backgroundY > 52) {
                graphics.setColor(topColor);
                graphics.fillRect(0 - bgOffsetX, 52, 240, Math.min(backgroundY, roadBottomY) - 52);
            }
            if (backgroundBottom >= bgBottom) {
                height = bgBottom - backgroundY;
            }
            if (height > 0) {
                // The background image is drawn in two pieces split at backgroundScrollX, so it scrolls
                // sideways and wraps. The two pieces together cover 240 columns, so backgroundScrollX
                // must stay within 0..240.
                graphics.drawRegion(backgroundImage, 0, 0, 240 - backgroundScrollX, height, 0, backgroundScrollX - bgOffsetX, backgroundY, 0);
                graphics.drawRegion(backgroundImage, 240 - backgroundScrollX, 0, backgroundScrollX, height, 0, -bgOffsetX, backgroundY, 0);
            }
            if (bgH > 0) {
                int clipX;
                int clipW;
                // The backdrop is drawn twice, the second copy 240 pixels to the left. Each copy
                // is clipped to its own part of the open window, so the panorama wraps.
                if (bgOffsetX + 240 < clipLeft[6]) {
                    clipX = clipLeft[6];
                    clipW = 0;
                } else {
                    clipX = Math.max(clipLeft[6], backdropScrollX - bgOffsetX);
                    clipW = Math.min(clipLeft[6] + clipWidth[6], bgOffsetX + 240) - clipX;
                }
                resetClip();
                graphics.clipRect(clipX, backdropY, clipW, bgH);
                if (clipW > 0) {
                    backdropScene.draw(graphics, 0, backdropScrollX - bgOffsetX + 120, backdropY, 0);
                }
                int wrapX;
                int wrapW;
                if (backdropScrollX - bgOffsetX < clipLeft[6]) {
                    wrapX = clipLeft[6];
                    wrapW = 0;
                } else {
                    wrapX = Math.max(clipLeft[6], -bgOffsetX);
                    wrapW = Math.min(clipLeft[6] + clipWidth[6], backdropScrollX - bgOffsetX) - wrapX;
                }
                resetClip();
                graphics.clipRect(wrapX, backdropY, wrapW, bgH);
                if (wrapW > 0) {
                    backdropScene.draw(graphics, 0, -240 + backdropScrollX - bgOffsetX + 120, backdropY, 0);
                }
                resetClip();
            }
            if (bgBottom < roadBottomY) {
                graphics.setColor(groundFogColor);
                graphics.fillRect(0 - bgOffsetX, bgBottom, 240, roadBottomY - bgBottom);
            }
        }

        // Game mode 1 never shows the rival or the ghost.
        if (opponentEnabled && gameMode != 1) {
            placeSprite(rival);
        }
        if (ghostEnabled && gameMode != 1) {
            placeSprite(ghost);
        }
        placeSprite(player);

        int prevLeftX = 0;
        int prevRightX = 0;
        int prevTopY = 0;
        int hasPrev = 0;
        // Lateral drift over three slices, a tenth of it, leans the speed lines into the curve.
        speedLineShift = (sliceX[3] - sliceX[0]) / 10;
        // Scenery is painted from far to near
        for (int slice = 5; slice >= 0; slice--) {
            resetClip();
            // Each slice's scenery is clipped to the window recorded when its road strip was
            // painted, so walls and crests in front hide it.
            graphics.clipRect(clipLeft[slice], 52, clipWidth[slice], clipTop[slice] - 52);
            int cellIndex = sliceSegment[slice];
            int x = sliceX[slice];
            int z = sliceDepth[slice];
            int y = sliceHeight[slice];
            int scale = sliceScale[slice];
            int fogFactor;
            if (z > fogStart) {
                fogFactor = (z - fogStart << 8) / (6144 - fogStart);
            } else {
                fogFactor = 0;
            }
            // The start line (segment 0) and the two marked segments get a flat marking across the
            // road.
            if ((cellIndex == 0 || cellIndex == colorCodeGreen || cellIndex == colorCodeRed) && z > 500) {
                int markColor;
                if (cellIndex == colorCodeGreen) {
                    markColor = 0xFF00;
                } else if (cellIndex == colorCodeRed) {
                    markColor = 0xFF0000;
                } else {
                    markColor = 0xBBBDC5;
                }
                if (fogFactor > 0) {
                    markColor = blendColor(sceneryFogColor, markColor, fogFactor);
                }
                int leftInset = cellFlags[cellIndex] >> 2 & 3;
                int rightInset = cellFlags[cellIndex] >> 4 & 3;
                int markLeft = sliceX[slice] + (1 - leftInset) * -roadHalfWidth;
                int markRight = sliceX[slice] + (1 - rightInset) * roadHalfWidth;
                int depth;
                // A zero depth is bumped to 1 to avoid division by zero.
                if ((depth = sliceDepth[slice]) == 0) {
                    depth = 1;
                }
                int nearScale = DataReader.toFixed(cameraHeight) / depth;
                int nearLeftX = 120 + DataReader.fromFixed(markLeft * nearScale);
                int nearRightX = 120 + DataReader.fromFixed(markRight * nearScale);
                int nearY = horizonY - DataReader.fromFixed(sliceHeight[slice] * nearScale);
                int farDepth;
                if ((farDepth = DataReader.fromFixed(sliceDirY[slice] * 30) + sliceDepth[slice]) == 0) {
                    farDepth = 1;
                }
                int farScale = DataReader.toFixed(cameraHeight) / farDepth;
                int farLeftX = 120 + DataReader.fromFixed(markLeft * farScale);
                int farRightX = 120 + DataReader.fromFixed(markRight * farScale);
                int farY = horizonY - DataReader.fromFixed(sliceHeight[slice] * farScale);
                graphics.setColor(markColor);
                // With no ghost and player.lap below 1, the start marking is lifted 20
                // pixels.
                if (!ghostEnabled && cellIndex == 0 && player.lap < 1) {
                    graphics.fillTriangle(nearLeftX, nearY - 20, farLeftX, farY - 20, farRightX, farY - 20);
                    graphics.fillTriangle(nearLeftX, nearY - 20, farRightX, farY - 20, nearRightX, nearY - 20);
                } else {
                    graphics.fillTriangle(nearLeftX, nearY, farLeftX, farY, farRightX, farY);
                    graphics.fillTriangle(nearLeftX, nearY, farRightX, farY, nearRightX, nearY);
                }
            }
            if (cellIndex == 0 && z > 500) {
                // checkered banner over the start line
                int bannerTop = y + 800;
                int bannerBottom = y + 500;
                int bannerLeft;
                int bannerRight = (bannerLeft = sliceScreenX[slice]) + sliceScreenWidth[slice];
                int topY = horizonY - (bannerTop * scale >> 12);
                int bottomY = horizonY - (bannerBottom * scale >> 12);
                // The loop condition is re-tested each row: the checkers show only while
                // player.lap > 0 and the player is past segment 20.
                for (int row = 0; row < 2 && player.lap > 0 && player.segment > 20; row++) {
                    int toDraw = row & 1;
                    for (int col = 0; col < 8; col++) {
                        if (toDraw == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        // Eight columns by two rows of alternating black and white; +1 closes gaps
                        // left by the integer division.
                        fillClipRect(((bannerRight - bannerLeft) * col >> 3) + bannerLeft, ((bottomY - topY) * row >> 1) + topY,
                                (bannerRight - bannerLeft >> 3) + 1, (bottomY - topY >> 1) + 1);
                        toDraw = toDraw + 1 & 1;
                    }
                }
                graphics.setColor(0);
                graphics.drawLine(bannerLeft, topY, bannerLeft, sliceScreenY[slice]);
                graphics.drawLine(bannerRight, topY, bannerRight, sliceScreenY[slice]);
            }
            byte cellValue;
            // Gantry cells (0xC0) are linked to the previous gantry slice through hasPrev. The
            // span between them is filled as an upper beam and two lower side panels. Slice 0
            // spans the whole view from row 52.
            if ((cellValue = segmentTerrain[cellIndex]) != 0 && (cellValue & 0xc0) == 192) {
                int wallLeft;
                int wallRight;
                int wallTop;
                if (slice == 0) {
                    wallLeft = 0 - bgOffsetX;
                    wallRight = 240 - bgOffsetX;
                    wallTop = 52;
                } else {
                    wallRight = (wallLeft = sliceScreenX[slice]) + sliceScreenWidth[slice];
                    wallTop = horizonY - ((y + gantryBeamHeight) * scale >> 12);
                }
                if (hasPrev != 0) {
                    int lowerColor;
                    int upperColor;
                    if ((cellIndex & 1) == 0) {
                        lowerColor = gantryLowerColor;
                        upperColor = gantryUpperColor;
                    } else {
                        lowerColor = gantryLowerAltColor;
                        upperColor = gantryUpperAltColor;
                    }
                    if (fogFactor > 0) {
                        lowerColor = blendColor(sceneryFogColor, lowerColor, fogFactor);
                        upperColor = blendColor(sceneryFogColor, upperColor, fogFactor);
                    }
                    int nextTop = sliceScreenY[slice + 1];
                    graphics.setColor(upperColor);
                    fillGameRect(wallLeft, wallTop, wallRight - wallLeft, prevTopY - wallTop);
                    graphics.setColor(lowerColor);
                    fillGameRect(wallLeft, prevTopY, prevLeftX - wallLeft, nextTop - prevTopY);
                    fillGameRect(prevRightX, prevTopY, wallRight - prevRightX, nextTop - prevTopY);
                }
                prevLeftX = wallLeft;
                prevRightX = wallRight;
                prevTopY = wallTop;
                hasPrev = 1;
                // Bit 0x10 adds posts and a crossbar and breaks the link to the next gantry;
                // gantryBeamHeight must be nonzero.
                if ((cellValue & 0x10) != 0) {
                    int barW = (wallRight - wallLeft) * gantryPostWidth >> 10;
                    int baseY = sliceScreenY[slice];
                    int barTop = wallTop - (baseY - wallTop) * gantryCrossbarHeight / gantryBeamHeight;
                    int barColor = gantryPostColor;
                    if (fogFactor > 0) {
                        barColor = blendColor(sceneryFogColor, barColor, fogFactor);
                    }
                    graphics.setColor(barColor);
                    fillGameRect(wallLeft - barW, barTop, barW, baseY - barTop);
                    fillGameRect(wallRight, barTop, barW, baseY - barTop);
                    fillGameRect(wallLeft, barTop, wallRight - wallLeft, wallTop - barTop);
                    hasPrev = 0;
                }
            }
            short decor;
            if ((decor = segmentObjects[cellIndex]) != 0 && z > 500) {
                // decor built from color, box, triangle and line primitives
                if ((decor & 0xf000) == 0x3000 && slice != 0 && slice < 15) {
                    boolean mirrored = (decor & 0x800) != 0;
                    int shapeId = decor & 0x7ff;
                    for (int part = 0; part < shapePartCounts[shapeId]; part++) {
                        short[] primitive;
                        if ((primitive = shapeParts[shapeId][part])[0] == 0) {
                            // Built as primitive[1] << 16 | primitive[2] << 8 | primitive[3], so each part
                            // must lie in 0..255.
                            int color = primitive[3] + (primitive[2] << 8) + (primitive[1] << 16);
                            if (fogFactor != 0) {
                                color = blendColor(sceneryFogColor, color, fogFactor);
                            }
                            graphics.setColor(color);
                        } else if (primitive[0] == 1) {
                            int boxRight;
                            int boxLeft;
                            if (mirrored) {
                                boxLeft = (boxRight = -primitive[1] + x) - primitive[3];
                            } else {
                                boxRight = (boxLeft = primitive[1] + x) + primitive[3];
                            }
                            int boxBottom;
                            int boxTop = (boxBottom = primitive[2] + y) + primitive[4];
                            int sx1 = 120 + (boxLeft * scale >> 12);
                            int sx2 = 120 + (boxRight * scale >> 12);
                            int sy1 = horizonY - (boxTop * scale >> 12);
                            int sy2 = horizonY - (boxBottom * scale >> 12);
                            // Bars on farther slices are given at least one pixel of width.
                            if (slice == 1) {
                                fillGameRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
                            } else {
                                fillRectangle(sx1, sy1, sx2 - sx1 > 0 ? sx2 - sx1 : 1, sy2 - sy1);
                            }
                        } else if (primitive[0] == 2) {
                            // Arithmetic shift of the signed short: bits 15-14 give a slice offset
                            // from -2 to 1, and the low 13 bits the height above that slice.
                            int sliceA = slice + (primitive[2] >> 14);
                            int sliceB = slice + (primitive[4] >> 14);
                            int sliceC = slice + (primitive[6] >> 14);
                            if (sliceA < 6 && sliceB < 6 && sliceC < 6) {
                                int d1 = sliceScale[sliceA];
                                int d2 = sliceScale[sliceB];
                                int d3 = sliceScale[sliceC];
                                if (d1 != 0 && d2 != 0 && d3 != 0) {
                                    int yb1 = (primitive[2] & 0x1fff) + sliceHeight[sliceA];
                                    int yb2 = (primitive[4] & 0x1fff) + sliceHeight[sliceB];
                                    int yb3 = (primitive[6] & 0x1fff) + sliceHeight[sliceC];
                                    int xa;
                                    int xb;
                                    int xc;
                                    if (mirrored) {
                                        xa = -primitive[1] + sliceX[sliceA];
                                        xb = -primitive[3] + sliceX[sliceB];
                                        xc = -primitive[5] + sliceX[sliceC];
                                    } else {
                                        xa = primitive[1] + sliceX[sliceA];
                                        xb = primitive[3] + sliceX[sliceB];
                                        xc = primitive[5] + sliceX[sliceC];
                                    }
                                    drawTriangle(120 + (xa * d1 >> 12), horizonY - (yb1 * d1 >> 12), 120 + (xb * d2 >> 12),
                                            horizonY - (yb2 * d2 >> 12), 120 + (xc * d3 >> 12), horizonY - (yb3 * d3 >> 12));
                                }
                            }
                        } else if (primitive[0] == 3) {
                            int sliceA = slice + (primitive[2] >> 14);
                            int sliceB = slice + (primitive[4] >> 14);
                            if (sliceA <= 6 && sliceB <= 6) {
                                int d1 = sliceScale[sliceA];
                                int d2 = sliceScale[sliceB];
                                if (d1 != 0 && d2 != 0) {
                                    int yb1 = (primitive[2] & 0x1fff) + sliceHeight[sliceA];
                                    int yb2 = (primitive[4] & 0x1fff) + sliceHeight[sliceB];
                                    int xa;
                                    int xb;
                                    if (mirrored) {
                                        xa = -primitive[1] + sliceX[sliceA];
                                        xb = -primitive[3] + sliceX[sliceB];
                                    } else {
                                        xa = primitive[1] + sliceX[sliceA];
                                        xb = primitive[3] + sliceX[sliceB];
                                    }
                                    int lx1 = 120 + (xa * d1 >> 12);
                                    int lx2 = 120 + (xb * d2 >> 12);
                                    int ly1 = horizonY - (yb1 * d1 >> 12);
                                    int ly2 = horizonY - (yb2 * d2 >> 12);
                                    graphics.drawLine(lx1, ly1, lx2, ly2);
                                }
                            }
                        }
                    }
                }
                // billboard: front face plus the side that faces the camera
                // Billboards need the next slice for the back face, so slice 5 draws none and
                // index slice + 1 stays within 6; its cars are still drawn below.
                if ((decor & 0xf000) == 0x2000 && slice < 5) {
                    boolean mirrored = (decor & 0x800) != 0;
                    int boardId = decor & 0x7ff;
                    int boardLeft = roadHalfWidth + billboardOffset;
                    short boardWidth = billboardWidths[boardId];
                    if (mirrored) {
                        boardLeft = -boardLeft - boardWidth;
                    }
                    int boardRight = boardLeft + boardWidth;
                    int frontLeftX = 120 + ((x + boardLeft) * scale >> 12);
                    int frontRightX = 120 + ((x + boardRight) * scale >> 12);
                    int frontTopY = horizonY - ((y + billboardHeights[boardId]) * scale >> 12);
                    int frontBottomY = horizonY - (y * scale >> 12);
                    int backScale = sliceScale[slice + 1];
                    int backY = sliceHeight[slice + 1];
                    int backTopY = horizonY - ((backY + billboardHeights[boardId]) * backScale >> 12);
                    int backBottomY = horizonY - (backY * backScale >> 12);
                    int faceColor = blendColor(billboardColors[boardId], 0, billboardFrontShade);
                    if (fogFactor != 0) {
                        faceColor = blendColor(sceneryFogColor, faceColor, fogFactor);
                    }
                    graphics.setColor(faceColor);
                    fillClipRect(frontLeftX, frontTopY, frontRightX - frontLeftX, frontBottomY - frontTopY);
                    int backRightX = 120 + ((sliceX[slice + 1] + boardRight) * backScale >> 12);
                    int backLeftX = 120 + ((sliceX[slice + 1] + boardLeft) * backScale >> 12);
                    // Only the side facing the camera is drawn: the right side when the back right
                    // edge is further right, otherwise the left side.
                    if (backRightX > frontRightX) {
                        int sideColor = blendColor(billboardColors[boardId], 0xFFFFFF, billboardRightTint);
                        if (fogFactor != 0) {
                            sideColor = blendColor(sceneryFogColor, sideColor, fogFactor);
                        }
                        graphics.setColor(sideColor);
                        drawTriangle(frontRightX, frontTopY, backRightX, backTopY, frontRightX, frontBottomY);
                        drawTriangle(backRightX, backTopY, frontRightX, frontBottomY, backRightX, backBottomY);
                    } else {
                        int sideColor = blendColor(billboardColors[boardId], 0, billboardLeftShade);
                        if (fogFactor != 0) {
                            sideColor = blendColor(sceneryFogColor, sideColor, fogFactor);
                        }
                        graphics.setColor(sideColor);
                        drawTriangle(backLeftX, backTopY, frontLeftX, frontTopY, backLeftX, backBottomY);
                        drawTriangle(frontLeftX, frontTopY, backLeftX, backBottomY, frontLeftX, frontBottomY);
                    }
                }
            }
            if (slice <= 12) {
                Actor[] backActors = shadowActors[slice];
                short backTotal = shadowActorCounts[slice];
                // Actor counts were cleared for slices 0-5 at the start of this method.
                for (int a = 0; a < backTotal; a++) {
                    backActors[a].drawShadow();
                }
                Actor[] frontActors = sliceActors[slice];
                short frontTotal = sliceActorCounts[slice];
                for (int a = 0; a < frontTotal; a++) {
                    frontActors[a].draw();
                }
            }
        }

        resetClip();
        // speed lines at high speed or while the nitro burns
        if (toSpeedUnits(player.speed) >= toDisplaySpeed(210) || nitroActive) {
            resetClip();
            graphics.clipRect(1 - bgOffsetX, 53 - bgOffsetY, 238, 220);
            for (int line = 0; line < 10; line++) {
                int dx = DataReader.cosTable[512 - randomTable[line][0] & 0x7ff] << 4;
                int dy = DataReader.cosTable[randomTable[line][0] & 0x7ff] << 4;
                // Lines get shorter as cameraZ grows.
                int length = (60 - cameraZ + randomTable[line][1]) / 15;
                if (nitroActive) {
                    graphics.setColor(0xFF0000);
                } else if (randomTable[line][0] >= 624 && randomTable[line][0] <= 1416) {
                    graphics.setColor(speedLineColor);
                } else {
                    graphics.setColor(speedLineAltColor);
                }
                graphics.drawLine(120 + (dx << 4 >> 12), 170 + cameraZ + (dy << 4 >> 12), 120 + speedLineShift + (dx * length >> 12),
                        170 + cameraZ + (dy * length >> 12));
            }
        }
    }

    // Inserts the sprite into its segment's draw list, kept sorted by descending posY.
    private static void placeSprite(Actor actor) {
        if (!actor.active) {
            return;
        }
        int idx;
        // Index relative to the first visible segment, wrapping around the track; e.g.
        // segmentCount 40, first visible 38, actor segment 1 gives -37 + 40 = 3.
        if ((idx = actor.segment - sliceSegment[0]) < 0) {
            idx += segmentCount;
        }
        // Segments 0 to 4 are drawn; segment 5 only for sprites whose posY is below camY. Anything
        // else, or not visible at that index, is skipped.
        if (idx >= 5 && (idx != 5 || actor.posY >= camY)
                || !actor.isVisibleAt(idx)) {
            return;
        }
        short count = sliceActorCounts[idx];
        Actor row[] = sliceActors[idx];
        // A full row drops the actor from the sorted draw list.
        if (count < row.length) {
            int j;
            // Stops after any entries with equal or greater posY, so ties keep insertion order.
            for (j = 0; j < count && row[j].posY >= actor.posY; j++) {
                ;
            }
            for (int shift = count; shift > j; shift--) {
                row[shift] = row[shift - 1];
            }
            row[j] = actor;
            sliceActorCounts[idx]++;
        }
        // Kinds 0 and 4 are also listed in the second grid, unsorted, whether or not the row above
        // had room.
        if (actor.type == 0 || actor.type == 4) {
            shadowActors[idx][shadowActorCounts[idx]] = actor;
            shadowActorCounts[idx]++;
        }
    }

    /**
     * Resets all per-run state before a level starts.
     */
    private static void initLevelState() {
        cameraHeight = 188;
        cameraDistance = 310;
        cameraZ = 0;
        raceWon = false;
        raceOver = false;
        totalScore = 0;
        consecutiveFails = 0;
        newBest = false;
        hasBonus3 = false;
        Actor.bestIndex = 0;
        Actor.bestDist = -1;
        nitroActive = false;
        bonusA = 0;
        finishBonus = 10000;
        bonusB = 0;
        bonusC = 0;
        awardEvent = -1;
        titleText = null;
        hasFinished = false;
        // Expects at least two enemies.
        for (int idx = 0; idx < 2; idx++) {
            opponents[idx].active = false;
        }
        // rival and ghost are touched only when their flags are set.
        if (opponentEnabled) {
            rival.active = false;
        }
        if (ghostEnabled) {
            ghost.active = false;
        }
        // Start segment is 5 per pack car back from the last one; e.g. a pack of 2 gives
        // segmentCount - 11, at posY 1023, the far end of a 1024-unit segment.
        player.setPosition(0, segmentCount - 1 - 5120 * packSize / 1024, 1023, 0);
        player.velX = 0;
        player.velY = 0;
        player.active = true;
        Actor.prevHit = 0;
        Actor.curHit = -1;
        cameraHeading = 0;
        cameraPitch = 0;
        segmentIndex = player.segment;
        // Camera trails the player by 650 units in the same segment.
        camY = player.posY - 650;
        camX = player.posX;
        pendingCount = 0;
        coveredHeading = 0;
        coveredClimb = 0;
        // If the trail falls before the segment start, borrow 1024 from the previous segment,
        // wrapping the index.
        if (camY < 0) {
            camY += 1024;
            if (--segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
        }
        backgroundScrollX = 0;
        backdropScrollX = 0;
        horizonY = 157;
        targetScroll = 1024;
        money = 0;
        countdownTimer = 0;
        countdownStep = 0;
        jumpPhase = 0;
        crashing = false;
        camX = player.posX;
        isApproaching = levelLoaded;
        protectionTimer = 16384;
        // Entries 0 to 2 get 30/128 of packPace and the rest 20/128; e.g. packPace 128 gives 30
        // and 20. Column 0 starts equal to column 1.
        for (int idx = 0; idx < 7; idx++) {
            if (idx < 3) {
                Actor.speedTable[idx][1] = 30 * packPace >> 7;
            } else {
                Actor.speedTable[idx][1] = 20 * packPace >> 7;
            }
            Actor.speedTable[idx][0] = Actor.speedTable[idx][1];
        }
        if (ghostEnabled) {
            Actor.resetSpeeds();
        }
        bestPosition = racePosition = packSize;
        initRandomTable();
        resultTimer = 0L;
        for (int idx = 0; idx < statistics.length; idx++) {
            statistics[idx] = 0;
        }
        player.steerDirection = 0;
        Actor.scale = 1;
        isFirstRun = false;
        for (int idx = 0; idx < 1; idx++) {
            hudState[idx] = 0;
        }
        comboTimer = 0;
        payoutTimer = 0;
        backgroundY = backgroundBaseY;
        backdropY = backdropBaseY;
        backgroundScrollX = 0;
        backdropScrollX = 0;
        Actor.resetOrder();
        slowMotionTimer = 0;
        slowMotion = false;
        // All three scroll values start at the target so no easing runs on the first frame.
        scrollCurrent = targetScroll;
        scrollLagged = targetScroll;
        scrollEased = targetScroll;
        prevPosition = racePosition;
        lastNeedleAngle = Config.needleSetupAngle;
        cameraLag = 0;
        resetCamera();
        tickCount = 0;
        cameraBlend = 0;
        heightOffset = 0;
        Actor.spawnCount = 0;
        Actor.spawnTimer = 0;
        sameCurveAhead = false;
        colorCodeGreen = -1;
        colorCodeRed = -1;
        introAcknowledged = 0;
    }

   private static void updatePauseMenu() {
      setSoftKeys(14, 13, false);
      if(needsRedraw) {
         if(justShown || stateWasChanged || stateChanged) {
            menuSelection[1] = 0;
            menuSelection[0] = 0;
         }

         menuDirty[0] = true;
      }

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
         ;
      }

      if(needsRedraw) {
         renderRoad();
         paintScreen();
         setClipRect(0, 0, 240, 320);
         fonts[0].setColorIndex(1);
         int y = drawDialog(6, 0, 14, 13);
         sprites[29].draw(graphics, 35, 120, y - 15, 0);
         y += 10;
         fonts[1].setColorIndex(1);
         drawStringById(0, 1, 120, y - 24, 3);
         y += 22;

         for(int item = 0; item < 6; ++item) {
            drawMenuItem(y, item);
            y += 12;
         }

         needsRedraw = false;
         menuDirty[0] = false;
      } else if(menuDirty[0]) {
         graphics.setColor(0);
         graphics.fillRect(38, 125, 44, 93);
         if(menuDirty[1]) {
            // After the sound toggle the row is cleared first, because the new label may be
            // narrower.
            graphics.fillRect(90, 128 + menuSelection[0] * 12, 112, 12);
         }

         // Rows sit 12 pixels apart, matching the spacing of the full draw.
         drawMenuItem(134 + menuSelection[0] * 12, menuSelection[0]);
         if(menuSelection[0] != menuSelection[1]) {
            drawMenuItem(134 + menuSelection[1] * 12, menuSelection[1]);
         }

         menuDirty[0] = false;
      }

      // Entry 2's label follows soundEnabled, so it is redrawn every frame while selected.
      if(menuSelection[0] == 2) {
         menuDirty[0] = true;
      }

      // Entry 0 confirms without handleNavigation's click sound, because that sound plays only
      // while softKeysEnabled is set.
      softKeysEnabled = menuSelection[0] != 0;
      // menuSelection[1] keeps the previous entry, so the partial redraw repaints both the old and
      // the new row.
      menuSelection[1] = menuSelection[0];
      // The count is pauseMenuItems.length, one per entry drawn.
      if(handleNavigation(0, pauseMenuItems.length, 11, 12, true)) {
         switch(menuSelection[0]) {
         case 0:
            softKeysEnabled = true;
            setScreen(46);
            break;
         case 1:
         case 4:
         case 5:
            setScreen(48);
            break;
         case 2:
            soundEnabled = !soundEnabled;
            applySoundSetting();

            try {
               if(!DataReader.isPlaying(0)) {
                  DataReader.playSound(7, 0, 1);
               }
            } catch (Exception e) {
               ;
            }

            menuDirty[1] = true;
            break;
         case 3:
            setScreen(50);
            break;
         default:
            break;
         }

      }

      if(keysPressed[19] > 0) {
         setScreen(46);
      }

   }

   private static void drawMenuItem(int y, int item) {
      if(menuSelection[0] == item) {
         sprites[24].draw(graphics, 6, 50, y - 2 - 6, 0);
         fonts[0].setColorIndex(2);
      } else {
         fonts[0].setColorIndex(1);
      }

      int suffixId = -1;
      if(item == 2) {
         // Entry 2 appends suffix string 9 when soundEnabled is on and 8 when it is off.
         suffixId = soundEnabled?9:8;
      }

      if(suffixId == -1) {
         drawStringById(pauseMenuItems[item], 0, 90, y, 6);
      } else {
         drawString(new StringBuffer().append(DataReader.getString(pauseMenuItems[item])).append(DataReader.getString(suffixId)).toString(), 0, 90, y, 6);
      }

   }

   private static void applySoundSetting() {
      // Volume is 100 with soundEnabled on, otherwise 0.
      DataReader.setVolume(0, soundEnabled?100:0);
   }

   private static void shiftImageRows(Image image, int[] pixels, int pixelOffset, int scanLength, int x, int y, int width, int height) {
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      int rowShift;
      int offset;
      // When scanLength equals width, the rows are already in place and nothing moves. pixels must
      // hold at least scanLength * height entries. Example: width 4, scanLength 6 and height 3
      // give rowShift 2, and the last row starts at index 12 instead of 8.
      if((offset = (rowShift = scanLength - width) * height) == 0) {
         return;
      } else {
         // spread rows from a packed width out to the scan length, bottom row first
         for(int row = height - 1; row >= 0; --row) {
            // offset is reduced before use, so row r lands at r * scanLength.
            offset -= rowShift;
            int rowStart = row * width;

            // right to left, so a row that overlaps its new place reads no pixel already moved
            for(int column = width - 1; column >= 0; --column) {
               int pixel = pixels[rowStart + column];
               pixels[rowStart + column] = 0;
               pixels[rowStart + offset + column] = pixel;
            }
         }

      }
   }

   private static void resetCounters() {
      accumulatedMoves = 0;
      hudSource = 13097;
   }

   static int toSeconds(int value) {
      // Milliseconds to frameDelta units (4096 a second); integer division truncates, so 1999 gives 8187.
      return DataReader.toFixed(value) / 1000;
   }

   private static int toDisplaySpeed(int value) {
      // Example: with useMetric off, 360 gives 409600; with it on the value is returned as it is.
      return useMetric?value:DataReader.toFixed(value) * 10 / 36;
   }

   /**
    * The argument can only be referenced as index 0.
    */
   public static String formatWithArg(String template, String arg) {
      return formatTemplate(template, new String[]{arg});
   }

   private static String formatTemplate(String template, String[] args) {
      String result = "";
      // Without any '%' (code 37) the template is returned as it is.
      if(template.indexOf(37) < 0) {
         return template;
      } else {
         int start = 0;
         int pos = 0;

         // replaces each three-character placeholder starting with '%' by the argument its third character selects
         do {
            // A '%' among the last two characters ends the scan, and the rest is copied unchanged.
            if((pos = template.indexOf(37, pos)) >= 0 && pos < template.length() - 2) {
               int argIndex;
               // The third character must be a digit 0 to 9 ('0' is 48). Any other character
               // leaves the '%' as text, and the search goes on one character later. args needs an
               // entry for every digit used. Example: "A%x1B" with {"p","q"} gives "AqB".
               if((argIndex = template.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                  String prefix = new StringBuffer().append(result).append(template.substring(start, pos)).toString();
                  result = new StringBuffer().append(prefix).append(args[argIndex]).toString();
                  pos = start = pos + 3;
               } else {
                  ++pos;
               }
            } else {
               result = new StringBuffer().append(result).append(template.substring(start)).toString();
               pos = -1;
            }
         } while(pos >= 0);

         return result;
      }
   }

   private static boolean checkQualified() {
      resultRank = racePosition;
      // True for the first three places, ranks 0 to 2.
      return racePosition < 3?true:false;
   }

   static void stopGame() {
      raceOver = true;
      DataReader.stopAll();
   }

   private static void drawReward(int x, int y) {
      // A rewardTextId of -1 means nothing is shown. While hudTimeout lasts the label is shown; after
      // that the sprite plays one frame per call and hides after its last frame.
      if(rewardTextId == -1) {
         return;
      } else if(hudTimeout > 0) {
         sprites[20].draw(graphics, 6, 120, 80, 0);
         fonts[1].setColorIndex(4);
         fonts[1].drawString(graphics, DataReader.getString(rewardTextId), 120, 88, 17);
         fonts[1].setColorIndex(1);
         hudTimeout -= frameDelta;
      } else {
         int frameCount = sprites[20].getFrameCount(0);
         sprites[20].drawAnimFrame(graphics, 0, resultAnimStep++, 120, 80, 0);
         if(resultAnimStep >= frameCount) {
            rewardTextId = -1;
         }

      }
   }

   private static int getPlaceBonus() {
      // Ranks beyond the table earn nothing. In career mode, a gameMode other than 0 earns nothing
      // unless raceWon is set.
      if(resultRank >= placeBonuses.length) {
         return 0;
      } else if(careerMode && gameMode != 0 && !raceWon) {
         return 0;
      } else {
         return placeBonuses[resultRank];
      }
   }

   private static int getThresholdBonus() {
      if(!raceWon) {
         return 0;
      } else {
         int total = 0;

         for(int lap = 0; lap < lapTimes.length; ++lap) {
            total += lapTimes[lap];
         }

         for(int index = 0; index < levelThresholds[trackIndex].length; ++index) {
            // The first threshold whose limit, scaled by the lap count, exceeds the total decides
            // the score. thresholdScores must be at least as long as each threshold row.
            if(total < toSeconds(levelThresholds[trackIndex][index] * 1000) * lapTimes.length) {
               return thresholdScores[index];
            }
         }

         return 0;
      }
   }

   private static boolean setStage(int newStage) {
      if(newStage >= stageDurations.length) {
         stageTimeLeft = 0;
         return false;
      } else {
         // Outside career mode, stages above 2 get no time, so each one ends on the next tick.
         if(!careerMode && newStage > 2) {
            stageTimeLeft = 0;
         } else {
            stageTimeLeft = stageDurations[newStage];
         }

         // Replays every step from the current stage up to the new one. A jump ahead, such as
         // straight to 9, still leaves barBase, barValue and barTarget as the last reached step
         // sets them.
         for(int step = stage; step <= newStage; ++step) {
            switch(step) {
            case 0:
               barValue = 0;
               barTarget = 0;
               break;
            case 2:
               barBase = 0;
               barValue = 0;
               barTarget = placeBonus;
               break;
            case 3:
               barBase = placeBonus;
               barValue = placeBonus;
               barTarget = placeBonus + raceTimeBonus;
               break;
            case 4:
               barValue = barBase = placeBonus + raceTimeBonus;
               barTarget = barBase + bonusA;
               break;
            case 5:
               barValue = barBase = placeBonus + raceTimeBonus + bonusA;
               barTarget = barBase + bonusB;
               break;
            case 6:
               barValue = barBase = placeBonus + raceTimeBonus + bonusA + bonusB;
               barTarget = barBase + bonusC;
               break;
            case 7:
               barValue = barBase = placeBonus + raceTimeBonus + bonusA + bonusB + bonusC;
               barTarget = barBase + finishBonus;
               break;
            case 8:
               barValue = barBase = placeBonus + raceTimeBonus + bonusA + finishBonus + bonusB + bonusC;
               barBase = barTarget = barBase;
               barValue = barTarget;
               barTarget += bonusC;
               break;
            default:
               break;
            }
         }

         stage = newStage;
         return true;
      }
   }

   private static void drawStatLine(String label, String text, int value, int x, int y) {
      if(label != null) {
         drawString(label, 0, 40, y, 20);
      }

      if(text != null && text != "") {
         drawString(text, 0, 141, y, 24);
      } else {
         formatNumber(value, -1);
         // Non-positive values get no '+' sign, so their text starts 4 pixels further right.
         if(value <= 0) {
            x += 4;
         }

         drawString(new StringBuffer().append(value > 0?"+":"").append(messageText.toString()).toString(), 0, x + 200, y, 24);
      }

   }

   private static void updateResultsTally(int tick) {
      if(stateWasChanged) {
         checkQualified();
         setStage(0);
         // Bit 0 of hudSource gates the rank bonus. resetCounters stores 13097, which is odd, so
         // the bonus applies after a reset.
         if((hudSource & 1) != 0) {
            placeBonus = getPlaceBonus();
         } else {
            placeBonus = 0;
         }

         raceTimeBonus = getThresholdBonus();
         barTarget = 0;
         barValue = 0;
         shakeTimer3 = 0;
         if(careerMode) {
            credits += placeBonus + raceTimeBonus + bonusA + finishBonus + bonusB + bonusC;
         }

         hintText = DataReader.getString(60);
         setSoftKeys(-1, 1, false);
         if(careerMode) {
            if(careerMode && !randomRace) {
               if(totalScore >= 245760) {
                  achievementBits |= 1 << 0;
               }

               if(consecutiveFails == 0) {
                  ++failCount;
               }

               if(failCount >= 5) {
                  achievementBits |= 1 << 1;
               }

               if(hasBonus3) {
                  achievementBits |= 1 << 3;
               }

               if(resultRank == 0 && raceWon) {
                  if(LevelData.tracks[trackIndex][1][3] + 1 == LevelData.tracks[trackIndex][0].length && LevelData.tracks[trackIndex][1][3] == selectedEvent) {
                     achievementBits |= 1 << 4;
                  }

                  int completed = 0;

                  for(int level = 0; level < 6; ++level) {
                     // Counts levels already past their last entry. The current level is tested at
                     // +2 instead, because its counter is only advanced further down in this same
                     // pass.
                     if(level != trackIndex && LevelData.tracks[level][1][3] + 1 > LevelData.tracks[level][0].length) {
                        ++completed;
                     }
                  }

                  if(LevelData.tracks[trackIndex][1][3] + 2 > LevelData.tracks[trackIndex][0].length) {
                     ++completed;
                  }

                  if(completed >= 6) {
                     achievementBits |= 1 << 5;
                  }
               }

               if(gameMode == 0) {
                  if(resultRank == 0) {
                     // Zero means no best time yet; a lower raceTime replaces the stored one.
                     if(bestTimes[trackIndex] == 0 || raceTime < bestTimes[trackIndex]) {
                        bestTimes[trackIndex] = raceTime;
                     }

                     achievementBits |= 1 << 9;
                  } else if(resultRank == 1) {
                     achievementBits |= 1 << 10;
                  } else if(resultRank == 2) {
                     achievementBits |= 1 << 11;
                  }
               }

               if(raceWon) {
                  int bestLap = Integer.MAX_VALUE;

                  for(int lap = 0; lap < lapCount; ++lap) {
                     // Zero entries count as laps without a time and are skipped.
                     if(lapTimes[lap] != 0 && lapTimes[lap] < bestLap) {
                        bestLap = lapTimes[lap];
                     }
                  }

                  if(bestLapTimes[trackIndex] == 0 || bestLap < bestLapTimes[trackIndex]) {
                     bestLapTimes[trackIndex] = bestLap;
                     if(resultRank == 0) {
                        newBest = true;
                     }
                  }

                  if(newBest) {
                     achievementBits |= 1 << 2;
                  }
               }

               if(resultRank == 0) {
                  int level;
                  // Stops at the first level that has no recorded time or whose time is not under
                  // its level duration. Reaching 6 means all six levels passed.
                  for(level = 0; level < 6 && DataReader.toFixed(LevelData.tracks[level][2][0]) > bestTimes[level] && bestTimes[level] != 0; ++level) {
                     ;
                  }

                  if(level == 6) {
                     achievementBits |= 1 << 8;
                  }
               }

               if(LevelData.tracks[trackIndex][1][3] + 1 >= LevelData.tracks[trackIndex][0].length && LevelData.tracks[trackIndex][1][3] == selectedEvent) {
                  achievementBits |= 1 << 7;
               }

               // keep only the achievements that were not unlocked before
               achievementBits = (achievementBits ^ rewardBits) & achievementBits;
               // every other achievement unlocked grants the one in bit 6
               if(((rewardBits |= achievementBits) & 4031) == 4031 && (rewardBits & 64) == 0) {
                  achievementBits |= 1 << 6;
                  rewardBits |= achievementBits;
               }

               // Unlocks the next entry only when the played one is the furthest unlocked.
               // awardEvent is clamped to the last valid index, since the counter may now
               // equal the entry count.
               if(raceWon && selectedEvent == LevelData.tracks[trackIndex][1][3] && LevelData.tracks[trackIndex][1][3] + 1 <= LevelData.tracks[trackIndex][0].length) {
                  ++LevelData.tracks[trackIndex][1][3];
                  ++selectedEvent;
                  awardEvent = LevelData.tracks[trackIndex][1][3];
                  if(awardEvent >= LevelData.tracks[trackIndex][0].length) {
                     awardEvent = LevelData.tracks[trackIndex][0].length - 1;
                  }
               }
            }
         } else {
            setPendingAwards(-1, -1);
         }

         dirty = true;
         saveGame();
      }

      moveSelection(false, 4);
      int duration = stageDurations[stage];
      // Elapsed is taken before this frame's delta is subtracted. Example: duration 1000 with 750
      // left, base 0 and target 400 gives elapsed 250 and barValue 100. With a zero duration,
      // setStage also left stageTimeLeft at zero, so any positive delta ends the stage before the
      // division.
      int elapsed = duration - stageTimeLeft;
      if((stageTimeLeft -= frameTime) <= 0) {
         setStage(stage + 1);
      } else {
         if(stage >= 2 && stage < 8) {
            barValue = barBase + (barTarget - barBase) * elapsed / duration;
         }

         if(shakeTimer3 > 0 && (shakeTimer3 -= frameTime) < 0) {
            shakeTimer3 = 0;
         }
      }

      dirty = true;
      // Same confirm test as handleNavigation. Before stage 9 a press jumps the tally forward;
      // only a press at stage 9 leaves the screen.
      if(keysPressed[18] > 0 || keysPressed[15] < 0 || keysPressed[6] < 0) {
         int skipped;
         if(stage < 8) {
            setStage(9);
            skipped = 1;
         } else if(stage < 9) {
            setStage(9);
            skipped = 1;
         } else {
            skipped = 0;
         }

         if(skipped == 0) {
            if(careerMode) {
               if(gameMode >= 0) {
                  // Returns at once, so neither the nextScreen choice nor the stopSound call below
                  // runs on this path.
                  openScreen(76, randomRace?62:81);
                  return;
               }

               nextScreen = 74;
            } else if(hasPendingAwards()) {
               nextScreen = 73;
            } else if(trackIndex < 0) {
               // A negative level is reset to 0 before moving to screen 19.
               trackIndex = 0;
               nextScreen = 19;
            } else {
               nextScreen = 74;
            }

            setScreen(nextScreen);

            try {
               DataReader.stopSound(0);
            } catch (Exception e) {
               ;
            }
         }
      }

      if(dirty | forceRedraw) {
         DataReader.fillGradient(graphics, 0, 0, 240, 320, 4653570, 15155778);
         drawBackground(false);
         if(stage >= 1) {
            int top;
            if(!careerMode) {
               top = 120;
            } else {
               top = 130;
            }

            if(!careerMode) {
               if(stage >= 2) {
                  messageText.delete(0, messageText.length());
                  // The rank text is a prefix, then the 1-based rank, then a suffix string for
                  // first, second or any other place.
                  messageText.append("\u7b2c");
                  messageText.append(resultRank + 1);
                  switch(resultRank) {
                  case 0:
                     messageText.append(DataReader.getString(67));
                     break;
                  case 1:
                     messageText.append(DataReader.getString(68));
                     break;
                  default:
                     messageText.append(DataReader.getString(69));
                  }

                  drawStatLine(DataReader.getString(61), messageText.toString(), getPlaceBonus(), 11, top + 4);
               }

               if(stage >= 3) {
                  int totalTime = 0;

                  for(int lap = 0; lap < lapTimes.length; ++lap) {
                     totalTime += lapTimes[lap];
                  }

                  formatTime(totalTime, true, true, false);
                  drawStatLine(DataReader.getString(62), messageText.toString(), getThresholdBonus(), 11, top + 16);
               }
            } else {
               if((hudSource & 1) != 0 && stage >= 2) {
                  drawStatLine(DataReader.getString(61), "", getPlaceBonus(), 11, top + 4);
               }

               if(stage >= 3) {
                  drawStatLine(DataReader.getString(62), "", getThresholdBonus(), 11, top + 16);
               }

               if(stage >= 4) {
                  drawStatLine(DataReader.getString(313), null, bonusA, 11, top + 29);
               }

               if(stage >= 7) {
                  drawStatLine(DataReader.getString(316), null, finishBonus, 11, top + 68);
               }

               if(stage >= 5) {
                  drawStatLine(DataReader.getString(314), null, bonusB, 11, top + 42);
               }

               if(stage >= 6) {
                  drawStatLine(DataReader.getString(315), null, bonusC, 11, top + 55);
               }

               if(stage >= 2) {
                  drawString(DataReader.getString(64), 0, 40, top + 100, 20);
                  formatNumber(barValue, 14);
                  drawString(messageText.toString(), 0, 211, top + 100, 24);
               }
            }
         }

         dirty = false;
      }

   }

   private static void drawLoadingScreen() {
      try {
         // Loads the text once. A failed load leaves message unchanged, so the next call tries
         // again.
         if(message == null || message == "") {
            DataReader.openResource("/3");
            DataReader.loadBlock(2);
            DataReader.closeResource();
            message = wrapText(message = DataReader.getString(DataReader.readBlock(0, DataReader.bufferSize)), 0, 220);
         }
      } catch (Exception e) {
         ;
      }

      setSoftKeys(-1, -1, false);
      setClipRect(0, 0, 240, 320);
      graphics.setColor(0);
      fillClipRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.drawRect(-1, 237, 241, 6);
      graphics.setColor(6560282);
      fillClipRect(0, 238, 240, 5);
      drawLines(message, 0, 120, 160, 3);
      drawUtf8String(loadingLabel, 0, 120, 233, 33);
   }

   private static void drawProgressBar(int x, int y, int progress, int total) {
      if(progress > 0) {
         graphics.setColor(16711680);
         // total must be non-zero when progress is positive. Example: 3 of 4 fills 180 of 240
         // pixels, inside the strip that drawLoadingScreen frames.
         fillClipRect(0, 238, progress * 240 / total, 5);
      }

   }

   private static void swapToOffscreen() {
      // Must be paired with restoreGraphics. A second swap before restoring stores the offscreen
      // context and loses the original.
      savedGraphics = graphics;
      graphics = backGraphics;
   }

   private static void restoreGraphics() {
      graphics = savedGraphics;
      savedGraphics = null;
   }

   private static boolean handleNavigation(int index, int count, int upKey, int downKey, boolean wrap) {
      // A confirm press returns before any up or down move is read, so pressing both in one frame
      // only confirms. The click plays only while softKeysEnabled is set, and not in gameState 47 on
      // entry 2.
      if(inGame && (keysPressed[15] < 0 || keysPressed[18] > 0 || keysPressed[6] < 0)) {
         if(softKeysEnabled) {
            try {
               if(!DataReader.isPlaying(0) && (gameState != 47 || menuSelection[0] != 2)) {
                  DataReader.playSound(7, 0, 1);
               }
            } catch (Exception e) {
               ;
            }
         }

         return true;
      } else {
         if(keysPressed[11] < 0 || keysPressed[3] < 0) {
            // Moving up from the first entry wraps to the last, and moving down from the last
            // wraps to the first. count must be at least 1.
            if(menuSelection[index] == 0) {
               menuSelection[index] = count - 1;
            } else {
               --menuSelection[index];
            }

            menuDirty[index] = true;
         }

         if(keysPressed[12] < 0 || keysPressed[9] < 0) {
            if(menuSelection[index] == count - 1) {
               menuSelection[index] = 0;
            } else {
               ++menuSelection[index];
            }

            menuDirty[index] = true;
         }

         return false;
      }
   }

   private static void updateSoundPrompt() {
      // The cursor returns to the first option when the screen opens.
      if(stateWasChanged || justShown) {
         menuSelection[0] = 0;
      }

      setSoftKeys(-1, 0, false);
      graphics.setColor(0);
      fillClipRect(0, 0, 240, 320);
      fonts[0].setColorIndex(4);
      drawUtf8Lines(wrapUtf8Bytes(DataReader.readBytes(5), 0, 240), 0, 120, 130, 3);
      sprites[24].draw(graphics, 14, 120, 155 + menuSelection[0] * 30 - 12, 0);
      fonts[0].setColorIndex(1);

      for(int option = 0; option < 2; ++option) {
         int y = 155 + option * 30;
         int textId = option == 0?4:3;
         fonts[0].drawText(graphics, DataReader.getString(textId), 120, y, 3, false);
      }

      if(handleNavigation(0, 2, 11, 12, true)) {
         // Option 1 turns soundEnabled on and option 0 turns it off.
         soundEnabled = menuSelection[0] == 1;
         applySoundSetting();
         if(soundEnabled) {
            DataReader.playSound(0, 0, 1);
         }

         softKeysEnabled = true;
         setScreen(18);
         setSoftKeys(-1, -1, false);
         firstBoot = false;
      }

   }

	private static void updateMainMenu(int dt) {
		if (stateWasChanged) {
			hintText = DataReader.getString(21);
			setItemList(0, mainMenuItems, 8);
			// the list moves down when the third entry is hidden
			int offset = menuItems.length >= 8 && (menuItems[2] & 0x80000000) != Integer.MIN_VALUE ? 0 : 12;
			listX = 60;
			// With the third of eight entries hidden, or fewer than eight entries, the list starts
			// at y 100 instead of 88.
			listY = 88 + offset;
			listSpacing = 25;
			listColumns = 2;
			setSoftKeys(-1, 0, false);
			nextScreen = -1;
			dirty = true;
			practiceMode = false;
			careerMode = false;
		}
		moveSelection(true, 6);

		// cheat code: each expected key advances the sequence, a released key resets it
		if (keysPressed[cheatSequence[cheatIndex]] <= 0) {
			boolean keyReleased = false;
			for (int key = 1; key < 20; key++) {
				if (keysPressed[key] < 0) {
					keyReleased = true;
					break;
				}
			}
			if (keyReleased) {
				cheatIndex = 0;
			}
		} else {
			cheatIndex++;
		}
		// Returning here stops the key that finished the sequence from also confirming a menu
		// entry this frame. Turning the cheat off leaves the unlocked values as they are.
		if (cheatIndex == cheatSequence.length) {
			cheatIndex = 0;
			cheatEnabled = !cheatEnabled;
			if (cheatEnabled) {
				unlockFlags = -1;
				unlockedCar = -1;
				unlockedTrack = -1;
				carFlags = -1;
				cheatDifficulty = 1;
				cheatTier = 2;
				applyCheatValues();
				credits = 100;
			}
			dirty = true;
			return;
		}
		if (cheatEnabled && keysPressed[16] > 0) {
			setScreen(75);
		}

		if (keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) {
			// Entries hold a string id in the low 28 bits with flags above, so only the masked
			// value is compared.
			if ((menuItems[listSelection] & 0xfffffff) == 23) {
				practiceMode = true;
				resultRank = -1;
				lastTrackAward = -1;
				lastCarAward = -1;
				nextScreen = 63;
			} else if ((menuItems[listSelection] & 0xfffffff) == 22) {
				careerMode = true;
				savedSelections[8] = 0;
				nextScreen = 62;
			} else if ((menuItems[listSelection] & 0xfffffff) == 0) {
				nextScreen = 5;
			} else if ((menuItems[listSelection] & 0xfffffff) == 0) {
				nextScreen = 6;
			} else if ((menuItems[listSelection] & 0xfffffff) == 25) {
				nextScreen = 65;
			} else if ((menuItems[listSelection] & 0xfffffff) == 13) {
				nextScreen = 66;
			} else if ((menuItems[listSelection] & 0xfffffff) == 24) {
				nextScreen = 91;
			} else if ((menuItems[listSelection] & 0xfffffff) == 20) {
				nextScreen = 55;
			}
		}

		// A chosen entry leaves the screen before anything is drawn.
		if (nextScreen != -1) {
			setScreen(nextScreen);
			return;
		}

		boolean redraw = dirty | forceRedraw;
		if (redraw) {
			drawBackground(true);
			if (cheatEnabled) {
				fonts[0].drawString(graphics, "CHEAT ENABLED", 100, 16, 20);
			}
			dirty = false;
		}

		int curY = listY;
		if (redraw) {
			// Hidden entries raised listVisible, so the loop still reaches every shown entry; 8
			// entries with one hidden and 8 requested give 9, capped here to rows 0 to 7.
			int lastRow = (listCount < listVisible ? listCount : listVisible) - 1;
			for (int row = 0; row <= lastRow; row++) {
				int item = (listTop + row) % listCount;
				// the high bit marks a hidden entry
				if ((menuItems[item] & 0x80000000) != Integer.MIN_VALUE) {
					if (item >= 0 && item != listSelection) {
						String label;
						if (menuItems != null) {
							label = DataReader.getString(menuItems[item] & 0xfffffff);
						} else {
							label = new StringBuffer().append(DataReader.getString(0)).append(" ").append(item + 1).toString();
						}
						drawItemLabel(label, false, listX, curY);
						// Icon frames start at 5 and skip two frames from the third row on: rows 0
						// and 1 use frames 5 and 6, row 2 uses frame 9.
						if (row >= 2) {
							sprites[22].draw(graphics, row + 5 + 2, listX, curY, 0);
						} else {
							sprites[22].draw(graphics, row + 5, listX, curY, 0);
						}
					}
					// Only shown rows advance the y position, so hidden entries leave no gap.
					curY += listSpacing;
				}
			}
		}

		if (listSelection >= 0) {
			String label;
			if (menuItems != null) {
				label = DataReader.getString(menuItems[listSelection] & 0xfffffff);
			} else {
				label = new StringBuffer().append(DataReader.getString(0)).append(" ").append(listSelection + 1).toString();
			}
			int selectedY = listY + listSpacing * (listSelection - listTop);
			if (redraw) {
				drawItemLabel(label, true, listX, selectedY);
			} else {
				// Between full redraws only the selected row is repainted, inside a 24 px band
				// centred on it; the earlier clip is put back afterwards.
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				setClipRect(0, selectedY - 12, 240, 24);
				drawItemLabel(label, true, listX, selectedY);
				setClipRect(clipX, clipY, clipWidth, clipHeight);
			}
			// The highlight is reset right after so later draws of this sprite are plain.
			sprites[22].setPalette(1);
			if (listSelection >= 2) {
				sprites[22].draw(graphics, listSelection + 5 + 2, listX, selectedY, 0);
			} else {
				sprites[22].draw(graphics, listSelection + 5, listX, selectedY, 0);
			}
			sprites[22].setPalette(0);
		}
	}

	private static void setItemList(int menuId, int[] items, int visibleCount) {
		menuItems = items;
		listCount = items.length;
		listVisible = visibleCount;
		// A negative menu id starts at the first entry; otherwise the selection saved for that id
		// is restored, so a menu id must be below 16.
		if ((listSelection = menuId < 0 ? 0 : savedSelections[menuId]) > listCount) {
			listSelection = 0;
		}
		listTop = 0;
		// hidden entries take no row, so they add to the visible count
		for (int index = 0; index < menuItems.length; index++) {
			if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
				listVisible++;
			}
		}
		// Scrolls so the restored selection sits on the last visible row: 8 visible and selection
		// 10 give a top of 3.
		if (listSelection > listVisible - 1) {
			listTop = listSelection - (listVisible - 1);
		}
		listLabels = null;
	}

	private static void setSoftKeys(int rightItem, int leftItem, boolean pressed) {
		leftSoftKey = leftItem;
		rightSoftKey = rightItem;
		leftSoftKeyFrame = 11;
		rightSoftKeyFrame = 10;
		softKeyBarVisible = false;
	}

	/**
	 * Skips hidden entries in either direction; the list needs at least one shown entry or the
	 * do-while never ends.
	 */
	private static void moveSelection(boolean vertical, int flags) {
		if (vertical) {
			if (keysPressed[11] > 0 || keysPressed[3] > 0) {
				do {
					if (--listSelection < listTop) {
						listTop--;
					}
					if (listSelection < 0) {
						listSelection = listCount - 1;
						// Wrapping to the last entry scrolls so the list ends on the bottom row,
						// never above the top: 8 entries with 6 visible give a top of 2.
						listTop = 0 > listCount - listVisible ? 0 : listCount - listVisible;
					}
				} while ((menuItems[listSelection] & 0x80000000) == Integer.MIN_VALUE);
				dirty = true;
			}
			if (keysPressed[12] > 0 || keysPressed[9] > 0) {
				do {
					if (++listSelection > listTop + listVisible - 1) {
						listTop++;
					}
					if (listSelection == listCount) {
						listSelection = 0;
						listTop = 0;
					}
				} while ((menuItems[listSelection] & 0x80000000) == Integer.MIN_VALUE);
				dirty = true;
			}
		}
		// Confirm clicks play only when flag bit 4 is set and channel 0 is idle; sound errors are
		// swallowed so input handling carries on.
		if ((keysPressed[15] > 0 || keysPressed[6] > 0 || keysPressed[18] > 0) && (flags & 4) != 0) {
			try {
				if (!DataReader.isPlaying(0)) {
					DataReader.stopAll();
					DataReader.playSound(7, 0, 1);
				}
			} catch (Exception e) {
			}
		}
	}

	private static void drawItemLabel(String label, boolean isSelectedEntry, int x, int y) {
		if (isSelectedEntry) {
			sprites[24].draw(graphics, 14, 120, y - 10, 0);
		}
		fonts[0].drawString(graphics, label, x + 62, y, 3);
	}

	private static void updateOptionsMenu(int dt) {
		if (stateWasChanged) {
			hintText = DataReader.getString(11);
			// Only the first two options are offered until a record, a completion or an unlock
			// exists.
			if (LevelData.tracks[0][1][3] == 0 && completedCount == 0 && !optionUnlocked) {
				setMenuItems(new int[] { optionsMenuItems[0], optionsMenuItems[1] });
			} else {
				setMenuItems(optionsMenuItems);
			}
			nextScreen = -1;
			setSoftKeys(2, 0, false);
			dirty = true;
		}

		// Flags of 1 leave out the confirm click here; it is played below for every confirm.
		moveMenuCursor(frameTime, true, 1);

		if (keysPressed[18] <= 0 && keysPressed[15] <= 0 && keysPressed[6] <= 0) {
			if (keysPressed[19] > 0) {
				nextScreen = 19;
			}
		} else {
			if ((menuList[menuCursor] & 0xfffffff) == 8) {
				soundEnabled = !soundEnabled;
				applySoundSetting();
				dirty = true;
			} else if ((menuList[menuCursor] & 0xfffffff) == 311) {
				useMetric = !useMetric;
				saveGame();
				dirty = true;
			} else if ((menuList[menuCursor] & 0xfffffff) == 10) {
				nextScreen = 94;
			}
			try {
				if (!DataReader.isPlaying(0)) {
					DataReader.playSound(7, 0, 1);
				}
			} catch (Exception e) {
			}
		}

		if (nextScreen != -1) {
			setScreen(nextScreen);
			return;
		}

		boolean redraw = dirty | forceRedraw;
		drawBackground(false);
		if (gameState != 95 && gameState != 94) {
			drawMenuItems(35, 125);
		}
		if (redraw) {
			dirty = false;
		}
	}

	private static void setMenuItems(int[] items) {
		menuCursor = 0;
		menuList = items;
	}

	private static void moveMenuCursor(int dt, boolean redraw, int flags) {
		if (keysPressed[11] <= 0 && keysPressed[3] <= 0) {
			if (keysPressed[12] > 0 || keysPressed[9] > 0) {
				if (++menuCursor >= menuList.length) {
					menuCursor = 0;
				}
				dirty = true;
			}
		} else {
			if (--menuCursor < 0) {
				menuCursor = menuList.length - 1;
			}
			dirty = true;
		}

		if ((keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) && (flags & 4) != 0) {
			try {
				if (!DataReader.isPlaying(0)) {
					DataReader.playSound(7, 0, 1);
				}
			} catch (Exception e) {
			}
		}
	}

	private static void drawMenuItems(int x, int y) {
		int curY = y;
		for (int i = 0; i < menuList.length; i++) {
			if (i == menuCursor) {
				sprites[24].draw(graphics, 6, x - 30, curY - 3, 0);
			} else {
				fonts[0].setColorIndex(1);
			}

			// on/off text appended to toggle entries
			int suffix = -1;
			if (menuList[i] == 1) {
				suffix = soundEnabled ? 9 : 8;
			} else if (menuList[i] == 8) {
				suffix = soundEnabled ? 6 : 7;
			} else if (menuList[i] == 311) {
				suffix = useMetric ? 3 : 4;
			}

			if (suffix == -1) {
				fonts[0].drawString(graphics, DataReader.getString(menuList[i]), x, curY, 20);
			} else {
				fonts[0].drawString(graphics, new StringBuffer().append(DataReader.getString(menuList[i])).append(DataReader.getString(suffix)).toString(), x, curY, 20);
			}

			// Rows are 20 px apart: from y 125 they fall at 125, 145 and 165.
			curY += 20;
		}
	}

	private static void updateScrollingText() {
		if (stateWasChanged) {
			hintText = DataReader.getString(24);
			creditsScroll = -1;
			creditsStringId = 127;
			creditsCharIndex = 0;
			creditsLine = DataReader.getString(creditsStringId);
			creditsLogoRows = 0;
			// Falls back to "0.0.0" when the descriptor has no version, so string 129 always gets
			// some text appended.
			if ((versionString = GloftFGT2.instance.getAppProperty("MIDlet-Version")) == null || versionString.length() == 0) {
				versionString = "0.0.0";
			}
			setSoftKeys(2, -1, false);
			swapToOffscreen();
			graphics.setColor(0);
			fillRectangle(0, 0, 240, 320);
			restoreGraphics();
		}

		int speed = 1;
		if (keysPressed[19] > 0) {
			setScreen(19);
			return;
		}
		if (keysHeld[9] > 0 || keysHeld[12] > 0) {
			speed = 3;
		}

		// Scroll wraps at the 320 px buffer height and is split into 16 px bands; at a speed of at
		// most 3 no band is ever skipped.
		int newScroll = (creditsScroll + speed) % 320;
		int row = newScroll / 16;

		// While logo rows remain, no text is drawn; the logo is painted once at 59 and the counter
		// then drops by the scroll speed each frame.
		if (creditsLogoRows > 0) {
			swapToOffscreen();
			if (creditsLogoRows == 59) {
				fillClipRect(0, newScroll, 240, 63);
				// Moving the index past the end makes the next band load a new string.
				creditsCharIndex = creditsLine.length() + 1;
				graphics.setColor(16777215);
				graphics.fillRect(60, newScroll, 120, 40);
				sprites[26].draw(graphics, 0, 63, newScroll + fonts[0].spacing[1] + 5, 0);
				// part of the logo wraps to the top of the buffer
				if (newScroll + creditsLogoRows > 320) {
					int overflow = 320 - newScroll - fonts[0].spacing[1];
					graphics.setColor(0);
					fillClipRect(0, 0, 240, 63 - overflow);
					graphics.setColor(16777215);
					fillClipRect(60, 0, 120, 40 - overflow);
					sprites[26].draw(graphics, 0, 63, 3 - overflow, 0);
				}
				graphics.setColor(0);
			}
			restoreGraphics();
			creditsLogoRows -= speed;
		} else if (creditsScroll / 16 != row) {
			if (creditsCharIndex >= creditsLine.length()) {
				if (++creditsStringId < 301) {
					creditsLine = null;
					String line = DataReader.getString(creditsStringId);
					if (creditsStringId == 129) {
						line = new StringBuffer().append(line).append(" ").append(versionString).toString();
					} else if (creditsStringId == 149) {
						creditsLogoRows = 59;
					}
					creditsLine = line;
					creditsCharIndex = 0;
				} else if (creditsStringId > 320) {
					creditsScroll = -1;
					creditsStringId = 127;
					creditsCharIndex = 0;
					creditsLine = DataReader.getString(creditsStringId);
				}
			}

			swapToOffscreen();
			int rowY = row << 4;
			graphics.setColor(0);
			fillClipRect(0, rowY, 240, 16);
			if (creditsLine.length() != 0 && creditsStringId < 301 && creditsLogoRows <= 0) {
				int start;
				// Leading spaces are skipped so a continued line does not start with a blank.
				for (start = creditsCharIndex; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {
				}
				creditsCharIndex = measureTextFit(creditsLine, 0, start, 230);
				Sprite.substringStart = start;
				Sprite.substringEnd = creditsCharIndex;
				// A leading yen-sign marker is not drawn on the first segment of a line.
				if (creditsLine.charAt(0) == '\u00a5' && Sprite.substringStart == 0) {
					Sprite.substringStart++;
				}
				// a leading backslash and digit select the font colour
				if (creditsLine.charAt(0) == '\\') {
					// Subtracting 48 turns the digit character into its value, so '3' selects
					// colour 3.
					fonts[0].setColorIndex(creditsLine.charAt(1) - 48);
				}
				drawString(creditsLine, 0, 120, rowY + fonts[0].spacing[1] + 3, 17);
				// The range is cleared after drawing so it does not limit later text.
				Sprite.substringStart = -1;
				Sprite.substringEnd = -1;
				// Steps over the character at the break.
				creditsCharIndex++;
			}
			restoreGraphics();
		}

		if (needsRedraw) {
			drawBackground(false);
			needsRedraw = false;
		}

		// The view is 241 px tall over a 320 px ring buffer, so 79 rows are never on screen; at
		// scroll 100, buffer rows 179 to 319 fill y 50 to 190 and rows 0 to 99 fill y 191 to 290,
		// newest at the bottom.
		creditsScroll = newScroll;
		if (newScroll < 241) {
			setClipBounds(0, 50, 240, 241 - newScroll);
			graphics.drawImage(backBuffer, 0, 50 - newScroll - 79, 0);
		}
		int bottomHeight = Math.min(newScroll, 241);
		setClipBounds(0, 291 - bottomHeight, 240, bottomHeight);
		graphics.drawImage(backBuffer, 0, 291 - newScroll, 0);

		graphics.setClip(0, 0, 240, 320);
	}

	private static void updatePageView() {
		if (stateWasChanged) {
			hintText = DataReader.getString(13);
			setSoftKeys(2, -1, false);
			setPageInfo(0, helpPages.length);
			setLeftPanelVisible(true);
			dirty = true;
		}

		updateButtonInput();

		if (keysPressed[19] > 0) {
			setScreen(19);
		}

		if (dirty) {
			dirty = false;
			drawBackground(false);

			String pageText = wrapText(DataReader.getString(helpPages[pageIndex]), 0, 150);
			int top = sprites[22].getFrameHeight(2);
			// Page text is clipped between the header sprite and 15 px above the bottom.
			setClipRect(0, top, 240, 320 - top - 15);
			drawString(pageText, 0, 120, 160, 3);
			drawArrows(28, 160);
			setClipRect(0, 0, 240, 320);
			// Shows the page 1-based, e.g. "3/7".
			drawString(new StringBuffer().append("").append(pageIndex + 1).append('/').append(pageCount).toString(), 0, 120, 280, 3);
		}
	}

	private static void setPageInfo(int index, int count) {
		pageIndex = index;
		pageCount = count;
		arrowSprite = sprites[24];
		arrowStep = 1;
		arrowShrinking = true;
	}

	private static void setLeftPanelVisible(boolean visible) {
		setButtonState(0, visible);
		setButtonState(1, visible);
	}

	private static void setRightPanelVisible(boolean visible) {
		setButtonState(2, visible);
		setButtonState(3, visible);
	}

	private static void drawSubmenu(int startY) {
		Sprite icons = sprites[21];

		sprites[24].draw(graphics, 14, 120, 119 + listSelection * 26, 0);

		int i = 0;
		// Entries come in pairs of icon frame and string id, one 26 px row per pair, so the array
		// length must be even.
		while (i < submenuEntries.length) {
			int itemIcon = submenuEntries[i];
			int labelId = submenuEntries[i + 1];

			// Shift binds looser than minus, so this centres the icon in a 26 px cell: an icon 20
			// px wide lands at x 51.
			int iconX = 48 + (26 - icons.getFrameWidth(itemIcon) >> 1);
			int iconY = startY + (26 - icons.getFrameHeight(itemIcon) >> 1);

			// Here the highlight marks the rows that are not selected.
			if (listSelection != i / 2) {
				icons.setPalette(1);
			}

			icons.draw(graphics, itemIcon, iconX, iconY, 0);

			if (listSelection != i / 2) {
				icons.setPalette(0);
			}

			fonts[0].drawString(graphics, DataReader.getString(labelId), 128, startY + 13, 3);
			i += 2;
			startY += 26;
		}
	}

	private static void drawArrows(int leftX, int y) {
		drawBlinkSprite(leftX, y, 2, true);
		// The right arrow mirrors the left about the screen centre: 28 gives 212.
		drawBlinkSprite(240 - leftX, y, 6, false);
	}

	/**
	 * Returns true when it used the input this frame. Keys 13 and 5 page back and keys 14 and 7
	 * page forward, both wrapping; otherwise up and down cycle the current slot's variant, except
	 * on screen 66.
	 */
	private static boolean updateButtonInput() {
		// arrows pulse while both are idle
		if (getButtonState(1) == 2 && getButtonState(0) == 2) {
			if (arrowShrinking) {
				if ((arrowOffset -= arrowStep) <= DataReader.scaleSize(2)) {
					arrowOffset = DataReader.scaleSize(2);
					arrowStep = -1;
					arrowShrinking = false;
				}
			} else {
				arrowStep = DataReader.abs(arrowStep);
				if ((arrowOffset += arrowStep) >= DataReader.scaleSize(12)) {
					arrowOffset = DataReader.scaleSize(12);
					arrowStep = 1;
					arrowShrinking = true;
				}
			}
		}

		if (keysPressed[13] <= 0 && keysPressed[5] <= 0) {
			if (keysPressed[14] <= 0 && keysPressed[7] <= 0) {
				if (gameState != 66) {
					if (isCarUnlocked(getCurrentTrack())) {
						if (keysPressed[11] > 0 || keysPressed[3] > 0) {
							itemVariants[getCurrentTrack()]--;
							if (itemVariants[getCurrentTrack()] < 0) {
								itemVariants[getCurrentTrack()] = variantCount - 1;
							}
							dirty = true;
							return true;
						}
						if (keysPressed[12] > 0 || keysPressed[9] > 0) {
							itemVariants[getCurrentTrack()]++;
							if (itemVariants[getCurrentTrack()] > variantCount - 1) {
								itemVariants[getCurrentTrack()] = 0;
							}
							dirty = true;
							return true;
						}
					} else {
						// Slots without variants are held at variant 0.
						itemVariants[getCurrentTrack()] = 0;
					}
				}
				// A pressed button returns to idle on the first frame without a paging key.
				if (pressedButton != -1) {
					buttonPressTime += frameTime;
					buttonStates[pressedButton] = 2;
					pressedButton = -1;
					return true;
				}
				return false;
			}

			if (pageIndex < pageCount - 1) {
				pageIndex++;
			} else {
				pageIndex = 0;
			}
			// On screens 83 and 64 the variant count follows the sprite of the new page's item.
			if (gameState == 83 || gameState == 64) {
				variantCount = getVariantCount(pageIndex);
			}
			setPressedButton(1);
			dirty = true;
			return true;
		}

		if (pageIndex > 0) {
			pageIndex--;
		} else {
			pageIndex = pageCount - 1;
		}
		if (gameState == 83 || gameState == 64) {
			variantCount = getVariantCount(pageIndex);
		}
		setPressedButton(0);
		dirty = true;
		return true;
	}

	private static int getVariantCount(int page) {
		// An item's sprite index sits two entries after its id in carTable.
		int spriteId = carTable[rowToItem[page] + 2];
		return sprites[spriteId].paletteCount;
	}

	/**
	 * Out-of-range ids are ignored, and pressing the held button again does not restart its timer.
	 */
	private static void setPressedButton(int buttonId) {
		if (buttonId < buttonStates.length && buttonId >= 0) {
			if (buttonId != pressedButton) {
				if (pressedButton != -1) {
					buttonStates[pressedButton] = 2;
				}
				pressedButton = buttonId;
				buttonStates[pressedButton] = 1;
				buttonPressTime = 0L;
			}
		}
	}

	/**
	 * Out-of-range ids read as 0, the hidden state.
	 */
	private static int getButtonState(int buttonId) {
		if (buttonId < buttonStates.length && buttonId >= 0) {
			return buttonStates[buttonId];
		}
		return 0;
	}

	private static void setButtonState(int buttonId, boolean enabled) {
		if (buttonId < buttonStates.length && buttonId >= 0) {
			buttonStates[buttonId] = enabled ? 2 : 0;
		}
	}

	private static void drawBlinkSprite(int baseX, int baseY, int frame, boolean flipped) {
		// Negating the offset moves the left arrow left while the right arrow moves right, so the
		// pair pulses apart and together.
		int xOffset = flipped ? -DataReader.abs(arrowOffset) : DataReader.abs(arrowOffset);
		arrowSprite.draw(graphics, frame, baseX + xOffset, baseY, 0);
	}

	private static void drawBackground(boolean fullScreen) {
		// Screen 38 keeps what is already drawn behind the header.
		if (38 != gameState) {
			graphics.setColor(5316141);
			graphics.fillRect(0, 0, 240, 320);
		}

		if (fullScreen) {
			sprites[22].draw(graphics, 0, 120, 160, 0);
			sprites[22].draw(graphics, 1, 120, 0, 0);
			sprites[22].draw(graphics, 3, 120, 0, 0);
			sprites[22].draw(graphics, 4, 120, 320, 0);
		} else {
			sprites[22].draw(graphics, 2, 120, 0, 0);
		}

		fonts[0].drawString(graphics, hintText, 120, fullScreen ? 60 : 30, 17);
	}


    /**
     * Stage selection screen.
     */
    private static void updateStageMenu(int fromCareer) {
        if (stateWasChanged) {
            // Entries 1 and 2 of unlockTable are flagged every time this screen is set up.
            unlockTrack(unlockTable[1]);
            unlockCar(unlockTable[2]);
            // The last awarded track is preselected if it is unlocked; otherwise the first page is
            // shown.
            if (lastTrackAward != -1 && isTrackUnlocked(lastTrackAward)) {
                pageIndex = lastTrackAward;
            } else {
                pageIndex = 0;
            }
            listSelection = pageIndex;
            setSoftKeys(2, 0, false);
            nextScreen = -1;
            hintText = DataReader.getString(50);
            // trackTable rows are five ints: name string, image index, sprite frame, item name
            // string, and the track id tested with isTrackUnlocked.
            drawItemName(trackTable[pageIndex * 5 + 3]);
            setPageInfo(pageIndex, trackTable.length / 5);
            setLeftPanelVisible(true);
            dirty = true;
        }
        moveSelection(false, 0);
        if (updateButtonInput()) {
            drawItemName(trackTable[pageIndex * 5 + 3]);
        } else if (keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) {
            int trackId = trackTable[pageIndex * 5 + 4];
            trackIndex = trackId;
            // A locked track ignores confirm and returns before drawing this frame.
            if (!isTrackUnlocked(trackId)) {
                return;
            }
            if (fromCareer == 1) {
                nextScreen = 81;
            } else {
                accumulatedMoves = 0;
                hudSource = 13097;
                nextScreen = 64;
            }
            selectedEvent = 0;
            if (!DataReader.isPlaying(0)) {
                DataReader.stopAll();
                DataReader.playSound(7, 0, 1);
            }
        } else if (keysPressed[19] > 0) {
            if (fromCareer == 1) {
                nextScreen = 62;
            } else {
                nextScreen = 19;
            }
        }
        // -1 means stay on this screen; any other value switches screens and skips drawing.
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (dirty | forceRedraw) {
            dirty = false;
            int base = pageIndex * 5;
            int track = trackTable[base + 4];
            drawBackground(false);
            // The area from 45 plus the image height down to the 320-pixel bottom is filled before
            // the image is drawn.
            int y = images[TRACK_MAP_IMAGE].getHeight() + 45;
            DataReader.fillGradient(graphics, 0, y, 240, 320 - y, 4329498, 0);
            drawImage(images[TRACK_MAP_IMAGE], 0, 45, 20);
            // Only the first six trackTable rows get a marker, one per coordinate pair, so
            // trackTable needs at least six rows.
            for (int i = 0; i < layoutCoords.length >> 1; i++) {
                if (isTrackUnlocked(trackTable[i * 5 + 4])) {
                    graphics.setColor(16711680);
                    fillRectangle(layoutCoords[i << 1] - 1, layoutCoords[(i << 1) + 1] - 1, 3, 3);
                }
            }
            graphics.setColor(16711680);
            // Crosshair through the selected page's marker: a full-width horizontal line and a
            // vertical line spanning the image.
            drawLine(0, layoutCoords[(pageIndex << 1) + 1], 240, layoutCoords[(pageIndex << 1) + 1]);
            drawLine(layoutCoords[pageIndex << 1], 45, layoutCoords[pageIndex << 1], 45 + images[TRACK_MAP_IMAGE].getHeight());
            drawImage(images[trackTable[base + 1]], 26, 205, 20);
            fonts[0].drawString(graphics, DataReader.getString(trackTable[base]), 120, 275, 17);
            sprites[23].draw(graphics, trackTable[base + 2], 190, 230, 0);
            if (!isTrackUnlocked(track)) {
                sprites[22].draw(graphics, 14, 120, 235, 0);
                // A locked track disables the softkey, matching the early return on confirm.
                setSoftKeys(2, -1, false);
            } else {
                setSoftKeys(2, 0, false);
            }
            drawArrows(43, 270);
        }
    }

    /**
     * Builds "MM:SS" in messageText and returns the whole seconds as milliseconds, dropping the
     * sub-second part. For example, 125 seconds gives "02:05" and 125000. Minutes past 99 print
     * with three digits.
     */
    private static int formatTime(int fixedTime, boolean showMinutes, boolean showSeconds, boolean showMsec) {
        int totalSeconds = DataReader.abs(fixedTime >> 12);
        messageText.delete(0, messageText.length());
        int minutes = totalSeconds / 60;
        if (minutes < 10) {
            messageText.append('0');
        }
        messageText.append(minutes);
        messageText.append(':');
        int seconds = totalSeconds % 60;
        if (seconds < 10) {
            messageText.append('0');
        }
        messageText.append(seconds);
        timeValue = minutes * 60 * 1000 + seconds * 1000;
        return timeValue;
    }

    private static void drawItemName(int stringId) {
        itemText = DataReader.getString(stringId);
        fonts[0].measureLines(itemText, 0, itemText.length());
    }


    /**
     * Entering phase 0 reloads phaseTimer from speedValue; other phases keep it.
     */
    private static void setPhase(int newState) {
        switch (newState) {
            case 0:
                phaseTimer = speedValue;
                break;
            default:
                break;
        }
        menuState = newState;
    }

    /**
     * Pair count by bestPos: 28 for 1, 30 for 3, 5, 8 and 10, and 31 otherwise. The row table
     * comes from bestPos % 3, so bestPos must not be negative, since a negative remainder leaves
     * sourceTable null. The chosen table must also hold at least that many entries.
     */
    private static void buildPairTable() {
        int pairCount;
        switch (bestPos) {
            case 1: pairCount = 28; break;
            case 3:
            case 5:
            case 8:
            case 10: pairCount = 30; break;
            default: pairCount = 31; break;
        }

        pairTable = new int[pairCount * 2];

        int tableIndex = 0;
        int[] sourceTable = null;
        switch (bestPos % 3) {
            case 0: sourceTable = rowTableA; break;
            case 1: sourceTable = rowTableB; break;
            case 2: sourceTable = rowTableC; break;
        }

        for (int i = 0; i < pairTable.length; i += 2) {
            int sourceValue = sourceTable[tableIndex];
            tableIndex++;
            int value2 = 0;
            // Values 0 to 5 get a second value eleven times larger, e.g. 4 gives 44; everything
            // else pairs with 0.
            if (sourceValue >= 0 && sourceValue <= 5) {
                value2 = sourceValue * 11;
            }
            pairTable[i] = sourceValue;
            pairTable[i + 1] = value2;
        }
    }

    /**
     * Returns the event id of the current page, or 0 before the car menu has built rowToItem.
     */
    private static int getCurrentTrack() {
        if (rowToItem == null) {
            return 0;
        }
        int rowIndex = rowToItem[pageIndex];
        return carTable[rowIndex + 1];
    }

    /**
     * Level entry list for trackIndex. tracks[level][0] holds the entries' string ids and
     * tracks[level][1][3] the highest unlocked index. Entries past that index show string 84 and
     * cannot be confirmed.
     */
    private static void updateLevelMenu() {
        if (stateWasChanged) {
            randomRace = false;
            hintText = DataReader.getString(302);
            setItemList(-1, LevelData.tracks[trackIndex][0], LevelData.tracks[trackIndex][0].length);
            setSoftKeys(2, 0, false);
            nextScreen = -1;
            // The modulo keeps an index remembered from another level inside this level's list.
            listSelection = selectedEvent % LevelData.tracks[trackIndex][0].length;
            dirty = true;
        }
        moveSelection(true, 0);
        if (LevelData.tracks[trackIndex][1][3] < listSelection) {
            setSoftKeys(2, -1, false);
        } else {
            setSoftKeys(2, 0, false);
        }
        if (keysPressed[18] <= 0 && keysPressed[15] <= 0 && keysPressed[6] <= 0) {
            if (keysPressed[19] > 0) {
                nextScreen = 78;
            }
        } else {
            if (LevelData.tracks[trackIndex][1][3] < listSelection) {
                return;
            }
            selectedEvent = listSelection;
            // String ids 79 to 83 map to game modes, with 82 and 83 giving 4 and 3. Any other id
            // keeps the previous gameMode.
            switch (LevelData.tracks[trackIndex][0][listSelection]) {
                case 79:
                    gameMode = 0;
                    break;
                case 80:
                    gameMode = 1;
                    break;
                case 81:
                    gameMode = 2;
                    break;
                case 82:
                    gameMode = 4;
                    break;
                case 83:
                    gameMode = 3;
                    break;
            }
            nextScreen = 42;
            if (!DataReader.isPlaying(0)) {
                DataReader.stopAll();
                DataReader.playSound(7, 0, 1);
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        drawBackground(true);
        formatTime(bestLapTimes[trackIndex], true, true, false);
        fonts[0].drawString(graphics, (new StringBuffer()).append(DataReader.getString(310)).append((Object) messageText).toString(), 120, 265, 3);
        for (int i = 0; i < LevelData.tracks[trackIndex][0].length; i++) {
            if (listSelection == i) {
                // Rows are 25 pixels apart starting at y 100; the highlight sits 12 above the row
                // centre.
                sprites[24].draw(graphics, 14, 120, (100 + i * 25) - 12, 0);
            }
            if (LevelData.tracks[trackIndex][1][3] >= i) {
                fonts[0].drawString(graphics, DataReader.getString(LevelData.tracks[trackIndex][0][i]), 120, 100 + i * 25, 3);
            } else {
                fonts[0].drawString(graphics, DataReader.getString(84), 120, 100 + i * 25, 3);
            }
        }
        dirty = false;
    }


    /**
     * Car selection screen, which becomes the shop when careerMode is set. stateCounter 1 is the
     * purchase dialog and 0 the normal view.
     */
    private static void updateCarMenu(int fromCareer) {
        if (stateWasChanged) {
            int firstPage = savedSelections[5];
            pendingValue = -1;
            int index = 0;
            // rowToItem maps each page to the offset of its five-int row in carTable: 0, 5, 10
            // and so on. Row fields are name string, event id, sprite id and requirement.
            rowToItem = new int[carTable.length / 5];
            // Missing sprites are loaded while this file is open, and it is closed once the loop
            // ends.
            DataReader.openResource("/5");
            for (int i = 0; i < carTable.length; i += 5) {
                rowToItem[index++] = i;
                int spriteId = carTable[i + 2];
                if (sprites[spriteId] == null) {
                    ensureSprite(spriteId, false);
                }
            }
            DataReader.closeResource();
            setPageInfo(firstPage, index);
            setPhase(0);
            if (lastCarAward != -1 && isCarUnlocked(lastCarAward)) {
                pageIndex = lastCarAward;
            } else {
                pageIndex = 4;
            }
            hintText = DataReader.getString(59);
            setSoftKeys(2, 0, false);
            savedSelections[14] = 1;
            // In shop mode the last chosen car and its colour replace the cheat or default page.
            if (careerMode) {
                pageIndex = challengeCar;
                itemVariants[challengeCar] = challengeColor;
            }
            // variantCount holds how many colour frames the current item has; carColor cycles below
            // it.
            variantCount = getVariantCount(pageIndex);
            if (pendingValue != 0) {
                pendingValue = 0;
                if (0 == 0) {
                    setLeftPanelVisible(true);
                    setRightPanelVisible(false);
                } else if (pendingValue == 1) {
                    setLeftPanelVisible(false);
                    setRightPanelVisible(true);
                }
            }
            nextScreen = -1;
            dirty = true;
        }
        if (stateCounter == 1) {
            // The dialog offers choices only when credits cover the price. Otherwise confirm is
            // disabled and only back leaves.
            if (credits >= costTable[getCurrentTrack()]) {
                if (handleNavigation(0, yesNoLabels.length, 11, 12, true)) {
                    switch (menuSelection[0]) {
                        case 0:
                            // Buying sets the event's bit in eventScore, so event ids must stay
                            // below 32.
                            eventScore |= 1 << getCurrentTrack();
                            credits -= costTable[getCurrentTrack()];
                            break;
                    }
                    stateCounter = 0;
                    dirty = true;
                }
            } else {
                setSoftKeys(2, -1, false);
            }
            if (keysPressed[19] > 0) {
                stateCounter = 0;
                setSoftKeys(2, 0, false);
            }
        } else {
            moveSelection(false, 0);
            boolean ready = false;
            // Input is taken only in phase 1. Phase 0 moves to phase 1 on its first frame and
            // returns, so the first frame after setup ignores keys.
            if (menuState == 1) {
                ready = true;
            } else {
                phaseTimer -= frameTime;
                switch (menuState) {
                    case 0:
                        setPhase(menuState + 1);
                        dirty = true;
                        break;
                }
            }
            if (!ready) {
                return;
            }
            if (updateButtonInput()) {
                // Wraps the colour index back to 0 after its last frame.
                if (carColor > variantCount - 1) {
                    carColor = 0;
                }
                dirty = true;
            }
            if (keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) {
                if (!isCarUnlocked(getCurrentTrack())) {
                    return;
                }
                if (!DataReader.isPlaying(0)) {
                    DataReader.stopAll();
                    DataReader.playSound(7, 0, 1);
                }
                int track = getCurrentTrack();
                if (careerMode) {
                    // a car not yet bought opens the purchase dialog first
                    if (stateCounter == 0 && (1 << track & eventScore) == 0) {
                        stateCounter = 1;
                        menuSelection[0] = 0;
                        dirty = true;
                        return;
                    }
                    // Remembers the chosen car and colour for the next visit.
                    optionUnlocked = true;
                    challengeCar = track;
                    challengeColor = itemVariants[challengeCar];
                }
                selectedCar = track;
                carColor = itemVariants[selectedCar];
                if (fromCareer == 1) {
                    nextScreen = 62;
                } else {
                    nextScreen = 42;
                }
            } else if (keysPressed[19] > 0) {
                if (fromCareer == 1) {
                    nextScreen = 62;
                } else {
                    nextScreen = 63;
                }
            }
            if (nextScreen != -1) {
                setScreen(nextScreen);
                return;
            }
        }
        // In the dialog branch dirty is left set, so the dialog is redrawn every frame until it
        // closes.
        if (dirty | forceRedraw) {
            int i = 0;
            if (careerMode && stateCounter == 1) {
                setClipBounds(0, 0, 240, 320);
                fonts[0].setColorIndex(1);
                graphics.setColor(0);
                fillRectangle(0, 0, 240, 320);
                if (credits >= costTable[getCurrentTrack()]) {
                    i = 80 + 10;
                    drawStringById(306, 0, 120, 66, 3);
                    i += 22;
                    for (int j = 0; j < 2; j++) {
                        drawOption(i, j);
                        i += 27;
                    }
                } else {
                    drawStringById(307, 0, 120, 160, 3);
                }
                needsRedraw = false;
                menuDirty[0] = false;
                return;
            }
            drawBackground(false);
            drawImage(images[29], 0, 44, 20);
            sprites[22].setPalette(2);
            // 'B' supplies 66 as the green byte, giving 0x68421F.
            graphics.setColor(104 << 16 | 'B' << 8 | 31);
            i = 44 + images[29].getHeight();
            fillRectangle(0, i, 240, 320 - i);
            int rowIndex = rowToItem[pageIndex];
            int eventId = carTable[rowIndex + 1];
            int spriteId = carTable[rowIndex + 2];
            int nameId = carTable[rowIndex];
            sprites[spriteId].setPalette(itemVariants[eventId]);
            sprites[spriteId].draw(graphics, 0, 120, 164, 1);
            fonts[0].drawString(graphics, (new StringBuffer()).append("\\2").append(DataReader.getString(nameId)).append("\\1").toString(), 120, 62, 17);
            if (!isCarUnlocked(eventId)) {
                sprites[22].draw(graphics, 14, 120, 129, 0);
                setSoftKeys(2, -1, false);
            } else {
                i = 50;
                // One 12-pixel swatch per sprite frame, stacked down from y 50 at x 228.
                // colorTable[eventId] needs an entry for every frame.
                for (int j = 0; j < sprites[spriteId].paletteCount; j++) {
                    graphics.setColor(colorTable[eventId][j]);
                    fillRectangle(228, i, 12, 12);
                    if (itemVariants[eventId] == j) {
                        // The selected swatch is outlined in the next frame's colour, wrapping to
                        // the first; frame 3 of 4 uses colour 0.
                        graphics.setColor(colorTable[eventId][(j + 1) % sprites[spriteId].paletteCount]);
                        graphics.drawRect(228, i, 11, 11);
                    }
                    i += 12;
                }
                if (careerMode) {
                    if ((eventScore & 1 << eventId) == 0) {
                        fonts[0].setColorIndex(4);
                        fonts[0].drawString(graphics, DataReader.getString(305), 120, 74, 17);
                    }
                    fonts[0].setColorIndex(4);
                }
                setSoftKeys(2, 0, false);
            }
            if (careerMode) {
                formatNumber(credits, 14);
                fonts[0].drawString(graphics, (new StringBuffer()).append("\\2").append(DataReader.getString(304)).append("\\4").append(messageText.toString()).toString(), 2, 52, 6);
                fonts[0].setColorIndex(4);
                if ((eventScore & 1 << eventId) == 0) {
                    formatNumber(costTable[eventId], 14);
                    fonts[0].drawString(graphics, messageText.toString(), 2, 93, 6);
                }
                fonts[0].setColorIndex(1);
            }
            // Stats follow pageIndex, not eventId.
            i = pageIndex * 6;
            fonts[0].drawString(graphics, (new StringBuffer()).append(DataReader.getString(38)).append(" \\4").append(statValues[i]).append("\\1").toString(), 5, 190, 20);
            // Entry i + 2 is shown either as stored or scaled by 6214 / 10000 with truncation, so
            // 200 becomes 124.
            if (useMetric) {
                fonts[0].drawString(graphics, (new StringBuffer()).append(DataReader.getString(40)).append(" \\4").append(statValues[i + 2]).append(DataReader.getString(46)).append("\\1").toString(), 5, 190 + 32, 20);
            } else {
                // kilometres converted to miles
                fonts[0].drawString(graphics, (new StringBuffer()).append(DataReader.getString(40)).append(" \\4").append(statValues[i + 2] * 6214 / 10000).append(DataReader.getString(17)).append("\\1").toString(), 5, 190 + 32, 20);
            }
            fonts[0].drawString(graphics, (new StringBuffer()).append(DataReader.getString(39)).append(" \\4").append(statValues[i + 1]).append(DataReader.getString(45)).append("\\1").toString(), 5, 190 + 16, 20);
            fonts[0].drawString(graphics, (new StringBuffer()).append(DataReader.getString(41)).append(" \\4").append(DataReader.getString(47)).append(statValues[i + 3]).append("\\1").toString(), 230, 190, 24);
            if (useMetric) {
                // Entry i + 4 is stored in tenths: 57 prints as "5.7".
                fonts[0].drawString(graphics, (new StringBuffer()).append(DataReader.getString(42)).append(" \\4").append(statValues[i + 4] / 10).append(".").append(statValues[i + 4] % 10).append(DataReader.getString(48)).append("\\1").toString(), 5, 190 + 48, 20);
            } else {
                fonts[0].drawString(graphics, (new StringBuffer()).append(DataReader.getString(43)).append(" \\4").append(statValues[i + 4] / 10).append(".").append(statValues[i + 4] % 10).append(DataReader.getString(48)).append("\\1").toString(), 5, 190 + 48, 20);
            }
            fonts[0].drawString(graphics, (new StringBuffer()).append(DataReader.getString(44)).append(" \\4").append(statValues[i + 5]).append(DataReader.getString(49)).append("\\1").toString(), 230, 190 + 16, 24);
            if (menuState == 1) {
                drawArrows(43, 118);
            }
            dirty = true;
            // The hint appears only when the item has more than one colour and its page index is
            // unlocked.
            if (variantCount > 1 && isCarUnlocked(pageIndex)) {
                fonts[0].drawString(graphics, DataReader.getString(76), 120, 285, 17);
            }
            dirty = false;
        }
    }

    /**
     * The first value of the selected pageTable pair picks the next screen: 0 to 3 lead to 77, 80,
     * 78 and 83, and other values do nothing.
     */
    private static void updateCareerMenu(int direction) {
        if (stateWasChanged) {
            hintText = DataReader.getString(31);
            setItemList(8, menuItemIds, 8);
            listSelection = 0;
            setSoftKeys(2, 0, false);
            int rawCount = pageTable.length / 2;
            submenuEntries = pageTable;
            if (listSelection < 0 || listSelection > rawCount - 1) {
                listSelection = 0;
            }
            setRightPanelVisible(true);
            int[] requirements = new int[carTable.length / 5];
            int index = 0;
            int lastRequirement = 0;
            // Collects positive requirement values in row order. A value is dropped only when it
            // repeats the one just before it, so a value that recurs after another one appears
            // twice.
            for (int i = 0; i < carTable.length; i += 5) {
                int req = carTable[i + 3];
                if (req > 0 && req != lastRequirement) {
                    requirements[index++] = req;
                    lastRequirement = req;
                }
            }
            int[] lockedRows = new int[requirements.length];
            int lockedCount = 0;
            // Offsets of events that are still locked and have a positive requirement.
            for (int i = 0; i < carTable.length; i += 5) {
                int eventId = carTable[i + 1];
                int req = carTable[i + 3];
                if (isTrackUnlocked(eventId) || req <= 0) {
                    continue;
                }
                lockedRows[lockedCount++] = i;
            }
            Vector sorted = new Vector();
            // Groups those offsets by requirement, in the order collected above. A requirement
            // listed twice adds its events twice.
            for (int i = 0; i < requirements.length; i++) {
                for (int j = 0; j < lockedCount; j++) {
                    int rowOffset = lockedRows[j];
                    int req = carTable[rowOffset + 3];
                    if (req == requirements[i]) {
                        sorted.addElement(new Integer(rowOffset));
                    }
                }
            }
            for (int i = 0; i < sorted.size(); i++) {
                ((Integer)sorted.elementAt(i)).intValue();
            }
            // At most ten picks. Each pass finds the run of equal requirement starting at idx,
            // lets DataReader.randomRange pick a position from the run start up to its end, and takes
            // that event out of the list. The next pass continues after the run, and idx returns
            // to 0 near the end of the list.
            sortedEvents = new int[DataReader.min(sorted.size(), 10)];
            int idx = 0;
            int pick = 0;
            for (int i = 0; i < sortedEvents.length && !(sorted.size() == 0); i++) {
                int runStart = idx;
                int rowOffset = ((Integer)sorted.elementAt(idx)).intValue();
                int req = carTable[rowOffset + 3];
                for (; idx < sorted.size(); idx++) {
                    rowOffset = ((Integer)sorted.elementAt(idx)).intValue();
                    if (carTable[rowOffset + 3] != req) {
                        break;
                    }
                }
                pick = DataReader.randomRange(runStart, idx);
                sortedEvents[i] = ((Integer) sorted.elementAt(pick)).intValue();
                sorted.removeElementAt(pick);
                if (idx >= sorted.size() - 1) {
                    idx = 0;
                }
            }
            dirty = true;
            lastLabel = null;
        }
        moveSelection(true, 7);
        if (keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) {
            switch (submenuEntries[listSelection << 1]) {
                case 0:
                    setScreen(77);
                    break;
                case 1:
                    setScreen(80);
                    break;
                case 2:
                    setScreen(78);
                    break;
                case 3:
                    setScreen(83);
                    break;
            }
            dirty = true;
        } else if (keysPressed[19] > 0) {
            setScreen(19);
            dirty = true;
        }
        if (dirty | forceRedraw) {
            drawBackground(true);
            drawSubmenu(118);
            dirty = false;
        }
    }


    /**
     * Writes num with comma thousands separators into messageText, followed by a space and string
     * suffixId unless suffixId is -1. Groups after the first are zero-padded to three digits:
     * 1000005 gives "1,000,005" and 5042 gives "5,042". Values of a billion or more keep the
     * millions unsplit, e.g. "1500,000,000".
     */
    private static void formatNumber(int num, int suffixId) {
        messageText.delete(0, messageText.length());
        if (num < 0) {
            num = -num;
            messageText.append('-');
        }
        String text = null;
        String delim = ",";
        int millions = num / 1000000;
        if (millions != 0) {
            messageText.append(millions);
            messageText.append(delim);
            num -= millions * 1000000;
        }
        int thousands = num / 1000;
        if (thousands != 0) {
            if (millions != 0) {
                appendPadded(thousands);
            } else {
                messageText.append(thousands);
            }
            messageText.append(delim);
            num -= thousands * 1000;
        } else if (millions != 0) {
            appendPadded(thousands);
            messageText.append(delim);
        }
        if (thousands == 0 && millions == 0) {
            messageText.append(num);
        } else {
            appendPadded(num);
        }
        text = messageText.toString();
        messageText.delete(0, messageText.length());
        messageText.append(text);
        if (suffixId != -1) {
            messageText.append(new StringBuffer().append(" ").append(DataReader.getString(suffixId)).toString());
        }
    }

    /**
     * Pads to three digits for values 0 to 999: 7 becomes "007" and 42 becomes "042".
     */
    private static void appendPadded(int value) {
        if (value < 100) {
            messageText.append(0);
        }
        if (value < 10) {
            messageText.append(0);
        }
        messageText.append(value);
    }

    /**
     * Drawing exceptions are swallowed so one failed call does not end the frame.
     */
    private static void drawTextLine(String text, int x, int y, int anchor) {
        try {
            graphics.drawString(text, 5, y, 0);

        } catch (Exception e) {
        }
    }

    /**
     * Drawing exceptions are swallowed so one failed call does not end the frame.
     */
    private static void drawImage(Image img, int x, int y, int anchor) {
        try {
        	     graphics.drawImage(img, x, y, 20);
                     
        } catch (Exception e) {

        }
    }

    static final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    private static void fillRectangle(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    private static void setClipBounds(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawCursor(boolean isHilite, int x, int y, boolean leftOnly) {
        // Frames alternate every four ticks of frameCounter; the highlighted cursor uses 6 and 7
        // instead of 2 and 3.
        int frame = frameCounter % 8 < 4 ? 2 : 3;
        if (isHilite) {
            frame = frameCounter % 8 < 4 ? 6 : 7;
        }
        sprites[24].draw(graphics, frame, x, 168, 0);
    }

    private static void updateResetAllConfirm() {
        // stateWasChanged marks the first frame in this state: soft keys and menu are set and nextScreen
        // is cleared to -1.
        if (stateWasChanged) {
            dirty = true;
            setSoftKeys(2, 1, false);
            setMenuItems(confirmItems);
            nextScreen = -1;
        }
        if (forceRedraw) {
            menuCursor = 0;
        }
        moveMenuCursor(frameTime, true, 4);
        // Keys 18, 15 and 6 act on the focused item; with none of them held, key 19 alone leaves
        // to state 65.
        if (keysPressed[18] <= 0 && keysPressed[15] <= 0 && keysPressed[6] <= 0) {
            if (keysPressed[19] > 0) {
                nextScreen = 65;
            }
        } else if ((menuList[menuCursor] & 0xfffffff) == 4) {
            nextScreen = 65;
        } else if ((menuList[menuCursor] & 0xfffffff) == 3) {
            // Start a new career: wipe progress, records and unlocks
            nextScreen = 65;
            optionUnlocked = false;
            credits = 0;
            unlockedCars = 0;
            unlockedTracks = 0;
            for (int i = 0; i < itemVariants.length; i++) {
                itemVariants[i] = 0;
            }
            for (int i = 0; i < 6; i++) {
                bestTimes[i] = 0;
                bestLapTimes[i] = 368640;
                // Element [1][3] of each track's events counts cleared events. Zero leaves only
                // the first event selectable and blocks the track-complete award.
                LevelData.tracks[i][1][3] = 0;
            }
            rewardBits = 0;
            failCount = 0;
            challengeCar = 4;
            challengeColor = 0;
            eventScore = 16;
            saveGame();
            playerCars = new int[8];
            applyInitialUnlocks();
            // carTable rows are five ints with the car id second. The first owned car becomes
            // current; if none is owned, selectedCar keeps its old value.
            for (int i = 0; i < carTable.length; i += 5) {
                if (isCarOwned(carTable[i + 1])) {
                    selectedCar = carTable[i + 1];
                    carColor = 0;
                    challengeColor = 0;
                    break;
                }
            }
            resetProgress();
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (dirty | forceRedraw) {
            drawBackground(false);
            drawMessage(10);
        }
    }

    private static void updateResetCareerConfirm() {
        if (stateWasChanged) {
            dirty = true;
            setSoftKeys(2, 1, false);
            setMenuItems(confirmItems);
            nextScreen = -1;
        }
        moveMenuCursor(frameTime, true, 4);
        if (keysPressed[18] <= 0 && keysPressed[15] <= 0 && keysPressed[6] <= 0) {
            if (keysPressed[19] > 0) {
                nextScreen = 65;
            }
        } else if ((menuList[menuCursor] & 0xfffffff) == 4) {
            nextScreen = 65;
        } else if ((menuList[menuCursor] & 0xfffffff) == 3) {
            // Unlike the reset-all confirmation, this keeps records, best laps, rewards and unlock masks. It
            // resets only money, the career and the player's cars, then re-adds the starting
            // unlocks.
            nextScreen = 65;
            credits = 0;
            resetProgress();
            playerCars = new int[8];
            applyInitialUnlocks();
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (dirty | forceRedraw) {
            drawBackground(false);
            drawMessage(9);
        }
    }

    private static void drawMessage(int messID) {
        String text = wrapText(DataReader.getString(messID), 0, 236);
        if (10 == messID) {
            // Message 10 is a question, so a full-width question mark is appended after wrapping.
            text = new StringBuffer().append(text).append("\uff1f").toString();
        }
        fonts[0].drawString(graphics, text, 120, 154, 17);
        drawMenuItems(114, 174);
    }

    private static void updateConfirm() {
        if (stateWasChanged) {
            dirty = true;
            hintText = DataReader.getString(20);
            setSoftKeys(2, 1, false);
            setMenuItems(confirmItems);
            nextScreen = -1;
        }
        moveMenuCursor(frameTime, true, 4);
        if (keysPressed[18] <= 0 && keysPressed[15] <= 0 && keysPressed[6] <= 0) {
            if (keysPressed[19] > 0) {
                nextScreen = 19;
            }
        } else if ((menuList[menuCursor] & 0xfffffff) == 4) {
            nextScreen = 19;
        } else if ((menuList[menuCursor] & 0xfffffff) == 3) {
            // Exit handling runs before the app is destroyed.
            DataReader.onExit();
            GloftFGT2.instance.destroyApp(true);
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (dirty | forceRedraw) {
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
                        String[] args = {DataReader.getString(nameId)};
                        awardText = wrapText(awardText = formatTemplate(DataReader.getString(58), args), 0, 228);
                        awardSprite = sprites[23];
                        awardFrame = trackTable[i + 2];
                        // Each loader call sits between openResource and closeResource of its own
                        // pack.
                        DataReader.openResource("/4");
                        awardImage = DataReader.loadImage(imageId);
                        DataReader.closeResource();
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
                        String[] args = {DataReader.getString(nameId)};
                        awardText = wrapText(awardText = formatTemplate(DataReader.getString(57), args), 0, 228);
                        DataReader.openResource("/5");
                        awardSprite = createSprite(spriteId, true, 0, -1);
                        DataReader.closeResource();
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
        if (stateWasChanged) {
            // Track id 6 is not shown as an award; the screen jumps straight to state 8.
            if (awardTrack == 6) {
                awardTrack = -1;
                lastTrackAward = -1;
                setScreen(8);
                return;
            }
            setSoftKeys(-1, 1, false);
            dirty = true;
            changeAwardState(1);
            DataReader.playSound(9, 0, 1);
            nextScreen = -1;
        }
        moveSelection(false, 7);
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
            if (keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) {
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
                            nextScreen = 81;
                            break handleKeys;
                        }
                        changeAwardState(awardState + 1);
                        break handleKeys;
                    case 4:
                        break;
                    case 5:
                    case 6:
                        // A negative trackIndex means there is no race to return to, so it is reset to
                        // 0 and state 19 follows.
                        if (trackIndex >= 0) {
                            if (careerMode) {
                                nextScreen = 78;
                            } else {
                                nextScreen = 74;
                            }
                        } else {
                            trackIndex = 0;
                            nextScreen = 19;
                        }
                        clearAwardRefs();
                        break handleKeys;
                    default:
                        break handleKeys;
                }
                if (awardCar < 0) {
                    if (trackIndex >= 0) {
                        if (careerMode) {
                            nextScreen = 78;
                        } else {
                            nextScreen = 74;
                        }
                    } else {
                        trackIndex = 0;
                        nextScreen = 19;
                    }
                } else {
                    changeAwardState(awardState + 1);
                }
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            clearAwardRefs();
            return;
        }
        if (dirty | forceRedraw) {
            DataReader.fillGradient(graphics, 0, 0, 240, 320, 4653570, 15155778);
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
                    fonts[0].drawString(graphics, DataReader.getString(65), 120, y, 17);
                    int textY = y + (fonts[0].getFontSize() << 1);
                    fonts[0].setColorIndex(1);
                    drawLines(wrapText(awardText, 0, 220), 0, 120, textY + 10, 3);
                }
            } else {
                String title = DataReader.getString(317);
                int y = 160 - fonts[0].getFontSize();
                fonts[0].setColorIndex(2);
                fonts[0].drawString(graphics, title, 120, y, 17);
                int textY = y + (fonts[0].getFontSize() << 1);
                fonts[0].setColorIndex(1);
                int trackNum;
                if (awardTrack < 0) {
                    trackNum = trackIndex;
                } else {
                    trackNum = awardTrack;
                }
                String trackName = DataReader.getString(trackTable[trackNum * 5]);
                // The title's last character is reused as a separator, so the title must not be
                // empty. awardEvent must index this track's event list.
                String text = new StringBuffer().append(trackName).append(title.substring(title.length() - 1)).append(" ")
                        .append(DataReader.getString(LevelData.tracks[trackNum][0][awardEvent])).toString();
                fonts[0].drawString(graphics, text, 120, textY, 17);
            }
            dirty = false;
        }
    }

    private static void updateRaceAgain() {
        if (needsRedraw || justShown) {
            if (stateWasChanged || stateChanged || justShown) {
                menuSelection[0] = menuSelection[1] = 0;
            }
            menuDirty[0] = true;
        }
        if (needsRedraw) {
            setClipBounds(0, 0, 240, 320);
            fonts[0].setColorIndex(1);
            int y = 80;
            graphics.setColor(0);
            fillRectangle(0, 0, 240, 320);
            y += 10;
            fonts[0].setColorIndex(2);
            drawStringById(66, 0, 120, 66, 3);
            fonts[0].setColorIndex(1);
            y += 22;
            for (int i = 0; i < 2; i++) {
                drawOption(y, i);
                y += 27;
            }
            needsRedraw = false;
            menuDirty[0] = false;
        } else if (menuDirty[0]) {
            graphics.setColor(0);
            graphics.fillRect(0, 128, 82, 64);
            if (menuDirty[1]) {
                graphics.fillRect(90, 154 + menuSelection[0] * 17, 150, 12);
            }
            // Rows sit 17 pixels apart from y 160. Only the newly focused row, and the old one if
            // focus moved, are repainted.
            drawOption(160 + menuSelection[0] * 17, menuSelection[0]);
            if (menuSelection[0] != menuSelection[1]) {
                drawOption(160 + menuSelection[1] * 17, menuSelection[1]);
            }
            menuDirty[0] = false;
        }
        // Recording focus before navigation tells the next frame which row lost it.
        menuSelection[1] = menuSelection[0];
        // yesNoLabels holds the two option labels: option 0 goes to state 42, and option 1 leaves
        // with the menu music.
        if (handleNavigation(0, yesNoLabels.length, 11, 12, true)) {
            switch (menuSelection[0]) {
                case 0:
                    setScreen(42);
                    break;
                case 1:
                    {
                        if (careerMode && gameMode >= 0) {
                            setScreen(81);
                        } else {
                            setScreen(19);
                        }
                        DataReader.playSound(0, 0, 1);
                        break;
                    }
                default:
                    break;
            }
            clearAwardRefs();
        }
    }

    private static void drawOption(int y, int index) {
        if (menuSelection[0] == index) {
            sprites[24].draw(graphics, 14, 120, y - 2 - 10, 0);
        }
        fonts[0].setColorIndex(1);
        drawStringById(yesNoLabels[index], 0, 120, y, 3);
    }

    private static boolean isCarOwned(int car) {
        if ((unlockFlags & 1 << car) != 0) {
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
            // the trackIndex < 0 test retries that draw. At least one of tracks 0 to 5 must be unlocked
            // or this loop never ends.
            trackIndex = Math.abs(random.nextInt()) % 6;
            Thread.sleep(3L);
        } while (trackIndex < 0 || !isTrackUnlocked(trackIndex));
        random.setSeed(System.currentTimeMillis());
        Thread.sleep(3L);
        // The draw covers the events cleared so far plus the next one, capped at the event count:
        // with 2 cleared out of 5, the index falls in 0..2.
        int eventIndex = Math.abs(random.nextInt()) % Math.min(LevelData.tracks[trackIndex][1][3] + 1, LevelData.tracks[trackIndex][0].length);
        // Event string ids outside 79..83 leave gameMode as it was.
        switch (LevelData.tracks[trackIndex][0][eventIndex]) {
            case 79:
                gameMode = 0;
                break;
            case 80:
                gameMode = 1;
                break;
            case 81:
                gameMode = 2;
                break;
            case 82:
                gameMode = 4;
                break;
            case 83:
                gameMode = 3;
                break;
            default:
                break;
        }
        randomRace = true;
        setScreen(42);
    }

    private static void updateEnding() {
        if (stateWasChanged) {
            careerMode = false;
            hintText = "";
            setSoftKeys(-1, 1, false);
            dirty = true;
        }
        if (keysPressed[15] < 0 || keysPressed[18] > 0 || keysPressed[6] < 0) {
            setScreen(19);
        }
        if (dirty | forceRedraw) {
            drawBackground(true);
            String text = wrapText(DataReader.getString(308), 0, 100);
            sprites[22].draw(graphics, 3, 120, 0, 0);
            fonts[0].drawMultilineText(graphics, text, 120, 200, 3);
        }
    }

    private static void initRandomTable() {
        for (int i = 0; i < 10; i++) {
            randomTable[i][0] = DataReader.randomRange(0, 2048);
            randomTable[i][1] = DataReader.randomRange(0, 50);
        }
    }

    // Converts a 12-bit fixed-point speed to the selected display unit
    private static int toSpeedUnits(int value) {
        if (value == 0) {
            return 0;
        }
        int speed;
        if (useMetric) {
            // The factors 3.6 and 2.237 are km/h and mph per metre per second; 40960 (10.0 in
            // 12-bit) gives 36 km/h or 22 mph. The products wrap above about 959,000 for mph and
            // 59 million for km/h.
            speed = value * 36 / 10 >> 12;
        } else {
            speed = value * 2237 / 1000 >> 12;
        }
        return speed;
    }

    private static void updateNewRewards() {
        if (achievementBits != 0) {
            int numDrawn = 0;
            hintText = DataReader.getString(34);
            drawBackground(false);
            if (sprites[25] == null) {
                try {
                    DataReader.openResource("/5");
                    ensureSprite(25, false);
                    DataReader.closeResource();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Newest rewards first, at most five per screen
            int reward;
            for (reward = 11; reward >= 0 && numDrawn < 5; reward--) {
                if (isBitSet(achievementBits, reward)) {
                    int frame = getRewardIconId(reward);
                    sprites[25].draw(graphics, frame, 25, 85 + numDrawn * 42, 0);
                    int titleId = getRewardNameId(reward);
                    drawLines(wrapText(DataReader.getString(titleId), 0, 150), 0, 50, 85 + numDrawn * 42, 2);
                    numDrawn++;
                }
            }
            setSoftKeys(-1, 1, false);
            if (keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) {
                // Confirming clears bits from where the scan stopped up to 11, leaving lower bits
                // for the next screen.
                for (; reward < 12; reward++) {
                    achievementBits &= ~(1 << reward);
                }
            }
        }
        if (achievementBits == 0) {
            // The icons are released only once every new reward has been acknowledged.
            sprites[25] = null;
            awardUnlocks(-1, -1);
            // A track whose events are all cleared gets its unlocks for the mode just raced; the
            // call above clears leftovers first.
            if (LevelData.tracks[trackIndex][1][3] >= LevelData.tracks[trackIndex][0].length) {
                awardUnlocks(trackIndex, resultRank);
            }
            if (hasPendingAwards()) {
                // Pending awards divert to state 73 instead of nextState.
                nextState = 73;
            }
            setScreen(nextState);
        }
    }

    private static boolean isBitSet(int value, int bit) {
        if ((value >> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    private static void updateRewardList() {
        // This parses as (dirty | needsRedraw) || menuDirty[1].
        dirty = dirty | needsRedraw || menuDirty[1];
        if (stateWasChanged) {
            showDescription = false;
            setItemList(-1, rewardTable, 5);
            listCount = 12;
        }
        if (dirty) {
            hintText = DataReader.getString(34);
            drawBackground(false);
            if (sprites[25] == null) {
                try {
                    DataReader.openResource("/5");
                    ensureSprite(25, true);
                    sprites[25].createImages();
                    DataReader.closeResource();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            int row = 0;
            sprites[24].draw(graphics, 12, 25, 54, 0);
            sprites[24].draw(graphics, 13, 25, 281, 0);
            // Only five rows starting at listTop are drawn; locked rewards use frame 23.
            for (int reward = listTop; reward < 12; reward++) {
                if (reward < listTop + 5) {
                    if (reward == listSelection) {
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
                    drawLines(wrapText(DataReader.getString(titleId), 0, 150), 0, 50, 85 + row * 42, 2);
                    row++;
                }
            }
            dirty = false;
            needsRedraw = false;
        }
        if (showDescription) {
            graphics.setColor(0);
            graphics.fillRect(5, 130, 230, 60);
            graphics.setColor(16777215);
            graphics.fillRect(5, 128, 230, 2);
            graphics.fillRect(5, 190, 230, 2);
            fonts[0].setColorIndex(1);
            int i = 0;
            // rewardTable rows are four ints: id, name, description, icon. An id missing from the
            // table leaves descId at -1.
            int descId;
            while (true) {
                if (i >= rewardTable.length) {
                    descId = -1;
                    break;
                }
                if (rewardTable[i] == listSelection) {
                    descId = rewardTable[i + 2];
                    break;
                }
                i += 4;
            }
            drawLines(wrapText(DataReader.getString(descId), 0, 150), 0, 120, 160, 3);
            setSoftKeys(2, -1, false);
            if (keysPressed[19] > 0) {
                showDescription = false;
                needsRedraw = true;
            }
            return;
        }
        moveSelection(true, 4);
        setSoftKeys(2, 0, false);
        if (keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) {
            showDescription = !showDescription;
            needsRedraw = true;
        }
        if (keysPressed[19] > 0) {
            needsRedraw = true;
            listSelection = 2;
            setScreen(62);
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
        setClipRect(0, 0, 240, 320);
        fillRectangle(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawTextLine("Cheat state", 5, 20, 0);
        drawTextLine("1: unclock all event", 5, 40, 0);
        drawTextLine("3: unclock all Track", 5, 80, 0);
        drawTextLine("7: unclock all Car", 5, 60, 0);
        drawTextLine("9: unclock all rewards", 5, 100, 0);
        drawTextLine("8: add money", 5, 120, 0);
        setSoftKeys(2, -1, false);
        // Digit keys 1, 3, 7, 9 and 8 are read as keysPressed 2, 4, 8, 10 and 9. Setting a mask to -1
        // turns on all 32 bits.
        if (keysPressed[2] > 0) {
            for (int i = 0; i < LevelData.tracks.length; i++) {
                LevelData.tracks[i][1][3] = LevelData.tracks[i][0].length;
            }
            setScreen(19);
            return;
        }
        if (keysPressed[9] > 0) {
            credits += 100000;
            setScreen(19);
            return;
        }
        if (keysPressed[4] > 0) {
            unlockedTracks = -1;
            setScreen(19);
            return;
        }
        if (keysPressed[8] > 0) {
            unlockedCars = -1;
            setScreen(19);
            return;
        }
        if (keysPressed[10] > 0) {
            rewardBits = -1;
            setScreen(19);
            return;
        }
        if (keysPressed[19] > 0) {
            setScreen(19);
        }
    }

    // Unlocks what the cheat menu's keys 1, 3, 7 and 9 unlock: every event, track, car and reward.
    private static void applyCheatValues() {
        for (int i = 0; i < LevelData.tracks.length; i++) {
            LevelData.tracks[i][1][3] = LevelData.tracks[i][0].length;
        }
        unlockedTracks = -1;
        unlockedCars = -1;
        rewardBits = -1;
    }

    private static void applyCheats() {
        // Each of these keys sets the player's lap to lapCount and marks raceOver.
        if (keysPressed[4] > 0) {
            trackIndex = 5;
            LevelData.tracks[trackIndex][1][3] = LevelData.tracks[trackIndex][0].length;
            raceWon = true;
            raceOver = true;
            racePosition = 0;
            player.lap = lapCount;
            // Only tracks 0 to 4 are kept unlocked.
            unlockedTracks &= 0x1f;
        }
        if (keysPressed[8] > 0) {
            player.lap = lapCount;
            racePosition = 0;
            raceOver = true;
            raceWon = true;
        }
        // This key loses the race: raceWon is cleared and racePosition set to packSize, whereas the
        // other two win it.
        if (keysPressed[10] > 0) {
            player.lap = lapCount;
            raceWon = false;
            raceOver = true;
            racePosition = packSize;
        }
    }

    // Draws the finished race's lap times and total time over the race view, above the place strip.
    private static void drawResults() {
        int top = 160 - lapCount * 14;
        graphics.setColor(0);
        fillGameRect(40, top - 4, 160, lapCount * 14 + 20);
        fonts[0].setColorIndex(1);
        for (int lap = 0; lap <= lapCount; lap++) {
            formatTime(lap < lapCount ? lapTimes[lap] : raceTime, true, true, false);
            fonts[0].drawString(graphics, lap < lapCount ? DataReader.getString(18) + " " + (lap + 1) : DataReader.getString(17), 50, top + lap * 14, 20);
            fonts[0].drawString(graphics, messageText.toString(), 190, top + lap * 14, 24);
        }
    }

    // Runs one frame of the crash: the cars go on moving and the road is drawn under the HUD.
    private static void updateCrash() {
        if (stateWasChanged) {
            crashTimer = 8192;
        }
        Actor.updateAll(frameDelta);
        renderRoad();
    }

    // Runs one frame of the current state.
    private static void tick() {
        if (justShown) {
            // The first frame after the canvas is shown uses a fixed step of 273/4096, about
            // 1/15 s, instead of the measured frame time.
            frameDelta = 273;
        } else {
            // Converts milliseconds to the 4096-per-second scale. 50 ms gives 204800 / 1000 = 204.
            // This overflows past 524287 ms.
            frameDelta = (frameTime << 12) / 1000;
        }
        // On the first frame after the canvas is shown in a state numbered 96 or above, or while
        // key slot 18 is positive, the current state goes into returnState and state 47 runs
        // instead. This is skipped when the race is over in challenge mode.
        if (gameState >= 96 && (justShown || keysPressed[18] > 0) && (!raceOver || !careerMode)) {
            DataReader.stopSound(0);
            returnState = gameState;
            setScreen(47);
            clearKeys();
        }
        switch (gameState) {
            case 0:
                saveGame();
                DataReader.releaseAll();
                gameState = -1;
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                images = new Image[31];
                if (stateCounter == 1) {
                    Actor.spriteCache = null;
                    slowMotionTimer = 0;
                    slowMotion = false;
                    raceWon = false;
                    raceOver = true;
                    sprites = new Sprite[31];
                    fonts = new BitmapFont[2];
                    Sprite.pixelBuffer = rgbBuffer = new int[14400];
                    gameSettings = new byte[6];
                    statistics = new int[22];
                    menuSelection = new int[10];
                    menuDirty = new boolean[10];
                    inGame = true;
                    carPrice = -1;
                    DataReader.setSoundParams(12, 100);
                    softKeysEnabled = false;
                    soundEnabled = false;
                    bestLapTimes = new int[6];
                    bestTimes = new int[6];
                    for (int index = 0; index < 6; index++) {
                        // 368640 is 90 << 12, which is 90 seconds in the frameDelta scale.
                        bestLapTimes[index] = 368640;
                    }
                    // -1 matches neither 0 nor 1. Those values select the crash penalty and the
                    // starting scroll later in this method.
                    gameSettings[4] = -1;
                    gameSettings[1] = 0;
                    gameSettings[2] = 0;
                    gameSettings[0] = 1;
                    gameSettings[3] = 0;
                    gameSettings[5] = 0;
                    useMetric = true;
                    cheatIndex = 0;
                    cheatEnabled = false;
                    DataReader.openResource("/4");
                    DataReader.clearSlot(0);
                    DataReader.closeResource();
                    loadTimer = 0L;
                    setScreen(2);
                }
                // stateCounter is 0 on the first tick, so setup runs on the second tick. setScreen(2)
                // then takes this state out of the switch.
                stateCounter++;
                break;
            case 2:
                // Loading happens once. A failure is swallowed and leaves splashImage null, so
                // loading is tried again on the next tick.
                if (splashImage == null) {
                    try {
                        splashImage = Image.createImage("/logo.png");
                        firstSplashImage = Image.createImage("/m.png");
                        secondSplashImage = Image.createImage("/w.png");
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
                    graphics.drawImage(firstSplashImage, 240 - firstSplashImage.getWidth() >> 1, 320 - firstSplashImage.getHeight() >> 1, 0);
                    splashTimer++;
                    break;
                }
                if (splashTimer < 40) {
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    fillClipRect(0, 0, 240, 320);
                    graphics.drawImage(secondSplashImage, 240 - secondSplashImage.getWidth() >> 1, 320 - secondSplashImage.getHeight() >> 1, 0);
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
                firstSplashImage = null;
                secondSplashImage = null;
                splashImage = null;
                setScreen(3);
                break;
            case 3:
                setClipRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                fillClipRect(0, 0, 240, 320);
                graphics.setColor(16711680);
                graphics.drawString("\u8bf7\u7a0d\u5019", 90, 280, 0);
                if (justShown) {
                    loadStep = 0;
                }
                // Runs one load step per frame so the screen can redraw between steps. Steps with
                // no case just advance.
                switch (loadStep) {
                    case 1:
                        {
                            resetPlayerCars();
                            completedCount = 0;
                            totalWins = 0;
                            credits = 0;
                            maxCars = 7;
                            playTime = 0;
                            maxTracks = 8;
                            unlockProgress = 0;
                            cheatTier = 0;
                            profileDirty = true;
                            itemVariants = new int[8];
                            bestLap = 0;
                            bestRaceTime = 0;
                            topSpeed = 0;
                            totalDistance = 0;
                            crashCount = 0;
                            unlockFlags = 0;
                            trackFlags = 0;
                            unlockedCar = 0;
                            unlockedTrack = 0;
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
                            // If no car is unlocked after loading (a new profile), bit 4 of
                            // unlockFlags is set and the starting track and car (4) are unlocked.
                            if (unlocked == 0) {
                                unlockFlags |= 0x10;
                                applyInitialUnlocks();
                            }
                            bestPos = -1;
                            initMenus();
                            applySoundSetting();
                            break;
                        }
                    case 2:
                        {
                            DataReader.openResource("/1");
                            break;
                        }
                    case 3:
                        DataReader.loadBlock(0, -1, -1);
                        break;
                    case 4:
                        charIndex = new short[256];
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
                                DataReader.seek(font + 1);
                                for (int metric = 0; metric < 4; metric++) {
                                    fontMetrics[font][metric] = (short) DataReader.readShort();
                                }
                            }
                        } catch (Exception ex) {}
                        DataReader.closeResource();
                        break;
                    case 5:
                        {
                            DataReader.openResource("/3");
                            break;
                        }
                    case 6:
                        DataReader.loadStrings(0);
                        // Built only once. They come from text ids 142-147 and 151-161,
                        // concatenated in order.
                        if (versionText == null || copyrightText == null) {
                            versionText = "";
                            for (int index = 0; index < 6; index++) {
                                versionText = new StringBuffer().append(versionText).append(DataReader.getString(index + 142)).toString();
                            }
                            copyrightText = "";
                            for (int index = 0; index < 11; index++) {
                                copyrightText = new StringBuffer().append(copyrightText).append(DataReader.getString(index + 151)).toString();
                            }
                        }
                        DataReader.closeResource();
                        break;
                    case 8:
                        {
                            DataReader.openResource("/5");
                            sprites[26] = createSprite(26, true, 0, -1);
                            break;
                        }
                    case 9:
                        {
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
                loadTimer += frameDelta;
                if (loadStep <= 13) {
                    loadStep++;
                    break;
                }
                // 12288 is 3 << 12, so this waits until at least three seconds of frame time have
                // accumulated in this state.
                if (loadTimer > 12288L) {
                    carPrice = 0;
                    loadingLabel = DataReader.readBytes(77);
                    openScreen(13, 54);
                    // From here on, loadTimer holds a wall-clock deadline in milliseconds instead
                    // of frame time. The first-boot path of state 13 waits for it before leaving.
                    loadTimer = System.currentTimeMillis() + 6000L;
                }
                break;
            case 8:
                updateEnding();
                break;
            case 13:
                DataReader.releaseAll();
                if (justShown) {
                    loadSubStep = 0;
                    DataReader.closeResource();
                    if (!firstBoot) {
                        releaseAll();
                        loadingSprite = null;
                        System.gc();
                        stateCounter = 0;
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
                if (stateCounter == 0) {
                    if (firstBoot) {
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        fillClipRect(0, 0, 240, 320);
                        graphics.setColor(16711680);
                        graphics.drawString("\u8bf7\u7a0d\u5019", 90, 280, 0);
                    } else {
                        drawLoadingScreen();
                    }
                    stateCounter = 1;
                    break;
                }
                if (stateCounter == 1) {
                    if (firstBoot) {
                        setClipRect(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        fillClipRect(0, 0, 240, 320);
                        graphics.setColor(16711680);
                        graphics.drawString("\u8bf7\u7a0d\u5019", 90, 280, 0);
                    } else {
                        drawLoadingScreen();
                    }
                    loadSubStep = 0;
                    stateCounter++;
                    break;
                }
                if (stateCounter == 2) {
                    if (needsRedraw) {
                        System.gc();
                        loadStep = 0;
                        loadSubStep = 0;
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
                                    DataReader.openResource("/7");
                                    DataReader.loadEntry(0);
                                    DataReader.closeResource();
                                    DataReader.prepare(0, 0);
                                    loadStep++;
                                    ready = 0;
                                    break;
                                }
                            case 5:
                                {
                                    DataReader.openResource("/4");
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
                                    DataReader.openResource("/5");
                                    loadStep++;
                                    ready = 0;
                                    break;
                                }
                            case 15:
                                ensureSprite(24, true);
                                loadStep++;
                                ready = 0;
                                break;
                            case 16:
                                DataReader.closeResource();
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
                            reloadScreen();
                            loadTimer = 0L;
                        }
                        break;
                    }
                    // Every target other than 38, 54 and 21 is redirected to state 44, the
                    // press-a-key screen. State 38 is saved before it is entered.
                    if (advancePhase()) {
                        if (nextState == 38) {
                            saveGame();
                        } else if (nextState != 54 && nextState != 21) {
                            nextState = 44;
                        }
                        if (nextState != 54) {
                            softKeysEnabled = true;
                        }
                        clearKeys();
                        reloadScreen();
                    }
                }
                break;
            case 16:
                loadingSprite = null;
                drawLoadingScreen();
                releaseAll();
                reloadScreen();
                break;
            case 18:
                setClipRect(0, 0, 240, 320);
                if (loadingSprite == null) {
                    DataReader.openResource("/4");
                    loadingSprite = new Sprite();
                    (loadingSprite = createSprite(1, true, 0, -1)).setPalette(0);
                }
                // The sprite redraws on frames 0 and 4 of every 8, and the text on frame 0, unless
                // a full redraw is pending.
                if (frameCounter % 8 == 0 || frameCounter % 8 == 4 || needsRedraw) {
                    loadingSprite.draw(graphics, 0, 120, 120, 0);
                }
                if (frameCounter % 8 == 0 || needsRedraw) {
                    fonts[0].setColorIndex(1);
                    drawStringById(18, 0, 120, 270, 33);
                }
                // Here a positive value in slot 15 or 6 advances. The result screens in state 96
                // instead advance on a negative value.
                if (keysPressed[15] > 0 || keysPressed[6] > 0) {
                    if (loadingSprite != null) {
                        loadingSprite.release();
                        loadingSprite = null;
                    }
                    openScreen(13, 19);
                    clearKeys();
                }
                needsRedraw = false;
                break;
            case 19:
                try {
                    updateMainMenu(0);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 38:
                updateResultsTally(0);
                break;
            case 42:
                Actor.mode = 0;
                Actor.lastMode = -1;
                skipNextCheck = false;
                if (practiceMode) {
                    lapCount = 0;
                    gameMode = 0;
                    nightRace = false;
                    rainRace = false;
                    opponentEnabled = true;
                    ghostEnabled = true;
                    packSize = 7;
                }
                if (careerMode) {
                    nightRace = false;
                    rainRace = false;
                    achievementBits = 0;
                    opponentEnabled = true;
                    if (gameMode == 1) {
                        lapCount = 1;
                        ghostEnabled = false;
                        packSize = 0;
                        opponentEnabled = false;
                    } else if (gameMode == 2) {
                        lapCount = 2;
                        ghostEnabled = false;
                        packSize = 0;
                    } else if (gameMode == 3) {
                        lapCount = 3;
                        ghostEnabled = true;
                        packSize = 3;
                    } else if (gameMode == 4) {
                        lapCount = 2;
                        ghostEnabled = true;
                        packSize = 1;
                    } else {
                        lapCount = 2;
                        ghostEnabled = true;
                        packSize = 7;
                    }
                    gameSettings[0] = (byte) challengeCar;
                    carColor = challengeColor;
                    trackParams[0] = 120;
                    if (lapCount <= 0) {
                        lapCount = 2;
                    }
                    packPace = 60;
                } else {
                    if (DataReader.channelSounds[0] == 0 || !DataReader.isPlaying(0)) {
                        DataReader.stopSound(0);
                        DataReader.playSound(7, 0, 1);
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
                    packPace = stageTable[track][stage][5];
                }
                // Sized by lapCount. The race state indexes it by lap, so lapCount must be at
                // least 1 here.
                lapTimes = new int[lapCount];
                fastestLapTime = 0;
                drawLoadingScreen();
                loadSubStep = 0;
                // State 16 unloads the menu and calls reloadScreen. That is how the flow reaches
                // state 43.
                openScreen(16, 43);
                break;
            case 43:
                DataReader.releaseAll();
                if (justShown) {
                    stateCounter = 0;
                    loadSubStep = 0;
                    DataReader.closeResource();
                    freeRaceResources();
                    System.gc();
                }
                if (stateCounter == 0) {
                    if (loadSubStep == 0) {
                        drawLoadingScreen();
                        stateCounter++;
                        loadSubStep = 0;
                    }
                    break;
                }
                if (needsRedraw) {
                    System.gc();
                    loadSubStep = 0;
                    loadStep = 0;
                    drawLoadingScreen();
                    needsRedraw = false;
                }
                drawProgressBar(120, 240, loadStep, 23);
                if (loadRaceStep()) {
                    needsRedraw = true;
                    setScreen(44);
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
                        drawStringById(18, 0, 120, 270, 3);
                    } else {
                        drawStringById(44, 0, 120, 270, 3);
                    }
                }
                if (keysPressed[15] <= 0 && keysPressed[6] <= 0) {
                    break;
                }
                // From the startup loader this leads to state 19. From the race loader it leads to
                // the countdown in state 99. Otherwise nextState is reused as it stands.
                if (prevState == 13) {
                    nextState = 19;
                    DataReader.playSound(0, 0, 1);
                } else if (prevState == 43) {
                    nextState = 99;
                }
                clearKeys();
                setScreen(nextState);
                break;
            case 45:
                drawLoadingScreen();
                if (stateCounter == 1) {
                    freeRaceResources();
                    // Starts a race if one was requested. Otherwise the loader goes to state 19 if
                    // the race is not over, or 38 if it is.
                    if (nextState == 42) {
                        setScreen(42);
                        nextState = -1;
                        DataReader.openResource("/3");
                        DataReader.loadStrings(0);
                        DataReader.closeResource();
                        break;
                    }
                    if (!raceOver) {
                        openScreen(13, 19);
                        break;
                    }
                    openScreen(13, 38);
                    break;
                }
                // Routing only happens after sound channel 0 goes idle.
                if (!DataReader.isPlaying(0)) {
                    stateCounter++;
                }
                break;
            case 46:
                {
                    setSoftKeys(-1, -1, false);
                    // The first frame diverts to state 47. On later frames, returning to
                    // returnState waits for DataReader.playSound to report it could play.
                    if (justShown) {
                        setScreen(47);
                        clearKeys();
                        break;
                    }
                    boolean ready = true;
                    if (!DataReader.isPlaying(0)) {
                        // 20480 is 5 << 12. A result timer between 0 and 5 seconds replays the win
                        // or lose cue. Otherwise the race music resumes unless the race is over or
                        // returnState is the countdown.
                        if (resultTimer > 0L && resultTimer < 20480L) {
                            ready = DataReader.playSound(raceWon ? 5 : 6, 0, 1);
                        } else if (!raceOver && returnState != 99) {
                            ready = DataReader.playSound(themeIndex, 0, 0);
                        }
                    }
                    if (ready) {
                        setScreen(returnState);
                        clearKeys();
                    }
                    break;
                }
            case 47:
                updatePauseMenu();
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
                        drawStringById(pauseMenuItems[menuSelection[0]], 1, 120, 112, 3);
                    }
                    fonts[0].setColorIndex(1);
                    drawStringById(10, 0, 120, 139, 3);
                    menuSelection[1] = 0;
                    menuDirty[1] = true;
                    needsRedraw = false;
                }
                if (menuDirty[1]) {
                    setClipRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillGameRect(38, 163, 164, 38);
                    for (int item = 0; item < 2; item++) {
                        if (item == menuSelection[1]) {
                            sprites[24].draw(graphics, 6, 50, 168 + item * 12, 0);
                            fonts[0].setColorIndex(2);
                        } else {
                            fonts[0].setColorIndex(1);
                        }
                        drawStringById(item == 0 ? 11 : 12, 0, 120, 175 + item * 12, 3);
                    }
                    menuDirty[1] = false;
                }
                if (keysPressed[19] > 0) {
                    setScreen(47);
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
                        setScreen(47);
                        break;
                    }
                    raceWon = false;
                    raceOver = false;
                    if (menuSelection[0] == 4) {
                        setScreen(45);
                        break;
                    }
                    if (menuSelection[0] == 5) {
                        // State 0 saves, releases data and sets state -1. No case matches -1, so
                        // later ticks only advance tickCount.
                        setScreen(0);
                        break;
                    }
                    if (menuSelection[0] == 1) {
                        initLevelState();
                        setSoftKeys(-1, -1, false);
                        hudFlags = 0;
                        titleText = null;
                        resetCounters();
                        beginHud(0, hudSource);
                        if (careerMode) {
                            introAcknowledged = 0;
                        }
                        setScreen(99);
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
                    drawUtf8String(wrapUtf8Bytes(DataReader.readBytes(19), 1, 240), 1, 120, textY, 3);
                    textY += 18;
                    for (int item = 0; item < 2; item++) {
                        if (item == menuSelection[1]) {
                            sprites[24].draw(graphics, 6, 50, textY - 2 + item * 12, 0);
                            fonts[0].setColorIndex(2);
                        } else {
                            fonts[0].setColorIndex(1);
                        }
                        drawStringById(item == 0 ? 11 : 12, 0, 120, textY + 12 * item + 5, 3);
                    }
                    menuDirty[1] = false;
                }
                softKeysEnabled = menuSelection[1] == 0;
                if (handleNavigation(1, 2, 11, 12, true)) {
                    softKeysEnabled = true;
                    if (menuSelection[1] == 0) {
                        setScreen(45);
                        break;
                    }
                    initLevelState();
                    setScreen(99);
                    setSoftKeys(-1, -1, false);
                }
                break;
            case 50:
                {
                    if (needsRedraw) {
                        setSoftKeys(14, -1, false);
                        if (stateWasChanged) {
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
                        byte[] text = wrapUtf8Bytes(source, 0, 124);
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
                        drawStringById(pauseMenuItems[menuSelection[0]], 1, 120, top, 3);
                        top += 20;
                        // Centres the text block: 3 lines give 3 * 12 / 2 + 12 = 30 below the
                        // title.
                        int textY = top + (lines * 12 / 2 + 12);
                        fonts[0].setColorIndex(1);
                        drawUtf8Lines(text, 0, 120, textY, 3);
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
                    if ((keysPressed[13] < 0 || keysPressed[5] < 0) && menuSelection[1] >= 1) {
                        menuSelection[1]--;
                        menuDirty[1] = true;
                    }
                    if ((keysPressed[14] < 0 || keysPressed[7] < 0) && menuSelection[1] < 0) {
                        menuSelection[1]++;
                        menuDirty[1] = true;
                    }
                    if (keysPressed[19] > 0) {
                        setScreen(prevState);
                    }
                    break;
                }
            case 54:
                try {
                    updateSoundPrompt();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 55:
                try {
                    updateConfirm();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 62:
                try {
                    updateCareerMenu(0);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 63:
                try {
                    updateStageMenu(0);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 64:
                try {
                    updateCarMenu(0);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 65:
                try {
                    updateOptionsMenu(0);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 66:
                try {
                    updatePageView();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 73:
                updateAwardScreen(0);
                break;
            case 74:
                {
                    if (stateWasChanged) {
                        setSoftKeys(-1, 1, false);
                    }
                    if (forceRedraw) {
                        menuCursor = 0;
                    }
                    needsRedraw = true;
                    updateRaceAgain();
                    break;
                }
            case 75:
                updateCheatMenu();
                break;
            case 76:
                updateNewRewards();
                break;
            case 77:
                try {
                    randomizeEvent();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 78:
                try {
                    updateStageMenu(1);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 80:
                try {
                    updateRewardList();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 81:
                try {
                    updateLevelMenu();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 83:
                try {
                    updateCarMenu(1);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 91:
                try {
                    updateScrollingText();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 94:
                try {
                    updateResetAllConfirm();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 95:
                try {
                    updateResetCareerConfirm();
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 96:
                if (cheatEnabled) {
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
                if (payoutTimer > 0 && (payoutTimer -= frameDelta) <= 0) {
                    int level;
                    // Picks the first non-negative entry of bonusValues, stopping at the last
                    // index if none is found.
                    for (level = 0; 0 > bonusValues[level] && level < bonusValues.length - 1; level++) {}
                    money += bonusValues[level];
                    statistics[13] += bonusValues[level];
                    comboTimer = 0;
                }
                // Decreases by 200 per second of frame time. A 204 step removes 9.
                if (cameraLag > 0 && (cameraLag -= 200 * frameDelta >> 12) < 0) {
                    cameraLag = 0;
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
                    if (gameMode == 1 && raceTime > DataReader.toFixed(LevelData.tracks[trackIndex][1][0])) {
                        raceWon = false;
                        stopGame();
                    }
                    if (player.lap > lapCount) {
                        // Challenge modes 1 and 2 count any finish as a win. Other non-zero
                        // challenge modes win only with racePosition 0. Mode 0 and non-challenge
                        // races defer to checkQualified().
                        raceWon = careerMode && gameMode != 0 ? gameMode != 2 && gameMode != 1 ? racePosition == 0 : true : checkQualified();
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
                        fastestLapTime += frameDelta;
                    }
                }
                // Each time a new lap past the first begins, fastestLapTime is lowered to the lap
                // just finished if that lap was shorter. So it ends up as the shortest completed
                // lap, not only the first.
                if (player.prevLap != player.lap && player.lap > 1) {
                    int previousLapTime = lapTimes[player.lap - 2];
                    lapTimeShowTimer = Config.lapTimeBlinkTime;
                    hudFlags |= 512;
                    if (fastestLapTime > previousLapTime) {
                        fastestLapTime = previousLapTime;
                    }
                }
                if (raceOver) {
                    scrollCurrent = targetScroll;
                    scrollEased = targetScroll;
                    scrollLagged = targetScroll;
                } else if (!slowMotion && player.speed <= 0) {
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
                    if (player.speed <= 0) {
                        scrollLagged = scrollCurrent;
                    } else {
                        int lag;
                        if ((lag = scrollLagged - scrollCurrent) > 0) {
                            // Speed is positive here. The lag shrinks at lag/speed per unit of
                            // time. With lag 1000, speed 2048 and delta 204: rate 2000, step 99.
                            // The shift overflows for lags above 524287.
                            int rate = (lag << 12) / player.speed;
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
                    cameraDistance = (distance = cameraDistanceByView[player.viewMode]) + (cameraDistance - distance) * cameraBlend / 6144;
                    int height;
                    cameraHeight = (height = cameraHeightByView[player.viewMode]) + (cameraHeight - height) * cameraBlend / 6144;
                    int pitch;
                    cameraZ = (pitch = cameraZByView[player.viewMode]) + (cameraZ - pitch) * cameraBlend / 6144;
                }
                if (raceOver) {
                    if (resultTimer == 0L) {
                        needsRedraw = true;
                        if (soundEnabled) {
                            DataReader.playSound(raceWon ? 5 : 6, 0, 1);
                        }
                    }
                    // In challenge mode the result is a text panel. Holding or pressing slot 15 or
                    // 6 (a negative value) leaves it: a win goes to state 45, and a loss clears
                    // the pickup and animated-object states and opens the retry dialog.
                    if (careerMode && LevelData.challengeTexts[gameMode][raceWon ? 1 : 2] != -1) {
                        hudMode = 0;
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 133, 240, 54);
                        DataReader.fillGradient(graphics, 0, 135, 240, 50, 4653570, 15155778);
                        fonts[0].setColorIndex(1);
                        drawLines(wrapText(DataReader.getString(LevelData.challengeTexts[gameMode][raceWon ? 1 : 2]), 0, 222), 0, 120, 160, 3);
                        if (frameCounter % 8 < 3) {
                            fonts[0].setColorIndex(4);
                            drawStringById(44, 0, 120, 297, 3);
                            fonts[0].setColorIndex(1);
                        }
                        if (keysPressed[15] >= 0 && keysPressed[6] >= 0) {
                            resultTimer += frameDelta;
                            break;
                        }
                        DataReader.stopSound(0);
                        titleText = null;
                        if (raceWon) {
                            setScreen(45);
                            break;
                        }
                        if (pickupStates != null) {
                            for (int index = 0; index < pickupStates.length; index++) {
                                pickupStates[index] = 0;
                            }
                        }
                        if (animatedStates != null) {
                            for (int index = 0; index < animatedStates.length; index++) {
                                animatedStates[index] = 0;
                            }
                        }
                        setScreen(49);
                        hudMode = 0;
                        break;
                    }
                    resultTimer += frameDelta;
                    drawResults();
                    rewardTextId = 29;
                    hudTimeout = 5000;
                    resultAnimStep = 0;
                    drawScoreCounter(80, 0);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 168, 240, 15);
                    if (raceWon) {
                        int placeText = 24 + racePosition;
                        // The wipe grows 14 pixels per frame. Text replaces the trophy once wipeX
                        // reaches 130, after 10 frames, and the wipe passes 240 after 18 frames.
                        if (wipeX < 240) {
                            drawCursor(true, wipeX, 168, true);
                            drawCursor(false, 240 - wipeX, 168, true);
                            wipeX += 14;
                        }
                        if (wipeX >= 130) {
                            fonts[1].setColorIndex(4);
                            drawStringById(placeText, 1, 120, 176, 3);
                        } else if (racePosition < 3) {
                            // Place 0 uses frame 2, place 1 frame 1 and place 2 frame 0.
                            sprites[20].draw(graphics, 2 - racePosition, 120, 140, 0);
                        }
                    } else {
                        fonts[1].setColorIndex(4);
                        wipeX += 14;
                        drawStringById(28, 1, 120, 175, 3);
                    }
                    // Leaves only when the hit timer is 0, channel 0 is idle and the wipe has
                    // passed 240. A lost challenge goes to the retry dialog, and everything else
                    // goes to state 45.
                    if (player.hitTimer == 0) {
                        if (!DataReader.isPlaying(0) && wipeX > 240) {
                            DataReader.stopSound(0);
                            titleText = null;
                            if (!raceWon && !practiceMode) {
                                if (careerMode) {
                                    if (pickupStates != null) {
                                        for (int index = 0; index < pickupStates.length; index++) {
                                            pickupStates[index] = 0;
                                        }
                                    }
                                    if (animatedStates != null) {
                                        for (int index = 0; index < animatedStates.length; index++) {
                                            animatedStates[index] = 0;
                                        }
                                    }
                                    setScreen(49);
                                    hudMode = 0;
                                    break;
                                }
                                setScreen(45);
                                break;
                            }
                            setScreen(45);
                            break;
                        }
                        resultTimer += frameDelta;
                    }
                }
                needsRedraw = false;
                break;
            case 97:
                updateCrash();
                paintScreen();
                if ((crashTimer -= frameDelta) <= 0) {
                    keysPressed[15] = 0;
                    crashing = false;
                    // 819 is about 0.2 seconds in the 4096-per-second scale.
                    respawnDelay = 819;
                    openScreen(100, 96);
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
                    player.respawnHeight = 200;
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
                                    fastestLapTime = 0;
                                    if (careerMode && gameMode == 2) {
                                        // In challenge mode 2, raceTime starts negative and counts
                                        // up. The race state ends the race once it reaches 0, so
                                        // this value is the time allowed.
                                        raceTime = -DataReader.toFixed(LevelData.tracks[trackIndex][1][1]);
                                    } else {
                                        raceTime = 0;
                                    }
                                    for (int index = 0; index < pickupCount; index++) {
                                        pickupStates[index] = 0;
                                    }
                                    for (int index = 0; index < animatedCount; index++) {
                                        animatedStates[index] = 0;
                                    }
                                    hudTimer = 0;
                                    countdownStep++;
                                    needleAngle = Config.needleCountdownAngle;
                                    break stepHandled;
                                case 1:
                                    if (DataReader.isPlaying(0)) {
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
                                        jumpPhase += frameDelta >> 1;
                                        // While a challenge intro text exists, step 4 holds until
                                        // it is acknowledged. The scroll-in still advances
                                        // meanwhile.
                                        if (careerMode && LevelData.challengeTexts[gameMode][0] != -1 && introAcknowledged == 0) {
                                            break stepHandled;
                                        }
                                        countdownTimer = 0;
                                        countdownStep++;
                                        DataReader.playSound(10, 0, 1);
                                        break stepHandled;
                                    }
                                case 5:
                                    cameraDistance = 310;
                                    icon = 0;
                                    if (countdownTimer > 4915 && !DataReader.isPlaying(0)) {
                                        countdownTimer = 0;
                                        countdownStep++;
                                        DataReader.stopSound(0);
                                        DataReader.playSound(10, 0, 1);
                                        break;
                                    }
                                    break stepHandled;
                                case 6:
                                    break;
                                case 7:
                                    break greenLight;
                                case 8:
                                    if (countdownTimer >= 4915 && !DataReader.isPlaying(0)) {
                                        lapTimeShowTimer = 0;
                                        resetRaceMessages();
                                        icon = -1;
                                        player.hitTimer = 0;
                                        hudTimer = 10000;
                                        int boostRatio;
                                        // Shift binds looser than minus, so this is
                                        // ((lastNeedleAngle - Config.needleCountdownAngle) << 12) / 512, which is
                                        // the needle angle difference times 8. The 2048..4096 window
                                        // therefore holds for differences of 256 to 512 inclusive.
                                        // A difference of 300 gives 2400, which sets targetScroll
                                        // to 4096.
                                        if ((boostRatio = (lastNeedleAngle - Config.needleCountdownAngle << 12) / 512) >= 2048 && boostRatio <= 4096) {
                                            targetScroll = 4096;
                                        }
                                        setScreen(96);
                                        resetCounters();
                                        beginHud(0, hudSource);
                                        // True whenever hudMode is not 2.
                                        if ((2 == hudMode ? 1 : 0) == 0) {
                                            setHudMode(1);
                                        }
                                        DataReader.playSound(themeIndex, 0, 0);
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
                            if (countdownTimer <= 4915 || DataReader.isPlaying(0)) {
                                break stepHandled;
                            }
                            countdownTimer = 0;
                            countdownStep++;
                            DataReader.stopSound(0);
                            DataReader.playSound(10, 0, 1);
                        }
                        // Reached from step 7, or by falling through from step 6. Plays cue 11 and
                        // moves to step 8 after another 4915 wait.
                        if (player.viewMode != -1) {
                            player.viewMode = 1;
                        }
                        icon = 2;
                        if (countdownTimer > 4915 && !DataReader.isPlaying(0)) {
                            countdownTimer = 0;
                            countdownStep++;
                            icon = -1;
                            DataReader.playSound(11, 0, 1);
                        }
                    }
                    paintScreen();
                    renderRoad();
                    if (icon != -1 && player.viewMode != -1) {
                        sprites[20].draw(graphics, icon, 120, 160, 0);
                    }
                    if (careerMode && LevelData.challengeTexts[gameMode][0] != -1 && countdownStep == 4) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 133, 240, 54);
                        DataReader.fillGradient(graphics, 0, 135, 240, 50, 4653570, 15155778);
                        fonts[0].setColorIndex(1);
                        drawLines(wrapText(DataReader.getString(LevelData.challengeTexts[gameMode][0]), 0, 228), 0, 120, 160, 3);
                        if (frameCounter % 8 < 3) {
                            fonts[0].setColorIndex(4);
                            drawStringById(44, 0, 120, 297, 3);
                            fonts[0].setColorIndex(1);
                        }
                        // A negative value in slot 15 or 6 acknowledges the challenge text and
                        // lets step 4 continue.
                        if (keysPressed[15] < 0 || keysPressed[6] < 0) {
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
                    player.setPosition(player.lap, player.segment, player.posY, 0);
                    // Moves the player forward 1024 at a time past every segment whose top four
                    // flag bits equal 0x8. This loops until it finds a segment without that value.
                    while ((segmentObjects[player.segment] & 0xf000) == 32768) {
                        player.advance(1024);
                    }
                    heightOffset = player.respawnHeight;
                    player.finished = false;
                    player.locked = false;
                    player.delay = 0;
                    player.speed = 0;
                    Actor.lane = -1;
                    Actor.reset();
                    if (ghostEnabled && ghost.active) {
                        ghost.setPosition(player.lap, player.segment, player.posY, 5120);
                        ghost.hitTimer = 0;
                        ghost.respawnHeight = 0;
                        ghost.targetLane = 0;
                        ghost.init();
                    }
                    if (opponentEnabled) {
                        rival.active = false;
                    }
                    // 16384 is four seconds in the 4096-per-second scale.
                    protectionTimer = 16384;
                    clearKeys();
                    reloadScreen();
                }
                break;
            default:
                break;
        }
        // Counts every tick, including those in states with no case.
        tickCount++;
    }
}
