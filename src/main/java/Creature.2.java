/**
 * Every in-game object; updateState dispatches on type. The update code scans the first
 * spriteCount entries of sprites and looks creatures up by frameNo.
 */
class Creature {
    int baseFrame;
    int layer;
    private boolean initialized;
    static Creature[] creatures;
    private static short[][] frameData;
    static Creature[] sprites;
    static int spriteCount;
    static Creature[] activeList;
    static int activeCount;
    private static int poolSize;
    private static Creature[] spawnPool;
    private static int spawnCount;
    private static Creature[] removedList;
    private static int removedCount;
    private static int scanIndex;
    private static int scanLimit;
    private static int scratchX;
    private static int scratchY;
    static Game player;
    private static int maxSearch = 9;
    int posX, posY;
    /**
     * Position with 8 fractional bits, resynced from posX as posX shifted left by 8.
     */
    int fixedX, fixedY;
    int[] bounds = new int[4];
    int[] params;
    int status;
    int dx;
    int slideX;
    int subState;
    int counter;
    boolean facingLeft;
    private int idleTicks;
    boolean acted;
    Sprite anim;
    boolean visible = true;
    boolean blocked;
    int attackRange;
    int homeY;
    int timer;
    private int holdTicks;
    private int frameStep = 0;
    int collisionFlags;
    int[] edges = new int[4];
    int[] bounds2 = new int[4];
    int[] boundsB = new int[4];
    private static int[][] directionTable = {
        { 0, 15, 12 },
        { 1, 16, 13 }
    };
    private int firstDelay;
    private int secondDelay;
    private static int[][] directionTable2 = {
        { 4, 8, 0 },
        { 7, 11, 3 },
        { 5, 9, 1 },
        { 6, 10, 2 }
    };
    boolean inCombat = false;
    int frameIndex = -1;
    int targetX;
    int targetY;
    private int pathStep;
    int attackCount;
    int lastAction = -1;
    /**
     * -1 makes a type-50 trap fire without a target; otherwise a frameNo, either the player's or
     * an index into creatures.
     */
    private int groupId;
    static int mapWidth;
    static int mapHeight;
    private boolean blocked2 = false;
    /**
     * Static, so every type-50 object shares these; they hold the frameNo of each creature
     * captured by a trigger, with room for ten entries.
     */
    private static int[] killedUids = new int[10];
    private static int killCount;
    private int moveY;
    private static int[] stepTable = { 0, 6, 3, 6, 5, 6, 6, 6 };
    private int climbOffset;
    private int sortKey;
    int frameNo;
    int type;
    int actionType;
    private int phase;
    int animFrame2;
    int jumpTimer;
    /**
     * -1 means no queued animation; it is applied once the current one has arrived.
     */
    int nextState;
    int state;
    int alarm;
    boolean arrived;
    int frameBoxX[];
    int attackMode;

    // Runs one tick of the behaviour that belongs to this object's type.
    void updateState() {
        advanceFrame();
        // A queued animation is applied only once the current one has arrived, then cleared so it
        // runs once; this happens before the type code, which may queue another.
        if (nextState != -1 && arrived) {
            changeAnimation(nextState);
            nextState = -1;
        }
        // Types with no case here do nothing per tick.
        switch (type) {
        case 2:
            updateSleep();
            return;
        case 3:
            updateFall();
            return;
        case 4: {
            Creature self = this;
            if (Game.cameraZonesEnabled) {
                int x = ((Creature) player).posX;
                int y = ((Creature) player).posY;
                // Inclusive on all four edges; outside the zone nothing is written, so the last
                // zone entered keeps its limits.
                if (self.bounds[2] >= x && self.bounds[0] <= x && self.bounds[3] >= y && self.bounds[1] <= y) {
                    int left = self.bounds[0];
                    int top = self.bounds[1];
                    // The stored limits are the zone's right and bottom edges less 640 and 352; a
                    // zone ending at x 2000 stores 1360.
                    int right = self.bounds[2] - 640;
                    int bottom = self.bounds[3] - 352;
                    int fieldValue = self.params[0];
                    GameCanvas.hasItemU = left;
                    GameCanvas.cameraBoundsX = right;
                    GameCanvas.cameraBoundsY = bottom;
                    GameCanvas.mapMinY = top;
                    GameCanvas.fileCount = fieldValue;
                    Game.cameraUnlocked = false;
                }
            }
            return;
        }
        case 5:
            return;
        case 8:
        case 9: {
            Creature self = this;
            if (alarm == 1) {
                self.triggerAlarm(70);
            }
            switch (self.state) {
            case 2:
                // Beyond the 32-unit screen margin the object is marked acted and reset instead of
                // moving.
                if (self.isNearScreen(GameCanvas.cameraX2, GameCanvas.cameraY2, 32)) {
                    self.changeAnimation(0);
                    // Probes 8 units past the right edge at mid-height; any result with bits above
                    // the low six set, that is 64 or more or negative, reverses direction.
                    if ((self.isInside(self.edges[2] + 8, (self.edges[1] + self.edges[3]) / 2) & ~0x3F) != 0) {
                        self.facingLeft = !self.facingLeft;
                    }
                    // Speed of 3600 in the facing direction, recomputed every tick while near the
                    // screen.
                    self.dx = (self.facingLeft ? -1 : 1) * 3600;
                } else {
                    self.acted = true;
                    self.reset();
                }
                break;
            default:
                self.updateTracking();
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 10:
            updateAi();
            return;
        case 12:
        case 13:
        case 14:
        case 17:
        case 18:
        case 20:
        case 27: {
            Creature self = this;
            switch (state) {
            case 0:
                // Animation 1 only while the player's boundsB overlaps this object's bounds,
                // checked again every tick.
                if (rectsOverlap(player.boundsB, self.bounds)) {
                    self.changeAnimation(1);
                } else {
                    self.changeAnimation(0);
                }
                break;
            }
            return;
        }
        case 19: {
            Creature self = this;
            switch (state) {
            case 0:
                if (rectsOverlap(player.boundsB, self.bounds)) {
                    self.changeAnimation(1);
                } else {
                    self.changeAnimation(0);
                }
                break;
            case 1:
                switch (self.animFrame2) {
                case 0:
                case 2:
                    if (self.nextState != -1 && self.arrived) {
                        self.changeAnimation(self.nextState);
                        self.nextState = -1;
                    } else if (self.nextState == -1 && self.arrived) {
                        self.changeAnimation(0);
                    }
                    break;
                }
                break;
            }
            return;
        }
        case 21:
        case 23:
        case 24:
        case 28: {
            Creature self = this;
            switch (state) {
            case 0:
                if (rectsOverlap(player.boundsB, self.bounds)) {
                    self.changeAnimation(1);
                } else {
                    self.changeAnimation(0);
                }
                break;
            case 1:
                switch (self.animFrame2) {
                case 2:
                case 3:
                case 5:
                    if (self.nextState != -1 && self.arrived) {
                        self.changeAnimation(self.nextState);
                        self.nextState = -1;
                    } else if (self.nextState == -1 && self.arrived) {
                        self.changeAnimation(0);
                    }
                    break;
                }
                break;
            }
            return;
        }
        case 44:
            updateSpecial();
            break;
        case 45: {
            Creature self = this;
            int dir = findRow(animFrame2, directionTable);
            switch (dir) {
            case 0: {
                int hit = 0;
                // Triggered by the player's overlap, or by acted having been set elsewhere.
                if (rectsOverlap(player.boundsB, self.bounds) || self.acted) {
                    hit = 1;
                }
                if (hit != 0) {
                    // The new animation is taken from row 1 of directionTable in the column that
                    // holds the current frame.
                    self.changeAnimation(directionTable[1][findColumn(self.animFrame2, directionTable)]);
                    self.notifyNearby(60, 2);
                }
                break;
            }
            case 1:
                if (self.arrived) {
                    self.clearFlag(-2147483644);
                    self.setFlag(-2147483646);
                    self.clearFlag(-2147483640);
                }
                break;
            }
            int attached;
            // While airborne with the player in line of sight, the help overlay is switched on;
            // nothing here switches it off.
            if (self.isAirborne() && ((attached = self.lineOfSight(player, 2)) != -1)) {
                player.showMenu = true;
                GameCanvas.setHelpVisible(true);
            }
            return;
        }
        case 46:
        case 47:
            updateBehavior2();
            return;
        case 50: {
            Creature self = this;
            switch (state) {
            case 0: {
                int ok = 0;
                // killCount is cleared on every state-0 tick and only filled on the tick the trap
                // fires; states 1 to 3 release the entries recorded then.
                killCount = 0;
                // groupId -1 fires unconditionally; equal to the player's frameNo it needs the
                // player within 16 units, stunned and not immune; any other value is an index into
                // creatures. If that creature is not stunned, the trap retargets to the player,
                // but only when no meter is shown or pickCount(1) is 0.
                if (self.groupId == -1) {
                    ok = 1;
                } else if (self.groupId == player.frameNo) {
                    if (self.overlapsSprite((Creature) player) && Math.abs(self.posX - ((Creature) player).posX) < 16 && player.isStunned() && !player.immune && (!GameCanvas.hasMeter() || pickCount(1) == 0)) {
                        ok = 1;
                    }
                } else {
                    Creature other;
                    if (!(other = creatures[self.groupId]).isStunned()) {
                        if (!GameCanvas.hasMeter() || pickCount(1) == 0) {
                            self.groupId = player.frameNo;
                        }
                    } else if (self.overlapsSprite(other) && Math.abs(self.posX - other.posX) < 16 && !((Creature2) other).isBlocked() && !player.immune) {
                        ok = 1;
                    }
                }
                if (ok != 0) {
                    // Any overlapping, unblocked type-7 sprite other than the targeted one cancels
                    // the trigger.
                    for (int i = 0; i < Creature.spriteCount; i++) {
                        Creature other;
                        if ((other = Creature.sprites[i]).type == 7 && self.overlapsSprite(other) && !((Creature2) other).isBlocked() && self.groupId != other.frameNo) {
                            ok = 0;
                            break;
                        }
                    }
                }
                if (ok != 0) {
                    if (self.overlapsSprite((Creature) player) && Math.abs(self.posX - ((Creature) player).posX) < 16) {
                        // The player can be stored twice, here and below for animation 110 or 112;
                        // each entry uses one of the ten slots.
                        killedUids[killCount++] = player.frameNo;
                        player.inCombat = true;
                        player.visible = false;
                        ((Creature) player).dx = 0;
                        player.changeAnimation(107);
                        player.facingLeft = !self.facingLeft;
                        // The player is held 32 units above the trap, facing away from it, with
                        // horizontal speed cleared.
                        player.setPosition(self.posX, self.posY - 32);
                        player.settleMid();
                    }
                    if (player.animFrame2 == 110 || player.animFrame2 == 112) {
                        killedUids[killCount++] = player.frameNo;
                        player.inCombat = true;
                        player.visible = false;
                    }
                    for (int i = 0; i < Creature.spriteCount; i++) {
                        Creature other;
                        if ((other = Creature.sprites[i]).type == 7 && self.overlapsSprite(other)) {
                            // Type-7 sprites within 16 units are captured and hidden 5 units above
                            // the trap; farther ones are moved 96 units to the side opposite the
                            // trap's facing and dropped onto ground.
                            if (Math.abs(self.posX - other.posX) < 16) {
                                killedUids[killCount++] = other.frameNo;
                                other.setPosition(self.posX, self.posY - 5);
                                other.inCombat = true;
                                other.visible = false;
                            } else {
                                other.setPosition(self.posX - (self.facingLeft ? -96 : 96), self.posY - 32);
                                int mid = other.edges[0] + other.edges[2] >> 1;
                                // Drop the creature until it rests on solid ground.
                                while (other.isInside(mid, 1) != -127 && (other.isInside(mid, 1) != 2 || other.isInside(mid, 0) != 0 && other.isInside(mid, 0) != 16)) {
                                    other.posY++;
                                }
                                // fixedX and fixedY hold the position with 8 fractional bits, so
                                // posX 100 is fixedX 25600; they are resynced here because posY
                                // was changed directly.
                                other.fixedX = other.posX << 8;
                                other.fixedY = other.posY << 8;
                            }
                            if (other.isStunned()) {
                                other.dx = 0;
                                other.changeAnimation(0);
                                other.facingLeft = !self.facingLeft;
                            }
                        }
                    }
                    // Marks tiles with 64 on the trap's facing side; the count is the height in
                    // 32-unit tiles plus one, so bounds 0 to 96 give 4.
                    GameCanvas.fillTiles(self.posX - (self.facingLeft ? -32 : 32), self.homeY - self.posY + self.bounds[1], (self.bounds[3] - self.bounds[1]) / 32 + 1, 1, (byte) 64);
                    self.setState(1);
                    self.moveTowardTarget();
                }
                break;
            }
            case 1:
                // Stays in state 1 until timer passes 15, sixteen increments from 0.
                if (++self.timer > 15) {
                    self.setState(2);
                }
                break;
            case 2:
                self.moveTowardTarget();
                // Within 5 units the object snaps to the exact target so the next state starts
                // from precise coordinates.
                if (self.isNear(self.targetX, self.targetY, 5)) {
                    self.setPosition(self.targetX, self.targetY);
                    player.inCombat = false;
                    self.setState(3);
                }
                break;
            case 3:
                // Release runs once animation 2 has arrived; entries of -1 are skipped.
                if (self.arrived && self.animFrame2 == 2) {
                    self.changeAnimation(1);
                    if (player.animFrame2 == 107) {
                        player.changeAnimation(54);
                    }
                    for (int i = 0; i < killCount; i++) {
                        if (killedUids[i] != -1) {
                            Creature other;
                            (other = creatures[killedUids[i]]).inCombat = false;
                            other.visible = true;
                        }
                    }
                    // Release writes 0 over a 5-count strip starting 160 above the trap, on the
                    // same side used when it was marked.
                    GameCanvas.fillTiles(self.posX - (self.facingLeft ? -32 : 32), self.posY - 160, 5, 1, (byte) 0);
                }
                // Returns to state 0 only when no released creature still overlaps the trap while
                // stunned; if nextFrameIndex then gives -1, it goes to state 4 instead.
                if (self.animFrame2 == 1) {
                    int ok = 1;
                    for (int i = 0; i < killCount; i++) {
                        if (killedUids[i] != -1 && self.overlapsSprite(creatures[killedUids[i]]) && creatures[killedUids[i]].isStunned()) {
                            ok = 0;
                            break;
                        }
                    }
                    if (ok != 0) {
                        self.setState(0);
                        self.updateTracking();
                        if (self.nextFrameIndex() == -1) {
                            if (player.animFrame2 == 107) {
                                player.changeAnimation(54);
                            }
                            self.setState(4);
                        }
                    }
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 52:
        case 53: {
            Creature self = this;
            updateMotion();
            self.refreshHitbox();
            switch (self.state) {
            case 1:
                if (self.arrived) {
                    // Once arrived, every type 54 and 77 sprite gets event 39 with 110, and the
                    // move to state 2 keeps this from repeating.
                    for (int i = 0; i < Creature.spriteCount; i++) {
                        Creature other;
                        if ((other = Creature.sprites[i]).type == 54 || other.type == 77) {
                            other.notifyEvent(self, 39, 110);
                        }
                    }
                    self.changeAnimation(2);
                    self.setState(2);
                    self.acted = true;
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 54: {
            Creature self = this;
            updateMotion();
            switch (self.state) {
            case 0:
                if (self.animFrame2 == 1) {
                    self.notifyEvent(self, 39, 110);
                }
                break;
            case 1:
                // Player contact sends event 48 once and moves on; overlapping type-7 sprites get
                // event 40 on every tick spent in state 1.
                if (self.overlapsSprite((Creature) player)) {
                    player.notifyEvent(self, 48, -1);
                    self.setState(2);
                }
                for (int i = 0; i < Creature.spriteCount; i++) {
                    Creature other;
                    if ((other = Creature.sprites[i]).type == 7 && self.overlapsSprite(other)) {
                        other.notifyEvent(self, 40, 110);
                    }
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 55:
            updateMenu();
            return;
        case 56: {
            Creature self = this;
            switch (state) {
            case -1:
                if (self.timer > 0) {
                    self.timer--;
                    self.setPosition(self.posX, self.posY - self.timer);
                    if (self.timer == 0) {
                        self.setState(0);
                    }
                }
                break;
            case 0:
                // powerUps[9][0] of 0 means the item is not held: this grants it and records this
                // object's frameNo in slot 3. If one is already held, the pickup plays out without
                // granting again; a timer of 0 collects without contact.
                if (self.animFrame2 == 2 && player.powerUps[9][0] == 0 && (self.overlapsSprite((Creature) player) || self.timer == 0)) {
                    if (self.hasFlag(-2147483640)) {
                        GameCanvas.queueEvent(14, 85, 0, 0, 0, 0, 34, 1);
                        GameCanvas.requestMenu(16);
                    }
                    player.powerUps[9][3] = self.frameNo;
                    player.powerUps[9][0] = 1;
                    self.changeAnimation(3);
                    self.setState(1);
                    self.acted = true;
                } else if (player.powerUps[9][0] > 0 && self.animFrame2 == 2) {
                    self.changeAnimation(3);
                    self.setState(1);
                    self.acted = true;
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 62: {
            Creature self = this;
            switch (state) {
            case 1:
                self.changeAnimation(0);
                break;
            case 2:
                if (self.animFrame2 == 0) {
                    self.setState(1);
                }
                break;
            case 3:
                if (self.animFrame2 == self.params[3]) {
                    if (self.nextState != -1 && self.arrived) {
                        self.changeAnimation(self.nextState);
                        self.nextState = -1;
                    }
                } else if (self.nextState == -1 && self.arrived) {
                    self.changeAnimation(0);
                    self.setState(1);
                    Game.sequenceRunning = false;
                }
                break;
            }
            return;
        }
        case 67: {
            Creature self = this;
            // The fixed position is read before updateMotion, so the difference after
            // moveAndCollide is the block's full movement this tick, which riders copy; e.g.
            // fixedX going from 25600 to 25856 moves each rider by 256, one unit.
            int oldX = this.fixedX;
            int oldY = self.fixedY;
            self.updateMotion();
            self.refreshHitbox();
            switch (self.state) {
            case 0:
                // Registers with the player when touching(2), unless the player already holds this
                // block or holds another block that is touching(2) without touching(1).
                if (player.grabbedObject != null && (player.grabbedObject == self || player.grabbedObject.isTouching(2) && !player.grabbedObject.isTouching(1)) || !self.isTouching(2)) {
                    break;
                }
                player.registerObject(self);
                self.setState(1);
                break;
            case 1:
                if (player.grabbedObject == self) {
                    if (!self.isTouching(2)) {
                        self.setState(0);
                    } else {
                        self.dx = 0;
                        if (player.animFrame2 == 192) {
                            self.setState(8);
                        }
                    }
                } else {
                    self.state = 0;
                }
                break;
            case 2:
                self.dx = 0;
                if (player.animFrame2 == 30 || player.animFrame2 == 27) {
                    self.setState(2);
                } else {
                    self.setState(3);
                }
                break;
            case 4:
                // Shows the remaining timer as an effect at the object's screen position every
                // tick of the countdown.
                GameCanvas.queueEvent(6, self.posX - GameCanvas.cameraX2, self.posY - GameCanvas.cameraY2 - 10, 30, self.timer, 0, 1, 1);
                self.timer--;
                if (self.timer == 0) {
                    self.setState(5);
                }
                break;
            case 5: {
                if (self.overlapsSprite((Creature) player)) {
                    player.notifyEvent(self, 35, 100);
                }
                for (int i = 0; i < Creature.spriteCount; i++) {
                    Creature other;
                    // The box test uses bounds2 stretched 64 units downward, so sprites just below
                    // the block are hit too.
                    if ((other = Creature.sprites[i]).type == 7 && self.posX + self.bounds2[0] < other.posX + other.edges[2] && self.posX + self.bounds2[2] > other.posX + other.edges[0] && self.posY + self.bounds2[1] < other.posY + other.edges[3] && self.posY + self.bounds2[3] + 64 > other.posY + other.edges[1]) {
                        other.notifyEvent(self, 35, 100);
                    }
                }
                // Below a positive waterLineY, bit 0 of attackMode is set, but only while the low
                // byte is still clear.
                if (GameCanvas.waterLineY > 0 && self.posY > GameCanvas.waterLineY && (self.attackMode & 255) == 0) {
                    self.attackMode |= 1;
                }
                // Tile 6 both just below and just inside the top of bounds2 ends the fall;
                // counter's low byte picks the animation pair and bit 256 is set to mark it.
                int probeY = self.bounds2[3] + 1;
                int probeX = 0;
                if (self.tileAhead(probeX, probeY, true) == 6) {
                    int probeY2 = self.bounds2[1] + 1;
                    int probeX2 = 0;
                    if (self.tileAhead(probeX2, probeY2, true) == 6) {
                        if ((self.counter & 255) == 2) {
                            self.counter |= 256;
                            self.changeAnimation(6);
                            self.nextState = 8;
                        } else if ((self.counter & 255) == 1) {
                            self.counter |= 256;
                            self.changeAnimation(5);
                            self.nextState = 7;
                        }
                        self.snapToTile();
                        self.setState(3);
                        break;
                    }
                }
                int probeY3 = 1;
                int probeX3 = 0;
                // Ground probe one unit below the origin; a result with bits above the low six
                // lands the block with a screen shake and an animation chosen by counter's low
                // byte, 1 to 4, where other values keep the current animation.
                if ((self.tileAhead(probeX3, probeY3, true) & ~63) != 0) {
                    if ((self.counter & 255) == 3) {
                        self.changeAnimation(11);
                        self.nextState = 12;
                    } else if ((self.counter & 255) == 2) {
                        self.changeAnimation(4);
                        self.nextState = 1;
                    } else if ((self.counter & 255) == 4) {
                        self.changeAnimation(22);
                        self.nextState = 19;
                    } else if ((self.counter & 255) == 1) {
                        self.changeAnimation(10);
                        self.nextState = 0;
                    }
                    self.snapToTile();
                    GameCanvas.screenShake = -8;
                    self.clearFlag(-2147483644);
                    self.setState(3);
                }
                break;
            }
            case 6:
                if (self.isTouching(1)) {
                    player.dragObject(self);
                } else if (player.grabbedObject == self) {
                    player.grabbedObject = null;
                }
                if (self.isNear(self.targetX, self.targetY, 5)) {
                    self.pathStep = 0;
                    self.setState(7);
                }
                break;
            case 8:
                if (self.hasLanded()) {
                    self.setState(5);
                } else if (self.checkLedgeAhead(((Creature) player).posX > self.posX ? 1 : ((Creature) player).posX < self.posX ? -1 : 0, self.dx > 0 ? 1 : self.dx < 0 ? -1 : 0)) {
                    self.setState(3);
                } else if (++self.timer >= 6) {
                    self.setState(3);
                }
                break;
            }
            self.moveAndCollide();
            // Creatures riding on this block move along with it.
            for (int i = 0; i < Creature.spriteCount; i++) {
                Creature other;
                if ((other = Creature.sprites[i]).type == 7 && ((Creature2) other).carrier == self) {
                    other.setFixedPosition(other.fixedX + (self.fixedX - oldX), other.fixedY + (self.fixedY - oldY));
                }
            }
            return;
        }
        case 70: {
            Creature self = this;
            if (firstDelay == -1) {
                self.firstDelay = self.resolveDelay(self.params[1], self.params[0], self.params[4]);
            }
            if (self.secondDelay == -1) {
                self.secondDelay = self.resolveDelay(self.params[3], self.params[2], self.params[6]);
            }
            // -1 means unresolved; both delays must resolve on the same tick, and if only one did,
            // both go back to -1 and are asked again next tick.
            if (self.firstDelay == -1 && self.secondDelay != -1 || self.firstDelay != -1 && self.secondDelay == -1) {
                self.secondDelay = -1;
                self.firstDelay = -1;
            }
            if (self.firstDelay != -1 && self.secondDelay != -1) {
                // Each delay counts down to 0, fires its signal once, then parks at -2; only when
                // both are -2 does the object set status 4 and clear its flag.
                if (self.firstDelay == 0) {
                    if (self.params[5] >= 0) {
                        // A negative target index lets the delay fire without signalling anyone.
                        Creature other;
                        (other = creatures[self.params[5]]).receiveSignal(self.params[8], self);
                    }
                    self.firstDelay = -2;
                } else if (self.firstDelay != -2) {
                    self.firstDelay--;
                }
                if (self.secondDelay == 0) {
                    if (self.params[7] >= 0) {
                        Creature other;
                        (other = creatures[self.params[7]]).receiveSignal(self.params[9], self);
                    }
                    self.secondDelay = -2;
                } else if (self.secondDelay != -2) {
                    self.secondDelay--;
                }
                if (self.firstDelay == -2 && self.secondDelay == -2) {
                    self.status = 4;
                    self.clearFlag(-2147483644);
                }
            }
            return;
        }
        case 72: {
            Creature self = this;
            switch (state) {
            case -1:
                if (self.timer > 0) {
                    self.timer--;
                    self.setPosition(self.posX, self.posY - self.timer);
                    if (self.timer == 0) {
                        self.setState(0);
                    }
                }
                break;
            case 0:
            case 3: {
                int target = -1;
                if (self.animFrame2 == 0) {
                    // Attaches to creatures[params[0]] only from state 0; moving to state 3 stops
                    // it repositioning again.
                    if (self.params[0] != -1 && self.state == 0) {
                        Creature other = creatures[self.params[0]];
                        self.setPosition(other.posX, other.posY);
                        self.setState(3);
                    }
                    // A timer of 0 collects the item without contact.
                    if (self.overlapsSprite((Creature) player) || self.timer == 0) {
                        self.changeAnimation(2);
                        self.setState(1);
                        self.status = 4;
                        self.clearFlag(-2147483644);
                        // The power-up becomes active only if the player had none of it; the count
                        // still grows by 10 and slot 1 is set to 640.
                        if (player.powerUps[1][0] == 0) {
                            player.activePowerUp = 1;
                        }
                        if (GameCanvas.playMode == 0 && self.hasFlag(-2147483640)) {
                            GameCanvas.queueEvent(14, player.powerUps[1][0] == 0 ? 81 : 87, 0, 0, 0, 0, 34, 1);
                            GameCanvas.requestMenu(16);
                        }
                        target = 1;
                        player.powerUps[1][0] += 10;
                        player.powerUps[1][1] = 640;
                    }
                } else if (self.animFrame2 == 5) {
                    if (self.overlapsSprite((Creature) player)) {
                        target = 2;
                        player.activePowerUp = 2;
                        // Uses the activePowerUp just set, so this always adds to slot 2.
                        player.powerUps[player.activePowerUp][0] += 10;
                        player.powerUps[player.activePowerUp][1] = 640;
                        self.changeAnimation(2);
                        self.setState(1);
                        if (self.params[0] != -1) {
                            player.checkpointStart = creatures[self.params[0]];
                        }
                        if (self.params[1] != -1) {
                            player.checkpointEnd = creatures[self.params[1]];
                        }
                        self.status = 4;
                        self.clearFlag(-2147483644);
                        GameCanvas.queueEvent(14, 75, 0, 0, 0, 0, 34, 1);
                        GameCanvas.requestMenu(16);
                    }
                } else if (self.animFrame2 == 1) {
                    if (self.params[0] != -1 && self.state == 0) {
                        Creature other = creatures[self.params[0]];
                        self.setPosition(other.posX, other.posY - 20);
                        self.setState(3);
                    }
                    if (self.overlapsSprite((Creature) player) || self.timer == 0) {
                        // maxHealth rises by one per pickup, up to 6.
                        if (GameCanvas.maxHealth < 6) {
                            GameCanvas.maxHealth++;
                        }
                        self.changeAnimation(2);
                        self.setState(1);
                        self.status = 4;
                        self.clearFlag(-2147483644);
                        if (self.hasFlag(-2147483640)) {
                            GameCanvas.queueEvent(14, 172, 0, 0, 0, 0, 34, 1);
                            GameCanvas.requestMenu(16);
                        }
                    }
                } else if (self.animFrame2 == 3) {
                    // Counts down each tick; reaching 0 starts scene 8. Otherwise a player in
                    // animation 98 over this object starts level 2, and saveData[49] records
                    // whether the linked object's params[0] is 1.
                    self.timer--;
                    if (self.timer == 0) {
                        self.timer = 0;
                        GameCanvas.transitionDelay = 70;
                        GameCanvas.gameMode = 5;
                        GameCanvas.requestSceneWithArg(8, 1);
                    } else if (player.animFrame2 == 98 && self.overlapsSprite((Creature) player)) {
                        player.nextState = 54;
                        GameCanvas.startLevel(2, 0);
                        self.setState(2);
                        if (self.params[0] != -1) {
                            if (creatures[self.params[0]].params[0] == 1) {
                                GameCanvas.saveData[49] = 1;
                            } else {
                                GameCanvas.saveData[49] = 0;
                            }
                        }
                    }
                } else if (self.animFrame2 == 8) {
                    if (self.params[0] != -1 && self.state == 0) {
                        Creature other = creatures[self.params[0]];
                        self.setPosition(other.posX, other.posY);
                        self.setState(3);
                    }
                    if (self.overlapsSprite((Creature) player) || self.timer == 0) {
                        target = 8;
                        player.powerUps[8][0]++;
                        self.changeAnimation(2);
                        self.setState(1);
                        self.status = 4;
                        self.clearFlag(-2147483644);
                        if (self.hasFlag(-2147483640)) {
                            GameCanvas.queueEvent(14, 86, 0, 0, 0, 0, 34, 1);
                            GameCanvas.requestMenu(16);
                        }
                    }
                } else if (self.animFrame2 == 9) {
                    if (self.params[0] != -1 && self.state == 0) {
                        Creature other = creatures[self.params[0]];
                        self.setPosition(other.posX, other.posY);
                        self.setState(3);
                    }
                    if (self.overlapsSprite((Creature) player) || self.timer == 0) {
                        self.changeAnimation(2);
                        self.setState(1);
                        self.status = 4;
                        self.clearFlag(-2147483644);
                        if (player.powerUps[6][0] == 0) {
                            player.activePowerUp = 6;
                        }
                        if (GameCanvas.playMode == 0 && self.hasFlag(-2147483640)) {
                            GameCanvas.queueEvent(14, player.powerUps[6][0] == 0 ? 82 : 88, 0, 0, 0, 0, 34, 1);
                            GameCanvas.requestMenu(16);
                        }
                        target = 6;
                        player.powerUps[6][0] += 30;
                        player.powerUps[6][1] = 640;
                    }
                } else if (self.animFrame2 == 10) {
                    if (self.params[0] != -1 && self.state == 0) {
                        Creature other = creatures[self.params[0]];
                        self.setPosition(other.posX, other.posY);
                        self.setState(3);
                    }
                    if (self.overlapsSprite((Creature) player) || self.timer == 0) {
                        self.changeAnimation(2);
                        self.setState(1);
                        self.status = 4;
                        self.clearFlag(-2147483644);
                        if (player.powerUps[5][0] == 0) {
                            player.activePowerUp = 5;
                        }
                        if (GameCanvas.playMode == 0 && self.hasFlag(-2147483640)) {
                            GameCanvas.queueEvent(14, player.powerUps[5][0] == 0 ? 83 : 89, 0, 0, 0, 0, 34, 1);
                            GameCanvas.requestMenu(16);
                        }
                        target = 5;
                        player.powerUps[5][0] += 8;
                        player.powerUps[5][1] = 480;
                    }
                }
                // Counts are capped at 99, so 95 plus 10 becomes 99.
                if (target != -1 && player.powerUps[target][0] > 99) {
                    player.powerUps[target][0] = 99;
                }
                break;
            }
            case 2:
                // acted makes loadResource run once, on the first tick fadeState is 0.
                if (GameCanvas.fadeState == 0) {
                    if (!self.acted) {
                        GameCanvas.loadResource(Assets.levelResources[GameCanvas.levelIndex]);
                    }
                    self.acted = true;
                    self.changeAnimation(4);
                }
                break;
            }
            return;
        }
        case 75: {
            Creature self = this;
            switch (state) {
            case 0:
                if (self.overlapsSprite((Creature) player)) {
                    self.setState(1);
                    if (self.params[1] == 1) {
                        player.facingLeft = self.facingLeft;
                        player.changeAnimation(54);
                        player.settleMid();
                        self.arrived = true;
                        GameCanvas.focusObjectId = self.frameNo;
                        GameCanvas.startFocus();
                    }
                    self.acted = true;
                }
                break;
            case 2:
                if (self.isNear(self.targetX, self.targetY, 5)) {
                    self.slideX = 0;
                    self.dx = 0;
                    self.setState(3);
                } else {
                    for (int i = 0; i < Creature.spriteCount; i++) {
                        Creature other;
                        if ((other = Creature.sprites[i]).type == 67) {
                            if (self.overlapsSprite(other)) {
                                GameCanvas.queueEvent(21, 0, 0, 0, 0, 0, 1, 2);
                                int spriteIdx = GameCanvas.effects[21].pickFrame(1);
                                GameCanvas.queueEvent(19, 21, 1, other.posX - GameCanvas.cameraX2 + (other.edges[0] + other.edges[2]) / 2, other.posY - GameCanvas.cameraY2 + 8 + (other.edges[1] + other.edges[3]) / 2, 0, spriteIdx, 2);
                                other.notifyEvent(self, 4, 100);
                            }
                        } else if (other.type == 7 && self.overlapsSprite(other)) {
                            other.notifyEvent(self, 4, 100);
                        }
                    }
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 76: {
            Creature self = this;
            switch (state) {
            case -1:
                if (self.timer > 0) {
                    self.timer--;
                    self.setPosition(self.posX, self.posY - self.timer);
                    if (self.timer == 0) {
                        self.setState(0);
                    }
                }
                break;
            case 0:
                if (self.animFrame2 == 3 || self.animFrame2 == 4 || self.params[2] >= 0) {
                    // boostLevel is forced to 0 every tick and raised to 4 only while overlapping,
                    // so it drops on the tick the player leaves.
                    player.boostLevel = 0;
                    self.clearFlag(-2147483644);
                    if (self.overlapsSprite((Creature) player) || self.timer == 0) {
                        self.setFlag(-2147483644);
                        player.boostLevel = 4;
                    }
                } else if (self.animFrame2 == 0 || self.animFrame2 == 1) {
                    // Same grant rule as type 56: slot 0 set to 1, frameNo kept in slot 3, no
                    // second grant while one is held.
                    if (player.powerUps[4][0] == 0 && (self.overlapsSprite((Creature) player) || self.timer == 0)) {
                        if (self.hasFlag(-2147483640)) {
                            GameCanvas.queueEvent(14, 80, 0, 0, 0, 0, 34, 1);
                            GameCanvas.requestMenu(16);
                        }
                        player.powerUps[4][3] = self.frameNo;
                        player.powerUps[4][0] = 1;
                        self.changeAnimation(2);
                        self.setState(1);
                        self.acted = true;
                    } else if (player.powerUps[4][0] > 0) {
                        self.changeAnimation(2);
                        self.setState(1);
                        self.acted = true;
                    }
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 77: {
            Creature self = this;
            updateMotion();
            self.refreshHitbox();
            switch (self.state) {
            case 1:
                self.acted = true;
                self.applyVariant(self.counter);
                if (self.arrived) {
                    self.changeAnimation(3);
                    self.setState(2);
                    for (int i = 0; i < Creature.spriteCount; i++) {
                        Creature other;
                        if ((other = Creature.sprites[i]).type == 7 && other.isOnScreen(GameCanvas.cameraX2, GameCanvas.cameraY2)) {
                            other.onEvent(49, self.posX, self.posY, self.frameNo);
                        }
                    }
                }
                break;
            }
            return;
        }
        case 83:
            updateSpecial2();
            return;
        case 84: {
            Creature self = this;
            switch (state) {
            case 1:
                if (self.params[0] > 0) {
                    if (player.animFrame2 == 184 || player.animFrame2 == 98) {
                        GameCanvas.startLevel(self.params[0], self.params[1]);
                        self.setState(2);
                    }
                } else {
                    GameCanvas.queueEvent(6, self.posX - GameCanvas.cameraX2, self.posY - GameCanvas.cameraY2, 30, self.timer, 0, 1, 1);
                    self.timer--;
                    if (self.timer == 0) {
                        self.setState(2);
                    }
                }
                break;
            case 2:
                if (GameCanvas.fadeState == 0) {
                    // acted makes loadResource run once per object.
                    if (!self.acted) {
                        GameCanvas.loadResource(Assets.levelResources[GameCanvas.levelIndex]);
                    }
                    self.acted = true;
                } else {
                    self.changeAnimation(0);
                }
                break;
            }
            return;
        }
        case 85: {
            Creature self = this;
            switch (state) {
            case 1:
                break;
            case 2:
                if (self.arrived) {
                    self.changeAnimation(3);
                    self.acted = true;
                }
                break;
            }
            return;
        }
        case 86: {
            Creature self = this;
            switch (state) {
            case 0:
                if (self.isTriggered()) {
                    self.setState(2);
                }
                break;
            case 1:
                if (self.arrived) {
                    self.setState(0);
                }
                break;
            case 2:
                if (!self.isTriggered()) {
                    self.setState(1);
                }
                break;
            }
            return;
        }
        case 88:
            updateSpecial3();
            return;
        case 91:
            updateSpecial4();
            return;
        case 94:
            updateSpecial5();
            return;
        case 98: {
            Creature self = this;
            // Read before updateMotion so the player and riders receive the whole movement of this
            // tick.
            int oldX = this.fixedX;
            int oldY = self.fixedY;
            self.updateMotion();
            self.timer++;
            switch (self.state) {
            case 0:
                // Tiles are left alone while an event is running at step 0.
                if ((GameCanvas.eventStep >= 0 && GameCanvas.eventSlot >= 0 ? 1 : 0) != 0 && GameCanvas.eventStep == 0) {
                    break;
                }
                GameCanvas.fillTiles(self.posX - 64 + 3, self.posY - 32 - 3, 1, 4, (byte) 0);
                GameCanvas.fillTiles(self.posX - 64 + 3, self.posY - 32 - 3, 1, 4, (byte) 64);
                break;
            case 1:
                // Clears the 6-count column at the old place before moving; while moving it is
                // refilled with 64 at the new place, and on arrival a 4-count column 6 units
                // farther right replaces it.
                GameCanvas.fillTiles(self.posX - 64 - 3, self.posY - 32 - 3, 1, 6, (byte) 0);
                self.updateTracking();
                self.moveAndCollide();
                if (self.isNear(self.targetX, self.targetY, 5)) {
                    self.pathStep = 0;
                    self.setPosition(self.targetX, self.targetY);
                    GameCanvas.fillTiles(self.posX - 64 - 3, self.posY - 32 - 3, 1, 6, (byte) 0);
                    self.setState(0);
                    GameCanvas.fillTiles(self.posX - 64 + 3, self.posY - 32 - 3, 1, 4, (byte) 64);
                    // The player is shifted by the platform's last step before being detached;
                    // this shift does not check player.platform.
                    player.setFixedPosition(((Creature) player).fixedX + (self.fixedX - oldX), ((Creature) player).fixedY + (self.fixedY - oldY));
                    if (player.platform == self) {
                        player.platform = null;
                    }
                } else {
                    GameCanvas.fillTiles(self.posX - 64 - 3, self.posY - 32 - 3, 1, 6, (byte) 64);
                    if (player.platform == self) {
                        player.setFixedPosition(((Creature) player).fixedX + (self.fixedX - oldX), ((Creature) player).fixedY + (self.fixedY - oldY));
                    }
                    for (int i = 0; i < Creature.spriteCount; i++) {
                        Creature other;
                        if ((other = Creature.sprites[i]).type == 7 && ((Creature2) other).carrier == self) {
                            other.setFixedPosition(other.fixedX + (self.fixedX - oldX), other.fixedY + (self.fixedY - oldY));
                        }
                    }
                }
                break;
            }
            return;
        }
        case 100:
            updateSpecial6();
            return;
        case 101:
            updateSpecial7();
            return;
        case 102:
            updateSpecial8();
            return;
        case 117: {
            Creature self = this;
            // params[2] of 0 is stored as 1.
            if ((GameCanvas.levelParam = params[2]) == 0) {
                GameCanvas.levelParam = 1;
            }
            return;
        }
        case 118:
            updateSpecial9();
            return;
        case 119: {
            Creature self = this;
            // Opens the menu when the player is stunned and no menu is open, and either an event
            // runs with phase not 2 and this object on screen, or no event runs and the player is
            // inside bounds with facingLeft set or no meter shown.
            if (((GameCanvas.eventStep >= 0 && GameCanvas.eventSlot >= 0 ? 1 : 0) != 0 && GameCanvas.eventPhase != 2 && self.isOnScreen(GameCanvas.cameraX2, GameCanvas.cameraY2) || (GameCanvas.eventStep >= 0 && GameCanvas.eventSlot >= 0 ? 1 : 0) == 0 && player.isInsideBounds(self.bounds) && (self.facingLeft || !GameCanvas.hasMeter())) && !GameCanvas.inMenu2 && player.isStunned()) {
                self.acted = true;
                self.status = 4;
                self.clearFlag(-2147483644);
                GameCanvas.inMenu2 = true;
                GameCanvas.menuOwnerId = self.frameNo;
                GameCanvas.menuProgress = 0;
                // All five menu slots are cleared so no choice carries over from an earlier menu.
                for (int i = 0; i < 5; i++) {
                    GameCanvas.menuSlots[i] = 0;
                }
                GameCanvas.menuCursor = 0;
                GameCanvas.menuScroll = 0;
                GameCanvas.menuTimer = 0;
                GameCanvas.menuConfirmed = false;
                GameCanvas.menuCancelled = false;
                GameCanvas.menuScreen[0] = 94;
                GameCanvas.menuScreen[1] = 1;
            }
            return;
        }
        case 120: {
            Creature self = this;
            // In playMode 1 this combination removes the object at once.
            if (params[0] == 6 && GameCanvas.playMode == 1 && self.params[1] == 58) {
                self.reset();
                break;
            }
            if (self.state == 0) {
                self.setState(1);
                // Banner modes are set only on the first tick, when state moves from 0 to 1.
                if (self.params[0] == 2) {
                    GameCanvas.bannerMode = 3;
                } else if (self.params[0] == 6 && GameCanvas.saveData[51] == 0) {
                    GameCanvas.bannerMode = 1;
                    GameCanvas.bannerTimer = 0;
                }
            }
            if (self.params[0] != 2 && self.params[0] != 6) {
                // params[2] of 0 or -1 means no lifetime, so the object is never removed by the
                // timer.
                if (self.params[2] == 0 || self.params[2] == -1) {
                    break;
                }
                if (self.params[0] == 0 && self.params[6] != -1) {
                    Creature other;
                    if (!(other = creatures[self.params[6]]).canMove()) {
                        // A followed creature that can no longer move pushes timer past params[2],
                        // so the check below removes this object on the same tick.
                        self.timer = self.params[2] + 1;
                    }
                    self.setFlag(-2147483644);
                    self.posX = other.posX;
                    // Follows creatures[params[6]], kept 85 units above it.
                    self.posY = other.posY - 85;
                }
                // Post-increment: with timer starting at 0 and params[2] of 3, the comparison
                // first passes on the fifth call.
                if (self.timer++ > self.params[2]) {
                    self.reset();
                    GameCanvas.effects[20].stop();
                }
            } else {
                if (self.params[0] == 6 && GameCanvas.saveData[51] == 1) {
                    GameCanvas.bannerMode = 0;
                }
                // Banner objects end once bannerMode is back to 0.
                if (self.state == 1 && GameCanvas.bannerMode == 0) {
                    self.reset();
                    break;
                }
            }
            return;
        }
        }
    }
}
