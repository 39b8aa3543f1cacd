/*
 * Holds every level object and runs its per-tick behaviour, chosen by a numeric type. load builds
 * the objects from the GameCanvas data stream: type 5 becomes the Game player, type 7 a Creature2
 * and the rest plain Creatures. resetAll then copies each object's nine spawn params back and runs
 * resetForType for the type-specific setup. Each tick, refreshActive or updateActiveInStage
 * rebuilds the shared static lists (activeObjects, interactive and the per-layer arrays),
 * updateState or updateSequence moves each listed object, and drawBackLayer and drawLayers paint
 * by layer. setStatus is the one entry point for state changes and their entry actions, and save,
 * saveAll, restore and restoreAll round-trip object state through saveSlots.
 */
import javax.microedition.lcdui.Graphics;

class Creature {

	/**
	 * 0 means the type's default from typeLayers. A negative value is a layer kept until changed,
	 * since setLayer stores -newLayer. A positive value is read once by takeLayer and then reset
	 * to 0. For the player, drawLayers reads 1 to 4 as the slot between layers in which it is
	 * painted.
	 */
	int layer;
	int tag;
	/**
	 * Set true when addActive puts the object in the lists and false when a refresh passes over an
	 * object that was active.
	 */
	private boolean isActive;
	/**
	 * Set together with count from the same header value. resetAll walks loadedCount entries, and
	 * unload zeroes both.
	 */
	private static int loadedCount;
	static int count;
	/**
	 * Every object of the level, indexed by objectIndex. Path, data and save tables refer to
	 * objects through this index.
	 */
	static Creature[] objects;
	/**
	 * Spawn values per object, read in load, in this column order: flags, spriteIndex, animation,
	 * x, y and the four local bound edges.
	 */
	private static short[][] params;
	/**
	 * Objects that passed this refresh's activation tests, filled from index 0 up to activeCount.
	 * load sets the capacity to 70.
	 */
	static Creature[] activeObjects;
	static int activeCount;
	/**
	 * Subset of the active objects whose type has bit 0 set in typeFlags. findInteractive returns
	 * indices into this array, not objectIndex values.
	 */
	static Creature[] interactive;
	static int interactiveCount;
	/**
	 * The six layer lists hold active objects sorted by the value takeLayer returns. drawLayers
	 * paints 90, 70, 50, 30 and 10 in that order, and drawBackLayer paints 100.
	 */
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
	/**
	 * Per-type tables read by loadTypeData and indexed by type, so every type value in the level
	 * must be below typeCount.
	 */
	private static byte[] typeExtras;
	private static byte[] typeFlags;
	private static byte[] typeLayers;
	private static int typeCount;
	/**
	 * The type 5 object, which load creates as a Game and also keeps here under that type.
	 */
	static Game player;
	private static int paramColumns = 9;
	/**
	 * Position of this object in objects, fixed at load and used as its identity by links, save
	 * slots and captured lists.
	 */
	int objectIndex;
	int type;
	/**
	 * hasFlag, setFlag and clearFlag read and write only the low byte. Bit 0x100 belongs to the
	 * extra-flag methods.
	 */
	int flags;
	/**
	 * Index into GameCanvas.sprites taken from the spawn params. A value of -1 leaves sprite as it
	 * was in resetForType.
	 */
	private int spriteIndex;
	int animation;
	int previousAnimation;
	/**
	 * Animation queued to start when the current one finishes. -1 means none, and a value below -1
	 * makes advanceFrame hold the last frame instead of looping.
	 */
	int nextAnimation;
	int posX;
	/**
	 * fixedX and fixedY carry the position with 8 fractional bits, and posX and posY are those
	 * values shifted right by 8. The two pairs must be changed together, which setPosition and
	 * setFixedPosition do.
	 */
	int fixedX;
	int posY;
	int fixedY;
	/**
	 * World rectangle (left, top, right, bottom) that refreshBounds builds from localBounds and
	 * the position, mirrored when the facing differs from the spawn facing.
	 */
	int[] bounds = new int[4];
	private int[] localBounds = new int[4];
	/**
	 * Per-object values whose count is given in the level data. Each type reads its own slots,
	 * such as path ids, linked objectIndex values, delays or limits.
	 */
	int[] data;
	/**
	 * Controls checkActivation: 4 never activates, 2 always does, and 1 and 3 activate with
	 * type-specific side effects. Any other value never activates.
	 */
	int activation;
	/**
	 * Velocities and accelerations are in 8.8 fixed point per tick, so 256 is one pixel per tick.
	 * moveAndCollide adds the acceleration after each move.
	 */
	int velocityX;
	int velocityY;
	int accelerationX;
	int accelerationY;
	/**
	 * Besides health, some types pack other values here: type 67 keeps its size code in the low
	 * byte and a variant bit at 0x100, type 91 its swing amplitude, and type 77 its damage.
	 */
	int hitPoints;
	boolean facingLeft;
	private int animTick;
	/**
	 * Passed to sprite.setPalette on each draw. resetForType sets it per type, and -1 is the value
	 * used when no palette is chosen.
	 */
	int palette = -1;
	/**
	 * Sprite collision box of the displayed frame, filled by updateCollision and relative to the
	 * position.
	 */
	int[] hitBox = new int[4];
	/**
	 * Allocated in load with 30 entries for type 5, 26 for type 7 and 25 otherwise. save writes up
	 * to 21 of them.
	 */
	int[] saveSlots;
	/**
	 * Per-type scratch storage allocated in resetForType. It stays null for types that allocate
	 * none, so only those types may read it.
	 */
	private int[] scratchValues;
	/**
	 * Marks that the object has done its one-off action. Several types test it so that they act
	 * only once per reset.
	 */
	boolean acted;
	Sprite sprite;
	/**
	 * Per-type visual counter read by paintEffects. Type 67 packs a splash frame in the low byte
	 * and a marker flag in bit 0x100.
	 */
	int effectCounter;
	int frameTicks;
	boolean animationDone;
	/**
	 * When false, moveAndCollide adds velocity to the position without any tile tests.
	 */
	boolean collidesWithTiles = true;
	int status;
	/**
	 * Type-specific variant value. Types 55 and 94 store 0 or 1 taken from their spawn animation,
	 * and types 8 and 9 use 1 to ask for layer 70.
	 */
	int statusTimer;
	boolean swingForward;
	/**
	 * Home position saved at reset. Type 91 uses it as the pivot base, types 67, 50 and 98 as
	 * home, and type 55 as the drop point.
	 */
	int anchorX;
	int anchorY;
	int timer;
	/**
	 * Index of the running sequence in GameCanvas.actorFrames[stageIndex], or -1 when none runs.
	 * resetForType and finishAction set it to -1.
	 */
	private int sequenceId;
	/**
	 * Record index inside the running sequence. It advances once per record start and stays on the
	 * last record.
	 */
	private int sequenceStep = 0;
	/**
	 * Shared scratch rectangle for findInteractive query 10. Its contents do not matter between
	 * calls.
	 */
	private static int[] tmpRect = new int[4];
	/**
	 * The animation and frame actually painted. changeAnimation maps animations of 300 or more to
	 * 56 here.
	 */
	int displayedAnimation;
	int displayedFrame;
	/**
	 * Flag bits passed to the sprite at draw time. Bit 0 is set when facing left.
	 */
	int drawFlags;
	/**
	 * frameBox is the displayed frame's box relative to the position. worldBox is the same box
	 * placed in the world and mirrored about posX when facing left.
	 */
	int[] frameBox = new int[4];
	int[] worldBox = new int[4];
	/**
	 * Type 45 animation pairs: each column pairs a row 0 animation with the row 1 animation it
	 * switches to on contact.
	 */
	private static int[][] frameTable = {{0, 15, 12}, {1, 16, 13}};
	/**
	 * Type 70 countdowns. -1 means the condition is not met, 0 or more is the ticks left, and -2
	 * means the signal has been sent.
	 */
	private int firstDelay;
	private int secondDelay;
	/**
	 * Type 88 animation table matched by column. onToggle always leaves the object resting in row
	 * 0 or row 1, and plays row 2 or row 3 on the way there.
	 */
	private static int[][] hazardAnimations = {{4, 8, 0}, {7, 11, 3}, {5, 9, 1}, {6, 10, 2}};
	/**
	 * Type 2 camera offset, kept between 0 and 26 by updateViewpoint and set by updateSequence.
	 */
	private int cameraSlide;
	/**
	 * While true, followPath does nothing. Type 50 sets it on the creatures it carries.
	 */
	boolean captured = false;
	/**
	 * Index into GameCanvas.levelData of the path being followed, and the current node in it; -1
	 * when there is none.
	 */
	int pathId = -1;
	int pathNode = -1;
	/**
	 * Usually the position of the next path node, filled by loadNode. Some types write it directly
	 * as a goal, such as a lure or a shot target.
	 */
	int targetX;
	int targetY;
	/**
	 * Ticks to wait at the current node, read from the node record. followPath counts it down
	 * before it checks for arrival.
	 */
	private int nodeTicks;
	int health;
	/**
	 * Action byte of the current node. applyNodeAction applies it on arrival.
	 */
	int nodeAction = -1;
	/**
	 * Signed byte 7 of the current node. Type 50 reads it as -1, as the player's objectIndex, or
	 * as another objectIndex that decides when it fires.
	 */
	private int targetIndex;
	/**
	 * nextNode sets pathEnded at the end of the table. pathStarted is set once the object has
	 * reached the first node.
	 */
	boolean pathEnded;
	boolean pathStarted = false;
	/**
	 * Results of the last traceLine or sweepTo call. They are shared by every object, so read them
	 * right after the call.
	 */
	static int traceEndX;
	static int traceEndY;
	static int sweepHitIndex;
	/**
	 * Set when a type 55 object is picked up, and cleared after its next splash in the thrown
	 * state.
	 */
	private boolean removed = false;
	/**
	 * Objects carried by a type 50 object. The list is static, so every type 50 object shares it,
	 * and it holds at most 10 entries.
	 */
	private static int[] capturedIndices = new int[10];
	private static int capturedCount;
	/**
	 * Type 83 scan angle with four fractional bits (sweepAngle >> 4 is what sinDegrees receives),
	 * and its change per tick.
	 */
	private int sweepAngle;
	private int sweepStep;
	/**
	 * Beam start offsets for updateScanner, one (x, y) pair per speedIndex.
	 */
	private static int[] offsetTable = {0, 6, 3, 6, 5, 6, 6, 6};
	/**
	 * Type 121 text box size, taken from its local bounds, and the remaining number of draws.
	 */
	private int textWidth;
	private int textHeight;
	private int textLifetime;

	/**
	 * Reads the object table from the GameCanvas stream. Each record holds a type short, a
	 * data-length byte, nine param shorts and then that many data shorts. The class chosen here
	 * for types 5 and 7 is what later casts to Game and Creature2 rely on.
	 */
	static void load() {
		// count and loadedCount start equal. The second header short is read only to move past it.
		count = loadedCount = GameCanvas.readShort();
		GameCanvas.readShort();
		// paramColumns is 9 here and serves as the column count: resetAll reads columns 0 to 8 of
		// each row.
		params = new short[count][paramColumns];
		Creature.objects = new Creature[count];
		// Every per-tick list gets a fixed capacity of 70 entries.
		activeObjects = new Creature[70];
		interactive = new Creature[70];
		layer30 = new Creature[70];
		layer50 = new Creature[70];
		layer70 = new Creature[70];
		layer90 = new Creature[70];
		layer10 = new Creature[70];
		layer100 = new Creature[70];
		for (int k = 0; k < loadedCount; k++) {
			short type;
			Creature creature;
			// If more than one record has type 5, player ends up pointing at the last one read.
			switch (type = GameCanvas.readShort()) {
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
			creature.objectIndex = k;
			creature.type = type;
			byte dataLength = GameCanvas.readByte();
			// The spawn values go to params rather than to the object, so resetAll can copy them
			// back on every reset.
			for (int l = 0; l < paramColumns; l++)
				params[creature.objectIndex][l] = GameCanvas.readShort();

			creature.data = new int[dataLength];
			GameCanvas.readShorts(creature.data, 0, dataLength);
		}

		// One more short after the records is read and dropped.
		GameCanvas.readShort();
		// Save slot counts depend on the class: 30 for the player, 26 for type 7 and 25 for the
		// rest.
		for (int i1 = 0; i1 < count; i1++) {
			switch (Creature.objects[i1].type) {
			case 5:
				Creature.objects[i1].saveSlots = new int[30];
				break;
			
			case 7:
				Creature.objects[i1].saveSlots = new int[26];
				break;
			
			default:
				Creature.objects[i1].saveSlots = new int[25];
				break;
			}
		}
	}

	/**
	 * Releases the object tables, the player's two data arrays and the layer lists, then zeroes
	 * the counts. The type tables from loadTypeData stay in place.
	 */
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
		// player is null when the level held no type 5 record.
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
		// clearActive also zeroes every list count and marks Game's background and foreground
		// dirty.
		clearActive();
	}

	/**
	 * Rebuilds the active and layer lists from scratch for normal play.
	 */
	static void refreshActive(int x, int y) {
		clearActive();
		for (int k = 0; k < count; k++) {
			Creature creature;
			// shouldActivate runs first and also refreshes bounds. checkActivation runs only for
			// objects that passed it, so its flag side effects apply only to candidates. The
			// player always fails shouldActivate and is never listed; updateActive runs it
			// separately.
			if ((creature = objects[k]).shouldActivate() && creature.checkActivation())
				addActive(creature);
			else
				creature.deactivate();
		}

	}

	/**
	 * Reads a count byte and then three byte tables of that length, in the order flags, layers,
	 * extras.
	 */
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
		// Example: layer 70 from setLayerOnce returns 70 at the next refresh and is then cleared,
		// so the refresh after that uses typeLayers[type] again. Layer -90 returns 90 every time.
		if (layer == 0)
			return typeLayers[type];
		Creature creature = this;
		if (layer < 0)
			return -creature.layer;
		int j = creature.layer;
		creature.layer = 0;
		return j;
	}

	/**
	 * Same mapping as takeLayer, but it never consumes a one-shot value, so it can be called at
	 * any time.
	 */
	int getLayer() {
		if (layer == 0)
			return typeLayers[type];
		int i;
		if ((i = layer) > 0)
			return i;
		else
			return -i;
	}

	final void setLayer(int newLayer) {
		// Storing the negative makes the choice last. setLayer(0) returns the object to its type
		// default.
		layer = -newLayer;
	}

	final void setLayerOnce(int newLayer) {
		// setLayerOnce always stores 70, which lasts for one refresh.
		layer = 70;
	}

	static void updateActive() {
		// Runs each active object's tick in list order and then the player's, since the player is
		// never in activeObjects.
		for (int i = 0; i < activeCount; i++) {
			Creature creature;
			(creature = activeObjects[i]).updateState();
		}

		player.updateState();
	}

	static void drawBackLayer(Graphics g, int camX, int camY) {
		// Layer 100 is painted on its own, so the caller decides where it falls relative to other
		// drawing.
		for (int k = 0; k < layer100Count; k++)
			layer100[k].drawCreature(g, camX, camY);

	}

	/**
	 * Paints back to front, 90 down to 10, with the player inserted between layers by its layer
	 * slot 1 to 4; layer 100 is painted separately by drawBackLayer.
	 */
	static void drawLayers(Graphics g, int camX, int camY) {
		// Example: player.layer 3 paints the player after layers 90, 70 and 50 and before 30 and
		// 10, so those two layers cover it.
		for (int k = 0; k < layer90Count; k++)
			layer90[k].drawCreature(g, camX, camY);

		if (player.layer == 1)
			player.drawCreature(g, camX, camY);
		for (int l = 0; l < layer70Count; l++)
			layer70[l].drawCreature(g, camX, camY);

		if (player.layer == 2)
			player.drawCreature(g, camX, camY);
		for (int i1 = 0; i1 < layer50Count; i1++)
			layer50[i1].drawCreature(g, camX, camY);

		// camY + 4 draws the player 4 pixels higher in animations 155 and 156. A player layer
		// outside 1 to 4 is not painted by this method.
		if (player.layer == 3)
			player.drawCreature(g, camX, camY + (player.animation == 156 || player.animation == 155 ? 4 : 0));
		for (int j1 = 0; j1 < layer30Count; j1++)
			layer30[j1].drawCreature(g, camX, camY);

		if (player.layer == 4)
			player.drawCreature(g, camX, camY);
		for (int k1 = 0; k1 < layer10Count; k1++)
			layer10[k1].drawCreature(g, camX, camY);

	}

	/**
	 * Restores every object to its spawn values and then runs resetForType. Two passes are needed
	 * because some type setups read other objects' positions (type 3 with animation 7 scans all
	 * objects), so every position must be reset before any type setup runs.
	 */
	static void resetAll() {
		for (int i = 0; i < loadedCount; i++) {
			Creature creature;
			(creature = objects[i]).flags = params[creature.objectIndex][0];
			creature.spriteIndex = params[creature.objectIndex][1];
			creature.displayedAnimation = creature.animation = params[creature.objectIndex][2];
			creature.posX = params[creature.objectIndex][3];
			creature.posY = params[creature.objectIndex][4];
			// setPosition also rebuilds fixedX and fixedY from the restored pixel position.
			creature.setPosition(creature.posX, creature.posY);
			creature.localBounds[0] = params[creature.objectIndex][5];
			creature.localBounds[1] = params[creature.objectIndex][6];
			creature.localBounds[2] = params[creature.objectIndex][7];
			creature.localBounds[3] = params[creature.objectIndex][8];
		}

		for (int j = 0; j < count; j++) {
			objects[j].resetForType();
		}

	}

	/**
	 * Returns the index in interactive (not the objectIndex) of the first type 7 entry matching
	 * query, or -1. Query 11 finds one in state 70 whose position lies in bounds, 12 one
	 * overlapping this sprite and not in state 70, and 13 one with phase 0 and state 253 anywhere.
	 * 14 finds one on camera, within 16 pixels vertically and in front; 10 finds one in state 250
	 * whose worldBox is crossed by the segment from (x, y) to this object's target.
	 */
	final int findInteractive(int query, int x, int y) {
		int found = -1;
		for (int i1 = 0; i1 < interactiveCount; i1++) {
			Creature2 creature;
			// The cast comes before the type test, so every entry of interactive must be a
			// Creature2.
			if ((creature = (Creature2) interactive[i1]).type == 7) {
				switch (query) {
				case 11:
					if (pointInRect(creature.posX, creature.posY, bounds) && creature.status == 70)
						found = i1;
					break;
				
				case 12:
					if (overlapsSprite(creature) && creature.status != 70)
						found = i1;
					break;
				
				case 13:
					if (creature.phase == 0 && creature.status == 253)
						found = i1;
					break;
				
				case 14:
					// Animation 50 is excluded here, as well as state 70.
					if (rectsOverlap(GameCanvas.cameraBounds, creature.worldBox) && creature.status != 70 && creature.animation != 50) {
						int distY;
						if ((distY = creature.posY - posY) > 0)
							;
						else
							distY = -distY;
						if (distY <= 16 && isNear(creature))
							found = i1;
					}
					break;
				
				case 10:
					if (creature.status == 250) {
						// does the segment from (x, y) to the previous position cross the trigger rect
						int toX = targetX;
						int toY = targetY;
						int rect[] = creature.worldBox;
						boolean crosses;
						if (pointInRect(x, y, rect) || pointInRect(toX, toY, rect)) {
							crosses = true;
						} else {
							tmpRect[0] = x < toX ? x : toX;
							tmpRect[1] = y < toY ? y : toY;
							tmpRect[2] = x > toX ? x : toX;
							tmpRect[3] = y > toY ? y : toY;
							// The segment's bounding box is tested first, and the corners are only
							// examined when the boxes overlap.
							if (!rectsOverlap(tmpRect, rect)) {
								crosses = false;
							} else {
								// Each value is the cross product of the segment direction with
								// one corner, so its sign tells on which side of the line the
								// corner lies. The line crosses the rectangle unless all four are
								// strictly positive or all strictly negative. Example: the segment
								// (0,0) to (10,10) against the rectangle (4,0)-(6,2) gives 40, 20,
								// 60 and 40, all positive, so it misses.
								int crossTopLeft = (toY - y) * (rect[0] - x) - (toX - x) * (rect[1] - y);
								int crossBottomLeft = (toY - y) * (rect[0] - x) - (toX - x) * (rect[3] - y);
								int crossTopRight = (toY - y) * (rect[2] - x) - (toX - x) * (rect[1] - y);
								int crossBottomRight = (toY - y) * (rect[2] - x) - (toX - x) * (rect[3] - y);
								crosses = (crossTopLeft <= 0 || crossBottomLeft <= 0 || crossTopRight <= 0 || crossBottomRight <= 0) && (crossTopLeft >= 0 || crossBottomLeft >= 0 || crossTopRight >= 0 || crossBottomRight >= 0);
							}
						}
						if (crosses)
							found = i1;
					}
					break;

				default:
					break;
				}
			}
			// The first match ends the search, so earlier entries win.
			if (found != -1)
				break;
		}

		return found;
	}

	/**
	 * Counts type 7 entries of interactive that match query. Query 0 counts those on camera, not
	 * in state 70 and with a target; 1 those whose bounds are on camera and not in state 70; 2
	 * those whose bounds are on camera and in state 70. The Creature2 cast is made only for query
	 * 0, after the type test.
	 */
	static int countInteractive(int query) {
		int total = 0;
		for (int i = 0; i < interactiveCount; i++) {
			Creature creature;
			if ((creature = interactive[i]).type == 7) {
				boolean match = false;
				switch (query) {
				case 0:
					if (rectsOverlap(GameCanvas.cameraBounds, creature.worldBox) && creature.status != 70 && ((Creature2) creature).target != null)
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

	/**
	 * Puts one object into the active list, into the interactive list when its type says so, and
	 * into one layer list. takeLayer is called here, so a one-shot layer is used up by this
	 * refresh, and layer values not listed fall back to layer 30.
	 */
	private static void addActive(Creature creature) {
		creature.isActive = true;
		activeObjects[activeCount++] = creature;
		if (creature.isInteractive())
			interactive[interactiveCount++] = creature;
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
		// Only the counts are reset. Old references stay in the arrays past the counts and are
		// overwritten by the next fill.
		activeCount = 0;
		interactiveCount = 0;
		layer10Count = 0;
		layer30Count = 0;
		layer50Count = 0;
		layer70Count = 0;
		layer90Count = 0;
		layer100Count = 0;
		Game.backgroundDirty = true;
		Game.foregroundDirty = true;
	}

	/**
	 * Rebuilds the lists during a scripted stage; members holds the objectIndex values of the
	 * stage's actors. Members with a sequence skip the activation tests and are always listed,
	 * except type 119 in game mode 2, which is switched off instead. Other objects go through the
	 * normal tests, but a type 2 object is never listed this way. Listed members then run
	 * updateSequence and the rest run updateState.
	 */
	static void updateActiveInStage(int x, int y, short members[], byte memberCount) {
		clearActive();
		for (int i = 0; i < count; i++) {
			Creature creature;
			// The player is handled after both loops, so it is skipped here.
			if ((creature = objects[i]).type != 5) {
				// Listed entries are object indices; a listed object still counts as outside the
				// group when its sequenceId is -1.
				boolean inGroup = contains(members, memberCount, i) && creature.sequenceId != -1;
				if (inGroup && creature.type == 119 && GameCanvas.gameMode == 2) {
					// Marking it acted with activation 4 and bit 4 takes the dialog trigger out of
					// play without listing it.
					creature.acted = true;
					creature.activation = 4;
					creature.setFlag(0x80000004);
				} else {
					boolean show = false;
					if (!inGroup) {
						if (creature.shouldActivate() && creature.checkActivation()) {
							// Type 2 objects outside the group pass the tests but are kept out of
							// the lists.
							if (creature.type != 2)
								show = true;
						} else {
							creature.deactivate();
						}
					}
					if (inGroup || show) {
						// Bounds are refreshed here because members never went through
						// shouldActivate, which normally does it.
						creature.refreshBounds();
						addActive(creature);
					}
				}
			}
		}

		for (int j = 0; j < activeCount; j++) {
			Creature creature = activeObjects[j];
			// The member test is repeated with objectIndex, so each listed object chooses between
			// its script and its normal behaviour.
			if (contains(members, memberCount, creature.objectIndex) && creature.sequenceId != -1)
				creature.updateSequence();
			else
				creature.updateState();
		}

		// The player runs its sequence while GameCanvas.playerScripted is set, and its normal tick
		// otherwise.
		if (!GameCanvas.playerScripted) {
			player.updateState();
			return;
		}
		player.updateSequence();
	}

	/**
	 * Starts the stage sequences. The member at position i gets sequence i, so
	 * actorFrames[stageIndex] must hold one record list per member, in the same order.
	 */
	static void applyGroup(short members[], byte memberCount) {
		for (int i = 0; i < memberCount; i++) {
			short index = members[i];
			Creature creature;
			(creature = objects[index]).setSequence(i);
		}

	}

	/**
	 * Ends every member's sequence through finishAction without the immediate update. silent also
	 * skips the per-type finishing steps.
	 */
	static void resetGroup(short members[], byte memberCount, boolean silent) {
		for (int i = 0; i < memberCount; i++) {
			short index = members[i];
			Creature creature;
			(creature = objects[index]).finishAction(false, silent);
		}

	}

	/**
	 * Linear search of the first length entries; it returns false when length is 0.
	 */
	private static boolean contains(short list[], int length, int value) {
		boolean found = false;
		for (int k = 0; k < length; k++)
			if (list[k] == value) {
				found = true;
				break;
			}

		return found;
	}

	private boolean shouldActivate() {
		// refreshBounds runs before anything else, so bounds are current for this test and for
		// later ones. The player is always refused. Flag bit 4 (the low byte of 0x80000004) forces
		// activation, bit 2 blocks it, and otherwise the bounds must overlap the camera.
		refreshBounds();
		if (type == 5)
			return false;
		if (hasFlag(0x80000004))
			return true;
		if (hasFlag(0x80000002))
			return false;
		if (rectsOverlap(GameCanvas.cameraBounds, bounds))
			return true;
		return false;
	}

	private boolean checkActivation() {
		// Besides the result, this can set bit 4, which shouldActivate then treats as always
		// active, so these types keep running off camera once they have been seen. onSignal and
		// type 120 also call it as a query.
		if (activation == 4)
			return false;
		if (activation == 1 || activation == 3) {
			// Every type reached through activation 1 or 3 returns true; the switch only decides
			// the side effects.
			switch (type) {
			case 2:
				setFlag(0x80000004);
				return true;
			
			case 3: {
				boolean flag = true;
				// For type 3, bit 4 is set in animations 1, 2 and 4 to 8, but not in 3, 11 or any
				// other.
				switch (animation) {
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
				return true;
			}
			
			case 67:
				// Type 67 with data[1] of -1 or less is activated without bit 4. With a path id
				// (data[1] of 0 or more) it falls into the bit 4 case below.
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
				// Type 51 refreshes its frame box so its worldBox is current for checkLedgeAhead,
				// which tests type 50 and 51 boxes.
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
		// Only isActive changes. The object keeps its state and is not updated or drawn until a
		// later refresh lists it again.
		if (!isActive)
			return;
		isActive = false;
	}

	// Types 8 and 9 (resetForType): restart in state 0, following their path; patrolling is state
	// 2, entered later through setStatus(2).
	final void initMotion() {
		setStatus(0);
	}

	// Type 84 (resetForType, and onSignal(0) when re-armed): enters state 1, whose entry in
	// setStatus starts the 30-tick countdown; updateState then waits for the player or the count.
	private void tryTrigger() {
		setStatus(1);
	}
    // Runs one tick of the behaviour that belongs to this object's type.
    void updateState() {
        // The frame advances before the type switch, so animationDone tells the per-type code
        // whether the animation ended this tick. A queued nextAnimation then starts as soon as the
        // current one has finished.
        advanceFrame();
        if (nextAnimation != -1 && animationDone) {
            changeAnimation(nextAnimation);
            nextAnimation = -1;
        }
        switch (type) {
        case 2:
            checkTrigger();
            return;
        case 3:
            handleState();
            return;
        case 4: {
            Creature self = this;
            // Type 4 is a camera zone: while the camera follows and the player's position lies
            // inside bounds, the zone limits are copied to GameCanvas and the camera is locked.
            if (Game.cameraFollow) {
                int x = player.posX;
                int y = player.posY;
                if (self.bounds[2] >= x && self.bounds[0] <= x && self.bounds[3] >= y && self.bounds[1] <= y) {
                    int left = self.bounds[0];
                    int top = self.bounds[1];
                    // Subtracting 640 and 352 turns the right and bottom edges into the largest
                    // camera left and top. Example: bounds from 448 to 1344 give zoneMinX 448 and
                    // zoneMaxX 704.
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
            // statusTimer 1 is set by a type 3 object with animation 7 whose bounds hold this one.
            // It asks for layer 70 on every tick, because a positive layer lasts for only one
            // refresh.
            if (statusTimer == 1) {
                self.setLayerOnce(70);
            }
            switch (self.status) {
            case 2:
                // State 2 walks while near the view and turns at a tile with bits above the low
                // six (64 or more, or negative). A speed of 3600 is about 14 pixels per tick, and
                // leaving the view switches the object off.
                if (self.isNearScreen(GameCanvas.cameraLeft, GameCanvas.cameraTop, 32)) {
                    self.changeAnimation(0);
                    if ((self.tileAt(self.frameBox[2] + 8, (self.frameBox[1] + self.frameBox[3]) / 2) & ~0x3F) != 0) {
                        self.facingLeft = !self.facingLeft;
                    }
                    self.velocityX = (self.facingLeft ? -1 : 1) * 3600;
                } else {
                    self.acted = true;
                    self.disable();
                }
                break;
            default:
                self.followPath();
                break;
            }
            // Every state ends with the move, so a velocity set above applies in this same tick.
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
            // Only state 0 has per-tick code for these types; in other states the animation is
            // left alone.
            switch (status) {
            case 0:
                // Animation 1 only while the player's worldBox overlaps this object's bounds,
                // checked again every tick.
                if (rectsOverlap(player.worldBox, self.bounds)) {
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
                if (rectsOverlap(player.worldBox, self.bounds)) {
                    self.changeAnimation(1);
                } else {
                    self.changeAnimation(0);
                }
                break;
            case 1:
                // Once the listed animation finishes with nothing queued, the object returns to
                // animation 0.
                switch (self.animation) {
                case 0:
                case 2:
                    if (self.nextAnimation != -1 && self.animationDone) {
                        self.changeAnimation(self.nextAnimation);
                        self.nextAnimation = -1;
                    } else if (self.nextAnimation == -1 && self.animationDone) {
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
                if (rectsOverlap(player.worldBox, self.bounds)) {
                    self.changeAnimation(1);
                } else {
                    self.changeAnimation(0);
                }
                break;
            case 1:
                switch (self.animation) {
                case 2:
                case 3:
                case 5:
                    if (self.nextAnimation != -1 && self.animationDone) {
                        self.changeAnimation(self.nextAnimation);
                        self.nextAnimation = -1;
                    } else if (self.nextAnimation == -1 && self.animationDone) {
                        self.changeAnimation(0);
                    }
                    break;
                }
                break;
            }
            return;
        }
        case 44:
            // break has the same effect as return here, since nothing follows the switch.
            updatePickup();
            break;
        case 45: {
            Creature self = this;
            // findRow gives 0 for the waiting animations of frameTable and 1 for the ones they
            // switch to. Other animations give -1 and skip the switch.
            int row = findRow(animation, frameTable);
            switch (row) {
            case 0: {
                int hit = 0;
                if (rectsOverlap(player.worldBox, self.bounds) || self.acted) {
                    hit = 1;
                }
                if (hit != 0) {
                    // The new animation is taken from row 1 of frameTable in the column that
                    // holds the current frame.
                    self.changeAnimation(frameTable[1][findColumn(self.animation, frameTable)]);
                    self.notifyNearby(60, 2);
                }
                break;
            }
            case 1:
                if (self.animationDone) {
                    // These are the flag changes disable() makes (bit 4 cleared, bit 2 set, bit 8
                    // cleared), without setting activation 4, so the finished object stops being
                    // drawn.
                    self.clearFlag(-2147483644);
                    self.setFlag(-2147483646);
                    self.clearFlag(-2147483640);
                }
                break;
            }
            // The isAirborne animations appear in neither frameTable row, so a tick runs either
            // the switch above or this reach check. lineOfSight reads scratchValues, which
            // resetForType allocates only when the object was airborne at that time.
            if (self.isAirborne() && (self.lineOfSight(player, 2) != -1)) {
                player.showMenu = true;
                GameCanvas.setHelpVisible(true);
            }
            return;
        }
        case 46:
        case 47:
            updateKeyPrompt();
            return;
        case 50: {
            Creature self = this;
            switch (status) {
            case 0: {
                int ok = 0;
                // capturedCount is cleared on every state-0 tick and only filled on the tick the trap
                // fires; states 1 to 3 release the entries recorded then.
                capturedCount = 0;
                // targetIndex -1 fires unconditionally; equal to the player's objectIndex it needs the
                // player within 16 units, stunned and not immune; any other value is an index into
                // creatures. If that creature is not stunned, the trap retargets to the player,
                // but only when no meter is shown or pickCount(1) is 0.
                if (self.targetIndex == -1) {
                    ok = 1;
                } else if (self.targetIndex == player.objectIndex) {
                    if (self.overlapsSprite(player) && Math.abs(self.posX - player.posX) < 16 && player.isAlive() && !player.immune && (!GameCanvas.hasMeter() || countInteractive(1) == 0)) {
                        ok = 1;
                    }
                } else {
                    Creature other;
                    if (!(other = objects[self.targetIndex]).isAlive()) {
                        if (!GameCanvas.hasMeter() || countInteractive(1) == 0) {
                            self.targetIndex = player.objectIndex;
                        }
                    } else if (self.overlapsSprite(other) && Math.abs(self.posX - other.posX) < 16 && !((Creature2) other).isBlocked() && !player.immune) {
                        ok = 1;
                    }
                }
                if (ok != 0) {
                    // A fire is called off when another unblocked type 7 creature overlaps the
                    // trap and is not the one targeted.
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).type == 7 && self.overlapsSprite(other) && !((Creature2) other).isBlocked() && self.targetIndex != other.objectIndex) {
                            ok = 0;
                            break;
                        }
                    }
                }
                if (ok != 0) {
                    // A player within 16 pixels is lifted onto the trap, and a player already in
                    // animation 110 or 112 is carried where it stands. Both tests can record the
                    // player, so it may appear twice in the list.
                    if (self.overlapsSprite(player) && Math.abs(self.posX - player.posX) < 16) {
                        capturedIndices[capturedCount++] = player.objectIndex;
                        player.captured = true;
                        player.collidesWithTiles = false;
                        player.velocityX = 0;
                        player.changeAnimation(107);
                        player.facingLeft = !self.facingLeft;
                        player.setPosition(self.posX, self.posY - 32);
                        player.settleMid();
                    }
                    if (player.animation == 110 || player.animation == 112) {
                        capturedIndices[capturedCount++] = player.objectIndex;
                        player.captured = true;
                        player.collidesWithTiles = false;
                    }
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).type == 7 && self.overlapsSprite(other)) {
                            // Creatures within 16 pixels are carried. The others are moved 96
                            // pixels to the side the trap faces away from and dropped to the
                            // ground.
                            if (Math.abs(self.posX - other.posX) < 16) {
                                capturedIndices[capturedCount++] = other.objectIndex;
                                other.setPosition(self.posX, self.posY - 5);
                                other.captured = true;
                                other.collidesWithTiles = false;
                            } else {
                                other.setPosition(self.posX - (self.facingLeft ? -96 : 96), self.posY - 32);
                                int mid = other.frameBox[0] + other.frameBox[2] >> 1;
                                // Drop the creature until it rests on solid ground.
                                while (other.tileAt(mid, 1) != -127 && (other.tileAt(mid, 1) != 2 || other.tileAt(mid, 0) != 0 && other.tileAt(mid, 0) != 16)) {
                                    other.posY++;
                                }
                                other.fixedX = other.posX << 8;
                                other.fixedY = other.posY << 8;
                            }
                            if (other.isAlive()) {
                                other.velocityX = 0;
                                other.changeAnimation(0);
                                other.facingLeft = !self.facingLeft;
                            }
                        }
                    }
                    // Before the trap moves, a strip of tiles beside it is written with 64. State
                    // 3 later writes 0 to an area 160 pixels above its arrival position.
                    GameCanvas.setTileArea(self.posX - (self.facingLeft ? -32 : 32), self.anchorY - self.posY + self.bounds[1], (self.bounds[3] - self.bounds[1]) / 32 + 1, 1, (byte) 64);
                    self.setStatus(1);
                    self.moveRiders();
                }
                break;
            }
            case 1:
                // setStatus(1) zeroed timer, so the trap waits 16 ticks before it moves.
                if (++self.timer > 15) {
                    self.setStatus(2);
                }
                break;
            case 2:
                self.moveRiders();
                // isNear with range 5 accepts a distance of up to 10 pixels, and the trap then
                // snaps exactly onto the target.
                if (self.isNear(self.targetX, self.targetY, 5)) {
                    self.setPosition(self.targetX, self.targetY);
                    player.captured = false;
                    self.setStatus(3);
                }
                break;
            case 3:
                // The release runs once: when the closing animation 2 ends, animation 1 takes
                // over.
                if (self.animationDone && self.animation == 2) {
                    self.changeAnimation(1);
                    if (player.animation == 107) {
                        player.changeAnimation(54);
                    }
                    for (int i = 0; i < capturedCount; i++) {
                        if (capturedIndices[i] != -1) {
                            Creature other;
                            (other = objects[capturedIndices[i]]).captured = false;
                            other.collidesWithTiles = true;
                        }
                    }
                    GameCanvas.setTileArea(self.posX - (self.facingLeft ? -32 : 32), self.posY - 160, 5, 1, (byte) 0);
                }
                // Returns to state 0 only when no released creature still overlaps the trap while
                // stunned; if nextNode then gives -1, it goes to state 4 instead.
                if (self.animation == 1) {
                    int ok = 1;
                    for (int i = 0; i < capturedCount; i++) {
                        if (capturedIndices[i] != -1 && self.overlapsSprite(objects[capturedIndices[i]]) && objects[capturedIndices[i]].isAlive()) {
                            ok = 0;
                            break;
                        }
                    }
                    if (ok != 0) {
                        self.setStatus(0);
                        self.followPath();
                        if (self.nextNode() == -1) {
                            if (player.animation == 107) {
                                player.changeAnimation(54);
                            }
                            self.setStatus(4);
                        }
                    }
                }
                break;
            }
            // Type 50 has tile collision off from its reset, so this applies its velocity
            // directly.
            self.moveAndCollide();
            return;
        }
        case 52:
        case 53: {
            Creature self = this;
            updateCollision();
            // The hit box is refreshed every tick, so other objects test against the current
            // frame.
            self.refreshHitbox();
            switch (self.status) {
            case 1:
                if (self.animationDone) {
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        // When the triggered animation ends, every active type 54 or 77 object is
                        // hit with kind 39. Type 54 in state 0 starts on exactly that kind, and
                        // type 77 in state 0 on any kind, so one trigger sets off a chain.
                        if ((other = Creature.activeObjects[i]).type == 54 || other.type == 77) {
                            other.onCollide(self, 39, 110);
                        }
                    }
                    self.changeAnimation(2);
                    self.setStatus(2);
                    self.acted = true;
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
                // In state 0 with animation 1, the object triggers itself through its own
                // onCollide with kind 39.
                if (self.animation == 1) {
                    self.onCollide(self, 39, 110);
                }
                break;
            case 1:
                // The player is hit only once, because state 2 follows. Type 7 creatures are hit
                // with kind 40 on every tick of state 1.
                if (self.overlapsSprite(player)) {
                    player.onCollide(self, 48, -1);
                    self.setStatus(2);
                }
                for (int i = 0; i < Creature.activeCount; i++) {
                    Creature other;
                    if ((other = Creature.activeObjects[i]).type == 7 && self.overlapsSprite(other)) {
                        other.onCollide(self, 40, 110);
                    }
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 55:
            updateThrowable();
            return;
        case 56: {
            Creature self = this;
            switch (status) {
            case -1:
                // Rise after being spawned: each tick the object moves up by the decremented
                // timer, so timer 8 from a type 68 chest lifts it 7+6+...+0 = 28 pixels. Type 56
                // has no entry action for state 0, so timer stays 0 and the item can then be
                // collected without contact.
                if (self.timer > 0) {
                    self.timer--;
                    self.setPosition(self.posX, self.posY - self.timer);
                    if (self.timer == 0) {
                        self.setStatus(0);
                    }
                }
                break;
            case 0:
                // powerUps[9][0] of 0 means the item is not held: this grants it and records this
                // object's objectIndex in slot 3. If one is already held, the pickup plays out without
                // granting again; a timer of 0 collects without contact.
                if (self.animation == 2 && player.powerUps[9][0] == 0 && (self.overlapsSprite(player) || self.timer == 0)) {
                    if (self.hasFlag(-2147483640)) {
                        GameCanvas.addEffect(14, 85, 0, 0, 0, 0, 34, 1);
                        GameCanvas.playSound(16);
                    }
                    player.powerUps[9][3] = self.objectIndex;
                    player.powerUps[9][0] = 1;
                    self.changeAnimation(3);
                    self.setStatus(1);
                    self.acted = true;
                } else if (player.powerUps[9][0] > 0 && self.animation == 2) {
                    self.changeAnimation(3);
                    self.setStatus(1);
                    self.acted = true;
                }
                break;
            }
            self.moveAndCollide();
            return;
        }
        case 62: {
            Creature self = this;
            // Type 62 covers spawn types 58 to 66, which resetForType rewrites to 62.
            switch (status) {
            case 1:
                self.changeAnimation(0);
                break;
            case 2:
                if (self.animation == 0) {
                    self.setStatus(1);
                }
                break;
            case 3:
                // State 3 plays animation data[3]. When a different animation ends with nothing
                // queued, the object returns to animation 0 and state 1 and clears
                // Game.sequenceRunning.
                if (self.animation == self.data[3]) {
                    if (self.nextAnimation != -1 && self.animationDone) {
                        self.changeAnimation(self.nextAnimation);
                        self.nextAnimation = -1;
                    }
                } else if (self.nextAnimation == -1 && self.animationDone) {
                    self.changeAnimation(0);
                    self.setStatus(1);
                    Game.sequenceRunning = false;
                }
                break;
            }
            return;
        }
        case 67: {
            Creature self = this;
            // The old fixed position is kept so riders can be moved by this tick's delta after the
            // move.
            int oldX = this.fixedX;
            int oldY = self.fixedY;
            self.updateCollision();
            self.refreshHitbox();
            switch (self.status) {
            case 0:
                // The block stays in state 0 when it is not against the player in mode 2, when the
                // player already holds it, or when the player holds another block that it is
                // beside but not standing on. Otherwise it registers with the player and enters
                // state 1.
                if (player.grabbedObject != null && (player.grabbedObject == self || player.grabbedObject.isBlockingPlayer(2) && !player.grabbedObject.isBlockingPlayer(1)) || !self.isBlockingPlayer(2)) {
                    break;
                }
                player.registerObject(self);
                self.setStatus(1);
                break;
            case 1:
                if (player.grabbedObject == self) {
                    if (!self.isBlockingPlayer(2)) {
                        self.setStatus(0);
                    } else {
                        self.velocityX = 0;
                        if (player.animation == 192) {
                            self.setStatus(8);
                        }
                    }
                } else {
                    // Writing status directly skips the state 0 entry actions, so
                    // player.grabbedObject is left as it is.
                    self.status = 0;
                }
                break;
            case 2:
                self.velocityX = 0;
                // While the player keeps pushing (animation 30 or 27), setStatus(2) reruns the
                // push entry every tick, which clears the footprint and checks for a fall or a
                // ledge. Otherwise state 3 settles the block.
                if (player.animation == 30 || player.animation == 27) {
                    self.setStatus(2);
                } else {
                    self.setStatus(3);
                }
                break;
            case 4:
                // Countdown set to 30 by the state 4 entry and drawn as a progress effect. At 0
                // the block starts to fall in state 5.
                GameCanvas.addEffect(6, self.posX - GameCanvas.cameraLeft, self.posY - GameCanvas.cameraTop - 10, 30, self.timer, 0, 1, 1);
                self.timer--;
                if (self.timer == 0) {
                    self.setStatus(5);
                }
                break;
            case 5: {
                if (self.overlapsSprite(player)) {
                    // A falling block hits the player and type 7 creatures with kind 35 and damage
                    // 100 on every tick they overlap.
                    player.onCollide(self, 35, 100);
                }
                for (int i = 0; i < Creature.activeCount; i++) {
                    Creature other;
                    // The box test uses hitBox stretched 64 units downward, so sprites just below
                    // the block are hit too.
                    if ((other = Creature.activeObjects[i]).type == 7 && self.posX + self.hitBox[0] < other.posX + other.frameBox[2] && self.posX + self.hitBox[2] > other.posX + other.frameBox[0] && self.posY + self.hitBox[1] < other.posY + other.frameBox[3] && self.posY + self.hitBox[3] + 64 > other.posY + other.frameBox[1]) {
                        other.onCollide(self, 35, 100);
                    }
                }
                // Below a positive waterLineY, bit 0 of effectCounter is set, but only while the low
                // byte is still clear.
                if (GameCanvas.waterLineY > 0 && self.posY > GameCanvas.waterLineY && (self.effectCounter & 255) == 0) {
                    self.effectCounter |= 1;
                }
                // Tile 6 both just below and just inside the top of hitBox ends the fall;
                // hitPoints's low byte picks the animation pair and bit 256 is set to mark it.
                int probeY = self.hitBox[3] + 1;
                int probeX = 0;
                if (self.tileAhead(probeX, probeY, true) == 6) {
                    int probeY2 = self.hitBox[1] + 1;
                    int probeX2 = 0;
                    if (self.tileAhead(probeX2, probeY2, true) == 6) {
                        if ((self.hitPoints & 255) == 2) {
                            self.hitPoints |= 256;
                            self.changeAnimation(6);
                            self.nextAnimation = 8;
                        } else if ((self.hitPoints & 255) == 1) {
                            self.hitPoints |= 256;
                            self.changeAnimation(5);
                            self.nextAnimation = 7;
                        }
                        self.snapToTile();
                        self.setStatus(3);
                        break;
                    }
                }
                int probeY3 = 1;
                int probeX3 = 0;
                // Ground probe one unit below the origin; a result with bits above the low six
                // lands the block with a screen shake and an animation chosen by hitPoints's low
                // byte, 1 to 4, where other values keep the current animation.
                if ((self.tileAhead(probeX3, probeY3, true) & ~63) != 0) {
                    if ((self.hitPoints & 255) == 3) {
                        self.changeAnimation(11);
                        self.nextAnimation = 12;
                    } else if ((self.hitPoints & 255) == 2) {
                        self.changeAnimation(4);
                        self.nextAnimation = 1;
                    } else if ((self.hitPoints & 255) == 4) {
                        self.changeAnimation(22);
                        self.nextAnimation = 19;
                    } else if ((self.hitPoints & 255) == 1) {
                        self.changeAnimation(10);
                        self.nextAnimation = 0;
                    }
                    self.snapToTile();
                    GameCanvas.shakeOffset = -8;
                    self.clearFlag(-2147483644);
                    self.setStatus(3);
                }
                break;
            }
            case 6:
                if (self.isBlockingPlayer(1)) {
                    // In state 6 the block moves along its path. A player standing on top rides
                    // it, and a player holding it lets go.
                    player.rideBlock(self);
                } else if (player.grabbedObject == self) {
                    player.grabbedObject = null;
                }
                // Arrival within 10 pixels of the node goes to state 7, whose entry loads the next
                // leg.
                if (self.isNear(self.targetX, self.targetY, 5)) {
                    self.nodeTicks = 0;
                    self.setStatus(7);
                }
                break;
            case 8:
                // State 8 is a slide. It ends in a fall (state 5) when nothing solid is below, or
                // settles (state 3) at a ledge or after 6 ticks.
                if (self.tryStandStill()) {
                    self.setStatus(5);
                } else if (self.checkLedgeAhead(player.posX > self.posX ? 1 : player.posX < self.posX ? -1 : 0, self.velocityX > 0 ? 1 : self.velocityX < 0 ? -1 : 0)) {
                    self.setStatus(3);
                } else if (++self.timer >= 6) {
                    self.setStatus(3);
                }
                break;
            }
            self.moveAndCollide();
            // Creatures riding on this block move along with it.
            for (int i = 0; i < Creature.activeCount; i++) {
                Creature other;
                if ((other = Creature.activeObjects[i]).type == 7 && ((Creature2) other).carrier == self) {
                    other.setFixedPosition(other.fixedX + (self.fixedX - oldX), other.fixedY + (self.fixedY - oldY));
                }
            }
            return;
        }
        case 70: {
            Creature self = this;
            // Type 70 sends two signals. Each condition is checked only while its delay is -1, and
            // a condition that holds returns its delay from data[4] or data[6].
            if (firstDelay == -1) {
                self.firstDelay = self.checkCondition(self.data[1], self.data[0], self.data[4]);
            }
            if (self.secondDelay == -1) {
                self.secondDelay = self.checkCondition(self.data[3], self.data[2], self.data[6]);
            }
            // When only one condition holds on a tick, both are reset, so both must hold on the
            // same tick to start the countdowns.
            if (self.firstDelay == -1 && self.secondDelay != -1 || self.firstDelay != -1 && self.secondDelay == -1) {
                self.secondDelay = -1;
                self.firstDelay = -1;
            }
            if (self.firstDelay != -1 && self.secondDelay != -1) {
                // Example: delay 3 counts 3, 2, 1, 0 and sends the signal on the fourth tick,
                // counting the tick that met the conditions; delay 0 sends it at once. Afterwards
                // -2 marks the signal as sent.
                if (self.firstDelay == 0) {
                    // A negative target index skips the signal but still counts as sent.
                    if (self.data[5] >= 0) {
                        Creature other;
                        (other = objects[self.data[5]]).onSignal(self.data[8], self);
                    }
                    self.firstDelay = -2;
                } else if (self.firstDelay != -2) {
                    self.firstDelay--;
                }
                if (self.secondDelay == 0) {
                    if (self.data[7] >= 0) {
                        Creature other;
                        (other = objects[self.data[7]]).onSignal(self.data[9], self);
                    }
                    self.secondDelay = -2;
                } else if (self.secondDelay != -2) {
                    self.secondDelay--;
                }
                // Once both signals are sent, the object switches itself off for good.
                if (self.firstDelay == -2 && self.secondDelay == -2) {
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
                if (self.timer > 0) {
                    self.timer--;
                    self.setPosition(self.posX, self.posY - self.timer);
                    if (self.timer == 0) {
                        self.setStatus(0);
                    }
                }
                break;
            case 0:
            // States 0 and 3 share this code. State 3 marks that the item has already moved onto
            // its linked object, so that jump happens only once.
            case 3: {
                int powerUpKind = -1;
                // The animation selects which kind of pickup this is.
                if (self.animation == 0) {
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.posX, other.posY);
                        self.setStatus(3);
                    }
                    if (self.overlapsSprite(player) || self.timer == 0) {
                        self.changeAnimation(2);
                        self.setStatus(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        // The player's active power-up changes only when none of this kind was
                        // held.
                        if (player.powerUps[1][0] == 0) {
                            player.activePowerUp = 1;
                        }
                        if (GameCanvas.hardMode == 0 && self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, player.powerUps[1][0] == 0 ? 81 : 87, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                        powerUpKind = 1;
                        // Each kind adds to slot 0 of its powerUps row and sets slot 1 (640 here).
                        // Counts are clamped to 99 after the chain.
                        player.powerUps[1][0] += 10;
                        player.powerUps[1][1] = 640;
                    }
                } else if (self.animation == 5) {
                    if (self.overlapsSprite(player)) {
                        powerUpKind = 2;
                        player.activePowerUp = 2;
                        player.powerUps[player.activePowerUp][0] += 10;
                        player.powerUps[player.activePowerUp][1] = 640;
                        self.changeAnimation(2);
                        self.setStatus(1);
                        // Animation 5 also sets the player's checkpoint start and end from the
                        // objects in data[0] and data[1].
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
                } else if (self.animation == 1) {
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.posX, other.posY - 20);
                        self.setStatus(3);
                    }
                    if (self.overlapsSprite(player) || self.timer == 0) {
                        // Animation 1 raises maxHealth by one, up to 6.
                        if (GameCanvas.maxHealth < 6) {
                            GameCanvas.maxHealth++;
                        }
                        self.changeAnimation(2);
                        self.setStatus(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        if (self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, 172, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                    }
                } else if (self.animation == 3) {
                    // Animation 3 counts timer down from 200, set by the state 0 entry. Reaching 0
                    // switches to game mode 5 after a 70-tick transition, while the player
                    // arriving in animation 98 starts puzzle 2 instead.
                    self.timer--;
                    if (self.timer == 0) {
                        self.timer = 0;
                        GameCanvas.transitionDelay = 70;
                        GameCanvas.gameMode = 5;
                        GameCanvas.requestMusicLoops(8, 1);
                    } else if (player.animation == 98 && self.overlapsSprite(player)) {
                        player.nextAnimation = 54;
                        GameCanvas.startPuzzle(2, 0);
                        self.setStatus(2);
                        if (self.data[0] != -1) {
                            // saveData[49] records the linked object's data[0]. Type 97 later
                            // reads it to pick its palette.
                            if (objects[self.data[0]].data[0] == 1) {
                                GameCanvas.saveData[49] = 1;
                            } else {
                                GameCanvas.saveData[49] = 0;
                            }
                        }
                    }
                } else if (self.animation == 8) {
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.posX, other.posY);
                        self.setStatus(3);
                    }
                    if (self.overlapsSprite(player) || self.timer == 0) {
                        powerUpKind = 8;
                        player.powerUps[8][0]++;
                        self.changeAnimation(2);
                        self.setStatus(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        if (self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, 86, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                    }
                } else if (self.animation == 9) {
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.posX, other.posY);
                        self.setStatus(3);
                    }
                    if (self.overlapsSprite(player) || self.timer == 0) {
                        self.changeAnimation(2);
                        self.setStatus(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        if (player.powerUps[6][0] == 0) {
                            player.activePowerUp = 6;
                        }
                        if (GameCanvas.hardMode == 0 && self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, player.powerUps[6][0] == 0 ? 82 : 88, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                        powerUpKind = 6;
                        player.powerUps[6][0] += 30;
                        player.powerUps[6][1] = 640;
                    }
                } else if (self.animation == 10) {
                    if (self.data[0] != -1 && self.status == 0) {
                        Creature other = objects[self.data[0]];
                        self.setPosition(other.posX, other.posY);
                        self.setStatus(3);
                    }
                    if (self.overlapsSprite(player) || self.timer == 0) {
                        self.changeAnimation(2);
                        self.setStatus(1);
                        self.activation = 4;
                        self.clearFlag(-2147483644);
                        if (player.powerUps[5][0] == 0) {
                            player.activePowerUp = 5;
                        }
                        if (GameCanvas.hardMode == 0 && self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, player.powerUps[5][0] == 0 ? 83 : 89, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                        powerUpKind = 5;
                        player.powerUps[5][0] += 8;
                        player.powerUps[5][1] = 480;
                    }
                }
                // Example: 95 plus 10 gives 105, which is clamped to 99.
                if (powerUpKind != -1 && player.powerUps[powerUpKind][0] > 99) {
                    player.powerUps[powerUpKind][0] = 99;
                }
                break;
            }
            case 2:
                // Waits until GameCanvas.fadeStage is 0. The acted guard loads the level resources
                // only once.
                if (GameCanvas.fadeStage == 0) {
                    if (!self.acted) {
                        GameCanvas.loadResource(Assets.levelResources[GameCanvas.activeLevel]);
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
            switch (status) {
            case 0:
                // On contact the object enters state 1, which has no entry actions for type 75.
                // With data[1] equal to 1, the player is stopped facing the same way and the
                // camera focuses on this object.
                if (self.overlapsSprite(player)) {
                    self.setStatus(1);
                    if (self.data[1] == 1) {
                        player.facingLeft = self.facingLeft;
                        player.changeAnimation(54);
                        player.settleMid();
                        self.animationDone = true;
                        GameCanvas.focusObjectId = self.objectIndex;
                        GameCanvas.startFocus();
                    }
                    self.acted = true;
                }
                break;
            case 2:
                // State 2 moves toward the current target and hits the type 67 blocks and type 7
                // creatures it overlaps with kind 4; blocks also get an effect at their centre.
                if (self.isNear(self.targetX, self.targetY, 5)) {
                    self.velocityY = 0;
                    self.velocityX = 0;
                    self.setStatus(3);
                } else {
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).type == 67) {
                            if (self.overlapsSprite(other)) {
                                GameCanvas.addEffect(21, 0, 0, 0, 0, 0, 1, 2);
                                int spriteIdx = GameCanvas.sprites[21].animDuration(1);
                                GameCanvas.addEffect(19, 21, 1, other.posX - GameCanvas.cameraLeft + (other.frameBox[0] + other.frameBox[2]) / 2, other.posY - GameCanvas.cameraTop + 8 + (other.frameBox[1] + other.frameBox[3]) / 2, 0, spriteIdx, 2);
                                other.onCollide(self, 4, 100);
                            }
                        } else if (other.type == 7 && self.overlapsSprite(other)) {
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
                if (self.timer > 0) {
                    self.timer--;
                    self.setPosition(self.posX, self.posY - self.timer);
                    if (self.timer == 0) {
                        self.setStatus(0);
                    }
                }
                break;
            case 0:
                // Boost zones reset player.boostLevel to 0 on every tick and set it to 4 while the
                // player overlaps, so with several zones the last one in activeObjects order
                // decides.
                if (self.animation == 3 || self.animation == 4 || self.data[2] >= 0) {
                    player.boostLevel = 0;
                    self.clearFlag(-2147483644);
                    if (self.overlapsSprite(player) || self.timer == 0) {
                        self.setFlag(-2147483644);
                        player.boostLevel = 4;
                    }
                } else if (self.animation == 0 || self.animation == 1) {
                    // Same grant rule as type 56: slot 0 set to 1, objectIndex kept in slot 3, no
                    // second grant while one is held.
                    if (player.powerUps[4][0] == 0 && (self.overlapsSprite(player) || self.timer == 0)) {
                        if (self.hasFlag(-2147483640)) {
                            GameCanvas.addEffect(14, 80, 0, 0, 0, 0, 34, 1);
                            GameCanvas.playSound(16);
                        }
                        player.powerUps[4][3] = self.objectIndex;
                        player.powerUps[4][0] = 1;
                        self.changeAnimation(2);
                        self.setStatus(1);
                        self.acted = true;
                    } else if (player.powerUps[4][0] > 0) {
                        self.changeAnimation(2);
                        self.setStatus(1);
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
            updateCollision();
            self.refreshHitbox();
            switch (self.status) {
            case 1:
                self.acted = true;
                // hitPoints holds the damage dealt: 110 from the reset, or 25 when a type 102 shot
                // sets it.
                self.hitOverlapping(self.hitPoints);
                if (self.animationDone) {
                    self.changeAnimation(3);
                    self.setStatus(2);
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        // After the blast, every type 7 creature whose position is on screen gets
                        // event 49 with this object's position.
                        if ((other = Creature.activeObjects[i]).type == 7 && other.isOnScreen(GameCanvas.cameraLeft, GameCanvas.cameraTop)) {
                            other.onEvent(49, self.posX, self.posY, self.objectIndex);
                        }
                    }
                }
                break;
            }
            return;
        }
        case 83:
            updateScanner();
            return;
        case 84: {
            Creature self = this;
            switch (status) {
            case 1:
                // A data[0] above 0 is a puzzle id, started when the player is in animation 184 or
                // 98. Otherwise a 30-tick countdown, set by the state 1 entry, runs instead.
                if (self.data[0] > 0) {
                    if (player.animation == 184 || player.animation == 98) {
                        GameCanvas.startPuzzle(self.data[0], self.data[1]);
                        self.setStatus(2);
                    }
                } else {
                    GameCanvas.addEffect(6, self.posX - GameCanvas.cameraLeft, self.posY - GameCanvas.cameraTop, 30, self.timer, 0, 1, 1);
                    self.timer--;
                    if (self.timer == 0) {
                        self.setStatus(2);
                    }
                }
                break;
            case 2:
                if (GameCanvas.fadeStage == 0) {
                    if (!self.acted) {
                        GameCanvas.loadResource(Assets.levelResources[GameCanvas.activeLevel]);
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
            switch (status) {
            case 1:
                break;
            case 2:
                if (self.animationDone) {
                    self.changeAnimation(3);
                    self.acted = true;
                }
                break;
            }
            return;
        }
        case 86: {
            Creature self = this;
            switch (status) {
            case 0:
                // Type 86 toggles the object in data[0] whenever it enters state 0 or state 2. A
                // press (state 0 to 2) toggles it, a release plays animation 1 in state 1, and the
                // end of that animation returns to state 0 and toggles it again.
                if (self.checkNeighbours()) {
                    self.setStatus(2);
                }
                break;
            case 1:
                if (self.animationDone) {
                    self.setStatus(0);
                }
                break;
            case 2:
                if (!self.checkNeighbours()) {
                    self.setStatus(1);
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
            int oldX = this.fixedX;
            int oldY = self.fixedY;
            self.updateCollision();
            // timer counts every tick, whatever the state.
            self.timer++;
            switch (self.status) {
            case 0:
                // Except at step 0 of a running stage, the resting footprint is written with 0 and
                // then with 64.
                if ((GameCanvas.stageStep >= 0 && GameCanvas.stageIndex >= 0 ? 1 : 0) != 0 && GameCanvas.stageStep == 0) {
                    break;
                }
                GameCanvas.setTileArea(self.posX - 64 + 3, self.posY - 32 - 3, 1, 4, (byte) 0);
                GameCanvas.setTileArea(self.posX - 64 + 3, self.posY - 32 - 3, 1, 4, (byte) 64);
                break;
            case 1:
                // While moving, the old marks are cleared, the path is followed and the platform
                // moved, and then the new spot is marked.
                GameCanvas.setTileArea(self.posX - 64 - 3, self.posY - 32 - 3, 1, 6, (byte) 0);
                self.followPath();
                self.moveAndCollide();
                if (self.isNear(self.targetX, self.targetY, 5)) {
                    self.nodeTicks = 0;
                    self.setPosition(self.targetX, self.targetY);
                    GameCanvas.setTileArea(self.posX - 64 - 3, self.posY - 32 - 3, 1, 6, (byte) 0);
                    self.setStatus(0);
                    GameCanvas.setTileArea(self.posX - 64 + 3, self.posY - 32 - 3, 1, 4, (byte) 64);
                    // On arrival the player is carried by the last delta and released from the
                    // platform.
                    player.setFixedPosition(player.fixedX + (self.fixedX - oldX), player.fixedY + (self.fixedY - oldY));
                    if (player.platform == self) {
                        player.platform = null;
                    }
                } else {
                    GameCanvas.setTileArea(self.posX - 64 - 3, self.posY - 32 - 3, 1, 6, (byte) 64);
                    if (player.platform == self) {
                        player.setFixedPosition(player.fixedX + (self.fixedX - oldX), player.fixedY + (self.fixedY - oldY));
                    }
                    for (int i = 0; i < Creature.activeCount; i++) {
                        Creature other;
                        if ((other = Creature.activeObjects[i]).type == 7 && ((Creature2) other).carrier == self) {
                            other.setFixedPosition(other.fixedX + (self.fixedX - oldX), other.fixedY + (self.fixedY - oldY));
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
            // A data[2] of 0 is stored as 1.
            if ((GameCanvas.levelParam = data[2]) == 0) {
                GameCanvas.levelParam = 1;
            }
            return;
        }
        case 118:
            triggerSound();
            return;
        case 119: {
            Creature self = this;
            // During a stage, the dialog starts when this object is on screen and the stage is not
            // being skipped. Outside a stage, the player must be inside bounds, and this object
            // must face left or no meter may be shown. In both cases no dialog may be open and the
            // player must be alive.
            if (((GameCanvas.stageStep >= 0 && GameCanvas.stageIndex >= 0 ? 1 : 0) != 0 && GameCanvas.stageSkip != 2 && self.isOnScreen(GameCanvas.cameraLeft, GameCanvas.cameraTop) || (GameCanvas.stageStep >= 0 && GameCanvas.stageIndex >= 0 ? 1 : 0) == 0 && player.isWithin(self.bounds) && (self.facingLeft || !GameCanvas.hasMeter())) && !GameCanvas.dialogActive && player.isAlive()) {
                self.acted = true;
                self.activation = 4;
                self.clearFlag(-2147483644);
                // The dialog state is reset and this objectIndex is stored as the current node.
                // activation 4 makes the trigger fire only once.
                GameCanvas.dialogActive = true;
                GameCanvas.currentNode = self.objectIndex;
                GameCanvas.dialogStage = 0;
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
            // data[0] selects the kind of notice. The hard-mode case disables the object before
            // anything else.
            if (data[0] == 6 && GameCanvas.hardMode == 1 && self.data[1] == 58) {
                self.disable();
                break;
            }
            // The first tick moves to state 1 and opens the notice for kinds 2 and 6.
            if (self.status == 0) {
                self.setStatus(1);
                if (self.data[0] == 2) {
                    GameCanvas.noticeMode = 3;
                } else if (self.data[0] == 6 && GameCanvas.saveData[51] == 0) {
                    GameCanvas.noticeMode = 1;
                    GameCanvas.bannerTimer = 0;
                }
            }
            if (self.data[0] != 2 && self.data[0] != 6) {
                // A data[2] of 0 or -1 means no time limit.
                if (self.data[2] == 0 || self.data[2] == -1) {
                    break;
                }
                if (self.data[0] == 0 && self.data[6] != -1) {
                    Creature other;
                    // checkActivation is used for its answer here and may also set bit 4 on the
                    // linked object. If that object would not activate, timer jumps past the
                    // limit, so this object ends in the same tick.
                    if (!(other = objects[self.data[6]]).checkActivation()) {
                        self.timer = self.data[2] + 1;
                    }
                    self.setFlag(-2147483644);
                    self.posX = other.posX;
                    self.posY = other.posY - 85;
                }
                // The test reads timer before incrementing it: with data[2] 3, the values 0 to 3
                // pass and the object is disabled on the fifth tick.
                if (self.timer++ > self.data[2]) {
                    self.disable();
                    GameCanvas.sprites[20].rewindAll();
                }
            } else {
                // Kinds 2 and 6 end once the notice mode has returned to 0.
                if (self.data[0] == 6 && GameCanvas.saveData[51] == 1) {
                    GameCanvas.noticeMode = 0;
                }
                if (self.status == 1 && GameCanvas.noticeMode == 0) {
                    self.disable();
                    break;
                }
            }
            return;
        }
        }
    }
    /**
     * Paints one object with the camera offset (cx, cy): first per-type extras, then the sprite,
     * then paintEffects.
     */
    void drawCreature(Graphics g, int cx, int cy) {
        // An object needs flag bit 8 to be drawn. An airborne type 45 object still has its strip
        // drawn without it, and then returns before its sprite.
        if (!hasFlag(-2147483640) && (this.type != 45 || !isAirborne())) {
            return;
        }
        // When save byte 0x34 is non-zero, a type 46 creature is hidden while animation is in
        // 15–22, 48–57 or 72–75.
        if ((GameCanvas.saveData[0x34] != '\0') && ((this.type == 0x2e) && (((((this.animation >= 0xf) && (this.animation <= 0x16)) || ((this.animation >= 0x48) && (this.animation <= 0x4b))) || ((this.animation >= 0x30) && (this.animation <= 0x39))) || (this.type == 0x2f)))) {
            // Type 47 is hidden whenever that save byte is non-zero, whatever its animation.
            return;
        }
        // rx and ry are the screen position used for the sprite.
        int rx = this.posX - cx;
        int ry = this.posY - cy;
        switch (this.type) {
        case 44:
            if (this.status == 2) {
                // A type 44 object in state 2, waiting on its notice, is drawn through effect 5 on
                // each draw.
                GameCanvas.addEffect(5, 0x13, this.objectIndex, 1, 0, 0, 1, 2);
            }
            break;
        case 45:
            if (isAirborne()) {
                // updateReach refreshes the cached strip width and floor depth before they are
                // read.
                updateReach();
                // The strip is scratchValues[0] wide, centred on posX, and runs from posY to
                // scratchValues[1]. scratchValues exists only if the creature was airborne when
                // resetForType ran.
                int deltaY = this.scratchValues[1] - this.posY;
                GameCanvas.fillTiledRect(g, this.posX - cx - (this.scratchValues[0] / 2), this.posY - cy, this.scratchValues[0], deltaY, 2130729334);
            }
            if (!hasFlag(-2147483640)) {
                return;
            }
            break;
        case 91:
            // 33 points (i = 0..32 inclusive) are interpolated from (attackRange, drawFlags-200) to
            // the current position. At i=32 the last point lands exactly on posX,posY.
            for (int i = 0; i <= 0x20; i++) {
                // With drawFlags-200=0 and posY=64, each step adds 2 to Y.
                int yOff = (this.anchorY - 200) + ((i * (this.posY - (this.anchorY - 200))) / 32);
                // (anchorX, anchorY - 200) is the pivot that updateSwing swings about at radius
                // 200, so the points form a straight chain from the pivot to the weight.
                int xOff = this.anchorX + ((i * (this.posX - this.anchorX)) / 32);
                this.sprite.paint(g, 1, 0, xOff - cx, yOff - cy, 0, 0, 0);
            }
            break;
        case 120:
            if (this.data[0] == 4) {
                // Kind 4 draws a bar of 40 * timer / data[2], so data[2] must be non-zero.
                GameCanvas.addEffect(6, this.posX - GameCanvas.cameraLeft, this.posY - GameCanvas.cameraTop + 8, 40, ((this.timer * 40) / this.data[2]), 0, 1, 1);
                break;
            }
            if ((this.data[0] == 3) || (this.data[0] == 7)) {
                // Kinds 3 and 7 draw while there is no linked object or the linked one is in state
                // 0x103; otherwise this object switches itself off.
                if ((this.data[6] == -1) || (objects[this.data[6]].status == 0x103)) {
                    int i = this.timer;
                    if ((i == 1) && (this.data[1] != -1)) {
                        GameCanvas.playSound(0x17);
                    }
                    // In the last four ticks the value drawn is timer - data[2] - 1: with data[2]
                    // 20, timers 17 to 20 give -4 to -1.
                    if (i > (this.data[2] - 4)) {
                        i -= this.data[2] + 1;
                    }
                    int markerX = this.posX;
                    // A non-zero params[3] pins the marker 15 pixels inside the screen edge on the
                    // side the creature lies. It compares against the 640-wide view's centre at
                    // cameraLeft+320.
                    if (this.data[3] != 0) {
                        if (this.posX > (GameCanvas.cameraLeft + 320)) {
                            markerX = (GameCanvas.cameraLeft + 0x280) - 15;
                        } else {
                            markerX = GameCanvas.cameraLeft + 15;
                        }
                    }
                    if (this.data[0] == 7) {
                        GameCanvas.addEffect(8, this.data[1], markerX - GameCanvas.cameraLeft, this.posY - GameCanvas.cameraTop, i, 0, 3, 1, 1);
                    } else {
                        GameCanvas.addEffect(8, this.data[1], markerX - GameCanvas.cameraLeft, this.posY - GameCanvas.cameraTop, i, 0, 7, 1, 1);
                    }
                } else {
                    disable();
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
                } else if ((this.posY - GameCanvas.cameraTop) > 0 || ((this.data[6] != -1) && ((this.posY - GameCanvas.cameraTop) >= -85))) {
                    GameCanvas.addEffect(4, this.data[1], (this.posX - GameCanvas.cameraLeft), (this.posY - GameCanvas.cameraTop) + 8, 0x7f, this.data[0], 1, 1);
                }
            }
            break;
        case 121:
            // textLifetime serves as a lifetime counter for type 121. Starting from params[1], the text
            // shows params[1]+1 times before the reset.
            this.textLifetime--;
            if (this.textLifetime < 0) {
                disable();
            } else {
                // textWidth and textHeight hold the box width and height, so halving them centres
                // the text on the position.
                GameCanvas.font.drawText(g, GameCanvas.lookupText(this.data[0]), (this.posX - cx) - (this.textWidth >> 1), (this.posY - cy) - (this.textHeight >> 1), 3);
            }
            break;
        default:
            break;
        }
        // drawFlags is rebuilt on every draw, with bit 0 from facingLeft.
        this.drawFlags = 0;
        this.addFlags(this.facingLeft ? 1 : 0);

        switch (this.type) {
            case 37:
                // Type 37 is handed to the effect list instead of being painted now.
                GameCanvas.addEffect(0x12, this.spriteIndex, this.displayedAnimation, this.displayedFrame, rx, ry, this.drawFlags, 1, 2);
                break;
            default:
                if (this.sprite != null) {
                    this.sprite.setMode(0);
                    this.sprite.setPalette(this.palette);
                    this.sprite.paint(g, this.displayedAnimation, this.displayedFrame, rx, ry, this.drawFlags, 0, 0);
                    // debug overlay: collision box and origin
                    if (GameCanvas.testFlagBit(4)) {
                        g.setColor(0xffff);
                        if (this.facingLeft) {
                            // The mirrored box is flipped about the origin: its left side is rx -
                            // frameBox[2]. For example, edges 0 and 2 of -8 and 12 give rx-8 facing
                            // right and rx-12 facing left.
                            g.drawRect((rx - (this.frameBox[0] + (this.frameBox[2] - this.frameBox[0]))), ry + this.frameBox[1], this.frameBox[2] - this.frameBox[0], this.frameBox[3] - this.frameBox[1]);
                        } else {
                            g.drawRect(rx + this.frameBox[0], ry + this.frameBox[1], this.frameBox[2] - this.frameBox[0], this.frameBox[3] - this.frameBox[1]);
                        }
                        g.setColor(0);
                        g.fillRect(rx, ry, 1, 1);
                    }
                }
                break;
        }
        // Effects are painted after the sprite, so they appear on top of it.
        paintEffects(g, cx, cy);
    }

    /**
     * Puts the object back in its start state after resetAll has copied the spawn params: common
     * fields first, then the type-specific setup. Without a spriteIndex the sprite field keeps
     * whatever it held.
     */
    void resetForType() {
        // A phase of -1 leaves anim untouched. The sequence restarts only when animation differs,
        // so resetting with the same sequence keeps the current frame.
        if (this.spriteIndex != -1) {
            this.sprite = GameCanvas.sprites[this.spriteIndex];
            if (this.animation != this.displayedAnimation) {
                this.displayedAnimation = this.animation;
                this.displayedFrame = 0;
                this.frameTicks = 0;
            }
        }

        this.activation = 1;
        // Flag bit 1 from the params gives the spawn facing.
        this.facingLeft = hasFlag(-2147483647);
        this.velocityX = 0;
        this.velocityY = 0;
        this.accelerationX = 0;
        this.accelerationY = 0;
        this.hitPoints = 0;
        this.acted = false;
        this.effectCounter = 0;
        // sequenceId -1 means no sequence runs after a reset.
        this.sequenceId = -1;
        this.animTick = 0;
        this.nextAnimation = -1;

        switch (this.type) {
            case 2:
                return;
            case 3:
                switch (this.animation) {
                    case 4:
                    case 11:
                        return;
                    case 7:
                        // Objects of type 8 or 9 whose position lies in this object's bounds get
                        // statusTimer 1, which makes updateState ask for layer 70 on their behalf.
                        for (int i = 0; i < count; i++) {
                            Creature other = objects[i];
                            refreshBounds();
                            if (pointInRect(other.posX, other.posY, this.bounds)) {
                                switch (other.type) {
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
                // The zone is snapped to the centre of a 448 by 384 cell and spans data[1] by
                // data[2] cells. Example: posX 500 becomes 500 - 52 + 224 = 672, and data[1] 2
                // makes the bounds run from 448 to 1344.
                this.posX = this.posX - (this.posX % 448) + 224;
                this.posY = this.posY - (this.posY % 384) + 192;

                this.localBounds[0] = -224;
                this.localBounds[1] = -192;

                this.localBounds[2] = (224 + ((this.data[1] - 1) * 448));
                this.localBounds[3] = 192 + ((this.data[2] - 1) * 384);
                return;
            case 5:
                return;
            case 6:
                this.palette = 0;
                this.animTick = 0;
                if (GameCanvas.gameMode == 5) {
                    // A negative layer lasts, so in game mode 5 these objects always draw in layer
                    // 70.
                    this.layer = -70;
                }
                return;
            case 8:
            case 9:
                initMotion();
                // swingForward keeps the spawn facing for types 8 and 9.
                this.swingForward = this.facingLeft;
                startPath(0);
                snapToPathStart();
                this.anchorX = this.posX;
                this.anchorY = this.posY;
                if (this.type == 8) {
                    // data[1] - 1 is the palette, so a data[1] of 0 gives -1.
                    this.palette = this.data[1] - 1;
                    break;
                }
                if (this.type == 9) {
                    this.palette = this.data[1] - 1;
                }
                return;
            case 10:
                this.palette = GameCanvas.soundOn ? -1 : 0;
                // scratchValues[0] holds the sight flag and [1] the objectIndex of the lure being
                // followed, -1 for none.
                this.scratchValues = new int[2];
                this.scratchValues[1] = -1;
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
                // Spawn animation 1 starts in state 0, which reacts to the player on every tick;
                // anything else starts in state 1. During a reset, the state 1 entry spreads to
                // overlapping objects of the same type found in the activeObjects list left from
                // the last refresh.
                if (this.animation == 1) {
                    this.setStatus(0);
                } else {
                    this.setStatus(1);
                }
                this.changeAnimation(0);
                return;
            case 44:
                this.status = 0;
                // timer 1 keeps the pickup from being collected until contact, or until a rise
                // leaves timer at 0.
                this.timer = 1;
                return;
            case 45:
                if (isAirborne()) {
                    // Only objects airborne at reset get the reach cache. [2] and [3] hold the
                    // last position, set to -1 so that the first updateReach computes it.
                    this.scratchValues = new int[4];
                    this.scratchValues[2] = -1;
                    this.scratchValues[3] = -1;
                }
                return;
            case 46:
            case 47:
                // Releases the shared prompt owner, so no earlier prompt stays claimed.
                GameCanvas.promptOwner = -1;
                this.timer = 0;
                this.hitPoints = 0;
                this.setStatus(0);
                return;
            case 50:
                // The trap moves freely, starts at its home position in state 0, and goes idle in
                // state 4 when its path has no next node.
                this.collidesWithTiles = false;
                capturedCount = 0;
                this.anchorX = this.posX;
                this.anchorY = this.posY;
                refreshHitbox();
                followPath();
                startPath(0);
                this.setStatus(0);
                updateCollision();
                if (this.nextNode() == -1) {
                    this.setStatus(4);
                }
                return;
            case 52:
            case 53:
                this.status = 0;
                return;
            case 54:
                this.collidesWithTiles = false;
                this.status = 0;
                return;
            case 55:
                switch (this.animation) {
                    case 0:
                    case 1:
                        // statusTimer records the variant: animations 0 and 1 give 0, 7 and 8 give
                        // 1.
                        this.statusTimer = 0;
                        break;
                    case 7:
                    case 8:
                        this.statusTimer = 1;
                        break;
                    default:
                        break;
                }
                this.setStatus(0);
                this.effectCounter = 0;
                this.timer = 1;
                return;
            case 56:
                this.status = 0;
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
                // From here on the object is type 62, so the type tables and updateState use 62
                // for it.
                this.type = 62;
                if (this.animation == 4) {
                    this.setStatus(2);
                    break;
                }
                this.setStatus(1);
                return;
            case 67:
                // resetBlock snaps the block to the grid and sets up its size code and tiles.
                resetBlock();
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
                this.setStatus(0);
                return;
            case 75:
                this.startPath(0);
                this.refreshHitbox();
                this.setStatus(0);
                return;
            case 76:
                this.status = 0;
                this.timer = 1;
                return;
            case 77:
                this.status = 0;
                // 110 is the damage dealt. scratchValues[0] is the objectIndex that hitOverlapping
                // spares, -1 for none.
                this.hitPoints = 110;
                this.scratchValues = new int[1];
                this.scratchValues[0] = -1;
                return;
            case 83:
                // The sweep starts at its limit angle data[0] and changes by data[1] each tick.
                sweepAngle = this.data[0] << 4;
                sweepStep = this.data[1];
                this.setStatus(0);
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
                this.posX = (this.posX / 32 << 5) + 16;
                // Example: posX 50 becomes 48 and posY 40 becomes 31.
                this.posY = ((this.posY + 16) / 32 << 5) - 1;
                this.fixedX = this.posX << 8;
                this.fixedY = this.posY << 8;
                // markTiles writes the tile marks for the hazard's starting row.
                markTiles();
                return;
            case 91:
                this.anchorX = this.posX;
                this.anchorY = this.posY;
                // The swing starts at rest in state 0 with tile collision off.
                this.collidesWithTiles = false;
                this.status = 0;
                return;
            case 94:
                switch (this.animation) {
                    case 0:
                        // statusTimer picks the animation set: variant 1 adds 8 to every animation
                        // number used in setStatus.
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
                    this.palette = -1;
                    // saveData[49] is written by a type 72 object with animation 3.
                    if (GameCanvas.saveData[49] == 1) {
                        this.palette = 0;
                        break;
                    }
                } else {
                    this.palette = this.data[0] - 1;
                }
                return;
            case 98:
                this.collidesWithTiles = true;
                // A path id in data[0] makes the platform follow that path with tile collision
                // off.
                if (this.data[0] > -1) {
                    this.collidesWithTiles = false;
                    this.anchorX = this.posX;
                    this.anchorY = this.posY;
                    this.startPath(0);
                }
                return;
            case 101:
                // Layer -100 keeps the boss in layer 100, painted by drawBackLayer; hitPoints 110
                // is its full health.
                this.layer = -100;
                this.collidesWithTiles = false;
                this.hitPoints = 110;
                this.scratchValues = new int[2];
                this.effectCounter = 0;
                return;
            case 102:
                this.setStatus(0);
                // Sixteen slots: four trail entries of (age, x, y) in 0 to 11, and the weave
                // values in 12 to 15.
                this.scratchValues = new int[16];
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
                // Text size comes from the local bounds and the lifetime from data[1].
                this.textHeight = this.localBounds[3] - this.localBounds[1];
                this.textWidth = this.localBounds[2] - this.localBounds[0];
                this.textLifetime = this.data[1];
                return;
            default:
                break;
        }
    }

    /**
     * Receives a signal from another object: type 70 sends data[8] and data[9], a type 68 chest
     * sends 0 to its item, and a sequence record with flag 0x20 sends 0. For most types, 0
     * switches the object on, 1 switches it off and 2 toggles it; types 3 and 67 treat every
     * signal their own way. checkActivation runs last, so the new activation applies its flag side
     * effects at once.
     */
    void onSignal(int signal, Creature cr) {
        switch (this.type) {
            case 3:
                // For type 3, an signal of 1 while animation is 10 zeroes the time limit instead
                // of advancing the state.
                if ((signal == 1) && (this.animation == 10)) {
                    GameCanvas.timeLimit = 0;
                    break;
                }
                advanceState();
                break;
            // Type 67 always takes the hit path, whatever signal is.
            case 67:
                // The tiles are cleared first, then the block is switched off for good with bit 2
                // set.
                this.clearBlockTiles();
                this.activation = 4;
                this.clearFlag(-2147483644);
                this.setFlag(0x80000002);
                this.acted = true;
                break;
            default:
                if (signal == 2) {
                    onToggle();
                } else if (signal == 0) {
                    // Signal 0 clears bit 2, which shouldActivate treats as blocking.
                    if (hasFlag(-2147483646)) {
                        clearFlag(-2147483646);
                    }
                    // signal 0 drops a dx of 4 back to 3, pairing with the signal 1 branch that
                    // sets it.
                    if (this.activation == 4) {
                        this.activation = 3;
                    }
                    if ((this.type != 46) && (this.type != 47)) {
                        // Some types also restart: type 70 resets its delays, type 2 its state,
                        // type 84 its countdown, and type 120 its timer, with drawing turned on.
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
                        // objectIndex as the last key and resumes audio.
                        if (this.data[0] > 0) {
                            GameCanvas.promptOwner = this.objectIndex;
                            GameCanvas.discardKeys();
                        }
                    }
                } else if (signal == 1) {
                    // Signal 1 does nothing when bit 2 is already set.
                    if (!hasFlag(-2147483646)) {
                        this.activation = 4;
                        this.clearFlag(-2147483644);
                        this.setFlag(0x80000002);
                    }
                }
                break;
        }
        checkActivation();
    }

    /**
     * Reaction to signal 2 and to type 86 switches.
     */
    void onToggle() {
        switch (this.type) {
            case 2:
                // Type 2 restarts its stage only when that stage is the one running now.
                if (GameCanvas.stageStep >= 0 && GameCanvas.stageIndex >= 0
                        && GameCanvas.stageIndex == GameCanvas.findStageIndex(this.objectIndex)) {
                    GameCanvas.resetStage();
                }
                break;
            case 83:
                enterAlert();
                return;
            case 88: {
                // Row and column locate animation in the table, and the column is carried over to
                // the new sequence.
                int rowOffset = findRow(this.animation, hazardAnimations);
                int colOffset = findColumn(this.animation, hazardAnimations);
                int lastFrame = this.displayedFrame;
                int epFrame = this.sprite.lastFrame(this.animation);
                // For example, animation=8 (row 1, column 1) plays 10, then settles into 4.
                switch (rowOffset) {
                    // Example: animation 0 sits in row 0, column 2, so it plays
                    // hazardAnimations[2][2] = 1 and then rests in [1][2] = 3. Rows 2 and 3 start
                    // at the mirrored frame, so a toggle during a transition reverses it from the
                    // matching point.
                    case 0:
                        this.changeAnimation(hazardAnimations[2][colOffset]);
                        this.nextAnimation = hazardAnimations[1][colOffset];
                        return;
                    case 1:
                        this.changeAnimation(hazardAnimations[3][colOffset]);
                        this.nextAnimation = hazardAnimations[0][colOffset];
                        return;
                    case 2:
                        this.changeAnimation(hazardAnimations[3][colOffset]);
                        // Example: frame 2 of a transition whose last frame is 5 continues the
                        // reverse transition at frame 3.
                        this.displayedFrame = epFrame - lastFrame;
                        this.nextAnimation = hazardAnimations[0][colOffset];
                        return;
                    case 3:
                        this.changeAnimation(hazardAnimations[2][colOffset]);
                        this.displayedFrame = epFrame - lastFrame;
                        this.nextAnimation = hazardAnimations[1][colOffset];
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

    /**
     * Handles a hit from cr; hitKind tells the kind of hit and damage its strength. Only the
     * listed types react.
     */
    void onCollide(Creature cr, int hitKind, int damage) {
        switch (this.type) {
            case 52:
            case 53:
                if (this.status == 0) {
                    this.changeAnimation(1);
                    this.setStatus(1);
                    return;
                }
                break;
            case 54:
                if (this.status == 0 && hitKind == 39) {
                    GameCanvas.playSound(14);
                    this.changeAnimation(1);
                    this.setStatus(1);
                    return;
                }
                break;
            case 67:
                // A block reacts only when tryStandStill finds no solid or type 6 tile under it,
                // and that call also snaps it to the grid. Kind 25 starts the countdown of state
                // 4.
                if (tryStandStill()) {
                    if ((hitKind != 5) && (hitKind != 4) && (hitKind != 29)) {
                        if (hitKind == 25) {
                            this.setStatus(4);
                            return;
                        }
                        break;
                    }
                    // A hit is ignored while already in state 5. A hitPoints low byte of 2 or 4
                    // marks effectCounter bit 0x100, and 4 selects sequence 21 leading to state 19.
                    if (this.status != 5) {
                        if (((this.hitPoints & 0xff) == 2) || ((this.hitPoints & 0xff) == 4)) {
                            this.effectCounter |= 0x100;
                        }
                        if ((this.hitPoints & 0xff) == 4) {
                            this.changeAnimation(21);
                            this.nextAnimation = 19;
                        } else {
                            this.changeAnimation(3);
                            this.nextAnimation = 1;
                        }
                        this.setStatus(5);
                        return;
                    }
                }
                break;
            case 71:
                // Type 71 reacts in state 0 to any hitKind except 29, which counts only when the
                // other creature's position lies inside worldBox.
                if ((this.status == 0) && ((hitKind != 29) || pointInRect(cr.posX, cr.posY, this.worldBox))) {
                    this.acted = true;
                    this.clearFlag(-2147483644);
                    this.changeAnimation(1);
                    this.setStatus(1);
                    return;
                }
                break;
            case 77:
                if (this.status == 0) {
                    this.setStatus(1);
                    return;
                }
                break;
            case 83:
                if (this.status == 0) {
                    enterAlert();
                    // effectCounter gets the frame count of animation 5, which paintEffects counts
                    // down while drawing.
                    this.effectCounter = this.sprite.frameCount(5);
                    return;
                }
                break;
            case 101:
                // hitKind 5 costs one point of hitPoints, and any other costs damage points. hitPoints
                // starts at 110 for type 101.
                if (hitKind == 5) {
                    this.hitPoints--;
                    return;
                }
                this.hitPoints -= damage;
                break;
            default:
                break;
        }
    }
    /**
     * Sets the current state and runs the type-specific entry actions for it.
     */
    void setStatus(int newStatus) {
        // status is set before the entry actions, so nested setStatus calls and the same-type
        // spreading below already see the new value.
        status = newStatus;
        switch (type) {
            case 10:
                // Type 10 restarts timer on every state change.
                timer = 0;
                switch (status) {
                    case 0:
                        // Bit 4 keeps the object active off camera: states 1, 2 and 4 set it, and
                        // state 0 clears it.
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
                        facingLeft = player.posX < posX;
                        // State 3 hits the player with kind 29 and damage 10000, on entry only.
                        player.onCollide(this, 29, 10000);
                        changeAnimation(6);
                        break;
                    case 4:
                        setFlag(-2147483644);
                        // State 4 faces the lure position stored in targetX.
                        facingLeft = targetX < posX;
                        changeAnimation(9);
                        break;
                    case 5:
                        changeAnimation(7);
                        break;
                }
                break;

            case 67:
                if (status == 0) {
                    // Entering state 0 stops the block and makes the player let go.
                    velocityX = 0;
                    player.grabbedObject = null;
                } else if (status == 3) {
                    accelerationY = 0;
                    accelerationX = 0;
                    velocityX = 0;
                    // The low byte of hitPoints picks the size variant. The nibble at bits 8..11
                    // equal to 1 picks the other animation for variants 1 and 2.
                    if ((hitPoints & 0xFF) == 3) {
                        changeAnimation(12);
                    } else if ((hitPoints & 0xFF) == 1) {
                        if ((hitPoints & 0xF00) == 256) {
                            changeAnimation(7);
                        } else {
                            changeAnimation(0);
                        }
                    } else if ((hitPoints & 0xFF) == 2) {
                        if ((hitPoints & 0xF00) == 256) {
                            changeAnimation(8);
                        } else {
                            changeAnimation(1);
                        }
                    }
                    // The early return matters. setStatus(5) leaves state at 5, and falling
                    // through would reach the reset to 0 below.
                    if (tryStandStill()) {
                        player.grabbedObject = null;
                        player.pushTicks = 0;
                        player.changeAnimation(87);
                        player.nextAnimation = 86;
                        setStatus(5);
                        return;
                    }
                    velocityY = 0;
                    if ((hitPoints & 0xFF) == 3) {
                        GameCanvas.setTileArea(posX - 32 + 1, posY - 96 + 1, 3, 2, (byte) 64);
                    } else if ((hitPoints & 0xFF) == 4) {
                        GameCanvas.setTileArea(posX - 64 + 1, posY - 96 + 1, 3, 4, (byte) 64);
                    } else {
                        GameCanvas.setTileArea(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 64);
                    }
                    // This writes the field directly, so the state 0 entry actions (clearing
                    // velocityX and player.assets) do not run. State 3 never stays current after its
                    // entry actions.
                    status = 0;
                } else if (status == 2) {
                    if ((hitPoints & 0xFF) == 3) {
                        GameCanvas.setTileArea(posX - 32 + 1, posY - 96 + 1, 3, 2, (byte) 0);
                    } else {
                        GameCanvas.setTileArea(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 0);
                    }
                    if (tryStandStill()) {
                        player.grabbedObject = null;
                        player.pushTicks = 0;
                        player.changeAnimation(87);
                        player.nextAnimation = 86;
                        setStatus(5);
                        return;
                    }
                    // Both arguments are signs (-1, 0 or 1): first the side the player is on, then
                    // the direction of velocityX.
                    if (checkLedgeAhead(
                            player.posX > posX ? 1 : (player.posX < posX ? -1 : 0),
                            velocityX > 0 ? 1 : (velocityX < 0 ? -1 : 0))) {
                        setStatus(3);
                        return;
                    }
                } else if (status == 4) {
                    // State 4 is a 30-tick countdown before the fall.
                    timer = 30;
                } else if (status == 5) {
                    // Falling clears the footprint, sets velocityY to 4000 (about 15.6 pixels per
                    // tick) and sets bit 4, so the block keeps updating off camera.
                    if ((hitPoints & 0xFF) == 3) {
                        GameCanvas.setTileArea(posX - 32 + 1, posY - 96 + 1, 3, 2, (byte) 0);
                    } else if ((hitPoints & 0xFF) == 4) {
                        GameCanvas.setTileArea(posX - 64 + 1, posY - 96 + 1, 3, 4, (byte) 0);
                    } else {
                        GameCanvas.setTileArea(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 0);
                    }
                    velocityX = 0;
                    velocityY = 4000;
                    if ((hitPoints & 0xFF) == 1) {
                        changeAnimation(0);
                    } else if ((hitPoints & 0xFF) == 2) {
                        // A size 2 block that starts falling while it overlaps a player in
                        // animation 54, -3 or 51, or with -3 queued, switches the player to 69 and
                        // then 31.
                        if (overlapsSprite(player) && (player.animation == 54 || player.animation == -3 || player.animation == 51 || player.nextAnimation == -3)) {
                            player.changeAnimation(69);
                            player.nextAnimation = 31;
                        }
                        changeAnimation(1);
                    } else if ((hitPoints & 0xFF) == 3) {
                        changeAnimation(12);
                    }
                    setFlag(-2147483644);
                } else if (status == 7) {
                    // Only an object with params[1] of 0 or more follows a path. When
                    // nextNode returns -1 it snaps to the tile, marks its footprint and
                    // returns to state 0; otherwise it moves on to state 6.
                    if (data[1] > -1) {
                        followPath();
                        if (nextNode() == -1) {
                            velocityX = 0;
                            velocityY = 0;
                            snapToTile();
                            GameCanvas.setTileArea(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 64);
                            setStatus(0);
                            return;
                        }
                        // When nodeAction is 39, the velocity from the previous step is kept.
                        if (nodeTicks > 0 && nodeAction != 39) {
                            // This gives a unit direction in 8-bit fixed point, a speed of 256
                            // (1.0) per tick. For example, dx 30, dy 40 and distance 50 give
                            // velocityX 153 and velocityY 204. The distance > 0 test prevents a
                            // division by zero.
                            velocityX = ((targetX - posX) << 8) / nodeTicks;
                            velocityY = ((targetY - posY) << 8) / nodeTicks;
                            if (velocityX != 0) {
                                GameCanvas.setTileArea(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 0);
                            }
                        }
                        setStatus(6);
                        return;
                    }
                } else if (status == 8) {
                    if ((hitPoints & 0xFF) == 3) {
                        GameCanvas.setTileArea(posX - 32 + 1, posY - 96 + 1, 3, 2, (byte) 0);
                    } else {
                        GameCanvas.setTileArea(posX - 32 + 1, posY - 64 + 1, 2, 2, (byte) 0);
                    }
                    velocityX = 4096 * (player.posX - posX > 0 ? -1 : 1);
                    timer = 0;
                    player.grabbedObject = null;
                    if (checkLedgeAhead(player.posX > posX ? 1 : (player.posX < posX ? -1 : 0), velocityX > 0 ? 1 : (velocityX < 0 ? -1 : 0))) {
                        snapToTile();
                        setStatus(3);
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
                        // The state check, together with setStatus setting state before anything
                        // else, makes the recursion end: an object already in state 1 is skipped,
                        // so each overlapping object is passed state 1 at most once.
                        if (other != this && other.type == type && rectsOverlap(other.bounds, bounds) && other.status != 1) {
                            other.setStatus(1);
                        }
                    }
                    changeAnimation(0);
                }
                break;

            case 50:
                switch (status) {
                    case 2:
                        timer = 0;
                        if (posY > targetY) {
                            // ±2048 is 8.0 per tick toward targetY. When posY already equals
                            // targetY, velocityY keeps its old value. Every listed object gets
                            // the same value, so they move together.
                            velocityY = -2048;
                        } else if (posY < targetY) {
                            velocityY = 2048;
                        }
                        for (int i = 0; i < capturedCount; i++) {
                            if (capturedIndices[i] != -1) {
                                Creature captured = objects[capturedIndices[i]];
                                captured.velocityY = velocityY;
                            }
                        }
                        setFlag(-2147483644);
                        break;
                    case 3:
                        changeAnimation(2);
                        velocityX = 0;
                        velocityY = 0;
                        for (int i = 0; i < capturedIndices.length; i++) {
                            if (capturedIndices[i] != -1) {
                                Creature captured = objects[capturedIndices[i]];
                                captured.velocityY = 0;
                                captured.posY -= 32;
                                captured.settleMid();
                            }
                        }
                        clearFlag(-2147483644);
                        break;
                    case 0:
                        // State 0 empties the shared list for every object of this type, because
                        // capturedIndices is static.
                        for (int i = 0; i < capturedIndices.length; i++) {
                            capturedIndices[i] = -1;
                        }
                        break;
                    case 1:
                        timer = 0;
                        changeAnimation(3);
                        nextAnimation = 0;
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
                        acted = true;
                        removed = true;
                        changeAnimation(2);
                        break;

                }
                break;

            case 68:
                switch (status) {
                    case 1:
                        if (animation == 0) {
                            changeAnimation(1);
                        } else {
                            changeAnimation(3);
                        }
                        acted = true;
                        status = 2;
                        int itemIndex = data[0];
                        if (itemIndex > 0) {
                            Creature item = objects[itemIndex];
                            item.setPosition(posX, posY);
                            item.onSignal(0, (Creature) null);
                            item.setStatus(-1);
                            item.timer = 8;
                        }
                        break;
                }
                break;

            case 72:
                switch (status) {
                    case 0:
                        if (animation == 3) {
                            timer = 200;
                        } else {
                            timer = 1;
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
                        setPosition(targetX, targetY);
                        changeAnimation(2);
                        followPath();
                        if (nodeTicks > 0) {
                            velocityX = ((targetX - posX) << 8) / nodeTicks;
                            velocityY = ((targetY - posY) << 8) / nodeTicks;
                        }
                        break;
                }
                break;

            case 77:
                switch (status) {
                    case 1:
                        changeAnimation(3);
                        changeAnimation(0);
                        hitOverlapping(hitPoints);
                        GameCanvas.playSound(15);
                        break;
                }
                break;

            case 84:
                switch (status) {
                    case 1:
                        timer = 30;
                        break;
                    case 2:
                        if (player.animation == 184) {
                            player.nextAnimation = 130;
                        } else {
                            player.nextAnimation = 54;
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
                        if (data[0] >= 0) {
                            objects[data[0]].onToggle();
                        }
                        break;
                    case 1:
                        changeAnimation(1);
                        break;
                    case 2:
                        changeAnimation(2);
                        if (data[0] >= 0) {
                            objects[data[0]].onToggle();
                        }
                        break;
                }
                break;

            case 94:
                switch (status) {
                    case 0:
                        layer = -70;
                        collidesWithTiles = true;
                        break;
                    case 1:
                        changeAnimation(1 + (statusTimer << 3));
                        layer = -30;
                        acted = true;
                        collidesWithTiles = false;
                        break;
                    case 2:
                        changeAnimation(2 + (statusTimer << 3));
                        break;
                    case 3:
                        changeAnimation(3 + (statusTimer << 3));
                        layer = -70;
                        break;
                    case 4:
                        collidesWithTiles = true;
                        // 6320 is about 24.7 per tick in 8-bit fixed point. It starts with an
                        // upward kick of -1000 that anchorY of 1000 cancels after one tick.
                        velocityX = (facingLeft ? -1 : 1) * 6320;
                        velocityY = -1000;
                        accelerationY = 1000;
                        updateHitbox(animation, this.sprite.frameCount(animation) - 1);
                        // + binds tighter than >>, so this moves to the middle of frameBox,
                        // rounding down. Edges 0 and 20 add 10; -10 and 5 add -3.
                        setPosition(posX + (frameBox[2] + frameBox[0] >> 1), posY + (frameBox[3] + frameBox[1] >> 1));
                        changeAnimation(4 + (statusTimer << 3));
                        break;
                    case 5:
                        changeAnimation(5 + (statusTimer << 3));
                        velocityX = 0;
                        break;
                    case 6:
                        velocityX = 0;
                        velocityY = 0;
                        accelerationY = 0;
                        changeAnimation(6 + (statusTimer << 3));
                        nextAnimation = 7 + (statusTimer << 3);
                        setPosition(posX + 0, posY - 32);
                        settleMid();
                        break;
                }
                timer = 0;
                break;

            case 98:
                switch (status) {
                    case 1:
                        followPath();
                        if (nodeTicks > 0) {
                            velocityX = ((targetX - posX) << 8) / nodeTicks;
                            velocityY = ((targetY - posY) << 8) / nodeTicks;
                        }
                        break;
                }
                break;

            case 101:
                switch (status) {
                    case 1:
                        setFlag(-2147483644);
                        scratchValues[0] = 1;
                        break;
                    case 2:
                        velocityX = 0;
                        scratchValues[1] = 0;
                        changeAnimation(8);
                        timer = 0;
                        break;
                    case 3:
                        changeAnimation(8);
                        velocityX = 0;
                        timer = 0;
                        break;
                    case 4:
                        changeAnimation(12);
                        // A positive effectCounter turns on the icon drawn in paintEffects for this
                        // type.
                        effectCounter = this.sprite.frameCount(12);
                        velocityX = 0;
                        timer = 0;
                        break;
                }
                break;

            case 102:
                switch (status) {
                    case 0:
                        clearFlag(-2147483644);
                        clearFlag(-2147483640);
                        velocityY = 0;
                        velocityX = 0;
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
                        // scratchValues needs at least 16 entries.
                        for (int w = 0; w < 4; w++) {
                            scratchValues[w * 3] = 4;
                        }
                        scratchValues[12] = posX;
                        scratchValues[13] = posY;
                        scratchValues[14] = GameCanvas.randomInRange(0, 1);
                        if (scratchValues[14] == 0) {
                            scratchValues[14] = -1;
                        }
                        scratchValues[15] = GameCanvas.randomInRange(16, 32);
                        int dist = GameCanvas.distance(targetX - posX, targetY - posY);
                        if (dist == 0) {
                            dist = 1;
                        }
                        velocityX = ((targetX - posX) << 9) / dist;
                        velocityY = ((targetY - posY) << 9) / dist;
                        accelerationX = ((targetX - posX) << 9) / dist;
                        accelerationY = ((targetY - posY) << 9) / dist;
                        int animId = 0;
                        if (data[0] != -1) {
                            if (objects[data[0]].type == 101) {
                                animId = directionAnim(targetX - posX, targetY - posY);
                            } else if (status == 4) {
                                switch (player.animation) {
                                    case 42:
                                    case 73:
                                        animId = 9;
                                        break;
                                    case 43:
                                    case 75:
                                        if (player.displayedFrame == 0) {
                                            animId = 6;
                                        } else {
                                            animId = 6 - (player.displayedFrame - 1) / 2 + 6;
                                        }
                                        break;
                                }
                            } else {
                                animId = player.displayedFrame + 9;
                            }
                        }
                        changeAnimation(animId);
                        break;
                    case 3:
                        velocityY = 0;
                        velocityX = 0;
                        accelerationY = 0;
                        accelerationX = 0;
                        timer = 0;
                        changeAnimation(1);
                        if (data[1] != -1) {
                            Creature linked = objects[data[1]];
                            linked.setFlag(-2147483644);
                            linked.scratchValues[0] = data[0];
                            linked.hitPoints = 25;
                            linked.setPosition(posX, posY);
                            linked.setStatus(1);
                        }
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Takes the object out of play: activation 4 (never activate), the never-activate flag set,
     * the force-active and draw flags cleared.
     */
    private void disable() {
        activation = 4;
        clearFlag(-2147483644);
        setFlag(-2147483646);
        clearFlag(-2147483640);
    }

    /**
     * Draw special per-type visual effects.
     */
    void paintEffects(Graphics g, int camX, int camY) {
        int splashFrame;
        switch (type) {
            case 46:
            case 47:
                if (data[1] != -1) {
                    GameCanvas.font.setColorMode(0);
                    GameCanvas.font.drawLines(g, GameCanvas.lookupText(data[1]),
                            posX - camX + (facingLeft ? -78 : 29),
                            posY - camY - 45, 640, 20);
                }
                break;
            case 55:
                if (effectCounter > 0) {
                    // 2 - effectCounter gives 0 while the value is 2 and 1 while it is 1.
                    GameCanvas.addEffect(18, 16, 6,
                        2 - effectCounter, posX - camX, posY - camY, 1, 2);
                    effectCounter--;
                }
                break;
            case 67:
                // effectCounter packs a 1-based frame counter in the low byte and a flag in bit 8.
                // The counter is taken out, the frame counter - 1 is drawn, and the counter is put
                // back. With 5 frames it draws frames 0..4 and then wraps to 0, which stops
                // drawing.
                splashFrame = effectCounter & 0xFF;
                if (splashFrame > 0 && GameCanvas.waterLineY > 0) {
                    effectCounter &= 0x100;
                    Sprite splash = (GameCanvas.sprites[12]);
                    splash.paint(g, 11, splashFrame - 1,
                        posX - camX, GameCanvas.waterLineY - camY, 0, 0, 0);
                    splashFrame++;
                    if (splashFrame > splash.frameCount(11)) {
                        splashFrame = 0;
                    }
                    effectCounter |= splashFrame & 0xFF;
                }
                if ((effectCounter & 0x100) != 0) {
                    GameCanvas.addEffect(19, 63, 9,
                        anchorX - camX, anchorY - camY, 0, 1, 2);
                }
                break;
            case 72:
                if (animation == 3) {
                    GameCanvas.drawProgressBar(g, posX - GameCanvas.cameraLeft,
                        posY - GameCanvas.cameraTop, 30,
                        timer * 30 / 200, 0);
                }
                break;
            case 83:
                if (effectCounter > 1) {
                    GameCanvas.addEffect(19, 72, 5,
                        posX - camX, posY - camY, 0, 1, 2);
                    effectCounter--;
                } else if (effectCounter > 0) {
                    GameCanvas.addEffect(19, 72, 6,
                        posX - camX, posY - camY, 0, 1, 2);
                }
                break;
            case 101:
                if (effectCounter > 0) {
                    int markerY = this.sprite.frameOffset(displayedAnimation, 0, 0, 0);
                    int iconFrames = GameCanvas.sprites[8].frameCount(9);
                    GameCanvas.sprites[8].paint(g, 9,
                        timer % iconFrames,
                        posX - GameCanvas.cameraLeft,
                        posY - GameCanvas.cameraTop + 8 - markerY,
                        0, 0, 0);
                }
                break;
        }
    }

    /**
     * Whether bit 0 of this type's entry in {@link #typeFlags} is set.
     */
    boolean isInteractive() {
        // type must be a valid index into typeFlags.
        return (typeFlags[type] & 1) != 0;
    }

    /** Flip horizontal facing direction (mirror velocity). */
    final void flip() {
        facingLeft = !facingLeft;
        int sign = facingLeft ? -1 : 1;
        // Magnitudes are kept and only the sign follows facing. For example, velocityX -300 becomes
        // 300 when facing right.
        velocityX = sign * Math.abs(velocityX);
        accelerationX = sign * Math.abs(accelerationX);
    }

    /** Reads the signed 16-bit value at {@code pos+3} and returns it shifted left by 8. */
    private static int readWordAt3(byte[] ptr, int pos, boolean skip) {
        return (ptr[pos + 3] << 8 | (ptr[pos + 3 + 1] & 0xFF)) << 8;
    }

    /** Reads the signed 16-bit value at {@code pos+5} and returns it shifted left by 8. */
    private static int readWordAt5(byte[] ptr, int pos, boolean skip) {
        return (ptr[pos + 5] << 8 | (ptr[pos + 5 + 1] & 0xFF)) << 8;
    }
    void updateSequence() {
        advanceFrame();
        // A sequenceId of -1 means no sequence is running.
        if (sequenceId != -1) {
            // each step of a sequence is an 8-byte record
            byte[] records = GameCanvas.actorFrames[GameCanvas.stageIndex][sequenceId];
            byte recordCount = GameCanvas.actorSpriteCounts[GameCanvas.stageIndex][sequenceId];
            int recordOffset = sequenceStep << 3;
            byte frameFlag = records[recordOffset + 7];
            int startTime = records[recordOffset] & 0xff;
            int endTime = records[(recordCount - 1) << 3] & 0xff;
            int finishMode = -1;
            if (GameCanvas.stageStep == startTime) {
                if ((frameFlag & 0x2) != 0) {
                    clearFlag(-2147483640);
                } else {
                    setFlag(-2147483640);
                }
                boolean mirrored = (frameFlag & 0x1) != 0;
                changeAnimation(records[recordOffset + 1] & 0xff);
                if (type == 120) {
                    int textId = records[recordOffset + 2] & 0xff;
                    if (textId != 255) {
                        data[1] = textId;
                    }
                }
                if ((frameFlag & 0x10) == 0) {
                    fixedX = readWordAt3(records, recordOffset, true);
                    fixedY = readWordAt5(records, recordOffset, true);
                } else if (type == 2 && GameCanvas.stageIndex == GameCanvas.findStageIndex(objectIndex)) {
                    setFixedPosition((GameCanvas.cameraLeft + 320) << 8, (GameCanvas.cameraTop + 176) << 8);
                }
                int nextRecordOffset = startTime < endTime ? recordOffset + 8 : recordOffset;
                byte nextFrameFlag = records[nextRecordOffset + 7];
                int nextStartTime = records[nextRecordOffset] & 0xff;
                int nextX = fixedX;
                int nextY = fixedY;
                if ((nextFrameFlag & 0x10) == 0) {
                    nextX = readWordAt3(records, nextRecordOffset, true);
                    nextY = readWordAt5(records, nextRecordOffset, true);
                }
                if ((frameFlag & 0x20) != 0) {
                    onSignal(0, null);
                }
                if (type == 2 && GameCanvas.stageIndex == GameCanvas.findStageIndex(objectIndex)) {
                    switch (animation) {
                        case 0:
                        case 1:
                            cameraSlide = 0;
                            setFixedPosition(fixedX, fixedY);
                            break;
                        case 2:
                            cameraSlide = 26;
                            setFixedPosition(fixedX, fixedY);
                            break;
                        case 3:
                            cameraSlide = 0;
                            setFixedPosition(fixedX, fixedY);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            cameraSlide = 26;
                            setFixedPosition(fixedX, fixedY);
                            break;
                        case 7:
                            setFixedPosition(GameCanvas.cameraCenterX << 8, GameCanvas.cameraCenterY << 8);
                            break;
                    }
                }
                // spread the move to the next step evenly over the frames in between
                if (nextStartTime > startTime) {
                    velocityX = (nextX - fixedX) / (nextStartTime - startTime);
                    velocityY = (nextY - fixedY) / (nextStartTime - startTime);
                } else {
                    velocityX = 0;
                    velocityY = 0;
                }
                facingLeft = mirrored;
                setFixedPosition(fixedX, fixedY);
                // sequenceStep stays on the last record once reached.
                if (sequenceStep < recordCount - 1) {
                    sequenceStep++;
                }
                if ((frameFlag & 0x4) != 0) {
                    sequenceId = -1;
                    activation = 4;
                    clearFlag(-2147483644);
                    finishMode = 0;
                }
                if ((frameFlag & 0x8) != 0) {
                    finishMode = 1;
                }
            }
            if (GameCanvas.stageStep <= endTime) {
                if (GameCanvas.stageStep != startTime) {
                    setFixedPosition(fixedX + velocityX, fixedY + velocityY);
                }
                if (type == 2 && GameCanvas.stageIndex == GameCanvas.findStageIndex(objectIndex)) {
                    updateViewpoint();
                } else if (type == 3 && animation == 5) {
                    settleTop();
                } else if (type == 46 || type == 47) {
                    updateKeyPrompt();
                }
            }
            if (finishMode >= 0) {
                finishAction(finishMode == 1, false);
            }
        }
        if (GameCanvas.stageSkip == 1 && GameCanvas.isKeyDown(19)) {
            GameCanvas.stageSkip = 2;
        }
    }

    void setSequence(int groupId) {
        this.sequenceId = groupId;
        sequenceStep = 0;
        if (type == 2 && groupId == 0) {
            byte[] sB = GameCanvas.actorFrames[GameCanvas.stageIndex][this.sequenceId];
            byte frameFlag = sB[7];
            if ((frameFlag & 0x10) == 0) {
                fixedX = readWordAt3(sB, 0, true);
                fixedY = readWordAt5(sB, 0, true);
            } else if (GameCanvas.stageIndex == GameCanvas.findStageIndex(objectIndex)) {
                setFixedPosition((GameCanvas.cameraLeft + 320) << 8, (GameCanvas.cameraTop + 176) << 8);
            }
            setFixedPosition(fixedX, fixedY);
            updateViewpoint();
        } else if (type == 67) {
            clearBlockTiles();
        } else if (type == 98) {
            GameCanvas.setTileArea(posX - 64 + 3, posY - 32 - 3, 1, 4, (byte) 0);
        }
    }

    private void finishAction(boolean updateAfter, boolean silent) {
        if (sequenceId == -1) {
            return;
        }
        sequenceId = -1;
        sequenceStep = 0;
        if (silent) {
            return;
        }
        if (type == 2) {
            acted = true;
        } else if (type == 67) {
            resetBlock();
        } else if (type == 50) {
            followPath();
        } else if (type == 5) {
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
        } else if (type == 7) {
            snapRow();
            if (animation == 8) {
                ((Creature2) this).setStatus(70);
                ((Creature2) this).changeAnimation(8);
                ((Creature2) this).hitPoints = 0;
            }
        } else if (type == 10) {
            setStatus(0);
        }
        if (updateAfter) {
            updateState();
        }
    }

    final boolean hasFlag(int flag) {
        if ((flags & (flag & 0xff)) != 0) {
            return true;
        }
        return false;
    }

    private void setFlag(int flag) {
        flags |= flag & 0xff;
    }

    private void clearFlag(int flag) {
        flags &= (~flag) & 0xff;
    }

    final boolean hasExtraFlag(int flag) {
        if ((flags & 0x100) != 0) {
            return true;
        }
        return false;
    }

    final void setExtraFlag(int flag) {
        flags |= 0x100;
    }

    final void clearExtraFlag(int flag) {
        flags &= (~0x100) & 0xfffff;
    }

    void onAnimationSet(int newAnim) {
    }

    void changeAnimation(int newAnim) {
        if (sprite == null) {
            previousAnimation = animation;
            animation = newAnim;
            displayedAnimation = newAnim;
            return;
        }
        if (animation == newAnim) {
            refreshHitbox();
            nextAnimation = -1;
            return;
        }
        int previousAnim = previousAnimation;
        previousAnimation = animation;
        animation = newAnim;
        if (animation >= 0) {
            if (animation >= 300) {
                displayedAnimation = 56;
                animation = 56;
            } else {
                displayedAnimation = animation;
            }
            if (previousAnim == animation && animationDone && displayedFrame < sprite.frameCount(animation)) {
                if (displayedFrame != 0) {
                    advanceFrame();
                }
            } else {
                displayedFrame = 0;
            }
            refreshHitbox();
            onAnimationSet(newAnim);
            frameTicks = 0;
            animationDone = false;
        } else {
            animationDone = true;
        }
        nextAnimation = -1;
    }

    final void advanceFrame() {
        if (animation < 0 || sprite == null) {
            return;
        }
        frameTicks++;
        if (frameTicks < sprite.frameDuration(animation, displayedFrame)) {
            return;
        }
        displayedFrame++;
        if (displayedFrame >= sprite.frameCount(animation)) {
            animationDone = true;
            // A nextAnimation below -1 holds the last frame instead of looping to frame 0.
            if (nextAnimation >= -1) {
                displayedFrame = 0;
            } else {
                displayedFrame--;
            }
        }
        if (type != 5 || !animationDone) {
            refreshHitbox();
        }
        frameTicks = 0;
    }

    final boolean isAlive() {
        if (hitPoints > 0) {
            return true;
        }
        return false;
    }

    static final boolean rectsOverlap(int[] rect1, int[] rect2) {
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

    final boolean overlapsSprite(Creature other) {
        int xOffset = other.posX - posX;
        int yOffset = other.posY - posY;
        if (facingLeft) {
            xOffset -= -(frameBox[2] + frameBox[0]);
        }
        if (other.facingLeft) {
            xOffset -= other.frameBox[2] + other.frameBox[0];
        }
        if (frameBox[2] < other.frameBox[0] + xOffset) {
            return false;
        }
        if (frameBox[0] > other.frameBox[2] + xOffset) {
            return false;
        }
        if (frameBox[3] < other.frameBox[1] + yOffset) {
            return false;
        }
        if (frameBox[1] > other.frameBox[3] + yOffset) {
            return false;
        }
        return true;
    }

    final boolean overlapsCollision(Creature other) {
        int xOffset = other.posX - posX;
        int yOffset = other.posY - posY;
        if (facingLeft) {
            xOffset -= -(hitBox[2] + hitBox[0]);
        }
        if (other.facingLeft) {
            xOffset -= other.frameBox[2] + other.frameBox[0];
        }
        if (hitBox[2] < other.frameBox[0] + xOffset) {
            return false;
        }
        if (hitBox[0] > other.frameBox[2] + xOffset) {
            return false;
        }
        if (hitBox[3] < other.frameBox[1] + yOffset) {
            return false;
        }
        if (hitBox[1] > other.frameBox[3] + yOffset) {
            return false;
        }
        return true;
    }

    final int getStartAnimation(int cFrame) {
        return params[objectIndex][2];
    }

    private static int findRow(int item, int[][] array) {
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
        if ((type == 8 || type == 9) && status == 2) {
            sBAttack = false;
        }
        return sBAttack;
    }

    final void addFlags(int flag) {
        drawFlags |= flag;
    }

    final void clearFlags() {
        drawFlags = 0;
    }

    final void updateBounds(int slot, int[] box) {
        if (sprite == null) {
            return;
        }
        sprite.computeBox(box, displayedAnimation, displayedFrame, facingLeft);
    }

    final void updateCollision() {
        if (sprite == null) {
            return;
        }
        sprite.computeBox(hitBox, displayedAnimation, displayedFrame, facingLeft);
    }

    private void refreshBounds() {
        bounds[1] = posY + localBounds[1];
        bounds[3] = posY + localBounds[3];
        if (facingLeft == hasFlag(-2147483647)) {
            bounds[0] = posX + localBounds[0];
            bounds[2] = posX + localBounds[2];
        } else {
            bounds[0] = posX - localBounds[2];
            bounds[2] = posX - localBounds[0];
        }
    }

    final void syncPosition() {
        posX = fixedX >> 8;
        posY = fixedY >> 8;
    }

    final void updateHitbox(int newAnim, int newFrame) {
        if (newAnim < 0) {
            newAnim = previousAnimation;
        }
        if (sprite == null) {
            return;
        }
        sprite.computeBox(frameBox, newAnim, newFrame, facingLeft);
        worldBox[1] = frameBox[1] + posY;
        worldBox[3] = frameBox[3] + posY;
        worldBox[0] = (facingLeft ? -frameBox[2] : frameBox[0]) + posX;
        worldBox[2] = (facingLeft ? -frameBox[0] : frameBox[2]) + posX;
    }

    final void refreshHitbox() {
        if (sprite == null) {
            return;
        }
        sprite.computeBox(frameBox, displayedAnimation, displayedFrame, facingLeft);
        worldBox[1] = frameBox[1] + posY;
        worldBox[3] = frameBox[3] + posY;
        worldBox[0] = (facingLeft ? -frameBox[2] : frameBox[0]) + posX;
        worldBox[2] = (facingLeft ? -frameBox[0] : frameBox[2]) + posX;
    }

    final byte maskTile(int t, byte collisionMask) {
        byte accumulated = (byte) t;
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
    boolean touchesGround(byte collisionMask) {
        if ((maskTile(tileAhead(frameBox[0], frameBox[3], true), collisionMask) & ~0x3f) == 0 && (maskTile(tileAhead(frameBox[2], frameBox[3], true), collisionMask) & ~0x3f) == 0) {
            return tileAhead(0, frameBox[3], true) == 2 && tileAhead(0, frameBox[3] - 32, true) == 0;
        }
        return true;
    }

    void moveAndCollide() {
        if (animation < 0) {
            return;
        }
        drawFlags = 0;
        addFlags(facingLeft ? 1 : 0);
        int animStepX = sprite.stepX(displayedAnimation, displayedFrame, frameTicks, drawFlags) << 8;
        velocityX += animStepX;
        int animStepY = sprite.stepY(displayedAnimation, displayedFrame, frameTicks, 0) << 8;
        velocityY += animStepY;
        byte collisionMask = type == 5 ? (byte) 0 : (byte) 64;
        if (collidesWithTiles) {
            // move horizontally at most one 32-pixel tile per step
            int walkedX = 0;
            while (velocityX > 0 ? walkedX < velocityX : walkedX > velocityX) {
                int xStep = 8192;
                if (velocityX < 0) {
                    xStep = -8192;
                }
                walkedX += xStep;
                if (velocityX > 0 ? walkedX > velocityX : walkedX < velocityX) {
                    // The last partial step moves only the remainder; velocityX 20000 moves 8192,
                    // 8192, then 3616.
                    fixedX += velocityX - (walkedX - xStep);
                    walkedX = velocityX;
                } else {
                    fixedX += signedByDirection(8192);
                }
                posX = fixedX >> 8;
                syncPosition();
                int firstProbeStep = frameBox[2] % 32;
                if (firstProbeStep == 0) {
                    firstProbeStep = 32;
                }
                firstProbeStep = velocityX > 0 ? firstProbeStep : (-firstProbeStep);
                int probeStep = velocityX > 0 ? 32 : -32;
                int leadingEdge = velocityX > 0 ? frameBox[2] : (-frameBox[2]);
                if (posX / 32 != (posX + leadingEdge) / 32) {
                    // Probes start at the first tile boundary inside the box (frameBox[2] % 32, or a
                    // full 32 when that is 0) and then step one tile at a time, so every column
                    // the leading edge crossed is checked at the top, middle and bottom of the
                    // box.
                    for (int tx = 0; velocityX > 0 ? tx <= leadingEdge : tx >= leadingEdge; tx += tx == 0 ? firstProbeStep : probeStep) {
                        if ((maskTile(tileAhead(tx, frameBox[1], false), collisionMask) & ~0x3f) != 0 || (maskTile(tileAhead(tx, (frameBox[1] + frameBox[3]) >> 1, false), collisionMask) & ~0x3f) != 0 || (maskTile(tileAhead(tx, frameBox[3], false), collisionMask) & ~0x3f) != 0) {
                            if (velocityX > 0) {
                                alignToEdgeBack(true);
                                break;
                            }
                            if (velocityX < 0) {
                                alignToEdgeForward(true);
                                break;
                            }
                        }
                    }
                    continue;
                }
                if ((maskTile(tileAhead(leadingEdge, frameBox[1], false), collisionMask) & ~0x3f) != 0 || (maskTile(tileAhead(leadingEdge, (frameBox[1] + frameBox[3]) >> 1, false), collisionMask) & ~0x3f) != 0 || (maskTile(tileAhead(leadingEdge, frameBox[3], false), collisionMask) & ~0x3f) != 0) {
                    if (velocityX > 0) {
                        alignToEdgeBack(true);
                        break;
                    }
                    if (velocityX < 0) {
                        alignToEdgeForward(true);
                        break;
                    }
                }
            }
            if (type != 55 && type != 5 && velocityX == 0) {
                syncPosition();
                walkAlongBoundary(collisionMask);
            }
            syncPosition();
            int walkedY = 0;
            while (velocityY > 0 ? walkedY < velocityY : walkedY > velocityY) {
                int yStep = 8192;
                if (velocityY < 0) {
                    yStep = -8192;
                }
                walkedY += yStep;
                if (velocityY > 0 ? walkedY > velocityY : walkedY < velocityY) {
                    fixedY += velocityY - (walkedY - yStep);
                    walkedY = velocityY;
                } else {
                    fixedY += yStep;
                }
                syncPosition();
                if (velocityY > 0) {
                    if (touchesGround(collisionMask)) {
                        posY -= ((frameBox[3] + posY) % 32) + 1;
                        fixedY = posY << 8;
                        break;
                    }
                } else if (velocityY < 0) {
                    if ((maskTile(tileAhead(frameBox[2], frameBox[1], true), collisionMask) & ~0x3f) != 0 || (maskTile(tileAhead(frameBox[0], frameBox[1], true), collisionMask) & ~0x3f) != 0) {
                        if (frameBox[1] + posY > 0) {
                            posY += (32 - ((frameBox[1] + posY) % 32)) + 1;
                        } else {
                            // With a negative frameBox[1] this puts the top edge at row 0.
                            posY = Math.abs(frameBox[1]);
                        }
                        fixedY = posY << 8;
                        break;
                    }
                }
            }
        } else {
            fixedX += velocityX;
            posX = fixedX >> 8;
            fixedY += velocityY;
            posY = fixedY >> 8;
        }
        velocityX += accelerationX;
        velocityY += accelerationY;
        velocityX -= animStepX;
        velocityY -= animStepY;
        if (type == 7 && (animation == 23 || animation == 38 || animation == 37 || animation == 26 || animation == 41 || animation == 2)) {
            return;
        }
        boolean faceLeft;
        if (type == 7 && player.hoverActive && player.hoverTarget == this) {
            faceLeft = player.hoverFlip;
        } else if (type == 5 && (animation == 29 || animation == 30 || animation == 26 || animation == 27 || animation == 130 || animation == 131 || animation == 62 || animation == 187 || animation == 188)) {
            return;
        } else if (type == 67 || type == 98) {
            return;
        } else {
            if (velocityX > 0) {
                facingLeft = false;
            } else if (velocityX < 0) {
                facingLeft = true;
            }
            if (type != 7 || animation != 7) {
                return;
            }
            faceLeft = !facingLeft;
        }
        facingLeft = faceLeft;
    }

    final boolean isNear(Creature other) {
        if (!facingLeft && other.posX > posX - 5 || facingLeft && other.posX < posX + 5) {
            return true;
        }
        return false;
    }

    final void setPosition(int newX, int newY) {
        posX = newX;
        posY = newY;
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

    final int tileAt(int locX, int locY) {
        return tileAhead(locX, locY, true);
    }
    final int tileAhead(int dx, int dy, boolean selectSecondCornerWhenFacingLeft)
    {
        int x = posX, y = posY;
        if (selectSecondCornerWhenFacingLeft && facingLeft)
            x -= dx;
        else
            x += dx;
        return GameCanvas.getTileType(x, y + dy);
    }

    final boolean isBlockedAround(int dx, int dy)
    {
        if(tileAhead(dx, dy, true) != 2)
            return false;
        else
        {
            return (((tileAhead(dx - 32, dy, true) & -64) != 0) || ((tileAhead(dx + 32, dy, true) & -64) != 0));
        }
    }

    final int searchHorizontal(int fromX, int toX, int dy, int tile, boolean flag)
    {
        int columns = ((toX + posX) / 32 - (fromX + posX) / 32) + 1;
        for(int column = 0; column < columns; column++)
        {
            int x;
            if((x = fromX + (column << 5)) > toX)
                x = toX;
            if(tile != 64 && tileAhead(x, dy, false) == tile || tile == 64 && (tileAhead(x, dy, false) & tile) != 0)
                return x + posX;
        }

        return -1;
    }

    final void alignToEdgeForward(boolean skipWidth)
    {
        int extraTiles = 0;
        if(skipWidth) {
            extraTiles = frameBox[2] / 32;
        }
        if(-frameBox[2] + posX >= 0) {
            // Moves right until posX-frameBox[2] is a multiple of 32, e.g. posX=100 and frameBox[2]=10
            // give 106. With skipWidth, it moves a further frameBox[2]/32 whole tiles.
            posX += 32 - (-frameBox[2] + posX) % 32 + (extraTiles << 5);
        } else {
            posX = frameBox[2];
        }
        fixedX = posX << 8;
    }

    final void alignToEdgeBack(boolean skipWidth)
    {
        int extraTiles = 0;
        if(skipWidth) {
            extraTiles = frameBox[2] / 32;
        }
        // Leaves posX+frameBox[2] on the last pixel of the previous tile: posX=100 and frameBox[2]=10
        // give 85, and 85+10=95.
        posX -= (frameBox[2] + posX) % 32 + 1 + (extraTiles << 5);
        fixedX = posX << 8;
    }

    final void followWall()
    {
        if((tileAhead(frameBox[0], frameBox[3] + frameBox[1] >> 1, true) & -64) != 0 &&
                (tileAhead(frameBox[0], frameBox[3] + frameBox[1] >> 1, true) & 64) == 0)
        {
            if(!facingLeft) {
                alignToEdgeForward(true);
            } else {
                alignToEdgeBack(true);
            }
            return;
        }
        if((tileAhead(frameBox[2], frameBox[3] + frameBox[1] >> 1, true) & -64) == 0)
            return;
        if((tileAhead(frameBox[2], frameBox[3] + frameBox[1] >> 1, true) & 64) != 0)
            return;
        // The frameBox[2] side is opposite frameBox[0], so the alignment direction flips from the branch
        // above.
        if(facingLeft) {
            alignToEdgeForward(true);
        } else {
            alignToEdgeBack(true);
        }
    }

    final void walkAlongBoundary(byte tile)
    {
        // Assumes frameBox[2] is positive and frameBox[0] negative; otherwise one loop never runs.
        for(int x = frameBox[2]; x > 0; x -= 32)
        {
            if((maskTile(tileAhead(x, frameBox[1], true), tile) & -64) == 0 &&
                    (maskTile(tileAhead(x, frameBox[3], true), tile) & -64) == 0)
                continue;
            if((maskTile(tileAhead(frameBox[0], frameBox[1], true), tile) & -64) == 0 &&
                    (maskTile(tileAhead(frameBox[0], frameBox[3], true), tile) & -64) == 0)
            {
                if(!facingLeft) {
                    alignToEdgeBack(false);
                } else {
                    alignToEdgeForward(false);
                }
            }
        }
        for(int x = frameBox[0]; x < 0; x += 32)
        {
            if((maskTile(tileAhead(x, frameBox[1], true), tile) & -64) == 0 &&
                    (maskTile(tileAhead(x, frameBox[3], true), tile) & -64) == 0)
                continue;
            if((maskTile(tileAhead(frameBox[2], frameBox[1], true), tile) & -64) == 0 &&
                    (maskTile(tileAhead(frameBox[2], frameBox[3], true), tile) & -64) == 0)
            {
                if(facingLeft) {
                    alignToEdgeBack(false);
                } else {
                    alignToEdgeForward(false);
                }
            }
        }
    }

    int signedByDirection(int value)
    {
        return facingLeft ? (-value) : value;
    }

    final void settleTop()
    {
        settleAt(0);
    }

    final void settleMid()
    {
        settleAt(frameBox[0] + frameBox[2] >> 1);
    }

    // Moves down one pixel at a time until standing on solid ground or a platform top.
    private void settleAt(int offsetX)
    {
        while(true)
        {
            if((tileAhead(offsetX, 1, true) & -64) != 0)
                break;
            if(tileAhead(offsetX, 1, true) == 2)
            {
                if(tileAhead(offsetX, 0, true) == 0)
                    break;
                if(tileAhead(offsetX, 0, true) == 16)
                    break;
            }
            posY++;
        }

        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    private void snapToTile()
    {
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
        // Puts the leading edge on a tile boundary. Facing right with frameBox[2]=10 and posX=100:
        // 96-10=86, then +31 gives 117, so the edge sits at 127, the last pixel of the tile.
        // Facing left it lands on the first pixel, e.g. 74-10=64.
        posX = ((signedByDirection(frameBox[2]) + posX) / 32 << 5) - signedByDirection(frameBox[2]);
        if(facingLeft ^ true)
            posX += 31;
        fixedX = posX << 8;
    }

    // Samples the segment in half-tile steps; on a hit stores the point in traceEndX/traceEndY
    // and returns stopTile, otherwise returns 0.
    static int traceLine(int startX, int startY, int endX, int endY, int stopTile)
    {
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int steps;
        // Samples are spaced at about half a tile: steps*2+1 samples in 1/4096-pixel fixed point.
        // For a delta of (100, 0), steps=3, sampleCount=7 and stepX12=58514, about 14.3 px per sample.
        int sampleCount = steps = Math.max(Math.abs(deltaX) / 32, Math.abs(deltaY) / 32);
        sampleCount <<= 1;
        sampleCount++;
        int startX12 = startX << 12;
        int startY12 = startY << 12;
        int stepX12 = (deltaX << 12) / sampleCount;
        int stepY12 = (deltaY << 12) / sampleCount;
        int cx = startX12 + stepX12;
        int cy = startY12 + stepY12;
        if(stopTile == 100)
        {
            byte tile = GameCanvas.getTileType(cx >> 12, cy >> 12);
            byte tileAbove = GameCanvas.getTileType(cx >> 12, (cy >> 12) - 32);
            if((tile & -64) != 0 || tile == 2 && (tileAbove == 0 || tileAbove == 16))
            {
                traceEndX = cx >> 12;
                traceEndY = cy >> 12;
                return stopTile;
            }
            for(int step = 0; step < sampleCount - 1; step++)
            {
                cx += stepX12;
                cy += stepY12;
                tile = GameCanvas.getTileType(cx >> 12, cy >> 12);
                tileAbove = GameCanvas.getTileType(cx >> 12, (cy >> 12) - 32);
                if((tile & -64) != 0 || tile == 2 && (tileAbove == 0 || tileAbove == 16))
                {
                    traceEndX = cx >> 12;
                    traceEndY = cy >> 12;
                    return stopTile;
                }
            }

        } else
        {
            if(GameCanvas.getTileType(cx >> 12, cy >> 12) == stopTile || stopTile == -64 && (GameCanvas.getTileType(cx >> 12, cy >> 12) & -64) != 0)
            {
                traceEndX = cx >> 12;
                traceEndY = cy >> 12;
                return stopTile;
            }
            for(int step = 0; step < sampleCount - 1; step++)
            {
                cx += stepX12;
                cy += stepY12;
                if(GameCanvas.getTileType(cx >> 12, cy >> 12) == stopTile || stopTile == -64 && (GameCanvas.getTileType(cx >> 12, cy >> 12) & -64) != 0)
                {
                    traceEndX = cx >> 12;
                    traceEndY = cy >> 12;
                    return stopTile;
                }
            }

        }
        // A miss returns 0 and leaves traceEndX/traceEndY as they were, so a stopTile of 0 cannot be told
        // apart from a miss.
        return 0;
    }

    private boolean isAirborne()
    {
        return type == 45 && (animation == 3 || animation == 4 || animation == 5 || animation == 14 || animation == 22 || animation == 23 || animation == 24);
    }

    private int lineOfSight(Creature s, int maxDrop)
    {
        updateReach();
        int left = posX - (scratchValues[0] >> 1);
        int right = posX + (scratchValues[0] >> 1);
        int cy = posY;
        int floorY = scratchValues[1];
        if(s == player && posX + frameBox[2] >= player.posX && posX + frameBox[0] <= player.posX)
            GameCanvas.focusY = posY;
        if(s.posX > left - 32 && s.posX < right + 32 && s.posY + s.frameBox[1] + maxDrop > cy && s.posY + s.frameBox[3] < floorY + 32)
            return posY;
        else
            return -1;
    }

    final int findNeighbour(int maxDrop)
    {
        for(int i = 0; i < activeCount; i++)
        {
            Creature s;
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
        if(posX == scratchValues[2] && posY == scratchValues[3])
            return;
        int width = sprite.frameFor(displayedAnimation, displayedFrame);
        width = sprite.frameWidth(width);
        int maxY = posY;
        maxY -= posY % 32;
        maxY++;
        int firstY = maxY;
        // In each column the first solid or type-2 tile is taken, and the deepest of these is
        // kept. Columns with no floor before row layerHeights[2] add nothing.
        for(int x = posX - width / 2; x < posX + width / 2; x += 32)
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

        scratchValues[0] = width;
        scratchValues[1] = maxY;
        scratchValues[2] = posX;
        scratchValues[3] = posY;
    }

    private void resetLast()
    {
        firstDelay = secondDelay = -1;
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
            if(rectsOverlap(s.worldBox, bounds))
                return result;
            break;

        case 2: // '\002'
            if(GameCanvas.hasMeter())
                return result;
            break;

        case 3: // '\003'
            if((s = objects[index]).isInteractive())
            {
                Creature2 other;
                if((other = (Creature2)s).status == 70 && s.checkNeighbours())
                    return result;
            } else
            if(s.acted || s.activation == 4)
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
            if(rectsOverlap(s.worldBox, bounds) && GameCanvas.isKeyDown(5))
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
            if(player.zoneKind != 0)
                return result;
            break;

        case 9: // '\t'
            if(player.zoneKind == 0)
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
        return -1;
    }

    private void resetCounter()
    {
        setStatus(0);
        timer = 0;
    }

    private void triggerSound()
    {
        if(acted || GameCanvas.screenState != 7)
            return;
        acted = true;
        int soundId = data[0];
        int loopCount = data[1];
        if(soundId < 0)
        {
            GameCanvas.stopMusic();
            return;
        }
        if(soundId == 30)
        {
            GameCanvas.requestMusic(SoundTable.levelMusic[GameCanvas.activeLevel]);
            return;
        }
        // Ids up to 11 request a scene and larger ids play an effect. Any loopCount of 0 or less is passed
        // on as -1.
        if(soundId <= 11)
            GameCanvas.requestMusicLoops(soundId, loopCount <= 0 ? -1 : loopCount);
        else
            GameCanvas.playEffect(soundId, loopCount <= 0 ? -1 : loopCount, false);
    }

private void handleState()
{
    switch(animation)
    {
    case 1: // '\001'
        if(player.isWithin(bounds))
            advanceState();
        break;
    case 2: // '\002'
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
            Creature other;
            if((other = activeObjects[k]).type == 89 && other.animation == 3)
            {
                other.refreshHitbox();
                if(rectsOverlap(other.worldBox, bounds))
                {
                    other.changeAnimation(9);
                    other.nextAnimation = 12;
                }
            } else
            if(other.type == 25)
            {
                other.refreshHitbox();
                if(rectsOverlap(other.worldBox, bounds))
                    other.startSpinLeft();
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
        if(animation == 8)
        {
            player.refreshHitbox();
            if(pointInRect(player.worldBox[0] + player.worldBox[2] >> 1, player.worldBox[1] + player.worldBox[3] >> 1, bounds))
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
        Creature other = objects[k];
        refreshBounds();
        if(pointInRect(other.posX, other.posY, bounds))
            switch(other.type)
            {
            case 8: // '\b'
            case 9: // '\t'
                other.setStatus(2);
                break;
            }
        k++;
    } while(true);
    player.leaveArea();
    acted = true;
    activation = 4;
    clearFlag(-2147483644);
    setFlag(-2147483646);
}

final void advanceState()
{
    switch(animation)
    {
    case 2: // '\002'
    case 11: // '\013'
        break;

    case 3: // '\003'
        return;

    case 7: // '\007'
        if(!player.holdInZone())
            player.enterZone(1);
        return;

    case 8: // '\b'
        if(!player.holdInZone())
        {
            player.enterZone(2);
            if(facingLeft)
                player.layer = 1;
        }
        return;

    case 1: // '\001'
        if(player.isReady())
        {
            acted = true;
            activation = 4;
            clearFlag(-2147483644);
            saveAll();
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
        acted = true;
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
        acted = true;
        activation = 4;
        clearFlag(-2147483644);
        return;

    case 10: // '\n'
        GameCanvas.elapsedMillis = 0L;
        GameCanvas.timeLimit = data[0];
        GameCanvas.bobValues[4] = 94;
        GameCanvas.bobValues[5] = 1;
        acted = true;
        activation = 4;
        clearFlag(-2147483644);
        return;

    default:
        return;
    }
    clearFlag(-2147483646);
}

static void saveAll()
{
    for(int i = 0; i < count; i++)
        objects[i].save();

}
    /**
     * Fills saveSlots in a fixed order that load() reads back by index: 14 shared slots, then 2
     * more for type 70 or 7 more for other types. Returns the number of slots used (16 or 21), so
     * saveSlots must hold at least that many.
     */
    int save() {
        int i = 0;
        saveSlots[i++] = displayedAnimation;
        saveSlots[i++] = displayedFrame;
        saveSlots[i++] = flags;
        saveSlots[i++] = facingLeft ? 1 : 0;
        saveSlots[i++] = posX;
        saveSlots[i++] = posY;
        saveSlots[i++] = activation;
        saveSlots[i++] = status;
        saveSlots[i++] = pathId;
        saveSlots[i++] = pathNode;
        // bit 1: path started, bit 0: path ended
        saveSlots[i++] = ((pathStarted ? 1 : 0) << 1) + (pathEnded ? 1 : 0);
        saveSlots[i++] = hitPoints;
        saveSlots[i++] = acted ? 1 : 0;
        saveSlots[i++] = timer;
        // Type 70 keeps firstDelay and secondDelay in slots 14 and 15, where other types keep their
        // motion fields.
        switch (type) {
            case 70:
                saveSlots[i++] = firstDelay;
                saveSlots[i++] = secondDelay;
                break;
            default:
                saveSlots[i++] = velocityX;
                saveSlots[i++] = velocityY;
                saveSlots[i++] = accelerationX;
                saveSlots[i++] = accelerationY;
                saveSlots[i++] = effectCounter;
                saveSlots[i++] = nextAnimation;
                saveSlots[i++] = collidesWithTiles ? 1 : 0;
                break;
        }
        return i;
    }

    /**
     * Reloads every creature from its saveSlots, then puts the camera back on the first start point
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
        saveAll();
        player.reset();
        GameCanvas.updateCamera(false);
        refreshActive(GameCanvas.cameraLeft, GameCanvas.cameraTop);
        updateActive();
        refreshActive(GameCanvas.cameraLeft, GameCanvas.cameraTop);
        updateActive();
        GameCanvas.setScreenState(7);
        GameCanvas.gameMode = 1;
    }

    int restore() {
        GameCanvas.restored = true;
        int savedAnim = saveSlots[0];
        int savedFrame = saveSlots[1];
        flags = saveSlots[2];
        facingLeft = saveSlots[3] == 1;
        posX = saveSlots[4];
        posY = saveSlots[5];
        // Position is applied before setStatus and loadNode run.
        setPosition(posX, posY);
        activation = saveSlots[6];
        status = saveSlots[7];
        setStatus(status);
        pathId = saveSlots[8];
        pathNode = saveSlots[9];
        int pathFlags = saveSlots[10];
        pathStarted = (pathFlags & 2) != 0;
        pathEnded = (pathFlags & 1) != 0;
        if (pathId != -1) {
            loadNode(pathNode);
        }
        hitPoints = saveSlots[11];
        acted = saveSlots[12] == 1;
        timer = saveSlots[13];
        changeAnimation(savedAnim);
        // Assigned after changeAnimation so that the saved tick is the value kept.
        displayedFrame = savedFrame;
        switch (type) {
            case 67:
                // Type 67 runs resetBlock and then goes on to read the 21-slot motion fields like
                // the default case.
                resetBlock();
                break;
            case 70:
                firstDelay = saveSlots[14];
                secondDelay = saveSlots[15];
                return 16;
            default:
                break;
        }
        velocityX = saveSlots[14];
        velocityY = saveSlots[15];
        accelerationX = saveSlots[16];
        accelerationY = saveSlots[17];
        effectCounter = saveSlots[18];
        nextAnimation = saveSlots[19];
        collidesWithTiles = saveSlots[20] == 1;
        return 21;
    }

    private void markTiles() {
        switch (findRow(animation, hazardAnimations)) {
            case 0:
            case 3:
                GameCanvas.setTileArea(posX - 1, posY - 96 + 2, 3, 1, (byte) -127);
                return;
            case 1:
                GameCanvas.setTileArea(posX - 1, posY - 96 + 2, 3, 1, (byte) -4);
                break;
            default:
                break;
        }
    }

    private void updateHazard() {
        markTiles();
        if (findRow(animation, hazardAnimations) == 3) {
            updateCollision();
            if (overlapsCollision(player)) {
                player.onCollide(this, 29, 110);
            }
        }
    }

    private void checkTrigger() {
        if (player.isWithin(bounds) && player.isAlive() && player.canInteract()) {
            startEvent();
        }
    }

    final void startEvent() {
        GameCanvas.stageIndex = GameCanvas.findStageIndex(objectIndex);
        GameCanvas.stageOwner = objectIndex;
        GameCanvas.stageStep = 0;
        GameCanvas.loadStage();
        activation = 4;
        clearFlag(-2147483644);
    }

    private void updateViewpoint() {
        int shakeX = 0;
        int shakeY = 0;
        if (animation == 5) {
            if (GameCanvas.frameCounter % 2 > 0) {
                shakeX = 6;
            } else {
                shakeX = -6;
            }
        } else if (animation == 6) {
            if (GameCanvas.frameCounter % 2 > 0) {
                shakeY = 6;
            } else {
                shakeY = -6;
            }
        }
        switch (animation) {
            case 0:
            case 7:
                Game.cameraFollow = true;
                cameraSlide = 0;
                break;
            case 1: {
                Game.cameraFollow = false;
                cameraSlide = 0;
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
                cameraSlide--;
                if (cameraSlide < 0) {
                    cameraSlide = 0;
                }
                break;
            case 3:
                cameraSlide++;
                if (cameraSlide > 26) {
                    cameraSlide = 26;
                }
                break;
            case 4:
            case 5:
            case 6:
                cameraSlide = 26;
                break;
            default:
                break;
        }
        GameCanvas.focusX = posX + shakeX;
        GameCanvas.focusY = posY + shakeY;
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
                int swingX = 80 * hitPoints / 200 * GameCanvas.sinDegrees(10 * timer, true) >> 8;
                if (data[0] == 1) {
                    int nextX = 80 * hitPoints / 200 * GameCanvas.sinDegrees(10 * (timer + 1), true) >> 8;
                    // lose amplitude each time the swing passes the centre
                    if (nextX * swingX <= 0) {
                        hitPoints--;
                    }
                    if (hitPoints <= 0) {
                        swingX = 0;
                        toggleSwing();
                    }
                }
                int swingY = GameCanvas.integerSqrt(40000 - swingX * swingX);
                setPosition(anchorX + swingX, anchorY - 200 + swingY);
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
        switch (status) {
            case 0:
                status = 1;
                hitPoints = 200;
                return;
            case 1:
                status = 0;
                setPosition(anchorX, anchorY);
                velocityX = 0;
                accelerationY = 0;
                velocityY = 0;
                accelerationX = 0;
                break;
            default:
                break;
        }
    }

    private void updateLift() {
        GameCanvas.setTileArea(posX - 16, posY, 1, 1, (byte) -125);
        switch (status) {
            case 0:
                GameCanvas.setTileArea(posX - 16, posY, 1, 1, (byte) -125);
                if (overlapsSprite(player) && player.posX > worldBox[0]
                        && player.posX < worldBox[2]) {
                    changeAnimation(1);
                    status = 1;
                    timer = 0;
                    return;
                }
                break;
            case 1:
                if (overlapsSprite(player) && player.posX > worldBox[0]
                        && player.posX < worldBox[2]) {
                    timer++;
                    if (timer > 12) {
                        changeAnimation(2);
                        nextAnimation = 3;
                        status = 3;
                        int left = posX - 16;
                        int destX = left - left % 32;
                        destX += 64;
                        boolean above = player.posY <= posY;
                        player.timer = 0;
                        int destY = player.posY;
                        if (above) {
                            int top = posY - posY % 32;
                            player.changeAnimation(82);
                            destY = top - (player.frameBox[1] - 4);
                        }
                        player.changeAnimation(148);
                        player.setPosition(destX, destY);
                        player.nextAnimation = 149;
                        return;
                    }
                    break;
                }
                changeAnimation(0);
                status = 0;
                timer = 0;
                return;
            case 3:
                GameCanvas.setTileArea(posX - 16, posY, 1, 1, (byte) -3);
                break;
            default:
                break;
        }
    }

    /**
     * Runs at speed 3600 toward the player. Returns true and stops once within 18 pixels or after
     * passing the player, which is when fixedX points away from the offset. scratchValues[0] is cleared on
     * return.
     */
    private boolean chasePlayer() {
        if (player.posX > posX) {
            velocityX = 3600;
        } else {
            velocityX = -3600;
        }
        changeAnimation(2);
        if (Math.abs(player.posX - posX) >= 18 && velocityX * (player.posX - posX) > 0) {
            return false;
        }
        velocityX = 0;
        scratchValues[0] = 0;
        return true;
    }

    private void updateBoss() {
        if (data[0] == -1) {
            return;
        }
        if (hitPoints <= 0 && status != 4) {
            setStatus(4);
        }
        switch (status) {
            case 0:
                setStatus(1);
                break;
            case 1:
                if (scratchValues[0] != 0) {
                    if (chasePlayer()) {
                        changeAnimation(7);
                        nextAnimation = 8;
                    }
                    break;
                }
                if (animation == 8) {
                    setStatus(2);
                }
                break;
            case 2: {
                timer++;
                if (Math.abs(player.posX - posX) >= 320) {
                    scratchValues[0] = 1;
                }
                if (scratchValues[0] != 0) {
                    if (chasePlayer()) {
                        changeAnimation(7);
                        nextAnimation = 8;
                    }
                } else if (animation == 8 && scratchValues[1] == 1) {
                    setStatus(3);
                }
                for (int i = 0; i < 3; i++) {
                    // launch the linked shots one after another
                    if (data[i] != -1 && timer == 24 * (i + 1)) {
                        Creature shot = objects[data[i]];
                        shot.setPosition(posX, posY);
                        shot.targetX = player.posX;
                        shot.targetY = player.posY;
                        shot.setStatus(1);
                        if (i == 2) {
                            scratchValues[1] = 1;
                        }
                    }
                    if (scratchValues[1] != 1) {
                        GameCanvas.addEffect(18, 7, 14, timer % 24, player.posX - GameCanvas.cameraLeft,
                                player.posY - GameCanvas.cameraTop + 8 - 15, 0, 1, 2);
                    }
                }
                break;
            }
            case 3:
                timer++;
                if (timer > 50) {
                    setStatus(0);
                }
                break;
            case 4:
                timer++;
                if (animationDone) {
                    effectCounter = 0;
                    acted = true;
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
            GameCanvas.addEffect(6, 586, 125, 100, hitPoints * 100 / 110, 1, 1, 1);
        }
    }

    private void updateFlyer() {
        advanceFrame();
        update: {
            switch (status) {
                case 1:
                    if (animationDone) {
                        setStatus(2);
                    }
                    break update;
                case 2:
                    break;
                case 3:
                    timer++;
                    if (timer > 5) {
                        setStatus(0);
                    }
                    break update;
                case 4:
                    if (Math.abs(this.posX - targetX) < 5 && Math.abs(this.posY - targetY) < 5
                            || velocityX * (targetX - this.posX) < 0 || velocityY * (targetY - this.posY) < 0) {
                        setPosition(targetX, targetY);
                        if (this.posX >= GameCanvas.cameraLeft - 32 && this.posX <= GameCanvas.cameraLeft + 640 + 32
                                && this.posY >= GameCanvas.cameraTop && this.posY <= GameCanvas.cameraTop + 352) {
                            setStatus(3);
                            break;
                        }
                        setStatus(0);
                    }
                    break;
                default:
                    break update;
            }
            // trail: four slots of (age, x, y); the oldest slot takes the current position
            int slot = 0;
            for (int i = 1; i < 4; i++) {
                if (scratchValues[i * 3] > scratchValues[slot * 3]) {
                    slot = i;
                }
            }
            scratchValues[slot * 3] = -1;
            scratchValues[slot * 3 + 1] = this.posX;
            scratchValues[slot * 3 + 2] = this.posY;
            for (int i = 0; i < 4; i++) {
                if (scratchValues[i * 3] < 4) {
                    if (scratchValues[i * 3] != -1) {
                        GameCanvas.addEffect(18, 7, 1, scratchValues[i * 3], scratchValues[i * 3 + 1] - GameCanvas.cameraLeft,
                                scratchValues[i * 3 + 2] - GameCanvas.cameraTop + 8, 0, 1, 2);
                    }
                    scratchValues[i * 3]++;
                }
            }
            if (velocityX != 0 && (tileAhead(frameBox[2] + 1, (frameBox[1] + frameBox[3]) / 2, true) & ~0x3f) != 0) {
                setStatus(3);
            } else if ((tileAhead(frameBox[2] + 1, frameBox[1], true) & ~0x3f) != 0) {
                setStatus(3);
            } else if ((tileAhead(frameBox[2] + 1, frameBox[3], true) & ~0x3f) != 0) {
                setStatus(3);
            }
            if (velocityY > 0 && (tileAhead(0, frameBox[3] + 1, true) & ~0x3f) != 0) {
                setStatus(3);
            } else if (velocityY < 0 && (tileAhead(0, frameBox[1] - 2, true) & ~0x3f) != 0) {
                setStatus(3);
            }
            if (objects[data[0]] == player) {
                for (int i = 0; i < activeCount; i++) {
                    Creature other;
                    if ((other = activeObjects[i]).overlapsSprite(this)) {
                        if (other.type == 101) {
                            setStatus(3);
                        } else if (other.type == 7 && other.isAlive()) {
                            setStatus(3);
                        }
                    }
                }
            }
            int oldX = this.posX;
            int oldY = this.posY;
            moveAndCollide();
            if (data[0] != -1 && objects[data[0]].type == 101) {
                // weave sideways along the way to the target
                int range = targetY - scratchValues[13];
                int travelled = this.posY - scratchValues[13];
                int angle = travelled * 360 / range;
                int wave = scratchValues[14] * (GameCanvas.sinDegrees(angle, true) * scratchValues[15] >> 8);
                setPosition(this.posX + wave, this.posY);
                changeAnimation(directionAnim(this.posX - oldX, this.posY - oldY));
                if (this.posX - oldX > 0) {
                    facingLeft = false;
                } else if (this.posX - oldX < 0) {
                    facingLeft = true;
                }
            }
        }
        if ((status == 1 || status == 2) && objects[data[0]].type == 101) {
            GameCanvas.addEffect(18, 7, 15, GameCanvas.frameCounter % 2, targetX - GameCanvas.cameraLeft,
                    targetY - GameCanvas.cameraTop + 8 - 15, 0, 1, 2);
        }
    }

    private int directionAnim(int dx, int dy) {
        if (dy == 0) {
            return animation;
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

    final void startPath(int pathSlot) {
        captured = false;
        pathId = -1;
        pathNode = -1;
        pathEnded = false;
        pathStarted = false;
        nodeAction = -1;
        if (data[pathSlot] != -1) {
            pathId = data[pathSlot];
            pathNode = 0;
            loadNode(pathNode);
            pathEnded = false;
        }
    }

    // a path node is 8 bytes: x and y as shorts, then action, wait, -, param
    final void loadNode(int node) {
        byte[] nodes = GameCanvas.levelData[pathId];
        int nodeOffset = node << 3;
        int next;
        if ((next = nextNode()) != -1) {
            int nextOffset = next << 3;
            targetX = (short) (nodes[nextOffset] << 8 | nodes[nextOffset + 1] & 0xff);
            targetY = (short) (nodes[nextOffset + 2] << 8 | nodes[nextOffset + 3] & 0xff);
        }
        nodeAction = (short) (nodes[nodeOffset + 4] & 0xff);
        nodeTicks = (short) (nodes[nodeOffset + 5] & 0xff);
        targetIndex = nodes[nodeOffset + 7];
    }

    final boolean reachedTarget(int range) {
        if (velocityX * (targetX - posX) < 0) {
            return true;
        }
        if (velocityY * (targetY - posY) < 0) {
            return true;
        }
        if (isNear(targetX, targetY, range)) {
            return true;
        }
        return false;
    }

    final void followPath() {
        if (captured) {
            return;
        }
        if (pathId != -1) {
            if (!pathStarted) {
                int current = pathId;
                if (isNear((short) (GameCanvas.levelData[current][0] << 8 | GameCanvas.levelData[current][1] & 0xff),
                        (short) (GameCanvas.levelData[current][2] << 8 | GameCanvas.levelData[current][3] & 0xff), 6)) {
                    setPosition((short) (GameCanvas.levelData[pathId][pathNode << 8] << 8 | GameCanvas.levelData[pathId][(pathNode << 8) + 1] & 0xff),
                            (short) (GameCanvas.levelData[pathId][(pathNode << 8) + 2] << 8 | GameCanvas.levelData[pathId][(pathNode << 8) + 3] & 0xff));
                    applyNodeAction();
                    pathStarted = true;
                }
                return;
            }
            boolean arrived = nodeTicks == 0 && !pathEnded ? reachedTarget(6) : false;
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
                if (nodeTicks != 0 && nodeTicks > 0) {
                    nodeTicks--;
                }
            }
        }
    }

    void applyNodeAction() {
        switch (nodeAction) {
            case 11:
                velocityX = targetX - posX << 8;
                break;
            case 31:
                facingLeft = posX > targetX;
                changeAnimation(2);
                velocityX = facingLeft ? -512 : 512;
                return;
            case 33:
                facingLeft = posX > targetX;
                changeAnimation(0);
                velocityX = facingLeft ? -1024 : 1024;
                return;
            case 34:
                changeAnimation(1);
                velocityX = 0;
                return;
            case 37:
                changeAnimation(3);
                velocityX = 0;
                return;
            default:
                break;
        }
    }

    final int nextNode() {
        byte[] nodes = GameCanvas.levelData[pathId];
        int next;
        if ((next = pathNode + 1) >= nodes.length / 8) {
            if (nodes[next << 3] == -1) {
                pathEnded = true;
                return -1;
            }
            return nodes[next << 3];
        }
        return next;
    }

    final boolean isNear(int x, int y, int range) {
        if (GameCanvas.distance(posX - x, posY - y) <= range << 1) {
            return true;
        }
        return false;
    }
    // Snaps the position to the anchor point of animIdx when it is within 6 of it.
    // The anchor table stores each coordinate as two bytes, high byte first.
    final void snapToPathStart() {
        if (pathId != -1 && isNear((short) ((GameCanvas.levelData[pathId][0] << 8) | (GameCanvas.levelData[pathId][1] & 255)), (short) ((GameCanvas.levelData[pathId][2] << 8) | (GameCanvas.levelData[pathId][3] & 255)), 6)) {
            posX = (short) ((GameCanvas.levelData[pathId][0] << 8) | (GameCanvas.levelData[pathId][1] & 255));
            posY = (short) ((GameCanvas.levelData[pathId][2] << 8) | (GameCanvas.levelData[pathId][3] & 255));
        }
    }

    // For type 25, switches to animation 6, 7 or 8 by the current animation. Runs once until acted is cleared.
    final void startSpinLeft() {
        if (acted) {
            return;
        }
        acted = true;
        if (type == 25) {
            // animation 0 to 5 fold into pairs 0/3, 1/4 and 2/5, giving animations 6 to 8 and
            // nextAnimation 12 to 14. Other values only set acted.
            if (animation == 0 || animation == 3) {
                changeAnimation(6);
                nextAnimation = 12;
                return;
            } else if (animation == 1 || animation == 4) {
                changeAnimation(7);
                nextAnimation = 13;
                return;
            } else if (animation == 2 || animation == 5) {
                changeAnimation(8);
                nextAnimation = 14;
                return;
            } else {
                return;
            }
        }
    }

    // For type 25, switches to animation 9, 10 or 11 by the current animation. Runs once until acted is cleared.
    final void startSpinRight() {
        if (acted) {
            return;
        }
        acted = true;
        if (type == 25) {
            if (animation == 3 || animation == 0) {
                changeAnimation(9);
                nextAnimation = 12;
                return;
            } else if (animation == 4 || animation == 1) {
                changeAnimation(10);
                nextAnimation = 13;
                return;
            } else if (animation == 5 || animation == 2) {
                changeAnimation(11);
                nextAnimation = 14;
                return;
            } else {
                return;
            }
        }
    }

    // Per-frame update: expires after params[2] ticks, releases GameCanvas.promptOwner when off screen,
    // and in state 0 checks the key mapped from animation (params[0] selects single press or repeated presses).
    private void updateKeyPrompt() {
        this.timer++;
        if (data[2] != -1 && this.timer > data[2]) {
            disable();
        } else if (!isOnScreen(GameCanvas.cameraLeft, GameCanvas.cameraTop)) {
            // Off screen, the shared promptOwner is released only if this sprite holds it.
            if (GameCanvas.promptOwner == this.objectIndex) {
                GameCanvas.promptOwner = -1;
            }
        } else {
            int mask = 0;
            int keyIndex = -1;
            switch (this.status) {
                case 0:
                    if (!GameCanvas.isKeyDown(19) && !GameCanvas.isKeyDown(18)) {
                        if (this.animation != 14 && this.animation != 44) {
                            int kind;
                            if ((kind = data[0]) > 0) {
                                if (player.animation == 137) {
                                    player.changeAnimation(57);
                                }
                                // Claims the shared promptOwner. Only its return to -1 within this
                                // call triggers the completion below.
                                GameCanvas.promptOwner = this.objectIndex;
                                // By default, animation 2 to 13 map to keys 6 to 17 and 23 to 33
                                // to keys 6 to 16; the listed cases override this.
                                switch (this.animation) {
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
                                        if (this.animation >= 2 && this.animation <= 13) {
                                            keyIndex = 6 + (this.animation - 2);
                                        } else if (this.animation >= 23 && this.animation <= 33) {
                                            keyIndex = 6 + (this.animation - 23);
                                        } else {
                                            keyIndex = -1;
                                        }
                                        break;
                                }
                                mask = 1 << keyIndex;
                                if (kind == 1) {
                                    if (GameCanvas.isKeyDown(keyIndex) && (0 & (~mask)) == 0) {
                                        GameCanvas.promptOwner = -1;
                                    } else {
                                        GameCanvas.discardKeys();
                                    }
                                } else if (kind == 2) {
                                    if (!GameCanvas.isKeyDown(keyIndex) || (0 & (~mask)) != 0) {
                                        if (this.hitPoints > 0) {
                                            this.hitPoints--;
                                        }
                                        GameCanvas.discardKeys();
                                    } else {
                                        this.hitPoints += 5;
                                        if (this.hitPoints > 20) {
                                            this.hitPoints = -1;
                                            GameCanvas.promptOwner = -1;
                                        }
                                    }
                                    GameCanvas.addEffect(6, this.posX - GameCanvas.cameraLeft, this.posY - GameCanvas.cameraTop, 20, this.hitPoints, 0, 1, 1);
                                }
                                // animation 14 is excluded by the test above, so completion runs
                                // once.
                                if (GameCanvas.promptOwner == -1) {
                                    changeAnimation(14);
                                    setStatus(1);
                                    this.acted = true;
                                }
                                return;
                            } else if (this.animation >= 2 && this.animation <= 13
                                    && (GameCanvas.isKeyDown(6 + (this.animation - 2))
                                    || (this.animation == 7 && GameCanvas.isKeyDown(5))
                                    || (this.animation == 4 && GameCanvas.isKeyDown(1))
                                    || (this.animation == 6 && GameCanvas.isKeyDown(3))
                                    || (this.animation == 8 && GameCanvas.isKeyDown(4))
                                    || (this.animation == 10 && GameCanvas.isKeyDown(2)))) {
                                changeAnimation(14);
                                setStatus(1);
                                this.acted = true;
                            }
                        } else {
                            // In animation 14 or 44, a sprite still holding promptOwner sends event 1
                            // and releases it.
                            if (GameCanvas.promptOwner == this.objectIndex) {
                                setStatus(1);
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
    // Sets traceEndX/traceEndY to where the sweep stopped and sweepHitIndex to the objectIndex of a hit sprite, or -1.
    final void sweepTo(int fromX, int fromY, int toX, int toY) {
        boolean byPlayer = type == 5;
        int dx = 0;
        int dy = 0;
        int lastTileX = -1;
        int lastTileY = -1;
        sweepHitIndex = -1;
        int steps;
        // Precedence makes this (max / 2) >> 8, which is one sample per 2 pixels of the longer
        // axis in 8.8 fixed point. From x 0 to 64 pixels (16384), that gives 32 steps of 512, or 2
        // pixels each. Under 2 pixels of travel, steps is 0: no test runs and traceEndX/traceEndY end at the
        // start point.
        if ((steps = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) / 2 >> 8) > 0) {
            dx = (toX - fromX) / steps;
            dy = (toY - fromY) / steps;
        }
        traceEndX = toX;
        traceEndY = toY;
        for (int i = 0; i < steps; i++) {
            int tileX = (fromX >> 8) / 32;
            int tileY = (fromY >> 8) / 32;
            if (tileX != lastTileX || tileY != lastTileY) {
                if (byPlayer) {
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
                    if (type == 83) {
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
                lastTileX = tileX;
                lastTileY = tileY;
            }
            if (byPlayer) {
                if (hitsSprite(fromX, fromY)) {
                    break;
                }
            } else {
                Game player;
                // A player with layer 1 is never hit by the sweep.
                if (((Creature) (player = Creature.player)).layer != 1) {
                    int playerX = player.fixedX;
                    int playerY = player.fixedY;
                    // In animation 195 the player's box is shifted by signedByDirection(14)
                    // pixels; << 8 brings that into fixed point.
                    if (player.animation == 195) {
                        playerX += player.signedByDirection(14) << 8;
                    }
                    // Facing left mirrors the box about fixedX, so the x range runs from -frameBox[2]
                    // to -frameBox[0]. Since + binds before <<, the bottom is frameBox[3] + 1, one pixel
                    // lower, and both ends are inclusive.
                    if (((player.facingLeft)
                            ? (fromX >= playerX - (player.frameBox[2] << 8)
                            && fromX <= playerX - (player.frameBox[0] << 8))
                            : (fromX >= playerX + (player.frameBox[0] << 8)
                            && fromX <= playerX + (player.frameBox[2] << 8)))
                            && fromY >= playerY + (player.frameBox[1] << 8)
                            && fromY <= playerY + (player.frameBox[3] + 1 << 8)) {
                        sweepHitIndex = player.objectIndex;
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
        traceEndX = fromX;
        traceEndY = fromY;
    }

    // Tests whether the fixed-point position (x, y) lies in the hit box of a blocking sprite.
    // Returns true and sets sweepHitIndex (objectIndex) on a hit; which sprite types block depends on this sprite's type.
    private boolean hitsSprite(int x, int y) {
        boolean byPlayer = type == 5;
        for (int i = 0; i < activeCount; i++) {
            Creature s = activeObjects[i];
            // Types 67 and 91 block every sweeper. The other listed types block only a type 5
            // sweeper, type 7 only with sequenceId -1 and type 77 only in state 0. The first match in
            // array order wins.
            if (((byPlayer && ((s.type == 7 && s.sequenceId == -1) || s.type == 67 || s.type == 52 || s.type == 53 || s.type == 71 || (s.type == 77 && s.status == 0) || s.type == 83 || s.type == 101) || s.type == 67 || s.type == 91)
                    && ((s.facingLeft)
                    ? (x >= s.fixedX - (s.frameBox[2] << 8)
                    && x <= s.fixedX - (s.frameBox[0] << 8))
                    : (x >= s.fixedX + (s.frameBox[0] << 8)
                    && x <= s.fixedX + (s.frameBox[2] << 8))))
                    && y >= s.fixedY + (s.frameBox[1] << 8)
                    && y <= s.fixedY + (s.frameBox[3] + 1 << 8)) {
                sweepHitIndex = s.objectIndex;
                return true;
            }
        }
        return false;
    }

    // Reacts to an event sent by another sprite through notifyNearby.
    // Event 1 finishes type 3 in animation 6; event 49 makes type 10 take (x, y) as its target when the line to it is clear.
    void onEvent(int event, int x, int y, int senderIndex) {
        switch (event) {
            case 1:
                if (this.type == 3 && this.animation == 6) {
                    finishSequence();
                    return;
                }
                return;
            case 49:
                if (this.type == 10) {
                    // Type 10 ignores the event while scratchValues[0] is nonzero and it is close to
                    // the player.
                    if (this.scratchValues[0] != 0 && isClose(player)) {
                        return;
                    }
                    // The line starts halfway down the hit box; senderIndex is the sender's objectIndex.
                    if (traceLine(this.posX, this.posY + ((this.frameBox[1] + this.frameBox[3]) / 2), x, y, 100) == 0) {
                        this.scratchValues[1] = senderIndex;
                        this.targetX = x;
                        this.targetY = y;
                        setStatus(4);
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
    // Event 1 goes to type 7 and to type 3 in animation 6, and also sets acted on matching type 45 sprites;
    // event 49 goes to type 7 and type 10; event 60 goes to type 7 only.
    public final void notifyNearby(int event, int arg) {
        for (int i = 0; i < activeCount; i++) {
            Creature s;
            if ((s = activeObjects[i]) != this) {
                switch (event) {
                    case 1:
                        if (((s.type == 7 && ((Creature2) s).phase != 3) || (s.type == 3 && s.animation == 6)) && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.onEvent(event, this.posX, this.posY, this.objectIndex);
                        }
                        if (s.type == 45 && findRow(s.animation, frameTable) == 0 && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.acted = true;
                        }
                        break;
                    case 49:
                        if (((s.type == 7 && ((Creature2) s).phase != 3) || s.type == 10) && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.onEvent(event, this.posX, this.posY, this.objectIndex);
                            break;
                        }
                        break;
                    case 60:
                        if (s.type == 7 && ((Creature2) s).phase != 3 && rectsOverlap(GameCanvas.cameraBounds, s.bounds)) {
                            s.onEvent(event, this.posX, this.posY, this.objectIndex);
                            break;
                        }
                        break;
                }
            }
        }
    }

    // Snaps to the tile, stores the current position as home, reinitialises the state
    // and, for animation 19 to 22, sets layer to -30.
    private void resetBlock() {
        snapToTile();
        this.anchorX = this.posX;
        this.anchorY = this.posY;
        setupState();
        this.palette = this.data[2] - 1;
        if (this.animation == 19 || this.animation == 20 || this.animation == 21 || this.animation == 22) {
            this.layer = -30;
            return;
        }
        return;
    }

    // Sets the size code (low byte of hitPoints) and flags from animation, marks the occupied tiles as solid
    // when params[0] is 1, and starts the state's event.
    private void setupState() {
        if (this.acted) {
            return;
        }
        // The low byte becomes the size code 1 to 4 read by clearBlockTiles and isBlockingPlayer. Bit
        // 8 (256), set for animation 7 and 8, is the flag checkLedgeAhead tests with (hitPoints &
        // 0xF00) == 0x100.
        this.hitPoints = 0;
        switch (this.animation) {
            case 1:
            case 2:
            case 8:
                this.hitPoints |= 2;
                break;
            case 12:
                this.hitPoints |= 3;
                break;
            case 20:
                this.hitPoints |= 4;
                break;
            default:
                this.hitPoints |= 1;
                break;
        }
        switch (this.animation) {
            case 7:
            case 8:
                this.hitPoints |= 256;
                break;
        }
        this.effectCounter = 0;
        this.collidesWithTiles = true;
        if (this.data[1] > -1) {
            this.collidesWithTiles = false;
            this.posX = this.anchorX;
            this.posY = this.anchorY;
            startPath(1);
            GameCanvas.setTileArea((this.posX - 32) + 1, (this.posY - 64) + 1, 2, 2, (byte) 64);
            setStatus(7);
            return;
        }
        // These fill sizes must stay in step with clearBlockTiles, which clears the same areas with 0.
        if (this.data[0] == 1) {
            if ((this.hitPoints & 255) == 3) {
                GameCanvas.setTileArea((this.posX - 32) + 1, (this.posY - 96) + 1, 3, 2, (byte) 64);
            } else if ((this.hitPoints & 255) == 4) {
                GameCanvas.setTileArea((this.posX - 64) + 1, (this.posY - 96) + 1, 3, 4, (byte) 64);
            } else {
                GameCanvas.setTileArea((this.posX - 32) + 1, (this.posY - 64) + 1, 2, 2, (byte) 64);
            }
        }
        if (this.status == 2) {
            setStatus(3);
        } else {
            setStatus(0);
        }
    }

    // Clears the tiles this sprite occupies, sized by the low byte of hitPoints.
    private void clearBlockTiles() {
        if ((this.hitPoints & 255) == 3) {
            GameCanvas.setTileArea((this.posX - 32) + 1, (this.posY - 96) + 1, 3, 2, (byte) 0);
            return;
        }
        if ((this.hitPoints & 255) == 4) {
            GameCanvas.setTileArea((this.posX - 64) + 1, (this.posY - 96) + 1, 3, 4, (byte) 0);
        } else {
            GameCanvas.setTileArea((this.posX - 32) + 1, (this.posY - 64) + 1, 2, 2, (byte) 0);
        }
    }

    // Checks whether moving in direction dir (+1 right, -1 left) is blocked by a ledge, a wall
    // or a type 50/51 sprite. Probes ahead of the feet at hitBox[3]+2.
    final boolean checkLedgeAhead(int dir, int slope) {
        boolean blocked = false;
        int probeWidth = 0;
        // Outside state 8 the slope argument is replaced from animation; a slope of 0 makes the
        // method return false.
        if (this.status != 8) {
            int stateSlope = 0;
            if (this.animation == 13 || this.animation == 17 || this.animation == 15) {
                stateSlope = 1;
            } else if (this.animation == 14 || this.animation == 18 || this.animation == 16) {
                stateSlope = -1;
            }
            slope = stateSlope;
        }
        // probeWidth / 2 is the probe distance past the leading edge. It is 33 when slope matches dir,
        // 2 or 1 against it, and 0 when dir is neither 1 nor -1.
        if (dir == 1) {
            if (slope == 1) {
                probeWidth = 66;
            } else if (slope == -1) {
                probeWidth = 4;
            }
        } else if (dir == -1) {
            if (slope == 1) {
                probeWidth = 2;
            } else if (slope == -1) {
                probeWidth = 66;
            }
        }
        if (slope == 1) {
            if (tileAhead(this.hitBox[2] + (probeWidth / 2), this.hitBox[3] + 2, true) == 0 && dir == 1) {
                blocked = true;
            } else if ((tileAhead(this.hitBox[2] + (probeWidth / 2), this.hitBox[3] + 32 + 2, true) & (~63)) == 0 && dir == 1 && (this.hitPoints & (15 << 8)) == (1 << 8)) {
                blocked = true;
            } else if ((tileAhead(this.hitBox[2] + (probeWidth / 2), -66, true) & (~63)) != 0) {
                blocked = true;
            } else {
                blocked = (tileAhead(this.hitBox[2] + (probeWidth / 2), this.hitBox[3] - 2, true) & (~63)) != 0;
            }
            if (!blocked) {
                if (probeWidth <= 32) {
                    probeWidth += 64;
                }
                for (int i = 0; i < activeCount; i++) {
                    Creature s;
                    // The point is the left pixel of the tile column after the probe. With posX +
                    // hitBox[2] = 100 and probeWidth 66, (133 / 32 + 1) << 5 = 160. Type 51 blocks
                    // only when this sprite is not above it.
                    if ((((s = activeObjects[i]).type == 51 || s.type == 50) && (s.type != 51 || this.posY >= s.posY)) && pointInRect((((this.posX + this.hitBox[2]) + (probeWidth / 2)) / 32) + 1 << 5, this.posY + this.hitBox[3] - 2, s.worldBox)) {
                        return true;
                    }
                }
            }
        } else if (slope == -1) {
            if (tileAhead(this.hitBox[0] - (probeWidth / 2), this.hitBox[3] + 2, true) == 0 && dir == -1) {
                blocked = true;
            } else if ((tileAhead(this.hitBox[0] - (probeWidth / 2), this.hitBox[3] + 32 + 2, true) & (~63)) == 0 && dir == -1 && (this.hitPoints & (15 << 8)) == (1 << 8)) {
                blocked = true;
            } else if ((tileAhead(this.hitBox[0] - (probeWidth / 2), -66, true) & (~63)) != 0) {
                blocked = true;
            } else {
                blocked = (tileAhead(this.hitBox[0] - (probeWidth / 2), this.hitBox[3] - 2, true) & (~63)) != 0;
            }
            if (!blocked) {
                if (probeWidth <= 32) {
                    probeWidth += 64;
                }
                for (int i2 = 0; i2 < activeCount; i2++) {
                    Creature s2;
                    if ((((s2 = activeObjects[i2]).type == 50 || s2.type == 51) && false) || (((s2.type == 51 || s2.type == 50) && (s2.type != 51 || this.posY >= s2.posY)) && pointInRect((((this.posX + this.hitBox[0]) - (probeWidth / 2)) / 32) << 5, this.posY + this.hitBox[3] - 2, s2.worldBox))) {
                        return true;
                    }
                }
            }
        }
        return blocked;
    }

    // Returns true when this sprite is at the player's height, within 64 horizontally, in front of the player,
    // and its animation allows it (for 7 and 8 only when tileAhead(0, 65) is solid).
    final boolean isLevelWithPlayer() {
        if (this.posY <= player.posY && this.posY + 32 + 1 > player.posY && Math.abs(this.posX - player.posX) < 64) {
            if ((!player.facingLeft && this.posX > player.posX) || (player.facingLeft && this.posX < player.posX)) {
                if (this.animation != 0 && this.animation != 1 && this.animation != 12) {
                    if (this.animation != 7 && this.animation != 8) {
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
        int blockHeight;
        if ((this.hitPoints & 255) == 4) {
            blockHeight = 96;
        } else {
            blockHeight = 64;
        }
        // Mode 0 applies only to animation 2 and 20; other modes apply to every animation.
        if (mode != 0 || this.animation == 2 || this.animation == 20) {
            // The player is on top when its posY is exactly blockHeight or blockHeight + 1 above this posY
            // and within 32 in x.
            if ((posY - player.posY - blockHeight == 0 || posY - player.posY - blockHeight == 1)
                    && Math.abs(posX - player.posX) < 32) {
                return true;
            }
            // Side contact counts only in player animation 46, 47, 48 or -29, with overlapping
            // heights and within 16 pixels of the near edge.
            if (player.posY + player.frameBox[3] > this.posY + this.hitBox[1]
                    && player.posY + player.frameBox[1] < this.posY + this.hitBox[3]
                    && (player.animation == 48 || player.animation == 47 || player.animation == 46 || player.animation == -29)) {
                if ((!player.facingLeft && Math.abs((this.posX - 32) - (player.posX + player.frameBox[2])) < 16)
                        || (player.facingLeft && Math.abs((player.posX - player.frameBox[2]) - (this.posX + 32)) < 16)) {
                    return true;
                }
            }
            if (mode == 0) {
                return false;
            }
            if (mode <= 1) {
                return false;
            }
            if (!player.facingLeft && this.posY <= player.posY && this.posY + 32 + 1 > player.posY && Math.abs((this.posX - 32) - (player.posX + player.frameBox[2])) < 16) {
                return true;
            }
            if (player.facingLeft && this.posY <= player.posY && this.posY + 32 + 1 > player.posY && Math.abs((player.posX - player.frameBox[2]) - (this.posX + 32)) < 16) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Snaps to the tile and returns true when animation is not 7 or 8, velocityY is 0 and both tiles
    // under the feet are neither type 6 nor 64 or above.
    private boolean tryStandStill() {
        if (this.animation == 7 || this.animation == 8) {
            return false;
        }
        int lx = this.hitBox[0] + 1;
        int ly = this.hitBox[3] + 1;
        // Tile 6 under either lower corner, or a nonzero velocityY, prevents standing.
        if (tileAhead(lx, ly, true) == 6) {
            return false;
        }
        int farX = this.hitBox[2] - 1;
        int farY = this.hitBox[3] + 1;
        if (tileAhead(farX, farY, true) == 6 || this.velocityY != 0) {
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
        snapToTile();
        return true;
    }
  static int heldVariant() {
    int result = -1;
    if (player.powerUps[3][3] >= 0) {
      result = Creature.objects[player.powerUps[3][3]].statusTimer;
    }
    return result;
  }

  final void updateThrowable() {
    this.refreshHitbox();
    switch (this.status) {
      case -1:
        if (this.timer > 0) {
          --this.timer;
          this.setPosition(this.posX, this.posY - this.timer);
          if (this.timer == 0) {
            this.setStatus(0);
          }
        }
        break;
      case 0:
      case 3:
        if (this.overlapsSprite(Creature.player) || (this.timer == 0 && this.status == 0)) {
          if (this.hasFlag(-2147483640)) {
            if (this.statusTimer == 1) {
              GameCanvas.addEffect(14, 79, 0, 0, 0, 0, 34, 1);
            } else {
              GameCanvas.addEffect(14, 78, 0, 0, 0, 0, 34, 1);
            }
          }

          // objectIndex doubles as this creature's index into creatures, and -1 in powerUps[3][3]
          // means nothing is held.
          player.powerUps[3][3] = this.objectIndex;
          player.powerUps[3][0] = 1;
          GameCanvas.playSound(16);
          this.setStatus(1);
        }
        break;
      case 2:
        int groundY;
        if ((groundY = this.findNeighbour(-this.frameBox[1])) != -1 && this.removed) {
          Sprite fx = GameCanvas.sprites[12];
          int splashFrame = fx.animDuration(10);
          GameCanvas.addEffect(19, 12, 10, this.posX - GameCanvas.cameraLeft,
              groundY - GameCanvas.cameraTop + 8, 0, splashFrame, 2);
          this.removed = false;
        }
        // falls through
      case 4:
        // a wall ahead reverses and damps the horizontal speed
        if (this.velocityX != 0) {
          if ((this.tileAhead(this.frameBox[2] + 1, 0, true) & 0xFFFFFFC0) != 0) {
            this.velocityX /= -3;
          }
        }

        // floor below while falling or ceiling above while rising: bounce
        if ((this.velocityY > 0 && (this.tileAhead(0, this.frameBox[3] + 1, true) & 0xFFFFFFC0) != 0)
            || (this.velocityY < 0 && (this.tileAhead(0, this.frameBox[1] - 1, true) & 0xFFFFFFC0) != 0)) {
          if (this.status == 2 && this.velocityY > 0) {
            effectCounter = 2;

            if ((animation != 7) && (animation != 8)) {
              GameCanvas.playSound(12);
            }
          }
          this.velocityY /= -4;
          this.velocityX /= 3;
        }

        if (this.velocityX <= 256 && this.velocityX >= -256 && this.velocityY <= 256 && this.velocityY >= -256) {
          this.velocityX = this.velocityY = this.accelerationY = 0;
          this.settleMid();
          if (this.status == 2) {
            Creature.player.powerUps[3][3] = this.objectIndex;
            this.setStatus(3);
            this.notifyNearby(49, 2);
          }
        }
        break;
      default:
        break;
    }

    this.moveAndCollide();
  }

  final boolean releaseHeld() {
    if (player.powerUps[3][3] == -1) {
      return false;
    }
    this.launchHeld();
    Creature held = Creature.objects[player.powerUps[3][3]];
    if ((held.tileAhead(0, 0, true) & 0xFFFFFFC0) == 0) {
      held.setStatus(2);
      int anim = 1;
      switch (held.statusTimer) {
        case 1:
          anim = 8;
          break;
        default:
          break;
      }
      held.changeAnimation(anim);
      player.powerUps[3][3] = -1;
    } else {
      this.setStatus(3);
    }

    return true;
  }

  static boolean placeHeldAt(int x, int y) {
    Creature held = Creature.objects[player.powerUps[3][3]];
    if ((GameCanvas.getTileType(x, y) & 0xFFFFFFC0) == 0) {
      held.anchorX = x;
      held.anchorY = y;
      held.facingLeft = player.facingLeft;
      held.setStatus(4);

      return true;
    }
    return false;
  }

  /**
   * Same precondition as placeHeldAt. The launch speed is 8 times the sine of the player's
   * tileIndex, and anchorY 512 sets gravity for the fall.
   */
  final void launchHeld() {
    Creature held;
    (held = Creature.objects[player.powerUps[3][3]]).setPosition(held.anchorX, held.anchorY);
    held.velocityX = 8 * this.signedByDirection(GameCanvas.sinDegrees(player.throwAngle, false));
    held.velocityY = 8 * GameCanvas.sinDegrees(player.throwAngle, true);
    held.accelerationY = 512;
  }

  // keeps the creatures standing on this one on top of it
  private void moveRiders() {
    // Walks the first loadedCount entries and skips -1. A rider other than the player whose
    // objectIndex is not above this one's sits 9 pixels above frameBox[3] while rising and 1 below while
    // falling. Every other case sits 4 above.
    for (int i = 0; i < capturedCount; ++i) {
      if (capturedIndices[i] == -1) {
        continue;
      }

      Creature rider = Creature.objects[capturedIndices[i]];
      if (rider != Creature.player && rider.objectIndex <= this.objectIndex) {
        if (this.velocityY < 0) {
          rider.setPosition(this.posX, this.posY - 9 + this.frameBox[3]);
          continue;
        }

        if (this.velocityY > 0) {
          rider.setPosition(this.posX, this.posY + 1 + this.frameBox[3]);
          continue;
        }
      }

      rider.setPosition(this.posX, this.posY - 4 + this.frameBox[3]);
    }
  }

  private void hitOverlapping(int damage) {
    this.updateCollision();
    if (this.hitBox[2] == this.hitBox[0] && this.hitBox[3] == this.hitBox[1]) {
      return;
    }
    for (int i = 0; i < activeCount; i++) {
      Creature monster = Creature.activeObjects[i];
      // Skips the creature whose objectIndex is stored in scratchValues[0].
      if (monster != this && this.overlapsCollision(monster) && this.scratchValues[0] != monster.objectIndex) {
        monster.onCollide(this, 29, damage);
      }
    }
    if (this.overlapsCollision(Creature.player)) {
      Creature.player.onCollide(this, 29, damage);
    }
  }

  private void updateScanner() {
    if (this.status == 1) {
      return;
    }
    this.effectCounter = 0;
    this.targetX = (this.targetY = -1);

    boolean playerHit = false;
    this.sweepAngle += this.sweepStep;
    // sweepAngle swings back and forth by sweepStep each tick and turns once its size passes params[0] <<
    // 4. For example, params[0] = 40 turns it past 640, which is about 40 once shifted down. It
    // can overshoot by one step before turning.
    if (Math.abs(this.sweepAngle) > Math.abs(this.data[0] << 4)) {
      this.sweepStep = -this.sweepStep;
    }
    int speedIndex;
    // The value sweepAngle >> 4 is the angle given to sinDegrees. Its bands 35 and up, 25-34, 15-24 and
    // below 15 pick animations 1-4 and speedIndex 3-0.
    if (Math.abs(this.sweepAngle >> 4) >= 35) {
      this.changeAnimation(1);
      speedIndex = 3;
    } else if (Math.abs(this.sweepAngle >> 4) >= 25 && Math.abs(this.sweepAngle >> 4) < 35) {
      this.changeAnimation(2);
      speedIndex = 2;
    } else if (Math.abs(this.sweepAngle >> 4) >= 15 && Math.abs(this.sweepAngle >> 4) < 25) {
      this.changeAnimation(3);
      speedIndex = 1;
    } else {
      this.changeAnimation(4);
      speedIndex = 0;
    }

    // The >> shift rounds toward negative infinity, so any negative sweepAngle (even -1 >> 4 = -1)
    // faces left.
    this.facingLeft = (this.sweepAngle >> 4 < 0);

    int beamEndX = (704 * GameCanvas.sinDegrees(this.sweepAngle >> 4, true) >> 8) + this.posX;
    int beamEndY = (704 * GameCanvas.sinDegrees(this.sweepAngle >> 4, false) >> 8) + this.posY;

    // offsetTable holds an (x, y) pair per speedIndex at 2i and 2i+1. Only x is mirrored, so
    // speedIndex 1 starts at (±3, +6).
    int beamX = this.posX + (this.facingLeft ? -Creature.offsetTable[speedIndex << 1] : Creature.offsetTable[speedIndex << 1]);
    int beamY = this.posY + Creature.offsetTable[(speedIndex << 1) + 1];
    // Coordinates go in with 8 fractional bits. The results come back through traceEndX, traceEndY and
    // sweepHitIndex, so they are read only after this call.
    this.sweepTo(beamX << 8,
        beamY << 8,
        beamEndX << 8,
        beamEndY << 8);

    if (sweepHitIndex == player.objectIndex && player.layer != 1) {
      playerHit = true;
    }

    this.targetX = (short) (traceEndX >> 8);
    this.targetY = (short) (traceEndY >> 8);

    // The non-short-circuit | still calls findInteractive when playerHit is already true.
    boolean hit = playerHit | (this.findInteractive(10, beamX, beamY) != -1);
    boolean trigger = hit & (GameCanvas.sceneMode != 1);
    GameCanvas.addEffect(2, 16711680, beamX, beamY, this.targetX, this.targetY, 1, 0);
    if (trigger) {
      GameCanvas.forceMeterFull();
    }
  }

  private void enterAlert() {
    this.setStatus(1);
    this.acted = true;
  }

  private void resetState() {
    this.status = 0;
    this.acted = false;
  }

  private boolean checkNeighbours() {
    Creature monster;
    boolean alert = false;
    for (int i = 0; i < activeCount; ++i) {
      boolean flag = (monster = Creature.activeObjects[i]).type == 7
          || monster.type == 10
          || monster.type == 67
          || monster.type == 8
          || monster.type == 9;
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
        if (this.animationDone) {
          this.setFlag(-2147483644);
          this.setStatus(2);
        }
        if (Creature.player.hitPoints <= 0) {
          this.setStatus(6);
        }
        break;
      case 2:
        if (Creature.player.animation == 231) {
          this.setStatus(3);
        } else if ((Creature.player.animation == 230)
            && (GameCanvas.isKeyDown(3) && !this.facingLeft || GameCanvas.isKeyDown(4) && this.facingLeft)) {
          this.facingLeft = !this.facingLeft;
        }
        if (Creature.player.hitPoints <= 0) {
          this.setStatus(6);
        }
        break;
      case 3:
        if (this.animationDone) {
          this.setStatus(4);
        }
        break;
      case 4: {
        block0: {
          if (this.velocityX != 0) {
            if ((this.tileAhead(this.frameBox[2] + 1, 0, true) & 0xFFFFFFC0) != 0) {
              this.velocityX = 0;
              this.setStatus(5);
              break block0;
            }
            if ((this.tileAhead(this.frameBox[2] + 1, this.frameBox[1], true) & 0xFFFFFFC0) != 0) {
              this.velocityX = 0;
              this.setStatus(5);
              break block0;
            }
            if ((this.tileAhead(this.frameBox[2] + 1, this.frameBox[3], true) & 0xFFFFFFC0) != 0) {
              this.velocityX = 0;
              this.setStatus(5);
              break block0;
            }
          }

          if (this.velocityY <= 0) {
            if ((this.tileAhead(this.frameBox[2], this.frameBox[1] - 1, true) & 0xFFFFFFC0) == 0) {
              if ((this.tileAhead(0, this.frameBox[1] - 1, true) & 0xFFFFFFC0) == 0) {
                if ((this.tileAhead(this.frameBox[0], this.frameBox[1] - 1, true) & 0xFFFFFFC0) != 0) {
                  this.velocityX = 0;
                  this.setStatus(5);
                }
              } else {
                this.velocityX = 0;
                this.setStatus(5);
              }
            } else {
              this.velocityX = 0;
              this.setStatus(5);
            }
          }
        }

        if (this.velocityY >= 0) {
          if ((this.tileAhead(this.frameBox[2], this.frameBox[3] + 1, true) & 0xFFFFFFC0) == 0) {
            if ((this.tileAhead(0, this.frameBox[3] + 1, true) & 0xFFFFFFC0) == 0) {
              if ((this.tileAhead(this.frameBox[0], this.frameBox[3] + 1, true) & 0xFFFFFFC0) != 0) {
                this.velocityY = this.accelerationY = 0;
                this.setStatus(6);
              }
            } else {
              this.velocityY = this.accelerationY = 0;
              this.setStatus(6);
            }
          } else {
            this.velocityY = this.accelerationY = 0;
            this.setStatus(6);
          }
        }

        int targetIndex;

        if ((targetIndex = this.findInteractive(12, 0, 0)) != -1) {
          Creature2 victim = ((Creature2) Creature.interactive[targetIndex]);
          victim.onCollide(this, 35, 100);

          this.setStatus(5);
        }
        break;
      }
      case 5:
        if ((this.tileAhead(0, this.frameBox[3] + 1, true) & 0xFFFFFFC0) == 0) {
          if ((this.tileAhead(this.frameBox[2], this.frameBox[3] + 1, true) & 0xFFFFFFC0) == 0) {
            if ((this.tileAhead(this.frameBox[0], this.frameBox[3] + 1, true) & 0xFFFFFFC0) == 0) {
              break;
            }
          }
        }
        this.velocityY = this.accelerationY = 0;
        this.setStatus(6);
        break;
      case 6:
        this.clearFlag(-2147483644);
        // gravity only while nothing is below
        if ((this.tileAhead(this.frameBox[2], this.frameBox[3] + 1, true) & 0xFFFFFFC0) != 0) {
          if ((this.tileAhead(0, this.frameBox[3] + 1, true) & 0xFFFFFFC0) != 0) {
            if ((this.tileAhead(this.frameBox[0], this.frameBox[3] + 1, true) & 0xFFFFFFC0) != 0) {
              this.accelerationY = 0;
              break;
            }
          }
        }
        this.accelerationY = 3000;
        break;
      default:
        break;
    }

    ++this.timer;
    this.moveAndCollide();
  }

  private void updateAi() {
    this.updateSightFlag();
    ++this.timer;
    switch (this.status) {
      case 0:
        if (this.overlapsSprite(Creature.player)) {
          int mid = (this.frameBox[1] + this.frameBox[3]) / 2;
          if ((this.tileAhead(0, mid, true) & 0xFFFFFFC0) == 0) {
            this.setStatus(3);
          }
        }

        if (this.scratchValues[0] != 0) {
          if (this.overlapsSprite(Creature.player)) {
            this.setStatus(3);
          } else {
            this.setStatus(1);
          }

        } else {

          for (int j = 0; j < activeCount; j++) {
            Creature monster = Creature.activeObjects[j];
            // The loop has no break, so a later match overwrites scratchValues[1] and can raise
            // event 4 again in the same tick.
            if (monster != this && monster.type == 55 && monster.statusTimer == 1 && monster.status == 3) {
              if (0 == this.traceLine(this.posX,
                  this.posY + (this.frameBox[1] + this.frameBox[3]) / 2,
                  monster.posX,
                  monster.posY, 100)) {
                this.scratchValues[1] = monster.objectIndex;
                this.targetX = monster.posX;
                this.targetY = monster.posY;

                this.setStatus(4);
              }
            }
          }

          this.clearFlag(-2147483644);
        }

        break;
      case 1:
        if (this.scratchValues[0] != 0) {
          if (this.overlapsSprite(Creature.player)) {
            this.setStatus(3);
          } else {
            this.faceToward(Creature.player);
            if (this.timer > 13) {
              if (this.isClose(Creature.player)) {
                this.setStatus(2);
              } else {
                --this.timer;
              }
            }
          }
        } else {
          this.setStatus(0);
        }
        break;
      case 2:
        int distY;
        int distX;
        int probeX;
        int probeY;
        if (this.scratchValues[0] != 0 && this.overlapsSprite(Creature.player)) {
          this.setStatus(3);
        } else if (this.scratchValues[0] != 0 && !this.isClose(Creature.player)
            && ((distY = Creature.player.posY - this.posY) > 0 ? distY : -distY) >= ((distX = Creature.player.posX - this.posX) > 0
                ? distX
                : -distX)) {
          this.setStatus(1);
        } else {
          // Probes 8 pixels past frameBox[2], at mid-height and 16 above the bottom; a solid tile at
          // either one ends the chase.
          probeX = this.frameBox[2] + 8;
          probeY = (this.frameBox[1] + this.frameBox[3]) / 2;
          if ((this.tileAhead(probeX, probeY, true) & 0xFFFFFFC0) != 0) {
            this.setStatus(0);
          } else {
            probeX = this.frameBox[2] + 8;
            probeY = this.frameBox[3] - 16;
            if ((this.tileAhead(probeX, probeY, true) & 0xFFFFFFC0) != 0) {
              this.setStatus(0);
            }
          }
        }
        break;
      case 4:
        if (this.scratchValues[0] != 0 && this.isClose(Creature.player)) {
          this.setStatus(1);
        }
        // scratchValues[1] must be a valid index in state 4; state 5 resets it to -1 only on the way
        // back to state 0.
        Creature lure = Creature.objects[this.scratchValues[1]];
        if (this.overlapsSprite(lure)) {
          if (lure.statusTimer == 1) {
            this.setStatus(5);
          } else {
            this.setStatus(0);
          }
        }
        break;
      case 5:
        if (this.animationDone) {
          if (this.scratchValues[1] != -1) {
            Creature.objects[this.scratchValues[1]].setStatus(1);
          }
          this.scratchValues[1] = -1;
          this.setStatus(0);
        }
        break;
      default:
        break;
    }

    this.moveAndCollide();
  }

  void updateSightFlag() {
    if (canAttackTarget(Creature.player)) {
      this.scratchValues[0] = 1;
    } else {
      this.scratchValues[0] = 0;
    }
  }

  private boolean isClose(Creature other) {
    return (other.posY - this.posY > 0 ? other.posY - this.posY : -(other.posY - this.posY)) <= 16;
  }

  final boolean canSee(Game target) {
    if (GameCanvas.bonusMode || GameCanvas.distance(target.posX - this.posX, target.posY - this.posY) < 10
        || (target.posY - this.posY > 0 ? target.posY - this.posY : -(target.posY - this.posY)) < 10
        || (target.posY + target.frameBox[1] - this.posY > 0 ? target.posY + target.frameBox[1] - this.posY
            : -(target.posY + target.frameBox[1] - this.posY)) < 10) {
      return false;
    }
    int angle;

    // straight below or straight above
    if ((angle = Math.abs(GameCanvas.atan2Degrees(target.posX - this.posX,
        target.posY + target.frameBox[3] - (this.posY + this.frameBox[1])) - 90)) < 15) {
      return true;
    } else {
      if ((angle = Math.abs(GameCanvas.atan2Degrees(target.posX - this.posX,
          target.posY + target.frameBox[1] - (this.posY + this.frameBox[3])) - 270)) < 15) {
        return true;
      }
      return false;
    }
  }

  final boolean canReach(boolean near, int range, Game target) {
    return near && GameCanvas.distance(this.posX - target.posX,
        this.posY + this.frameBox[1] - (target.posY + target.frameBox[1])) <= range
        && GameCanvas.distance(this.posX - target.posX,
            this.posY + this.frameBox[1] - (target.posY + target.frameBox[3])) <= range;
  }

  final boolean checkLine(boolean clear, Game target) {
    int footY = target.posY + target.frameBox[3];
    int headY = target.posY + target.frameBox[1] + 16;
    if (target.animation == -29 && GameCanvas.hasMeter()) {
      headY -= 64;
    }

    boolean result;
    if ((result = clear && (traceLine(this.posX, this.posY + this.frameBox[1], target.posX, footY, 100) == 0
        || traceLine(this.posX, this.posY + this.frameBox[1], target.posX, headY, 100) == 0)) && GameCanvas.testFlagBit(4)) {
      if (traceLine(this.posX, this.posY + this.frameBox[1], target.posX, footY, 100) == 0) {
        GameCanvas.addEffect(2, 16711680, this.posX, this.posY + this.frameBox[1], target.posX, footY, 1, 1);
      } else if (traceLine(this.posX, this.posY + this.frameBox[1], target.posX, headY, 100) == 0) {
        GameCanvas.addEffect(2, 16711680, this.posX, this.posY + this.frameBox[1], target.posX, headY, 1, 1);
      }
    }

    return result;
  }

  boolean canAttackTarget(Game target) {
    Creature self = this;
    int range = 0;
    switch (self.type) {
      case 10:
        range = 992;
        break;
      default:
        break;
    }
    boolean reachable = canReach(self.isNear(target), range, target);
    if (GameCanvas.isOverlayActive()) {
      reachable = false;
    }
    return checkLine(reachable, target);
  }

  private void updatePickup() {
    switch (this.status) {
      case -1:
        if (this.timer > 0) {
          --this.timer;
          this.setPosition(this.posX, this.posY - this.timer);
          if (this.timer == 0) {
            this.setStatus(0);
          }
        }
        break;
      case 0:
        if (!this.overlapsSprite(Creature.player) && this.timer != 0) {
          break;
        }
        GameCanvas.addEffect(14, 84, 0, 0, 0, 0, 34, 1);
        GameCanvas.playSound(16);
        // the first pickup shows a hint before it is applied
        if (GameCanvas.pickupHintShown == 0) {
          GameCanvas.pickupHintShown = 1;
          GameCanvas.noticeMode = 3;
          this.changeAnimation(1);
          this.setStatus(2);
        } else {
          this.setStatus(1);
          this.disable();
          this.acted = true;
        }
        GameCanvas.pickupCount++;
        break;
      case 2:
        if (GameCanvas.noticeMode == 0) {
          this.setStatus(1);
          this.disable();
          this.acted = true;
        }
        break;
      default:
        break;
    }

    this.moveAndCollide();
  }
}
