/*
 * Walks the device storage roots and adds supported media files it has not seen to MediaStore,
 * then reports the result to a listener. resume runs the whole scan on the calling thread: it
 * announces the start, calls snapshotPending, recurses through each root, imports each file, calls
 * flushPending, and reports once through finish. suspend, called from another thread, sets
 * cancelled and blocks on lock until finished. checkCancelled, run before each directory and each
 * entry, throws to unwind the walk. Per-file problems go into pendingErrors keyed by file index.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class LibraryScanner implements Suspendable
{
	/**
	 * lock guards finished and the cancel checks, and is the monitor that suspend waits on and
	 * finish notifies.
	 */
	private Object lock = new Object();
	private DownloadManager2 settings;
	private MediaStore store;
	private boolean cancelled;
	private ResultListener listener;
	private int addedCount = 0;
	private int resultCode = 0;
	/**
	 * Maps a file index to a TreeNode holding the reason code, with the path under attribute 24.
	 * Only the first error recorded for an index is kept.
	 */
	public Hashtable pendingErrors;
	private boolean scanUnprotected;
	private String internalRoot;
	private String externalRoot;
	private boolean finished;

	public LibraryScanner(ResultListener listener)
	{
		this.store = (MediaStore) ObjectCache.get(2);
		this.settings = (DownloadManager2) ObjectCache.get(0);
		this.listener = listener;
		this.pendingErrors = new Hashtable();
		AppConfig appConfig = AppConfig.getInstance();
		scanUnprotected = appConfig.getBoolean("scan.unprotected.content", true);

		internalRoot = StorageLocator.getDbRoot();
		externalRoot = StorageLocator.getCacheRoot();

		appConfig = AppConfig.getInstance();
		try
		{
			appConfig.getBoolean("player.dcf.rename3gp", false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Picks a reader by extension: "song.m4a" gives an Mp4Reader. Any other extension, including
	 * "dcf", returns null.
	 */
	public static MediaItem createMediaFile(String fullPath, boolean skipTags)
		throws IOException
	{
		MediaItem media = null;
		String extension = FileUtils.getExtension(fullPath);

		if (extension.equals("mp3"))
		{
			media = new Mp3File(fullPath, skipTags);
		}
		else
		if (extension.equals("mp4") || extension.equals("m4a") || extension.equals("3gp") || extension.equals("odf"))
		{
			media = new Mp4Reader(fullPath, skipTags);
		}
		else
		if (extension.equals("rad"))
		{
			media = new ArchiveEntry(fullPath);
		}
		return media;
	}

	private void recordError(int index, String fullPath, int reason)
	{
		Integer key = new Integer(index);
		Object existing = pendingErrors.get(key);
		if (existing == null)
		{
			TreeNode tree = new TreeNode(reason);
			tree.putAttribute(24, fullPath);
			pendingErrors.put(key, tree);
		}
	}

	// The media file types the scan imports, chosen by extension.
	public static boolean isSupported(String fullPath)
	{
		String ext = FileUtils.getExtension(fullPath);
		return ext.equals("mp3") || ext.equals("m4a") || ext.equals("3gp") || ext.equals("dcf")
			|| ext.equals("mp4") || ext.equals("rad") || ext.equals("odf");
	}

	/**
	 * The checks run in order. Unsupported extensions return first. Then an index already held by
	 * settings returns. Then a path already in the store is only passed to dropPending. Only after
	 * all of these is the file opened.
	 */
	private void importFile(String fullPath)
	{
		if (!isSupported(fullPath))
		{
			return;
		}

		String extension = FileUtils.getExtension(fullPath);
		String resolvedPath = StorageLocator.toStoragePath(fullPath);
		int fileId = store.parseFileIndex(resolvedPath);

		if (fileId != -1 && settings.contains(fileId))
		{
			return;
		}

		ItemData entry = store.findTrackByPath(resolvedPath);
		if (entry != null)
		{
			store.dropPending(entry);
			return;
		}

		MediaItem media = null;

		try
		{
			// dcf files are never opened; they go straight to the SecurityException branch.
			if (extension.equals("dcf"))
			{
				throw new SecurityException();
			}

			// When scanUnprotected is false nothing is opened and the method ends after the
			// finally block.
			if (scanUnprotected)
			{
				media = createMediaFile(resolvedPath, false);
				// Only rad files and files without a non-negative index are read. Other indexed
				// files get error reason 0.
				if (extension.equals("rad") || fileId < 0)
				{
					if (media == null)
					{
						return;
					}

					try
					{
						// A file whose tags fail to prepare is skipped without an error entry;
						// finally still closes it.
						media.prepare();
					}
					catch (Exception ex)
					{
						return;
					}

					String title = media.getTitle();
					String artist = media.getArtistName();
					String album = media.getAlbum();
					media.getYear();
					String genre = media.getGenre();
					long fileSize = media.getFileSize();
					Image albumArt = media.getImage();
					int trackNumber = media.getTrackNumber();
					int id = media.getTrackId();
					int parentId = media.getParentId();
					int rank = media.getRank();
					String tempPath = null;

					int flags = media.getFlags();
					// Bit 2 marks embedded album art. A rad file without art may instead use an
					// existing temp file named after its parent id.
					if (albumArt != null)
					{
						flags |= 2;
					}
					else
					if (extension.equals("rad"))
					{
						String tmpName = store.tempFileName(parentId);
						if (FileUtil.exists(tmpName))
						{
							tempPath = tmpName;
						}
					}

					// A non-negative id that already maps to a track is not added a second
					// time.
					if (id < 0 || store.getTrackIndex(id) < 0)
					{
						store.createTrack(title, artist, album, genre, resolvedPath, tempPath, flags, id, parentId, rank, trackNumber, fileSize);
						++addedCount;
					}
					return;
				}

				recordError(fileId, resolvedPath, 0);
				return;
			}
		}
		catch (SecurityException ex)
		{
			// Reason 8192 is used for odf and 64 for every other extension, and only when the file
			// has an index to key the entry.
			if (fileId != -1)
			{
				int errKind = extension.equals("odf") ? 8192 : 64;
				recordError(fileId, resolvedPath, errKind);
			}
			return;
		}
		catch (RuntimeException ex)
		{
			throw ex;
		}
		catch (Throwable ex)
		{
			// other failures just skip this file
			return;
		}
		finally
		{
			if (media != null)
			{
				try
				{
					media.close();
				}
				catch (IOException ioe2)
				{
					// ignore
				}
			}
		}
	}

	private void scanDirectory(String path)
		throws IOException
	{
		// The check runs before the null test, so cancelling between two roots stops the loop over
		// roots.
		checkCancelled();

		if (path == null)
		{
			String[] roots = StorageLocator.getRoots();
			for (int i = 0; i < roots.length; ++i)
			{
				scanDirectory(roots[i]);
			}
			return;
		}

		// The store's own database and cache roots are skipped, so its files are never imported.
		if (path.equals(internalRoot) || path.equals(externalRoot))
		{
			return;
		}

		FileConnection fc = null;
		try
		{
			fc = FileUtil.openConnection(path, Connector.READ);
			Enumeration entries = fc.list();
			while (entries.hasMoreElements())
			{
				checkCancelled();
				String entryName = (String) entries.nextElement();
				// FileConnection.list marks directories with a trailing '/', and the recursion
				// builds child paths by appending the entry name.
				if (entryName.charAt(entryName.length() - 1) == '/')
				{
					scanDirectory(path + entryName);
				}
				else
				{
					AppConfig appConfig = AppConfig.getInstance();
					// If the name ends with the configured suffix, the suffix is removed before
					// import: with suffix ".x", "a.mp3.x" is imported as "a.mp3".
					String ignoreExt = appConfig.get("storage.ignore.extension");
					if (StringUtil.isNotEmpty(ignoreExt) && entryName.endsWith(ignoreExt))
					{
						entryName = entryName.substring(0, entryName.length() - ignoreExt.length());
					}

					importFile(path + entryName);
				}
			}
		}
		catch (Exception ioe1)
		{
			// ignore directory scan failures
		}
		finally
		{
			FileUtil.closeQuietly((Connection) fc);
		}
	}

	private void runScan()
	{
		// The listener's onDone is what this scanner calls at the start of a scan.
		notifyStart();
		try
		{
			store.snapshotPending();
			scanDirectory(null);
		}
		catch (Throwable ex)
		{
			// scan failures and cancellation end the scan early
		}
		finally
		{
			try
			{
				// flushPending is told whether the scan was cancelled, and its return value
				// becomes resultCode. On cancellation finish has already run inside
				// checkCancelled, so the listener saw resultCode as it stood before this flush.
				resultCode = store.flushPending(cancelled);
			}
			catch (RecordStoreException kex)
			{
				// ignore store flush errors
			}
		}
	}

	/**
	 * finish in the finally block ensures the listener is told once and any suspend waiter is
	 * released, even when the scan fails.
	 */
	public final void resume()
	{
		try
		{
			runScan();
		}
		catch (Exception ex)
		{
			// ignore
		}
		finally
		{
			synchronized (lock)
			{
				finish();
			}
		}
	}

	private void checkCancelled()
	{
		synchronized (lock)
		{
			if (cancelled)
			{
				// finish is called before throwing so that a suspend caller waiting on lock is
				// released as soon as the cancel is seen.
				finish();
				throw new RuntimeException("operation cancelled");
			}
		}
	}

	private void markCancelled()
	{
		cancelled = true;
	}

	/**
	 * Returns at once if the scan has already finished. Otherwise it sets cancelled and waits;
	 * wait releases lock, so the scanning thread can enter checkCancelled and finish. An interrupt
	 * ends the wait early.
	 */
	public final void suspend()
	{
		synchronized (lock)
		{
			if (finished)
			{
				return;
			}

			markCancelled();

			try
			{
				while (!finished)
				{
					lock.wait();
				}
			}
			catch (java.lang.InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private void finish()
	{
		// Setting finished under lock makes the report happen only once, whether finish is reached
		// from checkCancelled or from resume.
		synchronized (lock)
		{
			if (finished)
			{
				return;
			}
			finished = true;
		}

		// The listener runs outside lock, so suspend stays blocked until the listener returns and
		// notify runs.
		if (listener != null)
		{
			try
			{
				listener.onResult(null, addedCount, resultCode, false);
			}
			catch (Exception ex)
			{
				// ignore listener failures
			}
		}

		synchronized (lock)
		{
			lock.notify();
		}
	}

	private void notifyStart()
	{
		if (listener != null)
		{
			try
			{
				listener.onDone();
			}
			catch (RuntimeException ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
