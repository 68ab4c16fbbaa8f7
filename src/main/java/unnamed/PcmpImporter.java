package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Scans the pcmp directory for .pcmp files and imports the tracks and
 * playlists they describe into the media library.
 */
public final class PcmpImporter implements ItemComparator, StatusListener {

	private static PcmpImporter instance = null;

	private static Object lock = new Object();

	private String rootPath = null;
	private MarkupNames library;
	private MediaNode resultTree;
	private MediaNode currentNode;
	private int importedCount = 0;
	private ImportListener listener;
	private boolean cancelled;

	private static boolean initialized = false;

	private PcmpImporter(ImportListener listener) {

		this.listener = listener;

		// get pcmp dir
		rootPath = StoragePaths.getPcmpDir();
		rootPath = FileNameUtils.normalizePath(rootPath);
		new StringBuffer().append("using pcmp roots ").append(rootPath).toString();
	}

	private void importFile(String fileName) {

		new StringBuffer().append("import ").append(rootPath).append(fileName).toString();
		resultTree = null;

		// pass them to stream parser/ make some tree
		StreamParser dp = new StreamParser(library);

		Connection connection = null;
		InputStream is = null;
		try {

			connection = Connector.open(rootPath + fileName, Connector.READ);
			is = ((FileConnection)connection).openInputStream();

			dp.parse(is, this, null);

			is.close();

			new StringBuffer().append("m_resultTree ").append( resultTree ).append( " count ").append( (resultTree == null) ? 0 : resultTree.childCount()).toString();

			// process resulting tree and add tracks to playlist(s)
			if ((resultTree == null) || (resultTree.childCount() <= 0)) {
				return;
			}

			resultTree.dump(0);

			// m_resultTree is just a container, not really of any value
			MediaNode trees = resultTree;

			if (trees.type == 34) { // active tracks list

				for (int i = 0; i < trees.childCount(); i++) {

					checkCancelled();
					MediaNode m = trees.childAt(i);
					switch (m.type) {

						case 35:
							{
								addTrack(m);
								break;
							}

						case 36:
							{
								addPlaylist(m);
								break;
							}
					}

				}

			}

		}
		catch (Exception ex) {

			ex.printStackTrace();
		}
		finally {

			if (is != null) {

				try {

					is.close();
				}
				catch (IOException e) {

					e.printStackTrace();
				}

			}

			if (connection != null) {

				try {

					connection.close();
					if (!cancelled) {
						// remove PCMP file
						FileBuffer file = new FileBuffer(rootPath + fileName, 2);
						file.delete();
						file.reload();

					}
				}
				catch (Exception ex) {

					ex.printStackTrace();
					new StringBuffer().append("could not delete file ").append( ex.getMessage()).toString();
				}

			}
		}
	}

	private static void addPlaylist(MediaNode playlistNode) {

		new StringBuffer().append("addPlaylist ").append(playlistNode.name).toString();
		String title = playlistNode.name;

		MediaLibrary library = MediaLibrary.getInstance();
		MediaNode playlistRoot = library.getPlaylistRoot();

		MediaNode playlistRecord = null;

		// does playlist with title exist?
		for (int i = 0; i < playlistRoot.childCount(); i++) {

			MediaNode current = playlistRoot.childAt(i);
			if (current.name.equals(title)) {

				// found it
				playlistRecord = current;
				playlistRecord.clearChildren();
				break;
			}
		}

		// either add as child node to playlist root or find existing and add there
		if (playlistRecord == null) {

			playlistRecord = library.createPlaylist(title);
		}

		// add items to playlist
		for (int i = 0; i < playlistNode.childCount(); i++) {

			MediaNode playitem = playlistNode.childAt(i);
			String fileName = playitem.getString(24);

			// check whether file exists or not
			MediaNode track = library.findTrackByUrl(fileName);

			if (track != null) {
				if (MediaLibrary.fileExists(fileName)) {

					playlistRecord.addChild(track);
				}
				else {
					new StringBuffer().append("file does not physically exist ").append( fileName).toString();
				}
			}
			else {

				new StringBuffer().append("don't have track in database ").append( fileName).toString();
			}
		}
		// make sure playlist record is saved
		playlistRecord.setState(3);
		library.updatePlaylist(playlistRecord);
	}

    private void checkCancelled() {
        synchronized (lock) {
            if (cancelled) {
                finishImport();
                throw new RuntimeException("operation cancelled");
            }
        }
    }


	private void addTrack(MediaNode track) {

		String keyGuid = track.getString(6);
		new StringBuffer().append("addTrack ").append(track.name).append(" ").append( keyGuid).toString();

		// "unprotected" or "protected"
		String protection = track.getString(22);

		String inFileName = FileNameUtils.normalizePath(track.getString(24));

		MediaLibrary library = MediaLibrary.getInstance();

		// check if the file exists on the device physically
		if (!MediaLibrary.fileExists(inFileName)) {

			// just do nothing in case there is no such file
			return;
		}

		String trackLocation = track.getString(32);

		String title = track.getString(7);
		String artist = track.getString(25);
		String album = track.getString(36);
		String genre = track.getString(10);

		String strNumber = track.getString(50);

		int number = -1;
		if (Utils.isNonEmpty(strNumber)) {
			try {
				number = Integer.parseInt(strNumber);
			} catch (NumberFormatException exception) {
			}

		}

		new StringBuffer().append("import ").append(title).append(" ").append( artist).append(" ").append(album).append(" ").append( genre).append(" ").append( trackLocation).toString();

		MediaNode existingTrack = library.findTrackByUrl(inFileName);

		if ("unprotected".equals(protection)) {

			// this track might be already in the Mozart DB as protected
			if (existingTrack != null) {

				library.replaceTrack(existingTrack.id, keyGuid, title, artist,
						album, genre, inFileName, trackLocation, (byte) 0,
						-1, -1, -1, number);
				return;
			}
			// not in the database yet, add it
			library.addTrack(keyGuid, title, artist, album, genre, inFileName,
							trackLocation, (byte) 0, -1, -1, -1, number);
			importedCount++;
		}
		else if ("protected".equals(protection)) {

			int primaryType = 64;
			// check whether we already have a track with this id;
			// if so replace it, if not add it

			int parentPlaydataId = track.id;

			int playcount = -1;
			int skipcount = -1;

			Integer value = track.parseInt(16);
			playcount = (value != null) ? value.intValue() : playcount;

			value = track.parseInt(35);
			skipcount = (value != null) ? value.intValue() : skipcount;

			// check whether track is scheduled track
			Integer isScheduledTrack = track.parseInt(41);
			if ((isScheduledTrack != null) && (isScheduledTrack.intValue() == 1)) {
				primaryType = 68;
			}

			MediaNode parentPlaydataItem = library.getHistoryTrack(parentPlaydataId);

			if (parentPlaydataItem != null) {

				if (existingTrack != null) {

					if (parentPlaydataItem.id != existingTrack.id) {

						// the file belongs to another track, leave it
						return;
					}

				}

				library.replaceTrack(parentPlaydataItem.id, keyGuid, title,
								artist, album, genre, inFileName, trackLocation,
								(byte) primaryType, parentPlaydataId, skipcount,
								playcount, number);

			}
			else if (existingTrack == null) {

				library.addTrack(keyGuid, title, artist, album, genre, inFileName,
								trackLocation, (byte) primaryType, parentPlaydataId, skipcount, playcount, number);
				importedCount++;
			}
		}

	}

	private void finishImport() {

		synchronized (lock) {
			if (instance != this) {
				// already done, or a new import has replaced this one
				return;
			}

			new StringBuffer().append("PCMP import done, added: ").append( importedCount).append(" removed: ").append(0).toString();

			if (listener != null) {
				try {
					listener.onImportDone(importedCount, 0);
				}
				catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
			instance = null;
			lock.notify();
		}

	}

	private void scanDirectory() {

		// create markupnames
		library = new MarkupNames();
		Enumeration entries = null;
		Connection connection = null;
		FileConnection fileConnection = null;

		String tmpString;

		Vector pcmps = new Vector();

		try {
			connection = Connector.open(rootPath);
			fileConnection = (FileConnection) connection;

			entries = fileConnection.list("*.pcmp", false);

			while (entries.hasMoreElements()) {
				tmpString = (String) entries.nextElement();

				// keep only files whose names are hexadecimal numbers
				if (compare( tmpString, tmpString ) != 0) {
					pcmps.addElement(tmpString);
				}
			}

			if (pcmps.size() > 0) {
				HeapSort.sort(pcmps, this);

				for (int i = 0; i < pcmps.size(); i++) {
					String filepath = (String) pcmps.elementAt(i);
					checkCancelled();
					importFile(filepath);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (connection != null) {
				try {
					connection.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final int compare( Object o1, Object o2 ) {

		String nameA = stripExtension((String)o1);
		String nameB = stripExtension((String)o2);

		try {
			long numberA = Long.parseLong(nameA, 16);
			long numberB = Long.parseLong(nameB, 16);

			return ((numberA >= numberB) ? 1 : -1);
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static String stripExtension(String name) {
		int index = name.lastIndexOf('.');
		if (index >= 0) {
			name = name.substring(0, index);
		}
		return name;
	}

	/**
	 * A startup method, should be called from host application
	 */
	public static synchronized void startImport() {
		// do nothing more than once
		if (initialized == false) {
			initialized = true;
			startImportWithListener(null);
		}

	}

	/** calls startup with a listener parameter. Returns immediately.
	 */
	public static synchronized void startImportWithListener(ImportListener listener) {
		synchronized (lock) {
			if (instance != null) {
				// if we have a delayed listener, use it
				if (instance.listener == null && listener != null) {
					instance.listener = listener;
					return;
				}
				else {
					throw new AppException(60008);
				}
			}
			instance = new PcmpImporter(listener);
			instance.startImportThread();
		}
	}

	private void startImportThread() {
		final PcmpImporter importer = this;
		Thread thread = new Thread() {
			public void run() {
				try {
					PcmpImporter.scanFor(importer);
				}
				catch (RuntimeException ex) {
					ex.printStackTrace();
				}
				finally {
					synchronized (PcmpImporter.getLock()) {
						if (PcmpImporter.getInstance() == importer) {
							finishFor(importer);
						}
					}
				}
			}
		};
		thread.setPriority(2);
		thread.start();
	}

	public final void onComplete() {
		currentNode = currentNode.parent;
	}

	public final void onStatus( int id, String value ) {
		new StringBuffer().append("handleElementStart 0x").append( Integer.toHexString(id)).append(" ").append( value).toString();

		MediaNode node = new MediaNode(id, value, 0);

		if (resultTree == null) {

			resultTree = node;
		}
		else {

			new StringBuffer().append("add to current node ").append( currentNode).toString();
			currentNode.addChild(node);
		}

		// reassign current node
		currentNode = node;
	}

	public final void onStatusDetail( int id, String name, String value ) {
		new StringBuffer().append("handleProperty 0x").append( Integer.toHexString(id)).append(" ").append( name).append(" ").append( value).toString();

		// set the name of the current node
		if (id == 6) {
			currentNode.name = value;
		}
		// set the id of the current node
		else if (id == 5) {
			currentNode.id = Integer.parseInt(value);
		}
		else {

			currentNode.setAttribute(id, value);
		}

	}

	/**
	 * Sets the cancelled flag of the running import and waits until the
	 * import has finished. Returns immediately if no import is running.
	 */
	public static void cancelImport() {

		new StringBuffer().append("cancel the import ").append( instance).toString();
		synchronized (lock) {
			// singleton already finished, exit
			if (instance == null) {
				return;
			}

			// set the cancelled flag
			instance.cancelled = true;

			try {
				lock.wait();
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			new StringBuffer().append("after wait ").append( instance).toString();
		}
	}

	public static PcmpImporter getInstance() {
		return instance;
	}

	public static void scanFor(PcmpImporter importer) {
		importer.scanDirectory();
	}

	public static Object getLock() {
		return lock;
	}

	public static void finishFor(PcmpImporter importer) {
		importer.finishImport();
	}
}
