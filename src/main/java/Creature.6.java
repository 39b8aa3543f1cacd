// Level actor: tile-collision probes, edge following, snapping helpers,
// line tracing, neighbour lookup and trigger handling.
class Creature {
    int cooldown2;
    int baseValue;
    private boolean locked;
    private static int poolSize;
    static int count;
    static Creature[] creatures;
    private static short[][] frameData;
    static Creature[] sprites;
    static int spriteCount;
    static Creature[] handles;
    static int handleCount;
    private static Creature[] bodies;
    private static int bodyCount;
    private static int blockerCount;
    private static int loadedCount;
    private static Creature[] blockers;
    private static byte[] dataA;
    private static byte[] dataB;
    static Player player;
    int type;
    int subType;
    int actionType;
    int spawnIndex;
    int nextState;
    int posX;
    int fixedX;
    int posY;
    int fixedY;
    int[] bounds = new int[4];
    private int[] prevBounds = new int[4];
    int[] params;
    int phase2;
    int moveCounter;
    int attackCount;
    int jumpTimer;
    int hitCounter;
    int spareCounter;
    boolean facingLeft;
    int targetIndex = -1;
    private int[] cache;
    boolean acted;
    Sprite anim;
    int waitTime;
    boolean visible = true;
    int state;
    int timer;
    int displayAnim;
    int displayFrame;
    int[] edges = new int[4];
    int[] dx = new int[4];
    private static int[][] pairTable = {{0, 15, 12}, {1, 16, 13}};
    private int cachedIndex;
    private int cachedValue;
    private static int[][] sideTable = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
    int linkIndex;
    int linkedId = -1;
    private int lastFrame;
    static int endX;
    static int endY;
    static int traceMode;
    private static int[] dirSteps = {0, 6, 3, 6, 5, 6, 6, 6};

    final int tileAhead(int dx, int dy, boolean selectSecondCornerWhenFacingLeft)
    {
        int x = posX, y = posY;
        // Facing left mirrors the horizontal offset only when asked; dy is never mirrored.
        if (selectSecondCornerWhenFacingLeft && facingLeft)
            x -= dx;
        else
            x += dx;
        return GameCanvas.tileAt(x, y + dy);
    }

    final boolean isBlockedAround(int f, int g)
    {
        if(tileAhead(f, g, true) != 2)
            return false;
        else
        {
            // Tile 2 counts as blocked only when a tile 32 px to either side has a bit from 64
            // upward set.
            return (((tileAhead(f - 32, g, true) & -64) != 0) || ((tileAhead(f + 32, g, true) & -64) != 0));
        }
    }

    final int searchHorizontal(int fromX, int toX, int dy, int tile, boolean flag)
    {
        // The column count comes from world tile indexes, so offsets within one tile still probe
        // once.
        int columns = ((toX + posX) / 32 - (fromX + posX) / 32) + 1;
        for(int column = 0; column < columns; column++)
        {
            int x;
            if((x = fromX + (column << 5)) > toX)
                x = toX;
            // 64 matches any tile with that bit set; any other value must match exactly.
            if(tile != 64 && tileAhead(x, dy, false) == tile || tile == 64 && (tileAhead(x, dy, false) & tile) != 0)
                return x + posX;
        }

        return -1;
    }

    final void alignToEdgeForward(boolean skipWidth)
    {
        int j = 0;
        if(skipWidth) {
            j = edges[2] / 32;
        }
        if(-edges[2] + posX >= 0) {
            // Moves right until posX-edges[2] is a multiple of 32, e.g. posX=100 and edges[2]=10
            // give 106. With skipWidth, it moves a further edges[2]/32 whole tiles.
            posX += 32 - (-edges[2] + posX) % 32 + (j << 5);
        } else {
            posX = edges[2];
        }
        // The fixed-point copy keeps 8 fractional bits and must be resynced after every direct
        // posX change.
        fixedX = posX << 8;
    }

    final void alignToEdgeBack(boolean skipWidth)
    {
        int j = 0;
        if(skipWidth) {
            j = edges[2] / 32;
        }
        // Leaves posX+edges[2] on the last pixel of the previous tile: posX=100 and edges[2]=10
        // give 85, and 85+10=95.
        posX -= (edges[2] + posX) % 32 + 1 + (j << 5);
        fixedX = posX << 8;
    }

    final void followWall()
    {
        if((tileAhead(edges[0], edges[3] + edges[1] >> 1, true) & -64) != 0 &&
                (tileAhead(edges[0], edges[3] + edges[1] >> 1, true) & 64) == 0)
        {
            if(!facingLeft) {
                alignToEdgeForward(true);
            } else {
                alignToEdgeBack(true);
            }
            return;
        }
        if((tileAhead(edges[2], edges[3] + edges[1] >> 1, true) & -64) == 0)
            return;
        if((tileAhead(edges[2], edges[3] + edges[1] >> 1, true) & 64) != 0)
            return;
        // The edges[2] side is opposite edges[0], so the alignment direction flips from the branch
        // above.
        if(facingLeft) {
            alignToEdgeForward(true);
        } else {
            alignToEdgeBack(true);
        }
    }

    final void walkAlongBoundary(byte tile)
    {
        // Assumes edges[2] is positive and edges[0] negative; otherwise one loop never runs.
        for(int x = edges[2]; x > 0; x -= 32)
        {
            if((filterTile(tileAhead(x, edges[1], true), tile) & -64) == 0 &&
                    (filterTile(tileAhead(x, edges[3], true), tile) & -64) == 0)
                continue;
            if((filterTile(tileAhead(edges[0], edges[1], true), tile) & -64) == 0 &&
                    (filterTile(tileAhead(edges[0], edges[3], true), tile) & -64) == 0)
            {
                if(!facingLeft) {
                    alignToEdgeBack(false);
                } else {
                    alignToEdgeForward(false);
                }
            }
        }
        for(int x = edges[0]; x < 0; x += 32)
        {
            if((filterTile(tileAhead(x, edges[1], true), tile) & -64) == 0 &&
                    (filterTile(tileAhead(x, edges[3], true), tile) & -64) == 0)
                continue;
            if((filterTile(tileAhead(edges[2], edges[1], true), tile) & -64) == 0 &&
                    (filterTile(tileAhead(edges[2], edges[3], true), tile) & -64) == 0)
            {
                if(facingLeft) {
                    alignToEdgeBack(false);
                } else {
                    alignToEdgeForward(false);
                }
            }
        }
    }

    int signedByDirection(int j)
    {
        return facingLeft ? (-j) : j;
    }

    final void settleTop()
    {
        settleAt(0);
    }

    final void settleMid()
    {
        settleAt(edges[0] + edges[2] >> 1);
    }

    // Moves down one pixel at a time until standing on solid ground or a platform top.
    private void settleAt(int j)
    {
        while(true)
        {
            // The loop re-probes after each posY++, since tileAhead reads the current position. It
            // stops on solid ground, or on a type-2 top with tile 0 or 16 in the creature's own
            // row.
            if((tileAhead(j, 1, true) & -64) != 0)
                break;
            if(tileAhead(j, 1, true) == 2)
            {
                if(tileAhead(j, 0, true) == 0)
                    break;
                if(tileAhead(j, 0, true) == 16)
                    break;
            }
            posY++;
        }

        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    private void snapToTile()
    {
        // Rounds to the nearest tile boundary, then steps back one pixel: posY=50 gives 2*32-1=63.
        posX = ((posX + 16) / 32 << 5) - 1;
        posY = ((posY + 16) / 32 << 5) - 1;
        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    final void snapRow()
    {
        posY = ((posY + 16) / 32 << 5) - 1;
        fixedY = posY << 8;
    }

    final void snapColumn()
    {
        // Puts the leading edge on a tile boundary. Facing right with edges[2]=10 and posX=100:
        // 96-10=86, then +31 gives 117, so the edge sits at 127, the last pixel of the tile.
        // Facing left it lands on the first pixel, e.g. 74-10=64.
        posX = ((signedByDirection(edges[2]) + posX) / 32 << 5) - signedByDirection(edges[2]);
        if(facingLeft ^ true)
            posX += 31;
        fixedX = posX << 8;
    }

    // Samples the segment in half-tile steps; on a hit stores the point in endX/endY
    // and returns stopTile, otherwise returns 0.
    static int traceLine(int startX, int startY, int endX2, int endY2, int stopTile)
    {
        int deltaX = endX2 - startX;
        int deltaY = endY2 - startY;
        int steps;
        // Samples are spaced at about half a tile: steps*2+1 samples in 1/4096-pixel fixed point.
        // For a delta of (100, 0), steps=3, w2=7 and stepX12=58514, about 14.3 px per sample.
        int w2 = steps = Math.max(Math.abs(deltaX) / 32, Math.abs(deltaY) / 32);
        w2 <<= 1;
        w2++;
        int x2 = startX << 12;
        int y2 = startY << 12;
        int stepX12 = (deltaX << 12) / w2;
        int stepY12 = (deltaY << 12) / w2;
        // The first sample is one step past the start, so the start point itself is never tested.
        int cx = x2 + stepX12;
        int cy = y2 + stepY12;
        // Mode 100 stops on any tile with a bit from 64 upward set, or on tile 2 whose tile one
        // row up is 0 or 16.
        if(stopTile == 100)
        {
            byte t1 = GameCanvas.tileAt(cx >> 12, cy >> 12);
            byte t2 = GameCanvas.tileAt(cx >> 12, (cy >> 12) - 32);
            if((t1 & -64) != 0 || t1 == 2 && (t2 == 0 || t2 == 16))
            {
                endX = cx >> 12;
                endY = cy >> 12;
                return stopTile;
            }
            for(int step = 0; step < w2 - 1; step++)
            {
                cx += stepX12;
                cy += stepY12;
                t1 = GameCanvas.tileAt(cx >> 12, cy >> 12);
                t2 = GameCanvas.tileAt(cx >> 12, (cy >> 12) - 32);
                if((t1 & -64) != 0 || t1 == 2 && (t2 == 0 || t2 == 16))
                {
                    endX = cx >> 12;
                    endY = cy >> 12;
                    return stopTile;
                }
            }

        } else
        {
            // -64 matches any tile with a bit from 64 upward set; any other stopTile must match
            // exactly.
            if(GameCanvas.tileAt(cx >> 12, cy >> 12) == stopTile || stopTile == -64 && (GameCanvas.tileAt(cx >> 12, cy >> 12) & -64) != 0)
            {
                endX = cx >> 12;
                endY = cy >> 12;
                return stopTile;
            }
            for(int step = 0; step < w2 - 1; step++)
            {
                cx += stepX12;
                cy += stepY12;
                if(GameCanvas.tileAt(cx >> 12, cy >> 12) == stopTile || stopTile == -64 && (GameCanvas.tileAt(cx >> 12, cy >> 12) & -64) != 0)
                {
                    endX = cx >> 12;
                    endY = cy >> 12;
                    return stopTile;
                }
            }

        }
        // A miss returns 0 and leaves endX/endY as they were, so a stopTile of 0 cannot be told
        // apart from a miss.
        return 0;
    }

    private boolean isAirborne()
    {
        // Only type 45 counts, and only in the listed action types.
        return type == 45 && (actionType == 3 || actionType == 4 || actionType == 5 || actionType == 14 || actionType == 22 || actionType == 23 || actionType == 24);
    }

    private int lineOfSight(Creature s, int maxDrop)
    {
        // cache must already be allocated; updateReach reads it first.
        updateReach();
        int w2 = posX - (cache[0] >> 1);
        int cx = posX + (cache[0] >> 1);
        int cy = posY;
        int cw = cache[1];
        // Side effect: the camera focus row follows this creature while the player stands between
        // its side edges.
        if(s == player && posX + edges[2] >= ((Creature) (player)).posX && posX + edges[0] <= ((Creature) (player)).posX)
            GameCanvas.focusY = posY;
        // s must lie within half the cached width plus a 32 px margin horizontally. Its top plus
        // maxDrop must reach below this creature's posY, and its bottom must lie above the cached
        // floor plus 32.
        if(s.posX > w2 - 32 && s.posX < cx + 32 && s.posY + s.edges[1] + maxDrop > cy && s.posY + s.edges[3] < cw + 32)
            return posY;
        else
            return -1;
    }

    final int findNeighbour(int maxDrop)
    {
        for(int i = 0; i < spriteCount; i++)
        {
            Creature s;
            // The first airborne sprite that reaches this creature wins, and its posY is returned.
            if((s = sprites[i]) != this && s.isAirborne())
            {
                int j;
                if((j = s.lineOfSight(this, maxDrop)) != -1)
                    return j;
            }
        }

        return -1;
    }

    // Caches the frame width and the lowest floor found below the frame's columns.
    private void updateReach()
    {
        // The cache is keyed only on position, so a new animation frame at the same spot keeps the
        // old width and floor.
        if(posX == cache[2] && posY == cache[3])
            return;
        Sprite sprite = anim;
        int width = sprite.frameFor(displayAnim, displayFrame);
        width = sprite.frameWidth(width);
        int maxY = posY;
        maxY -= posY % 32;
        maxY++;
        int firstY = maxY;
        // In each column the first solid or type-2 tile is taken, and the deepest of these is
        // kept. Columns with no floor before row deltaX[2] add nothing.
        for(int x = posX - width / 2; x < posX + width / 2; x += 32)
            for(int y = firstY; y < (GameCanvas.deltaX[2] << 5); y += 32)
            {
                byte tile;
                if(((tile = GameCanvas.tileAt(x, y)) & -64) != 0 || tile == 2)
                {
                    if(y > maxY)
                        maxY = y;
                    break;
                }
            }

        cache[0] = width;
        cache[1] = maxY;
        cache[2] = posX;
        cache[3] = posY;
    }

    private void resetLast()
    {
        cachedIndex = cachedValue = -1;
    }

    private int checkCondition(int kind, int index, int result)
    {
        Creature s;
        switch(kind)
        {
        default:
            break;

        case 0: // '\0'
            return result;

        case 1: // '\001'
            (s = creatures[index]).refreshHitbox();
            if(rectsOverlap(s.dx, bounds))
                return result;
            break;

        case 2: // '\002'
            if(GameCanvas.hasMeter())
                return result;
            break;

        case 3: // '\003'
            // A walkable creature is cast to Creature2 here, so only Creature2 instances may
            // report walkable.
            if((s = creatures[index]).isWalkable())
            {
                Creature2 other;
                if((other = (Creature2)s).state == 70 && other.isTriggered())
                    return result;
            } else
            if(s.acted || s.phase2 == 4)
                return result;
            break;

        case 4: // '\004'
            s = creatures[index];
            for(int k2 = 0; k2 < sprites.length; k2++)
                if(s == sprites[k2])
                    return result;

            break;

        case 5: // '\005'
            (s = creatures[index]).refreshHitbox();
            if(rectsOverlap(s.dx, bounds) && GameCanvas.isKeyDown(5))
                return result;
            break;

        case 6: // '\006'
            if(GameCanvas.isLevelWithPlayer())
                return result;
            break;

        case 7: // '\007'
            if(!GameCanvas.isLevelWithPlayer())
                return result;
            break;

        case 8: // '\b'
            if(player.stateFlag != 0)
                return result;
            break;

        case 9: // '\t'
            if(player.stateFlag == 0)
                return result;
            break;

        case 10: // '\n'
            if(GameCanvas.gameState2 == 1)
                return result;
            break;

        case 11: // '\013'
            if(GameCanvas.gameState2 != 1)
                return result;
            break;
        }
        // Unknown kinds and unmet conditions both give -1.
        return -1;
    }

    private void resetCounter()
    {
        handleEvent(0);
        timer = 0;
    }

    private void triggerAction()
    {
        if(acted || GameCanvas.screenState != 7)
            return;
        // acted is set before dispatch, so even the flush path fires only once. Nothing fires
        // outside screen state 7.
        acted = true;
        int f = params[0];
        int g = params[1];
        if(f < 0)
        {
            GameCanvas.flushPendingCommand();
            return;
        }
        if(f == 30)
        {
            GameCanvas.requestScene(Assets.levels[GameCanvas.currentLevel2]);
            return;
        }
        // Ids up to 11 request a scene and larger ids play an effect. Any g of 0 or less is passed
        // on as -1.
        if(f <= 11)
            GameCanvas.requestSceneWithArg(f, g <= 0 ? -1 : g);
        else
            GameCanvas.playEffect(f, g <= 0 ? -1 : g, false);
    }

private void handleState()
{
    switch(actionType)
    {
    case 1: // '\001'
        if(player.isWithin(bounds))
            advanceState();
        break;
    case 2: // '\002'
        // Shakes on ticks 0, 2 and 4 of every 39-tick cycle.
        if(GameCanvas.animPhase2 % 39 <= 4 && GameCanvas.animPhase2 % 2 == 0)
            GameCanvas.shakeOffset = -4;
        break;
    case 3: // '\003'
        break;
    case 4: // '\004'
        if(player.isWithin(bounds))
            advanceState();
        break;
    case 5: // '\005'
        int k = 0;
        do
        {
            if(k >= spriteCount)
                break;
            Creature i;
            if((i = sprites[k]).type == 89 && i.actionType == 3)
            {
                i.refreshHitbox();
                if(rectsOverlap(i.dx, bounds))
                {
                    i.changeAnimation(9);
                    i.nextState = 12;
                }
            } else
            if(i.type == 25)
            {
                i.refreshHitbox();
                if(rectsOverlap(i.dx, bounds))
                    i.startSpinLeft();
            }
            k++;
        } while(true);
        if(player.isWithin(bounds))
            advanceState();
        break;
    case 6: // '\006'
        if(player.isWithin(bounds))
        {
            advanceState();
            break;
        }
        clearFlag(-2147483644);
        player.leaveArea();
        break;
    case 7: // '\007'
    case 8: // '\b'
        // Type 8 tests the centre of the player's hitbox; type 7 uses isWithin.
        if(actionType == 8)
        {
            player.refreshHitbox();
            boolean f3;
            if(f3 = pointInRect(player.dx[0] + player.dx[2] >> 1, player.dx[1] + player.dx[3] >> 1, bounds))
            {
                advanceState();
                break;
            }
            clearFlag(-2147483644);
            player.reset();
            break;
        }
        if(player.isWithin(bounds))
        {
            advanceState();
            break;
        }
        clearFlag(-2147483644);
        player.reset();
        break;
    case 10: // '\n'
        if(player.isWithin(bounds))
            advanceState();
        break;
    case 11: // '\013'
    {
        // Pulsing red overlay; alpha ramps up and down over 20 ticks.
        int phase = GameCanvas.animPhase2 % 20;
        int pulse = phase > 10 ? 20 - phase : phase;
        // Alpha runs from 2 at phase 0 to 122 at phase 10, and is 62 at phase 15.
        int alpha = pulse * 12 + 2;
        GameCanvas.fillOverlay(20, 0, 8, 640, 352, alpha << 24 | 0xff0000, 0, 1, 2);
        break;
    }
    case 9: // '\t'
    default:
        break;
    }
}

private void finishSequence()
{
    int k = 0;
    do
    {
        if(k >= count)
            break;
        Creature i = creatures[k];
        updateBoxes();
        // Only types 8 and 9 whose position lies inside bounds get event 2.
        if(pointInRect(i.posX, i.posY, bounds))
            switch(i.type)
            {
            case 8: // '\b'
            case 9: // '\t'
                i.handleEvent(2);
                break;
            }
        k++;
    } while(true);
    player.leaveArea();
    acted = true;
    phase2 = 4;
    clearFlag(-2147483644);
    setFlag(-2147483646);
}

final void advanceState()
{
    switch(actionType)
    {
    case 2: // '\002'
    case 11: // '\013'
        break;

    case 3: // '\003'
        return;

    case 7: // '\007'
        if(!player.approachTarget())
            player.startTransition(1);
        return;

    case 8: // '\b'
        if(!player.approachTarget())
        {
            player.startTransition(2);
            if(facingLeft)
                ((Creature) (player)).cooldown2 = 1;
        }
        return;

    case 1: // '\001'
        if(player.isReady())
        {
            acted = true;
            phase2 = 4;
            clearFlag(-2147483644);
            updateAll();
            GameCanvas.queueEvent(14, 67, 0, 0, 0, 0, 34, 1);
            return;
        }
        break;

    case 6: // '\006'
        if(player.hasPending() || GameCanvas.hasMeter())
        {
            boolean flag = false;
            if(findTarget(11, 0, 0) != -1)
                flag = true;
            if(GameCanvas.hasMeter() || flag || player.iconImage != null)
                finishSequence();
            return;
        } else
        {
            player.blockExit();
            return;
        }

    case 5: // '\005'
        player.spawnEffect(this, 49, -1);
        acted = true;
        phase2 = 4;
        clearFlag(-2147483644);
        return;

    case 4: // '\004'
        GameCanvas.requestSceneWithArg(9, 1);
        GameCanvas.recordStat(11);
        GameCanvas.accumulateStats();
        GameCanvas.gameMode = 6;
        GameCanvas.loadStep = 1;
        GameCanvas.cursorIndex = 0;
        acted = true;
        phase2 = 4;
        clearFlag(-2147483644);
        return;

    case 10: // '\n'
        GameCanvas.elapsedMillis = 0L;
        GameCanvas.timeLimit = params[0];
        GameCanvas.bobValues[4] = 94;
        GameCanvas.bobValues[5] = 1;
        acted = true;
        phase2 = 4;
        clearFlag(-2147483644);
        return;

    default:
        return;
    }
    // Only cases 2 and 11, and case 1 when the player is not ready, reach this clear; all other
    // cases return first.
    clearFlag(-2147483646);
}

static void updateAll()
{
    for(int i = 0; i < count; i++)
        creatures[i].refreshState();

}
}
