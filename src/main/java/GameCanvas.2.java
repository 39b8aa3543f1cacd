import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    private static int levelStep;
    private static int[] frameIndices;
    private static int keyCount;
    private static int readPos;
    private static int dataLength;
    private static byte[] cfgBytes;
    private static InputStream dataStream;
    private static String currentPath;
    static int screenState;
    private static Graphics screenGraphics;
    static GameCanvas instance;
    static boolean soundOn;
    static boolean compactLayout;
    static Sprite[] sprites;
    public static BitmapFont font;
    private static byte[] configData;
    private static int itemCount;
    private static int[][] configTable;
    private static int[] paletteData;
    public static boolean fastMode;
    private static KeyState gameState;
    private static boolean hasItemU;
    private static boolean hasItemV;
    private static int currentLevel;
    private static int pendingArg;
    private static int pendingArg2;
    private static boolean commandQueued;
    private static boolean commandReady;
    private static int lastCommand;
    private static boolean blinkPhase;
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
    static int cameraMinX;
    static int cameraMaxX;
    static int cameraMaxY;
    static int cameraMinY;
    static int headerSize;
    static int lastIndex;
    static int mapMaxY;
    static int mapMinY;
    static int shakeOffset;
    static int[] cameraBounds;
    static int pointerX;
    static int pointerY;
    private static int initState;
    private static int frameIndex;
    static byte[][] levelData;
    static boolean paused;
    private static Image backBuffer;
    static int currentLevel2;
    private static Image iconImage;
    private int historySize;
    public int[] palette;
    private int[] historyY;
    private int[] historyZ;
    private int anchorY;
    private static int layerCount;
    private static int[] layerWidths;
    static int[] deltaX;
    static int[] deltaY;
    static int[] deltaZ;
    private static short[][] tileLayers;
    private static int[] depthOrder;
    private static int[] depthKeys;
    private static Image[] images;
    private static int[] spriteIdsC;
    private String adUrl;
    private Image logoImage2;
    private Image askSoundImage;
    private Player musicPlayer;
    static int counter;
    static boolean finishedFlag;
    private static int actorCount;
    private static short[] actorIds;
    private static byte[] actorGroups;
    private static short[][] actorSpriteIds;
    static byte[][] actorSpriteCounts;
    static byte[][][] actorFrames;
    static int animPhase;
    static int animOffset;
    static byte[] saveData;
    static boolean bonusMode;
    int[][] grid;
    boolean[] polyFlags;
    static int gameState2;
    static int nextSubState;
    private static boolean bufferReady;
    private boolean drawingOffscreen;
    static boolean hiddenFlag;
    private static int exitCode;
    static Display display;
    private static boolean midletActive;
    private static MIDlet midlet;
    private long elapsed;
    private static long lastTickMs;
    static int animPhase2;
    private static GameCanvas current;
    private static byte[] keyDownTable;
    private static byte[] keyHoldTable;
    private static Hashtable byteMapA;
    private static Hashtable byteMapB;
    private static Random random2;

    // Runs one step of level loading, selected by levelStep.
    private static void loadLevelStep() {
        // Loading runs as a sequence of steps, one per call, so it can be spread over frames.
        // Steps 0–111 must run in order, because later steps read the header, names and stream
        // position that earlier steps leave in shared state.
        Game.ready = false;
        int level = currentLevel2;
        if (levelStep == 0) {
            // The unload loop runs until unloadStep reports it is done. Only then are sprites no
            // longer listed in spriteIdsC released.
            while (!unloadStep()) {}
            releaseStaleSprites(spriteIdsC);
        }
        if (levelStep == 1) {
            openResource2("/Spritea");
            readLevelHeader();
            readLevelNames();
            // Step 1 leaves the "/Spritea" offsets and names in entryOffsets and entryNames2. Step
            // 2 reuses them without reopening the index.
            loadSprite(10, level);
            return;
        }
        if (levelStep == 2) {
            loadSprite(9, level);
            return;
        }
        if (levelStep == 3) {
            openResource2("/Map");
            readLevelHeader();
            readLevelNames();
            // Each level's map is stored in a "/Map_" file named by its entry byte. The skip moves
            // to this level's record inside that shared file.
            openResource2(new StringBuffer().append("/Map_").append(entryNames2[configData[level]]).toString());
            skipBytes(getTileSpan(configData[level]));
            layerCount = readByte();
            readByte();
            layerWidths = new int[layerCount];
            deltaX = new int[layerCount];
            deltaY = new int[layerCount];
            deltaZ = new int[layerCount];
            tileLayers = new short[layerCount][];
            depthOrder = new int[layerCount];
            depthKeys = new int[layerCount];
            return;
        }
        if (levelStep >= 4 && levelStep < 14) {
            int idx;
            // Steps 4–13 read one layer each, so at most 10 layers are read. Steps past layerCount
            // do nothing.
            if ((idx = levelStep - 4) < layerCount) {
                depthKeys[idx] = readByte();
                layerWidths[idx] = readShort();
                deltaX[idx] = readShort();
                // Widths and heights are in 32-pixel tiles. For example, 20 tiles give 640 pixels,
                // and these pixel sizes bound the camera.
                deltaY[idx] = layerWidths[idx] << 5;
                deltaZ[idx] = deltaX[idx] << 5;
                int cells = layerWidths[idx] * deltaX[idx];
                tileLayers[idx] = new short[cells];
                for (int n = 0; n < cells; n++) {
                    tileLayers[idx][n] = readShort();
                }
            }
            return;
        }
        if (levelStep == 14) {
            openResource2("/Tile");
            readLevelHeader();
            readLevelNames();
            keyCount = 0;
            // Only tile entries that have a slot are kept. Steps 15–24 load at most 10 of them.
            for (int i = 0; i < entryCount; i++) {
                int slot;
                if ((slot = indexOfSlot(i)) != -1) {
                    frameIndices[keyCount++] = i;
                }
            }
            // The images array is sized by layerCount, so every slot from indexOfSlot must be
            // below the layer count.
            images = new Image[layerCount];
            return;
        }
        if (levelStep >= 15 && levelStep < 25) {
            int idx;
            if ((idx = levelStep - 15) < keyCount) {
                int entry;
                int slot = indexOfSlot(entry = frameIndices[idx]);
                openResource2(new StringBuffer().append("/Tile_").append(entryNames2[entry]).toString());
                skipBytes(getTileSpan(entry));
                int size = entryOffsets[entry + 1] - entryOffsets[entry];
                byte mode;
                // The first byte of an entry is a mode flag and counts toward its length. That is
                // why size - 1 bytes follow: mode 0 is encoded image data, and any other value is
                // sprite data.
                if ((mode = readByte()) == 0) {
                    images[slot] = Image.createImage(cfgBytes, readPos, size - 1);
                    readPos += size - 1;
                } else {
                    Sprite sprite;
                    (sprite = new Sprite()).loadData(cfgBytes, readPos, size - 1);
                    readPos += size - 1;
                    if (level == 1) {
                        frameIndex = 1;
                    }
                    sprite.buildFrames(frameIndex, 0, -1, -1);
                    images[slot] = sprite.frames[frameIndex][0];
                    sprite.releaseData();
                }
                // This records the image width in 32-pixel columns. For example, a 256-pixel strip
                // gives 8.
                depthOrder[slot] = images[slot].getWidth() / 32;
            }
            return;
        }
        if (levelStep == 25) {
            openResource2("/Spritea");
            readLevelHeader();
            readLevelNames();
            loadSprite(0, 0);
            return;
        }
        if (levelStep >= 26 && levelStep < 56) {
            int idx;
            // Steps 26–55 cover up to 30 "/Spritea" ids. Ids 9 and 10 are skipped because steps 1
            // and 2 already loaded them.
            if ((idx = levelStep - 26) < itemCount && idx != 9 && idx != 10) {
                loadSprite(idx, currentLevel2);
            }
            return;
        }
        if (levelStep == 56) {
            openResource2("/Spriteb");
            readLevelHeader();
            readLevelNames();
            keyCount = 0;
            for (int i = 0; i < entryCount; i++) {
                int id = i + itemCount;
                // "/Spriteb" ids are shifted by itemCount. Only entries with a nonzero variant for
                // this level are queued for steps 57–106.
                if (configTable[currentLevel2][id] != 0) {
                    frameIndices[keyCount++] = id;
                }
            }
            return;
        }
        if (levelStep >= 57 && levelStep < 107) {
            int idx;
            if ((idx = levelStep - 57) < keyCount) {
                loadSprite(frameIndices[idx], currentLevel2);
            }
            return;
        }
        if (levelStep == 107) {
            openResource2("/Scene");
            readLevelHeader();
            readLevelNames();
            openResource2(new StringBuffer().append("/Scene_").append(entryNames2[currentLevel2]).toString());
            skipBytes(getTileSpan(currentLevel2));
            // These header fields are read only to advance readPos. The data read at steps 108 and
            // 109 follows them.
            readInt();
            readShort();
            readShort();
            readShort();
            return;
        }
        if (levelStep == 108) {
            Creature.loadAll();
            return;
        }
        if (levelStep == 109) {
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
                actorGroups[i] = (byte) n;
                actorSpriteIds[i] = new short[n];
                actorSpriteCounts[i] = new byte[n];
                actorFrames[i] = new byte[n][];
                for (int j = 0; j < n; j++) {
                    actorSpriteIds[i][j] = readShort();
                    byte cnt = readByte();
                    actorSpriteCounts[i][j] = cnt;
                    // Each sprite reference has cnt frames of 8 bytes each.
                    actorFrames[i][j] = new byte[cnt << 3];
                    readBytes(actorFrames[i][j], 0, cnt << 3);
                }
            }
            return;
        }
        if (levelStep == 110) {
            loadText("/CN", level + 1);
            return;
        }
        if (levelStep == 111) {
            initState = 1;
            while (!runInitStep()) {}
        }
    }

    // Offset of an entry relative to the first entry stored in the same file.
    private static int getTileSpan(int index) {
        // Entries whose name bytes match share one file. This returns the offset inside that file,
        // measured from the first entry with the same name. For example, offsets 100 and 160 give
        // 60 for the second entry. The entry itself always matches, so an index below entryCount
        // always finds a base.
        int base = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryNames2[i] == entryNames2[index]) {
                base = entryOffsets[i];
                break;
            }
        }
        int i;
        return i = entryOffsets[index] - base;
    }

    private static void openResource2(String path) {
        try {
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
                resetReadPosition();
            }
            // Reopening the path already in the buffer only rewinds the read position. Everything
            // read from cfgBytes stays valid only until a different path is opened.
            if (currentPath.compareTo(path) == 0 && cfgBytes != null && dataLength > 0) {
                readPos = 0;
                return;
            }
            currentPath = path;
            dataStream = ((Object) instance).getClass().getResourceAsStream(path);
            if (cfgBytes == null) {
                // One 340000-byte buffer is shared by every resource, and only the first 340000
                // bytes of a file are read.
                cfgBytes = new byte[340000];
            }
            dataLength = dataStream.read(cfgBytes, 0, 340000);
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
        return (cfgBytes[readPos++] & 0xff) << 24 | (cfgBytes[readPos++] & 0xff) << 16 | (cfgBytes[readPos++] & 0xff) << 8 | cfgBytes[readPos++] & 0xff;
    }

    public static short readShort() {
        int v;
        // Big-endian and signed, so 0xFFFF reads as -1.
        return (short) (v = (cfgBytes[readPos++] & 0xff) << 8 | cfgBytes[readPos++] & 0xff);
    }

    public static byte readByte() {
        int v;
        return (byte) (v = cfgBytes[readPos++] & 0xff);
    }

    public static void readBytes(byte[] dest, int offset, int count) {
        System.arraycopy(cfgBytes, readPos, dest, 0, count);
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
            path = new StringBuffer().append("/Spriteb_").append(entryNames2[index]).toString();
        } else {
            isItem = 1;
            path = new StringBuffer().append("/Spritea_").append(entryNames2[spriteId]).toString();
        }
        int frameLen = entryOffsets[index + 1] - entryOffsets[index];
        int frameVal = configTable[level][spriteId];
        // "Spritea" sprites are rebuilt only when their variant changed
        if (isItem != 0) {
            if (paletteData[spriteId] != frameVal) {
                try {
                    openResource2(path);
                } catch (Exception e) {}
                buildSpriteFrame(spriteId, getTileSpan(spriteId), frameLen, frameVal);
            }
        } else {
            try {
                openResource2(path);
            } catch (Exception e) {}
            buildSpriteFrame(spriteId, getTileSpan(index), frameLen, frameVal);
        }
        if (isItem != 0) {
            // This remembers the built variant so an unchanged "/Spritea" sprite is not rebuilt on
            // the next level.
            paletteData[spriteId] = frameVal;
        }
    }

    private static void buildSpriteFrame(int slot, int offset, int length, int param) {
        // Any previous sprite in the slot is disposed before its replacement is built.
        if (sprites[slot] != null) {
            sprites[slot].dispose();
            sprites[slot] = null;
        }
        sprites[slot] = new Sprite();
        readPos = offset;
        sprites[slot].loadData(cfgBytes, readPos, length);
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
            sprites[slot].buildVariant(param);
            sprites[slot].releaseData();
            Sprite.setScale(100);
            return;
        }
        sprites[slot].buildVariant(param);
        sprites[slot].releaseData();
    }

    public GameCanvas(Object midletArg, Object extra) {
        super();
        Object midletObj = midletArg;
        current = this;
        exitCode = -1;
        midletActive = true;
        midlet = (MIDlet) midletObj;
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
        elapsed = lastTickMs;
        historySize = 30;
        palette = new int[historySize];
        historyY = new int[historySize];
        historyZ = new int[historySize];
        anchorY = -9999;
        adUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
        logoImage2 = null;
        askSoundImage = null;
        musicPlayer = null;
        grid = new int[3][3];
        polyFlags = new boolean[9];
        drawingOffscreen = true;
        gameState = KeyState.create(this);
    }

    public final void pointerPressed(int x, int y) {
        gameState.press(x, y);
    }

    public final void pointerReleased(int x, int y) {
        gameState.release(x, y);
    }

    public final void pointerDragged(int x, int y) {
        gameState.drag(x, y);
    }

    static void requestScene(int scene) {
        queueCommand(scene, -1, true);
    }

    static void requestSceneWithArg(int scene, int arg) {
        queueCommand(scene, arg, true);
    }

    private static void queueCommand(int command, int arg, boolean force) {
        try {
            if (compactLayout) {
                // Requests are ignored while this channel is muted: on a compact layout when
                // hasItemV is unset, otherwise when saveData[54] is nonzero. Negative ids and the
                // id already playing are also ignored.
                if (!hasItemV || command < 0) {
                    return;
                }
            } else if (saveData[54] != 0 || command < 0) {
                return;
            }
            if (command == currentLevel) {
                return;
            }
            pendingArg = command;
            pendingArg2 = arg;
            commandQueued = true;
            commandReady = true;
            return;
        } catch (Throwable e) {
            return;
        }
    }

    static void flushPendingCommand() {
        try {
            if (currentLevel >= 0) {
                if (Config.soundEnabled) {
                    // Channel 0 is stopped only when something is recorded as playing, and the
                    // record is then cleared to -1.
                    ResourceLoader.stop(0);
                }
                currentLevel = -1;
            }
            if (hiddenFlag) {
                lastCommand = -1;
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    static void requestMenu(int menu) {
        playEffect(menu, 1, false);
    }

    static void requestMenuForced(int menu) {
        playEffect(menu, 1, true);
    }

    static void requestDialog(int dialog) {
        playEffect(dialog, 1, true);
    }

    static void requestHome() {
        playEffect(24, 1, false);
    }

    static void toggleBlink() {
        int effect;
        // Each call alternates between effects 26 and 27.
        playEffect(effect = blinkPhase ? 26 : 27, 1, true);
        blinkPhase = !blinkPhase;
    }

    static void playEffect(int effect, int volume, boolean force) {
        if (compactLayout) {
            if (!hasItemU || effect < 0) {
                return;
            }
        } else if (saveData[53] != 0 || effect < 0) {
            return;
        }
        if (volume < 0) {
            volume = 0;
        }
        try {
            if (force && Config.soundEnabled) {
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

    static void resumeAudio() {
        if (!KeyState.pending) {
            return;
        }
        KeyState.pending = false;
        clearSlots();
    }

    static boolean isKeyHeld(int key) {
        return isSlotActive(key);
    }

    static boolean isInGameKeyRange() {
        if (findFirstReadySlot() >= 1 && findFirstReadySlot() <= 19) {
            return true;
        }
        return false;
    }

    // True when the same key is pressed twice within 200 ms.
    static boolean wasKeyTapped(int key) {
        if (isKeyDown(key)) {
            // A successful double tap clears the record, so a third quick press starts a new pair
            // instead of counting again.
            if (key == lastKeyCode && System.currentTimeMillis() - startTime <= 200L) {
                lastKeyCode = -1;
                startTime = 0L;
                return true;
            }
            lastKeyCode = key;
            startTime = System.currentTimeMillis();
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
            repeatDeadline = animPhase2 + 4;
            return true;
        }
        int gap = 5;
        int code = key;
        if (isSlotActive(key) && animPhase2 - repeatDeadline > 5) {
            repeatDeadline = animPhase2;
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
        byte slot = lookupByte(keyCode);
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
        byte slot = lookupByte(keyCode);
        if (keyHoldTable != null && keyHoldTable[slot] > 0) {
            byte[] hold = keyHoldTable;
            // a negative count marks a released key
            hold[slot] = (byte) -hold[slot];
        }
    }

    private static void readLevelHeader() {
        tileTotal = 0;
        (entryOffsets = new int[(entryCount = readShort()) + 1])[0] = 0;
        readInts(entryOffsets, 1, entryCount);
    }

    private static void readLevelNames() {
        readBytes(entryNames2, 0, entryCount);
    }

    // Clamps the view to the map and moves it, eased when smooth is set.
    static final void updateCamera(boolean smooth) {
        cameraMinX = headerSize;
        cameraMaxX = lastIndex;
        cameraMaxY = mapMaxY;
        cameraMinY = mapMinY;
        // The view is 640 by 352 and is centred on the pointer, using half sizes of 320 and 176.
        int x = pointerX - 320;
        int y = pointerY - 176;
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
        int maxX = deltaY[0] - 640;
        if (x >= maxX) {
            x = maxX - 1;
        }
        if (y < 0) {
            y = 0;
        }
        int maxY = deltaZ[0] - 352;
        if (y > maxY) {
            y = maxY;
        }
        if (smooth) {
            int dx = x - cameraX2;
            int dy = y - cameraY2;
            int adx = dx >= 0 ? dx : -dx;
            int ady = dy >= 0 ? dy : -dy;
            // The longer axis is capped at 30 pixels per step, and the other axis is scaled by an
            // 8.8 ratio to keep the direction. For example, dx 90 and dy 45 become 30 and 15, and
            // the camera then moves half of that. When both axes are equal, no cap applies.
            // Dividing by the larger axis means the divisor is never zero.
            if (adx > ady) {
                if (adx > 30) {
                    int ratio = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? 30 : -30) * ratio >> 8;
                }
            } else if (adx < ady && ady > 30) {
                int ratio = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * ratio >> 8;
            }
            cameraX2 += dx / 2;
            // A one-pixel vertical gap would halve to zero, so it is closed directly.
            if (dy == 1) {
                cameraY2++;
            } else {
                cameraY2 += dy / 2;
            }
        } else {
            cameraX2 = x;
            cameraY2 = y;
            pointerX = x + 320;
            pointerY = y + 176;
        }
        if (shakeOffset != 0) {
            // Integer halving decays the shake to 0 within a few calls.
            shakeOffset /= 2;
        }
        // The visible rectangle, stored as left, top, right, bottom.
        cameraBounds[0] = cameraX2;
        cameraBounds[1] = cameraY2;
        cameraBounds[2] = cameraX2 + 640;
        cameraBounds[3] = cameraY2 + 352;
    }

    static void setScreenState(int state) {
        if (state == 6) {
            // Entering state 6 stops channel-0 audio before the switch.
            flushPendingCommand();
        }
        screenState = state;
        fastMode = true;
        if (screenState == 7 && gameState2 == 4) {
            Creature.player.setAction(54);
            setScreen(nextSubState);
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
                instance.resetCell(19);
                break;
            default:
                break;
        }
    }

    final void startGameThread() {
        GameCanvas self = this;
        // The thread and key tables are created only on the first call. Setting exitCode to 0
        // stops later calls from starting a second loop. Each call still resets elapsedTicks.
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
            new Thread(self).start();
        }
        elapsedTicks = 0;
        initScaleBase();
    }
}
