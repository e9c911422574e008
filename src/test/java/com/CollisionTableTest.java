/*
 * Checks that Actor.collisionBoxes stays in step with GameScene.entities. Row i belongs to the
 * entity whose slotIndex is i, and starts with that entity's dataIndex followed by the four
 * numbers of its body box. Each test calls reload first, so it starts from a freshly entered scene
 * with seven actors. The tests then probe the overlap queries, the disabling of a killed enemy's
 * row, and how flushRemovals compacts the table.
 */
package com;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// the collision table (Actor.collisionBoxes) and its queries, on scene index 1's own actors
public class CollisionTableTest
{
    /**
     * Runs once for the class; the tests change the scene, so each re-enters it through reload.
     */
    @BeforeClass
    public static void firstScene() throws Exception
    {
        Phone.start();
        Phone.firstScene();
    }

    // a fresh copy of scene index 1: save point 36, chest 25, platform 44, spikes 45, enemy 15, teleporter 35, hero
    static void reload()
    {
        GameScene.enterScene(1);
    }

    /**
     * Checks the table invariant: the row count equals the entity count, each entity's slotIndex
     * is its position, and column 0 of its row is its dataIndex.
     */
    static void assertInStep()
    {
        assertEquals(GameScene.entities.size(), Actor.collisionBoxCount);
        for(int i = 0; i < GameScene.entities.size(); i++)
        {
            Actor actor = (Actor) GameScene.entities.elementAt(i);
            assertEquals(i, actor.slotIndex);
            assertEquals(actor.dataIndex, Actor.collisionBoxes[i][0]);
        }
    }

    @Test
    public void rowsFollowTheEntitiesAndTheirBodies()
    {
        reload();
        assertInStep();
        assertEquals(7, Actor.collisionBoxCount);
        Hero hero = GameScene.hero;
        assertEquals(6, hero.slotIndex);
        int[] row = Actor.collisionBoxes[hero.slotIndex];
        int x = row[1];
        hero.posX += 30;
        hero.refreshState();
        assertEquals(x + 30, row[1]);
        int[] body = new int[4];
        // With offset 0, checkCollision gives the same four numbers as row columns 1 to 4.
        hero.checkCollision(body, 0);
        assertArrayEquals(body, new int[] {row[1], row[2], row[3], row[4]});
    }

    @Test
    public void queriesMatchByIdAndStrictOverlap()
    {
        reload();
        int[] chest = Actor.collisionBoxes[1].clone();
        int[] platform = Actor.collisionBoxes[2].clone();
        assertEquals(25, chest[0]);
        // edges that only touch do not overlap
        assertEquals(-1, Actor.findFirstOfType(25, chest[1] + chest[3], chest[2], 10, 10));
        // A 10-wide box starting at chest x - 10 ends exactly at the chest's left edge, so it also
        // misses.
        assertEquals(-1, Actor.findFirstOfType(25, chest[1] - 10, chest[2], 10, 10));
        assertEquals(1, Actor.findFirstOfType(25, chest[1] + chest[3] - 1, chest[2] + chest[4] - 1, 10, 10));
        // The box matches exactly but the id is 36, so the result is -1: a match needs both the id
        // and the overlap.
        assertEquals(-1, Actor.findFirstOfType(36, chest[1], chest[2], chest[3], chest[4]));
        // The point queries follow the same rule: the last column inside the platform hits, and
        // one column further misses.
        assertEquals(2, Actor.findFirstOfTypeAt(44, platform[1] + platform[3] - 1, platform[2]));
        assertEquals(-1, Actor.findFirstOfTypeAt(44, platform[1] + platform[3], platform[2]));
        assertEquals(2, Actor.findFirstAt(GameScene.passableIds, platform[1], platform[2] + platform[4] - 1));
        assertEquals(-1, Actor.findFirstAt(GameScene.passableIds, platform[1], platform[2] + platform[4]));
        // id lists: table order, only listed types
        int[] out = new int[10];
        // The results come out in table order, not list order. The save point (row 0) comes before
        // the chest (row 1), although 25 is listed first.
        assertEquals(2, Actor.findAll(out, new int[] {25, 36}, 0, 0, 900, 240));
        assertEquals(0, out[0]);
        assertEquals(1, out[1]);
        // The chest at row 1 is found before the platform at row 2, even though 44 is listed
        // first.
        assertEquals(1, Actor.findFirst(new int[] {44, 25}, 0, 0, 900, 240));
        assertEquals(-1, Actor.findFirst(new int[] {40}, 0, 0, 900, 240));
        assertEquals(1, Actor.findAllAt(out, GameScene.pickupActionIds, chest[1], chest[2]));
        assertEquals(1, out[0]);
    }

    @Test
    public void disabledRowsNeverMatch()
    {
        reload();
        Enemy enemy = (Enemy) GameScene.entities.elementAt(4);
        int[] box = Actor.collisionBoxes[4].clone();
        assertEquals(4, Actor.findFirstOfType(15, box[1], box[2], box[3], box[4]));
        // Damage of 1000 kills the enemy, which sets column 0 of its row to -1.
        enemy.onHit(1000, 0, box[1], box[2], box[3], box[4]); // a killing blow disables its row
        assertEquals(-1, Actor.collisionBoxes[4][0]);
        assertEquals(-1, Actor.findFirstOfType(15, box[1], box[2], box[3], box[4]));
        // Even asking for id -1 does not find the disabled row.
        assertEquals(-1, Actor.findFirstOfType(-1, box[1], box[2], box[3], box[4]));
        assertEquals(0, Actor.findAll(new int[10], GameScene.enemyIds, box[1], box[2], box[3], box[4]));
        assertEquals(-1, Actor.findFirst(new int[] {-1}, box[1], box[2], box[3], box[4]));
    }

    @Test
    public void removalShiftsRowsAndSlots()
    {
        reload();
        // Copies only the references of the seven row arrays, so their identity can be compared
        // after the flush.
        int[][] rows = new int[7][];
        System.arraycopy(Actor.collisionBoxes, 0, rows, 0, 7);
        Actor spikes = (Actor) GameScene.entities.elementAt(3);
        Actor chest = (Actor) GameScene.entities.elementAt(1);
        // Slot 3 is queued before slot 1; the flush must cope with either order.
        GameScene.queueRemoval(spikes.slotIndex); // queued out of order
        GameScene.queueRemoval(chest.slotIndex);
        GameScene.flushRemovals();
        assertEquals(5, Actor.collisionBoxCount);
        assertFalse(GameScene.entities.contains(spikes));
        assertFalse(GameScene.entities.contains(chest));
        assertInStep();
        // Survivors move up with their own arrays: row 0 stays, row 2 becomes row 1, and the
        // hero's row 6 becomes row 4.
        assertSame(rows[0], Actor.collisionBoxes[0]);
        assertSame(rows[2], Actor.collisionBoxes[1]);
        assertSame(rows[6], Actor.collisionBoxes[4]);
        // the freed rows go to the end, so every row stays its own
        for(int i = 0; i < 7; i++)
        {
            for(int j = i + 1; j < 7; j++)
            {
                assertNotSame(Actor.collisionBoxes[i], Actor.collisionBoxes[j]);
            }
        }
        // the hero keeps colliding through his moved row
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.tick(3);
        Phone.canvas.keyReleased(Phone.RIGHT);
        int[] body = new int[4];
        GameScene.hero.checkCollision(body, 0);
        assertArrayEquals(body, new int[] {Actor.collisionBoxes[4][1], Actor.collisionBoxes[4][2], Actor.collisionBoxes[4][3], Actor.collisionBoxes[4][4]});
    }
}
