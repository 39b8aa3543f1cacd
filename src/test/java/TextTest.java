import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * getText's split of a text id into its bank (id >> 10) and its index in the bank (id & 1023), and
 * a level's bank: the loader reads /CN entry level + 1, which carries bank mapLevelIndex(level) + 1
 * (level 8 has bank 13, the last), and getLevelText finds a level's text there.
 */
public class TextTest {
    @Test
    public void anIdIsItsBankAndIndexAndALevelReadsItsOwnBank() throws Exception {
        Class<?> canvas = MenuRulesTest.canvas();
        Midp.call(canvas, "loadAndCreateResources", "/CN", 0);
        Midp.call(canvas, "loadAndCreateResources", "/CN", 8 + 1);
        assertEquals("Press 5 to start", Midp.call(canvas, "getText", 186));
        assertEquals("Stranger: You made it to the summit. Will you help me?", Midp.call(canvas, "getText", 13 << 10));
        assertEquals("Tip: press 5 to go on.", Midp.call(canvas, "getText", 13 << 10 | 42));
        Field level = canvas.getDeclaredField("currentLevel2");
        level.setAccessible(true);
        level.set(null, 8);
        assertEquals("Tip: press 5 to go on.", Midp.call(canvas, "getLevelText", 42));
    }
}
