import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * The chunk reader: readEntry(i) of a pack opened by loadResource. An entry whose leading byte is
 * 127 or more holds LZMA data (13-byte header: properties, dictionary size, unpacked size), which
 * the game's own decoder unpacks; any other entry is stored as it is.
 */
public class ChunkTest {
    private static final byte[] PLAIN = "Stored as it is.".getBytes();
    private static final byte[] TEXT = "The quick brown fox jumps over the lazy dog. The quick brown fox jumps again, and again, and again!".getBytes();
    // TEXT packed by Python's lzma module (FORMAT_ALONE; lc 3, lp 0, pb 2; 4 KiB dictionary),
    // its unknown-size field then set to the 99 bytes
    private static final byte[] LZMA = {
        93, 0, 16, 0, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 42, 26, 8, -94, 3, 37,
        102, -15, 75, 120, -59, -94, 5, -1, 46, -26, -39, -46, 32, 26, -83, 52, -8, -30, 29, -24,
        65, 54, -6, -36, 6, 105, -69, 60, -28, 16, 52, 39, 9, -21, -77, 102, -29, -19, 55, 69,
        55, 79, -85, -70, 110, 96, -119, -112, 52, 112, -30, -63, 83, -104, -75, -47, 79, -1, -2, -33,
        92, 0,
    };
    private ClassLoader previous;

    /** A pack of two entries, 0 plain and 1 LZMA, in a folder the MIDlet class loader reads. */
    @BeforeClass
    public static void writePack() throws Exception {
        File folder = Files.createTempDirectory("chunks").toFile();
        File pack = new File(folder, "chunktest.pak");
        pack.deleteOnExit();
        folder.deleteOnExit();
        // A 6-byte head, then three 4-byte offsets: entry 0 at 18, entry 1 at 18 + 1 + 16 = 35,
        // and the end at 35 + 1 + 82 = 118.
        int start = 6 + 4 * 3;
        OutputStream out = new FileOutputStream(pack);
        out.write(new byte[] { 2, 0, 1, 0, 0, 0 });
        // Each offset counts the entry's leading byte, so an entry's data is one byte shorter than
        // the gap between offsets.
        writeInt(out, start);
        writeInt(out, start + 1 + PLAIN.length);
        writeInt(out, start + 1 + PLAIN.length + 1 + LZMA.length);
        // A leading byte of 0 is below 127, so entry 0 is read back as stored.
        out.write(0);
        out.write(PLAIN);
        // 127 is the smallest leading byte that marks LZMA.
        out.write(127);
        out.write(LZMA);
        out.close();
        ((MIDletClassLoader) Midp.loader()).addURL(folder.toURI().toURL());
    }

    @Before
    public void useTheTestLoader() throws Exception {
        // Resources resolve through MIDletResourceLoader.classLoader, so it points at the test
        // loader for each test and goes back afterwards.
        previous = MIDletResourceLoader.classLoader;
        MIDletResourceLoader.classLoader = Midp.loader();
        // The pack is opened again before each test, and readEntry reads from whichever pack was
        // opened last.
        Midp.call(MenuRulesTest.canvas(), "loadResource", "/chunktest.pak");
    }

    @After
    public void restoreLoader() {
        MIDletResourceLoader.classLoader = previous;
    }

    @Test
    public void aPlainEntryReadsBackAsStored() throws Exception {
        assertArrayEquals(PLAIN, (byte[]) Midp.call(MenuRulesTest.canvas(), "readEntry", 0));
    }

    @Test
    public void anLzmaEntryDecodes() throws Exception {
        assertArrayEquals(TEXT, (byte[]) Midp.call(MenuRulesTest.canvas(), "readEntry", 1));
    }

    static void writeInt(OutputStream out, int value) throws Exception {
        // Little-endian, lowest byte first, the order the pack's offsets are read in.
        out.write(new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) });
    }
}
