/*
 * Turns named events into download actions: starting a track download, pausing or aborting active
 * ones, and re-queuing stored downloads whose counter under 65556 is still positive. startDownload
 * adds the track to the library, registers the operation with the ConnectionManager and writes a
 * stored record whose counter starts at 2. requeueDownload rebuilds startDownload's arguments from
 * such a record. The listener callbacks collect queued track names, list them once exactly one
 * download is active, and toggle menu item 9.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class DownloadLinkHandler extends BaseLinkHandler implements DownloadListener {
	/**
	 * Holds "artist - title" strings added by onNotify and drained by onStarted; every read and
	 * write locks the vector itself.
	 */
	private Vector queuedTracks = new Vector();
	// set when the pending download scan has been started, cleared when downloads are paused
	private boolean autoStartState = false;
	private static final String START_PENDING = "startPending";

	public DownloadLinkHandler(ViewManager viewManager) {
		super(viewManager);
	}

	public final void onLink(String url, Page screen, TrackInfo info, boolean loaded) {

	}

	/**
	 * Dispatches on the event name, and unknown names do nothing. requeueDownload also calls this
	 * directly with "startDownload".
	 */
	public final void handleEvent(String name, Object args, ScreenTransition transition) {
		if ("checkForPending".equals(name)) {
			showStartupPrompt(false);
		} else if ("firstTimeCheckForPending".equals(name)) {
			showStartupPrompt(true);
		} else if ("event://browserGoingOnline".equals(name) || name.startsWith(START_PENDING)) {
			scanPendingDownloads();
			Vector v = StringUtil.split(name, '|');
			if (v.size() > 1) {
				String url = (String) v.elementAt(1);
				trackInfo.navigate(url, null);
			}
		} else if ("startDownload".equals(name)) {
			// args must hold the track entry, path, album and a Long size in positions 0 to 3, as
			// startDownload reads them.
			if (args != null && ((Vector) args).size() > 0) {
				startDownload((Vector) args);
			}
		} else if ("pauseDownloads".equals(name)) {
			// Null args pause without the second nextDownloadId pass; app exit below asks for it.
			if (args != null) {
				pauseAll(((Boolean) args).booleanValue());
			} else {
				pauseAll(false);
			}
		} else if ("event://appExit".equals(name)) {
			pauseAll(true);
		}
	}

	/**
	 * Clears autoStartState so a later scan can run again, and aborts every active download. Only
	 * when joinDownloads is true does it walk the active list a second time, calling
	 * nextDownloadId on each.
	 */
	private void pauseAll(boolean joinDownloads) {
		autoStartState = false;
		Enumeration e = ConnectionManager.getInstance().getActiveDownloads().elements();
		ConnectionManager.getInstance().transferListeners();
		DownloadOperation dOp = null;

		while (e.hasMoreElements()) {
			dOp = ((DownloadOperation) e.nextElement());
			((FileDownloader) dOp).abortNow();
		}

		if (!joinDownloads) {
			return;
		}

		// Re-fetches the active list, because the first enumeration has already been consumed.
		e = ConnectionManager.getInstance().getActiveDownloads().elements();
		while (e.hasMoreElements()) {
			dOp = ((DownloadOperation) e.nextElement());
			dOp.nextDownloadId();
		}
	}

	private void scanPendingDownloads() {
		// Repeated triggers do nothing until pauseAll clears the flag, so at most one scan thread
		// is started between pauses.
		if (autoStartState) {
			return;
		}
		
		autoStartState = true;
		// requeue every stored download that still has retries left
		Thread t = new Thread() {
			public void run() {
				MusicLibrary library = MusicLibrary.getOpenInstance();
				Enumeration e = library.getDownloads().elements();
				while (e.hasMoreElements()) {
					CacheEntry entry = (CacheEntry) e.nextElement();
					int retry = entry.getInt(65556).intValue();
					if (retry > 0) {
						requeueDownload(entry);
					}
				}
			}
		};
		
		t.start();
	}

	/**
	 * Counting also removes exhausted records. With comeBack set, both commands lead to
	 * startupActionDone, which is appended after '|' to the start command. With nothing pending,
	 * it navigates there directly.
	 */
	private void showStartupPrompt(boolean comeBack) {
		String msg = Localizer.getString(86);
		String startLabel = Localizer.getString(28);
		String skipLabel = Localizer.getString(21);
		int tracks = countPending();
		if (tracks > 0) {
			// For example, 3 pending tracks pass {"3"} to formatMessage.
			String message = Localizer.formatMessage(msg, new String[] {"" + tracks});
			ScrollableList s = new ScrollableList();
			ListItem2 li = s.addItemByKey(message);
			li.setFont(Theme.getInstance().getFont(Font.STYLE_BOLD, false));
			String startCmd = "rn1://downloads/startPending";
			String skipCmd = null;
			if (comeBack) {
				startCmd += "|startupActionDone";
				skipCmd = "startupActionDone";
			}

			s.onStatus(startLabel, startCmd, 11);
			s.onStatus(skipLabel, skipCmd, 13);
			ScreenInfo.getInstance().showScreen(s);
		} else if (comeBack) {
			trackInfo.navigate("startupActionDone", null);
		}
	}

	/**
	 * Returns without registering anything when the library yields no track files or adding the
	 * library track fails. Otherwise it adds this handler as a listener, registers the operation
	 * and writes the stored record.
	 */
	private void startDownload(Vector args) {
		CacheEntry track = (CacheEntry) args.elementAt(0);
		String trackPath = (String) args.elementAt(1);
		String album = (String) args.elementAt(2);
		long trackSize = ((Long) args.elementAt(3)).longValue();
		boolean grab = false;

		// lastElement is read, so with more than five elements the final one is taken as the
		// resume flag.
		if (args.size() > 4) {
			grab = ((Boolean) args.lastElement()).booleanValue();
		}

		String[] trackData = null;
		try {
			trackData = MusicLibrary.getOpenInstance().getTrackFiles(track);
		} catch (Exception e) {
			// do nothing
		}

		if (trackData == null) {
			return;
		}

		DownloadOperation dOp = new DownloadOperation(trackPath, album, trackSize,
				track, trackData);

		dOp.browser = trackInfo;
		dOp.resultSink = trackInfo;

		dOp.resumeAllowed = grab;

		dOp.setPriority(10);

		// The library track is added before the download is registered and its record written, and
		// both steps skip records that already exist.
		try {
			addDownloadTrack(track, dOp);
		} catch (RuntimeException e) {
			return;
		}

		ConnectionManager connectionMng = ConnectionManager.getInstance();
		connectionMng.addListener(this);
		connectionMng.registerPendingListeners(dOp);
		createTrackEntry(track, trackPath, album, trackSize);
	}

	/**
	 * Wraps any failure in a RuntimeException carrying only the message text; startDownload
	 * catches it and abandons the download.
	 */
	private static void addDownloadTrack(CacheEntry track, DownloadOperation downloadedTrack) {
		try {
			if (MusicLibrary.getOpenInstance().findByKey(downloadedTrack.objectId) == null) { // only add the track once
				MusicLibrary.getOpenInstance().addTrack(downloadedTrack.title,
						downloadedTrack.artist, downloadedTrack.description,
						"0",
						track.getString(10),
						downloadedTrack.targetPath, downloadedTrack.albumPath,
						downloadedTrack.flags, downloadedTrack.objectId,
						downloadedTrack.sourceType, downloadedTrack.mediaType, -1);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Writes a record only when findTrackByKey finds nothing for the id under key 40, and a lookup
	 * failure skips writing. Track keys are stored under other keys that requeueDownload maps
	 * back, e.g. 35 becomes 65538 and 44 becomes 32.
	 */
	private static void createTrackEntry(CacheEntry track, String localPath, String album, long size) {
		MusicLibrary library = MusicLibrary.getOpenInstance();
		int trackId = track.getInt(40).intValue();
		CacheEntry entry = null;

		try {
			entry = library.findTrackByKey(trackId);
		} catch (Exception e) {
			return;
		}

		if (entry == null) {
			entry = new CacheEntry(10509);
			entry.kind = track.kind;
			entry.set(40, track.get(40));
			entry.set(16, track.get(16));
			entry.set(7, track.get(7));
			entry.set(65538, track.get(35));
			entry.set(32, track.get(44));
			entry.set(10, track.get(10));
			entry.set(25, track.get(25));
			entry.set(24, localPath);
			entry.set(34, album);
			entry.set(8, new Long(size));
			entry.set(65559, track.get(24));
			// Starts from zero and ORs in the track's flag byte when present, so a missing value
			// is stored as 0.
			byte flags = 0x0000;
			Object val = track.get(65542);
			if (val != null) {
				flags |= ((Byte) val).byteValue();
			}

			entry.set(65542, new Byte(flags));
			// New records start with -1 under 65555 and 2 under 65556. The scan requeues them
			// without lowering the counter while 65555 stays -1.
			entry.set(65555, new Integer(-1));
			entry.set(65556, new Integer(2));

			try {
				library.saveDownload(entry, false);
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * When the 65555 value is not -1, the 65556 counter drops by one and 65555 is reset before
	 * saving. For example, counter 2 with state 0 becomes 1 with state -1.
	 */
	private void requeueDownload(CacheEntry entry) {
		int trackId = entry.getInt(40).intValue();
		int state = entry.getInt(65555).intValue();
		if (state != -1) {
			int retries = entry.getInt(65556).intValue();
			entry.set(65556, new Integer(retries - 1));
			entry.set(65555, new Integer(-1));
			MusicLibrary.getOpenInstance().saveDownload(entry, true);
		}

		CacheEntry track = new CacheEntry(10503);
		track.set(40, new Integer(trackId));
		track.kind = entry.kind;
		track.set(7, entry.getString(7));
		track.set(35, entry.getInt(65538));
		track.set(44, entry.getString(32));
		track.set(10, entry.getString(10));
		track.set(25, entry.getString(25));
		track.set(16, entry.getInt(16));
		track.set(24, entry.getString(65559));
		
		// Only bit 0x0004 carries over to the new track, and otherwise the flag key is set to
		// null. The cast expects the Byte that createTrackEntry writes for each record it creates.
		byte flags = ((Byte) entry.get(65542)).byteValue();
		if ((flags & 0x0004) != 0) {
			track.set(65542, new Byte((byte) 0x0004));
		} else {
			track.set(65542, (Object) null);
		}

		// Positions 0 to 3 match what startDownload reads, and the trailing true sets
		// resumeAllowed.
		Vector vec = new Vector(4);
		vec.insertElementAt(track, 0);
		vec.insertElementAt(entry.getString(24), 1);
		vec.insertElementAt(entry.getString(34), 2);
		vec.insertElementAt(entry.get(8), 3);
		vec.addElement(new Boolean(true));
		handleEvent("startDownload", vec, null);
	}

	/**
	 * Counts records with a positive counter and deletes those at zero or below during the same
	 * pass.
	 */
	private static int countPending() {
		int count = 0;
		MusicLibrary library = MusicLibrary.getOpenInstance();
		Enumeration e = library.getDownloads().elements();
		while (e.hasMoreElements()) {
			CacheEntry entry = (CacheEntry) e.nextElement();
			int retry = entry.getInt(65556).intValue();
			if (retry > 0) {
				++count;
			} else {
				library.removeDownloadEntry(entry);
			}
		}

		return count;
	}

	/**
	 * Runs through callSerially. It refreshes the menu state from the current screen URL; when
	 * shouldNotify(true) holds, it lists the queued names under a bold heading and empties the
	 * queue.
	 */
	public final void onStarted(FileDownloader li) {
		trackInfo.listener.callSerially(new Runnable() {
			public void run() {
				String key = null;
				Page screen = trackInfo.screen;
				if (screen != null) {
					key = screen.getUrl();
				}
				updateNowDownloading(key);
				if (shouldNotify(true)) {
					ScrollableList s = new ScrollableList();
					ListItem2 li = s.addItemByKey(Localizer.getString(3));
					li.setFont(Theme.getInstance().getFont(Font.STYLE_BOLD, true));
					synchronized (queuedTracks) {
						Enumeration e = queuedTracks.elements();
						while (e.hasMoreElements()) {
							s.addItemByKey((String) e.nextElement());
						}
						queuedTracks.removeAllElements();
					}

					s.onStatus(Localizer.getString(28), null, 11);

					ScreenInfo.getInstance().showScreen(s);
				}
			}
		});
	}

	/**
	 * Refreshes the menu state directly, without callSerially.
	 */
	public final void onFinished(FileDownloader li) {
		String key = null;
		Page screen = trackInfo.screen;
		if (screen != null) {
			key = screen.getUrl();
		}
		updateNowDownloading(key);
	}

	/**
	 * The cast expects every notifying downloader to be a DownloadOperation. Names are queued only
	 * when the config enables notifications.
	 */
	public final void onNotify(FileDownloader li) {
		DownloadOperation dOp = (DownloadOperation) li;
		if (shouldNotify(false)) {
			synchronized (queuedTracks) {
				queuedTracks.addElement(dOp.artist + " - " + dOp.title);
			}
		}
	}

	/**
	 * Compares the download.show.notification value with "true", ignoring case. Started calls also
	 * need more than one queued name and exactly one active download: two queued and one active
	 * gives true, one queued gives false.
	 */
	private boolean shouldNotify(boolean started) {
		boolean capable = AppConfig.getInstance().getString("download.show.notification")
				.equalsIgnoreCase("true");

		if (!capable) {
			return false;
		} else if (started) {
			Vector activeOps = ConnectionManager.getInstance().getActiveDownloads();
			synchronized (queuedTracks) {
				return queuedTracks.size() > 1 && activeOps.size() == 1;
			}
		}

		return true;
	}

	/**
	 * Gives true only when a stored record exists for the id and hasResource reports nothing at
	 * its local path; a missing record gives false.
	 */
	public static boolean isDownloading(CacheEntry track) {
		int trackId = track.getInt(40).intValue();
		MusicLibrary library = MusicLibrary.getOpenInstance();
		CacheEntry trackEntry = library.findTrackByKey(trackId);

		if (trackEntry != null) {
			String localPath = trackEntry.getString(24);

			if (ConnectionManager.getInstance().hasResource(localPath, true)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Menu item 9 becomes inactive only while downloads are active and the key differs from the
	 * now-downloading URL, and a null key counts as different. Otherwise it is active.
	 */
	public static void updateNowDownloading(String key) {
		Vector activeDownloads = ConnectionManager.getInstance().getActiveDownloads();
		if (activeDownloads != null && activeDownloads.size() > 0) {
			if (!"rn1://localLib/nowDownloading".equals(key)) {
				Localizer.getMenuItem(9).isActive = false;
			} else {
				Localizer.getMenuItem(9).isActive = true;
			}
		} else {
			Localizer.getMenuItem(9).isActive = true;
		}
	}
}
