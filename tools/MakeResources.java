import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into src/main/resources: the packs "1" (font), "2" (tracks),
 * "3" (strings), "4" (images and two kinds of sprites), "5" (sprites 0-30), "6" (cars), "7" (sounds)
 * and the splash images logo.png, m.png and w.png. The art is blank placeholder art in flat colours.
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources
{
    static final Path OUT = Path.of("src/main/resources");
    /** Module colour that takes the palette's colour. */
    static final int T = -1;
    static final int[][] ANIM0 = { { 0, 0 } };

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        write("1", pack(font(), new Buf().s16(0, 2, 0, 6).bytes(), new Buf().s16(0, 2, 0, 6).bytes()));
        List<byte[]> tracks = new ArrayList<>();
        for (int t = 0; t < 6; t++) {
            tracks.add(track(t));
        }
        write("2", pack(tracks.toArray(new byte[0][])));
        write("3", pack(strings(MENU, RACE), strings(RACE, MENU), LOADING.getBytes(StandardCharsets.UTF_8)));
        write("4", pack(images()));
        write("5", pack(sprites()));
        write("6", pack(cars()));
        write("7", pack(wav(0, 300), wav(0, 500), wav(0, 500), wav(0, 500), wav(0, 500), wav(880, 300), wav(220, 300),
                wav(1000, 40), wav(0, 100), wav(660, 250), wav(440, 150), wav(880, 300)));
        write("m.png", image(160, 80, 0xC02020, 1));
        write("w.png", image(160, 80, 0x2040A0, 1));
        write("logo.png", image(120, 60, 0xE0B040, 1));
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    /** Big-endian writer; little-endian only for the WAV headers. */
    static final class Buf extends ByteArrayOutputStream
    {
        Buf u8(int... v) {
            for (int x : v) {
                write(x);
            }
            return this;
        }

        Buf s16(int... v) {
            for (int x : v) {
                u8(x >> 8, x);
            }
            return this;
        }

        Buf u32(int v) {
            return s16(v >>> 16, v);
        }

        Buf rgb(int... v) {
            for (int c : v) {
                u8(c >> 16, c >> 8, c);
            }
            return this;
        }

        Buf le(int v, int n) {
            for (int i = 0; i < n; i++) {
                write(v >> 8 * i);
            }
            return this;
        }

        Buf add(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Buf add(String ascii) {
            return add(ascii.getBytes(StandardCharsets.US_ASCII));
        }

        byte[] bytes() {
            return toByteArray();
        }
    }

    /** u16 count, u32 offset[count + 1] from the end of the table, then the entries (null: empty). */
    static byte[] pack(byte[]... entries) {
        Buf b = new Buf().s16(entries.length).u32(0);
        int off = 0;
        for (byte[] e : entries) {
            b.u32(off += e == null ? 0 : e.length);
        }
        for (byte[] e : entries) {
            b.add(e == null ? new byte[0] : e);
        }
        return b.bytes();
    }

    // ---------------------------------------------------------------------------------- font

    /** 5x7 glyphs of ' ' .. '~', five column bytes each, bit 0 the top row. */
    static final String GLYPHS = "0000000000" + "00005F0000" + "0007000700" + "147F147F14" + "242A7F2A12"
            + "2313086462" + "3649552250" + "0005030000" + "001C224100" + "0041221C00" + "082A1C2A08" + "08083E0808"
            + "0050300000" + "0808080808" + "0060600000" + "2010080402" + "3E5149453E" + "00427F4000" + "4261514946"
            + "2141454B31" + "1814127F10" + "2745454539" + "3C4A494930" + "0171090503" + "3649494936" + "064949291E"
            + "0036360000" + "0056360000" + "0008142241" + "1414141414" + "4122140800" + "0201510906" + "324979413E"
            + "7E1111117E" + "7F49494936" + "3E41414122" + "7F4141221C" + "7F49494941" + "7F09090101" + "3E41415132"
            + "7F0808087F" + "00417F4100" + "2040413F01" + "7F08142241" + "7F40404040" + "7F0204027F" + "7F0408107F"
            + "3E4141413E" + "7F09090906" + "3E4151215E" + "7F09192946" + "4649494931" + "01017F0101" + "3F4040403F"
            + "1F2040201F" + "7F2018207F" + "6314081463" + "0304780403" + "6151494543" + "00007F4141" + "0204081020"
            + "41417F0000" + "0402010204" + "4040404040" + "0001020400" + "2054545478" + "7F48444438" + "3844444420"
            + "384444487F" + "3854545418" + "087E090102" + "081454543C" + "7F08040478" + "00447D4000" + "2040443D00"
            + "007F102844" + "00417F4000" + "7C04180478" + "7C08040478" + "3844444438" + "7C14141408" + "081414187C"
            + "7C08040408" + "4854545420" + "043F444020" + "3C4040207C" + "1C2040201C" + "3C4030403C" + "4428102844"
            + "0C5050503C" + "4464544C44" + "0008364100" + "00007F0000" + "0041360800" + "1008081008";
    /** The non-ASCII characters the code draws with the font: the rank prefix and the question mark. */
    static final String CJK = "\u7b2c\uff1f";

    static int column(char ch, int c) {
        int i = (ch - 32) * 10 + c * 2;
        return Integer.parseInt(GLYPHS.substring(i, i + 2), 16);
    }

    /** BitmapFont.loadFont blob: fixed width 6, 10x10 cells, row bit i = column i. */
    static byte[] font() {
        StringBuilder chars = new StringBuilder();
        for (char c = ' '; c <= '~'; c++) {
            chars.append(c);
        }
        chars.append(CJK);
        Buf b = new Buf().u8(1, 1).u32(10).u8(6).u32(chars.length());
        for (int i = 0; i < chars.length(); i++) {
            b.s16(chars.charAt(i));
        }
        for (int i = 0; i < chars.length(); i++) {
            char ch = chars.charAt(i);
            int[] rows = new int[10];
            // the rank prefix reads as '#' ("#1 place!" on the results screen)
            char g = ch == '\u7b2c' ? '#' : ch > '~' ? '?' : ch;
            int shift = ch == '\uff1f' ? 2 : 0;
            for (int c = 0; c < 5; c++) {
                for (int r = 0; r < 7; r++) {
                    if ((column(g, c) >> r & 1) != 0) {
                        rows[r + 1] |= 1 << c + shift;
                    }
                }
            }
            b.s16(rows);
        }
        return b.bytes();
    }

    // ---------------------------------------------------------------------------------- strings

    /**
     * Section 0, read in the menus (state 3 and the menu loader). "id|text"; \s is a trailing space.
     * An id neither section uses gets its number; one only the other section uses gets that text.
     * Help pages (111-125) are drawn with drawString, which lays out only one line well: one line each.
     */
    static final String MENU = """
            0|Select
            1|OK
            2|Back
            3|Yes
            4|No
            5|Turn the sound on?
            6| on
            7| off
            8|Sound:
            9|Reset money and career
            10|Reset all progress
            11|Options
            13|Help
            14|Cr
            17| mph
            18|Press 5
            19|Quit the game?
            20|Exit
            21|Main menu
            22|Career
            23|Quick race
            24|Credits
            25|Options
            31|Career
            32|Tracks
            33|Random event
            34|Rewards
            35|Garage
            37|Garage
            38|Year
            39|Weight
            40|Top speed
            41|Engine
            42|0-100 km/h
            43|0-60 mph
            44|Gearbox
            45| kg
            46| km/h
            47|V
            48| s
            49|-speed
            50|Select a track
            51|Track 3
            52|Track 5
            53|Track 2
            54|Track 6
            55|Track 1
            56|Track 4
            57|New car: %s0
            58|New track: %s0
            59|Select a car
            60|Results
            61|Place
            62|Time
            64|Total
            65|Unlocked!
            66|Race again?
            67| place!
            68| place
            69| place
            70|Car 4
            71|Car 3
            72|Car 5
            73|Car 6
            74|Car 1
            75|Car 2
            76|Up/down: colour
            77|Loading...
            79|Race
            80|Time trial
            81|Countdown
            82|Duel
            83|Elimination
            84|Locked
            85|Top scorer
            86|Clean driver
            87|Lap record
            88|Bonus hunter
            89|Event master
            90|World tour
            92|Champion
            93|Track cleared
            94|Speed king
            95|Winner
            96|Runner-up
            97|Podium
            98|Score 60 points in a career race.
            99|Finish 5 career races.
            100|Set a new best lap.
            101|Earn the special bonus.
            102|Win the last event of a track.
            103|Clear all six tracks.
            105|Earn every other reward.
            106|Clear every event of a track.
            107|Beat the target time on all six tracks.
            108|Win a race.
            109|Finish a race second.
            110|Finish a race third.
            111|Race on six tracks.
            112|Quick race: any track.
            113|Career: win events.
            114|Steer: 4/6, left/right.
            115|Brake: 8 or down.
            116|Nitro: 5, 2, up or fire.
            117|View: press 0.
            118|Pause: left soft key.
            119|Walls and fences hurt.
            120|Race: finish top three.
            121|Time trial: beat clock.
            122|Countdown: before zero.
            123|Duel: beat your rival.
            124|Elimination: be first.
            125|Buy cars in the garage.
            127|Credits
            129|Version
            149|Logo
            302|Select an event
            304|Money:\s
            305|Not owned
            306|Buy this car?
            307|Not enough money
            308|You have cleared every track. Well done!
            310|Best lap:\s
            311|Metric units:\s
            313|Bonus 1
            314|Bonus 2
            315|Bonus 3
            316|Finish bonus
            317|New event:
            """;
    /** Section 1, read during a race (race loader step 1 until the race is left). */
    static final String RACE = """
            0|Paused
            1|Sound:
            2|Resume
            4|Help
            5|Restart
            6|Quit race
            7|Exit game
            8| off
            9| on
            10|Are you sure?
            11|No
            12|Yes
            13|Select
            14|Back
            16|Steer: 4, 6, left, right. Brake: 8, down. Nitro: 5, 2, up, fire. View: 0.
            17|Time
            18|Lap
            19|You lost. Try again?
            20|Speed
            21|Top
            22|km/h
            23|mph
            24|1st place!
            25|2nd place!
            26|3rd place!
            27|4th place
            28|You lost
            29|Race over
            30|Position up!
            38| pts
            42|Pos
            43|Nitro
            44|Press 5
            48|Hurry up!
            79|Finish in the top three.
            80|Finish the lap before the time runs out.
            81|Reach the finish before the clock reaches zero.
            82|Beat your rival to the line.
            83|The last car drops out each lap. Finish first.
            318|Event won!
            319|Event failed.
            """;
    static final String LOADING = "Loading.\nTip: press 0 in a race to change the camera view.";

    static Map<Integer, String> parse(String table) {
        Map<Integer, String> m = new TreeMap<>();
        for (String line : table.split("\n")) {
            int bar = line.indexOf('|');
            m.put(Integer.valueOf(line.substring(0, bar)), line.substring(bar + 1));
        }
        return m;
    }

    /** u16 count; count x { u16 byteLength; UTF-8 }, ids 0..320. */
    static byte[] strings(String own, String other) {
        Map<Integer, String> ownTexts = parse(own);
        Map<Integer, String> otherTexts = parse(other);
        Buf out = new Buf().s16(321);
        for (int id = 0; id <= 320; id++) {
            String s = ownTexts.getOrDefault(id, otherTexts.get(id));
            if (s == null) {
                s = id >= 127 && id <= 300 ? "Credits line " + id : String.valueOf(id);
            }
            for (char c : s.toCharArray()) {
                if (c < ' ' || c > '~') {
                    throw new IllegalStateException("no glyph for string " + id);
                }
            }
            byte[] u = s.getBytes(StandardCharsets.UTF_8);
            out.s16(u.length).add(u);
        }
        return out.bytes();
    }

    // ---------------------------------------------------------------------------------- art

    static int darker(int c) {
        return c >> 1 & 0x7F7F7F;
    }

    /**
     * Paints a w x h block at x, y in colour c. Looks: 0 flat, 1 with a darker window (car roof),
     * 2 window and red brake lights, 3-6 arrow right/left/up/down, 7 hollow box, 8 hills; ' ' and up
     * that character at twice the font size.
     */
    static void paint(Graphics2D g, int x, int y, int w, int h, int c, int look) {
        g.setColor(new Color(c));
        int r = x + w;
        int b = y + h;
        int cx = x + w / 2;
        int cy = y + h / 2;
        switch (look) {
            case 0, 1, 2 -> {
                g.fillRect(x, y, w, h);
                if (look > 0) {
                    g.setColor(new Color(darker(c)));
                    g.fillRect(x + w / 6, y + h / 8, w * 2 / 3, h * 3 / 8);
                }
                if (look == 2) {
                    g.setColor(Color.RED);
                    g.fillRect(x, y + h * 5 / 8, w / 5, h / 5);
                    g.fillRect(r - w / 5, y + h * 5 / 8, w / 5, h / 5);
                }
            }
            case 3 -> g.fillPolygon(new int[] { x, r, x }, new int[] { y, cy, b }, 3);
            case 4 -> g.fillPolygon(new int[] { r, x, r }, new int[] { y, cy, b }, 3);
            case 5 -> g.fillPolygon(new int[] { x, cx, r }, new int[] { b, y, b }, 3);
            case 6 -> g.fillPolygon(new int[] { x, cx, r }, new int[] { y, b, y }, 3);
            case 7 -> {
                g.fillRect(x, y, w, 2);
                g.fillRect(x, b - 2, w, 2);
                g.fillRect(x, y, 2, h);
                g.fillRect(r - 2, y, 2, h);
            }
            case 8 -> {
                for (int i = 0; i < w; i += 48) {
                    g.fillPolygon(new int[] { x + i, x + i + 24, x + i + 48 }, new int[] { b, y + h / 4, b }, 3);
                }
                g.fillRect(x, y + h * 3 / 4, w, h - h * 3 / 4);
            }
            default -> {
                for (int col = 0; col < 5; col++) {
                    for (int row = 0; row < 7; row++) {
                        if ((column((char) look, col) >> row & 1) != 0) {
                            g.fillRect(x + col * 2, y + row * 2, 2, 2);
                        }
                    }
                }
            }
        }
    }

    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A w x h PNG painted with (colour, look) layers in turn. */
    static byte[] image(int w, int h, int... layers) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < layers.length; i += 2) {
            paint(img.createGraphics(), 0, 0, w, h, layers[i], layers[i + 1]);
        }
        return png(img);
    }

    /**
     * A sprite entry: one sheet per palette colour, the modules side by side. A module is {w, h, dx,
     * dy, colour (T: the palette's), look}; frame f shows module map[f] (module f when map is null)
     * with its top left at dx, dy from the anchor. anims: {frame, duration, frame, duration, ...}.
     */
    static byte[] sprite(int[] pal, int[][] mods, int[] map, int[][] anims) {
        int sw = 0;
        int sh = 1;
        for (int[] m : mods) {
            sw += m[0];
            sh = Math.max(sh, m[1]);
        }
        Buf b = new Buf().u8(pal.length);
        for (int p : pal) {
            BufferedImage img = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            int x = 0;
            for (int[] m : mods) {
                paint(img.createGraphics(), x, 0, m[0], m[1], m[4] == T ? p : m[4], m[5]);
                x += m[0];
            }
            byte[] png = png(img);
            b.s16(png.length).add(png);
        }
        b.s16(mods.length);
        int x = 0;
        for (int[] m : mods) {
            b.s16(x, 0, m[0], m[1]);
            x += m[0];
        }
        int frames = map == null ? mods.length : map.length;
        b.s16(frames);
        for (int f = 0; f < frames; f++) {
            int m = map == null ? f : map[f];
            b.u8(1).s16(m, mods[m][2], mods[m][3]).u8(0);
        }
        b.s16(anims.length);
        for (int[] a : anims) {
            b.u8(a.length / 2);
            for (int i = 0; i < a.length; i += 2) {
                b.s16(a[i]).u8(a[i + 1]);
            }
        }
        return b.bytes();
    }

    /** A one-frame sprite. */
    static byte[] box(int colour, int w, int h, int dx, int dy, int look) {
        return sprite(new int[] { colour }, new int[][] { { w, h, dx, dy, T, look } }, null, ANIM0);
    }

    /** Car frames: 0 the menu view, 1 the race view, 2 braking; animation 1 brakes, 2 drives. */
    static byte[] car(int... colours) {
        return sprite(colours, new int[][] { { 96, 40, -48, -40, T, 1 }, { 56, 28, -28, -28, T, 1 }, { 56, 28, -28, -28, T, 2 } },
                null, new int[][] { { 0, 0 }, { 2, 0 }, { 1, 0 } });
    }

    /** Per car 0..5: sprite id (GameCanvas characterTable) and paint colours (GameCanvas colorTable). */
    static final int[] CAR_SPRITES = { 13, 15, 12, 11, 16, 14 };
    static final int[][] CAR_COLOURS = { { 16711697, 15262681, 15578386 }, { 12595248, 16776960, 2171301, 16777215, 5251280, 2105376 },
            { 11141120, 0, 16776960 }, { 16711697, 15262681, 1319234, 28834, 15578386, 0, 3353380, 7678262 },
            { 11141120, 15262681, 28834, 1319234, 15578386, 0, 3353380, 7678262 },
            { 11141120, 15262681, 2678976, 1319234, 15578386, 3353380, 0, 7678262 } };

    /** "/5": sprite entry n = sprite id n; ids nothing draws get an 8x8 box. */
    static byte[][] sprites() {
        byte[][] s = new byte[31][];
        for (int c = 0; c < 6; c++) {
            s[CAR_SPRITES[c]] = car(CAR_COLOURS[c]);
        }
        // the opponent on the road: frame 1 drives, 2 brakes
        s[2] = sprite(new int[] { 0x2040C0 }, new int[][] { { 8, 8, -4, -8, T, 0 }, { 56, 28, -28, -28, T, 1 }, { 56, 28, -28, -28, T, 2 } },
                null, ANIM0);
        s[3] = box(0xFFE040, 12, 12, -6, -12, 0);
        // the car shadow is module 8 (recoloured by the race loader), shown by frame 1
        int[][] shadow = new int[9][];
        Arrays.fill(shadow, new int[] { 4, 4, 0, 0, T, 0 });
        shadow[8] = new int[] { 60, 12, -30, -6, T, 0 };
        s[4] = sprite(new int[] { 0x202020 }, shadow, new int[] { 0, 8 }, ANIM0);
        s[5] = box(0xE08020, 40, 60, -20, -60, 1);
        s[18] = box(0x202020, 40, 8, -20, -4, 0);
        // race icons: countdown lights 0-3 (0-2 are also the trophies, 2 the gold), banner 6
        s[20] = sprite(new int[] { 0 }, new int[][] { { 32, 32, -16, -16, 0xB8733A, 1 }, { 32, 32, -16, -16, 0xC0C0C0, 1 },
                { 32, 32, -16, -16, 0xFFD700, 1 }, { 32, 32, -16, -16, 0x20C040, 1 }, { 100, 8, -50, -4, 0xA82830, 0 },
                { 160, 16, -80, -8, 0xA82830, 0 }, { 200, 24, -100, -12, 0xA82830, 0 } }, null, new int[][] { { 6, 1, 5, 1, 4, 1 } });
        // career menu icons 0-3; palette 1 marks the rows not selected
        s[21] = sprite(new int[] { 0xFFE060, 0x808080 }, new int[][] { { 20, 20, 0, 0, T, 1 }, { 20, 20, 0, 0, T, 3 },
                { 20, 20, 0, 0, T, 5 }, { 20, 20, 0, 0, T, 7 } }, null, ANIM0);
        // menu chrome: 0-4 background pieces, 14 lock; the main menu icons 5, 6, 9-12 are modules
        // 12-17, the range the menu loader prepares in palette 1 (the highlight); the car menu sets
        // palette 2 and leaves it set, so it looks like palette 0
        int[][] chrome = new int[18][];
        Arrays.fill(chrome, new int[] { 4, 4, 0, 0, 0x511E2D, 0 });
        chrome[0] = new int[] { 200, 190, -100, -90, 0x6A2E3C, 0 };
        chrome[1] = new int[] { 240, 40, -120, 0, 0x301018, 0 };
        chrome[2] = new int[] { 240, 44, -120, 0, 0x301018, 0 };
        chrome[3] = new int[] { 160, 4, -80, 44, 0xE0B040, 0 };
        chrome[4] = new int[] { 240, 16, -120, -16, 0x301018, 0 };
        chrome[8] = new int[] { 16, 16, -8, -8, 0xC0C0C0, 7 };
        int[] iconLooks = { 3, 1, 7, 5, 6, 4 };
        for (int i = 0; i < 6; i++) {
            chrome[12 + i] = new int[] { 20, 20, 0, -10, T, iconLooks[i] };
        }
        s[22] = sprite(new int[] { 0xE0B040, 0xFFFFFF, 0xE0B040 }, chrome, new int[] { 0, 1, 2, 3, 4, 12, 13, 5, 6, 14, 15, 16, 17, 7, 8 },
                ANIM0);
        int[][] trackIcons = new int[6][];
        for (int t = 0; t < 6; t++) {
            trackIcons[t] = new int[] { 40, 30, -20, 0, THEMES[t][1], 1 };
        }
        s[23] = sprite(new int[] { 0 }, trackIcons, null, ANIM0);
        // UI: 2/3 left and 6/7 right cursors, 8 HUD logo, 9 arrow, 10/11 soft keys, 12/13 list
        // arrows, 14 selection bar
        s[24] = sprite(new int[] { 0 }, new int[][] { { 8, 8, 0, 0, 0x808080, 0 }, { 8, 8, 0, 0, 0x808080, 0 },
                { 8, 12, 0, 0, 0xFFE040, 4 }, { 8, 12, 0, 0, 0xFFFFFF, 4 }, { 8, 8, 0, 0, 0x808080, 0 }, { 8, 8, 0, 0, 0x808080, 0 },
                { 8, 12, 0, 0, 0xFFE040, 3 }, { 8, 12, 0, 0, 0xFFFFFF, 3 }, { 40, 12, 0, -12, 0xC02020, 1 },
                { 8, 12, 0, -6, 0xFFE040, 3 }, { 52, 18, -52, -18, 0xA82830, 0 }, { 52, 18, 0, -18, 0xA82830, 0 },
                { 12, 8, -6, 0, 0xFFE040, 5 }, { 12, 8, -6, 0, 0xFFE040, 6 }, { 200, 20, -100, 0, 0x8A2030, 0 } }, null, ANIM0);
        // reward icons; 23 is the locked one
        int[][] rewards = new int[24][];
        for (int i = 0; i < 24; i++) {
            rewards[i] = new int[] { 24, 24, -12, -12, i == 23 ? 0x606060 : THEMES[i % 6][6], i == 23 ? 7 : 1 };
        }
        s[25] = sprite(new int[] { 0 }, rewards, null, ANIM0);
        s[26] = box(0xC02020, 114, 30, 0, 0, 1);
        // gauge: 0 its back, 1 the fill (palette 0 empty, 1 low, 2 full enough)
        s[28] = sprite(new int[] { 0x404040, 0xE02020, 0x20C020 }, new int[][] { { 64, 6, 0, 8, 0x909090, 0 }, { 64, 6, 0, 8, T, 0 } },
                null, ANIM0);
        s[29] = sprite(new int[] { 0 }, hud(), null, new int[][] { { 18, 2, 19, 2 } });
        for (int i = 0; i < 31; i++) {
            if (s[i] == null) {
                s[i] = box(0x808080, 8, 8, -4, -8, 0);
            }
        }
        return s;
    }

    /**
     * Race HUD frames: 0-9 digits, 11-17 gears 1-7 and 23 neutral, 18/19 the speed light, 20 speed
     * dial, 24 time panel, 25 lap panel, 26-33 racer totals 1-8 (26 + rivals), 34 '/', 35 dialog
     * header.
     */
    static int[][] hud() {
        int[][] m = new int[36][];
        Arrays.fill(m, new int[] { 1, 1, 0, 0, 0, 0 });
        for (int i = 0; i < 10; i++) {
            // 4 pixels left of the anchor: the speed digits stay inside the box the HUD clears
            m[i] = new int[] { 10, 14, -4, 0, 0xFFFFFF, '0' + i };
        }
        for (int i = 0; i < 8; i++) {
            m[26 + i] = new int[] { 10, 14, 0, 0, 0xFFFFFF, '1' + i };
            m[i == 0 ? 23 : 10 + i] = new int[] { 10, 14, 0, 0, 0xFFE040, i == 0 ? 'N' : '0' + i };
        }
        m[18] = new int[] { 6, 6, 0, 0, 0xFF8020, 0 };
        m[19] = new int[] { 6, 6, 0, 0, 0x402010, 0 };
        // the dial reaches the right edge, so each redraw clears the gear under it, and leaves the
        // unit label left of it
        m[20] = new int[] { 98, 44, 6, 0, 0x303030, 0 };
        m[24] = new int[] { 110, 16, 0, 0, 0x303030, 0 };
        m[25] = new int[] { 110, 16, 0, 14, 0x303030, 0 };
        m[34] = new int[] { 10, 14, -4, 0, 0xFFFFFF, '/' };
        m[35] = new int[] { 164, 16, -82, -8, 0xA82830, 0 };
        return m;
    }

    /**
     * "/4": 0 a small image, 1 the loading sprite, 2-7 track backgrounds, 8-13 track backdrop
     * sprites, 14/15 road textures, 23-28 track pictures, 29 car menu header, 30 track map.
     */
    static byte[][] images() {
        byte[][] e = new byte[31][];
        e[0] = image(8, 8, 0x808080, 0);
        // the title screen (state 18 draws it at 120, 120): it covers the whole screen, so the
        // "press a key" text under it blinks
        e[1] = box(0x6A2E3C, 240, 320, -120, -120, 1);
        int[] pictures = { 26, 25, 23, 27, 24, 28 };
        for (int t = 0; t < 6; t++) {
            int[] th = THEMES[t];
            e[2 + t] = image(240, 64, th[0], 0, darker(th[6]) | 0x404040, 8);
            e[8 + t] = sprite(new int[] { th[6] }, new int[][] { { 240, 32, -120, 0, T, 8 } }, null, ANIM0);
            e[pictures[t]] = image(130, 60, th[0], 0, th[1], 8);
        }
        e[14] = texture(0xFFFFFF, 0x686868, true);
        e[15] = texture(0xD02020, 0x606060, false);
        e[29] = image(240, 96, 0x402030, 0);
        e[30] = image(240, 130, 0x2A5A2A, 0);
        return e;
    }

    /** 64x16 road texture: texel 0 the road edge, 63 the middle (the game mirrors it). */
    static byte[] texture(int edge, int asphalt, boolean lines) {
        BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        paint(g, 0, 0, 64, 16, asphalt, 0);
        paint(g, 0, 0, 4, 16, edge, 0);
        if (lines) {
            paint(g, 21, 0, 2, 16, 0xFFFFFF, 0);
            paint(g, 62, 0, 2, 16, 0xFFFFFF, 0);
        }
        return png(img);
    }

    // ---------------------------------------------------------------------------------- tracks

    /**
     * Per track: sky (also the top HUD bar), ground even, ground odd, fog, wall even, wall odd,
     * hills; curve size and hill size in degrees per segment; road half width.
     */
    static final int[][] THEMES = { { 0x3070C0, 0x2E8B2E, 0x267A26, 0x90A8C0, 0x808080, 0x707070, 0x4A6A3A, 5, 4, 400 },
            { 0x4080D0, 0xC8A860, 0xB89850, 0xD0C0A0, 0xA07050, 0x906040, 0xA07848, 6, 3, 450 },
            { 0x6080A0, 0xE0E8F0, 0xD0D8E0, 0xC0C8D0, 0x9098A0, 0x808890, 0x8090A0, 7, 5, 380 },
            { 0x102040, 0x305030, 0x284828, 0x304050, 0x505060, 0x404050, 0x203040, 8, 4, 420 },
            { 0x5080B0, 0x8A7A30, 0x7A6A28, 0xB0A080, 0x906040, 0x805030, 0x806030, 6, 6, 400 },
            { 0x2080E0, 0x3AA050, 0x329048, 0xA0C8E0, 0x708090, 0x607080, 0x306040, 9, 5, 440 } };
    /** Terrain kinds and roadside decor kinds of the sections. */
    static final int WALLS = 1, RAILS = 2, TUNNEL = 3, NARROW = 4, BILLBOARDS = 1, TREES = 2, LAMPS = 3;
    /**
     * Sections: segments, curve (times the track's curve size), hill (one rise and fall), terrain,
     * decor. The first stays at the start; the others are rotated by the track number.
     */
    static final int[][] SECTIONS = { { 10, 0, 0, 0, BILLBOARDS }, { 8, 1, 0, 0, TREES }, { 10, 0, 1, 0, 0 }, { 8, -1, 0, WALLS, 0 },
            { 6, 0, 0, RAILS, 0 }, { 6, 0, 0, TUNNEL, 0 }, { 10, 1, 0, 0, LAMPS }, { 6, 0, 0, NARROW, 0 }, { 8, -1, 1, 0, TREES } };
    /** Laps of the five event records (LevelData's events 79, 80, 81, 82, 83). */
    static final int[] LAPS = { 2, 1, 2, 2, 3 };

    /** Track record t, read by GameCanvas advancePhase case 15 (events) and loadRaceStep case 3. */
    static byte[] track(int t) {
        int[] th = THEMES[t];
        int rhw = th[9];
        Buf packed = new Buf();
        Buf objects = new Buf();
        Buf terrain = new Buf();
        int segmentCount = 0;
        for (int n = 0; n < SECTIONS.length; n++) {
            int[] sec = SECTIONS[n == 0 ? 0 : 1 + (n - 1 + t) % (SECTIONS.length - 1)];
            for (int i = 0; i < sec[0]; i++, segmentCount++) {
                int curve = sec[1] * th[7] * (t % 2 == 0 ? 1 : -1);
                int slope = sec[2] == 0 ? 0 : (int) Math.round(th[8] * Math.sin(2 * Math.PI * i / sec[0]));
                boolean last = i == sec[0] - 1;
                int fence = sec[3] == NARROW ? 0x04 : 0;
                packed.s16((curve & 31) << 11 | (slope & 31) << 6 | fence);
                int object = switch (sec[4]) {
                    case BILLBOARDS -> i % 4 == 1 ? 0x2000 | i / 4 % 2 | (i % 8 == 1 ? 0 : 0x800) : 0;
                    case TREES -> i % 2 == 0 ? 0x3000 | (i % 4 == 0 ? 0 : 0x800) : 0;
                    case LAMPS -> i % 3 == 0 ? 0x3001 | (i % 6 == 0 ? 0 : 0x800) : 0;
                    default -> 0;
                };
                // the crest of a hill: a respawn moves on past it
                if (object == 0 && sec[2] != 0 && (i == sec[0] / 2 - 1 || i == sec[0] / 2)) {
                    object = 0x8000;
                }
                objects.s16(object);
                terrain.u8(switch (sec[3]) {
                    case WALLS -> 0x83 | (last ? 0x20 : 0);
                    case RAILS -> 0x40 | (last ? 0x20 : 0);
                    case TUNNEL -> i == 0 ? 0xD0 : 0xC0;
                    default -> 0;
                });
            }
        }
        Buf b = new Buf().u8(LAPS.length);
        for (int s = 0; s < LAPS.length; s++) {
            // type, three race parameters, alternative lists, laps, 3 unknown, AI pace, 32 bytes,
            // no 5-byte entries, then the object overrides (the first event: one per segment, 0 = none)
            b.u8(0).s16(120, 0, 0).u8(0, LAPS[s], 0).s16(0).u8(0, 60).add(new byte[32]).u8(0).s16(s == 0 ? segmentCount : 0);
            b.add(new byte[s == 0 ? 2 * segmentCount : 0]);
        }
        // background image, backdrop sprite, their y, their parallax divisors, sky, 3 unused
        b.u8(2 + t, 8 + t, 100, 130, 128, 64).rgb(th[0], 0);
        // fog colours: wide strips, narrow strips and ground, scenery; fog start depth
        b.rgb(th[3], th[3], th[3]).s16(2048);
        // road textures, texture row scale, narrow-strip and wide-strip tint widths (22..838: none wide)
        b.u8(14, 15).s16(64, 60, 1000);
        // ground beside the road, 3 unused, road half width, road depth, speed line colours
        b.rgb(th[1], th[2], 0).s16(rhw, 1024).rgb(0xFFFFFF, 0xFFD040);
        // 3 lanes, all open; bottom HUD panel, car shadow, no decoration
        b.u8(0x37).rgb(0x202020, 0x181818).u8(255);
        // gantry colours (lower/upper even, lower/upper odd, posts), beam height, crossbar, post width
        b.rgb(0x505050, 0x404040, 0x606060, 0x484848, 0x303030).s16(600, 200, 40);
        // side walls even/odd; billboard distance from the road, front/left darkening, right lightening
        b.rgb(th[4], th[5]).s16(150).u8(40, 100, 60);
        // billboards: colour, width, height
        b.u8(2).rgb(0xD03030).s16(300, 250).rgb(0x3060D0).s16(200, 320);
        // object types: sprite, frame, shadow sprite, shadow frame, width, height
        b.s16(1).u8(5, 0, 18, 0).s16(200, 300);
        // shapes: a tree (trunk, crown) and a lamp post (post, arm, lamp), right of the road
        b.s16(2);
        b.u8(0, 4, 0, 0x70, 0x48, 0x20, 1).s16(rhw + 250, 0, 50, 250).u8(0, 0x20, 0x80, 0x30, 2)
                .s16(rhw + 125, 200, rhw + 425, 200, rhw + 275, 700);
        b.u8(0, 5, 0, 0x90, 0x90, 0x90, 1).s16(rhw + 100, 0, 20, 500).u8(3).s16(rhw + 110, 500, rhw - 30, 500)
                .u8(0, 0xFF, 0xE0, 0x60, 1).s16(rhw - 50, 470, 40, 30);
        // roadside props (guard rails on both sides): distance from the road, sides, colours
        b.s16(1).s16(120).u8(3).rgb(0xE0E0E0, 0xD03030);
        // no placements, 1 unused byte, then the segments
        b.s16(0).u8(0).s16(segmentCount).add(packed.bytes()).add(objects.bytes()).add(terrain.bytes());
        return b.bytes();
    }

    // ---------------------------------------------------------------------------------- cars

    /** Per car: top speed in km/h and gears, as the car menu shows them (GameCanvas statValues). */
    static final int[][] CARS = { { 270, 4 }, { 320, 5 }, { 325, 6 }, { 315, 6 }, { 315, 7 }, { 325, 7 } };

    /** "/6" record c, read by GameCanvas readCarRecord and the menu loader. */
    static byte[][] cars() {
        byte[][] r = new byte[6][];
        for (int c = 0; c < 6; c++) {
            int top = CARS[c][0];
            int gears = CARS[c][1];
            // sprite id, unused, two values, four speeds (the second the top speed), gear top speeds
            Buf b = new Buf().u8(CAR_SPRITES[c], 0).s16(100, 40, 100, top, 100, 100).u8(gears - 1);
            for (int g = 1; g < gears; g++) {
                b.s16(top * g / gears);
            }
            // 11 stats, six empty chunks, chunk count, empty trailing list
            r[c] = b.u8(80, 60, 12, 5, 5, 5, 5, 5, 20, 1, 1).u8(0, 0, 0, 0, 0, 0).u8(0, 0).bytes();
        }
        return r;
    }

    // ---------------------------------------------------------------------------------- sounds

    /** A WAV file: 8-bit mono PCM at 8000 Hz, a sine tone of hz (0: silence) lasting ms. */
    static byte[] wav(int hz, int ms) {
        int n = 8 * ms;
        Buf b = new Buf().add("RIFF").le(36 + n, 4).add("WAVEfmt ").le(16, 4).le(1, 2).le(1, 2).le(8000, 4).le(8000, 4).le(1, 2)
                .le(8, 2).add("data").le(n, 4);
        for (int i = 0; i < n; i++) {
            b.u8(128 + (int) Math.round(40 * Math.sin(2 * Math.PI * hz * i / 8000)));
        }
        return b.bytes();
    }
}
