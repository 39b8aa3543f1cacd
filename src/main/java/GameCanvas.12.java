import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
    private static int[] primaryValues;
    private static int[] secondaryValues;
    private static boolean enabled;
    static int sharedCount;
    static int sharedIndex;
    static int sharedOffset;
    static int sharedLimit;
    static int sharedMode;
    static byte[] sharedData;
    public int[] intBuffer;
    private static short[][] shortTables;
    private static Image[] images;
    private static int[][] tables;
    private static Random rnd;
    private Image image;
    private Player soundPlayer;
    static int sharedTimer;
    private static int[][] gridTable;
    private static InputStream inputStream;
    private static int bytesCount;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] blocks;
    // range decoder input
    private static byte[] rcInput;
    private static int rcInputLength;
    private static long rcRange;
    private static long rcCode;
    private static byte[] outputBuffer;
    private static int rcInputPos;
    // range decoder probabilities
    private static short[] probs;
    private static int streamBytesCount = 0;
    private static String encoding = "UTF-8";
    private static int[] textSlots;
    private static byte[][] textData;
    private static int[] textCounts;
    private static int[][] textOffsets;
    private static String[][] texts;

    // Reads a chunk; when the resources are compressed, the chunk is LZMA-decoded.
    static byte[] readChunk(int index) {
        int chunkSize = seekChunk(index);
        byte[] result = null;
        if (compressed) {
            try {
                InputStream stream = inputStream;
                byte[] header = new byte[13];
                byte[] packed = new byte[chunkSize - 13];
                readFullyFrom(stream, header, 0, 13);
                readFullyFrom(stream, packed, 0, chunkSize - 13);
                int[] properties = new int[5];
                for (int i = 0; i < 5; i++) {
                    properties[i] = header[i] & 0xff;
                }
                int outSize = 0;
                for (int i = 0; i < 4; i++) {
                    // Bytes 5 to 8 give the unpacked size in little-endian order, for example 00
                    // 10 00 00 gives 4096. Only these 4 bytes of the size field are used.
                    outSize += (header[i + 5] & 0xff) << (i << 3);
                }
                int props = properties[0];
                int pb = props / 45;
                int rest = props % 45;
                int lp = rest / 9;
                int lc = rest % 9;
                // The first header byte packs three LZMA parameters as (pb * 5 + lp) * 9 + lc. For
                // example 93 gives pb 2, lp 0, lc 3, so 1846 + (768 << 3) = 7990 probabilities.
                int probsSize = 1846 + (768 << lc + lp);
                outputBuffer = new byte[outSize];
                probs = new short[probsSize];
                int probsLimit = probsSize << 1;
                int length = packed.length;
                int probsCount = 1846 + (768 << lc + lp);
                short[] probTable = probs;
                int state = 0;
                int prevWasMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probsLimit >= probsCount << 1) {
                    for (int i = 0; i < probsCount; i++) {
                        probTable[i] = 1024;
                    }
                    rcInput = packed;
                    rcInputLength = length;
                    rcInputPos = 0;
                    rcCode = 0L;
                    rcRange = 4294967295L;
                    for (int i = 0; i < 5; i++) {
                        rcCode = rcCode << 8 | nextInputByte();
                    }
                    while (outPos < outSize) {
                        int posState = outPos & posMask;
                        // Probability slots use the standard LZMA layout: 0 is-match, 192 is-rep,
                        // 204/216/228 rep-G0/G1/G2, 240 rep0-long, 432 pos-slot, 688 special-pos,
                        // 802 align, 818 length, 1332 rep-length, and 1846 onwards the literal
                        // coders.
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // literal
                            int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match, the byte at distance rep0 steers the decoding
                            // bit by bit. At the first bit that differs, the rest of the byte
                            // falls back to the plain literal tree.
                            if (prevWasMatch != 0) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {}
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xff;
                                prevWasMatch = 0;
                            } else {
                                int symbol = 1;
                                while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {}
                                prevByte = symbol & 0xff;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        prevWasMatch = 1;
                        int len;
                        if (decodeBit(state + 192) == 1) {
                            // repeated match
                            if (decodeBit(state + 204) == 0) {
                                // A short rep copies exactly one byte from distance rep0 and skips
                                // the length decoder.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 0xff;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int distance;
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            len = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // new match
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            len = decodeLength(818, posState);
                            int posSlot;
                            // The slot tree is chosen by match length, capped at 3. Slots below 4
                            // are the distance itself.
                            if ((posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                                int numDirectBits = (posSlot >> 1) - 1;
                                // For example, slot 10 gives 4 extra bits and base 2 << 4 = 32, so
                                // distances 32 to 47 come from the special-pos reverse tree.
                                int base = (2 | posSlot & 1) << numDirectBits;
                                if (posSlot < 14) {
                                    rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, numDirectBits);
                                } else {
                                    // Large slots read all but the last 4 extra bits at a fixed
                                    // probability of one half, inlined on local copies of range
                                    // and code. The last 4 come from the align tree at 802. The
                                    // locals must be written back before the next decodeBit call.
                                    int directBitCount = numDirectBits - 4;
                                    long range = rcRange;
                                    long code = rcCode;
                                    int directBits = 0;
                                    for (int i = directBitCount; i > 0; i--) {
                                        range >>= 1;
                                        directBits <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            directBits |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | nextInputByte();
                                        }
                                    }
                                    rcRange = range;
                                    rcCode = code;
                                    rep0 = base + (directBits << 4) + decodeReverseBitTree(802, 4);
                                }
                            } else {
                                rep0 = posSlot;
                            }
                            // Distances are coded from 0, and copies use rep0 as a back offset, so
                            // 1 means the previous byte.
                            rep0++;
                        }
                        // The shortest match is 2 bytes, so the decoded length is offset by 2.
                        len += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 0xff;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--len > 0 && outPos < outSize);
                    }
                }
                probs = null;
                rcInput = null;
                // The packed bytes were counted in streamBytesCount by readFullyFrom, so the chunk
                // size is added here to keep bytesCount in step.
                bytesCount += chunkSize;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {}
        } else {
            readFully(result = new byte[chunkSize], 0, result.length);
        }
        return result;
    }

    /**
     * Skips by reading through a 256-byte scratch buffer allocated on first use.
     */
    private static void skipBytes2(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readByte2() {
        int value = 0;
        try {
            value = inputStream.read();
        } catch (Exception e) {}
        bytesCount++;
        return value;
    }

    private static int readShort2() {
        return readByte2() & 0xff | (readByte2() & 0xff) << 8;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = inputStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        // Adds the requested length, not the bytes actually read.
        bytesCount += length;
        return length;
    }

    /**
     * Loaded only once. The count and every size are single bytes, so there are at most 255 blocks
     * of up to 255 bytes each. The current stream is saved and restored so the caller's read
     * position is kept.
     */
    private static void loadBlocks(String name) {
        if (blocks == null) {
            InputStream previousStream = inputStream;
            inputStream = openResource(name);
            int count;
            blocks = new byte[count = readByte2()][];
            for (int i = 0; i < count; i++) {
                int size = readByte2();
                blocks[i] = new byte[size];
                readFully(blocks[i], 0, size);
            }
            try {
                inputStream.close();
            } catch (Exception e) {}
            inputStream = previousStream;
        }
    }

    private static int nextInputByte() {
        // Past the end of the packed data, 0xFF is returned instead of throwing, so the decoder
        // can finish its trailing normalisations.
        if (rcInputPos == rcInputLength) {
            return 255;
        }
        return rcInput[rcInputPos++] & 0xff;
    }

    /**
     * Probabilities are 11-bit, with 2048 meaning certainty and 1024 meaning one half, and each
     * one moves 1/32 toward the decoded bit. Once the range falls below 2^24, one more input byte
     * is shifted in.
     */
    private static int decodeBit(int index) {
        long bound = (rcRange >> 11) * probs[index];
        if (rcCode < bound) {
            rcRange = bound;
            probs[index] += 2048 - probs[index] >> 5;
            if (rcRange < 16777216L) {
                rcCode = rcCode << 8 | nextInputByte();
                rcRange <<= 8;
            }
            return 0;
        }
        rcRange -= bound;
        rcCode -= bound;
        probs[index] -= probs[index] >> 5;
        if (rcRange < 16777216L) {
            rcCode = rcCode << 8 | nextInputByte();
            rcRange <<= 8;
        }
        return 1;
    }

    /**
     * The tree index starts at 1, so the result drops that leading bit. For example, 3 bits read
     * as 1,0,1 give index 13 and return 5.
     */
    private static int decodeBitTree(int base, int bitCount) {
        int symbol = 1;
        for (int i = bitCount; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << bitCount);
    }

    /**
     * Lengths 0-7 and 8-15 use 3-bit trees per position state, 8 entries apart. Lengths 16-271
     * share one 8-bit tree at base + 258.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    /**
     * Bits arrive least significant first. For example, 1,0,1,1 returns 13.
     */
    private static int decodeReverseBitTree(int base, int bitCount) {
        int index = 1;
        int symbol = 0;
        for (int i = 0; i < bitCount; i++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    // Reads a typed array (or nested arrays) described by a header byte.
    private static Object readObject(InputStream stream) {
        Object result = null;
        try {
            int header;
            int width = (header = readStreamByte(stream)) >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readShort(stream);
            } else {
                count = readStreamByte(stream);
            }
            switch (type) {
                case 0:
                    {
                        byte[] bytes = new byte[count];
                        for (int i = 0; i < count; i++) {
                            bytes[i] = (byte) readStreamByte(stream);
                        }
                        result = bytes;
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[count];
                        // Width 0 stores each element as one sign-extended byte.
                        if (width == 0) {
                            for (int i = 0; i < count; i++) {
                                shorts[i] = (byte) readStreamByte(stream);
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                shorts[i] = (short) readShort(stream);
                            }
                        }
                        result = shorts;
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[count];
                        if (width == 0) {
                            for (int i = 0; i < count; i++) {
                                ints[i] = (byte) readStreamByte(stream);
                            }
                        } else if (width == 1) {
                            for (int i = 0; i < count; i++) {
                                ints[i] = (short) readShort(stream);
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                ints[i] = readInt(stream);
                            }
                        }
                        result = ints;
                        break;
                    }
                default:
                    {
                        Object[] objects;
                        // Types above 2 are arrays of arrays with element kind type & 3: 0 bytes,
                        // 1 shorts, anything else ints. Width 2 means 1-D elements, any other
                        // width 2-D. Each element is read recursively with its own header.
                        switch (type & 3) {
                            case 0:
                                {
                                    if (width == 2) {
                                        objects = new byte[count][];
                                        break;
                                    }
                                    objects = new byte[count][][];
                                    break;
                                }
                            case 1:
                                {
                                    if (width == 2) {
                                        objects = new short[count][];
                                        break;
                                    }
                                    objects = new short[count][][];
                                    break;
                                }
                            default:
                                {
                                    if (width == 2) {
                                        objects = new int[count][];
                                        break;
                                    }
                                    objects = new int[count][][];
                                    break;
                                }
                        }
                        for (int i = 0; i < count; i++) {
                            objects[i] = readObject(stream);
                        }
                        result = objects;
                        break;
                    }
            }
        } catch (Exception e) {}
        return result;
    }

    private static int readStreamByte(InputStream stream) throws IOException {
        int read;
        // Only actual bytes are counted, and end of stream returns -1 uncounted.
        if ((read = stream.read()) >= 0) {
            streamBytesCount++;
        }
        return read;
    }

    /**
     * Little-endian order, like readInt.
     */
    private static int readShort(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }

    private static int readInt(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8
                | ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
    }

    private static int readFullyFrom(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        streamBytesCount += length;
        return length;
    }

    private static int loadStringArrayAndData(InputStream stream) {
        int slot = 0;
        try {
            slot = readStreamByte(stream);
            textCounts[slot] = readInt(stream);
            // The count is capped at 1024 so every index fits the 10 bits that getText keeps for
            // it.
            if (textCounts[slot] > 1024) {
                textCounts[slot] = 1024;
            }
            // Entry 0 stays 0 and the last offset is the total text size. For example, offsets
            // 0,5,5,12 hold three strings of 5, 0 and 7 bytes.
            textOffsets[slot] = new int[textCounts[slot] + 1];
            for (int i = 1; i < textCounts[slot] + 1; i++) {
                textOffsets[slot][i] = readInt(stream);
            }
            textData[slot] = new byte[textOffsets[slot][textCounts[slot]]];
            readFullyFrom(stream, textData[slot], 0, textData[slot].length);
        } catch (Exception e) {
            new StringBuffer().append("exception during loading ").append(e);
        }
        return slot;
    }

    private static void loadAndCreateResources(String name, int index) {
        // The previous texts of this index are dropped first so their slot can be refilled.
        unloadTexts(index);
        loadResource(name);
        seekChunk(index);
        if (textSlots == null) {
            // Slot tables are created once with 14 entries, so index must stay below 14. A value
            // of -1 marks an index with no loaded texts.
            textSlots = new int[14];
            for (int i = 0; i < 14; i++) {
                textSlots[i] = -1;
            }
            textData = new byte[14][];
            textOffsets = new int[14][];
            textCounts = new int[14];
            texts = new String[14][];
        }
        // Packed chunks are decoded into memory and parsed from there. Otherwise parsing reads
        // straight from the open resource.
        if (compressed) {
            byte[] data = readChunk(index);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            textSlots[index] = loadStringArrayAndData(stream);
        } else {
            textSlots[index] = loadStringArrayAndData(inputStream);
        }
        closeResource();
        cacheTexts(textSlots[index]);
    }

    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        int count = 0;
        int i = offset;
        int end = offset + length;
        while (i < end) {
            if ((bytes[i] & 0x80) == 0) {
                chars[count++] = (char) bytes[i++];
                continue;
            }
            // Accepts 1-, 2- and 3-byte sequences. Any other lead byte or a truncated sequence
            // makes the whole string empty.
            if ((bytes[i] & 0xe0) == 224 && i + 2 < end && (bytes[i + 1] & 0xc0) == 128 && (bytes[i + 2] & 0xc0) == 128) {
                chars[count++] = (char) ((bytes[i] & 0xf) << 12 | (bytes[i + 1] & 0x3f) << 6 | bytes[i + 2] & 0x3f);
                i += 3;
                continue;
            }
            if ((bytes[i] & 0xc0) != 192 || i + 1 >= end || (bytes[i + 1] & 0xc0) != 128) {
                return "";
            }
            chars[count++] = (char) ((bytes[i] & 0x1f) << 6 | bytes[i + 1] & 0x3f);
            i += 2;
        }
        return new String(chars, 0, count);
    }

    // The id holds the slot in its upper bits and the string index in its lower 10 bits.
    private static String getText(int id) {
        int slot = id >> 10;
        int index = id & 0x3ff;
        if (texts != null && texts[slot] != null) {
            return texts[slot][index];
        }
        try {
            int length;
            if ((length = textOffsets[slot][index + 1] - textOffsets[slot][index]) == 0) {
                return null;
            }
            if (!encoding.equals("UTF-8")) {
                return new String(textData[slot], textOffsets[slot][index], length, encoding);
            }
            return decodeUtf8(textData[slot], textOffsets[slot][index], length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty slot stays uncached and keeps its offsets and data.
     */
    private static void cacheTexts(int slot) {
        if (textCounts[slot] == 0) {
            return;
        }
        String[] strings = new String[textCounts[slot]];
        for (int i = 0; i < textCounts[slot]; i++) {
            // texts[slot] is still null here, so getText decodes from the raw offsets and data.
            // Those are released only afterwards.
            strings[i] = getText(i + (slot << 10));
        }
        texts[slot] = strings;
        textOffsets[slot] = null;
        textData[slot] = null;
    }

    /**
     * Does nothing if no texts were ever loaded or this index has none.
     */
    private static void unloadTexts(int index) {
        if (textSlots != null) {
            int slot;
            if ((slot = textSlots[index]) == -1) {
                return;
            }
            if (texts[slot] != null) {
                for (int i = 0; i < textCounts[slot]; i++) {
                    texts[slot][i] = null;
                }
                texts[slot] = null;
            }
            textOffsets[slot] = null;
            textData[slot] = null;
            textCounts[slot] = 0;
            textSlots[index] = -1;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
