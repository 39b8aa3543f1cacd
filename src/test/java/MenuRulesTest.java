import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletThread;

/**
 * The menu visibility rules (byte 4 of an item's 8-byte record) as entryAccessState answers them:
 * 0 usable, 1 shown but locked, 2 hidden. Items here sit at positions 0..4 of a menu at item 20.
 */
public class MenuRulesTest {
    /**
     * Items are addressed as BASE plus a position, so a menu can start anywhere in the table.
     */
    private static final int BASE = 20;
    private byte[] items;
    private byte[] save;

    @Before
    public void setUp() throws Exception {
        // Room for BASE + 5 records of 8 bytes: 25 × 8 = 200 bytes, up to position 4.
        items = new byte[8 * (BASE + 5)];
        save = new byte[210];
        set("menuItems", items);
        set("saveData", save);
        set("baseIndex", BASE);
        set("drawState", 0);
        set("compactLayout", false);
    }

    // rule 0: once a game is started; rule 2: levels below the unlocked count; rule 6: while
    // anything but the settings is saved
    @Test
    public void progressRulesHideUntilThereIsProgress() throws Exception {
        // None of these bytes counts as progress, so rules 0, 2 and 6 below must still hide.
        save[48] = save[51] = save[52] = save[53] = save[54] = 1;
        assertEquals(2, state(0, 0));
        assertEquals(2, state(2, 2));
        assertEquals(2, state(0, 6));
        // With 2 unlocked, positions 0 and 1 pass rule 2 and position 2 does not.
        save[45] = 2;
        assertEquals(0, state(0, 0));
        assertEquals(0, state(1, 2));
        assertEquals(2, state(2, 2));
        assertEquals(0, state(0, 6));
    }

    // rule 3: difficulties up to the unlocked one (saveData[47]); rule 4: the bonus (saveData[50] 26)
    @Test
    public void unlockRulesShowLockedUntilUnlocked() throws Exception {
        // With 1, positions up to 1 are usable and position 2 is shown but locked.
        save[47] = 1;
        assertEquals(0, state(1, 3));
        assertEquals(1, state(2, 3));
        save[47] = 2;
        assertEquals(0, state(2, 3));
        save[50] = 25;
        assertEquals(1, state(4, 4));
        save[50] = 26;
        assertEquals(0, state(4, 4));
    }

    @Test
    public void rule5IsAlwaysUsableAndRule7AlwaysHidden() throws Exception {
        assertEquals(0, state(0, 5));
        // Even with progress saved, rule 7 hides.
        save[45] = 9;
        assertEquals(2, state(0, 7));
    }

    private int state(int position, int rule) throws Exception {
        // Rewritten on every call, so one position can be tried under several rules.
        items[(BASE + position) * 8 + 4] = (byte) rule;
        return (Integer) Midp.call(canvas(), "entryAccessState", BASE + position, 4);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = canvas().getDeclaredField(name);
        field.setAccessible(true);
        // A null target because the fields are static.
        field.set(null, value);
    }

    /**
     * GameCanvas through Midp's class loader. The loader rewrites the game thread's class into
     * MicroEmulator's MIDletThread, which it must take as it is (it cannot rewrite that one).
     */
    static Class<?> canvas() throws Exception {
        ((MIDletClassLoader) Midp.loader()).disableClassPreporcessing(MIDletThread.class);
        return Midp.type("GameCanvas");
    }
}
