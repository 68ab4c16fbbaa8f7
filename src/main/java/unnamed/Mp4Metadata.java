/*
 * Reads MP4 tags by walking the file's atoms from start to end with the FileBuffer read and skip
 * calls. parseAtoms keeps only the first title, genre and performer strings it meets, and hands
 * the item list atom to parseIlst, which overwrites name, artist, album, day and genre and also
 * reads the track number and cover art. All text fields start empty and the cover starts null, so
 * absent tags read as empty strings, a null image and a count of -1. With stopAfterFirst, parsing
 * ends after the first item list or as soon as a cover is read. The constructor parses at once and
 * calls reload before rethrowing any IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Mp4Metadata extends FileBuffer implements MediaItem {
   private static final byte[] userDataAtom = new byte[]{117, 100, 116, 97};
   private static final byte[] itemListAtom = new byte[]{105, 108, 115, 116};
   private static final byte[] metaAtom = new byte[]{109, 101, 116, 97};
   private static final byte[] versionAtom = new byte[]{102, 116, 121, 112};
   private static final byte[] movieAtom = new byte[]{109, 111, 111, 118};
   private static final byte[] titleAtom = new byte[]{116, 105, 116, 108};
   private static final byte[] genreAtom = new byte[]{103, 110, 114, 101};
   private static final byte[] performerAtom = new byte[]{112, 101, 114, 102};
   private static final byte[] nameAtom = new byte[]{-87, 110, 97, 109};
   private static final byte[] artistAtom = new byte[]{-87, 65, 82, 84};
   private static final byte[] albumAtom = new byte[]{-87, 97, 108, 98};
   private static final byte[] dayAtom = new byte[]{-87, 100, 97, 121};
   private static final byte[] genreTextAtom = new byte[]{-87, 103, 101, 110};
   private static final byte[] genreIndexAtom = new byte[]{103, 110, 114, 101};
   private static final byte[] trackAtom = new byte[]{116, 114, 107, 110};
   private static final byte[] coverAtom = new byte[]{99, 111, 118, 114};
   /**
    * Scratch space for the four-byte size field, reused by every readAtomSize call.
    */
   private byte[] readBuffer = new byte[4];
   private String album = "";
   private String artist = "";
   private String genre = "";
   private String title = "";
   private String year = "";
   private String version = "";
   private Image coverImage = null;
   private String trackText = "";
   private boolean stopAfterFirst;

   public Mp4Metadata(String path, boolean stopAfterFirst) throws IOException {
      super(path, 1);
      this.bufferSize = 512;
      this.setMode(1);
      this.stopAfterFirst = stopAfterFirst;

      try {
         this.parseAtoms();
      } catch (IOException e) {
         this.reload();
         throw e;
      }
   }

   /**
    * Reads four bytes as a big-endian int: bytes 00 00 01 10 give 272, and a set top bit gives a
    * negative value.
    */
   private int readAtomSize() throws IOException {
      this.read(this.readBuffer);
      int value = 0;
      value |= this.readBuffer[3] & 255;
      value |= (this.readBuffer[2] & 255) << 8;
      value |= (this.readBuffer[1] & 255) << 16;
      value |= (this.readBuffer[0] & 255) << 24;
      return value;
   }

   /**
    * Reads the whole body of size bytes and drops the first six bytes and the last one, so a
    * 10-byte body yields the three bytes at offsets 6 to 8. Bodies under 7 bytes or longer than
    * what remains of the file are rejected before the array is allocated.
    */
   private String readString(long size) throws IOException {
      if (size < 7L || size > (long)(this.size - this.position)) {
         throw new IOException("malformed MP4");
      }

      byte[] bytes = new byte[(int)size];
      this.read(bytes);
      return new String(bytes, 6, (int)size - 6 - 1);
   }

   /**
    * Compares exactly four bytes, so both arrays must hold at least four.
    */
   private static boolean sameType(byte[] first, byte[] second) {
      if (first[0] == second[0] && first[1] == second[1] && first[2] == second[2] && first[3] == second[3]) {
         return true;
      } else {
         return false;
      }
   }

   private void parseAtoms() throws IOException {
      byte[] type = new byte[4];

      // Each pass reads an 8-byte header of size and type, then handles or skips the body;
      // container atoms fall through without skipping, so their children are read next.
      while(this.position < this.size) {
         int atomSize = this.readAtomSize();
         new StringBuffer().append("framesize=").append(atomSize).append(" length=").append(this.size).toString();
         this.read(type);
         // A zero first type byte ends parsing.
         if (type[0] == 0) {
            return;
         }

         // atomSize becomes the body length. Size 0 means the atom runs to the end of the file,
         // size 1 is refused, and any other size below 8 cannot hold its own header. Example: size
         // 24 leaves a 16-byte body.
         switch(atomSize) {
         case 0:
            atomSize = this.size - this.position;
            break;
         case 1:
            throw new IOException("64-bit MP4s are not supported");
         default:
            if (atomSize < 8) {
               throw new IOException("malformed MP4");
            }

            atomSize -= 8;
         }

         // Keeps the first four body bytes as version, then skips the rest of the body.
         if (sameType(type, versionAtom)) {
            byte[] brand = new byte[4];
            this.read(brand);
            this.version = new String(brand);
            new StringBuffer().append("version=").append(this.version).toString();
            atomSize -= 4;
            this.skip(atomSize);
         } else if (sameType(type, metaAtom)) {
            // Only four bytes are skipped, so the loop goes on to read the meta atom's children as
            // atoms.
            this.skip(4);
         } else {
            String text;
            if (sameType(type, performerAtom)) {
               text = this.readString((long)atomSize);
               if (this.artist.length() == 0) {
                  this.artist = text;
               }
            } else if (sameType(type, titleAtom)) {
               text = this.readString((long)atomSize);
               if (this.title.length() == 0) {
                  this.title = text;
               }
            } else if (sameType(type, genreAtom)) {
               text = this.readString((long)atomSize);
               if (this.genre.length() == 0) {
                  this.genre = text;
               }
            } else {
               // parseIlst consumes the whole item list body, so the loop resumes at the next
               // atom.
               if (sameType(type, itemListAtom)) {
                  this.parseIlst((long)atomSize);
                  if (this.stopAfterFirst) {
                     return;
                  }
                  continue;
               }

               // container atoms are entered, other atoms are skipped
               if (!sameType(type, userDataAtom) && !sameType(type, movieAtom)) {
                  // A body that reaches or passes the end of the file ends the walk instead of
                  // being skipped.
                  int nextOffset = this.position + atomSize;
                  new StringBuffer().append("nextOffs=").append(nextOffset).toString();
                  if (nextOffset < this.size) {
                     new StringBuffer().append("frameSize").append(atomSize).append("filesize=").append(this.size).toString();
                     this.skip(atomSize);
                     continue;
                  }
                  break;
               }
            }
         }
      }
   }

   /**
    * Each child is read as a 4-byte size, a 4-byte type and a 16-byte header, so its payload is
    * size minus 24; consumed adds each child's full size until length is reached. Example: a
    * 30-byte child leaves a 6-byte payload.
    */
   private void parseIlst(long length) throws IOException {
      byte[] type = new byte[4];
      byte[] header = new byte[16];

      long consumed = 0L;
      while(consumed < length) {
         long atomSize = (long)this.readAtomSize();
         consumed += atomSize;
         this.read(type);
         this.read(header);
         int dataType = 1;
         // A zero at header offset 11 sets dataType 0, which makes a genre index atom be read as a
         // binary number below.
         if (header[11] == 0) {
            dataType = 0;
         }

         if (atomSize < 24L || atomSize - 24L > (long)(this.size - this.position)) {
            throw new IOException("malformed MP4");
         }

         byte[] payload = new byte[(int)(atomSize - 24L)];
         this.read(payload);
         // A payload that Image.createImage cannot decode is printed and leaves coverImage
         // unchanged; stopAfterFirst still returns after it.
         if (sameType(type, coverAtom)) {
            try {
               this.coverImage = Image.createImage(payload, 0, payload.length);
            } catch (Exception e) {
               e.printStackTrace();
            }

            if (this.stopAfterFirst) {
               return;
            }
         } else if (sameType(type, trackAtom)) {
            // The value read at payload offset 2 is stored as text and parsed back by getCount;
            // payloads under four bytes leave trackText unchanged.
            if (payload.length >= 4) {
               this.trackText = String.valueOf(ByteCodec.readUnsignedShort(payload, 2));
            }
         } else if (sameType(type, nameAtom)) {
            this.title = new String(payload);
         } else if (sameType(type, artistAtom)) {
            this.artist = new String(payload);
         } else if (sameType(type, albumAtom)) {
            this.album = new String(payload);
         } else if (sameType(type, dayAtom)) {
            this.year = new String(payload);
         } else if (sameType(type, genreTextAtom) || sameType(type, genreIndexAtom)) {
            // Text genre atoms, and an index atom whose dataType is not 0, are stored as plain
            // strings.
            if (!sameType(type, genreIndexAtom) || dataType != 0) {
               this.genre = new String(payload);
               continue;
            }

            // genre given as a two-byte index
            try {
               // Bytes 0 and 1 form a big-endian unsigned number, and one is subtracted before the
               // GenreTable lookup: bytes 00 11 give 17 and look up entry 16.
               int index = 0;

               for(int position = 0; position <= 1; ++position) {
                  index <<= 8;
                  int value = payload[position];
                  if (value < 0) {
                     value += 256;
                  }

                  index += value;
               }

               this.genre = GenreTable.getName(index - 1);
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
         }
      }

   }

   public final String getTitle() {
      return this.album;
   }

   public final String getSubtitle() {
      return this.artist;
   }

   public final String getLabel() {
      return this.genre;
   }

   public final Image getImage() {
      return this.coverImage;
   }

   public final String getText() {
      return this.title;
   }

   public final String getLink() {
      return this.year;
   }

   /**
    * An empty or non-numeric trackText gives -1.
    */
   public final int getCount() {
      try {
         return Integer.parseInt(this.trackText);
      } catch (NumberFormatException e) {
         return -1;
      }
   }
}
