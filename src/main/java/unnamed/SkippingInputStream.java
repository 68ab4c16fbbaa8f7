/*
 * Gives InputStream subclasses a skip that discards bytes by reading them, through a static helper
 * that works on any stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class SkippingInputStream extends InputStream {
    private static byte[] skipBuffer;

    /**
     * Reads into a lazily created, shared 2048-byte buffer and discards its contents. Returns the
     * number of bytes actually skipped: fewer than amount at end of stream, and 0 for a zero or
     * negative amount.
     */
    public static long skipFully(InputStream in, long amount) throws IOException {
	byte[] skipBuffer = SkippingInputStream.skipBuffer;
	
	if (skipBuffer == null) {
	    SkippingInputStream.skipBuffer = skipBuffer = new byte[2048];
	}
	
	long remaining = amount;
	int chunkSize = skipBuffer.length;

	for (long bytesRead = 0L; remaining > 0; remaining -= bytesRead) {
	    if (remaining < chunkSize) {
		chunkSize = (int) remaining;
	    }
	    
	    bytesRead = in.read(skipBuffer, 0, chunkSize);
	    if (bytesRead < 0) {
		return amount - remaining;
	    }
		    
	}
		    
	return amount - remaining;
    }


    public long skip(long amount) throws IOException {
	return skipFully(this, amount);
    }

}
