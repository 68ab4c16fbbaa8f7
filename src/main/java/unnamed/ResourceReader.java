/*
 * Indexed resource bundle reader: the constructor reads a header and an id-to-offset table from
 * the stream, and getValue later reopens the named class resource, skips to an entry's offset and
 * reads its bytes. Kind 1 entries decode as UTF-8 strings; all others are returned as byte arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceReader implements ResourceSource {
	private Hashtable resourceTable;
	private DataInputStream stream;
	private String resourcePath;

	public ResourceReader(String path, InputStream input) {
		this.resourcePath = path;
		this.resourceTable = new Hashtable();
		this.readIndex(input);
	}

	private void readIndex(InputStream input) {
		try {
			this.stream = new DataInputStream(input);
			int header = this.stream.readInt();
			// Only the top three bytes form the signature; the low byte carries the version.
			if ((header & -256) != -296924928) {
				throw new ResourceException(5, "Bad Signature");
			}

			// the format version sits in the high nibble of the header's low byte
			byte version = (byte) ((240 & (byte) (header & 255)) >> 4);
			if (version != 1) {
				throw new ResourceException(5, "Bad Version");
			}

			int indexSize = this.stream.readInt();
			// Each index entry takes eight bytes as two ints: an id, then a kind byte above a
			// 24-bit offset.
			int entryCount = indexSize / 8;
			Slot previous = null;

			for (int n = 0; n < entryCount; ++n) {
				int id = this.stream.readInt();
				int packed = this.stream.readInt();
				int kind = packed >> 24;
				int offset = packed & 16777215;
				if (previous != null) {
					// An entry's length is the gap to the next offset, so entries must be stored
					// in offset order; the final entry's count is left as Slot sets it.
					previous.count = offset - previous.start;
				}

				previous = new Slot(id, (byte) kind, offset);
				this.resourceTable.put(new Integer(id), previous);
			}

		} catch (Exception e) {
			throw new ResourceException(5, e.getMessage());
		}
	}

	public final Object getValue(int id) throws ResourceException {
		Slot slot;
		if ((slot = (Slot) this.resourceTable.get(new Integer(id))) == null) {
			throw new ResourceException(1, new StringBuffer().append("Resource ").append(id).append(" not found").toString());
		} else {
			try {
				this.stream.close();
				// Reopened on every call so that offsets count from the start of the resource;
				// failures become code 5, and unknown ids code 1.
				this.stream = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePath));
				Utils.skipBytes(this.stream, slot.start, true);
				byte[] data = new byte[slot.count];
				this.stream.readFully(data);
				Object resource;
				switch (slot.kind) {
					case 1:
						resource = new String(data, "UTF-8");
						break;
					default:
						resource = data;
				}

				return resource;
			} catch (Exception e) {
				throw new ResourceException(5, new StringBuffer().append("Resource ").append(id).toString());
			}
		}
	}
}
