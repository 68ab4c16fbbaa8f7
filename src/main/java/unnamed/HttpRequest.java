/*
 * Base for a GET request that opens an HttpConnection, sends its cookie and headers, follows
 * redirects and returns the open connection on status 200 or 206. Subclasses supply isInterrupted
 * and may override the hook methods, which return defaults here. Cookies from set-cookie response
 * headers are merged through cookieStore and kept for the next request. While a response code is
 * awaited, markActive and markInactive record a start time under a lock on timeouts, so another
 * thread can poll isExpired against that slot's limit.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public abstract class HttpRequest {
	/**
	 * Kept within 1..10 by setPriority.
	 */
	private int priority;
	private String cookie;
	/**
	 * Start time of the phase being timed, or -1 when nothing is timed.
	 */
	private long activeSince;
	/**
	 * Index into timeouts of the phase being timed, or -1 when idle; it is written under the
	 * timeouts lock.
	 */
	private volatile int timeoutIndex;
	/**
	 * Limits in milliseconds per phase, also used as the lock object; slot 0 starts at 29000 and
	 * slot 1 at 600000, and Long.MAX_VALUE turns timing off for a slot.
	 */
	private long[] timeouts;

	public String url;
	public ConnectionManager cookieStore;
	public HttpHeaders headers = new HttpHeaders();

	/**
	 * Holds the connection only while readResponseCode waits on getResponseCode; it is null at
	 * other times.
	 */
	public Connection connection;

	/**
	 * A negative value means no limit: slot 0 becomes Long.MAX_VALUE, which markActive then skips.
	 */
	public final void setTimeoutMillis(long timeoutMillis) {
		timeouts[0] = timeoutMillis;
		if (timeoutMillis < 0) {
			timeouts[0] = Long.MAX_VALUE;
		}
	}

	public abstract boolean isInterrupted();

	public String getProxyUrl() {
		return null;
	}

	public final String getUrl() {
		return url;
	}

	public final void setCookieStore( ConnectionManager cookieStore) {
		this.cookieStore = cookieStore;
	}

	public boolean shouldRetry(boolean bodySent) {
		return false;
	}

	public void onConnect() {
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean shouldKeepAlive() {
		return true;
	}

	public int getMaxRetries() {
		return -1;
	}

	public int getReadLimit() {
		return -1;
	}

	public void onFinish() {
	}

	public final void setCookie( String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Header names are matched against "set-cookie" ignoring case. Unparsable values are
	 * skipped. Each parsed list replaces cookie with cookieStore's result, so cookieStore must be
	 * set.
	 */
	public final void readCookies( HttpConnection connection) throws IOException {
		String name;
		// Header keys are read by index until getHeaderFieldKey returns null.
		for (int i = 0; (name = connection.getHeaderFieldKey(i)) != null; ++i) {
			String value;
			if (name.equalsIgnoreCase("set-cookie") && StringUtil.isNotEmpty(value = connection.getHeaderField(i))) {
				Vector cookies = null;
				try {
					cookies = Cookie.parseSetCookieList(value.trim());
				} catch (Exception ignored) {
				}

				if (cookies != null) {
					this.cookie = this.cookieStore.updateCookies(cookies);
				}
			}
		}

	}

	public final void writeCookies( HttpConnection connection) throws IOException {
		// A null or empty cookie sends no Cookie header.
		if (cookie != null && cookie.length() != 0) {
			connection.setRequestProperty("Cookie", cookie);
		}
	}

	public final void recordStat(int stat, boolean success) {
		headers.setRoamingDetection(stat, success);
	}

	public void close() {
	}

	/**
	 * Out-of-range values are clamped, so 0 becomes 1 and 15 becomes 10.
	 */
	public final void setPriority(int priority) {
		this.priority = priority;
		if (this.priority < 1) {
			this.priority = 1;
		} else if (this.priority > 10) {
			this.priority = 10;
		}

	}

	public final int getPriority() {
		return priority;
	}

	/**
	 * The request starts idle, with no cookie and with activeSince and timeoutIndex at -1.
	 */
	public HttpRequest(int priority) {
		cookie = null;
		timeouts = new long[2];
		timeouts[0] = 29000L;
		timeouts[1] = 600000L;
		activeSince = -1L;
		timeoutIndex = -1;
		setPriority(priority);
	}

	/**
	 * Does nothing for a slot whose limit is Long.MAX_VALUE, so isExpired stays false for that
	 * phase.
	 */
	public final void markActive(int index) {
		if (timeouts[index] < Long.MAX_VALUE) {
			synchronized(timeouts) {
				timeoutIndex = index;
				activeSince = System.currentTimeMillis();
			}
		}
	}

	public final void markInactive(int index) {
		if (timeouts[index] < Long.MAX_VALUE) {
			synchronized(timeouts) {
				timeoutIndex = -1;
				activeSince = -1L;
			}

		}
	}

	public final boolean isActive() {
		synchronized(timeouts) {
			return activeSince > -1L;
		}
	}

	/**
	 * True once the elapsed time exceeds the active slot's limit; for example, with a start at
	 * 1000 and a limit of 29000, it turns true after time 30000.
	 */
	public final boolean isExpired() {
		synchronized(timeouts) {
			return activeSince > -1L && System.currentTimeMillis() - activeSince > this.timeouts[timeoutIndex];
		}
	}

	/**
	 * Loops until a 200 or 206 response arrives. Each redirect, including 305, closes the old
	 * connection and retries with the Location URL. Retryable gateway and timeout statuses throw
	 * code 100001, and all other statuses throw 70001. On any IOException the current connection
	 * is closed before it is rethrown, and the caller owns the connection that is returned.
	 */
	public final HttpConnection fetch( String url) throws IOException {
		int attempt = 0;
		int redirect = 0;
		boolean success = false;
		HttpConnection connection = null;
		// When a proxy is configured, the request goes through HttpConnectionImpl and the shared
		// suffix is not appended.
		String proxyUrl = AppConfig.getInstance().get("server.proxy.url");
		final String suffix = HttpHeaders.getSharedValue();
		try {
			while (!success) {
				if (proxyUrl != null) {
					connection = new HttpConnectionImpl(getProxyUrl(), url, proxyUrl);
				} else {
					final String fullUrl = url + suffix;
					connection = (HttpConnection) Connector.open(fullUrl, Connector.READ_WRITE, true);
				}

				prepareRequest(connection);
				redirect = readResponseCode(connection);
				readCookies(connection);
				switch (redirect) {
					case HttpConnection.HTTP_OK:
					case HttpConnection.HTTP_PARTIAL:
						success = true;
						continue;
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_USE_PROXY:
					case HttpConnection.HTTP_TEMP_REDIRECT:
						// Give up after five redirects
						if (attempt == 5) {
							throw new HttpErrorException(70001, redirect, "too many redirects");
						}
						// The url parameter is overwritten, so later error messages report the
						// last redirect target.
						url = connection.getHeaderField("location");
						if (!StringUtil.isNotEmpty(url)) {
							throw new HttpErrorException(70001, "Invalid redirect without location header");
						}
						if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) url = "http://" + connection.getHost() + url;
						connection.close();
						connection = null;
						attempt++;
						continue;
					case HttpConnection.HTTP_CLIENT_TIMEOUT:
					case HttpConnection.HTTP_UNSUPPORTED_RANGE:
					case HttpConnection.HTTP_BAD_GATEWAY:
					case HttpConnection.HTTP_UNAVAILABLE:
					case HttpConnection.HTTP_GATEWAY_TIMEOUT:
						throw new HttpErrorException(100001, redirect, url);
					default:
						throw new HttpErrorException(70001, redirect, url);
				}
			}
		} catch (IOException error) {
			if (connection != null) {
				connection.close();
			}
			throw error;
		}
		return connection;
	}

	/**
	 * Interruption is checked before connecting. The blocking getResponseCode is then timed under
	 * slot 0, and any error is held so that markInactive and the clearing of connection run on
	 * both paths before it is rethrown.
	 */
	public final int readResponseCode( HttpConnection connection) throws IOException {
		IOException err = null;
		int response = 0;
		if (this.isInterrupted()) {
			throw new InterruptedIOException();
		} else {
			this.connection = connection;
			this.markActive(0);
			try {
				response = connection.getResponseCode();
			} catch (IOException e) {
				err = e;
			}

			this.markInactive(0);
			this.connection = null;
			if (err == null) {
				return response;
			} else {
				throw err;
			}
		}
	}

	/**
	 * Cookies are written first, then the headers, then the GET method; an override controls
	 * everything fetch sends.
	 */
	public void prepareRequest( HttpConnection connection) throws IOException {
		writeCookies(connection);
		headers.applyHeaders(connection);
		connection.setRequestMethod("GET");
	}

}
