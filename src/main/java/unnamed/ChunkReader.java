package unnamed;

import java.io.EOFException;
import java.io.IOException;

public final class ChunkReader extends DataChunk {
	public byte[] data2;

	public ChunkReader(final FileStore fileStore, final long startOffset, final long endOffset, final byte[] forceData, final byte chunkType) throws IOException {
		super(fileStore, startOffset, endOffset, forceData, chunkType);
	}

	// Skips the header fields and null-terminated strings, then reads the rest as data
	public final void readBody(final int length) throws IOException {
		// length is the whole body length, and length ≤ 0 reads nothing. Example: type 2, flag 0 and a
		// two-character string use 1 + 3 + 1 + 3 = 8 bytes, so length = 20 leaves 12 bytes for data2.
		int consumed = 0;
		if (length > 0) {
			final byte[] array = new byte[1];
			consumed += this.readByte(array);
			final byte b = array[0];
			if (this.type > 2) {
				do {
					consumed += this.readByte(array);
				} while (array[0] != 0);
			} else if (this.type == 2) {
				final int r = this.source.read(new byte[3]);
				if (r < 0) {
					throw new EOFException();
				}
				consumed += r;
			}
			int headerLength = consumed + this.readByte(array);
			do {
				headerLength += this.readByte(array);
			} while (array[0] != 0);
			if (b == 1) {
				headerLength += this.readByte(array);
			}
			// A header longer than length raises IOException.
			if (headerLength > length) {
				throw new IOException();
			}
			this.data2 = new byte[length - headerLength];
			this.source.read(this.data2);
		}
	}

	private int readByte(final byte[] array) throws IOException {
		final int r = this.source.read(array);
		if (r <= 0) {
			throw new EOFException();
		}
		return r;
	}
}
