/*
 * Reads tag metadata from an MP3 file through the inherited file buffer; tags are found only once
 * prepare has run. prepare looks for an ID3v2 tag at the start, then just before a trailing
 * 128-byte ID3v1 block, then for the ID3v1 block, and finally at the very end. If reading fails it
 * closes the file and rethrows. Each getter prefers the ID3v2 tag, falls back to the ID3v1 fields,
 * and otherwise returns an empty string, -1 or null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The {@link MediaItem} implementation for MP3 files.
 */
public final class Mp3File extends FileBuffer implements MediaItem {
	private TrackInfo v1Tag;
	private Id3Tag v2Tag;
	private byte[] headerBuffer;
	private boolean skipV1;
	
	/**
	 * skipV1 controls the ID3v1 search and is also handed on to Id3Tag.
	 */
	public Mp3File(final String path, final boolean skipV1) throws IOException {
		super(path, 1);
		this.v1Tag = null;
		this.v2Tag = null;
		this.headerBuffer = null;
		this.cacheSize = 512;
		this.setCacheMode(1);
		this.skipV1 = skipV1;
	}
	
	private void scanTags() throws IOException {
		this.headerBuffer = null;
		
		// Files under 10 bytes throw. The ten-byte buffer is reused by every header check and then
		// parsed by openV2Tag.
		if (this.fileSize >= 10) {
			this.headerBuffer = new byte[10];
			this.seek(0);
			
			if (this.matchesId3(false)) {
				// The argument is where the tag data starts: 10 after a leading header, or for a
				// footer, the footer position minus the size stored in it. For example, a
				// 5000-byte file with a 300-byte tag before the ID3v1 block gives 5000 - 10 - 128
				// - 300 = 4562.
				this.openV2Tag(10);
			} else {
				if ((long) 138 <= this.fileSize) {
					this.seek((int) (this.fileSize - (long) 128 - (long) 10));
					
					if (this.matchesId3(true)) {
						this.openV2Tag(this.fileSize - (long) 10 - (long) 128 - ByteUtils.readUnsigned(this.headerBuffer, 6, 4, 7));
						return;
					}
				}
				// With skipV1 set, readV1Tag reports a tag for any file of at least 128 bytes
				// without reading it, so the method returns here and the end-of-file footer check
				// does not run.
				final boolean hasV1Tag = this.readV1Tag();
				if (hasV1Tag) {
					return;
				}
				
				this.seek((int) (this.fileSize - (long) 10));
				if (this.matchesId3(true)) {
					this.openV2Tag(this.fileSize - (long) 10 - ByteUtils.readUnsigned(this.headerBuffer, 6, 4, 7));
				}
			}
		} else {
			throw new IOException("file too short");
		}
	}
	
	// a footer stores the "ID3" marker reversed as "3DI"
	private boolean matchesId3(final boolean isLast) throws IOException {
		this.read(this.headerBuffer);
		int direction;
		if (isLast) {
			direction = -1;
		} else {
			direction = 1;
		}
		
		// For a footer, direction -1 checks bytes 2, 1 and 0 in place of 0, 1 and 2.
		if (this.headerBuffer[1 - direction] != 73 || this.headerBuffer[1] != 68 || this.headerBuffer[1 + direction] != 51)
			return false;
        // The version must be 0 to 4 and byte 4 must not be 0xFF. Each size byte needs its top bit
        // clear, as the seven-bit-per-byte ID3v2 size format requires.
        if (this.headerBuffer[3] < 0 || this.headerBuffer[3] > 4 || this.headerBuffer[4] == -1)
            return false;
        if (this.headerBuffer[6] < 0 || this.headerBuffer[7] < 0 || this.headerBuffer[8] < 0 || this.headerBuffer[9] < 0) {
            return false;
        }
		return true;
	}
	
	/**
	 * The ID3v1 block is the last 128 bytes: a three-byte marker followed by a 125-byte body of
	 * fixed-width fields. The 28 bytes at offset 94 are read but dropped.
	 */
	private boolean readV1Tag() throws IOException {
		boolean isTag = false;
		
		if ((long) 128 <= this.fileSize) {
			if (this.skipV1) {
				isTag = true;
			} else {
				this.seek((int) (this.fileSize - (long) 128));
				final byte[] tagId = new byte[3];
				this.read(tagId);
				if ((char) (tagId[0] & 255) == 84 && (char) (tagId[1] & 255) == 65 && (char) (tagId[2] & 255) == 71) {
					final byte[] tagBody = new byte[125];
					this.read(tagBody);
					final TrackInfo trackInfo = new TrackInfo();
					final String title = readFixedString(tagBody, 0, 30);
					final String artist = readFixedString(tagBody, 30, 30);
					final String album = readFixedString(tagBody, 60, 30);
					final String year = readFixedString(tagBody, 90, 4);
					readFixedString(tagBody, 94, 28);
					byte count = -1;
					// A track number counts only when byte 122 is zero and byte 123 is non-zero;
					// otherwise it stays -1.
					if (tagBody[122] == (byte) 0 && (count = tagBody[123]) == (byte) 0) {
						count = -1;
					}
					final byte type = tagBody[124];
					trackInfo.title = title;
					trackInfo.artist = artist;
					trackInfo.album = album;
					trackInfo.year = year;
					trackInfo.track = (int) count;
					trackInfo.genreCode = type;
					this.v1Tag = trackInfo;
					isTag = true;
				}
			}
		}
		
		return isTag;
	}
	
	/**
	 * Stops at the first zero byte, so a 30-byte field holding 5 bytes followed by zeros gives a
	 * 5-character string. Each byte becomes the char with the same unsigned value.
	 */
	private static String readFixedString(final byte[] str, final int start, final int len) {
		final StringBuffer buffer = new StringBuffer(len);
		
		for (int index = start; index < start + len; ++index) {
			final byte str_char = str[index];
			if (str_char == (byte) 0) {
				break;
			}
			
			buffer.append((char) (str_char & 255));
		}
		
		return buffer.toString();
	}
	
	/**
	 * Only the first tag found is kept.
	 */
	private void openV2Tag(final long tagSize) throws IOException {
		if (this.v2Tag == null) {
			final Id3Header header = new Id3Header();
			header.parseHeader(this.headerBuffer);
			this.v2Tag = new Id3Tag(this, tagSize, header, this.skipV1);
		}
	}
	
	private boolean hasV2Tag() {
		boolean found = false;
		
		if (this.v2Tag != null) {
			found = true;
		}
		
		return found;
	}
	
	public final String getAlbum() {
		String name;
		if (this.hasV2Tag()) {
			name = this.v2Tag.getAlbum();
		} else if (this.v1Tag != null) {
			name = this.v1Tag.album;
		} else {
			name = "";
		}
		
		return name;
	}
	
	public final String getTitle() {
		String name;
		if (this.hasV2Tag()) {
			name = this.v2Tag.getTitle();
		} else if (this.v1Tag != null) {
			name = this.v1Tag.title;
		} else {
			name = "";
		}
		
		return name;
	}
	
	public final String getArtistName() {
		String name;
		if (this.hasV2Tag()) {
			name = this.v2Tag.getArtist();
		} else if (this.v1Tag != null) {
			name = this.v1Tag.artist;
		} else {
			name = "";
		}
		
		return name;
	}
	
	public final String getYear() {
		String name;
		if (this.hasV2Tag()) {
			name = this.v2Tag.getYear();
		} else if (this.v1Tag != null) {
			name = this.v1Tag.year;
		} else {
			name = "";
		}
		
		return name;
	}
	
	public final Image getImage() {
		Image image;
		if (this.v2Tag != null) {
			image = this.v2Tag.getImage();
		} else {
			image = null;
		}
		
		return image;
	}
	
	public final String getGenre() {
		String name;
		if (this.hasV2Tag()) {
			name = this.v2Tag.getGenre();
		} else if (this.v1Tag != null) {
			name = this.v1Tag.getGenre();
		} else {
			name = "";
		}
		
		return name;
	}
	
	/**
	 * An ID3v2 track string that does not parse as an integer, such as "3/12", gives -1. The ID3v1
	 * number is returned as stored.
	 */
	public final int getTrackNumber() {
		String index;
		if (this.hasV2Tag()) {
			index = this.v2Tag.getTrackNumber();
		} else if (this.v1Tag != null) {
			return this.v1Tag.track;
		} else {
			index = "-1";
		}
		
		int id;
		try {
			id = Integer.parseInt(index);
		} catch (NumberFormatException e) {
			id = -1;
		}
		
		return id;
	}
	
	public final long getFileSize() {
		return this.fileSize;
	}
	
	public final int getParentId() {
		return -1;
	}
	
	public final int getRank() {
		return -1;
	}
	
	public final int getTrackId() {
		return -1;
	}
	
	public final int getFlags() {
		return 0;
	}
	
	public final void prepare() throws IOException {
		try {
			this.scanTags();
		} catch (IOException e) {
			this.close();
			throw e;
		}
	}
}
