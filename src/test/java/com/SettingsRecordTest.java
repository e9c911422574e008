package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsRecordTest
{
    // rules: the canvas record "XQ2_set" (stages, options, purchases) is rewritten on each save and read at start
    @Test
    public void settingsSurviveRestart() throws Exception
    {
        MainCanvas canvas = Phone.start();
        assertEquals(0, MainCanvas.openedStages);
        MainCanvas.autoHpBottle = true;
        // Each unlock rewrites the record, so the option set just above is saved with it.
        MainCanvas.unlockLevel(0);
        MainCanvas.unlockLevel(3);

        // Cleared in memory, so the new canvas can only get these values from the record.
        MainCanvas.openedStages = 0;
        MainCanvas.autoHpBottle = false;
        new MainCanvas(canvas.midlet);
        // One bit per stage: 1 | 1 << 3 = 9.
        assertEquals(1 | 1 << 3, MainCanvas.openedStages);
        assertTrue(MainCanvas.autoHpBottle);
        assertFalse(MainCanvas.autoMpBottle || MainCanvas.fullUnlocked || MainCanvas.prevUnlocked || MainCanvas.extraUnlocked);

        // the challenge menu opens only the recorded stages
        Phone.menu(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.CHALLENGE, MainCanvas.state);
        // UP from the second entry picks stage 0, the only low stage opened.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.LOADING, MainCanvas.state);
        // Load phase 2 is the challenge load; a new game uses phase 0.
        assertEquals(2, GameScene.loadPhase);
        assertEquals(0, GameScene.currentStageIndex);
    }
}
