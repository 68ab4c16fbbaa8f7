/*
 * Decodes a 10-byte ID3v2 tag header into its version byte, four flag bits and tag size.
 */
package unnamed;

/**
 * Minimal ID3v2 header parser used by the MP3 metadata reader.
 */
public final class Id3Header {
	private byte[] header;
	public byte majorVersion;
	private boolean[] flags;
	public long tagSize;
	
	public Id3Header() {
		this.header = new byte[10];
		this.majorVersion = 0;
		this.flags = new boolean[4];
		this.tagSize = 0L;
	}
	
	public final void parseHeader(byte[] header) {
		if (header.length == 10) {
			this.header = header;
			this.decodeFlags();
		} else {
			// Any length other than 10 throws, and the previously held header stays in place.
			throw new ErrorCodeException(0x0000EA68);
		}
	}
	
	private void decodeFlags() {
		this.majorVersion = this.header[3];
		final byte flagsByte = this.header[5];
		// Bits 7 down to 4 of byte 5 become the four flags, highest first.
		this.flags[0] = (flagsByte & 0x80) != 0;
		this.flags[1] = (flagsByte & 0x40) != 0;
		this.flags[2] = (flagsByte & 0x20) != 0;
		this.flags[3] = (flagsByte & 0x10) != 0;
		this.tagSize = ByteUtils.readUnsigned(this.header, 6, 4, 7);
	}
}
