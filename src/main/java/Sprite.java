/*
 * Animates and positions one sprite drawn from a SpriteSheet. sequenceIndex is a 1-based position,
 * where 0 means none and a negative value draws mirrored. With no sequence data it is the frame
 * number itself; otherwise it indexes frameData. update advances it by time accumulated against
 * frameRate and paintContent draws the resulting frame. The bounds helpers apply the sheet's
 * mirroring rule to give collision and alignment rectangles in the fixed-point units of x and y.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class Sprite extends BaseScreen {
	
	/**
	 * Bit values passed to the inherited flag methods.
	 */
	private static final int FLAGS_LOOPSEQ = 16;
	private static final int FLAGS_MIRRORX = 4;
	private static final int FLAGS_ENDSEQ = 8;
		
	private byte[] frameData = null;
	/**
	 * Update ticks per frame, scaled by 256: 256 advances one frame per update and 512 every
	 * second update, a negative value runs backward, and 0 stops.
	 */
	public int frameRate = 0;	
	private int tickAccumulator = 0;	
	public SpriteSheet sheet;
	/**
	 * 1 draws once; other values are repeat counts for paintTiled, and negative ones repeat
	 * leftward or upward.
	 */
	public byte scaleX = 1;
	public byte scaleY = 1;	
	// current frame 
	public byte sequenceIndex = 0;	
	// position 
	public int x = 0;
	public int y = 0;
	
	
	public Sprite() {
	}
	
	public Sprite(SpriteSheet sheet) {
		setSheet(sheet);
	}
	
	public final void setSheet(SpriteSheet sheet) {
		if (sheet == null)
			throw new NullPointerException();
		this.sheet = sheet;
		tickAccumulator = 0;
		frameData = null;
		sequenceIndex = 1;
	}
	
	public void clearFlags() {
		super.clearFlags();
		x = 0;
		y = 0;
		tickAccumulator = 0;	
		sequenceIndex = 1;
		frameData = null;
		frameRate = 256;
		setFlag(FLAGS_LOOPSEQ, true);
	}
	
	public void update() {
		// update animation frame 
		if ((frameRate != 0) && (sequenceIndex != 0)) {
			// add to accumulator the amount of time needed to 
			// animate one frame
			tickAccumulator += 1 << 8;
			// check if a frame was changed
			int frameStep = 0;
			// frameRate 128 gives a step of 2, skipping a frame; frameRate -512 gives -1 after two
			// updates.
			if ((frameStep = (tickAccumulator / frameRate)) != 0) {
				int seqCount = (frameData == null) ? sheet.frameCount :
					frameData.length;								
				// update sequence index
				int newIndex = (sequenceIndex < 0) ? -sequenceIndex : sequenceIndex;
				newIndex = newIndex - 1 + frameStep;
				if (frameStep > 0) {
					if (newIndex >= seqCount) {
						// reached sequence end 
						if (hasFlags(FLAGS_LOOPSEQ)) {
							// loop sequence
							newIndex %= seqCount;
						} else {							
							// set new index
							newIndex = (byte)(seqCount - 1);
						}
						setFlag(FLAGS_ENDSEQ, true);
					}							
				} else {
					// step backward 
					if (newIndex < 0) {
						// reached sequence end 
						if (hasFlags(FLAGS_LOOPSEQ)) {
							// Wraps from the end: 4 entries and index -1 give 3.
							newIndex = (byte)(seqCount + newIndex % seqCount);
						} else {
							newIndex = 0;
						}
						setFlag(FLAGS_ENDSEQ, true);								
					}
				}
				// Any remainder beyond whole steps is dropped.
				tickAccumulator = 0;
				// Back to 1-based, keeping the sign so the mirroring survives.
				newIndex++;
				// set curr frame 
				sequenceIndex = (byte)((sequenceIndex < 0) ? -newIndex : newIndex);
			}
		} 


	}

	/**
	 * A negative index reads the entry at its magnitude and negates it, so a mirrored sprite flips
	 * every frame of its sequence.
	 */
	public final int getCurrentFrame() {
		return (frameData == null) ? sequenceIndex :
			((sequenceIndex < 0) ? -frameData[-sequenceIndex - 1] :
				frameData[sequenceIndex - 1]);
	}
	
	public void drawFrame(Graphics g, int x, int y, int frame, boolean mirrorX) {
		sheet.paintFrame(g, x, y, frame, mirrorX);
	}
	
	public void paintContent(Graphics g) {
		// flag 1 marks the sprite as visible
		if (!hasFlags(1))  
			return;
		int frame = getCurrentFrame();
		boolean mirrorX = hasFlags(FLAGS_MIRRORX);
		int drawX = GameEngine.fromFixed(x);
		int drawY = GameEngine.fromFixed(y);				
		// Scale 1 on both axes draws once; anything else tiles.
		if ((scaleX == 1) && (scaleY == 1)) {		
			drawFrame(g, drawX, drawY,frame, mirrorX);
		} else {
			sheet.paintTiled(g, drawX, drawY, frame, mirrorX, scaleX, scaleY);	
		}
	}
		
	public int getFrameWidth() {
		return sheet.frameSize[2];
	}

	public int getFrameHeight() {
		return sheet.frameSize[3];
	}
	
	public final int getCenterX() {
		return x + (getScaledWidth() / 2);
	}
	
	public final int getCenterY() {
		return y + (getScaledHeight() / 2);
	}
	
	public int getScaledHeight() {
		return GameEngine.toFixed(getFrameHeight());
	}

	public int getScaledWidth() {
		return GameEngine.toFixed(getFrameWidth());
	}
	
	public final int getRightEdge() {
		return x + GameEngine.toFixed(getFrameWidth());
	}
	
	public final int getBottomEdge() {
		return y + GameEngine.toFixed(getFrameHeight());
	}
	
	public final void getScreenBounds(int[] bounds) {
		int frm = getCurrentFrame();
		short[] rect = sheet.getSequenceRect(frm);
		boolean mirror = hasFlags(FLAGS_MIRRORX);
		mirror = (frm < 0) ? !mirror : mirror;
		// Bounds are left, top, right, bottom; mirroring measures the rectangle from the frame's
		// right side, as paintFrame does.
		bounds[0] = x + GameEngine.toFixed(mirror ?
				(getFrameWidth() - (rect[0] + rect[2])) : rect[0]);
		bounds[1] = y + GameEngine.toFixed(rect[1]);
		bounds[2] = bounds[0] + GameEngine.toFixed(rect[2]);
		bounds[3] = bounds[1] + GameEngine.toFixed(rect[3]);
	}
	
	public final Sprite findOverlapping(Enumeration spriteEnum, 
			int required, int excluded, int[] bounds, int[] otherBounds) {
		// The arrays are scratch space that callers can reuse across calls; the first overlapping
		// sprite is returned.
		if (bounds == null)
			bounds = new int[4];
		if (otherBounds == null)
			otherBounds = new int[4];
		getScreenBounds(bounds);
		while (spriteEnum.hasMoreElements()) {
			// check flags
			Sprite sprite = (Sprite)spriteEnum.nextElement();
			if (sprite.hasFlagsAndNot(required, excluded)) {
				// check if sprites are overlapping
				sprite.getScreenBounds(otherBounds);
				if (GameEngine.rectsIntersect(bounds, otherBounds)) {
					return sprite;
				}
			}			
		}
		return null;
	}
	
	public final boolean isNear(Sprite sprite, int dist) {
		int x1 = getCenterX();
		int y1 = getCenterY();
		int x2 = sprite.getCenterX();
		int y2 = sprite.getCenterY();
		// fixed distance limit, the dist argument is not used
		int maxDist = 25600;
		int dx = x1 - x2;
		int dy = y1 - y2;
		// Compares squared distances to avoid a square root; long, as offsets over 46340 overflow.
		if ((long) dx * dx + (long) dy * dy <= (maxDist * maxDist)) {
			return true;
		}
		return false;
	}

	public final void stop() {
		// paintContent, the size getters and animation read sheet, so setSheet must run again
		// before they are used.
		sheet = null;
		frameData = null;
	}
	
	public final void setSequenceData(byte[] seq, int frameRate, boolean loop) {
		this.frameData = seq;
		this.frameRate = frameRate;
		setFlag(FLAGS_LOOPSEQ, loop);
		setFlag(FLAGS_ENDSEQ, false);
		tickAccumulator = 0;
		// Reverse playback starts at the last entry, forward at the first.
		sequenceIndex = (byte)((frameRate < 0) ? ((frameData == null) 
				? (sheet.frameCount) : frameData.length) : 1);
	}
		
	public void setSequenceById(int seqId, boolean loop, boolean reverse) {						
		// The speed byte counts updates per frame; the shift matches the 256 added per update, so
		// speed 3 advances every third update.
		setSequenceData(sheet.sequences[seqId], 
				(int)((reverse ? -sheet.sequenceSpeeds[seqId] : sheet.sequenceSpeeds[seqId]) << 8),
				loop);			
	}	

	public String toString() {
		return super.toString() + "\n" + sheet;
	}
	
	// place the sprite at the specified position with alignment 
	public final void placeAt(int x, int y, int align, boolean compensateScale) {
		int[] r = new int[4];
		if (compensateScale) 
			getScreenBounds(r);
		else {			
			r[0] = this.x;
			r[1] = this.y;
			r[2] = getRightEdge();
			r[3] = getBottomEdge();
		}
		// calculate new x 
		if ((align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) != 0) {
			// Turns the rectangle into an offset from this.x plus a width. Edges at this.x+4 and
			// this.x+24 with HCENTER give 14, so this.x becomes x-14 and the centre lands on x.
			r[2] -= r[0];
			r[0] -= this.x;
			int _x = r[0];
			if ((align & Graphics.HCENTER) != 0) {			
				_x += (r[2] / 2);
			} else if ((align & Graphics.RIGHT) != 0) {
				_x += r[2];
			}
			this.x = x - _x;				
		}
		// calculat enew y
		if ((align & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
			// Same for the vertical axis; an axis with no alignment bit keeps its position.
			r[3] -= r[1];
			r[1] -= this.y;
			int _y = r[1];
			if ((align & Graphics.VCENTER) != 0) {			
				_y += (r[3] / 2);
			} else if ((align & Graphics.BOTTOM) != 0) {
				_y += r[3];
			}
			this.y = y - _y;				
		}
	}

	// align the sprite to the other sprite  
	public final void alignTo(Sprite other, int align, int otherAlign, 
			boolean compensateScaleOther, boolean compensateScale) {
		// get other's position
		int[] r = new int[4];
		if (compensateScaleOther)
			other.getScreenBounds(r);
		else {
			r[0] = other.x;
			r[1] = other.y;
			r[2] = other.getRightEdge();
			r[3] = other.getBottomEdge();
		}
		int x = 0;
		int y = 0;
		// Picks a point on the other sprite's bounds for placeAt; otherAlign RIGHT with align LEFT
		// puts this sprite just right of the other.
		if ((otherAlign & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) != 0) {			
			if ((otherAlign & Graphics.HCENTER) != 0) {			
				x = (r[0] + r[2]) / 2;
			} else if ((otherAlign & Graphics.RIGHT) != 0) {
				x = r[2];
			} else {
				x = r[0];
			}							
		}		
		if ((otherAlign & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
			if ((otherAlign & Graphics.VCENTER) != 0) {			
				y = (r[1] + r[3]) / 2;
			} else if ((otherAlign & Graphics.BOTTOM) != 0) {
				y = r[3];
			} else {
				y = r[1];
			}							
		}
		// align 
		placeAt(x, y, align, compensateScale);
	}
	
}
