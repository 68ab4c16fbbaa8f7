/*
 * Parses a comment frame's body from data: byte 0 is skipped, bytes 1 to 3 give the language, a
 * zero-terminated short description starts at offset 4, and the long description follows that
 * terminator.
 */
package unnamed;

import java.io.IOException;

public final class CommentFrame extends DataChunk {
	
		
	/** The short one-line description */
	private String shortDescription = "";
	/** The long description */
	private String longDescription = "";
	/** The ISO language code */
	private String language = "";
	
	public CommentFrame(FileStore origBuffer, long offset, long frameSize, byte[] frameData, byte frameFlags) throws IOException {
		super(origBuffer, offset, frameSize, frameData, frameFlags);
		
		if (this.data.length >= 4) {
			// read out language
			this.language = new String(this.data, 1, 3);
		}
				
		
		// If bytes 4 and 5 hold "hi" and byte 6 is zero, this gives 2, so the long text starts at
		// 4 + 2 + 1 = 7.
		int shortDescLen = this.lengthUntil(4, (byte)0);
		
		if (shortDescLen > 0) {
			this.shortDescription = new String(this.data, 4, shortDescLen);
		}
		
		int longDescStart = 4 + shortDescLen + 1;
		int longDescLen = this.lengthUntil(longDescStart, (byte)0);
		
		if (longDescLen > 0) {
			longDescription = new String(this.data, longDescStart, longDescLen);
		}
	}
	
	/**
	 * Counts bytes from start up to the first ch or the end of data; a start at or past the end
	 * yields 0.
	 */
	private int lengthUntil(int start, byte ch) {
		int result = 0;
		
		for (int i = start; i < this.data.length; i++) {
			if (this.data[i] == ch) break;
			result++;
		}
		
		return result;
	}
	
	public final String toString() {
		return "COMMENT-Frame" + this.language + 
			"SHORT: " + this.shortDescription + " LONG: " + this.longDescription;		
	}
}
