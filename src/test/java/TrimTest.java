/*
 * Checks the trim layout, where a paused track gets a selection that can be played and then cut
 * into an MP3 file; the result is compared byte by byte with the source's tags and frames and
 * timed by decoding it with JLayer. The cases are a CBR cut to a new name, a Xing VBR cut over an
 * existing file, a source that is gone by the time of the cut, and a direct engine cut from zero.
 * enterTrim is the shared setup that puts the source file and waits for the trim layout.
 */
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class TrimTest extends Phone
{
    /**
     * The source's tags; a cut must start with exactly these bytes and end with the 128 bytes of
     * V1.
     */
    static final byte V2[] = Audio.id3v2("TIT2", "Source".getBytes());
    static final byte V1[] = Audio.id3v1("Source", "Band", "", "2001", "", 17);

    /**
     * The cut file's length in microseconds, as JLayer decodes it to its end.
     */
    static long decodedLength(String path) throws Exception
    {
        Bitstream bitstream = new Bitstream(new FileInputStream(file(path)));
        long micros = 0;
        // Each frame's time is truncated to whole microseconds before it is added, so the sum can
        // fall a little short of the exact length.
        for(Header h; (h = bitstream.readFrame()) != null; bitstream.closeFrame())
            micros += (long) (h.ms_per_frame() * 1000);
        bitstream.close();
        return micros;
    }

    static byte[] read(String path) throws Exception
    {
        FileInputStream in = new FileInputStream(file(path));
        byte data[] = new byte[in.available()];
        in.read(data);
        in.close();
        return data;
    }

    static void enterTrim(byte source[]) throws Exception
    {
        put("e:/Music/source.mp3", source);
        startPastNotice();
        menus.addTrack("e:/Music/source.mp3");
        menu(51);
        // State 103 with the alternate layout is the paused trim screen that every trim test
        // starts from.
        waitFor("the trim layout", () -> PlayerCanvas.altLayout && PlayerCanvas.screenState == 103);
    }

    /**
     * Job 11: in the trim layout the selection is set while paused, FIRE plays it and stops at
     * its end, and menu 29 writes it to a new file of whole frames between the source's tags.
     */
    @Test
    public void selectionIsCutIntoANewFile() throws Exception
    {
        enterTrim(Audio.cbr(1250, V2, V1));
        assertTrue(screen(), screen().contains(text(12) + "\n") && screen().contains("00:00 / 00:29"));
        // Three RIGHT presses from 0 put the position at 9,000,000 microseconds, which is 3
        // seconds a press.
        for(int i = 0; i < 3; i++)
            key(RIGHT);
        assertEquals(9000000L, canvas.playPosition);
        // Plays about 0.3 seconds and pauses; the start read after LEFT is allowed anywhere from
        // 9.0 to 10.5 seconds to absorb timing on the wall clock.
        key(FIRE);
        PlaybackTest.waitForState(101);
        Thread.sleep(300);
        key(FIRE);
        PlaybackTest.waitForState(102);
        screen();
        key(LEFT);
        long start = canvas.selectionStart;
        assertTrue(String.valueOf(start), start >= 9000000L && start < 10500000L);
        key(FIRE);
        PlaybackTest.waitForState(101);
        // About 2 more seconds of playing; the accepted length of 1.9 to 3.5 seconds leaves room
        // for late key handling.
        Thread.sleep(2000);
        key(FIRE);
        PlaybackTest.waitForState(102);
        screen();
        key(RIGHT);
        long length = canvas.selectionEnd - start;
        assertTrue(String.valueOf(length), length >= 1900000L && length < 3500000L);
        // UP must bring the position back to the selection start.
        key(UP);
        assertEquals(start, canvas.playPosition);
        key(FIRE);
        PlaybackTest.waitForState(101);
        // Played from its start, the selection stops by itself at its end, back in state 103, and
        // the position returns to the start.
        waitFor("the stop at the selection's end", () -> PlayerCanvas.screenState == 103);
        assertEquals(start, canvas.playPosition);
        menu(29);
        choose("e:/");
        command(menus.submitCommand);
        // After a folder is submitted, the next screen asks for the name, titled text 37.
        assertEquals(text(37), current().getTitle());
        menus.textField.setString("ring");
        command(menus.submitCommand);
        waitFor("the cut", () -> current() == canvas);
        byte cut[] = read("e:/ring.mp3");
        assertArrayEquals(V2, Arrays.copyOf(cut, V2.length));
        assertArrayEquals(V1, Arrays.copyOfRange(cut, cut.length - 128, cut.length));
        // Every frame of this CBR source is 384 bytes, so the bytes between the tags must divide
        // exactly; for example, a 3,840-byte body is 10 frames, and each must equal
        // Audio.frame(9).
        int frames = (cut.length - V2.length - 128) / 384;
        assertEquals("whole frames", V2.length + frames * 384 + 128, cut.length);
        for(int i = 0; i < frames; i++)
            assertArrayEquals(Audio.frame(9), Arrays.copyOfRange(cut, V2.length + i * 384, V2.length + i * 384 + 384));
        // The decoded cut may differ from the selection by up to one second.
        assertEquals(length, decodedLength("e:/ring.mp3"), 1000000L);
        key(SOFT_RIGHT);
        waitFor("the normal layout", () -> !PlayerCanvas.altLayout);
    }

    /**
     * Job 11 on a Xing VBR file, over an existing file: the cut starts with the source's ID3v2
     * tag and a Xing frame counting the cut's frames, and lasts about the selection.
     */
    @Test
    public void vbrCutOverwritesAnExistingFile() throws Exception
    {
        // A placeholder file of 10 bytes makes the name taken, so choosing it asks before
        // overwriting.
        put("e:/old.mp3", new byte[10]);
        enterTrim(Audio.vbr(1000, V2, V1));
        // The selection is set directly to 6 to 12 seconds, a length of 6 seconds.
        canvas.selectionStart = 6000000L;
        canvas.selectionEnd = 12000000L;
        menu(29);
        choose("e:/");
        choose("old.mp3");
        assertEquals(text(35) + "|" + text(36), shown());
        command(menus.okCommand);
        waitFor("the cut", () -> current() == canvas);
        byte cut[] = read("e:/old.mp3");
        assertArrayEquals(V2, Arrays.copyOf(cut, V2.length));
        assertArrayEquals(V1, Arrays.copyOfRange(cut, cut.length - 128, cut.length));
        Mp3Stream reader = new Mp3Stream(new java.io.ByteArrayInputStream(cut), cut.length);
        // The first frame after the ID3v2 tag must be the Xing frame, and the total time it gives
        // must come within 0.1 second of 6 seconds.
        FrameHeader xing = reader.nextHeader();
        assertTrue(xing.isVbr());
        assertEquals(6000000L, xing.durationFor(0), 100000L);
        int pos = V2.length;
        while(pos < cut.length - 128)
        {
            assertEquals("a frame at " + pos, 0xfffb, (cut[pos] & 0xff) << 8 | (cut[pos + 1] & 0xff));
            // In this source a high nibble of 0x9 in the third header byte marks a 384-byte frame
            // and any other value a 192-byte one; every step must land on another 0xFFFB sync
            // word.
            pos += (cut[pos + 2] & 0xf0) == 0x90 ? 384 : 192;
        }
        // The walk may pass the ID3v1 tag's offset by less than one frame, because the last frame
        // is cut short.
        assertTrue("frames up to the ID3v1 tag, the last one cut where the seek table points", pos >= cut.length - 128 && pos < cut.length - 128 + 384);
        assertEquals(6000000L, decodedLength("e:/old.mp3"), 1000000L);
    }

    /**
     * Job 11: a cut whose source cannot be read shows 59.
     */
    @Test
    public void failedCutIsReported() throws Exception
    {
        enterTrim(Audio.cbr(500, V2, null));
        menu(29);
        choose("e:/");
        // The source is deleted after the folder is chosen, so the cut itself fails when it opens
        // the source, and dialog texts 62 and 59 appear.
        assertTrue(file("e:/Music/source.mp3").delete());
        command(menus.submitCommand);
        menus.textField.setString("ring");
        command(menus.submitCommand);
        waitFor("the error", () -> (text(62) + "|" + text(59)).equals(shown()));
    }

    /**
     * A CBR cut from the start begins after the first frame and ends on a frame boundary.
     */
    @Test
    public void cutFromTheStartSkipsTheFirstFrame() throws Exception
    {
        put("e:/s.mp3", Audio.cbr(100, null, null));
        startPastNotice();
        menus.addTrack("e:/s.mp3");
        canvas.currentTrack = canvas.playlist.get(0);
        // This calls the engine with no UI; currentTrack is set first for it, and join waits until
        // the cut has finished writing.
        canvas.engine.startCut("e:/s.mp3", "e:/out.mp3", 0L, 1200000L, false);
        canvas.engine.cutThread.join();
        // The source has no tags, so the output is exactly 49 frames of 384 bytes, 18,816 bytes.
        assertEquals(49 * 384, read("e:/out.mp3").length);
    }
}
