/*
 * Moves the hero from scene 1's start position using the number keys and the arrows. Positions are
 * checked in tiles through TileMap.tileW and against the starting ground height. Each jump waits
 * until jumpPhase returns to 0.
 */
package com;

import static org.junit.Assert.*;

import engine2.TileMap;
import org.junit.Test;

public class MoveTest
{
    // Job 3: walk, jump, jump sideways, crouch and slide on the collision layer; the view follows
    @Test
    public void heroMovesOnTheCollisionLayer() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Hero hero = GameScene.hero;
        int ground = hero.posY;
        Phone.hold(52, 6);                                  // 4: left into the wall at col 0
        assertEquals(1, hero.posX / TileMap.tileW);
        int x = hero.posX;
        Phone.hold(Phone.LEFT, 2);
        assertEquals(x, hero.posX);
        Phone.hold(54, 10);                                 // 6: right
        Phone.hold(Phone.RIGHT, 10);
        assertTrue(hero.posX >= x + 150);
        // viewX above 0 shows the view has scrolled, which keeps the hero's screen x between 100
        // and 220.
        assertTrue(TileMap.viewX > 0);
        assertTrue(hero.posX - TileMap.viewX > 100 && hero.posX - TileMap.viewX < 220);
        x = hero.posX;
        Phone.press(50);                                    // 2: jump up and land on the ground row
        assertTrue(hero.posY < ground);
        assertTrue(Phone.tickUntil(() -> hero.jumpPhase == 0, 20));
        assertEquals(ground, hero.posY);
        // An upward jump lands in the same column.
        assertEquals(x, hero.posX);
        Phone.press(51);                                    // 3: jump right
        assertTrue(Phone.tickUntil(() -> hero.jumpPhase == 0, 20));
        assertEquals(ground, hero.posY);
        assertTrue(hero.posX > x + 40);
        x = hero.posX;
        Phone.press(49);                                    // 1: jump left
        assertTrue(Phone.tickUntil(() -> hero.jumpPhase == 0, 20));
        assertTrue(hero.posX < x - 40);
        Phone.tick(4);
        Phone.hold(56, 2);                                  // 8: crouch, 2: stand up
        // & ~1 clears the lowest bit so both facings of a pose compare equal: 20 is crouching and
        // 0 is standing.
        assertEquals(20, hero.sequence & ~1);
        Phone.press(50);
        assertEquals(0, hero.sequence & ~1);
        x = hero.posX;
        Phone.press(57);                                    // 9: slide right
        // Here the low bit gives the slide direction: 29 to the right, 28 to the left.
        assertEquals(29, hero.sequence);
        Phone.tick(6);
        assertTrue(hero.posX > x + 40);
        x = hero.posX;
        Phone.press(55);                                    // 7: slide left
        assertEquals(28, hero.sequence);
        Phone.tick(6);
        assertTrue(hero.posX < x - 40);
        assertEquals(ground, hero.posY);
    }
}
