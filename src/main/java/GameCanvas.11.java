import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    private static boolean initDone;
    private static Graphics screenGraphics;
    private static boolean pauseRequested;
    static Sprite[] sprites;
    public static BitmapFont font;
    private static int[] valueTable;
    private static boolean redrawAll;
    public static boolean puzzleActive;
    private static boolean soundOn;
    private static Input input;
    static int viewX;
    static int viewY;
    static int mapWidth;
    static int mapHeight;
    static int tileCount;
    static byte[][] levelData;
    private static Image backgroundImage;
    static int currentLevel;
    private static Image overlayImage;
    private static Image panelImage;
    static byte[] resourceData;
    public int[] slotValues;
    static int[] scratchValues;
    private static int[][] tileGrid;
    static long playTimeMs;
    static int mainState;
    static boolean hudVisible;
    private static byte[] saveData;
    private static Image iconImage;
    static int boardX;
    static int boardY;
    static int boardWidth;
    static int boardHeight;
    static byte[] progress;
    static boolean soundEnabled;
    static int scoreTotal;
    private static int[] levelTimeBonus;
    // Statistics: [id][0] committed value, [id][1] pending value
    private static int[][] stats;
    static int puzzleState;
    static int puzzleId;
    static int pieceCount;
    static int hintCount;

    // Magic square puzzle: cell values are piece number + 1, negative cells are fixed
    int[][] grid;
    boolean[] pieceUsed;
    int cursorRow;
    int cursorCol;
    int pickState;
    int selectedPiece;
    private int nextFree;

    static int mode;
    static int previousMode;
    private static int introStep;
    static int introCounter;
    private static int introDelay;
    static int fadeStage;
    private static int fadeX;
    private static int fadeY;
    private static boolean fadeDone;
    private static Image miniImage;
    private static Graphics miniGraphics;
    private static int[] miniPixels;
    private static StringBuffer numberBuffer;
    private static Graphics canvasGraphics = null;
    static boolean hiddenFlag;
    private static int exitCode;
    private static long lastTick;
    static Display display;
    private static boolean midletActive;
    private static MIDlet midlet;
    private static int cursorSpeed = 66;
    private long elapsed;
    private static int frameDeltaMs;
    private static long lastTickMs;
    private static int accumulatedMs;
    static int animPhase;

    // Input: keyboard state buffers
    private static byte[] buttonStates;
    private static byte[] keyStates;
    private static int touchState;
    private static Hashtable keyMap1;
    private static Hashtable keyMap2;
    private static Random random2;

    // Chunked resource reader
    private static String cmpResource;     // name of currently open resource
    private static InputStream resourceStream;
    private static int bytesRead;           // read position within the current stream
    private static short packedDataLen;     // total number of entries in the resource
    private static int[] codeData;          // byte offsets of the entries in the current chunk
    private static short cmpBlockCount;     // number of chunk files
    private static short[] codeListOffsets; // first entry index of each chunk
    private static int chunkIndex;          // currently open chunk
    private static int valueCache;
    private static boolean hasLiteral;
    private static byte[][] cmpBlocks;

    /**
     * Packs a target in the high 16 bits and an argument in the low 16 bits.
     */
    private static int menuActionFor(int item) {
        int target;
        int argument;
        switch (item) {
            case 0:
                target = 20;
                argument = 6;
                break;
            case 1:
                target = 20;
                argument = 5;
                break;
            case 2:
                target = 89;
                argument = 0;
                break;
            case 3:
                target = 22;
                argument = 0;
                break;
            case 5:
                target = 90;
                argument = 0;
                break;
            case 6:
                target = 91;
                argument = 0;
                break;
            case 7:
                target = 85;
                argument = 0;
                break;
            case 8:
                target = 88;
                argument = 0;
                break;
            case 9:
                target = 20;
                argument = 2;
                break;
            case 10:
                // Case 10 falls through to the default action when progress[49] is 1; otherwise it
                // behaves like case 3.
                if (progress[49] != 1) {
                    target = 22;
                    argument = 0;
                    break;
                }
            default:
                target = 0;
                argument = 1;
                break;
            case 11:
                target = 87;
                argument = 0;
                break;
            case 12:
                target = 86;
                argument = 0;
                break;
        }
        // Example: target 20 and argument 6 pack to 0x00140006; both halves are masked to 16 bits,
        // so a negative argument cannot spill into the target.
        return argument & 0xffff | (target & 0xffff) << 16;
    }

    private static void clearStats() {
        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 2; j++) {
                stats[i][j] = 0;
            }
        }
    }

    static void recordStat(int id) {
        switch (id) {
            case 8:
                stats[8][0]++;
                return;
            case 9:
                playTimeMs = 0L;
                stats[9][0] = 0;
                return;
            case 11:
                // Final tally over all entities
                for (int i = 0; i < Entity.all.length; i++) {
                    Entity entity;
                    if ((entity = Entity.all[i]).type == 7 && entity.isActive()) {
                        stats[0][0]++;
                    } else if (entity.type == 83 && entity.y == 0) {
                        // Tallied only for entities of type 83 whose y is 0.
                        stats[5][0]++;
                    } else if (entity.type == 44) {
                        stats[10][0]++;
                    }
                }
                // Play time is stored in whole seconds: 125400 ms becomes 125.
                stats[9][0] = (int) (playTimeMs / 1000L);
                // Stat 1 is reduced by stats 2 and 3; stat 4 is reduced by the level's time bonus
                // and clamped at 0.
                stats[1][0] -= stats[2][0] + stats[3][0];
                stats[4][0] -= levelTimeBonus[currentLevel];
                if (stats[4][0] < 0) {
                    stats[4][0] = 0;
                    return;
                }
                break;
            default:
                // Other ids count into the pending column until commitStats adds it to the
                // committed value or discardStats drops it.
                stats[id][1]++;
                break;
        }
    }

    static void commitStats() {
        for (int i = 0; i < 11; i++) {
            stats[i][0] += stats[i][1];
            stats[i][1] = 0;
        }
    }

    static void discardStats() {
        for (int i = 0; i < 11; i++) {
            stats[i][1] = 0;
        }
    }

    /**
     * True when every row and every column of the grid sums to 15.
     */
    private boolean isMagicSquareSolved() {
        boolean solved = false;
        for (int row = 0; row < 3; row++) {
            // Math.abs is needed because fixed cells are stored negative; pieces are stored as
            // 1..9.
            if (Math.abs(grid[row][0]) + Math.abs(grid[row][1]) + Math.abs(grid[row][2]) != 15) {
                solved = false;
                // Any row not summing to 15 ends the check; columns are only tested once all three
                // rows pass.
                break;
            }
            solved = true;
        }
        if (solved) {
            for (int col = 0; col < 3; col++) {
                if (Math.abs(grid[0][col]) + Math.abs(grid[1][col]) + Math.abs(grid[2][col]) != 15) {
                    return false;
                }
                solved = true;
            }
            return solved;
        }
        return solved;
    }

    private int nextFreePiece(int from, int stop) {
        int next;
        // Walks forward with wraparound from the slot after from and gives up on reaching stop,
        // returning -1 if every slot checked is used.
        for (; (next = from < pieceUsed.length - 1 ? from + 1 : 0) != stop; from = next) {
            if (!pieceUsed[next]) {
                return next;
            }
        }
        return -1;
    }

    private int prevFreePiece(int from, int stop) {
        int prev;
        // Mirror of nextFreePiece, walking backward with wraparound.
        for (; (prev = from > 0 ? from - 1 : pieceUsed.length - 1) != stop; from = prev) {
            if (!pieceUsed[prev]) {
                return prev;
            }
        }
        return -1;
    }

    private void placePiece() {
        // Negative (fixed) cells are never overwritten, and a piece already on the board cannot be
        // placed twice.
        if (!pieceUsed[selectedPiece] && grid[cursorRow][cursorCol] >= 0) {
            if (grid[cursorRow][cursorCol] > 0) {
                // The piece being replaced goes back to the free pool.
                pieceUsed[grid[cursorRow][cursorCol] - 1] = false;
            }
            pieceUsed[selectedPiece] = true;
            grid[cursorRow][cursorCol] = selectedPiece + 1;
            pickState = 0;
            if (selectedPiece == nextFree) {
                // With from equal to stop every other slot is searched; selectedPiece itself is
                // now used, so -1 means no piece is left.
                nextFree = nextFreePiece(selectedPiece, selectedPiece);
            }
        }
        // The solved check runs even when the placement was refused.
        if (isMagicSquareSolved()) {
            puzzleState = 2;
        }
    }

    private void drawPuzzleHud(Graphics graphics, boolean placing) {
        fillGradient(graphics, 0, 0, 640, 46, -15850974, -16182252);
        fillGradient(graphics, 0, 268, 640, 92, -16182252, -15850974);
        graphics.setColor(1395274);
        graphics.drawLine(0, 46, 640, 46);
        graphics.drawLine(0, 268, 640, 268);
        font.setPalette(0);
        String countText = new StringBuffer().append(getText(173)).append(" ").append(pieceCount).append(" ")
                .append(getText(174)).toString();
        Sprite pieces = sprites[77];
        if (placing) {
            String title = getText(171);
            font.drawWrapped(graphics, title, 320, 23, 620, 3);
            int x;
            // Centres the unused pieces 50 px apart: 9 pieces start at (640 - 8 * 50) / 2 = 120
            // and end at 520.
            int selectedX = x = (640 - (pieceCount - 1) * 50) / 2;
            for (int piece = 0; piece < 9; piece++) {
                if (!pieceUsed[piece]) {
                    if (piece == selectedPiece) {
                        selectedX = x;
                    }
                    pieces.drawFrame(graphics, piece + 3, true, x, 335, 0, 0, 0);
                    x += 50;
                }
            }
            if (1 == pickState) {
                pieces.drawFrame(graphics, 13, true, selectedX, 335, 0, 0, 0);
            }
        } else {
            font.drawWrapped(graphics, countText, 320, 323, 620, 3);
            String label = getText(175);
            if (hintCount == 0) {
                label = new StringBuffer().append(label).append("--").toString();
            }
            // The label is shifted left by half the icon row width; 4 hints at 15 px move it 30
            // px.
            font.drawString(graphics, label, 320 - hintCount * 15 / 2, 340, 17);
            Sprite icons = sprites[14];
            for (int i = 0; i < hintCount; i++) {
                icons.draw(screenGraphics, 19, 320 - hintCount * 15 / 2 + i * 15 + 30, 340, 0, 0, 0);
            }
        }
        pieces.drawFrame(graphics, 0, true, 201, 47, 0, 0, 0);
    }

    static void startPuzzle(int id, int count) {
        // The input is reset so a key still held does not act as the first move in the puzzle.
        puzzleActive = true;
        puzzleId = id;
        input.reset();
        pieceCount = count;
        puzzleState = 0;
        setScreen(7, -1, true);
    }

    static void setMode(int newMode) {
        // Setting the current mode again does nothing, so the intro and fade state are not
        // restarted.
        if (mode != newMode) {
            switch (newMode) {
                case 1:
                    startEffect(21, 0, 0, 0, 0, 0, 2, 2);
                    introDelay = 110;
                    introStep = 1;
                    introCounter = 150;
                    break;
                case 4:
                    fadeDone = false;
                    miniGraphics = (miniImage = Image.createImage(160, 101)).getGraphics();
                    // One int per pixel of the 160 by 101 image: 160 * 101 = 16160.
                    miniPixels = new int[16160];
                    miniGraphics.setColor(0);
                    miniGraphics.fillRect(0, 0, 160, 101);
                    fadeX = 0;
                    fadeY = 0;
                    fadeStage = 0;
                    break;
                default:
                    break;
            }
            previousMode = mode;
            mode = newMode;
        }
    }

    static void releaseMiniBuffer() {
        miniGraphics = null;
        miniImage = null;
        miniPixels = null;
    }

    static void finishFade() {
        fadeStage = 3;
    }

    private static int getProgress(int row, int col) {
        // Five values per row: row 2, column 3 reads progress[13].
        return progress[row * 5 + col];
    }

    private static void drawBadge(Graphics graphics, int index, int x, int y, boolean highlighted) {
        // Index 0 means no badge; a highlighted badge uses the frame 3 further on, so index 1
        // draws frame 26, or 29 when highlighted.
        if (index == 0) {
            return;
        }
        if (highlighted) {
            index += 3;
        }
        sprites[6].drawFrame(graphics, index + 26 - 1, true, x, y, 0, 0, 0);
    }

    /**
     * Formats a number with comma thousands separators.
     */
    private static String formatNumber(int value, boolean unused) {
        if (numberBuffer == null) {
            numberBuffer = new StringBuffer();
        }
        numberBuffer.setLength(0);
        String prefix = "";
        String separator = ",";
        String suffix = "";
        if (value < 0) {
            value = Math.abs(value);
            numberBuffer.append(new StringBuffer().append("-").append(prefix).toString());
        } else {
            numberBuffer.append(prefix);
        }
        String digits;
        // Examples: 999 stays "999", 12345 becomes "12,345", -1234567 becomes "-1,234,567".
        if ((digits = new StringBuffer().append("").append(value).toString()).length() > 3) {
            int pos = 0;
            if (digits.length() > 6) {
                pos = digits.length() - 6;
                numberBuffer.append(new StringBuffer().append(digits.substring(0, pos)).append(separator).toString());
            }
            if (digits.length() > 3) {
                numberBuffer.append(digits.substring(pos, digits.length() - 3));
                pos = digits.length() - 3;
            }
            if (pos < digits.length()) {
                numberBuffer.append(new StringBuffer().append(separator).append(digits.substring(pos, digits.length())).toString());
            }
        } else {
            numberBuffer.append(value);
        }
        numberBuffer.append(suffix);
        return numberBuffer.toString();
    }

    private static void drawTouchControls(Graphics graphics) {
        Sprite buttons = sprites[0];
        if (Input.isButtonShown(12)) {
            if (Input.isButtonPressed(12)) {
                buttons.draw(graphics, 6, 592, 5, 0, 0, 0);
            } else {
                buttons.draw(graphics, 5, 592, 5, 0, 0, 0);
            }
        }
        if (Input.touchMode) {
            // Direction pad frame follows the last numeric key
            if (Input.lastKeyCode == 49) {
                buttons.draw(graphics, 7, 26, 194, 0, 0, 0);
            } else if (Input.lastKeyCode == 50) {
                buttons.draw(graphics, 1, 26, 194, 0, 0, 0);
            } else if (Input.lastKeyCode == 51) {
                buttons.draw(graphics, 8, 26, 194, 0, 0, 0);
            } else if (Input.lastKeyCode == 52) {
                buttons.draw(graphics, 2, 26, 194, 0, 0, 0);
            } else if (Input.lastKeyCode == 54) {
                buttons.draw(graphics, 3, 26, 194, 0, 0, 0);
            } else if (Input.lastKeyCode == 55) {
                buttons.draw(graphics, 9, 26, 194, 0, 0, 0);
            } else if (Input.lastKeyCode == 56) {
                buttons.draw(graphics, 4, 26, 194, 0, 0, 0);
            } else if (Input.lastKeyCode == 57) {
                buttons.draw(graphics, 10, 26, 194, 0, 0, 0);
            } else {
                buttons.draw(graphics, 0, 26, 194, 0, 0, 0);
            }
            if (Input.isButtonShown(5)) {
                if (Input.isButtonPressed(5)) {
                    if (Game.vehicleMode) {
                        buttons.draw(graphics, 14, 475, 275, 0, 0, 0);
                    } else if (((Entity) Entity.player).state == 1) {
                        buttons.draw(graphics, 12, 475, 275, 0, 0, 0);
                    } else {
                        buttons.draw(graphics, 18, 475, 275, 0, 0, 0);
                    }
                } else if (Game.vehicleMode) {
                    buttons.draw(graphics, 13, 475, 275, 0, 0, 0);
                } else if (((Entity) Entity.player).state == 1) {
                    buttons.draw(graphics, 11, 475, 275, 0, 0, 0);
                } else {
                    buttons.draw(graphics, 17, 475, 275, 0, 0, 0);
                }
            }
            if (Input.isButtonShown(0)) {
                if (Input.isButtonPressed(0)) {
                    buttons.draw(graphics, 16, 550, 180, 0, 0, 0);
                    return;
                }
                buttons.draw(graphics, 15, 550, 180, 0, 0, 0);
            }
        }
    }

    protected final void resumeClock() {
        if (hiddenFlag) {
            // All three timestamps restart at the same moment so the first frame after resuming
            // does not see the hidden time as its delta.
            long now = System.currentTimeMillis();
            lastTick = now;
            lastTickMs = now;
            elapsed = now;
            hiddenFlag = false;
            applyFullScreen();
            if (!midletActive) {
                repaint();
            }
            // Keys held while the canvas was hidden are dropped.
            clearSlots();
        }
    }

    public final void sizeChanged(int w, int h) {
    }

    private void applyFullScreen() {
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    public final void run() {
        try {
            applyFullScreen();
            midletActive = false;
            // The loop ends once exitCode goes negative, which any exception from paint or this
            // thread also causes.
            while (exitCode >= 0) {
                if (hiddenFlag) {
                    long now = System.currentTimeMillis();
                    // Pulling elapsed back to now keeps the sleep from growing if the clock goes
                    // backwards.
                    elapsed = Math.min(elapsed, now);
                    Thread.sleep(1);
                } else {
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    elapsed = Math.min(elapsed, now);
                    // Frame pacing: with cursorSpeed 66, a frame that took 20 ms sleeps 46 ms,
                    // giving about 15 frames a second; the sleep is never under 1 ms.
                    long delay = cursorSpeed - (now - elapsed);
                    Thread.sleep(Math.max(1L, delay));
                    elapsed = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            exitCode = -1;
        }
        // The key buffers are nulled before the MIDlet is destroyed; clearSlots skips its work
        // once they are null.
        buttonStates = null;
        keyStates = null;
        cmpBlocks = null;
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        if (hiddenFlag || midletActive) {
            return;
        }

        // midletActive guards against re-entering paint while a frame is still being drawn.
        midletActive = true;

        int i = 0;

        // Snapshot the key hold counters; slots from 18 on report for a single frame only
        i = 0;
        // keyStates counts the frames a key has been held, stopping at 126; a negative value is
        // cleared the frame after it is reported.
        while (i < 24) {
            buttonStates[i] = keyStates[i];
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 126) {
                    keyStates[i]++;
                    if (i >= 18) {
                        keyStates[i] = (byte) -keyStates[i];
                    }
                }
            }
            i++;
        }

        // While touchState is positive all key slots are cleared each frame; Integer.MAX_VALUE
        // keeps them cleared until it is changed elsewhere.
        if (touchState > 0) {
            if (touchState != Integer.MAX_VALUE) {
                touchState -= frameDeltaMs;
            }
            clearSlots();
        }

        // Timer state update
        lastTick = System.currentTimeMillis();
        frameDeltaMs = (int) (lastTick - lastTickMs);
        if (frameDeltaMs < 0) {
            frameDeltaMs = 0;
        }
        // The delta is clamped to 0..1000 ms so a clock jump or a long stall advances timers by at
        // most one second.
        if (frameDeltaMs > 1000) {
            frameDeltaMs = 1000;
        }
        lastTickMs = lastTick;
        accumulatedMs += frameDeltaMs;
        animPhase++;

        try {
            canvasGraphics = g;
            checkOrientation();
        } catch (Exception e) {
            exitCode = -1;
        }
        // Cleared here even when drawing threw, so later frames are not skipped for good.
        midletActive = false;
    }

    /**
     * Look up a key code in the primary key mapping, then in the
     * fallback mapping. Returns 0 if it is in neither or no mapping exists.
     */
    private static byte lookupByte(int key) {
        // Both tables are keyed by Integer objects, so the key code must be boxed before lookup.
        Integer keyObj = new Integer(key);
        if (keyMap1 == null) {
            return 0;
        }
        Integer val = (Integer) keyMap1.get(keyObj);
        if (val != null) {
            return val.byteValue();
        }
        // keyMap2 is read whenever keyMap1 exists, so the two must be created together.
        val = (Integer) keyMap2.get(keyObj);
        if (val != null) {
            return val.byteValue();
        }
        return 0;
    }

    /**
     * Clear the key state arrays.
     * Resets both buffers to zero.
     */
    private static void clearSlots() {
        if (buttonStates == null || keyStates == null) {
            return;
        }
        for (int i = 0; i < 24; i++) {
            buttonStates[i] = 0;
            keyStates[i] = 0;
        }
    }

    /**
     * Check if a key slot is marked active (value > 0).
     */
    private static boolean isSlotActive(int slot) {
        if (buttonStates[slot] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Find the highest-numbered key slot that was pressed this frame.
     * Iterates from the last slot to the first and returns
     * the first slot whose value matches the pressed state (1).
     * Returns -1 if none found.
     */
    private static int findFirstReadySlot() {
        int i = 24;
        while (--i >= 0) {
            // A value of exactly 1 marks the first frame of a press; keys held longer count
            // higher.
            if (buttonStates[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a random value from 0 to 99; the arguments are not used.
     */
    static int qsRand(int base, int key) {
        int v;
        v = random2.nextInt();
        if (v < 0) v = -v;
        return 0 + v % 100;
    }

    /**
     * Open a chunked resource and read its header: the total entry count
     * followed by the first entry index of each chunk.
     */
    static void loadResource(String resourceName) {
        // Reopening the same resource is a no-op and does not rewind the stream.
        if (cmpResource != null && resourceName.compareTo(cmpResource) == 0) {
            return;
        }
        closeResource();
        cmpResource = resourceName;
        resourceStream = openResource(resourceName);
        packedDataLen = (short) readShort2();
        // Header layout: total entry count, chunk count, then each chunk's first entry index, all
        // read as shorts.
        codeListOffsets = new short[cmpBlockCount = (short) readShort2()];
        for (int i = 0; i < cmpBlockCount; i++) {
            codeListOffsets[i] = (short) readShort2();
        }
        chunkIndex = 0;
        // Reads chunk 0's offset table, which follows the header in the base file.
        loadChunk();
    }

    /**
     * Open a resource stream by path.
     */
    private static InputStream openResource(String path) {
        InputStream is = "".getClass().getResourceAsStream(path);
        return is;
    }

    /**
     * Load the entry offset table for the current chunk.
     * Each offset is a 4-byte little-endian value.
     */
    private static void loadChunk() {
        int numEntries;
        // The last chunk runs up to the total entry count; the others run up to the next chunk's
        // first index.
        if (chunkIndex == cmpBlockCount - 1)
            numEntries = packedDataLen - codeListOffsets[chunkIndex];
        else
            numEntries = codeListOffsets[chunkIndex + 1] - codeListOffsets[chunkIndex];
        // One more offset than entries is read, so entry i's length is codeData[i + 1] -
        // codeData[i], including the last entry.
        codeData = new int[numEntries + 1];
        for (int i = 0; i < numEntries + 1; i++) {
            int b0 = readByte2();
            int b1 = readByte2();
            int b2 = readByte2();
            int b3 = readByte2();
            // Little-endian: bytes 0x10 0x02 0x00 0x00 give 0x0210 = 528.
            codeData[i] = (b1 & 0xFF) << 8 | b0 & 0xFF | (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16;
        }
    }

    /**
     * Close and release the current resource stream.
     */
    static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        // A reopened stream starts at byte 0, so the read position is reset together with it.
        bytesRead = 0;
    }

    /**
     * Position the stream at the start of an entry, opening the chunk
     * file that holds it if needed, and return the entry's byte length.
     * A leading byte of 127 or more sets hasLiteral and is reduced by 127.
     */
    private static int seekChunk(int targetPos) {
        // Find the chunk holding the target entry
        int blockIdx = cmpBlockCount - 1;
        // Scans down from the last chunk to the first whose start index is at or below the target
        // entry.
        while (blockIdx >= 0 && codeListOffsets[blockIdx] > targetPos) {
            blockIdx--;
        }
        if (chunkIndex != blockIdx) {
            chunkIndex = blockIdx;
            closeResource();
            // Chunk 0 is reopened through loadResource so the file header is read past again;
            // clearing cmpResource first stops its same-name early return.
            if (chunkIndex == 0) {
                String pack = cmpResource;
                cmpResource = null;
                loadResource(pack);
            } else {
                // Later chunks live in separate files named "<resource>.<chunk>" and begin with
                // their own offset table.
                resourceStream = openResource(cmpResource + "." + chunkIndex);
                loadChunk();
            }
        } else if (resourceStream == null) {
            if (chunkIndex == 0) {
                String pack = cmpResource;
                cmpResource = null;
                loadResource(pack);
            } else {
                resourceStream = openResource(cmpResource + "." + chunkIndex);
            }
        }
        // Skip to the entry, reopening the stream if it is already past it
        int offset = targetPos - codeListOffsets[chunkIndex];
        int bytesToSkip = codeData[offset];
        int bytesToRead = codeData[offset + 1] - codeData[offset];
        if (bytesRead != bytesToSkip) {
            // The stream only moves forward, so a target behind the current position needs the
            // file reopened and the skip counted from zero.
            if (bytesRead > bytesToSkip) {
                closeResource();
                if (chunkIndex == 0) {
                    resourceStream = openResource(cmpResource);
                } else {
                    resourceStream = openResource(cmpResource + "." + chunkIndex);
                }
            } else {
                bytesToSkip -= bytesRead;
            }
            skipBytes2(bytesToSkip);
        }
        hasLiteral = false;
        if (bytesToRead > 0) {
            valueCache = readByte2() & 0xFF;
            // Example: a leading byte of 130 gives valueCache 3 with hasLiteral set; a byte of 100
            // gives 100 with hasLiteral clear.
            if (valueCache >= 127) {
                valueCache -= 127;
                hasLiteral = true;
            }
            // The returned length excludes the leading byte just consumed.
            bytesToRead--;
        }
        return bytesToRead;
    }
}
