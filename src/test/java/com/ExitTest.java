package com;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    // job 19: main menu -> exit ends the MIDlet (MicroEmulator destroys it and shows its launcher)
    @Test
    public void exitEndsMidlet() throws Exception
    {
        MainCanvas canvas = Phone.start();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        assertTrue(game instanceof GameMIDlet);
        // the tick that exits waits on a repaint the destroyed MIDlet never gets
        Thread player = new Thread(() -> Phone.menu(4));
        player.setDaemon(true);
        player.start();
        // Polls for at most 100 × 50 ms = 5 s.
        for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++)
        {
            Thread.sleep(50);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        assertFalse(canvas.running);
        assertNotSame(canvas, Phone.current());
    }
}
