import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Jobs 2, 6 and 7: the main menu, help and about. Main menu items (/mf items 2-10): 0 new game,
 * 1 continue, 2 options, 3 help, 4 records, 5 about, 6 more games, 7 reset progress, 8 exit.
 */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        toMainMenu();
    }

    /** A test that failed one menu down leaves the next one on the main menu all the same. */
    @Before
    public void backToMainMenu() throws Exception {
        back();
    }

    @Test
    public void mainMenuMovesSelectsAndGoesBackAndShowsALockedItemWithItsDescription() throws Exception {
        moveTo(0);
        Phone.key(56);
        // Down ('8') from New game skips Continue (item 1) while no game is saved.
        assertEquals(save()[45] > 0 ? 1 : 2, Phone.get("cursorIndex"));
        Phone.key(50);
        assertEquals(0, Phone.get("cursorIndex"));
        Phone.key(53);
        // Mode 6 is the difficulty list that New game opens.
        Phone.waitFor("mode", 6, 3000);
        // difficulties: easy, normal, then hard, locked until saveData[47] reaches 2
        save()[47] = 0;
        // a locked item under the cursor shows its description (text id + 54) right of the list
        moveTo(1);
        waitScreen(true, 400, 150, 218, 60);
        moveTo(2);
        // Addressed as base item 11 plus position 2, the way MenuRulesTest does it; 1 is shown but
        // locked.
        assertEquals(1, call("entryAccessState", 11 + 2, 4));
        waitScreen(false, 400, 150, 218, 60);
        // and takes no select
        Phone.key(53);
        // Gives a select that was taken time to show as a mode change or a pending delay.
        Thread.sleep(300);
        assertEquals(6, Phone.get("mode"));
        assertEquals(0, Phone.get("pendingDelay"));
        Phone.key(-7);
        Phone.waitFor("mode", 4, 3000);
    }

    @Test
    public void helpIsATitledPageThatScrolls() throws Exception {
        open(3, 12);
        assertEquals(4, Phone.get("drawState"));
        assertTrue((Integer) Phone.get("stageOffset") > 6);
        // the title band, drawn from the text before its '|'
        long end = System.currentTimeMillis() + 2000;
        // Polls up to 2 s, since the band is painted on a later frame than the mode change.
        while ((screen().getRGB(2, 57) & 0xFFFFFF) != 0x071212) {
            assertTrue("no title band", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // '8' scrolls one line down and '2' one line back.
        Phone.key(56);
        assertEquals(1, Phone.get("scrollOffset"));
        Phone.key(50);
        assertEquals(0, Phone.get("scrollOffset"));
        Phone.key(-7);
        Phone.waitFor("mode", 4, 3000);
    }

    @Test
    public void aboutScrollsCreditsWithTheManifestVersion() throws Exception {
        open(5, 14);
        assertEquals(3, Phone.get("drawState"));
        // A rising animCounter shows that the credits scroll.
        int before = (Integer) Phone.get("animCounter");
        Thread.sleep(300);
        assertTrue((Integer) Phone.get("animCounter") > before);
        // the credits put the MIDlet-Version in place of their x.x.x
        String text = (String) call("getText", call("readShort", Phone.get("baseIndex")));
        // Greater than 0, not just found: the placeholder must not open the text.
        assertTrue(text.indexOf("x.x.x") > 0);
        // The game's own MIDlet reference must be the one Phone started, or the version below
        // would not be the one the credits use.
        Field midlet = Phone.canvasClass.getClassLoader().loadClass("GloftSPC5").getDeclaredField("midlet");
        midlet.setAccessible(true);
        assertEquals(Phone.midlet, midlet.get(null));
        assertEquals("1.0.0", Phone.midlet.getAppProperty("MIDlet-Version"));
        Phone.key(-7);
        Phone.waitFor("mode", 4, 3000);
    }

    /**
     * Starts the MIDlet anew, answers the sound question with no and goes on to the main menu. A
     * MIDlet still running is ended first and its end awaited: Phone.start would otherwise
     * start the next one while MicroEmulator still closes the old one's players.
     */
    static void toMainMenu() throws Exception {
        end();
        Phone.start();
        // Mode 15 is the sound question; askSoundTimer must pass 25 before a tap is taken.
        Phone.waitFor("screenState", 15, 10000);
        Phone.waitPast("askSoundTimer", 25, 5000);
        Phone.tap(580, 330);
        Phone.waitFor("screenState", 3, 15000);
        Phone.waitFor("animStage", 2, 3000);
        Phone.key(53);
        Phone.waitFor("mode", 4, 3000);
    }

    /** Ends the MIDlet, if it still runs, and waits for its end; leaves no MIDlet for Phone.start to end. */
    @AfterClass
    public static void end() throws Exception {
        // Ends the MIDlet only if it is still the current one; otherwise it has already ended.
        if (Phone.midlet != null && MIDletBridge.getCurrentMIDlet() == Phone.midlet) {
            // waitQuit fails after 8 s if the game does not leave on this exit code.
            Phone.set("exitCode", -1);
            waitQuit();
        }
        // Cleared, so a later end() or NewGameTest.toMainMenu finds no MIDlet to stop.
        Phone.midlet = null;
    }

    /** Waits until the MIDlet has ended (MicroEmulator's launcher takes its place). */
    static void waitQuit() throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (MIDletBridge.getCurrentMIDlet() == Phone.midlet) {
            assertTrue("the MIDlet did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Goes back (right soft key) from a menu one down from the main menu. */
    static void back() throws Exception {
        // Does nothing on the main menu, so it can run before every test.
        if (!Phone.get("mode").equals(4)) {
            Phone.key(-7);
            Phone.waitFor("mode", 4, 3000);
        }
    }

    /** Moves the list cursor down (wrapping) to an item of the menu shown. */
    static void moveTo(int item) throws Exception {
        // Ten presses go round the nine main menu items; the assert catches an item that is hidden
        // or never reached.
        for (int i = 0; i < 10 && !Phone.get("cursorIndex").equals(item); i++) {
            Phone.key(56);
        }
        assertEquals(item, Phone.get("cursorIndex"));
    }

    static void open(int item, int mode) throws Exception {
        moveTo(item);
        Phone.key(53);
        Phone.waitFor("mode", mode, 3000);
    }

    static byte[] save() throws Exception {
        return (byte[]) Phone.get("saveData");
    }

    /** A static method of the running GameCanvas (int and String arguments). */
    static Object call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Integers match int parameters; any other argument must have exactly the parameter's
            // class, and a null argument throws.
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        Method method = Phone.canvasClass.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** The phone's screen as last painted. */
    static BufferedImage screen() throws Exception {
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        // The display keeps its context private, and the painted image is reached through it.
        EmulatorContext emulator = (EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay());
        return (BufferedImage) ((J2SEMutableImage) emulator.getDisplayComponent().getDisplayImage()).getImage();
    }

    /** Waits until a screen area is all one colour (plain) or holds something drawn. */
    static void waitScreen(boolean plain, int x, int y, int width, int height) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (isPlain(screen(), x, y, width, height) != plain) {
            assertTrue((plain ? "drawn: " : "plain: ") + x + "," + y, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Asserts that nothing is drawn in a screen area: it is all one colour in most of twenty reads
     * (a read can fall in the middle of a frame being painted).
     */
    static void staysPlain(int x, int y, int width, int height) throws Exception {
        int plain = 0;
        for (int i = 0; i < 20; i++) {
            plain += isPlain(screen(), x, y, width, height) ? 1 : 0;
            Thread.sleep(30);
        }
        // 15 plain reads of 20, taken 30 ms apart, allow a few reads that fall mid-frame.
        assertTrue("drawn: " + x + "," + y + " (plain in " + plain + " of 20 reads)", plain >= 15);
    }

    private static boolean isPlain(BufferedImage image, int x, int y, int width, int height) {
        int[] pixels = image.getRGB(x, y, width, height, null, 0, width);
        for (int pixel : pixels) {
            // Alpha is compared too, so a pixel that differs only in alpha counts as drawn.
            if (pixel != pixels[0]) {
                return false;
            }
        }
        return true;
    }
}
