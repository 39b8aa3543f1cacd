import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * getText's split of a text id into its bank (id >> 10) and its index in the bank (id & 1023), and
 * a level's bank: the loader reads /CN entry level + 1, which carries bank mapLevelIndex(level) + 1
 * (level 8 has bank 13, the last), and getLevelText finds a level's text there.
 */
public class TextTest {
    @Test
    public void anIdIsItsBankAndIndexAndALevelReadsItsOwnBank() throws Exception {
        Class<?> canvas = MenuRulesTest.canvas();
        Midp.call(canvas, "loadTexts", "/CN", 0);
        // Level 8's text is read from entry 8 + 1.
        Midp.call(canvas, "loadTexts", "/CN", 8 + 1);
        assertEquals("Press 5 to start", Midp.call(canvas, "getText", 186));
        // 13 << 10 = 13312 is index 0 of bank 13.
        assertEquals("Stranger: You made it to the summit. Will you help me?", Midp.call(canvas, "getText", 13 << 10));
        // 13 << 10 | 42 = 13354.
        assertEquals("Tip: press 5 to go on.", Midp.call(canvas, "getText", 13 << 10 | 42));
        Field level = canvas.getDeclaredField("activeLevel");
        level.setAccessible(true);
        // With level 8 active, getLevelText(42) resolves to the same text as id 13354.
        level.set(null, 8);
        assertEquals("Tip: press 5 to go on.", Midp.call(canvas, "getLevelText", 42));
    }

    // A bank entry: its bank number, its text count, the end offset of each text, then the texts.
    // An index has 10 bits, so a bank of 1025 texts keeps its first 1024.
    @Test
    public void aBankOfMoreThan1024TextsKeepsItsFirst1024() throws Exception {
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        bank.write(12);
        ChunkTest.writeInt(bank, 1025);
        for (int i = 0; i < 1025; i++) {
            texts.write(("Text " + i).getBytes());
            // End offsets run on from one text to the next: "Text 0" is 6 bytes, so the first is
            // 6.
            ChunkTest.writeInt(bank, texts.size());
        }
        texts.writeTo(bank);
        // a pack of that one entry, stored as it is
        File folder = Files.createTempDirectory("texts").toFile();
        File pack = new File(folder, "texttest.pak");
        pack.deleteOnExit();
        folder.deleteOnExit();
        FileOutputStream out = new FileOutputStream(pack);
        out.write(new byte[] { 1, 0, 1, 0, 0, 0 });
        // 14 is where the entry starts: 6 header bytes plus these two 4-byte ints.
        ChunkTest.writeInt(out, 14);
        // The entry ends after its leading byte and the bank.
        ChunkTest.writeInt(out, 14 + 1 + bank.size());
        out.write(0);
        bank.writeTo(out);
        out.close();
        ((MIDletClassLoader) Midp.loader()).addURL(folder.toURI().toURL());
        Class<?> canvas = MenuRulesTest.canvas();
        ClassLoader previous = MIDletResourceLoader.classLoader;
        // loadTexts reads through this loader; the previous one is put back even if loading
        // throws.
        MIDletResourceLoader.classLoader = Midp.loader();
        try {
            Midp.call(canvas, "loadTexts", "/texttest.pak", 0);
        } finally {
            MIDletResourceLoader.classLoader = previous;
        }
        assertEquals("Text 0", Midp.call(canvas, "getText", 12 << 10));
        // 1023 is the highest index 10 bits hold, so the last text kept.
        assertEquals("Text 1023", Midp.call(canvas, "getText", 12 << 10 | 1023));
    }
}
