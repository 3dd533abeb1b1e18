/**
 * Copies a square glyph into a shared buffer two pixels wider and taller, leaving a one-pixel
 * border. Around each non-zero pixel it marks opaque black: four orthogonal neighbours in mode 4,
 * or one diagonal neighbour in modes 0 to 3. Callers read buffer and bufferSize.
 */
final class OutlineRenderer
{
  static int[] buffer;
  static int bufferSize;
  private static int outlineColor = -16777216;

  public static void drawOutline(int[] pixels, int size, int mode) {
    int i = 0;
    if (buffer == null) {
      buffer = new int[(bufferSize = size + 2) * bufferSize];
    }
    for (i = 0; i < buffer.length; i++) {
      buffer[i] = 0;
    }
    int srcRow = 0;
    // Starting one row down and one column in keeps every neighbour index inside the buffer; the
    // buffer is sized on the first call only.
    int dstRow = bufferSize + 1;
    for (int row = 0; row < size; row++) {
      for (int col = 0; col < size; col++) {
        if (pixels[(srcRow + col)] != 0) {
          buffer[(dstRow + col)] = pixels[(srcRow + col)];
          if (mode == 4) {
            setOutlinePixel(dstRow + col - 1);
            setOutlinePixel(dstRow + col + 1);
            setOutlinePixel(dstRow + col - bufferSize);
            setOutlinePixel(dstRow + col + bufferSize);
          }
          else if (mode == 0) {
            setOutlinePixel(dstRow + col + bufferSize + 1);
          }
          else if (mode == 1) {
            setOutlinePixel(dstRow + col + bufferSize - 1);
          }
          else if (mode == 2) {
            setOutlinePixel(dstRow + col - bufferSize - 1);
          }
          else if (mode == 3) {
            setOutlinePixel(dstRow + col - bufferSize + 1);
          }
        }
      }
      srcRow += size;
      dstRow += bufferSize;
    }
  }

  private static void setOutlinePixel(int index) {
    // Only pixels with zero alpha take the outline color, so copied glyph pixels are kept.
    if ((buffer[index] & 0xFF000000) == 0)
      buffer[index] = outlineColor;
  }
}
