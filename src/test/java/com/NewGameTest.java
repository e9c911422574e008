/*
 * Drives a new game from the main menu through loading and the prologue into scene index 1,
 * checking state flags, hero movement, the starting stats and HUD pixels along the way. Phone
 * supplies every tick and key press, so each state change seen here happens inside those calls.
 * hasWhite scans a rectangle of the last drawn frame for any pure white pixel, which is how the
 * test tells that digits were drawn.
 */
package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
    // Job 2: new game loads, plays the prologue, then the first scene with the HUD
    @Test
    public void newGamePlaysPrologueThenFirstSceneWithHud() throws Exception
    {
        Phone.start();
        Phone.menu(0);
        // The fire press in Phone.menu also runs one tick, and after it the canvas is already
        // loading with load phase 0.
        assertEquals(MainCanvas.LOADING, MainCanvas.state);
        assertEquals(0, GameScene.loadPhase);
        assertTrue(Phone.tickUntil(() -> MainCanvas.state == MainCanvas.PLAY, 20));
        assertEquals(10, MainCanvas.loadStep);
        assertEquals(0, GameScene.sceneIndex);
        assertTrue(GameScene.fadeOut && GameScene.heroAutoWalk);
        GameScene.blinkCountdown = 0;                  // the lightning countdown from zero starts a new one
        Phone.tick(2);
        assertTrue(GameScene.blinkCountdown >= 28);
        int x = GameScene.hero.posX;
        Phone.tick(5);
        assertTrue(GameScene.hero.posX > x);
        // The prologue walk must reach scene index 1 within 300 ticks, and by then the letterbox
        // and the auto walk are both off.
        assertTrue(Phone.tickUntil(() -> GameScene.sceneIndex == 1, 300));
        assertFalse(GameScene.fadeOut || GameScene.heroAutoWalk);
        // Two fire presses page through and close the two-page opening text panel before the stats
        // and HUD are read.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.tick(1);
        Hero hero = GameScene.hero;
        assertEquals(300, hero.hp);
        assertEquals(100, hero.energy);
        assertEquals(0, hero.exp);
        assertEquals(200, hero.shield);
        assertEquals(0, hero.level);
        int[] hud = GameScene.heroHudSlots;
        // Each HUD slot is four ints (x, y, width, height). Sampling a bar at x + width - 1 shows
        // its fill colour only when the bar is full, and sampling at x + 1 shows grey when it is
        // empty, as for EXP 0.
        assertEquals(0x202030, Phone.pixel(160, 236));                 // HUD band
        assertEquals(0xE03030, Phone.pixel(hud[0] + hud[2] - 1, hud[1]));  // HP bar full
        assertEquals(0x3060E0, Phone.pixel(hud[4] + hud[6] - 1, hud[5]));  // energy bar full
        assertEquals(0x404040, Phone.pixel(hud[8] + 1, hud[9]));           // EXP bar empty
        assertTrue(hasWhite(hud[12], hud[13], hud[14], hud[15]));    // money digits
        assertTrue(hasWhite(hud[16], hud[17], hud[18], hud[19]));    // level digit
    }

    /**
     * Reads the w×h block at (x, y) with scan length w, and returns true at the first white pixel;
     * an empty block returns false.
     */
    static boolean hasWhite(int x, int y, int w, int h)
    {
        int[] rgb = new int[w * h];
        Phone.canvas.buffer.getRGB(rgb, 0, w, x, y, w, h);
        for(int i = 0; i < rgb.length; i++)
        {
            // The mask drops alpha, so only the RGB part must be white.
            if((rgb[i] & 0xffffff) == 0xffffff)
            {
                return true;
            }
        }
        return false;
    }
}
