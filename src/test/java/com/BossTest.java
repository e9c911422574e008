package com;

import static org.junit.Assert.*;

import engine2.TileMap;
import util.DrawUtil;
import org.junit.Test;

// Job 10: the boss fights with its HP bar; beaten, it runs its script event and opens challenge stage 1 (unlockLevel(0))
public class BossTest
{
    // the HP bar's fill (picture 7) at x, on the bar's row
    static boolean barFilledAt(int x)
    {
        // The fill picture is drawn from screen x 70, so screen column x matches its column x -
        // 70, both read on row 5.
        int[] screen = new int[1], bar = new int[1];
        Phone.canvas.buffer.getRGB(screen, 0, 1, x, 5, 1, 1);
        DrawUtil.images[7].getRGB(bar, 0, 1, x - 70, 5, 1, 1);
        return screen[0] == bar[0];
    }

    // from scene 1 (text closed) into the boss scene; the walk through scene 1 is skipped
    static Boss toBoss()
    {
        // Column 26 plus 16 pixels: one more step right leaves scene index 1 for the boss scene
        // (index 2).
        GameScene.hero.posX = 26 * TileMap.tileW + 16;
        assertTrue(Phone.tickUntil(() -> { Phone.hold(Phone.RIGHT, 1); return GameScene.sceneIndex == 2; }, 30));
        Boss boss = GameScene.bossActor;
        assertTrue(boss.active);
        // The fight only starts once the boss has reached sequence 2.
        assertTrue(Phone.tickUntil(() -> boss.sequence == 2, 40));
        return boss;
    }

    // walk at the boss throwing the weapon until one of them falls
    static void fight(Boss boss)
    {
        Hero hero = GameScene.hero;
        for(int i = 0; i < 600 && boss.hp > 0 && hero.hp > 0; i++)
        {
            // The low bit of the hero's sequence picks one of a pair; a single tick right is added
            // only when it is set.
            if(hero.sequence % 2 == 1)
            {
                Phone.hold(Phone.RIGHT, 1);
            }
            Phone.press(Phone.FIRE);
            // After the first hit, column 175 of the fill (screen x 245) must no longer be drawn.
            assertTrue(boss.hp == boss.maxHp || !barFilledAt(70 + 175));
        }
        // The 600-round cap can end the loop, so the hero surviving is checked on its own.
        assertTrue(hero.hp > 0);
    }

    static void closeTextAndHelp()
    {
        if(GameScene.textPanelOpen)
        {
            Phone.press(Phone.FIRE);
        }
        // the item-get animation flies the skill's icon into the HUD, then the help scroll starts
        assertTrue(Phone.tickUntil(() -> GameScene.showHud, 5));
        assertTrue(Phone.tickUntil(() -> MainCanvas.inHelpScroll, 200));
        assertFalse(GameScene.showHud);
        assertTrue(Phone.tickUntil(() -> !MainCanvas.inHelpScroll, 400));
    }

    @Test
    public void beatTheBoss() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Boss boss = toBoss();
        assertTrue(barFilledAt(70 + 175));
        fight(boss);
        Hero hero = GameScene.hero;
        assertTrue(boss.hp <= 0);
        assertFalse(boss.active);
        // the killing press may also close the text in the same tick
        assertTrue(GameScene.textLines[0].startsWith("守护者倒下了"));
        // Bit 0 of openedStages is challenge stage 1.
        assertEquals(1, MainCanvas.openedStages & 1);
        closeTextAndHelp();
        assertTrue(hero.canDoubleJump);
        // With the boss at 0 HP, even column 100 of the fill is gone.
        assertFalse(barFilledAt(70 + 100));
    }
}
