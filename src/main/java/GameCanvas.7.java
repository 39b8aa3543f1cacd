import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    static int screenState;
    private static Graphics screenGraphics;
    static boolean compactLayout;
    static Sprite[] sprites;
    public static BitmapFont textRenderer;
    public static BitmapFont font;
    public int[] palette;
    private static int[] paletteData;
    private static boolean hasItemU;
    private static boolean hasItemV;
    static int cameraMaxY;
    static byte[][] levelData;
    static int difficulty;
    private static int[] counts;
    private static Image background;
    private static byte[] byteBuffer;
    static byte[] packedData;
    private static int scrollOffset;
    static int mode;
    static int drawState;
    static int baseIndex;
    private static int itemCount2;
    static int stageOffset;
    static int cursorIndex;
    static int highlightIndex;
    private static int animCounter;
    private static int fadeAlpha;
    private static int animPhase3;
    private static int animPhase4;
    private static int pendingDelay;
    static byte[] saveData;
    static int animPhase2;

    /** Renders the menu screen selected by drawState. */
    private void drawScreen() {
        // Screen state 10 draws nothing at all, not even the black fill, so the previous frame
        // stays on screen.
        if(GameCanvas.screenState == 10) {
            return;
        }

        // Counts frames since the list was entered. List entries are revealed one per frame
        // because entry j is drawn only once this counter passes j.
        GameCanvas.animPhase4++;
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
                for(int j = GameCanvas.scrollOffset; j < GameCanvas.itemCount2; j++) {
                    // Only entries whose access state is 0 or 1 are shown. Hidden entries take no
                    // row, because i is not advanced for them.
                    if(tileAccessState(GameCanvas.baseIndex + j, 4) <= 1 && j < GameCanvas.animPhase4) {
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
                            itemX = 320 + ((GameCanvas.itemCount2 - 1) * 10 >> 1);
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
                            else if(GameCanvas.animPhase4 - 1 < GameCanvas.itemCount2 + GameCanvas.sprites[6].getFrameCount(13)) {
                                if(GameCanvas.animPhase4 - 1 < j + GameCanvas.sprites[6].getFrameCount(13)) {
                                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 13, GameCanvas.animPhase4 - j - 1, itemX, itemY, 0, 0, 0);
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
                        String label = getString(textId);
                        // Text 193 is used when the setting is off or zero, and 193 + 1 otherwise.
                        int toggleTextId = 193;
                        // Texts 237 to 249 are prefixed with the same per-entry label (j + 224)
                        // that the score table uses.
                        if(textId >= 237 && textId <= 249) {
                            label = GameCanvas.getString(j + 224) + label;
                        }
                        else if(textId == 211) {
                            String s = label;
                            // In compact layout these two toggles come from the in-memory flags
                            // hasItemU and hasItemV, not from saveData bytes 53 and 54.
                            if(GameCanvas.compactLayout) {
                                label = s + " " + GameCanvas.getString(GameCanvas.hasItemU ? toggleTextId : toggleTextId + 1);
                            }
                            else {
                                label = s + " " + GameCanvas.getString((GameCanvas.saveData[53]) == 0 ? toggleTextId : (toggleTextId + 1));
                            }
                        }
                        else if(textId == 212) {
                            String s2 = label;
                            if(GameCanvas.compactLayout) {
                                label = s2 + " " + GameCanvas.getString(GameCanvas.hasItemV ? toggleTextId : toggleTextId + 1);
                            }
                            else {
                                label = s2 + " " + GameCanvas.getString((GameCanvas.saveData[54]) == 0 ? toggleTextId : (toggleTextId + 1));
                            }
                        }
                        else if(textId == 213) {
                            label = label + " " + GameCanvas.getString((GameCanvas.saveData[51]) == 0 ? toggleTextId : (toggleTextId + 1));
                        }
                        else if(textId == 214) {
                            label = label + " " + GameCanvas.getString((GameCanvas.saveData[52]) == 0 ? toggleTextId : (toggleTextId + 1));
                        }
                        if(GameCanvas.mode == 18) {
                            if(i == GameCanvas.highlightIndex - GameCanvas.scrollOffset) {
                                byte[] offsetsX = { 0, 0, -1, -1 };
                                byte[] offsetsY = { 0, 0, -1, -2 };
                                // frameMap[18] indexes a 4-entry offset table, so it must stay in
                                // the range 0 to 3.
                                int frame = GameCanvas.sprites[6].frameMap[18];
                                GameCanvas.textRenderer.drawTitled(GameCanvas.screenGraphics, "" + label, listTop + 20 + i * 70 + offsetsY[frame]);
                                drawIcon(GameCanvas.screenGraphics, getTileValue(j, GameCanvas.saveData[46]), 200, listTop + 20 + i * 70 + offsetsY[frame], false);
                            }
                            else {
                                GameCanvas.textRenderer.drawTitled(GameCanvas.screenGraphics, "" + label, listTop + 20 + i * 70);
                                drawIcon(GameCanvas.screenGraphics, getTileValue(j, GameCanvas.saveData[46]), 200, listTop + 20 + i * 70, false);
                            }
                        }
                        else if(GameCanvas.mode == 8) {
                            drawBlendedPanel(GameCanvas.screenGraphics, 0, 90, 640, 180, 0xff071212, 0x71212);
                            GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + label, itemX, itemY - 43, 610, 3);
                        }
                        else if(GameCanvas.animPhase4 >= j + GameCanvas.sprites[6].getFrameCount(13)) {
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
                                    frame = GameCanvas.sprites[6].frameMap[15];
                                }
                                GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + label, itemX + 80 + offsetsX[frame], itemY + offsetsY[frame], 610, 10);
                            }
                            else {
                                GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + label, itemX + 80, itemY, 610, 10);
                            }
                        }
                        if(tileAccessState(GameCanvas.baseIndex + j, 4) == 1) {
                            if(GameCanvas.animPhase4 >= j + GameCanvas.sprites[6].getFrameCount(13)) {
                                GameCanvas.sprites[5].paint(GameCanvas.screenGraphics, 1, true, itemX + 80 + 15, itemY, 0, true);
                            }
                            if(GameCanvas.cursorIndex == j) {
                                // The description text sits 54 ids after the entry's own text. For
                                // example, text 211 has its description at 265. It is shown
                                // bottom-centre only for the entry under the cursor when that
                                // entry has state 1.
                                GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, getString(textId + 257 - 203), 320, 356, 610, 33);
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
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + getString(201 + (GameCanvas.saveData[46])), 320, 312, 610, 3);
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
                if(GameCanvas.animPhase2 % 10 < 5 && GameCanvas.animPhase3 < 3 && GameCanvas.animPhase3 != 0) {
                    GameCanvas.textRenderer.setColorMode(0);
                    GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, getString(186), 320, 352, 33);
                }
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 4, false, 320, 338, 0, false);
            }
            return;
        }
        case 3: {
            int textId = readShort(GameCanvas.baseIndex);
            String text = getString(textId);
            int index = text.indexOf("x.x.x");
            if(index > 0) {
                // The 5-character placeholder "x.x.x" is replaced with the MIDlet-Version
                // application property.
                text = text.substring(0, index) + ((MIDlet)GloftSPC5.midlet).getAppProperty("MIDlet-Version") + text.substring(index + 5, text.length());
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
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 99, 600, 174, 0, 0, 0);
            }
            else {
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 34, true, 600, 174, 0, true);
            }
            if(KeyState.isHeld(8)) {
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 101, 600, 200, 0, 0, 0);
                break;
            }
            GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 35, true, 600, 200, 0, true);
            break;
        }
        case 5: {
            int row = 0;
            int textId = readShort(GameCanvas.baseIndex);
            String title = getString(textId);
            int titleHeight = GameCanvas.textRenderer.measureHeight(title, 610);
            // The title band is 4 px taller than the text and centred on y 70.
            int bandOffset = titleHeight / 2 + 2;
            int bandHeight = titleHeight + 4;
            drawStripedRect(GameCanvas.screenGraphics, 0, 70 - bandOffset, 640, bandHeight, 0x71212, 1, bandHeight, 0xd1e1e, 0);
            GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + title, 320, 65, 610, 17);
            GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, "" + getString(201 + GameCanvas.difficulty), 320, 85, 610, 17);
            if(GameCanvas.itemCount2 != 0) {
                int maxRows = 6;
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 0, 385, 120, 0, 0, 0);
                for(int k = GameCanvas.scrollOffset; k < GameCanvas.itemCount2; ++k) {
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
                    String rowLabel = getString(k + 224);
                    // The collected count is stored in 9 bytes per difficulty starting at offset
                    // 55, one byte per stage.
                    String progress = "" + GameCanvas.saveData[55 + 9 * GameCanvas.difficulty + k] + "/" + GameCanvas.counts[k];
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, rowLabel, 32, 131 + row * 28, 610, 20);
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, formatNumber(score, false), 260, 131 + row * 28, 610, 24);
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, progress, 400, 131 + row * 28, 610, 24);
                    drawIcon(GameCanvas.screenGraphics, getTileValue(k, GameCanvas.difficulty), 320, 130 + row * 28, true);
                    if(++row >= maxRows) {
                        break;
                    }
                }
            }
            else {
                GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, getString(195), 320, 180, 610, 17);
            }
            if(GameCanvas.scrollOffset > 0) {
                if(KeyState.isHeld(2)) {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 99, 320, 125, 0, 0, 0);
                }
                else {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 34, true, 320, 125, 0, true);
                }
            }
            // The table shows 6 rows, so the down arrow appears only if more than 6 stages remain
            // past the scroll position.
            if(GameCanvas.scrollOffset < GameCanvas.stageOffset - 6) {
                if(KeyState.isHeld(8)) {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 101, 320, 297, 0, 0, 0);
                }
                else {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 35, true, 320, 297, 0, true);
                }
            }
            if(KeyState.isHeld(4)) {
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 110, 184, 88, 0, 0, 0);
            }
            else {
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 36, true, 184, 88, 0, true);
            }
            if(KeyState.isHeld(6)) {
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 111, 456, 88, 0, 0, 0);
            }
            else {
                GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 37, true, 456, 88, 0, true);
            }
            // Every packedData record is 8 bytes. Byte 3 holds the left soft key in its high
            // nibble and the right soft key in its low nibble.
            byte softKeys = GameCanvas.packedData[(GameCanvas.baseIndex << 3) + 3];
            drawSoftKeyLabels(itemSpriteIndex(((softKeys) & 0xF0) >> 4), itemSpriteIndex((softKeys) & 0xF), 2);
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
                message = sb.append(getString(289)).append(" ").append(getString(201 + (GameCanvas.saveData[47]))).toString();
                top = 180;
            }
            else {
                // State 7 places its message the same way the list layout does. States 8 and 9
                // centre on y 180 after the half-height adjustment below.
                top = ((GameCanvas.drawState == 9) ? 180 : (150 - Math.min(GameCanvas.stageOffset, 8) * 70 / 2));
                int textId = readShort(GameCanvas.baseIndex);
                message = getString(textId);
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
            byte softKeys = GameCanvas.packedData[(GameCanvas.baseIndex << 3) + 3];
            drawSoftKeyLabels(itemSpriteIndex(((softKeys) & 0xF0) >> 4), itemSpriteIndex((softKeys) & 0xF), 2);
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
                if(row == GameCanvas.highlightIndex) {
                    byte[] offsetsX = { 0, 0, -1, -1 };
                    byte[] offsetsY = { 0, 0, -1, -1 };
                    int frame = GameCanvas.sprites[6].frameMap[15];
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, getString(l == 0 ? 184 : 185), buttonX + 80 + offsetsX[frame], buttonY + offsetsY[frame], 610, 10);
                }
                else {
                    GameCanvas.textRenderer.drawLines(GameCanvas.screenGraphics, getString(l == 0 ? 184 : 185), buttonX + 80, buttonY, 610, 10);
                }
                ++row;
            }
            return;
        }
        case 4: {
            int row = 0;
            int textId = readShort(GameCanvas.baseIndex);
            String text = getString(textId);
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
            for(int stripeCount = (GameCanvas.scrollOffset >= 6 && GameCanvas.itemCount2 - 6 < 6) ? (GameCanvas.itemCount2 - 6) : 6, s = 0; s < stripeCount; ++s) {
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
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 99, 320, 98, 0, 0, 0);
                }
                else {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 34, true, 320, 98, 0, true);
                }
            }
            if(GameCanvas.scrollOffset < GameCanvas.stageOffset - 6) {
                if(KeyState.isHeld(8)) {
                    GameCanvas.sprites[6].paint(GameCanvas.screenGraphics, 101, 320, 283, 0, 0, 0);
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
        byte softKeys = GameCanvas.packedData[((GameCanvas.baseIndex + GameCanvas.cursorIndex) << 3) + 3];
        // An entry with access state 1 replaces its left soft key with label 182.
        if(tileAccessState(GameCanvas.baseIndex + GameCanvas.cursorIndex, 4) == 1) {
            drawSoftKeyLabels(182, itemSpriteIndex(softKeys & 0xF), 2);
            return;
        }
        drawSoftKeyLabels(itemSpriteIndex((softKeys & 0xF0) >> 4), itemSpriteIndex(softKeys & 0xF), 2);
    }
}
