import java.io.ByteArrayOutputStream;

/**
 * Small MP3 files made of real MPEG-1 layer III frames (48 kHz, mono, silent payloads), with
 * ID3v2.3 and ID3v1 tags. A 128 kbps frame is 384 bytes and lasts 24 ms.
 */
final class Audio
{
    static final int KBPS[] = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };

    static byte[] frame(int bitrateIndex)
    {
        byte f[] = new byte[144 * KBPS[bitrateIndex] * 1000 / 48000];
        f[0] = (byte) 0xff;
        f[1] = (byte) 0xfb;
        f[2] = (byte) (bitrateIndex << 4 | 1 << 2);
        f[3] = (byte) 0xc4;
        return f;
    }

    /**
     * An ID3v2.3 tag with text frames given as id, bytes pairs; each frame's text gets encoding
     * byte 0.
     */
    static byte[] id3v2(Object... frames)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for(int i = 0; i < frames.length; i += 2)
        {
            byte text[] = (byte[]) frames[i + 1];
            body.write(((String) frames[i]).getBytes(), 0, 4);
            int size = text.length + 1;
            body.write(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0 }, 0, 7);
            body.write(text, 0, text.length);
        }
        int size = body.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) }, 0, 10);
        tag.write(body.toByteArray(), 0, size);
        return tag.toByteArray();
    }

    static byte[] id3v1(String title, String artist, String album, String year, String comment, int genre)
    {
        byte tag[] = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        String fields[] = { title, artist, album, year, comment };
        int sizes[] = { 30, 30, 30, 4, 30 };
        int pos = 3;
        for(int i = 0; i < 5; i++)
        {
            byte b[] = fields[i].getBytes();
            System.arraycopy(b, 0, tag, pos, Math.min(b.length, sizes[i]));
            pos += sizes[i];
        }
        tag[127] = (byte) genre;
        return tag;
    }

    /**
     * frames frames of 128 kbps between the tags; a tag may be null.
     */
    static byte[] cbr(int frames, byte v2[], byte v1[])
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        add(out, v2);
        for(int i = 0; i < frames; i++)
            add(out, frame(9));
        add(out, v1);
        return out.toByteArray();
    }

    /**
     * A Xing frame with frame count, byte count and an even table, then frames frames that
     * alternate between 64 and 128 kbps.
     */
    static byte[] vbr(int frames, byte v2[], byte v1[])
    {
        int bytes = 0;
        for(int i = 0; i <= frames; i++)
            bytes += frame(i % 2 == 0 ? 9 : 5).length;
        byte xing[] = frame(9);
        int p = 4 + 17;
        System.arraycopy("Xing".getBytes(), 0, xing, p, 4);
        xing[p + 7] = 7;
        put(xing, p + 8, frames);
        put(xing, p + 12, bytes);
        for(int i = 0; i < 100; i++)
            xing[p + 16 + i] = (byte) (i * 256 / 100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        add(out, v2);
        add(out, xing);
        for(int i = 1; i <= frames; i++)
            add(out, frame(i % 2 == 0 ? 9 : 5));
        add(out, v1);
        return out.toByteArray();
    }

    private static void put(byte data[], int pos, int value)
    {
        for(int i = 0; i < 4; i++)
            data[pos + i] = (byte) (value >> (24 - 8 * i));
    }

    private static void add(ByteArrayOutputStream out, byte data[])
    {
        if(data != null)
            out.write(data, 0, data.length);
    }
}
