/*
 * Opens the more-games screen and reads MoreGameScreen's private static fields through reflection.
 * It checks that paging wraps in both directions, and that confirming sends a platform request.
 * MicroEmulator reports that request through a Message listener.
 */
package com;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.app.ui.Message;
import util.MoreGameScreen;

public class MoreGamesTest
{
    /**
     * get(null) works here because only static fields are read.
     */
    static Object field(String name) throws Exception
    {
        Field f = MoreGameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    // job 17: main menu -> more games, page left/right, confirm asks the phone to open the download link
    @Test
    public void moreGamesPagesAndOpensLink() throws Exception
    {
        Phone.start();
        // The listener's lambda cannot assign a local variable, so it writes into a one-slot
        // array.
        final String [] request = new String[1];
        Message.addListener((level, title, text, e) -> request[0] = text);
        Phone.menu(3);
        assertEquals(MainCanvas.MORE_GAMES, MainCanvas.state);
        assertArrayEquals(new String[] {"示例游戏一", "示例游戏二"}, (String []) field("titles"));
        assertEquals("1/2", field("pageLabel"));
        Phone.press(Phone.RIGHT);
        assertEquals("2/2", field("pageLabel"));
        // Paging right from 2/2 wraps to 1/2, and paging left from 1/2 wraps back to 2/2.
        Phone.press(Phone.RIGHT);
        assertEquals("1/2", field("pageLabel"));
        Phone.press(Phone.LEFT);
        assertEquals("2/2", field("pageLabel"));
        Phone.press(Phone.FIRE);
        // The request arrives without waiting for the test, so it polls up to 100 times, 20 ms
        // apart (about 2 seconds).
        for(int i = 0; i < 100 && request[0] == null; i++)
        {
            Thread.sleep(20);
        }
        assertNotNull("platformRequest reached the phone", request[0]);
        assertTrue(request[0], request[0].contains("http://g.3g.qq.com/") && request[0].contains("resId=1002&"));
        Phone.press(Phone.RSK);
        assertEquals(MainCanvas.MENU, MainCanvas.state);
    }
}
