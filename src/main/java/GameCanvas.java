import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Twelve values, which form six pairs, as many as displayOrder has entries.
     */
    private static int[] layoutCoords = new int[] { 17, 93, 107, 87, 119, 90, 141, 100, 194, 90, 119, 165 };
    private static int[] displayOrder = new int[] { 2, 5, 1, 4, 6, 7 };
    private static int[] pairValues = new int[] { 3, 4 };
    /**
     * Six single-entry rows that hold each value from 0 to 5 exactly once.
     */
    private static int[][] groupTable = new int[][] { { 4 }, { 0 }, { 3 }, { 1 }, { 2 }, { 5 } };
    /**
     * Static initializers run top to bottom, so this reads groupTable after it is built: its six
     * rows give groupCount 6 and lastGroupIndex 5. Moving these two lines above groupTable would
     * throw a NullPointerException while the class loads.
     */
    private static int groupCount = groupTable.length;
    private static int lastGroupIndex = groupCount - 1;
    private static int[][] entryTable = new int[][] { { 0, 0, 13 }, { 1, 0, 15 }, { 2, 0, 12 }, { 3, 0, 11 }, { 4, 0, 16 }, {
            5, 0, 14 } };
    /**
     * entryCount is 6 and depends on entryTable being declared first, for the same reason as
     * groupCount.
     */
    private static int entryCount = entryTable.length;
    /**
     * Sixteen slots; slotStart and slotEnd both begin at 0.
     */
    private static int[] slotValues = new int[16];
    private static int slotIndex;
    private static int slotStart = 0;
    private static int slotEnd = 0;
    private static int[] resourceIds;
    static Graphics screenGraphics;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static long frameStartTime;
    static byte[] inputBuffer;
    private static byte[] previousInputBuffer;
    static boolean paused;
    private static boolean loading;
    private static long loadStartTime;
    private static boolean offscreenReady;
    private static int loadStep;
    private static int loadTotal;
    private static long resumeTime;
    private static long elapsedTime;
    private static int gameState;
    private static int currentState;
    private static int nextState;
    private static int prevState;
    private static byte initStage;
    private static boolean needsRedraw;
    private static boolean hudDirty;
    private static boolean repaintPending;
    private static boolean fastMode;
    private static boolean interrupted;
    private static boolean hasSave;
    static int frameCounter;
    private static Graphics currentGraphics;
    private static int drawOffset;
    private static long lastTick;
    private static Sprite mainSprite;
    private static byte[] spriteData;
    private static int[] spriteFrames;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean[] keyFlags;
    static byte[] saveData;
    static int saveSize;
    private static int[] rgbComponents;
    static boolean saveDirty;
    static int[] scores;
    private static String titleText;
    private static String subtitleText;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static boolean textVisible;
    private static byte[][][] frameModules;
    private static int[][][] animFrames;
    private static int[] animTimes;
    private static boolean animLoop;
    static boolean cheatsEnabled;
    static int cheatCode;
    private static int messageTimer;
    private static long messageStartTime;
    private static int messageId;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupStyle;
    private static boolean popupVisible;
    static Sprite[] sprites;
    private static int[] spriteIds;
    private static byte[][] spritePalettes;
    private static Image[][] spriteImages;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int[] bufferPixels;
    private static int bufferWidth;
    private static int bufferHeight;
    static int language;
    private static BitmapFont[] fonts;
    static Sprite fontSprite;
    private static int fontIndex;
    private static boolean textWrapped;
    private static short[] textOffsets;
    private static short[][] textLines;
    private static int lineCount;
    private static String currentText;
    private static int textLength;
    static int scrollOffset;
    private static int scrollSpeed;
    private static int scrollMax;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemCount;
    private static int menuSelected;
    private static int menuFirstVisible;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraAngle;
    private static int[] cameraOffsets;
    private static int[] cameraTargets;
    private static Image[] backgroundImages;
    private static Image skyImage;
    private static Sprite hudSprite;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int speedoX;
    private static int speedoY;
    private static int gearX;
    private static int gearY;
    private static int lapX;
    private static int lapY;
    private static int timeX;
    private static int timeY;
    private static int posX;
    private static int posY;
    private static Image[][] hudImages;
    private static int hudFrame;
    private static int hudBlink;
    static int screenWidth;
    static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    static byte difficulty;
    private static short[] trackSegments;
    static int trackLength;
    static int segmentCount;
    static int segmentIndex;
    static int segmentOffset;
    static int trackWidth;
    static int[] segmentX;
    static int[] segmentY;
    static byte[] segmentTypes;
    private static int segmentStep;
    static int lapCount;
    static boolean raceStarted;
    static int raceTime;
    private static int countdown;
    private static int countdownTimer;
    private static boolean raceFinished;
    private static int finishTimer;
    private static int finishPosition;
    private static byte[] roadData;
    private static short[][][] roadGeometry;
    static short[][] roadProfiles;
    private static int roadProfileIndex;
    private static int[] roadColors;
    private static int[][] roadColorSets;
    private static byte[] sceneryData;
    static short[][] sceneryPositions;
    static short[][] sceneryTypes;
    static int[] sceneryX;
    static int[] sceneryY;
    private static int sceneryCount;
    static int[] sceneryScale;
    private static int[] projectedX;
    private static int[] projectedY;
    private static int projectedCount;
    static int[] projectedWidth;
    private static int[] clipTop;
    private static int[] clipBottom;
    private static int horizonY;
    static byte[] carTypes;
    static short[] carTopSpeeds;
    static short[] carPositions;
    static byte[] carLanes;
    private static int[] carOrder;
    static int[] carX;
    static int[] carY;
    static int[] carZ;
    static int[] carSpeed;
    static int[] carAcceleration;
    static int[] carSteering;
    private static int[] carLaps;
    private static int[] carTimes;
    private static int[] carBestLaps;
    private static int[] carDamage;
    private static short[] actorIds;
    private static Actor[][] actorGrid;
    private static short[] effectIds;
    private static Actor[][] effectGrid;
    private static int actorCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static int particleCount;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int shakeStrength;
    private static int[] skidMarks;
    private static short[] skidX;
    private static short[] skidY;
    private static int playerSpeed;
    private static int playerMaxSpeed;
    private static int playerGear;
    private static int playerRpm;
    private static int playerLane;
    private static int playerSteer;
    private static int playerNitro;
    private static int playerNitroTimer;
    private static int playerCrashTimer;
    private static int playerScore;
    private static int[] gearRatios;
    private static int[] gearSpeeds;
    private static int[] gearRpms;
    private static int gearCount;
    static Actor playerActor;
    static Actor rivalActor;
    static boolean playerCrashed;
    static int playerPosition;
    static Actor leaderActor;
    static Actor[] actors;
    static int actorTotal;
    private static int pickupX;
    private static int pickupY;
    private static int pickupType;
    private static int pickupTimer;
    static boolean pickupActive;
    private static int bonusTimer;
    static int bonusPoints;
    private static int[][] trail;
    private static int trailCount;
    private static int trailIndex;
    private static boolean replayMode;
    static int replayFrame;
    static boolean ghostEnabled;
    private static boolean musicEnabled;
    private static boolean saveOnExit;
    private static int ghostX;
    private static int ghostY;
    private static int ghostFrame;
    private static boolean ghostVisible;
    private static int[] ghostData;
    private static int[] replayData;
    private static boolean[] unlockedItems;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyLabelLeft;
    private static int softKeyLabelRight;
    private static int softKeyX;
    private static int softKeyY;
    private static int touchX;
    private static int touchY;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogType;
    private static int dialogTimer;
    private static boolean dialogOpen;
    public static int dialogResult;
    private static int loadingProgress;
    private static int loadingTotal;
    private static int loadingStage;
    private static int loadingX;
    private static int loadingY;
    private static boolean loadingDone;
    private static int splashFrame;
    private static long splashStartTime;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int barFill;
    private static int barMaxWidth;
    private static int barColor;
    private static int barBorder;
    private static int iconX;
    private static int iconY;
    private static int iconFrame;
    static boolean iconVisible;
    private static int spacingSmall;
    private static int spacingMedium;
    private static int spacingLarge;
    private static int spacingHuge;
    private static int marginLeft;
    private static int marginRight;
    private static int marginTop;
    private static int marginBottom;
    private static int lineSpacing;
    private static int columnWidth;
    private static int rowHeight;
    static boolean layoutReady;
    private static String statusText;
    private static int statusX;
    private static int statusY;
    private static int statusWidth;
    private static int statusTimer;
    private static int statusColor;
    private static int statusHeight;
    private static int[] menuItemIds;
    private static int[] digitIndices;
    private static Animator animator;
    private static Image arrowLeftImage;
    private static Image arrowRightImage;
    private static Image cursorImage;
    private static int cursorIndex;
    private static int cursorTarget;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    static int selectedCar;
    static int selectedTrack;
    private static boolean selectionLocked;
    static boolean trackUnlocked;
    static boolean carUnlocked;
    static boolean modeUnlocked;
    static int gameMode;
    private static int modeIndex;
    private static int modeCount;
    private static int modeScroll;
    static int money;
    private static int[] purchases;
    private static int purchaseIndex;
    static boolean purchaseConfirmed;
    /**
     * Blank final, assigned exactly once in the static block: sixteen amounts rising from 5 to
     * 50000.
     */
    static final int[] betAmounts;
    private static int betIndex;
    private static int betWon;
    private static int betLost;
    private static int[][] eventParams;
    private static int[] eventRewards;
    private static int eventIndex;
    private static int eventCount;
    private static int eventTimer;
    private static int eventTarget;
    private static int eventProgress;
    private static int eventResult;
    private static int eventBonus;
    private static int eventPenalty;
    static int championshipRound;
    private static int championshipPoints;
    static int championshipRank;
    static int championshipTotal;
    private static int prizeIndex;
    private static int[] prizeMoney;
    private static int[][] qualifyTimes;
    private static int[] bonusMoney;
    private static String playerName;
    private static String rivalName;
    private static int[] upgradeCosts;
    private static int[] upgradeLevels;
    private static int upgradeIndex;
    private static int upgradeCount;
    private static int upgradeTimer;
    private static String[] upgradeNames;
    private static int statSpeed;
    private static int statAccel;
    private static int statHandling;
    private static int statBrakes;
    public static boolean demoMode;
    private static int highlightIndex;
    private static int highlightRow;
    private static int highlightColumn;
    private static boolean highlightActive;
    private static int galleryIndex;
    private static int galleryCount;
    private static Image[] galleryImages;
    private static boolean galleryLoaded;
    private static int galleryScroll;
    static int unlockCount;
    private static String unlockText;
    static boolean unlockShown;
    private static int[] unlockOrder;
    private static int gridX;
    private static int gridY;
    private static int gridCell;
    private static int gridColumns;
    private static int gridRows;
    private static int gridSize;
    private static int gridSelected;
    private static boolean gridFocused;
    private static int[] carPrices;
    private static int shopIndex;
    private static int shopCount;
    private static int shopScroll;
    private static int shopTimer;
    private static int shopX;
    private static int shopY;
    private static int shopWidth;
    private static int shopHeight;
    private static int shopItemHeight;
    private static int shopPrice;
    private static int shopState;
    private static int shopConfirm;
    private static int shopAnim;
    private static int shopFrame;
    private static int shopColor;
    private static int[] shopItems;
    private static int garageIndex;
    private static int garageCount;
    private static int garageAngle;
    private static int garageRotation;
    private static int garageTimer;
    private static int[] carCatalog;
    static int[] carSpecs;
    private static int specScale;
    private static int[] specValues;
    private static int interruptStep;
    /**
     * Blank final, assigned once in the static block.
     */
    private static final int[] fixedParams;
    private static int[] textIds;
    private static int[] carTextIds;
    private static int[] carTextOrder;
    private static long lastInputTime;
    private static int lastKey;
    private static int keyRepeat;
    private static int keyHoldTime;
    private static int keyDownCode;
    private static int keyUpCode;
    private static boolean keyLocked;
    private static Sprite iconSprite;
    private static String infoText;
    private static int[][] colorPalettes;
    private static int[] introSequence;
    private static int[] raceSequence;
    private static int[] endSequence;
    private static int[] directionKeys;
    private static int[] keyMapping;
    private static int[] keyCodes;
    /**
     * Computed once by adjustDelay(500) during class loading, and fixed from then on.
     */
    private static final int holdDelay;
    private static String inputText;
    private static int[] inputChars;
    private static StringBuffer textBuffer;
    private static int inputCursor;
    private static int inputMode;
    /**
     * Blank final, assigned once in the static block as two limits.
     */
    private static final int[] inputLimits;
    private static int[] charGroupMap;
    private static int charGroup;
    private static int charIndex;
    private static int[] charTimes;
    private static int recordIndex;
    private static int recordCount;
    private static int recordTime;
    private static int recordLap;
    private static int recordTrack;
    private static int recordCar;
    private static int recordRank;
    private static String recordName;
    private static Sprite trophySprite;
    private static int trophyFrame;
    private static Image trophyImage;
    private static boolean trophyShown;
    private static int achievementIndex;
    private static int achievementCount;
    private static int achievementTimer;
    private static boolean achievementPending;
    private static int[] achievementTable;
    private static int[] achievementProgress;
    private static int[] achievementGoals;
    private static boolean achievementsLoaded;
    public static int totalRaces;
    static int totalWins;
    private static int winStreak;
    static int bestStreak;
    static boolean statsLoaded;

    static
    {
        // Holds the same ids as resourceIds, plus two Integer.MIN_VALUE entries in between.
        // resourceIds keeps the other six in the same order.
        int[] rawResourceIds = { 23, 22, Integer.MIN_VALUE, Integer.MIN_VALUE, 25, 13, 24, 20 };
        resourceIds = new int[] { 23, 22, 25, 13, 24, 20 };
        screenGraphics = null;
        offscreenImage = null;
        offscreenGraphics = null;
        paused = false;
        loading = false;
        offscreenReady = false;
        loadStep = 0;
        loadTotal = 0;
        resumeTime = 0L;
        elapsedTime = 0L;
        System.currentTimeMillis();
        currentGraphics = null;
        rgbComponents = new int[3];
        animLoop = true;
        // Ten two-int entries; trailCount starts at 0.
        trail = new int[10][2];
        trailCount = 0;
        musicEnabled = true;
        saveOnExit = false;
        replayData = new int[0];
        unlockedItems = null;
        touchX = 0;
        touchY = 0;
        // These run during class loading, so scaleValue and DataReader.scaleSize are called before
        // any GameCanvas instance exists.
        barMaxWidth = scaleValue(200);
        spacingSmall = DataReader.scaleSize(4);
        spacingMedium = DataReader.scaleSize(8);
        spacingLarge = DataReader.scaleSize(24);
        spacingHuge = DataReader.scaleSize(32);
        statusText = null;
        statusHeight = DataReader.scaleSize(23);
        menuItemIds = new int[] { 23, 11, 12, 13, 14, 15, 16, 17 };
        // Maps each digit 0 to 9 to itself.
        digitIndices = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        int[] wheelOffsets = { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15 };
        int[][] neighborLists = { { 2, 5, 7, 8 }, { 3, 4 }, { 0, 6 }, { 5, 8 }, { 1, 2 }, { 0, 8 }, { 4, 5, 7, 8 }, { 0, 1, 2, 3, 6 } };
        char[][] upperKeyChars = { { '.', ',', '-' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' },
                { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };
        cursorIndex = 0;
        cursorTarget = -1;
        int[] heightOptions = { 870, 900, 960 };
        int[] widthOptions = { 480, 540, 600 };
        betAmounts = new int[] { 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000 };
        int[][] lapRecords = { { 5399 }, { 5999 }, { 5899 }, { 4899 }, { 5499 }, { 5599 } };
        eventParams = new int[][] { { 40 }, { 15 }, { 45 }, { 5 }, { 2 }, { 600 }, { 10 }, { 45 }, { 10 }, { 4 }, { 200 }, { 5 }, { 45 }, { 6 }, { 15 }, { 6 },
                { 200 }, { 30 }, { 5 }, { 45 }, { 20 }, { 8 }, { 200 }, { 45 } };
        int[][] matchupTable = { { 0, 2, 2, 2, 0, 0 }, { 2, 0, 3, 3, 0, 0 }, { 2, 2, 0, 2, 0, 0 }, { 2, 3, 2, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } };
        eventRewards = new int[] { 500, 500, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500 };
        prizeMoney = new int[] { 5000, 3000, 1000 };
        // Six rows of three times each. prizeMoney and bonusMoney also have three entries each.
        qualifyTimes = new int[][] { { 54, 58, 62 }, { 54, 58, 62 }, { 54, 58, 62 }, { 54, 58, 62 }, { 54, 58, 62 }, { 54, 58, 62 } };
        bonusMoney = new int[] { 5000, 3000, 1000 };
        upgradeCosts = new int[] { 2, 4, 8, 10, 16 };
        int[] upgradeOrder = { 10, 8, 4, 2, 16 };
        int[] upgradeFlags = { 0, 0, 0, 0, 3 };
        int[] upgradeBase = { 0, 0, 0, 0, 2976 };
        int[] upgradeColors = { 2705603, 745514, 3415742, 2167994, 0 };
        int[] upgradeOffsets = { -753, -800, 1157, -300, 0 };
        highlightRow = -1;
        highlightColumn = -1;
        highlightActive = false;
        (new int[1])[0] = 8;
        int[] extraIds = { 6, 7 };
        int[] extraPair = { 3, 4 };
        gridColumns = 4;
        gridRows = 4;
        // gridSize equals gridColumns times gridRows (4 × 4 = 16); change all three together.
        gridSize = 16;
        carPrices = new int[] { 115000, 300000, 100000, 100000, 100000, 500000 };
        // Six records of five values. The second value of each record runs 0 to 5. The third value
        // (13, 15, 12, 11, 16, 14) equals the third column of the entryTable row with that index.
        carCatalog = new int[] { 74, 0, 13, 900000, 700000, 75, 1, 15, 80000, 60000, 71, 2, 12, 100000, 100000, 70, 3, 11,
                200000, 150000, 72, 4, 16, 300000, 200000, 73, 5, 14, 250000, 150000 };
        // Six records of six values (36 in all), the same record count as carCatalog.
        carSpecs = new int[] { 1957, 800, 270, 12, 51, 4, 1967, 792, 320, 12, 58, 5, 1995, 1230, 325, 12, 38, 6, 2004, 1350,
                315, 8, 40, 6, 2008, 1340, 315, 8, 37, 7, 2009, 1380, 325, 8, 34, 7 };
        specScale = 800;
        fixedParams = new int[] { 8, 311, 10 };
        // Fifteen consecutive ids, 111 to 125.
        textIds = new int[] { 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125 };
        // Six records of five values. The third and fifth values of each record both run 0 to 5.
        carTextIds = new int[] { 55, 26, 0, 1, 0, 53, 25, 1, 1, 1, 51, 23, 2, 1, 2, 56, 27, 3, 1, 3, 52, 24, 4, 1, 4, 54, 28, 5,
                1, 5 };
        lastInputTime = 0L;
        lastKey = -1;
        // Rows differ in length (3, 6, 3, 8, 8, 8). Indexes 3 to 5 exist only in rows 1, 3, 4 and
        // 5, and indexes 6 and 7 only in rows 3, 4 and 5.
        colorPalettes = new int[][] { { 16711697, 15262681, 15578386 }, { 12595248, 16776960, 2171301, 16777215, 5251280, 2105376 },
                { 11141120, 0, 16776960 }, { 16711697, 15262681, 1319234, 28834, 15578386, 0, 3353380, 7678262 },
                { 11141120, 15262681, 28834, 1319234, 15578386, 0, 3353380, 7678262 },
                { 11141120, 15262681, 2678976, 1319234, 15578386, 3353380, 0, 7678262 } };
        int[] sequenceTemplate = { 2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, 9, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7, 8,
                2 };
        // Each of these three sequences has 31 entries: ten triples that open with -1 and end with
        // 6, then one final value.
        introSequence = new int[] { -1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1,
                5, 6, 2 };
        raceSequence = new int[] { -1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1,
                3, 6, 1 };
        endSequence = new int[] { -1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1,
                4, 6, 2 };
        directionKeys = new int[] { 35, 32, 34, 33 };
        keyMapping = new int[] { 3, 37, 2, 32, 1, 34, 0, 33 };
        holdDelay = adjustDelay(500);
        inputChars = null;
        textBuffer = new StringBuffer();
        int[] accentColors = { 16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375,
                12437181, 9419151, 16711680, 25344, 2179617 };
        inputCursor = 0;
        inputMode = 1;
        int[] tierOrder = { 1, 4, 3 };
        char[][] lowerKeyChars = { { '.', ',', '-' }, { 'a', 'b', 'c' }, { 'd', 'e', 'f' }, { 'g', 'h', 'i' }, { 'j', 'k', 'l' },
                { 'm', 'n', 'o' }, { 'p', 'q', 'r', 's' }, { 't', 'u', 'v' }, { 'w', 'x', 'y', 'z' } };
        inputLimits = new int[] { 4, 3 };
        // 21 entries, with -1 at both ends.
        charGroupMap = new int[] { -1, 0, 4, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 0, 4, 5, 5, 5, 6, -1 };
        trophyShown = false;
        achievementPending = false;
        // Twelve records of four values, 48 in all. The first value of each record runs 0 to 11.
        achievementTable = new int[] { 0, 85, 98, 7, 1, 86, 99, 11, 2, 87, 100, 12, 3, 88, 101, 18, 4, 89, 102, 0, 5, 90, 103, 2, 6,
                92, 105, 6, 7, 93, 106, 15, 8, 94, 107, 16, 9, 95, 108, 20, 10, 96, 109, 21, 11, 97, 110, 22 };
        achievementsLoaded = false;
        totalWins = 0;
        winStreak = 0;
        bestStreak = 0;
        statsLoaded = false;
    }

    GameCanvas()
    {
        // The current and previous input buffers are both 20 bytes long.
        inputBuffer = new byte[20];
        previousInputBuffer = new byte[20];
        setScreen(1);
        // All three state trackers start at -1, before any state has been entered.
        currentState = -1;
        nextState = -1;
        prevState = -1;
        initStage = 0;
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
            // Nothing is done when channel 0 is idle. At a channel state of 7 or above it is
            // stopped rather than paused. Any error is ignored, so hiding always completes.
            if (!DataReader.isActive(0)) return;
            else if (DataReader.channelStates[0] >= 7)
            {
                DataReader.stop(0);
                return;
            }
            DataReader.pause(0);
        }
        catch (Exception ex) { }
    }

    public final void showNotify()
    {
        // Only these three states mark the return as an interruption. interruptStep restarts at 0
        // each time, so handling begins from its first step.
        if (gameState == 95 || gameState == 55 || gameState == 94)
        {
            interruptStep = 0;
            interrupted = true;
        }
        needsRedraw = true;
        repaintPending = true;
        clearKeys();
        // Both times are reset to now, so the time spent hidden is not counted as part of the next
        // frame or of the time since resuming.
        frameStartTime = resumeTime = System.currentTimeMillis();
        try
        {
            // Sound channel 0 is resumed only below state 47, and stopped from state 96 up if it
            // is still active. States 47 to 95 leave it as it is. Errors are swallowed so that
            // showing the canvas never fails on audio.
            if (gameState < 47)
                DataReader.resume(0);
            else if (gameState >= 96 && DataReader.isActive(0))
                DataReader.stop(0);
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
        // Setting -1 ends the run loop at its next check. The save, when saveOnExit is set, runs
        // afterwards on the calling thread.
        gameState = -1;
        if (saveOnExit)
            saveGame();
    }

    public final void run()
    {
        try
        {
            super.setCommandListener(null);
            // The off-screen buffer is a fixed 240 by 320 pixels, independent of screenWidth and
            // screenHeight. offscreenReady becomes true only once the buffer exists.
            offscreenGraphics = (offscreenImage = Image.createImage(240, 320)).getGraphics();
            offscreenReady = true;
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
            // The error text is drawn in red straight onto screenGraphics, not onto the off-screen
            // buffer.
            screenGraphics.setColor(16711680);
            screenGraphics.drawString(exec.toString().substring(0, 15), 0, 40, 0);
            screenGraphics.drawString(exec.toString().substring(16, exec.toString().length() - 1), 0, 60, 0);
            screenGraphics.drawString(exec.getMessage(), 0, 80, 0);
        }
        // Runs both after a normal end of the loop and after an exception, so destroyApp(true) is
        // always called when run returns.
        GloftFGT2.instance.destroyApp(true);
    }

}
