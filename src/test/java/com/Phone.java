package com;

import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts com.GameMIDlet in MicroEmulator with no window and plays it key by key, one tick at a time.
public final class Phone
{
    /**
     * Negative codes are the emulator's arrows, fire and soft keys. Digit keys are sent as
     * character codes (48 is '0', 51 is '3'), as STAR and POUND are.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static final int STAR = 42, POUND = 35;

    static MainCanvas canvas;

    public static MainCanvas start() throws Exception
    {
        // The emulator starts once per JVM, so all tests share one game and its static state.
        if(canvas == null)
        {
            // The screen is 320 by 240, which StartTest checks.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "com.GameMIDlet"});
            // Waits up to 100 × 50 ms = 5 s for the canvas to become current.
            for(int i = 0; i < 100 && !(current() instanceof MainCanvas); i++)
            {
                Thread.sleep(50);
            }
            canvas = (MainCanvas) current();
            // the tests tick the canvas themselves
            canvas.running = false;
            Thread.sleep(300);
        }
        return canvas;
    }

    static Object current()
    {
        // Null until a MIDlet is current.
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    public static void tick(int count)
    {
        for(int i = 0; i < count; i++)
        {
            canvas.tick();
        }
    }

    /**
     * The key is down for exactly one tick.
     */
    public static void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        canvas.tick();
        canvas.keyReleased(keyCode);
    }

    public static void hold(int keyCode, int ticks)
    {
        canvas.keyPressed(keyCode);
        tick(ticks);
        canvas.keyReleased(keyCode);
    }

    public interface Condition
    {
        boolean holds();
    }

    // ticks until the condition holds; false if it never does within max ticks
    public static boolean tickUntil(Condition condition, int max)
    {
        for(int i = 0; i < max; i++)
        {
            if(condition.holds())
            {
                return true;
            }
            canvas.tick();
        }
        return condition.holds();
    }

    // main menu entry: 0 new game, 1 continue, 2 challenge, 3 more games, 4 exit
    public static void menu(int entry)
    {
        for(int i = 0; i < entry; i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    // from the main menu into the first tick of play
    public static void newGame()
    {
        menu(0);
        // The result is not checked; a caller that needs play must assert it.
        tickUntil(() -> MainCanvas.state == MainCanvas.PLAY, 20);
    }

    // new game through the prologue into scene index 1, its opening text panel closed with fire
    public static void firstScene()
    {
        newGame();
        tickUntil(() -> GameScene.sceneIndex == 1 && GameScene.textPanelOpen, 1000);
        while(GameScene.textPanelOpen)
        {
            press(FIRE);
            // Two ticks after each press let the panel page or close before the loop checks again.
            tick(2);
        }
    }

    // the colour the canvas drew at (x, y) in its last tick
    public static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so the result compares with 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    // makes the game's random rolls (DrawUtil.randomInclusive) repeatable
    public static void seed(long seed) throws Exception
    {
        // The field is private, so reflection reseeds the same Random the game uses.
        java.lang.reflect.Field random = util.DrawUtil.class.getDeclaredField("random");
        random.setAccessible(true);
        ((java.util.Random) random.get(null)).setSeed(seed);
    }
}
