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
			GameCanvas.readArray(creature1.data, 0, byte0);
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
		GameCanvas.freeArray(objects);
		objects = null;
		GameCanvas.freeArray(params);
		params = null;
		GameCanvas.freeArray(activeObjects);
		activeObjects = null;
		GameCanvas.freeArray(interactive);
		interactive = null;
		GameCanvas.freeArray(layer30);
		layer30 = null;
		GameCanvas.freeArray(layer50);
		layer50 = null;
		GameCanvas.freeArray(layer70);
		layer70 = null;
		GameCanvas.freeArray(layer90);
		layer90 = null;
		if (player != null) {
			GameCanvas.freeArray(player.primaryData);
			GameCanvas.freeArray(player.secondaryData);
			player = null;
		}
		GameCanvas.freeArray(layer10);
		layer10 = null;
		GameCanvas.freeArray(layer100);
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
		GameCanvas.readArray(typeFlags, 0, typeCount);
		GameCanvas.readArray(typeLayers, 0, typeCount);
		GameCanvas.readArray(typeExtras, 0, typeCount);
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
			(creature = activeObjects[i]).update();
		}

		// The player is never in activeObjects (shouldActivate rejects type 5), so it is updated
		// here, after all others.
		player.update();
	}

	static void drawTopLayer(Graphics g, int i, int j) {
		for (int k = 0; k < layer100Count; k++)
			layer100[k].draw(g, i, j);

	}

	/**
	 * Paints back to front, 90 down to 10, with the player inserted between layers by its layer
	 * slot 1 to 4; layer 100 is painted separately by drawTopLayer.
	 */
	static void drawLayers(Graphics g, int i, int j) {
		for (int k = 0; k < layer90Count; k++)
			layer90[k].draw(g, i, j);

		if (((Creature) player).layer == 1)
			player.draw(g, i, j);
		for (int l = 0; l < layer70Count; l++)
			layer70[l].draw(g, i, j);

		if (((Creature) player).layer == 2)
			player.draw(g, i, j);
		for (int i1 = 0; i1 < layer50Count; i1++)
			layer50[i1].draw(g, i, j);

		if (((Creature) player).layer == 3)
			player.draw(g, i, j + (player.state == 156 || player.state == 155 ? 4 : 0));
		for (int j1 = 0; j1 < layer30Count; j1++)
			layer30[j1].draw(g, i, j);

		if (((Creature) player).layer == 4)
			player.draw(g, i, j);
		for (int k1 = 0; k1 < layer10Count; k1++)
			layer10[k1].draw(g, i, j);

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
			(creature1 = objects[j]).init();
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
					if (isTouching(creature) && creature.status != 70)
						l = i1;
					break;
				
				case 13:
					if (creature.phase == 0 && creature.status == 253)
						l = i1;
					break;
				
				case 14:
					if (rectsOverlap(GameCanvas.viewRect, creature.triggerRect) && creature.status != 70 && creature.state != 50) {
						int k1;
						// Absolute vertical distance; the target must be within 16 units of this
						// object.
						if ((k1 = creature.paramY - paramY) > 0)
							;
						else
							k1 = -k1;
						if (k1 <= 16 && canReach(creature))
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
					if (rectsOverlap(GameCanvas.viewRect, creature.triggerRect) && creature.status != 70 && ((Creature2) creature).target != null)
						match = true;
					break;
				
				case 1:
					if (rectsOverlap(GameCanvas.viewRect, creature.bounds) && creature.status != 70)
						match = true;
					break;
				
				case 2:
					if (rectsOverlap(GameCanvas.viewRect, creature.bounds) && creature.status == 70)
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
		if (creature.isInteractive())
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
					creature.forceFlag(0x80000004);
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
				creature.updateScripted();
			else
				creature.update();
		}

		// The player follows the script only during a cutscene.
		if (!GameCanvas.cutscene) {
			player.update();
			return;
		}
		player.updateScripted();
	}

	static void applyGroup(short as[], byte byte0) {
		for (int i = 0; i < byte0; i++) {
			short word0 = as[i];
			Creature creature;
			(creature = objects[word0]).setGroupIndex(i);
		}

	}

	static void resetGroup(short as[], byte byte0, boolean flag) {
		for (int i = 0; i < byte0; i++) {
			short word0 = as[i];
			Creature creature;
			(creature = objects[word0]).resetState(false, flag);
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
		if (rectsOverlap(GameCanvas.viewRect, bounds))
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
				updateBoxes();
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
}
