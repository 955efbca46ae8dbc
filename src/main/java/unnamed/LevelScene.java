/*
 * Runs one level: loadLevel reads the level resource, and each update animates timed hazards,
 * reads keys, steers the follower chain, sweeps each body against the tile map and obstacles,
 * collects items, spawns hazards near the player and scrolls the view. The sprites array stays
 * sorted by step[1] through findInsertIndex, reserveSlots and addSprite, and the obstacle scan
 * stops early on that order. activeSprites holds the player at index 0 and chained followers after
 * it. startLevel sets phase 1; the next update only requests a frame and the one after loads the
 * level and sets phase 0.
 */
package unnamed;

import com.ixvovio.game.GameMIDletKOH;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class LevelScene {

	public GameMIDletKOH midlet;

	/**
	 * Slot 0 is the number of followers that must reach the goal (-1 ends the level as soon as the
	 * player reaches it), slot 1 the time limit in milliseconds or -1 for none, slots 2 and 3 the
	 * goal position in 10-bit fixed point, and slot 4 an extra goal radius added unshifted to
	 * player.layer.
	 */
	public int[] levelStats = new int[5];

	public String titleText = null;

	public String subtitleText = null;

	/**
	 * Spawn records that wait for the player: index 0 holds seven shorts per record (spawn x,
	 * spawn y, range, blast size, reference x, reference y, group), index 1 five shorts per record
	 * with x, y and range first and the duration at offset 4. Element 0 of each array stores that
	 * record length, and a negative range marks a retired record at the tail.
	 */
	public short[][] lineSegments = new short[2][];

	public Sprite player;

	/**
	 * 1 while a level load is pending and 0 during play; update only simulates in phase 0.
	 */
	public int phase;
	public int levelIndex;

	public int rescuedCount;

	public int totalScore;

	/**
	 * Saved with progress; when it is 0 the base completion score is multiplied by four.
	 */
	public int cleared;

	/**
	 * Bit set of item kinds picked up at least once, so each kind's first-pickup message shows
	 * once; loadLevel does not reset it and it is saved with progress.
	 */
	public int collectedFlags = 0;
	public int flagKey = 0x01;
	public int flagCoin = 0x02;
	public int flagGem = 0x04;

	public int levelScore;

	/**
	 * Number of followers in the chain at the moment the goal triggers; the bonus pays 500 for
	 * each one above the required count.
	 */
	public int checkpointCount;

	public int totalRequired;

	/**
	 * Starts at the number of followers placed by the level and drops by one each time a blast
	 * kills one; the level fails as soon as it falls below levelStats[0].
	 */
	public int remainingRequired;

	public int initialTarget;
	public int initialTime;
	/**
	 * Milliseconds left during which free followers cannot join the chain; set to 1000 whenever
	 * the chain breaks.
	 */
	public int spawnCooldown = 0;

	/**
	 * Play time in milliseconds, counted only while the player can take input, and compared with
	 * the time limit in levelStats[1].
	 */
	public int elapsedTicks;
	/**
	 * Milliseconds the player has spent touching a type-4 sprite in state 3; above 7000 the player
	 * dies.
	 */
	public int lineOfFireTime = 0;

	/**
	 * Shared by every push sprite of types 15 and 16 so the push sound plays once per outward
	 * stroke.
	 */
	public boolean pushSoundPlayed;

	/**
	 * Set when a push sprite finishes its two strokes; the obstacle pass hands it to the first
	 * gate it meets in state 1 or 2, which opens and clears it.
	 */
	public boolean openGate = false;

	/**
	 * Set by the obstacle pass when the player touches a type-7 sprite or a non-blasting type-4
	 * sprite; the next update then releases every follower.
	 */
	public boolean chainBroken = false;

	/**
	 * Read from the level data; 0 picks background images[14] and player type 0, any other value
	 * images[15] and player type 1.
	 */
	public int variant;

	public boolean inLineOfFire = false;

	public int levelNumber;

	/**
	 * Hazards, gates and effects the update loop animates, kept sorted by step[1] ascending over
	 * the first spriteTotal entries; step is the anchor position, not the drawn one, so effects
	 * that move do not disturb the order.
	 */
	public Sprite[] sprites = new Sprite[171];

	public int spriteTotal;

	public Image background = null;

	/**
	 * Milliseconds spent in player state 7, waiting at the goal; after 3000 the level completes.
	 */
	public int stateTimer = 0;

	/**
	 * Index 0 holds the player after loadLevel, followed by the chained followers, so at most nine
	 * followers fit; activeCount counts the filled slots.
	 */
	public final Sprite[] activeSprites = new Sprite[10];
	public int activeCount;
	/**
	 * Milliseconds before another hint may show; each hint sets it to 5000, so hints appear at
	 * most once every five seconds.
	 */
	public int messageTimer = 0;
	/**
	 * pendingRespawns counts type-4 sprites silenced while a type-14 effect plays; when that
	 * effect ends the count moves to respawnCount, and each silenced sprite in state 6 then takes
	 * one unit and is released.
	 */
	public int respawnCount = 0;
	public int pendingRespawns = 0;
	/**
	 * Restarts every 5000 ms, each time setting the canvas hudFade flag.
	 */
	public int timerMilliseconds;
	public int keysHeld = 0;
	public int gemCount = 0;
	/**
	 * Reused as the circle for each obstacle in the swept collision test, so no sprite is created
	 * per check.
	 */
	public final Sprite probe = new Sprite();
	public int cameraCenterX;
	public int cameraCenterY;
	/**
	 * Tile theme currently loaded, -1 before the first stage; prepareStage unloads the old theme
	 * only when the new level uses a different one.
	 */
	public int currentTheme = -1;
	public int coinsHeld = 0;
	/**
	 * Cause of the player's death, 1 to 5; when the death animation ends it picks the screen
	 * shown: 104, 105, 106, 107 or 108.
	 */
	public int pendingEvent = 0;
	/**
	 * Scratch vectors and sweep buffers reused every frame; tmpVecA carries the current body's
	 * displacement through the whole obstacle pass, so nothing in that pass may overwrite it.
	 */
	public int[] tmpVecA = new int[2];
	public int[] tmpVecB = new int[2];
	public int[][] sweepBuffer = new int[20][5];
	public int[] tmpPoint = new int[5];
	public int[] sweepLimit = new int[1];
	public CollisionResult sweepResult = new CollisionResult();

	public boolean paused = false;
	/**
	 * Set by startLevel and pause; while it is true the next update only clears it and requests a
	 * frame, so play resumes one frame later.
	 */
	public boolean levelStarting = false;

	public LevelScene(GameMIDletKOH midlet) {
		this.midlet = midlet;
	}

	/**
	 * Clears run-wide counters and the first two level stats, then centres the camera on the play
	 * area below the canvas top offset; with topOffset 20, viewHeight 200 and screenWidth 240 the
	 * centre becomes (120, 120).
	 */
	public final void resetLevel() {
		levelStats[0] = -1;
		levelStats[1] = -1;
		rescuedCount = 0;
		timerMilliseconds = 0;
		elapsedTicks = 0;
		checkpointCount = 0;
		totalScore = 0;
		GameScreen gs = midlet.gameCanvas;
		background = null;
		setCameraBounds(
				0,
				gs.topOffset,
				gs.screenWidth,
				gs.topOffset + gs.viewHeight);
	}

	/**
	 * Drops the player, chain and background references and clears the midlet's sprites and tile
	 * map before requesting a garbage collection.
	 */
	public final void unloadLevel() {
		for (int i = 0; i < activeSprites.length; i++)
			activeSprites[i] = null;
		player = null;
		background = null;
		midlet.clearSprites();
		midlet.tileMap.clear();
		System.gc();
	}

	/**
	 * Only schedules the load: phase 1 plus levelStarting makes the next update request a frame
	 * and the one after it call loadLevel.
	 */
	public final void startLevel(int level) {
		levelNumber = level;
		midlet.gameCanvas.setMode(GameData.MODE_PLAY);
		phase = 1;
		levelStarting = true;
		levelScore = 0;
		midlet.gameCanvas.wake();
	}

	/**
	 * Writes levelIndex, totalScore, collectedFlags and cleared in that order as record 1;
	 * loadProgress must read them in the same order. Any failure deletes the whole store.
	 */
	public final void saveProgress() {
		try {
			ByteArrayOutputStream baos;
			DataOutputStream dos;
			dos = new DataOutputStream(baos = new ByteArrayOutputStream());
			dos.writeInt(levelIndex);
			dos.writeInt(totalScore);
			dos.writeInt(collectedFlags);
			dos.writeInt(cleared);
			StoreUtil.writeRecord(
					"kohsave",
					1,
					baos.toByteArray());
		} catch (Throwable saveFailed) {
			StoreUtil.deleteStore("kohsave");
		}
	}

	/**
	 * Zeroes the four fields first so a failed load leaves fresh progress; any exception,
	 * including one from a null stream or a short record, ends in the catch, which deletes the
	 * store and returns false.
	 */
	public final boolean loadProgress() {
		collectedFlags = 0;
		totalScore = 0;
		levelIndex = 0;
		cleared = 0;
		boolean result = true;
		try {
			DataInputStream dis;
			dis = StoreUtil.openRecordStream(
					"kohsave",
					1);
			levelIndex = dis.readInt();
			totalScore = dis.readInt();
			collectedFlags = dis.readInt();
			cleared = dis.readInt();
			dis.close();
		} catch (Throwable loadFailed) {
			StoreUtil.deleteStore("kohsave");
			result = false;
		}
		return result;
	}

	/**
	 * Rebuilds the level: clears every list, loads tiles and map through prepareStage, reads
	 * resource 5 entry 1 + level, creates the player and centres the view on it. Read errors are
	 * printed and loading continues, so the player is still created, at the origin if the start
	 * position was never read.
	 */
	private void loadLevel() {
		int level = levelNumber;
		messageTimer = 0;

		midlet.clearSprites();

		for (int k = 0; k < activeSprites.length; k++)
			activeSprites[k] = null;
		activeCount = 0;

		for (int k = 0; k < 2; k++)
			lineSegments[k] = null;

		for (int k = 0; k < sprites.length; k++)
			sprites[k] = null;
		spriteTotal = 0;
		System.gc();

		pendingEvent = 0;
		gemCount = 0;
		coinsHeld = 0;
		keysHeld = 0;

		openGate = false;

		pendingRespawns = 0;
		respawnCount = 0;

		levelIndex = level;
		try {
			prepareStage(level);
		} catch (Throwable cannotReadGameData) {
			cannotReadGameData.printStackTrace();
		}
		int startX = 0;
		int startY = 0;
		variant = 0;
		totalRequired = 0;
		remainingRequired = 0;
		try {
			DataInputStream dis;
			// The record is read strictly in this order: target, time limit, followers, start
			// position, variant, goal, type-7 records, gates, type-4 records, keys, gems, coins,
			// then title and subtitle; any change to the format must keep the order.
			if ((dis = midlet.openResourceStream(5, 1 + level)) != null) {
				levelStats[0] = dis.readShort();
				initialTarget = levelStats[0];

				levelStats[1] = dis.readShort();
				// initialTime keeps the value as read, before the conversion below; -1 (no limit)
				// stays -1 in levelStats[1], while 90 becomes 90000 ms.
				initialTime = levelStats[1];
				// the time limit is stored in seconds
				if (levelStats[1] > -1)
					levelStats[1] *= 1000;

				int themeOffset;
				// Column 2 of the level's three-entry row in GameData.levelTable; zero resets all
				// three variants, otherwise the second and third become themeOffset and
				// themeOffset + 9 and the first is replaced once the variant has been read.
				if ((themeOffset = GameData.levelTable[levelIndex * 3 + 2]) == 0)
					midlet.setVariants(0, 0, 0);
				else
					midlet.setVariants(
							midlet.playerVariant,
							themeOffset,
							themeOffset + 9);

				short enemyTotal = dis.readShort();

				totalRequired = enemyTotal;
				remainingRequired = enemyTotal;

				midlet.allocSprites(enemyTotal + 1);
				for (int n = 0; n < enemyTotal; n++) {
					// Even-numbered followers get sprite type 3 and odd ones type 2, so the types
					// alternate: n = 0 gives 3, n = 1 gives 2.
					int type = 2;
					if ((n & 0x01) == 0)
						type = 3;

					Sprite sprite = midlet.createSprite(type);

					int tileX = dis.readShort();
					int tileY = dis.readShort();
					short caged = dis.readShort();

					sprite.setTilePosition(tileX, tileY);
					sprite.visible = true;
					sprite.state = 0;

					// A nonzero third short places the follower in a cage, state 5, with the cage
					// image; update needs a key to free it.
					if (caged != 0) {
						sprite.state = 5;
						sprite.setImage(midlet.getImage(131, midlet.followerVariant), 2);
					}
				}

				// The start position is read in whole units and shifted into 10-bit fixed point
				// for setPixelPosition: 5 becomes 5120.
				startX = dis.readShort() << 10;
				startY = dis.readShort() << 10;

				variant = dis.readShort();
				background = null;

				int themeStep = 3;

				if (variant == 0) {
					background = midlet.images[14][0];
				} else {
					background = midlet.images[15][0];
					themeStep += 3;
				}

				// With a theme, the first variant becomes 3 + themeOffset for variant 0 or 6 +
				// themeOffset otherwise, so themeOffset 1 gives 4 or 7.
				if (themeOffset != 0) {
					midlet.setVariants(themeStep + themeOffset, midlet.gateVariant, midlet.followerVariant);
				}

				// The goal centre is shifted to fixed point, but the radius in slot 4 is kept as
				// read.
				levelStats[2] = dis.readShort() << 10;
				levelStats[3] = dis.readShort() << 10;
				levelStats[4] = dis.readShort();

				short count;
				if ((count = dis.readShort()) > 0) {
					// One leading short stores the record length 5, so the array holds count * 5 +
					// 1 shorts; each record also gets a type-7 sprite placed at its x and y,
					// starting in state 2 with its step anchor copied from the position.
					short[] segments = new short[count * 5 + 1];
					lineSegments[1] = segments;
					segments[0] = 5;

					for (int j6 = 1; j6 < segments.length; j6 += 5) {
						segments[j6 + 0] = dis.readShort();
						segments[j6 + 1] = dis.readShort();
						segments[j6 + 2] = dis.readShort();
						segments[j6 + 3] = dis.readShort();
						segments[j6 + 4] = dis.readShort();

						Sprite sprite = midlet.createSprite(7);
						sprite.setTilePosition(segments[j6 + 0], segments[j6 + 1]);
						sprite.step[0] = sprite.position[0];
						sprite.step[1] = sprite.position[1];
						sprite.idleTime = 0;
						sprite.state = 2;
						sprite.setImage(midlet.getImage(27, 0), 1);
						sprite.depthOffset = -(sprite.frameHeight >> 1);
						sprite.visible = true;
					}
				}

				short gateCount;
				// Each gate record is five shorts: position, two depth values and an orientation
				// flag; a nonzero flag marks it vertical with bit 0x02 and selects which depth
				// becomes emitDepth, and addSprite inserts the gate into the sorted list by its y.
				if ((gateCount = dis.readShort()) > 0) {
					for (int i6 = 0; i6 < gateCount; i6++) {
						int tileX = dis.readShort();
						int tileY = dis.readShort();
						int depthVertical = dis.readShort();
						int depthHorizontal = dis.readShort();
						short vertical = dis.readShort();

						Sprite sprite = midlet.createSprite(12);
						sprite.state = 0;
						sprite.setTilePosition(tileX, tileY);
						sprite.depthOffset = sprite.frameHeight >> 1;
						sprite.step[0] = sprite.position[0];
						sprite.step[1] = sprite.position[1];
						if (vertical != 0) {
							sprite.setTilePosition(tileX, tileY);
							sprite.flags |= 0x02;
							sprite.setImage(midlet.images[16][midlet.gateVariant == 0 ? 2 : midlet.gateVariant - 2], 3);
							sprite.emitDepth = depthVertical;
						} else {
							sprite.emitDepth = depthHorizontal;
						}
						sprite.visible = true;
						addSprite(sprite);
					}
				}

				short cannonCount;
				if ((cannonCount = dis.readShort()) > 0) {
					// Type-4 records are only stored here; update turns each into a type-4 and a
					// type-5 sprite once the player enters its range.
					short[] segments = new short[cannonCount * 7 + 1];
					lineSegments[0] = segments;
					segments[0] = 7;

					for (int j6 = 1; j6 < segments.length; j6 += 7) {
						segments[j6 + 0] = dis.readShort();
						segments[j6 + 1] = dis.readShort();
						segments[j6 + 2] = dis.readShort();
						segments[j6 + 3] = dis.readShort();
						segments[j6 + 4] = dis.readShort();
						segments[j6 + 5] = dis.readShort();
						segments[j6 + 6] = dis.readShort();
					}
				}

				short keyCount;
				// Keys, gems and coins are created through the midlet only and never added to the
				// sorted list; update finds them by scanning the midlet's sprites near the player.
				if ((keyCount = dis.readShort()) > 0) {
					for (int i6 = 0; i6 < keyCount; i6++) {
						Sprite sprite = midlet.createSprite(11);
						sprite.setTilePosition(dis.readShort(), dis.readShort());
						sprite.setImage(midlet.getImage(122, 0), 1);
						sprite.visible = true;
					}
				}

				short gemTotal;
				if ((gemTotal = dis.readShort()) > 0) {
					for (int i6 = 0; i6 < gemTotal; i6++) {
						int tileX = dis.readShort();
						int tileY = dis.readShort();

						Sprite sprite = midlet.createSprite(10);
						sprite.setTilePosition(tileX, tileY);
						sprite.setImage(midlet.getImage(124, 0), 1);
						sprite.visible = true;
					}
				}

				short coinCount;
				if ((coinCount = dis.readShort()) > 0) {
					for (int i6 = 0; i6 < coinCount; i6++) {
						Sprite sprite = midlet.createSprite(9);
						sprite.setTilePosition(dis.readShort(), dis.readShort());
						sprite.setImage(midlet.getImage(123, 0), 1);
						sprite.visible = true;
					}
				}

				// two zero-terminated strings separated by one extra char
				titleText = new String();
				// Each readChar consumes two bytes; running out of data before a terminator
				// throws, and the catch below keeps whatever title was built so far.
				char c;
				do {
					if ((c = dis.readChar()) != '\0') {
						titleText += String.valueOf(c);
					}
				} while (c != '\0');

				dis.readChar();

				subtitleText = new String();
				do {
					if ((c = dis.readChar()) != '\0') {
						subtitleText += String.valueOf(c);
					}
				} while (c != '\0');

				dis.close();
			}
		} catch (Exception cantLoadLevelError) {
			cantLoadLevelError.printStackTrace();
		}

		// The player is created even when reading failed; it becomes activeSprites[0], which every
		// chain loop skips by starting at index 1.
		if (variant == 0) {
			player = midlet.createSprite(0);
		} else {
			player = midlet.createSprite(1);
		}
		player.visible = true;

		activeSprites[activeCount++] = player;

		player.setPixelPosition(startX, startY);
		player.state = 0;

		// Scrolling by the camera centre puts the player in the middle of the view.
		midlet.tileMap.setScroll(
				player.tileX - cameraCenterX,
				player.tileY - cameraCenterY);

		rescuedCount = 0;
		timerMilliseconds = 0;
		elapsedTicks = 0;
		checkpointCount = 0;
		stateTimer = 0;

		// Phase 0 lets the same update call go straight on to simulate.
		phase = 0;
	}

	/**
	 * Reads the level's row in GameData.levelTable (level 2 uses entries 6, 7 and 8) as tile
	 * theme, map number and variant offset, loads the theme's tiles and the map, and adds one 32
	 * by 32 tile layer per loaded map covering the full view.
	 */
	public final void prepareStage(int level) {
		int i = GameData.levelTable[level * 3 + 0];
		int k = GameData.levelTable[level * 3 + 1];
		int j = GameData.levelTable[level * 3 + 2];

		if (currentTheme > -1 && currentTheme != i) {
			midlet.unloadTiles(currentTheme);
		}
		currentTheme = i;

		GameScreen gs = midlet.gameCanvas;
		int width = gs.screenWidth;
		int height = gs.viewHeight;

		midlet.tileMap.setViewport(
				midlet.gameCanvas,
				0, 0,
				width, height);

		midlet.loadTiles(i, j);
		midlet.loadMap(k);

		for (int i2 = 0; i2 < midlet.mapCount; i2++) {
			midlet.tileMap.addLayer(
					i2,
					midlet.tileImages[i],
					32, 32,
					midlet.mapLayers[i2],
					midlet.collisionData[i],
					midlet.secondaryData[i],
					midlet.cacheData[i]);
		}
	}

	/**
	 * Synchronized with resume; the held keys are cleared so none stays pressed across the pause,
	 * and levelStarting makes the first update after resuming skip the simulation.
	 */
	public final synchronized void pause() {
		if (!paused) {
			levelStarting = true;
			paused = true;
			midlet.gameCanvas.heldKeys = 0L;
			midlet.gameCanvas.stage = 2;
		}
	}

	/**
	 * Returns true whether or not the scene was paused.
	 */
	public final synchronized boolean resume() {
		if (paused) {
			paused = false;
			midlet.gameCanvas.heldKeys = 0L;
			midlet.gameCanvas.stage = 2;
		}
		return true;
	}

	/**
	 * phase 1 loads the level on the second call, after one frame has drawn. A negative elapsed
	 * skips the simulation.
	 */
	public final void update(int elapsed) {
		// After loading, the summary is built from the level number, title, time limit in seconds
		// and target, and the same call then falls through to play.
		if (phase == 1) {
			if (levelStarting) {
				levelStarting = false;
				midlet.requestFrame();
				return;
			}
			loadLevel();
			midlet.gameCanvas.showMessage(null);

			// With no time limit levelStats[1] is -1, and integer division gives 0 seconds.
			int levelSeconds = levelStats[1] / 1000;
			int required = levelStats[0];
			midlet.showPendingMessage(GameData.formatSummary(
					levelIndex + 1,
					titleText,
					levelSeconds,
					required));
		}

		// A paused scene returns here without requesting another frame.
		if (paused)
			return;

		// Play runs only in phase 0; in any other phase the call just requests the next frame.
		if (!levelStarting && elapsed >= 0) {
			switch (phase) {
			case 0: {
				int moveX = 0;
				int moveY = 0;

				if (messageTimer > 0)
					messageTimer = Math.max(
							0,
							messageTimer - elapsed);

				timerMilliseconds += elapsed;
				if (timerMilliseconds > 5000) {
					midlet.gameCanvas.hudFade = 1;
					timerMilliseconds = 0;
				}

				// standing in a cannon's line of fire for too long is fatal
				if (inLineOfFire) {
					// inLineOfFire still holds the previous frame's value here, because it is
					// cleared just below and set again only by the obstacle pass later in this
					// update; a player already dying (state 1 or 2) is left alone.
					if (lineOfFireTime > 7000
							&& player.state != 1
							&& player.state != 2) {
						player.state = 1;
						player.frame = 0;
						if (player.animType == 0) {
							player.setImage(midlet.images[11][midlet.playerVariant == 0 ? 3 : midlet.playerVariant - 4], 4);
						} else {
							player.setImage(midlet.images[12][midlet.playerVariant == 0 ? 3 : midlet.playerVariant - 7], 4);
						}
						pendingEvent = 3;
					}
				} else {
					lineOfFireTime = 0;
				}

				inLineOfFire = false;
				// Released sprites have animType -1; the loop copies each survivor down to index
				// kept, which keeps the sorted order without a resort.
				int kept = 0;

				for (int j4 = 0; j4 < spriteTotal; j4++) {
					Sprite sprite = sprites[j4];

					sprite.idleTime += elapsed;

					switch (sprite.animType) {
					case 4:
						switch (sprite.state) {
						case 0:
							// A type-4 sprite in state 0 drops for 4096 ms toward its anchor; past
							// that it switches to the blast image at the anchor and tests every
							// character.
							if (sprite.idleTime > 4096) {
								sprite.idleTime = 0;
								sprite.state = 2;

								if ((sprite.flags & 0x01) != 0) {
									midlet.playSound(-1, 0);
								}

								sprite.setImage(midlet.getImage(32, 0), 2);
								sprite.depthOffset = sprite.frameHeight >> 1;

								sprite.setPixelPosition(sprite.step[0], sprite.step[1]);
								sprite.setDrawOffset(0, 0);

								// the blast hits every character within range
								for (int i6 = 0; i6 < midlet.activeSpriteCount; i6++) {
									Sprite victim = midlet.sprites[i6];
									switch (victim.animType) {
									case 0:
									case 1:
									case 2:
									case 3: {
										tmpVecB[0] = sprite.step[0];
										tmpVecB[1] = sprite.step[1];
										Trig.subtract(tmpVecB, victim.position, tmpVecB);

										// Characters inside the outer square, layerCount whole
										// units plus their own radius, are affected; those also
										// inside both radii die and the rest, except the player,
										// are caged. With layerCount 40, victim.layer 8192 and
										// sprite.layer 16384 the squares are 49152 and 24576, so a
										// follower 30000 away on x is caged.
										int blastRange = (sprite.layerCount << 10) + victim.layer;

										if (victim.state != 1
												&& victim.state != 2
												&& Math.abs(tmpVecB[0]) < blastRange
												&& Math.abs(tmpVecB[1]) < blastRange) {
											int hitRange = sprite.layer + victim.layer;
											if (Math.abs(tmpVecB[0]) < hitRange
													&& Math.abs(tmpVecB[1]) < hitRange) {
												victim.state = 1;
												pendingEvent = 2;
												if (victim.animType == 2) {
													if (player.animType == 0) {
														victim.setImage(midlet.images[13][midlet.followerVariant == 0 ? 3 : midlet.followerVariant - 10], 2);
													}
													remainingRequired--;
													victim.frame = 1;
												} else if (victim.animType == 3) {
													if (player.animType == 0) {
														victim.setImage(midlet.images[13][midlet.followerVariant == 0 ? 3 : midlet.followerVariant - 10], 2);
													}
													remainingRequired--;
													victim.frame = 1;
												} else if (victim.animType == 0) {
													if (player.animType == 0) {
														player.setImage(midlet.images[11][midlet.playerVariant == 0 ? 3 : midlet.playerVariant - 4], 4);
													}
													victim.frame = 3;
												} else {
													if (player.animType == 1) {
														player.setImage(midlet.images[12][midlet.playerVariant == 0 ? 3 : midlet.playerVariant - 7], 4);
													}
													victim.frame = 3;
												}
												victim.idleTime = 0;
											} else if (victim != player) {
												victim.state = 5;
												if (victim.animType == 2) {
													victim.setImage(midlet.getImage(131, midlet.followerVariant), 2);
												} else {
													victim.setImage(midlet.getImage(131, midlet.followerVariant), 2);
												}
												victim.frame = 0;
												victim.idleTime = 0;
											}

											// A hit follower leaves the chain by swapping the last
											// follower into its slot; setting i3 to activeCount
											// ends the search after the first match.
											if (victim != player) {
												for (int i3 = 1; i3 < activeCount; i3++) {
													if (activeSprites[i3] == victim) {
														activeSprites[i3] = activeSprites[--activeCount];
														activeSprites[activeCount] = null;
														i3 = activeCount;
														midlet.gameCanvas.stage = 1;
													}
												}

												// Only killed followers are released, and the index
												// steps back one so the same slot is examined again
												// after the release.
												if (victim.state == 1) {
													midlet.releaseSprite(victim);
													i6--;
												}
											}
										}
										break;
									}
									default:
										break;
									}
								}
							} else {
								// The sprite sits before its anchor by (4096 - idleTime) * 96 on x
								// and * 64 on y: 384 and 256 whole units at idleTime 0, half that
								// at 2048. It stays hidden while either coordinate is negative,
								// and the frame flips every 128 ms.
								int mtx = sprite.step[0]
										- (4096 - sprite.idleTime) * 96;
								int mty = sprite.step[1]
										- (4096 - sprite.idleTime) * 64;
								sprite.visible = 0 <= mtx && 0 <= mty;
								sprite.setPixelPosition(mtx, mty);
								sprite.depthOffset = (sprite.frameHeight >> 1)
										+ ((4096 - sprite.idleTime) * 64 >> 10);
								sprite.frame = sprite.idleTime / 128 % 2;
							}
							break;
						case 2:
							// The blast lasts 512 ms over two frames (idleTime * 2 / 512 is 0,
							// then 1), then the sprite enters state 3, the lasting area that feeds
							// the line-of-fire timer.
							if (sprite.idleTime > 512) {
								sprite.idleTime = 0;
								sprite.state = 3;

								sprite.setImage(midlet.getImage(33, 0), 2);
								sprite.depthOffset = -(sprite.frameHeight >> 1);
							} else {
								sprite.frame = sprite.idleTime * 2 / 512;
							}
							break;
						case 3:
							sprite.frame = sprite.idleTime / 256 % 2;
							break;
						case 4:
							sprite.frame = 0;
							break;
						// State 5 restarts the drop from the same 384 by 256 offset used at
						// idleTime 0, with the draw offset centring the image.
						case 5:
							sprite.state = 0;
							sprite.idleTime = 0;
							sprite.setPixelPosition(sprite.step[0] - 393216,
									sprite.step[1] - 262144);
							sprite.depthOffset = (sprite.frameHeight >> 1) + 256;
							sprite.setDrawOffset(-sprite.imageWidth >> 1, -sprite.frameHeight >> 1);
							sprite.frame = 0;
							break;
						// A silenced sprite waits in state 6 until a type-14 effect has ended and
						// handed over respawnCount; each one then takes a unit and is released.
						case 6:
							if (respawnCount > 0) {
								sprite.state = 4;
								midlet.releaseSprite(sprite);
								respawnCount--;
							}
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (sprite.state) {
						case 0:
							// Type-5 sprites live 4096 ms, showing frame 1 after 2048 ms and frame
							// 2 after 3072 ms; state 5 makes them visible and restarts the timer.
							if (sprite.idleTime > 4096) {
								midlet.releaseSprite(sprite);
							} else {
								if (sprite.idleTime > 2048) {
									sprite.frame = 1;
								}
								if (sprite.idleTime > 3072) {
									sprite.frame = 2;
								}
							}
							break;
						case 5:
							sprite.state = 0;
							sprite.visible = true;
							sprite.idleTime = 0;
							sprite.frame = 0;
							break;
						default:
							break;
						}
						break;
					case 7:
						switch (sprite.state) {
						case 0:
							// A type-7 sprite falls for 2048 ms from 192 by 128 units before its
							// anchor, then lands; on landing the player dies if within
							// sprite.layer on both axes and inside the circle, compared as squared
							// lengths.
							if (sprite.idleTime > 2048) {
								sprite.idleTime = 0;
								sprite.state = 2;

								sprite.setPixelPosition(sprite.step[0], sprite.step[1]);

								tmpVecB[0] = sprite.step[0];
								tmpVecB[1] = sprite.step[1];
								Trig.subtract(tmpVecB, player.position, tmpVecB);
								int range = sprite.layer;
								if (player.state != 1
										&& player.state != 2
										&& Math.abs(tmpVecB[0]) < range
										&& Math.abs(tmpVecB[1]) < range
										&& Trig.dot(tmpVecB, tmpVecB) < range * range >> 10) {
									player.state = 1;
									pendingEvent = 4;
									if (player.animType == 0) {
										player.setImage(midlet.images[11][midlet.playerVariant == 0 ? 3 : midlet.playerVariant - 4], 4);
									} else {
										player.setImage(midlet.images[12][midlet.playerVariant == 0 ? 3 : midlet.playerVariant - 7], 4);
									}
									player.frame = 0;
									player.idleTime = 0;
								}

								sprite.setImage(midlet.getImage(27, 1), 1);
								sprite.depthOffset = -(sprite.frameHeight >> 1);
							} else {
								int mtx = sprite.step[0]
										- (2048 - sprite.idleTime) * 96;
								int mty = sprite.step[1]
										- (2048 - sprite.idleTime) * 64;
								sprite.setPixelPosition(mtx, mty);
								sprite.visible = 0 <= mtx && 0 <= mty;
								sprite.depthOffset = (sprite.frameHeight >> 1)
										+ ((2048 - sprite.idleTime) * 64 >> 10);
							}
							break;
						case 2:
							// After landing it waits duration ms, set from the record as its short
							// times 1024, then hides; state 3 restarts the fall.
							if (sprite.idleTime > sprite.duration) {
								sprite.state = 3;
								sprite.visible = false;
							}
							break;
						case 3: {
							sprite.state = 0;
							sprite.idleTime = 0;

							sprite.setPixelPosition(sprite.step[0] - 196608,
									sprite.step[1] - 131072);

							sprite.setImage(midlet.images[6][0], 1);

							sprite.depthOffset = -(sprite.frameHeight >> 1);
							sprite.depthOffset = (sprite.frameHeight >> 1) + 128;

							// The sound plays only when the anchor is within half the view of the
							// player on both axes.
							int halfWidth = midlet.gameCanvas.screenWidth >> 1;
							int halfHeight = midlet.gameCanvas.viewHeight >> 1;

							// only audible while on screen
							if (Math.abs((sprite.step[0] >> 10) - player.tileX) < halfWidth
									&& Math.abs((sprite.step[1] >> 10) - player.tileY) < halfHeight) {
								midlet.playSound(-2, 0);
							}
							break;
						}
						default:
							break;
						}
						break;
					case 14:
						// For a sprite created with idleTime 0, idleTime - elapsed is 0 only on
						// its first update, and setting idleTime to 1 later keeps that branch from
						// running again. This effect steps a frame every 250 ms and ends after
						// four.
						if (sprite.idleTime - elapsed == 0) {
							sprite.visible = true;
							sprite.frame = 0;
						} else if (sprite.idleTime > 250) {
							sprite.frame++;

							sprite.idleTime = 1;

							if (sprite.frame >= 4) {
								midlet.releaseSprite(sprite);

								// Ending the effect releases the sprites silenced while it played
								// and returns the player from state 8 to state 0.
								respawnCount = pendingRespawns;

								pendingRespawns = 0;

								player.state = 0;
							}
						}
						break;
					case 15:
						if (sprite.idleTime - elapsed == 0) {
							sprite.visible = true;
							sprite.frame = 0;
							pushSoundPlayed = false;
						} else if (sprite.moveAccum >= 2) {
							midlet.releaseSprite(sprite);
							openGate = true;

							midlet.playSound(-3, 0);
						} else if (sprite.idleTime < 800) {
							// Each update adds facing * (idleTime / 200) to the current tileX, so
							// the sprite moves out in growing steps below 800 ms; at idleTime 600
							// with facing 1 it moves 3 units in that update.
							sprite.setTilePosition(
									sprite.tileX
											+ sprite.facing * (sprite.idleTime / 200),
									sprite.tileY);
							if (!pushSoundPlayed) {
								midlet.playSound(-3, 0);
								pushSoundPlayed = true;
							}
						} else if (sprite.idleTime < 1600) {
							// From 800 to 1600 ms the same steps are subtracted, and clearing the
							// flag lets the next outward stroke play the sound again.
							pushSoundPlayed = false;
							sprite.setTilePosition(
									sprite.tileX
											- sprite.facing * ((sprite.idleTime - 800) / 200),
									sprite.tileY);
						} else {
							// Each full 1600 ms push/return cycle counts once; after two, the
							// sprite is released and openGate opens the gate.
							sprite.moveAccum++;

							sprite.idleTime = 1;
						}
						break;
					case 16:
						if (sprite.idleTime - elapsed == 0) {
							sprite.visible = true;
							sprite.frame = 0;
							pushSoundPlayed = false;
						} else if (sprite.moveAccum >= 2) {
							midlet.releaseSprite(sprite);
							openGate = true;

							midlet.playSound(-3, 0);
						} else if (sprite.idleTime < 800) {
							sprite.setTilePosition(sprite.tileX,
									sprite.tileY + sprite.facing
											* (sprite.idleTime / 200));
							if (!pushSoundPlayed) {
								midlet.playSound(-3, 0);
								pushSoundPlayed = true;
							}
						} else if (sprite.idleTime < 1600) {
							pushSoundPlayed = false;
							sprite.setTilePosition(
									sprite.tileX,
									sprite.tileY
											- sprite.facing * ((sprite.idleTime - 800) / 200));
						} else {
							// Same strokes as type 15 but on tileY; two counted strokes release it
							// and set openGate.
							sprite.moveAccum++;

							sprite.idleTime = 1;
						}
						break;
					case 17:
						// Kept 30 units above the player on every update and released after 2000
						// ms.
						sprite.setTilePosition(player.tileX, player.tileY - 30);
						if (sprite.idleTime - elapsed == 0) {
							sprite.visible = true;
							sprite.frame = 0;
						} else if (sprite.idleTime > 2000) {
							midlet.releaseSprite(sprite);
						}
						break;
					default:
						break;
					}

					// released sprites are dropped from the list
					if (sprite.animType != -1) {
						sprites[kept++] = sprite;
					}
				}

				// Tail slots left by released sprites are nulled so the array matches spriteTotal.
				for (int k4 = kept; k4 < spriteTotal; k4++) {
					sprites[k4] = null;
				}
				spriteTotal = kept;

				// The timeout is checked before the target; both play sound 5 and show a result
				// screen, and break leaves the play switch for this frame.
				if (levelStats[1] > -1 && elapsedTicks > levelStats[1]) {
					midlet.playSound(5, 0);
					pendingEvent = 0;
					lineOfFireTime = 0;
					midlet.showScreen(104);
					break;
				}

				// Losing followers until fewer remain than required ends the level with screen
				// 108.
				if (remainingRequired < levelStats[0]) {
					midlet.playSound(5, 0);
					pendingEvent = 0;
					lineOfFireTime = 0;
					midlet.showScreen(108);
					break;
				}

				// Input and the play clock run only while the player is not dying or dead (1, 2),
				// not at the goal (7) and not held by a gate or bonus effect (8).
				if (player.state != 7
						&& player.state != 8
						&& player.state != 1
						&& player.state != 2) {
					elapsedTicks += elapsed;
					long keys;
					// Key bits taken since the last frame win; with none, the held keys are used.
					// Masks 2 and 3 move on x, 0 and 1 on y, and opposing keys cancel.
					if ((keys = midlet.gameCanvas.takeKeyBits()) == 0L)
						keys = midlet.gameCanvas.heldKeys;
					if (keys != 0L) {
						if ((keys & GameScreen.keyMasks[2]) != 0L) {
							moveX--;
						}
						if ((keys & GameScreen.keyMasks[3]) != 0L) {
							moveX++;
						}
						if ((keys & GameScreen.keyMasks[0]) != 0L) {
							moveY--;
						}
						if ((keys & GameScreen.keyMasks[1]) != 0L) {
							moveY++;
						}
						if ((keys & GameScreen.keyMasks[4]) != 0L) {
						}
					}
				} else if (player.state == 7) {
					// chainBroken is cleared on each update at the goal, so touching a hazard then
					// cannot drop the followers already walking in.
					stateTimer += elapsed;
					chainBroken = false;
					if (stateTimer > 3000) {
						midlet.playSound(4, 0);
						levelScore = 50 * (levelIndex + 2);

						if (cleared == 0)
							levelScore *= 4;

						// The bonus counts followers beyond the target at 500 each, plus 5 per
						// unused second, rounded up, when the level has a time limit. With
						// levelIndex 0 and cleared 0, it starts at 100 * 4 = 400.
						levelScore += (checkpointCount - levelStats[0]) * 500;
						// Example: levelIndex 1, cleared 1, checkpointCount 5, target 3, limit
						// 120000 ms and elapsedTicks 80500 give base 150, plus 1000, secondsUsed
						// 81, plus (120 - 81) * 5 = 195, for 1345.
						int secondsUsed = (elapsedTicks + 999) / 1000;
						if (levelStats[1] > -1)
							levelScore += (levelStats[1] / 1000 - secondsUsed) * 5;
						totalScore += levelScore;

						midlet.showScreen(101);
						break;
					}
				}

				// Velocity is reset every update, so the player stops without input; each pressed
				// axis gives 40960 fixed-point units per 1024 ms, and diagonals are not
				// normalised.
				player.velY = 0;
				player.velX = 0;
				if (moveX != 0 || moveY != 0) {
					player.velX = moveX * 40960;
					player.velY = moveY * 40960;
				}

				// touching an obstacle makes the whole chain let go
				if (chainBroken) {
					// Followers are dropped from the end of the chain back to state 0 with
					// moveAccum cleared; the 1000 ms cooldown stops them rejoining at once.
					spawnCooldown = 1000;

					chainBroken = false;

					while (activeCount > 1) {
						activeSprites[--activeCount].state = 0;
						activeSprites[activeCount].moveAccum = 0;

						activeSprites[activeCount] = null;

						midlet.gameCanvas.stage = 1;
					}
				}

				int playerX = player.position[0];
				int playerY = player.position[1];

				boolean trigger = true;

				int limitY;
				// The goal triggers when the player is within player.layer plus the slot-4 radius
				// of the goal on both axes and the chain holds at least the required followers;
				// otherwise a throttled hint tells how many are needed.
				int limitX = limitY = player.layer + levelStats[4];

				if (player.state == 7) {
					trigger = false;
				} else if (Math.abs(playerX - levelStats[2]) > limitX) {
					trigger = false;
				} else if (Math.abs(playerY - levelStats[3]) > limitY) {
					trigger = false;
				} else if (activeCount - 1 < levelStats[0]) {
					if (messageTimer < 1) {
						messageTimer = 5000;

						midlet.showPendingMessage(GameData.formatRequired(
								levelStats[0]));
					}
					trigger = false;
				}

				if (trigger) {
					// A target of -1 finishes the level at once; otherwise every follower heads
					// for the goal in state 4 and the player waits in state 7 for the 3000 ms
					// countdown.
					if (levelStats[0] == -1) {
						midlet.showScreen(101);
						break;
					}
					for (int i9 = 1; i9 < activeCount; i9++) {
						activeSprites[i9].state = 4;
					}

					checkpointCount = activeCount - 1;
					player.state = 7;
				}

				// Scans every sprite the midlet holds, skipping the player and followers already
				// chained (state 3) or heading home (state 4); the square range is twice the
				// player's radius plus the other's, or 55296 (54 units) for free followers.
				for (int k6 = 0; k6 < midlet.allocatedSprites; k6++) {
					Sprite nearby;
					if ((nearby = midlet.sprites[k6]) != player
							&& (nearby.animType != 2 && nearby.animType != 3
									|| nearby.state != 3 && nearby.state != 4)) {
						boolean inRange = true;
						int rangeY;
						int rangeX = rangeY = (player.layer << 1) + nearby.layer;

						if ((nearby.animType == 2 || nearby.animType == 3)
								&& nearby.state == 0) {
							rangeY = 55296;
							rangeX = 55296;
						}

						if (Math.abs(playerX - nearby.position[0]) > rangeX) {
							inRange = false;
						} else if (Math.abs(playerY - nearby.position[1]) > rangeY) {
							inRange = false;
						}

						if (inRange) {
							switch (nearby.animType) {
							case 2:
							case 3:
								switch (nearby.state) {
								case 0:
									// A free follower joins only when the cooldown is over and the
									// chain has room; continue moves on to the next sprite because
									// this switch sits inside the loop.
									if (spawnCooldown == 0 && activeCount < activeSprites.length) {
										nearby.state = 3;
										activeSprites[activeCount++] = nearby;

										midlet.gameCanvas.stage = 1;
									}
									continue;
								case 5: {
									boolean freed = false;

									// keysHeld counts the keys collected; one key can free every
									// caged character in range at once.
									if (keysHeld > 0) {
										// One key frees every caged follower within eight times
										// the player's radius plus its own, but it is spent only
										// when at least one was freed; freeing also adds a type-17
										// marker above the player.
										for (int j9 = 0; j9 < midlet.activeSpriteCount; j9++) {
											Sprite prisoner;
											if (((prisoner = midlet.sprites[j9]).animType == 2 || prisoner.animType == 3)
													&& prisoner.state == 5) {
												boolean inCageRange = true;
												int cageY;
												int cageX = cageY = (player.layer << 3) + prisoner.layer;

												if (Math.abs(playerX - prisoner.position[0]) > cageX) {
													inCageRange = false;
												} else if (Math.abs(playerY - prisoner.position[1]) > cageY) {
													inCageRange = false;
												}
												if (inCageRange) {
													prisoner.state = 0;
													prisoner.setImage(midlet.getImage(7, midlet.followerVariant), 16);

													prisoner.setLayers(0,
															prisoner.imageWidth << 9,
															null, 0);

													freed = true;
												}
											}
										}

										if (freed) {
											keysHeld--;

											midlet.gameCanvas.stage = 1;

											Sprite emitSprite = midlet.createSprite(17);
											emitSprite.setTilePosition(
													player.tileX,
													player.tileY - 30);
											emitSprite.step[0] = emitSprite.position[0];
											emitSprite.step[1] = emitSprite.position[1];
											emitSprite.depthOffset = emitSprite.tileY + player.tileY;
											emitSprite.visible = false;
											addSprite(emitSprite);
										}
										continue;
									}
									// Without a key, a throttled hint is shown instead.
									if (messageTimer < 1) {
										messageTimer = 5000;

										midlet.showPendingMessage(GameData.MSG_NEED_GEM);
									}
									continue;
								}
								default:
									continue;
								}
							case 9:
								// Each pickup is counted, released and marks the canvas stage;
								// only the first pickup of each kind, tracked in collectedFlags,
								// shows a message.
								if ((collectedFlags & flagCoin) == 0) {
									collectedFlags |= flagCoin;

									midlet.showPendingMessage(GameData.MSG_COIN);
								}

								coinsHeld++;

								midlet.releaseSprite(nearby);

								midlet.gameCanvas.stage = 1;
								break;
							case 10:
								if ((collectedFlags & flagGem) == 0) {
									collectedFlags |= flagGem;

									midlet.showPendingMessage(GameData.MSG_GEM);
								}

								gemCount++;

								midlet.releaseSprite(nearby);

								midlet.gameCanvas.stage = 1;
								break;
							case 11:
								if ((collectedFlags & flagKey) == 0) {
									collectedFlags |= flagKey;

									midlet.showPendingMessage(GameData.MSG_KEY);
								}

								keysHeld++;

								midlet.releaseSprite(nearby);

								midlet.gameCanvas.stage = 1;
								break;
							default:
								break;
							}
						}
					}
				}

				// The cooldown counts down by elapsed and is clamped at zero, since the join test
				// checks for exactly zero.
				if (spawnCooldown != 0) {
					spawnCooldown -= elapsed;

					if (spawnCooldown < 0)
						spawnCooldown = 0;
				}

				// partial insertion sort of the followers by y
				for (int j6 = 1; j6 < activeCount; j6 += 2) {
					// Only odd slots are inserted each frame, so the chain becomes sorted by y
					// over several frames rather than at once; slot 0, the player, never moves.
					// The nearest-neighbour search below relies on this order to stop early.
					Sprite sprite5 = activeSprites[j6];
					int slot;
					for (slot = j6 - 1; slot > 0 && activeSprites[slot].position[1] > sprite5.position[1]; slot--) {
						activeSprites[slot + 1] = activeSprites[slot];
					}
					activeSprites[slot + 1] = sprite5;
				}

				int layer = midlet.tileMap.getLayerInfo(0)[15];

				// The goal is placed in the shared scratch sprite so followers in state 4 can
				// steer at it like at any sprite.
				Sprite goal;
				(goal = Steering.scratchSprite).setPixelPosition(levelStats[2], levelStats[3]);

				for (int l6 = 1; l6 < activeCount; l6++) {
					Sprite follower = activeSprites[l6];

					tmpVecA[1] = 0;
					tmpVecA[0] = 0;

					Sprite target = player;
					Sprite neighbour = null;

					// Default distances are the follower's radius, twice that, and their sum;
					// followers heading to the goal use a quarter and a half of the radius
					// instead.
					int near = follower.layer;
					int far = follower.layer << 1;
					int reach = near + far;

					if (follower.state == 4) {
						near = follower.layer >> 2;
						far = follower.layer >> 1;
						reach = near + far;

						target = goal;
					}

					int closest = 0;
					int closestDist = 1073741824;

					// The search breaks once another follower lies more than reach below, which
					// assumes the near-sorted order; followers above are compared at any distance.
					for (int l8 = 1; l8 < activeCount; l8++) {
						if (l6 != l8) {
							Sprite other;
							int dy;
							if ((dy = (other = activeSprites[l8]).position[1] - follower.position[1]) > reach) {
								break;
							}

							int dx = Math.abs(follower.position[0] - other.position[0]);
							int ady = Math.abs(dy);

							int dist;
							// Components are shifted right by 5 before squaring so the sum stays
							// inside int range; the cheap axis tests run first so the square root
							// is taken only for candidates that can win.
							if (dx < closestDist && ady < closestDist && (dist = MathUtil.sqrtTimes32(
									(dx >> 5) * (dx >> 5) + (ady >> 5) * (ady >> 5))) < closestDist) {
								closestDist = dist;
								closest = l8;
							}
						}
					}

					if (closest > 0) {
						Sprite other = activeSprites[closest];
						Trig.subtract(tmpVecA, other.position, follower.position);
						Trig.subtract(tmpVecB, target.position, follower.position);
						Trig.normalize(tmpVecA, tmpVecA);
						Trig.normalize(tmpVecB, tmpVecB);

						// follow the nearest follower when it lies in the same direction
						if (Trig.dot(tmpVecA, tmpVecB) > 512) {
							// Trailing the neighbour tightens the distances to half the radius and
							// the radius; otherwise the original target is kept and the neighbour
							// is only steered around.
							target = other;
							neighbour = null;

							near = follower.layer >> 1;
							far = follower.layer;
							reach = near + far;
						} else {
							neighbour = other;
						}
					}

					// steerWithin is tried first against the player; only when it reports no
					// steering does the follower also steer toward its target, and each step's
					// acceleration is summed before advance.
					boolean steered = Steering.steerWithin(follower, player, elapsed,
							near, far, 512, true);

					follower.accelX = Steering.steerX;
					follower.accelY = Steering.steerY;

					if (!steered) {
						Steering.steerToward(follower, target, elapsed,
								reach, far);

						follower.accelX += Steering.steerX;
						follower.accelY += Steering.steerY;
					}

					// The last argument tells steerAround whether this follower comes before the
					// neighbour in the chain.
					if (neighbour != null) {
						Steering.steerAround(follower, neighbour, elapsed,
								near, 512, l6 < closest);
						follower.accelX += Steering.steerX;
						follower.accelY += Steering.steerY;
					}

					follower.advance(elapsed);
				}

				// The lookahead band is 48 pixels plus the distance covered this frame at the
				// player's 40-pixel speed, all in 10-bit fixed point. With elapsed 50: 49152 +
				// (40960*50 >> 10) = 49152 + 2000.
				int lookahead = 49152 + (40960 * elapsed >> 10);

				// findInsertIndex gives the first sorted sprite whose anchor y is greater than the
				// player's y minus the lookahead; the obstacle scan starts there.
				int first = findInsertIndex(player.position[1] - lookahead);

				Sprite body;
				// The player is swept first, then each follower; the loop also stops at a null
				// slot, and a follower rescued at the goal has the last one swapped into its slot.
				for (int bodyIndex = 0; bodyIndex < activeCount && (body = activeSprites[bodyIndex]) != null; bodyIndex++) {
					// sweepLimit is reset to the 20 rows of sweepBuffer for each body.
					sweepLimit[0] = 20;

					// This frame's displacement in fixed point: velocity times elapsed over 1024.
					tmpVecA[0] = body.velX * elapsed >> 10;
					tmpVecA[1] = body.velY * elapsed >> 10;

					// The share of the move allowed, out of 1024: 1024 moves fully, 0 not at all,
					// and values between move that fraction after the obstacle scan.
					int moveScale = 1024;

					if (midlet.tileMap.sweepBody(body, 0, tmpVecA, false, sweepBuffer, sweepLimit, sweepResult)) {
						midlet.tileMap.cellToPixel(0, sweepResult.cellX, sweepResult.cellY, tmpPoint);

						if (sweepResult.contained) {
							tmpVecB[0] = tmpPoint[0] << 10;
							tmpVecB[1] = tmpPoint[1] << 10;
							Trig.subtract(tmpVecB, body.position, tmpVecB);

							int length = Trig.length(tmpVecB);
							int radius = layer + body.layer;
							// The push scales the offset so the body ends 9/8 of the combined
							// radius from the contact. With radius 16384 and length 8192: (18432
							// << 5) / 256 - 1024 = 1280, scaling 8192 to 10240 and leaving the
							// body 18432 away.
							int push = ((radius + (radius >> 3)) << 5) / (length >> 5) - 1024;

							Trig.scale(tmpVecB, tmpVecB, push);
							body.move(tmpVecB[0], tmpVecB[1]);
							moveScale = 0;
						} else if (sweepResult.time < 1024) {
							tmpVecB[0] = tmpPoint[0] << 10;
							tmpVecB[1] = tmpPoint[1] << 10;
							Trig.subtract(tmpVecB, tmpVecB, body.position);
							if (Trig.dot(tmpVecA, tmpVecB) > 0) {
								moveScale = sweepResult.time * 7 >> 3;
								body.update(elapsed * sweepResult.time * 7 >> 13);
								// Followers are also nudged 1/16 of their offset away from the
								// contact point.
								if (bodyIndex != 0) {
									tmpVecB[0] = body.position[0] - (tmpPoint[0] << 10) >> 4;
									tmpVecB[1] = body.position[1] - (tmpPoint[1] << 10) >> 4;
									body.move(tmpVecB[0], tmpVecB[1]);
								}
							}
						}

						midlet.tileMap.getTileAt(tmpPoint, null);
					}

					// After the player, the scan start is recomputed once from the first follower;
					// later followers reuse it together with the increments made below.
					if (bodyIndex == 1) {
						first = findInsertIndex(body.position[1] - lookahead);
					}

					for (int j10 = first; j10 < spriteTotal; j10++) {
						Sprite obstacle;
						int dy;
						// Obstacles far above the body move the start forward for later bodies,
						// and the first one far below ends the scan, which holds only because the
						// list is sorted by step[1].
						if ((dy = (obstacle = sprites[j10]).step[1] - body.position[1]) < -lookahead) {
							first++;
						}
						if (dy > lookahead) {
							break;
						}

						boolean collides = true;

						// Decides which obstacles can collide: released ones and type 5 never,
						// type-4 sprites not while falling (state 0) or in state 4, nor in state 3
						// for a player in state 8, and gates only while closed (state 0).
						switch (obstacle.animType) {
						case -1:
							collides = false;
							break;
						case 4:
							switch (obstacle.state) {
							case 0:
							case 4:
								collides = false;
								break;
							case 3:
								if (body == player && player.state == 8) {
									collides = false;
								}
								break;
							default:
								break;
							}
							break;
						case 5:
							collides = false;
							break;
						case 12:
							if (obstacle.state != 0)
								collides = false;
							// A pending openGate is consumed by the first gate met in state 2 or
							// 1, which opens to frame 1 or 2 in state 3, frees the player from
							// state 8 and adds two type-18 sprites that push bodies out.
							if (openGate) {
								if (obstacle.state == 2) {
									obstacle.frame = 1;
									obstacle.state = 3;
									openGate = false;
								} else if (obstacle.state == 1) {
									obstacle.frame = 2;
									obstacle.state = 3;
									openGate = false;
								}

								if (!openGate) {
									player.state = 0;
									// Without bit 0x02 the gate is horizontal and the pair goes at
									// x + 25 and x - 16, 20 units below its y; a vertical gate
									// gets them at x - 9 and x - 2, 29 units above.
									if (0 == (obstacle.flags & 0x02)) {
										int sy = obstacle.tileY + 16 + 4;
										Sprite emitSprite = midlet.createSprite(18);
										emitSprite.setTilePosition(obstacle.tileX + 32 - 7,
																	sy);
										emitSprite.depthOffset = obstacle.emitDepth;
										emitSprite.step[0] = emitSprite.position[0];
										emitSprite.step[1] = emitSprite.position[1];
										emitSprite.visible = true;
										addSprite(emitSprite);
										emitSprite = midlet.createSprite(18);
										emitSprite.setTilePosition(obstacle.tileX - 32 + 16,
																	sy);
										emitSprite.depthOffset = obstacle.emitDepth;
										emitSprite.step[0] = emitSprite.position[0];
										emitSprite.step[1] = emitSprite.position[1];
										emitSprite.visible = true;
										addSprite(emitSprite);
									} else {
										Sprite emitSprite = midlet.createSprite(18);
										emitSprite.setTilePosition(obstacle.tileX - 9,
																	obstacle.tileY - 32 + 3);
										emitSprite.depthOffset = obstacle.emitDepth;
										emitSprite.step[0] = emitSprite.position[0];
										emitSprite.step[1] = emitSprite.position[1];
										emitSprite.visible = true;
										addSprite(emitSprite);
										emitSprite = midlet.createSprite(18);
										emitSprite.setTilePosition(obstacle.tileX - 9 + 7,
																	obstacle.tileY - 32 + 3);
										emitSprite.depthOffset = obstacle.emitDepth;
										emitSprite.step[0] = emitSprite.position[0];
										emitSprite.step[1] = emitSprite.position[1];
										emitSprite.visible = true;
										addSprite(emitSprite);
									}
								}
							}
							break;
						default:
							break;
						}

						if (!collides)
							continue;

						boolean hit = false;

						sweepResult.contained = false;
						probe.setPixelPosition(obstacle.step[0],
								obstacle.step[1]);
						probe.setLayers(0,
								obstacle.layer, null, 0);

						// A moving body uses the swept test against the probe; a still one uses a
						// square then circle overlap, which counts as contained.
						if (Trig.length(tmpVecA) > 0) {
							hit = TileMap.collide(body,
									probe, tmpVecA,
									false, sweepResult);
						} else {
							tmpVecB[0] = obstacle.step[0];
							tmpVecB[1] = obstacle.step[1];

							Trig.subtract(tmpVecB,
									body.position, tmpVecB);

							int radius = obstacle.layer
									+ body.layer;

							if (Math.abs(tmpVecB[0]) < radius
									&& Math.abs(tmpVecB[1]) < radius
									&& Trig.dot(tmpVecB, tmpVecB) < radius * radius >> 10) {
								hit = true;
								sweepResult.contained = true;
							}
						}

						if (hit) {
							boolean atGate = false;
							boolean silenceCannon = false;

							if (sweepResult.contained) {
								boolean pushOut = false;

								// Overlap rules: a blasting type-4 sprite pushes out any living
								// body; for the player a state-3 one feeds the line-of-fire timer
								// and, with a coin, is silenced instead; other type-4 cases fall
								// through, so the player breaks the chain and followers are pushed
								// out.
								switch (obstacle.animType) {
								case 4:
									if (obstacle.state == 2) {
										if (body.state != 1
												&& body.state != 2) {
											pushOut = true;
										}
										break;
									}
									if (bodyIndex == 0
											&& body.state != 1
											&& body.state != 2
											&& obstacle.state == 3) {
										inLineOfFire = true;
										lineOfFireTime += elapsed;
										if (coinsHeld > 0) {
											silenceCannon = true;
											break;
										}
									}
									// falls through
								case 7:
									if (bodyIndex == 0) {
										chainBroken = true;
									} else {
										pushOut = true;
									}
									break;
								case 12:
									// The player stands at a closed gate; with a gem and at least
									// two followers it goes on to the gate logic, otherwise it is
									// pushed back.
									if (bodyIndex == 0) {
										atGate = true;
										if (gemCount >= 1 && activeCount >= 3) {
											break;
										}
										pushOut = true;
									}
									break;
								// Type-18 sprites push every body out.
								case 18:
									pushOut = true;
									break;
								default:
									break;
								}

								if (pushOut) {
									tmpVecB[0] = obstacle.step[0];
									tmpVecB[1] = obstacle.step[1];
									Trig.subtract(tmpVecB,
											body.position,
											tmpVecB);
									int length = Trig.length(tmpVecB);
									int radius = obstacle.layer + body.layer;
									int push = ((radius + (radius >> 3)) << 5) / (length >> 5)
											- 1024;
									Trig.scale(tmpVecB, tmpVecB, push);
									body.move(
											tmpVecB[0],
											tmpVecB[1]);
								}
								// Any overlap stops this body's own move for the frame.
								moveScale = 0;
							} else if (sweepResult.time < moveScale) {
								// A swept hit earlier than the current limit: for the player,
								// type-4 and type-7 hazards break the chain without blocking,
								// except that a blasting one blocks and a state-3 one with a coin
								// is silenced and blocks; a gate blocks and sets atGate. Followers
								// are blocked by anything here.
								boolean blocks = true;

								if (bodyIndex == 0) {
									switch (obstacle.animType) {
									case 4:
										if (obstacle.state == 2) {
											break;
										}
										if (obstacle.state == 3) {
											inLineOfFire = true;
											lineOfFireTime += elapsed;

											if (coinsHeld > 0) {
												silenceCannon = true;
												break;
											}
										}
										chainBroken = true;
										blocks = false;
										break;
									case 7:
										chainBroken = true;
										blocks = false;
										break;
									case 12:
										atGate = true;
										break;
									default:
										break;
									}
								}

								// Blocking counts only when moving toward the obstacle, and then
								// stops the body at 7/8 of the hit time.
								if (blocks) {
									tmpVecB[0] = obstacle.step[0];
									tmpVecB[1] = obstacle.step[1];
									Trig.subtract(tmpVecB,
											tmpVecB,
											body.position);
									if (Trig.dot(
											tmpVecA,
											tmpVecB) > 0) {
										moveScale = sweepResult.time * 7 >> 3;
									}
								}
							}
							if (silenceCannon) {
								// a bonus silences the cannon or its whole group
								if (obstacle.groupId == -1) {
									// A sprite without a group is silenced alone; otherwise every
									// state-3 type-4 sprite sharing its groupId is, each adding
									// one to pendingRespawns.
									obstacle.state = 6;
									obstacle.idleTime = 0;
									pendingRespawns++;
								} else {
									for (int k10 = 0; k10 < spriteTotal; k10++) {
										if (sprites[k10].animType == 4
												&& sprites[k10].state == 3
												&& sprites[k10].groupId == obstacle.groupId) {
											sprites[k10].state = 6;
											sprites[k10].idleTime = 0;
											pendingRespawns++;
										}
									}
								}

								// One coin is spent per silence, the player is held in state 8 and
								// a type-14 effect is added 10 units above the obstacle; its end
								// releases the silenced sprites and the player.
								coinsHeld--;

								Sprite emitSprite = midlet.createSprite(14);

								player.state = 8;

								emitSprite.setTilePosition(
										obstacle.tileX,
										obstacle.tileY - 10);
								emitSprite.step[0] = emitSprite.position[0];
								emitSprite.step[1] = emitSprite.position[1];
								emitSprite.depthOffset = player.depthOffset + 1;
								emitSprite.visible = false;
								addSprite(emitSprite);

								midlet.gameCanvas.stage = 1;
							}
							if (atGate) {
								// The gate asks for a gem first, then for at least two followers;
								// each missing condition gives a throttled hint.
								if (gemCount < 1) {
									if (messageTimer < 1) {
										messageTimer = 5000;

										midlet.showPendingMessage(GameData.MSG_NO_GEM);
									}
								} else if (activeCount < 3) {
									if (messageTimer < 1) {
										messageTimer = 5000;

										midlet.showPendingMessage(GameData.MSG_NEED_MORE);
									}
								} else {
									player.state = 8;
									int yFacing;
									// The player's side decides the push: a horizontal gate
									// compares y, a vertical one x; a negative difference sets
									// gate state 2 and direction 1, otherwise state 1 and
									// direction -1, and that state later picks frame 1 or 2 when
									// the gate opens.
									if ((obstacle.flags & 0x02) == 0) {
										yFacing = obstacle.tileY - body.tileY;
									} else {
										yFacing = obstacle.tileX - body.tileX;
									}

									int direction;
									if (yFacing < 0) {
										obstacle.state = 2;
										direction = 1;
									} else {
										obstacle.state = 1;
										direction = -1;
									}
									// The gem is spent and a push sprite is added: type 16 moving
									// along y for a horizontal gate, type 15 along x for a
									// vertical one, with its facing set to the direction.
									gemCount--;
									Sprite emitSprite;
									if ((obstacle.flags & 0x02) == 0) {
										emitSprite = midlet.createSprite(16);
										emitSprite.setTilePosition(obstacle.tileX,
												player.tileY);

										if (direction == 1) {
											emitSprite.depthOffset = obstacle.depthOffset + (emitSprite.frameHeight >> 1);
										} else {
											emitSprite.depthOffset = obstacle.depthOffset - 1;
										}
									} else {
										emitSprite = midlet.createSprite(15);
										emitSprite.setTilePosition(player.tileX,
												obstacle.tileY);

										emitSprite.depthOffset = obstacle.depthOffset - 1;
									}
									emitSprite.facing = direction;
									emitSprite.step[0] = emitSprite.position[0];
									emitSprite.step[1] = emitSprite.position[1];
									emitSprite.visible = false;
									addSprite(emitSprite);

									midlet.gameCanvas.stage = 1;
								}
							}
						}
					}

					// Dying characters (state 1) step a frame every 250 ms up to the last, frame 1
					// for followers and frame 3 for the player, and enter state 2 after more than
					// 1000 ms on it; for the player that also shows the screen chosen by
					// pendingEvent.
					for (int k10 = 0; k10 < midlet.allocatedSprites; k10++) {
						Sprite sprite6a;
						if (!((sprite6a = midlet.sprites[k10]).animType == 0
								|| sprite6a.animType == 1
								|| sprite6a.animType == 2 || sprite6a.animType == 3))
							continue;

						if (sprite6a.state == 1) {
							sprite6a.idleTime += elapsed;

							if (sprite6a.idleTime > 250) {
								int frameLimit = 0;
								if (sprite6a.animType == 2 || sprite6a.animType == 3) {
									frameLimit = 2;
								} else if (sprite6a.animType == 0 || sprite6a.animType == 1) {
									frameLimit = 4;
								}

								if (sprite6a.frame >= frameLimit - 1) {
									if (sprite6a.idleTime > 1000) {
										sprite6a.state = 2;

										if (sprite6a.animType == 0 || sprite6a.animType == 1) {
											midlet.playSound(5, 0);
											switch (pendingEvent) {
											case 1:
												pendingEvent = 0;
												midlet.showScreen(104);
												break;
											case 2:
												pendingEvent = 0;
												lineOfFireTime = 0;
												midlet.showScreen(105);
												break;
											case 3:
												pendingEvent = 0;
												lineOfFireTime = 0;
												midlet.showScreen(106);
												break;
											case 4:
												pendingEvent = 0;
												midlet.showScreen(107);
												break;
											case 5:
												pendingEvent = 0;
												lineOfFireTime = 0;
												midlet.showScreen(108);
												break;
											default:
												break;
											}
										}

										break;
									}
								} else {
									sprite6a.idleTime = 0;
									sprite6a.frame++;
								}
							}
						} else if (sprite6a.state == 5
								&& sprite6a.frame < 1) {
							// A caged character animates from frame 0 to frame 1 once, 250 ms
							// after being caged.
							sprite6a.idleTime += elapsed;
							if (sprite6a.idleTime > 250) {
								sprite6a.idleTime = 0;
								sprite6a.frame++;
							}
						}
					}

					// Applies this body's remaining move: full at 1024, none at 0, scaled
					// otherwise, for example moveScale 448 with elapsed 40 gives 17 ms.
					if (moveScale == 1024) {
						body.update(elapsed);
					} else if (moveScale != 0) {
						body.update(elapsed * moveScale >> 10);
					}

					// followers that reach the goal are rescued
					if (body.state == 4) {
						// A follower heading home is rescued inside a square of twice its radius
						// around the goal; it is released, the last follower swaps into its slot
						// and bodyIndex steps back so that one is processed too.
						boolean arrived = true;

						int arriveY;
						int arriveX = arriveY = body.layer << 1;

						if (Math.abs(body.position[0] - levelStats[2]) > arriveX) {
							arrived = false;
						} else if (Math.abs(body.position[1] - levelStats[3]) > arriveY) {
							arrived = false;
						}
						if (arrived) {
							activeCount--;
							midlet.releaseSprite(body);
							activeSprites[bodyIndex] = activeSprites[activeCount];
							activeSprites[activeCount] = null;
							bodyIndex--;

							rescuedCount++;

							midlet.gameCanvas.stage = 1;
						}
					}
				}

				// records are spawned once the player comes within their range
				for (int i7 = 0; i7 < lineSegments.length; i7++) {
					// Records are scanned until the first retired one, since retired records sit
					// at the tail; the player must be inside the range as a circle in whole units,
					// so range 100 with offsets 60 and 70 spawns (3600 + 4900 < 10000).
					short[] segments;
					if ((segments = lineSegments[i7]) != null) {
						short sizeStep = segments[0];
						short range;

						for (int index = 1; index < segments.length
								&& (range = segments[index + 2]) >= 0; index += sizeStep) {
							short spawnX = segments[index + 0];
							short spawnY = segments[index + 1];
							short referenceX;
							short referenceY;

							// Type-4 records measure distance from their reference point at
							// offsets 4 and 5, the others from their spawn point.
							if (i7 == 0) {
								referenceX = segments[index + 4];
								referenceY = segments[index + 5];
							} else {
								referenceX = spawnX;
								referenceY = spawnY;
							}

							boolean inside = false;

							int distX;
							if ((distX = Math.abs(player.tileX - referenceX)) < range) {
								int distY = Math.abs(player.tileY - referenceY);
								if (distX < range
										&& distX * distX + distY * distY < range * range) {
									inside = true;
								}
							}
							if (inside) {
								switch (i7) {
								case 0: {
									// A type-4 record becomes a hidden type-4 sprite and a hidden
									// type-5 sprite, both at the spawn point; reserveSlots opens
									// two adjacent slots in sorted position and both are filled
									// before the list is read again.
									Sprite sector = midlet.createSprite(4);
									sector.setTilePosition(
											spawnX,
											spawnY);
									sector.step[0] = sector.position[0];
									sector.step[1] = sector.position[1];
									sector.layerCount = segments[index + 3];
									sector.groupId = segments[index + 6];

									sector.visible = false;

									int insertAt = reserveSlots(sector.step[1], 2);

									sprites[insertAt++] = sector;

									Sprite shadow = midlet.createSprite(5);
									shadow.setTilePosition(
											spawnX,
											spawnY);
									shadow.step[0] = shadow.position[0];
									shadow.step[1] = shadow.position[1];
									shadow.visible = false;

									sprites[insertAt] = shadow;
									break;
								}
								case 1: {
									Sprite sector = midlet.createSprite(7);
									sector.setTilePosition(
											referenceX,
											referenceY);
									sector.step[0] = sector.position[0];
									sector.step[1] = sector.position[1];
									// Duration is the record's short times 1024, compared with
									// idleTime in milliseconds: 3 gives 3072 ms.
									sector.duration = segments[index + 4] << 10;
									sector.visible = false;

									addSprite(sector);
									break;
								}
								default:
									break;
								}

								// move the last live record into this slot and retire it
								int last;
								// Walks back from the end past retired records to the last live
								// one, copies it over the spawned record, retires its old slot and
								// steps index back so the copy is checked in this pass. With live
								// A, B, C, spawning A leaves C, B and a retired slot; if the
								// spawned record was itself the last live one it is copied onto
								// itself and retired.
								for (last = segments.length - sizeStep; last > 0 && segments[last + 2] < 0; last -= sizeStep) {
								}
								for (int n = 0; n < sizeStep; n++) {
									segments[index + n] = segments[last + n];
								}
								segments[last + 2] = -1;
								index -= sizeStep;
							}
						}
					}
				}

				// The view follows the player on every update.
				midlet.tileMap.setScroll(
						player.tileX - cameraCenterX,
						player.tileY - cameraCenterY);
				break;
			}
			default:
				break;
			}

			if (!paused)
				midlet.requestFrame();
			return;
		}

		// Reached when levelStarting was set or elapsed is negative: the flag is cleared and the
		// next frame is requested.
		levelStarting = false;
		midlet.requestFrame();
	}

	/**
	 * Stores the midpoint of the bounds; bounds (0, 0, 176, 208) give (88, 104).
	 */
	public final void setCameraBounds(
			int minX, int minY, int maxX, int maxY) {

		cameraCenterX = (maxX + minX) / 2;
		cameraCenterY = (maxY + minY) / 2;
	}

	/**
	 * Inserts after any sprites with the same step[1], so equal anchors keep their insertion
	 * order.
	 */
	public final void addSprite(Sprite sprite) {

		int i = reserveSlots(
				sprite.step[1], 1);
		sprites[i] = sprite;
	}

	/**
	 * Opens count empty slots where y belongs by shifting the tail right and returns the first.
	 * For step[1] values 10, 20, 30 with y 20 and count 2: index 2, spriteTotal 5, the 30 moves to
	 * slot 4 and slots 2 and 3 are null. The caller must fill every reserved slot, as the update
	 * loop reads each entry up to spriteTotal.
	 */
	public final int reserveSlots(int y, int count) {
		int i = findInsertIndex(y);

		spriteTotal += count;

		for (int insertIdx = spriteTotal - 1; insertIdx >= i + count;
				insertIdx--) {
			sprites[insertIdx] = sprites[insertIdx - count];
		}

		for (int reserve = 0; reserve < count; reserve++)
			sprites[i + reserve] = null;

		return i;
	}

	/**
	 * Scans back from the end and returns the index just past the last sprite whose step[1] is at
	 * most refY, or 0 when none is or the list is empty; with 10, 20, 30, refY 20 gives 2 and refY
	 * 5 gives 0.
	 */
	public final int findInsertIndex(int refY) {
		int insertIndex = 0;

		for (int i = spriteTotal - 1; i >= 0; i--) {
			if (sprites[i].step[1] <= refY) {
				insertIndex = i + 1;

				break;
			}
		}

		return insertIndex;
	}

}
