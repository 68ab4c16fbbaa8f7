/*
 * Copies every byte read from an input stream into an output stream while counting the bytes. It
 * reports the outcome once to a ResponseCache listener. Success is reported at end of input, or on
 * a close after expectedLength bytes. Failure is reported on an I/O error or on a close before
 * that count is reached. The notified flag makes the first report final, so later errors or closes
 * do not call the listener again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TeeInputStream extends SkippingInputStream {
	public OutputStream out;
	private InputStream input;
	private ResponseCache listener;
	private long expectedLength;
	private long bytesTransferred;
	private boolean notified;

	public TeeInputStream(InputStream in, OutputStream out, ResponseCache listener,
			long expectedLength) {
		this.out = out;
		this.input = in;
		this.listener = listener;
		this.expectedLength = expectedLength;
		this.notified = false;
	}

	public final synchronized int read() throws IOException {
		try {
			int readValue = input.read();
			if (readValue >= 0) {
				out.write(readValue);
				bytesTransferred++;
			} else {
				notifyComplete();
			}

			return readValue;
		} catch (IOException e) {
			notifyError(e);
			throw e;
		}
	}

	public final synchronized void close() throws IOException {
		IOException ex = null;

		// A close before expectedLength bytes counts as a failure; both streams are still closed,
		// and the first close exception is rethrown.
		if (bytesTransferred < expectedLength) {
			notifyError(new IOException());
		} else {
			notifyComplete();
		}

		try {
			input.close();
		} catch (IOException e) {
			ex = e;
		}

		try {
			out.close();
		} catch (IOException e) {
			if (ex == null)
				ex = e;
		}

		try {
			super.close();
		} catch (IOException e) {
			if (ex == null)
				ex = e;
		}

		if (ex != null) {
			notifyError(ex);
			throw ex;
		}
	}

	private void notifyComplete() {
		if (listener != null && !notified) {
			try {
				// Set before the call so that a listener which throws is still not called a second
				// time.
				notified = true;
				listener.onWriteFinished(null, this);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	private void notifyError(IOException ex) {
		if (listener != null && !notified) {
			try {
				notified = true;
				listener.onWriteFinished(ex, this);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public final synchronized int read(byte[] buffer, int offset, int nbytes)
			throws IOException {
		try {
			int remaining = nbytes;
			int bytesConsumed = 0;
			
			// Unlike a plain read, this keeps reading until nbytes are filled or input ends. For
			// example, asking for 100 when 60 remain returns 60 and reports completion, and a
			// further call returns -1.
			while (remaining > 0) {
				int bytesRead = input.read(buffer, offset + bytesConsumed,
						remaining);

				if (bytesRead >= 0) {
					out.write(buffer, offset + bytesConsumed, bytesRead);
					bytesTransferred += bytesRead;
					bytesConsumed += bytesRead;
					remaining -= bytesRead;
				} else {
					final int result = bytesConsumed == 0 ? -1 : bytesConsumed;
					notifyComplete();
					return result;
				}
			}

			return bytesConsumed;
		} catch (IOException e) {
			notifyError(e);
			throw e;
		}
	}

}
