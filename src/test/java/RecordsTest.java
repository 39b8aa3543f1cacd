import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8, records (main menu item 4), and job 9, reset progress (item 7). The save bytes stand for
 * cleared levels as the level tally writes them: levels cleared per difficulty at 190 + 2d, the
 * best score big-endian at 100 + 10 level + 2d, collectibles at 55 + 9d + level, the best rank at
 * 5 level + d.
 */
public class RecordsTest {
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
        // Zeroed and saved, so the classes after this one start on an empty save.
        Arrays.fill(MenuTest.save(), (byte) 0);
        MenuTest.call("saveGame");
        MenuTest.end();
    }

    @Test
    public void recordsListClearedLevelsPerDifficultyOrTheEmptyMessage() throws Exception {
        byte[] save = MenuTest.save();
        // All 210 bytes of the save.
        Arrays.fill(save, 0, 210, (byte) 0);
        save[45] = 3;
        save[190] = 2;
        // Level 1's best score at difficulty 0, big-endian 0x3039, which is 12345.
        save[100] = 0x30;
        save[101] = 0x39;
        save[55] = 3;
        save[0] = 3;
        // 100 + 10 * 1 + 0 = 110, so 111 is the low byte of level 2's score: 100.
        save[111] = 100;
        save[56] = 1;
        // Rank of level 2 at difficulty 0: 5 * 1 + 0 = 5.
        save[5] = 1;
        MenuTest.call("saveGame");
        MenuTest.open(4, 13);
        assertEquals(5, Phone.get("drawState"));
        assertEquals(0, Phone.get("difficulty"));
        // Two levels cleared at difficulty 0, so two rows.
        assertEquals(2, Phone.get("menuItemCount"));
        // two rows, each drawn up to its medal (name, score, collectibles, then the medal); no third
        MenuTest.waitScreen(false, 200, 133, 62, 20);
        MenuTest.waitScreen(false, 305, 133, 30, 20);
        MenuTest.waitScreen(false, 200, 161, 62, 20);
        // and nothing right of the collectibles
        MenuTest.staysPlain(410, 133, 222, 20);
        MenuTest.waitScreen(true, 8, 186, 624, 24);
        Phone.key(54);
        assertEquals(1, Phone.get("difficulty"));
        assertEquals(0, Phone.get("menuItemCount"));
        // no rows, the empty message
        MenuTest.waitScreen(true, 8, 133, 624, 20);
        MenuTest.waitScreen(false, 220, 168, 200, 24);
        // From difficulty 1 two presses of 4 reach 0, then wrap round to 4.
        Phone.key(52);
        Phone.key(52);
        assertEquals(4, Phone.get("difficulty"));
        Phone.key(-7);
        Phone.waitFor("mode", 4, 3000);
    }

    @Test
    public void resetProgressEmptiesContinueAndRecordsAndKeepsTheOptions() throws Exception {
        byte[] save = MenuTest.save();
        save[45] = 2;
        save[190] = 1;
        save[101] = 50;
        save[51] = 1;
        save[52] = 1;
        MenuTest.call("saveGame");
        // Bytes 51-54 hold the options, which a reset must keep.
        byte[] options = Arrays.copyOfRange(save, 51, 55);
        MenuTest.open(7, 17);
        // 2 moves the confirm cursor to 0 before 5 accepts.
        Phone.key(50);
        assertEquals(0, Phone.get("cursorIndex"));
        Phone.key(53);
        Phone.waitFor("mode", 4, 3000);
        assertEquals(0, save[45]);
        assertEquals(0, save[190]);
        assertEquals(0, save[101]);
        assertEquals(Arrays.toString(options), Arrays.toString(Arrays.copyOfRange(save, 51, 55)));
        // continue and reset are hidden now
        assertEquals(2, MenuTest.call("entryAccessState", 2 + 1, 4));
        assertEquals(2, MenuTest.call("entryAccessState", 2 + 7, 4));
        MenuTest.open(4, 13);
        assertEquals(0, Phone.get("menuItemCount"));
        Phone.key(-7);
        Phone.waitFor("mode", 4, 3000);
    }
}
