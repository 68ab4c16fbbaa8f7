package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** Meta-stream class which makes reading from several
  * other streams sequential.
  */
public final class ConcatInputStream extends SkippingInputStream {

  private final Vector streams = new Vector(2);
  private boolean marked;
  private int currentIndex = 0;

  /** @param InputStream s
    */
  public final void addStream(InputStream s) {
    if (s == null) throw new NullPointerException();
    this.streams.addElement(s);
  }

  /**
    * @returns int
    * @throws IOException
    */
  public final int available() throws IOException {
    if (this.currentIndex >= this.streams.size()) return 0;
    return ((InputStream)this.streams.elementAt(this.currentIndex)) .available();
  }

  private IOException closeStreams(int i, int sz) {
    IOException e = null;
    InputStream s;
    // Nulls only ever fill a prefix of the vector, since read() and mark() null slots from the
    // front, so scanning backwards stops at the first null. Only the last close failure is
    // returned; earlier ones are dropped.
    for (--sz; sz >= i && (s = (InputStream)this.streams.elementAt(sz)) != null; --sz) {
      this.streams.setElementAt(null, sz);
      try {
        s.close();
      } catch (IOException ex) {
        e = ex;
      }
    }
    return e;
  }

  /**
    * @throws IOException
    */
  public final void close() throws IOException {
    IOException e = this.closeStreams(0, this.streams.size());
    this.streams.removeAllElements();
    if (e != null) throw e;
  }

  /**
    * @returns int
    * @throws IOException
    */
  public final int read() throws IOException {
    InputStream s;
    int ch;
    while (this.currentIndex < this.streams.size()) {
      if ((ch = (s = (InputStream)this.streams.elementAt(this.currentIndex)) .read()) >= 0) {
        return ch;
      }
      // While marked, exhausted streams stay open and in place so reset() can rewind into them.
      if (!this.marked) {
        this.streams.setElementAt(null, this.currentIndex);
        s.close();
      }
      ++this.currentIndex;
    }
    return -1;
  }

  /**
    * @returns int
    * @throws IOException
    * @param byte[] buf
    * @param int off
    * @param int count
    */
  public final int read(byte[] buf, int off, int count) throws IOException {
    // A negative offset, a negative count or an overrun sets the sign bit of the OR.
    if ((off | count | (buf.length - off - count)) < 0) throw new IndexOutOfBoundsException();
    if (count == 0) return 0;
    InputStream s;
    int cnt;
    while (this.currentIndex < this.streams.size()) {
      if ((cnt = (s = (InputStream)this.streams.elementAt(this.currentIndex)) .read(buf, off, count)) >= 0) {
        return cnt;
      }
      if (!this.marked) {
        this.streams.setElementAt(null, this.currentIndex);
        s.close();
      }
      ++this.currentIndex;
    }
    return -1;
  }

  /** Only sequential reading with spontaneously returning
    * to the initial point marking is supported.
    *
    * @returns boolean
    */
  public final boolean markSupported() {
    if (this.marked) return true;
    InputStream s;
    for (int i = this.streams.size() - 1; i >= 0; --i) {
      // A null slot means the streams up to it are already closed and cannot be returned to, so
      // only the later ones need mark support.
      if ((s = (InputStream)this.streams.elementAt(i)) == null) return true;
      if (!s.markSupported()) return false;
    }
    return true;
  }

  /** Marks every stream from the current one onwards; streams
    * already read past are closed on a repeated mark.
    *
    * @param int off
    */
  public final void mark(int off) {
    if (!this.markSupported()) return;
    // A repeated mark releases the streams already read past.
    if (this.marked) this.closeStreams(0, this.currentIndex);
    this.marked = true;
    InputStream s;
    for (int i = this.currentIndex; i < this.streams.size(); ++i) {
      (s = (InputStream)this.streams.elementAt(i)) .mark(off);
    }
  }

  public final void reset() throws IOException {
    if (!this.marked) throw new IOException();
    InputStream s;
    if (this.currentIndex >= this.streams.size()) {
      // An index at or past the end that is also zero means the list is empty.
      if (this.currentIndex <= 0) return;
      --this.currentIndex;
    }
    while (true) {
      // A null slot is a stream closed before the mark, so the rewind ends on the stream after it.
      if ((s = (InputStream)this.streams.elementAt(this.currentIndex)) == null) {
        ++this.currentIndex;
        break;
      }
      s.reset();
      if (this.currentIndex == 0) break;
      --this.currentIndex;
    }
  }

  public ConcatInputStream() { }

}
