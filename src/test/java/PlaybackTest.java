/*
 * Plays two generated tracks through the canvas buttons and keys, and checks state, position,
 * track index, volume and mute after each step. Helpers move the highlight onto a button, count
 * live player threads and poll the screen state. The settings lock is taken and freed at once at
 * several points, to show that a seek or resume with no player, and the started event, leave it
 * free.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class PlaybackTest extends Phone
{
    /**
     * Presses DOWN, settling after each press, until the highlight is on index, then presses FIRE.
     */
    static void button(int index) throws Exception
    {
        while(canvas.menuIndex != index)
            key(DOWN);
        key(FIRE);
    }

    /**
     * The stand-in players of this phone whose thread still runs: a player's ends once it is
     * closed.
     */
    static int players()
    {
        int n = 0;
        // Only threads whose context class loader is this run's loader are counted, so players
        // left by other isolated runs are ignored.
        for(Thread t : Thread.getAllStackTraces().keySet())
            if(t.getName().equals("FilePlayer") && t.getContextClassLoader() == Phone.class.getClassLoader())
                n++;
        return n;
    }

    static void waitForState(int state) throws Exception
    {
        waitFor("state " + state, () -> PlayerCanvas.screenState == state);
    }

    /**
     * Job 6: the buttons play, pause, resume, seek, skip and stop; LEFT/RIGHT set the volume and
     * the menu mutes.
     */
    @Test
    public void buttonsDriveThePlayer() throws Exception
    {
        put("e:/long.mp3", Audio.cbr(1500, null, null));
        put("e:/short.mp3", Audio.cbr(100, null, null));
        startPastNotice();
        canvas.engine.rewind(3000000L);
        assertTrue("a seek with no player frees the lock", GameMidlet.settings.lock(true));
        GameMidlet.settings.lock(false);
        canvas.engine.resume();
        assertTrue("a resume with no player frees the lock", GameMidlet.settings.lock(true));
        GameMidlet.settings.lock(false);
        menus.addTrack("e:/long.mp3");
        menus.addTrack("e:/short.mp3");
        button(0);
        waitForState(101);
        assertTrue("the started event frees the lock", GameMidlet.settings.lock(true));
        GameMidlet.settings.lock(false);
        Thread.sleep(600);
        assertTrue(screen(), screen().contains("00:00 / 00:36"));
        button(0);
        waitForState(102);
        long paused = canvas.engine.getPausedPosition();
        // About 600 ms of play before the pause puts the position between 500 and 2000 ms.
        assertTrue(String.valueOf(paused), paused >= 500 && paused < 2000);
        button(0);
        waitForState(101);
        button(1);
        waitFor("a 3 s step", () -> canvas.engine.getPosition() > paused + 3000);
        canvas.keyPressed(FIRE);
        waitFor("the held seek", () -> canvas.engine.getPosition() > paused + 18000);
        canvas.keyReleased(FIRE);
        button(3);
        waitFor("the next track", () -> canvas.playlist.currentIndex == 1 && PlayerCanvas.screenState == 101);
        button(4);
        waitFor("the previous track", () -> canvas.playlist.currentIndex == 0 && PlayerCanvas.screenState == 101);
        waitFor("the earlier players' end", () -> players() == 1);
        // The volume starts at 4, so RIGHT gives 5; the six LEFT presses are one more than the
        // five needed, which shows the volume stops at 0.
        key(RIGHT);
        assertEquals(5, canvas.engine.volume);
        for(int i = 0; i < 6; i++)
            key(LEFT);
        assertEquals(0, canvas.engine.volume);
        menu(52);
        assertTrue(canvas.engine.muted);
        menu(56);
        assertFalse(canvas.engine.muted);
        button(5);
        waitForState(103);
        assertEquals(0, canvas.menuIndex);
    }
}
