/*
 * Shows a modal menu over the screen in one of several modes: a centred choice list, an options
 * selector, a text list, two-column text, a message line, mixed sprites and text, or a
 * character-grid text input. Each open method fills the shared fields, then calls layout() to
 * compute the box, the off-screen start positions and the scroll overflow, and then calls
 * clearFlags() to reset state and start the slide-in. On every frame update() animates
 * positionFrom toward positionTo, scrolls wide entries and handles keys; paintOverlay() draws from
 * positionFrom. A confirm or soft-key press sets result and calls commitSelection(), which
 * animates the menu out and clears flag 1 a few frames later, and getResult() returns after that.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectMenu extends BaseScreen {

	// Shared by all modes
	private int mode;
	private String title;
	/**
	 * Its type depends on mode: String[] for choice and list, StringBuffer for the selector's
	 * value text, String[][] for pair lists, Object[] for mixed content and for text input.
	 */
	private Object content;
	private String leftText, rightText; 
	/**
	 * Set to the label of the soft key that closed the menu; it stays null when the text input is
	 * closed through End.
	 */
	private String result;
	/**
	 * When set, it is updated and painted first on each frame, so the menu appears over it.
	 */
	public  BaseScreen subWidget;
	
	// Mode 2: horizontal scrolling of a selected entry that is wider than the menu
	private int selectedWidth;
	/**
	 * In choice mode selectedWidth is how far the selected entry is wider than the box; while it
	 * is positive, selectedOffset moves by scrollSpeed each frame and shifts that entry
	 * horizontally.
	 */
	private int selectedOffset;
	private int scrollSpeed;
	
	// Mode 1, 2, 4
	private int selectedIndex;
	
	// Position and animation of the menu
	private int[]  scrollBase;
	/**
	 * Each array holds one value per POS_* index; positionFrom is what gets drawn, positionTo is
	 * the target it moves toward, and scrollBase holds the start positions off screen.
	 */
	private int[]  positionFrom, positionTo;
	/**
	 * Pixels by which the content is taller than the box; the content offset can go down to
	 * -overflow.
	 */
	private int overflow;
	private int scrollMode;
	private int frameCount;
	
	// Width of one cell in the character grid of the text input
	private static final int   INPUT_CHAR_WIDTH = 15;
	
	/**
	 * Indices into the scrollBase, positionFrom and positionTo arrays; POS_CONTENT_Y is the
	 * vertical scroll offset of the content, 0 or negative.
	 */
	private static final int   POS_X        = 0;
	private static final int   POS_Y        = 1;
	private static final int   POS_WIDTH    = 2;
	private static final int   POS_HEIGHT   = 3;
	private static final int   POS_LEFT_X   = 4;
	private static final int   POS_RIGHT_X  = 5;
	private static final int   POS_ICON_X   = 6;
	private static final int   POS_ICON_Y   = 7;
	private static final int   POS_CONTENT_Y = 8;
	
	
	/**
	 * The mode chooses how layout(), update() and paintOverlay() read content; MODE_NONE is set
	 * while an open method is still filling the fields.
	 */
	private static final int   MODE_NONE       = 0;
	private static final int   MODE_SELECTOR   = 1;
	private static final int   MODE_CHOICE     = 2;
	private static final int   MODE_MULTILINE  = 3;
	private static final int   MODE_TEXT_INPUT = 4;
	private static final int   MODE_MIXED_TEXT = 5;
	private static final int   MODE_ONE_LINE   = 6;
	private static final int   MODE_MIXED      = 7;
	
	private int padding; // Margin around text
	public  int lineHeight; // Height of one row
	private int titleHeight; // Height of the title text
	
	
	// How the current position moves towards the target position
	private static final byte SCROLL_IMMEDIATE = 1;
	/**
	 * IMMEDIATE jumps straight to the target, FAST takes steps that double each frame, and SLOW
	 * covers a fraction of the remaining distance each frame.
	 */
	private static final byte SCROLL_FAST = 2;
	private static final byte SCROLL_SLOW = 3;
	
	public static SpriteSheet topIcon;
	public static SpriteSheet scrollArrow;
	
	private int textColor;
	private int labelColor;
	private int backgroundColor;
	
	/**
	 * Frame number after which update() clears flag 1; while it is -1 the menu is open and keys
	 * are handled.
	 */
	private int autoAdvanceAt;
	/**
	 * Pixels per step passed to engine.scrollBy to pan the background when flag 4 is set; each
	 * sign flips when the view stops moving along that axis.
	 */
	private int pulseDx, pulseDy;
	
	private int reserved;

	
	/**
	 * Sets the default colours, fonts and animation modes; the menu is not usable until one of the
	 * open methods has run.
	 */
	public SelectMenu() {
		// Initialize arrays (never change their length)
		scrollBase   = new int[9];
		positionFrom = new int[9];
		positionTo   = new int[9];
		
		mode = MODE_NONE;
		scrollMode = SCROLL_IMMEDIATE;
		selectedIndex = 0;
		lineHeight = GameEngine.fontHeight(0);
		autoAdvanceAt = -1;

		subWidget = null;
		title = null;
		content = null;
		leftText = null;
		rightText = null;
		selectedWidth = 0;
		selectedOffset = 0;
		scrollSpeed = 0;
		overflow = 0;
		result = null;
		frameCount = 0;
		
		padding = 6;
		
		titleHeight = GameEngine.fontHeight(2);
		
		textColor = 0xf4ede8;
		labelColor = 0xf4ede8;
		backgroundColor = 0x334401;			
		
		reserved = 0;
		
		// The menu slides in slowly and slides out fast.
		idleMode = SCROLL_SLOW;
		finishMode = SCROLL_FAST;
		showFrame = true;
		
		pulseDx = 500;
		pulseDy = 200;
	}
	
	private int  idleMode;
	private int  finishMode;	
	private boolean showFrame;
	
	
	// Opens a multiple choice list. The selected index is in the range 0..words.length - 1
	public void openChoice(String searchPath, String[] words, String left, String right, boolean flag) {
		
		// Each open method first sets MODE_NONE, fills the fields, and only then sets the real
		// mode, so layout() and clearFlags() see consistent content.
		mode = MODE_NONE;
		
				title = null;
				content = words;

				leftText = left;
				rightText = right;
			
		// The selected index is an index into words, and the selected entry is drawn in font 1.
		mode = MODE_CHOICE;
		
		// Compute bounds
		layout(true);
		// layout() must run first, because clearFlags() copies the scrollBase it fills and
		// setSelectedIndex() reads overflow and the box height.
		clearFlags();
	}
	
	// Opens the options screen
	public void openSelector(String title, String right, boolean flag) {
		
		mode = MODE_NONE;
		
				this.title = title;
				content = new StringBuffer();

				leftText = ResourceStore.strings[20];
				rightText = right;
			
		mode = MODE_SELECTOR;
		
		// Compute bounds
		layout(true);
		clearFlags();
		
		// Builds the "< value >" text for the first selected option.
		updateSelectorText();
	}

	/**
	 * Opens a grid of selectable characters plus Del and End cells; selectedIndex 0..n-1 picks a
	 * character, n or n+1 means Del and n+2 or n+3 means End, where n is the length of the
	 * character set.
	 */
	public void openTextInput(String title, String[] lines, String startText, boolean flag) {
		
		mode = MODE_NONE;
		
				this.title = null;
				// Slot 0 is optional lines shown above the grid, slot 1 the edited text, slot 2
				// the characters to choose from, and slots 3 and 4 the labels of the two action
				// cells.
				this.content = new Object[] {
											lines, // Lines shown above the input (optional)
											new StringBuffer(), // Text input
											ResourceStore.strings[0], // Input character set
											"Del",
											"End"
				};

				this.leftText = ResourceStore.strings[20];
				rightText = null;
			
		mode = MODE_TEXT_INPUT;
		
		// Compute bounds
		layout(true);
		clearFlags();
		
		// Set start text?
		if(startText != null) {
			((StringBuffer) ((Object[])content)[1]).append(startText);
			// Starts with End selected, so a prefilled text can be accepted at once; without a
			// start text the cursor stays on the first character, as set by clearFlags().
			selectedIndex = ((String)((Object[])content)[2]).length() + 2;
		}
	}
	
	/**
	 * Shows words left-aligned and words2 right-aligned on the same rows; painting reads words2[i]
	 * for each index of words, so words2 needs at least as many entries.
	 */
	public void openPairList(String title, String[] words, String[] words2, String left, String right, boolean flag) {

		mode = MODE_NONE;
		
				this.title = title;
			
				this.content = new String[][] { words, words2};

				this.leftText = null;
				rightText = right;
			
		mode = MODE_MIXED_TEXT;
		
		// Compute bounds
		layout(true);
		clearFlags();
	}
	
	/**
	 * Shows words as faded lines that scroll by pages when they do not fit.
	 */
	public void openList(String title, String[] words, String left, String right, boolean flag) {
		
		mode = MODE_NONE;
		
		this.title = title;
		this.content = words;
		this.leftText = left;
		this.rightText = right;
		
		mode = MODE_MULTILINE;

		// Compute bounds
		layout(true);
		clearFlags();
	}
	
	/**
	 * Shows only a title line with the two soft-key labels and no frame; in this mode a confirm
	 * press only counts when it has bit 0x200.
	 */
	public void openMessage(String message, String one, String other, boolean flag) {
		mode = MODE_NONE;
		
		this.title = message;
		
		this.leftText = one;
		this.rightText = other;
		
		mode = MODE_ONE_LINE;

		// Compute bounds
		layout(true);
		clearFlags();
	}
	
	/**
	 * Each element of words must be a Sprite or a String[]; layout() casts every other element to
	 * String[].
	 */
	public void openMixed(String title, Object[] words, String one, String other, boolean flag) {
		
		mode = MODE_NONE;
		
		this.title = title;
		
		this.content = words;
		this.leftText = null;
		this.rightText = other;
		
		mode = MODE_MIXED;

		// Compute bounds
		layout(true);
		clearFlags();
	}
	
	/**
	 * Screen width minus padding plus 3 pixels on each side, so a 240-pixel screen gives 222.
	 */
	public int innerWidth() {
		return (GameEngine.getInstance().screenWidth - ((padding + 3) << 1));
	}
	
	/**
	 * Computes positionTo, scrollBase and overflow for the current mode and content; when
	 * centerHorizontally is true the box shrinks to the content plus padding, otherwise it keeps
	 * the full screen size minus the margins.
	 */
	private void layout(boolean centerHorizontally) {
		
		final GameEngine engine = GameEngine.getInstance();
		
		// The largest width and height of the menu
		int  screenW = engine.screenWidth - 6;
		int  screenH = engine.screenHeight - 6;
		int  availableH = screenH;
		
		// Reserve one line for the soft key labels
		if(leftText != null || rightText != null) {
			// The labels row is taken from both the box height and the height used for vertical
			// centring.
			screenH -= lineHeight + 3;
			availableH = screenH;
		}
		
		// Reserve room for the icon above the menu
		int iconW = 0;
		int iconH = 0;
		int headerHeight = 0;
		if(topIcon != null) {
			iconW = topIcon.frameSize[2];
			iconH = topIcon.frameSize[3];
			
			// Icon height plus a 3-pixel gap; it sits above the box and is taken from the box
			// height.
			headerHeight = iconH + 3;
			
			screenH -= headerHeight;
		}
		
		// Determine content width
		int contentWidth = 0;
		switch(mode) {
			case MODE_CHOICE: {
				String[] choiceText = (String[]) content;
				contentWidth = GameEngine.measureLines(choiceText, 1);
			} break;
			case MODE_SELECTOR:
			case MODE_TEXT_INPUT:
			case MODE_MIXED_TEXT:
				// These modes always use the full inner width, whatever their text measures.
				contentWidth = innerWidth();
				break;
			case MODE_MULTILINE: {
				String[] choiceText = (String[]) content;
				contentWidth = GameEngine.measureLines(choiceText, 0);
			} break;
			case MODE_MIXED: {
				Object[] mixedText = (Object[]) content;
				for(int i = 0; i < mixedText.length; i++) {
					int w;

					if(mixedText[i] instanceof Sprite)  { 
						w = ((Sprite) mixedText[i]).getFrameWidth();
						} else { 
						w = GameEngine.measureLines((String[])mixedText[i], 0);
					}
					if(w > contentWidth) {
						contentWidth = w;
					}
				}
			} break;
		}
		
		// Determine content height
		int contentHeight = 0;
		switch(mode) {
			case MODE_CHOICE: {
				String[] choiceText = (String[]) content;
				contentHeight += choiceText.length * lineHeight;
			} break;

			case MODE_SELECTOR: // One line per enabled option
				// Disabled options are not drawn, so they take no height.
				for(int i = 0; i < ResourceStore.optionEnabled.length; i++) {
					if(ResourceStore.optionEnabled[i]) {
						contentHeight += lineHeight;
					}
				}
				break;

			case MODE_MULTILINE: {
				String[] choiceText = (String[]) content;
				contentHeight += choiceText.length * lineHeight;
			} break;
			
			case MODE_TEXT_INPUT: {
				String[] optionList = (String[]) ((Object[])content)[0]; // May be null
				if(optionList != null) {
					contentHeight += optionList.length * lineHeight;
					contentHeight += 3;
				}
				
				
				// Header, box and input
				final int lineTracker = contentHeight;
				final int charactersPerRow = getCharColumns();
				// The grid holds the characters plus 3 cells for the action labels, rounded up by
				// one extra row; for example 40 characters with 14 columns give (40 + 3 + 14) / 14
				// = 4 rows.
				final int gridRows = (((String)((Object[])content)[2]).length() + 3 + charactersPerRow) / charactersPerRow;
				final int textBoxHeight = gridRows * lineHeight;
				contentHeight = (lineTracker + textBoxHeight);
				contentHeight += 3;
				// Room for the quoted input text under the grid.
				contentHeight += lineHeight; // One more line for the current input
			} break;
			case MODE_MIXED_TEXT: {
				String[][] multiText = (String[][]) content;
				contentHeight += multiText[0].length * lineHeight;
			} break;
				
			case MODE_MIXED: {
				Object[] mixedText = (Object[]) content;
				contentHeight += GameEngine.measureMixed(mixedText, lineHeight);
			} break;
			
		}
		
		// Add one line for the menu title
		if(title != null) {
			contentHeight += titleHeight;
		}
		
		// Do not exceed screen
		if(centerHorizontally) {
			// Width and height only shrink to the content, never grow beyond the screen limits.
			int myWidth = contentWidth + (padding << 1);
			if(myWidth < screenW) {
				screenW = myWidth;
			}
			
			int myHeight = contentHeight + (padding << 1);
			if(myHeight < screenH) {
				screenH = myHeight;
			}
		}
		
		// For example, with content 100, padding 6 and box height 108, the overflow is 100 + 12 -
		// 108 = 4.
		overflow = contentHeight + (padding << 1) - screenH;
		if(overflow <= 0) {
			overflow = 0;
		} else if(overflow < ((padding << 1)) && screenH > lineHeight + ((padding << 1))) {
			// A small overflow is turned into one more line of scrolling by shrinking the box by a
			// line, so with lineHeight 16 the example above becomes overflow 20 and box height 92.
			overflow += lineHeight;
			screenH -= lineHeight;
		}
		
		positionTo[POS_WIDTH] = screenW;
		positionTo[POS_HEIGHT] = screenH;
		positionTo[POS_X] = engine.originX - (screenW / 2);
		// Centres the box and its icon header together in the height left above the labels row.
		positionTo[POS_Y] = 3 + (availableH - screenH - headerHeight) / 2 + headerHeight;
		positionTo[POS_LEFT_X] = (leftText == null ? 0 : 3);
		positionTo[POS_RIGHT_X] = (rightText == null ? 0 : engine.viewWidth - 3);
		positionTo[POS_ICON_X] = engine.originX - iconW / 2;
		positionTo[POS_ICON_Y] = positionTo[POS_Y] - headerHeight;
		// Content scrolling starts at the top each time the menu opens.
		positionTo[POS_CONTENT_Y] = 0;
		
		// Start positions for the slide-in: the box starts at the target X.
		scrollBase[POS_X] = positionTo[POS_X];
		// The box starts just below the visible view.
		scrollBase[POS_Y] = engine.viewHeight;
		scrollBase[POS_WIDTH] = positionTo[POS_WIDTH];
		scrollBase[POS_HEIGHT] = positionTo[POS_HEIGHT];
		// Each label starts outside its screen edge by its own measured width.
		scrollBase[POS_LEFT_X] = (leftText == null ? 0 : -GameEngine.measureText(leftText, 3));
		scrollBase[POS_RIGHT_X] = (rightText == null ? 0 : engine.viewWidth + GameEngine.measureText(rightText, 3));
		scrollBase[POS_ICON_X] = positionTo[POS_ICON_X];
		// The icon starts above the top edge.
		scrollBase[POS_ICON_Y] = -headerHeight;
		scrollBase[POS_CONTENT_Y] = 0;
	}
	
	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	/**
	 * Resets the state for a freshly opened menu and places the drawn positions at their
	 * off-screen start, so update() slides the menu in.
	 */
	public void clearFlags() {
		
		this.setFlag(2, false);

		// Copies values rather than sharing the array, because positionFrom is changed in place on
		// each frame.
		System.arraycopy(scrollBase, 0, positionFrom, 0, scrollBase.length);
		
		result = null;
		frameCount = 0;
		scrollMode = idleMode;
		
		int index;
		// In selector mode the starting index is the first enabled option; in other modes it is 0.
		for(index = 0; mode == MODE_SELECTOR && !ResourceStore.optionEnabled[index] && index < ResourceStore.optionEnabled.length; index++) {
		}
		setSelectedIndex(index);
		
		// Reopens key handling, which is blocked while a previous close was pending.
		autoAdvanceAt = -1;
	}
	
	public void stop() {
		
		// Only waits when flag 1 is set; it clears that flag, then spins with Thread.yield until
		// flag 2, which clearFlags() cleared, is set again.
		if(this.hasFlags(1)) {

			// Stop thread
			setFlag(1, false);
			
			// Wait until thread has finished
			while(!this.hasFlags(2)) { Thread.yield(); }
		}
	}
	
	// Waits until menu is complete and returns the result
	public String getResult() {

		// Hands this menu to engine.runScene with 50L and returns only after that call comes back,
		// so it blocks the caller while the menu runs.
		final GameEngine engine = GameEngine.getInstance();
		engine.runScene(this, 50L);
		// Clears flag 1 even when the scene ended by another route, before the result is read.
		setFlag(1, false);
		return result;
	}

	
	/**
	 * Returns the typed text, which can be read after a text input was closed through End; any
	 * other mode throws IllegalStateException.
	 */
	public String getInputText() {
		
		if(mode == MODE_TEXT_INPUT) {
			return (((StringBuffer)((Object[])content)[1]).toString());
		} else {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Only choice and selector modes keep a meaningful list index; other modes throw
	 * IllegalStateException.
	 */
	public int getSelectedIndex() {
		
		if(mode == MODE_CHOICE || mode == MODE_SELECTOR) {
			return selectedIndex;
		} else {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Stores the index and, in choice or selector mode, sets a new scroll target so the line is
	 * visible; in other modes only the index changes.
	 */
	public void setSelectedIndex(int index) {
		
		selectedIndex = index;
		
		if(mode == MODE_CHOICE || mode == MODE_SELECTOR) {
			
			// Compute if the current or new position needs to scroll to view the current line
			int viewY = positionFrom[POS_CONTENT_Y] + selectedIndex * lineHeight;
			if(title != null) {
				viewY += titleHeight;
			}

			// viewY is the line's current top inside the box, taken from the drawn offset rather
			// than the target.
			if(viewY < 0) {
				
				// Scroll up
				viewY = -(lineHeight * selectedIndex);
				
				// Puts the selected line at the top of the content, but never scrolls past the
				// first line.
				positionTo[POS_CONTENT_Y] = viewY;
				
				if(positionTo[POS_CONTENT_Y] > 0) {
					positionTo[POS_CONTENT_Y] = 0;
				}
				
			} else if(viewY > positionFrom[POS_HEIGHT] - lineHeight - padding) {
				
				// Scroll down
				viewY = positionFrom[POS_HEIGHT] - lineHeight - (padding << 1) - lineHeight * selectedIndex;
				if(title != null) {
					viewY -= titleHeight;
				}
				
				// Puts the selected line at the bottom; for example height 100, lineHeight 16,
				// padding 6, index 6 and no title give 100 - 16 - 12 - 96 = -24.
				positionTo[POS_CONTENT_Y] = viewY;

				// Never scrolls past the end of the content.
				if(positionTo[POS_CONTENT_Y] < -overflow) {
					positionTo[POS_CONTENT_Y] = -overflow;
				}
			}
			scrollMode = SCROLL_SLOW;
		
			if(mode == MODE_CHOICE) {
				// A positive value means the entry is wider than the box and update() will make it
				// sway; starting with speed -1 moves it left first.
				selectedWidth = GameEngine.measureText(((String[]) content)[selectedIndex], 1) - positionTo[POS_WIDTH];
				selectedOffset = 0;
				scrollSpeed = -1;
			} else { // mode == MODE_SELECTOR
				updateSelectorText();
			}
		}
	}
	
	// Moves the menu back to its start position and closes it after a few frames
	private void commitSelection() {
		
		// Swapping the arrays makes the start positions the new target, so the menu slides back
		// off screen; positionFrom keeps its current values.
		final int[] start = scrollBase;
		scrollBase = positionTo;
		positionTo = start;
		
		scrollMode = finishMode;
		frameCount = 0;
		// frameCount was just reset to 0, so update() clears flag 1 on the frame where frameCount
		// passes 8.
		autoAdvanceAt = frameCount + 8;
	}
	
	/**
	 * Moves the index one step, wrapping at both ends of list; in selector mode it keeps stepping
	 * past disabled options.
	 */
	private void moveSelection(boolean next, String[] list) {
		
		int newIndex = selectedIndex;
		// do-while so the index always moves at least once before the enabled check.
		do {
			if(next) {
				newIndex++;
				newIndex %= (list.length);
			} else {
				newIndex--;
				if(newIndex < 0) {
					newIndex = list.length - 1;
				}
			}
		} while(mode == MODE_SELECTOR && !ResourceStore.optionEnabled[newIndex]);
		
		setSelectedIndex(newIndex);
	}
	
	/**
	 * Rebuilds the selector's value text for the selected option, adding "< " or " >" only on the
	 * sides where a step to value - 1 or value + 1 is accepted by ResourceStore.isValidOption.
	 */
	private void updateSelectorText() {
		
		if(mode != MODE_SELECTOR) {
			return;
		}
		
		StringBuffer selectorText = (StringBuffer) content;
		selectorText.setLength(0);
		
		// For example, at the lowest accepted value only the " >" arrow is shown.
		if(ResourceStore.isValidOption(selectedIndex, ResourceStore.getOption(selectedIndex) - 1)) {
			selectorText.append("< ");
		}
		
		selectorText.append(ResourceStore.getOptionText(selectedIndex));
		
		if(ResourceStore.isValidOption(selectedIndex, ResourceStore.getOption(selectedIndex) + 1)) {
			selectorText.append(" >");
		}
	}
	
	/**
	 * Runs once per frame: updates the background and sprites, sways a wide choice entry, moves
	 * every position one step, handles the key snapshot, and ends the menu once the close delay
	 * has passed.
	 */
	public void update() {
		
		final GameEngine engine = GameEngine.getInstance();
		
		// Update background layer
		if(this.subWidget != null) {
			this.subWidget.update();
			
			// Flag 4 pans the view under the menu as a moving backdrop.
			if(hasFlags(4)) {
				// Move the background and reverse the direction where it stops
				int prevX = engine.viewX;
				int prevY = engine.viewY;
				engine.scrollBy(pulseDx, pulseDy, true);			
	
				// If the view did not move on an axis, it reached an edge, so that direction
				// reverses.
				if(prevX == engine.viewX) { pulseDx = -pulseDx; }
				if(prevY == engine.viewY) { pulseDy = -pulseDy; }
			}
		}
		
		// Sprites inside mixed content are animated even though the content itself is static.
		if(mode == MODE_MIXED) {
			Object[] choiceText = (Object[]) content;
			for(int i = 0; i < choiceText.length; i++) {
				if(choiceText[i] instanceof Sprite) {
					((Sprite)choiceText[i]).update();
				}
			}
		}
		
		// Scroll selected Item
		if(mode == MODE_CHOICE && selectedWidth > 0) {
			// The offset sways between -(w/2)-padding and w/2+padding; for an excess width of 40
			// and padding 6 it moves 1 pixel per frame between -26 and 26.
			selectedOffset += scrollSpeed;
			if(scrollSpeed < 0) {
				int minValue = (0 - (selectedWidth / 2)) - padding;
				if(selectedOffset < minValue) {
					selectedOffset = minValue;
					scrollSpeed = -scrollSpeed;
				}	
			} else {
				int maxValue = (selectedWidth / 2) + padding;
				if(selectedOffset > maxValue) {
					selectedOffset = maxValue;
					scrollSpeed = -scrollSpeed;
				}
			}
		}

		// Position the menu
		if(frameCount >= 0) {
			// Each of the nine positions moves independently toward its target in the current
			// scroll mode.
			for(int i = 0; i < positionFrom.length; i++) {
				if(positionFrom[i] != positionTo[i]) {
					
					// Scroll to the next position
					switch(scrollMode) {
						case SCROLL_IMMEDIATE: {
							positionFrom[i] = positionTo[i];
						} break;
						
						// The step is 1 << (frameCount - 1), so at frameCount 1, 2, 3 and 4 it
						// moves 1, 2, 4 and 8 pixels, and it snaps to the target when the step
						// would pass it.
						case SCROLL_FAST: {
							if((positionTo[i] - positionFrom[i]) < 0) {
								int add = (-1 << (frameCount - 1));
								if(add < (positionTo[i] - positionFrom[i])) {
									positionFrom[i] = positionTo[i];
								} else {
									positionFrom[i] += add;
								}
							} else {
								int add = (1 << (frameCount - 1));
								if(add > (positionTo[i] - positionFrom[i])) {
									positionFrom[i] = positionTo[i];
								} else {
									positionFrom[i] += add;
								}
							}
						} break;
						
						// Moves a quarter of the distance while it is over 3, then half, then the
						// rest; a distance of 20 closes as 5, 3, 3, 2 and then single pixels.
						case SCROLL_SLOW: {
							int distance = positionTo[i] - positionFrom[i];
							if(distance > 3 || distance < -3) {
								positionFrom[i] += distance / 4;
							} else if(distance > 1 || distance < -1) {
								positionFrom[i] += distance / 2;
							} else {
								positionFrom[i] += distance;
							}
						} break;
					}		
				}
			}
		}
		
		// Input handling
		final int pressed = engine.pressedSnapshot;
		
		// Keys are ignored once the menu is closing
		if(pressed != 0 && autoAdvanceAt < 0) {
			// Confirm keys, tested against the bits 0x300.
			if((pressed & 0x300) != 0) {
					switch(mode) {
					
						case MODE_SELECTOR: {
							// Option rows with no value text are actions and are passed to the
							// midlet as a command.
							if(ResourceStore.getOptionText(selectedIndex) == null) {
								GameEngine.midlet.handleCommand(selectedIndex);
							}
						} break;
						
						case MODE_TEXT_INPUT: {
						
							final String inputSet = (String)((Object[])content)[2];
							final StringBuffer inputText = (StringBuffer) ((Object[])content)[1];

							
							// A character cell appends that character, and the character is
							// dropped again if the text would grow wider than the inner width
							// minus the width of the fixed sample string.
							if(selectedIndex < inputSet.length()) {
								
								inputText.append(inputSet.charAt(selectedIndex));
								int maxWidth = innerWidth() - GameEngine.measureText("0. 00000", 0);
								if(GameEngine.measureText(inputText.toString(), 0) > maxWidth) {
									inputText.deleteCharAt(inputText.length() - 1);
								}
								

							} else if(selectedIndex < inputSet.length() + 2) {
								// Either Del cell removes the last character; on empty text it
								// does nothing.
								if(inputText.length() > 0) {
									inputText.deleteCharAt(inputText.length() - 1);
								}
							} else if(selectedIndex < inputSet.length() + 4) {
								// Either End cell closes the menu with result left null; the text
								// is read through getInputText().
								commitSelection();
							}
						} break;
						
						// Other modes accept the left label as the result, but a message line
						// needs bit 0x200 in the press; with no left label the press is ignored.
						default: if(!(mode == MODE_ONE_LINE && (pressed & 0x200) == 0)) {
										if(leftText != null) {
											result = leftText;
											commitSelection();
										}
								 } break;
					}
					
			} else if((pressed & 0x400) != 0) {
					// The right soft key closes every mode that has a right label, including text
					// input.
					if(rightText != null) {
						result = rightText;
						commitSelection();
					}
				
			} else if((pressed & GameCanvas.DOWN_PRESSED) != 0) {
				
				// Down moves the selection in lists and pages forward in scrolling text.
				switch(mode) {
					case MODE_CHOICE: {
						moveSelection(true, (String[]) content);
					} break;
					
					case MODE_SELECTOR: {
						moveSelection(true, ResourceStore.optionNames);
					} break;
					
					case MODE_MULTILINE: case MODE_MIXED_TEXT: case MODE_MIXED:
						// A page is the box height minus both paddings and one line, so one line
						// of the previous page stays visible.
						if(overflow > 0) {
							positionTo[POS_CONTENT_Y] -= positionFrom[POS_HEIGHT] - (padding << 1) - lineHeight;
							if(positionTo[POS_CONTENT_Y] < -overflow) {
								positionTo[POS_CONTENT_Y] = -overflow;
							}
							scrollMode = SCROLL_SLOW;
						}
						break;
							
					case MODE_TEXT_INPUT: {
						final String keys = (String)((Object[])content)[2];
						// Moves one grid row down; the row size here comes from the drawn box
						// width rather than from getCharColumns().
						final int rowSize = (positionFrom[POS_WIDTH] - (padding << 1)) / INPUT_CHAR_WIDTH;
						selectedIndex += rowSize;
						// Past the last row the cursor stops on the last End index.
						if(selectedIndex > keys.length() + 3) {
						selectedIndex = keys.length() + 3;
						}
					} break;
				}
			} else if((pressed & GameCanvas.UP_PRESSED) != 0) {
				switch(mode) {
					case MODE_CHOICE: {
						moveSelection(false, (String[]) content);
					} break;
					
					case MODE_SELECTOR: {
						moveSelection(false, ResourceStore.optionNames);
					} break;
					
					case MODE_MULTILINE: case MODE_MIXED_TEXT: case MODE_MIXED:
						// Paging up stops at offset 0, the top of the content.
						positionTo[POS_CONTENT_Y] += positionFrom[POS_HEIGHT] - (padding << 1) - lineHeight;
						if(positionTo[POS_CONTENT_Y] > 0) {
							positionTo[POS_CONTENT_Y] = 0;
						}
						scrollMode = SCROLL_SLOW;
						break;
						
					case MODE_TEXT_INPUT: {
						final int rowSize = (positionFrom[POS_WIDTH] - (padding << 1)) / INPUT_CHAR_WIDTH;
						selectedIndex -= rowSize;
						// Above the first row the cursor stops on the first character.
						if(selectedIndex < 0) {
							selectedIndex = 0;
						}
					} break;
				}
			} else if((pressed & GameCanvas.LEFT_PRESSED) != 0) {
				switch(mode) {
					case MODE_SELECTOR: {
						// Left lowers the option value; the text and the command are only updated
						// when ResourceStore.setOption accepts the value.
						if(ResourceStore.setOption(selectedIndex, (byte) (ResourceStore.getOption(selectedIndex) - 1) )) {
							updateSelectorText();
							GameEngine.midlet.handleCommand(selectedIndex);
						}
					} break;
					
					case MODE_TEXT_INPUT: {
						final String keys = (String)((Object[])content)[2];
						// Left wraps from the first character to End, moves from Del to the last
						// character and from End to Del.
						final int first = keys.length();
						if(selectedIndex == 0) {
							selectedIndex = first + 2; // End
						} else if(selectedIndex < first && selectedIndex > 0) {
							selectedIndex--;
						} else if(selectedIndex < first + 2) {
							selectedIndex = first - 1;
						} else { // Del
							selectedIndex = first;
						}
					} break;
				}
			} else if((pressed & GameCanvas.RIGHT_PRESSED) != 0) {
				switch(mode) {
					case MODE_SELECTOR: {
						if(ResourceStore.setOption(selectedIndex, (byte) (ResourceStore.getOption(selectedIndex) + 1) )) {
							updateSelectorText();
							GameEngine.midlet.handleCommand(selectedIndex);
						}
					} break;
					
					case MODE_TEXT_INPUT: {
						final String keys = (String)((Object[])content)[2];
						final int first = (keys.length());
						// Right moves through the characters onto Del, then onto End, and wraps
						// from End back to the first character.
						if(selectedIndex < first) {
							selectedIndex++;
						} else if(selectedIndex < first + 2) {
							selectedIndex = first + 2;
						} else if(selectedIndex >= first + 2) {
							selectedIndex = 0;
						}
					} break;
				}
			}
		} 
		
		// Only a pending close has a positive value; once frameCount passes it, flag 1 is cleared
		// and the run loop can end.
		if(autoAdvanceAt > 0 && frameCount > autoAdvanceAt) {
			setFlag(1, false);
		}
		
		// frameCount also drives the FAST step size and the bobbing of the scroll arrows.
		frameCount++;
	}
	
	/**
	 * Number of grid cells that fit the inner width, never less than 1, so the row calculation in
	 * layout() never divides by zero.
	 */
	private int  getCharColumns() {
		final int charsPerRow; 
		charsPerRow = (innerWidth() / INPUT_CHAR_WIDTH);
		return (charsPerRow > 0 ? charsPerRow : 1);
	}

	/**
	 * Paints the background widget when there is one, otherwise fills the clip area with colour 0.
	 */
	public void paintContent(final Graphics gfx) {
		if(subWidget != null) {
			
			subWidget.paintContent(gfx);
			
		} else {
			// Draw the background
			GameEngine.fillClip(gfx, 0);
		}
	}
	
	/**
	 * Draws the icon, the soft-key labels and the box at their current animated positions, then
	 * the mode's content clipped to the inside of the frame, then the scroll arrows.
	 */
	public void paintOverlay(final Graphics gfx) {
		
		final GameEngine engine = GameEngine.getInstance();

		if(this.subWidget != null) {
			this.subWidget.paintOverlay(gfx);
		}
		// Paint icon
		if(topIcon != null) {
			topIcon.paintFrame(gfx, positionFrom[POS_ICON_X], positionFrom[POS_ICON_Y], 1, false);
		}
		
		// Draw labels
		gfx.setColor(labelColor);
		// In selector mode the left label is hidden while the selected option has an entry in
		// optionValues.
		if(leftText != null && leftText.length() > 0 && !(mode == MODE_SELECTOR && ResourceStore.optionValues[selectedIndex] != null)) {
			engine.drawTextOutlined(gfx, 3, leftText, positionFrom[POS_LEFT_X], engine.viewHeight - 3, Graphics.BOTTOM | Graphics.LEFT, 0);
		}
		if(rightText != null && rightText.length() > 0) {
			engine.drawTextOutlined(gfx, 3, rightText, positionFrom[POS_RIGHT_X], engine.viewHeight - 3, Graphics.BOTTOM | Graphics.RIGHT, 0);
		}
		 
		// Draw background and frame
		gfx.setColor(textColor);
		final int centerX = positionFrom[POS_X] + positionFrom[POS_WIDTH] / 2;
		int y = positionFrom[POS_Y];

		// A message line draws only its title, with no frame, background or content.
		if(mode == MODE_ONE_LINE) {
			if(title != null) {
				engine.drawTextOutlined(gfx, 3, title, centerX, y, Graphics.HCENTER | Graphics.TOP, 0);
			}
		} else {
		
			if(showFrame) {
				gfx.setColor(backgroundColor);
				gfx.fillRect(positionFrom[POS_X], positionFrom[POS_Y], positionFrom[POS_WIDTH], positionFrom[POS_HEIGHT]);
				gfx.setColor(textColor);
				gfx.drawRect(positionFrom[POS_X], positionFrom[POS_Y], positionFrom[POS_WIDTH] - 1, positionFrom[POS_HEIGHT] - 1);
			}
			
			// Clip text and scroll menu content if necessary
			final int oldClipX = gfx.getClipX();
			final int oldClipY = gfx.getClipY();
			final int oldClipWidth = gfx.getClipWidth();
			final int oldClipHeight = gfx.getClipHeight();
			// Clips to the inside of the 1-pixel border so scrolled content cannot draw over the
			// frame.
			gfx.clipRect(positionFrom[POS_X] + 1, positionFrom[POS_Y] + 1, positionFrom[POS_WIDTH] - 2, positionFrom[POS_HEIGHT] - 2);
			// The content offset is zero or negative, so scrolled content moves up and out of the
			// clip.
			y += (padding + positionFrom[POS_CONTENT_Y]);

			// Draw title?
			if(title != null) {
				// Titles of the scrolling modes scroll and fade with the content; the other titles
				// are drawn outlined.
				if(mode == MODE_MULTILINE || mode == MODE_MIXED_TEXT || mode == MODE_MIXED) {
					
		
					engine.drawTextFaded(gfx, 2, title, centerX, y, Graphics.HCENTER | Graphics.TOP, titleHeight, 0, positionFrom[POS_Y], positionFrom[POS_Y] + positionFrom[POS_HEIGHT], 30, backgroundColor);
				} else {
					engine.drawTextOutlined(gfx, 2, title, centerX, y, Graphics.HCENTER | Graphics.TOP, 0);
				}
				y += titleHeight;
			}
			
			switch(mode) {
				case MODE_CHOICE: {
					// Iterate over the choices and draw them
					final String[] choices = (String[]) content;
					for(int i = 0; i < choices.length; i++) {
						
						// Only the selected entry uses font 1 and the sway offset.
						if(i == selectedIndex) {
							engine.drawTextOutlined(gfx, 1, choices[i], centerX + selectedOffset, y, Graphics.HCENTER | Graphics.TOP, 0);

						} else {
							engine.drawTextOutlined(gfx, 0, choices[i], centerX, y, Graphics.HCENTER | Graphics.TOP, 0);
						}	
						
						y += lineHeight;
					}
				} break;
				
				case MODE_SELECTOR: {
					
					for(int i = 0; i < ResourceStore.optionNames.length; i++) {
						if(ResourceStore.optionEnabled[i]) {
							
							// Draw label
							engine.drawTextOutlined(gfx, ((i == selectedIndex) ? 1 : 0), ResourceStore.optionNames[i], positionFrom[POS_X] + padding, y, Graphics.TOP | Graphics.LEFT, 0);
							
							String value;
							if((value = ResourceStore.getOptionText(i)) != null) {
									// Draw options
									if(i == selectedIndex) {
										// The selected option shows the arrow text built by
										// updateSelectorText(), the others their plain value.
										engine.drawTextOutlined(gfx, 0, ((StringBuffer) content).toString(), positionFrom[POS_X] + positionFrom[POS_WIDTH] - padding, y, Graphics.TOP | Graphics.RIGHT, 0);
									} else {
										engine.drawTextOutlined(gfx, 0, value, positionFrom[POS_X] + positionFrom[POS_WIDTH] - padding, y, Graphics.TOP | Graphics.RIGHT, 0);
									}
								}	
							
							y += lineHeight;
						}
					}
				} break;
				
				case MODE_MULTILINE:
					if(content != null) {
						// Lines fade near the top and bottom edges of the box.
						engine.drawLinesFaded(gfx, 0, (String[]) content, positionFrom[POS_X] + padding, y, Graphics.TOP | Graphics.LEFT, lineHeight, 0, positionFrom[POS_Y], positionFrom[POS_Y] + positionFrom[POS_HEIGHT], 30, backgroundColor);
					}
				break;
				
				case MODE_TEXT_INPUT: {
					
					// Optional: Draw a list of lines above the input
					final String[] optionList = (String[]) ((Object[])content)[0];
					if(optionList != null) {
						// The grid starts 3 pixels below the optional lines, matching the height
						// added in layout().
						y = engine.drawLinesOutlined(gfx, 0, optionList, positionFrom[POS_X] + padding, y, Graphics.TOP | Graphics.LEFT, lineHeight, 0);
						y += 3;
					}
					
					// Draw grid with input characters, first as a black shadow and then in the current color
					final int top = y;
					
					final String inputSet = (String)((Object[])content)[2];
					final String delLabel = (String)((Object[])content)[3];
					final String endLabel = (String)((Object[])content)[4];
					final int inputSetLetters = inputSet.length();
					
					final int defaultColor = gfx.getColor();
					engine.setFontIndex(gfx, 0);
					
					final int charsPerRow = getCharColumns();
					
					// Centres the grid in the box, then shifts it 4 pixels to the right.
					int inputCharsStartX = centerX - charsPerRow * INPUT_CHAR_WIDTH / 2;
					inputCharsStartX += 4;
					
					int charX = inputCharsStartX + 1;
					int charY = top + 1;
					
					// The first pass draws the grid 1 pixel down and to the right in colour 0 as a
					// shadow, and the second pass draws it at the real position in the saved
					// colour.
					for(int pass = 0; pass < 2; pass++) {
						if(pass == 0) {
							gfx.setColor(0);
						} else {
							gfx.setColor(defaultColor);
							charX = inputCharsStartX;
							charY = top;
						}
						
						int charsLeftInRow = charsPerRow;
						
						for(int i = 0; i < inputSetLetters; i++) {
							engine.drawChar(gfx, (i == selectedIndex ? 1 : 0), inputSet.charAt(i), charX, charY, 0);
							
							// After the last column a new row starts; the shadow pass keeps its
							// 1-pixel shift.
							if(--charsLeftInRow == 0) {
								charX = inputCharsStartX;
								charsLeftInRow = charsPerRow;
								if(pass == 0) {
									charX++;
								}
								charY += lineHeight;
							} else {
								charX += INPUT_CHAR_WIDTH;
							}
						}
						
						// Put Del and End on a new row if less than three cells are left
						if(charsLeftInRow < 3) {
							charX = inputCharsStartX + (pass == 0 ? 1 : 0);
							charY += lineHeight;
						}
						
						final int i = inputSetLetters;
						
						// Del is highlighted for both of its indices, so the cursor may rest on
						// either.
						engine.drawText(gfx, (selectedIndex == i + 0 || selectedIndex == i + 1 ? 1 : 0), delLabel, charX, charY, 0);
						charX += 22;
						
						engine.drawText(gfx, (selectedIndex == i + 2 || selectedIndex == i + 3 ? 1 : 0), endLabel, charX, charY, 0);
					}
					
					// Draw current input
					y = charY + lineHeight + 3;
					
					final StringBuffer inputBuffer = (StringBuffer) ((Object[])content)[1];
					// The input is wrapped in quotes, which also keeps an empty input visible.
					engine.drawTextOutlined(gfx, 0, new StringBuffer("\"").append(inputBuffer).append("\"").toString(), centerX, y, Graphics.HCENTER | Graphics.TOP, 0);
				} break;
				
				case MODE_MIXED_TEXT: {
					
					// Each row draws the left and the right entry with the same index.
					String[]  left  = ((String[][]) content)[0];
					String[]  right = ((String[][]) content)[1];
					
					for(int i = 0; i < left.length; i++) {
						engine.drawTextFaded(gfx, 0, left[i], positionFrom[POS_X] + padding, y, Graphics.TOP | Graphics.LEFT, lineHeight, 0, positionFrom[POS_Y], positionFrom[POS_Y] + positionFrom[POS_HEIGHT], 30, backgroundColor);
						engine.drawTextFaded(gfx, 0, right[i], positionFrom[POS_X] + positionFrom[POS_WIDTH] - padding, y, Graphics.TOP | Graphics.RIGHT, lineHeight, 0, positionFrom[POS_Y], positionFrom[POS_Y] + positionFrom[POS_HEIGHT], 30, backgroundColor);
						y += lineHeight;
					}	
				} break;
				
				case MODE_MIXED: {
					Object[] choiceText = (Object[]) content;
					
					if(choiceText != null) {
						engine.drawMixed(gfx, 0, choiceText, positionFrom[POS_X] + padding, y, Graphics.TOP | Graphics.LEFT, lineHeight, 0, positionFrom[POS_Y], positionFrom[POS_Y] + positionFrom[POS_HEIGHT], 30, backgroundColor);
					}
				} break;
			}

			// Restores the clip saved before the content was drawn, so later painting is not
			// limited to the box.
			gfx.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			
			// Draw scroll arrows
			if(scrollArrow != null) {
				// Frame 2 is shown while the content is scrolled away from the top, and frame 1
				// while more lies below; they bob by one pixel every 5 frames in opposite
				// directions.
				if(positionFrom[POS_CONTENT_Y] < 0) {
					scrollArrow.paintFrame(gfx, positionFrom[POS_X] + positionFrom[POS_WIDTH] - scrollArrow.frameSize[2] / 2, positionFrom[POS_Y] + positionFrom[POS_HEIGHT] - scrollArrow.frameSize[3] / 2 + (-(frameCount / 5)) % 2, 2, false);
				}
				
				if(positionFrom[POS_CONTENT_Y] > -overflow) {
					scrollArrow.paintFrame(gfx, positionFrom[POS_X] + positionFrom[POS_WIDTH] - scrollArrow.frameSize[2] / 2, positionFrom[POS_Y] + positionFrom[POS_HEIGHT] - scrollArrow.frameSize[3] / 2 + (frameCount / 5) % 2, 1, false);
				}
			}
		}
	}
	
	/**
	 * True when layout() found content taller than the box.
	 */
	public boolean isScrollable() {
		return (overflow != 0);
	}
}
