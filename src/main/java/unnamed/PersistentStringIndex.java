/*
 * Maps strings to short ids and persists the map in a record store named with a "Pre" suffix. Ids
 * come from a counter that starts at 1 and is handed out by idFor; keyFor looks an id back up.
 * load replays the stored records into the in-memory table, and save writes the table only when
 * idFor has added a key since the last successful save. Calling load before any idFor keeps new
 * ids from clashing with stored ones.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public final class PersistentStringIndex {
	private String storeName;
	private int storeMode;
	private Hashtable entries;
	private short nextId;
	private boolean dirty;
	
	{
		entries = new Hashtable();
		nextId = ((short) 1);
	}
	
	public PersistentStringIndex(String name, int mode) {
		super();
		storeName = name + "Pre";
		// Mode 0 maps to store mode 1, and every other mode maps to 0.
		switch (mode) {
			case 0: {
				storeMode = 1;
				break;
			}
			default: {
				storeMode = 0;
				break;
			}
		}
	}
	
	/**
	 * Empties the table and deletes the store, but leaves nextId and dirty as they are, so ids
	 * keep counting from their last value.
	 */
	public final void clear() {
		String root = StorageLocator.getDbRoot();
		entries.clear();
		try {
			RmsStore.deleteStore(root, storeName, storeMode);
		}
		catch (RecordStoreException ignored) {
		}
	}
	
	private RmsStore openStore() {
		String root = StorageLocator.getDbRoot();
		try {
			return RmsStore.open(root, storeName, true, 300, storeMode);
		}
		catch (RecordStoreException ignored) {
			// Any failure to open the store becomes ErrorCodeException 60000.
			throw new ErrorCodeException(60000);
		}
	}
	
	public final void load() {
		RmsStore store = openStore();
		try {
			// Each record holds a short nextId, a short count, then count pairs of string and
			// short id. Every record read overwrites nextId and adds its pairs, so the values from
			// the last record read win.
			RecordEnumeration2 records = store.enumerate(null, null, false);
			while (true) {
				if (!records.hasNextElement()) {
					break;
				}
				// A read error stops the loop silently, keeping the entries read so far, and the
				// store is still closed in finally.
				byte[] record = store.getRecord(records.nextRecordId());
				ByteStream stream = new ByteStream(record);
				nextId = stream.readShort();
				int count = stream.readShort();
				int index;
				for (index = 0; index < count; ++index) {
					entries.put(stream.readString(), new Short(stream.readShort()));
				}
			}
		}
		catch (RecordStoreException ignored) {
		}
		catch (IOException ignored) {
		}
		finally {
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreException ignored) {
			}
		}
	}
	
	public final void save() {
		if (!dirty) {
			return;
		}
		RmsStore store = openStore();
		try {
			store.compact();
			// The whole table goes into one new record appended with addRecord.
			ByteStream stream = new ByteStream();
			stream.writeShort(nextId);
			stream.writeShort(entries.size());
			Enumeration keys = entries.keys();
			while (keys.hasMoreElements()) {
				String key = ((String) keys.nextElement());
				Short id = ((Short) entries.get(key));
				try {
					stream.writeString(key);
					stream.writeShort(id.shortValue());
				}
				catch (UnsupportedEncodingException ignored) {
				}
			}
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
			// dirty is cleared only after the record is added, so a failed save stays pending for
			// the next call.
			dirty = false;
		}
		catch (RecordStoreException ignored) {
		}
		finally {
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreException closeError) {
				closeError.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the existing id, or assigns nextId and marks the table dirty. nextId is a short, so
	 * incrementing past 32767 wraps to -32768.
	 */
	public final short idFor(String key) {
		Short id;
		if ((id = ((Short) entries.get(key))) == null) {
			id = new Short(nextId);
			entries.put(key, id);
			dirty = true;
			++nextId;
		}
		return id.shortValue();
	}
	
	/**
	 * Does a linear scan over every key and returns null when no entry holds the id.
	 */
	public final String keyFor(short id) {
		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Short value;
			if ((value = ((Short) entries.get(key))).shortValue() != id) {
				continue;
			}
			return key;
		}
		return null;
	}
}
