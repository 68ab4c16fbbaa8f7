package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scrobbling service (slot 12). login asks the API address for a mobile session
 * (auth.getMobileSession). While scrobbling is enabled, the submissions service is greeted with a
 * handshake and every track the player starts is sent as now playing and, once played long
 * enough, as a submission. User, password, session key and the enabled flag live in AppConfig.
 * Results reach the listeners as event 1101 (login) and 1102, 1103, 1104 (handshake, now playing,
 * submission): Flag.ON on success, Flag.OFF with an Integer code on failure: -1 refused by the
 * server, -2 no connection, -3 session expired (a new handshake follows), -4 login no longer
 * valid (scrobbling is disabled), -5 client banned or clock wrong.
 */
public final class LastFmScrobbler implements Holder, PlayerListener2, DownloadListener {
	private static final int LOGIN = 1101;
	private static final int HANDSHAKE = 1102;
	private static final int NOW_PLAYING = 1103;
	private static final int SUBMISSION = 1104;
	/** The program's API account (key and shared secret) and its submissions client id. */
	private static final String API_KEY = "player-api-key";
	private static final String API_SECRET = "player-api-secret";
	private static final String CLIENT_ID = "tst";

	private final ListenerList listeners = new ListenerList();
	/** Requests on their way, each mapped to {Integer event, String[] item}. */
	private final Hashtable requests = new Hashtable();
	/** Now playing and submission items waiting for a handshake, each {Integer event, String[] track}. */
	private final Vector pending = new Vector();
	private MediaPlayerController player;

	/** Session id, now playing URL and submission URL from the last handshake. */
	private String sessionId;
	private String nowPlayingUrl;
	private String submissionUrl;
	private boolean handshaking;

	/** The playing track as {artist, title, album, length s, start time s}, and its request tag. */
	private String[] currentTrack;
	private Object currentTag;

	public LastFmScrobbler() {
		if (isEnabled()) {
			startListening();
		}
	}

	public final void addListener(PlayerListener2 listener) {
		listeners.add(listener);
	}

	public final void removeListener(PlayerListener2 listener) {
		listeners.remove(listener);
	}

	/**
	 * Asks for a session key with authToken = md5(user + md5(password)); the password itself is
	 * not sent. The answer arrives as event 1101.
	 */
	public final void login(String user, String password) {
		try {
			String authToken = ApiRequestBuilder.md5Hex(user + ApiRequestBuilder.md5Hex(password));
			// The builder signs in the order of addParam, so the parameters go in sorted.
			ApiRequestBuilder builder = new ApiRequestBuilder(API_SECRET);
			builder.addParam("api_key", API_KEY);
			builder.addParam("authToken", authToken);
			builder.addParam("method", "auth.getMobileSession");
			builder.addParam("username", user);
			send(builder, AppConfig.getInstance().get("lastfm.api.address"), LOGIN, new String[] {user, password});
		} catch (Exception e) {
			fire(LOGIN, -2);
		}
	}

	public final void dispose(boolean mainThread) {
	}

	/**
	 * Turns scrobbling off: the session key is dropped, user and password stay for the login form.
	 */
	public final void shutdown() {
		synchronized (this) {
			if (player != null) {
				player.removeListener(this);
				player = null;
			}
			sessionId = null;
			currentTrack = null;
			currentTag = null;
			pending.removeAllElements();
		}
		AppConfig config = AppConfig.getInstance();
		config.setBoolean("enable.lastfm", false);
		config.remove("lastfm.session");
		config.clearStore();
	}

	private static boolean isEnabled() {
		AppConfig config = AppConfig.getInstance();
		return config.getBoolean("lastfm.support", false) && config.getBoolean("enable.lastfm", false)
				&& StringUtil.isNotEmpty(config.get("lastfm.session"));
	}

	private synchronized void startListening() {
		if (player == null) {
			player = (MediaPlayerController) ObjectCache.get(6);
			player.addListener(this);
		}
	}

	/**
	 * Player events: 601 a track started (data its duration in microseconds), 605 the time played
	 * of the track being left (microseconds). The player's request tag is the track.
	 */
	public final void onEvent(int type, Flag flag, Object data, Object source) {
		switch (type) {
			case 601:
				trackStarted(((MediaPlayerController) source).getRequestTag(), ((Long) data).longValue());
				break;
			case 605:
				trackPlayed(((MediaPlayerController) source).getRequestTag(), ((Long) data).longValue());
				break;
			default:
		}
	}

	private synchronized void trackStarted(Object tag, long duration) {
		currentTrack = null;
		currentTag = null;
		if (!(tag instanceof ItemData)) {
			return;
		}
		ItemData track = (ItemData) tag;
		// Artist and title are required by both requests.
		if (!StringUtil.isNotEmpty(track.artist) || !StringUtil.isNotEmpty(track.name)) {
			return;
		}
		currentTag = tag;
		currentTrack = new String[] {track.artist, track.name, track.album == null ? "" : track.album,
				Long.toString(duration / 1000000L), Long.toString(System.currentTimeMillis() / 1000L)};
		if (AppConfig.getInstance().getBoolean("lastfm.nowplaying.support", true)) {
			queue(NOW_PLAYING, currentTrack);
		}
	}

	/**
	 * A track counts when it is longer than 30 s and was played for half its length or 4 minutes.
	 */
	private synchronized void trackPlayed(Object tag, long played) {
		String[] track = currentTrack;
		if (track == null || tag != currentTag) {
			return;
		}
		currentTrack = null;
		currentTag = null;
		long length = Long.parseLong(track[3]);
		long seconds = played / 1000000L;
		if (length > 30 && (seconds * 2 >= length || seconds >= 240)
				&& AppConfig.getInstance().getBoolean("lastfm.submission.support", true)) {
			queue(SUBMISSION, track);
		}
	}

	private synchronized void queue(int event, String[] track) {
		pending.addElement(new Object[] {new Integer(event), track});
		if (sessionId != null) {
			flush();
		} else {
			handshake();
		}
	}

	/**
	 * hs=true&p=1.2.1&c&v&u&t&a with a = md5(secret + t), authenticated by api_key and the session
	 * key.
	 */
	private synchronized void handshake() {
		if (handshaking) {
			return;
		}
		AppConfig config = AppConfig.getInstance();
		try {
			String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
			ApiRequestBuilder builder = new ApiRequestBuilder(null);
			builder.disableSigning();
			builder.addParam("hs", "true");
			builder.addParam("p", "1.2.1");
			builder.addParam("c", CLIENT_ID);
			builder.addParam("v", BaseMidlet.getInstance().getAppProperty("MIDlet-Version"));
			builder.addParam("u", config.get("lastfm.user"));
			builder.addParam("t", timestamp);
			builder.addParam("a", ApiRequestBuilder.md5Hex(API_SECRET + timestamp));
			builder.addParam("api_key", API_KEY);
			builder.addParam("sk", config.get("lastfm.session"));
			handshaking = true;
			send(builder, config.get("lastfm.handshake.address"), HANDSHAKE, null);
		} catch (UnsupportedEncodingException e) {
			handshaking = false;
		}
	}

	private synchronized void flush() {
		while (!pending.isEmpty()) {
			Object[] item = (Object[]) pending.firstElement();
			pending.removeElementAt(0);
			int event = ((Integer) item[0]).intValue();
			String[] track = (String[]) item[1];
			ApiRequestBuilder builder = new ApiRequestBuilder(null);
			builder.enablePost();
			builder.addParam("s", sessionId);
			String url;
			if (event == NOW_PLAYING) {
				url = nowPlayingUrl;
				builder.addParam("a", track[0]);
				builder.addParam("t", track[1]);
				builder.addParam("b", track[2]);
				builder.addParam("l", track[3]);
				builder.addParam("n", "");
				builder.addParam("m", "");
			} else {
				url = submissionUrl;
				builder.addParam("a[0]", track[0]);
				builder.addParam("t[0]", track[1]);
				builder.addParam("i[0]", track[4]);
				// P: chosen by the user.
				builder.addParam("o[0]", "P");
				builder.addParam("r[0]", "");
				builder.addParam("l[0]", track[3]);
				builder.addParam("b[0]", track[2]);
				builder.addParam("n[0]", "");
				builder.addParam("m[0]", "");
			}
			try {
				send(builder, url, event, track);
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	private void send(ApiRequestBuilder builder, String url, int event, String[] item) throws UnsupportedEncodingException {
		HttpRequest request = builder.createRequest(url, this);
		requests.put(request, new Object[] {new Integer(event), item});
		((ConnectionManager) ObjectCache.get(1)).enqueue(request);
	}

	private void fire(int event, int error) {
		listeners.fire(event, Flag.OFF, new Integer(error), this, 12);
	}

	public final void onFailure(ResourceRequest request, Exception error) {
		Object[] sent = (Object[]) requests.remove(request);
		if (sent != null) {
			failed(sent);
		}
	}

	private void failed(Object[] sent) {
		int event = ((Integer) sent[0]).intValue();
		synchronized (this) {
			if (event == HANDSHAKE) {
				handshaking = false;
			} else if (event == SUBMISSION) {
				// Kept for the next handshake.
				pending.addElement(sent);
			}
		}
		fire(event, -2);
	}

	public final void onComplete(ResourceRequest request, InputStream stream, long length) {
		Object[] sent = (Object[]) requests.remove(request);
		if (sent == null) {
			return;
		}
		int event = ((Integer) sent[0]).intValue();
		String response;
		try {
			byte[] raw = new byte[(int) length];
			StringUtil.toDataInput(stream).readFully(raw);
			response = StringUtil.utf8ToString(raw, 0, raw.length);
		} catch (Exception e) {
			failed(sent);
			return;
		}
		int result;
		switch (event) {
			case LOGIN:
				result = onLogin(response, (String[]) sent[1]);
				break;
			case HANDSHAKE:
				result = onHandshake(response);
				break;
			default:
				result = onSubmitted(response, sent);
		}
		if (result == 0) {
			listeners.fire(event, Flag.ON, null, this, 12);
		} else {
			fire(event, result);
		}
		if (event == HANDSHAKE && result == 0) {
			flush();
		}
	}

	/**
	 * The answer is &lt;lfm status="ok"&gt;&lt;session&gt;...&lt;key&gt;KEY&lt;/key&gt; or
	 * &lt;lfm status="failed"&gt;&lt;error code="N"&gt;.
	 */
	private int onLogin(String response, String[] login) {
		int start = response.indexOf("<key>");
		int end = response.indexOf("</key>");
		if (response.indexOf("status=\"ok\"") < 0 || start < 0 || end < start) {
			return -1;
		}
		AppConfig config = AppConfig.getInstance();
		config.put("lastfm.user", login[0]);
		config.put("lastfm.pass", login[1]);
		config.put("lastfm.session", response.substring(start + 5, end).trim());
		config.setBoolean("enable.lastfm", true);
		config.clearStore();
		synchronized (this) {
			// A new session key needs a new handshake.
			sessionId = null;
		}
		if (isEnabled()) {
			startListening();
		}
		return 0;
	}

	/**
	 * OK is followed by the session id, the now playing URL and the submission URL, one a line.
	 */
	private synchronized int onHandshake(String response) {
		handshaking = false;
		Vector lines = StringUtil.splitTrimmed(response, '\n');
		String status = lines == null ? null : (String) lines.firstElement();
		if ("OK".equals(status) && lines.size() >= 4) {
			sessionId = (String) lines.elementAt(1);
			nowPlayingUrl = (String) lines.elementAt(2);
			submissionUrl = (String) lines.elementAt(3);
			return 0;
		}
		if ("BADAUTH".equals(status)) {
			shutdown();
			return -4;
		}
		if ("BANNED".equals(status) || "BADTIME".equals(status)) {
			return -5;
		}
		return -1;
	}

	private synchronized int onSubmitted(String response, Object[] sent) {
		String status = response.trim();
		if ("OK".equals(status)) {
			return 0;
		}
		if ("BADSESSION".equals(status)) {
			sessionId = null;
			if (((Integer) sent[0]).intValue() == SUBMISSION) {
				// Sent again after the next handshake.
				pending.addElement(sent);
			}
			return -3;
		}
		return -1;
	}
}
