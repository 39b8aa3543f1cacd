import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so every instance shares it. Layouts assume a 640x360 screen.
 */
final class GameCanvas extends Canvas implements Runnable {
    static int shakeOffset;
    static int screenState;
    static int cameraX2;
    private static long startTime;
    private static byte[] actorGroups;
    private static int[] colorCache;
    public int[] palette;
    static boolean dialogOpen;
    static int mapMinY;
    static int gameMode;
    private static Graphics screenGraphics;
    static boolean bonusMode;
    static boolean gameOver;
    static Sprite[] sprites;
    public static BitmapFont textRenderer;
    public static BitmapFont font;
    private static BitmapFont smallFont;
    static byte[] saveData;
    private static KeyState gameState;
    private static Image backdrop;
    static int currentLevel2;
    private static boolean hasAim;
    static int hardMode;
    static int animPhase;
    static int bottomSelection;
    static int[] bobValues;
    static int[] effects;
    private static int scrollPos1;
    private static int cursorPos;
    private static int startCount;
    public static int cameraX;
    private static boolean dirty;
    private static int scrollMax1;
    private static int stepMode;
    private static String[] entryNames;
    private static int[] entryValues;
    private static int cachedTileColor;
    private static int[] frameIndices;
    static int mode;
    static int[] effects2;
    static int bossHealth;
    private static int[] deltaZ;
    static int cameraX3;
    static int cameraY;
    static int busyCount;
    static int animOffset;
    static int menuSelection;
    static int meter;
    static int counter;
    private static int scrollPos2;
    static boolean inMenu2;
    private static boolean hasTarget;
    private static int[] scratchValues;
    private static Graphics bufferGraphics;
    private static int[][] valueGrid;
    private Image bufferImage;
    private static byte[] auxData;
    private static int scaleBase;
    private static int meterStep;
    private static int scrollMax2;

    /**
     * Levels 0 to 2 map to themselves, 3 to 7 map to 5 to 9, 8 maps to 12, and anything above 8
     * maps to level + 2.
     */
    static int mapLevelIndex(int level) {
        return (level == 8) ? 12 : ((level >= 3) ? (level + 2) : level);
    }

    private static void drawBubble(Graphics g, int textId, int anchorX, int anchorY, int anchorHeight, int style) {
        String text = getString(textId);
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
        if ((top = anchorY - height - 18) < 8) {
            top = anchorY + anchorHeight + 18;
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
        final String text = getString(textId);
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
            Creature.creatures[creatureIndex].anim.drawAnimation(g, frame - 1, true, 24, 180, 0, 0, 0);
        }
        font.setColorMode(0);
        // Drawing errors are swallowed so the prompt icon below is still drawn.
        try {
            font.drawLines(g, text, textX, 180, wrapWidth, 6);
        } catch (Exception ex) {}
        sprites[13].drawAnimation(g, 76, true, 620, 180 + halfHeight - 1, 0, 0, 0);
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
            sprites[9].reset();
            animPhase = 125;
            frame = (anim = 0);
            animOffset = 30;
        }
        g.setClip(0, 70, 640, 300);
        sprites[9].drawAnimationFrame(g, anim, frame, 320, 255, 0, 0, 0);
        if (animPhase < 145) {
            final int[] bounds;
            (bounds = new int[4])[2] = (bounds[0] = (bounds[1] = (bounds[3] = 0)));
            sprites[9].getFrameBounds(bounds, anim, frame, false);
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
        sprites[13].drawFrame(g, 147, x, y, 0, 0, 0);
        for (int segment = 0; segment < 12; ++segment) {
            // Segments light from index 11 down: max 80 and value 40 give 40*12/80 = 6, so
            // segments 6 to 11 are drawn. A value of 0 draws all twelve. max must be nonzero,
            // because the division runs before the zero test.
            if (value * 12 / max > 11 - segment || value == 0) {
                sprites[13].drawFrame(g, segment + 135, x, y, 0, 0, 0);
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
        final String text = getString(textId);
        final int scaled;
        // Step 0 gives the full height and step 14 gives none. Text 20 high makes a 26-pixel
        // panel, and step 7 shows 13 of it, growing upward from bottom.
        final int panelHeight = (scaled = (14 - step) * (font.measureHeight(text, 640) + 6)) / 14;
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
                colorCache[i] = argb;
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
        backdrop = Image.createRGBImage(colorCache, 16, 16, true);
        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                g.drawImage(backdrop, tileX, tileY, 0);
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
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("/SC5.save", true);
            // The first record added to a fresh store gets ID 1, the ID both methods use
            // afterward.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(GameCanvas.saveData, 0, GameCanvas.saveData.length);
            } else {
                recordStore.setRecord(1, GameCanvas.saveData, 0, GameCanvas.saveData.length);
            }
            recordStore.closeRecordStore();
        } catch (Throwable t) {}
    }

    static void resetProgress() {
        bonusMode = false;
        meter = 0;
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
        if (meter > 0) {
            return true;
        }
        return false;
    }

    static boolean isMeterFull() {
        if (meter >= 80) {
            return true;
        }
        return false;
    }

    static void advanceMeter() {
        // The meter is capped at 80. With a step of 24 it goes 0, 24, 48, 72, 80.
        meterStep = 24;
        if (meter < 80) {
            meter += meterStep;
            if (meter > 80) {
                meter = 80;
            }
        }
        // bonusMode makes the bonus fire only once, until resetProgress clears it.
        if (!bonusMode && meter >= 80) {
            bonusMode = true;
            recordStat(4);
            queueCommand(Assets.levelCodes[currentLevel2], -1, true);
            playEffect(13, 1, false);
            bobValues[2] = 0;
            bobValues[3] = 1;
        }
    }

    static void forceMeterFull() {
        if (!bonusMode) {
            bonusMode = true;
            recordStat(4);
            queueCommand(Assets.levelCodes[currentLevel2], -1, true);
            bobValues[2] = 0;
            bobValues[3] = 1;
        }
        // 81 lies above the normal cap, and isMeterFull still counts it as full. Unlike
        // advanceMeter, this plays no effect 13.
        meter = 81;
    }

    static void resetStepMode() {
        if (stepMode == 2) {
            stepMode = 0;
        }
    }

    static void setPauseRequested(final boolean gameOver) {
        // A request to set gameOver is ignored while the meter is full and countTargets(0) is
        // nonzero. Clearing it always goes through.
        if (gameOver && isMeterFull() && Creature.countTargets(0) != 0) {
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
        // effects2[4] holds the entry count, and entries sit at effects2[1..count] with the text
        // ID in the upper 16 bits. One entry gets a fixed 95-pixel panel. Several entries are
        // measured, each plus 7, with 95 as the floor.
        if (effects2[4] == 1) {
            panelHeight = 95;
        } else {
            for (int i = 0; i < effects2[4]; ++i) {
                final String line = getLevelText(effects2[i + 1] >> 16 & 0xFFFF);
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
        if (inMenu2 && bottomSelection != 0) {
            if (effects2[4] > 0) {
                // bottomSelection packs a sprite index in its upper 16 bits and a frame in its
                // lower 16 bits. Index 0 means no sprite.
                final int spriteIndex = bottomSelection >> 16 & 0xFFFF;
                final int frame = bottomSelection & 0xFFFF;
                if (spriteIndex != 0) {
                    if (sprites[spriteIndex] != null && effects2[4] == 1) {
                        sprites[spriteIndex].drawAnimation(g, frame, false, 490, 360, 0, 0, 0);
                    }
                }
                font.setColorMode(0);
                font.setLeading(1);
                if (effects2[4] == 1) {
                    final String text = getLevelText(effects2[1] >> 16 & 0xFFFF);
                    font.drawBlock(g, text, 10, 355 - (panelHeight + 10) / 2, 360, scrollPos2, 3, scrollMax2, 6);
                    if (cameraX == 2) {
                        sprites[13].drawAnimation(g, 76, true, 383, 353, 0, 17, 0);
                    }
                } else {
                    int rowY = 7;
                    int selWidth = 0;
                    int selHeight = 0;
                    int selTop = 0;
                    for (int i = 0; i < effects2[4]; ++i) {
                        final String entry = getLevelText(effects2[i + 1] >> 16 & 0xFFFF);
                        font.drawLines(g, entry.substring(0, entry.indexOf("}") + 1), 30, 365 - panelHeight + rowY, 360, 24);
                        final String body = entry.substring(entry.indexOf("}") + 1).trim();
                        font.drawLines(g, body, 20, 365 - panelHeight + rowY, 345, 20);
                        final int bodyHeight = font.measureHeight(body, 345);
                        final int bodyWidth = BitmapFont.identity(345) + 15;
                        if (i == cameraY) {
                            selTop = rowY - 3;
                            selWidth = bodyWidth + 6;
                            selHeight = bodyHeight + 6 - 3;
                        }
                        rowY += bodyHeight + 7;
                    }
                    // Pulse the highlight's green level back and forth
                    int[] pulse;
                    // bobValues[0] is a green level in percent and bobValues[1] its direction, +1
                    // lowering it. Outside 56..94 the direction flips, and the level moves 6 per
                    // frame.
                    if (bobValues[0] < 56 || bobValues[0] > 94) {
                        pulse = bobValues;
                        pulse[1] *= -1;
                    }
                    pulse = bobValues;
                    pulse[0] -= 6 * bobValues[1];
                    // A level of 75 gives a green channel of 255 * 75 / 100 = 191.
                    g.setColor(255 * bobValues[0] / 100 << 8);
                    g.drawRect(16, 365 - panelHeight + selTop, selWidth, selHeight);
                }
                if (cameraX == 1) {
                    fillTiledRect(g, 0, 360 - panelHeight, 640, 360, -1442840576);
                    g.setClip(0, 0, 640, 360);
                }
            }
        }
        if (bossHealth != 0) {
            // bossHealth packs sprite index and frame the same way. Any nonzero value shows the
            // 95-pixel top panel.
            final int spriteIndex = bossHealth >> 16 & 0xFFFF;
            final int frame = bossHealth & 0xFFFF;
            drawBlendedPanel(g, 0, 0, 640, 95, -16182252, -15850974);
            g.setColor(16777215);
            g.drawLine(0, 95, 640, 95);
            if (spriteIndex != 0) {
                if (sprites[spriteIndex] != null) {
                    sprites[spriteIndex].drawAnimation(g, frame, false, 0, 95, 1, 0, 0);
                }
            }
            font.setColorMode(0);
            if (cameraX != 0) {
                if (inMenu2) {
                    final String levelText = getLevelText(effects2[0] >> 16 & 0xFFFF);
                    font.setLeading(1);
                    font.drawBlock(g, levelText, 110, 42, 360, scrollPos1, 3, scrollMax1, 6);
                    if (cameraX == 1) {
                        sprites[13].drawAnimation(g, 76, true, 587, 88, 0, 17, 0);
                    } else if (cameraX == 2) {
                        if (effects2[4] == 1) {
                            fillTiledRect(g, 0, 0, 640, 95, -1442840576);
                            g.setClip(0, 0, 640, 360);
                        }
                    }
                }
            }
        }
        if (dialogOpen) {
            drawSoftKeyLabels(182, 187, 1);
        }
    }

    /**
     * The value is narrowed to int, dropping its upper 32 bits. cursorPos is not bounded here, so
     * writing past the array end throws.
     */
    private void addEntry(final String name, final long value) {
        final int intValue = (int) value;
        entryNames[cursorPos] = name;
        entryValues[cursorPos] = intValue;
        ++cursorPos;
    }

    private static void drawStatusIcon(final Sprite sprite, final int kind) {
        if (kind == 1 || kind == 2 || kind == 5 || kind == 6) {
            // Kinds 1, 2, 5 and 6 use frames 9, 10, 13 and 14, and kind 7 reuses frame 10.
            // Math.abs means shake only moves icons downward.
            sprite.drawFrame(GameCanvas.screenGraphics, kind + 8, 522, Math.abs(GameCanvas.shakeOffset) + 8, 0, 0, 0);
        } else if (kind == 7) {
            sprite.drawFrame(GameCanvas.screenGraphics, 10, 522, Math.abs(GameCanvas.shakeOffset) + 8, 0, 0, 0);
        }
    }

    private static void drawAlertIcon(final Sprite sprite, final int kind) {
        if (GameCanvas.hardMode == 0) {
            if (kind == 5 || kind == 6 || kind == 7) {
                drawTwoDigitNumber(sprite, 557, 29, Creature.player.counters[kind][0], 2, false);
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
                sprite.drawFrame(GameCanvas.screenGraphics, 31, x + 14 * position, y + Math.abs(GameCanvas.shakeOffset), 0, 0, 0);
            } else {
                digit = text.charAt(digit) - '0';
                sprite.drawFrame(GameCanvas.screenGraphics, digit + 31, x + position * 14, y + Math.abs(GameCanvas.shakeOffset), 0, 0, 0);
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
        // The left label also requires gameState to be unlocked. While key 12 or 13 is pressed,
        // the next frame (103 or 105) is shown.
        if (leftTextId != 182 && !gameState.locked && gameState.leftEnabled) {
            if (KeyState.isPressed(12)) {
                sprites[6].drawFrame(GameCanvas.screenGraphics, 103, 2, 358, 0, 0, 0);
            } else {
                sprites[6].drawFrame(GameCanvas.screenGraphics, 102, 2, 358, 0, 0, 0);
            }
            bitmapFont.setColorMode(0);
            bitmapFont.drawWrapped(GameCanvas.screenGraphics, getString(leftTextId), 57, 338, 33);
        }
        if (rightTextId != 182 && gameState.rightEnabled) {
            if (KeyState.isPressed(13)) {
                sprites[6].drawFrame(GameCanvas.screenGraphics, 105, 638, 358, 0, 0, 0);
            } else {
                sprites[6].drawFrame(GameCanvas.screenGraphics, 104, 638, 358, 0, 0, 0);
            }
            bitmapFont.drawWrapped(GameCanvas.screenGraphics, getString(rightTextId), 583, 338, 33);
        }
    }

    private static void drawTitleScreen() {
        // The title is indexed by the raw level, while the subtitle and description are indexed by
        // mapLevelIndex.
        final int levelIndex = mapLevelIndex(GameCanvas.currentLevel2);
        GameCanvas.screenGraphics.setClip(0, 0, 640, 360);
        GameCanvas.screenGraphics.setColor(463378);
        GameCanvas.screenGraphics.fillRect(0, 0, 640, 360);
        font.setColorMode(0);
        String title;
        // Braces become spaces and the first double space shrinks to one. The title must contain
        // '~', where it is cut.
        if ((title = getString(224 + GameCanvas.currentLevel2).replace('{', ' ').replace('}', ' ')).indexOf("  ") > -1) {
            title = title.substring(0, title.indexOf("  ")) + title.substring(title.indexOf("  ") + 1, title.length());
        }
        font.drawWrapped(GameCanvas.screenGraphics, title.substring(0, title.indexOf("~")).trim(), 22, 15, 6);
        font.drawWrapped(GameCanvas.screenGraphics, getString(237 + levelIndex), 618, 15, 10);
        font.drawLines(GameCanvas.screenGraphics, getString(158 + levelIndex), 2, 248, 200, 20);
        GameCanvas.screenGraphics.setColor(926242);
        GameCanvas.screenGraphics.fillRect(0, 50, 640, 1);
        drawStripedRect(GameCanvas.screenGraphics, 0, 246, 640, 3, 926242, 1, 2, 1395274, 0);
        drawStripedRect(GameCanvas.screenGraphics, 0, 360, 640, 0, 594964, 8, 7, 926242, 0);
        GameCanvas.dirty = false;
    }
}
