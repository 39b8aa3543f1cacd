import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also drives loading: enterPhase picks a load phase, then each runLoadStep call
 * performs one numbered step of that phase.
 */
final class GameCanvas extends Canvas implements Runnable {
    private static int[] rangeTable;
    private static int[] rangeScale;
    private static int loadPhase;
    private static int loadArg;
    private static int phaseStep;
    private static int loadLimit;
    public static boolean loadDone;
    private static boolean soundAccepted;
    private static int[] loadQueue;
    private static int loadQueueLength;
    private static int readPos;
    private static int dataLength;
    private static byte[] resourceBytes;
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
    private static int[] builtVariants;
    private static boolean soundMenuAccepted;
    public static boolean redrawScenePending;
    private static boolean loaded2;
    private static KeyState input;
    private static int phase;
    private static boolean hasMusic;
    private static boolean soundEffectsOn;
    private static boolean musicOn;
    private static int currentTrack;
    private static int requestedTrack;
    private static int trackLoops;
    private static boolean stopRequested;
    private static boolean trackRequested;
    private static int trackToResume;
    private static boolean blinkPhase;
    static int promptOwner;
    private static int lastTapKey;
    private static long lastTapTime;
    private static int repeatDeadline;
    private static int loadProgress;
    private static int tileTotal;
    private static int entryCount;
    private static int[] entryOffsets;
    private static byte[] entryFileNumbers;
    static int cameraLeft;
    static int cameraTop;
    private static int lastCameraMinX;
    private static int lastCameraMaxX;
    private static int lastCameraMaxY;
    private static int lastCameraMinY;
    static int cameraMinX;
    static int cameraMaxX;
    static int cameraMaxY;
    static int cameraMinY;
    static int zoneMinX;
    static int zoneMaxX;
    static int zoneMaxY;
    static int zoneMinY;
    static int zoneParam;
    static int shakeOffset;
    static int[] cameraBounds;
    static int cameraCenterX;
    static int cameraCenterY;
    static int unloadProgress;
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
    private static Graphics backBufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean fullRedraw;
    private static int effectCount;
    private static int stateColumn;
    private static int passColumn;
    private static int effectColumns;
    private static int[][] effects;
    static int timeLimit;
    static int messageId;
    static int activeLevel;
    static int difficulty;
    static int hardMode;
    static boolean quitPending;
    static int pickupCount;
    static int solutionValue;
    private static boolean bonusUnlocked;
    private static int[] pickupsPerLevel = { 3, 3, 3, 3, 3, 3, 3, 3, 3 };
    private static int introTimer;
    private static Image background;
    private static Image iconImage;
    private static byte[] menuRecords;
    static byte[] menuItems;
    private static int historyDepth;
    private static int[] historyStack;
    private static int scrollOffset;
    static int mode;
    static int drawState;
    static int baseIndex;
    private static int menuItemCount;
    static int stageOffset;
    static int cursorIndex;
    static int highlightIndex;
    static int[] bobValues;
    private static int animCounter;
    private static int fadeAlpha;
    private static int animStage;
    private static int animTick;
    private static int animX;
    private static int animY;
    private static int animDX;
    private static int animDY;
    private static int menuRevealTick;
    private static int lastSelected;
    private int listCapacity;
    public int[] selectedRows;
    private int[] visibleItems;
    private int[] scrollStarts;
    public int visibleCount;
    private int maxVisibleRows;
    private int lastMenuMode;
    private Image logoImage;
    private static int pendingDelay;
    private static int layerCount;
    private static int[] layerWidths;
    static int[] layerHeights;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    private static short[][] tileLayers;
    private static int[] tilesetColumns;
    private static int[] layerTilesets;
    private static byte[][] messageBytes;
    private static Image[] images;
    private static int[][] passLayers;
    private static int[] colorTable;
    private static Random random;
    private static int[] tanTable;
    private static int[] sinTable;
    private static boolean dirty;
    private static int[] spriteIdsA;
    private static int[] spriteIdsB;
    private static int[] spriteIdsC;
    private static long startTime2;
    private String adUrl;
    private Image exitImage;
    private Image askSoundImage;
    private int askSoundTimer;
    private Player musicPlayer;
    private int splashFrames;
    private Sprite activeSprite;
    static long elapsedMillis;
    private static long frameStart;
    private static boolean wasPortrait;
    static int stageIndex;
    static int stageStep;
    static int stageOwner;
    static boolean playerScripted;
    static boolean finishedFlag;
    private static int actorCount;
    private static short[] actorIds;
    private static byte[] actorGroups;
    private static short[][] actorSpriteIds;
    static byte[][] actorSpriteCounts;
    static byte[][][] actorFrames;
    static int stageSkip;
    static int noticeMode;
    private static int[] healthBarSizes;
    private static int[] tilePixels;
    private static Image tileImage;
    private static int cachedTileColor;
    static int rowSpan;
    private static int combo;
    private static String[] timingNames;
    private static int[] timingValues;
    private static int timingCount;
    static int loadingCharX;
    private static boolean inMenu;
    static int animPhase;
    static int animOffset;
    private static int bubblePair;
    private static int storyScrollDelay;
    static byte[] saveData;
    static boolean bonusMode;
    static boolean reloadAvailable = true;
    private static int maxHp;
    static int menuSelection;
    static int meterLevel;
    private static int[] flagDefaults;
    private static int startCount;
    private static int stepMode;
    static boolean gameOver;
    private static boolean hasTarget;
    private static boolean hasAim;
    static boolean dialogActive;
    public static int dialogStage;
    static int choiceCursor;
    static boolean dialogSkippable;
    static boolean dialogSkipping;
    static int currentNode;
    static int speakerSprite;
    static int choiceSpeakerSprite;
    static int[] dialogEntries;
    static int textPageLine;
    private static int choicePageLine;
    static int textRevealed;
    private static int choiceRevealed;
    private static int boxX;
    private static int boxY;
    private static int[][] levelStats;
    private static int[] statScores;
    static int puzzleStage;
    static int puzzleId;
    static int piecesRequired;
    private static int puzzleTimer;
    static int piecesCollected;
    int[][] grid;
    boolean[] pieceUsed;
    int cursorCol;
    int cursorRow;
    int pieceSelecting;
    int selectedPiece;
    private int lowestFreePiece;
    private int lockTarget;
    private int lockSymbols;
    private int lockColumn;
    private int lockRow;
    private int lockSolved;
    static int segmentCount;
    static int sceneMode;
    static int previousSceneMode;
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
    private static int frameMillis = 66;
    private long frameStartTime;
    private static int lastScreen = -1;
    private static Image frameImage = null;
    private static Graphics frameGraphics = null;
    private static boolean showHud = true;
    private static int frameDeltaMs;
    private static long lastTickMs;
    private static int accumulatedMs;
    static int frameCounter;
    private static byte[] keyDownTable;
    private static byte[] keyHoldTable;
    private static int minSpawn = -9999;
    private static int inputBlockMs;
    private static Hashtable byteMapA;
    private static Hashtable byteMapB;
    private static int bufferSize = 4096;
    private static Random random2;
    private static int chunkSize = 2048;
    private static int seedConst = 12867;
    private static String currentResource;
    private static InputStream resourceStream;
    private static int bytesRead;
    private static short totalEntries;
    private static int[] chunkEntryOffsets;
    private static short chunkCount;
    private static short[] chunkOffsets;
    private static int chunkIndex;
    private static int lastByte;
    private static boolean compressed;
    private static byte[] skipBuffer;
    static byte[][] soundBlocks;
    private static byte[] packedInput;
    private static int inputLength;
    private static long rangeValue;
    private static long codeValue;
    private static byte[] outputBuffer;
    private static int packedInputPos;
    private static short[] probabilities;
    private static int bytesConsumed = 0;
    private static String charsetName = "UTF-8";
    private static int[] fileSlots;
    private static byte[][] rawBlocks;
    private static int[] textCounts;
    private static int[][] textOffsets;
    private static String[][] stringTables;
    private static boolean debugHud = false;
    private static boolean logEnabled = false;
    private static int[][] waveTable = null;
    private static Image splashImage = null;
    private static Graphics splashGraphics = null;
    private static int tickA = 0;
    private static int tickB = 0;
    static int maxHealth;
    static int transitionDelay;
    static int waterLineY;
    static int levelParam;
    static int pickupHintShown;
    static int scroll;
    static int focusObjectId;
    static boolean restored;
    static int bannerTimer;
    static int cameraMode;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraSpeedX;
    static int cameraSpeedY;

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
        loadQueue = new int[100];
        loadQueueLength = 0;
        resourceBytes = null;
        currentPath = "";
        screenState = 0;
        gameStarted = false;
        soundMenuAccepted = false;
        redrawScenePending = false;
        loaded2 = false;
        soundEffectsOn = true;
        musicOn = true;
        currentTrack = -1;
        requestedTrack = -1;
        trackLoops = -1;
        trackToResume = -1;
        promptOwner = -1;
        entryFileNumbers = new byte[128];
        cameraBounds = new int[4];
        cameraCenterX = 320;
        cameraCenterY = 176;
        effectCount = 40;
        stateColumn = 7;
        passColumn = 8;
        effectColumns = 9;
        effects = new int[effectCount][effectColumns];
        historyStack = new int[20];
        mode = -1;
        bobValues = new int[16];
        animCounter = 1;
        animX = 187648;
        animY = 55552;
        passLayers = new int[][]{{0}, {0, 1, 2}, {3}};
        colorTable = new int[]{16777215, 65280, 16776960, 0, 65535, 31575, 255, 13304573, 8947200, 16711680, 33280, 7477665,
                9869737, 16750892, 6996735, 8092539};
        random = new Random();
        tanTable = new int[90];
        // Sized to match the 91 ints read from /Math in load phase 0, step 1; tanTable matches
        // the 90 read after them.
        sinTable = new int[91];
        spriteIdsA = new int[]{3, 4};
        spriteIdsB = new int[]{2, 5, 6, 9, 10};
        spriteIdsC = new int[]{2, 9, 10};
        startTime2 = 0L;
        wasPortrait = true;
        stageOwner = -1;
        healthBarSizes = new int[]{8, 8, 20, 20, 108, 2, 186, 20};
        tilePixels = new int[256];
        tileImage = null;
        cachedTileColor = 0;
        timingNames = new String[15];
        timingValues = new int[15];
        timingCount = 0;
        int[] baseColors = {-16578808, -12441842, -13684688, -13296623, -10509852, -15531512, -15529213, -11108950, -11108950,
                -16446458, -9923376, -16711408, -16775152};
        int[] lightColors = {-16247784, -7903942, -10065816, -10801380, -7293736, -14548981, -14016749, -13158597, -13158597,
                -15459307, -10970920, -16250856, -16774120};
        int[] overlayColors = {-1791345608, -1790955496, -1793187294, -1790765797, -1792465892, -1793785849, -1790495712,
                -1791609544, -1791609544, -1795160822, -1792465892, -1793913848, -1794373626};
        inMenu = false;
        storyScrollDelay = 0;
        saveData = new byte[210];
        flagDefaults = new int[]{1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 0, 2, 2};
        dialogEntries = new int[5];
        levelStats = new int[11][2];
        statScores = new int[]{200, 150, -200, -200, -100, 100, 20, -20, -200, -10, 100};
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
    public static int distance(final int dx, final int dy) {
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
    private static void enterPhase(final int newPhase, final int nextScreenState) {
        loadPhase = newPhase;
        phaseStep = 0;
        loadArg = nextScreenState;
        switch (newPhase) {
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
     * Performs at most one load step per call. loadDone doubles as the "phase finished" flag.
     */
    private static void runLoadStep() {
        // Any exception skips the increment of phaseStep, so the same step is tried again on the
        // next call. A step that keeps throwing repeats forever, and System.gc is skipped on those
        // calls.
        try {
            loadDone = (phaseStep >= loadLimit);
            if (!GameCanvas.loadDone) {
                switch (GameCanvas.loadPhase) {
                    case 0: {
                        switch (GameCanvas.phaseStep) {
                            case 0: {
                                readFileIntoBuffer("/Config");
                                // /Config layout: sprite count, item count and config size as
                                // single bytes, then configSize raw bytes, then configSize *
                                // spriteCount ints. The counts are signed bytes, so each must be 0
                                // to 127; a larger value makes a negative array size and the step
                                // is retried.
                                sprites = new Sprite[GameCanvas.spriteCount = readByte()];
                                GameCanvas.itemCount = readByte();
                                configData = new byte[configSize = readByte()];
                                builtVariants = new int[GameCanvas.itemCount];
                                configTable = new int[configSize][spriteCount];
                                readBytes(GameCanvas.configData, 0, GameCanvas.configSize);
                                for (int i = 0; i < GameCanvas.configSize; ++i) {
                                    for (int j = 0; j < GameCanvas.configTable[i].length; ++j) {
                                        // Ints are stored row by row: all spriteCount values of
                                        // row 0, then row 1, and so on.
                                        configTable[i][j] = readInt();
                                    }
                                }
                                // A failure in Creature.loadTypeData is ignored, and the step still
                                // counts as done.
                                try {
                                    Creature.loadTypeData();
                                    break;
                                }
                                catch (Exception ex) {}
                                break;
                            }
                            case 1: {
                                // The generator is reseeded from the clock every time phase 0 runs
                                // this step.
                                random.setSeed(System.currentTimeMillis());
                                readFileIntoBuffer("/Math");
                                readInts(sinTable, 0, 91);
                                readInts(tanTable, 0, 90);
                                break;
                            }
                            case 2: {
                                readFileIntoBuffer("/Spritea");
                                readEntryOffsets();
                                readEntryNames();
                                for (int i = 0; i < GameCanvas.spriteIdsA.length; ++i) {
                                    loadSprite(GameCanvas.spriteIdsA[i], 0);
                                }
                                break;
                            }
                            case 3: {
                                loadTexts("/CN", 0);
                                break;
                            }
                            case 4: {
                                readFileIntoBuffer("/mf");
                                // The leading short of /mf is read and discarded.
                                readShort();
                                final byte frameRecords = readByte();
                                final byte packedRecords = readByte();
                                // Each frame record takes 4 bytes and each packed record 8. Both
                                // counts are signed bytes, limited to 0 to 127.
                                GameCanvas.menuRecords = new byte[frameRecords << 2];
                                GameCanvas.menuItems = new byte[packedRecords << 3];
                                readBytes(GameCanvas.menuRecords, 0, GameCanvas.menuRecords.length);
                                readBytes(GameCanvas.menuItems, 0, GameCanvas.menuItems.length);
                                break;
                            }
                            case 5: {
                                loadResource("/1");
                                seekEntry(0);
                                // bytesConsumed is zeroed so that, after an uncompressed read,
                                // only this object's bytes are added to bytesRead. The compressed
                                // path reads from a decoded copy and leaves bytesRead unchanged.
                                bytesConsumed = 0;
                                Object object;
                                if (compressed) {
                                    final byte[] decodeEntry = readEntry(0);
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
                ++GameCanvas.phaseStep;
            } else {
                // This branch runs on every call while phaseStep >= loadLimit, so setScreenState
                // repeats until enterPhase starts a new phase.
                if (GameCanvas.loadArg >= 0) {
                    setScreenState(GameCanvas.loadArg);
                }
                // Reader state is cleared so the next phase opens its resources from scratch.
                resetReadPosition();
                GameCanvas.resourceBytes = null;
                GameCanvas.dataStream = null;
                GameCanvas.currentPath = "";
            }
            System.gc();
        }
        catch (Exception ex) {}
    }

    private static void loadPhaseOne() throws Exception {
        switch (GameCanvas.phaseStep) {
            case 0: {
                // Loaded only once; later phase 1 runs keep the existing image.
                if (background == null) {
                    background = Image.createImage("/spn");
                    break;
                }
                break;
            }
            case 1: {
                readFileIntoBuffer("/Spritea");
                readEntryOffsets();
                readEntryNames();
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
                // Both save flags are set from the answer before the title music is asked for (a
                // saved "off" would refuse it), and soundEffectsOn and musicOn are then read back from
                // them. A set byte means on in the compact layout and off in the other.
                saveData[53] = (saveData[54] = (byte)(GameCanvas.soundAccepted == compactLayout ? 1 : 0));
                if (hasMusic = GameCanvas.soundAccepted) {
                    queueMusic(11, -1, true);
                }
                soundEffectsOn = (saveData[53] != 0);
                musicOn = (saveData[54] != 0);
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
                            loadBlocks("/0");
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

    // Starts the stage owned by focusObjectId, the way Creature.startEvent starts its own.
    static void startFocus() {
        final int stage = findStageIndex(focusObjectId);
        if (stage >= 0) {
            stageIndex = stage;
            stageOwner = focusObjectId;
            stageStep = 0;
            loadStage();
        }
    }
    // Runs one step of level loading, selected by phaseStep.
    private static void loadLevelStep() {
        // Loading runs as a sequence of steps, one per call, so it can be spread over frames.
        // Steps 0–111 must run in order, because later steps read the header, names and stream
        // position that earlier steps leave in shared state.
        Game.ready = false;
        int level = activeLevel;
        if (phaseStep == 0) {
            // The unload loop runs until unloadStep reports it is done. Only then are sprites no
            // longer listed in spriteIdsC released.
            while (!unloadStep()) {}
            releaseStaleSprites(spriteIdsC);
        }
        if (phaseStep == 1) {
            readFileIntoBuffer("/Spritea");
            readEntryOffsets();
            readEntryNames();
            // Step 1 leaves the "/Spritea" offsets and names in entryOffsets and entryFileNumbers. Step
            // 2 reuses them without reopening the index.
            loadSprite(10, level);
            return;
        }
        if (phaseStep == 2) {
            loadSprite(9, level);
            return;
        }
        if (phaseStep == 3) {
            readFileIntoBuffer("/Map");
            readEntryOffsets();
            readEntryNames();
            // Each level's map is stored in a "/Map_" file named by its entry byte. The skip moves
            // to this level's record inside that shared file.
            readFileIntoBuffer(new StringBuffer().append("/Map_").append(entryFileNumbers[configData[level]]).toString());
            skipBytes(getOffsetInFile(configData[level]));
            layerCount = readByte();
            readByte();
            layerWidths = new int[layerCount];
            layerHeights = new int[layerCount];
            layerPixelWidths = new int[layerCount];
            layerPixelHeights = new int[layerCount];
            tileLayers = new short[layerCount][];
            tilesetColumns = new int[layerCount];
            layerTilesets = new int[layerCount];
            return;
        }
        if (phaseStep >= 4 && phaseStep < 14) {
            int idx;
            // Steps 4–13 read one layer each, so at most 10 layers are read. Steps past layerCount
            // do nothing.
            if ((idx = phaseStep - 4) < layerCount) {
                layerTilesets[idx] = readByte();
                layerWidths[idx] = readShort();
                layerHeights[idx] = readShort();
                // Widths and heights are in 32-pixel tiles. For example, 20 tiles give 640 pixels,
                // and these pixel sizes bound the camera.
                layerPixelWidths[idx] = layerWidths[idx] << 5;
                layerPixelHeights[idx] = layerHeights[idx] << 5;
                int cells = layerWidths[idx] * layerHeights[idx];
                tileLayers[idx] = new short[cells];
                for (int n = 0; n < cells; n++) {
                    tileLayers[idx][n] = readShort();
                }
            }
            return;
        }
        if (phaseStep == 14) {
            readFileIntoBuffer("/Tile");
            readEntryOffsets();
            readEntryNames();
            loadQueueLength = 0;
            // Only tile entries that have a layer are kept. Steps 15–24 load at most 10 of them.
            for (int i = 0; i < entryCount; i++) {
                int layer;
                if ((layer = findLayerForTileset(i)) != -1) {
                    loadQueue[loadQueueLength++] = i;
                }
            }
            // The images array is sized by layerCount, so every layer from findLayerForTileset must be
            // below the layer count.
            images = new Image[layerCount];
            return;
        }
        if (phaseStep >= 15 && phaseStep < 25) {
            int idx;
            if ((idx = phaseStep - 15) < loadQueueLength) {
                int entry;
                int layer = findLayerForTileset(entry = loadQueue[idx]);
                readFileIntoBuffer(new StringBuffer().append("/Tile_").append(entryFileNumbers[entry]).toString());
                skipBytes(getOffsetInFile(entry));
                int size = entryOffsets[entry + 1] - entryOffsets[entry];
                byte mode;
                // The first byte of an entry is a mode flag and counts toward its length. That is
                // why size - 1 bytes follow: mode 0 is encoded image data, and any other value is
                // sprite data.
                if ((mode = readByte()) == 0) {
                    images[layer] = Image.createImage(resourceBytes, readPos, size - 1);
                    readPos += size - 1;
                } else {
                    Sprite sprite;
                    (sprite = new Sprite()).loadData(resourceBytes, readPos, size - 1);
                    readPos += size - 1;
                    if (level == 1) {
                        frameIndex = 1;
                    }
                    sprite.buildFrames(frameIndex, 0, -1, -1);
                    images[layer] = sprite.frames[frameIndex][0];
                    sprite.releaseData();
                }
                // This records the image width in 32-pixel columns. For example, a 256-pixel strip
                // gives 8.
                tilesetColumns[layer] = images[layer].getWidth() / 32;
            }
            return;
        }
        if (phaseStep == 25) {
            readFileIntoBuffer("/Spritea");
            readEntryOffsets();
            readEntryNames();
            loadSprite(0, 0);
            return;
        }
        if (phaseStep >= 26 && phaseStep < 56) {
            int idx;
            // Steps 26–55 cover up to 30 "/Spritea" ids. Ids 9 and 10 are skipped because steps 1
            // and 2 already loaded them.
            if ((idx = phaseStep - 26) < itemCount && idx != 9 && idx != 10) {
                loadSprite(idx, activeLevel);
            }
            return;
        }
        if (phaseStep == 56) {
            readFileIntoBuffer("/Spriteb");
            readEntryOffsets();
            readEntryNames();
            loadQueueLength = 0;
            for (int i = 0; i < entryCount; i++) {
                int id = i + itemCount;
                // "/Spriteb" ids are shifted by itemCount. Only entries with a nonzero variant for
                // this level are queued for steps 57–106.
                if (configTable[activeLevel][id] != 0) {
                    loadQueue[loadQueueLength++] = id;
                }
            }
            return;
        }
        if (phaseStep >= 57 && phaseStep < 107) {
            int idx;
            if ((idx = phaseStep - 57) < loadQueueLength) {
                loadSprite(loadQueue[idx], activeLevel);
            }
            return;
        }
        if (phaseStep == 107) {
            readFileIntoBuffer("/Scene");
            readEntryOffsets();
            readEntryNames();
            readFileIntoBuffer(new StringBuffer().append("/Scene_").append(entryFileNumbers[activeLevel]).toString());
            skipBytes(getOffsetInFile(activeLevel));
            // These header fields are read only to advance readPos. The data read at steps 108 and
            // 109 follows them.
            readInt();
            readShort();
            readShort();
            readShort();
            return;
        }
        if (phaseStep == 108) {
            Creature.load();
            return;
        }
        if (phaseStep == 109) {
            byte groups;
            levelData = new byte[groups = readByte()][];
            for (int i = 0; i < groups; i++) {
                // Each group holds a count of 8-byte records plus one extra byte. For example, a
                // count of 3 gives 25 bytes.
                int len = (readByte() << 3) + 1;
                levelData[i] = new byte[len];
                readBytes(levelData[i], 0, len);
            }
            actorIds = new short[actorCount = readByte()];
            actorGroups = new byte[actorCount];
            actorSpriteIds = new short[actorCount][];
            actorSpriteCounts = new byte[actorCount][];
            actorFrames = new byte[actorCount][][];
            for (int i = 0; i < actorCount; i++) {
                actorIds[i] = readShort();
                byte n = readByte();
                actorGroups[i] = n;
                actorSpriteIds[i] = new short[n];
                actorSpriteCounts[i] = new byte[n];
                actorFrames[i] = new byte[n][];
                for (int j = 0; j < n; j++) {
                    actorSpriteIds[i][j] = readShort();
                    byte frameCount = readByte();
                    actorSpriteCounts[i][j] = frameCount;
                    // Each sprite reference has frameCount frames of 8 bytes each.
                    actorFrames[i][j] = new byte[frameCount << 3];
                    readBytes(actorFrames[i][j], 0, frameCount << 3);
                }
            }
            return;
        }
        if (phaseStep == 110) {
            loadTexts("/CN", level + 1);
            return;
        }
        if (phaseStep == 111) {
            initState = 1;
            while (!runInitStep()) {}
        }
    }

    // Offset of an entry relative to the first entry stored in the same file.
    private static int getOffsetInFile(int index) {
        // Entries whose name bytes match share one file. This returns the offset inside that file,
        // measured from the first entry with the same name. For example, offsets 100 and 160 give
        // 60 for the second entry. The entry itself always matches, so an index below entryCount
        // always finds a base.
        int base = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryFileNumbers[i] == entryFileNumbers[index]) {
                base = entryOffsets[i];
                break;
            }
        }
        return entryOffsets[index] - base;
    }

    private static void readFileIntoBuffer(String path) {
        try {
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
                resetReadPosition();
            }
            // Reopening the path already in the buffer only rewinds the read position. Everything
            // read from resourceBytes stays valid only until a different path is opened.
            if (currentPath.compareTo(path) == 0 && resourceBytes != null && dataLength > 0) {
                readPos = 0;
                return;
            }
            currentPath = path;
            dataStream = instance.getClass().getResourceAsStream(path);
            if (resourceBytes == null) {
                // One 340000-byte buffer is shared by every resource, and only the first 340000
                // bytes of a file are read.
                resourceBytes = new byte[340000];
            }
            // A read may return fewer bytes than asked for, so reading goes on until the file or
            // the buffer ends.
            dataLength = 0;
            int read;
            while (dataLength < 340000 && (read = dataStream.read(resourceBytes, dataLength, 340000 - dataLength)) > 0) {
                dataLength += read;
            }
            dataStream.close();
            dataStream = null;
            readPos = 0;
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    private static void resetReadPosition() {
        readPos = 0;
        dataLength = 0;
    }

    private static int readInt() {
        // Big-endian, most significant byte first.
        return (resourceBytes[readPos++] & 0xff) << 24 | (resourceBytes[readPos++] & 0xff) << 16 | (resourceBytes[readPos++] & 0xff) << 8 | resourceBytes[readPos++] & 0xff;
    }

    public static short readShort() {
        // Big-endian and signed, so 0xFFFF reads as -1.
        return (short) ((resourceBytes[readPos++] & 0xff) << 8 | resourceBytes[readPos++] & 0xff);
    }

    public static byte readByte() {
        return (byte) (resourceBytes[readPos++] & 0xff);
    }

    public static void readBytes(byte[] dest, int offset, int count) {
        System.arraycopy(resourceBytes, readPos, dest, 0, count);
        readPos += count;
    }

    private static void readInts(int[] values, int offset, int count) {
        for (int i = 0; i < count; i++) {
            values[i + offset] = readInt();
        }
    }

    public static void readShorts(int[] values, int offset, int count) {
        for (int i = 0; i < count; i++) {
            values[i] = readShort();
        }
    }

    private static boolean skipBytes(int count) {
        // The read position only moves when it stays before dataLength. The return value tells
        // whether it moved.
        if (readPos + count < dataLength) {
            readPos += count;
            return true;
        }
        return false;
    }

    private static void loadSprite(int spriteId, int level) {
        int index = spriteId;
        readPos = 0;
        int isItem;
        String path;
        // Ids below itemCount live in "/Spritea". Higher ids are stored in "/Spriteb" with
        // itemCount subtracted.
        if (spriteId >= itemCount) {
            isItem = 0;
            index = spriteId - itemCount;
            path = new StringBuffer().append("/Spriteb_").append(entryFileNumbers[index]).toString();
        } else {
            isItem = 1;
            path = new StringBuffer().append("/Spritea_").append(entryFileNumbers[spriteId]).toString();
        }
        int entryLength = entryOffsets[index + 1] - entryOffsets[index];
        int variant = configTable[level][spriteId];
        // "Spritea" sprites are rebuilt only when their variant changed
        if (isItem != 0) {
            if (builtVariants[spriteId] != variant) {
                try {
                    readFileIntoBuffer(path);
                } catch (Exception e) {}
                buildSprite(spriteId, getOffsetInFile(spriteId), entryLength, variant);
            }
        } else {
            try {
                readFileIntoBuffer(path);
            } catch (Exception e) {}
            buildSprite(spriteId, getOffsetInFile(index), entryLength, variant);
        }
        if (isItem != 0) {
            // This remembers the built variant so an unchanged "/Spritea" sprite is not rebuilt on
            // the next level.
            builtVariants[spriteId] = variant;
        }
    }

    private static void buildSprite(int slot, int offset, int length, int variant) {
        // Any previous sprite in the slot is disposed before its replacement is built.
        if (sprites[slot] != null) {
            sprites[slot].release();
            sprites[slot] = null;
        }
        sprites[slot] = new Sprite();
        readPos = offset;
        sprites[slot].loadData(resourceBytes, readPos, length);
        readPos += length;
        if (slot == 0) {
            // Sprite scale is a shared static setting. Slots 0 and 14 build at a reduced scale,
            // and the scale must be put back to 100 before other sprites build.
            Sprite.setScale(40);
            sprites[slot].buildAll();
            sprites[slot].releaseData();
            Sprite.setScale(100);
            return;
        }
        if (slot == 14) {
            Sprite.setScale(60);
            sprites[slot].buildVariant(variant);
            sprites[slot].releaseData();
            Sprite.setScale(100);
            return;
        }
        sprites[slot].buildVariant(variant);
        sprites[slot].releaseData();
    }

    public GameCanvas(Object midletArg, Object extra) {
        super();
        instance = this;
        exitCode = -1;
        midletActive = true;
        midlet = (MIDlet) midletArg;
        display = null;
        applyFullScreen();
        byteMapB = new Hashtable<>();
        (byteMapA = new Hashtable<>()).put(new Integer(48), new Integer(6));
        byteMapA.put(new Integer(49), new Integer(7));
        byteMapA.put(new Integer(50), new Integer(1));
        byteMapA.put(new Integer(51), new Integer(9));
        byteMapA.put(new Integer(52), new Integer(3));
        byteMapA.put(new Integer(53), new Integer(5));
        byteMapA.put(new Integer(54), new Integer(4));
        byteMapA.put(new Integer(55), new Integer(13));
        byteMapA.put(new Integer(56), new Integer(2));
        byteMapA.put(new Integer(57), new Integer(15));
        byteMapA.put(new Integer(35), new Integer(17));
        byteMapA.put(new Integer(42), new Integer(16));
        byteMapA.put(new Integer(-6), new Integer(18));
        byteMapA.put(new Integer(-7), new Integer(19));
        byteMapB.put(new Integer(-5), new Integer(5));
        byteMapB.put(new Integer(-1), new Integer(1));
        byteMapB.put(new Integer(-2), new Integer(2));
        byteMapB.put(new Integer(-3), new Integer(3));
        byteMapB.put(new Integer(-4), new Integer(4));
        lastTickMs = System.currentTimeMillis();
        frameStartTime = lastTickMs;
        listCapacity = 30;
        selectedRows = new int[listCapacity];
        visibleItems = new int[listCapacity];
        scrollStarts = new int[listCapacity];
        lastMenuMode = -9999;
        adUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
        exitImage = null;
        askSoundImage = null;
        musicPlayer = null;
        grid = new int[3][3];
        pieceUsed = new boolean[9];
        drawingOffscreen = true;
        input = KeyState.create(this);
    }

    public final void pointerPressed(int x, int y) {
        input.press(x, y);
    }

    public final void pointerReleased(int x, int y) {
        input.release(x, y);
    }

    public final void pointerDragged(int x, int y) {
        input.drag(x, y);
    }

    static void requestMusic(int track) {
        queueMusic(track, -1, true);
    }

    static void requestMusicLoops(int track, int loopCount) {
        queueMusic(track, loopCount, true);
    }

    private static void queueMusic(int track, int loopCount, boolean force) {
        try {
            if (compactLayout) {
                // Requests are ignored while this channel is muted: on a compact layout when
                // musicOn is unset, otherwise when saveData[54] is nonzero. Negative ids and the
                // id already playing are also ignored.
                if (!musicOn || track < 0) {
                    return;
                }
            } else if (saveData[54] != 0 || track < 0) {
                return;
            }
            if (track == currentTrack) {
                return;
            }
            requestedTrack = track;
            trackLoops = loopCount;
            stopRequested = true;
            trackRequested = true;
            return;
        } catch (Throwable e) {
            return;
        }
    }

    static void stopMusic() {
        try {
            if (currentTrack >= 0) {
                if (reloadAvailable) {
                    // Channel 0 is stopped only when something is recorded as playing, and the
                    // record is then cleared to -1.
                    ResourceLoader.stop(0);
                }
                currentTrack = -1;
            }
            if (hiddenFlag) {
                trackToResume = -1;
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    static void playSound(int sound) {
        playEffect(sound, 1, false);
    }

    static void playSoundForced(int sound) {
        playEffect(sound, 1, true);
    }

    static void requestDialog(int sound) {
        playEffect(sound, 1, true);
    }

    static void requestHome() {
        playEffect(24, 1, false);
    }

    static void playAlternatingSound() {
        // Each call alternates between effects 26 and 27.
        playEffect(blinkPhase ? 26 : 27, 1, true);
        blinkPhase = !blinkPhase;
    }

    static void playEffect(int effect, int volume, boolean force) {
        if (compactLayout) {
            if (!soundEffectsOn || effect < 0) {
                return;
            }
        } else if (saveData[53] != 0 || effect < 0) {
            return;
        }
        if (volume < 0) {
            volume = 0;
        }
        try {
            if (force && reloadAvailable) {
                // A forced effect first stops whatever is playing on channel 1.
                ResourceLoader.stop(1);
            }
            ResourceLoader.prepare(effect);
            ResourceLoader.load(effect);
            ResourceLoader.play(1, effect, volume, 100, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    static void discardKeys() {
        if (!KeyState.pending) {
            return;
        }
        KeyState.pending = false;
        clearSlots();
    }

    static boolean isKeyHeld(int key) {
        return isSlotActive(key);
    }

    static boolean isAnyKeyDown() {
        if (findPressedSlot() >= 1 && findPressedSlot() <= 19) {
            return true;
        }
        return false;
    }

    // True when the same key is pressed twice within 200 ms.
    static boolean wasKeyDoubleTapped(int key) {
        if (isKeyDown(key)) {
            // A successful double tap clears the record, so a third quick press starts a new pair
            // instead of counting again.
            if (key == lastTapKey && System.currentTimeMillis() - lastTapTime <= 200L) {
                lastTapKey = -1;
                lastTapTime = 0L;
                return true;
            }
            lastTapKey = key;
            lastTapTime = System.currentTimeMillis();
        }
        return false;
    }

    static boolean isKeyDown(int key) {
        // A value of 1 in keyDownTable marks a key on the step it went down. Negative values mark
        // a release.
        if (keyDownTable[key] == 1) {
            return true;
        }
        return false;
    }

    static boolean isKeyReleased(int key) {
        if (keyDownTable[key] < 0) {
            return true;
        }
        return false;
    }

    private static boolean checkRepeatKey(int key) {
        if (isKeyDown(key)) {
            // Holding a key repeats it. The first repeat comes 10 animation phases after the press
            // (deadline +4, then more than 5 beyond), and later repeats come every 6 phases.
            repeatDeadline = frameCounter + 4;
            return true;
        }
        if (isSlotActive(key) && frameCounter - repeatDeadline > 5) {
            repeatDeadline = frameCounter;
            return true;
        }
        return false;
    }

    static boolean isKeyActive(int key) {
        if (!isKeyDown(key) && !isSlotActive(key)) {
            return false;
        }
        return true;
    }

    protected final void keyPressed(int keyCode) {
        // Each key event is taken only while KeyState.pending is set, and taking it clears the
        // flag.
        if (!KeyState.pending) {
            return;
        }
        KeyState.pending = false;
        byte slot = lookupKeySlot(keyCode);
        // The hold count goes to 1 only from zero or a released state, and it never exceeds 126.
        if (keyHoldTable != null && keyHoldTable[slot] <= 0) {
            if (keyHoldTable[slot] < 0) {
                keyHoldTable[slot] = 0;
            }
            if (keyHoldTable[slot] < 126) {
                keyHoldTable[slot]++;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        if (!KeyState.pending) {
            return;
        }
        KeyState.pending = false;
        byte slot = lookupKeySlot(keyCode);
        if (keyHoldTable != null && keyHoldTable[slot] > 0) {
            // a negative count marks a released key
            keyHoldTable[slot] = (byte) -keyHoldTable[slot];
        }
    }

    private static void readEntryOffsets() {
        tileTotal = 0;
        (entryOffsets = new int[(entryCount = readShort()) + 1])[0] = 0;
        readInts(entryOffsets, 1, entryCount);
    }

    private static void readEntryNames() {
        readBytes(entryFileNumbers, 0, entryCount);
    }

    // Clamps the view to the map and moves it, eased when smooth is set.
    static final void updateCamera(boolean smooth) {
        cameraMinX = zoneMinX;
        cameraMaxX = zoneMaxX;
        cameraMaxY = zoneMaxY;
        cameraMinY = zoneMinY;
        // The view is 640 by 352 and is centred on the pointer, using half sizes of 320 and 176.
        int x = cameraCenterX - 320;
        int y = cameraCenterY - 176;
        if (x < cameraMinX) {
            x = cameraMinX;
        }
        if (x > cameraMaxX) {
            x = cameraMaxX;
        }
        if (y < cameraMinY) {
            y = cameraMinY;
        }
        if (y > cameraMaxY) {
            y = cameraMaxY;
        }
        // The map-edge clamps run after the bounds clamps, so the map size wins. x is kept
        // strictly below the layer-0 width minus 640, while y may reach its limit.
        if (x < 0) {
            x = 0;
        }
        int maxX = layerPixelWidths[0] - 640;
        if (x >= maxX) {
            x = maxX - 1;
        }
        if (y < 0) {
            y = 0;
        }
        int maxY = layerPixelHeights[0] - 352;
        if (y > maxY) {
            y = maxY;
        }
        if (smooth) {
            int dx = x - cameraLeft;
            int dy = y - cameraTop;
            int adx = dx >= 0 ? dx : -dx;
            int ady = dy >= 0 ? dy : -dy;
            // The longer axis is capped at 30 pixels per step, and the other axis is scaled by an
            // 8.8 slope to keep the direction. For example, dx 90 and dy 45 become 30 and 15, and
            // the camera then moves half of that. When both axes are equal, no cap applies.
            // Dividing by the larger axis means the divisor is never zero.
            if (adx > ady) {
                if (adx > 30) {
                    int slope = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
                }
            } else if (adx < ady && ady > 30) {
                int slope = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
            }
            cameraLeft += dx / 2;
            // A one-pixel vertical gap would halve to zero, so it is closed directly.
            if (dy == 1) {
                cameraTop++;
            } else {
                cameraTop += dy / 2;
            }
        } else {
            cameraLeft = x;
            cameraTop = y;
            cameraCenterX = x + 320;
            cameraCenterY = y + 176;
        }
        if (shakeOffset != 0) {
            // Integer halving decays the shake to 0 within a few calls.
            shakeOffset /= 2;
        }
        // The visible rectangle, stored as left, top, right, bottom.
        cameraBounds[0] = cameraLeft;
        cameraBounds[1] = cameraTop;
        cameraBounds[2] = cameraLeft + 640;
        cameraBounds[3] = cameraTop + 352;
    }

    static void setScreenState(int state) {
        if (state == 6) {
            // Entering state 6 stops channel-0 audio before the switch.
            stopMusic();
        }
        screenState = state;
        redrawScenePending = true;
        if (screenState == 7 && sceneMode == 4) {
            Creature.player.changeAnimation(54);
            setMode(previousSceneMode);
            bufferReady = false;
        }
        switch (screenState) {
            case 0:
                enterPhase(0, 15);
                break;
            case 1:
                enterPhase(1, -1);
                break;
            case 6:
                enterPhase(2, -1);
                break;
            default:
                break;
        }
        switch (screenState) {
            case 7:
                instance.resetListPosition(19);
                break;
            default:
                break;
        }
    }

    final void startGameThread() {
        // The thread and key tables are created only on the first call. Setting exitCode to 0
        // stops later calls from starting a second loop. Each call still resets loadProgress.
        if (exitCode < 0) {
            keyDownTable = new byte[24];
            keyHoldTable = new byte[24];
            long now = System.currentTimeMillis();
            if (random2 == null) {
                // The generator is seeded from the clock, so each run gives a different sequence.
                random2 = new Random(now);
            } else {
                random2.setSeed(now);
            }
            exitCode = 0;
            new Thread(this).start();
        }
        loadProgress = 0;
        initScaleBase();
    }
    // Releases level data one stage per call; returns true once everything is unloaded.
    private static boolean unloadStep() {
        // Stages 1 to 5 each advance unloadProgress once, and stage 6 reports completion. Any other
        // value, including 0, does nothing and returns false, so resetLevel must set unloadProgress to 1
        // first.
        switch (unloadProgress) {
            case 1:
                try {
                    ResourceLoader.release();
                } catch (Exception var3) {
                }
                // Exceptions from release are swallowed so the step still advances and the unload
                // cannot stall at stage 1.
                ++unloadProgress;
                break;
            case 2:
                // Slots below itemCount and slot 6 survive the unload. The others are reset before
                // release and then cleared.
                for(int slot = itemCount; slot < spriteCount; ++slot) {
                        if (sprites[slot] != null && slot != 6) {
                            sprites[slot].rewindAll();
                            sprites[slot].release();
                            sprites[slot] = null;
                    }
                }

                ++unloadProgress;
                break;
                case 3:
                    layerWidths = null;
                    layerHeights = null; 
                    layerPixelWidths = null; 
                    layerPixelHeights = null;
                    clearShortArrays(tileLayers);
                    tileLayers = null;

                    tilesetColumns = null;
                    layerTilesets = null;
                    clearByteArrays(messageBytes);
                    messageBytes = null;
                    if (images != null) {
                        for(int i = 0; i < images.length; ++i) {
                                if (images[i] != null) {
                                    images[i] = null;
                            }
                        }
                    }
                    images = null;
                    ++unloadProgress;
                    break;
            case 4:
                images = null;
                ++unloadProgress;
                break;
            case 5:
                Creature.unload();
                actorIds = null;
                actorGroups = null;
                clearShortArrays(actorSpriteIds);
                actorSpriteIds = null;

                clearByteArrays(actorSpriteCounts);
                actorSpriteCounts = null;

                if (actorFrames != null) {
                    for(int var3 = 0; var3 < actorFrames.length; ++var3) {
                        clearByteArrays(actorFrames[var3]);
                    }
                    actorFrames = null;
                }
                levelData = null;
                unloadTexts(1 + activeLevel);
                ++unloadProgress;
                // The back buffer dropped here is created again in stage 1 of runInitStep.
                backBuffer = null;
                backBufferGraphics = null;
                fullRedraw = false;
                break;
            case 6:
                return true;
            default:
                break;
        }
        // Every stage that does not return runs a garbage collection, so the references a stage
        // drops are reclaimed before the next call; stage 6 returns before reaching it.
        System.gc();
        return false;
    }

    // Prepares a stage one step per call; returns true once the stage is ready.
    private static boolean runInitStep() {
        // Values outside 1 to 5 return false without advancing, so initState must start at 1.
        switch (initState) {
            case 1:
                minX = 0;
                minY = 9;
                screenWidth = 640;
                screenHeight = 352;
                bufferWidth = 672;
                bufferHeight = 384;
                // The buffer is 32 pixels wider and taller than the 640 by 352 screen.
                backBuffer = Image.createImage(bufferWidth, bufferHeight);
                backBufferGraphics = backBuffer.getGraphics();
                fullRedraw = true;
                sceneMode = 0;
                setMode(0);
                releaseMiniBuffer();
                stageIndex = -1;
                stageStep = -1;
                paused = false;
                resetMeter();
                gameOver = false;
                hasTarget = false;
                puzzleId = 0;
                piecesCollected = 0;
                noticeMode = 0;
                pickupCount = 0;
                dialogActive = false;
                timeLimit = 0;
                elapsedMillis = 0L;
                for(int slot = 0; slot < effectCount; ++slot) {
                    clearEffect(slot);
                }

                ++initState;
                return false;
            case 2:
                Creature.resetAll();
                tileTotal = 0;
                ++initState;
                return false;
            case 3:
                // This takes one call per sprite, plus one more to move on. With spriteCount 3 it
                // returns false four times before reaching stage 4.
                if (tileTotal < spriteCount) {
                    ++tileTotal;
                    return false;
                }

                ++initState;
                return false;
            case 4:
                Creature.saveAll();
                Game.ready = true;
                zoneMinX = 0;
                // This requires layerPixelWidths and layerPixelHeights to hold at least one element, although
                // unloadStep stage 3 sets both to null. It subtracts the 640 by 352 screen:
                // layerPixelWidths[0] 1000 gives 360.
                zoneMaxX = layerPixelWidths[0] - 640;
                zoneMinY = 0;
                zoneMaxY = layerPixelHeights[0] - 352;
                zoneParam = 0;
                Creature.player.initialize();
                updateCamera(false);
                Creature.refreshActive(cameraLeft, cameraTop);
                Creature.updateActive();
                Creature.refreshActive(cameraLeft, cameraTop);
                Creature.updateActive();
                ++initState;
                return false;
            case 5:
                return true;
            default:
                return false;
            }
        }

    private static void resetLevel() {
        animPhase = 710;
        bubblePair = randomInRange(0, 1);
        animCounter = 0;
        loadProgress = 0;
        if (sprites[9] != null) {
            sprites[9].setPalette(-1);
            sprites[9].setMode(0);
        }

        if (sprites[10] != null) {
            // Sprite 10 gets state 0 only on levels 4 and 8 to 12, and -1 on every other level.
            if (activeLevel != 4 && activeLevel != 8 && activeLevel != 9 && activeLevel != 10 && activeLevel != 11 && activeLevel != 12) {
                sprites[10].setPalette(-1);
            } else {
                sprites[10].setPalette(0);
            }
        }
        dirty = true;
        // This puts unloadStep at its first stage for the following calls.
        unloadProgress = 1;
}

    private static int findLayerForTileset(int tileset) {
        // This returns the first index whose key equals tileset, or -1 if there is none. layerTilesets
        // must not be null.
        for(int layer = 0; layer < layerTilesets.length; ++layer) {
            if (layerTilesets[layer] == tileset) {
                return layer;
            }
        }

        return -1;
    }
    private void drawScene(Graphics graphics, int offsetX, int screenY)
    {
	if(testFlagBit(16)) {
	    long previous = frameStart;
	    frameStart = System.currentTimeMillis();
	    addEntry("Bg 2d", frameStart - previous);
	}
	if(testFlagBit(16)) {
	    long previous = frameStart;
	    frameStart = System.currentTimeMillis();
	    addEntry("Bg 3d", frameStart - previous);
	}
	graphics.setClip(0, screenY, 640, 352);
	renderPass = 1;
	if(drawingOffscreen)
	{
	    int camX = cameraLeft;
	    int camY = cameraTop;
	    int left = camX / 32;
	    int top = camY / 32;
	    int right = (camX + screenWidth) / 32;
	    int bottom = (camY + screenHeight) / 32;
	    if(fullRedraw)
	    {
		// While Game.forceRedraw stays set, fullRedraw is kept, so the whole buffer is refilled
		// every frame.
		if(!Game.forceRedraw)
		    fullRedraw = false;
		fillBufferTiles(left, top, right, bottom);
		cachedLeft = left;
		cachedTop = top;
		cachedRight = right;
		cachedBottom = bottom;
	    } else
	    {
		// only the columns and rows that scrolled into view are redrawn
		if(cachedLeft != left || cachedRight != right)
		{
		    int from;
		    int to;
		    // If the view moved left (or up, below), only the cells from the new edge up to the
		    // old cached edge are filled. Otherwise only the cells past the old far edge are
		    // filled.
		    if(cachedLeft >= left && cachedRight >= right)
		    {
			from = left;
			to = cachedLeft - 1;
		    } else
		    {
			from = cachedRight + 1;
			to = right;
		    }
		    fillBufferTiles(from, top, to, bottom);
		    cachedLeft = left;
		    cachedRight = right;
		}
		if(cachedTop != top || cachedBottom != bottom)
		{
		    int from;
		    int to;
		    if(cachedTop >= top && cachedBottom >= bottom)
		    {
			from = top;
			to = cachedTop - 1;
		    } else
		    {
			from = cachedBottom + 1;
			to = bottom;
		    }
		    fillBufferTiles(left, from, right, to);
		    cachedTop = top;
		    cachedBottom = bottom;
		}
	    }
	    // Adding one buffer size before the modulo keeps the source offset non-negative for a
	    // camera down to one buffer size left of or above zero. With a buffer width of 704 and
	    // camX -32, srcX is 672.
	    int srcX = (camX + bufferWidth) % bufferWidth;
	    int srcY = (camY + bufferHeight) % bufferHeight;
	    int endX = (camX + screenWidth) % bufferWidth;
	    int endY = (camY + screenHeight) % bufferHeight;
	    Image buffer = backBuffer;
	    // the back buffer wraps around, so the view is copied in up to four pieces
	    if(endX > srcX)
	    {
		if(endY > srcY)
		    graphics.drawRegion(buffer, srcX, srcY, screenWidth, screenHeight, 0, 0, minY, 0);
		else
		{
		    graphics.drawRegion(buffer, srcX, srcY, screenWidth, screenHeight - endY, 0, 0, minY, 0);
		    graphics.drawRegion(buffer, srcX, 0, screenWidth, endY, 0, 0, (minY + screenHeight) - endY, 0);
		}
	    } else
	    if(endY > srcY)
	    {
		graphics.drawRegion(buffer, srcX, srcY, screenWidth - endX, screenHeight, 0, 0, minY, 0);
		graphics.drawRegion(buffer, 0, srcY, endX, screenHeight, 0, 0 + screenWidth - endX, minY, 0);
	    } else
	    {
		graphics.drawRegion(buffer, srcX, srcY, screenWidth - endX, screenHeight - endY, 0, 0, minY, 0);
		graphics.drawRegion(buffer, srcX, 0, screenWidth - endX, endY, 0, 0, (minY + screenHeight) - endY, 0);
		graphics.drawRegion(buffer, 0, srcY, endX, screenHeight - endY, 0, 0 + screenWidth - endX, minY, 0);
		graphics.drawRegion(buffer, 0, 0, endX, endY, 0, 0 + screenWidth - endX, (minY + screenHeight) - endY, 0);
	    }
	} else
	{
	    int camX = cameraLeft;
	    int camY = cameraTop + shakeOffset;
	    int wrapStart = cameraMinX;
	    int wrapEnd = cameraMaxX + 640;
	    int firstCol = camX / 32;
	    // Twenty 32-pixel columns fill the 640-pixel clip and eleven rows fill the 352-pixel one.
	    // The extra one covers the partly visible cell when the camera is not aligned.
	    int lastCol = firstCol + 20 + 1;
	    int firstRow = camY / 32;
	    int lastRow = firstRow + 11 + 1;
	    if(firstCol < 0)
		firstCol = 0;
	    if(firstRow < 0)
		firstRow = 0;
	    if(lastCol >= layerWidths[0])
		lastCol = layerWidths[0] - 1;
	    if(lastRow >= layerHeights[0])
		lastRow = layerHeights[0] - 1;
	    int layers = layerCount;
	    int y = -(camY % 32) + screenY;
	    graphics.setClip(0, screenY, 640, 352);
	    for(int row = firstRow; row <= lastRow; row++)
	    {
		int x = -(camX % 32);
		for(int col = firstCol; col <= lastCol; col++)
		{
		    int mapCol = col;
		    // Columns whose pixel x reaches wrapEnd are folded back into the span from wrapStart
		    // up to wrapEnd. With wrapStart 0 and wrapEnd 640, column 25 (x 800) reads map column
		    // 5.
		    if(col << 5 >= wrapEnd)
			mapCol = (wrapStart + ((col << 5) - wrapStart) % (wrapEnd - wrapStart)) / 32;
		    for(int layer = 0; layer < layers; layer++)
		    {
			// Layer 2 is drawn only while flag bit 4 is set, and layer 3 is never drawn here. A
			// layer must also be listed for the current pass.
			if((testFlagBit(4) || layer != 2) && containsValue(layer, passLayers[renderPass]) && layer != 3)
			{
			    int index = layerWidths[layer] * row + mapCol;
			    int transform = 0;
			    short tile;
			    // the top two bits of a tile hold its mirror flags
			    if(((tile = tileLayers[layer][index]) & 0x8000) != 0)
				transform = 2;
			    if((tile & 0x4000) != 0)
				transform |= 1;
			    int tileId;
			    // A tile id with all 14 bits set marks an empty cell and draws nothing.
			    if((tileId = tile & 0x3fff) != 16383)
			    {
				// Layer 2 cells are solid colour fills taken from colorTable. Ids beyond that
				// table use a fixed colour.
				if(layer == 2)
				{
				    if(tileId >= colorTable.length)
					graphics.setColor(65535);
				    else
					graphics.setColor(colorTable[tileId]);
				    graphics.fillRect(x, y, 32, 32);
				} else
				{
				    // Tile ids run row by row through the tileset. With 8 columns, id 19 is at row
				    // 2 and column 3, giving srcX 96 and srcY 64.
				    int srcY = tileId / tilesetColumns[layer] << 5;
				    int srcX = tileId % tilesetColumns[layer] << 5;
				    // Anchor 20 is TOP | LEFT.
				    graphics.drawRegion(images[layer], srcX, srcY, 32, 32, transform, x, y, 20);
				}
			    }
			}
		    }
		    x += 32;
		}
		y += 32;
	    }
	}
        Creature.drawBackLayer(graphics, cameraLeft, cameraTop + shakeOffset - screenY);
	// forceRedraw is cleared only on a frame where gameStarted was set.
	if(Game.forceRedraw && gameStarted) {
	    Game.forceRedraw = false;
	}
	gameStarted = false;
	if(testFlagBit(16)) {
	    long previous = frameStart;
	    frameStart = System.currentTimeMillis();
	    addEntry("Bg tile", frameStart - previous);
	}
	graphics.setClip(0, screenY, 640, 352);
            Creature.drawLayers(graphics, cameraLeft, cameraTop + shakeOffset - screenY);
	drawEffects(graphics, 1);
	if(testFlagBit(16)) {
	    long previous = frameStart;
	    frameStart = System.currentTimeMillis();
	    addEntry("actor", frameStart - previous);
	}
	renderPass = 2;
	drawEffects(graphics, 2);
	if(testFlagBit(16)) {
	    long previous = frameStart;
	    frameStart = System.currentTimeMillis();
	    addEntry("Fg tile", frameStart - previous);
	}
    }

    private static void fillBufferTiles(int left, int top, int right, int bottom)
    {
        // Buffer positions wrap. Adding the buffer size handles a negative left or top edge by at
        // most one buffer size.
        int startX = ((left << 5) + bufferWidth) % bufferWidth;
        int y = ((top << 5) + bufferHeight) % bufferHeight;
        int mapWidth = layerWidths[0];
        int mapHeight = layerHeights[0];
        for(int row = top; row <= bottom; row++)
        {
            int x = startX;
            for(int col = left; col <= right; col++)
            {
                int index;
                if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight)
                    index = mapWidth * row + col;
                else
                    index = -1;
                if(index >= 0)
                {
                    for(int layer = 0; layer <= 1; layer++)
                    {
                        if(layer != 2)
                        {
                            int transform = 0;
                            short tile;
                            if(((tile = tileLayers[layer][index]) & 0x8000) != 0)
                                transform = 2;
                            if((tile & 0x4000) != 0)
                                transform |= 1;
                            int tileId;
                            if((tileId = tile & 0x3fff) != 16383 && tileId >= 0)
                            {
                                int srcY = tileId / tilesetColumns[layer] << 5;
                                int srcX = tileId % tilesetColumns[layer] << 5;
                                backBufferGraphics.drawRegion(images[layer], srcX, srcY, 32, 32, transform, x, y, 20);
                            }
                        }
                    }
                } else
                {
                    backBufferGraphics.setColor(0);
                    backBufferGraphics.fillRect(x, y, 32, 32);
                }
                x += 32;
                if(x >= bufferWidth)
                    x -= bufferWidth;
            }
            y += 32;
            if(y >= bufferHeight)
                y -= bufferHeight;
        }
    }

    static void addEffect(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int state, int pass)
    {
	addEffect(type, arg1, arg2, arg3, arg4, arg5, 0, state, pass);
    }

    static void addEffect(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int state, int pass)
    {
	if(type == 21)
	    return;
	if(type == 18 && arg2 >= 34 && arg2 <= 43)
	    return;
	int slot;
	// reuse the first free slot, or the last one when all are taken
	for(slot = 0; slot < effectCount - 1; slot++)
	{
	    // A new type 9 effect frees every type 9 slot scanned before the first free slot, so it
	    // replaces an earlier one.
	    if(type == 9 && effects[slot][0] == 9)
		effects[slot][stateColumn] = 0;
	    if(effects[slot][stateColumn] == 0)
		break;
	}
	effects[slot][0] = type;
	effects[slot][1] = arg1;
	effects[slot][2] = arg2;
	effects[slot][3] = arg3;
	effects[slot][4] = arg4;
	effects[slot][5] = arg5;
	effects[slot][6] = arg6;
	effects[slot][stateColumn] = state;
	effects[slot][passColumn] = pass;
	// For type 19, arg1 indexes sprites and arg2 is the state given to it, unless state is 1.
	if(effects[slot][0] == 19 && effects[slot][stateColumn] != 1)
	    sprites[effects[slot][1]].rewind(effects[slot][2]);
    }

    /**
     * A zero state marks the slot free for addEffect.
     */
    private static int clearEffect(int slot)
    {
	effects[slot][stateColumn] = 0;
	return slot;
    }

    /**
     * Draws the live effect slots of one pass (their extra column) and counts their state down:
     * state 1 is this frame only, a larger state is a lifetime in frames. Pass 1 is drawn over
     * the actors, pass 2 over the foreground (both by drawScene). Slots of pass 0 (the type 83
     * sweep line) are never drawn; pass 2 counts them down. A missing sprite draws nothing.
     */
    private static void drawEffects(Graphics g, int pass)
    {
	for(int slot = 0; slot < effectCount; slot++)
	{
	    int[] e = effects[slot];
	    int effectPass = e[passColumn];
	    if(e[stateColumn] == 0 || effectPass != pass && (pass != 2 || effectPass == 1))
		continue;
	    if(effectPass == pass)
	    {
		g.setClip(0, minY, 640, 352);
		try
		{
		    switch(e[0])
		    {
		    case 2: // line in world coordinates: colour, x1, y1, x2, y2
			g.setColor(e[1]);
			g.drawLine(e[2] - cameraLeft, e[3] - cameraTop - shakeOffset + minY, e[4] - cameraLeft, e[5] - cameraTop - shakeOffset + minY);
			break;
		    case 4: // speech bubble: text, anchor x, y, height, style (0 white with a tail)
		    case 13: // the same at a fixed anchor, white
			drawBubble(g, e[1], e[2], e[3], e[4], e[5]);
			break;
		    case 5: // dialog banner: text, portrait object (-1 none), its anim + 1
			drawDialog(g, e[1], e[2], e[3]);
			break;
		    case 6: // bar: x, y, length, value, orientation (1 vertical)
			drawProgressBar(g, e[1], e[2], e[3], e[4], e[5]);
			break;
		    case 8: // type 120 marker: anim arg6 of sprite 20 (which that object stops) at x, y
			sprites[20].draw(g, e[6], true, e[2], e[3], 0, 0, 0);
			break;
		    case 14: // notice of 34 frames: slides up from the bottom, holds, slides back
			drawSlideText(g, e[1], Math.max(0, 14 - 2 * Math.min(35 - e[stateColumn], e[stateColumn])), 360);
			break;
		    case 16: // tutorial tip, redrawn each frame: slides up once as bannerTimer runs 0 to 14
			if(bannerTimer < 14)
			    bannerTimer++;
			drawSlideText(g, e[1], 14 - bannerTimer, 360);
			break;
		    case 18: // sprite aframe: sprite, anim, aframe, x, y, flags
			sprites[e[1]].paint(g, e[2], e[3], e[4], e[5], e[6], 0, 0);
			break;
		    case 19: // sprite anim played on (addEffect restarts it): sprite, anim, x, y, flags
			sprites[e[1]].draw(g, e[2], true, e[3], e[4], e[5], 0, 0);
			break;
		    case 20: // translucent fill: x, y, width, height, ARGB
			fillTiledRect(g, e[1], e[2], e[3], e[4], e[5]);
			break;
		    }
		} catch(Exception ex) {}
	    }
	    if(e[stateColumn] > 0)
		e[stateColumn]--;
	}
    }
    private void drawFrame(Graphics graphics) {
        switch (gameMode) {
            case 1:
                if (noticeMode == 0) {
                    // meterLevel drops by 10 per frame, or by 1 while bonusMode is set. Reaching 0
                    // clears bonusMode and menuSelection.
                    if (meterLevel > 0 && !bonusMode) {
                        meterLevel -= 10;
                    } else if (meterLevel > 0) {
                        meterLevel--;
                    }

                    if (meterLevel <= 0) {
                        meterLevel = 0;
                        bonusMode = false;
                    }

                    if (meterLevel <= 0) {
                        menuSelection = 0;
                    }

                    // Runs once per level. With a meter, startCount is decremented and at 0 the
                    // failure screen with message 91 follows, then stage 1 waits for meterLevel.
                    // Without a meter it goes straight to stage 2.
                    switch (stepMode) {
                        case 0:
                            if (hasMeter()) {
                                if (--startCount <= 0) {
                                    messageId = 91;
                                    queueMusic(8, 1, true);
                                    gameMode = 5;
                                }
                                stepMode = 1;
                            } else {
                                stepMode = 2;
                            }
                            break;
                        case 1:
                            if (meterLevel <= 0) {
                                stepMode = 2;
                            }
                            break;
                    }
                }

                // timeLimit is in seconds and 0 disables it. The test is strict: with a limit of
                // 120, elapsedMillis of 120999 still passes, while 121000 fails.
                if (timeLimit > 0 && timeLimit - (int) (elapsedMillis / 1000L) < 0) {
                    queueMusic(8, 1, true);
                    messageId = 70;
                    gameMode = 5;
                    return;
                }

                if (dialogActive) {
                    // Normally this runs once per frame. While dialogSkipping and dialogActive are both true
                    // it keeps stepping the dialog in the same frame. Each step takes the confirm
                    // branch, so pages turn and the highlighted choice is taken until the dialog
                    // closes.
                    do {
                        switch (dialogStage) {
                            case 0: {
                                Creature node = Creature.objects[currentNode];
                                speakerSprite = menuActionFor(node.data[0]);
                                // Text id from params[2] goes in the high 16 bits and the end
                                // action from params[3] in the low 16 bits. The action is 1 to
                                // close, 2 to close and fill the meter, or 0 to move to the choice
                                // stage.
                                dialogEntries[0] = (node.data[3] & 0xFFFF) | ((node.data[2] & 0xFFFF) << 16);

                                if (node.data[10] == 1) {
                                    dialogSkippable = true;
                                }

                                font.setColorMode(0);
                                boxX = 0;
                                dialogStage = 1;
                                textPageLine = 0;
                                textRevealed = 1;
                                break;
                            }
                            case 1: {
                                if (dialogSkippable && !dialogSkipping && isKeyDown(19)) {
                                    dialogSkipping = true;
                                } else if (!isKeyDown(5) && !dialogSkipping) {
                                    // reveal the page a few characters per frame
                                    String text = getLevelText((dialogEntries[0] >> 16) & 0xFFFF);

                                    if (textRevealed < font.pageEnd(text, 360, textPageLine, 3)) {
                                        textRevealed += 3;
                                    }
                                } else {
                                    boolean flag = false;
                                    boolean finished = false;
                                    String text = getLevelText((dialogEntries[0] >> 16) & 0xFFFF);
                                    int num5 = font.pageEnd(text, 360, textPageLine, 3);

                                    // The first confirm while a page is still being revealed only
                                    // shows the whole page. Only a confirm on a fully shown page
                                    // turns it.
                                    if (textRevealed < num5) {
                                        textRevealed = num5;
                                    } else {
                                        flag = true;
                                    }

                                    if (flag) {
                                        textPageLine += 3;
                                        int num2;

                                        // Pages are three lines, so the page index is textPageLine /
                                        // 3 and the last index is ceil(lines / 3) - 1. Example: 7
                                        // lines give pages 0..2, and stepping textPageLine from 6 to
                                        // 9 gives 3 > 2, which ends the text. The step back below
                                        // keeps the last page on screen. Text of three lines or
                                        // fewer ends on the first confirm.
                                        if ((num2 = font.countLines(text, 360)) <= 3 || textPageLine / 3 > (num2 + 3 - 1) / 3 - 1) {
                                            finished = true;
                                        }

                                        if (!finished && font.highlighted) {
                                            font.highlighted = false;
                                            boxX = 0;
                                        }

                                        font.setColorMode(0);
                                    }

                                    if (finished) {
                                        textPageLine -= 3;

                                        if ((dialogEntries[0] & 0xFFFF) == 1) {
                                            dialogActive = false;
                                        } else if ((dialogEntries[0] & 0xFFFF) == 2) {
                                            dialogActive = false;
                                            forceMeterFull();
                                            playEffect(13, 1, false);
                                        } else if ((dialogEntries[0] & 0xFFFF) == 0) {
                                            font.setColorMode(0);
                                            boxY = 0;
                                            dialogStage = 2;
                                            choicePageLine = 0;
                                            choiceRevealed = 1;
                                            Creature node = Creature.objects[currentNode];
                                            choiceSpeakerSprite = menuActionFor(node.data[1]);
                                            // Each choice packs its text id high and its target
                                            // node low. A slot equal to -1, meaning both halves
                                            // 65535, adds nothing to the count in dialogEntries[4].
                                            dialogEntries[1] = (node.data[5] & 0xFFFF) | ((node.data[4] & 0xFFFF) << 16);
                                            dialogEntries[2] = (node.data[7] & 0xFFFF) | ((node.data[6] & 0xFFFF) << 16);
                                            dialogEntries[3] = (node.data[9] & 0xFFFF) | ((node.data[8] & 0xFFFF) << 16);
                                            dialogEntries[4] = 1;

                                            if (dialogEntries[2] != -1) {
                                                dialogEntries[4]++;
                                            }

                                            if (dialogEntries[3] != -1) {
                                                dialogEntries[4]++;
                                            }

                                            choiceCursor = 0;

                                            // A first choice whose text id is 65535 but whose
                                            // target is real is a silent jump. No choice box is
                                            // shown and the target node is entered at once. A
                                            // target of type 119 restarts the dialog at stage 0
                                            // for that node.
                                            if (((dialogEntries[1] >> 16) & 0xFFFF) == 65535 && (dialogEntries[1] & 0xFFFF) != 65535) {
                                                dialogEntries[4] = 0;
                                                currentNode = dialogEntries[1] & 0xFFFF;

                                                if (Creature.objects[currentNode].type == 119) {
                                                    dialogStage = 0;
                                                    break;
                                                }

                                                Creature.objects[currentNode].onSignal(0, null);
                                                dialogActive = false;
                                            }
                                        }
                                    }
                                }

                                break;
                            }
                            case 2: {
                                if (dialogSkippable && !dialogSkipping && isKeyDown(19)) {
                                    dialogSkipping = true;
                                } else if (isKeyDown(1)) {
                                    // Adding count - 1 before the modulo steps back without going
                                    // negative; with 3 choices, 0 goes to 2.
                                    choiceCursor = (choiceCursor + dialogEntries[4] - 1) % dialogEntries[4];
                                } else if (isKeyDown(2)) {
                                    choiceCursor = (choiceCursor + 1) % dialogEntries[4];
                                } else if (!isKeyDown(5) && !dialogSkipping) {
                                    String text = getLevelText((dialogEntries[1] >> 16) & 0xFFFF);

                                    if (choiceRevealed < font.pageEnd(text, 360, choicePageLine, 3)) {
                                        choiceRevealed += 3;
                                    }
                                } else {
                                    boolean flag = false;
                                    boolean finished = false;
                                    String text = getLevelText((dialogEntries[1] >> 16) & 0xFFFF);
                                    int num6 = font.pageEnd(text, 360, choicePageLine, 3);

                                    if (choiceRevealed < num6) {
                                        choiceRevealed = num6;
                                    } else {
                                        flag = true;
                                    }

                                    // With more than one choice a single confirm takes the
                                    // highlighted one. Only a lone choice pages through its text
                                    // first.
                                    if (dialogEntries[4] > 1) {
                                        flag = true;
                                    }

                                    if (flag) {
                                        if (dialogEntries[4] == 1) {
                                            choicePageLine += 3;
                                            int lineCount;

                                            if ((lineCount = font.countLines(text, 360)) <= 3 || choicePageLine / 3 > (lineCount + 3 - 1) / 3 - 1) {
                                                finished = true;
                                            }
                                        } else {
                                            finished = true;
                                        }

                                        if (!finished && font.highlighted) {
                                            font.highlighted = false;
                                            boxY = 0;
                                        }

                                        font.setColorMode(0);
                                    }

                                    if (finished) {
                                        choicePageLine -= 3;

                                        // A target of 65535 closes the dialog without entering a
                                        // node.
                                        if ((dialogEntries[choiceCursor + 1] & 0xFFFF) != 65535) {
                                            currentNode = dialogEntries[choiceCursor + 1] & 0xFFFF;

                                            if (Creature.objects[currentNode].type == 119) {
                                                dialogStage = 0;
                                                break;
                                            }

                                            Creature.objects[currentNode].onSignal(0, null);
                                        }

                                        dialogActive = false;
                                    }
                                }

                                break;
                            }
                        }

                        if (dialogSkipping || !dialogActive) {
                            font.highlighted = false;
                            font.setColorMode(0);
                        }
                    } while (dialogSkipping && dialogActive);
                    drawScene(graphics);
                    drawInfoPanel(graphics);
                } else if (stageStep >= 0 && stageIndex >= 0) {
                    if (stageSkip == 2) {
                        try {
                            // With stageSkip 2 the whole stage runs inside this one frame. updateStage
                            // repeats until stageStep or stageIndex goes negative, and an exception
                            // also ends the run without any report.
                            while (stageStep >= 0 && stageIndex >= 0) {
                                updateStage(cameraLeft, cameraTop);
                                updateCamera(false);
                            }
                        } catch (Exception ex) {
                        }
                        updateCamera(false);
                    } else {
                        // Confirm clears pending slots. Except when noticeMode is 3, saveData[51]
                        // equal to 1 also clears them with no key.
                        if (noticeMode > 0
                                && (noticeMode == 3 && isKeyDown(5)
                                || (isKeyDown(5) || saveData[51] == 1) && noticeMode != 3)) {
                            noticeMode = 0;
                            clearSlots();
                        }
                        updateStage(cameraLeft, cameraTop);
                        updateCamera(false);
                        drawScene(graphics);
                    }
                } else if (noticeMode > 0) {
                    if (noticeMode == 3 && isKeyDown(5) || (isKeyDown(5) || saveData[51] == 1) && noticeMode != 3) {
                        noticeMode = 0;
                        clearSlots();
                    }
                    drawScene(graphics);
                } else if (puzzleId > 0) {
                    if (puzzleId == 1) {
                        if (redrawScenePending) {
                            drawScene(graphics);
                            redrawScenePending = false;
                        }


                        switch (puzzleStage) {
                            case 0:
                                if (piecesCollected < piecesRequired) {
                                    puzzleStage = 4;
                                } else {
                                    // Random arrangement of 1..9, retried until checkWinPattern
                                    // accepts it. randomInRange(0, 8) has to be able to return 8
                                    // here, or the ninth value is never drawn and this never ends.
                                    do {
                                        for (int num = 0; num < 9; num++) {
                                            pieceUsed[num] = false;
                                        }

                                        for (int num = 0; num < 3; num++) {
                                            for (int num2 = 0; num2 < 3; num2++) {
                                                int valueIndex;

                                                do {
                                                    valueIndex = randomInRange(0, 8);
                                                } while (pieceUsed[valueIndex]);

                                                pieceUsed[valueIndex] = true;
                                                grid[num][num2] = valueIndex + 1;
                                            }
                                        }
                                    } while (!isMagicSquareSolved());

                                    boolean flag;

                                    do {
                                        flag = false;

                                        for (int num5 = 0; num5 < 9; num5++) {
                                            pieceUsed[num5] = false;
                                        }

                                        // Marks 9 - piecesRequired cells as given; the other piecesRequired cells
                                        // are left for the player.
                                        for (int num6 = 0; num6 < 9 - piecesRequired; num6++) {
                                            int cell;

                                            do {
                                                cell = randomInRange(0, 8);
                                            } while (pieceUsed[cell]);

                                            pieceUsed[cell] = true;
                                        }

                                        // With more than three open cells, a layout where any row
                                        // or column is entirely given is rerolled. Diagonals are
                                        // not checked.
                                        if (piecesRequired > 3
                                                && (pieceUsed[0] && pieceUsed[1] && pieceUsed[2]
                                                || pieceUsed[3] && pieceUsed[4] && pieceUsed[5]
                                                || pieceUsed[6] && pieceUsed[7] && pieceUsed[8]
                                                || pieceUsed[0] && pieceUsed[3] && pieceUsed[6]
                                                || pieceUsed[1] && pieceUsed[4] && pieceUsed[7]
                                                || pieceUsed[2] && pieceUsed[5] && pieceUsed[8])) {
                                            flag = true;
                                        }
                                    } while (flag);

                                    // Flag index i maps to grid[i % 3][i / 3], so the first grid
                                    // index is the column and the second the row. Given cells are
                                    // made negative.
                                    for (int cell = 0; cell < 9; cell++) {
                                        if (pieceUsed[cell]) {
                                            grid[cell % 3][cell / 3] = -grid[cell % 3][cell / 3];
                                        }

                                        pieceUsed[cell] = false;
                                    }

                                    // Afterwards pieceUsed[v - 1] is true exactly while value v is
                                    // on the board, and every cell that is not given is 0.
                                    for (int row = 0; row < 3; row++) {
                                        for (int column = 0; column < 3; column++) {
                                            if (grid[column][row] < 0) {
                                                pieceUsed[-grid[column][row] - 1] = true;
                                            } else {
                                                grid[column][row] = 0;
                                            }
                                        }
                                    }

                                    cursorCol = 1;
                                    cursorRow = 1;
                                    pieceSelecting = 0;

                                    // lowestFreePiece becomes the lowest free value minus one. Example:
                                    // with 1, 2 and 4 given it is 2, standing for value 3.
                                    for (int valueIndex = 0; valueIndex < 9; valueIndex++) {
                                        if (!pieceUsed[valueIndex]) {
                                            lowestFreePiece = valueIndex;
                                            break;
                                        }
                                    }

                                    // puzzleTimer counts frames left; the bar draws puzzleTimer * 140
                                    // / 500 pixels, so 250 frames left give 70.
                                    puzzleTimer = 500;
                                    puzzleStage = 1;
                                }
                                break;
                            case 1:
                                if (--puzzleTimer <= 0) {
                                    puzzleStage = 3;
                                } else if (pieceSelecting == 0) {
                                    if (isKeyDown(1)) {
                                        cursorRow = (cursorRow + 3 - 1) % 3;
                                    } else if (isKeyDown(2)) {
                                        cursorRow = (cursorRow + 1) % 3;
                                    } else if (isKeyDown(3)) {
                                        cursorCol = (cursorCol + 3 - 1) % 3;
                                    } else if (isKeyDown(4)) {
                                        cursorCol = (cursorCol + 1) % 3;
                                    } else if (isKeyDown(5) && grid[cursorCol][cursorRow] >= 0) {
                                        // Clearing a placed piece frees its value and recomputes
                                        // the lowest free value.
                                        if (grid[cursorCol][cursorRow] > 0) {
                                            pieceUsed[grid[cursorCol][cursorRow] - 1] = false;
                                            grid[cursorCol][cursorRow] = 0;

                                            for (int valueIndex = 0; valueIndex < 9; valueIndex++) {
                                                if (!pieceUsed[valueIndex]) {
                                                    lowestFreePiece = valueIndex;
                                                    break;
                                                }
                                            }
                                        } else {
                                            selectedPiece = lowestFreePiece;
                                            int freeCount = 0;
                                            int valueIndex = 0;

                                            // place directly only when a single piece is left
                                            while (true) {
                                                if (valueIndex < pieceUsed.length) {
                                                    if (!pieceUsed[valueIndex]) {
                                                        freeCount++;
                                                    }

                                                    if (freeCount > 1) {
                                                        pieceSelecting = 1;
                                                        break;
                                                    }

                                                    valueIndex++;
                                                } else {
                                                    placePiece();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else if (isKeyDown(3)) {
                                    selectedPiece = prevFreePiece(selectedPiece, selectedPiece);
                                } else if (isKeyDown(4)) {
                                    selectedPiece = nextFreePiece(selectedPiece, selectedPiece);
                                } else if (isKeyDown(5)) {
                                    placePiece();
                                    pieceSelecting = 0;
                                }
                                break;
                            case 2:
                                puzzleId = 0;
                                break;
                            case 3:
                                // After a timeout, confirm fills the meter and ends the puzzle
                                // with puzzleId -1.
                                if (isKeyDown(5)) {
                                    forceMeterFull();
                                    puzzleId = -1;
                                }
                                break;
                            case 4:
                                // Not enough pieces: confirm restarts the current level.
                                if (isKeyDown(5)) {
                                    queueMusic(SoundTable.levelMusic[activeLevel], -1, true);
                                    puzzleId = -1;
                                }
                                break;
                        }

                        graphics.setClip(0, 0, 640, 360);

                        switch (puzzleStage) {
                            case 1:
                            case 2: {
                                drawPuzzleHud(graphics, true);
                                Sprite spriteActor = sprites[77];

                                for (int row = 0; row < 3; row++) {
                                    for (int column = 0; column < 3; column++) {
                                        if (grid[column][row] > 0) {
                                            // Placed values use frames 3..11 and given values
                                            // frames 14..22, offset by the value.
                                            spriteActor.draw(graphics, 3 + grid[column][row] - 1, true, 250 + column * 66, 111 + row * 55, 0, 0, 0);
                                        } else if (grid[column][row] < 0) {
                                            spriteActor.draw(graphics, 14 + Math.abs(grid[column][row]) - 1, true, 250 + column * 66, 111 + row * 55, 0, 0, 0);
                                        }
                                    }
                                }

                                // a full row or column summing to 15 gets the "solved" mark
                                for (int line = 0; line < 3; line++) {
                                    if (Math.abs(grid[line][0]) > 0 && Math.abs(grid[line][1]) > 0 && Math.abs(grid[line][2]) > 0) {
                                        // 15 is 45 / 3, the line total of a 3x3 square of 1..9. A
                                        // full line with any other sum gets frame 2, and an
                                        // incomplete line gets no mark.
                                        if (Math.abs(grid[line][0]) + Math.abs(grid[line][1]) + Math.abs(grid[line][2]) == 15) {
                                            spriteActor.draw(graphics, 1, true, 250 + line * 66, 77, 0, 0, 0);
                                        } else {
                                            spriteActor.draw(graphics, 2, true, 250 + line * 66, 77, 0, 0, 0);
                                        }
                                    }

                                    if (Math.abs(grid[0][line]) > 0 && Math.abs(grid[1][line]) > 0 && Math.abs(grid[2][line]) > 0) {
                                        if (Math.abs(grid[0][line]) + Math.abs(grid[1][line]) + Math.abs(grid[2][line]) == 15) {
                                            spriteActor.draw(graphics, 1, true, 418, 109 + line * 55, 0, 0, 0);
                                        } else {
                                            spriteActor.draw(graphics, 2, true, 418, 109 + line * 55, 0, 0, 0);
                                        }
                                    }
                                }

                                if (pieceSelecting == 0) {
                                    spriteActor.draw(graphics, 12, true, 250 + cursorCol * 66, 111 + cursorRow * 55, 0, 0, 0);
                                }

                                graphics.setColor(13731112);
                                graphics.fillRect(260, 58, puzzleTimer * 140 / 500, 5);
                                graphics.setColor(65280);
                                graphics.drawRect(260, 58, 140, 5);
                                break;
                            }
                            case 3:
                                drawScene(graphics);
                                drawPuzzleHud(graphics, true);
                                drawDialog(graphics, 71, -1, -1);
                                break;
                            case 4:
                                drawScene(graphics);
                                drawPuzzleHud(graphics, false);
                                drawDialog(graphics, 176, -1, -1);
                                break;
                        }

                        drawTouchControls(graphics);
                    } else {
                        if (redrawScenePending) {
                            drawScene(graphics);
                            redrawScenePending = false;
                        }


                        switch (puzzleStage) {
                            case 0:
                                lockSolved = 0;
                                puzzleTimer = 450;
                                // Column 0..2 times 100 plus a row below 11, matching the 11-row
                                // wrap of lockRow.
                                lockTarget = randomInRange(0, 2) * 100 + randomInRange(0, 10);
                                // One symbol offset per column, in bits 0-7, 8-15 and 16-23.
                                // Column c reads its byte with a shift of c * 8.
                                lockSymbols = ((randomInRange(0, 8) & 0xFF) << 16)
                                        | ((randomInRange(0, 8) & 0xFF) << 8)
                                        | (randomInRange(0, 8) & 0xFF);
                                lockColumn = 0;
                                lockRow = 0;
                                puzzleStage = 1;
                                break;
                            case 1:
                                if (--puzzleTimer <= 0) {
                                    messageId = 70;
                                    puzzleStage = 3;
                                } else if (checkRepeatKey(1)) {
                                    lockRow = (lockRow + 11 - 1) % 11;
                                } else if (checkRepeatKey(2)) {
                                    lockRow = (lockRow + 1) % 11;
                                } else if (checkRepeatKey(3)) {
                                    lockColumn = (lockColumn + 3 - 1) % 3;
                                } else if (checkRepeatKey(4)) {
                                    lockColumn = (lockColumn + 1) % 3;
                                } else if (isKeyDown(5)) {
                                    // lockTarget holds column * 100 + row of the target cell
                                    if (lockColumn == lockTarget / 100 && lockRow == lockTarget % 100) {
                                        // One bit per solved column; 7 means all three.
                                        lockSolved |= 1 << lockColumn;

                                        if (lockSolved == 7) {
                                            puzzleStage = 2;
                                        } else {
                                            // The next target is always the next column mod 3, so
                                            // three hits from any start cover each column once.
                                            // Example: starting at column 2, the targets are 2, 0,
                                            // 1 and lockSolved goes 4, 5, 7.
                                            lockTarget = (lockTarget / 100 + 1) % 3 * 100 + randomInRange(0, 10);
                                        }
                                    } else {
                                        // A wrong cell ends the puzzle at once, as a timeout does
                                        // with message 70. Stage 3 then queues the failure screen.
                                        messageId = 72;
                                        puzzleStage = 3;
                                    }
                                }
                                break;
                            case 2:
                                puzzleId = 0;
                                break;
                            case 3:
                                queueMusic(8, 1, true);
                                gameMode = 5;
                                puzzleId = -1;
                                break;
                        }

                        graphics.setClip(0, 0, 640, 360);

                        switch (puzzleStage) {
                            case 1:
                            case 2: {
                                drawBlendedPanel(graphics, 0, 0, 640, 8, -15850974, -16182252);
                                drawBlendedPanel(graphics, 0, 360, 640, 0, -16182252, -15850974);
                                graphics.setColor(1395274);
                                graphics.drawLine(0, 8, 640, 8);
                                graphics.drawLine(0, 360, 640, 360);
                                font.setColorMode(0);
                                String text = getText(177);
                                font.drawLines(graphics, text, 320, 14, 640, 3);
                                graphics.setColor(14850);
                                graphics.fillRect(205, 50, 250, 250);
                                Sprite lockActor = sprites[78];
                                lockActor.draw(graphics, 0 + ((puzzleStage == 2) ? 1 : 0), true, 145, 28, 0, 0, 0);

                                for (int column = 0; column < 3; column++) {
                                    lockActor.paint(graphics, column + 2, frameCounter % 3, 265 + column * 45,
                                            75, 0, 0, 0);
                                }

                                graphics.setColor(13731112);
                                // Bar width is puzzleTimer * 105 / 450; 225 frames left give 52
                                // pixels.
                                graphics.fillRect(265, 65, puzzleTimer * 105 / 450, 5);
                                graphics.setColor(65280);
                                graphics.drawRect(265, 65, 105, 5);

                                for (int column = 0; column < 3; column++) {
                                    // A solved column is drawn with its symbol in all 11 rows.
                                    if ((lockSolved >> column & 1) == 1) {
                                        graphics.setColor(14850);
                                        graphics.fillRect(265 + column * 45, 75, 29, 209);

                                        for (int row = 0; row < 11; row++) {
                                            lockActor.draw(graphics, 5 + (lockSymbols >> (column << 3) & 0xFF),
                                                    true, 265 + column * 45, 75 + row * 19, 0, 0, 0);
                                        }
                                    }
                                }

                                graphics.setColor(14850);
                                // The target cell always shows its column's symbol, and the red
                                // box is the cursor.
                                graphics.fillRect(265 + lockTarget / 100 * 45, 75 + lockTarget % 100 * 19, 29, 15);
                                lockActor.draw(graphics, 5 + (lockSymbols >> (lockTarget / 100 << 3) & 0xFF),
                                        true, 265 + lockTarget / 100 * 45, 75 + lockTarget % 100 * 19, 0, 0, 0);
                                graphics.setColor(16711680);
                                graphics.drawRect(265 + lockColumn * 45, 75 + lockRow * 19 - 1, 29, 16);
                                text = getText(178);
                                font.drawLines(graphics, text, 320, 335, 640, 3);
                                break;
                            }
                        }

                        drawTouchControls(graphics);
                    }

                    Sprite actorth2 = sprites[14];
                    actorth2.draw(graphics, 27, 0, 360, 0, 0, 0);
                } else {
                    // With flag bit 16 set, timingCount is cleared before the entity pass. The
                    // timingNames and timingValues pairs it counts are printed after the frame, and
                    // then it is cleared again.
                    if (testFlagBit(16)) {
                        timingCount = 0;
                        frameStart = System.currentTimeMillis();
                    }

                    Creature.refreshActive(cameraLeft, cameraTop);
                    Creature.updateActive();

                    if (testFlagBit(16)) {
                        frameStart = System.currentTimeMillis();
                    }

                    drawScene(graphics);
                    drawTouchControls(graphics);

                    // This frame's map bounds become the camera limits and are compared with the
                    // previous frame's.
                    cameraMinX = zoneMinX;
                    cameraMaxX = zoneMaxX;
                    cameraMaxY = zoneMaxY;
                    cameraMinY = zoneMinY;

                    boolean cameraDirty = false;

                    if (cameraMinX != lastCameraMinX || cameraMaxX != lastCameraMaxX
                            || cameraMaxY != lastCameraMaxY || cameraMinY != lastCameraMinY) {
                        cameraDirty = true;
                    }

                    if (testFlagBit(8)) {
                        cameraDirty = true;
                    }

                    // Gets true only when the bounds match the last frame and flag bit 8 is clear.
                    updateCamera(!cameraDirty);

                    // Stored after the call so that the next frame compares against this one.
                    lastCameraMinX = cameraMinX;
                    lastCameraMaxX = cameraMaxX;
                    lastCameraMaxY = cameraMaxY;
                    lastCameraMinY = cameraMinY;

                    if (testFlagBit(16)) {
                        for (int i = 0; i < timingCount; i++) {
                            screenGraphics.setColor(16744192);
                            screenGraphics.drawString(timingNames[i] + " : " + timingValues[i],
                                    1, i * 20 + 20, 20);
                        }

                        timingCount = 0;
                    }
                }

                // Quitting is offered only when no stage run or dialog is active and the game is
                // not paused.
                quitPending = (stageStep < 0 || stageIndex < 0 || !playerScripted) && !dialogActive && !paused;

                if (quitPending && isKeyDown(18)) {
                    discardKeys();
                    stopMusic();
                    setScreenState(8);
                    handleAction(19);
                }
                break;
            case 2:
                // The pending command is flushed before the level is reset.
                stopMusic();
                resetLevel();
                setScreenState(6);
                break;
            case 3:
                // cursorIndex counts the frames here; it must be 0 on entry so the first frame
                // switches the player animation. The fade covers frames 2..10, the screen is fully
                // dark from 11, and keys are read from 46.
                if (++cursorIndex <= 1) {
                    Creature.player.changeAnimation(56);
                    drawScene(graphics);
                } else {
                    // Alpha in the top byte rises as (cursorIndex - 1) * 255 / 10; cursorIndex 6 gives 127,
                    // that is 0x7F000000. From cursorIndex 11 it is 0xFF000000 over a solid fill.
                    int hudColor = (cursorIndex - 1) * 255 / 10 << 24;

                    if (cursorIndex >= 11) {
                        hudColor = -16777216;
                        graphics.setColor(463378);
                        graphics.fillRect(0, 0, 640, 360);
                    } else {
                        drawScene(graphics);
                        addEffect(20, 0, 0, 640, 360, hudColor, 0, 1, 2);
                        // added after the scene, so drawn here, over the HUD too
                        drawEffects(graphics, 2);
                    }

                    drawBlendedPanel(screenGraphics, 0, 9, 320, 23, 0 | hudColor, 0xb21010 | hudColor);
                    drawBlendedPanel(screenGraphics, 320, 9, 320, 23, 0xb21010 | hudColor, 0 | hudColor);
                    screenGraphics.setColor(1395274);
                    screenGraphics.drawLine(0, 9, 640, 9);
                    screenGraphics.drawLine(0, 32, 640, 32);
                    font.setColorMode(0);
                    String text = getText(94);
                    font.renderLines(screenGraphics, text, 320, 20, 640, 0, font.countLines(text, 640), 3, 2);

                    if (cursorIndex < 11) {
                        int playerX = Creature.player.posX - cameraLeft;
                        int playerY = Creature.player.posY - cameraTop + 8;
                        // The player sprite slides linearly to (320, 100), arriving at phase 11.
                        // Example: from x 120, at phase 6 it is at 120 + 200 * 5 / 10 = 220.
                        animPhase = playerX + (320 - playerX) * (cursorIndex - 1) / 10;
                        animOffset = playerY + (100 - playerY) * (cursorIndex - 1) / 10;
                    } else {
                        animPhase = 320;
                        animOffset = 100;
                        text = getText(96);
                        font.renderLines(screenGraphics, text, 320, 195, 533, 0, font.countLines(text, 533), 3, 2);
                    }

                    // Thirty-five frames after the fade completes, the prompt appears and input is
                    // accepted.
                    if (cursorIndex >= 46) {
                        font.drawLines(screenGraphics, getText(95), 320, 303, 533, 3);
                        drawSoftKeyLabels(184, 185, 1);
                    }
                }

                sprites[9].setPalette(-1);
                sprites[9].setMode(0);
                sprites[9].draw(screenGraphics, 81, false, animPhase, animOffset, Creature.player.facingLeft ? 1 : 0, 0, 0);

                if (cursorIndex >= 46) {
                    if (isKeyDown(5)) {
                        sprites[9].rewindAll();
                        recordStat(8);
                        setScreenState(9);
                        return;
                    }

                    if (isKeyDown(18)) {
                        sprites[9].rewindAll();
                        recordStat(8);
                        setScreenState(9);
                        return;
                    }

                    // Retry goes through gameMode 4, which unloads and then returns to screen
                    // state 1.
                    if (isKeyDown(19)) {
                        animStage = 3;
                        animTick = 6;
                        setScreenState(7);
                        gameMode = 4;
                        unloadProgress = 1;
                    }
                }
                break;
            case 4:
                // Blocks this frame until unloadStep reports that it is done.
                while (!unloadStep()) {
                }

                releaseStaleSprites(spriteIdsB);
                phase = 1;
                loadProgress = 0;
                setScreenState(1);
                break;
            case 5:
                drawScene(graphics);
                graphics.setClip(0, 0, 640, 360);

                if (gameMode != 4) {
                    sprites[14].draw(screenGraphics, 110, 3, 4, 0, 0, 0);
                }

                drawBlendedPanel(screenGraphics, 0, 0, 640, 360, 1140850688, -16777216);
                drawStripedRect(screenGraphics, 0, 360, 640, 0, 594964, 8, 7, 926242, 0);
                drawBanner(graphics, 180, 45, true);
                font.setColorMode(0);
                font.drawLines(graphics, getText(messageId), 320, 180, 640, 3);
                sprites[13].draw(graphics, 76, true, 620, 210, 0, 0, 0);

                // Confirm clears all entities and requeues the current level.
                // The keys are cleared outright: restoreAll runs the objects in this frame, where
                // the 5 just taken (discardKeys clears nothing then) would act in play.
                if (isKeyDown(5)) {
                    recordStat(8);
                    clearSlots();
                    Creature.restoreAll();
                    queueMusic(SoundTable.levelMusic[activeLevel], -1, true);
                }
                break;
            case 6: {
                boolean computeOnly = false;
                graphics.setClip(0, 0, 640, 360);
                graphics.setColor(463378);
                graphics.fillRect(0, 0, 640, 360);
                int stripeHeight = font.measureHeight(getText(261), 640) + 4;
                drawStripedRect(screenGraphics, 0, 8, 640, stripeHeight, 926242, 1, stripeHeight, 1853255, 0);

                font.setColorMode(0);
                font.drawText(graphics, getText(261), 320, 10, 17);
                font.drawText(graphics, getText(262), 320, 38, 17);
                smallFont.setColorMode(0);

                // on the first frame only the total is computed and the rank saved
                if (cursorIndex == 0) {
                    computeOnly = true;
                }

                // Sums only the rows whose score is showing, so the displayed total climbs as the
                // rows appear.
                int total = 0;

                // Row k appears at phase 18 * (k + 1), with its count six frames later and its
                // score twelve frames later; earlier rows stay complete. Example: row 2 appears at
                // 54, its count at 60 and its score at 66. The last score shows at 210, before the
                // 216 cutoff. On the compute-only pass every row is summed.
                for (int row = 0; row < 11 && (row < cursorIndex / 18 || computeOnly); row++) {
                    if (!computeOnly) {
                        if ((row & 1) == 0) {
                            drawStripedRect(screenGraphics, 5, 70 + row * 22 - 4, 630, 20, 1853255, 1, 30, 926242, 0);
                        } else {
                            drawStripedRect(screenGraphics, 5, 70 + row * 22 - 4, 630, 20, 926242, 1, 30, 1853255, 0);
                        }

                        smallFont.drawText(graphics, getText(263 + row), 53, 70 + row * 22 + 2, 20);

                        if (cursorIndex % 18 >= 6 || row < cursorIndex / 18 - 1) {
                            if (row == 9) {
                                // Seconds shown as mm:ss with each part clamped at 0; 125 gives
                                // 02:05.
                                int minutes = levelStats[row][0] / 60;
                                int seconds = levelStats[row][0] % 60;

                                if (minutes < 0) {
                                    minutes = 0;
                                }

                                if (seconds < 0) {
                                    seconds = 0;
                                }

                                String text = new StringBuffer()
                                        .append(minutes >= 10 ? new StringBuffer().append("").append(minutes).toString()
                                        : new StringBuffer().append("0").append(minutes).toString())
                                        .append(":")
                                        .append(seconds >= 10 ? new StringBuffer().append("").append(seconds).toString()
                                        : new StringBuffer().append("0").append(seconds).toString())
                                        .toString();
                                smallFont.drawText(graphics, text, 410, 270, 24);
                            } else if (row == 10) {
                                smallFont.drawText(graphics, new StringBuffer().append("").append(pickupCount).append("/").append(levelStats[10][0]).toString(),
                                        410, 292, 24);
                            } else if (row < 10) {
                                smallFont.drawText(graphics, new StringBuffer().append("").append(levelStats[row][0]).toString(), 410,
                                        72 + row * 22, 24);
                            }
                        }
                    }

                    if (cursorIndex % 18 >= 12 || row < cursorIndex / 18 - 1 || computeOnly) {
                        if (row < 9) {
                            if (!computeOnly) {
                                smallFont.drawText(graphics, formatNumber(statScores[row] * levelStats[row][0], false),
                                        590, 72 + row * 22, 24);
                            }

                            total += statScores[row] * levelStats[row][0];
                        } else if (row == 9) {
                            int timeScore;

                            // Row 9 scores 8000 plus its multiplied value, never below 0.
                            if ((timeScore = 8000 + statScores[9] * levelStats[9][0]) < 0) {
                                timeScore = 0;
                            }

                            if (!computeOnly) {
                                smallFont.drawText(graphics, formatNumber(timeScore, false), 590, 270, 24);
                            }

                            total += timeScore;
                        } else {
                            if (!computeOnly) {
                                smallFont.drawText(graphics, new StringBuffer().append("").append(statScores[row] * pickupCount).toString(),
                                        590, 292, 24);
                            }

                            total += statScores[10] * pickupCount;
                        }
                    }
                }

                if (total < 0) {
                    total = 0;
                }

                if (!computeOnly) {
                    smallFont.drawText(graphics, getText(274), 53, 322, 20);
                    smallFont.drawText(graphics, formatNumber(total, false), 590, 322, 24);
                } else {
                    cursorIndex = 0;

                    // hardMode forces difficulty 4, both for the rank and for every save slot
                    // below.
                    if (hardMode == 1) {
                        difficulty = 4;
                    }

                    // levelData2 holds 15 thresholds per level slot, three ascending ones per
                    // difficulty, and thresholdIndex points at the highest. Example: slot 1 at difficulty 2
                    // uses entries 21, 22 and 23.
                    int thresholdIndex = (mapLevelIndex(activeLevel) * 15 + difficulty * 3) + 2;
                    // Rank 3, 2, 1 or 0, by the highest threshold the total reaches.
                    byte rank = total >= levelData2[thresholdIndex] ? (byte) 3
                            : total >= levelData2[thresholdIndex - 1] ? (byte) 2
                            : total >= levelData2[thresholdIndex - 2] ? (byte) 1 : 0;
                    int rankIndex;

                    // saveData[level * 5 + difficulty] keeps the best rank, and newBest is set
                    // only when that rank improves.
                    if (saveData[rankIndex = 0 + activeLevel * 5 + difficulty] < rank) {
                        saveData[rankIndex] = rank;
                        newBest = true;
                    } else {
                        newBest = false;
                    }

                    saveGame();
                }

                if (cursorIndex < 216) {
                    if (cursorIndex == 0) {
                        // The best score is two bytes at saveData[100 + level * 10 + difficulty *
                        // 2], high byte first. It is read back unsigned, so it holds 0..65535, and
                        // only a higher total replaces it.
                        if (total > ((saveData[100 + activeLevel * 10 + (difficulty << 1)] & 0xFF) << 8
                                | saveData[100 + activeLevel * 10 + (difficulty << 1) + 1] & 0xFF)) {
                            saveData[100 + activeLevel * 10 + (difficulty << 1)] = (byte) (total >> 8);
                            saveData[100 + activeLevel * 10 + (difficulty << 1) + 1] = (byte) total;
                        }

                        // Per difficulty, the count of levels cleared; it is only ever raised.
                        if (activeLevel + 1 > saveData[190 + (difficulty << 1)]) {
                            saveData[190 + (difficulty << 1)] = (byte) (activeLevel + 1);
                        }

                        // Raised to one past the next level.
                        if (activeLevel + 2 > saveData[45]) {
                            saveData[45] = (byte) (activeLevel + 2);
                        }

                        // Per-level lives record, raised only. pickupCount itself is cut to
                        // pickupsPerLevel[level] before it is stored.
                        if (pickupCount > saveData[55 + 9 * difficulty + activeLevel]) {
                            if (pickupCount > pickupsPerLevel[activeLevel]) {
                                pickupCount = pickupsPerLevel[activeLevel];
                            }

                            saveData[55 + 9 * difficulty + activeLevel] = (byte) pickupCount;
                        }

                        // On difficulty 1, nine lives records summing to 26 or more set
                        // solutionValue to 26. bonusUnlocked marks the first time saveData[50] reaches that
                        // value, and saveData[50] is written on every tally.
                        if (difficulty == 1) {
                            int livesTotal = 0;

                            for (int level = 0; level < 9; level++) {
                                livesTotal += saveData[55 + 9 * difficulty + level];
                            }

                            if (livesTotal >= 26) {
                                solutionValue = 26;
                                bonusUnlocked = saveData[50] != solutionValue;
                            }
                        }

                        saveData[50] = (byte) solutionValue;
                        saveGame();
                    }

                    // Confirm skips to the end of the tally; the saving at phase 0 has already
                    // run.
                    cursorIndex++;

                    if (isKeyDown(5)) {
                        cursorIndex = 216;
                    }
                } else {
                    if (newBest) {
                        drawBadge(screenGraphics, getProgress(activeLevel, difficulty), 320, 317, false);
                    }

                    // The prompt is shown for 5 of every 10 frameCounter ticks.
                    if (frameCounter % 10 < 5) {
                        font.drawLines(graphics, getText(260), 320, 344, 640, 3);
                    }

                    if (isAnyKeyDown()) {
                        if (++activeLevel < 0) {
                            activeLevel = 0;
                        }

                        while (!unloadStep()) {
                        }

                        // Level 9 and above ends the run on screen 13. Difficulty 1 or 2 raises
                        // saveData[47] to difficulty + 1.
                        // The bonus message leads to the main menu, so it goes under the others.
                        if (activeLevel >= 9) {
                            setScreenState(13);
                            handleAction(4);

                            if (bonusUnlocked) {
                                handleAction(25);
                                bonusUnlocked = false;
                            }
                            handleAction(24);
                            handleAction(15);

                            if (difficulty > 0 && difficulty < 3 && saveData[47] < difficulty + 1) {
                                handleAction(16);
                                saveData[47] = (byte) (difficulty + 1);
                                saveGame();
                            }

                            try {
                                // Loaded once; a failed load is ignored and leaves background
                                // null.
                                if (background == null) {
                                    background = Image.createImage("/spn");
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        }

                        stopMusic();

                        // bonusUnlocked also sends a run still in progress to screen 13 instead of the next
                        // level.
                        if (bonusUnlocked) {
                            try {
                                if (background == null) {
                                    background = Image.createImage("/spn");
                                }
                            } catch (Exception ex) {
                            }
                            setScreenState(13);
                            handleAction(25);
                            bonusUnlocked = false;
                            return;
                        }

                        resetLevel();
                        setScreenState(6);
                    }
                }
                break;
            }
        }
    }
    // 释放不在activeSpriteIds中的精灵资源（为null时全部释放）
    private static void releaseStaleSprites(int[] activeSpriteIds) {
        // A null list releases every slot. The builtVariants entry of each released slot is also
        // cleared.
        for (int i = 0; i < itemCount; i++) {
            if (activeSpriteIds == null || !containsValue(i, activeSpriteIds)) {
                builtVariants[i] = 0;
                if (sprites[i] != null) sprites[i].release();  // 释放旧精灵
                sprites[i] = null;
            }
        }
        java.lang.System.gc();  // 提示内存回收
    }

    // 重置指定界面的选中项和滚动位置
    private void resetListPosition(int menuMode) {
        this.selectedRows[menuMode] = 0;
        this.scrollStarts[menuMode] = 0;
    }

    // 滚动光标（direction为滚动方向）
    private void scrollCursor(int direction) {
        // 重置精灵6的帧
        sprites[6].rewind(18);
        sprites[6].rewind(15);
        // 在可见项之间循环移动
        this.selectedRows[mode] =
                (this.selectedRows[mode] + this.visibleCount + direction) %

                this.visibleCount;
        int visibleRows = this.maxVisibleRows;
        if (this.maxVisibleRows > this.visibleCount) {
            visibleRows = this.visibleCount;
        }
        // 滚动起始位置
        // 如果当前选中项超出显示范围，调整起始位置保证选中项可见
        if (direction > 0) {
            // Moving down past the last visible row scrolls so the selection becomes the bottom
            // row. With 3 rows and selection 4, the start becomes 4+1-3 = 2, which shows items 2
            // to 4. If the start lies past the selection, the cursor has wrapped to the top, so
            // the start goes back to 0.
            if (this.scrollStarts[mode] + visibleRows <=
                    this.selectedRows[

                            mode]) {
                this.scrollStarts[mode] = (this.selectedRows[mode] + 1) - visibleRows;
            } else if (this.scrollStarts[mode] > this.selectedRows[mode]) {
                this.scrollStarts[mode] = 0;
            }
        } else if (direction < 0) {
            // Moving up above the first visible row puts the selection on the top row. If the
            // cursor wrapped to the end, the list scrolls so the selection becomes the bottom row.
            if (this.scrollStarts[mode] >= this.selectedRows[mode]) {
                this.scrollStarts[mode] = this.selectedRows[mode];
            } else if (this.scrollStarts[mode] + visibleRows <=
                    this.selectedRows[

                            mode]) {
                this.scrollStarts[mode] = (this.selectedRows[mode] + 1) - visibleRows;
            }
        }
        // With fewer items than rows, selection+1-visibleRows can be negative, so the start is
        // clamped to 0.
        if (this.scrollStarts[mode] < 0) {
            this.scrollStarts[mode] = 0;
        }
    }

    // 绘制菜单（centerX为起始X，offsetX为逐行的X偏移）
    private void drawMenu(int startX, int centerY, int offsetX, int rowSpacing) {
        // 设置剪切区域和背景
        screenGraphics.setClip(0, 0, 640, 360);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 640, 360);
        if (background != null) {
            screenGraphics.drawImage(background, 0, 0, 0);  // 绘制背景
        }
        // 菜单项背景帧索引（mode 18时使用另一组）
        int revealAnim = 13;
        int rowAnim = 14;
        int pressedAnim = 16;
        int selectedAnim = 15;
        if (mode == 18) {
            revealAnim = 17;
            rowAnim = 17;
            pressedAnim = 18;
            selectedAnim = 18;
        }
        // 计算实际可见项数和起始Y
        int visibleRows = this.maxVisibleRows;
        if (this.maxVisibleRows > this.visibleCount) {
            visibleRows = this.visibleCount;
        }
        // This value is used as the y coordinate of each row. It centres the rows on y=248 at 70
        // px apart. With 3 rows it starts at 248-105 = 143, giving 143, 213 and 283.
        int rowY = 248 - ((visibleRows * 70) >> 1);
        int rowX = startX;
        int selectedIndex =
                this.selectedRows[

                        mode];
        // 逐项绘制菜单项
        for (int i = 0; (i < visibleRows) && (i < menuRevealTick); i++) {
            int itemIndex = this.visibleItems[i + this.scrollStarts[mode]];
            // 绘制菜单项背景
            if ((menuRevealTick - 1) <
                    menuItemCount +
                            sprites[6].frameCount(revealAnim)) {
                if ((menuRevealTick - 1) <
                        i +
                                sprites[6].frameCount(revealAnim)) {
                    // 逐行出现的动画帧
                    sprites[6].paint(screenGraphics, revealAnim,
                            (menuRevealTick - i) - 1, rowX, rowY, 0, 0, 0);
                } else {
                    sprites[6].paint(screenGraphics, rowAnim, false,
                            rowX, rowY, 0, true);
                }
            } else {
                if (i == (selectedIndex - this.scrollStarts[mode])) {
                    if (pendingDelay > 0) {
                        sprites[6].paint(screenGraphics, pressedAnim, true,
                                rowX, rowY, 0, true);
                    } else {
                        sprites[6].paint(screenGraphics, selectedAnim, false,
                                rowX, rowY, 0, true);
                    }
                } else {
                    sprites[6].paint(screenGraphics, rowAnim, false,
                            rowX, rowY, 0, true);
                }
            }
            // 211~214号项目根据状态附加文字193或194
            int helpNameId = menuItems[(baseIndex + itemIndex) << 3] & 0xff;
            int nameId = menuItems[(baseIndex + itemIndex) << 3] & 255;
            int textId = menuItems[(baseIndex + itemIndex) << 3] & 255;
            String itemName = getText(textId);
            // For items 211 and 212, compact layout reads the soundEffectsOn and musicOn flags and
            // joins the text with no space. Otherwise it reads saveData[53] and [54]. A set flag or
            // a zero byte (each meaning on) appends string 193, and anything else appends 194.
            if (nameId == 211) {
                if (compactLayout) {
                    textId = soundEffectsOn ? 193 : 194;
                    itemName = itemName + getText(textId);
                } else {
                    textId = saveData[53] == 0 ? 193 : 194;
                    itemName = itemName + " " + getText(textId);
                }
            } else if (nameId == 212) {
                if (compactLayout) {
                    textId = musicOn ? 193 : 194;
                    itemName = itemName + getText(textId);
                } else {
                    textId = saveData[54] == 0 ? 193 : 194;
                    itemName = itemName + " " + getText(textId);
                }
            } else if (nameId ==
                    213) {
                textId = saveData[51] == 0 ? 193 : 194;
                itemName = itemName + getText(textId);
            } else if (nameId ==
                    214) {
                textId = saveData[52] == 0 ? 193 : 194;
                itemName = itemName + getText(textId);
            }
            textRenderer.setColorMode(0);
            // 绘制菜单项文本
            if (i == (selectedIndex - this.scrollStarts[mode])) {
                // 选中项：文字按背景帧偏移
                byte[] offsetsX = {0, 0, -1, -1};  // X偏移量列表
                byte[] offsetsY = {0, 0, -1, -2};  // Y偏移量列表
                // This frame offset indexes the four-entry offset tables, so it must be between 0
                // and 3.
                int selectedFrame =
                        sprites[6].currentAFrames[selectedAnim];
                int textX = rowX + 80 + offsetsX[selectedFrame];
                if (mode == 18) {
                    textX = rowX + 110 + offsetsX[selectedFrame];
                }
                // 绘制文本
                if (itemName.indexOf("更多游戏") != -1) {
                    // The image is loaded once and kept on the instance. A failed load is
                    // swallowed, so it is tried again on the next draw.
                    if (this.logoImage == null) {
                        try {
                            this.logoImage = Image.createImage("/mg");  // 加载图片
                        } catch (Exception e) {
                        }
                    }
                    screenGraphics.drawImage(this.logoImage, textX + (-28),
                            rowY + (-7), 0);
                } else {
                    textRenderer.drawLines(screenGraphics,
                            new StringBuffer().append(
                                    "").append(itemName).toString(),
                            textX,
                            rowY + offsetsY[selectedFrame], 610, 10);
                }
                // mode 18：绘制图标
                if (mode == 18) {
                    drawBadge(screenGraphics,
                            getProgress(this.visibleItems[this.scrollStarts[mode] + i], saveData[46]),
                            200, rowY + 20 + offsetsY[selectedFrame]
                                    + (-20),
                            false);
                }
                // mode 18：237~249号项目在左侧绘制附加文字
                if ((mode == 18) && (nameId >= 237) && (nameId <= 249)) {
                    // The description string is chosen by the item's position in this menu, not by
                    // its name id.
                    String characterDesc = getText(224 + itemIndex).trim();
                    textRenderer.drawText(screenGraphics, characterDesc, rowX + (-300), rowY + offsetsY[selectedFrame], 6);
                }
            } else {
                // 非选中项
                int textX = rowX + 80;
                if (mode == 18) {
                    textX = rowX + 110;
                }
                if (itemName.indexOf("更多游戏") != -1) {
                    if (this.logoImage == null) {
                        try {
                            this.logoImage = Image.createImage("/mg");  // 加载图片
                        } catch (Exception e) {
                        }
                    }
                    screenGraphics.drawImage(this.logoImage, textX + (-28),
                            rowY + (-7), 0);
                } else {
                    textRenderer.drawLines(screenGraphics,
                            new StringBuffer().append(
                                    "").append(itemName).toString(), textX,
                            rowY, 610, 10);
                }
                // mode 18：绘制图标
                if (mode == 18) {
                    drawBadge(screenGraphics,
                            getProgress(this.visibleItems[this.scrollStarts[mode] + i], saveData[46]),
                            200, (rowY + 20) + (-20), false);
                }
                // mode 18：237~249号项目在左侧绘制附加文字
                if ((mode == 18) && (nameId >= 237) && (nameId <= 249)) {
                    String characterDesc = getText(224 + itemIndex).trim();
                    textRenderer.drawText(screenGraphics, characterDesc,
                            rowX + (-300), rowY, 6);
                }
            }
            // 访问状态为1的项：绘制标记
            if (entryAccessState(baseIndex + itemIndex, 4) == 1) {
                // 行已出现时才绘制标记
                if (menuRevealTick >= i +
                        sprites[6].frameCount(revealAnim)) {
                    sprites[5].paint(screenGraphics, 1, true,
                            rowX + 80 + 15, rowY, 0, true);
                }
                // 选中项显示对应的说明文字
                if (i == (selectedIndex - this.scrollStarts[mode])) {
                    // The help text id is the name id plus 54, so name 203 shows string 257.
                    textId = (helpNameId + 257) - 203;
                    textRenderer.drawLines(screenGraphics, getText(textId),
                            618, 180, 250, 10);
                }
            }
            // 换到下一个起始X和Y
            rowX += offsetX;
            rowY += 70;
        }
        // 绘制滚动箭头（如果选项数量>可见数量）
        if (this.visibleCount > this.maxVisibleRows) {
            // 绘制上下箭头
            int upArrowY = 248 - (((visibleRows + 1) * 70) >> 1);
            upArrowY -= 5;
            int downArrowY = 248 + (((visibleRows - 1) * 70) >> 1);
            downArrowY += 5;
            if (KeyState.isPressed(2)) {
                sprites[6].draw(screenGraphics, 99, startX, upArrowY,
                        0, 0, 0);
            } else {
                sprites[6].paint(screenGraphics, 34, true, startX,
                        upArrowY, 0, true);
            }
            if (KeyState.isPressed(8)) {
                sprites[6].draw(screenGraphics, 101, startX,
                        downArrowY, 0, 0, 0);
            } else {
                sprites[6].paint(screenGraphics, 35, true, startX,
                        downArrowY, 0, true);
            }
        }
        // 绘制底部软键提示
        if ((mode == 11) && (this.selectedRows[11] == 4)) {
            cursorIndex = this.selectedRows[mode];
        }
        // Byte 3 of the record holds both soft-key codes: the high nibble for the first key and
        // the low nibble for the second. When the access state is 1, the first key is fixed at
        // 182.
        int softKeys = menuItems[((baseIndex + cursorIndex) << 3) + 3];
        if (entryAccessState((baseIndex + cursorIndex), 4) == 1) {
            drawSoftKeyLabels(182,
                    softKeyTextId(15 & softKeys), 2);
        } else {
            // 第一个软键取高4位，第二个软键取低4位
            drawSoftKeyLabels(softKeyTextId((240 & softKeys) >> 4), softKeyTextId(15 & softKeys), 2);

        }
    }

    // 获取当前界面的滚动起始位置
    public
    final int getScrollStart() {
        return this.scrollStarts[mode];
    }

    // 更新菜单状态（菜单选择、确认操作）
    private void updateMenu() {
        if ((mode != 8) && (drawState == 0)) {
            // 切换菜单时重置
            if (mode != this.lastMenuMode) {
                // Leaving menu 18 or 6 clears the selection and scroll of both, so either one
                // reopens at its top.
                if ((this.lastMenuMode == 18) || (this.lastMenuMode == 6)) {
                    instance.resetListPosition(18);
                    instance.resetListPosition(6);
                }
                this.lastMenuMode = mode;
            }
            // 最多显示3行
            this.maxVisibleRows = 3;
            if (mode == 18) {
                this.maxVisibleRows = 3;
            } else if (mode == 6) {
                this.maxVisibleRows = 3;
            }
            // 增加动画阶段
            menuRevealTick++;
            // While a confirm is pending, input is ignored and the visible list is not rebuilt.
            // The counter runs from 1 to 5, and confirmSelection runs on the frame after it
            // reaches 5. drawMenu shows the pressed frame for the whole delay.
            if (pendingDelay > 0) {
                // 延迟处理（等待动画完成）
                if (pendingDelay >= 5) {
                    pendingDelay = 0;
                    this.confirmSelection();  // 确认选择
                } else {
                    pendingDelay++;
                }
            } else {
                // 构建可见项映射（访问状态不大于1的项可见）
                this.visibleCount = 0;
                for (int i = 0; i < menuItemCount; i++) {
                    if (entryAccessState((baseIndex + i), 4) <= 1) {
                        this.visibleItems[this.visibleCount++] = i;
                    }
                }
                // 重置选中项（如果选项减少导致选中项越界）
                if (this.selectedRows[

                        mode] >= this.visibleCount) {
                    this.selectedRows[mode] = 0;
                    this.scrollStarts[mode] = 0;
                }
                // 上下键移动选中项
                int pressedKey = findPressedSlot();
                if ((pressedKey == 1) || (pressedKey == 8)) {
                    this.scrollCursor(-1);  // 上移
                } else if ((pressedKey == 2) || (pressedKey == 14)) {
                    this.scrollCursor(1);   // 下移
                }
                int selectedItem = (this.visibleItems[this.selectedRows[mode]]);
                cursorIndex = selectedItem;
                // 按键18或5：高4位不为11时开始延迟确认
                if ((((menuItems[((baseIndex + selectedItem) <<
                        3) + 3] & 240) >> 4) !=
                        11) && (isKeyDown(18) || isKeyDown(5))) {
                    if (entryAccessState(baseIndex + selectedItem, 4) != 1) {
                        // 开启延迟
                        pendingDelay = 1;
                    }
                } else if (((menuItems[((baseIndex + selectedItem) <<
                        3) + 3] & 15) != 11) && isKeyDown(19)) {
                    // 按键19：低4位不为11时返回
                    if (baseIndex == 39) {
                        if (puzzleId > 0) {
                            queueMusic(7, -1, true);  // 发送命令
                        } else if (bonusMode) {
                            queueMusic(Assets.bonusMusic[
                                    activeLevel],
                                    -1, true);
                        } else {
                            queueMusic(SoundTable.levelMusic[
                                    activeLevel], -1, true);
                        }
                        setScreenState(7);
                        historyDepth = 0;
                    } else {
                        // 弹出当前屏幕
                        popScreen();
                    }
                }
            }// 清屏（避免残影）
            // Screen state 7 is set when going back from menu 39. The whole canvas is then blanked
            // in black.
            if (screenState == 7) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 640, 360);
            }// 绘制菜单
            if (mode == 18) {
                drawMenu(320, 248, 0, 70);
            } else if (mode == 6) {
                drawMenu(200, 248, -10, 70);
            } else if (mode == 4) {
                drawMenu(320, 248, -10, 70);

            } else {
                drawMenu(341, 248, -10, 70);

            }
        } else {
            updateScreen();
            drawScreen();
        }
    }

    // 从指定项（索引*8）读取2字节无符号整数（低字节在前）
    static
    final int readShort(int index) {
        // This reads the first two bytes of the item's 8-byte record as an unsigned little-endian
        // value. Bytes 0x34 and 0x12 give 0x1234 = 4660.
        return
                0xff &
                        menuItems[index << 3]
                        | ((0xff &
                        menuItems[(index << 3) + 1]) <<
                        8);

    }
    /** Renders the menu screen selected by drawState. */
    private void drawScreen() {
        // Screen state 10 draws nothing at all, not even the black fill, so the previous frame
        // stays on screen.
        if(GameCanvas.screenState == 10) {
            return;
        }

        // Counts frames since the list was entered. List entries are revealed one per frame
        // because entry j is drawn only once this counter passes j.
        GameCanvas.menuRevealTick++;
        // The clip is reset to the full 640x360 screen every frame, because the credits case
        // narrows it to 344 rows.
        GameCanvas.screenGraphics.setClip(0, 0, 640, 360);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 640, 360);
        if(GameCanvas.background != null) {
            if(GameCanvas.mode != 0) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);
            }
        }
        drawStripedRect(GameCanvas.screenGraphics, 0, 360, 640, 0, 0x91414, 8, 7, 0xe2222, 0);
        if(testFlagBit(32)) {
            GameCanvas.font.drawText(GameCanvas.screenGraphics, "*", 0, 0, 20);
        }
        switch(GameCanvas.drawState) {
        case 0: {
            int maxVisible = 8;
            if(GameCanvas.mode == 18) {
                maxVisible = 3;
            }
            int i = 0;
            // Centres up to maxVisible rows of 70 px around y 248. For example, 3 entries give 248
            // - 3*70/2 = 143.
            int listTop = 248 - Math.min(GameCanvas.stageOffset, maxVisible) * 70 / 2;
            // fadeAlpha goes into the alpha byte of a black fill, so the darkening grows until
            // fadeAlpha reaches its cap of 81.
            fillTiledRect(GameCanvas.screenGraphics, 0, 0, 640, 360, GameCanvas.fadeAlpha << 24);
            // While the fade is below 81, nothing in the list is drawn and control falls through
            // to the fade step below. Once it reaches 81, the break at the end of this block skips
            // that step.
            if(GameCanvas.fadeAlpha >= 81) {
                for(int j = GameCanvas.scrollOffset; j < GameCanvas.menuItemCount; j++) {
                    // Only entries whose access state is 0 or 1 are shown. Hidden entries take no
                    // row, because i is not advanced for them.
                    if(entryAccessState(GameCanvas.baseIndex + j, 4) <= 1 && j < GameCanvas.menuRevealTick) {
                        int itemX;
                        if(GameCanvas.mode == 4) {
                            itemX = 320;
                        }
                        else if(GameCanvas.mode == 18) {
                            itemX = 320;
                        }
                        else {
                            // The rows are staggered 10 px left per row, and the first row is
                            // shifted right by half of the total stagger so the diagonal is
                            // centred. For example, 5 entries give x = 340, 330, 320, 310, 300.
                            itemX = 320 + ((GameCanvas.menuItemCount - 1) * 10 >> 1);
                        }
                        if(GameCanvas.mode != 18) {
                            itemX -= i * 10;
                        }
                        int itemY = listTop + 10 + i * 70;
                        if(GameCanvas.mode != 8) {
                            if(GameCanvas.mode == 18) {
                                if(i == GameCanvas.highlightIndex - GameCanvas.scrollOffset) {
                                    if(GameCanvas.pendingDelay > 0) {
                                        GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 18, true, 320, listTop + 20 + i * 70, 0, true);
                                    }
                                    else {
                                        GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 18, false, 320, listTop + 20 + i * 70, 0, true);
                                    }
                                }
                                else {
                                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 17, false, 320, listTop + 20 + i * 70, 0, true);
                                }
                            }
                            else if(GameCanvas.menuRevealTick - 1 < GameCanvas.menuItemCount + GameCanvas.sprites[6].frameCount(13)) {
                                if(GameCanvas.menuRevealTick - 1 < j + GameCanvas.sprites[6].frameCount(13)) {
                                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 13, GameCanvas.menuRevealTick - j - 1, itemX, itemY, 0, 0, 0);
                                }
                                else {
                                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 14, false, itemX, itemY, 0, true);
                                }
                            }
                            else if(i == GameCanvas.highlightIndex - GameCanvas.scrollOffset) {
                                if(GameCanvas.pendingDelay > 0) {
                                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 16, true, itemX, itemY, 0, true);
                                }
                                else {
                                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 15, false, itemX, itemY, 0, true);
                                }
                            }
                            else {
                                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 14, false, itemX, itemY, 0, true);
                            }
                        }
                        int textId = readShort(GameCanvas.baseIndex + j);
                        String label = getText(textId);
                        // Text 193 is used when the setting is off or zero, and 193 + 1 otherwise.
                        int toggleTextId = 193;
                        // Texts 237 to 249 are prefixed with the same per-entry label (j + 224)
                        // that the score table uses.
                        if(textId >= 237 && textId <= 249) {
                            label = GameCanvas.getText(j + 224) + label;
                        }
                        else if(textId == 211) {
                            String s = label;
                            // In compact layout these two toggles come from the in-memory flags
                            // soundEffectsOn and musicOn, not from saveData bytes 53 and 54.
                            if(GameCanvas.compactLayout) {
                                label = s + " " + GameCanvas.getText(GameCanvas.soundEffectsOn ? toggleTextId : toggleTextId + 1);
                            }
                            else {
                                label = s + " " + GameCanvas.getText((GameCanvas.saveData[53]) == 0 ? toggleTextId : (toggleTextId + 1));
                            }
                        }
                        else if(textId == 212) {
                            String s2 = label;
                            if(GameCanvas.compactLayout) {
                                label = s2 + " " + GameCanvas.getText(GameCanvas.musicOn ? toggleTextId : toggleTextId + 1);
                            }
                            else {
                                label = s2 + " " + GameCanvas.getText((GameCanvas.saveData[54]) == 0 ? toggleTextId : (toggleTextId + 1));
                            }
                        }
                        else if(textId == 213) {
                            label = label + " " + GameCanvas.getText((GameCanvas.saveData[51]) == 0 ? toggleTextId : (toggleTextId + 1));
                        }
                        else if(textId == 214) {
                            label = label + " " + GameCanvas.getText((GameCanvas.saveData[52]) == 0 ? toggleTextId : (toggleTextId + 1));
                        }
                        if(GameCanvas.mode == 18) {
                            if(i == GameCanvas.highlightIndex - GameCanvas.scrollOffset) {
                                byte[] offsetsX = { 0, 0, -1, -1 };
                                byte[] offsetsY = { 0, 0, -1, -2 };
                                // currentAFrames[18] indexes a 4-entry offset table, so it must stay in
                                // the range 0 to 3.
                                int frame = GameCanvas.sprites[6].currentAFrames[18];
                                GameCanvas.textRenderer.drawTitled(GameCanvas.screenGraphics, "" + label, listTop + 20 + i * 70 + offsetsY[frame]);
                                drawBadge(GameCanvas.screenGraphics, getProgress(j, GameCanvas.saveData[46]), 200, listTop + 20 + i * 70 + offsetsY[frame], false);
                            }
                            else {
                                GameCanvas.textRenderer.drawTitled(GameCanvas.screenGraphics, "" + label, listTop + 20 + i * 70);
                                drawBadge(GameCanvas.screenGraphics, getProgress(j, GameCanvas.saveData[46]), 200, listTop + 20 + i * 70, false);
                            }
                        }
                        else if(GameCanvas.mode == 8) {
                            drawBlendedPanel(GameCanvas.screenGraphics, 0, 90, 640, 180, 0xff071212, 0x71212);
                            GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + label, itemX, itemY - 43, 610, 3);
                        }
                        else if(GameCanvas.menuRevealTick >= j + GameCanvas.sprites[6].frameCount(13)) {
                            if(i == GameCanvas.highlightIndex - GameCanvas.scrollOffset) {
                                byte[] offsetsX = { 0, 0, -1, -1 };
                                byte[] offsetsY = { 0, 0, -1, -1 };
                                int frame;
                                // pendingDelay values above 1 choose the offset frame directly.
                                // pendingDelay - 2 must stay in 0 to 3 to index the 4-entry
                                // tables.
                                if(GameCanvas.pendingDelay > 1) {
                                    frame = GameCanvas.pendingDelay - 2;
                                }
                                else {
                                    frame = GameCanvas.sprites[6].currentAFrames[15];
                                }
                                GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + label, itemX + 80 + offsetsX[frame], itemY + offsetsY[frame], 610, 10);
                            }
                            else {
                                GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + label, itemX + 80, itemY, 610, 10);
                            }
                        }
                        if(entryAccessState(GameCanvas.baseIndex + j, 4) == 1) {
                            if(GameCanvas.menuRevealTick >= j + GameCanvas.sprites[6].frameCount(13)) {
                                GameCanvas.sprites[5].paint(GameCanvas.screenGraphics, 1, true, itemX + 80 + 15, itemY, 0, true);
                            }
                            if(GameCanvas.cursorIndex == j) {
                                // The description text sits 54 ids after the entry's own text. For
                                // example, text 211 has its description at 265. It is shown
                                // bottom-centre only for the entry under the cursor when that
                                // entry has state 1.
                                GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, getText(textId + 257 - 203), 320, 356, 610, 33);
                            }
                        }
                        // At most maxVisible rows are drawn. The scroll arrows below show whether
                        // more entries exist.
                        if(++i >= maxVisible) {
                            break;
                        }
                    }
                }
                if(GameCanvas.mode == 18) {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 14, false, 320, 312, 0, true);
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + getText(201 + (GameCanvas.saveData[46])), 320, 312, 610, 3);
                }
                if(GameCanvas.mode == 18) {
                    // In mode 18 both arrows appear together whenever the entries exceed the 3
                    // visible rows. Other modes show each arrow only when there is something to
                    // scroll to in that direction.
                    if(GameCanvas.stageOffset > maxVisible) {
                        GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 20, true, 320, listTop - 35, 0, true);
                        GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 21, true, 320, listTop + (maxVisible - 1) * 70 + 35 + 10, 0, true);
                    }
                }
                else {
                    if(GameCanvas.scrollOffset > 0) {
                        GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 20, true, 40, listTop - 6, 0, true);
                    }
                    if(GameCanvas.scrollOffset < GameCanvas.stageOffset - maxVisible) {
                        GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 21, true, 40, listTop + 327, 0, true);
                    }
                }
                break;
            }
            // Fade the backdrop in before the list is shown
            if((GameCanvas.fadeAlpha += 16) > 81) {
                GameCanvas.fadeAlpha = 81;
            }
            break;
        }
        case 1: {
            if(GameCanvas.mode == 1) {
                // Blinks the prompt on for 5 frames out of every 10.
                if(GameCanvas.frameCounter % 10 < 5 && GameCanvas.animStage < 3 && GameCanvas.animStage != 0) {
                    GameCanvas.textRenderer.setColorMode(0);
                    GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, getText(186), 320, 352, 33);
                }
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 4, false, 320, 338, 0, false);
            }
            return;
        }
        case 3: {
            int textId = readShort(GameCanvas.baseIndex);
            String text = getText(textId);
            int index = text.indexOf("x.x.x");
            if(index > 0) {
                // The 5-character placeholder "x.x.x" is replaced with the MIDlet-Version
                // application property.
                text = text.substring(0, index) + GloftSPC5.midlet.getAppProperty("MIDlet-Version") + text.substring(index + 5, text.length());
            }
            // The credits are clipped to the top 344 rows. The clip is restored right after the
            // text so the arrows can use the whole screen.
            GameCanvas.screenGraphics.setClip(0, 0, 640, 344);
            int textHeight = GameCanvas.textRenderer.measureHeight(text, 610);
            // The text starts at the bottom edge, scrolls up until it is fully above the top, then
            // wraps around. For example, a height of 500 repeats every 860 ticks of animCounter.
            GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, text, 320, 360 - GameCanvas.animCounter % (textHeight + 360), 610, 17);
            GameCanvas.screenGraphics.setClip(0, 0, 640, 360);
            // A held key shows the pressed frame of its arrow instead of the idle animation.
            if(KeyState.isHeld(2)) {
                GameCanvas.sprites[6].draw(GameCanvas.screenGraphics, 99, 600, 174, 0, 0, 0);
            }
            else {
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 34, true, 600, 174, 0, true);
            }
            if(KeyState.isHeld(8)) {
                GameCanvas.sprites[6].draw(GameCanvas.screenGraphics, 101, 600, 200, 0, 0, 0);
                break;
            }
            GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 35, true, 600, 200, 0, true);
            break;
        }
        case 5: {
            int row = 0;
            int textId = readShort(GameCanvas.baseIndex);
            String title = getText(textId);
            int titleHeight = GameCanvas.textRenderer.measureHeight(title, 610);
            // The title band is 4 px taller than the text and centred on y 70.
            int bandOffset = titleHeight / 2 + 2;
            int bandHeight = titleHeight + 4;
            drawStripedRect(GameCanvas.screenGraphics, 0, 70 - bandOffset, 640, bandHeight, 0x71212, 1, bandHeight, 0xd1e1e, 0);
            GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + title, 320, 65, 610, 17);
            GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + getText(201 + GameCanvas.difficulty), 320, 85, 610, 17);
            if(GameCanvas.menuItemCount != 0) {
                int maxRows = 6;
                GameCanvas.sprites[6].draw(GameCanvas.screenGraphics, 0, 385, 120, 0, 0, 0);
                for(int k = GameCanvas.scrollOffset; k < GameCanvas.menuItemCount; ++k) {
                    if((row & 0x1) == 0x0) {
                        drawStripedRect(GameCanvas.screenGraphics, 8, 130 + row * 28, 624, 25, 0xe2222, 1, 28, 0x1c4747, 0);
                    }
                    else {
                        drawStripedRect(GameCanvas.screenGraphics, 8, 130 + row * 28, 624, 25, 0x1c4747, 1, 28, 0xe2222, 0);
                    }
                    // Each stage has 10 bytes from offset 100, with a big-endian 16-bit score per
                    // difficulty. For example, stage 2 at difficulty 1 reads bytes 122 and 123,
                    // which gives a value from 0 to 65535.
                    int score = ((GameCanvas.saveData[100 + k * 10 + (GameCanvas.difficulty << 1)]) & 0xFF) << 8 | (GameCanvas.saveData[101 + k * 10 + (GameCanvas.difficulty << 1)]) & 0xFF;
                    String rowLabel = getText(k + 224);
                    // The collected count is stored in 9 bytes per difficulty starting at offset
                    // 55, one byte per stage.
                    String progress = "" + GameCanvas.saveData[55 + 9 * GameCanvas.difficulty + k] + "/" + GameCanvas.pickupsPerLevel[k];
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, rowLabel, 32, 131 + row * 28, 610, 20);
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, formatNumber(score, false), 260, 131 + row * 28, 610, 24);
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, progress, 400, 131 + row * 28, 610, 24);
                    drawBadge(GameCanvas.screenGraphics, getProgress(k, GameCanvas.difficulty), 320, 130 + row * 28, true);
                    if(++row >= maxRows) {
                        break;
                    }
                }
            }
            else {
                GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, getText(195), 320, 180, 610, 17);
            }
            if(GameCanvas.scrollOffset > 0) {
                if(KeyState.isHeld(2)) {
                    GameCanvas.sprites[6].draw(GameCanvas.screenGraphics, 99, 320, 125, 0, 0, 0);
                }
                else {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 34, true, 320, 125, 0, true);
                }
            }
            // The table shows 6 rows, so the down arrow appears only if more than 6 stages remain
            // past the scroll position.
            if(GameCanvas.scrollOffset < GameCanvas.stageOffset - 6) {
                if(KeyState.isHeld(8)) {
                    GameCanvas.sprites[6].draw(GameCanvas.screenGraphics, 101, 320, 297, 0, 0, 0);
                }
                else {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 35, true, 320, 297, 0, true);
                }
            }
            if(KeyState.isHeld(4)) {
                GameCanvas.sprites[6].draw(GameCanvas.screenGraphics, 110, 184, 88, 0, 0, 0);
            }
            else {
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 36, true, 184, 88, 0, true);
            }
            if(KeyState.isHeld(6)) {
                GameCanvas.sprites[6].draw(GameCanvas.screenGraphics, 111, 456, 88, 0, 0, 0);
            }
            else {
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 37, true, 456, 88, 0, true);
            }
            // Every menuItems record is 8 bytes. Byte 3 holds the left soft key in its high
            // nibble and the right soft key in its low nibble.
            byte softKeys = GameCanvas.menuItems[(GameCanvas.baseIndex << 3) + 3];
            drawSoftKeyLabels(softKeyTextId(((softKeys) & 0xF0) >> 4), softKeyTextId((softKeys) & 0xF), 2);
            return;
        }
        case 7: 
        case 8: 
        case 9: {
            int row = 0;
            int top;
            String message;
            if(GameCanvas.drawState == 8) {
                StringBuffer sb = new StringBuffer();
                message = sb.append(getText(289)).append(" ").append(getText(201 + (GameCanvas.saveData[47]))).toString();
                top = 180;
            }
            else {
                // State 7 places its message the same way the list layout does. States 8 and 9
                // centre on y 180 after the half-height adjustment below.
                top = ((GameCanvas.drawState == 9) ? 180 : (150 - Math.min(GameCanvas.stageOffset, 8) * 70 / 2));
                int textId = readShort(GameCanvas.baseIndex);
                message = getText(textId);
            }
            int messageHeight = GameCanvas.textRenderer.measureHeight(message, 610);
            if(GameCanvas.drawState == 8 || GameCanvas.drawState == 9) {
                top -= messageHeight >> 1;
            }
            int textY;
            // The text is drawn 10 px below top, and the band extends 2 px beyond half of the
            // message height on each side.
            int bandY = (textY = top + 10) - (messageHeight >> 1) - 2;
            int bandHeight = messageHeight + 4;
            drawStripedRect(GameCanvas.screenGraphics, 0, bandY, 640, bandHeight, 0x71212, 1, bandHeight, 0xd1e1e, 0);
            GameCanvas.textRenderer.setColorMode(0);
            GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + message, 320, textY, 610, 3);
            byte softKeys = GameCanvas.menuItems[(GameCanvas.baseIndex << 3) + 3];
            drawSoftKeyLabels(softKeyTextId(((softKeys) & 0xF0) >> 4), softKeyTextId((softKeys) & 0xF), 2);
            // States 8 and 9 are plain messages with no buttons.
            if(GameCanvas.drawState == 8 || GameCanvas.drawState == 9) {
                return;
            }
            int buttonsTop = top + (bandHeight + 70);
            // There are always exactly two buttons, labelled with texts 184 and 185.
            for(int l = 0; l < 2; ++l) {
                int buttonY = buttonsTop + 10 + row * 70;
                int buttonX = 320 - row * 10;
                if(row == GameCanvas.highlightIndex - GameCanvas.scrollOffset) {
                    if(GameCanvas.pendingDelay > 0) {
                        GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 16, true, buttonX, buttonY, 0, true);
                    }
                    else {
                        GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 15, false, buttonX, buttonY, 0, true);
                    }
                }
                else {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 14, true, buttonX, buttonY, 0, true);
                }
                if(row == GameCanvas.highlightIndex - GameCanvas.scrollOffset) {
                    byte[] offsetsX = { 0, 0, -1, -1 };
                    byte[] offsetsY = { 0, 0, -1, -1 };
                    int frame = GameCanvas.sprites[6].currentAFrames[15];
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, getText(l == 0 ? 184 : 185), buttonX + 80 + offsetsX[frame], buttonY + offsetsY[frame], 610, 10);
                }
                else {
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, getText(l == 0 ? 184 : 185), buttonX + 80, buttonY, 610, 10);
                }
                ++row;
            }
            return;
        }
        case 4: {
            int row = 0;
            int textId = readShort(GameCanvas.baseIndex);
            String text = getText(textId);
            // The text must contain a '|' (code 124). The part before it is the title and the part
            // after it is the scrolling body. Without the separator, substring throws
            // StringIndexOutOfBoundsException.
            int separator = text.indexOf(124);
            int titleHeight = GameCanvas.textRenderer.measureHeight(text.substring(0, separator), 610);
            int bandY = 57 - (titleHeight / 2 + 2);
            int bandHeight = titleHeight + 4;
            drawStripedRect(GameCanvas.screenGraphics, 0, bandY, 640, bandHeight, 0x71212, 1, bandHeight, 0xd1e1e, 0);
            GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + text.substring(0, separator), 320, 50, 610, 17);
            // Six stripes are drawn, or fewer once scrolled 6 or more lines down. For example, 9
            // lines scrolled to 6 give 3 stripes.
            for(int stripeCount = (GameCanvas.scrollOffset >= 6 && GameCanvas.menuItemCount - 6 < 6) ? (GameCanvas.menuItemCount - 6) : 6, s = 0; s < stripeCount; ++s) {
                if((row & 0x1) == 0x0) {
                    drawStripedRect(GameCanvas.screenGraphics, 4, 102 + row * 30, 632, 25, 0xe2222, 1, 30, 0x1c4747, 0);
                }
                else {
                    drawStripedRect(GameCanvas.screenGraphics, 4, 102 + row * 30, 632, 25, 0x1c4747, 1, 30, 0xe2222, 0);
                }
                ++row;
            }
            String body = text.substring(separator + 1);
            // The renderer is shared, so the leading is widened to 14 only for the body and then
            // set back to 3.
            GameCanvas.textRenderer.setLeading(14);
            GameCanvas.textRenderer.drawBlock(GameCanvas.screenGraphics, "" + body, 632, 106, 610, GameCanvas.scrollOffset, 6, -1, 24);
            GameCanvas.textRenderer.setLeading(3);
            if(GameCanvas.scrollOffset > 0) {
                if(KeyState.isHeld(2)) {
                    GameCanvas.sprites[6].draw(GameCanvas.screenGraphics, 99, 320, 98, 0, 0, 0);
                }
                else {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 34, true, 320, 98, 0, true);
                }
            }
            if(GameCanvas.scrollOffset < GameCanvas.stageOffset - 6) {
                if(KeyState.isHeld(8)) {
                    GameCanvas.sprites[6].draw(GameCanvas.screenGraphics, 101, 320, 283, 0, 0, 0);
                    break;
                }
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 35, true, 320, 283, 0, true);
            }
            break;
        }
        default: {
            return;
        }
        }
        // Soft key labels for the entry under the cursor
        byte softKeys = GameCanvas.menuItems[((GameCanvas.baseIndex + GameCanvas.cursorIndex) << 3) + 3];
        // An entry with access state 1 replaces its left soft key with label 182.
        if(entryAccessState(GameCanvas.baseIndex + GameCanvas.cursorIndex, 4) == 1) {
            drawSoftKeyLabels(182, softKeyTextId(softKeys & 0xF), 2);
            return;
        }
        drawSoftKeyLabels(softKeyTextId((softKeys & 0xF0) >> 4), softKeyTextId(softKeys & 0xF), 2);
    }
    private void updateScreen() {
        // While a deferred action is pending, this frame only advances its counter and reads no
        // keys.
        if (GameCanvas.pendingDelay > 0) {
            if (GameCanvas.pendingDelay >= 5) {
                GameCanvas.pendingDelay = 0;
                this.confirmSelection();
            } else {
                GameCanvas.pendingDelay++;
            }
            return;
        }
        switch (GameCanvas.drawState) {
            case 0:
            case 4:
            case 5: {
                if (GameCanvas.drawState == 5) {
                    if (isKeyDown(3)) {
                        // Adding 5 - 1 before % keeps the result non-negative, so 0 wraps to 4.
                        GameCanvas.difficulty = (GameCanvas.difficulty + 5 - 1) % 5;
                        resetCursor();
                    } else if (isKeyDown(4)) {
                        GameCanvas.difficulty = (GameCanvas.difficulty + 1) % 5;
                        resetCursor();
                    } else if (checkRepeatKey(1)) {
                        // Text pages scroll only when there are more than 6 lines. scrollOffset
                        // stays within [0, menuItemCount - 6].
                        if (GameCanvas.stageOffset > 6 && GameCanvas.scrollOffset > 0) {
                            --GameCanvas.scrollOffset;
                        }
                    } else if (checkRepeatKey(2) && GameCanvas.stageOffset > 6 && GameCanvas.scrollOffset < GameCanvas.menuItemCount - 6) {
                        ++GameCanvas.scrollOffset;
                    }
                } else if (GameCanvas.drawState == 4) {
                    if (checkRepeatKey(1)) {
                        if (GameCanvas.stageOffset > 6 && GameCanvas.scrollOffset > 0) {
                            --GameCanvas.scrollOffset;
                        }
                    } else if (checkRepeatKey(2) && GameCanvas.stageOffset > 6 && GameCanvas.scrollOffset < GameCanvas.menuItemCount - 6) {
                        ++GameCanvas.scrollOffset;
                    }
                } else if (GameCanvas.stageOffset > 1) {
                    if (checkRepeatKey(1)) {
                        this.moveCursor(-1);
                    } else if (checkRepeatKey(2)) {
                        this.moveCursor(1);
                    }
                }
                // Menu entries are 8-byte records in menuItems, and + binds tighter than <<, so
                // this reads byte 3 of entry (baseIndex + cursorIndex). A nibble of 11 in byte 3
                // turns a key off: the high nibble blocks keys 18/5, the low nibble blocks key 19.
                int softKeys = GameCanvas.menuItems[(GameCanvas.baseIndex + GameCanvas.cursorIndex << 3) + 3];
                if ((softKeys & 0xF0) >> 4 != 11 && (isKeyDown(18) || isKeyDown(5))) {
                    if (this.entryAccessState(GameCanvas.baseIndex + GameCanvas.cursorIndex, 4) == 1) {
                        return;
                    }
                } else {
                    if ((softKeys & 0xF) != 11 && isKeyDown(19)) {
                        // On baseIndex 39, back does not pop the history. It queues a command and
                        // switches to screen state 7.
                        if (GameCanvas.baseIndex == 39) {
                            if (GameCanvas.puzzleId > 0) {
                                queueMusic(7, -1, true);
                            } else if (GameCanvas.bonusMode) {
                                stopMusic();
                            } else {
                                queueMusic(SoundTable.levelMusic[GameCanvas.activeLevel], -1, true);
                            }
                            setScreenState(7);
                            GameCanvas.historyDepth = 0;
                        } else {
                            this.popScreen();
                        }
                        return;
                    }
                    break;
                }
                // Entering the delay defers the action. The counter goes from 1 to 5 over four
                // calls, and the fifth call runs confirmSelection. Input is ignored until then.
                GameCanvas.pendingDelay = 1;
                break;
            }
            case 9: {
                if (!isKeyDown(18) && !isKeyDown(5)) {
                    break;
                }
                GameCanvas.pendingDelay = 1;
                break;
            }
            case 8: {
                if (!isKeyDown(18)) {
                    break;
                }
                GameCanvas.pendingDelay = 1;
                break;
            }
            case 7: {
                if (checkRepeatKey(1)) {
                    this.moveCursor(-1);
                    return;
                }
                if (checkRepeatKey(2)) {
                    this.moveCursor(1);
                    return;
                }
                int softKeys = GameCanvas.menuItems[(GameCanvas.baseIndex << 3) + 3];
                // Mode 0 records whether the choice was made on the first entry. handleAction case
                // 0 reads this flag.
                if (GameCanvas.mode == 0) {
                    if ((isKeyDown(18) || isKeyDown(5)) && GameCanvas.cursorIndex == 0) {
                        soundMenuAccepted = true;
                    } else {
                        soundMenuAccepted = false;
                    }
                }
                if ((isKeyDown(18) || isKeyDown(5)) && GameCanvas.cursorIndex == 0) {
                    int action = GameCanvas.menuItems[(GameCanvas.baseIndex << 3) + 5];
                    this.handleAction(action);
                    // handleAction may switch to a drawState 6 screen, which runs its entry action
                    // at once.
                    if (GameCanvas.drawState == 6) {
                        this.runScreenEntry();
                    }
                    return;
                }
                // && binds tighter than ||: either the back key is enabled and pressed, or a
                // select key is pressed on the second choice.
                if ((softKeys & 0xF) != 11 && isKeyDown(19) || (isKeyDown(18) || isKeyDown(5)) && GameCanvas.cursorIndex == 1) {
                    if (GameCanvas.mode == 0) {
                        GameCanvas.pendingDelay = 1;
                    } else {
                        GameCanvas.popScreen();
                    }
                    clearSlots();
                    return;
                }
                break;
            }
            case 3: {
                if (isSlotActive(2)) {
                    GameCanvas.animCounter += 9;
                } else {
                    if (!isSlotActive(1)) {
                        GameCanvas.animCounter += 3;
                    }
                }
                int softKeys = GameCanvas.menuItems[(GameCanvas.baseIndex + GameCanvas.cursorIndex << 3) + 3];
                // Breaks unless an enabled key is pressed: the low nibble gates key 19 and the
                // high nibble gates key 18.
                if (((softKeys & 0xF) == 11 || !isKeyDown(19)) && ((softKeys & 0xF0) >> 4 == 11 || !isKeyDown(18))) break;
                GameCanvas.pendingDelay = 1;
                break;
            }
            case 1: {
                // Fixed-point (8.8) slide animation of the selection marker
                switch (GameCanvas.animStage) {
                    case 0: {
                        GameCanvas.animTick = 0;
                        // The values are 8.8 fixed point: 187648 >> 8 = 733 and 55552 >> 8 = 217.
                        // The marker moves -10922 / 256, about 42.7 px, per tick for up to 15
                        // ticks.
                        GameCanvas.animX = 187648;
                        GameCanvas.animY = 55552;
                        GameCanvas.animDX = -10922;
                        GameCanvas.animDY = 0;
                        GameCanvas.animStage = 1;
                        break;
                    }
                    case 1: {
                        GameCanvas.animX += GameCanvas.animDX;
                        GameCanvas.animY += GameCanvas.animDY;
                        ++GameCanvas.animTick;
                        if (isAnyKeyDown()) {
                            GameCanvas.animStage = 3;
                            GameCanvas.animTick = 0;
                            // Aims at (320, 28) over 6 ticks. Case 3 snaps to exactly 81920, 7168
                            // = (320, 28) after those 6 ticks, so rounding error never
                            // accumulates.
                            GameCanvas.animDX = (320 - (GameCanvas.animX >> 8) << 8) / 6;
                            GameCanvas.animDY = (28 - (GameCanvas.animY >> 8) << 8) / 6;
                            playEffect(20, 1, false);
                        }
                        if (GameCanvas.animTick < 15) break;
                        GameCanvas.animStage = 2;
                        break;
                    }
                    case 2: {
                        GameCanvas.animX = 23808;
                        GameCanvas.animY = 55552;
                        if (!isKeyDown(5)) break;
                        GameCanvas.animTick = 0;
                        GameCanvas.animDX = 9685;
                        GameCanvas.animDY = -8064;
                        GameCanvas.animStage = 3;
                        playEffect(20, 1, false);
                        break;
                    }
                    case 3: {
                        ++GameCanvas.animTick;
                        GameCanvas.animX += GameCanvas.animDX;
                        GameCanvas.animY += GameCanvas.animDY;
                        if (GameCanvas.animTick < 6) break;
                        GameCanvas.animX = 81920;
                        GameCanvas.animY = 7168;
                        GameCanvas.animStage = 4;
                        int action = GameCanvas.menuItems[(GameCanvas.baseIndex << 3) + 5];
                        this.handleAction(action);
                        if (GameCanvas.drawState == 6) {
                            this.runScreenEntry();
                        }
                        GameCanvas.animStage = 0;
                    }
                }
            }
        }
    }

    private static void handleAction(int action) {
        if (action == 30) {
            menuRevealTick = 673;
        } else {
            menuRevealTick = 0;
        }
        switch (mode) {
            case 6: {
                animPhase = instance.selectedRows[mode];
                // Initialises progress only when nothing has been saved yet. saveData[45] is
                // stored as level + 1, so any nonzero value marks a started game.
                if (GameCanvas.saveData[45] == 0) {
                    GameCanvas.activeLevel = 0;
                    GameCanvas.difficulty = animPhase;
                    GameCanvas.saveData[45] = (byte) (GameCanvas.activeLevel + 1);
                    GameCanvas.saveData[46] = (byte) GameCanvas.difficulty;
                    for (int i = 0; i < 10; ++i) {
                        GameCanvas.saveData[200 + i] = 0;
                    }
                    saveGame();
                    break;
                }
                break;
            }
            case 0: {
                if (soundMenuAccepted) {
                    musicOn = true;
                    soundEffectsOn = true;
                    queueMusic(11, -1, true);
                } else {
                    musicOn = false;
                    soundEffectsOn = false;
                }
                // On mode 0 the target is always forced to 1, whatever action was, including 30 and 31.
                // confirmSelection passes 31 here, so it still ends on mode 1.
                action = 1;
                break;
            }
            case 7: {
                hardMode = animPhase == 4 ? 1 : 0;
                GameCanvas.activeLevel = 0;
                GameCanvas.difficulty = animPhase;
                GameCanvas.saveData[45] = (byte) (GameCanvas.activeLevel + 1);
                GameCanvas.saveData[46] = (byte) GameCanvas.difficulty;
                saveGame();
                break;
            }
            case 18: {
                GameCanvas.activeLevel = instance.selectedRows[mode];
                // A saved difficulty of 4 loads as hardMode with difficulty 2.
                if (GameCanvas.saveData[46] == 4) {
                    hardMode = 1;
                    GameCanvas.difficulty = 2;
                    break;
                }
                hardMode = 0;
                GameCanvas.difficulty = GameCanvas.saveData[46];
                break;
            }
            case 17: {
                GameCanvas.activeLevel = 0;
                // A full reset zeroes bytes 0..209 but keeps 48, 51 and 52. It also keeps 53 and
                // 54 when they hold settings, which happens outside the compact layout.
                for (int i = 0; i < 210; ++i) {
                    if (compactLayout ? (i != 48 && i != 52 && i != 51) : (i != 48 && i != 52 && i != 51 && i != 53 && i != 54)) {
                        GameCanvas.saveData[i] = 0;
                    }
                }
                saveGame();
                break;
            }
        }
        // 30 means stay on this screen and flip the option under the cursor. 31 means go back. Any
        // other value pushes (mode, cursor) and opens screen action.
        if (action != 30) {
            if (action == 31) {
                popScreen();
            } else {
                // historyStack holds (mode, cursor) pairs at index historyDepth * 2.
                // runScreenEntry clears the history by setting historyDepth to 0.
                if (GameCanvas.historyDepth >= 0) {
                    GameCanvas.historyStack[GameCanvas.historyDepth << 1] = GameCanvas.mode;
                    GameCanvas.historyStack[(GameCanvas.historyDepth << 1) + 1] = GameCanvas.cursorIndex;
                    ++GameCanvas.historyDepth;
                }
                GameCanvas.mode = action;
                GameCanvas.cursorIndex = 0;
                if (action == 4) {
                    GameCanvas.lastSelected = 0;
                }
                loadScreenData();
                if (action == 13) {
                    GameCanvas.difficulty = 0;
                    resetCursor();
                } else if (action == 12) {
                    GameCanvas.scrollOffset = 0;
                    GameCanvas.highlightIndex = 0;
                    GameCanvas.cursorIndex = 0;
                    int textId = readShort(GameCanvas.baseIndex);
                    String text = getText(textId);
                    // renderText's result, minus one, becomes both stageOffset and menuItemCount.
                    // Those bound text scrolling in drawState 4 and 5.
                    GameCanvas.stageOffset = textRenderer.renderText(GameCanvas.screenGraphics, text, -1, -1, 610, -1, -1, 17, 3);
                    GameCanvas.stageOffset -= 1;
                    GameCanvas.menuItemCount = GameCanvas.stageOffset;
                }
            }
        } else if (compactLayout) {
            if (baseIndex + cursorIndex == 19 || baseIndex + cursorIndex == 49) {
                soundEffectsOn = !soundEffectsOn;
                if (soundEffectsOn) {
                    playEffect(20, 1, false);
                }
            } else if (baseIndex + cursorIndex == 20 || baseIndex + cursorIndex == 50) {
                musicOn = !musicOn;
                if (musicOn) {
                    if (baseIndex + cursorIndex == 20) {
                        queueMusic(11, -1, true);
                    } else {
                        // soundEffectsOn is swapped to true only for the playEffect call and then
                        // restored, so the effect plays while the stored flag stays as it was.
                        boolean savedEffectsOn = soundEffectsOn;
                        soundEffectsOn = musicOn;
                        playEffect(20, 1, false);
                        soundEffectsOn = savedEffectsOn;
                    }
                } else {
                    stopMusic();
                }
            } else if (baseIndex + cursorIndex == 21 || baseIndex + cursorIndex == 51) {
                // 1 - x flips between 0 and 1 only while the byte already holds 0 or 1.
                GameCanvas.saveData[51] = (byte) (1 - GameCanvas.saveData[51]);
                if (GameCanvas.saveData[51] != 0) {
                    GameCanvas.noticeMode = 0;
                }
                saveGame();
                loadScreenData();
            } else if (baseIndex + cursorIndex == 22 || baseIndex + cursorIndex == 52) {
                GameCanvas.saveData[52] = (byte) (1 - GameCanvas.saveData[52]);
                saveGame();
                loadScreenData();
            }
        } else if (baseIndex + cursorIndex == 19 || baseIndex + cursorIndex == 49) {
            GameCanvas.saveData[53] = (byte) (1 - GameCanvas.saveData[53]);
            saveGame();
            if (GameCanvas.saveData[53] == 0) {
                playEffect(20, 1, false);
            }
        } else if (baseIndex + cursorIndex == 20 || baseIndex + cursorIndex == 50) {
            GameCanvas.saveData[54] = (byte) (1 - GameCanvas.saveData[54]);
            saveGame();
            if (GameCanvas.saveData[54] == 0) {
                if (baseIndex + cursorIndex == 20) {
                    queueMusic(11, -1, true);
                } else {
                    // The same pattern in saved form: byte 53 is 0 only during playEffect and is
                    // then restored. In this layout, 0 counts as the enabled state (compare the
                    // check after the toggle of byte 53).
                    byte savedEffectsSetting = GameCanvas.saveData[53];
                    GameCanvas.saveData[53] = 0;
                    playEffect(20, 1, false);
                    GameCanvas.saveData[53] = savedEffectsSetting;
                }
            } else {
                stopMusic();
            }
        } else if (baseIndex + cursorIndex == 21 || baseIndex + cursorIndex == 51) {
            GameCanvas.saveData[51] = (byte) (1 - GameCanvas.saveData[51]);
            if (GameCanvas.saveData[51] != 0) {
                GameCanvas.noticeMode = 0;
            }
            saveGame();
        } else if (baseIndex + cursorIndex == 22 || baseIndex + cursorIndex == 52) {
            GameCanvas.saveData[52] = (byte) (1 - GameCanvas.saveData[52]);
            saveGame();
        }
    }

    private static void popScreen() {
        menuRevealTick = 0;
        // At depth 0 the counter is not decremented, so entry 0 is reread. This only makes sense
        // if entry 0 was written earlier.
        if (historyDepth > 0) {
            --GameCanvas.historyDepth;
        }
        GameCanvas.mode = historyStack[GameCanvas.historyDepth << 1];
        GameCanvas.cursorIndex = historyStack[1 + (GameCanvas.historyDepth << 1)];
        loadScreenData();
        // Going back to mode 11 while some entries are hidden resets the cursor, because the saved
        // index may point at a hidden row.
        if (GameCanvas.mode == 11 && GameCanvas.menuItemCount != GameCanvas.stageOffset) {
            GameCanvas.cursorIndex = 0;
            GameCanvas.highlightIndex = 0;
        }
    }

    private static void loadScreenData() {
        GameCanvas.drawState = menuRecords[(GameCanvas.mode << 2) + 1];
        GameCanvas.baseIndex = menuRecords[(GameCanvas.mode << 2) + 2];
        GameCanvas.menuItemCount = menuRecords[(GameCanvas.mode << 2) + 3];
        if (GameCanvas.drawState == 0 || GameCanvas.drawState == 7) {
            GameCanvas.highlightIndex = GameCanvas.cursorIndex;
            GameCanvas.stageOffset = GameCanvas.menuItemCount;
            // Hidden entries are not counted as visible items
            for (int i = 0; i < GameCanvas.menuItemCount; ++i) {
                if (entryAccessState(GameCanvas.baseIndex + i, 4) != 2) continue;
                --GameCanvas.stageOffset;
                if (i < GameCanvas.cursorIndex) {
                    --GameCanvas.highlightIndex;
                }
                // If the first entry is hidden, a cursor at 0 moves to 1. This assumes entry 1 is
                // visible.
                if (i == 0 && GameCanvas.cursorIndex == 0) {
                    ++GameCanvas.cursorIndex;
                }
            }
            if (GameCanvas.highlightIndex < 0) {
                GameCanvas.highlightIndex = 0;
            }
            if (GameCanvas.stageOffset > 8) {
                if (GameCanvas.cursorIndex >= 8) {
                    // Jumps to the page that holds the cursor. For example, cursor 11 gives
                    // scrollOffset (11 / 8) * 8 = 8 and highlight 3.
                    GameCanvas.scrollOffset = GameCanvas.cursorIndex / 8 << 3;
                    GameCanvas.highlightIndex = GameCanvas.cursorIndex % 8;
                }
            } else {
                GameCanvas.scrollOffset = 0;
            }
            // drawState 7 is a fixed two-choice dialog: cursor 0 runs the action, cursor 1 goes
            // back. It starts on index 1.
            if (GameCanvas.drawState == 7) {
                GameCanvas.scrollOffset = 0;
                GameCanvas.highlightIndex = 1;
                GameCanvas.cursorIndex = 1;
                GameCanvas.menuItemCount = (GameCanvas.stageOffset = 2);
            }
            if (GameCanvas.screenState != 8) {
                for (int i = 0; i < bobValues.length; ++i) {
                    GameCanvas.bobValues[i] = 0;
                }
                GameCanvas.bobValues[GameCanvas.cursorIndex] = 94;
                GameCanvas.animCounter = 1;
            }
        }
    }

    private static void moveCursor(int direction) {
        if (GameCanvas.menuItemCount <= 1) {
            return;
        }
        boolean entryVisible;
        // Page height is 8 rows, or 3 on mode 18. Scrolling only happens when the visible count
        // exceeds it.
        int pageRows = 8;
        if (GameCanvas.mode == 18) {
            pageRows = 3;
        }
        int highlightStep = direction;
        // highlightStep is the step applied to the visible highlight, not to the cursor. It wraps at the list
        // ends. For example, with stageOffset 5 and highlight 0, moving up gives highlightStep = 4, and (0 +
        // 5 + 4) % 5 = 4 is the last row.
        if (direction == -1 && GameCanvas.highlightIndex == 0) {
            highlightStep = GameCanvas.stageOffset - 1;
        } else if (direction == 1 && GameCanvas.highlightIndex == GameCanvas.stageOffset - 1) {
            highlightStep = -(GameCanvas.stageOffset - 1);
        }
        // Step over hidden entries, wrapping around the list
        do {
            entryVisible = true;
            if ((GameCanvas.cursorIndex += direction) >= GameCanvas.menuItemCount) {
                GameCanvas.cursorIndex = 0;
            }
            if (GameCanvas.cursorIndex < 0) {
                GameCanvas.cursorIndex = GameCanvas.menuItemCount - 1;
            }
            if (entryAccessState(GameCanvas.baseIndex + GameCanvas.cursorIndex, 4) != 2) continue;
            entryVisible = false;
        } while (!entryVisible);
        if (GameCanvas.stageOffset > pageRows) {
            if (GameCanvas.highlightIndex + 1 >= GameCanvas.scrollOffset + pageRows) {
                if (highlightStep == 1) {
                    ++GameCanvas.scrollOffset;
                    if (GameCanvas.scrollOffset > GameCanvas.stageOffset - pageRows) {
                        GameCanvas.scrollOffset = 0;
                    }
                } else if (highlightStep < 0 && GameCanvas.cursorIndex < GameCanvas.scrollOffset) {
                    GameCanvas.scrollOffset = GameCanvas.cursorIndex;
                }
            } else if (GameCanvas.highlightIndex - 1 < GameCanvas.scrollOffset) {
                if (highlightStep == -1) {
                    --GameCanvas.scrollOffset;
                    if (GameCanvas.scrollOffset < 0) {
                        GameCanvas.scrollOffset = GameCanvas.stageOffset - pageRows;
                    }
                } else if (highlightStep > 0 && GameCanvas.cursorIndex >= GameCanvas.scrollOffset + pageRows) {
                    GameCanvas.scrollOffset = GameCanvas.cursorIndex - pageRows + 1;
                }
            }
        }
        GameCanvas.highlightIndex = (GameCanvas.highlightIndex + GameCanvas.stageOffset + highlightStep) % GameCanvas.stageOffset;
        if (GameCanvas.screenState != 8) {
            GameCanvas.bobValues[GameCanvas.cursorIndex] = 94;
            GameCanvas.animCounter = 1;
        }
        sprites[6].rewind(15);
        sprites[6].rewind(18);
    }

    private void confirmSelection() {
        int action;
        // Byte 6 holds the alternative action, used when the rule in field 7 hides the normal one.
        // Otherwise byte 5 is used.
        if (entryAccessState(GameCanvas.baseIndex + GameCanvas.cursorIndex, 7) == 2) {
            action = GameCanvas.menuItems[(GameCanvas.baseIndex + GameCanvas.cursorIndex << 3) + 6];
        } else {
            action = GameCanvas.menuItems[(GameCanvas.baseIndex + GameCanvas.cursorIndex << 3) + 5];
        }
        if (GameCanvas.mode == 0) {
            GameCanvas.handleAction(31);
        } else {
            GameCanvas.handleAction(action);
        }
        // Entry 50 is excluded because its toggle already triggers the effect itself.
        if (GameCanvas.baseIndex + GameCanvas.cursorIndex != 50) {
            playEffect(20, 1, false);
        }
        if (GameCanvas.drawState == 6) {
            this.runScreenEntry();
        }
    }

    private static void resetCursor() {
        GameCanvas.scrollOffset = 0;
        GameCanvas.highlightIndex = 0;
        GameCanvas.cursorIndex = 0;
        // Item counts per difficulty are stored two bytes apart. For example, difficulty 0..4
        // reads bytes 190, 192, ..., 198.
        GameCanvas.menuItemCount = (GameCanvas.stageOffset = saveData[190 + (GameCanvas.difficulty << 1)]);
    }

    /**
     * Returns 0 when the entry is usable, 1 when it is shown but locked (key handling ignores it),
     * and 2 when it is hidden (it is skipped and not counted). Field ruleField of the entry's record
     * picks the rule. testFlagBit(32) unlocks rule types 0, 2, 3 and 4.
     */
    private static int entryAccessState(int entry, int ruleField) {
        if (GameCanvas.drawState == 7) {
            return 0;
        }
        if (GameCanvas.menuItems[(entry << 3) + ruleField] == 0) {
            if (testFlagBit(32)) {
                return 0;
            }
            if (GameCanvas.saveData[45] > 0) {
                return 0;
            }
            return 2;
        }
        if (GameCanvas.menuItems[(entry << 3) + ruleField] == 2) {
            if (testFlagBit(32)) {
                return 0;
            }
            // The entry's position in the list is compared with progress. For example, with
            // saveData[45] == 3, the entries at positions 0 to 2 are shown and later ones are
            // hidden.
            if (GameCanvas.saveData[45] > entry - GameCanvas.baseIndex) {
                return 0;
            }
            return 2;
        }
        if (GameCanvas.menuItems[(entry << 3) + ruleField] == 3) {
            if (testFlagBit(32)) {
                return 0;
            }
            if (GameCanvas.saveData[47] >= entry - GameCanvas.baseIndex) {
                return 0;
            }
            return 1;
        }
        if (GameCanvas.menuItems[(entry << 3) + ruleField] == 4) {
            if (testFlagBit(32)) {
                return 0;
            }
            if (GameCanvas.saveData[50] >= 26) {
                return 0;
            }
            return 1;
        }
        if (GameCanvas.menuItems[(entry << 3) + ruleField] == 5) {
            return 0;
        }
        if (GameCanvas.menuItems[(entry << 3) + ruleField] == 7) {
            return 2;
        }
        if (GameCanvas.menuItems[(entry << 3) + ruleField] == 6) {
            int i;
            boolean hasResettableData = false;
            for (i = 0; i < 210; ++i) {
                // This uses the same exclusion list as the reset in handleAction case 17. The two
                // lists must stay identical, or a type-6 entry could stay visible with nothing
                // left to reset.
                if (!(compactLayout ? (i != 48 && i != 52 && i != 51) : (i != 48 && i != 52 && i != 51 && i != 53 && i != 54)) || GameCanvas.saveData[i] == 0) continue;
                hasResettableData = true;
                break;
            }
            if (hasResettableData) {
                return 0;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Inputs 0 and 1 share one label. 2..10 map to 182 + labelCode. Any other input gets 182.
     */
    private static int softKeyTextId(int labelCode) {
        int textId;
        switch (labelCode) {
            case 0:
            case 1: {
                textId = 183;
                break;
            }
            case 2: {
                textId = 184;
                break;
            }
            case 3: {
                textId = 185;
                break;
            }
            case 4: {
                textId = 186;
                break;
            }
            case 5: {
                textId = 187;
                break;
            }
            case 6: {
                textId = 188;
                break;
            }
            case 7: {
                textId = 189;
                break;
            }
            case 8: {
                textId = 190;
                break;
            }
            case 9: {
                textId = 191;
                break;
            }
            case 10: {
                textId = 192;
                break;
            }
            default: {
                textId = 182;
            }
        }
        return textId;
    }

    private void runScreenEntry() {
        switch (GameCanvas.mode) {
            case 3: {
                setScreenState(2);
                break;
            }
            case 28: {
                if (Creature.player.isAlive()) {
                    recordStat(8);
                }
                setScreenState(7);
                GameCanvas.gameMode = 2;
                break;
            }
            case 27: {
                if (Creature.player.isAlive()) {
                    recordStat(8);
                }
                setScreenState(9);
                break;
            }
            case 2: {
                stopMusic();
                GameCanvas.cursorIndex = 0;
                GameCanvas.lastSelected = 0;
                setScreenState(4);
                break;
            }
            case 26: {
                int musicId = 0;
                if (GameCanvas.puzzleId > 0) {
                    musicId = 7;
                    queueMusic(musicId, -1, true);
                } else if (GameCanvas.bonusMode) {
                    musicId = Assets.bonusMusic[GameCanvas.activeLevel];
                    queueMusic(musicId, -1, true);
                } else {
                    musicId = SoundTable.levelMusic[GameCanvas.activeLevel];
                    queueMusic(musicId, -1, true);
                }
                GameCanvas.fullRedraw = true;
                Game.forceRedraw = true;
                GameCanvas.gameStarted = true;
                setScreenState(7);
                break;
            }
            case 29: {
                GameCanvas.animStage = 3;
                GameCanvas.animTick = 6;
                setScreenState(7);
                GameCanvas.gameMode = 4;
                GameCanvas.unloadProgress = 1;
                break;
            }
            case 9: {
                stopMusic();
                // The request is followed by a fixed 3-second sleep. Any exception is discarded,
                // and exitCode is set either way.
                try {
                    GloftSPC5.midlet.platformRequest(adUrl);
                    Thread.sleep(3000L);
                }
                catch (Exception exception) {}
                GameCanvas.exitCode = -1;
                break;
            }
        }
        // Every entry action clears the back history.
        historyDepth = 0;
    }

    /**
     * Only the elements are nulled. The outer array keeps its length, and a null array is ignored.
     */
    static void clearShortArrays(short[][] arrays) {
        if (arrays == null) {
            return;
        }
        for (int i = 0; i < arrays.length; ++i) {
            if (arrays[i] == null) continue;
            arrays[i] = null;
        }
    }

    private static void clearByteArrays(byte[][] arrays) {
        if (arrays == null) {
            return;
        }
        for (int i = 0; i < arrays.length; ++i) {
            if (arrays[i] == null) continue;
            arrays[i] = null;
        }
    }

    static void clearIntArrays(int[][] arrays) {
        if (arrays == null) {
            return;
        }
        for (int i = 0; i < arrays.length; ++i) {
            if (arrays[i] == null) continue;
            arrays[i] = null;
        }
    }

    static void clearAssetArrays(Creature[] assetArray) {
        if (assetArray == null) {
            return;
        }
        for (int i = 0; i < assetArray.length; ++i) {
            if (assetArray[i] == null) continue;
            assetArray[i] = null;
        }
    }

    static int randomInRange(int min, int max) {
        if (min == max) {
            return min;
        }
        if (max < min) {
            int oldMin = min;
            min = max;
            max = oldMin;
        }
        // Both bounds are inclusive. For example, (3, 5) gives 3 + r % 3, which is 3..5.
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    // Newton iteration on |value|, stops once the correction is within one
    static int integerSqrt(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            value = -value;
        }
        int root = value / 2;
        int correction;
        do {
            if (root == 0) {
                return 1;
            }
            correction = (value / root - root) / 2;
            root += correction;
        } while (correction > 1 || correction < -1);
        return root;
    }

    /**
     * useSine selects sine. Otherwise this is cosine, read as sinTable[90 - degrees]. Only indices 0..90 of
     * the table are read. For example, cos 120 gives -sinTable[30] and sin 210 gives
     * -sinTable[30].
     */
    static int sinDegrees(int degrees, boolean useSine) {
        int sign = 1;
        // ±360 itself skips the modulo but still folds correctly below.
        if (degrees > 360 || degrees < -360) {
            degrees %= 360;
        }
        if (degrees < 0) {
            degrees += 360;
        }
        if (useSine) {
            if (degrees > 180) {
                degrees -= 180;
                sign = -1;
            }
            if (degrees > 90) {
                degrees = 180 - degrees;
            }
            return sinTable[degrees] * sign;
        }
        if (degrees > 180) {
            degrees = 360 - degrees;
        }
        if (degrees > 90) {
            degrees = 180 - degrees;
            sign = -1;
        }
        return sinTable[90 - degrees] * sign;
    }

    // Angle in degrees found by scanning a 16.16 tangent table, then mapped to the quadrant
    static int atan2Degrees(int dx, int dy) {
        int xNegative = 0;
        int yNegative = 0;
        if (dx < 0) {
            dx = 0 - dx;
            xNegative = 1;
        }
        if (dy < 0) {
            dy = 0 - dy;
            yNegative = 1;
        }
        if (dx == 0) {
            if (yNegative == 1) {
                return 270;
            }
            return 90;
        }
        if (dy == 0) {
            if (xNegative == 1) {
                return 180;
            }
            return 0;
        }
        int tangent = (dy << 16) / dx;
        int angle = 1;
        // The scan stops at the first table entry above the ratio, giving 1..90 before quadrant
        // mapping.
        while (angle < 90 && tangent >= tanTable[angle]) {
            ++angle;
        }
        if (xNegative == 0) {
            if (yNegative == 0) {
                return angle;
            }
            return 360 - angle;
        }
        if (yNegative == 0) {
            return 180 - angle;
        }
        return 180 + angle;
    }

    public final void hideNotify() {
        // The hide work runs once until hiddenFlag is cleared. The sleep and the dirty mark run on
        // every call.
        boolean wasVisible = !hiddenFlag;
        if (!hiddenFlag) {
            hiddenFlag = true;
            SystemEvents.onHide();
        }
        if (wasVisible) {
            discardKeys();
            System.gc();
            // currentTrack is read before stopMusic, so trackToResume keeps the value from
            // before the flush.
            int interruptedMusic = currentTrack;
            stopMusic();
            trackToResume = interruptedMusic;
        }
        try {
            Thread.sleep(200L);
        }
        catch (Exception exception) {
        }
        dirty = true;
    }
    public final void showNotify() {
        redrawScenePending = true;
        boolean wasHidden = hiddenFlag;
        // In mode 5, only the stage and HUD refresh is requested; no audio or track is restored.
        if (mode == 5) {
            cursorIndex = 1;
            highlightIndex = 1;
            resumeClock();
            return;
        }
        resumeClock();
        if (wasHidden) {
            discardKeys();
            System.gc();
            // Tracks above 11 are not requeued. Tracks 8 and 9 get a count of 1, and every other
            // track gets -1.
            if (screenState == 7 && gameMode == 1) {
                // A pending resumeToEndMenu goes to the end menu instead of restoring music.
                if (quitPending) {
                    stopMusic();
                    setScreenState(8);
                    handleAction(19);
                } else if (trackToResume <= 11) {
                    if (trackToResume != 9 && trackToResume != 8) {
                        queueMusic(trackToResume, -1, true);
                    } else {
                        queueMusic(trackToResume, 1, true);
                    }
                }
            } else if (screenState != 8 && gameMode != 3 && trackToResume <= 11) {
                if (trackToResume != 9 && trackToResume != 8) {
                    queueMusic(trackToResume, -1, true);
                } else {
                    queueMusic(trackToResume, 1, true);
                }
            }
            if (mode == 20 || mode == 21 || mode == 22 || mode == 5 || mode == 17 || mode == 7) {
                cursorIndex = 1;
                highlightIndex = 1;
                menuRevealTick = 0;
                loadScreenData();
            }
        }
        // This forces the next frame to redraw.
        dirty = true;
    }

    // Maps the raw tile codes of layer 2 (32x32 tiles) to collision types; -1 outside the map
    static byte getTileType(int x, int y) {
        int cols = layerWidths[2];
        int rows = layerHeights[2];
        int col = x / 32;
        int row = y / 32;
        // Java division truncates toward zero, so x from -31 to -1 still gives column 0; the
        // explicit x >= 0 test is what rejects them. The same holds for y and row.
        if (col < cols && x >= 0) {
            if (row < rows && y >= 0) {
                // Only the low 8 bits of the stored short are kept. Codes 1, 7 and 11 become the
                // negative types that setTileArea writes back as 1 and 7, and an empty -1 reads as
                // 0.
                byte type = (byte) tileLayers[2][row * cols + col];
                switch (type) {
                    case -1:
                        type = 0;
                        break;
                    case 1:
                        type = -127;
                        break;
                    case 7:
                        type = -125;
                        break;
                    case 8:
                        type = 5;
                        break;
                    case 9:
                        type = 1;
                        break;
                    case 11:
                        type = -126;
                        break;
                    default:
                        break;
                }
                return type;
            }
            return -1;
        }
        return -1;
    }

    /**
     * rows and cols count tiles from the tile under (x, y). Type 64 adds the mark, 0 removes it,
     * -4 clears the other low bits, and -3 empties the tile. -125 and -127 write raw codes 7 and
     * 1, the reverse of getTileType. Any other type changes nothing, and zero rows or cols touch
     * no tile.
     */
    static void setTileArea(int x, int y, int rows, int cols, byte type) {
        int stride = layerWidths[2];
        int rowStart = (y / 32) * stride + x / 32;
        for (int row = 0; row < rows; row++) {
            int idx = rowStart;
            for (int col = 0; col < cols; col++) {
                if (type == 64) {
                    // Empty tiles hold -1, and -1 | 0x40 is still -1, so an empty tile is set to 0
                    // first or the mark would be lost.
                    if (tileLayers[2][idx] == -1) {
                        tileLayers[2][idx] = 0;
                    }
                    tileLayers[2][idx] |= type;
                } else if (type == 0 && tileLayers[2][idx] != -1) {
                    tileLayers[2][idx] &= ~0x40;
                    // A tile left with no bits is turned back into -1, so -1 stays the only value
                    // meaning empty.
                    if (tileLayers[2][idx] == 0) {
                        tileLayers[2][idx] = -1;
                    }
                } else if (type == -3 && tileLayers[2][idx] != -1) {
                    tileLayers[2][idx] = -1;
                } else if (type == -125 && tileLayers[2][idx] != 7) {
                    tileLayers[2][idx] = 7;
                } else if (type == -127 && tileLayers[2][idx] != 1) {
                    tileLayers[2][idx] = 1;
                } else if (type == -4 && tileLayers[2][idx] != -1) {
                    // 0x7e keeps bits 1 to 6, so bit 0 and the 0x80 bit are cleared while a 0x40
                    // mark survives. For example, 0x41 becomes 0x40.
                    tileLayers[2][idx] &= 0x7e;
                    if (tileLayers[2][idx] == 0) {
                        tileLayers[2][idx] = -1;
                    }
                }
                idx++;
            }
            rowStart += stride;
        }
    }

    // Clears the 0x40 mark from every tile of layer 2
    static void clearTileMarks() {
        for (int i = tileLayers[2].length - 1; i >= 0; i--) {
            if (tileLayers[2][i] != -1) {
                tileLayers[2][i] &= ~0x40;
                if (tileLayers[2][i] == 0) {
                    tileLayers[2][i] = -1;
                }
            }
        }
    }

    private void drawFrame() {
        // Landscape only: show a rotate-device notice while held upright
        if (getWidth() < getHeight()) {
            // This returns before the state machine, the music and endFrame, so nothing advances
            // while the device is upright.
            wasPortrait = true;
            String line1 = "\u8be5\u6e38\u620f\u4e0d\u652f\u6301\u4ee5\u7ad6\u5c4f\u6a21\u5f0f\u8fd0\u884c\u3002";
            String line2 = "\u8bf7\u5c06\u60a8\u7684\u624b\u673a\u8f6c\u56de\u6a2a\u5c4f\u6a21\u5f0f\u3002";
            int width = getWidth();
            int height = getHeight();
            canvasGraphics.setClip(0, 0, width, height);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, width, height);
            canvasGraphics.setColor(16777215);
            int centerX = width >> 1;
            int centerY = height >> 1;
            canvasGraphics.drawString(line1, centerX, centerY - 75, 17);
            canvasGraphics.drawString(line2, centerX, centerY - 45, 17);
            return;
        }
        // On the first landscape frame after the notice, the hideNotify and showNotify pair runs
        // once to restore audio and the screen.
        if (wasPortrait) {
            wasPortrait = false;
            hideNotify();
            showNotify();
        }

        // Accumulate play time, capped
        if (screenState == 7 && gameMode == 1 && (!(stageStep >= 0 && stageIndex >= 0) || !playerScripted) && !dialogActive
                && !paused && noticeMode == 0) {
            elapsedMillis += (long) frameDeltaMs;
            // 5,999,000 ms is 99 minutes 59 seconds.
            if (elapsedMillis > 5999000L) {
                elapsedMillis = 5999000L;
            }
        }

        Graphics g = canvasGraphics;
        screenGraphics = g;

        if (testFlagBit(16)) {
            timingCount = 0;
        }

        // A Throwable from any state, including the one thrown for an unknown state, only ends
        // that state's work for this frame. The music block and endFrame still run.
        try {
            switch (screenState) {
                case 0:
                    runLoadStep();
                    dirty = true;
                    break;

                case 1:
                    // sprites[4] is the splash animation from state 16. It is released once
                    // loading starts.
                    if (sprites[4] != null) {
                        activeSprite = null;
                        sprites[4].release();
                        sprites[4] = null;
                        iconImage = null;
                    }

                    runLoadStep();
                    loadProgress++;
                    break;

                case 2:
                    if (exitImage == null) {
                        stopMusic();

                        unloadProgress = 1;

                        // unloadStep is called repeatedly until it reports completion, so all
                        // resources are freed before the exit image loads.
                        while (!unloadStep()) {
                        }

                        if (background != null) {
                            background = null;
                        }

                        if (iconImage != null) {
                            iconImage = null;
                        }

                        for (int i = 0; i < sprites.length; i++) {
                            if (sprites[i] != null) {
                                sprites[i].release();
                                sprites[i] = null;
                            }
                        }

                        try {
                            exitImage = Image.createImage("/newexit.png");
                        } catch (Exception e) {
                        }
                    }

                    screenGraphics.drawImage(exitImage, 320, 180, 3);
                    canvasGraphics.setColor(65280);
                    canvasGraphics.drawRect(34, 305, 108, 53);
                    canvasGraphics.drawRect(532 - 31, 305, 108, 53);

                    // The red outline is drawn over the green one while the pointer hovers.
                    if (input.isPointerOver(34, 305, 108, 53)) {
                        canvasGraphics.setColor(16711680);
                        canvasGraphics.drawRect(34, 305, 108, 53);
                    }

                    if (input.isPointerOver(532 - 31, 305, 108, 53)) {
                        canvasGraphics.setColor(16711680);
                        canvasGraphics.drawRect(532 - 31, 305, 108, 53);
                    }

                    if (input.wasTapped(532 - 31, 305, 108, 53)) {
                        exitCode = -1;
                    }

                    // The left box opens adUrl and waits 3 seconds before the exit code is set.
                    if (input.wasTapped(34, 305, 108, 53)) {
                        try {
                            GloftSPC5.midlet.platformRequest(adUrl);
                            Thread.sleep(3000L);
                        } catch (Exception e) {
                        }

                        exitCode = -1;
                    }
                    break;

                case 3:
                    updateMenu();
                    break;

                case 4:
                    if (background != null) {
                        background = null;
                    }

                    releaseMiniBuffer();
                    discardKeys();
                    // The offscreen buffer and background are dropped before the level reset, then
                    // loading begins in state 6.
                    resetLevel();
                    setScreenState(6);
                    break;

                case 6: {
                    stopMusic();
                    runLoadStep();

                    boolean loadFinished = loadDone;
                    loadProgress = phaseStep;

                    if (loadFinished) {
                        drawLoadingScreen();
                    }

                    // Progress is half of phaseStep, so a phaseStep of 200 shows 100%.
                    int pct = loadProgress >> 1;

                    if (dirty) {
                        drawLoadingScreen();
                    }

                    int levelIndex = mapLevelIndex(activeLevel);
                    screenGraphics.setColor(463378);
                    screenGraphics.fillRect(0, 51, 640, 195);
                    screenGraphics.setClip(0, 25, 640, 90);

                    int height = font.measureHeight(getText(levelIndex + 276), 640 - 20);
                    font.drawLines(screenGraphics, getText(levelIndex + 276), 320, 115 - animCounter, 640 - 20, 17);

                    // The scrolling text moves one pixel every third frame. It wraps once it has
                    // moved past its own height plus the 90-pixel clip.
                    if (storyScrollDelay < 2) {
                        storyScrollDelay++;
                    } else {
                        animCounter++;
                        storyScrollDelay = 0;
                    }

                    if (animCounter > height + 90) {
                        animCounter = 0;
                    }

                    // 463378 is 0x071212, and -16313838 is 0xFF071212, the same colour with a full
                    // alpha byte.
                    drawBlendedPanel(screenGraphics, 0, 25, 640, 28, -16313838, 463378);
                    drawBlendedPanel(screenGraphics, 0, 87, 640, 28, 463378, -16313838);
                    screenGraphics.setClip(0, 51, 640, 195);

                    int leftAnim = 40;
                    int rightAnim = 6;
                    boolean mirror = true;

                    // The characters slide in by 12 pixels per frame until they reach 320. They
                    // hold there with a speech bubble that changes at 50%, then slide out by 13
                    // pixels per frame from 70% on.
                    if (sprites != null && sprites[9] != null && sprites[10] != null && screenState != 4) {
                        if (pct < 1) {
                        } else if (pct < 31) {
                            leftAnim = 40;
                            mirror = true;
                            rightAnim = 6;

                            if (loadingCharX > 320) {
                                loadingCharX -= 12;
                            } else {
                                leftAnim = 54;
                                mirror = false;
                                rightAnim = 12;
                                loadingCharX = 320;

                                if (pct < 50) {
                                    drawBubble(screenGraphics, 97 + (bubblePair << 1), loadingCharX + 40, 150, 0, 0);
                                } else {
                                    drawBubble(screenGraphics, 97 + (bubblePair << 1) + 1, loadingCharX - 40, 150, 0, 0);
                                }
                            }
                        } else if (pct < 70) {
                            leftAnim = 54;
                            mirror = false;
                            rightAnim = 12;
                            loadingCharX = 320;

                            if (pct < 50) {
                                drawBubble(screenGraphics, 97 + (bubblePair << 1), loadingCharX + 40, 150, 0, 0);
                            } else {
                                drawBubble(screenGraphics, 97 + (bubblePair << 1) + 1, loadingCharX - 40, 150, 0, 0);
                            }
                        } else {
                            leftAnim = 40;
                            mirror = true;
                            rightAnim = 6;

                            if (loadingCharX > -320) {
                                loadingCharX -= 13;
                            }
                        }

                        sprites[9].draw(screenGraphics, leftAnim, true, loadingCharX - 40, 245, mirror ? 1 : 0, 0, 0);
                        sprites[10].draw(screenGraphics, rightAnim, true, loadingCharX + 40, 245, 1, 0, 0);
                    }

                    if (pct < 100) {
                        screenGraphics.setClip(470, 275, 170, 77);
                        screenGraphics.setColor(463378);
                        screenGraphics.fillRect(470, 275, 170, 77);
                        font.drawLines(screenGraphics, pct + "%", 640 - 40, 287, 640, 10);

                        if (sprites != null && sprites[2] != null) {
                            // The loading animation frame is scaled to the percentage. With 11
                            // frames at 50%, frame (10 * 50) / 100 = 5 is shown.
                            int frame = (sprites[2].frameCount(0) - 1) * pct / 100;
                            sprites[2].paint(screenGraphics, 0, frame, 470 + 50, 287 + 23, 0, 0, 0);
                            sprites[2].update(1);
                        }
                    }

                    // Once loadDone is set, a game key press starts play in state 7 with game
                    // mode 1. Until then a prompt blinks for 5 of every 10 frameCounter values.
                    if (loadFinished) {
                        if (isAnyKeyDown()) {
                            animPhase = 0;
                            loadingCharX = 0;
                            clearStats();
                            recordStat(9);
                            setScreenState(7);
                            gameMode = 1;
                            break;
                        }

                        screenGraphics.setClip(0, 0, 640, 360);

                        if (frameCounter % 10 < 5) {
                            font.drawLines(g, getText(260), 320, 355, 640, 0x21);
                        }

                        sprites[2].draw(screenGraphics, 1, false, 470 + 50, 287 + 23, 0, 0, 0);
                    }
                    break;
                }

                case 7:
                    drawFrame(g);
                    break;

                case 8:
                    updateMenu();
                    break;

                case 9:
                    discardKeys();
                    Creature.restoreAll();

                    for (int j = 0; j < effectCount; j++) {
                        clearEffect(j);
                    }

                    // Event flags 0 to effectCount-1 are cleared and the level music is queued to
                    // repeat forever.
                    queueMusic(SoundTable.levelMusic[activeLevel], -1, true);
                    break;

                case 10:
                    break;

                case 12: {
                    screenGraphics.setClip(0, 0, 640, 360);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 640, 360);
                    boolean done;

                    // The icon and string 0 show for 50 frames, then string 2 shows until the
                    // timer reaches 100.
                    if (introTimer < 50) {
                        screenGraphics.drawImage(iconImage, 320 + 2, 150, 3);
                        textRenderer.setColorMode(0);
                        textRenderer.drawLines(screenGraphics, getText(0), 320, 232, 640, 0x3);
                        introTimer++;
                        done = false;
                    } else if (introTimer >= 100) {
                        done = true;
                    } else {
                        textRenderer.drawLines(screenGraphics, getText(2), 320, 180, 480, 0x3);
                        introTimer++;
                        done = false;
                    }

                    if (done) {
                        introTimer = 0;
                        iconImage = null;

                        // Track 11 is queued only when compactLayout is off.
                        if (!compactLayout) {
                            queueMusic(11, -1, true);
                        }

                        Thread.sleep(3000L);
                        setScreenState(3);
                    }
                    break;
                }

                case 13:
                    updateMenu();
                    break;

                case 15: {

                    if (askSoundImage == null) {
                        try {
                            askSoundImage = Image.createImage("/newasksound.png");
                        } catch (Exception e) {
                        }
                    }

                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 640, 360);

                    // The timer rises by 2 per frame while below 25, so only the image, clipped
                    // above the buttons at y 302, shows for 13 frames. The buttons appear on the
                    // 14th frame.
                    if (askSoundTimer < 25) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 640, 360);
                        screenGraphics.setClip(0, 0, 640, 294);
                        screenGraphics.drawImage(askSoundImage, 320, 180, 0x3);
                        askSoundTimer++;
                    } else {
                        screenGraphics.setClip(0, 0, 640, 360);
                        screenGraphics.drawImage(askSoundImage, 320, 180, 0x3);
                        screenGraphics.setColor(65280);
                        screenGraphics.drawRect(0, 302, 108, 57);
                        screenGraphics.drawRect(531, 302, 108, 57);

                        if (input.isPointerOver(0, 302, 108, 57)) {
                            screenGraphics.setColor(16711680);
                            screenGraphics.drawRect(0, 302, 108, 57);
                        }

                        if (input.isPointerOver(531, 302, 108, 57)) {
                            screenGraphics.setColor(16711680);
                            screenGraphics.drawRect(531, 302, 108, 57);
                        }

                        // The right box continues without sound. The left box first prepares the
                        // MIDI player.
                        if (input.wasTapped(531, 302, 108, 57)) {
                            soundAccepted = false;
                            setScreenState(16);
                        } else if (input.wasTapped(0, 302, 108, 57)) {
                            try {
                                musicPlayer = Manager.createPlayer("is".getClass().getResourceAsStream("/sound.mid"), "audio/midi");
                                musicPlayer.realize();
                                musicPlayer.prefetch();
                            } catch (Exception e) {
                            }

                            soundAccepted = true;
                            setScreenState(16);
                        }
                    }

                    askSoundTimer++;
                    break;
                }

                case 16: {

                    // A non-null askSoundImage marks the first frame here. After that, splashFrames
                    // serves as a frame countdown for the sprites[4] animation.
                    if (askSoundImage != null) {
                        askSoundImage = null;

                        if (musicPlayer != null && soundAccepted) {
                            try {
                                musicPlayer.start();
                            } catch (Exception e) {
                            }
                        }

                        activeSprite = sprites[4];

                        // The countdown is the sum of frame durations of animation 0. For example,
                        // three frames of 10 give 30 frames before state 1.
                        for (int i = 0; i < activeSprite.frameCount(0); i++) {
                            splashFrames += activeSprite.frameDuration(0, i);
                        }

                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 640, 360);
                    }

                    if (splashFrames > 0) {
                        activeSprite.draw(screenGraphics, 0, true, 320, 180, 0, 0, 0);
                    } else {
                        setScreenState(1);
                    }

                    splashFrames--;
                    break;
                }

                default:
                    throw new Exception("Illegal Game State: " + screenState);
            }
        } catch (Throwable t) {
        }

        // Restart or switch the background music when needed
        try {
            if (hiddenFlag) {
                stopMusic();
            } else if (trackRequested || !ResourceLoader.isPlaying(0)) {
                trackRequested = false;
                boolean restart = false;
                int previousTrack = currentTrack;

                if (stopRequested) {
                    stopRequested = false;
                    stopMusic();
                }

                // Only tracks 0 to 11 are played. A loop count of -1 replays the same track
                // forever, a count above 1 replays it and counts down, and anything else leaves
                // requestedTrack at -1 so nothing restarts.
                if (currentTrack >= 0 && currentTrack <= 11) {
                    if (trackLoops == -1) {
                        requestedTrack = currentTrack;
                        restart = true;
                    } else if (trackLoops > 1) {
                        trackLoops--;
                        requestedTrack = currentTrack;
                        restart = true;
                    } else {
                        requestedTrack = -1;
                    }
                }

                boolean jingleEnded = false;

                // This finds out whether the track that just ended is a jingle other than the
                // current level's music.
                for (int i = SoundTable.jingles.length - 1; i >= 0; i--) {
                    if (SoundTable.jingles[i] == previousTrack
                            && SoundTable.jingles[i] != SoundTable.levelMusic[activeLevel]) {
                        jingleEnded = true;
                        break;
                    }
                }

                // A jingle marked to repeat forever is not replayed outside bonus mode; the level
                // music is queued in its place.
                if (jingleEnded && requestedTrack == previousTrack && trackLoops == -1 && !bonusMode) {
                    queueMusic(SoundTable.levelMusic[activeLevel], -1, true);
                } else if (requestedTrack >= 0 && (restart || requestedTrack != currentTrack)) {
                    try {
                        ResourceLoader.prepare(requestedTrack);
                        ResourceLoader.load(requestedTrack);
                        ResourceLoader.play(0, requestedTrack, 1, 100, 0);
                    } catch (Exception e) {
                    }

                    currentTrack = requestedTrack;
                    requestedTrack = -1;
                }
            }
        } catch (Throwable t) {
        }

        if (testFlagBit(16)) {
            // frameDeltaMs is raised to 1 so the FPS division cannot divide by zero. For example,
            // 40 ms shows 25.
            if (frameDeltaMs == 0) {
                frameDeltaMs++;
            }

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 30, 18);
            screenGraphics.setColor(0xff8000);
            screenGraphics.drawString("" + 1000 / frameDeltaMs, 1, 0, 0x14);
        }

        // endFrame runs after every landscape frame, even when a state threw.
        input.endFrame();
    }

    /**
     * This returns the first stage whose first id equals objectId, or -1.
     */
    static int findStageIndex(int objectId) {
        for (int j = 0; j < actorCount; j++) {
            if (actorSpriteIds[j][0] == objectId) {
                return j;
            }
        }

        return -1;
    }

    static void loadStage() {
        Creature.applyGroup(actorSpriteIds[stageIndex], actorGroups[stageIndex]);
        int playerFrame = Creature.player.objectIndex;
        short[] ids = actorSpriteIds[stageIndex];
        boolean found = false;

        for (int j = 0; j < ids.length; j++) {
            if (playerFrame == ids[j]) {
                found = true;
                break;
            }
        }

        // playerScripted is set only when the player's frame is among this stage's ids.
        playerScripted = found;
        stageSkip = 0;
        finishedFlag = false;
    }

    /**
     * Setting stageIndex to -1 marks that no stage is running, and updateStage then does nothing.
     */
    static void unloadStage(boolean silent) {
        Creature.resetGroup(actorSpriteIds[stageIndex], actorGroups[stageIndex], silent);
        stageStep = -1;
        stageIndex = -1;
        stageOwner = -1;
    }

    static void resetStage() {
        finishedFlag = true;
        unloadStage(false);
    }

    /**
     * A stageStep of -1 means the stage is not loaded yet. The first call loads it and later calls
     * update it.
     */
    private static void updateStage(int viewX, int viewY) {
        if (stageIndex >= 0) {
            int prevColumnIndex = stageIndex;

            if (stageStep >= 0) {
                Creature.updateActiveInStage(viewX, viewY,
                                     actorSpriteIds[stageIndex], actorGroups[stageIndex]);
            } else {
                loadStage();
            }

            // If the update switched or ended the stage, this call does not advance it.
            if (prevColumnIndex == stageIndex) {
                stageStep++;

                // With actorIds 3, stageStep goes from 0 to 3 across three update calls and then the
                // stage unloads.
                if (stageStep >= actorIds[stageIndex]) {
                    unloadStage(false);
                }
            }
        }
    }

    private static boolean containsValue(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return true;
            }
        }

        return false;
    }

    static String lookupText(int index) {
        return getText(index);
    }

    /**
     * Each slot has a text bank of 2^bankShift entries after bank 0. With a shift of 8 and slot 0,
     * the offset is 256.
     */
    static String getLevelText(int messageIndex) {
        return getText(messageIndex + (mapLevelIndex(activeLevel) + 1) * (1 << TextTable.bankShift));
    }
    private static int scaleBase;
    private static int meterStep;

    /**
     * Levels 0 to 2 map to themselves, 3 to 7 map to 5 to 9, 8 maps to 12, and anything above 8
     * maps to level + 2.
     */
    static int mapLevelIndex(int level) {
        return (level == 8) ? 12 : ((level >= 3) ? (level + 2) : level);
    }

    private static void drawBubble(Graphics g, int textId, int anchorX, int lastMenuMode, int anchorHeight, int style) {
        String text = getText(textId);
        // Texts of 60 characters or more wrap at 146 instead of 160.
        int wrapWidth = (text.length() < 60) ? 160 : 146;
        int height = smallFont.measureHeight(text, wrapWidth) + 2 + 8;
        int width = BitmapFont.identity(wrapWidth) + 2 + 12;
        if (width < 80) {
            width = 80;
        }
        boolean below = false;
        int left;
        // The bubble is centred on the anchor, then clamped so the box plus its 2-pixel margin
        // stays between x 0 and 640.
        if ((left = anchorX - (width >> 1)) < 0) {
            left = 0;
        } else if (left + width + 2 > 640) {
            left = 640 - width - 2;
        }
        int top;
        int tailX;
        // A bubble that would start above y 8 flips below the anchor. One that would run past y
        // 360 is not drawn at all.
        if ((top = lastMenuMode - height - 18) < 8) {
            top = lastMenuMode + anchorHeight + 18;
            below = true;
        } else if (top + height > 360) {
            return;
        }
        // The fill is grey unless style is 0. Style 0 is white and is the only style given a tail.
        int fillColor = 8421504;
        if (style == 0) {
            fillColor = 16777215;
        }
        g.setColor(fillColor);
        g.fillRoundRect(left, top, width, height, 5, 5);
        g.setColor(0);
        g.drawRoundRect(left, top, width, height, 5, 5);
        smallFont.setColorMode(0);
        smallFont.drawLines(g, text, left + (width >> 1) - 5, top + (height >> 1) + 4, wrapWidth, 3);
        // Triangular tail towards the anchor, on the side nearer the screen centre
        if (style == 0) {
            if (left + (width >> 1) < 320) {
                // The tail's vertical edge stays at least 12 pixels inside the left corner, and
                // its 18-pixel base runs rightward.
                if ((tailX = anchorX) < left + 12) {
                    tailX = left + 12;
                }
                final int baseX = tailX + 18;
                int baseY;
                int tipY;
                if (!below) {
                    baseY = top + height;
                    tipY = top + height + 18;
                } else {
                    baseY = top;
                    tipY = top - 18;
                }
                g.setColor(fillColor);
                g.fillTriangle(tailX, baseY, baseX, baseY, tailX, tipY);
                g.setColor(0);
                g.drawLine(tailX, baseY, tailX, tipY);
                g.drawLine(baseX, baseY, tailX, tipY);
            } else {
                // The same applies here, mirrored: the edge stays 12 pixels inside the right
                // corner and the base runs leftward.
                if ((tailX = anchorX) > left + width - 12) {
                    tailX = left + width - 12;
                }
                final int baseX = tailX - 18;
                int baseY;
                int tipY;
                if (!below) {
                    baseY = top + height;
                    tipY = top + height + 18;
                } else {
                    baseY = top;
                    tipY = top - 18;
                }
                g.setColor(fillColor);
                g.fillTriangle(tailX, baseY, baseX, baseY, tailX, tipY);
                g.setColor(0);
                g.drawLine(tailX, baseY, tailX, tipY);
                g.drawLine(baseX, baseY, tailX, tipY);
            }
        }
    }

    private static void drawDialog(Graphics g, int textId, int creatureIndex, int frame) {
        // Nothing is drawn on screen state 8, or on state 7 in game mode 4.
        if (screenState == 8) {
            return;
        }
        if ((screenState == 7) && (gameMode == 4)) {
            return;
        }
        g.setClip(0, 0, 640, 360);
        final String text = getText(textId);
        font.setLeading(1);
        int wrapWidth = 400;
        int halfHeight = font.measureHeight(text, 400) / 2 + 7;
        int textX = 49;
        // creatureIndex -1 means no portrait. The text then narrows to 220 and moves right to x
        // 210.
        if (creatureIndex == -1) {
            wrapWidth = 220;
            halfHeight = font.measureHeight(text, 220) / 2 + 7;
            textX = 210;
        }
        drawBanner(g, 180, halfHeight, true);
        if (creatureIndex > -1) {
            Creature.objects[creatureIndex].sprite.draw(g, frame - 1, true, 24, 180, 0, 0, 0);
        }
        font.setColorMode(0);
        // Drawing errors are swallowed so the prompt icon below is still drawn.
        try {
            font.drawLines(g, text, textX, 180, wrapWidth, 6);
        } catch (Exception ex) {}
        sprites[13].draw(g, 76, true, 620, 180 + halfHeight - 1, 0, 0, 0);
    }

    private static void drawNeedleGauge(Graphics g) {
        int frame = 0;
        int anim;
        // Below phase 145 the needle angle grows 3 per call. This method only resets animPhase and
        // never advances it.
        if (animPhase < 145) {
            anim = (animOffset += 3) - 30;
            frame = (anim + 10) / 20;
            anim = 0;
        } else if (animPhase < 155) {
            anim = 43;
            // animPhase % 4 / 3 is 1 only when the phase is 3 mod 4, so the frame steps up once
            // every fourth phase.
            frame = (animOffset - 30 + 10) / 10 + animPhase % 4 / 3;
        } else if (animPhase < 160) {
            anim = 43;
            frame = (animOffset - 30 + 10) / 10;
        } else {
            // From phase 160 the cycle restarts at phase 125 with offset 30. The next call then
            // yields frame (33 - 20) / 20 = 0.
            sprites[9].rewindAll();
            animPhase = 125;
            frame = (anim = 0);
            animOffset = 30;
        }
        g.setClip(0, 70, 640, 300);
        sprites[9].paint(g, anim, frame, 320, 255, 0, 0, 0);
        if (animPhase < 145) {
            final int[] bounds;
            (bounds = new int[4])[2] = (bounds[0] = (bounds[1] = (bounds[3] = 0)));
            sprites[9].computeBox(bounds, anim, frame, false);
            g.setColor(65280);
            final int originX = 320 + bounds[0];
            final int originY = 255 + bounds[1];
            // The >>8 turns a sinDegrees result of 256 into 50 pixels. The y term is negated
            // because screen y grows downward.
            g.drawLine(originX, originY, originX + (sinDegrees(animOffset, true) * 50 >> 8), originY + (-sinDegrees(animOffset, false) * 50 >> 8));
        }
    }

    static void drawProgressBar(Graphics g, int x, int y, int length, int value, int orientation) {
        g.setClip(0, 0, 640, 360);
        // value is clamped to length - 1 so the fill, inset by one pixel, stays inside the
        // outline. A negative value draws no fill.
        if (value > length - 1) {
            value = length - 1;
        }
        // Vertical bars fill upward from their bottom edge.
        if (orientation == 1) {
            g.setColor(255);
            g.drawRect(x, y - length / 2, 5, length);
            g.setColor(16711680);
            g.fillRect(x + 1, y + length / 2 - value, 4, value);
        } else {
            g.setColor(255);
            g.drawRect(x - length / 2, y, length, 5);
            g.setColor(16711680);
            g.fillRect(x - length / 2 + 1, y + 1, value, 4);
        }
    }

    private static void drawSegmentedMeter(Graphics g, int x, int y, int max, int value) {
        g.setClip(0, 0, 640, 360);
        sprites[13].draw(g, 147, x, y, 0, 0, 0);
        for (int segment = 0; segment < 12; ++segment) {
            // Segments light from index 11 down: max 80 and value 40 give 40*12/80 = 6, so
            // segments 6 to 11 are drawn. A value of 0 draws all twelve. max must be nonzero,
            // because the division runs before the zero test.
            if (value * 12 / max > 11 - segment || value == 0) {
                sprites[13].draw(g, segment + 135, x, y, 0, 0, 0);
            }
        }
    }

    private static void drawBanner(Graphics g, int centerY, int halfHeight, boolean flag) {
        // The banner spans 2 * halfHeight around y 180, with a 5-pixel border above and below.
        fillTiledRect(g, 0, 180 - halfHeight, 640, halfHeight << 1, -1711276033);
        g.setColor(16777215);
        g.fillRect(0, 180 - halfHeight - 5, 640, 5);
        g.fillRect(0, halfHeight + 180, 640, 5);
        g.setColor(11119017);
        g.fillRect(0, 180 - halfHeight - 4, 640, 3);
        g.fillRect(0, halfHeight + 180 + 1, 640, 3);
        g.setColor(9145227);
        g.drawLine(0, 180 - halfHeight - 3, 640, 180 - halfHeight - 3);
        g.drawLine(0, halfHeight + 180 + 2, 640, halfHeight + 180 + 2);
    }

    private static void drawSlideText(Graphics g, int textId, int step, int bottom) {
        final String text = getText(textId);
        // Step 0 gives the full height and step 14 gives none. Text 20 high makes a 26-pixel
        // panel, and step 7 shows 13 of it, growing upward from bottom.
        final int panelHeight = (14 - step) * (font.measureHeight(text, 640) + 6) / 14;
        drawBlendedPanel(g, 0, bottom - panelHeight, 640, panelHeight, -1728022528, -1728053248);
        g.setClip(0, bottom - panelHeight, 640, panelHeight);
        g.setColor(16777215);
        g.drawLine(0, bottom - panelHeight, 640, bottom - panelHeight);
        font.drawLines(g, text, 320, bottom - panelHeight + 3, 640, 17);
        g.setClip(0, 0, 640, 360);
    }

    // Fills with the per-channel average of two ARGB colours
    private static void drawBlendedPanel(Graphics g, int x, int y, int width, int height, int colorA, int colorB) {
        // Alpha uses >>> so its sign bit does not spread. Each channel sum stays under 512 before
        // halving. Averaging 0xFF000000 with 0x7F00FF00 gives 0xBF007F00.
        fillTiledRect(g, x, y, width, height, (colorA >>> 24) + (colorB >>> 24) >> 1 << 24 | ((colorA >> 16 & 0xFF) + (colorB >> 16 & 0xFF) >> 1 << 16) | ((colorA >> 8 & 0xFF) + (colorB >> 8 & 0xFF) >> 1 << 8) | ((colorA & 0xFF) + (colorB & 0xFF) >> 1));
    }

    // Covers the area with a 16x16 translucent tile of the given ARGB colour
    static void fillTiledRect(final Graphics g, final int x, final int y, final int width, final int height, final int argb) {
        // The 256-entry pixel buffer is refilled only when the colour changes. The image is still
        // rebuilt on every call.
        if (cachedTileColor != argb) {
            for (int i = 0; i < 256; ++i) {
                tilePixels[i] = argb;
                cachedTileColor = argb;
            }
        }
        // One extra tile row and column covers any remainder, and the clip trims the overshoot.
        // Width 640 gives 41 columns, and the last one is wholly clipped.
        final int columns = (width >> 4) + 1;
        final int rows = (height >> 4) + 1;
        int tileX = x;
        int tileY = y;
        g.setClip(x, y, width, height);
        tileImage = Image.createRGBImage(tilePixels, 16, 16, true);
        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                g.drawImage(tileImage, tileX, tileY, 0);
                tileX += 16;
            }
            tileX = x;
            tileY += 16;
        }
        // This always ends with the full-screen clip, whatever clip the caller had set.
        g.setClip(0, 0, 640, 360);
    }

    private static void drawStripedRect(Graphics g, int x, int y, int width, int height, int baseColor, int stripeHeight, int gap, int stripeColor, int style) {
        g.setColor(baseColor);
        g.fillRect(x, y, width, height);
        g.setColor(stripeColor);
        // stripeHeight + gap must be positive or this loop never ends. The last stripe may run
        // past height.
        for (int period = stripeHeight + gap, offset = 0; offset < height; offset += period) {
            g.fillRect(x, y + offset, width, stripeHeight);
        }
    }

    static boolean testFlagBit(int flags) {
        if ((0 & flags) != 0x0) {
            return true;
        }
        return false;
    }

    private static void initScaleBase() {
        scaleBase = 1;
        // This leaves scaleBase at 10^3 = 1000.
        for (int i = 1; i < 4; ++i) {
            scaleBase *= 10;
        }
    }

    private static void loadGame() {
        try {
            // Passing true creates an empty store on first run. In that case nothing is read and
            // saveData keeps its contents.
            final RecordStore recordStore = RecordStore.openRecordStore("/SC5.save", true);
            if (recordStore.getNumRecords() != 0) {
                // saveData must be at least the record's length. Any failure is swallowed, and the
                // load may be left incomplete.
                recordStore.getRecord(1, GameCanvas.saveData, 0);
            }
            recordStore.closeRecordStore();
        } catch (Throwable t) {}
    }

    static void saveGame() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("/SC5.save", true);
            // The first record added to a fresh store gets ID 1, the ID both methods use
            // afterward.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(GameCanvas.saveData, 0, GameCanvas.saveData.length);
            } else {
                recordStore.setRecord(1, GameCanvas.saveData, 0, GameCanvas.saveData.length);
            }
            recordStore.closeRecordStore();
        } catch (Throwable t) {
            // A write that failed leaves the store open: it is closed here.
            try {
                recordStore.closeRecordStore();
            } catch (Throwable t2) {}
        }
    }

    static void resetMeter() {
        bonusMode = false;
        meterLevel = 0;
        startCount = 5;
        stepMode = 2;
    }

    static void updatePeak(int value) {
        // menuSelection keeps the largest value passed so far.
        if (value > menuSelection) {
            menuSelection = value;
        }
    }

    static boolean hasMeter() {
        if (meterLevel > 0) {
            return true;
        }
        return false;
    }

    static boolean isMeterFull() {
        if (meterLevel >= 80) {
            return true;
        }
        return false;
    }

    static void advanceMeter() {
        // The meter is capped at 80. With a step of 24 it goes 0, 24, 48, 72, 80.
        meterStep = 24;
        if (meterLevel < 80) {
            meterLevel += meterStep;
            if (meterLevel > 80) {
                meterLevel = 80;
            }
        }
        // bonusMode makes the bonus fire only once, until resetMeter clears it.
        if (!bonusMode && meterLevel >= 80) {
            bonusMode = true;
            recordStat(4);
            queueMusic(Assets.bonusMusic[activeLevel], -1, true);
            playEffect(13, 1, false);
            bobValues[2] = 0;
            bobValues[3] = 1;
        }
    }

    static void forceMeterFull() {
        if (!bonusMode) {
            bonusMode = true;
            recordStat(4);
            queueMusic(Assets.bonusMusic[activeLevel], -1, true);
            bobValues[2] = 0;
            bobValues[3] = 1;
        }
        // 81 lies above the normal cap, and isMeterFull still counts it as full. Unlike
        // advanceMeter, this plays no effect 13.
        meterLevel = 81;
    }

    static void resetStepMode() {
        if (stepMode == 2) {
            stepMode = 0;
        }
    }

    static void setPauseRequested(final boolean gameOver) {
        // A request to set gameOver is ignored while the meter is full and Creature.countInteractive(0) is
        // nonzero. Clearing it always goes through.
        if (gameOver && isMeterFull() && Creature.countInteractive(0) != 0) {
            return;
        }
        GameCanvas.gameOver = gameOver;
    }

    static void setOverlayVisible(final boolean hasTarget) {
        GameCanvas.hasTarget = hasTarget;
    }

    static void setHelpVisible(final boolean hasAim) {
        GameCanvas.hasAim = hasAim;
    }

    static boolean isOverlayActive() {
        if (gameOver || hasTarget || hasAim) {
            return true;
        }
        return false;
    }

    private static void drawInfoPanel(final Graphics g) {
        g.setClip(0, 0, 640, 360);
        font.setLeading(7);
        int panelHeight = 0;
        // dialogEntries[4] holds the entry count, and entries sit at dialogEntries[1..count] with the text
        // ID in the upper 16 bits. One entry gets a fixed 95-pixel panel. Several entries are
        // measured, each plus 7, with 95 as the floor.
        if (dialogEntries[4] == 1) {
            panelHeight = 95;
        } else {
            for (int i = 0; i < dialogEntries[4]; ++i) {
                final String line = getLevelText(dialogEntries[i + 1] >> 16 & 0xFFFF);
                // Only the part after the first '}' is measured. Without a '}', the whole line is
                // measured.
                panelHeight += font.measureHeight(line.substring(line.indexOf("}") + 1).trim(), 360) + 7;
            }
            panelHeight += 7;
            if (panelHeight < 95) {
                panelHeight = 95;
            }
        }
        drawBlendedPanel(g, 0, 360 - panelHeight, 640, panelHeight, -15850974, -16182252);
        g.setColor(16777215);
        g.drawLine(0, 360 - panelHeight, 640, 360 - panelHeight);
        if (dialogActive && choiceSpeakerSprite != 0) {
            if (dialogEntries[4] > 0) {
                // choiceSpeakerSprite packs a sprite index in its upper 16 bits and a frame in its
                // lower 16 bits. Index 0 means no sprite.
                final int spriteIndex = choiceSpeakerSprite >> 16 & 0xFFFF;
                final int frame = choiceSpeakerSprite & 0xFFFF;
                if (spriteIndex != 0) {
                    if (sprites[spriteIndex] != null && dialogEntries[4] == 1) {
                        sprites[spriteIndex].draw(g, frame, false, 490, 360, 0, 0, 0);
                    }
                }
                font.setColorMode(0);
                font.setLeading(1);
                if (dialogEntries[4] == 1) {
                    final String text = getLevelText(dialogEntries[1] >> 16 & 0xFFFF);
                    font.drawBlock(g, text, 10, 355 - (panelHeight + 10) / 2, 360, choicePageLine, 3, choiceRevealed, 6);
                    if (dialogStage == 2) {
                        sprites[13].draw(g, 76, true, 383, 353, 0, 17, 0);
                    }
                } else {
                    int rowY = 7;
                    int selWidth = 0;
                    int selHeight = 0;
                    int selTop = 0;
                    for (int i = 0; i < dialogEntries[4]; ++i) {
                        final String entry = getLevelText(dialogEntries[i + 1] >> 16 & 0xFFFF);
                        font.drawLines(g, entry.substring(0, entry.indexOf("}") + 1), 30, 365 - panelHeight + rowY, 360, 24);
                        final String body = entry.substring(entry.indexOf("}") + 1).trim();
                        font.drawLines(g, body, 20, 365 - panelHeight + rowY, 345, 20);
                        final int bodyHeight = font.measureHeight(body, 345);
                        final int bodyWidth = BitmapFont.identity(345) + 15;
                        if (i == choiceCursor) {
                            selTop = rowY - 3;
                            selWidth = bodyWidth + 6;
                            selHeight = bodyHeight + 6 - 3;
                        }
                        rowY += bodyHeight + 7;
                    }
                    // Pulse the highlight's green level back and forth
                    // bobValues[0] is a green level in percent and bobValues[1] its direction, +1
                    // lowering it. Outside 56..94 the direction flips, and the level moves 6 per
                    // frame.
                    if (bobValues[0] < 56 || bobValues[0] > 94) {
                        bobValues[1] *= -1;
                    }
                    bobValues[0] -= 6 * bobValues[1];
                    // A level of 75 gives a green channel of 255 * 75 / 100 = 191.
                    g.setColor(255 * bobValues[0] / 100 << 8);
                    g.drawRect(16, 365 - panelHeight + selTop, selWidth, selHeight);
                }
                if (dialogStage == 1) {
                    fillTiledRect(g, 0, 360 - panelHeight, 640, 360, -1442840576);
                    g.setClip(0, 0, 640, 360);
                }
            }
        }
        if (speakerSprite != 0) {
            // speakerSprite packs sprite index and frame the same way. Any nonzero value shows the
            // 95-pixel top panel.
            final int spriteIndex = speakerSprite >> 16 & 0xFFFF;
            final int frame = speakerSprite & 0xFFFF;
            drawBlendedPanel(g, 0, 0, 640, 95, -16182252, -15850974);
            g.setColor(16777215);
            g.drawLine(0, 95, 640, 95);
            if (spriteIndex != 0) {
                if (sprites[spriteIndex] != null) {
                    sprites[spriteIndex].draw(g, frame, false, 0, 95, 1, 0, 0);
                }
            }
            font.setColorMode(0);
            if (dialogStage != 0) {
                if (dialogActive) {
                    final String levelText = getLevelText(dialogEntries[0] >> 16 & 0xFFFF);
                    font.setLeading(1);
                    font.drawBlock(g, levelText, 110, 42, 360, textPageLine, 3, textRevealed, 6);
                    if (dialogStage == 1) {
                        sprites[13].draw(g, 76, true, 587, 88, 0, 17, 0);
                    } else if (dialogStage == 2) {
                        if (dialogEntries[4] == 1) {
                            fillTiledRect(g, 0, 0, 640, 95, -1442840576);
                            g.setClip(0, 0, 640, 360);
                        }
                    }
                }
            }
        }
        if (dialogSkippable) {
            drawSoftKeyLabels(182, 187, 1);
        }
    }

    /**
     * The value is narrowed to int, dropping its upper 32 bits. timingCount is not bounded here, so
     * writing past the array end throws.
     */
    private void addEntry(final String name, final long value) {
        timingNames[timingCount] = name;
        timingValues[timingCount] = (int) value;
        ++timingCount;
    }

    // In-game frame: the map and objects, then the HUD (meter, active power-up icon and count)
    private void drawScene(Graphics g) {
        drawScene(g, minX, minY);
        g.setClip(0, 0, 640, 360);
        if (hasMeter()) {
            drawSegmentedMeter(g, 3, 4, 80, meterLevel);
        }
        drawPowerUpIcon(sprites[14], Creature.player.activePowerUp);
        drawPowerUpCount(sprites[14], Creature.player.activePowerUp);
    }

    private static void drawPowerUpIcon(final Sprite sprite, final int kind) {
        if (kind == 1 || kind == 2 || kind == 5 || kind == 6) {
            // Kinds 1, 2, 5 and 6 use frames 9, 10, 13 and 14, and kind 7 reuses frame 10.
            // Math.abs means shake only moves icons downward.
            sprite.draw(GameCanvas.screenGraphics, kind + 8, 522, Math.abs(GameCanvas.shakeOffset) + 8, 0, 0, 0);
        } else if (kind == 7) {
            sprite.draw(GameCanvas.screenGraphics, 10, 522, Math.abs(GameCanvas.shakeOffset) + 8, 0, 0, 0);
        }
    }

    private static void drawPowerUpCount(final Sprite sprite, final int kind) {
        if (GameCanvas.hardMode == 0) {
            if (kind == 5 || kind == 6 || kind == 7) {
                drawTwoDigitNumber(sprite, 557, 29, Creature.player.powerUps[kind][0], 2, false);
            }
        }
    }

    private static void drawTwoDigitNumber(final Sprite sprite, final int x, final int y, final int value, final int digits, final boolean padded) {
        final String text = Integer.toString(value);
        final int length;
        final int padding = ((length = text.length()) < 2) ? (2 - length) : 0;
        // Exactly two places are drawn: 7 shows as "07", since frame 31 is the zero digit. Longer
        // numbers show only their first two digits.
        for (int position = 0; position < 2; ++position) {
            int digit;
            if ((digit = position - padding) < 0) {
                sprite.draw(GameCanvas.screenGraphics, 31, x + 14 * position, y + Math.abs(GameCanvas.shakeOffset), 0, 0, 0);
            } else {
                digit = text.charAt(digit) - '0';
                sprite.draw(GameCanvas.screenGraphics, digit + 31, x + position * 14, y + Math.abs(GameCanvas.shakeOffset), 0, 0, 0);
            }
        }
    }

    /**
     * Text ID 182 means no label on that side.
     */
    private static void drawSoftKeyLabels(final int leftTextId, final int rightTextId, int fontIndex) {
        if (screenState == 7 && mode == 29) {
            return;
        }
        BitmapFont bitmapFont;
        if (fontIndex == 1) {
            bitmapFont = font;
        } else {
            bitmapFont = textRenderer;
        }
        GameCanvas.screenGraphics.setClip(0, 0, 640, 360);
        bitmapFont.setColorMode(0);
        // The left label also requires input to be unlocked. While key 12 or 13 is pressed,
        // the next frame (103 or 105) is shown.
        if (leftTextId != 182 && !input.locked && input.leftEnabled) {
            if (KeyState.isPressed(12)) {
                sprites[6].draw(GameCanvas.screenGraphics, 103, 2, 358, 0, 0, 0);
            } else {
                sprites[6].draw(GameCanvas.screenGraphics, 102, 2, 358, 0, 0, 0);
            }
            bitmapFont.setColorMode(0);
            bitmapFont.drawText(GameCanvas.screenGraphics, getText(leftTextId), 57, 338, 33);
        }
        if (rightTextId != 182 && input.rightEnabled) {
            if (KeyState.isPressed(13)) {
                sprites[6].draw(GameCanvas.screenGraphics, 105, 638, 358, 0, 0, 0);
            } else {
                sprites[6].draw(GameCanvas.screenGraphics, 104, 638, 358, 0, 0, 0);
            }
            bitmapFont.drawText(GameCanvas.screenGraphics, getText(rightTextId), 583, 338, 33);
        }
    }

    private static void drawLoadingScreen() {
        // The title is indexed by the raw level, while the subtitle and description are indexed by
        // mapLevelIndex.
        final int levelIndex = mapLevelIndex(GameCanvas.activeLevel);
        GameCanvas.screenGraphics.setClip(0, 0, 640, 360);
        GameCanvas.screenGraphics.setColor(463378);
        GameCanvas.screenGraphics.fillRect(0, 0, 640, 360);
        font.setColorMode(0);
        String title;
        // Braces become spaces and the first double space shrinks to one. The title must contain
        // '~', where it is cut.
        if ((title = getText(224 + GameCanvas.activeLevel).replace('{', ' ').replace('}', ' ')).indexOf("  ") > -1) {
            title = title.substring(0, title.indexOf("  ")) + title.substring(title.indexOf("  ") + 1, title.length());
        }
        font.drawText(GameCanvas.screenGraphics, title.substring(0, title.indexOf("~")).trim(), 22, 15, 6);
        font.drawText(GameCanvas.screenGraphics, getText(237 + levelIndex), 618, 15, 10);
        font.drawLines(GameCanvas.screenGraphics, getText(158 + levelIndex), 2, 248, 200, 20);
        GameCanvas.screenGraphics.setColor(926242);
        GameCanvas.screenGraphics.fillRect(0, 50, 640, 1);
        drawStripedRect(GameCanvas.screenGraphics, 0, 246, 640, 3, 926242, 1, 2, 1395274, 0);
        drawStripedRect(GameCanvas.screenGraphics, 0, 360, 640, 0, 594964, 8, 7, 926242, 0);
        GameCanvas.dirty = false;
    }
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
                // Case 10 falls through to the default action when saveData[49] is 1; otherwise it
                // behaves like case 3.
                if (saveData[49] != 1) {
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
                levelStats[i][j] = 0;
            }
        }
    }

    static void recordStat(int id) {
        switch (id) {
            case 8:
                levelStats[8][0]++;
                return;
            case 9:
                elapsedMillis = 0L;
                levelStats[9][0] = 0;
                return;
            case 11:
                // Final tally over all entities
                for (int i = 0; i < Creature.objects.length; i++) {
                    Creature entity;
                    if ((entity = Creature.objects[i]).type == 7 && entity.isAlive()) {
                        levelStats[0][0]++;
                    } else if (entity.type == 83 && entity.status == 0) {
                        // Tallied only for entities of type 83 whose y is 0.
                        levelStats[5][0]++;
                    } else if (entity.type == 44) {
                        levelStats[10][0]++;
                    }
                }
                // Play time is stored in whole seconds: 125400 ms becomes 125.
                levelStats[9][0] = (int) (elapsedMillis / 1000L);
                // Stat 1 is reduced by stats 2 and 3; stat 4 is reduced by the level's time bonus
                // and clamped at 0.
                levelStats[1][0] -= levelStats[2][0] + levelStats[3][0];
                levelStats[4][0] -= flagDefaults[activeLevel];
                if (levelStats[4][0] < 0) {
                    levelStats[4][0] = 0;
                    return;
                }
                break;
            default:
                // Other ids count into the pending column until commitStats adds it to the
                // committed value or discardStats drops it.
                levelStats[id][1]++;
                break;
        }
    }

    static void commitStats() {
        for (int i = 0; i < 11; i++) {
            levelStats[i][0] += levelStats[i][1];
            levelStats[i][1] = 0;
        }
    }

    static void discardStats() {
        for (int i = 0; i < 11; i++) {
            levelStats[i][1] = 0;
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
        if (!pieceUsed[selectedPiece] && grid[cursorCol][cursorRow] >= 0) {
            if (grid[cursorCol][cursorRow] > 0) {
                // The piece being replaced goes back to the free pool.
                pieceUsed[grid[cursorCol][cursorRow] - 1] = false;
            }
            pieceUsed[selectedPiece] = true;
            grid[cursorCol][cursorRow] = selectedPiece + 1;
            pieceSelecting = 0;
            if (selectedPiece == lowestFreePiece) {
                // With from equal to stop every other slot is searched; selectedPiece itself is
                // now used, so -1 means no piece is left.
                lowestFreePiece = nextFreePiece(selectedPiece, selectedPiece);
            }
        }
        // The solved check runs even when the placement was refused.
        if (isMagicSquareSolved()) {
            puzzleStage = 2;
        }
    }

    private void drawPuzzleHud(Graphics graphics, boolean placing) {
        drawBlendedPanel(graphics, 0, 0, 640, 46, -15850974, -16182252);
        drawBlendedPanel(graphics, 0, 268, 640, 92, -16182252, -15850974);
        graphics.setColor(1395274);
        graphics.drawLine(0, 46, 640, 46);
        graphics.drawLine(0, 268, 640, 268);
        font.setColorMode(0);
        String countText = new StringBuffer().append(getText(173)).append(" ").append(piecesRequired).append(" ")
                .append(getText(174)).toString();
        Sprite pieces = sprites[77];
        if (placing) {
            String title = getText(171);
            font.drawLines(graphics, title, 320, 23, 620, 3);
            int x;
            // Centres the unused pieces 50 px apart: 9 pieces start at (640 - 8 * 50) / 2 = 120
            // and end at 520.
            int selectedX = x = (640 - (piecesRequired - 1) * 50) / 2;
            for (int piece = 0; piece < 9; piece++) {
                if (!pieceUsed[piece]) {
                    if (piece == selectedPiece) {
                        selectedX = x;
                    }
                    pieces.draw(graphics, piece + 3, true, x, 335, 0, 0, 0);
                    x += 50;
                }
            }
            if (1 == pieceSelecting) {
                pieces.draw(graphics, 13, true, selectedX, 335, 0, 0, 0);
            }
        } else {
            font.drawLines(graphics, countText, 320, 323, 620, 3);
            String label = getText(175);
            if (piecesCollected == 0) {
                label = new StringBuffer().append(label).append("--").toString();
            }
            // The label is shifted left by half the icon row width; 4 hints at 15 px move it 30
            // px.
            font.drawText(graphics, label, 320 - piecesCollected * 15 / 2, 340, 17);
            Sprite icons = sprites[14];
            for (int i = 0; i < piecesCollected; i++) {
                icons.draw(screenGraphics, 19, 320 - piecesCollected * 15 / 2 + i * 15 + 30, 340, 0, 0, 0);
            }
        }
        pieces.draw(graphics, 0, true, 201, 47, 0, 0, 0);
    }

    static void startPuzzle(int id, int count) {
        // The input is reset so a key still held does not act as the first move in the puzzle.
        redrawScenePending = true;
        puzzleId = id;
        input.reset();
        piecesRequired = count;
        // The pieces held for the magic square are the player's kind-8 pickups.
        piecesCollected = Creature.player.powerUps[8][0];
        puzzleStage = 0;
        queueMusic(7, -1, true);
    }

    static void setMode(int newMode) {
        // Setting the current mode again does nothing, so the intro and fade state are not
        // restarted.
        if (sceneMode != newMode) {
            switch (newMode) {
                case 1:
                    addEffect(21, 0, 0, 0, 0, 0, 2, 2);
                    animX2 = 110;
                    clipLeft = 1;
                    clipRight = 150;
                    break;
                case 4:
                    bufferReady = false;
                    cacheGraphics = (cacheImage = Image.createImage(160, 101)).getGraphics();
                    // One int per pixel of the 160 by 101 image: 160 * 101 = 16160.
                    colorRamp = new int[16160];
                    cacheGraphics.setColor(0);
                    cacheGraphics.fillRect(0, 0, 160, 101);
                    animY2 = 0;
                    animFrame = 0;
                    fadeStage = 0;
                    break;
                default:
                    break;
            }
            previousSceneMode = sceneMode;
            sceneMode = newMode;
        }
    }

    static void releaseMiniBuffer() {
        cacheGraphics = null;
        cacheImage = null;
        colorRamp = null;
    }

    static void finishFade() {
        fadeStage = 3;
    }

    private static int getProgress(int row, int col) {
        // Five values per row: row 2, column 3 reads saveData[13].
        return saveData[row * 5 + col];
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
        sprites[6].draw(graphics, index + 26 - 1, true, x, y, 0, 0, 0);
    }

    /**
     * Formats a number with comma thousands separators.
     */
    private static String formatNumber(int value, boolean unused) {
        if (logBuffer == null) {
            logBuffer = new StringBuffer();
        }
        logBuffer.setLength(0);
        String prefix = "";
        String separator = ",";
        String suffix = "";
        if (value < 0) {
            value = Math.abs(value);
            logBuffer.append(new StringBuffer().append("-").append(prefix).toString());
        } else {
            logBuffer.append(prefix);
        }
        String digits;
        // Examples: 999 stays "999", 12345 becomes "12,345", -1234567 becomes "-1,234,567".
        if ((digits = new StringBuffer().append("").append(value).toString()).length() > 3) {
            int pos = 0;
            if (digits.length() > 6) {
                pos = digits.length() - 6;
                logBuffer.append(new StringBuffer().append(digits.substring(0, pos)).append(separator).toString());
            }
            if (digits.length() > 3) {
                logBuffer.append(digits.substring(pos, digits.length() - 3));
                pos = digits.length() - 3;
            }
            if (pos < digits.length()) {
                logBuffer.append(new StringBuffer().append(separator).append(digits.substring(pos, digits.length())).toString());
            }
        } else {
            logBuffer.append(value);
        }
        logBuffer.append(suffix);
        return logBuffer.toString();
    }

    private static void drawTouchControls(Graphics graphics) {
        Sprite buttons = sprites[0];
        if (KeyState.isButtonShown(12)) {
            if (KeyState.isButtonPressed(12)) {
                buttons.draw(graphics, 6, 592, 5, 0, 0, 0);
            } else {
                buttons.draw(graphics, 5, 592, 5, 0, 0, 0);
            }
        }
        if (KeyState.touchMode) {
            // Direction pad frame follows the last numeric key
            if (KeyState.lastKeyCode == 49) {
                buttons.draw(graphics, 7, 26, 194, 0, 0, 0);
            } else if (KeyState.lastKeyCode == 50) {
                buttons.draw(graphics, 1, 26, 194, 0, 0, 0);
            } else if (KeyState.lastKeyCode == 51) {
                buttons.draw(graphics, 8, 26, 194, 0, 0, 0);
            } else if (KeyState.lastKeyCode == 52) {
                buttons.draw(graphics, 2, 26, 194, 0, 0, 0);
            } else if (KeyState.lastKeyCode == 54) {
                buttons.draw(graphics, 3, 26, 194, 0, 0, 0);
            } else if (KeyState.lastKeyCode == 55) {
                buttons.draw(graphics, 9, 26, 194, 0, 0, 0);
            } else if (KeyState.lastKeyCode == 56) {
                buttons.draw(graphics, 4, 26, 194, 0, 0, 0);
            } else if (KeyState.lastKeyCode == 57) {
                buttons.draw(graphics, 10, 26, 194, 0, 0, 0);
            } else {
                buttons.draw(graphics, 0, 26, 194, 0, 0, 0);
            }
            if (KeyState.isButtonShown(5)) {
                if (KeyState.isButtonPressed(5)) {
                    if (Game.vehicleMode) {
                        buttons.draw(graphics, 14, 475, 275, 0, 0, 0);
                    } else if (Creature.player.status == 1) {
                        buttons.draw(graphics, 12, 475, 275, 0, 0, 0);
                    } else {
                        buttons.draw(graphics, 18, 475, 275, 0, 0, 0);
                    }
                } else if (Game.vehicleMode) {
                    buttons.draw(graphics, 13, 475, 275, 0, 0, 0);
                } else if (Creature.player.status == 1) {
                    buttons.draw(graphics, 11, 475, 275, 0, 0, 0);
                } else {
                    buttons.draw(graphics, 17, 475, 275, 0, 0, 0);
                }
            }
            if (KeyState.isButtonShown(0)) {
                if (KeyState.isButtonPressed(0)) {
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
            frameStartTime = now;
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
                    // Pulling frameStartTime back to now keeps the sleep from growing if the clock goes
                    // backwards.
                    frameStartTime = Math.min(frameStartTime, now);
                    Thread.sleep(1);
                } else {
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    frameStartTime = Math.min(frameStartTime, now);
                    // Frame pacing: with frameMillis 66, a frame that took 20 ms sleeps 46 ms,
                    // giving about 15 frames a second; the sleep is never under 1 ms.
                    long delay = frameMillis - (now - frameStartTime);
                    Thread.sleep(Math.max(1L, delay));
                    frameStartTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            exitCode = -1;
        }
        // The key buffers are nulled before the MIDlet is destroyed; clearSlots skips its work
        // once they are null.
        keyDownTable = null;
        keyHoldTable = null;
        soundBlocks = null;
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
        // keyHoldTable counts the frames a key has been held, stopping at 126; a negative value is
        // cleared the frame after it is reported.
        while (i < 24) {
            keyDownTable[i] = keyHoldTable[i];
            if (keyHoldTable[i] != 0) {
                if (keyHoldTable[i] < 0) {
                    keyHoldTable[i] = 0;
                } else if (keyHoldTable[i] < 126) {
                    keyHoldTable[i]++;
                    if (i >= 18) {
                        keyHoldTable[i] = (byte) -keyHoldTable[i];
                    }
                }
            }
            i++;
        }

        // While inputBlockMs is positive all key slots are cleared each frame; Integer.MAX_VALUE
        // keeps them cleared until it is changed elsewhere.
        if (inputBlockMs > 0) {
            if (inputBlockMs != Integer.MAX_VALUE) {
                inputBlockMs -= frameDeltaMs;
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
        frameCounter++;

        try {
            canvasGraphics = g;
            drawFrame();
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
    private static byte lookupKeySlot(int key) {
        // Both tables are keyed by Integer objects, so the key code must be boxed before lookup.
        Integer keyObj = new Integer(key);
        if (byteMapA == null) {
            return 0;
        }
        Integer val = (Integer) byteMapA.get(keyObj);
        if (val != null) {
            return val.byteValue();
        }
        // byteMapB is read whenever byteMapA exists, so the two must be created together.
        val = (Integer) byteMapB.get(keyObj);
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
        if (keyDownTable == null || keyHoldTable == null) {
            return;
        }
        for (int i = 0; i < 24; i++) {
            keyDownTable[i] = 0;
            keyHoldTable[i] = 0;
        }
    }

    /**
     * Check if a key slot is marked active (value > 0).
     */
    private static boolean isSlotActive(int slot) {
        if (keyDownTable[slot] > 0) {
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
    private static int findPressedSlot() {
        int i = 24;
        while (--i >= 0) {
            // A value of exactly 1 marks the first frame of a press; keys held longer count
            // higher.
            if (keyDownTable[i] == 1) {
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
        if (currentResource != null && resourceName.compareTo(currentResource) == 0) {
            return;
        }
        closeResource();
        currentResource = resourceName;
        resourceStream = openResource(resourceName);
        totalEntries = (short) readResourceShort();
        // Header layout: total entry count, chunk count, then each chunk's first entry index, all
        // read as shorts.
        chunkOffsets = new short[chunkCount = (short) readResourceShort()];
        for (int i = 0; i < chunkCount; i++) {
            chunkOffsets[i] = (short) readResourceShort();
        }
        chunkIndex = 0;
        // Reads chunk 0's offset table, which follows the header in the base file.
        readChunkEntryOffsets();
    }

    /**
     * Open a resource stream by path.
     */
    private static InputStream openResource(String path) {
        return "".getClass().getResourceAsStream(path);
    }

    /**
     * Load the entry offset table for the current chunk.
     * Each offset is a 4-byte little-endian value.
     */
    private static void readChunkEntryOffsets() {
        int numEntries;
        // The last chunk runs up to the total entry count; the others run up to the next chunk's
        // first index.
        if (chunkIndex == chunkCount - 1)
            numEntries = totalEntries - chunkOffsets[chunkIndex];
        else
            numEntries = chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex];
        // One more offset than entries is read, so entry i's length is chunkEntryOffsets[i + 1] -
        // chunkEntryOffsets[i], including the last entry.
        chunkEntryOffsets = new int[numEntries + 1];
        for (int i = 0; i < numEntries + 1; i++) {
            int b0 = readResourceByte();
            int b1 = readResourceByte();
            int b2 = readResourceByte();
            int b3 = readResourceByte();
            // Little-endian: bytes 0x10 0x02 0x00 0x00 give 0x0210 = 528.
            chunkEntryOffsets[i] = (b1 & 0xFF) << 8 | b0 & 0xFF | (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16;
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
     * A leading byte of 127 or more sets compressed and is reduced by 127.
     */
    private static int seekEntry(int entryIndex) {
        // Find the chunk holding the target entry
        int blockIdx = chunkCount - 1;
        // Scans down from the last chunk to the first whose start index is at or below the target
        // entry.
        while (blockIdx >= 0 && chunkOffsets[blockIdx] > entryIndex) {
            blockIdx--;
        }
        if (chunkIndex != blockIdx) {
            chunkIndex = blockIdx;
            closeResource();
            // Chunk 0 is reopened through loadResource so the file header is read past again;
            // clearing currentResource first stops its same-name early return.
            if (chunkIndex == 0) {
                String pack = currentResource;
                currentResource = null;
                loadResource(pack);
            } else {
                // Later chunks live in separate files named "<resource>.<chunk>" and begin with
                // their own offset table.
                resourceStream = openResource(currentResource + "." + chunkIndex);
                readChunkEntryOffsets();
            }
        } else if (resourceStream == null) {
            if (chunkIndex == 0) {
                String pack = currentResource;
                currentResource = null;
                loadResource(pack);
            } else {
                resourceStream = openResource(currentResource + "." + chunkIndex);
            }
        }
        // Skip to the entry, reopening the stream if it is already past it
        int indexInChunk = entryIndex - chunkOffsets[chunkIndex];
        int bytesToSkip = chunkEntryOffsets[indexInChunk];
        int bytesToRead = chunkEntryOffsets[indexInChunk + 1] - chunkEntryOffsets[indexInChunk];
        if (bytesRead != bytesToSkip) {
            // The stream only moves forward, so a target behind the current position needs the
            // file reopened and the skip counted from zero.
            if (bytesRead > bytesToSkip) {
                closeResource();
                if (chunkIndex == 0) {
                    resourceStream = openResource(currentResource);
                } else {
                    resourceStream = openResource(currentResource + "." + chunkIndex);
                }
            } else {
                bytesToSkip -= bytesRead;
            }
            skipResourceBytes(bytesToSkip);
        }
        compressed = false;
        if (bytesToRead > 0) {
            lastByte = readResourceByte() & 0xFF;
            // Example: a leading byte of 130 gives lastByte 3 with compressed set; a byte of 100
            // gives 100 with compressed clear.
            if (lastByte >= 127) {
                lastByte -= 127;
                compressed = true;
            }
            // The returned length excludes the leading byte just consumed.
            bytesToRead--;
        }
        return bytesToRead;
    }
    // Reads a chunk; when the resources are compressed, the chunk is LZMA-decoded.
    static byte[] readEntry(int index) {
        int chunkSize = seekEntry(index);
        byte[] result = null;
        if (compressed) {
            try {
                InputStream stream = resourceStream;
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
                probabilities = new short[probsSize];
                int probsLimit = probsSize << 1;
                int length = packed.length;
                int probsCount = 1846 + (768 << lc + lp);
                short[] probTable = probabilities;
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
                    packedInput = packed;
                    inputLength = length;
                    packedInputPos = 0;
                    codeValue = 0L;
                    rangeValue = 4294967295L;
                    for (int i = 0; i < 5; i++) {
                        codeValue = codeValue << 8 | nextInputByte();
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
                                    long range = rangeValue;
                                    long code = codeValue;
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
                                    rangeValue = range;
                                    codeValue = code;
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
                probabilities = null;
                packedInput = null;
                // The packed bytes were counted in bytesConsumed by readFullyFrom, so the chunk
                // size is added here to keep bytesRead in step.
                bytesRead += chunkSize;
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
    private static void skipResourceBytes(int count) {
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

    private static int readResourceByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {}
        bytesRead++;
        return value;
    }

    private static int readResourceShort() {
        return readResourceByte() & 0xff | (readResourceByte() & 0xff) << 8;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        // Adds the requested length, not the bytes actually read.
        bytesRead += length;
        return length;
    }

    /**
     * Loaded only once. The count and every size are single bytes, so there are at most 255 blocks
     * of up to 255 bytes each. The current stream is saved and restored so the caller's read
     * position is kept.
     */
    private static void loadBlocks(String name) {
        if (soundBlocks == null) {
            InputStream previousStream = resourceStream;
            resourceStream = openResource(name);
            int count;
            soundBlocks = new byte[count = readResourceByte()][];
            for (int i = 0; i < count; i++) {
                int size = readResourceByte();
                soundBlocks[i] = new byte[size];
                readFully(soundBlocks[i], 0, size);
            }
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = previousStream;
        }
    }

    private static int nextInputByte() {
        // Past the end of the packed data, 0xFF is returned instead of throwing, so the decoder
        // can finish its trailing normalisations.
        if (packedInputPos == inputLength) {
            return 255;
        }
        return packedInput[packedInputPos++] & 0xff;
    }

    /**
     * Probabilities are 11-bit, with 2048 meaning certainty and 1024 meaning one half, and each
     * one moves 1/32 toward the decoded bit. Once the range falls below 2^24, one more input byte
     * is shifted in.
     */
    private static int decodeBit(int index) {
        long bound = (rangeValue >> 11) * probabilities[index];
        if (codeValue < bound) {
            rangeValue = bound;
            probabilities[index] += 2048 - probabilities[index] >> 5;
            if (rangeValue < 16777216L) {
                codeValue = codeValue << 8 | nextInputByte();
                rangeValue <<= 8;
            }
            return 0;
        }
        rangeValue -= bound;
        codeValue -= bound;
        probabilities[index] -= probabilities[index] >> 5;
        if (rangeValue < 16777216L) {
            codeValue = codeValue << 8 | nextInputByte();
            rangeValue <<= 8;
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
            bytesConsumed++;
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
        bytesConsumed += length;
        return length;
    }

    private static int loadStringArrayAndData(InputStream stream) {
        int slot = 0;
        try {
            slot = readStreamByte(stream);
            textCounts[slot] = readInt(stream);
            // The count is capped at 1024 so every index fits the 10 bits that getText keeps for
            // it.
            int dropped = 0;
            if (textCounts[slot] > 1024) {
                dropped = textCounts[slot] - 1024;
                textCounts[slot] = 1024;
            }
            // Entry 0 stays 0 and the last offset is the total text size. For example, offsets
            // 0,5,5,12 hold three strings of 5, 0 and 7 bytes.
            textOffsets[slot] = new int[textCounts[slot] + 1];
            for (int i = 1; i < textCounts[slot] + 1; i++) {
                textOffsets[slot][i] = readInt(stream);
            }
            // The offsets past the cap are read and dropped, so the text data is read from its
            // start.
            while (dropped-- > 0) {
                readInt(stream);
            }
            rawBlocks[slot] = new byte[textOffsets[slot][textCounts[slot]]];
            readFullyFrom(stream, rawBlocks[slot], 0, rawBlocks[slot].length);
        } catch (Exception e) {
        }
        return slot;
    }

    private static void loadTexts(String name, int index) {
        // The previous texts of this index are dropped first so their slot can be refilled.
        unloadTexts(index);
        loadResource(name);
        seekEntry(index);
        if (fileSlots == null) {
            // Slot tables are created once with 14 entries, so index must stay below 14. A value
            // of -1 marks an index with no loaded texts.
            fileSlots = new int[14];
            for (int i = 0; i < 14; i++) {
                fileSlots[i] = -1;
            }
            rawBlocks = new byte[14][];
            textOffsets = new int[14][];
            textCounts = new int[14];
            stringTables = new String[14][];
        }
        // Packed chunks are decoded into memory and parsed from there. Otherwise parsing reads
        // straight from the open resource.
        if (compressed) {
            byte[] data = readEntry(index);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            fileSlots[index] = loadStringArrayAndData(stream);
        } else {
            fileSlots[index] = loadStringArrayAndData(resourceStream);
        }
        closeResource();
        cacheTexts(fileSlots[index]);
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
        int slot = id >> TextTable.bankShift;
        int index = id & 0x3ff;
        if (stringTables != null && stringTables[slot] != null) {
            return stringTables[slot][index];
        }
        try {
            int length;
            if ((length = textOffsets[slot][index + 1] - textOffsets[slot][index]) == 0) {
                return null;
            }
            if (!charsetName.equals("UTF-8")) {
                return new String(rawBlocks[slot], textOffsets[slot][index], length, charsetName);
            }
            return decodeUtf8(rawBlocks[slot], textOffsets[slot][index], length);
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
            // stringTables[slot] is still null here, so getText decodes from the raw offsets and data.
            // Those are released only afterwards.
            strings[i] = getText(i + (slot << TextTable.bankShift));
        }
        stringTables[slot] = strings;
        textOffsets[slot] = null;
        rawBlocks[slot] = null;
    }

    /**
     * Does nothing if no texts were ever loaded or this index has none.
     */
    private static void unloadTexts(int index) {
        if (fileSlots != null) {
            int slot;
            if ((slot = fileSlots[index]) == -1) {
                return;
            }
            if (stringTables[slot] != null) {
                for (int i = 0; i < textCounts[slot]; i++) {
                    stringTables[slot][i] = null;
                }
                stringTables[slot] = null;
            }
            textOffsets[slot] = null;
            rawBlocks[slot] = null;
            textCounts[slot] = 0;
            fileSlots[index] = -1;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
