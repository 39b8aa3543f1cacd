import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose drawFrame both advances and draws the game, so each call is one tick. Nearly all
 * state is static.
 */
final class GameCanvas extends Canvas implements Runnable {

    private static int[] indexTable;

    private static InputStream resourceStream;

    static int screenState;

    static int gameMode;

    private static Graphics screenGraphics;

    static GameCanvas instance;

    static boolean initialized;

    static Sprite[] sprites;

    public static BitmapFont font;

    private static BitmapFont smallFont;

    private static int[][] tableGrid;

    private static int[] actionTable;

    public static boolean fastMode;

    private static int loadPhase;

    private static boolean redrawPending;

    private static long lastFrameTime;

    private static int elapsedTicks;

    private static int[] levelTable;

    /**
     * Screen X offset for camera panning.
     */
    static int cameraX2;

    /**
     * Screen Y offset for camera panning.
     */
    static int cameraY2;

    /**
     * Cached camera view used to skip redraws when the view
     * has not changed since the previous frame.
     */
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

    static int mapExtent;

    static int loadStep;

    static byte[][] dataBlocks;

    static boolean paused;

    private static Graphics bufferGraphics;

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

    private static Image background;

    private static byte[] flagBytes;

    static int phase;

    private static int animCount;

    private static int animFrame;

    public int[] values;

    static int[] spriteIdsA;

    private static int[] spriteIdsB;

    private Image frameImage;

    static long elapsedMillis;

    private static long frameStart;

    static int columnIndex;

    static int cursorY;

    static boolean active;

    private static byte[] statBytes;

    static int mode2;

    static int busyCount;

    private static Image overlayImage;

    private static String[] entryNames;

    private static int[] entryValues;

    private static int cursorPos;

    static int nodeCount;

    static int animPhase;

    static int animOffset;

    static byte[] saveData;

    static boolean bonusMode;

    static int menuSelection;

    static int fadeTimer;

    private static int startCount;

    private static int stepMode;

    static boolean inMenu2;

    /**
     * While inMenu2 is set, this holds the dialog stage: 0 loads the node, 1 shows the speaker
     * text, 2 shows the choices.
     */
    public static int cameraX;

    static int cameraY;

    static boolean dialogOpen;

    static boolean hintShown;

    static int currentNode;

    static int speakerId;

    static int choiceSpeakerId;

    /**
     * Slot 0 is the speaker text and end action, slots 1..3 are choices, and slot 4 is the choice
     * count.
     */
    static int[] effects2;

    private static int scrollPos1;

    private static int scrollPos2;

    private static int scrollMax1;

    private static int scrollMax2;

    private static int outlineColor;

    private static int boxY;

    private static int[][] frameTables;

    private static int[] physicsTable;

    /**
     * Stage within the current minigame.
     */
    static int ballX;

    /**
     * 1 selects the number grid and other positive values the lock puzzle. It is set to 0 on
     * success and to -1 when a puzzle is abandoned.
     */
    static int ballY;

    static int ballZ;

    private static int ballSpeed;

    static int pieceCount;

    /**
     * Negative for given cells, 0 for empty cells, positive for placed values.
     */
    int[][] grid;

    boolean[] polyFlags;

    int cursorCol;

    int cursorCol2;

    int edgeIndex;

    int cursorIndex2;

    private int edgeStartX;

    private int code;

    private int codeMask;

    /**
     * Cursor column, 0..2.
     */
    private int edgeEndY;

    /**
     * Cursor row, 0..10.
     */
    private int edgeMinY;

    /**
     * Bit c is set once column c is solved.
     */
    private int edgeMaxY;

    private static short[] levelData2;

    private static boolean newBest;

    static int animPhase2;

    private void drawFrame(Graphics graphics) {
        switch (gameMode) {
            case 1:
                if (busyCount == 0) {
                    // fadeTimer drops by 10 per frame, or by 1 while bonusMode is set. Reaching 0
                    // clears bonusMode and menuSelection.
                    if (fadeTimer > 0 && !bonusMode) {
                        fadeTimer -= 10;
                    } else if (fadeTimer > 0) {
                        fadeTimer--;
                    }

                    if (fadeTimer <= 0) {
                        fadeTimer = 0;
                        bonusMode = false;
                    }

                    if (fadeTimer <= 0) {
                        menuSelection = 0;
                    }

                    // Runs once per level. With a meter, startCount is decremented and at 0 the
                    // failure screen with message 91 follows, then stage 1 waits for fadeTimer.
                    // Without a meter it goes straight to stage 2.
                    switch (stepMode) {
                        case 0:
                            if (hasMeter()) {
                                if (--startCount <= 0) {
                                    messageId = 91;
                                    queueCommand(8, 1, true);
                                    gameMode = 5;
                                }
                                stepMode = 1;
                            } else {
                                stepMode = 2;
                            }
                            break;
                        case 1:
                            if (fadeTimer <= 0) {
                                stepMode = 2;
                            }
                            break;
                    }
                }

                // timeLimit is in seconds and 0 disables it. The test is strict: with a limit of
                // 120, elapsedMillis of 120999 still passes, while 121000 fails.
                if (timeLimit > 0 && timeLimit - (int) (elapsedMillis / 1000L) < 0) {
                    queueCommand(8, 1, true);
                    messageId = 70;
                    gameMode = 5;
                    return;
                }

                if (inMenu2) {
                    // Normally this runs once per frame. While hintShown and inMenu2 are both true
                    // it keeps stepping the dialog in the same frame. Each step takes the confirm
                    // branch, so pages turn and the highlighted choice is taken until the dialog
                    // closes.
                    do {
                        switch (cameraX) {
                            case 0: {
                                Entity node = Entity.entities[currentNode];
                                speakerId = packSpriteParams(node.params[0]);
                                // Text id from params[2] goes in the high 16 bits and the end
                                // action from params[3] in the low 16 bits. The action is 1 to
                                // close, 2 to close and fill the meter, or 0 to move to the choice
                                // stage.
                                effects2[0] = (node.params[3] & 0xFFFF) | ((node.params[2] & 0xFFFF) << 16);

                                if (node.params[10] == 1) {
                                    dialogOpen = true;
                                }

                                font.selectStyle(0);
                                outlineColor = 0;
                                cameraX = 1;
                                scrollPos1 = 0;
                                scrollMax1 = 1;
                                break;
                            }
                            case 1: {
                                if (dialogOpen && !hintShown && isKeyDown(19)) {
                                    hintShown = true;
                                } else if (!isKeyDown(5) && !hintShown) {
                                    // reveal the page a few characters per frame
                                    String text = getLevelText((effects2[0] >> 16) & 0xFFFF);

                                    if (scrollMax1 < font.visibleChars(text, 360, scrollPos1, 3)) {
                                        scrollMax1 += 3;
                                    }
                                } else {
                                    boolean flag = false;
                                    boolean flag1 = false;
                                    String text = getLevelText((effects2[0] >> 16) & 0xFFFF);
                                    int num5 = font.visibleChars(text, 360, scrollPos1, 3);

                                    // The first confirm while a page is still being revealed only
                                    // shows the whole page. Only a confirm on a fully shown page
                                    // turns it.
                                    if (scrollMax1 < num5) {
                                        scrollMax1 = num5;
                                    } else {
                                        flag = true;
                                    }

                                    if (flag) {
                                        scrollPos1 += 3;
                                        int num2;

                                        // Pages are three lines, so the page index is scrollPos1 /
                                        // 3 and the last index is ceil(lines / 3) - 1. Example: 7
                                        // lines give pages 0..2, and stepping scrollPos1 from 6 to
                                        // 9 gives 3 > 2, which ends the text. The step back below
                                        // keeps the last page on screen. Text of three lines or
                                        // fewer ends on the first confirm.
                                        if ((num2 = font.lineCount(text, 360)) <= 3 || scrollPos1 / 3 > (num2 + 3 - 1) / 3 - 1) {
                                            flag1 = true;
                                        }

                                        if (!flag1 && font.pageFull) {
                                            font.pageFull = false;
                                            outlineColor = 0;
                                        }

                                        font.selectStyle(0);
                                    }

                                    if (flag1) {
                                        scrollPos1 -= 3;

                                        if ((effects2[0] & 0xFFFF) == 1) {
                                            inMenu2 = false;
                                        } else if ((effects2[0] & 0xFFFF) == 2) {
                                            inMenu2 = false;
                                            forceMeterFull();
                                            playEffect(13, 1, false);
                                        } else if ((effects2[0] & 0xFFFF) == 0) {
                                            font.selectStyle(0);
                                            boxY = 0;
                                            cameraX = 2;
                                            scrollPos2 = 0;
                                            scrollMax2 = 1;
                                            Entity node = Entity.entities[currentNode];
                                            choiceSpeakerId = packSpriteParams(node.params[1]);
                                            // Each choice packs its text id high and its target
                                            // node low. A slot equal to -1, meaning both halves
                                            // 65535, adds nothing to the count in effects2[4].
                                            effects2[1] = (node.params[5] & 0xFFFF) | ((node.params[4] & 0xFFFF) << 16);
                                            effects2[2] = (node.params[7] & 0xFFFF) | ((node.params[6] & 0xFFFF) << 16);
                                            effects2[3] = (node.params[9] & 0xFFFF) | ((node.params[8] & 0xFFFF) << 16);
                                            effects2[4] = 1;

                                            if (effects2[2] != -1) {
                                                effects2[4]++;
                                            }

                                            if (effects2[3] != -1) {
                                                effects2[4]++;
                                            }

                                            cameraY = 0;

                                            // A first choice whose text id is 65535 but whose
                                            // target is real is a silent jump. No choice box is
                                            // shown and the target node is entered at once. A
                                            // target of type 119 restarts the dialog at stage 0
                                            // for that node.
                                            if (((effects2[1] >> 16) & 0xFFFF) == 65535 && (effects2[1] & 0xFFFF) != 65535) {
                                                effects2[4] = 0;
                                                currentNode = effects2[1] & 0xFFFF;

                                                if (Entity.entities[currentNode].type == 119) {
                                                    cameraX = 0;
                                                    break;
                                                }

                                                Entity.entities[currentNode].activate(0, (Entity) null);
                                                inMenu2 = false;
                                            }
                                        }
                                    }
                                }

                                break;
                            }
                            case 2: {
                                if (dialogOpen && !hintShown && isKeyDown(19)) {
                                    hintShown = true;
                                } else if (isKeyDown(1)) {
                                    // Adding count - 1 before the modulo steps back without going
                                    // negative; with 3 choices, 0 goes to 2.
                                    cameraY = (cameraY + effects2[4] - 1) % effects2[4];
                                } else if (isKeyDown(2)) {
                                    cameraY = (cameraY + 1) % effects2[4];
                                } else if (!isKeyDown(5) && !hintShown) {
                                    String text = getLevelText((effects2[1] >> 16) & 0xFFFF);

                                    if (scrollMax2 < font.visibleChars(text, 360, scrollPos2, 3)) {
                                        scrollMax2 += 3;
                                    }
                                } else {
                                    boolean flag = false;
                                    boolean flag1 = false;
                                    String text = getLevelText((effects2[1] >> 16) & 0xFFFF);
                                    int num6 = font.visibleChars(text, 360, scrollPos2, 3);

                                    if (scrollMax2 < num6) {
                                        scrollMax2 = num6;
                                    } else {
                                        flag = true;
                                    }

                                    // With more than one choice a single confirm takes the
                                    // highlighted one. Only a lone choice pages through its text
                                    // first.
                                    if (effects2[4] > 1) {
                                        flag = true;
                                    }

                                    if (flag) {
                                        if (effects2[4] == 1) {
                                            scrollPos2 += 3;
                                            int num3;

                                            if ((num3 = font.lineCount(text, 360)) <= 3 || scrollPos2 / 3 > (num3 + 3 - 1) / 3 - 1) {
                                                flag1 = true;
                                            }
                                        } else {
                                            flag1 = true;
                                        }

                                        if (!flag1 && font.pageFull) {
                                            font.pageFull = false;
                                            boxY = 0;
                                        }

                                        font.selectStyle(0);
                                    }

                                    if (flag1) {
                                        scrollPos2 -= 3;

                                        // A target of 65535 closes the dialog without entering a
                                        // node.
                                        if ((effects2[cameraY + 1] & 0xFFFF) != 65535) {
                                            currentNode = effects2[cameraY + 1] & 0xFFFF;

                                            if (Entity.entities[currentNode].type == 119) {
                                                cameraX = 0;
                                                break;
                                            }

                                            Entity.entities[currentNode].activate(0, (Entity) null);
                                        }

                                        inMenu2 = false;
                                    }
                                }

                                break;
                            }
                        }

                        if (hintShown || !inMenu2) {
                            font.pageFull = false;
                            font.selectStyle(0);
                        }
                    } while (hintShown && inMenu2);
                    drawScene(graphics);
                    drawInfoPanel(graphics);
                } else if (cursorY >= 0 && columnIndex >= 0) {
                    if (mode2 == 2) {
                        try {
                            // With mode2 2 the whole stage runs inside this one frame. updateStage
                            // repeats until cursorY or columnIndex goes negative, and an exception
                            // also ends the run without any report.
                            while (cursorY >= 0 && columnIndex >= 0) {
                                updateStage(cameraX2, cameraY2);
                                updateCamera(false);
                            }
                        } catch (Exception ex) {
                        }
                        updateCamera(false);
                    } else {
                        // Confirm clears pending slots. Except when busyCount is 3, saveData[51]
                        // equal to 1 also clears them with no key.
                        if (busyCount > 0
                                && (busyCount == 3 && isKeyDown(5)
                                || (isKeyDown(5) || saveData[51] == 1) && busyCount != 3)) {
                            busyCount = 0;
                            clearSlots();
                        }
                        updateStage(cameraX2, cameraY2);
                        updateCamera(false);
                        drawScene(graphics);
                    }
                } else if (busyCount > 0) {
                    if (busyCount == 3 && isKeyDown(5) || (isKeyDown(5) || saveData[51] == 1) && busyCount != 3) {
                        busyCount = 0;
                        clearSlots();
                    }
                    drawScene(graphics);
                } else if (ballY > 0) {
                    if (ballY == 1) {
                        if (fastMode) {
                            drawScene(graphics);
                            fastMode = false;
                        }

                        GameCanvas som = this;

                        switch (ballX) {
                            case 0:
                                if (pieceCount < ballZ) {
                                    ballX = 4;
                                } else {
                                    // Random arrangement of 1..9, retried until checkWinPattern
                                    // accepts it. randomInRange(0, 8) has to be able to return 8
                                    // here, or the ninth value is never drawn and this never ends.
                                    do {
                                        for (int num = 0; num < 9; num++) {
                                            som.polyFlags[num] = false;
                                        }

                                        for (int num = 0; num < 3; num++) {
                                            for (int num2 = 0; num2 < 3; num2++) {
                                                int num4;

                                                do {
                                                    num4 = randomInRange(0, 8);
                                                } while (som.polyFlags[num4]);

                                                som.polyFlags[num4] = true;
                                                som.grid[num][num2] = num4 + 1;
                                            }
                                        }
                                    } while (!som.checkWinPattern());

                                    boolean flag;

                                    do {
                                        flag = false;

                                        for (int num5 = 0; num5 < 9; num5++) {
                                            som.polyFlags[num5] = false;
                                        }

                                        // Marks 9 - ballZ cells as given; the other ballZ cells
                                        // are left for the player.
                                        for (int num6 = 0; num6 < 9 - ballZ; num6++) {
                                            int num8;

                                            do {
                                                num8 = randomInRange(0, 8);
                                            } while (som.polyFlags[num8]);

                                            som.polyFlags[num8] = true;
                                        }

                                        // With more than three open cells, a layout where any row
                                        // or column is entirely given is rerolled. Diagonals are
                                        // not checked.
                                        if (ballZ > 3
                                                && (som.polyFlags[0] && som.polyFlags[1] && som.polyFlags[2]
                                                || som.polyFlags[3] && som.polyFlags[4] && som.polyFlags[5]
                                                || som.polyFlags[6] && som.polyFlags[7] && som.polyFlags[8]
                                                || som.polyFlags[0] && som.polyFlags[3] && som.polyFlags[6]
                                                || som.polyFlags[1] && som.polyFlags[4] && som.polyFlags[7]
                                                || som.polyFlags[2] && som.polyFlags[5] && som.polyFlags[8])) {
                                            flag = true;
                                        }
                                    } while (flag);

                                    // Flag index i maps to grid[i % 3][i / 3], so the first grid
                                    // index is the column and the second the row. Given cells are
                                    // made negative.
                                    for (int num9 = 0; num9 < 9; num9++) {
                                        if (som.polyFlags[num9]) {
                                            som.grid[num9 % 3][num9 / 3] = -som.grid[num9 % 3][num9 / 3];
                                        }

                                        som.polyFlags[num9] = false;
                                    }

                                    // Afterwards polyFlags[v - 1] is true exactly while value v is
                                    // on the board, and every cell that is not given is 0.
                                    for (int num10 = 0; num10 < 3; num10++) {
                                        for (int num11 = 0; num11 < 3; num11++) {
                                            if (som.grid[num11][num10] < 0) {
                                                som.polyFlags[-som.grid[num11][num10] - 1] = true;
                                            } else {
                                                som.grid[num11][num10] = 0;
                                            }
                                        }
                                    }

                                    som.cursorCol = 1;
                                    som.cursorCol2 = 1;
                                    som.edgeIndex = 0;

                                    // edgeStartX becomes the lowest free value minus one. Example:
                                    // with 1, 2 and 4 given it is 2, standing for value 3.
                                    for (int num12 = 0; num12 < 9; num12++) {
                                        if (!som.polyFlags[num12]) {
                                            som.edgeStartX = num12;
                                            break;
                                        }
                                    }

                                    // ballSpeed counts frames left; the bar draws ballSpeed * 140
                                    // / 500 pixels, so 250 frames left give 70.
                                    ballSpeed = 500;
                                    ballX = 1;
                                }
                                break;
                            case 1:
                                if (--ballSpeed <= 0) {
                                    ballX = 3;
                                } else if (som.edgeIndex == 0) {
                                    if (isKeyDown(1)) {
                                        som.cursorCol2 = (som.cursorCol2 + 3 - 1) % 3;
                                    } else if (isKeyDown(2)) {
                                        som.cursorCol2 = (som.cursorCol2 + 1) % 3;
                                    } else if (isKeyDown(3)) {
                                        som.cursorCol = (som.cursorCol + 3 - 1) % 3;
                                    } else if (isKeyDown(4)) {
                                        som.cursorCol = (som.cursorCol + 1) % 3;
                                    } else if (isKeyDown(5) && som.grid[som.cursorCol][som.cursorCol2] >= 0) {
                                        // Clearing a placed piece frees its value and recomputes
                                        // the lowest free value.
                                        if (som.grid[som.cursorCol][som.cursorCol2] > 0) {
                                            som.polyFlags[som.grid[som.cursorCol][som.cursorCol2] - 1] = false;
                                            som.grid[som.cursorCol][som.cursorCol2] = 0;

                                            for (int num13 = 0; num13 < 9; num13++) {
                                                if (!som.polyFlags[num13]) {
                                                    som.edgeStartX = num13;
                                                    break;
                                                }
                                            }
                                        } else {
                                            som.cursorIndex2 = som.edgeStartX;
                                            GameCanvas som2 = som;
                                            int num14 = 0;
                                            int num15 = 0;

                                            // place directly only when a single piece is left
                                            while (true) {
                                                if (num15 < som2.polyFlags.length) {
                                                    if (!som2.polyFlags[num15]) {
                                                        num14++;
                                                    }

                                                    if (num14 > 1) {
                                                        break;
                                                    }

                                                    num15++;
                                                } else {
                                                    som.placeCursorPiece();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } else if (isKeyDown(3)) {
                                    som.cursorIndex2 = som.nextFreeSlotBackward(som.cursorIndex2, som.cursorIndex2);
                                } else if (isKeyDown(4)) {
                                    som.cursorIndex2 = som.nextFreeSlotForward(som.cursorIndex2, som.cursorIndex2);
                                } else if (isKeyDown(5)) {
                                    som.placeCursorPiece();
                                    som.edgeIndex = 0;
                                }
                                break;
                            case 2:
                                ballY = 0;
                                break;
                            case 3:
                                // After a timeout, confirm fills the meter and ends the puzzle
                                // with ballY -1.
                                if (isKeyDown(5)) {
                                    forceMeterFull();
                                    ballY = -1;
                                }
                                break;
                            case 4:
                                // Not enough pieces: confirm restarts the current level.
                                if (isKeyDown(5)) {
                                    queueCommand(LevelData.levels[currentLevel2], -1, true);
                                    ballY = -1;
                                }
                                break;
                        }

                        Graphics g3 = graphics;
                        GameCanvas som2 = this;
                        g3.setClip(0, 0, 640, 360);

                        switch (ballX) {
                            case 1:
                            case 2: {
                                som2.drawStatusBar(g3, true);
                                Sprite spriteActor = sprites[77];

                                for (int num16 = 0; num16 < 3; num16++) {
                                    for (int num17 = 0; num17 < 3; num17++) {
                                        if (som2.grid[num17][num16] > 0) {
                                            // Placed values use frames 3..11 and given values
                                            // frames 14..22, offset by the value.
                                            spriteActor.draw(g3, 3 + som2.grid[num17][num16] - 1, true, 250 + num17 * 66, 111 + num16 * 55, 0, 0, 0);
                                        } else if (som2.grid[num17][num16] < 0) {
                                            spriteActor.draw(g3, 14 + Math.abs(som2.grid[num17][num16]) - 1, true, 250 + num17 * 66, 111 + num16 * 55, 0, 0, 0);
                                        }
                                    }
                                }

                                // a full row or column summing to 15 gets the "solved" mark
                                for (int num18 = 0; num18 < 3; num18++) {
                                    if (Math.abs(som2.grid[num18][0]) > 0 && Math.abs(som2.grid[num18][1]) > 0 && Math.abs(som2.grid[num18][2]) > 0) {
                                        // 15 is 45 / 3, the line total of a 3x3 square of 1..9. A
                                        // full line with any other sum gets frame 2, and an
                                        // incomplete line gets no mark.
                                        if (Math.abs(som2.grid[num18][0]) + Math.abs(som2.grid[num18][1]) + Math.abs(som2.grid[num18][2]) == 15) {
                                            spriteActor.draw(g3, 1, true, 250 + num18 * 66, 77, 0, 0, 0);
                                        } else {
                                            spriteActor.draw(g3, 2, true, 250 + num18 * 66, 77, 0, 0, 0);
                                        }
                                    }

                                    if (Math.abs(som2.grid[0][num18]) > 0 && Math.abs(som2.grid[1][num18]) > 0 && Math.abs(som2.grid[2][num18]) > 0) {
                                        if (Math.abs(som2.grid[0][num18]) + Math.abs(som2.grid[1][num18]) + Math.abs(som2.grid[2][num18]) == 15) {
                                            spriteActor.draw(g3, 1, true, 418, 109 + num18 * 55, 0, 0, 0);
                                        } else {
                                            spriteActor.draw(g3, 2, true, 418, 109 + num18 * 55, 0, 0, 0);
                                        }
                                    }
                                }

                                if (som2.edgeIndex == 0) {
                                    spriteActor.draw(g3, 12, true, 250 + som2.cursorCol * 66, 111 + som2.cursorCol2 * 55, 0, 0, 0);
                                }

                                g3.setColor(13731112);
                                g3.fillRect(260, 58, ballSpeed * 140 / 500, 5);
                                g3.setColor(65280);
                                g3.drawRect(260, 58, 140, 5);
                                break;
                            }
                            case 3:
                                som2.drawScene(g3);
                                som2.drawStatusBar(g3, true);
                                drawDialog(g3, 71, -1, -1);
                                break;
                            case 4:
                                som2.drawScene(g3);
                                som2.drawStatusBar(g3, false);
                                drawDialog(g3, 176, -1, -1);
                                break;
                        }

                        drawKeyIcons(graphics);
                    } else {
                        if (fastMode) {
                            drawScene(graphics);
                            fastMode = false;
                        }

                        GameCanvas som3 = this;

                        switch (ballX) {
                            case 0:
                                som3.edgeMaxY = 0;
                                ballSpeed = 450;
                                // Column 0..2 times 100 plus a row below 11, matching the 11-row
                                // wrap of edgeMinY.
                                som3.code = randomInRange(0, 2) * 100 + randomInRange(0, 10);
                                // One symbol offset per column, in bits 0-7, 8-15 and 16-23.
                                // Column c reads its byte with a shift of c * 8.
                                som3.codeMask = ((randomInRange(0, 8) & 0xFF) << 16)
                                        | ((randomInRange(0, 8) & 0xFF) << 8)
                                        | (randomInRange(0, 8) & 0xFF);
                                som3.edgeEndY = 0;
                                som3.edgeMinY = 0;
                                ballX = 1;
                                break;
                            case 1:
                                if (--ballSpeed <= 0) {
                                    messageId = 70;
                                    ballX = 3;
                                } else if (checkRepeatKey(1)) {
                                    som3.edgeMinY = (som3.edgeMinY + 11 - 1) % 11;
                                } else if (checkRepeatKey(2)) {
                                    som3.edgeMinY = (som3.edgeMinY + 1) % 11;
                                } else if (checkRepeatKey(3)) {
                                    som3.edgeEndY = (som3.edgeEndY + 3 - 1) % 3;
                                } else if (checkRepeatKey(4)) {
                                    som3.edgeEndY = (som3.edgeEndY + 1) % 3;
                                } else if (isKeyDown(5)) {
                                    // code holds column * 100 + row of the target cell
                                    if (som3.edgeEndY == som3.code / 100 && som3.edgeMinY == som3.code % 100) {
                                        // One bit per solved column; 7 means all three.
                                        som3.edgeMaxY |= 1 << som3.edgeEndY;

                                        if (som3.edgeMaxY == 7) {
                                            ballX = 2;
                                        } else {
                                            // The next target is always the next column mod 3, so
                                            // three hits from any start cover each column once.
                                            // Example: starting at column 2, the targets are 2, 0,
                                            // 1 and edgeMaxY goes 4, 5, 7.
                                            som3.code = (som3.code / 100 + 1) % 3 * 100 + randomInRange(0, 10);
                                        }
                                    } else {
                                        // A wrong cell ends the puzzle at once, as a timeout does
                                        // with message 70. Stage 3 then queues the failure screen.
                                        messageId = 72;
                                        ballX = 3;
                                    }
                                }
                                break;
                            case 2:
                                ballY = 0;
                                break;
                            case 3:
                                queueCommand(8, 1, true);
                                gameMode = 5;
                                ballY = -1;
                                break;
                        }

                        Graphics g2 = graphics;
                        GameCanvas som4 = this;
                        g2.setClip(0, 0, 640, 360);

                        switch (ballX) {
                            case 1:
                            case 2: {
                                drawBlendedPanel(g2, 0, 0, 640, 8, -15850974, -16182252);
                                drawBlendedPanel(g2, 0, 360, 640, 0, -16182252, -15850974);
                                g2.setColor(1395274);
                                g2.drawLine(0, 8, 640, 8);
                                g2.drawLine(0, 360, 640, 360);
                                font.selectStyle(0);
                                String text = getString(177);
                                font.drawWrapped(g2, text, 320, 14, 640, 3);
                                g2.setColor(14850);
                                g2.fillRect(205, 50, 250, 250);
                                Sprite lockActor = sprites[78];
                                lockActor.draw(g2, 0 + ((ballX == 2) ? 1 : 0), true, 145, 28, 0, 0, 0);

                                for (int num19 = 0; num19 < 3; num19++) {
                                    lockActor.drawAnimated(g2, num19 + 2, animPhase2 % 3, 265 + num19 * 45,
                                            75, 0, 0, 0);
                                }

                                g2.setColor(13731112);
                                // Bar width is ballSpeed * 105 / 450; 225 frames left give 52
                                // pixels.
                                g2.fillRect(265, 65, ballSpeed * 105 / 450, 5);
                                g2.setColor(65280);
                                g2.drawRect(265, 65, 105, 5);

                                for (int num20 = 0; num20 < 3; num20++) {
                                    // A solved column is drawn with its symbol in all 11 rows.
                                    if ((som4.edgeMaxY >> num20 & 1) == 1) {
                                        g2.setColor(14850);
                                        g2.fillRect(265 + num20 * 45, 75, 29, 209);

                                        for (int num21 = 0; num21 < 11; num21++) {
                                            lockActor.draw(g2, 5 + (som4.codeMask >> (num20 << 3) & 0xFF),
                                                    true, 265 + num20 * 45, 75 + num21 * 19, 0, 0, 0);
                                        }
                                    }
                                }

                                g2.setColor(14850);
                                // The target cell always shows its column's symbol, and the red
                                // box is the cursor.
                                g2.fillRect(265 + som4.code / 100 * 45, 75 + som4.code % 100 * 19, 29, 15);
                                lockActor.draw(g2, 5 + (som4.codeMask >> (som4.code / 100 << 3) & 0xFF),
                                        true, 265 + som4.code / 100 * 45, 75 + som4.code % 100 * 19, 0, 0, 0);
                                g2.setColor(16711680);
                                g2.drawRect(265 + som4.edgeEndY * 45, 75 + som4.edgeMinY * 19 - 1, 29, 16);
                                text = getString(178);
                                font.drawWrapped(g2, text, 320, 335, 640, 3);
                                break;
                            }
                        }

                        drawKeyIcons(graphics);
                    }

                    Sprite actorth2 = sprites[14];
                    actorth2.drawFrameAt(graphics, 27, 0, 360, 0, 0, 0);
                } else {
                    // With flag bit 16 set, cursorPos is cleared before the entity pass. The
                    // entryNames and entryValues pairs it counts are printed after the frame, and
                    // then it is cleared again.
                    if (testFlagBit(16)) {
                        cursorPos = 0;
                        frameStart = System.currentTimeMillis();
                    }

                    Entity.drawAll(cameraX2, cameraY2);
                    Entity.updateAll();

                    if (testFlagBit(16)) {
                        frameStart = System.currentTimeMillis();
                    }

                    drawScene(graphics);

                    // This frame's map bounds become the camera limits and are compared with the
                    // previous frame's.
                    cameraMinX = headerSize;
                    cameraMaxX = lastIndex;
                    cameraMaxY = mapMaxY;
                    cameraMinY = mapMinY;

                    boolean cameraDirty = false;

                    if (cameraMinX != lastViewX || cameraMaxX != lastViewY
                            || cameraMaxY != lastViewZ || cameraMinY != lastViewW) {
                        cameraDirty = true;
                    }

                    if (testFlagBit(8)) {
                        cameraDirty = true;
                    }

                    // Gets true only when the bounds match the last frame and flag bit 8 is clear.
                    updateCamera(!cameraDirty);

                    // Stored after the call so that the next frame compares against this one.
                    lastViewX = cameraMinX;
                    lastViewY = cameraMaxX;
                    lastViewZ = cameraMaxY;
                    lastViewW = cameraMinY;

                    if (testFlagBit(16)) {
                        for (int num22 = 0; num22 < cursorPos; num22++) {
                            screenGraphics.setColor(16744192);
                            screenGraphics.drawString(entryNames[num22] + " : " + entryValues[num22],
                                    1, num22 * 20 + 20, 20);
                        }

                        cursorPos = 0;
                    }
                }

                // Quitting is offered only when no stage run or dialog is active and the game is
                // not paused.
                quitPending = (cursorY < 0 || columnIndex < 0 || !active) && !inMenu2 && !paused;

                if (quitPending && isKeyDown(18)) {
                    resumeAudio();
                    flushPendingCommand();
                    setScreenState(8);
                    handleAction(19);
                }
                break;
            case 2:
                // The pending command is flushed before the level is reset.
                flushPendingCommand();
                resetLevel();
                setScreenState(6);
                break;
            case 3:
                // phase must be 0 on entry so the first frame switches the player animation. The
                // fade covers phases 2..10, the screen is fully dark from 11, and keys are read
                // from 46.
                if (++phase <= 1) {
                    Entity.player.changeAnimation(56);
                    drawScene(graphics);
                } else {
                    // Alpha in the top byte rises as (phase - 1) * 255 / 10; phase 6 gives 127,
                    // that is 0x7F000000. From phase 11 it is 0xFF000000 over a solid fill.
                    int hudColor = (phase - 1) * 255 / 10 << 24;

                    if (phase >= 11) {
                        hudColor = -16777216;
                        graphics.setColor(463378);
                        graphics.fillRect(0, 0, 640, 360);
                    } else {
                        drawScene(graphics);
                        queueEventFull(20, 0, 0, 640, 360, hudColor, 0, 1, 2);
                    }

                    drawBlendedPanel(screenGraphics, 0, 9, 320, 23, 0 | hudColor, 0xb21010 | hudColor);
                    drawBlendedPanel(screenGraphics, 320, 9, 320, 23, 0xb21010 | hudColor, 0 | hudColor);
                    screenGraphics.setColor(1395274);
                    screenGraphics.drawLine(0, 9, 640, 9);
                    screenGraphics.drawLine(0, 32, 640, 32);
                    font.selectStyle(0);
                    String text = getString(94);
                    font.drawPaged(screenGraphics, text, 320, 20, 640, 0, font.lineCount(text, 640), 3, 2);

                    if (phase < 11) {
                        int num23 = ((Entity) Entity.player).posX - cameraX2;
                        int num24 = ((Entity) Entity.player).posY - cameraY2 + 8;
                        // The player sprite slides linearly to (320, 100), arriving at phase 11.
                        // Example: from x 120, at phase 6 it is at 120 + 200 * 5 / 10 = 220.
                        animPhase = num23 + (320 - num23) * (phase - 1) / 10;
                        animOffset = num24 + (100 - num24) * (phase - 1) / 10;
                    } else {
                        animPhase = 320;
                        animOffset = 100;
                        text = getString(96);
                        font.drawPaged(screenGraphics, text, 320, 195, 533, 0, font.lineCount(text, 533), 3, 2);
                    }

                    // Thirty-five frames after the fade completes, the prompt appears and input is
                    // accepted.
                    if (phase >= 46) {
                        font.drawWrapped(screenGraphics, getString(95), 320, 303, 533, 3);
                        setSoftKeyLabels(184, 185, 1);
                    }
                }

                sprites[9].setPalette(-1);
                sprites[9].setSpeed(0);
                sprites[9].draw(screenGraphics, 81, false, animPhase, animOffset, Entity.player.facingLeft ? 1 : 0, 0, 0);

                if (phase >= 46) {
                    if (isKeyDown(5)) {
                        sprites[9].stop();
                        recordStat(8);
                        setScreenState(9);
                        return;
                    }

                    if (isKeyDown(18)) {
                        sprites[9].stop();
                        recordStat(8);
                        setScreenState(9);
                        return;
                    }

                    // Retry goes through gameMode 4, which unloads and then returns to screen
                    // state 1.
                    if (isKeyDown(19)) {
                        animCount = 3;
                        animFrame = 6;
                        setScreenState(7);
                        gameMode = 4;
                        loadStep = 1;
                    }
                }
                break;
            case 4:
                // Blocks this frame until unloadStep reports that it is done.
                while (!unloadStep()) {
                }

                releaseStaleSprites(spriteIdsB);
                loadPhase = 1;
                elapsedTicks = 0;
                setScreenState(1);
                break;
            case 5:
                drawScene(graphics);
                graphics.setClip(0, 0, 640, 360);

                if (gameMode != 4) {
                    sprites[14].drawFrameAt(screenGraphics, 110, 3, 4, 0, 0, 0);
                }

                drawBlendedPanel(screenGraphics, 0, 0, 640, 360, 1140850688, -16777216);
                drawStripedRect(screenGraphics, 0, 360, 640, 0, 594964, 8, 7, 926242, 0);
                drawBanner(graphics, 180, 45, true);
                font.selectStyle(0);
                font.drawWrapped(graphics, getString(messageId), 320, 180, 640, 3);
                sprites[13].draw(graphics, 76, true, 620, 210, 0, 0, 0);

                // Confirm clears all entities and requeues the current level.
                if (isKeyDown(5)) {
                    recordStat(8);
                    resumeAudio();
                    Entity.clearAll();
                    queueCommand(LevelData.levels[currentLevel2], -1, true);
                }
                break;
            case 6: {
                boolean flag2 = false;
                graphics.setClip(0, 0, 640, 360);
                graphics.setColor(463378);
                graphics.fillRect(0, 0, 640, 360);
                int stripeHeight = font.textHeight(getString(261), 640) + 4;
                drawStripedRect(screenGraphics, 0, 8, 640, stripeHeight, 926242, 1, stripeHeight, 1853255, 0);

                font.selectStyle(0);
                font.drawText(graphics, getString(261), 320, 10, 17);
                font.drawText(graphics, getString(262), 320, 38, 17);
                smallFont.selectStyle(0);

                // on the first frame only the total is computed and the rank saved
                if (phase == 0) {
                    flag2 = true;
                }

                // Sums only the rows whose score is showing, so the displayed total climbs as the
                // rows appear.
                int num26 = 0;

                // Row k appears at phase 18 * (k + 1), with its count six frames later and its
                // score twelve frames later; earlier rows stay complete. Example: row 2 appears at
                // 54, its count at 60 and its score at 66. The last score shows at 210, before the
                // 216 cutoff. On the compute-only pass every row is summed.
                for (int num27 = 0; num27 < 11 && (num27 < phase / 18 || flag2); num27++) {
                    if (!flag2) {
                        if ((num27 & 1) == 0) {
                            drawStripedRect(screenGraphics, 5, 70 + num27 * 22 - 4, 630, 20, 1853255, 1, 30, 926242, 0);
                        } else {
                            drawStripedRect(screenGraphics, 5, 70 + num27 * 22 - 4, 630, 20, 926242, 1, 30, 1853255, 0);
                        }

                        smallFont.drawText(graphics, getString(263 + num27), 53, 70 + num27 * 22 + 2, 20);

                        if (phase % 18 >= 6 || num27 < phase / 18 - 1) {
                            if (num27 == 9) {
                                // Seconds shown as mm:ss with each part clamped at 0; 125 gives
                                // 02:05.
                                int num28 = frameTables[num27][0] / 60;
                                int num29 = frameTables[num27][0] % 60;

                                if (num28 < 0) {
                                    num28 = 0;
                                }

                                if (num29 < 0) {
                                    num29 = 0;
                                }

                                String text = new StringBuffer()
                                        .append(num28 >= 10 ? new StringBuffer().append("").append(num28).toString()
                                        : new StringBuffer().append("0").append(num28).toString())
                                        .append(":")
                                        .append(num29 >= 10 ? new StringBuffer().append("").append(num29).toString()
                                        : new StringBuffer().append("0").append(num29).toString())
                                        .toString();
                                smallFont.drawText(graphics, text, 410, 270, 24);
                            } else if (num27 == 10) {
                                smallFont.drawText(graphics, new StringBuffer().append("").append(lives2).append("/").append(frameTables[10][0]).toString(),
                                        410, 292, 24);
                            } else if (num27 < 10) {
                                smallFont.drawText(graphics, new StringBuffer().append("").append(frameTables[num27][0]).toString(), 410,
                                        72 + num27 * 22, 24);
                            }
                        }
                    }

                    if (phase % 18 >= 12 || num27 < phase / 18 - 1 || flag2) {
                        if (num27 < 9) {
                            if (!flag2) {
                                smallFont.drawText(graphics, formatNumber(physicsTable[num27] * frameTables[num27][0], false),
                                        590, 72 + num27 * 22, 24);
                            }

                            num26 += physicsTable[num27] * frameTables[num27][0];
                        } else if (num27 == 9) {
                            int num30;

                            // Row 9 scores 8000 plus its multiplied value, never below 0.
                            if ((num30 = 8000 + physicsTable[9] * frameTables[9][0]) < 0) {
                                num30 = 0;
                            }

                            if (!flag2) {
                                smallFont.drawText(graphics, formatNumber(num30, false), 590, 270, 24);
                            }

                            num26 += num30;
                        } else {
                            if (!flag2) {
                                smallFont.drawText(graphics, new StringBuffer().append("").append(physicsTable[num27] * lives2).toString(),
                                        590, 292, 24);
                            }

                            num26 += physicsTable[10] * lives2;
                        }
                    }
                }

                if (num26 < 0) {
                    num26 = 0;
                }

                if (!flag2) {
                    smallFont.drawText(graphics, getString(274), 53, 322, 20);
                    smallFont.drawText(graphics, formatNumber(num26, false), 590, 322, 24);
                } else {
                    phase = 0;

                    // hardMode forces difficulty 4, both for the rank and for every save slot
                    // below.
                    if (hardMode == 1) {
                        difficulty = 4;
                    }

                    // levelData2 holds 15 thresholds per level slot, three ascending ones per
                    // difficulty, and num32 points at the highest. Example: slot 1 at difficulty 2
                    // uses entries 21, 22 and 23.
                    int num32 = (toSlotId(currentLevel2) * 15 + difficulty * 3) + 2;
                    // Rank 3, 2, 1 or 0, by the highest threshold the total reaches.
                    byte b1 = num26 >= levelData2[num32] ? (byte) 3
                            : num26 >= levelData2[num32 - 1] ? (byte) 2
                            : num26 >= levelData2[num32 - 2] ? (byte) 1 : 0;
                    int num34;

                    // saveData[level * 5 + difficulty] keeps the best rank, and newBest is set
                    // only when that rank improves.
                    if (saveData[num34 = 0 + currentLevel2 * 5 + difficulty] < b1) {
                        saveData[num34] = b1;
                        newBest = true;
                    } else {
                        newBest = false;
                    }

                    saveGame();
                }

                if (phase < 216) {
                    if (phase == 0) {
                        // The best score is two bytes at saveData[100 + level * 10 + difficulty *
                        // 2], high byte first. It is read back unsigned, so it holds 0..65535, and
                        // only a higher total replaces it.
                        if (num26 > ((saveData[100 + currentLevel2 * 10 + (difficulty << 1)] & 0xFF) << 8
                                | saveData[100 + currentLevel2 * 10 + (difficulty << 1) + 1] & 0xFF)) {
                            saveData[100 + currentLevel2 * 10 + (difficulty << 1)] = (byte) (num26 >> 8);
                            saveData[100 + currentLevel2 * 10 + (difficulty << 1) + 1] = (byte) num26;
                        }

                        // Per difficulty, the count of levels cleared; it is only ever raised.
                        if (currentLevel2 + 1 > saveData[190 + (difficulty << 1)]) {
                            saveData[190 + (difficulty << 1)] = (byte) (currentLevel2 + 1);
                        }

                        // Raised to one past the next level.
                        if (currentLevel2 + 2 > saveData[45]) {
                            saveData[45] = (byte) (currentLevel2 + 2);
                        }

                        // Per-level lives record, raised only. lives2 itself is cut to
                        // counts[level] before it is stored.
                        if (lives2 > saveData[55 + 9 * difficulty + currentLevel2]) {
                            if (lives2 > counts[currentLevel2]) {
                                lives2 = counts[currentLevel2];
                            }

                            saveData[55 + 9 * difficulty + currentLevel2] = (byte) lives2;
                        }

                        // On difficulty 1, nine lives records summing to 26 or more set
                        // solutionValue to 26. busy marks the first time saveData[50] reaches that
                        // value, and saveData[50] is written on every tally.
                        if (difficulty == 1) {
                            int num35 = 0;

                            for (int num36 = 0; num36 < 9; num36++) {
                                num35 += saveData[55 + 9 * difficulty + num36];
                            }

                            if (num35 >= 26) {
                                solutionValue = 26;
                                busy = saveData[50] != solutionValue;
                            }
                        }

                        saveData[50] = (byte) solutionValue;
                        saveGame();
                    }

                    // Confirm skips to the end of the tally; the saving at phase 0 has already
                    // run.
                    phase++;

                    if (isKeyDown(5)) {
                        phase = 216;
                    }
                } else {
                    if (newBest) {
                        drawIcon(screenGraphics, getTileValue(currentLevel2, difficulty), 320, 317, false);
                    }

                    // The prompt is shown for 5 of every 10 animPhase2 ticks.
                    if (animPhase2 % 10 < 5) {
                        font.drawWrapped(graphics, getString(260), 320, 344, 640, 3);
                    }

                    if (isInGameKeyRange()) {
                        if (++currentLevel2 < 0) {
                            currentLevel2 = 0;
                        }

                        while (!unloadStep()) {
                        }

                        // Level 9 and above ends the run on screen 13. Difficulty 1 or 2 raises
                        // saveData[47] to difficulty + 1.
                        if (currentLevel2 >= 9) {
                            setScreenState(13);
                            handleAction(4);
                            handleAction(24);
                            handleAction(15);

                            if (difficulty > 0 && difficulty < 3 && saveData[47] < difficulty + 1) {
                                handleAction(16);
                                saveData[47] = (byte) (difficulty + 1);
                                saveGame();
                            }

                            if (busy) {
                                handleAction(25);
                                busy = false;
                            }

                            try {
                                // Loaded once; a failed load is ignored and leaves background
                                // null.
                                if (background == null) {
                                    background = Image.createImage("/spn");
                                }
                            } catch (Exception ex1) {
                            }
                            break;
                        }

                        flushPendingCommand();

                        // busy also sends a run still in progress to screen 13 instead of the next
                        // level.
                        if (busy) {
                            try {
                                if (background == null) {
                                    background = Image.createImage("/spn");
                                }
                            } catch (Exception ex2) {
                            }
                            setScreenState(13);
                            handleAction(25);
                            busy = false;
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
}
