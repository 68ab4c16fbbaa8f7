package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * An ItemSource that reads an index from the given stream and loads the indexed entries
 * from the resource file at the given path.
 */

public final class ResourceIndex implements ResourceSource {
	private String path;
	private DataInputStream input;
	private Hashtable index;

	
	public ResourceIndex(String rcPath, InputStream source) {
		path = rcPath;
		index = new Hashtable();
		readIndex(source);
	}

	private void readIndex(InputStream in) {
		try {
			input = new DataInputStream(in);
			int uid = input.readInt();
			// The top three bytes must equal a fixed value; the low byte carries the version.
			if ((uid & ~0xff) != -296924928) throw new ChunkerException(5);
			byte version = (byte)((uid & 0xff) & 0xf0);
			// Only the high nibble of the low byte is checked, and it must be 1.
			if (version != (1<<4)) throw new ChunkerException(5);
			int length = input.readInt();
			ValuePair nextItem = null;
			// each entry: resource id, then the type in the top byte and the offset in the low 24 bits
			for (int n = length / 8, i = 0; i < n; i++) {
				// length counts bytes at 8 per entry, so 24 gives three entries.
				int resId = input.readInt();
				int value = input.readInt();
				byte type = (byte)(value >> 24);
				value = value & 0x00ffffff;
				if (nextItem != null) {
					// An entry's size is the next offset minus its own, e.g. 100 and 140 give 40;
					// the last entry's size is never set here.
					nextItem.extra = value - nextItem.value;
				}
				index.put(new Integer(resId), (nextItem = 
						new ValuePair(resId, type, value)));
			}
		} catch (Exception e) {
			throw new ChunkerException(5);
		}
	}

	public final Object getValue(int id) throws ChunkerException {
		ValuePair item = (ValuePair)index.get(new Integer(id));
		if (item == null) throw new ChunkerException(1);
		
		try {
			input.close();
			
			// The resource is reopened for every lookup and skipped forward from its start to the
			// entry's offset.
			input = new DataInputStream(getClass().getResourceAsStream(path));
			
			TextUtils.skipBytes(input, item.value, true);
			byte[] b = new byte[item.extra];
			input.readFully(b);
			
			Object data;
			switch (item.type) {
				// Type 1 becomes a UTF-8 string; every other type is returned as raw bytes.
				case 1: data = TextUtils.decodeUtf8(b, 0, b.length); break;
				default: data = b;
			}
			return data;
		} catch (Exception e) {
			throw new ChunkerException(5);
		}
	}
}
