/*
 * Keeps a single cache of a user's music library and fills it from XML responses that
 * MetaDataParser reports through openElement, text and closeElement. One set of handlers works in
 * two phases. While loading is false, index sections record per-letter start positions and give
 * each category its total; closing a library element then switches loading on and calls onReady on
 * each registered PageParser. After that, list responses store each item's id at a numeric
 * position, counted from the itemOffset chosen by requestIndexData, along with name and artist
 * lookups keyed by id. getItemName serves views by position and, on a miss with no request
 * pending, queues one paged request.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class RhapsodyLibrary implements ResponseHandler, DownloadListener {
	/**
	 * Built eagerly when the class loads; the constructor allocates all lookup tables and index
	 * arrays, so only listeners starts out null.
	 */
	private static final RhapsodyLibrary INSTANCE = new RhapsodyLibrary();

	/**
	 * Column codes for getItemName, getItemId and the index accessors; indexFor maps any code
	 * other than ARTIST, ALBUM, TRACK and PLAYLIST to the station index.
	 */
	public static final int TRACK = 0;
	public static final int PLAYLIST = 10;
	public static final int CHANNEL = 8;
	public static final int ARTIST = 2;
	public static final int ALBUM = 4;
	public static final int TRACK_BYARTIST = 13;
	public static final int ALBUM_BYARTIST = 12;

	/**
	 * False during the index phase and true once the library element closes; openElement uses it
	 * to decide whether tags are read as index sections or item lists.
	 */
	private boolean loading = false;
	/**
	 * Set when a library element opens in the index phase, so only its matching close calls
	 * notifyListeners.
	 */
	private boolean libraryEnded = false;
	private Vector listeners = null;
	/**
	 * At most one paged request is in flight; getItemName starts a new one only while this is
	 * null, and completion or failure clears it.
	 */
	private ResourceRequest pendingRequest = null;
	/**
	 * Id-to-name lookups; trackArtists and albumArtists map a track or album id to the artist's
	 * name, not to an artist id.
	 */
	private Hashtable trackNames = null;
	private Hashtable artistNames = null;
	private Hashtable albumNames = null;
	private Hashtable albumArtists = null;
	private Hashtable trackArtists = null;
	private Hashtable channelNames = null;
	private Hashtable playlistNames = null;
	/**
	 * Each index has 40 rows of {key character, start position, row size}; key and start begin at
	 * -1 and size at 0.
	 */
	private int[][] artistIndex = null;
	private int[][] albumIndex = null;
	private int[][] trackIndex = null;
	private int[][] playlistIndex = null;
	private int[][] stationIndex = null;
	// Table to associate positions with objects ids
	private Hashtable artistIds = null;
	private Hashtable albumIds = null;
	private Hashtable trackIds = null;
	private Hashtable playlistIds = null;
	private Hashtable channelIds = null;
	// Total number of objects
	private int artistTotal = -1;
	/**
	 * Each total stays -1 until its index section closes, and requestIndexData rejects any offset
	 * above it, so nothing is fetched before the index arrives.
	 */
	private int albumTotal = -1;
	private int trackTotal = -1;
	private int playlistTotal = -1;
	private int stationTotal = -1;
	/**
	 * Next row to write in the index section being read; reset to 0 whenever a section opens.
	 */
	private int indexCursor = 0;
	/**
	 * Position for the next parsed list item; requestIndexData sets it to the first unknown
	 * position and closeElement advances it once per item, which lines up response items with view
	 * positions.
	 */
	private int itemOffset = 0;
	private MetaDataParser xmlParser = null;
	public ViewManager callback = null;

	/**
	 * Most recently opened element name; text routes character data by it.
	 */
	private String currentTag = null;
	/**
	 * Start attribute of the latest index element, copied into the row that its text fills.
	 */
	private int currentStart = 0;

	/**
	 * Collected from an item's child elements; closeElement stores them and resets them to null
	 * before the next item.
	 */
	private String currentId = null;
	private String currentName = null;
	private String currentArtistId = null;
	private String currentArtistName = null;
	private String currentAlbumId = null;
	private String currentAlbumName = null;

	// XML parse state
	private boolean inAlbumIndex = false;
	private boolean inArtistIndex = false;
	private boolean inTrackIndex = false;
	private boolean inPlaylistIndex = false;
	private boolean inStationIndex = false;
	private boolean inArtistList = false;
	private boolean inAlbumList = false;
	private boolean inTrackList = false;
	private boolean inPlaylistList = false;
	private boolean inChannelList = false;

	private RhapsodyLibrary() {
		trackNames = new Hashtable();
		artistNames = new Hashtable();
		albumNames = new Hashtable();
		albumArtists = new Hashtable();
		trackArtists = new Hashtable();
		channelNames = new Hashtable();
		playlistNames = new Hashtable();
		artistIds = new Hashtable();
		albumIds = new Hashtable();
		trackIds = new Hashtable();
		playlistIds = new Hashtable();
		channelIds = new Hashtable();
		artistIndex = newIndex();
		albumIndex = newIndex();
		trackIndex = newIndex();
		playlistIndex = newIndex();
		stationIndex = newIndex();
	}

	private static int[][] newIndex() {
		int[][] index = new int[40][3];
		for (int i = 0; i < 40; i++) {
			index[i][0] = -1;
			index[i][1] = -1;
		}
		return index;
	}

	public static RhapsodyLibrary getInstance() {
		if (INSTANCE == null) {
			throw new RuntimeException("Rhasody library instance creation failed");
		}
		return INSTANCE;
	}

	public final void addListener(PageParser p) {
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(p);
	}

	/**
	 * Switches to list mode before calling onReady, so responses to any requests made from onReady
	 * are parsed as lists.
	 */
	private void notifyListeners() {
		libraryEnded = false;
		loading = true;
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				PageParser p = (PageParser) listeners.elementAt(i);
				p.onReady();
			}
		}
	}

	/**
	 * Runs on an error element and returns to index mode, so a later library response is read as
	 * index sections again.
	 */
	private void resetListeners() {
		libraryEnded = false;
		loading = false;
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i);
			}
		}
	}

	/**
	 * The first value stored for an id wins and later responses never overwrite it; the six put
	 * methods below follow the same rule. Hashtable throws NullPointerException on a null key or
	 * value, so every item needs an id and this field.
	 */
	private void putTrackName(String id, String name) {
		if (trackNames != null) {
			if (!trackNames.containsKey(id)) {
				trackNames.put(id, name);
			}
		}
	}

	private void putArtistName(String id, String name) {
		if (artistNames != null) {
			if (!artistNames.containsKey(id)) {
				artistNames.put(id, name);
			}
		}
	}

	private void putAlbumName(String id, String name) {
		if (albumNames != null) {
			if (!albumNames.containsKey(id)) {
				albumNames.put(id, name);
			}
		}
	}

	private void putTrackArtist(String id, String artistName) {
		if (trackArtists != null) {
			if (!trackArtists.containsKey(id)) {
				trackArtists.put(id, artistName);
			}
		}
	}

	private void putAlbumArtist(String id, String artistName) {
		if (albumArtists != null) {
			if (!albumArtists.containsKey(id)) {
				albumArtists.put(id, artistName);
			}
		}
	}

	private void putChannelName(String id, String name) {
		if (channelNames != null) {
			if (!channelNames.containsKey(id)) {
				channelNames.put(id, name);
			}
		}
	}

	private void putPlaylistName(String id, String name) {
		if (playlistNames != null) {
			if (!playlistNames.containsKey(id)) {
				playlistNames.put(id, name);
			}
		}
	}

	/**
	 * Fetches the run of unknown positions around offset in one request. Going forward it counts
	 * missing ids from offset, stopping at the first known id or after count. Unless offset is 0,
	 * it then walks back from offset itself, up to 30 steps if one id was missing or 10 if more
	 * were, moving itemOffset down for each unknown id. Example: with 50..79 unknown, 30 are
	 * missing, then 50..41 add 10, so the request asks for offset 40, count 40.
	 */
	private void requestIndexData(String backendCmd, int offset, int count, Hashtable idCollection, int maxSize) {
		String toString = new StringBuffer().append("requestIndexData(").append(offset).append(",").append(count)
				.append(",").append(maxSize).append(")").toString();
		itemOffset = offset;
		// maxSize is -1 until the index is parsed, so any nonnegative offset returns here until
		// then.
		if (itemOffset > maxSize) {
			return;
		}
		int missed = 0;
		for (int i = itemOffset; i < itemOffset + count; i++) {
			if ((String) idCollection.get(new Integer(i)) != null) {
				break;
			}
			missed++;
		}
		if (itemOffset != 0) {
			int rollback = 0;
			if (missed == 1) {
				rollback = 30;
			} else if (missed > 1) {
				rollback = 10;
			}
			// The walk starts at offset, so an unknown offset counts in both passes; one unknown
			// at 50 with 49 known gives offset 49, count 2. The i > 0 bound keeps itemOffset from
			// going below 0.
			for (int i = offset; i > offset - rollback && i > 0; i--) {
				if ((String) idCollection.get(new Integer(i)) != null) {
					break;
				}
				missed++;
				itemOffset--;
			}
		}
		// The host comes from Theme's errorMessage, and the username and password parameters from
		// its label and hint.
		if (missed != 0) {
			String rUrl = new StringBuffer().append("http://").append(Theme.getInstance().errorMessage)
					.append("/mrhapsody/?cmd=").append(backendCmd).append("&offset=").append(itemOffset)
					.append("&count=").append(missed).append("&index=no").append("&username=")
					.append(Theme.getInstance().label).append("&password=").append(Theme.getInstance().hint)
					.toString();
			String toString2 = new StringBuffer().append("Request:").append(rUrl).toString();
			// This object is passed as the handler, so the result returns through onComplete or
			// onFailure.
			pendingRequest = new ResourceRequest(rUrl, this, null, 4, null);
			((ConnectionManager)ObjectCache.get(1)).enqueue(pendingRequest);
		}
	}

	/**
	 * Turns libAlbum, libArtist and libPlaylist links into server commands, using the text after
	 * the last '=' as the id; an album link ending in id=42 gives
	 * cmd=getalltracksforalbuminlibrary&id=42. Any other URL comes back unchanged. A link with no
	 * '=' uses the whole string as the id, because lastIndexOf returns -1.
	 */
	public static String toHttpUrl(String mediaUrl) {
		String url = mediaUrl;
		int pos = mediaUrl.lastIndexOf('=');
		if (mediaUrl.startsWith("rhap://libAlbum")) {
			url = new StringBuffer().append("http://").append(Theme.getInstance().errorMessage)
					.append("/mrhapsody/?cmd=getalltracksforalbuminlibrary&id=").append(mediaUrl.substring(pos + 1))
					.append("&username=").append(Theme.getInstance().label).append("&password=")
					.append(Theme.getInstance().hint).toString();
		} else if (mediaUrl.startsWith("rhap://libArtist")) {
			url = new StringBuffer().append("http://").append(Theme.getInstance().errorMessage)
					.append("/mrhapsody/?cmd=getallalbumsforartistinlibrary&id=").append(mediaUrl.substring(pos + 1))
					.append("&username=").append(Theme.getInstance().label).append("&password=")
					.append(Theme.getInstance().hint).toString();
		} else if (mediaUrl.startsWith("rhap://libPlaylist")) {
			url = new StringBuffer().append("http://").append(Theme.getInstance().errorMessage)
					.append("/mrhapsody/?cmd=getplaylistdetails&id=").append(mediaUrl.substring(pos + 1))
					.append("&username=").append(Theme.getInstance().label).append("&password=")
					.append(Theme.getInstance().hint).toString();
		}
		return url;
	}

	/**
	 * Each response gets a fresh parser. pendingRequest is cleared only after parse returns, so
	 * getItemName calls made during parsing queue nothing.
	 */
	public final void onComplete(ResourceRequest request, InputStream input, long length) {
		xmlParser = new MetaDataParser();
		xmlParser.handler = this;
		xmlParser.parse(input);
		pendingRequest = null;
	}

	/**
	 * Clearing this lets the next getItemName miss retry the same range.
	 */
	public final void onFailure(ResourceRequest request, Exception e) {
		pendingRequest = null;
	}

	/**
	 * In index mode, an index element supplies its start attribute and category elements open a
	 * section. After loading, only the list wrappers set flags, and item elements are handled when
	 * they close.
	 */
	public final void openElement(int depth, String name, AttributeList atts) {
		String toString = new StringBuffer().append("<").append(name).append(">").toString();
		currentTag = name;
		if (!loading) {
			if (name.equals("index")) {
				if (atts != null) {
					for (int i = 0; i < atts.count; i++) {
						Attribute item = atts.get(i);
						String id = item.name;
						if (id.equals("start")) {
							currentStart = item.getInt(0);
						}
					}
				}
			} else if (name.equals("album")) {
				inAlbumIndex = true;
				indexCursor = 0;
			} else if (name.equals("artist")) {
				inArtistIndex = true;
				indexCursor = 0;
			} else if (name.equals("track")) {
				inTrackIndex = true;
				indexCursor = 0;
			} else if (name.equals("playlist")) {
				inPlaylistIndex = true;
				indexCursor = 0;
			} else if (name.equals("station")) {
				inStationIndex = true;
				indexCursor = 0;
			} else if (name.equals("library")) {
				libraryEnded = true;
			}
		} else if (name.equals("artistlist")) {
			inArtistList = true;
		} else if (name.equals("albumlist")) {
			inAlbumList = true;
		} else if (name.equals("tracklist")) {
			inTrackList = true;
		} else if (name.equals("channellist")) {
			inChannelList = true;
		} else if (name.equals("playlistlist")) {
			inPlaylistList = true;
		}
	}

	/**
	 * Index text names the row's letter, and only its first character is kept. An END entry writes
	 * just the start, so on a fresh table that row keeps key -1: getCount skips it, but it still
	 * marks the total for computeIndexEnd. A section holds at most 40 entries including END; a
	 * 41st throws ArrayIndexOutOfBoundsException.
	 */
	public final void text(String data) {
		if (currentTag.equals("index")) {
			if (inArtistIndex) {
				if (!data.equals("END")) {
					artistIndex[indexCursor][0] = data.charAt(0);
				}
				artistIndex[indexCursor][1] = currentStart;
				indexCursor++;
			} else if (inAlbumIndex) {
				if (!data.equals("END")) {
					albumIndex[indexCursor][0] = data.charAt(0);
				}
				albumIndex[indexCursor][1] = currentStart;
				indexCursor++;
			} else if (inTrackIndex) {
				if (!data.equals("END")) {
					trackIndex[indexCursor][0] = data.charAt(0);
				}
				trackIndex[indexCursor][1] = currentStart;
				indexCursor++;
			} else if (inPlaylistIndex) {
				if (!data.equals("END")) {
					playlistIndex[indexCursor][0] = data.charAt(0);
				}
				playlistIndex[indexCursor][1] = currentStart;
				indexCursor++;
			} else if (inStationIndex) {
				if (!data.equals("END")) {
					stationIndex[indexCursor][0] = data.charAt(0);
				}
				stationIndex[indexCursor][1] = currentStart;
				indexCursor++;
			}
			return;
		}
		// Outside index text, data is held by tag until the enclosing item closes.
		if (currentTag.equals("id")) {
			currentId = data;
		} else if (currentTag.equals("name")) {
			currentName = data;
		} else if (currentTag.equals("artistid")) {
			currentArtistId = data;
		} else if (currentTag.equals("artistname")) {
			currentArtistName = data;
		} else if (currentTag.equals("albumid")) {
			currentAlbumId = data;
		} else if (currentTag.equals("albumname")) {
			currentAlbumName = data;
		}
	}

	/**
	 * The index branches are tested first and need their in*Index flag, because artist, album,
	 * track and playlist also name list items. In list mode those flags stay false, so the same
	 * names fall through to item storage.
	 */
	public final void closeElement(int depth, String name) {
		String toString = new StringBuffer().append("</").append(name).append(">").toString();
		if (name.equals("album") && inAlbumIndex) {
			inAlbumIndex = false;
			albumTotal = computeIndexEnd(albumIndex);
		} else if (name.equals("artist") && inArtistIndex) {
			inArtistIndex = false;
			artistTotal = computeIndexEnd(artistIndex);
		} else if (name.equals("track") && inTrackIndex) {
			inTrackIndex = false;
			trackTotal = computeIndexEnd(trackIndex);
		} else if (name.equals("playlist") && inPlaylistIndex) {
			inPlaylistIndex = false;
			playlistTotal = computeIndexEnd(playlistIndex);
		} else if (name.equals("station") && inStationIndex) {
			inStationIndex = false;
			stationTotal = computeIndexEnd(stationIndex);
		} else if (inArtistList && name.equals("artist")) {
			// Each item is stored at itemOffset, which then advances, so the nth item of a
			// response lands at the request's start plus n.
			putArtistName(currentId, currentName);
			artistIds.put(new Integer(itemOffset), currentId);
			itemOffset++;
			currentId = null;
			currentName = null;
		} else if (inAlbumList && name.equals("album")) {
			putAlbumName(currentId, currentName);
			putArtistName(currentArtistId, currentArtistName);
			putAlbumArtist(currentId, currentArtistName);
			albumIds.put(new Integer(itemOffset), currentId);
			itemOffset++;
			currentId = null;
			currentName = null;
			currentArtistId = null;
			currentArtistName = null;
		} else if (inTrackList && name.equals("track")) {
			putTrackName(currentId, currentName);
			putArtistName(currentArtistId, currentArtistName);
			putAlbumName(currentAlbumId, currentAlbumName);
			putTrackArtist(currentId, currentArtistName);
			putAlbumArtist(currentAlbumId, currentArtistName);
			trackIds.put(new Integer(itemOffset), currentId);

			itemOffset++;
			currentId = null;
			currentName = null;
			currentArtistId = null;
			currentArtistName = null;
			currentAlbumId = null;
			currentAlbumName = null;
		} else if (inChannelList && name.equals("channel")) {
			putChannelName(currentId, currentName);
			channelIds.put(new Integer(itemOffset), currentId);
			itemOffset++;
			currentId = null;
			currentName = null;
		} else if (inPlaylistList && name.equals("playlist")) {
			putPlaylistName(currentId, currentName);
			playlistIds.put(new Integer(itemOffset), currentId);
			itemOffset++;
			currentId = null;
			currentName = null;
		} else if (name.equals("artistlist")) {
			// Closing a list asks the view to repaint, so rows that got null from getItemName can
			// show the new names.
			inArtistList = false;
			if (callback != null) {
				callback.requestRepaint();
			}
		} else if (name.equals("albumlist")) {
			inAlbumList = false;
			if (callback != null) {
				callback.requestRepaint();
			}
		} else if (name.equals("tracklist")) {
			inTrackList = false;
			if (callback != null) {
				callback.requestRepaint();
			}
		} else if (name.equals("channellist")) {
			inChannelList = false;
			if (callback != null) {
				callback.requestRepaint();
			}
		} else if (name.equals("playlistlist")) {
			inPlaylistList = false;
			if (callback != null) {
				callback.requestRepaint();
			}
		} else if (name.equals("library") && libraryEnded) {
			notifyListeners();
		} else if (name.equals("error")) {
			resetListeners();
		}
	}

	/**
	 * Sets each row's size to the next row's start minus its own, stopping at the first row whose
	 * start is -1, then returns the last filled row's start plus its size. With starts 0, 12 and
	 * 30 (END), the sizes become 12 and 18 and the total is 30, since the last row's size is still
	 * 0.
	 */
	private static int computeIndexEnd(int[][] artistIndex) {
		int previousRef = 0;
		int ref = 0;
		for (int i = 1; i < 40; i++) {
			if (artistIndex[i][1] == -1) {
				break;
			}
			previousRef = ref;
			ref = i;
			artistIndex[previousRef][2] = artistIndex[ref][1] - artistIndex[previousRef][1];
		}
		int end = artistIndex[ref][1] + artistIndex[ref][2];

		return end;
	}

	private int[][] indexFor(int type) {
		int[][] index;
		if (type == ARTIST) {
			index = artistIndex;
		} else if (type == ALBUM) {
			index = albumIndex;
		} else if (type == TRACK) {
			index = trackIndex;
		} else if (type == PLAYLIST) {
			index = playlistIndex;
		} else {
			index = stationIndex;
		}
		return index;
	}

	/**
	 * Counts only rows with a key, so the END row and unused rows are excluded.
	 */
	public final int getCount(int col) {
		int count = 0;
		int[][] index = indexFor(col);
		for (int i = 0; i < 40; i++) {
			if (index[i][0] != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes row i's key to keys[i] and skips keyless rows, so keys must reach the last keyed row,
	 * and skipped slots keep what they held.
	 */
	public final void fillIndexKeys(int col, char[] keys) {
		int[][] index = indexFor(col);
		for (int i = 0; i < 40; i++) {
			if (index[i][0] != -1) {
				keys[i] = (char) index[i][0];
			}
		}
	}

	/**
	 * Uses the same layout as fillIndexKeys, writing row i's start to offsets[i].
	 */
	public final void fillIndexOffsets(int col, int[] offsets) {
		int[][] index = indexFor(col);
		for (int i = 0; i < 40; i++) {
			if (index[i][0] != -1) {
				offsets[i] = index[i][1];
			}
		}
	}

	/**
	 * Sizes come from computeIndexEnd and stay 0 until the section's close is parsed.
	 */
	public final void fillIndexSizes(int col, int[] sizes) {
		int[][] index = indexFor(col);
		for (int i = 0; i < 40; i++) {
			if (index[i][0] != -1) {
				sizes[i] = index[i][2];
			}
		}
	}

	/**
	 * Returns null for an unknown position. On a miss in a fetchable column with no request
	 * pending, it asks requestIndexData for up to 30 positions from offset, and the name is
	 * available on a later call. The BYARTIST columns return the item's artist name and never
	 * fetch; they rely on ALBUM or TRACK fetches to fill the shared id tables.
	 */
	public final String getItemName(int col, int offset) {
		String key = null;
		if (col == ARTIST) {
			key = (String) artistIds.get(new Integer(offset));
			if (key != null) {
				return (String) artistNames.get(key);
			} else if (pendingRequest == null) {
				requestIndexData("getlibraryartists", offset, 30, artistIds, artistTotal);
			}
		} else if (col == ALBUM) {
			key = (String) albumIds.get(new Integer(offset));
			if (key != null) {
				return (String) albumNames.get(key);
			} else if (pendingRequest == null) {
				requestIndexData("getlibraryalbums", offset, 30, albumIds, albumTotal);
			}
		} else if (col == ALBUM_BYARTIST) {
			key = (String) albumIds.get(new Integer(offset));
			if (key != null) {
				return (String) albumArtists.get(key);
			}
		} else if (col == TRACK) {
			key = (String) trackIds.get(new Integer(offset));
			if (key != null) {
				return (String) trackNames.get(key);
			} else if (pendingRequest == null) {
				requestIndexData("getlibrarytracks", offset, 30, trackIds, trackTotal);
			}
		} else if (col == TRACK_BYARTIST) {
			key = (String) trackIds.get(new Integer(offset));
			if (key != null) {
				return (String) trackArtists.get(key);
			}
		} else if (col == CHANNEL) {
			key = (String) channelIds.get(new Integer(offset));
			if (key != null) {
				return (String) channelNames.get(key);
			} else if (pendingRequest == null) {
				// Channels are bounded by the station total.
				requestIndexData("getlibrarychannels", offset, 30, channelIds, stationTotal);
			}
		} else if (col == PLAYLIST) {
			key = (String) playlistIds.get(new Integer(offset));
			if (key != null) {
				return (String) playlistNames.get(key);
			} else if (pendingRequest == null) {
				requestIndexData("getlibraryplaylists", offset, 30, playlistIds, playlistTotal);
			}
		}
		return null;
	}

	/**
	 * Lookup only, with no fetching; the BYARTIST columns share ids with their base column.
	 */
	public final String getItemId(int col, int offset) {
		if (col == ARTIST) {
			return (String) artistIds.get(new Integer(offset));
		} else if (col == ALBUM) {
			return (String) albumIds.get(new Integer(offset));
		} else if (col == ALBUM_BYARTIST) {
			return (String) albumIds.get(new Integer(offset));
		} else if (col == TRACK) {
			return (String) trackIds.get(new Integer(offset));
		} else if (col == TRACK_BYARTIST) {
			return (String) trackIds.get(new Integer(offset));
		} else if (col == CHANNEL) {
			return (String) channelIds.get(new Integer(offset));
		} else if (col == PLAYLIST) {
			return (String) playlistIds.get(new Integer(offset));
		}
		return null;
	}

	/**
	 * Looks up the position 15 ahead or behind to start a fetch early. A direction of 0 counts as
	 * backward, and backward positions are clamped at 0.
	 */
	public final void prefetchNearby(int col, int position, int direction) {
		if (direction > 0) {
			getItemName(col, position + 15);
		} else {
			getItemName(col, Math.max(position - 15, 0));
		}
	}

}
