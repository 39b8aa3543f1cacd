import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Job 21, an interruption (MicroEmulator pausing and restarting the MIDlet, as its window's
 * minimise and restore do) and a portrait screen, then job 17, the pause menu, in level 8 (a
 * checkpoint at x 800), with sound on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Resolved in start, once toMainMenu has the game running; every call here passes 0.
     */
    private static MethodHandle isPlaying;

    @BeforeClass
    public static void start() throws Exception {
        // True answers the sound question yes, so the music these tests wait for plays.
        LevelPlay.toMainMenu(true);
        isPlaying = LevelPlay.method(LevelPlay.type("ResourceLoader"), "isPlaying", 1);
    }

    @AfterClass
    public static void restore() throws Throwable {
        // AfterClass runs even when a test fails, so the classes after this one start from the
        // restored save.
        LevelPlay.restoreSave();
    }

    @Test
    public void a_anInterruptionStopsTheMusicAndBringsItBackOrInPlayOpensThePauseMenu() throws Throwable {
        // the title music on the main menu
        waitForMusic(true);
        // Called straight on MicroEmulator's MIDletAccess, as a minimise of its window would.
        host().pauseApp();
        waitForMusic(false);
        // hidden, the music service starts nothing
        Thread.sleep(500);
        // Half a second for a restart of the music to show up; still false means the hide holds it
        // off.
        assertEquals(false, isPlaying.invoke(0));
        host().startApp();
        waitForMusic(true);
        // On the main menu a restore goes back to the menu (mode 4) and brings the music back.
        assertEquals(4, Phone.get("mode"));
        // the level music in play
        LevelPlay.playLevel(7, 0);
        waitForMusic(true);
        host().pauseApp();
        waitForMusic(false);
        // In play a restore does not resume: the pause menu (mode 19) opens and the music stays
        // off.
        host().startApp();
        Phone.waitFor("screenState", 8, 2000);
        assertEquals(19, Phone.get("mode"));
        assertEquals(false, isPlaying.invoke(0));
        // Only item 0, resume, brings the level music back.
        pauseItem(0);
        Phone.waitFor("screenState", 7, 2000);
        waitForMusic(true);
    }

    // Upright, a notice asks to turn the phone and the game stands still; turned back, the
    // interruption's hide and show run once: in play, the pause menu.
    @Test
    public void b_aPortraitScreenShowsTheRotateNoticeAndStopsTheGame() throws Throwable {
        // Also runs on its own: if play was left, level 8 (index 7) is entered afresh.
        if ((Integer) Phone.get("screenState") != 7) {
            LevelPlay.toMainMenu(true);
            LevelPlay.playLevel(7, 0);
        }
        DeviceDisplayImpl screen = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        try {
            // 360x640 is the landscape 640x360 turned upright.
            screen.setDisplayRectangle(new Rectangle(0, 0, 360, 640));
            LevelPlay.display().sizeChanged();
            Phone.waitFor("wasPortrait", true, 2000);
            // elapsedMillis unchanged across 500 ms shows the game clock stands still.
            long played = (Long) Phone.get("elapsedMillis");
            Thread.sleep(500);
            assertEquals(played, Phone.get("elapsedMillis"));
            assertEquals(7, Phone.get("screenState"));
        } finally {
            // In finally, so a failing assert does not leave the later tests on an upright screen.
            screen.setDisplayRectangle(new Rectangle(0, 0, 640, 360));
            LevelPlay.display().sizeChanged();
        }
        Phone.waitFor("wasPortrait", false, 2000);
        Phone.waitFor("screenState", 8, 2000);
        assertEquals(19, Phone.get("mode"));
        pauseItem(0);
        Phone.waitFor("screenState", 7, 2000);
    }

    // Resume, restart from the checkpoint, options (and back), restart the level, quit (confirmed)
    // to the title.
    @Test
    public void c_thePauseMenuResumesRestartsOpensOptionsAndQuits() throws Throwable {
        if ((Integer) Phone.get("screenState") != 7) {
            LevelPlay.toMainMenu(true);
            LevelPlay.playLevel(7, 0);
        }
        // Past 1000, beyond the checkpoint at 800, so a restart from it must move the player back.
        LevelPlay.walkTo(1000, 20000);
        pauseItem(0);
        Phone.waitFor("screenState", 7, 2000);
        assertEquals(1, Phone.get("gameMode"));
        assertTrue((Integer) LevelPlay.player("posX") >= 1000);

        pauseItem(2);
        Phone.waitFor("screenState", 7, 2000);
        Phone.waitFor("gameMode", 1, 2000);
        int x = (Integer) LevelPlay.player("posX");
        // 768..832 is the checkpoint's 800 give or take one 32-pixel tile.
        assertTrue("at the checkpoint (768..832): " + x, x >= 768 && x <= 832);

        pauseItem(3);
        Phone.waitFor("mode", 20, 2000);
        assertEquals(8, Phone.get("screenState"));
        // The right soft key backs out twice: options to the pause menu (19), then the menu to
        // play.
        LevelPlay.key(-7);
        Phone.waitFor("mode", 19, 2000);
        LevelPlay.key(-7);
        Phone.waitFor("screenState", 7, 2000);

        pauseItem(1);
        Phone.waitFor("screenState", 6, 3000);
        LevelPlay.startPlay();
        // Restarting the level puts the player back at its start x, 140.
        assertEquals(140, LevelPlay.player("posX"));

        pauseItem(5);
        Phone.waitFor("mode", 22, 2000);
        // the confirm opens on No
        LevelPlay.key(50);
        // 50 moves the cursor off No; 5 confirms, and the trip back to the title may take up to 10
        // s.
        LevelPlay.key(53);
        Phone.waitFor("screenState", 3, 10000);
        assertEquals(1, Phone.get("mode"));
    }

    /** In play: the left soft key opens the pause menu, where an item is chosen with 5. */
    private static void pauseItem(int item) throws Exception {
        // Only opens the menu from play; callers already in it, as after a restore, skip this.
        if ((Integer) Phone.get("screenState") == 7) {
            LevelPlay.key(-6);
            Phone.waitFor("screenState", 8, 2000);
        }
        assertEquals(19, Phone.get("mode"));
        // At most six presses of 8, so a cursor that never reaches the item ends in the assert,
        // not a hang.
        for (int i = 0; i < 6 && (Integer) Phone.get("cursorIndex") != item; i++) {
            LevelPlay.key(56);
        }
        assertEquals(item, Phone.get("cursorIndex"));
        LevelPlay.key(53);
    }

    /** MicroEmulator's own hold on the MIDlet: its window's minimise and restore call these. */
    private static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(Phone.midlet);
    }

    private static void waitForMusic(boolean playing) throws Throwable {
        // Up to 3 s for the music to change; the assert then reports whatever it is.
        long end = System.currentTimeMillis() + 3000;
        while ((boolean) isPlaying.invoke(0) != playing && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(playing, (boolean) isPlaying.invoke(0));
    }
}
