import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    private static boolean loaded;
    private static int[] frameIndices;
    static Sprite[] sprites;
    private static int spriteCount;
    private static int itemCount;
    private static int[] paletteData;
    private static int elapsedTicks;
    private static int tileTotal;
    static int cameraX2;
    static int cameraY2;
    static int headerSize;
    static int lastIndex;
    static int mapMaxY;
    static int mapMinY;
    static int fileCount;
    static int shakeOffset;
    static int loadStep;
    private static int initState;
    static byte[][] levelData;
    static boolean paused;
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
    static int timeLimit;
    static int currentLevel2;
    private static boolean pending;
    static int lives2;
    private static int animCounter;
    private static int[] layerWidths;
    static int[] deltaX;
    static int[] deltaY;
    static int[] deltaZ;
    private static short[][] tileLayers;
    private static int[] depthOrder;
    private static int[] depthKeys;
    private static byte[][] messageBytes;
    private static Image[] images;
    private static boolean dirty;
    static long elapsedMillis;
    static int columnIndex;
    static int cursorY;
    static boolean flagged;
    static boolean marked;
    private static short[] actorIds;
    private static byte[] actorGroups;
    private static short[][] actorSpriteIds;
    static byte[][] actorSpriteCounts;
    static byte[][][] actorFrames;
    static int busyCount;
    static int animPhase;
    private static int hp;
    static boolean gameOver;
    private static boolean hasTarget;
    static boolean inMenu2;
    static int ballY;
    static int ballRadius;
    static int menuState2;

    // Releases level data one stage per call; returns true once everything is unloaded.
    private static boolean unloadStep() {
        // Stages 1 to 5 each advance loadStep once, and stage 6 reports completion. Any other
        // value, including 0, does nothing and returns false, so resetLevel must set loadStep to 1
        // first.
        switch (loadStep) {
            case 1:
                try {
                    ResourceLoader.release();
                } catch (Exception var3) {
                }
                // Exceptions from release are swallowed so the step still advances and the unload
                // cannot stall at stage 1.
                ++loadStep;
                break;
            case 2:
                // Slots below itemCount and slot 6 survive the unload. The others are reset before
                // release and then cleared.
                for(int var1 = itemCount; var1 < spriteCount; ++var1) {
                        if (sprites[var1] != null && var1 != 6) {
                            sprites[var1].reset();
                            sprites[var1].release();
                            sprites[var1] = null;
                    }
                }

                ++loadStep;
                break;
                case 3:
                    layerWidths = null;
                    deltaX = null; 
                    deltaY = null; 
                    deltaZ = null;
                    clearShortRows(tileLayers);
                    tileLayers = null;

                    depthOrder = null;
                    depthKeys = null;
                    clearByteRows((byte[][]) null);
                    messageBytes = null;
                    if (images != null) {
                        for(int var2 = 0; var2 < images.length; ++var2) {
                                if (images[var2] != null) {
                                    images[var2] = null;
                            }
                        }
                    }
                    images = null;
                    ++loadStep;
                    break;
            case 4:
                images = null;
                ++loadStep;
                break;
            case 5:
                Creature.unloadLevel();
                actorIds = null;
                actorGroups = null;
                clearShortRows(actorSpriteIds);
                actorSpriteIds = null;

                clearByteRows(actorSpriteCounts);
                actorSpriteCounts = null;

                if (actorFrames != null) {
                    for(int var3 = 0; var3 < actorFrames.length; ++var3) {
                        clearByteRows(actorFrames[var3]);
                    }
                    actorFrames = null;
                }
                levelData = null;
                unloadScript(1 + currentLevel2);
                ++loadStep;
                // The back buffer dropped here is created again in stage 1 of runInitStep.
                backBuffer = null;
                backBuffer2 = null;
                exitRequested = false;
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
                backBuffer2 = backBuffer.getGraphics();
                exitRequested = true;
                menuState2 = 0;
                setScreen(0);
                releaseOffscreen();
                columnIndex = -1;
                cursorY = -1;
                paused = false;
                resetProgress();
                gameOver = false;
                hasTarget = false;
                ballY = 0;
                ballRadius = 0;
                busyCount = 0;
                lives2 = 0;
                inMenu2 = false;
                timeLimit = 0;
                elapsedMillis = 0L;
                for(int var2 = 0; var2 < effectCount; ++var2) {
                    clearEventFlag(var2);
                }

                ++initState;
                return false;
            case 2:
                Creature.loadFrameData();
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
                Creature.updateAll();
                Globals.done = true;
                headerSize = 0;
                // This requires deltaY and deltaZ to hold at least one element, although
                // unloadStep stage 3 sets both to null. It subtracts the 640 by 352 screen:
                // deltaY[0] 1000 gives 360.
                lastIndex = deltaY[0] - 640;
                mapMinY = 0;
                mapMaxY = deltaZ[0] - 352;
                fileCount = 0;
                Creature.player.initialize();
                updateCamera(false);
                Creature.tickAll(cameraX2, cameraY2);
                Creature.updateObjects();
                Creature.tickAll(cameraX2, cameraY2);
                Creature.updateObjects();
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
        hp = randomInRange(0, 1);
        animCounter = 0;
        elapsedTicks = 0;
        if (sprites[9] != null) {
            sprites[9].setState(-1);
            sprites[9].setFrame(0);
        }

        if (sprites[10] != null) {
            // Sprite 10 gets state 0 only on levels 4 and 8 to 12, and -1 on every other level.
            if (currentLevel2 != 4 && currentLevel2 != 8 && currentLevel2 != 9 && currentLevel2 != 10 && currentLevel2 != 11 && currentLevel2 != 12) {
                sprites[10].setState(-1);
            } else {
                sprites[10].setState(0);
            }
        }
        dirty = true;
        // This puts unloadStep at its first stage for the following calls.
        loadStep = 1;
}

    private static int indexOfSlot(int slot) {
        // This returns the first index whose key equals slot, or -1 if there is none. depthKeys
        // must not be null.
        for(int var2 = 0; var2 < depthKeys.length; ++var2) {
            if (depthKeys[var2] == slot) {
                return var2;
            }
        }

        return -1;
    }
}
