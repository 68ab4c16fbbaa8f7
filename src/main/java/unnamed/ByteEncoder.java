/*
 * Builds a tokenized byte document in memory: the constructor writes a fixed four-byte header,
 * callers then emit tags with writeTag and close them with writeEnd, and finish returns the
 * accumulated bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ByteEncoder {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	public ByteEncoder() throws IOException {
		writePreamble();
	}

	public final byte[] finish() {
		try {
			out.close();
		} catch (IOException x) {

		}
		return out.toByteArray();
	}

	/**
	 * The tag byte is id plus flag 0x80 when both attribute arrays are given and 0x40 when
	 * multiValue; keys and values pair by index, so values needs at least keys.length entries.
	 */
	public final void writeTag(int id, int[] keys, String[] values, boolean multiValue) throws IOException {
		int mask = id;
		boolean hasAttributes = false;
		if (keys != null && values != null) {
			hasAttributes = true;
			mask = mask | 0x80;
		}
		if (multiValue) {
			mask = mask | 0x40;
		}
		out.write(mask);
		if (hasAttributes) {
			for (int i = 0 ; i < keys.length ; i++) {
				writeEntry(keys[i], values[i]);
			}
			out.write(1);
		}
	}

	public final void writeEnd() throws IOException {
		out.write(1);
	}

	// header: version, public id, charset, string table length
	private void writePreamble() throws IOException {
		out.write(1);
		out.write(1);
		out.write(106);
		out.write(0);
	}

	/**
	 * A string is written as marker 3, its UTF-8 bytes, then a zero terminator.
	 */
	private void writeString(String text) throws IOException {
		out.write(3);
		out.write(text.getBytes("UTF-8"));
		out.write(0);
	}

	private void writeEntry(int key, String value) throws IOException {
		out.write(key);
		writeString(value);
	}
}
