/*
 * Routes browser command strings to actions on the page history, the connection and download
 * managers, licensing, rating sync and settings. handle compares the command name against fixed
 * prefixes and exact names in order, calls one private helper, and ignores names that match none.
 * Most helpers fetch shared services by index from UiTheme or ObjectCache. Flags carry state
 * between commands: when the browser later reports going online, a paused download queue is
 * resumed and a pending rating sync is skipped. An app-exit event stops stream parsing and closes
 * the keep-alive sockets.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public final class BrowserCommandHandler extends AbstractRouter {

	/**
	 * Receives the decoded destination when roaming is refused, so navigation continues through
	 * another handler.
	 */
	private RouteHandler navigator;

	private ServerSocketConnection serverSocket;

	private SocketConnection socket;

	/**
	 * Set by the app-exit event; after that, parsePageWithStream drops incoming streams.
	 */
	private boolean exiting = false;

	/**
	 * Set when a download queue with pending work is paused because online access or roaming was
	 * refused; onBrowserGoingOnline then resumes the queue.
	 */
	private boolean chargeDeferred = false;

	/**
	 * Set by syncRatingsAndWait so that the next onBrowserGoingOnline skips its own rating sync
	 * once and clears the flag.
	 */
	private boolean awaitingPageLoad = false;

	/**
	 * True only while a sync started with a '|' destination is unfinished; volatile so the write
	 * made from the completion callback is seen on any thread.
	 */
	private volatile boolean notifyInProgress = false;

	public BrowserCommandHandler(BrowserCanvas canvas, RouteHandler navigator) {
		super(canvas);
		this.navigator = navigator;
	}

	public final void handleRequest(String command, PageViewer currentPage, MenuBase menuBase) {
		
	}

	
	/**
	 * For example, "openWapAndClose:x" does not start with "openWap:", so each of the two prefixes
	 * reaches its own branch with the prefix stripped.
	 */
	public final void handle(String name, Object data, PlaybackController request) {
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
            exiting = true;
            closeConnections();
		} else if ("event://browserGoingOnline".equals(name)) {
            onBrowserGoingOnline();
		}
	}
	


	private void onBrowserGoingOnline() {
		// Restarts the license checker by stopping it and then starting it, so a checker that is
		// already running begins again.
		startKeepAliveThread();

		MozartMidlet midlet = UiTheme.getInstance().midlet;

		LicenseChecker lm;
		lm = (LicenseChecker) ObjectCache.get(9);
		lm.stop();
		lm.start();

		MediaStore mediaDb;

		// A rating sync runs only when a MediaStore is cached and no sync was started just before
		// by syncRatingsAndWait.
		if ((mediaDb = (MediaStore) ObjectCache.get(2)) != null) {
			if (!awaitingPageLoad) {
				SyncManager ratingSync = (SyncManager) ObjectCache
						.get(8);
				ratingSync.startSync(null);
			} else {
				awaitingPageLoad = false;
			}
		}

		DownloadManager2 player;

		if (chargeDeferred) {
			if ((player = (DownloadManager2) ObjectCache
					.get(0)) != null) {
				player.resume();
			}
		}
	}

	/**
	 * Clears the cache from midlet item 3 and then releases the inherited handler's page history.
	 */
	private void clearCache() {
		TieredCache cache = (TieredCache) UiTheme.getMidletItem(3);
		cache.clear();
		this.errorHandler.releaseHistory();
	}

	private void goToUrl(String url) {
		int pos = url.indexOf("?url=");

		if (pos != -1) {
			pos += "?url=".length();
			String targetUrlPart = url.substring(pos);
			String targetUrl = targetUrlPart;

			try {
				this.errorHandler.putValue(targetUrl, null);
			} catch (Exception err) {
				this.errorHandler.handleException(err);
			}
		}

	}

	private void popHistory() {
		this.errorHandler.popPagesAndShow(1, false);
	}

	/**
	 * The count defaults to 1; "history/pop?count=3" pops 3 pages, while "history/pop?count=abc"
	 * fails to parse and pops 1.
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

		this.errorHandler.popPagesAndShow(count, false);
	}

	private void popHistoryById(String name) {
		String key;
		PageDescriptor mi;
		PageViewer cur;
		boolean found;
		Vector parts;
		int index;

		// The id is everything after "?id=", compared exactly with each descriptor id.
		key = name.substring(name.indexOf("?id=") + "?id=".length());
		parts = this.errorHandler.history;
		index = parts.size() - 1;

		if (index < 0) {
			return;
		}

		found = false;

		// Searches from the newest entry down, so the most recent page with a matching id wins;
		// pages with no descriptor are skipped.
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
			// With 5 history entries and a match at index 2, this passes 5 - 2 = 3, which counts
			// the entries from the match up to the top, inclusive. When nothing matches, nothing
			// is popped.
			this.errorHandler.popPagesAndShow(parts.size() - index, false);
		}
	}

	private void clearHistory() {
		this.errorHandler.clearHistory();
	}

	private void openWap(String url, boolean pop) {
		this.errorHandler.platformRequest(url, pop);
	}

	private void authorizeOnline(String url) {
		String value = url.substring("authorizeOnline/".length());
		DownloadManager2 pq = (DownloadManager2) UiTheme.getMidletItem(0);
		boolean allow;

		// "always" allows access and turns off the online dialog setting, "true" allows only this
		// time, and any other value denies.
		if ("always".equals(value)) {
			allow = true;
			AppConfig.getInstance().setBoolean("online.dialog", false);
		} else {
			allow = "true".equals(value);
		}

		if (!allow) {
			// On denial, a queue with pending work is paused once, and chargeDeferred records this
			// so that going online resumes it.
			if (pq.hasPending()) {
				if (!chargeDeferred) {
					pq.pause(false);
					chargeDeferred = true;
				}
			}
		}

		this.errorHandler.setOnline(allow);
	}

	private static void notifyRoaming() {
		ConnectionManager connMgr;
		connMgr = (ConnectionManager) UiTheme
				.getMidletItem(1);
		connMgr.pauseAll();
	}

	private void authorizeRoaming(String name, PlaybackController request) {
		ConnectionManager connMgr;
		connMgr = (ConnectionManager) UiTheme
				.getMidletItem(1);
		// Accepting roaming turns cookies on, then the request is redirected to the decoded
		// destination carried after '|', if there is one.
		connMgr.setAcceptCookies(true);
		String dest = decodeSecondField(name);
		if (TextUtils.isNotEmpty(dest)) {
			request.setNameAndData(dest, null);
		}
	}

	private void continueRoamingAuthorization(String name, Object data,
			PlaybackController request) {
		ConnectionManager manager = (ConnectionManager) UiTheme
				.getMidletItem(1);
		DownloadManager2 queue = (DownloadManager2) UiTheme
				.getMidletItem(0);

		// When the queue is not already paused and has pending work, it is paused and marked for
		// resuming when the browser goes online.
		if (!queue.isPaused()) {
			if (queue.hasPending()) {
				queue.pause(false);
				chargeDeferred = true;
			}
		}

		manager.setAcceptCookies(false);

		String dest = decodeSecondField(name);

		if (TextUtils.isNotEmpty(dest)) {
			this.navigator.handle(dest, data, request);
		}

	}

	/**
	 * Splits on '|' and decodes the second trimmed field with Encoder. It returns null when there
	 * are fewer than two fields or when decoding throws.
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

	private void showOnlineDialog(String message) {
		ScrollPanel dialog;
		AppConfig settings = AppConfig.getInstance();
		// With no message supplied, the text is localized string 5, or 6 when the "charge.user"
		// setting is false.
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

		// On the first run, or with no page history, the third button runs "beginShutdownActions"
		// instead of the refusal command.
		if (firstTime || this.errorHandler.getHistorySize() == 0) {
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

	private void parsePageWithStream(Vector values, PlaybackController request) {
		InputStream stream;
		String encoding;

		if (exiting) {
			return;
		}

		// Expects exactly two elements, the stream and then its encoding name; a vector of any
		// other size is ignored.
		if (values.size() == 2) {
			stream = (InputStream) values.elementAt(0);
			encoding = (String) values.elementAt(1);
			request.loadStream(stream, encoding);
		}
	}

	/**
	 * Each cleanup step sits in its own try block, so a failure in one still lets the later ones
	 * run. The flush command is sent first, then media pruning, license purging, cache clearing
	 * and settings removal follow.
	 */
	private void handleHandsetChange() {
		MediaStore mediaDb = (MediaStore) UiTheme.getMidletItem(2);
		this.errorHandler.putValue("rn1://downloads/flushDownloads", null);

		try {
			mediaDb.pruneMissing();
		} catch (Exception err) {
		}

		try {
			LicenseStore license;
			license = (LicenseStore) UiTheme.getMidletItem(7);
			license.purgeExpired();
		} catch (Exception err) {
		}

		try {
			clearCache();
		} catch (Exception err) {
		}

		try {
			AppConfig settings = AppConfig.getInstance();
			
			settings.remove("player.shuffle.status");
			settings.remove("player.repeat.status");
			settings.remove("player.volume");
			settings.remove("enable.cleanup.manager");
			
			settings.clearStore();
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
		manager.pauseAll();
	}

	private static void updateLicense(String url) {
		LicenseChecker lm = (LicenseChecker) UiTheme
				.getMidletItem(9);
		lm.update(url);
	}

	private static void revokeLicense(String id) {
		AppConfig s;

		s = AppConfig.getInstance();

		if (s.getBoolean("ayce.support", true)) {
			if (TextUtils.isNotEmpty(id)) {
				return;
			}

			LicenseStore license;
			license = (LicenseStore) UiTheme.getMidletItem(7);
			license.purgeExpired();
		}
	}

	private void syncRatingsAndWait(String name, PlaybackController request) {
		if (notifyInProgress) {
			return;
		}

		// Only a name carrying a '|' destination blocks further calls, since only that case
		// creates a callback that later clears the flag.
		notifyInProgress = name.indexOf('|') >= 0;

		String text = null;
		final PlaybackController r = request;
		SyncCallback notification = null;
		int pos = name.indexOf('|');

		if (pos >= 0) {
			text = name.substring(pos + 1);
			final String to = text;

			notification = new SyncCallback() {

				public final void onComplete() {
					clearCacheOf(BrowserCommandHandler.this);
					r.setNameAndData(to, null);
					setNotifyInProgress(BrowserCommandHandler.this, false);
				}

			};

		}

		// Marks the sync as started, so the next onBrowserGoingOnline does not start another one.
		awaitingPageLoad = true;

		SyncManager ratingSync = (SyncManager) UiTheme
				.getMidletItem(8);

		ratingSync.startSync(notification);
	}

	/**
	 * Writes the flag from outside the instance and returns the written value.
	 */
	public static boolean setNotifyInProgress(BrowserCommandHandler h, boolean v) {
		h.notifyInProgress = v;
		return v;
	}
	
	private void startKeepAliveThread() {
		final boolean keepAlive = AppConfig.getInstance().getBoolean("connection.keep.alive", false);

		// Runs on its own thread because acceptAndOpen blocks until a client connects. Both
		// connections are stored in fields so closeConnections can close them, and failures are
		// dropped.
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
	 * Each connection is null-checked because the keep-alive thread may not have run or may have
	 * failed. Close errors are ignored so the second close still runs.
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

	/**
	 * Static accessors that set or read the socket fields of a given handler; the setters return
	 * the value they stored.
	 */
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
