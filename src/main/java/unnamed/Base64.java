package unnamed;

import java.io.ByteArrayOutputStream;

public final class Base64
{

	private static final byte[] ENCODE_TABLE = new byte[64];
	private static final byte[] DECODE_TABLE = new byte[123]; // indexed by character up to 'z', -1 if invalid

	static {
		int p = 0;
		for (byte i = 'A'; i <= 'Z'; ++i) {
			ENCODE_TABLE[p++] = i;
		}
		for (byte i = 'a'; i <= 'z'; ++i) {
			ENCODE_TABLE[p++] = i;
		}
		for (byte i = '0'; i <= '9'; ++i) {
			ENCODE_TABLE[p++] = i;
		}
		ENCODE_TABLE[p++] = (byte) '+';
		ENCODE_TABLE[p] = (byte) '/';

		for (int i = 0; i < DECODE_TABLE.length; i++) {
			DECODE_TABLE[i] = -1;
		}
		for (byte i = 0; i < ENCODE_TABLE.length; i++) {
			// Characters outside the alphabet stay -1, which decoding treats as invalid.
			DECODE_TABLE[ENCODE_TABLE[i]] = i;
		}
	}

	private Base64(){}

	private static String encode(byte[] data, int offset, int length) {

		if (length < 0) {
			throw new IndexOutOfBoundsException();
		}

		int i = offset;
		char[] cout = new char[encodedLength(length)];
		int p = 0;
		int shift = 0;
		int buffer = 0;
		// Whole 3-byte groups are encoded in the loop. One or two leftover bytes become two or
		// three characters, padded with '=' to four. Example: "M" gives "TQ==" and "Ma" gives
		// "TWE=".
		int remaining = length % 3;
		int limit = offset + length - remaining;

		while (i < limit) {
			buffer = ((data[i++] & 0xff) << 16) |
				((data[i++] & 0xff) << 8) |
				(data[i++] & 0xff);

			// 6 bits.
			cout[p++] = (char) ENCODE_TABLE[(buffer >>> 18)];
			cout[p++] = (char) ENCODE_TABLE[((buffer >>> 12) & 0x3f)];
			cout[p++] = (char) ENCODE_TABLE[((buffer >>> 6) & 0x3f)];
			cout[p++] = (char) ENCODE_TABLE[(buffer & 0x3f)];
		}

		if (remaining > 0) {
			buffer = (data[i] & 0xff);
			cout[p++] = (char) ENCODE_TABLE[(buffer >>> 2)];

			if (remaining == 1) {
				cout[p++] = (char) ENCODE_TABLE[((buffer << 4) & 0x3f)];
				shift = 2;
			} else {
				buffer = (buffer << 8) | (data[++i] & 0xff);
				cout[p++] = (char) ENCODE_TABLE[((buffer >>> 4) & 0x3f)];
				cout[p++] = (char) ENCODE_TABLE[((buffer << 2) & 0x3f)];
				shift = 1;
			}

			while (shift-- > 0) {
				cout[p++] = '=';
			}
		}

		return new String(cout);
	}

	/**
	 * Encodes the byte array into base64 form.
	 * 
	 * @param data the byte array to encode
	 * @return the encoded String
	 */
	public static String encodeToString(byte[] data) {
		return encode(data, 0, data.length);
	}

	/**
	 * Returns the length of base64 string for the given length.
	 * 
	 * @param len the length of raw bytes
	 * @return the base64 string length for the given raw length
	 */
	public static int encodedLength(int len) {

		/* Rounds to the next multiple of 4 */
		return ((len + 2) / 3) * 4;
	}

	private static void decodeInto(String data, ByteArrayOutputStream bout) {

		if (data.length() % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded String must be multiple of 4");
		}

		if (data.length() == 0) {
			return;
		}

		try {

			int i = 0;
			// The loop stops before the last quad, which may carry padding and is handled by
			// decodeLastQuad.
			int limit = data.length() - 4;

			byte b0 = 0, b1 = 0, b2 = 0, b3 = 0;
			int length = 0;

			while (i < limit) {
				// A character above 'z' indexes past the table. The resulting
				// ArrayIndexOutOfBoundsException becomes IllegalArgumentException below. An '='
				// here is not in the table, so it counts as invalid.
				b0 = DECODE_TABLE[data.charAt(i++)];
				b1 = DECODE_TABLE[data.charAt(i++)];
				b2 = DECODE_TABLE[data.charAt(i++)];
				b3 = DECODE_TABLE[data.charAt(i++)];

				// length only collects the sign: any -1 makes it negative, and the input is
				// rejected after all quads are written.
				length |= b0 | b1 | b2 | b3;

				// ByteArrayOutputStream.write keeps only the low 8 bits, so bits shifted above
				// them need no masking.
				bout.write((b0 << 2) | (b1 >> 4));
				bout.write((b1 << 4) | (b2 >> 2));
				bout.write((b2 << 6) | b3);
			}

			length |= decodeLastQuad(bout, data.charAt(i++), data.charAt(i++), data.charAt(i++), data.charAt(i));

			if (length < 0) {
				throw new IllegalArgumentException();
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new IllegalArgumentException();
		}
	}

	private static int decodeLastQuad(ByteArrayOutputStream bout, char c0, char c1, char c2, char c3) {
		int length;
		byte b0 = DECODE_TABLE[c0];
		byte b1 = DECODE_TABLE[c1];

		length = b0 | b1;

		bout.write((b0 << 2) | (b1 >> 4));

		// '=' is accepted only in the third and fourth positions. In the first two it looks up as
		// -1 and is rejected.
		if (c2 != '=') {

			byte b2 = DECODE_TABLE[c2];

			length |= b2;

			bout.write((b1 << 4) | (b2 >> 2));

			if (c3 != '=') {

				byte b3 = DECODE_TABLE[c3];

				length |= b3;

				bout.write((b2 << 6) | b3);
			}
		}

		return length;
	}

	/**
	 * Decodes the base64 String to byte[].
	 * 
	 * @return the decoded bytes, or null if the input is not valid base64
	 * @param str the base64 encoded String
	 */
	public static byte[] decode(String str) {

		// Any malformed input, including a length that is not a multiple of 4, yields null rather
		// than an exception. An empty string yields an empty array.
		ByteArrayOutputStream bout = new ByteArrayOutputStream((str.length() / 4) * 3);

		try {

			decodeInto(str, bout);

			return bout.toByteArray();

		} catch (IllegalArgumentException ex) {

			return null;
		}
	}
}
