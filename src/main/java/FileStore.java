/*
 * Manages device files through the optional file connection API: browsing folders, checking,
 * creating, deleting and streaming files, and renaming a track's file and its enclosing folders to
 * temporary names and back. renameFile renames the file to F_PM_ET_TR<n>.mp3, then
 * resolveRenamedPath has renameFolder walk upward renaming each folder to D_PM_ET_TR<n>, with
 * renameCount and renameSuffix carrying the result back. Each rename is kept in renamedFiles and
 * saved through the controller's settings store as '?'-separated triples, which loadRenameList
 * reads back and restoreAllFilenames undoes. init must run first, since most methods call
 * controller.suspend() on a SecurityException.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileStore {

	/**
	 * Folder shown in the browser, set by listFiles and changeDirectory; "/" means the list of
	 * file system roots, other values look like "e:/music/" with no leading slash.
	 */
	public static String currentPath;

	/**
	 * Shared with renameFolder: the number of folders renamed in the current chain and the path
	 * piece built from their new names, outermost first, such as "/D_PM_ET_TR2/D_PM_ET_TR1".
	 * resolveRenamedPath resets both before each chain.
	 */
	private static int renameCount = 0;
	private static String renameSuffix = "";

	/**
	 * Counters only grow within a run, so each try yields a new temporary name; the loops in
	 * renameFile and renameFolder skip names already taken.
	 */
	private static int fileCounter = 0;
	private static int folderCounter = 0;

	/**
	 * RenameEntry objects whose file still has temporary names; saveRenameList persists the list
	 * after each change.
	 */
	private static Vector renamedFiles = new Vector();

	/**
	 * Set by init and used for suspend() and the settings store, so init must come before other
	 * calls.
	 */
	private static PlayerCanvas controller = null;

	// system folders that must never be renamed
	private static final String[] knownFolders = { "/", "/c:/", "/e:/",
			"/c:/predefgallery/", "/c:/predefgallery/predefvideos/",
			"/c:/predefgallery/predefphotos/",
			"/c:/predefgallery/predefrecordings/",
			"/c:/predefgallery/predefmusic/",
			"/c:/predefgallery/predeftones/",
			"/c:/predefgallery/predeftones/predefringtones/",
			"/c:/predefgallery/predeftones/predefalerttones/",
			"/c:/predefgallery/predefgraphics/",
			"/c:/predefgallery/predefgraphics/predefwallpapers/",
			"/c:/predefgallery/predefgraphics/predefcliparts/",
			"/c:/predefgallery/predefgraphics/predefframes/",
			"/c:/predefgallery/predefgraphics/predefscreensavers/",
			"/c:/predefgallery/predefgraphics/predefpresencelogo/"

	};

	/**
	 * Case-insensitive exact match; the path must be in getPath() form with leading and trailing
	 * '/', as renameFolder passes it, so "/E:/" matches.
	 */
	private static boolean isKnownFolder(String s) {
		s = s.toLowerCase();
		for (int i = 0; i < knownFolders.length; i++)
			if (s.equals(knownFolders[i]))
				return true;

		return false;
	}

	public static void init(PlayerCanvas canvas) {
		currentPath = "/";
		controller = canvas;
	}

	/**
	 * Renames the folders above the file at path up to the first known folder and returns the path
	 * the file then has.
	 */
	private static String resolveRenamedPath(String path) {
		FileConnection fc = null;
		try {
			renameCount = 0;
			renameSuffix = "";

			fc = (FileConnection) Connector.open("file:///" + path);
			// For a file, getPath() gives its folder, like "/e:/music/rock/", the form
			// renameFolder and isKnownFolder expect.
			String currentPath = fc.getPath();
			fc.close();
			renameFolder(currentPath);
		} catch (SecurityException se) {
			controller.suspend();
		} catch (Exception e) {
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}
		}

		String fileName = getFileName(path);
		// Example: "e:/music/rock/F_PM_ET_TR1.mp3" with rock and music renamed gives renameCount 2
		// and suffix "/D_PM_ET_TR2/D_PM_ET_TR1"; x steps back from the '/' before the file to the
		// one after "e:", so the result is "e:/D_PM_ET_TR2/D_PM_ET_TR1/F_PM_ET_TR1.mp3".
		int x = path.lastIndexOf('/');
		for (int i = 0; i < renameCount; i++)
			x = path.lastIndexOf('/', x - 1);

		String x1 = path.substring(0, x);
		String renamedPath = x1 + renameSuffix + '/' + fileName;
		return renamedPath;
	}

	/**
	 * Renames the folder at path, given with leading and trailing '/', to a free temporary name,
	 * then recurses into its parent, stopping at a known folder or on any failure; the chain ends
	 * at the latest at "/", which is known.
	 */
	private static void renameFolder(String path) {
		if (isKnownFolder(path)) {
			return;
		}

		folderCounter += 1;
		String tempName = new StringBuffer().append("D_PM_ET_TR")
				.append(folderCounter).toString();
		// the parent of path; for example, "/e:/music/rock/" gives "/e:/music/".
		String parent = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);

		// Probes up to 20 names in parent: a taken or unreadable name (0 or 3) bumps the counter,
		// a free one (1) ends the search, and a security error (2) stops the whole chain. After 20
		// tries the last name probed is used.
		int location = 0;
		int i = 0;
		while (i < 20) {
			location = checkLocation("file://" + parent + tempName);

			if (location == 0 || location == 3) {
				folderCounter += 1;
				tempName = new StringBuffer().append("D_PM_ET_TR")
						.append(folderCounter).toString();
				i += 1;
			} else if (location == 2) {
				return;
			} else {
				break;
			}
		}

		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file://" + path);

			if (!fc.canWrite()) {
				fc.setWritable(true);
			}

			fc.rename(tempName);

			// Each rename prepends its name, so the suffix lists folders outermost first, in path
			// order.
			renameCount += 1;
			renameSuffix = new StringBuffer().append("/").append(tempName).append(renameSuffix)
					.toString();
			// Goes on with the parent: the emulator's getPath() after a rename is not it.
			fc.close();
			renameFolder(parent);
		} catch (SecurityException SE) {
			controller.suspend();
		} catch (Exception e) {
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}
		}
	}

	/**
	 * Writes each entry as currentPath?originalPath?folderCount? in list order, skipping null
	 * entries; an empty list saves an empty string.
	 */
	private static void saveRenameList() {

		String saveStr = "";
		RenameEntry re;
		int size = renamedFiles.size();

		for (int i = 0; i < size; i++) {
			re = (RenameEntry) renamedFiles.elementAt(i);
			if (re != null)
				saveStr = new StringBuffer().append(saveStr).append(re.currentPath)
						.append("?").append(re.originalPath).append("?")
						.append(re.folderCount).append("?").toString();

		}

		controller.settingsStore.saveRenameList(saveStr);
	}

	/**
	 * Parses the triples saveRenameList writes, appends them to renamedFiles, then tries at once
	 * to restore every listed file. An empty string adds nothing.
	 */
	public static void loadRenameList(String saveStr) {
		int s = 0;
		int e = 0;
		RenameEntry re;

		while (s < saveStr.length()) {
			re = new RenameEntry();

			e = saveStr.indexOf("?", s);
			re.currentPath = saveStr.substring(s, e);
			s = e + 1;

			e = saveStr.indexOf("?", s);
			re.originalPath = saveStr.substring(s, e);
			s = e + 1;

			e = saveStr.indexOf("?", s);
			re.folderCount = Integer.parseInt(saveStr.substring(s, e));
			s = e + 1;

			renamedFiles.addElement(re);
		}

		restoreAllFilenames();

	}

	/**
	 * Renames the file at re.currentPath to a free F_PM_ET_TR<n>.mp3 name in its folder, then its
	 * folders, records re and saves the list. Returns the new path, or null on failure; the new
	 * name always ends in .mp3 whatever the old extension.
	 */
	public static String renameFile(RenameEntry re) {
		FileConnection fc = null;

		String origPath = re.currentPath;

		fileCounter += 1;
		String tempName = new StringBuffer().append("F_PM_ET_TR")
				.append(fileCounter).toString();

		// The folder part, e.g. "e:/music/rock/" for "e:/music/rock/x.mp3".
		String parent = origPath.substring(0, origPath.lastIndexOf('/',
				origPath.length() - 2) + 1);

		int location = 0;
		int i = 0;
		while (i < 20) {
			location = checkLocation("file:///" + parent + tempName
					+ ".mp3");

			if (location == 0 || location == 3) {
				fileCounter += 1;
				tempName = new StringBuffer().append("F_PM_ET_TR")
						.append(fileCounter).toString();
				i += 1;
			} else if (location == 2) {
				return null;
			} else {
				break;
			}
		}

		try {
			fc = (FileConnection) Connector.open("file:///" + origPath);

			String dirPath = fc.getPath().substring(1, fc.getPath().length());
			String tempPath = dirPath + tempName + ".mp3";

			if (!fc.canWrite()) {
				fc.setWritable(true);
			}

			fc.rename(tempName + ".mp3");
			fc.close();

			String renamedPath = resolveRenamedPath(tempPath);
			re.currentPath = renamedPath;
			// The number of renamed folders tells restoreFolders how many to give back their
			// names.
			re.folderCount = renameCount;

			renamedFiles.addElement(re);
			// Saved right away so loadRenameList can later undo this rename from the settings.
			saveRenameList();

			return renamedPath;
		} catch (SecurityException SE) {
			controller.suspend();
		} catch (Exception e) {
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}
		}
		return null;
	}

	/**
	 * Renames the track's file and folders to playable names. Returns the new path, or null.
	 */
	public static String resolveName(Track track) {
		// originalPath stays fixed as the restore target; renameFile replaces currentPath.
		RenameEntry re = new RenameEntry();
		re.currentPath = track.path;
		re.originalPath = track.path;
		return renameFile(re);
	}

	/**
	 * Renames the num innermost folders of src back to the matching names in dst, innermost first
	 * so the outer part of src stays valid. Example: src "e:/A/B/x.mp3", dst
	 * "e:/music/rock/x.mp3", num 2 renames B to rock, then A to music. A folder that already has
	 * its name is passed over. A failed step leaves the positions unchanged, so the next pass
	 * retries the same folder. Returns the path the file then stands at, dst once every folder
	 * has its name back.
	 */
	private static String restoreFolders(String src, String dst, int num) {

		// pos1 and pos2 mark the '/' ending the folder handled in each path, starting at the one
		// before the file name.
		int pos1 = src.lastIndexOf('/');
		int pos2 = dst.lastIndexOf('/');
		for (int i = 0; i < num; i++) {
			FileConnection fc = null;
			try {
				int pos3 = dst.lastIndexOf('/', pos2 - 1);

				// a folder's URL ends with '/'
				fc = (FileConnection) Connector
						.open("file:///" + src.substring(0, pos1 + 1));

				if (!fc.canWrite()) {
					fc.setWritable(true);
				}

				// The src folder name lies between the '/' before pos1 and pos1, e.g.
				// "D_PM_ET_TR1" compared with "rock".
				if (!src.substring(src.lastIndexOf('/', pos1 - 1) + 1, pos1).equals(dst.substring(pos3 + 1, pos2)))
					fc.rename(dst.substring(pos3 + 1, pos2));
				fc.close();

				pos2 = pos3;
				// Both positions move one folder outward only after a successful step.
				pos1 = src.lastIndexOf('/', pos1 - 1);
			} catch (SecurityException SE) {
				controller.suspend();
				// continue still counts this step in i, with positions unchanged.
				continue;
			} catch (Exception e) {
				if (fc != null)
					try {
						fc.close();
					} catch (Exception e2) {
					}
			}
		}
		// Clears the count shared with renameFolder.
		renameCount = 0;
		// Joins the part of src not yet restored with the restored tail of dst, e.g. "e:" +
		// "/music/rock/x.mp3"; dst's tail also brings back the original file name.
		return src.substring(0, pos1) + dst.substring(pos2);
	}

	/**
	 * Undoes each listed rename, dropping restored or null entries and keeping failures for a
	 * later pass, then saves what is left. Does nothing on an empty list; an exception ends the
	 * pass without saving.
	 */
	public static void restoreAllFilenames() {
		try {

			if (renamedFiles.size() <= 0) {
				return;
			}

			controller.engine.stopPlayback();
			controller.engine.lastSongName = "";

			// i only advances past kept entries; a removal shifts the next entry into slot i.
			for (int i = 0; i < renamedFiles.size();) {
				RenameEntry re = (RenameEntry) renamedFiles.elementAt(i);

				if (re != null) {
					if (restoreFilename(re)) {
						re.currentPath = re.originalPath;

						renamedFiles.removeElementAt(i);
					} else {
						i++;
					}
				} else {
					renamedFiles.removeElementAt(i);
				}
				if (renamedFiles.size() <= 0) {
					break;
				}
			}

			saveRenameList();

		} catch (Exception e) {
		}

	}

	/**
	 * Gives the file at re.currentPath and its folders their original names back, and sets
	 * re.currentPath to where the file then stands. Returns true when all have their names back,
	 * and also when nothing exists at re.currentPath, so such entries are dropped. Returns false
	 * when origPath has no '/', an exception occurs or a folder keeps its temporary name, so the
	 * entry is kept and a later pass goes on from where the file stands.
	 */
	private static boolean restoreFilename(RenameEntry re) {
		String origPath = re.originalPath;
		String newPath = re.currentPath;
		FileConnection fc = null;

		boolean success = false;
		try {
			int pos1 = origPath.lastIndexOf('/');

			if (pos1 != -1) {
				String name = origPath.substring(pos1 + 1, origPath.length());

				fc = (FileConnection) Connector
						.open("file:///" + newPath);

				success = true;
				if (fc.exists()) {
					if (!fc.canWrite()) {
						fc.setWritable(true);
					}
					// Skipped when the file already has its name, as on a retry after a folder
					// step failed.
					if (!name.equals(getFileName(newPath)))
						fc.rename(name);

					re.currentPath = restoreFolders(newPath, origPath, re.folderCount);
					success = re.currentPath.equals(origPath);
				}
				fc.close();
			}
		} catch (SecurityException SE) {
			controller.suspend();
		} catch (Exception e) {
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}
		}
		return success;
	}

	/**
	 * Returns the entries of dir, or of the roots when dir is "/" or cannot be listed, and sets
	 * currentPath to the folder actually listed. With fileExt, only files with that extension,
	 * compared case-insensitively, are kept, plus folders when showParentDir is set.
	 */
	static Vector listFiles(String dir, String fileExt,
			boolean showParentDir) {
		FileConnection fc = null;
		Vector dirList = null;

		try {
			Enumeration entries;
			if ("/".equals(dir)) {
				entries = FileSystemRegistry.listRoots();

			} else {
				try {
					fc = (FileConnection) Connector.open("file:///"
							+ dir);
					// The true flag includes hidden entries; folder names end with '/'.
					entries = fc.list("*", true);
					fc.close();
				} catch (SecurityException se) {
					controller.suspend();
					if (fc != null)
						try {
							fc.close();
						} catch (Exception e2) {
						}
					// The listing falls back to the roots, and currentPath becomes "/".
					dir = "/";
					entries = FileSystemRegistry.listRoots();

				} catch (Exception e) {
					if (fc != null)
						try {
							fc.close();
						} catch (Exception e2) {
						}
					dir = "/";
					entries = FileSystemRegistry.listRoots();
				}
			}

			dirList = new Vector();

			if (showParentDir) {
				dirList.addElement("..");
			}

			while (entries.hasMoreElements()) {
				String name = (String) entries.nextElement();
				if (fileExt == null) {
					dirList.addElement(name);
				} else {
					fileExt = fileExt.toUpperCase();
					// Without showParentDir, folders fall to the extension test, so root names
					// such as "e:/", having no '.', are dropped.
					if (showParentDir && name.charAt(name.length() - 1) == '/') {
						dirList.addElement(name);
					} else {

						int pos = name.lastIndexOf('.');
						if (pos != -1) {
							String ext = name.substring(pos + 1);
							ext = ext.toUpperCase();
								if (ext.equals(fileExt))
									dirList.addElement(name);
						}

					}
				}
			}

			currentPath = dir;
		} catch (SecurityException se) {
			controller.suspend();
		}

		return dirList;
	}

	/**
	 * At the root, ".." is ignored and a root name like "e:/" becomes the path; elsewhere ".."
	 * cuts the last folder, "e:/music/" giving "e:/" and "e:/" giving "/"; any other name,
	 * expected to end with '/', is appended.
	 */
	static void changeDirectory(String name) {
		if (currentPath.equals("/")) {
			if (name.equals(".."))
				return;

			currentPath = name;
		} else if (name.equals("..")) {
			int lastSlashPos = currentPath.lastIndexOf('/',
					currentPath.length() - 2);
			if (lastSlashPos == -1) {
				currentPath = "/";
			} else
				currentPath = currentPath.substring(0, lastSlashPos + 1);
		} else {
			currentPath = new StringBuffer().append(currentPath).append(name).toString();
		}
	}

	/**
	 * Returns null after a SecurityException; other failures propagate to the caller.
	 */
	public static InputStream openInputStream(String path) throws Exception,
			Error {
		InputStream in = null;

		try {
			in = Connector.openInputStream("file:///" + path);
		} catch (SecurityException se) {
			controller.suspend();
		}
		return in;
	}

	/**
	 * Returns -1 for "..", the parent entry from listFiles, for a missing path or on failure.
	 */
	public static long fileSize(String path) {
		FileConnection fc = null;
		long l = -1;
		try {
			if (path.equals(".."))
				return -1;

			fc = (FileConnection) Connector.open("file:///" + path);

			if (fc == null)
				return -1;

			if (!fc.exists()) {
				fc.close();
				return -1;
			}

			l = fc.fileSize();
			fc.close();
		} catch (SecurityException se) {
			controller.suspend();
		} catch (Exception e) {
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}
			return -1;
		}
		return l;
	}

	public static String getFileName(String path) {
		if (path == null)
			return null;

		String fileName;
		int lastSlashPos = path.lastIndexOf('/');
		if (lastSlashPos == -1)
			fileName = path;
		else
			fileName = path.substring(lastSlashPos + 1, path.length());

		return fileName;
	}

	/**
	 * False for "..", a missing path or any failure.
	 */
	public static boolean exists(String path) {
		FileConnection fc = null;
		try {
			if (path.equals(".."))
				return false;

			fc = (FileConnection) Connector.open("file:///" + path);
			if (fc == null) {
				return false;
			} else {
				boolean flag = fc.exists();
				fc.close();
				return flag;
			}
		} catch (SecurityException se) {
			controller.suspend();
		} catch (Exception e) {
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}
		}
		return false;
	}

	// 0 = exists, 1 = free, 2 = security error, 3 = other error
	private static int checkLocation(String uri) {
		int status = 0;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(uri);

			if (fc.exists())
				status = 0;
			else
				status = 1;

			fc.close();
		} catch (SecurityException se) {
			// Callers stop their name search on 2, as suspend() has already been called.
			status = 2;
			controller.suspend();
		} catch (Exception e) {
			status = 3;
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}
		}
		return status;
	}

	public static void delete(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open("file:///" + path);
			fc.delete();
			fc.close();
		} catch (SecurityException se) {
			controller.suspend();
		} catch (Exception e) {
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}
		}
	}

	/**
	 * Returns false when path resolves to the root, when it exists and overwrite is false, or on
	 * failure. With overwrite the old entry is deleted and a new connection opened, since a closed
	 * connection cannot be used for mkdir or create.
	 */
	public static boolean createFile(String path, boolean isDir,
			boolean overwrite) {
		boolean success = true;
		FileConnection fc = null;

		try {

			fc = (FileConnection) Connector.open("file:///" + path);

			String tmp = fc.getPath();
			if (tmp.equals("/")) {
				fc.close();
				return false;
			}

			if (fc.exists()) {
				if (!overwrite) {
					fc.close();
					return false;
				}

				fc.delete();
				fc.close();
				fc = (FileConnection) Connector.open("file:///" + path);
			}

			if (isDir)
				fc.mkdir();
			else
				fc.create();

			fc.close();

			success = true;
		} catch (SecurityException se) {
			controller.suspend();
			success = false;
		} catch (Exception e) {
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}

			success = false;
		}
		return success;
	}

	/**
	 * Opens a stream only on an existing file, else returns null; the Generic Connection Framework
	 * keeps the connection open until the returned stream is closed.
	 */
	public static OutputStream openOutputStream(String path) {
		OutputStream out = null;
		FileConnection fc = null;
		try {

			fc = (FileConnection) Connector.open("file:///" + path);

			if (!fc.exists()) {
				fc.close();
				return null;
			}

			out = fc.openOutputStream();
			fc.close();
		} catch (SecurityException se) {
			controller.suspend();
		} catch (Exception e) {
			if (fc != null)
				try {
					fc.close();
				} catch (Exception e2) {
				}
		}
		return out;
	}

}
