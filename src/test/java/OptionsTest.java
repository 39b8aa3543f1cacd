/*
 * Drives the running game through the options menu and a restart, reading its save bytes and sound
 * channels by reflection. The class start reaches the main menu once, and each test begins back on
 * it through MenuTest.back. At the class end the save is zeroed, saveGame is called and the MIDlet
 * is ended, so the next class starts with no progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5, options (main menu item 2: sound, music, tips, key prompts, each saved in one byte where
 * 0 is On), and job 20, progress kept in RMS across a restart.
 */
public class OptionsTest {
    /**
     * saveData index of each options row in list order: row 0 sound at 53, row 1 music at 54, row
     * 2 tips at 51, row 3 key prompts at 52.
     */
    private static final int[] BYTES = { 53, 54, 51, 52 };

    @BeforeClass
    public static void start() throws Exception {
        MenuTest.toMainMenu();
    }

    @Before
    public void backToMainMenu() throws Exception {
        MenuTest.back();
    }

    @AfterClass
    public static void clearSave() throws Exception {
        Arrays.fill(MenuTest.save(), (byte) 0);
        MenuTest.call("saveGame");
        MenuTest.end();
    }

    @Test
    public void eachOptionSwitchesOnAndOffAndTakesEffectAtOnce() throws Exception {
        MenuTest.open(2, 10);
        for (int item = 0; item < 4; item++) {
            MenuTest.moveTo(item);
            for (int time = 0; time < 2; time++) {
                int before = MenuTest.save()[BYTES[item]];
                // Emptied so that a non-null entry after the key can only be this select's click.
                channels()[1] = null;
                Phone.key(53);
                // The byte flips between 0 and 1: before 1 (Off) expects 0, so on is true and the
                // option was just switched on.
                waitSave(BYTES[item], 1 - before);
                boolean on = before != 0;
                if (item == 0) {
                    // the menu click sounds only with sound on
                    Thread.sleep(300);
                    // The click shows only when sound has just been switched on.
                    assertEquals(on, channels()[1] != null);
                } else if (item == 1) {
                    waitMusic(on);
                }
            }
        }
        Phone.key(-7);
        Phone.waitFor("mode", 4, 3000);
    }

    @Test
    public void progressAndOptionsSurviveARestart() throws Exception {
        byte[] save = MenuTest.save();
        save[45] = 3;
        save[46] = 1;
        save[51] = 1;
        save[52] = 1;
        MenuTest.call("saveGame");
        MenuTest.toMainMenu();
        // Fetched again after the restart, so the checks see what the restarted game loaded.
        save = MenuTest.save();
        assertEquals(3, save[45]);
        assertEquals(1, save[46]);
        assertEquals(1, save[51]);
        assertEquals(1, save[52]);
        // continue: the level select lists the three unlocked levels
        MenuTest.open(1, 18);
        Thread.sleep(200);
        // Three rows, matching saveData[45] set to 3 before the restart.
        assertEquals(3, Phone.get("visibleCount"));
        Phone.key(-7);
        Phone.waitFor("mode", 4, 3000);
    }

    private static Object[] channels() throws Exception {
        Field field = Phone.canvasClass.getClassLoader().loadClass("ResourceLoader").getDeclaredField("channels");
        field.setAccessible(true);
        return (Object[]) field.get(null);
    }

    private static void waitSave(int index, int value) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (MenuTest.save()[index] != value) {
            assertTrue("saveData[" + index + "] stayed " + MenuTest.save()[index], System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void waitMusic(boolean playing) throws Exception {
        Object loader = Phone.canvasClass.getClassLoader().loadClass("ResourceLoader");
        long end = System.currentTimeMillis() + 3000;
        // Channel 0 is the music one this test switches; the result is compared as a Boolean.
        while (!Midp.call(loader, "isPlaying", 0).equals(playing)) {
            assertTrue("music playing: " + !playing, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
