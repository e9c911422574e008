/*
 * Saves with saveProgress, then disturbs the position, stats, ability flag, switch flag and scene
 * index, and rereads with restore expecting the saved values back. This is done first in scene
 * index 1 and then in the boss scene reached through BossTest. The last part checks
 * purchasedMoney: money bought after a save is added to the restored money, and the next save
 * folds it in and zeroes the counter.
 */
package com;

import static org.junit.Assert.*;

import org.junit.Test;

// Save and restore: what saveProgress writes, loadSceneData and restoreHeroState read back
public class SaveRulesTest
{
    static void restore()
    {
        GameScene.loadSceneData(true);
        GameScene.restoreHeroState();
    }

    @Test
    public void savedGameReadsBack() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Hero h = GameScene.hero;
        Phone.hold(Phone.RIGHT, 3);
        // EXP one short of expUp must survive the save and restore exactly.
        h.exp = h.expUp - 1;
        h.canSpin = true;
        GameScene.switchFlags[0] = true;
        GameScene.saveProgress(true, true);
        int x = h.posX, y = h.posY;
        int[] stats = h.getStats();
        boolean[] flags = h.getFlags();
        h.posX += 60;
        h.exp = 0;
        h.canSpin = false;
        GameScene.switchFlags[0] = false;
        // The scene index is zeroed, so a restored 1 can only come from the save.
        GameScene.sceneIndex = 0;
        restore();
        assertEquals(1, GameScene.sceneIndex);
        assertEquals(1, GameScene.sceneId);
        assertEquals(x, h.posX);
        assertEquals(y, h.posY);
        assertArrayEquals(stats, h.getStats());
        assertArrayEquals(flags, h.getFlags());
        assertTrue(GameScene.switchFlags[0]);

        // a later save in another scene keeps that scene's place
        BossTest.toBoss();
        h = GameScene.hero;
        // This second save, made in scene index 2, replaces the first, so restore lands in scene 2
        // and not 1.
        GameScene.saveProgress(true, true);
        x = h.posX;
        h.posX += 60;
        restore();
        assertEquals(2, GameScene.sceneIndex);
        assertEquals(x, h.posX);

        // money bought after the save is added to the saved money, once
        int money = h.shield;
        MainCanvas.purchasedMoney += 1000;
        h.shield += 1000;
        MainCanvas.saveData();
        restore();
        assertEquals(money + 1000, h.shield);
        // The new save stores the money with the purchase included and zeroes purchasedMoney both
        // in memory and in the record, so a second restore gives money + 1000 and not money +
        // 2000.
        GameScene.saveProgress(true, true);
        assertEquals(0, MainCanvas.purchasedMoney);
        MainCanvas.loadData();
        assertEquals(0, MainCanvas.purchasedMoney);
        restore();
        assertEquals(money + 1000, h.shield);
    }
}
