import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A canvas whose state is all static; each update method handles one screen's input for the frame
 * and draws into graphics.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static int[] defaultPair = {3, 4};
	private static int[] savedSelections = new int[16];
	private static int listSelection;
	private static int[] mainMenuItems;
	static Graphics graphics;
	private static Image offscreenImage;
	private static long startTime;
	static byte[] keysPressed;
	private static byte[] keysHeld;
	static boolean activeFlag;
	private static int frameTime;
	private static int currentScreen;
	private static boolean redrawBackground;
	private static boolean forceRedraw;
	private static boolean repaintPending;
	private static boolean screenInit;
	private static boolean exitPending;
	private static long lastTick;
	private static Sprite activeSprite;
	private static boolean optionFlag;
	private static boolean menuFlag;
	private static String creditsLine;
	private static String versionString;
	private static int creditsCharIndex;
	private static int creditsStringId;
	private static int creditsScroll;
	private static int creditsLogoRows;
	private static boolean specialSelected;
	private static boolean optionToggle;
	static boolean soundEnabled;
	static int sharedValue;
	static Sprite[] sprites;
	static int sharedIndex;
	private static BitmapFont[] fonts;
	private static short[][] shortTable;
	static int sharedCounter;
	static int auxValue;
	static int auxCount;
	static int auxLimit;
	static int auxStep;
	private static int cheatIndex;
	private static boolean cheatEnabled;
	private static int cheatDifficulty;
	private static int[] itemVariants;
	private static int pendingItem;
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
	public static boolean continueSelected;
	private static int nextScreen;
	private static int softKeyLeft;
	private static int softKeyRight;
	private static boolean softKeyPressed;
	private static int softKeyLeftFrame;
	private static int softKeyRightFrame;
	private static boolean needsRedraw;
	private static String screenTitle;
	private static int[] pageItems;
	private static boolean optionUnlocked;
	private static int unlockedStage;
	private static int unlockedTrack;
	private static int unlockedCar;
	private static int unlockedMode;
	private static int completedCount;
	private static int cheatCredits;
	private static int cheatTier;
	private static int[] itemData;
	private static int[] menuList;
	private static int menuCursor;
	private static final int[] optionsMenuItems;
	private static int[] helpPages;
	private static int[] buttonStates;
	private static long buttonPressTime;
	private static int pressedButton;
	private static int pageIndex;
	private static int pageCount;
	private static int arrowStep;
	private static int arrowOffset;
	private static boolean arrowShrinking;
	private static Sprite arrowSprite;
	private static int[] submenuEntries;
	private static int variantCount;
	private static int pendingRow;
	private static int pendingColumn;

	private static void updateMainMenu(int dt) {
		if (screenInit) {
			screenTitle = WZZWhiskeyDataReader.getString(21);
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
			needsRedraw = true;
			specialSelected = false;
			continueSelected = false;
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
				unlockedStage = -1;
				unlockedCar = -1;
				unlockedTrack = -1;
				unlockedMode = -1;
				cheatDifficulty = 1;
				cheatTier = 2;
				applyCheatValues();
				cheatCredits = 100;
			}
			needsRedraw = true;
			return;
		}
		if (cheatEnabled && keysPressed[16] > 0) {
			setScreen(75);
		}

		if (keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) {
			// Entries hold a string id in the low 28 bits with flags above, so only the masked
			// value is compared.
			if ((menuItems[listSelection] & 0xfffffff) == 23) {
				specialSelected = true;
				pendingItem = -1;
				pendingRow = -1;
				pendingColumn = -1;
				nextScreen = 63;
			} else if ((menuItems[listSelection] & 0xfffffff) == 22) {
				continueSelected = true;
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

		boolean redraw = needsRedraw | forceRedraw;
		if (redraw) {
			drawBackground(true);
			if (cheatEnabled) {
				fonts[0].drawString(graphics, "CHEAT ENABLED", 100, 16, 20);
			}
			needsRedraw = false;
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
							label = WZZWhiskeyDataReader.getString(menuItems[item] & 0xfffffff);
						} else {
							StringBuffer buffer = new StringBuffer();
							label = buffer.append(WZZWhiskeyDataReader.getString(0)).append(" ").append(item + 1).toString();
						}
						drawItemLabel(label, false, listX, curY);
						// Icon frames start at 5 and skip two frames from the third row on: rows 0
						// and 1 use frames 5 and 6, row 2 uses frame 9.
						if (row >= 2) {
							sprites[22].updateMobileForGameCanvas(graphics, row + 5 + 2, listX, curY, 0);
						} else {
							sprites[22].updateMobileForGameCanvas(graphics, row + 5, listX, curY, 0);
						}
					}
					// Only shown rows advance the y position, so hidden entries leave no gap.
					curY += listSpacing;
				}
			}
		}

		int selected;
		if ((selected = listSelection) >= 0) {
			String label;
			if (menuItems != null) {
				label = WZZWhiskeyDataReader.getString(menuItems[selected] & 0xfffffff);
			} else {
				StringBuffer buffer = new StringBuffer();
				label = buffer.append(WZZWhiskeyDataReader.getString(0)).append(" ").append(selected + 1).toString();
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
			sprites[22].setHighlight(1);
			if (selected >= 2) {
				sprites[22].updateMobileForGameCanvas(graphics, selected + 5 + 2, listX, selectedY, 0);
			} else {
				sprites[22].updateMobileForGameCanvas(graphics, selected + 5, listX, selectedY, 0);
			}
			sprites[22].setHighlight(0);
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
		softKeyLeft = leftItem;
		softKeyRight = rightItem;
		softKeyRightFrame = 11;
		softKeyLeftFrame = 10;
		softKeyPressed = false;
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
				needsRedraw = true;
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
				needsRedraw = true;
			}
		}
		// Confirm clicks play only when flag bit 4 is set and channel 0 is idle; sound errors are
		// swallowed so input handling carries on.
		if ((keysPressed[15] > 0 || keysPressed[6] > 0 || keysPressed[18] > 0) && (flags & 4) != 0) {
			try {
				if (!WZZWhiskeyDataReader.isPlaying(0)) {
					WZZWhiskeyDataReader.stopAll();
					WZZWhiskeyDataReader.playSound(7, 0, 1);
				}
			} catch (Exception e) {
			}
		}
	}

	private static void drawItemLabel(String label, boolean isSelectedEntry, int x, int y) {
		if (isSelectedEntry) {
			sprites[24].updateMobileForGameCanvas(graphics, 14, 120, y - 10, 0);
		}
		fonts[0].drawString(graphics, label, x + 62, y, 3);
	}

	private static void updateTabMenu(int dt) {
		if (screenInit) {
			screenTitle = WZZWhiskeyDataReader.getString(11);
			// Only the first two options are offered until a record, a completion or an unlock
			// exists.
			if (SaveData.records[0][1][3] == 0 && completedCount == 0 && !optionUnlocked) {
				setMenuItems(new int[] { optionsMenuItems[0], optionsMenuItems[1] });
			} else {
				setMenuItems(optionsMenuItems);
			}
			nextScreen = -1;
			setSoftKeys(2, 0, false);
			needsRedraw = true;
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
				needsRedraw = true;
			} else if ((menuList[menuCursor] & 0xfffffff) == 311) {
				optionToggle = !optionToggle;
				saveGame();
				needsRedraw = true;
			} else if ((menuList[menuCursor] & 0xfffffff) == 10) {
				nextScreen = 94;
			}
			try {
				if (!WZZWhiskeyDataReader.isPlaying(0)) {
					WZZWhiskeyDataReader.playSound(7, 0, 1);
				}
			} catch (Exception e) {
			}
		}

		if (nextScreen != -1) {
			setScreen(nextScreen);
			return;
		}

		boolean redrawLP = needsRedraw | forceRedraw;
		drawBackground(false);
		if (currentScreen != 95 && currentScreen != 94) {
			drawMenuItems(35, 125);
		}
		if (redrawLP) {
			needsRedraw = false;
		}
	}

	private static void setMenuItems(int[] items) {
		menuCursor = 0;
		menuList = items;
	}

	private static void moveMenuCursor(int dt, boolean redrawLP, int flags) {
		if (keysPressed[11] <= 0 && keysPressed[3] <= 0) {
			if (keysPressed[12] > 0 || keysPressed[9] > 0) {
				if (++menuCursor >= menuList.length) {
					menuCursor = 0;
				}
				needsRedraw = true;
			}
		} else {
			if (--menuCursor < 0) {
				menuCursor = menuList.length - 1;
			}
			needsRedraw = true;
		}

		if ((keysPressed[18] > 0 || keysPressed[15] > 0 || keysPressed[6] > 0) && (flags & 4) != 0) {
			try {
				if (!WZZWhiskeyDataReader.isPlaying(0)) {
					WZZWhiskeyDataReader.playSound(7, 0, 1);
				}
			} catch (Exception e) {
			}
		}
	}

	private static void drawMenuItems(int x, int y) {
		int curY = y;
		for (int i = 0; i < menuList.length; i++) {
			if (i == menuCursor) {
				sprites[24].updateMobileForGameCanvas(graphics, 6, x - 30, curY - 3, 0);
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
				suffix = optionToggle ? 3 : 4;
			}

			if (suffix == -1) {
				fonts[0].drawString(graphics, WZZWhiskeyDataReader.getString(menuList[i]), x, curY, 20);
			} else {
				fonts[0].drawString(graphics, new StringBuffer().append(WZZWhiskeyDataReader.getString(menuList[i])).append(WZZWhiskeyDataReader.getString(suffix)).toString(), x, curY, 20);
			}

			// Rows are 20 px apart: from y 125 they fall at 125, 145 and 165.
			curY += 20;
		}
	}

	private static void updateScrollingText() {
		if (screenInit) {
			screenTitle = WZZWhiskeyDataReader.getString(24);
			creditsScroll = -1;
			creditsStringId = 127;
			creditsCharIndex = 0;
			creditsLine = WZZWhiskeyDataReader.getString(creditsStringId);
			creditsLogoRows = 0;
			// Falls back to "0.0.0" when the descriptor has no version, so string 129 always gets
			// some text appended.
			if ((versionString = ((MIDlet) GloftFGT2.midlet).getAppProperty("MIDlet-Version")) == null || versionString.length() == 0) {
				versionString = "0.0.0";
			}
			setSoftKeys(2, -1, false);
			swapToOffscreen();
			graphics.setColor(0);
			fillScreenRect(0, 0, 240, 320);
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
				sprites[26].updateMobileForGameCanvas(graphics, 0, 63, newScroll + fonts[0].spacing[1] + 5, 0);
				// part of the logo wraps to the top of the buffer
				if (newScroll + creditsLogoRows > 320) {
					int overflow = 320 - newScroll - fonts[0].spacing[1];
					graphics.setColor(0);
					fillClipRect(0, 0, 240, 63 - overflow);
					graphics.setColor(16777215);
					fillClipRect(60, 0, 120, 40 - overflow);
					sprites[26].updateMobileForGameCanvas(graphics, 0, 63, 3 - overflow, 0);
				}
				graphics.setColor(0);
			}
			restoreGraphics();
			creditsLogoRows -= speed;
		} else if (creditsScroll / 16 != row) {
			if (creditsCharIndex >= creditsLine.length()) {
				if (++creditsStringId < 301) {
					creditsLine = null;
					String line = WZZWhiskeyDataReader.getString(creditsStringId);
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
					creditsLine = WZZWhiskeyDataReader.getString(creditsStringId);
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

		if (redrawBackground) {
			drawBackground(false);
			redrawBackground = false;
		}

		// The view is 241 px tall over a 320 px ring buffer, so 79 rows are never on screen; at
		// scroll 100, buffer rows 179 to 319 fill y 50 to 190 and rows 0 to 99 fill y 191 to 290,
		// newest at the bottom.
		creditsScroll = newScroll;
		if (newScroll < 241) {
			setViewClip(0, 50, 240, 241 - newScroll);
			graphics.drawImage(offscreenImage, 0, 50 - newScroll - 79, 0);
		}
		int min = Math.min(newScroll, 241);
		setViewClip(0, 291 - min, 240, min);
		graphics.drawImage(offscreenImage, 0, 291 - newScroll, 0);

		graphics.setClip(0, 0, 240, 320);
	}

	private static void updatePageView() {
		if (screenInit) {
			screenTitle = WZZWhiskeyDataReader.getString(13);
			setSoftKeys(2, -1, false);
			setPageInfo(0, helpPages.length);
			setLeftPanelVisible(true);
			needsRedraw = true;
		}

		updateButtonInput();

		if (keysPressed[19] > 0) {
			setScreen(19);
		}

		if (needsRedraw) {
			needsRedraw = false;
			drawBackground(false);

			String pageText = wrapText(WZZWhiskeyDataReader.getString(helpPages[pageIndex]), 0, 150);
			int top = sprites[22].getHeight(2);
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

		sprites[24].updateMobileForGameCanvas(graphics, 14, 120, 119 + listSelection * 26, 0);

		int i = 0;
		// Entries come in pairs of icon frame and string id, one 26 px row per pair, so the array
		// length must be even.
		while (i < submenuEntries.length) {
			int itemIcon = submenuEntries[i];
			int strLabel = submenuEntries[i + 1];

			// Shift binds looser than minus, so this centres the icon in a 26 px cell: an icon 20
			// px wide lands at x 51.
			int x3 = 48 + (26 - icons.getWidth(itemIcon) >> 1);
			int y3 = startY + (26 - icons.getHeight(itemIcon) >> 1);

			// Here the highlight marks the rows that are not selected.
			if (listSelection != i / 2) {
				icons.setHighlight(1);
			}

			icons.updateMobileForGameCanvas(graphics, itemIcon, x3, y3, 0);

			if (listSelection != i / 2) {
				icons.setHighlight(0);
			}

			fonts[0].drawString(graphics, WZZWhiskeyDataReader.getString(strLabel), 128, startY + 13, 3);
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
				if ((arrowOffset -= arrowStep) <= WZZWhiskeyDataReader.getArrowBlinkMin(2)) {
					arrowOffset = WZZWhiskeyDataReader.getArrowBlinkMin(2);
					arrowStep = -1;
					arrowShrinking = false;
				}
			} else {
				arrowStep = WZZWhiskeyDataReader.scaleValue(arrowStep);
				if ((arrowOffset += arrowStep) >= WZZWhiskeyDataReader.getArrowBlinkMin(12)) {
					arrowOffset = WZZWhiskeyDataReader.getArrowBlinkMin(12);
					arrowStep = 1;
					arrowShrinking = true;
				}
			}
		}

		if (keysPressed[13] <= 0 && keysPressed[5] <= 0) {
			if (keysPressed[14] <= 0 && keysPressed[7] <= 0) {
				if (currentScreen != 66) {
					if (hasVariants(getCurrentSlot())) {
						if (keysPressed[11] > 0 || keysPressed[3] > 0) {
							itemVariants[getCurrentSlot()]--;
							if (itemVariants[getCurrentSlot()] < 0) {
								itemVariants[getCurrentSlot()] = variantCount - 1;
							}
							needsRedraw = true;
							return true;
						}
						if (keysPressed[12] > 0 || keysPressed[9] > 0) {
							itemVariants[getCurrentSlot()]++;
							if (itemVariants[getCurrentSlot()] > variantCount - 1) {
								itemVariants[getCurrentSlot()] = 0;
							}
							needsRedraw = true;
							return true;
						}
					} else {
						// Slots without variants are held at variant 0.
						itemVariants[getCurrentSlot()] = 0;
					}
				}
				// A pressed button returns to idle on the first frame without a paging key.
				if (pressedButton != -1) {
					buttonPressTime += (long) frameTime;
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
			if (currentScreen == 83 || currentScreen == 64) {
				variantCount = getItemFrame(pageIndex);
			}
			setPressedButton(1);
			needsRedraw = true;
			return true;
		}

		if (pageIndex > 0) {
			pageIndex--;
		} else {
			pageIndex = pageCount - 1;
		}
		if (currentScreen == 83 || currentScreen == 64) {
			variantCount = getItemFrame(pageIndex);
		}
		setPressedButton(0);
		needsRedraw = true;
		return true;
	}

	private static int getItemFrame(int page) {
		int itemId = pageItems[page];
		// An item's sprite index sits two entries after its id in itemData.
		int spriteId = itemData[itemId + 2];
		return sprites[spriteId].frameCount;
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
		int xOffset = flipped ? -WZZWhiskeyDataReader.scaleValue(arrowOffset) : WZZWhiskeyDataReader.scaleValue(arrowOffset);
		arrowSprite.updateMobileForGameCanvas(graphics, frame, baseX + xOffset, baseY, 0);
	}

	private static void drawBackground(boolean fullScreen) {
		// Screen 38 keeps what is already drawn behind the header.
		if (38 != currentScreen) {
			graphics.setColor(5316141);
			graphics.fillRect(0, 0, 240, 320);
		}

		if (fullScreen) {
			sprites[22].updateMobileForGameCanvas(graphics, 0, 120, 160, 0);
			sprites[22].updateMobileForGameCanvas(graphics, 1, 120, 0, 0);
			sprites[22].updateMobileForGameCanvas(graphics, 3, 120, 0, 0);
			sprites[22].updateMobileForGameCanvas(graphics, 4, 120, 320, 0);
		} else {
			sprites[22].updateMobileForGameCanvas(graphics, 2, 120, 0, 0);
		}

		fonts[0].drawString(graphics, screenTitle, 120, fullScreen ? 60 : 30, 17);
	}
}
