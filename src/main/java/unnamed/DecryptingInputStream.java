/*
 * Produces a decrypted stream from two resources loaded at once. The key resource holds a 72-byte
 * record that the license store turns into a 16-byte key, followed by 16-byte per-block seeds. The
 * body resource holds a header, a passthrough chunk and then encrypted data. onStart submits both
 * requests. onStreamLoaded parses whichever arrives, and the second arrival runs initialize, which
 * sets up the cipher and resumes the transfer. read returns the chunk bytes first, then 2064-byte
 * buffers filled by decryptBlock, one per seed. Once the seeds are used up, it copies the
 * remaining body bytes unchanged. Failures go through fail() with numeric StatusException codes.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends Transfer implements LoadListener2 {

	private static final byte[] MAGIC_UPPER = { 77, 82, 65, 68 }; // "MRAD"
	private static final byte[] MAGIC_LOWER = { 109, 114, 97, 100 }; // "mrad"

	private int dataLength = 0;
	private int prefixLength = 0;
	private byte[] cipherText = null;
	private int cipherPos = 0;
	private int blockIndex = 0;
	private int subIndex = 0;
	private ResourceRequest source = null;
	private ResourceRequest headerSource = null;
	private final String path;
	private boolean headerReady = false;
	private boolean bodyReady = false;
	private int position = 0;
	private boolean exhausted = false;
	private Cipher ecbCipher = null;
	private Rc4Cipher cbcCipher = null;
	private int rekeyInterval = 0;
	private int blockCount = 0;
	private int blockSize = 0;
	private byte[] buffer = null;
	private ByteBlock key = null;
	private byte[] counter = null;
	private byte[] keystream = null;
	private int bufferRemaining = 0;
	private int bufferPos = 0;
	private int chunkRemaining = 0;
	private byte[] chunkHeader = null;
	private MeteredLicense keyStore;

	public DecryptingInputStream(String url, String path) {
		this.headerSource = new ResourceRequest(url, this, null, 2, null);
		this.source = new ResourceRequest(path, this, null, 2, null);
		this.path = path;
	}

	/**
	 * The key store must be fetched before submitting, because readHeader and readKeyBlock compare
	 * ids against it when the loads complete.
	 */
	public final void onStart() {
		MozartMidlet midlet = UiTheme.getInstance().midlet;
		this.keyStore = (MeteredLicense) midlet.getComponent(9);

		ConnectionManager connectionManager;
		(connectionManager = (ConnectionManager) midlet.getComponent(1)).submit(this.headerSource);
		connectionManager.submit(this.source);
	}

	/**
	 * Releases both requests and drops the key, seed and buffer arrays so no key material stays
	 * reachable after close.
	 */
	public final void onClose() {
		if (this.headerSource != null) {
			this.headerSource.onRequest();
			this.headerSource = null;
		}

		if (this.source != null) {
			this.source.onRequest();
			this.source = null;
		}

		this.buffer = null;
		this.keystream = null;
		this.counter = null;
		this.key = null;
		this.cipherText = null;
	}

	public final String getName() {
		return this.path;
	}

	/**
	 * Serves three phases in order: the saved chunkHeader bytes, then chunk bytes read straight
	 * from the source, then buffered output refilled by decryptBlock until length is met or the
	 * source is exhausted. chunkRemaining counts the chunkHeader bytes too, so it is decremented
	 * in both of the first two phases. Returns -1 only when nothing was copied. Any exception
	 * cancels the transfer and is rethrown.
	 */
	public final int read(byte[] out, int offset, int length) throws IOException {
		checkNotFailed();

		try {
			int total = 0;
			int remaining = length;
			int dest = offset;

			if (this.chunkHeader != null) {
				int min = Math.min(remaining, this.chunkHeader.length - this.bufferPos);
				System.arraycopy(this.chunkHeader, this.bufferPos, out, dest, min);
				this.bufferPos += min;
				total = 0 + min;
				dest += min;
				this.chunkRemaining -= min;
				remaining -= min;

				if (this.bufferPos == this.chunkHeader.length) {
					this.bufferPos = 0;
					this.chunkHeader = null;
				}
			}

			if (this.chunkRemaining > 0) {
				int min = Math.min(remaining, this.chunkRemaining);
				int got = this.source.readChunk(out, dest, min);
				total += got;
				dest += got;
				this.chunkRemaining -= got;
				remaining -= got;
			}

			while (total < length) {
				if (this.bufferRemaining > 0) {
					int count;
					if (this.bufferRemaining >= remaining) {
						count = remaining;
					} else {
						count = this.bufferRemaining;
					}

					System.arraycopy(this.buffer, this.bufferPos, out, dest, count);
					this.bufferPos += count;
					this.bufferRemaining -= count;
					remaining -= count;
					total += count;
					dest += count;
					continue;
				}

				if (this.exhausted) {
					break;
				}

				decryptBlock();
			}

			this.position += total;

			if (total > 0) {
				// Marks completion once the position reaches getLength, the seed bytes plus the
				// body bytes after the header.
				setComplete(this.position >= this.prefixLength + this.dataLength);
				return total;
			}
		} catch (RuntimeException ex) {
			checkNotFailed();
			cancel();
			throw ex;
		} catch (IOException ex) {
			checkNotFailed();
			cancel();
			throw ex;
		}

		return -1;
	}

	/**
	 * 2064 is one full decrypted buffer of 16 × (1 seed byte + 128 body bytes); 2048 is reported
	 * while chunk bytes remain.
	 */
	public final int getAvailable() {
		if (this.chunkRemaining == 0) {
			return 2064;
		}

		return 2048;
	}

	public final int getPosition() {
		return this.position;
	}

	public final int getLength() {
		return this.dataLength + this.prefixLength;
	}

	public final long skip(long n) throws IOException {
		throw new IOException();
	}

	/**
	 * limit is the body resource length. headerLength includes its own 4-byte field, so it must be
	 * between 36 and limit, and prefixLength keeps the body bytes that follow the header. Only the
	 * first min(1024, headerLength) bytes are kept in head. They are filled from offset 4 because
	 * the length is already consumed, and the rest is skipped. The tag at 4 and the key id at 12
	 * are checked. Mode byte 20 chooses the cipher, and byte 21 sets the rekey interval. The short
	 * at 22 gives the sub-block count. The chunk's last 4 bytes give the length of what follows
	 * it. Example: chunkLen 100 with a trailing value of 500 gives chunkRemaining 608.
	 */
	private boolean readHeader(int limit) {
		try {
			byte[] header = new byte[4];
			this.source.readChunk(header, 0, 4);
			int headerLength;

			if ((headerLength = ByteUtils.readLength(header, 0)) < 36) {
				throw new StatusException(9);
			} else if (headerLength > limit) {
				throw new StatusException(9);
			} else {
				this.prefixLength = limit - headerLength;

				byte[] head = new byte[Math.min(1024, headerLength)];
				this.source.readChunk(head, 4, head.length - 4);

				if (!ByteArrays.matchesTagAt(head, 4, MAGIC_LOWER)) {
					throw new StatusException(9);
				} else if (ByteUtils.readInt(head, 12) != this.keyStore.getPriority()) {
					throw new StatusException(5);
				} else {
					byte mode;
					switch(mode = head[20]) {
					case 0:
						this.ecbCipher = new Cipher();
						break;
					case 1:
						this.cbcCipher = new Rc4Cipher();
						this.rekeyInterval = head[21];
						break;
					default:
						throw new StatusException(5);
					}

					this.blockCount = ByteUtils.readShort(head, 22);

					// skip the rest of the header beyond the first 1024 bytes
					int got;
					// Example: headerLength 1500 leaves 476 bytes to discard after the first 1024;
					// a read of zero or less fails with code 9.
					for (int remaining = headerLength - head.length; remaining > 0; remaining -= got) {
						if ((got = this.source.readChunk(head, 0, Math.min(remaining, head.length))) <= 0) {
							throw new StatusException(9);
						}
					}

					this.source.readChunk(header, 0, header.length);
					int chunkLen;

					if ((chunkLen = ByteUtils.readLength(header, 0)) > 4000) {
						throw new StatusException(9);
					} else {
						this.chunkHeader = new byte[chunkLen + 4];
						System.arraycopy(header, 0, this.chunkHeader, 0, 4);
						this.source.readChunk(this.chunkHeader, 4, chunkLen);
						this.chunkRemaining = chunkLen + ByteUtils.readLength(this.chunkHeader, chunkLen) + 4 + 4;
						return true;
					}
				}
			}
		} catch (IOException ex) {
			fail(new StatusException(9));
		} catch (RuntimeException ex) {
			fail(ex);
		}

		return false;
	}

	/**
	 * dataLength must be a multiple of 16 because it holds whole seeds. The 72-byte record needs
	 * the upper-case tag at 0 (code 10), a key id at 4 matching the store (code 5) and a record
	 * the store accepts (code 4). The first 16 decrypted bytes become the key, and the seeds are
	 * read next. An IOException maps to code 10.
	 */
	private boolean readKeyBlock() {
		try {
			if (this.dataLength % 16 != 0) {
				throw new StatusException(10);
			} else {
				byte[] header = new byte[72];
				if (this.headerSource.readChunk(header, 0, 72) != 72) {
					throw new StatusException(10);
				}

				int keyId = ByteUtils.readInt(header, 4);

				if (!ByteArrays.matchesTagAt(header, 0, MAGIC_UPPER)) {
					throw new StatusException(10);
				} else if (keyId != this.keyStore.getPriority()) {
					throw new StatusException(5);
				} else if (!this.keyStore.hasValidRecord(header)) {
					throw new StatusException(4);
				}

				byte[] keyBytes;

				if ((keyBytes = this.keyStore.decryptRecord(header)) == null) {
					throw new StatusException(10);
				}

				this.key = new ByteBlock(keyBytes, 0, 16);
				this.cipherText = new byte[this.dataLength];
				if (this.headerSource.readChunk(this.cipherText, 0, this.dataLength) != this.dataLength) {
					throw new StatusException(10);
				}

				return true;
			}
		} catch (IOException ex) {
			fail(new StatusException(10));
		} catch (RuntimeException ex) {
			fail(ex);
		}

		return false;
	}

	/**
	 * Each 16-byte seed covers 16 × 128 = 2048 encrypted body bytes. The body after the chunk
	 * therefore minus dataLength × 128 must leave a plain tail of 0..2048 bytes. Example:
	 * dataLength 32 means 2 seeds and 4096 encrypted bytes. The key store and the raw key are
	 * dropped once the cipher holds the key.
	 */
	private void initialize() {
		try {
			int extra;
			if ((extra = this.prefixLength - this.chunkRemaining - this.dataLength * 128) < 0 || extra > 2048) {
				throw new StatusException(9);
			} else {
				this.keyStore = null;
				this.buffer = new byte[2064];
				this.counter = new byte[16];
				this.keystream = new byte[16];

				if (this.ecbCipher != null) {
					this.ecbCipher.init(true, this.key);
					this.blockSize = this.ecbCipher.getBlockSize();
				} else {
					this.cbcCipher.setKey(this.key);
					this.blockSize = 16;
				}

				this.key = null;
				resume();
			}
		} catch (Exception ex) {
			fail(ex);
		}
	}

	/**
	 * For each seed, writes 16 segments into the buffer, each made of one seed byte followed by
	 * 128 body bytes. The first blockCount sub-blocks of the buffer get a fresh keystream from the
	 * counter, and the sub-index in the counter advances with each one. Later sub-blocks are XORed
	 * with the last keystream again. The RC4 cipher is reset when (blockIndex + 1) is a multiple
	 * of the rekey interval. After the last seed, body bytes are copied undecrypted. The source is
	 * released once all its content has been read.
	 */
	private void decryptBlock() throws IOException {
		this.subIndex = 0;
		if (this.cbcCipher != null && this.rekeyInterval != 0 && (this.blockIndex + 1) % this.rekeyInterval == 0) {
			this.cbcCipher.reset();
		}

		if (this.cipherPos < this.cipherText.length) {
			// counter block: 16 key bytes with block and sub-block indexes written at 12 and 14
			System.arraycopy(this.cipherText, this.cipherPos, this.counter, 0, 16);
			ByteUtils.writeShort(this.counter, this.blockIndex, 12);
			ByteUtils.writeShort(this.counter, this.subIndex, 14);
			int off = 0;

			for (int idx = 0; idx < 16; idx++) {
				this.buffer[off++] = this.cipherText[this.cipherPos + idx];
				this.source.readChunk(this.buffer, off, 128);

				for (int step = 0; step < 128; step += this.blockSize) {
					if (this.subIndex < this.blockCount) {
						if (this.ecbCipher != null) {
							this.ecbCipher.processBlock(this.counter, 0, this.keystream, 0);
							ByteUtils.xorBlock(this.buffer, off, this.keystream);
						} else {
							this.cbcCipher.process(this.counter, this.keystream, 0, 16, this.buffer, off);
						}

						this.subIndex++;
						ByteUtils.writeShort(this.counter, this.subIndex, 14);
					} else {
						ByteUtils.xorBlock(this.buffer, off, this.keystream);
					}

					off += 16;
				}
			}

			this.blockIndex++;
			this.bufferRemaining = 2064;
			this.cipherPos += 16;
		} else {
			this.bufferRemaining = this.source.readChunk(this.buffer, 0, 2064);
		}

		this.bufferPos = 0;
		if (this.source.bytesRead >= this.source.contentLength) {
			this.source.onRequest();
			this.source = null;
			this.exhausted = true;
		}
	}

	/**
	 * A length over Integer.MAX_VALUE fails before the int casts below. For the key resource,
	 * dataLength is the bytes after the 72-byte record. The body request keeps autoRelease false
	 * so its stream stays open for later reads.
	 */
	public final void onStreamLoaded(ResourceRequest loaded, InputStream stream, long length) {
		if (this.state == 3) {
			return;
		} else if (length > 2147483647L) {
			fail(new IOException("Resource larger than 2 GiB"));
			return;
		}

		if (loaded == this.headerSource) {
			this.dataLength = (int) length - 72;
			if (!readKeyBlock()) {
				return;
			}
		} else if (!readHeader((int) length)) {
			return;
		} else {
			loaded.autoRelease = false;
		}

		// The flags are set under the lock, so only the callback that arrives second reaches
		// initialize, and it does so once.
		synchronized (this) {
			if (loaded == this.headerSource) {
				this.headerReady = true;
				if (!this.bodyReady) {
					return;
				}
			} else {
				this.bodyReady = true;
				if (!this.headerReady) {
					return;
				}
			}
		}

		initialize();
	}

	/**
	 * Code 8 marks a key resource failure and code 7 a body failure.
	 */
	public final void onLoadError(ResourceRequest src, Exception ex) {
		if (this.headerSource.equals(src)) {
			fail(new StatusException(8, ex.toString()));
		} else {
			fail(new StatusException(7, ex.toString()));
		}
	}

	public final boolean isEndOfData() {
		return false;
	}
}
