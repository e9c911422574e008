/*
 * Installs a fake javax.sound mixer, found through a service file on the thread's context class
 * loader, so every Clip the game opens is recorded in clips. It checks that scene 0 loops track 1,
 * and that moving to scene 1 closes that clip and starts track 2. Going back to the menu must
 * close the clip and clear DrawUtil.player, and a new game must start track 1 again. Tracks are
 * compared by their decoded sample bytes.
 */
package com;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Vector;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.Test;
import util.DrawUtil;

public class MusicTest
{
    // a clip the fake sound device handed out: the samples it got, its loop count, started, closed
    static class Played
    {
        byte [] samples;
        int loops;
        boolean started, closed;
    }

    /**
     * Filled by every clip proxy. A Vector's methods are synchronized.
     */
    static final Vector<Played> clips = new Vector<>();

    // the phone's sound device (this machine may have none): every Clip line it opens is recorded
    public static class FakeSound extends MixerProvider
    {
        /**
         * The anonymous subclass is needed because the Mixer.Info constructor is protected.
         */
        static final Mixer.Info INFO = new Mixer.Info("fake", "test", "records clips", "1") {};

        public Mixer.Info [] getMixerInfo()
        {
            return new Mixer.Info [] {INFO};
        }

        public Mixer getMixer(Mixer.Info info)
        {
            // The proxy answers getMixerInfo with INFO, getLine with a new recording clip, and
            // isLineSupported with true. Every other method gets an empty value.
            return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class [] {Mixer.class}, (p, m, a) ->
                m.getName().equals("getMixerInfo") ? INFO : m.getName().equals("getLine") ? clip()
                : m.getName().equals("isLineSupported") ? Boolean.valueOf(true) : empty(m.getReturnType()));
        }

        static Clip clip()
        {
            Played played = new Played();
            clips.add(played);
            // Only open with a single argument records samples; open with no arguments or with
            // four falls through to the empty return. Loop, start and close are also recorded.
            return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class [] {Clip.class}, (p, m, a) -> {
                switch(m.getName())
                {
                    case "open":
                        if(a != null && a.length == 1)
                        {
                            played.samples = readAll((InputStream) a[0]);
                        }
                        break;
                    case "loop":
                        played.loops = (Integer) a[0];
                        break;
                    case "start":
                        played.started = true;
                        break;
                    case "close":
                        played.closed = true;
                        break;
                }
                return empty(m.getReturnType());
            });
        }

        /**
         * Gives each return type a harmless default: empty arrays, false, NOT_SPECIFIED for int,
         * zero for long and float, and null otherwise (including void).
         */
        static Object empty(Class<?> type)
        {
            if(type.isArray())
            {
                return Array.newInstance(type.getComponentType(), 0);
            }
            return type == boolean.class ? (Object) Boolean.FALSE : type == int.class ? (Object) Integer.valueOf(AudioSystem.NOT_SPECIFIED)
                : type == long.class ? (Object) Long.valueOf(0) : type == float.class ? (Object) Float.valueOf(0) : null;
        }
    }

    static byte [] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte [] buf = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for(int n; (n = in.read(buf)) > 0; )
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte [] track(int track) throws Exception
    {
        // Decodes the wav resource through AudioSystem, so the bytes match what the clip reads
        // from the stream the game hands to open.
        return readAll(AudioSystem.getAudioInputStream(MusicTest.class.getResource("/res/sound/" + track + ".wav")));
    }

    // job 18: each scene plays its own track, looped, through MMAPI; the previous one is closed
    @Test
    public void scenesPlayTheirTracks() throws Exception
    {
        File dir = Files.createTempDirectory("sound").toFile();
        // The file is named after MixerProvider and lists FakeSound's class name.
        File services = new File(dir, "META-INF/services/" + MixerProvider.class.getName());
        services.getParentFile().mkdirs();
        Files.write(services.toPath(), FakeSound.class.getName().getBytes());
        // The URL loader adds only the service file; its parent, the test's own loader, still
        // supplies FakeSound itself.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL [] {dir.toURI().toURL()}, MusicTest.class.getClassLoader()));

        Phone.start();
        Phone.newGame();
        // Exactly one clip is opened by the time the new game has started.
        assertEquals(1, clips.size());
        Played prologue = clips.get(0);
        assertArrayEquals("scene index 0 plays track 1", track(1), prologue.samples);
        assertEquals(Clip.LOOP_CONTINUOUSLY, prologue.loops);
        assertTrue(prologue.started);
        Phone.tickUntil(() -> GameScene.sceneIndex == 1, 1000);
        assertTrue(prologue.closed);
        Played first = clips.lastElement();
        assertArrayEquals("scene index 1 plays track 2", track(2), first.samples);
        assertTrue(first.started && !first.closed);

        // back to the main menu: the track stops; a new game starts its scene's track again
        assertTrue(Phone.tickUntil(() -> GameScene.textPanelOpen, 100));
        // Presses FIRE with two ticks after each press until no text panel remains open, in case
        // one panel follows another.
        while(GameScene.textPanelOpen)
        {
            Phone.press(Phone.FIRE);
            Phone.tick(2);
        }
        Phone.press(Phone.LSK);
        Phone.menu(3);
        assertEquals(MainCanvas.MENU, MainCanvas.state);
        assertTrue(first.closed);
        // The private static player field is read through reflection; leaving to the menu must set
        // it to null.
        Field player = DrawUtil.class.getDeclaredField("player");
        player.setAccessible(true);
        assertNull(player.get(null));
        Phone.newGame();
        assertArrayEquals(track(1), clips.lastElement().samples);
        assertTrue(clips.lastElement().started);
    }
}
