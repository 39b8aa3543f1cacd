import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Play through the running MIDlet (see Phone): the way into a level through the game's own
 * menus, walking with a held key, the player's fields, and the save data put back afterwards.
 */
final class LevelPlay {
    /**
     * Taken only once, at the first toMainMenu, so that later calls do not record data the tests
     * have changed.
     */
    private static byte[] savedBefore;

    /** A fresh MIDlet to its main menu (mode 4); the sound question answered yes (left) or no. */
    static void toMainMenu(boolean sound) throws Exception {
        Phone.start();
        Phone.waitFor("screenState", 15, 10000);
        Phone.waitPast("askSoundTimer", 25, 5000);
        // The left box (x 60) answers yes and the right box (x 580) answers no.
        Phone.tap(sound ? 60 : 580, 330);
        Phone.waitFor("screenState", 3, 15000);
        Phone.waitFor("animStage", 2, 3000);
        key(53);
        Phone.waitFor("mode", 4, 3000);
        if (savedBefore == null) {
            savedBefore = ((byte[]) Phone.get("saveData")).clone();
        }
    }

    /**
     * From the main menu: with the save data unlocking the levels up to this one (0-based) on a
     * difficulty, Continue and level select start it; the loading screen is waited out and a key
     * starts play.
     */
    static void playLevel(int level, int difficulty) throws Exception {
        byte[] save = (byte[]) Phone.get("saveData");
        // Byte 45 is only raised, never lowered; level + 1 unlocks this 0-based level.
        save[45] = (byte) Math.max(save[45], level + 1);
        save[46] = (byte) difficulty;
        // 8 then 5 picks Continue, which opens level select (mode 18).
        key(56);
        key(53);
        Phone.waitFor("mode", 18, 3000);
        // One step down per level, counted from 0.
        for (int i = 0; i < level; i++) {
            key(56);
        }
        key(53);
        Phone.waitFor("screenState", 6, 3000);
        startPlay();
    }

    /** On the level loading screen: waits for 100 % and starts play with a key. */
    static void startPlay() throws Exception {
        Phone.waitPast("phaseStep", 200, 30000);
        Phone.waitFor("loadDone", true, 3000);
        key(53);
        Phone.waitFor("screenState", 7, 3000);
        Phone.waitFor("gameMode", 1, 1000);
    }

    /**
     * Holds right until the player reaches x, play stops (another gameMode, a puzzle) or the time
     * is up; a key prompt (tapped fast, for those that want mashing) or a banner gets 5, a dialog
     * the right soft key.
     */
    static void walkTo(int x, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        boolean holding = false;
        // Any of these ends the walk: time up, a gameMode other than 1, an open puzzle, or x
        // reached.
        while (System.currentTimeMillis() < end && (Integer) Phone.get("gameMode") == 1
                && (Integer) Phone.get("puzzleId") == 0 && (Integer) player("posX") < x) {
            boolean prompt = (Integer) Phone.get("noticeMode") > 0 || (Integer) Phone.get("promptOwner") != -1;
            boolean dialog = (Boolean) Phone.get("dialogActive");
            if (prompt || dialog) {
                // Right is let go first, so that walking does not carry on while the prompt or
                // dialog key is pressed.
                if (holding) {
                    release(54);
                    holding = false;
                }
                // One tap per 50 ms pass, so prompts that want mashing get it.
                press(prompt ? 53 : -7);
                release(prompt ? 53 : -7);
            } else if (!holding) {
                press(54);
                holding = true;
            }
            Thread.sleep(50);
        }
        // Right is never left held for the next step.
        if (holding) {
            release(54);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
    }

    /**
     * A key typed as Phone.key does, each event sent once the canvas takes one (KeyState.pending,
     * set again at the end of each frame), so that a slow frame does not drop it.
     */
    static void key(int code) throws Exception {
        press(code);
        Thread.sleep(100);
        release(code);
    }

    static void press(int code) throws Exception {
        awaitGate();
        display().keyPressed(code);
        Thread.sleep(100);
    }

    static void release(int code) throws Exception {
        awaitGate();
        display().keyReleased(code);
        Thread.sleep(100);
    }

    private static void awaitGate() throws Exception {
        Field pending = field(type("KeyState"), "pending");
        // Waits at most 100 × 10 ms = 1 s, then sends the event anyway.
        for (int i = 0; i < 100 && !pending.getBoolean(null); i++) {
            Thread.sleep(10);
        }
    }

    /** A field of the player object (Game, a Creature). */
    static Object player(String name) throws Exception {
        Object player = field(type("Creature"), "player").get(null);
        // getDeclaredField sees only one class, so the search climbs the superclasses and rethrows
        // at the top.
        for (Class<?> c = player.getClass(); ; c = c.getSuperclass()) {
            try {
                return field(c, name).get(player);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A class of the running MIDlet. */
    static Class<?> type(String name) throws Exception {
        // Loaded through the MIDlet's own loader; the same name loaded by the test's loader would
        // be a different class.
        return Phone.canvasClass.getClassLoader().loadClass(name);
    }

    /** Calls a method of the running GameCanvas (static or not) by name and argument count. */
    static Object call(String name, Object... args) throws Throwable {
        return method(Phone.canvasClass, name, args.length).invokeWithArguments(args);
    }

    /**
     * A method of a class of the running MIDlet as a handle, bound to the canvas if not static.
     * (Method.invoke, called often, makes an accessor class the MIDlet's class loader cannot
     * link.)
     */
    static MethodHandle method(Class<?> c, String name, int arguments) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            // The first method with this name and argument count is taken, so overloads of the
            // same count cannot be told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == arguments) {
                m.setAccessible(true);
                MethodHandle handle = MethodHandles.lookup().unreflect(m);
                return Modifier.isStatic(m.getModifiers()) ? handle : handle.bindTo(Phone.current());
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Puts back the save data read at the start and stores it, for the test classes after. */
    static void restoreSave() throws Throwable {
        // Only if a copy was taken and a MIDlet is still running to store it.
        if (savedBefore != null && Phone.current() != null) {
            System.arraycopy(savedBefore, 0, (byte[]) Phone.get("saveData"), 0, savedBefore.length);
            call("saveGame");
        }
        // Cleared so that the next test class takes its own copy.
        savedBefore = null;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
