import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 19: the exit of a level: the tally with its rank, the save, the next level; after the last
 * level the unlock messages and the ending. The levels with something in the way (2's block, 6's
 * guard) are played from their start to the exit. Then the rule the rank follows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    @BeforeClass
    public static void start() throws Exception {
        LevelPlay.toMainMenu(false);
    }

    @AfterClass
    public static void restore() throws Throwable {
        LevelPlay.restoreSave();
    }

    @Test
    public void a_theExitTalliesRanksAndSavesThenAKeyLoadsTheNextLevel() throws Exception {
        LevelPlay.playLevel(0, 0);
        byte[] save = (byte[]) Phone.get("saveData");
        // Byte 0 is the rank of level 0 on difficulty 0 (slot level * 5 + difficulty); cleared so
        // the new rank counts as a best.
        save[0] = 0;
        // Byte 45 counts the levels unlocked; the exit must raise it from 1 to 2.
        save[45] = 1;
        save[190] = 0;
        LevelPlay.walkTo(1800, 40000);
        assertEquals(6, Phone.get("gameMode"));
        Phone.waitPast("cursorIndex", 20, 3000);
        int rank = save[0];
        assertTrue("rank " + rank, rank >= 1 && rank <= 3);
        assertEquals(true, Phone.get("newBest"));
        assertEquals(2, save[45]);
        assertEquals(1, save[190]);
        // Bytes 100..101, high byte first, must hold something above zero after the tally.
        assertTrue(((save[100] & 0xFF) << 8 | save[101] & 0xFF) > 0);
        // The save is stored as record 1 of this store, and it must match the data in memory.
        RecordStore store = RecordStore.openRecordStore("/SC5.save", false);
        byte[] stored = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(rank, stored[0]);
        assertEquals(2, stored[45]);
        LevelPlay.key(53);
        assertEquals(216, Phone.get("cursorIndex"));
        LevelPlay.key(56);
        // 8 leads to the loading screen (state 6) of the next level.
        Phone.waitFor("screenState", 6, 3000);
        assertEquals(1, Phone.get("activeLevel"));
        // level 2 from its start: its block, pushed to the right wall, leaves the exit in reach
        LevelPlay.startPlay();
        LevelPlay.walkTo(1800, 40000);
        assertEquals(6, Phone.get("gameMode"));
        // Object type 67 is the block, and it must end up past x 1600.
        assertTrue((Integer) NewGameTest.field(NewGameTest.objectOf(67), "posX") > 1600);
    }

    // The last level on Normal, with 24 gems saved from the others (the bonus needs 26): its exit
    // unlocks the next difficulty and, with its 3 gems, the bonus; the difficulty message, the
    // ending, the credits and the bonus message come one after another, then the main menu.
    @Test
    public void c_afterTheLastLevelTheUnlockMessagesAndTheEndingLeadToTheMainMenu() throws Exception {
        LevelPlay.toMainMenu(false);
        byte[] save = (byte[]) Phone.get("saveData");
        save[47] = 0;
        save[50] = 0;
        // Three gems for each of the 8 earlier levels makes 24, so the last level's 3 bring the
        // total to 26 or more.
        for (int level = 0; level < 8; level++) {
            save[55 + 9 + level] = 3;
        }
        LevelPlay.playLevel(8, 1);
        LevelPlay.walkTo(1800, 40000);
        assertEquals(6, Phone.get("gameMode"));
        Phone.waitPast("cursorIndex", 1, 3000);
        LevelPlay.key(53);
        LevelPlay.key(56);
        Phone.waitFor("screenState", 13, 3000);
        assertEquals(16, Phone.get("mode"));
        // Byte 47 becomes 2, the next difficulty unlocked.
        assertEquals(2, save[47]);
        LevelPlay.key(-6);
        Phone.waitFor("mode", 15, 3000);
        LevelPlay.key(53);
        Phone.waitFor("mode", 24, 3000);
        LevelPlay.key(-7);
        Phone.waitFor("mode", 25, 3000);
        // Byte 50 holds 26 once the bonus is unlocked.
        assertEquals(26, save[50]);
        LevelPlay.key(53);
        Phone.waitFor("mode", 4, 3000);
        assertEquals(0, Phone.get("drawState"));
    }

    // Level 6 from its start: the thing on the way is picked up by touch, thrown ahead with 5 it
    // lands before the guard, which turns and walks to it; a jump as it turns takes the player
    // over it (no catch while it walks), and on to the exit.
    @Test
    public void d_level6sGuardIsPassedByThrowingSomethingBeforeItAndJumpingAsItTurns() throws Exception {
        LevelPlay.toMainMenu(false);
        LevelPlay.playLevel(5, 0);
        LevelPlay.walkTo(1040, 30000);
        // Holds right through the pick-up, the throw and the jump; the finally releases it even if
        // the wait fails.
        LevelPlay.press(54);
        waitForX(1096);
        LevelPlay.key(53);
        // 5 throws at x 1096, and 2 jumps at x 1180 as the guard turns.
        waitForX(1180);
        LevelPlay.key(50);
        try {
            Phone.waitFor("gameMode", 6, 15000);
        } finally {
            LevelPlay.release(54);
        }
    }

    private static void waitForX(int x) throws Exception {
        // Also stops once play ends, so a catch cannot keep the loop waiting for an x that never
        // comes.
        while ((Integer) LevelPlay.player("posX") < x && (Integer) Phone.get("gameMode") == 1) {
            Thread.sleep(5);
        }
    }

    // Rank 3, 2 or 1 by the highest of the three thresholds of the level and difficulty the total
    // reaches, else 0; the first frame of the tally works it out from the table of counts.
    @Test
    public void b_theRankIsTheCountOfThresholdsTheTotalReaches() throws Throwable {
        if ((Integer) Phone.get("screenState") == 6) {
            LevelPlay.startPlay();
        } else if ((Integer) Phone.get("screenState") != 7) {
            LevelPlay.toMainMenu(false);
            LevelPlay.playLevel(0, 0);
        }
        // Five difficulties per level in the save's rank bytes.
        int slot = (Integer) Phone.get("activeLevel") * 5 + (Integer) Phone.get("difficulty");
        // Three thresholds per difficulty and 15 per level: for level index 0 on difficulty 1,
        // thresholds 3..5.
        int first = (Integer) LevelPlay.call("mapLevelIndex", Phone.get("activeLevel")) * 15
                + (Integer) Phone.get("difficulty") * 3;
        short[] limits = (short[]) Phone.get("levelData2");
        assertTrue(limits[first] < limits[first + 1] && limits[first + 1] < limits[first + 2]);
        for (int k = 0; k < 3; k++) {
            // totals are made in steps of 10
            int reached = (limits[first + k] + 9) / 10 * 10;
            assertEquals(k + 1, rankFor(slot, reached));
            assertEquals(k, rankFor(slot, reached - 10));
        }
        // Far past the top threshold the rank is still 3.
        assertEquals(3, rankFor(slot, limits[first + 2] + 2000));
    }

    /**
     * The rank the tally saves for a total (a multiple of 10) made of stopped guards (200 each)
     * and the time (8000 less 10 a second), the other rows 0.
     */
    private static int rankFor(int slot, int total) throws Exception {
        int[][] rows = (int[][]) Phone.get("levelStats");
        for (int[] row : rows) {
            row[0] = 0;
        }
        // Enough guards that the time needs no more than 8000. A total of 9240 gives (1240 + 199)
        // / 200 = 7 guards (1400).
        rows[0][0] = Math.max(0, (total - 8000 + 199) / 200);
        // The time then makes up the rest: (8000 + 1400 - 9240) / 10 = 16 s, and 8000 - 160 + 1400
        // = 9240.
        rows[9][0] = (8000 + rows[0][0] * 200 - total) / 10;
        Phone.set("pickupCount", 0);
        byte[] save = (byte[]) Phone.get("saveData");
        // -1 marks the slot as not written yet.
        save[slot] = -1;
        for (int tries = 0; save[slot] == -1 && tries < 20; tries++) {
            // Each try starts the tally over at its first frame, for up to 20 × 150 ms = 3 s.
            Phone.set("cursorIndex", 0);
            Phone.set("gameMode", 6);
            Thread.sleep(150);
        }
        Phone.set("gameMode", 1);
        return save[slot];
    }
}
