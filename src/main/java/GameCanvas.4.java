import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] characterTable;
    private static Graphics screenGraphics;
    private static long frameTime;
    static byte[] selectedCharacters;
    static Sprite[] sprites;
    private static int[] rowPixels;
    private static byte[][] spriteData;
    private static Image[][] spriteImages;
    private static Image hudImage;
    private static Graphics hudGraphics;
    private static int[] hudState;
    static Sprite sceneSprite;
    private static int loadStep;
    private static String statusText;
    private static int loadSubStep;
    static int phase;
    private static int[] levelConfig;
    private static int[] texturePixels;
    private static Image[] textureImages;
    private static Image backgroundImage;
    private static Sprite backgroundSprite;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int skyColor;
    private static int farFogColor;
    private static int nearFogColor;
    private static int groundColor;
    private static int groundLevel;
    private static Image[][] groundStrips;
    private static int roadColor;
    private static int roadBorderColor;
    static int roadWidth;
    static int roadDepth;
    private static int stripeColor;
    private static int stripeAltColor;
    private static int highlightColor;
    private static int shadowColor;
    static byte laneCount;
    private static short[] stripLaneWidths;
    static int laneWidth;
    static int firstLaneOffset;
    static int activeLaneCount;
    static int laneMask;
    static int segmentCount;
    static int[] segmentCurveX;
    static int[] segmentCurveY;
    static byte[] segmentFlags;
    private static int decorationIndex;
    static boolean levelLoaded;
    static int countdown;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeOutlines;
    private static int gradientCount;
    private static int[] gradientPositions;
    private static int[][] gradientColors;
    private static byte[] gradientTypes;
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
    static byte[] segmentTerrain;
    private static int[] spawnTimes;
    static int[] trailX;
    static int[] trailY;
    static int[] trailZ;
    static int[] spawnX;
    static int[] spawnY;
    static int[] spawnZ;
    private static int[] trailAge;
    private static int[] spawnTypes;
    private static int[] trailColors;
    private static int[] trailSizes;
    private static short[] frontCounts;
    private static Actor[][] frontActors;
    private static short[] backCounts;
    private static Actor[][] backActors;
    private static int[] sortKeys;
    private static int[] sortIndices;
    private static int[] sortDepths;
    private static int effectType;
    private static int effectSpeed;
    private static int effectSize;
    private static int effectDensity;
    private static int colorKeyCount;
    private static int[] colorKeys;
    private static short[] colorKeyStarts;
    private static short[] colorKeyEnds;
    private static int panelColor;
    private static int panelBorderColor;
    private static int textColor;
    private static int textShadowColor;
    private static int barColor;
    private static int hudWidth;
    private static int hudY;
    private static int hudX;
    private static int barFillColor;
    private static int barBackColor;
    private static int playerSpriteIndex;
    private static int[] markerX;
    private static int[] markerY;
    private static int[] markerDelay;
    static Actor player;
    static Actor opponent;
    static Actor ghost;
    static Actor[] extraActors;
    private static boolean[] spriteNeeded;
    private static boolean ghostEnabled;
    static boolean opponentEnabled;
    static int levelIndex;
    private static int themeIndex;
    private static int ghostVariant;
    private static int variantCount;

    // Runs one step of level loading; returns true once loading is finished.
    private static boolean processState() {
        // Each call runs one step and then advances loadStep at the bottom. A step that must run
        // again decrements loadStep first, so the shared increment brings it back to the same
        // step. Only step 23 returns true.
        switch (loadStep) {
            case 1:
                {
                    beginLoading();
                    // 31 flags, one per sprite slot, matching the bound used in step 13.
                    spriteNeeded = new boolean[31];
                    DataReader.open("/3");
                    DataReader.readSection(1);
                    break;
                }
            case 2:
                {
                    DataReader.open("/7");
                    // Levels 0 and 5 share theme 3. Any level not listed falls back to theme 1.
                    switch (levelIndex) {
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
                    DataReader.selectEntry(themeIndex, 0);
                    // Pools are sized here: 6 spawn slots, 7 trail slots, and 6 rows of front and
                    // back lists holding 10 actors each.
                    spawnTimes = new int[6];
                    trailX = new int[7];
                    trailY = new int[7];
                    trailZ = new int[7];
                    spawnX = new int[6];
                    spawnY = new int[6];
                    spawnZ = new int[6];
                    trailAge = new int[7];
                    spawnTypes = new int[6];
                    trailColors = new int[7];
                    trailSizes = new int[7];
                    frontCounts = new short[6];
                    frontActors = new Actor[6][10];
                    backCounts = new short[6];
                    backActors = new Actor[6][10];
                    sortKeys = new int[7];
                    sortIndices = new int[7];
                    sortDepths = new int[7];
                    break;
                }
            case 3:
                {
                    int currentLevel = levelIndex;
                    int start = 0;
                    int levelRecord = currentLevel;
                    try {
                        DataReader.open("/2");
                        DataReader.seek(levelRecord);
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
                                    short value = (short) DataReader.readShort();
                                    segmentObjects[index] = value;
                                }
                            } else {
                                // objectCount shorts of 2 bytes each.
                                DataReader.skip(objectCount << 1);
                            }
                        }
                        // colours are stored as three bytes and made opaque
                        (levelConfig = new int[7])[0] = DataReader.readUnsignedByte();
                        levelConfig[1] = DataReader.readUnsignedByte();
                        layoutX = 0 + DataReader.readUnsignedByte();
                        layoutY = 0 + DataReader.readUnsignedByte();
                        layoutWidth = DataReader.readUnsignedByte();
                        layoutHeight = DataReader.readUnsignedByte();
                        skyColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        // These three bytes are read only to move past them. The same holds for
                        // the other bare reads below.
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        farFogColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        nearFogColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        groundColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        groundLevel = DataReader.readShort();
                        levelConfig[2] = DataReader.readUnsignedByte();
                        levelConfig[3] = DataReader.readUnsignedByte();
                        levelConfig[4] = DataReader.readShort();
                        levelConfig[5] = DataReader.readShort();
                        levelConfig[6] = DataReader.readShort();
                        roadColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        roadBorderColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        roadWidth = DataReader.readShort();
                        roadDepth = DataReader.readShort();
                        stripeColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        stripeAltColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        byte laneInfo;
                        // high bits hold the lane count, low bits the mask of active lanes
                        laneCount = (byte) (((laneInfo = (byte) DataReader.readUnsignedByte()) & 0x70) >> 4);
                        laneMask = (byte) (laneInfo & 0xf);
                        // Lanes are laid out symmetrically around 0 across twice the road width.
                        // For example, roadWidth 300 and 3 lanes give laneWidth 200 and
                        // firstLaneOffset -300 + 100 = -200, so lane centres sit at -200, 0 and
                        // 200.
                        firstLaneOffset = -((laneWidth = (roadWidth << 1) / laneCount) * laneCount) / 2 + laneWidth / 2;
                        activeLaneCount = 0;
                        // Counts the set bits of the mask that fall below laneCount. Mask 0101
                        // with 3 lanes gives 2.
                        for (int lane = 0; lane < laneCount; lane++) {
                            if ((laneMask >> lane & 1) == 1) {
                                activeLaneCount++;
                            }
                        }
                        highlightColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        shadowColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        // 255 is stored as -1 and means no decoration.
                        if ((decorationIndex = DataReader.readUnsignedByte()) == 255) {
                            decorationIndex = -1;
                        }
                        panelColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        panelBorderColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        textColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        textShadowColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        barColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        hudX = DataReader.readShort();
                        hudY = DataReader.readShort();
                        hudWidth = DataReader.readShort();
                        barFillColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        barBackColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        effectType = DataReader.readShort();
                        effectSpeed = DataReader.readUnsignedByte();
                        effectSize = DataReader.readUnsignedByte();
                        effectDensity = DataReader.readUnsignedByte();
                        // When the count is zero, the three key arrays are null, and readers must
                        // allow for that.
                        if ((colorKeyCount = DataReader.readUnsignedByte()) != 0) {
                            colorKeys = new int[colorKeyCount];
                            colorKeyStarts = new short[colorKeyCount];
                            colorKeyEnds = new short[colorKeyCount];
                            for (int key = 0; key < colorKeyCount; key++) {
                                colorKeys[key] = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                                colorKeyStarts[key] = (short) DataReader.readShort();
                                colorKeyEnds[key] = (short) DataReader.readShort();
                            }
                        } else {
                            colorKeys = null;
                            colorKeyStarts = null;
                            colorKeyEnds = null;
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
                                        shapeParts[shape][part][0] = (short) partKind;
                                        shapeParts[shape][part][1] = (short) DataReader.readUnsignedByte();
                                        shapeParts[shape][part][2] = (short) DataReader.readUnsignedByte();
                                        shapeParts[shape][part][3] = (short) DataReader.readUnsignedByte();
                                    } else if (partKind == 1) {
                                        shapeParts[shape][part] = new short[5];
                                        shapeParts[shape][part][0] = (short) partKind;
                                        shapeParts[shape][part][1] = (short) DataReader.readShort();
                                        shapeParts[shape][part][2] = (short) DataReader.readShort();
                                        shapeParts[shape][part][3] = (short) DataReader.readShort();
                                        shapeParts[shape][part][4] = (short) DataReader.readShort();
                                    } else if (partKind == 2) {
                                        shapeParts[shape][part] = new short[7];
                                        shapeParts[shape][part][0] = (short) partKind;
                                        shapeParts[shape][part][1] = (short) DataReader.readShort();
                                        shapeParts[shape][part][2] = (short) DataReader.readShort();
                                        shapeParts[shape][part][3] = (short) DataReader.readShort();
                                        shapeParts[shape][part][4] = (short) DataReader.readShort();
                                        shapeParts[shape][part][5] = (short) DataReader.readShort();
                                        shapeParts[shape][part][6] = (short) DataReader.readShort();
                                    } else if (partKind == 3) {
                                        shapeParts[shape][part] = new short[5];
                                        shapeParts[shape][part][0] = (short) partKind;
                                        shapeParts[shape][part][1] = (short) DataReader.readShort();
                                        shapeParts[shape][part][2] = (short) DataReader.readShort();
                                        shapeParts[shape][part][3] = (short) DataReader.readShort();
                                        shapeParts[shape][part][4] = (short) DataReader.readShort();
                                    }
                                }
                            }
                        }
                        if ((gradientCount = DataReader.readShort()) > 0) {
                            gradientPositions = new int[gradientCount];
                            gradientTypes = new byte[gradientCount];
                            gradientColors = new int[gradientCount][2];
                            for (int gradient = 0; gradient < gradientCount; gradient++) {
                                gradientPositions[gradient] = DataReader.readShort();
                                gradientTypes[gradient] = (byte) DataReader.readUnsignedByte();
                                for (int colorIndex = 0; colorIndex < 2; colorIndex++) {
                                    gradientColors[gradient][colorIndex] = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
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
                        segmentCurveX = new int[segmentCount = DataReader.readShort()];
                        segmentCurveY = new int[segmentCount];
                        segmentFlags = new byte[segmentCount];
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
                            segmentCurveX[segment] = (curveX << 11) / 360;
                            int curveY;
                            if ((curveY = packed >> 6 & 0x1f) > 15) {
                                curveY -= 32;
                            }
                            segmentCurveY[segment] = (curveY << 11) / 360;
                            // The low 6 bits are kept as the segment's flags.
                            segmentFlags[segment] = (byte) (packed & 0x3f);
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
                                short animation;
                                // Only placements whose animation id is 3 are tracked as animated.
                                if ((animation = objectSprites[objectType][1]) == 3) {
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
                        (markerX = new int[4])[0] = 310;
                        markerX[1] = 310;
                        markerX[2] = 290;
                        markerX[3] = 280;
                        (markerY = new int[4])[0] = 188;
                        markerY[1] = 188;
                        markerY[2] = 120;
                        markerY[3] = 115;
                        (markerDelay = new int[4])[0] = 0;
                        markerDelay[1] = 0;
                        markerDelay[2] = 10;
                        markerDelay[3] = 20;
                        DataReader.close();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
            case 4:
                {
                    DataReader.open("/4");
                    // Entries 0 and 1 of levelConfig give the background image and the background
                    // sprite.
                    backgroundImage = DataReader.readImage(levelConfig[0]);
                    backgroundSprite = loadSprite(levelConfig[1], true, 0, -1);
                    texturePixels = new int[1024];
                    textureImages = new Image[2];
                    // One row of 103 strips for each of the two textures.
                    groundStrips = new Image[2][103];
                    loadSubStep = 0;
                    break;
                }
            case 5:
                textureImages[loadSubStep] = DataReader.readImage(levelConfig[2 + loadSubStep]);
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
                    grabPixels(textureImages[texture], texturePixels, 0, 64, 0, 0, 64, 16);
                    // Only the pixel copy is needed from here on, so the source image is released
                    // before the strips are built.
                    textureImages[texture] = null;
                    System.gc();
                    int[] pixels = texturePixels;
                    Image[] strips = groundStrips[texture];
                    int farColor = farFogColor;
                    int nearColor = nearFogColor;
                    int nearLimit = levelConfig[5];
                    int farLimit = levelConfig[6];
                    int textureScale = levelConfig[4];
                    int farStart = farLimit;
                    int nearStart = nearLimit;
                    int nearFog = nearColor;
                    int farFog = farColor;
                    int maxWidth = 838;
                    int minWidth = 22;
                    Image[] stripImages = strips;
                    int[] sourcePixels = pixels;
                    int startIndex = 0;
                    int stripIndex = 0;
                    // Widths run from 22 to 838 in steps of 8, which gives (838 - 22) / 8 + 1 =
                    // 103 strips. That count must match the 103 slots in groundStrips and
                    // stripLaneWidths.
                    for (int width = 22; width <= 838; width += 8) {
                        int fogAmount = 0;
                        int fogColor = 0;
                        if (width >= farStart) {
                            // Far fog ramps from 0 at farStart to 256 at width 838. For example,
                            // with farStart 438 and width 638: (200 << 8) / 400 = 128, an even
                            // mix.
                            fogAmount = (width - farStart << 8) / (838 - farStart);
                            fogColor = farFog;
                        } else if (width <= nearStart) {
                            // Both operands are negative here, so the amount is positive. It is
                            // 256 at width 22 and falls to 0 at nearStart. For example, with
                            // nearStart 102 and width 62: (-40 << 8) / -80 = 128.
                            fogAmount = (width - nearStart << 8) / (22 - nearStart);
                            fogColor = nearFog;
                        }
                        int distance;
                        int textureRow;
                        // Narrower strips are farther away. Width 22 gives distance 11636 and
                        // width 838 gives 305. The texture row is distance * 15 / textureScale,
                        // taken modulo 16, so each strip samples its own row pair.
                        int rowOffset = (textureRow = (distance = 256000 / width) * 15 / textureScale) % 16;
                        int[] lineBuffer = rowPixels;
                        int amount = fogAmount;
                        int tint = fogColor;
                        int rows = 2;
                        int firstRow = rowOffset;
                        int lineWidth = width;
                        int[] target = lineBuffer;
                        int[] source = sourcePixels;
                        // The step is in 8.8 fixed point. Half the strip, lineWidth / 2 columns,
                        // times 32768 / lineWidth comes to about 16384, which is 64 << 8. So each
                        // half spans the full 64-texel row. Width 22 gives step 1489 over 11
                        // columns.
                        int step = 32768 / lineWidth;
                        for (int row = 0; row < 2; row++) {
                            int sourceRow;
                            // Wraps the second row back into 0..15 when firstRow is 15.
                            for (sourceRow = firstRow + row; sourceRow >= 16; sourceRow -= 16) {}
                            int position = sourceRow * 64 << 8;
                            int targetOffset = row * lineWidth;
                            for (int column = 0; column < lineWidth >> 1; column++) {
                                int pixel = source[position >> 8];
                                // The last texel of a row is not blended with its right neighbour.
                                // That neighbour would be the first texel of the next row.
                                if (((position >> 8) + 1) % 64 != 0) {
                                    int nextPixel;
                                    pixel = blend(nextPixel = source[(position >> 8) + 1], pixel, position & 0xff);
                                }
                                int fogged = blend(tint, pixel, amount);
                                // the strip is mirrored around its centre
                                target[targetOffset + column] = fogged;
                                target[targetOffset + (lineWidth - column - 1)] = fogged;
                                position += step;
                            }
                        }
                        // rowPixels is written as a width-by-2 block, so it must hold at least 2 *
                        // 838 = 1676 ints. The image is created without alpha, so every strip is
                        // opaque.
                        stripImages[stripIndex++] = Image.createRGBImage(rowPixels, width, 2, false);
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
                    if (groundStrips[0][strip] != null) {
                        stripLaneWidths[strip] = (short) (groundStrips[0][strip].getWidth() / laneCount);
                    }
                }
                // levelConfig and texturePixels are released here, so no later step may read them.
                levelConfig = null;
                texturePixels = null;
                System.gc();
                break;
            case 8:
                DataReader.close();
                break;
            case 9:
                setupLevel(false);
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
                    // attachSprite returns the slot index for the selected character, and that
                    // slot is marked so step 13 loads it.
                    int spriteIndex = playerSpriteIndex = attachSprite(characterTable[selectedCharacters[0]][0], player);
                    spriteNeeded[spriteIndex] = true;
                    extraActors = new Actor[2];
                    for (int index = 0; index < 2; index++) {
                        extraActors[index] = new Actor(4);
                    }
                    if (opponentEnabled) {
                        spriteNeeded[2] = true;
                        (opponent = new Actor(2)).attributes = new short[12];
                        opponent.attributes[6] = 95;
                        opponent.attributes[9] = 160;
                    }
                    if (ghostEnabled) {
                        (ghost = new Actor(1)).copyFrom(player);
                        ghost.attributes[9] /= 2;
                    }
                    System.gc();
                    loadSubStep = 0;
                    DataReader.open("/5");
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
                        loadSpriteSlot(loadSubStep, false);
                    } else {
                        loadSpriteSlot(loadSubStep, true);
                        sprites[loadSubStep].createImages();
                    }
                    loadSubStep++;
                    loadStep--;
                    break;
                }
                loadSubStep = 0;
                DataReader.close();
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
                    int retries = 0;
                    int variant;
                    // pick a variant other than the current one when there is a choice
                    while ((variant = DataReader.randomInt(0, sprites[playerSpriteIndex].animationCount)) == ghostVariant && variantCount > 1) {}
                    sprites[playerSpriteIndex].setAnimation(variant);
                    int firstFrame = sprites[playerSpriteIndex].frameIndex(2, 0);
                    buildScaledFrames(0, playerSpriteIndex, firstFrame, -1, -1, 4);
                    int secondFrame = sprites[playerSpriteIndex].frameIndex(1, 0);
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
                    int variant = ghostVariant;
                    // Step 17 may have switched the player sprite to a random variant. This step
                    // sets it back to ghostVariant before building the images that stay.
                    playerSprite.animation = ghostVariant;
                    playerSprite.prepareFrames(variant, 0, -1, -1);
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
                setupLevel(true);
                break;
            case 22:
                // The 236x55 HUD image and its graphics are created once here and drawn
                // immediately.
                hudGraphics = (hudImage = Image.createImage(236, 55)).getGraphics();
                hudState = new int[1];
                drawHud();
                break;
            case 23:
                // The load-only flags are released and the status text cleared before loading
                // reports that it is finished.
                spriteNeeded = null;
                statusText = "";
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
}
