/*
 * Sits in front of a RecordStoreCache and keeps one TrackEntry descriptor per table, indexed by
 * the entry's index. Each entry also carries a small direct-mapped record cache in its parts
 * array, reset to 20 slots by expire. Writes and lookups go to the store and then cache the record
 * in slot recordId modulo the slot count, and removals evict from that cache first. Field index
 * entries in the store are added or removed for every offset in the entry's offsets. A table must
 * be registered with addRecord before the other methods use it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

public final class RecordCache
{
private RecordStoreCache store;
/**
 * Positions without a registered table stay null.
 */
private TrackEntry[] records;

public RecordCache(RecordStoreCache store)
	{
	this.store=store;
	this.records=new TrackEntry[0];
	}

public final void addRecord(TrackEntry entry,final boolean load)
	{
	final int index=entry.index;
	// The array grows to exactly index+1, and existing entries are copied into place.
	if(this.records.length<index+1)
		{
		TrackEntry[] grown=new TrackEntry[index+1];
		for(int i=0;i<this.records.length;++i)
			{
			grown[i]=this.records[i];
			}
		this.records=grown;
		}
	this.records[index]=entry;
	// The entry's record cache is reset before the entry is registered with the store.
	expire(entry);
	this.store.addDescriptor(entry);
	if(load)
		{
		this.loadRecord(index);
		}
	}

/**
 * Removes the record's field index entries, the reverse of what applyValues adds.
 */
public final void pushValues(final int table,final StorableRecord record)
	{
	TrackEntry entry=this.records[table];
	final int[] offsets;
	if((offsets=entry.offsets)==null)
		{
		return;
		}
	for(int i=0;i<offsets.length;++i)
		{
		final int offset=offsets[i];
		final int size=entry.getSize(i);
		final int hash=record.fieldHash(offset);
		final int recordId=record.recordId;
		this.store.removeIndexEntry(size,hash,recordId);
		}
	}

public final void readValues(final int table,final StorableRecord record)
	{
	this.applyValues(this.records[table],record,false);
	}

/**
 * For each field offset, the record's hash of that field is stored in the index under the field
 * size and record id. With flaggedOnly, only fields whose isFirstFlagged is true are indexed.
 */
private void applyValues(final TrackEntry entry,final StorableRecord record,boolean flaggedOnly)
	{
	final int[] offsets;
	if((offsets=entry.offsets)==null)
		{
		return;
		}
	for(int i=0;i<offsets.length;++i)
		{
		final int offset=offsets[i];
		final int size=entry.getSize(i);
		if(flaggedOnly&&!entry.isFirstFlagged(i))
			{
			continue;
			}
		final int hash=record.fieldHash(offset);
		final int recordId=record.recordId;
		this.store.addIndexEntry(size,hash,recordId);
		}
	}

/**
 * Rebuilds flagged index entries for every record already in the table. It returns early if the
 * store is closing, and a missing record throws error 60005.
 */
private void loadRecord(final int table)
	{
	TrackEntry entry=this.records[table];
	final int[] offsets;
	if((offsets=entry.offsets)==null)
		{
		return;
		}
	final int[] ids=this.store.getRecordIds(table);
	StorableRecord owner=entry.owner;
	for(int i=0;i<ids.length;++i)
		{
		if(this.isCancelled())
			{
			return;
			}
		final int id=ids[i];
		StorableRecord record=this.store.getRecord(table,id,owner);
		if(record==null)
			{
			throw new ErrorCodeException(60005);
			}
		this.applyValues(entry,record,true);
		}
	}

public final boolean isCancelled()
	{
	return this.store.isClosing();
	}

/**
 * Empties every cache slot but keeps the slot arrays.
 */
public final void clearCachedEntries()
	{
	for(int i=0;i<this.records.length;++i)
		{
		final TrackEntry entry;
		final StorableRecord[] parts;
		if((entry=this.records[i])==null||(parts=entry.parts)==null)
			{
			continue;
			}
		for(int j=0;j<parts.length;++j)
			{
			parts[j]=null;
			}
		}
	}

/**
 * Cache slots are direct-mapped, so with 20 slots record 45 replaces whatever sits in slot 5. Null
 * records and negative ids are not cached.
 */
private static void cacheEntry(final TrackEntry entry,final StorableRecord record)
	{
	final StorableRecord[] parts=entry.parts;
	if(parts==null||record==null)
		{
		return;
		}
	final int recordId;
	if((recordId=record.recordId)<0)
		{
		return;
		}
	parts[recordId%parts.length]=record;
	}

/**
 * Record 25 also maps to slot 5, so a slot is cleared only when it holds the same id.
 */
private static void evictEntry(final TrackEntry entry,final int recordId)
	{
	final StorableRecord[] parts;
	if((parts=entry.parts)==null||recordId<0)
		{
		return;
		}
	final int slot;
	final StorableRecord cached;
	if((cached=parts[slot=recordId%parts.length])==null)
		{
		return;
		}
	if(cached.recordId==recordId)
		{
		parts[slot]=null;
		}
	}

/**
 * The record returned by the store is indexed and cached, not the argument.
 */
public final StorableRecord putEntry(int table,StorableRecord record)
	{
	record=this.store.addRecord(table,record);
	this.applyValues(this.records[table],record,false);
	cacheEntry(this.records[table],record);
	return record;
	}

/**
 * Index entries are left as they were, and only the store and the cache are updated.
 */
public final void updateEntry(int table,StorableRecord record)
	{
	this.store.updateRecord(table,record);
	cacheEntry(this.records[table],record);
	}

public final void setField(int size,int hash,int recordId)
	{
	this.store.addIndexEntry(size,hash,recordId);
	}

public final void setFieldRaw(int size,int hash,int recordId)
	{
	this.store.removeIndexEntry(size,hash,recordId);
	}

public final void removeEntries(int table,Vector ids) throws RecordStoreException
	{
	// Each id is evicted from the cache before the list is handed to the store.
	for(int i=0;i<ids.size();++i)
		{
		int id=((Integer)ids.elementAt(i)).intValue();
		evictEntry(this.records[table],id);
		}
	this.store.addRecords(table,ids);
	}

public final void removeEntry(int table,int id) throws RecordStoreException
	{
	Vector ids;
	(ids=new Vector()).addElement(new Integer(id));
	this.removeEntries(table,ids);
	}

public final StorableRecord searchEntry(int kind,int table,RecordFilter filter,Object context,StorableRecord template)
	{
	StorableRecord found=this.store.findRecord(kind,table,filter,context,template);
	cacheEntry(this.records[table],found);
	return found;
	}

/**
 * Uses parts without a null check, which holds once addRecord has run. When the table's count fits
 * in the slots and exactly that many slots are filled, for example 3 records in 3 filled slots,
 * the records come from the cache in slot order. Otherwise all records are loaded from the store,
 * each is cached, and the result may be null.
 */
public final Vector getEntries(int table,StorableRecord template)
	{
	StorableRecord[] parts;
	TrackEntry entry=this.records[table];
	parts=entry.parts;
	int count=this.store.getRecordCount(table);
	if(count<=parts.length)
		{
		int cached=0;
		for(int i=0;i<parts.length;++i)
			{
			if(parts[i]!=null)
				{
				++cached;
				}
			}
		// every record is already cached, so serve them without touching the store
		if(cached==count)
			{
			Vector result=new Vector();
			if(cached!=0)
				{
				for(int i=0;i<parts.length;++i)
					{
					if(parts[i]!=null)
						{
						result.addElement(parts[i]);
						}
					}
				}
			return result;
			}
		}
	Vector loaded=this.store.getAllRecords(table,template);
	if(loaded!=null)
		{
		for(int i=0;i<loaded.size();++i)
			{
			cacheEntry(entry,(StorableRecord)loaded.elementAt(i));
			}
		}
	return loaded;
	}

private static StorableRecord findEntry(final TrackEntry entry,final int recordId)
	{
	final StorableRecord[] parts;
	if((parts=entry.parts)==null)
		{
		return null;
		}
	final StorableRecord cached;
	if((cached=parts[recordId%parts.length])!=null&&cached.recordId==recordId)
		{
		return cached;
		}
	return null;
	}

public final StorableRecord getOrLoadEntry(int table,int recordId,StorableRecord template)
	{
	final TrackEntry entry;
	StorableRecord record;
	// A hit requires the mapped slot to hold the same id. On a miss the record is fetched from the
	// store and cached if it is not null.
	if((record=findEntry(entry=this.records[table],recordId))==null)
		{
		record=this.store.getRecord(table,recordId,template);
		cacheEntry(entry,record);
		}
	return record;
	}

/**
 * True when the table's index maps the key to a non-empty Vector.
 */
public final boolean hasEntry(int table,int key)
	{
	Hashtable index=this.store.getIndex(table);
	Vector matches=(Vector)index.get(new Integer(key));
	if(matches==null||matches.size()==0)
		{
		return false;
		}
	return true;
	}

public final Hashtable getTable(int table)
	{
	return this.store.getIndex(table);
	}

public final int countItems(int table)
	{
	Hashtable index;
	index=this.getTable(table);
	return index.size();
	}

public final int getCount(int table)
	{
	return this.store.getRecordCount(table);
	}

public final void pauseStore(int table)
	{
	this.store.clearStore(table);
	}

public final void resumeStore(int table)
	{
	this.store.clearStoreQuietly(table);
	}

public final int[] getIndexes(int table)
	{
	return this.store.getRecordIds(table);
	}

public final void closeStore()
	{
	this.store.flushStores();
	}

/**
 * Collects the index of every registered entry and has the store invalidate those indexes
 * together.
 */
public final void shutdown()
	{
	Vector ids=new Vector();
	for(int i=0;i<this.records.length;++i)
		{
		TrackEntry entry;
		if((entry=this.records[i])!=null)
			{
			ids.addElement(new Integer(entry.index));
			}
		}
	this.store.invalidateIndexes(ids);
	}

/**
 * Unregisters every entry from the store and resets its record cache. The entries stay in the
 * records array.
 */
public final void clear()
	{
	for(int i=0;i<this.records.length;++i)
		{
		TrackEntry entry;
		if((entry=this.records[i])!=null)
			{
			this.store.removeDescriptor(entry);
			expire(entry);
			}
		}
	}

private static void expire(TrackEntry entry)
	{
	entry.allocateParts(20);
	}
}
