/*
 * Turns a progressively downloaded MP4 into a series of self-contained segments. On the producer
 * thread, prepare records the length and copy parses the top-level boxes up to mdat, then pumps
 * mdat data into a ring buffer, counting bytesRead. A consumer calls streamAt or buildStream to
 * get one segment: the Box tree is resized and rewritten for a byte range of mdat, and that header
 * is chained ahead of a reader for the range's data; advance then moves on to the next range. The
 * threads share state under this object's monitor, with wait and notifyAll signalling new data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class MediaBoxReader extends MemoryCopier {
  private final static byte[][] containerTypes = {
    Mp4Reader.MOOV_TYPE, Mp4Reader.TRAK_TYPE, Mp4Reader.MDIA_TYPE,
    Mp4Reader.MINF_TYPE, Mp4Reader.STBL_TYPE
  };

  /**
   * Whole stream length from prepare; copy parses boxes only while the position is below it, so
   * prepare must run first.
   */
  private int totalLength;
  /**
   * Volatile because buildStream reads it outside the monitor while copy increments it.
   */
  private volatile int bytesRead;
  private boolean readWaiting;
  public int outputSize;

  private final Vector boxes;
  /**
   * Parse-time sizes of each trak box, in parse order, indexed by boxIndex.
   */
  final Vector chunkOffsets;
  /**
   * Per-track stsc tables and, next, per-track stco offset lists, both in parse order.
   */
  final Vector sampleTables;
  final Vector sampleSizes;
  /**
   * Track cursor into the per-track vectors, reset per top-level box and advanced by each trak in
   * Box.recalcSize and Box.writeTo.
   */
  int boxIndex;

  /**
   * Movie duration in microseconds, -1 until an mvhd is parsed.
   */
  public long duration;
  int timescale;
  /**
   * Duration in microseconds of the segment last built; elapsed sums those already consumed
   * through advance.
   */
  public long frameDelay;
  private long elapsed;

  /**
   * Byte count of mdat data, -1 until copy reaches mdat; startOffset is the file position where
   * that data begins.
   */
  private int contentSize;
  private int startOffset;
  /**
   * Bytes the current segment drops before its chunks, from skipped data and shrunk header boxes;
   * chunk offsets are lowered by it.
   */
  int sizeDelta;

  /**
   * Segment bounds relative to the start of mdat data; rangeStart and rangeEnd hold the current
   * one as absolute file positions.
   */
  private int readStart;
  private int readEnd;

  private int rangeStart;
  private int rangeEnd;

  private final boolean cacheEnabled;
  final byte[] scratch;

  public MediaBoxReader(Object owner, ProgressiveStream stream,
      MemoryPool memoryPool, boolean allowCache) {
    super(owner, stream, memoryPool);
    totalLength = 0;
    bytesRead = 0;
    readWaiting = false;
    outputSize = 0;
    boxes = new Vector();
    chunkOffsets = new Vector();
    sampleTables = new Vector();
    sampleSizes = new Vector();
    boxIndex = 0;
    duration = -1L;
    frameDelay = -1L;
    elapsed = 0L;
    contentSize = -1;
    startOffset = 0;
    sizeDelta = 0;
    readStart = 0;
    readEnd = 0;
    rangeStart = 0;
    rangeEnd = 0;
    scratch = new byte[8];
    cacheEnabled = allowCache;
  }

  public final InputStream streamAt(long time) throws Exception {
    synchronized (this) {
      readWaiting = true;
      long dataNeeded = -1;

      // Waits until the data for time has arrived, the reader is closed, or the ring buffer is
      // full or failed; before copy publishes the buffer, only closing ends the wait.
      while (!closed && (errorHandler == null ||
          errorHandler.freeSpace > 0 && errorHandler.error == null)) {
        if (dataNeeded < 0 && contentSize >= 0) {
          // Maps time to a byte position in proportion to the duration: with a 10000000 µs
          // duration, 1000000 content bytes and time 2500000, 250001 bytes are needed.
          dataNeeded = (long) ((double) time * contentSize / duration) + 1L;
        }

        if (dataNeeded >= 0 && bytesRead >= dataNeeded) {
          break;
        }

        wait();
      }

      readWaiting = false;
    }

    return buildStream();
  }

  public final InputStream buildStream() throws Exception {
    InputStream result;
    // Read before taking the lock; bytes copy adds later are left for the next segment.
    int available = bytesRead;

    RingBuffer buffer;
    synchronized (this) {
      if (closed) throw new IllegalStateException();

      buffer = (RingBuffer) errorHandler;

      // Returns null once every content byte has been served.
      if (contentSize >= 0 && readStart >= contentSize) {
        return null;
      }

      if (buffer == null) throw new IllegalStateException();
      if (contentSize < 0) {
        Exception error = buffer.error;
        if (error != null) throw error;
      }
    }

    int dataLimit;
    // After advance the two are equal and the segment takes all data received so far; a repeat
    // call without advance shrinks to 80% of the last span, so readStart 0 and readEnd 1000 give
    // 800.
    if (readEnd == readStart) {
      dataLimit = available;
    } else {
      int delta = readEnd - readStart;
      dataLimit = readStart + delta * 80 / 100;
    }

    setRange(readStart, dataLimit);

    // Starting at -8 and 8 moves the mdat header's 8 bytes from the data total into the header
    // total, so dataSize counts only mdat data and metaSize all generated header bytes.
    int dataSize = -8;
    int metaSize = 8;
    Enumeration items = boxes.elements();
    while (items.hasMoreElements()) {
      Box current = (Box) items.nextElement();
      boxIndex = 0;
      // The sizing pass must precede writing: it sets the sizes writeTo emits and the sizeDelta
      // used to rebase chunk offsets.
      int recalc = current.recalcSize();

      if (Mp4Reader.sameType(
          current.type, Mp4Reader.MDAT_TYPE)) {
        dataSize += recalc;
      } else {
        metaSize += recalc;
      }
    }

    outputSize = metaSize + dataSize;

    ByteArrayOutputStream dest = new ByteArrayOutputStream(metaSize);
    items = boxes.elements();
    while (items.hasMoreElements()) {
      Box current = (Box) items.nextElement();
      boxIndex = 0;
      current.writeTo(dest);
    }

    dest.close();
    // Records the segment's end so advance can start the next one there.
    readEnd = readStart + dataSize;

    if (dataSize == 0 && buffer.error != null) {
      throw buffer.error;
    }

    ConcatInputStream chain = new ConcatInputStream();
    chain.addStream(new ByteArrayInputStream(dest.toByteArray()));
    chain.addStream(buffer.newReader(dataSize));
    result = chain;
    return result;
  }

  public final boolean advance() {
    boolean result;

    RingBuffer buffer;
    synchronized (this) {
      buffer = (RingBuffer) errorHandler;
    }

    // Releases the segment's reader before moving the start to the end of the built segment; the
    // result is true once that reaches the end of the content.
    buffer.finishReader();
    readStart = readEnd;
    elapsed += frameDelay;
    result = readStart >= contentSize;
    return result;
  }

  public final long getProgress() {
    if (contentSize > 0 && duration > 0) {
      // Scales the duration by the downloaded fraction: 4000000 µs with 250 of 1000 bytes read
      // gives 1000000.
      return duration * bytesRead / contentSize;
    }

    return 0L;
  }

  /**
   * New stsz size: 8 header bytes and 12 fixed bytes, plus, when the field at offset 4 is zero, a
   * 4-byte entry per sample in every chunk whose offset is in range. The bytes saved go into
   * sizeDelta.
   */
  int computeChunkSize(byte[] payload) {
    int totalSize = 8;
    totalSize += 12;

    boolean isChunkCount =
      ByteCodec.readNonNegativeInt(payload,
        4) == 0;

    int[] offsets = (int[]) sampleSizes.elementAt(boxIndex);
    int[][] counts = (int[][]) sampleTables.elementAt(boxIndex);

    if (isChunkCount) {
      for (int i = 0; i < offsets.length; i++) {
        if (offsets[i] >= rangeStart && offsets[i] < rangeEnd) {
          totalSize += 4 * lookupCount(counts,
                offsets.length, i + 1, null);
        }
      }
    }

    sizeDelta += 8 + payload.length - totalSize;
    return totalSize;
  }

  /**
   * Finds the stsc entry covering a 1-based chunk number and returns its samples-per-chunk,
   * counting the hit in chunkCounts when given. With first chunks {1, 5} and counts {10, 4}, chunk
   * 3 stops at index 1 and steps back to 0, giving 10; chunk 7 passes both entries and falls back
   * to the last, giving 4.
   */
  private static int lookupCount(int[][] sizeTable,
      int totalSamples, int targetSample, int[] chunkCounts) {
    int lastStart = sizeTable[0].length;
    int bestIndex = 0;
    boolean found = false;

    // One table entry per chunk: index it directly
    if (totalSamples == lastStart) {
      bestIndex = targetSample - 1;
      found = true;
    }

    // Linear scan for the entry covering the target
    while (!found && bestIndex < lastStart) {
      if (sizeTable[0][bestIndex] == targetSample) {
        found = true;
      } else if (sizeTable[0][bestIndex] > targetSample) {
        bestIndex--;
        found = true;
      } else {
        bestIndex++;
      }
    }

    if (!found) bestIndex = lastStart - 1;

    if (chunkCounts != null) ++chunkCounts[bestIndex];
    return sizeTable[1][bestIndex];
  }

  /**
   * New stco size: 16 fixed bytes plus 4 per in-range chunk offset, so 3 chunks give 28 and none
   * give 16, the value Box.recalcSize treats as an empty track. A null payload only queries the
   * size and leaves sizeDelta alone.
   */
  int computeSampleSize(byte[] payload) {
    int sampleSize = 8;
    sampleSize += 8;

    int[] thresholds = (int[]) sampleSizes.elementAt(boxIndex);

    for (int i = 0; i < thresholds.length; i++) {
      if (thresholds[i] >= rangeStart && thresholds[i] < rangeEnd) {
        sampleSize += 4;
      }
    }

    if (payload != null) {
      sizeDelta += 8 + payload.length - sampleSize;
    }

    return sampleSize;
  }

  /**
   * New stsc size: 16 fixed bytes plus 12 per stsc entry that any in-range chunk maps to.
   */
  int computeStscSize(byte[] payload) {
    int newSize = 8;
    newSize += 8;

    int[] thresh = (int[]) sampleSizes.elementAt(boxIndex);
    int[][] remap = (int[][]) sampleTables.elementAt(boxIndex);
    int[] hits = new int[remap[0].length];

    for (int i = 0; i < hits.length; i++) {
      hits[i] = 0;
    }

    for (int i = 0; i < thresh.length; i++) {
      if (thresh[i] >= rangeStart && thresh[i] < rangeEnd) {
        lookupCount(remap, thresh.length, i + 1, hits);
      }
    }

    for (int i = 0; i < hits.length; i++) {
      if (hits[i] > 0) newSize += 12;
    }

    // A single surviving entry is counted twice, matching the extra entry writeSampleTable writes
    // in that case.
    if (newSize == 28) newSize += 12;

    sizeDelta += 8 + payload.length - newSize;
    return newSize;
  }

  /**
   * New mdat size: the data range plus its 8-byte header.
   */
  int fullSize() {
    return rangeEnd - rangeStart + 8;
  }

  /**
   * Copies the box up to a duration field, rewrites that field as the in-range share of its value
   * and copies the rest. Version 1 puts the field 8 bytes further on and makes it 8 bytes wide.
   */
  private long writeScaled(ByteArrayOutputStream dest,
      byte[] payload, int offsetBytes) {
    byte version = payload[0];
    int sizeBytes;
    int valueOffset;

    if (version == 0) {
      sizeBytes = 4;
      valueOffset = offsetBytes;
    } else {
      sizeBytes = 8;
      valueOffset = offsetBytes + 8;
    }

    dest.write(payload, 0, valueOffset);

    long value;
    if (version == 0) {
      value = ByteCodec.readInt(
          payload, valueOffset);
    } else {
      value = ByteCodec.readLong48(
          payload, valueOffset);
    }

    // Both ends are rounded from the content start and then subtracted, so the parts written for
    // consecutive ranges add up to the original value. With value 9000, contentSize 900 and the
    // range 300 to 600 bytes in, the result is 6000 − 3000 = 3000.
    long startFrac =
      (value * (rangeStart - startOffset) +
        contentSize / 2) / contentSize;
    long endFrac =
      (value * (rangeEnd - startOffset) +
        contentSize / 2) / contentSize;

    long delta = endFrac - startFrac;

    if (version == 0) {
      ByteCodec.writeInt(scratch, (int) delta, 0);
    } else {
      ByteCodec.writeLong(scratch, delta, 0);
    }

    dest.write(scratch, 0, sizeBytes);
    dest.write(payload, valueOffset + sizeBytes,
      payload.length - valueOffset - sizeBytes);
    return delta;
  }

  /**
   * Rewrites the mvhd duration and sets frameDelay to the segment's length in microseconds; the
   * last segment takes whatever remains of duration after elapsed, so all segments sum to it
   * exactly.
   */
  void writeTimescaled(ByteArrayOutputStream dest, byte[] payload) {
    long delta = writeScaled(dest, payload, 16);

    if (rangeEnd < startOffset + contentSize) {
      frameDelay = (delta * 1000000L + timescale / 2) / timescale;
      return;
    }

    frameDelay = duration - elapsed;
  }

  void writeDuration(ByteArrayOutputStream dest, byte[] payload) {
    writeScaled(dest, payload, 20);
  }

  void writeFrameDelay(ByteArrayOutputStream dest, byte[] payload) {
    writeScaled(dest, payload, 16);
  }

  /**
   * Writes the stts body as the first 8 bytes unchanged, the total number of samples in in-range
   * chunks, and the first entry's 4-byte field at offset 12.
   */
  void writeSampleCounts(ByteArrayOutputStream dest, byte[] payload) {
    dest.write(payload, 0, 8);

    int[] thresh = (int[]) sampleSizes.elementAt(boxIndex);
    int[][] remap = (int[][]) sampleTables.elementAt(boxIndex);
    int total = 0;

    for (int i = 0; i < thresh.length; i++) {
      if (thresh[i] >= rangeStart && thresh[i] < rangeEnd) {
        total += lookupCount(remap, thresh.length, i + 1, null);
      }
    }

    ByteCodec.writeInt(scratch, total, 0);
    dest.write(scratch, 0, 4);
    dest.write(payload, 12, 4);
  }

  /**
   * Writes the stsz body with the sample count of in-range chunks; when per-sample sizes are
   * present, copies those of in-range chunks only.
   */
  void writeSampleSizes(ByteArrayOutputStream dest, byte[] payload) {
    dest.write(payload, 0, 8);
    boolean isChunkCount =
      ByteCodec.readNonNegativeInt(payload,
        4) == 0;

    int[] thresh = (int[]) sampleSizes.elementAt(boxIndex);
    int[][] remap = (int[][]) sampleTables.elementAt(boxIndex);
    int total = 0;

    for (int i = 0; i < thresh.length; i++) {
      if (thresh[i] >= rangeStart && thresh[i] < rangeEnd) {
        total += lookupCount(remap, thresh.length, i + 1, null);
      }
    }

    ByteCodec.writeInt(scratch, total, 0);
    dest.write(scratch, 0, 4);

    if (isChunkCount) {
      int offset = 12;
      int seen = 0;

      for (int i = 0; i < thresh.length; i++) {
        int n = lookupCount(remap, thresh.length, i + 1, null);

        if (thresh[i] >= rangeStart && thresh[i] < rangeEnd) {
          for (int j = 0; j < n; j++) {
            dest.write(payload, offset + j * 4, 4);
          }
        }

        // Advances over every chunk's samples, in range or not, so offset stays on the current
        // chunk's first entry.
        offset += n * 4;
      }
    }
  }

  /**
   * Writes the stco body with only in-range offsets, each lowered by sizeDelta so it points at the
   * chunk's place in the rebuilt segment.
   */
  void writeChunkOffsets(ByteArrayOutputStream dest, byte[] payload) {
    dest.write(payload, 0, 4);

    int[] thresh = (int[]) sampleSizes.elementAt(boxIndex);
    int total = 0;

    for (int i = 0; i < thresh.length; i++) {
      if (thresh[i] >= rangeStart && thresh[i] < rangeEnd) {
        total++;
      }
    }

    ByteCodec.writeInt(scratch, total, 0);
    dest.write(scratch, 0, 4);

    for (int i = 0; i < thresh.length; i++) {
      if (thresh[i] >= rangeStart && thresh[i] < rangeEnd) {
        ByteCodec.writeInt(scratch, thresh[i] - sizeDelta, 0);
        dest.write(scratch, 0, 4);
      }
    }
  }

  /**
   * Writes an stsc with one entry per original entry that an in-range chunk used, renumbering
   * first chunks from 1 by the chunks each entry covered, with samples-per-chunk and the third
   * field copied.
   */
  void writeSampleTable(ByteArrayOutputStream dest, byte[] payload) {
    dest.write(payload, 0, 4);

    int[] thresh = (int[]) sampleSizes.elementAt(boxIndex);
    int[][] remap = (int[][]) sampleTables.elementAt(boxIndex);
    int[] hits = new int[remap[0].length];

    int visible = 0;
    int extra = 0;

    for (int i = 0; i < hits.length; i++) {
      hits[i] = 0;
    }

    for (int i = 0; i < thresh.length; i++) {
      if (thresh[i] >= rangeStart && thresh[i] < rangeEnd) {
        lookupCount(remap, thresh.length, i + 1, hits);
      }
    }

    for (int i = 0; i < hits.length; i++) {
      if (hits[i] > 0) visible++;
    }

    // With a single entry, a second copy is written whose first chunk is the last chunk, as
    // computeStscSize allows for.
    if (visible == 1) extra++;

    ByteCodec.writeInt(scratch, visible + extra, 0);
    dest.write(scratch, 0, 4);

    int sampleIdx = 1;

    for (int i = 0; i < hits.length; i++) {
      if (hits[i] > 0) {
        ByteCodec.writeInt(scratch, sampleIdx, 0);
        dest.write(scratch, 0, 4);
        dest.write(payload, 8 + i * 12 + 4, 4);
        dest.write(payload, 8 + i * 12 + 8, 4);
        sampleIdx += hits[i];

        if (extra == 1) {
          ByteCodec.writeInt(
            scratch, --sampleIdx, 0);
          dest.write(scratch, 0, 4);
          dest.write(payload, 8 + i * 12 + 4, 4);
          dest.write(payload, 8 + i * 12 + 8, 4);
        }
      }
    }
  }

  /**
   * Converts a range of content bytes to absolute positions. Unless the range runs to the end,
   * rangeEnd is pulled back to the largest chunk offset, across all tracks, not past it, with
   * startOffset as the floor; with offsets 1000, 1800 and 2600 and an end of 2500, rangeEnd
   * becomes 1800, so the chunk there falls into the next segment.
   */
  private void setRange(int low, int high) {
    rangeStart = low + startOffset;

    if (high == contentSize) {
      rangeEnd = startOffset + contentSize;
    } else {
      int anchor;
      rangeEnd = high + startOffset;
      anchor = startOffset;

      for (int c = 0; c < sampleSizes.size(); c++) {
        int[] sampleList = (int[]) sampleSizes.elementAt(c);
        for (int s = 0; s < sampleList.length; s++) {
          if (rangeEnd - sampleList[s] <=
              rangeEnd - anchor &&
              rangeEnd - sampleList[s] >= 0) {
            anchor = sampleList[s];
          }
        }
      }

      rangeEnd = anchor;
    }

    // Starts sizeDelta at the data bytes skipped before the range; the sizing pass adds the header
    // shrinkage.
    sizeDelta = rangeStart - startOffset;
  }

  public final void copy() throws IOException, InterruptedException {
    DataInputStream headerStream = StringUtil.toDataInput(source);

    // Locate mdat offset
    while (source.position < totalLength && !closed) {
      Box candidate =
        new Box(this, headerStream,
            totalLength - (int) source.position, 0);
      boxes.addElement(candidate);

      // The mdat must come after mvhd, since a duration is needed to map times to bytes.
      if (Mp4Reader.sameType(
          candidate.type, Mp4Reader.MDAT_TYPE)) {
        if (duration < 0) {
          throw new IOException();
        }

        // Box left the stream at the start of mdat data.
        startOffset = (int) source.position;
        contentSize = candidate.getSize() - 8;
        break;
      }
    }

    // Prepare reader side
    PipeBuffer ringBuffer;
    synchronized (this) {
      if (closed) {
        return;
      }

      // Publishing the buffer and notifying lets streamAt and buildStream proceed.
      ringBuffer = sink.createReader(contentSize, cacheEnabled);
      errorHandler = ringBuffer;
      notifyAll();
    }

    // Stream data
    byte[] buffer = new byte[source.getTransferSize()];
    for (int remaining = contentSize; remaining > 0;) {
      if (closed) return;

      int requested = Math.min(buffer.length, remaining);
      int read = source.read(buffer, 0, requested);

      // A short stream is reported as an EOFException error instead of being thrown.
      if (read <= 0) {
        reportError(new EOFException());
        break;
      }

      remaining -= read;
      if (closed) return;

      int offset = 0;
      while (offset < read) {
        int freeSpace = ringBuffer.freeSpace;

        // When the buffer is full, readers are woken so they can drain it.
        if (freeSpace == 0) {
          synchronized (this) {
            notifyAll();
          }
        }

        // At least one byte per step keeps the loop moving even when freeSpace is zero.
        int chunk = Math.max(1,
            Math.min(read - offset, freeSpace));
        ringBuffer.write(buffer, offset, chunk);
        offset += chunk;
      }

      bytesRead += read;
      boolean reading;

      synchronized (this) {
        notifyAll();
        reading = readWaiting;
      }

      // A waiting reader gets the CPU at once; otherwise the producer pauses 10 ms between blocks.
      if (reading) {
        Thread.yield();
      } else {
        Thread.sleep(10L);
      }
    }

    markStalled();
  }

  public final void prepare() throws IOException {
    long contentLength =
      source.getContentLength();

    // Offsets and sizes are ints, so lengths over Integer.MAX_VALUE are rejected.
    if (contentLength > Integer.MAX_VALUE) {
      throw new IOException("Content length > 2 GiB");
    }

    totalLength = (int) contentLength;
  }

  public final PipeBuffer createErrorHandler() {
    return sink.createReader(0L, false);
  }

  public static byte[][] getContainerTypes() {
    return containerTypes;
  }
}
