import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an MP3 file from its stream: the ID3v2 tag at its start, then frame by frame, and the
 * ID3v1 tag at its end. It reads the stream byte-exactly and never past the frame it returns, so
 * a caller can measure frames with available() and copy the rest straight from the same stream.
 */
public final class Mp3Stream
{
    /**
     * The file's size.
     */
    public long length;
    /**
     * Headers rejected, searches that found no header, and bytes skipped to find a header.
     */
    public int invalidCount = 0;
    public int nextFailCount = 0;
    public int skipHeadCount = 0;

    private InputStream in;
    private byte id3v2[] = null;
    /**
     * The first bytes of a file without an ID3v2 tag; the header search takes them first.
     */
    private byte pending[] = new byte[3];
    private int pendingPos = 0;
    private int pendingCount = 0;
    private FrameHeader first = null;
    private byte payload[] = null;

    /**
     * in stands at the file's first byte. An ID3v2 tag there is read and kept.
     */
    public Mp3Stream(InputStream in, long length) throws IOException
    {
        this.in = in;
        this.length = length;
        pendingCount = readFully(pending, 0, 3);
        if(pendingCount == 3 && pending[0] == 'I' && pending[1] == 'D' && pending[2] == '3')
        {
            byte head[] = new byte[10];
            System.arraycopy(pending, 0, head, 0, 3);
            pendingCount = 0;
            if(readFully(head, 3, 7) != 7)
                throw new IOException("short ID3v2 header");
            // synchsafe size without the header, plus a footer when flag 0x10 is set
            int size = (head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f);
            if((head[5] & 0x10) != 0)
                size += 10;
            id3v2 = new byte[10 + size];
            System.arraycopy(head, 0, id3v2, 0, 10);
            if(readFully(id3v2, 10, size) != size)
                throw new IOException("short ID3v2 tag");
        }
    }

    /**
     * A stream over the ID3v2 tag from its first byte, or null when there is none.
     */
    public InputStream openStream()
    {
        return id3v2 == null ? null : new ByteArrayInputStream(id3v2);
    }

    public byte[] id3v2Tag()
    {
        return id3v2;
    }

    /**
     * The last 128 bytes of the file when they start with "TAG", else null. Reads forward from
     * where the stream stands.
     */
    public byte[] id3v1Tag()
    {
        try
        {
            long skip = length - 128 - (length - in.available());
            while(skip > 0)
            {
                long skipped = in.skip(skip);
                if(skipped <= 0)
                    return null;
                skip -= skipped;
            }
            byte tag[] = new byte[128];
            if(skip < 0 || readFully(tag, 0, 128) != 128 || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
                return null;
            return tag;
        }
        catch(IOException ex)
        {
            return null;
        }
    }

    /**
     * Binds the reader to in where it now stands, and drops what was read ahead.
     */
    public void reset(InputStream in)
    {
        this.in = in;
        pendingPos = 0;
        pendingCount = 0;
    }

    public long dataStart()
    {
        return id3v2 == null ? 0 : id3v2.length;
    }

    public long dataEnd()
    {
        return length;
    }

    /**
     * Finds the next frame header and reads the whole frame. After the first frame, a header
     * must have the first one's version, layer and sample rate. Returns null when the data ends.
     */
    public FrameHeader nextHeader() throws FrameException
    {
        try
        {
            FrameHeader header = null;
            int word = 0;
            for(int have = 1; header == null; have++)
            {
                int b = pendingPos < pendingCount ? pending[pendingPos++] & 0xff : in.read();
                if(b < 0)
                {
                    nextFailCount++;
                    return null;
                }
                word = word << 8 | b;
                if(have < 4)
                    continue;
                if((word & 0xffe00000) == 0xffe00000)
                {
                    header = new FrameHeader(word);
                    if(!header.isValid() || (first != null && !first.matches(header)))
                    {
                        header = null;
                        invalidCount++;
                    }
                }
                if(header == null)
                    skipHeadCount++;
            }
            byte data[] = new byte[header.payloadSize()];
            if(readFully(data, 0, data.length) != data.length)
                throw new FrameException("frame cut short", null);
            payload = data;
            if(first == null)
            {
                header.readVbrHeader(data);
                first = header;
            }
            return header;
        }
        catch(IOException ex)
        {
            throw new FrameException("cannot read frame", ex);
        }
    }

    /**
     * The payload of the frame last read.
     */
    public byte[] frameBytes()
    {
        return payload;
    }

    /**
     * After a raw skip into the audio: the next nextHeader searches on from where the stream now
     * stands and returns the frame at the next header.
     */
    public void align()
    {
        reset(in);
    }

    /**
     * Steps past a frame that nextHeader could not read, so the search goes on after it.
     */
    public void skipBad()
    {
        reset(in);
    }

    public void close() throws IOException
    {
        in.close();
    }

    private int readFully(byte buffer[], int offset, int count) throws IOException
    {
        int done = 0;
        while(done < count)
        {
            int n = in.read(buffer, offset + done, count - done);
            if(n < 0)
                break;
            done += n;
        }
        return done;
    }
}
