import javax.microedition.lcdui.Image;

/**
 * The player: the one object of type 5 (Creature.load builds it). Creature.updateActive runs its
 * updateState after every other object (updateActiveInStage runs updateSequence instead while a
 * scripted stage moves it), and drawLayers draws it in the slot held in layer, 1 to 4.
 *
 * status is 0 free, 1 holding a block (grabbedObject), 2 dead. hitPoints is the health, so
 * isAlive() means alive; timer counts the ticks of immunity after a hit.
 */
class Game extends Creature {

    static boolean ready;
    static boolean forceRedraw;
    static boolean backgroundDirty;
    static boolean foregroundDirty;
    // Camera on the player; camera zones (type 4) apply only then.
    static boolean cameraFollow;
    static boolean cameraUnlocked;
    static boolean sequenceRunning;
    static boolean locked;
    static boolean vehicleMode;

    // The animations this class sets; the objects set others (lifts, traps, blocks, exits).
    private static final int STAND = 54;
    private static final int WALK = 51;
    private static final int AIR = 53;
    private static final int GRAB = 48;
    private static final int PUSH = 27;
    private static final int PULL = 30;
    private static final int KICK = 192;
    private static final int USE = 98;
    // Speeds and accelerations in 8.8 fixed point per tick.
    private static final int WALK_SPEED = 1536;
    private static final int PUSH_SPEED = 1024;
    private static final int JUMP_SPEED = 5120;
    private static final int GRAVITY = 1024;
    private static final int MAX_FALL = 6144;
    private static final int IMMUNE_TICKS = 30;
    // Draw slot between layers 50 and 30; slot 1 (behind layer 70) hides it from sweeps.
    private static final int SLOT = 3;

    int[][] primaryData;
    int[][] secondaryData;
    // Per kind: [0] count, [1] timer, [3] objectIndex of the object; powerUps[3][3] is the carried
    // object (type 55), -1 for none.
    int[][] powerUps = new int[10][4];
    int activePowerUp;
    boolean showMenu;
    boolean immune;
    Creature checkpointStart;
    Creature checkpointEnd;
    Creature grabbedObject;
    Creature platform;
    int boostLevel;
    // Ticks spent walking into a block; the tenth kicks it.
    int pushTicks;
    // 5 pressed while the held block moves: let go at its next tile edge.
    private boolean letGo;
    boolean hoverActive;
    boolean hoverFlip;
    Creature hoverTarget;
    int selection;
    Creature pendingTarget;
    // The kind of zone (type 3, animation 7 or 8) the player has entered, 0 for none.
    int zoneKind;
    Image iconImage;
    // Throwing angle in degrees.
    int throwAngle;
    // Set while a zone of animation 7 or 8 holds the player this tick.
    private boolean inZone;

    Game() {
        powerUps[3][3] = -1;
    }

    void updateState() {
        super.updateState();
        // This is where this tick's move starts; blockExit puts the player back here.
        targetX = posX;
        // A dead player gets no timer count, no control, no hitbox refresh and no camera update.
        if (status == 2) {
            return;
        }
        if (timer > 0) {
            timer--;
        }
        // This is recomputed from timer every tick. onCollide sets timer to 30, so the player is
        // immune for the next 30 ticks.
        immune = timer > 0;
        if (captured || !collidesWithTiles) {
            // Caught by a trap (type 50), which lifts the player through velocityY.
            velocityX = 0;
            accelerationY = 0;
            moveAndCollide();
        } else {
            control(grabbedObject);
        }
        refreshHitbox();
        followCamera();
        // This is cleared after every tick, so a zone must call holdInZone again each tick to keep
        // reset from ending the zone state.
        inZone = false;
    }

    // A scripted stage moves the player (GameCanvas.active); the camera still follows it.
    void updateSequence() {
        super.updateSequence();
        followCamera();
        inZone = false;
    }

    private void control(Creature block) {
        boolean ground = onGround();
        int dir = 0;
        boolean act = false;
        boolean jump = false;
        // Keys count only in the player's own animations, and not while a key-prompt object
        // (types 46/47) holds GameCanvas.promptOwner; any other animation plays out, then STAND.
        if (inControl()) {
            if (GameCanvas.promptOwner == -1) {
                // Right minus left: holding both gives 0, the same as holding neither.
                dir = (GameCanvas.isKeyActive(4) ? 1 : 0) - (GameCanvas.isKeyActive(3) ? 1 : 0);
                act = GameCanvas.isKeyDown(5);
                jump = GameCanvas.isKeyDown(1);
            }
        } else if (animationDone && nextAnimation == -1) {
            changeAnimation(STAND);
        }
        if (ground) {
            // Only downward speed is dropped on a floor; a jump set later this tick still takes
            // effect.
            if (velocityY > 0) {
                velocityY = 0;
            }
            accelerationY = 0;
        } else {
            accelerationY = GRAVITY;
            // 6144 in 8.8 fixed point caps the fall at 24 pixels per tick.
            if (velocityY > MAX_FALL) {
                velocityY = MAX_FALL;
            }
        }
        // This is the side the block is on, seen from the player: -1 when it is to the left, else
        // 1 (also with no block).
        int side = block != null && block.posX < posX ? -1 : 1;
        // Beside a block (type 67) on the player's own floor, facing it.
        boolean touching = block != null && block.posY - posY < 32 && block.isBlockingPlayer(2);
        if (status == 1) {
            // The block's x must not sit on the last pixel (31) of its 32-pixel tile column.
            boolean moving = touching && block.status == 2 && velocityX != 0 && (block.posX & 31) != 31;
            // Once 5 is pressed, letGo stays set until the player lets go.
            letGo |= act;
            if (moving && (dir == 0 || letGo)) {
                // A block on the move goes on to the next tile edge, where it marks its tiles; a
                // let-go waits for it there.
                dir = velocityX > 0 ? 1 : -1;
            }
            // This reads as !touching || (letGo && !moving) || !ground. Any one of them ends the
            // hold.
            if (!touching || letGo && !moving || !ground) {
                // Let go: the block registers again (Creature, type 67, state 0).
                status = 0;
                dir = 0;
                letGo = false;
                grabbedObject = null;
            } else {
                // Only pushing checks the tiles past the block; pulling moves without that check.
                if (dir == side && !canPush(block, side)) {
                    dir = 0;
                }
                if (dir != 0 && block.status != 2) {
                    // The block lifts its tiles; one left with no floor falls and lets go.
                    block.setStatus(2);
                    if (grabbedObject == null) {
                        status = 0;
                        dir = 0;
                    }
                }
                // Set before moving: PUSH and PULL keep the facing moveAndCollide would turn.
                if (status == 1 && inControl()) {
                    changeAnimation(dir == 0 ? GRAB : dir == side ? PUSH : PULL);
                }
            }
        } else if (act && ground && touching) {
            status = 1;
            facingLeft = side < 0;
            dir = 0;
            changeAnimation(GRAB);
        } else if (act && powerUps[3][0] > 0 && powerUps[3][3] >= 0) {
            throwHeld();
        } else if (act && ground) {
            // Exits (type 84) and puzzle objects (type 72) wait for this animation.
            changeAnimation(USE);
            nextAnimation = STAND;
            dir = 0;
        } else if (jump && ground) {
            velocityY = -JUMP_SPEED;
            accelerationY = GRAVITY;
        }
        // This needs 10 ticks in a row of walking into the block while free-handed; any other tick
        // restarts the count.
        if (status == 0 && ground && touching && dir == side) {
            // The block (status 1) slides away on seeing KICK.
            if (++pushTicks >= 10) {
                pushTicks = 0;
                changeAnimation(KICK);
                nextAnimation = STAND;
                dir = 0;
            }
        } else {
            pushTicks = 0;
        }
        // 1536 is 6 pixels per tick walking, and 1024 is 4 pixels per tick while holding a block.
        velocityX = dir * (status == 1 ? PUSH_SPEED : WALK_SPEED);
        int oldX = fixedX;
        moveAndCollide();
        // A rising player stops when either top corner has a solid tile 2 pixels above its box.
        if (velocityY < 0 && ((tileAhead(frameBox[0], frameBox[1] - 2, true) | tileAhead(frameBox[2], frameBox[1] - 2, true)) & ~63) != 0) {
            velocityY = 0;
        }
        if (status == 1) {
            // The held block moves only as far as the player actually moved. A player stopped by a
            // wall stops pushing and pulling too.
            if (fixedX != oldX) {
                block.setFixedPosition(block.fixedX + fixedX - oldX, block.fixedY);
            } else {
                velocityX = 0;
            }
        }
        if (powerUps[3][0] > 0 && powerUps[3][3] >= 0) {
            // The carried object goes along at head height.
            objects[powerUps[3][3]].setPosition(posX, posY + frameBox[1]);
        }
        // Ground and platform are taken again after the move, so the animation and the ride match
        // the new position.
        ground = onGround();
        platform = ground ? findPlatform() : null;
        if (status == 0 && inControl()) {
            changeAnimation(!ground ? AIR : velocityX != 0 ? WALK : STAND);
        }
    }

    private boolean inControl() {
        // These are the only animations in which keys are read. USE and KICK play out to their
        // nextAnimation first.
        return animation == STAND || animation == WALK || animation == AIR || animation == GRAB || animation == PUSH || animation == PULL;
    }

    // Solid tile (bits above the low six) under either bottom corner, or the top of a tile 2 with
    // room above, as moveAndCollide lands on them.
    private boolean onGround() {
        int y = frameBox[3] + 1;
        if (((tileAhead(frameBox[0], y, true) | tileAhead(frameBox[2], y, true)) & ~63) != 0
                || tileAhead(0, y, true) == 2 && tileAhead(0, y - 32, true) == 0) {
            return true;
        }
        // A block moving on its path (type 67, status 6) carries the player through rideBlock.
        return grabbedObject != null && grabbedObject.status == 6 && grabbedObject.isBlockingPlayer(1);
    }

    // The tile column a block (64 by 64, origin at its bottom middle) moves into must be free.
    private static boolean canPush(Creature block, int side) {
        // This samples the column just past the block's edge at 8 and 56 pixels above its bottom,
        // one point in each of the two 32-pixel tiles of its height.
        int x = block.posX + (side > 0 ? 33 : -32);
        return ((GameCanvas.getTileType(x, block.posY - 8) | GameCanvas.getTileType(x, block.posY - 56)) & ~63) == 0;
    }

    // A moving platform (type 98) holds its top as a row of tiles 35 above its origin, from 67 to
    // its left; the player on that row rides it.
    private Creature findPlatform() {
        // This is the tile row just below the player's feet.
        int row = (posY + frameBox[3] + 1) / 32;
        for (int i = 0; i < activeCount; i++) {
            Creature c = activeObjects[i];
            // The player's x must be strictly between the platform's posX - 68 and posX + 126. The
            // first match wins.
            if (c.type == 98 && (c.posY - 35) / 32 == row && posX > c.posX - 68 && posX < c.posX + 126) {
                return c;
            }
        }
        return null;
    }

    // The carried object is set down just ahead (or on the player against a wall) and launched
    // up and forward by Creature's held-object helpers.
    private void throwHeld() {
        int y = posY + (frameBox[1] + frameBox[3]) / 2;
        // The throwing angle is 315 degrees.
        throwAngle = 315;
        // The object is tried ahead of the player first, and on the player only if that place
        // fails.
        if (placeHeldAt(posX + signedByDirection(frameBox[2] + 8), y) || placeHeldAt(posX, y)) {
            releaseHeld();
            // The carried count is cleared only when one of the placements succeeded; otherwise
            // the object stays held.
            powerUps[3][0] = 0;
        }
    }

    // The view centres on cameraCenterX/cameraCenterY (GameCanvas.updateCamera): on the player while
    // cameraFollow is set, else on the focus an event's viewpoint (type 2) moves.
    private void followCamera() {
        GameCanvas.cameraCenterX = cameraFollow ? posX : GameCanvas.focusX;
        GameCanvas.cameraCenterY = cameraFollow ? posY + (frameBox[1] + frameBox[3]) / 2 : GameCanvas.focusY;
    }

    // Each hit costs damage / 100 health, at least 1 (100 and 110 cost 1, a guard's 10000
    // kills); the player is then immune for a while. No health left: game over (gameMode 3,
    // whose first frame, with cursorIndex 0, plays animation 56).
    void onCollide(Creature cr, int animId, int damage) {
        if (immune || status == 2) {
            return;
        }
        // A damage of 250 costs 2 and a damage of 50 costs 1; integer division drops the rest.
        hitPoints -= damage >= 100 ? damage / 100 : 1;
        if (hitPoints > 0) {
            timer = IMMUNE_TICKS;
            immune = true;
            return;
        }
        // Health is clamped so it never shows below 0.
        hitPoints = 0;
        status = 2;
        velocityX = 0;
        immune = false;
        GameCanvas.cursorIndex = 0;
        GameCanvas.gameMode = 3;
    }

    // Level start (GameCanvas, after the first save): full health, drawn, camera on the player.
    final void initialize() {
        // maxHealth is the health cap; health pickups (type 72) raise it by one up to 6.
        if (GameCanvas.maxHealth < 3) {
            // This raises the cap to at least 3; a higher cap is kept.
            GameCanvas.maxHealth = 3;
        }
        hitPoints = GameCanvas.maxHealth;
        // The draw flag (0x80000008).
        flags |= 8;
        cameraFollow = true;
        restart();
    }

    // restoreAll. The level's first save comes before initialize, so a player restored without
    // health gets it back; a checkpoint saves no carried object (isReady).
    int restore() {
        int n = super.restore();
        // Restored health of 0 or less becomes the current cap.
        if (hitPoints <= 0) {
            hitPoints = GameCanvas.maxHealth;
        }
        restart();
        return n;
    }

    /**
     * This clears every transient state (hold, capture, immunity, carried object, speeds, zone)
     * and puts the player back in draw slot 3.
     */
    private void restart() {
        status = 0;
        captured = false;
        collidesWithTiles = true;
        immune = false;
        timer = 0;
        grabbedObject = null;
        platform = null;
        pushTicks = 0;
        letGo = false;
        powerUps[3][0] = 0;
        powerUps[3][3] = -1;
        velocityX = 0;
        velocityY = 0;
        accelerationX = 0;
        accelerationY = 0;
        zoneKind = 0;
        layer = SLOT;
        changeAnimation(STAND);
        settleMid();
        refreshHitbox();
        followCamera();
    }

    // Zones of animation 7/8 (type 3) call this while the player is outside them, and
    // restoreAll after restoring: the zone state ends, unless a zone holds the player this tick.
    final void reset() {
        // Zone state ends only when no zone called holdInZone during this tick.
        if (!inZone) {
            zoneKind = 0;
            layer = SLOT;
        }
        followCamera();
    }

    // Asked by a zone of animation 7/8 holding the player: false until it has been entered.
    final boolean holdInZone() {
        inZone = true;
        return zoneKind != 0;
    }

    // 1 for a zone of animation 7, 2 for 8 (whose mirrored form also puts the player in slot 1).
    // The type 70 conditions 8 and 9 test it.
    final void enterZone(int kind) {
        zoneKind = kind;
    }

    // The zones of animation 6 (type 3) call this while the player is outside. Nothing to undo:
    // blockExit only moves the player back.
    final void leaveArea() {
    }

    // A zone of animation 6 not to be passed yet: back to where the last move started.
    final void blockExit() {
        // This uses the x stored at the start of updateState, so the whole of this tick's
        // horizontal move is undone.
        setPosition(targetX, posY);
        velocityX = 0;
    }

    // Something the zone of animation 6 waits for: a creature the player moves along.
    final boolean hasPending() {
        return hoverTarget != null;
    }

    // A checkpoint (type 3, animation 1) saves only a living player standing free-handed.
    final boolean isReady() {
        return isAlive() && status == 0 && !captured && powerUps[3][0] == 0 && onGround();
    }

    // Event triggers (type 2) start only for a free player standing on a floor.
    final boolean canInteract() {
        return status == 0 && !captured && onGround();
    }

    // The player's position (its feet) inside a [left, top, right, bottom] rect, edges included.
    final boolean isWithin(int[] rect) {
        // All four edges count as inside.
        return posX >= rect[0] && posX <= rect[2] && posY >= rect[1] && posY <= rect[3];
    }

    // The player queues no scripted steps: at the end of its sequence finishAction settles it.
    final boolean hasMoreSteps() {
        return false;
    }

    final void advanceStep() {
    }

    // A block (type 67) the player touches registers itself.
    final void registerObject(Creature block) {
        grabbedObject = block;
    }

    // A block moving on its path with the player on it takes the player along by its own step.
    final void rideBlock(Creature block) {
        grabbedObject = block;
        setFixedPosition(fixedX + block.velocityX, fixedY + block.velocityY);
    }
}
