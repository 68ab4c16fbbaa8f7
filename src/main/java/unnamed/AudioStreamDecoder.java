/*
 * Decrypts a protected audio stream that arrives as two downloads and serves it as audio/3gpp
 * bytes through readBytes. The download held in headerRequest carries a 72-byte key block,
 * unlocked through the license store, followed by 16-byte entries. The one held in contentRequest
 * carries a header that picks the cipher, then a plain prefix and the encrypted payload.
 * onComplete parses each download as it arrives, and whichever finishes second calls initCipher,
 * which checks that the sizes agree and prepares the cipher. readBytes then passes the prefix
 * through unchanged, decodes 2064-byte frames with decodeNextFrame, and finally copies the plain
 * trailing bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class AudioStreamDecoder extends ProgressiveStream implements DownloadListener
{
    /**
     * Expected at offset 0 of the 72-byte key block.
     */
    private static final byte[] headerMagic = {77, 82, 65, 68};
    /**
     * Expected at offset 4 of the content header, right after its length int.
     */
    private static final byte[] readMagic = {109, 114, 97, 100};
    /**
     * Length of the key download minus its 72-byte key block, so it must be a whole number of
     * 16-byte entries.
     */
    private int totalSize = 0;
    /**
     * Bytes of the content download that follow its header.
     */
    private int remainingBytes = 0;
    /**
     * One 16-byte entry per encrypted frame; dataOffset walks through it 16 bytes at a time.
     */
    private byte[] encryptedData = null;
    private int dataOffset = 0;
    /**
     * Frames decoded so far; written into bytes 12-13 of the counter and used to time Rc4Cipher
     * resets.
     */
    private int blockCounter = 0;
    private int frameCounter = 0;
    private ResourceRequest contentRequest = null;
    private ResourceRequest headerRequest = null;
    private DataInputStream dataStream = null;
    private final String url;
    /**
     * Both flags are set only inside the synchronized block in onComplete.
     */
    private boolean headerLoaded = false;
    private boolean dataLoaded = false;
    /**
     * readHeader sets exactly one of these two from its policy byte; the other stays null.
     */
    private BlockCipher cipherCtr = null;
    private Rc4Cipher cipherCbc = null;
    private int resetInterval = 0;
    private int blocksPerFrame = 0;
    private int cipherBlockSize = 0;
    private byte[] frameBuffer = null;
    /**
     * Unread bytes left in frameBuffer, at most 2064; a plain read at end of stream can leave it
     * at -1, which readBytes treats as the end.
     */
    private short bufferLength = 0;
    private short bufferPos = 0;
    private ByteData keyParams = null;
    private byte[] counterBlock = null;
    private byte[] keystream = null;
    /**
     * Bytes of the plain prefix still to be passed through before any frame is decoded.
     */
    private int tailBytes = 0;
    private LicenseStore drmInfo;

    public AudioStreamDecoder(String headerUrl, String contentUrl)
    {
        headerRequest = new ResourceRequest(headerUrl, this, null, 2, null);
        contentRequest = new ResourceRequest(contentUrl, this, null, 2, null);
        url = contentUrl;
    }

    public final void onOpen()
    {
        // drmInfo must be set before either download completes, because readHeader and
        // readKeyBlock both compare versions against it.
        drmInfo = (LicenseStore) ObjectCache.get(7);
        ConnectionManager connections = (ConnectionManager) ObjectCache.get(1);
        // The header may end the stream (onStreamEnd) before the content is queued.
        ResourceRequest content = contentRequest;
        connections.enqueue(headerRequest);
        connections.enqueue(content);
    }

    public final void onStreamEnd()
    {
        // Closing and nulling each request makes repeated calls harmless.
        if (headerRequest != null)
        {
            headerRequest.close();
            headerRequest = null;
        }

        if (contentRequest != null)
        {
            contentRequest.close();
            contentRequest = null;
        }

        counterBlock = null;
        keystream = null;
        keyParams = null;
        frameBuffer = null;
        encryptedData = null;
        dataStream = null;
    }

    public final String getURL()
    {
        return url;
    }

    public final int readBytes(byte[] buf, int off, int len) throws IOException {
        int remaining = len;
        // Prefix phase: each call returns at most one chunk, taken either from the buffer or raw
        // from the stream, and never decoded.
        if (tailBytes > 0) {
            int n;
            // The buffered prefix bytes go out first and also count against tailBytes.
            if (bufferLength > 0) {
                n = Math.min(remaining, (int) bufferLength);
                System.arraycopy(frameBuffer, bufferPos, buf, off, n);
                bufferPos = (short) (bufferPos + (short) n);
                tailBytes -= n;
                bufferLength = (short) (bufferLength - (short) n);
                return n;
            }
            // Once the buffer is spent, the rest of the prefix is read straight from the stream,
            // capped at tailBytes.
            n = Math.min(remaining, tailBytes);
            n = dataStream.read(buf, off, n);
            tailBytes -= n;
            return n;
        }
        int total = 0;
        int pos = off;
        // Decoding phase: copies until len bytes are delivered, refilling frameBuffer from
        // decodeNextFrame whenever it is empty.
        while (total < remaining) {
            int n;
            if (bufferLength > 0) {
                n = Math.min(remaining - total, bufferLength);
                System.arraycopy(frameBuffer, bufferPos, buf, pos, n);
                bufferPos = (short) (bufferPos + (short) n);
                bufferLength = (short) (bufferLength - (short) n);
                total += n;
                pos += n;
            } else {
                decodeNextFrame();
                // A bufferLength of 0 or -1 after a plain read means the stream has ended.
                if (bufferLength <= 0)
                    break;
            }
        }
        // Returns -1 only when nothing at all was copied.
        if (total > 0)
            return total;
        return -1;
    }

    public final int available() throws IOException {
        // During the prefix with an empty buffer, reports the stream's count, capped at the prefix
        // bytes left.
        if (bufferLength == 0 && tailBytes > 0)
            return Math.min(dataStream.available(), tailBytes);
        else
            return bufferLength;
    }

    public final int getTransferSize()
    {
        // One decoded frame: 16 segments of one entry byte plus 128 stream bytes.
        return 2064;
    }

    public final String getContentType()
    {
        return "audio/3gpp";
    }

    public final long getContentLength() {
        // Every stream byte after the header reaches the output, and each frame adds its 16 entry
        // bytes, so totalSize 32 with remainingBytes 5000 gives 5032.
        return totalSize + remainingBytes;
    }

    private boolean readHeader(DataInputStream stream, int dataLen) {
        try {
            // The first int counts the whole header including itself; 36 is the 4-byte length plus
            // the 32 fixed bytes.
            int headerLen = stream.readInt();
            if (headerLen < 36 || headerLen > dataLen)
                throw new ErrorCodeException(9);
            remainingBytes = dataLen - headerLen;
            // This buffer becomes frameBuffer on success, so it is sized to one frame.
            byte[] hdrBuf = new byte[2064];
            // Reading into offset 4 keeps buffer offsets equal to header offsets: magic at 4,
            // version at 12, policy at 20, reset interval at 21, sub-block count at 22.
            stream.readFully(hdrBuf, 4, 32);
            if (!Mp4Reader.sameTypeAt(hdrBuf, 4, readMagic))
                throw new ErrorCodeException(9);
            int version = ByteCodec.readInt(hdrBuf, 12);
            if (version != drmInfo.getVersion())
                throw new ErrorCodeException(5);
            byte policy = hdrBuf[20];
            switch (policy) {
                case 0:
                    cipherCtr = new BlockCipher();
                    break;
                case 1:
                    cipherCbc = new Rc4Cipher();
                    // A reset interval of 0 turns resets off in decodeNextFrame.
                    resetInterval = hdrBuf[21];
                    break;
                default:
                    throw new ErrorCodeException(5);
            }
            blocksPerFrame = ByteCodec.readUnsignedShort(hdrBuf, 22);
            // Skips any header bytes beyond the fixed 36.
            int skipAmount = headerLen - 36;
            long skipped = StringUtil.skipFully(stream, skipAmount, false);
            if (skipped != skipAmount)
                throw new EOFException();
            // The prefix starts with a 4-byte count, which stays at offsets 0-3, followed by
            // initLen bytes; the cap of 2060 keeps initLen + 4 within the 2064-byte buffer.
            stream.readFully(hdrBuf, 0, 4);
            int initLen = ByteCodec.readNonNegativeInt(hdrBuf, 0);
            if (initLen > 2060)
                throw new ErrorCodeException(9);
            stream.readFully(hdrBuf, 4, initLen);
            bufferLength = (short) (initLen + 4);
            // Reads the last four of the bytes just loaded, at offsets initLen to initLen + 3, as
            // a further count.
            int padLen = ByteCodec.readNonNegativeInt(hdrBuf, initLen);
            // With initLen 24 and padLen 1000, bufferLength is 28 and tailBytes is 1032, so 1004
            // more bytes are read raw after the buffer is served.
            tailBytes = bufferLength + padLen + 4;
            frameBuffer = hdrBuf;
            dataStream = stream;
            return true;
        } catch (IOException e) {
            closeWithError(new ErrorCodeException(9));
        } catch (RuntimeException e) {
            closeWithError(e);
        }
        return false;
    }

    private boolean readKeyBlock(DataInputStream stream) {
        try {
            // A 104-byte key download gives 32, which is two entries; a 100-byte one gives 28 and
            // is rejected.
            if (totalSize < 0 || totalSize % 16 != 0)
                throw new ErrorCodeException(10);
            byte[] keyBlock = new byte[72];
            stream.readFully(keyBlock);
            int blockVersion = ByteCodec.readInt(keyBlock, 4);
            if (!Mp4Reader.sameTypeAt(keyBlock, 0, headerMagic))
                throw new ErrorCodeException(10);
            if (blockVersion != drmInfo.getVersion())
                throw new ErrorCodeException(5);
            // The whole 72-byte block goes to the license store, first to check that it is active
            // and then to decrypt the key record.
            if (!drmInfo.isActive(keyBlock))
                throw new ErrorCodeException(4);
            byte[] keyData = drmInfo.decryptRecord(keyBlock);
            if (keyData == null)
                throw new ErrorCodeException(10);
            keyParams = new ByteData(keyData);
            // Everything after the key block is read as the frame entries.
            encryptedData = readExactly(stream, totalSize);
            return true;
        } catch (IOException e) {
            closeWithError(new ErrorCodeException(10));
        } catch (RuntimeException e) {
            closeWithError(e);
        }
        return false;
    }

    private static byte[] readExactly(DataInputStream stream, int len) throws IOException {
        // Initial capacity is capped at one frame, so a large len does not allocate up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 2064));
        byte[] chunk = new byte[2064];
        int left = len;
        while (left > 0) {
            int n = stream.read(chunk, 0, Math.min(left, chunk.length));
            // A stream ending before len bytes throws EOFException, which readKeyBlock maps to
            // error code 10.
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }

    private void initCipher() {
        try {
            // Each entry drives 16 × 128 = 2048 encrypted stream bytes, so totalSize 32 covers
            // 4096; what remains after the prefix and the frames must be 0 to 2064 plain bytes.
            int diff = remainingBytes - tailBytes - totalSize * 128;
            if (diff < 0 || diff > 2064)
                throw new ErrorCodeException(9);
            // The license store and the key parameters are no longer needed once the cipher is
            // keyed.
            drmInfo = null;
            counterBlock = new byte[16];
            keystream = new byte[16];
            if (cipherCtr != null) {
                cipherCtr.init(true, keyParams);
                cipherBlockSize = cipherCtr.getBlockSize();
            } else {
                cipherCbc.setKey(keyParams);
                // Rc4Cipher is stepped in fixed 16-byte sub-blocks.
                cipherBlockSize = 16;
            }
            keyParams = null;
            // Reached only once both downloads have been parsed.
            finishOpen();
        } catch (Exception e) {
            closeWithError(e);
        }
    }

    // Fills frameBuffer with the next decrypted 2064-byte frame, or with plain data once the key block is used up.
    private void decodeNextFrame() throws IOException {
        // The sub-block counter restarts with each frame.
        frameCounter = 0;
        // With a reset interval of 4, the Rc4Cipher is reset before the frames whose blockCounter
        // is 3, 7, 11 and so on.
        if (cipherCbc != null && resetInterval != 0 && (blockCounter + 1) % resetInterval == 0)
            cipherCbc.reset();
        if (dataOffset < encryptedData.length) {
            // The counter is seeded from this frame's entry; bytes 12-15 are then overwritten with
            // the frame and sub-block numbers.
            System.arraycopy(encryptedData, dataOffset, counterBlock, 0, 16);
            ByteCodec.writeShort(counterBlock, blockCounter, 12);
            ByteCodec.writeShort(counterBlock, frameCounter, 14);
            int pos = 0;
            // Each of the 16 segments is one entry byte followed by 128 stream bytes, which fills
            // all 2064 bytes.
            for (int block = 0; block < 16; block++) {
                frameBuffer[pos++] = encryptedData[dataOffset + block];
                dataStream.readFully(frameBuffer, pos, 128);
                for (int segOff = 0; segOff < 128; segOff += cipherBlockSize) {
                    // Only the first blocksPerFrame 16-byte sub-blocks of a frame get fresh
                    // keystream. With 8, the first segment is keyed afresh and the rest are XORed
                    // with whatever keystream last held.
                    if (frameCounter < blocksPerFrame) {
                        if (cipherCtr != null) {
                            cipherCtr.processBlock(counterBlock, 0, keystream, 0);
                            ByteCodec.xorBlock16(frameBuffer, pos, keystream);
                        } else {
                            cipherCbc.crypt(counterBlock, keystream, 0, 16, frameBuffer, pos);
                        }
                        frameCounter++;
                        ByteCodec.writeShort(counterBlock, frameCounter, 14);
                    } else {
                        ByteCodec.xorBlock16(frameBuffer, pos, keystream);
                    }
                    pos += 16;
                }
            }
            blockCounter++;
            bufferLength = 2064;
            dataOffset += 16;
        } else {
            // After the entries run out, data is copied plain; a result of -1 at end of stream
            // ends readBytes.
            bufferLength = (short) dataStream.read(frameBuffer, 0, 2064);
        }
        bufferPos = 0;
    }

    public final void onComplete(ResourceRequest request, InputStream stream, long length) {
        // Results that arrive while the stream's state is 3 are dropped.
        if (super.state == 3)
            return;
        // Sizes are cast to int below.
        if (length > 0x7fffffffL) {
            closeWithError(new IOException("Resource larger than 2 GiB"));
            return;
        }
        DataInputStream dataStream = StringUtil.toDataInput(stream);
        if (request == headerRequest) {
            // The key download's entries follow its 72-byte key block.
            totalSize = (int) length - 72;
            if (!readKeyBlock(dataStream))
                return;
        } else {
            if (!readHeader(dataStream, (int) length))
                return;
            // The content stream stays in use as dataStream after this callback returns.
            request.disableNotify();
        }
        // The flags are set under the lock so that exactly one callback sees both set and calls
        // initCipher; the parsing above runs outside the lock.
        synchronized (this) {
            if (request == headerRequest) {
                headerLoaded = true;
                if (!dataLoaded)
                    return;
            } else {
                dataLoaded = true;
                if (!headerLoaded)
                    return;
            }
        }
        initCipher();
    }

    public final void onFailure(ResourceRequest request, Exception e) {
        // Failure of the key download is reported as code 8, and failure of the content download
        // as code 7.
        if (request == headerRequest)
            closeWithError(new ErrorCodeException(8, e.toString()));
        else
            closeWithError(new ErrorCodeException(7, e.toString()));
    }
}
