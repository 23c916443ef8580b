/**
 * One MPEG audio frame header (MPEG-1, 2 and 2.5; layers I, II and III), with the Xing or VBRI
 * header that the payload of a stream's first frame may carry.
 */
public final class FrameHeader
{
    /**
     * Kilobits per second by [MPEG-1 ? 0 : 1][layer - 1][bitrate index].
     */
    private static final int BITRATES[][][] = {
        {
            { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
            { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }
        }, {
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 }
        }
    };

    /**
     * MPEG-1 sample rates; MPEG-2 halves them and MPEG-2.5 quarters them.
     */
    private static final int SAMPLE_RATES[] = { 44100, 48000, 32000 };

    /**
     * The 4 header bytes as a big-endian int.
     */
    public int headerWord;
    /**
     * 3 for MPEG-1, 2 for MPEG-2 and 0 for MPEG-2.5, as the header's version bits give them.
     */
    int version;
    int layer;
    int bitrate;
    int sampleRate;
    int padding;
    int channels;
    boolean crc;

    private int xingFlags = 0;
    private boolean xingVbr = false;
    private boolean vbri = false;
    private int frames = -1;
    private int bytes = -1;
    private byte toc[] = null;
    private int xingOffset = -1;

    /**
     * Reads the fields of a header word whose sync bits are set. isValid tells whether they make
     * a frame.
     */
    FrameHeader(int word)
    {
        headerWord = word;
        version = (word >> 19) & 3;
        layer = 4 - ((word >> 17) & 3);
        crc = ((word >> 16) & 1) == 0;
        int bitrateIndex = (word >> 12) & 15;
        int rateIndex = (word >> 10) & 3;
        padding = (word >> 9) & 1;
        channels = ((word >> 6) & 3) == 3 ? 1 : 2;
        if(version != 1 && layer != 4 && bitrateIndex != 0 && bitrateIndex != 15 && rateIndex != 3)
        {
            bitrate = BITRATES[version == 3 ? 0 : 1][layer - 1][bitrateIndex] * 1000;
            sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        }
    }

    boolean isValid()
    {
        return (headerWord & 0xffe00000) == 0xffe00000 && bitrate > 0;
    }

    /**
     * Whether a later header has the version, layer and sample rate of this first one.
     */
    boolean matches(FrameHeader next)
    {
        return next.version == version && next.layer == layer && next.sampleRate == sampleRate;
    }

    /**
     * The frame's length less its 4 header bytes.
     */
    public int payloadSize()
    {
        int length;
        if(layer == 1)
            length = (12 * bitrate / sampleRate + padding) * 4;
        else if(layer == 3 && version != 3)
            length = 72 * bitrate / sampleRate + padding;
        else
            length = 144 * bitrate / sampleRate + padding;
        return length - 4;
    }

    private int samplesPerFrame()
    {
        if(layer == 1)
            return 384;
        if(layer == 3 && version != 3)
            return 576;
        return 1152;
    }

    /**
     * One frame's duration in microseconds.
     */
    public long frameDuration()
    {
        return samplesPerFrame() * 1000000L / sampleRate;
    }

    /**
     * The stream's duration in microseconds: from the Xing or VBRI frame count when there is one,
     * else from the bitrate and the data length.
     */
    public long durationFor(int dataLength)
    {
        if(frames > 0)
            return frames * (long) samplesPerFrame() * 1000000L / sampleRate;
        return dataLength * 8000000L / bitrate;
    }

    /**
     * Whether this first frame carries a VBR header: "Xing" or VBRI ("Info" marks CBR).
     */
    public boolean isVbr()
    {
        return xingVbr || vbri;
    }

    /**
     * The Xing header's 100-entry table of contents, or null.
     */
    public byte[] seekTable()
    {
        return toc;
    }

    /**
     * Finds a Xing ("Xing" or "Info") header after the side information of a layer III frame, or
     * a VBRI header 32 bytes into the payload, and reads its frame count, byte count and table.
     */
    void readVbrHeader(byte payload[])
    {
        int offset = (version == 3 ? (channels == 1 ? 17 : 32) : (channels == 1 ? 9 : 17)) + (crc ? 2 : 0);
        if(layer == 3 && (startsWith(payload, offset, "Xing") || startsWith(payload, offset, "Info")))
        {
            xingOffset = offset;
            xingVbr = payload[offset] == 'X';
            xingFlags = readInt(payload, offset + 4);
            int pos = offset + 8;
            if((xingFlags & 1) != 0)
            {
                frames = readInt(payload, pos);
                pos += 4;
            }
            if((xingFlags & 2) != 0)
            {
                bytes = readInt(payload, pos);
                pos += 4;
            }
            if((xingFlags & 4) != 0 && pos + 100 <= payload.length)
            {
                toc = new byte[100];
                System.arraycopy(payload, pos, toc, 0, 100);
            }
        }
        else if(layer == 3 && startsWith(payload, 32, "VBRI"))
        {
            vbri = true;
            frames = readInt(payload, 46);
        }
    }

    /**
     * The first frame rebuilt for a cut of the bytes startByte to endByte: the 4 header bytes
     * and the payload, with the Xing frame and byte counts set for the cut and an even table of
     * contents. Null when there is no Xing header.
     */
    public byte[] buildCutHeader(byte payload[], long startByte, long endByte)
    {
        if(xingOffset < 0)
            return null;
        int size = payloadSize();
        byte out[] = new byte[size + 4];
        writeInt(out, 0, headerWord);
        System.arraycopy(payload, 0, out, 4, size);
        long cutBytes = endByte - startByte;
        int pos = 4 + xingOffset + 8;
        if((xingFlags & 1) != 0)
        {
            long cutFrames = bytes > 0 ? frames * cutBytes / bytes : cutBytes / (size + 4);
            writeInt(out, pos, (int) cutFrames);
            pos += 4;
        }
        if((xingFlags & 2) != 0)
        {
            writeInt(out, pos, (int) (cutBytes + size + 4));
            pos += 4;
        }
        if(toc != null)
            for(int i = 0; i < 100; i++)
                out[pos + i] = (byte) (i * 256 / 100);
        return out;
    }

    private static boolean startsWith(byte data[], int offset, String tag)
    {
        if(offset + 8 > data.length)
            return false;
        for(int i = 0; i < 4; i++)
            if(data[offset + i] != tag.charAt(i))
                return false;
        return true;
    }

    static int readInt(byte data[], int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
    }

    private static void writeInt(byte data[], int offset, int value)
    {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }
}
