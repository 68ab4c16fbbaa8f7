/*
 * Fetches a URL's content on its own thread, over HTTP or through a file connection, and delivers
 * the resulting stream to a DownloadCallback. For HTTP, run first asks the cache. It then opens
 * the connection, follows redirects, sends headers, the session cookie and any POST body, and
 * falls back to the cache again if the network fails. Blocking steps open a timed section (connect
 * or read) that isOverdue lets another thread test, and cancel closes the stream and connection to
 * break them. Configuration setters must run before start; a ConnectionManager receives done and
 * failed notices and the captured session id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;

public final class NetworkRequest implements Runnable, Downloadable {
	/**
	 * Shared by all instances; nextRequestId is synchronized, so concurrent constructors get
	 * distinct ids such as CR0 and CR1.
	 */
	private static long requestCounter = 0L;
	private Thread worker;
	public String url;
	private InputStream inputStream;
	private DownloadCallback listener;
	private String postData = null;
	private int mode = 0; // 0=http 2=file
	private int priority = 10;
	public String requestId;
	private ConnectionManager manager;
	private Connection connection;
	private long bytesRead;
	private long contentLength;
	private boolean started;
	private HeaderSet headers;
	private CacheBase cache;
	private boolean cacheEnabled;
	/**
	 * setCacheMode accepts only 1 or 2; buildCacheFlags adds 4 on top when neverExpire is set.
	 */
	private int cacheMode;
	private String sessionCookie;
	public String contentType;
	private boolean neverExpire;
	/**
	 * Start of the current timed section in milliseconds, or -1 when none is open; volatile and
	 * also written under this lock, so isOverdue can read it from another thread.
	 */
	private volatile long sectionStart;
	private long connectTimeout;
	private long readTimeout;
	/**
	 * Selects the timeout for the open section: 0 none, 1 connect timeout, 2 read timeout.
	 */
	private volatile int cancelSection;
	/**
	 * When true, run reports completion to the manager and releases resources itself; when false,
	 * releaseResources makes that report instead.
	 */
	public boolean autoDispatch;
	/**
	 * Set by cancel; it is checked before connecting, before buffering and before delivering, and
	 * turns those stages into an InterruptedIOException.
	 */
	private boolean cancelled;

	public NetworkRequest(String url, DownloadCallback listener, CacheBase cache, int priority, String postData) {
		this.requestId = null;
		this.connection = null;
		this.inputStream = null;
		this.bytesRead = 0L;
		this.contentLength = 0L;
		this.started = false;
		this.headers = new HeaderSet();
		this.cache = null;
		this.sessionCookie = null;
		this.contentType = "";
		this.url = url;
		this.listener = listener;
		this.postData = postData;
		this.cache = cache;
		// Defaults: 30 s to get a response code, and 300 s to buffer a body or for the listener to
		// consume it.
		this.connectTimeout = 30000L;
		this.readTimeout = 300000L;
		this.sectionStart = -1L;
		this.cancelSection = 0;
		this.autoDispatch = true;
		// Only a URL beginning with "http:" takes the HTTP path; every other URL is opened as a
		// file connection.
		if (this.url.startsWith("http:")) {
			this.mode = 0;
		} else {
			this.mode = 2;
		}

		setCacheMode(2);
		// Runs after mode is set, so caching stays on only for HTTP requests.
		setCacheEnabled(true);
		// A request with a POST body drops its cache, so it is never answered from or stored into
		// the cache.
		if (this.postData != null) {
			this.cache = null;
		}

		setPriority(priority);
		this.requestId = nextRequestId();
		new StringBuffer().append(this.url).append(" new ConnectionRequest: ").append(this.requestId).toString();
	}

	private static synchronized String nextRequestId() {
		return new StringBuffer().append("CR").append(Long.toString(requestCounter++)).toString();
	}

	public final void setNeverExpire(boolean neverExpire) {
		// Like the other configuration setters, this works only before start; afterwards it throws
		// IllegalStateException.
		if (started) {
			throw new IllegalStateException();
		} else {
			this.neverExpire = neverExpire;
		}
	}

	public final void setConnectTimeout(long timeoutMs) {
		if (this.started) {
			throw new IllegalStateException();
		} else {
			this.connectTimeout = timeoutMs;
			// A negative timeout becomes Long.MAX_VALUE, which the timed sections treat as no
			// timeout and skip.
			if (this.connectTimeout < 0L) {
				this.connectTimeout = 9223372036854775807L;
			}

		}
	}

	private void setPriority(int priority) {
		this.priority = priority;
		// Clamps to 1..10: 0 becomes 1 and 15 becomes 10.
		if (this.priority < 1) {
			this.priority = 1;
		} else if (this.priority > 10) {
			this.priority = 10;
		}

	}

	public final int getPriority() {
		return priority;
	}

	public final void setCacheEnabled(boolean cacheEnabled) {
		if (this.started) {
			throw new IllegalStateException();
		} else {
			if (this.mode == 0) {
				this.cacheEnabled = cacheEnabled;
			} else {
				this.cacheEnabled = false;
			}

		}
	}

	public final boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public final void setCacheMode(int cacheMode) {
		if (this.started) {
			throw new IllegalStateException();
		} else {
			switch (cacheMode) {
			case 1:
			case 2:
				this.cacheMode = cacheMode;
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
	}

	public final int getCacheMode() {
		return cacheMode;
	}

	public final void cancel() {
		new StringBuffer().append(requestId).append(".close() ").append(url).toString();
		cancelled = true;
		releaseResources();
	}

	private void releaseResources() {
		// In manual dispatch mode, this is where the manager learns that the request is finished.
		if (!this.autoDispatch) {
			manager.requestDone(this.requestId);
			started = false;
		}

		// Only another thread interrupts the worker, so the worker never interrupts itself during
		// its own cleanup.
		if (worker != null && Thread.currentThread() != this.worker) {
			worker.interrupt();
		}

		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
				;
			}
		}

		// Closed under this lock because connectToServer publishes and clears connection under the
		// same lock, which lets cancel on another thread close a connection blocked waiting for
		// its response code.
		synchronized (this) {
			if (this.connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					;
				}
			}

		}
	}

	public final String getRequestId() {
		return requestId;
	}

	public final String getUrl() {
		return url;
	}

	public final void setManager(ConnectionManager manager) {
		this.manager = manager;
	}

	public final boolean loadFromCache(boolean returnExpired) {
		if (cache == null) {
			return false;
		} else {
			new StringBuffer().append("processCached: ").append(this.url).toString();
			byte[] tmpBuffer;
			// returnExpired is passed straight to the cache; on a hit the bytes are delivered as
			// if just downloaded, and the manager is told the request is done.
			if ((tmpBuffer = cache.getBytes(url, returnExpired)) != null) {
				onCacheLoaded(new ByteArrayInputStream(tmpBuffer), tmpBuffer.length);
				if (manager != null) {
					manager.requestDone(requestId);
				}

				return true;
			} else {
				return false;
			}
		}
	}

	public final boolean start() {
		new StringBuffer().append(requestId).append(".process():").append(url).toString();
		// Marked started before the thread exists so the setters are already locked; the flag is
		// reset if creating or starting the thread throws.
		started = true;

		try {
			worker = new Thread(this);
			if (mode == 2) {
				// File reads run at priority 4 and HTTP at 3, both below Thread.NORM_PRIORITY (5).
				worker.setPriority(4);
			} else {
				worker.setPriority(3);
			}

			worker.start();
			return true;
		} catch (Exception e) {
			started = false;
			new StringBuffer().append(requestId).append(": Error starting Thread: ").append(e.toString()).toString();
			new StringBuffer().append("Request Url for error: ").append(url).toString();
			return false;
		}
	}

	public final void setSessionCookie(String sessionCookie) {
		this.sessionCookie = sessionCookie;
	}

	public final int read(byte[] buffer, int offset, int length) throws IOException {
		int bytesAttempted = 0;
		int numRead = 0;
		// Never reads past contentLength: with contentLength 3000 and bytesRead 2500, a request
		// for 1000 bytes is cut to 500.
		if (bytesRead + (long) length > contentLength) {
			length = (int) (contentLength - bytesRead);
		}

		try {
			// Reads in chunks of at most 1024 bytes and stops early at end of stream, so the count
			// returned can be smaller than requested.
			while (numRead < length && bytesAttempted != -1) {
				int blockLength = length - numRead;
				if (blockLength > 1024) {
					blockLength = 1024;
				}

				if ((bytesAttempted = inputStream.read(buffer, offset + numRead,
						blockLength)) != -1) {
					numRead += bytesAttempted;
				}
			}

			if (length != numRead) {
				new StringBuffer().append(requestId).append(".readFully() read only ").append(numRead).append(" of ").append(length).append(" requested bytes.").toString();
			}
		} catch (IOException e) {
			new StringBuffer().append(requestId).append(": Error reading from InputStream. ").append(e.toString()).toString();
			e.printStackTrace();
			throw e;
		}

		// bytesRead advances only on success; a read error is rethrown after its stack trace is
		// printed.
		bytesRead += numRead;
		return numRead;
	}

	public final void onCacheFailed(Exception e) {
		new StringBuffer().append(requestId).append(".handleCacheRequestFailed(): ").append(url).toString();
		// Resets the read position before reporting the failure.
		bytesRead = 0L;
		notifyFailure(e);
	}

	public final void onCacheLoaded(InputStream stream, long length) {
		new StringBuffer().append(requestId).append(".handleCacheRequestDone() ").append(url).toString();
		bytesRead = length;
		notifyDone(stream, length);
	}

	private void notifyFailure(Exception e) {
		if (listener == null) {
			;
		} else {
			// Exceptions thrown by the listener are caught here, so they never reach run's failure
			// handling.
			try {
				listener.onRequestFailed(this, e);
			} catch (Exception se) {
				e.printStackTrace();
				new StringBuffer().append(requestId).append(".notifyRequestFailed() exception: ").append(e.toString()).append(" ").append(url).toString();
			}

		}
	}

	private void notifyDone(InputStream stream, long length) {
		// A cancelled request reports failure with an InterruptedIOException instead of delivering
		// the stream.
		if (cancelled) {
			notifyFailure(new InterruptedIOException());
		} else if (listener == null) {
			;
		} else {
			try {
				// While the listener consumes the stream, a read section is open so isOverdue can
				// flag a slow consumer; the section is closed again even if the listener throws.
				if (this.readTimeout < 9223372036854775807L) {
					synchronized (this) {
						this.cancelSection = 2;
						this.sectionStart = System.currentTimeMillis();
					}
				}

				listener.onRequestDone(this, stream, length);
			} catch (Exception e) {
				e.printStackTrace();
				new StringBuffer().append(requestId).append(".notifyRequestDone() exception: ").append(e.toString()).append(" ").append(url).toString();
			}

			if (readTimeout < 9223372036854775807L) {
				synchronized (this) {
					cancelSection = 0;
					sectionStart = -1L;
				}

			}
		}
	}

	public final void run() {
		try {
			// Mode 0 goes to HTTP and mode 2 to file; the constructor never sets any other mode.
			switch (mode) {
			case 0:
				doHttpRequest();
				break;
			case 2:
				doFileRequest();
			}

			if (autoDispatch) {
				manager.requestDone(requestId);
			}
		} catch (Exception e) {
			String msg = null;
			msg = e.getMessage();
			Exception fault;
			if (msg == null) {
				msg = e.toString();
			}

			// Every failure is wrapped in AlreadyRunningException, with code 1 when the connection
			// target is not found and code 2 otherwise, keeping the message or, if that is null,
			// the exception's text.
			if (e instanceof ConnectionNotFoundException) {
				fault = new AlreadyRunningException(1, msg);
			} else {
				fault = new AlreadyRunningException(2, msg);
			}

			notifyFailure(fault);
			manager.requestFailed(requestId);
		}

		// With automatic dispatch, cleanup runs after both success and failure.
		if (autoDispatch) {
			releaseResources();
			started = false;
		}

	}

	private void doHttpRequest() throws Exception {
		int responseCode = 0;
		long expirationDate = 0L;
		new StringBuffer().append(requestId).append(".doHTTPRequest(): ").append(url).append(" Cache: ").append(cache).toString();
		// When the cache handles the request (returns true), no connection is opened.
		if (cache != null && cache.handleRequest(url, this, false, buildCacheFlags())) {
			return;
		}

		try {
			new StringBuffer().append(requestId).append(".beforeOpenRemoteConnection(): ").append(url).toString();
			// The URL goes through the manager's expandTemplate before it is opened; redirects are
			// followed inside openRemoteConnection.
			HttpConnection connection = openRemoteConnection(manager.expandTemplate(url));
			new StringBuffer().append(requestId).append(".beforeGetResponsecode(): ").append(url).toString();
			responseCode = connection.getResponseCode();
			new StringBuffer().append(requestId).append(" HTTP response code=").append(responseCode).toString();
			// openRemoteConnection also accepts 206, but here only 200 counts as success; anything
			// else closes the connection and throws, which leads to the cache fallback below.
			if (responseCode != HttpConnection.HTTP_OK) {
				connection.close();
				new StringBuffer().append(requestId).append(" connection failed. URL: ").append(url).toString();
				throw new IOException(new StringBuffer().append("HTTP Response Code:").append(responseCode).toString());
			}

			expirationDate = getExpiration(connection);
			long now = System.currentTimeMillis();
			long diff = expirationDate - now;
			new StringBuffer().append(requestId).append(" URL: ").append(url).append(" expires: ").append(expirationDate).append(" now: ").append(now).toString();
			new StringBuffer().append(requestId).append(": Cache diff: ").append(diff / 1000L).append("s togo").toString();
			// Stored only now, after connectToServer has cleared the field, so releaseResources
			// can close it later.
			this.connection = connection;
			inputStream = connection.openInputStream();
			contentLength = connection.getLength();
			contentType = connection.getHeaderField("Content-Type");
		} catch (Exception e) {
			// On any network failure the cache is asked again, with true in place of false; only
			// if it declines again is the original exception rethrown.
			if (cache != null) {
				new StringBuffer().append(requestId).append(" URL: ").append(url).append(" check if there is an outdated version").toString();
				boolean found = cache.handleRequest(url, this, true, buildCacheFlags());
				new StringBuffer().append(requestId).append(" URL: ").append(url).append(" outdated exists ").append(found).toString();
				if (found) {
					return;
				}
			}

			throw e;
		}

		// An unknown length (-1) forces the whole body into memory, so contentLength becomes the
		// exact byte count.
		if (contentLength == -1L) {
			inputStream = readWholeResponse((HttpConnection) this.connection);
		}

		// With a cache, the stream passes through storeStream and is delivered via onCacheLoaded;
		// without one it goes straight to notifyDone.
		if (cache != null) {
			inputStream = cache.storeStream(inputStream, this, url, contentLength, expirationDate);
			onCacheLoaded(inputStream, contentLength);
		} else {
			notifyDone(inputStream, contentLength);
		}

	}

	private void doFileRequest() throws Exception {
		new StringBuffer().append(requestId).append(".doFileRequest(): ").append(url).append(" Cache: ").append(cache).toString();
		// Opened read-only; the content length is the file size, and the cache is not consulted on
		// this path.
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
		connection = fc;
		inputStream = fc.openDataInputStream();
		contentLength = fc.fileSize();
		notifyDone(inputStream, contentLength);
	}

	private HttpConnection openRemoteConnection(String url) throws Exception {
		HttpConnection connection = null;
		boolean loop = false;
		int responseCode = 200;
		int redirectCount = 0;
		new StringBuffer().append(requestId).append(".openRemoteConnection(): ").append(url).toString();

		try {
			String iterUrl = url;
			// Follows at most five redirects: each 301, 302 or 307 increments redirectCount, and a
			// sixth redirect response throws because the count already equals 5.
			while (!loop) {
				new StringBuffer().append(requestId).append(" before Connector.open(): ").append(iterUrl).toString();
				connection = (HttpConnection) Connector.open(iterUrl, Connector.READ_WRITE, true);
				new StringBuffer().append(requestId).append(" before prepareRequest(): ").append(url).toString();
				prepareRequest(connection);
				new StringBuffer().append(requestId).append(" URL: ").append(url).append(" request prepared").toString();
				new StringBuffer().append(requestId).append(" before connectToServer(): ").append(url).toString();
				responseCode = connectToServer(connection);
				new StringBuffer().append(requestId).append(" before saveSessionCookie(): ").append(url).toString();
				saveSessionCookie(connection);
				new StringBuffer().append(requestId).append(" URL: ").append(url).append(" response code=").append(responseCode).toString();
				int headerlen = (int) connection.getLength();
				new StringBuffer().append(requestId).append(" URL: ").append(url).append(" length=").append(headerlen).toString();
				switch (responseCode) {
				case HttpConnection.HTTP_OK:
				case HttpConnection.HTTP_PARTIAL:
					loop = true;
					break;
				case HttpConnection.HTTP_MOVED_PERM:
				case HttpConnection.HTTP_MOVED_TEMP:
				case HttpConnection.HTTP_TEMP_REDIRECT:
					if (redirectCount == 5) {
						throw new IOException("Exceeded maximum redirects");
					}

					iterUrl = connection.getHeaderField("location");
					if (LogLevel.getLevel(1) <= 1) {
						// Logged only at log level 1 or lower.
						logResponseBody(connection, iterUrl, headerlen);
					}

					if (!StringUtil.isNotEmpty(iterUrl)) {
						throw new IOException("Invalid redirect without location header");
					}

					if (iterUrl.indexOf("://") < 0) {
						iterUrl = new StringBuffer().append("http://").append(connection.getHost()).append(iterUrl).toString();
					}

					// Nulling after close keeps the catch block from closing this connection a
					// second time.
					connection.close();
					connection = null;
					++redirectCount;
					break;
				// Any other status, including 4xx and 5xx, aborts the loop.
				default:
					throw new IOException(new StringBuffer().append("HTTP response code: ").append(responseCode).append(": URL ").append(iterUrl).toString());
				}
			}

			new StringBuffer().append(requestId).append(".openRemoteConnection(): ").append(url).append(" returns").toString();
			return connection;
		} catch (Exception e) {
			// The connection being built is closed before the exception propagates, so only a
			// normal return hands an open connection to the caller.
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ignored) {
					;
				}
			}

			new StringBuffer().append(requestId).append(".openRemoteConnection() exception: ").append(e).append(" URL: ").append(url).append(" response code: ").append(responseCode).toString();
			throw e;
		}
	}

	private int connectToServer(HttpConnection connection) throws Exception {
		int responseCode = 0;
		Exception exception = null;
		// Fails fast if cancel ran before the blocking call.
		if (cancelled) {
			throw new InterruptedIOException();
		} else {
			// With a finite connect timeout, the connection is published and a connect section
			// opened, so isOverdue can measure the wait and cancel can close the connection to
			// unblock it.
			if (connectTimeout < 9223372036854775807L) {
				synchronized (this) {
					this.connection = connection;
					this.cancelSection = 1;
					this.sectionStart = System.currentTimeMillis();
				}
			}

			// The exception is held rather than thrown, so the section is always cleared before it
			// propagates.
			try {
				responseCode = connection.getResponseCode();
			} catch (Exception e) {
				exception = e;
			}

			if (connectTimeout < 9223372036854775807L) {
				synchronized (this) {
					this.connection = null;
					cancelSection = 0;
					sectionStart = -1L;
				}
			}

			if (exception != null) {
				throw exception;
			} else {
				return responseCode;
			}
		}
	}

	private InputStream readWholeResponse(HttpConnection connection) throws Exception {
		InputStream stream = null;
		InputStream response = null;
		ByteArrayOutputStream byteStream = null;
		int numRead = 0;
		byte[] tmpBuffer = new byte[1024];
		Exception exception = null;

		try {
			if (cancelled) {
				throw new InterruptedIOException();
			}

			if (readTimeout < 9223372036854775807L) {
				synchronized (this) {
					this.cancelSection = 2;
					this.sectionStart = System.currentTimeMillis();
				}
			}

			stream = this.inputStream;
			byteStream = new ByteArrayOutputStream();
			// Reads the stream doHttpRequest opened, counting contentLength from the bytes
			// actually received.
			contentLength = 0L;
			while ((numRead = stream.read(tmpBuffer)) != -1) {
				byteStream.write(tmpBuffer, 0, numRead);
				contentLength += numRead;
			}

			response = new ByteArrayInputStream(byteStream.toByteArray());
			byteStream.close();
			byteStream = null;
			stream.close();
		} catch (Exception e) {
			if (byteStream != null) {
				try {
					byteStream.close();
				} catch (IOException ignored) {
					;
				}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
					;
				}
			}

			// As in connectToServer, the error is rethrown only after the read section is closed.
			exception = e;
		}

		if (readTimeout < 9223372036854775807L) {
			synchronized (this) {
				cancelSection = 0;
				sectionStart = -1L;
			}
		}

		if (exception != null) {
			throw exception;
		} else {
			return response;
		}
	}

	private long getExpiration(HttpConnection connection) throws IOException {
		long expirationDate = connection.getExpiration();
		boolean cacheImages = AppConfig.getInstance().getBoolean("cache.images", true);
		// Expiration becomes Long.MAX_VALUE when cache mode is 1 and the cache.images setting
		// (default true) is on, or when neverExpire is set; otherwise the server's value stands.
		if (cacheMode == 1 && cacheImages || neverExpire) {
			expirationDate = 9223372036854775807L;
		}

		return expirationDate;
	}

	private void logResponseBody(HttpConnection connection, String location, int length) {
		DataInputStream stream = null;

		try {
			// Reads exactly length bytes of the redirect body for logging; any failure here is
			// ignored and does not affect the redirect.
			byte[] messageBuffer = new byte[length];
			stream = connection.openDataInputStream();
			stream.readFully(messageBuffer);
			stream.close();
			stream = null;
			new StringBuffer().append(requestId).append(" RESPONSE: ").append(new String(messageBuffer)).append(", location: ").append(location).toString();
		} catch (Exception e) {
			;
		} finally {
			if (stream != null) {
				try {
					stream.close();
					stream = null;
				} catch (IOException ignored) {
					;
				}
			}

		}

	}

	private void prepareRequest(HttpConnection connection) throws IOException {
		// Sends Connection: close unless the connection.header.close setting is false.
		if (AppConfig.getInstance().getBoolean("connection.header.close", true)) {
			connection.setRequestProperty("Connection", "close");
		}

		// Custom headers and the session cookie are set before the method is chosen and any body
		// is written.
		headers.apply(connection);
		applySessionCookie(connection);
		if (postData != null) {
			new StringBuffer().append(requestId).append(".Method=POST").toString();
			if (cacheMode == 5) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			} else {
				connection.setRequestProperty("Content-Type", "text/plain");
			}

			connection.setRequestMethod("POST");
			OutputStream stream = connection.openOutputStream();

			try {
				// String.getBytes() encodes the body with the platform's default encoding; on a
				// write error the stream is closed and the error rethrown.
				stream.write(this.postData.getBytes());
			} catch (IOException e) {
				try {
					stream.close();
				} catch (IOException ignored) {
					;
				}

				throw e;
			}

			stream.close();
		} else {
			connection.setRequestMethod("GET");
		}

	}

	private void saveSessionCookie(HttpConnection connection) {
		// Captures a cookie only while none is known yet; header indexes are walked until
		// getHeaderFieldKey returns null, and if several set-cookie headers appear, the last one
		// wins.
		if (sessionCookie == null) {
			try {
				String fName = null;
				int i = 0;

				while ((fName = connection.getHeaderFieldKey(i)) != null) {
					// The header key is matched ignoring case.
					if (fName.equalsIgnoreCase("set-cookie")) {
						String fVal = null;
						if ((fVal = connection.getHeaderField(i)) != null) {
							sessionCookie = fVal;
							new StringBuffer().append(requestId).append(" ").append(fName).append(":").append(sessionCookie).toString();
						}
					}

					++i;
				}
			} catch (Exception e) {
				new StringBuffer().append(requestId).append(".saveSessionCookie() error:").append(e.toString()).toString();
			}

			// A captured cookie is handed to the manager through setSessionId.
			if (sessionCookie != null) {
				manager.setSessionId(sessionCookie);
			}

		}
	}

	private void applySessionCookie(HttpConnection connection) {
		if (sessionCookie != null) {
			try {
				connection.setRequestProperty("Cookie", sessionCookie);
			} catch (Exception e) {
				new StringBuffer().append(requestId).append(".setSessionCookie() error: ").append(e.toString()).toString();
			}

		}
	}

	public final int getMode() {
		return mode;
	}

	public final void abort() {
		// Reports failure with code 19998 and tells the manager, without touching the thread,
		// stream or connection.
		notifyFailure(new AlreadyRunningException(19998));
		if (manager != null) {
			manager.requestFailed(requestId);
		}

	}

	public final void setHeaderOption(int optionId, boolean includeHeaders) {
		headers.setOption(optionId, includeHeaders);
	}

	private int buildCacheFlags() {
		int flags = cacheMode;
		// For example, cache mode 2 with neverExpire yields flags 6.
		if (neverExpire) {
			flags |= 4;
		}

		return flags;
	}

	public final synchronized boolean isOverdue() {
		// True only while a section is open and its age exceeds that section's timeout: a connect
		// section opened at time t with the default 30000 ms is overdue from t+30001.
		if (sectionStart > -1L) {
			long time = System.currentTimeMillis();
			long deltaT = time - sectionStart;
			long timeout = 0L;
			switch (cancelSection) {
			case 1:
				timeout = connectTimeout;
				break;
			case 2:
				timeout = readTimeout;
				break;
			default:
				throw new IllegalStateException("unknown cancel section");
			}

			new StringBuffer().append(requestId).append(".isOverdue() deltaT: ").append(deltaT).append(" timeout: ").append(timeout).toString();
			if (deltaT > timeout) {
				return true;
			}
		}

		return false;
	}
}
