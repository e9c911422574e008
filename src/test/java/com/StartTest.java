/*
 * Starts the game and checks that the canvas is 320×240 and that every frame of the shared sprite
 * set is loaded. After one tick, the main menu must have drawn more than 100 non-black pixels.
 */
package com;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    // job 1: the MIDlet starts, the canvas fills the screen, the data loads, the main menu shows
    @Test
    public void startShowsMainMenu() throws Exception
    {
        MainCanvas canvas = Phone.start();
        assertEquals(320, canvas.getWidth());
        assertEquals(240, canvas.getHeight());
        assertNotNull(MainCanvas.ksSprites);
        assertNotNull(MainCanvas.ksSprites.sprites);
        // A null frame here means that its record was not loaded at start.
        for(int i = 0; i < MainCanvas.ksSprites.frames.length; i++)
        {
            assertNotNull("frame " + i, MainCanvas.ksSprites.frames[i]);
        }
        assertEquals(MainCanvas.MENU, MainCanvas.state);
        Phone.tick(1);
        int [] rgb = new int[320 * 240];
        canvas.buffer.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        int lit = 0;
        for(int i = 0; i < rgb.length; i++)
        {
            // A pixel counts as lit when its RGB, with alpha dropped, is not zero.
            if((rgb[i] & 0xffffff) != 0)
            {
                lit++;
            }
        }
        assertTrue("menu text drawn", lit > 100);
    }
}
