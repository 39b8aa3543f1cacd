/**
 * Music tracks (sound ids 0..11): the background music of each of the nine levels, and the
 * tracks that give way to the level music when they end.
 */
final class SoundTable {
    /**
     * Indexed by level; levels 8 and 9 reuse tracks 0 and 1.
     */
    static int[] levelMusic = { 0, 1, 2, 3, 4, 5, 6, 0, 1 };
    /**
     * A single entry, track 10.
     */
    static int[] jingles = { 10 };
}
