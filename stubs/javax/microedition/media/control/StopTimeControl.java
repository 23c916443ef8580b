/*
 * Stand-in for MMAPI's StopTimeControl, which MicroEmulator's media API lacks: the interface as
 * MusicPlayer uses it. The player of the media stand-in (Manager) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface StopTimeControl extends Control
{
    /**
     * No stop time is set.
     */
    long RESET = Long.MAX_VALUE;

    void setStopTime(long stopTime);

    long getStopTime();
}
