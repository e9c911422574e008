/*
 * With Billing answering unpaid, tries each of the three shop products in turn. Fire opens the
 * purchase screen with purchaseMode equal to the product, a second fire stays there because
 * payment fails, and a third returns to the shop on the same product. Nothing is unlocked and no
 * money is added.
 */
package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest
{
    // job 14: right soft key opens the shop; buying goes to state 17; the billing stand-in answers unpaid
    @Test
    public void unpaidPurchaseUnlocksNothing() throws Exception
    {
        Phone.start();
        Phone.firstScene();
        Phone.tickUntil(() -> ScriptExecutor.ready, 100);
        int money = GameScene.hero.shield;
        Phone.press(Phone.RSK);
        assertEquals(MainCanvas.SHOP, MainCanvas.state);
        // Each round ends with down, so the cursor steps 0, 1, 2 and then wraps back to 0.
        for(int product = 0; product < 3; product++)
        {
            assertEquals(product, MainCanvas.cursor);
            Phone.press(Phone.FIRE);
            assertEquals(MainCanvas.BUY, MainCanvas.state);
            assertEquals(product, MainCanvas.purchaseMode);
            Phone.press(Phone.FIRE);
            assertEquals("unpaid: still on the purchase screen", MainCanvas.BUY, MainCanvas.state);
            Phone.press(Phone.FIRE);
            assertEquals(MainCanvas.SHOP, MainCanvas.state);
            assertEquals(product, MainCanvas.cursor);
            Phone.press(Phone.DOWN);
        }
        assertEquals("three products, the cursor wraps", 0, MainCanvas.cursor);
        assertFalse(MainCanvas.fullUnlocked || MainCanvas.extraUnlocked);
        assertEquals(0, MainCanvas.purchasedMoney);
        // The hero's money is unchanged after all three failed payments.
        assertEquals(money, GameScene.hero.shield);
        Phone.press(Phone.RSK);
        assertEquals(MainCanvas.PLAY, MainCanvas.state);
    }
}
