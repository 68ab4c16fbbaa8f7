/*
 * Fetches a markup resource through the connection manager and blocks the caller until it has been
 * parsed into title and author, or until an error is reported. load enqueues a request, then waits
 * on a semaphore that starts at zero and is released once by either onComplete or onFailure. The
 * parser callbacks form a small state machine: code 17 in onChunkData sets ready and in onStatus
 * clears it. Codes 50 and 51 are accepted only while ready, and the text from onContentType is
 * stored in title or author when the matching onStatus arrives.
 */
package unnamed;

import java.io.InputStream;

public final class Loader implements ChunkDataListener, DownloadListener {
	private Semaphore lock = new Semaphore(0);
	private Exception error;
	private boolean ready;
	private String pendingValue;
	
	public String title;
	public String author;
	
	public Loader() {
	}

	public final void load(String location) throws Exception {		
		ResourceRequest request = new ResourceRequest(location, this, null, 5, null);
		// Cleared first, so a failure from an earlier load is not rethrown.
		error = null;
		request.setCacheEnabled(true);
		request.setContentType(2);
		ConnectionManager manager = (ConnectionManager)
			UiTheme.getMidletItem(1);
		manager.enqueue(request);
		lock.acquire();
		// A failure reported by the callbacks is rethrown on the caller's thread.
		if (error != null) throw error;
	}

	public final void onComplete(ResourceRequest request, InputStream source, long timestamp) {
		try {
			title = null;
			author = null;
			pendingValue = null;
			MarkupParser2 parser =
				new MarkupParser2(new TagNames());
			parser.parse(source, null, this);
			lock.release();
		} catch (Exception e) {
			title = null;
			author = null;
			// Parse errors go through onFailure, so the waiting load still wakes and throws.
			onFailure(request, e);
		}
	}

	public final void onFailure(ResourceRequest request, Exception error) {
		this.error = error;
		lock.release();
	}

	public final void onContentType(String type) {
		this.pendingValue = type;
	}

	public final void onChunkData(int code, AttributeList attrs) {
		switch (code) {
			case 17: ready = true; break;
			case 50:
			case 51:
				// Outside a 17 section, 50 and 51 fall through to the default and throw.
				if (ready) break;
			default: throw new StatusException(45555);
		}
	}

	public final void onStatus(int code) {
		switch (code) {
			case 17: ready = false; break;
			case 50: title = pendingValue; break;
			case 51: author = pendingValue; break;
			default: throw new StatusException(45555);
		}
		// Cleared so that text is not carried over into the next field.
		pendingValue = null;
	}
}
