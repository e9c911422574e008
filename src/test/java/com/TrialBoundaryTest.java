/*
 * Saves before the boss, then in each of two rounds beats the boss through BossTest and walks left
 * out of the boss scene while the ability reward is pending; that exit ends the trial. The first
 * round shows the trial-end screen before the purchase screen, and the second goes straight to
 * purchase. Both unpaid rounds end in the main menu, and continue restores the pre-boss save.
 * Finally, a boss win left through the pause menu is not kept, so the boss is back at full HP.
 */
package com;

import static org.junit.Assert.*;

import org.junit.Test;

// Job 15: the first exit after the first ability ends the trial; unpaid it stays closed
public class TrialBoundaryTest
{
    @Test
    public void trialEndsAtTheFirstExitAfterTheAbility() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        // Saving here makes every continue below start before the boss.
        assertTrue(Phone.tickUntil(() -> { Phone.hold(Phone.RIGHT, 1); return GameScene.hero.canSave; }, 30));
        Phone.press(48);
        Phone.press(Phone.FIRE);
        Phone.tick(15);
        int savedX = GameScene.hero.posX;
        for(int round = 0; round < 2; round++)
        {
            Boss boss = BossTest.toBoss();
            BossTest.fight(boss);
            BossTest.closeTextAndHelp();
            // One pending reward shows that the boss's ability was granted and not yet saved.
            assertEquals(1, GameScene.pendingSceneRewards);
            // The hero steps left one tick at a time until play is left, within 80 steps.
            assertTrue(Phone.tickUntil(() -> { Phone.hold(Phone.LEFT, 1); return MainCanvas.state != MainCanvas.PLAY; }, 80));
            assertEquals(1, GameScene.sceneIndex);
            if(round == 0)
            {
                assertEquals(MainCanvas.TRIAL_END, MainCanvas.state);
                Phone.press(Phone.FIRE);
            }
            assertEquals(MainCanvas.BUY, MainCanvas.state);
            assertEquals(0, MainCanvas.purchaseMode);
            // The first fire tries to pay and fails, and the second leaves for the main menu.
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            assertEquals(MainCanvas.MENU, MainCanvas.state);
            assertFalse(MainCanvas.fullUnlocked);
            // continue: the game as saved, before the boss
            Phone.menu(1);
            assertTrue(Phone.tickUntil(() -> MainCanvas.state == MainCanvas.PLAY, 20));
            Phone.tick(1);
            assertEquals(1, GameScene.sceneIndex);
            // The continue position equals the saved one, so the boss win was never saved.
            assertEquals(savedX, GameScene.hero.posX);
            assertFalse(GameScene.hero.canDoubleJump);
            assertEquals(0, GameScene.pendingSceneRewards);
        }
        // a boss win left by the pause menu: the next game plays the boss again
        BossTest.fight(BossTest.toBoss());
        BossTest.closeTextAndHelp();
        Phone.press(Phone.LSK);
        Phone.menu(3);
        assertEquals(MainCanvas.MENU, MainCanvas.state);
        Phone.menu(1);
        assertTrue(Phone.tickUntil(() -> MainCanvas.state == MainCanvas.PLAY, 20));
        // A continue clears the pending reward along with the unsaved win.
        assertEquals(0, GameScene.pendingSceneRewards);
        Boss boss = BossTest.toBoss();
        assertEquals(MainCanvas.PLAY, MainCanvas.state);
        assertEquals(boss.maxHp, boss.hp);
    }
}
