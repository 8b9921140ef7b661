/*
 * Runs the intro as a phase machine that update advances once per frame. It shows an opening text
 * screen, then two sprite groups that spring in toward the centre and fly off, then a scrolling
 * page of wrapped text and sprites. frame counts updates, and the phase moves on when frame
 * reaches nextFrame; -1 means waiting for a key or for the end of the page. paintContent draws
 * whatever the current phase needs. Closing phases clear flag 1 and drop the sprites.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashScreen extends BaseScreen {

	private boolean soundOn = true;

	private int frame = 0;

	private int nextFrame = 0;

	private int phase = 0;

	/**
	 * Motion counts as settled only when both position errors are within one fixed-point unit and
	 * both speeds are within five.
	 */
	private static final int settleTolerance = GameEngine.toFixed(1);

	private static final int maxSpeed = GameEngine.toFixed(5);

	private int posX = 0, posY = 0;

	private int velY = 0, velX = 0;

	private int targetX = 0, targetY = 0;

	private int highlightColor = 0x000000;

	private int shadowColor = 0x000000;

	private int textColor = 0x9B6F3C;

	private Object[] items = null;

	private int menuWidth = 0;

	private int scrollStep = 0;

	private SpriteSheet[] sprites = null;

	public final void startFadeOut() {
		GameEngine engine = GameEngine.getInstance();

		// Resetting frame and nextFrame to 0 with phase 6 makes the next update advance straight
		// to phase 7, the shorter text page.
		frame = 0;
		nextFrame = 0;
		phase = 6;

		engine.runScene(this, 30L);

		setFlag(1, false);
	}

	public final void startIntro() {
		GameEngine engine = GameEngine.getInstance();

		frame = 0;
		nextFrame = 0;
		// Phase -1 advances in the same way, to phase 0, the opening text screen.
		phase = -1;

		engine.runScene(this, 30L);

		ResourceStore.setOption(0, soundOn ? 0 : 1);
		setFlag(1, false);
	}

	public final int getBackgroundColor() {
		return 0x808080;
	}

	private void loadScreens(boolean show) {
		try {
			ResourceStore rs = new ResourceStore();

			rs.loadResources("/Intro.pak", false);

			sprites = new SpriteSheet[2];
			sprites[0] = rs.getSprite(0);
			sprites[1] = rs.getSprite(1);

			rs.unload();

			// Sample the panel colours from the edge pixels of the frame sprite
			int[] argb = new int[1];
			// The top-right pixel supplies the highlight colour and the top-left pixel the shadow
			// colour.
			sprites[1].frames[0].getRGB(argb, 0, 1, sprites[1].frames[0]
					.getWidth() - 1, 0, 1, 1);

			highlightColor = argb[0];

			sprites[1].frames[0].getRGB(argb, 0, 1, 0, 0, 1, 1);

			shadowColor = argb[0];

			// The text column is at least 100 pixels wide. The text width then subtracts both
			// border frames and 3 pixels of margin on each side; for example, frame widths of 40
			// and 20 give 100 and 54.
			menuWidth = Math.max(100, sprites[0].frameSize[2]
					+ (sprites[1].frameSize[2] << 1));

			int itemWidth = menuWidth
					- ((3 + sprites[1].frameSize[2]) << 1);

			if (show) {
				// Wrapped text sits at even indexes and sprites at odd ones, and the sprites show
				// sequences 1 to 6 in turn.
				items = new Object[13];

				items[0] = GameEngine.wrapText(ResourceStore.strings[26], 0, itemWidth);
				items[2] = GameEngine.wrapText(ResourceStore.strings[27], 0, itemWidth);
				items[4] = GameEngine.wrapText(ResourceStore.strings[28], 0, itemWidth);
				items[6] = GameEngine.wrapText(ResourceStore.strings[29], 0, itemWidth);
				items[8] = GameEngine.wrapText(ResourceStore.strings[30], 0, itemWidth);
				items[10] = GameEngine.wrapText(ResourceStore.strings[31], 0, itemWidth);
				items[12] = GameEngine.wrapText(ResourceStore.strings[32], 0, itemWidth);

				Sprite sprite;

				items[1] = sprite = new Sprite(sprites[0]);
				sprite.sequenceIndex = 1;

				items[3] = sprite = new Sprite(sprites[0]);
				sprite.sequenceIndex = 2;

				items[5] = sprite = new Sprite(sprites[0]);
				sprite.sequenceIndex = 3;

				items[7] = sprite = new Sprite(sprites[0]);
				sprite.sequenceIndex = 4;

				items[9] = sprite = new Sprite(sprites[0]);
				sprite.sequenceIndex = 5;

				items[11] = sprite = new Sprite(sprites[0]);
				sprite.sequenceIndex = 6;

				return;
			}

			items = new Object[3];

			items[0] = GameEngine.wrapText(ResourceStore.strings[46], 0, itemWidth);
			items[2] = GameEngine.wrapText(ResourceStore.strings[47], 0, itemWidth);

			Sprite sprite;

			items[1] = sprite = new Sprite(sprites[0]);
			sprite.sequenceIndex = 6;

			return;
		} catch (IOException e) {

		}
	}

	public final void paintContent(Graphics g) {

		int top = 0;

		GameEngine engine = GameEngine.getInstance();

		switch (phase) {
		case 0: {

			GameEngine.fillClip(g, 0xffffff);
			g.setColor(0);

			engine.drawTextOutlined(g, 3, ResourceStore.strings[24],
					3, engine.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT, 0xc0c0c0);

			engine.drawTextOutlined(g, 3, ResourceStore.strings[14],
					engine.screenWidth - 3, engine.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT,
					0xc0c0c0);

			engine.drawTextOutlined(g, 3, ResourceStore.strings[6],
					engine.originX, engine.originY, Graphics.BASELINE | Graphics.HCENTER, 0xc0c0c0);
		}
			break;

		case 1:
		case 2: {

			GameEngine.fillClip(g, 0xffffff);
			// posY marks the centre of the stacked pair, so the top is half their combined height
			// above it.
			top = GameEngine.fromFixed(posY) - (sprites[0].frameSize[3] + sprites[1].frameSize[3]) / 2;

			int left = GameEngine.fromFixed(posX);

			sprites[0].paintFrame(g, left - sprites[0].frameSize[2] / 2, top, 1, false);

			top += sprites[0].frameSize[3];

			sprites[1].paintFrame(g, left - sprites[1].frameSize[2] / 2, top, 1, false);
		}
			break;

		case 3:
		case 4:

			GameEngine.fillClip(g, 0xffffff);

			sprites[2].paintFrame(g, GameEngine.fromFixed(posX) - sprites[2].frameSize[2] / 2, GameEngine.fromFixed(posY) - sprites[2].frameSize[3] / 2, 1, false);

			break;

		case 5:
		case 7: {
			int left = engine.originX - menuWidth / 2;
			int right = engine.originX + menuWidth / 2;
			int itemWidth = menuWidth - (sprites[1].frameSize[2] << 1);

			int innerLeft = left + sprites[1].frameSize[2];

			int innerRight = innerLeft + itemWidth;

			int y = GameEngine.fromFixed(posY);

			// Border frames are tiled down both sides, with the right one mirrored. The column
			// between them is filled with the highlight colour and everything outside it with the
			// shadow colour.
			sprites[1].paintTiled(g, left, y, 1, false, 1, 0);
			sprites[1].paintTiled(g, innerRight, y, 1, true, 1, 0);

			g.setColor(highlightColor);
			g.fillRect(innerLeft, 0, itemWidth, engine.screenHeight);

			g.setColor(shadowColor);

			if (left > 0) {
				g.fillRect(0, 0, left, engine.screenHeight);
			}

			if (right < engine.screenWidth) {
				g.fillRect(right, 0, engine.screenWidth - right, engine.screenHeight);
			}

			int itemHeight = GameEngine.fontHeight(0);

			g.setColor(0);

			// Content starts one screen height below posY, so at posY 0 it begins just off the
			// bottom and scrolls up as posY drops. update treats a negative returned targetY as
			// the end of the page.
			top = y + engine.screenHeight;
			targetY = engine.drawMixed(g, 0, items, engine.originX, top, Graphics.TOP | Graphics.HCENTER, itemHeight, textColor, 0, engine.screenHeight, itemHeight << 1, highlightColor);
		}
			break;

		default:
			break;
		}
	}

	public final void stop() {
		setFlag(1, false);

		while (!hasFlags(2)) {
			Thread.yield();
		}
	}

	// Spring motion towards the target; returns true once it has settled
	private boolean stepMotion() {
		if (posX != targetX || posY != targetY) {

			// Each step adds 30/256 of the remaining distance to the velocity and then damps it to
			// 230/256. From 256 units away at rest, the velocity becomes 30 and then 26, so the
			// first move is 26 units.
			velX += (targetX - posX) * 30 / 256;
			velY += (targetY - posY) * 30 / 256;
			velX = velX * 230 / 256;
			velY = velY * 230 / 256;
			posX += velX;
			posY += velY;
		} else {
			// Being exactly on target already returns false, so a phase waiting for true advances
			// only on the step that snaps into place.
			return false;
		}

		if ((Math.abs(posY - targetY) > settleTolerance)
				|| (Math.abs(posX - targetX) > settleTolerance)
				|| (Math.abs(velX) > maxSpeed) || (Math.abs(velY) > maxSpeed)) {
			return false;
		}

		posX = targetX;
		posY = targetY;
		velX = 0;
		velY = 0;

		return true;
	}

	public final void update() {
		GameEngine engine = GameEngine.getInstance();

		if (nextFrame >= 0 && frame == nextFrame) {

			phase++;

			switch (phase) {

			case 0:

				soundOn = true;

				nextFrame = -1;

				engine.fadeInText(0, null);
				break;

			case 1: {
				try {

					ResourceStore rs = new ResourceStore();

					rs.loadResources("/Splash.pak", false);

					sprites = new SpriteSheet[3];
					sprites[0] = rs.getSprite(0);
					sprites[1] = rs.getSprite(1);
					sprites[2] = rs.getSprite(2);

					rs.unload();

				} catch (IOException e) {
				}

				// The sprites start off-screen to the lower left with an initial push and then
				// spring toward the screen centre. nextFrame 200 frames ahead advances the phase
				// even if they never settle; settling earlier shortens the wait to 10 frames.
				posX = GameEngine.toFixed((sprites[0].frameSize[2] / -2));
				posY = GameEngine.toFixed((engine.screenHeight + sprites[2].frameSize[3]));
				velX = 20000;

				velY = 7000;

				targetX = GameEngine.toFixed((engine.originX));
				targetY = GameEngine.toFixed((engine.originY));

				nextFrame = frame + 200;

				break;
			}

			case 2:

				targetX = GameEngine.toFixed(
						(engine.screenWidth + engine.screenWidth));
				targetY = GameEngine
						.toFixed((0 - engine.screenHeight));

				nextFrame = frame + 200;

				break;

			case 3:

				posX = GameEngine.toFixed((sprites[2].frameSize[2] / -2));
				posY = GameEngine.toFixed(engine.screenHeight);
				velX = 20000;

				velY = 7000;

				targetX = GameEngine.toFixed((engine.originX));
				targetY = GameEngine.toFixed((engine.originY));

				nextFrame = frame + 200;

				break;

			case 4:

				targetX = GameEngine.toFixed((engine.screenWidth));
				targetY = GameEngine
						.toFixed((0 - engine.screenHeight));

				nextFrame = frame + 200;

				break;

			case 5:

				engine.fadeOutText(0, null);

				loadScreens(true);

				// targetY is seeded with a non-negative value so the end-of-page check cannot fire
				// before paintContent sets it.
				posX = posY = 0;
				targetY = engine.screenHeight;

				nextFrame = -1;

				engine.fadeInText(0, null);
				break;

			case 6:

				engine.fadeOutText(0, null);
				setFlag(1, false);

				sprites = null;

				break;

			case 7:

				loadScreens(false);

				posX = posY = 0;
				targetY = engine.screenHeight;

				nextFrame = -1;

				engine.fadeInText(0, null);
				break;

			case 8:

				engine.fadeOutText(0, null);
				setFlag(1, false);

				sprites = null;

				break;

			default:
				break;
			}
		} else {

			int keysPressed = engine.pressedSnapshot;

			switch (phase) {
			case 0: {
				// Key bit 0x400 turns sound off during the opening screen. It is also inside the
				// 0x700 mask, so the same press advances the phase.
				if ((keysPressed & 0x400) != 0) {
					soundOn = false;
				}
			}
				break;

			case 1: {
				if (stepMotion()) {
					nextFrame = frame + 10;
				}
			}
				break;

			case 2: {
				stepMotion();
				// Advances the phase on the next frame once the sprites pass the off-screen target
				// on either axis.
				if (posY < targetY || posX > targetX) {
					nextFrame = frame + 1;
				}
			}
				break;

			case 3: {

				if (stepMotion()) {
					nextFrame = frame + 10;
				}
			}
				break;

			case 4: {

				stepMotion();

				if (posY < targetY || posX > targetX) {
					nextFrame = frame + 1;
				}
			}
				break;

			case 5:
			case 7: {
				if (targetY < 0) {
					nextFrame = frame + 1;
				}

				int held = engine.heldSnapshot;

				// Holding down scrolls 4 units per frame, holding up scrolls back 4, and otherwise
				// the page creeps up half a unit. posY is clamped so it never rises above 0.
				if ((held & GameCanvas.DOWN_PRESSED) != 0) {
					scrollStep = GameEngine.toFixed(-4);
				} else if ((held & GameCanvas.UP_PRESSED) != 0) {
					scrollStep = GameEngine.toFixed(4);
				} else {
					scrollStep = GameEngine.toFixed(1) / -2;
				}

				posY += scrollStep;

				if (posY > 0) {
					posY = 0;
				}
			}
				break;

			default:
				break;
			}

			// Any key in the 0x700 mask skips the current phase on the next frame, including the
			// motion phases.
			if ((keysPressed & 0x700) != 0) {
				nextFrame = frame + 1;
			}
		}

		frame++;
	}
}
