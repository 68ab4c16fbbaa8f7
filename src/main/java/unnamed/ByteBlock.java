/*
 * Keeps its own copy of length bytes taken from src starting at pos.
 */
package unnamed;

public final class ByteBlock {
	public byte[] data;
	
	public ByteBlock(byte[] src, int pos, int length) {
		copyData(src, pos, length);
	}

	private void copyData(byte[] src, int pos, int length) {
		data = new byte[length];
		System.arraycopy(src, pos, data, 0, length);
	}
}
