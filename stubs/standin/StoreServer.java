package standin;

// A stand-in, not the real store server: a small local replacement of the music store server the
// program talks to under http://music.example/rcsa/, for trying the program out. It answers every
// address of the program's defaults (AppConfig) from the catalog in store-catalog.txt: store pages,
// search, details, promotions, previews and downloads (MP3 files made in code, with Range),
// purchased tracks, metadata and rating synchronisation. The licence server part always refuses:
// no licence, no key.
//
// Start (from the project folder): java -cp target/classes standin.StoreServer [port [catalog]]
//   default port 8080, default catalog stubs/standin/store-catalog.txt
// It also takes proxy-style requests (GET http://music.example/rcsa/...), so the program reaches it
// with the JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import unnamed.BinaryXmlParser;
import unnamed.TagNames;

public final class StoreServer implements HttpHandler {

	private static final String WBXML = "application/vnd.wap.wbxml";

	private final StoreCatalog catalog;
	private final long startTime = System.currentTimeMillis();
	/** Tracks whose download the program reported done (status 900 or 899). */
	private final Set<Integer> bought = Collections.synchronizedSet(new HashSet<Integer>());
	/** Ratings taken by the synchronisation: "track:id" or "album:id" -> rating, and the time. */
	private final Map<String, Integer> ratings = new HashMap<String, Integer>();
	private final Map<String, Long> rated = new HashMap<String, Long>();

	private StoreServer(StoreCatalog catalog) {
		this.catalog = catalog;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String file = args.length > 1 ? args[1] : "stubs/standin/store-catalog.txt";
		start(port, file);
		System.out.println("stand-in store server on port " + port + ", catalog " + file);
	}

	/** Starts the stand-in on the port (0: any free one) and gives the running server, for the tests to stop. */
	public static HttpServer start(int port, String file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new StoreServer(new StoreCatalog(file)));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			URI uri = exchange.getRequestURI();
			Map<String, String> query = parse(uri.getRawQuery());
			String path = uri.getPath();
			String name = path.substring(path.lastIndexOf('/') + 1).replace(".rcsa", "");
			if (!path.startsWith("/rcsa/")) {
				name = "";
			}
			// links go back under the address the request came in on: the proxied one, or this server
			String host = uri.getHost() != null ? uri.getRawAuthority() : exchange.getRequestHeaders().getFirst("Host");
			StorePages pages;
			synchronized (ratings) {
				pages = new StorePages(catalog, "http://" + host + "/rcsa/", bought, new HashMap<String, Integer>(ratings));
			}
			int trackId = number(query.get("trackId"));
			int albumId = number(query.get("albumId"));
			if (name.equals("Welcome")) {
				reply(exchange, 200, WBXML, pages.welcome());
			} else if (name.equals("MusicStore")) {
				reply(exchange, 200, WBXML, pages.store());
			} else if (name.equals("Home")) {
				reply(exchange, 200, WBXML, pages.promotions());
			} else if (name.equals("Search")) {
				reply(exchange, 200, WBXML, pages.search(value(query, "term")));
			} else if (name.equals("ArtistDetails")) {
				reply(exchange, 200, WBXML, pages.artist(number(query.get("artistId"))));
			} else if (name.equals("AlbumDetails")) {
				reply(exchange, 200, WBXML, pages.album(albumId));
			} else if (name.equals("TrackDetails")) {
				reply(exchange, 200, WBXML, pages.track(trackId));
			} else if (name.equals("GenreDetails")) {
				reply(exchange, 200, WBXML, pages.genre(number(query.get("genreId")), query.get("genreName"), trackId));
			} else if (name.equals("PlaylistDetails")) {
				reply(exchange, 200, WBXML, pages.playlist(number(query.get("playlistId"))));
			} else if (name.equals("PromotionDetails")) {
				reply(exchange, 200, WBXML, pages.promotion(number(query.get("promotionId"))));
			} else if (name.equals("Help")) {
				reply(exchange, 200, WBXML, pages.help("about".equals(query.get("op"))));
			} else if (name.equals("SetupWizard")) {
				reply(exchange, 200, WBXML, pages.setup());
			} else if (name.equals("MyOnlineLibrary")) {
				reply(exchange, 200, WBXML, pages.library());
			} else if (name.equals("PlaybackFailed")) {
				reply(exchange, 200, WBXML, pages.playbackFailed(trackId));
			} else if (name.equals("LicenseError")) {
				reply(exchange, 200, WBXML, pages.licenceError(trackId));
			} else if (name.equals("Recommendations")) {
				reply(exchange, 200, WBXML, pages.recommendations(trackId, albumId));
			} else if (name.equals("WapPurchasedTracks")) {
				reply(exchange, 200, WBXML, pages.purchased());
			} else if (name.equals("MetaData")) {
				// the program posts "trackIds=12,40,7" as a form
				reply(exchange, 200, WBXML, pages.metadata(parse(new String(body, "UTF-8")).get("trackIds")));
			} else if (name.equals("Download")) {
				download(exchange, query, pages, trackId, albumId);
			} else if (name.equals("Image")) {
				String item = query.containsKey("album") ? "album " + query.get("album") : "promotion " + query.get("promotion");
				int width = number(query.get("w"));
				int height = number(query.get("h"));
				reply(exchange, 200, "image/png", StoreCatalog.png(item, width > 0 ? width : 140, height > 0 ? height : 140));
			} else if (name.equals("Synchronisation")) {
				reply(exchange, 200, WBXML, synchronise(body));
			} else if (name.equals("UsageReport")) {
				// "upload time" line, then one "version,start,end" line a session; any 200 tells the
				// program to drop its log
				int sessions = new String(body, "UTF-8").split("\n").length - 1;
				System.out.println("usage report: " + sessions + " session(s)");
				reply(exchange, 200, "text/plain", ("OK " + sessions + " session(s)").getBytes("UTF-8"));
			} else if (name.equals("Metering")) {
				// The body is encrypted with the user key of a licence. The stand-in issued none, so
				// it cannot read it nor give back the matching token: an empty answer, which the
				// program's LicenseStore.redeemToken does not take, so the program keeps its data.
				System.out.println("metering: " + body.length + " bytes taken, not redeemable (no key issued)");
				reply(exchange, 200, "text/plain", new byte[0]);
			} else if (name.equals("License")) {
				reply(exchange, 403, "text/plain", "No licence and no key: the stand-in store issues none.".getBytes("UTF-8"));
			} else if (name.equals("LicenseRequestNotification")) {
				System.out.println("licence notification: success=" + query.get("success") + " " + query.get("notification"));
				reply(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
			} else {
				reply(exchange, 404, "text/plain", ("Not a store address: " + path).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	/**
	 * Download.rcsa: a track's preview stream (prelisten), the file itself (downloadMediaObject),
	 * the program's report on it (downloadStatus, the status code appended), or a download page for
	 * a track, an album, a playlist, a retry (retryDownload) or a re-download (reDownload, trackIds).
	 */
	private void download(HttpExchange exchange, Map<String, String> query, StorePages pages, int trackId, int albumId)
			throws IOException {
		String[] track = catalog.get("track", trackId);
		if (query.containsKey("prelisten") && track != null) {
			file(exchange, catalog.mp3(track));
		} else if (query.containsKey("downloadMediaObject")) {
			if (track == null) {
				reply(exchange, 404, "text/plain", ("No track " + trackId).getBytes("UTF-8"));
			} else if (!"MP3".equals(value(query, "type"))) {
				// RAD and EA are protected formats: they would need a licence, which the stand-in never issues
				reply(exchange, 403, "text/plain", "Only plain MP3: no licences here.".getBytes("UTF-8"));
			} else {
				file(exchange, catalog.mp3(track));
			}
		} else if (query.containsKey("downloadStatus")) {
			int status = number(query.get("status"));
			if (track != null && (status == 900 || status == 899)) {
				bought.add(Integer.valueOf(trackId));
			}
			System.out.println("download of track " + trackId + ": status " + status);
			reply(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
		} else if (query.containsKey("reDownload")) {
			reply(exchange, 200, WBXML, pages.downloads(pages.tracksOf(query.get("trackIds")), "Download again", null));
		} else {
			List<String[]> tracks = pages.tracksOf(track != null ? track[1] : null);
			String title = track != null ? track[6] : "Download";
			String[] playlist = null;
			if (track == null && query.containsKey("albumId")) {
				tracks = catalog.where("track", 2, albumId);
				title = catalog.get("album", albumId) != null ? catalog.get("album", albumId)[4] : title;
			} else if (track == null && query.containsKey("playlistId")) {
				playlist = catalog.get("playlist", number(query.get("playlistId")));
				tracks = pages.tracksOf(playlist != null ? playlist[2] : null);
				title = playlist != null ? playlist[3] : title;
			}
			reply(exchange, 200, WBXML, pages.downloads(tracks, title, playlist));
		}
	}

	/** Sends the file, or the part a Range header ("bytes=N-" or "bytes=N-M") asks for. */
	private static void file(HttpExchange exchange, byte[] data) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes=")) {
			reply(exchange, 200, "audio/mpeg", data);
			return;
		}
		String[] bounds = range.substring(6).split("-", 2);
		int from = number(bounds[0]);
		int to = bounds[1].trim().length() > 0 ? Math.min(number(bounds[1]), data.length - 1) : data.length - 1;
		if (from < 0 || from >= data.length || to < from) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			reply(exchange, 416, "text/plain", new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		byte[] part = new byte[to - from + 1];
		System.arraycopy(data, from, part, 0, part.length);
		reply(exchange, 206, "audio/mpeg", part);
	}

	/**
	 * Synchronisation.rcsa: reads the program's request (EntryEncoder's binary XML: "syncData" with
	 * the last sync time, "ratings", a "requested" block of ids, "track" and "album" entries with id,
	 * rate and time), keeps the newer ratings it sends, and answers in the shape TagListParser
	 * reads: "syncData" (version 1.0, the new sync time) with a "track"/"album" entry (id, rate) for
	 * every item the request named that has a rating. A full sync (the first, or one with a
	 * "requested" block, maybe empty, and no entry outside it) is answered with the data; a delta
	 * sync from before this server started is asked to come again in full ("ratings"
	 * tooManyElements true).
	 */
	private byte[] synchronise(byte[] body) throws Exception {
		TagNames names = new TagNames();
		BinaryXmlParser parser = new BinaryXmlParser();
		parser.setTagTable(0, names.getGroup(0));
		parser.setAttributeTable(0, TagNames.getAttributeNames());
		parser.setValueTable(0, names.values);
		parser.setInput(new ByteArrayInputStream(body), null);
		long lastSync = -1;
		boolean inRequested = false;
		boolean requestedBlock = false;
		boolean full;
		Set<String> named = new LinkedHashSet<String>();
		Set<String> requested = new LinkedHashSet<String>();
		StoreWbxml w = new StoreWbxml();
		synchronized (ratings) {
			for (int event; (event = parser.next()) != 1;) {
				if (event == 3 && "requested".equals(parser.tagName)) {
					inRequested = false;
				}
				if (event != 2) {
					continue;
				}
				Map<String, String> attributes = new HashMap<String, String>();
				for (int i = 0; i < parser.attributeCount; i++) {
					attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				if ("syncData".equals(parser.tagName)) {
					lastSync = Long.parseLong(value(attributes, "timeStamp").trim());
				} else if ("requested".equals(parser.tagName)) {
					inRequested = true;
					// a full sync names the phone's items in this block, which it always writes
					requestedBlock = true;
				} else if ("track".equals(parser.tagName) || "album".equals(parser.tagName)) {
					String key = parser.tagName + ":" + number(attributes.get("id"));
					if (inRequested) {
						requested.add(key);
						continue;
					}
					named.add(key);
					long time = attributes.containsKey("timeStamp") ? Long.parseLong(attributes.get("timeStamp")) : 0;
					if (attributes.containsKey("rate") && (!rated.containsKey(key) || rated.get(key).longValue() <= time)) {
						// the program writes the rating byte as a signed number
						ratings.put(key, Integer.valueOf(attributes.get("rate").trim()));
						rated.put(key, Long.valueOf(time));
					}
				}
			}
			full = lastSync == -1 || requestedBlock && named.isEmpty();
			if (full) {
				named.addAll(requested);
			} else {
				// in a delta sync the ids of the requested block are items the program dropped
				ratings.keySet().removeAll(requested);
			}
			w.open("syncData", "version", "1.0", "timeStamp", System.currentTimeMillis());
			for (String key : named) {
				if (ratings.containsKey(key)) {
					w.leaf(key.substring(0, key.indexOf(':')), "id", key.substring(key.indexOf(':') + 1), "rate", ratings.get(key));
				}
			}
		}
		if (!full && lastSync < startTime) {
			w.leaf("ratings", "tooManyElements", "true");
		}
		System.out.println("synchronisation: " + named.size() + " item(s) named, last sync " + lastSync);
		return w.close().bytes();
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
		}
		// a length of 0 would mean "chunked" to HttpServer: -1 is "no body"
		exchange.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		if (!head) {
			out.write(data);
		}
		out.close();
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code + ", " + data.length + " bytes");
	}

	/** "a=1&b&c=x%20y" -> {a=1, b=, c=x y}. */
	private static Map<String, String> parse(String text) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, "UTF-8").trim(), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}

	private static String value(Map<String, String> map, String key) {
		String value = map.get(key);
		return value == null ? "" : value;
	}

	/** The leading digits of a parameter, e.g. "7" for "7.csa" (as buildTrackUrl sends it); -1 if none. */
	static int number(String text) {
		int end = 0;
		text = text == null ? "" : text.trim();
		while (end < text.length() && Character.isDigit(text.charAt(end))) {
			end++;
		}
		return end == 0 ? -1 : Integer.parseInt(text.substring(0, end));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
