/*
 * Answers scrobbling requests on one HTTP context: handle merges the query and any POST form into
 * one parameter map, then routes by path suffix or parameter to the API login, the handshake,
 * now-playing or submission, which reply in plain text or XML. Login and handshake both check
 * against the fixed user table; the handshake puts a random token into the synchronized sessions
 * map, and now-playing and submission accept only tokens found there, so a handshake must come
 * first and tokens last only until a restart. Each accepted call appends a tab-separated line to
 * the log file.
 */
package standin;

// A stand-in, not the real service: a small local replacement of the scrobbling web service that
// the player's LastFmScrobbler speaks to, for trying the program out. It serves the API
// (auth.getMobileSession with an authToken) and the Submissions 1.2.1 protocol (the handshake with
// the session key, now playing, submission) and writes the tracks it receives into a log file.
//
// Start: java -cp target/classes standin.ScrobbleServer [port]      (default port 8081)
// Users: test/test and demo/demo.
// Log:   -Dstandin.log=FILE (default scrobbles.log in the working directory).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class ScrobbleServer implements HttpHandler {
	/** The shared secret of the program's API account (LastFmScrobbler's). */
	private static final String SECRET = "player-api-secret";
	/**
	 * Only these built-in accounts exist, with no sign-up, unlike the real service's user
	 * accounts.
	 */
	private final Map<String, String> users = new LinkedHashMap<String, String>();
	/** Submission session tokens handed out by the handshake, mapped to their user. */
	private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
	private final String logFile;
	private final SecureRandom random = new SecureRandom();

	private ScrobbleServer(String logFile) {
		this.logFile = logFile;
		users.put("test", "test");
		users.put("demo", "demo");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		ScrobbleServer handler = new ScrobbleServer(System.getProperty("standin.log", "scrobbles.log"));
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", handler);
		server.start();
		System.out.println("stand-in scrobble server on port " + port + ", users " + handler.users.keySet()
				+ ", log " + handler.logFile);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
			}
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "localhost:" + exchange.getLocalAddress().getPort();
			}
			if (path.endsWith("/np_1.2")) {
				reply(exchange, "text/plain", nowPlaying(params));
			} else if (path.endsWith("/protocol_1.2")) {
				reply(exchange, "text/plain", submission(params));
			} else if ("true".equals(params.get("hs"))) {
				reply(exchange, "text/plain", handshake(params, host));
			} else if (params.containsKey("method")) {
				reply(exchange, "text/xml; charset=utf-8", api(params));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	// ---- API: auth.getMobileSession ----

	private String api(Map<String, String> params) {
		if (!"auth.getMobileSession".equals(params.get("method"))) {
			return error(3, "Invalid Method - No method with that name in this package");
		}
		// The real web service also rejects an unknown api_key; here api_key is checked only as
		// one of the signed parameters.
		if (!signatureOf(params).equals(params.get("api_sig"))) {
			return error(13, "Invalid method signature supplied");
		}
		String user = params.get("username");
		String password = user == null ? null : users.get(user);
		if (password == null || !md5(user + md5(password)).equals(params.get("authToken"))) {
			return error(4, "Authentication Failed - You do not have permissions to access the service");
		}
		log("login\t" + user);
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">\n<session>\n<name>" + xml(user)
				+ "</name>\n<key>" + sessionKey(user) + "</key>\n<subscriber>0</subscriber>\n</session>\n</lfm>\n";
	}

	/** Names and values sorted by name, "api_sig" left out, then the secret. */
	private String signatureOf(Map<String, String> params) {
		List<String> names = new ArrayList<String>(params.keySet());
		Collections.sort(names);
		StringBuilder text = new StringBuilder();
		for (String name : names) {
			if (!"api_sig".equals(name)) {
				text.append(name).append(params.get(name));
			}
		}
		return md5(text.append(SECRET).toString());
	}

	/** The same for every login of a user, so keys outlive a restart of this server. */
	private String sessionKey(String user) {
		return md5("standin-session:" + user + ":" + users.get(user));
	}

	private static String error(int code, String message) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\">\n<error code=\"" + code + "\">"
				+ xml(message) + "</error>\n</lfm>\n";
	}

	// ---- Submissions 1.2.1 ----

	private String handshake(Map<String, String> params, String host) {
		if (!"1.2.1".equals(params.get("p"))) {
			return "FAILED Unsupported protocol version\n";
		}
		String user = params.get("u");
		String time = params.get("t");
		if (user == null || time == null || !users.containsKey(user)) {
			return "BADAUTH\n";
		}
		long t;
		try {
			t = Long.parseLong(time);
		} catch (NumberFormatException e) {
			return "BADTIME\n";
		}
		if (Math.abs(System.currentTimeMillis() / 1000L - t) > 30 * 60) {
			return "BADTIME\n";
		}
		// Web service authentication: a = md5(secret + t), with the session key of the user.
		if (!md5(SECRET + time).equals(params.get("a")) || !sessionKey(user).equals(params.get("sk"))) {
			return "BADAUTH\n";
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String token = hex(bytes);
		sessions.put(token, user);
		log("handshake\t" + user + "\tclient=" + params.get("c") + " " + params.get("v"));
		return "OK\n" + token + "\nhttp://" + host + "/np_1.2\nhttp://" + host + "/protocol_1.2\n";
	}

	private String nowPlaying(Map<String, String> params) {
		String user = sessions.get(params.get("s"));
		if (user == null) {
			return "BADSESSION\n";
		}
		if (isEmpty(params.get("a")) || isEmpty(params.get("t"))) {
			return "FAILED Artist and track are required\n";
		}
		log("nowplaying\t" + user + "\t" + params.get("a") + "\t" + params.get("t") + "\t" + value(params, "b")
				+ "\t" + value(params, "l"));
		return "OK\n";
	}

	private String submission(Map<String, String> params) {
		String user = sessions.get(params.get("s"));
		if (user == null) {
			return "BADSESSION\n";
		}
		StringBuilder lines = new StringBuilder();
		int i = 0;
		for (; params.containsKey("a[" + i + "]"); i++) {
			String artist = params.get("a[" + i + "]");
			String title = params.get("t[" + i + "]");
			String start = params.get("i[" + i + "]");
			if (isEmpty(artist) || isEmpty(title) || isEmpty(start)) {
				return "FAILED Artist, track and time are required for item " + i + "\n";
			}
			lines.append("submission\t").append(user).append('\t').append(utc(start)).append('\t').append(artist)
					.append('\t').append(title).append('\t').append(value(params, "b[" + i + "]")).append('\t')
					.append(value(params, "l[" + i + "]")).append('\t').append(value(params, "o[" + i + "]")).append('\n');
		}
		if (i == 0) {
			return "FAILED No items\n";
		}
		log(lines.substring(0, lines.length() - 1));
		return "OK\n";
	}

	// ---- helpers ----

	private synchronized void log(String line) {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
			try {
				out.write(line + "\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println(line);
	}

	private static void reply(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parse(String text) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (text == null || text.length() == 0) {
			return params;
		}
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return s.toString();
	}

	private static String utc(String seconds) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format(new Date(Long.parseLong(seconds) * 1000L));
		} catch (NumberFormatException e) {
			return seconds;
		}
	}

	private static String value(Map<String, String> params, String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
