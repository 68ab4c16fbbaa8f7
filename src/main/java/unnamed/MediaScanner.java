package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Runs at most one library scan at a time, on its own thread. startScan sets instance and finishScan
 * clears it, both under lock1.
 */
public final class MediaScanner {
	private static MediaScanner instance = null;
	private static Object lock1 = new Object();
	private MediaDatabase store;
	private boolean cancelled; // set when a stop has been requested
	private CompletionListener listener;
	private int addedCount = 0; // number of new tracks added to database
	private int resultCode = 0; // result code reported by the database purge
	private Hashtable entries;  // maps track numbers to entries for protected or unreadable items
	private boolean scanUnprotected;

	// directories that are skipped while scanning
	private String rootPath;
	private String dataPath;

	private MediaScanner(CompletionListener listener) {
		store = (MediaDatabase) UiTheme.getMidletItem(6);
		this.listener = listener;
		entries = new Hashtable();
		scanUnprotected = Settings.getInstance().getBoolean("scan.unprotected.content", true);

		// make local copies of these paths for cheap access
		rootPath = StorageManager.getDbPath();
		dataPath = StorageManager.getCachePath();
		Settings s = Settings.getInstance();
		try {
			s.getBoolean("player.dcf.rename3gp", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a metadata reader for the file, chosen by its extension;
	 * returns null for unsupported extensions.
	 */
	public static MediaItem createReader(String path, boolean root)
			throws IOException {
		String ext = FileUtils.getExtension(path);
		MediaItem item = null;
		if (ext.equals("mp3"))
 			item = new Mp3Track(path, root);
		else if (ext.equals("mp4") || ext.equals("m4a") || ext.equals("3gp") || ext.equals("odf")) {
			item = new Mp4MetadataReader(path, root);
		}
		else if (ext.equals("rad"))
			item = new BundleMetadata(path);
		return item;
	}

	/**
	 * The first entry recorded for a track number wins. Later calls for the same number keep the
	 * stored code and path.
	 */
	private void putEntry(int trackNum, String fullPath, int code) {
		Integer trackKey = new Integer(trackNum);
		if (entries.get(trackKey) == null) {
			ContentNode errorInfo = new ContentNode(code);
			errorInfo.setStringValue(24, fullPath);
			entries.put(trackKey, errorInfo);
		}
	}

	/**
	 * Checks run in this order: extension filter, then skip if the track number already has a
	 * download, then skip if the path is already in the library, then read the metadata.
	 */
	private void scanFile(String fullPath) {

		// Reject anything that's not one of these
		int trackNo;
		MediaItem reader = null;
		String ext = FileUtils.getExtension(fullPath);
		if (!ext.equals("mp3")  && !ext.equals("m4a") && !ext.equals("3gp")
		&&  !ext.equals("dcf")  && !ext.equals("mp4") && !ext.equals("rad") && !ext.equals("odf"))
			return;

		// Skip paths with track numbers of existing downloads
		fullPath = StorageManager.resolveSearchPath(fullPath);
		if ((trackNo = store.parseTrackNumber(fullPath)) != -1 &&
				store.findDownloadId(trackNo) != -1)
			return;

		// Check for an entry with this path in the library
		ContentNode trackItem;
		// A file already in the library is not read again.
		if ((trackItem = store.findTrack(fullPath)) != null) {
			store.removeFromHistory(trackItem);
			return;
		}

		// DCF files go to the SecurityException handler, the same one a reader reaches for blocked
		// content, so both are recorded the same way.
		try {
			// DCF files are treated as protected content
			if (ext.equals("dcf"))
				throw new SecurityException();

			if (scanUnprotected) {
				// The reader is created before this early return so that the finally block closes
				// it too. Non-bundle files whose path yields a track number are only recorded in
				// entries with code 0 and are never added to the database.
				reader = createReader(fullPath, false);
				if (!ext.equals("rad") && trackNo >= 0) {
					putEntry(trackNo, fullPath, 0);
					return;
				}
				if (reader == null) return;

				reader.open();
				String mime    = reader.getMimeType();
				String album   = reader.getAlbum();
				String artist  = reader.getArtist();
				String title   = reader.getTitle();
				String url     = reader.getUrl();
				long trackSize = reader.getSize();
				Image artwork  = reader.getArtwork();
				int metadataFlags = reader.getMetadataFlags();
				int trackId    = reader.getTrackId();
				int year       = reader.getYear();
				int bitrate    = reader.getBitrate();
				String path = null;
				int itemFlags  = reader.getFlags();

				if (artwork != null) {
					// Bit 2 of the item flags is set only when the reader returned artwork.
					itemFlags |= 2;
				}
				else {
					// bundles without embedded artwork may have a stored image
					String imageName;
					if (ext.equals("rad") && FileUtil.exists(imageName = store.getImageName(year)))
						path = imageName;
				}

				// add the item unless it is already in the history
				if (trackId < 0 || store.getHistoryEntry(trackId) < 0) {
					store.createTrack(mime, album, artist,
						title, url, fullPath, path, itemFlags, trackId,
						year, bitrate, metadataFlags, trackSize);
					++addedCount;
				}
			}
		} catch (SecurityException dcfory) {  // for DRM-blocked files
			// A blocked file without a track number leaves no trace. "odf" gets code 8192; every
			// other extension, DCF included, gets 64.
			if (trackNo != -1) {
				int code = (!ext.equals("odf") ? 64 : 8192);
				putEntry(trackNo, fullPath, code);
			}
		} catch (RuntimeException halt) {
			// Other runtime exceptions propagate. The enclosing scanDirectory catches them and
			// gives up on the rest of that directory.
			throw halt;
		} catch (Throwable ignored) {
		} finally {
			if (reader != null) {
				try {
					reader.close2();
				} catch (IOException ignoreClose) { }
			}
		}
	}

	/**
	 * Recursive directory scan; "/" stands for all storage roots.
	 */
	private void scanDirectory(String dirPath) throws IOException {
		// Checked per directory and per entry, so a stop is noticed between files. Each level's
		// catch swallows the exception, but every enclosing level checks again before its next
		// entry, so it resurfaces up to scanAll.
		checkCancelled();

		if ( dirPath.equals("/") ) {
			String storageRoots[] = StorageManager.getStorageRoots();
			for (int i = 0; i < storageRoots.length; ++i)
				scanDirectory(storageRoots[i]);
			return;
		}
		String normalizedPath;
		// The database and cache directories, and everything below them, are never entered.
		if ( (normalizedPath = FileUtils.normalizePath(dirPath)).
				equals(rootPath) ||	normalizedPath.equals(dataPath)) {
			return;
		}

		FileConnection conn = null;
		try {
			conn = (FileConnection) Connector.open(normalizedPath,
				Connector.READ);
			for (Enumeration entries = conn.list(); entries.hasMoreElements();) {
				checkCancelled();
				String file = (String) entries.nextElement();
				// FileConnection.list() marks subdirectories with a trailing '/'.
				boolean isDir = file.charAt(file.length() - 1) == '/';
				if (isDir) {
					scanDirectory(dirPath + file);
				}
				else {
					String extensionText;
					Settings settings = Settings.getInstance();
					// E.g. with the setting ".x", "a.mp3.x" is scanned as "a.mp3", so scanFile's
					// extension filter sees the real type.
					if (TextUtils.isNotEmpty(extensionText =
							settings.getString("storage.ignore.extension")) &&
							file.endsWith(extensionText)) {
						// Strip off the configured extra file extension
						file = file.substring(0, file.length() -
							extensionText.length());
					}

					scanFile(FileUtils.normalizePath(dirPath + file));
				}
			}
		} catch (Exception skip) {
			// A directory that cannot be opened or listed is skipped, and the parent keeps
			// scanning.
			return;
		} finally {
			FileUtil.closeQuietly(conn);
		}
	}

	private void scanAll() {
		checkListener();

		try {
			store.findOrphans();
			scanDirectory("/");
		} catch (Throwable failed) {
		} finally {
			try {
				// Runs even when the walk failed or was cancelled, and receives the cancel flag.
				resultCode = store.purge(cancelled);
			} catch (RecordStoreException rs) {
				rs.printStackTrace();
			}
		}
	}

	// --------------------------------------------------------------------
	// Map of Integer trackNo to ContentNode entries collected by the scan

	public static Hashtable getEntries() {
		// Only valid while a scan runs. Before startScan and after finishScan, instance is null and
		// this throws NullPointerException.
		return instance.entries;
	}

	// --------------------------------------------------------------------

	public static void startScan(CompletionListener listener) {
		synchronized (lock1) {
			if (instance != null) {
				throw new StatusException(60008);
			}

			instance = new MediaScanner(listener);
			final MediaScanner scanner = instance;

			(new Thread() {
				public void run() {
					try {
						runScan(scanner);
					} catch (RuntimeException halt) {
						halt.printStackTrace();
					} finally {  // handle stop request / shutdown
						// Skipped when checkCancelled already finished the scan, so the listener
						// is called once.
						synchronized(getLock()) {
							if (getInstance() == scanner)
								finishScanOf(scanner);
						}
					}
				}
			}).start();
		}
	}

	/* --------------------
	 * Operation
	 * -------------------- */

	private void checkCancelled() {
		// finishScan runs before the exception unwinds, so a caller blocked in cancelScan wakes as
		// soon as the stop is seen, before purge.
		synchronized (lock1) {
			if (cancelled) {
				finishScan();
				throw new RuntimeException("operation cancelled");
			}
		}
	}

	private void cancel() {
		// Written under lock1 in cancelScan and read under lock1 in checkCancelled.
		cancelled = true;
	}

	/**
	 * Requests the running scan to stop and blocks until the scanning
	 * thread has finished.
	 */
	public static void cancelScan() {
		synchronized (lock1) {
			if (instance == null)
				return;

			instance.cancel();

			try {
				// wait() releases lock1 so the scan thread can reach finishScan, whose notify()
				// ends this wait.
				lock1.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// --------------------------------------------------------------------

	private void finishScan() {
		// Returns unless this scan is the current instance, so repeated calls reach the listener
		// only once.
		synchronized (lock1) {
			if (instance != this)
				return;

			if (listener != null) {
				// A failing listener must not keep instance from being cleared or the waiter from
				// being woken.
				try {
					listener.onComplete(addedCount, resultCode);
				} catch (RuntimeException halt) {
					halt.printStackTrace();
				}
			}

			instance = null;
			lock1.notify();
		}
	}

	private void checkListener() {
		if (listener != null)
			return;
	}

	public static MediaScanner getInstance() {
		return instance;
	}

	public static void runScan(MediaScanner mediaScanner) {
		mediaScanner.scanAll();
	}

	public static Object getLock() {
		return lock1;
	}

	public static void finishScanOf(MediaScanner mediaScanner) {
		mediaScanner.finishScan();
	}

}
