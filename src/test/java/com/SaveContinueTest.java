/*
 * Walks right in scene index 1 to the save point and saves through the confirm panel, then checks
 * that both record stores hold one record. It then changes position, HP, money and bag, leaves to
 * the main menu and continues. The continued game must match the values captured right after the
 * save, so the changes made after saving are lost.
 */
package com;

import static org.junit.Assert.*;

import engine2.TileMap;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

// Job 9: save at the save point, then continue from the main menu
public class SaveContinueTest
{
    @Test
    public void saveThenContinue() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        // Each check of the condition first holds right for one tick, so the hero steps until
        // canSave turns true, within 30 steps.
        assertTrue(Phone.tickUntil(() -> { Phone.hold(Phone.RIGHT, 1); return GameScene.hero.canSave; }, 30));
        assertEquals(3, GameScene.hero.posX / TileMap.tileW);
        // 48 is the MIDP key code of the 0 key and opens the save panel. Fire confirms, and
        // fifteen ticks let the save finish and show its hint.
        Phone.press(48);
        assertTrue(GameScene.messagePanelOpen);
        Phone.press(Phone.FIRE);
        Phone.tick(15);
        assertEquals(MainCanvas.msgSaveComplete, GameScene.hintText);
        for(String name : new String[] {"XQ2_data", "XQ2_hero"})
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            assertEquals(name, 1, rs.getNumRecords());
            rs.closeRecordStore();
        }
        Hero h = GameScene.hero;
        int x = h.posX, y = h.posY, hp = h.hp, money = h.shield;
        // The bag array is copied because the later addItem changes the hero's own array.
        int[] bag = (int[]) h.inventory[1].clone();
        // play on, then back to the menu
        Phone.hold(Phone.RIGHT, 6);
        assertNotEquals(x, h.posX);
        h.hp -= 50;
        h.shield += 7;
        h.addItem(14, 1);
        Phone.press(Phone.LSK);
        // From the pause menu, entry 3 returns to the main menu, where entry 1 is continue.
        Phone.menu(3);
        assertEquals(MainCanvas.MENU, MainCanvas.state);
        Phone.menu(1);
        assertTrue(Phone.tickUntil(() -> MainCanvas.state == MainCanvas.PLAY, 20));
        Phone.tick(1);
        h = GameScene.hero;
        assertEquals(1, GameScene.sceneIndex);
        assertEquals(x, h.posX);
        assertEquals(y, h.posY);
        assertEquals(hp, h.hp);
        assertEquals(money, h.shield);
        assertArrayEquals(bag, h.inventory[1]);
    }
}
