/*
 * Reads and writes a compact tagged field format over the serializer buffer. Each field is a
 * header of one or two bytes holding a field id and a 4-bit type code, followed by a payload whose
 * size depends on the type. The reading constructor scans the whole buffer once and records where
 * each field id starts. Each typed getter later seeks there, re-reads the header, checks the type
 * and decodes the value, or returns the given default. Writers append header and payload in call
 * order.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class TaggedRecordFile extends SerializerStream {
  /**
   * Payload size per type code: 1 and 2 take one byte, 3 two, 4 four, 5 eight and 6 four. -1 marks
   * a variable length worked out in scanEntries. Codes 8 to 15 are arrays whose element size sits
   * at code minus 8.
   */
  private static final int[] valueSizes = {-1, 1, 1, 2, 4, 8, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1};

  private int fieldId;
  private int type;
  /**
   * Start offset of each field, indexed by id; 0 marks an id with no field, and a repeated id
   * keeps its last offset.
   */
  private int[] offsets;

  public TaggedRecordFile() {
    this.flags = 2;
    // The writing constructor emits the header up front; the reading constructor skips it before
    // scanning.
    this.writeHeader();
  }

  public TaggedRecordFile(byte[] data) throws IOException {
    super(data);
    this.flags = 2;
    this.skipHeader();
    this.scanEntries();
  }

  private void setOffset(int fieldId, int offset) {
    if(fieldId >= this.offsets.length) {
      // Growth at least doubles the table or jumps straight to fieldId+1: a table of 8 slots and
      // id 20 gives 21 slots.
      int[] newOffsets = new int[Math.max(this.offsets.length << 1, fieldId + 1)];
      System.arraycopy(this.offsets, 0, newOffsets, 0, this.offsets.length);
      this.offsets = newOffsets;
    }
    this.offsets[fieldId] = offset;
  }

  // Field id in the high nibble and type in the low nibble; with bit 7 set, a second byte extends the id.
  private void readHeader() throws IOException {
    int header = this.buffer.readByte() & 0xFF;
    if((header & 0x80) != 0) {
      // Extended ids take 3 bits from the header plus the next byte. For example, 0x9C then 0x05
      // gives id (1<<8)|5 = 261 with type 12.
      this.fieldId = ((header >>> 4 & 7) << 8) | (this.buffer.readByte() & 0xFF);
      this.type = header & 0xF;
    } else {
      this.fieldId = header >>> 4;
      this.type = header & 0xF;
    }
  }

  private void scanEntries() throws IOException {
    this.offsets = new int[8];
    while(this.buffer.position < this.buffer.count) {
      final int startPos = this.buffer.position;
      this.readHeader();
      this.setOffset(this.fieldId, startPos);
      
      int contentSize = valueSizes[this.type];
      if(contentSize == -1) {
        // A type 0 string has an unsigned short length; types 7 and 15 have an int length.
        if(this.type == 0) {
          contentSize = this.buffer.readUnsignedShort();
        } else if(this.type == 7 || this.type == 15) {
          contentSize = this.buffer.readInt();
        } else {
          // Other array types start with a short element count.
          short count = this.buffer.readShort();
          switch(this.type - 8) {
            case 0: case 7: {
              contentSize = 0;
              // For type 8, each element is skipped by its own short length, which leaves
              // contentSize 0.
              if(this.type == 8) {
                for(int i = 0; i < count; i++) {
                  short len = this.buffer.readShort();
                  this.buffer.seek(this.buffer.position + len);
                }
              }
              break;
            }
            // Type 10 packs bits, so a count of 10 takes 2 bytes.
            case 2: contentSize = bitsToBytes(count); break;
            // For example, type 12 with 3 elements takes valueSizes[4] * 3 = 12 bytes.
            default: contentSize = valueSizes[this.type - 8] * count;
          }
        }
      }
      
      final int nextPos = this.buffer.position;
      if(this.type == 0 || this.type == 7) this.buffer.seek(nextPos - 2);
      this.buffer.seek(nextPos + contentSize);
    }
  }

  private void writeFieldHeader(int fieldId, int type) {
    // Ids 0 to 7 fit in the one-byte form. A larger id sets bit 7, puts its bits 8 to 10 in the
    // header and adds a second byte.
    if((fieldId & ~7) == 0) {
      this.buffer.writeByte(fieldId << 4 | type);
    } else {
      this.buffer.writeByte(0x80 | ((fieldId >>> 8) << 4) | type);
      this.buffer.writeByte(fieldId & 0xFF);
    }
  }

  public final boolean isEmpty() {
    return true;
  }

  public final int writeInt(int fieldId, int defaultValue) throws IOException {
    if(this.seekField(fieldId, 4)) return this.buffer.readInt();
    return defaultValue;
  }

  public final short writeShort(int fieldId, int defaultValue) throws IOException {
    if(this.seekField(fieldId, 3)) return this.buffer.readShort();
    return (short)defaultValue;
  }

  public final long writeLong(int fieldId, long defaultValue) throws IOException {
    if(this.seekField(fieldId, 5)) return this.buffer.readLong();
    return defaultValue;
  }

  public final String readString(int fieldId, String defaultValue) throws IOException {
    if(this.seekField(fieldId, 0)) return this.buffer.readString();
    return defaultValue;
  }

  /**
   * Returns false for an id never seen; a field stored under another type raises an IOException
   * instead of falling back to the default. On success the buffer sits just past the header, ready
   * for the payload.
   */
  private boolean seekField(int fieldId, int expectedType) throws IOException {
    if(fieldId >= this.offsets.length) return false;
    int offset = this.offsets[fieldId];
    if(offset == 0) return false;
    this.buffer.seek(offset);
    this.readHeader();
    if(this.type != expectedType) throw new IOException();
    return true;
  }

  public final byte writeByte(int fieldId, byte defaultValue) throws IOException {
    if(this.seekField(fieldId, 1)) return this.buffer.readByte();
    return defaultValue;
  }

  public final byte[] readBytes(int fieldId, byte[] defaultValue) throws IOException {
    if(this.seekField(fieldId, 7)) {
      int length = this.buffer.readInt();
      // The length is checked against the remaining bytes before the array is allocated.
      if(length < 0 || length > this.buffer.count - this.buffer.position) throw new IOException();
      byte[] data = new byte[length];
      this.buffer.read(data, 0, length);
      return data;
    }
    return defaultValue;
  }

  public final void writeString(int fieldId, String value) throws UnsupportedEncodingException {
    this.writeFieldHeader(fieldId, 0);
    this.buffer.writeString(value);
  }

  public final void writeIntAt(int fieldId, int value) {
    this.writeFieldHeader(fieldId, 4);
    this.buffer.writeInt(value);
  }

  public final void writeShortAt(int fieldId, short value) {
    this.writeFieldHeader(fieldId, 3);
    this.buffer.writeShort(value);
  }

  public final void writeByteAt(int fieldId, byte value) {
    this.writeFieldHeader(fieldId, 1);
    this.buffer.writeByte(value);
  }

  public final void writeLongAt(int fieldId, long value) {
    this.writeFieldHeader(fieldId, 5);
    this.buffer.writeLong(value);
  }

  public final void writeBytes(int fieldId, byte[] value) {
    this.writeFieldHeader(fieldId, 7);
    int length = value.length;
    this.buffer.writeInt(length);
    this.buffer.write(value, 0, length);
  }

  public final void writeInts(int fieldId, int[] values) {
    this.writeFieldHeader(fieldId, 12);
    this.buffer.writeShort(values.length);
    for(int i = 0; i < values.length; i++) {
      this.buffer.writeInt(values[i]);
    }
  }

  /**
   * Rounds up, so 9 bits need 2 bytes.
   */
  private static int bitsToBytes(int bits) {
    int bytes = bits / 8;
    if(bits % 8 != 0) ++bytes;
    return bytes;
  }

  public final int[] readInts(int fieldId, int[] defaultValue) throws IOException {
    if(this.seekField(fieldId, 12)) {
      int count = this.buffer.readShort();
      // The count is checked against the number of whole ints left in the buffer.
      if(count < 0 || count > (this.buffer.count - this.buffer.position) / 4) throw new IOException();
      int[] values = new int[count];
      for(int i = 0; i < count; i++) {
        values[i] = this.buffer.readInt();
      }
      return values;
    }
    return defaultValue;
  }
}
