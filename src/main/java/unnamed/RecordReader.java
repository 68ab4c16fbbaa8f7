/*
 * Reads one length-prefixed record at construction: it seeks to the offset, decodes a size header
 * whose layout depends on the type, then reads that many bytes into data. A negative offset skips
 * all reading and leaves data null.
 */
package unnamed;

import java.io.IOException;

public class RecordReader {
	public final int type;
	public final FileBuffer stream;

	public byte[] data;

	private long offset = 0;
	private long endOffset = 0;
	private long length = 0;

	public RecordReader(FileBuffer stream, long offset, long endOffset, byte[] arrUnused, byte type) throws IOException {
		this.type = type;
		this.stream = stream;
		this.offset = offset;
		this.endOffset = endOffset;

		if (offset > -1) {
			readHeader(type);
			readData((int) length);
		}
	}

	private void readHeader(int type) throws IOException {
		// bits used per size byte
		int bitsPerByte = type <= 3 ? 8 : 7;

		this.stream.seek((int) this.offset);

		// The size field is 3 bytes for type 2 and 4 bytes otherwise; types above 3 count 7 bits
		// per byte, the rest 8.
		byte[] byteBuffer = new byte[type != 2 ? 4 : 3];
		this.stream.read(byteBuffer);
		this.length = ByteUtils.readUnsigned(byteBuffer, 0, byteBuffer.length, bitsPerByte);

		if (type > 2) {
			byte[] ignored = new byte[2];
			this.stream.read(ignored);
		}

		// never read past the end offset
		long remaining = this.endOffset - this.stream.position;
		// If the stream is already past endOffset, remaining is negative, and readData then
		// produces an empty array.
		if (remaining < this.length) {
			this.length = remaining;
		}
	}

	public void readData(int i) throws IOException {
		if (i <= 0) {
			this.data = new byte[0];
		} else {
			this.data = new byte[i];
			this.stream.read(this.data);
		}
	}

}
