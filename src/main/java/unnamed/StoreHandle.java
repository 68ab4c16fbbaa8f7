/*
 * Abstract record-store handle whose static methods select the backend by type. Type 1 uses
 * RecordStore2 and RecordStoreWrapper2, addressed by path plus name and given a maximum block
 * size. Any other type uses the platform RecordStore and RecordStoreWrapper by name alone,
 * ignoring path. Subclasses supply reading, writing, enumeration and open and close. setListeners,
 * flush, setSynced, onBeforeClose and onStoreReady do nothing unless overridden.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as a wrapper around {@link RecordStore} and {@link RecordStore2}
 *
 */
public abstract class StoreHandle
{
	/**
	 * Delete with the same type used to open, since the two backends name stores differently.
	 */
	public static void deleteStore(String path, String name, int type)
		throws RecordStoreException
	{
		if(type == 1)
		{
			RecordStore2.deleteStore(path + name);
		}
		else
		{
			RecordStore.deleteRecordStore(name);
		}
	}

	/**
	 * maxBlockSize matters only for type 1.
	 */
	public static StoreHandle openStore(String path,
		String name, boolean create, int maxBlockSize, int type)
		throws RecordStoreException
	{
		StoreHandle storeHandle;
		if(type == 1)
		{
			storeHandle=new RecordStoreWrapper2(
				path+name,
				create,
				maxBlockSize);
		}
		else
		{
			storeHandle=new RecordStoreWrapper(name,create);
		}

		return storeHandle;
	}

	public abstract int read(byte [] buf, int offset, int length)
		throws RecordStoreException;

	public abstract void open() throws RecordStoreException;

	public abstract void close() throws RecordStoreException;

	public abstract void truncate(int size) throws RecordStoreException;

	public void setListeners(Vector listeners) throws RecordStoreException
	{
	}

	public abstract RecordEnumerator enumerate(RecordFilter filter,
		Object userData, boolean keepUpdated) throws RecordStoreException;

	public void flush() throws IOException
	{
	}

	public abstract String getName();

	public abstract int getNumRecords() throws RecordStoreException;

	public abstract byte [] getRecord(int index)
		throws RecordStoreException;

	public abstract long getLastModified();

	public void setSynced(boolean synced)
	{
	}

	public abstract void writeRecord(int index, byte [] buf, int offset, int length)
		throws RecordStoreException;

	public void onBeforeClose()
	{
	}

	public void onStoreReady() throws RecordStoreException
	{
	}
}
