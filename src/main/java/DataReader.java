import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Resources, text, sound and small helpers.
 * A pack ("/1" .. "/7") is big-endian: u16 count, u32 offset[count + 1] counted from the first byte
 * after this table, then the entries; entry i is [offset[i], offset[i + 1]). A string table entry
 * is u16 count, then count x { u16 byteLength; UTF-8 bytes }. Sound n is entry n of "/7", a WAV file.
 */
final class DataReader implements PlayerListener
{
    // the open pack: its entries and the read position in them
    private static byte[] pack;
    private static int[] offsets;
    private static int pos;
    // the block buffer (slot 0, the only one); bufferSize is its length
    private static byte[] block;
    static int bufferSize;
    // strings of the last loaded section
    private static String[] strings;

    // The game plays everything on channel 0.
    private static final int CHANNELS = 1;
    private static final int PREPARED = 1, PLAYING = 2, PAUSED = 3;
    private static byte[][] sounds;
    private static Player[] players = new Player[CHANNELS];
    // per channel: the sound id last prepared or played on it
    static int[] channelSounds = new int[CHANNELS];
    // per channel: 0 (idle or finished), PREPARED, PLAYING or PAUSED
    private static int[] modes = new int[CHANNELS];
    private static int[] loops = new int[CHANNELS];
    private static int[] volumes = new int[CHANNELS];
    private static final DataReader listener = new DataReader();

    // cos * 4096 for 2048 steps per turn: the road code reads [a] as the cosine and [512 - a] as the sine
    static final short[] cosTable = new short[2048];
    private static final Random random = new Random();
    // what is left of the countdown; -1 before it starts
    private static int countdownLeft = -1;

    static {
        for (int i = 0; i < 2048; i++) {
            cosTable[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    // Reads the whole pack into memory; it replaces the open one.
    static void openResource(String path) {
        closeResource();
        try {
            DataInputStream in = new DataInputStream(DataReader.class.getResourceAsStream(path));
            int[] table = new int[in.readUnsignedShort() + 1];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readInt();
            }
            byte[] data = new byte[table[table.length - 1]];
            in.readFully(data);
            in.close();
            offsets = table;
            pack = data;
        } catch (Exception e) {
        }
    }

    static void closeResource() {
        pack = null;
        offsets = null;
        pos = 0;
    }

    static void seek(int entry) {
        pos = offsets[entry];
    }

    static int readUnsignedByte() {
        return pack[pos++] & 0xFF;
    }

    static int readShort() {
        return (short) ((pack[pos++] & 0xFF) << 8 | pack[pos++] & 0xFF);
    }

    static void read(byte[] dst, int off, int len) {
        System.arraycopy(pack, pos, dst, off, len);
        pos += len;
    }

    static void skip(int n) {
        pos += n;
    }

    static Image loadImage(int entry) {
        return Image.createImage(pack, offsets[entry], offsets[entry + 1] - offsets[entry]);
    }

    // Copies entry, or length bytes of it from offset (-1, -1: the whole entry), into the block buffer.
    static void loadBlock(int entry, int offset, int length) {
        seek(entry);
        if (offset > 0) {
            pos += offset;
        }
        if (length < 0) {
            length = offsets[entry + 1] - pos;
        }
        read(block = new byte[bufferSize = length], 0, length);
    }

    static void loadBlock(int entry) {
        loadBlock(entry, -1, -1);
    }

    // The block buffer from offset to its end; it stays readable after the pack is closed.
    static byte[] readBlock(int offset) {
        return readBlock(offset, bufferSize - offset);
    }

    static byte[] readBlock(int offset, int length) {
        byte[] b = new byte[length];
        System.arraycopy(block, offset, b, 0, length);
        return b;
    }

    static void clearSlot(int slot) {
        block = null;
        bufferSize = 0;
    }

    // A sprite's entry is its id.
    static int spriteIndex(int spriteId) {
        return spriteId;
    }

    // Loads string table section (entry section of the open "/3"); it replaces the strings held.
    static void loadStrings(int section) {
        seek(section);
        String[] table = new String[readShort() & 0xFFFF];
        for (int i = 0; i < table.length; i++) {
            int len = readShort() & 0xFFFF;
            table[i] = utf8(pack, pos, len);
            pos += len;
        }
        strings = table;
    }

    static void releaseSection(int section) {
        strings = null;
    }

    // An id outside the loaded table (a missing id is -1) gives "".
    static String getString(int id) {
        return strings != null && id >= 0 && id < strings.length ? strings[id] : "";
    }

    static String getString(byte[] utf8) {
        return utf8(utf8, 0, utf8.length);
    }

    static byte[] readBytes(int id) {
        try {
            return getString(id).getBytes("UTF-8");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static String utf8(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Frees what no loader still holds: the block buffer and the players of finished sounds.
    static void releaseAll() {
        clearSlot(0);
        for (int ch = 0; ch < CHANNELS; ch++) {
            if (modes[ch] == 0) {
                stopSound(ch);
            }
        }
    }

    static void setSoundParams(int count, int volume) {
        sounds = new byte[count][];
        for (int ch = 0; ch < CHANNELS; ch++) {
            volumes[ch] = volume;
        }
    }

    // Keeps sound soundId (entry soundId of the open "/7").
    static void loadEntry(int soundId) {
        byte[] b = new byte[offsets[soundId + 1] - offsets[soundId]];
        seek(soundId);
        read(b, 0, b.length);
        sounds[soundId] = b;
    }

    static void unloadResource(int soundId) {
        sounds[soundId] = null;
    }

    // Creates and prefetches the player of soundId on channel, so playing it starts at once.
    // Without an audio device the channel stays empty and the game goes on silent.
    static void prepare(int soundId, int channel) {
        stopSound(channel);
        channelSounds[channel] = soundId;
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[soundId]), "audio/x-wav");
            p.addPlayerListener(listener);
            p.realize();
            p.prefetch();
            players[channel] = p;
            modes[channel] = PREPARED;
            applyVolume(channel);
        } catch (Exception e) {
        }
    }

    static void unloadBank(int channel) {
        stopSound(channel);
    }

    /**
     * Plays soundId on channel, once (loop 1) or endlessly (loop 0). Returns false only when the
     * sound is not loaded: with the sound off or no audio device there is nothing to wait for.
     */
    static boolean playSound(int soundId, int channel, int loop) {
        if (sounds[soundId] == null) {
            return false;
        }
        if (volumes[channel] == 0) {
            return true;
        }
        if (modes[channel] != PREPARED || channelSounds[channel] != soundId) {
            prepare(soundId, channel);
        }
        loops[channel] = loop;
        Player p = players[channel];
        if (p != null) {
            try {
                // set first: a short sound may end before start() returns
                modes[channel] = PLAYING;
                if (loop == 0) {
                    p.setLoopCount(-1);
                }
                p.start();
            } catch (Exception e) {
                stopSound(channel);
            }
        }
        return true;
    }

    public void playerUpdate(Player p, String event, Object data) {
        // An endless loop posts END_OF_MEDIA on each pass, so only a sound played once ends here.
        for (int ch = 0; ch < CHANNELS; ch++) {
            if (p == players[ch] && loops[ch] != 0 && END_OF_MEDIA.equals(event)) {
                modes[ch] = 0;
            }
        }
    }

    static boolean isPlaying(int channel) {
        return modes[channel] == PLAYING;
    }

    static void stopSound(int channel) {
        Player p = players[channel];
        players[channel] = null;
        modes[channel] = 0;
        try {
            if (p != null) {
                p.close();
            }
        } catch (Exception e) {
        }
    }

    static void stopAll() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            stopSound(ch);
        }
    }

    // MicroEmulator's player closes itself when stopped, so resume starts the sound again.
    static void pause(int channel) {
        if (modes[channel] == PLAYING) {
            stopSound(channel);
            modes[channel] = PAUSED;
        }
    }

    static void resume(int channel) {
        if (modes[channel] == PAUSED) {
            modes[channel] = 0;
            playSound(channelSounds[channel], channel, loops[channel]);
        }
    }

    // volume 0..100; 0 is sound off and stops the channel
    static void setVolume(int channel, int volume) {
        volumes[channel] = volume;
        if (volume == 0) {
            stopSound(channel);
        } else {
            applyVolume(channel);
        }
    }

    private static void applyVolume(int channel) {
        try {
            VolumeControl vc = (VolumeControl) players[channel].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volumes[channel]);
            }
        } catch (Exception e) {
        }
    }

    static void onExit() {
        stopAll();
        closeResource();
    }

    // 12-bit fixed point: 4096 = 1.0; angles are 2048 per turn.
    static int sin(int angle) {
        return cosTable[512 - angle & 2047];
    }

    static int cos(int angle) {
        return cosTable[angle & 2047];
    }

    static int toFixed(int v) {
        return v << 12;
    }

    // the fraction v / n
    static int toFixed(int v, int n) {
        return (v << 12) / n;
    }

    static int fromFixed(int v) {
        return v >> 12;
    }

    static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    // a random number in lo .. hi - 1
    static int randomRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo);
    }

    // Starts at n on the first call, counts one down on each later call and stays at 0 when done.
    static int countdown(int n) {
        if (countdownLeft < 0) {
            countdownLeft = n;
        } else if (countdownLeft > 0) {
            countdownLeft--;
        }
        return countdownLeft;
    }

    // Fills the rectangle with colours going from rgbFrom at the top to rgbTo at the bottom.
    static void fillGradient(Graphics g, int x, int y, int w, int h, int rgbFrom, int rgbTo) {
        for (int i = 0; i < h; i++) {
            int c = 0;
            for (int s = 0; s <= 16; s += 8) {
                int a = rgbFrom >> s & 0xFF;
                c |= a + ((rgbTo >> s & 0xFF) - a) * i / h << s;
            }
            g.setColor(c);
            g.fillRect(x, y + i, w, 1);
        }
    }

    // Sizes are drawn for the fixed 240x320 screen, so they stay as they are.
    static int scaleSize(int px) {
        return px;
    }
}
