package unnamed;

/**
 * Big-endian byte array reading utilities for binary format parsing.
 */
public final class ByteUtil {
	private ByteUtil(){
	}

	/**
	 * Bytes count as unsigned: {1, 2} give 258 with bitsPerByte 8, and 130 with 7.
	 */
	public static long readBigEndian(byte[] valueBuf, int start, int byteCount, int bitsPerByte){
		int bitShift = 0;
		long result = 0L;
		for(int k = byteCount - 1; k >= 0; k--){
			long b = valueBuf[start + k];
			if(b < 0L){
				b += 256L;
			}
			result += (b * (1L << (bitsPerByte * bitShift)));
			bitShift++;
		}
		return result;
	}
}
