/*
 * Holds a chunk's position, kind byte, length and flags; isValid accepts only a non-negative
 * position with kind 1 or 16.
 */
package unnamed;

public final class ChunkHeader
{

  private int position;

  public byte kind;

  public int length;

  public int flags;

  public ChunkHeader(int pos, byte chunkKind, int len)
  {
    this.position = pos;
    this.kind = chunkKind;
    this.length = len;
  }

  public final boolean isValid()
  {
    if ((this.position >= 0) && ((this.kind == 1) || (this.kind == 16)))
      return true;
    return false;
  }
}
