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

    // A dialog reveals its text a page of three lines at a time: the count of characters up to the
    // page's last line, or to the text's end on the last page.
    @Test
    public void pageEndsAfterThreeLines() throws Exception {
        Object font = Midp.make("BitmapFont", "/fontmedium.pak");
        assertEquals(6, Midp.call(font, "lineWidth", "A\nB\nC\nD\nE", 360, 0, 3));
        assertEquals(9, Midp.call(font, "lineWidth", "A\nB\nC\nD\nE", 360, 3, 3));
    }
}
