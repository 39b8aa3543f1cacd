import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own sprite: one image, frames cut from it, and animations that play frames in turn.
 * The art is missing, so the image is a blank placeholder of the right size, filled with one
 * colour per variant.
 *
 * Sprite data (one entry of /Spritea, /Spriteb or a sprite-mode /Tile entry), big-endian:
 * <pre>
 * u16 imageWidth, u16 imageHeight                        image size in pixels at scale 100
 * u8  frameCount
 *     frameCount x { s16 x, s16 y, s16 w, s16 h,         the frame's rectangle in the image
 *                    s16 ox, s16 oy }                    its top-left corner relative to the origin
 * u8  animCount
 *     animCount x { u8 aframeCount,
 *                   aframeCount x { u8 frame,            frame drawn
 *                                   u8 duration,         ticks it stays (at least 1)
 *                                   s8 stepX, s8 stepY } movement in pixels on its first tick
 *                 }
 * </pre>
 * A 16x16 sprite with one frame and one animation of one aframe is 23 bytes:
 * 00 10 00 10 | 01 | 0000 0000 0010 0010 FFF8 FFF0 | 01 | 01 00 01 00 00 (origin at the
 * middle of its bottom edge).
 *
 * Flags of the drawing calls and steps: bit 0 mirrors horizontally about the origin, bit 1 flips
 * vertically.
 */
final class Sprite {
    /** The /1 table: fill colour (0xRRGGBB) of the placeholder image of each variant. */
    private static int[] colors;
    /**
     * This is read when the data is parsed, which happens once per sprite.
     */
    private static int scale = 100;
    private static final int DEFAULT_COLOR = 0x808080;
    /** Ints per frame in rects: x, y, w, h, ox, oy. */
    private static final int RECT = 6;
    /** Ints per aframe in sequences: frame, duration, stepX, stepY. */
    private static final int STEP = 4;
    /** The menu code reads currentAFrames[15] and currentAFrames[18] directly, whatever the sprite holds. */
    private static final int MIN_ANIMS = 19;
    // Graphics.drawRegion transforms (the values of lcdui.game.Sprite.TRANS_*)
    private static final int TRANS_MIRROR = 2;
    /**
     * A vertical flip is a mirror plus a 180 degree turn, and both flips together are a plain 180
     * degree turn.
     */
    private static final int TRANS_MIRROR_ROT180 = 1;
    private static final int TRANS_ROT180 = 3;

    /** The built images: frames[variant][0] is the image of that variant. */
    Image[][] frames;
    /** The current aframe of each animation (played by the drawing calls with a boolean). */
    int[] currentAFrames;
    private int[] ticks;
    private byte[] data;
    private int imageWidth;
    private int imageHeight;
    private int[] rects;
    private int[][] sequences;
    private Image image;
    private int palette = -1;
    private int mode;

    /** Takes the table read from /1; null or empty leaves every variant grey. */
    static void init(int[] table) {
        colors = table;
    }

    /** Scale in percent applied by the build calls that follow (100 is full size). */
    static void setScale(int percent) {
        scale = percent;
    }

    /** Copies length bytes of buf from offset: buf is a shared buffer that is reused. */
    void loadData(byte[] buf, int offset, int length) {
        // The data is copied because buf is reused after this call.
        data = new byte[length];
        System.arraycopy(buf, offset, data, 0, length);
    }

    /** Builds variant 0. */
    void buildAll() {
        build(0);
    }

    /** Builds the given variant and draws with it from now on. */
    void buildVariant(int variant) {
        build(variant);
    }

    /**
     * Builds frames[variant][0]. This format keeps one image per sprite, so every frame is in it:
     * first, last (-1: up to the end) and flags select nothing more.
     */
    void buildFrames(int variant, int first, int last, int flags) {
        build(variant);
    }

    /** Drops the copied data; the frames, animations and images stay. */
    void releaseData() {
        data = null;
    }

    /** Frees everything. The sprite draws nothing afterwards. */
    void release() {
        data = null;
        rects = null;
        sequences = null;
        frames = null;
        image = null;
    }

    /** Variant image to draw with, if it was built; -1 draws the one built last. */
    void setPalette(int variant) {
        palette = variant;
    }

    /** Drawing mode; this format draws every mode (0 is the one used) the same. */
    void setMode(int m) {
        mode = m;
    }

    /** Restarts an animation from its first aframe. */
    void rewind(int anim) {
        // Out-of-range animations and a sprite that has not been parsed are ignored.
        if (anim >= 0 && currentAFrames != null && anim < currentAFrames.length) {
            currentAFrames[anim] = 0;
            ticks[anim] = 0;
        }
    }

    /** Restarts every animation. */
    void rewindAll() {
        if (currentAFrames != null) {
            for (int i = 0; i < currentAFrames.length; i++) {
                currentAFrames[i] = 0;
                ticks[i] = 0;
            }
        }
    }

    /** Advances every animation by dt ticks, looping. */
    void update(int dt) {
        if (sequences == null) {
            return;
        }
        for (int anim = 0; anim < sequences.length; anim++) {
            // dt ticks advance each animation one tick at a time, so long durations carry over
            // correctly.
            for (int i = 0; i < dt; i++) {
                advance(anim, true);
            }
        }
    }

    /** Number of aframes of an animation. */
    int frameCount(int anim) {
        return hasAnim(anim) ? sequences[anim].length / STEP : 0;
    }

    /** Index of the last aframe of an animation. */
    int lastFrame(int anim) {
        int n = frameCount(anim);
        return n > 0 ? n - 1 : 0;
    }

    /** Ticks an aframe stays. */
    int frameDuration(int anim, int aframe) {
        return hasAFrame(anim, aframe) ? sequences[anim][aframe * STEP + 1] : 0;
    }

    /** Length of an animation in ticks: the sum of its frame durations. */
    int animDuration(int anim) {
        int total = 0;
        for (int i = frameCount(anim) - 1; i >= 0; i--) {
            total += frameDuration(anim, i);
        }
        return total;
    }

    /** Frame drawn by an aframe. */
    int frameFor(int anim, int aframe) {
        return hasAFrame(anim, aframe) ? sequences[anim][aframe * STEP] : 0;
    }

    /** Width of a frame in pixels. */
    int frameWidth(int frame) {
        return hasFrame(frame) ? rects[frame * RECT + 2] : 0;
    }

    /**
     * How far the frame of an aframe reaches above its origin (its height when the origin is at
     * its bottom). The tick does not change it.
     */
    int frameOffset(int anim, int aframe, int tick, int flags) {
        int frame = frameFor(anim, aframe);
        if (!hasAFrame(anim, aframe) || !hasFrame(frame)) {
            return 0;
        }
        int r = frame * RECT;
        // Flipped, the frame lies above where it lay below. For the 16x16 example (oy -16) this
        // gives 16 unflipped and 0 flipped.
        return (flags & 2) != 0 ? rects[r + 5] + rects[r + 3] : -rects[r + 5];
    }

    /** Horizontal step of an aframe on its first tick (tick 0), mirrored by flags bit 0. */
    int stepX(int anim, int aframe, int tick, int flags) {
        if (tick != 0 || !hasAFrame(anim, aframe)) {
            return 0;
        }
        int step = sequences[anim][aframe * STEP + 2];
        return (flags & 1) != 0 ? -step : step;
    }

    /** Vertical step of an aframe on its first tick (tick 0), flipped by flags bit 1. */
    int stepY(int anim, int aframe, int tick, int flags) {
        if (tick != 0 || !hasAFrame(anim, aframe)) {
            return 0;
        }
        int step = sequences[anim][aframe * STEP + 3];
        return (flags & 2) != 0 ? -step : step;
    }

    /**
     * Writes {left, top, right, bottom} of the aframe's frame relative to the origin into box.
     * The box is that of the unmirrored frame: the callers mirror it by their facing themselves,
     * so mirrored changes nothing.
     */
    void computeBox(int[] box, int anim, int aframe, boolean mirrored) {
        int frame = frameFor(anim, aframe);
        if (!hasAFrame(anim, aframe) || !hasFrame(frame)) {
            box[0] = box[1] = box[2] = box[3] = 0;
            return;
        }
        int r = frame * RECT;
        box[0] = rects[r + 4];
        box[1] = rects[r + 5];
        box[2] = rects[r + 4] + rects[r + 2];
        box[3] = rects[r + 5] + rects[r + 3];
    }

    /** Draws a frame with its origin at (x + dx, y + dy). */
    void draw(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        Image img = image;
        // The chosen variant is used only if it was built; otherwise the image built last is used.
        if (palette >= 0 && frames != null && palette < frames.length && frames[palette] != null) {
            img = frames[palette][0];
        }
        if (img == null || !hasFrame(frame)) {
            return;
        }
        int r = frame * RECT;
        int w = rects[r + 2];
        int h = rects[r + 3];
        // A frame whose rectangle is empty or leaves the image draws nothing, so drawRegion never
        // gets bad bounds.
        if (w <= 0 || h <= 0 || rects[r] < 0 || rects[r + 1] < 0
                || rects[r] + w > img.getWidth() || rects[r + 1] + h > img.getHeight()) {
            return;
        }
        // Mirrored, the frame's left edge goes to -ox - w. In the 16-wide example (ox -8) it stays
        // at -8, symmetric about the origin.
        int left = (flags & 1) != 0 ? -rects[r + 4] - w : rects[r + 4];
        int top = (flags & 2) != 0 ? -rects[r + 5] - h : rects[r + 5];
        int transform = 0;
        if ((flags & 3) == 3) {
            transform = TRANS_ROT180;
        } else if ((flags & 1) != 0) {
            transform = TRANS_MIRROR;
        } else if ((flags & 2) != 0) {
            transform = TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, rects[r], rects[r + 1], w, h, transform, x + dx + left, y + dy + top,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws an aframe of an animation; the animation's own position is left as it is. */
    void paint(Graphics g, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
        if (hasAFrame(anim, aframe)) {
            draw(g, sequences[anim][aframe * STEP], x, y, flags, dx, dy);
        }
    }

    /**
     * Draws the current aframe of an animation and advances it one tick. At its end it starts
     * again if loop is set, else it stays on its last aframe.
     */
    void draw(Graphics g, int anim, boolean loop, int x, int y, int flags, int dx, int dy) {
        if (hasAnim(anim)) {
            paint(g, anim, currentAFrames[anim], x, y, flags, dx, dy);
            advance(anim, loop);
        }
    }

    /** Like the draw call above, at (x, y), advancing only if advance is set. */
    void paint(Graphics g, int anim, boolean loop, int x, int y, int flags, boolean advance) {
        if (hasAnim(anim)) {
            paint(g, anim, currentAFrames[anim], x, y, flags, 0, 0);
            if (advance) {
                advance(anim, loop);
            }
        }
    }

    private void advance(int anim, boolean loop) {
        int n = frameCount(anim);
        if (n == 0) {
            return;
        }
        int i = currentAFrames[anim];
        // A duration of 0 fails this test on the first tick, so it acts like 1.
        if (++ticks[anim] < sequences[anim][i * STEP + 1]) {
            return;
        }
        ticks[anim] = 0;
        // Without loop the animation stays on its last aframe; ticks keeps counting from 0 again.
        if (i + 1 < n) {
            currentAFrames[anim] = i + 1;
        } else if (loop) {
            currentAFrames[anim] = 0;
        }
    }

    private boolean hasAnim(int anim) {
        return sequences != null && anim >= 0 && anim < sequences.length;
    }

    private boolean hasAFrame(int anim, int aframe) {
        return hasAnim(anim) && aframe >= 0 && aframe * STEP < sequences[anim].length;
    }

    private boolean hasFrame(int frame) {
        return rects != null && frame >= 0 && frame * RECT < rects.length;
    }

    /** Parses the data at the current scale (once) and makes the image of a variant. */
    private void build(int variant) {
        // Parsing happens only on the first build, so a later setScale does not rescale this
        // sprite.
        if (rects == null && data != null) {
            parse();
        }
        if (rects == null || variant < 0) {
            return;
        }
        // The frames array grows to fit the variant and keeps the images already built.
        if (frames == null || variant >= frames.length) {
            Image[][] grown = new Image[variant + 1][];
            if (frames != null) {
                System.arraycopy(frames, 0, grown, 0, frames.length);
            }
            frames = grown;
        }
        // Each variant's image is made once. Its colour is colors[variant], or grey past the end
        // of the table.
        if (frames[variant] == null) {
            Image img = Image.createImage(imageWidth, imageHeight);
            Graphics g = img.getGraphics();
            g.setColor(colors != null && variant < colors.length ? colors[variant] : DEFAULT_COLOR);
            g.fillRect(0, 0, imageWidth, imageHeight);
            frames[variant] = new Image[] { img };
        }
        image = frames[variant][0];
    }

    /** Bad or short data leaves an empty sprite, which draws nothing, rather than failing. */
    private void parse() {
        int[] rs = new int[0];
        int[][] seqs = new int[0][];
        int w = 1;
        int h = 1;
        try {
            int p = 0;
            // A size of at least 1 keeps createImage from getting 0, even at a small scale.
            w = Math.max(1, scaled(u16(p)));
            h = Math.max(1, scaled(u16(p + 2)));
            int count = data[p + 4] & 0xFF;
            p += 5;
            rs = new int[count * RECT];
            for (int i = 0; i < rs.length; i++, p += 2) {
                // Rectangle values are signed 16-bit and are scaled as they are read.
                rs[i] = scaled((short) u16(p));
            }
            count = data[p++] & 0xFF;
            seqs = new int[count][];
            for (int a = 0; a < count; a++) {
                int[] seq = new int[(data[p++] & 0xFF) * STEP];
                for (int i = 0; i < seq.length; i += STEP, p += 4) {
                    seq[i] = data[p] & 0xFF;
                    seq[i + 1] = data[p + 1] & 0xFF;
                    // Steps are signed bytes (Java bytes are signed) and are scaled too.
                    seq[i + 2] = scaled(data[p + 2]);
                    seq[i + 3] = scaled(data[p + 3]);
                }
                seqs[a] = seq;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            rs = new int[0];
            seqs = new int[0][];
        }
        imageWidth = w;
        imageHeight = h;
        rects = rs;
        sequences = seqs;
        // There are at least 19 slots, so the menu's reads of 15 and 18 stay in range.
        currentAFrames = new int[Math.max(seqs.length, MIN_ANIMS)];
        ticks = new int[currentAFrames.length];
    }

    private int u16(int p) {
        return (data[p] & 0xFF) << 8 | data[p + 1] & 0xFF;
    }

    private static int scaled(int v) {
        // Integer division truncates toward zero: at 50%, 15 gives 7 and -15 gives -7.
        return v * scale / 100;
    }
}
