/**
 * The one lock that playback, the key handlers and the menu commands share.
 */
public final class AppSettings
{
    private boolean locked = false;

    /**
     * lock(true) takes the lock if it is free and says whether it did; lock(false) frees it.
     */
    public synchronized boolean lock(boolean take)
    {
        if(take && locked)
            return false;
        locked = take;
        return true;
    }
}
