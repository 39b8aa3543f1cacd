// Game object with position, collision boxes, animation state and per-type behaviour.
class Creature {
    int cooldown2;
    private boolean active;

    private static int loadedCount;
    static Creature[] sprites;
    static int spriteCount;
    static Creature[] activeSprites;
    static int activeCount;
    private static Creature[] guards;
    private static int count50;
    private static byte[] dataBuffer;
    static Game player;

    int frameNo, type, animFrame2, jumpTimer;
    int nextState;
    int posX, fixedX, posY, fixedY;
    int[] bounds = new int[4];
    int[] params;
    /**
     * counter is shared: setupState keeps a size code and flags in it, and updateBehavior2 uses it
     * as hold progress.
     */
    int moveCounter, counter;
    boolean facingLeft;
    int lastDirection = -1;
    // Collision box of the current frame, relative to posX/posY: left, top, right, bottom.
    int[] bounds2 = new int[4];
    int[] frameBoxX;
    private int[] commandArgs;
    boolean acted;
    int attackMode;
    boolean visible = true;
    int state;
    boolean blocked;
    int attackRange, homeY, timer;
    private int groupId;
    private int frameStep = 0;
    int displayAnim, displayFrame;
    // Hit box relative to the sprite origin: left, top, right, bottom.
    int[] edges = new int[4];
    int[] boundsB = new int[4];
    private static int[][] directionTable =
            {
                    {0, 15, 12},
                    {1, 16, 13}
            };
    private int workValue1;
    private int workValue2;
    private int workValue3;
    int animIdx = -1;
    int targetX, targetY, targetValue;
    /**
     * Results of the last sweepTo call, shared by all instances, so they must be read before the
     * next sweep.
     */
    static int endX, endY, hitSpriteIndex;
    private boolean blocked2 = false;

    // Snaps the position to the anchor point of animIdx when it is within 6 of it.
    // The anchor table stores each coordinate as two bytes, high byte first.
    final void applyAnimFrame() {
        // Each coordinate is rebuilt from two bytes. The & 255 stops a negative low byte from
        // sign-extending over the high byte, and the short cast makes the result signed. Bytes 1
        // and 44 give 1 * 256 + 44 = 300.
        if (animIdx != -1 && isNear((short) ((GameCanvas.anchorPoints[animIdx][0] << 8) | (GameCanvas.anchorPoints[animIdx][1] & 255)), (short) ((GameCanvas.anchorPoints[animIdx][2] << 8) | (GameCanvas.anchorPoints[animIdx][3] & 255)), 6)) {
            posX = (short) ((GameCanvas.anchorPoints[animIdx][0] << 8) | (GameCanvas.anchorPoints[animIdx][1] & 255));
            posY = (short) ((GameCanvas.anchorPoints[animIdx][2] << 8) | (GameCanvas.anchorPoints[animIdx][3] & 255));
        }
    }

    // For type 25, switches to animation 6, 7 or 8 by the current animFrame2. Runs once until acted is cleared.
    final void startSpinLeft() {
        if (acted) {
            return;
        }
        // acted is set before the type test, so other types are marked acted with no other change.
        acted = true;
        if (type == 25) {
            // animFrame2 0 to 5 fold into pairs 0/3, 1/4 and 2/5, giving animations 6 to 8 and
            // nextState 12 to 14. Other values only set acted.
            if (animFrame2 == 0 || animFrame2 == 3) {
                changeAnimation(6);
                nextState = 12;
                return;
            } else if (animFrame2 == 1 || animFrame2 == 4) {
                changeAnimation(7);
                nextState = 13;
                return;
            } else if (animFrame2 == 2 || animFrame2 == 5) {
                changeAnimation(8);
                nextState = 14;
                return;
            } else {
                return;
            }
        }
    }

    // For type 25, switches to animation 9, 10 or 11 by the current animFrame2. Runs once until acted is cleared.
    final void startSpinRight() {
        if (acted) {
            return;
        }
        acted = true;
        if (type == 25) {
            // Same pairing as startSpinLeft, giving animations 9 to 11.
            if (animFrame2 == 3 || animFrame2 == 0) {
                changeAnimation(9);
                nextState = 12;
                return;
            } else if (animFrame2 == 4 || animFrame2 == 1) {
                changeAnimation(10);
                nextState = 13;
                return;
            } else if (animFrame2 == 5 || animFrame2 == 2) {
                changeAnimation(11);
                nextState = 14;
                return;
            } else {
                return;
            }
        }
    }

    // Per-frame update: expires after params[2] ticks, releases GameCanvas.lastKey when off screen,
    // and in state 0 checks the key mapped from animFrame2 (params[0] selects single press or repeated presses).
    private void updateBehavior2() {
        this.timer++;
        // A params[2] of -1 means no time limit. The timer counts first, so the reset comes on
        // tick params[2] + 1.
        if (params[2] != -1 && this.timer > params[2]) {
            reset();
        } else if (!isOnScreen(GameCanvas.cameraX2, GameCanvas.cameraY2)) {
            // Off screen, the shared lastKey is released only if this sprite holds it.
            if (GameCanvas.lastKey == this.frameNo) {
                GameCanvas.lastKey = -1;
            }
        } else {
            int mask = 0;
            int keyIndex = -1;
            switch (this.state) {
                case 0:
                    if (!GameCanvas.isKeyDown(19) && !GameCanvas.isKeyDown(18)) {
                        if (this.animFrame2 != 14 && this.animFrame2 != 44) {
                            int kind;
                            if ((kind = params[0]) > 0) {
                                if (player.animFrame2 == 137) {
                                    player.changeAnimation(57);
                                }
                                // Claims the shared lastKey. Only its return to -1 within this
                                // call triggers the completion below.
                                GameCanvas.lastKey = this.frameNo;
                                // By default, animFrame2 2 to 13 map to keys 6 to 17 and 23 to 33
                                // to keys 6 to 16; the listed cases override this.
                                switch (this.animFrame2) {
                                    case 4:
                                    case 25:
                                    case 48:
                                        keyIndex = 1;
                                        break;
                                    case 6:
                                    case 27:
                                    case 54:
                                        keyIndex = 3;
                                        break;
                                    case 7:
                                    case 28:
                                        keyIndex = 5;
                                        break;
                                    case 8:
                                    case 29:
                                    case 50:
                                        keyIndex = 4;
                                        break;
                                    case 10:
                                    case 31:
                                    case 52:
                                        keyIndex = 2;
                                        break;
                                    case 49:
                                        keyIndex = 9;
                                        break;
                                    case 51:
                                        keyIndex = 15;
                                        break;
                                    case 53:
                                        keyIndex = 13;
                                        break;
                                    case 55:
                                        keyIndex = 7;
                                        break;
                                    case 57:
                                        keyIndex = 3;
                                        break;
                                    case 56:
                                        keyIndex = 4;
                                        break;
                                    default:
                                        if (this.animFrame2 >= 2 && this.animFrame2 <= 13) {
                                            keyIndex = 6 + (this.animFrame2 - 2);
                                        } else if (this.animFrame2 >= 23 && this.animFrame2 <= 33) {
                                            keyIndex = 6 + (this.animFrame2 - 23);
                                        } else {
                                            keyIndex = -1;
                                        }
                                        break;
                                }
                                mask = 1 << keyIndex;
                                // Kind 1 completes on the first frame the key is down.
                                if (kind == 1) {
                                    if (GameCanvas.isKeyDown(keyIndex) && (0 & (~mask)) == 0) {
                                        GameCanvas.lastKey = -1;
                                    } else {
                                        GameCanvas.resumeAudio();
                                    }
                                } else if (kind == 2) {
                                    // Kind 2 adds 5 per frame with the key down and loses 1 per
                                    // frame without. Five held frames reach 25, which is over 20,
                                    // so it completes and leaves counter at -1.
                                    if (!GameCanvas.isKeyDown(keyIndex) || (0 & (~mask)) != 0) {
                                        if (this.counter > 0) {
                                            this.counter--;
                                        }
                                        GameCanvas.resumeAudio();
                                    } else {
                                        this.counter += 5;
                                        if (this.counter > 20) {
                                            this.counter = -1;
                                            GameCanvas.lastKey = -1;
                                        }
                                    }
                                    // Progress is reported at screen coordinates every frame,
                                    // including the completing one with counter -1.
                                    GameCanvas.queueEvent(6, this.posX - GameCanvas.cameraX2, this.posY - GameCanvas.cameraY2, 20, this.counter, 0, 1, 1);
                                }
                                // animFrame2 14 is excluded by the test above, so completion runs
                                // once.
                                if (GameCanvas.lastKey == -1) {
                                    changeAnimation(14);
                                    handleEvent(1);
                                    this.acted = true;
                                }
                                return;
                            } else if (this.animFrame2 >= 2 && this.animFrame2 <= 13
                                    && (GameCanvas.isKeyDown(6 + (this.animFrame2 - 2))
                                    || (this.animFrame2 == 7 && GameCanvas.isKeyDown(5))
                                    || (this.animFrame2 == 4 && GameCanvas.isKeyDown(1))
                                    || (this.animFrame2 == 6 && GameCanvas.isKeyDown(3))
                                    || (this.animFrame2 == 8 && GameCanvas.isKeyDown(4))
                                    || (this.animFrame2 == 10 && GameCanvas.isKeyDown(2)))) {
                                changeAnimation(14);
                                handleEvent(1);
                                this.acted = true;
                            }
                        } else {
                            // In animFrame2 14 or 44, a sprite still holding lastKey sends event 1
                            // and releases it.
                            if (GameCanvas.lastKey == this.frameNo) {
                                handleEvent(1);
                                GameCanvas.lastKey = -1;
                                return;
                            }
                            return;
                        }
                    } else {
                        return;
                    }
            }
        }
    }

    // Steps along the line from (fromX,fromY) to (toX,toY) in fixed-point coordinates until it meets
    // a solid tile, leaves the view or hits a sprite.
    // Sets endX/endY to where the sweep stopped and hitSpriteIndex to the frameNo of a hit sprite, or -1.
    final void sweepTo(int fromX, int fromY, int toX, int toY) {
        boolean slope = type == 5;
        int dx = 0;
        int dy = 0;
        int lastTX = -1;
        int lastTY = -1;
        hitSpriteIndex = -1;
        int steps;
        // Precedence makes this (max / 2) >> 8, which is one sample per 2 pixels of the longer
        // axis in 8.8 fixed point. From x 0 to 64 pixels (16384), that gives 32 steps of 512, or 2
        // pixels each. Under 2 pixels of travel, steps is 0: no test runs and endX/endY end at the
        // start point.
        if ((steps = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) / 2 >> 8) > 0) {
            dx = (toX - fromX) / steps;
            dy = (toY - fromY) / steps;
        }
        endX = toX;
        endY = toY;
        for (int i = 0; i < steps; i++) {
            int tx = (fromX >> 8) / 32;
            int ty = (fromY >> 8) / 32;
            // Tile and view tests run only when a sample enters a new 32-pixel tile; sprite tests
            // run on every sample.
            if (tx != lastTX || ty != lastTY) {
                if (slope) {
                    // A tile value of 64 or more counts as solid. The view is 640 by 352 pixels
                    // from cameraX2/cameraY2, with a 32-pixel margin on the left and right only.
                    // Tile 2 stops the sweep only when the tile above it is 0.
                    if ((GameCanvas.tileAt(fromX >> 8, fromY >> 8) & (~63)) != 0
                            || fromX >> 8 <= GameCanvas.cameraX2 - 32
                            || fromX >> 8 >= GameCanvas.cameraX2 + 640 + 32
                            || fromY >> 8 <= GameCanvas.cameraY2
                            || fromY >> 8 >= GameCanvas.cameraY2 + 352
                            || (GameCanvas.tileAt(fromX >> 8, fromY >> 8) == 2
                            && GameCanvas.tileAt(fromX >> 8, (fromY >> 8) - 32) == 0)) {
                        break;
                    }
                } else {
                    // Type 83 ignores the view limits and is stopped only by tiles.
                    if (type == 83) {
                        if ((GameCanvas.tileAt(fromX >> 8, fromY >> 8) & (~63)) != 0
                                || (GameCanvas.tileAt(fromX >> 8, fromY >> 8) == 2
                                && GameCanvas.tileAt(fromX >> 8, (fromY >> 8) - 32) == 0)) {
                            break;
                        }
                    } else if ((GameCanvas.tileAt(fromX >> 8, fromY >> 8) & (~63)) != 0
                            || fromX >> 8 <= GameCanvas.cameraX2 - 32
                            || fromX >> 8 >= GameCanvas.cameraX2 + 640 + 32
                            || fromY >> 8 <= GameCanvas.cameraY2
                            || fromY >> 8 >= GameCanvas.cameraY2 + 352) {
                        break;
                    }
                }
                lastTX = tx;
                lastTY = ty;
            }
            if (slope) {
                if (hitsSprite(fromX, fromY)) {
                    break;
                }
            } else {
                Game player;
                // A player with cooldown2 1 is never hit by the sweep.
                if (((Creature) (player = Creature.player)).cooldown2 != 1) {
                    int pFx = ((Creature) player).fixedX;
                    int pFy = ((Creature) player).fixedY;
                    // In animFrame2 195 the player's box is shifted by signedByDirection(14)
                    // pixels; << 8 brings that into fixed point.
                    if (player.animFrame2 == 195) {
                        pFx += player.signedByDirection(14) << 8;
                    }
                    // Facing left mirrors the box about fixedX, so the x range runs from -edges[2]
                    // to -edges[0]. Since + binds before <<, the bottom is edges[3] + 1, one pixel
                    // lower, and both ends are inclusive.
                    if (((player.facingLeft)
                            ? (fromX >= pFx - (player.edges[2] << 8)
                            && fromX <= pFx - (player.edges[0] << 8))
                            : (fromX >= pFx + (player.edges[0] << 8)
                            && fromX <= pFx + (player.edges[2] << 8)))
                            && fromY >= pFy + (player.edges[1] << 8)
                            && fromY <= pFy + (player.edges[3] + 1 << 8)) {
                        hitSpriteIndex = player.frameNo;
                        break;
                    }
                }
                if (hitsSprite(fromX, fromY)) {
                    break;
                }
            }
            fromX += dx;
            fromY += dy;
        }
        // After a full run the end point is from + steps * dx, which can differ from the target by
        // the remainder of the integer division.
        endX = fromX;
        endY = fromY;
    }

    // Tests whether the fixed-point position (x, y) lies in the hit box of a blocking sprite.
    // Returns true and sets hitSpriteIndex (frameNo) on a hit; which sprite types block depends on this sprite's type.
    private boolean hitsSprite(int x, int y) {
        boolean slope = type == 5;
        for (int i = 0; i < spriteCount; i++) {
            Creature s = sprites[i];
            // Types 67 and 91 block every sweeper. The other listed types block only a type 5
            // sweeper, type 7 only with groupId -1 and type 77 only in state 0. The first match in
            // array order wins.
            if (((slope && ((s.type == 7 && s.groupId == -1) || s.type == 67 || s.type == 52 || s.type == 53 || s.type == 71 || (s.type == 77 && s.state == 0) || s.type == 83 || s.type == 101) || s.type == 67 || s.type == 91)
                    && ((s.facingLeft)
                    ? (x >= s.fixedX - (s.edges[2] << 8)
                    && x <= s.fixedX - (s.edges[0] << 8))
                    : (x >= s.fixedX + (s.edges[0] << 8)
                    && x <= s.fixedX + (s.edges[2] << 8))))
                    && y >= s.fixedY + (s.edges[1] << 8)
                    && y <= s.fixedY + (s.edges[3] + 1 << 8)) {
                hitSpriteIndex = s.frameNo;
                return true;
            }
        }
        return false;
    }

    // Reacts to an event sent by another sprite through notifyNearby.
    // Event 1 finishes type 3 in animFrame2 6; event 49 makes type 10 take (x, y) as its target when the line to it is clear.
    void onEvent(int event, int x, int y, int arg) {
        switch (event) {
            case 1:
                if (this.type == 3 && this.animFrame2 == 6) {
                    finishSequence();
                    return;
                }
                return;
            case 49:
                if (this.type == 10) {
                    // Type 10 ignores the event while commandArgs[0] is nonzero and it is close to
                    // the player.
                    if (this.commandArgs[0] != 0 && isClose(player)) {
                        return;
                    }
                    // The line starts halfway down the hit box; arg is the sender's frameNo.
                    if (traceLine(this.posX, this.posY + ((this.edges[1] + this.edges[3]) / 2), x, y, 100) == 0) {
                        this.commandArgs[1] = arg;
                        this.targetX = x;
                        this.targetY = y;
                        handleEvent(4);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    // Sends an event to the other sprites whose bounds overlap the camera bounds.
    // Event 1 goes to type 7 and to type 3 in animFrame2 6, and also sets acted on matching type 45 sprites;
    // event 49 goes to type 7 and type 10; event 60 goes to type 7 only.
    public final void notifyNearby(int event, int arg) {
        for (int i = 0; i < spriteCount; i++) {
            Creature s;
            if ((s = sprites[i]) != this) {
                switch (event) {
                    case 1:
                        // Every type 7 sprite must be a Creature2, or this cast throws
                        // ClassCastException. Type 7 sprites in phase 3 get no events.
                        if (((s.type == 7 && ((Creature2) s).phase != 3) || (s.type == 3 && s.animFrame2 == 6)) && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.onEvent(event, this.posX, this.posY, this.frameNo);
                        }
                        // Type 45 gets no onEvent call; only its acted flag is set.
                        if (s.type == 45 && findRow(s.animFrame2, directionTable) == 0 && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.acted = true;
                        }
                        break;
                    case 49:
                        if (((s.type == 7 && ((Creature2) s).phase != 3) || s.type == 10) && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.onEvent(event, this.posX, this.posY, this.frameNo);
                            break;
                        }
                        break;
                    case 60:
                        if (s.type == 7 && ((Creature2) s).phase != 3 && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.onEvent(event, this.posX, this.posY, this.frameNo);
                            break;
                        }
                        break;
                }
            }
        }
    }

    // Snaps to the tile, stores the current position as home, reinitialises the state
    // and, for animFrame2 19 to 22, sets cooldown2 to -30.
    private void reset2() {
        // Snapping first makes the stored home tile-aligned; setupState moves back to it when
        // params[1] > -1.
        snapToTile();
        this.attackRange = this.posX;
        this.homeY = this.posY;
        // setupState returns at once when acted is set, so resetting an acted sprite only snaps it
        // and stores the home.
        setupState();
        this.lastDirection = this.params[2] - 1;
        if (this.animFrame2 == 19 || this.animFrame2 == 20 || this.animFrame2 == 21 || this.animFrame2 == 22) {
            int delay = 30;
            this.cooldown2 = -delay;
            return;
        }
        return;
    }

    // Sets the size code (low byte of counter) and flags from animFrame2, marks the occupied tiles as solid
    // when params[0] is 1, and starts the state's event.
    private void setupState() {
        if (this.acted) {
            return;
        }
        // The low byte becomes the size code 1 to 4 read by eraseSprite and isBlockingPlayer. Bit
        // 8 (256), set for animFrame2 7 and 8, is the flag checkLedgeAhead tests with (counter &
        // 0xF00) == 0x100.
        this.counter = 0;
        switch (this.animFrame2) {
            case 1:
            case 2:
            case 8:
                this.counter |= 2;
                break;
            case 12:
                this.counter |= 3;
                break;
            case 20:
                this.counter |= 4;
                break;
            default:
                this.counter |= 1;
                break;
        }
        switch (this.animFrame2) {
            case 7:
            case 8:
                this.counter |= 256;
                break;
        }
        this.attackMode = 0;
        this.visible = true;
        // This branch fills the 2x2 area whatever the size code, and sends event 7 instead of the
        // state event.
        if (this.params[1] > -1) {
            this.visible = false;
            this.posX = this.attackRange;
            this.posY = this.homeY;
            initSequence(1);
            GameCanvas.fillTiles((this.posX - 32) + 1, (this.posY - 64) + 1, 2, 2, (byte) 64);
            handleEvent(7);
            return;
        }
        // These fill sizes must stay in step with eraseSprite, which clears the same areas with 0.
        if (this.params[0] == 1) {
            if ((this.counter & 255) == 3) {
                GameCanvas.fillTiles((this.posX - 32) + 1, (this.posY - 96) + 1, 3, 2, (byte) 64);
            } else if ((this.counter & 255) == 4) {
                GameCanvas.fillTiles((this.posX - 64) + 1, (this.posY - 96) + 1, 3, 4, (byte) 64);
            } else {
                GameCanvas.fillTiles((this.posX - 32) + 1, (this.posY - 64) + 1, 2, 2, (byte) 64);
            }
        }
        if (this.state == 2) {
            handleEvent(3);
        } else {
            handleEvent(0);
        }
    }

    // Clears the tiles this sprite occupies, sized by the low byte of counter.
    private void eraseSprite() {
        // Sizes must mirror setupState, or solid tiles are left behind or other tiles cleared.
        if ((this.counter & 255) == 3) {
            GameCanvas.fillTiles((this.posX - 32) + 1, (this.posY - 96) + 1, 3, 2, (byte) 0);
            return;
        }
        if ((this.counter & 255) == 4) {
            GameCanvas.fillTiles((this.posX - 64) + 1, (this.posY - 96) + 1, 3, 4, (byte) 0);
        } else {
            GameCanvas.fillTiles((this.posX - 32) + 1, (this.posY - 64) + 1, 2, 2, (byte) 0);
        }
    }

    // Checks whether moving in direction dir (+1 right, -1 left) is blocked by a ledge, a wall
    // or a type 50/51 sprite. Probes ahead of the feet at bounds2[3]+2.
    final boolean checkLedgeAhead(int dir, int slope) {
        boolean rc = false;
        int width = 0;
        // Outside state 8 the slope argument is replaced from animFrame2; a slope of 0 makes the
        // method return false.
        if (this.state != 8) {
            int slope2 = 0;
            if (this.animFrame2 == 13 || this.animFrame2 == 17 || this.animFrame2 == 15) {
                slope2 = 1;
            } else if (this.animFrame2 == 14 || this.animFrame2 == 18 || this.animFrame2 == 16) {
                slope2 = -1;
            }
            slope = slope2;
        }
        // width / 2 is the probe distance past the leading edge. It is 33 when slope matches dir,
        // 2 or 1 against it, and 0 when dir is neither 1 nor -1.
        if (dir == 1) {
            if (slope == 1) {
                width = 66;
            } else if (slope == -1) {
                width = 4;
            }
        } else if (dir == -1) {
            if (slope == 1) {
                width = 2;
            } else if (slope == -1) {
                width = 66;
            }
        }
        if (slope == 1) {
            // In order: an empty tile below the probe while moving forward is a ledge. A non-solid
            // tile one row lower stops only sprites with the 0x100 flag. A solid tile at y -66
            // blocks from above, and a solid tile at foot level is a wall.
            if (tileAhead(this.bounds2[2] + (width / 2), this.bounds2[3] + 2, true) == 0 && dir == 1) {
                rc = true;
            } else if ((tileAhead(this.bounds2[2] + (width / 2), this.bounds2[3] + 32 + 2, true) & (~63)) == 0 && dir == 1 && (this.counter & (15 << 8)) == (1 << 8)) {
                rc = true;
            } else if ((tileAhead(this.bounds2[2] + (width / 2), -66, true) & (~63)) != 0) {
                rc = true;
            } else {
                rc = (tileAhead(this.bounds2[2] + (width / 2), this.bounds2[3] - 2, true) & (~63)) != 0;
            }
            if (!rc) {
                // Probe widths of 32 or less grow by 64 so the sprite test looks one tile further.
                if (width <= 32) {
                    width += 64;
                }
                for (int i = 0; i < spriteCount; i++) {
                    Creature s;
                    // The point is the left pixel of the tile column after the probe. With posX +
                    // bounds2[2] = 100 and width 66, (133 / 32 + 1) << 5 = 160. Type 51 blocks
                    // only when this sprite is not above it.
                    if ((((s = sprites[i]).type == 51 || s.type == 50) && (s.type != 51 || this.posY >= s.posY)) && pointInRect((((this.posX + this.bounds2[2]) + (width / 2)) / 32) + 1 << 5, this.posY + this.bounds2[3] - 2, s.boundsB)) {
                        return true;
                    }
                }
            }
        } else if (slope == -1) {
            if (tileAhead(this.bounds2[0] - (width / 2), this.bounds2[3] + 2, true) == 0 && dir == -1) {
                rc = true;
            } else if ((tileAhead(this.bounds2[0] - (width / 2), this.bounds2[3] + 32 + 2, true) & (~63)) == 0 && dir == -1 && (this.counter & (15 << 8)) == (1 << 8)) {
                rc = true;
            } else if ((tileAhead(this.bounds2[0] - (width / 2), -66, true) & (~63)) != 0) {
                rc = true;
            } else {
                rc = (tileAhead(this.bounds2[0] - (width / 2), this.bounds2[3] - 2, true) & (~63)) != 0;
            }
            if (!rc) {
                if (width <= 32) {
                    width += 64;
                }
                for (int i2 = 0; i2 < spriteCount; i2++) {
                    Creature s2;
                    if ((((s2 = sprites[i2]).type == 50 || s2.type == 51) && false) || (((s2.type == 51 || s2.type == 50) && (s2.type != 51 || this.posY >= s2.posY)) && pointInRect((((this.posX + this.bounds2[0]) - (width / 2)) / 32) << 5, this.posY + this.bounds2[3] - 2, s2.boundsB))) {
                        return true;
                    }
                }
            }
        }
        return rc;
    }

    // Returns true when this sprite is at the player's height, within 64 horizontally, in front of the player,
    // and its animFrame2 allows it (for 7 and 8 only when tileAhead(0, 65) is solid).
    final boolean isLevelWithPlayer() {
        // Passes when this posY is 0 to 32 above the player's posY and the x distance is under 64.
        if (this.posY <= ((Creature) player).posY && this.posY + 32 + 1 > ((Creature) player).posY && Math.abs(this.posX - ((Creature) player).posX) < 64) {
            // In front means on the side the player faces.
            if ((!player.facingLeft && this.posX > ((Creature) player).posX) || (player.facingLeft && this.posX < ((Creature) player).posX)) {
                if (this.animFrame2 != 0 && this.animFrame2 != 1 && this.animFrame2 != 12) {
                    if (this.animFrame2 != 7 && this.animFrame2 != 8) {
                        return false;
                    }
                    if ((tileAhead(0, 65, true) & (~63)) == 0) {
                        return false;
                    }
                    return true;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    // Returns true when the player stands on top of this sprite, or is beside it at its height;
    // mode selects which of these checks apply.
    final boolean isBlockingPlayer(int mode) {
        int height;
        // Size code 4 is 96 pixels tall; all others are 64.
        if ((this.counter & 255) == 4) {
            height = 96;
        } else {
            height = 64;
        }
        // Mode 0 applies only to animFrame2 2 and 20; other modes apply to every animation.
        if (mode != 0 || this.animFrame2 == 2 || this.animFrame2 == 20) {
            // The player is on top when its posY is exactly height or height + 1 above this posY
            // and within 32 in x.
            if ((posY - ((Creature) player).posY - height == 0 || posY - ((Creature) player).posY - height == 1)
                    && Math.abs(posX - ((Creature) player).posX) < 32) {
                return true;
            }
            // Side contact counts only in player animFrame2 46, 47, 48 or -29, with overlapping
            // heights and within 16 pixels of the near edge.
            if (((Creature) player).posY + player.edges[3] > this.posY + this.bounds2[1]
                    && ((Creature) player).posY + player.edges[1] < this.posY + this.bounds2[3]
                    && (player.animFrame2 == 48 || player.animFrame2 == 47 || player.animFrame2 == 46 || player.animFrame2 == -29)) {
                if ((!player.facingLeft && Math.abs((this.posX - 32) - (((Creature) player).posX + player.edges[2])) < 16)
                        || (player.facingLeft && Math.abs((((Creature) player).posX - player.edges[2]) - (this.posX + 32)) < 16)) {
                    return true;
                }
            }
            if (mode == 0) {
                return false;
            }
            // Modes 0 and 1 stop here. Mode 2 and above also accept side contact at the player's
            // height in any animation.
            if (mode <= 1) {
                return false;
            }
            if (!player.facingLeft && this.posY <= ((Creature) player).posY && this.posY + 32 + 1 > ((Creature) player).posY && Math.abs((this.posX - 32) - (((Creature) player).posX + player.edges[2])) < 16) {
                return true;
            }
            if (player.facingLeft && this.posY <= ((Creature) player).posY && this.posY + 32 + 1 > ((Creature) player).posY && Math.abs((((Creature) player).posX - player.edges[2]) - (this.posX + 32)) < 16) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Snaps to the tile and returns true when animFrame2 is not 7 or 8, moveCounter is 0 and both tiles
    // under the feet are neither type 6 nor 64 or above.
    private boolean tryStandStill() {
        if (this.animFrame2 == 7 || this.animFrame2 == 8) {
            return false;
        }
        int lx = this.bounds2[0] + 1;
        int ly = this.bounds2[3] + 1;
        // Tile 6 under either lower corner, or a nonzero moveCounter, prevents standing.
        if (tileAhead(lx, ly, true) == 6) {
            return false;
        }
        int farX = this.bounds2[2] - 1;
        int farY = this.bounds2[3] + 1;
        if (tileAhead(farX, farY, true) == 6 || this.moveCounter != 0) {
            return false;
        }
        int bLx = this.bounds2[0] + 1;
        int bLy = this.bounds2[3] + 1;
        if ((tileAhead(bLx, bLy, true) & (~63)) != 0) {
            return false;
        }
        int bRx = (this.bounds2[2] - 1) - 1;
        int bRy = this.bounds2[3] + 1;
        if ((tileAhead(bRx, bRy, true) & (~63)) != 0) {
            return false;
        }
        // Snapping happens only after every check passes, so a false result leaves the position
        // unchanged.
        snapToTile();
        return true;
    }
}
