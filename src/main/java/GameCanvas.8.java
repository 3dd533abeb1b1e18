import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int GEARBOX_PROFILE[] = {
        17, 93, 107, 87, 119, 90, 141, 100, 194, 90, 119, 165
    };

    /**
     * Assigns SPRITE_SHEET as a side effect and keeps its row count, so FRAME_COUNT is 6 and both
     * are set in one static initializer.
     */
    private static int FRAME_COUNT = (SPRITE_SHEET = new int[][] {
        {
            0, 0, 13
        }, {
            1, 0, 15
        }, {
            2, 0, 12
        }, {
            3, 0, 11
        }, {
            4, 0, 16
        }, {
            5, 0, 14
        }
    }).length;

    static Graphics graphics;
    private static byte RENDER_TABLE[];

    static boolean paused;

    private static boolean repaintPending;

    private static boolean fastMode;

    private static boolean initialized;
    private static boolean hasSave;
    private static boolean inGame;

    static boolean isDemo;

    static int scoreArray[];
    private static boolean confirmPending;
    static int coins;
    private static int targetScroll;

    private static long elapsedTime;
    private static int scrollCurrent;

    private static int scrollEased;

    private static int scrollLagged;
    private static int prevPosition;
    private static int cameraY;

    private static boolean isFirstRun;
    private static int rowOffsets[];

    private static int comboTimer;
    private static int bonusTimer;

    private static int shakeTimer;

    private static boolean confirmPending2;
    static int eventCount;
    private static int camZ;
    private static int camTimer;
    private static int phaseDelta;
    private static int segmentBase;
    private static int segmentIndex;
    private static int camY;
    private static int camX;
    private static int pendingCount;
    private static int heightOffset;
    static int fadeLevel;
    static int gameMode;
    static int focusedAnchor;
    static int counter2;
    private static int projX1;
    private static int originX;
    private static int projX2;
    private static int projY1;
    private static int originY;
    private static int projY2;
    private static int cameraZ;
    static int hitCount;
    static int menuPage;
    static int roadMinY;
    static int roadMaxY;
    static int droopTimer;
    static int segmentCount;
    static int health;
    static boolean approachDefault;

    private static int lastSpeed;
    private static int visibleSegments[];

    private static short cellIndexes[];
    private static Actor blockGrid[][];
    private static short backCount[];
    private static Actor altBlockGrid[][];

    static Actor player;
    static Actor bonusSprite;
    static boolean isApproaching;
    static int stageScore;
    static Actor ghost;
    static Actor enemies[];
    static int cameraOffset;
    private static int corkscrewAngle;
    private static int corkscrewSpeed;
    private static int jumpPhase;
    static boolean isFinished;
    static int slowTimer;
    static boolean showVSScreen;
    private static int bestTime;
    static boolean clampZero;
    private static String currentLevelName;
    private static int lastCellX;
    private static int lastCellY;
    private static boolean hasGhost;
    static boolean allowFreeRoam;
    private static int resultState;
    static boolean hasFinished;
    static int bonusA;
    private static int bonusF;
    static int bonusB;
    static int bonusC;
    static boolean bonusEnabled;
    private static int lastClickedCell;
    private static boolean needsKeyRepeat;
    public static int totalScore;
    static int consecutiveFails;
    static boolean newBest;

    // Inserts the sprite into its segment's draw list, kept sorted by descending posY.
    private static void placeSprite(Actor sprite) {
        if (!sprite.active) {
            return;
        }
        int idx;
        // Index relative to the first visible segment, wrapping around the track; e.g.
        // segmentCount 40, first visible 38, sprite segment 1 gives -37 + 40 = 3.
        if ((idx = sprite.segment - visibleSegments[0]) < 0) {
            idx += segmentCount;
        }
        // Segments 0 to 4 are drawn; segment 5 only for sprites whose posY is below camY. Anything
        // else, or not visible at that index, is skipped.
        if (idx >= 5 && (idx != 5 || sprite.posY >= camY)
                || !sprite.isVisibleAt(idx)) {
            return;
        }
        short count = cellIndexes[idx];
        Actor row[] = blockGrid[idx];
        // A full row drops the sprite from the sorted draw list.
        if (count < row.length) {
            int j;
            // Stops after any entries with equal or greater posY, so ties keep insertion order.
            for (j = 0; j < count && row[j].posY >= sprite.posY; j++) {
                ;
            }
            for (int shift = count; shift > j; shift--) {
                row[shift] = row[shift - 1];
            }
            row[j] = sprite;
            cellIndexes[idx]++;
        }
        // Kinds 0 and 4 are also listed in the second grid, unsorted, whether or not the row above
        // had room.
        if (sprite.kind == 0 || sprite.kind == 4) {
            altBlockGrid[idx][backCount[idx]] = sprite;
            backCount[idx]++;
        }
    }

    /**
     * Resets all per-run state before a level starts.
     */
    private static void initLevelState() {
        eventCount = 188;
        camZ = 310;
        cameraZ = 0;
        bonusEnabled = false;
        isDemo = false;
        totalScore = 0;
        consecutiveFails = 0;
        needsKeyRepeat = false;
        newBest = false;
        Actor.bestIndex = 0;
        Actor.bestDist = -1;
        clampZero = false;
        bonusA = 0;
        bonusF = 10000;
        bonusB = 0;
        bonusC = 0;
        lastClickedCell = -1;
        currentLevelName = null;
        hasFinished = false;
        // Expects at least two enemies.
        for (int idx = 0; idx < 2; idx++) {
            enemies[idx].active = false;
        }
        // bonusSprite and ghost are touched only when their flags are set.
        if (allowFreeRoam) {
            bonusSprite.active = false;
        }
        if (hasGhost) {
            ghost.active = false;
        }
        // Start segment is 5 per health point back from the last one; e.g. health 2 gives
        // segmentCount - 11, at posY 1023, the far end of a 1024-unit segment.
        player.setPosition(0, segmentCount - 1 - 5120 * health / 1024, 1023, 0);
        player.velX = 0;
        player.velY = 0;
        player.active = true;
        Actor.prevHit = 0;
        Actor.curHit = -1;
        phaseDelta = 0;
        segmentBase = 0;
        segmentIndex = player.segment;
        // Camera trails the player by 650 units in the same segment.
        camY = player.posY - 650;
        camX = player.posX;
        pendingCount = 0;
        fadeLevel = 0;
        gameMode = 0;
        // If the trail falls before the segment start, borrow 1024 from the previous segment,
        // wrapping the index.
        if (camY < 0) {
            camY += 1024;
            if (--segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
        }
        projX1 = 0;
        projY1 = 0;
        counter2 = 157;
        targetScroll = 1024;
        coins = 0;
        corkscrewAngle = 0;
        corkscrewSpeed = 0;
        jumpPhase = 0;
        isFinished = false;
        camX = player.posX;
        isApproaching = approachDefault;
        stageScore = 16384;
        // Entries 0 to 2 get 30/128 of lastSpeed and the rest 20/128; e.g. lastSpeed 128 gives 30
        // and 20. Column 0 starts equal to column 1.
        for (int idx = 0; idx < 7; idx++) {
            if (idx < 3) {
                Actor.speedTable[idx][1] = 30 * lastSpeed >> 7;
            } else {
                Actor.speedTable[idx][1] = 20 * lastSpeed >> 7;
            }
            Actor.speedTable[idx][0] = Actor.speedTable[idx][1];
        }
        if (hasGhost) {
            Actor.resetSpeeds();
        }
        bestTime = cameraOffset = health;
        initRandomTable();
        elapsedTime = 0L;
        for (int idx = 0; idx < scoreArray.length; idx++) {
            scoreArray[idx] = 0;
        }
        player.state = 0;
        Actor.scale = 1;
        isFirstRun = false;
        for (int idx = 0; idx < 1; idx++) {
            rowOffsets[idx] = 0;
        }
        comboTimer = 0;
        bonusTimer = 0;
        projX2 = originX;
        projY2 = originY;
        projX1 = 0;
        projY1 = 0;
        Actor.resetOrder();
        shakeTimer = 0;
        confirmPending2 = false;
        // All three scroll values start at the target so no easing runs on the first frame.
        scrollCurrent = targetScroll;
        scrollLagged = targetScroll;
        scrollEased = targetScroll;
        prevPosition = cameraOffset;
        cameraY = Clock.ticks;
        camTimer = 0;
        drawBoolTable();
        slowTimer = 0;
        focusedAnchor = 0;
        heightOffset = 0;
        Actor.spawnCount = 0;
        Actor.spawnTimer = 0;
        showVSScreen = false;
        lastCellX = -1;
        lastCellY = -1;
        resultState = 0;
    }
}
