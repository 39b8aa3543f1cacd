import javax.microedition.lcdui.Graphics;

/**
 * Game object instance: position, velocity, per-type state changes and
 * per-type effect drawing.
 */
class Creature {

    int phase2;

    private boolean flagged;

    /** Objects indexed by id. */
    static Creature[] creatures;

    static Creature[] sprites;

    /** Number of valid entries in {@link #sprites}. */
    static int spriteCount;

    static int activeCount;

    private static int sharedCount;

    private static Creature[] guards;

    private static Creature[] items;

    /** Per-type data; bit 0 is read by {@link #isWalkable()}. */
    private static byte[] dataA;

    private static byte[] dataB;

    static Game player;

    /** Type id. */
    int type;

    int animFrame2;
    int frameBoxX;
    int nextState;

    /** World position. */
    int posX;
    int posY;
    int fixedY;

    int[] bounds = new int[4];
    int[] params;
    int attackCount;

    /** Velocities and accelerations in fixed point (8 fraction bits). */
    int slideX;
    int moveCounter;
    int dx;
    int accelY;

    int counter;
    boolean facingLeft;
    int[] extraData;
    private int[] commandArgs;
    boolean acted;
    Sprite anim;
    int attackMode;
    boolean visible = true;

    /** Current state, set by {@link #handleEvent(int)}. */
    int state;
    int alarm;
    int homeX;
    int homeY;
    int timer;
    int displayAnim;
    int attackRange;
    int[] edges = new int[4];
    int targetX;
    int targetY;
    private int distance;
    int frameBoxUid;
    int lastAction = -1;

    static int endX;
    private boolean blocked2 = false;

    /** Ids into {@link #creatures}; -1 marks an empty slot. */
    private static int[] killedUids = new int[10];
    private static int killedCount;

    /**
     * Sets the current state and runs the type-specific entry actions for it.
     */
    void handleEvent(int event) {
        state = event;
        switch (type) {
            case 10:
                // Every state change of this type restarts timer.
                timer = 0;
                switch (state) {
                    case 0:
                        // Only states 1, 2 and 4 set this flag and only state 0 clears it. States
                        // 3 and 5 leave it as it was.
                        clearFlag(-2147483644);
                        changeAnimation(2);
                        break;
                    case 1:
                        setFlag(-2147483644);
                        changeAnimation(4);
                        turnTowards(player);
                        GameCanvas.requestMenu(25);
                        break;
                    case 2:
                        setFlag(-2147483644);
                        turnTowards(player);
                        changeAnimation(10);
                        break;
                    case 3:
                        facingLeft = ((Creature) player).posX < posX;
                        player.handleContact(this, 29, 10000);
                        changeAnimation(6);
                        break;
                    case 4:
                        setFlag(-2147483644);
                        facingLeft = targetX < posX;
                        changeAnimation(9);
                        break;
                    case 5:
                        changeAnimation(7);
                        break;
                }
                break;

            case 67:
                if (state == 0) {
                    slideX = 0;
                    player.assets = null;
                } else if (state == 3) {
                    accelY = 0;
                    dx = 0;
                    slideX = 0;
                    // The low byte of counter picks the size variant. The nibble at bits 8..11
                    // equal to 1 picks the other animation for variants 1 and 2.
                    if ((counter & 0xFF) == 3) {
                        changeAnimation(12);
                    } else if ((counter & 0xFF) == 1) {
                        if ((counter & 0xF00) == 256) {
                            changeAnimation(7);
                        } else {
                            changeAnimation(0);
                        }
                    } else if ((counter & 0xFF) == 2) {
                        if ((counter & 0xF00) == 256) {
                            changeAnimation(8);
                        } else {
                            changeAnimation(1);
                        }
                    }
                    // The early return matters. handleEvent(5) leaves state at 5, and falling
                    // through would reach the reset to 0 below.
                    if (tryStandStill()) {
                        player.assets = null;
                        player.count10 = 0;
                        player.changeAnimation(87);
                        player.nextState = 86;
                        handleEvent(5);
                        return;
                    }
                    moveCounter = 0;
                    if ((counter & 0xFF) == 3) {
                        // In state 3 the footprint is filled with 64. States 2, 5 and 8 write 0
                        // over the matching area before the object moves.
                        GameCanvas.fillTiles(posX - 32 + 1, posY - 96 + 1, 3, 2, (byte) 64);
                    } else if ((counter & 0xFF) == 4) {
                        GameCanvas.fillTiles(posX - 64 + 1, posY - 96 + 1, 3, 4, (byte) 64);
                    } else {
                        GameCanvas.fillTiles(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 64);
                    }
                    // This writes the field directly, so the state 0 entry actions (clearing
                    // slideX and player.assets) do not run. State 3 never stays current after its
                    // entry actions.
                    state = 0;
                } else if (state == 2) {
                    if ((counter & 0xFF) == 3) {
                        GameCanvas.fillTiles(posX - 32 + 1, posY - 96 + 1, 3, 2, (byte) 0);
                    } else {
                        GameCanvas.fillTiles(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 0);
                    }
                    if (tryStandStill()) {
                        player.assets = null;
                        player.count10 = 0;
                        player.changeAnimation(87);
                        player.nextState = 86;
                        handleEvent(5);
                        return;
                    }
                    // Both arguments are signs (-1, 0 or 1): first the side the player is on, then
                    // the direction of slideX.
                    if (checkLedgeAhead(
                            ((Creature) player).posX > posX ? 1 : (((Creature) player).posX < posX ? -1 : 0),
                            slideX > 0 ? 1 : (slideX < 0 ? -1 : 0))) {
                        handleEvent(3);
                        return;
                    }
                } else if (state == 4) {
                    timer = 30;
                } else if (state == 5) {
                    if ((counter & 0xFF) == 3) {
                        GameCanvas.fillTiles(posX - 32 + 1, posY - 96 + 1, 3, 2, (byte) 0);
                    } else if ((counter & 0xFF) == 4) {
                        GameCanvas.fillTiles(posX - 64 + 1, posY - 96 + 1, 3, 4, (byte) 0);
                    } else {
                        GameCanvas.fillTiles(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 0);
                    }
                    slideX = 0;
                    // 4000 is about 15.6 per tick in 8-bit fixed point.
                    moveCounter = 4000;
                    if ((counter & 0xFF) == 1) {
                        changeAnimation(0);
                    } else if ((counter & 0xFF) == 2) {
                        // A player overlapping in one of these animations, or about to enter -3,
                        // is switched to animation 69 and then state 31.
                        if (overlapsSprite((Creature) player) && (player.animFrame2 == 54 || player.animFrame2 == -3 || player.animFrame2 == 51 || player.nextState == -3)) {
                            player.changeAnimation(69);
                            player.nextState = 31;
                        }
                        changeAnimation(1);
                    } else if ((counter & 0xFF) == 3) {
                        changeAnimation(12);
                    }
                    setFlag(-2147483644);
                } else if (state == 7) {
                    // Only an object with params[1] of 0 or more follows a path. When
                    // nextFrameIndex returns -1 it snaps to the tile, marks its footprint and
                    // returns to state 0; otherwise it moves on to state 6.
                    if (params[1] > -1) {
                        updateTracking();
                        if (nextFrameIndex() == -1) {
                            slideX = 0;
                            moveCounter = 0;
                            snapToTile();
                            GameCanvas.fillTiles(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 64);
                            handleEvent(0);
                            return;
                        }
                        // When lastAction is 39, the velocity from the previous step is kept.
                        if (distance > 0 && lastAction != 39) {
                            // This gives a unit direction in 8-bit fixed point, a speed of 256
                            // (1.0) per tick. For example, dx 30, dy 40 and distance 50 give
                            // slideX 153 and moveCounter 204. The distance > 0 test prevents a
                            // division by zero.
                            slideX = ((targetX - posX) << 8) / distance;
                            moveCounter = ((targetY - posY) << 8) / distance;
                            if (slideX != 0) {
                                GameCanvas.fillTiles(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 0);
                            }
                        }
                        handleEvent(6);
                        return;
                    }
                } else if (state == 8) {
                    if ((counter & 0xFF) == 3) {
                        GameCanvas.fillTiles(posX - 32 + 1, posY - 96 + 1, 3, 2, (byte) 0);
                    } else {
                        GameCanvas.fillTiles(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 0);
                    }
                    // 4096 is 16.0 in 8-bit fixed point. The sign points away from the player and
                    // is +16.0 when both have the same posX.
                    slideX = 4096 * (((Creature) player).posX - posX > 0 ? -1 : 1);
                    timer = 0;
                    player.assets = null;
                    if (checkLedgeAhead(((Creature) player).posX > posX ? 1 : (((Creature) player).posX < posX ? -1 : 0), slideX > 0 ? 1 : (slideX < 0 ? -1 : 0))) {
                        snapToTile();
                        handleEvent(3);
                        return;
                    }
                }
                break;

            case 12:
            case 13:
            case 14:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 27:
            case 28:
                // Passes state 1 on to every overlapping object of the same type.
                if (state == 1) {
                    for (int i = 0; i < spriteCount; i++) {
                        Creature other = sprites[i];
                        // The state check, together with handleEvent setting state before anything
                        // else, makes the recursion end: an object already in state 1 is skipped,
                        // so each overlapping object is passed state 1 at most once.
                        if (other != this && other.type == type && rectsOverlap(other.bounds, bounds) && other.state != 1) {
                            other.handleEvent(1);
                        }
                    }
                    changeAnimation(0);
                }
                break;

            case 50:
                switch (state) {
                    case 2:
                        timer = 0;
                        if (posY > targetY) {
                            // ±2048 is 8.0 per tick toward targetY. When posY already equals
                            // targetY, moveCounter keeps its old value. Every listed object gets
                            // the same value, so they move together.
                            moveCounter = -2048;
                        } else if (posY < targetY) {
                            moveCounter = 2048;
                        }
                        // Empty slots hold -1 and are skipped. Any other value must be a valid
                        // index into creatures.
                        for (int i = 0; i < killedCount; i++) {
                            if (killedUids[i] != -1) {
                                Creature g = creatures[killedUids[i]];
                                g.moveCounter = moveCounter;
                            }
                        }
                        setFlag(-2147483644);
                        break;
                    case 3:
                        changeAnimation(2);
                        slideX = 0;
                        moveCounter = 0;
                        // Listed objects are raised by 32 before settling, and their vertical
                        // speed is stopped together with this one's.
                        for (int i = 0; i < killedUids.length; i++) {
                            if (killedUids[i] != -1) {
                                Creature g = creatures[killedUids[i]];
                                g.moveCounter = 0;
                                g.posY -= 32;
                                g.settleMid();
                            }
                        }
                        clearFlag(-2147483644);
                        break;
                    case 0:
                        // State 0 empties the shared list for every object of this type, because
                        // killedUids is static.
                        for (int i = 0; i < killedUids.length; i++) {
                            killedUids[i] = -1;
                        }
                        break;
                    case 1:
                        timer = 0;
                        changeAnimation(3);
                        nextState = 0;
                        break;
                }
                break;

            case 55:
                switch (state) {
                    case 3:
                        int anim = 0;
                        switch (alarm) {
                            case 1:
                                anim = 7;
                                break;
                        }
                        changeAnimation(anim);
                        break;
                    case 1:
                        acted = true;
                        blocked2 = true;
                        changeAnimation(2);
                        break;

                }
                break;

            case 68:
                switch (state) {
                    case 1:
                        if (animFrame2 == 0) {
                            changeAnimation(1);
                        } else {
                            changeAnimation(3);
                        }
                        acted = true;
                        // This writes the field directly, so state 2 entry actions do not run.
                        state = 2;
                        int ix = params[0];
                        // Only ids above 0 are moved; 0 and negative values mean no object.
                        if (ix > 0) {
                            Creature ox = creatures[ix];
                            ox.setPosition(posX, posY);
                            ox.setOwner(0, (Creature) null);
                            ox.handleEvent(-1);
                            ox.timer = 8;
                        }
                        break;
                }
                break;

            case 72:
                switch (state) {
                    case 0:
                        if (animFrame2 == 3) {
                            timer = 200;
                        } else {
                            timer = 1;
                        }
                        break;
                }
                break;

            case 75:
                switch (state) {
                    case 0:
                        updateTracking();
                        break;
                    case 2:
                        setPosition(targetX, targetY);
                        changeAnimation(2);
                        updateTracking();
                        if (distance > 0) {
                            slideX = ((targetX - posX) << 8) / distance;
                            moveCounter = ((targetY - posY) << 8) / distance;
                        }
                        break;
                }
                break;

            case 77:
                switch (state) {
                    case 1:
                        changeAnimation(3);
                        changeAnimation(0);
                        broadcast(counter);
                        GameCanvas.requestMenu(15);
                        break;
                }
                break;

            case 84:
                switch (state) {
                    case 1:
                        timer = 30;
                        break;
                    case 2:
                        if (player.animFrame2 == 184) {
                            player.nextState = 130;
                        } else {
                            player.nextState = 54;
                        }
                        break;
                }
                break;

            case 85:
                switch (state) {
                    case 1:
                        break;
                    case 2:
                        changeAnimation(2);
                        break;
                }
                break;

            case 86:
                switch (state) {
                    case 0:
                        changeAnimation(0);
                        // A negative params[0] means there is no object to trigger.
                        if (params[0] >= 0) {
                            creatures[params[0]].trigger();
                        }
                        break;
                    case 1:
                        changeAnimation(1);
                        break;
                    case 2:
                        changeAnimation(2);
                        if (params[0] >= 0) {
                            creatures[params[0]].trigger();
                        }
                        break;
                }
                break;

            case 94:
                switch (state) {
                    case 0:
                        phase2 = -70;
                        visible = true;
                        break;
                    case 1:
                        // Each alarm value selects a block of 8 animations. For example, alarm 1
                        // in state 2 plays animation 10.
                        changeAnimation(1 + (alarm << 3));
                        phase2 = -30;
                        acted = true;
                        visible = false;
                        break;
                    case 2:
                        changeAnimation(2 + (alarm << 3));
                        break;
                    case 3:
                        changeAnimation(3 + (alarm << 3));
                        phase2 = -70;
                        break;
                    case 4:
                        visible = true;
                        // 6320 is about 24.7 per tick in 8-bit fixed point. It starts with an
                        // upward kick of -1000 that accelY of 1000 cancels after one tick.
                        slideX = (facingLeft ? -1 : 1) * 6320;
                        moveCounter = -1000;
                        accelY = 1000;
                        // The current animation is held on its last frame before the switch below.
                        setAnimFrame(animFrame2, this.anim.frameCount(animFrame2) - 1);
                        // + binds tighter than >>, so this moves to the middle of the edges box,
                        // rounding down. Edges 0 and 20 add 10; -10 and 5 add -3.
                        setPosition(posX + (edges[2] + edges[0] >> 1), posY + (edges[3] + edges[1] >> 1));
                        changeAnimation(4 + (alarm << 3));
                        break;
                    case 5:
                        changeAnimation(5 + (alarm << 3));
                        slideX = 0;
                        break;
                    case 6:
                        slideX = 0;
                        moveCounter = 0;
                        accelY = 0;
                        changeAnimation(6 + (alarm << 3));
                        nextState = 7 + (alarm << 3);
                        setPosition(posX + 0, posY - 32);
                        settleMid();
                        break;
                }
                // This runs for every state of type 94, including ones with no case above.
                timer = 0;
                break;

            case 98:
                switch (state) {
                    case 1:
                        updateTracking();
                        if (distance > 0) {
                            slideX = ((targetX - posX) << 8) / distance;
                            moveCounter = ((targetY - posY) << 8) / distance;
                        }
                        break;
                }
                break;

            case 101:
                switch (state) {
                    case 1:
                        setFlag(-2147483644);
                        commandArgs[0] = 1;
                        break;
                    case 2:
                        slideX = 0;
                        commandArgs[1] = 0;
                        changeAnimation(8);
                        timer = 0;
                        break;
                    case 3:
                        changeAnimation(8);
                        slideX = 0;
                        timer = 0;
                        break;
                    case 4:
                        changeAnimation(12);
                        // A positive attackMode turns on the icon drawn in paintEffects for this
                        // type.
                        attackMode = this.anim.frameCount(12);
                        slideX = 0;
                        timer = 0;
                        break;
                }
                break;

            case 102:
                switch (state) {
                    case 0:
                        clearFlag(-2147483644);
                        clearFlag(-2147483640);
                        moveCounter = 0;
                        slideX = 0;
                        break;
                    case 1:
                        setFlag(-2147483644);
                        setFlag(-2147483640);
                        changeAnimation(0);
                        timer = 0;
                        break;
                    case 2:
                    case 4:
                        setFlag(-2147483644);
                        setFlag(-2147483640);
                        timer = 0;
                        // This writes slots 0, 3, 6 and 9. Together with slots 12..15 below,
                        // commandArgs needs at least 16 entries.
                        for (int w = 0; w < 4; w++) {
                            commandArgs[w * 3] = 4;
                        }
                        commandArgs[12] = posX;
                        commandArgs[13] = posY;
                        // Zero is turned into -1 so the value can be used as a sign.
                        commandArgs[14] = GameCanvas.randomInRange(0, 1);
                        if (commandArgs[14] == 0) {
                            commandArgs[14] = -1;
                        }
                        commandArgs[15] = GameCanvas.randomInRange(16, 32);
                        int dist = GameCanvas.ratio(targetX - posX, targetY - posY);
                        if (dist == 0) {
                            dist = 1;
                        }
                        // The shift by 9 gives speed 512 (2.0) per tick instead of 1.0. A zero
                        // ratio is replaced by 1 so the division cannot throw, and all four
                        // velocities are then 0.
                        slideX = ((targetX - posX) << 9) / dist;
                        moveCounter = ((targetY - posY) << 9) / dist;
                        dx = ((targetX - posX) << 9) / dist;
                        accelY = ((targetY - posY) << 9) / dist;
                        int animId = 0;
                        // A params[0] of -1 leaves animation 0.
                        if (params[0] != -1) {
                            if (creatures[params[0]].type == 101) {
                                animId = pickDirection(targetX - posX, targetY - posY);
                            } else if (state == 4) {
                                switch (player.animFrame2) {
                                    case 42:
                                    case 73:
                                        animId = 9;
                                        break;
                                    case 43:
                                    case 75:
                                        if (player.attackRange == 0) {
                                            animId = 6;
                                        } else {
                                            // Integer division, so this is 12 - (attackRange - 1)
                                            // / 2. attackRange 1 gives 12, 3 gives 11 and 5 gives
                                            // 10.
                                            animId = 6 - (player.attackRange - 1) / 2 + 6;
                                        }
                                        break;
                                }
                            } else {
                                animId = player.attackRange + 9;
                            }
                        }
                        changeAnimation(animId);
                        break;
                    case 3:
                        moveCounter = 0;
                        slideX = 0;
                        accelY = 0;
                        dx = 0;
                        timer = 0;
                        changeAnimation(1);
                        if (params[1] != -1) {
                            Creature me = creatures[params[1]];
                            me.setFlag(-2147483644);
                            // The object in params[1] is placed here and started in state 1 with
                            // this object's params[0] as its first command argument.
                            me.commandArgs[0] = params[0];
                            me.counter = 25;
                            me.setPosition(posX, posY);
                            me.handleEvent(1);
                        }
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets the attack count to 4 and updates the state flags.
     */
    private void reset() {
        // The flag arguments are 0x80000004, 0x80000002 and 0x80000008 in hex.
        attackCount = 4;
        clearFlag(-2147483644);
        setFlag(-2147483646);
        clearFlag(-2147483640);
    }

    /**
     * Draw special per-type visual effects.
     */
    void paintEffects(Graphics g, int camX, int camY) {
        int idx2;
        switch (type) {
            case 46:
            case 47:
                if (params[1] != -1) {
                    GameCanvas.font.setColorMode(0);
                    // The text is placed 78 to the left when facing left, otherwise 29 to the
                    // right, and 45 above posY.
                    GameCanvas.font.drawLines(g, GameCanvas.lookupText(params[1]),
                            posX - camX + (facingLeft ? -78 : 29),
                            posY - camY - 45, 640, 20);
                }
                break;
            case 55:
                if (attackMode > 0) {
                    // 2 - attackMode gives 0 while the value is 2 and 1 while it is 1.
                    GameCanvas.queueEvent(18, 16, 6,
                        2 - attackMode, posX - camX, posY - camY, 1, 2);
                    attackMode--;
                }
                break;
            case 67:
                // attackMode packs a 1-based frame counter in the low byte and a flag in bit 8.
                // The counter is taken out, the frame counter - 1 is drawn, and the counter is put
                // back. With 5 frames it draws frames 0..4 and then wraps to 0, which stops
                // drawing.
                idx2 = attackMode & 0xFF;
                if (idx2 > 0 && GameCanvas.screenHeight > 0) {
                    attackMode &= 0x100;
                    Sprite lh = (GameCanvas.sprites[12]);
                    lh.drawFrame(g, 11, idx2 - 1,
                        posX - camX, GameCanvas.screenHeight - camY, 0, 0, 0);
                    idx2++;
                    if (idx2 > lh.frameCount(11)) {
                        idx2 = 0;
                    }
                    attackMode |= idx2 & 0xFF;
                }
                // Bit 8 survives the counter update and queues the event at the home position on
                // every paint.
                if ((attackMode & 0x100) != 0) {
                    GameCanvas.queueEvent(19, 63, 9,
                        homeX - camX, homeY - camY, 0, 1, 2);
                }
                break;
            case 72:
                if (animFrame2 == 3) {
                    GameCanvas.drawProgressBar(g, posX - GameCanvas.cameraX2,
                        posY - GameCanvas.cameraY2, 30,
                        timer * 30 / 200, 0);
                }
                break;
            case 83:
                // Values above 1 count down while queueing event 5. At 1, event 6 is queued on
                // every paint and the value stays at 1.
                if (attackMode > 1) {
                    GameCanvas.queueEvent(19, 72, 5,
                        posX - camX, posY - camY, 0, 1, 2);
                    attackMode--;
                } else if (attackMode > 0) {
                    GameCanvas.queueEvent(19, 72, 6,
                        posX - camX, posY - camY, 0, 1, 2);
                }
                break;
            case 101:
                if (attackMode > 0) {
                    int markerY = this.anim.frameOffset(displayAnim, 0, 0, 0);
                    int iconFrames = GameCanvas.sprites[8].frameCount(9);
                    GameCanvas.sprites[8].drawFrame(g, 9,
                        timer % iconFrames,
                        posX - GameCanvas.cameraX2,
                        posY - GameCanvas.cameraY2 + 8 - markerY,
                        0, 0, 0);
                }
                break;
        }
    }

    /**
     * Whether bit 0 of this type's entry in {@link #dataA} is set.
     */
    boolean isWalkable() {
        // type must be a valid index into dataA.
        return (dataA[type] & 1) != 0;
    }

    /** Flip horizontal facing direction (mirror velocity). */
    final void flip() {
        facingLeft = !facingLeft;
        int sign = facingLeft ? -1 : 1;
        // Magnitudes are kept and only the sign follows facing. For example, slideX -300 becomes
        // 300 when facing right.
        slideX = sign * Math.abs(slideX);
        dx = sign * Math.abs(dx);
    }

    /** Reads the signed 16-bit value at {@code pos+3} and returns it shifted left by 8. */
    private static int readWordAt3(byte[] ptr, int pos, boolean skip) {
        // The high byte keeps its sign while the low byte is masked to 0..255, and the extra shift
        // by 8 turns the word into 8-bit fixed point. For example, bytes 0x01, 0x02 give 258 and
        // return 66048; bytes 0xFF, 0xFE give -2 and return -512. The array must hold at least pos
        // + 5 bytes.
        return (ptr[pos + 3] << 8 | (ptr[pos + 3 + 1] & 0xFF)) << 8;
    }

    /** Reads the signed 16-bit value at {@code pos+5} and returns it shifted left by 8. */
    private static int readWordAt5(byte[] ptr, int pos, boolean skip) {
        // Same layout as readWordAt3, two bytes further on, so it needs at least pos + 7 bytes.
        return (ptr[pos + 5] << 8 | (ptr[pos + 5 + 1] & 0xFF)) << 8;
    }
}
