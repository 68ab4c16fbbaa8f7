/*
 * Keeps string settings in a Hashtable and stores them all as record 1 of a named MIDP record
 * store. Calls to put and remove set a dirty flag when the content changes. load reads the record
 * only while dirty, which is the starting state, and clears the flag once a record is read. save
 * does nothing unless dirty; otherwise it writes every entry as a "key=value" string into a
 * freshly created store.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SettingsStore {

	private final String storeName;
	private final Hashtable entries;
	// true while the in-memory entries differ from the record store
	private boolean dirty = true;

	public SettingsStore(String name) {
		this.storeName = name;
		this.entries = new Hashtable();
	}

	public final String get(String key) {
		return (String) this.entries.get(key);
	}

	/**
	 * A null value is skipped, since a Hashtable cannot hold null. Once dirty, the flag stays set
	 * even if a later put restores the old value.
	 */
	public final void put(String key, String value) {
		if (value != null) {
			Object old = this.entries.put(key, value);
			if (!this.dirty) {
				this.dirty = !value.equals(old);
			}
		}
	}

	/**
	 * Removing a key that is absent leaves the dirty flag as it was.
	 */
	public final void remove(String key) {
		Object old = this.entries.remove(key);
		this.dirty |= (old != null);
	}

	public final Enumeration elements() {
		return this.entries.elements();
	}

	public final Enumeration keys() {
		return this.entries.keys();
	}

	public final int size() {
		return this.entries.size();
	}

	public static void deleteStore(String name) throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException ignored) {
		}
	}

	public final void load() throws RecordStoreException {
		if (!this.dirty) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(this.storeName, true);
			// On a store that was just created there is no record 1, so this throws
			// InvalidRecordIDException; that is caught below, leaving the entries and the dirty
			// flag unchanged.
			byte[] raw = store.getRecord(1);
			if (raw != null) {
				this.entries.clear();
				final ByteStream stream = new ByteStream(raw);
				// each entry is stored as a "key=value" string
				while (stream.position < stream.count) {
					String line = stream.readString();
					int eq = line.indexOf('=');
					// The split is at the first '=', so "a=b=c" gives key "a" and value "b=c".
					String key = line.substring(0, eq);
					String value = line.substring(eq + 1);
					this.entries.put(key, value);
				}
				this.dirty = false;
			}
		} catch (IOException ignored) {
		} catch (InvalidRecordIDException ignored) {
		} finally {
			if (store != null) {
				store.closeRecordStore();
			}
		}
	}

	public final void save() throws RecordStoreException {
		if (!this.dirty) {
			return;
		}
		synchronized (this) {
			RecordStore store = null;
			try {
				final ByteStream stream = new ByteStream();
				Enumeration keys = this.entries.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String value = this.get(key);
					stream.writeString(key + '=' + value);
				}
				final byte[] raw = stream.toByteArray();
				// the store is recreated so that the data ends up as record 1
				try {
					RecordStore.deleteRecordStore(this.storeName);
				} catch (RecordStoreException ignored) {
				}
				store = RecordStore.openRecordStore(this.storeName, true);
				store.addRecord(raw, 0, raw.length);
			} catch (IOException ignored) {
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		}
		this.dirty = false;
	}
}
