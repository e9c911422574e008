/*
 * Keeps one tile map and its scrolling view in static state, and draws it. loadMap reads the
 * image-name dictionary and then hands off to loadMapFile. That method reads the map header, up to
 * three tile layers and three record lists into the caller's vectors, and then the style table
 * that turns tile values into image regions or fill colours. centerView or scrollToward sets the
 * view position, and clampView keeps it inside the map. paint draws tile layers 2 and 3 either
 * tile by tile onto the canvas, or through a wrapping off-screen buffer that re-renders only the
 * columns and rows coming into view. Map images are loaded the first time they are drawn and can
 * be released by index. setViewport and loadMap must run before centerView, enableBufferedDraw or
 * paint.
 */
package engine2;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.DrawUtil;

public final class TileMap{

    /**
     * Top-left corner of the visible area in map pixels. clampView keeps it between 0 and the map
     * size minus the viewport size whenever the map is larger than the viewport.
     */
    public static int viewX, viewY;
    /**
     * View position as of the last scrollToward or centerView call; scrollToward compares against
     * it to report whether the view moved.
     */
    private static int lastViewX, lastViewY;
    /**
     * Size in pixels of the off-screen buffer, always a whole number of tiles, set by
     * updateBuffer.
     */
    private static int bufferW, bufferH;
    private static Image buffer;
    /**
     * viewportY is the screen y where the buffered view is drawn (it is drawn at screen x 0), and
     * viewportW/viewportH are the visible size in pixels.
     */
    public static int viewportY, viewportW, viewportH;
    private static Graphics bufferGraphics;
    /**
     * Map size in tiles and tile size in pixels, read from the map header.
     */
    public static short mapCols, mapRows, tileW, tileH;
    public static int mapPixelW, mapPixelH;
    /**
     * Bit set from the map header: bits 1, 2 and 4 say which tile layers follow, and bits 8, 16
     * and 32 say which record lists follow.
     */
    private static byte layerFlags;
    private static int bgColor;
    /**
     * Picks the style file mapStyle_<styleId>.bin that loadMapFile reads after the map.
     */
    private static short styleId;
    /**
     * Indexed [column][row]. A value of 0 is an empty cell; any other unsigned value v selects
     * styleTable[v - 1].
     */
    private static byte[][] layer1, layer2, layer3;
    private static Image[] images;
    /**
     * One row per tile style: code or image index, source x, source y, width, height and transform
     * mode (0 to 255). For fill styles, entries 1 and 2 hold the high and low halves of the
     * colour.
     */
    private static short[][] styleTable;
    private static String[] imageNames;
    /**
     * Chooses the draw path in paint: true for the wrapping buffer, false for drawing each tile
     * directly.
     */
    private static boolean bufferedMode;

    /**
     * Maximum pixels scrollToward moves the view per call on each axis.
     */
    public static int scrollSpeed = 10;

    /**
     * Inclusive column and row range already rendered into the buffer; updateBufferedView compares
     * it with the current visible range to find the new strips.
     */
    private static int cachedX0;
    private static int cachedX1;
    private static int cachedY0;
    private static int cachedY1;

    /**
     * When set, the next buffered paint clears the buffer and renders the whole visible range
     * again.
     */
    private static boolean needsRebuild;

    /**
     * The dictionary is a short count followed by that many UTF image names. The images array is
     * made the same length and starts empty, so it is filled only by loadImage. Read failures are
     * swallowed, and the map file is still loaded afterwards.
     */
    public static final void loadMap(int mapIndex, Vector tileRecords,
            Vector spawnEntries, Vector entities) {
        DataInputStream in = null;
        int offset = 0;
        String file = null;
        try {
            file = "/res/ks/mapImgsDic.bin";
            in = DrawUtil.openResource(file);
            short count = in.readShort();
            images = new Image[count];
            imageNames = new String[count];
            for (int i = 0; i < count; ++i) {
                imageNames[i] = in.readUTF();
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed in finally so it is released on both the success and the
            // failure path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        loadMapFile(mapIndex, tileRecords, spawnEntries, entities);
    }

    /**
     * Does nothing when any vector is null. Otherwise it empties all three vectors before filling
     * them, so they hold only the new map's records. Each record becomes a short[7]: {a, centre x,
     * centre y, b, c, d, h}.
     */
    public static final void loadMapFile(int mapIndex, Vector tileRecords,
            Vector spawnEntries, Vector entities) {
        if (tileRecords == null || spawnEntries == null || entities == null) {
            return;
        }

        tileRecords.removeAllElements();
        spawnEntries.removeAllElements();
        entities.removeAllElements();

        int x = 0;
        int y = 0;
        int x2 = 0;
        int y2 = 0;
        int x3 = 0;
        int y3 = 0;

        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        int e = 0;
        int f = 0;
        short g = 0;
        int h = 0;
        int recordCount = 0;
        
        DataInputStream in = null;
        String file = null;
        // Example: mapIndex 3 opens /res/ks/map_3.bin.
        file = "/res/ks/map_" + mapIndex + ".bin";
        try {
            in = DrawUtil.openResource(file);
            // Header order: background colour int, style id, tile width, tile height, columns,
            // rows (all shorts), then the layer flag byte.
            bgColor = in.readInt();
            styleId = in.readShort();
            tileW = in.readShort();
            tileH = in.readShort();
            mapCols = in.readShort();
            mapRows = in.readShort();
            // Example: 20 columns of 16-pixel tiles give a map 320 pixels wide.
            mapPixelW = mapCols * tileW;
            mapPixelH = mapRows * tileH;
            layerFlags = in.readByte();
            // Layer bytes are stored column by column, all rows of column 0 first. A layer whose
            // flag bit is clear is not read, and its array from an earlier map is left in place.
            if ((layerFlags & 1) != 0) { //layer1
                
                layer1 = new byte[mapCols][mapRows];
                for (int i = 0; i < mapCols; ++i) {
                    for (int j = 0; j < mapRows; ++j) {
                        layer1[i][j] = in.readByte();
                    }
                }
            }
            if ((layerFlags & 2) != 0) { //layer2
                
                layer2 = new byte[mapCols][mapRows];
                for (int i = 0; i < mapCols; ++i) {
                    for (int j = 0; j < mapRows; ++j) {
                        layer2[i][j] = in.readByte();
                    }
                }
            }
            if ((layerFlags & 4) != 0) { //layer3
                
                layer3 = new byte[mapCols][mapRows];
                for (int i = 0; i < mapCols; ++i) {
                    for (int j = 0; j < mapRows; ++j) {
                        layer3[i][j] = in.readByte();
                    }
                }
            }

            // trigger entries: tile position is stored as the tile's center in pixels
            if ((layerFlags & 8) != 0) {

                // Each record has an unsigned column byte, an unsigned row byte, four shorts and
                // one signed byte. For example, column 3 with tileW 16 gives a centre x of 3 * 16
                // + 8 = 56.
                recordCount = in.readShort();
                for (int i = 0; i < recordCount; ++i) {
                    x = in.readByte() & 0xFF;
                    y = in.readByte() & 0xFF;
                    a = in.readShort();
                    b = in.readShort();
                    c = in.readShort();
                    d = in.readShort();
                    h = in.readByte();

                    tileRecords.addElement(new short[]{(short) a,
                    (short) (x * tileW + tileW / 2),
                    (short) (y * tileH + tileH / 2),
                    (short) b, (short) c, (short) d, (short) h});
                }
            }
            // Same record layout as the list above, stored in spawnEntries.
            if ((layerFlags & 16) != 0) {
                recordCount = in.readShort();
                for (int i = 0; i < recordCount; ++i) {
                    x2 = in.readByte() & 0xFF;
                    y2 = in.readByte() & 0xFF;
                    a = in.readShort();
                    b = in.readShort();
                    c = in.readShort();
                    d = in.readShort();
                    h = in.readByte();
                    spawnEntries.addElement(new short[]{(short) a,
                                (short) (x2 * tileW + tileW / 2),
                                (short) (y2 * tileH + tileH / 2),
                                (short) b, (short) c, (short) d, (short) h});
                }
            }
            // Same record layout again, stored in entities.
            if ((layerFlags & 32) != 0) {
                recordCount = in.readShort();
                for (int i = 0; i < recordCount; ++i) {
                    x3 = in.readByte() & 0xFF;
                    y3 = in.readByte() & 0xFF;
                    a = in.readShort();
                    b = in.readShort();
                    c = in.readShort();
                    d = in.readShort();
                    h = in.readByte();

                    entities.addElement(new short[]{(short) a,
                        (short) (x3 * tileW + tileW / 2),
                        (short) (y3 * tileH + tileH / 2),
                        (short) b, (short) c, (short) d, (short) h});
                }
            }
        } catch (Exception e1) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
                in = null;
            }
        }
        // Uses the styleId just read from the header. If the map file failed to open, this is the
        // style id of the previous map.
        file = "/res/ks/mapStyle_" + styleId + ".bin";
        try {
            in = DrawUtil.openResource(file);
            short count = in.readShort();
            // Each style is five shorts plus one unsigned byte, stored widened to a short so the
            // mode lies in 0 to 255.
            styleTable = new short[count][6];
            for (int i = 0; i < count; ++i) {
                styleTable[i][0] = in.readShort();
                styleTable[i][1] = in.readShort();
                styleTable[i][2] = in.readShort();
                styleTable[i][3] = in.readShort();
                styleTable[i][4] = in.readShort();
                styleTable[i][5] = (short) (in.readByte() & 255);
            }
        } catch (Exception e1) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
                in = null;
            }
        }
    }

    /**
     * The x argument is not stored, and viewportY is used only when the buffer is copied to the
     * screen.
     */
    public static final void setViewport(int x, int y, int w, int h) {
        viewportY = y;
        viewportW = w;
        viewportH = h;
    }

    /**
     * Puts the given map point at the centre of the viewport, then clamps it. For example,
     * viewportW 240 and x 300 give viewX 180. Copying the result into lastViewX/lastViewY means
     * the next scrollToward reports a move only when it actually shifts the view.
     */
    public static final void centerView(int x, int y) {
        viewX = x - viewportW / 2;
        viewY = y - viewportH / 2;
        clampView();
        lastViewX = viewX;
        lastViewY = viewY;
    }

    /**
     * Loads an image at most once. Entries stay cached until a release method nulls them, after
     * which the next draw loads them again.
     */
    public static final void loadImage(int index) {
        if (images[index] != null) {
            return;
        }
        images[index] = DrawUtil.loadImage(
                "/res/imgs/" + imageNames[index]);
    }

    /**
     * Each given index is set to null, so that image is loaded again the next time a tile uses it.
     */
    public static final void releaseImages(int[] imgs) {
        for (int i = 0; i < imgs.length; ++i) {
            images[imgs[i]] = null;
        }
    }

    public static final void releaseAllImages() {
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
    }

    /**
     * Image i is nulled only when the inner loop reaches the last exception without matching one.
     * With an empty exceptions array the inner loop never runs, so nothing is released.
     */
    public static final void releaseImagesExcept(int[] exceptions) {
        for (int i = 0; i < images.length; ++i) {
            for (int j = 0; j < exceptions.length; ++j) {
                if (i == exceptions[j]) {
                    break;
                } else if (j == exceptions.length - 1) {
                    images[i] = null;
                }
            }
        }
    }

    /**
     * Needs tileW, mapCols and the viewport size to be set already, because updateBuffer sizes the
     * buffer from them.
     */
    public static final void enableBufferedDraw() {
        needsRebuild = true;
        bufferedMode = true;
        updateBuffer();
    }

    /**
     * Call after changing tiles or the background so that buffered drawing does not keep showing
     * stale buffer content.
     */
    public static final void markDirty() {
        needsRebuild = true;
    }

    /**
     * Turning buffering on here does not create the buffer; it relies on one made earlier by
     * enableBufferedDraw.
     */
    public static final void setBuffered(boolean value) {
        bufferedMode = value;
    }

    /**
     * Used as the clear colour for the whole buffer and for each cell before a tile is drawn into
     * it.
     */
    public static final void setBackground(int color) {
        bgColor = color;
    }

    /**
     * The buffer covers the viewport rounded up to whole tiles, plus one spare tile so a partly
     * scrolled column or row still fits. Examples: viewportW 240 with tileW 16 gives (15 + 1) * 16
     * = 256, and viewportW 250 gives (15 + 2) * 16 = 272. A map narrower than the viewport makes
     * the buffer exactly the map width. The image is recreated only when its size changes.
     */
    private static void updateBuffer() {

        if (viewportW > tileW * mapCols) {
            bufferW = tileW * mapCols;
        } else {
            bufferW = (viewportW / tileW + (viewportW % tileW == 0 ? 1 : 2)) * tileW;
        }
        if (viewportH > tileH * mapRows) {
            bufferH = tileH * mapRows;
        } else {
            bufferH = (viewportH / tileH + (viewportH % tileH == 0 ? 1 : 2)) * tileH;
        }

        if (buffer == null || (bufferW != buffer.getWidth())
                || (bufferH != buffer.getHeight())) {
            buffer = Image.createImage(bufferW, bufferH);
            bufferGraphics = buffer.getGraphics();
        }

    }

    /**
     * Moves the view by up to scrollSpeed on each axis so the target gets closer to the viewport
     * centre, snapping when a step would overshoot. Example: vcx 120, tx 300 and viewX 175 give
     * 300 - 175 = 125 > 120, so viewX becomes 185. Then 300 - 185 = 115 < 120, so viewX snaps to
     * 180. Returns true when the clamped position differs from the last one.
     */
    public static final boolean scrollToward(int tx, int ty) {
        int vcx = viewportW / 2;
        int vcy = viewportH / 2;

        if (tx - viewX > vcx) {
            viewX += scrollSpeed;
            if (tx - viewX < vcx) {
                viewX = tx - vcx;
            }
        } else if (tx - viewX < vcx) {
            viewX -= scrollSpeed;
            if (tx - viewX > vcx) {
                viewX = tx - vcx;
            }
        }

        if (ty - viewY > vcy) {
            viewY += scrollSpeed;
            if (ty - viewY < vcy) {
                viewY = ty - vcy;
            }
        } else if (ty - viewY < vcy) {
            viewY -= scrollSpeed;
            if (ty - viewY > vcy) {
                viewY = ty - vcy;
            }
        }

        clampView();

        if (lastViewX != viewX || lastViewY != viewY) {
            lastViewX = viewX;
            lastViewY = viewY;
            return true;
        }
        return false;
    }

    /**
     * The upper bound is checked last. For a map smaller than the viewport, mapPixelW - viewportW
     * is negative, so viewX ends up negative and the map is offset within the viewport.
     */
    public static final void clampView() {
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewX > mapPixelW - viewportW) {
            viewX = mapPixelW - viewportW;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewY > mapPixelH - viewportH) {
            viewY = mapPixelH - viewportH;
        }
    }

    /**
     * Takes pixel coordinates, not tile indices, and returns the unsigned layer1 value, or -1
     * outside the map. For example, with 16-pixel tiles the point (40, 17) reads layer1[2][1].
     */
    public static final int getTile(int x, int y) {
        if ((x < 0 || x >= mapPixelW) || (y < 0 || y >= mapPixelH)) {
            return -1;
        }
        return layer1[x / tileW][y / tileH] & 255;
    }

    /**
     * Takes tile indices, not pixels. layer1 is read only by getTile and getLayerTile; neither
     * draw path uses it.
     */
    public static final void setTile(int col, int row, byte value) {
        layer1[col][row] = value;
    }

    public static final void paint(Graphics g) {
        if (bufferedMode) {
            updateBufferedView(g, viewX, viewY);
        } else {
            drawTiles(g, viewX, viewY);
        }
    }

    /**
     * Draws layers 2 and 3 straight onto the canvas, cell by cell, with layer 3 drawn after layer
     * 2 in the same cell so it appears on top. Two columns beyond the viewport width are visited
     * to cover partial tiles at both edges.
     */
    private static void drawTiles(Graphics canvasGraphics, int viewX,
            int viewY) {
        Graphics g = null;
        int startCol = viewX / tileW;
        int startRow = viewY / tileH;
        int maxCol = viewportW / tileW;
        int maxRow = viewportH / tileH;
        int tile = -1;

        canvasGraphics.setClip(DrawUtil.clipX, DrawUtil.clipY,
                DrawUtil.clipWidth, DrawUtil.clipHeight);
        
        int row = startRow;
        // One extra row is added when the view sits at least half a tile into its top row. For
        // example, tileH 16 and viewY 40 give 40 % 16 / 8 = 1.
        while (row < startRow + maxRow + 1 + viewY % tileH / (tileH / 2)) {
            
            int col = startCol;
            while (col < startCol + maxCol + 2) {
                if ((layerFlags & 2) != 0) { //layer2
                    
                    g = canvasGraphics;
                    if (col >= 0 && col < mapCols && (row >= 0 && row < mapRows)) {
                        tile = layer2[col][row] & 255;
                    } else {
                        tile = -1;
                    }
                    if (tile > 0) {
                        --tile;
                        short[] tmp = styleTable[tile];
                        int type = -1;
                        // Only type 1 (a code of exactly 6666, a colour fill) and type 0 (codes
                        // below 6409, used directly as indices into images) are drawn. Other codes
                        // are classified but skipped.
                        if (tmp[0] < 6409) {
                            type = 0;
                        } else if (tmp[0] <= 6665) {
                            type = 3;
                        } else if (tmp[0] == 6666) {
                            type = 1;
                        } else if (tmp[0] >= 6667) {
                            type = 2;
                        }

                        if (type == 1) {
                            // The colour is (tmp[1] << 16) + tmp[2]; for example, 0x00FF and
                            // 0x8000 give 0xFF8000. col * tileW - viewX is the same screen x as tx
                            // below.
                            DrawUtil.fillRect(g, col * tileW - viewX, row * tileH - viewY, tmp[3], tmp[4], (tmp[1] << 16) + tmp[2]);
                            // Restores the full clip so the next tile does not inherit the clip
                            // left by the fill.
                            canvasGraphics.setClip(DrawUtil.clipX, DrawUtil.clipY,
                                DrawUtil.clipWidth, DrawUtil.clipHeight);
                        } else if (type == 0) {
                            if (images[tmp[0]] == null) {
                                loadImage(tmp[0]);
                            }
                            // Screen position of the cell. Example: viewX 40 and tileW 16 give
                            // startCol 2, and col 3 maps to 16 - 8 = 8, which equals 3 * 16 - 40.
                            int tx = (col - startCol) * tileW - viewX % tileW;
                            int ty = (row - startRow) * tileH - viewY % tileH;
                            // A DirectGraphics wrapper is fetched only when the style needs a
                            // transformed draw.
                            if (tmp[5] != 0) {
                                DrawUtil.directGraphics = DirectUtils.getDirectGraphics(g);
                            }
                            // the last argument is the DirectGraphics flip/rotate manipulation
                            switch (tmp[5]) {
                                // The clip limits drawing to one tile-sized cell, and the whole
                                // image is shifted so its source region (tmp[1], tmp[2]) lands at
                                // (tx, ty).
                                case 0:
                                    canvasGraphics.setClip(tx, ty, tmp[3], tmp[4]);
                                    g.drawImage(images[tmp[0]], tx - tmp[1],
                                            ty - tmp[2], 0);
                                    break;
                                // For a flipped source, the region offset is measured from the
                                // opposite edge. Here the y offset becomes the image height - h -
                                // source y.
                                case 1:
                                    canvasGraphics.setClip(tx, ty, tmp[3], tmp[4]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - tmp[1], ty - (images[tmp[0]].getHeight() - tmp[4] - tmp[2]),
                                            0, 8372);
                                    break;
                                case 2:
                                    canvasGraphics.setClip(tx, ty, tmp[3], tmp[4]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - (images[tmp[0]].getWidth() - tmp[3] - tmp[1]),
                                            ty - tmp[2], 0, 8192);
                                    break;
                                case 3:
                                    canvasGraphics.setClip(tx, ty, tmp[3], tmp[4]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - (images[tmp[0]].getWidth() - tmp[3] - tmp[1]),
                                            ty - (images[tmp[0]].getHeight() - tmp[4] - tmp[2]),
                                            0, 180);
                                    break;
                                case 4:
                                    // Cases 4 to 7 rotate by a quarter turn, so the clip swaps
                                    // width and height, and the source x and y offsets change axes
                                    // too.
                                    canvasGraphics.setClip(tx, ty, tmp[4], tmp[3]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - tmp[2], ty - tmp[1], 0,
                                            8462);
                                    break;
                                case 5:
                                    canvasGraphics.setClip(tx, ty, tmp[4], tmp[3]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - (images[tmp[0]].getHeight() - tmp[4] - tmp[2]),
                                            ty - tmp[1], 0, 270);
                                    break;
                                case 6:
                                    canvasGraphics.setClip(tx, ty, tmp[4], tmp[3]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - tmp[2],
                                            ty - (images[tmp[0]].getWidth() - tmp[3] - tmp[1]),
                                            0, 90);
                                    break;
                                case 7:
                                    canvasGraphics.setClip(tx, ty, tmp[4], tmp[3]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - (images[tmp[0]].getHeight() - tmp[4] - tmp[2]),
                                            ty - (images[tmp[0]].getWidth() - tmp[3] - tmp[1]),
                                            0, 8282);
                            }
                        }
                    }
                }
                // Repeats the layer 2 logic for layer 3; because it runs second in the same cell,
                // its tiles cover layer 2.
                if ((layerFlags & 4) != 0) { //layer3
                    
                    g = canvasGraphics;
                    if (col >= 0 && col < mapCols && (row >= 0 && row < mapRows)) {
                        tile = layer3[col][row] & 255;
                    } else {
                        tile = -1;
                    }
                    if (tile > 0) {
                        --tile;
                        short[] tmp = styleTable[tile];
                        int type = -1;
                        if (tmp[0] < 6409) {
                            type = 0;
                        } else if (tmp[0] <= 6665) {
                            type = 3;
                        } else if (tmp[0] == 6666) {
                            type = 1;
                        } else if (tmp[0] >= 6667) {
                            type = 2;
                        }

                        if (type == 1) {
                            DrawUtil.fillRect(g, col * tileW - viewX, row * tileH - viewY, tmp[3], tmp[4], (tmp[1] << 16) + tmp[2]);
                            canvasGraphics.setClip(DrawUtil.clipX, DrawUtil.clipY,
                                DrawUtil.clipWidth, DrawUtil.clipHeight);
                        } else if (type == 0) {
                            if (images[tmp[0]] == null) {
                                loadImage(tmp[0]);
                            }
                            int tx = (col - startCol) * tileW - viewX % tileW;
                            int ty = (row - startRow) * tileH - viewY % tileH;
                        if (tmp[5] != 0) {
                                DrawUtil.directGraphics = DirectUtils.getDirectGraphics(g);
                            }
                            switch (tmp[5]) {
                                case 0:
                                    canvasGraphics.setClip(tx, ty, tmp[3], tmp[4]);
                                    g.drawImage(images[tmp[0]], tx - tmp[1],
                                            ty - tmp[2], 0);
                                    break;
                                case 1:
                                    canvasGraphics.setClip(tx, ty, tmp[3], tmp[4]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - tmp[1], ty - (images[tmp[0]].getHeight() - tmp[4] - tmp[2]),
                                            0, 8372);
                                    break;
                                case 2:
                                    canvasGraphics.setClip(tx, ty, tmp[3], tmp[4]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - (images[tmp[0]].getWidth() - tmp[3] - tmp[1]),
                                            ty - tmp[2], 0, 8192);
                                    break;
                                case 3:
                                    canvasGraphics.setClip(tx, ty, tmp[3], tmp[4]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - (images[tmp[0]].getWidth() - tmp[3] - tmp[1]),
                                            ty - (images[tmp[0]].getHeight() - tmp[4] - tmp[2]),
                                            0, 180);
                                    break;
                                case 4:
                                    canvasGraphics.setClip(tx, ty, tmp[4], tmp[3]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                        tx - tmp[2], ty - tmp[1], 0, 8462);
                                    break;
                                case 5:
                                    canvasGraphics.setClip(tx, ty, tmp[4], tmp[3]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - (images[tmp[0]].getHeight() - tmp[4] - tmp[2]),
                                            ty - tmp[1], 0, 270);
                                    break;
                                case 6:
                                    canvasGraphics.setClip(tx, ty, tmp[4], tmp[3]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - tmp[2],
                                            ty - (images[tmp[0]].getWidth() - tmp[3] - tmp[1]),
                                            0, 90);
                                    break;
                                case 7:
                                    canvasGraphics.setClip(tx, ty, tmp[4], tmp[3]);
                                    DrawUtil.directGraphics.drawImage(images[tmp[0]],
                                            tx - (images[tmp[0]].getHeight() - tmp[4] - tmp[2]),
                                            ty - (images[tmp[0]].getWidth() - tmp[3] - tmp[1]),
                                            0, 8282);
                            }
                        }
                    }
                }
                ++col;
            }
            ++row;
        }
    }

    /**
     * Finds the visible column range: endX = startX + ceil(viewportW / tileW), capped at the last
     * column. For example, viewX 40, tileW 16 and viewportW 240 give columns 2 to 17. Rows are
     * found the same way.
     */
    private static void updateBufferedView(Graphics canvasGraphics,
                                           int viewX, int viewY) {
        int startX = viewX / tileW;
        int endX = startX + (viewportW + tileW - 1) / tileW;
        if (endX >= mapCols) {
            endX = mapCols - 1;
        }
        int startY = viewY / tileH;
    int endY = startY + (viewportH + tileH - 1) / tileH;
        if (endY >= mapRows) {
            endY = mapRows - 1;
        }
        // A full rebuild clears the buffer and renders the whole visible range, then records that
        // range as cached.
        if (needsRebuild) {
            DrawUtil.fillRect(bufferGraphics, 0, 0, bufferW, bufferH, bgColor);
            needsRebuild = false;
            renderBufferRegion(bufferGraphics, startX, startY, endX, endY);
            cachedX0 = startX;
	    cachedY0 = startY;
            cachedX1 = endX;
            cachedY1 = endY;
        }
        // After a horizontal move, only the columns that have just come into view are rendered,
        // across the new rows. Example: cached 2..17 and now 3..18 render column 18 only. Moving
        // left instead renders startX up to cachedX0 - 1.
        if (cachedX0 != startX) {
            int newStart = 0;
            int newEnd = 0;
            if (cachedX0 < startX) {
	        newStart = cachedX1 + 1;
                newEnd = endX;
            } else {
                newStart = startX;
                newEnd = cachedX0 - 1;
            }
            renderBufferRegion(bufferGraphics, newStart, startY, newEnd, endY);
            cachedX0 = startX;
            cachedX1 = endX;
        }
        // Same step for rows. New rows are rendered across the updated column range, so a diagonal
        // move covers the corner cell.
        if (cachedY0 != startY) {
            int newStart = 0;
            int newEnd = 0;
	    if (cachedY0 < startY) {
                newStart = cachedY1 + 1;
                newEnd = endY;
            } else {
                newStart = startY;
                newEnd = cachedY0 - 1;
            }
            renderBufferRegion(bufferGraphics, startX, newStart, endX, newEnd);
            cachedY0 = startY;
            cachedY1 = endY;
        }
        // the buffer wraps around, so the view may need up to four pieces of it
        int offX = viewX % bufferW;
	int offY = viewY % bufferH;
        int r = (viewX + viewportW) % bufferW;
        int b = (viewY + viewportH) % bufferH;
        if (r > offX) {
            if (b > offY) {
                drawBufferPart(canvasGraphics, offX, offY, viewportW, viewportH, 0, viewportY);
            } else {
                drawBufferPart(canvasGraphics, offX, offY, viewportW, viewportH - b, 0, viewportY);
                drawBufferPart(canvasGraphics, offX, 0, viewportW, b, 0, viewportY + viewportH - b);
            }
        } else if (b > offY) {
            drawBufferPart(canvasGraphics, offX, offY, viewportW - r, viewportH, 0, viewportY);
	    drawBufferPart(canvasGraphics, 0, offY, r, viewportH, viewportW - r, viewportY);
        } else {
            drawBufferPart(canvasGraphics, offX, offY, viewportW - r, viewportH - b, 0, viewportY);
            drawBufferPart(canvasGraphics, offX, 0, viewportW - r, b, 0, viewportY + viewportH - b);
            drawBufferPart(canvasGraphics, 0, offY, r, viewportH - b, viewportW - r, viewportY);
            drawBufferPart(canvasGraphics, 0, 0, r, b, viewportW - r, viewportY + viewportH - b);
        }
    }
    /**
     * Renders a region of this map into the wrapping buffer graphics. Tile positions
     * are taken modulo the buffer size.
     *
     * @param drawGraphic the graphics to render to
     * @param startX the leftmost column of the region to render, inclusive
     * @param startY the topmost row of the region to render, inclusive
     * @param endX the rightmost column of the region to render, inclusive
     * @param endY the bottommost row of the region to render, inclusive
     */
    private static void renderBufferRegion(Graphics drawGraphic, int startX,
            int startY, int endX, int endY) {
        // Columns and rows are clamped to 0..mapCols and 0..mapRows; the bounds checks in the
        // loops then skip the index equal to the map size.
        startX = DrawUtil.clamp(startX, 0, mapCols);
        endX = DrawUtil.clamp(endX, 0, mapCols);
        startY = DrawUtil.clamp(startY, 0, mapRows);
        endY = DrawUtil.clamp(endY, 0, mapRows);

        int tx;
        // Cell positions in the buffer wrap with the buffer size, so map tile n always uses the
        // same buffer cell while it stays in view.
        int ty = startY * tileH % bufferH;
        for (int row = startY; row <= endY; row++) {
            if (row >= 0 && row < mapRows) {
                tx = startX * tileW % bufferW;
                for (int col = startX; col <= endX; col++) {
                    if (col >= 0 && col < mapCols) {
                        // Each cell is cleared first, because the buffer slot may still hold a
                        // tile that has scrolled out of view.
                        DrawUtil.fillRect(drawGraphic, tx, ty, tileW, tileH, bgColor);
                        int tileLayer2;
                        if ((layerFlags & 2) != 0 && (tileLayer2 = getLayerTile((byte) 2, col, row)) > 0) {
                            --tileLayer2;
                            short[] tmp = styleTable[tileLayer2];
                            short id = tmp[0];
                            short x = tmp[1];
                            short y = tmp[2];
                            short w = tmp[3];
                            short h = tmp[4];
                            short mode = tmp[5];
                            // Only classify results 1 (colour fill from x and y) and 0 (image
                            // region) are drawn.
                            int type = DrawUtil.classify(id);
                            if (type == 1) {
                                DrawUtil.fillRect(drawGraphic, tx, ty, w, h, (x << 16) + y);
                            } else if (type == 0) {
                                if (images[id] == null) {
                                    loadImage(id);
                                }
                                // The clip rect is set to the whole buffer just for this draw and
                                // reset right after it.
                                DrawUtil.setClipRect(0, 0, bufferW, bufferH);
                                DrawUtil.drawTransformed(drawGraphic, images[id], x, y, w, h, mode, tx, ty, 0);
                                DrawUtil.resetClipRect();
                            }
                        }
                        int tileLayer3;
                        if ((layerFlags & 4) != 0 && (tileLayer3 = getLayerTile((byte) 4, col, row)) > 0) {
                            --tileLayer3;
                            short[] tmp = styleTable[tileLayer3];
                            short id = tmp[0];
                            short x = tmp[1];
                            short y = tmp[2];
                            short w = tmp[3];
                            short h = tmp[4];
                            short mode = tmp[5];
                            int type = DrawUtil.classify(id);
                            if (type == 1) {
                                DrawUtil.fillRect(drawGraphic, tx, ty, w, h, (x << 16) + y);
                            } else if (type == 0) {
                                if (images[id] == null) {
                                    loadImage(id);
                                }
                                DrawUtil.setClipRect(0, 0, bufferW, bufferH);
                                DrawUtil.drawTransformed(drawGraphic, images[id], x, y, w, h, mode, tx, ty, 0);
                                DrawUtil.resetClipRect();
                            }
                        }
                        // Steps one tile to the right, wrapping to the buffer's left edge at
                        // bufferW.
                        tx += tileW;
                        if (tx >= bufferW) {
                            tx -= bufferW;
                        }
                    }
                }
                // Steps one row down, wrapping to the buffer's top at bufferH.
                ty += tileH;
                if (ty >= bufferH) {
                    ty -= bufferH;
                }
            }
        }
    }

    /**
     * The layer is chosen by its flag bit value (1, 2 or 4), not by its number, so layer 3 is
     * asked for with 4. Returns -1 outside the map or for any other layer value.
     */
    public static final int getLayerTile(byte layer, int col, int row) {
        if (col < 0 || col >= mapCols || (row < 0 || row >= mapRows)) {
            return -1;
        }
        if (layer == 1) {
            return layer1[col][row] & 0xFF;
        } else if (layer == 2) {
            return layer2[col][row] & 0xFF;
        } else if (layer == 4) {
            return layer3[col][row] & 0xFF;
        } else {
            return -1;
        }
    }

    /**
     * geomX/geomY is the source corner in the buffer, and x/y is the screen destination. The whole
     * buffer is drawn shifted by the difference, and the clip keeps only the w by h part. Example:
     * geomX 40 and x 0 draw the buffer at screen x -40.
     */
    private static void drawBufferPart(final Graphics canvasGraphics,
            final int geomX, final int geomY, final int w, final int h,
            final int x, final int y) {
        if (canvasGraphics == null) {
            return;
        }
        canvasGraphics.setClip(x, y, w, h);
        canvasGraphics.drawImage(buffer, x - geomX, y - geomY, 0);
    }
}
