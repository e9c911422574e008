package com;

import static org.junit.Assert.*;

import engine2.TileMap;
import org.junit.Test;

public class SceneExitTest
{
    /**
     * Holds the key for up to 40 ticks until the scene index changes, then releases it.
     */
    static void walkUntilScene(int key, int index)
    {
        Phone.canvas.keyPressed(key);
        assertTrue(Phone.tickUntil(() -> GameScene.sceneIndex == index, 40));
        Phone.canvas.keyReleased(key);
    }

    // Job 7: the right exit of scene index 1 leads to index 2 at the exit's target cell, the left exit back
    @Test
    public void exitsLoadTheNextSceneAtTheTargetCell() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Hero hero = GameScene.hero;
        hero.posX = 25 * TileMap.tileW + 16;                // past the spikes, step and enemy
        walkUntilScene(Phone.RIGHT, 2);
        assertEquals(2, GameScene.sceneId);
        assertEquals(20, TileMap.mapCols);
        // Entering scene 2 from the left places the hero at column 2, row 5.
        assertEquals(2, hero.posX / TileMap.tileW);
        assertEquals(5, hero.posY / TileMap.tileH);
        walkUntilScene(Phone.LEFT, 1);
        assertEquals(30, TileMap.mapCols);
        // Going back places the hero at column 26, left of the right exit in column 29.
        assertEquals(26, hero.posX / TileMap.tileW);
        assertEquals(5, hero.posY / TileMap.tileH);
        // The camera follows the hero, who stays inside the 320-pixel view.
        assertTrue(hero.posX - TileMap.viewX > 0 && hero.posX - TileMap.viewX < 320);
    }
}
