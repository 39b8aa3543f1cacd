import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    static int screenState;
    static int gameMode;
    private static Graphics screenGraphics;
    static GameCanvas instance;
    static boolean compactLayout;
    private static boolean gameStarted;
    static Sprite[] sprites;
    public static BitmapFont textRenderer;
    private static BitmapFont smallFont;
    private static int[][] configTable;
    private static int[] paletteData;
    private static boolean autoAdvance;
    private static boolean hasItemU;
    private static boolean hasItemV;
    private static int currentLevel;
    private static int lastCommand;
    private static int[] entryOffsets;
    static int cameraMaxY;
    static int loadStep;
    static boolean paused;
    public static boolean exitRequested;
    static int currentLevel2;
    static int difficulty;
    static int hardMode;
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
    private static int animPhase3;
    private static int animTick;
    private static int animX;
    private static int animY;
    private static int animDX;
    private static int animDY;
    private static int animPhase4;
    private static int lastSelected;
    public int[] palette;
    public int selectionIndex;
    private static int pendingDelay;
    private static Random random;
    private static int[] soundSlots;
    private static int[] sinTable;
    private static boolean dirty;
    private String adUrl;
    static int columnIndex;
    private static byte[] actorGroups;
    static int busyCount;
    static int animPhase;
    static int animOffset;
    static byte[] saveData;
    static boolean bonusMode;
    static int ballY;
    static boolean hiddenFlag;
    private static int exitCode;

    private void toggleBlink() {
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
                        // stays within [0, itemCount2 - 6].
                        if (GameCanvas.stageOffset > 6 && GameCanvas.scrollOffset > 0) {
                            --GameCanvas.scrollOffset;
                        }
                    } else if (checkRepeatKey(2) && GameCanvas.stageOffset > 6 && GameCanvas.scrollOffset < GameCanvas.itemCount2 - 6) {
                        ++GameCanvas.scrollOffset;
                    }
                } else if (GameCanvas.drawState == 4) {
                    if (checkRepeatKey(1)) {
                        if (GameCanvas.stageOffset > 6 && GameCanvas.scrollOffset > 0) {
                            --GameCanvas.scrollOffset;
                        }
                    } else if (checkRepeatKey(2) && GameCanvas.stageOffset > 6 && GameCanvas.scrollOffset < GameCanvas.itemCount2 - 6) {
                        ++GameCanvas.scrollOffset;
                    }
                } else if (GameCanvas.stageOffset > 1) {
                    if (checkRepeatKey(1)) {
                        this.moveCursor(-1);
                    } else if (checkRepeatKey(2)) {
                        this.moveCursor(1);
                    }
                }
                // Menu entries are 8-byte records in packedData, and + binds tighter than <<, so
                // this reads byte 3 of entry (baseIndex + cursorIndex). A nibble of 11 in byte 3
                // turns a key off: the high nibble blocks keys 18/5, the low nibble blocks key 19.
                int n2 = GameCanvas.packedData[(GameCanvas.baseIndex + GameCanvas.cursorIndex << 3) + 3];
                if ((n2 & 0xF0) >> 4 != 11 && (isKeyDown(18) || isKeyDown(5))) {
                    if (this.tileAccessState(GameCanvas.baseIndex + GameCanvas.cursorIndex, 4) == 1) {
                        return;
                    }
                } else {
                    if ((n2 & 0xF) != 11 && isKeyDown(19)) {
                        // On baseIndex 39, back does not pop the history. It queues a command and
                        // switches to screen state 7.
                        if (GameCanvas.baseIndex == 39) {
                            if (GameCanvas.ballY > 0) {
                                queueCommand(7, -1, true);
                            } else if (GameCanvas.bonusMode) {
                                flushPendingCommand();
                            } else {
                                queueCommand(Assets.levelCommands[GameCanvas.currentLevel2], -1, true);
                            }
                            setScreenState(7);
                            GameCanvas.actionCounter = 0;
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
                int n4 = GameCanvas.packedData[(GameCanvas.baseIndex << 3) + 3];
                // Mode 0 records whether the choice was made on the first entry. handleAction case
                // 0 reads this flag.
                if (GameCanvas.mode == 0) {
                    if ((isKeyDown(18) || isKeyDown(5)) && GameCanvas.cursorIndex == 0) {
                        autoAdvance = true;
                    } else {
                        autoAdvance = false;
                    }
                }
                if ((isKeyDown(18) || isKeyDown(5)) && GameCanvas.cursorIndex == 0) {
                    int n3 = GameCanvas.packedData[(GameCanvas.baseIndex << 3) + 5];
                    this.handleAction(n3);
                    // handleAction may switch to a drawState 6 screen, which runs its entry action
                    // at once.
                    if (GameCanvas.drawState == 6) {
                        this.runScreenEntry();
                    }
                    return;
                }
                // && binds tighter than ||: either the back key is enabled and pressed, or a
                // select key is pressed on the second choice.
                if ((n4 & 0xF) != 11 && isKeyDown(19) || (isKeyDown(18) || isKeyDown(5)) && GameCanvas.cursorIndex == 1) {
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
                int n = GameCanvas.packedData[(GameCanvas.baseIndex + GameCanvas.cursorIndex << 3) + 3];
                // Breaks unless an enabled key is pressed: the low nibble gates key 19 and the
                // high nibble gates key 18.
                if (((n & 0xF) == 11 || !isKeyDown(19)) && ((n & 0xF0) >> 4 == 11 || !isKeyDown(18))) break;
                GameCanvas.pendingDelay = 1;
                break;
            }
            case 1: {
                // Fixed-point (8.8) slide animation of the selection marker
                switch (GameCanvas.animPhase3) {
                    case 0: {
                        GameCanvas.animTick = 0;
                        // The values are 8.8 fixed point: 187648 >> 8 = 733 and 55552 >> 8 = 217.
                        // The marker moves -10922 / 256, about 42.7 px, per tick for up to 15
                        // ticks.
                        GameCanvas.animX = 187648;
                        GameCanvas.animY = 55552;
                        GameCanvas.animDX = -10922;
                        GameCanvas.animDY = 0;
                        GameCanvas.animPhase3 = 1;
                        break;
                    }
                    case 1: {
                        GameCanvas.animX += GameCanvas.animDX;
                        GameCanvas.animY += GameCanvas.animDY;
                        ++GameCanvas.animTick;
                        if (isInGameKeyRange()) {
                            GameCanvas.animPhase3 = 2;
                            GameCanvas.animTick = 0;
                            // Aims at (320, 28) over 6 ticks. Case 3 snaps to exactly 81920, 7168
                            // = (320, 28) after those 6 ticks, so rounding error never
                            // accumulates.
                            GameCanvas.animDX = (320 - (GameCanvas.animX >> 8) << 8) / 6;
                            GameCanvas.animDY = (28 - (GameCanvas.animY >> 8) << 8) / 6;
                            playEffect(20, 1, false);
                        }
                        if (GameCanvas.animTick < 15) break;
                        GameCanvas.animPhase3 = 2;
                        break;
                    }
                    case 2: {
                        GameCanvas.animX = 23808;
                        GameCanvas.animY = 55552;
                        if (!isKeyDown(5)) break;
                        GameCanvas.animTick = 0;
                        GameCanvas.animDX = 9685;
                        GameCanvas.animDY = -8064;
                        GameCanvas.animPhase3 = 3;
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
                        GameCanvas.animPhase3 = 4;
                        int n3 = GameCanvas.packedData[(GameCanvas.baseIndex << 3) + 5];
                        this.handleAction(n3);
                        if (GameCanvas.drawState == 6) {
                            this.runScreenEntry();
                        }
                        GameCanvas.animPhase3 = 0;
                    }
                }
            }
        }
    }

    private static void handleAction(int n) {
        if (n == 30) {
            animPhase4 = 673;
        } else {
            animPhase4 = 0;
        }
        switch (mode) {
            case 6: {
                animPhase = instance.palette[mode];
                // Initialises progress only when nothing has been saved yet. saveData[45] is
                // stored as level + 1, so any nonzero value marks a started game.
                if (GameCanvas.saveData[45] == 0) {
                    GameCanvas.currentLevel2 = 0;
                    GameCanvas.difficulty = animPhase;
                    GameCanvas.saveData[45] = (byte) (GameCanvas.currentLevel2 + 1);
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
                if (autoAdvance) {
                    hasItemV = true;
                    hasItemU = true;
                    queueCommand(11, -1, true);
                } else {
                    hasItemV = false;
                    hasItemU = false;
                }
                // On mode 0 the target is always forced to 1, whatever n was, including 30 and 31.
                // confirmSelection passes 31 here, so it still ends on mode 1.
                n = 1;
                break;
            }
            case 7: {
                hardMode = animPhase == 4 ? 1 : 0;
                GameCanvas.currentLevel2 = 0;
                GameCanvas.difficulty = animPhase;
                GameCanvas.saveData[45] = (byte) (GameCanvas.currentLevel2 + 1);
                GameCanvas.saveData[46] = (byte) GameCanvas.difficulty;
                saveGame();
                break;
            }
            case 18: {
                GameCanvas.currentLevel2 = instance.palette[mode];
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
                GameCanvas.currentLevel2 = 0;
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
        // other value pushes (mode, cursor) and opens screen n.
        if (n != 30) {
            if (n == 31) {
                popScreen();
            } else {
                // historyStack holds (mode, cursor) pairs at index actionCounter * 2.
                // runScreenEntry clears the history by setting actionCounter to 0.
                if (GameCanvas.actionCounter >= 0) {
                    GameCanvas.historyStack[GameCanvas.actionCounter << 1] = GameCanvas.mode;
                    GameCanvas.historyStack[(GameCanvas.actionCounter << 1) + 1] = GameCanvas.cursorIndex;
                    ++GameCanvas.actionCounter;
                }
                GameCanvas.mode = n;
                GameCanvas.cursorIndex = 0;
                if (n == 4) {
                    GameCanvas.lastSelected = 0;
                }
                loadScreenData();
                if (n == 13) {
                    GameCanvas.difficulty = 0;
                    resetCursor();
                } else if (n == 12) {
                    GameCanvas.scrollOffset = 0;
                    GameCanvas.highlightIndex = 0;
                    GameCanvas.cursorIndex = 0;
                    int n2 = readShort(GameCanvas.baseIndex);
                    String string = getString(n2);
                    // renderText's result, minus one, becomes both stageOffset and itemCount2.
                    // Those bound text scrolling in drawState 4 and 5.
                    GameCanvas.stageOffset = textRenderer.renderText(GameCanvas.screenGraphics, string, -1, -1, 610, -1, -1, 17, 3);
                    GameCanvas.stageOffset -= 1;
                    GameCanvas.itemCount2 = GameCanvas.stageOffset;
                }
            }
        } else if (compactLayout) {
            if (baseIndex + cursorIndex == 19 || baseIndex + cursorIndex == 49) {
                hasItemU = !hasItemU;
                if (hasItemU) {
                    playEffect(20, 1, false);
                }
            } else if (baseIndex + cursorIndex == 20 || baseIndex + cursorIndex == 50) {
                hasItemV = !hasItemV;
                if (hasItemV) {
                    if (baseIndex + cursorIndex == 20) {
                        queueCommand(11, -1, true);
                    } else {
                        // hasItemU is swapped to true only for the playEffect call and then
                        // restored, so the effect plays while the stored flag stays as it was.
                        boolean bl = hasItemU;
                        hasItemU = hasItemV;
                        playEffect(20, 1, false);
                        hasItemU = bl;
                    }
                } else {
                    flushPendingCommand();
                }
            } else if (baseIndex + cursorIndex == 21 || baseIndex + cursorIndex == 51) {
                // 1 - x flips between 0 and 1 only while the byte already holds 0 or 1.
                GameCanvas.saveData[51] = (byte) (1 - GameCanvas.saveData[51]);
                if (GameCanvas.saveData[51] != 0) {
                    GameCanvas.busyCount = 0;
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
                    queueCommand(11, -1, true);
                } else {
                    // The same pattern in saved form: byte 53 is 0 only during playEffect and is
                    // then restored. In this layout, 0 counts as the enabled state (compare the
                    // check after the toggle of byte 53).
                    byte by = GameCanvas.saveData[53];
                    GameCanvas.saveData[53] = 0;
                    playEffect(20, 1, false);
                    GameCanvas.saveData[53] = by;
                }
            } else {
                flushPendingCommand();
            }
        } else if (baseIndex + cursorIndex == 21 || baseIndex + cursorIndex == 51) {
            GameCanvas.saveData[51] = (byte) (1 - GameCanvas.saveData[51]);
            if (GameCanvas.saveData[51] != 0) {
                GameCanvas.busyCount = 0;
            }
            saveGame();
        } else if (baseIndex + cursorIndex == 22 || baseIndex + cursorIndex == 52) {
            GameCanvas.saveData[52] = (byte) (1 - GameCanvas.saveData[52]);
            saveGame();
        }
    }

    private static void popScreen() {
        animPhase4 = 0;
        // At depth 0 the counter is not decremented, so entry 0 is reread. This only makes sense
        // if entry 0 was written earlier.
        if (actionCounter > 0) {
            --GameCanvas.actionCounter;
        }
        GameCanvas.mode = historyStack[GameCanvas.actionCounter << 1];
        GameCanvas.cursorIndex = historyStack[1 + (GameCanvas.actionCounter << 1)];
        loadScreenData();
        // Going back to mode 11 while some entries are hidden resets the cursor, because the saved
        // index may point at a hidden row.
        if (GameCanvas.mode == 11 && GameCanvas.itemCount2 != GameCanvas.stageOffset) {
            GameCanvas.cursorIndex = 0;
            GameCanvas.highlightIndex = 0;
        }
    }

    private static void loadScreenData() {
        GameCanvas.drawState = byteBuffer[(GameCanvas.mode << 2) + 1];
        GameCanvas.baseIndex = byteBuffer[(GameCanvas.mode << 2) + 2];
        GameCanvas.itemCount2 = byteBuffer[(GameCanvas.mode << 2) + 3];
        if (GameCanvas.drawState == 0 || GameCanvas.drawState == 7) {
            GameCanvas.highlightIndex = GameCanvas.cursorIndex;
            GameCanvas.stageOffset = GameCanvas.itemCount2;
            // Hidden entries are not counted as visible items
            for (int i = 0; i < GameCanvas.itemCount2; ++i) {
                if (tileAccessState(GameCanvas.baseIndex + i, 4) != 2) continue;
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
                GameCanvas.itemCount2 = (GameCanvas.stageOffset = 2);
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

    private static void moveCursor(int n) {
        if (GameCanvas.itemCount2 <= 1) {
            return;
        }
        boolean bl;
        // Page height is 8 rows, or 3 on mode 18. Scrolling only happens when the visible count
        // exceeds it.
        int n2 = 8;
        if (GameCanvas.mode == 18) {
            n2 = 3;
        }
        int n3 = n;
        // n3 is the step applied to the visible highlight, not to the cursor. It wraps at the list
        // ends. For example, with stageOffset 5 and highlight 0, moving up gives n3 = 4, and (0 +
        // 5 + 4) % 5 = 4 is the last row.
        if (n == -1 && GameCanvas.highlightIndex == 0) {
            n3 = GameCanvas.stageOffset - 1;
        } else if (n == 1 && GameCanvas.highlightIndex == GameCanvas.stageOffset - 1) {
            n3 = -(GameCanvas.stageOffset - 1);
        }
        // Step over hidden entries, wrapping around the list
        do {
            bl = true;
            if ((GameCanvas.cursorIndex += n) >= GameCanvas.itemCount2) {
                GameCanvas.cursorIndex = 0;
            }
            if (GameCanvas.cursorIndex < 0) {
                GameCanvas.cursorIndex = GameCanvas.itemCount2 - 1;
            }
            if (tileAccessState(GameCanvas.baseIndex + GameCanvas.cursorIndex, 4) != 2) continue;
            bl = false;
        } while (!bl);
        if (GameCanvas.stageOffset > n2) {
            if (GameCanvas.highlightIndex + 1 >= GameCanvas.scrollOffset + n2) {
                if (n3 == 1) {
                    ++GameCanvas.scrollOffset;
                    if (GameCanvas.scrollOffset > GameCanvas.stageOffset - n2) {
                        GameCanvas.scrollOffset = 0;
                    }
                } else if (n3 < 0 && GameCanvas.cursorIndex < GameCanvas.scrollOffset) {
                    GameCanvas.scrollOffset = GameCanvas.cursorIndex;
                }
            } else if (GameCanvas.highlightIndex - 1 < GameCanvas.scrollOffset) {
                if (n3 == -1) {
                    --GameCanvas.scrollOffset;
                    if (GameCanvas.scrollOffset < 0) {
                        GameCanvas.scrollOffset = GameCanvas.stageOffset - n2;
                    }
                } else if (n3 > 0 && GameCanvas.cursorIndex >= GameCanvas.scrollOffset + n2) {
                    GameCanvas.scrollOffset = GameCanvas.cursorIndex - n2 + 1;
                }
            }
        }
        GameCanvas.highlightIndex = (GameCanvas.highlightIndex + GameCanvas.stageOffset + n3) % GameCanvas.stageOffset;
        if (GameCanvas.screenState != 8) {
            GameCanvas.bobValues[GameCanvas.cursorIndex] = 94;
            GameCanvas.animCounter = 1;
        }
        sprites[6].refreshFrame(15);
        sprites[6].refreshFrame(18);
    }

    private void confirmSelection() {
        int n;
        // Byte 6 holds the alternative action, used when the rule in field 7 hides the normal one.
        // Otherwise byte 5 is used.
        if (tileAccessState(GameCanvas.baseIndex + GameCanvas.cursorIndex, 7) == 2) {
            n = GameCanvas.packedData[(GameCanvas.baseIndex + GameCanvas.cursorIndex << 3) + 6];
        } else {
            n = GameCanvas.packedData[(GameCanvas.baseIndex + GameCanvas.cursorIndex << 3) + 5];
        }
        if (GameCanvas.mode == 0) {
            GameCanvas.handleAction(31);
        } else {
            GameCanvas.handleAction(n);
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
        GameCanvas.itemCount2 = (GameCanvas.stageOffset = saveData[190 + (GameCanvas.difficulty << 1)]);
    }

    /**
     * Returns 0 when the entry is usable, 1 when it is shown but locked (key handling ignores it),
     * and 2 when it is hidden (it is skipped and not counted). Field n2 of the entry's record
     * picks the rule. testFlagBit(32) unlocks rule types 0, 2, 3 and 4.
     */
    private static int tileAccessState(int n, int n2) {
        if (GameCanvas.drawState == 7) {
            return 0;
        }
        if (GameCanvas.packedData[(n << 3) + n2] == 0) {
            if (testFlagBit(32)) {
                return 0;
            }
            if (GameCanvas.saveData[45] > 0) {
                return 0;
            }
            return 2;
        }
        if (GameCanvas.packedData[(n << 3) + n2] == 2) {
            if (testFlagBit(32)) {
                return 0;
            }
            // The entry's position in the list is compared with progress. For example, with
            // saveData[45] == 3, the entries at positions 0 to 2 are shown and later ones are
            // hidden.
            if (GameCanvas.saveData[45] > n - GameCanvas.baseIndex) {
                return 0;
            }
            return 2;
        }
        if (GameCanvas.packedData[(n << 3) + n2] == 3) {
            if (testFlagBit(32)) {
                return 0;
            }
            if (GameCanvas.saveData[47] >= n - GameCanvas.baseIndex) {
                return 0;
            }
            return 1;
        }
        if (GameCanvas.packedData[(n << 3) + n2] == 4) {
            if (testFlagBit(32)) {
                return 0;
            }
            if (GameCanvas.saveData[50] >= 26) {
                return 0;
            }
            return 1;
        }
        if (GameCanvas.packedData[(n << 3) + n2] == 5) {
            return 0;
        }
        if (GameCanvas.packedData[(n << 3) + n2] == 7) {
            return 2;
        }
        if (GameCanvas.packedData[(n << 3) + n2] == 6) {
            int i;
            boolean bl = false;
            for (i = 0; i < 210; ++i) {
                // This uses the same exclusion list as the reset in handleAction case 17. The two
                // lists must stay identical, or a type-6 entry could stay visible with nothing
                // left to reset.
                if (!(compactLayout ? (i != 48 && i != 52 && i != 51) : (i != 48 && i != 52 && i != 51 && i != 53 && i != 54)) || GameCanvas.saveData[i] == 0) continue;
                bl = true;
                break;
            }
            if (bl) {
                return 0;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Inputs 0 and 1 share one frame. 2..10 map to 182 + n. Any other input gets 182.
     */
    private static int itemSpriteIndex(int n) {
        int n2;
        switch (n) {
            case 0:
            case 1: {
                n2 = 183;
                break;
            }
            case 2: {
                n2 = 184;
                break;
            }
            case 3: {
                n2 = 185;
                break;
            }
            case 4: {
                n2 = 186;
                break;
            }
            case 5: {
                n2 = 187;
                break;
            }
            case 6: {
                n2 = 188;
                break;
            }
            case 7: {
                n2 = 189;
                break;
            }
            case 8: {
                n2 = 190;
                break;
            }
            case 9: {
                n2 = 191;
                break;
            }
            case 10: {
                n2 = 192;
                break;
            }
            default: {
                n2 = 182;
            }
        }
        return n2;
    }

    private void runScreenEntry() {
        switch (GameCanvas.mode) {
            case 3: {
                setScreenState(2);
                break;
            }
            case 28: {
                if (Creature.player.isActive()) {
                    recordStat(8);
                }
                setScreenState(7);
                GameCanvas.gameMode = 2;
                break;
            }
            case 27: {
                if (Creature.player.isActive()) {
                    recordStat(8);
                }
                setScreenState(9);
                break;
            }
            case 2: {
                flushPendingCommand();
                GameCanvas.cursorIndex = 0;
                GameCanvas.lastSelected = 0;
                setScreenState(4);
                break;
            }
            case 26: {
                int n = 0;
                if (GameCanvas.ballY > 0) {
                    n = 7;
                    queueCommand(n, -1, true);
                } else if (GameCanvas.bonusMode) {
                    n = Assets.bonusCommands[GameCanvas.currentLevel2];
                    queueCommand(n, -1, true);
                } else {
                    n = Assets.levelCommands[GameCanvas.currentLevel2];
                    queueCommand(n, -1, true);
                }
                GameCanvas.exitRequested = true;
                GameSession.newGameRequested = true;
                GameCanvas.gameStarted = true;
                setScreenState(7);
                break;
            }
            case 29: {
                GameCanvas.animPhase3 = 3;
                GameCanvas.animTick = 6;
                setScreenState(7);
                GameCanvas.gameMode = 4;
                GameCanvas.loadStep = 1;
                break;
            }
            case 9: {
                flushPendingCommand();
                // The request is followed by a fixed 3-second sleep. Any exception is discarded,
                // and exitCode is set either way.
                try {
                    ((MIDlet)GloftSPC5.midlet).platformRequest(adUrl);
                    Thread.sleep(3000L);
                }
                catch (Exception exception) {}
                GameCanvas.exitCode = -1;
                break;
            }
        }
        // Every entry action clears the back history.
        actionCounter = 0;
    }

    /**
     * Only the elements are nulled. The outer array keeps its length, and a null array is ignored.
     */
    static void clearShortArrays(short[][] sArray) {
        if (sArray == null) {
            return;
        }
        for (int i = 0; i < sArray.length; ++i) {
            if (sArray[i] == null) continue;
            sArray[i] = null;
        }
    }

    private static void clearByteArrays(byte[][] byArray) {
        if (byArray == null) {
            return;
        }
        for (int i = 0; i < byArray.length; ++i) {
            if (byArray[i] == null) continue;
            byArray[i] = null;
        }
    }

    static void clearIntArrays(int[][] nArray) {
        if (nArray == null) {
            return;
        }
        for (int i = 0; i < nArray.length; ++i) {
            if (nArray[i] == null) continue;
            nArray[i] = null;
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

    static int randomInRange(int n, int n2) {
        if (n == n2) {
            return n;
        }
        if (n2 < n) {
            int n3 = n;
            n = n2;
            n2 = n3;
        }
        // Both bounds are inclusive. For example, (3, 5) gives 3 + r % 3, which is 3..5.
        return n + Math.abs(random.nextInt()) % (n2 - n + 1);
    }

    // Newton iteration on |n|, stops once the correction is within one
    static int integerSqrt(int n) {
        if (n == 0) {
            return 0;
        }
        if (n < 0) {
            n = -n;
        }
        int n2 = n / 2;
        int n3;
        do {
            if (n2 == 0) {
                return 1;
            }
            n3 = (n / n2 - n2) / 2;
            n2 += n3;
        } while (n3 > 1 || n3 < -1);
        return n2;
    }

    /**
     * bl selects sine. Otherwise this is cosine, read as sinTable[90 - n]. Only indices 0..90 of
     * the table are read. For example, cos 120 gives -sinTable[30] and sin 210 gives
     * -sinTable[30].
     */
    static int sinDegrees(int n, boolean bl) {
        int n2 = 1;
        // ±360 itself skips the modulo but still folds correctly below.
        if (n > 360 || n < -360) {
            n %= 360;
        }
        if (n < 0) {
            n += 360;
        }
        if (bl) {
            if (n > 180) {
                n -= 180;
                n2 = -1;
            }
            if (n > 90) {
                n = 180 - n;
            }
            return sinTable[n] * n2;
        }
        if (n > 180) {
            n = 360 - n;
        }
        if (n > 90) {
            n = 180 - n;
            n2 = -1;
        }
        return sinTable[90 - n] * n2;
    }

    // Angle in degrees found by scanning a 16.16 tangent table, then mapped to the quadrant
    static int atan2Degrees(int n, int n2) {
        int n3 = 0;
        int n4 = 0;
        if (n < 0) {
            n = 0 - n;
            n3 = 1;
        }
        if (n2 < 0) {
            n2 = 0 - n2;
            n4 = 1;
        }
        if (n == 0) {
            if (n4 == 1) {
                return 270;
            }
            return 90;
        }
        if (n2 == 0) {
            if (n3 == 1) {
                return 180;
            }
            return 0;
        }
        int n5 = (n2 << 16) / n;
        int n6 = 1;
        // The scan stops at the first table entry above the ratio, giving 1..90 before quadrant
        // mapping.
        while (n6 < 90 && n5 >= soundSlots[n6]) {
            ++n6;
        }
        if (n3 == 0) {
            if (n4 == 0) {
                return n6;
            }
            return 360 - n6;
        }
        if (n4 == 0) {
            return 180 - n6;
        }
        return 180 + n6;
    }

    public final void hideNotify() {
        // The hide work runs once until hiddenFlag is cleared. The sleep and the dirty mark run on
        // every call.
        boolean bl = !hiddenFlag;
        if (!hiddenFlag) {
            hiddenFlag = true;
            SystemEvents.onHide();
        }
        if (bl) {
            resumeAudio();
            System.gc();
            // currentLevel is read before flushPendingCommand, so lastCommand keeps the value from
            // before the flush.
            int n = currentLevel;
            flushPendingCommand();
            lastCommand = n;
        }
        try {
            Thread.sleep(200L);
        }
        catch (Exception exception) {
        }
        dirty = true;
    }
}
