import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 18: a failure message (the lock's wrong cell, level 4, after its checkpoint) waits for 5 and
 * play resumes from the checkpoint, also after a time-out (level 8); game over (level 6's guard)
 * asks to try again: yes retries, no goes to the menus.
 */
public class FailTest {
    @BeforeClass
    public static void start() throws Exception {
        LevelPlay.toMainMenu(false);
    }

    @AfterClass
    public static void restore() throws Throwable {
        LevelPlay.restoreSave();
    }

    @Test
    public void aFailureMessageWaitsFor5ThenPlayResumesAtTheCheckpoint() throws Exception {
        // Each test starts from the main menu (mode 4) and gets back there if an earlier test left
        // it elsewhere.
        if ((Integer) Phone.get("mode") != 4) {
            LevelPlay.toMainMenu(false);
        }
        LevelPlay.playLevel(3, 0);
        // x 880 is past the checkpoint at 768..832, so the failure must send the player back.
        LevelPlay.walkTo(880, 20000);
        int passed = (Integer) LevelPlay.player("posX");
        LevelPlay.key(53);
        // puzzleStage 1 means the lock's cells can be picked.
        Phone.waitFor("puzzleStage", 1, 2000);
        // one cell below the marked one is wrong
        LevelPlay.key((Integer) Phone.get("lockTarget") == 1 ? 50 : 56);
        LevelPlay.key(53);
        Phone.waitFor("gameMode", 5, 2000);
        // 72 is the failure message.
        assertEquals(72, Phone.get("messageId"));
        // A second later the message is still up, since only 5 dismisses it.
        Thread.sleep(1000);
        assertEquals(5, Phone.get("gameMode"));
        LevelPlay.key(53);
        Phone.waitFor("gameMode", 1, 2000);
        // Gives play a few frames, so a 5 that reached play would show.
        Thread.sleep(300);
        // the 5 that retried does not act in play (the lock on screen would open again)
        assertTrue("the lock opened again", (Integer) Phone.get("puzzleId") <= 0);
        int x = (Integer) LevelPlay.player("posX");
        assertTrue("back at the checkpoint (x 768..832), not at " + x + " (level start 140, failed at " + passed + ")",
                x >= 768 && x <= 832);
        assertEquals(7, Phone.get("screenState"));
    }

    // Level 8's time limit runs out past its checkpoint: 5 resumes play there, on a clock started
    // again, not into the same time-out.
    @Test
    public void aTimeOutPastTheCheckpointResumesThereOnAClockStartedAgain() throws Exception {
        if ((Integer) Phone.get("mode") != 4) {
            LevelPlay.toMainMenu(false);
        }
        LevelPlay.playLevel(7, 0);
        LevelPlay.walkTo(900, 20000);
        // Puts the clock past level 8's limit.
        Phone.set("elapsedMillis", 151000L);
        Phone.waitFor("gameMode", 5, 2000);
        // 70 is the time-out message.
        assertEquals(70, Phone.get("messageId"));
        LevelPlay.key(53);
        Phone.waitFor("gameMode", 1, 2000);
        Thread.sleep(500);
        assertEquals(1, Phone.get("gameMode"));
        int x = (Integer) LevelPlay.player("posX");
        assertTrue("back at the checkpoint (x 768..832), not at " + x, x >= 768 && x <= 832);
        // A clock started again reads only a few seconds.
        assertTrue((Long) Phone.get("elapsedMillis") < 5000);
    }

    @Test
    public void gameOverYesRetriesAndNoGoesToTheMenus() throws Exception {
        if ((Integer) Phone.get("mode") != 4) {
            LevelPlay.toMainMenu(false);
        }
        LevelPlay.playLevel(5, 0);
        Thread.sleep(300);
        // Taken at the level start, to compare with the retry's view.
        int[] wall = leftWall();
        caught();
        LevelPlay.key(53);
        Phone.waitFor("gameMode", 1, 3000);
        assertEquals(7, Phone.get("screenState"));
        // The retry restores all 3 hit points.
        assertEquals(3, LevelPlay.player("hitPoints"));
        // the retry's camera jumps back to the start: the level's left wall is drawn there again
        Thread.sleep(300);
        assertArrayEquals("the left wall after the retry", wall, leftWall());
        caught();
        // The right soft key answers no.
        LevelPlay.key(-7);
        // Screen state 3 is the menus, and mode 1 is the one they open on.
        Phone.waitFor("screenState", 3, 10000);
        assertEquals(1, Phone.get("mode"));
    }

    /** The screen's first tile column, a line across it in play. */
    private static int[] leftWall() throws Exception {
        // A 32-pixel row at y 150.
        return MenuTest.screen().getRGB(0, 150, 32, 1, null, 0, 32);
    }

    /** Walks into the guard: game over, and its question after the fade. */
    private static void caught() throws Exception {
        // walkTo stops once gameMode leaves 1, so the guard's catch ends the walk before x 1700.
        LevelPlay.walkTo(1700, 25000);
        assertEquals(3, Phone.get("gameMode"));
        assertEquals(0, LevelPlay.player("hitPoints"));
        // cursorIndex passes 46 once the fade ends and the question shows.
        Phone.waitPast("cursorIndex", 46, 5000);
    }
}
