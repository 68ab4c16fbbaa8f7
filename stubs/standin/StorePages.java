package standin;

// A stand-in, not the real store server: builds the binary XML pages and documents of the stand-in
// music store from its catalog, in the shapes the program's readers take them: browser pages for
// PageBuilder (root "rmml", then "page" with its items), the promotion list for MetadataLoader, the
// purchased-track and metadata documents for SyncTask. Links point under the base URL the request
// came in on.

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StorePages {

	private final StoreCatalog catalog;
	private final String base;
	private final Set<Integer> owned;
	private final Map<String, Integer> ratings;

	StorePages(StoreCatalog catalog, String base, Set<Integer> owned, Map<String, Integer> ratings) {
		this.catalog = catalog;
		this.base = base;
		this.owned = owned;
		this.ratings = ratings;
	}

	byte[] welcome() {
		StoreWbxml w = begin("Welcome");
		w.element("textItem", "Welcome to the stand-in music store: " + catalog.all("artist").size() + " artists, "
				+ catalog.all("album").size() + " albums, " + catalog.all("track").size() + " tracks.");
		link(w, "Music store", null, base + "MusicStore.rcsa");
		link(w, "Help", null, base + "Help.rcsa");
		// shown once: the program keeps the setting and opens its home page from then on
		w.leaf("config", "name", "first.time", "value", "false");
		return end(w);
	}

	byte[] store() {
		StoreWbxml w = begin("Music store", "type", "remoteFilter", "url", base + "Search.rcsa?term=", "title", "Search");
		w.leaf("header", "title", "Promotions");
		for (String[] promotion : catalog.all("promotion")) {
			link(w, promotion[4], promotion[5], base + "PromotionDetails.rcsa?promotionId=" + promotion[1]);
		}
		w.leaf("header", "title", "Genres");
		for (String[] genre : catalog.all("genre")) {
			link(w, genre[2], null, base + "GenreDetails.rcsa?genreId=" + genre[1]);
		}
		w.leaf("header", "title", "Albums");
		albums(w, catalog.all("album"));
		link(w, "My online library", null, base + "myonlinelibrary/MyOnlineLibrary.rcsa?showMyOnlineLibrary");
		return end(w);
	}

	byte[] search(String term) {
		String key = term.trim().toLowerCase();
		StoreWbxml w = begin("Search: " + term, "type", "remoteFilter", "url", base + "Search.rcsa?term=", "title", "Search");
		List<String[]> artists = new ArrayList<String[]>();
		List<String[]> albums = new ArrayList<String[]>();
		List<String[]> tracks = new ArrayList<String[]>();
		if (key.length() > 0) {
			for (String[] artist : catalog.all("artist")) {
				if (artist[3].toLowerCase().contains(key) || catalog.genreOf(artist)[2].toLowerCase().contains(key)) {
					artists.add(artist);
				}
			}
			for (String[] album : catalog.all("album")) {
				if (album[4].toLowerCase().contains(key)) {
					albums.add(album);
				}
			}
			for (String[] track : catalog.all("track")) {
				if (track[6].toLowerCase().contains(key)) {
					tracks.add(track);
				}
			}
		}
		w.element("textItem", (artists.size() + albums.size() + tracks.size()) + " found for \"" + term + "\"");
		if (!artists.isEmpty()) {
			w.leaf("header", "title", "Artists");
			for (String[] artist : artists) {
				link(w, artist[3], catalog.genreOf(artist)[2], base + "ArtistDetails.rcsa?artistId=" + artist[1]);
			}
		}
		if (!albums.isEmpty()) {
			w.leaf("header", "title", "Albums");
			albums(w, albums);
		}
		if (!tracks.isEmpty()) {
			w.leaf("header", "title", "Tracks");
			tracks(w, tracks, true);
		}
		return end(w);
	}

	byte[] artist(int id) {
		String[] artist = catalog.get("artist", id);
		if (artist == null) {
			return notFound("artist " + id);
		}
		StoreWbxml w = begin(artist[3]);
		String[] genre = catalog.genreOf(artist);
		link(w, "Genre: " + genre[2], null, base + "GenreDetails.rcsa?genreId=" + genre[1]);
		List<String[]> albums = catalog.where("album", 2, id);
		w.leaf("header", "title", "Albums");
		albums(w, albums);
		w.leaf("header", "title", "Tracks");
		for (String[] album : albums) {
			tracks(w, catalog.where("track", 2, Integer.parseInt(album[1])), false);
		}
		return end(w);
	}

	byte[] album(int id) {
		String[] album = catalog.get("album", id);
		if (album == null) {
			return notFound("album " + id);
		}
		String[] artist = catalog.artistOf(album);
		List<String[]> tracks = catalog.where("track", 2, id);
		StoreWbxml w = begin(album[4]);
		cover(w, album, 140);
		w.open("textItem", "url", base + "ArtistDetails.rcsa?artistId=" + artist[1]).text(artist[3] + ", " + album[3]).close();
		w.leaf("header", "title", "Tracks");
		tracks(w, tracks, false);
		w.leaf("divider");
		downloadLink(w, "Download album", album[4], tracks, base + "Download.rcsa?albumId=" + id);
		return end(w);
	}

	byte[] track(int id) {
		String[] track = catalog.get("track", id);
		if (track == null) {
			return notFound("track " + id);
		}
		String[] album = catalog.albumOf(track);
		String[] artist = catalog.artistOf(album);
		String[] genre = catalog.genreOf(artist);
		StoreWbxml w = begin(track[6]);
		w.leaf("header", "title", track[6], "subTitle", time(track[4]));
		// the preview: a prelisten track (its stream's address) and the player panel that plays it
		w.leaf("track", "id", track[1], "name", track[6], "artistName", artist[3], "albumName", album[4], "context", "prelisten",
				"url", base + "Download.rcsa?prelisten&trackId=" + track[1]);
		w.leaf("playerinfo", "id", track[1], "title", track[6], "subTitle", artist[3], "image", coverUrl(album, 60));
		link(w, "Artist: " + artist[3], null, base + "ArtistDetails.rcsa?artistId=" + artist[1]);
		cover(w, album, 40);
		link(w, "Album: " + album[4], "Track " + track[3], base + "AlbumDetails.rcsa?albumId=" + album[1]);
		link(w, "Genre: " + genre[2], null, base + "GenreDetails.rcsa?genreId=" + genre[1]);
		downloadLink(w, "Download", track[6], single(track), base + "Download.rcsa?trackId=" + id);
		link(w, "More like this", null, base + "Recommendations.rcsa?trackId=" + id + "&albumId=" + album[1] + "&source=RECOP");
		return end(w);
	}

	/** By genre id, or by the genre name (the program's other genre link), else the track's genre. */
	byte[] genre(int id, String name, int trackId) {
		String[] genre = catalog.get("genre", id);
		for (String[] each : catalog.all("genre")) {
			if (genre == null && each[2].equalsIgnoreCase(name)) {
				genre = each;
			}
		}
		String[] track = catalog.get("track", trackId);
		if (genre == null && track != null) {
			genre = catalog.genreOf(catalog.artistOf(catalog.albumOf(track)));
		}
		if (genre == null) {
			return notFound("genre " + (name != null ? name : String.valueOf(id)));
		}
		StoreWbxml w = begin(genre[2]);
		List<String[]> albums = new ArrayList<String[]>();
		w.leaf("header", "title", "Artists");
		for (String[] artist : catalog.where("artist", 2, Integer.parseInt(genre[1]))) {
			link(w, artist[3], null, base + "ArtistDetails.rcsa?artistId=" + artist[1]);
			albums.addAll(catalog.where("album", 2, Integer.parseInt(artist[1])));
		}
		w.leaf("header", "title", "Albums");
		albums(w, albums);
		return end(w);
	}

	byte[] playlist(int id) {
		String[] playlist = catalog.get("playlist", id);
		if (playlist == null) {
			return notFound("playlist " + id);
		}
		List<String[]> tracks = tracksOf(playlist[2]);
		StoreWbxml w = begin(playlist[3]);
		tracks(w, tracks, true);
		w.leaf("divider");
		downloadLink(w, "Download playlist", playlist[3], tracks, base + "Download.rcsa?playlistId=" + id);
		return end(w);
	}

	byte[] promotion(int id) {
		String[] promotion = catalog.get("promotion", id);
		if (promotion == null) {
			return notFound("promotion " + id);
		}
		String kind = promotion[3].substring(0, promotion[3].indexOf(':'));
		String page = kind.substring(0, 1).toUpperCase() + kind.substring(1) + "Details.rcsa?" + kind + "Id=" + promotion[3].substring(kind.length() + 1);
		return message(promotion[4], promotion[5], "Go to " + kind, base + page);
	}

	byte[] help(boolean about) {
		return about ? message("About", "Stand-in music store: a local replacement of the store server, for trying the program "
				+ "out. It issues no licences and no keys; its tracks are plain MP3 files.", "Music store", base + "MusicStore.rcsa")
				: message("Help", "Browse the store by genre, artist or album, or search. A track or album page offers a "
						+ "download; downloaded tracks show up in your online library.", "Music store", base + "MusicStore.rcsa");
	}

	/** The set-up (sign-in) pages of the real store: the stand-in has no accounts. */
	byte[] setup() {
		// the server's wizard ends on the program's set-up link: purchased tracks, a full scan, then the next page
		return message("Phone set-up", "The stand-in store has no accounts and no sign-in. Finish fetches your tracks, scans the phone and opens the music store.",
				"Finish", "rn1://localLib/setupNewPhone|" + base + "MusicStore.rcsa");
	}

	byte[] library() {
		List<String[]> tracks = ownedTracks();
		StoreWbxml w = begin("My online library");
		w.element("textItem", tracks.size() + " tracks bought");
		// an empty revoke: the phone drops the licences that have expired
		w.leaf("revoke");
		tracks(w, tracks, true);
		if (!tracks.isEmpty()) {
			downloadLink(w, "Download all again", "My online library", tracks, base + "Download.rcsa?reDownload&trackIds=" + ids(tracks));
		}
		return end(w);
	}

	byte[] playbackFailed(int trackId) {
		String[] track = catalog.get("track", trackId);
		if (track == null) {
			return notFound("track " + trackId);
		}
		StoreWbxml w = begin("Playback failed");
		w.element("textItem", "\"" + track[6] + "\" could not be played. Downloading it again may help.");
		downloadLink(w, "Download again", track[6], single(track), base + "Download.rcsa?trackId=" + trackId);
		link(w, track[6], null, base + "TrackDetails.rcsa?trackId=" + trackId);
		return end(w);
	}

	byte[] licenceError(int trackId) {
		String[] track = catalog.get("track", trackId);
		String name = track != null ? "\"" + track[6] + "\"" : "this track";
		return message("No licence", "There is no licence for " + name + ": the stand-in store issues no licences and no keys. "
				+ "Its own tracks need none.", "Track details", base + "TrackDetails.rcsa?trackId=" + trackId);
	}

	/** Tracks of the same genre from other albums. */
	byte[] recommendations(int trackId, int albumId) {
		String[] track = catalog.get("track", trackId);
		String[] album = track != null ? catalog.albumOf(track) : catalog.get("album", albumId);
		if (album == null) {
			return notFound("album " + albumId);
		}
		String genre = catalog.genreOf(catalog.artistOf(album))[1];
		List<String[]> tracks = new ArrayList<String[]>();
		for (String[] each : catalog.all("track")) {
			String[] other = catalog.albumOf(each);
			if (!other[1].equals(album[1]) && catalog.genreOf(catalog.artistOf(other))[1].equals(genre)) {
				tracks.add(each);
			}
		}
		StoreWbxml w = begin("More like " + (track != null ? track[6] : album[4]));
		w.element("textItem", tracks.isEmpty() ? "Nothing else in this genre yet." : tracks.size() + " tracks in the same genre");
		tracks(w, tracks, true);
		return end(w);
	}

	/**
	 * The download page: a "download" element per track, each with its "track" element, which
	 * PageBuilder hands on as rn1://downloads/startTrackListDownload when the document ends; for a
	 * playlist they stand in its "playlist" element, which the program keeps as a playlist of its
	 * library (rn1://downloads/startPlaylistDownload).
	 */
	byte[] downloads(List<String[]> tracks, String title, String[] playlist) {
		StoreWbxml w = begin(title);
		w.element("textItem", tracks.isEmpty() ? "Nothing to download." : "Downloading " + tracks.size() + " track(s) to your phone.");
		if (playlist != null) {
			w.open("playlist", "id", playlist[1], "name", playlist[3], "type", "copy");
		}
		for (String[] track : tracks) {
			String[] album = catalog.albumOf(track);
			String[] artist = catalog.artistOf(album);
			link(w, track[6], artist[3], base + "TrackDetails.rcsa?trackId=" + track[1]);
			w.open("download", "url", base + "Download.rcsa?downloadMediaObject&type=MP3&trackId=" + track[1] + "&albumId=" + album[1],
					"len", catalog.mp3(track).length, "nextUrl", base + "Download.rcsa?downloadStatus&trackId=" + track[1] + "&status=",
					"context", "ftmd", "containerType", "mp3");
			// "url" is the file name: MediaStore.buildStoragePaths takes it with an extension, and with
			// the track id after a '_', which the library's scan reads back (MediaStore.parseFileIndex)
			w.leaf("track", "id", track[1], "name", track[6], "artistName", artist[3], "albumName", album[4],
					"genre", catalog.genreOf(artist)[2], "url", track[6] + "_" + track[1] + ".mp3", "image", coverUrl(album, 140),
					"artistId", artist[1], "albumId", album[1], "trackNumber", track[3]);
			w.close();
		}
		if (playlist != null) {
			w.close();
		}
		return end(w);
	}

	byte[] notFound(String what) {
		return message("Not found", "The store has no " + what + ".", "Music store", base + "MusicStore.rcsa");
	}

	private byte[] message(String title, String text, String linkTitle, String url) {
		StoreWbxml w = begin(title);
		w.element("textItem", text);
		link(w, linkTitle, null, url);
		return end(w);
	}

	/**
	 * The promotions for PromoLoader/MetadataLoader: a "promolist" (with its "expires", the time a
	 * day from now) of "special" entries, each with an "image" whose text is the picture's address,
	 * and inside it a second "promolist" with the banner entries. Both lists must hold entries.
	 */
	byte[] promotions() {
		StoreWbxml w = new StoreWbxml().open("rmml").open("promolist", "title", "Promotions", "expires", System.currentTimeMillis() + 86400000);
		promotionEntries(w, "list");
		w.open("promolist", "title", "banner");
		promotionEntries(w, "banner");
		return w.close().close().close().bytes();
	}

	private void promotionEntries(StoreWbxml w, String place) {
		for (String[] promotion : catalog.all("promotion")) {
			if (promotion[2].equals(place)) {
				w.open("special", "title", promotion[4], "url", base + "PromotionDetails.rcsa?promotionId=" + promotion[1]);
				w.element("image", base + "Image.rcsa?promotion=" + promotion[1] + "&w=120&h=60", "width", 120, "height", 60);
				w.close();
			}
		}
	}

	/** For SyncTask phase 1: the bought tracks, by id, name and file name (the program adds ".dcf"). */
	byte[] purchased() {
		StoreWbxml w = new StoreWbxml().open("rmml").open("metadata");
		for (String[] track : ownedTracks()) {
			w.leaf("track", "id", track[1], "name", track[6], "url", track[6]);
		}
		return w.close().close().bytes();
	}

	/**
	 * For SyncTask phase 3: the details of the tracks asked for, with the cover picture's address
	 * and the rating the synchronisation holds for the track, if any.
	 */
	byte[] metadata(String trackIds) {
		StoreWbxml w = new StoreWbxml().open("rmml").open("metadata");
		for (String[] track : tracksOf(trackIds)) {
			String[] album = catalog.albumOf(track);
			String[] artist = catalog.artistOf(album);
			w.leaf("track", "id", track[1], "name", track[6], "artistName", artist[3], "albumName", album[4],
					"albumId", album[1], "artistId", artist[1], "genre", catalog.genreOf(artist)[2],
					"trackNumber", track[3], "image", coverUrl(album, 140), "rate", ratings.get("track:" + track[1]));
		}
		return w.close().close().bytes();
	}

	List<String[]> tracksOf(String ids) {
		List<String[]> tracks = new ArrayList<String[]>();
		for (String id : (ids == null ? "" : ids).split(",")) {
			String[] track = catalog.get("track", StoreServer.number(id));
			if (track != null) {
				tracks.add(track);
			}
		}
		return tracks;
	}

	List<String[]> ownedTracks() {
		List<String[]> tracks = new ArrayList<String[]>();
		for (String[] track : catalog.all("track")) {
			if (track[5].equals("y") || owned.contains(Integer.valueOf(track[1]))) {
				tracks.add(track);
			}
		}
		return tracks;
	}

	/** A page with its title; a search page's "title" attribute is its search field's hint. */
	private StoreWbxml begin(String title, Object... attributes) {
		StoreWbxml w = new StoreWbxml().open("rmml").open("page", attributes);
		w.leaf("pageTitle", "title", title);
		return w;
	}

	private static byte[] end(StoreWbxml w) {
		w.leaf("command", "title", "Back", "type", "back", "url", "back");
		return w.close().close().bytes();
	}

	private static void link(StoreWbxml w, String title, String below, String url) {
		w.leaf("special", "title", title, "subTitle", below, "url", url);
	}

	/** An image element: PageBuilder puts it on the item that follows. */
	private void cover(StoreWbxml w, String[] album, int size) {
		w.element("image", coverUrl(album, size), "width", size, "height", size);
	}

	private String coverUrl(String[] album, int size) {
		return base + "Image.rcsa?album=" + album[1] + "&w=" + size + "&h=" + size;
	}

	private void albums(StoreWbxml w, Collection<String[]> albums) {
		for (String[] album : albums) {
			cover(w, album, 40);
			link(w, album[4], catalog.artistOf(album)[3] + ", " + album[3], base + "AlbumDetails.rcsa?albumId=" + album[1]);
		}
	}

	private void tracks(StoreWbxml w, List<String[]> tracks, boolean withArtist) {
		for (String[] track : tracks) {
			String below = time(track[4]);
			if (withArtist) {
				below = catalog.artistOf(catalog.albumOf(track))[3] + ", " + below;
			}
			link(w, track[3] + ". " + track[6], below, base + "TrackDetails.rcsa?trackId=" + track[1]);
		}
	}

	/**
	 * A link the program's DownloadManager takes: it checks the free space for requiredSpace bytes,
	 * then loads the continuation url, the download page; title names the item in its warning.
	 * title must come just before url.
	 */
	private void downloadLink(StoreWbxml w, String label, String title, List<String[]> tracks, String url) {
		long size = 0;
		for (String[] track : tracks) {
			size += catalog.mp3(track).length;
		}
		link(w, label, (size + 1023) / 1024 + " KB", "rn1://downloads/startDownload?requiredSpace=" + size
				+ "&title=" + encode(title) + "&url=" + encode(url));
	}

	private static List<String[]> single(String[] track) {
		List<String[]> list = new ArrayList<String[]>();
		list.add(track);
		return list;
	}

	private static String ids(List<String[]> tracks) {
		StringBuilder ids = new StringBuilder();
		for (String[] track : tracks) {
			ids.append(ids.length() > 0 ? "," : "").append(track[1]);
		}
		return ids.toString();
	}

	private static String time(String seconds) {
		int s = Integer.parseInt(seconds);
		return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
