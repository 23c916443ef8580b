/**
 * A file renamed to a playable name: its current path, its original path, and how many of its
 * parent folders were renamed with it.
 */
public final class RenameEntry {

	public String currentPath;
	public String originalPath;
	public int folderCount;
}
