/**
 * One playlist entry. duration is in microseconds, tags holds the eight tag fields in the order
 * of MusicPlayer.readId3v2's types, and encoding is the tags' Charsets index, or -1 for none.
 * marked is the played mark that shuffle reads.
 */
public final class Track
{
    public String path;
    public String location;
    public int index;
    public boolean marked = false;
    public long duration = 0L;
    public byte tags[][] = new byte[8][];
    public int encoding = -1;
}
