/*
 * Base for record stores over the MIDP RecordStore API: the static methods choose between
 * DualRecordStore and RecordStoreWrapper, subclasses implement record reads, writes, listing,
 * enumeration and compaction, and the hooks at the end do nothing unless a subclass overrides
 * them.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class RmsStore {
	/**
	 * Type 1 deletes the combined name store + label through DualRecordStore; any other type
	 * deletes the platform store named by label alone.
	 */
	public static void deleteStore( String store, String label, int type )
			throws RecordStoreException {
		if( type == 1 ) {
			DualRecordStore.deleteRecordStore( store + label );
		} else {
			RecordStore.deleteRecordStore( label );
		}
	}

	/**
	 * The choice depends on auth, not type: auth 1 builds a DualRecordStore from all four values,
	 * otherwise RecordStoreWrapper gets only label and flag, and store and type go unused.
	 */
	public static RmsStore open( String store, String label, boolean flag,
			int type, int auth )
			throws RecordStoreException {
		if( auth == 1 ) {
			return new DualRecordStore( store, label, flag, type );
		} else {
			return new RecordStoreWrapper( label, flag );
		}
	}

	public abstract void closeRecordStore() throws RecordStoreException;

	public abstract int addRecord( byte[] buf, int ofs, int num )
			throws RecordStoreException;

	public abstract void setRecord( int id, byte[] buf, int ofs, int num )
			throws RecordStoreException;

	public abstract byte[] getRecord( int id ) throws RecordStoreException;

	public abstract int getNumRecords() throws RecordStoreException;

	public abstract int[] getRecordIds() throws RecordStoreException;

	public abstract long getLastModified();

	public abstract void compact() throws RecordStoreException;

	public abstract RecordEnumeration2 enumerate( RecordFilter rf,
			Object comparator, boolean flag ) throws RecordStoreException;

	public void setAutoSave( boolean flag ) {
	}

	public void onOpened() {
	}

	public void afterWrite() throws RecordStoreException {
	}

	public void beforeWrite() {
	}

	public void flush() throws IOException {
	}

	public void prefetch( Vector cmp ) throws RecordStoreException {
	}

	public void validate() throws RecordStoreException {
	}
}
