/*
 * Loads a bitmap font from a classpath resource and draws strings with it through
 * Graphics.drawRGB, one unpacked glyph at a time. loadFont fills the per-glyph tables once.
 * drawText then splits a string into lines at wrapWidth, keeping line widths and end indices in
 * instance arrays and the block's size in static fields, and draws each glyph in the current color
 * mode. wrapLines is a second layout for wrapped paragraphs: it writes line ends and widths into
 * one static short array, which renderLines reads either to draw each line through drawText or to
 * answer size queries. Because that array and several size fields are static, each call overwrites
 * them for every instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Widest line and summed line height from the last drawText layout; being static, they are
     * shared by all instances and replaced on each call.
     */
    private static int maxLineWidth;
    private static int totalHeight;
    private int leading = 0;
    private int tracking = 0;
    private int wrapWidth;
    /**
     * Set true by a '{' and false by a '}' while drawText draws.
     */
    boolean highlighted;
    /**
     * Start and end indices of the line renderLines is drawing; they are set back to -1 when its
     * loop ends normally.
     */
    private static int segmentStart;
    private static int segmentEnd;
    private static int[] palette = { 0xFFFFFF, 0xFF, 0xFF0000, 0xFFFFFF, 0xFF, 0xFFFFFF };
    /**
     * Both come from the same header byte. drawText steps its lines by lineHeight, while wrapped
     * layout steps by glyphHeight plus leading.
     */
    private int glyphHeight;
    private int lineHeight;
    private int foregroundColor;
    private int shadowColor;
    private boolean hasShadow;
    private int glyphCount;
    private char[] glyphChars;
    private String glyphCharSet;
    /**
     * Scratch ARGB buffer of 2 * h * h ints, reused for each glyph drawn, so it holds a glyph up
     * to twice as wide as it is tall.
     */
    private int[] pixelBuffer;
    private byte[] glyphWidths;
    private byte[] glyphBitmap;
    /**
     * Has one more entry than there are glyphs, so entry i + 1 marks where glyph i's packed bytes
     * end in glyphBitmap.
     */
    private int[] glyphOffsets;
    private int bitsPerPixel;
    /**
     * Unpacking parameters set by loadFont: 1 bit per pixel packs 8 pixels a byte (shift 3, index
     * mask 7, level mask 1), 2 bits pack 4 a byte (shift 2, mask 3, level mask 3, bit shift 1).
     */
    private int pixelsPerByteShift;
    private int pixelMask;
    private int levelMask;
    private int bitsPerPixelShift;
    /**
     * Index of the character where drawText's layout split a word that had no break point; drawing
     * stops that line before it and resets this to -1.
     */
    private int pendingBreak = -1;
    /**
     * Per-line width and inclusive end index for drawText's layout, at most 250 lines.
     */
    private int[] lineWidths = new int[250];
    private int[] lineEnds = new int[250];
    /**
     * Shared result of wrapLines: entry 0 is the line count, then each line's end index and width,
     * so 370 shorts hold 184 lines.
     */
    private static short[] wrapBuffer;
    private int lineCount;
    /**
     * When true, '|' ends a line as a newline does.
     */
    private static boolean pipeBreaks;

    static {
        BitmapFont.pipeBreaks = true;
    }

    /**
     * Builds an instance with no glyphs loaded and a wrapWidth of 0.
     */
    public BitmapFont() {
        int index;
        for(index = 0; index < 250; ++index) {
            this.lineWidths[index] = 0;
        }
    }

    /**
     * loadFont's result is not kept; drawText's wrap width is set to 800 pixels.
     */
    public BitmapFont(String path) {
        super();
        this.loadFont(path);
        this.wrapWidth = 800;
        int index;
        for(index = 0; index < 250; ++index) {
            this.lineWidths[index] = 0;
        }
    }

    /**
     * Reads a little-endian 16-bit glyph count, one byte of glyph height and one of bits per
     * pixel, then for each glyph a little-endian 16-bit character, a width byte and its packed
     * pixels. Returns false on a missing resource, an early end of stream or any exception,
     * leaving the tables partly filled.
     */
    private boolean loadFont(String path) {
        // Opaque black with shadow on, until setColorMode changes them.
        this.foregroundColor = -16777216;
        this.shadowColor = -16777216;
        this.hasShadow = true;
        this.bitsPerPixel = 1;
        // resource paths are absolute
        if(path.charAt(0) != 47) {
            path = "/" + path;
        }

        try {
            InputStream in;
            // getResourceAsStream on String's class resolves the absolute path from the classpath
            // root.
            if((in = "".getClass().getResourceAsStream(path)) == null) {
                return false;
            }

            this.glyphCount = in.read();
            if(this.glyphCount == -1) {
                return false;
            }

            int high;
            if((high = in.read()) == -1) {
                return false;
            }

            // The second byte is the high byte: bytes 44 and 1 give 44 + 256 = 300 glyphs.
            this.glyphCount |= high << 8;
            this.glyphChars = new char[this.glyphCount];
            this.glyphWidths = new byte[this.glyphCount];
            this.lineHeight = this.glyphHeight = in.read();
            if(this.glyphHeight == -1) {
                return false;
            }

            this.pixelBuffer = new int[this.glyphHeight * this.glyphHeight << 1];
            // The shift is 4 minus the bits per pixel: 1 bit gives 3 (8 pixels a byte), 2 bits
            // give 2 (4 pixels a byte).
            this.pixelsPerByteShift = 4 - (this.bitsPerPixel = in.read());
            if(this.bitsPerPixel == 1) {
                this.pixelMask = 7;
                this.levelMask = 1;
                this.bitsPerPixelShift = 0;
            }
            else {
                this.pixelMask = 3;
                this.levelMask = 3;
                this.bitsPerPixelShift = 1;
            }

            this.glyphOffsets = new int[this.glyphCount + 1];
            this.glyphOffsets[0] = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] charBytes = new byte[2];
            byte[] buffer = new byte[100];
            int index;
            for(index = 0; true; ++index) {
                if(index >= this.glyphCount) {
                    break;
                }

                if(in.read(charBytes, 0, 2) == -1) {
                    return false;
                }

                this.glyphChars[index] = ((char)(charBytes[0] & 255 | (charBytes[1] & 255) << 8));
                int width;
                if((width = in.read()) == -1) {
                    return false;
                }

                this.glyphWidths[index] = ((byte)width);
                // Packed size plus one byte: a 6 by 10 glyph at 1 bit has 60 pixels, 60 >> 3 = 7,
                // so 8 bytes, enough to reach pixel 59 in byte 7.
                int size = 1 + (this.glyphWidths[index] * this.glyphHeight >> this.pixelsPerByteShift);
                // A read may return fewer bytes than asked for, so reading goes on until the
                // glyph is whole.
                int readCount = 0;
                while(readCount < size) {
                    int read = in.read(buffer, readCount, size - readCount);
                    if(read == -1) {
                        return false;
                    }

                    readCount += read;
                }

                // Cumulative offsets let drawing find glyph i's bytes at glyphOffsets[i] without
                // storing each size.
                this.glyphOffsets[index + 1] = this.glyphOffsets[index] + size;
                output.write(buffer, 0, size);
            }

            in.close();
            this.glyphBitmap = output.toByteArray();
            output.close();
            // glyphIndex finds a glyph with indexOf on this string; the position found indexes the
            // width and offset arrays.
            this.glyphCharSet = new String(this.glyphChars);
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    private void setForeground(int color) {
        // Forces full alpha, so drawRGB with processed alpha shows the color opaque.
        this.foregroundColor = -16777216 | color;
    }

    final void setLeading(int leading) {
        this.leading = leading;
    }

    /**
     * Negative tracking is clamped to 0.
     */
    final void setTracking(int tracking) {
        if(tracking < 0) {
            this.tracking = 0;
            return;
        }

        this.tracking = tracking;
    }

    /**
     * Always uses anchor 6 (LEFT | VCENTER), whatever anchor is passed.
     */
    public final void drawLeftMiddle(Graphics graphics, String text, int x, int y, int anchor) {
        this.drawText(graphics, text, x, y, 6);
    }

    /**
     * Works in two passes: first it splits text into lines at newlines, '|' and wrapWidth, then it
     * draws each line glyph by glyph relative to the anchor.
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        if(text == null || text == "") {
            return;
        }

        BitmapFont.maxLineWidth = 0;
        BitmapFont.totalHeight = this.lineHeight;
        if(text != null && text != "") {
            // Only the entries used by the previous layout are zeroed, since widths are built up
            // with +=.
            if(this.lineCount > 0) {
                int index = this.lineCount;
                while((--index) >= 0) {
                    this.lineWidths[index] = 0;
                }
            }

            this.lineCount = 0;
            int length = text.length();
            int pos = 0;
            int breakPos = 0;
            int breakWidth = 0;
            while(pos < length) {
                char ch = text.charAt(pos);
                ++pos;
                // The break character's own index is stored as the line end; drawing starts the
                // next line on it and skips it.
                if(ch == 10 || ch == 124 && BitmapFont.pipeBreaks) {
                    this.lineEnds[this.lineCount] = pos - 1;
                    if(BitmapFont.maxLineWidth < this.lineWidths[this.lineCount]) {
                        BitmapFont.maxLineWidth = this.lineWidths[this.lineCount];
                    }

                    BitmapFont.totalHeight += this.lineHeight;
                    this.lineCount = this.lineCount + 1;
                    continue;
                }

                // With pipe breaks off, '|' marks a break point of zero width.
                if(ch == 124) {
                    breakWidth = this.lineWidths[this.lineCount];
                    breakPos = pos;
                    continue;
                }

                // The break width includes this space's 4 pixels, and the space then falls through
                // and is added to the running width as well.
                if(ch == 32) {
                    breakWidth = this.lineWidths[this.lineCount] + 4;
                    breakPos = pos;
                }

                // braces switch highlighting and add no width
                if(ch == 125 || ch == 123) {
                    continue;
                }

                this.lineWidths[this.lineCount] += this.charAdvance(ch);
                // A line wraps as soon as its width reaches wrapWidth, not only when it passes it.
                if(this.lineWidths[this.lineCount] < this.wrapWidth) {
                    continue;
                }

                // Soft wrap back to the last break point: with a space at index 5, breakPos is 6,
                // so the line ends at 5 and scanning restarts at 6.
                if(breakPos > 0) {
                    this.lineWidths[this.lineCount] = breakWidth;
                    this.lineEnds[this.lineCount] = breakPos - 1;
                    pos = breakPos;
                    breakPos = 0;
                }
                else {
                    // Hard wrap: with no break point, the overflowing character ends the line;
                    // pendingBreak makes drawing stop before it, and it becomes the next line's
                    // first glyph.
                    this.lineEnds[this.lineCount] = pos - 1;
                    this.pendingBreak = pos - 1;
                }

                BitmapFont.totalHeight += this.lineHeight;
                if(BitmapFont.maxLineWidth < this.lineWidths[this.lineCount]) {
                    BitmapFont.maxLineWidth = this.lineWidths[this.lineCount];
                }

                this.lineCount = this.lineCount + 1;
            }

            // The remaining characters form the last line, which ends at the final index.
            this.lineEnds[this.lineCount] = length - 1;
            if(BitmapFont.maxLineWidth < this.lineWidths[this.lineCount]) {
                BitmapFont.maxLineWidth = this.lineWidths[this.lineCount];
            }

            this.lineCount = this.lineCount + 1;
        }

        int lineY = y;
        // BOTTOM places the block's bottom at y and VCENTER its middle; otherwise y is the top.
        if((anchor & Graphics.BOTTOM) != 0) {
            lineY = y - (this.lineCount > 1 ? BitmapFont.totalHeight : this.lineHeight);
        }
        else if((anchor & Graphics.VCENTER) != 0) {
            lineY = y - ((this.lineCount > 1 ? BitmapFont.totalHeight : this.lineHeight) >> 1);
        }

        int line = 0;
        while(line < this.lineCount) {
            // Each later line starts on the previous line's end index, which holds a newline, '|',
            // space or the character cut by a hard wrap.
            int pos = line > 0 ? this.lineEnds[line - 1] : 0;
            int end = this.lineEnds[line];
            int penX = x;
            if((anchor & Graphics.RIGHT) != 0) {
                penX = x - this.lineWidths[line];
            }
            else if((anchor & Graphics.HCENTER) != 0) {
                penX = x - (this.lineWidths[line] >> 1);
            }

            while(pos <= end) {
                char ch = text.charAt(pos);
                if(ch == 10 || ch == 124) {
                    ++pos;
                    continue;
                }

                // '{' and '}' both reset to color mode 0 and differ only in the highlighted flag
                // they set.
                if(ch == 123) {
                    this.setColorMode(0);
                    this.highlighted = true;
                    ++pos;
                    continue;
                }

                if(ch == 125) {
                    this.setColorMode(0);
                    this.highlighted = false;
                    ++pos;
                    continue;
                }

                if(pos == this.pendingBreak) {
                    this.pendingBreak = -1;
                    break;
                }

                int advance;
                if(ch == 32) {
                    advance = 4;
                }
                else {
                    int glyph = this.glyphIndex(ch);
                    if(glyph == -1) {
                        advance = 0;
                    }
                    else {
                        int[] pixels = this.pixelBuffer;
                        // Starts at width * height and counts down, so each pixel of the glyph is
                        // written row-major with rows width apart.
                        int pixel = this.glyphHeight * this.glyphWidths[glyph];
                        if(pixels == null) {
                            pixels = new int[pixel];
                        }

                        // unpack the glyph's packed pixel levels into ARGB values
                        while(--pixel >= 0) {
                            // At 2 bits per pixel, pixel 6 is in byte 6 >> 2 = 1 at bit shift (6 &
                            // 3) << 1 = 4. A stored level of 1 becomes foreground, 2 or 3 shadow
                            // when shadows are on, and 0 transparent.
                            int byteIndex = pixel >> this.pixelsPerByteShift;
                            int bitShift = (pixel & this.pixelMask) << this.bitsPerPixelShift;
                            int level = (this.glyphBitmap[this.glyphOffsets[glyph] + byteIndex] >> bitShift & this.levelMask) - 1;
                            if(level == 0) {
                                pixels[pixel] = this.foregroundColor | 0x0F000000;
                                continue;
                            }

                            if(this.hasShadow && level > 0) {
                                pixels[pixel] = this.shadowColor | 0x0F000000;
                                continue;
                            }

                            pixels[pixel] = 0;
                        }

                        byte width = this.glyphWidths[glyph];
                        // Rows are width pixels apart, matching how the pixels were unpacked.
                        // Processed alpha is on.
                        // MicroEmulator's drawRGB takes no pixel outside the screen, so the glyph is
                        // cut to the clip first.
                        int left = Math.max(penX, graphics.getClipX());
                        int top = Math.max(lineY, graphics.getClipY());
                        int right = Math.min(penX + width, graphics.getClipX() + graphics.getClipWidth());
                        int bottom = Math.min(lineY + this.glyphHeight, graphics.getClipY() + graphics.getClipHeight());
                        if(right > left && bottom > top) {
                            // The offset starts the copy at the clipped corner inside the glyph:
                            // with penX -3 and clip x 0, each row is read from 3 pixels in and the
                            // copy is width - 3 wide.
                            graphics.drawRGB(this.pixelBuffer, (top - lineY) * width + left - penX, width, left, top, right - left, bottom - top, true);
                        }
                        advance = width;
                    }
                }

                // A character with no glyph advances the pen only by tracking.
                penX += advance + this.tracking;
                ++pos;
            }

            lineY += this.lineHeight;
            ++line;
        }
    }

    /**
     * Mode 0 is white with a black shadow; 1 is black, 2 white and any other value red, all three
     * without shadow.
     */
    final void setColorMode(int mode) {
        if(mode == 0) {
            this.setForeground(0xFFFFFF);
            this.hasShadow = true;
            this.shadowColor = 0xFF000000;
        }
        else if(mode == 1) {
            this.setForeground(0);
            this.hasShadow = false;
        }
        else if(mode == 2) {
            this.setForeground(0xFFFFFF);
            this.hasShadow = false;
        }
        else {
            this.setForeground(0xFF0000);
            this.hasShadow = false;
        }
    }

    /**
     * Layout width of a character: 4 for a space, 0 for a character with no glyph, else its glyph
     * width plus tracking.
     */
    private int charAdvance(char ch) {
        if(ch == 32) {
            return 4;
        }

        int glyph = this.glyphIndex(ch);
        if(glyph == -1) {
            return 0;
        }

        return this.glyphWidths[glyph] + this.tracking;
    }

    private int glyphIndex(char ch) {
        return this.glyphCharSet.indexOf(ch);
    }

    static int identity(int value) {
        return value;
    }

    /**
     * Leading falls only between lines: 3 lines of height 16 with leading 2 give 18 * 3 - 2 = 52
     * pixels.
     */
    final int measureHeight(String text, int maxWidth) {
        short[] lines = this.wrapLines(text, maxWidth);
        return (this.glyphHeight + this.leading) * lines[0] - this.leading;
    }

    final int pageEnd(String text, int maxWidth, int line, int pageLines) {
        short[] lines;
        if((lines = this.wrapLines(text, 360))[0] > 0) {
            int slot = line + 3 > lines[0] ? (lines[0] << 1) - 1 : (line + 3 << 1) - 1;
            return lines[slot];
        }

        return 0;
    }

    final int countLines(String text, int maxWidth) {
        return this.wrapLines(text, maxWidth)[0];
    }

    // Result: [0] = line count, then per line its end index and its width.
    private short[] wrapLines(String text, int maxWidth) {
        int length = text.length();
        if(BitmapFont.wrapBuffer == null) {
            BitmapFont.wrapBuffer = new short[370];
        }

        // Greedy layout: lineWidth is the running width, breakPos and canBreak mark the last break
        // point, wordWidth is the width since it, and bold adds a pixel per glyph. The array is
        // static, so a caller must read the result before the next wrapLines call on any instance.
        short lineWidth = 0;
        short out = 1;
        short breakPos = 0;
        boolean canBreak = false;
        short wordWidth = 0;
        boolean bold = false;
        int pos;
        for(pos = 0; pos < length; ++pos) {
            char ch = text.charAt(pos);
            // spaces and full-width punctuation are break points
            if(ch != 32 && ch != 65292 && ch != 12290 && ch != 8230 && ch != 65306 && ch != 65311 && ch != 65281) {
                if(ch == 92) {
                    // "\#" toggles the wider bold glyphs
                    ++pos;
                    if(text.charAt(pos) == 35) {
                        bold = !bold;
                    }

                    continue;
                }

                // Newline and '|' skip this branch and always end the line below.
                if(ch != '\n' && (ch != 124 || !BitmapFont.pipeBreaks) && ch != 124) {
                    int advance = this.charAdvance(ch);
                    if(bold) {
                        ++advance;
                    }

                    wordWidth += advance;
                    // On overflow past an earlier break point, the line ends just after that break
                    // character, its width is the running width minus the word begun since, and
                    // scanning restarts after the break.
                    if((lineWidth += advance) > maxWidth && canBreak) {
                        canBreak = false;
                        int back = breakPos;
                        // Walking back over the spaces and pipes at the break takes 4 off for each
                        // further space that precedes the break character.
                        while(back >= 0 && (text.charAt(back) == 32 || text.charAt(back) == 124)) {
                            --back;
                            if(back >= 0 && text.charAt(back) == 32) {
                                lineWidth -= 4;
                            }
                        }

                        BitmapFont.wrapBuffer[out++] = ((short)(breakPos + 1));
                        BitmapFont.wrapBuffer[out++] = ((short)(lineWidth - wordWidth));
                        lineWidth = 0;
                        pos = breakPos;
                    }
                    else if(lineWidth > maxWidth && ch > 255) {
                        wordWidth -= advance;
                        short width = ((short)(lineWidth - advance));
                        BitmapFont.wrapBuffer[out++] = ((short)(pos - 1));
                        BitmapFont.wrapBuffer[out++] = width;
                        lineWidth = 0;
                        --pos;
                    }

                    continue;
                }

                // For a newline or '|' the stored end is pos + 1, just past the break character.
                BitmapFont.wrapBuffer[out++] = ((short)(pos + 1));
                BitmapFont.wrapBuffer[out++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
            }
            else {
                // Only a space adds width here, 4 pixels.
                if(ch == 32) {
                    lineWidth = ((short)(lineWidth + 4));
                }

                breakPos = ((short)pos);
                canBreak = true;
                wordWidth = 0;
                if(lineWidth <= maxWidth) {
                    continue;
                }

                // The break character itself overflowed: spaces ending at it come off the width,
                // the end moves forward past the spaces so the next line starts on a non-space,
                // and breakPos is kept one before that end.
                canBreak = false;
                int back = breakPos;
                while(back >= 0 && text.charAt(back) == 32) {
                    --back;
                    lineWidth = ((short)(lineWidth - 4));
                }

                while(breakPos < length && text.charAt(breakPos) == 32) {
                    breakPos = ((short)(breakPos + 1));
                }

                // The loop's step then takes pos to the next line's first character.
                pos = breakPos - 1;
                BitmapFont.wrapBuffer[out++] = breakPos;
                breakPos = ((short)(breakPos - 1));
                BitmapFont.wrapBuffer[out++] = lineWidth;
                lineWidth = 0;
            }
        }

        // A trailing line ending at length is added only when it has width, so text ending in a
        // newline gets no empty last line.
        if(lineWidth != 0) {
            BitmapFont.wrapBuffer[out++] = ((short)length);
            BitmapFont.wrapBuffer[out++] = lineWidth;
        }

        // out is 1 + 2 * lines, so halving gives the count: 3 lines leave out at 7, and 7 / 2 = 3.
        BitmapFont.wrapBuffer[0] = ((short)(out / 2));
        return BitmapFont.wrapBuffer;
    }

    /**
     * Splits at the first '~': the title is drawn left-middle at x 25 and the body wrapped to 490
     * pixels, centred on x 370; text without '~' draws nothing.
     */
    final void drawTitled(Graphics graphics, String text, int y) {
        int separator = text.indexOf("~");
        if(separator > -1 && separator < text.length()) {
            String title = text.substring(0, separator);
            String body = text.substring(separator + 1);
            this.drawText(graphics, title, 25, y, 6);
            this.drawLines(graphics, body, 370, y, 490, 3);
        }
    }

    /**
     * Mode 0 makes renderLines draw every wrapped line.
     */
    final void drawLines(Graphics graphics, String text, int x, int y, int maxWidth, int anchor) {
        this.renderText(graphics, text, x, y, maxWidth, -1, -1, anchor, 0);
    }

    /**
     * Draws up to lineLimit wrapped lines starting at firstLine, through mode 2.
     */
    final void drawBlock(Graphics graphics, String text, int x, int y, int maxWidth, int firstLine, int lineLimit, int revealedChars, int anchor) {
        this.renderLines(graphics, text, x, y, maxWidth, firstLine, lineLimit, anchor, 2);
    }

    /**
     * Forwards with firstLine and lineLimit fixed at -1.
     */
    final int renderText(Graphics graphics, String text, int x, int y, int maxWidth, int firstLine, int lineLimit, int anchor, int mode) {
        return this.renderLines(graphics, text, x, y, maxWidth, -1, -1, anchor, mode);
    }

    /**
     * Wraps text once, then draws it (mode 0 all lines, mode 2 a window of lines) or answers a
     * query: mode 5 the end index after firstLine + lineLimit lines, mode 3 the line count, mode 4
     * maxWidth, any other mode the pixel height.
     */
    final int renderLines(Graphics graphics, String text, int x, int y, int maxWidth, int firstLine, int lineLimit, int anchor, int mode) {
        short[] lines = this.wrapLines(text, maxWidth);
        if(mode == 0) {
            firstLine = 0;
            lineLimit = lines[0];
        }

        if(mode != 0 && mode != 2) {
            if(mode == 5) {
                int result = 0;
                if(lines[0] > 0) {
                    int slot;
                    // With 10 lines, firstLine 4 and lineLimit 3, slot 2 * 7 - 1 = 13 holds the
                    // seventh line's end; a window past the end uses the last line's end.
                    if(firstLine + lineLimit > lines[0]) {
                        slot = (lines[0] << 1) - 1;
                    }
                    else {
                        slot = (firstLine + lineLimit << 1) - 1;
                    }

                    result = lines[slot];
                }

                return result;
            }

            if(mode == 2 || mode == 3) {
                return lines[0];
            }

            if(mode == 4) {
                return maxWidth;
            }

            return (this.glyphHeight + this.leading) * lines[0] - this.leading;
        }

        short total = lines[0];
        int height = this.glyphHeight;
        if(lineLimit == -1) {
            lineLimit = total;
        }

        // Clamps the window so it stops at the last line.
        if(firstLine + lineLimit > total) {
            lineLimit = total - firstLine;
        }

        int step = this.leading + height;
        // BOTTOM lifts the block so its last line's top is at y, and each line is lifted again by
        // glyphHeight below: step 18, 4 lines and y 300 put the first line at 246 before that.
        if((anchor & Graphics.BOTTOM) != 0) {
            y -= step * (lineLimit - 1);
        }
        else if((anchor & Graphics.VCENTER) != 0) {
            y -= step * (lineLimit - 1) >> 1;
        }

        layout: {
            int row = 0;
            int line = firstLine;
            while(line < total) {
                if(row > lineLimit - 1) {
                    break;
                }

                // Line i runs from the end stored for line i - 1 (slot 2i - 1) to its own end
                // (slot 2i + 1); its width is in slot 2i + 2.
                BitmapFont.segmentStart = line > 0 ? lines[(line - 1 << 1) + 1] : 0;
                BitmapFont.segmentEnd = lines[(line << 1) + 1];
                if(text.length() < BitmapFont.segmentStart) {
                    break layout;
                }

                // These clamps keep substring in range when a stored end lies past the text or
                // before the start.
                if(BitmapFont.segmentEnd > text.length()) {
                    BitmapFont.segmentEnd = text.length();
                }

                if(BitmapFont.segmentEnd < BitmapFont.segmentStart) {
                    BitmapFont.segmentEnd = BitmapFont.segmentStart;
                }

                // A newline or '|' left at the start of the segment is skipped.
                if(BitmapFont.segmentStart < text.length() && (text.charAt(BitmapFont.segmentStart) == 10 || text.charAt(BitmapFont.segmentStart) == 124 || text.charAt(BitmapFont.segmentStart) == 124 && BitmapFont.pipeBreaks)) {
                    ++BitmapFont.segmentStart;
                }

                int lineX = x;
                int lineY = y + row * step;
                // A '~' counts only if it lies before the segment's end.
                int separator = text.indexOf("~", BitmapFont.segmentStart);
                if(separator > -1 && separator < BitmapFont.segmentEnd) {
                    // "label~value": label at the left, value right-aligned
                    if(BitmapFont.segmentStart != separator) {
                        this.drawText(graphics, text.substring(BitmapFont.segmentStart, separator), 25, lineY, 20);
                    }

                    this.drawText(graphics, text.substring(separator + 1, BitmapFont.segmentEnd), 615, lineY, 24);
                }
                else {
                    // Horizontal alignment uses this line's wrapped width, and vertical anchoring
                    // shifts each line by its glyph height or half of it.
                    if((anchor & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.RIGHT | Graphics.HCENTER)) != 0) {
                        if((anchor & Graphics.RIGHT) != 0) {
                            lineX = x - lines[line + 1 << 1];
                        }
                        else if((anchor & Graphics.HCENTER) != 0) {
                            lineX = x - (lines[line + 1 << 1] >> 1);
                        }

                        if((anchor & Graphics.BOTTOM) != 0) {
                            lineY -= this.glyphHeight;
                        }
                        else if((anchor & Graphics.VCENTER) != 0) {
                            lineY -= this.glyphHeight >> 1;
                        }
                    }

                    // Only lines whose top lies strictly between 0 and 350 are drawn; drawText
                    // lays each one out again, so '{', '}' and its own wrapWidth still apply.
                    if(lineY > 0 && lineY < 350) {
                        this.drawText(graphics, text.substring(BitmapFont.segmentStart, BitmapFont.segmentEnd), lineX, lineY, 20);
                    }
                }

                ++row;
                ++line;
            }

            // Reached only when the loop ends without the text-length break, which jumps past this
            // reset.
            BitmapFont.segmentStart = -1;
            BitmapFont.segmentEnd = -1;
        }

        // Mode 2 returns the line count, mode 0 the height of all lines.
        if(mode == 2) {
            return lines[0];
        }

        return (this.glyphHeight + this.leading) * lines[0] - this.leading;
    }
}
