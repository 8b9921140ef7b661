/*
 * Runs a play session through one shared instance. It loads the overlay sprites, the optional
 * sound effects and the player sheet once, then starts fresh or restores a 13-byte save slot. Each
 * update() either loads the next "/N.lvl" resource into the engine, offering a save, or handles
 * the quit confirmation, level-end messages, the hint timer and the remembered player target.
 * While flag 32 is set, update() instead scrolls the view and takes typed numeric codes. Control
 * state lives largely in bit flags on this object, the engine's target scene and the player actor,
 * and the blocking dialogs are run from inside update().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameLevel extends BaseScreen
{
	/**
	 * Counts update() calls while flag 32 is clear. It is reset to 0 on each level load and
	 * compared with hintDelay for both the hint actor and the overlay dial.
	 */
	public int frameCounter = 0;

	public byte levelIndex = 0;

	/**
	 * Frames until the hint appears, recomputed per level as 7000 / (2 + difficulty). For example,
	 * difficulty 0 gives 3500 and difficulty 2 gives 1750.
	 */
	private int hintDelay = 3500;

	/**
	 * Actor whose health bar paintOverlay draws. It is kept for 20 updates after the player last
	 * had it as target.
	 */
	private GameActor targetUnit = null;

	private int targetTimer = 0;

	public byte difficulty;

	/**
	 * Stays null unless option 0 was 0 at load time; in that case playSound does nothing.
	 */
	private SoundPlayer[] sounds = null;

	public GameActor player = null;

	private GameActor hintEffect = null;

	/**
	 * Overlay sheets: 0 and 1 are the digit sets drawNumber chooses between, 2 holds the life
	 * icons and 3 the hint dial.
	 */
	private SpriteSheet[] sprites = new SpriteSheet[4];

	/**
	 * stop() nulls this, so the next loadLevel builds a new instance and loads its resources
	 * again.
	 */
	private static GameLevel instance = null;

	/**
	 * One dialog reused for every in-game message; its openMessage and getResult calls are made
	 * from update().
	 */
	private static SelectMenu dialog = new SelectMenu();

	/**
	 * First code of a two-step numeric command, waiting for its operand; 0 when nothing is
	 * pending.
	 */
	private int pendingCommand = 0;

	/**
	 * Resources load once per instance, guarded by flag 128. A positive argument is passed to
	 * loadGame as a save slot, and anything else starts a new game via reset(). In both cases the
	 * level itself is loaded by the next update().
	 */
	public static GameLevel loadLevel(int levelIndex) throws IOException
	{
		if (instance == null)
			instance = new GameLevel();
		GameLevel gl = instance;
		gl.setFlag(64, false);
		if (!gl.hasFlags(128))
		{
			GameEngine ge = GameEngine.getInstance();
			ge.showProgress(-1, 0, 3, ResourceStore.strings[18], true);
			ResourceStore res = new ResourceStore();
			res.loadResources("/Overlay.pak", true);

			gl.sprites[0] = res.getSprite(0);
			gl.sprites[1] = res.getSprite(1);
			gl.sprites[2] = res.getSprite(2);
			gl.sprites[3] = res.getSprite(3);

			ge.flushFrame();
			// Sound effects are loaded only when option 0 is 0.
			if (ResourceStore.getOption(0) == 0)
			{
				res.loadResources("/Sfx.pak", true);
				gl.sounds = new SoundPlayer[7];
				for (int i = 0; i < gl.sounds.length; i++)
					gl.sounds[i] = res.getSound(i);
			}
			ge.flushFrame();
			// Ensures the sheet for actor type 32, the type reset() creates for the player, is
			// loaded.
			byte k = GameActor.sheetFor(32);
			if (!GameActor.isLoaded(k))
				GameActor.loadSheet(k, res, true);
			ge.setProgress(100, true);
			gl.setFlag(128, true);
			ge.showProgress(-1, 0, 1, null, true);
		}
		if (levelIndex > 0)
			gl.loadGame(levelIndex);
		else
			gl.reset();
		return instance;
	}

	public static GameLevel getInstance()
	{
		return instance;
	}

	public static void destroy()
	{
		if (instance != null)
			instance.stop();
	}

	/**
	 * When flag 1 was set, this clears it and yields until flag 2 becomes set, so it blocks until
	 * then; it never returns if flag 2 stays clear.
	 */
	public final void stop()
	{
		setFlag(64, false);
		if (hasFlags(1))
		{
			setFlag(1, false);
			while (!hasFlags(2))
				Thread.yield();
		}
		instance = null;
	}

	/**
	 * New-game state: levelIndex 0 makes the next update() load level 1, difficulty comes from
	 * option 4, and a fresh player starts with zero reward.
	 */
	private void reset()
	{
		super.clearFlags();
		levelIndex = 0;
		difficulty = ResourceStore.getOption(4);
		player = GameActor.create(32);
		player.clearFlags();
		player.reward = 0;
	}

	private void loadGame(int slot)
	{
		reset();
		DataInputStream dis;
		byte[] saveData = ResourceStore.readSave(slot);
		// The 13 bytes are a version byte, level, difficulty, a 4-byte reward, the upgrades array
		// and a 2-byte health; this adds up when getUpgrades() is 4 bytes long. Any other size or
		// version keeps the reset() state.
		if ((saveData != null) && (saveData.length == 13))
		{
			try
			{
				dis = new DataInputStream(new ByteArrayInputStream(saveData));
				if (dis.read() == 1)
				{
					// The level is stored minus one because update() loads levelIndex + 1. A save
					// made on level 5 therefore reloads /5.lvl.
					levelIndex = (byte) (dis.read() - 1);
					difficulty = (byte) dis.read();
					player.reward = dis.readInt();
					dis.readFully(player.getUpgrades());
					player.health = dis.readShort();
					setFlag(512, true);
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Builds a slot label such as "Lvl 3, <difficulty name>, 120 Pts", with the difficulty name
	 * looked up in option table 4. Empty or wrong-sized slots and other versions show a dash. An
	 * IOException partway through returns whatever text was already built.
	 */
	private static String describeSave(int itemIndex)
	{
		byte saveData[];
		StringBuffer buf = new StringBuffer();
		DataInputStream dis;

		if (((saveData = ResourceStore.readSave(itemIndex)) != null)
		    && (saveData.length == 13))
		{
			try
			{
				dis = new DataInputStream(new ByteArrayInputStream(saveData));
				if (dis.read() == 1)
				{
					buf.append("Lvl ").append(dis.read());
					buf.append(", ").append(
					    ResourceStore.optionValues[4][dis.read()]);
					buf.append(", ").append(dis.readInt()).append(" Pts");
				}
				else
					buf.append("        -        ");
			}
			catch (IOException exc)
			{
			}
		}
		else
			buf.append("        -        ");
		return buf.toString();
	}

	/**
	 * Lists slots 1 to 9 and returns the chosen 1-based slot, or 0 unless the confirm button was
	 * picked. The check compares by reference, so it matches only when getResult returns that same
	 * String object.
	 */
	public static int selectSlot(BaseScreen subWidget, boolean saving)
	{
		String[] slots = new String[9];
		SelectMenu menu = new SelectMenu();
		menu.setFlag(4, saving);
		menu.subWidget = subWidget;
		for (int i = 0; i < slots.length; ++i)
			slots[i] = describeSave(i + 1);
		menu.openChoice(null, slots, ResourceStore.strings[20],
		    ResourceStore.strings[3], true);
		if (menu.getResult() == ResourceStore.strings[20])
			return menu.getSelectedIndex() + 1;
		else
			return 0;
	}

	/**
	 * Same RGB value paintOverlay sets before painting the scene overlay.
	 */
	public final int getBackgroundColor()
	{
		return 16051688;
	}

	/**
	 * Detaches the camera target and marks no level as loaded with -1.
	 */
	public final void clearLevel()
	{
		setFlag(64, false);
		GameEngine ge = GameEngine.getInstance();
		ge.setFollowTarget(null);
		ge.followTarget = null;
		levelIndex = -1;
	}

	/**
	 * Flag 1 is cleared once runScene returns.
	 */
	public final void onShow()
	{
		GameEngine.getInstance().runScene(this, 50);
		setFlag(1, false);
	}

	/**
	 * True when no sprite in the scene has either bit of 3145728 set; an empty scene also gives
	 * true.
	 */
	public static boolean allUnitsDone()
	{
		GameEngine ge = GameEngine.getInstance();
		for (int n = ge.target.sprites.size(), i = 0; i < n; ++i)
		{
			if (((GameActor) ge.target.sprites.elementAt(i)).hasAnyFlag(3145728))
				return (false);
		}
		return (true);
	}

	public final void update()
	{
		String levname;
		InputStream is;
		GameActor ga;

		// Either a level change was requested (flag 512) or no level has been loaded yet
		// (levelIndex 0).
		if (hasFlags(512) || (levelIndex == 0))
		{
			// Flag 65536 ends the session here instead of loading another level.
			if (hasFlags(65536))
			{
				// Exit the level.
				setFlag(1, false);
			}
			else
			{
				try
				{
					byte nextLevel = (byte) (levelIndex + 1);
					// Load the next level...
					GameEngine ge = GameEngine.getInstance();
					ge.fadeOutText(0, null);
					// For example, levelIndex 2 gives "/3.lvl". A missing resource ends up as the
					// RuntimeException below.
					levname = '/' + String.valueOf(nextLevel) + ".lvl";
					if ((is = getClass().getResourceAsStream(levname)) == null)
					{
						throw new IOException(levname + " not found");
					}
					setFlag(64, false);
					clearLevel();
					levelIndex = nextLevel;
					ge.followTarget = player;
					ge.setFollowTarget(new Level(is, levelIndex));
					ge.target.clearFlags();
					frameCounter = 0;

					// Integer division, so difficulty 1 gives 2333 frames.
					hintDelay = 7000 / (2 + difficulty);

					ge.fadeInText(0, null);
					replaceFlags(96, 768);
					dialog.subWidget = this;
					// The save button is offered only while flag 2048 is set; a completed save
					// clears that flag.
					String saveLabel = hasFlags(2048) ? ResourceStore.strings[43] : null;
					dialog.openMessage(ResourceStore.strings[12]
					    + ' ' + levelIndex, ResourceStore.strings[5], saveLabel, true);
					// The camera target is detached while the modal dialog is open and reattached
					// once loading finishes.
					ge.followTarget = null;
					String result = dialog.getResult();
					if (result == ResourceStore.strings[43])
					{
						try
						{
							// Nothing below throws; this keeps the catch clause legal.
							if (false)
								throw (IOException) null;
							int saveSlot = selectSlot(this, false);
							// Back in the slot list saves nothing
							if (saveSlot > 0)
							{
								DataOutputStream dos;

								try
								{
									// Writes the same 13-byte layout that loadGame reads.
									// levelIndex is the level just loaded, so restoring this slot
									// reloads that level.
									ByteArrayOutputStream bos = new ByteArrayOutputStream(13);
									dos = new DataOutputStream(bos);
									dos.write(1); // Version.
									dos.write(levelIndex);
									dos.write(difficulty);
									dos.writeInt(player.reward);
									dos.write(player.getUpgrades());
									dos.writeShort(player.health);
									ResourceStore.writeSave(bos.toByteArray(), saveSlot);
								}
								catch (IOException e)
								{
								}

								setFlag(2048, false);
								dialog.openMessage(ResourceStore.strings[44], ResourceStore.strings[5], null, true);
								result = dialog.getResult();
							}
						}
						catch (IOException exc)
						{
							GameEngine.showError("Error saving game: " + exc);
						}
					}

					ge.followTarget = player;
					ge.scrollSpeed = 63;
					setFlag(32, false);
				}
				catch (IOException iox)
				{
					// Any load failure, such as a missing level file, is rethrown unchecked and
					// without its message.
					throw new RuntimeException();
				}
			}

		}

		GameEngine ge = GameEngine.getInstance();
		// Clear flag 32 means normal play; when it is set, the scroll-and-code branch below runs
		// instead.
		if (!hasFlags(32))
		{
			int pressed = ge.pressedSnapshot;

			// Quit is requested by flag 16 or by bit 0x400 in this frame's pressed-key snapshot.
			if (!hasFlags(32) && (hasFlags(16) || ((pressed & 0x400) != 0)))
			{
				replaceFlags(32, 16);
				ge.followTarget = null;

				// Confirm twice before ending the game.
				dialog.subWidget = this;
				dialog.openMessage(ResourceStore.strings[17], ResourceStore.strings[7], ResourceStore.strings[19], true);
				if (dialog.getResult() == ResourceStore.strings[7])
				{
					dialog.openMessage(ResourceStore.strings[45], ResourceStore.strings[7], ResourceStore.strings[19], true);
					if (dialog.getResult() == ResourceStore.strings[7])
					{
						// Confirmed quitting discards the score before flag 1 is cleared.
						player.reward = 0;
						setFlag(1, false);
					}
					else
						ge.followTarget = player;
				}
				else
					ge.followTarget = player;
				// Cleared whatever the answers were, so play resumes when quitting is declined.
				setFlag(32, false);

			}
			else if (!hasFlags(256)
			         && (hasFlags(65536) || allUnitsDone()))
			{
				setFlag(256, true);
				ge.target.setFlag(64, true);
				dialog.subWidget = this;
				dialog.openMessage(ResourceStore.strings[hasFlags(65536)
					        ? 8 : 13], ResourceStore.strings[5], null, true);
				dialog.getResult();

				setFlag(512, true);

			}
			else if (hasFlagsAndNot(16384, 131072))
			{
				setFlag(131072, true);
				dialog.subWidget = this;
				dialog.openMessage(
				    ResourceStore.strings[9],
				    ResourceStore.strings[5], null, true);
				dialog.getResult();
				setFlag(1, false);
			}

			++frameCounter;
			// The hint actor appears only when frameCounter equals hintDelay exactly, so jumping
			// past that value skips it. Once the scene has flag 64, any hint actor is removed.
			if (ge.target.hasFlags(64))
			{
				if (hintEffect != null)
				{
					hintEffect.replaceWith(null);
					hintEffect = null;
				}
			}
			else if (frameCounter == hintDelay)
			{
				hintEffect = GameActor.create(17);
				hintEffect.clearFlags();
				// Placed against the right edge of the scene.
				hintEffect.x = ge.target.getScaledWidth()
				    - hintEffect.getScaledWidth();
				hintEffect.register();
				playSound(5);
			}

			ge.target.update();

			// While the player has a target, it is remembered for 20 updates. Targets of type 24
			// or 34, or with flag 33554432, clear the memory instead. The early return means the
			// countdown below only runs once targeting stops.
			if ((player != null) && (player.target != null))
			{
				if ((player.target.type == 24)
				    || (player.target.type == 34)
				    || player.target.hasFlags(33554432))
				{
					targetUnit = null;
					targetTimer = 0;
				}
				else
				{
					targetUnit = player.target;
					targetTimer = 20;
				}
				return;
			}

			if (targetUnit != null)
			{
				// Forgotten when the timer runs out or when its health exceeds tuning[8].
				if (--targetTimer <= 0
				    || (targetUnit.health > targetUnit.tuning[8]))
					targetUnit = null;
			}
		}
		else
		{
			// Scroll the view and handle entered numeric codes.
			int dx = 0, dy = 0;
			int keys;
			// Held keys scroll 2000 units per update on each axis; when opposite keys are both
			// held, left and up win.
			if (((keys = ge.heldSnapshot) & GameCanvas.LEFT_PRESSED) != 0)
				dx = -2000;
			else if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
				dx = 2000;
			if ((keys & GameCanvas.UP_PRESSED) != 0)
				dy = -2000;
			else if ((keys & GameCanvas.DOWN_PRESSED) != 0)
				dy = 2000;
			if ((dx | dy) != 0)
				ge.scrollBy(dx, dy, true);
			if (ge.typedText != null)
			{
				// Non-numeric text leaves code at -1 and is ignored. typedText is still cleared so
				// each entry is read only once.
				int code = -1;
				try
				{
					code = Integer.parseInt(ge.typedText);
				}
				catch (NumberFormatException exc)
				{
				}
				ge.typedText = null;

				if (code >= 0)
				{
					// Second step: the pending code decides what the number sets. For example, 585
					// then 7 sets levelIndex to 6 and flag 512, so the next update loads /7.lvl.
					// An unknown pending value is just cleared.
					if (pendingCommand > 0)
					{
						switch (pendingCommand)
						{
							case 423:
								ga = null;
								// An actor is created only for codes that spawnTypeFor maps to a
								// positive value. It is type 24 with the code as its sequence,
								// shares the player's ground and is bottom-centred on the player.
								// It is added both as a sprite and as a blocker.
								int spawnType = GameActor.spawnTypeFor(code);
								if (spawnType > 0)
								{
									ga = GameActor.create(24);
									ga.clearFlags();
									ga.sequenceIndex = (byte) code;
									ga.ground = player.ground;
									ga.alignTo(player, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.HCENTER, true,
									    true);
									ge.target.sprites.addElement(ga);
									ge.target.addBlocker(ga);
								}
								break;
							case 585:
								// Only levels 1 to 21 are accepted.
								if ((code >= 1)
								    && (code <= 21))
								{
									levelIndex = (byte) (code - 1);
									setFlag(
									    512,
									    true);
								}
								break;
							case 4276:
								player.health = (short) code;
								break;
							case 6253:
								ga = null;
								// Creates an actor of the entered type when a sheet exists for it,
								// centred horizontally on the player.
								if (GameActor.sheetFor(code) >= 0)
								{
									ga = GameActor.create(code);
									if (ga != null)
									{
										ga.clearFlags();
										ga.alignTo(player, Graphics.HCENTER, Graphics.HCENTER,
										    true, true);
										ge.target.sprites.addElement(ga);
									}
								}
								break;
							case 7687:
								player.reward = code;
								break;
							case 8463:
								frameCounter = code;
								break;
						}
						pendingCommand = 0;
					}
					else
					{
						// First step: these six codes wait for an operand, while the rest act at
						// once.
						switch (code)
						{
							case 423:
							case 585:
							case 4276:
							case 6253:
							case 7687:
							case 8463:
								pendingCommand = code;
								break;
							case 4686:
								player.setFlag(536870912, !player.hasFlags(536870912));
								break;
							case 6398:
								setFlag(512, true);
								break;
							case 7738:
								// Go back one level.
								setFlag(512, true);
								// Two decrements because the next load adds one: on level 5 this
								// leaves 3, which loads /4.lvl.
								--levelIndex;
								--levelIndex;
								break;
							case 9577:
								// Toggles player flag 32768. Turning it on also detaches the
								// player from its ground, zeroes vertical speed and lifts it by
								// one unit.
								if (player.hasFlags(32768))
									player.setFlag(32768, false);
								else
								{
									player.setFlag(32768, true);
									player.ground = null;
									player.velY = 0;
									--player.y;
								}
								break;
						}

					}
				}
			}
		}
	}

	/**
	 * Draws nothing unless flag 64 is set.
	 */
	public final void paintContent(Graphics g)
	{
		GameEngine ge;
		if (hasFlags(64))
		{
			ge = GameEngine.getInstance();

			// Flag 4096 asks for one white frame in place of the scene and clears itself
			// afterwards.
			if (hasFlags(4096))
			{
				GameEngine.fillClip(g, 16777215);
				setFlag(4096, false);
			}
			else
			{
				ge.target.paintContent(g);
			}
		}
	}

	public final void paintOverlay(Graphics g)
	{
		GameEngine ge = GameEngine.getInstance();

		// The overlay is skipped entirely while flag 32 is set.
		if (!hasFlags(32))
		{
			g.setColor(16051688);
			ge.target.paintOverlay(g);

			// Saved so the clip can be restored after each half-icon is drawn.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			int i, k = 3, l = 3;

			// Paint life gauge.
			int hw = sprites[2].frameSize[2];
			int hh = sprites[2].frameSize[3];
			// Draws tuning[8]/30 icons, wrapping after q per row so a row fills half the view
			// width. Example: tuning 120 and health 75 give 4 icons and 45 missing, so hz = 1.
			// Icon 0 uses frame 1, icon 1 is half frame 1 and half frame 2, and icons 2 and 3 use
			// frame 2.
			int hc = (player.tuning[8]
			    / 30);
			int q = (ge.viewWidth / 2) / hw;
			int hz = ((player.tuning[8] - player.health)
			    / 30);
			for (i = 0; i < hc; ++i)
			{
				if (i < hz)
				{
					// Full heart.
					sprites[2].paintFrame(g, k, l, 1, false);
				}
				else if (i == hz)
				{
					// Partially filled heart.
					int q2 = ((player.tuning[8] - player.health)
						% 30)
							* hw / 30;
					g.clipRect(k, l, q2, hh);
					sprites[2].paintFrame(g, k, l, 1, false);
					g.setClip(clipX, clipY, clipW, clipH);
					g.clipRect(k + q2, l, hw, hh);
					sprites[2].paintFrame(g, k, l, 2, false);
					g.setClip(clipX, clipY, clipW, clipH);
				}
				else
					sprites[2].paintFrame(g, k, l, 2, false);
				if ((i % q) == (q - 1))
				{
					k = 3;
					l += hh;
				}
				else
					k += hw;
			}

			// Paint number.
			drawNumber(g, player.reward, ge.viewWidth
			    - sprites[3].frameSize[2] - 6, 3, true);

			if (!ge.target.hasFlags(64))
			{
				int vx = ge.viewWidth - 3 - sprites[3].frameSize[2];
				short[] bounds = sprites[3].getSequenceRect(1);
				g.setColor(16777215);
				g.fillRect(vx + bounds[0], 3 + bounds[1], bounds[2], bounds[3]);
				// Elapsed fraction of hintDelay as degrees, capped at 360. The red sector grows
				// clockwise from 12 o'clock, so half the delay fills the right half of the dial.
				int a = Math.min(frameCounter * 360 / hintDelay, 360);
				if (a > 0)
				{
					g.setColor(16711680);
					g.fillArc(vx + bounds[0], 3 + bounds[1], bounds[2],
					    bounds[3], 90 - a, a);
				}
				sprites[3].paintFrame(g, vx, 3, 1, false);
			}

			if (targetUnit != null)
			{
				// The reference value grows by half per difficulty step with integer halving, e.g.
				// 200 then 300 then 450. The bar's width is the unit's tuning[8] share of the view
				// width, centred on originX and filled to the unit's health percentage.
				k = GameActor.tuningBig[8];
				for (int i2 = 0; i2 < difficulty; ++i2)
					k = (k / 2) + k;
				k = targetUnit.tuning[8] * ge.viewWidth / k;
				GameEngine.drawBar(g, ge.originX - (k / 2),
				    sprites[0].frameSize[2] << 1, k, 10, 2,
				    2, targetUnit.health * 100
				        / targetUnit.tuning[8], 7292976,
				    -1, 10607615, 16317695, 10607615);
			}
		}
	}

	/**
	 * Does nothing when sounds were not loaded.
	 */
	public final void playSound(int index)
	{
		if (sounds != null)
			sounds[index].play(false);
	}

	/**
	 * Right-aligns value so its last digit ends at x, using sheet 0 when red and sheet 1
	 * otherwise. Digit d is frame d + 1, and digits are painted from least significant leftwards:
	 * 305 paints frames 6, 1, 4. Zero or negative values show frame 1 alone.
	 */
	public final void drawNumber(Graphics g, int value, int x, int y,
	                             boolean red)
	{
		int k;
		SpriteSheet s = sprites[red ? 0 : 1];
		if (value <= 0)
		{
			k = s.getFrameRect(1)[2];
			s.paintFrame(g, x - k, y, 1, false);
		}
		else
		{

			for (; value > 0; value /= 10)
			{
				k = (value % 10) + 1;
				x -= s.getFrameRect(k)[2];
				s.paintFrame(g, x, y, k, false);
			}
		}
	}

	public final int getScore()
	{
		return player.reward;
	}

}
