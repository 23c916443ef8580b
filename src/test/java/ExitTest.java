/*
 * Tests what outlasts the program's exit. exitWith ends the MIDlet either through menu item 13 or
 * a key press, then waits until the bridge reports a different current MIDlet.
 * settingsAndPlaylistLast changes several settings, builds a two-track playlist and exits; restart
 * then runs settingsAreBack as the next start on the same storage. exitSavesAndRestores checks
 * that a playing file renamed away from its path gets its path back at exit, and that the named
 * playlist file is written.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(Isolated.class)
public class ExitTest extends Phone
{
    /**
     * A key of 0 stands for the menu's Exit item, so both ways out share the same wait.
     */
    static void exitWith(int key) throws Exception
    {
        if(key == 0)
            menu(13);
        else
            key(key);
        // The MIDlet field still holds the instance that was started, so the loop ends once the
        // bridge has moved off it.
        waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * Job 15: encoding, backlight timeout, notice flag, volume, skin, play mode and the playlist
     * are saved at exit and back at the next start.
     */
    @Test
    public void settingsAndPlaylistLast() throws Throwable
    {
        put("e:/a.mp3", Audio.cbr(10, null, null));
        put("e:/b.mp3", Audio.cbr(10, null, null));
        start();
        command(menus.skipCommand);
        menus.addTrack("e:/a.mp3");
        menus.addTrack("e:/b.mp3");
        menu(86, 88);
        menu(81, 84);
        menus.textField.setString("7");
        command(menus.submitCommand);
        key(RIGHT);
        key(RIGHT);
        menu(9);
        choose(text(77) + " 2");
        waitFor("the skin", () -> PlayerCanvas.screenState == 103);
        menu(8, 27);
        exitWith(SOFT_RIGHT);
        restart(getClass(), "settingsAreBack");
    }

    public void settingsAreBack() throws Exception
    {
        start();
        waitFor("the canvas", () -> current() == canvas);
        assertEquals(1, PlayerCanvas.encodingIndex);
        // The "7" typed into the text field comes back as 7000 milliseconds.
        assertEquals(7000L, canvas.idleTimeout);
        assertFalse(menus.retryEnabled);
        assertEquals(6, canvas.engine.volume);
        assertEquals("default1", PlayerCanvas.skinName);
        assertEquals(1, canvas.engine.pendingState);
        assertEquals(2, canvas.playlist.size());
        assertEquals("e:/b.mp3", canvas.playlist.get(1).path);
    }

    /**
     * Job 16: Exit in the menu writes the named playlist to its file, gives renamed files their
     * names back and ends the MIDlet.
     */
    @Test
    public void exitSavesAndRestores() throws Exception
    {
        put("e:/Music/song.mp3", Audio.cbr(500, null, null));
        startPastNotice();
        menus.addTrack("e:/Music/song.mp3");
        menu(5, 80);
        choose("e:/");
        PlaylistFileTest.name("mix");
        PlaybackTest.button(0);
        PlaybackTest.waitForState(101);
        // While the track plays, its file is missing under its original path, which shows it was
        // renamed.
        assertFalse(file("e:/Music/song.mp3").exists());
        exitWith(0);
        assertTrue(file("e:/Music/song.mp3").exists());
        assertTrue(PlaylistFileTest.m3u("e:/mix.m3u").endsWith("\ne:/Music/song.mp3\n"));
    }
}
