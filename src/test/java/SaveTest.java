/*
 * Saves the whole 210-byte save array twice through saveGame, the first time into a newly created
 * store and the second over the existing record, then checks that loadGame brings back the second
 * pattern.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The save layout: all 210 bytes of saveData go to record 1 of "/SC5.save" and come back. */
public class SaveTest {
    @BeforeClass
    public static void start() throws Exception {
        // Ends the running MIDlet so that Phone.start boots a fresh one over the same in-memory
        // record stores.
        MenuTest.end();
        Phone.start();
        // the boot's last step has loaded the save
        Phone.waitFor("screenState", 15, 10000);
    }

    @AfterClass
    public static void clearSave() throws Exception {
        Arrays.fill(MenuTest.save(), (byte) 0);
        MenuTest.call("saveGame");
        MenuTest.end();
    }

    @Test
    public void aSavedGameLoadsBackByteForByteOnceAddedAndOnceOverwritten() throws Exception {
        try {
            // Deleting the store first makes the first saveGame add the record; if there is no
            // store yet, the exception is ignored.
            RecordStore.deleteRecordStore("/SC5.save");
        } catch (Exception none) {
        }
        byte[] save = MenuTest.save();
        assertEquals(210, save.length);
        for (int i = 0; i < save.length; i++) {
            save[i] = (byte) (i * 7 + 1);
        }
        MenuTest.call("saveGame");
        for (int i = 0; i < save.length; i++) {
            // The second pattern differs from the first (byte 1 is 5 rather than 8), so the check
            // shows the overwrite took effect.
            save[i] = (byte) (i * 3 + 2);
        }
        MenuTest.call("saveGame");
        byte[] saved = save.clone();
        // The save is zeroed first, so the comparison passes only if loadGame restores every byte.
        Arrays.fill(save, (byte) 0);
        MenuTest.call("loadGame");
        assertArrayEquals(saved, save);
    }
}
