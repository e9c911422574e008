package com;

import static org.junit.Assert.*;

import engine2.TileMap;
import org.junit.Test;

public class ScriptEventTest
{
    // Job 16: the prologue's camera and letterbox, a paged text panel, the save-point hint, the shop page (command 62)
    @Test
    public void scriptedEventsRunFromTheData() throws Exception
    {
        Phone.start();
        Phone.newGame();
        // Ten ticks into the prologue walk.
        Phone.tick(10);
        assertTrue(GameScene.fadeOut);                      // letterbox
        assertTrue(TileMap.viewX > 0);                      // the camera moves with the walking hero
        assertTrue(Phone.tickUntil(() -> GameScene.textPanelOpen, 300));
        assertEquals(1, GameScene.sceneIndex);
        assertEquals(2, GameScene.textPageCount);
        Phone.press(52);                                    // other keys do not page
        assertEquals(0, GameScene.textPage);
        Phone.press(Phone.FIRE);
        assertTrue(GameScene.textPanelOpen);
        assertEquals(1, GameScene.textPage);
        Phone.press(53);                                    // 5 closes the last page
        assertFalse(GameScene.textPanelOpen);
        // With the panel closed, the script is ready and play input reaches the hero.
        assertTrue(ScriptExecutor.ready);

        Phone.hold(Phone.RIGHT, 6);                         // at the save point opened by command 39
        assertTrue(GameScene.overlayShown);
        assertEquals(MainCanvas.msgNeedSaveKey, GameScene.hintText);
        // The hint stays on screen while its timer runs.
        assertTrue(GameScene.hintTimer > 0);
        assertEquals(14, MainCanvas.shopSprite.sequence);   // the hint panel is drawn

        // 26 ticks to the right bring the hero to the edge of the spikes.
        Phone.hold(Phone.RIGHT, 26);
        Phone.press(51);                                    // onto the platform over the spikes
        // The second jump waits until the first one has landed (jump phase 0).
        assertTrue(Phone.tickUntil(() -> GameScene.hero.jumpPhase == 0, 20));
        Phone.press(51);                                    // onto the step, tile 100
        // Tile 100 triggers command 62, which opens the shop at its first product.
        assertTrue(Phone.tickUntil(() -> MainCanvas.state == MainCanvas.SHOP, 20));
        assertEquals(0, MainCanvas.cursor);
        Phone.press(Phone.RSK);
        assertEquals(MainCanvas.PLAY, MainCanvas.state);
    }
}
