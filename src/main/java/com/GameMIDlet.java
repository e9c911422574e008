/*
 * Sets up the game on the first startApp only: it builds a full-screen MainCanvas, shows it and
 * runs it on its own thread, and destroyApp clears its running flag.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    MainCanvas canvas;

    protected void startApp()
    {
        if(canvas == null)
        {
            canvas = new MainCanvas(this);
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if(canvas != null)
        {
            canvas.running = false;
        }
    }
}
