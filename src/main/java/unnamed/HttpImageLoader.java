/*
 * Downloads an image over HTTP through the shared connection manager, reads the whole body into
 * memory and decodes it. The image goes to deliverImage, or the exception to deliverError. state,
 * guarded by lock, is 0 when new or cancelled, 1 while a request is outstanding, 2 after success
 * and 3 after failure. Callbacks act only if the request they report is still httpRequest, so
 * results of a cancelled or restarted download are dropped.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class HttpImageLoader extends ImageTask implements DownloadListener {
	private String url;
	private ResourceRequest httpRequest;
	private short state;
	private Object lock;

	public HttpImageLoader(String url) {
		this.lock = new Object();
		this.url = url;
		state = 0;
	}

	/**
	 * Calling start while a download is outstanding does nothing. From state 0, 2 or 3 it begins a
	 * new request, with a timeout defaulting to 30000 ms.
	 */
	public final void start() {
		synchronized (lock) {
			if (state == 1) {
				return;
			}
			state = 1;

			try {
				ConnectionManager cn = (ConnectionManager) ObjectCache.get(1);
				long timeout = AppConfig.getInstance().getInt("max.page.timeout", 30000);
				ResponseCache cache = (ResponseCache) ObjectCache.get(3);
				httpRequest = new ResourceRequest(url, this, cache, 7, null);
				httpRequest.setContentType(1);
				httpRequest.setCacheEnabled(false);
				httpRequest.setTimeoutMillis(timeout);
				cn.enqueue(httpRequest);
			} catch (Exception e) {
				// onFailure receives the same httpRequest it compares against, with state just set
				// to 1, so a setup error always reaches deliverError.
				onFailure(httpRequest, e);
			}
		}
	}

	/**
	 * Only an outstanding download can be cancelled. Closing it and clearing httpRequest makes its
	 * later callbacks fail the identity check.
	 */
	public final void cancel() {
		synchronized (lock) {
			switch (state) {
				case 0:
				case 2:
				case 3:
					return;
			}
			state = 0;
			if (httpRequest != null) {
				httpRequest.close();
				httpRequest = null;
			}
		}
	}

	public final int getState() {
		synchronized (lock) {
			return state;
		}
	}

	public final void onComplete(ResourceRequest request, InputStream is, long contentLen) {
		try {
			Image img = null;
			if (is != null) {
				// The length must be known and fit an int. Reads stop at len bytes, 4096 at a
				// time, so 10000 bytes arrive as 4096, 4096 and 1808. An early end of stream
				// raises an IOException.
				if (contentLen < 0 || contentLen > Integer.MAX_VALUE) {
					throw new IOException("Invalid content length " + contentLen);
				}
				int len = (int) contentLen;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int remaining = len;
				int offset;
				for (offset = 0; remaining > 0;) {
					int amount = is.read(chunk, 0, Math.min(remaining, chunk.length));
					if (amount == -1) {
						break;
					}
					buffer.write(chunk, 0, amount);
					offset += amount;
					remaining -= amount;
				}
				if (offset != len) {
					throw new IOException("Expected " + len + " bytes but got " + offset);
				}
				byte[] ret = buffer.toByteArray();
				img = Image.createImage(ret, 0, ret.length);
			}
			// A response to a cancelled or replaced request is dropped.
			synchronized (lock) {
				if (state != 1 || httpRequest != request) {
					return;
				}
				state = 2;
				httpRequest = null;
			}
			deliverImage(img);
		} catch (Exception e) {
			// Errors from decoding or from deliverImage land here. After success, state is already
			// 2, so onFailure ignores them.
			onFailure(request, e);
		}
	}

	public final void onFailure(ResourceRequest request, Exception cause) {
		synchronized (lock) {
			if (state != 1 || httpRequest != request) {
				return;
			}
			state = 3;
			httpRequest = null;
		}
		deliverError(cause);
	}
}
