import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static int[] checkpointOrder = new int[]{2, 5, 1, 4, 6, 7};
   private static int[] pairIndices = new int[]{3, 4};
   private static int[] pressedKeys = new int[16];
   private static int[] buffer;
   static Graphics graphics;
   private static Image backgroundImage;
   private static Graphics offscreenGraphics;
   private static long lastTick;
   static byte[] dataBuffer;
   private static byte[] cacheBytes;
   static boolean paused;
   private static long lastFrameTime;
   private static int frameDelta;
   private static int energy;
   private static byte initStage;
   private static boolean needsRedraw;
   private static boolean repaintPending;
   private static boolean fastMode;
   private static boolean initialized;
   private static boolean hasSave;
   static int frameDelta2;
   private static Graphics clipGraphics;
   private static long elapsedTime;
   private static byte[] introData;
   private static int[] menuCursor;
   private static boolean inGame;
   private static boolean rightHeld;
   private static boolean[] dirtyFlags;
   static int carTypeIndex;
   static boolean isDemo;
   private static String loadingText;
   private static byte[][][] frameData;
   private static boolean hasSpecial;
   static boolean hasBonus2;
   private static long frameTime;
   static Sprite[] sprites;
   private static Graphics overlayGraphics;
   private static BitmapFont[] fonts;
   private static String message;
   static int menuPage;
   static int lives;
   static int cameraOffset;
   static int selectedItem;
   static int itemCount;
   static int raceRank;
   static int maxRank;
   private static boolean loading;
   static int currentLevel2;
   static int cameraTargetX;
   private static int[] levelMoves;
   private static int hudPosY;
   private static int hudTimeout;
   private static int hudOffset;
   private static int[] stageDurations;
   private static int stage;
   private static int stageTimeLeft;
   private static int resultRank;
   private static int barValue;
   private static int barTarget;
   private static int barBase;
   private static int timeBonus;
   private static int scoreBonus;
   static int bonusA;
   private static int bonusF;
   static int bonusB;
   static int bonusC;
   private static int shakeTimer3;
   private static int[] stageBonuses;
   private static int[][] levelThresholds;
   private static int[] thresholdScores;
   public static boolean hasBonusCar;
   private static int nextScreen;
   private static boolean dirty;
   private static int accumulatedMoves;
   static int hudSource;
   private static String hintText;
   static boolean bonusEnabled;
   private static int totalEarnings;
   private static StringBuffer messageText;
   private static int lastClickedCell;
   private static boolean introDone;
   private static int carMask;
   private static int lastLevelUnlocked;
   private static int achievementBits;
   private static int[] bestMoves;
   private static int[] bestTimes;
   private static boolean newBest;
   public static int totalScore;
   static int consecutiveFails;
   private static int failCount;
   static boolean hasBonus3;

   private static void updateMainMenu() {
      setScrollPosition(14, 13, false);
      if(needsRedraw) {
         if(fastMode || initialized || hasSave) {
            menuCursor[1] = 0;
            menuCursor[0] = 0;
         }

         dirtyFlags[0] = true;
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
         sprites[29].paint(graphics, 35, 120, y - 15, 0);
         y += 10;
         fonts[1].setColorIndex(1);
         drawIcon(0, 1, 120, y - 24, 3);
         y += 22;

         for(int item = 0; item < 6; ++item) {
            drawMenuItem(y, item);
            y += 12;
         }

         needsRedraw = false;
         dirtyFlags[0] = false;
      } else if(dirtyFlags[0]) {
         graphics.setColor(0);
         graphics.fillRect(38, 125, 44, 93);
         if(dirtyFlags[1]) {
            // After the sound toggle the row is cleared first, because the new label may be
            // narrower.
            graphics.fillRect(90, 128 + menuCursor[0] * 12, 112, 12);
         }

         // Rows sit 12 pixels apart, matching the spacing of the full draw.
         drawMenuItem(134 + menuCursor[0] * 12, menuCursor[0]);
         if(menuCursor[0] != menuCursor[1]) {
            drawMenuItem(134 + menuCursor[1] * 12, menuCursor[1]);
         }

         dirtyFlags[0] = false;
      }

      // Entry 2's label follows hasBonus2, so it is redrawn every frame while selected.
      if(menuCursor[0] == 2) {
         dirtyFlags[0] = true;
      }

      // Entry 0 confirms without handleNavigation's click sound, because that sound plays only
      // while rightHeld is set.
      rightHeld = menuCursor[0] != 0;
      // menuCursor[1] keeps the previous entry, so the partial redraw repaints both the old and
      // the new row.
      menuCursor[1] = menuCursor[0];
      // The count is checkpointOrder.length, one per entry drawn.
      if(handleNavigation(0, checkpointOrder.length, 11, 12, true)) {
         switch(menuCursor[0]) {
         case 0:
            rightHeld = true;
            setScreen(46);
            break;
         case 1:
         case 4:
         case 5:
            setScreen(48);
            break;
         case 2:
            hasBonus2 = !hasBonus2;
            applySoundSetting();

            try {
               if(!DataReader.isMuted(0)) {
                  DataReader.playSound(7, 0, 1);
               }
            } catch (Exception e) {
               ;
            }

            dirtyFlags[1] = true;
            break;
         case 3:
            setScreen(50);
            break;
         default:
            break;
         }

      }

      if(dataBuffer[19] > 0) {
         setScreen(46);
      }

   }

   private static void drawMenuItem(int y, int item) {
      if(menuCursor[0] == item) {
         sprites[24].paint(graphics, 6, 50, y - 2 - 6, 0);
         fonts[0].setColorIndex(2);
      } else {
         fonts[0].setColorIndex(1);
      }

      int suffixId = -1;
      if(item == 2) {
         // Entry 2 appends suffix string 9 when hasBonus2 is on and 8 when it is off.
         suffixId = hasBonus2?9:8;
      }

      if(suffixId == -1) {
         drawIcon(checkpointOrder[item], 0, 90, y, 6);
      } else {
         drawString(new StringBuffer().append(DataReader.getString(checkpointOrder[item])).append(DataReader.getString(suffixId)).toString(), 0, 90, y, 6);
      }

   }

   private static void applySoundSetting() {
      // Volume is 100 with hasBonus2 on, otherwise 0.
      DataReader.setVolume(0, hasBonus2?100:0);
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

            for(int column = 0; column < width; ++column) {
               pixels[rowStart + offset + column] = pixels[rowStart + column];
               pixels[rowStart + column] = 0;
            }
         }

      }
   }

   private static void resetCounters() {
      accumulatedMoves = 0;
      hudSource = 13097;
   }

   static int toSeconds(int value) {
      // Integer division truncates; a duration of 1999 gives 1.
      return DataReader.getDuration(value) / 1000;
   }

   private static int toDisplaySpeed(int value) {
      // Example: a duration of 360 shows as 100.
      return hasSpecial?value:DataReader.getDuration(value) * 10 / 36;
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
            // A '%' that is the last character ends the scan, and the rest is copied unchanged.
            if((pos = template.indexOf(37, pos)) >= 0 && pos != template.length() - 1) {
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

   private static boolean advanceStageIfAny() {
      resultRank = raceRank;
      // True for the first three places, ranks 0 to 2.
      return raceRank < 3?true:false;
   }

   static void stopGame() {
      isDemo = true;
      DataReader.stopAll();
   }

   private static void drawReward(int x, int y) {
      // A hudPosY of -1 means nothing is shown. While hudTimeout lasts the label is shown; after
      // that the sprite plays one frame per call and hides after its last frame.
      if(hudPosY == -1) {
         return;
      } else if(hudTimeout > 0) {
         sprites[20].paint(graphics, 6, 120, 80, 0);
         fonts[1].setColorIndex(4);
         fonts[1].drawString(graphics, DataReader.getString(hudPosY), 120, 88, 17);
         fonts[1].setColorIndex(1);
         hudTimeout -= frameDelta2;
      } else {
         int frameCount = sprites[20].getFrameCount(0);
         sprites[20].paint(graphics, 0, hudOffset++, 120, 80, 0);
         if(hudOffset >= frameCount) {
            hudPosY = -1;
         }

      }
   }

   private static int getStageBonus() {
      // Ranks beyond the table earn nothing. With the bonus car, a non-zero car type earns nothing
      // unless bonusEnabled is set.
      if(resultRank >= stageBonuses.length) {
         return 0;
      } else if(hasBonusCar && carTypeIndex != 0 && !bonusEnabled) {
         return 0;
      } else {
         return stageBonuses[resultRank];
      }
   }

   private static int getThresholdBonus() {
      if(!bonusEnabled) {
         return 0;
      } else {
         int total = 0;

         for(int lap = 0; lap < levelMoves.length; ++lap) {
            total += levelMoves[lap];
         }

         for(int index = 0; index < levelThresholds[currentLevel2].length; ++index) {
            // The first threshold whose limit, scaled by the lap count, exceeds the total decides
            // the score. thresholdScores must be at least as long as each threshold row.
            if(total < toSeconds(levelThresholds[currentLevel2][index] * 1000) * levelMoves.length) {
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
         // Without the bonus car, stages above 2 get no time, so each one ends on the next tick.
         if(!hasBonusCar && newStage > 2) {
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
               barTarget = timeBonus;
               break;
            case 3:
               barBase = timeBonus;
               barValue = timeBonus;
               barTarget = timeBonus + scoreBonus;
               break;
            case 4:
               barValue = barBase = timeBonus + scoreBonus;
               barTarget = barBase + bonusA;
               break;
            case 5:
               barValue = barBase = timeBonus + scoreBonus + bonusA + bonusF;
               barTarget = barBase + bonusB;
               break;
            case 6:
               barValue = barBase = timeBonus + scoreBonus + bonusA + bonusF + bonusB;
               barTarget = barBase + bonusC;
               break;
            case 7:
               barValue = barBase = timeBonus + scoreBonus + bonusA;
               barTarget = barBase + bonusF;
               break;
            case 8:
               barValue = barBase = timeBonus + scoreBonus + bonusA + bonusF + bonusB + bonusC;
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
         drawNumber(value, -1);
         // Non-positive values get no '+' sign, so their text starts 4 pixels further right.
         if(value <= 0) {
            x += 4;
         }

         drawString(new StringBuffer().append(value > 0?"+":"").append(messageText.toString()).toString(), 0, x + 200, y, 24);
      }

   }

   private static void updateGame2(int tick) {
      if(initialized) {
         advanceStageIfAny();
         setStage(0);
         // Bit 0 of hudSource gates the rank bonus. resetCounters stores 13097, which is odd, so
         // the bonus applies after a reset.
         if((hudSource & 1) != 0) {
            timeBonus = getStageBonus();
         } else {
            timeBonus = 0;
         }

         scoreBonus = getThresholdBonus();
         barTarget = 0;
         barValue = 0;
         shakeTimer3 = 0;
         if(hasBonusCar) {
            totalEarnings += timeBonus + scoreBonus + bonusA + bonusF + bonusB + bonusC;
         }

         hintText = DataReader.getString(60);
         setScrollPosition(-1, 1, false);
         if(hasBonusCar) {
            if(hasBonusCar && !introDone) {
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

               int rank = resultRank;
               if(resultRank == 0 && bonusEnabled) {
                  if(LevelData.levels[currentLevel2][1][3] + 1 == LevelData.levels[currentLevel2][0].length && LevelData.levels[currentLevel2][1][3] == lastLevelUnlocked) {
                     achievementBits |= 1 << 4;
                  }

                  int completed = 0;

                  for(int level = 0; level < 6; ++level) {
                     // Counts levels already past their last entry. The current level is tested at
                     // +2 instead, because its counter is only advanced further down in this same
                     // pass.
                     if(level != currentLevel2 && LevelData.levels[level][1][3] + 1 > LevelData.levels[level][0].length) {
                        ++completed;
                     }
                  }

                  if(LevelData.levels[currentLevel2][1][3] + 2 > LevelData.levels[currentLevel2][0].length) {
                     ++completed;
                  }

                  if(completed >= 6) {
                     achievementBits |= 1 << 5;
                  }
               }

               if(carTypeIndex == 0) {
                  if(rank == 0) {
                     // Zero means no best time yet; a lower cameraTargetX replaces the stored one.
                     if(bestTimes[currentLevel2] == 0 || cameraTargetX < bestTimes[currentLevel2]) {
                        bestTimes[currentLevel2] = cameraTargetX;
                     }

                     achievementBits |= 1 << 9;
                  } else if(rank == 1) {
                     achievementBits |= 1 << 10;
                  } else if(rank == 2) {
                     achievementBits |= 1 << 11;
                  }
               }

               if(bonusEnabled) {
                  int bestLap = Integer.MAX_VALUE;

                  for(int lap = 0; lap < maxRank; ++lap) {
                     // Zero entries count as laps without a time and are skipped.
                     if(levelMoves[lap] != 0 && levelMoves[lap] < bestLap) {
                        bestLap = levelMoves[lap];
                     }
                  }

                  if(bestMoves[currentLevel2] == 0 || bestLap < bestMoves[currentLevel2]) {
                     bestMoves[currentLevel2] = bestLap;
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
                  for(level = 0; level < 6 && DataReader.getDuration(LevelData.levels[level][2][0]) > bestTimes[level] && bestTimes[level] != 0; ++level) {
                     ;
                  }

                  if(level == 6) {
                     achievementBits |= 1 << 8;
                  }
               }

               if(LevelData.levels[currentLevel2][1][3] + 1 >= LevelData.levels[currentLevel2][0].length && LevelData.levels[currentLevel2][1][3] == lastLevelUnlocked) {
                  achievementBits |= 1 << 7;
               }

               // keep only the achievements that were not unlocked before
               int earnedBits = achievementBits;
               achievementBits = (achievementBits ^ carMask) & earnedBits;
               // every other achievement unlocked grants the one in bit 6
               if(((carMask |= achievementBits) & 4031) == 4031 && (carMask & 64) == 0) {
                  achievementBits |= 1 << 6;
                  carMask |= achievementBits;
               }

               // Unlocks the next entry only when the played one is the furthest unlocked.
               // lastClickedCell is clamped to the last valid index, since the counter may now
               // equal the entry count.
               if(bonusEnabled && lastLevelUnlocked == LevelData.levels[currentLevel2][1][3] && LevelData.levels[currentLevel2][1][3] + 1 <= LevelData.levels[currentLevel2][0].length) {
                  ++LevelData.levels[currentLevel2][1][3];
                  ++lastLevelUnlocked;
                  lastClickedCell = LevelData.levels[currentLevel2][1][3];
                  if(lastClickedCell >= LevelData.levels[currentLevel2][0].length) {
                     lastClickedCell = LevelData.levels[currentLevel2][0].length - 1;
                  }
               }
            }
         } else {
            setPendingSelection(-1, -1);
         }

         dirty = true;
         saveGame();
      }

      moveSelection(false, 4);
      int delta = frameDelta;
      int duration = stageDurations[stage];
      // Elapsed is taken before this frame's delta is subtracted. Example: duration 1000 with 750
      // left, base 0 and target 400 gives elapsed 250 and barValue 100. With a zero duration,
      // setStage also left stageTimeLeft at zero, so any positive delta ends the stage before the
      // division.
      int elapsed = duration - stageTimeLeft;
      if((stageTimeLeft -= delta) <= 0) {
         setStage(stage + 1);
      } else {
         if(stage >= 2 && stage < 8) {
            barValue = barBase + (barTarget - barBase) * elapsed / duration;
         }

         if(shakeTimer3 > 0 && (shakeTimer3 -= delta) < 0) {
            shakeTimer3 = 0;
         }
      }

      dirty = true;
      // Same confirm test as handleNavigation. Before stage 9 a press jumps the tally forward;
      // only a press at stage 9 leaves the screen.
      if(dataBuffer[18] > 0 || dataBuffer[15] < 0 || dataBuffer[6] < 0) {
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
            if(hasBonusCar) {
               if(carTypeIndex >= 0) {
                  // Returns at once, so neither the nextScreen choice nor the saveState call below
                  // runs on this path.
                  openScreen(76, introDone?62:81);
                  return;
               }

               nextScreen = 74;
            } else if(hasPendingSelection()) {
               nextScreen = 73;
            } else if(currentLevel2 < 0) {
               // A negative level is reset to 0 before moving to screen 19.
               currentLevel2 = 0;
               nextScreen = 19;
            } else {
               nextScreen = 74;
            }

            setScreen(nextScreen);

            try {
               DataReader.saveState(0);
            } catch (Exception e) {
               ;
            }
         }
      }

      if(dirty | repaintPending) {
         DataReader.drawGradient(graphics, 0, 0, 240, 320, 4653570, 15155778);
         drawBackground(false);
         if(stage >= 1) {
            int top;
            if(!hasBonusCar) {
               top = 120;
            } else {
               top = 130;
            }

            if(!hasBonusCar) {
               if(stage >= 2) {
                  int rank = resultRank;
                  messageText.delete(0, messageText.length());
                  // The rank text is a prefix, then the 1-based rank, then a suffix string for
                  // first, second or any other place.
                  messageText.append("\u7b2c");
                  messageText.append(rank + 1);
                  switch(rank) {
                  case 0:
                     messageText.append(DataReader.getString(67));
                     break;
                  case 1:
                     messageText.append(DataReader.getString(68));
                     break;
                  default:
                     messageText.append(DataReader.getString(69));
                  }

                  drawStatLine(DataReader.getString(61), messageText.toString(), getStageBonus(), 11, top + 4);
               }

               if(stage >= 3) {
                  int totalTime = 0;

                  for(int lap = 0; lap < levelMoves.length; ++lap) {
                     totalTime += levelMoves[lap];
                  }

                  drawScoreValue(totalTime, true, true, false);
                  drawStatLine(DataReader.getString(62), messageText.toString(), getThresholdBonus(), 11, top + 16);
               }
            } else {
               if((hudSource & 1) != 0 && stage >= 2) {
                  drawStatLine(DataReader.getString(61), "", getStageBonus(), 11, top + 4);
               }

               if(stage >= 3) {
                  drawStatLine(DataReader.getString(62), "", getThresholdBonus(), 11, top + 16);
               }

               if(stage >= 4) {
                  drawStatLine(DataReader.getString(313), (String)null, bonusA, 11, top + 29);
               }

               if(stage >= 7) {
                  drawStatLine(DataReader.getString(316), (String)null, bonusF, 11, top + 68);
               }

               if(stage >= 5) {
                  drawStatLine(DataReader.getString(314), (String)null, bonusB, 11, top + 42);
               }

               if(stage >= 6) {
                  drawStatLine(DataReader.getString(315), (String)null, bonusC, 11, top + 55);
               }

               if(stage >= 2) {
                  drawString(DataReader.getString(64), 0, 40, top + 100, 20);
                  drawNumber(barValue, 14);
                  drawString(messageText.toString(), 0, 211, top + 100, 24);
               }
            }
         }

         dirty = false;
      }

   }

   private static void drawTitle() {
      try {
         // Loads the text once. A failed load leaves message unchanged, so the next call tries
         // again.
         if(message == null || message == "") {
            DataReader.openResource("/3");
            DataReader.setMode(2);
            DataReader.close();
            message = wrapText(message = DataReader.getString(DataReader.readBlock(0, DataReader.bufferSize)), 0, 220);
         }
      } catch (Exception e) {
         ;
      }

      setScrollPosition(-1, -1, false);
      setClipRect(0, 0, 240, 320);
      graphics.setColor(0);
      fillClipRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.drawRect(-1, 237, 241, 6);
      graphics.setColor(6560282);
      fillClipRect(0, 238, 240, 5);
      measureString(message, 0, 120, 160, 3);
      drawUtf8String(introData, 0, 120, 233, 33);
   }

   private static void drawProgressBar(int x, int y, int progress, int total) {
      if(progress > 0) {
         graphics.setColor(16711680);
         // total must be non-zero when progress is positive. Example: 3 of 4 fills 180 of 240
         // pixels, inside the strip that drawTitle frames.
         fillClipRect(0, 238, progress * 240 / total, 5);
      }

   }

   private static void swapToOffscreen() {
      // Must be paired with restoreGraphics. A second swap before restoring stores the offscreen
      // context and loses the original.
      clipGraphics = graphics;
      graphics = offscreenGraphics;
   }

   private static void restoreGraphics() {
      graphics = clipGraphics;
      clipGraphics = null;
   }

   private static boolean handleNavigation(int index, int count, int upKey, int downKey, boolean wrap) {
      // A confirm press returns before any up or down move is read, so pressing both in one frame
      // only confirms. The click plays only while rightHeld is set, and not when energy is 47 on
      // entry 2.
      if(inGame && (dataBuffer[15] < 0 || dataBuffer[18] > 0 || dataBuffer[6] < 0)) {
         if(rightHeld) {
            try {
               if(!DataReader.isMuted(0) && (energy != 47 || menuCursor[0] != 2)) {
                  DataReader.playSound(7, 0, 1);
               }
            } catch (Exception e) {
               ;
            }
         }

         return true;
      } else {
         if(dataBuffer[11] < 0 || dataBuffer[3] < 0) {
            // Moving up from the first entry wraps to the last, and moving down from the last
            // wraps to the first. count must be at least 1.
            if(menuCursor[index] == 0) {
               menuCursor[index] = count - 1;
            } else {
               --menuCursor[index];
            }

            dirtyFlags[index] = true;
         }

         if(dataBuffer[12] < 0 || dataBuffer[9] < 0) {
            if(menuCursor[index] == count - 1) {
               menuCursor[index] = 0;
            } else {
               ++menuCursor[index];
            }

            dirtyFlags[index] = true;
         }

         return false;
      }
   }

   private static void updateOptionsMenu() {
      // The cursor returns to the first option when the screen opens.
      if(initialized || fastMode) {
         menuCursor[0] = 0;
      }

      setScrollPosition(-1, 0, false);
      graphics.setColor(0);
      fillClipRect(0, 0, 240, 320);
      fonts[0].setColorIndex(4);
      drawUtf8Text(wrapUtf8Bytes(DataReader.readData(5), 0, 240), 0, 120, 130, 3);
      sprites[24].paint(graphics, 14, 120, 155 + menuCursor[0] * 30 - 12, 0);
      fonts[0].setColorIndex(1);

      for(int option = 0; option < 2; ++option) {
         int y = 155 + option * 30;
         int textId = option == 0?4:3;
         fonts[0].drawText(graphics, DataReader.getString(textId), 120, y, 3, false);
      }

      if(handleNavigation(0, 2, 11, 12, true)) {
         // Option 1 turns hasBonus2 on and option 0 turns it off.
         hasBonus2 = menuCursor[0] == 1;
         applySoundSetting();
         if(hasBonus2) {
            DataReader.playSound(0, 0, 1);
         }

         rightHeld = true;
         setScreen(18);
         setScrollPosition(-1, -1, false);
         loading = false;
      }

   }
}
