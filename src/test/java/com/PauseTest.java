/*
 * Pauses play with the left soft key, checks that the hero cannot move while paused, and resumes
 * with fire. It then switches on the two auto-bottle options from the pause menu and checks that
 * low HP and low energy use items 14 and 16 only while those options are on. At the end, up and
 * fire in the pause menu lead back to the main menu.
 */
package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
    // job 13: left soft key pauses; resume; the auto-HP / auto-MP options drive Hero's bottle use; back to the menu
    @Test
    public void pauseMenuOptionsAndExit() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Phone.tickUntil(() -> ScriptExecutor.ready, 100);
        Hero hero = GameScene.hero;
        Phone.press(Phone.LSK);
        assertEquals(MainCanvas.PAUSE, MainCanvas.state);
        int x = hero.posX;
        Phone.hold(Phone.RIGHT, 5);
        assertEquals("paused: the hero stands", x, hero.posX);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.PLAY, MainCanvas.state);

        // options off: low HP and MP use no bottle
        assertFalse(MainCanvas.autoHpBottle || MainCanvas.autoMpBottle);
        hero.hp = hero.maxHp / 5;
        hero.energy = 1;
        Phone.tick(2);
        assertEquals(hero.maxHp / 5, hero.hp);
        assertEquals(1, hero.energy);
        // The starting bag holds two of item 14 and one of item 16, and neither count changed
        // while the options were off.
        assertEquals(2, hero.getItemCount(14));
        assertEquals(1, hero.getItemCount(16));
        // HP goes back to full before the options are switched on, so at the next tick only the
        // energy is low.
        hero.hp = hero.maxHp;

        // Down then fire, twice, toggles the two pause entries below resume, which are auto HP and
        // auto MP. The right soft key then returns to play.
        Phone.press(Phone.LSK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(MainCanvas.autoHpBottle && MainCanvas.autoMpBottle);
        Phone.press(Phone.RSK);
        assertEquals(MainCanvas.PLAY, MainCanvas.state);
        hero.energy = 1;
        Phone.tick(2);
        assertEquals(1 + GameScene.itemValues[16], hero.energy);
        assertEquals(0, hero.getItemCount(16));
        // HP just under a fifth of max draws one item 14 bottle. It adds itemValues[14] and leaves
        // one of the two bottles.
        hero.hp = hero.maxHp / 5 - 1;
        Phone.tick(2);
        assertEquals(hero.maxHp / 5 - 1 + GameScene.itemValues[14], hero.hp);
        assertEquals(1, hero.getItemCount(14));

        Phone.press(Phone.LSK);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.MENU, MainCanvas.state);
    }
}
