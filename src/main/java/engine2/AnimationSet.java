/*
 * Loads an animation description from a binary resource under "/res/ks" and keeps its tables:
 * image paths, labels, texts, sprite records and per-frame data. load reads only the header, and
 * loadFrames then decodes frame bodies. Those come either from one "_all.bin" file, where unwanted
 * frames are skipped by their recorded byte sizes, or from one file per frame. Images are fetched
 * through DrawUtil when a frame's order list is preloaded or when paintFrame meets a missing
 * image, and the unload and release methods drop frames and images again. paintFrame and
 * collectHitBoxes both follow a cell entry to its part and apply the cell's flip bits to each
 * sprite offset before centring the sprite on the draw point.
 */
package engine2;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.Constants;
import util.DrawUtil;

public final class AnimationSet{
	
    /**
     * Shorts per part record: sprite index, x, y and flip; parts and overlays are flat arrays laid
     * out in steps of this size.
     */
    private byte recordSize = 4;
    /**
     * Cell arrays and the entry bounds in collectHitBoxes and paintFrame are indexed with this, so
     * it must reach its final value in readHeader before loadFrames runs.
     */
    private byte stride = 3; // shorts per cell entry, one more when hasAlpha
	/**
	 * Each row holds five shorts: type, two offsets into the image (or the colour halves for shape
	 * and text sprites), width and height.
	 */
	public short[][] sprites = null; // sprites
	public FrameData[] frames = null;
	/**
	 * Byte length of each frame in the combined data file, read only when splitFiles is false;
	 * loadFrames skips unrequested frames by these.
	 */
	public int[] frameSizes = null;
	public String[] texts = null;
	public String[] imagePaths = null;
	private String[] imageNames = null;
	public String[] labels = null;
	/**
	 * Indexed like imagePaths; a null entry means the image is not loaded and is fetched on
	 * demand.
	 */
	public  Image[] images = null;
	public boolean hasKeys = false;
	public boolean hasLabels = false;
	public boolean hasAlpha = false;
	/**
	 * When true, each frame lives in its own "_<index>.bin" file instead of one combined file.
	 */
	private boolean splitFiles = false;
	private String path;
	
	private AnimationSet(){
		
	}
	
	
	
	/**
	 * Returns null for a null path or when the header cannot be read, unloading the half-filled
	 * instance first; frame bodies are not decoded here.
	 */
	public static final AnimationSet load(String path){
		if(path == null) return null;
		
		AnimationSet a = new AnimationSet();
		a.path = path;
		
		if(!a.readHeader()){
			a.unload();
			a = null;
		}
		return a;
	}
	
	/**
	 * Reads the header in a fixed order: four flags, image path/name pairs, labels only when
	 * hasLabels, texts, sprites, the frame count, then frame sizes. Any exception makes it return
	 * false.
	 */
	private boolean readHeader(){
		
		boolean result = true;
		DataInputStream in = null;
		
		try{
			in = DrawUtil.openResource("/res/ks" + path);
			int i = 0;
			short num = 0;
			hasKeys = in.readBoolean();
			hasLabels = in.readBoolean();
			hasAlpha = in.readBoolean();
			splitFiles = in.readBoolean();
			// Raised here so that cells decoded later carry the extra alpha short.
			stride += ( hasAlpha ? 1 : 0 );

			//imagePaths
			if((num = in.readShort()) > 0){
				imagePaths = new String[num];
				imageNames = new String[num];
				// Allocated only once, with one slot per image path.
				if(images == null) images = new Image[num];
				for(i = 0; i < num; i++){
					imagePaths[i] = in.readUTF();
					imageNames[i] = in.readUTF();
				}
			}

			//labels
			if(hasLabels && (num = in.readShort()) > 0){
				labels = new String[num];
				for(i = 0; i < num; i++){
					labels[i] = in.readUTF();
				}
			}

			//texts
			if((num = in.readShort()) > 0){
				texts = new String[num];
				for(i = 0; i < num; i++) texts[i] = in.readUTF();
			}

			//sprites
			sprites = null;
			if((num = in.readShort()) > 0){
				sprites = new short[num][];
				for(i = 0; i < num; i++){
					sprites[i] = new short[5];
					sprites[i][0] = in.readShort(); // imageType
					sprites[i][1] = in.readShort();
					sprites[i][2] = in.readShort();
					sprites[i][3] = in.readShort();
					sprites[i][4] = in.readShort();
				}
			}

			//frames
			if((num = in.readShort()) > 0){
				// The slots stay null until loadFrames decodes them.
				if(frames == null) frames = new FrameData[num];
			}

			//frame byte sizes in the full data file
			if(!splitFiles){
				frameSizes = new int[num];
				for(i = 0; i < num; i++){
					frameSizes[i] = in.readInt();
				}
			}
			
		} catch(Exception e){
			result = false;
			
		} finally{
			if(in != null){
				try{in.close();}catch(IOException e){}
			}
		}
		return result;
	}
	/**
	 * Decodes the bodies of the frames listed in loadFrames, or of every frame when it is null;
	 * frames already present are kept. An exception stops loading silently and leaves the frames
	 * decoded so far in place.
	 */
	public final void loadFrames(int[] loadFrames){
		if(frames == null) return;
		
		DataInputStream in = null;
		Vector vector = new Vector();
		Vector vector2 = new Vector();
		// Strips the extension, e.g. "/a/b.bin" becomes "/a/b", giving "/res/ks/a/b_all.bin" or
		// "/res/ks/a/b_3.bin".
		String pathBase = (path.substring(0, path.lastIndexOf('.')));
		short i = 0, count = 0;
		int j = 0, k = 0;
		try{
			//open full frames data file
			if(!splitFiles) in = DrawUtil.openResource( "/res/ks" + pathBase + "_all.bin");
			
			//loop all frames
			for(j = 0; j < frames.length; j++){
				boolean load = true;
				
				// load only requested frames
				if(loadFrames != null){
					load = false;
					for(k = 0; k < loadFrames.length; k++){
						if(loadFrames[k] == j){
							load = true;
							break;
						}
					}
				}
					
				//open separate frame file
				if(splitFiles){
					// The file for frame j is opened even when the frame is skipped, and the
					// previous frame's file is closed first.
					if(in != null) in.close();
					in = DrawUtil.openResource( "/res/ks" + pathBase + "_" + j + ".bin");
					if(!load) continue;
				} else if(!load){
					//...skip current frame in full data file
					in.skipBytes(frameSizes[j]);
					// Skipping the recorded size keeps the combined stream aligned on the next
					// frame's start.
					continue;
				}
				//...read current frame
				short[][] parts = null;
				short[][] overlaySprites = null;
				short[][] cells = null;
				short[] order = null;
				short[][] keys = null;
				short[][] labels = null;
				
				//read frame parts
				count = in.readShort();
				// 0: positions stored as shorts, otherwise as bytes
				byte posFormat = in.readByte();
				if(count > 0){
					parts = new short[count][];
					overlaySprites = new short[count][];
					for(i = 0; i < count; i++){
						short cnt = in.readShort();
						if(cnt > 0){
							vector.removeAllElements();
							vector2.removeAllElements();
							for(int k2 = 0; k2 < cnt; k2++)
							{
								short p[] = new short[recordSize];
								p[0] = in.readShort();
								if(posFormat == 0){
									p[1] = in.readShort();
									p[2] = in.readShort();
								} else{
									p[1] = in.readByte();
									p[2] = in.readByte();
								}
								// Masking reads the flip byte as 0..255 instead of a signed value.
								p[3] = (short)(in.readByte() & 0xFF);
								vector.addElement(p);
							}

							// sprites of types 6410..6665 go to the overlay list
							for(int k2 = 0; k2 < cnt; k2++){
								// Removing elements shrinks the list while k2 still counts to cnt,
								// so this stops the walk at the end; the k2-- below revisits the
								// record that slid into the removed slot.
								if(k2 >= vector.size())
									break;
								short p[] = (short[])vector.elementAt(k2);
								short imageType = sprites[p[0]][0];
								if(imageType >= 6410 && imageType <= 6665){
									vector2.addElement(p);
									vector.removeElementAt(k2);
									k2--;
								}
							}

							// Flattens the remaining records, record k starting at k * recordSize;
							// two records give an 8-short array.
							parts[i] = new short[vector.size() * recordSize];
							for(int k2 = 0; k2 < vector.size(); k2++){
								short p[] = (short[])vector.elementAt(k2);
								parts[i][k2 * recordSize + 0] = p[0];
								parts[i][k2 * recordSize + 1] = p[1];
								parts[i][k2 * recordSize + 2] = p[2];
								parts[i][k2 * recordSize + 3] = p[3];
							}

							// Always allocated, possibly empty, for a part with records; a part
							// with a zero count leaves both its parts and overlays slots null.
							overlaySprites[i] = new short[vector2.size() * recordSize];
							for(int k2 = 0; k2 < vector2.size(); k2++){
								short p[] = (short[])vector2.elementAt(k2);
								overlaySprites[i][k2 * recordSize + 0] = p[0];
								overlaySprites[i][k2 * recordSize + 1] = p[1];
								overlaySprites[i][k2 * recordSize + 2] = p[2];
								overlaySprites[i][k2 * recordSize + 3] = p[3];
							}
						}
					}
				}
				
				//read cells
				if((count = in.readShort()) > 0){
					cells = new short[count][];
					if(hasKeys) keys = new short[count][];
					if(hasLabels) labels = new short[count][];
					for(i = 0; i < count; i++){
						short cnt = in.readShort();
						if(cnt > 0){
							// Each entry takes stride shorts; with alpha, stride is 4, so three
							// entries give 12 shorts.
							cells[i] = new short[cnt * stride];
							for(int k2 = 0; k2 < cnt; k2++){
								cells[i][k2 * stride + 0] = in.readShort(); // part index
								cells[i][k2 * stride + 1] = (short)(in.readByte() & 0xFF); // flip
								cells[i][k2 * stride + 2] = (short)(in.readByte() & 0xFF);
								if(hasAlpha) cells[i][k2 * stride + 3] = (short)(in.readByte() & 0xFF);
							}
						}
						// One key list per cell, read right after that cell's entries.
						if(hasKeys){
							short keyCount = in.readShort();
							keys[i] = new short[keyCount];
							for(int k2 = 0; k2 < keyCount; k2++) keys[i][k2] = in.readShort();
						}
						if(hasLabels){
							short labelCount = in.readShort();
							// Labels come in groups of three shorts, so labelCount 2 reads 6
							// shorts.
							labels[i] = new short[labelCount * 3];
							for(int k2 = 0; k2 < labels[i].length; k2++) labels[i][k2] = in.readShort();
						}
					}
				}
				
				// read the image indices used by this frame
				if(hasKeys){
					// Read only when hasKeys; loadFrame and the release methods use this list to
					// find the frame's images.
					short cnt = in.readShort();
					order = new short[cnt];
					for(int k2 = 0; k2 < cnt; k2++)	order[k2] = in.readShort();
				}
				
				//create frame
				if(parts != null && cells != null){
					if(frames[j] == null){
						frames[j] = FrameData.create(parts, cells, order, keys, labels, overlaySprites);
					}
				}
			}
			
			//cleanup
			vector.removeAllElements();
			vector2.removeAllElements();
			
			// In split mode the last frame's file is closed here; the combined file is closed in
			// the finally block.
			if(splitFiles){
				in.close();
				in = null;
			}
		} catch(Exception e){
			return;
		} finally{
			if(in != null){
				try{in.close();}catch(IOException e){}
			}
		}
	}
	/**
	 * Loads each image listed in the frame's order that is not yet in memory, skipping ids outside
	 * the images array; an undecoded frame or one without an order list does nothing.
	 */
	public final void loadFrame(int frame){
		if(frames == null || frame < 0 || frame >= frames.length) return;
		FrameData frm = frames[frame];
		if(frm == null || frm.order == null) return;

		//preload frame images
		short[] loadImages = frm.order;
		for(int i = 0; i < loadImages.length; i++){

			short id = loadImages[i];
			if(id < 0 || id >= images.length) continue;
			if(images[id] == null)
				images[id] = DrawUtil.loadImage("/" + imagePaths[id]);
		}
	}
	/**
	 * Same on-demand loading for an explicit list of image ids.
	 */
	public final void loadImages(short[] loadImages){
		for(int i = 0; i < loadImages.length; i++){
			short id = loadImages[i];
			if(id < 0 || id >= images.length) continue;
			if(images[id] == null)
				images[id] = DrawUtil.loadImage("/" + imagePaths[id]);
		}
	}
	public final void unload(){
		unloadTables();
		unloadImages();
	}
	/**
	 * Clears each entry and then drops the array, and finally unloads every frame; the frames and
	 * images arrays themselves stay allocated.
	 */
	public final void unloadTables(){
		sprites = null;
		if(texts != null){
			for(int i = 0; i < texts.length; i++) texts[i] = null;
			texts = null;
		}
		if(imagePaths != null){
			for(int i = 0; i < imagePaths.length; i++) imagePaths[i] = null;
			imagePaths = null;
		}
		if(labels != null){
			for(int i = 0; i < labels.length; i++) labels[i] = null;
			labels = null;
		}
		unloadFrames(null);
	}
	/**
	 * A null list means every frame slot.
	 */
	public final void unloadFrames(int[] loadedFrames){
		if(loadedFrames == null){
			if(frames != null)
				for(int j = 0; j < frames.length; j++)
					unloadFrame(j);
		} else{
			for(int j = 0; j < loadedFrames.length; j++)
				unloadFrame(loadedFrames[j]);
		}
	}
	/**
	 * Out-of-range or already empty slots are ignored; otherwise the frame's arrays are cleared
	 * and the slot emptied.
	 */
	public final void unloadFrame(int loadedFrame){
		if(frames == null || loadedFrame < 0 || loadedFrame >= frames.length || frames[loadedFrame] == null) return;
		frames[loadedFrame].clear();
		frames[loadedFrame] = null;
	}
	/**
	 * Keeps the array so images reload on demand later.
	 */
	public final void unloadImages(){
		if(images == null) return;
		for(int i = 0; i < images.length; i++) images[i] = null;
	}
	/**
	 * Drops every image in the frame's order list; an image shared with another frame is released
	 * too and reloads on its next use.
	 */
	public final void releaseFrameImages(int j){
		if(images == null || frames == null || j < 0 || j >= frames.length || frames[j] == null) return;
		short[] loadImages = frames[j].order;
		for(int i = 0; i < loadImages.length; i++){
			short id = loadImages[i];
			if(id < 0 || id >= images.length) continue;
			images[id] = null;
		}
	}
	/**
	 * Same as releaseFrameImages for a list of frames, skipping empty slots.
	 */
	public final void releaseFramesImages(int[] loadedFrames){
		if(images == null || frames == null) return;
		for(int j = 0; j < loadedFrames.length; j++){
			if(frames[loadedFrames[j]] == null) continue; 
			short[] loadImages = frames[loadedFrames[j]].order;
			for(int i = 0; i < loadImages.length; i++){
				short id = loadImages[i];
				if(id < 0 || id >= images.length) continue;
				images[id] = null;
			}
		}
	}
	public final void releaseImages(short[] loadImages){
		if(images == null || loadImages == null) return;
		for(int i = 0; i < loadImages.length; i++){
			short id = loadImages[i];
			if(id >= images.length || id < 0) continue;
			images[id] = null;
		}
	}
	/**
	 * Returns null for an out-of-range index or a frame that is not loaded.
	 */
	public final FrameData getFrame(int frame){
		return frames != null && frame >= 0 && frame < frames.length ? frames[frame] : null;
	}
	/**
	 * Returns -1 for an out-of-range frame index; otherwise delegates using this set's sprite
	 * table.
	 */
	public final int findHitBoxes(int[] hitBoxes, int hitType, int frame, int frameIndex, int entry, int drawX, int drawY){
		if(frames != null && frame < frames.length && frame >= 0) return collectHitBoxes(hitBoxes, hitType, sprites, frames[frame], frameIndex, entry, drawX, drawY);
		else return -1;
	}
	/**
	 * Writes x, y, width and height for each overlay sprite of the cell entry whose type minus
	 * 6410 equals hitType, and returns how many were written. Returns -1 on bad arguments and -2
	 * when hitBoxes runs out of room, keeping the boxes already written.
	 */
	public final int collectHitBoxes(int[] hitBoxes, int hitType, short[][] sprites, FrameData frame, int frameIndex, int entry, int drawX, int drawY){
		if(hitBoxes == null || hitType < 0 || hitType > 19) return -1;
		if(frame == null || sprites == null) return -1;
		// Only upper bounds are checked for frameIndex and entry.
		if(frameIndex >= frame.cells.length || entry >= frame.cells[frameIndex].length / stride) return -1;

		short part = frame.cells[frameIndex][entry * stride + 0];
		byte flip = (byte)frame.cells[frameIndex][entry * stride + 1];
		
		// Overlays, not parts, hold the sprites sorted out by type in loadFrames.
		short[] prts = frame.overlays[part];
		int count = 0;
		
		for(int k = 0; k < prts.length / recordSize; k++){
			short imgId = prts[k * recordSize + 0];
			int spX = prts[k * recordSize + 1];
			int spY = prts[k * recordSize + 2];
			byte spFlip = (byte)prts[k * recordSize + 3];
			if(imgId < sprites.length){
				short imageType = sprites[imgId][0];
				short w = sprites[imgId][3];
				short h = sprites[imgId][4];
				if((imageType < 6410 || imageType > 6665) || imageType - 6410 != hitType)
					continue;
				int x = drawX;
				int y = drawY;
				// Bit 2 negates x, bit 1 negates y and bit 4 swaps the axes; the sprite's own flip
				// is then combined with the cell flip through flipTable.
				if(flip != 0){
					if((flip & 2) != 0) spX = -spX;
					if((flip & 1) != 0) spY = -spY;
					if((flip & 4) != 0){
						int swap = spX;
						spX = spY;
						spY = swap;
					}
					spFlip = DrawUtil.flipTable[spFlip][flip];
				}
				// When bit 4 of the combined flip is set, width and height swap.
				short width = (spFlip & 4) == 0 ? w : h;
				short height = (spFlip & 4) == 0 ? h : w;

				// Centres the box on its offset, e.g. drawX 100, spX 10, width 20 gives x = 100.
				x += spX - width / 2;
				y += spY - height / 2;
				// each hit box takes four ints: x, y, width, height
				if(hitBoxes.length < (count + 1) * 4)
					return -2;
				hitBoxes[count * 4 + 0] = x;
				hitBoxes[count * 4 + 1] = y;
				hitBoxes[count * 4 + 2] = width;
				hitBoxes[count * 4 + 3] = height;
				count++;
			}
		}

		return count;
	}
	public final int getStride(){
		return stride;
	}
	/**
	 * Draws every sprite of the part used by the given cell entry, with no bounds checks, so the
	 * frame must already be decoded. DrawUtil.classify picks the kind: 0 draws an image, 1 a
	 * filled rectangle, 2 text and 3 a rectangle outline.
	 */
	public final void paintFrame(Graphics g, int frame, int cellIndex, int entry, int drawX, int drawY, int alpha){
		FrameData frm = frames[frame];
		short part = frm.cells[cellIndex][entry * stride + 0];
		byte cellFlip = (byte)frm.cells[cellIndex][entry * stride + 1];
		short prts[] = frm.parts[part];
		int color = 0;
		Image img = null;
		for(int k = 0; k < prts.length / recordSize; k++){
			short imgId = prts[k * recordSize + 0];
			int spX = prts[k * recordSize + 1];
			int spY = prts[k * recordSize + 2];
			byte spFlip = (byte)prts[k * recordSize + 3];
			if(imgId < sprites.length){
				short spriteType = sprites[imgId][0], imageType;
				short ox = sprites[imgId][1];
				short oy = sprites[imgId][2];
				int spWidth = sprites[imgId][3];
				int spHeight = sprites[imgId][4];

				//shape and text sprites keep their colour in the two offset values
				if( (imageType = DrawUtil.classify(spriteType)) == 1 || imageType == 2 || imageType == 3){
					// ox gives the high 16 bits and oy the low 16, e.g. ox 0x00FF and oy 0x8000
					// give 0x00FF8000.
					color = (ox << 16 & 0xFFFF0000) + (oy & 0xFFFF);
					if(imageType == 2){
						spFlip = 0;
						// Text sprites are sized from the font and the fixed text height and are
						// never flipped.
						String text = texts[spriteType - 6667];
						spWidth = DrawUtil.font.stringWidth(text);
						spHeight = Constants.textHeight;
					}
				} else{
					// Image sprites use their type as the image index and reload a released image
					// here.
					img = images[spriteType];
					if(img == null) {
						img = images[spriteType] = DrawUtil.loadImage("/" + imagePaths[spriteType]) ;
					}
				}

				int x = drawX;
				int y = drawY;
				int width = (spFlip & 4) == 0 ? spWidth : spHeight;
				int height = (spFlip & 4) == 0 ? spHeight : spWidth;

				if(cellFlip != 0){
					// An odd width moves the mirrored offset one pixel further, e.g. spX 5 with
					// width 7 becomes -6.
					if((cellFlip & 2) != 0) spX = -spX - width % 2;
					if((cellFlip & 1) != 0) spY = -spY;
					if((cellFlip & 4) != 0){
						int swap = spX;
						spX = spY;
						spY = swap;
					}
					spFlip = DrawUtil.flipTable[spFlip][cellFlip];
				}

				x += spX - width / 2;
				y += spY - height / 2;

				// Resets to DrawUtil's clip region for every sprite, since clipRect below narrows
				// the clip to that sprite.
				g.setClip(DrawUtil.clipX, DrawUtil.clipY, DrawUtil.clipWidth, DrawUtil.clipHeight);
				if(imageType == 0){
					// The direct graphics object is fetched only for flipped sprites; case 0 draws
					// through g.
					if(spFlip != 0) DrawUtil.directGraphics = DirectUtils.getDirectGraphics(g);
					
					switch(spFlip){						
						case 0:
							// The clip shows only the sprite's rectangle, while the whole image is
							// drawn shifted by the sprite's offset (ox, oy). The flipped cases
							// below measure that offset from the opposite image edge, e.g. image
							// width - spWidth - ox.
							g.clipRect(x, y, spWidth, spHeight);
							g.drawImage(img, x - ox, y - oy, 0);
							break;
						case 1: // vertical flip
							g.clipRect(x, y, spWidth, spHeight);
							DrawUtil.directGraphics.drawImage(img, x - ox, y - (img.getHeight() - spHeight - oy), 0, 8372);
							break;	
						case 2: // horizontal flip
							g.clipRect(x, y, spWidth, spHeight);
							DrawUtil.directGraphics.drawImage(img, x - (img.getWidth() - spWidth - ox), y - oy, 0, 8192);
							break;	
						case 3: // rotate 180°
							g.clipRect(x, y, spWidth, spHeight);
							DrawUtil.directGraphics.drawImage(img, x - (img.getWidth() - spWidth - ox), y - (img.getHeight() - spHeight - oy), 0, 180);
							break;	
						case 4: // horizontal flip and rotate 270°
							// Cases 4 to 7 swap axes, so the clip uses swapped dimensions.
							g.clipRect(x, y, spHeight, spWidth);
							DrawUtil.directGraphics.drawImage(img, x - oy, y - ox, 0, 8462);
							break;	
						case 5: // rotate 270°
							g.clipRect(x, y, spHeight, spWidth);
							DrawUtil.directGraphics.drawImage(img, x - (img.getHeight() - spHeight - oy), y - ox, 0, 270);
							break;	
							
						case 6: // rotate 90°
							g.clipRect(x, y, spHeight, spWidth);
							DrawUtil.directGraphics.drawImage(img, x - oy, y - (img.getWidth() - spWidth - ox), 0, 90);
							break;	
						case 7: // horizontal flip and rotate 90°
							g.clipRect(x, y, spHeight, spWidth);
							DrawUtil.directGraphics.drawImage(img, x - (img.getHeight() - spHeight - oy), y - (img.getWidth() - spWidth - ox), 0, 8282);
							break;	
						default:
							break;
					}
				} else if(imageType == 1){
					DrawUtil.fillRect(g, x, y, width, height, color);
				} else if(imageType == 3){
					DrawUtil.drawRect(g, x, y, width, height, color);
				} else if(imageType == 2) {
					DrawUtil.drawText(g, texts[spriteType - 6667], x, y, color);
				}
			}
		}
		// Restores a fixed clip after all sprites are drawn.
		g.setClip(0, 0, 320, 240);

	}
}
