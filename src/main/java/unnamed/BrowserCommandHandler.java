package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

/**
 * Maps browser command names to player, connection, license and settings actions. Names that match
 * no branch are ignored.
 */
public final class BrowserCommandHandler extends AbstractRouter {

	private RouteHandler navigator;

	private ServerSocketConnection serverSocket;

	private SocketConnection socket;

	private boolean exiting = false;

	private boolean chargeDeferred = false;

	private boolean awaitingPageLoad = false;

	private volatile boolean notifyInProgress = false;

	public BrowserCommandHandler(BrowserCanvas canvas, RouteHandler navigator) {
		super(canvas);
		this.navigator = navigator;
	}

	public final void handleRequest(String command, PageViewer currentPage, MenuBase menuBase) {
		
	}

	
	/**
	 * Branches are tested in order, so the "history/pop?count=" and "?id=" prefixes are checked
	 * before the exact "history/pop". name must not be null.
	 */
	public final void handle(String name, Object data, PageLoader request) {
		if (name.equals("cache/clear")) {
            clearCache();
		} else if (name.startsWith("history/pop?count=")) {
            popHistoryCount(name);
		} else if (name.startsWith("history/pop?id=")) {
            popHistoryById(name);
		} else if (name.equals("history/pop")) {
            popHistory();
		} else if ("history/clear".equals(name)) {
            clearHistory();
		} else if (name.startsWith("openWap:")) {
            openWap(name.substring("openWap:".length()), false);
		} else if (name.startsWith("openWapAndClose:")) {
            openWap(name.substring("openWapAndClose:".length()), true);
		} else if (name.startsWith("authorizeOnline/")) {
            authorizeOnline(name);
		} else if ("dialog/online".equals(name)) {
            showOnlineDialog((String) data);
		} else if ("freeze".equals(name)) {
            freeze();
		} else if (name.startsWith("notifyRoaming/")) {
            notifyRoaming();
		} else if (name.startsWith("authorizeRoaming/true")) {
            authorizeRoaming(name, request);
		} else if (name.startsWith("authorizeRoaming/false")) {
            continueRoamingAuthorization(name, data, request);
		} else if ("parsePageWithStream".equals(name)) {
            parsePageWithStream((Vector) data, request);
		} else if (name.startsWith("licenseUpdate?url=")) {
            String url = name.substring("licenseUpdate?url=".length());
            updateLicense(url);
		} else if (name.startsWith("revokeLicense?id=")) {
            String id = name.substring("revokeLicense?id=".length());
            revokeLicense(id);
		} else if (name.startsWith("syncRatings?wait=true")) {
            syncRatingsAndWait(name, request);
		} else if ("handsetChange".equals(name)) {
            handleHandsetChange();
		} else if (name.startsWith("goto?url=")) {
            goToUrl(name);
		} else if ("event://appExit".equals(name)) {
            // The flag is set before closing so that any later "parsePageWithStream" command is
            // dropped.
            exiting = true;
            closeConnections();
		} else if ("event://browserGoingOnline".equals(name)) {
            onBrowserGoingOnline();
		}
	}
	


	/**
	 * Starts the keep-alive listener and restarts the license manager. It then runs a rating sync,
	 * unless syncRatingsAndWait already started one. It resumes the player only if an earlier
	 * denial deferred a charge.
	 */
	private void onBrowserGoingOnline() {
		startKeepAliveThread();

		MozartMidlet midlet = UiTheme.getInstance().midlet;

		LicenseManager lm;
		lm = (LicenseManager) midlet.getComponent(11);
		lm.stop();
		lm.start();

		MediaDatabase mediaDb;

		if ((mediaDb = (MediaDatabase) midlet.getComponent(6)) != null) {
			// awaitingPageLoad is consumed here, so only the first going-online event after
			// syncRatingsAndWait skips the sync.
			if (!awaitingPageLoad) {
				RatingSync ratingSync = (RatingSync) midlet
						.getComponent(10);
				ratingSync.sync(null);
			} else {
				awaitingPageLoad = false;
			}
		}

		PlayerQueue player;

		// chargeDeferred is left set, so every later going-online event also resumes the player.
		if (chargeDeferred) {
			if ((player = (PlayerQueue) midlet
					.getComponent(0)) != null) {
				player.resume();
			}
		}
	}

	private void clearCache() {
		CacheManager cache = (CacheManager) UiTheme.getMidletItem(3);
		cache.setOffline(false);
		PlayerQueue.clear();
	}

	/**
	 * Receives the whole command. The target is everything after the first "?url=", so
	 * "goto?url=a?url=b" navigates to "a?url=b". Navigation errors are reported, not thrown.
	 */
	private void goToUrl(String url) {
		int pos = url.indexOf("?url=");

		if (pos != -1) {
			pos += "?url=".length();
			String targetUrlPart = url.substring(pos);
			String targetUrl = targetUrlPart;

			try {
				PlayerQueue.navigate(targetUrl, null);
			} catch (Exception err) {
				PlayerQueue.reportError(err);
			}
		}

	}

	private void popHistory() {
		PlayerQueue.setState(1);
	}

	/**
	 * Falls back to 1 when the value is not an integer. For example, "history/pop?count=3" pops 3.
	 */
	private void popHistoryCount(String name) {
		int pos = name.indexOf("?count=");
		int count = 1;

		if (pos != -1) {
			pos += "?count=".length();
			String value = name.substring(pos);
			try {
				count = Integer.parseInt(value);
			} catch (NumberFormatException err) {
			}
		}

		PlayerQueue.setState(count);
	}

	/**
	 * Scans from the top of the stack down, so the newest page with the id wins. The count passed
	 * includes that page: with 5 pages and a match at index 2, setState(3). An empty stack or no
	 * match does nothing.
	 */
	private void popHistoryById(String name) {
		String key;
		PageDescriptor mi;
		PageViewer cur;
		boolean found;
		Vector parts;
		int index;

		key = name.substring(name.indexOf("?id=") + "?id=".length());
		parts = PlayerQueue.current;
		index = parts.size() - 1;

		if (index < 0) {
			return;
		}

		found = false;

		for (int i = index; i >= 0; i--) {
			cur = (PageViewer) parts.elementAt(i);

			if ((mi = cur.getDescriptor()) != null) {
				if (key.equals(mi.getId())) {
					index = i;
					found = true;
					break;
				}
			}
		}

		if (found == true) {
			PlayerQueue.setState(parts.size() - index);
		}
	}

	private void clearHistory() {
		PlayerQueue.getItems();
	}

	private void openWap(String url, boolean pop) {
		PlayerQueue.openWap(url, pop);
	}

	/**
	 * "always" allows and turns off the "online.dialog" setting. "true" allows this time only. Any
	 * other value denies. A denial with queued items pauses the queue once and records
	 * chargeDeferred, so going online resumes it.
	 */
	private void authorizeOnline(String url) {
		String value = url.substring("authorizeOnline/".length());
		PlayerQueue pq = (PlayerQueue) UiTheme.getMidletItem(0);
		boolean allow;

		if ("always".equals(value)) {
			allow = true;
			AppSettings.getInstance().setBoolean("online.dialog", false);
		} else {
			allow = "true".equals(value);
		}

		if (!allow) {
			if (pq.hasItems()) {
				if (!chargeDeferred) {
					pq.pause(false);
					chargeDeferred = true;
				}
			}
		}

		PlayerQueue.setOnline(allow);
	}

	private static void notifyRoaming() {
		ConnectionManager connMgr;
		connMgr = (ConnectionManager) UiTheme
				.getMidletItem(1);
		connMgr.pause();
	}

	private void authorizeRoaming(String name, PageLoader request) {
		ConnectionManager connMgr;
		connMgr = (ConnectionManager) UiTheme
				.getMidletItem(1);
		connMgr.setPipelined(true);
		String dest = decodeSecondField(name);
		if (TextUtils.isNotEmpty(dest)) {
			request.setNameAndData(dest, null);
		}
	}

	/**
	 * On a roaming denial, pauses a running queue that has items and turns pipelining off. It then
	 * passes the decoded destination, with the original data, to the navigator.
	 */
	private void continueRoamingAuthorization(String name, Object data,
			PageLoader request) {
		ConnectionManager manager = (ConnectionManager) UiTheme
				.getMidletItem(1);
		PlayerQueue queue = (PlayerQueue) UiTheme
				.getMidletItem(0);

		if (!queue.isPaused()) {
			if (queue.hasItems()) {
				queue.pause(false);
				chargeDeferred = true;
			}
		}

		manager.setPipelined(false);

		String dest = decodeSecondField(name);

		if (TextUtils.isNotEmpty(dest)) {
			this.navigator.handle(dest, data, request);
		}

	}

	/**
	 * Returns the second '|'-separated field decoded by Encoder: "x|b|c" yields decoded "b".
	 * Returns null when there are fewer than two fields or the encoding is unsupported.
	 */
	private static String decodeSecondField(String name) {
		Vector vector;
		String token;

		if ((vector = TextUtils.splitTrimmed(name, '|')).size() > 1) {
			token = (String) vector.elementAt(1);

			try {
				return Encoder.decode(token);
			} catch (UnsupportedEncodingException err) {
				return null;
			}
		}

		return null;
	}

	/**
	 * The text is the given message, otherwise localized string 5, or 6 when "charge.user" is
	 * false. The third button quits on first run or when the queue is empty, and denies otherwise.
	 */
	private void showOnlineDialog(String message) {
		ScrollPanel dialog;
		AppSettings settings = AppSettings.getInstance();
		int messageId = 5;

		if (!settings.getBoolean("charge.user", true)) {
			messageId = 6;
		}

		ScreenManager manager = ScreenManager.getInstance();

		dialog = ScreenManager.createDialog();
		dialog.createButton(message != null ? message : Localization.getString(messageId));
		boolean firstTime = settings.getBoolean("first.time", true);

		dialog.onItemChosen(new MenuItem(
				Localization.getString(38),
				"rn1://browser/authorizeOnline/true",
				14));

		dialog.onItemChosen(new MenuItem(Localization.getString(7),
				"rn1://browser/authorizeOnline/always",
				14));

		if (firstTime || PlayerQueue.getCount() == 0) {
			dialog.onItemChosen(new MenuItem(Localization.getString(32),
					"beginShutdownActions",
					11));
		} else {
			dialog.onItemChosen(new MenuItem(Localization.getString(24),
					"rn1://browser/authorizeOnline/false",
					11));
		}

		manager.push(dialog);
	}

	private void parsePageWithStream(Vector values, PageLoader request) {
		InputStream stream;
		String encoding;

		if (exiting) {
			return;
		}

		// Expects exactly [InputStream, encoding name]. A vector of any other size is ignored.
		if (values.size() == 2) {
			stream = (InputStream) values.elementAt(0);
			encoding = (String) values.elementAt(1);
			request.loadStream(stream, encoding);
		}
	}

	/**
	 * Each cleanup step has its own try, so one failure does not skip the later steps. The
	 * settings flush is always attempted.
	 */
	private void handleHandsetChange() {
		MediaDatabase mediaDb = (MediaDatabase) UiTheme.getMidletItem(6);
		PlayerQueue.navigate("rn1://downloads/flushDownloads", null);

		try {
			mediaDb.clearHidden();
		} catch (Exception err) {
		}

		try {
			MeteredLicense license;
			license = (MeteredLicense) UiTheme.getMidletItem(9);
			license.clearForeground();
		} catch (Exception err) {
		}

		try {
			clearCache();
		} catch (Exception err) {
		}

		try {
			AppSettings settings = AppSettings.getInstance();
			
			settings.getOrDefault("player.shuffle.status");
			settings.getOrDefault("player.repeat.status");
			settings.getOrDefault("player.volume");
			settings.getOrDefault("enable.cleanup.manager");
			
			settings.flush();
		} catch (Exception eex) {
		}
	}

	public static void clearCacheOf(BrowserCommandHandler handler) {
		handler.clearCache();
	}

	private static void freeze() {
		ConnectionManager manager;
		manager = (ConnectionManager) UiTheme
				.getMidletItem(1);
		manager.pause();
	}

	private static void updateLicense(String url) {
		LicenseManager lm = (LicenseManager) UiTheme
				.getMidletItem(11);
		lm.update(url);
	}

	private static void revokeLicense(String id) {
		AppSettings s;

		s = AppSettings.getInstance();

		// With "ayce.support" on (the default), an id that TextUtils reports as non-empty returns
		// without action. Only an empty id clears the foreground license.
		if (s.getBoolean("ayce.support", true)) {
			if (TextUtils.isNotEmpty(id)) {
				return;
			}

			MeteredLicense license;
			license = (MeteredLicense) UiTheme.getMidletItem(9);
			license.clearForeground();
		}
	}

	/**
	 * notifyInProgress drops repeat calls until the completion callback resets it. A callback
	 * exists only when the name contains '|', and its target is the text after the first '|'.
	 * awaitingPageLoad makes the next going-online event skip its own sync.
	 */
	private void syncRatingsAndWait(String name, PageLoader request) {
		if (notifyInProgress) {
			return;
		}

		notifyInProgress = true;

		String text = null;
		final PageLoader r = request;
		Object notification = null;
		int pos = name.indexOf('|');

		if (pos >= 0) {
			text = name.substring(pos + 1);
			final String to = text;

			notification = new Object() {

				// Clears the cache before loading the target, then releases the repeat guard last.
				public final void complete() {
					clearCacheOf(BrowserCommandHandler.this);
					r.setNameAndData(to, null);
					setNotifyInProgress(BrowserCommandHandler.this, false);
				}

			};

		}

		awaitingPageLoad = true;

		RatingSync ratingSync = (RatingSync) UiTheme
				.getMidletItem(10);

		ratingSync.sync(notification);
	}

	public static boolean setNotifyInProgress(BrowserCommandHandler h, boolean v) {
		h.notifyInProgress = v;
		return v;
	}
	
	/**
	 * Runs only when "connection.keep.alive" is true. A separate thread is used because
	 * acceptAndOpen blocks until a client connects. Open and accept errors are swallowed.
	 */
	private void startKeepAliveThread() {
		final boolean keepAlive = AppSettings.getInstance().getBoolean("connection.keep.alive", false);

		if (keepAlive) {
			// Holds a listening socket open while the keep-alive setting is on
			Thread t = new Thread() {

				public final void run() {
					try {
						serverSocket = (ServerSocketConnection) Connector
								.open("socket://:8888");
						socket = (SocketConnection) serverSocket
								.acceptAndOpen();
					} catch (Exception err) {
					}
				}

			};
			t.start();
		}
	}

	/**
	 * Closes the accepted socket before the listener. Either may be null, and close errors are
	 * ignored.
	 */
	private void closeConnections() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception err) {
			}
		}

		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception err) {
			}
		}
	}

	public static ServerSocketConnection setServerSocket(
			BrowserCommandHandler h, ServerSocketConnection v) {
		h.serverSocket = v;
		return v;
	}

	public static SocketConnection setSocket(BrowserCommandHandler h,
			SocketConnection v) {
		h.socket = v;
		return v;
	}

	public static ServerSocketConnection getServerSocket(BrowserCommandHandler h) {
		return h.serverSocket;
	}
	
}
