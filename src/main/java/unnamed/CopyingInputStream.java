/*
 * Wraps a source stream so every byte read is also written to the sink and counted in bytesCopied.
 * The listener's onCopyResult is the single outcome report. It receives a null error on end of
 * data or on a close after expectedLength bytes, and the IOException otherwise. The notified flag
 * makes the first report the only one.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.IllegalModeException;

/**
 * Input stream that copies everything it reads to an output stream and
 * reports the end of the stream or an error once to a listener.
 */
public final class CopyingInputStream extends InputStream {

    public OutputStream sink;
    private InputStream source;
    public String name;
    private ResponseCache listener;
    /**
     * Byte count the copy must reach for close to count as complete; it also drives available().
     */
    private long expectedLength;
    private long bytesCopied;
    
    // ensures that errors are only ever notified once
    private boolean notified;

    public CopyingInputStream(InputStream in, OutputStream out, ResponseCache handler, String name, long expectedLength) {

        sink = out;
        source = in;
        this.listener = handler;
        this.name = name;
        this.expectedLength = expectedLength;
        notified = false;
    }

    public final synchronized int read() throws IOException {
        try {
            int value = source.read();
            if (value >= 0) {
                sink.write(value);
                bytesCopied += 1;
            } else {
                notifyEof();
            }
            return value;
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
    }

	public final synchronized void close() throws IOException {
		IOException toThrow = null;

        // Closing early, for example after 40 of 100 expected bytes, reports an error instead of
        // end of data. This report comes before the close attempts, so a later close failure
        // cannot replace it.
        if (bytesCopied < expectedLength) {
            notifyError(new IOException("premature close of: " + name));
        } else {
            notifyEof();
        }

		// Each close step runs even if an earlier one fails; only the first IOException is kept
		// and rethrown.
		try {
			source.close();
        } catch (IOException e) {
            toThrow = e;
        }

		try {
			sink.close();
        } catch (IOException e) {
            if (toThrow == null) {
                toThrow = e;
            }
        }

		try {
			super.close();
        } catch (IOException e) {
            if (toThrow == null) {
                toThrow = e;
            }
        }

		if (toThrow != null) {
            notifyError(toThrow);
            throw toThrow;
        }
    }

    public final boolean markSupported() {
        return false;
    }

    private void notifyEof() {
        if (listener != null && !notified) {
            try {
                new StringBuffer().append("CopyingInputStreamDecorator.handleEOF(").append(name).append(")").toString();
                // The flag is set before calling out, so a listener that throws still counts as
                // notified and is not called again.
                notified = true;
                listener.onCopyResult(null, this, bytesCopied);
            } catch (Exception e) {
            }
        }
    }

    private void notifyError(IOException e) {
        if (listener != null && !notified) {
            try {
                new StringBuffer().append("CopyingInputStreamDecorator.handleError(").append(name).append(", ").append(e).append(")").toString();
                notified = true;
                listener.onCopyResult(e, this, bytesCopied);
            } catch (Exception ee) {
            }
        }
    }

    public final int read(byte[] b) throws IOException {
        // Delegates to the three-argument read, so copying and counting happen in one place.
        return read(b, 0, b.length);
    }

    /**
     * Skipping or marking would let data pass without reaching the sink, so both are refused with
     * an exception.
     */
    public final long skip(long n) throws IOException {
        throw new IllegalModeException("You should never skip a copying stream!");
    }

    public final synchronized void mark(int readlimit) {
        throw new IllegalModeException("You should never mark a copying stream!");
    }

    public final int available() throws IOException { 
        // Reports the remaining expected bytes rather than what the source holds: 100 expected and
        // 30 copied gives 70.
        return (int)(expectedLength - bytesCopied);
    }

    public final synchronized int read(byte[] b, int off, int len) throws IOException {
        try {
            int need = len, numRead = 0;
            // Keeps reading until len bytes are filled or the source ends, so a short source read
            // does not shorten the result. With len 10 and the source returning 4 then -1, it
            // returns 4 and notifies end; if the first source read is -1, it returns -1.
            while (need > 0) {
                int result = source.read(b, off + numRead, need);
                if (result >= 0) {
                    sink.write(b, off + numRead, result);
                    bytesCopied += result;
                    numRead += result;
                    need -= result;
                } else {
                    if (numRead == 0) {
                        numRead = -1;
                    }
                    notifyEof();
                    break;
                }
            }
            return numRead;
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
    }
}
