import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] GAME_STATES = {17, 93, 107, 87, 119, 90, 141, 100, 194, 90, 119, 165};
	private static int[] lButtons = new int[16];
	static Graphics graphics;                    // target of the current frame's drawing
	private static Image mBufferImg;
	private static Graphics mBufferGraphics;
	private static long timeMark;
	static byte[] dataBuffer;                    // key states seen by the current frame
	private static byte[] cacheBytes;            // key states collected from the key events
	static boolean USERPAUSED;
	private static long currentTime;
	private static boolean canPaint;
	private static int frameCount;
	private static int frameTime;                // ms since the last frame, 0..1000
	private static long lastTime;
	private static long totalTime;
	private static int nState;
	private static int lastState;
	private static int nNextState;
	private static int nPreviousState;
	private static byte stateCounter;
	private static boolean sRepaint;
	private static boolean frameFlag;
	private static boolean lastFrameFlag;
	private static boolean stateWasChanged;
	private static boolean stateChanged;
	private static int carPrice;
	private static long elapsedMark;
	static boolean gameDirViewed;
	private static boolean supraPortLock;
	static Sprite[] sprites;
	private static int[] rgbBuffer;
	private static byte[][] frameOffsets;
	private static Image[][] frames;
	private static BitmapFont[] fonts;
	private static int listSelection;
	private static int listScroll;
	static int globalCounter;
	private static boolean dataLoaded;
	private static int savedByte2;
	private static int savedByte151;
	private static int savedInt25;
	private static boolean savedFlag166;
	private static int[] savedBytes168;
	private static int modeIndex;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static boolean softKeyBarVisible;
	private static int rightSoftKeyFrame;
	private static int leftSoftKeyFrame;
	private static int savedNibbleLow;
	private static int savedByte193;
	private static int savedNibbleHigh;
	private static int savedInt9;
	private static int savedInt17;
	private static int savedInt13;
	private static int savedInt111;
	private static int savedInt21;
	private static int savedByte152;
	private static int savedByte153;
	private static int savedInt154;
	private static int savedByte158;
	private static int savedByte159;
	private static int savedByte160;
	private static int savedInt161;
	private static int savedByte3;
	private static int savedByte165;
	private static int savedByte167;
	private static int savedByte4;
	private static int savedByte5;
	private static int savedByte6;
	private static int savedByte7;
	private static int savedByte8;
	private static int savedInt176;
	private static int savedInt180;
	private static int[] savedBytes184;
	private static int savedInt107;
	private static int[] savedInts49;
	private static int[] savedInts73;
	private static int savedByte103;


	public final void paint(Graphics g) {
		if (canPaint && !USERPAUSED) {
			lastFrameFlag = frameFlag;
			frameFlag = false;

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
			totalTime += (long) frameTime;
			frameCount++;

			try {
				//?? If double buffering in use, use that for rendering our stuff.
				if (mBufferGraphics != null && nState != 91) {
					graphics = mBufferGraphics;
				} else {
					graphics = g;
				}

				//?? Display the correct game screen according to the value in nState.
				stateListener();

				//?? If double buffering in use, draw the buffered stuff to the real graphics.
				//?? A few minor exceptions...
				if (mBufferGraphics != null && mBufferImg != null ) {
					// graphics was chosen before stateListener ran, so on the frame that leaves
					// state 91 the drawing already went to the screen and the buffer is stale;
					// copying it would cover that frame.
					if ( (nState != 91) && ( lastState != 91 || !stateChanged)) {
						g.drawImage(mBufferImg, 0, 0, 20);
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
								graphics.setColor(0xffffff);
								graphics.fillTriangle(0, 311, 10, 311, 5, 319);
							} else {            // softkey label
								sprites[24].draw(g, leftSoftKeyFrame, 0, 320, 0);
								fonts[0].drawText(g, DataReader.getString(leftSoftKey), 26, 307, 1);
							}
						}

						//?? right button
						if (rightSoftKey != -1) {
							if (rightSoftKey == -2) {      // arrow
								graphics.setColor(0xffffff);
								graphics.fillTriangle(231, 311, 239, 311, 236, 319);
							} else {                            // softkey label
								sprites[24].draw(g, rightSoftKeyFrame, 240, 320, 0);
								fonts[0].drawText(g, DataReader.getString(rightSoftKey), 214, 307, 17);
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
				graphics.drawString(exception.getMessage(), 0, 80, 0);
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
				dataBuffer[z] = cacheBytes[z];
				// if this key is being pressed (or released but we havent detected that yet)
				if (cacheBytes[z] != 0) {
					// if this key has just been released
					if (cacheBytes[z] < 0) {
						cacheBytes[z] = 0;    // there is no key being released anymore
					} // if this key is still held
					else if (cacheBytes[z] < 126) {
						cacheBytes[z]++;       // one more frame pressed

						// the soft keys count as released after one frame
						if (z >= 18) {
							cacheBytes[z] = (byte) -cacheBytes[z];
						}
					}
				}
			}


			// in these states every key is dropped after one frame
			if ((nState > 59 && nState <= 95 && nState != 74 && (nState != 83 || stateCounter != 1) && nState != 91) || nState == 19 || nState == 55) {
				for (int i21 = 0; i21 < 20; i21++) {
					cacheBytes[i21] = 0;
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
		if (cacheBytes[nKeyCode] > 0) {
			// this is +1, 2, 3, 4, etc because its being pressed continuously
			canPress = false;
		}

		// if we can press it
		if (canPress) {
			// release any other key that is still held
			for (int i = 0; i < 20; i++) {
				if (cacheBytes[i] > 0 && nKeyCode != i) { // another key that's currently being pressed and its not this one
					cacheBytes[i] = (byte) -cacheBytes[i]; // that other key value goes negative
				}
			}

			cacheBytes[nKeyCode] = 1;
		}
	}

	// 2 - when a key is held down for a while
	protected final void keyRepeated(int i) {
	}

	// 3 - when a key is released
	protected final void keyReleased(int nKey) {

		// in these states the release is not taken from the key event
		if ((nState > 59 && nState <= 95 && nState != 74 && (nState != 83 || stateCounter != 1) && nState != 91) || nState == 19 || nState == 55 || nState == 18) {
			return;
		}

		int nKeyCode = keyToCode(nKey);
		if (cacheBytes[nKeyCode] > 0) {
			cacheBytes[nKeyCode] = (byte) -cacheBytes[nKeyCode];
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
			dataBuffer[z] = 0;
			cacheBytes[z] = 0;
		}
	}

	// handles the change of the game states
	private static void setScreen(int newState) {
		lastState = nState;                        //?? state of the last global loop
		nState = newState;                         // change of state
		// Each new state counts its own frames from 0.
		stateCounter = 0;                          // loop counter inside the new state
		sRepaint = true;
		stateChanged = true;

		if ((nState == 13) || (nState == 43)) {
			listScroll = 0;
			listSelection = 0;
		}

		if (47 == nState) {
			modeIndex = 0;
		}
		if (46 == nState) {
			if (nPreviousState != 99 && !gameDirViewed) {
				modeIndex = 2;
			}
		}
	}

	static void openScreen(int state, int nextState) {
		setScreen(state);
		// Set after setScreen, which leaves nNextState alone; reloadScreen later switches to it.
		nNextState = nextState;
	}

	private static void reloadScreen() {
		setScreen(nNextState);
	}

	private static void buildScaledFrames(int i, int spriteIndex, int frameIndex, int cropW, int cropH, int nLevels) {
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
		// Compare against the colour the device actually stores, since a screen with fewer colour
		// bits may round 0xff00ff to a nearby value.
		int maskRgb = g.getDisplayColor(MASK_COLOR) & 0xffffff;
		g.setColor(MASK_COLOR);
		g.fillRect(0, 0, width, height);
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
		frameOffsets[i] = offsets;
		frames[i] = levels;
		System.gc();
	}


	// draws the pre-scaled level of frame set i that fits the scale (4096 = full size)
	static int drawSpriteFrame(int i, int scale, int x, int y, int transform) {
		int len = frames[i].length;
		int l;
		int offsetX, offsetY;
		if (scale > 4096) {
			scale = 4096; // 1 << 12
		}
		// Picks the smallest level at least as large as the asked scale; with 4 levels, 4096 gives
		// (16384 - 1) >> 12 = 3, 1024 gives 0 and 1025 gives 1. The scale must be positive, since
		// 0 gives -1.
		l = (len * scale - 1) >> 12;

		int offsetIndex = l << 1;
		offsetX = frameOffsets[i][offsetIndex];
		offsetY = frameOffsets[i][offsetIndex + 1];
		Image img = frames[i][l];
		y += 3;
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.transforms[transform], x + offsetX, y + offsetY, 0);
		return l;
	}

	// fills a rectangle cut to the current clip
	private static void fillClipRect(int i, int y, int w, int h) {

		// get the current clip region
		int sX = graphics.getClipX();
		int eX = sX + graphics.getClipWidth();

		int sY = graphics.getClipY();
		int eY = sY + graphics.getClipHeight();

		// falls outside the clip?
		if ((i >= eX) || (i + w < sX) || (y >= eY) || (y + h < sY)) {
			return;
		}

		// clip where necessary
		if (i < sX) {
			sX -= i;
			i += sX;
			w -= sX;
		}        // cut left edge
		// Trims w to eX - i; with eX 100, i 90 and w 20, w becomes 10.
		if (i + w >= eX) {
			w -= i + w - eX;
		} // cut right edge
		if (y < sY) {
			sY -= y;
			y += sY;
			h -= sY;
		}        // cut top edge
		if (y + h >= eY) {
			h -= y + h - eY;
		} // cut bottom edge
		graphics.fillRect(i, y, w, h);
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

	// returns the position where the line starting at cX has to break to fit in maxW
	private static int measureTextFit(String text, int fontIndex, int cX, int maxW) {
		int end = 0, cW = 0, endc = cX, cH = cX, cY2 = cX;
		endc = cX;
		end = text.length();
		boolean isNotStart = true;
		while ((cW < maxW)) {
			// end of text or line detector
			if (endc == end || (text.charAt(endc) == '\n')) {

				if (isNotStart) {
					fonts[fontIndex].measureLines(text, cY2, endc);
				}
				if (cW < maxW || cH == cX) {
					cH = endc;
				}
				break;
			} else if ((text.charAt(endc) == '\\') && ((endc + 1) < end) && ((text.charAt(endc + 1) == '4') || (text.charAt(endc + 1) == '3') || (text.charAt(endc + 1) == '2') || (text.charAt(endc + 1) == '0')
					|| (text.charAt(endc + 1) == '1'))) // detects the escape sequences
			{
				endc += 2;        // skip the escape sequence
			} // end of word detector
			else if (isNotStart) {
				// A line may break after a space, or after any character from 256 up unless the
				// next one is one of the full-width punctuation marks listed, so those never start
				// a line.
				if ((text.charAt(endc) == ' ') || ((text.charAt(endc) >= 256) && (endc < (text.length() - 1)) && (text.charAt(endc + 1) != '\u3002') && (text.charAt(endc + 1) != '\uff01') && (text.charAt(endc + 1) != '\uff0c') && (text.charAt(endc + 1) != '\uff1a') && (text.charAt(endc + 1) != '\uff1f'))) {
					endc++;
					fonts[fontIndex].measureLines(text, cY2, endc);
					// measureLines leaves the width of the word in BitmapFont.measuredWidth.
					if ((cW += BitmapFont.measuredWidth) >= maxW) {
						if (text.charAt(endc - 1) >= 256) {
							--endc;
						}
						// The first word of a line is kept even when it alone is wider than maxW,
						// so every call moves forward.
						if (cH == cX) {
							cH = endc;
						}
						break;
					} else {
						cH = endc;
						isNotStart = false;
					}
				} else {
					++endc;
				}
			} // space detector
			else if (text.charAt(endc) == ' ') {
				// Leading spaces count with the font's spacing[3] width.
				cW += fonts[fontIndex].spacing[3];
				++endc;
				continue;
			} // init of word
			else {
				cY2 = endc;
				isNotStart = true;
			}
		}
		return cH;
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
		int sIndex = 0, cIndex = 0;
		int endSize = txt.length();
		String wrappedString = new String(txt);

		for (cIndex = 0; cIndex < endSize; cIndex = sIndex + 1) {
			sIndex = measureTextFit(txt, fontIdx, cIndex, width);
			// With no progress and no newline here the loop would never end, so the rest of the
			// text stays on one line.
			if (sIndex == cIndex && (txt.charAt(sIndex) != '\n')) {
				sIndex = endSize;
			}
			if (sIndex < endSize) {
				// A space or newline at the break is replaced in place, so the length does not
				// change.
				if (wrappedString.charAt(sIndex) == ' ' || txt.charAt(sIndex) == '\n') {
					wrappedString = (wrappedString.substring(0, sIndex)) + '\n' + (wrappedString.substring(sIndex + 1));
				} else {
					// Inserting grows the string, so txt and endSize follow it to keep the indexes
					// aligned.
					wrappedString = wrappedString.substring(0, sIndex) + '\n' + wrappedString.substring(sIndex);
					endSize = wrappedString.length();
					txt = wrappedString;
				}
			}
		}
		return wrappedString;
	}

	private static void drawIcon(int strIndex, int fontIndex, int px, int py, int anchor) {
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
	private static int measureUtf8String(byte[] utf8Bytes, int fontIndex, int xLeft, int yEnd, int anchor) {
		try {
			return fonts[0].drawMultilineText(graphics, new String(utf8Bytes, "UTF-8"), 120, yEnd, 3);
		} catch (Exception ex) {
			// Returns 0 when the text cannot be decoded.
			return 0;
		}
	}

	private static int measureString(String toPrint, int fontIndex, int xLeft, int yEnd, int anchor) {
		return fonts[0].drawMultilineText(graphics, toPrint, xLeft, yEnd, anchor);
	}

	private static void saveGame() {
		try {
			// Ints take 4 bytes, little-endian. Single values take one byte and are read back
			// signed, so they must stay within -128..127: 200 reads back as -56.
			byte[] data = new byte[194];
			data[0] = (byte) carPrice;
			data[1] = (byte) (supraPortLock ? 1 : 0);
			data[2] = (byte) savedByte2;
			data[3] = (byte) savedByte3;
			data[4] = (byte) savedByte4;
			data[5] = (byte) savedByte5;
			data[6] = (byte) savedByte6;
			data[7] = (byte) savedByte7;
			data[8] = (byte) savedByte8;
			writeInt(data, 9, savedInt9);
			writeInt(data, 13, savedInt13);
			writeInt(data, 17, savedInt17);
			writeInt(data, 21, savedInt21);
			writeInt(data, 25, savedInt25);
			writeInt(data, 111, savedInt111);
			data[151] = (byte) savedByte151;
			data[152] = (byte) savedByte152;
			data[153] = (byte) savedByte153;
			writeInt(data, 154, savedInt154);
			data[158] = (byte) savedByte158;
			data[159] = (byte) savedByte159;
			data[160] = (byte) savedByte160;
			writeInt(data, 161, savedInt161);
			data[165] = (byte) savedByte165;
			data[166] = (byte) (savedFlag166 ? 1 : 0);
			data[167] = (byte) savedByte167;
			for (int l = 0; l < 8; l++)  {
				data[l + 168] = (byte) savedBytes168[l];
			}
			writeInt(data, 176, savedInt176);
			writeInt(data, 180, savedInt180);
			data[103] = (byte) savedByte103;
			writeInt(data, 107, savedInt107);
			for (int l = 0; l < 8; l++) {
				data[l + 184] = (byte) savedBytes184[l];
			}
			for (int j1 = 0; j1 < 6; j1++) {
				writeInt(data, 49 + (j1 << 2), savedInts49[j1]);
			}
			for (int k1 = 0; k1 < 6; k1++) {
				writeInt(data, 73 + (k1 << 2), savedInts73[k1]);
			}
			for (int l1 = 0; l1 < 6; l1++) {
				data[l1 + 97] = (byte) LevelData.levelTable[l1][1][3];
			}
			// two nibbles packed in one byte
			data[192] = (byte) (savedNibbleLow | savedNibbleHigh << 4);
			data[193] = (byte) savedByte193;
			RecordStore recordStore = RecordStore.openRecordStore("FerrariGT", true);
			// The first record added to a new store gets id 1, so record 1 is the save. Any
			// failure here is dropped without notice.
			if (recordStore.getNumRecords() > 0){
				recordStore.setRecord(1, data, 0, data.length); // update saved data
			}else{
				recordStore.addRecord(data, 0, data.length);    // insert new
			}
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
			// No save yet: start from defaults and write them, so record 1 exists from then on.
			if (data == null) {
				savedInt107 = 0;
				savedFlag166 = false;
				saveGame();
			} else {
				carPrice = data[0];
				supraPortLock = data[1] == 1;
				savedByte2 = data[2];
				savedByte3 = data[3];
				savedByte4 = data[4];
				savedByte5 = data[5];
				savedByte6 = data[6];
				savedByte7 = data[7];
				savedByte8 = data[8];
				savedInt9 = readInt(data, 9);
				savedInt13 = readInt(data, 13);
				savedInt17 = readInt(data, 17);
				savedInt21 = readInt(data, 21);
				savedInt25 = readInt(data, 25);
				savedInt111 = readInt(data, 111);
				savedByte151 = data[151];
				savedByte152 = data[152];
				savedByte153 = data[153];
				savedInt154 = readInt(data, 154);
				savedByte158 = data[158];
				savedByte159 = data[159];
				savedByte160 = data[160];
				savedInt161 = readInt(data, 161);
				savedByte165 = data[165];
				savedFlag166 = data[166] == 1;
				savedByte167 = data[167];
				for (int l = 0; l < 8; l++) {
					savedBytes168[l] = data[l + 168];
				}
				savedInt107 = readInt(data, 107);
				savedByte103 = data[103];
				for (int j1 = 0; j1 < 6; j1++) {
					savedInts49[j1] = readInt(data, 49 + (j1 << 2));
				}
				for (int k1 = 0; k1 < 6; k1++) {
					savedInts73[k1] = readInt(data, 73 + (k1 << 2));
				}
				for (int l1 = 0; l1 < 6; l1++) {
					LevelData.levelTable[l1][1][3] = data[l1 + 97];
				}
				savedInt176 = readInt(data, 176);
				savedInt180 = readInt(data, 180);
				// savedBytes184 is restored only when savedInt176 is positive; otherwise it keeps
				// its current values.
				if (savedInt176 > 0) {
					for (int l = 0; l < 8; l++) {
						savedBytes184[l] = data[l + 184];
					}
				}
				savedNibbleLow = data[192] & 0xf;
				savedNibbleHigh = data[192] >> 4;
				savedByte193 = data[193];
			}
			// Set even when there was no save; it stays false only when reading threw.
			dataLoaded = true;
		} catch (Exception ex) {
		}
	}

	// erases the saved progress and stores the result
	private static void resetProgress() {
		savedInt13 = 0;
		savedInt17 = 0;
		savedInt25 = 0;
		savedByte2 = 0;
		savedByte3 = 0;
		lButtons[8] = 0;
		for (int index = 0; index < savedBytes168.length; index++) {
			savedBytes168[index] = 0;
		}
		savedInt107 = 0;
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
}
