import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class AddSeveralTest extends Phone
{
    /**
     * Job 3: Options lists the folder's files with marks; Select adds the marked ones while the
     * canvas shows the importing band.
     */
    @Test
    public void selectAddsTheMarkedFiles() throws Exception
    {
        for(int i = 1; i <= 3; i++)
            put("e:/t" + i + ".mp3", Audio.cbr(10 * i, null, null));
        startPastNotice();
        menu(1);
        choose("e:/");
        command(menus.optionCommand);
        assertEquals(text(2), current().getTitle());
        menus.commandAction(menus.selectCommand, mark("t1.mp3", "t3.mp3"));
        assertEquals(52, PlayerCanvas.screenState);
        assertTrue(screen().contains(text(104)));
        waitFor("the import", () -> PlayerCanvas.screenState == 103);
        assertEquals(2, canvas.playlist.size());
        String added = canvas.playlist.get(0).path + canvas.playlist.get(1).path;
        assertTrue(added, added.contains("e:/t1.mp3") && added.contains("e:/t3.mp3"));
    }

    /**
     * Job 3: Add all takes every listed file; a file that cannot be read gives alert 99 and the
     * others stay added.
     */
    @Test
    public void addAllReportsTheFailures() throws Exception
    {
        put("e:/good.mp3", Audio.cbr(10, null, null));
        put("e:/bad.mp3", new byte[100]);
        startPastNotice();
        menu(1);
        choose("e:/");
        command(menus.optionCommand);
        command(menus.exportCommand);
        waitFor("the import", () -> current() != canvas && PlayerCanvas.screenState == 103);
        assertEquals(text(62) + "|" + text(99), shown());
        assertEquals(1, canvas.playlist.size());
        assertEquals("e:/good.mp3", canvas.playlist.get(0).path);
    }
}
