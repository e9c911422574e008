package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest
{
    // job 12: the enemy beats the hero: game-over effect, state 3; continue from the save, then back to the menu
    @Test
    public void gameOverContinueAndMenu() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Hero hero = GameScene.hero;
        Phone.canvas.keyPressed(Phone.RIGHT); // to the save point
        assertTrue(Phone.tickUntil(() -> hero.canSave, 20));
        Phone.canvas.keyReleased(Phone.RIGHT);
        int savedX = hero.posX;
        // Key code 48 is '0'; with FIRE it saves at the save point.
        Phone.press(48);
        Phone.press(Phone.FIRE);
        // The timer returning to 0 ends the save.
        assertTrue(Phone.tickUntil(() -> hero.saveTimer == 0, 40));

        beaten(hero);
        Phone.press(Phone.FIRE); // continue
        assertTrue(Phone.tickUntil(() -> MainCanvas.state == MainCanvas.PLAY, 20));
        // A continue loads in phase 1; the challenge start uses phase 2.
        assertEquals(1, GameScene.loadPhase);
        Hero again = GameScene.hero;
        assertEquals(1, GameScene.sceneIndex);
        // The saved x comes back, not the x the hero died at.
        assertEquals(savedX, again.posX);
        assertFalse(again.dead);
        assertEquals(again.maxHp, again.hp);

        beaten(again);
        // DOWN moves to the second option, the main menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // main menu
        assertEquals(MainCanvas.MENU, MainCanvas.state);
    }

    // puts the hero next to the enemy and lets it beat him
    static void beaten(Hero hero)
    {
        hero.posX = 19 * 30 + 16;
        hero.refreshState();
        // Up to 1500 ticks for the enemy to take all his HP.
        assertTrue(Phone.tickUntil(() -> hero.hp == 0 && hero.dead, 1500));
        // Effect 13 plays while the state is still PLAY; GAME_OVER comes after it.
        assertTrue(Phone.tickUntil(() -> GameScene.hasEffect(13), 100));
        assertEquals(MainCanvas.PLAY, MainCanvas.state);
        assertTrue(Phone.tickUntil(() -> MainCanvas.state == MainCanvas.GAME_OVER, 100));
    }
}
