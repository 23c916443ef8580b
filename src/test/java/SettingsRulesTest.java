import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class SettingsRulesTest extends Phone
{
    /**
     * A first run writes the nine records with their defaults; a record that cannot be read
     * brings every default back at the next start.
     */
    @Test
    public void defaultsAndReset() throws Throwable
    {
        start();
        RecordStore store = RecordStore.openRecordStore("RTCutter", false);
        String records = "";
        for(int i = 1; i <= 9; i++)
            records += new DataInputStream(new ByteArrayInputStream(store.getRecord(i))).readUTF() + "|";
        assertEquals("4|4000|true||4|false|default0|0|default||", records);
        command(menus.skipCommand);
        key(RIGHT);
        ExitTest.exitWith(SOFT_RIGHT);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF("x");
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        restart(getClass(), "defaultsAreBack");
    }

    /**
     * A record store that cannot be opened leaves the defaults in force, and the program starts.
     */
    @Test
    public void storeThatCannotBeOpened() throws Exception
    {
        put("../suite-null", new byte[0]);
        start();
        assertEquals(4, canvas.engine.volume);
        assertEquals(text(75), current().getTitle());
    }

    public void defaultsAreBack() throws Exception
    {
        start();
        assertTrue(menus.retryEnabled);
        assertEquals(4, canvas.engine.volume);
        assertEquals(4, PlayerCanvas.encodingIndex);
        assertEquals(text(75), current().getTitle());
    }
}
