import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class NamesTest extends Phone
{
    static String renameRecord() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("RTCutter", false);
        String s = new DataInputStream(new ByteArrayInputStream(store.getRecord(4))).readUTF();
        store.closeRecordStore();
        return s;
    }

    /**
     * Job 17: playing renames the file and its folders up to the root and records them; the
     * next track and the browser give the names back, and so does the next start after a crash.
     */
    @Test
    public void playableNamesComeBack() throws Throwable
    {
        put("e:/Music/Sub/a.mp3", Audio.cbr(1500, null, null));
        put("c:/Other/b.mp3", Audio.cbr(1500, null, null));
        startPastNotice();
        menus.addTrack("e:/Music/Sub/a.mp3");
        menus.addTrack("c:/Other/b.mp3");
        PlaybackTest.button(0);
        PlaybackTest.waitForState(101);
        assertEquals("[D_PM_ET_TR2]", java.util.Arrays.toString(file("e:/").list()));
        assertTrue(file("e:/D_PM_ET_TR2/D_PM_ET_TR1/F_PM_ET_TR1.mp3").exists());
        assertEquals("e:/D_PM_ET_TR2/D_PM_ET_TR1/F_PM_ET_TR1.mp3?e:/Music/Sub/a.mp3?2?", renameRecord());
        PlaybackTest.button(3);
        waitFor("the next track", () -> canvas.playlist.currentIndex == 1 && PlayerCanvas.screenState == 101);
        assertTrue(file("e:/Music/Sub/a.mp3").exists());
        assertFalse(file("c:/Other/b.mp3").exists());
        menu(1);
        assertTrue(file("c:/Other/b.mp3").exists());
        assertEquals("", renameRecord());
        command(menus.backCommand);
        command(menus.backCommand);
        PlaybackTest.button(0);
        waitFor("the renamed track", () -> !file("c:/Other/b.mp3").exists() && PlayerCanvas.screenState == 101);
        crash();
        restart(getClass(), "namesBackAtStart");
    }

    /**
     * A folder that cannot get its name back keeps the record, which then tells where the file
     * stands, and a later pass gives the name back.
     */
    @Test
    public void blockedFolderComesBackLater() throws Exception
    {
        put("e:/Music/Sub/a.mp3", Audio.cbr(1500, null, null));
        startPastNotice();
        menus.addTrack("e:/Music/Sub/a.mp3");
        PlaybackTest.button(0);
        PlaybackTest.waitForState(101);
        put("e:/Music/other.txt", new byte[1]);
        menu(1);
        assertTrue(file("e:/D_PM_ET_TR2/Sub/a.mp3").exists());
        assertEquals("e:/D_PM_ET_TR2/Sub/a.mp3?e:/Music/Sub/a.mp3?2?", renameRecord());
        file("e:/Music/other.txt").delete();
        file("e:/Music").delete();
        command(menus.backCommand);
        command(menus.backCommand);
        menu(1);
        assertTrue(file("e:/Music/Sub/a.mp3").exists());
        assertEquals("", renameRecord());
    }

    public void namesBackAtStart() throws Exception
    {
        start();
        assertTrue(file("e:/Music/Sub/a.mp3").exists());
        assertTrue(file("c:/Other/b.mp3").exists());
        assertEquals("", renameRecord());
    }
}
