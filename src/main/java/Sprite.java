import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A packed sprite: palettes (colour variants of one sheet), modules (rectangles of the sheet),
 * frames (modules placed around the frame's anchor) and animations (frames with durations).
 * Sprite entry, big-endian, read from the open pack:
 *   u8 P;  P x { u16 len; len bytes of PNG }                           one sheet per palette
 *   u16 M; M x { s16 x; s16 y; s16 w; s16 h }                          modules
 *   u16 F; F x { u8 n; n x { u16 module; s16 dx; s16 dy; u8 flags } }  frames, flags bit 0 = mirror
 *   u16 A; A x { u8 n; n x { u16 frame; u8 duration } }                animations, duration 0 = hold
 * Also holds the substring range that BitmapFont draws and measures.
 */
final class Sprite
{
    /**
     * Flip flags (bit 0 horizontal, bit 1 vertical) to drawRegion transforms: TRANS_NONE,
     * TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180.
     */
    static int[] transforms = { 0, 2, 1, 3 };
    /** Shared 120x120 ARGB scratch buffer, set by the loaders. */
    static int[] pixelBuffer;
    /** First character and end (exclusive) BitmapFont works on; -1 means the whole string. */
    static int substringStart = -1;
    static int substringEnd = -1;
    private static int[] bounds = new int[4];

    int paletteCount;
    /** The palette draw uses. */
    int palette;
    /** ARGB pixels of the modules the last prepareFrames decoded, framePixels[k] = module first + k. */
    int[][] framePixels;
    /** Per frame: module, dx, dy, flags for each of its modules; null until loaded. */
    short[][] frames;
    /** Per animation: frame, duration for each of its steps. */
    private short[][] animations;
    /** x, y, w, h per module. */
    private short[] modules;
    private Image[] sheets;
    /** Module images per palette, and the pixels prepared for them but not turned into images yet. */
    private Image[][] images;
    private int[][][] pending;

    void setPalette(int p) {
        palette = p;
    }

    /**
     * Loads the sprite from entry `palette` of the open pack while it has no data yet. After that,
     * decodes modules first..last (last -1: to the end) of the palette into framePixels for the next
     * createImages. copyPalette: the callers pass -1 only (no copy).
     */
    void prepareFrames(int palette, int first, int last, int copyPalette) {
        if (frames == null) {
            load(palette);
            return;
        }
        if (last < 0) {
            last = (modules.length >> 2) - 1;
        }
        framePixels = new int[last - first + 1][];
        for (int m = first; m <= last; m++) {
            int w = modules[(m << 2) + 2];
            int h = modules[(m << 2) + 3];
            int[] pixels = framePixels[m - first] = pending[palette][m] = new int[w * h];
            sheets[palette].getRGB(pixels, 0, w, modules[m << 2], modules[(m << 2) + 1], w, h);
        }
    }

    /** Turns everything prepared since the last call into module images. */
    void createImages() {
        for (int p = 0; p < paletteCount; p++) {
            for (int m = 0; m < pending[p].length; m++) {
                if (pending[p][m] != null) {
                    images[p][m] = Image.createRGBImage(pending[p][m], modules[(m << 2) + 2], modules[(m << 2) + 3], true);
                    pending[p][m] = null;
                }
            }
        }
        framePixels = null;
    }

    void release() {
        frames = null;
        animations = null;
        modules = null;
        sheets = null;
        images = null;
        pending = null;
        framePixels = null;
    }

    private void load(int entry) {
        DataReader.seek(entry);
        sheets = new Image[paletteCount = DataReader.readUnsignedByte()];
        for (int p = 0; p < paletteCount; p++) {
            byte[] png = new byte[DataReader.readShort() & 0xffff];
            DataReader.read(png, 0, png.length);
            sheets[p] = Image.createImage(png, 0, png.length);
        }
        modules = new short[(DataReader.readShort() & 0xffff) << 2];
        for (int i = 0; i < modules.length; i++) {
            modules[i] = (short) DataReader.readShort();
        }
        short[][] parts = new short[DataReader.readShort() & 0xffff][];
        for (int f = 0; f < parts.length; f++) {
            short[] part = parts[f] = new short[DataReader.readUnsignedByte() << 2];
            for (int i = 0; i < part.length; i += 4) {
                part[i] = (short) DataReader.readShort();
                part[i + 1] = (short) DataReader.readShort();
                part[i + 2] = (short) DataReader.readShort();
                part[i + 3] = (short) DataReader.readUnsignedByte();
            }
        }
        animations = new short[DataReader.readShort() & 0xffff][];
        for (int a = 0; a < animations.length; a++) {
            short[] steps = animations[a] = new short[DataReader.readUnsignedByte() << 1];
            for (int i = 0; i < steps.length; i += 2) {
                steps[i] = (short) DataReader.readShort();
                steps[i + 1] = (short) DataReader.readUnsignedByte();
            }
        }
        images = new Image[paletteCount][modules.length >> 2];
        pending = new int[paletteCount][modules.length >> 2][];
        frames = parts;
    }

    /**
     * Draws frame `frame` in the current palette with its anchor at x, y; flags mirror the whole
     * frame around the anchor. A module without a built image is drawn straight from the sheet.
     */
    void draw(Graphics g, int frame, int x, int y, int flags) {
        place(g, null, frame, x, y, flags);
    }

    void drawAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int flags) {
        draw(g, getFrameIndex(anim, animFrame), x, y, flags);
    }

    /** Draws the first frame of animation `anim`. */
    void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
        draw(g, getFrameIndex(anim, 0), x, y, flags);
    }

    /** Writes left, top, right, bottom of frame `frame` drawn at x, y with flags into out. */
    void getBounds(int[] out, int frame, int x, int y, int flags) {
        out[0] = out[1] = Integer.MAX_VALUE;
        out[2] = out[3] = Integer.MIN_VALUE;
        place(null, out, frame, x, y, flags);
        if (out[0] > out[2]) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
        }
    }

    // draws the frame's modules on g, or grows out around them when g is null
    private void place(Graphics g, int[] out, int frame, int x, int y, int flags) {
        short[] part = frames[frame];
        for (int i = 0; i < part.length; i += 4) {
            int m = part[i] << 2;
            int w = modules[m + 2];
            int h = modules[m + 3];
            int px = (flags & 1) != 0 ? x - part[i + 1] - w : x + part[i + 1];
            int py = (flags & 2) != 0 ? y - part[i + 2] - h : y + part[i + 2];
            if (g == null) {
                out[0] = Math.min(out[0], px);
                out[1] = Math.min(out[1], py);
                out[2] = Math.max(out[2], px + w);
                out[3] = Math.max(out[3], py + h);
            } else {
                Image img = images[palette][part[i]];
                int sx = 0;
                int sy = 0;
                if (img == null) {
                    img = sheets[palette];
                    sx = modules[m];
                    sy = modules[m + 1];
                }
                g.drawRegion(img, sx, sy, w, h, transforms[(part[i + 3] ^ flags) & 3], px, py, 20);
            }
        }
    }

    int getFrameWidth(int frame) {
        getBounds(bounds, frame, 0, 0, 0);
        return bounds[2] - bounds[0];
    }

    int getFrameHeight(int frame) {
        getBounds(bounds, frame, 0, 0, 0);
        return bounds[3] - bounds[1];
    }

    /** Number of steps in animation `anim`. */
    int getFrameCount(int anim) {
        return animations[anim].length >> 1;
    }

    int getFrameIndex(int anim, int animFrame) {
        return animations[anim][animFrame << 1];
    }

    /** Ticks step `animFrame` of animation `anim` lasts; 0 holds it. */
    int frameDuration(int anim, int animFrame) {
        return animations[anim][(animFrame << 1) + 1];
    }
}
