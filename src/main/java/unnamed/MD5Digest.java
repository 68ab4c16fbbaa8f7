/*
 * Computes an MD5 hash. Four-byte groups arrive through processBlock and fill a sixteen-word
 * buffer, and each full buffer is compressed by processFinal into the four state words.
 * processLength writes the bit count into the buffer's tail. finishDigest calls BlockDigest's
 * finish() first, then writes the 16-byte result low byte first and resets the object so it can
 * hash a new message.
 */
package unnamed;

public final class MD5Digest extends BlockDigest {
	private int stateA;
	private int stateB;
	private int stateC;
	private int stateD;
	/**
	 * Sixteen little-endian message words. wordIndex counts how many are filled and is 0 to 15
	 * between calls.
	 */
	private int[] wordBlock = new int[16];
	private int wordIndex;

	public MD5Digest() {
		this.reset();
	}

	/**
	 * Length in bytes of the finished hash.
	 */
	public static int getDigestSize() {
		return 16;
	}

	// Reads one little-endian word into the block buffer
	public final void processBlock(byte[] digest, int offset) {
		// Masking each byte with 0xFF stops sign extension, so bytes 01 02 03 04 become
		// 0x04030201. A full buffer is compressed at once, which sets wordIndex back to 0.
		this.wordBlock[this.wordIndex++] =
				digest[offset] & 0xFF | (digest[offset + 1] & 0xFF) << 8 | (digest[offset + 2] & 0xFF) << 16 | (digest[offset + 3] & 0xFF) << 24;
		if (this.wordIndex == 16) {
			this.processFinal();
		}

	}

	// Stores the message length in bits in the last two words of the block
	public final void processLength(long bitLength) {
		// With 15 words filled there is no room for the two length words, so the block is
		// compressed first and the length goes into a fresh zeroed block. The block holding the
		// length is not compressed here.
		if (this.wordIndex > 14) {
			this.processFinal();
		}

		// The low 32 bits go first, as MD5 stores its length little-endian; for example, 24 bits
		// gives word 14 = 24 and word 15 = 0.
		this.wordBlock[14] = (int) (bitLength & 0xFFFFFFFFL);
		this.wordBlock[15] = (int) (bitLength >>> 32);
	}

	private static void encodeWord(int value, byte[] digest, int offset) {
		digest[offset] = (byte) value;
		digest[offset + 1] = (byte) (value >>> 8);
		digest[offset + 2] = (byte) (value >>> 16);
		digest[offset + 3] = (byte) (value >>> 24);
	}

	/**
	 * digest needs 16 bytes from offset. The state words are written A, B, C, D, each low byte
	 * first, and the reset makes a later update start a new message. Returns the number of bytes
	 * written.
	 */
	public final int finishDigest(byte[] digest, int offset) {
		this.finish();
		encodeWord(this.stateA, digest, offset);
		encodeWord(this.stateB, digest, offset + 4);
		encodeWord(this.stateC, digest, offset + 8);
		encodeWord(this.stateD, digest, offset + 12);
		this.reset();
		return 16;
	}

	/**
	 * Loads the MD5 initial state words and clears the buffer. The constructor calls this, so a
	 * new object is ready to use.
	 */
	public final void reset() {
		super.reset();
		this.stateA = 1732584193;
		this.stateB = -271733879;
		this.stateC = -1732584194;
		this.stateD = 271733878;
		this.wordIndex = 0;

		for (int i = 0; i != this.wordBlock.length; ++i) {
			this.wordBlock[i] = 0;
		}

	}

	/**
	 * Callers pass shifts between 4 and 23, so neither half of the expression shifts by 32.
	 */
	private static int rotateLeft(int num, int bits) {
		return num << bits | num >>> 32 - bits;
	}

	/**
	 * Takes the bits of c where b is 1 and the bits of d where b is 0.
	 */
	private static int choose(int b, int c, int d) {
		return b & c | ~b & d;
	}

	/**
	 * Takes the bits of b where d is 1 and the bits of c where d is 0.
	 */
	private static int majority(int b, int c, int d) {
		return b & d | c & ~d;
	}

	private static int parity(int b, int c, int d) {
		return b ^ c ^ d;
	}

	private static int implyOp(int b, int c, int d) {
		return c ^ (b | ~d);
	}

	// Runs the four MD5 rounds over the buffered block
	public final void processFinal() {
		// Works on copies, so the state words change only once, after all 64 steps, by adding the
		// results.
		int a = this.stateA;
		int b = this.stateB;
		int c = this.stateC;
		int d = this.stateD;
		// Each step adds a function of the other three words, one message word and a constant,
		// rotates the sum, and adds the neighbouring word; the targets cycle a, d, c, b. First
		// round: choose, words 0 to 15 in order, shifts 7, 12, 17, 22.
		a = rotateLeft(a + choose(b, c, d) + this.wordBlock[0] - 680876936, 7) + b;
		d = rotateLeft(d + choose(a, b, c) + this.wordBlock[1] - 389564586, 12) + a;
		c = rotateLeft(c + choose(d, a, b) + this.wordBlock[2] + 606105819, 17) + d;
		b = rotateLeft(b + choose(c, d, a) + this.wordBlock[3] - 1044525330, 22) + c;
		a = rotateLeft(a + choose(b, c, d) + this.wordBlock[4] - 176418897, 7) + b;
		d = rotateLeft(d + choose(a, b, c) + this.wordBlock[5] + 1200080426, 12) + a;
		c = rotateLeft(c + choose(d, a, b) + this.wordBlock[6] - 1473231341, 17) + d;
		b = rotateLeft(b + choose(c, d, a) + this.wordBlock[7] - 45705983, 22) + c;
		a = rotateLeft(a + choose(b, c, d) + this.wordBlock[8] + 1770035416, 7) + b;
		d = rotateLeft(d + choose(a, b, c) + this.wordBlock[9] - 1958414417, 12) + a;
		c = rotateLeft(c + choose(d, a, b) + this.wordBlock[10] - 42063, 17) + d;
		b = rotateLeft(b + choose(c, d, a) + this.wordBlock[11] - 1990404162, 22) + c;
		a = rotateLeft(a + choose(b, c, d) + this.wordBlock[12] + 1804603682, 7) + b;
		d = rotateLeft(d + choose(a, b, c) + this.wordBlock[13] - 40341101, 12) + a;
		c = rotateLeft(c + choose(d, a, b) + this.wordBlock[14] - 1502002290, 17) + d;
		b = rotateLeft(b + choose(c, d, a) + this.wordBlock[15] + 1236535329, 22) + c;
		// Second round: majority, words starting at 1 in steps of 5 modulo 16, shifts 5, 9, 14,
		// 20.
		a = rotateLeft(a + majority(b, c, d) + this.wordBlock[1] - 165796510, 5) + b;
		d = rotateLeft(d + majority(a, b, c) + this.wordBlock[6] - 1069501632, 9) + a;
		c = rotateLeft(c + majority(d, a, b) + this.wordBlock[11] + 643717713, 14) + d;
		b = rotateLeft(b + majority(c, d, a) + this.wordBlock[0] - 373897302, 20) + c;
		a = rotateLeft(a + majority(b, c, d) + this.wordBlock[5] - 701558691, 5) + b;
		d = rotateLeft(d + majority(a, b, c) + this.wordBlock[10] + 38016083, 9) + a;
		c = rotateLeft(c + majority(d, a, b) + this.wordBlock[15] - 660478335, 14) + d;
		b = rotateLeft(b + majority(c, d, a) + this.wordBlock[4] - 405537848, 20) + c;
		a = rotateLeft(a + majority(b, c, d) + this.wordBlock[9] + 568446438, 5) + b;
		d = rotateLeft(d + majority(a, b, c) + this.wordBlock[14] - 1019803690, 9) + a;
		c = rotateLeft(c + majority(d, a, b) + this.wordBlock[3] - 187363961, 14) + d;
		b = rotateLeft(b + majority(c, d, a) + this.wordBlock[8] + 1163531501, 20) + c;
		a = rotateLeft(a + majority(b, c, d) + this.wordBlock[13] - 1444681467, 5) + b;
		d = rotateLeft(d + majority(a, b, c) + this.wordBlock[2] - 51403784, 9) + a;
		c = rotateLeft(c + majority(d, a, b) + this.wordBlock[7] + 1735328473, 14) + d;
		b = rotateLeft(b + majority(c, d, a) + this.wordBlock[12] - 1926607734, 20) + c;
		// Third round: parity, words starting at 5 in steps of 3 modulo 16, shifts 4, 11, 16, 23.
		a = rotateLeft(a + parity(b, c, d) + this.wordBlock[5] - 378558, 4) + b;
		d = rotateLeft(d + parity(a, b, c) + this.wordBlock[8] - 2022574463, 11) + a;
		c = rotateLeft(c + parity(d, a, b) + this.wordBlock[11] + 1839030562, 16) + d;
		b = rotateLeft(b + parity(c, d, a) + this.wordBlock[14] - 35309556, 23) + c;
		a = rotateLeft(a + parity(b, c, d) + this.wordBlock[1] - 1530992060, 4) + b;
		d = rotateLeft(d + parity(a, b, c) + this.wordBlock[4] + 1272893353, 11) + a;
		c = rotateLeft(c + parity(d, a, b) + this.wordBlock[7] - 155497632, 16) + d;
		b = rotateLeft(b + parity(c, d, a) + this.wordBlock[10] - 1094730640, 23) + c;
		a = rotateLeft(a + parity(b, c, d) + this.wordBlock[13] + 681279174, 4) + b;
		d = rotateLeft(d + parity(a, b, c) + this.wordBlock[0] - 358537222, 11) + a;
		c = rotateLeft(c + parity(d, a, b) + this.wordBlock[3] - 722521979, 16) + d;
		b = rotateLeft(b + parity(c, d, a) + this.wordBlock[6] + 76029189, 23) + c;
		a = rotateLeft(a + parity(b, c, d) + this.wordBlock[9] - 640364487, 4) + b;
		d = rotateLeft(d + parity(a, b, c) + this.wordBlock[12] - 421815835, 11) + a;
		c = rotateLeft(c + parity(d, a, b) + this.wordBlock[15] + 530742520, 16) + d;
		b = rotateLeft(b + parity(c, d, a) + this.wordBlock[2] - 995338651, 23) + c;
		// Fourth round: implyOp, words starting at 0 in steps of 7 modulo 16, shifts 6, 10, 15,
		// 21.
		a = rotateLeft(a + implyOp(b, c, d) + this.wordBlock[0] - 198630844, 6) + b;
		d = rotateLeft(d + implyOp(a, b, c) + this.wordBlock[7] + 1126891415, 10) + a;
		c = rotateLeft(c + implyOp(d, a, b) + this.wordBlock[14] - 1416354905, 15) + d;
		b = rotateLeft(b + implyOp(c, d, a) + this.wordBlock[5] - 57434055, 21) + c;
		a = rotateLeft(a + implyOp(b, c, d) + this.wordBlock[12] + 1700485571, 6) + b;
		d = rotateLeft(d + implyOp(a, b, c) + this.wordBlock[3] - 1894986606, 10) + a;
		c = rotateLeft(c + implyOp(d, a, b) + this.wordBlock[10] - 1051523, 15) + d;
		b = rotateLeft(b + implyOp(c, d, a) + this.wordBlock[1] - 2054922799, 21) + c;
		a = rotateLeft(a + implyOp(b, c, d) + this.wordBlock[8] + 1873313359, 6) + b;
		d = rotateLeft(d + implyOp(a, b, c) + this.wordBlock[15] - 30611744, 10) + a;
		c = rotateLeft(c + implyOp(d, a, b) + this.wordBlock[6] - 1560198380, 15) + d;
		b = rotateLeft(b + implyOp(c, d, a) + this.wordBlock[13] + 1309151649, 21) + c;
		a = rotateLeft(a + implyOp(b, c, d) + this.wordBlock[4] - 145523070, 6) + b;
		d = rotateLeft(d + implyOp(a, b, c) + this.wordBlock[11] - 1120210379, 10) + a;
		c = rotateLeft(c + implyOp(d, a, b) + this.wordBlock[2] + 718787259, 15) + d;
		b = rotateLeft(b + implyOp(c, d, a) + this.wordBlock[9] - 343485551, 21) + c;
		// Adding into the saved state chains this block onto all earlier ones. int overflow wraps
		// modulo 2^32, as MD5 requires.
		this.stateA += a;
		this.stateB += b;
		this.stateC += c;
		this.stateD += d;
		// Clearing the buffer keeps any word that is not written later at zero, such as the gap
		// between the last data word and the length words.
		this.wordIndex = 0;

		for (int i = 0; i != this.wordBlock.length; ++i) {
			this.wordBlock[i] = 0;
		}

	}
}
