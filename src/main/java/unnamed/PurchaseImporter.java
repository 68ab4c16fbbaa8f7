/*
 * Imports purchased tracks into the media library on a background thread, and only one import may
 * run at a time. In purchased mode it downloads a track list, drops tracks the library already has
 * a history id for, indexes the rest by file name and scans the file system roots for matching
 * local files. In the other mode the caller supplies the pending tracks directly. Both modes then
 * request metadata for the pending ids, fetch an image for each track that has an image URL, and
 * add each track to the library as its image arrives. The step field tells the shared callbacks
 * which stage a response belongs to, and finish reports the result and frees the static instance
 * slot.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class PurchaseImporter implements StatusListener,
		DownloadListener {

	/**
	 * The import currently running, or null; runImport sets it and finish clears it, both while
	 * holding lock.
	 */
	private static PurchaseImporter instance;

	/**
	 * Monitor guarding instance; finish notifies it so a caller blocked in cancelImport wakes up.
	 */
	private static Object lock = new Object();

	/**
	 * When true, the track list and metadata are read from inputFileUrl and metadataFileUrl, and
	 * onDownloaded is called directly on the import thread instead of by a connection.
	 */
	private static boolean useLocalFile = false;

	private static String inputFileUrl;

	private static String metadataFileUrl;

	private int mode;

	public static final int IMPORT_PURCHASED = 0;
	public static final int IMPORT_MEDIA_HUB = 1;

	private String purchasedTracksUrl = AppConfig.getInstance().getValue(
			"server.wap.purchasedtracks.url");

	private String metadataUrl = AppConfig.getInstance().getValue(
			"server.metadata");

	/**
	 * Starts with the caller's table or the nodes matched while scanning; requestImage later swaps
	 * each entry for its metadata node, and ids without metadata or image URL are removed.
	 */
	private Hashtable pendingTracks = new Hashtable(); // track id -> track node

	/**
	 * Maps String.hashCode of a file name to a Vector of the track nodes with that hash; matchFile
	 * still compares full names because different names can share a hash.
	 */
	private Hashtable filenameIndex = new Hashtable();

	private MarkupNames trackParser;

	/**
	 * Root of the tree built by the parser callbacks; reset before each parse and dropped once a
	 * stage has read it.
	 */
	private MediaNode rootTrack;

	private MediaNode currentTrack;

	/**
	 * Stage of the import: 1 track list, 2 indexing local files, 3 metadata, 4 images;
	 * onDownloaded and onFailed branch on it.
	 */
	private int step;

	/**
	 * Pending image request mapped to its track id; in step 4 the import finishes when this
	 * becomes empty.
	 */
	private Hashtable imageRequests = null;

	private boolean cancelled = false;

	private int addedCount = 0;

	private ImportListener listener;

	private ConnectionRequest purchasedTracksRequest;

	private ConnectionRequest metadataRequest;

	/**
	 * Appended to server file names and required of local files; becomes ".3gp" when
	 * player.dcf.rename3gp is set.
	 */
	private String extension = ".dcf";

	/**
	 * Normalized database and cache directories, which listDirectory never scans.
	 */
	private String rootPath;

	private String aliasPath;

	private PurchaseImporter(ImportListener listener, int mode,
			Hashtable pendingTracks) {
		this.listener = listener;
		this.mode = mode;
		// A null table keeps the empty one created with the field, which the purchased mode fills
		// while scanning.
		if (pendingTracks != null) {
			this.pendingTracks = pendingTracks;
		}
		rootPath = FileNameUtils.normalizePath(StoragePaths.getDbDir());
		aliasPath = FileNameUtils.normalizePath(StoragePaths.getCacheDir());
		if (AppConfig.getInstance().getBoolean("player.dcf.rename3gp", false)) {
			extension = ".3gp";
		}

		System.out.println("file extension is " + extension);
	}

	/**
	 * Finishes at once when nothing is pending; otherwise joins the ids into a form body, e.g.
	 * keys 7 and 12 give "trackIds=7,12" in Hashtable enumeration order.
	 */
	private void requestMetadata() {
		System.out.println("requesting metadata " + pendingTracks);
		String ids = "";
		if (pendingTracks.size() == 0) {
			finish();
			return;
		}
		for (Enumeration en = pendingTracks.keys(); en.hasMoreElements();) {
			Integer id = (Integer) en.nextElement();
			if (ids.length() > 0) {
				ids = ids + "," + id;
			} else {
				ids = "trackIds=" + id;
			}
		}
		System.out.println("matched list: " + ids);

		// Set before either branch, because the local-file branch calls onDownloaded directly and
		// it must treat the data as metadata.
		step = 3;
		if (useLocalFile) {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(metadataFileUrl,
						Connector.READ);
				onDownloaded(null, fc.openInputStream(), fc.fileSize());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			metadataRequest = new ConnectionRequest(metadataUrl, this, null,
					5, ids.getBytes());
			metadataRequest.setRequestType(5);
			ConnectionManager.getInstance().submit(metadataRequest);
		}
	}

	/**
	 * Fetches the purchased track list; handling continues in onDownloaded with step 1.
	 */
	private void requestPurchasedTracks() {
		step = 1;
		rootTrack = null;
		if (useLocalFile) {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(inputFileUrl,
						Connector.READ);
				onDownloaded(null, fc.openInputStream(), fc.fileSize());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			purchasedTracksRequest = new ConnectionRequest(purchasedTracksUrl,
					this, null, 5, null);
			ConnectionManager.getInstance().submit(purchasedTracksRequest);
		}
	}

	/**
	 * A fresh parser is created per import; the media hub mode skips the track list and the local
	 * scan because its pending ids are already known.
	 */
	private void startImport() {
		System.out.println("start wap/moz import " + mode);
		trackParser = new MarkupNames();
		rootTrack = null;
		switch (mode) {
		case IMPORT_MEDIA_HUB:
			requestMetadata();
			break;
		case IMPORT_PURCHASED:
			requestPurchasedTracks();
			break;
		}
	}

	/**
	 * Closes whichever of the list, metadata and image requests exist; null fields are skipped.
	 */
	private void cancelRequests() {
		if (purchasedTracksRequest != null) {
			purchasedTracksRequest.close2();
		}
		if (metadataRequest != null) {
			metadataRequest.close2();
		}
		if (imageRequests != null) {
			for (Enumeration en = imageRequests.keys(); en.hasMoreElements();) {
				ConnectionRequest imgReq = (ConnectionRequest) en
						.nextElement();
				imgReq.close2();
			}
		}
	}

	private synchronized void cancel() {
		cancelled = true;
		cancelRequests();
	}

	/**
	 * Marks the running import cancelled, closes its requests, then waits on lock, which releases
	 * the monitor until finish calls notify. If instance is still set after waking, finish runs
	 * here. Returns at once when no import is running.
	 */
	public static void cancelImport() {
		System.out.println("cancel the import " + instance);
		synchronized (lock) {
			if (instance == null) {
				return;
			}
			instance.cancel();
			try {
				lock.wait();
				if (instance != null) {
					instance.finish();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println("after wait " + instance);
		}
	}

	public static void importTracks(ImportListener lstn, Hashtable pendingTracks) {
		runImport(lstn, IMPORT_MEDIA_HUB, pendingTracks);
	}

	public static void importPurchased(ImportListener lstn) {
		runImport(lstn, IMPORT_PURCHASED, null);
	}

	/**
	 * A second call while an import runs throws AppException(60008). The instance is published
	 * under lock before the thread starts, so cancelImport and finish can see it.
	 */
	private static void runImport(ImportListener lstn, int mode,
			Hashtable pendingTracks) {
		synchronized (lock) {
			if (instance != null) {
				throw new AppException(60008);
			}
			instance = new PurchaseImporter(lstn, mode, pendingTracks);
			final PurchaseImporter importer = instance;
			Thread thread = new Thread() {
				public final void run() {
					try {
						PurchaseImporter.startImporter(importer);
					} catch (RuntimeException re) {
						re.printStackTrace();
						synchronized (PurchaseImporter.getLock()) {
							if (PurchaseImporter.getInstance() == importer) {
								PurchaseImporter.cancelRequestsOf(importer);
								PurchaseImporter.finishImporter(importer);
							}
						}
					}
				}
			};
			/* run the import on its own thread */
			thread.start();
		}
	}

	/**
	 * Parser callback for the end of an element: climbs back to the parent so later elements
	 * attach to the right node.
	 */
	public final void onComplete() {
		currentTrack = currentTrack.parent;
	}

	/**
	 * Parser callback for a new element: the first node becomes the root, each later one a child
	 * of the current node, and the new node becomes current.
	 */
	public final void onStatus(int statusType, String value) {
		System.out.println("handleElementStart " + statusType + " " + value);
		MediaNode track = new MediaNode(statusType, value, 0);
		if (rootTrack == null) {
			rootTrack = track;
		} else {
			currentTrack.addChild(track);
		}
		currentTrack = track;
	}

	public final void onStatusDetail(int statusType, String key, String value) {
		System.out.println("handleProperty " + statusType + " " + key + " "
				+ value);
		// Type 6 sets the node name and type 5 its id via Integer.parseInt; every other type is
		// kept as an attribute.
		if (statusType == 6) {
			currentTrack.name = value;
		} else if (statusType == 5) {
			currentTrack.id = Integer.parseInt(value);
		} else {
			currentTrack.setAttribute(statusType, value);
		}
	}

	/**
	 * Removes tracks the library finds a history id for and appends extension to the file name
	 * (attribute 24) of the rest, e.g. "song" becomes "song.dcf", so they match local file names.
	 */
	private void filterTracks(MediaNode group) {
		MediaLibrary lib = MediaLibrary.getInstance();
		for (int i = 0; i < group.childCount(); i++) {
			MediaNode track = group.childAt(i);
			int trackId = track.id;
			System.out.println("trackId=" + trackId);
			try {
				int historyId = lib.findHistoryId(trackId);
				if (historyId >= 0) {
					group.removeChild(track);
					// The next child shifts into index i after a removal; e.g. removing A from
					// [A,B,C] leaves B at 0, and the decrement makes the loop visit it.
					i--;
					System.out.println("filter out=" + trackId);
				} else {
					/*
					 * alter the file name, so it can match local files on the
					 * client
					 */
					String fileName = (String) track.getString(24);
					track.setAttribute(24, fileName + extension);
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
	}

	/**
	 * Files whose extension is not exactly extension are ignored.
	 */
	private void matchFile(String dirName, String file) {
		System.out.println("Compare file " + file);

		/*
		 * skip files without the expected extension
		 */
		String fileName = file;
		int ind = fileName.lastIndexOf('.');
		if (ind < 0) {
			return;
		}
		String ext = fileName.substring(ind);
		System.out.println("extension=" + ext);
		if (!extension.equals(ext)) {
			return;
		}
		fileName = fileName.substring(0, ind);

		/*
		 * remove surrounding spaces before adding the extension back
		 */
		String trimmedFN = (fileName.trim()) + extension;
		System.out.println("trimmed file name = (" + trimmedFN + ")");

		Integer ihash = new Integer(trimmedFN.hashCode());
		MediaLibrary lib = MediaLibrary.getInstance();
		Vector trackVct = (Vector) filenameIndex.get(ihash);
		if (trackVct != null) {
			MediaNode mstrack;
			String nextFileName = null;
			int size = trackVct.size();
			for (int k = size - 1; k >= 0; k--) {
				mstrack = (MediaNode) trackVct.elementAt(k);
				nextFileName = (String) mstrack.getString(24);
				System.out.println("fn=" + nextFileName);
				if (nextFileName.equals(trimmedFN)) {
					String filePath = dirName + file;
					System.out.println("*MATCH* " + filePath);
					MediaField track = lib.findTrackByUrl(filePath);
					// files already in the library are not imported again
					if (track == null) {
						int trackId = mstrack.id;
						System.out.println("trackId " + trackId);
						// The server file name is replaced by the full local path.
						mstrack.setAttribute(24, filePath);
						Integer idInt = new Integer(trackId);
						pendingTracks.put(idInt, mstrack);
					}
					// The matched node leaves the index even when the file is already in the
					// library, so a second file with the same name cannot match it again.
					trackVct.removeElement(mstrack);
					return;
				}
			}
		}
	}

	/**
	 * finish runs before the throw, so the listener is told even if the exception is caught higher
	 * up.
	 */
	private void checkCancelled() {
		synchronized (lock) {
			if (cancelled) {
				finish();
				throw new RuntimeException("operation cancelled");
			}
		}
	}

	/**
	 * Walks directories depth first; "/" stands for the file system roots, each visited except
	 * root aliases. Entries ending in '/' are recursed into and others go to matchFile; a
	 * directory that fails to open or list is skipped after printing the error.
	 */
	private void listDirectory(String dirName) throws IOException {
		checkCancelled();
		System.out.println("switch to " + dirName);
		if (dirName.equals("/")) {
			for (Enumeration e = FileSystemRegistry.listRoots(); e
					.hasMoreElements();) {
				String root = (String) e.nextElement();
				root = FileNameUtils.normalizePath(root);
				if (StoragePaths.isRootAlias(root)) {
					System.out.println("skip alias " + root);
					continue;
				}
				System.out.println("root: " + root);
				listDirectory(root);
			}
			return;
		}
		String path = FileNameUtils.normalizePath(dirName);
		System.out.println("list directory " + path);
		if (path.equals(rootPath)) {
			return;
		}
		if (path.equals(aliasPath)) {
			return;
		}
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path,
					Connector.READ);
			Enumeration list = fc.list();
			while (list.hasMoreElements()) {
				checkCancelled();
				String next = (String) list.nextElement();
				char last = next.charAt(next.length() - 1);
				if (last == '/') {
					listDirectory(dirName + next);
				} else {
					try {
						matchFile(path, next);
					} catch (RuntimeException rt) {
						rt.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * An empty group finishes the import without scanning.
	 */
	private void buildIndex(MediaNode group) {
		step = 2;
		int childNumber = group.childCount();
		if (childNumber == 0) {
			finish();
			return;
		}
		System.out.println("create index " + group.childCount());
		for (int i = 0; i < group.childCount(); i++) {
			MediaNode track = group.childAt(i);
			String filename = (String) track.getString(24);
			System.out.println("add " + filename + " to the index.");
			Integer ihash = new Integer(filename.hashCode());
			Vector trackVct = (Vector) filenameIndex.get(ihash);
			if (trackVct == null) {
				trackVct = new Vector();
				filenameIndex.put(ihash, trackVct);
			}
			trackVct.addElement(track);
		}
		try {
			listDirectory("/");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each child group of type 42 is filtered, indexed and matched against local files before
	 * metadata is requested for the tracks the scan added.
	 */
	private void finishParsing() {
		MediaNode root = rootTrack;
		int count = root.childCount();
		for (int i = 0; i < count; i++) {
			MediaNode group = root.childAt(i);
			if (group.type == 42) {
				filterTracks(group);
				buildIndex(group);
			}
		}
		rootTrack = null;
		requestMetadata();
	}

	/**
	 * Swaps the pending entry for the metadata node, keeping the local path found earlier, and
	 * queues an image request keyed to the track id. Tracks not pending are skipped; tracks
	 * without an image URL (attribute 44) leave pending.
	 */
	private void requestImage(MediaNode trackDetail) {
		checkCancelled();
		Integer trid = new Integer(trackDetail.id);
		System.out.println("process track " + trackDetail.name + " "
				+ trid);
		MediaNode origTrack = (MediaNode) pendingTracks.get(trid);
		if (origTrack == null) {
			return;
		}
		String imageURL;
		String fileName = (String) origTrack.getString(24);
		System.out.println("real filename " + fileName);
		pendingTracks.put(trid, trackDetail);

		trackDetail.setAttribute(24, fileName);
		imageURL = (String) trackDetail.getString(44);
		System.out.println("imageUrl=" + imageURL);

		if (imageURL == null) {
			pendingTracks.remove(trid);
			return;
		}
		ConnectionRequest imgReq = new ConnectionRequest(imageURL,
				this, CacheManager.getInstance(), 7,
				null);
		imgReq.setRequestType(1);
		imageRequests.put(imgReq, trid);
	}

	/**
	 * Pending ids with no node in the metadata are dropped first. Requests are submitted only
	 * after all are queued, because a response that empties imageRequests early would trigger
	 * finish too soon. With nothing queued the import finishes.
	 */
	private void requestImages() {
		MediaNode root = rootTrack;
		int childNumber = root.childCount();
		step = 4;
		imageRequests = new Hashtable(pendingTracks.size());
		for (int i = 0; i < childNumber; i++) {
			MediaNode group = root.childAt(i);
			if (group.type != 42) {
				continue;
			}
			Enumeration en = pendingTracks.keys();
			for (; en.hasMoreElements();) {
				Integer id = (Integer) en.nextElement();
				MediaNode track = group.findChildById(id.intValue());
				if (track == null) {
					System.out
							.println("server did not return metadata for "
									+ id.intValue());
					pendingTracks.remove(id);
				}
			}
			int trackNumber = group.childCount();
			for (int j = 0; j < trackNumber; j++) {
				requestImage(group.childAt(j));
			}
		}
		rootTrack = null;
		if (imageRequests == null || imageRequests.size() == 0) {
			finish();
			return;
		}
		System.out.println("submit image requests " + imageRequests.size());
		for (Enumeration en = imageRequests.keys(); en.hasMoreElements();) {
			ConnectionRequest imgReq = (ConnectionRequest) en.nextElement();
			ConnectionManager.getInstance().submit(imgReq);
		}
	}

	/**
	 * Writes the image to the file named by suggestFilenames(...)[1], adds the track to the
	 * library and increments addedCount. A failure is printed and the track not counted, but the
	 * request is still removed, and whichever response empties imageRequests finishes the import.
	 */
	private void storeImage(ConnectionRequest req, InputStream in, long len) {
		Integer trid;
		MediaNode trackDetail;
		synchronized (this) {
			trid = (Integer) imageRequests.get(req);
			trackDetail = (MediaNode) pendingTracks.get(trid);
		}
		System.out.println("received image for track id " + trid.intValue());
		System.out.println("name=" + trackDetail.name);
		try {
			// Attribute 35 is stored back in parsed form and attribute 40 set to the track id
			// before the node is passed to suggestFilenames.
			Integer tid = (Integer) trackDetail.parseInt(35);
			trackDetail.setAttribute(35, tid);
			trackDetail.setAttribute(40, trid);

			MediaLibrary tt = MediaLibrary.getInstance();
			String[] names = tt.suggestFilenames(trackDetail);
			String name = names[1];
			System.out.println("suggested filename=" + name);
			FileBuffer fbuf = new FileBuffer(name, Connector.READ_WRITE, true);
			fbuf.truncate(0);
			byte[] buf = new byte[1024];
			int cnt = 0;
			int total = 0;
			// Reads in 1024-byte chunks until len bytes or end of stream, e.g. len 2500 usually
			// takes reads of 1024, 1024 and 452.
			while (total < len) {
				cnt = in.read(buf);
				if (cnt < 0) {
					break;
				}
				total += cnt;
				fbuf.writeBuffered(buf, cnt, false);
			}
			fbuf.reload();

			String title = (String) trackDetail.name;
			String album = (String) trackDetail.getString(7);
			Integer year_i = (Integer) trackDetail.parseInt(16);
			String genre = (String) trackDetail.getString(25);
			String artist = (String) trackDetail.getString(36);
			String aurl = (String) trackDetail.getString(10);
			String fileTitle = (String) trackDetail.getString(24);
			String trackNumberStr = trackDetail.getString(50);
			// Stays -1 when attribute 50 is empty or not a number.
			int trackNumber = -1;
			if (Utils.isNonEmpty(trackNumberStr)) {
				try {
					trackNumber = Integer.parseInt(trackNumberStr);
				} catch (NumberFormatException ex) {
				}
			}
			int fileSize = 0;
			tt.addTrack(title, album, genre, artist, aurl, fileTitle, name,
					(byte) 72, trid.intValue(), tid.intValue(),
					year_i.intValue(), trackNumber);

			synchronized (this) {
				addedCount++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		boolean done;
		synchronized (this) {
			imageRequests.remove(req);
			done = imageRequests.size() == 0;
		}
		if (done) {
			finish();
		}
	}

	/**
	 * Steps 1 and 3 parse the response into rootTrack through the callbacks, then continue to
	 * finishParsing or requestImages; step 4 stores an image. Any exception finishes the import.
	 */
	public final void onDownloaded(ConnectionRequest req, InputStream in,
			long len) {
		System.out.println("WAP Import step " + step
				+ " : received response from the server ");
		try {
			switch (step) {
			case 1:
			case 3: {
				rootTrack = null;
				currentTrack = null;
				StreamParser sparser = new StreamParser(trackParser);
				sparser.parse(in, this, null);
				currentTrack = null;
				if (step == 1) {
					purchasedTracksRequest = null;
					finishParsing();
				} else if (step == 3) {
					requestImages();
				}
			}
				break;
			case 4:
				storeImage(req, in, len);
				break;
			}
		} catch (Exception ex) {
			finish();
		}
	}

	/**
	 * A failed image request only removes itself and finishes when it was the last; a failure at
	 * any other step finishes at once.
	 */
	public final void onFailed(ConnectionRequest req, Exception e) {
		boolean done;
		synchronized (this) {
			if (step == 4) {
				Integer trid = (Integer) imageRequests.remove(req);
				System.out.println("image request for track " + trid.intValue()
						+ " failed.");
				done = imageRequests.size() == 0;
			} else {
				done = true;
			}
		}
		if (done) {
			finish();
		}
	}

	/**
	 * Only the current instance reports, so repeated calls do nothing. The listener gets
	 * addedCount and a removed count that is always 0; its exceptions are printed so the slot is
	 * still cleared.
	 */
	private void finish() {
		synchronized (lock) {
			if (instance != this) {
				return; // already finished, or replaced by a new import
			}
			int rem = 0;
			System.out.println("added: " + addedCount + " removed: " + rem);
			if (listener != null) {
				try {
					listener.onImportFinished(addedCount, rem);
				} catch (RuntimeException tw) {
					tw.printStackTrace();
				}
			}
			instance = null;
			lock.notify(); // unblocks cancelImport
		}
	}

	public static PurchaseImporter getInstance() {
		return instance;
	}

	/**
	 * Static entry points used by the worker thread in runImport.
	 */
	public static void startImporter(PurchaseImporter imp) {
		imp.startImport();
	}

	public static Object getLock() {
		return lock;
	}

	public static void cancelRequestsOf(PurchaseImporter imp) {
		imp.cancelRequests();
	}

	public static void finishImporter(PurchaseImporter imp) {
		imp.finish();
	}

}
