import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class TagsTest extends Phone
{
    /**
     * Job 4: the canvas shows the current track's title, artist, album, genre by name, the other
     * non-empty tags, its place in the list and its time.
     */
    @Test
    public void canvasShowsTheTrackTags() throws Exception
    {
        put("e:/a.mp3", Audio.cbr(100, null, null));
        put("e:/b.mp3", Audio.cbr(500, null, Audio.id3v1("Night", "Singer", "Album One", "2001", "nice", 17)));
        startPastNotice();
        menus.addTrack("e:/a.mp3");
        menus.addTrack("e:/b.mp3");
        PlaybackTest.button(3);
        String drawn = screen();
        assertTrue(drawn, drawn.contains("2 / 2\nTitle: Night\nArtist: Singer\nAlbum: Album One\nGenre: Rock \nYear: 2001 Comment: nice \n00:00 / 00:12\n"));
    }

    /**
     * Job 5: tags are decoded by each track's detected encoding, or by the one chosen in menu 86.
     */
    @Test
    public void encodingMenuSetsHowTagsAreDecoded() throws Exception
    {
        String title = "\u591c\u66f2";
        put("e:/utf8.mp3", Audio.cbr(10, Audio.id3v2("TIT2", title.getBytes("UTF-8")), null));
        put("e:/gbk.mp3", Audio.cbr(10, Audio.id3v2("TIT2", title.getBytes("GBK")), null));
        put("e:/utf16.mp3", Audio.cbr(10, Audio.id3v2("TIT2", ("\ufeff" + title).getBytes("UTF-16LE")), null));
        startPastNotice();
        menus.addTrack("e:/utf8.mp3");
        menus.addTrack("e:/gbk.mp3");
        menus.addTrack("e:/utf16.mp3");
        assertEquals(0, canvas.playlist.get(0).encoding);
        assertEquals(1, canvas.playlist.get(1).encoding);
        assertEquals(2, canvas.playlist.get(2).encoding);
        menu(5, 72);
        assertTrue(screen(), screen().contains(title + "\n00:00\n" + title + "\n00:00\n" + title + "\n00:00\n"));
        menu(86, 87);
        assertEquals(0, PlayerCanvas.encodingIndex);
        assertEquals(1, screen().split(title, -1).length - 1);
        menu(86, 91);
        assertEquals(4, PlayerCanvas.encodingIndex);
        assertEquals(3, screen().split(title, -1).length - 1);
    }

    /**
     * Genre numbers, bare or in parentheses, show by name; text after a number replaces it, and
     * other text shows as "others".
     */
    @Test
    public void genreNames() throws Exception
    {
        String genres[] = { "(17)(20)", "(17)Rock", "Pop", "126" };
        for(int i = 0; i < genres.length; i++)
            put("e:/g" + i + ".mp3", Audio.cbr(10, Audio.id3v2("TCON", genres[i].getBytes()), null));
        startPastNotice();
        String shown = "";
        for(int i = 0; i < genres.length; i++)
        {
            menus.addTrack("e:/g" + i + ".mp3");
            canvas.playlist.currentIndex = i;
            String drawn = screen();
            shown += drawn.substring(drawn.indexOf("Genre: "), drawn.indexOf('\n', drawn.indexOf("Genre: "))) + "|";
        }
        assertEquals("Genre: Rock Alternative |Genre: Rock|Genre: others |Genre: Goa |", shown);
    }
}
