package script;

import static org.junit.Assert.*;

import com.GameScene;
import com.MainCanvas;
import com.Phone;
import com.ScriptExecutor;
import org.junit.Test;

public class ScriptRulesTest
{
    // trigger matching, one-shot stages, and stages whose dropped rules reload from te_all.bin
    @Test
    public void stagesMatchRunOnceAndReload() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        // Both script variables are 1 after the prologue and scene 1's text.
        assertArrayEquals(new int[] {1, 1}, ScriptManager.variables);

        // the prologue stage is guarded by script variable 0: it does not run again
        assertFalse(ScriptExecutor.runScriptWith1(4, 0));
        assertFalse(GameScene.heroAutoWalk || GameScene.fadeOut);
        assertEquals(1, GameScene.sceneIndex);

        // scene 1's stage ran, its rules were dropped: it reloads; its text rule is guarded by variable 1
        GameScene.overlayShown = false;
        // The stage runs again and shows the overlay, but variable 1 keeps the text panel closed.
        assertTrue(ScriptExecutor.runScriptWith1(4, 1));
        assertTrue(GameScene.overlayShown);
        assertFalse(GameScene.textPanelOpen);

        // same key and equal arguments fire; other arguments or another key do not
        assertFalse(ScriptExecutor.runScriptWith2(6, 1, 101));
        assertFalse(ScriptExecutor.runScriptWith2(6, 2, 100));
        assertFalse(ScriptExecutor.runScriptWith2(3, 1, 100));
        // -1 means no shop page is pending.
        assertEquals(-1, MainCanvas.pendingShopPage);
        assertTrue(ScriptExecutor.runScriptWith2(6, 1, 100));
        assertEquals(0, MainCanvas.pendingShopPage);
        // the last stage again: its rules reload past the five stages before it
        MainCanvas.pendingShopPage = -1;
        // The last stage's rules are dropped after a run and reloaded from te_all.bin, so it fires
        // again.
        assertTrue(ScriptExecutor.runScriptWith2(6, 1, 100));
        assertEquals(0, MainCanvas.pendingShopPage);
    }
}
