/*
 * With Billing set to pay, buys the first two shop products from play. The first sets
 * fullUnlocked, and the second adds 1000 both to purchasedMoney and to the hero's money. loadData
 * at the end rereads the canvas record to show that both purchases were stored.
 */
package com;

import static org.junit.Assert.*;

import billing.Billing;
import org.junit.Test;

public class ShopPaidTest
{
    // job 14, paid path: the products are granted and written to the canvas record "XQ2_set"
    @Test
    public void paidPurchaseGrantsAndSaves() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Phone.tickUntil(() -> ScriptExecutor.ready, 100);
        // pay returns this stored answer, so every purchase succeeds until the answer is changed.
        Billing.setPaid(true);
        int money = GameScene.hero.shield;
        // The right soft key opens the shop on product 0. Fire opens the purchase screen, and a
        // second fire pays and returns to the shop.
        Phone.press(Phone.RSK);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.SHOP, MainCanvas.state);
        assertTrue(MainCanvas.fullUnlocked);
        // Product 0 is now owned, so fire stays in the shop.
        Phone.press(Phone.FIRE);
        assertEquals("owned: not sold again", MainCanvas.SHOP, MainCanvas.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.SHOP, MainCanvas.state);
        assertEquals(1, MainCanvas.cursor);
        assertEquals(1000, MainCanvas.purchasedMoney);
        assertEquals(money + 1000, GameScene.hero.shield);

        // The in-memory values are cleared first, so the checks after loadData can pass only from
        // the stored record.
        MainCanvas.fullUnlocked = false;
        MainCanvas.purchasedMoney = 0;
        MainCanvas.loadData();
        assertTrue(MainCanvas.fullUnlocked);
        assertEquals(1000, MainCanvas.purchasedMoney);
    }
}
