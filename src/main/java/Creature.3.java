import javax.microedition.lcdui.Graphics;

class Creature {
    int cooldown2;
    private boolean active;
    private static int loadedCount;
    static int count;                  // total number of creatures
    static Creature[] creatures;                 // array of all creatures
    static Creature[] sprites;
    static int spriteCount;
    static int activeCount;
    private static Creature[] bodies;
    private static Creature[] guards;
    private static int animTimer;
    private static Creature[] items;
    private static int chaseTimer;
    private static byte[] dataB;
    static Game player;
    int frameNo;
    int type;                       // creature type ID
    int actionType;
    private int phase;                          // index into the sprite pool
    int animFrame2;
    int jumpTimer;
    int nextState;
    int posX;                             // world X position
    int fixedX;
    int posY;                             // world Y position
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
    boolean facingLeft;                      // facing direction (false=right, true=left)
    private int cooldown;
    int lastDirection = -1;
    int[] bounds2 = new int[4];
    int[] frameBoxX;
    private int[] commandArgs;
    boolean acted;
    Sprite anim;
    int attackMode;
    int animCounter;
    boolean visible = true;
    int state;                         // general state machine value
    int alarm;
    boolean blocked;
    int attackRange;
    int homeY;
    int timer;
    private int groupId;
    int displayAnim;                          // animation sequence currently playing
    int displayFrame;                         // current frame index within the animation
    int collisionFlags;
    int[] edges = new int[4];
    int[] boundsB = new int[4];
    private int animStart;
    /**
     * There are four rows of three columns, and each column links matching sequences across the
     * rows. Rows 0 and 1 lead into rows 2 and 3 as transitions.
     */
    private static int[][] directionTable2 = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
    private int animOffset;
    int frameIndex = -1;
    int targetX;
    int attackCount;
    int lastAction = -1;
    static int endY;
    static int hitSpriteIndex;
    private boolean blocked2 = false;
    private static int frameCounter;
    private int moveX;
    private int moveY;
    private int climbOffset;
    private int sortKey;
    private int mass;

    void drawCreature(Graphics g, int cx, int cy) {
        // Nothing is drawn unless the flag test passes. An airborne type 45 is the exception,
        // because its reach strip is still drawn.
        if (!hasFlag(-2147483640) && (this.type != 45 || !isAirborne())) {
            return;
        }
        // When save byte 0x34 is non-zero, a type 46 creature is hidden while animFrame2 is in
        // 15–22, 48–57 or 72–75.
        if ((GameCanvas.saveData[0x34] != '\0') && ((this.type == 0x2e) && (((((this.animFrame2 >= 0xf) && (this.animFrame2 <= 0x16)) || ((this.animFrame2 >= 0x48) && (this.animFrame2 <= 0x4b))) || ((this.animFrame2 >= 0x30) && (this.animFrame2 <= 0x39))) || (this.type == 0x2f)))) {
            return;
        }
        int rx = this.posX - cx;
        int ry = this.posY - cy;
        switch (this.type) {
        case 44:
            if (this.state == 2) {
                GameCanvas.queueEvent(5, 0x13, this.frameNo, 1, 0, 0, 1, 2);
            }
            break;
        case 45:
            if (isAirborne()) {
                updateReach();
                // The strip is commandArgs[0] wide, centred on posX, and runs from posY to
                // commandArgs[1]. commandArgs exists only if the creature was airborne when
                // resetForType ran.
                int deltaY = this.commandArgs[1] - this.posY;
                GameCanvas.fillTiledRect(g, this.posX - cx - (this.commandArgs[0] / 2), this.posY - cy, this.commandArgs[0], deltaY, 2130729334);
            }
            // An airborne type 45 without the flag draws only the strip above and skips its own
            // sprite.
            if (!hasFlag(-2147483640)) {
                return;
            }
            break;
        case 91:
            // 33 points (i = 0..32 inclusive) are interpolated from (attackRange, homeY-200) to
            // the current position. At i=32 the last point lands exactly on posX,posY.
            for (int i = 0; i <= 0x20; i++) {
                // With homeY-200=0 and posY=64, each step adds 2 to Y.
                int yOff = (this.homeY - 200) + ((i * (this.posY - (this.homeY - 200))) / 32);
                int xOff = this.attackRange + ((i * (this.posX - this.attackRange)) / 32);
                this.anim.paint(g, 1, 0, xOff - cx, yOff - cy, 0, 0, 0);
            }
            break;
        case 120:
            if (this.params[0] == 4) {
                // The bar length scales timer against params[2] out of 40, so params[2] must be
                // non-zero. For example, timer=10 and params[2]=40 gives 10.
                GameCanvas.queueEvent(6, this.posX - GameCanvas.cameraX2, this.posY - GameCanvas.cameraY2 + 8, 40, ((this.timer * 40) / this.params[2]), 0, 1, 1);
                break;
            }
            if ((this.params[0] == 3) || (this.params[0] == 7)) {
                // params[6] is a creatures index or -1. Once the linked creature leaves state
                // 0x103, this creature resets instead of drawing.
                if ((this.params[6] == -1) || (creatures[this.params[6]].state == 0x103)) {
                    int i = this.timer;
                    if ((i == 1) && (this.params[1] != -1)) {
                        GameCanvas.requestMenu(0x17);
                    }
                    // Near the end of the timer the value is pushed negative. For example,
                    // params[2]=20 and timer=17 gives 17-21 = -4.
                    if (i > (this.params[2] - 4)) {
                        i -= this.params[2] + 1;
                    }
                    int dx2 = this.posX;
                    // A non-zero params[3] pins the marker 15 pixels inside the screen edge on the
                    // side the creature lies. It compares against the 640-wide view's centre at
                    // cameraX2+320.
                    if (this.params[3] != 0) {
                        if (this.posX > (GameCanvas.cameraX2 + 320)) {
                            dx2 = (GameCanvas.cameraX2 + 0x280) - 15;
                        } else {
                            dx2 = GameCanvas.cameraX2 + 15;
                        }
                    }
                    if (this.params[0] == 7) {
                        GameCanvas.queueEventFull(8, this.params[1], dx2 - GameCanvas.cameraX2, this.posY - GameCanvas.cameraY2, i, 0, 3, 1, 1);
                    } else {
                        GameCanvas.queueEventFull(8, this.params[1], dx2 - GameCanvas.cameraX2, this.posY - GameCanvas.cameraY2, i, 0, 7, 1, 1);
                    }
                } else {
                    reset();
                }
            } else if (this.params[1] != -1) {
                if (this.params[0] == 2) {
                    GameCanvas.queueEvent(5, this.params[1], this.params[4], this.params[5], 0, 0, 1, 2);
                } else if (this.params[0] == 6) {
                    if (GameCanvas.saveData[0x33] == 0) {
                        GameCanvas.queueEvent(0x10, this.params[1], 0, 0, 0, 0, 1, 2);
                    }
                } else if (this.params[0] == 5) {
                    GameCanvas.queueEvent(0x0d, this.params[1], 230, 252, 0, 0, 1, 1);
                } else if ((this.posY - GameCanvas.cameraY2) > 0 || ((this.params[6] != -1) && ((this.posY - GameCanvas.cameraY2) >= -85))) {
                    GameCanvas.queueEvent(4, this.params[1], (this.posX - GameCanvas.cameraX2), (this.posY - GameCanvas.cameraY2) + 8, 0x7f, this.params[0], 1, 1);
                }
            }
            break;
        case 121:
            // mass serves as a lifetime counter for type 121. Starting from params[1], the text
            // shows params[1]+1 times before the reset.
            this.mass--;
            if (this.mass < 0) {
                reset();
            } else {
                // climbOffset and sortKey hold the box width and height, so halving them centres
                // the text on the position.
                GameCanvas.font.drawWrapped(g, GameCanvas.lookupText(this.params[0]), (this.posX - cx) - (this.climbOffset >> 1), (this.posY - cy) - (this.sortKey >> 1), 3);
            }
            break;
        default:
            break;
        }
        // Flags are rebuilt every draw, so only this frame's facing bit reaches the paint call.
        this.collisionFlags = 0;
        this.addFlags(this.facingLeft ? 1 : 0);

        switch (this.type) {
            case 37:
                GameCanvas.queueEventFull(0x12, this.phase, this.displayAnim, this.displayFrame, rx, ry, this.collisionFlags, 1, 2);
                break;
            default:
                if (this.anim != null) {
                    this.anim.setMode(0);
                    this.anim.setFrame(this.lastDirection);
                    this.anim.paint(g, this.displayAnim, this.displayFrame, rx, ry, this.collisionFlags, 0, 0);
                    // debug overlay: collision box and origin
                    if (GameCanvas.testFlagBit(4)) {
                        g.setColor(0xffff);
                        if (this.facingLeft) {
                            // The mirrored box is flipped about the origin: its left side is rx -
                            // edges[2]. For example, edges 0 and 2 of -8 and 12 give rx-8 facing
                            // right and rx-12 facing left.
                            g.drawRect((rx - (this.edges[0] + (this.edges[2] - this.edges[0]))), ry + this.edges[1], this.edges[2] - this.edges[0], this.edges[3] - this.edges[1]);
                        } else {
                            g.drawRect(rx + this.edges[0], ry + this.edges[1], this.edges[2] - this.edges[0], this.edges[3] - this.edges[1]);
                        }
                        g.setColor(0);
                        g.fillRect(rx, ry, 1, 1);
                    }
                }
                break;
        }
        paintEffects(g, cx, cy);
    }

    void resetForType() {
        // A phase of -1 leaves anim untouched. The sequence restarts only when animFrame2 differs,
        // so resetting with the same sequence keeps the current frame.
        if (this.phase != -1) {
            this.anim = GameCanvas.sprites[this.phase];
            if (this.animFrame2 != this.displayAnim) {
                this.displayAnim = this.animFrame2;
                this.displayFrame = 0;
                this.animCounter = 0;
            }
        }

        this.dx = 1;
        this.facingLeft = hasFlag(-2147483647);
        this.slideX = 0;
        this.moveCounter = 0;
        this.phase2 = 0;
        this.accelY = 0;
        this.counter = 0;
        this.acted = false;
        this.attackMode = 0;
        this.groupId = -1;
        this.cooldown = 0;
        this.nextState = -1;

        switch (this.type) {
            case 2:
                return;
            case 3:
                switch (this.animFrame2) {
                    case 4:
                    case 11:
                        return;
                    case 7:
                        // Any type 8 or 9 creature whose position falls inside this creature's
                        // bounds gets its alarm raised.
                        for (int i = 0; i < count; i++) {
                            Creature other = creatures[i];
                            updateBounds();
                            if (pointInRect(other.posX, other.posY, this.bounds)) {
                                switch (other.type) {
                                    case 8:
                                    case 9:
                                        other.alarm = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // Snap to the centre of the 448x384 cell holding the creature. For example,
                // posX=1000 gives 1000-104+224 = 1120.
                this.posX = this.posX - (this.posX % 448) + 224;
                this.posY = this.posY - (this.posY % 384) + 192;

                this.boundsLocal[0] = -224;
                this.boundsLocal[1] = -192;

                // The box spans params[1] by params[2] cells from the centred origin. For example,
                // params[1]=2 gives -224..672, which is 896 wide.
                this.boundsLocal[2] = (224 + ((this.params[1] - 1) * 448));
                this.boundsLocal[3] = 192 + ((this.params[2] - 1) * 384);
                return;
            case 5:
                return;
            case 6:
                this.lastDirection = 0;
                this.cooldown = 0;
                if (GameCanvas.gameMode == 5) {
                    this.cooldown2 = -70;
                }
                return;
            case 8:
            case 9:
                initMotion();
                this.blocked = this.facingLeft;
                initSequence(0);
                applyAnimFrame();
                this.attackRange = this.posX;
                this.homeY = this.posY;
                if (this.type == 8) {
                    this.lastDirection = this.params[1] - 1;
                    break;
                }
                if (this.type == 9) {
                    this.lastDirection = this.params[1] - 1;
                }
                return;
            case 10:
                // With sound on the direction is -1, otherwise 0.
                this.lastDirection = GameCanvas.soundOn ? -1 : 0;
                this.commandArgs = new int[2];
                this.commandArgs[1] = -1;
                return;
            case 11:
                this.cooldown2 = -90;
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
                if (this.animFrame2 == 1) {
                    this.handleEvent(0);
                } else {
                    this.handleEvent(1);
                }
                this.changeAnimation(0);
                return;
            case 44:
                this.state = 0;
                this.timer = 1;
                return;
            case 45:
                if (isAirborne()) {
                    this.commandArgs = new int[4];
                    this.commandArgs[2] = -1;
                    this.commandArgs[3] = -1;
                }
                return;
            case 46:
            case 47:
                GameCanvas.lastKey = -1;
                this.timer = 0;
                this.counter = 0;
                this.handleEvent(0);
                return;
            case 50:
                this.visible = false;
                frameCounter = 0;
                this.attackRange = this.posX;
                this.homeY = this.posY;
                refreshHitbox();
                updateTracking();
                initSequence(0);
                this.handleEvent(0);
                updateCollision();
                if (this.nextFrameIndex() == -1) {
                    this.handleEvent(4);
                }
                return;
            case 52:
            case 53:
                this.state = 0;
                return;
            case 54:
                this.visible = false;
                this.state = 0;
                return;
            case 55:
                switch (this.animFrame2) {
                    case 0:
                    case 1:
                        this.alarm = 0;
                        break;
                    case 7:
                    case 8:
                        this.alarm = 1;
                        break;
                    default:
                        break;
                }
                this.handleEvent(0);
                this.attackMode = 0;
                this.timer = 1;
                return;
            case 56:
                this.state = 0;
                this.timer = 1;
                return;
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                // Types 58–66 are folded into 62, so every later switch sees this creature as type
                // 62.
                this.type = 62;
                if (this.animFrame2 == 4) {
                    this.handleEvent(2);
                    break;
                }
                this.handleEvent(1);
                return;
            case 67:
                initDestructible();
                return;
            case 68:
                this.state = 0;
                return;
            case 70:
                resetLast();
                return;
            case 71:
            case 72:
                this.refreshHitbox();
                this.handleEvent(0);
                return;
            case 75:
                this.initSequence(0);
                this.refreshHitbox();
                this.handleEvent(0);
                return;
            case 76:
                this.state = 0;
                this.timer = 1;
                return;
            case 77:
                this.state = 0;
                this.counter = 110;
                this.commandArgs = new int[1];
                this.commandArgs[0] = -1;
                return;
            case 83:
                // params[0] is scaled by 16 here, while params[1] is kept as given.
                moveX = this.params[0] << 4;
                moveY = this.params[1];
                this.handleEvent(0);
                return;
            case 84:
                tryTrigger();
                return;
            case 85:
                this.state = 0;
                return;
            case 86:
                this.state = 0;
                return;
            case 88:
                // snap to the 32-pixel grid
                this.posX = (this.posX / 32 << 5) + 16;
                this.posY = ((this.posY + 16) / 32 << 5) - 1;
                // The fixed-point copies carry 8 fraction bits and must be rewritten after any
                // snap, so 48 becomes 12288.
                this.fixedX = this.posX << 8;
                this.fixedY = this.posY << 8;
                drawShadow();
                return;
            case 91:
                this.attackRange = this.posX;
                this.homeY = this.posY;
                this.visible = false;
                this.state = 0;
                return;
            case 94:
                switch (this.animFrame2) {
                    case 0:
                        this.alarm = 0;
                        break;
                    case 8:
                        this.alarm = 1;
                        break;
                    default:
                        break;
                }
                this.state = 0;
                return;
            case 97:
                if (this.params[0] == 3) {
                    this.lastDirection = -1;
                    // Type 97 with params[0]=3 stays at direction -1 unless save byte 49 equals 1.
                    if (GameCanvas.saveData[49] == 1) {
                        this.lastDirection = 0;
                        break;
                    }
                } else {
                    this.lastDirection = this.params[0] - 1;
                }
                return;
            case 98:
                this.visible = true;
                if (this.params[0] > -1) {
                    this.visible = false;
                    this.attackRange = this.posX;
                    this.homeY = this.posY;
                    this.initSequence(0);
                }
                return;
            case 101:
                this.cooldown2 = -100;
                this.visible = false;
                this.counter = 110;
                this.commandArgs = new int[2];
                this.attackMode = 0;
                return;
            case 102:
                this.handleEvent(0);
                this.commandArgs = new int[16];
                return;
            case 112:
            case 113:
                this.cooldown2 = -70;
                return;
            case 119:
                return;
            case 120:
                resetCounter();
                return;
            case 121:
                // Height and width of the local box are cached for centring the type 121 text.
                this.sortKey = this.boundsLocal[3] - this.boundsLocal[1];
                this.climbOffset = this.boundsLocal[2] - this.boundsLocal[0];
                this.mass = this.params[1];
                return;
            default:
                break;
        }
    }

    void onHit(int animId, Creature cr) {
        switch (this.type) {
            case 3:
                // For type 3, an animId of 1 while animFrame2 is 10 zeroes the time limit instead
                // of advancing the state.
                if ((animId == 1) && (this.animFrame2 == 10)) {
                    GameCanvas.timeLimit = 0;
                    break;
                }
                advanceState();
                break;
            // Type 67 always takes the hit path, whatever animId is.
            case 67:
                this.eraseSprite();
                this.dx = 4;
                this.clearFlag(-2147483644);
                this.setFlag(0x80000002);
                this.acted = true;
                break;
            default:
                if (animId == 2) {
                    onTick();
                } else if (animId == 0) {
                    if (hasFlag(-2147483646)) {
                        clearFlag(-2147483646);
                    }
                    // animId 0 drops a dx of 4 back to 3, pairing with the animId 1 branch that
                    // sets it.
                    if (this.dx == 4) {
                        this.dx = 3;
                    }
                    if ((this.type != 46) && (this.type != 47)) {
                        switch (this.type) {
                            case 70:
                                this.resetLast();
                                break;
                            case 2:
                                this.resetState();
                                break;
                            case 84:
                                this.tryTrigger();
                                break;
                            case 120:
                                if (!hasFlag(-2147483640)) {
                                    this.setFlag(-2147483640);
                                }
                                this.resetCounter();
                                break;
                            default:
                                break;
                        }
                    } else {
                        // For types 46 and 47, a positive params[0] records this creature's
                        // frameNo as the last key and resumes audio.
                        if (this.params[0] > 0) {
                            GameCanvas.lastKey = this.frameNo;
                            GameCanvas.resumeAudio();
                        }
                    }
                } else if (animId == 1) {
                    if (!hasFlag(-2147483646)) {
                        this.dx = 4;
                        this.clearFlag(-2147483644);
                        this.setFlag(0x80000002);
                    }
                }
                break;
        }
        // This runs after every branch, including those that changed dx or flags.
        canMove();
    }

    void onTick() {
        switch (this.type) {
            case 2:
                // The menu closes only when its selected item is this creature's slot.
                if (GameCanvas.menuSection >= 0 && GameCanvas.menuItem >= 0
                        && GameCanvas.menuItem == GameCanvas.findSlot(this.frameNo)) {
                    GameCanvas.closeMenu();
                }
                break;
            case 83:
                enterAlert();
                return;
            case 88: {
                // Row and column locate animFrame2 in the table, and the column is carried over to
                // the new sequence.
                int rowOffset = findRow(this.animFrame2, directionTable2);
                int colOffset = findColumn(this.animFrame2, directionTable2);
                int lastFrame = this.displayFrame;
                int epFrame = this.anim.lastFrame(this.animFrame2);
                // For example, animFrame2=8 (row 1, column 1) plays 10, then settles into 4.
                switch (rowOffset) {
                    case 0:
                        this.changeAnimation(directionTable2[2][colOffset]);
                        this.nextState = directionTable2[1][colOffset];
                        return;
                    case 1:
                        this.changeAnimation(directionTable2[3][colOffset]);
                        this.nextState = directionTable2[0][colOffset];
                        return;
                    case 2:
                        this.changeAnimation(directionTable2[3][colOffset]);
                        // Rows 2 and 3 reverse a transition midway: the new sequence starts
                        // epFrame - lastFrame frames in. For example, epFrame=7 and frame 2 gives
                        // 5.
                        this.displayFrame = epFrame - lastFrame;
                        this.nextState = directionTable2[0][colOffset];
                        return;
                    case 3:
                        this.changeAnimation(directionTable2[2][colOffset]);
                        this.displayFrame = epFrame - lastFrame;
                        this.nextState = directionTable2[1][colOffset];
                        break;
                    default:
                        break;
                }
                return;
            }
            case 91:
                toggleRest();
                return;
            default:
                break;
        }
    }

    void onStart(int animId) {
    }

    void onStop(int animId) {
    }

    void onCollide(Creature cr, int animId, int keyCode) {
        switch (this.type) {
            case 52:
            case 53:
                if (this.state == 0) {
                    this.changeAnimation(1);
                    this.handleEvent(1);
                    return;
                }
                break;
            case 54:
                if (this.state == 0 && animId == 39) {
                    GameCanvas.requestMenu(14);
                    this.changeAnimation(1);
                    this.handleEvent(1);
                    return;
                }
                break;
            case 67:
                if (tryStandStill()) {
                    if ((animId != 5) && (animId != 4) && (animId != 29)) {
                        if (animId == 25) {
                            this.handleEvent(4);
                            return;
                        }
                        break;
                    }
                    // A hit is ignored while already in state 5. A counter low byte of 2 or 4
                    // marks attackMode bit 0x100, and 4 selects sequence 21 leading to state 19.
                    if (this.state != 5) {
                        if (((this.counter & 0xff) == 2) || ((this.counter & 0xff) == 4)) {
                            this.attackMode |= 0x100;
                        }
                        if ((this.counter & 0xff) == 4) {
                            this.changeAnimation(21);
                            this.nextState = 19;
                        } else {
                            this.changeAnimation(3);
                            this.nextState = 1;
                        }
                        this.handleEvent(5);
                        return;
                    }
                }
                break;
            case 71:
                // Type 71 reacts in state 0 to any animId except 29, which counts only when the
                // other creature's position lies inside boundsB.
                if ((this.state == 0) && ((animId != 29) || pointInRect(cr.posX, cr.posY, this.boundsB))) {
                    this.acted = true;
                    this.clearFlag(-2147483644);
                    this.changeAnimation(1);
                    this.handleEvent(1);
                    return;
                }
                break;
            case 77:
                if (this.state == 0) {
                    this.handleEvent(1);
                    return;
                }
                break;
            case 83:
                if (this.state == 0) {
                    enterAlert();
                    this.attackMode = this.anim.frameCount(5);
                    return;
                }
                break;
            case 101:
                // animId 5 costs one point of counter, and any other costs keyCode points. counter
                // starts at 110 for type 101.
                if (animId == 5) {
                    this.counter--;
                    return;
                }
                this.counter -= keyCode;
                break;
            default:
                break;
        }
    }
}
