import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class AddTrackTest extends Phone
{
    /**
     * Job 2: menu 1 browses the roots and folders, lists only .mp3 files, and selecting one adds
     * it with its duration and tags.
     */
    @Test
    public void browserAddsTheChosenTrack() throws Exception
    {
        put("e:/Music/song.mp3", Audio.cbr(500, Audio.id3v2("TIT2", "Morning".getBytes(), "TPE1", "Band".getBytes()), null));
        put("e:/Music/notes.txt", "text".getBytes());
        startPastNotice();
        menu(1);
        assertEquals("..|e:/|c:/|", rows());
        choose("e:/");
        choose("Music/");
        assertEquals("..|song.mp3|", rows());
        choose("song.mp3");
        assertSame(canvas, current());
        assertEquals(1, canvas.playlist.size());
        Track track = canvas.playlist.get(0);
        assertEquals("e:/Music/song.mp3", track.path);
        assertEquals(12000000L, track.duration);
        String drawn = screen();
        assertTrue(drawn, drawn.contains("Title: Morning") && drawn.contains("Artist: Band") && drawn.contains("1 / 1") && drawn.contains("00:00 / 00:12"));
    }

    /**
     * Job 2's errors: the same file again (57), and a file that is no MP3 (60).
     */
    @Test
    public void duplicateAndUnreadableFilesAreRefused() throws Exception
    {
        put("c:/a.mp3", Audio.cbr(10, null, null));
        put("c:/broken.mp3", "not audio at all".getBytes());
        startPastNotice();
        menu(1);
        choose("c:/");
        choose("a.mp3");
        menu(1);
        choose("a.mp3");
        assertEquals(text(62) + "|" + text(57), shown());
        command(menus.okCommand);
        menu(1);
        choose("broken.mp3");
        assertEquals(text(62) + "|" + text(60), shown());
        assertEquals(1, canvas.playlist.size());
    }
}
