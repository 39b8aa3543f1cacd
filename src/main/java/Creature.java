import javax.microedition.lcdui.Graphics;

class Creature {

	int layer;
	int tag;
	private boolean isActive;
	private static int loadedCount;
	static int count;
	static Creature[] objects;
	private static short[][] params;
	static Creature[] activeObjects;
	static int activeCount;
	static Creature[] interactive;
	static int interactiveCount;
	private static Creature[] layer10;
	private static int layer10Count;
	private static Creature[] layer30;
	private static int layer30Count;
	private static Creature[] layer50;
	private static int layer50Count;
	private static Creature[] layer70;
	private static int layer70Count;
	private static Creature[] layer90;
	private static int layer90Count;
	private static Creature[] layer100;
	private static int layer100Count;
	private static byte[] typeExtras;
	private static byte[] typeFlags;
	private static byte[] typeLayers;
	private static int typeCount;
	static Game player;
	private static int defaultSpeed = 9;
	int frameNo;
	int paramType;
	int variant;
	private int subtype;
	int state;
	int frame;
	int frameTimer;
	int paramX;
	int speedX;
	int paramY;
	int speedY;
	int[] bounds = new int[4];
	private int[] baseParams = new int[4];
	int[] data;
	int activation;
	int moveDir;
	int moveStep;
	int moveDist;
	int moveTimer;
	int moveLimit;
	boolean hidden;
	private int animTick;
	int linkIndex = -1;
	int[] hitBox = new int[4];
	int[] vars;
	private int[] savedVars;
	boolean forced;
	Sprite sprite;
	int width;
	int height;
	boolean visible;
	boolean enabled = true;
	int status;
	int statusTimer;
	boolean flipped;
	int accelX;
	int accelY;
	int accelTimer;
	private int linkId;
	private int waitTicks = 0;
	private static int[] tmpRect = new int[4];
	int initialState;
	int homeX;
	int homeY;
	int[] attackRect = new int[4];
	int[] triggerRect = new int[4];
	private static int[][] frameTable = {{0, 15, 12}, {1, 16, 13}};
	private int animFrame;
	private int animDelay;
	private static int[][] directionFrames = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
	private int animIndex;
	boolean dying = false;
	int lockX = -1;
	int lockY = -1;
	int prevX;
	int prevY;
	private int hitCooldown;
	int health;
	int linkedIndex = -1;
	private int stepCount;
	boolean grounded;
	boolean climbing = false;
	static int scrollX;
	static int scrollY;
	static int scrollTimer;
	private boolean removed = false;
	private static int[] tmpValues = new int[10];
	private static int tmpCount;
	private int baseX;
	private int baseY;
	private static int[] offsetTable = {0, 6, 3, 6, 5, 6, 6, 6};
	private int blinkTimer;
	private int blinkCount;
	private int fadeLevel;

	/**
	 * Reads the object table: a count, then per object its type, nine shorts into params and a
	 * length-prefixed int array into data. Type 5 becomes the single player, type 7 a Creature2.
	 */
	static void load() {
		count = loadedCount = GameCanvas.readShort();
		GameCanvas.readShort();
		// defaultSpeed is 9 here and serves as the column count: resetAll reads columns 0 to 8 of
		// each row.
		params = new short[count][defaultSpeed];
		Creature.objects = new Creature[count];
		// These capacities cap how many objects can be active, interactive or on one layer at
		// once; addActive indexes them without a bounds check.
		activeObjects = new Creature[70];
		interactive = new Creature[70];
		layer30 = new Creature[70];
		layer50 = new Creature[70];
		layer70 = new Creature[70];
		layer90 = new Creature[70];
		layer10 = new Creature[70];
		layer100 = new Creature[70];
		for (int k = 0; k < loadedCount; k++) {
			short short1;
			Creature creature;
			switch (short1 = GameCanvas.readShort()) {
			case 5:
				creature = player = new Game();
				break;
			
			case 7:
				creature = new Creature2();
				break;
			
			default:
				creature = new Creature();
				break;
			}
			Creature.objects[k] = creature;
			creature.frameNo = k;
			creature.paramType = short1;
			Creature creature1 = creature;
			byte byte0 = GameCanvas.readByte();
			for (int l = 0; l < defaultSpeed; l++)
				params[creature1.frameNo][l] = GameCanvas.readShort();

			creature1.data = new int[byte0];
			GameCanvas.readShorts(creature1.data, 0, byte0);
		}

		GameCanvas.readShort();
		for (int i1 = 0; i1 < count; i1++) {
			switch (Creature.objects[i1].paramType) {
			case 5:
				Creature.objects[i1].vars = new int[30];
				break;
			
			case 7:
				Creature.objects[i1].vars = new int[26];
				break;
			
			default:
				Creature.objects[i1].vars = new int[25];
				break;
			}
		}
	}

	static void unload() {
		GameCanvas.clearAssetArrays(objects);
		objects = null;
		GameCanvas.clearShortArrays(params);
		params = null;
		GameCanvas.clearAssetArrays(activeObjects);
		activeObjects = null;
		GameCanvas.clearAssetArrays(interactive);
		interactive = null;
		GameCanvas.clearAssetArrays(layer30);
		layer30 = null;
		GameCanvas.clearAssetArrays(layer50);
		layer50 = null;
		GameCanvas.clearAssetArrays(layer70);
		layer70 = null;
		GameCanvas.clearAssetArrays(layer90);
		layer90 = null;
		if (player != null) {
			GameCanvas.clearIntArrays(player.primaryData);
			GameCanvas.clearIntArrays(player.secondaryData);
			player = null;
		}
		GameCanvas.clearAssetArrays(layer10);
		layer10 = null;
		GameCanvas.clearAssetArrays(layer100);
		layer100 = null;
		count = 0;
		loadedCount = 0;
		clearActive();
	}

	static void refreshActive(int x, int y) {
		clearActive();
		for (int k = 0; k < count; k++) {
			Creature creature;
			if ((creature = objects[k]).shouldActivate() && creature.checkActivation())
				addActive(creature);
			else
				creature.deactivate();
		}

	}

	static void loadTypeData() {
		typeFlags = new byte[typeCount = GameCanvas.readByte()];
		typeLayers = new byte[typeCount];
		typeExtras = new byte[typeCount];
		GameCanvas.readBytes(typeFlags, 0, typeCount);
		GameCanvas.readBytes(typeLayers, 0, typeCount);
		GameCanvas.readBytes(typeExtras, 0, typeCount);
	}

	// A positive layer is used once and then falls back to the type's default.
	int takeLayer() {
		// Layer encoding: 0 means the type's default, negative is a lasting override stored
		// negated, positive is consumed by the next call.
		if (layer == 0)
			return typeLayers[paramType];
		Creature creature = this;
		if (layer < 0)
			return -creature.layer;
		int j = creature.layer;
		creature.layer = 0;
		return j;
	}

	/**
	 * Same decoding as takeLayer, but never clears a one-shot layer.
	 */
	int getLayer() {
		if (layer == 0)
			return typeLayers[paramType];
		int i;
		if ((i = layer) > 0)
			return i;
		else
			return -i;
	}

	final void setLayer(int i) {
		// Stored negated so takeLayer keeps returning it on every rebuild.
		layer = -i;
	}

	final void setDefaultLayer(int i) {
		// Positive, so only the next rebuild puts the object on layer 70.
		layer = 70;
	}

	static void updateActive() {
		for (int i = 0; i < activeCount; i++) {
			Creature creature;
			(creature = activeObjects[i]).updateState();
		}

		// The player is never in activeObjects (shouldActivate rejects type 5), so it is updated
		// here, after all others.
		player.updateState();
	}

	static void drawTopLayer(Graphics g, int i, int j) {
		for (int k = 0; k < layer100Count; k++)
			layer100[k].drawCreature(g, i, j);

	}

	/**
	 * Paints back to front, 90 down to 10, with the player inserted between layers by its layer
	 * slot 1 to 4; layer 100 is painted separately by drawTopLayer.
	 */
	static void drawLayers(Graphics g, int i, int j) {
		for (int k = 0; k < layer90Count; k++)
			layer90[k].drawCreature(g, i, j);

		if (((Creature) player).layer == 1)
			player.drawCreature(g, i, j);
		for (int l = 0; l < layer70Count; l++)
			layer70[l].drawCreature(g, i, j);

		if (((Creature) player).layer == 2)
			player.drawCreature(g, i, j);
		for (int i1 = 0; i1 < layer50Count; i1++)
			layer50[i1].drawCreature(g, i, j);

		if (((Creature) player).layer == 3)
			player.drawCreature(g, i, j + (player.state == 156 || player.state == 155 ? 4 : 0));
		for (int j1 = 0; j1 < layer30Count; j1++)
			layer30[j1].drawCreature(g, i, j);

		if (((Creature) player).layer == 4)
			player.drawCreature(g, i, j);
		for (int k1 = 0; k1 < layer10Count; k1++)
			layer10[k1].drawCreature(g, i, j);

	}

	static void resetAll() {
		for (int i = 0; i < loadedCount; i++) {
			Creature creature;
			(creature = objects[i]).variant = params[creature.frameNo][0];
			creature.subtype = params[creature.frameNo][1];
			creature.initialState = creature.state = params[creature.frameNo][2];
			creature.paramX = params[creature.frameNo][3];
			creature.paramY = params[creature.frameNo][4];
			creature.setPosition(creature.paramX, creature.paramY);
			creature.baseParams[0] = params[creature.frameNo][5];
			creature.baseParams[1] = params[creature.frameNo][6];
			creature.baseParams[2] = params[creature.frameNo][7];
			creature.baseParams[3] = params[creature.frameNo][8];
		}

		// Runs only after every object has its position and base params, so init can read other
		// objects' state.
		for (int j = 0; j < count; j++) {
			Creature creature1;
			(creature1 = objects[j]).resetForType();
		}

	}

	/**
	 * Returns an index into interactive, not objects, for the first match, or -1.
	 */
	final int findInteractive(int query, int x, int y) {
		int l = -1;
		for (int i1 = 0; i1 < interactiveCount; i1++) {
			Creature2 creature;
			if ((creature = (Creature2) interactive[i1]).paramType == 7) {
				switch (query) {
				case 11:
					if (pointInRect(creature.paramX, creature.paramY, bounds) && creature.status == 70)
						l = i1;
					break;
				
				case 12:
					if (overlapsSprite(creature) && creature.status != 70)
						l = i1;
					break;
				
				case 13:
					if (creature.phase == 0 && creature.status == 253)
						l = i1;
					break;
				
				case 14:
					if (rectsOverlap(GameCanvas.cameraBounds, creature.triggerRect) && creature.status != 70 && creature.state != 50) {
						int k1;
						// Absolute vertical distance; the target must be within 16 units of this
						// object.
						if ((k1 = creature.paramY - paramY) > 0)
							;
						else
							k1 = -k1;
						if (k1 <= 16 && isNear(creature))
							l = i1;
					}
					break;
				
				case 10:
					if (creature.status == 250) {
						// does the segment from (x, y) to the previous position cross the trigger rect
						int l1 = prevX;
						int j1 = prevY;
						int rect[] = creature.triggerRect;
						boolean flag;
						if (pointInRect(x, y, rect) || pointInRect(l1, j1, rect)) {
							flag = true;
						} else {
							// Bounding box of the segment, in the same [minX, minY, maxX, maxY]
							// layout as the rects.
							tmpRect[0] = x < l1 ? x : l1;
							tmpRect[1] = y < j1 ? y : j1;
							tmpRect[2] = x > l1 ? x : l1;
							tmpRect[3] = y > j1 ? y : j1;
							if (!rectsOverlap(tmpRect, rect)) {
								flag = false;
							} else {
								// Cross products of the four corners against the line. It crosses
								// unless all four share one strict sign. Segment (0,0) to (10,10)
								// against rect [4,0,6,2] gives 40, 20, 60, 40, all positive, so no
								// hit.
								int i2 = (j1 - y) * (rect[0] - x) - (l1 - x) * (rect[1] - y);
								int j2 = (j1 - y) * (rect[0] - x) - (l1 - x) * (rect[3] - y);
								int k2 = (j1 - y) * (rect[2] - x) - (l1 - x) * (rect[1] - y);
								int l2 = (j1 - y) * (rect[2] - x) - (l1 - x) * (rect[3] - y);
								flag = (i2 <= 0 || j2 <= 0 || k2 <= 0 || l2 <= 0) && (i2 >= 0 || j2 >= 0 || k2 >= 0 || l2 >= 0);
							}
						}
						if (flag)
							l = i1;
					}
					break;

				default:
					break;
				}
			}
			if (l != -1)
				break;
		}

		return l;
	}

	static int countInteractive(int query) {
		int total = 0;
		for (int i = 0; i < interactiveCount; i++) {
			Creature creature;
			if ((creature = interactive[i]).paramType == 7) {
				boolean match = false;
				switch (query) {
				case 0:
					if (rectsOverlap(GameCanvas.cameraBounds, creature.triggerRect) && creature.status != 70 && ((Creature2) creature).target != null)
						match = true;
					break;
				
				case 1:
					if (rectsOverlap(GameCanvas.cameraBounds, creature.bounds) && creature.status != 70)
						match = true;
					break;
				
				case 2:
					if (rectsOverlap(GameCanvas.cameraBounds, creature.bounds) && creature.status == 70)
						match = true;
					break;
				
				default:
					break;
				}
				if (match)
					total++;
			}
		}

		return total;
	}

	private static void addActive(Creature creature) {
		creature.isActive = true;
		activeObjects[activeCount++] = creature;
		if (creature.isWalkable())
			interactive[interactiveCount++] = creature;
		// takeLayer here consumes a one-shot layer; unknown layer values fall back to layer 30.
		switch (creature.takeLayer()) {
		case 10:
			layer10[layer10Count++] = creature;
			return;
		
		case 30:
			layer30[layer30Count++] = creature;
			return;
		
		case 50:
			layer50[layer50Count++] = creature;
			return;
		
		case 70:
			layer70[layer70Count++] = creature;
			return;
		
		case 90:
			layer90[layer90Count++] = creature;
			return;
		
		case 100:
			layer100[layer100Count++] = creature;
			return;
		
		default:
			layer30[layer30Count++] = creature;
			return;
		}
	}

	private static void clearActive() {
		activeCount = 0;
		interactiveCount = 0;
		layer10Count = 0;
		layer30Count = 0;
		layer50Count = 0;
		layer70Count = 0;
		layer90Count = 0;
		layer100Count = 0;
		// Every rebuild of the lists forces both background and foreground to redraw.
		Game.backgroundDirty = true;
		Game.foregroundDirty = true;
	}

	static void activateGroup(int x, int y, short as[], byte byte0) {
		clearActive();
		for (int i = 0; i < count; i++) {
			Creature creature;
			if ((creature = objects[i]).paramType != 5) {
				// Listed entries are object indices; a listed object still counts as outside the
				// group when its linkId is -1.
				boolean inGroup = contains(as, byte0, i) && creature.linkId != -1;
				if (inGroup && creature.paramType == 119 && GameCanvas.gameMode == 2) {
					creature.forced = true;
					creature.activation = 4;
					// Pinned active via the flag but left out of the lists for this rebuild.
					creature.setFlag(0x80000004);
				} else {
					boolean show = false;
					if (!inGroup) {
						if (creature.shouldActivate() && creature.checkActivation()) {
							// A type 2 object that passes activation is neither listed nor
							// deactivated.
							if (creature.paramType != 2)
								show = true;
						} else {
							creature.deactivate();
						}
					}
					// Group members are listed even when outside the view.
					if (inGroup || show) {
						creature.refreshBounds();
						addActive(creature);
					}
				}
			}
		}

		for (int j = 0; j < activeCount; j++) {
			Creature creature = activeObjects[j];
			if (contains(as, byte0, creature.frameNo) && creature.linkId != -1)
				creature.updateFrame();
			else
				creature.updateState();
		}

		// The player follows the script only during a cutscene.
		if (!GameCanvas.playerScripted) {
			player.updateState();
			return;
		}
		player.updateFrame();
	}

	static void applyGroup(short as[], byte byte0) {
		for (int i = 0; i < byte0; i++) {
			short word0 = as[i];
			Creature creature;
			(creature = objects[word0]).setSequence(i);
		}

	}

	static void resetGroup(short as[], byte byte0, boolean flag) {
		for (int i = 0; i < byte0; i++) {
			short word0 = as[i];
			Creature creature;
			(creature = objects[word0]).finishAction(false, flag);
		}

	}

	private static boolean contains(short as[], int i, int j) {
		boolean flag = false;
		for (int k = 0; k < i; k++)
			if (as[k] == j) {
				flag = true;
				break;
			}

		return flag;
	}

	private boolean shouldActivate() {
		// Bounds are refreshed first so the view test uses the current position.
		refreshBounds();
		if (paramType == 5)
			return false;
		// 0x80000004 forces activation and is checked before 0x80000002, so it wins when both are
		// set.
		if (hasFlag(0x80000004))
			return true;
		if (hasFlag(0x80000002))
			return false;
		if (rectsOverlap(GameCanvas.cameraBounds, bounds))
			return true;
		return false;
	}

	private boolean checkActivation() {
		// Activation 4 never activates, 2 always does, 1 and 3 depend on type, and any other value
		// fails.
		if (activation == 4)
			return false;
		if (activation == 1 || activation == 3) {
			switch (paramType) {
			case 2:
				// Setting 0x80000004 keeps this object active in later rebuilds even off screen.
				setFlag(0x80000004);
				return true;
			
			case 3: {
				boolean flag = true;
				switch (state) {
				case 2:
					setFlag(0x80000004);
					break;
				
				case 1:
					setFlag(0x80000004);
					break;
				
				case 4:
					setFlag(0x80000004);
					break;
				
				case 5:
					setFlag(0x80000004);
					break;
				
				case 6:
				case 7:
				case 8:
					setFlag(0x80000004);
					break;
				
				case 11:
				case 3:
					break;
				
				default:
					flag = false;
					break;
				}
				boolean flag1 = flag;
				// Type 3 activates in every state; the state only decides whether it is pinned.
				return true;
			}
			
			case 67:
				// With data[1] at -1 or below it activates without being pinned; otherwise it is
				// pinned like types 8 and 9.
				if (data[1] <= -1)
					return true;
				// fall through

			case 9:
			case 8:
				setFlag(0x80000004);
				return true;
			
			case 7:
			case 10:
				setFlag(0x80000004);
				return true;
			
			case 51:
				refreshHitbox();
				return true;
			
			default:
				return true;
			}
		} else
		if (activation == 2)
			return true;
		return false;
	}

	private void deactivate() {
		// Only the flag changes; list entries are dropped by the next clearActive.
		if (!isActive)
			return;
		isActive = false;
	}

	// Types 8 and 9 (resetForType): restart in state 0, following their path; patrolling is state
	// 2, entered later through handleEvent(2).
	final void initMotion() {
		handleEvent(0);
	}

	// Type 84 (resetForType, and onHit(0) when re-armed): enters state 1, whose entry in
	// handleEvent starts the 30-tick countdown; updateState then waits for the player or the count.
	private void tryTrigger() {
		handleEvent(1);
	}
    // Runs one tick of the behaviour that belongs to this object's type.
    void updateState() {
        advanceFrame();
        // A queued animation is applied only once the current one has arrived, then cleared so it
        // runs once; this happens before the type code, which may queue another.
        if (frameTimer != -1 && visible) {
            changeAnimation(frameTimer);
            frameTimer = -1;
        }
        // Types with no case here do nothing per tick.
        switch (paramType) {
        case 2:
            checkTrigger();
            return;
        case 3:
            handleState();
            return;
        case 4: {
            Creature self = this;
            if (Game.cameraFollow) {
                int x = ((Creature) player).paramX;
                int y = ((Creature) player).paramY;
                // Inclusive on all four edges; outside the zone nothing is written, so the last
                // zone entered keeps its limits.
                if (self.bounds[2] >= x && self.bounds[0] <= x && self.bounds[3] >= y && self.bounds[1] <= y) {
                    int left = self.bounds[0];
                    int top = self.bounds[1];
                    // The stored limits are the zone's right and bottom edges less 640 and 352; a
                    // zone ending at x 2000 stores 1360.
                    int right = self.bounds[2] - 640;
                    int bottom = self.bounds[3] - 352;
                    int fieldValue = self.data[0];
                    GameCanvas.zoneMinX = left;
                    GameCanvas.zoneMaxX = right;
                    GameCanvas.zoneMaxY = bottom;
                    GameCanvas.zoneMinY = top;
                    GameCanvas.zoneParam = fieldValue;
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
            if (statusTimer == 1) {
                self.setDefaultLayer(70);
            }
            switch (self.status) {
            case 2:
                // Beyond the 32-unit screen margin the object is marked acted and reset instead of
                // moving.
                if (self.isNearScreen(GameCanvas.cameraLeft, GameCanvas.cameraTop, 32)) {
                    self.changeAnimation(0);
                    // Probes 8 units past the right edge at mid-height; any result with bits above
                    // the low six set, that is 64 or more or negative, reverses direction.
                    if ((self.isInside(self.attackRect[2] + 8, (self.attackRect[1] + self.attackRect[3]) / 2) & ~0x3F) != 0) {
                        self.hidden = !self.hidden;
                    }
                    // Speed of 3600 in the facing direction, recomputed every tick while near the
                    // screen.
                    self.moveDir = (self.hidden ? -1 : 1) * 3600;
                } else {
                    self.forced = true;
                    self.reset();
                }
                break;
            default:
                self.followPath();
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
            switch (status) {
            case 0:
                // Animation 1 only while the player's boundsB overlaps this object's bounds,
                // checked again every tick.
                if (rectsOverlap(player.triggerRect, self.bounds)) {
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
            switch (status) {
            case 0:
                if (rectsOverlap(player.triggerRect, self.bounds)) {
                    self.changeAnimation(1);
                } else {
                    self.changeAnimation(0);
                }
                break;
            case 1:
                switch (self.state) {
                case 0:
                case 2:
                    if (self.frameTimer != -1 && self.visible) {
                        self.changeAnimation(self.frameTimer);
                        self.frameTimer = -1;
                    } else if (self.frameTimer == -1 && self.visible) {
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
            switch (status) {
            case 0:
                if (rectsOverlap(player.triggerRect, self.bounds)) {
                    self.changeAnimation(1);
                } else {
                    self.changeAnimation(0);
                }
                break;
            case 1:
                switch (self.state) {
                case 2:
                case 3:
                case 5:
                    if (self.frameTimer != -1 && self.visible) {
                        self.changeAnimation(self.frameTimer);
                        self.frameTimer = -1;
                    } else if (self.frameTimer == -1 && self.visible) {
                        self.changeAnimation(0);
                    }
                    break;
                }
                break;
            }
            return;
        }
        case 44:
            updatePickup();
            break;
        case 45: {
            Creature self = this;
            int dir = findRow(state, frameTable);
            switch (dir) {
            case 0: {
                int hit = 0;
                // Triggered by the player's overlap, or by acted having been set elsewhere.
                if (rectsOverlap(player.triggerRect, self.bounds) || self.forced) {
                    hit = 1;
                }
                if (hit != 0) {
                    // The new animation is taken from row 1 of directionTable in the column that
                    // holds the current frame.
                    self.changeAnimation(frameTable[1][findColumn(self.state, frameTable)]);
                    self.notifyNearby(60, 2);
                }
                break;
            }
            case 1:
                if (self.visible) {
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
            switch (status) {
            case 0: {
                int ok = 0;
                // killCount is cleared on every state-0 tick and only filled on the tick the trap
                // fires; states 1 to 3 release the entries recorded then.
                tmpCount = 0;
                // groupId -1 fires unconditionally; equal to the player's frameNo it needs the
                // player within 16 units, stunned and not immune; any other value is an index into
                // creatures. If that creature is not stunned, the trap retargets to the player,
                // but only when no meter is shown or pickCount(1) is 0.
                if (self.stepCount == -1) {
                    ok = 1;
                } else if (self.stepCount == player.frameNo) {
                    if (self.overlapsSprite((Creature) player) && Math.abs(self.paramX - ((Creature) player).paramX) < 16 && player.isStunned() && !player.immune && (!GameCanvas.hasMeter() || countInteractive(1) == 0)) {
                        ok = 1;
                    }
                } else {
                    Creature other;
                    if (!(other = objects[self.stepCount]).isStunned()) {
                        if (!GameCanvas.hasMeter() || countInteractive(1) == 0) {
                            self.stepCount = player.frameNo;
                        }
                    } else if (self.overlapsSprite(other) && Math.abs(self.paramX - other.paramX) < 16 && !((Creature2) other).isBlocked() && !player.immune) {
                        ok = 1;
                    }
                }
                if (ok != 0) {
                    // Any overlapping, unblocked type-7 sprite other than the targeted one cancels
                    // the trigger.
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).paramType == 7 && self.overlapsSprite(other) && !((Creature2) other).isBlocked() && self.stepCount != other.frameNo) {
                            ok = 0;
                            break;
                        }
                    }
                }
                if (ok != 0) {
                    if (self.overlapsSprite((Creature) player) && Math.abs(self.paramX - ((Creature) player).paramX) < 16) {
                        // The player can be stored twice, here and below for animation 110 or 112;
                        // each entry uses one of the ten slots.
                        tmpValues[tmpCount++] = player.frameNo;
                        player.dying = true;
                        player.enabled = false;
                        ((Creature) player).moveDir = 0;
                        player.changeAnimation(107);
                        player.hidden = !self.hidden;
                        // The player is held 32 units above the trap, facing away from it, with
                        // horizontal speed cleared.
                        player.setPosition(self.paramX, self.paramY - 32);
                        player.settleMid();
                    }
                    if (player.state == 110 || player.state == 112) {
                        tmpValues[tmpCount++] = player.frameNo;
                        player.dying = true;
                        player.enabled = false;
                    }
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).paramType == 7 && self.overlapsSprite(other)) {
                            // Type-7 sprites within 16 units are captured and hidden 5 units above
                            // the trap; farther ones are moved 96 units to the side opposite the
                            // trap's facing and dropped onto ground.
                            if (Math.abs(self.paramX - other.paramX) < 16) {
                                tmpValues[tmpCount++] = other.frameNo;
                                other.setPosition(self.paramX, self.paramY - 5);
                                other.dying = true;
                                other.enabled = false;
                            } else {
                                other.setPosition(self.paramX - (self.hidden ? -96 : 96), self.paramY - 32);
                                int mid = other.attackRect[0] + other.attackRect[2] >> 1;
                                // Drop the creature until it rests on solid ground.
                                while (other.isInside(mid, 1) != -127 && (other.isInside(mid, 1) != 2 || other.isInside(mid, 0) != 0 && other.isInside(mid, 0) != 16)) {
                                    other.paramY++;
                                }
                                // fixedX and fixedY hold the position with 8 fractional bits, so
                                // posX 100 is fixedX 25600; they are resynced here because posY
                                // was changed directly.
                                other.speedX = other.paramX << 8;
                                other.speedY = other.paramY << 8;
                            }
                            if (other.isStunned()) {
                                other.moveDir = 0;
                                other.changeAnimation(0);
                                other.hidden = !self.hidden;
                            }
                        }
                    }
                    // Marks tiles with 64 on the trap's facing side; the count is the height in
                    // 32-unit tiles plus one, so bounds 0 to 96 give 4.
                    GameCanvas.setTileArea(self.paramX - (self.hidden ? -32 : 32), self.accelY - self.paramY + self.bounds[1], (self.bounds[3] - self.bounds[1]) / 32 + 1, 1, (byte) 64);
                    self.handleEvent(1);
                    self.moveRiders();
                }
                break;
            }
            case 1:
                // Stays in state 1 until timer passes 15, sixteen increments from 0.
                if (++self.accelTimer > 15) {
                    self.handleEvent(2);
                }
                break;
            case 2:
                self.moveRiders();
                // Within 5 units the object snaps to the exact target so the next state starts
                // from precise coordinates.
                if (self.isNear(self.prevX, self.prevY, 5)) {
                    self.setPosition(self.prevX, self.prevY);
                    player.dying = false;
                    self.handleEvent(3);
                }
                break;
            case 3:
                // Release runs once animation 2 has arrived; entries of -1 are skipped.
                if (self.visible && self.state == 2) {
                    self.changeAnimation(1);
                    if (player.state == 107) {
                        player.changeAnimation(54);
                    }
                    for (int i = 0; i < tmpCount; i++) {
                        if (tmpValues[i] != -1) {
                            Creature other;
                            (other = objects[tmpValues[i]]).dying = false;
                            other.enabled = true;
                        }
                    }
                    // Release writes 0 over a 5-count strip starting 160 above the trap, on the
                    // same side used when it was marked.
                    GameCanvas.setTileArea(self.paramX - (self.hidden ? -32 : 32), self.paramY - 160, 5, 1, (byte) 0);
                }
                // Returns to state 0 only when no released creature still overlaps the trap while
                // stunned; if nextFrameIndex then gives -1, it goes to state 4 instead.
                if (self.state == 1) {
                    int ok = 1;
                    for (int i = 0; i < tmpCount; i++) {
                        if (tmpValues[i] != -1 && self.overlapsSprite(objects[tmpValues[i]]) && objects[tmpValues[i]].isStunned()) {
                            ok = 0;
                            break;
                        }
                    }
                    if (ok != 0) {
                        self.handleEvent(0);
                        self.followPath();
                        if (self.nextNode() == -1) {
                            if (player.state == 107) {
                                player.changeAnimation(54);
                            }
                            self.handleEvent(4);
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
            updateCollision();
            self.refreshHitbox();
            switch (self.status) {
            case 1:
                if (self.visible) {
                    // Once arrived, every type 54 and 77 sprite gets event 39 with 110, and the
                    // move to state 2 keeps this from repeating.
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).paramType == 54 || other.paramType == 77) {
                            other.onCollide(self, 39, 110);
                        }
                    }
                    self.changeAnimation(2);
                    self.handleEvent(2);
                    self.forced = true;
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 54: {
            Creature self = this;
            updateCollision();
            switch (self.status) {
            case 0:
                if (self.state == 1) {
                    self.onCollide(self, 39, 110);
                }
                break;
            case 1:
                // Player contact sends event 48 once and moves on; overlapping type-7 sprites get
                // event 40 on every tick spent in state 1.
                if (self.overlapsSprite((Creature) player)) {
                    player.onCollide(self, 48, -1);
                    self.handleEvent(2);
                }
                for (int i = 0; i < Creature.activeCount; i++) {
                    Creature other;
                    if ((other = Creature.activeObjects[i]).paramType == 7 && self.overlapsSprite(other)) {
                        other.onCollide(self, 40, 110);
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
            switch (status) {
            case -1:
                if (self.accelTimer > 0) {
                    self.accelTimer--;
                    self.setPosition(self.paramX, self.paramY - self.accelTimer);
                    if (self.accelTimer == 0) {
                        self.handleEvent(0);
                    }
                }
                break;
            case 0:
                // powerUps[9][0] of 0 means the item is not held: this grants it and records this
                // object's frameNo in slot 3. If one is already held, the pickup plays out without
                // granting again; a timer of 0 collects without contact.
                if (self.state == 2 && player.powerUps[9][0] == 0 && (self.overlapsSprite((Creature) player) || self.accelTimer == 0)) {
                    if (self.hasFlag(-2147483640)) {
                        GameCanvas.addEffect(14, 85, 0, 0, 0, 0, 34, 1);
                        GameCanvas.playSound(16);
                    }
                    player.powerUps[9][3] = self.frameNo;
                    player.powerUps[9][0] = 1;
                    self.changeAnimation(3);
                    self.handleEvent(1);
                    self.forced = true;
                } else if (player.powerUps[9][0] > 0 && self.state == 2) {
                    self.changeAnimation(3);
                    self.handleEvent(1);
                    self.forced = true;
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 62: {
            Creature self = this;
            switch (status) {
            case 1:
                self.changeAnimation(0);
                break;
            case 2:
                if (self.state == 0) {
                    self.handleEvent(1);
                }
                break;
            case 3:
                if (self.state == self.data[3]) {
                    if (self.frameTimer != -1 && self.visible) {
                        self.changeAnimation(self.frameTimer);
                        self.frameTimer = -1;
                    }
                } else if (self.frameTimer == -1 && self.visible) {
                    self.changeAnimation(0);
                    self.handleEvent(1);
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
            int oldX = this.speedX;
            int oldY = self.speedY;
            self.updateCollision();
            self.refreshHitbox();
            switch (self.status) {
            case 0:
                // Registers with the player when touching(2), unless the player already holds this
                // block or holds another block that is touching(2) without touching(1).
                if (player.grabbedObject != null && (player.grabbedObject == self || player.grabbedObject.isBlockingPlayer(2) && !player.grabbedObject.isBlockingPlayer(1)) || !self.isBlockingPlayer(2)) {
                    break;
                }
                player.registerObject(self);
                self.handleEvent(1);
                break;
            case 1:
                if (player.grabbedObject == self) {
                    if (!self.isBlockingPlayer(2)) {
                        self.handleEvent(0);
                    } else {
                        self.moveDir = 0;
                        if (player.state == 192) {
                            self.handleEvent(8);
                        }
                    }
                } else {
                    self.status = 0;
                }
                break;
            case 2:
                self.moveDir = 0;
                if (player.state == 30 || player.state == 27) {
                    self.handleEvent(2);
                } else {
                    self.handleEvent(3);
                }
                break;
            case 4:
                // Shows the remaining timer as an effect at the object's screen position every
                // tick of the countdown.
                GameCanvas.addEffect(6, self.paramX - GameCanvas.cameraLeft, self.paramY - GameCanvas.cameraTop - 10, 30, self.accelTimer, 0, 1, 1);
                self.accelTimer--;
                if (self.accelTimer == 0) {
                    self.handleEvent(5);
                }
                break;
            case 5: {
                if (self.overlapsSprite((Creature) player)) {
                    player.onCollide(self, 35, 100);
                }
                for (int i = 0; i < Creature.activeCount; i++) {
                    Creature other;
                    // The box test uses bounds2 stretched 64 units downward, so sprites just below
                    // the block are hit too.
                    if ((other = Creature.activeObjects[i]).paramType == 7 && self.paramX + self.hitBox[0] < other.paramX + other.attackRect[2] && self.paramX + self.hitBox[2] > other.paramX + other.attackRect[0] && self.paramY + self.hitBox[1] < other.paramY + other.attackRect[3] && self.paramY + self.hitBox[3] + 64 > other.paramY + other.attackRect[1]) {
                        other.onCollide(self, 35, 100);
                    }
                }
                // Below a positive waterLineY, bit 0 of attackMode is set, but only while the low
                // byte is still clear.
                if (GameCanvas.waterLineY > 0 && self.paramY > GameCanvas.waterLineY && (self.width & 255) == 0) {
                    self.width |= 1;
                }
                // Tile 6 both just below and just inside the top of bounds2 ends the fall;
                // counter's low byte picks the animation pair and bit 256 is set to mark it.
                int probeY = self.hitBox[3] + 1;
                int probeX = 0;
                if (self.tileAhead(probeX, probeY, true) == 6) {
                    int probeY2 = self.hitBox[1] + 1;
                    int probeX2 = 0;
                    if (self.tileAhead(probeX2, probeY2, true) == 6) {
                        if ((self.moveLimit & 255) == 2) {
                            self.moveLimit |= 256;
                            self.changeAnimation(6);
                            self.frameTimer = 8;
                        } else if ((self.moveLimit & 255) == 1) {
                            self.moveLimit |= 256;
                            self.changeAnimation(5);
                            self.frameTimer = 7;
                        }
                        self.snapToTile();
                        self.handleEvent(3);
                        break;
                    }
                }
                int probeY3 = 1;
                int probeX3 = 0;
                // Ground probe one unit below the origin; a result with bits above the low six
                // lands the block with a screen shake and an animation chosen by counter's low
                // byte, 1 to 4, where other values keep the current animation.
                if ((self.tileAhead(probeX3, probeY3, true) & ~63) != 0) {
                    if ((self.moveLimit & 255) == 3) {
                        self.changeAnimation(11);
                        self.frameTimer = 12;
                    } else if ((self.moveLimit & 255) == 2) {
                        self.changeAnimation(4);
                        self.frameTimer = 1;
                    } else if ((self.moveLimit & 255) == 4) {
                        self.changeAnimation(22);
                        self.frameTimer = 19;
                    } else if ((self.moveLimit & 255) == 1) {
                        self.changeAnimation(10);
                        self.frameTimer = 0;
                    }
                    self.snapToTile();
                    GameCanvas.shakeOffset = -8;
                    self.clearFlag(-2147483644);
                    self.handleEvent(3);
                }
                break;
            }
            case 6:
                if (self.isBlockingPlayer(1)) {
                    player.dragObject(self);
                } else if (player.grabbedObject == self) {
                    player.grabbedObject = null;
                }
                if (self.isNear(self.prevX, self.prevY, 5)) {
                    self.hitCooldown = 0;
                    self.handleEvent(7);
                }
                break;
            case 8:
                if (self.tryStandStill()) {
                    self.handleEvent(5);
                } else if (self.checkLedgeAhead(((Creature) player).paramX > self.paramX ? 1 : ((Creature) player).paramX < self.paramX ? -1 : 0, self.moveDir > 0 ? 1 : self.moveDir < 0 ? -1 : 0)) {
                    self.handleEvent(3);
                } else if (++self.accelTimer >= 6) {
                    self.handleEvent(3);
                }
                break;
            }
            self.moveAndCollide();
            // Creatures riding on this block move along with it.
            for (int i = 0; i < Creature.activeCount; i++) {
                Creature other;
                if ((other = Creature.activeObjects[i]).paramType == 7 && ((Creature2) other).carrier == self) {
                    other.setFixedPosition(other.speedX + (self.speedX - oldX), other.speedY + (self.speedY - oldY));
                }
            }
            return;
        }
        case 70: {
            Creature self = this;
            if (animFrame == -1) {
                self.animFrame = self.checkCondition(self.data[1], self.data[0], self.data[4]);
            }
            if (self.animDelay == -1) {
                self.animDelay = self.checkCondition(self.data[3], self.data[2], self.data[6]);
            }
            // -1 means unresolved; both delays must resolve on the same tick, and if only one did,
            // both go back to -1 and are asked again next tick.
            if (self.animFrame == -1 && self.animDelay != -1 || self.animFrame != -1 && self.animDelay == -1) {
                self.animDelay = -1;
                self.animFrame = -1;
            }
            if (self.animFrame != -1 && self.animDelay != -1) {
                // Each delay counts down to 0, fires its signal once, then parks at -2; only when
                // both are -2 does the object set status 4 and clear its flag.
                if (self.animFrame == 0) {
                    if (self.data[5] >= 0) {
                        // A negative target index lets the delay fire without signalling anyone.
                        Creature other;
                        (other = objects[self.data[5]]).onHit(self.data[8], self);
                    }
                    self.animFrame = -2;
                } else if (self.animFrame != -2) {
                    self.animFrame--;
                }
                if (self.animDelay == 0) {
                    if (self.data[7] >= 0) {
                        Creature other;
                        (other = objects[self.data[7]]).onHit(self.data[9], self);
                    }
                    self.animDelay = -2;
                } else if (self.animDelay != -2) {
                    self.animDelay--;
                }
                if (self.animFrame == -2 && self.animDelay == -2) {
                    self.activation = 4;
                    self.clearFlag(-2147483644);
                }
            }
            return;
        }
        case 72: {
            Creature self = this;
            switch (status) {
            case -1:
                if (self.accelTimer > 0) {
                    self.accelTimer--;
                    self.setPosition(self.paramX, self.paramY - self.accelTimer);
                    if (self.accelTimer == 0) {
                        self.handleEvent(0);
                    }
                }
                break;
            case 0:
            case 3: {
                int target = -1;
                if (self.state == 0) {
                    // Attaches to creatures[params[0]] only from state 0; moving to state 3 stops
                    // it repositioning again.
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.paramX, other.paramY);
                        self.handleEvent(3);
                    }
                    // A timer of 0 collects the item without contact.
                    if (self.overlapsSprite((Creature) player) || self.accelTimer == 0) {
                        self.changeAnimation(2);
                        self.handleEvent(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        // The power-up becomes active only if the player had none of it; the count
                        // still grows by 10 and slot 1 is set to 640.
                        if (player.powerUps[1][0] == 0) {
                            player.activePowerUp = 1;
                        }
                        if (GameCanvas.hardMode == 0 && self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, player.powerUps[1][0] == 0 ? 81 : 87, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                        target = 1;
                        player.powerUps[1][0] += 10;
                        player.powerUps[1][1] = 640;
                    }
                } else if (self.state == 5) {
                    if (self.overlapsSprite((Creature) player)) {
                        target = 2;
                        player.activePowerUp = 2;
                        // Uses the activePowerUp just set, so this always adds to slot 2.
                        player.powerUps[player.activePowerUp][0] += 10;
                        player.powerUps[player.activePowerUp][1] = 640;
                        self.changeAnimation(2);
                        self.handleEvent(1);
                        if (self.data[0] != -1) {
                            player.checkpointStart = objects[self.data[0]];
                        }
                        if (self.data[1] != -1) {
                            player.checkpointEnd = objects[self.data[1]];
                        }
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        GameCanvas.addEffect(14, 75, 0, 0, 0, 0, 34, 1);
                        GameCanvas.playSound(16);
                    }
                } else if (self.state == 1) {
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.paramX, other.paramY - 20);
                        self.handleEvent(3);
                    }
                    if (self.overlapsSprite((Creature) player) || self.accelTimer == 0) {
                        // maxHealth rises by one per pickup, up to 6.
                        if (GameCanvas.maxHealth < 6) {
                            GameCanvas.maxHealth++;
                        }
                        self.changeAnimation(2);
                        self.handleEvent(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        if (self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, 172, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                    }
                } else if (self.state == 3) {
                    // Counts down each tick; reaching 0 starts scene 8. Otherwise a player in
                    // animation 98 over this object starts level 2, and saveData[49] records
                    // whether the linked object's params[0] is 1.
                    self.accelTimer--;
                    if (self.accelTimer == 0) {
                        self.accelTimer = 0;
                        GameCanvas.transitionDelay = 70;
                        GameCanvas.gameMode = 5;
                        GameCanvas.requestMusicLoops(8, 1);
                    } else if (player.state == 98 && self.overlapsSprite((Creature) player)) {
                        player.frameTimer = 54;
                        GameCanvas.startPuzzle(2, 0);
                        self.handleEvent(2);
                        if (self.data[0] != -1) {
                            if (objects[self.data[0]].data[0] == 1) {
                                GameCanvas.saveData[49] = 1;
                            } else {
                                GameCanvas.saveData[49] = 0;
                            }
                        }
                    }
                } else if (self.state == 8) {
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.paramX, other.paramY);
                        self.handleEvent(3);
                    }
                    if (self.overlapsSprite((Creature) player) || self.accelTimer == 0) {
                        target = 8;
                        player.powerUps[8][0]++;
                        self.changeAnimation(2);
                        self.handleEvent(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        if (self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, 86, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                    }
                } else if (self.state == 9) {
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.paramX, other.paramY);
                        self.handleEvent(3);
                    }
                    if (self.overlapsSprite((Creature) player) || self.accelTimer == 0) {
                        self.changeAnimation(2);
                        self.handleEvent(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        if (player.powerUps[6][0] == 0) {
                            player.activePowerUp = 6;
                        }
                        if (GameCanvas.hardMode == 0 && self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, player.powerUps[6][0] == 0 ? 82 : 88, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                        target = 6;
                        player.powerUps[6][0] += 30;
                        player.powerUps[6][1] = 640;
                    }
                } else if (self.state == 10) {
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.paramX, other.paramY);
                        self.handleEvent(3);
                    }
                    if (self.overlapsSprite((Creature) player) || self.accelTimer == 0) {
                        self.changeAnimation(2);
                        self.handleEvent(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        if (player.powerUps[5][0] == 0) {
                            player.activePowerUp = 5;
                        }
                        if (GameCanvas.hardMode == 0 && self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, player.powerUps[5][0] == 0 ? 83 : 89, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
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
                if (GameCanvas.fadeStage == 0) {
                    if (!self.forced) {
                        GameCanvas.loadResource(Assets.levelResources[GameCanvas.activeLevel]);
                    }
                    self.forced = true;
                    self.changeAnimation(4);
                }
                break;
            }
            return;
        }
        case 75: {
            Creature self = this;
            switch (status) {
            case 0:
                if (self.overlapsSprite((Creature) player)) {
                    self.handleEvent(1);
                    if (self.data[1] == 1) {
                        player.hidden = self.hidden;
                        player.changeAnimation(54);
                        player.settleMid();
                        self.visible = true;
                        GameCanvas.focusObjectId = self.frameNo;
                        GameCanvas.startFocus();
                    }
                    self.forced = true;
                }
                break;
            case 2:
                if (self.isNear(self.prevX, self.prevY, 5)) {
                    self.moveStep = 0;
                    self.moveDir = 0;
                    self.handleEvent(3);
                } else {
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).paramType == 67) {
                            if (self.overlapsSprite(other)) {
                                GameCanvas.addEffect(21, 0, 0, 0, 0, 0, 1, 2);
                                int spriteIdx = GameCanvas.sprites[21].findFrame(1);
                                GameCanvas.addEffect(19, 21, 1, other.paramX - GameCanvas.cameraLeft + (other.attackRect[0] + other.attackRect[2]) / 2, other.paramY - GameCanvas.cameraTop + 8 + (other.attackRect[1] + other.attackRect[3]) / 2, 0, spriteIdx, 2);
                                other.onCollide(self, 4, 100);
                            }
                        } else if (other.paramType == 7 && self.overlapsSprite(other)) {
                            other.onCollide(self, 4, 100);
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
            switch (status) {
            case -1:
                if (self.accelTimer > 0) {
                    self.accelTimer--;
                    self.setPosition(self.paramX, self.paramY - self.accelTimer);
                    if (self.accelTimer == 0) {
                        self.handleEvent(0);
                    }
                }
                break;
            case 0:
                if (self.state == 3 || self.state == 4 || self.data[2] >= 0) {
                    // boostLevel is forced to 0 every tick and raised to 4 only while overlapping,
                    // so it drops on the tick the player leaves.
                    player.boostLevel = 0;
                    self.clearFlag(-2147483644);
                    if (self.overlapsSprite((Creature) player) || self.accelTimer == 0) {
                        self.setFlag(-2147483644);
                        player.boostLevel = 4;
                    }
                } else if (self.state == 0 || self.state == 1) {
                    // Same grant rule as type 56: slot 0 set to 1, frameNo kept in slot 3, no
                    // second grant while one is held.
                    if (player.powerUps[4][0] == 0 && (self.overlapsSprite((Creature) player) || self.accelTimer == 0)) {
                        if (self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, 80, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                        player.powerUps[4][3] = self.frameNo;
                        player.powerUps[4][0] = 1;
                        self.changeAnimation(2);
                        self.handleEvent(1);
                        self.forced = true;
                    } else if (player.powerUps[4][0] > 0) {
                        self.changeAnimation(2);
                        self.handleEvent(1);
                        self.forced = true;
                    }
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 77: {
            Creature self = this;
            updateCollision();
            self.refreshHitbox();
            switch (self.status) {
            case 1:
                self.forced = true;
                self.broadcast(self.moveLimit);
                if (self.visible) {
                    self.changeAnimation(3);
                    self.handleEvent(2);
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).paramType == 7 && other.isOnScreen(GameCanvas.cameraLeft, GameCanvas.cameraTop)) {
                            other.onEvent(49, self.paramX, self.paramY, self.frameNo);
                        }
                    }
                }
                break;
            }
            return;
        }
        case 83:
            wander();
            return;
        case 84: {
            Creature self = this;
            switch (status) {
            case 1:
                if (self.data[0] > 0) {
                    if (player.state == 184 || player.state == 98) {
                        GameCanvas.startPuzzle(self.data[0], self.data[1]);
                        self.handleEvent(2);
                    }
                } else {
                    GameCanvas.addEffect(6, self.paramX - GameCanvas.cameraLeft, self.paramY - GameCanvas.cameraTop, 30, self.accelTimer, 0, 1, 1);
                    self.accelTimer--;
                    if (self.accelTimer == 0) {
                        self.handleEvent(2);
                    }
                }
                break;
            case 2:
                if (GameCanvas.fadeStage == 0) {
                    // acted makes loadResource run once per object.
                    if (!self.forced) {
                        GameCanvas.loadResource(Assets.levelResources[GameCanvas.activeLevel]);
                    }
                    self.forced = true;
                } else {
                    self.changeAnimation(0);
                }
                break;
            }
            return;
        }
        case 85: {
            Creature self = this;
            switch (status) {
            case 1:
                break;
            case 2:
                if (self.visible) {
                    self.changeAnimation(3);
                    self.forced = true;
                }
                break;
            }
            return;
        }
        case 86: {
            Creature self = this;
            switch (status) {
            case 0:
                if (self.checkNeighbours()) {
                    self.handleEvent(2);
                }
                break;
            case 1:
                if (self.visible) {
                    self.handleEvent(0);
                }
                break;
            case 2:
                if (!self.checkNeighbours()) {
                    self.handleEvent(1);
                }
                break;
            }
            return;
        }
        case 88:
            updateHazard();
            return;
        case 91:
            updateSwing();
            return;
        case 94:
            updatePatrol();
            return;
        case 98: {
            Creature self = this;
            // Read before updateMotion so the player and riders receive the whole movement of this
            // tick.
            int oldX = this.speedX;
            int oldY = self.speedY;
            self.updateCollision();
            self.accelTimer++;
            switch (self.status) {
            case 0:
                // Tiles are left alone while an event is running at step 0.
                if ((GameCanvas.stageStep >= 0 && GameCanvas.stageIndex >= 0 ? 1 : 0) != 0 && GameCanvas.stageStep == 0) {
                    break;
                }
                GameCanvas.setTileArea(self.paramX - 64 + 3, self.paramY - 32 - 3, 1, 4, (byte) 0);
                GameCanvas.setTileArea(self.paramX - 64 + 3, self.paramY - 32 - 3, 1, 4, (byte) 64);
                break;
            case 1:
                // Clears the 6-count column at the old place before moving; while moving it is
                // refilled with 64 at the new place, and on arrival a 4-count column 6 units
                // farther right replaces it.
                GameCanvas.setTileArea(self.paramX - 64 - 3, self.paramY - 32 - 3, 1, 6, (byte) 0);
                self.followPath();
                self.moveAndCollide();
                if (self.isNear(self.prevX, self.prevY, 5)) {
                    self.hitCooldown = 0;
                    self.setPosition(self.prevX, self.prevY);
                    GameCanvas.setTileArea(self.paramX - 64 - 3, self.paramY - 32 - 3, 1, 6, (byte) 0);
                    self.handleEvent(0);
                    GameCanvas.setTileArea(self.paramX - 64 + 3, self.paramY - 32 - 3, 1, 4, (byte) 64);
                    // The player is shifted by the platform's last step before being detached;
                    // this shift does not check player.platform.
                    player.setFixedPosition(((Creature) player).speedX + (self.speedX - oldX), ((Creature) player).speedY + (self.speedY - oldY));
                    if (player.platform == self) {
                        player.platform = null;
                    }
                } else {
                    GameCanvas.setTileArea(self.paramX - 64 - 3, self.paramY - 32 - 3, 1, 6, (byte) 64);
                    if (player.platform == self) {
                        player.setFixedPosition(((Creature) player).speedX + (self.speedX - oldX), ((Creature) player).speedY + (self.speedY - oldY));
                    }
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).paramType == 7 && ((Creature2) other).carrier == self) {
                            other.setFixedPosition(other.speedX + (self.speedX - oldX), other.speedY + (self.speedY - oldY));
                        }
                    }
                }
                break;
            }
            return;
        }
        case 100:
            updateLift();
            return;
        case 101:
            updateBoss();
            return;
        case 102:
            updateFlyer();
            return;
        case 117: {
            Creature self = this;
            // params[2] of 0 is stored as 1.
            if ((GameCanvas.levelParam = data[2]) == 0) {
                GameCanvas.levelParam = 1;
            }
            return;
        }
        case 118:
            triggerAction();
            return;
        case 119: {
            Creature self = this;
            // Opens the menu when the player is stunned and no menu is open, and either an event
            // runs with phase not 2 and this object on screen, or no event runs and the player is
            // inside bounds with facingLeft set or no meter shown.
            if (((GameCanvas.stageStep >= 0 && GameCanvas.stageIndex >= 0 ? 1 : 0) != 0 && GameCanvas.stageSkip != 2 && self.isOnScreen(GameCanvas.cameraLeft, GameCanvas.cameraTop) || (GameCanvas.stageStep >= 0 && GameCanvas.stageIndex >= 0 ? 1 : 0) == 0 && player.isWithin(self.bounds) && (self.hidden || !GameCanvas.hasMeter())) && !GameCanvas.dialogActive && player.isStunned()) {
                self.forced = true;
                self.activation = 4;
                self.clearFlag(-2147483644);
                GameCanvas.dialogActive = true;
                GameCanvas.currentNode = self.frameNo;
                GameCanvas.dialogStage = 0;
                // All five menu slots are cleared so no choice carries over from an earlier menu.
                for (int i = 0; i < 5; i++) {
                    GameCanvas.dialogEntries[i] = 0;
                }
                GameCanvas.choiceCursor = 0;
                GameCanvas.textPageLine = 0;
                GameCanvas.textRevealed = 0;
                GameCanvas.dialogSkippable = false;
                GameCanvas.dialogSkipping = false;
                GameCanvas.bobValues[0] = 94;
                GameCanvas.bobValues[1] = 1;
            }
            return;
        }
        case 120: {
            Creature self = this;
            // In playMode 1 this combination removes the object at once.
            if (data[0] == 6 && GameCanvas.hardMode == 1 && self.data[1] == 58) {
                self.reset();
                break;
            }
            if (self.status == 0) {
                self.handleEvent(1);
                // Banner modes are set only on the first tick, when state moves from 0 to 1.
                if (self.data[0] == 2) {
                    GameCanvas.noticeMode = 3;
                } else if (self.data[0] == 6 && GameCanvas.saveData[51] == 0) {
                    GameCanvas.noticeMode = 1;
                    GameCanvas.bannerTimer = 0;
                }
            }
            if (self.data[0] != 2 && self.data[0] != 6) {
                // params[2] of 0 or -1 means no lifetime, so the object is never removed by the
                // timer.
                if (self.data[2] == 0 || self.data[2] == -1) {
                    break;
                }
                if (self.data[0] == 0 && self.data[6] != -1) {
                    Creature other;
                    if (!(other = objects[self.data[6]]).checkActivation()) {
                        // A followed creature that can no longer move pushes timer past params[2],
                        // so the check below removes this object on the same tick.
                        self.accelTimer = self.data[2] + 1;
                    }
                    self.setFlag(-2147483644);
                    self.paramX = other.paramX;
                    // Follows creatures[params[6]], kept 85 units above it.
                    self.paramY = other.paramY - 85;
                }
                // Post-increment: with timer starting at 0 and params[2] of 3, the comparison
                // first passes on the fifth call.
                if (self.accelTimer++ > self.data[2]) {
                    self.reset();
                    GameCanvas.sprites[20].stop();
                }
            } else {
                if (self.data[0] == 6 && GameCanvas.saveData[51] == 1) {
                    GameCanvas.noticeMode = 0;
                }
                // Banner objects end once bannerMode is back to 0.
                if (self.status == 1 && GameCanvas.noticeMode == 0) {
                    self.reset();
                    break;
                }
            }
            return;
        }
        }
    }
    void drawCreature(Graphics g, int cx, int cy) {
        // Nothing is drawn unless the flag test passes. An airborne type 45 is the exception,
        // because its reach strip is still drawn.
        if (!hasFlag(-2147483640) && (this.paramType != 45 || !isAirborne())) {
            return;
        }
        // When save byte 0x34 is non-zero, a type 46 creature is hidden while packedInputPos is in
        // 15–22, 48–57 or 72–75.
        if ((GameCanvas.saveData[0x34] != '\0') && ((this.paramType == 0x2e) && (((((this.state >= 0xf) && (this.state <= 0x16)) || ((this.state >= 0x48) && (this.state <= 0x4b))) || ((this.state >= 0x30) && (this.state <= 0x39))) || (this.paramType == 0x2f)))) {
            return;
        }
        int rx = this.paramX - cx;
        int ry = this.paramY - cy;
        switch (this.paramType) {
        case 44:
            if (this.status == 2) {
                GameCanvas.addEffect(5, 0x13, this.frameNo, 1, 0, 0, 1, 2);
            }
            break;
        case 45:
            if (isAirborne()) {
                updateReach();
                // The strip is commandArgs[0] wide, centred on posX, and runs from posY to
                // commandArgs[1]. commandArgs exists only if the creature was airborne when
                // resetForType ran.
                int deltaY = this.savedVars[1] - this.paramY;
                GameCanvas.fillTiledRect(g, this.paramX - cx - (this.savedVars[0] / 2), this.paramY - cy, this.savedVars[0], deltaY, 2130729334);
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
                int yOff = (this.accelY - 200) + ((i * (this.paramY - (this.accelY - 200))) / 32);
                int xOff = this.accelX + ((i * (this.paramX - this.accelX)) / 32);
                this.sprite.paint(g, 1, 0, xOff - cx, yOff - cy, 0, 0, 0);
            }
            break;
        case 120:
            if (this.data[0] == 4) {
                // The bar length scales timer against params[2] out of 40, so params[2] must be
                // non-zero. For example, timer=10 and params[2]=40 gives 10.
                GameCanvas.addEffect(6, this.paramX - GameCanvas.cameraLeft, this.paramY - GameCanvas.cameraTop + 8, 40, ((this.accelTimer * 40) / this.data[2]), 0, 1, 1);
                break;
            }
            if ((this.data[0] == 3) || (this.data[0] == 7)) {
                // params[6] is a creatures index or -1. Once the linked creature leaves state
                // 0x103, this creature resets instead of drawing.
                if ((this.data[6] == -1) || (objects[this.data[6]].status == 0x103)) {
                    int i = this.accelTimer;
                    if ((i == 1) && (this.data[1] != -1)) {
                        GameCanvas.playSound(0x17);
                    }
                    // Near the end of the timer the value is pushed negative. For example,
                    // params[2]=20 and timer=17 gives 17-21 = -4.
                    if (i > (this.data[2] - 4)) {
                        i -= this.data[2] + 1;
                    }
                    int dx2 = this.paramX;
                    // A non-zero params[3] pins the marker 15 pixels inside the screen edge on the
                    // side the creature lies. It compares against the 640-wide view's centre at
                    // cameraLeft+320.
                    if (this.data[3] != 0) {
                        if (this.paramX > (GameCanvas.cameraLeft + 320)) {
                            dx2 = (GameCanvas.cameraLeft + 0x280) - 15;
                        } else {
                            dx2 = GameCanvas.cameraLeft + 15;
                        }
                    }
                    if (this.data[0] == 7) {
                        GameCanvas.addEffect(8, this.data[1], dx2 - GameCanvas.cameraLeft, this.paramY - GameCanvas.cameraTop, i, 0, 3, 1, 1);
                    } else {
                        GameCanvas.addEffect(8, this.data[1], dx2 - GameCanvas.cameraLeft, this.paramY - GameCanvas.cameraTop, i, 0, 7, 1, 1);
                    }
                } else {
                    reset();
                }
            } else if (this.data[1] != -1) {
                if (this.data[0] == 2) {
                    GameCanvas.addEffect(5, this.data[1], this.data[4], this.data[5], 0, 0, 1, 2);
                } else if (this.data[0] == 6) {
                    if (GameCanvas.saveData[0x33] == 0) {
                        GameCanvas.addEffect(0x10, this.data[1], 0, 0, 0, 0, 1, 2);
                    }
                } else if (this.data[0] == 5) {
                    GameCanvas.addEffect(0x0d, this.data[1], 230, 252, 0, 0, 1, 1);
                } else if ((this.paramY - GameCanvas.cameraTop) > 0 || ((this.data[6] != -1) && ((this.paramY - GameCanvas.cameraTop) >= -85))) {
                    GameCanvas.addEffect(4, this.data[1], (this.paramX - GameCanvas.cameraLeft), (this.paramY - GameCanvas.cameraTop) + 8, 0x7f, this.data[0], 1, 1);
                }
            }
            break;
        case 121:
            // mass serves as a lifetime counter for type 121. Starting from params[1], the text
            // shows params[1]+1 times before the reset.
            this.fadeLevel--;
            if (this.fadeLevel < 0) {
                reset();
            } else {
                // climbOffset and sortKey hold the box width and height, so halving them centres
                // the text on the position.
                GameCanvas.font.drawText(g, GameCanvas.lookupText(this.data[0]), (this.paramX - cx) - (this.blinkTimer >> 1), (this.paramY - cy) - (this.blinkCount >> 1), 3);
            }
            break;
        default:
            break;
        }
        // Flags are rebuilt every draw, so only this frame's facing bit reaches the paint call.
        this.homeY = 0;
        this.addFlags(this.hidden ? 1 : 0);

        switch (this.paramType) {
            case 37:
                GameCanvas.addEffect(0x12, this.subtype, this.initialState, this.homeX, rx, ry, this.homeY, 1, 2);
                break;
            default:
                if (this.sprite != null) {
                    this.sprite.setMode(0);
                    this.sprite.setPalette(this.linkIndex);
                    this.sprite.paint(g, this.initialState, this.homeX, rx, ry, this.homeY, 0, 0);
                    // debug overlay: collision box and origin
                    if (GameCanvas.testFlagBit(4)) {
                        g.setColor(0xffff);
                        if (this.hidden) {
                            // The mirrored box is flipped about the origin: its left side is rx -
                            // edges[2]. For example, edges 0 and 2 of -8 and 12 give rx-8 facing
                            // right and rx-12 facing left.
                            g.drawRect((rx - (this.attackRect[0] + (this.attackRect[2] - this.attackRect[0]))), ry + this.attackRect[1], this.attackRect[2] - this.attackRect[0], this.attackRect[3] - this.attackRect[1]);
                        } else {
                            g.drawRect(rx + this.attackRect[0], ry + this.attackRect[1], this.attackRect[2] - this.attackRect[0], this.attackRect[3] - this.attackRect[1]);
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
        // A phase of -1 leaves anim untouched. The sequence restarts only when packedInputPos differs,
        // so resetting with the same sequence keeps the current frame.
        if (this.subtype != -1) {
            this.sprite = GameCanvas.sprites[this.subtype];
            if (this.state != this.initialState) {
                this.initialState = this.state;
                this.homeX = 0;
                this.height = 0;
            }
        }

        this.activation = 1;
        this.hidden = hasFlag(-2147483647);
        this.moveDir = 0;
        this.moveStep = 0;
        this.moveDist = 0;
        this.moveTimer = 0;
        this.moveLimit = 0;
        this.forced = false;
        this.width = 0;
        this.linkId = -1;
        this.animTick = 0;
        this.frameTimer = -1;

        switch (this.paramType) {
            case 2:
                return;
            case 3:
                switch (this.state) {
                    case 4:
                    case 11:
                        return;
                    case 7:
                        // Any type 8 or 9 creature whose position falls inside this creature's
                        // bounds gets its alarm raised.
                        for (int i = 0; i < count; i++) {
                            Creature other = objects[i];
                            refreshBounds();
                            if (pointInRect(other.paramX, other.paramY, this.bounds)) {
                                switch (other.paramType) {
                                    case 8:
                                    case 9:
                                        other.statusTimer = 1;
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
                this.paramX = this.paramX - (this.paramX % 448) + 224;
                this.paramY = this.paramY - (this.paramY % 384) + 192;

                this.baseParams[0] = -224;
                this.baseParams[1] = -192;

                // The box spans params[1] by params[2] cells from the centred origin. For example,
                // params[1]=2 gives -224..672, which is 896 wide.
                this.baseParams[2] = (224 + ((this.data[1] - 1) * 448));
                this.baseParams[3] = 192 + ((this.data[2] - 1) * 384);
                return;
            case 5:
                return;
            case 6:
                this.linkIndex = 0;
                this.animTick = 0;
                if (GameCanvas.gameMode == 5) {
                    this.layer = -70;
                }
                return;
            case 8:
            case 9:
                initMotion();
                this.flipped = this.hidden;
                startPath(0);
                applyAnimFrame();
                this.accelX = this.paramX;
                this.accelY = this.paramY;
                if (this.paramType == 8) {
                    this.linkIndex = this.data[1] - 1;
                    break;
                }
                if (this.paramType == 9) {
                    this.linkIndex = this.data[1] - 1;
                }
                return;
            case 10:
                // With sound on the direction is -1, otherwise 0.
                this.linkIndex = GameCanvas.soundOn ? -1 : 0;
                this.savedVars = new int[2];
                this.savedVars[1] = -1;
                return;
            case 11:
                this.layer = -90;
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
                if (this.state == 1) {
                    this.handleEvent(0);
                } else {
                    this.handleEvent(1);
                }
                this.changeAnimation(0);
                return;
            case 44:
                this.status = 0;
                this.accelTimer = 1;
                return;
            case 45:
                if (isAirborne()) {
                    this.savedVars = new int[4];
                    this.savedVars[2] = -1;
                    this.savedVars[3] = -1;
                }
                return;
            case 46:
            case 47:
                GameCanvas.promptOwner = -1;
                this.accelTimer = 0;
                this.moveLimit = 0;
                this.handleEvent(0);
                return;
            case 50:
                this.enabled = false;
                tmpCount = 0;
                this.accelX = this.paramX;
                this.accelY = this.paramY;
                refreshHitbox();
                followPath();
                startPath(0);
                this.handleEvent(0);
                updateCollision();
                if (this.nextNode() == -1) {
                    this.handleEvent(4);
                }
                return;
            case 52:
            case 53:
                this.status = 0;
                return;
            case 54:
                this.enabled = false;
                this.status = 0;
                return;
            case 55:
                switch (this.state) {
                    case 0:
                    case 1:
                        this.statusTimer = 0;
                        break;
                    case 7:
                    case 8:
                        this.statusTimer = 1;
                        break;
                    default:
                        break;
                }
                this.handleEvent(0);
                this.width = 0;
                this.accelTimer = 1;
                return;
            case 56:
                this.status = 0;
                this.accelTimer = 1;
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
                this.paramType = 62;
                if (this.state == 4) {
                    this.handleEvent(2);
                    break;
                }
                this.handleEvent(1);
                return;
            case 67:
                reset2();
                return;
            case 68:
                this.status = 0;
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
                this.startPath(0);
                this.refreshHitbox();
                this.handleEvent(0);
                return;
            case 76:
                this.status = 0;
                this.accelTimer = 1;
                return;
            case 77:
                this.status = 0;
                this.moveLimit = 110;
                this.savedVars = new int[1];
                this.savedVars[0] = -1;
                return;
            case 83:
                // params[0] is scaled by 16 here, while params[1] is kept as given.
                baseX = this.data[0] << 4;
                baseY = this.data[1];
                this.handleEvent(0);
                return;
            case 84:
                tryTrigger();
                return;
            case 85:
                this.status = 0;
                return;
            case 86:
                this.status = 0;
                return;
            case 88:
                // snap to the 32-pixel grid
                this.paramX = (this.paramX / 32 << 5) + 16;
                this.paramY = ((this.paramY + 16) / 32 << 5) - 1;
                // The fixed-point copies carry 8 fraction bits and must be rewritten after any
                // snap, so 48 becomes 12288.
                this.speedX = this.paramX << 8;
                this.speedY = this.paramY << 8;
                markTiles();
                return;
            case 91:
                this.accelX = this.paramX;
                this.accelY = this.paramY;
                this.enabled = false;
                this.status = 0;
                return;
            case 94:
                switch (this.state) {
                    case 0:
                        this.statusTimer = 0;
                        break;
                    case 8:
                        this.statusTimer = 1;
                        break;
                    default:
                        break;
                }
                this.status = 0;
                return;
            case 97:
                if (this.data[0] == 3) {
                    this.linkIndex = -1;
                    // Type 97 with params[0]=3 stays at direction -1 unless save byte 49 equals 1.
                    if (GameCanvas.saveData[49] == 1) {
                        this.linkIndex = 0;
                        break;
                    }
                } else {
                    this.linkIndex = this.data[0] - 1;
                }
                return;
            case 98:
                this.enabled = true;
                if (this.data[0] > -1) {
                    this.enabled = false;
                    this.accelX = this.paramX;
                    this.accelY = this.paramY;
                    this.startPath(0);
                }
                return;
            case 101:
                this.layer = -100;
                this.enabled = false;
                this.moveLimit = 110;
                this.savedVars = new int[2];
                this.width = 0;
                return;
            case 102:
                this.handleEvent(0);
                this.savedVars = new int[16];
                return;
            case 112:
            case 113:
                this.layer = -70;
                return;
            case 119:
                return;
            case 120:
                resetCounter();
                return;
            case 121:
                // Height and width of the local box are cached for centring the type 121 text.
                this.blinkCount = this.baseParams[3] - this.baseParams[1];
                this.blinkTimer = this.baseParams[2] - this.baseParams[0];
                this.fadeLevel = this.data[1];
                return;
            default:
                break;
        }
    }

    void onHit(int animId, Creature cr) {
        switch (this.paramType) {
            case 3:
                // For type 3, an animId of 1 while packedInputPos is 10 zeroes the time limit instead
                // of advancing the state.
                if ((animId == 1) && (this.state == 10)) {
                    GameCanvas.timeLimit = 0;
                    break;
                }
                advanceState();
                break;
            // Type 67 always takes the hit path, whatever animId is.
            case 67:
                this.eraseSprite();
                this.activation = 4;
                this.clearFlag(-2147483644);
                this.setFlag(0x80000002);
                this.forced = true;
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
                    if (this.activation == 4) {
                        this.activation = 3;
                    }
                    if ((this.paramType != 46) && (this.paramType != 47)) {
                        switch (this.paramType) {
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
                        if (this.data[0] > 0) {
                            GameCanvas.promptOwner = this.frameNo;
                            GameCanvas.discardKeys();
                        }
                    }
                } else if (animId == 1) {
                    if (!hasFlag(-2147483646)) {
                        this.activation = 4;
                        this.clearFlag(-2147483644);
                        this.setFlag(0x80000002);
                    }
                }
                break;
        }
        // This runs after every branch, including those that changed dx or flags.
        checkActivation();
    }

    void onTick() {
        switch (this.paramType) {
            case 2:
                // The menu closes only when its selected item is this creature's slot.
                if (GameCanvas.stageStep >= 0 && GameCanvas.stageIndex >= 0
                        && GameCanvas.stageIndex == GameCanvas.findStageIndex(this.frameNo)) {
                    GameCanvas.resetStage();
                }
                break;
            case 83:
                enterAlert();
                return;
            case 88: {
                // Row and column locate packedInputPos in the table, and the column is carried over to
                // the new sequence.
                int rowOffset = findRow(this.state, directionFrames);
                int colOffset = findColumn(this.state, directionFrames);
                int lastFrame = this.homeX;
                int epFrame = this.sprite.lastFrame(this.state);
                // For example, packedInputPos=8 (row 1, column 1) plays 10, then settles into 4.
                switch (rowOffset) {
                    case 0:
                        this.changeAnimation(directionFrames[2][colOffset]);
                        this.frameTimer = directionFrames[1][colOffset];
                        return;
                    case 1:
                        this.changeAnimation(directionFrames[3][colOffset]);
                        this.frameTimer = directionFrames[0][colOffset];
                        return;
                    case 2:
                        this.changeAnimation(directionFrames[3][colOffset]);
                        // Rows 2 and 3 reverse a transition midway: the new sequence starts
                        // epFrame - lastFrame frames in. For example, epFrame=7 and frame 2 gives
                        // 5.
                        this.homeX = epFrame - lastFrame;
                        this.frameTimer = directionFrames[0][colOffset];
                        return;
                    case 3:
                        this.changeAnimation(directionFrames[2][colOffset]);
                        this.homeX = epFrame - lastFrame;
                        this.frameTimer = directionFrames[1][colOffset];
                        break;
                    default:
                        break;
                }
                return;
            }
            case 91:
                toggleSwing();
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
        switch (this.paramType) {
            case 52:
            case 53:
                if (this.status == 0) {
                    this.changeAnimation(1);
                    this.handleEvent(1);
                    return;
                }
                break;
            case 54:
                if (this.status == 0 && animId == 39) {
                    GameCanvas.playSound(14);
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
                    if (this.status != 5) {
                        if (((this.moveLimit & 0xff) == 2) || ((this.moveLimit & 0xff) == 4)) {
                            this.width |= 0x100;
                        }
                        if ((this.moveLimit & 0xff) == 4) {
                            this.changeAnimation(21);
                            this.frameTimer = 19;
                        } else {
                            this.changeAnimation(3);
                            this.frameTimer = 1;
                        }
                        this.handleEvent(5);
                        return;
                    }
                }
                break;
            case 71:
                // Type 71 reacts in state 0 to any animId except 29, which counts only when the
                // other creature's position lies inside boundsB.
                if ((this.status == 0) && ((animId != 29) || pointInRect(cr.paramX, cr.paramY, this.triggerRect))) {
                    this.forced = true;
                    this.clearFlag(-2147483644);
                    this.changeAnimation(1);
                    this.handleEvent(1);
                    return;
                }
                break;
            case 77:
                if (this.status == 0) {
                    this.handleEvent(1);
                    return;
                }
                break;
            case 83:
                if (this.status == 0) {
                    enterAlert();
                    this.width = this.sprite.frameCount(5);
                    return;
                }
                break;
            case 101:
                // animId 5 costs one point of counter, and any other costs keyCode points. counter
                // starts at 110 for type 101.
                if (animId == 5) {
                    this.moveLimit--;
                    return;
                }
                this.moveLimit -= keyCode;
                break;
            default:
                break;
        }
    }
    /**
     * Sets the current state and runs the type-specific entry actions for it.
     */
    void handleEvent(int event) {
        status = event;
        switch (paramType) {
            case 10:
                // Every state change of this type restarts timer.
                accelTimer = 0;
                switch (status) {
                    case 0:
                        // Only states 1, 2 and 4 set this flag and only state 0 clears it. States
                        // 3 and 5 leave it as it was.
                        clearFlag(-2147483644);
                        changeAnimation(2);
                        break;
                    case 1:
                        setFlag(-2147483644);
                        changeAnimation(4);
                        faceToward(player);
                        GameCanvas.playSound(25);
                        break;
                    case 2:
                        setFlag(-2147483644);
                        faceToward(player);
                        changeAnimation(10);
                        break;
                    case 3:
                        hidden = ((Creature) player).paramX < paramX;
                        player.onCollide(this, 29, 10000);
                        changeAnimation(6);
                        break;
                    case 4:
                        setFlag(-2147483644);
                        hidden = prevX < paramX;
                        changeAnimation(9);
                        break;
                    case 5:
                        changeAnimation(7);
                        break;
                }
                break;

            case 67:
                if (status == 0) {
                    moveDir = 0;
                    player.grabbedObject = null;
                } else if (status == 3) {
                    moveTimer = 0;
                    moveDist = 0;
                    moveDir = 0;
                    // The low byte of counter picks the size variant. The nibble at bits 8..11
                    // equal to 1 picks the other animation for variants 1 and 2.
                    if ((moveLimit & 0xFF) == 3) {
                        changeAnimation(12);
                    } else if ((moveLimit & 0xFF) == 1) {
                        if ((moveLimit & 0xF00) == 256) {
                            changeAnimation(7);
                        } else {
                            changeAnimation(0);
                        }
                    } else if ((moveLimit & 0xFF) == 2) {
                        if ((moveLimit & 0xF00) == 256) {
                            changeAnimation(8);
                        } else {
                            changeAnimation(1);
                        }
                    }
                    // The early return matters. handleEvent(5) leaves state at 5, and falling
                    // through would reach the reset to 0 below.
                    if (tryStandStill()) {
                        player.grabbedObject = null;
                        player.count10 = 0;
                        player.changeAnimation(87);
                        player.frameTimer = 86;
                        handleEvent(5);
                        return;
                    }
                    moveStep = 0;
                    if ((moveLimit & 0xFF) == 3) {
                        // In state 3 the footprint is filled with 64. States 2, 5 and 8 write 0
                        // over the matching area before the object moves.
                        GameCanvas.setTileArea(paramX - 32 + 1, paramY - 96 + 1, 3, 2, (byte) 64);
                    } else if ((moveLimit & 0xFF) == 4) {
                        GameCanvas.setTileArea(paramX - 64 + 1, paramY - 96 + 1, 3, 4, (byte) 64);
                    } else {
                        GameCanvas.setTileArea(paramX - 32 + 1, paramY - 64 + 1, 2, 2, (byte) 64);
                    }
                    // This writes the field directly, so the state 0 entry actions (clearing
                    // slideX and player.assets) do not run. State 3 never stays current after its
                    // entry actions.
                    status = 0;
                } else if (status == 2) {
                    if ((moveLimit & 0xFF) == 3) {
                        GameCanvas.setTileArea(paramX - 32 + 1, paramY - 96 + 1, 3, 2, (byte) 0);
                    } else {
                        GameCanvas.setTileArea(paramX - 32 + 1, paramY - 64 + 1, 2, 2, (byte) 0);
                    }
                    if (tryStandStill()) {
                        player.grabbedObject = null;
                        player.count10 = 0;
                        player.changeAnimation(87);
                        player.frameTimer = 86;
                        handleEvent(5);
                        return;
                    }
                    // Both arguments are signs (-1, 0 or 1): first the side the player is on, then
                    // the direction of slideX.
                    if (checkLedgeAhead(
                            ((Creature) player).paramX > paramX ? 1 : (((Creature) player).paramX < paramX ? -1 : 0),
                            moveDir > 0 ? 1 : (moveDir < 0 ? -1 : 0))) {
                        handleEvent(3);
                        return;
                    }
                } else if (status == 4) {
                    accelTimer = 30;
                } else if (status == 5) {
                    if ((moveLimit & 0xFF) == 3) {
                        GameCanvas.setTileArea(paramX - 32 + 1, paramY - 96 + 1, 3, 2, (byte) 0);
                    } else if ((moveLimit & 0xFF) == 4) {
                        GameCanvas.setTileArea(paramX - 64 + 1, paramY - 96 + 1, 3, 4, (byte) 0);
                    } else {
                        GameCanvas.setTileArea(paramX - 32 + 1, paramY - 64 + 1, 2, 2, (byte) 0);
                    }
                    moveDir = 0;
                    // 4000 is about 15.6 per tick in 8-bit fixed point.
                    moveStep = 4000;
                    if ((moveLimit & 0xFF) == 1) {
                        changeAnimation(0);
                    } else if ((moveLimit & 0xFF) == 2) {
                        // A player overlapping in one of these animations, or about to enter -3,
                        // is switched to animation 69 and then state 31.
                        if (overlapsSprite((Creature) player) && (player.state == 54 || player.state == -3 || player.state == 51 || player.frameTimer == -3)) {
                            player.changeAnimation(69);
                            player.frameTimer = 31;
                        }
                        changeAnimation(1);
                    } else if ((moveLimit & 0xFF) == 3) {
                        changeAnimation(12);
                    }
                    setFlag(-2147483644);
                } else if (status == 7) {
                    // Only an object with params[1] of 0 or more follows a path. When
                    // nextFrameIndex returns -1 it snaps to the tile, marks its footprint and
                    // returns to state 0; otherwise it moves on to state 6.
                    if (data[1] > -1) {
                        followPath();
                        if (nextNode() == -1) {
                            moveDir = 0;
                            moveStep = 0;
                            snapToTile();
                            GameCanvas.setTileArea(paramX - 32 + 1, paramY - 64 + 1, 2, 2, (byte) 64);
                            handleEvent(0);
                            return;
                        }
                        // When lastAction is 39, the velocity from the previous step is kept.
                        if (hitCooldown > 0 && linkedIndex != 39) {
                            // This gives a unit direction in 8-bit fixed point, a speed of 256
                            // (1.0) per tick. For example, dx 30, dy 40 and distance 50 give
                            // slideX 153 and moveCounter 204. The distance > 0 test prevents a
                            // division by zero.
                            moveDir = ((prevX - paramX) << 8) / hitCooldown;
                            moveStep = ((prevY - paramY) << 8) / hitCooldown;
                            if (moveDir != 0) {
                                GameCanvas.setTileArea(paramX - 32 + 1, paramY - 64 + 1, 2, 2, (byte) 0);
                            }
                        }
                        handleEvent(6);
                        return;
                    }
                } else if (status == 8) {
                    if ((moveLimit & 0xFF) == 3) {
                        GameCanvas.setTileArea(paramX - 32 + 1, paramY - 96 + 1, 3, 2, (byte) 0);
                    } else {
                        GameCanvas.setTileArea(paramX - 32 + 1, paramY - 64 + 1, 2, 2, (byte) 0);
                    }
                    // 4096 is 16.0 in 8-bit fixed point. The sign points away from the player and
                    // is +16.0 when both have the same posX.
                    moveDir = 4096 * (((Creature) player).paramX - paramX > 0 ? -1 : 1);
                    accelTimer = 0;
                    player.grabbedObject = null;
                    if (checkLedgeAhead(((Creature) player).paramX > paramX ? 1 : (((Creature) player).paramX < paramX ? -1 : 0), moveDir > 0 ? 1 : (moveDir < 0 ? -1 : 0))) {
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
                if (status == 1) {
                    for (int i = 0; i < activeCount; i++) {
                        Creature other = activeObjects[i];
                        // The state check, together with handleEvent setting state before anything
                        // else, makes the recursion end: an object already in state 1 is skipped,
                        // so each overlapping object is passed state 1 at most once.
                        if (other != this && other.paramType == paramType && rectsOverlap(other.bounds, bounds) && other.status != 1) {
                            other.handleEvent(1);
                        }
                    }
                    changeAnimation(0);
                }
                break;

            case 50:
                switch (status) {
                    case 2:
                        accelTimer = 0;
                        if (paramY > prevY) {
                            // ±2048 is 8.0 per tick toward targetY. When posY already equals
                            // targetY, moveCounter keeps its old value. Every listed object gets
                            // the same value, so they move together.
                            moveStep = -2048;
                        } else if (paramY < prevY) {
                            moveStep = 2048;
                        }
                        // Empty slots hold -1 and are skipped. Any other value must be a valid
                        // index into creatures.
                        for (int i = 0; i < tmpCount; i++) {
                            if (tmpValues[i] != -1) {
                                Creature g = objects[tmpValues[i]];
                                g.moveStep = moveStep;
                            }
                        }
                        setFlag(-2147483644);
                        break;
                    case 3:
                        changeAnimation(2);
                        moveDir = 0;
                        moveStep = 0;
                        // Listed objects are raised by 32 before settling, and their vertical
                        // speed is stopped together with this one's.
                        for (int i = 0; i < tmpValues.length; i++) {
                            if (tmpValues[i] != -1) {
                                Creature g = objects[tmpValues[i]];
                                g.moveStep = 0;
                                g.paramY -= 32;
                                g.settleMid();
                            }
                        }
                        clearFlag(-2147483644);
                        break;
                    case 0:
                        // State 0 empties the shared list for every object of this type, because
                        // killedUids is static.
                        for (int i = 0; i < tmpValues.length; i++) {
                            tmpValues[i] = -1;
                        }
                        break;
                    case 1:
                        accelTimer = 0;
                        changeAnimation(3);
                        frameTimer = 0;
                        break;
                }
                break;

            case 55:
                switch (status) {
                    case 3:
                        int anim = 0;
                        switch (statusTimer) {
                            case 1:
                                anim = 7;
                                break;
                        }
                        changeAnimation(anim);
                        break;
                    case 1:
                        forced = true;
                        removed = true;
                        changeAnimation(2);
                        break;

                }
                break;

            case 68:
                switch (status) {
                    case 1:
                        if (state == 0) {
                            changeAnimation(1);
                        } else {
                            changeAnimation(3);
                        }
                        forced = true;
                        // This writes the field directly, so state 2 entry actions do not run.
                        status = 2;
                        int ix = data[0];
                        // Only ids above 0 are moved; 0 and negative values mean no object.
                        if (ix > 0) {
                            Creature ox = objects[ix];
                            ox.setPosition(paramX, paramY);
                            ox.onHit(0, (Creature) null);
                            ox.handleEvent(-1);
                            ox.accelTimer = 8;
                        }
                        break;
                }
                break;

            case 72:
                switch (status) {
                    case 0:
                        if (state == 3) {
                            accelTimer = 200;
                        } else {
                            accelTimer = 1;
                        }
                        break;
                }
                break;

            case 75:
                switch (status) {
                    case 0:
                        followPath();
                        break;
                    case 2:
                        setPosition(prevX, prevY);
                        changeAnimation(2);
                        followPath();
                        if (hitCooldown > 0) {
                            moveDir = ((prevX - paramX) << 8) / hitCooldown;
                            moveStep = ((prevY - paramY) << 8) / hitCooldown;
                        }
                        break;
                }
                break;

            case 77:
                switch (status) {
                    case 1:
                        changeAnimation(3);
                        changeAnimation(0);
                        broadcast(moveLimit);
                        GameCanvas.playSound(15);
                        break;
                }
                break;

            case 84:
                switch (status) {
                    case 1:
                        accelTimer = 30;
                        break;
                    case 2:
                        if (player.state == 184) {
                            player.frameTimer = 130;
                        } else {
                            player.frameTimer = 54;
                        }
                        break;
                }
                break;

            case 85:
                switch (status) {
                    case 1:
                        break;
                    case 2:
                        changeAnimation(2);
                        break;
                }
                break;

            case 86:
                switch (status) {
                    case 0:
                        changeAnimation(0);
                        // A negative params[0] means there is no object to trigger.
                        if (data[0] >= 0) {
                            objects[data[0]].onTick();
                        }
                        break;
                    case 1:
                        changeAnimation(1);
                        break;
                    case 2:
                        changeAnimation(2);
                        if (data[0] >= 0) {
                            objects[data[0]].onTick();
                        }
                        break;
                }
                break;

            case 94:
                switch (status) {
                    case 0:
                        layer = -70;
                        enabled = true;
                        break;
                    case 1:
                        // Each alarm value selects a block of 8 animations. For example, alarm 1
                        // in state 2 plays animation 10.
                        changeAnimation(1 + (statusTimer << 3));
                        layer = -30;
                        forced = true;
                        enabled = false;
                        break;
                    case 2:
                        changeAnimation(2 + (statusTimer << 3));
                        break;
                    case 3:
                        changeAnimation(3 + (statusTimer << 3));
                        layer = -70;
                        break;
                    case 4:
                        enabled = true;
                        // 6320 is about 24.7 per tick in 8-bit fixed point. It starts with an
                        // upward kick of -1000 that accelY of 1000 cancels after one tick.
                        moveDir = (hidden ? -1 : 1) * 6320;
                        moveStep = -1000;
                        moveTimer = 1000;
                        // The current animation is held on its last frame before the switch below.
                        updateHitbox(state, this.sprite.frameCount(state) - 1);
                        // + binds tighter than >>, so this moves to the middle of the edges box,
                        // rounding down. Edges 0 and 20 add 10; -10 and 5 add -3.
                        setPosition(paramX + (attackRect[2] + attackRect[0] >> 1), paramY + (attackRect[3] + attackRect[1] >> 1));
                        changeAnimation(4 + (statusTimer << 3));
                        break;
                    case 5:
                        changeAnimation(5 + (statusTimer << 3));
                        moveDir = 0;
                        break;
                    case 6:
                        moveDir = 0;
                        moveStep = 0;
                        moveTimer = 0;
                        changeAnimation(6 + (statusTimer << 3));
                        frameTimer = 7 + (statusTimer << 3);
                        setPosition(paramX + 0, paramY - 32);
                        settleMid();
                        break;
                }
                // This runs for every state of type 94, including ones with no case above.
                accelTimer = 0;
                break;

            case 98:
                switch (status) {
                    case 1:
                        followPath();
                        if (hitCooldown > 0) {
                            moveDir = ((prevX - paramX) << 8) / hitCooldown;
                            moveStep = ((prevY - paramY) << 8) / hitCooldown;
                        }
                        break;
                }
                break;

            case 101:
                switch (status) {
                    case 1:
                        setFlag(-2147483644);
                        savedVars[0] = 1;
                        break;
                    case 2:
                        moveDir = 0;
                        savedVars[1] = 0;
                        changeAnimation(8);
                        accelTimer = 0;
                        break;
                    case 3:
                        changeAnimation(8);
                        moveDir = 0;
                        accelTimer = 0;
                        break;
                    case 4:
                        changeAnimation(12);
                        // A positive attackMode turns on the icon drawn in paintEffects for this
                        // type.
                        width = this.sprite.frameCount(12);
                        moveDir = 0;
                        accelTimer = 0;
                        break;
                }
                break;

            case 102:
                switch (status) {
                    case 0:
                        clearFlag(-2147483644);
                        clearFlag(-2147483640);
                        moveStep = 0;
                        moveDir = 0;
                        break;
                    case 1:
                        setFlag(-2147483644);
                        setFlag(-2147483640);
                        changeAnimation(0);
                        accelTimer = 0;
                        break;
                    case 2:
                    case 4:
                        setFlag(-2147483644);
                        setFlag(-2147483640);
                        accelTimer = 0;
                        // This writes slots 0, 3, 6 and 9. Together with slots 12..15 below,
                        // commandArgs needs at least 16 entries.
                        for (int w = 0; w < 4; w++) {
                            savedVars[w * 3] = 4;
                        }
                        savedVars[12] = paramX;
                        savedVars[13] = paramY;
                        // Zero is turned into -1 so the value can be used as a sign.
                        savedVars[14] = GameCanvas.randomInRange(0, 1);
                        if (savedVars[14] == 0) {
                            savedVars[14] = -1;
                        }
                        savedVars[15] = GameCanvas.randomInRange(16, 32);
                        int dist = GameCanvas.distance(prevX - paramX, prevY - paramY);
                        if (dist == 0) {
                            dist = 1;
                        }
                        // The shift by 9 gives speed 512 (2.0) per tick instead of 1.0. A zero
                        // ratio is replaced by 1 so the division cannot throw, and all four
                        // velocities are then 0.
                        moveDir = ((prevX - paramX) << 9) / dist;
                        moveStep = ((prevY - paramY) << 9) / dist;
                        moveDist = ((prevX - paramX) << 9) / dist;
                        moveTimer = ((prevY - paramY) << 9) / dist;
                        int animId = 0;
                        // A params[0] of -1 leaves animation 0.
                        if (data[0] != -1) {
                            if (objects[data[0]].paramType == 101) {
                                animId = directionAnim(prevX - paramX, prevY - paramY);
                            } else if (status == 4) {
                                switch (player.state) {
                                    case 42:
                                    case 73:
                                        animId = 9;
                                        break;
                                    case 43:
                                    case 75:
                                        if (player.homeX == 0) {
                                            animId = 6;
                                        } else {
                                            // Integer division, so this is 12 - (attackRange - 1)
                                            // / 2. attackRange 1 gives 12, 3 gives 11 and 5 gives
                                            // 10.
                                            animId = 6 - (player.homeX - 1) / 2 + 6;
                                        }
                                        break;
                                }
                            } else {
                                animId = player.homeX + 9;
                            }
                        }
                        changeAnimation(animId);
                        break;
                    case 3:
                        moveStep = 0;
                        moveDir = 0;
                        moveTimer = 0;
                        moveDist = 0;
                        accelTimer = 0;
                        changeAnimation(1);
                        if (data[1] != -1) {
                            Creature me = objects[data[1]];
                            me.setFlag(-2147483644);
                            // The object in params[1] is placed here and started in state 1 with
                            // this object's params[0] as its first command argument.
                            me.savedVars[0] = data[0];
                            me.moveLimit = 25;
                            me.setPosition(paramX, paramY);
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
        activation = 4;
        clearFlag(-2147483644);
        setFlag(-2147483646);
        clearFlag(-2147483640);
    }

    /**
     * Draw special per-type visual effects.
     */
    void paintEffects(Graphics g, int camX, int camY) {
        int idx2;
        switch (paramType) {
            case 46:
            case 47:
                if (data[1] != -1) {
                    GameCanvas.font.setColorMode(0);
                    // The text is placed 78 to the left when facing left, otherwise 29 to the
                    // right, and 45 above posY.
                    GameCanvas.font.drawLines(g, GameCanvas.lookupText(data[1]),
                            paramX - camX + (hidden ? -78 : 29),
                            paramY - camY - 45, 640, 20);
                }
                break;
            case 55:
                if (width > 0) {
                    // 2 - attackMode gives 0 while the value is 2 and 1 while it is 1.
                    GameCanvas.addEffect(18, 16, 6,
                        2 - width, paramX - camX, paramY - camY, 1, 2);
                    width--;
                }
                break;
            case 67:
                // attackMode packs a 1-based frame counter in the low byte and a flag in bit 8.
                // The counter is taken out, the frame counter - 1 is drawn, and the counter is put
                // back. With 5 frames it draws frames 0..4 and then wraps to 0, which stops
                // drawing.
                idx2 = width & 0xFF;
                if (idx2 > 0 && GameCanvas.waterLineY > 0) {
                    width &= 0x100;
                    Sprite lh = (GameCanvas.sprites[12]);
                    lh.paint(g, 11, idx2 - 1,
                        paramX - camX, GameCanvas.waterLineY - camY, 0, 0, 0);
                    idx2++;
                    if (idx2 > lh.frameCount(11)) {
                        idx2 = 0;
                    }
                    width |= idx2 & 0xFF;
                }
                // Bit 8 survives the counter update and queues the event at the home position on
                // every paint.
                if ((width & 0x100) != 0) {
                    GameCanvas.addEffect(19, 63, 9,
                        accelX - camX, accelY - camY, 0, 1, 2);
                }
                break;
            case 72:
                if (state == 3) {
                    GameCanvas.drawProgressBar(g, paramX - GameCanvas.cameraLeft,
                        paramY - GameCanvas.cameraTop, 30,
                        accelTimer * 30 / 200, 0);
                }
                break;
            case 83:
                // Values above 1 count down while queueing event 5. At 1, event 6 is queued on
                // every paint and the value stays at 1.
                if (width > 1) {
                    GameCanvas.addEffect(19, 72, 5,
                        paramX - camX, paramY - camY, 0, 1, 2);
                    width--;
                } else if (width > 0) {
                    GameCanvas.addEffect(19, 72, 6,
                        paramX - camX, paramY - camY, 0, 1, 2);
                }
                break;
            case 101:
                if (width > 0) {
                    int markerY = this.sprite.frameOffset(initialState, 0, 0, 0);
                    int iconFrames = GameCanvas.sprites[8].frameCount(9);
                    GameCanvas.sprites[8].paint(g, 9,
                        accelTimer % iconFrames,
                        paramX - GameCanvas.cameraLeft,
                        paramY - GameCanvas.cameraTop + 8 - markerY,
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
        return (typeFlags[paramType] & 1) != 0;
    }

    /** Flip horizontal facing direction (mirror velocity). */
    final void flip() {
        hidden = !hidden;
        int sign = hidden ? -1 : 1;
        // Magnitudes are kept and only the sign follows facing. For example, slideX -300 becomes
        // 300 when facing right.
        moveDir = sign * Math.abs(moveDir);
        moveDist = sign * Math.abs(moveDist);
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
    void updateFrame() {
        advanceFrame();
        // A groupId of -1 means no sequence is running.
        if (linkId != -1) {
            // each step of a sequence is an 8-byte record
            byte[] sB = GameCanvas.actorFrames[GameCanvas.stageIndex][linkId];
            byte sBLen = GameCanvas.actorSpriteCounts[GameCanvas.stageIndex][linkId];
            int sBStartOffset = waitTicks << 3;
            byte frameFlag = sB[sBStartOffset + 7];
            int sBPStartTime = sB[sBStartOffset] & 0xff;
            // The sequence ends at the start time of its last record.
            int sBPEndTime = sB[(sBLen - 1) << 3] & 0xff;
            int createSpriteJump = -1;
            if (GameCanvas.stageStep == sBPStartTime) {
                if ((frameFlag & 0x2) != 0) {
                    // Only the low byte of the flag is used, so this is bit 0x08 of actionType.
                    clearFlag(-2147483640);
                } else {
                    setFlag(-2147483640);
                }
                boolean sBFlipH = (frameFlag & 0x1) != 0;
                changeAnimation(sB[sBStartOffset + 1] & 0xff);
                if (paramType == 120) {
                    int cReserve = sB[sBStartOffset + 2] & 0xff;
                    if (cReserve != 255) {
                        data[1] = cReserve;
                    }
                }
                if ((frameFlag & 0x10) == 0) {
                    speedX = readWordAt3(sB, sBStartOffset, true);
                    speedY = readWordAt5(sB, sBStartOffset, true);
                } else if (paramType == 2 && GameCanvas.stageIndex == GameCanvas.findStageIndex(frameNo)) {
                    // Camera plus (320, 176) is the centre of the 640 by 352 area used by
                    // isOnScreen, converted to fixed point.
                    setFixedPosition((GameCanvas.cameraLeft + 320) << 8, (GameCanvas.cameraTop + 176) << 8);
                }
                // The next step is the following record only while this one is not the last; on
                // the last record it is the same record, so the slide below comes out as zero.
                int nSBStartOffset = sBPStartTime < sBPEndTime ? sBStartOffset + 8 : sBStartOffset;
                byte nFrameFlag = sB[nSBStartOffset + 7];
                int nSBPStartTime = sB[nSBStartOffset] & 0xff;
                int nFixedX = speedX;
                int nFixedY = speedY;
                if ((nFrameFlag & 0x10) == 0) {
                    nFixedX = readWordAt3(sB, nSBStartOffset, true);
                    nFixedY = readWordAt5(sB, nSBStartOffset, true);
                }
                if ((frameFlag & 0x20) != 0) {
                    onHit(0, null);
                }
                if (paramType == 2 && GameCanvas.stageIndex == GameCanvas.findStageIndex(frameNo)) {
                    Creature selfCopy1 = this;
                    switch (state) {
                        case 0:
                        case 1:
                            selfCopy1.animIndex = 0;
                            selfCopy1.setFixedPosition(selfCopy1.speedX, selfCopy1.speedY);
                            break;
                        case 2:
                            selfCopy1.animIndex = 26;
                            selfCopy1.setFixedPosition(selfCopy1.speedX, selfCopy1.speedY);
                            break;
                        case 3:
                            selfCopy1.animIndex = 0;
                            selfCopy1.setFixedPosition(selfCopy1.speedX, selfCopy1.speedY);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            selfCopy1.animIndex = 26;
                            selfCopy1.setFixedPosition(selfCopy1.speedX, selfCopy1.speedY);
                            break;
                        case 7:
                            selfCopy1.setFixedPosition(GameCanvas.cameraCenterX << 8, GameCanvas.cameraCenterY << 8);
                            break;
                    }
                }
                // spread the move to the next step evenly over the frames in between
                if (nSBPStartTime > sBPStartTime) {
                    // Integer division drops the remainder; moving 2560 (10 px) over 5 frames
                    // gives 512 per frame, but 2600 over 5 also gives 520 and loses nothing only
                    // when it divides evenly.
                    moveDir = (nFixedX - speedX) / (nSBPStartTime - sBPStartTime);
                    moveStep = (nFixedY - speedY) / (nSBPStartTime - sBPStartTime);
                } else {
                    moveDir = 0;
                    moveStep = 0;
                }
                hidden = sBFlipH;
                setFixedPosition(speedX, speedY);
                // frameStep stays on the last record once reached.
                if (waitTicks < sBLen - 1) {
                    waitTicks++;
                }
                if ((frameFlag & 0x4) != 0) {
                    linkId = -1;
                    activation = 4;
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
            if (GameCanvas.stageStep <= sBPEndTime) {
                if (GameCanvas.stageStep != sBPStartTime) {
                    setFixedPosition(speedX + moveDir, speedY + moveStep);
                }
                if (paramType == 2 && GameCanvas.stageIndex == GameCanvas.findStageIndex(frameNo)) {
                    updateViewpoint();
                } else if (paramType == 3 && state == 5) {
                    settleTop();
                } else if (paramType == 46 || paramType == 47) {
                    updateBehavior2();
                }
            }
            // Ending the sequence waits until this frame's slide and per-type update have run.
            if (createSpriteJump >= 0) {
                finishAction(createSpriteJump == 1, false);
            }
        }
        if (GameCanvas.stageSkip == 1 && GameCanvas.isKeyDown(19)) {
            GameCanvas.stageSkip = 2;
        }
    }

    void setSequence(int groupId) {
        this.linkId = groupId;
        waitTicks = 0;
        // Sequence 0 of type 2 applies its first record's position at once instead of waiting for
        // its start frame.
        if (paramType == 2 && groupId == 0) {
            byte[] sB = GameCanvas.actorFrames[GameCanvas.stageIndex][this.linkId];
            byte frameFlag = sB[7];
            if ((frameFlag & 0x10) == 0) {
                speedX = readWordAt3(sB, 0, true);
                speedY = readWordAt5(sB, 0, true);
            } else if (GameCanvas.stageIndex == GameCanvas.findStageIndex(frameNo)) {
                setFixedPosition((GameCanvas.cameraLeft + 320) << 8, (GameCanvas.cameraTop + 176) << 8);
            }
            setFixedPosition(speedX, speedY);
            updateViewpoint();
        } else if (paramType == 67) {
            eraseSprite();
        } else if (paramType == 98) {
            GameCanvas.setTileArea(paramX - 64 + 3, paramY - 32 - 3, 1, 4, (byte) 0);
        }
    }

    private void finishAction(boolean updateAfter, boolean silent) {
        // Calling this with no sequence running does nothing, so repeated calls are harmless.
        if (linkId == -1) {
            return;
        }
        linkId = -1;
        waitTicks = 0;
        // Silent mode only stops the sequence without any per-type effects or state update.
        if (silent) {
            return;
        }
        if (paramType == 2) {
            forced = true;
        } else if (paramType == 67) {
            reset2();
        } else if (paramType == 50) {
            followPath();
        } else if (paramType == 5) {
            if (!GameCanvas.finishedFlag) {
                GameCanvas.playerScripted = false;
                player.selection = 0;
                player.pendingTarget = null;
                if (player.hasMoreSteps()) {
                    player.advanceStep();
                } else {
                    settleMid();
                }
            }
        } else if (paramType == 7) {
            snapRow();
            if (state == 8) {
                ((Creature2) this).handleEvent(70);
                ((Creature2) this).changeAnimation(8);
                ((Creature2) this).moveLimit = 0;
            }
        } else if (paramType == 10) {
            handleEvent(0);
        }
        if (updateAfter) {
            updateState();
        }
    }

    final boolean hasFlag(int flag) {
        // Only the low byte of flag is tested.
        if ((variant & (flag & 0xff)) != 0) {
            return true;
        }
        return false;
    }

    private void setFlag(int flag) {
        variant |= flag & 0xff;
    }

    private void clearFlag(int flag) {
        variant &= (~flag) & 0xff;
    }

    final boolean hasExtraFlag(int flag) {
        if ((variant & 0x100) != 0) {
            return true;
        }
        return false;
    }

    final void setExtraFlag(int flag) {
        variant |= 0x100;
    }

    final void clearExtraFlag(int flag) {
        variant &= (~0x100) & 0xfffff;
    }

    void onAnimationSet(int newAnim) {
    }

    void changeAnimation(int newAnim) {
        if (sprite == null) {
            frame = state;
            state = newAnim;
            initialState = newAnim;
            return;
        }
        if (state == newAnim) {
            refreshHitbox();
            frameTimer = -1;
            return;
        }
        int oldAnimFrame2 = frame;
        frame = state;
        state = newAnim;
        if (state >= 0) {
            // Animation ids of 300 and above all fall back to 56.
            if (state >= 300) {
                initialState = 56;
                state = 56;
            } else {
                initialState = state;
            }
            // Going back to the animation used before the previous one keeps the current frame
            // when it had finished and the frame is still in range.
            if (oldAnimFrame2 == state && visible && homeX < sprite.frameCount(state)) {
                if (homeX != 0) {
                    advanceFrame();
                }
            } else {
                homeX = 0;
            }
            refreshHitbox();
            onAnimationSet(newAnim);
            height = 0;
            visible = false;
        } else {
            // A negative id marks the animation finished and leaves the displayed one as it was.
            visible = true;
        }
        frameTimer = -1;
    }

    final void advanceFrame() {
        if (state < 0 || sprite == null) {
            return;
        }
        height++;
        if (height < sprite.frameDuration(state, homeX)) {
            return;
        }
        homeX++;
        if (homeX >= sprite.frameCount(state)) {
            visible = true;
            // A nextState below -1 holds the last frame instead of looping to frame 0.
            if (frameTimer >= -1) {
                homeX = 0;
            } else {
                homeX--;
            }
        }
        // Type 5 keeps its hitbox from the last frame once the animation has finished.
        if (paramType != 5 || !visible) {
            refreshHitbox();
        }
        height = 0;
    }

    final boolean isStunned() {
        if (moveLimit > 0) {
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
        if (paramX >= scrX && paramX <= scrX + 640 && paramY >= scrY && paramY <= scrY + 352) {
            return true;
        }
        return false;
    }

    private boolean isNearScreen(int scrX, int scrY, int buffer) {
        if (paramX >= scrX && paramX <= scrX + 640 + 32 && paramY >= scrY && paramY <= scrY + 352 + 32) {
            return true;
        }
        return false;
    }

    final boolean overlapsSprite(Creature E2) {
        int xOffset = E2.paramX - paramX;
        int yOffset = E2.paramY - paramY;
        if (hidden) {
            // Rather than mirroring a box, the offset is shifted: mirroring [l, r] gives [-r, -l],
            // which is [l, r] moved by -(l + r), so l = -10, r = 20 becomes [-20, 10].
            xOffset -= -(attackRect[2] + attackRect[0]);
        }
        if (E2.hidden) {
            xOffset -= E2.attackRect[2] + E2.attackRect[0];
        }
        if (attackRect[2] < E2.attackRect[0] + xOffset) {
            return false;
        }
        if (attackRect[0] > E2.attackRect[2] + xOffset) {
            return false;
        }
        if (attackRect[3] < E2.attackRect[1] + yOffset) {
            return false;
        }
        if (attackRect[1] > E2.attackRect[3] + yOffset) {
            return false;
        }
        return true;
    }

    final boolean overlapsCollision(Creature E2) {
        int xOffset = E2.paramX - paramX;
        int yOffset = E2.paramY - paramY;
        if (hidden) {
            xOffset -= -(hitBox[2] + hitBox[0]);
        }
        if (E2.hidden) {
            xOffset -= E2.attackRect[2] + E2.attackRect[0];
        }
        if (hitBox[2] < E2.attackRect[0] + xOffset) {
            return false;
        }
        if (hitBox[0] > E2.attackRect[2] + xOffset) {
            return false;
        }
        if (hitBox[3] < E2.attackRect[1] + yOffset) {
            return false;
        }
        if (hitBox[1] > E2.attackRect[3] + yOffset) {
            return false;
        }
        return true;
    }

    final int getFrameWidth(int cFrame) {
        return params[frameNo][2];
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
        hidden = source.paramX < paramX;
    }

    boolean isAttackable() {
        boolean sBAttack = true;
        if ((paramType == 8 || paramType == 9) && status == 2) {
            sBAttack = false;
        }
        return sBAttack;
    }

    final void addFlags(int flag) {
        homeY |= flag;
    }

    final void clearFlags() {
        homeY = 0;
    }

    final void updateBounds(int slot, int[] box) {
        if (sprite == null) {
            return;
        }
        sprite.computeBox(box, initialState, homeX, hidden);
    }

    final void updateCollision() {
        if (sprite == null) {
            return;
        }
        sprite.computeBox(hitBox, initialState, homeX, hidden);
    }

    private void refreshBounds() {
        bounds[1] = paramY + baseParams[1];
        bounds[3] = paramY + baseParams[3];
        // Bit 0x01 of actionType inverts the mirroring, so the local box is flipped when this flag
        // and facingLeft differ.
        if (hidden == hasFlag(-2147483647)) {
            bounds[0] = paramX + baseParams[0];
            bounds[2] = paramX + baseParams[2];
        } else {
            bounds[0] = paramX - baseParams[2];
            bounds[2] = paramX - baseParams[0];
        }
    }

    final void syncPosition() {
        // The arithmetic shift rounds toward negative infinity, so fixed -1 gives pixel -1.
        paramX = speedX >> 8;
        paramY = speedY >> 8;
    }

    final void updateHitbox(int newAnim, int newFrame) {
        if (newAnim < 0) {
            newAnim = frame;
        }
        if (sprite == null) {
            return;
        }
        sprite.computeBox(attackRect, newAnim, newFrame, hidden);
        triggerRect[1] = attackRect[1] + paramY;
        triggerRect[3] = attackRect[3] + paramY;
        triggerRect[0] = (hidden ? -attackRect[2] : attackRect[0]) + paramX;
        triggerRect[2] = (hidden ? -attackRect[0] : attackRect[2]) + paramX;
    }

    final void refreshHitbox() {
        if (sprite == null) {
            return;
        }
        sprite.computeBox(attackRect, initialState, homeX, hidden);
        triggerRect[1] = attackRect[1] + paramY;
        triggerRect[3] = attackRect[3] + paramY;
        triggerRect[0] = (hidden ? -attackRect[2] : attackRect[0]) + paramX;
        triggerRect[2] = (hidden ? -attackRect[0] : attackRect[2]) + paramX;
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
        if ((maskTile(tileAhead(attackRect[0], attackRect[3], true), collisionMask) & ~0x3f) == 0 && (maskTile(tileAhead(attackRect[2], attackRect[3], true), collisionMask) & ~0x3f) == 0) {
            // Both bottom corners being clear still counts as ground when the tile under the
            // centre is 2 and the one a tile above it is 0.
            return tileAhead(0, attackRect[3], true) == 2 && tileAhead(0, attackRect[3] - 32, true) == 0;
        }
        return true;
    }

    void moveAndCollide() {
        if (state < 0) {
            return;
        }
        homeY = 0;
        addFlags(hidden ? 1 : 0);
        // The animation's own per-frame step is added to the velocity only for this move and taken
        // off again after it, so it never builds up across frames.
        int dx2 = sprite.stepX(initialState, homeX, height, homeY) << 8;
        moveDir += dx2;
        int dy2 = sprite.stepY(initialState, homeX, height, 0) << 8;
        moveStep += dy2;
        // Type 5 collides with every nonzero tile; others use mask 64, which ignores tiles with
        // bit 64 set.
        byte cMask = paramType == 5 ? (byte) 0 : (byte) 64;
        if (enabled) {
            // move horizontally at most one 32-pixel tile per step
            int xLimit = 0;
            while (moveDir > 0 ? xLimit < moveDir : xLimit > moveDir) {
                int xStep = 8192;
                if (moveDir < 0) {
                    xStep = -8192;
                }
                xLimit += xStep;
                if (moveDir > 0 ? xLimit > moveDir : xLimit < moveDir) {
                    // The last partial step moves only the remainder; slideX 20000 moves 8192,
                    // 8192, then 3616.
                    speedX += moveDir - (xLimit - xStep);
                    xLimit = moveDir;
                } else {
                    speedX += signedByDirection(8192);
                }
                paramX = speedX >> 8;
                syncPosition();
                int xCheck = attackRect[2] % 32;
                if (xCheck == 0) {
                    xCheck = 32;
                }
                xCheck = moveDir > 0 ? xCheck : (-xCheck);
                int xCheckInc = moveDir > 0 ? 32 : -32;
                int xSide = moveDir > 0 ? attackRect[2] : (-attackRect[2]);
                // When the leading edge lies in another tile column than the centre, all columns
                // in between are probed; otherwise only the edge itself.
                if (paramX / 32 != (paramX + xSide) / 32) {
                    // Probes start at the first tile boundary inside the box (edges[2] % 32, or a
                    // full 32 when that is 0) and then step one tile at a time, so every column
                    // the leading edge crossed is checked at the top, middle and bottom of the
                    // box.
                    for (int tx = 0; moveDir > 0 ? tx <= xSide : tx >= xSide; tx += tx == 0 ? xCheck : xCheckInc) {
                        if ((maskTile(tileAhead(tx, attackRect[1], false), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(tx, (attackRect[1] + attackRect[3]) >> 1, false), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(tx, attackRect[3], false), cMask) & ~0x3f) != 0) {
                            if (moveDir > 0) {
                                alignToEdgeBack(true);
                                break;
                            }
                            if (moveDir < 0) {
                                alignToEdgeForward(true);
                                break;
                            }
                        }
                    }
                    continue;
                }
                if ((maskTile(tileAhead(xSide, attackRect[1], false), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(xSide, (attackRect[1] + attackRect[3]) >> 1, false), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(xSide, attackRect[3], false), cMask) & ~0x3f) != 0) {
                    if (moveDir > 0) {
                        alignToEdgeBack(true);
                        break;
                    }
                    if (moveDir < 0) {
                        alignToEdgeForward(true);
                        break;
                    }
                }
            }
            // With no horizontal speed left the creature follows the ground boundary, except types
            // 55 and 5.
            if (paramType != 55 && paramType != 5 && moveDir == 0) {
                syncPosition();
                walkAlongBoundary(cMask);
            }
            syncPosition();
            int walkedY = 0;
            while (moveStep > 0 ? walkedY < moveStep : walkedY > moveStep) {
                int yStep = 8192;
                if (moveStep < 0) {
                    yStep = -8192;
                }
                walkedY += yStep;
                if (moveStep > 0 ? walkedY > moveStep : walkedY < moveStep) {
                    speedY += moveStep - (walkedY - yStep);
                    walkedY = moveStep;
                } else {
                    speedY += yStep;
                }
                syncPosition();
                if (moveStep > 0) {
                    if (canMoveTo(cMask)) {
                        // Landing puts the bottom edge one pixel above the tile row it entered; a
                        // bottom at y 70 (70 % 32 = 6) moves up 7 to 63.
                        paramY -= ((attackRect[3] + paramY) % 32) + 1;
                        speedY = paramY << 8;
                        break;
                    }
                } else if (moveStep < 0) {
                    if ((maskTile(tileAhead(attackRect[2], attackRect[1], true), cMask) & ~0x3f) != 0 || (maskTile(tileAhead(attackRect[0], attackRect[1], true), cMask) & ~0x3f) != 0) {
                        if (attackRect[1] + paramY > 0) {
                            paramY += (32 - ((attackRect[1] + paramY) % 32)) + 1;
                        } else {
                            // With a negative edges[1] this puts the top edge at row 0.
                            paramY = Math.abs(attackRect[1]);
                        }
                        speedY = paramY << 8;
                        break;
                    }
                }
            }
        } else {
            // Invisible creatures move without any tile collision.
            speedX += moveDir;
            paramX = speedX >> 8;
            speedY += moveStep;
            paramY = speedY >> 8;
        }
        // Acceleration is applied after moving, so it first affects the next frame.
        moveDir += moveDist;
        moveStep += moveTimer;
        moveDir -= dx2;
        moveStep -= dy2;
        Creature E2 = this;
        if (E2.paramType == 7 && (E2.state == 23 || E2.state == 38 || E2.state == 37 || E2.state == 26 || E2.state == 41 || E2.state == 2)) {
            return;
        }
        boolean z;
        // While the player hovers this type 7 creature, the player's hoverFlip decides its facing.
        if (E2.paramType == 7 && player.hoverActive && player.hoverTarget == E2) {
            z = player.hoverFlip;
        } else if (E2.paramType == 5 && (E2.state == 29 || E2.state == 30 || E2.state == 26 || E2.state == 27 || E2.state == 130 || E2.state == 131 || E2.state == 62 || E2.state == 187 || E2.state == 188)) {
            return;
        } else if (E2.paramType == 67 || E2.paramType == 98) {
            return;
        } else {
            // Facing follows horizontal velocity; zero velocity keeps the current facing.
            if (E2.moveDir > 0) {
                E2.hidden = false;
            } else if (E2.moveDir < 0) {
                E2.hidden = true;
            }
            if (E2.paramType != 7 || E2.state != 7) {
                return;
            }
            // Type 7 in animation 7 ends up facing away from its movement.
            z = !E2.hidden;
        }
        E2.hidden = z;
    }

    final boolean isNear(Creature E2) {
        // True when the other creature is ahead or less than 5 pixels behind.
        if (!hidden && E2.paramX > paramX - 5 || hidden && E2.paramX < paramX + 5) {
            return true;
        }
        return false;
    }

    final void setPosition(int newX, int newY) {
        paramX = newX;
        paramY = newY;
        // Pixel coordinates carry no fraction, so any sub-pixel remainder is dropped.
        speedX = paramX << 8;
        speedY = paramY << 8;
    }

    // positions are kept in fixed point with 8 fractional bits
    final void setFixedPosition(int newX, int newY) {
        speedX = newX;
        speedY = newY;
        paramX = speedX >> 8;
        paramY = speedY >> 8;
    }

    final int isInside(int locX, int locY) {
        return tileAhead(locX, locY, true);
    }
    final int tileAhead(int dx, int dy, boolean selectSecondCornerWhenFacingLeft)
    {
        int x = paramX, y = paramY;
        // Facing left mirrors the horizontal offset only when asked; dy is never mirrored.
        if (selectSecondCornerWhenFacingLeft && hidden)
            x -= dx;
        else
            x += dx;
        return GameCanvas.getTileType(x, y + dy);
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
        int columns = ((toX + paramX) / 32 - (fromX + paramX) / 32) + 1;
        for(int column = 0; column < columns; column++)
        {
            int x;
            if((x = fromX + (column << 5)) > toX)
                x = toX;
            // 64 matches any tile with that bit set; any other value must match exactly.
            if(tile != 64 && tileAhead(x, dy, false) == tile || tile == 64 && (tileAhead(x, dy, false) & tile) != 0)
                return x + paramX;
        }

        return -1;
    }

    final void alignToEdgeForward(boolean skipWidth)
    {
        int j = 0;
        if(skipWidth) {
            j = attackRect[2] / 32;
        }
        if(-attackRect[2] + paramX >= 0) {
            // Moves right until posX-edges[2] is a multiple of 32, e.g. posX=100 and edges[2]=10
            // give 106. With skipWidth, it moves a further edges[2]/32 whole tiles.
            paramX += 32 - (-attackRect[2] + paramX) % 32 + (j << 5);
        } else {
            paramX = attackRect[2];
        }
        // The fixed-point copy keeps 8 fractional bits and must be resynced after every direct
        // posX change.
        speedX = paramX << 8;
    }

    final void alignToEdgeBack(boolean skipWidth)
    {
        int j = 0;
        if(skipWidth) {
            j = attackRect[2] / 32;
        }
        // Leaves posX+edges[2] on the last pixel of the previous tile: posX=100 and edges[2]=10
        // give 85, and 85+10=95.
        paramX -= (attackRect[2] + paramX) % 32 + 1 + (j << 5);
        speedX = paramX << 8;
    }

    final void followWall()
    {
        if((tileAhead(attackRect[0], attackRect[3] + attackRect[1] >> 1, true) & -64) != 0 &&
                (tileAhead(attackRect[0], attackRect[3] + attackRect[1] >> 1, true) & 64) == 0)
        {
            if(!hidden) {
                alignToEdgeForward(true);
            } else {
                alignToEdgeBack(true);
            }
            return;
        }
        if((tileAhead(attackRect[2], attackRect[3] + attackRect[1] >> 1, true) & -64) == 0)
            return;
        if((tileAhead(attackRect[2], attackRect[3] + attackRect[1] >> 1, true) & 64) != 0)
            return;
        // The edges[2] side is opposite edges[0], so the alignment direction flips from the branch
        // above.
        if(hidden) {
            alignToEdgeForward(true);
        } else {
            alignToEdgeBack(true);
        }
    }

    final void walkAlongBoundary(byte tile)
    {
        // Assumes edges[2] is positive and edges[0] negative; otherwise one loop never runs.
        for(int x = attackRect[2]; x > 0; x -= 32)
        {
            if((maskTile(tileAhead(x, attackRect[1], true), tile) & -64) == 0 &&
                    (maskTile(tileAhead(x, attackRect[3], true), tile) & -64) == 0)
                continue;
            if((maskTile(tileAhead(attackRect[0], attackRect[1], true), tile) & -64) == 0 &&
                    (maskTile(tileAhead(attackRect[0], attackRect[3], true), tile) & -64) == 0)
            {
                if(!hidden) {
                    alignToEdgeBack(false);
                } else {
                    alignToEdgeForward(false);
                }
            }
        }
        for(int x = attackRect[0]; x < 0; x += 32)
        {
            if((maskTile(tileAhead(x, attackRect[1], true), tile) & -64) == 0 &&
                    (maskTile(tileAhead(x, attackRect[3], true), tile) & -64) == 0)
                continue;
            if((maskTile(tileAhead(attackRect[2], attackRect[1], true), tile) & -64) == 0 &&
                    (maskTile(tileAhead(attackRect[2], attackRect[3], true), tile) & -64) == 0)
            {
                if(hidden) {
                    alignToEdgeBack(false);
                } else {
                    alignToEdgeForward(false);
                }
            }
        }
    }

    int signedByDirection(int j)
    {
        return hidden ? (-j) : j;
    }

    final void settleTop()
    {
        settleAt(0);
    }

    final void settleMid()
    {
        settleAt(attackRect[0] + attackRect[2] >> 1);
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
            paramY++;
        }

        speedX = paramX << 8;
        speedY = paramY << 8;
    }

    private void snapToTile()
    {
        // Rounds to the nearest tile boundary, then steps back one pixel: posY=50 gives 2*32-1=63.
        paramX = ((paramX + 16) / 32 << 5) - 1;
        paramY = ((paramY + 16) / 32 << 5) - 1;
        speedX = paramX << 8;
        speedY = paramY << 8;
    }

    final void snapRow()
    {
        paramY = ((paramY + 16) / 32 << 5) - 1;
        speedY = paramY << 8;
    }

    final void snapColumn()
    {
        // Puts the leading edge on a tile boundary. Facing right with edges[2]=10 and posX=100:
        // 96-10=86, then +31 gives 117, so the edge sits at 127, the last pixel of the tile.
        // Facing left it lands on the first pixel, e.g. 74-10=64.
        paramX = ((signedByDirection(attackRect[2]) + paramX) / 32 << 5) - signedByDirection(attackRect[2]);
        if(hidden ^ true)
            paramX += 31;
        speedX = paramX << 8;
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
            byte t1 = GameCanvas.getTileType(cx >> 12, cy >> 12);
            byte t2 = GameCanvas.getTileType(cx >> 12, (cy >> 12) - 32);
            if((t1 & -64) != 0 || t1 == 2 && (t2 == 0 || t2 == 16))
            {
                scrollX = cx >> 12;
                scrollY = cy >> 12;
                return stopTile;
            }
            for(int step = 0; step < w2 - 1; step++)
            {
                cx += stepX12;
                cy += stepY12;
                t1 = GameCanvas.getTileType(cx >> 12, cy >> 12);
                t2 = GameCanvas.getTileType(cx >> 12, (cy >> 12) - 32);
                if((t1 & -64) != 0 || t1 == 2 && (t2 == 0 || t2 == 16))
                {
                    scrollX = cx >> 12;
                    scrollY = cy >> 12;
                    return stopTile;
                }
            }

        } else
        {
            // -64 matches any tile with a bit from 64 upward set; any other stopTile must match
            // exactly.
            if(GameCanvas.getTileType(cx >> 12, cy >> 12) == stopTile || stopTile == -64 && (GameCanvas.getTileType(cx >> 12, cy >> 12) & -64) != 0)
            {
                scrollX = cx >> 12;
                scrollY = cy >> 12;
                return stopTile;
            }
            for(int step = 0; step < w2 - 1; step++)
            {
                cx += stepX12;
                cy += stepY12;
                if(GameCanvas.getTileType(cx >> 12, cy >> 12) == stopTile || stopTile == -64 && (GameCanvas.getTileType(cx >> 12, cy >> 12) & -64) != 0)
                {
                    scrollX = cx >> 12;
                    scrollY = cy >> 12;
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
        return paramType == 45 && (state == 3 || state == 4 || state == 5 || state == 14 || state == 22 || state == 23 || state == 24);
    }

    private int lineOfSight(Creature s, int maxDrop)
    {
        // cache must already be allocated; updateReach reads it first.
        updateReach();
        int w2 = paramX - (savedVars[0] >> 1);
        int cx = paramX + (savedVars[0] >> 1);
        int cy = paramY;
        int cw = savedVars[1];
        // Side effect: the camera focus row follows this creature while the player stands between
        // its side edges.
        if(s == player && paramX + attackRect[2] >= ((Creature) (player)).paramX && paramX + attackRect[0] <= ((Creature) (player)).paramX)
            GameCanvas.focusY = paramY;
        // s must lie within half the cached width plus a 32 px margin horizontally. Its top plus
        // maxDrop must reach below this creature's posY, and its bottom must lie above the cached
        // floor plus 32.
        if(s.paramX > w2 - 32 && s.paramX < cx + 32 && s.paramY + s.attackRect[1] + maxDrop > cy && s.paramY + s.attackRect[3] < cw + 32)
            return paramY;
        else
            return -1;
    }

    final int findNeighbour(int maxDrop)
    {
        for(int i = 0; i < activeCount; i++)
        {
            Creature s;
            // The first airborne sprite that reaches this creature wins, and its posY is returned.
            if((s = activeObjects[i]) != this && s.isAirborne())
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
        if(paramX == savedVars[2] && paramY == savedVars[3])
            return;
        Sprite sprite = this.sprite;
        int width = sprite.frameFor(initialState, homeX);
        width = sprite.frameWidth(width);
        int maxY = paramY;
        maxY -= paramY % 32;
        maxY++;
        int firstY = maxY;
        // In each column the first solid or type-2 tile is taken, and the deepest of these is
        // kept. Columns with no floor before row layerHeights[2] add nothing.
        for(int x = paramX - width / 2; x < paramX + width / 2; x += 32)
            for(int y = firstY; y < (GameCanvas.layerHeights[2] << 5); y += 32)
            {
                byte tile;
                if(((tile = GameCanvas.getTileType(x, y)) & -64) != 0 || tile == 2)
                {
                    if(y > maxY)
                        maxY = y;
                    break;
                }
            }

        savedVars[0] = width;
        savedVars[1] = maxY;
        savedVars[2] = paramX;
        savedVars[3] = paramY;
    }

    private void resetLast()
    {
        animFrame = animDelay = -1;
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
            (s = objects[index]).refreshHitbox();
            if(rectsOverlap(s.triggerRect, bounds))
                return result;
            break;

        case 2: // '\002'
            if(GameCanvas.hasMeter())
                return result;
            break;

        case 3: // '\003'
            // A walkable creature is cast to Creature2 here, so only Creature2 instances may
            // report walkable.
            if((s = objects[index]).isWalkable())
            {
                Creature2 other;
                if((other = (Creature2)s).status == 70 && s.checkNeighbours())
                    return result;
            } else
            if(s.forced || s.activation == 4)
                return result;
            break;

        case 4: // '\004'
            s = objects[index];
            for(int k2 = 0; k2 < activeObjects.length; k2++)
                if(s == activeObjects[k2])
                    return result;

            break;

        case 5: // '\005'
            (s = objects[index]).refreshHitbox();
            if(rectsOverlap(s.triggerRect, bounds) && GameCanvas.isKeyDown(5))
                return result;
            break;

        case 6: // '\006'
            if(GameCanvas.isMeterFull())
                return result;
            break;

        case 7: // '\007'
            if(!GameCanvas.isMeterFull())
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
            if(GameCanvas.sceneMode == 1)
                return result;
            break;

        case 11: // '\013'
            if(GameCanvas.sceneMode != 1)
                return result;
            break;
        }
        // Unknown kinds and unmet conditions both give -1.
        return -1;
    }

    private void resetCounter()
    {
        handleEvent(0);
        accelTimer = 0;
    }

    private void triggerAction()
    {
        if(forced || GameCanvas.screenState != 7)
            return;
        // acted is set before dispatch, so even the flush path fires only once. Nothing fires
        // outside screen state 7.
        forced = true;
        int f = data[0];
        int g = data[1];
        if(f < 0)
        {
            GameCanvas.stopMusic();
            return;
        }
        if(f == 30)
        {
            GameCanvas.requestMusic(SoundTable.levelMusic[GameCanvas.activeLevel]);
            return;
        }
        // Ids up to 11 request a scene and larger ids play an effect. Any g of 0 or less is passed
        // on as -1.
        if(f <= 11)
            GameCanvas.requestMusicLoops(f, g <= 0 ? -1 : g);
        else
            GameCanvas.playEffect(f, g <= 0 ? -1 : g, false);
    }

private void handleState()
{
    switch(state)
    {
    case 1: // '\001'
        if(player.isWithin(bounds))
            advanceState();
        break;
    case 2: // '\002'
        // Shakes on ticks 0, 2 and 4 of every 39-tick cycle.
        if(GameCanvas.frameCounter % 39 <= 4 && GameCanvas.frameCounter % 2 == 0)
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
            if(k >= activeCount)
                break;
            Creature i;
            if((i = activeObjects[k]).paramType == 89 && i.state == 3)
            {
                i.refreshHitbox();
                if(rectsOverlap(i.triggerRect, bounds))
                {
                    i.changeAnimation(9);
                    i.frameTimer = 12;
                }
            } else
            if(i.paramType == 25)
            {
                i.refreshHitbox();
                if(rectsOverlap(i.triggerRect, bounds))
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
        if(state == 8)
        {
            player.refreshHitbox();
            boolean f3;
            if(f3 = pointInRect(player.triggerRect[0] + player.triggerRect[2] >> 1, player.triggerRect[1] + player.triggerRect[3] >> 1, bounds))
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
        int phase = GameCanvas.frameCounter % 20;
        int pulse = phase > 10 ? 20 - phase : phase;
        // Alpha runs from 2 at phase 0 to 122 at phase 10, and is 62 at phase 15.
        int alpha = pulse * 12 + 2;
        GameCanvas.addEffect(20, 0, 8, 640, 352, alpha << 24 | 0xff0000, 0, 1, 2);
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
        Creature i = objects[k];
        refreshBounds();
        // Only types 8 and 9 whose position lies inside bounds get event 2.
        if(pointInRect(i.paramX, i.paramY, bounds))
            switch(i.paramType)
            {
            case 8: // '\b'
            case 9: // '\t'
                i.handleEvent(2);
                break;
            }
        k++;
    } while(true);
    player.leaveArea();
    forced = true;
    activation = 4;
    clearFlag(-2147483644);
    setFlag(-2147483646);
}

final void advanceState()
{
    switch(state)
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
            if(hidden)
                ((Creature) (player)).layer = 1;
        }
        return;

    case 1: // '\001'
        if(player.isReady())
        {
            forced = true;
            activation = 4;
            clearFlag(-2147483644);
            updateAll();
            GameCanvas.addEffect(14, 67, 0, 0, 0, 0, 34, 1);
            return;
        }
        break;

    case 6: // '\006'
        if(player.hasPending() || GameCanvas.hasMeter())
        {
            boolean flag = false;
            if(findInteractive(11, 0, 0) != -1)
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
        player.onCollide(this, 49, -1);
        forced = true;
        activation = 4;
        clearFlag(-2147483644);
        return;

    case 4: // '\004'
        GameCanvas.requestMusicLoops(9, 1);
        GameCanvas.recordStat(11);
        GameCanvas.commitStats();
        GameCanvas.gameMode = 6;
        GameCanvas.unloadProgress = 1;
        GameCanvas.cursorIndex = 0;
        forced = true;
        activation = 4;
        clearFlag(-2147483644);
        return;

    case 10: // '\n'
        GameCanvas.elapsedMillis = 0L;
        GameCanvas.timeLimit = data[0];
        GameCanvas.bobValues[4] = 94;
        GameCanvas.bobValues[5] = 1;
        forced = true;
        activation = 4;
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
        objects[i].save();

}
    /**
     * Fills saveData in a fixed order that load() reads back by index: 14 shared slots, then 2
     * more for type 70 or 7 more for other types. Returns the number of slots used (16 or 21), so
     * saveData must hold at least that many.
     */
    int save() {
        int i = 0;
        vars[i++] = initialState;
        vars[i++] = homeX;
        vars[i++] = variant;
        vars[i++] = hidden ? 1 : 0;
        vars[i++] = paramX;
        vars[i++] = paramY;
        vars[i++] = activation;
        vars[i++] = status;
        vars[i++] = lockX;
        vars[i++] = lockY;
        // bit 1: path started, bit 0: path ended
        vars[i++] = ((climbing ? 1 : 0) << 1) + (grounded ? 1 : 0);
        vars[i++] = moveLimit;
        vars[i++] = forced ? 1 : 0;
        vars[i++] = accelTimer;
        // Type 70 keeps altTimer and altState in slots 14 and 15, where other types keep their
        // motion fields.
        switch (paramType) {
            case 70:
                vars[i++] = animFrame;
                vars[i++] = animDelay;
                break;
            default:
                vars[i++] = moveDir;
                vars[i++] = moveStep;
                vars[i++] = moveDist;
                vars[i++] = moveTimer;
                vars[i++] = width;
                vars[i++] = frameTimer;
                vars[i++] = enabled ? 1 : 0;
                break;
        }
        return i;
    }

    /**
     * Reloads every creature from its saveData, then puts the camera back on the first start point
     * and rebuilds the active list.
     */
    static void restoreAll() {
        Game.locked = false;
        GameCanvas.clearTileMarks();
        GameCanvas.discardStats();
        if (GameCanvas.stageStep >= 0 && GameCanvas.stageIndex >= 0) {
            GameCanvas.unloadStage(true);
        }
        for (int i = 0; i < count; i++) {
            objects[i].restore();
        }
        Game.cameraFollow = true;
        // Same camera target that updateViewpoint sets for anim 1.
        int cameraX = GameCanvas.layerPixelWidths[0] - 640;
        int cameraY = GameCanvas.layerPixelHeights[0] - 352;
        GameCanvas.cameraMode = 0;
        GameCanvas.cameraTargetX = cameraX;
        GameCanvas.cameraTargetY = cameraY;
        GameCanvas.cameraSpeedX = 0;
        GameCanvas.cameraSpeedY = 0;
        // The camera jumps: the tile buffer is filled anew, as at a level start.
        GameCanvas.fullRedraw = true;
        GameCanvas.promptOwner = -1;
        GameCanvas.scroll = 0;
        GameCanvas.paused = false;
        updateAll();
        player.reset();
        GameCanvas.updateCamera(false);
        refreshActive(GameCanvas.cameraLeft, GameCanvas.cameraTop);
        updateActive();
        refreshActive(GameCanvas.cameraLeft, GameCanvas.cameraTop);
        updateActive();
        GameCanvas.setScreenState(7);
        GameCanvas.gameMode = 1;
    }

    /**
     * Reads the slots in the order save() writes them and returns the same count: 16 for type 70,
     * 21 for every other type.
     */
    int restore() {
        GameCanvas.restored = true;
        int savedAnim = vars[0];
        int savedTick = vars[1];
        variant = vars[2];
        hidden = vars[3] == 1;
        paramX = vars[4];
        paramY = vars[5];
        // Position is applied before setMode and loadNode run.
        setPosition(paramX, paramY);
        activation = vars[6];
        status = vars[7];
        handleEvent(status);
        lockX = vars[8];
        lockY = vars[9];
        int pathFlags = vars[10];
        // Unpacks the two path bits the way save() packed them.
        climbing = (pathFlags & 2) != 0;
        grounded = (pathFlags & 1) != 0;
        if (lockX != -1) {
            loadNode(lockY);
        }
        moveLimit = vars[11];
        forced = vars[12] == 1;
        accelTimer = vars[13];
        changeAnimation(savedAnim);
        // Assigned after setAnim so that the saved tick is the value kept.
        homeX = savedTick;
        switch (paramType) {
            case 67:
                // Type 67 runs initSpecial and then goes on to read the 21-slot motion fields like
                // the default case.
                reset2();
                break;
            case 70:
                animFrame = vars[14];
                animDelay = vars[15];
                return 16;
            default:
                break;
        }
        moveDir = vars[14];
        moveStep = vars[15];
        moveDist = vars[16];
        moveTimer = vars[17];
        width = vars[18];
        frameTimer = vars[19];
        enabled = vars[20] == 1;
        return 21;
    }

    /**
     * Uses the frame group of the current anim: groups 0 and 3 write one tile value and group 1
     * another, in a row 3 cells wide.
     */
    private void markTiles() {
        switch (findRow(state, directionFrames)) {
            case 0:
            case 3:
                GameCanvas.setTileArea(paramX - 1, paramY - 96 + 2, 3, 1, (byte) -127);
                return;
            case 1:
                GameCanvas.setTileArea(paramX - 1, paramY - 96 + 2, 3, 1, (byte) -4);
                break;
            default:
                break;
        }
    }

    private void updateHazard() {
        markTiles();
        // Only frames in group 3 advance the frame and can hurt the player.
        if (findRow(state, directionFrames) == 3) {
            updateCollision();
            if (overlapsCollision(player)) {
                player.onCollide(this, 29, 110);
            }
        }
    }

    private void checkTrigger() {
        if (player.isWithin(bounds) && player.isStunned() && player.canInteract()) {
            startEvent();
        }
    }

    final void startEvent() {
        GameCanvas.stageIndex = GameCanvas.findStageIndex(frameNo);
        GameCanvas.stageOwner = frameNo;
        GameCanvas.stageStep = 0;
        GameCanvas.loadStage();
        // Sets state 4 after the event begins.
        activation = 4;
        clearFlag(-2147483644);
    }

    private void updateViewpoint() {
        int shakeX = 0;
        int shakeY = 0;
        // Shake flips between +6 and -6 on every frame: anim 5 shakes on x and anim 6 shakes on y.
        if (state == 5) {
            if (GameCanvas.frameCounter % 2 > 0) {
                shakeX = 6;
            } else {
                shakeX = -6;
            }
        } else if (state == 6) {
            if (GameCanvas.frameCounter % 2 > 0) {
                shakeY = 6;
            } else {
                shakeY = -6;
            }
        }
        switch (state) {
            case 0:
            case 7:
                Game.cameraFollow = true;
                animIndex = 0;
                break;
            case 1: {
                Game.cameraFollow = false;
                animIndex = 0;
                int cameraX = GameCanvas.layerPixelWidths[0] - 640;
                int cameraY = GameCanvas.layerPixelHeights[0] - 352;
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
                animIndex--;
                if (animIndex < 0) {
                    animIndex = 0;
                }
                break;
            case 3:
                animIndex++;
                if (animIndex > 26) {
                    animIndex = 26;
                }
                break;
            case 4:
            case 5:
            case 6:
                animIndex = 26;
                break;
            default:
                break;
        }
        GameCanvas.focusX = paramX + shakeX;
        GameCanvas.focusY = paramY + shakeY;
        // A stage whose camera has data[1] 1 can be skipped: stageSkip goes from 0 to 1 here, and the
        // right soft key then takes it to 2.
        if (data[1] == 1 && GameCanvas.stageSkip == 0) {
            GameCanvas.stageSkip = 1;
        }
    }

    private void updateSwing() {
        switch (status) {
            case 0:
                return;
            case 1: {
                // Pendulum of radius 200 around (pivotX, pivotY - 200), so its lowest point is the
                // pivot itself. The amplitude is 80*health/200: health 200 gives 80 and health 100
                // gives 40. The shift applies to the whole product, e.g. 80*200/200*128 >> 8 = 40.
                int swingX = 80 * moveLimit / 200 * GameCanvas.sinDegrees(10 * accelTimer, true) >> 8;
                if (data[0] == 1) {
                    int nextX = 80 * moveLimit / 200 * GameCanvas.sinDegrees(10 * (accelTimer + 1), true) >> 8;
                    // lose amplitude each time the swing passes the centre
                    if (nextX * swingX <= 0) {
                        moveLimit--;
                    }
                    // When health runs out, toggleSwing drops mode to 0 and puts the creature back
                    // on the pivot.
                    if (moveLimit <= 0) {
                        swingX = 0;
                        toggleSwing();
                    }
                }
                // 40000 is the radius squared. For swingX 40, swingY = sqrt(38400) = 195, so the y
                // position is pivotY - 5.
                int swingY = GameCanvas.integerSqrt(40000 - swingX * swingX);
                setPosition(accelX + swingX, accelY - 200 + swingY);
                if (flipped) {
                    accelTimer++;
                    return;
                }
                accelTimer--;
                break;
            }
            default:
                break;
        }
    }

    final void startSwing(boolean forward) {
        accelTimer = 0;
        this.flipped = forward;
    }

    final void toggleSwing() {
        switch (status) {
            case 0:
                status = 1;
                // Restarting a swing always begins with health 200, which is full amplitude.
                moveLimit = 200;
                return;
            case 1:
                status = 0;
                setPosition(accelX, accelY);
                moveDir = 0;
                moveTimer = 0;
                moveStep = 0;
                moveDist = 0;
                break;
            default:
                break;
        }
    }

    private void updateLift() {
        GameCanvas.setTileArea(paramX - 16, paramY, 1, 1, (byte) -125);
        switch (status) {
            case 0:
                GameCanvas.setTileArea(paramX - 16, paramY, 1, 1, (byte) -125);
                if (overlapsSprite((Creature) player) && ((Creature) player).paramX > triggerRect[0]
                        && ((Creature) player).paramX < triggerRect[2]) {
                    changeAnimation(1);
                    status = 1;
                    accelTimer = 0;
                    return;
                }
                break;
            case 1:
                if (overlapsSprite((Creature) player) && ((Creature) player).paramX > triggerRect[0]
                        && ((Creature) player).paramX < triggerRect[2]) {
                    // The player has to stay on the lift for 13 frames in a row. Stepping off in
                    // mode 1 sends it back to mode 0 with the timer cleared.
                    accelTimer++;
                    if (accelTimer > 12) {
                        changeAnimation(2);
                        frameTimer = 3;
                        status = 3;
                        int left = paramX - 16;
                        // Snaps to the 32-pixel grid and then moves two cells right. For posX 100:
                        // left 84, which snaps to 64, so destX is 128.
                        int destX = left - left % 32;
                        destX += 64;
                        boolean above = ((Creature) player).paramY <= paramY;
                        player.accelTimer = 0;
                        int destY = ((Creature) player).paramY;
                        if (above) {
                            int top = paramY - paramY % 32;
                            player.changeAnimation(82);
                            // A player at or above the lift is placed on the top of its 32-pixel
                            // row, allowing for the box offset.
                            destY = top - (player.attackRect[1] - 4);
                        }
                        player.changeAnimation(148);
                        player.setPosition(destX, destY);
                        player.frameTimer = 149;
                        return;
                    }
                    break;
                }
                changeAnimation(0);
                status = 0;
                accelTimer = 0;
                return;
            case 3:
                GameCanvas.setTileArea(paramX - 16, paramY, 1, 1, (byte) -3);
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
        if (((Creature) player).paramX > paramX) {
            moveDir = 3600;
        } else {
            moveDir = -3600;
        }
        changeAnimation(2);
        if (Math.abs(((Creature) player).paramX - paramX) >= 18 && moveDir * (((Creature) player).paramX - paramX) > 0) {
            return false;
        }
        moveDir = 0;
        savedVars[0] = 0;
        return true;
    }

    private void updateBoss() {
        // A boss with no first link does nothing at all, not even drawing its bar.
        if (data[0] == -1) {
            return;
        }
        // Switches to mode 4 only once, so the defeat sequence is not restarted every frame.
        if (moveLimit <= 0 && status != 4) {
            handleEvent(4);
        }
        switch (status) {
            case 0:
                handleEvent(1);
                break;
            case 1:
                if (savedVars[0] != 0) {
                    if (chasePlayer()) {
                        changeAnimation(7);
                        frameTimer = 8;
                    }
                    break;
                }
                if (state == 8) {
                    handleEvent(2);
                }
                break;
            case 2: {
                accelTimer++;
                // A player 320 or more pixels away starts a new chase.
                if (Math.abs(((Creature) player).paramX - paramX) >= 320) {
                    savedVars[0] = 1;
                }
                if (savedVars[0] != 0) {
                    if (chasePlayer()) {
                        changeAnimation(7);
                        frameTimer = 8;
                    }
                } else if (state == 8 && savedVars[1] == 1) {
                    handleEvent(3);
                }
                for (int i = 0; i < 3; i++) {
                    // launch the linked shots one after another
                    if (data[i] != -1 && accelTimer == 24 * (i + 1)) {
                        Creature shot = objects[data[i]];
                        shot.setPosition(paramX, paramY);
                        shot.prevX = ((Creature) player).paramX;
                        shot.prevY = ((Creature) player).paramY;
                        shot.handleEvent(1);
                        if (i == 2) {
                            savedVars[1] = 1;
                        }
                    }
                    if (savedVars[1] != 1) {
                        GameCanvas.addEffect(18, 7, 14, accelTimer % 24, ((Creature) player).paramX - GameCanvas.cameraLeft,
                                ((Creature) player).paramY - GameCanvas.cameraTop + 8 - 15, 0, 1, 2);
                    }
                }
                break;
            }
            case 3:
                accelTimer++;
                if (accelTimer > 50) {
                    handleEvent(0);
                }
                break;
            case 4:
                accelTimer++;
                if (visible) {
                    width = 0;
                    forced = true;
                    clearFlag(-2147483644);
                    setFlag(-2147483646);
                    clearFlag(-2147483640);
                    break;
                }
                GameCanvas.playEffect(15, 1, GameCanvas.randomInRange(0, 100) < 50);
                break;
            default:
                break;
        }
        moveAndCollide();
        if (status != 4 && data[0] != -1) {
            // The bar is full at health 110, e.g. 55 shows 50.
            GameCanvas.addEffect(6, 586, 125, 100, moveLimit * 100 / 110, 1, 1, 1);
        }
    }

    private void updateFlyer() {
        advanceFrame();
        // Modes 1, 3 and any unlisted mode leave the labelled block, so they skip the trail,
        // collision and movement. Modes 2 and 4 run them.
        update: {
            switch (status) {
                case 1:
                    if (visible) {
                        handleEvent(2);
                    }
                    break update;
                case 2:
                    break;
                case 3:
                    accelTimer++;
                    if (accelTimer > 5) {
                        handleEvent(0);
                    }
                    break update;
                case 4:
                    // Counts as arrived when within 5 pixels on both axes, or once moving away
                    // from the target on either axis.
                    if (Math.abs(this.paramX - prevX) < 5 && Math.abs(this.paramY - prevY) < 5
                            || moveDir * (prevX - this.paramX) < 0 || moveStep * (prevY - this.paramY) < 0) {
                        setPosition(prevX, prevY);
                        // Arriving inside the view (32 pixels of margin on x) ends in mode 3.
                        // Anywhere else it ends in mode 0.
                        if (this.paramX >= GameCanvas.cameraLeft - 32 && this.paramX <= GameCanvas.cameraLeft + 640 + 32
                                && this.paramY >= GameCanvas.cameraTop && this.paramY <= GameCanvas.cameraTop + 352) {
                            handleEvent(3);
                            break;
                        }
                        handleEvent(0);
                    }
                    break;
                default:
                    break update;
            }
            // trail: four slots of (age, x, y); the oldest slot takes the current position
            int slot = 0;
            for (int i = 1; i < 4; i++) {
                if (savedVars[i * 3] > savedVars[slot * 3]) {
                    slot = i;
                }
            }
            // A new slot starts at age -1, so it is not drawn this frame and is drawn as age 0 on
            // the next. Slots that reach age 4 stop drawing and stop aging.
            savedVars[slot * 3] = -1;
            savedVars[slot * 3 + 1] = this.paramX;
            savedVars[slot * 3 + 2] = this.paramY;
            for (int i = 0; i < 4; i++) {
                if (savedVars[i * 3] < 4) {
                    if (savedVars[i * 3] != -1) {
                        GameCanvas.addEffect(18, 7, 1, savedVars[i * 3], savedVars[i * 3 + 1] - GameCanvas.cameraLeft,
                                savedVars[i * 3 + 2] - GameCanvas.cameraTop + 8, 0, 1, 2);
                    }
                    savedVars[i * 3]++;
                }
            }
            // Any tile bits above the low six block the flyer and end in mode 3.
            if (moveDir != 0 && (tileAhead(attackRect[2] + 1, (attackRect[1] + attackRect[3]) / 2, true) & ~0x3f) != 0) {
                handleEvent(3);
            } else if ((tileAhead(attackRect[2] + 1, attackRect[1], true) & ~0x3f) != 0) {
                handleEvent(3);
            } else if ((tileAhead(attackRect[2] + 1, attackRect[3], true) & ~0x3f) != 0) {
                handleEvent(3);
            }
            if (moveStep > 0 && (tileAhead(0, attackRect[3] + 1, true) & ~0x3f) != 0) {
                handleEvent(3);
            } else if (moveStep < 0 && (tileAhead(0, attackRect[1] - 2, true) & ~0x3f) != 0) {
                handleEvent(3);
            }
            // Only a flyer linked to the player is stopped by type 101 or by an active type 7.
            if (objects[data[0]] == player) {
                for (int i = 0; i < activeCount; i++) {
                    Creature other;
                    if ((other = activeObjects[i]).overlapsSprite(this)) {
                        if (other.paramType == 101) {
                            handleEvent(3);
                        } else if (other.paramType == 7 && other.isStunned()) {
                            handleEvent(3);
                        }
                    }
                }
            }
            int oldX = this.paramX;
            int oldY = this.paramY;
            moveAndCollide();
            if (data[0] != -1 && objects[data[0]].paramType == 101) {
                // weave sideways along the way to the target
                int range = prevY - savedVars[13];
                int travelled = this.paramY - savedVars[13];
                // Maps progress toward targetY onto 0..360 degrees. For a range of 200 and 50
                // travelled, the angle is 90.
                int angle = travelled * 360 / range;
                int wave = savedVars[14] * (GameCanvas.sinDegrees(angle, true) * savedVars[15] >> 8);
                setPosition(this.paramX + wave, this.paramY);
                changeAnimation(directionAnim(this.paramX - oldX, this.paramY - oldY));
                if (this.paramX - oldX > 0) {
                    hidden = false;
                } else if (this.paramX - oldX < 0) {
                    hidden = true;
                }
            }
        }
        if ((status == 1 || status == 2) && objects[data[0]].paramType == 101) {
            GameCanvas.addEffect(18, 7, 15, GameCanvas.frameCounter % 2, prevX - GameCanvas.cameraLeft,
                    prevY - GameCanvas.cameraTop + 8 - 15, 0, 1, 2);
        }
    }

    /**
     * ratio is |4*dx/dy| in integer steps and maps 0..3 to anims 2..5, with anything larger also
     * giving 5. For dx 3 and dy 8: 12/8 = 1, so anim 3. When dy is 0 the current anim is kept.
     */
    private int directionAnim(int dx, int dy) {
        if (dy == 0) {
            return state;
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
        dying = false;
        lockX = -1;
        lockY = -1;
        grounded = false;
        climbing = false;
        linkedIndex = -1;
        if (data[i] != -1) {
            lockX = data[i];
            lockY = 0;
            loadNode(lockY);
            grounded = false;
        }
    }

    // a path node is 8 bytes: x and y as shorts, then action, wait, -, param
    final void loadNode(int node) {
        byte[] data = GameCanvas.levelData[lockX];
        // The target comes from the next node, while action, wait and param come from this node.
        // With no next node the old target is kept.
        int nodeOffset = node << 3;
        int next;
        if ((next = nextNode()) != -1) {
            int nextOffset = next << 3;
            prevX = (short) (data[nextOffset] << 8 | data[nextOffset + 1] & 0xff);
            prevY = (short) (data[nextOffset + 2] << 8 | data[nextOffset + 3] & 0xff);
        }
        // Action and wait are read unsigned (0..255), and param is read as a signed byte.
        linkedIndex = (short) (data[nodeOffset + 4] & 0xff);
        hitCooldown = (short) (data[nodeOffset + 5] & 0xff);
        stepCount = data[nodeOffset + 7];
    }

    /**
     * Also true once motion points away from the target on either axis, so a fast mover that
     * overshoots still counts as arrived.
     */
    final boolean reachedTarget(int range) {
        if (moveDir * (prevX - paramX) < 0) {
            return true;
        }
        if (moveStep * (prevY - paramY) < 0) {
            return true;
        }
        if (isNear(prevX, prevY, range)) {
            return true;
        }
        return false;
    }

    final void followPath() {
        if (dying) {
            return;
        }
        if (lockX != -1) {
            // Before the path starts, waits until near the first node's coordinates, then snaps
            // there and applies that node's action.
            if (!climbing) {
                int current = lockX;
                if (isNear((short) (GameCanvas.levelData[current][0] << 8 | GameCanvas.levelData[current][1] & 0xff),
                        (short) (GameCanvas.levelData[current][2] << 8 | GameCanvas.levelData[current][3] & 0xff), 6)) {
                    setPosition((short) (GameCanvas.levelData[lockX][lockY << 8] << 8 | GameCanvas.levelData[lockX][(lockY << 8) + 1] & 0xff),
                            (short) (GameCanvas.levelData[lockX][(lockY << 8) + 2] << 8 | GameCanvas.levelData[lockX][(lockY << 8) + 3] & 0xff));
                    applyNodeAction();
                    climbing = true;
                }
                return;
            }
            boolean arrived = hitCooldown == 0 && !grounded ? reachedTarget(6) : false;
            if (arrived) {
                setPosition(prevX, prevY);
                lockY = nextNode();
                if (lockY != -1) {
                    loadNode(lockY);
                }
                if (lockY != -1) {
                    applyNodeAction();
                    return;
                }
            } else {
                // A node's wait counts down to 0 before the next arrival check.
                if (hitCooldown != 0 && hitCooldown > 0) {
                    hitCooldown--;
                }
            }
        }
    }

    void applyNodeAction() {
        switch (linkedIndex) {
            case 11:
                moveDir = prevX - paramX << 8;
                break;
            case 31:
                hidden = paramX > prevX;
                changeAnimation(2);
                moveDir = hidden ? -512 : 512;
                return;
            case 33:
                hidden = paramX > prevX;
                changeAnimation(0);
                moveDir = hidden ? -1024 : 1024;
                return;
            case 34:
                changeAnimation(1);
                moveDir = 0;
                return;
            case 37:
                changeAnimation(3);
                moveDir = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Returns -1 and sets pathEnded when the path has no further node.
     */
    final int nextNode() {
        byte[] data = GameCanvas.levelData[lockX];
        int next;
        if ((next = lockY + 1) >= data.length / 8) {
            if (data[next << 3] == -1) {
                grounded = true;
                return -1;
            }
            return data[next << 3];
        }
        return next;
    }

    final boolean isNear(int x, int y, int range) {
        // The range is doubled: range 6 accepts a distance of up to 12.
        if (GameCanvas.distance(paramX - x, paramY - y) <= range << 1) {
            return true;
        }
        return false;
    }
    // Snaps the position to the anchor point of animIdx when it is within 6 of it.
    // The anchor table stores each coordinate as two bytes, high byte first.
    final void applyAnimFrame() {
        // Each coordinate is rebuilt from two bytes. The & 255 stops a negative low byte from
        // sign-extending over the high byte, and the short cast makes the result signed. Bytes 1
        // and 44 give 1 * 256 + 44 = 300.
        if (lockX != -1 && isNear((short) ((GameCanvas.levelData[lockX][0] << 8) | (GameCanvas.levelData[lockX][1] & 255)), (short) ((GameCanvas.levelData[lockX][2] << 8) | (GameCanvas.levelData[lockX][3] & 255)), 6)) {
            paramX = (short) ((GameCanvas.levelData[lockX][0] << 8) | (GameCanvas.levelData[lockX][1] & 255));
            paramY = (short) ((GameCanvas.levelData[lockX][2] << 8) | (GameCanvas.levelData[lockX][3] & 255));
        }
    }

    // For type 25, switches to animation 6, 7 or 8 by the current packedInputPos. Runs once until acted is cleared.
    final void startSpinLeft() {
        if (forced) {
            return;
        }
        // acted is set before the type test, so other types are marked acted with no other change.
        forced = true;
        if (paramType == 25) {
            // packedInputPos 0 to 5 fold into pairs 0/3, 1/4 and 2/5, giving animations 6 to 8 and
            // nextState 12 to 14. Other values only set acted.
            if (state == 0 || state == 3) {
                changeAnimation(6);
                frameTimer = 12;
                return;
            } else if (state == 1 || state == 4) {
                changeAnimation(7);
                frameTimer = 13;
                return;
            } else if (state == 2 || state == 5) {
                changeAnimation(8);
                frameTimer = 14;
                return;
            } else {
                return;
            }
        }
    }

    // For type 25, switches to animation 9, 10 or 11 by the current packedInputPos. Runs once until acted is cleared.
    final void startSpinRight() {
        if (forced) {
            return;
        }
        forced = true;
        if (paramType == 25) {
            // Same pairing as startSpinLeft, giving animations 9 to 11.
            if (state == 3 || state == 0) {
                changeAnimation(9);
                frameTimer = 12;
                return;
            } else if (state == 4 || state == 1) {
                changeAnimation(10);
                frameTimer = 13;
                return;
            } else if (state == 5 || state == 2) {
                changeAnimation(11);
                frameTimer = 14;
                return;
            } else {
                return;
            }
        }
    }

    // Per-frame update: expires after params[2] ticks, releases GameCanvas.promptOwner when off screen,
    // and in state 0 checks the key mapped from packedInputPos (params[0] selects single press or repeated presses).
    private void updateBehavior2() {
        this.accelTimer++;
        // A params[2] of -1 means no time limit. The timer counts first, so the reset comes on
        // tick params[2] + 1.
        if (data[2] != -1 && this.accelTimer > data[2]) {
            reset();
        } else if (!isOnScreen(GameCanvas.cameraLeft, GameCanvas.cameraTop)) {
            // Off screen, the shared promptOwner is released only if this sprite holds it.
            if (GameCanvas.promptOwner == this.frameNo) {
                GameCanvas.promptOwner = -1;
            }
        } else {
            int mask = 0;
            int keyIndex = -1;
            switch (this.status) {
                case 0:
                    if (!GameCanvas.isKeyDown(19) && !GameCanvas.isKeyDown(18)) {
                        if (this.state != 14 && this.state != 44) {
                            int kind;
                            if ((kind = data[0]) > 0) {
                                if (player.state == 137) {
                                    player.changeAnimation(57);
                                }
                                // Claims the shared promptOwner. Only its return to -1 within this
                                // call triggers the completion below.
                                GameCanvas.promptOwner = this.frameNo;
                                // By default, packedInputPos 2 to 13 map to keys 6 to 17 and 23 to 33
                                // to keys 6 to 16; the listed cases override this.
                                switch (this.state) {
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
                                        if (this.state >= 2 && this.state <= 13) {
                                            keyIndex = 6 + (this.state - 2);
                                        } else if (this.state >= 23 && this.state <= 33) {
                                            keyIndex = 6 + (this.state - 23);
                                        } else {
                                            keyIndex = -1;
                                        }
                                        break;
                                }
                                mask = 1 << keyIndex;
                                // Kind 1 completes on the first frame the key is down.
                                if (kind == 1) {
                                    if (GameCanvas.isKeyDown(keyIndex) && (0 & (~mask)) == 0) {
                                        GameCanvas.promptOwner = -1;
                                    } else {
                                        GameCanvas.discardKeys();
                                    }
                                } else if (kind == 2) {
                                    // Kind 2 adds 5 per frame with the key down and loses 1 per
                                    // frame without. Five held frames reach 25, which is over 20,
                                    // so it completes and leaves counter at -1.
                                    if (!GameCanvas.isKeyDown(keyIndex) || (0 & (~mask)) != 0) {
                                        if (this.moveLimit > 0) {
                                            this.moveLimit--;
                                        }
                                        GameCanvas.discardKeys();
                                    } else {
                                        this.moveLimit += 5;
                                        if (this.moveLimit > 20) {
                                            this.moveLimit = -1;
                                            GameCanvas.promptOwner = -1;
                                        }
                                    }
                                    // Progress is reported at screen coordinates every frame,
                                    // including the completing one with counter -1.
                                    GameCanvas.addEffect(6, this.paramX - GameCanvas.cameraLeft, this.paramY - GameCanvas.cameraTop, 20, this.moveLimit, 0, 1, 1);
                                }
                                // packedInputPos 14 is excluded by the test above, so completion runs
                                // once.
                                if (GameCanvas.promptOwner == -1) {
                                    changeAnimation(14);
                                    handleEvent(1);
                                    this.forced = true;
                                }
                                return;
                            } else if (this.state >= 2 && this.state <= 13
                                    && (GameCanvas.isKeyDown(6 + (this.state - 2))
                                    || (this.state == 7 && GameCanvas.isKeyDown(5))
                                    || (this.state == 4 && GameCanvas.isKeyDown(1))
                                    || (this.state == 6 && GameCanvas.isKeyDown(3))
                                    || (this.state == 8 && GameCanvas.isKeyDown(4))
                                    || (this.state == 10 && GameCanvas.isKeyDown(2)))) {
                                changeAnimation(14);
                                handleEvent(1);
                                this.forced = true;
                            }
                        } else {
                            // In packedInputPos 14 or 44, a sprite still holding promptOwner sends event 1
                            // and releases it.
                            if (GameCanvas.promptOwner == this.frameNo) {
                                handleEvent(1);
                                GameCanvas.promptOwner = -1;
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
        boolean slope = paramType == 5;
        int dx = 0;
        int dy = 0;
        int lastTX = -1;
        int lastTY = -1;
        scrollTimer = -1;
        int steps;
        // Precedence makes this (max / 2) >> 8, which is one sample per 2 pixels of the longer
        // axis in 8.8 fixed point. From x 0 to 64 pixels (16384), that gives 32 steps of 512, or 2
        // pixels each. Under 2 pixels of travel, steps is 0: no test runs and endX/endY end at the
        // start point.
        if ((steps = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) / 2 >> 8) > 0) {
            dx = (toX - fromX) / steps;
            dy = (toY - fromY) / steps;
        }
        scrollX = toX;
        scrollY = toY;
        for (int i = 0; i < steps; i++) {
            int tx = (fromX >> 8) / 32;
            int ty = (fromY >> 8) / 32;
            // Tile and view tests run only when a sample enters a new 32-pixel tile; sprite tests
            // run on every sample.
            if (tx != lastTX || ty != lastTY) {
                if (slope) {
                    // A tile value of 64 or more counts as solid. The view is 640 by 352 pixels
                    // from cameraLeft/cameraTop, with a 32-pixel margin on the left and right only.
                    // Tile 2 stops the sweep only when the tile above it is 0.
                    if ((GameCanvas.getTileType(fromX >> 8, fromY >> 8) & (~63)) != 0
                            || fromX >> 8 <= GameCanvas.cameraLeft - 32
                            || fromX >> 8 >= GameCanvas.cameraLeft + 640 + 32
                            || fromY >> 8 <= GameCanvas.cameraTop
                            || fromY >> 8 >= GameCanvas.cameraTop + 352
                            || (GameCanvas.getTileType(fromX >> 8, fromY >> 8) == 2
                            && GameCanvas.getTileType(fromX >> 8, (fromY >> 8) - 32) == 0)) {
                        break;
                    }
                } else {
                    // Type 83 ignores the view limits and is stopped only by tiles.
                    if (paramType == 83) {
                        if ((GameCanvas.getTileType(fromX >> 8, fromY >> 8) & (~63)) != 0
                                || (GameCanvas.getTileType(fromX >> 8, fromY >> 8) == 2
                                && GameCanvas.getTileType(fromX >> 8, (fromY >> 8) - 32) == 0)) {
                            break;
                        }
                    } else if ((GameCanvas.getTileType(fromX >> 8, fromY >> 8) & (~63)) != 0
                            || fromX >> 8 <= GameCanvas.cameraLeft - 32
                            || fromX >> 8 >= GameCanvas.cameraLeft + 640 + 32
                            || fromY >> 8 <= GameCanvas.cameraTop
                            || fromY >> 8 >= GameCanvas.cameraTop + 352) {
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
                if (((Creature) (player = Creature.player)).layer != 1) {
                    int pFx = ((Creature) player).speedX;
                    int pFy = ((Creature) player).speedY;
                    // In packedInputPos 195 the player's box is shifted by signedByDirection(14)
                    // pixels; << 8 brings that into fixed point.
                    if (player.state == 195) {
                        pFx += player.signedByDirection(14) << 8;
                    }
                    // Facing left mirrors the box about fixedX, so the x range runs from -edges[2]
                    // to -edges[0]. Since + binds before <<, the bottom is edges[3] + 1, one pixel
                    // lower, and both ends are inclusive.
                    if (((player.hidden)
                            ? (fromX >= pFx - (player.attackRect[2] << 8)
                            && fromX <= pFx - (player.attackRect[0] << 8))
                            : (fromX >= pFx + (player.attackRect[0] << 8)
                            && fromX <= pFx + (player.attackRect[2] << 8)))
                            && fromY >= pFy + (player.attackRect[1] << 8)
                            && fromY <= pFy + (player.attackRect[3] + 1 << 8)) {
                        scrollTimer = player.frameNo;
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
        scrollX = fromX;
        scrollY = fromY;
    }

    // Tests whether the fixed-point position (x, y) lies in the hit box of a blocking sprite.
    // Returns true and sets hitSpriteIndex (frameNo) on a hit; which sprite types block depends on this sprite's type.
    private boolean hitsSprite(int x, int y) {
        boolean slope = paramType == 5;
        for (int i = 0; i < activeCount; i++) {
            Creature s = activeObjects[i];
            // Types 67 and 91 block every sweeper. The other listed types block only a type 5
            // sweeper, type 7 only with groupId -1 and type 77 only in state 0. The first match in
            // array order wins.
            if (((slope && ((s.paramType == 7 && s.linkId == -1) || s.paramType == 67 || s.paramType == 52 || s.paramType == 53 || s.paramType == 71 || (s.paramType == 77 && s.status == 0) || s.paramType == 83 || s.paramType == 101) || s.paramType == 67 || s.paramType == 91)
                    && ((s.hidden)
                    ? (x >= s.speedX - (s.attackRect[2] << 8)
                    && x <= s.speedX - (s.attackRect[0] << 8))
                    : (x >= s.speedX + (s.attackRect[0] << 8)
                    && x <= s.speedX + (s.attackRect[2] << 8))))
                    && y >= s.speedY + (s.attackRect[1] << 8)
                    && y <= s.speedY + (s.attackRect[3] + 1 << 8)) {
                scrollTimer = s.frameNo;
                return true;
            }
        }
        return false;
    }

    // Reacts to an event sent by another sprite through notifyNearby.
    // Event 1 finishes type 3 in packedInputPos 6; event 49 makes type 10 take (x, y) as its target when the line to it is clear.
    void onEvent(int event, int x, int y, int arg) {
        switch (event) {
            case 1:
                if (this.paramType == 3 && this.state == 6) {
                    finishSequence();
                    return;
                }
                return;
            case 49:
                if (this.paramType == 10) {
                    // Type 10 ignores the event while commandArgs[0] is nonzero and it is close to
                    // the player.
                    if (this.savedVars[0] != 0 && isClose(player)) {
                        return;
                    }
                    // The line starts halfway down the hit box; arg is the sender's frameNo.
                    if (traceLine(this.paramX, this.paramY + ((this.attackRect[1] + this.attackRect[3]) / 2), x, y, 100) == 0) {
                        this.savedVars[1] = arg;
                        this.prevX = x;
                        this.prevY = y;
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
    // Event 1 goes to type 7 and to type 3 in packedInputPos 6, and also sets acted on matching type 45 sprites;
    // event 49 goes to type 7 and type 10; event 60 goes to type 7 only.
    public final void notifyNearby(int event, int arg) {
        for (int i = 0; i < activeCount; i++) {
            Creature s;
            if ((s = activeObjects[i]) != this) {
                switch (event) {
                    case 1:
                        // Every type 7 sprite must be a Creature2, or this cast throws
                        // ClassCastException. Type 7 sprites in phase 3 get no events.
                        if (((s.paramType == 7 && ((Creature2) s).phase != 3) || (s.paramType == 3 && s.state == 6)) && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.onEvent(event, this.paramX, this.paramY, this.frameNo);
                        }
                        // Type 45 gets no onEvent call; only its acted flag is set.
                        if (s.paramType == 45 && findRow(s.state, frameTable) == 0 && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.forced = true;
                        }
                        break;
                    case 49:
                        if (((s.paramType == 7 && ((Creature2) s).phase != 3) || s.paramType == 10) && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.onEvent(event, this.paramX, this.paramY, this.frameNo);
                            break;
                        }
                        break;
                    case 60:
                        if (s.paramType == 7 && ((Creature2) s).phase != 3 && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.onEvent(event, this.paramX, this.paramY, this.frameNo);
                            break;
                        }
                        break;
                }
            }
        }
    }

    // Snaps to the tile, stores the current position as home, reinitialises the state
    // and, for packedInputPos 19 to 22, sets cooldown2 to -30.
    private void reset2() {
        // Snapping first makes the stored home tile-aligned; setupState moves back to it when
        // params[1] > -1.
        snapToTile();
        this.accelX = this.paramX;
        this.accelY = this.paramY;
        // setupState returns at once when acted is set, so resetting an acted sprite only snaps it
        // and stores the home.
        setupState();
        this.linkIndex = this.data[2] - 1;
        if (this.state == 19 || this.state == 20 || this.state == 21 || this.state == 22) {
            int delay = 30;
            this.layer = -delay;
            return;
        }
        return;
    }

    // Sets the size code (low byte of counter) and flags from packedInputPos, marks the occupied tiles as solid
    // when params[0] is 1, and starts the state's event.
    private void setupState() {
        if (this.forced) {
            return;
        }
        // The low byte becomes the size code 1 to 4 read by eraseSprite and isBlockingPlayer. Bit
        // 8 (256), set for packedInputPos 7 and 8, is the flag checkLedgeAhead tests with (counter &
        // 0xF00) == 0x100.
        this.moveLimit = 0;
        switch (this.state) {
            case 1:
            case 2:
            case 8:
                this.moveLimit |= 2;
                break;
            case 12:
                this.moveLimit |= 3;
                break;
            case 20:
                this.moveLimit |= 4;
                break;
            default:
                this.moveLimit |= 1;
                break;
        }
        switch (this.state) {
            case 7:
            case 8:
                this.moveLimit |= 256;
                break;
        }
        this.width = 0;
        this.enabled = true;
        // This branch fills the 2x2 area whatever the size code, and sends event 7 instead of the
        // state event.
        if (this.data[1] > -1) {
            this.enabled = false;
            this.paramX = this.accelX;
            this.paramY = this.accelY;
            startPath(1);
            GameCanvas.setTileArea((this.paramX - 32) + 1, (this.paramY - 64) + 1, 2, 2, (byte) 64);
            handleEvent(7);
            return;
        }
        // These fill sizes must stay in step with eraseSprite, which clears the same areas with 0.
        if (this.data[0] == 1) {
            if ((this.moveLimit & 255) == 3) {
                GameCanvas.setTileArea((this.paramX - 32) + 1, (this.paramY - 96) + 1, 3, 2, (byte) 64);
            } else if ((this.moveLimit & 255) == 4) {
                GameCanvas.setTileArea((this.paramX - 64) + 1, (this.paramY - 96) + 1, 3, 4, (byte) 64);
            } else {
                GameCanvas.setTileArea((this.paramX - 32) + 1, (this.paramY - 64) + 1, 2, 2, (byte) 64);
            }
        }
        if (this.status == 2) {
            handleEvent(3);
        } else {
            handleEvent(0);
        }
    }

    // Clears the tiles this sprite occupies, sized by the low byte of counter.
    private void eraseSprite() {
        // Sizes must mirror setupState, or solid tiles are left behind or other tiles cleared.
        if ((this.moveLimit & 255) == 3) {
            GameCanvas.setTileArea((this.paramX - 32) + 1, (this.paramY - 96) + 1, 3, 2, (byte) 0);
            return;
        }
        if ((this.moveLimit & 255) == 4) {
            GameCanvas.setTileArea((this.paramX - 64) + 1, (this.paramY - 96) + 1, 3, 4, (byte) 0);
        } else {
            GameCanvas.setTileArea((this.paramX - 32) + 1, (this.paramY - 64) + 1, 2, 2, (byte) 0);
        }
    }

    // Checks whether moving in direction dir (+1 right, -1 left) is blocked by a ledge, a wall
    // or a type 50/51 sprite. Probes ahead of the feet at bounds2[3]+2.
    final boolean checkLedgeAhead(int dir, int slope) {
        boolean rc = false;
        int width = 0;
        // Outside state 8 the slope argument is replaced from packedInputPos; a slope of 0 makes the
        // method return false.
        if (this.status != 8) {
            int slope2 = 0;
            if (this.state == 13 || this.state == 17 || this.state == 15) {
                slope2 = 1;
            } else if (this.state == 14 || this.state == 18 || this.state == 16) {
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
            if (tileAhead(this.hitBox[2] + (width / 2), this.hitBox[3] + 2, true) == 0 && dir == 1) {
                rc = true;
            } else if ((tileAhead(this.hitBox[2] + (width / 2), this.hitBox[3] + 32 + 2, true) & (~63)) == 0 && dir == 1 && (this.moveLimit & (15 << 8)) == (1 << 8)) {
                rc = true;
            } else if ((tileAhead(this.hitBox[2] + (width / 2), -66, true) & (~63)) != 0) {
                rc = true;
            } else {
                rc = (tileAhead(this.hitBox[2] + (width / 2), this.hitBox[3] - 2, true) & (~63)) != 0;
            }
            if (!rc) {
                // Probe widths of 32 or less grow by 64 so the sprite test looks one tile further.
                if (width <= 32) {
                    width += 64;
                }
                for (int i = 0; i < activeCount; i++) {
                    Creature s;
                    // The point is the left pixel of the tile column after the probe. With posX +
                    // bounds2[2] = 100 and width 66, (133 / 32 + 1) << 5 = 160. Type 51 blocks
                    // only when this sprite is not above it.
                    if ((((s = activeObjects[i]).paramType == 51 || s.paramType == 50) && (s.paramType != 51 || this.paramY >= s.paramY)) && pointInRect((((this.paramX + this.hitBox[2]) + (width / 2)) / 32) + 1 << 5, this.paramY + this.hitBox[3] - 2, s.triggerRect)) {
                        return true;
                    }
                }
            }
        } else if (slope == -1) {
            if (tileAhead(this.hitBox[0] - (width / 2), this.hitBox[3] + 2, true) == 0 && dir == -1) {
                rc = true;
            } else if ((tileAhead(this.hitBox[0] - (width / 2), this.hitBox[3] + 32 + 2, true) & (~63)) == 0 && dir == -1 && (this.moveLimit & (15 << 8)) == (1 << 8)) {
                rc = true;
            } else if ((tileAhead(this.hitBox[0] - (width / 2), -66, true) & (~63)) != 0) {
                rc = true;
            } else {
                rc = (tileAhead(this.hitBox[0] - (width / 2), this.hitBox[3] - 2, true) & (~63)) != 0;
            }
            if (!rc) {
                if (width <= 32) {
                    width += 64;
                }
                for (int i2 = 0; i2 < activeCount; i2++) {
                    Creature s2;
                    if ((((s2 = activeObjects[i2]).paramType == 50 || s2.paramType == 51) && false) || (((s2.paramType == 51 || s2.paramType == 50) && (s2.paramType != 51 || this.paramY >= s2.paramY)) && pointInRect((((this.paramX + this.hitBox[0]) - (width / 2)) / 32) << 5, this.paramY + this.hitBox[3] - 2, s2.triggerRect))) {
                        return true;
                    }
                }
            }
        }
        return rc;
    }

    // Returns true when this sprite is at the player's height, within 64 horizontally, in front of the player,
    // and its packedInputPos allows it (for 7 and 8 only when tileAhead(0, 65) is solid).
    final boolean isLevelWithPlayer() {
        // Passes when this posY is 0 to 32 above the player's posY and the x distance is under 64.
        if (this.paramY <= ((Creature) player).paramY && this.paramY + 32 + 1 > ((Creature) player).paramY && Math.abs(this.paramX - ((Creature) player).paramX) < 64) {
            // In front means on the side the player faces.
            if ((!player.hidden && this.paramX > ((Creature) player).paramX) || (player.hidden && this.paramX < ((Creature) player).paramX)) {
                if (this.state != 0 && this.state != 1 && this.state != 12) {
                    if (this.state != 7 && this.state != 8) {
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
        if ((this.moveLimit & 255) == 4) {
            height = 96;
        } else {
            height = 64;
        }
        // Mode 0 applies only to packedInputPos 2 and 20; other modes apply to every animation.
        if (mode != 0 || this.state == 2 || this.state == 20) {
            // The player is on top when its posY is exactly height or height + 1 above this posY
            // and within 32 in x.
            if ((paramY - ((Creature) player).paramY - height == 0 || paramY - ((Creature) player).paramY - height == 1)
                    && Math.abs(paramX - ((Creature) player).paramX) < 32) {
                return true;
            }
            // Side contact counts only in player packedInputPos 46, 47, 48 or -29, with overlapping
            // heights and within 16 pixels of the near edge.
            if (((Creature) player).paramY + player.attackRect[3] > this.paramY + this.hitBox[1]
                    && ((Creature) player).paramY + player.attackRect[1] < this.paramY + this.hitBox[3]
                    && (player.state == 48 || player.state == 47 || player.state == 46 || player.state == -29)) {
                if ((!player.hidden && Math.abs((this.paramX - 32) - (((Creature) player).paramX + player.attackRect[2])) < 16)
                        || (player.hidden && Math.abs((((Creature) player).paramX - player.attackRect[2]) - (this.paramX + 32)) < 16)) {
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
            if (!player.hidden && this.paramY <= ((Creature) player).paramY && this.paramY + 32 + 1 > ((Creature) player).paramY && Math.abs((this.paramX - 32) - (((Creature) player).paramX + player.attackRect[2])) < 16) {
                return true;
            }
            if (player.hidden && this.paramY <= ((Creature) player).paramY && this.paramY + 32 + 1 > ((Creature) player).paramY && Math.abs((((Creature) player).paramX - player.attackRect[2]) - (this.paramX + 32)) < 16) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Snaps to the tile and returns true when packedInputPos is not 7 or 8, moveCounter is 0 and both tiles
    // under the feet are neither type 6 nor 64 or above.
    private boolean tryStandStill() {
        if (this.state == 7 || this.state == 8) {
            return false;
        }
        int lx = this.hitBox[0] + 1;
        int ly = this.hitBox[3] + 1;
        // Tile 6 under either lower corner, or a nonzero moveCounter, prevents standing.
        if (tileAhead(lx, ly, true) == 6) {
            return false;
        }
        int farX = this.hitBox[2] - 1;
        int farY = this.hitBox[3] + 1;
        if (tileAhead(farX, farY, true) == 6 || this.moveStep != 0) {
            return false;
        }
        int bLx = this.hitBox[0] + 1;
        int bLy = this.hitBox[3] + 1;
        if ((tileAhead(bLx, bLy, true) & (~63)) != 0) {
            return false;
        }
        int bRx = (this.hitBox[2] - 1) - 1;
        int bRy = this.hitBox[3] + 1;
        if ((tileAhead(bRx, bRy, true) & (~63)) != 0) {
            return false;
        }
        // Snapping happens only after every check passes, so a false result leaves the position
        // unchanged.
        snapToTile();
        return true;
    }
  /**
   * Returns the held creature's alarm, or -1 when the slot is negative.
   */
  static int restoreState() {
    int result = -1;
    if (player.powerUps[3][3] >= 0) {
      result = Creature.objects[player.powerUps[3][3]].statusTimer;
    }
    return result;
  }

  final void updateMenu() {
    this.refreshHitbox();
    switch (this.status) {
      case -1:
        if (this.accelTimer > 0) {
          --this.accelTimer;
          // Rises by the shrinking timer each tick. timer 4 moves 3, 2, 1, then 0 pixels (6 in
          // all) and sends event 0 on reaching zero.
          this.setPosition(this.paramX, this.paramY - this.accelTimer);
          if (this.accelTimer == 0) {
            this.handleEvent(0);
          }
        }
        break;
      case 0:
      case 3:
        // State 0 also triggers at timer 0 without touching the player; state 3 needs an overlap.
        if (this.overlapsSprite(Creature.player) || (this.accelTimer == 0 && this.status == 0)) {
          if (this.hasFlag(-2147483640)) {
            if (this.statusTimer == 1) {
              GameCanvas.addEffect(14, 79, 0, 0, 0, 0, 34, 1);
            } else {
              GameCanvas.addEffect(14, 78, 0, 0, 0, 0, 34, 1);
            }
          }

          // frameNo doubles as this creature's index into creatures, and -1 in slotGrid[3][3]
          // means nothing is held.
          player.powerUps[3][3] = this.frameNo;
          player.powerUps[3][0] = 1;
          GameCanvas.playSound(16);
          this.handleEvent(1);
        }
        break;
      case 2:
        int groundY;
        if ((groundY = this.findNeighbour(-this.attackRect[1])) != -1 && this.removed) {
          Sprite fx = GameCanvas.sprites[12];
          int frame = fx.findFrame(10);
          GameCanvas.addEffect(19, 12, 10, this.paramX - GameCanvas.cameraLeft,
              groundY - GameCanvas.cameraTop + 8, 0, frame, 2);
          this.removed = false;
        }
        // falls through
      case 4:
        // a wall ahead reverses and damps the horizontal speed
        if (this.moveDir != 0) {
          if ((this.tileAhead(this.attackRect[2] + 1, 0, true) & 0xFFFFFFC0) != 0) {
            // Integer division truncates toward zero, so 900 becomes -300 and anything under 3
            // becomes 0.
            this.moveDir /= -3;
          }
        }

        // floor below while falling or ceiling above while rising: bounce
        if ((this.moveStep > 0 && (this.tileAhead(0, this.attackRect[3] + 1, true) & 0xFFFFFFC0) != 0)
            || (this.moveStep < 0 && (this.tileAhead(0, this.attackRect[1] - 1, true) & 0xFFFFFFC0) != 0)) {
          if (this.status == 2 && this.moveStep > 0) {
            width = 2;

            if ((state != 7) && (state != 8)) {
              GameCanvas.playSound(12);
            }
          }
          // Bounce keeps a quarter of the vertical speed, reversed. 1000 becomes -250, already
          // inside the ±256 rest band checked below.
          this.moveStep /= -4;
          this.moveDir /= 3;
        }

        // Speeds within ±256 on both axes count as resting. Everything is zeroed so gravity does
        // not make it creep.
        if (this.moveDir <= 256 && this.moveDir >= -256 && this.moveStep <= 256 && this.moveStep >= -256) {
          this.moveDir = this.moveStep = this.moveTimer = 0;
          this.settleMid();
          if (this.status == 2) {
            Creature.player.powerUps[3][3] = this.frameNo;
            this.handleEvent(3);
            this.notifyNearby(49, 2);
          }
        }
        break;
      default:
        break;
    }

    this.moveAndCollide();
  }

  /**
   * Returns false only when nothing is held. If the drop tile has no bits above the low six set,
   * the held creature is released and the slot emptied. Otherwise this creature gets event 3 and
   * keeps holding, and true is still returned.
   */
  final boolean tryInteract() {
    if (player.powerUps[3][3] == -1) {
      return false;
    }
    this.prepareMove();
    Creature e = Creature.objects[player.powerUps[3][3]];
    if ((e.tileAhead(0, 0, true) & 0xFFFFFFC0) == 0) {
      e.handleEvent(2);
      int anim = 1;
      switch (e.statusTimer) {
        case 1:
          anim = 8;
          break;
        default:
          break;
      }
      e.changeAnimation(anim);
      player.powerUps[3][3] = -1;
    } else {
      this.handleEvent(3);
    }

    return true;
  }

  /**
   * The holding slot must not be -1 here; the index is used unchecked, so an empty slot throws
   * ArrayIndexOutOfBoundsException.
   */
  static boolean dispatchTo(int x, int y) {
    int x2;
    Creature e = Creature.objects[player.powerUps[3][3]];
    if ((GameCanvas.getTileType((x2 = x), y) & 0xFFFFFFC0) == 0) {
      e.accelX = x2;
      e.accelY = y;
      e.hidden = player.hidden;
      e.handleEvent(4);

      return true;
    }
    return false;
  }

  /**
   * Same precondition as dispatchTo. The launch speed is 8 times the sine of the player's
   * tileIndex, and accelY 512 sets gravity for the fall.
   */
  final void prepareMove() {
    Creature e;
    (e = Creature.objects[player.powerUps[3][3]]).setPosition(e.accelX, e.accelY);
    e.moveDir = 8 * this.signedByDirection(GameCanvas.sinDegrees(player.tileIndex, false));
    e.moveStep = 8 * GameCanvas.sinDegrees(player.tileIndex, true);
    e.moveTimer = 512;
  }

  // keeps the creatures standing on this one on top of it
  private void moveRiders() {
    // Walks the first loadedCount entries and skips -1. A rider other than the player whose
    // frameNo is not above this one's sits 9 pixels above edges[3] while rising and 1 below while
    // falling. Every other case sits 4 above.
    for (int i = 0; i < tmpCount; ++i) {
      if (tmpValues[i] == -1) {
        continue;
      }

      Creature rider = Creature.objects[tmpValues[i]];
      if (rider != Creature.player && rider.frameNo <= this.frameNo) {
        if (this.moveStep < 0) {
          rider.setPosition(this.paramX, this.paramY - 9 + this.attackRect[3]);
          continue;
        }

        if (this.moveStep > 0) {
          rider.setPosition(this.paramX, this.paramY + 1 + this.attackRect[3]);
          continue;
        }
      }

      rider.setPosition(this.paramX, this.paramY - 4 + this.attackRect[3]);
    }
  }

  private void broadcast(int messageId) {
    this.updateCollision();
    // A zero-size collision box sends nothing.
    if (this.hitBox[2] == this.hitBox[0] && this.hitBox[3] == this.hitBox[1]) {
      return;
    }
    for (int i = 0; i < activeCount; i++) {
      Creature monster = Creature.activeObjects[i];
      // Skips the creature whose frameNo is stored in commandArgs[0].
      if (monster != this && this.overlapsCollision(monster) && this.savedVars[0] != monster.frameNo) {
        monster.onCollide(this, 29, messageId);
      }
    }
    if (this.overlapsCollision(Creature.player)) {
      Creature.player.onCollide(this, 29, messageId);
    }
  }

  private void wander() {
    if (this.status == 1) {
      return;
    }
    this.width = 0;
    this.prevX = (this.prevY = -1);

    boolean flag = false;
    this.baseX += this.baseY;
    // moveX swings back and forth by moveY each tick and turns once its size passes params[0] <<
    // 4. For example, params[0] = 40 turns it past 640, which is about 40 once shifted down. It
    // can overshoot by one step before turning.
    if (Math.abs(this.baseX) > Math.abs(this.data[0] << 4)) {
      this.baseY = -this.baseY;
    }
    int speedIndex;
    // The value moveX >> 4 is the angle given to sinDegrees. Its bands 35 and up, 25-34, 15-24 and
    // below 15 pick animations 1-4 and speedIndex 3-0.
    if (Math.abs(this.baseX >> 4) >= 35) {
      this.changeAnimation(1);
      speedIndex = 3;
    } else if (Math.abs(this.baseX >> 4) >= 25 && Math.abs(this.baseX >> 4) < 35) {
      this.changeAnimation(2);
      speedIndex = 2;
    } else if (Math.abs(this.baseX >> 4) >= 15 && Math.abs(this.baseX >> 4) < 25) {
      this.changeAnimation(3);
      speedIndex = 1;
    } else {
      this.changeAnimation(4);
      speedIndex = 0;
    }

    // The >> shift rounds toward negative infinity, so any negative moveX (even -1 >> 4 = -1)
    // faces left.
    this.hidden = (this.baseX >> 4 < 0);

    int nextX = (704 * GameCanvas.sinDegrees(this.baseX >> 4, true) >> 8) + this.paramX;
    int nextY = (704 * GameCanvas.sinDegrees(this.baseX >> 4, false) >> 8) + this.paramY;

    // stepTable holds an (x, y) pair per speedIndex at 2i and 2i+1. Only x is mirrored, so
    // speedIndex 1 starts at (±3, +6).
    int bx = this.paramX + (this.hidden ? -Creature.offsetTable[speedIndex << 1] : Creature.offsetTable[speedIndex << 1]);
    int by = this.paramY + Creature.offsetTable[(speedIndex << 1) + 1];
    // Coordinates go in with 8 fractional bits. The results come back through endX, endY and
    // hitSpriteIndex, so they are read only after this call.
    this.sweepTo(bx << 8,
        by << 8,
        nextX << 8,
        nextY << 8);

    if (scrollTimer == player.frameNo && player.layer != 1) {
      flag = true;
    }

    // The (short) cast keeps only the low 16 bits of the end point.
    this.prevX = (short) (scrollX >> 8);
    this.prevY = (short) (scrollY >> 8);

    // The non-short-circuit | still calls findTarget when flag is already true.
    boolean hit = flag | (this.findInteractive(10, bx, by) != -1);
    boolean trigger = hit & (GameCanvas.sceneMode != 1);
    GameCanvas.addEffect(2, 16711680, bx, by, this.prevX, this.prevY, 1, 0);
    if (trigger) {
      GameCanvas.forceMeterFull();
    }
  }

  private void enterAlert() {
    this.handleEvent(1);
    this.forced = true;
  }

  private void resetState() {
    this.status = 0;
    this.forced = false;
  }

  private boolean checkNeighbours() {
    Creature monster;
    boolean alert = false;
    for (int i = 0; i < activeCount; ++i) {
      boolean flag = (monster = Creature.activeObjects[i]).paramType == 7
          || monster.paramType == 10
          || monster.paramType == 67
          || monster.paramType == 8
          || monster.paramType == 9;
      if (flag && monster.isOnScreen(GameCanvas.cameraLeft, GameCanvas.cameraTop)) {
        if (this.overlapsSprite(monster)) {
          alert = true;
        }
      }
    }
    if (this.overlapsSprite(Creature.player)) {
      alert = true;
    }
    return alert;
  }

  private void updatePatrol() {
    switch (this.status) {
      case 1:
        if (this.visible) {
          this.setFlag(-2147483644);
          this.handleEvent(2);
        }
        if (Creature.player.moveLimit <= 0) {
          this.handleEvent(6);
        }
        break;
      case 2:
        if (Creature.player.state == 231) {
          this.handleEvent(3);
        } else if ((Creature.player.state == 230)
            && (GameCanvas.isKeyDown(3) && !this.hidden || GameCanvas.isKeyDown(4) && this.hidden)) {
          this.hidden = !this.hidden;
        }
        if (Creature.player.moveLimit <= 0) {
          this.handleEvent(6);
        }
        break;
      case 3:
        if (this.visible) {
          this.handleEvent(4);
        }
        break;
      case 4: {
        // The first side probe that hits stops the slide and sends event 5. Breaking out skips the
        // ceiling probe but not the floor probe below, so one tick can send both 5 and 6.
        block0: {
          if (this.moveDir != 0) {
            if ((this.tileAhead(this.attackRect[2] + 1, 0, true) & 0xFFFFFFC0) != 0) {
              this.moveDir = 0;
              this.handleEvent(5);
              break block0;
            }
            if ((this.tileAhead(this.attackRect[2] + 1, this.attackRect[1], true) & 0xFFFFFFC0) != 0) {
              this.moveDir = 0;
              this.handleEvent(5);
              break block0;
            }
            if ((this.tileAhead(this.attackRect[2] + 1, this.attackRect[3], true) & 0xFFFFFFC0) != 0) {
              this.moveDir = 0;
              this.handleEvent(5);
              break block0;
            }
          }

          if (this.moveStep <= 0) {
            if ((this.tileAhead(this.attackRect[2], this.attackRect[1] - 1, true) & 0xFFFFFFC0) == 0) {
              if ((this.tileAhead(0, this.attackRect[1] - 1, true) & 0xFFFFFFC0) == 0) {
                if ((this.tileAhead(this.attackRect[0], this.attackRect[1] - 1, true) & 0xFFFFFFC0) != 0) {
                  this.moveDir = 0;
                  this.handleEvent(5);
                }
              } else {
                this.moveDir = 0;
                this.handleEvent(5);
              }
            } else {
              this.moveDir = 0;
              this.handleEvent(5);
            }
          }
        }

        if (this.moveStep >= 0) {
          if ((this.tileAhead(this.attackRect[2], this.attackRect[3] + 1, true) & 0xFFFFFFC0) == 0) {
            if ((this.tileAhead(0, this.attackRect[3] + 1, true) & 0xFFFFFFC0) == 0) {
              if ((this.tileAhead(this.attackRect[0], this.attackRect[3] + 1, true) & 0xFFFFFFC0) != 0) {
                this.moveStep = this.moveTimer = 0;
                this.handleEvent(6);
              }
            } else {
              this.moveStep = this.moveTimer = 0;
              this.handleEvent(6);
            }
          } else {
            this.moveStep = this.moveTimer = 0;
            this.handleEvent(6);
          }
        }

        int checksCollision;

        // Entries in targets found this way must be Creature2, or the cast throws
        // ClassCastException.
        if ((checksCollision = this.findInteractive(12, 0, 0)) != -1) {
          Creature2 ob2 = ((Creature2) Creature.interactive[checksCollision]);
          ob2.onCollide(this, 35, 100);

          this.handleEvent(5);
        }
        break;
      }
      case 5:
        if ((this.tileAhead(0, this.attackRect[3] + 1, true) & 0xFFFFFFC0) == 0) {
          if ((this.tileAhead(this.attackRect[2], this.attackRect[3] + 1, true) & 0xFFFFFFC0) == 0) {
            if ((this.tileAhead(this.attackRect[0], this.attackRect[3] + 1, true) & 0xFFFFFFC0) == 0) {
              break;
            }
          }
        }
        this.moveStep = this.moveTimer = 0;
        this.handleEvent(6);
        break;
      case 6:
        this.clearFlag(-2147483644);
        // gravity only while nothing is below
        if ((this.tileAhead(this.attackRect[2], this.attackRect[3] + 1, true) & 0xFFFFFFC0) != 0) {
          if ((this.tileAhead(0, this.attackRect[3] + 1, true) & 0xFFFFFFC0) != 0) {
            if ((this.tileAhead(this.attackRect[0], this.attackRect[3] + 1, true) & 0xFFFFFFC0) != 0) {
              this.moveTimer = 0;
              break;
            }
          }
        }
        this.moveTimer = 3000;
        break;
      default:
        break;
    }

    // timer counts ticks after the state handling, so a state sees the value from before this
    // tick.
    ++this.accelTimer;
    this.moveAndCollide();
  }

  private void updateAi() {
    this.updateSightFlag();
    ++this.accelTimer;
    switch (this.status) {
      case 0:
        if (this.overlapsSprite(Creature.player)) {
          int mid = (this.attackRect[1] + this.attackRect[3]) / 2;
          if ((this.tileAhead(0, mid, true) & 0xFFFFFFC0) == 0) {
            this.handleEvent(3);
          }
        }

        if (this.savedVars[0] != 0) {
          if (this.overlapsSprite(Creature.player)) {
            this.handleEvent(3);
          } else {
            this.handleEvent(1);
          }

        } else {

          for (int j = 0; j < activeCount; j++) {
            Creature monster = Creature.activeObjects[j];
            // The loop has no break, so a later match overwrites commandArgs[1] and can raise
            // event 4 again in the same tick.
            if (monster != this && monster.paramType == 55 && monster.statusTimer == 1 && monster.status == 3) {
              if (0 == this.traceLine(this.paramX,
                  this.paramY + (this.attackRect[1] + this.attackRect[3]) / 2,
                  monster.paramX,
                  monster.paramY, 100)) {
                this.savedVars[1] = monster.frameNo;
                this.prevX = monster.paramX;
                this.prevY = monster.paramY;

                this.handleEvent(4);
              }
            }
          }

          // Reached only while the player is not in sight.
          this.clearFlag(-2147483644);
        }

        break;
      case 1:
        if (this.savedVars[0] != 0) {
          if (this.overlapsSprite(Creature.player)) {
            this.handleEvent(3);
          } else {
            this.faceToward(Creature.player);
            // timer was raised at the top of updateAi. Stepping it back while the player is far
            // keeps it at 14, so closeness is retested every tick.
            if (this.accelTimer > 13) {
              if (this.isClose(Creature.player)) {
                this.handleEvent(2);
              } else {
                --this.accelTimer;
              }
            }
          }
        } else {
          this.handleEvent(0);
        }
        break;
      case 2:
        int ha;
        int hb;
        int hx;
        int hy;
        if (this.savedVars[0] != 0 && this.overlapsSprite(Creature.player)) {
          this.handleEvent(3);
        } else if (this.savedVars[0] != 0 && !this.isClose(Creature.player)
            && ((ha = Creature.player.paramY - this.paramY) > 0 ? ha : -ha) >= ((hb = Creature.player.paramX - this.paramX) > 0
                ? hb
                : -hb)) {
          this.handleEvent(1);
        } else {
          // Probes 8 pixels past edges[2], at mid-height and 16 above the bottom; a solid tile at
          // either one ends the chase.
          hx = this.attackRect[2] + 8;
          hy = (this.attackRect[1] + this.attackRect[3]) / 2;
          if ((this.tileAhead(hx, hy, true) & 0xFFFFFFC0) != 0) {
            this.handleEvent(0);
          } else {
            hx = this.attackRect[2] + 8;
            hy = this.attackRect[3] - 16;
            if ((this.tileAhead(hx, hy, true) & 0xFFFFFFC0) != 0) {
              this.handleEvent(0);
            }
          }
        }
        break;
      case 4:
        if (this.savedVars[0] != 0 && this.isClose(Creature.player)) {
          this.handleEvent(1);
        }
        // commandArgs[1] must be a valid index in state 4; state 5 resets it to -1 only on the way
        // back to state 0.
        Creature move = Creature.objects[this.savedVars[1]];
        if (this.overlapsSprite(move)) {
          if (move.statusTimer == 1) {
            this.handleEvent(5);
          } else {
            this.handleEvent(0);
          }
        }
        break;
      case 5:
        if (this.visible) {
          if (this.savedVars[1] != -1) {
            Creature.objects[this.savedVars[1]].handleEvent(1);
          }
          this.savedVars[1] = -1;
          this.handleEvent(0);
        }
        break;
      default:
        break;
    }

    this.moveAndCollide();
  }

  void updateSightFlag() {
    if (canAttackTarget(Creature.player)) {
      this.savedVars[0] = 1;
    } else {
      this.savedVars[0] = 0;
    }
  }

  private boolean isClose(Creature other) {
    // Only the vertical gap counts, inclusive at 16; horizontal distance is ignored.
    return (other.paramY - this.paramY > 0 ? other.paramY - this.paramY : -(other.paramY - this.paramY)) <= 16;
  }

  final boolean canSee(Game target) {
    if (GameCanvas.bonusMode || GameCanvas.distance(target.paramX - this.paramX, target.paramY - this.paramY) < 10
        || (target.paramY - this.paramY > 0 ? target.paramY - this.paramY : -(target.paramY - this.paramY)) < 10
        || (target.paramY + target.attackRect[1] - this.paramY > 0 ? target.paramY + target.attackRect[1] - this.paramY
            : -(target.paramY + target.attackRect[1] - this.paramY)) < 10) {
      return false;
    }
    int angle;

    // straight below or straight above
    if ((angle = Math.abs(GameCanvas.atan2Degrees(target.paramX - this.paramX,
        target.paramY + target.attackRect[3] - (this.paramY + this.attackRect[1])) - 90)) < 15) {
      return true;
    } else {
      if ((angle = Math.abs(GameCanvas.atan2Degrees(target.paramX - this.paramX,
          target.paramY + target.attackRect[1] - (this.paramY + this.attackRect[3])) - 270)) < 15) {
        return true;
      }
      return false;
    }
  }

  /**
   * Both the head-to-head and the head-to-feet distance must be within range, and near false
   * always fails.
   */
  final boolean canReach(boolean near, int range, Game target) {
    return near && GameCanvas.distance(this.paramX - target.paramX,
        this.paramY + this.attackRect[1] - (target.paramY + target.attackRect[1])) <= range
        && GameCanvas.distance(this.paramX - target.paramX,
            this.paramY + this.attackRect[1] - (target.paramY + target.attackRect[3])) <= range;
  }

  final boolean checkLine(boolean clear, Game target) {
    int footY = target.paramY + target.attackRect[3];
    int headY = target.paramY + target.attackRect[1] + 16;
    // With that frame and the meter active, the head probe is raised 64 more.
    if (target.state == -29 && GameCanvas.hasMeter()) {
      headY -= 64;
    }

    boolean result;
    // The line runs from this creature's top to the target's feet or head. The line event is
    // queued only when flag bit 4 is set, which traces each line a second time.
    if ((result = clear && (traceLine(this.paramX, this.paramY + this.attackRect[1], target.paramX, footY, 100) == 0
        || traceLine(this.paramX, this.paramY + this.attackRect[1], target.paramX, headY, 100) == 0)) && GameCanvas.testFlagBit(4)) {
      if (traceLine(this.paramX, this.paramY + this.attackRect[1], target.paramX, footY, 100) == 0) {
        GameCanvas.addEffect(2, 16711680, this.paramX, this.paramY + this.attackRect[1], target.paramX, footY, 1, 1);
      } else if (traceLine(this.paramX, this.paramY + this.attackRect[1], target.paramX, headY, 100) == 0) {
        GameCanvas.addEffect(2, 16711680, this.paramX, this.paramY + this.attackRect[1], target.paramX, headY, 1, 1);
      }
    }

    return result;
  }

  boolean canAttackTarget(Game target) {
    Creature self = this;
    int range = 0;
    // Only type 10 gets a range; every other type uses 0.
    switch (self.paramType) {
      case 10:
        range = 992;
        break;
      default:
        break;
    }
    boolean reachable = canReach(self.isNear(target), range, target);
    // An active overlay always blocks the attack, whatever canReach found.
    if (GameCanvas.isOverlayActive()) {
      reachable = false;
    }
    return checkLine(reachable, target);
  }

  private void updatePickup() {
    switch (this.status) {
      case -1:
        if (this.accelTimer > 0) {
          --this.accelTimer;
          this.setPosition(this.paramX, this.paramY - this.accelTimer);
          if (this.accelTimer == 0) {
            this.handleEvent(0);
          }
        }
        break;
      case 0:
        // Waits until the player overlaps or timer reaches 0.
        if (!this.overlapsSprite(Creature.player) && this.accelTimer != 0) {
          break;
        }
        GameCanvas.addEffect(14, 84, 0, 0, 0, 0, 34, 1);
        GameCanvas.playSound(16);
        // the first pickup shows a hint before it is applied
        if (GameCanvas.pickupHintShown == 0) {
          GameCanvas.pickupHintShown = 1;
          GameCanvas.noticeMode = 3;
          this.changeAnimation(1);
          this.handleEvent(2);
        } else {
          this.handleEvent(1);
          this.reset();
          this.forced = true;
        }
        // Counted on both the hint path and the direct path.
        GameCanvas.pickupCount++;
        break;
      case 2:
        if (GameCanvas.noticeMode == 0) {
          this.handleEvent(1);
          this.reset();
          this.forced = true;
        }
        break;
      default:
        break;
    }

    this.moveAndCollide();
  }
}
