/*
 * Serializes a sync store and the media library into a byte array through a BinaryWriter, as a
 * sequence of tagged entries whose keys and values are given as parallel arrays. buildBytes writes
 * a version entry, a flags entry, an optional block of delete indexes, then track and album
 * entries with mode and time, and closes with end markers. buildBytesOrdered writes the same
 * header but only bare ids and delete indexes. The writer is created once per encoder and is never
 * reset, so each instance should build its bytes only once.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

// Encodes the sync state held by a SyncStore into a byte array.
public final class EntryEncoder {

	private final SyncStore source;
	private final BinaryWriter output;

	public EntryEncoder(SyncStore entries) throws IOException {

		this.source = entries;
		this.output = new BinaryWriter();
	}

	/**
	 * Both delete flags are read once, before writing starts. The start block and its closing
	 * writeEnd at 255 are written only when there is at least one kind of delete. The two final
	 * writeEnd calls run in every case, so the output ends with two or three end markers.
	 */
	public final byte[] buildBytes() throws IOException {
		
		Enumeration e;
		IntIterator it;
		IdExpiryEntry entry;
		MediaStore library = (MediaStore) ObjectCache.get(2);
		
		ItemData trackEntry;
		ItemRecord albumEntry;
		
		boolean hasSent = this.source.hasSentDeletes();
		boolean hasReceived = this.source.hasReceivedDeletes();
		
		this.writeVersion();
		this.writeFlags();
		
		if (hasSent || hasReceived) {
			this.writeStart();
			{	
				if (hasSent) {
					
					it = this.source.sentDeleteIterator();
					
					while (it.hasMoreElements()) {
						this.writeFieldIndex(it.nextInt());
					}
				}
				
				if (hasReceived) {
					
					it = this.source.receivedDeleteIterator();
					
					while (it.hasMoreElements()) {
						this.writeMethodIndex(it.nextInt());
					}
				}
			}
			this.writeEnd();
		}

		// Each sent id is looked up as a track in the library found through ObjectCache slot 2.
		// Ids with no track are skipped, and the track's own mode and timestamp are written.
		it = this.source.sentIdIterator();
		
		while (it.hasMoreElements()) {
			
			int value = it.nextInt();
			
			// may be deleted
			if ((trackEntry = library.getTrackById(value)) != null) {
				this.writeFieldEntry(value, trackEntry.mode, trackEntry.timestamp);
			}
		}

		// Sent entries carry their own index, kind and expiry, so they are written without a
		// library lookup.
		e = this.source.getSentEntries();
		
		while (e.hasMoreElements()) {
			
			entry = (IdExpiryEntry) e.nextElement();
			
			this.writeFieldEntry(entry.slotIndex, entry.kind, entry.expiry);
		}

		// Same pattern as the sent ids, but each id is looked up as an album parent id and written
		// with tag 9 instead of 8.
		it = this.source.receivedIdIterator();
		
		while (it.hasMoreElements()) {
			
			int value = it.nextInt();
			
			// may be deleted
			if ((albumEntry = library.getAlbumByParentId(value)) != null) {
				this.writeMethodEntry(value, albumEntry.flags, albumEntry.timestamp);
			}
		}

		e = this.source.getReceivedEntries();
		
		while (e.hasMoreElements()) {
			
			entry = (IdExpiryEntry) e.nextElement();
			
			this.writeMethodEntry(entry.slotIndex, entry.kind, entry.expiry);
		}
		
		// buildBytesOrdered always writes the start block and so closes with three end markers.
		this.writeEnd();
		this.writeEnd();
		
		return this.output.getBytes();
	}

	/**
	 * Writes every track id, then every album id, then the delete indexes, all inside one
	 * start block. No mode or time is written. Both vectors must hold Integer elements, or the
	 * cast throws ClassCastException.
	 */
	public final byte[] buildBytesOrdered() throws IOException {
		
		MediaStore library = (MediaStore) ObjectCache.get(2);
		
		Vector trackIds = library.getIds();
		Vector albumIds = library.getParentIds();
		
		this.writeVersion();
		this.writeFlags();
		
		this.writeStart();
		{
			int i;
			
			for (i = 0; i < trackIds.size(); ++i) {
				this.writeFieldIndex(((Integer) trackIds.elementAt(i)).intValue());
			}
			for (i = 0; i < albumIds.size(); ++i) {
				this.writeMethodIndex(((Integer) albumIds.elementAt(i)).intValue());
			}
			
			{
				IntIterator it;
				
				if (this.source.hasSentDeletes()) {
					
					it = this.source.sentDeleteIterator();
					
					while (it.hasMoreElements()) {
						this.writeFieldIndex(it.nextInt());
					}
				}
				if (this.source.hasReceivedDeletes()) {
					
					it = this.source.receivedDeleteIterator();
					
					while (it.hasMoreElements()) {
						this.writeMethodIndex(it.nextInt());
					}
				}
			}
		}
		this.writeEnd();
		
		this.writeEnd();
		this.writeEnd();

		return this.output.getBytes();
	}

	private void writeVersion() throws IOException {

		int version = 56;

		// The last sync time is written in decimal under key 59, next to the fixed string "1.0"
		// under key 37.
		long lastSyncTime = this.source.lastSyncTime;

		int[] keys = {59, 37};
		String[] values = {Long.toString(lastSyncTime), "1.0"};

		this.output.writeEntries(version, keys, values, true);
	}

	private void writeFlags() throws IOException {

		int flags = 57;

		int[] keys = {58};
		// String.valueOf(false) is the literal "false".
		String[] values = {String.valueOf(false)};

		this.output.writeEntries(flags, keys, values, true);
	}

	private void writeStart() throws IOException {
		// Null keys and values give an entry that has a tag but no attributes.
		this.output.writeEntries(58, null, null, true);
	}

	private void writeEnd() throws IOException {
		this.output.writeEnd();
	}

	private void writeFieldIndex(int field) throws IOException {

		int fieldId = 8;

		int[] keys = {5};
		String[] values = {Integer.toString(field)};

		this.output.writeEntries(fieldId, keys, values, false);
	}

	private void writeFieldEntry(int index, byte mode, long syncTime) throws IOException {

		int fieldId = 8;

		int[] keys = {5, 11, 59};
		// The mode byte is signed, so Integer.toString gives values from -128 to 127. For example,
		// (byte) 200 is written as "-56".
		String[] values = {Integer.toString(index), Integer.toString(mode), Long.toString(syncTime)};

		this.output.writeEntries(fieldId, keys, values, false);
	}

	private void writeMethodEntry(int index, byte flags, long ts) throws IOException {

		int methodId = 9;

		int[] keys = {5, 11, 59};
		String[] values = {Integer.toString(index), Integer.toString(flags), Long.toString(ts)};

		this.output.writeEntries(methodId, keys, values, false);
	}

	private void writeMethodIndex(int method) throws IOException {

		int methodId = 9;

		int[] keys = {5};
		String[] values = {Integer.toString(method)};

		this.output.writeEntries(methodId, keys, values, false);
	}
}
