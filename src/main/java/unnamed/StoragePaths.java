/*
 * Chooses and caches the storage folders an app uses on a JSR-75 file system: a root folder
 * (preferably a music folder), its drive prefix, and data, database, cache and pcmp folders based
 * on it. resolveRoot runs the search and caches its result. It tries a music subfolder on the
 * largest root drive when the device music folder sits at the top level, then a configured memory
 * card, then a configured music path, and then the last root that is not a configured alias.
 * Results live in static fields shared by all getters. Each getter reaches resolveRoot itself, so
 * callers need no set-up call. Folders are probed and created through FileConnection, and a
 * successful free-space reading is reused for five seconds.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class StoragePaths {
	/**
	 * Prefix of s_root up to and including its first '/', such as "E:/" for "E:/Music/", or ""
	 * with the fallback root "/"; resolveRoot repeats the search while this or s_root is null.
	 */
	private static String s_drive;
	private static String s_root;
	/**
	 * s_dbDir, s_cacheDir and s_pcmpDir are set only after their folder is found or created, so a
	 * failed call leaves them null and the next getter call tries again.
	 */
	private static String s_dbDir;
	private static String s_baseDir;
	private static String s_cacheDir;
	private static String s_pcmpDir;
	/**
	 * Last successful availableSize reading and the currentTimeMillis value when it was taken;
	 * both start at -1, so the first getFreeSpace call always reads the file system.
	 */
	private static long s_freeSpace;
	private static long s_freeSpaceTime;
	/**
	 * Set by findLargestDrive and never cleared in this class; getDataRoot and getPcmpDir read it
	 * to choose the SDOthers data root and the pcmp fallback.
	 */
	private static boolean s_sdMusicFound;

	static {
	    s_freeSpace = -1;
	    s_freeSpaceTime = -1;
	}	

	private StoragePaths() {
	}

        /**
         * Returns the cached root once both s_root and s_drive are set. Otherwise it runs
         * findRootFolder and keeps the result if Utils.isNonEmpty accepts it and either
         * s_sdMusicFound is set or the folder exists or can be created. Failing that, it falls
         * back to root "/" and drive "".
         */
        public static synchronized String resolveRoot() {
           new StringBuffer().append("going to determine root (current s_root= ").append(s_root ).append(" current s_drive= ").append(s_drive ).append(")").toString();
            if (s_drive != null && s_root != null) {
                return s_root;
            }
            s_root = findRootFolder();
	    if (!Utils.isNonEmpty(s_root)) {
                s_root = "/";
                s_drive = "";
            }
            else {
		// s_sdMusicFound is read only after findRootFolder because findLargestDrive may set it
		// during the search; when set, the folder is kept without being created. Example: root
		// "E:/Music/" gives drive "E:/".
		if (s_sdMusicFound || createDirectories(s_root, false)) {
                    s_drive = trimToRoot(s_root);
		} else {
                    s_root = "/";
                    s_drive = "";
                }
            }

            new StringBuffer().append(" determined : drive = ").append(s_drive).toString();
            new StringBuffer().append(" determined : root = ").append(s_root).toString();
            return s_root;
        }

        /**
         * Tries sources in order and stops at the first that yields a path. First comes the
         * largest drive, or a music subfolder on it, when isMusicInRoot holds. Then come the
         * configured memory card, the configured music path used as is, and the last non-alias
         * root. The memory card and non-alias roots go through resolveMusicDir, which never
         * returns null, so null comes back only when findNonAliasRoot gives null.
         */
        private static synchronized String findRootFolder() {
            String root = null;
            if (isMusicInRoot()) {
                root = findLargestDrive();
                String musicDir = findMusicSubdir(root);
                if (musicDir != null) {
                    new StringBuffer().append(" found music folder on drive: ").append(musicDir).toString();
                    root = musicDir;
                }
            }
            new StringBuffer().append(" root ").append(root).toString();
            if (root == null) {
                String specificDir;
                if ((specificDir = findMemoryCardPath()) != null) {
                    new StringBuffer().append(" have a memory card : ").append(specificDir).toString();
                    root = resolveMusicDir(specificDir);
                }
                else if ((specificDir = getMusicPathProp()) != null) {
                    new StringBuffer().append("have the music path prop: ").append(specificDir).toString();
                    root = specificDir;
                }
                else if ((specificDir = findNonAliasRoot()) == null) {
                    return null;
                }
                else {
                    new StringBuffer().append(" trying to find the specified dir in : ").append(specificDir).toString();
                    root = resolveMusicDir(specificDir);
                }
            }
            new StringBuffer().append(" root Taken").append(root).toString();
            return root;
        }

        private static boolean isMusicInRoot() {
            String musicPath = System.getProperty("fileconn.dir.music");
            if (musicPath == null) {
                musicPath = findMusicSubdir("");
                if (musicPath != null) {
                    musicPath = FileUtils.toFileUrl(musicPath);
                }
            }
            if (musicPath == null) {
                return false;
            }
            new StringBuffer().append("Music path: ").append(musicPath).toString();
            String musicParent = parentPath(musicPath);
	    String root = FileUtils.toFileUrl("/");
            new StringBuffer().append("Music parent: ").append(musicParent).toString();
            new StringBuffer().append("root path: ").append(root).toString();
            boolean res = root.equals(musicParent) || "".equals(musicParent);
            new StringBuffer().append("is in root: ").append(res).toString();
            return res;
        }

	/**
	 * Scans every root from FileSystemRegistry and keeps the directory root with the most
	 * available space, with ties going to the later root. A root whose name contains Music or
	 * Sounds is opened a second time to learn whether it is a directory. It is remembered as
	 * rootMusic even when it is not, and then replaces the result if its space is at least the
	 * best directory's. Returns null with three or fewer roots, or when any root fails to open or
	 * report its size.
	 */
	private static String findLargestDrive() {
            String root = null;
            try {
		String rootMusic = null;
		long spaceAvailable = -1;
		long rootmusicAvailable = -1;
                long max = -1;
                int count = 0;
                Enumeration en = FileSystemRegistry.listRoots();
		while (en.hasMoreElements()) {
                    String dir = (String) en.nextElement();
                    FileConnection connector = (FileConnection) Connector.open(FileUtils.toFileUrl(dir));
		    try {
		    spaceAvailable = connector.availableSize();
		    new StringBuffer().append(" dir list: ").append(dir).append(" ").append(" available size: ").append(spaceAvailable).toString();
		    // Only roots at least as large as the best directory so far are examined, so rootMusic
		    // is the last music-named root that reached this point.
		    if (spaceAvailable >= max) {
                        boolean isDir = true;
                        if (isMusicFolderName(dir)) {
			    FileConnection dirConnector = null;
			    try {
                                new StringBuffer().append(" going to test isDir ").append(FileUtils.toFileUrl(dir)).toString();
                                dirConnector = (FileConnection) Connector.open(FileUtils.toFileUrl(dir));
				isDir = dirConnector.isDirectory();
				new StringBuffer().append(" isDir ").append(isDir).toString();
                                // If this second open fails, the exception is only printed,
                                // rootMusic is not recorded, and isDir stays true, so the root
                                // competes as an ordinary directory.
                                if (!isDir || dir.indexOf("SDMusics") >= 0) {
				    s_sdMusicFound = true;
                                }
                                rootmusicAvailable = spaceAvailable;
                                rootMusic = dir;
			    } catch (Exception ex) {
                                ex.printStackTrace();
			    }
			    if (dirConnector != null) {
                                try {
				    dirConnector.close();
                                } catch (Exception ex) {
				    ex.printStackTrace();
                                }
			    }
                        }
                        if (isDir) {
			    max = spaceAvailable;
			    root = dir;
                        }
		    }
		    count++;
		    } finally {
		    connector.close();
		    }
		}
		// Example: C:/ (100), E:/ (500), Music/ (600, not a directory) and F:/ (50) give count 4
		// and best directory E:/ with max 500. Music/ then wins because 600 >= 500, and it has
		// also set s_sdMusicFound.
		if (count > 3) {
                    if (rootmusicAvailable >= max) {
			root = rootMusic;
                    }
		} else {
                    root = null;
                }
            } catch (Exception e) {
		e.printStackTrace();
		root = null;
            }

            new StringBuffer().append(" findLargestSpaceAvailableDrive: ").append(root).toString();
            return root;
	}

	/**
	 * Returns the first existing music subfolder under the path, or path + "Music/" without
	 * checking that it exists; resolveRoot later creates that folder if it is missing.
	 */
	private static String resolveMusicDir(String fullPathToCheck) {
            String resolvedPath = null;
            if ((resolvedPath = findMusicSubdir(fullPathToCheck)) != null) {
                new StringBuffer().append(" got the root path : ").append(resolvedPath).toString();
            }
            else {
                resolvedPath = fullPathToCheck + "Music/";
                new StringBuffer().append(" trying to use the root dir : ").append(resolvedPath).toString();
            }
            return resolvedPath;
	}

        /**
         * Reuses s_freeSpace until more than 5000 ms have passed since the last successful
         * reading; after that it resolves the root and asks its FileConnection for availableSize.
         * A failure returns 0 without touching the cache, so the next call retries at once.
         */
        public static long getFreeSpace() {
            long timeStamp = System.currentTimeMillis();
            if (timeStamp - s_freeSpaceTime > 5000) {
            	resolveRoot();
            	long nRet = 0;
            	FileConnection connector = null;
		try {
                    String path = FileUtils.toFileUrl(s_root);
                    new StringBuffer().append("get free disk space for ").append(path).toString();
                    connector = (FileConnection) Connector.open(path);
                    nRet = connector.availableSize();
                    new StringBuffer().append("free space=").append(nRet).toString();
                    s_freeSpace = nRet;
                    s_freeSpaceTime = timeStamp;
                    return nRet;
		} catch (Exception ex) {
                    ex.printStackTrace();
		} finally {
                    if (connector != null) {
                        try {
                            connector.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
		}
		return 0;
            }

            return s_freeSpace;
	}

        private static String findMemoryCardPath() {
            String cardPath = AppConfig.getInstance().get("memory_card.path");
            if (cardPath != null) {
		if (checkPathType(cardPath) != 1) {
                    cardPath = null;
		} else if (cardPath.startsWith("file:///")) {
                    cardPath = cardPath.substring(8);
		}
            }
            if (cardPath == null) {
                try {
                    String nonAliasRoot = findNonAliasRoot();
                    String musicRoot = findMusicRoot();
                    if (nonAliasRoot != null && musicRoot != null && !nonAliasRoot.equals(musicRoot)) {
                        cardPath = nonAliasRoot;
                    }
                } catch (Exception ex) {
                    cardPath = null;
                }
            }
	    return cardPath;
	}

        /**
         * Compares the root, as a file URL, with the memory_card.alias and phone.memory.alias
         * settings converted the same way; when the root ends with '/', a slash is added to each
         * alias lacking one so both forms match.
         */
        public static boolean isRootAlias(String root) {
            root = FileUtils.toFileUrl(root);
            String memoryCardRootAlias = AppConfig.getInstance().get("memory_card.alias");
            String memoryPhoneRootAlias = AppConfig.getInstance().get("phone.memory.alias");
            if (memoryCardRootAlias == null) {
                memoryCardRootAlias = "";
            }
            if (memoryPhoneRootAlias == null) {
                memoryPhoneRootAlias = "";
            }
            if (memoryCardRootAlias.length() > 0) {
                memoryCardRootAlias = FileUtils.toFileUrl(memoryCardRootAlias);
            }
            if (memoryPhoneRootAlias.length() > 0) {
                memoryPhoneRootAlias = FileUtils.toFileUrl(memoryPhoneRootAlias);
            }
            if (root.endsWith("/")) {
                if (!memoryCardRootAlias.endsWith("/")) {
                    memoryCardRootAlias += "/";
                }
                if (!memoryPhoneRootAlias.endsWith("/")) {
                    memoryPhoneRootAlias += "/";
                }
            }
            if (root.equals(memoryCardRootAlias) || root.equals(memoryPhoneRootAlias)) {
                return true;
            }
            return false;
        }

	/**
	 * Returns the last root from listRoots that isRootAlias rejects, or "root/" when there is
	 * none. If listing throws, the exception is swallowed and the last root name read before it,
	 * or null, is returned.
	 */
	private static String findNonAliasRoot() {
            String nonAliasRoot = null;
            try {
		Enumeration en = FileSystemRegistry.listRoots();
		Vector validRoot = new Vector();
		while (en.hasMoreElements()) {
                    nonAliasRoot = (String) en.nextElement();
                    if (!isRootAlias(nonAliasRoot)) {
			validRoot.addElement(nonAliasRoot);
                    }
		}
                if (validRoot.size() > 0) {
                    return (String) validRoot.elementAt(validRoot.size() - 1);
                }
                nonAliasRoot = "root/";
            } catch (Exception e) {
            }
            return nonAliasRoot;
	}
        
	/**
	 * Drive part of the configured music path, e.g. "E:/" for "E:/Music/"; null when the setting
	 * is missing or is not an existing directory.
	 */
	private static String findMusicRoot() {
            String musicRoot = getMusicPathProp();
            if (musicRoot != null) {
		musicRoot = trimToRoot(musicRoot);
            }
	    return musicRoot;
	}

        private static String getMusicPathProp() {
            String musicRoot = AppConfig.getInstance().get("music.path");
            if (musicRoot != null) {
		if (musicRoot.startsWith("file://")) {
                    musicRoot = musicRoot.substring(8);
                }
		if (checkPathType(musicRoot) != 1) {
                    musicRoot = null;
		}
            }
            return musicRoot;
        }

	/**
	 * Keeps the text up to and including the first '/', so "E:/Music/" gives "E:/"; a string with
	 * no '/' comes back unchanged.
	 */
	private static String trimToRoot(String s) {
            int i = s.indexOf("/");
            if (i > -1) {
                s = s.substring(0, i + 1);
            }
            return s;
	}

	/**
	 * Case-sensitive substring test on Music or Sounds; null gives false.
	 */
	private static boolean isMusicFolderName(String s) {
            if (s != null) {
                if (s.indexOf("Music") >= 0) {
                    return true;
                }
                if (s.indexOf("Sounds") >= 0) {
                    return true;
                }
            }
            return false;
	}

	/**
	 * Probes Music/, Sounds/Digital/, Data/Sounds/Digital/, SDMusics/ and Sounds/ in that order
	 * and returns the first existing directory, or null. The names are appended without a
	 * separator, so the path is expected to end with '/' or be empty.
	 */
	private static String findMusicSubdir(String path) {
        	String s = path + "Music/";
        	if (checkPathType(s) == 1) {
                    return s;
                }
            	s = path + "Sounds/Digital/";
        	if (checkPathType(s) == 1) {
                    return s;
                }
        	s = path + "Data/Sounds/Digital/";
                if (checkPathType(s) == 1) {
                    return s;
                }
        	s = path + "SDMusics/";
        	if (checkPathType(s) == 1) {
                    return s;
                }
        	s = path + "Sounds/";
        	if (checkPathType(s) == 1) {
            		return s;
        	}
        	return null;
	}

        public static String getDrive() {
            resolveRoot();
            return s_drive;
        }

        private static String getRootPath() {
            resolveRoot();
            return s_root;
        }

        public static String getDataRoot() {
            String root = getRootPath();
            String xroot = "file:///SDOthers/";
            if (s_sdMusicFound && checkPathType(xroot) == 1) {
            	root = xroot;
            }
            return root;
        }

        /**
         * Creates dataRoot + "db/" and any missing parents as hidden folders, and caches the path
         * once that succeeds; returns null while creation keeps failing.
         */
        public static String getDbDir() {
            if (s_dbDir == null) {
                String dataRoot = getDataRoot();
                String dbDir = dataRoot + "db/";
                if (createDirectories(dbDir, true)) {
                    s_dbDir = dbDir;
                }
            }
            return s_dbDir;
        }

        /**
         * Unlike the other folders, this is cached on the first call without any existence check.
         */
        public static String getBaseDir() {
            if (s_baseDir == null) {
                s_baseDir = getRootPath();
            }
            return s_baseDir;
        }

        /**
         * Follows the same pattern as getDbDir, with a hidden cache/ folder.
         */
        public static String getCacheDir() {
            if (s_cacheDir == null) {
            	String dataRoot = getDataRoot();
                String cacheDir = dataRoot + "cache/";
                if (createDirectories(cacheDir, true)) {
                    s_cacheDir = cacheDir;
                }
            }
            return s_cacheDir;
        }

        /**
         * Tries root + "pcmp/" first, created visible. If that fails and s_sdMusicFound is set, it
         * tries pcmp/ appended to the fileconn.dir.music property value. Returns null, retried on
         * the next call, when both fail.
         */
        public static String getPcmpDir() {
            if (s_pcmpDir == null) {
            	String dataRoot = getRootPath();
                String pcmpDir = dataRoot + "pcmp/";
                if (StoragePaths.createDirectories(pcmpDir, false)) {
                    s_pcmpDir = pcmpDir;
                } else if (s_sdMusicFound && System.getProperty("fileconn.dir.music") != null) {
                    pcmpDir = System.getProperty("fileconn.dir.music") + "pcmp/";
                    if (StoragePaths.createDirectories(pcmpDir, false)) {
                        s_pcmpDir = pcmpDir;
                    }
                }
            }
            return s_pcmpDir;
        }
	
	/**
	 * Returns true at once for an existing directory, and false for an existing non-directory or a
	 * path that cannot be checked. Otherwise it walks upward collecting missing folders until it
	 * meets an existing directory, then creates them outermost first, since each mkdir needs its
	 * parent. An error or non-directory met on the way gives false, and bHide applies to every
	 * folder created.
	 */
	public static boolean createDirectories(String fullPathToCreate, boolean bHide) {
            {
                int type = checkPathType(fullPathToCreate);
                if (type == 1) {
                    return true;
                }
                if (type == -1) {
                    return false;
                }
            }
            try {
                Vector missingDirs = new Vector();
                String path = fullPathToCreate;
                missingDirs.addElement(path);
                while (true) {
                    int pathLen = path.length();
                    path = parentPath(path);
                    // The walk also ends when parentPath no longer shortens the path, which
                    // happens once no '/' is left, as with "E:".
                    if (path.length() == pathLen) {
                        break;
                    }
                    int type = checkPathType(path);
                    if (type == -1) {
                        return false;
                    }
                    if (type == 1) {
                        break;
                    }
                    missingDirs.addElement(path);
                }
                try {
                    // Example: for "E:/a/b/" with only "E:/" present, missingDirs holds "E:/a/b/"
                    // and then "E:/a/", so "E:/a/" is made first. A failure partway leaves the
                    // folders already made in place.
                    for (int i = missingDirs.size() - 1; i >= 0; i--) {
                        StoragePaths.makeDirectory((String) missingDirs.elementAt(i), bHide);
                    }
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
	}

	// 1 = existing directory, 0 = does not exist, -1 = error or an existing non-directory
	private static int checkPathType(String fullPathToCheck) {
            // Any exception, including a failure to open the URL, counts as -1, and the connection
            // opened here is closed in finally whatever the outcome.
            FileConnection connector = null;
            try {
                connector = (FileConnection) Connector.open(FileUtils.toFileUrl(fullPathToCheck));
                if (connector.exists()) {
                    if (connector.isDirectory()) {
                        return 1;
                    }
                    return -1;
                } else {
                    return 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            } finally {
                if (connector != null) {
                    try {
                        connector.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
	}

	/**
	 * Exceptions from opening, mkdir or setHidden propagate to createDirectories, which then
	 * returns false; the connection is still closed in finally.
	 */
	private static void makeDirectory(String fullPathToMake, boolean bHide) throws IOException {
            FileConnection connector = null;
            try {
                connector = (FileConnection) Connector.open(FileUtils.toFileUrl(fullPathToMake));
                connector.mkdir();
                if (bHide) {
                    connector.setHidden(true);
                }
            } finally {
                if (connector != null) {
                    try {
                        connector.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
	}
	
	/**
	 * Drops one trailing '/' and then everything after the last remaining '/', keeping that slash:
	 * "E:/a/b/" gives "E:/a/", "E:/" gives "E:", and "E:" comes back unchanged. An empty string
	 * throws, because charAt is called with index -1.
	 */
	private static String parentPath(String s) {
            String dirname = s;
            if (s.charAt(dirname.length() - 1) == '/') {
                dirname = dirname.substring(0, dirname.length() - 1);
            }
            int i = dirname.lastIndexOf('/');
            if (i > -1) {
                dirname = dirname.substring(0, i + 1);
            }
            return dirname;
	}
    
}
