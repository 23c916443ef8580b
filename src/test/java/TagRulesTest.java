/*
 * Builds MP3 files with hand-made ID3 tags and checks the rows that readTags returns and the codes
 * that Charsets.detectEncoding gives. Row 9 carries the detected encoding code, which is -1 when
 * none was found.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class TagRulesTest extends Phone
{
    /**
     * Reads a tag row as ISO-8859-1 and trims it; a missing row stays null.
     */
    static String field(byte tags[][], int row) throws Exception
    {
        return tags[row] == null ? null : new String(tags[row], "ISO-8859-1").trim();
    }

    /**
     * ID3v2.2 and ID3v2.3 frames go to the rows of their types, frames over 50 bytes are
     * skipped, and a tag's encoding is the first one detected until UTF-8 or UTF-16 confirms
     * one; without ID3v2 the ID3v1 fields are read.
     */
    @Test
    public void tagReading() throws Exception
    {
        // a 61-byte frame to skip, then TT2 and TP1
        byte v22[] = new byte[10 + 91];
        // The header gives version 2.2 and size 91, then a TXX frame whose 3-byte size of 61
        // exceeds 50, so its 6+61 bytes, ending at offset 16+61, are skipped.
        System.arraycopy(new byte[] { 'I', 'D', '3', 2, 0, 0, 0, 0, 0, 91, 'T', 'X', 'X', 0, 0, 61 }, 0, v22, 0, 16);
        System.arraycopy(new byte[] { 'T', 'T', '2', 0, 0, 4, 0, 'O', 'n', 'e', 'T', 'P', '1', 0, 0, 4, 0, 'T', 'w', 'o' }, 0, v22, 16 + 61, 20);
        put("e:/v22.mp3", Audio.cbr(10, v22, null));
        // COMM is over 50 bytes, so row 5 comes back empty; TPE1 is detected as GBK first, then
        // the UTF-8 in TALB confirms code 0.
        put("e:/v23.mp3", Audio.cbr(10, Audio.id3v2("TIT2", "ascii".getBytes(), "COMM", new byte[60], "TPE1", "\u4e2d".getBytes("GBK"), "TALB", "\u4e2d".getBytes("UTF-8"), "TCON", "(17)".getBytes()), null));
        put("e:/gbk.mp3", Audio.cbr(10, Audio.id3v2("TPE1", "\u4e2d".getBytes("GBK"), "TIT2", "ascii".getBytes()), null));
        put("e:/v1.mp3", Audio.cbr(10, null, Audio.id3v1("T", "A", "B", "1999", "C", 8)));
        startPastNotice();
        byte tags[][] = canvas.engine.readTags("e:/v22.mp3", false);
        assertEquals("One", field(tags, 1));
        assertEquals("Two", field(tags, 2));
        assertEquals(-1, tags[9][0]);
        tags = canvas.engine.readTags("e:/v23.mp3", false);
        assertEquals("ascii", field(tags, 1));
        assertEquals("(17)", field(tags, 8));
        assertEquals("", field(tags, 5));
        assertEquals(0, tags[9][0]);
        assertEquals(1, canvas.engine.readTags("e:/gbk.mp3", false)[9][0]);
        tags = canvas.engine.readTags("e:/v1.mp3", false);
        assertEquals("T|A|B|1999|C|8", field(tags, 1) + "|" + field(tags, 2) + "|" + field(tags, 3) + "|" + field(tags, 4) + "|" + field(tags, 5) + "|" + field(tags, 8));
        // Row 0 holds a big-endian long, which is 248000 for this ten-frame file.
        assertEquals(248000L, java.nio.ByteBuffer.wrap(tags[0]).getLong());
        assertNull(canvas.engine.readTags("e:/missing.mp3", false));
    }

    @Test
    public void encodingDetection() throws Exception
    {
        // The byte-order marks FF FE and FE FF give codes 2 and 3.
        assertEquals(2, Charsets.detectEncoding(new byte[] { (byte) 0xff, (byte) 0xfe, 'a', 0 }));
        assertEquals(3, Charsets.detectEncoding(new byte[] { (byte) 0xfe, (byte) 0xff, 0, 'a' }));
        assertEquals(-1, Charsets.detectEncoding("plain".getBytes()));
        assertEquals(0, Charsets.detectEncoding("caf\u00e9 \u4e2d".getBytes("UTF-8")));
        assertEquals(1, Charsets.detectEncoding("\u4e2d\u6587".getBytes("GBK")));
        // A UTF-8 lead byte that is cut short, and a lone 0x80, are not valid UTF-8 and fall to
        // code 1.
        assertEquals(1, Charsets.detectEncoding(new byte[] { 'a', (byte) 0xe4, (byte) 0xb8 }));
        assertEquals(1, Charsets.detectEncoding(new byte[] { (byte) 0x80, 'a' }));
    }
}
