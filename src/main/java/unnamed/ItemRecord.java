/*
 * Stored record for a named list of ItemData entries that are loaded on demand from the MediaStore
 * held in ObjectCache slot 2. A state of 0 means not loaded, and ensureLoaded then asks the store
 * to load the list. setItems and addItem set state 3, after which getSize counts the local list
 * instead of asking the store. Only the name, flags and timestamp are serialized, as tagged fields
 * 0, 1, 2 and 4.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class ItemRecord extends StoredRecord implements ScrobbleState, PlaylistSource {

	public String key;
	public int state;
	/**
	 * Starts at -1; getCount returns it after ensureLoaded.
	 */
	public int cachedCount;
	private IntObjectMap extras;
	private Vector items;
	public long timestamp;
	public byte flags;

	public final StorableRecord createEmpty() {
		return new ItemRecord();
	}

	public final int getSize() {
		return 3 == state ? (items != null ? items.size() : 0) : getRecordLoader().countAlbumTracks(this);
	}

	public final ItemData getTrack(int index) {
		ensureLoaded();
		return (ItemData) items.elementAt(index);
	}

	public final String getKey() {
		// A null key triggers a load and applyAlbumLinks on the store; key is then returned as it
		// stands and may still be null.
		if (null == key) {
			ensureLoaded();
			getRecordLoader().applyAlbumLinks(this, true, false);
		}
		return key;
	}

	public final int indexOf( ItemData pathObj) {
		if (pathObj == null) {
			return -1;
		} else {
			ensureLoaded();
			for (int i = 0; i < items.size(); ++i) {
				ItemData pathEntry = (ItemData) items.elementAt(i);
				// Uses ItemData.equals and returns the first equal position.
				if ( pathEntry.equals(pathObj)) {
					return i;
				}
			}

			return -1;
		}
	}

	private static MediaStore getRecordLoader() {
		return (MediaStore) ObjectCache.get(2);
	}

	private void ensureLoaded() {
		if (0 == state) {
			final MediaStore holder;
			(holder = getRecordLoader()).loadAlbumTracks(this);
		}
	}

	public final Vector getTrackList() {
		ensureLoaded();
		return items;
	}

	/**
	 * Copies the elements into a new Vector, so later additions or removals on the argument do not
	 * change this record. A null argument clears the list but still marks it as loaded.
	 */
	public final void setItems( Vector items) {
		if (items != null) {
			this.items = new Vector();
			for (int i = 0; i < items.size(); ++i) {
				this.items.addElement(items.elementAt(i));
			}
		} else {
			this.items = null;
		}
		state = 3;
	}

	public final void addItem( ItemData pathEntry) {
		if (items == null) {
			items = new Vector();
		}
		items.addElement(pathEntry);
		state = 3;
	}

	public final ItemData findItemById(int id) {
		ensureLoaded();
		if (items == null) {
			return null;
		} else {
			for (int i = 0; i < items.size(); ++i) {
				ItemData pathEntry;
				if ((pathEntry = (ItemData) items.elementAt(i)).recordId == id) {
					return pathEntry;
				}
			}

			return null;
		}
	}

	public final void fromBytes(byte[] data, int recordId) {
		try {
			SerializerStream dis = SerializerStream.decode(data);
			this.recordId = recordId;
			this.name = dis.readString(0, "");
			int size;
			// Field 1 acts as a marker: a negative value, which toBytes writes as
			// Integer.MIN_VALUE, means flags and timestamp follow in fields 2 and 4.
			if ((size = dis.writeInt(1, 0)) < 0) {
				flags = dis.writeByte(2, (byte) 0);
				timestamp = dis.writeLong(4, 0L);
			}

		} catch (IOException e) {
			// A decode failure surfaces as an unchecked ErrorCodeException 60005, while encoding
			// uses 60006.
			throw new ErrorCodeException(60005);
		}
	}

	public final byte[] toBytes() {
		SerializerStream dos = new TaggedRecordFile();
		try {
			dos.writeString(0, name);
			// Flags and timestamp are written only when the version is above 0 and flags is
			// nonzero. Otherwise field 1 is 0 and fromBytes does not read them.
			if (RecordStoreCache.getVersion() > 0) {
				if (flags != 0) {
					dos.writeIntAt(1, Integer.MIN_VALUE);
					dos.writeByteAt(2, flags);
					dos.writeLongAt(4, timestamp);
				} else {
					dos.writeIntAt(1, 0);
				}
			} else {
				dos.writeIntAt(1, 0);
			}
		} catch (IOException e) {
			throw new ErrorCodeException(60006);
		}

		return dos.toByteArray();
	}

	public final void setFlags(byte flags) {
		this.flags = flags;
	}

	public final byte getFlags() {
		return flags;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final int getCount() {
		ensureLoaded();
		return cachedCount;
	}

	/**
	 * Created on first use.
	 */
	public final IntObjectMap getQueue() {
		if (null == extras) {
			extras = new IntObjectMap();
		}
		return extras;
	}

	public ItemRecord() {
		state = 0;
		cachedCount = -1;
		flags = 0;
	}
}
