/*
 * Drives one fight in scene 1. The hero is placed past the spikes, the test waits for the enemy's
 * attack and checks the damage. The hero then hits with FIRE and spins with STAR until the enemy
 * leaves the entity list. Phone.seed fixes the random rolls, so this kill drops an item.
 */
package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest
{
    // job 4: the enemy walks up and hurts the hero; 5 throws the weapon, '*' spins it; the enemy dies, gives EXP and drops an item
    @Test
    public void fightTheEnemy() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Phone.seed(3); // this kill rolls a drop
        Hero hero = GameScene.hero;
        Enemy enemy = (Enemy) GameScene.entities.elementAt(4);
        assertEquals(15, enemy.dataIndex);
        int enemyX = enemy.posX;
        hero.posX = 19 * 30 + 16; // skip the walk past the spikes
        hero.refreshState();
        assertTrue(Phone.tickUntil(() -> enemy.sequence / 2 == 2, 100)); // attack
        assertNotEquals(enemyX, enemy.posX);
        assertTrue(Phone.tickUntil(() -> hero.hp < 300, 20));
        assertTrue(Phone.tickUntil(() -> !hero.hurt, 50));

        Phone.press(Phone.FIRE);
        assertTrue(Phone.tickUntil(() -> enemy.hp < 60, 20));
        // The floating number shown must equal the damage done, 60 minus the enemy's remaining hp.
        assertTrue(hasFloatingNumber(60 - enemy.hp));

        Phone.press(Phone.STAR);
        assertTrue(hero.rotation);
        assertTrue(hero.energy < hero.maxEnergy);
        Phone.press(Phone.FIRE);
        assertTrue(hero.rotationState > 0);

        assertTrue(Phone.tickUntil(() -> !GameScene.entities.contains(enemy), 60));
        assertTrue(enemy.killed);
        assertEquals(1, hero.level);
        assertEquals(45, hero.expUp);
        assertTrue(hasDropNear(enemy.posX));
    }

    /**
     * Looks for a floating-text slot whose column 0 holds the value and whose column 6 is zero.
     */
    static boolean hasFloatingNumber(int value)
    {
        for(int i = 0; i < GameScene.floatingTextSlots.length; i++)
        {
            if(GameScene.floatingTextSlots[i][0] == value && GameScene.floatingTextSlots[i][6] == 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A drop slot counts as used when column 0 is above -1. Its column 3 must lie within 20 pixels
     * of x.
     */
    static boolean hasDropNear(int x)
    {
        for(int i = 0; i < GameScene.itemDropSlots.length; i++)
        {
            if(GameScene.itemDropSlots[i][0] > -1 && Math.abs(GameScene.itemDropSlots[i][3] - x) <= 20)
            {
                return true;
            }
        }
        return false;
    }
}
