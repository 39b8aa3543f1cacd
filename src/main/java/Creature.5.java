/**
 * A game actor with a fixed-point position, an animation and an optional scripted sequence of
 * 8-byte records driven by Game.frameCounter.
 */
class Creature {
    int tag;
    private boolean enabled;
    private static short[][] frameSizes;
    static int sharedCounter;
    static Creature[] creatures;
    static int creatureCount;
    private static Creature[] activeCreatures;
    private static int activeCount;
    private static Creature[] freeCreatures;
    private static Creature[] spareCreatures;
    private static byte[] packedBytes;
    private static byte[] extraBytes;
    private static int packedIndex;
    static Player player;
    int frameNo;
    int type;
    int actionType;
    int animFrame2;
    int jumpTimer;
    int nextState;
    int posX;
    int fixedX;
    int posY;
    int fixedY;
    int[] bounds = new int[4];
    private int[] boundsLocal = new int[4];
    int[] params;
    int dx;
    int slideX;
    int moveCounter;
    int phase2;
    int accelY;
    int counter;
    boolean facingLeft;
    int[] bounds2 = new int[4];
    int[] extraParams;
    boolean acted;
    Animation anim;
    int animCounter;
    boolean arrived;
    boolean visible = true;
    int state;
    int stateArg;
    int stateTimer;
    private int groupId;
    private int frameStep = 0;
    int displayAnim;
    int displayFrame;
    int collisionFlags;
    int[] edges = new int[4];
    int[] boundsB = new int[4];
    private static int[][] pairGroups = {{0, 15, 12}, {1, 16, 13}};
    private int auxTimer;
    private static int[][] quadGroups = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
    private int animOffset;
    int linkedIndex = -1;
    int linkedValue;
    int kindValue;
    int targetIndex = -1;

    void updateFrame() {
        advanceFrame();
        // A groupId of -1 means no sequence is running.
        if (groupId != -1) {
            // each step of a sequence is an 8-byte record
            byte[] sB = Game.actorFrames[Game.columnIndex][groupId];
            byte sBLen = Game.actorSpriteCounts[Game.columnIndex][groupId];
            int sBStartOffset = frameStep << 3;
            byte frameFlag = sB[sBStartOffset + 7];
            int sBPStartTime = sB[sBStartOffset] & 0xff;
            // The sequence ends at the start time of its last record.
            int sBPEndTime = sB[(sBLen - 1) << 3] & 0xff;
            int createSpriteJump = -1;
            if (Game.frameCounter == sBPStartTime) {
                if ((frameFlag & 0x2) != 0) {
                    // Only the low byte of the flag is used, so this is bit 0x08 of actionType.
                    clearFlag(-2147483640);
                } else {
                    setFlag(-2147483640);
                }
                boolean sBFlipH = (frameFlag & 0x1) != 0;
                changeAnimation(sB[sBStartOffset + 1] & 0xff);
                if (type == 120) {
                    int cReserve = sB[sBStartOffset + 2] & 0xff;
                    if (cReserve != 255) {
                        params[1] = cReserve;
                    }
                }
                if ((frameFlag & 0x10) == 0) {
                    fixedX = readWordAt3(sB, sBStartOffset, true);
                    fixedY = readWordAt5(sB, sBStartOffset, true);
                } else if (type == 2 && Game.columnIndex == Game.findStageIndex(frameNo)) {
                    // Camera plus (320, 176) is the centre of the 640 by 352 area used by
                    // isOnScreen, converted to fixed point.
                    setFixedPosition((Game.cameraX2 + 320) << 8, (Game.cameraY2 + 176) << 8);
                }
                // The next step is the following record only while this one is not the last; on
                // the last record it is the same record, so the slide below comes out as zero.
                int nSBStartOffset = sBPStartTime < sBPEndTime ? sBStartOffset + 8 : sBStartOffset;
                byte nFrameFlag = sB[nSBStartOffset + 7];
                int nSBPStartTime = sB[nSBStartOffset] & 0xff;
                int nFixedX = fixedX;
                int nFixedY = fixedY;
                if ((nFrameFlag & 0x10) == 0) {
                    nFixedX = readWordAt3(sB, nSBStartOffset, true);
                    nFixedY = readWordAt5(sB, nSBStartOffset, true);
                }
                if ((frameFlag & 0x20) != 0) {
                    setLinked(0, null);
                }
                if (type == 2 && Game.columnIndex == Game.findStageIndex(frameNo)) {
                    Creature selfCopy1 = this;
                    switch (animFrame2) {
                        case 0:
                        case 1:
                            selfCopy1.animOffset = 0;
                            selfCopy1.setFixedPosition(selfCopy1.fixedX, selfCopy1.fixedY);
                            break;
                        case 2:
                            selfCopy1.animOffset = 26;
                            selfCopy1.setFixedPosition(selfCopy1.fixedX, selfCopy1.fixedY);
                            break;
                        case 3:
                            selfCopy1.animOffset = 0;
                            selfCopy1.setFixedPosition(selfCopy1.fixedX, selfCopy1.fixedY);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            selfCopy1.animOffset = 26;
                            selfCopy1.setFixedPosition(selfCopy1.fixedX, selfCopy1.fixedY);
                            break;
                        case 7:
                            selfCopy1.setFixedPosition(Game.pointerX << 8, Game.pointerY << 8);
                            break;
                    }
                }
                // spread the move to the next step evenly over the frames in between
                if (nSBPStartTime > sBPStartTime) {
                    // Integer division drops the remainder; moving 2560 (10 px) over 5 frames
                    // gives 512 per frame, but 2600 over 5 also gives 520 and loses nothing only
                    // when it divides evenly.
                    slideX = (nFixedX - fixedX) / (nSBPStartTime - sBPStartTime);
                    moveCounter = (nFixedY - fixedY) / (nSBPStartTime - sBPStartTime);
                } else {
                    slideX = 0;
                    moveCounter = 0;
                }
                facingLeft = sBFlipH;
                setFixedPosition(fixedX, fixedY);
                // frameStep stays on the last record once reached.
                if (frameStep < sBLen - 1) {
                    frameStep++;
                }
                if ((frameFlag & 0x4) != 0) {
                    groupId = -1;
                    dx = 4;
                    // Only the low byte counts, so this clears bit 0x04.
                    clearFlag(-2147483644);
                    createSpriteJump = 0;
                }
                if ((frameFlag & 0x8) != 0) {
                    createSpriteJump = 1;
                }
            }
            // The start frame already placed the creature exactly, so the per-frame slide is only
            // added on later frames up to the end time.
            if (Game.frameCounter <= sBPEndTime) {
                if (Game.frameCounter != sBPStartTime) {
                    setFixedPosition(fixedX + slideX, fixedY + moveCounter);
                }
                if (type == 2 && Game.columnIndex == Game.findStageIndex(frameNo)) {
                    updateInput();
                } else if (type == 3 && animFrame2 == 5) {
                    settleTop();
                } else if (type == 46 || type == 47) {
                    updateBehavior2();
                }
            }
            // Ending the sequence waits until this frame's slide and per-type update have run.
            if (createSpriteJump >= 0) {
                finishAction(createSpriteJump == 1, false);
            }
        }
        if (Game.mode2 == 1 && Game.isKeyDown(19)) {
            Game.mode2 = 2;
        }
    }

    void setSequence(int groupId) {
        this.groupId = groupId;
        frameStep = 0;
        // Sequence 0 of type 2 applies its first record's position at once instead of waiting for
        // its start frame.
        if (type == 2 && groupId == 0) {
            byte[] sB = Game.actorFrames[Game.columnIndex][this.groupId];
            byte frameFlag = sB[7];
            if ((frameFlag & 0x10) == 0) {
                fixedX = readWordAt3(sB, 0, true);
                fixedY = readWordAt5(sB, 0, true);
            } else if (Game.columnIndex == Game.findStageIndex(frameNo)) {
                setFixedPosition((Game.cameraX2 + 320) << 8, (Game.cameraY2 + 176) << 8);
            }
            setFixedPosition(fixedX, fixedY);
            updateInput();
        } else if (type == 67) {
            eraseSprite();
        } else if (type == 98) {
            Game.fillTiles(posX - 64 + 3, posY - 32 - 3, 1, 4, (byte) 0);
        }
    }

    private void finishAction(boolean updateAfter, boolean silent) {
        // Calling this with no sequence running does nothing, so repeated calls are harmless.
        if (groupId == -1) {
            return;
        }
        groupId = -1;
        frameStep = 0;
        // Silent mode only stops the sequence without any per-type effects or state update.
        if (silent) {
            return;
        }
        if (type == 2) {
            acted = true;
        } else if (type == 67) {
            reset2();
        } else if (type == 50) {
            updateTracking();
        } else if (type == 5) {
            if (!Game.finishedFlag) {
                Game.active = false;
                player.selection = 0;
                player.pendingTarget = null;
                if (player.hasMoreSteps()) {
                    player.advanceStep();
                } else {
                    settleMid();
                }
            }
        } else if (type == 7) {
            snapRow();
            if (animFrame2 == 8) {
                ((Enemy) this).handleEvent(70);
                ((Enemy) this).changeAnimation(8);
                ((Enemy) this).counter = 0;
            }
        } else if (type == 10) {
            handleEvent(0);
        }
        if (updateAfter) {
            updateState();
        }
    }

    final boolean hasFlag(int flag) {
        // Only the low byte of flag is tested.
        if ((actionType & (flag & 0xff)) != 0) {
            return true;
        }
        return false;
    }

    private void setFlag(int flag) {
        actionType |= flag & 0xff;
    }

    private void clearFlag(int flag) {
        actionType &= (~flag) & 0xff;
    }

    final boolean hasExtraFlag(int flag) {
        if ((actionType & 0x100) != 0) {
            return true;
        }
        return false;
    }

    final void setExtraFlag(int flag) {
        actionType |= 0x100;
    }

    final void clearExtraFlag(int flag) {
        actionType &= (~0x100) & 0xfffff;
    }

    void onAnimationSet(int newAnim) {
    }

    void changeAnimation(int newAnim) {
        if (anim == null) {
            jumpTimer = animFrame2;
            animFrame2 = newAnim;
            displayAnim = newAnim;
            return;
        }
        if (animFrame2 == newAnim) {
            refreshHitbox();
            nextState = -1;
            return;
        }
        int oldAnimFrame2 = jumpTimer;
        jumpTimer = animFrame2;
        animFrame2 = newAnim;
        if (animFrame2 >= 0) {
            // Animation ids of 300 and above all fall back to 56.
            if (animFrame2 >= 300) {
                displayAnim = 56;
                animFrame2 = 56;
            } else {
                displayAnim = animFrame2;
            }
            // Going back to the animation used before the previous one keeps the current frame
            // when it had finished and the frame is still in range.
            if (oldAnimFrame2 == animFrame2 && arrived && displayFrame < anim.frameCount(animFrame2)) {
                if (displayFrame != 0) {
                    advanceFrame();
                }
            } else {
                displayFrame = 0;
            }
            refreshHitbox();
            onAnimationSet(newAnim);
            animCounter = 0;
            arrived = false;
        } else {
            // A negative id marks the animation finished and leaves the displayed one as it was.
            arrived = true;
        }
        nextState = -1;
    }

    final void advanceFrame() {
        if (animFrame2 < 0 || anim == null) {
            return;
        }
        animCounter++;
        if (animCounter < anim.frameDuration(animFrame2, displayFrame)) {
            return;
        }
        displayFrame++;
        if (displayFrame >= anim.frameCount(animFrame2)) {
            arrived = true;
            // A nextState below -1 holds the last frame instead of looping to frame 0.
            if (nextState >= -1) {
                displayFrame = 0;
            } else {
                displayFrame--;
            }
        }
        // Type 5 keeps its hitbox from the last frame once the animation has finished.
        if (type != 5 || !arrived) {
            refreshHitbox();
        }
        animCounter = 0;
    }

    final boolean isStunned() {
        if (counter > 0) {
            return true;
        }
        return false;
    }

    static final boolean rectsOverlap(int[] rect1, int[] rect2) {
        // Rectangles are [left, top, right, bottom] with inclusive edges, so touching boxes count
        // as overlapping.
        if (rect1[2] < rect2[0]) {
            return false;
        }
        if (rect1[0] > rect2[2]) {
            return false;
        }
        if (rect1[3] < rect2[1]) {
            return false;
        }
        if (rect1[1] > rect2[3]) {
            return false;
        }
        return true;
    }

    private static boolean pointInRect(int x, int y, int[] rect) {
        // Edges are inclusive, as in rectsOverlap.
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    final boolean isOnScreen(int scrX, int scrY) {
        if (posX >= scrX && posX <= scrX + 640 && posY >= scrY && posY <= scrY + 352) {
            return true;
        }
        return false;
    }

    private boolean isNearScreen(int scrX, int scrY, int buffer) {
        if (posX >= scrX && posX <= scrX + 640 + 32 && posY >= scrY && posY <= scrY + 352 + 32) {
            return true;
        }
        return false;
    }

    final boolean overlapsSprite(Creature E2) {
        int xOffset = E2.posX - posX;
        int yOffset = E2.posY - posY;
        if (facingLeft) {
            // Rather than mirroring a box, the offset is shifted: mirroring [l, r] gives [-r, -l],
            // which is [l, r] moved by -(l + r), so l = -10, r = 20 becomes [-20, 10].
            xOffset -= -(edges[2] + edges[0]);
        }
        if (E2.facingLeft) {
            xOffset -= E2.edges[2] + E2.edges[0];
        }
        if (edges[2] < E2.edges[0] + xOffset) {
            return false;
        }
        if (edges[0] > E2.edges[2] + xOffset) {
            return false;
        }
        if (edges[3] < E2.edges[1] + yOffset) {
            return false;
        }
        if (edges[1] > E2.edges[3] + yOffset) {
            return false;
        }
        return true;
    }

    final boolean overlapsCollision(Creature E2) {
        int xOffset = E2.posX - posX;
        int yOffset = E2.posY - posY;
        if (facingLeft) {
            xOffset -= -(bounds2[2] + bounds2[0]);
        }
        if (E2.facingLeft) {
            xOffset -= E2.edges[2] + E2.edges[0];
        }
        if (bounds2[2] < E2.edges[0] + xOffset) {
            return false;
        }
        if (bounds2[0] > E2.edges[2] + xOffset) {
            return false;
        }
        if (bounds2[3] < E2.edges[1] + yOffset) {
            return false;
        }
        if (bounds2[1] > E2.edges[3] + yOffset) {
            return false;
        }
        return true;
    }

    final int getFrameWidth(int cFrame) {
        return frameSizes[frameNo][2];
    }

    private static int findRow(int item, int[][] array) {
        // Returns the first match in row-major order, or -1 when absent.
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[i].length; j++) {
                if (array[i][j] == item) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int findColumn(int item, int[][] array) {
        // Returns the column of the first match in row-major order, or -1 when absent.
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[i].length; j++) {
                if (array[i][j] == item) {
                    return j;
                }
            }
        }
        return -1;
    }

    final void faceToward(Creature source) {
        facingLeft = source.posX < posX;
    }

    boolean isAttackable() {
        boolean sBAttack = true;
        if ((type == 8 || type == 9) && state == 2) {
            sBAttack = false;
        }
        return sBAttack;
    }

    final void addFlags(int flag) {
        collisionFlags |= flag;
    }

    final void clearFlags() {
        collisionFlags = 0;
    }

    final void updateBounds(int slot, int[] box) {
        if (anim == null) {
            return;
        }
        anim.computeIndexedBox(2, box, displayAnim, displayFrame, facingLeft);
    }

    final void updateCollision() {
        if (anim == null) {
            return;
        }
        anim.computeBoxAlt(bounds2, displayAnim, displayFrame, facingLeft);
    }

    private void updateBoxes() {
        bounds[1] = posY + boundsLocal[1];
        bounds[3] = posY + boundsLocal[3];
        // Bit 0x01 of actionType inverts the mirroring, so the local box is flipped when this flag
        // and facingLeft differ.
        if (facingLeft == hasFlag(-2147483647)) {
            bounds[0] = posX + boundsLocal[0];
            bounds[2] = posX + boundsLocal[2];
        } else {
            bounds[0] = posX - boundsLocal[2];
            bounds[2] = posX - boundsLocal[0];
        }
    }

    final void syncPosition() {
        // The arithmetic shift rounds toward negative infinity, so fixed -1 gives pixel -1.
        posX = fixedX >> 8;
        posY = fixedY >> 8;
    }

    final void updateHitbox(int newAnim, int newFrame) {
        if (newAnim < 0) {
            newAnim = jumpTimer;
        }
        if (anim == null) {
            return;
        }
        anim.computeBox(edges, newAnim, newFrame, facingLeft);
        boundsB[1] = edges[1] + posY;
        boundsB[3] = edges[3] + posY;
        boundsB[0] = (facingLeft ? -edges[2] : edges[0]) + posX;
        boundsB[2] = (facingLeft ? -edges[0] : edges[2]) + posX;
    }

    final void refreshHitbox() {
        if (anim == null) {
            return;
        }
        anim.computeBox(edges, displayAnim, displayFrame, facingLeft);
        boundsB[1] = edges[1] + posY;
        boundsB[3] = edges[3] + posY;
        boundsB[0] = (facingLeft ? -edges[2] : edges[0]) + posX;
        boundsB[2] = (facingLeft ? -edges[0] : edges[2]) + posX;
    }

    final byte maskTile(int t, byte collisionMask) {
        byte accumulated = (byte) t;
        // With mask 64 any tile having bit 64 reads as empty; any other mask empties only tiles
        // equal to it.
        if (collisionMask == 64) {
            if ((accumulated & 64) == 0) {
                return accumulated;
            }
            return 0;
        }
        if (accumulated == collisionMask) {
            return 0;
        }
        return accumulated;
    }

    // true when the bottom edge touches ground
    boolean canMoveTo(byte collisionMask) {
        if ((maskTile(tileAhead(edges[0], edges[3], true), collisionMask) & ~0x3f) == 0 && (maskTile(tileAhead(edges[2], edges[3], true), collisionMask) & ~0x3f) == 0) {
            // Both bottom corners being clear still counts as ground when the tile under the
            // centre is 2 and the one a tile above it is 0.
            return tileAhead(0, edges[3], true) == 2 && tileAhead(0, edges[3] - 32, true) == 0;
        }
        return true;
    }

    void moveAndCollide() {
        if (animFrame2 < 0) {
            return;
        }
        collisionFlags = 0;
        addFlags(facingLeft ? 1 : 0);
        // The animation's own per-frame step is added to the velocity only for this move and taken
        // off again after it, so it never builds up across frames.
        int dx2 = anim.stepX(displayAnim, displayFrame, animCounter, collisionFlags) << 8;
        slideX += dx2;
        int dy2 = anim.stepY(displayAnim, displayFrame, animCounter, 0) << 8;
        moveCounter += dy2;
        // Type 5 collides with every nonzero tile; others use mask 64, which ignores tiles with
        // bit 64 set.
        byte cMask = type == 5 ? (byte) 0 : (byte) 64;
        if (visible) {
            // move horizontally at most one 32-pixel tile per step
            int xLimit = 0;
            while (slideX > 0 ? xLimit < slideX : xLimit > slideX) {
                int xStep = 8192;
                if (slideX < 0) {
                    xStep = -8192;
                }
                xLimit += xStep;
                if (slideX > 0 ? xLimit > slideX : xLimit < slideX) {
                    // The last partial step moves only the remainder; slideX 20000 moves 8192,
                    // 8192, then 3616.
                    fixedX += slideX - (xLimit - xStep);
                    xLimit = slideX;
                } else {
                    fixedX += signedByDirection(8192);
                }
                posX = fixedX >> 8;
                syncPosition();
                int xCheck = edges[2] % 32;
                if (xCheck == 0) {
                    xCheck = 32;
                }
                xCheck = slideX > 0 ? xCheck : (-xCheck);
                int xCheckInc = slideX > 0 ? 32 : -32;
                int xSide = slideX > 0 ? edges[2] : (-edges[2]);
                // When the leading edge lies in another tile column than the centre, all columns
                // in between are probed; otherwise only the edge itself.
                if (posX / 32 != (posX + xSide) / 32) {
                    // Probes start at the first tile boundary inside the box (edges[2] % 32, or a
                    // full 32 when that is 0) and then step one tile at a time, so every column
                    // the leading edge crossed is checked at the top, middle and bottom of the
                    // box.
                    for (int tx = 0; slideX > 0 ? tx <= xSide : tx >= xSide; tx += tx == 0 ? xCheck : xCheckInc) {
                        if ((maskTile(tileAhead(tx, edges[1], false), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(tx, (edges[1] + edges[3]) >> 1, false), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(tx, edges[3], false), cMask) & ~0x3f) != 0) {
                            if (slideX > 0) {
                                alignToEdgeBack(true);
                                break;
                            }
                            if (slideX < 0) {
                                alignToEdgeForward(true);
                                break;
                            }
                        }
                    }
                    continue;
                }
                if ((maskTile(tileAhead(xSide, edges[1], false), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(xSide, (edges[1] + edges[3]) >> 1, false), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(xSide, edges[3], false), cMask) & ~0x3f) != 0) {
                    if (slideX > 0) {
                        alignToEdgeBack(true);
                        break;
                    }
                    if (slideX < 0) {
                        alignToEdgeForward(true);
                        break;
                    }
                }
            }
            // With no horizontal speed left the creature follows the ground boundary, except types
            // 55 and 5.
            if (type != 55 && type != 5 && slideX == 0) {
                syncPosition();
                walkAlongBoundary(cMask);
            }
            syncPosition();
            int walkedY = 0;
            while (moveCounter > 0 ? walkedY < moveCounter : walkedY > moveCounter) {
                int yStep = 8192;
                if (moveCounter < 0) {
                    yStep = -8192;
                }
                walkedY += yStep;
                if (moveCounter > 0 ? walkedY > moveCounter : walkedY < moveCounter) {
                    fixedY += moveCounter - (walkedY - yStep);
                    walkedY = moveCounter;
                } else {
                    fixedY += yStep;
                }
                syncPosition();
                if (moveCounter > 0) {
                    if (canMoveTo(cMask)) {
                        // Landing puts the bottom edge one pixel above the tile row it entered; a
                        // bottom at y 70 (70 % 32 = 6) moves up 7 to 63.
                        posY -= ((edges[3] + posY) % 32) + 1;
                        fixedY = posY << 8;
                        break;
                    }
                } else if (moveCounter < 0) {
                    if ((maskTile(tileAhead(edges[2], edges[1], true), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(edges[0], edges[1], true), cMask) & ~0x3f) != 0) {
                        if (edges[1] + posY > 0) {
                            posY += (32 - ((edges[1] + posY) % 32)) + 1;
                        } else {
                            // With a negative edges[1] this puts the top edge at row 0.
                            posY = Math.abs(edges[1]);
                        }
                        fixedY = posY << 8;
                        break;
                    }
                }
            }
        } else {
            // Invisible creatures move without any tile collision.
            fixedX += slideX;
            posX = fixedX >> 8;
            fixedY += moveCounter;
            posY = fixedY >> 8;
        }
        // Acceleration is applied after moving, so it first affects the next frame.
        slideX += phase2;
        moveCounter += accelY;
        slideX -= dx2;
        moveCounter -= dy2;
        Creature E2 = this;
        if (E2.type == 7 && (E2.animFrame2 == 23 || E2.animFrame2 == 38 || E2.animFrame2 == 37 || E2.animFrame2 == 26 || E2.animFrame2 == 41 || E2.animFrame2 == 2)) {
            return;
        }
        boolean z;
        // While the player hovers this type 7 creature, the player's hoverFlip decides its facing.
        if (E2.type == 7 && player.hoverActive && player.hoverTarget == E2) {
            z = player.hoverFlip;
        } else if (E2.type == 5 && (E2.animFrame2 == 29 || E2.animFrame2 == 30 || E2.animFrame2 == 26 || E2.animFrame2 == 27 || E2.animFrame2 == 130 || E2.animFrame2 == 131 || E2.animFrame2 == 62 || E2.animFrame2 == 187 || E2.animFrame2 == 188)) {
            return;
        } else if (E2.type == 67 || E2.type == 98) {
            return;
        } else {
            // Facing follows horizontal velocity; zero velocity keeps the current facing.
            if (E2.slideX > 0) {
                E2.facingLeft = false;
            } else if (E2.slideX < 0) {
                E2.facingLeft = true;
            }
            if (E2.type != 7 || E2.animFrame2 != 7) {
                return;
            }
            // Type 7 in animation 7 ends up facing away from its movement.
            z = !E2.facingLeft;
        }
        E2.facingLeft = z;
    }

    final boolean isNear(Creature E2) {
        // True when the other creature is ahead or less than 5 pixels behind.
        if (!facingLeft && E2.posX > posX - 5 || facingLeft && E2.posX < posX + 5) {
            return true;
        }
        return false;
    }

    final void setPosition(int newX, int newY) {
        posX = newX;
        posY = newY;
        // Pixel coordinates carry no fraction, so any sub-pixel remainder is dropped.
        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    // positions are kept in fixed point with 8 fractional bits
    final void setFixedPosition(int newX, int newY) {
        fixedX = newX;
        fixedY = newY;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
    }

    final int isInside(int locX, int locY) {
        return tileAhead(locX, locY, true);
    }
}
