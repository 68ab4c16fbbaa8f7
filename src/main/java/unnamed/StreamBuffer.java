package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Buffer shared by the MP4 chunkers. For each chunker id it keeps the media data downloaded but
 * not yet played, and the rewritten header of the chunk being built. A chunk is read as its header
 * followed by media data from the read position; finishRead drops the data of the chunk last
 * opened and wakes the chunkers waiting for room.
 */
public final class StreamBuffer {
    private final Vector listeners;
    private final Hashtable entries;
    private final int capacity;
    private Entry current;

    private static final class Entry {
        byte[] data;
        int count;
        byte[] header;
        int headerLength;
        int readLength;
    }

    public StreamBuffer(int capacity) {
        this.listeners = new Vector();
        this.entries = new Hashtable();
        this.capacity = capacity;
        this.current = null;
    }

    public final synchronized void addListener(IsoChunker chunker) {
        if (!this.listeners.contains(chunker)) {
            this.listeners.addElement(chunker);
        }
    }

    public final synchronized void removeListener(IsoChunker chunker) {
        this.listeners.removeElement(chunker);
    }

    /**
     * Makes room for the media data of one stream: size bytes, starting at offset in the file,
     * but never more than this buffer's capacity.
     */
    public final synchronized void open(long id, int offset, int size) {
        final Entry entry = new Entry();
        entry.data = new byte[size < this.capacity ? size : this.capacity];
        entry.count = 0;
        entry.header = new byte[0];
        entry.headerLength = 0;
        this.entries.put(new Long(id), entry);
    }

    private Entry get(long id) {
        return (Entry)this.entries.get(new Long(id));
    }

    /**
     * Room left for media data.
     */
    public final synchronized int available(long id) {
        final Entry entry = this.get(id);
        return entry != null ? entry.data.length - entry.count : 0;
    }

    /**
     * Appends to the header of the chunk being built.
     */
    public final synchronized void write(long id, byte[] buf, int len, int off) {
        final Entry entry = this.get(id);
        if (entry != null) {
            System.arraycopy(buf, off, entry.header, entry.headerLength, len);
            entry.headerLength += len;
        }
    }

    /**
     * Appends downloaded media data.
     */
    public final synchronized void writeAtEnd(long id, byte[] buf, int len, int off) {
        final Entry entry = this.get(id);
        if (entry != null) {
            System.arraycopy(buf, off, entry.data, entry.count, len);
            entry.count += len;
        }
    }

    /**
     * Starts a new chunk whose media data begins at the given offset, after a header of that size.
     */
    public final synchronized void updateReadOffset(long id, int offset) {
        final Entry entry = this.get(id);
        if (entry != null) {
            entry.header = new byte[offset];
            entry.headerLength = 0;
        }
    }

    /**
     * The chunk of the given length: the header, then the media data that follows it.
     */
    public final synchronized ByteArrayInputStream openStream(long id, int len) {
        final Entry entry = this.get(id);
        if (entry == null) {
            return null;
        }
        final byte[] chunk = new byte[len];
        final int headerLength = entry.header.length < len ? entry.header.length : len;
        System.arraycopy(entry.header, 0, chunk, 0, headerLength);
        int dataLength = len - headerLength;
        if (dataLength > entry.count) {
            dataLength = entry.count;
        }
        System.arraycopy(entry.data, 0, chunk, headerLength, dataLength);
        entry.readLength = dataLength;
        this.current = entry;
        return new ByteArrayInputStream(chunk, 0, headerLength + dataLength);
    }

    /**
     * Drops the media data of the chunk last opened and wakes the chunkers.
     */
    public final void finishRead() {
        final Object[] chunkers;
        synchronized (this) {
            final Entry entry = this.current;
            if (entry != null) {
                System.arraycopy(entry.data, entry.readLength, entry.data, 0, entry.count - entry.readLength);
                entry.count -= entry.readLength;
                entry.readLength = 0;
                this.current = null;
            }
            chunkers = new Object[this.listeners.size()];
            this.listeners.copyInto(chunkers);
        }
        for (int i = 0; i < chunkers.length; ++i) {
            ((IsoChunker)chunkers[i]).notifySource();
        }
    }

    public final synchronized void close(long id) {
        final Entry entry = (Entry)this.entries.remove(new Long(id));
        if (entry != null && entry == this.current) {
            this.current = null;
        }
    }
}
