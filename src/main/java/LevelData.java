/**
 * Per-track tables for the six tracks.
 */
final class LevelData
{
    /**
     * tracks[t][0]: the track's events as string ids; 79..83 select the event type.
     * tracks[t][1]: { time limit in seconds (event type 1), time allowed in seconds (event type 2),
     * unused, number of events cleared (saved) }.
     * tracks[t][2]: { target time in seconds }.
     */
    static int[][][] tracks = new int[6][][];
    /**
     * challengeTexts[gameMode] = { intro, win, lose } string ids of the race section; -1 means none.
     * An event's intro is its event id (79..83), which the race section holds as its rules.
     */
    static int[][] challengeTexts = { { -1, -1, -1 }, { 80, 318, 319 }, { 81, 318, 319 }, { 83, 318, 319 }, { 82, 318, 319 } };

    static {
        for (int t = 0; t < tracks.length; t++) {
            tracks[t] = new int[][] { { 79, 80, 81, 82, 83 }, { 40, 60, 0, 0 }, { 50 } };
        }
    }
}
