/*
 * Processes licence events one at a time on a single worker thread fed from a queue. Events are
 * queued directly only while the connection manager's state is 4; otherwise they wait in
 * pendingEvents until start or flushPendingEvents moves them over. A metering upload goes out
 * through the connection manager and its result comes back through onComplete or onFailure, which
 * release a semaphore if the sender chose to wait. After each licence response is handled, a
 * success or error notice is sent to a configured URL when one is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class LicenseChecker implements Lifecycle, DownloadListener {
	private final class LicenseEvent {
		public final int code;
		public final String text;
		LicenseEvent(int code, String desc) {
			this.code = code;
			this.text = desc;
		}
	}
	private final Vector pendingEvents;
	private final RingQueue eventQueue;
	private final Runnable loop;
	private Thread worker;
	private boolean stopped = false;
	private final Semaphore responseWaiter = new Semaphore();
	private ResourceRequest connection;
	private Exception lastError = null;
	private boolean waitingForResponse = false;
	private final LicenseStore licenseStore = (LicenseStore) ObjectCache.get((byte) 7);
	public LicenseChecker() {
		this.pendingEvents = new Vector();
		this.eventQueue = new RingQueue();
		// The first thread object also serves as the Runnable that start wraps in a new thread
		// after a stop.
		this.loop = this.worker = new Thread("AYCE") {
			public final void run() {
				// event codes: 0 = license response, 1 = metering request, 2 = stop
				while(true) try {
					LicenseEvent msg = (LicenseEvent) eventQueue.take();
					switch(msg.code) {
					case 1: {
						// Metering requested by event does not wait for the reply; its errors are
						// dropped.
						try { sendMeteringRequest(false); }
						catch(Exception error) {}
						break;
					}
					case 0: {
						processLicenseResponse(msg.text);
						break;
					}
					case 2: {
						return;
					}
					}
				} catch(InterruptedException error) { return; }
			}
		};
		worker.start();
	}
	public final void dispose(boolean background) {
		connection = null;
		// Clears pending work so that the stop event is the next one taken.
		eventQueue.clear();
		eventQueue.enqueue(new LicenseEvent(2, null));
		worker.interrupt();
		// When background is true the caller returns without waiting for the worker to finish.
		if(background == false) try { worker.join(); }
		catch(InterruptedException error) {}
	}
	/**
	 * Ends the worker as dispose does; start runs it again.
	 */
	public final synchronized void stop() {
		if(stopped == false) {
			dispose(false);
			stopped = true;
		}
	}
	/**
	 * After stop, runs the worker again on a new thread; then passes the held events on.
	 */
	public final synchronized void start() {
		if(stopped) {
			// The stop event is still queued when the interrupt ended the worker first.
			eventQueue.clear();
			worker = new Thread(loop, "AYCE");
			worker.start();
			stopped = false;
		}
		flushPendingEvents();
	}
	/**
	 * Hands a licence update URL to the worker, which downloads and applies it.
	 */
	public final void update(String url) {
		postMessage(url);
	}
	public final void postMessage(String desc) {
		if(StringUtil.isNotEmpty(desc) == false) return;
		enqueueEvent(0, desc);
	}
	public final void postLicenseCheck() {
		enqueueEvent(1, null);
	}
	public final void flushPendingEvents() {
		Vector pending = this.pendingEvents;
		RingQueue dest = this.eventQueue;
		synchronized(pending) {
			for(int i = 0, count = pending.size(); i < count; i++) {
				Object event = pending.elementAt(i);
				dest.enqueue(event);
			}
			pending.removeAllElements();
		}
	}
	private void enqueueEvent(int code, String desc) {
		ConnectionManager connectionMgr;
		AppConfig config = AppConfig.getInstance();
		// With ayce.support set to false in the config, every event is dropped.
		if(config.getBoolean("ayce.support", true) == false) return;
		connectionMgr = (ConnectionManager) ObjectCache.get((byte) 1);
		Object event = new LicenseEvent(code, desc);
		// Any state other than 4 holds the event in pendingEvents under its own lock.
		if(connectionMgr.getState() == 4) {
			eventQueue.enqueue(event);
		} else {
			Vector pending = pendingEvents;
			synchronized(pending) {
				pending.addElement(event);
			}
		}
	}
	private void sendMeteringRequest(boolean wait) throws Exception {
		String endpoint;
		ResourceRequest request;
		ConnectionManager connectionMgr;
		AppConfig config = AppConfig.getInstance();
		endpoint = config.get("server.metering.address");
		String challenge = this.licenseStore.exportMetering();
		// With no configured address or nothing to export, no request is sent and nothing is
		// awaited.
		if(StringUtil.isNotEmpty(endpoint) == false) return;
		if(StringUtil.isNotEmpty(challenge) == false) return;
		lastError = null;
		request = new ResourceRequest(endpoint, this, null, (byte) 9, challenge.getBytes());
		request.setCacheEnabled(true);
		request.setContentType((byte) 2);
		connectionMgr = (ConnectionManager) ObjectCache.get((byte) 1);
		connectionMgr.enqueue(request);
		// Set before waiting, so that onComplete and onFailure know whether to release the
		// semaphore.
		this.waitingForResponse = wait;
		if(wait) {
			this.responseWaiter.acquire();
			// An error recorded by onFailure during the wait is rethrown to the caller.
			if(this.lastError != null) throw(lastError);
		}
	}
	public final void onComplete(ResourceRequest request, InputStream data, long length) {
		try {
			DataInputStream input;
			// Reads exactly length bytes and decodes them as Latin-1 before the token is redeemed.
			byte[] raw = new byte[(int) length];
			(input = StringUtil.toDataInput(data)).readFully(raw);
			String response = StringUtil.latin1ToString(raw);
			this.licenseStore.redeemToken(response);
			// Releases the waiting sender only after the token has been redeemed.
			if(this.waitingForResponse) this.responseWaiter.release();
		} catch(Exception e) {}
	}
	public final void onFailure(ResourceRequest request, Exception error) {
		lastError = error;
		if(waitingForResponse) responseWaiter.release();
	}
	private boolean processLicenseResponse(String license) {
		StreamLoader parser;
		String error;
		parser = new StreamLoader();
		error = null;
		// Metering is sent and awaited before the licence is parsed; its failure does not stop
		// parsing.
		try { sendMeteringRequest(true); }
		catch(Exception e) {}
		try { parser.load(license); }
		catch(IOException e) { error = "download%20error"; }
		catch(ErrorCodeException e) {
			// Error codes 1 to 3 count as a download error; every other code counts as a parse
			// error.
			switch(e.errorCode) {
			case 1:
			case 2:
			case 3:{
				error = "download%20error";
				break;
			}
			default: error = "parse%20error";
			}
		}
		catch(Exception e) { error = "parse%20error"; }
		if(error == null) {
			String signature = parser.firstValue;
			LicenseStore store = this.licenseStore;
			String key;
			// The second parsed value is stored as the background key and the first as the
			// foreground key. If both steps fail, the later error text is the one reported.
			if(StringUtil.isNotEmpty(key = parser.secondValue)) try {
				store.setBackground(key);
			} catch(Exception e) { error = "invalid%20user%20key"; }
			if(StringUtil.isNotEmpty(signature)) try {
				store.setForeground(parser.firstValue);
			} catch(Exception e) { error = "invalid%20license"; }
		}
		AppConfig config = AppConfig.getInstance();
		String endpoint;
		if(StringUtil.isNotEmpty(endpoint = config.get("license.request.notification.url"))) {
			boolean status = (error == null);
			// Error texts are already URL-encoded. With endpoint "E" and success the URL is
			// "E?success=1&notification=license%20delivered".
			String notificationUrl = endpoint + "?success=" + Integer.toString(status?1:0) + "&notification=" + (status?"license%20delivered":error);
			ResourceRequest request2 = new ResourceRequest(notificationUrl, null, null, (byte) 9, null);
			request2.setCacheEnabled(false);
			ConnectionManager connectionMgr = (ConnectionManager) ObjectCache.get((byte) 1);
			connectionMgr.enqueue(request2);
		}
		// true only when the licence was parsed and stored without error.
		return error == null?true:false;
	}
}
