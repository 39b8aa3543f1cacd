import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 12 (play) on level 1, whose map has a wall at each end (tile columns 0 and 55), a floor
 * from y 320 and a platform on tile row 6 over columns 20-25; and issue 7's player test. The
 * tests run in name order on one level: the player goes on from where the one before left it.
 * Then, on level 2, its time limit and (issue 22) a block let go of on the move.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * The floor starts at y 320, so a player standing on it is at 319; the platform on row 6 gives
     * 6 * 32 - 1 = 191 the same way.
     */
    private static final int FLOOR = 319;

    @BeforeClass
    public static void intoLevel1() throws Exception {
        NewGameTest.toMainMenu();
        NewGameTest.newGame();
        NewGameTest.play();
        // The tutorial banner, then the key prompt (DialogTest and PromptTest look at them).
        NewGameTest.press(53, () -> NewGameTest.is("noticeMode", 0));
        NewGameTest.press(53, () -> NewGameTest.is("promptOwner", -1));
    }

    /** Issue 7: Game.updateState from the key slots, with the frame loop held still. */
    @Test
    public void a_thePlayersUpdateWalksStopsAtAWallAndLandsOnFloors() throws Exception {
        Object player = NewGameTest.player();
        // Stops the frame loop, so only the updates driven below move the player; 200 ms gives the
        // loop time to see the flag.
        Phone.set("hiddenFlag", true);
        Thread.sleep(200);
        try {
            place(player, 140, FLOOR);
            // Slot 4 walks right 6 pixels a tick: 10 ticks from 140 end at 200.
            assertEquals(140 + 10 * 6, update(player, 4, 10)[0]);
            assertEquals(FLOOR, NewGameTest.y());
            // Slot 3 walks left; the wall tile in column 0 ends at 32 and the player stops 20
            // pixels past it, at 52.
            assertEquals("stopped by the left wall", 32 + 20, update(player, 3, 60)[0]);
            // Slot 1 jumps: within three ticks the player is more than 20 above the floor.
            assertTrue("takes off", update(player, 1, 3)[1] < FLOOR - 20);
            assertEquals("back on the floor", FLOOR, update(player, 0, 30)[1]);
            // x 300 is over open floor; x 700 lies in columns 20-25 (640..831), under the
            // platform.
            place(player, 300, 100);
            assertEquals("falls to the floor", FLOOR, update(player, 0, 40)[1]);
            place(player, 700, 100);
            assertEquals("lands on the platform", 6 * 32 - 1, update(player, 0, 40)[1]);
        } finally {
            // Put back in finally, since the tests after this one go on from where the player
            // stands.
            place(player, 140, FLOOR);
            // Slots 1, 3 and 4 are the only ones update sets.
            keys()[1] = keys()[3] = keys()[4] = 0;
            Phone.set("hiddenFlag", false);
        }
    }

    @Test
    public void b_keysAndTheOnScreenPadMoveThePlayerAndAWallStopsIt() throws Exception {
        // The condition is never true, so the key is held the full 1500 ms, which is enough to
        // reach the left wall.
        NewGameTest.holdKey(-3, () -> false, 1500);
        int x = NewGameTest.x();
        assertEquals("at the left wall", 32 + 20, x);
        NewGameTest.holdKey(-3, () -> false, 300);
        assertEquals(x, NewGameTest.x());
        NewGameTest.press(50, () -> NewGameTest.y() < FLOOR - 20);
        assertTrue("lands", NewGameTest.waitUntil(() -> NewGameTest.y() == FLOOR, 2000));
        // (150, 268) is the pad's right key.
        assertTrue("the pad's right key walks",
                NewGameTest.holdTouch(150, 268, () -> NewGameTest.x() > 200, 3000));
    }

    @Test
    public void c_pickupsCountWithABannerAndASoundTheCameraFollowsTheMeterFills() throws Exception {
        assertTrue(NewGameTest.holdKey(-4, () -> (Integer) Phone.get("pickupCount") == 1, 4000));
        // The first gem's hint (noticeMode 3) has to be dismissed with 5 before the walk can go
        // on.
        assertEquals("the first gem's hint waits", 3, Phone.get("noticeMode"));
        NewGameTest.press(53, () -> NewGameTest.is("noticeMode", 0));
        assertTrue(NewGameTest.holdKey(-4, () -> (Integer) Phone.get("pickupCount") == 2, 12000));
        assertTrue("the gem's banner", banner(84));
        Class<?> sound = NewGameTest.type("ResourceLoader");
        // assertSame: channel 1 holds the very player object stored at index 16.
        assertSame("the pickup sound", ((Object[]) get(sound, "players"))[16], ((Object[]) get(sound, "channels"))[1]);
        assertEquals("the power-up on the way", 10, ((int[][]) NewGameTest.field(NewGameTest.player(), "powerUps"))[1][0]);
        int camera = (Integer) Phone.get("cameraLeft");
        // The camera keeps the player about 320 pixels, half the 640 screen, right of its left
        // edge, within 40.
        assertTrue("the camera follows: " + camera, Math.abs(NewGameTest.x() - 320 - camera) < 40);
        // The dialog node at x 1150 stops the walk; the right soft key takes its first choice,
        // which fills the meter.
        assertTrue(NewGameTest.holdKey(-4, () -> (Boolean) Phone.get("dialogActive"), 4000));
        NewGameTest.press(-7, () -> NewGameTest.is("dialogActive", false));
        assertEquals("bonus mode", true, Phone.get("bonusMode"));
        assertTrue("all three gems count",
                NewGameTest.holdKey(-4, () -> (Integer) Phone.get("pickupCount") == 3, 8000));
    }

    @Test
    public void d_theTimeLimitRunsOutIntoItsMessage() throws Exception {
        NewGameTest.toMainMenu();
        // continueAt takes a level index: 1 is level 2.
        NewGameTest.continueAt(1);
        NewGameTest.play();
        // Level 2 starts inside a zone that sets a limit of 150 s; the clock is put 1 s short.
        Phone.waitFor("timeLimit", 150, 1000);
        // 149000 ms is 1 s short of the 150 s limit; the 3 s wait below covers the last second.
        Phone.set("elapsedMillis", 149000L);
        Phone.waitFor("gameMode", 5, 3000);
        assertEquals(70, Phone.get("messageId"));
    }

    /**
     * Issue 22 on level 2: 5 pressed while the held block moves lets go at its next tile edge
     * (x & 31 is 31); walking into it then kicks it.
     */
    @Test
    public void e_aBlockLetGoOfOnTheMoveStopsOnATileEdgeAndAWalkIntoItKicksIt() throws Exception {
        NewGameTest.toMainMenu();
        NewGameTest.continueAt(1);
        NewGameTest.play();
        Object player = NewGameTest.player();
        // Type 67 is the block this test grabs.
        Object block = NewGameTest.objectOf(67);
        LevelPlay.walkTo(586, 20000);
        NewGameTest.press(53, () -> NewGameTest.field(player, "status").equals(1));
        int start = (Integer) NewGameTest.field(block, "posX");
        // Held until the finally, so a failing assert does not leave the key down for later tests.
        LevelPlay.press(-4);
        try {
            // At least 8 pixels moved, so the block is mid-tile when let go.
            assertTrue(NewGameTest.waitUntil(() -> (Integer) NewGameTest.field(block, "posX") >= start + 8, 3000));
            LevelPlay.key(53);
            assertTrue("let go", NewGameTest.waitUntil(() -> NewGameTest.field(player, "status").equals(0)
                    && NewGameTest.field(block, "status").equals(0), 3000));
            int x = (Integer) NewGameTest.field(block, "posX");
            // x & 31 is 31 on a tile's last pixel, for example 607 = 18 * 32 + 31.
            assertEquals("on a tile edge: " + x, 31, x & 31);
            // The right key is still held, so walking on kicks the block more than a tile further.
            assertTrue("kicked", NewGameTest.waitUntil(() -> (Integer) NewGameTest.field(block, "posX") > x + 32, 4000));
        } finally {
            LevelPlay.release(-4);
        }
    }

    private static byte[] keys() throws Exception {
        return (byte[]) Phone.get("keyDownTable");
    }

    private static void place(Object player, int x, int y) throws Exception {
        Midp.call(player, "setPosition", x, y);
        // velocityY is declared on the superclass, where getDeclaredField has to look; zeroing it
        // keeps a placed player from starting with the old speed.
        Field step = player.getClass().getSuperclass().getDeclaredField("velocityY");
        step.setAccessible(true);
        step.set(player, 0);
    }

    /** Runs the player's update ticks times with one key slot held (0: none); its position. */
    private static int[] update(Object player, int slot, int ticks) throws Exception {
        byte[] keys = keys();
        // A method handle: reflection would define an accessor class in the MIDlet's class
        // loader after a few calls, which that loader cannot link.
        Method method = player.getClass().getDeclaredMethod("updateState");
        method.setAccessible(true);
        MethodHandle update = MethodHandles.lookup().unreflect(method);
        for (int i = 0; i < ticks; i++) {
            // All slots cleared each tick; the held slot then gets 1, 2, 3 and so on, one more
            // each tick.
            keys[1] = keys[3] = keys[4] = 0;
            if (slot > 0) {
                keys[slot] = (byte) (i + 1);
            }
            try {
                update.invoke(player);
            } catch (Throwable t) {
                // updateState can throw any Throwable, but this method declares only Exception, so
                // the Throwable is wrapped.
                throw new AssertionError(t);
            }
        }
        return new int[] {NewGameTest.x(), NewGameTest.y()};
    }

    private static boolean banner(int text) throws Exception {
        for (int[] e : (int[][]) Phone.get("effects")) {
            // A kind 14 effect carrying the text, with e[7] still nonzero.
            if (e[0] == 14 && e[1] == text && e[7] != 0) {
                return true;
            }
        }
        return false;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
