/*
 * Stand-in for the phone's media Manager: MicroEmulator's createPlayer returns null for file
 * locators. This one opens the file through the emulator's own FileConnection, reads its MPEG
 * frames with JLayer for the duration, and returns a FilePlayer, which plays without sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if(!locator.startsWith("file://"))
            throw new MediaException("unsupported locator: " + locator);
        InputStream in = Connector.openInputStream(locator);
        double micros = 0;
        int frames = 0;
        try
        {
            Bitstream bitstream = new Bitstream(in);
            Header header;
            while((header = bitstream.readFrame()) != null)
            {
                micros += header.ms_per_frame() * 1000.0;
                frames++;
                bitstream.closeFrame();
            }
        }
        catch(Exception ex)
        {
            // a broken tail ends the count; a file with no frame at all is refused below
        }
        finally
        {
            in.close();
        }
        if(frames == 0)
            throw new MediaException("no MPEG audio frame in " + locator);
        return new FilePlayer((long) micros);
    }
}
