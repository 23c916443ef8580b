/*
 * Tests how the player handles interruptions. The first test feeds device events straight to the
 * engine's playerUpdate with a null player. It checks that screen state 52 and the notice box
 * block keys and commands, and that the settings lock cannot be taken until "deviceAvailable"
 * arrives. The second test calls suspend directly and expects notice 75/105, whose OK ends the
 * MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(Isolated.class)
public class InterruptTest extends Phone
{
    /**
     * Job 18: "deviceUnavailable" blocks every key and command and shows the notice box until
     * "deviceAvailable" gives the player back.
     */
    @Test
    public void incomingEventBlocksUntilAvailable() throws Exception
    {
        put("e:/a.mp3", Audio.cbr(1500, null, null));
        startPastNotice();
        menus.addTrack("e:/a.mp3");
        PlaybackTest.button(0);
        PlaybackTest.waitForState(101);
        canvas.engine.playerUpdate(null, "deviceUnavailable", null);
        assertEquals(52, PlayerCanvas.screenState);
        assertTrue(screen(), screen().contains("Note:\nAll operations are blocked\n"));
        key(SOFT_LEFT);
        assertSame(canvas, current());
        // While the player is blocked, lock(true) returns false.
        assertFalse(GameMidlet.settings.lock(true));
        canvas.engine.playerUpdate(null, "deviceAvailable", null);
        PlaybackTest.waitForState(103);
        assertFalse(screen().contains("Note:"));
        // The lock is released at once, so the menu can open on the next line.
        assertTrue(GameMidlet.settings.lock(true));
        GameMidlet.settings.lock(false);
        menu(43);
        assertEquals(text(43), current().getTitle());
        GameMidlet.settings.lock(true);
        // The error event is sent on a daemon thread and joined for two seconds, so a hang fails
        // the assertion instead of stalling the test.
        Thread error = new Thread(() -> canvas.engine.playerUpdate(null, "error", null));
        error.setDaemon(true);
        error.start();
        error.join(2000);
        assertFalse("an error while a start waits for its started event", error.isAlive());
        assertEquals(52, PlayerCanvas.screenState);
    }

    /**
     * Job 18: a refused file access suspends the program behind notice 75/105, whose OK ends it.
     */
    @Test
    public void refusedStorageEndsTheProgram() throws Exception
    {
        startPastNotice();
        canvas.suspend();
        waitFor("the notice", () -> (text(75) + "|" + text(105)).equals(shown()));
        menus.commandAction(menus.okCommand, current());
        waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
