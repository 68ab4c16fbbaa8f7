/*
 * Reads one chunk from a FileStore: the constructor seeks to the start offset, decodes a
 * big-endian length from a short header, clamps it to the notAfter bound, then reads that many
 * bytes into data. Because the constructor calls readBody, a subclass override runs before the
 * subclass constructor body.
 */
package unnamed;

import java.io.IOException;

/**
 * Represent a data chunk
 */
public class DataChunk {
  public byte[] data;
  
  private long offset = 0;
  private long notAfter = 0;
  private long lengthLeft = 0;
  public int type;    // Type of data for this chunk
  public FileStore source;
  
  public DataChunk(FileStore file, long startOffset, long notAfter, byte[] forceData, byte type) throws IOException {
    this.type = type;
    this.source = file;
    this.offset = startOffset;
    this.notAfter = notAfter;
    // A negative start offset skips all reading and leaves data null.
    if (offset > -1) {
      readHeader(type);
      readBody((int) lengthLeft);
    }
  }
  
  private void readHeader(int type) throws IOException {
    int lsize = (type <= 3 ? 8 : 7);
    
    // seek to the chunk
    source.seek((int) offset);
    
    int headerSize = (type != 2) ? 4 : 3;
    
    byte[] header = new byte[headerSize];
    source.read(header);
    
    lengthLeft = ByteUtil.readBigEndian(header, 0, header.length, lsize);
    if (type > 2) {
      // read 16bits value and discard it
      byte[] b02 = new byte[2];
      source.read(b02);
    }
    
    // readable amount of data
    long maybeLeft = (notAfter - source.position);
    // Example: notAfter 100, position 60 after the header, declared length 50: only 40 bytes
    // remain, so 40 are read.
    if (maybeLeft < lengthLeft) {
      lengthLeft = maybeLeft;
    }
  }
  
  public void readBody(int lengthLeft) throws IOException {
    if (lengthLeft <= 0) {
      data = new byte[0];
      return;
    }
    
    data = new byte[lengthLeft];
    source.read(data);
  }
}
