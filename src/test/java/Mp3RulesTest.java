import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The MP3 reader's rules: frame headers and lengths, the search for a header, the tags around
 * the frames, and the Xing header.
 */
public class Mp3RulesTest
{
    /**
     * A frame of the given header fields with a zero payload: version 3, 2 or 0 (MPEG-1, 2,
     * 2.5), layer 1-3.
     */
    static byte[] frame(int version, int layer, int bitrateIndex, int rateIndex, int padding, int length)
    {
        int word = 0xffe00000 | version << 19 | (4 - layer) << 17 | 1 << 16 | bitrateIndex << 12 | rateIndex << 10 | padding << 9 | 3 << 6;
        byte f[] = new byte[length];
        for(int i = 0; i < 4; i++)
            f[i] = (byte) (word >> (24 - 8 * i));
        return f;
    }

    static Mp3Stream reader(byte[]... parts) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int i = 0; i < parts.length; i++)
            out.write(parts[i]);
        return new Mp3Stream(new ByteArrayInputStream(out.toByteArray()), out.size());
    }

    @Test
    public void frameLengthsAndDurations() throws Exception
    {
        // version, layer, bitrate index, rate index, padding, frame length, microseconds
        int cases[][] = {
            { 3, 3, 9, 0, 0, 417, 26122 },
            { 3, 3, 9, 0, 1, 418, 26122 },
            { 3, 3, 9, 1, 0, 384, 24000 },
            { 3, 2, 10, 0, 0, 626, 26122 },
            { 3, 1, 14, 1, 0, 448, 8000 },
            { 3, 1, 1, 2, 1, 52, 12000 },
            { 2, 3, 8, 0, 0, 208, 26122 },
            { 2, 1, 8, 1, 0, 256, 16000 },
            { 0, 3, 1, 2, 0, 72, 72000 }
        };
        for(int i = 0; i < cases.length; i++)
        {
            int c[] = cases[i];
            FrameHeader h = reader(frame(c[0], c[1], c[2], c[3], c[4], c[5])).nextHeader();
            assertEquals("case " + i, c[5] - 4, h.payloadSize());
            assertEquals("case " + i, c[6], h.frameDuration());
        }
    }

    /**
     * Bytes before a frame, false syncs with reserved fields, and headers that do not match the
     * first frame are skipped; the end of the data gives null, a frame cut short an exception.
     */
    @Test
    public void headerSearch() throws Exception
    {
        byte good[] = frame(3, 3, 9, 1, 0, 384);
        byte reserved[] = frame(1, 3, 9, 1, 0, 4);
        byte badRate[] = frame(3, 3, 9, 3, 0, 4);
        byte otherRate[] = frame(3, 3, 9, 0, 0, 417);
        Mp3Stream r = reader(new byte[] { 0, (byte) 0xff, 0x12 }, reserved, badRate, good, otherRate, good);
        assertEquals(384 - 4, r.nextHeader().payloadSize());
        assertEquals(11, r.skipHeadCount);
        assertEquals(2, r.invalidCount);
        assertEquals(0xfffb94c0, r.nextHeader().headerWord);
        assertEquals(11 + 417, r.skipHeadCount);
        assertNull(r.nextHeader());
        assertEquals(1, r.nextFailCount);
        try
        {
            reader(good, java.util.Arrays.copyOf(good, 100)).nextHeader();
            reader(java.util.Arrays.copyOf(good, 100)).nextHeader();
            fail("a frame cut short");
        }
        catch(FrameException expected)
        {
        }
    }

    /**
     * The ID3v2 tag is kept whole and the frames start after it; the ID3v1 tag is read from
     * where the stream stands; the stream is read no further than the frame returned.
     */
    @Test
    public void tagsAroundTheFrames() throws Exception
    {
        byte v2[] = Audio.id3v2("TIT2", "Song".getBytes());
        byte v1[] = Audio.id3v1("Song", "", "", "", "", 0);
        byte data[] = Audio.cbr(3, v2, v1);
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        Mp3Stream r = new Mp3Stream(in, data.length);
        assertArrayEquals(v2, r.id3v2Tag());
        assertEquals(v2.length, r.dataStart());
        assertEquals('I', r.openStream().read());
        r.nextHeader();
        assertEquals(data.length - v2.length - 384, in.available());
        assertArrayEquals(v1, r.id3v1Tag());
        Mp3Stream plain = reader(Audio.cbr(2, null, null));
        assertNull(plain.openStream());
        assertEquals(0, plain.dataStart());
        assertNotNull(plain.nextHeader());
        assertNull(plain.id3v1Tag());
    }

    /**
     * "Xing" marks VBR and gives the duration by its frame count and a seek table; "Info" gives
     * the count but marks CBR; without either, the duration comes from the bitrate. A cut gets
     * a Xing frame counting its part.
     */
    @Test
    public void xingHeader() throws Exception
    {
        byte vbr[] = Audio.vbr(1000, null, null);
        FrameHeader xing = reader(vbr).nextHeader();
        assertTrue(xing.isVbr());
        assertEquals(1000 * 24000L, xing.durationFor(1));
        assertEquals(100, xing.seekTable().length);
        assertEquals(128, xing.seekTable()[50] & 0xff);
        byte payload[] = java.util.Arrays.copyOfRange(vbr, 4, 384);
        byte cut[] = xing.buildCutHeader(payload, 1000, 1000 + 28800);
        assertEquals(384, cut.length);
        assertEquals(0xfffb94c4, FrameHeader.readInt(cut, 0));
        assertEquals(1000 * 28800 / (501 * 384 + 500 * 192), FrameHeader.readInt(cut, 4 + 17 + 8));
        assertEquals(28800 + 384, FrameHeader.readInt(cut, 4 + 17 + 12));
        byte info[] = vbr.clone();
        System.arraycopy("Info".getBytes(), 0, info, 21, 4);
        FrameHeader cbr = reader(info).nextHeader();
        assertFalse(cbr.isVbr());
        assertEquals(1000 * 24000L, cbr.durationFor(1));
        FrameHeader plain = reader(Audio.cbr(1, null, null)).nextHeader();
        assertNull(plain.seekTable());
        assertNull(plain.buildCutHeader(new byte[380], 0, 100));
        assertEquals(2 * 24000L, plain.durationFor(768));
    }
}
