import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
    /** Drawing takes SpriteTest's bare display. */
    @BeforeClass
    public static void setUpDevice() throws Exception {
        SpriteTest.setUpDevice();
    }

    @AfterClass
    public static void restoreDevice() {
        SpriteTest.restoreDevice();
    }

    // In /fontmedium.pak "Hello" is H 10 + e 9 + l 4 + l 4 + o 9 = 36 pixels and a space 4, glyphs 16 high.
    @Test
    public void wrapsAtTheLastSpaceThatFits() throws Exception {
        Object font = Midp.make("BitmapFont", "/fontmedium.pak");
        // Hello, space and Hello make 36 + 4 + 36 = 76 pixels, which fits in 80 on one line.
        assertEquals(1, Midp.call(font, "countLines", "Hello Hello", 80));
        // At 50, "Hello " (40) fits but the second Hello does not, so the text wraps after the
        // space.
        assertEquals(2, Midp.call(font, "countLines", "Hello Hello", 50));
        // Two lines of 16 pixels each give 32.
        assertEquals(32, Midp.call(font, "measureHeight", "Hello Hello", 50));
        // a text that starts with a space breaks there when its first word overflows
        assertEquals(2, Midp.call(font, "countLines", " Hello", 38));
    }

    // A dialog reveals its text a page of three lines at a time: the count of characters up to the
    // page's last line, or to the text's end on the last page.
    @Test
    public void pageEndsAfterThreeLines() throws Exception {
        Object font = Midp.make("BitmapFont", "/fontmedium.pak");
        assertEquals(6, Midp.call(font, "pageEnd", "A\nB\nC\nD\nE", 360, 0, 3));
        assertEquals(9, Midp.call(font, "pageEnd", "A\nB\nC\nD\nE", 360, 3, 3));
    }

    // A records row "label~value" draws the label from x 25, all of it.
    @Test
    public void aLabelValueLineDrawsTheWholeLabel() throws Exception {
        Image image = Image.createImage(100, 40);
        Midp.call(Midp.make("BitmapFont", "/fontmedium.pak"), "drawLines", image.getGraphics(), "He~", 0, 4, 610, 20);
        // H at x 25..34, e at 35..43
        assertEquals(false, blank(image, 40, 12));
    }

    // A right-aligned line ends at x (a wrapped line's leading space draws nothing but moves it 4
    // pixels on): measured whole, whether it holds braces or follows a wrap.
    @Test
    public void rightAlignedLinesEndAtTheirX() throws Exception {
        Object font = Midp.make("BitmapFont", "/fontmedium.pak");
        Image image = Image.createImage(400, 40);
        Graphics g = image.getGraphics();
        // "He" is 19 pixels wide and ends at 100, so 85 is inked and 105, past the end, is white.
        Midp.call(font, "drawText", g, "{He}", 100, 4, 8);
        assertEquals(false, blank(image, 85, 12));
        assertEquals(true, blank(image, 105, 12));
        // drawText wraps at 800 pixels: 20 "Hello " fill the first line, the 21st word is the second
        StringBuffer words = new StringBuffer("Hello");
        for (int i = 0; i < 20; i++) {
            words.append(" Hello");
        }
        image = Image.createImage(400, 40);
        Midp.call(font, "drawText", image.getGraphics(), words.toString(), 300, 4, 8);
        // y 28 lies on the second line, which starts at 4 + 16 = 20. The 21st Hello with its space
        // is 40 wide and ends at 300.
        assertEquals(false, blank(image, 300, 28));
        assertEquals(true, blank(image, 308, 28));
        // drawLines wraps at its width: "Hello " is 40 wide, over 38
        image = Image.createImage(400, 40);
        Midp.call(font, "drawLines", image.getGraphics(), "Hello Hello", 100, 4, 38, 8);
        // " Hello" ends at 100, so its glyphs run from 64 and the H covers 66.
        assertEquals(false, blank(image, 66, 28));
        assertEquals(true, blank(image, 104, 28));
    }

    private static boolean blank(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off and only white counts as blank.
        return (pixel[0] & 0xFFFFFF) == 0xFFFFFF;
    }
}
