/**
 * Effects on a glyph's ARGB pixels, applied before its outline.
 */
final class GlyphEffect
{
    // Effect n > 0 widens every stroke n pixels to the right in color (a bold face).
    static void apply(int[] argb, int w, int h, int color, int effect) {
        for (int y = 0; y < h; y++) {
            // right to left, so added pixels are not widened again
            for (int x = w - 1; x >= 0; x--) {
                if (argb[y * w + x] != 0) {
                    for (int k = 1; k <= effect && x + k < w; k++) {
                        argb[y * w + x + k] = color;
                    }
                }
            }
        }
    }
}
