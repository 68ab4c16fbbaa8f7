/*
 * Combines len bytes from offset into a long, the last byte lowest, each byte read unsigned and
 * shifted N bits per position.
 */
package unnamed;

public final class ByteUtils {
	private ByteUtils() {
		// do nothing
	}

	public static long readUnsigned(byte[] b, int offset, int len, int N) {
		long value = 0;
		for(int i = 0, factor = len - 1; factor >= 0; i++, factor--) {
			long input = b[offset + factor];
			if(input < 0) {
				input += 0x100;
			}
			value += input * (1L << (i * N));
		}
		return value;
	}
}
