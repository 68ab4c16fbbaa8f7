/*
 * Persistent cache entry for one resource URL, holding timestamps, version, encoding, a
 * never-expire flag and a priority. toBytes writes tagged fields 0 to 6, with the URL in its
 * index-encoded form, and fromBytes reads them back but leaves the URL encoded until
 * getResourceUrl decodes it through the active TieredCache store. Field 2 exposes the URL and
 * field 3 orders entries by priority for StorableRecord's search and sort.
 */
package unnamed;

import java.io.IOException;

public final class CachedResource extends StorableRecord
{
    /**
     * Tried in this order: the URL is split at its last '?' if it has one, otherwise at its last
     * '/'.
     */
    private static final char[] escapeChars = {'?', '/'};

    private String resourceUrl;
    public long createdAt = System.currentTimeMillis();
    public long expiry;
    public int version = 1;
    public int encoding;
    public boolean neverExpire;
    private long lastAccess;
    public int priority;
    public byte[] data;
    /**
     * True while resourceUrl holds the encoded form; escapeKey and fromBytes set it and
     * unescapeKey clears it, so each conversion runs only once per switch.
     */
    private boolean escaped;

    public CachedResource() {
    }

    public CachedResource(String resourceUrl, long expiry, int encoding, boolean neverExpire) {
        this.resourceUrl = resourceUrl;
        this.expiry = expiry;
        this.encoding = encoding;
        this.neverExpire = neverExpire;
    }

    private void escapeKey() {
        if (this.escaped) return;

        this.escaped = true;
        resourceUrl = encodeWithSeparators(resourceUrl, TieredCache.getActiveStore(), escapeChars);
    }

    private void unescapeKey() {
        if (!this.escaped) return;

        this.escaped = false;
        resourceUrl = StorableRecord.decodeString(resourceUrl, TieredCache.getActiveStore());
    }

    /**
     * The data array reference is shared with the copy, not cloned. The escaped state is carried
     * over, so the copy's URL is in the same form as this one's.
     */
    public final Object copy() {
        CachedResource handle = new CachedResource(resourceUrl, expiry, encoding, neverExpire);
        handle.escaped = this.escaped;
        handle.recordId = this.recordId;
        handle.createdAt = this.createdAt;
        handle.version = this.version;
        handle.lastAccess = this.lastAccess;
        handle.priority = this.priority;
        handle.data = data;
        return handle;
    }

    public final String getResourceUrl() {
        unescapeKey();
        return resourceUrl;
    }

    /**
     * Encodes the URL in place, so the object keeps the encoded form until getResourceUrl is next
     * called. Priority and data are not written. An IOException becomes error code 60006.
     */
    public final byte[] toBytes() {
        SerializerStream rs = new TaggedRecordFile();
        try {
            escapeKey();
            rs.writeString(0, resourceUrl);
            rs.writeLongAt(1, this.createdAt);
            rs.writeLongAt(2, this.expiry);
            rs.writeIntAt(3, this.version);
            rs.writeLongAt(4, this.lastAccess);
            rs.writeIntAt(5, this.encoding);

            // Only the value 4 is used: neverExpire true writes 4 and false writes 0.
            int flags = 0;
            if (this.neverExpire) {
                flags = 4;
            }

            rs.writeIntAt(6, flags);
        }
        catch (IOException e) {
            throw new ErrorCodeException(60006);
        }

        return rs.toByteArray();
    }

    public final StorableRecord createEmpty() {
        return new CachedResource();
    }

    public final void fromBytes(byte[] bytes, int recordId) {
        this.recordId = recordId;
        try {
            SerializerStream rs = SerializerStream.decode(bytes);
            this.resourceUrl = rs.readString(0, "");
            // The stored URL is taken to be in the form toBytes wrote, so it is marked escaped and
            // decoded only when read.
            this.escaped = true;
            this.createdAt = rs.writeLong(1, 0L);
            this.expiry = rs.writeLong(2, 0L);
            this.version = rs.writeInt(3, 0);
            this.lastAccess = rs.writeLong(4, 0L);
            this.encoding = rs.writeInt(5, 0);

            int flags = rs.writeInt(6, 0);
            this.neverExpire = (flags & 4) != 0;
        }
        catch (IOException e) {
            throw new ErrorCodeException(60005);
        }
    }

    public final Object getField(int index) {
        switch (index) {
            case 2:
                return this.getResourceUrl();
        }
        return super.getField(index);
    }

    public final int fieldHash(int index) {
        switch (index) {
            case 2:
                return this.getResourceUrl().hashCode();
            default:
                return super.fieldHash(index);
        }
    }

    public final void touch() {
        this.lastAccess = System.currentTimeMillis();
    }

    /**
     * Field 3 orders by priority, so 5 against 2 gives 1. Any other field uses the base
     * comparison.
     */
    public final int compareField(StorableRecord other, int field) {
        switch (field) {
            case 3:
                int otherPriority = ((CachedResource) other).priority;
                if (this.priority > otherPriority) {
                    return 1;
                }
                if (this.priority == otherPriority) {
                    return 0;
                }
                return -1;
        }
        return super.compareField(other, field);
    }
}
