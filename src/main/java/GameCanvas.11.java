import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state and screen handlers are static. Each update method runs its setup block while
 * initialized is set, then handles input and redraws only when dirty or repaintPending.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Six x,y pairs of marker coordinates over images[30], read as [i << 1] and [(i << 1) + 1].
     * Page 2, for example, puts its marker at 141,100.
     */
    private static int[] macroOpcodes = {17, 93, 107, 87, 119, 90, 141, 100, 194, 90, 119, 165};
    private static int[] dummy = {2, 5, 1, 4, 6, 7};
    /**
     * Its length, 2, sets how many choices the purchase dialog navigates.
     */
    private static int[] positions = {3, 4};
    private static int[] optionIndices = new int[16];
    private static int selectedEvent;
    private static int[] resultTable;
    static Graphics graphics;
    private static Image backgroundImage;
    private static long currentTimeMillis;
    static byte[] dataBuffer;
    private static byte[] keyBindings;
    static boolean paused;
    private static int frameDelta;
    private static byte gameState;
    private static boolean needsRedraw;
    private static boolean repaintPending;
    private static boolean initialized;
    private static Sprite hintAnimation;
    private static int[] choiceIndex;
    private static boolean rightHeld;
    private static boolean[] dirtyFlags;
    static int carTypeIndex;
    static int[] scoreArray;
    private static String loadingText;
    private static boolean competeMode;
    private static int[][][] trackData;
    private static boolean hasSpecial;
    static int coins;
    static Sprite[] sprites;
    private static BitmapFont[] fonts;
    private static short[] levelGoalScores;
    private static short[][] rankingData;
    static int coins2;
    static int counter2;
    static int t1;
    static int counter1;
    private static short[] glyphWidths;
    static int cellOffset;
    static int cellBits;
    static int cellMask;
    private static int[] carFlags2;
    private static int timeValue;
    static int currentLevel2;
    public static boolean hasBonusCar;
    private static int nextScreen;
    private static Image[] images;
    private static boolean dirty;
    private static int pendingAction;
    static int hudSource;
    private static String hintText;
    private static int[] rowToItem;
    private static int pendingValue;
    private static int menuState;
    private static int phaseTimer;
    private static int activeEvent;
    private static int defaultSpeed;
    private static int eventScore;
    private static int defaultPose;
    private static boolean hasDecor;
    private static int[] costTable;
    private static int credits;
    private static int bestPos;
    private static int[] pairTable;
    private static int[] eventTable;
    /**
     * Six values per car page, indexed from pageIndex * 6.
     */
    static int[] statValues;
    private static int speedValue;
    private static int[] trackTable;
    private static int pageIndex;
    private static String itemText;
    private static int[][] colorTable;
    private static int[] rowTableA;
    private static int[] rowTableB;
    private static int[] rowTableC;
    private static int[] menuItemIds;
    private static int[] pageTable;
    private static int[] tabPairs;
    private static String lastLabel;
    private static int[] sortedEvents;
    /**
     * Shared output of formatTime and formatNumber. Each call overwrites it, so read it before the
     * next call.
     */
    private static StringBuffer messageText;
    private static int lastKey;
    private static int keyRepeat;
    private static int[] unlockTable;
    private static int cheatSlotA;
    private static int cheatSlotB;
    private static boolean introDone;
    private static int lastLevelUnlocked;
    private static int[] bestMoves;


    /**
     * Stage selection screen.
     */
    private static void updateStageMenu(int direction) {
        if (initialized) {
            // Entries 1 and 2 of unlockTable are flagged every time this screen is set up.
            setCarFlag(unlockTable[1]);
            setEventFlag(unlockTable[2]);
            // A cheat slot only takes effect if its page is unlocked; otherwise the first page is
            // shown.
            if (cheatSlotA != -1 && isCarFlagSet(cheatSlotA)) {
                pageIndex = cheatSlotA;
            } else {
                pageIndex = 0;
            }
            selectedEvent = pageIndex;
            setSoftKey(2, 0, false);
            nextScreen = -1;
            hintText = Text.getString(50);
            // trackTable rows are five ints: name string, image index, sprite frame, item name
            // string, and the track id tested with isCarFlagSet.
            drawItemName(trackTable[pageIndex * 5 + 3]);
            setPageInfo(pageIndex, trackTable.length / 5);
            setLeftPanelVisible(true);
            dirty = true;
        }
        moveSelection(false, 0);
        if (updateButtonInput()) {
            drawItemName(trackTable[pageIndex * 5 + 3]);
        } else if (dataBuffer[18] > 0 || dataBuffer[15] > 0 || dataBuffer[6] > 0) {
            int trackId = trackTable[pageIndex * 5 + 4];
            currentLevel2 = trackId;
            // A locked track ignores confirm and returns before drawing this frame.
            if (!isCarFlagSet(trackId)) {
                return;
            }
            if (direction == 1) {
                nextScreen = 81;
            } else {
                pendingAction = 0;
                hudSource = 13097;
                nextScreen = 64;
            }
            lastLevelUnlocked = 0;
            if (!Text.isPlaying(0)) {
                Text.stopAll();
                Text.playEffect(7, 0, 1);
            }
        } else if (dataBuffer[19] > 0) {
            if (direction == 1) {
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
        boolean redraw = dirty | repaintPending;
        if (redraw) {
            dirty = false;
            int base = pageIndex * 5;
            int track = trackTable[base + 4];
            drawBackground(false);
            // The area from 45 plus the image height down to the 320-pixel bottom is filled before
            // the image is drawn.
            int y = images[30].getHeight() + 45;
            Text.fillRect(graphics, 0, y, 240, 320 - y, 4329498, 0);
            drawImage(images[30], 0, 45, 20);
            // Only the first six trackTable rows get a marker, one per coordinate pair, so
            // trackTable needs at least six rows.
            for (int i = 0; i < macroOpcodes.length >> 1; i++) {
                if (isCarFlagSet(trackTable[i * 5 + 4])) {
                    graphics.setColor(16711680);
                    fillRectangle(macroOpcodes[i << 1] - 1, macroOpcodes[(i << 1) + 1] - 1, 3, 3);
                }
            }
            graphics.setColor(16711680);
            // Crosshair through the selected page's marker: a full-width horizontal line and a
            // vertical line spanning the image.
            drawLine(0, macroOpcodes[(pageIndex << 1) + 1], 240, macroOpcodes[(pageIndex << 1) + 1]);
            drawLine(macroOpcodes[pageIndex << 1], 45, macroOpcodes[pageIndex << 1], 45 + images[30].getHeight());
            drawImage(images[trackTable[base + 1]], 26, 205, 20);
            fonts[0].drawString(graphics, Text.getString(trackTable[base]), 120, 275, 17);
            sprites[23].draw(graphics, trackTable[base + 2], 190, 230, 0);
            if (!isCarFlagSet(track)) {
                sprites[22].draw(graphics, 14, 120, 235, 0);
                // A locked track disables the softkey, matching the early return on confirm.
                setSoftKey(2, -1, false);
            } else {
                setSoftKey(2, 0, false);
            }
            drawJoinLine(43, 270);
        }
    }

    /**
     * Builds "MM:SS" in messageText and returns the whole seconds as milliseconds, dropping the
     * sub-second part. For example, 125 seconds gives "02:05" and 125000. Minutes past 99 print
     * with three digits.
     */
    private static int formatTime(int ms, boolean showMinutes, boolean showSeconds, boolean showMsec) {
        int totalSeconds = Text.getSeconds(ms >> 12);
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
        itemText = Text.getString(stringId);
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
        int base;
        switch (bestPos) {
            case 1: base = 28; break;
            case 3:
            case 5:
            case 8:
            case 10: base = 30; break;
            default: base = 31; break;
        }

        pairTable = new int[base * 2];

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
        return eventTable[rowIndex + 1];
    }

    /**
     * Level entry list for currentLevel2. tracks[level][0] holds the entries' string ids and
     * tracks[level][1][3] the highest unlocked index. Entries past that index show string 84 and
     * cannot be confirmed.
     */
    private static void updateLevelMenu() {
        if (initialized) {
            introDone = false;
            hintText = Text.getString(302);
            drawMenuItems(-1, LevelData.tracks[currentLevel2][0], LevelData.tracks[currentLevel2][0].length);
            setSoftKey(2, 0, false);
            nextScreen = -1;
            // The modulo keeps an index remembered from another level inside this level's list.
            selectedEvent = lastLevelUnlocked % LevelData.tracks[currentLevel2][0].length;
            dirty = true;
        }
        moveSelection(true, 0);
        if (LevelData.tracks[currentLevel2][1][3] < selectedEvent) {
            setSoftKey(2, -1, false);
        } else {
            setSoftKey(2, 0, false);
        }
        if (dataBuffer[18] <= 0 && dataBuffer[15] <= 0 && dataBuffer[6] <= 0) {
            if (dataBuffer[19] > 0) {
                nextScreen = 78;
            }
        } else {
            if (LevelData.tracks[currentLevel2][1][3] < selectedEvent) {
                return;
            }
            lastLevelUnlocked = selectedEvent;
            // String ids 79 to 83 map to car types, with 82 and 83 giving 4 and 3. Any other id
            // keeps the previous carTypeIndex.
            switch (LevelData.tracks[currentLevel2][0][selectedEvent]) {
                case 79:
                    carTypeIndex = 0;
                    break;
                case 80:
                    carTypeIndex = 1;
                    break;
                case 81:
                    carTypeIndex = 2;
                    break;
                case 82:
                    carTypeIndex = 4;
                    break;
                case 83:
                    carTypeIndex = 3;
                    break;
            }
            nextScreen = 42;
            if (!Text.isPlaying(0)) {
                Text.stopAll();
                Text.playEffect(7, 0, 1);
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        drawBackground(true);
        formatTime(bestMoves[currentLevel2], true, true, false);
        fonts[0].drawString(graphics, (new StringBuffer()).append(Text.getString(310)).append((Object) messageText).toString(), 120, 265, 3);
        for (int i = 0; i < LevelData.tracks[currentLevel2][0].length; i++) {
            if (selectedEvent == i) {
                // Rows are 25 pixels apart starting at y 100; the highlight sits 12 above the row
                // centre.
                sprites[24].draw(graphics, 14, 120, (100 + i * 25) - 12, 0);
            }
            if (LevelData.tracks[currentLevel2][1][3] >= i) {
                fonts[0].drawString(graphics, Text.getString(LevelData.tracks[currentLevel2][0][i]), 120, 100 + i * 25, 3);
            } else {
                fonts[0].drawString(graphics, Text.getString(84), 120, 100 + i * 25, 3);
            }
        }
        dirty = false;
    }


    /**
     * Car selection screen, which becomes the shop when hasBonusCar is set. gameState 1 is the
     * purchase dialog and 0 the normal view.
     */
    private static void updateCarMenu(int direction) {
        if (initialized) {
            int firstPage = optionIndices[5];
            pendingValue = -1;
            int index = 0;
            // rowToItem maps each page to the offset of its five-int row in eventTable: 0, 5, 10
            // and so on. Row fields are name string, event id, sprite id and requirement.
            rowToItem = new int[eventTable.length / 5];
            // Missing sprites are loaded while this file is open, and it is closed once the loop
            // ends.
            Text.loadFile("/5");
            for (int i = 0; i < eventTable.length; i += 5) {
                rowToItem[index++] = i;
                int spriteId = eventTable[i + 2];
                if (sprites[spriteId] == null) {
                    ensureSprite(spriteId, false);
                }
            }
            Text.closeAll();
            setPageInfo(firstPage, index);
            setPhase(0);
            if (cheatSlotB != -1 && isEventFlagSet(cheatSlotB)) {
                pageIndex = cheatSlotB;
            } else {
                pageIndex = 4;
            }
            hintText = Text.getString(59);
            setSoftKey(2, 0, false);
            optionIndices[14] = 1;
            // In shop mode the last chosen car and its colour replace the cheat or default page.
            if (hasBonusCar) {
                pageIndex = defaultSpeed;
                carFlags2[defaultSpeed] = defaultPose;
            }
            // keyRepeat holds how many colour frames the current item has; lastKey cycles below
            // it.
            keyRepeat = getItemFrame(pageIndex);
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
        if (gameState == 1) {
            // The dialog offers choices only when credits cover the price. Otherwise confirm is
            // disabled and only back leaves.
            if (credits >= costTable[getCurrentTrack()]) {
                if (handleNavigation(0, positions.length, 11, 12, true)) {
                    switch (choiceIndex[0]) {
                        case 0:
                            // Buying sets the event's bit in eventScore, so event ids must stay
                            // below 32.
                            eventScore |= 1 << getCurrentTrack();
                            credits -= costTable[getCurrentTrack()];
                            break;
                    }
                    gameState = 0;
                    dirty = true;
                }
            } else {
                setSoftKey(2, -1, false);
            }
            if (dataBuffer[19] > 0) {
                gameState = 0;
                setSoftKey(2, 0, false);
            }
        } else {
            moveSelection(false, 0);
            boolean ready = false;
            // Input is taken only in phase 1. Phase 0 moves to phase 1 on its first frame and
            // returns, so the first frame after setup ignores keys.
            if (menuState == 1) {
                ready = true;
            } else {
                phaseTimer -= frameDelta;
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
                if (lastKey > keyRepeat - 1) {
                    lastKey = 0;
                }
                dirty = true;
            }
            if (dataBuffer[18] > 0 || dataBuffer[15] > 0 || dataBuffer[6] > 0) {
                if (!isEventFlagSet(getCurrentTrack())) {
                    return;
                }
                if (!Text.isPlaying(0)) {
                    Text.stopAll();
                    Text.playEffect(7, 0, 1);
                }
                int track = getCurrentTrack();
                if (hasBonusCar) {
                    // a car not yet bought opens the purchase dialog first
                    if (gameState == 0 && (1 << track & eventScore) == 0) {
                        gameState = 1;
                        choiceIndex[0] = 0;
                        dirty = true;
                        return;
                    }
                    // Remembers the chosen car and colour for the next visit.
                    hasDecor = true;
                    defaultSpeed = track;
                    defaultPose = carFlags2[defaultSpeed];
                }
                activeEvent = track;
                lastKey = carFlags2[activeEvent];
                if (direction == 1) {
                    nextScreen = 62;
                } else {
                    nextScreen = 42;
                }
            } else if (dataBuffer[19] > 0) {
                if (direction == 1) {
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
        if (dirty | repaintPending) {
            int i = 0;
            if (hasBonusCar && gameState == 1) {
                setClipBounds(0, 0, 240, 320);
                fonts[0].setColorIndex(1);
                graphics.setColor(0);
                fillRectangle(0, 0, 240, 320);
                if (credits >= costTable[getCurrentTrack()]) {
                    i = 80 + 10;
                    drawIcon(306, 0, 120, 66, 3);
                    i += 22;
                    for (int j = 0; j < 2; j++) {
                        drawOption(i, j);
                        i += 27;
                    }
                } else {
                    drawIcon(307, 0, 120, 160, 3);
                }
                needsRedraw = false;
                dirtyFlags[0] = false;
                return;
            }
            drawBackground(false);
            drawImage(images[29], 0, 44, 20);
            sprites[22].setState(2);
            // 'B' supplies 66 as the green byte, giving 0x68421F.
            graphics.setColor(104 << 16 | 'B' << 8 | 31);
            i = 44 + images[29].getHeight();
            fillRectangle(0, i, 240, 320 - i);
            int rowIndex = rowToItem[pageIndex];
            int eventId = eventTable[rowIndex + 1];
            int spriteId = eventTable[rowIndex + 2];
            int nameId = eventTable[rowIndex];
            sprites[spriteId].setFrame(carFlags2[eventId]);
            sprites[spriteId].draw(graphics, 0, 120, 164, 1);
            fonts[0].drawString(graphics, (new StringBuffer()).append("\\2").append(Text.getString(nameId)).append("\\1").toString(), 120, 62, 17);
            if (!isEventFlagSet(eventId)) {
                sprites[22].draw(graphics, 14, 120, 129, 0);
                setSoftKey(2, -1, false);
            } else {
                i = 50;
                // One 12-pixel swatch per sprite frame, stacked down from y 50 at x 228.
                // colorTable[eventId] needs an entry for every frame.
                for (int j = 0; j < sprites[spriteId].frameCount; j++) {
                    graphics.setColor(colorTable[eventId][j]);
                    fillRectangle(228, i, 12, 12);
                    if (carFlags2[eventId] == j) {
                        // The selected swatch is outlined in the next frame's colour, wrapping to
                        // the first; frame 3 of 4 uses colour 0.
                        graphics.setColor(colorTable[eventId][(j + 1) % sprites[spriteId].frameCount]);
                        graphics.drawRect(228, i, 11, 11);
                    }
                    i += 12;
                }
                if (hasBonusCar) {
                    if ((eventScore & 1 << eventId) == 0) {
                        fonts[0].setColorIndex(4);
                        fonts[0].drawString(graphics, Text.getString(305), 120, 74, 17);
                    }
                    fonts[0].setColorIndex(4);
                }
                setSoftKey(2, 0, false);
            }
            if (hasBonusCar) {
                formatNumber(credits, 14);
                fonts[0].drawString(graphics, (new StringBuffer()).append("\\2").append(Text.getString(304)).append("\\4").append(messageText.toString()).toString(), 2, 52, 6);
                fonts[0].setColorIndex(4);
                if ((eventScore & 1 << eventId) == 0) {
                    formatNumber(costTable[eventId], 14);
                    fonts[0].drawString(graphics, messageText.toString(), 2, 93, 6);
                }
                fonts[0].setColorIndex(1);
            }
            // Stats follow pageIndex, not eventId.
            i = pageIndex * 6;
            fonts[0].drawString(graphics, (new StringBuffer()).append(Text.getString(38)).append(" \\4").append(statValues[i]).append("\\1").toString(), 5, 190, 20);
            // Entry i + 2 is shown either as stored or scaled by 6214 / 10000 with truncation, so
            // 200 becomes 124.
            if (hasSpecial) {
                fonts[0].drawString(graphics, (new StringBuffer()).append(Text.getString(40)).append(" \\4").append(statValues[i + 2]).append(Text.getString(46)).append("\\1").toString(), 5, 190 + 32, 20);
            } else {
                // kilometres converted to miles
                fonts[0].drawString(graphics, (new StringBuffer()).append(Text.getString(40)).append(" \\4").append(statValues[i + 2] * 6214 / 10000).append(Text.getString(17)).append("\\1").toString(), 5, 190 + 32, 20);
            }
            fonts[0].drawString(graphics, (new StringBuffer()).append(Text.getString(39)).append(" \\4").append(statValues[i + 1]).append(Text.getString(45)).append("\\1").toString(), 5, 190 + 16, 20);
            fonts[0].drawString(graphics, (new StringBuffer()).append(Text.getString(41)).append(" \\4").append(Text.getString(47)).append(statValues[i + 3]).append("\\1").toString(), 230, 190, 24);
            if (hasSpecial) {
                // Entry i + 4 is stored in tenths: 57 prints as "5.7".
                fonts[0].drawString(graphics, (new StringBuffer()).append(Text.getString(42)).append(" \\4").append(statValues[i + 4] / 10).append(".").append(statValues[i + 4] % 10).append(Text.getString(48)).append("\\1").toString(), 5, 190 + 48, 20);
            } else {
                fonts[0].drawString(graphics, (new StringBuffer()).append(Text.getString(43)).append(" \\4").append(statValues[i + 4] / 10).append(".").append(statValues[i + 4] % 10).append(Text.getString(48)).append("\\1").toString(), 5, 190 + 48, 20);
            }
            fonts[0].drawString(graphics, (new StringBuffer()).append(Text.getString(44)).append(" \\4").append(statValues[i + 5]).append(Text.getString(49)).append("\\1").toString(), 230, 190 + 16, 24);
            if (menuState == 1) {
                drawJoinLine(43, 118);
            }
            dirty = true;
            // The hint appears only when the item has more than one colour and its page index is
            // unlocked.
            if (keyRepeat > 1 && isEventFlagSet(pageIndex)) {
                fonts[0].drawString(graphics, Text.getString(76), 120, 285, 17);
            }
            dirty = false;
        }
    }

    /**
     * The first value of the selected pageTable pair picks the next screen: 0 to 3 lead to 77, 80,
     * 78 and 83, and other values do nothing.
     */
    private static void updateTrackMenu(int direction) {
        if (initialized) {
            hintText = Text.getString(31);
            drawMenuItems(8, menuItemIds, 8);
            selectedEvent = 0;
            setSoftKey(2, 0, false);
            int[] pages = pageTable;
            int rawCount = pageTable.length / 2;
            tabPairs = pages;
            if (selectedEvent < 0 || selectedEvent > rawCount - 1) {
                selectedEvent = 0;
            }
            setRightPanelVisible(true);
            int[] pageCount = new int[eventTable.length / 5];
            int index = 0;
            int minIndex = 0;
            // Collects positive requirement values in row order. A value is dropped only when it
            // repeats the one just before it, so a value that recurs after another one appears
            // twice.
            for (int i = 0; i < eventTable.length; i += 5) {
                int req = eventTable[i + 3];
                if (req > 0 && req != minIndex) {
                    pageCount[index++] = req;
                    minIndex = req;
                }
            }
            int[] temp = new int[pageCount.length];
            int pos = 0;
            // Offsets of events that are still locked and have a positive requirement.
            for (int i = 0; i < eventTable.length; i += 5) {
                int eventId = eventTable[i + 1];
                int req = eventTable[i + 3];
                if (isTrackUnlocked(eventId) || req <= 0) {
                    continue;
                }
                temp[pos++] = i;
            }
            Vector sorted = new Vector();
            // Groups those offsets by requirement, in the order collected above. A requirement
            // listed twice adds its events twice.
            for (int i = 0; i < pageCount.length; i++) {
                for (int j = 0; j < pos; j++) {
                    int pageIdx = temp[j];
                    int req = eventTable[pageIdx + 3];
                    if (req == pageCount[i]) {
                        sorted.addElement(new Integer(pageIdx));
                    }
                }
            }
            for (int i = 0; i < sorted.size(); i++) {
                ((Integer)sorted.elementAt(i)).intValue();
            }
            // At most ten picks. Each pass finds the run of equal requirement starting at idx,
            // lets Text.findIndex choose a position between the run start and its end, and takes
            // that event out of the list. The next pass continues after the run, and idx returns
            // to 0 near the end of the list.
            sortedEvents = new int[Text.min(sorted.size(), 10)];
            int idx = 0;
            int endIdx = 0;
            for (int i = 0; i < sortedEvents.length && !(sorted.size() == 0); i++) {
                int j = idx;
                int pageIdx = ((Integer)sorted.elementAt(idx)).intValue();
                int req = eventTable[pageIdx + 3];
                for (; idx < sorted.size(); idx++) {
                    pageIdx = ((Integer)sorted.elementAt(idx)).intValue();
                    if (eventTable[pageIdx + 3] != req) {
                        break;
                    }
                }
                endIdx = Text.findIndex(j, idx);
                sortedEvents[i] = ((Integer) sorted.elementAt(endIdx)).intValue();
                sorted.removeElementAt(endIdx);
                if (idx >= sorted.size() - 1) {
                    idx = 0;
                }
            }
            dirty = true;
            lastLabel = null;
        }
        moveSelection(true, 7);
        if (dataBuffer[18] > 0 || dataBuffer[15] > 0 || dataBuffer[6] > 0) {
            switch (tabPairs[selectedEvent << 1]) {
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
        } else if (dataBuffer[19] > 0) {
            setScreen(19);
            dirty = true;
        }
        boolean redraw = dirty | repaintPending;
        if (redraw) {
            drawBackground(true);
            drawMenuList(118);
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
        String suffix = null;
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
        suffix = messageText.toString();
        messageText.delete(0, messageText.length());
        messageText.append(suffix);
        if (suffixId != -1) {
            messageText.append(new StringBuffer().append(" ").append(Text.getString(suffixId)).toString());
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
}
