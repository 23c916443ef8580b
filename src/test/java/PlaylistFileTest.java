import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class PlaylistFileTest extends Phone
{
    /**
     * The text of an .m3u file as the program writes it: two bytes a character.
     */
    static String m3u(String path) throws Exception
    {
        DataInputStream in = new DataInputStream(new FileInputStream(file(path)));
        StringBuffer sb = new StringBuffer();
        while(in.available() > 0)
            sb.append(in.readChar());
        in.close();
        return sb.toString();
    }

    static void name(String name) throws Exception
    {
        command(menus.submitCommand);
        menus.textField.setString(name);
        command(menus.submitCommand);
    }

    /**
     * Job 10: Save playlist as keeps the tracks under the new file, New playlist writes them to
     * it and starts empty, Open playlist loads them back.
     */
    @Test
    public void saveNewAndOpen() throws Exception
    {
        startPastNotice();
        TrackListTest.addTitled("Alpha", "Beta");
        menu(5, 80);
        choose("e:/");
        name("mix");
        assertEquals("e:/mix.m3u", canvas.playlist.key);
        assertTrue(screen().startsWith("mix\n"));
        assertEquals(2, canvas.playlist.size());
        menu(5, 50);
        name("other");
        assertEquals("e:/other.m3u", canvas.playlist.key);
        assertEquals(0, canvas.playlist.size());
        String written = m3u("e:/mix.m3u");
        assertTrue(written, written.startsWith("#EXTM3U\n#EXTINF:12,") && written.contains("\ne:/Alpha.mp3\n#EXTINF:12,") && written.endsWith("\ne:/Beta.mp3\n"));
        menu(5, 6);
        assertEquals("..|mix.m3u|other.m3u|", rows().replace("other.m3u|mix.m3u|", "mix.m3u|other.m3u|"));
        choose("mix.m3u");
        waitFor("the import", () -> PlayerCanvas.screenState == 103 && current() == canvas);
        assertEquals("e:/mix.m3u", canvas.playlist.key);
        assertEquals("mix", canvas.playlist.name);
        assertEquals(2, canvas.playlist.size());
        assertEquals("e:/Beta.mp3", canvas.playlist.get(1).path);
        assertEquals("#EXTM3U\n", m3u("e:/other.m3u"));
    }

    /**
     * Job 10: an existing file asks before it is taken over, an empty name is refused (85), and
     * Clear playlist asks, empties the list and deletes its file.
     */
    @Test
    public void overwriteEmptyNameAndClear() throws Exception
    {
        put("e:/old.m3u", new byte[0]);
        startPastNotice();
        TrackListTest.addTitled("Alpha");
        menu(5, 80);
        choose("e:/");
        choose("old.m3u");
        assertEquals(text(35) + "|" + text(36), shown());
        command(menus.okCommand);
        assertEquals("e:/old.m3u", canvas.playlist.key);
        menu(5, 80);
        name("  ");
        assertEquals(text(62) + "|" + text(85), shown());
        assertEquals("e:/old.m3u", canvas.playlist.key);
        menu(5, 71);
        assertEquals(text(71) + "|" + text(73), shown());
        command(menus.okCommand);
        assertEquals(0, canvas.playlist.size());
        assertEquals("default", canvas.playlist.key);
        assertFalse(file("e:/old.m3u").exists());
    }
}
