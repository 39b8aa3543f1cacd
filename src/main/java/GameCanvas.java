import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also drives loading: enterPhase picks a load phase, then each runLoadStep call
 * performs one numbered step of that phase.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static int[] rangeTable;
    private static int[] rangeScale;
    private static int loadPhase;
    private static int loadArg;
    private static int levelStep;
    private static int loadLimit;
    public static boolean autoPlay;
    private static boolean loaded;
    private static int[] frameIndices;
    private static int keyCount;
    private static int readPos;
    private static int dataLength;
    private static byte[] cfgBytes;
    private static InputStream dataStream;
    private static String currentPath;
    static int screenState;
    static int gameMode;
    private static Graphics screenGraphics;
    static GameCanvas instance;
    static boolean soundOn;
    static boolean compactLayout;
    private static boolean gameStarted;
    static Sprite[] sprites;
    public static BitmapFont textRenderer;
    public static BitmapFont font;
    private static BitmapFont smallFont;
    private static byte[] configData;
    private static int configSize;
    private static int spriteCount;
    private static int itemCount;
    private static int[][] configTable;
    private static int[] paletteData;
    private static boolean autoAdvance;
    public static boolean fastMode;
    private static boolean loaded2;
    private static KeyState gameState;
    private static int phase;
    private static boolean hasMusic;
    private static boolean hasItemU;
    private static boolean hasItemV;
    private static int currentLevel;
    private static int pendingArg;
    private static int pendingArg2;
    private static boolean commandQueued;
    private static boolean commandReady;
    private static int lastCommand;
    private static boolean blinkPhase;
    static int lastKey;
    private static int lastKeyCode;
    private static long startTime;
    private static int repeatDeadline;
    private static int elapsedTicks;
    private static int tileTotal;
    private static int entryCount;
    private static int[] entryOffsets;
    private static byte[] entryNames2;
    static int cameraX2;
    static int cameraY2;
    private static int lastViewX;
    private static int lastViewY;
    private static int lastViewZ;
    private static int lastViewW;
    static int cameraMinX;
    static int cameraMaxX;
    static int cameraMaxY;
    static int cameraMinY;
    static int headerSize;
    static int lastIndex;
    static int mapMaxY;
    static int mapMinY;
    static int fileCount;
    static int shakeOffset;
    static int[] cameraBounds;
    static int pointerX;
    static int pointerY;
    static int loadStep;
    private static int initState;
    private static int frameIndex;
    static byte[][] levelData;
    private static int renderPass;
    static int stateCode;
    static boolean paused;
    private static int cachedTop;
    private static int cachedLeft;
    private static int cachedRight;
    private static int cachedBottom;
    private static int minX;
    private static int minY;
    private static int screenWidth;
    private static int screenHeight;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean exitRequested;
    private static int effectCount;
    private static int activeFlagIndex;
    private static int extraFlagIndex;
    private static int gridRows;
    private static int[][] effects;
    static int timeLimit;
    static int messageId;
    static int currentLevel2;
    static int difficulty;
    static int hardMode;
    private static boolean quitPending;
    static int lives2;
    static int solutionValue;
    private static boolean busy;
    private static int[] counts;
    private static int introTimer;
    private static Image background;
    private static Image iconImage;
    private static byte[] byteBuffer;
    static byte[] packedData;
    private static int actionCounter;
    private static int[] historyStack;
    private static int scrollOffset;
    static int mode;
    static int drawState;
    static int baseIndex;
    private static int itemCount2;
    static int stageOffset;
    static int cursorIndex;
    static int highlightIndex;
    static int[] bobValues;
    private static int animCounter;
    private static int fadeAlpha;
    private static int animPhase3;
    private static int animTick;
    private static int animX;
    private static int animY;
    private static int animDX;
    private static int animDY;
    private static int animPhase4;
    private static int lastSelected;
    private int historySize;
    public int[] palette;
    private int[] historyY;
    private int[] historyZ;
    public int selectionIndex;
    private int offsetY;
    private int anchorY;
    private Image logoImage;
    private static int pendingDelay;
    private static int layerCount;
    private static int[] layerWidths;
    static int[] deltaX;
    static int[] deltaY;
    static int[] deltaZ;
    private static short[][] tileLayers;
    private static int[] depthOrder;
    private static int[] depthKeys;
    private static byte[][] messageBytes;
    private static Image[] images;
    private static int[][] boardGrid;
    private static int[] colorTable;
    private static Random random;
    private static int[] soundSlots;
    private static int[] sinTable;
    private static boolean dirty;
    private static int[] spriteIdsA;
    private static int[] spriteIdsB;
    private static int[] spriteIdsC;
    private static long startTime2;
    private String adUrl;
    private Image logoImage2;
    private Image askSoundImage;
    private int askSoundTimer;
    private Player musicPlayer;
    private int musicVolume;
    private Sprite activeSprite;
    static long elapsedMillis;
    private static long frameStart;
    private static boolean firstRun;
    static int columnIndex;
    static int cursorY;
    static int counter;
    static boolean active;
    static boolean finishedFlag;
    private static int actorCount;
    private static short[] actorIds;
    private static byte[] actorGroups;
    private static short[][] actorSpriteIds;
    static byte[][] actorSpriteCounts;
    static byte[][][] actorFrames;
    static int mode2;
    static int busyCount;
    private static int[] healthBarSizes;
    private static int[] colorCache;
    private static Image backdrop;
    private static int cachedTileColor;
    static int rowSpan;
    private static int combo;
    private static String[] entryNames;
    private static int[] entryValues;
    private static int cursorPos;
    static int lives;
    private static boolean inMenu;
    static int animPhase;
    static int animOffset;
    private static int hp;
    private static int blinkTimer;
    static byte[] saveData;
    static boolean bonusMode;
    static boolean reloadAvailable;
    private static int maxHp;
    static int menuSelection;
    static int pageCount;
    private static int[] flagDefaults;
    private static int startCount;
    private static int stepMode;
    static boolean gameOver;
    private static boolean hasTarget;
    private static boolean hasAim;
    static boolean inMenu2;
    public static int cameraX;
    static int cameraY;
    static boolean dialogOpen;
    static boolean hintShown;
    static int currentNode;
    static int bossHealth;
    static int bottomSelection;
    static int[] effects2;
    private static int scrollPos1;
    private static int scrollPos2;
    private static int scrollMax1;
    private static int outlineColor;
    private static int boxX;
    private static int boxY;
    private static int[][] frameTables;
    private static int[] physicsTable;
    static int ballX;
    static int ballY;
    static int ballZ;
    private static int ballSpeed;
    static int ballRadius;
    int[][] grid;
    boolean[] polyFlags;
    int cursorCol;
    int cursorCol2;
    int edgeIndex;
    int cursorIndex2;
    private int edgeStartX;
    private int code;
    private int codeMask;
    private int edgeEndY;
    private int edgeMinY;
    private int edgeMaxY;
    static int segmentCount;
    static int gameState2;
    static int nextSubState;
    private static int[] colorPalette;
    private static int clipLeft;
    private static int blinkTimer2;
    static int clipRight;
    private static int animX2;
    static int fadeStage;
    private static int animY2;
    private static int animFrame;
    static int fontHeight;
    static int fontWidth;
    static int focusX;
    static int focusY;
    static int alpha;
    static int sourceY;
    static int sourceWidth;
    static int sourceHeight;
    private static boolean bufferReady;
    private static Image cacheImage;
    private static Graphics cacheGraphics;
    private static int[] colorRamp;
    static int animPhase2;
    private boolean drawingOffscreen;
    private static short[] levelData2;
    private static boolean newBest;
    private static StringBuffer logBuffer;
    private static Graphics canvasGraphics = null;
    static boolean hiddenFlag;
    private static int exitCode;
    private static long lastTick;
    static Display display;
    private static boolean midletActive;
    private static MIDlet midlet;
    private static int cursorSpeed = 66;
    private long elapsed;
    private static int lastScreen = -1;
    private static Image frameImage = null;
    private static Graphics frameGraphics = null;
    private static boolean showHud = true;
    private static int frameDeltaMs;
    private static long lastTickMs;
    private static int accumulatedMs;
    static int animPhase2b;
    private static GameCanvas current;
    private static byte[] keyDownTable;
    private static byte[] keyHoldTable;
    private static int minSpawn = -9999;
    private static int pauseTimer;
    private static Hashtable byteMapA;
    private static Hashtable byteMapB;
    private static int bufferSize = 4096;
    private static Random random2;
    private static int chunkSize = 2048;
    private static int seedConst = 12867;
    private static String currentResource;
    private static InputStream resourceStream;
    private static int bytesRead;
    private static short dataLength2;
    private static int[] chunkValues;
    private static short chunkCount;
    private static short[] chunkOffsets;
    private static int chunkIndex;
    private static int lastByte;
    private static boolean compressed;
    private static byte[] inputBuffer;
    private static byte[][] blockData;
    private static byte[] inputBuffer2;
    private static int inputLength;
    private static long rangeValue;
    private static long codeValue;
    private static byte[] outputBuffer;
    private static int animFrame2;
    private static short[] animData;
    private static int bytesConsumed = 0;
    private static String charsetName = "UTF-8";
    private static int[] fileSlots;
    private static byte[][] rawBlocks;
    private static int[] goldTable;
    private static int[][] pathTable;
    private static String[][] stringTables;
    private static boolean debugHud = false;
    private static boolean logEnabled = false;
    private static int[][] waveTable = null;
    private static Image splashImage = null;
    private static Graphics splashGraphics = null;
    private static int tickA = 0;
    private static int tickB = 0;

    static {
        // Holds 91 entries, indexes 0 to 90. ratio reads both index and index + 1, so the table
        // path covers only indexes 0 to 89.
        rangeTable = new int[]{92682, 97426, 102371, 107487, 112752, 118147, 123653, 129257, 134947, 140712, 146543, 152433,
                158375, 164363, 170394, 176461, 182562, 188694, 194853, 201036, 207243, 213470, 219717, 225980, 232260,
                238555, 244863, 251183, 257516, 263859, 270212, 276574, 282946, 289325, 295712, 302106, 308507, 314914,
                321327, 327746, 334169, 340598, 347032, 353469, 359911, 366357, 372807, 379260, 385717, 392177, 398640,
                405106, 411574, 418046, 424520, 430996, 437474, 443955, 450438, 456923, 463410, 469898, 476389, 482881,
                489374, 495870, 502367, 508865, 515365, 521866, 528368, 534872, 541377, 547883, 554390, 560898, 567407,
                573917, 580428, 586941, 593454, 599968, 606482, 612998, 619515, 626032, 632550, 639068, 645588, 652108,
                658629};
        // Indexed by quotient / 10 in ratio's fallback path. With 11 entries, quotients from 10 to
        // 109 get a correction and larger ones get none.
        rangeScale = new int[]{327, 327, 82, 36, 20, 13, 9, 7, 5, 4, 3};
        frameIndices = new int[100];
        keyCount = 0;
        cfgBytes = null;
        currentPath = "";
        screenState = 0;
        gameStarted = false;
        autoAdvance = false;
        fastMode = false;
        loaded2 = false;
        hasItemU = true;
        hasItemV = true;
        currentLevel = -1;
        pendingArg = -1;
        pendingArg2 = -1;
        lastCommand = -1;
        lastKey = -1;
        entryNames2 = new byte[128];
        cameraBounds = new int[4];
        pointerX = 320;
        pointerY = 176;
        effectCount = 40;
        activeFlagIndex = 7;
        extraFlagIndex = 8;
        gridRows = 9;
        effects = new int[effectCount][gridRows];
        counts = GameTables.counts;
        historyStack = new int[20];
        mode = -1;
        bobValues = new int[16];
        animCounter = 1;
        animX = 187648;
        animY = 55552;
        boardGrid = new int[][]{{0}, {0, 1, 2}, {3}};
        colorTable = new int[]{16777215, 65280, 16776960, 0, 65535, 31575, 255, 13304573, 8947200, 16711680, 33280, 7477665,
                9869737, 16750892, 6996735, 8092539};
        random = new Random();
        soundSlots = new int[90];
        // Sized to match the 91 ints read from /Math in load phase 0, step 1; soundSlots matches
        // the 90 read after them.
        sinTable = new int[91];
        spriteIdsA = new int[]{3, 4};
        spriteIdsB = new int[]{2, 5, 6, 9, 10};
        spriteIdsC = new int[]{2, 9, 10};
        startTime2 = 0L;
        firstRun = true;
        counter = -1;
        healthBarSizes = new int[]{8, 8, 20, 20, 108, 2, 186, 20};
        colorCache = new int[256];
        backdrop = null;
        cachedTileColor = 0;
        entryNames = new String[15];
        entryValues = new int[15];
        cursorPos = 0;
        int[] baseColors = {-16578808, -12441842, -13684688, -13296623, -10509852, -15531512, -15529213, -11108950, -11108950,
                -16446458, -9923376, -16711408, -16775152};
        int[] lightColors = {-16247784, -7903942, -10065816, -10801380, -7293736, -14548981, -14016749, -13158597, -13158597,
                -15459307, -10970920, -16250856, -16774120};
        int[] overlayColors = {-1791345608, -1790955496, -1793187294, -1790765797, -1792465892, -1793785849, -1790495712,
                -1791609544, -1791609544, -1795160822, -1792465892, -1793913848, -1794373626};
        inMenu = false;
        blinkTimer = 0;
        saveData = new byte[210];
        flagDefaults = new int[]{1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 0, 2, 2};
        effects2 = new int[5];
        frameTables = new int[11][2];
        physicsTable = new int[]{200, 150, -200, -200, -100, 100, 20, -20, -200, -10, 100};
        colorPalette = new int[]{-12562320, -10457968, -8879968, -16712704};
        levelData2 = new short[]{1, 5200, 7200, 4200, 6200, 8200, 5200, 7200, 9200, 6200, 8200, 10200, 6200, 8200, 10200, 1,
                2500, 5100, 2100, 4100, 6100, 3100, 5100, 7100, 4100, 6100, 8100, 4100, 6100, 8100, 1, 3000, 7200, 4200,
                6200, 8200, 5200, 7200, 9200, 6200, 8200, 10200, 6200, 8200, 10200, 1, 3500, 7400, 4400, 6400, 8400,
                5400, 7400, 9400, 6400, 8400, 10400, 6400, 8400, 10400, 1, 3500, 6100, 3100, 5100, 7100, 4100, 6100,
                8100, 5100, 7100, 9100, 5100, 7100, 9100, 1, 3500, 7350, 3350, 6350, 9350, 5350, 8350, 11350, 7500,
                10350, 13500, 7500, 10350, 13500, 1, 3500, 5700, 2700, 4700, 6700, 3700, 5700, 7700, 4700, 6700, 8700,
                4700, 6700, 8700, 1, 3500, 7000, 4000, 6000, 8000, 5000, 7000, 9000, 6000, 8000, 10000, 6000, 8000,
                10000, 1, 3500, 6500, 3500, 5500, 7500, 4500, 6500, 8500, 5500, 7500, 9500, 5500, 7500, 9500, 1, 3500,
                5200, 2200, 4200, 6200, 3200, 5200, 7200, 4200, 6200, 8200, 4200, 6200, 8200, 1, 3500, 4600, 1600, 3600,
                5600, 2600, 4600, 6600, 3600, 5600, 7600, 3600, 5600, 7600, 1, 3500, 6200, 3200, 5200, 7200, 4200, 6200,
                8200, 5200, 7200, 9200, 5200, 7200, 9200, 1, 3500, 2500, 3500, 2500, 1500, 2500, 3500, 4500, 3500, 4500,
                5500, 3500, 4500, 5500};
    }

    // Approximate length of the vector (dx, dy), looked up by the ratio of the longer to the shorter side.
    public static int ratio(final int dx, final int dy) {
        // Inputs must stay small. major << 16 overflows once major reaches 32768, and minor *
        // rangeTable[index] overflows once minor passes about 3260, because entries go up to
        // 658629.
        int major = dx;
        int minor = dy;
        if (major < 0) {
            major = -major;
        }
        if (minor < 0) {
            minor = -minor;
        }
        // After the swap, major >= minor, so scaledQuotient is at least 10 and index is never
        // negative.
        if (major < minor) {
            final int swap = major;
            major = minor;
            minor = swap;
        }
        // Returning here avoids dividing by zero. The result is the low 16 bits of major, which
        // equals major for 0 to 65535.
        if (minor == 0) {
            return (major << 16) >>> 16;
        }
        final int shifted = major << 16;
        final int quotient = major / minor;
        final int scaled;
        final int scaledQuotient;
        // scaledQuotient is floor(10 * major / minor), so index advances in tenths of the ratio.
        // Index 0 is a ratio of 1.0 and index 89 is 9.9.
        final int index = (scaledQuotient = (scaled = major * 10) / minor) - 10;
        int result;
        // This branch handles a ratio of 10 or more. Here quotient is at least 10, so scaleIndex
        // starts at 1. From a quotient of 110 upward the correction is dropped and the result is
        // just major.
        if (index + 1 >= GameCanvas.rangeTable.length) {
            final int scaleIndex = quotient / 10;
            int approx;
            if (scaleIndex < GameCanvas.rangeScale.length) {
                // Example: dx = 100, dy = 5 gives quotient 20 and scaleIndex 2. That yields
                // 6553600 + 82 * 100 = 6561800, which shifts down to 100.
                approx = shifted + GameCanvas.rangeScale[scaleIndex] * major;
            }
            else {
                approx = shifted;
            }
            result = approx;
        }
        else {
            // Linear interpolation between neighbouring entries. scaled - minor * scaledQuotient
            // is the remainder of scaled / minor, from 0 to minor - 1, and acts as the fraction.
            // Example: dx = 3, dy = 4 gives index 3 and remainder 1. That yields 3 * 107487 + 5265
            // = 327726, which shifts down to 5.
            final int base = minor * GameCanvas.rangeTable[index];
            result = base + (GameCanvas.rangeTable[index + 1] - GameCanvas.rangeTable[index]) * (scaled - minor * scaledQuotient);
        }
        // Drops the 16 fraction bits, truncating toward zero.
        return result >>> 16;
    }

    /**
     * Starts a phase from step 0. loadLimit is the number of steps runLoadStep will perform, and
     * any phase other than 0 to 2 keeps the previous limit. loadArg is the screen state to switch
     * to when the phase ends; a negative value means no switch.
     */
    private static void enterPhase(final int loadPhase2, final int loadArg2) {
        loadPhase = loadPhase2;
        levelStep = 0;
        loadArg = loadArg2;
        switch (loadPhase2) {
            case 0: {
                loadLimit = 7;
                break;
            }
            case 1: {
                // sprites must already be allocated by phase 0, step 0. Phase 1, step 5 clears
                // sprites[3], so later phase 1 runs stop after step 3 and skip the archive load
                // and step 5.
                if (sprites[3] == null) {
                    loadLimit = 4;
                    break;
                }
                loadLimit = 6;
                break;
            }
            case 2: {
                loadLimit = 200;
                break;
            }
        }
    }

    /**
     * Performs at most one load step per call. autoPlay doubles as the "phase finished" flag.
     */
    private static void runLoadStep() {
        // Any exception skips the increment of levelStep, so the same step is tried again on the
        // next call. A step that keeps throwing repeats forever, and System.gc is skipped on those
        // calls.
        try {
            autoPlay = (levelStep >= loadLimit);
            if (!GameCanvas.autoPlay) {
                switch (GameCanvas.loadPhase) {
                    case 0: {
                        switch (GameCanvas.levelStep) {
                            case 0: {
                                openResource2("/Config");
                                // /Config layout: sprite count, item count and config size as
                                // single bytes, then configSize raw bytes, then configSize *
                                // spriteCount ints. The counts are signed bytes, so each must be 0
                                // to 127; a larger value makes a negative array size and the step
                                // is retried.
                                sprites = new Sprite[GameCanvas.spriteCount = readByte()];
                                GameCanvas.itemCount = readByte();
                                configData = new byte[configSize = readByte()];
                                paletteData = new int[GameCanvas.itemCount];
                                configTable = new int[configSize][spriteCount];
                                readBytes(GameCanvas.configData, 0, GameCanvas.configSize);
                                for (int i = 0; i < GameCanvas.configSize; ++i) {
                                    for (int j = 0; j < GameCanvas.configTable[i].length; ++j) {
                                        // Ints are stored row by row: all spriteCount values of
                                        // row 0, then row 1, and so on.
                                        configTable[i][j] = readInt();
                                    }
                                }
                                // A failure in Creature.loadData is ignored, and the step still
                                // counts as done.
                                try {
                                    Creature.loadData();
                                    break;
                                }
                                catch (Exception ex) {}
                                break;
                            }
                            case 1: {
                                // The generator is reseeded from the clock every time phase 0 runs
                                // this step.
                                random.setSeed(System.currentTimeMillis());
                                openResource2("/Math");
                                readInts(sinTable, 0, 91);
                                readInts(soundSlots, 0, 90);
                                break;
                            }
                            case 2: {
                                openResource2("/Spritea");
                                readLevelHeader();
                                readLevelNames();
                                for (int i = 0; i < GameCanvas.spriteIdsA.length; ++i) {
                                    loadSprite(GameCanvas.spriteIdsA[i], 0);
                                }
                                break;
                            }
                            case 3: {
                                loadBlocks("/CN", 0);
                                break;
                            }
                            case 4: {
                                openResource2("/mf");
                                // The leading short of /mf is read and discarded.
                                readShort();
                                final byte frameRecords = readByte();
                                final byte packedRecords = readByte();
                                // Each frame record takes 4 bytes and each packed record 8. Both
                                // counts are signed bytes, limited to 0 to 127.
                                GameCanvas.byteBuffer = new byte[frameRecords << 2];
                                GameCanvas.packedData = new byte[packedRecords << 3];
                                readBytes(GameCanvas.byteBuffer, 0, GameCanvas.byteBuffer.length);
                                readBytes(GameCanvas.packedData, 0, GameCanvas.packedData.length);
                                break;
                            }
                            case 5: {
                                loadResource("/1");
                                seekChunk(0);
                                // bytesConsumed is zeroed so that, after an uncompressed read,
                                // only this object's bytes are added to bytesRead. The compressed
                                // path reads from a decoded copy and leaves bytesRead unchanged.
                                bytesConsumed = 0;
                                Object object;
                                if (compressed) {
                                    final byte[] decodeEntry = decodeEntry(0);
                                    object = readObject(new ByteArrayInputStream(decodeEntry));
                                }
                                else {
                                    object = readObject(resourceStream);
                                    bytesRead += bytesConsumed;
                                }
                                // The object must be an int[]. Otherwise the cast throws before
                                // closeResource, and the step is retried.
                                final int[] array = (int[])object;
                                closeResource();
                                Sprite.init(array);
                                break;
                            }
                            case 6: {
                                loadGame();
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        loadPhaseOne();
                        break;
                    }
                    case 2: {
                        loadLevelStep();
                        break;
                    }
                }
                // Reached only when the step finished without throwing.
                ++GameCanvas.levelStep;
            } else {
                // This branch runs on every call while levelStep >= loadLimit, so setScreenState
                // repeats until enterPhase starts a new phase.
                if (GameCanvas.loadArg >= 0) {
                    setScreenState(GameCanvas.loadArg);
                }
                // Reader state is cleared so the next phase opens its resources from scratch.
                resetReadPosition();
                GameCanvas.cfgBytes = null;
                GameCanvas.dataStream = null;
                GameCanvas.currentPath = "";
            }
            System.gc();
        }
        catch (Exception ex2) {}
    }

    private static void loadPhaseOne() throws Exception {
        switch (GameCanvas.levelStep) {
            case 0: {
                // Loaded only once; later phase 1 runs keep the existing image.
                if (background == null) {
                    background = Image.createImage("/spn");
                    break;
                }
                break;
            }
            case 1: {
                openResource2("/Spritea");
                readLevelHeader();
                readLevelNames();
                for (int i = 0; i < GameCanvas.spriteIdsB.length; ++i) {
                    loadSprite(GameCanvas.spriteIdsB[i], 0);
                }
                // One BitmapFont object is shared by font, textRenderer and smallFont.
                font = textRenderer = new BitmapFont("/fontmedium.pak");
                GameCanvas.smallFont = textRenderer;
                break;
            }
            case 2: {
                // All six calls act on the same object, so the last ones win: it ends with
                // tracking -1 and leading 5.
                smallFont.setTracking(1);
                smallFont.setLeading(3);
                textRenderer.setTracking(-1);
                textRenderer.setLeading(3);
                font.setTracking(-1);
                font.setLeading(5);
                break;
            }
            case 3: {
                handleAction(1);
                if (hasMusic = GameCanvas.loaded) {
                    queueCommand(11, -1, true);
                }
                // Both save flags are set from hasMusic, and hasItemU and hasItemV are then read
                // back from them.
                saveData[53] = (saveData[54] = (byte)(GameCanvas.hasMusic ? 1 : 0));
                hasItemU = (saveData[53] != 0);
                hasItemV = (saveData[54] != 0);
                // phase = 1 primes the loop in step 4. loadArg = 3 makes the end of this phase
                // switch to screen state 3.
                phase = 1;
                loadArg = 3;
                break;
            }
            case 4: {
                boolean ready = false;
                // Runs every stage within one call and exits only on phase 3, so phase must be 1
                // to 3 on entry; step 3 sets it to 1. If a stage throws, phase keeps the stage
                // reached, and the retried step resumes there instead of reloading the archive.
                do {
                    switch (GameCanvas.phase) {
                        case 1: {
                            loadArchive("/0");
                            ResourceLoader.prepare(30);
                            GameCanvas.phase = 2;
                            break;
                        }
                        case 2: {
                            ResourceLoader.load();
                            GameCanvas.phase = 3;
                            break;
                        }
                        case 3: {
                            ready = true;
                            break;
                        }
                    }
                } while (!ready);
                break;
            }
            case 5: {
                // Clearing sprites[3] makes any later enterPhase(1, ...) choose the 4-step limit.
                sprites[3] = null;
                iconImage = Image.createImage("/ubi");
                if (System.currentTimeMillis() < 3000L) {
                    try {
                        Thread.sleep(3000L - System.currentTimeMillis());
                    }
                    catch (Exception ex) {}
                }
                // loadArg is set to 3 again. This step runs only under the 6-step limit.
                loadArg = 3;
                break;
            }
        }
    }

}
