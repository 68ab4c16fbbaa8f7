/*
 * Loads an archive's index once at construction, then serves resources by id. readIndex checks the
 * header and maps each id to a Slot with its kind, start offset and byte count. getValue finds
 * that Slot, reopens the archive from resourcePath, skips to the offset and reads count bytes,
 * returning a UTF-8 string for kind 1 and raw bytes otherwise.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceArchive implements ResourceSource {
	private Hashtable resourceIndex; // ResourceEntry
	private DataInputStream stream;
	private String resourcePath;

	public ResourceArchive(final String resourcePath, final InputStream stream) {
		this.resourcePath = resourcePath;
		this.resourceIndex = new Hashtable();
		readIndex(stream);
	}

	private void readIndex(final InputStream inStream) {
		try {
			stream = new DataInputStream(inStream);
			int ch = stream.readInt();
			// Only the top three bytes are matched; the version sits in the upper four bits of the
			// low byte.
			if ((ch & 0xFFFFFF00) != 0xEE4D4900) {
				throw new ResourceException(5,
						"Bad Signature");
			}
			final byte version = (byte)((((byte) (ch & 0xFF)) & 0xF0) >> 4);
			if (version != 1) {
				throw new ResourceException(5,
						"Bad Version");
			}
			ch = stream.readInt();
			// Each index entry is two ints, 8 bytes, so a table size of 24 gives 3 entries.
			final int tableLength = ch / 8;

			Slot lastEntry = null;
			for (int i = 0; i < tableLength; i++) {
				final int id = stream.readInt();
				ch = stream.readInt();
				final byte type = (byte)(ch >> 24);
				final int startAddr = ch & 0x00FFFFFF;
				if (lastEntry != null) {
					// A slot's length is the gap to the next start, so starts 100 and 140 give 40
					// bytes.
					lastEntry.count = (startAddr - lastEntry.start);
				}
				lastEntry = new Slot(id, type, startAddr);
				resourceIndex.put(new Integer(id), lastEntry);
			}
		} catch (Exception e) {
			throw new ResourceException(5,
					e.getMessage());
		}
	}

	@Override
	public final Object getValue(final int id)
	throws ResourceException {
		final Slot entry = (Slot)resourceIndex
		.get(new Integer(id));
		if (entry == null) {
			throw new ResourceException(1,
					"Resource " + id + " not found");
		}
		try {
			stream.close();
			stream = new DataInputStream(getClass().getResourceAsStream(
					resourcePath));
			StringUtil.skipFully(stream, entry.start, true);
			final byte[] result = new byte[entry.count];
			stream.readFully(result);
			Object toReturn = null;
			switch (entry.kind) {
			case 1:
				toReturn = new String(result, "UTF-8");
				break;
			default:
				toReturn = result;
			}
			return toReturn;
		} catch (Exception e) {
			throw new ResourceException(5,
					"Resource " + id);
		}
	}
}
