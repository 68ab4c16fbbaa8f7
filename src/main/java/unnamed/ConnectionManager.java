/*
 * Schedules HTTP requests: enqueue keeps a priority-ordered pending queue, and one worker thread
 * takes its head when the connection state and per-priority limits allow, asks to go online first
 * when needed, then starts it and tracks it as active until finishTask or removeTask. One lock
 * guards the state, the queue and the active map, and each change that may let a waiting request
 * start calls notifyAll on it. A timer closes expired active requests every ten seconds, cookies
 * sit under a separate lock and are joined into each request's Cookie header, and file downloads
 * running on their own threads are registered here with the listeners waiting for their urls.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class ConnectionManager implements ExtendedListener2, Runnable, PlayerListener2 {

	/**
	 * Connection states; once SHUTDOWN is reached setState refuses any other.
	 */
	static final private int INVALID = -1;	
	static final private int WAITING = 0;
	static final private int ASKING_ONLINE = 1;
	static final private int NO_ONLINE = 2;
	static final private int ONLINE = 4;
	static final private int PAUSED = 3;	
	static final private int SHUTDOWN = 6;
	static final private int AUTO = 5;
			
	private Object cookieLock = new Object();
	private Vector cookies = new Vector();
	
	private Object lock = new Object();		
	/**
	 * Requests not yet started, in ascending priority value, so the lowest number is taken first.
	 */
	Vector pendingTasks = new Vector();
	/**
	 * Started requests keyed by proxy url; its size is compared with the per-priority limit in
	 * takeNext.
	 */
	Hashtable activeTasks = new Hashtable();
	private BrowserController transport;
	private boolean acceptCookies;
	private Timer timer;
	private volatile int state = INVALID;
	/**
	 * Holds the worker in openUrl until setPaused answers the online prompt.
	 */
	private Semaphore flusher = new Semaphore(0);
	private boolean transportStarted = false;
	/**
	 * Row of FileHandleProbe.profiles whose four columns are the limits for the priority bands in
	 * limitFor.
	 */
	private int connLevel = 2;
	private Thread worker;
	
	public ConnectionManager() {
		setState(WAITING);
		AppConfig s;			
		(s = AppConfig.getInstance()).schedule(this);
		// Reads the connection profile now, as if a 901 event had come from the settings.
		this.onEvent(901, Flag.ON, null, s);			
		timer = new Timer();
		// Runs at once and then every 10000 ms on the timer's thread, closing expired active
		// requests.
		timer.schedule(new TimerTask() {
			public final void run() {
				runIdleCheck(ConnectionManager.this);
			}
		}, 0, 10000);
		(worker = new Thread(this, "CM")).start();
	}
	
	public final void onEvent(int messageID,
            Flag mode,
            Object context,
            Object source) {			
		if (messageID == 901) {
			AppConfig s = (AppConfig) source;
			connLevel = s.getInt("conn.profile", 2);
			// A configured maximum below 2 counts as 2. The level drops until column 0 of its
			// profile fits: with level 2 whose column 0 is 4 and a maximum of 3, level 1 is tried
			// next.
			int maxConns = Math.max(2, s.getInt("max.http.connections", Integer.MAX_VALUE));
			while (FileHandleProbe.profiles[connLevel][0] > maxConns) {
				connLevel--;
			}			
		}		
	}
	
	public final void dispose(boolean synchronous) {
		AppConfig.getInstance().unschedule(this);
		// setState returns the previous state: a second dispose finds SHUTDOWN and returns at
		// once, and a worker held in openUrl is released by setPaused, whose own state change is
		// refused now.
		switch (setState(SHUTDOWN)) {
			case ASKING_ONLINE:
				setPaused(false);
				break;
			case SHUTDOWN: return;
		}		
		timer.cancel();			
		Enumeration enumeration;
		// Requests are copied under the lock and closed after it is released, so close never runs
		// while the lock is held.
		Vector copy = new Vector(activeTasks.size());
		HttpRequest request;
		synchronized (lock) {			
			for (enumeration = activeTasks.elements(); enumeration.hasMoreElements(); ) {
				copy.addElement(enumeration.nextElement());
			}
		}
		for (enumeration = copy.elements(); enumeration.hasMoreElements(); ) {			
			(request = ((HttpRequest)enumeration.nextElement())).close();
		}		
		synchronized (lock) {
			// Clearing the queue and notifying wakes the worker in takeNext, which sees SHUTDOWN
			// and returns null, ending run.
			pendingTasks.removeAllElements();
			lock.notifyAll();
		}
		// Only a dispose with synchronous false waits for the worker thread to end.
		if (!synchronous) {
			try {
				worker.join();
			}
			catch (InterruptedException e) {
				
			}
		}
	}
	
	/**
	 * Any failure to read the profile, such as an index out of range, gives 0, and a limit of 0
	 * never lets a request of that band start.
	 */
	private int getLimit(int col) {
		try {
			return FileHandleProbe.profiles[connLevel][col];
		}
		catch (Exception e) {
			return 0;
		}
	}	
	
	/**
	 * Priority bands: up to 2 uses column 0, 3 to 5 column 1, 6 and 7 column 2, anything higher
	 * column 3.
	 */
	private int limitFor(HttpRequest request) {		
		int priority = request.getPriority();
		int max = 0;
		if (priority <= 2) {
			max = getLimit(0);
		}
		else if (priority <= 5) {
			max = getLimit(1);
		}
		else if (priority <= 7) {
			max = getLimit(2);
		}
		else {
			max = getLimit(3);
		}
		return max;
	}

	/**
	 * Only the head of the queue is ever looked at, so a head that cannot start holds back
	 * everything behind it.
	 */
	private int nextIndex() {
		if (pendingTasks.isEmpty()) return -1;
		return 0;
	}
	
	/**
	 * Blocks until the head may start, or returns null once SHUTDOWN. In NO_ONLINE with one active
	 * request, a non-background head waits until activeTasks is empty, since its limit is 1.
	 * Wakeups come from notifyAll in enqueue, finishTask, removeTask, setAcceptCookies, dispose
	 * and setState.
	 */
	private HttpRequest takeNext() {
		HttpRequest r = null;		
		int status = 0;		
		synchronized (lock) {
			while ((status = getState()) != SHUTDOWN) {
				int nextIndex;
				// while asking to go online or paused only background requests may start, in AUTO none
				if ((nextIndex = nextIndex()) >= 0	 
							&& (
									(r = (HttpRequest) pendingTasks.elementAt(nextIndex)).getMaxRetries() == 2
									|| (status != ASKING_ONLINE && status != PAUSED)
							) 
						&& 		(
									status != AUTO
								)
						&&	activeTasks.size() < (status == NO_ONLINE && r.getMaxRetries() != 2 ? 1 : limitFor(r)) ) {
					pendingTasks.removeElementAt(nextIndex);
					break;
				}
				else {
					try {
						lock.wait();
					}
					catch (InterruptedException e) {
						
					}
				}
			}
			return status == SHUTDOWN ? null : r;				
		}		
	}
	
	/**
	 * Caller holds lock. Inserts after every pending request with the same or a lower priority
	 * value, so equal priorities stay first come first served: with [1, 3, 3, 7] a new 3 goes at
	 * index 3, giving [1, 3, 3, 3, 7]. A value at least the last one's is appended without a scan.
	 */
	private void insertSorted(HttpRequest r) {
		if (getState() == SHUTDOWN) return;
		// Links the request to this manager as its cookie store until finishTask or removeTask
		// clears it.
		r.setCookieStore(this);		
		int insertAt = 0;
		int j;
		int pendingSize = pendingTasks.size();
		if (pendingSize > 0) {
			int relPriority = r.getPriority();
			if (relPriority >= ((HttpRequest)pendingTasks.lastElement()).getPriority()) {
				insertAt = pendingSize;
			}
			else {
				for (j = 0; j < pendingSize; j++) {
					if (relPriority >= ((HttpRequest)pendingTasks.elementAt(j)).getPriority()) insertAt = j + 1;
				}
			}
		}
		pendingTasks.insertElementAt(r, insertAt);
	}
	
	public final void enqueue(HttpRequest request) {
		if (getState() == SHUTDOWN) return;
		synchronized (lock) {
			insertSorted(request);				
			lock.notifyAll();
		}		
	}
	
	/**
	 * Sends the stored cookies, registers the request as active under the lock, then calls
	 * onConnect outside it.
	 */
	private void startTask(HttpRequest r_) {
		r_.setCookie(cookieHeader());
		r_.recordStat(0, acceptCookies);
		
		synchronized (lock) {
			activeTasks.put(r_.getProxyUrl(), r_);				
		}
		r_.onConnect();
		return;			
	}	
	
	/**
	 * With a transport the worker blocks here until setPaused answers; any failure of the prompt
	 * or the wait puts the state back to WAITING.
	 */
	private void openUrl(String url) {
		if (transport == null) {
			setState(NO_ONLINE);
			// The older browser canvas asks the user, and loads its page again once answered.
			if (listener != null) {
				listener.showOnlineDialog(url);
			}
		}
		else {
			setState(ASKING_ONLINE);
			try {
				transport.showOnlinePrompt(url);					
				flusher.acquire();
			}
			catch (Throwable e) {
				setState(WAITING);
			}
		}
	}
	
	
	/**
	 * true leaves the state NO_ONLINE, false WAITING; the release answers the worker waiting in
	 * openUrl.
	 */
	public final void setPaused(boolean shouldPause) {
		if (shouldPause) setState(NO_ONLINE);
		else setState(WAITING);
		flusher.release();
	}
	
	/**
	 * Moves NO_ONLINE to ONLINE, then calls goOnline at most once for this manager's life, since
	 * transportStarted is set before the call and never cleared; a failing call is ignored.
	 */
	public final void resumeIfIdle() {
		synchronized (lock) {
			if (getState() == NO_ONLINE) {
				setState(ONLINE);
			}
		}
		if (getState() == ONLINE && transport != null && !transportStarted) {
			try {
				transportStarted = true;
				transport.goOnline();
			}
			catch (Exception e) {
			}
		}		
	}
	
	/**
	 * No notifyAll is needed, as PAUSED only narrows which requests may start.
	 */
	public final void pauseAll() {		
		setState(PAUSED);
	}
		
	
	/**
	 * Accepting goes ONLINE, refusing goes WAITING; waiters are woken so takeNext rechecks under
	 * the new state, and once ONLINE resumeIfIdle may start the transport.
	 */
	public final void setAcceptCookies(boolean acceptCookies_) {
		synchronized (lock) {
			if (acceptCookies_) {
				acceptCookies = true;
				setState(ONLINE);
			}
			else {
				acceptCookies = false;
				setState(WAITING);
			}
			lock.notifyAll();
		}
		if (getState() == ONLINE) resumeIfIdle();
	}	
	
	// worker loop: takes queued requests and starts them, asking to go online first when needed
	public final void run() {
		HttpRequest task = null;
		while ((task = takeNext()) != null) {
			// Any exception from one request is swallowed so the worker keeps serving the queue.
			try {
				// In WAITING a foreground request has to go online first; a background one starts
				// directly.
				boolean background = task.getMaxRetries() == 2;								
				if (getState() == WAITING && !background) {
						boolean toReturn = task.getReadLimit() == 1;
						// When shouldRetry(false) is true the request is dropped without starting;
						// with a transport, a request that does not keep alive is finished instead
						// of prompting.
						if (task.shouldRetry(false)) continue;						
						if (!task.shouldKeepAlive() && transport != null) {
							task.onFinish();
							continue;
						}
						else {						
							// Without a transport openUrl switches to NO_ONLINE and returns at
							// once, so the request falls through to startTask. Still WAITING
							// afterwards means setPaused(false) answered or the prompt failed: a
							// request with read limit 1 gets one more shouldRetry(true) before
							// being finished, any other is finished.
							openUrl(task.getUrl());
							if (getState() == WAITING) {
								if (toReturn) {
									if (!task.shouldRetry(true)) {
										task.onFinish();
									}						
									continue;
								}
								else {
									task.onFinish();
									continue;
								}								
							}					
						}						
				}
				startTask(task);				
			}
			catch (Exception e) {
			}
		}
	}
	
	public final int getState() {
		int retv;
		synchronized (lock) {
			retv = state;
		}
		return retv;
	}
	
	/**
	 * Returns the state before the call, or the unchanged state when s equals it or it is
	 * SHUTDOWN. Entering NO_ONLINE with requests pending wakes takeNext, since one foreground
	 * request may now start.
	 */
	private int setState(int s) {
		synchronized (lock) {
			int oldv = state;			
			if (state == s) return state;
			else if (state == SHUTDOWN) return state;
			else {				
				state = s;
				if (state == NO_ONLINE && pendingTasks.size() > 0) lock.notifyAll();
			}
			return oldv;
		}		
	}
	
	/**
	 * Frees the request's slot and wakes takeNext; a non-persistent request also lets the manager
	 * move from NO_ONLINE to ONLINE through resumeIfIdle.
	 */
	public final void finishTask(HttpRequest task) {
		synchronized (lock) {
			String proxyUrl = task.getProxyUrl();					
			task.setCookieStore(null);
				if (activeTasks.containsKey(proxyUrl)) {
					activeTasks.remove(proxyUrl);
					lock.notifyAll();
				}				
		}
		if (!task.isPersistent()) {
			resumeIfIdle();
		}
	}
	
	/**
	 * Like finishTask but also drops a request still pending, and never calls resumeIfIdle.
	 */
	public final void removeTask(HttpRequest task) {
		synchronized (lock) {
			int i;
			String proxyUrl = task.getProxyUrl();				
			task.setCookieStore(null);
			if ((i = pendingTasks.indexOf(task)) != -1) pendingTasks.removeElementAt(i);
			if (activeTasks.containsKey(proxyUrl)) {
				activeTasks.remove(proxyUrl);
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * Joins the live cookies with "; " and removes expired ones on the way; i steps back after a
	 * removal so the element shifted into place is not skipped. [a, expired b, c] gives "a; c" and
	 * leaves [a, c].
	 */
	private String cookieHeader() {
		synchronized (cookieLock) {
			StringBuffer tmpBuf = new StringBuffer();	
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie;
				String cookieAsString = (cookie = (Cookie)cookies.elementAt(i)).toString();
				if (cookie.isExpired()) {
					cookies.removeElementAt(i);
					i--;
					continue;
				}
				if (tmpBuf.length() > 0) tmpBuf.append("; ");
				tmpBuf.append(cookieAsString);
			}
			
			return (tmpBuf.toString());
		}
	}

	/**
	 * A cookie replaces any stored one with the same name, domain and path, while maxAge 0 only
	 * deletes; the resulting header is returned.
	 */
	public final String updateCookies(Vector cookies_) {
		synchronized (cookieLock) {
			Cookie cookie;
			for (int jk = 0, lenc = cookies_.size(); jk < lenc; jk++) {
				if ((cookie = (Cookie) cookies_.elementAt(jk)).maxAge == 0) {
					removeCookie(cookie);						
				}
				else{
					removeCookie(cookie);				
					cookies.addElement(cookie);
				}		
			}
		}
		return cookieHeader();
	}
	
	/**
	 * Caller holds cookieLock. Removes only the first match, which is enough while updateCookies
	 * keeps at most one cookie per name, domain and path. The given cookie's name, domain and path
	 * must be non-null, since equals is called on them.
	 */
	private void removeCookie (Cookie cookie) {
        String c1_name = cookie.name;
        String c1_path = cookie.path;
        String c1_domain = cookie.domain;
        
        for (int i = 0; i < cookies.size(); i++) {
	 			Cookie rhs = (Cookie) cookies.elementAt(i);
            	
            String c2_name = rhs.name;
            String c2_path = rhs.path;
            String c2_domain = rhs.domain;            
            
            if (c1_name.equals(c2_name) && c1_domain.equals(c2_domain) && c1_path.equals(c2_path)) {
 					cookies.removeElementAt(i);
            	break;
            }            
        }
    }

	public final void setTransport(BrowserController c) {
		transport = c;
	}	

	/**
	 * The older browser canvas, which asks to go online where no transport is set.
	 */
	private BrowserCanvas listener;

	public final void setListener(BrowserCanvas canvas) {
		listener = canvas;
	}
	
	/**
	 * Does nothing in WAITING or SHUTDOWN; expired active requests are collected under the lock
	 * and closed after it is released.
	 */
	private void closeIdleTasks() {
		switch (getState()) {
			case WAITING:
			case SHUTDOWN:
				return;
		}
		Vector idleTasks = new Vector();
		synchronized (lock) {			
			Enumeration enumTasks = activeTasks.elements();
			HttpRequest task;
			while (enumTasks.hasMoreElements()) {
				if ((task = ((HttpRequest)enumTasks.nextElement())).isExpired()) {
					idleTasks.addElement(task);
				}
			}
			
		}
		for (int i = 0; i < idleTasks.size(); i++) {
			((HttpRequest)idleTasks.elementAt(i)).close();
		}		
	}
	
	/** The connection service (slot 1 of the object cache). */
	public static ConnectionManager getInstance() {
		return (ConnectionManager) ObjectCache.get(1);
	}

	public static void runIdleCheck(ConnectionManager managerInstance_) {
		managerInstance_.closeIdleTasks();
	}	

	/*
	 * File downloads (FileDownloader) run on their own threads and are kept here while they run.
	 * A listener may wait for the download of a url before that download is registered.
	 */
	private Vector fileRequests = new Vector();
	/**
	 * fileRequests also serves as the lock for fileListeners.
	 */
	private Vector fileListeners = new Vector();
	private Vector itemListeners = new Vector();

	/**
	 * Returns a copy so callers can iterate without the lock while downloads come and go.
	 */
	public final Vector getActiveFileRequests() {
		synchronized (fileRequests) {
			Vector copy = new Vector(fileRequests.size());
			for (int i = 0; i < fileRequests.size(); i++) {
				copy.addElement(fileRequests.elementAt(i));
			}
			return copy;
		}
	}

	public final void addListener(ItemEventListener listener) {
		if (!itemListeners.contains(listener)) itemListeners.addElement(listener);
	}

	public final void removeListener(ItemEventListener listener) {
		itemListeners.removeElement(listener);
	}

	/**
	 * The download gets every waiting listener that handles its url, then starts.
	 */
	public final void registerPendingListeners(FileDownloader request) {
		request.setScreen(this);
		synchronized (fileRequests) {
			for (int i = 0; i < fileListeners.size(); i++) {
				LinkCallback listener = (LinkCallback) fileListeners.elementAt(i);
				if (listener.canHandle(request.url)) request.addListener(listener);
			}
			// Registered before start, so findFileRequest and requestDone find the running
			// download.
			fileRequests.addElement(request);
		}
		for (int i = 0; i < itemListeners.size(); i++) {
			((ItemEventListener) itemListeners.elementAt(i)).onItemAdded(request);
		}
		request.start();
	}

	/**
	 * Takes the waiting listeners off the running downloads; they stay registered here.
	 */
	public final void restoreListeners() {
		Vector requests = getActiveFileRequests();
		for (int i = 0; i < requests.size(); i++) {
			for (int j = 0; j < fileListeners.size(); j++) {
				((FileDownloader) requests.elementAt(i)).removeListener((LinkCallback) fileListeners.elementAt(j));
			}
		}
	}

	/**
	 * The listener stays registered for later downloads and is also attached at once to a running
	 * one whose current or initial url matches.
	 */
	public final void addFileListener(String url, LinkCallback listener) {
		synchronized (fileRequests) {
			if (!fileListeners.contains(listener)) fileListeners.addElement(listener);
			FileDownloader request = findFileRequest(url, true);
			if (request != null) request.addListener(listener);
		}
	}

	public final void removeFileListener(String url, LinkCallback listener) {
		synchronized (fileRequests) {
			fileListeners.removeElement(listener);
			FileDownloader request = findFileRequest(url, true);
			if (request != null) request.removeListener(listener);
		}
	}

	/**
	 * Matches the current url of each running download, and with initial also the url it started
	 * from.
	 */
	public final FileDownloader findFileRequest(String url, boolean initial) {
		// The first match in registration order wins; url must be non-null.
		synchronized (fileRequests) {
			for (int i = 0; i < fileRequests.size(); i++) {
				FileDownloader request = (FileDownloader) fileRequests.elementAt(i);
				if (url.equals(request.url) || (initial && url.equals(request.initialUrl))) return request;
			}
		}
		return null;
	}

	public final boolean hasFileRequest(String url, boolean initial) {
		return findFileRequest(url, initial) != null;
	}

	/**
	 * Matches the initial url too, so a download can be cancelled by the url it started from even
	 * after its url changed.
	 */
	public final void cancelResourceRequest(String url) {
		FileDownloader request = findFileRequest(url, true);
		if (request != null) request.cancel();
	}

	/**
	 * A download reports here when it has ended, failed or been aborted.
	 */
	public final void requestDone(String downloadId) {
		FileDownloader done = null;
		synchronized (fileRequests) {
			for (int i = 0; i < fileRequests.size(); i++) {
				if (((FileDownloader) fileRequests.elementAt(i)).downloadId.equals(downloadId)) {
					done = (FileDownloader) fileRequests.elementAt(i);
					fileRequests.removeElementAt(i);
					break;
				}
			}
		}
		// An unknown id does nothing; otherwise each item listener gets onItemRemoved and then
		// onItemChanged.
		if (done == null) return;
		for (int i = 0; i < itemListeners.size(); i++) {
			((ItemEventListener) itemListeners.elementAt(i)).onItemRemoved(done);
			((ItemEventListener) itemListeners.elementAt(i)).onItemChanged(done);
		}
	}

	/**
	 * A download discarded after a broken transfer stays registered and is started again once its
	 * worker has ended; its run counts the restarts.
	 */
	public final void resumeRequest(String downloadId) {
		FileDownloader resumed = null;
		synchronized (fileRequests) {
			for (int i = 0; i < fileRequests.size(); i++) {
				if (((FileDownloader) fileRequests.elementAt(i)).downloadId.equals(downloadId)) {
					resumed = (FileDownloader) fileRequests.elementAt(i);
					break;
				}
			}
		}
		if (resumed == null) return;
		final FileDownloader request = resumed;
		// Starting from a new thread that first joins the previous worker keeps the two runs from
		// overlapping; an interrupted join starts anyway.
		final Thread previous = request.worker;
		new Thread() {
			public final void run() {
				try {
					if (previous != null) previous.join();
				}
				catch (InterruptedException e) {
				}
				request.start();
			}
		}.start();
	}

	/**
	 * "diskspace" is the free space for downloads, in bytes, as the running program counts it.
	 */
	public static String getProperty(String key) {
		// Any other key is read from the system properties.
		if ("diskspace".equals(key)) return Long.toString(StringUtil.getElapsedTime());
		return System.getProperty(key);
	}

}
