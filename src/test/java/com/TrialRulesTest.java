/*
 * Beats the boss and exits left to reach the trial-end screen, then cancels the purchase and
 * leaves with fire. canvasRecord is read before and after the cancel, and the equal bytes show
 * that nothing was written. loadData then still reports fullUnlocked false and prevUnlocked true.
 */
package com;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

// Trial boundary: only the exit after the first ability ends the trial; cancelled unpaid, it stays closed
public class TrialRulesTest
{
    /**
     * Opening with createIfNecessary false throws if the store does not exist. Record ID 1 is the
     * record that is read.
     */
    static byte[] canvasRecord() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("XQ2_set", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void cancelledPurchaseKeepsTheTrialClosed() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        // an exit before the ability: no trial end
        Boss boss = BossTest.toBoss();
        assertEquals(MainCanvas.PLAY, MainCanvas.state);
        BossTest.fight(boss);
        BossTest.closeTextAndHelp();
        assertTrue(Phone.tickUntil(() -> { Phone.hold(Phone.LEFT, 1); return MainCanvas.state != MainCanvas.PLAY; }, 80));
        assertEquals(MainCanvas.TRIAL_END, MainCanvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.BUY, MainCanvas.state);
        // The snapshot is taken on the purchase screen, so the comparison covers only the cancel
        // and the exit.
        byte[] record = canvasRecord();
        // The right soft key does not leave the purchase screen; only the following fire does.
        Phone.press(Phone.RSK);
        assertEquals(MainCanvas.BUY, MainCanvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.MENU, MainCanvas.state);
        assertFalse(MainCanvas.fullUnlocked);
        assertArrayEquals(record, canvasRecord());
        MainCanvas.loadData();
        assertFalse(MainCanvas.fullUnlocked);
        assertTrue(MainCanvas.prevUnlocked);
    }
}
