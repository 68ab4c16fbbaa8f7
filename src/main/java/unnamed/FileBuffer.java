package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/*
 *  Wrapper for the underlying MIDP file API. The input and output streams are
 *  kept open across multiple read and write requests, and an optional
 *  in-memory cache reduces the number of read operations on the file
 *  connection.
 */

public class FileBuffer
{
    // The wrapped file connection.
    private FileConnection file = null;

    // Path of the wrapped file.
    public String path;

    //handy variable to store the true size of file.
    public int fileSize;

    // Input and output streams associated with this file.
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * writePending marks bytes written since the last flush. flushNeeded makes the next read flush
     * the output, or close it in output mode 2.
     */
    private boolean writePending = false;
    private boolean flushNeeded = false;

    // The local position and offset of the input and output streams
    public int position = 0;
    /**
     * Absolute file offsets where the open input and output streams currently sit. A request
     * starting exactly there reuses the stream.
     */
    private int inputPos = 0;
    private int outputPos = 0;

    // The cache itself.
    private boolean cacheDirty;
    private byte[] cache = null;
    /**
     * Read when the cache array is allocated. The array keeps that size until setCacheMode
     * discards it.
     */
    public int cacheSize = 128;
    private int cacheStart;
    private int cacheLength;
    // Cache mode: 0 = none, 1 = read, 2 = read/write cache.
    public int mode = 0;

    // Specific system workarounds
    public boolean resetInputOnWrite;

    /**
     * flushOutput flushes the stream in mode 1 and closes it in mode 2. Other values do neither.
     */
    private int outputMode;
    private boolean useNativeSkip;

    //
    // Construct the instance with the specified path to an existing file.
    //
    public FileBuffer(final String npath, final int mode) throws IOException
    {
        this(npath, mode, false);
    }

    //
    // Construct the instance with the specified path to a file.
    //
    public FileBuffer(final String npath,
                      final int mode,
                      final boolean autoCreate) throws IOException
    {
        // Initialize this instance's member variables.
        try {
            final AppConfig config = AppConfig.getInstance();
            this.outputMode =
                config.getInt("outputstream.mode", 1);
            this.resetInputOnWrite =
                config.getBoolean("inputstream.needs.reset", false);

            cacheDirty = false;
            cacheStart = 0;
            cacheLength = 0;
            useNativeSkip = config.getBoolean("use.native.file.skip", true);

            // Normalize the specified path into a URI.
            path = PathUtil.toFileUrl(npath);

            // Open the file into the underlying I/O stream.
            file = FileUtil.openConnection(path, mode | Connector.READ);
            if (!file.exists()) {
                if (autoCreate) {
                    file.create();
                } else {
                    throw new IOException("file does not exist");
                }
            }

            // Save the file size, too.
            fileSize = (int)file.fileSize();
        } catch (Exception ex) {
            // Any failure, including a missing file, closes the connection and is rethrown as
            // IOException carrying the original text.
            FileUtil.closeQuietly((Connection) file);
            throw new IOException(ex.toString());
        }
    }

    //
    // Close the input stream.
    //
    private void closeInputStream() throws IOException
    {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
            inputPos = 0;
        }
    }

    //
    // Close the wrapped file.
    //
    public final void close() throws IOException
    {
        IOException errorToThrow = null;
        // The dirty cache is written before the streams close.
        try {
            commitCache();
        } catch (IOException e) {
            errorToThrow = e;
        }
        try {
            closeInputStream();
        } catch (IOException e) {
            errorToThrow = e;
        }

        // An output close error replaces an input close error. The connection is still closed
        // before the error is thrown.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                errorToThrow = e;
            }
            outputStream = null;
        }

        FileUtil.closeQuietly((Connection) file);
        file = null;

        // if we had an exception closing the input stream or output stream,
        // throw it now
        if (errorToThrow != null) {
            throw errorToThrow;
        }
    }

    //
    // Delete the file associated with this instance.
    //
    public final void delete() throws IOException
    {
        if (file != null) {
            try {
                closeInputStream();

                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }

                // Both streams are closed first. The cache is not committed here.
                file.delete();
            } finally {
                //additionally close file's connection
                file.close();
            }
        }
    }

    //
    // Flushes the output stream completely, either by calling flush on the
    // output stream or by closing the stream
    //
    private void flushOutput() throws IOException
    {
        if (outputStream != null && flushNeeded) {
            // In mode 2 the stream is dropped, and the next write reopens it at its offset.
            switch(outputMode) {
                case 1:
                    outputStream.flush();
                    writePending = false;
                    break;
                case 2:
                    outputStream.close();
                    outputStream = null;
                    break;
            }
            flushNeeded = false;
        }
    }

    //
    // Try to read "count" bytes into the buffer "b" at index offset "pos" from
    // the file at location "offset".
    //
    private int readAt(final int offset,
                       final byte[] b,
                       int pos,
                       final int count) throws IOException
    {
        if (count == 0) {
            return 0;
        }
        // An offset equal to fileSize also throws, so callers must not read at end of file.
        if (offset >= fileSize) {
            throw new IOException("cannot read beyond end of file");
        }

        // Pending output is flushed first so the input stream sees the written bytes.
        flushOutput();

        // Open the input stream in the proper location.
        openInputAt(offset);

        // Read in a loop and return the total number of bytes read.
        int already = 0;
        int remaining = count;
        while (already < count) {
            final int n = inputStream.read(b, pos + already, remaining);
            if (n >= 0) {
                already += n;
                remaining -= n;
                inputPos += n;
            } else if (already == 0) {
                already = -1;
                break;
            } else {
                break;
            }
        }

        // Return the total number of bytes read.
        return already;
    }

    //
    // Open the output stream at the specified offset.
    //
    private void openOutputAt(final int offset) throws IOException
    {
        if (offset < 0) {
            throw new IOException("negative skip");
        }
        // Reused only when the write continues exactly where the last one ended.
        if (outputStream != null && offset == outputPos) {
            return;
        }

        // Close the output stream if it is already open at another offset.
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }

        // Open the output stream and set the current output offset.
        outputStream = file.openOutputStream(offset);
        outputPos = offset;
        writePending = false;
        flushNeeded = false;
    }

    //
    // Open the input stream at the specified offset.
    //
    private void openInputAt(final int offset) throws IOException
    {
        if (offset < 0) {
            throw new IOException("negative skip");
        }

        // Input only moves forward, so going back reopens from 0 and skips. For example, at
        // inputPos 500, offset 100 reopens and skips 100, while offset 800 skips 300 on the open
        // stream.
        if ((inputStream != null) && (offset < inputPos)) {
            inputStream.close();
            inputStream = null;
        }

        if (inputStream == null) {
            final InputStream tempStream = file.openInputStream();
            inputPos = 0;
            inputStream = tempStream;
        }

        final int toSkip = offset - inputPos;
        if (toSkip > 0) {
            TextUtils.skipBytes(inputStream, toSkip, useNativeSkip);
        }
        // Assumes skipFully advanced exactly toSkip bytes.
        inputPos = offset;
    }

    //
    // Write the specified buffer through the output stream.
    //
    private void writeAt(final int offset,
                         final byte[] b,
                         final int pos,
                         final int length,
                         final boolean flush) throws IOException
    {
        // When configured, drop the input stream before writing so that
        // later reads reopen it.
        if (resetInputOnWrite && ((offset+length) > inputPos)) {
            closeInputStream();
        }

        openOutputAt(offset);
        outputStream.write(b, pos, length);
        outputPos += length;

        if (flush) {
            outputStream.flush();
            writePending = false;
            // In output mode 2 flushNeeded stays true, so the next read still closes the stream
            // through flushOutput.
            flushNeeded = (outputMode == 2);
        } else {
            writePending = true;
            flushNeeded = true;
        }

        // Writing past the end grows fileSize. For example, 20 bytes at offset 90 of a 100-byte
        // file give 110.
        if (outputPos >= fileSize) {
            fileSize = outputPos;
        }
    }

    //
    // Flush the contents of the output stream.
    //
    public final void flush() throws IOException
    {
        commitCache();
        if (outputStream != null && writePending) {
            outputStream.flush();
            writePending = false;
            flushNeeded = (outputMode == 2);
        }
    }

    //
    // Flush the contents of the cache.
    //
    private void commitCache() throws IOException
    {
        // Only read/write mode holds unsaved data. The write-back is not flushed.
        if (mode == 2 && cacheDirty) {
            writeAt(cacheStart, cache, 0, cacheLength, false);
            cacheDirty = false;
        }
    }

    //
    // Get the local position in the file reflected by the cache. If the cache is
    // off, this is typically the same as the position.
    //
    public final int getCachePosition()
    {
        if (mode != 0) {
            return cacheStart;
        }

        return inputPos;
    }

    //
    // Read the contents of the file into the specified buffer.
    //
    public final int read(final byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    //
    // Read the contents of the file into the specified buffer starting at a
    // particular offset for a particular length.
    //
    public final int read(final byte[] b,
                          final int pos,
                          final int count) throws IOException
    {
        int totalRead;
        if (mode != 0) {
            totalRead = 0;

            int left = count;
            int offset = pos;
            while (left > 0) {
                // Each pass reloads the cache if position has left its window, then copies what is
                // cached from position onward.
                fillCache(position, -1);
                final int posInCache = position - cacheStart;
                int avail = cacheStart + cacheLength - position;
                int todo = left;
                if (todo > avail) {
                    todo = avail;
                }
                System.arraycopy(cache, posInCache, b, offset, todo);
                totalRead += todo;
                left -= todo;
                offset += todo;
                position += todo;

                // Stops at end of file, so the result can be below count. A read starting at end
                // of file returns 0, not -1.
                if (position == fileSize) {
                    break;
                }
            }
        } else {
            totalRead = readAt(position, b, pos, count);
            // Without the cache, position follows the input stream and advances only by what was
            // read.
            position = inputPos;
        }

        return totalRead;
    }

    //
    // Seek to the specified location in the file.
    //
    public final void seek(final int offset) throws IOException
    {
        // Seeking to exactly fileSize is allowed, so writes can append.
        if (offset < 0 || offset > fileSize) {
            throw new IOException("cannot seek beyond end of file");
        }

        this.position = offset;
    }

    //
    // Set the cache mode and create the cache appropriately.
    //
    public final void setCacheMode(final int newMode) throws IOException
    {
        commitCache();
        // Turning the cache off, or switching from read to read/write, drops the array. The next
        // fillCache reallocates it and resets cacheLength.
        if (newMode == 0 ||
            (mode == 1 &&
             newMode == 2))
        {
            cache = null;
            cacheStart = 0;
        }

        mode = newMode;
    }

    //
    // Set the length of the file (files can only be grown/truncated).
    //
    public final void setLength(final int length) throws IOException
    {
        // Only files that already have content are truncated.
        if (this.fileSize > 0) {
            // Truncating to zero skips writing the cache back first.
            if (length > 0) {
                commitCache();
            }
            // Every truncate moves position back to 0 and closes both streams.
            seek(0);
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            closeInputStream();
            file.truncate(length);

            //synch filebuffer's filesize after truncation
            this.fileSize = length;

            // end of the cached span
            final int oldCacheSpan = this.cacheStart + this.cacheLength;

            //adjust current cache
            if (this.cacheStart + this.cacheLength > length) {
                //correct cache length
                cacheLength -= oldCacheSpan - length;

                //reset cache in case of corrupt length
                //or length smaller or equal to 0
                if (cacheLength <= 0) {
                    cacheStart = cacheLength = 0;
                }
            }
        }
    }

    //
    // Skip the specified number of bytes ahead from the current location in the
    // file.
    //
    public final void skipBytes(final int count) throws IOException
    {
        seek(position + count);
    }

    // Load the cache so that it covers "pos"; the first "mustHaveLength" bytes
    // are about to be overwritten and are not read from the file.
    private void fillCache(final int pos, final int mustHaveLength) throws IOException
    {
        // Reloads when no array exists, the cache is empty, pos lies outside cacheStart up to
        // cacheStart + cacheSize, or a read starts at or past the loaded bytes.
        if ((cache == null)
            || pos < cacheStart
            || pos >= cacheStart + cacheSize
            || (mustHaveLength < 0 && pos >= cacheStart + cacheLength)
            || cacheLength == 0)
        {
            // Dirty contents are written out before the window moves.
            commitCache();

            if (cache == null){
                cache = new byte[cacheSize];
                cacheLength = 0;
            }

            cacheStart = pos;
            if (cacheStart == fileSize) {
                cacheLength = 0;
            } else {
                // Compute how much we need to read in order to honor the caller's
                // message.
                int needAtStart = 0;
                if (mustHaveLength > 0) {
                    // If the caller will overwrite the whole window, nothing is read. For example,
                    // cacheSize 128 and mustHaveLength 200 mark all 128 bytes valid without I/O.
                    if (mustHaveLength >= cacheSize) {
                        cacheLength = cacheSize;
                        return;
                    } else {
                        needAtStart = mustHaveLength;
                    }
                }

                // Compute how much we can read without exceeding the EOF.
                int actuallyRead = 0;
                // For example, fileSize 300, pos 250 and needAtStart 20 give canRead 30 and
                // canStore 108, so 30 bytes are read into index 20 and cacheLength becomes 50.
                int canRead = fileSize - (pos + needAtStart);
                final int canStore = cacheSize - needAtStart;
                if (canRead > 0) {
                    if (canRead > canStore) {
                        canRead = canStore;
                    }
                    actuallyRead = readAt(pos + needAtStart, cache, needAtStart, canRead);
                    // A short read inside the known file size is treated as an error.
                    if (actuallyRead != canRead) {
                        throw new IOException("Cannot read beyond end of file");
                    }
                }

                // Set the actual cached length.
                cacheLength = needAtStart + actuallyRead;
            }
        }
    }

    //
    // Write the specified byte array at the current position.
    //
    public final void write(final byte[] b) throws IOException
    {
        write(b, b.length);
    }

    //
    // Write n elements of the specified byte array at the current position.
    //
    public final void write(final byte[] b, final int length) throws IOException
    {
        writeBuffered(b, length, true);
    }

    //
    // Write n elements at the current position, optionally flushing.
    //
    public final void writeBuffered(final byte[] b,
                                    final int length,
                                    final boolean flush) throws IOException
    {
        // if our length is 0 or less then we have nothing to write
        if (length <= 0) {
            // A zero or negative length writes nothing.
            return;
        }

        if (mode != 2) {
            writeAt(position, b, 0, length, flush);
            position = outputPos;
            // The read cache no longer matches the file and is reloaded by the next read.
            cacheLength = 0;
        } else {
            int offset = 0;
            int left = length;

            // Bytes before the cache window are written straight to the file. For example,
            // position 50, cacheStart 100 and an 80-byte write send 50 bytes directly and cache
            // the other 30.
            if ((position < cacheStart) &&
                (outputPos < cacheStart))
            {
                int chunk = (this.cacheStart - this.position);
                //if our chunk is too large, reset it to length
                if (chunk > length) {
                    chunk = length;
                }
                writeAt(this.position, b, offset, chunk, flush);
                position = outputPos;
                offset += chunk;
                left -= chunk;
            }

            while (left > 0) {
                // Passing left keeps the bytes about to be overwritten from being read first.
                fillCache(position, left);
                int chunk;
                final int posInCache = position - cacheStart;
                final int need = left;
                final int avail = cache.length - posInCache;
                chunk = (need <= avail ? need : avail);
                // Extends the valid length when writing past the bytes already loaded.
                if (posInCache + chunk > cacheLength) {
                    cacheLength = posInCache + chunk;
                }
                left -= chunk;
                System.arraycopy(b, offset, cache, posInCache, chunk);
                offset += chunk;
                position += chunk;
                cacheDirty = true;
            }

            // fileSize covers the cached end, but the file itself grows only when commitCache
            // writes.
            if (cacheLength + cacheStart >= fileSize) {
                fileSize = cacheLength + cacheStart;
            }
        }
    }

    //
    // Hand the file connection over to FileUtil.
    //
    public final void release()
    {
        if (file != null) {
            // The file field stays set after the connection is handed over.
            FileUtil.hideFile(file);
        }
    }
}
