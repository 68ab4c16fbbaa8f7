/*
 * Reads a chunk whose first body byte selects the string encoding, keeps the remaining bytes as
 * data, and decodes them into a String on request.
 */
package unnamed;

import java.io.IOException;

/**
 * Standard string record
 */
public final class StringRecord extends DataChunk {
  
  /**
   * Shadows the inherited int type. It is set inside readBody, which runs from the superclass
   * constructor; having no initializer keeps that value from being reset afterwards.
   */
  private byte type;
  
  public StringRecord(FileStore file, long startOffset, long notAfter, byte[] forceData, byte type) throws IOException {
    super(file, startOffset, notAfter, forceData, type);
  }
  
  public void readBody(int length) throws IOException {
    if (length > 0) {
      // First byte is the type of the string encoding
      byte[] typeByte = new byte[1];
      source.read(typeByte);
      type = typeByte[0];
      // The encoding byte has already been read from the stream, so one fewer byte remains for the
      // data.
      length--;
    }
    super.readBody(length);
  }
  
  public String readString() {
    String ret = "";
    byte[] buf = data;
    
    int len = 0;
    // Count the bytes up to the terminating zero
    if ((type == 0x00) || (type == 0x03)) {
      for (int i = 0; i < buf.length; i++) {
        if (buf[i] == 0x00) {
          break;
        } else {
          len++;
        }
      }
    } else {
      len = buf.length;
    }
    
    if (len > 0) {
      try {
        switch (type) {
          case 0x00:
            ret = new String(buf, 0, len);
            break;
          case 0x01:
          case 0x02:
            ret = TextUtils.decodeUtf16(buf, 0, len, true);
            break;       
          case 0x03:
            ret = TextUtils.decodeUtf8(buf, 0, len);
            break;
        }
      } catch (Exception ex) {
        ret = "";
      }
    } else {
      ret = "";
    }
    return ret;
  }
}
