/*
 * Parses an ISO base media file streamed from a Transfer and serves it as a series of smaller
 * standalone files. Each holds a chunk-aligned slice of mdat with moov tables cut to match. After
 * the transfer completes, a worker thread parses the top-level boxes into BoxNode trees and
 * collects each track's stsc and stco tables in track order. It then copies the mdat body into the
 * shared StreamBuffer under this instance's id. Consumers call writeChunks to emit a slice,
 * getInputStream to read it, and advance to commit it, all relying on offsets and tables from
 * parsing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class IsoChunker implements TransferListener, Runnable {
    private final ListenerList listeners;
    /**
     * Set by advance once the read position reaches the end of mdat; writeChunks then only reports
     * completion.
     */
    private boolean done;
    private Thread thread;
    /**
     * Total stream length from the source. It bounds the top-level parse loop, caps each payload
     * allocation and sets the percentage base.
     */
    private int headerEnd;
    /**
     * Count of mdat bytes the worker has copied into the sink. It is volatile because writeChunks,
     * progress reports and time estimates read it on other threads.
     */
    private volatile int bytesWritten;
    /**
     * Sticky event flags that let addListener replay past events to a listener that joins late.
     */
    private boolean started;
    private boolean ready;
    private boolean closed;
    private boolean finished;
    private Exception error;
    /**
     * Set once by close; every loop in the worker polls it so it can exit.
     */
    private boolean stopped;
    private final Transfer source;
    private boolean progressEnabled;
    private int progressMode;
    private int progressThreshold;
    private int outputLength;
    private byte[] sizeBuffer;
    private byte[] typeBuffer;
    /**
     * Top-level boxes in file order, written in the same order for every slice.
     */
    private Vector topBoxes;
    private Vector trakBoxSizes;
    /**
     * Each entry has two rows parsed from one track's stsc: first chunk numbers and
     * samples-per-chunk values.
     */
    private Vector stscTables;
    /**
     * Each entry holds one track's absolute chunk offsets.
     */
    private Vector stcoTables;
    private int trakIndex;
    /**
     * Stays -1 until mvhd is parsed.
     */
    public long durationUs;
    private int timescale;
    /**
     * Duration of the last slice written, set by rewriteMvhd and added to elapsedUs by advance.
     */
    public long timeOffsetUs;
    private long elapsedUs;
    /**
     * File offsets of the moov and mdat bodies, just past their 8-byte headers. Comparing them
     * tells whether shrinking moov moves the media data.
     */
    private int moovOffset;
    private int mdatSize;
    private int mdatOffset;
    /**
     * Amount subtracted from each written chunk offset: the mdat bytes skipped before the range,
     * plus the header bytes removed when mdat follows moov.
     */
    private int offsetAdjust;
    /**
     * mdat-relative start of the current slice; writePosition is the end of the last slice
     * written.
     */
    private int position;
    private int writePosition;
    /**
     * Absolute file offsets of the slice. A chunk belongs to the slice when its offset lies in
     * [rangeStart, rangeEnd).
     */
    private int rangeStart;
    private int rangeEnd;
    private StreamBuffer sink;
    /**
     * Key for this chunker's area in the StreamBuffer, passed with every sink call.
     */
    private final long instanceId;
    public final Object lock;
    private static long nextId;

    /**
     * Registers with the sink at once. start later hands this object to the source, whose
     * onComplete callback starts the worker.
     */
    public IsoChunker(Object m, Transfer h, StreamBuffer s) {
        this.listeners = new ListenerList();
        this.done = false;
        this.headerEnd = 0;
        this.bytesWritten = 0;
        this.started = false;
        this.ready = false;
        this.closed = false;
        this.finished = false;
        this.error = null;
        this.stopped = false;
        this.progressEnabled = false;
        this.outputLength = 0;
        this.sizeBuffer = new byte[4];
        this.typeBuffer = new byte[4];
        this.topBoxes = null;
        this.trakBoxSizes = null;
        this.stscTables = null;
        this.stcoTables = null;
        this.trakIndex = 0;
        this.durationUs = -1L;
        this.timeOffsetUs = -1L;
        this.elapsedUs = 0L;
        this.moovOffset = 0;
        this.mdatSize = 0;
        this.mdatOffset = 0;
        this.offsetAdjust = 0;
        this.position = 0;
        this.writePosition = 0;
        this.rangeStart = 0;
        this.rangeEnd = 0;
        this.sink = null;

        synchronized(IsoChunker.class) {
            this.instanceId = nextId++;
        }

        this.lock = m;
        this.sink = s;
        this.sink.addListener(this);
        this.source = h;
    }

    public final void start() {
        this.source.start(this);
    }

    public final String getName() {
        return this.source.getName();
    }

    /**
     * Reports once immediately, so a threshold that has already been passed fires at once.
     */
    public final void enableProgress(int mode, int threshold) {
        this.progressEnabled = true;
        this.progressMode = mode;
        this.progressThreshold = threshold;
        this.reportProgress();
    }

    public final void disableProgress() {
        this.progressEnabled = false;
    }

    /**
     * Replays recorded events to the new listener, but only if the list accepted it, so it catches
     * up on state reached before it joined.
     */
    public final void addListener(LoadCallback c) {
        if (this.listeners.add(c)) {
            if (this.closed) {
                c.onResume();
            }

            if (this.started) {
                c.onComplete();
            }

            if (this.finished) {
                c.onBegin();
            }

            if (this.error != null) {
                c.onFailure(this.error);
            }

            if (this.progressEnabled) {
                this.reportProgress();
            }
        }

    }

    public final Object attach(PlayerListener2 h) {
        this.source.handleEvent(h);
        return this.source;
    }

    private void fireFinished() {
        this.finished = true;
        Object[] lst = this.listeners.toArray();

        for(int i = 0; i < lst.length; ++i) {
            LoadCallback c = (LoadCallback)lst[i];
            c.onBegin();
        }

    }

    private void fireStarted() {
        this.started = true;
        Object[] lst = this.listeners.toArray();

        for(int i = 0; i < lst.length; ++i) {
            LoadCallback c = (LoadCallback)lst[i];
            c.onComplete();
        }

    }

    private void fireReady() {
        this.ready = true;
        this.listeners.toArray();
    }

    private void fireProgress(int mode, int percent) {
        Object[] lst = this.listeners.toArray();

        for(int i = 0; i < lst.length; ++i) {
            LoadCallback c = (LoadCallback)lst[i];
            c.onPause();
        }

    }

    private void fireError(Exception ex) {
        this.error = ex;
        Object[] lst = this.listeners.toArray();

        for(int i = 0; i < lst.length; ++i) {
            LoadCallback c = (LoadCallback)lst[i];
            c.onFailure(ex);
        }

    }

    private void fireClosed() {
        this.closed = true;
        Object[] lst = this.listeners.toArray();

        for(int i = 0; i < lst.length; ++i) {
            LoadCallback c = (LoadCallback)lst[i];
            c.onResume();
        }

    }

    public final void close() {
        synchronized(this) {
            if(this.stopped) {
                return;
            }

            this.stopped = true;
        }

        // The worker may be parked in waitForData on the source monitor; waking it lets it see
        // stopped before the join. The join is skipped when the worker closes itself, as it does
        // on end of input and on errors, since a thread cannot wait for itself.
        this.source.cancel();
        if(this.thread != null) {
            if(Thread.currentThread() != this.thread) {
                synchronized(this.source) {
                    this.source.notifyAll();
                }

                try {
                    this.thread.join();
                } catch (InterruptedException e) {
                    ;
                }
            }

            this.thread = null;
        }

        // The sink is released once; after that getInputStream returns null.
        if(this.sink != null) {
            this.sink.close(this.instanceId);
            this.sink.removeListener(this);
            this.sink = null;
        }

    }

    /**
     * Builds the next slice in two passes over the top-level boxes. computeSize fixes every size
     * and the offset adjustment for the range, then writeBox emits the boxes, and trakIndex is
     * reset per box in both passes. With no slice pending, the slice ends at the bytes copied so
     * far. For example, position 0 with 50,000 bytes copied ends at the last chunk start at or
     * before the mdat body offset plus 50,000.
     */
    public final void writeChunks() {
        int bytesRead = this.bytesWritten;
        if(this.done) {
            this.fireFinished();
        } else if(!this.stopped) {
            int i;
            if(this.writePosition == this.position) {
                i = bytesRead;
            } else {
                // advance by 80% of the remaining distance
                i = this.writePosition - this.position;
                int j = i * 80 / 100;
                i = this.position + j;
            }

            this.setRange(this.position, i);
            // i starts at -8 so that adding the mdat box size (body plus 8) leaves only the body
            // length, and totalBytes starts at 8 to count that header instead. For example, a
            // 20,000-byte range with 1,200 bytes of other boxes gives totalBytes 1,208 and
            // outputLength 21,208.
            i = (-8);
            int totalBytes = 8;

            for(int boxIndex = 0; boxIndex < this.topBoxes.size(); ++boxIndex) {
                BoxNode pos = (BoxNode)this.topBoxes.elementAt(boxIndex);
                this.trakIndex = 0;
                int size = pos.computeSize();
                if(pos.boxType.equals("mdat")) {
                    i += size;
                } else {
                    totalBytes += size;
                }
            }

            // Passes the sink the slice length without the mdat body.
            this.sink.updateReadOffset(this.instanceId, totalBytes);
            this.outputLength = totalBytes + i;

            for(int boxIndex = 0; boxIndex < this.topBoxes.size(); ++boxIndex) {
                BoxNode box = (BoxNode)this.topBoxes.elementAt(boxIndex);
                this.trakIndex = 0;
                box.writeBox();
            }

            // The next call starts here after advance. Without advance it keeps 80% of this
            // slice's span instead.
            this.writePosition = this.position + i;
        }

    }

    /**
     * Returns null once close has released the sink. Otherwise it returns outputLength bytes, so
     * it must follow writeChunks.
     */
    public final InputStream getInputStream() {
        ByteArrayInputStream s = null;
        if(this.sink != null) {
            s = this.sink.openStream(this.instanceId, this.outputLength);
        }

        return s;
    }

    /**
     * Commits the slice from writeChunks: the next slice starts at its end, and its duration joins
     * elapsedUs, which rewriteMvhd uses to give the last slice the remaining time.
     */
    public final void advance() {
        this.position = this.writePosition;
        this.elapsedUs += this.timeOffsetUs;
        this.sink.finishRead();
        if(this.position >= this.mdatSize) {
            this.done = true;
            this.fireFinished();
        }

    }

    /**
     * Media time covered by the bytes copied so far, assuming a constant rate. For example,
     * 60,000,000 µs over 6,000,000 mdat bytes with 1,500,000 copied gives 15,000,000 µs. Returns 0
     * until both mvhd and mdat are known.
     */
    public final long getEstimatedTime() {
        long est = 0L;
        if(this.mdatSize > 0 && this.durationUs > 0L) {
            long written = (long)this.bytesWritten;
            long total = (long)this.mdatSize;
            est = this.durationUs * written / total;
        }

        return est;
    }

    /**
     * Only these five types have their bodies parsed as child boxes; every other type is kept as a
     * raw payload.
     */
    private static boolean isContainerBox(String boxName) {
        boolean result = false;
        if(boxName.equals("moov") || boxName.equals("trak") || boxName.equals("mdia") || boxName.equals("minf") || boxName.equals("stbl")) {
            result = true;
        }

        return result;
    }

    /**
     * The sink takes the count before the offset, the reverse of this method's parameters.
     */
    private void writeBytes(byte[] buf, int bufOffset, int byteCount) {
        this.sink.write(this.instanceId, buf, byteCount, bufOffset);
    }

    /**
     * Reads the entry count after the 4-byte version and flags and rejects a count the payload
     * cannot hold; a 32-byte payload holds (32-8)/12 = 2 entries. It keeps the first-chunk and
     * samples-per-chunk fields of each 12-byte entry, and the description index stays in the
     * payload for rewriteStsc.
     */
    private void parseStsc(byte[] box) {
        int entryCount = ByteCodec.readNonNegativeInt(box, 4);
        if(entryCount > (box.length - 8) / 12) {
            throw new IllegalArgumentException("stsc entry count exceeds box size");
        }

        int[][] stsc = new int[2][entryCount];

        for(int i = 0; i < entryCount; ++i) {
            stsc[0][i] = ByteCodec.readNonNegativeInt(box, 8 + i * 12);
            stsc[1][i] = ByteCodec.readNonNegativeInt(box, 8 + i * 12 + 4);
        }

        this.stscTables.addElement(stsc);
    }

    /**
     * Same bounds check, with 4-byte entries. The offsets are absolute file positions, compared
     * later against the range.
     */
    private void parseStco(byte[] box) {
        int entryCount = ByteCodec.readNonNegativeInt(box, 4);
        if(entryCount > (box.length - 8) / 4) {
            throw new IllegalArgumentException("stco entry count exceeds box size");
        }

        int[] stco = new int[entryCount];

        for(int i = 0; i < entryCount; ++i) {
            stco[i] = ByteCodec.readNonNegativeInt(box, 8 + i * 4);
        }

        this.stcoTables.addElement(stco);
    }

    /**
     * Version 0 stores 32-bit times, so the timescale sits at 12 and the duration at 16. Version 1
     * widens the creation and modification times to 64 bits, moving them to 20 and 24. The
     * duration is converted to microseconds with rounding; for example, 90,000 units at timescale
     * 600 give 150,000,000 µs.
     */
    private void parseMvhd(byte[] box) {
        long duration;
        if(box[0] == 0) {
            this.timescale = ByteCodec.readInt(box, 4 * 3);
            duration = ByteCodec.readUnsignedInt(box, 4 * 4);
        } else {
            this.timescale = ByteCodec.readInt(box, 4 * 5);
            duration = ByteCodec.readLong48(box, 4 * 6);
        }

        this.durationUs = (duration * 1000000L + this.timescale / 2) / this.timescale;
    }

    /**
     * The base of 20 bytes covers the header, version and flags, the uniform sample size and the
     * count. A uniform size of zero adds a 4-byte entry for each sample of every in-range chunk;
     * for example, two in-range chunks of 10 samples give 20 + 80 = 100. When mdat follows moov,
     * the bytes removed are credited to offsetAdjust.
     */
    private int computeStszSize(byte[] box) {
        int sampleCount = 8;
        sampleCount += 12;
        int sampleSize = ByteCodec.readNonNegativeInt(box, 4);
        int[] stco = (int[])this.stcoTables.elementAt(this.trakIndex);
        int[][] stsc = (int[][])this.stscTables.elementAt(this.trakIndex);
        if(sampleSize == 0) {
            for(int i = 0; i < stco.length; ++i) {
                if(stco[i] >= this.rangeStart && stco[i] < this.rangeEnd) {
                    sampleCount += findSamplesPerChunk(stsc, stco.length, i + 1, (int[])null) * 4;
                }
            }
        }

        if(this.mdatOffset > this.moovOffset) {
            this.offsetAdjust += box.length + 8 - sampleCount;
        }

        return sampleCount;
    }

    // Looks up the stsc entry covering the given chunk and returns its samples-per-chunk value.
    private static int findSamplesPerChunk(int[][] stsc, int stcoLength, int chunkNumber, int[] counters) {
        int index = 0;
        boolean done = false;
        int stscLength = stsc[0].length;
        // With one stsc entry per chunk, the entry is indexed directly.
        if(stcoLength == stscLength) {
            done = true;
            index = chunkNumber - 1;
        }

        // Scans for the last entry whose first chunk is not past chunkNumber. For example, with
        // first chunks 1, 5 and 9, chunk 6 stops at 9 and steps back to the entry starting at 5.
        while(!done && index < stscLength) {
            if(stsc[0][index] == chunkNumber) {
                done = true;
            } else if(stsc[0][index] > chunkNumber) {
                done = true;
                --index;
            } else {
                ++index;
            }
        }

        if(!done) {
            // chunk lies past the last entry's first chunk, so the last entry applies
            index = stscLength - 1;
        }

        // When given, counters tallies how many looked-up chunks map to each entry.
        if(counters != null) {
            ++counters[index];
        }

        return stsc[1][index];
    }

    /**
     * 16 bytes cover the header, version, flags and count, plus 4 per in-range chunk, so 3 chunks
     * give 28. A null box only counts, which BoxNode uses to detect a track with no chunk in
     * range.
     */
    private int computeStcoSize(byte[] box) {
        int chunkOffsetSize = 8;
        chunkOffsetSize += 8;
        int[] stco = (int[])this.stcoTables.elementAt(this.trakIndex);

        for(int i = 0; i < stco.length; ++i) {
            if(stco[i] >= this.rangeStart && stco[i] < this.rangeEnd) {
                chunkOffsetSize += 4;
            }
        }

        if(box != null && this.mdatOffset > this.moovOffset) {
            int removed = box.length + 8 - chunkOffsetSize;
            this.offsetAdjust += removed;
        }

        return chunkOffsetSize;
    }

    /**
     * Counts the stsc entries that at least one in-range chunk maps to, at 12 bytes each on top of
     * 16.
     */
    private int computeStscSize(byte[] box) {
        int stscSize = 8;
        stscSize += 8;
        int[] stco = (int[])this.stcoTables.elementAt(this.trakIndex);
        int[][] stsc = (int[][])this.stscTables.elementAt(this.trakIndex);
        int[] counters = new int[stsc[0].length];

        int i;
        for(i = 0; i < counters.length; ++i) {
            counters[i] = 0;
        }

        for(i = 0; i < stco.length; ++i) {
            if(stco[i] >= this.rangeStart && stco[i] < this.rangeEnd) {
                findSamplesPerChunk(stsc, stco.length, i + 1, counters);
            }
        }

        for(i = 0; i < counters.length; ++i) {
            if(counters[i] > 0) {
                stscSize += 12;
            }
        }

        // 28 means exactly one entry. rewriteStsc writes that entry twice, so 12 more bytes are
        // reserved to match.
        if(stscSize == 28) {
            stscSize += 12;
        }

        if(this.mdatOffset > this.moovOffset) {
            i = box.length + 8 - stscSize;
            this.offsetAdjust += i;
        }

        return stscSize;
    }

    /**
     * The body is exactly the range plus the 8-byte header, so the range 1,000 to 3,300 gives
     * 2,308.
     */
    private int computeMdatSize() {
        int mdatSize = this.rangeEnd - this.rangeStart + 8;
        return mdatSize;
    }

    /**
     * Only version 0 is rescaled, by the share of mdat bytes in the range; 90,000 units with 2,300
     * of 5,000 bytes give 41,400. Other versions are copied unchanged and leave timeOffsetUs as it
     * was.
     */
    private void rewriteMvhd(byte[] box) {
        if(box[0] != 0) {
            this.writeBytes(box, 0, box.length);
        } else {
            this.writeBytes(box, 0, 16);
            long originalDuration = ByteCodec.readUnsignedInt(box, 16);
            long newDuration = originalDuration * (long)(this.rangeEnd - this.rangeStart) / (long)this.mdatSize;
            byte[] tempDuration = new byte[4];
            ByteCodec.writeInt(tempDuration, (int) newDuration, 0);
            this.writeBytes(tempDuration, 0, tempDuration.length);
            this.writeBytes(box, 20, box.length - 20);
            // A slice ending before the end of mdat gets its own scaled duration in microseconds.
            // The last slice gets whatever part of durationUs is not yet in elapsedUs, so the
            // slices add up to durationUs.
            if(this.rangeEnd < this.mdatOffset + this.mdatSize) {
                this.timeOffsetUs = (newDuration * 1000000L + this.timescale / 2) / this.timescale;
            } else {
                this.timeOffsetUs = this.durationUs - this.elapsedUs;
            }
        }

    }

    /**
     * Version 0 puts the duration after the track id and a reserved field, at 20, and scales it as
     * rewriteMvhd does.
     */
    private void rewriteTkhd(byte[] box) {
        if(box[0] != 0) {
            this.writeBytes(box, 0, box.length);
        } else {
            this.writeBytes(box, 0, 20);
            long originalDuration = ByteCodec.readUnsignedInt(box, 20);
            long newDuration = originalDuration * (long)(this.rangeEnd - this.rangeStart) / (long)this.mdatSize;
            byte[] tempDuration = new byte[4];
            ByteCodec.writeInt(tempDuration, (int) newDuration, 0);
            this.writeBytes(tempDuration, 0, tempDuration.length);
            this.writeBytes(box, 24, box.length - 24);
        }

    }

    /**
     * Uses the same version 0 layout as mvhd, so the duration sits at 16 and is scaled by the
     * range's share of mdat bytes.
     */
    private void rewriteMdhd(byte[] box) {
        if(box[0] != 0) {
            this.writeBytes(box, 0, box.length);
        } else {
            this.writeBytes(box, 0, 16);
            long originalDuration = ByteCodec.readUnsignedInt(box, 16);
            long newDuration = originalDuration * (long)(this.rangeEnd - this.rangeStart) / (long)this.mdatSize;
            byte[] tempDuration = new byte[4];
            ByteCodec.writeInt(tempDuration, (int) newDuration, 0);
            this.writeBytes(tempDuration, 0, tempDuration.length);
            this.writeBytes(box, 20, box.length - 20);
        }

    }

    /**
     * Keeps the version, flags and original entry count. It then writes one sample count, the
     * total samples of all in-range chunks, followed by the sample delta held in bytes 12 to 16.
     */
    private void rewriteStts(byte[] box) {
        byte[] temp = new byte[4];
        this.writeBytes(box, 0, 4);
        this.writeBytes(box, 4, 4);
        int[] stco = (int[])this.stcoTables.elementAt(this.trakIndex);
        int[][] stsc = (int[][])this.stscTables.elementAt(this.trakIndex);
        int outputIndex = 0;

        for(int i = 0; i < stco.length; ++i) {
            if(stco[i] >= this.rangeStart && stco[i] < this.rangeEnd) {
                outputIndex += findSamplesPerChunk(stsc, stco.length, i + 1, (int[])null);
            }
        }

        ByteCodec.writeInt(temp, outputIndex, 0);
        this.writeBytes(temp, 0, 4);
        this.writeBytes(box, 12, 4);
    }

    /**
     * Copies the version, flags and uniform size, then writes the in-range sample count.
     */
    private void rewriteStsz(byte[] box) {
        byte[] temp = new byte[4];
        this.writeBytes(box, 0, 4);
        int sampleSize = ByteCodec.readNonNegativeInt(box, 4);
        this.writeBytes(box, 4, 4);
        int[] stco = (int[])this.stcoTables.elementAt(this.trakIndex);
        int[][] stsc = (int[][])this.stscTables.elementAt(this.trakIndex);
        int outputSize = 0;

        int i;
        for(i = 0; i < stco.length; ++i) {
            if(stco[i] >= this.rangeStart && stco[i] < this.rangeEnd) {
                outputSize += findSamplesPerChunk(stsc, stco.length, i + 1, (int[])null);
            }
        }

        ByteCodec.writeInt(temp, outputSize, 0);
        this.writeBytes(temp, 0, 4);
        // Per-sample sizes start at 12 in the original table. entryOffset walks the table chunk by
        // chunk and steps over every chunk's samples, in range or not, so each kept entry comes
        // from its right place. For example, with chunks of 10 samples, chunk 3 starts at 12 + 80
        // = 92.
        if(sampleSize == 0) {
            int entryOffset = 12;
            for(i = 0; i < stco.length; ++i) {
                int count = findSamplesPerChunk(stsc, stco.length, i + 1, (int[])null);
                if(stco[i] >= this.rangeStart && stco[i] < this.rangeEnd) {
                    for(int j = 0; j < count; ++j) {
                        this.writeBytes(box, entryOffset + j * 4, 4);
                    }
                }

                entryOffset += count * 4;
            }
        }

    }

    /**
     * Writes only the offsets inside the range, each lowered by offsetAdjust. For example, take an
     * mdat body at 1,000 after moov, a range starting at 3,300 and 200 header bytes removed:
     * offsetAdjust is 2,300 + 200, so chunk 3,300 becomes 800, the new body start.
     */
    private void rewriteStco(byte[] box) {
        byte[] temp = new byte[4];
        this.writeBytes(box, 0, 4);
        int[] stco = (int[])this.stcoTables.elementAt(this.trakIndex);
        int entryCount = 0;

        int i;
        for(i = 0; i < stco.length; ++i) {
            if(stco[i] >= this.rangeStart && stco[i] < this.rangeEnd) {
                ++entryCount;
            }
        }

        ByteCodec.writeInt(temp, entryCount, 0);
        this.writeBytes(temp, 0, 4);

        for(i = 0; i < stco.length; ++i) {
            if(stco[i] >= this.rangeStart && stco[i] < this.rangeEnd) {
                ByteCodec.writeInt(temp, stco[i] - this.offsetAdjust, 0);
                this.writeBytes(temp, 0, 4);
            }
        }

    }

    /**
     * Emits one entry for each original entry still in use. First chunks are renumbered from 1 by
     * the number of in-range chunks each entry covered, and each entry's samples-per-chunk and
     * description index are copied.
     */
    private void rewriteStsc(byte[] box) {
        byte[] temp = new byte[4];
        this.writeBytes(box, 0, 4);
        int[] stco = (int[])this.stcoTables.elementAt(this.trakIndex);
        int[][] stsc = (int[][])this.stscTables.elementAt(this.trakIndex);
        int[] samplesPerChunk = new int[stsc[0].length];

        int i;
        for(i = 0; i < samplesPerChunk.length; ++i) {
            samplesPerChunk[i] = 0;
        }

        int entryCount = 0;
        boolean hackLength = false;

        for(i = 0; i < stco.length; ++i) {
            if(stco[i] >= this.rangeStart && stco[i] < this.rangeEnd) {
                findSamplesPerChunk(stsc, stco.length, i + 1, samplesPerChunk);
            }
        }

        for(i = 0; i < samplesPerChunk.length; ++i) {
            if(samplesPerChunk[i] > 0) {
                ++entryCount;
            }
        }

        // a single entry is written twice
        if(entryCount == 1) {
            hackLength = true;
        }

        ByteCodec.writeInt(temp, entryCount + (hackLength ? 1 : 0), 0);
        this.writeBytes(temp, 0, 4);
        int firstChunk = 1;

        for(i = 0; i < samplesPerChunk.length; ++i) {
            if(samplesPerChunk[i] > 0) {
                ByteCodec.writeInt(temp, firstChunk, 0);
                this.writeBytes(temp, 0, 4);
                this.writeBytes(box, 8 + i * 12 + 4, 4);
                this.writeBytes(box, 8 + i * 12 + 8, 4);
                firstChunk += samplesPerChunk[i];
                // For example, three chunks under one entry give first chunks 1 and 3 for the two
                // copies.
                if(hackLength) {
                    --firstChunk;
                    ByteCodec.writeInt(temp, firstChunk, 0);
                    this.writeBytes(temp, 0, 4);
                    this.writeBytes(box, 8 + i * 12 + 4, 4);
                    this.writeBytes(box, 8 + i * 12 + 8, 4);
                }
            }
        }

    }

    /**
     * Reads the body of a box whose 8-byte header has been consumed and returns its size. A
     * container reads child headers until 8 plus the children's sizes reaches the declared size; a
     * declared size of 0 reads no children. Leaves other than mdat get their payload read, refused
     * if negative or longer than the stream, while mdat's body is left in the source.
     */
    private int parseBox(BoxNode box) {
        int boxBegin = box.refreshSize();
        int boxEnd = 0;

        try {
            if(isContainerBox(box.boxType)) {
                while(boxBegin > boxEnd) {
                    this.source.read(this.sizeBuffer, 0, 4);
                    this.source.read(this.typeBuffer, 0, 4);
                    BoxNode child = new BoxNode(this, this.typeBuffer, ByteCodec.readNonNegativeInt(this.sizeBuffer, 0));
                    this.parseBox(child);
                    box.addChild(child);
                    boxEnd = box.refreshSize();
                }
            } else {
                byte[] payload = null;
                if(!box.boxType.equals("mdat")) {
                    int payloadLength = box.refreshSize() - 8;
                    if(payloadLength < 0 || payloadLength > this.headerEnd) {
                        throw new IllegalArgumentException("box size exceeds stream length");
                    }

                    payload = new byte[payloadLength];
                    this.source.read(payload, 0, payload.length);
                    box.payload = payload;
                }

                if(box.boxType.equals("stsc")) {
                    this.parseStsc(payload);
                } else if(box.boxType.equals("stco")) {
                    this.parseStco(payload);
                } else if(box.boxType.equals("mvhd")) {
                    this.parseMvhd(payload);
                }
            }

            // Records the parsed trak size, which computeSize credits when the track is dropped.
            if(box.boxType.equals("trak")) {
                this.trakBoxSizes.addElement(new Integer(box.refreshSize()));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return box.refreshSize();
    }

    /**
     * Turns mdat-relative positions into absolute offsets. Unless the slice reaches the end of
     * mdat, its end moves back to the nearest chunk start across all tracks, or to the mdat start
     * if none qualifies. For example, with the body at 1,000 and chunks at 1,000, 2,200, 3,300 and
     * 4,100, newPosition 2,500 gives 3,500, which snaps to 3,300.
     */
    private void setRange(int position, int newPosition) {
        this.rangeStart = position + this.mdatOffset;
        if(newPosition == this.mdatSize) {
            this.rangeEnd = this.mdatOffset + this.mdatSize;
        } else {
            this.rangeEnd = newPosition + this.mdatOffset;
            // snap the end to the closest chunk offset not beyond it
            int nearestChunk = this.mdatOffset;

            for(int i = 0; i < this.stcoTables.size(); ++i) {
                int[] stco = (int[])this.stcoTables.elementAt(i);

                for(int j = 0; j < stco.length; ++j) {
                    if(this.rangeEnd - stco[j] <= this.rangeEnd - nearestChunk && this.rangeEnd - stco[j] >= 0) {
                        nearestChunk = stco[j];
                    }
                }
            }

            this.rangeEnd = nearestChunk;
        }

        // Starts the adjustment at the mdat bytes skipped; the table sizers add header savings to
        // it later.
        this.offsetAdjust = this.rangeStart - this.mdatOffset;
    }

    /**
     * Top-level boxes are parsed until the offset reaches the stream length, and moov and mdat
     * record where their bodies begin. The mdat body is then copied from the source into the sink
     * in pieces no larger than the source's available count, until mdatSize bytes are in.
     */
    public final void run() {
        try {
            int offset = 0;
            this.topBoxes = new Vector();
            this.stscTables = new Vector();
            this.stcoTables = new Vector();
            this.trakBoxSizes = new Vector();

            while(offset < this.headerEnd && !this.stopped) {
                this.source.read(this.sizeBuffer, 0, 4);
                this.source.read(this.typeBuffer, 0, 4);
                BoxNode box = new BoxNode(this, this.typeBuffer, ByteCodec.readNonNegativeInt(this.sizeBuffer, 0));
                if(box.boxType.equals("moov")) {
                    this.moovOffset = offset + 8;
                }

                if(box.boxType.equals("mdat")) {
                    this.mdatOffset = offset + 8;
                    this.mdatSize = box.refreshSize() - 8;
                }

                offset += this.parseBox(box);
                this.topBoxes.addElement(box);
            }

            if(!this.stopped) {
                this.sink.open(this.instanceId, this.mdatOffset, this.mdatSize);
                this.fireReady();
            }

            byte[] buffer = new byte[this.source.getAvailable()];
            int remaining = this.mdatSize;

            while(remaining > 0 && !this.stopped) {
                int length;
                if(remaining > buffer.length) {
                    length = buffer.length;
                } else {
                    length = remaining;
                }

                // Blocks until the sink reports at least length, or until close is called, which
                // is why stopped is checked again right after.
                if(this.sink.available(this.instanceId) < length) {
                    this.waitForData(length);
                }

                if(this.stopped) {
                    break;
                }

                int bytesRead = this.source.read(buffer, 0, length);
                // End of input before mdatSize bytes closes the chunker without reporting an
                // error.
                if(bytesRead <= 0) {
                    this.close();
                    break;
                }

                remaining -= bytesRead;
                if(this.stopped) {
                    break;
                }

                this.sink.writeAtEnd(this.instanceId, buffer, bytesRead, 0);
                this.bytesWritten += bytesRead;
                if(this.progressEnabled) {
                    Thread.yield();
                } else {
                    Thread.sleep(10L);
                }

                if(this.stopped) {
                    break;
                }

                if(this.progressEnabled) {
                    this.reportProgress();
                }
            }

            // Listeners learn of completion only when the chunker was not closed.
            if(!this.stopped) {
                this.fireStarted();
            }
        } catch (Exception e) {
            // stopped is read before close sets it, so failures after a requested close are not
            // reported.
            boolean wasStopped = this.stopped;
            this.close();
            if(!wasStopped) {
                this.fireError(e);
            }
        }

    }

    /**
     * Mode 1 reports the percentage of bytes from the mdat start to the stream end. Mode 0 reports
     * seconds of media; for example, 60,000,000 µs over 6,000,000 bytes with 1,500,000 copied
     * gives 15. Either mode fires only at or past the threshold.
     */
    private void reportProgress() {
        int bytesRead = this.bytesWritten;
        if(this.progressMode == 1) {
            int percent = (int)(bytesRead * 100L / (this.headerEnd - this.mdatOffset));
            if(percent >= this.progressThreshold) {
                this.fireProgress(this.progressMode, percent);
            }
        } else if(this.progressMode == 0 && this.mdatSize > 0 && this.durationUs > 0L) {
            int seconds = (int)(this.durationUs * (long)bytesRead / (this.mdatSize * 1000000L));
            if(seconds >= this.progressThreshold) {
                this.fireProgress(this.progressMode, seconds);
            }
        }

    }

    /**
     * Fixes the stream length and starts the worker under this object's lock, so a concurrent
     * close either prevents the start or sees the thread set.
     */
    public final void onComplete() {
        synchronized(this) {
            if(this.stopped) {
                return;
            }

            this.headerEnd = this.source.getLength();

            try {
                this.thread = new Thread(this, "ISOChunkerThread");
                this.thread.start();
            } catch (IllegalThreadStateException ex) {
                ;
            }
        }

    }

    /**
     * Closes first so the worker stops, then reports the error.
     */
    public final void onError(Exception ex) {
        this.close();
        this.fireError(ex);
    }

    /**
     * Notifies listeners through fireClosed, then waits on the source monitor and rechecks the
     * sink after each wake. In this class, notifySource and close are the calls that wake it.
     */
    private void waitForData(int byteCount) {
        this.fireClosed();

        int available;
        synchronized(this.source) {
            for(available = this.sink.available(this.instanceId); available < byteCount; available = this.sink.available(this.instanceId)) {
                if(this.stopped) {
                    break;
                }

                try {
                    this.source.wait();
                } catch (InterruptedException e) {
                    ;
                }
            }
        }

    }

    /**
     * Wakes a worker blocked in waitForData so it rechecks the sink.
     */
    public final void notifySource() {
        synchronized(this.source) {
            try {
                this.source.notifyAll();
            } catch (Exception e) {

            }

        }
    }

    static {
        // Instance ids start at 1.
        nextId = 1L;
    }

    /**
     * These static forwarders give BoxNode access to this chunker's private sizing, offsets, track
     * index and write routines.
     */
    public static int stcoSizeOf(IsoChunker chunker, byte[] box) {
        return chunker.computeStcoSize(box);
    }

    public static int stscSizeOf(IsoChunker chunker, byte[] box) {
        return chunker.computeStscSize(box);
    }

    public static int stszSizeOf(IsoChunker chunker, byte[] box) {
        return chunker.computeStszSize(box);
    }

    public static int mdatSizeOf(IsoChunker chunker, byte[] box) {
        return chunker.computeMdatSize();
    }

    public static int mdatOffsetOf(IsoChunker chunker) {
        return chunker.mdatOffset;
    }

    public static int moovOffsetOf(IsoChunker chunker) {
        return chunker.moovOffset;
    }

    public static int addOffsetAdjust(IsoChunker chunker, int amount) {
        return chunker.offsetAdjust += amount;
    }

    public static int trakIndexOf(IsoChunker chunker) {
        return chunker.trakIndex;
    }

    public static Vector trakBoxSizesOf(IsoChunker chunker) {
        return chunker.trakBoxSizes;
    }

    public static int advanceTrakIndex(IsoChunker chunker, int amount) {
        return chunker.trakIndex += amount;
    }

    public static void writeBytesOf(IsoChunker chunker, byte[] buf, int bufOffset, int byteCount) {
        chunker.writeBytes(buf, bufOffset, byteCount);
    }

    public static void rewriteStcoOf(IsoChunker chunker, byte[] box) {
        chunker.rewriteStco(box);
    }

    public static void rewriteSttsOf(IsoChunker chunker, byte[] box) {
        chunker.rewriteStts(box);
    }

    public static void rewriteStszOf(IsoChunker chunker, byte[] box) {
        chunker.rewriteStsz(box);
    }

    public static void rewriteStscOf(IsoChunker chunker, byte[] box) {
        chunker.rewriteStsc(box);
    }

    public static void rewriteMvhdOf(IsoChunker chunker, byte[] box) {
        chunker.rewriteMvhd(box);
    }

    public static void rewriteTkhdOf(IsoChunker chunker, byte[] box) {
        chunker.rewriteTkhd(box);
    }

    public static void rewriteMdhdOf(IsoChunker chunker, byte[] box) {
        chunker.rewriteMdhd(box);
    }
}
