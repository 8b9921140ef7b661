/*
 * Loads a sprite sheet from a stream and paints its frames by a signed 1-based frame number, where
 * 0 means nothing and a negative number draws the frame mirrored. Each frame's image is rebuilt as
 * a PNG by wrapping the stored bytes in a fixed signature and end chunk. The constructor reads a
 * header of typed records, then per-frame records and image data, and fills the per-frame tables
 * that getFrameRect, getSequenceRect and paintFrame look up later. A tiled sheet keeps one image
 * and cuts each frame out of it at paint time, unless record 5 asks for it to be split into
 * separate images once loading ends.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * Written ahead of every frame's bytes because the stream does not carry it, so each stored
	 * frame saves these bytes.
	 */
	private static final byte[] pngSignature = {(byte) 0x89, (byte) 0x50, (byte) 0x4e,
			(byte) 0x47, (byte) 0x0d, (byte) 0x0a, (byte) 0x1a, (byte) 0x0a}; 
	// PNG end chunk
	private static final byte[] pngEndChunk = {
		0, 0, 0, 0, (byte) 'I', (byte) 'E', (byte) 'N', (byte) 'D',
		(byte) 0xae, (byte) 0x42, (byte) 0x60, (byte) 0x82
	};
	
	/**
	 * Indexed by frame number minus one; a tiled sheet that is not split holds only one image, at
	 * index 0.
	 */
	public Image[] frames = null;
	/**
	 * Only elements 2 and 3 are set, to the header width and height; 0 and 1 stay 0, so the array
	 * also serves as a rectangle with no offset.
	 */
	public short[] frameSize = null;
	/**
	 * Per frame {offsetX, offsetY, width, height}, or null when the frame just uses frameSize.
	 */
	private short[][] frameBounds = null;
	/**
	 * Per-frame rectangle for getSequenceRect; the table is created only if the header or some
	 * frame supplies one.
	 */
	private short[][] frameRects = null;
	public byte[][] sequences = null;
	public byte[] sequenceSpeeds = null;
	private short[][] frameOffsets = null;
	private short[][][] frameOutlines = null;
	
	public int frameCount = 0;
	private short[] tileSize = null;
	
	public SpriteSheet(InputStream is) {
	try {
		frameCount = ResourceStore.readByte(is);
		frameSize = new short[4];
		frameSize[2] = (short)ResourceStore.readUnsignedShort(is);
		frameSize[3] = (short)ResourceStore.readUnsignedShort(is);
		int dataCount = ResourceStore.readByte(is);
		short[] defaultFrameRect = null;
		byte[] extra = null;
		boolean singleImage = false;
		// read sheet data 
		for (int i = 0; i < dataCount; i++) {
			byte type = (byte) is.read();		
			// A negative type marks a record whose size takes two bytes, the others one byte.
			// Cases 1, 3 and 5 read fixed fields and ignore size, while unknown types rely on it
			// to keep the stream in step.
			int size = (type < 0) ? ResourceStore.readUnsignedShort(is) : ResourceStore.readByte(is);			
			switch (type) {
			case 3: // tile size
				tileSize = new short[2];
				tileSize[0] = ResourceStore.readByte(is);
				tileSize[1] = ResourceStore.readByte(is);		
				break;
			case 2: // frame offsets
				// size counts bytes at two per pair, so size 6 gives three offset pairs.
				frameOffsets = new short[size / 2][2];				
				for (int k = 0; k < frameOffsets.length; k++) {
					frameOffsets[k][0] = ResourceStore.readByte(is);
					frameOffsets[k][1] = ResourceStore.readByte(is);
				}
				break;
			case -1: // sequences
				sequenceSpeeds = new byte[ResourceStore.readByte(is)];
				sequences = new byte[sequenceSpeeds.length][];				
				for (int k = 0; k < sequences.length; k++) {
					sequenceSpeeds[k] = (byte)ResourceStore.readByte(is);
					// A zero length leaves that sequence null.
					int len = ResourceStore.readByte(is);				
					if (len > 0) {
						sequences[k] = new byte[len];
						ResourceStore.readBytes(is, sequences[k], 0, sequences[k].length);					
					} else {
						sequences[k] = null;						
					}
				}				
				break;
			case 1: // default frame rectangle
				defaultFrameRect = new short[]
				 	{ResourceStore.readByte(is),
				 	 ResourceStore.readByte(is),				 	 
				 	 ResourceStore.readByte(is),
				 	 ResourceStore.readByte(is)
				 	};
				break;
			case -2: // extra PNG chunk data
				extra = new byte[size];				
				ResourceStore.readBytes(is, extra, 0, extra.length);
				break;
			case 5: // all frames are stored in one image
				singleImage = true;
				break;
			default:
				ResourceStore.skipBytes(is, size);
				break;
			}
		}
		// create empty array of images 
		frames = new Image[((tileSize != null) && !singleImage) ? 1 : frameCount];
		// read frames 
		Image img = null; 
		int totalScanBytes = 0; 
		int totalFrameCount = 0;
		frameBounds = new short[frameCount][];
		for (int k = 0; k < frameBounds.length; k++) {
			frameBounds[k] = null;
		}
		for (int i = 0; i < frameCount; i++) {
			short dx = ResourceStore.readByte(is);
			short dy = ResourceStore.readByte(is);
			// A bounds entry is made only for a nonzero offset; its width and height are filled in
			// later.
			if ((dx | dy) != 0) {
				frameBounds[i] = new short[] {dx, dy, 0, 0};
			}
			short[] rect = null;
			// read frame's extra data 
			dataCount = ResourceStore.readByte(is);
			for (int j = 0; j < dataCount; j++) {
				byte extraType = (byte) is.read();				
				int extraSize = (extraType < 0) ? ResourceStore.readUnsignedShort(is) 
						: ResourceStore.readByte(is);
				switch (extraType) {
				case 1: // frame rectangle
					rect = new short[] {ResourceStore.readByte(is),
						ResourceStore.readByte(is),
						ResourceStore.readByte(is),
						ResourceStore.readByte(is)};
					break;
				case 4: // frame size
					dx = ResourceStore.readByte(is);
					dy = ResourceStore.readByte(is);
					if (frameBounds[i] == null) {
						// A size record without an offset gets offset 0,0.
						frameBounds[i] = new short[] {0, 0, dx, dy};
					} else {
						frameBounds[i][2] = dx;
						frameBounds[i][3] = dy;
					}					
					break;
				case 2: { // frame outline
					// create an array for storing outlines
					short[][] frameOutlines = new short[extraSize / 2][2];
					for (int k = 0; k < frameOutlines.length; k++) {
						// read the outline point
						frameOutlines[k][0] = ResourceStore.readByte(is);
						frameOutlines[k][1] = ResourceStore.readByte(is);
					}
					// store in frame outlines table
					if (this.frameOutlines == null) {
						// create array of frame outlines
						this.frameOutlines = new short[frameCount][][];
						// initiazlie to null, so that frames that don't have
						// frame outlines are marked as null.
						for (int k = 0; k < this.frameOutlines.length; k++) {
							this.frameOutlines[i] = null;
						}
					}
					this.frameOutlines[i] = frameOutlines;
				}
				break;
				default:
					ResourceStore.skipBytes(is, extraSize);
				    break;
				}
			}
			// A frame's own rectangle wins over the header default; a frame with neither stays
			// null and falls back to its bounds.
			if ((rect != null) || (defaultFrameRect != null)) {
				if (frameRects == null) {
					frameRects = new short[frameCount][];
					for (int k = 0; k < frameCount; k++) {
						frameRects[k] = null;
					}
				}
				frameRects[i] = (rect != null) ? rect : defaultFrameRect;
			}
			// read image data for every frame, or only for the first one of a tiled sheet
			if ((tileSize == null) || (i == 0)) {
				// read image data size
				int length = ResourceStore.readInt(is);
				// load pixels 
				byte[] frameData = new byte[length + pngSignature.length
				             + pngEndChunk.length 
				             + ((extra != null) ? extra.length : 0)];					
				int writeIndex = 0;
				// create png signature
				System.arraycopy(pngSignature, 0, frameData, writeIndex, 
						pngSignature.length);
				writeIndex += pngSignature.length;
				// read & write IHDR chunk
				ResourceStore.readBytes(is, frameData, writeIndex, 
						25);												
				writeIndex += 25;
				// The header's extra record goes into every frame, between the first 25 bytes and
				// the rest.
				if (extra != null) {
					// write extra data 
					System.arraycopy(extra, 0, frameData, writeIndex, 
						extra.length);
					writeIndex += extra.length;
				}
				// read & write the rest of the image 
				ResourceStore.readBytes(is, frameData, writeIndex, 
						length - 25);
				// write end chunk 
				System.arraycopy(pngEndChunk, 0, frameData, writeIndex + (length - 25), 
						pngEndChunk.length);				
				// create image for this frame
				frames[i] = Image.createImage(frameData, 0, frameData.length);
				// For an untiled sheet, bounds are kept when the frame has an offset or its image
				// size differs from the header size. The size always comes from the decoded image,
				// replacing any size from record 4.
				if ((tileSize == null) && ((frameBounds[i] != null) || 
						((frames[i].getWidth() != frameSize[2]) || 
						(frames[i].getHeight() != frameSize[3])))) {
					if (frameBounds[i] == null) {
						frameBounds[i] = new short[] {0, 0,
								(short) frames[i].getWidth(),
								(short) frames[i].getHeight()};
					} else {
						frameBounds[i][2] = (short) frames[i].getWidth();
						frameBounds[i][3] = (short) frames[i].getHeight();
					}
				}
			} 			
		}		
		// split the single image into one image per frame
		if ((tileSize != null) && singleImage) {
			// Frames run row by row: a 64-pixel-wide image with 16-pixel tiles has 4 columns, so
			// frame index 5 is cut at x 16, one tile down. Each cut's width and height come from
			// getFrameRect: the frame's bounds, else the header size.
			img = frames[0];		
			for (int i = 0; i < frameCount; i++) {
				// calculate frame offset 
				int col = img.getWidth() / tileSize[0];
				int x = (i % col) * tileSize[0];
				int y = (i / col) * tileSize[1];				
				// create single frame image 
				frames[i] = Image.createImage(img, x, y, 
						getFrameRect(i + 1)[2], getFrameRect(i + 1)[3],
						0);
			}
			// With tileSize cleared, paintFrame treats the split frames as separate images.
			tileSize = null;
			return;
		}	
	} catch (Throwable t) {
		// Checked exceptions such as IOException leave the constructor unwrapped.
		throw rethrow(t);				
	}
	}
	
	// get boundaries of a frame 
	public final short[] getFrameRect(int frame) {
		// Frame 0 yields GameEngine.emptyRect; otherwise the sign is dropped and the number
		// made an index, so 3 and -3 both read entry 2.
		if (frame != 0) {			
			if (frame < 0) 
				frame = -frame;
			frame--;			
			return ((frameBounds == null) || (frameBounds[frame] == null)) 
					? frameSize : frameBounds[frame];
		}
		return GameEngine.emptyRect;
	}
	
	public final short[] getSequenceRect(int frame) {
		short[] rect = GameEngine.emptyRect;
		if (frame != 0) {	
			// The signed number is passed on because getFrameRect strips the sign itself.
			int origFrame = frame;
			if (frame < 0) 
				frame = -frame;
			frame--;			
			rect = ((frameRects == null) || (frameRects[frame] == null)) 
					? getFrameRect(origFrame) : frameRects[frame];		
		}				
		return rect;
	}

	public final short[][] getFrameOutline(int frame) {
		if (frame != 0) {			
			if (frame < 0) 
				frame = -frame;
			frame--;		
			return (frameOutlines != null) ? frameOutlines[frame] : null;
		}
		return null;
	}

	// fill the screen with repeated frames 
	public final void paintTiled(Graphics g, int x, int y, int frame, boolean mirrorX, 
			int scaleX, int scaleY) {
		// convert clip rectangle to local coordinate system
		int clipLeft = g.getClipX() - x;
		int clipRight = clipLeft + g.getClipWidth();
		int clipTop = g.getClipY() - y;
		int clipBottom = clipTop + g.getClipHeight();
		// calculate scale x 
		int startX = (clipLeft - (frameSize[2] - 1)) / frameSize[2];
		int endX = (clipRight - 1) / frameSize[2];
		// A positive scale limits columns to 0..scale-1 and a negative one to scale..-1, repeating
		// leftward; scale 0 sets no limit, so tiles fill the clip.
		if (scaleX > 0) {
			// limit draw area horizontally
			if (startX < 0) 
				startX = 0;		
			if (endX > (scaleX - 1)) 
				endX = scaleX - 1;
		} else if (scaleX < 0) {
			if (startX < scaleX) 
				startX = scaleX;		
			if (endX > -1) 
				endX = -1;
		}
		// calculate scale y 
		int startY = (clipTop - (frameSize[3] - 1)) / frameSize[3];
		int endY = (clipBottom - 1) / frameSize[3];
		if (scaleY > 0) {
			// limit draw area vertically
			if (startY < 0) 
				startY = 0;		
			if (endY > (scaleY - 1)) 
				endY = scaleY - 1;
		} else if (scaleY < 0) {
			if (startY < scaleY) 
				startY = scaleY;		
			if (endY > -1) 
				endY = -1;
		}
		// repeat frames to fill the gap 
		for (int row = startY; row <= endY; row++) {
			for (int col = startX; col <= endX; col++) {
				paintFrame(g, x + (col * frameSize[2]),  
					y + (row * frameSize[3]), frame, mirrorX);
			}
		}
	}

	public final void paintFrame(Graphics g, int x, int y, int frame, boolean mirrorX) {
		if (frame == 0) {
			return;
		}
		// Looked up with the signed number, before it becomes an index.
		short[] frameRect = getFrameRect(frame);
		// mirror frame if necessary
		if (frame < 0) {
			mirrorX = !mirrorX;
			frame = -frame - 1;
		} else {
			frame--;
		}
		// paint frame's image 
		if (tileSize == null) {			
			// The mirrored image keeps its distance from the cell's right edge: frame width 32,
			// offset 4 and width 20 put it at x+8.
			if (mirrorX) 			
				// transform 2 mirrors the region horizontally
				g.drawRegion(frames[frame], 0, 0,
						frameRect[2], frameRect[3], 2, 
						x + (frameSize[2] - (frameRect[0] + frameRect[2])),
						y + frameRect[1],
						0);
			else			
				g.drawImage(frames[frame], x + frameRect[0], y + frameRect[1], 
						0);						
		} else {
			// calculate frame offset 
			int col = frames[0].getWidth() / tileSize[0];
			// Same row-major layout as the split in the constructor, read from the one shared
			// image.
			int srcX = (frame % col) * tileSize[0];
			int srcY = (frame / col) * tileSize[1];								
			// paint frame
            int transform = 0;
            int destX = 0;
            if (mirrorX) {
                transform = 2;
                destX = x + (frameSize[2] - (frameRect[0] + frameRect[2]));
            } else {
                destX = x + frameRect[0];
            }
            g.drawRegion(frames[0], srcX, srcY, 
                    frameRect[2], frameRect[3], transform,                
                    destX, y + frameRect[1],
                    0);
		}
	}

	// rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Never returns; the return type lets callers write throw rethrow(t), so the compiler sees
		// that path end.
		throw (T) thrown;
	}
	
}
