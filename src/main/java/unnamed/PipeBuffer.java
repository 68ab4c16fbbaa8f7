/*
 * Ring buffer that copies a writer's bytes into a shared array, but only into space a consumer has
 * granted. acceptCount grants space up to remainingBytes, and write fills it, waiting on this
 * object's monitor when none is free. commitPending and commitIfDrained move unused and written
 * counts into committedCount once the write side shuts. fail and close end writing early; both
 * wake blocked writers, and when something was committed they call owner.flushSlots after
 * releasing the lock.
 */
package unnamed;

import java.io.EOFException;
import java.io.InterruptedIOException;

public abstract class PipeBuffer {

  public final MemoryPool owner;
  public long remainingBytes;
  public int writeIndex;
  public int freeSpace = 0;
  public int pendingCount = 0;
  public int committedCount = 0;
  public Exception error;
  public boolean writeOpen;
  public boolean closed = false;

  public final void checkNotClosed() {
    if (this.closed) throw new IllegalStateException();
  }

  private void checkNoError() {
    if (this.error != null) throw new IllegalStateException();
  }

  public final byte[] buffer;

  /**
    * @returns int
    * @param count
    */
  public final synchronized int acceptCount(int count) {
    int r = count;
    // Grants at most remainingBytes: with remainingBytes 10 and count 25, 10 is taken and 15 is
    // returned to the caller.
    int i = (r > this.remainingBytes) ? (int)this.remainingBytes : r;
    if (i > 0) {
      this.remainingBytes -= i;
      if (this.writeOpen) {
        this.freeSpace += i;
        this.notifyAll();
      } else {
        this.committedCount += i;
      }
    }
    return count - i;
  }

  /**
    * @param buf
    * @param off
    * @param count
    * @throws InterruptedIOException
    * @throws EOFException
    */
  public final synchronized void write(byte[] buf, int off, int count) throws InterruptedIOException, EOFException {
    // The OR of off, count and the bytes left after them is negative if any one of them is, so one
    // test rejects every out-of-range request.
    if ((off | count | buf.length - off - count) < 0) throw new IndexOutOfBoundsException();
    int i = 0;
    while (i < count) {
      this.checkNotClosed();
      this.checkNoError();
      if (this.freeSpace <= 0) {
        // No free space and nothing left to grant means a wait could never end, so the write ends
        // with EOFException.
        if (this.remainingBytes == 0L) throw new EOFException();
        try {
          this.wait();
        } catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
      } else {
        int n = Math.min(count - i, this.freeSpace);
        // Wraps around the ring: with buffer length 8, writeIndex 6 and n 5, 2 bytes go to slots
        // 6-7, 3 bytes go to slots 0-2, and writeIndex becomes 3.
        if (this.writeIndex + n > this.buffer.length) {
          int m = this.buffer.length - this.writeIndex;
          System.arraycopy(buf, off + i, this.buffer, this.writeIndex, m);
          m = n - m;
          System.arraycopy(buf, off + i + (n - m), this.buffer, 0, m);
          this.writeIndex = m;
        } else {
          System.arraycopy(buf, off + i, this.buffer, this.writeIndex, n);
          this.writeIndex += n;
          if (this.writeIndex == this.buffer.length) this.writeIndex = 0;
        }
        this.freeSpace -= n;
        this.pendingCount += n;
        i += n;
        this.notifyAll();
      }
    }
  }

  /**
    * @param e
    */
  public final void fail(Exception e) {
    boolean flush = false;
    if (e == null) throw new NullPointerException();
    synchronized (this) {
      this.checkNotClosed();
      this.checkNoError();
      this.error = e;
      this.notifyAll();
      // While written bytes are still pending, nothing is committed here; commitIfDrained commits
      // once pendingCount is 0 and the error is set.
      if (this.pendingCount > 0) return;
      flush = this.commitPending();
    }
    if (flush) this.owner.flushSlots();
  }

  /**
    * @returns boolean
    */
  public final boolean commitPending() {
    // Not synchronized itself; fail and close call it while holding this monitor. Shuts the write
    // side and returns true if any unused space or pending bytes moved into committedCount.
    this.writeOpen = false;
    int i = this.freeSpace + this.pendingCount;
    if (i > 0) {
      this.committedCount += i;
      this.pendingCount = this.freeSpace = 0;
      return true;
    }
    return false;
  }

  public final void commitIfDrained() {
    // Commits only when nothing is pending and either an error was set or all granted space was
    // used with none left to grant.
    if (this.pendingCount == 0 && ((this.error != null) ||
        (this.freeSpace == 0 && this.remainingBytes == 0L))) {
      this.writeOpen = false;
      this.committedCount += this.freeSpace;
      this.freeSpace = 0;
    }
  }

  public void doClose() { }

  public final void close() {
    boolean flush = false;
    synchronized (this) {
      if (!this.closed) {
        this.closed = true;
        flush = this.commitPending();
        this.doClose();
        this.notifyAll();
      }
    }
    if (flush) this.owner.flushSlots();
  }

  public PipeBuffer(MemoryPool owner, byte[] buffer, int writeIndex,
      long remainingBytes) {
    if (remainingBytes < 0L) throw new IllegalArgumentException();
    this.owner = owner;
    this.buffer = buffer;
    this.remainingBytes = remainingBytes;
    this.writeIndex = writeIndex;
    this.writeOpen = remainingBytes > 0;
  }

}
