/*
 * Renders text from a bitmap font read out of a byte array, where each glyph is a square of
 * fontSize rows stored as bitmasks. loadFont must succeed first. drawText and drawMultilineText
 * measure the text with measureLines, shift the start point by the anchor, and draw each character
 * through drawChar. drawChar turns a glyph into an RGB image, optionally passes it through
 * GlyphEffect and OutlineRenderer, and keeps it in a 50-slot cache shared by all instances.
 * Substring bounds come from the static Sprite.substringStart and substringEnd.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
  private byte version;
  private char[] chars;
  private boolean fixedWidth;
  private byte[] charWidths;
  private int fontSize;
  private byte narrowWidth;
  /**
   * Glyph rows as bitmasks, fontSize rows per character in table order; the short array is used
   * when use16Bit is set, the int array otherwise.
   */
  private short[] glyphBitsShort;
  private int[] glyphBitsInt;
  /**
   * spacing[1] is added to fontSize as the per-line height in measureLines and as part of the line
   * gap in drawMultilineText.
   */
  short[] spacing;
  private boolean use16Bit;
  private boolean loaded = false;
  private int[] pixelBuffer;
  /**
   * Last character looked up and its findCharIndex result, so repeated lookups of the same
   * character skip the search.
   */
  private char lastChar;
  private int lastCharIndex;
  /**
   * Index into the five-entry palette; drawText changes it on a color escape, and the new value
   * stays after the call.
   */
  private int colorIndex;
  /**
   * Ring cache of glyph images shared by all fonts; cacheIndex is the next slot to overwrite, and
   * caching is skipped until initCache allocates the arrays.
   */
  private static int cacheIndex;
  private static int[] cacheKeys;
  private static Image[] cacheImages;
  private static int[] palette = { 8947848, 16777215, 16774656, 3521326, 16711680 };
  /**
   * Width and height in pixels of the last measureLines result.
   */
  static int textWidth;
  private static int textHeight;
  private static boolean extraSpacing = false;

  public static void initCache()
  {
    cacheIndex = 0;
    cacheKeys = new int[50];
    cacheImages = new Image[50];
  }

  /**
   * Two specific code points get half the font size in either mode. Proportional fonts give code
   * points from 256 up the full size, table characters their stored width and unknown ones 0.
   * Fixed fonts give narrowWidth below 256 and the full size otherwise.
   */
  private int getCharWidth(char c) {
    if (c != 12290 && c != 65281) {
      int width;
      if (!this.fixedWidth) {
        if (c >= 256) {
          return this.fontSize;
        }
        if (this.findCharIndex(c) >= 0) {
          return this.charWidths[this.findCharIndex(c)];
        }
        width = 0;
      } else {
        if (c < 256) {
          return this.narrowWidth;
        }
        width = this.fontSize;
      }
      return width;
    }
    return this.fontSize / 2;
  }

  public final void setColorIndex(int colorIndex)
  {
    this.colorIndex = colorIndex;
  }

  /**
   * Reads a big-endian header: a version byte, a flags byte whose bit 0 marks fixed width, a
   * 4-byte size, the narrow width and a 4-byte character count. Then come widths (proportional
   * fonts only), 2-byte character codes and count × fontSize glyph rows. An exception, such as
   * reading past the end of data, is printed and leaves loaded false.
   */
  public final void loadFont(byte[] data)
  {
    try
    {
      int pos = 0;
      this.version = data[(pos++)];
      this.fixedWidth = ((data[pos] & 0x1) != 0);
      pos++;
      int value = (data[(pos++)] & 0xFF) << 24;
      value += ((data[(pos++)] & 0xFF) << 16);
      value += ((data[(pos++)] & 0xFF) << 8);
      this.fontSize = (value + (data[(pos++)] & 0xFF));
      // A row holds one bit per column, so up to 16 columns fit in 2 bytes; larger sizes read 4
      // bytes per row.
      this.use16Bit = (this.fontSize <= 16);
      this.narrowWidth = data[(pos++)];
      value = (data[(pos++)] & 0xFF) << 24;
      value += ((data[(pos++)] & 0xFF) << 16);
      value += ((data[(pos++)] & 0xFF) << 8);

      value += (data[(pos++)] & 0xFF);
      if (!this.fixedWidth) {
        this.charWidths = new byte[value];
        for (int k = 0; k < value; k++)
          this.charWidths[k] = data[(pos++)];
      }
      System.out.println("version=0x" + Integer.toHexString(this.version) + ",fontSize=" + this.fontSize + ",charCount=" + value);
      this.chars = new char[value];
      for (int k = 0; k < value; k++) {
        this.chars[k] = ((char)((data[(pos++)] & 0xFF) << 8));
        this.chars[k] = ((char)(this.chars[k] + (data[(pos++)] & 0xFF)));
      }
      // Example: 100 characters at fontSize 12 give 1200 rows of 2 bytes each.
      int rowCount = value * this.fontSize;
      if (this.use16Bit)
        this.glyphBitsShort = new short[rowCount];
      else {
        this.glyphBitsInt = new int[rowCount];
      }
      for (int m = 0; m < rowCount; m++)
        if (this.use16Bit) {
          this.glyphBitsShort[m] = ((short)((data[(pos++)] & 0xFF) << 8));
          this.glyphBitsShort[m] = ((short)(this.glyphBitsShort[m] + (data[(pos++)] & 0xFF)));
        } else {
          this.glyphBitsInt[m] = ((data[(pos++)] & 0xFF) << 24);
          this.glyphBitsInt[m] += ((data[(pos++)] & 0xFF) << 16);
          this.glyphBitsInt[m] += ((data[(pos++)] & 0xFF) << 8);
          this.glyphBitsInt[m] += (data[(pos++)] & 0xFF);
        }
      // Scratch buffer reused by every drawChar call, one int per pixel of the glyph square.
      this.pixelBuffer = new int[this.fontSize * this.fontSize];
      this.loaded = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Binary search, so chars must be sorted ascending. A miss returns -(insertion point + 1),
   * always negative; e.g. 'b' in {'a','c'} ends with low 1 and returns -2.
   */
  private int findCharIndex(char c) {
    int index;

    if (c == this.lastChar) index = this.lastCharIndex; else {
      int low = 0;
      int high = this.chars.length - 1;
      index = -1;
      // binary search over the sorted character table
      while (low <= high) {
        // Shift binds looser than addition, so this is (low + high) / 2.
        int mid = low + high >> 1;
        char midChar;
        if ((midChar = this.chars[mid]) < c)
          low = mid + 1;
        else {
          if (midChar > c)
          {
            high = mid - 1; continue;
          }
          index = mid;
          break;
        }
      }
      if (low > high) {
        index = -(low + 1);
      }
    }
    this.lastChar = c;
    this.lastCharIndex = index;
    return index;
  }

  /**
   * Returns the advance width: 0 before a successful loadFont, 4 for characters missing from the
   * table, otherwise getCharWidth. Drawing errors are swallowed, and the width is still returned.
   */
  private int drawChar(Graphics g, char c, int x, int y, int effect, int outlineMode)
  {
    if (!this.loaded) {
      return 0;
    }

    int charIndex = findCharIndex(c);
    if (charIndex < 0) {
      return 4;
    }
    int firstRow = charIndex * this.fontSize;
    if ((c == 12290) || (c == 65292) || (c == 12289)) {
      x -= 3;
      y += 2;
    } else if (c == 65281) {
      x -= 3;
    }
    try
    {
      // Dividing firstRow by fontSize gives charIndex back.
      int glyph = firstRow / this.fontSize;

      int cachedSlot = -1;
      // cache key: color index, font size and glyph index
      int key = (this.colorIndex & 0xFF) << 24 | (this.fontSize & 0xFF) << 16 | glyph & 0xFFFF;

      // Example key: colorIndex 1, fontSize 12 and glyph 5 give 0x010C0005. A matching slot whose
      // image is null counts as a miss.
      if ((cacheKeys != null) && (cacheImages != null)) {
        int found = -1;
        for (int slot = 0; slot < cacheKeys.length; slot++) {
          if (cacheKeys[slot] == key) {
            found = slot;
            break;
          }
        }
        cachedSlot = found;
        if ((cachedSlot < 0) || (cacheImages[cachedSlot] == null)) {
          cachedSlot = -1;
        }
      }
      if (cachedSlot >= 0) {
        g.drawImage(cacheImages[cachedSlot], x, y, 0);
      } else {
        // Palette entries carry no alpha, so OR-ing in 0xFF000000 makes set pixels opaque, while
        // clear pixels stay 0 and fully transparent.
        int color = palette[this.colorIndex] | 0xFF000000;
        int rowStart = 0;
        // each glyph row is a bitmask, lowest bit is the leftmost pixel
        for (int row = firstRow; row < firstRow + this.fontSize; row++) {
          // Sign extension of the short is harmless, since only the low fontSize bits, at most 16,
          // are tested. Example: bits 0b101 light columns 0 and 2.
          int bits = this.use16Bit ? this.glyphBitsShort[row] : this.glyphBitsInt[row];
          for (int col = 0; col < this.fontSize; col++) {
            this.pixelBuffer[(rowStart + col)] = ((bits & 1 << col) != 0 ? color : 0);
          }
          rowStart += this.fontSize;
        }
        int[] pixels = this.pixelBuffer;
        int size = this.fontSize;
        int storedGlyph;
        if (effect > 0) {
          GlyphEffect.apply(this.pixelBuffer, this.fontSize, this.fontSize, color, effect);
        }
        // With an outline, the image is built from OutlineRenderer's buffer, bufferSize pixels
        // square, instead of the glyph buffer.
        if (outlineMode > -1) {
          OutlineRenderer.drawOutline(this.pixelBuffer, this.fontSize, outlineMode);
          pixels = OutlineRenderer.buffer;
          size = OutlineRenderer.bufferSize;
        }
        Image image = Image.createRGBImage(pixels, size, size, true);

        storedGlyph = firstRow / this.fontSize;

        // The new image replaces the slot at cacheIndex, evicting the oldest entry once all 50
        // slots are filled; the index wraps to 0 after 49.
        if ((cacheImages != null) && (cacheKeys != null)) {
          if (cacheImages[cacheIndex] != null)
            cacheImages[cacheIndex] = null;
          cacheKeys[cacheIndex] = ((this.colorIndex & 0xFF) << 24 | (this.fontSize & 0xFF) << 16 | storedGlyph & 0xFFFF);
          cacheImages[cacheIndex] = image;
          cacheIndex = (cacheIndex + 1) % 50;
        }

        g.drawImage(image, x, y, 0);
      }
    } catch (Exception e) {
    }
    return getCharWidth(c);
  }

  /**
   * A negative start or end means the start or end of text. A backslash followed by 0 to 4 takes
   * no width. Every other non-newline character adds its width, and non-space characters add 1
   * more pixel when extraSpacing is set. Each line, including the last, adds fontSize + spacing[1]
   * to the height, so "ab\ncd" measures two lines.
   */
  final void measureLines(String text, int start, int end)
  {
    textWidth = 0;
    textHeight = 0;

    int lineWidth = 0;

    int from = start >= 0 ? start : 0;
    int to = end >= 0 ? end : text.length();

    for (int k = from; k < to; k++) {
      char c = text.charAt(k);
      if ((text.charAt(k) == '\\') && (k + 1 < to) && ((text.charAt(k + 1) == '4') || (text.charAt(k + 1) == '3') || (text.charAt(k + 1) == '2') || (text.charAt(k + 1) == '0') || (text.charAt(k + 1) == '1')))
      {
        k++;
      }
      else if (c == ' ') {
        lineWidth += getCharWidth(c); } else {
        if (c == '\n') {
          if (lineWidth > textWidth) {
            textWidth = lineWidth;
          }
          lineWidth = 0;
          textHeight += this.fontSize + this.spacing[1];
        } else {
          lineWidth += getCharWidth(c);
          if (extraSpacing)
            lineWidth++; }
      }
    }
    if (lineWidth > textWidth) textWidth = lineWidth;
    textHeight += this.fontSize + this.spacing[1];
  }

  final void drawString(Graphics g, String text, int x, int y, int anchor)
  {
    drawText(g, text, x, y, anchor, false);
  }

  final int getFontSize() {
    return this.fontSize;
  }

  /**
   * Anchor bits follow the MIDP Graphics constants. RIGHT (8) or HCENTER (1) shift x left by the
   * measured width or half of it. BOTTOM (32) or VCENTER (2) shift y up by the height or half of
   * it, and VCENTER then moves 4 pixels down.
   */
  final void drawText(Graphics g, String text, int x, int y, int anchor, boolean addSpacing) {
    if (text == null) {
      return;
    }
    extraSpacing = addSpacing;
    measureLines(text, Sprite.substringStart, Sprite.substringEnd);
    if ((anchor & 0x8) != 0)
      x -= textWidth;
    else if ((anchor & 0x1) != 0) {
      x -= (textWidth >> 1);
    }
    if ((anchor & 0x20) != 0)
      y -= textHeight;
    else if ((anchor & 0x2) != 0) {
      y -= (textHeight >> 1);
      y += 4;
    }
    int from = Sprite.substringStart >= 0 ? Sprite.substringStart : 0;
    int to = Sprite.substringEnd >= 0 ? Sprite.substringEnd : text.length();
    // each line starts at the left edge of the block
    int lineX = x;

    for (int k = from; k < to; k++) {
      // Control characters other than newline are skipped without drawing.
      while ((k < to) && (text.charAt(k) < ' ') && (text.charAt(k) != '\n'))
      {
        k++;
      }
      if (k >= to) {
        break;
      }
      // "\0".."\4" selects the palette color
      if ((text.charAt(k) == '\\') && (k + 1 < to) && (text.charAt(k + 1) >= '0') && (text.charAt(k + 1) <= '4'))
      {
        this.colorIndex = (text.charAt(k + 1) - '0');
        k++;
      } else {
        if (text.charAt(k) == '\n')
        {
          // A newline returns to the block's left edge and moves down fontSize + 2 pixels.
          x = lineX;
          y += this.fontSize + 2;
        }
        char c = text.charAt(k);

        if (c != '\n')
          x += drawChar(g, c, x, y - 3, 0, -1);
        if (addSpacing)
          extraSpacing = false; 
      }
    }
  }

  /**
   * Records each newline position, then the text length, in lineEnds, which holds up to 150
   * entries. Each line is drawn with drawString through the Sprite substring bounds, which are
   * reset to -1 afterwards so later calls use whole strings. Returns the block height; e.g.
   * fontSize 12, spacing[1] 2 and three lines give gap 4 and 3 × 12 + 2 × 4 = 44.
   */
  final int drawMultilineText(Graphics g, String text, int x, int y, int anchor)
  {
    int lineCount = 0;
    int length = text.length();
    int[] lineEnds = new int[150];
    for (int k = 0; k < length; k++) {
      if (text.charAt(k) == '\n')
        lineEnds[(lineCount++)] = k;
    }
    lineEnds[(lineCount++)] = length;
    int gap = this.spacing[1] + 2;
    int blockHeight = this.fontSize * lineCount + gap * (lineCount - 1);
    if ((anchor & 0x20) != 0) {
      y -= blockHeight;
    } else if ((anchor & 0x2) != 0) {
      y -= (blockHeight >> 1);
      y += 4;
    }
    // Keeps only the horizontal bits and adds TOP, because the block's vertical offset is already
    // applied; each line is then measured and aligned horizontally on its own.
    anchor = 0x10 | anchor & 0xD;
    for (int line = 0; line < lineCount; line++) {
      Sprite.substringStart = line > 0 ? lineEnds[(line - 1)] + 1 : 0;
      Sprite.substringEnd = lineEnds[line];

      drawString(g, text, x, y + line * (this.fontSize + gap), anchor);
    }
    Sprite.substringStart = -1;
    Sprite.substringEnd = -1;
    return blockHeight;
  }
}
