package com;

import static org.junit.Assert.*;

import engine2.TileMap;
import org.junit.Test;

public class MapTeleportTest
{
    // Job 8: '#' shows the area map with the scenes and the hero, arrows scroll it; 0 on a teleporter warps
    @Test
    public void areaMapAndTeleporter() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Hero hero = GameScene.hero;
        int x = hero.posX;
        Phone.press(Phone.POUND);
        assertTrue(GameScene.mapOpen);
        int ox = GameScene.mapOffsetX, oy = GameScene.mapOffsetY;
        // The hero's cell is drawn green; its pixel is sampled 2 in from the corner.
        assertEquals(0x00ff00, Phone.pixel(ox + GameScene.mapHeroCellX + 2, oy + GameScene.mapHeroCellY + 2));
        assertEquals(0xe5cb00, Phone.pixel(ox + 85 + 100, oy + 7));   // scene index 1: visited, save point
        assertEquals(0x371e3f, Phone.pixel(ox + 212 + 40, oy + 7));   // scene index 2: not visited yet
        Phone.hold(Phone.RIGHT, 3);
        // Three ticks right move the map by 12 (4 per tick), then two ticks left move it back by
        // 8, to ox - 4.
        assertEquals(ox - 12, GameScene.mapOffsetX);
        Phone.hold(Phone.LEFT, 2);
        assertEquals(ox - 4, GameScene.mapOffsetX);
        // Arrows scroll the map only; the hero stays put while it is open.
        assertEquals(x, hero.posX);
        Phone.press(Phone.POUND);
        assertFalse(GameScene.mapOpen);

        hero.posX = 20 * TileMap.tileW + 16;                // the walk past the step and the enemy is not this job
        Phone.canvas.keyPressed(Phone.RIGHT);
        assertTrue(Phone.tickUntil(() -> hero.canPickUp, 10));
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.tick(2);
        // The teleporter needs two presses of '0': the first shows text, and the second warps once
        // it is closed.
        Phone.press(48);                                    // first use: a text panel
        assertTrue(GameScene.textPanelOpen);
        Phone.press(Phone.FIRE);
        assertFalse(GameScene.textPanelOpen);
        Phone.press(48);
        assertTrue(Phone.tickUntil(() -> GameScene.sceneIndex == 2, 20));
        assertEquals(GameScene.warpTable[0][1], GameScene.sceneId);
        // Tile 5, 5 of the target scene.
        assertEquals(5, hero.posX / TileMap.tileW);         // where warpTable puts the hero
        assertEquals(5, hero.posY / TileMap.tileH);
    }
}
