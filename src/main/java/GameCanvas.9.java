import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    private static int levelStep;
    public static boolean skipMessages;
    private static boolean needSplash;
    private static InputStream resourceStream;
    private static String resourceName;
    static int screenState;
    static int gameMode;
    private static Graphics screenGraphics;
    static GameCanvas instance;
    static boolean compactLayout;
    static Sprite[] sprites;
    public static BitmapFont textRenderer;
    public static BitmapFont font;
    private static int[] paletteData;
    private static boolean repaintPending;
    public static boolean fastMode;
    private static KeyState gameState;
    private static boolean initialized;
    private static int requestedTrack;
    private static int startingTrack;
    private static int loopCount;
    private static boolean stopRequested;
    private static boolean trackChanged;
    private static int currentTrack;
    static int lastKey;
    private static long startTime;
    private static int elapsedTicks;
    static int cameraX2;
    static int[] cameraBounds;
    static int loadStep;
    static boolean paused;
    public static boolean exitRequested;
    private static int effectCount;
    static int currentLevel2;
    private static boolean resumeToEndMenu;
    private static boolean inputLocked;
    private static int introTimer;
    private static Image backgroundImage;
    private static Image iconImage;
    private static byte[] byteBuffer;
    static int mode;
    static int refreshStage;
    static int refreshHud;
    private static int animCounter;
    private static int refreshStep;
    public int[] palette;
    private static int[] layerWidths;
    static int[] layerHeights;
    static int[] deltaY;
    private static short[][] tileLayers;
    private static boolean dirty;
    private String adUrl;
    private Image logoImage2;
    private Image askSoundImage;
    private int askSoundTimer;
    private Player musicPlayer;
    private int musicVolume;
    private Sprite activeSprite;
    static long elapsedMillis;
    private static boolean portraitWarning;
    static int columnIndex;
    static int cursorY;
    static int counter;
    static boolean active;
    static boolean finishedFlag;
    private static int actorCount;
    private static short[] actorIds;
    private static byte[] actorGroups;
    private static short[][] actorSpriteIds;
    static int stageTick;
    static int overlayCount;
    static int selection;
    private static int debugFrameCount;
    static int originY;
    static int animPhase;
    private static int bubbleSet;
    private static int loadTimer;
    static boolean bonusMode;
    static boolean inMenu2;
    private static Graphics canvasGraphics = null;
    static boolean hiddenFlag;
    private static int exitCode;
    private static int frameDeltaMs;
    static int animPhase2;

    public final void showNotify() {
        fastMode = true;
        boolean wasHidden = hiddenFlag;
        // In mode 5, only the stage and HUD refresh is requested; no audio or track is restored.
        if (mode == 5) {
            refreshStage = 1;
            refreshHud = 1;
            resumeClock();
            return;
        }
        resumeClock();
        if (wasHidden) {
            resumeAudio();
            System.gc();
            // Tracks above 11 are not requeued. Tracks 8 and 9 get a count of 1, and every other
            // track gets -1.
            if (screenState == 7 && gameMode == 1) {
                // A pending resumeToEndMenu goes to the end menu instead of restoring music.
                if (resumeToEndMenu) {
                    flushPendingCommand();
                    setScreenState(8);
                    handleAction(19);
                } else if (currentTrack <= 11) {
                    if (currentTrack != 9 && currentTrack != 8) {
                        queueCommand(currentTrack, -1, true);
                    } else {
                        queueCommand(currentTrack, 1, true);
                    }
                }
            } else if (screenState != 8 && gameMode != 3 && currentTrack <= 11) {
                if (currentTrack != 9 && currentTrack != 8) {
                    queueCommand(currentTrack, -1, true);
                } else {
                    queueCommand(currentTrack, 1, true);
                }
            }
            if (mode == 20 || mode == 21 || mode == 22 || mode == 5 || mode == 17 || mode == 7) {
                refreshStage = 1;
                refreshHud = 1;
                refreshStep = 0;
                refreshScreen();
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
            portraitWarning = true;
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
        if (portraitWarning) {
            portraitWarning = false;
            hideNotify();
            showNotify();
        }

        // Accumulate play time, capped
        if (screenState == 7 && gameMode == 1 && (!(cursorY >= 0 && columnIndex >= 0) || !active) && !inMenu2
                && !paused && overlayCount == 0) {
            elapsedMillis += (long) frameDeltaMs;
            // 5,999,000 ms is 99 minutes 59 seconds.
            if (elapsedMillis > 5999000L) {
                elapsedMillis = 5999000L;
            }
        }

        Graphics g = canvasGraphics;
        screenGraphics = g;

        if (isOptionSet(16)) {
            debugFrameCount = 0;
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
                    elapsedTicks++;
                    break;

                case 2:
                    if (logoImage2 == null) {
                        flushPendingCommand();

                        loadStep = 1;

                        // unloadStep is called repeatedly until it reports completion, so all
                        // resources are freed before the exit image loads.
                        while (!unloadStep()) {
                        }

                        if (backgroundImage != null) {
                            backgroundImage = null;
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
                            logoImage2 = Image.createImage("/newexit.png");
                        } catch (Exception e) {
                        }
                    }

                    screenGraphics.drawImage(logoImage2, 320, 180, 3);
                    canvasGraphics.setColor(65280);
                    canvasGraphics.drawRect(34, 305, 108, 53);
                    canvasGraphics.drawRect(532 - 31, 305, 108, 53);

                    // The red outline is drawn over the green one while the pointer hovers.
                    if (gameState.isPointerOver(34, 305, 108, 53)) {
                        canvasGraphics.setColor(16711680);
                        canvasGraphics.drawRect(34, 305, 108, 53);
                    }

                    if (gameState.isPointerOver(532 - 31, 305, 108, 53)) {
                        canvasGraphics.setColor(16711680);
                        canvasGraphics.drawRect(532 - 31, 305, 108, 53);
                    }

                    if (gameState.wasTapped(532 - 31, 305, 108, 53)) {
                        exitCode = -1;
                    }

                    // The left box opens adUrl and waits 3 seconds before the exit code is set.
                    if (gameState.wasTapped(34, 305, 108, 53)) {
                        try {
                            ((MIDlet) GloftSPC5.midlet).platformRequest(adUrl);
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
                    if (backgroundImage != null) {
                        backgroundImage = null;
                    }

                    releaseOffscreen();
                    resumeAudio();
                    // The offscreen buffer and background are dropped before the level reset, then
                    // loading begins in state 6.
                    resetLevel();
                    setScreenState(6);
                    break;

                case 6: {
                    flushPendingCommand();
                    runLoadStep();

                    boolean needDraw = skipMessages;
                    elapsedTicks = levelStep;

                    if (needDraw) {
                        drawTitleScreen();
                    }

                    // Progress is half of levelStep, so a levelStep of 200 shows 100%.
                    int pct = elapsedTicks >> 1;

                    if (dirty) {
                        drawTitleScreen();
                    }

                    int rank = toSlotId(currentLevel2);
                    screenGraphics.setColor(463378);
                    screenGraphics.fillRect(0, 51, 640, 195);
                    screenGraphics.setClip(0, 25, 640, 90);

                    int height = font.getTextHeight(getString(rank + 276), 640 - 20);
                    font.drawText(screenGraphics, getString(rank + 276), 320, 115 - animCounter, 640 - 20, 17);

                    // The scrolling text moves one pixel every third frame. It wraps once it has
                    // moved past its own height plus the 90-pixel clip.
                    if (loadTimer < 2) {
                        loadTimer++;
                    } else {
                        animCounter++;
                        loadTimer = 0;
                    }

                    if (animCounter > height + 90) {
                        animCounter = 0;
                    }

                    // 463378 is 0x071212, and -16313838 is 0xFF071212, the same colour with a full
                    // alpha byte.
                    drawBlendedPanel(screenGraphics, 0, 25, 640, 28, -16313838, 463378);
                    drawBlendedPanel(screenGraphics, 0, 87, 640, 28, 463378, -16313838);
                    screenGraphics.setClip(0, 51, 640, 195);

                    int alpha = 40;
                    int correction = 6;
                    boolean mirror = true;

                    // The characters slide in by 12 pixels per frame until they reach 320. They
                    // hold there with a speech bubble that changes at 50%, then slide out by 13
                    // pixels per frame from 70% on.
                    if (sprites != null && sprites[9] != null && sprites[10] != null && screenState != 4) {
                        if (pct < 1) {
                        } else if (pct < 31) {
                            alpha = 40;
                            mirror = true;
                            correction = 6;

                            if (originY > 320) {
                                originY -= 12;
                            } else {
                                alpha = 54;
                                mirror = false;
                                correction = 12;
                                originY = 320;

                                if (pct < 50) {
                                    drawBubble(screenGraphics, 97 + (bubbleSet << 1), originY + 40, 150, 0, 0);
                                } else {
                                    drawBubble(screenGraphics, 97 + (bubbleSet << 1) + 1, originY - 40, 150, 0, 0);
                                }
                            }
                        } else if (pct < 70) {
                            alpha = 54;
                            mirror = false;
                            correction = 12;
                            originY = 320;

                            if (pct < 50) {
                                drawBubble(screenGraphics, 97 + (bubbleSet << 1), originY + 40, 150, 0, 0);
                            } else {
                                drawBubble(screenGraphics, 97 + (bubbleSet << 1) + 1, originY - 40, 150, 0, 0);
                            }
                        } else {
                            alpha = 40;
                            mirror = true;
                            correction = 6;

                            if (originY > -320) {
                                originY -= 13;
                            }
                        }

                        sprites[9].paint(screenGraphics, alpha, true, originY - 40, 245, mirror ? 1 : 0, 0, 0);
                        sprites[10].paint(screenGraphics, correction, true, originY + 40, 245, 1, 0, 0);
                    }

                    if (pct < 100) {
                        screenGraphics.setClip(470, 275, 170, 77);
                        screenGraphics.setColor(463378);
                        screenGraphics.fillRect(470, 275, 170, 77);
                        font.drawText(screenGraphics, pct + "%", 640 - 40, 287, 640, 10);

                        if (sprites != null && sprites[2] != null) {
                            // The loading animation frame is scaled to the percentage. With 11
                            // frames at 50%, frame (10 * 50) / 100 = 5 is shown.
                            int frame = (sprites[2].getFrameCount(0) - 1) * pct / 100;
                            sprites[2].paintFrame(screenGraphics, 0, frame, 470 + 50, 287 + 23, 0, 0, 0);
                            sprites[2].update(1);
                        }
                    }

                    // Once skipMessages is set, a game key press starts play in state 7 with game
                    // mode 1. Until then a prompt blinks for 5 of every 10 animPhase2 values.
                    if (needDraw) {
                        if (isInGameKeyRange()) {
                            animPhase = 0;
                            originY = 0;
                            clearStatCounters();
                            recordStat(9);
                            setScreenState(7);
                            gameMode = 1;
                            break;
                        }

                        screenGraphics.setClip(0, 0, 640, 360);

                        if (animPhase2 % 10 < 5) {
                            font.drawText(g, getString(260), 320, 355, 640, 0x21);
                        }

                        sprites[2].paint(screenGraphics, 1, false, 470 + 50, 287 + 23, 0, 0, 0);
                    }
                    break;
                }

                case 7:
                    drawGame(g);
                    break;

                case 8:
                    updateMenu();
                    break;

                case 9:
                    resumeAudio();
                    Creature.resetGame();

                    for (int j = 0; j < effectCount; j++) {
                        clearEventFlag(j);
                    }

                    // Event flags 0 to effectCount-1 are cleared and the level music is queued to
                    // repeat forever.
                    queueCommand(SoundTable.levelMusic[currentLevel2], -1, true);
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
                        textRenderer.setPalette(0);
                        textRenderer.drawText(screenGraphics, getString(0), 320, 232, 640, 0x3);
                        introTimer++;
                        done = false;
                    } else if (introTimer >= 100) {
                        done = true;
                    } else {
                        textRenderer.drawText(screenGraphics, getString(2), 320, 180, 480, 0x3);
                        introTimer++;
                        done = false;
                    }

                    if (done) {
                        introTimer = 0;
                        iconImage = null;

                        // Track 11 is queued only when compactLayout is off.
                        if (!compactLayout) {
                            queueCommand(11, -1, true);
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
                    Graphics g2 = screenGraphics;

                    if (askSoundImage == null) {
                        try {
                            askSoundImage = Image.createImage("/newasksound.png");
                        } catch (Exception e) {
                        }
                    }

                    g2.setColor(0);
                    g2.fillRect(0, 0, 640, 360);

                    // The timer rises by 2 per frame while below 25, so only the image, clipped
                    // above the buttons at y 302, shows for 13 frames. The buttons appear on the
                    // 14th frame.
                    if (askSoundTimer < 25) {
                        g2.setColor(0);
                        g2.fillRect(0, 0, 640, 360);
                        g2.setClip(0, 0, 640, 294);
                        g2.drawImage(askSoundImage, 320, 180, 0x3);
                        askSoundTimer++;
                    } else {
                        g2.setClip(0, 0, 640, 360);
                        g2.drawImage(askSoundImage, 320, 180, 0x3);
                        g2.setColor(65280);
                        g2.drawRect(0, 302, 108, 57);
                        g2.drawRect(531, 302, 108, 57);

                        if (gameState.isPointerOver(0, 302, 108, 57)) {
                            g2.setColor(16711680);
                            g2.drawRect(0, 302, 108, 57);
                        }

                        if (gameState.isPointerOver(531, 302, 108, 57)) {
                            g2.setColor(16711680);
                            g2.drawRect(531, 302, 108, 57);
                        }

                        // The right box continues without sound. The left box first prepares the
                        // MIDI player.
                        if (gameState.wasTapped(531, 302, 108, 57)) {
                            needSplash = false;
                            setScreenState(16);
                        } else if (gameState.wasTapped(0, 302, 108, 57)) {
                            try {
                                musicPlayer = Manager.createPlayer("is".getClass().getResourceAsStream("/sound.mid"), "audio/midi");
                                musicPlayer.realize();
                                musicPlayer.prefetch();
                            } catch (Exception e) {
                            }

                            needSplash = true;
                            setScreenState(16);
                        }
                    }

                    askSoundTimer++;
                    break;
                }

                case 16: {
                    Graphics g3 = screenGraphics;

                    // A non-null askSoundImage marks the first frame here. After that, musicVolume
                    // serves as a frame countdown for the sprites[4] animation.
                    if (askSoundImage != null) {
                        askSoundImage = null;

                        if (musicPlayer != null && needSplash) {
                            try {
                                musicPlayer.start();
                            } catch (Exception e) {
                            }
                        }

                        activeSprite = sprites[4];

                        // The countdown is the sum of frame durations of animation 0. For example,
                        // three frames of 10 give 30 frames before state 1.
                        for (int i = 0; i < activeSprite.getFrameCount(0); i++) {
                            musicVolume += activeSprite.getFrameDuration(0, i);
                        }

                        g3.setColor(0);
                        g3.fillRect(0, 0, 640, 360);
                    }

                    if (musicVolume > 0) {
                        activeSprite.paint(screenGraphics, 0, true, 320, 180, 0, 0, 0);
                    } else {
                        setScreenState(1);
                    }

                    musicVolume--;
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
                flushPendingCommand();
            } else if (trackChanged || !ResourceLoader.isPlaying(0)) {
                trackChanged = false;
                boolean restart = false;
                int previousTrack = requestedTrack;

                if (stopRequested) {
                    stopRequested = false;
                    flushPendingCommand();
                }

                // Only tracks 0 to 11 are played. A loop count of -1 replays the same track
                // forever, a count above 1 replays it and counts down, and anything else leaves
                // startingTrack at -1 so nothing restarts.
                if (requestedTrack >= 0 && requestedTrack <= 11) {
                    if (loopCount == -1) {
                        startingTrack = requestedTrack;
                        restart = true;
                    } else if (loopCount > 1) {
                        loopCount--;
                        startingTrack = requestedTrack;
                        restart = true;
                    } else {
                        startingTrack = -1;
                    }
                }

                boolean inBonus = false;

                // This finds out whether the track that just ended is a jingle other than the
                // current level's music.
                for (int i = SoundTable.jingles.length - 1; i >= 0; i--) {
                    if (SoundTable.jingles[i] == previousTrack
                            && SoundTable.jingles[i] != SoundTable.levelMusic[currentLevel2]) {
                        inBonus = true;
                        break;
                    }
                }

                // A jingle marked to repeat forever is not replayed outside bonus mode; the level
                // music is queued in its place.
                if (inBonus && startingTrack == previousTrack && loopCount == -1 && !bonusMode) {
                    queueCommand(SoundTable.levelMusic[currentLevel2], -1, true);
                } else if (startingTrack >= 0 && (restart || startingTrack != requestedTrack)) {
                    try {
                        ResourceLoader.prepare(startingTrack);
                        ResourceLoader.load(startingTrack);
                        ResourceLoader.play(0, startingTrack, 1, 100, 0);
                    } catch (Exception e) {
                    }

                    requestedTrack = startingTrack;
                    startingTrack = -1;
                }
            }
        } catch (Throwable t) {
        }

        if (isOptionSet(16)) {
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
        gameState.endFrame();
    }

    /**
     * This returns the first stage whose first id equals slot, or -1.
     */
    static int findStageIndex(int slot) {
        for (int j = 0; j < actorCount; j++) {
            if (actorSpriteIds[j][0] == slot) {
                return j;
            }
        }

        return -1;
    }

    static void loadStage() {
        Creature.activateObjects(actorSpriteIds[columnIndex], actorGroups[columnIndex]);
        int playerFrame = Creature.player.frameNo;
        short[] ids = actorSpriteIds[columnIndex];
        boolean found = false;

        for (int j = 0; j < ids.length; j++) {
            if (playerFrame == ids[j]) {
                found = true;
                break;
            }
        }

        // active is set only when the player's frame is among this stage's ids.
        active = found;
        stageTick = 0;
        finishedFlag = false;
    }

    /**
     * Setting columnIndex to -1 marks that no stage is running, and updateStage then does nothing.
     */
    static void unloadStage(boolean statValue) {
        Creature.setObjectFlags(actorSpriteIds[columnIndex], actorGroups[columnIndex], statValue);
        cursorY = -1;
        columnIndex = -1;
        counter = -1;
    }

    static void resetStage() {
        finishedFlag = true;
        unloadStage(false);
    }

    /**
     * A cursorY of -1 means the stage is not loaded yet. The first call loads it and later calls
     * update it.
     */
    private static void updateStage(int playerId, int enemyId) {
        if (columnIndex >= 0) {
            int prevColumnIndex = columnIndex;

            if (cursorY >= 0) {
                Creature.updateFrame(playerId, enemyId,
                                     actorSpriteIds[columnIndex], actorGroups[columnIndex]);
            } else {
                loadStage();
            }

            // If the update switched or ended the stage, this call does not advance it.
            if (prevColumnIndex == columnIndex) {
                cursorY++;

                // With actorIds 3, cursorY goes from 0 to 3 across three update calls and then the
                // stage unloads.
                if (cursorY >= actorIds[columnIndex]) {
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
        return getString(index);
    }

    /**
     * Each slot has a text bank of 2^bankShift entries after bank 0. With a shift of 8 and slot 0,
     * the offset is 256.
     */
    static String getLevelText(int messageIndex) {
        return getString(messageIndex + (toSlotId(currentLevel2) + 1) * (1 << TextTable.bankShift));
    }
}
