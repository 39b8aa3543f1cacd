/**
 * Per-level tables: the bonus-mode music track, and the chunk pack each level's scripts load.
 */
final class Assets {
    /**
     * Indexed by level, nine entries; every level plays sound id 10 in bonus mode.
     */
    static int[] bonusMusic = { 10, 10, 10, 10, 10, 10, 10, 10, 10 };
    static String[] levelResources = { "/L", "/L", "/L", "/L", "/L", "/L", "/L", "/L", "/L" };
}
