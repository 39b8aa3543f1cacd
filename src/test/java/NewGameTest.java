import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 3, 4 and 11: a new game (difficulty, the overwrite confirm), continue / level select,
 * the level loading screen. The static helpers here also take PlayTest, PromptTest and DialogTest
 * through the menus into a level.
 */
public class NewGameTest {
    @Test
    public void newGameWithAGameSavedAsksFirstThenLoadsTheFirstLevel() throws Exception {
        toMainMenu();
        // Without a saved game there is no confirm to test, so one game is started and saved
        // first.
        if (save()[45] == 0) {
            // No game saved: the difficulty starts the first level at once and saves the game.
            press(53, () -> is("mode", 6));
            press(53, () -> is("screenState", 6));
            assertEquals(1, save()[45]);
            toMainMenu();
        }
        press(53, () -> is("mode", 6));
        // Normal is row 1; the difficulty asserted at the end is 1.
        press(56, () -> is("cursorIndex", 1));
        press(53, () -> is("mode", 7));
        assertEquals("the confirm opens on No", 1, Phone.get("cursorIndex"));
        // its left soft key takes the highlighted row, and its label says so
        byte keys = ((byte[]) Phone.get("menuItems"))[((Integer) Phone.get("baseIndex") << 3) + 3];
        assertEquals("Select", MenuTest.call("getText", MenuTest.call("softKeyTextId", (keys & 0xF0) >> 4)));
        // The left soft key on No returns to the difficulty list.
        press(-6, () -> is("mode", 6));
        press(53, () -> is("mode", 7));
        // '2' moves up to Yes (row 0).
        press(50, () -> is("cursorIndex", 0));
        press(53, () -> is("screenState", 6));
        assertEquals(0, Phone.get("activeLevel"));
        assertEquals(1, Phone.get("difficulty"));
        // The new game is saved: progress back to 1 and byte 46 holding the difficulty (1).
        assertEquals(1, save()[45]);
        assertEquals(1, save()[46]);
    }

    @Test
    public void continueListsTheUnlockedLevelsAndLoadsTheChosenOne() throws Exception {
        toMainMenu();
        continueAt(1);
        Phone.waitPast("phaseStep", 200, 20000);
        assertTrue("level 2 holds the pushable block", hasObject(67));
    }

    @Test
    public void theLoadingScreenClimbsToFullShowsTheStoryThenAKeyStartsPlay() throws Exception {
        toMainMenu();
        newGame();
        Phone.waitPast("phaseStep", 100, 15000);
        int story = (Integer) Phone.get("animCounter");
        Phone.key(53);
        Phone.key(53);
        assertEquals("no start before 100 %", 6, Phone.get("screenState"));
        Phone.waitPast("phaseStep", 200, 15000);
        assertTrue("the story scrolls", (Integer) Phone.get("animCounter") > story);
        Phone.waitFor("loadDone", true, 1000);
        // Any key starts play once loading is done; '8' is used here.
        press(56, () -> is("screenState", 7));
        assertEquals(1, Phone.get("gameMode"));
        assertEquals(0, Phone.get("activeLevel"));
        assertTrue("level 1 holds the key prompt", hasObject(46));
    }

    // ---------------------------------------------------------------- helpers for the play tests

    /** Starts the MIDlet, answers the sound question with No and goes on to the main menu. */
    static void toMainMenu() throws Exception {
        // Only a MIDlet started earlier has clips to release.
        if (Phone.midlet != null) {
            // MicroEmulator closes the old MIDlet's players on restart while clips that end close
            // themselves; with none left open that cannot clash. A clip ending during this close
            // can clash with it the same way, so a close that throws is made again.
            java.lang.reflect.Method release = type("ResourceLoader").getDeclaredMethod("release");
            release.setAccessible(true);
            for (int tries = 0; ; tries++) {
                try {
                    release.invoke(null);
                    break;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Six tries (0 to 5) before the last failure is thrown.
                    if (tries == 5) {
                        throw e;
                    }
                }
            }
            Thread.sleep(200);
        }
        Phone.start();
        Phone.waitFor("screenState", 15, 10000);
        Phone.waitPast("askSoundTimer", 25, 5000);
        Phone.tap(580, 330);
        Phone.waitFor("screenState", 3, 15000);
        Phone.waitFor("animStage", 2, 3000);
        press(53, () -> is("mode", 4));
        // Sound effects on (option byte 53), whatever an earlier test left in the record store.
        save()[53] = 0;
    }

    /** From the main menu: new game on Easy, saying Yes to the overwrite confirm if it comes. */
    static void newGame() throws Exception {
        press(53, () -> is("mode", 6));
        // With no game saved the level loads at once; otherwise the confirm opens.
        press(53, () -> is("screenState", 6) || is("mode", 7));
        if (!is("screenState", 6)) {
            // The confirm opens on No; '2' moves up to Yes.
            press(50, () -> is("cursorIndex", 0));
            press(53, () -> is("screenState", 6));
        }
    }

    /**
     * From the main menu: Continue with the first three levels (or up to the wanted one) unlocked
     * and the first won with the best medal (the progress finished levels leave, held in memory
     * only), then the level at that list position.
     */
    static void continueAt(int level) throws Exception {
        // At least three unlocked: continueAt(1) gives 3 and continueAt(4) gives 5.
        int unlocked = Math.max(3, level + 1);
        byte[] save = save();
        save[45] = (byte) unlocked;
        // Byte 46 is the difficulty, so the level starts on difficulty 0, as asserted below.
        save[46] = 0;
        save[0] = 3;
        press(56, () -> is("cursorIndex", 1));
        press(53, () -> is("mode", 18));
        // The list fills in after the mode change, so it is polled.
        waitUntil(() -> visible().length == unlocked, 2000);
        int[] levels = new int[unlocked];
        for (int i = 0; i < unlocked; i++) {
            levels[i] = i;
        }
        assertArrayEquals("only the unlocked levels are listed", levels, visible());
        // the first row: its medal in the margin left of it, its label at the left clear of the name
        MenuTest.waitScreen(false, 0, 136, 20, 16);
        MenuTest.staysPlain(100, 136, 260, 16);
        // One '8' per row, each awaited, so a lost press is repeated.
        for (int i = 1; i <= level; i++) {
            final int at = i;
            press(56, () -> is("cursorIndex", at));
        }
        press(53, () -> is("screenState", 6));
        assertEquals(level, Phone.get("activeLevel"));
        assertEquals(0, Phone.get("difficulty"));
    }

    /** Waits out the loading screen and starts play with a key. */
    static void play() throws Exception {
        Phone.waitPast("phaseStep", 200, 20000);
        Phone.waitFor("loadDone", true, 1000);
        press(56, () -> is("screenState", 7));
        Phone.waitFor("gameMode", 1, 1000);
    }

    /**
     * Types a key until the game shows the result. A key typed and released within one frame
     * loses its release (the key gate) and the next press is not seen: on a slow frame it takes
     * up to three presses.
     */
    static void press(int code, Until done) throws Exception {
        // At most three presses of 1.5 s each, so a key fails after about 4.5 s.
        for (int i = 0; i < 3; i++) {
            Phone.key(code);
            if (waitUntil(done, 1500)) {
                return;
            }
        }
        throw new AssertionError("key " + code + " had no effect");
    }

    static boolean is(String name, Object value) throws Exception {
        // Compared from the expected value, so a null field gives false.
        return value.equals(Phone.get(name));
    }

    static byte[] save() throws Exception {
        return (byte[]) Phone.get("saveData");
    }

    /** The items of the open list menu that are shown (visibility rule), by list position. */
    static int[] visible() throws Exception {
        Field f = Phone.canvasClass.getDeclaredField("visibleItems");
        f.setAccessible(true);
        // The array can be longer than the list; only the first visibleCount entries are valid.
        return Arrays.copyOf((int[]) f.get(Phone.current()), (Integer) Phone.get("visibleCount"));
    }

    static Class<?> type(String name) throws Exception {
        // Through the running game's loader: a class from another loader would have separate
        // statics.
        return Phone.canvasClass.getClassLoader().loadClass(name);
    }

    static Object player() throws Exception {
        return staticField("Creature", "player");
    }

    static Object object(int i) throws Exception {
        return ((Object[]) staticField("Creature", "objects"))[i];
    }

    static boolean hasObject(int kind) throws Exception {
        return objectOf(kind) != null;
    }

    /** The first level object of a type, or null. */
    static Object objectOf(int kind) throws Exception {
        for (Object o : (Object[]) staticField("Creature", "objects")) {
            // Empty slots in the object table are skipped.
            if (o != null && (Integer) field(o, "type") == kind) {
                return o;
            }
        }
        return null;
    }

    static Object staticField(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object field(Object o, String name) throws Exception {
        // Searches the superclasses too, since fields may be declared higher up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int x() throws Exception {
        return (Integer) field(player(), "posX");
    }

    static int y() throws Exception {
        return (Integer) field(player(), "posY");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
    }

    interface Until {
        boolean done() throws Exception;
    }

    /** Holds a key down until the condition holds (or the time is up), then lets it go. */
    static boolean holdKey(int code, Until until, long millis) throws Exception {
        // Pressed and released separately, unlike Phone.key, so the key stays down across frames.
        display().keyPressed(code);
        try {
            return waitUntil(until, millis);
        } finally {
            display().keyReleased(code);
            Thread.sleep(150);
        }
    }

    /** Touches the screen at (x, y) until the condition holds (or the time is up). */
    static boolean holdTouch(int x, int y, Until until, long millis) throws Exception {
        display().pointerPressed(x, y);
        try {
            return waitUntil(until, millis);
        } finally {
            display().pointerReleased(x, y);
            Thread.sleep(150);
        }
    }

    static boolean waitUntil(Until until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 15 ms and returns false only once the time is past.
        while (!until.done()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(15);
        }
        return true;
    }
}
