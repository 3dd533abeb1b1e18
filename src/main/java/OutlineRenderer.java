final class OutlineRenderer
{
  static int[] buffer;
  static int bufferSize;
  private static int outlineColor = -16777216;

  public static void drawOutline(int[] paramArrayOfInt, int paramInt1, int paramInt2) {
    int i = 0;
    if (buffer == null) {
      // Sized only on the first call, so every caller must pass the same glyph size.
      buffer = new int[(bufferSize = paramInt1 + 2) * bufferSize];
    }
    for (i = 0; i < buffer.length; i++) {
      buffer[i] = 0;
    }
    int j = 0;
    // Start one row and column in, so that neighbour writes stay inside the border.
    int k = bufferSize + 1;
    for (int m = 0; m < paramInt1; m++) {
      for (int n = 0; n < paramInt1; n++) {
        if (paramArrayOfInt[(j + n)] != 0) {
          buffer[(k + n)] = paramArrayOfInt[(j + n)];
          // Mode 4 outlines all four sides; modes 0-3 cast one diagonal shadow pixel each.
          if (paramInt2 == 4) {
            setOutlinePixel(k + n - 1);
            setOutlinePixel(k + n + 1);
            setOutlinePixel(k + n - bufferSize);
            setOutlinePixel(k + n + bufferSize);
          }
          else if (paramInt2 == 0) {
            setOutlinePixel(k + n + bufferSize + 1);
          }
          else if (paramInt2 == 1) {
            setOutlinePixel(k + n + bufferSize - 1);
          }
          else if (paramInt2 == 2) {
            setOutlinePixel(k + n - bufferSize - 1);
          }
          else if (paramInt2 == 3) {
            setOutlinePixel(k + n - bufferSize + 1);
          }
        }
      }
      j += paramInt1;
      k += bufferSize;
    }
  }

  private static void setOutlinePixel(int paramInt) {
    // Writes only onto fully transparent pixels, so glyph pixels already copied are never covered.
    if ((buffer[paramInt] & 0xFF000000) == 0)
      buffer[paramInt] = outlineColor;
  }
}
