/*
 * Loads and saves the app's settings and playlist in a record store. The constructor opens the
 * store, and loadSettings reads records 1 to 9 into PlayerCanvas, its engine and menus, and
 * FileStore. Any failure while loading, including the missing records of a first run, leads to
 * resetRecords. resetRecords applies defaults, rebuilds the store with nine blank records and
 * writes them. closeStore saves every slot except the rename list and then closes the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps nine settings as one UTF string per record in the "RTCutter" record store. Slot i lives in
 * record id i + 1: 0 encoding index, 1 idle timeout, 2 notice flag, 3 renamed files, 4 volume, 5
 * looping, 6 skin name, 7 play mode, 8 playlist.
 */
public final class SettingsStore
{

    private PlayerCanvas app;
    /**
     * Stays null if opening failed, so later store calls throw and are caught by their callers.
     */
    private RecordStore store;

    public SettingsStore(PlayerCanvas playercanvas)
    {
        store = null;
        // Set before the store is opened, so the defaults can still be applied when it cannot be.
        app = playercanvas;
        try
        {
            store = RecordStore.openRecordStore("RTCutter", true);
        }
        catch(Exception exception)
        {
        }
    }

    private void applyDefaults()
    {
        PlayerCanvas.encodingIndex = 4;
        app.idleTimeout = 4000L;
        app.menus.retryEnabled = true;
        // Integer division: for example, a maxVolume of 100 gives 50, and 9 would give 4.
        app.engine.volume = MusicPlayer.maxVolume / 2;
        app.engine.looping = false;
        PlayerCanvas.skinName = "default0";
        app.engine.pendingState = 0;
        app.playlist.key = "default";
    }

    private void saveAllRecords()
    {
        // Slot 3 is skipped so that the rename list saved by saveRenameList is kept.
        for(int i = 0; i < 9; i++)
        {
            String s = "";
            switch(i)
            {
            case 0:
                // Numbers and booleans are saved as decimal or "true"/"false" text, matching the
                // parsers in loadSettings.
                s = (new StringBuffer()).append("").append(PlayerCanvas.encodingIndex).toString();
                break;

            case 1:
                s = (new StringBuffer()).append("").append(app.idleTimeout).toString();
                break;

            case 2:
                s = (new StringBuffer()).append("").append(app.menus.retryEnabled).toString();
                break;

            case 3:
                // the rename list record is written separately by saveRenameList
                continue;

            case 4:
                s = (new StringBuffer()).append("").append(app.engine.volume).toString();
                break;

            case 5:
                s = (new StringBuffer()).append("").append(app.engine.looping).toString();
                break;

            case 6:
                s = PlayerCanvas.skinName;
                break;

            case 7:
                s = (new StringBuffer()).append("").append(app.engine.pendingState).toString();
                break;

            case 8:
                // The stored format is the key followed by each location, each ending in '|'. For
                // example, key "default" with tracks a and b gives "default|a|b|".
                s = (new StringBuffer()).append(app.playlist.key).append('|').toString();
                for(int j = 0; j < app.playlist.size(); j++)
                    s = (new StringBuffer()).append(s).append(app.playlist.get(j).location).append('|').toString();

                break;
            }
            // Record ids are one more than the slot number.
            writeRecord(s, i + 1);
        }

    }

    public final void saveRenameList(String s)
    {
        // Record 4 is slot 3, the rename list, which saveAllRecords skips.
        writeRecord(s, 4);
    }

    public final void loadSettings()
    {
        try
        {
            label0:
            for(int i = 0; i < 9; i++)
            {
                // getRecord throws when a record does not exist, as in a fresh store. The outer
                // catch then resets everything.
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(store.getRecord(i + 1));
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                String s = datainputstream.readUTF();
                bytearrayinputstream.close();
                switch(i)
                {
                case 0:
                    // This parse has no local catch, so bad text in slot 0 resets all settings.
                    // Slots 1, 4 and 7 instead keep their previous value on a parse error.
                    PlayerCanvas.encodingIndex = Byte.parseByte(s);
                    break;

                case 1:
                    try
                    {
                        app.idleTimeout = Long.parseLong(s);
                    }
                    catch(Exception ignored) { }
                    break;

                case 2:
                    // Any text other than "true" reads as false.
                    if(s.equals("true"))
                    {
                        app.menus.retryEnabled = true;
                        break;
                    }
                    app.menus.retryEnabled = false;
                    break;

                case 3:
                    // An empty list leaves FileStore's rename list unchanged.
                    if(!s.equals(""))
                        FileStore.loadRenameList(s);
                    break;

                case 4:
                    try
                    {
                        app.engine.volume = Integer.parseInt(s);
                    }
                    catch(Exception ignored) { }
                    break;

                case 5:
                    if(s.equals("true"))
                    {
                        app.engine.looping = true;
                        break;
                    }
                    app.engine.looping = false;
                    break;

                case 6:
                    PlayerCanvas.skinName = s;
                    break;

                case 7:
                    try
                    {
                        app.engine.pendingState = Integer.parseInt(s);
                    }
                    catch(Exception ignored) { }
                    break;

                case 8:
                    // For example, "default|a|b|" splits into key "default" and the list "a|b|".
                    // Text with no '|' makes substring throw, which leads to a reset.
                    int j = s.indexOf('|', 0);
                    String key = s.substring(0, j);
                    restorePlaylist(key, s.substring(j + 1));
                    // Slot 8 is the last one, so this ends the loop just as it would end anyway.
                    break label0;
                }
            }

        }
        catch(Exception exception)
        {
            // Defaults are applied first inside resetRecords, so they hold even if the store
            // cannot be rebuilt.
            resetRecords();
        }
    }

    /**
     * key is the playlist key and locations the '|'-terminated location list. A named playlist
     * that loads is used as is. For the default key, or a failed load, the listed files are added
     * one by one.
     */
    private void restorePlaylist(String key, String locations)
    {
        try
        {
            // importPlaylist is only tried for a named key.
            if(!key.equals("default") && app.menus.importPlaylist(key))
            {
                app.playlist.key = key;
                app.playlist.name = PlaylistScreen.stripExtension(key);
                return;
            }
            // For example, "a|b|" yields "a" at i=0 and "b" at i=2, and the loop ends at i=4. Any
            // text after the last '|' makes substring throw, which is caught and ends the restore.
            for(int i = 0; i < locations.length();)
            {
                String location = locations.substring(i, locations.indexOf('|', i));
                i = locations.indexOf('|', i) + 1;
                app.menus.addTrack(location);
                // Once the canvas reports suspended, the remaining locations are not added.
                if(app.isSuspended())
                    return;
            }

        }
        catch(Exception exception)
        {
        }
    }

    private void writeRecord(String s, int i)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeUTF(s);
            byte bytes[] = bytearrayoutputstream.toByteArray();
            // setRecord needs the record id to exist already. Otherwise the write fails silently,
            // which is why resetRecords first adds nine blank records.
            store.setRecord(i, bytes, 0, bytes.length);
            bytearrayoutputstream.close();
            dataoutputstream.flush();
        }
        catch(Exception exception)
        {
        }
    }

    private int addRecord(String s)
    {
        // Holds the new record id, or -1 if writing failed.
        int i;
        i = -1;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeUTF(s);
            byte bytes[] = bytearrayoutputstream.toByteArray();
            i = store.addRecord(bytes, 0, bytes.length);
            bytearrayoutputstream.close();
            dataoutputstream.flush();
        }
        catch(Exception exception)
        {
        }
        return i;
    }

    private void resetRecords()
    {
        applyDefaults();
        try
        {
            // Deleting and reopening gives an empty store, so the nine records added next take ids
            // 1 to 9.
            store.closeRecordStore();
            RecordStore.deleteRecordStore("RTCutter");
            store = RecordStore.openRecordStore("RTCutter", true);
            for(int i = 0; i < 9; i++)
            {
                addRecord("");
            }

            // Slot 3 is skipped here, so record 4 stays blank until saveRenameList writes it. On
            // load, that blank is passed over.
            saveAllRecords();
        }
        catch(Exception exception)
        {
        }
    }

    public final void closeStore()
    {
        try
        {
            // Saves every slot except the rename list before closing. Errors are ignored.
            saveAllRecords();
            store.closeRecordStore();
        }
        catch(Exception exception) { }
    }
}
