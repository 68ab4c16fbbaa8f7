/*
 * Keeps string preferences in memory and persists them in the record store named by storeName, as
 * a single record of UTF-encoded "key=value" entries. put, remove and clear mark the table dirty,
 * and save rewrites the store only when it is dirty. load reads the record back into the table and
 * adds to whatever the table already holds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordPreferences {
    private Hashtable values;
    /**
     * Set by any change and cleared only after a successful save.
     */
    private boolean dirty = false;
    private String storeName;

    public RecordPreferences(String storeName) {
        this.storeName = storeName;
        this.values = new Hashtable();
    }

    public final String get(String key) {
        return (String) this.values.get(key);
    }

    /**
     * Null values are ignored, so save never finds a null value to write.
     */
    public final void put(String key, String value) {
        if (value != null) {
            this.values.put(key, value);
            this.dirty = true;
        }
    }

    public final void remove(String key) {
        this.values.remove(key);
        this.dirty = true;
    }

    public final boolean containsKey(String key) {
        return this.values.containsKey(key);
    }

    public final Enumeration elements() {
        return this.values.elements();
    }

    public final int size() {
        return this.values.size();
    }

    public final void clear() {
        this.values.clear();
        this.dirty = true;
    }

    /**
     * Reads record 1, creating the store if it is missing. A new, empty store has no record 1, and
     * that exception is swallowed, leaving the table unchanged. The dirty flag is not touched.
     */
    public final void load() throws RecordStoreException {
        RecordStore recordStore = null;
        DataInputStream dataInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            byte[] record = recordStore.getRecord(1);
            if (record != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // key=value entries are read until the end of the record
                while (true) {
                    // readUTF throws EOFException after the last entry, which is how this loop
                    // ends normally.
                    String entry = dataInputStream.readUTF();
                    // Only the first '=' separates key from value, so a key cannot contain '=' but
                    // a value can: "path=a=b" gives the key "path" and the value "a=b".
                    int separator = entry.indexOf('=');
                    String key = entry.substring(0, separator);
                    String value = entry.substring(separator + 1);
                    this.values.put(key, value);
                }
            }
        } catch (EOFException e) {
        } catch (IOException e) {
        } catch (InvalidRecordIDException e) {
        } catch (NullPointerException e) {
        } finally {
            FileUtil.closeInput(dataInputStream);
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
    }

    /**
     * Serializes the whole table into one byte array, then deletes and recreates the store, so
     * that the data becomes its first record, id 1, which load reads. A failure to delete is
     * ignored, and an IOException is rethrown as RecordStoreException.
     */
    public final void save() throws RecordStoreException {
        RecordStore recordStore = null;
        DataOutputStream dataOutputStream = null;
        if (this.dirty) {
            synchronized (this) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    Enumeration keys = this.values.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String value = get(key);
                        dataOutputStream.writeUTF(new StringBuffer().append(key).append('=').append(value).toString());
                    }
                    // Closing flushes the stream before the bytes are taken, and setting it to
                    // null keeps the finally block from closing it again.
                    dataOutputStream.close();
                    dataOutputStream = null;
                    byte[] data = byteArrayOutputStream.toByteArray();
                    try {
                        RecordStore.deleteRecordStore(this.storeName);
                    } catch (RecordStoreException e) {
                    }
                    recordStore = RecordStore.openRecordStore(this.storeName, true);
                    recordStore.addRecord(data, 0, data.length);
                    this.dirty = false;
                } catch (IOException e) {
                    throw new RecordStoreException(e.getMessage());
                } catch (NullPointerException e) {
                } finally {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                    FileUtil.closeOutput(dataOutputStream);
                }
            }
        }
    }

}
