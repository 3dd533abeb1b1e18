import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a packed bitmap font and caches rendered glyph images in a cache shared by every
 * instance.
 */
final class BitmapFont
{
  private byte version;
  private char[] chars;
  private boolean fixedWidth;
  private byte[] charWidths;
  private int fontSize;
  private byte narrowWidth;
  private short[] glyphBitsShort;
  private int[] glyphBitsInt;
  /**
   * spacing[1] is the extra gap between lines; it must be assigned before measureLines or
   * drawMultilineText run.
   */
  short[] spacing;
  private boolean use16Bit;
  private boolean loaded = false;
  private int[] pixelBuffer;
  private char lastChar;
  private int lastCharIndex;
  private int colorIndex;
  /**
   * The cache is static, so fonts with the same size and color index share the same cache slots.
   */
  private static int cacheIndex;
  private static int[] cacheKeys;
  private static Image[] cacheImages;
  private static int[] palette = { 8947848, 16777215, 16774656, 3521326, 16711680 };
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
   * Two specific characters take half the font size. Missing proportional glyphs take width 0;
   * characters at or above 256 take the full font size.
   */
  private int getCharWidth(char paramChar) {
    char c1 = paramChar;
    BitmapFont local = this;

    if (c1 != 12290 && c1 != 65281) {
      int i;
      if (!local.fixedWidth) {
        if (c1 >= 256) {
          return local.fontSize;
        }
        if (local.findCharIndex(c1) >= 0) {
          return local.charWidths[local.findCharIndex(c1)];
        }
        i = 0;
      } else {
        if (c1 < 256) {
          return local.narrowWidth;
        }
        i = local.fontSize;
      }
      return i;
    }
    return local.fontSize / 2;
  }

  public final void setColorIndex(int paramInt)
  {
    this.colorIndex = paramInt;
  }

  /**
   * Layout: version byte, flag byte with bit 0 meaning fixed width, a 4-byte big-endian size, a
   * narrow-width byte and a 4-byte count. Then come the per-char widths (proportional only),
   * 2-byte chars and fontSize rows per glyph.
   */
  public final void loadFont(byte[] paramArrayOfByte)
  {
    try
    {
      int i = 0;
      this.version = paramArrayOfByte[(i++)];
      this.fixedWidth = ((paramArrayOfByte[i] & 0x1) != 0);
      i++;
      int j = (paramArrayOfByte[(i++)] & 0xFF) << 24;
      j += ((paramArrayOfByte[(i++)] & 0xFF) << 16);
      j += ((paramArrayOfByte[(i++)] & 0xFF) << 8);
      this.fontSize = (j + (paramArrayOfByte[(i++)] & 0xFF));
      // Sizes up to 16 store each glyph row in 2 bytes, and larger sizes use 4.
      this.use16Bit = (this.fontSize <= 16);
      this.narrowWidth = paramArrayOfByte[(i++)];
      j = (paramArrayOfByte[(i++)] & 0xFF) << 24;
      j += ((paramArrayOfByte[(i++)] & 0xFF) << 16);
      j += ((paramArrayOfByte[(i++)] & 0xFF) << 8);

      j += (paramArrayOfByte[(i++)] & 0xFF);
      if (!this.fixedWidth) {
        this.charWidths = new byte[j];
        for (int k = 0; k < j; k++)
          this.charWidths[k] = paramArrayOfByte[(i++)];
      }
      System.out.println("version=0x" + Integer.toHexString(this.version) + ",fontSize=" + this.fontSize + ",charCount=" + j);
      this.chars = new char[j];
      for (int k = 0; k < j; k++) {
        this.chars[k] = ((char)((paramArrayOfByte[(i++)] & 0xFF) << 8));
        this.chars[k] = ((char)(this.chars[k] + (paramArrayOfByte[(i++)] & 0xFF)));
      }
      int k = j * this.fontSize;
      if (this.use16Bit)
        this.glyphBitsShort = new short[k];
      else {
        this.glyphBitsInt = new int[k];
      }
      for (int m = 0; m < k; m++)
        if (this.use16Bit) {
          this.glyphBitsShort[m] = ((short)((paramArrayOfByte[(i++)] & 0xFF) << 8));
          this.glyphBitsShort[m] = ((short)(this.glyphBitsShort[m] + (paramArrayOfByte[(i++)] & 0xFF)));
        } else {
          this.glyphBitsInt[m] = ((paramArrayOfByte[(i++)] & 0xFF) << 24);
          this.glyphBitsInt[m] += ((paramArrayOfByte[(i++)] & 0xFF) << 16);
          this.glyphBitsInt[m] += ((paramArrayOfByte[(i++)] & 0xFF) << 8);
          this.glyphBitsInt[m] += (paramArrayOfByte[(i++)] & 0xFF);
        }
      this.pixelBuffer = new int[this.fontSize * this.fontSize];
      // Set only after a full parse; truncated input throws first, which leaves the font unloaded
      // and drawChar drawing nothing.
      this.loaded = true;
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Binary search that needs chars sorted ascending. It returns -(insertion point + 1) when the
   * char is missing and remembers the last lookup, so repeated calls for one char are cheap.
   */
  private int findCharIndex(char paramChar) {
    int i;

    if (paramChar == this.lastChar) i = this.lastCharIndex; else {
      char[] arrayOfChar = this.chars;
      char c1 = paramChar;
      char[] arrayOfChar1 = arrayOfChar;
      int j = 0;
      int k = arrayOfChar1.length - 1;
      i = -1;
      // binary search over the sorted character table
      while (j <= k) {
        int m = j + k >> 1;
        char c2;
        if ((c2 = arrayOfChar1[m]) < c1)
          j = m + 1;
        else {
          if (c2 > c1)
          {
            k = m - 1; continue;
          }
          i = m;
          break;
        }
      }
      if (j > k) {
        i = -(j + 1);
      }
    }
    int n = i;
    this.lastChar = paramChar;
    this.lastCharIndex = n;
    return n;
  }

  private int drawChar(Graphics paramGraphics, char paramChar, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i1 = 0;

    if (!this.loaded) {
      return 0;
    }

    int j = findCharIndex(paramChar);
    if (j < 0) {
      // A missing glyph draws nothing but still advances the pen 4 pixels.
      return 4;
    }
    int k = j * this.fontSize;
    // These punctuation marks are nudged 3 left and 2 down.
    if ((paramChar == 12290) || (paramChar == 65292) || (paramChar == 12289)) {
      paramInt1 -= 3;
      paramInt2 += 2;
    } else if (paramChar == 65281) {
      paramInt1 -= 3;
    }
    try
    {
      int m = k / this.fontSize;

      int n = -1;
      Graphics localGraphics1 = paramGraphics;
      int i = paramInt1;
      int j1 = paramInt2;
      // cache key: color index, font size and glyph index
      int i2 = (this.colorIndex & 0xFF) << 24 | (this.fontSize & 0xFF) << 16 | m & 0xFFFF;

      // Linear scan; a matching slot with no image counts as a miss.
      if ((cacheKeys != null) && (cacheImages != null)) {
        int[] arrayOfInt = cacheKeys;
        int n1 = i2;
        int[] arrayOfInt1 = arrayOfInt;
        int n2 = -1;
        for (int n3 = 0; n3 < arrayOfInt1.length; n3++) {
          if (arrayOfInt1[n3] == n1) {
            n2 = n3;
            break;
          }
        }
        n = n2;
        if ((n < 0) || (cacheImages[n] == null)) {
          n = -1;
        }
      }
      if (n >= 0) {
        localGraphics1.drawImage(cacheImages[n], i, j1, 0);
      } else {
        int i3 = palette[this.colorIndex] | 0xFF000000;
        int i4 = 0;
        // each glyph row is a bitmask, lowest bit is the leftmost pixel
        for (int i5 = k; i5 < k + this.fontSize; i5++) {
          int i6 = this.use16Bit ? this.glyphBitsShort[i5] : this.glyphBitsInt[i5];
          for (int i7 = 0; i7 < this.fontSize; i7++) {
            this.pixelBuffer[(i4 + i7)] = ((i6 & 1 << i7) != 0 ? i3 : 0);
          }
          i4 += this.fontSize;
        }
        int[] arrayOfInt2 = this.pixelBuffer;
        int i5 = this.fontSize;
        int i6;
        // The effect runs before the outline, so the outline also surrounds pixels the effect
        // added.
        if (paramInt3 > 0) {
          GlyphEffect.apply(this.pixelBuffer, this.fontSize, this.fontSize, i3, paramInt3);
        }
        if (paramInt4 > -1) {
          OutlineRenderer.drawOutline(this.pixelBuffer, this.fontSize, paramInt4);
          // The outlined image is fontSize+2 wide with a 1-pixel border, so the glyph lands one
          // pixel right and down of x,y.
          arrayOfInt2 = OutlineRenderer.buffer;
          i5 = OutlineRenderer.bufferSize;
        }
        Image localImage = Image.createRGBImage(arrayOfInt2, i5, i5, true);

        i6 = k / this.fontSize;

        int i9 = 0;
        Image localImage1 = localImage;
        int i10 = i6;
        BitmapFont local = this;
        if ((cacheImages != null) && (cacheKeys != null)) {
          i9 = cacheIndex;
          if (cacheImages[i9] != null)
            cacheImages[i9] = null;
          // Same key as the lookup, e.g. color 1, size 12, glyph 5 gives 0x010C0005.
          cacheKeys[i9] = ((local.colorIndex & 0xFF) << 24 | (local.fontSize & 0xFF) << 16 | i10 & 0xFFFF);
          cacheImages[i9] = localImage1;
          // Ring buffer of 50 slots; the oldest entry is overwritten.
          cacheIndex = (cacheIndex + 1) % 50;
        }

        localGraphics1.drawImage(localImage, i, j1, 0);
      }
    } catch (Exception localException) {
    }
    // The advance is returned even if drawing threw.
    i1 = getCharWidth(paramChar);
    return i1;
  }

  /**
   * Writes the widest line into textWidth and the total height into textHeight. A negative start
   * means 0, and a negative end means the string length.
   */
  final void measureLines(String paramString, int paramInt1, int paramInt2)
  {
    textWidth = 0;
    textHeight = 0;

    int i = 0;

    int i1 = paramInt1 >= 0 ? paramInt1 : 0;
    int j = paramInt2 >= 0 ? paramInt2 : paramString.length();

    for (int k = i1; k < j; k++) {
      char c1 = paramString.charAt(k);
      // A backslash plus 0-4 is a color escape and takes no width.
      if ((paramString.charAt(k) == '\\') && (k + 1 < j) && ((paramString.charAt(k + 1) == '4') || (paramString.charAt(k + 1) == '3') || (paramString.charAt(k + 1) == '2') || (paramString.charAt(k + 1) == '0') || (paramString.charAt(k + 1) == '1')))
      {
        k++;
      }
      else if (c1 == ' ') {
        i += getCharWidth((char)c1); } else {
        if (c1 == '\n') {
          if (i > textWidth) {
            textWidth = i;
          }
          i = 0;
          textHeight += this.fontSize + this.spacing[1];
        } else {
          i += getCharWidth((char)c1);
          if (extraSpacing)
            i++; }
      }
    }
    if (i > textWidth) textWidth = i;
    textHeight += this.fontSize + this.spacing[1];
  }

  final void drawString(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    drawText(paramGraphics, paramString, paramInt1, paramInt2, paramInt3, false);
  }

  final int getFontSize() {
    return this.fontSize;
  }

  final void drawText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean) {
    if (paramString == null) {
      return;
    }
    extraSpacing = paramBoolean;
    measureLines(paramString, Sprite.substringStart, Sprite.substringEnd);
    // The anchor bits match Graphics RIGHT, HCENTER, BOTTOM and VCENTER.
    if ((paramInt3 & 0x8) != 0)
      paramInt1 -= textWidth;
    else if ((paramInt3 & 0x1) != 0) {
      paramInt1 -= (textWidth >> 1);
    }
    if ((paramInt3 & 0x20) != 0)
      paramInt2 -= textHeight;
    else if ((paramInt3 & 0x2) != 0) {
      paramInt2 -= (textHeight >> 1);
      paramInt2 += 4;
    }
    int i = Sprite.substringStart >= 0 ? Sprite.substringStart : 0;
    int j = Sprite.substringEnd >= 0 ? Sprite.substringEnd : paramString.length();
    // each line starts at the left edge of the block
    int lineX = paramInt1;

    for (int k = i; k < j; k++) {
      // Control characters other than newline are skipped.
      while ((k < j) && (paramString.charAt(k) < ' ') && (paramString.charAt(k) != '\n'))
      {
        k++;
      }
      if (k >= j) {
        break;
      }
      // "\0".."\4" selects the palette color
      if ((paramString.charAt(k) == '\\') && (k + 1 < j) && (paramString.charAt(k + 1) >= '0') && (paramString.charAt(k + 1) <= '4'))
      {
        this.colorIndex = (paramString.charAt(k + 1) - '0');
        k++;
      } else {
        if (paramString.charAt(k) == '\n')
        {
          paramInt1 = lineX;
          paramInt2 += this.fontSize + 2;
        }
        char c1 = paramString.charAt(k);

        if (c1 != '\n')
          paramInt1 += drawChar(paramGraphics, c1, paramInt1, paramInt2 - 3, 0, -1);
        if (paramBoolean)
          extraSpacing = false; 
      }
    }
  }

  /**
   * Draws each newline-separated line with its own anchor and returns the block height.
   */
  final int drawMultilineText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 0;
    int j = paramString.length();
    // Holds at most 149 newlines plus the end position.
    int[] arrayOfInt1 = new int[150];
    for (int k = 0; k < j; k++) {
      if (paramString.charAt(k) == '\n')
        arrayOfInt1[(i++)] = k;
    }
    arrayOfInt1[(i++)] = j;
    int k = this.spacing[1] + 2;
    // E.g. fontSize 12 and spacing[1] 2 give a gap of 4, so 3 lines give 36 + 8 = 44.
    int m = this.fontSize * i + k * (i - 1);
    if ((paramInt3 & 0x20) != 0) {
      paramInt2 -= m;
    } else if ((paramInt3 & 0x2) != 0) {
      paramInt2 -= (m >> 1);
      paramInt2 += 4;
    }
    // Keeps the horizontal anchor bits and forces TOP, because each line's y is already computed.
    paramInt3 = 0x10 | paramInt3 & 0xD;
    for (int n = 0; n < i; n++) {
      Sprite.substringStart = n > 0 ? arrayOfInt1[(n - 1)] + 1 : 0;
      Sprite.substringEnd = arrayOfInt1[n];

      drawString(paramGraphics, paramString, paramInt1, paramInt2 + n * (this.fontSize + k), paramInt3);
    }
    // Reset so later drawString calls cover the whole string.
    Sprite.substringStart = -1;
    Sprite.substringEnd = -1;
    return m;
  }
}
