package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Walks the 12-byte index entries in file (record ID, data offset, data length, each an int). The
 * scan wraps to the start of the file and stops once it comes back to startOffset.
 */
public final class RecordEnumerator extends RecordEnumeration2 {
	private DualRecordStore recordStore;
	private FileBuffer file;
	private int offset; // Where to start looking for the next element
	public int dataOffset;
	public int dataLength;
	public int recordId;
	public byte[] data;
	public int recordPosition;
	private int startOffset;
	public int targetId;
	private boolean fresh;
	private RecordFilter filter;

	public RecordEnumerator(FileBuffer file, DualRecordStore recordStore, boolean keepUpdated, int recordId, RecordFilter filter) throws IOException {
		this.file = file;
		this.recordStore = recordStore;
		this.filter = filter;
		this.targetId = -1;
		reposition(recordId, keepUpdated);
	}

	/**
	 * Only the stop point is reset here. The scan position in offset is left as it is.
	 */
	public final void rewind() {
		this.startOffset = 0;
	}

	public final void reposition(int recordId, boolean keepUpdated) throws IOException {
		fresh = true;
		targetId = recordId;
		if (keepUpdated) {
			// Start from the beginning of the index.
			startOffset = 0;
		} else {
			// Continue from the current position if the target ID lies ahead of
			// the current record; otherwise start from the last complete index
			// entry at the file's current position.
			if (this.recordId >= 0 && targetId > this.recordId) {
				// Resuming from offset assumes the index holds IDs in ascending order, which the
				// wrap test in advance also relies on.
				startOffset = offset;
			} else {
				// Index entries are 12 bytes long; wrap to the start at end of file.
				startOffset = file.getCachePosition() / 12 * 12;
				if (startOffset == file.fileSize) {
					startOffset = 0;
				}
			}
		}
		// Reset the current record and continue from the start offset.
		this.recordId = -1;
		offset = startOffset;
	}

	private void advance() {
		try {
			// The store's last-modified value, cut to an int, is the upper bound for every data
			// offset and length read below. A value outside it is treated as corrupt (60005).
			int limit = (int) recordStore.getLastModified();
			boolean eof = false;
			// Reset the current record before searching.
			recordId = -1;
			data = null;

			if (file.fileSize == 0) {
				return;
			}

			byte[] indexData = new byte[12];

			do {
				// Check if we have ended back at the first record we enumerated,
				// at which point we stop searching.
				if (offset == startOffset && !fresh) {
					return;
				}
				// fresh lets the first pass begin at startOffset without matching the stop test
				// straight away.
				fresh = false;

				file.seek(offset);
				file.read(indexData);

				ByteStream input = new ByteStream(indexData);
				recordId = input.readInt();
				dataOffset = input.readInt();
				dataLength = input.readInt();
				recordPosition = offset;

				if (dataOffset < 0 || dataOffset > limit) {
					throw new ErrorCodeException(60005);
				}
				if (dataLength < 0 || dataLength > limit) {
					throw new ErrorCodeException(60005);
				}

				// Advance to the next record:
				offset += 12;

				// Read in the data for the record only if the record is the one
				// we're looking for. Otherwise, skip it.
				if (targetId == -1 || targetId == recordId) {
					data = recordStore.readBytes(dataOffset, dataLength);
				}

				// Did we come all the way back to the beginning, or are we searching
				// for a specific record and passed the point where it would be?
				if (offset == file.fileSize || (targetId >= 0 && recordId > targetId)) {
					offset = 0;
					file.seek(0);
					if (eof) {
						// Wrapped around for the second time.
						return;
					}
					eof = true;
				}

				// No need to parse further if we're looking for a specific
				// record, and this isn't that record.
				if (targetId >= 0 && targetId != recordId) {
					recordId = -1;
					continue;
				}

				if (filter != null && !filter.matches(data)) {
					recordId = -1;
					continue;
				}
			} while (recordId == -1);

		} catch (IOException ioe) {
			throw new ErrorCodeException(60005);
		}
	}

	/**
	 * Each call advances the scan, so calling it twice without reading the record skips one.
	 */
	public final boolean hasNextElement() {
		advance();
		return (recordId != -1);
	}

	/**
	 * Get the ID of the record at the current position of the enumerator
	 */
	public final int nextRecordId() {
		// Returns -1 when the last hasNextElement call found nothing.
		return recordId;
	}
}
