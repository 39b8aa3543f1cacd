import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布，继承Canvas实现Runnable
final class GameCanvas extends Canvas implements Runnable {
    static GameCanvas instance;  // 单例实例

    private static int[] indexTable;
    private static InputStream inputStream;
    static int stageOffset;
    static int screenState;  // 当前屏幕状态
    static int mode;         // 当前界面模式
    static int baseIndex;    // 当前菜单在数据区中的起始项索引
    static int drawState;
    static byte[] packedData; // 打包的游戏数据（每项8字节）
    static Sprite[] sprites;  // 精灵资源数组
    private static Graphics screenGraphics;

    static byte[] saveData;  // 当前存档数据
    private static int actionCounter;
    private static int itemCount;       // 精灵槽数量
    private static int[] paletteData;
    private static int animPhase4;     // 菜单动画计数
    public int[] palette;              // 每个界面的选中项
    private int[] historyY;            // 菜单可见项索引映射表
    private int[] historyZ;            // 每个菜单的滚动起始位置
    public int selectionIndex;  // 当前可选菜单项数量
    private int offsetY; // 最多显示的行数
    private int anchorY; // 上次的界面模式（用于检测菜单切换）
    private static int itemCount2;     // 菜单项总数
    private Image logoImage;        // "更多游戏"图片
    static int currentLevel2;
    static int cursorIndex;   // 当前选中的菜单项
    private static boolean paused;
    static boolean bonusMode;
    private static boolean hasItemU;
    private static boolean hasItemV;
    public static BitmapFont textRenderer;  // 文本渲染器
    private static Image background; // 背景图片
    private static Image iconImage;
    static boolean compactLayout;  // 紧凑布局标志
    static int cameraMaxY;
    static int auxIndex;
    static int ballY;
    static boolean busy;
    private static Graphics canvasGraphics = null;  // 存储当前画布图形对象

    // 释放不在activeSpriteIds中的精灵资源（为null时全部释放）
    private static void releaseStaleSprites(int[] activeSpriteIds) {
        // A null list releases every slot. The paletteData entry of each released slot is also
        // cleared.
        for (int i = 0; i < itemCount; i++) {
            if (activeSpriteIds == null || !containsValue(i, activeSpriteIds)) {
                paletteData[i] = 0;
                if (sprites[i] != null) sprites[i].release();  // 释放旧精灵
                sprites[i] = null;
            }
        }
        java.lang.System.gc();  // 提示内存回收
    }

    // 重置指定界面的选中项和滚动位置
    private void resetCell(int version) {
        this.palette[version] = 0;
        this.historyZ[version] = 0;
    }

    // 滚动光标（direction为滚动方向）
    private void scrollCursor(int direction) {
        // 重置精灵6的帧
        sprites[6].setFrame(18);
        sprites[6].setFrame(15);
        // 在可见项之间循环移动
        this.palette[mode] =
                (this.palette[mode] + this.selectionIndex + direction) %

                this.selectionIndex;
        int visibleRows = this.offsetY;
        if (this.offsetY > this.selectionIndex) {
            visibleRows = this.selectionIndex;
        }
        // 滚动起始位置
        // 如果当前选中项超出显示范围，调整起始位置保证选中项可见
        if (direction > 0) {
            // Moving down past the last visible row scrolls so the selection becomes the bottom
            // row. With 3 rows and selection 4, the start becomes 4+1-3 = 2, which shows items 2
            // to 4. If the start lies past the selection, the cursor has wrapped to the top, so
            // the start goes back to 0.
            if (this.historyZ[mode] + visibleRows <=
                    this.palette[

                            mode]) {
                this.historyZ[mode] = (this.palette[mode] + 1) - visibleRows;
            } else if (this.historyZ[mode] > this.palette[mode]) {
                this.historyZ[mode] = 0;
            }
        } else if (direction < 0) {
            // Moving up above the first visible row puts the selection on the top row. If the
            // cursor wrapped to the end, the list scrolls so the selection becomes the bottom row.
            if (this.historyZ[mode] >= this.palette[mode]) {
                this.historyZ[mode] = this.palette[mode];
            } else if (this.historyZ[mode] + visibleRows <=
                    this.palette[

                            mode]) {
                this.historyZ[mode] = (this.palette[mode] + 1) - visibleRows;
            }
        }
        // With fewer items than rows, selection+1-visibleRows can be negative, so the start is
        // clamped to 0.
        if (this.historyZ[mode] < 0) {
            this.historyZ[mode] = 0;
        }
    }

    // 绘制菜单（centerX为起始X，offsetX为逐行的X偏移）
    private void drawMenu(int centerX, int centerY, int offsetX, int offsetY) {
        // 设置剪切区域和背景
        screenGraphics.setClip(0, 0, 640, 360);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 640, 360);
        if (background != null) {
            screenGraphics.drawImage(background, 0, 0, 0);  // 绘制背景
        }
        // 菜单项背景帧索引（mode 18时使用另一组）
        int index1 = 13;
        int index2 = 14;
        int index3 = 16;
        int index4 = 15;
        if (mode == 18) {
            index1 = 17;
            index2 = 17;
            index3 = 18;
            index4 = 18;
        }
        // 计算实际可见项数和起始Y
        int visibleRows = this.offsetY;
        if (this.offsetY > this.selectionIndex) {
            visibleRows = this.selectionIndex;
        }
        // This value is used as the y coordinate of each row. It centres the rows on y=248 at 70
        // px apart. With 3 rows it starts at 248-105 = 143, giving 143, 213 and 283.
        int spriteX = 248 - ((visibleRows * 70) >> 1);
        int startItemX = centerX;
        int selectedIndex =
                this.palette[

                        mode];
        // 逐项绘制菜单项
        for (int i = 0; (i < visibleRows) && (i < animPhase4); i++) {
            int itemIndex = this.historyY[i + this.historyZ[mode]];
            // 绘制菜单项背景
            if ((animPhase4 - 1) <
                    itemCount2 +
                            sprites[6].getFrameLength(index1)) {
                if ((animPhase4 - 1) <
                        i +
                                sprites[6].getFrameLength(index1)) {
                    // 逐行出现的动画帧
                    sprites[6].paintIndexed(screenGraphics, index1,
                            (animPhase4 - i) - 1, startItemX, spriteX, 0, 0, 0);
                } else {
                    sprites[6].paintFrame(screenGraphics, index2, false,
                            startItemX, spriteX, 0, true);
                }
            } else {
                if (i == (selectedIndex - this.historyZ[mode])) {
                    if (pendingDelay > 0) {
                        sprites[6].paintFrame(screenGraphics, index3, true,
                                startItemX, spriteX, 0, true);
                    } else {
                        sprites[6].paintFrame(screenGraphics, index4, false,
                                startItemX, spriteX, 0, true);
                    }
                } else {
                    sprites[6].paintFrame(screenGraphics, index2, false,
                            startItemX, spriteX, 0, true);
                }
            }
            // 211~214号项目根据状态附加文字193或194
            int variantIndex = packedData[(baseIndex + itemIndex) << 3] & 0xff;
            int variantIndex2 = packedData[(baseIndex + itemIndex) << 3] & 255;
            int version = packedData[(baseIndex + itemIndex) << 3] & 255;
            String itemName = getString(version);
            // For items 211 and 212, compact layout reads the hasItemU and hasItemV flags and
            // joins the text with no space. Otherwise it reads saveData[53] and [54]. A zero flag
            // or byte appends string 193, and anything else appends 194.
            if (variantIndex2 == 211) {
                if (compactLayout) {
                    version = hasItemU ? 193 : 194;
                    itemName = itemName + getString(version);
                } else {
                    version = saveData[53] == 0 ? 193 : 194;
                    itemName = itemName + " " + getString(version);
                }
            } else if (variantIndex2 == 212) {
                if (compactLayout) {
                    version = hasItemV ? 193 : 194;
                    itemName = itemName + getString(version);
                } else {
                    version = saveData[54] == 0 ? 193 : 194;
                    itemName = itemName + " " + getString(version);
                }
            } else if (variantIndex2 ==
                    213) {
                version = saveData[51] == 0 ? 193 : 194;
                itemName = itemName + getString(version);
            } else if (variantIndex2 ==
                    214) {
                version = saveData[52] == 0 ? 193 : 194;
                itemName = itemName + getString(version);
            }
            textRenderer.setColorMode(0);
            // 绘制菜单项文本
            if (i == (selectedIndex - this.historyZ[mode])) {
                // 选中项：文字按背景帧偏移
                byte[] leftOffsetList = {0, 0, -1, -1};  // X偏移量列表
                byte[] rightOffsetList = {0, 0, -1, -2};  // Y偏移量列表
                // This frame offset indexes the four-entry offset tables, so it must be between 0
                // and 3.
                int numberOfSlices =
                        sprites[6].frameOffsets[index4];
                int textX = startItemX + 80 + leftOffsetList[numberOfSlices];
                if (mode == 18) {
                    textX = startItemX + 110 + leftOffsetList[numberOfSlices];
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
                            spriteX + (-7), 0);
                } else {
                    textRenderer.drawLines(screenGraphics,
                            new StringBuffer().append(
                                    "").append(itemName).toString(),
                            textX,
                            spriteX + rightOffsetList[numberOfSlices], 610, 10);
                }
                // mode 18：绘制图标
                if (mode == 18) {
                    drawIcon(screenGraphics,
                            getTileValue(this.historyY[this.historyZ[mode] + i], saveData[46]),
                            200, spriteX + 20 + rightOffsetList[numberOfSlices]
                                    + (-20),
                            false);
                }
                // mode 18：237~249号项目在左侧绘制附加文字
                if ((mode == 18) && (variantIndex2 >= 237) && (variantIndex2 <= 249)) {
                    // The description string is chosen by the item's position in this menu, not by
                    // its name id.
                    String characterDesc = getString(224 + itemIndex).trim();
                    BitmapFont bitmapFont = textRenderer;
                    Graphics g = screenGraphics;
                    String s = characterDesc;
                    int i2 = startItemX + (-300);
                    int i3 = spriteX + rightOffsetList[numberOfSlices];
                    bitmapFont.drawText(g, s, i2, i3, 6);
                }
            } else {
                // 非选中项
                int textX = startItemX + 80;
                if (mode == 18) {
                    textX = startItemX + 110;
                }
                if (itemName.indexOf("更多游戏") != -1) {
                    if (this.logoImage == null) {
                        try {
                            this.logoImage = Image.createImage("/mg");  // 加载图片
                        } catch (Exception e) {
                        }
                    }
                    screenGraphics.drawImage(this.logoImage, textX + (-28),
                            spriteX + (-7), 0);
                } else {
                    textRenderer.drawLines(screenGraphics,
                            new StringBuffer().append(
                                    "").append(itemName).toString(), textX,
                            spriteX, 610, 10);
                }
                // mode 18：绘制图标
                if (mode == 18) {
                    drawIcon(screenGraphics,
                            getTileValue(this.historyY[this.historyZ[mode] + i], saveData[46]),
                            200, (spriteX + 20) + (-20), false);
                }
                // mode 18：237~249号项目在左侧绘制附加文字
                if ((mode == 18) && (variantIndex2 >= 237) && (variantIndex2 <= 249)) {
                    String characterDesc = getString(224 + itemIndex).trim();
                    textRenderer.drawText(screenGraphics, characterDesc,
                            startItemX + (-300), spriteX, 6);
                }
            }
            // 访问状态为1的项：绘制标记
            if (tileAccessState(baseIndex + itemIndex, 4) == 1) {
                // 行已出现时才绘制标记
                if (animPhase4 >= i +
                        sprites[6].getFrameLength(index1)) {
                    sprites[5].paintFrame(screenGraphics, 1, true,
                            startItemX + 80 + 15, spriteX, 0, true);
                }
                // 选中项显示对应的说明文字
                if (i == (selectedIndex - this.historyZ[mode])) {
                    // The help text id is the name id plus 54, so name 203 shows string 257.
                    version = (variantIndex + 257) - 203;
                    textRenderer.drawLines(screenGraphics, getString(version),
                            618, 180, 250, 10);
                }
            }
            // 换到下一个起始X和Y
            startItemX += offsetX;
            spriteX += 70;
        }
        // 绘制滚动箭头（如果选项数量>可见数量）
        if (this.selectionIndex > this.offsetY) {
            // 绘制上下箭头
            int heightOfMenuItem = 248 - (((visibleRows + 1) * 70) >> 1);
            heightOfMenuItem -= 5;
            int heightOfMenuItem2 = 248 + (((visibleRows - 1) * 70) >> 1);
            heightOfMenuItem2 += 5;
            if (KeyState.isPressed(2)) {
                sprites[6].paintIndexed(screenGraphics, 99, centerX, heightOfMenuItem,
                        0, 0, 0);
            } else {
                sprites[6].paintFrame(screenGraphics, 34, true, centerX,
                        heightOfMenuItem, 0, true);
            }
            if (KeyState.isPressed(8)) {
                sprites[6].paintIndexed(screenGraphics, 101, centerX,
                        heightOfMenuItem2, 0, 0, 0);
            } else {
                sprites[6].paintFrame(screenGraphics, 35, true, centerX,
                        heightOfMenuItem2, 0, true);
            }
        }
        // 绘制底部软键提示
        if ((mode == 11) && (this.palette[11] == 4)) {
            cursorIndex = this.palette[mode];
        }
        // Byte 3 of the record holds both soft-key codes: the high nibble for the first key and
        // the low nibble for the second. When the access state is 1, the first key is fixed at
        // 182.
        int mergeValue = packedData[((baseIndex + cursorIndex) << 3) + 3];
        if (tileAccessState((baseIndex + cursorIndex), 4) == 1) {
            drawSoftKeyLabels(182,
                    itemSpriteIndex(15 & mergeValue), 2);
        } else {
            // 第一个软键取高4位，第二个软键取低4位
            drawSoftKeyLabels(itemSpriteIndex((240 & mergeValue) >> 4), itemSpriteIndex(15 & mergeValue), 2);

        }
    }

    // 获取当前界面的滚动起始位置
    public
    final int getScrollStart() {
        return this.historyZ[mode];
    }

    // 延迟处理确认（等待5帧）
    private static int pendingDelay;

    // 更新菜单状态（菜单选择、确认操作）
    private void updateMenu() {
        if ((mode != 8) && (drawState == 0)) {
            // 切换菜单时重置
            if (mode != this.anchorY) {
                // Leaving menu 18 or 6 clears the selection and scroll of both, so either one
                // reopens at its top.
                if ((this.anchorY == 18) || (this.anchorY == 6)) {
                    instance.resetCell(18);
                    instance.resetCell(6);
                }
                this.anchorY = mode;
            }
            // 最多显示3行
            this.offsetY = 3;
            if (mode == 18) {
                this.offsetY = 3;
            } else if (mode == 6) {
                this.offsetY = 3;
            }
            // 增加动画阶段
            animPhase4++;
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
                this.selectionIndex = 0;
                for (int i = 0; i < itemCount2; i++) {
                    if (tileAccessState((baseIndex + i), 4) <= 1) {
                        this.historyY[this.selectionIndex++] = i;
                    }
                }
                // 重置选中项（如果选项减少导致选中项越界）
                if (this.palette[

                        mode] >= this.selectionIndex) {
                    this.palette[mode] = 0;
                    this.historyZ[mode] = 0;
                }
                // 上下键移动选中项
                int anyKeyPressed = findFirstReadySlot();
                if ((anyKeyPressed == 1) || (anyKeyPressed == 8)) {
                    this.scrollCursor(-1);  // 上移
                } else if ((anyKeyPressed == 2) || (anyKeyPressed == 14)) {
                    this.scrollCursor(1);   // 下移
                }
                int selectedItem = (this.historyY[this.palette[mode]]);
                cursorIndex = selectedItem;
                // 按键18或5：高4位不为11时开始延迟确认
                if ((((packedData[((baseIndex + selectedItem) <<
                        3) + 3] & 240) >> 4) !=
                        11) && (isKeyDown(18) || isKeyDown(5))) {
                    if (tileAccessState(baseIndex + selectedItem, 4) != 1) {
                        // 开启延迟
                        pendingDelay = 1;
                    }
                } else if (((packedData[((baseIndex + selectedItem) <<
                        3) + 3] & 15) != 11) && isKeyDown(19)) {
                    // 按键19：低4位不为11时返回
                    if (baseIndex == 39) {
                        if (ballY > 0) {
                            queueCommand(7, -1, true);  // 发送命令
                        } else if (bonusMode) {
                            queueCommand(Assets.bonusIds[
                                    currentLevel2],
                                    -1, true);
                        } else {
                            queueCommand(Assets.normalIds[
                                    currentLevel2], -1, true);
                        }
                        setScreenState(7);
                        actionCounter = 0;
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
            updateFrame();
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
                        packedData[index << 3]
                        | ((0xff &
                        packedData[(index << 3) + 1]) <<
                        8);

    }

}
