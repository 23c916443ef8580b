/*
 * Drives the play modes through the soft-key menu and checks which track playback moves to. Each
 * test fills the playlist with generated tracks, then reads the result from the engine's pending
 * state and the playlist's current index and played marks.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class PlayModeTest extends Phone
{
    /**
     * Writes count files e:/t0.mp3 upward, each with the given number of generated frames, and
     * appends each to the playlist, so track i sits at index i.
     */
    static void addTracks(int count, int frames) throws Exception
    {
        for(int i = 0; i < count; i++)
        {
            put("e:/t" + i + ".mp3", Audio.cbr(frames, null, null));
            menus.addTrack("e:/t" + i + ".mp3");
        }
    }

    /**
     * Job 7: menu 8 sets the mode; shuffle plays every track once before it stops.
     */
    @Test
    public void shufflePlaysEachTrackOnce() throws Exception
    {
        startPastNotice();
        addTracks(4, 500);
        menu(8, 28);
        assertEquals(2, canvas.engine.pendingState);
        PlaybackTest.button(0);
        PlaybackTest.waitForState(101);
        // With four tracks each index is a single digit, so indexOf on this string tells whether
        // an index was played already.
        String played = "" + canvas.playlist.currentIndex;
        for(int i = 0; i < 3; i++)
        {
            PlaybackTest.button(3);
            waitFor("another track", () -> PlayerCanvas.screenState == 101 && canvas.playlist.get(canvas.playlist.currentIndex).marked);
            assertEquals(played, -1, played.indexOf("" + canvas.playlist.currentIndex));
            played += canvas.playlist.currentIndex;
        }
        // With all four tracks played, a fourth skip stops instead of starting another.
        PlaybackTest.button(3);
        PlaybackTest.waitForState(103);
        menu(8, 55);
        assertEquals(3, canvas.engine.pendingState);
    }

    /**
     * Jobs 6 and 7: at the end of the last track, repeat all starts the first one again, and
     * play once stops.
     */
    @Test
    public void endOfTrackMovesOnByTheMode() throws Exception
    {
        startPastNotice();
        addTracks(2, 40);
        menu(8, 27);
        canvas.playlist.currentIndex = 1;
        PlaybackTest.button(0);
        waitFor("the wrap to the first track", () -> canvas.playlist.currentIndex == 0 && PlayerCanvas.screenState == 101);
        menu(8, 26);
        waitFor("the stop after the last track", () -> PlayerCanvas.screenState == 103 && canvas.playlist.currentIndex == 0);
        assertTrue(canvas.playlist.get(1).marked);
    }
}
