/*
 * Wraps a source stream, copies each byte read into a sink, and stops after limit bytes; a
 * negative limit means no limit. The listener's finishRequest runs at most once, guarded by
 * finished. It gets null when the source ends or the limit is reached, and the IOException when a
 * read fails. close reports a short read as an error before closing the source, the sink and
 * itself. The constructor's String argument is not stored.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LimitedTeeInputStream extends InputStream {
	public OutputStream sink;
	private InputStream source;
	private CacheLoader listener;
	private long limit;
	private long count;
	private boolean finished;
	
	public LimitedTeeInputStream(final InputStream source, final OutputStream sink, final CacheLoader listener, final String s, final long limit) {
		this.sink = sink;
		this.source = source;
		this.listener = listener;
		this.limit = limit;
		this.finished = false;
	}

	public final synchronized int read() throws IOException {
		try {
			if (this.limit >= 0L && this.count >= this.limit) {
				return -1;
			}
			final int read;
			if ((read = this.source.read()) >= 0) {
				this.sink.write(read);
				++this.count;
			}
			else {
				this.notifyDone();
			}
			if (this.limit >= 0L && this.count >= this.limit) {
				this.notifyDone();
			}
			return read;
		}
		catch (IOException ex) {
			this.notifyError(ex);
			throw ex;
		}
	}
	
	public final synchronized void close() throws IOException {
		IOException closeException = null;
		// Fewer than limit bytes counts as an incomplete transfer; with a negative limit this is
		// never true.
		if (this.count < this.limit) {
			this.notifyError(new IOException());
		}
		else {
			this.notifyDone();
		}
		try {
			this.source.close();
		}
		catch (IOException ex) {
			closeException = ex;
		}
		try {
			this.sink.close();
		}
		catch (IOException ex) {
			if (closeException == null) {
                closeException = ex;
            }
		}
		try {
			super.close();
		}
		catch (IOException ex) {
			if (closeException == null) {
                closeException = ex;
            }
		}
		// Only the first failure among the three closes is rethrown.
		if (closeException != null) {
			this.notifyError(closeException);
			throw closeException;
		}
	}
	
	private void notifyDone() {
		if (this.listener != null && !this.finished) {
			try {
				this.finished = true;
				this.listener.finishRequest(null, this);
			}
			catch (Exception ex) {}
		}
	}
	
	private void notifyError(final IOException ex) {
		if (this.listener != null && !this.finished) {
			try {
				this.finished = true;
				this.listener.finishRequest(ex, this);
			}
			catch (Exception e) {}
		}
	}
	
	public final synchronized int read(final byte[] buffer, final int offset, int length) throws IOException {
		try {
			int total = 0;
			int remaining = length;
			// Clamps the request to the bytes left: limit 100, count 90, length 50 gives remaining
			// 10.
			if (this.limit >= 0L && length + this.count >= this.limit) {
                remaining = (int)(this.limit - this.count);
            }
			// A zero-length request returns 0 before the limit check.
			if (length == 0) {
				return 0;
			}
			if (remaining <= 0) {
				this.notifyDone();
				return -1;
			}
			// Keeps reading until the clamped amount is filled or the source ends, so a single
			// call may read from the source several times.
			while (remaining > 0) {
				if ((length = this.source.read(buffer, offset + total, remaining)) >= 0) {
					this.sink.write(buffer, offset + total, length);
					this.count += length;
					total += length;
					remaining -= length;
				}
				else {
					if (total == 0) {
                        // -1 is returned only if this call read nothing at all.
                        total = -1;
                    }
					this.notifyDone();
					break;
				}
			}
			if (this.limit >= 0L && this.count >= this.limit) {
				this.notifyDone();
			}
			return total;
		}
		catch (IOException ex) {
			this.notifyError(ex);
			throw ex;
		}
	}
}
