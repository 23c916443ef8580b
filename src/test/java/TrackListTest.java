/*
 * Checks the playlist's list view, which shows each track's title and time and plays the chosen
 * row; its Reorder mode moves a row while the playing track stays current; and the file list
 * behind menu 3 removes one, the marked or all tracks. Each test first fills the list through
 * addTitled, which gives every track its name as its title, and reads the result back through
 * order.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class TrackListTest extends Phone
{
    /**
     * Every title becomes an e:/ file named after it with a TIT2 tag of that text, and is added in
     * argument order, so the rows start out in the order of the arguments.
     */
    static void addTitled(String... titles) throws Exception
    {
        for(int i = 0; i < titles.length; i++)
        {
            put("e:/" + titles[i] + ".mp3", Audio.cbr(500, Audio.id3v2("TIT2", titles[i].getBytes()), null));
            menus.addTrack("e:/" + titles[i] + ".mp3");
        }
    }

    /**
     * Joins each row's tags[0], which holds the title added above, with a trailing space, so three
     * rows read "Alpha Gamma Beta ".
     */
    static String order()
    {
        String s = "";
        for(int i = 0; i < canvas.playlist.size(); i++)
            s += new String(canvas.playlist.get(i).tags[0]) + " ";
        return s;
    }

    /**
     * Job 8: the track list plays the chosen row; Reorder moves the selected track with
     * UP/DOWN until FIRE.
     */
    @Test
    public void trackListPlaysAndReorders() throws Exception
    {
        startPastNotice();
        addTitled("Alpha", "Beta", "Gamma");
        menu(5, 72);
        assertTrue(PlayerCanvas.listMode);
        assertTrue(screen(), screen().contains("Alpha\n00:12\nBeta\n00:12\nGamma\n00:12\n1 / 3"));
        key(DOWN);
        key(FIRE);
        // DOWN moved the cursor from row 0 to row 1, so FIRE must start Beta.
        waitFor("Beta playing", () -> PlayerCanvas.screenState == 101 && canvas.playlist.currentIndex == 1);
        menu(54);
        assertTrue(canvas.reorderMode);
        // Beta is selected at row 1; one DOWN moves it to row 2 and FIRE leaves Reorder, giving
        // Alpha Gamma Beta and moving the current index from 1 to 2 with it.
        key(DOWN);
        key(FIRE);
        assertFalse(canvas.reorderMode);
        assertEquals("Alpha Gamma Beta ", order());
        assertEquals("each track's index follows its row", 1, canvas.playlist.get(1).index);
        assertEquals("the playing track stays current", 2, canvas.playlist.currentIndex);
        // The cursor stayed on the moved row 2, so UP lands on row 1.
        key(UP);
        assertEquals(1, canvas.listIndex);
        menu(54);
        // Gamma moves up from row 1 to row 0; Beta at row 2 is untouched and stays current.
        key(UP);
        key(FIRE);
        assertEquals("Gamma Alpha Beta ", order());
        assertEquals(2, canvas.playlist.currentIndex);
        key(SOFT_RIGHT);
        assertFalse(PlayerCanvas.listMode);
    }

    /**
     * Job 9: menu 3 removes the chosen track; Options removes the marked ones; Remove all
     * empties the list.
     */
    @Test
    public void removeOneMarkedAndAll() throws Exception
    {
        startPastNotice();
        addTitled("Alpha", "Beta", "Gamma", "Delta", "Omega");
        menu(3);
        // This list shows file names, not titles.
        assertEquals("Alpha.mp3|Beta.mp3|Gamma.mp3|Delta.mp3|Omega.mp3|", rows());
        choose("Beta.mp3");
        assertEquals("Alpha Gamma Delta Omega ", order());
        menu(3);
        command(menus.optionCommand);
        menus.commandAction(menus.selectCommand, mark("Alpha.mp3", "Delta.mp3"));
        assertEquals("Gamma Omega ", order());
        menu(3);
        command(menus.optionCommand);
        command(menus.removeCommand);
        assertEquals(0, canvas.playlist.size());
    }
}
