/*
 * Stand-in for the phone's audio player (see Manager): no sound, but the states, the media time
 * on the wall clock, volume, stop time and the listener events of an MMAPI player. Events go out
 * on the player's own thread, in order, shortly after the call that caused them has returned.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VolumeControl;

final class FilePlayer implements Player, VolumeControl, StopTimeControl, Runnable
{
    private static final long EVENT_DELAY = 100L;

    private final long duration;
    private int state = UNREALIZED;
    /**
     * Microseconds; while started, the time at clockStart (wall-clock milliseconds).
     */
    private long mediaTime = 0L;
    private long clockStart;
    private long stopTime = RESET;
    private int level = 100;
    private boolean muted = false;
    private final Vector listeners = new Vector();
    /**
     * Each pending event as its name, its data and the wall-clock time it is due.
     */
    private final Vector events = new Vector();

    FilePlayer(long duration)
    {
        this.duration = duration;
        Thread thread = new Thread(this, "FilePlayer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void realize()
    {
        checkOpen();
        if(state == UNREALIZED)
            state = REALIZED;
    }

    public synchronized void prefetch()
    {
        realize();
        if(state == REALIZED)
            state = PREFETCHED;
    }

    public synchronized void start()
    {
        prefetch();
        if(state == STARTED)
            return;
        if(mediaTime >= duration)
            mediaTime = 0L;
        clockStart = System.currentTimeMillis();
        state = STARTED;
        post("started", new Long(mediaTime));
    }

    public synchronized void stop()
    {
        checkOpen();
        if(state != STARTED)
            return;
        halt(getMediaTime());
        post("stopped", new Long(mediaTime));
    }

    public synchronized void deallocate()
    {
        checkOpen();
        stop();
        if(state == PREFETCHED)
            state = REALIZED;
    }

    public synchronized void close()
    {
        if(state == CLOSED)
            return;
        state = CLOSED;
        post("closed", null);
    }

    public synchronized long setMediaTime(long time) throws MediaException
    {
        checkOpen();
        if(state == UNREALIZED)
            throw new IllegalStateException("unrealized");
        mediaTime = Math.max(0L, Math.min(time, duration));
        clockStart = System.currentTimeMillis();
        return mediaTime;
    }

    public synchronized long getMediaTime()
    {
        if(state != STARTED)
            return mediaTime;
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - clockStart) * 1000L);
    }

    public synchronized int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getContentType()
    {
        return "audio/mpeg";
    }

    /**
     * The count is ignored, so this player always plays once; an MMAPI Player plays count times,
     * loops without end for -1 and rejects 0.
     */
    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    public Control[] getControls()
    {
        return new Control[] { this };
    }

    public Control getControl(String type)
    {
        checkOpen();
        if(type.endsWith("VolumeControl") || type.endsWith("StopTimeControl"))
            return this;
        return null;
    }

    /**
     * No volumeChanged event goes to the listeners here, whereas an MMAPI VolumeControl reports
     * each change to the listeners.
     */
    public int setLevel(int level)
    {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel()
    {
        return level;
    }

    public void setMute(boolean mute)
    {
        muted = mute;
    }

    public boolean isMuted()
    {
        return muted;
    }

    /**
     * Any time is accepted in any state; MMAPI's StopTimeControl throws IllegalStateException when
     * a stop time is set again while the player is started.
     */
    public synchronized void setStopTime(long time)
    {
        stopTime = time;
        notifyAll();
    }

    public synchronized long getStopTime()
    {
        return stopTime;
    }

    private void checkOpen()
    {
        if(state == CLOSED)
            throw new IllegalStateException("closed");
    }

    private void halt(long time)
    {
        mediaTime = time;
        state = PREFETCHED;
    }

    private void post(String event, Object data)
    {
        events.addElement(new Object[] { event, data, new Long(System.currentTimeMillis() + EVENT_DELAY) });
        notifyAll();
    }

    /**
     * Stops the player at its stop time or its end, and hands out the events that are due.
     */
    public void run()
    {
        while(true)
        {
            Object event[] = null;
            synchronized(this)
            {
                long now = System.currentTimeMillis();
                if(state == STARTED && getMediaTime() >= Math.min(stopTime, duration))
                {
                    if(stopTime < duration)
                    {
                        halt(stopTime);
                        stopTime = RESET;
                        post("stoppedAtTime", new Long(mediaTime));
                    }
                    else
                    {
                        halt(duration);
                        post("endOfMedia", new Long(mediaTime));
                    }
                }
                long wait = 0L;
                if(!events.isEmpty())
                {
                    wait = ((Long) ((Object[]) events.firstElement())[2]).longValue() - now;
                    if(wait <= 0L)
                    {
                        event = (Object[]) events.firstElement();
                        events.removeElementAt(0);
                    }
                }
                else if(state == CLOSED)
                    return;
                if(state == STARTED)
                {
                    long left = (Math.min(stopTime, duration) - getMediaTime()) / 1000L + 1L;
                    wait = wait > 0L ? Math.min(wait, left) : left;
                }
                if(event == null)
                {
                    try
                    {
                        wait(wait);
                    }
                    catch(InterruptedException ex)
                    {
                        return;
                    }
                    continue;
                }
            }
            Vector receivers = (Vector) listeners.clone();
            for(int i = 0; i < receivers.size(); i++)
                ((PlayerListener) receivers.elementAt(i)).playerUpdate(this, (String) event[0], event[1]);
        }
    }
}
