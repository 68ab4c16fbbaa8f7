/*
 * A RecordReader whose readData skips count bytes by moving the stream's position instead of
 * reading; counts of zero or less change nothing.
 */
package unnamed;

import java.io.IOException;

public final class RecordStreamSkipper extends RecordReader
{
  public RecordStreamSkipper(FileBuffer file, long offset, long length, byte[] buffer, byte type) throws IOException
  {
    super(file, offset, length, buffer, type);
  }

  public final void readData(int count) throws IOException
  {
    if(count > 0)
    {
      long newPos = this.stream.position + count;
      this.stream.seek((int)newPos);
    }
  }
}
