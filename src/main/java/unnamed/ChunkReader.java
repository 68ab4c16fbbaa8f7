package unnamed;

import java.io.EOFException;
import java.io.IOException;

public final class ChunkReader extends DataChunk {
	public byte[] data2;

	public ChunkReader(final FileStore fileStore, final long n, final long n2, final byte[] array, final byte b) throws IOException {
		super(fileStore, n, n2, array, b);
	}

	// Skips the header fields and null-terminated strings, then reads the rest as data
	public final void readBody(final int n) throws IOException {
		// n is the whole body length, and n ≤ 0 reads nothing. Example: type 2, flag 0 and a
		// two-character string use 1 + 3 + 1 + 3 = 8 bytes, so n = 20 leaves 12 bytes for data2.
		int n2 = 0;
		if (n > 0) {
			final byte[] array = new byte[1];
			n2 += this.readByte(array);
			final byte b = array[0];
			if (this.type > 2) {
				do {
					n2 += this.readByte(array);
				} while (array[0] != 0);
			} else if (this.type == 2) {
				final int r = this.source.read(new byte[3]);
				if (r < 0) {
					throw new EOFException();
				}
				n2 += r;
			}
			int n3 = n2 + this.readByte(array);
			do {
				n3 += this.readByte(array);
			} while (array[0] != 0);
			if (b == 1) {
				n3 += this.readByte(array);
			}
			// A header longer than n raises IOException.
			if (n3 > n) {
				throw new IOException();
			}
			this.data2 = new byte[n - n3];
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
