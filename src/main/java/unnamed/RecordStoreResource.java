/*
 * Persists a ResourceStore's String records in one RMS record store named after the resource name
 * and type, and reloads them when the stored copy is newer. store() uses getBytes to serialize the
 * String records into a binary image made of a header, a sorted entry index and UTF-8 data. It
 * writes that image, prefixed with its length, as the store's only record. The version-checking
 * constructor reads the record back through load and throws AppException2 unless the cached
 * version is higher than the requested one. The stream constructor loads the same image from an
 * external source.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreResource extends ResourceStore {
   
    private final String resourceName;
    private final String resourceType;
    
    public RecordStoreResource(String resourceName, String resourceType, String version) {
        this.resourceName = resourceName;
        this.resourceType = resourceType;
        checkVersion(version);
    }
    
    /**
     * Reads exactly length bytes into memory before calling load; readFully throws EOFException if
     * the source ends early.
     */
    public RecordStoreResource(String name, String type, InputStream source, long length) throws IOException {
        resourceName = name;
        resourceType = type;
        
        byte[] bytes = new byte[(int) length];
        DataInputStream din = StringUtil.toDataInput(source);
        din.readFully(bytes);
        load(new ByteArrayInputStream(bytes));
    }
    
    private static String buildRecordStoreName(String resourceName, String resourceType) {
        StringBuffer buffer = new StringBuffer();
        
        // For example, name "menu" and type "xml" give "menu_rsc_xml".
        buffer.append(resourceName).append("_rsc_").append(resourceType);
        
        return buffer.toString();
    }
    
    /**
     * Builds a fixed 8-byte header: the 4-byte magic, followed by the size in bytes of the entry
     * index that comes after it.
     */
    private static byte[] buildHeader(int dataSize) {
        ByteStream bs = new ByteStream(); 
        
        bs.write(new byte[] {(byte) 0xEE, 'M', 'I', 0x10}); //magic
        bs.writeInt(dataSize);
        
        return bs.toByteArray();
    }
    
    /**
     * Each entry is 8 bytes: first the resource id, or 0x80000000 for the terminating entry, then
     * the data offset, which shares its word with the 0x01000000 flag in the top byte.
     */
    private static byte[] buildEntryHeader(int offset, int resourceId, boolean end) {
        ByteStream bs = new ByteStream();
        
        if (end) {
            bs.writeInt(0x80000000);
        } else {
            bs.writeInt(resourceId);
        }
        
        bs.writeInt(0x01000000 | offset);
        return bs.toByteArray();
    }

    private byte[] getBytes() {
        Vector resourceIds = new Vector();
        
        Enumeration keys = getRecordIds();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            // Only String values are written, so only their ids are counted in the index.
            if (getRecord(key, false) instanceof String) {
                resourceIds.addElement(key);
            }
        }
        
        // Sorting by id keeps the index in ascending order, whatever order getRecordIds returns.
        HeapSorter.sort(resourceIds, IntegerComparator.INSTANCE);
        
        ByteStream data = new ByteStream();
        ByteStream entryIndex = new ByteStream();
        
        int numResources = resourceIds.size();
        // Offsets are absolute within the image: 8 header bytes plus 8 per entry, counting the
        // terminator. With 2 resources, the first string starts at 3*8+8 = 32.
        int offset = ((numResources + 1) * 8) + 8;
        
        for (int i = 0; i < resourceIds.size(); i++) {
            Integer resourceId = (Integer) resourceIds.elementAt(i);
            
            Object value = getRecord(resourceId, false);
            if (value == null || !(value instanceof String)) {
                continue;
            }
            
            byte[] bytes = null;
            String str = (String) value;
            
            try {
                bytes = str.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                continue;
            }
            
            // Each entry points at where its bytes will start, so the entry is written before data
            // grows.
            entryIndex.write(buildEntryHeader(offset + data.count, resourceId.intValue(), false));
            data.write(bytes);
        }
        
        // The terminator's offset marks the end of the data, so the last string's length follows
        // by subtraction.
        entryIndex.write(buildEntryHeader(offset + data.count, 0, true));
  
        // entryIndex.count is the index size in bytes, for example 24 for two resources plus the
        // terminator.
        byte[] header    = buildHeader(entryIndex.count);
        byte[] entries   = entryIndex.toByteArray();
        byte[] resources = data.toByteArray();
        
        ByteStream cache = new ByteStream();
        
        cache.write(header);
        cache.write(entries);
        cache.write(resources);
        return cache.toByteArray();
    }
    
    /**
     * Returns normally only when both versions parse as ints and the stored one is greater than
     * resourceVersion; the cached records then stay loaded. Otherwise it throws AppException2. A
     * missing store, an empty store, unparsable versions or any read error simply throw, while an
     * equal or older cache is deleted first.
     */
    private void checkVersion(String resourceVersion) {
        String recordStoreName = buildRecordStoreName(resourceName, resourceType);
        
        RecordStore recordStore = null;
        boolean outdated = false;
        
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.numRecords() > 0) {
                byte[] header = enumeration.nextRecord();
                ByteStream bs = new ByteStream(header);
                
                // The record starts with the image length written by store(), followed by the
                // image itself.
                byte[] bytes = new byte[bs.readInt()];
                bs.read(bytes, 0, bytes.length);
                
                ByteArrayInputStream in = null;
                in = new ByteArrayInputStream(bytes);
                
                load(in);
                
                //compare version with object version
                String cacheVersion = (String) getRecord(0, true);
                
                try {
                    int recordVersion = Integer.parseInt(resourceVersion);
                    int storedVersion = Integer.parseInt(cacheVersion);
                    if (recordVersion >= storedVersion) {
                        outdated = true;
                    } else {
                        // the cached copy is newer than the requested version
                        return;
                    }
                } catch (NumberFormatException e) {}
            }
            
        } catch (Exception e) {
            
        } finally {
            if (recordStore != null) 
                try { recordStore.closeRecordStore(); } catch( RecordStoreException e ) {}
        }
        
        if (outdated) {
            deleteStore(recordStoreName);
        }
        
        throw new AppException2(5, "resource outdated");
    }

    private static void deleteStore(String recordStoreName) {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {}
    }

    /**
     * Deletes the old store first so that the image is always the store's first and only record,
     * which checkVersion reads back. RecordStoreException is swallowed, so callers see no error
     * from a failed write.
     */
    public final void store() throws IOException {
        byte[] cache = getBytes();
        RecordStore recordStore = null;
        
        try {
            String recordStoreName = buildRecordStoreName(resourceName, resourceType);
            deleteStore(recordStoreName);
            
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            
            ByteStream bs = new ByteStream();
            bs.writeInt(cache.length);
            bs.write(cache);
            
            cache = bs.toByteArray();
            
            recordStore.addRecord(cache, 0, cache.length);
            
        } catch (RecordStoreException e) {
            
        } finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch(RecordStoreException e) {}
            }
        }
    }
    
}
