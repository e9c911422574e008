/*
 * Plays challenge stage 1 from start to finish. It first beats the story boss through BossTest's
 * helpers so the stage is opened, then picks the stage through the menus. It checks that the
 * countdown lowers GameScene.timeLeftUnits and also redraws the timer row. It then beats the arena
 * boss and reaches the result screen. All steps share the game's static state, so their order
 * matters.
 */
package com;

import static org.junit.Assert.*;

import java.util.Arrays;
import util.DrawUtil;
import org.junit.Test;

// Job 11: challenge mode: an opened stage, the timer counting on screen, the result with timerText
public class ChallengeTest
{
    // the timer's row on the screen
    static int[] timerRow()
    {
        // Copies a 320 by 10 strip from the canvas buffer. Its top is one font height down plus
        // half of (font height - 10), which centres it on the second text line: with a font height
        // of 16 it covers rows 19 to 28.
        int[] rgb = new int[320 * 10];
        Phone.canvas.buffer.getRGB(rgb, 0, 320, 0, DrawUtil.fontHeight + (DrawUtil.fontHeight - 10) / 2, 320, 10);
        return rgb;
    }

    @Test
    public void playStageOne() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        // stage 1 opens when the boss dies
        BossTest.fight(BossTest.toBoss());
        BossTest.closeTextAndHelp();
        Phone.press(Phone.LSK);
        Phone.menu(3);
        Phone.menu(2);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameScene.loadPhase);
        assertEquals(0, GameScene.currentStageIndex);
        assertTrue(Phone.tickUntil(() -> MainCanvas.state == MainCanvas.PLAY, 20));
        assertEquals(3, GameScene.sceneIndex);
        int start = GameScene.timeLeftUnits;
        int[] shown = timerRow();
        // Each tick takes one unit off the clock, so three ticks turn start into start - 3.
        Phone.tick(3);
        assertEquals(start - 3, GameScene.timeLeftUnits);
        // The even slots 0, 2 and 4 of timerDisplay must hold the three parts splitTime gives for
        // the remaining time.
        assertArrayEquals(GameScene.splitTime(GameScene.timeLeftUnits * 82, 2),
                new int[] {GameScene.timerDisplay[0], GameScene.timerDisplay[2], GameScene.timerDisplay[4]});
        // The strip captured before the ticks must differ, so the timer is redrawn and not only
        // counted down.
        assertFalse(Arrays.equals(shown, timerRow()));
        int yellow = 0;
        for(int p : timerRow())
        {
            // getRGB returns ARGB, so the alpha byte is masked off before the colour test.
            yellow += (p & 0xffffff) == 0xffff80 ? 1 : 0;
        }
        assertTrue(yellow > 0);
        // beat the arena's boss: the result shows the time left
        Boss boss = GameScene.bossActor;
        assertTrue(Phone.tickUntil(() -> boss.sequence == 2, 40));
        BossTest.fight(boss);
        assertTrue(Phone.tickUntil(() -> MainCanvas.state == MainCanvas.RESULT, 200));
        assertTrue(GameScene.timeLeftUnits > 0);
        assertEquals(GameScene.formatTime(GameScene.timeLeftUnits * 82, 2), GameScene.timerText);
        // Once the colons are removed, the result text must not be all zeros.
        assertNotEquals("000000", GameScene.timerText.replace(":", ""));
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.MENU, MainCanvas.state);
    }
}
