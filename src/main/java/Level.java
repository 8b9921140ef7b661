/*
 * Builds a stage from a binary stream of tile placements, actors, one-way platforms and solid wall
 * rectangles, then keeps the per-frame state for actors, particles and floating number effects.
 * The constructor relies on loadResources having filled the static sheets and tile size, because
 * every stored coordinate is a grid cell multiplied by that size. Each update ticks timers,
 * particles and a snapshot of the actors, then reorders the sprite vector by depth so paintContent
 * draws back to front. Actors query findLanding, findPlatformBelow and resolveCollision against
 * the platform and wall arrays, which hold fixed-point values from GameEngine.toFixed.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Level extends Sprite {
	/**
	 * Parallel arrays, one slot per placed tile: frame id and pixel position, with the vertical
	 * padding offset already added.
	 */
	private byte[] tileIds = null;
	private int[] tileXs = null;
	private int[] tileYs = null;
	private int widthPixels = 0;
	private int heightPixels = 0;
	public int hitCooldown = 0;
	public int alertTimer = 0;
	public Vector sprites = null;
	public Vector pendingSprites = new Vector();
	public Vector effectSprites = new Vector();
	/**
	 * Reused buffer for the update snapshot; it only grows, and slots past the current sprite
	 * count are nulled after each update.
	 */
	private GameActor[] sortedSprites = null;
	public int pickupCount = 0;
	public int extraCount = 0;
	/**
	 * Each row is {left, y, right} in fixed point, with y at the middle of the tile row.
	 * findPlatform stops at the first row whose y exceeds its bottom bound, so it relies on rows
	 * being stored in ascending y.
	 */
	private int[][] platforms = null;
	private Vector blockers = new Vector();
	/**
	 * Each row is {left, top, right, bottom} in fixed point, used as solid blocks by
	 * resolveCollision and findPlatformBelow.
	 */
	private int[][] wallRects = null;
	private Sprite foregroundLayer = null;
	private Sprite backgroundLayer = null;
	private static boolean loaded;
	/**
	 * Slot 0 holds the tile sheet that also sets the tile size, slot 1 the background layer and
	 * slot 2 the foreground layer.
	 */
	private static final SpriteSheet[] levelData = new SpriteSheet[3];
	private static int tileWidth;
	public static int tileHeight;
	public int spawnTimer = 0;
	public int[] spawnArea = new int[4];
	/**
	 * Pool of 30 particles with fixed-point positions; life starts at 400 and drops 16 per update,
	 * so a particle lasts at most 25 updates.
	 */
	private boolean[] particleActive = new boolean[30];
	private int[] particleX = new int[30];
	private int[] particleY = new int[30];
	private int[] particleVelX = new int[30];
	private int[] particleVelY = new int[30];
	private int[] particleLife = new int[30];
	/**
	 * Ring of five floating number effects in pixel coordinates; effectIndex points at the slot to
	 * overwrite next.
	 */
	private int[] effectTimers = new int[5];
	private int[] effectX = new int[5];
	private int[] effectY = new int[5];
	private int[] effectType = new int[5];
	private int effectIndex = 0;

	static {
		for (int i = 0; i < Level.levelData.length; i++) {
			Level.levelData[i] = null;
		}
		Level.loaded = false;
		Level.tileWidth = 0;
		Level.tileHeight = 0;
	}

	public Level(final InputStream input, final byte levelId) throws IOException {
		super(Level.levelData[0]);
		int tileCount = 0;
		int actorCount = 0;
		int offsetY = 0;
		GameEngine engine = GameEngine.getInstance();
		// Width and height arrive as cell counts and become pixels by multiplying with the tile
		// size.
		this.widthPixels = (short) (ResourceStore.readUnsignedShort(input) * Level.tileWidth);
		this.heightPixels = (short) (ResourceStore.readUnsignedShort(input) * Level.tileHeight);
		// A map shorter than the screen is padded at the top: with a screen of 208 and a map of
		// 160 pixels, offsetY is 48, the height becomes 208, and every tile, actor, platform and
		// wall is shifted down by 48.
		if (this.heightPixels < engine.screenHeight) {
			offsetY = engine.screenHeight - this.heightPixels;
			this.heightPixels = engine.screenHeight;
		}
		int entryCount = ResourceStore.readInt(input);
		// The actor sheet for this level is loaded on demand, with a progress display shown around
		// the load.
		if (!GameActor.isLoaded(levelId)) {
			engine.showProgress(-1, 0, 1, ResourceStore.strings[18], true);
			GameActor.loadSheet(levelId, new ResourceStore(), true);
			engine.showProgress(-1, 0, 1, null, true);
		}
		// each entry is three bytes: id, column, row
		byte[] entries = new byte[entryCount * 3];
		ResourceStore.readBytes(input, entries, 0, entries.length);
		// First pass only counts tiles and actors so the tile arrays can be allocated at their
		// exact size. Ids below the tile sheet's frame count are tiles; other ids are actors when
		// sheetFor accepts them.
		for (int i = 0; i < entries.length; i += 3) {
			if (entries[i] < Level.levelData[0].frameCount) {
				tileCount++;
			} else if (entries[i] != 32 && GameActor.sheetFor(entries[i]) >= 0) {
				actorCount++;
			}
		}
		this.tileIds = new byte[tileCount];
		this.tileXs = new int[tileCount];
		this.tileYs = new int[tileCount];
		this.sprites = new Vector(actorCount);
		int tile = 0;
		// Second pass fills the arrays, converting column and row bytes as unsigned so cells up to
		// 255 are reachable.
		for (int i = 0; i < entries.length; i += 3) {
			if (entries[i] < Level.levelData[0].frameCount) {
				this.tileIds[tile] = entries[i];
				this.tileXs[tile] = ResourceStore.toUnsigned(entries[i + 1]) * Level.tileWidth;
				this.tileYs[tile] = ResourceStore.toUnsigned(entries[i + 2]) * Level.tileHeight + offsetY;
				tile++;
			} else if (GameActor.sheetFor(entries[i]) >= 0) {
				// id 32 places the scene's player instead of a new actor
				GameActor actor = entries[i] == 32 ? GameLevel.getInstance().player : GameActor.create(entries[i]);
				actor.clearFlags();
				actor.x = GameEngine.toFixed(ResourceStore.toUnsigned(entries[i + 1]) * Level.tileWidth);
				actor.y = GameEngine.toFixed(ResourceStore.toUnsigned(entries[i + 2]) * Level.tileHeight + offsetY);
				this.sprites.addElement(actor);
				// Actors carrying this flag are counted as pickups for the level.
				if (actor.hasFlags(33554432)) {
					this.pickupCount++;
				}
				// Flag 4 on actors of type 32 is set from whether they start to the right of the
				// level origin.
				if (actor.type == 32) {
					actor.setFlag(4, actor.x > this.x);
				}
			}
		}
		// Each platform record is three unsigned shorts: column, row and length in cells.
		short platformCount = (short) ResourceStore.readUnsignedShort(input);
		this.platforms = new int[platformCount][3];
		for (int i = 0; i < platformCount; i++) {
			this.platforms[i][0] = GameEngine.toFixed(ResourceStore.readUnsignedShort(input) * Level.tileWidth);
			this.platforms[i][1] = GameEngine.toFixed(ResourceStore.readUnsignedShort(input) * Level.tileHeight + offsetY + Level.tileHeight / 2);
			this.platforms[i][2] = this.platforms[i][0] + GameEngine.toFixed(ResourceStore.readUnsignedShort(input) * Level.tileWidth);
		}
		// Each wall record is four unsigned shorts: column, row, width and height in cells.
		short wallCount = (short) ResourceStore.readUnsignedShort(input);
		this.wallRects = new int[wallCount][4];
		for (int i = 0; i < wallCount; i++) {
			this.wallRects[i][0] = GameEngine.toFixed(ResourceStore.readUnsignedShort(input) * Level.tileWidth);
			this.wallRects[i][1] = GameEngine.toFixed(ResourceStore.readUnsignedShort(input) * Level.tileHeight + offsetY);
			this.wallRects[i][2] = this.wallRects[i][0] + GameEngine.toFixed(ResourceStore.readUnsignedShort(input) * Level.tileWidth);
			this.wallRects[i][3] = this.wallRects[i][1] + GameEngine.toFixed(ResourceStore.readUnsignedShort(input) * Level.tileHeight);
		}
		// The layers sit at the screen bottom when the level fits the screen, otherwise midway; a
		// 208 screen over a 400 level gives (208 + 400 + 1) / 2 = 304.
		int horizon = engine.screenHeight >= this.heightPixels ? engine.screenHeight : (engine.screenHeight + this.heightPixels + 1) / 2;
		this.backgroundLayer = new Sprite(Level.levelData[1]);
		this.foregroundLayer = new Sprite(Level.levelData[2]);
		this.backgroundLayer.setFlag(1, true);
		this.foregroundLayer.setFlag(1, true);
		int layerHeight = this.foregroundLayer.getFrameHeight();
		int layerY = horizon - this.backgroundLayer.getFrameHeight();
		this.backgroundLayer.frameRate = 0;
		this.foregroundLayer.frameRate = 0;
		// Stores the negated number of foreground frame heights needed to reach layerY, rounded
		// up: layerY 100 with 32-pixel frames gives (100 + 31) / 32 = 4, stored as -4.
		this.foregroundLayer.scaleY = (byte) -((layerY + layerHeight - 1) / layerHeight);
		this.backgroundLayer.y = this.foregroundLayer.y = GameEngine.toFixed(layerY);
		// spawnTimer is still 0 here, so this call picks the first spawn area at once.
		this.updateSpawnArea();
		// Five extra actors of type 19 are appended after the map's own actors.
		for (int i = 0; i < 5; i++) {
			GameActor actor = GameActor.create(19);
			actor.clearFlags();
			this.sprites.addElement(actor);
		}
		// placeOn runs only after every actor, the extra ones included, has been added to the
		// vector.
		int size = this.sprites.size();
		for (int i = 0; i < size; i++) {
			((GameActor) this.sprites.elementAt(i)).placeOn(this);
		}
	}

	/**
	 * Returns the first actor of the given type in the current depth order, or null if none
	 * matches.
	 */
	public final GameActor findActor(int type, GameActor actor) {
		int size = this.sprites.size();
		for (int i = 0; i < size; i++) {
			GameActor candidate = (GameActor) this.sprites.elementAt(i);
			if (candidate.type == type) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Must run before any Level is constructed, since the constructor reads the tile size and the
	 * three sheets set here.
	 */
	public static void loadResources() throws IOException {
		ResourceStore pak = new ResourceStore();
		pak.loadResources("/Level.pak", true);
		Level.levelData[0] = pak.getSprite(0);
		Level.tileWidth = Level.levelData[0].frameSize[2];
		Level.tileHeight = Level.levelData[0].frameSize[3];
		Level.levelData[2] = pak.getSprite(2);
		Level.levelData[1] = pak.getSprite(1);
		pak.unload();
		Level.loaded = false;
	}

	/**
	 * Draws only tiles that engine.isVisible accepts; the stored id is shifted by one to get the
	 * sheet frame index.
	 */
	public final void drawFrame(Graphics graphics, int x, int y, int unused, boolean flag) {
		GameEngine engine = GameEngine.getInstance();
		for (int i = 0; i < this.tileIds.length; i++) {
			int id = this.tileIds[i] + 1;
			short[] bounds = Level.levelData[0].getFrameRect(id);
			int tileX = x + this.tileXs[i];
			int tileY = y + this.tileYs[i];
			if (engine.isVisible(tileX, tileY, bounds)) {
				Level.levelData[0].paintFrame(graphics, tileX, tileY, id, false);
			}
		}
	}

	/**
	 * While spawnTimer is above zero it only counts down; at zero it picks a random 1 to 20 pixel
	 * rectangle, places it at a random x inside the level width and just above the top edge (y
	 * equals minus its height), and restarts the count at 300.
	 */
	private void updateSpawnArea() {
		if (this.spawnTimer <= 0) {
			this.spawnArea[2] = GameEngine.toFixed(GameEngine.randomRange(1, 20));
			this.spawnArea[3] = GameEngine.toFixed(GameEngine.randomRange(1, 20));
			this.spawnArea[0] = GameEngine.randomRange(0, GameEngine.toFixed(this.widthPixels) - this.spawnArea[2]);
			this.spawnArea[1] = -this.spawnArea[3];
			this.spawnTimer = 300;
			return;
		}
		this.spawnTimer--;
	}

	public final void update() {
		super.update();
		if (this.hitCooldown > 0) {
			this.hitCooldown--;
		}
		if (this.alertTimer > 0) {
			this.alertTimer--;
		}
		this.updateSpawnArea();
		GameEngine engine = GameEngine.getInstance();
		for (int i = 0; i < 30; i++) {
			if (this.particleActive[i]) {
				// Damping keeps 220/256 of the speed each update, and gravity of 200 is added to
				// the vertical speed before damping, so a resting particle reaches 200 * 220 >> 8
				// = 171 after one update.
				this.particleVelX[i] = this.particleVelX[i] * 220 >> 8;
				this.particleVelY[i] = (this.particleVelY[i] + 200) * 220 >> 8;
				this.particleX[i] += this.particleVelX[i];
				this.particleY[i] += this.particleVelY[i];
				this.particleLife[i] -= 16;
				if (this.particleLife[i] <= 0 || this.particleY[i] > engine.worldBottom) {
					this.particleActive[i] = false;
				}
			}
		}
		// update a snapshot so actors may add or remove sprites while updating
		int size = this.sprites.size();
		if (this.sortedSprites == null || this.sortedSprites.length < size) {
			this.sortedSprites = new GameActor[size];
		}
		this.sprites.copyInto(this.sortedSprites);
		for (int i = 0; i < size; i++) {
			this.sortedSprites[i].update();
		}
		// Drops references to actors no longer in the vector so the buffer does not keep them.
		for (int i = size; i < this.sortedSprites.length; i++) {
			this.sortedSprites[i] = null;
		}
		int effectCount = this.effectSprites.size();
		for (int i = 0; i < effectCount; i++) {
			GameActor effect = (GameActor) this.effectSprites.elementAt(i);
			// Effect sprites get a constant push of +200 horizontally and -800 vertically before
			// each of their updates.
			effect.velX += 200;
			effect.velY -= 800;
			effect.update();
		}
		// Each active number counts down and rises one pixel per update, so it drifts up 50 pixels
		// over its life.
		for (int i = 0; i < 5; i++) {
			if (this.effectTimers[i] > 0) {
				this.effectTimers[i]--;
				this.effectY[i]--;
			}
		}
		// insertion sort by depth for drawing order
		int count = this.sprites.size();
		// Insertion sort on getDepth; the strict less-than keeps actors of equal depth in their
		// existing order, so the result is stable.
		for (int i = 1; i < count; i++) {
			GameActor actor = (GameActor) this.sprites.elementAt(i);
			int depth = actor.getDepth();
			int j;
			for (j = i - 1; j >= 0 && depth < ((GameActor) this.sprites.elementAt(j)).getDepth(); j--) {
			}
			if (++j < i) {
				this.sprites.removeElementAt(i);
				this.sprites.insertElementAt(actor, j);
			}
		}
	}

	public final void paintContent(Graphics graphics) {
		GameEngine engine = GameEngine.getInstance();
		// background layers are drawn with half of the engine's offset
		int offsetX = (engine.pixelLeft + 1) / 2;
		int offsetY = (engine.pixelTop + 1) / 2;
		graphics.translate(offsetX, offsetY);
		this.backgroundLayer.paintContent(graphics);
		this.foregroundLayer.paintContent(graphics);
		graphics.translate(-offsetX, -offsetY);
		super.paintContent(graphics);
		int size = this.sprites.size();
		for (int i = 0; i < size; i++) {
			((GameActor) this.sprites.elementAt(i)).paintContent(graphics);
		}
		for (int i = 0; i < 30; i++) {
			if (this.particleActive[i]) {
				// Life is clamped to 255 as a grey level, so a new particle stays white until its
				// life falls below 256, then fades toward black.
				int shade = this.particleLife[i] > 255 ? 255 : this.particleLife[i];
				graphics.setColor(shade | (shade << 8 | shade << 16));
				graphics.fillRect(GameEngine.fromFixed(this.particleX[i]), GameEngine.fromFixed(this.particleY[i]), 2, 2);
			}
		}
		// Numbers are drawn through the scene's drawNumber and are skipped when there is no scene
		// instance.
		GameLevel scene = GameLevel.getInstance();
		if (scene != null) {
			for (int i = 0; i < 5; i++) {
				if (this.effectTimers[i] > 0) {
					scene.drawNumber(graphics, this.effectType[i], this.effectX[i], this.effectY[i], false);
				}
			}
		}
	}

	/**
	 * Draws the effect sprites, which paintContent leaves out.
	 */
	public final void paintOverlay(Graphics graphics) {
		int size = this.effectSprites.size();
		for (int i = 0; i < size; i++) {
			((GameActor) this.effectSprites.elementAt(i)).paintContent(graphics);
		}
	}

	public final int getFrameWidth() {
		return this.widthPixels;
	}

	public final int getFrameHeight() {
		return this.heightPixels;
	}

	/**
	 * Same size as the frame getters but converted to fixed point, matching the coordinates of
	 * actors, platforms and walls.
	 */
	public final int getScaledHeight() {
		return GameEngine.toFixed(this.heightPixels);
	}

	public final int getScaledWidth() {
		return GameEngine.toFixed(this.widthPixels);
	}

	/**
	 * Returns the first platform whose y lies in [top, bottom] and whose span overlaps [left,
	 * right], or null.
	 */
	public final int[] findPlatform(int left, int top, int right, int bottom) {
		for (int i = 0; i < this.platforms.length; i++) {
			if (this.platforms[i][1] >= top) {
				if (this.platforms[i][1] > bottom) {
					return null;
				}
				if (this.platforms[i][0] <= right && this.platforms[i][2] >= left) {
					return this.platforms[i];
				}
			}
		}
		return null;
	}

	/**
	 * Only falling or resting actors (velY at least 0) can land. Map platforms are checked before
	 * blocker platforms, and the current ground is returned in every case.
	 */
	public final int[] findLanding(GameActor actor, int top) {
		if (actor.velY >= 0) {
			int[] bounds = new int[4];
			actor.getScreenBounds(bounds);
			if (actor.ground == null) {
				int bottom = bounds[3];
				int[] platform = this.findPlatform(bounds[0], top, bounds[2], bottom);
				if (platform != null) {
					actor.landOn(platform);
					return actor.ground;
				}
				int size = this.blockers.size();
				for (int i = 0; i < size; i++) {
					int[] blockerPlatform = ((GameActor) this.blockers.elementAt(i)).getPlatform();
					if (blockerPlatform[1] >= top && blockerPlatform[1] <= bottom && blockerPlatform[0] <= bounds[2]
							&& blockerPlatform[2] >= bounds[0]) {
						actor.landOn(blockerPlatform);
						return actor.ground;
					}
				}
			} else if (actor.ground[0] > bounds[2] || actor.ground[2] < bounds[0]) {
				// walked off the edge of the current platform
				actor.ground = null;
				actor.y++;
				this.findLanding(actor, top);
			}
		}
		return actor.ground;
	}

	/**
	 * Clamps the actor's bounds into the box [left, top, right, bottom], then pushes it out of
	 * each overlapping wall. Vertical movement is applied directly to actor.y, horizontal movement
	 * through push.
	 */
	public final boolean resolveCollision(GameActor actor, int left, int top, int right, int bottom) {
		int collided = 0;
		int shiftX = 0;
		int shiftY = 0;
		int[] bounds = new int[4];
		actor.getScreenBounds(bounds);
		if (bounds[1] < top) {
			int delta = top - bounds[1];
			bounds[1] += delta;
			bounds[3] += delta;
			shiftY = delta;
			collided = 1;
		} else if (bounds[3] > bottom) {
			int delta = bottom - bounds[3];
			bounds[1] += delta;
			bounds[3] += delta;
			shiftY = delta;
			collided = 1;
		}
		if (bounds[2] > right) {
			int delta = right - bounds[2];
			bounds[0] += delta;
			bounds[2] += delta;
			shiftX = delta;
			collided = 1;
		} else if (bounds[0] < left) {
			int delta = left - bounds[0];
			bounds[0] += delta;
			bounds[2] += delta;
			shiftX = delta;
			collided = 1;
		}
		// push out of each wall along the shortest allowed direction
		for (int i = 0; i < this.wallRects.length; i++) {
			if (GameEngine.rectsIntersect(bounds, this.wallRects[i])) {
				collided = 1;
				// A direction is ruled out by setting it to Integer.MAX_VALUE when moving that way
				// would leave the box. The smallest remaining distance wins, with up needing to be
				// strictly smallest; when all four are ruled out the wall is ignored.
				int up = Math.abs(bounds[3] - this.wallRects[i][1]);
				if (bounds[1] < top + up) {
					up = Integer.MAX_VALUE;
				}
				int down = Math.abs(bounds[1] - this.wallRects[i][3]);
				if (bounds[3] > bottom - down) {
					down = Integer.MAX_VALUE;
				}
				int toLeft = Math.abs(bounds[2] - this.wallRects[i][0]);
				if (bounds[0] < left + toLeft) {
					toLeft = Integer.MAX_VALUE;
				}
				int toRight = Math.abs(bounds[0] - this.wallRects[i][2]);
				if (bounds[2] > right - toRight) {
					toRight = Integer.MAX_VALUE;
				}
				if (up < down && up < toLeft && up < toRight) {
					bounds[1] -= up;
					bounds[3] -= up;
					shiftY -= up;
				} else if (down < toLeft && down < toRight) {
					bounds[1] += down;
					bounds[3] += down;
					shiftY += down;
				} else if (toRight < toLeft) {
					bounds[0] += toRight;
					bounds[2] += toRight;
					shiftX += toRight;
				} else if (toLeft < Integer.MAX_VALUE) {
					bounds[0] -= toLeft;
					bounds[2] -= toLeft;
					shiftX -= toLeft;
				}
			}
		}
		// Returns true only when the actor actually moved; an overlap whose shifts cancel to zero
		// leaves it untouched.
		if (collided != 0 && (shiftX != 0 || shiftY != 0)) {
			actor.y += shiftY;
			actor.push(shiftX);
			return true;
		}
		return false;
	}

	/**
	 * Looks for the next platform between just below current and the level's bottom edge,
	 * overlapping [left, right]. It is rejected if any wall lies in the gap between the two, and
	 * the search returning current itself throws.
	 */
	public final int[] findPlatformBelow(int[] current, int left, int right) {
		int top = current[1] + 1;
		int[] platform = this.findPlatform(left, top, right, this.getBottomEdge());
		if (platform != null) {
			if (platform == current) {
				throw new RuntimeException("FUCK! det m\u00e5 den ikke");
			}
			if (GameEngine.findRect(left, top, right, platform[1] - 1, this.wallRects, 0) < 0) {
				return platform;
			}
		}
		return null;
	}

	/**
	 * Keeps flag 1 set after a reset, as is done for both layers.
	 */
	public final void clearFlags() {
		super.clearFlags();
		this.setFlag(1, true);
	}

	/**
	 * Blockers are actors whose getPlatform row acts as an extra landing surface in findLanding.
	 */
	public final void addBlocker(GameActor actor) {
		this.blockers.addElement(actor);
	}

	/**
	 * Any actor whose ground is this blocker's platform array, compared by reference, is set
	 * falling again.
	 */
	public final void removeBlocker(GameActor actor) {
		this.blockers.removeElement(actor);
		int[] platform = actor.getPlatform();
		int size = this.sprites.size();
		for (int i = 0; i < size; i++) {
			GameActor other = (GameActor) this.sprites.elementAt(i);
			if (other.ground == platform) {
				other.ground = null;
			}
		}
	}

	/**
	 * Takes the first free slot: horizontal speed in ±500 × spreadX, vertical speed centred on
	 * -1000 so particles start upward. Returns false when all 30 are active.
	 */
	public final boolean spawnParticle(int x, int y, int spreadX, int spreadY) {
		for (int i = 0; i < 30; i++) {
			if (!this.particleActive[i]) {
				this.particleActive[i] = true;
				this.particleX[i] = x;
				this.particleY[i] = y;
				this.particleVelX[i] = GameEngine.randomRange(spreadX * -500, spreadX * 500);
				this.particleVelY[i] = GameEngine.randomRange(spreadY * -500 - 1000, spreadY * 500 - 1000);
				this.particleLife[i] = 400;
				return true;
			}
		}
		return false;
	}

	/**
	 * Overwrites the oldest slot once all five are used. Coordinates arrive in fixed point and are
	 * stored as pixels, and each number lasts 50 updates.
	 */
	public final void spawnEffect(int x, int y, int type) {
		if (this.effectIndex == 5) {
			this.effectIndex = 0;
		}
		this.effectTimers[this.effectIndex] = 50;
		this.effectX[this.effectIndex] = GameEngine.fromFixed(x);
		this.effectY[this.effectIndex] = GameEngine.fromFixed(y);
		this.effectType[this.effectIndex] = type;
		this.effectIndex++;
	}
}
