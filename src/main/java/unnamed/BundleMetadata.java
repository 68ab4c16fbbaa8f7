/*
 * Opens a file through FileStore and parses a length-prefixed binary header into media metadata:
 * three ints, four length-prefixed UTF-8 strings, a 4-byte string, a short bitrate and an optional
 * embedded image. Callers construct it, call open() to parse, then read the results through the
 * getters. Fields stay null or -1 until open succeeds. If parsing throws an IOException, open
 * closes the file before rethrowing, so a failed open leaves no file held.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BundleMetadata extends FileStore implements MediaItem {

	private String title;
	private String artist;
	private String path;
	private Image artwork;
	private String mimeType;
	private int bitrate;
	private String url;
	private int trackNumber;
	private int width;
	private int year;

	/**
	 * Numeric fields start at -1 so a caller can tell a value the header never supplied from a
	 * real zero; mimeType is not set here and stays null until parsed.
	 */
	public BundleMetadata(String filePath) throws IOException {
		super(filePath, 1);
		this.bufferSize = 512;
		this.title = null;
		this.artist = null;
		this.path = null;
		this.artwork = null;
		this.bitrate = -1;
		this.url = null;
		this.trackNumber = -1;
		this.width = -1;
		this.year = -1;
		setMode(1);
	}

	public final String getTitle() {
		return this.title;
	}

	public final String getArtist() {
		return this.artist;
	}

	public final String getPath() {
		return this.path;
	}

	public final Image getArtwork() {
		return this.artwork;
	}

	public final long getSize() {
		return this.size;
	}

	public final String getMimeType() {
		return this.mimeType;
	}

	public final int getBitrate() {
		return this.bitrate;
	}

	public final String getUrl() {
		return this.url;
	}

	public final int getTrackNumber() {
		return this.trackNumber;
	}

	public final int getYear() {
		return this.year;
	}

	public final int getWidth() {
		return this.width;
	}

	/**
	 * Returns a constant 800 whatever the header holds, unlike getWidth, which comes from the
	 * parsed header.
	 */
	public final int getHeight() {
		return 800;
	}

	/**
	 * The leading 4-byte length counts itself, so the body read is headerLength - 4 bytes. A
	 * length above the file size is rejected, and a length of zero or less skips parsing entirely.
	 * The body's first 24 bytes are skipped. Track, year and width are ints at 24, 28 and 32, and
	 * the title length is a short at 36. Example: a title length of 5 puts the title at 38..42 and
	 * the artist length at 43. With no title, pos is still 38, because 24+4+4+4+2 = 38.
	 */
	private void parseHeader() throws IOException {
		byte[] header = new byte[4];
		read(header);
		int headerLength;

		if ((headerLength = ByteUtils.readLength(header, 0)) > this.size) {
			throw new IOException("header length invalid");
		} else if (headerLength > 0) {
			byte[] body = new byte[headerLength - 4];
			read(body);
			int pos = 24;
			this.trackNumber = ByteUtils.readInt(body, 24);
			pos += 4;
			this.year = ByteUtils.readInt(body, 28);
			pos += 4;
			this.width = ByteUtils.readInt(body, 32);
			pos += 4;
			int titleLength = ByteUtils.readShort(body, 36);
			pos += 2;

			if (titleLength > 0) {
				this.title = TextUtils.decodeUtf8(body, 38, titleLength);
				pos = 38 + titleLength;
			}

			int artistLength = ByteUtils.readShort(body, pos);
			pos += 2;

			if (artistLength > 0) {
				this.artist = TextUtils.decodeUtf8(body, pos, artistLength);
				pos += artistLength;
			}

			int pathLength = ByteUtils.readShort(body, pos);
			pos += 2;

			if (pathLength > 0) {
				this.path = TextUtils.decodeUtf8(body, pos, pathLength);
				pos += pathLength;
			}

			int mimeLength = ByteUtils.readShort(body, pos);
			pos += 2;

			if (mimeLength > 0) {
				this.mimeType = TextUtils.decodeUtf8(body, pos, mimeLength);
				pos += mimeLength;
			}

			// Four raw bytes decoded with the platform default charset, not UTF-8 like the strings
			// before it; the two bytes after the bitrate are skipped unread.
			this.url = new String(body, pos, 4);
			pos += 4;
			this.bitrate = ByteUtils.readShort(body, pos);
			pos += 2;
			pos += 2;

			// headerLength is reused as the image length, and the image bytes start 4 bytes later.
			// A decoding failure is only printed and leaves artwork null, so open still succeeds.
			if ((headerLength = ByteUtils.readLength(body, pos)) > 0) {
				try {
					this.artwork = Image.createImage(body, pos + 4, headerLength);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public final void open() throws IOException {
		try {
			parseHeader();
		} catch (IOException ex) {
			closeFile();
			throw ex;
		}
	}
}
