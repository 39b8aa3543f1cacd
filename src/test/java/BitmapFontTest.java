import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitmapFontTest {
    // In /fontmedium.pak "Hello" is H 10 + e 9 + l 4 + l 4 + o 9 = 36 pixels and a space 4, glyphs 16 high.
    @Test
    public void wrapsAtTheLastSpaceThatFits() throws Exception {
        Object font = Midp.make("BitmapFont", "/fontmedium.pak");
        assertEquals(1, Midp.call(font, "countLines", "Hello Hello", 80));
        assertEquals(2, Midp.call(font, "countLines", "Hello Hello", 50));
        assertEquals(32, Midp.call(font, "measureHeight", "Hello Hello", 50));
    }
}
