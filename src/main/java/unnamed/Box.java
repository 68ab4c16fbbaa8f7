/*
 * Parses one ISO media box from a stream and, for the container types listed by MediaBoxReader,
 * its children recursively, keeping the tree so the header can be rewritten later. While parsing,
 * stsc and stco boxes add per-track tables to the owning MediaBoxReader, trak boxes record their
 * size, and mvhd sets the owner's timescale and duration. For each output segment, recalcSize must
 * run over the tree before writeTo: it fixes each box's new size and accumulates the owner's
 * sizeDelta, which the writers rely on. Both passes advance the owner's boxIndex once per trak, so
 * per-track tables are matched to tracks by parse order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Box {
  public final byte[] type;
  private int size;
  private byte[] payload;
  /**
   * Non-null only for container boxes; a container's size is then re-derived from its children in
   * getSize.
   */
  private Box[] children;
  private final int depth;
  private final MediaBoxReader owner;

  public Box(MediaBoxReader owner, DataInputStream stream, int available,
      int depth) throws IOException {
    this.owner = owner;
    size = 0;
    payload = null;
    children = null;

    // Eight bytes are needed for the size and type words; available is the room left in the parent
    // or the file.
    if (available < 8) throw new IOException();

    this.depth = depth;

    size = stream.readInt();
    // A size below the 8-byte header or past the enclosing space is rejected, so the payload
    // length size − 8 is never negative; this also rejects the special size values 0 and 1.
    if (size < 8 || size > available) throw new IOException();

    type = new byte[4];
    stream.readFully(type);

    readChildren(stream);
  }

  private boolean isContainer() {
    for (int i = 0; i < MediaBoxReader.getContainerTypes().length; i++) {
      if (Mp4Reader.sameType(
          type, MediaBoxReader.getContainerTypes()[i])) {
        return true;
      }
    }

    return false;
  }

  /**
   * A size of zero marks a trak dropped by recalcSize, so that subtree counts for nothing.
   * Containers re-sum 8 plus their children, so a dropped trak shrinks its parent.
   */
  public final int getSize() {
    if (size == 0) return 0;
    if (children != null) {
      int sum = 8;
      for (int i = 0; i < children.length; i++) {
        sum += children[i].getSize();
      }
      size = sum;
    }
    return size;
  }

  /**
   * Computes the size this box will have in the next segment: leaves that depend on the current
   * byte range ask the owner, which also adds the bytes each one sheds to sizeDelta; other leaves
   * keep their parsed size.
   */
  public final int recalcSize() {
    int result = 0;

    if (children != null) {
      result = 8;
      for (int i = 0; i < children.length; i++) {
        result += children[i].recalcSize();
      }
    } else if (Mp4Reader.sameType(type, Mp4Reader.STCO_TYPE)) {
      result = owner.computeSampleSize(payload);
    } else if (Mp4Reader.sameType(type, Mp4Reader.STSC_TYPE)) {
      result = owner.computeStscSize(payload);
    } else if (Mp4Reader.sameType(type, Mp4Reader.STSZ_TYPE)) {
      result = owner.computeChunkSize(payload);
    } else if (Mp4Reader.sameType(type, Mp4Reader.MDAT_TYPE)) {
      result = owner.fullSize();
    } else {
      result = size;
    }

    // A trak whose stco would hold no offsets (8 header plus 8 fixed bytes = 16) is dropped: its
    // size becomes 0 and its parse-time size, less 16, is added to sizeDelta. The check runs after
    // the children, which read the same boxIndex.
    if (Mp4Reader.sameType(type, Mp4Reader.TRAK_TYPE)) {
      if (owner.computeSampleSize(null) == 16) {
        result = 0;
        owner.sizeDelta += ((Integer)owner.chunkOffsets
            .elementAt(owner.boxIndex))
            .intValue() - 16;
      }

      // Incremented whether or not the track was dropped, so the next trak reads the next entry of
      // each per-track table.
      owner.boxIndex++;
    }

    size = result;
    return size;
  }

  public final void writeTo(ByteArrayOutputStream output) {
    // Dropped traks write nothing but still advance boxIndex below, keeping later tracks aligned
    // with their tables.
    if (!Mp4Reader.sameType(type, Mp4Reader.TRAK_TYPE) || size != 0) {
      ByteCodec.writeInt(owner.scratch, getSize(),
          0);
      output.write(owner.scratch, 0, 4);
      output.write(type, 0, 4);

      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          children[i].writeTo(output);
        }
      } else if (Mp4Reader.sameType(type, Mp4Reader.STCO_TYPE)) {
        owner.writeChunkOffsets(output, payload);
      } else if (Mp4Reader.sameType(type, Mp4Reader.STTS_TYPE)) {
        owner.writeSampleCounts(output, payload);
      } else if (Mp4Reader.sameType(type, Mp4Reader.STSZ_TYPE)) {
        owner.writeSampleSizes(output, payload);
      } else if (Mp4Reader.sameType(type, Mp4Reader.STSC_TYPE)) {
        owner.writeSampleTable(output, payload);
      } else if (Mp4Reader.sameType(type, Mp4Reader.MVHD_TYPE)) {
        owner.writeTimescaled(output, payload);
      } else if (Mp4Reader.sameType(type, Mp4Reader.TKHD_TYPE)) {
        owner.writeDuration(output, payload);
      } else if (Mp4Reader.sameType(type, Mp4Reader.MDHD_TYPE)) {
        owner.writeFrameDelay(output, payload);
      } else if (!Mp4Reader.sameType(type, Mp4Reader.MDAT_TYPE)) {
        output.write(payload, 0, payload.length);
      }
    }

    if (Mp4Reader.sameType(type, Mp4Reader.TRAK_TYPE)) {
      owner.boxIndex++;
    }
  }

  private void readSampleTable() {
    // Stores the stsc entries as two parallel columns: row 0 the first-chunk number and row 1 the
    // samples-per-chunk; the third 4-byte field of each 12-byte entry is skipped.
    int entryCount =
      ByteCodec.readNonNegativeInt(payload, 4);
    int[][] table = new int[2][entryCount];
    int offset = 8;

    for (int i = 0; i < entryCount; i++) {
      table[0][i] = ByteCodec.readNonNegativeInt(payload,
          offset);
      offset += 4;
      table[1][i] = ByteCodec.readNonNegativeInt(payload,
          offset);
      offset += 8;
    }

    owner.sampleTables.addElement(table);
  }

  private void readSampleSizes() {
    // Keeps the 32-bit entries of this stco box, which the owner compares against absolute byte
    // positions in the file.
    int count = ByteCodec.readNonNegativeInt(payload, 4);

    int[] values = new int[count];
    int pos = 8;

    for (int i = 0; i < count; i++) {
      values[i] = ByteCodec.readNonNegativeInt(payload, pos);
      pos += 4;
    }
    owner.sampleSizes.addElement(values);
  }

  private void readDuration() throws IOException {
    int version = checkVersion(0, 1);
    long totalTime;

    if (version == 0) {
      // Version 1 widens the creation and modification times to 8 bytes each, moving timescale
      // from 12 to 20.
      owner.timescale = ByteCodec.readNonNegativeInt(payload, 12);
      totalTime = ByteCodec.readUnsignedInt(payload, 16);
    } else {
      owner.timescale = ByteCodec.readNonNegativeInt(payload, 20);
      totalTime = ByteCodec.readLong48(payload, 24);
    }

    // Converts to microseconds, rounding to nearest: 5000 units at timescale 1000 give (5000 ×
    // 1000000 + 500) / 1000 = 5000000.
    owner.duration =
      (totalTime * 1000000L + owner.timescale / 2) / owner.timescale;
  }

  private void checkEntryCount(int entrySize) throws IOException {
    if (payload.length < 8) throw new IOException("Invalid ISO file");

    // Held as a long so count × entrySize cannot overflow; 3 entries of 12 bytes need a payload of
    // at least 44 bytes.
    long count = ByteCodec.readNonNegativeInt(payload, 4);
    if (count < 0 || 8L + count * entrySize > payload.length)
      throw new IOException("Invalid ISO file");
  }

  private int checkVersion(int min, int max) throws IOException {
    byte version = payload[0];

    if (version < min || version > max)
      throw new IOException("Invalid ISO file");

    return version;
  }

  private void readChildren(DataInputStream in) throws IOException {
    boolean container = isContainer();

    if (container) {
      Vector list = new Vector();

      // Each child may use only what is left of this box; pos advances by the child's size until
      // the declared size is consumed.
      for (int pos = 8; pos < size;) {
        Box child =
          new Box(owner, in, size - pos, depth + 1);
        list.addElement(child);
        pos += child.getSize();
      }

      children = new Box[list.size()];
      list.copyInto(children);

      if (Mp4Reader.sameType(type, Mp4Reader.TRAK_TYPE)) {
        // Records this trak's parsed size, one entry per trak in parse order, for recalcSize to
        // use if the track is dropped.
        owner.chunkOffsets.addElement(new Integer(size));
      }
    } else {
      // The mdat payload is not read, leaving the stream at the start of its data for
      // MediaBoxReader.copy to stream.
      if (!Mp4Reader.sameType(type, Mp4Reader.MDAT_TYPE)) {
        payload = new byte[size - 8];
        in.readFully(payload);
      }

      if (Mp4Reader.sameType(type, Mp4Reader.STSC_TYPE)) {
        // Validates the entry count against the payload before the table readers index it.
        checkEntryCount(12);
        readSampleTable();
      } else if (Mp4Reader.sameType(type, Mp4Reader.STCO_TYPE)) {
        checkEntryCount(4);
        readSampleSizes();
      } else if (Mp4Reader.sameType(type, Mp4Reader.MVHD_TYPE)) {
        readDuration();
      } else if (Mp4Reader.sameType(type, Mp4Reader.TKHD_TYPE)
          || Mp4Reader.sameType(type, Mp4Reader.MDHD_TYPE)) {
        checkVersion(0, 1);
      }
    }
  }
}
