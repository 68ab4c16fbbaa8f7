/*
 * Parses a tag's frames from an Mp3File as soon as it is constructed. readChunks seeks to the
 * frame start, reads each frame id up to the tag size given by the header, and keeps the first
 * reader for every known id in frames. Version 2 tags use three-byte ids, which are mapped by row
 * position onto the four-byte table before lookup. The getters read only those stored readers and
 * return "" or null for frames that were absent.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Id3Tag {
	/**
	 * Each ID_ constant is a row in chunkIds and chunkIdsShort and a slot in frames.
	 */
	private static final int ID_APIC = 0;
	private static final int ID_TALB = 1;
	private static final int ID_TCON = 2;
	private static final int ID_TIT2 = 3;
	private static final int ID_TPE1 = 4;
	private static final int ID_TRCK = 5;
	private static final int ID_TYER = 6;

	private static final byte[][] chunkIds = {
		{ 65, 80, 73, 67 },
		{ 84, 65, 76, 66 },
		{ 84, 67, 79, 78 },
		{ 84, 73, 84, 50 },
		{ 84, 80, 69, 49 },
		{ 84, 82, 67, 75 },
		{ 84, 89, 69, 82 }
	};

	/**
	 * Row z here pairs with row z of chunkIds.
	 */
	private static final byte[][] chunkIdsShort = {
		{ 80, 73, 67 },
		{ 84, 65, 76 },
		{ 84, 67, 79 },
		{ 84, 84, 50 },
		{ 84, 80, 49 },
		{ 84, 82, 75 },
		{ 84, 89, 69 }
	};

	/**
	 * First reader found per known id; a slot stays null when the frame is absent.
	 */
	private RecordReader[] frames;
	private Mp3File stream;
	private long offset;
	private Id3Header header;
	/**
	 * When set, scanning stops as soon as the ID_APIC slot is filled.
	 */
	private boolean imageOnly;

	public Id3Tag(Mp3File stream, long length, Id3Header header, boolean imageOnly) throws IOException {
		this.frames = new RecordReader[chunkIds.length];
		this.stream = stream;
		this.offset = length;
		this.header = header;
		this.imageOnly = imageOnly;
		// Frames are read eagerly; a RuntimeException is printed and rethrown so construction
		// fails.
		try {
			readChunks();
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the four-byte row at the index of the matching three-byte row. An unmatched id is
	 * returned unchanged, and its length then makes indexOfChunkId return -1.
	 */
	private static byte[] normalizeChunkId(byte[] chunkId) {
		for(int z = 0; z < chunkIdsShort.length; z++) {
			boolean match = true;
			for(int i = 0; i < chunkId.length; i++) {
				if(chunkIdsShort[z][i] != chunkId[i]) {
					match = false;
					break;
				}
			}
			if(match == true) {
				return chunkIds[z];
			}
		}
		return chunkId;
	}

	private static int indexOfChunkId(byte[] chunkId) {
		for(int z = 0; z < chunkIds.length; z++) {
			// Lengths must match first, so a three-byte id never matches a four-byte row.
			boolean match = chunkId.length == chunkIds[z].length;
			for(int i = 0; match && i < chunkId.length; i++) {
				if(chunkIds[z][i] != chunkId[i]) {
					match = false;
					break;
				}
			}
			if(match == true) {
				return z;
			}
		}
		return -1;
	}

	private void readChunks() throws IOException {
		stream.seek((int)offset);
		long tagEndOffset = offset + header.tagSize;
		int chunkIdLength;
		int chunkHeaderLength;
		// Frame headers take 6 bytes with 3-byte ids for version 2, and 10 bytes with 4-byte ids
		// otherwise.
		if(header.majorVersion == 2) {
			chunkIdLength = 3;
			chunkHeaderLength = 6;
		} else {
			chunkIdLength = 4;
			chunkHeaderLength = 10;
		}
		byte[] chunkId = new byte[chunkIdLength];
		while(stream.position < tagEndOffset) {
			// The scan ends when fewer bytes remain than a header needs, or when an id is all zero
			// bytes.
			if(tagEndOffset - stream.position < chunkHeaderLength) {
				break;
			}
			stream.read(chunkId);
			boolean zeroId = true;
			for(int i = 0; i < chunkId.length; i++) {
				if(chunkId[i] != 0) {
					zeroId = false;
					break;
				}
			}
			if(zeroId == true) {
				break;
			}
			byte[] chunkParserId = chunkId;
			if(header.majorVersion == 2) {
				chunkParserId = normalizeChunkId(chunkId);
			}
			int chunkTypeIndex = indexOfChunkId(chunkParserId);
			RecordReader chunk;
			// Unknown ids get a RecordStreamSkipper, index 0 a PayloadRecord, and every other
			// known id an EncodedText; the getters' casts depend on this mapping.
			switch(chunkTypeIndex) {
			default:
				chunk = new EncodedText(stream, stream.position, tagEndOffset, chunkId, header.majorVersion);
				break;
			case -1:
				chunk = new RecordStreamSkipper(stream, stream.position, tagEndOffset, chunkParserId, header.majorVersion);
				break;
			case 0:
				chunk = new PayloadRecord(stream, stream.position, tagEndOffset, chunkId, header.majorVersion);
				break;
			}
			// A repeated id is still read, but only its first reader is kept.
			if(chunkTypeIndex > -1 && frames[chunkTypeIndex] == null) {
				frames[chunkTypeIndex] = chunk;
				if(imageOnly) {
					if(chunkTypeIndex == 0) {
						break;
					}
				}
			}
		}
	}

	public final String getTitle() {
		if(frames[ID_TIT2] == null) {
			return "";
		}
		return ((EncodedText)frames[ID_TIT2]).readString();
	}

	public final Image getImage() {
		if(frames[ID_APIC] == null) {
			return null;
		}
		try {
			byte[] imageData;
			// Absent, empty or undecodable image data all give null.
			if((imageData = ((PayloadRecord)frames[ID_APIC]).data2) == null || imageData.length == 0) {
				return null;
			}
			return Image.createImage(imageData, 0, imageData.length);
		} catch(Exception e) {
			return null;
		}
	}

	public final String getArtist() {
		if(frames[ID_TPE1] == null) {
			return "";
		}
		return ((EncodedText)frames[ID_TPE1]).readString();
	}

	public final String getAlbum() {
		if(frames[ID_TALB] == null) {
			return "";
		}
		return ((EncodedText)frames[ID_TALB]).readString();
	}

	public final String getYear() {
		if(frames[ID_TYER] == null) {
			return "";
		}
		return ((EncodedText)frames[ID_TYER]).readString();
	}

	public final String getGenre() {
		if(frames[ID_TCON] == null) {
			return "";
		}
		int genreIndex = -1;
		String refinement = "";
		String genre;
		int genreStartIndex;
		int genreEndIndex;
		// Only text with a "(" followed later by ")" yields a genre; anything else gives "". For
		// "(7)Pop" the number 7 goes to GenreTable.getName and "/Pop" is appended. A non-number
		// inside the parentheses leaves the index at -1.
		if((genreStartIndex = (genre = ((EncodedText)frames[ID_TCON]).readString()).indexOf("(")) < 0 || (genreEndIndex = genre.indexOf(")")) <= genreStartIndex) {
			return refinement;
		}
		String substring = genre.substring(genreStartIndex + 1, genreEndIndex);
		try {
			genreIndex = Integer.parseInt(substring);
		} catch(NumberFormatException e) {
			e.printStackTrace();
		}
		refinement = GenreTable.getName(genreIndex);
		substring = null;
		if(genre.length() > genreEndIndex + 1) {
			substring = genre.substring(genreEndIndex + 1);
		}
		if(substring != null) {
			refinement = (new StringBuffer()).append(refinement).append("/").append(substring).toString();
		}
		return refinement;
	}

	public final String getTrackNumber() {
		if(frames[ID_TRCK] == null) {
			return "";
		}
		return ((EncodedText)frames[ID_TRCK]).readString();
	}
}
