/*
 * Drives the game's single full-screen canvas: a frame loop that polls keys, updates the active
 * screen, moves a camera toward a followed sprite and waits for each repaint, plus the drawing,
 * text-wrapping, overlap and math helpers that screens call. Key callbacks run on the event thread
 * and only touch synchronized bit masks, which pollInput copies into per-frame snapshots at the
 * start of every frame. runScene calls update, then frameWait, which requests a repaint and blocks
 * until paint clears repaintPending, so updates and paints alternate. Camera and world bounds are
 * fixed point with 9 fraction bits, and the pixel edges used for drawing are kept derived from
 * them. The static midlet must be set before getInstance is first called.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameEngine extends GameCanvas {

    public static final short[] emptyRect = new short[4];

    // Screen center X
    public int originX = 0;   
    // Screen center Y
    public int originY = 0;   
    // View offset, reset to 0 with the view
    public int viewOffsetX = 0;
    public int viewOffsetY = 0;
    // Screen size in pixels
    public int screenWidth = 0;
    public int screenHeight = 0;
    // View width
    public int viewWidth = 0;   
    // View height
    public int viewHeight = 0;   
    // Camera left edge (fixed point)
    public int viewX = 0;   
    // Camera top edge (fixed point)
    public int viewY = 0;
    // Camera size and edges (fixed point)
    private int viewW = 0;
    /**
     * Kept in step by setView and scrollBy: viewRight is always viewX + viewW and viewBottom viewY
     * + viewH, and the centers are the midpoints used by the follow logic in runScene.
     */
    private int viewH = 0;
    private int viewRight = 0;
    public int viewBottom = 0;
    private int viewCenterX = 0;
    private int viewCenterY = 0;
    // Camera left coordinate in pixels
    public int pixelLeft = 0;
    // Camera top coordinate in pixels
    public int pixelTop = 0;   
    /**
     * Pixel versions of the camera edges, always the fixed-point edges shifted right by 9; paint
     * and isVisible use them.
     */
    private int pixelRight = 0;
    private int pixelBottom = 0;
    // -- Tracking --
    public Sprite followTarget = null;   
    // Camera follow speed factor
    public int scrollSpeed = 42;   
    // Bounds the camera may scroll in (fixed point)
    public int worldLeft = 0;
    public int worldTop = 0;
    public int worldRight = 0;
    public int worldBottom = 0;
    /**
     * scrollBy locks an axis when the world is narrower or shorter than the view on that axis.
     */
    public int worldWidth = 0;
    public int worldHeight = 0;
    // Level whose bounds limit the camera
    public Level target = null;   
    // Loading progress, -1 hides the bar
    public int progress = -1;   
    // Text for the current loading progress
    private String progressText = null;   
    // Number of steps the progress is divided by
    private int progressTotal = 1;   
    // Frames flushed since the progress was started
    private int progressTicks = 0; 
    // -- Scene --
    private BaseScreen scene = null;   
    // Refresh interval (milliseconds)
    private long frameDelayMs;   
    // Content typed on the keypad, completed with '#'
    public String typedText = null;   
    private boolean halted = false;
    // True when a redraw of the entire screen is required
    public boolean needsFullRedraw = true;   
    // Screen fade rectangle: left, top, width, height
    private int[] fadeRect = null;   
    // Fade color
    private int fadeColor = 0;   
    // Whether a blocking fade is running
    private boolean fadeBusy = false;   
    // Fade speed
    private int fadeStep = 0;   
    // Text shown while the screen is fully covered
    private String overlayText = null;
    // Number of frames the screen vibrates. -1 means no vibration.
    private int vibrateFrames = -1;  
    /**
     * Lazily created singleton; dispose sets it back to null so the next getInstance builds a
     * fresh canvas.
     */
    private static GameEngine instance = null;
    // Midlet
    public static HugoEvilMirror midlet;
    /**
     * Passing false to GameCanvas keeps keyPressed and keyReleased callbacks coming, which the key
     * masks below depend on.
     */
    private GameEngine() {
        super(false);
    }
    /**
     * Builds the canvas on first call, makes it current and measures the screen; later calls
     * return the same object.
     */
    public static GameEngine getInstance() {
        if (instance == null) {
            instance = new GameEngine();
            Display disp = Display.getDisplay(midlet);
            instance.setFullScreenMode(true);
            disp.setCurrent(instance);
            // Spins until the display really shows this canvas, so the width and height read by
            // resetView are the full-screen values.
            while (disp.getCurrent() != instance) {
                Thread.yield();
            }
            instance.resetView();
            // vibrate(0) returns false when the device cannot vibrate, and in that case the
            // vibration option slot 2 is switched off.
            if (!disp.vibrate(0)) ResourceStore.optionEnabled[2] = false;
        }
        return instance;
    }

    /**
     * Stops the running screen before releasing the display so it is not left with its loop flag
     * set.
     */
    public static void dispose() {
        if (instance != null) {
            if (instance.scene != null) {
                instance.scene.stop();
                instance.scene = null;
            }
            Display disp = Display.getDisplay(midlet);
            disp.setCurrent(null);
            instance = null;
        }
    }

    // Pause the current screen when the Canvas is hidden
    public final void hideNotify() {        
        // Sets flag 16 on the level screen unless it already carries flag 32; nothing happens when
        // there is no level instance.
        BaseScreen lm = GameLevel.getInstance();
        if ((lm != null) && !lm.hasFlags(32)) {
            lm.setFlag(16, true);
        }
        super.hideNotify();
    }

    public final void showNotify() {
        // Forces paint to refill the letterbox margins, since other content may have covered them
        // while hidden.
        needsFullRedraw = true;
        super.showNotify();
    }

    // Main loop
    public final void runScene(BaseScreen scene, long frameDuration) {
        // Polls once before starting so presses made during the previous screen are dropped and
        // not seen as fresh presses.
        pollInput();
        // The previous scene is kept and restored at the end, so runScene can be called from
        // inside another scene's update and return to it.
        BaseScreen prev = this.scene;
        this.scene = scene;
        this.frameDelayMs = frameDuration;
        scene.setFlag(1, true);
        // Runs until flag 1 is cleared on this scene, either by the scene itself or by other code;
        // the call blocks until then.
        while (scene.hasFlags(1)) {
            pollInput();
            if (this.scene != null) {
                // Advances a non-blocking fade-in started by fadeInText; fadeOutText sets fadeBusy
                // and drives its own loop instead.
                if (this.fadeRect != null && !this.fadeBusy) {
                    if (this.fadeRect[0] > 0) {
                        this.fadeRect[0] -= this.fadeStep;
                        this.fadeRect[2] += this.fadeStep << 1;
                    }

                    if (this.fadeRect[1] > 0) {
                        this.fadeRect[1] -= this.fadeStep;
                        this.fadeRect[3] += this.fadeStep << 1;
                    }

                    // The step grows by 4 every frame, so the opening speeds up: 1, 5, 9, 13
                    // pixels per side.
                    this.fadeStep += 4;
                    if (this.fadeRect[2] >= this.viewWidth && this.fadeRect[3] >= this.viewHeight) {
                        this.fadeRect = null;
                    } else {
                        // Input is wiped while the fade is still opening, so the scene never sees
                        // keys before the screen is revealed.
                        this.heldSnapshot = 0;
                        this.pressedSnapshot = 0;
                    }
                }
                this.scene.update();
            }

            // Counts the shake down one frame at a time; when it passes below zero, vibrate(0)
            // stops the device vibration.
            if (this.vibrateFrames >= 0) {
                this.vibrateFrames--;
                if (this.vibrateFrames < 0) {
                    Display.getDisplay(midlet).vibrate(0);
                }
            }
            
            int scrollX = 0;
            int scrollY = 0;
            // Moves the camera a fraction of the distance between the followed sprite's center and
            // the view center. The division comes first, so a gap of 5120 units (10 pixels) gives
            // 5120 / 255 = 20, times 42 = 840 units, about 1.6 pixels per frame; gaps of 2 to 254
            // units round to 0, and gaps of -1 to 1 are passed through unscaled.
            if (this.followTarget != null) {                
                if ((scrollX = this.followTarget.getCenterX() - this.viewCenterX) > 1 || scrollX < -1) {
                    scrollX = scrollX / 255 * this.scrollSpeed;
                }
                if ((scrollY = followTarget.getCenterY() - viewCenterY) > 1 || scrollY < -1) {
                    scrollY = scrollY / 255 * this.scrollSpeed;
                }
                // scrollBy clamps the move to the world bounds set by setFollowTarget.
                scrollBy(scrollX, scrollY, true);
            }
            // Ends the frame by repainting and sleeping; the loop condition is only checked after
            // the frame is on screen.
            frameWait();
        }
        // Flag 2 is set once the loop has ended.
        scene.setFlag(2, true);
        this.scene = prev;
    }


    // =========================================================================
    // Font cache — one Font per type, set only when type changes
    // =========================================================================

    private int fontIndex = -1; 
    // Fonts whose text gets a rectangle drawn around it
    private static final boolean[] shadowFlags = new boolean[] { false, true, false, false };
    // Pre-created fonts by type: small plain, small bold, medium bold underlined, small bold.
    static private Font[] fonts = new Font[] {Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL)};

    /**
     * Calls setFont only when the type changes; paint resets fontIndex to -1 each frame so the
     * first text drawn always sets its font on the new Graphics.
     */
    public final void setFontIndex(Graphics g, int fontType) {
        if (fontType != this.fontIndex) {
            this.fontIndex = fontType;
            g.setFont(fonts[fontType]);
        }
    }

    public static int measureText(String s, int fontIndex) {
        return fonts[fontIndex].stringWidth(s);
    }



    /**
     * Width of the widest line in pixels; fonts flagged in shadowFlags get 4 extra pixels for
     * their box. An empty array gives 0.
     */
    public static int measureLines(String[] lines, int fontIndex) {
        int maxW = 0;
        int w;

        for(int i = 0; i < lines.length; ++i) {
            if ((w = fonts[fontIndex].stringWidth(lines[i])) > maxW) {
                maxW = w;
            }
        }

        if (shadowFlags[fontIndex]) {
            return maxW + 4;
        } else {
            return maxW;
        }
    }

    public static int fontHeight(int fontIndex) {       
        return fonts[fontIndex].getHeight();
    }



    /**
     * Repaints only when the value changes and immediate is true; the repaint is requested without
     * repaintPending, so paint draws the bar without redrawing the scene.
     */
    public final void setProgress(int pct, boolean immediate) {
        if (progress != pct) {
            progress = pct;
            if (immediate) {
                requestRepaint(false);
            }
        }
    }

    /**
     * Starts a new loading run: stores the label and step count, resets the frame counter and sets
     * progress to -1, which hides the bar until setProgress gives a value of 0 or more.
     */
    public final void showProgress(int cur, int max, int total, String text, boolean immediate) {
        progressText = text;
        progressTotal = total;
        progressTicks = 0;
        setProgress(-1, immediate);
    }

    /**
     * serviceRepaints blocks until a pending paint is done; each flushed frame adds one whole step
     * to the bar.
     */
    public final void flushFrame() {
        serviceRepaints();
        ++progressTicks;
    }

    // Restore view to full size 
    public final void resetView() {
        // Makes the view the whole screen, centers the origin and resets the camera to the
        // top-left of the world with the screen's size in fixed point.
        viewOffsetX = 0;
        viewOffsetY = 0;
        viewWidth = screenWidth = getWidth();
        viewHeight = screenHeight = getHeight();
        originX = screenWidth / 2;
        originY = screenHeight / 2;
        needsFullRedraw = true;
        // Shifting by 9 converts pixels to fixed point: a 240-pixel width becomes 122880 units.
        setView(0, 0, viewWidth << 9, viewHeight << 9);
        // All key state is cleared so a key held across a view change is not read as still down.
        synchronized (this) {
            keysHeld = 0;
            keysReleased = 0;
            keysPressed = 0;
            heldSnapshot = 0;
            pressedSnapshot = 0;
        }
    }

    // =========================================================================
    // Key states
    // =========================================================================

    // Maps a key code to its bit in the key state masks
    private static int keyToFlag(int keyCode) {
        // Keys 2, 4, 6, 8 and 5 (Canvas number codes 50 to 56) share a bit with a negative device
        // code, and those bits equal GameCanvas UP_PRESSED, LEFT_PRESSED, RIGHT_PRESSED,
        // DOWN_PRESSED and FIRE_PRESSED. Unmapped keys give 0, which leaves every mask unchanged.
        switch (keyCode) {
            case -7:
                return 1024;
            case -6:
                return 512;
            case -5:
            case KEY_NUM5:
                return FIRE_PRESSED;
            case -4:
            case KEY_NUM6:
                return RIGHT_PRESSED;
            case -3:
            case KEY_NUM4:
                return LEFT_PRESSED;
            case -2:
            case KEY_NUM8:
                return DOWN_PRESSED;
            case -1:
            case KEY_NUM2:
                return UP_PRESSED;
            case KEY_NUM1:
                return 2048;
            case KEY_NUM3:
                return 8192;
            case KEY_NUM7:
                return 4096;
            case KEY_NUM9:
                return 16384;
            default:
                return 0;
        }
    }



    /**
     * Keys down as seen by the event thread; releases are only applied when pollInput runs.
     */
    private int keysHeld = 0;

    /**
     * Releases collected since the last poll, removed from keysHeld at the next poll.
     */
    private int keysReleased = 0;

    /**
     * Keys pressed at least once since the last poll, even if already released.
     */
    private int keysPressed = 0;

    /**
     * Copy of keysHeld taken at the start of the frame; game code reads this and not the live
     * masks.
     */
    public int heldSnapshot = 0;
    public int pressedSnapshot = 0;   // keys pressed since the last frame
    /**
     * Buffer for up to 12 typed characters; further keys are dropped until '#' ends the entry.
     */
    private char[] typedChars = new char[12];
    private int typedCount = 0;
    
    /**
     * Only records the release, so a key pressed and released within one frame still counts as
     * held for that frame.
     */
    public final synchronized void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        keysReleased |= flag;
    }
    /**
     * Sets the held and pressed bits and cancels any release of the same key still waiting, so a
     * quick release then press keeps it held.
     */
    public final synchronized void keyPressed(int keyCode) {
        int flag = keyToFlag(keyCode);
        keysHeld |= flag;
        keysReleased &= ~flag;
        keysPressed |= flag;
        // Negative device codes never reach the typed buffer.
        if (keyCode > 0) {
            // '#': the buffer becomes typedText and starts over; code
            // reading typedText sees it replaced on the next '#'.
            if (keyCode == KEY_POUND) {
                this.typedText = new String(this.typedChars, 0, this.typedCount);
                this.typedCount = 0;
            } else if (this.typedCount < this.typedChars.length) {
                this.typedChars[this.typedCount] = (char) keyCode;
                ++this.typedCount;
            }
        }
    }


    /**
     * Synchronized with the key callbacks so a press cannot slip in between copying and clearing
     * the masks.
     */
    private synchronized void pollInput() {
        heldSnapshot = keysHeld;
        pressedSnapshot = keysPressed;
        // The snapshot is taken before releases are removed, so a key released this frame still
        // shows in heldSnapshot once.
        keysHeld &= ~keysReleased;
        keysReleased = 0;
        keysPressed = 0;
    }

    // =========================================================================
    // Coordinate helpers
    // =========================================================================

    public static int fromFixed(int fp) {
        // Drops the 9 fraction bits, rounding toward negative infinity: 1024 gives 2 pixels, -1
        // gives -1.
        return fp >> 9;
    }
    public static int toFixed(int px) {
        return px << 9;
    }
    /**
     * Subtracts the camera's left edge; the result is still fixed point, relative to the view.
     */
    public final int toViewX(int midX) {
        return midX - viewX;
    }
    public final int toViewY(int midY) {
        return midY - viewY;
    }

    /**
     * repaintPending true tells paint to redraw the scene and makes frameWait block until paint
     * clears it.
     */
    private void requestRepaint(boolean waitForCompletion) {
        repaintPending = waitForCompletion;
        repaint();
    }

    /**
     * Fills only the current clip rectangle with the given color.
     */
    public static void fillClip(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }
    // Set while a scene repaint is awaited
    private boolean repaintPending = false;

        // Repaint, sleep one frame and wait until the repaint is done
        private void frameWait() {
                // Each frame lasts at least frameDelayMs, plus whatever time the paint still needs
                // after the sleep.
                requestRepaint(true);
                try {
                    Thread.sleep(frameDelayMs);
                } catch (InterruptedException e) {
                }

               // paint sets repaintPending to false at its end, even after an exception, which
               // releases this wait.
               while (repaintPending) {
                      Thread.yield();
                  }
        }
        
        // Draw content
        public final void paint(Graphics g) {
        try{
            // Clears any translation left from earlier drawing so the offsets below start at the
            // screen corner.
            g.translate(-g.getTranslateX(), -g.getTranslateY());            
            int screenH = getHeight() + 1;
            int screenW = getWidth() + 1;
            // Centers the view on the screen; with the full-screen view from resetView these
            // offsets are 0.
            int offY = (screenH - viewHeight) / 2;
            int offX = (screenW - viewWidth) / 2;
            // The black fill of the margins happens only once after needsFullRedraw is set, not
            // every frame.
            if ((needsFullRedraw) && ((offY > 0) || (offX > 0))) {
                BaseScreen lm = scene;
                    g.setColor(0);
                    g.setClip(0, 0, screenW, screenH);
                    g.fillRect(0, 0, screenW, screenH);
                    
                needsFullRedraw = false;
            }

            g.translate(offX, offY);
            g.setClip(0, 0, viewWidth, viewHeight);
            // During fadeOutText the scene and progress bar are skipped, and only the shrinking
            // fade bands are drawn.
            if (!fadeBusy) {
    			fontIndex = -1;
                // Only repaints from frameWait redraw the scene; progress-only repaints leave the
                // earlier image and draw the bar on top.
                if (repaintPending) {
                    if (scene != null) {
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipW = g.getClipWidth();
                        int clipH = g.getClipHeight();
                        // Draw the scene in camera coordinates, clipped to the visible area
                        g.translate(-pixelLeft, -pixelTop);
                        // Clipping to the camera's pixel rectangle keeps scene drawing outside the
                        // camera from reaching the view.
                        g.clipRect(pixelLeft, pixelTop, pixelRight - pixelLeft, pixelBottom - pixelTop);
                        if (vibrateFrames > 0) {
                            // Shake the scene while vibrating
                            int shakeX = randomRange(-vibrateFrames, vibrateFrames);
                            int shakeY = randomRange(-vibrateFrames, vibrateFrames);
                            g.translate(shakeX, shakeY);
                            scene.paintContent(g);
                            g.translate(-shakeX, -shakeY);
                        } else {
                            scene.paintContent(g);
                        }
                        g.translate(pixelLeft, pixelTop);
                        // Restores the view clip so paintOverlay draws in view coordinates over
                        // the whole view, unaffected by camera or shake.
                        g.setClip(clipX, clipY, clipW, clipH);
                        scene.paintOverlay(g);
                        g.setColor(scene.getBackgroundColor());
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, viewWidth, viewHeight);
                    }
                }

                // The bar is two thirds of the view wide, centered, 6 pixels tall, with its top at
                // the view center.
                if (progress >= 0) {
                	int w = viewWidth * 2 / 3;
                	int x = originX - w / 2;
                	int y = originY;
                	// Fill is (100 * progressTicks + progress) / progressTotal percent: with 4
                	// steps, 2 flushed frames and progress 50 that is 250 / 4 = 62 percent.
                	drawBar(g, x, y, w, 6, 1, 1, (100 * progressTicks + progress) / progressTotal, 0x6F4830, 0x2C170A, 0xF89F04, 0xFBDE36, 0xD05A03);
                    if (progressText != null) {
                    	g.setColor(0x6F4830);
                        // The label's bottom sits 3 pixels above the bar.
                        drawText(g, 0, progressText, originX, y - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            
            // Draws the fade color everywhere outside fadeRect, which holds left, top, width and
            // height in view pixels.
            if (fadeRect != null) {
                g.setColor(fadeColor);
                // The four fills cover the band above, the band below, and the left and right
                // strips between them.
                if (fadeRect[2] > 0 && fadeRect[3] > 0) {
     				int bottom = 0 + fadeRect[1] + fadeRect[3];
     				int right = 0 + fadeRect[0] + fadeRect[2];
    				g.fillRect(0, 0, viewWidth, fadeRect[1]);
                    g.fillRect(0, bottom, viewWidth, viewHeight - bottom);
                    g.fillRect(0, fadeRect[1], fadeRect[0], bottom - fadeRect[1]);
                    g.fillRect(right, fadeRect[1], viewWidth - right, bottom - fadeRect[1]);
                } else {
                    // A rectangle with no width or height left means the view is fully covered,
                    // and the overlay text is shown centered on its baseline.
                    g.fillRect(0, 0, viewWidth, viewHeight);
                    if (overlayText != null) {
                        g.setColor(0xffffff);
                        this.drawText(g, 0, overlayText, originX, originY, Graphics.BASELINE | Graphics.HCENTER);
                    }
                }
            }
            }catch (Exception e) {
        	    // Any painting error is shown in an alert; showError then sleeps, holding up this
        	    // paint for that time.
        	    showError(e.toString());
            }
            // Cleared on every exit path so frameWait never waits forever after a failed paint.
            repaintPending = false;
        }
        /**
         * Draws a horizontal bar: border rings, the unfilled part in bgColor, then the filled part
         * with a highlight line on its top and left, a shadow line on its right and bottom, and
         * fillColor inside. Each border ring shrinks the box by one pixel per side, so an 80-pixel
         * bar with a 1-pixel border has 78 pixels inside, and 50 percent fills 39 of them. A
         * bgColor of -1 skips the background.
         */
        public static void drawBar(Graphics g, int x, int y, int w, int h, int borderThickness, int highlightThickness, int percent, int borderColor, int bgColor, int fillColor, int highlightColor, int shadowColor) {
            // Draw border outline
            if (borderThickness > 0) {
                g.setColor(borderColor);
                for (int i = 0; i < borderThickness; i++) {
                    g.drawRect(x, y, w - 1, h - 1);
                    x++;
                    y++;
                    w -= 2;
                    h -= 2;
                }
            }
            
            // Compute filled width based on percent
            int filledW = w * percent / 100;
            
            // Fill unfilled (background) region
            if (bgColor != -1) {
                // The unfilled part starts right after the filled width and takes the rest of the
                // inner box.
                g.setColor(bgColor);
                g.fillRect(x + filledW, y, w - filledW, h);
            }
            
            // Draw top-left and bottom-right highlights (highlight thickness)
            if (highlightThickness > 0) {
                // Highlight lines span only the filled width, moving one pixel inward per pass.
                int left = x;
                int top = y;
                int right = x + filledW - 1;
                int bottom = y + h - 1;
                
                // Top-left highlight
                g.setColor(highlightColor);
                for (int i = 0; i < highlightThickness; i++) {
                    g.drawLine(left, top, right, top);
                    g.drawLine(left, top, left, bottom);
                    left++;
                    top++;
                    right--;
                    bottom--;
                }
                
                // Bottom-right highlight
                left = x;
                // Shadow lines start one pixel lower so they do not overwrite the top highlight.
                top = y + 1;
                right = x + filledW - 1;
                bottom = y + h - 1;
                g.setColor(shadowColor);
                for (int i = 0; i < highlightThickness; i++) {
                    g.drawLine(right, top, right, bottom);
                    g.drawLine(left, bottom, right, bottom);
                    left++;
                    top++;
                    right--;
                    bottom--;
                }
            }
            
            // Draw filled progress area
            g.setColor(fillColor);
            // At low percentages the width here can be negative, and MIDP fillRect then draws
            // nothing.
            g.fillRect(x + highlightThickness, y + highlightThickness, 
                    filledW - (highlightThickness << 1), h - (highlightThickness << 1));
        }
    // Text output rendering
        public final void drawTextOutlined(Graphics g, int fontType, String text, int x, int y, int anchor, int outlineColor) {
            // 0xFFFFFFFF (-1) means no outline; otherwise a copy is drawn one pixel right and down
            // in outlineColor, then the text in the original color on top.
            if (outlineColor != 0xFFFFFFFF) {
                int prevColor = g.getColor();
                g.setColor(outlineColor);
                drawText(g, fontType, text, x + 1, y + 1, anchor);
                g.setColor(prevColor);
            }
            drawText(g, fontType, text, x, y, anchor);
        }
        
        /**
         * Both passes draw with font 0 and anchor TOP | LEFT, whatever fontType and anchor
         * are passed; returns the y below the last line.
         */
        public final int drawLinesOutlined(Graphics g, int fontType, String[] lines, int x, int y, int anchor, int spacing, int outlineColor) {
            if (outlineColor != 0xFFFFFFFF) {
                int prevColor = g.getColor();
                g.setColor(outlineColor);
                drawLines(g, 0, lines, x + 1, y + 1, Graphics.TOP | Graphics.LEFT, spacing);
                g.setColor(prevColor);
            }
            return drawLines(g, 0, lines, x, y, Graphics.TOP | Graphics.LEFT, spacing);
        }

        /**
         * Draws one line with the same offset copy in outlineColor, each fading toward fadeColor
         * near clipTop and clipBottom; returns y + linePitch.
         */
        public final int drawTextFaded(Graphics g, int fontIndex, String text, int x, int y, int anchor, int linePitch, int outlineColor, int clipTop, int clipBottom, int flags, int fadeColor) {
            if (outlineColor != 0xFFFFFFFF) {
                int prevColor = g.getColor();
                g.setColor(outlineColor);
                drawTextBlended(g, fontIndex, text, x + 1, y + 1, anchor, linePitch, clipTop, clipBottom, fadeColor);
                g.setColor(prevColor);
            }
            return drawTextBlended(g, fontIndex, text, x, y, anchor, linePitch, clipTop, clipBottom, fadeColor);
        }

        /**
         * Multi-line form of drawTextFaded; lines fully outside the clip range are skipped but
         * still advance y.
         */
        public final int drawLinesFaded(Graphics g, int fontIndex, String[] lines, int x, int y, int anchor, int lineHeight, int outlineColor, int clipTop, int clipBottom, int flags, int fadeColor) {
            if (outlineColor != 0xFFFFFFFF) {
                int prevColor = g.getColor();
                g.setColor(outlineColor);
                drawLinesBlended(g, fontIndex, lines, x + 1, y + 1, anchor, lineHeight, clipTop, clipBottom, fadeColor);
                g.setColor(prevColor);
            }
            return drawLinesBlended(g, fontIndex, lines, x, y, anchor, lineHeight, clipTop, clipBottom, fadeColor);
        }         
        // Draws text blocks and sprites one below the other. Returns new Y.
        public final int drawMixed(Graphics g, int fontIndex, Object[] contents, int x, int y, int anchor, int lineHeight, int outlineColor, int clipTop, int clipBottom, int flags, int fadeColor) {
            // Font 0 is set first, matching the font the text arrays are drawn with.
            setFontIndex(g, 0);
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] instanceof Sprite) {
                    y += 3;
                    Sprite spr = (Sprite) contents[i];
                    int dx;
                    // Sprites follow the anchor bits HCENTER and RIGHT; otherwise their
                    // left edge is at x.
                    if ((anchor & Graphics.HCENTER) != 0) {
                        dx = -(spr.getFrameWidth() / 2);
                    } else if ((anchor & Graphics.RIGHT) != 0) {
                        dx = -spr.getFrameWidth();
                    } else {
                        dx = 0;
                    }
                    spr.drawFrame(g, x + dx, y, spr.getCurrentFrame(), spr.hasFlags(4));
                    // 3 pixels of space above and below each sprite, which is the 6 that
                    // measureMixed adds.
                    y += spr.getFrameHeight();
                    y += 3;
                } else {
                    y = drawLinesFaded(g, 0, (String[]) contents[i], x, y, anchor, lineHeight, outlineColor, clipTop, clipBottom, flags, fadeColor);
                }
            }
            return y;
        }
        
        /**
         * Total height drawMixed would use: each sprite's frame height plus 6, and each text array
         * lines times lineHeight. Outline offsets are not counted.
         */
        public static int measureMixed(Object[] contents, int lineHeight) {
            int height = 0;
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] instanceof Sprite) {
                    height += 6 + ((Sprite) contents[i]).getFrameHeight();
                } else {
                    height += ((String[]) contents[i]).length * lineHeight;
                }
            }
            return height;
        }
        
        private int drawLines(Graphics g, int fontIndex, String[] lines, int x, int y, int anchor, int linePitch) {
            setFontIndex(g, fontIndex);
            for (int i = 0; i < lines.length; i++) {
                // Lines fully above 0 or below screenHeight are not drawn, but y still advances so
                // later lines keep their place.
                if ((y < screenHeight) && ((y + linePitch) > 0)) {
                    g.drawString(lines[i], x, y, anchor);
                }
                y += linePitch;
            }
            return y;
        }
        
        /**
         * Turns an anchor point into a top-left corner for RIGHT, HCENTER and BOTTOM,
         * then draws a box starting 2 pixels left and above the text.
         */
        private static void drawRectAligned(Graphics g, int x, int y, int w, int h, int anchor) {
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= w;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= w / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= h;
            }
            g.drawRect(x - 2, y - 2, w + 2, h);
        }        
        // Drawn string
        public final void drawText(Graphics g, int fontIndex, String text, int x, int y, int anchor) {
            // Fonts flagged in shadowFlags get a box around the text first.
            setFontIndex(g, fontIndex);
            if (shadowFlags[fontIndex]) {
                drawRectAligned(g, x, y, measureText(text, fontIndex), fontHeight(fontIndex), anchor);
            }
            g.drawString(text, x, y, anchor);
        }

        public final void drawChar(Graphics g, int fontIndex, char ch, int x, int y, int anchor) {        
            setFontIndex(g, fontIndex);
            if (shadowFlags[fontIndex]) {
                drawRectAligned(g, x, y, fonts[fontIndex].charWidth(ch), fontHeight(fontIndex), 0);
            }
            // Anchor 0 counts as TOP | LEFT in MIDP, so x and y are the character's top-left
            // corner.
            g.drawChar(ch, x, y, 0);
        }

        private int drawTextBlended(Graphics g, int fontIndex, String text, int x, int y, int anchor, int linePitch, int clipTop, int clipBottom, int fadeColor) {
            setFontIndex(g, fontIndex);
            int prevColor = g.getColor();            
                // The current color is the text's normal color and fadeColor the color it blends
                // toward; the previous color is put back afterwards.
                g.setColor(blendColor(y, linePitch, clipTop, clipBottom, 30, prevColor, fadeColor));
                g.drawString(text, x, y, anchor);
                g.setColor(prevColor);

            return y + linePitch;
        }
        /** Draw multiple string lines. Returns new Y. */
        private int drawLinesBlended(Graphics g, int fontIndex, String[] lines, int x, int y, int anchor, int linePitch, int clipTop, int clipBottom, int fadeColor) {
            setFontIndex(g, fontIndex);
            int prevColor = g.getColor();
            for (int i=0 ; i<lines.length ; i++) {
                // Only lines that overlap the clipTop to clipBottom band are drawn.
                if ((y < clipBottom) && ((y + linePitch) > clipTop)) {
                    g.setColor(blendColor(y, linePitch, clipTop, clipBottom, 30, prevColor, fadeColor));
                    g.drawString(lines[i], x, y, anchor);
                    g.setColor(prevColor);
                }
                y += linePitch;
            }
            return y;
        }
        
        // Fades a line towards fgColor within 30 pixels of the clip edges
        private static int blendColor(int lineTop, int lineHeight, int clipTop, int clipBottom, int fadeDist, int bgColor, int fgColor) {
            // overlap is how far the line reaches into the band from its nearer edge. At 0 or less
            // the line gets the fade color fully; at 30 or more it keeps its normal color.
            int overlap = Math.min(lineTop + lineHeight - clipTop, -(lineTop - clipBottom));
            if (overlap <= 0) {
                return fgColor;
            }
            if (overlap >= 30) {
                return bgColor;
            }
            // Linear mix per channel: overlap 15 gives t = 127, so each channel is about half
            // normal color and half fade color. Alpha bits are dropped.
            int t = (overlap * 255) / 30;
            int mixed = 255 - t;
            int r = (((bgColor >>> 16) & 0xFF) * t / 255) + (((fgColor >>> 16) & 0xFF) * mixed / 255);
            int g = (((bgColor >>> 8) & 0xFF) * t / 255) + (((fgColor >>> 8) & 0xFF) * mixed / 255);
            int b = ((bgColor & 0xFF) * t / 255) + ((fgColor & 0xFF) * mixed / 255);
            return (r << 16) | (g << 8) | b;
        }

        /**
         * Character-level break: returns the end index of the longest run starting at lineStart
         * found to fit maxWidth, or lineStart when the first character alone is too wide.
         */
        private static int findLineEnd(String text, int lineStart, int maxWidth, Font font) {
            int i;
            for (i = lineStart + 1; i <= text.length(); i++) {
                if (font.substringWidth(text, lineStart, i - lineStart) > maxWidth) {
                    return i - 1;
                }
            }
            return text.length();
        }
        /**
         * Word-level break: at each whitespace (any char up to ' ') it checks whether the text
         * before it fits. If not it returns the position after the previous whitespace; a newline
         * returns the index after it. Returns lineStart when the first word alone is too wide.
         */
        private static int findWrapEnd(String text, int lineStart, int maxWidth, Font font) {
        	int breakPos = lineStart;
        	for (int i=lineStart ; i<text.length() ; i++) {
        		char c = text.charAt(i);
        		if (c <= ' ') {
        			if (font.substringWidth(text, lineStart, i - lineStart) > maxWidth) {
    					return breakPos;
    				}
        			if (c == '\n') {
        				return i + 1;
        			}
        			breakPos = i + 1;
        		}
        	}
        	// The last word has no whitespace after it, so the remaining text is measured once
        	// more here.
        	if (font.substringWidth(text, lineStart, text.length() - lineStart) > maxWidth) {
        		return breakPos;
        	}
        	return text.length();
        }
        /**
         * Splits text into lines no wider than maxWidth, always measuring with font 0 whatever
         * fontIndex is given. An empty string gives an empty array.
         */
        public static String[] wrapText(String text, int fontIndex, int maxWidth) {
        	Vector result = new Vector();
        	int spacePos;
        	for (int i=0 ; i<text.length() ; i=spacePos) {
        		// A first word too wide for a line is broken by characters, taking at least one
        		// character so the loop always advances.
        		if ((spacePos = findWrapEnd(text, i, maxWidth, GameEngine.fonts[0])) == i) {
        			if ((spacePos = findLineEnd(text, i, maxWidth, GameEngine.fonts[0])) == i) {
        				spacePos = i + 1;
        			}
        			result.addElement(text.substring(i, spacePos));
        		} else if (spacePos >= text.length()) {
        			result.addElement(text.substring(i, spacePos));
        		} else if (spacePos - 1 > i) {
    				result.addElement(text.substring(i, spacePos - 1));
    			}
        	}
        	String[] lines = new String[result.size()];
        	result.copyInto(lines);
        	return lines;
        }
        /**
         * Shows the message in an alert that stays until dismissed, then blocks the calling thread
         * for 10 seconds.
         */
        public static void showError(String error) {
        	Alert alert = new Alert(null, error, null, AlertType.ERROR);
    	    alert.setTimeout(Alert.FOREVER);
    	    Display.getDisplay(midlet).setCurrent(alert, Display.getDisplay(midlet).getCurrent());
    	    try {
                Thread.sleep(10000L);
            } catch (InterruptedException exc) {}
        }
        
        
       /**
        * Edges are inclusive, so rectangles that only touch count as overlapping.
        */
       private static boolean overlaps(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
            return ((aLeft <= bRight) && (aRight >= bLeft) && (aTop <= bBottom) && (aBottom >= bTop));
        }
       /**
        * Both arrays hold left, top, right, bottom; touching edges count as overlapping.
        */
       public static boolean rectsIntersect(int[] rect1, int[] rect2) {
            return (rect1[0] <= rect2[2]) && (rect1[2] >= rect2[0]) && (rect1[1] <= rect2[3]) && (rect1[3] >= rect2[1]);
        }
        
        /**
         * Index of the first rectangle overlapping the given one, or -1; each row holds left, top,
         * right, bottom.
         */
        public static int findRect(int l, int t, int r, int b, int[][] rects, int off) {
            for (int i=0 ; i<rects.length ; i++) {
                if (overlaps(l, t, r, b, rects[i][0], rects[i][1], rects[i][2], rects[i][3])) {
                    return i;
                }
            }
            return -1;
        }
        
        /**
         * Tests whether a box at x, y, given by offsets and size in bbox, touches the camera's
         * pixel rectangle, that is, whether it is on screen.
         */
        public final boolean isVisible(int x, int y, short[] bbox) {
            int l = x + bbox[0];
            int t = y + bbox[1];
            return overlaps(l, t, l + bbox[2], t + bbox[3], pixelLeft, pixelTop, pixelRight, pixelBottom);
    	}
        
        /**
         * Tests the given fixed-point rectangle against the world bounds set by setFollowTarget.
         */
        public final boolean collidesBounds(int left, int top, int right, int bottom) {
            return overlaps(worldLeft, worldTop, worldRight, worldBottom, left, top, right, bottom);
        }
        
        /**
         * Takes the level's position and scaled size as the camera bounds; passing null restores
         * the full-screen view.
         */
        public final void setFollowTarget(Level tracked) {
            target = tracked;
            if (tracked != null) {
                worldLeft = tracked.x;
                worldTop = tracked.y;
                worldWidth = tracked.getScaledWidth();
                worldHeight = tracked.getScaledHeight();
                worldRight = worldLeft + worldWidth;
                worldBottom = worldTop + worldHeight;
                // Places the camera centered horizontally over the level and aligned with its
                // bottom edge, keeping the current view size.
                setView(worldLeft + worldWidth / 2 - viewW / 2, worldTop + worldHeight - viewH, viewW, viewH);
                if (followTarget != null) {
                    // Jumps straight to the followed sprite instead of easing in, still clamped by
                    // scrollBy.
                    scrollBy(followTarget.getCenterX() - viewCenterX, followTarget.getCenterY() - viewCenterY, true);
                }
            } else {
                resetView();
            }
        }

        // Set view position and size (all in internal units)
        private void setView(int x, int y, int w, int h) {
            // All values are fixed point; the derived edges, centers and pixel edges are
            // recomputed together so they stay consistent.
            viewX = x;
            viewY = y;
            viewW = w;
            viewH = h;
            viewRight = x + w;
            viewBottom = y + h;
            viewCenterX = x + w / 2;
            viewCenterY = y + h / 2;
            // Shifting by 9 turns each fixed-point edge into pixels, e.g. 122880 into 240.
            pixelLeft = viewX >> 9;
            pixelTop = viewY >> 9;
            pixelRight = viewRight >> 9;
            pixelBottom = viewBottom >> 9;
        }

        /**
         * Moves the camera by dx, dy in fixed point, clamped so it never leaves the world bounds.
         * With worldRight - viewRight = 1024, a dx of 2000 moves only 1024.
         */
        public final void scrollBy(int dx, int dy, boolean clamp) {
            // When the world is narrower than the view, horizontal scrolling stops entirely.
            if (worldWidth < viewW) {
                dx = 0;
            } else if (dx < worldLeft - viewX) {
                dx = worldLeft - viewX;
            } else if (dx > worldRight - viewRight) {
                dx = worldRight - viewRight;
            }
            if (worldHeight < viewH) {
                dy = 0;
            } else if (dy < worldTop - viewY) {
                dy = worldTop - viewY;
            } else if (dy > worldBottom - viewBottom) {
                dy = worldBottom - viewBottom;
            }
            // Pixel edges are updated only on the axes that moved.
            if (dx != 0) {
                viewX += dx;
                viewRight += dx;
                viewCenterX += dx;
                pixelLeft = viewX >> 9;
                pixelRight = viewRight >> 9;
            }
            if (dy != 0) {
                viewY += dy;
                viewBottom += dy;
                viewCenterY += dy;
                pixelTop = viewY >> 9;
                pixelBottom = viewBottom >> 9;
            }
        }
        
        /**
         * Only a stronger request replaces a running one. The screen shake in paint always runs,
         * while the device vibrates for intensity * 200 ms only when option 2 reads 0.
         */
        public final void vibrate(int intensity) {
        	if (intensity > vibrateFrames) {
        		vibrateFrames = intensity;
        		if (ResourceStore.getOption(2) == 0) {
        			Display.getDisplay(midlet).vibrate(intensity * 200);
        		}
        	}
        }
    	
        
    
        // Generate a random number between the range            
        private static Random random = new Random(); 
        /**
         * Result is between min and max inclusive: (-3, 3) takes a value mod 7 and adds -3, giving
         * -3 to 3.
         */
        public static int randomRange(int min, int max) {
            return Math.abs(random.nextInt()) % (max + 1 - min) + min;
        }
        /** Normalize a vector to the specified length. */
        public static void scaleVector(int[] vec, int length) {
            // Scales vec to the given length while keeping its direction. The loop runs up to 8
            // Newton steps toward the square root of dot << 18, which is the vector's length times
            // 512, starting from dot / 2.
            long vx = vec[0];
            long vy = vec[1];
            long dot = vx*vx+vy*vy;
            long sqrt = dot >> 1;
            int count = 0;
            while ((count++ < 8) && (sqrt != 0)) {
                sqrt = (sqrt + (dot<<18) / sqrt) >> 1;
            }
            if (sqrt != 0) {
                // Shifting length by 9 cancels the 512 in sqrt, so each component becomes
                // component * length / approximate magnitude.
                vec[0] = (int) (vx * ((long) length<<9) / sqrt);
                vec[1] = (int) (vy * ((long) length<<9) / sqrt);
            } else {
                // A zero vector has no direction, so both components become 0.
                vec[0] = 0;
                vec[1] = 0;
            }
        }
    
       /**
        * Blocking fade to black: the visible rectangle shrinks from the full view toward the
        * center while the music volume drops by the same step, one frame per loop, with the step
        * growing 1, 5, 9, 13 and so on. The loop continues until the rectangle has shrunk away and
        * the volume is 0.
        */
       public final void fadeOutText(int duration, String text) {
            overlayText = text;
           fadeBusy = true;
            fadeColor = 0;
            fadeRect = new int[4];
            fadeRect[0] = 0;
            fadeRect[1] = 0;
            fadeRect[2] = viewWidth;
            fadeRect[3] = viewHeight;
            fadeStep = 1;
            int volume = SoundPlayer.getVolume();
            // Runs until both the rectangle and the volume are finished, whichever takes longer.
            while (((fadeRect[2] >= 0) && (fadeRect[3] >= 0)) || (volume > 0)) {
                fadeRect[0] += fadeStep;
                fadeRect[1] += fadeStep;
                fadeRect[2] -= fadeStep << 1;
                fadeRect[3] -= fadeStep << 1;
                // Below 1 the sound is stopped, not set to volume 0.
                if (volume > 0) {
                    if ((volume -= fadeStep) < 1) {
                        SoundPlayer.stopCurrent();
                    } else {
                        SoundPlayer.setVolume(volume);
                    }
                }
                frameWait();
                // The step grows by 4 each frame, so a 240-pixel width goes 238, 228, 210, 184.
                fadeStep += 4;
            }
            // Clearing the rectangle and fadeBusy makes the next normal frame show the scene
            // again.
            fadeRect = null;
            fadeBusy = false;
        }
        
        /**
         * Non-blocking fade from black: arms a rectangle with no size at the view center, which
         * runScene opens a little more each frame until it covers the view; input is ignored until
         * then.
         */
        public final void fadeInText(int duration, String text) {
            overlayText = text;
            fadeBusy = false;
            fadeColor = 0;
            fadeRect = new int[4];
            // With zero width and height paint first fills the whole view and shows overlayText.
            fadeRect[0] = originX;
            fadeRect[1] = originY;
            fadeRect[2] = 0;
            fadeRect[3] = 0;
            fadeStep = 1;
        }    

 }
