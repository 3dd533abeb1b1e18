import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in static fields, shared by every instance of this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int[] profileTable = {0x0011, 0x005D, 0x006B, 0x0057, 0x0077, 0x005A, 0x008D, 0x0064, 0x00C2, 0x005A, 0x0077, 0x00A5};

    private static int[] pairIndices = {3, 4};

    static Graphics graphics;
    private static Graphics offscreenGraphics;
    static byte[] dataBuffer;
    private static byte[] cacheBytes;
    static boolean paused;
    static int carTypeIndex;
    static int cameraY3;
    private static int camZ;
    private static int phaseDelta;
    private static int segmentBase;
    private static int segmentIndex;
    private static int camY;
    private static int camX;
    private static int heightOffset;
    static int slowTimer;
    static int horizonY;
    private static Image titleImage;
    private static Sprite backdropScene;
    private static int projX1;
    private static int projX2;
    private static int projY1;
    private static int projY2;
    private static int cameraZ;
    private static int backgroundColor;
    private static int colorThree;
    private static int colorFour;
    private static int fogStart;
    private static Image[][] frameImages;
    private static int colorFive;
    private static int colorSix;
    static int roadHalfWidth;
    static int menuPage;
    private static int colorSeven;
    private static int colorEight;
    private static int hudColor;
    static byte frameCount;
    private static short[] glyphWidths;
    static int hitCount;
    static int segmentCount;
    static int[] cellX;
    static int[] cellY;
    /**
     * Per segment: bits 2-3 and 4-5 hold the left and right fence levels used by the road pass.
     */
    static byte[] cellFlags;
    private static byte[] actorKinds;
    private static short[][][] actorData;
    private static int[] spawnTimes;
    private static int[][] events;
    private static byte[] spriteFlags;
    static int[] cellY2;
    static short[] cellPalette;
    /**
     * Per segment: the top two bits select walls, props or a gantry; lower bits carry side flags,
     * the run break (0x20), the bar flag (0x10) and a prop id.
     */
    static byte[] cellValues;
    private static int[] eventFlagsB;
    /**
     * Camera-space start of each slice; index 6 is the far end of the last slice.
     */
    static int[] sliceLeft;
    static int[] sliceDepth;
    static int[] sliceHeight;
    static int[] sliceCurveX;
    static int[] sliceTop;
    static int[] sliceCurve;
    /**
     * Projection scale per slice in 20.12 fixed point, 0 when the slice lies behind the near
     * plane.
     */
    private static int[] eventFlagsC;
    /**
     * Per-slice clip window left by nearer walls and crests; scenery in that slice is clipped to
     * it.
     */
    private static int[] clipTop;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] cellIndexes;
    private static Actor[][] blockGrid;
    private static short[] backCount;
    private static Actor[][] altBlockGrid;
    private static int roadBottomY;
    /**
     * delayA, delayB and delayC hold the projected left x, even top y and width per slice; a width
     * of 0 means the slice was not projected.
     */
    private static int[] delayA;
    private static int[] delayB;
    private static int[] delayC;
    private static int itemCount;
    private static int shadowOffset;
    private static int exitX;
    private static int shadowFar;
    private static int[] billboardColors;
    private static short[] billboardWidths;
    private static short[] billboardOffsets;
    private static int menuColor1;
    private static int menuColor2;
    private static int menuColor3;
    private static int menuColor4;
    private static int menuColor5;
    private static int barWidthScale;
    private static int barHeightScale;
    private static int barOffset;
    private static int sideColorEven;
    private static int sideColorOdd;
    static Actor player;
    static Actor bonusSprite;
    static Actor ghost;
    private static int[][] randomTable;
    private static int starShift;
    private static int bgOffsetX;
    private static int bgOffsetY;
    static boolean warning;
    private static int colorCodeGreen;
    private static int colorCodeRed;
    private static boolean hasGhost;
    static boolean allowFreeRoam;

    /**
     * Rebilde o pseudo 3D com os objetos e textura do terreno
     */
    private static void renderRoad() {
        int nextX = 0;
        int nextDepth = 0;
        int nextHeight = 0;
        int seg = segmentIndex;
        int heading = phaseDelta;
        int pitch = cellY[seg] - segmentBase;
        int px = -camX;
        int py = -camY;
        int pz = -camZ;
        // Indices wrap at 2048 with & 0x7ff, and 512 is a quarter of that period. With a sine
        // table, 512 - a reads the cosine. Table values are 12-bit fixed point, hence the >> 12
        // after each product.
        int spd = player.speed * DataReader.sinTable[512 - (cellY[player.segment] - segmentBase) & 0x7ff] >> 12;
        if (player.segment != segmentIndex) {
            // << 10 >> 12 takes a quarter of the table value.
            spd += DataReader.sinTable[512 - (cellY[segmentIndex] - segmentBase) & 0x7ff] << 10 >> 12;
        }
        pz += -(spd + heightOffset);
        int roadWidth = roadHalfWidth << 1;
        int dirY = 0;

        // Project the next six road slices onto the screen
        int n;
        // Six slices are projected; index 6 is filled after the loop, so all per-slice arrays need
        // at least seven entries.
        for (n = 0; n < 6; n++) {
            cellIndexes[n] = 0;
            backCount[n] = 0;
            // Direction of the slice: x from the heading, y from heading and pitch, z from pitch,
            // each in 12-bit units.
            int dirX = -DataReader.sinTable[512 - heading & 0x7ff];
            dirY = DataReader.sinTable[heading & 0x7ff] * DataReader.sinTable[pitch & 0x7ff] >> 12;
            short dirZ = DataReader.sinTable[512 - pitch & 0x7ff];
            eventFlagsB[n] = seg;
            sliceLeft[n] = px;
            sliceDepth[n] = py;
            sliceHeight[n] = pz;
            sliceCurveX[n] = dirX;
            sliceTop[n] = dirY;
            sliceCurve[n] = dirZ;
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
            delayC[n] = 0;
            eventFlagsC[n] = 0;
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
                // 20.12 fixed-point perspective factor. Example: cameraY3 = 1000, y1 = 2000 gives
                // 2048, i.e. half size; 120 is the centre column of the 240-pixel view.
                int scale = (cameraY3 << 12) / y1;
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
                delayA[n] = sx;
                delayB[n] = syEven;
                delayC[n] = sw;
                eventFlagsC[n] = scale;
            }
            // The track is a loop: the segment index wraps to 0.
            seg++;
            if (seg >= segmentCount) {
                seg = 0;
            }
            heading += cellX[seg];
            pitch = cellY[seg] - segmentBase;
        }
        // The far end of the last slice is projected only when it is in front and dirY is
        // positive; otherwise width and scale stay zero.
        delayC[n] = 0;
        eventFlagsC[n] = 0;
        if (nextDepth >= 500 && dirY > 0) {
            int scale = (cameraY3 << 12) / nextDepth;
            int sy = horizonY - (nextHeight * scale >> 12);
            int sx = 120 + (nextX * scale >> 12);
            int sw = roadWidth * scale >> 12;
            int syEven = sy + 1 & ~1;
            sliceLeft[n] = px;
            sliceDepth[n] = py;
            sliceHeight[n] = pz;
            if (sw < 22) {
                sx += sw - 22 >> 1;
                sw = 22;
            }
            delayA[n] = sx;
            delayB[n] = syEven;
            delayC[n] = sw;
            eventFlagsC[n] = scale;
        }

        int prevLeftFence = 0;
        int prevRightFence = 0;
        int propLeftX = 0;
        int propRightX = 0;
        int runStarted = 0;
        int edgeLeft = 0;
        int edgeRight = 0;
        int segmentIndex1 = segmentIndex;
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
            if (delayC[nodeIndex] != 0 && delayC[nodeIndex + 1] != 0) {
                clipTop[nodeIndex] = clipBottom;
                clipLeft[nodeIndex] = clipWndX;
                clipWidth[nodeIndex] = clipWndW;
                int leftX1 = delayA[nodeIndex];
                int topY1 = delayB[nodeIndex];
                int wid1 = delayC[nodeIndex];
                int leftX2 = delayA[nodeIndex + 1];
                int topY2 = delayB[nodeIndex + 1];
                int wid2 = delayC[nodeIndex + 1];
                // Bits 2-3 give the left fence level and bits 4-5 the right, each 0..3.
                int leftFence = cellFlags[segmentIndex1] >> 2 & 3;
                int rightFence = cellFlags[segmentIndex1] >> 4 & 3;
                int roadX1;
                int roadX2;
                int roadW1;
                int roadW2;
                // Fence levels 1..3 eat the road in frameCount-sized steps from each side.
                // Example: wid1 = 160, frameCount = 8, left 1, right 2 gives step 20, roadX1 =
                // leftX1 + 20, roadW1 = 100. The division is only reached when 0 < leftFence +
                // rightFence < frameCount, so frameCount is at least 2 there.
                if (leftFence <= 0 && rightFence <= 0) {
                    roadX1 = leftX1;
                    roadX2 = leftX2;
                    roadW1 = wid1;
                    roadW2 = wid2;
                } else if (leftFence + rightFence >= frameCount) {
                    roadX1 = leftX1 + (wid1 >> 1);
                    roadX2 = leftX2 + (wid2 >> 1);
                    roadW1 = 0;
                    roadW2 = 0;
                } else {
                    int step1 = wid1 / frameCount;
                    int step2 = wid2 / frameCount;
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
                byte cellValue = cellValues[segmentIndex1];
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
                        int sideColor = (segmentIndex1 & 1) == 0 ? sideColorEven : sideColorOdd;
                        int color = blendColor(colorFour, sideColor, fogFactor);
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
                            int wallBase = (segmentIndex1 & 1) == 0 ? colorFive : colorSix;
                            int wallColor = blendColor(colorThree, wallBase, fogFactor);
                            if ((cellValue & 0xc0) == 64) {
                                int propId = cellValue & 0xf;
                                int propBase = events[propId][segmentIndex1 & 1];
                                int propColor = blendColor(colorFour, propBase, fogFactor);
                                int propWidth = spawnTimes[propId];
                                int nextScale = eventFlagsC[nodeIndex + 1];
                                // At the start of a prop run the near prop edges are seeded from
                                // this strip. Later strips reuse the previous far edge as their
                                // near edge, so the props join up.
                                if (runStarted == 0) {
                                    edgeLeft = 0;
                                    edgeRight = 0;
                                    byte propSides = spriteFlags[propId];
                                    int offset = propWidth * eventFlagsC[nodeIndex] >> 12;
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
                                int offset = propWidth * nextScale >> 12;
                                int leftLimit = 0;
                                // left side prop: slanted front face plus wall strip
                                if (edgeLeft != 0) {
                                    int oldX = propLeftX;
                                    int newX;
                                    propLeftX = newX = roadX2 - offset;
                                    int innerX2 = roadX2 + 4;
                                    int innerX1 = roadX1 + 4;
                                    int triNearX = newX;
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
                                            graphics.setColor(wallColor);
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
                                    int newX;
                                    propRightX = newX = roadX2 + roadW2 + offset;
                                    int innerX2 = roadX2 + roadW2 - 4;
                                    int innerX1 = roadX1 + roadW1 - 4;
                                    int triNearX = newX;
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
                                            graphics.setColor(wallColor);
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
                                    graphics.setColor(wallColor);
                                    graphics.fillRect(clipWndX, topY2, min - clipWndX, topY1 - topY2);
                                }
                            }
                            if (rightDrawn == 0) {
                                int max = Math.max(Math.min(roadX1 + roadW1, roadX2 + roadW2) - 4, clipWndX);
                                if (clipWndRight > max) {
                                    graphics.setColor(wallColor);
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
                            if (leftFence + rightFence < frameCount) {
                                // Alternate segments use the second image set, giving the striped
                                // road.
                                Image[] images = frameImages[segmentIndex1 & 1];
                                while (row >= topY2) {
                                    int stripW = rowW >> 16;
                                    // Each 8-pixel band of strip width has its own prerendered
                                    // image, starting at the 22-pixel minimum. Example: a 46-pixel
                                    // strip uses frame (46 - 22) >> 3 = 3. With widths clamped to
                                    // 22..838 the index runs from 0 to 102, so frameImages and
                                    // glyphWidths need that many entries.
                                    int frame = stripW - 22 >> 3;
                                    int imageWidth;
                                    int drawX = (rowX >> 16) - ((imageWidth = images[frame].getWidth()) - stripW >> 1);
                                    // glyphWidths[frame] is the per-level fence step in image
                                    // pixels; columns are cut from each side of the image to match
                                    // the fence insets.
                                    int srcX = glyphWidths[frame] * leftFence;
                                    int dstX = drawX + srcX;
                                    int srcW = imageWidth - (srcX + glyphWidths[frame] * rightFence);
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
                segmentIndex1++;
                if (segmentIndex1 >= segmentCount) {
                    segmentIndex1 = 0;
                }
                // Bit 0x20 ends the current run; the next wall or prop restarts from the screen
                // edge.
                if ((cellValue & 0x20) != 0) {
                    runStarted = 0;
                }
            } else {
                segmentIndex1++;
                if (segmentIndex1 >= segmentCount) {
                    segmentIndex1 = 0;
                }
            }
        }

        // Slot 6 keeps what is left of the open window for the sky and backdrop.
        clipLeft[6] = clipWndX;
        clipWidth[6] = clipWndW;
        int bgH = backdropScene.visibleHeight(0);
        int bgBottom;
        // The backdrop is cut at the top of the road; if it ends above the road it is moved down
        // to meet it.
        if ((bgBottom = projY2 + bgH) > roadBottomY) {
            bgH = roadBottomY - projY2;
            bgBottom = roadBottomY;
        }
        if (bgBottom < roadBottomY) {
            projY2 += roadBottomY - bgBottom;
            bgBottom = roadBottomY;
        }
        // Sky, title image and backdrop in the space left above the road
        if (clipWidth[6] > 0) {
            resetClip();
            if (bgOffsetY > 0) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0 - bgOffsetX, 52 - bgOffsetY, 240, bgOffsetY);
            } else if (bgOffsetY < 0) {
                graphics.setColor(hudColor);
                graphics.fillRect(0 - bgOffsetX, 274, 240, -bgOffsetY);
            }
            graphics.clipRect(clipLeft[6], 52, clipWidth[6], 222);
            int height = titleImage.getHeight();
            int titleBottom;
            if ((titleBottom = projX2 + height) > roadBottomY) {
                height = roadBottomY - projX2;
                titleBottom = roadBottomY;
            }
            if (projX2 > 52) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0 - bgOffsetX, 52, 240, Math.min(projX2, roadBottomY) - 52);
            }
            if (titleBottom >= bgBottom) {
                height = bgBottom - projX2;
            }
            if (height > 0) {
                // The title image is drawn in two pieces split at projX1, so it scrolls sideways
                // and wraps. The two pieces together cover 240 columns, so projX1 must stay within
                // 0..240.
                graphics.drawRegion(titleImage, 0, 0, 240 - projX1, height, 0, projX1 - bgOffsetX, projX2, 0);
                graphics.drawRegion(titleImage, 240 - projX1, 0, projX1, height, 0, -bgOffsetX, projX2, 0);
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
                    clipX = Math.max(clipLeft[6], projY1 - bgOffsetX);
                    clipW = Math.min(clipLeft[6] + clipWidth[6], bgOffsetX + 240) - clipX;
                }
                resetClip();
                graphics.clipRect(clipX, projY2, clipW, bgH);
                if (clipW > 0) {
                    backdropScene.draw(graphics, 0, projY1 - bgOffsetX + 120, projY2, 0);
                }
                int wrapX;
                int wrapW;
                if (projY1 - bgOffsetX < clipLeft[6]) {
                    wrapX = clipLeft[6];
                    wrapW = 0;
                } else {
                    wrapX = Math.max(clipLeft[6], -bgOffsetX);
                    wrapW = Math.min(clipLeft[6] + clipWidth[6], projY1 - bgOffsetX) - wrapX;
                }
                resetClip();
                graphics.clipRect(wrapX, projY2, wrapW, bgH);
                if (wrapW > 0) {
                    backdropScene.draw(graphics, 0, -240 + projY1 - bgOffsetX + 120, projY2, 0);
                }
                resetClip();
            }
            if (bgBottom < roadBottomY) {
                graphics.setColor(colorThree);
                graphics.fillRect(0 - bgOffsetX, bgBottom, 240, roadBottomY - bgBottom);
            }
        }

        // Car type 1 never shows the bonus sprite or the ghost.
        if (allowFreeRoam && carTypeIndex != 1) {
            drawActor(bonusSprite);
        }
        if (hasGhost && carTypeIndex != 1) {
            drawActor(ghost);
        }
        drawActor(player);

        int prevLeftX = 0;
        int prevRightX = 0;
        int prevTopY = 0;
        int hasPrev = 0;
        // Lateral drift over three slices, a tenth of it, leans the speed lines into the curve.
        starShift = (sliceLeft[3] - sliceLeft[0]) / 10;
        // Scenery is painted from far to near
        for (int slice = 5; slice >= 0; slice--) {
            resetClip();
            // Each slice's scenery is clipped to the window recorded when its road strip was
            // painted, so walls and crests in front hide it.
            graphics.clipRect(clipLeft[slice], 52, clipWidth[slice], clipTop[slice] - 52);
            int cellIndex = eventFlagsB[slice];
            int x = sliceLeft[slice];
            int z = sliceDepth[slice];
            int y = sliceHeight[slice];
            int scale = eventFlagsC[slice];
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
                    markColor = blendColor(colorFour, markColor, fogFactor);
                }
                int leftInset = cellFlags[slice] & 3;
                int rightInset = cellFlags[slice] >> 2 & 3;
                int halfWidth = roadHalfWidth;
                int markLeft = sliceLeft[slice] + (1 - leftInset) * -halfWidth;
                int markRight = sliceLeft[slice] + (1 - rightInset) * halfWidth;
                int depth;
                // A zero depth is bumped to 1 to avoid division by zero.
                if ((depth = sliceDepth[slice]) == 0) {
                    depth = 1;
                }
                int nearScale = DataReader.reciprocal(cameraY3) / depth;
                int nearLeftX = 120 + DataReader.fixedToInt(markLeft * nearScale);
                int nearRightX = 120 + DataReader.fixedToInt(markRight * nearScale);
                int nearY = horizonY - DataReader.fixedToInt(sliceHeight[slice] * nearScale);
                int farDepth;
                if ((farDepth = DataReader.fixedToInt(sliceTop[slice] * 30) + sliceDepth[slice]) == 0) {
                    farDepth = 1;
                }
                int farScale = DataReader.reciprocal(cameraY3) / farDepth;
                int farLeftX = 120 + DataReader.fixedToInt(markLeft * farScale);
                int farRightX = 120 + DataReader.fixedToInt(markRight * farScale);
                int farY = horizonY - DataReader.fixedToInt(sliceHeight[slice] * farScale);
                graphics.setColor(markColor);
                // With no ghost and player.remaining below 1, the start marking is lifted 20
                // pixels.
                if (!hasGhost && cellIndex == 0 && player.remaining < 1) {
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
                int bannerRight = (bannerLeft = delayA[slice]) + delayC[slice];
                int topY = horizonY - (bannerTop * scale >> 12);
                int bottomY = horizonY - (bannerBottom * scale >> 12);
                // The loop condition is re-tested each row: the checkers show only while
                // player.remaining > 0 and the player is past segment 20.
                for (int row = 0; row < 2 && player.remaining > 0 && player.segment > 20; row++) {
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
                graphics.drawLine(bannerLeft, topY, bannerLeft, delayB[slice]);
                graphics.drawLine(bannerRight, topY, bannerRight, delayB[slice]);
            }
            byte cellValue;
            // Gantry cells (0xC0) are linked to the previous gantry slice through hasPrev. The
            // span between them is filled as an upper beam and two lower side panels. Slice 0
            // spans the whole view from row 52.
            if ((cellValue = cellValues[cellIndex]) != 0 && (cellValue & 0xc0) == 192) {
                int wallLeft;
                int wallRight;
                int wallTop;
                if (slice == 0) {
                    wallLeft = 0 - bgOffsetX;
                    wallRight = 240 - bgOffsetX;
                    wallTop = 52;
                } else {
                    wallRight = (wallLeft = delayA[slice]) + delayC[slice];
                    wallTop = horizonY - ((y + barOffset) * scale >> 12);
                }
                if (hasPrev != 0) {
                    int lowerColor;
                    int upperColor;
                    if ((cellIndex & 1) == 0) {
                        lowerColor = menuColor1;
                        upperColor = menuColor2;
                    } else {
                        lowerColor = menuColor3;
                        upperColor = menuColor4;
                    }
                    if (fogFactor > 0) {
                        lowerColor = blendColor(colorFour, lowerColor, fogFactor);
                        upperColor = blendColor(colorFour, upperColor, fogFactor);
                    }
                    int nextTop = delayB[slice + 1];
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
                // barOffset must be nonzero.
                if ((cellValue & 0x10) != 0) {
                    int barW = (wallRight - wallLeft) * barWidthScale >> 10;
                    int baseY = delayB[slice];
                    int barTop = wallTop - (baseY - wallTop) * barHeightScale / barOffset;
                    int barColor = menuColor5;
                    if (fogFactor > 0) {
                        barColor = blendColor(colorFour, barColor, fogFactor);
                    }
                    graphics.setColor(barColor);
                    fillGameRect(wallLeft - barW, barTop, barW, baseY - barTop);
                    fillGameRect(wallRight, barTop, barW, baseY - barTop);
                    fillGameRect(wallLeft, barTop, wallRight - wallLeft, wallTop - barTop);
                    hasPrev = 0;
                }
            }
            short decor;
            if ((decor = cellPalette[cellIndex]) != 0 && z > 500) {
                // decor built from color, box, triangle and line primitives
                if ((decor & 0xf000) == 0x3000 && slice != 0 && slice < 15) {
                    boolean mirrored = (decor & 0x800) != 0;
                    int treeId = decor & 0x7ff;
                    for (int part = 0; part < actorKinds[treeId]; part++) {
                        short[] glyph;
                        if ((glyph = actorData[treeId][part])[0] == 0) {
                            // Built as glyph[1] << 16 | glyph[2] << 8 | glyph[3], so each part
                            // must lie in 0..255.
                            int color = glyph[3] + (glyph[2] << 8) + (glyph[1] << 16);
                            if (fogFactor != 0) {
                                color = blendColor(colorFour, color, fogFactor);
                            }
                            graphics.setColor(color);
                        } else if (glyph[0] == 1) {
                            int boxRight;
                            int boxLeft;
                            if (mirrored) {
                                boxLeft = (boxRight = -glyph[1] + x) - glyph[3];
                            } else {
                                boxRight = (boxLeft = glyph[1] + x) + glyph[3];
                            }
                            int boxBottom;
                            int boxTop = (boxBottom = glyph[2] + y) + glyph[4];
                            int sx1 = 120 + (boxLeft * scale >> 12);
                            int sx2 = 120 + (boxRight * scale >> 12);
                            int sy1 = horizonY - (boxTop * scale >> 12);
                            int sy2 = horizonY - (boxBottom * scale >> 12);
                            // Bars on farther slices are given at least one pixel of width.
                            if (slice == 1) {
                                fillGameRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
                            } else {
                                drawVerticalBar(sx1, sy1, sx2 - sx1 > 0 ? sx2 - sx1 : 1, sy2 - sy1);
                            }
                        } else if (glyph[0] == 2) {
                            // Arithmetic shift of the signed short: bits 15-14 give a slice offset
                            // from -2 to 1, and the low 13 bits the height above that slice.
                            int sliceA = slice + (glyph[2] >> 14);
                            int sliceB = slice + (glyph[4] >> 14);
                            int sliceC = slice + (glyph[6] >> 14);
                            if (sliceA < 6 && sliceB < 6 && sliceC < 6) {
                                int d1 = eventFlagsC[sliceA];
                                int d2 = eventFlagsC[sliceB];
                                int d3 = eventFlagsC[sliceC];
                                if (d1 != 0 && d2 != 0 && d3 != 0) {
                                    int yb1 = (glyph[2] & 0x1fff) + sliceHeight[sliceA];
                                    int yb2 = (glyph[4] & 0x1fff) + sliceHeight[sliceB];
                                    int yb3 = (glyph[6] & 0x1fff) + sliceHeight[sliceC];
                                    int xa;
                                    int xb;
                                    int xc;
                                    if (mirrored) {
                                        xa = -glyph[1] + sliceLeft[sliceA];
                                        xb = -glyph[3] + sliceLeft[sliceB];
                                        xc = -glyph[5] + sliceLeft[sliceC];
                                    } else {
                                        xa = glyph[1] + sliceLeft[sliceA];
                                        xb = glyph[3] + sliceLeft[sliceB];
                                        xc = glyph[5] + sliceLeft[sliceC];
                                    }
                                    drawTriangle(120 + (xa * d1 >> 12), horizonY - (yb1 * d1 >> 12), 120 + (xb * d2 >> 12),
                                            horizonY - (yb2 * d2 >> 12), 120 + (xc * d3 >> 12), horizonY - (yb3 * d3 >> 12));
                                }
                            }
                        } else if (glyph[0] == 3) {
                            int sliceA = slice + (glyph[2] >> 14);
                            int sliceB = slice + (glyph[4] >> 14);
                            if (sliceA <= 6 && sliceB <= 6) {
                                int d1 = eventFlagsC[sliceA];
                                int d2 = eventFlagsC[sliceB];
                                if (d1 != 0 && d2 != 0) {
                                    int yb1 = (glyph[2] & 0x1fff) + sliceHeight[sliceA];
                                    int yb2 = (glyph[4] & 0x1fff) + sliceHeight[sliceB];
                                    int xa;
                                    int xb;
                                    if (mirrored) {
                                        xa = -glyph[1] + sliceLeft[sliceA];
                                        xb = -glyph[3] + sliceLeft[sliceB];
                                    } else {
                                        xa = glyph[1] + sliceLeft[sliceA];
                                        xb = glyph[3] + sliceLeft[sliceB];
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
                if ((decor & 0xf000) == 0x2000) {
                    // Billboards need the next slice for the back face, so slice 5 is skipped and
                    // index slice + 1 stays within 6.
                    if (slice >= 5) {
                        continue;
                    }
                    boolean mirrored = (decor & 0x800) != 0;
                    int boardId = decor & 0x7ff;
                    int boardLeft = roadHalfWidth + itemCount;
                    short boardWidth = billboardWidths[boardId];
                    if (mirrored) {
                        boardLeft = -boardLeft - boardWidth;
                    }
                    int boardRight = boardLeft + boardWidth;
                    int frontLeftX = 120 + ((x + boardLeft) * scale >> 12);
                    int frontRightX = 120 + ((x + boardRight) * scale >> 12);
                    int frontTopY = horizonY - ((y + billboardOffsets[boardId]) * scale >> 12);
                    int frontBottomY = horizonY - (y * scale >> 12);
                    int backScale = eventFlagsC[slice + 1];
                    int backY = sliceHeight[slice + 1];
                    int backTopY = horizonY - ((backY + billboardOffsets[boardId]) * backScale >> 12);
                    int backBottomY = horizonY - (backY * backScale >> 12);
                    int faceColor = blendColor(billboardColors[boardId], 0, shadowOffset);
                    if (fogFactor != 0) {
                        faceColor = blendColor(colorFour, faceColor, fogFactor);
                    }
                    graphics.setColor(faceColor);
                    fillClipRect(frontLeftX, frontTopY, frontRightX - frontLeftX, frontBottomY - frontTopY);
                    int backRightX = 120 + ((sliceLeft[slice + 1] + boardRight) * backScale >> 12);
                    int backLeftX = 120 + ((sliceLeft[slice + 1] + boardLeft) * backScale >> 12);
                    // Only the side facing the camera is drawn: the right side when the back right
                    // edge is further right, otherwise the left side.
                    if (backRightX > frontRightX) {
                        int sideColor = blendColor(billboardColors[boardId], 0xFFFFFF, shadowFar);
                        if (fogFactor != 0) {
                            sideColor = blendColor(colorFour, sideColor, fogFactor);
                        }
                        graphics.setColor(sideColor);
                        drawTriangle(frontRightX, frontTopY, backRightX, backTopY, frontRightX, frontBottomY);
                        drawTriangle(backRightX, backTopY, frontRightX, frontBottomY, backRightX, backBottomY);
                    } else {
                        int sideColor = blendColor(billboardColors[boardId], 0, exitX);
                        if (fogFactor != 0) {
                            sideColor = blendColor(colorFour, sideColor, fogFactor);
                        }
                        graphics.setColor(sideColor);
                        drawTriangle(backLeftX, backTopY, frontLeftX, frontTopY, backLeftX, backBottomY);
                        drawTriangle(frontLeftX, frontTopY, backLeftX, backBottomY, frontLeftX, frontBottomY);
                    }
                }
            }
            if (slice <= 12) {
                Actor[] backActors = altBlockGrid[slice];
                short backTotal = backCount[slice];
                // Actor counts were cleared for slices 0-5 at the start of this method.
                for (int a = 0; a < backTotal; a++) {
                    backActors[a].update();
                }
                Actor[] frontActors = blockGrid[slice];
                short frontTotal = cellIndexes[slice];
                for (int a = 0; a < frontTotal; a++) {
                    frontActors[a].draw();
                }
            }
        }

        resetClip();
        // speed lines at high speed or while warning
        if (scaleToFixed(player.speedValue) >= toDisplaySpeed(210) || warning) {
            resetClip();
            graphics.clipRect(1 - bgOffsetX, 53 - bgOffsetY, 238, 220);
            for (int line = 0; line < 10; line++) {
                int dx = DataReader.sinTable[512 - randomTable[line][0] & 0x7ff] << 4;
                int dy = DataReader.sinTable[randomTable[line][0] & 0x7ff] << 4;
                // Lines get shorter as cameraZ grows.
                int length = (60 - cameraZ + randomTable[line][1]) / 15;
                if (warning) {
                    graphics.setColor(0xFF0000);
                } else if (randomTable[line][0] >= 624 && randomTable[line][0] <= 1416) {
                    graphics.setColor(colorSeven);
                } else {
                    graphics.setColor(colorEight);
                }
                graphics.drawLine(120 + (dx << 4 >> 12), 170 + cameraZ + (dy << 4 >> 12), 120 + starShift + (dx * length >> 12),
                        170 + cameraZ + (dy * length >> 12));
            }
        }
    }
}
