/*
 * Checks MainCanvas key bits from the challenge screen. Each key sets only its own bit, and a tap
 * made between two ticks still counts once. A held key is reported as just pressed only on its
 * first tick.
 */
package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeysTest
{
    static void assertOnly(int bit)
    {
        assertTrue(MainCanvas.isJustPressed(bit) && MainCanvas.isHeld(bit));
        // ~bit covers every other bit, and the queries test for any bit of a mask, so false means
        // no other key is registered.
        assertFalse(MainCanvas.isJustPressed(~bit) || MainCanvas.isHeld(~bit));
    }

    // rules: the key bit masks, "any bit of a mask", a tap between two ticks counts once, a held key once
    @Test
    public void keyMasks() throws Exception
    {
        MainCanvas canvas = Phone.start();
        Phone.menu(2);
        assertEquals(MainCanvas.CHALLENGE, MainCanvas.state);
        // Each pair is a key code and the bit it must set.
        int [][] keys = {{48, 1024}, {49, 2048}, {53, 32768}, {57, 1024 << 9}, {Phone.STAR, 512}, {Phone.POUND, 256},
                {Phone.LSK, 32}, {Phone.UP, 1}, {Phone.DOWN, 2}, {Phone.LEFT, 4}, {Phone.RIGHT, 8}, {Phone.FIRE, 16}};
        for(int [] key : keys)
        {
            canvas.keyPressed(key[0]);
            Phone.tick(1);
            assertOnly(key[1]);
            // Releasing the key and ticking clears it before the next key in the table.
            canvas.keyReleased(key[0]);
            Phone.tick(1);
        }
        // 8 / down and 2 / up move the cursor alike
        MainCanvas.cursor = 0;
        Phone.press(56);
        Phone.press(Phone.DOWN);
        assertEquals(2, MainCanvas.cursor);
        Phone.press(50);
        assertEquals(1, MainCanvas.cursor);

        // Pressed and released before any tick: the next tick still sees it held, the tick after
        // clears it, and the cursor moves once.
        canvas.keyPressed(Phone.DOWN);
        canvas.keyReleased(Phone.DOWN);
        Phone.tick(1);
        assertTrue(MainCanvas.isHeld(2));
        Phone.tick(1);
        assertFalse(MainCanvas.isJustPressed(2) || MainCanvas.isHeld(2));
        assertEquals(2, MainCanvas.cursor);

        // Held over three ticks, the key stays held but is just pressed only on the first tick, so
        // the cursor moves only from 2 to 3.
        canvas.keyPressed(Phone.DOWN);
        Phone.tick(3);
        assertTrue(MainCanvas.isHeld(2) && !MainCanvas.isJustPressed(2));
        canvas.keyReleased(Phone.DOWN);
        assertEquals(3, MainCanvas.cursor);

        Phone.press(Phone.RSK);
        assertOnly(64);
        assertEquals(MainCanvas.MENU, MainCanvas.state);
    }
}
