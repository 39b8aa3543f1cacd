import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The MIDlet jar running in MicroEmulator's headless phone (landscape 640x360, record stores in
 * memory and kept across restarts), driven by its key and pointer events.
 */
final class Phone {
    /**
     * One emulator for the whole run: created on the first start and reused by every later one.
     */
    private static Common emulator;
    static MIDlet midlet;
    static Class<?> canvasClass;

    /** Starts the MIDlet anew: fresh classes, the same record stores. */
    static void start() throws Exception {
        if (emulator == null) {
            // A Headless is built only for its Common, which is then set up with the arguments a
            // command line would give.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            // Memory record stores and a resizable 640x360 landscape device, as the class comment
            // describes.
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "640", "360",
                    "target/game-1.0.0.jar")), new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        MIDlet previous = midlet;
        if (previous != null) {
            set("exitCode", -1);
            Thread.sleep(300);
        }
        // MicroEmulator closes the previous MIDlet's players while each close takes itself off
        // the same list, which can throw halfway; a second go finds the list shorter. Two closes
        // at once can leave a hole in that (unsynchronised) list, on which every later close
        // fails: it is taken out first.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        // Up to 31 tries, nulls cleared before each; the thirty-first failure is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                ((ArrayList<?>) players.get(null)).removeIf(Objects::isNull);
                emulator.initMIDlet(true);
                break;
            } catch (IndexOutOfBoundsException e) {
                if (tries == 30) {
                    throw e;
                }
            }
        }
        long end = System.currentTimeMillis() + 10000;
        // Waits until a MIDlet other than the previous one is current and shows a Displayable, for
        // up to 10 s.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == previous || current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not show its canvas");
            }
            Thread.sleep(20);
        }
        // get and set use getDeclaredField on this class, so only fields declared on the shown
        // canvas class itself are found.
        canvasClass = current().getClass();
    }

    static Displayable current() {
        // Null before the first start.
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A field of the running GameCanvas, static or not. */
    static Object get(String name) throws Exception {
        Field field = canvasClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(current());
    }

    static void set(String name, Object value) throws Exception {
        Field field = canvasClass.getDeclaredField(name);
        field.setAccessible(true);
        field.set(current(), value);
    }

    /** Types a key: pressed for a few frames, then released. */
    static void key(int code) throws Exception {
        // 200 ms each way lasts several frames, so the game sees both the press and the release.
        display().keyPressed(code);
        Thread.sleep(200);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(200);
    }

    /** Waits until a GameCanvas field holds the value. */
    static void waitFor(String name, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // equals compares boxed types: an Integer never equals a Long field, so the value must be
        // passed in the field's own type.
        while (!value.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + get(name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until a GameCanvas int field reaches at least the value. */
    static void waitPast(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The cast limits this to int fields.
        while ((Integer) get(name) < value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + get(name) + ", expected " + value + " or more");
            }
            Thread.sleep(20);
        }
    }
}
