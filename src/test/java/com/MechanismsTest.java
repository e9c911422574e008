package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class MechanismsTest
{
    // job 6: the crumbling platform carries the hero, then gives way after its timer; the spikes below hurt him
    @Test
    public void platformAndSpikes() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Hero hero = GameScene.hero;
        Actor2 platform = (Actor2) GameScene.entities.elementAt(2);
        Actor2 spikes = (Actor2) GameScene.entities.elementAt(3);
        assertEquals(44, platform.dataIndex);
        assertEquals(45, spikes.dataIndex);
        // x 300 is the ground just left of the platform.
        hero.posX = 300; // the ground just left of the platform
        hero.refreshState();
        Phone.tick(2);

        Phone.press(51); // 3: jump right onto the platform
        assertTrue(Phone.tickUntil(() -> hero.jumpPhase == 0, 20));
        // The hero's posY rests 5 pixels below the platform row's y.
        assertEquals(Actor.collisionBoxes[platform.slotIndex][2] + 5, hero.posY);
        // 15 ticks later the platform still holds and the hero is unhurt.
        Phone.tick(15);
        assertEquals(0, platform.sequence);
        assertEquals(300, hero.hp);
        assertTrue(Phone.tickUntil(() -> platform.sequence == 1, 15));
        assertTrue(Phone.tickUntil(() -> hero.hp < 300, 15));
        // The spikes take exactly 7 HP.
        assertEquals(300 - 7, hero.hp);
        assertTrue(hero.posY > 140);
    }
}
