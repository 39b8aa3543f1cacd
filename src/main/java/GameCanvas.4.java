import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas
extends Canvas implements Runnable
{

    private static boolean redrawPending;
    static Sprite[] sprites;
    private static int[] intValues;
    static int cameraX;
    static int cameraY;
    static int wrapStartX;
    static int wrapEndX;
    static int scrollOffsetY;
    private static int drawPass;
    private static int cachedTop;
    private static int cachedLeft;
    private static int cachedRight;
    private static int cachedBottom;
    private static int bufferScreenY;
    private static int viewWidth;
    private static int viewHeight;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean fullRedraw;
    private static int effectSlots;
    private static int effectStateColumn;
    private static int effectExtraColumn;
    private static int[][] effects;
    private static byte[] byteData;
    private static int layerCount;
    private static int[] layerWidths;
    static int[] layerHeights;
    private static short[][] layerTiles;
    private static int[] tilesetColumns;
    private static Image[] tilesetImages;
    private static int[][] passLayers;
    private static int[] tileColors;
    private static long profileTime;
    static boolean statusFlag;
    private boolean useBackBuffer;
    private static byte[] extraData;

    private void drawScene(Graphics graphics, int offsetX, int screenY)
    {
	if(testFlagBit(16)) {
	    long previous = profileTime;
	    profileTime = System.currentTimeMillis();
	    logTiming("Bg 2d", profileTime - previous);
	}
	if(testFlagBit(16)) {
	    long previous = profileTime;
	    profileTime = System.currentTimeMillis();
	    logTiming("Bg 3d", profileTime - previous);
	}
	graphics.setClip(0, screenY, 640, 352);
	drawPass = 1;
	if(useBackBuffer)
	{
	    int camX = cameraX;
	    int camY = cameraY;
	    int left = camX / 32;
	    int top = camY / 32;
	    int right = (camX + viewWidth) / 32;
	    int bottom = (camY + viewHeight) / 32;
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
	    int endX = (camX + viewWidth) % bufferWidth;
	    int endY = (camY + viewHeight) % bufferHeight;
	    Image buffer = bufferImage;
	    // the back buffer wraps around, so the view is copied in up to four pieces
	    if(endX > srcX)
	    {
		if(endY > srcY)
		    graphics.drawRegion(buffer, srcX, srcY, viewWidth, viewHeight, 0, 0, bufferScreenY, 0);
		else
		{
		    graphics.drawRegion(buffer, srcX, srcY, viewWidth, viewHeight - endY, 0, 0, bufferScreenY, 0);
		    graphics.drawRegion(buffer, srcX, 0, viewWidth, endY, 0, 0, (bufferScreenY + viewHeight) - endY, 0);
		}
	    } else
	    if(endY > srcY)
	    {
		graphics.drawRegion(buffer, srcX, srcY, viewWidth - endX, viewHeight, 0, 0, bufferScreenY, 0);
		graphics.drawRegion(buffer, 0, srcY, endX, viewHeight, 0, 0 + viewWidth - endX, bufferScreenY, 0);
	    } else
	    {
		graphics.drawRegion(buffer, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0, bufferScreenY, 0);
		graphics.drawRegion(buffer, srcX, 0, viewWidth - endX, endY, 0, 0, (bufferScreenY + viewHeight) - endY, 0);
		graphics.drawRegion(buffer, 0, srcY, endX, viewHeight - endY, 0, 0 + viewWidth - endX, bufferScreenY, 0);
		graphics.drawRegion(buffer, 0, 0, endX, endY, 0, 0 + viewWidth - endX, (bufferScreenY + viewHeight) - endY, 0);
	    }
	} else
	{
	    int camX = cameraX;
	    int camY = cameraY + scrollOffsetY;
	    int wrapStart = wrapStartX;
	    int wrapEnd = wrapEndX + 640;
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
			if((testFlagBit(4) || layer != 2) && contains(layer, passLayers[drawPass]) && layer != 3)
			{
			    int index = layerWidths[layer] * row + mapCol;
			    int transform = 0;
			    short tile;
			    // the top two bits of a tile hold its mirror flags
			    if(((tile = layerTiles[layer][index]) & 0x8000) != 0)
				transform = 2;
			    if((tile & 0x4000) != 0)
				transform |= 1;
			    int tileId;
			    // A tile id with all 14 bits set marks an empty cell and draws nothing.
			    if((tileId = tile & 0x3fff) != 16383)
			    {
				// Layer 2 cells are solid colour fills taken from tileColors. Ids beyond that
				// table use a fixed colour.
				if(layer == 2)
				{
				    if(tileId >= tileColors.length)
					graphics.setColor(65535);
				    else
					graphics.setColor(tileColors[tileId]);
				    graphics.fillRect(x, y, 32, 32);
				} else
				{
				    // Tile ids run row by row through the tileset. With 8 columns, id 19 is at row
				    // 2 and column 3, giving srcX 96 and srcY 64.
				    int srcY = tileId / tilesetColumns[layer] << 5;
				    int srcX = tileId % tilesetColumns[layer] << 5;
				    // Anchor 20 is TOP | LEFT.
				    graphics.drawRegion(tilesetImages[layer], srcX, srcY, 32, 32, transform, x, y, 20);
				}
			    }
			}
		    }
		    x += 32;
		}
		y += 32;
	    }
	}
        Creature.drawEffects(graphics, cameraX, cameraY + scrollOffsetY - screenY);
	// forceRedraw is cleared only on a frame where redrawPending was set.
	if(Game.forceRedraw && redrawPending) {
	    Game.forceRedraw = false;
	}
	redrawPending = false;
	if(testFlagBit(16)) {
	    long previous = profileTime;
	    profileTime = System.currentTimeMillis();
	    logTiming("Bg tile", profileTime - previous);
	}
	graphics.setClip(0, screenY, 640, 352);
            Creature.drawSprites(graphics, cameraX, cameraY + scrollOffsetY - screenY);
	if(testFlagBit(16)) {
	    long previous = profileTime;
	    profileTime = System.currentTimeMillis();
	    logTiming("actor", profileTime - previous);
	}
	drawPass = 2;
	if(testFlagBit(16)) {
	    long previous = profileTime;
	    profileTime = System.currentTimeMillis();
	    logTiming("Fg tile", profileTime - previous);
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
                            if(((tile = layerTiles[layer][index]) & 0x8000) != 0)
                                transform = 2;
                            if((tile & 0x4000) != 0)
                                transform |= 1;
                            int tileId;
                            if((tileId = tile & 0x3fff) != 16383 && tileId >= 0)
                            {
                                int srcY = tileId / tilesetColumns[layer] << 5;
                                int srcX = tileId % tilesetColumns[layer] << 5;
                                bufferGraphics.drawRegion(tilesetImages[layer], srcX, srcY, 32, 32, transform, x, y, 20);
                            }
                        }
                    }
                } else
                {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(x, y, 32, 32);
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

    static void addEffect(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int state, int extra)
    {
	addEffect(type, arg1, arg2, arg3, arg4, arg5, 0, state, extra);
    }

    static void addEffect(int type, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int state, int extra)
    {
	if(type == 21)
	    return;
	if(type == 18 && arg2 >= 34 && arg2 <= 43)
	    return;
	int slot;
	// reuse the first free slot, or the last one when all are taken
	for(slot = 0; slot < effectSlots - 1; slot++)
	{
	    // A new type 9 effect frees every type 9 slot scanned before the first free slot, so it
	    // replaces an earlier one.
	    if(type == 9 && effects[slot][0] == 9)
		effects[slot][effectStateColumn] = 0;
	    if(effects[slot][effectStateColumn] == 0)
		break;
	}
	effects[slot][0] = type;
	effects[slot][1] = arg1;
	effects[slot][2] = arg2;
	effects[slot][3] = arg3;
	effects[slot][4] = arg4;
	effects[slot][5] = arg5;
	effects[slot][6] = arg6;
	effects[slot][effectStateColumn] = state;
	effects[slot][effectExtraColumn] = extra;
	// For type 19, arg1 indexes sprites and arg2 is the state given to it, unless state is 1.
	if(effects[slot][0] == 19 && effects[slot][effectStateColumn] != 1)
	    sprites[effects[slot][1]].setState(effects[slot][2]);
    }

    /**
     * A zero state marks the slot free for addEffect.
     */
    private static int clearEffect(int slot)
    {
	effects[slot][effectStateColumn] = 0;
	return slot;
    }

}
