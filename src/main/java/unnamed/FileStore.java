/*
 * Gives random access to a file through a JSR-75 FileConnection, which offers only forward
 * streams. It keeps one input and one output stream, each with its own offset (inputPos,
 * outputPos), beside the logical position and a locally tracked size. Each read or write first
 * moves the matching stream to position, either by skipping forward or by reopening the stream at
 * the needed offset. In mode 0 calls go straight to the streams; other modes read through a window
 * of bufferSize bytes starting at bufferStart, and mode 2 also gathers writes there until
 * flushBuffer writes the window back when it moves, when the mode changes or on close.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileStore {
   private boolean opened;
   private boolean writable;
   private FileConnection connection = null;
   public String path;
   public int size;
   private InputStream inputStream = null;
   private OutputStream outputStream = null;
   public int position = 0;
   /**
    * Offset of the open input stream; it returns to 0 when the stream is closed, since a new
    * stream starts at the beginning of the file.
    */
   private int inputPos = 0;
   /**
    * File offset that the output stream writes to next.
    */
   private int outputPos = 0;
   /**
    * Set while mode-2 writes in the buffer are not yet in the file.
    */
   private boolean dirty;
   private byte[] buffer = null;
   public int bufferSize = 128;
   /**
    * File offset of buffer[0]; bufferLength counts the valid bytes from there.
    */
   private int bufferStart;
   private int bufferLength;
   // 0 works on the file directly; other values read through the buffer, 2 also buffers writes
   public int mode = 0;
   /**
    * When set, output is flushed before an input stream is opened, and the input stream is closed
    * before a write reaches its offset.
    */
   public boolean needsReset;
   private boolean useNativeSkip;

   public FileStore(String fileName, int accessMode) throws IOException {
      this(fileName, accessMode, false);
   }

   public FileStore(String fileName, int accessMode, boolean createIfMissing) throws IOException {
      try {
         this.needsReset = AppConfig.getInstance().getBoolean("inputstream.needs.reset", false);
         this.dirty = false;
         this.bufferStart = 0;
         this.bufferLength = 0;
         this.useNativeSkip = AppConfig.getInstance().getBoolean("use.native.file.skip", true);
         this.opened = true;
         // Connector.WRITE or READ_WRITE; the open below always adds READ, so an input stream can
         // be opened in every mode.
         this.writable = accessMode == 3 || accessMode == 2;
         this.path = FileUtils.toFileUrl(fileName);
         this.connection = (FileConnection)Connector.open(this.path, accessMode | 1);
         if(!this.connection.exists()) {
            if(!createIfMissing) {
               throw new IOException("file does not exist");
            }

            this.connection.create();
         }

         // opened was set true just above, so the size and the input stream are always set up
         // here.
         if(this.opened) {
            this.size = (int)this.connection.fileSize();
         }

         if(this.writable) {
            this.outputStream = this.connection.openOutputStream();
         }

         if(this.opened) {
            this.inputStream = this.connection.openInputStream();
         }

      } catch (Exception e) {
         // Any failure, including a missing file, closes what was opened and is rethrown as an
         // IOException carrying the original's text.
         FileUtil.closeInput(this.inputStream);
         FileUtil.closeOutput(this.outputStream);
         FileUtil.closeQuietly((Connection)this.connection);
         throw new IOException(e.toString());
      }
   }

   private void open() throws IOException {
      // Closes only the input stream; the next read opens a new one from the start of the file,
      // which is why inputPos goes back to 0.
      if(this.inputStream != null) {
         this.inputStream.close();
         this.inputStream = null;
         this.inputPos = 0;
      }

   }

   public final void closeFile() throws IOException {
      IOException error = null;
      // Every step runs even when an earlier one fails, and the last error caught is thrown once
      // the connection is closed.
      if(this.outputStream != null) {
         try {
            this.flushBuffer();
         } catch (IOException e) {
            error = e;
         }
      }

      try {
         this.open();
      } catch (IOException e) {
         error = e;
      }

      if(this.outputStream != null) {
         try {
            this.outputStream.close();
         } catch (IOException e) {
            error = e;
         }

         this.outputStream = null;
      }

      FileUtil.closeQuietly((Connection)this.connection);
      this.connection = null;
      if(error != null) {
         throw error;
      }
   }

   public final void delete() throws IOException {
      if(this.connection != null) {
         if(this.inputStream != null) {
            this.inputStream.close();
         }

         if(this.outputStream != null) {
            this.outputStream.close();
         }

         this.connection.delete();
         this.connection.close();
      }

   }

   private void getTitle() throws IOException {
      // Runs just before each input stream is opened.
      if(this.needsReset && this.outputStream != null) {
         this.outputStream.flush();
      }

   }

   private int readRaw(byte[] data, int offset, int length) throws IOException {
      int remaining;
      if(length == 0) {
         remaining = 0;
      } else {
         // Checked against the local size, which writes and truncate keep current.
         if(this.inputPos >= this.size) {
            throw new IOException("cannot read beyond end of file");
         }

         if(this.inputStream == null) {
            this.getTitle();
            this.inputStream = this.connection.openInputStream();
         }

         int total = 0;

         int read;
         // inputPos moves with each chunk, so it matches the stream even when the loop stops early
         // at end of stream; -1 is returned only if nothing was read.
         for(remaining = length; total < length; this.inputPos += read) {
            read = this.inputStream.read(data, offset + total, remaining);
            if(read < 0) {
               if(total == 0) {
                  return -1;
               }
               break;
            }

            total += read;
            remaining -= read;
         }

         remaining = total;
      }

      return remaining;
   }

   private void syncPosition(int offset, boolean forInput, boolean forOutput) throws IOException {
      if(offset < 0) {
         throw new IOException("negative skip");
      } else {
         if(forInput) {
            // Streams only skip forward, so going back reopens the input and skips from the start,
            // e.g. moving from inputPos 500 to offset 200 reopens the stream and skips 200.
            if(offset < this.inputPos) {
               if(this.inputStream != null) {
                  this.inputStream.close();
               }

               this.getTitle();
               this.inputStream = this.connection.openInputStream();
               TextUtils.skipBytes(this.inputStream, offset, this.useNativeSkip);
            } else {
               int skipCount = offset - this.inputPos;
               if(this.inputStream == null) {
                  this.getTitle();
                  this.inputStream = this.connection.openInputStream();
               }

               TextUtils.skipBytes(this.inputStream, skipCount, this.useNativeSkip);
            }
         }

         if(forOutput) {
            long delta = (long)(offset - this.outputPos);
            // This return also skips setting inputPos below; every call in this class sets only
            // one of the two flags.
            if(delta == 0L) {
               return;
            }

            if(this.outputStream != null) {
               this.outputStream.close();
            }

            // Output is moved by reopening the stream at the byte offset instead of skipping.
            this.outputStream = this.connection.openOutputStream((long)offset);
         }

         if(forInput) {
            this.inputPos = offset;
         }

         if(forOutput) {
            this.outputPos = offset;
         }

      }
   }

   private void writeRaw(byte[] data, int offset, int length, boolean flush) throws IOException {
      // Closes the input stream before the write passes its offset, e.g. inputPos 100, outputPos
      // 90 and length 20 give 110 > 100.
      if(this.needsReset && this.outputPos + length > this.inputPos) {
         this.open();
      }

      this.outputStream.write(data, offset, length);
      this.outputPos += length;
      if(flush) {
         this.outputStream.flush();
      }

      // Writing past the end grows size to the new output offset.
      if(this.outputPos >= this.size) {
         this.size = this.outputPos;
      }

   }

   public final void flushBuffer() throws IOException {
      if(this.mode == 0 || this.mode == 1) {
         if(this.outputStream != null) {
            this.outputStream.flush();
         }

      } else if(this.mode == 2 && this.dirty) {
         // Writes the whole valid window back at bufferStart, not just the changed bytes.
         this.syncPosition(this.bufferStart, false, true);
         this.writeRaw(this.buffer, 0, this.bufferLength, true);
         this.dirty = false;
      }
   }

   public final int getPosition() {
      // Buffered modes report the start of the window, not position.
      return this.mode != 0?this.bufferStart:this.inputPos;
   }

   public final int read(byte[] data) throws IOException {
      return this.read(data, 0, data.length);
   }

   public final int read(byte[] data, int offset, int length) throws IOException {
      int total = 0;
      int count;
      if(this.mode != 0) {
         int remaining = length;
         int copied = 0;

         do {
            if(remaining <= 0) {
               break;
            }

            // Each pass moves the window to position when needed and copies what the window holds
            // past it, e.g. window 0..128, position 100 and length 50 copy 28 bytes, then refill
            // at 128 and copy 22.
            this.fillBuffer(this.position, -1);
            int bufferOffset = this.position - this.bufferStart;
            count = this.bufferStart + this.bufferLength - this.position;
            int chunk;
            if(remaining <= count) {
               chunk = remaining;
            } else {
               chunk = count;
            }

            System.arraycopy(this.buffer, bufferOffset, data, offset + copied, chunk);
            total += chunk;
            remaining -= chunk;
            copied += chunk;
            this.position += chunk;
         } while(this.position != this.size);

         count = total;
      } else {
         // Unbuffered reads first move the input stream to position; afterwards position follows
         // inputPos, which does not move when readRaw returns -1.
         if(this.inputPos != this.position) {
            this.syncPosition(this.position, true, false);
         }

         total = this.readRaw(data, offset, length);
         this.position = this.inputPos;
         count = total;
      }

      return count;
   }

   public final void seek(int newPosition) throws IOException {
      // size itself is allowed, so position can sit just past the last byte.
      if(newPosition >= 0 && newPosition <= this.size) {
         this.position = newPosition;
      } else {
         throw new IOException("cannot seek beyond end of file");
      }
   }

   public final void setMode(int newMode) throws IOException {
      // Leaving mode 2 writes pending bytes first.
      if(this.mode == 2) {
         this.flushBuffer();
      }

      // The buffer is dropped when switching to mode 0 or from mode 1 to mode 2; other switches
      // keep the current window.
      if(newMode == 0 || this.mode == 1 && newMode == 2) {
         this.buffer = null;
         this.bufferStart = 0;
      }

      this.mode = newMode;
   }

   public final void truncate(int newSize) throws IOException {
      // An empty file is left alone, and pending buffered bytes are written only when newSize
      // keeps part of the file.
      if(this.size > 0) {
         if(newSize > 0) {
            this.flushBuffer();
         }

         this.seek(0);
         // Resets the input stream to offset 0.
         this.syncPosition(0, true, false);
         boolean hadOutput;
         if(this.outputStream != null) {
            hadOutput = true;
         } else {
            hadOutput = false;
         }

         // The output stream is closed during the truncate call and reopened at offset 0.
         if(hadOutput) {
            this.outputStream.close();
            this.outputStream = null;
         }

         this.connection.truncate(newSize);
         if(hadOutput) {
            this.outputStream = this.connection.openOutputStream(0L);
            this.outputPos = 0;
         }

         this.size = newSize;
         int bufferEnd = this.bufferStart + this.bufferLength;
         // Clips the window to the new size, e.g. a window at 100 holding 128 bytes keeps 50 when
         // newSize is 150; newSize 80 would leave -20, so the window is emptied.
         if(this.bufferStart + this.bufferLength > newSize) {
            this.bufferLength -= bufferEnd - newSize;
            if(this.bufferLength <= 0) {
               this.bufferLength = 0;
               this.bufferStart = 0;
            }
         }
      }

   }

   public final void skip(int count) throws IOException {
      // A relative seek with the same bounds; negative counts move back.
      this.seek(this.position + count);
   }

   // Moves the buffer window to start; the first skipLength bytes are not read since the caller overwrites them.
   private void fillBuffer(int start, int skipLength) throws IOException {
      // A refill happens only when start lies outside the window's bufferSize span or the window
      // is empty; flushBuffer first saves any pending writes of the old window.
      if(this.buffer == null || start < this.bufferStart || start >= this.bufferStart + this.bufferSize || this.bufferLength == 0) {
         this.flushBuffer();
         if(this.buffer == null) {
            this.buffer = new byte[this.bufferSize];
            this.bufferLength = 0;
         }

         this.bufferStart = start;
         // At end of file the window starts empty.
         if(this.bufferStart == this.size) {
            this.bufferLength = 0;
         } else {
            int skip = 0;
            if(skipLength > 0) {
               skip = skipLength;
               // When the caller overwrites the whole window, nothing is read and all bufferSize
               // bytes count as valid.
               if(skipLength >= this.bufferSize) {
                  this.bufferLength = this.bufferSize;
                  return;
               }
            }

            int readStart = start + skip;
            // Reads no further than the end of the file or the end of the buffer, e.g. bufferSize
            // 128, size 1000, start 950 and skipLength 10 read 40 bytes into buffer[10..50) and
            // set bufferLength to 50.
            int readLength = this.size - readStart;
            int readCount = 0;
            if(readLength > 0) {
               int toRead;
               if(readLength > this.bufferSize - skip) {
                  toRead = this.bufferSize - skip;
               } else {
                  toRead = readLength;
               }

               this.syncPosition(readStart, true, false);
               readCount = this.readRaw(this.buffer, skip, toRead);
               if(readCount < toRead) {
                  throw new IOException("Cannot read beyond end of file");
               }
            }

            this.bufferLength = readCount + skip;
         }
      }
   }

   public final void write(byte[] data) throws IOException {
      this.write(data, data.length);
   }

   public final void write(byte[] data, int length) throws IOException {
      this.write(data, length, true);
   }

   /**
    * Data is always taken from data[0] onward; in mode 2, flush affects only bytes written
    * straight to the file.
    */
   public final void write(byte[] data, int length, boolean flush) throws IOException {
      if(length > 0) {
         if(this.mode == 2) {
            int dataOffset = 0;
            int span;
            // bytes before the buffer window go straight to the file
            if(this.position < this.bufferStart && this.outputPos < this.bufferStart) {
               span = this.bufferStart - this.position;
               int directLength;
               if(span > length) {
                  directLength = length;
               } else {
                  directLength = span;
               }

               if(this.outputPos != this.position) {
                  this.syncPosition(this.position, false, true);
               }

               this.writeRaw(data, 0, directLength, flush);
               this.position = this.outputPos;
               dataOffset = 0 + directLength;
               length -= directLength;
            }

            while(length > 0) {
               // Passing length as skipLength keeps fillBuffer from reading bytes this loop is
               // about to overwrite.
               this.fillBuffer(this.position, length);
               int bufferOffset = this.position - this.bufferStart;
               // Room from position to the end of the buffer array, e.g. a window at 128 with
               // position 200 and bufferSize 128 leaves 56; the remaining 44 bytes of a 100-byte
               // write go into a new window at 256 after the old one is flushed.
               int space = this.bufferStart - this.position + this.buffer.length;
               int chunk;
               if(length > space) {
                  chunk = space;
               } else {
                  chunk = length;
               }

               span = bufferOffset + chunk;
               if(span > this.bufferLength) {
                  this.bufferLength = span;
               }

               length -= chunk;
               System.arraycopy(data, dataOffset, this.buffer, bufferOffset, chunk);
               dataOffset += chunk;
               this.position += chunk;
               this.dirty = true;
            }

            // size grows only when the window reaches past the old end.
            if(this.bufferLength + this.bufferStart >= this.size) {
               this.size = this.bufferLength + this.bufferStart;
            }
         } else {
            // Modes 0 and 1 write straight to the file at position.
            if(this.outputPos != this.position) {
               this.syncPosition(this.position, false, true);
            }

            this.writeRaw(data, 0, length, flush);
            this.position = this.outputPos;
         }
      }

   }

   public final void dispose() {
      if(this.connection != null) {
         FileUtil.hideFile(this.connection);
      }

   }
}
