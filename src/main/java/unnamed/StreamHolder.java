package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A pipe read through one blocking stream, inputStream, from its first byte to its last. A read
 * waits for written bytes; each byte read is committed back to the pool at once. The stream ends
 * when writing has closed and every byte is read, or when the pipe is closed; a failed pipe
 * throws once its written bytes are read. The markable flag is kept for the caller only: this
 * stream does not support mark.
 */
public final class StreamHolder extends PipeBuffer {
	public final SkippingInputStream inputStream;
	public final boolean markable;
	private int readIndex;

	public StreamHolder(MemoryPool pool, byte[] buffer, int writeIndex, long reservedBytes, boolean markable) {
		super(pool, buffer, writeIndex, reservedBytes);
		this.markable = markable;
		this.readIndex = writeIndex;
		this.inputStream = new SkippingInputStream() {
			public final int read() throws IOException {
				byte[] one = new byte[1];
				return this.read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
			}

			public final int read(byte[] data, int offset, int length) throws IOException {
				return StreamHolder.this.read(data, offset, length);
			}

			public final int available() {
				return StreamHolder.this.pendingCount;
			}

			public final void close() {
				StreamHolder.this.close();
			}
		};
	}

	private int read(byte[] data, int offset, int length) throws IOException {
		if ((offset | length | (data.length - offset - length)) < 0) {
			throw new IndexOutOfBoundsException();
		}

		if (length == 0) {
			return 0;
		}

		int count;
		synchronized (this) {
			while (this.pendingCount == 0) {
				if (this.closed) {
					return -1;
				}

				if (!this.writeOpen) {
					if (this.error != null) {
						throw new IOException(this.error.toString());
					}

					return -1;
				}

				try {
					this.wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}

			count = Math.min(length, this.pendingCount);
			// Wraps around the end of the buffer like PipeBuffer.write.
			int first = Math.min(count, this.buffer.length - this.readIndex);
			System.arraycopy(this.buffer, this.readIndex, data, offset, first);
			System.arraycopy(this.buffer, 0, data, offset + first, count - first);
			this.readIndex = (this.readIndex + count) % this.buffer.length;
			this.pendingCount -= count;
			this.committedCount += count;
			this.commitIfDrained();
		}

		// flushSlots() is called only after the lock is released.
		this.owner.flushSlots();
		return count;
	}
}
