import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class PlaylistRulesTest extends Phone
{
    /**
     * The playlist grows to 200 tracks; the next one is refused with alert 61.
     */
    @Test
    public void playlistIsFullAt200() throws Exception
    {
        byte one[] = Audio.cbr(1, null, null);
        for(int i = 0; i <= 200; i++)
            put("c:/f" + i + ".mp3", one);
        startPastNotice();
        for(int i = 0; i < 200; i++)
            assertEquals(3, menus.addTrack("c:/f" + i + ".mp3"));
        menu(1);
        choose("c:/");
        choose("f200.mp3");
        assertEquals(text(62) + "|" + text(61), shown());
        assertEquals(200, canvas.playlist.size());
        assertEquals(199, canvas.playlist.get(199).index);
    }

    /**
     * Removing keeps the current index inside the list and renumbers the tracks; marks clear
     * for a new shuffle round.
     */
    @Test
    public void removalAndPlayedMarks() throws Exception
    {
        startPastNotice();
        TrackListTest.addTitled("A", "B", "C", "D");
        PlaylistModel list = canvas.playlist;
        list.currentIndex = 3;
        list.removeIndices(new int[] { 0, 2, -1, -1 });
        assertEquals("B D ", TrackListTest.order());
        assertEquals(1, list.get(1).index);
        assertEquals(1, list.currentIndex);
        list.removeAt(1);
        assertEquals(0, list.currentIndex);
        list.get(0).marked = true;
        assertNull(list.getUnmarkedIndices());
        list.resetSelection();
        assertArrayEquals(new int[] { 0 }, list.getUnmarkedIndices());
        list.removeAt(0);
        assertEquals(-1, list.currentIndex);
        assertNull(list.getNames());
    }

    /**
     * An .m3u file must start with #EXTM3U and alternate #EXTINF and path lines; a file that
     * breaks the rule loads no further, a last line without newline is dropped.
     */
    @Test
    public void m3uImportRules() throws Exception
    {
        put("e:/a.mp3", Audio.cbr(10, null, null));
        put("e:/b.mp3", Audio.cbr(10, null, null));
        put("e:/good.m3u", "#EXTM3U\n#EXTINF:0,x\ne:/a.mp3\n#EXTINF:0,y\ne:/b.mp3".getBytes("UTF-16BE"));
        put("e:/noheader.m3u", "#EXTINF:0,x\ne:/a.mp3\n".getBytes("UTF-16BE"));
        put("e:/noinfo.m3u", "#EXTM3U\ne:/a.mp3\n".getBytes("UTF-16BE"));
        put("e:/crlf.m3u", "#EXTM3U\r\n#EXTINF:0,x\r\ne:/a.mp3\r\n".getBytes("UTF-16BE"));
        startPastNotice();
        assertTrue(menus.importPlaylist("e:/good.m3u"));
        assertEquals(1, canvas.playlist.size());
        assertEquals("e:/a.mp3", canvas.playlist.get(0).path);
        assertFalse(menus.importPlaylist("e:/noheader.m3u"));
        assertEquals(0, canvas.playlist.size());
        assertEquals("e:/noheader.m3u", canvas.playlist.key);
        assertFalse(menus.importPlaylist("e:/noinfo.m3u"));
        assertFalse(menus.importPlaylist("e:/crlf.m3u"));
        assertFalse(menus.importPlaylist("e:/missing.m3u"));
        assertEquals("e:/crlf.m3u", canvas.playlist.key);
    }

    /**
     * The lock is taken once until freed, from any thread.
     */
    @Test
    public void lockIsHeldUntilFreed() throws Exception
    {
        AppSettings lock = new AppSettings();
        assertTrue(lock.lock(true));
        assertFalse(lock.lock(true));
        final boolean other[] = new boolean[2];
        Thread t = new Thread(() -> {
            other[0] = lock.lock(true);
            lock.lock(false);
            other[1] = lock.lock(true);
        });
        t.start();
        t.join();
        assertFalse(other[0]);
        assertTrue(other[1]);
        assertFalse(lock.lock(true));
    }
}
