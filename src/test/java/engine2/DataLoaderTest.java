/*
 * Two tests. The first loads an animation set, checks its header flags, texts and frame-size total
 * against the combined data file, and then loads only record 62. That record is compared with the
 * same record of the game's full set, including hit-box lookups, and a later load of record 0 must
 * leave record 62 as the same object. The second test loads maps 1 and 2 and checks their sizes,
 * tile ids at pixel positions, and entity records of seven shorts each.
 */
package engine2;

import static org.junit.Assert.*;

import com.MainCanvas;
import com.Phone;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class DataLoaderTest
{
    // AnimationSet reads the generator's header and records; one record alone skips the others by their byte counts
    @Test
    public void animationSetLoadsRecordsOneAtATime() throws Exception
    {
        // Starting the game also provides MainCanvas.ksSprites, the full set that record 62 is
        // compared against below.
        Phone.start();
        AnimationSet set = AnimationSet.load("/ks.bin");
        assertTrue(set.hasKeys);
        assertFalse(set.hasLabels || set.hasAlpha);
        assertEquals(Arrays.asList("STAGE CLEAR", "TIME UP", "LEVEL UP", "GAME OVER", "READY"), Arrays.asList(set.texts));
        assertEquals(71, set.frames.length);
        int total = 0;
        for(int i = 0; i < set.frameSizes.length; i++)
        {
            total += set.frameSizes[i];
        }
        InputStream all = AnimationSet.class.getResourceAsStream("/res/ks/ks_all.bin");
        // The frame sizes must add up to the byte length of ks_all.bin, so skipping records by
        // their sizes reaches the right offsets.
        assertEquals(all.available(), total);
        all.close();

        // Loading only record 62 leaves every other record null, including the neighbouring record
        // 61.
        set.loadFrames(new int[] {62});
        assertNull(set.frames[0]);
        assertNull(set.frames[61]);
        set.loadFrame(61);                                  // a record not loaded: nothing to preload
        Sprite sprite = new Sprite(set, 62, false);
        // A sprite pointed at the unloaded record 61 gets no frames.
        sprite.reload(61, true, true, false);
        assertEquals(0, sprite.getFrameCount());
        FrameData boss = set.frames[62];
        FrameData full = MainCanvas.ksSprites.frames[62];
        assertTrue(Arrays.deepEquals(full.cells, boss.cells));
        assertTrue(Arrays.deepEquals(full.parts, boss.parts));
        assertTrue(Arrays.deepEquals(full.overlays, boss.overlays));
        assertEquals(20, boss.cells.length);
        assertEquals(3, boss.cells[5].length / set.getStride());
        assertEquals(6, boss.cells[5][2]);                  // frame duration

        // findHitBoxes returns how many boxes it wrote into boxes, four ints per box. The same
        // record, cell and entry give different boxes when the second argument is 2 and when it is
        // 0.
        int[] boxes = new int[8];
        assertEquals(0, set.findHitBoxes(boxes, 2, 62, 5, 0, 100, 200));
        assertEquals(1, set.findHitBoxes(boxes, 2, 62, 5, 1, 100, 200));
        assertArrayEquals(new int[] {60, 205, 10, 10}, Arrays.copyOf(boxes, 4));
        assertEquals(1, set.findHitBoxes(boxes, 0, 62, 5, 1, 100, 200));
        assertArrayEquals(new int[] {75, 155, 50, 60}, Arrays.copyOf(boxes, 4));

        // Loading record 0 adds it alone and keeps the record 62 object, so records already loaded
        // are not reread.
        set.loadFrames(new int[] {0});
        assertSame(boss, set.frames[62]);
        assertEquals(60, set.frames[0].cells.length);
        assertEquals(1, set.findHitBoxes(boxes, 2, 0, 19, 0, 0, 0));  // hero attack, facing right
        assertArrayEquals(new int[] {8, -28, 12, 12}, Arrays.copyOf(boxes, 4));
    }

    // TileMap reads the map size, the collision layer, and the entity list after the style layer
    @Test
    public void tileMapLoadsSizeLayersAndEntities() throws Exception
    {
        Phone.start();
        Vector tiles = new Vector(), spawns = new Vector(), entities = new Vector();
        // Map 1 fills only the entity vector, with seven entries.
        TileMap.loadMap(1, tiles, spawns, entities);
        assertEquals(30, TileMap.tileW);
        assertEquals(30, TileMap.tileH);
        assertEquals(30, TileMap.mapCols);
        assertEquals(7, TileMap.mapRows);
        assertEquals(900, TileMap.mapPixelW);
        assertEquals(210, TileMap.mapPixelH);
        // getTile takes pixel coordinates and divides them by the 30-pixel tile: (45, 165) is
        // column 1, row 5. x = 900 is column 30 of 30, past the edge, so it gives -1.
        assertEquals(1, TileMap.getTile(15, 100));          // wall col 0
        assertEquals(0, TileMap.getTile(45, 100));
        assertEquals(2, TileMap.getTile(45, 165));          // ground row
        assertEquals(1, TileMap.getTile(45, 195));
        assertEquals(100, TileMap.getTile(13 * 30, 4 * 30)); // the step
        assertEquals(1, TileMap.getTile(15 * 30, 5 * 30));
        assertEquals(13, TileMap.getTile(29 * 30, 0));      // right exit
        assertEquals(-1, TileMap.getTile(900, 0));
        assertEquals(0, tiles.size() + spawns.size());
        assertEquals(7, entities.size());
        // firstElement and lastElement are checked against fixed arrays, so the entities must stay
        // in file order.
        assertArrayEquals(new short[] {36, 105, 135, 0, 0, 0, 0}, (short[]) entities.firstElement());
        assertArrayEquals(new short[] {35, 645, 135, 0, 0, 0, 0}, (short[]) entities.lastElement());

        // The same vectors are passed again, and a size of 2 shows that map 2's entities replace
        // map 1's instead of adding to them.
        TileMap.loadMapFile(2, tiles, spawns, entities);
        assertEquals(20, TileMap.mapCols);
        assertEquals(12, TileMap.getTile(0, 0));
        assertEquals(1, TileMap.getTile(19 * 30, 0));
        assertEquals(2, entities.size());
        assertArrayEquals(new short[] {62, 465, 135, 0, 0, 0, 0}, (short[]) entities.lastElement());
    }
}
