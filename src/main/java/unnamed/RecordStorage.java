/*
 * Keeps string key/value settings in a Hashtable and persists them to a named MIDP record store as
 * a single record. load reads record 1 as a run of modified-UTF-8 strings of the form key=value
 * until the data ends. save rewrites the whole store, but only when a put has set dirty since the
 * last save. Since load splits at the first '=', keys must not contain '=', while values may.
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

public final class RecordStorage {

    private String storeName;
    /**
     * Maps String keys to String values; in this class only put and load add entries, and nothing
     * removes them.
     */
    private Hashtable values;
    /**
     * Set by each non-null put and cleared at the end of save, so a save with nothing changed
     * writes nothing.
     */
    private boolean dirty = false;

    public RecordStorage(String storeName) {
        this.storeName = storeName;
        this.values = new Hashtable();
    }

    public final String get(String key) {
        return (String)values.get(key);
    }

    public final void put(String key, String val) {
        // handle null values for put
        if (val != null) {
            values.put(key, val);

            dirty = true;
        }
    }

    public final boolean has(String key) {
        return values.containsKey(key);
    }

    public final Enumeration keys() {
        return values.keys();
    }

    /**
     * Merges into the table without clearing it, so stored values overwrite same-named keys while
     * other in-memory entries stay. Opening with true creates an empty store if none exists, and
     * its missing record 1 raises InvalidRecordIDException, which is swallowed. dirty is left
     * untouched.
     */
    public final void load() throws RecordStoreException {
        RecordStore rs = null;
        byte[] data = null;
        DataInputStream in = null;

        try {
            // create or open data store
            rs = RecordStore.openRecordStore(storeName, true);

            // try to read in data
            data = rs.getRecord(1);

            if (data != null) {
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                in = new DataInputStream(bin);

                String rec;

                // read until end of record
                while (true) {
                    // The loop ends only when readUTF runs out of data and throws EOFException,
                    // which the catch below treats as normal completion.
                    rec = in.readUTF();

                    // split key-value
                    int sep = rec.indexOf('=');

                    String key = rec.substring(0, sep);
                    String val = rec.substring(sep + 1);

                    values.put(key, val);
                }
            }
        } catch (EOFException ioe) {
            // ignore this
        } catch (IOException ioe) {
            // ignore
        } catch (InvalidRecordIDException ioe) {
            // ignore
        } finally {
            // cleanup
            if (in != null)
                try {
                    in.close();
                } catch (IOException ioe) {
                    // ignore
                }

            // A RecordStoreException from closing propagates to the caller.
            if (rs != null)
              rs.closeRecordStore();
        }
    }

    /**
     * Writes every entry with writeUTF in Hashtable enumeration order. It then deletes and
     * recreates the store so the data becomes the only record of a fresh store, which gets id 1,
     * the id load reads.
     */
    public final void save() throws RecordStoreException {
        RecordStore dst = null;
        if (dirty) {
            byte[] data = null;
            DataOutputStream out = null;

            // lock to prevent reentrancy
            synchronized (this) {
                try {
                    ByteArrayOutputStream buff = new ByteArrayOutputStream();
                    out = new DataOutputStream(buff);

                    Enumeration keys = values.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        String value = get(key);

                        // write key-value
                        out.writeUTF(key + '=' + value);
                    }

                    // close
                    out.close();
                    // Nulling the reference keeps the IOException handler from closing the stream
                    // a second time.
                    out = null;

                    // read in formatted data
                    data = buff.toByteArray();

                    // Deletion fails when no store exists yet; that failure is ignored.
                    try {
                        // remove record store if exists
                        RecordStore.deleteRecordStore(storeName);
                    } catch (RecordStoreException rse) {
                        // store may not exist yet
                    }

                    // open new record store
                    dst = RecordStore.openRecordStore(storeName, true);

                    // write to data store as single entry
                    dst.addRecord(data, 0, data.length);
                } catch (IOException ioe) {
                    // close data stream
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ioe2) {
                            // ignore
                        }
                    }
                    // The IOException is rethrown as RecordStoreException, which skips the reset
                    // below, so dirty stays set and a later save retries.
                    throw new RecordStoreException(ioe.getMessage());
                } finally {
                    // make sure data store is closed
                    if (dst != null)
                        dst.closeRecordStore();
                }
            }
        }

        // Also reached when nothing was dirty.
        dirty = false;
    }

}
