/*
 * Hands out sequential reader views over a circular byte buffer filled through PipeBuffer. Each
 * reader covers the next unassigned range; after finishReader it is queued, and bytes its reads
 * report as consumed are released as free space in reader order by flushConsumed, which then asks
 * the owner to flush. On a markable buffer, bytes read after a mark stay held until the mark moves
 * or the reader closes, so reset can return to them.
 */
package unnamed;

import java.io.IOException;

public final class RingBuffer extends PipeBuffer {
	
	private RingQueue readerQueue = new RingQueue();
	private final boolean markable;
	private ReaderView currentReader = null;
	/**
	 * Bytes given to finished readers that flushConsumed has not yet released.
	 */
	private int readCount = 0;
	private int lastReaderSize;
	
	public RingBuffer(MemoryPool pool, byte[] buffer, int maxReaders, long reservedBytes, boolean markable) {
		super(pool, buffer, maxReaders, reservedBytes);		
		this.markable = markable;
	}
	
	/**
	 * Bytes written but not yet given to any reader, capped at one less than the ring length so a
	 * reader never spans the whole ring, where its end index would equal its start and read as
	 * empty.
	 */
	private synchronized int getFreeSpace() {
		return Math.min(buffer.length - 1, pendingCount - readCount);
	}
	
	private final class ReaderView extends SkippingInputStream {
		public int unreported = 0;
		/**
		 * Index one past the reader's last byte, wrapped: start 6 and 4 bytes in a ring of 8 give
		 * limit 2.
		 */
		public final int limit;
		public int readIndex;
		public int markIndex = -1;
		public boolean drained = false;		
		
		ReaderView(int limitLocal, int readIndexLocal) {
			readIndex = readIndexLocal;
			drained = (limitLocal == 0);			
			int end;
			if ((end = readIndexLocal + limitLocal) >= buffer.length) {
				end -= buffer.length;
			}
			limit = end;
		}
				
		/**
		 * Adds consumed bytes under the buffer's lock, then lets flushConsumed release them; the
		 * owner is asked to flush only when something was released.
		 */
		private void report(int numBytes) {
			boolean local_drained = (this.readIndex == this.limit);
			synchronized (RingBuffer.this) {
				this.unreported += numBytes;
				this.drained = local_drained;
			}
			if (RingBuffer.this.flushConsumed()) {
				owner.flushSlots();
			}
		}
		
		public final boolean markSupported() {
			return RingBuffer.supportsMark(RingBuffer.this);
		}
		
		/**
		 * Bytes read since the previous mark are reported now, as reset can no longer return to
		 * them; from here on reads are held back until the next mark or close.
		 */
		public final void mark(int limit) {			
			if (!RingBuffer.supportsMark(RingBuffer.this)) return;
			if (markIndex >= 0) {
				int numRead = this.readIndex - this.markIndex;
				if (numRead < 0) numRead += buffer.length;
				if (numRead > 0) this.report(numRead);				
			}
			this.markIndex = this.readIndex;
		}
		public final void reset() throws IOException {
			if (markIndex >= 0) {
				this.readIndex = this.markIndex;	// fast reset
			}
			else throw new IOException();
		}
		public final int available() {
			int res = this.limit - this.readIndex;
			if (res < 0) res += buffer.length;
			return res;
		}
		public final int read() {
			if (this.readIndex == this.limit) return -1;			
			int res = buffer[this.readIndex] & 0xff;
			if (++this.readIndex == buffer.length) this.readIndex = 0;
			if (markIndex < 0) this.report(1);						
			return res;
		}
		public final int read(byte buffer_[], int offset_, int length_) {			
			// ORing the three values is negative if any of them is, catching a negative offset or
			// length and a range past the array end.
			if ((offset_ | length_ | (buffer_.length - offset_ - length_)) < 0) { throw new IndexOutOfBoundsException(); }		
			if (length_ == 0) return 0;
			if (this.readIndex == this.limit) return -1;
			if (length_ > this.available()) length_ = this.available();
				int nextRead = this.readIndex;
				int leftToRead = length_;
				int endPos;
				// With ring length 8, readIndex 6 and 4 bytes wanted, the copy wraps: bytes 6 and
				// 7, then 0 and 1, leaving readIndex at 2.
				if ((endPos = nextRead + length_) <= buffer.length) {
					// if we don't need to wrap the buffer
					System.arraycopy(buffer, nextRead, buffer_, offset_, length_);					
					nextRead = endPos;
					if (endPos == buffer.length) nextRead = 0;
				}
				else {
					// we need to wrap
					int firstLength = buffer.length - nextRead;
					leftToRead -= firstLength;				
					System.arraycopy(buffer, nextRead, buffer_, offset_, firstLength);
					System.arraycopy(buffer, 0, buffer_, offset_ + firstLength, leftToRead);
					nextRead = leftToRead;
				}
				this.readIndex = nextRead;
			if (markIndex < 0) this.report(length_);
			return length_;
		}
		public final long skip(long n) {
			int left = this.available();
			int advancing = (n > left ? left : (int) n);
			int nextRead = this.readIndex + advancing;
			if (nextRead >= buffer.length) {
				nextRead -= buffer.length;
			}
			this.readIndex = nextRead;
			if (markIndex < 0) this.report(advancing);
			return advancing;
		}
		/**
		 * Reports every byte not yet reported, counting from the mark if one is set, so the buffer
		 * never waits on unread data: mark 6 and limit 2 in a ring of 8 report 4.
		 */
		public final void close() {
			int leftToRead;
			if (markIndex < 0) {
				leftToRead = limit - readIndex;
			}
			else {
				leftToRead = limit - markIndex;
			}
			if (leftToRead < 0) leftToRead += buffer.length;
			markIndex = -1;
			this.readIndex = this.limit;
			this.report(leftToRead);
		}
	}
	
	/**
	 * The reader starts at the oldest byte not yet handed to a reader: with length 8, writeIndex 2,
	 * pendingCount 5 and nothing handed out, it starts at 5.
	 */
	public final synchronized SkippingInputStream newReader(int limitRelative) {
		checkNotClosed();
		int freeSpace = getFreeSpace();
		if (limitRelative < 0 || limitRelative > freeSpace) {
			throw new IllegalArgumentException();
		}
		int readIndexLocal;
		if ((readIndexLocal = writeIndex - (pendingCount - readCount)) < 0) {
			readIndexLocal += buffer.length;
		}
		currentReader = new ReaderView(limitRelative, readIndexLocal);
		lastReaderSize = limitRelative;
		return currentReader;
	}
	
	/**
	 * Queues the current reader in start order and counts its size as handed out; a closed buffer
	 * ignores the call.
	 */
	public final void finishReader() {
		synchronized (this) {
			if (closed) return;
			if (currentReader == null) throw new IllegalStateException();
			readerQueue.enqueue(currentReader);
			readCount += lastReaderSize;
			currentReader = null;
		}
		if (flushConsumed()) {
			owner.flushSlots();
		}
	}
	
	/**
	 * Collects reported bytes from the oldest reader on and stops after the first reader not yet
	 * drained, so space is released in ring order and never past bytes an earlier reader still
	 * holds; drained readers leave the queue.
	 */
	public final synchronized boolean flushConsumed() {
		ReaderView reader;
		int numConsumed = 0;
		while ((reader = (ReaderView) readerQueue.peek()) != null) {			
			if (reader.unreported > 0) {
				numConsumed += reader.unreported;
				reader.unreported = 0;
			}
			if (!reader.drained) {
				break;
			}			
			readerQueue.remove();			
		}
		if (numConsumed > 0) {
			// Released bytes leave the pending count and readCount together, so getFreeSpace is
			// unchanged, and are counted as committed.
			pendingCount -= numConsumed;
			readCount -= numConsumed;
			committedCount += numConsumed;
			
			commitIfDrained();
			
			return true;
		}		
		return false;
	}
	
	public final static boolean supportsMark(RingBuffer b) {
		return b.markable;
	}

}
