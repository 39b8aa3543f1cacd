import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteTest {
    // A 32x16 image; frame 0 is its left half with the origin at the middle of its bottom edge;
    // animation 0 shows frame 0 for 3 ticks, then again for 5 ticks.
    private static final byte[] BLOB = {
        0, 32, 0, 16,
        1, 0, 0, 0, 0, 0, 16, 0, 16, -1, -8, -1, -16,
        1, 2, 0, 3, 0, 0, 0, 5, 0, 0,
    };

    /**
     * The device in place before this class swaps its own in; null when no phone has started yet.
     */
    private static Device phone;

    // Image.createImage asks DeviceFactory's device for its display, and Image.getGraphics for
    // its font manager and colours; a bare J2SE display and font manager need nothing else. A
    // MIDlet left running by another test is ended first: its paints go through the device too,
    // and one on the bare display (no window) would end its event thread.
    @BeforeClass
    public static void setUpDevice() throws Exception {
        MenuTest.end();
        phone = DeviceFactory.getDevice();
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        DeviceFactory.setDevice(new J2SEDevice() {
            private final FontManager fonts = new J2SEFontManager();

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getFontManager() {
                return fonts;
            }
        });
    }

    /**
     * The device is MicroEmulator's one for the whole JVM: the phone of the other tests gets its own
     * back. Before any phone started there is none; the first start sets its own.
     */
    @AfterClass
    public static void restoreDevice() {
        if (phone != null) {
            DeviceFactory.setDevice(phone);
        }
    }

    // Loads the blob the way GameCanvas.loadSprite does: a slice of a shared buffer that is
    // overwritten right after loadData.
    private static Sprite load() {
        // Two spare bytes on each side, so loadData must keep to its offset and length.
        byte[] buf = new byte[BLOB.length + 4];
        System.arraycopy(BLOB, 0, buf, 2, BLOB.length);
        Sprite sprite = new Sprite();
        sprite.loadData(buf, 2, BLOB.length);
        // Filling the buffer before buildVariant makes any later read of it show up as wrong data.
        Arrays.fill(buf, (byte) 99);
        sprite.buildVariant(1);
        sprite.releaseData();
        return sprite;
    }

    @Test
    public void animationLengthIsTheSumOfItsFrameDurations() {
        Sprite sprite = load();
        // Animation 0 lists frame 0 twice, once per duration.
        assertEquals(2, sprite.frameCount(0));
        // 3 + 5 = 8 ticks.
        assertEquals(8, sprite.frameDuration(0, 0) + sprite.frameDuration(0, 1));
        assertEquals(8, sprite.animDuration(0));
    }

    @Test
    public void drawsAFrameIntoAnImage() {
        Sprite sprite = load();
        Image target = Image.createImage(64, 64);
        Graphics g = target.getGraphics();
        // The 16x16 frame's origin is the middle of its bottom edge, so at (32, 32) it spans x 32
        // - 8 = 24 to 39 and y 32 - 16 = 16 to 31.
        sprite.draw(g, 0, 32, 32, 1, 0, 0);
        // the frame covers x 24..39, y 16..31 in the placeholder grey
        int[] pixel = new int[1];
        // Alpha is masked off; only the colour is compared.
        target.getRGB(pixel, 0, 1, 30, 20, 1, 1);
        assertEquals(0x808080, pixel[0] & 0xFFFFFF);
        // (30, 40) lies below the frame, so it keeps the white background.
        target.getRGB(pixel, 0, 1, 30, 40, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
