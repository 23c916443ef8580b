/**
 * Holds the playlist as a growable array of Track objects. Each track's index field is kept equal
 * to its slot, and the list tracks the current position. Adding, removing, swapping and clearing
 * all keep the canvas's listIndex in step with the current or moved entry.
 */
public final class PlaylistModel
{

    /**
     * Slots 0 to count-1 hold tracks, and tracks[k].index is k for each of them.
     */
    private Track tracks[];
    private int count;
    /**
     * Grows by 50 when full, but once capacity reaches 200 no further growth happens and add
     * refuses new tracks.
     */
    private int capacity;
    public int currentIndex;
    private PlayerCanvas app;
    public String name;
    public String key;

    /**
     * i is the starting capacity only; clear always resets capacity to 50.
     */
    public PlaylistModel(int i, PlayerCanvas playercanvas)
    {
        name = "Default playlist";
        key = "default";
        tracks = new Track[i];
        capacity = i;
        count = 0;
        currentIndex = 0;
        app = playercanvas;
    }

    /**
     * Returns 2 for null, 1 if a track with the same path exists, 0 if full at capacity 200 or
     * more, and 3 when added. For example, a full list of 150 grows to 200 and accepts the track.
     */
    public final int add(Track track)
    {
        if(track == null)
            return 2;
        for(int i = 0; i < count; i++)
            if(track.path.equals(tracks[i].path))
                return 1;

        // This is set before the capacity check, so a track rejected with 0 still has its location
        // overwritten.
        track.location = track.path;
        if(count >= capacity)
        {
            if(capacity >= 200)
                return 0;
            capacity += 50;
            Track grown[] = new Track[capacity];
            for(int j = 0; j < count; j++)
                grown[j] = tracks[j];

            grown[count] = track;
            grown[count].index = count;
            count++;
            tracks = null;
            tracks = grown;
        } else
        {
            tracks[count] = track;
            tracks[count].index = count;
            count++;
        }
        // Removing every track can leave currentIndex at -1, so the first add brings it back to 0.
        if(currentIndex < 0)
            currentIndex = 0;
        if(app.listIndex < 0)
            app.listIndex = 0;
        return 3;
    }

    public final Track get(int i)
    {
        if(count > 0 && i >= 0 && i < count)
            return tracks[i];
        else
            return null;
    }

    public final int size()
    {
        return count;
    }

    public final void clear()
    {
        if(tracks != null)
            tracks = null;
        capacity = 50;
        tracks = new Track[capacity];
        count = 0;
        currentIndex = 0;
        app.listIndex = 0;
    }

    public final void removeAt(int i)
    {
        // Shifts later tracks left and lowers their index. For example, with count 3, removing 0
        // moves old 1 to slot 0 and old 2 to slot 1, then count becomes 2.
        for(int j = i; j < count; j++)
            if(j + 1 < count)
            {
                tracks[j] = tracks[j + 1];
                tracks[j].index--;
            }

        count--;
        if(count < 0)
            count = 0;
        // If the current track was last, selection moves to the new last one. An emptied list
        // gives -1.
        if(currentIndex >= count)
            currentIndex = count - 1;
        app.listIndex = currentIndex;
    }

    public final void removeIndices(int indices[])
    {
        if(indices == null || indices.length == 0)
            return;
        // Entries of -1 or count and above are skipped. A repeated index just nulls the same slot
        // twice.
        for(int i = 0; i < indices.length; i++)
            if(indices[i] < count && indices[i] != -1)
                tracks[indices[i]] = null;

        // Packs the survivors into a new array of the same capacity and renumbers them. For
        // example, removing {0,2} from four tracks leaves old 1 and old 3 at slots 0 and 1.
        Track compacted[] = new Track[capacity];
        int j = 0;
        for(int k = 0; k < count; k++)
            if(tracks[k] != null)
            {
                compacted[j] = tracks[k];
                compacted[j].index = j;
                j++;
            }

        tracks = null;
        tracks = compacted;
        count = j;
        if(currentIndex >= count)
            currentIndex = count - 1;
        app.listIndex = currentIndex;
        return;
    }

    public final String[] getNames()
    {
        // Stays null for an empty list rather than becoming an empty array.
        String names[] = null;
        if(count > 0)
        {
            names = new String[count];
            for(int i = 0; i < count; i++)
                names[i] = FileStore.getFileName(tracks[i].location);
        }
        return names;
    }

    public final void resetSelection()
    {
        if(count > 0)
        {
            for(int i = 0; i < count; i++)
                tracks[i].marked = false;

        }
    }

    public final boolean swap(int i, int j)
    {
        // The current position follows a moved track: if current was i it becomes j, and if it was
        // j it becomes i. This is applied only when both indices are in range.
        int l = currentIndex;
        if(currentIndex == i)
            l = j;
        else if(currentIndex == j)
            l = i;
        if(i >= 0 && i < count && j >= 0 && j < count)
        {
            Track tmp = tracks[i];
            tracks[i] = tracks[j];
            tracks[j] = tmp;
            currentIndex = l;
            // The canvas highlight goes to the destination slot j, not to currentIndex.
            app.listIndex = j;
            tracks[i].index = i;
            tracks[j].index = j;
            return true;
        } else
        {
            return false;
        }
    }

    public final int[] getUnmarkedIndices()
    {
        // For example, marked flags [true, false, true] give {1}. The result is null both for an
        // empty list and when every track is marked.
        int result[] = null;
        if(count > 0)
        {
            int j = 0;
            int unmarked[] = new int[count];
            for(int i = 0; i < count; i++)
                if(!tracks[i].marked)
                {
                    unmarked[j] = i;
                    j++;
                }

            if(j == 0)
                return null;
            result = new int[j];
            for(int k = 0; k < j; k++)
                result[k] = unmarked[k];
        }
        return result;
    }
}
