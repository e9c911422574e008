package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest
{
    // job 5: pick up the bottle and a key, open the chest, the auto-HP option drinks a bottle, money adds to shield, the chest stays open
    @Test
    public void itemsAndChest() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Phone.seed(3); // the kill drops money
        Hero hero = GameScene.hero;
        Prop chest = (Prop) GameScene.entities.elementAt(1);
        assertEquals(25, chest.dataIndex);

        // LSK opens the pause menu; the second entry toggles auto-HP.
        Phone.press(Phone.LSK); // pause menu: auto-HP on
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(MainCanvas.autoHpBottle);
        Phone.press(Phone.RSK);
        assertEquals(MainCanvas.PLAY, MainCanvas.state);

        Phone.canvas.keyPressed(Phone.RIGHT);
        // The bottle on the way right brings item 14 to 3.
        assertTrue(Phone.tickUntil(() -> hero.getItemCount(14) == 3, 30));
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Sequence 1 is the opened chest; opening it gives a fourth bottle.
        assertTrue(Phone.tickUntil(() -> chest.sequence == 1, 10));
        Phone.canvas.keyPressed(Phone.RIGHT);
        assertTrue(Phone.tickUntil(() -> hero.getItemCount(14) == 4, 30));
        Phone.canvas.keyReleased(Phone.RIGHT);

        Enemy enemy = (Enemy) GameScene.entities.elementAt(4);
        hero.posX = 19 * 30 + 16; // skip the walk past the spikes
        hero.refreshState();
        // Next to the enemy, auto-HP drinks one bottle (count back to 3) before HP drops below 90.
        assertTrue(Phone.tickUntil(() -> hero.getItemCount(14) == 3, 600));
        assertTrue(hero.hp >= 90);
        // At most 20 throws, 3 ticks apart.
        for(int i = 0; i < 20 && GameScene.entities.contains(enemy); i++)
        {
            Phone.press(Phone.FIRE);
            Phone.tick(3);
        }
        assertTrue(enemy.killed);
        // The kill drops money, which adds to shield until it reaches 210.
        assertTrue(Phone.tickUntil(() -> hero.shield == 210, 30)); // the money it drops

        Phone.canvas.keyPressed(Phone.RIGHT);
        assertTrue(Phone.tickUntil(() -> GameScene.sceneIndex == 2, 60));
        assertTrue(Phone.tickUntil(() -> hero.getItemCount(23) == 1, 30)); // the key in scene 2
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.canvas.keyPressed(Phone.LEFT);
        assertTrue(Phone.tickUntil(() -> GameScene.sceneIndex == 1, 60));
        Phone.canvas.keyReleased(Phone.LEFT);
        // The chest keeps sequence 1 after leaving and re-entering scene index 1.
        assertEquals(1, GameScene.findEntityByType(25).sequence); // still open
        for(int i = 0; i < GameScene.itemDropSlots.length; i++)
        {
            // -1 marks an empty drop slot; re-entering must not bring back taken items.
            assertEquals(-1, GameScene.itemDropSlots[i][0]); // the bottle taken stays taken
        }
    }
}
