package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Wrapper for an HTTP or file connection.
 * Offers timeout functionality and caching of responses.
 */
public final class ConnectionRequest implements Runnable, DownloadRequest {
	// CONNECTION MODES
	private static final int MODE_HTTP			= 0;
	private static final int MODE_FILE			= 2;
	
	// MISC
	private static long 	idCounter			= 0; 	//incrementing counter for unambiguous identification of ConnectionRequests
	private boolean 		cancelled;				//request was cancelled by client
	private boolean 		started;				//request was started
	private boolean 		neverExpire;			//response will never expire
	private volatile Object connectionLock 	= new Object(); //guards the connection while it is monitored
	private Thread 			thread;					//thread this request runs in
	private ResponseCache 	responseCache;			//cache for response or null
	private ConnectionManager listener;				//manager for scheduling and decorating this connection
	private DownloadListener callback;				//client that receives notification about request
	
	// REQUEST PROPERTIEs 
	private String 			url;					//requested url
	private byte[] 			postData 	= null;		//data to be send in request	 
	private int 			mode 		= MODE_HTTP;	//indicates connection mode
	private int 			requestType;			//request type for identification and control of cache behavior
	private int     		priority 	= 10; 		//priority of this request, 1..10
	public	String 			id			= null;		//string id for unambiguous identification of ConnectionRequests
	private String 			sessionCookie = null;
	private HttpHeaders 	requestHeaders;
	
	// RESPONSE PROPERTIES 
	private Connection 		connection 			= null;
	private InputStream 	inputStream			= null;
	private long 			bytesRead 			= 0;
	private long 			contentLength 		= 0;					//length of the content
	public 	String 			contentType 		= ""; 					//HTTP response header "Content Type" 
	private boolean 		cacheable	;									//whether the response is to be cached
	
	// CONFIGURABLES
	private volatile long 	sectionStartTime;							//time when the process entered the observed section
	private long 	timeout;											//maximum time the process may be within the observed section
	private long  	cacheTimeout;										//timeout in ms
	private volatile int 	cancelSection;								//observed section: 0 none, 1 connect, 2 response delivery
	public boolean 			releaseOnFinish;

	/** Creates an instance of ConnectionRequest and initializes the instance attributes.
	 * @param url The (HTTP)-URL to process.
	 * @param callback A client that receives notification about request related events.
	 * @param cache Local cache for the requests
	 * @param priority Value between 1..10, values outside are clamped.
	 * @param postData If not null, use a HTTP-POST request to send the data to the server instead of GET.
	 */
	public ConnectionRequest(String url, DownloadListener callback, ResponseCache cache, int priority, byte[] postData) {
		super();
		requestHeaders 		   = new HttpHeaders();
		this.url           = url;
		this.callback       = callback;
		this.postData       = postData;
		if(this.postData != null) {
			this.responseCache = null;
		} else {
			this.responseCache = cache;
		}
		this.timeout 		= 30000L;		// request time up to 30s for http requests
		this.cacheTimeout 	= 5 * 60000L;	// response delivery time up to 5 min. for http requests
		sectionStartTime	= -1;
		cancelSection		= 0;
		releaseOnFinish	= true;
		// decide which mode to use for this URL
		if(!this.url.startsWith("http:") && !this.url.startsWith("https:"))	{
			this.mode = MODE_FILE;			
		} else {
			this.mode = MODE_HTTP;
		}
		setRequestType(2);
		setCacheable(true);

		if(this.postData != null){
			this.responseCache = null;
		}
		setPriorityLevel(priority);
		id	= generateId();
		new StringBuffer().append("ConnectionRequest.new(").append(id).append(", ").append(this.url)
		.append(", pri[").append(this.priority).append("])").toString();
	}

	/**
	 * Returns an unique identifier for each ConnectionRequest instantiated during runtime
	 */
	private static synchronized String generateId() {
		return new StringBuffer().append("CR").append(Long.toString(ConnectionRequest.idCounter++)).toString();
	}

	/** Indicates if the cache entry for this ConnectionRequest will never expire. */
	public final void setNeverExpire(final boolean neverExpire) {
		if(started) {
			throw new IllegalStateException();
		}
		this.neverExpire = neverExpire;
	}

	/** Sets the timeout period for connect and receiving data in ms.
	 * @param timeout timeout in ms; a negative value disables the timeout.
	 */
	public final void setTimeout(final long timeout) {
		if(this.started) {
			throw new IllegalStateException();
		}
		this.timeout = timeout;
		if(this.timeout < 0) {
			this.timeout = Long.MAX_VALUE;
		}
	}

	/** Sets the priority to the given value, restricting into the range of 1..10.
	 * @param priority value between 1..10
	 */
	private void setPriorityLevel(final int priority) {
		this.priority = priority;
		if(this.priority < 1) {
			this.priority = 1;
		} else if(this.priority > 10) {
			this.priority = 10;
		}
	}

	/** Returns the priority of this ConnectionRequest. */
	public final int getPriority() {
		return this.priority;
	}

	/** Indicates if the response for this ConnectionRequest is to be cached. */
	public final void setCacheable(final boolean cacheable) {
		if(this.started) {
			throw new IllegalStateException();
		}
		if(this.mode == MODE_HTTP) {
			this.cacheable = cacheable;
		} else {
			this.cacheable = false; // file connections are never cached
		}
	}

	public final boolean getCacheable() {
		return this.cacheable;
	}
	
	public final void setRequestType(int reqType) {
		if(this.started) throw new IllegalStateException();
		
		switch(reqType) {
			case 1: 
			case 2: 
			case 5 : this.requestType = reqType; break;
			default: throw new IllegalArgumentException();
		}
	}
	
	
	public final int getRequestType() {
		return this.requestType;
	}

	public final void close() {
		new StringBuffer().append(id).append(".close() ").append(url).toString();
		this.cancelled = true;
		this.release(true);
	}

	/** Closes the connection, releases all ressources, resets the state of this instance, */
	private void release(boolean doCallback) {
		// send interrupt signal
		if((this.thread != null) && (Thread.currentThread() != this.thread)) {
			this.thread.interrupt();
		}

		// close input stream, if any		
		if(this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch(IOException ioe) {
			} catch(Exception e) {	
				//log
				new StringBuffer().append(id).append(".release").toString();
				//suppress
			}
		}

		// close http connection, if any
		synchronized(this.connectionLock) {
			if(this.connection != null) {
				try {
					new StringBuffer().append(id).append(" closing http connection").toString();
					this.connection.close();
					new StringBuffer().append(id).append(" closing http connection ... done").toString(); 
				} catch(Exception e) {
					// log
					new StringBuffer().append(id).append(".release").toString();
					// suppress
				}
			}
		}

		// Notify listener, schedule next slot
		if(this.listener != null) {
			if(doCallback) {
				listener.requestDone(this.id);
			} else {
				listener.requestFailed(id);
			}
		}
		
		this.started = false;
	}


	/** Returns the identifier for this ConnectionRequest */
	public final String getId() { 
		return this.id;
	}

	/** 
	 * Returns the url for this ConnectionRequest.
	 */
	public final String getUrl() {
		return this.url;
	}

	public final void setListener(ConnectionManager listener) {
		this.listener = listener;
	}
	
	public final boolean loadFromCache(boolean allowOutdated) {
		if(this.responseCache == null) return false;
		
		new StringBuffer().append(id).append(".processCached(").append(allowOutdated).append(")").toString();

		byte[] arr = null;
		if((arr = this.responseCache.lookup(this.url, allowOutdated)) != null) {
			onCacheLoaded(new ByteArrayInputStream(arr), arr.length);
			if(listener != null) listener.requestDone(id);
			return true;
		} else {
			return false;
		}
	}
	
	public final boolean start() {
		new StringBuffer().append(id).append(".process()").toString();

		try {
			this.started = true;
			this.thread = new Thread(this, id);
			if (this.mode == MODE_FILE)
				this.thread.setPriority(Thread.MAX_PRIORITY-6);
			else 
				this.thread.setPriority(Thread.MAX_PRIORITY-7);
			this.thread.start();
		} catch (Exception e) {
			this.started = false;
			// log error
			new StringBuffer().append(id).append(".process").toString();
		}

		return this.started;
	}


	public final void setSessionCookie(String cookie) {
		this.sessionCookie = cookie;
	}

	/**
	 *Fetches length of data from URL into data at offset.
	 *If too few data available, method blocks to wait for available bytes.
	 *@param offset The offset into data
	 *@param length The length of data to read
	 *@throws IOException Thrown if request handling was stopped or I/O error occurs
	 */
	public final int readBody(byte b[], int offset, int length) throws IOException {
		final int chunksize = 1024;
		int read 		= 0;
		int available 	= 0;
		int want 		= length;

		// cancel if response size is known and data stream over?
		if(this.bytesRead + want > this.contentLength) {
			want = (int) (this.contentLength - this.bytesRead);
		}
		available = 0;
		try {
			while ((available < want) && (read != -1)) {
				//fetch maximum of chunksize bytes
				int size = want - available;
				if(size > chunksize) size = chunksize;

				read = this.inputStream.read(b, offset + available, size);
				if (read != -1)
					available += read;
			}
			if(want != available) {
				new StringBuffer().append(id).append(".readFully(").append(b).append(", ").append(offset).append(", ").append(length)
				.append(") read only ").append(available).append(" of ").append(want).append(" requested bytes.").toString(); 
			}
		} catch(IOException ie) {
			// I/O error
			new StringBuffer().append(id).append(".readFully(").append(b).append(", ").append(offset).append(", ").append(length).append(")").toString();			
			throw ie;	
		}
		this.bytesRead += available;
		return available;
	}

	public final void onCacheFailed(Exception e) {
		new StringBuffer().append(id).append(".handleCacheRequestFailed").toString();
		this.bytesRead = 0;
		this.notifyFailed(e);
	}

	public final void onCacheLoaded(InputStream in, long contentLength) {
		new StringBuffer().append(id).append(".handleCacheRequestDone(").append(in).append(", ").append(contentLength).append(")").toString();
		this.bytesRead = contentLength;
		this.notifyDone(in, contentLength);					
	}
	
	// ///////////////////
	// INTERNALS
	// ///////////////////
	
	
	
	private void notifyFailed(Exception e) {
		if(this.callback != null) {
			try {
				this.callback.onFailed(this, e);
			} catch(Exception ex) {
				//log 
				new StringBuffer().append(id).append(".notifyRequestFailed").toString();
				//suppress				
			}
		}
	}
	
	private void notifyDone(InputStream in, long contentLength) {
		// notify listener
		if(this.cancelled) {
			// request was cancelled by the client
			this.notifyFailed(new InterruptedIOException());
			return;
		}
		
		if(this.callback != null) {
			try {
				if(this.cacheTimeout < Long.MAX_VALUE) {
					synchronized(this) {	
						this.cancelSection = 2;
						this.sectionStartTime = System.currentTimeMillis();					
					}							
				}
				this.callback.onDownloaded(this, in, contentLength);
			}catch(Exception e) {
				// log
				new StringBuffer().append(id).append(".notifyRequestDone(").append(in).append(", ").append(contentLength).append(")").toString();
				// suppress
			}
			if(this.cacheTimeout < Long.MAX_VALUE) {
				synchronized(this) {	
					this.cancelSection = 0;
					this.sectionStartTime = -1;
				}				
			}

		}
	}
	

	// Thread of this Request ///////////////////

	/**
	 * Performs the request, notifies the callback about failures and releases the request if configured.
	 */
	public final void run() {
	
		boolean done = false;
		try
		{
			switch(this.mode) {
			case MODE_HTTP: 
				doHttpRequest();
				break;
			case MODE_FILE:
				doFileRequest();
				break;
			default:
			}
			done = true;
		}catch (Exception exception) {
			// recording the error into the trace:
			new StringBuffer().append(id).append(".run").toString();
			String msg;
			AppException e;
			if(exception instanceof ConnectionNotFoundException) {
				e = new AppException(1);
			} else {
				if((msg = exception.getMessage()) == null) {
					msg = exception.toString();
				}
				e = new AppException(2, msg);
			}
			this.notifyFailed(e);
		}
		
		if(this.releaseOnFinish) {
			this.release(done);
		}
	}

	private void doHttpRequest() throws Exception {
		HttpConnection con = null;
		int responseCode = 0;
		long expireDate = 0;
		
		new StringBuffer().append(this.id).append(".doHTTPRequest(): cache = ").append(this.responseCache).toString();
		if(this.responseCache != null) {

			if(this.responseCache.loadCached(this.url, this, false, buildCacheFlags())) return;
		}

		try {	
			String httpUrl = listener.expandPlaceholders(url);
			con = openRemoteConnection(httpUrl);
			
			responseCode = con.getResponseCode();
			new StringBuffer().append(this.id).append(".doHTTPRequest(): response code = ").append(responseCode).toString(); 
			if(responseCode != HttpConnection.HTTP_OK) {
				new StringBuffer().append(this.id).append(".doHttpRequest closing failed http").toString();
				con.close();
				new StringBuffer().append(this.id).append(".doHttpRequest closing failed http ... done").toString();
				con = null;
				throw new IOException(new StringBuffer().append("HTTP Response Code:").append(responseCode).toString());				
			}
			expireDate = getExpireTime(con);
			this.connection = con;

			//get input stream
			this.inputStream = con.openInputStream();

			//get response size if known
			this.contentLength = con.getLength();

			//get content type
			this.contentType = con.getHeaderField("Content-Type");
			new StringBuffer().append(this.id).append(".doHTTPRequest(): content type = ").append(this.contentType).toString();
			
		} catch(Exception e) {			
			if(con != null) {
				try {
					new StringBuffer().append(this.id).append(".doHttpRequest closing http").toString();
					con.close(); 
					new StringBuffer().append(this.id).append(".doHttpRequest closing http ... done").toString(); 
				} catch(Exception ex) {
					//suppress.
				}
			}
			if(this.responseCache != null) {
				new StringBuffer().append(this.id).append(".doHTTPRequest(): check if there is an outdated version").toString();
				boolean exists = this.responseCache.loadCached(this.url, this, true, buildCacheFlags());
				new StringBuffer().append(this.id).append(".doHTTPRequest(): outdated does exist = ").append(exists).toString();
				if(exists) return;
			}
			throw e;   
		}
		
		if(this.contentLength == -1) {
			// compute content length by downloading the response into memory
			new StringBuffer().append(this.id).append(".doHTTPRequest(): download with unknown size").toString();
			this.inputStream = readStreamToMemory((HttpConnection) this.connection);			
		}
		
		if (this.responseCache != null) {
			this.inputStream = this.responseCache.cacheStream(inputStream, this, this.url, this.contentLength, expireDate);
			onCacheLoaded(this.inputStream, this.contentLength);						
		}else{
			notifyDone(inputStream, contentLength);									
		}			
	}

	/**
	 * Handles a file request
	 */
	private void doFileRequest() throws Exception {
		FileConnection con = null;

		new StringBuffer().append(this.id).append(".doFileRequest()").toString();
		//open file connection and input stream
			con = (FileConnection) Connector.open(this.url, Connector.READ);

			this.connection = con;
			this.inputStream = con.openDataInputStream();

			// get size of response
			this.contentLength = con.fileSize();

			// call listener 
			notifyDone(inputStream, contentLength);
			return;		
	}

	/**
	 * Opens an HttpConnection from a given url, following up to 5 redirects. Handles timeouts.
	 * @param url the url to open
	 * @return the connection with a successful response
	 */
	private HttpConnection openRemoteConnection(String url) throws Exception {
		HttpConnection con 	= null;
		int responseCode 	= 0;
		int redirects 		= 0;
		
		//open connection to remote input stream
		new StringBuffer().append(this.id).append(".openRemoteConnection(").append(url).append(")").toString();
		try {
			String source = url;
			boolean finished = false;
			while(!finished) {
				con = (HttpConnection) Connector.open(source, Connector.READ_WRITE, true);
				prepareRequest(con);
				new StringBuffer().append(this.id).append(".openRemoteConnection(): request prepared").toString();
	
				responseCode	= this.fetchResponseCode(con);
				this.saveSessionCookie(con);
				new StringBuffer().append(this.id).append(".openRemoteConnection(): connection established").toString();
	
				int length		= (int) ((ContentConnection) con).getLength();
				new StringBuffer().append(this.id).append(".openRemoteConnection(): response code = ").append(responseCode).append(", length = ")
				   .append(length).toString();
	
				switch(responseCode) {
				case HttpConnection.HTTP_OK: 		//200
				case HttpConnection.HTTP_PARTIAL:	//206
					finished = true;
					break;
				case HttpConnection.HTTP_MOVED_PERM: 	//301
				case HttpConnection.HTTP_MOVED_TEMP: 	//302
				case HttpConnection.HTTP_TEMP_REDIRECT: //307
					if(redirects == 5) {
						throw new IOException("More than 5 redirects");
					}
					// read new target url
					source = con.getHeaderField("location");
					if(!Utils.isNonEmpty(source)) {
						throw new IOException("Invalid redirect without location header");
					}
					if(source.indexOf("http://") < 0 && source.indexOf("https://") < 0) {
						source = new StringBuffer().append("http://").append(con.getHost()).append(source).toString();
					}
	
					//open redirect stream
					new StringBuffer().append(this.id).append(".openRemoteConnection(): redirecting to ").append(source).toString();
					con.close();
					con = null;
					redirects++;
					break;
	
				default:
					throw new IOException(new StringBuffer().append("HTTP response code: ").append(responseCode).append(": URL ").append(source).toString());
				}
			}
		} catch(Exception e){ 
			if(con != null){
				try {
					new StringBuffer().append(this.id).append(".exception ").append(e).append(", closing http conn").toString();
					con.close();
					new StringBuffer().append(this.id).append(".exception ").append(e).append(", closing http conn ... done").toString();
				}catch(IOException ioe){
					
				}
			} 
			new StringBuffer().append(this.id).append(".openRemoteConnection()").toString();
			throw e;
		}
		new StringBuffer().append(this.id).append(".openRemoteConnection(): done").toString();
		return con;
	}

	private int fetchResponseCode(HttpConnection connection) throws Exception {
		Exception oX = null;
		int responseCode 	= HttpConnection.HTTP_NOT_FOUND;
		if(this.cancelled) throw new InterruptedIOException();
		
		if(this.timeout < Long.MAX_VALUE ) {
			// insert a monitor element, so we can cancel.
			synchronized (this.connectionLock) {
				this.connection = connection;
			}
			// the connect is monitored with the connect timeout
			synchronized(this) {				
				cancelSection = 1;
				sectionStartTime = System.currentTimeMillis();
			}
		}
		
		new StringBuffer().append(this.id).append(".connectToServer, before getResponseCode").toString();
		try {
			responseCode = connection.getResponseCode();
		}
		catch (Exception ex) {
			oX = ex;
		}
		new StringBuffer().append(this.id).append(".connectToServer, have response: ").append(responseCode).toString(); 
		
		if(timeout < Long.MAX_VALUE ) {
			// leave the monitored section
			synchronized (this.connectionLock) {
				this.connection = null;
			}
			synchronized(this) {
				cancelSection = 0;
				sectionStartTime = -1;
			}
		}
		
		if (oX != null)
			throw oX;
		return responseCode;
	}

	/**
	 * Reads the whole response body into memory and updates the content length.
	 * @param connection Connection to read from
	 * @return InputStream over the buffered response body
	 */
	private InputStream readStreamToMemory(HttpConnection connection) throws Exception {
		Exception err = null;
		InputStream in = null;
		InputStream inputStreamLocal = null;
		ByteArrayOutputStream outputStreamLocal = null;
		byte[] buffer = new byte[1024];
		int count = 0;

		try {
			if(this.cancelled) throw new InterruptedIOException();		
			// enable timeout checking mechanism
			if(this.cacheTimeout < Long.MAX_VALUE ) {
				synchronized(this) {
					this.cancelSection = 2;
					this.sectionStartTime = System.currentTimeMillis();
				}
			}
			
			in = this.inputStream;
			outputStreamLocal = new ByteArrayOutputStream();
			this.contentLength = 0;
			while ((count = in.read(buffer)) != -1){
				outputStreamLocal.write(buffer, 0, count);
				this.contentLength += count;
			}
					
			inputStreamLocal = new ByteArrayInputStream(outputStreamLocal.toByteArray());
			outputStreamLocal.close();
			outputStreamLocal = null;
			in.close();
			
		} catch (Exception ex) {
			if(outputStreamLocal != null) {
				try {
					outputStreamLocal.close();
				} catch (IOException ioe) {
					//suppress IOEs on close.
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					//suppress IOEs on close.
				}
			}
			err = ex;
		}
		if(this.cacheTimeout < Long.MAX_VALUE ) {
			synchronized(this) {
				this.cancelSection = 0;
				this.sectionStartTime = -1;
			}
		}
		if (err != null) {
			throw err;
		}
		return inputStreamLocal;
	}

	private long getExpireTime(HttpConnection con) throws IOException {
		final long expireTime = con.getExpiration();
		long cacheExpire = expireTime;
		boolean cacheImages = AppConfig.getInstance().getBoolean("cache.images", true);			
		// images (request type 1) are kept until the cached data is deleted, if enabled
		if((this.requestType == 1 && cacheImages) || this.neverExpire) {
			cacheExpire = Long.MAX_VALUE;
		}
		new StringBuffer().append(this.id).append(".getExpireTime(): server expire = ").append(expireTime).append(", client expire = ").append(cacheExpire).append(", now = ").append(System.currentTimeMillis()).toString();
		return cacheExpire;
	}

	/**
	 * Adds additional headers to the connection, if any are available.
	 * If this request includes form data, write it to a stream.
	 * @param con HttpConnection to prepare
	 */
	private void prepareRequest(HttpConnection con) throws IOException {
		//send additional headers to the server
		requestHeaders.applyHeaders(con);
		applySessionCookie(con);

		//now submit the form
		if (this.postData != null) {
			new StringBuffer().append(this.id).append(".prepareRequest(): method = POST").toString();
			
			// request type 5 sends form data
			if(this.requestType == 5) {
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			} else {
				con.setRequestProperty("Content-Type", "text/plain");
			}
			con.setRequestMethod(HttpConnection.POST);

			//add form data
			OutputStream out = ((OutputConnection) con).openOutputStream();
			try {
				out.write(this.postData);
			} catch (IOException e) {
				try {
					out.close();
				} catch (IOException ioe) {
					//ignore
				}
				throw e;
			}
			out.close();

		} else {
			con.setRequestMethod(HttpConnection.GET);
		}
	}

	/**
	 * Saves the session cookie, if set in response of connection and not already saved.
	 * @param con Connection to save cookie from
	 */
	private void saveSessionCookie(HttpConnection con) {
		if(this.sessionCookie == null) {
			int keyCount = 0;
			try {
				String key = "";
				while((key = con.getHeaderFieldKey(keyCount)) != null){
					if(key.equalsIgnoreCase("set-cookie")) {
						String keyVal = "";
						if ((keyVal = con.getHeaderField(keyCount)) != null){
							this.sessionCookie = keyVal;
							new StringBuffer().append(this.id).append(".saveSessionCookie(): ").append(key).append(" = ").append(this.sessionCookie).toString();
						}
					}
					keyCount++;
				}
			}
			catch (Exception e) {
				//logging, suppress any exceptions here
				new StringBuffer().append(this.id).append(".saveSessionCookie()").toString();
			}
			if(this.sessionCookie != null) {
				listener.setClientTag(sessionCookie);				
			}
		}
	}

	
	private void applySessionCookie(HttpConnection con) {
		if(this.sessionCookie != null) {
			try {
				new StringBuffer().append(this.id).append(".setSessionCookie(): ").append(this.sessionCookie).toString();
				con.setRequestProperty("Cookie", sessionCookie);
			}catch(Exception ex) {
				// Suppress any Exceptions
				new StringBuffer().append(this.id).append(".setSessionCookie()").toString();
			}
		}
	}
	
	/** Indicates the request mode of this request. */
	public final int getMode() {
		return this.mode;		
	}

	public final void setOffline() {
		// log
		new StringBuffer().append(this.id).append(".setOffline()").toString();
		// notify listener
		this.notifyFailed(new AppException(19998));
		// remove
		if(listener != null) {
			listener.requestFailed(id);
		}
	}

	public final void setHeaderOption(final int option, final boolean value) {
		this.requestHeaders.setRoamingDetection(option, value);
	}

	private int buildCacheFlags() {
		int flags = this.requestType;
		if (this.neverExpire) {
			// flag for entries that never expire
			flags |= 4;
		}
		return flags;
	}

	/** 
	 * Checks if the process has stayed longer than allowed in the observed section.
	 * 
	 * @return true if the process has timeout, otherwise false
	 */
	public final synchronized boolean isOverdue() {
		long deltaT, timeout = 0L;

		// check if a timeout occured:
		if(this.sectionStartTime > -1) {
			deltaT = System.currentTimeMillis()-this.sectionStartTime;
			
			switch(this.cancelSection) {
			case 1: timeout = this.timeout;break;
			case 2: timeout = this.cacheTimeout;break;
			default: throw new IllegalStateException("unknown cancel section");
			}
			new StringBuffer().append(this.id).append(".isOverdue(): deltaT = ").append(deltaT).append(", timeout = ").append(timeout).toString();
			if(deltaT > timeout) {
				return true;
			}
		}

		return false;
	}

}
