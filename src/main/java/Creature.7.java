class Creature {
    int tag;
    private boolean flag;
    static int count;
    static Creature[] all;
    static Creature[] active;
    static int activeCount;
    static int pending;
    private static Creature[] pool;
    private static int tempCount;
    private static int tempIndex;
    private static Creature[] spare;
    private static int spareIndex;
    private static int spareTotal;
    static Player player;
    private static int defaultLimit = 9;
    int id;
    int type;
    int param;
    private int spareValue;
    int anim;
    int frame;
    int nextAnim;
    int posX;
    int homeX;
    int posY;
    int homeY;
    int[] hitBox = new int[4];
    int[] links;
    int state;
    int speedX;
    int speedY;
    int accelX;
    int accelY;
    int health;
    boolean facingLeft;
    private int spareTimer;
    int[] drawBox = new int[4];
    int[] saveData;
    private int[] work;
    boolean defeated;
    int counter;
    int offset;
    boolean animDone;
    boolean enabled = true;
    int mode;
    int modeParam;
    boolean swingForward;
    int pivotX;
    int pivotY;
    int timer;
    private int delay;
    int animState;
    int animTick;
    int[] box = new int[4];
    int[] area = new int[4];
    private int altTimer;
    private int altState;
    private static int[][] frameGroups = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
    private int slide;
    boolean pathPaused = false;
    int path = -1;
    int pathNode = -1;
    int targetX;
    int targetY;
    private int pathWait;
    int pathAction = -1;
    private int pathParam;
    boolean pathEnded;
    boolean pathStarted = false;

    /**
     * Fills saveData in a fixed order that load() reads back by index: 14 shared slots, then 2
     * more for type 70 or 7 more for other types. Returns the number of slots used (16 or 21), so
     * saveData must hold at least that many.
     */
    int save() {
        int i = 0;
        saveData[i++] = animState;
        saveData[i++] = animTick;
        saveData[i++] = param;
        saveData[i++] = facingLeft ? 1 : 0;
        saveData[i++] = posX;
        saveData[i++] = posY;
        saveData[i++] = state;
        saveData[i++] = mode;
        saveData[i++] = path;
        saveData[i++] = pathNode;
        // bit 1: path started, bit 0: path ended
        saveData[i++] = ((pathStarted ? 1 : 0) << 1) + (pathEnded ? 1 : 0);
        saveData[i++] = health;
        saveData[i++] = defeated ? 1 : 0;
        saveData[i++] = timer;
        // Type 70 keeps altTimer and altState in slots 14 and 15, where other types keep their
        // motion fields.
        switch (type) {
            case 70:
                saveData[i++] = altTimer;
                saveData[i++] = altState;
                break;
            default:
                saveData[i++] = speedX;
                saveData[i++] = speedY;
                saveData[i++] = accelX;
                saveData[i++] = accelY;
                saveData[i++] = counter;
                saveData[i++] = nextAnim;
                saveData[i++] = enabled ? 1 : 0;
                break;
        }
        return i;
    }

    /**
     * Reloads every creature from its saveData, then puts the camera back on the first start point
     * and rebuilds the active list.
     */
    static void restoreAll() {
        Player.locked = false;
        GameCanvas.resetScene();
        GameCanvas.resetInput();
        if (GameCanvas.eventStep >= 0 && GameCanvas.event >= 0) {
            GameCanvas.resumeEvent(true);
        }
        for (int i = 0; i < count; i++) {
            all[i].load();
        }
        Player.cameraFollow = true;
        // Same camera target that updateViewpoint sets for anim 1.
        int cameraX = GameCanvas.startX[0] - 640;
        int cameraY = GameCanvas.startY[0] - 352;
        GameCanvas.cameraMode = 0;
        GameCanvas.cameraTargetX = cameraX;
        GameCanvas.cameraTargetY = cameraY;
        GameCanvas.cameraSpeedX = 0;
        GameCanvas.cameraSpeedY = 0;
        GameCanvas.selected = -1;
        GameCanvas.scroll = 0;
        GameCanvas.paused = false;
        resetObjects();
        player.reset();
        GameCanvas.updateCamera(false);
        cull(GameCanvas.cameraX, GameCanvas.cameraY);
        updateActive();
        cull(GameCanvas.cameraX, GameCanvas.cameraY);
        updateActive();
        GameCanvas.setScreen(7);
        GameCanvas.screenMode = 1;
    }

    /**
     * Reads the slots in the order save() writes them and returns the same count: 16 for type 70,
     * 21 for every other type.
     */
    int load() {
        GameCanvas.restored = true;
        int savedAnim = saveData[0];
        int savedTick = saveData[1];
        param = saveData[2];
        facingLeft = saveData[3] == 1;
        posX = saveData[4];
        posY = saveData[5];
        // Position is applied before setMode and loadNode run.
        setPosition(posX, posY);
        state = saveData[6];
        mode = saveData[7];
        setMode(mode);
        path = saveData[8];
        pathNode = saveData[9];
        int pathFlags = saveData[10];
        // Unpacks the two path bits the way save() packed them.
        pathStarted = (pathFlags & 2) != 0;
        pathEnded = (pathFlags & 1) != 0;
        if (path != -1) {
            loadNode(pathNode);
        }
        health = saveData[11];
        defeated = saveData[12] == 1;
        timer = saveData[13];
        setAnim(savedAnim);
        // Assigned after setAnim so that the saved tick is the value kept.
        animTick = savedTick;
        switch (type) {
            case 67:
                // Type 67 runs initSpecial and then goes on to read the 21-slot motion fields like
                // the default case.
                initSpecial();
                break;
            case 70:
                altTimer = saveData[14];
                altState = saveData[15];
                return 16;
            default:
                break;
        }
        speedX = saveData[14];
        speedY = saveData[15];
        accelX = saveData[16];
        accelY = saveData[17];
        counter = saveData[18];
        nextAnim = saveData[19];
        enabled = saveData[20] == 1;
        return 21;
    }

    /**
     * Uses the frame group of the current anim: groups 0 and 3 write one tile value and group 1
     * another, in a row 3 cells wide.
     */
    private void markTiles() {
        switch (groupOf(anim, frameGroups)) {
            case 0:
            case 3:
                GameCanvas.setTiles(posX - 1, posY - 96 + 2, 3, 1, (byte) -127);
                return;
            case 1:
                GameCanvas.setTiles(posX - 1, posY - 96 + 2, 3, 1, (byte) -4);
                break;
            default:
                break;
        }
    }

    private void updateHazard() {
        markTiles();
        // Only frames in group 3 advance the frame and can hurt the player.
        if (groupOf(anim, frameGroups) == 3) {
            updateFrame();
            if (hits(player)) {
                player.hurt(this, 29, 110);
            }
        }
    }

    private void checkTrigger() {
        if (player.overlaps(hitBox) && player.isActive() && player.canInteract()) {
            startEvent();
        }
    }

    final void startEvent() {
        GameCanvas.event = GameCanvas.eventFor(id);
        GameCanvas.eventOwner = id;
        GameCanvas.eventStep = 0;
        GameCanvas.beginEvent();
        // Sets state 4 after the event begins.
        state = 4;
        setFlags(-2147483644);
    }

    private void updateViewpoint() {
        int shakeX = 0;
        int shakeY = 0;
        // Shake flips between +6 and -6 on every frame: anim 5 shakes on x and anim 6 shakes on y.
        if (anim == 5) {
            if (GameCanvas.frameCount % 2 > 0) {
                shakeX = 6;
            } else {
                shakeX = -6;
            }
        } else if (anim == 6) {
            if (GameCanvas.frameCount % 2 > 0) {
                shakeY = 6;
            } else {
                shakeY = -6;
            }
        }
        switch (anim) {
            case 0:
            case 7:
                Player.cameraFollow = true;
                slide = 0;
                break;
            case 1: {
                Player.cameraFollow = false;
                slide = 0;
                int cameraX = GameCanvas.startX[0] - 640;
                int cameraY = GameCanvas.startY[0] - 352;
                GameCanvas.cameraMode = 0;
                GameCanvas.cameraTargetX = cameraX;
                GameCanvas.cameraTargetY = cameraY;
                GameCanvas.cameraSpeedX = 0;
                GameCanvas.cameraSpeedY = 0;
                break;
            }
            case 2:
                // slide stays within 0..26. Anim 2 eases it down, anim 3 eases it up, and anims 4
                // to 6 jump straight to 26.
                slide--;
                if (slide < 0) {
                    slide = 0;
                }
                break;
            case 3:
                slide++;
                if (slide > 26) {
                    slide = 26;
                }
                break;
            case 4:
            case 5:
            case 6:
                slide = 26;
                break;
            default:
                break;
        }
        GameCanvas.focusX = posX + shakeX;
        GameCanvas.focusY = posY + shakeY;
        // notice only moves from 0 to 1 here and is never set back.
        if (links[1] == 1 && GameCanvas.notice == 0) {
            GameCanvas.notice = 1;
        }
    }

    private void updateSwing() {
        switch (mode) {
            case 0:
                return;
            case 1: {
                // Pendulum of radius 200 around (pivotX, pivotY - 200), so its lowest point is the
                // pivot itself. The amplitude is 80*health/200: health 200 gives 80 and health 100
                // gives 40. The shift applies to the whole product, e.g. 80*200/200*128 >> 8 = 40.
                int swingX = 80 * health / 200 * GameCanvas.sin(10 * timer, true) >> 8;
                if (links[0] == 1) {
                    int nextX = 80 * health / 200 * GameCanvas.sin(10 * (timer + 1), true) >> 8;
                    // lose amplitude each time the swing passes the centre
                    if (nextX * swingX <= 0) {
                        health--;
                    }
                    // When health runs out, toggleSwing drops mode to 0 and puts the creature back
                    // on the pivot.
                    if (health <= 0) {
                        swingX = 0;
                        toggleSwing();
                    }
                }
                // 40000 is the radius squared. For swingX 40, swingY = sqrt(38400) = 195, so the y
                // position is pivotY - 5.
                int swingY = GameCanvas.sqrt(40000 - swingX * swingX);
                setPosition(pivotX + swingX, pivotY - 200 + swingY);
                if (swingForward) {
                    timer++;
                    return;
                }
                timer--;
                break;
            }
            default:
                break;
        }
    }

    final void startSwing(boolean forward) {
        timer = 0;
        this.swingForward = forward;
    }

    final void toggleSwing() {
        switch (mode) {
            case 0:
                mode = 1;
                // Restarting a swing always begins with health 200, which is full amplitude.
                health = 200;
                return;
            case 1:
                mode = 0;
                setPosition(pivotX, pivotY);
                speedX = 0;
                accelY = 0;
                speedY = 0;
                accelX = 0;
                break;
            default:
                break;
        }
    }

    private void updateLift() {
        GameCanvas.setTiles(posX - 16, posY, 1, 1, (byte) -125);
        switch (mode) {
            case 0:
                GameCanvas.setTiles(posX - 16, posY, 1, 1, (byte) -125);
                if (touches((Creature) player) && ((Creature) player).posX > area[0]
                        && ((Creature) player).posX < area[2]) {
                    setAnim(1);
                    mode = 1;
                    timer = 0;
                    return;
                }
                break;
            case 1:
                if (touches((Creature) player) && ((Creature) player).posX > area[0]
                        && ((Creature) player).posX < area[2]) {
                    // The player has to stay on the lift for 13 frames in a row. Stepping off in
                    // mode 1 sends it back to mode 0 with the timer cleared.
                    timer++;
                    if (timer > 12) {
                        setAnim(2);
                        nextAnim = 3;
                        mode = 3;
                        int left = posX - 16;
                        // Snaps to the 32-pixel grid and then moves two cells right. For posX 100:
                        // left 84, which snaps to 64, so destX is 128.
                        int destX = left - left % 32;
                        destX += 64;
                        boolean above = ((Creature) player).posY <= posY;
                        player.timer = 0;
                        int destY = ((Creature) player).posY;
                        if (above) {
                            int top = posY - posY % 32;
                            player.setAnim(82);
                            // A player at or above the lift is placed on the top of its 32-pixel
                            // row, allowing for the box offset.
                            destY = top - (player.box[1] - 4);
                        }
                        player.setAnim(148);
                        player.setPosition(destX, destY);
                        player.nextAnim = 149;
                        return;
                    }
                    break;
                }
                setAnim(0);
                mode = 0;
                timer = 0;
                return;
            case 3:
                GameCanvas.setTiles(posX - 16, posY, 1, 1, (byte) -3);
                break;
            default:
                break;
        }
    }

    /**
     * Runs at speed 3600 toward the player. Returns true and stops once within 18 pixels or after
     * passing the player, which is when speedX points away from the offset. work[0] is cleared on
     * return.
     */
    private boolean chasePlayer() {
        if (((Creature) player).posX > posX) {
            speedX = 3600;
        } else {
            speedX = -3600;
        }
        setAnim(2);
        if (Math.abs(((Creature) player).posX - posX) >= 18 && speedX * (((Creature) player).posX - posX) > 0) {
            return false;
        }
        speedX = 0;
        work[0] = 0;
        return true;
    }

    private void updateBoss() {
        // A boss with no first link does nothing at all, not even drawing its bar.
        if (links[0] == -1) {
            return;
        }
        // Switches to mode 4 only once, so the defeat sequence is not restarted every frame.
        if (health <= 0 && mode != 4) {
            setMode(4);
        }
        switch (mode) {
            case 0:
                setMode(1);
                break;
            case 1:
                if (work[0] != 0) {
                    if (chasePlayer()) {
                        setAnim(7);
                        nextAnim = 8;
                    }
                    break;
                }
                if (anim == 8) {
                    setMode(2);
                }
                break;
            case 2: {
                timer++;
                // A player 320 or more pixels away starts a new chase.
                if (Math.abs(((Creature) player).posX - posX) >= 320) {
                    work[0] = 1;
                }
                if (work[0] != 0) {
                    if (chasePlayer()) {
                        setAnim(7);
                        nextAnim = 8;
                    }
                } else if (anim == 8 && work[1] == 1) {
                    setMode(3);
                }
                for (int i = 0; i < 3; i++) {
                    // launch the linked shots one after another
                    if (links[i] != -1 && timer == 24 * (i + 1)) {
                        Creature shot = all[links[i]];
                        shot.setPosition(posX, posY);
                        shot.targetX = ((Creature) player).posX;
                        shot.targetY = ((Creature) player).posY;
                        shot.setMode(1);
                        if (i == 2) {
                            work[1] = 1;
                        }
                    }
                    if (work[1] != 1) {
                        GameCanvas.drawEffect(18, 7, 14, timer % 24, ((Creature) player).posX - GameCanvas.cameraX,
                                ((Creature) player).posY - GameCanvas.cameraY + 8 - 15, 0, 1, 2);
                    }
                }
                break;
            }
            case 3:
                timer++;
                if (timer > 50) {
                    setMode(0);
                }
                break;
            case 4:
                timer++;
                if (animDone) {
                    counter = 0;
                    defeated = true;
                    setFlags(-2147483644);
                    clearFlags(-2147483646);
                    setFlags(-2147483640);
                    break;
                }
                GameCanvas.playSound(15, 1, GameCanvas.random(0, 100) < 50);
                break;
            default:
                break;
        }
        move();
        if (mode != 4 && links[0] != -1) {
            // The bar is full at health 110, e.g. 55 shows 50.
            GameCanvas.drawBar(6, 586, 125, 100, health * 100 / 110, 1, 1, 1);
        }
    }

    private void updateFlyer() {
        advanceFrame();
        // Modes 1, 3 and any unlisted mode leave the labelled block, so they skip the trail,
        // collision and movement. Modes 2 and 4 run them.
        update: {
            switch (mode) {
                case 1:
                    if (animDone) {
                        setMode(2);
                    }
                    break update;
                case 2:
                    break;
                case 3:
                    timer++;
                    if (timer > 5) {
                        setMode(0);
                    }
                    break update;
                case 4:
                    // Counts as arrived when within 5 pixels on both axes, or once moving away
                    // from the target on either axis.
                    if (Math.abs(this.posX - targetX) < 5 && Math.abs(this.posY - targetY) < 5
                            || speedX * (targetX - this.posX) < 0 || speedY * (targetY - this.posY) < 0) {
                        setPosition(targetX, targetY);
                        // Arriving inside the view (32 pixels of margin on x) ends in mode 3.
                        // Anywhere else it ends in mode 0.
                        if (this.posX >= GameCanvas.cameraX - 32 && this.posX <= GameCanvas.cameraX + 640 + 32
                                && this.posY >= GameCanvas.cameraY && this.posY <= GameCanvas.cameraY + 352) {
                            setMode(3);
                            break;
                        }
                        setMode(0);
                    }
                    break;
                default:
                    break update;
            }
            // trail: four slots of (age, x, y); the oldest slot takes the current position
            int slot = 0;
            for (int i = 1; i < 4; i++) {
                if (work[i * 3] > work[slot * 3]) {
                    slot = i;
                }
            }
            // A new slot starts at age -1, so it is not drawn this frame and is drawn as age 0 on
            // the next. Slots that reach age 4 stop drawing and stop aging.
            work[slot * 3] = -1;
            work[slot * 3 + 1] = this.posX;
            work[slot * 3 + 2] = this.posY;
            for (int i = 0; i < 4; i++) {
                if (work[i * 3] < 4) {
                    if (work[i * 3] != -1) {
                        GameCanvas.drawEffect(18, 7, 1, work[i * 3], work[i * 3 + 1] - GameCanvas.cameraX,
                                work[i * 3 + 2] - GameCanvas.cameraY + 8, 0, 1, 2);
                    }
                    work[i * 3]++;
                }
            }
            // Any tile bits above the low six block the flyer and end in mode 3.
            if (speedX != 0 && (tileAt(box[2] + 1, (box[1] + box[3]) / 2, true) & ~0x3f) != 0) {
                setMode(3);
            } else if ((tileAt(box[2] + 1, box[1], true) & ~0x3f) != 0) {
                setMode(3);
            } else if ((tileAt(box[2] + 1, box[3], true) & ~0x3f) != 0) {
                setMode(3);
            }
            if (speedY > 0 && (tileAt(0, box[3] + 1, true) & ~0x3f) != 0) {
                setMode(3);
            } else if (speedY < 0 && (tileAt(0, box[1] - 2, true) & ~0x3f) != 0) {
                setMode(3);
            }
            // Only a flyer linked to the player is stopped by type 101 or by an active type 7.
            if (all[links[0]] == player) {
                for (int i = 0; i < activeCount; i++) {
                    Creature other;
                    if ((other = active[i]).touches(this)) {
                        if (other.type == 101) {
                            setMode(3);
                        } else if (other.type == 7 && other.isActive()) {
                            setMode(3);
                        }
                    }
                }
            }
            int oldX = this.posX;
            int oldY = this.posY;
            move();
            if (links[0] != -1 && all[links[0]].type == 101) {
                // weave sideways along the way to the target
                int range = targetY - work[13];
                int travelled = this.posY - work[13];
                // Maps progress toward targetY onto 0..360 degrees. For a range of 200 and 50
                // travelled, the angle is 90.
                int angle = travelled * 360 / range;
                int wave = work[14] * (GameCanvas.sin(angle, true) * work[15] >> 8);
                setPosition(this.posX + wave, this.posY);
                setAnim(directionAnim(this.posX - oldX, this.posY - oldY));
                if (this.posX - oldX > 0) {
                    facingLeft = false;
                } else if (this.posX - oldX < 0) {
                    facingLeft = true;
                }
            }
        }
        if ((mode == 1 || mode == 2) && all[links[0]].type == 101) {
            GameCanvas.drawEffect(18, 7, 15, GameCanvas.frameCount % 2, targetX - GameCanvas.cameraX,
                    targetY - GameCanvas.cameraY + 8 - 15, 0, 1, 2);
        }
    }

    /**
     * ratio is |4*dx/dy| in integer steps and maps 0..3 to anims 2..5, with anything larger also
     * giving 5. For dx 3 and dy 8: 12/8 = 1, so anim 3. When dy is 0 the current anim is kept.
     */
    private int directionAnim(int dx, int dy) {
        if (dy == 0) {
            return anim;
        }
        int result = 5;
        int ratio = Math.abs((dx << 2) / dy);
        for (int i = 0; i < 4; i++) {
            if (ratio <= i) {
                result = i + 2;
                break;
            }
        }
        return result;
    }

    /**
     * Clears all path state first, so a link of -1 leaves path at -1 and followPath then does
     * nothing.
     */
    final void startPath(int i) {
        pathPaused = false;
        path = -1;
        pathNode = -1;
        pathEnded = false;
        pathStarted = false;
        pathAction = -1;
        if (links[i] != -1) {
            path = links[i];
            pathNode = 0;
            loadNode(pathNode);
            pathEnded = false;
        }
    }

    // a path node is 8 bytes: x and y as shorts, then action, wait, -, param
    final void loadNode(int node) {
        byte[] data = GameCanvas.paths[path];
        // The target comes from the next node, while action, wait and param come from this node.
        // With no next node the old target is kept.
        int nodeOffset = node << 3;
        int next;
        if ((next = nextNode()) != -1) {
            int nextOffset = next << 3;
            targetX = (short) (data[nextOffset] << 8 | data[nextOffset + 1] & 0xff);
            targetY = (short) (data[nextOffset + 2] << 8 | data[nextOffset + 3] & 0xff);
        }
        // Action and wait are read unsigned (0..255), and param is read as a signed byte.
        pathAction = (short) (data[nodeOffset + 4] & 0xff);
        pathWait = (short) (data[nodeOffset + 5] & 0xff);
        pathParam = data[nodeOffset + 7];
    }

    /**
     * Also true once motion points away from the target on either axis, so a fast mover that
     * overshoots still counts as arrived.
     */
    final boolean reachedTarget(int range) {
        if (speedX * (targetX - posX) < 0) {
            return true;
        }
        if (speedY * (targetY - posY) < 0) {
            return true;
        }
        if (isNear(targetX, targetY, range)) {
            return true;
        }
        return false;
    }

    final void followPath() {
        if (pathPaused) {
            return;
        }
        if (path != -1) {
            // Before the path starts, waits until near the first node's coordinates, then snaps
            // there and applies that node's action.
            if (!pathStarted) {
                int current = path;
                if (isNear((short) (GameCanvas.paths[current][0] << 8 | GameCanvas.paths[current][1] & 0xff),
                        (short) (GameCanvas.paths[current][2] << 8 | GameCanvas.paths[current][3] & 0xff), 6)) {
                    setPosition((short) (GameCanvas.paths[path][pathNode << 8] << 8 | GameCanvas.paths[path][(pathNode << 8) + 1] & 0xff),
                            (short) (GameCanvas.paths[path][(pathNode << 8) + 2] << 8 | GameCanvas.paths[path][(pathNode << 8) + 3] & 0xff));
                    applyNodeAction();
                    pathStarted = true;
                }
                return;
            }
            boolean arrived = pathWait == 0 && !pathEnded ? reachedTarget(6) : false;
            if (arrived) {
                setPosition(targetX, targetY);
                pathNode = nextNode();
                if (pathNode != -1) {
                    loadNode(pathNode);
                }
                if (pathNode != -1) {
                    applyNodeAction();
                    return;
                }
            } else {
                // A node's wait counts down to 0 before the next arrival check.
                if (pathWait != 0 && pathWait > 0) {
                    pathWait--;
                }
            }
        }
    }

    void applyNodeAction() {
        switch (pathAction) {
            case 11:
                speedX = targetX - posX << 8;
                break;
            case 31:
                facingLeft = posX > targetX;
                setAnim(2);
                speedX = facingLeft ? -512 : 512;
                return;
            case 33:
                facingLeft = posX > targetX;
                setAnim(0);
                speedX = facingLeft ? -1024 : 1024;
                return;
            case 34:
                setAnim(1);
                speedX = 0;
                return;
            case 37:
                setAnim(3);
                speedX = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Returns -1 and sets pathEnded when the path has no further node.
     */
    final int nextNode() {
        byte[] data = GameCanvas.paths[path];
        int next;
        if ((next = pathNode + 1) >= data.length / 8) {
            if (data[next << 3] == -1) {
                pathEnded = true;
                return -1;
            }
            return data[next << 3];
        }
        return next;
    }

    final boolean isNear(int x, int y, int range) {
        // The range is doubled: range 6 accepts a distance of up to 12.
        if (GameCanvas.distance(posX - x, posY - y) <= range << 1) {
            return true;
        }
        return false;
    }
}
