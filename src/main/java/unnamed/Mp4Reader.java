/*
 * Reads tag metadata from an MP4 file through the buffered reader it extends, walking atoms as a
 * 4-byte size followed by a 4-byte type. Callers construct it and then call prepare(), which runs
 * parseAtoms(). That loop reads simple text atoms directly, enters moov and udta by not skipping
 * their payload, and passes an ilst atom to parseIlst(), which fills title, artist, album, year,
 * genre, track and cover. Fields start as empty strings, so getters return "" for absent tags.
 * With headerOnly set, parsing stops once the ilst list or its cover entry has been read.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads metadata from the atoms of an MP4 file.
 */
public final class Mp4Reader extends FileBuffer implements MediaItem
{

  public static final byte[] UDTA_TYPE = { 'u', 'd', 't', 'a' };
  public static final byte[] META_TYPE = { 'm', 'e', 't', 'a' };
  public static final byte[] FTYP_TYPE = { 'f', 't', 'y', 'p' };
  public static final byte[] MOOV_TYPE = { 'm', 'o', 'o', 'v' };
  public static final byte[] MVHD_TYPE = { 'm', 'v', 'h', 'd' };
  public static final byte[] TRAK_TYPE = { 't', 'r', 'a', 'k' };
  public static final byte[] TKHD_TYPE = { 't', 'k', 'h', 'd' };
  public static final byte[] MDIA_TYPE = { 'm', 'd', 'i', 'a' };
  public static final byte[] MDHD_TYPE = { 'm', 'd', 'h', 'd' };
  public static final byte[] MINF_TYPE = { 'm', 'i', 'n', 'f' };
  public static final byte[] STBL_TYPE = { 's', 't', 'b', 'l' };
  public static final byte[] STCO_TYPE = { 's', 't', 'c', 'o' };
  public static final byte[] STSC_TYPE = { 's', 't', 's', 'c' };
  public static final byte[] STSZ_TYPE = { 's', 't', 's', 'z' };
  public static final byte[] STTS_TYPE = { 's', 't', 't', 's' };
  public static final byte[] MDAT_TYPE = { 'm', 'd', 'a', 't' };

  public static final byte[] TITLE_TYPE = { 't', 'i', 't', 'l' };
  public static final byte[] PERFORMER_TYPE = { 'p', 'e', 'r', 'f' };
  public static final byte[] ALBUM_TYPE = { 'a', 'l', 'b', 'm' };
  public static final byte[] GENRE_TYPE = { 'g', 'n', 'r', 'e' };
  public static final byte[] COVER_TYPE = { 'c', 'o', 'v', 'r' };

  /** iTunes */
  public static final byte[] ILST_TYPE = { 'i', 'l', 's', 't' };
  /**
   * These iTunes tag types begin with byte 169, which is outside ASCII and so is written as a
   * cast.
   */
  public static final byte[] NAME_TYPE = { (byte) 169, 'n', 'a', 'm' };
  public static final byte[] ARTIST_TYPE = { (byte) 169, 'A', 'R', 'T' };
  public static final byte[] ALBUM_NAME_TYPE = { (byte) 169, 'a', 'l', 'b' };
  public static final byte[] DAY_TYPE = { (byte) 169, 'd', 'a', 'y' };
  public static final byte[] GEN_TYPE = { (byte) 169, 'g', 'e', 'n' };
  /**
   * Same bytes as GENRE_TYPE. parseIlst uses it to tell a numeric genre entry from a text one.
   */
  public static final byte[] GNRE_TYPE = { 'g', 'n', 'r', 'e' };
  public static final byte[] TRACK_TYPE = { 't', 'r', 'k', 'n' };

  /**
   * Scratch buffer reused by every readFrameSize call.
   */
  private byte[] frameSizeBuffer = new byte[4];

  private String album = "", artist = "", genre = "", title = "", year = "";
  private Image cover = null;
  private String trackText = "";
  private boolean headerOnly;

  /**
   * Nothing is parsed here. prepare() must run before the getters return data from the file.
   */
  public Mp4Reader(final String name, boolean headerOnly) throws IOException
  {
    super(name, 1);
    this.cacheSize = 512;
    setCacheMode(1);
    this.headerOnly = headerOnly;
  }

  /**
   * If parsing fails, the reader is closed and the same exception is rethrown.
   */
  public final void prepare() throws IOException
  {
    try
    {
      parseAtoms();
    } catch( final IOException e )
    {
      close();
      throw e;
    }
  }

  private int readFrameSize() throws IOException
  {
    final int size;

    read(frameSizeBuffer);
    size = ByteCodec.readNonNegativeInt(frameSizeBuffer, 0);

    return size;
  }

  /**
   * size is the payload length after the 8-byte atom header. The first 6 payload bytes are
   * skipped. For size 20, tmp[6..19] (14 bytes) is decoded as Unicode, and if that throws
   * IllegalArgumentException, the 13 bytes tmp[6..18] are decoded as UTF-8.
   */
  private String readString(final long size) throws IOException
  {
    final byte[] tmp = new byte[(int) size];
    read(tmp);
    final int chunkLen = (int) size - 6;
    try
    {
      return StringUtil.decodeUnicode(tmp, 6, chunkLen, false);
    }
    catch( final IllegalArgumentException ex )
    {
      return StringUtil.utf8ToString(tmp, 6, (chunkLen - 1));
    }
  }

  /**
   * Compares only the first four bytes, so buffer needs at least four.
   */
  public static boolean sameType(final byte[] buffer, final byte[] type)
  {
    final byte[] t = type;
    if( buffer[0] == t[0] && buffer[1] == t[1] && buffer[2] == t[2] && buffer[3] == t[3] ) { return true; }
    return false;
  }

  /**
   * Checks if sequence of bytes at <code>offset</code> of <code>buffer</code>
   * equals to <code>type</code>.
   * 
   * @param buffer
   *            array of bytes at least 4 bytes long starting from
   *            <code>offset</code>.
   * @param offset
   *            start position of bytes to check
   * @param type
   *            expected atom type
   * @return true if equal
   */
  public static boolean sameTypeAt(final byte[] buffer, final int offset, final byte[] type)
  {
    if( buffer[offset] == type[0] && buffer[offset + 1] == type[1] && buffer[offset + 2] == type[2]
            && buffer[offset + 3] == type[3] ) { return true; }
    return false;
  }

  /**
   * Parses mp4 atoms collecting the metadata they contain.
   * 
   * @throws IOException
   */
  private void parseAtoms() throws IOException
  {
    byte[] buf = new byte[4];
    int size, recordEnd;

    // Each pass reads the 8 header bytes of one atom, then reads, skips or enters its payload.
    while( position < fileSize )
    {
      // read frame size
      if( (size = readFrameSize()) > fileSize ) throw new IOException("frame size larger than file");

      // read atom type
      read(buf);

      // scan into atom to find what we need
      if( buf[0] == 0 )
        break; // sometimes there are garbage at end, but mdat's frame size is
               // rather big!

      // update frame size
      if( size == 0 ) // last atom
      {
        // A size of 0 means the atom runs to the end of the file. The header is already consumed,
        // so with fileSize 1000 and position 208 the payload is 792 bytes.
        size = fileSize - position;
      }
      else if( size == 1 ) throw new IOException("64-bit MP4s are not supported");
      else if( size < 8 ) throw new IOException("malformed MP4");
      else size -= 8; // frame size includes atom type 'atom atom'

      if( sameType(buf, FTYP_TYPE) )
      {
        // format type
        final byte[] ver = new byte[4];
        read(ver);
        StringUtil.latin1ToString(ver);
        // The four brand bytes are already consumed, so only the rest of the payload is skipped.
        size -= 4;
        skipBytes(size);
      }
      else if( sameType(buf, META_TYPE) )
      {
        // meta begins with 4 bytes of version and flags before its children. Skipping them leaves
        // position on the first child for the next pass.
        skipBytes(4);
      }
      else if( sameType(buf, PERFORMER_TYPE) )
      {
        final String text = readString(size);
        // artist, title and genre keep the first value found. album takes any later non-empty
        // value. Entries from ilst overwrite all of them.
        if( artist.length() == 0 ) artist = text;
      }
      else if( sameType(buf, TITLE_TYPE) )
      {
        final String text = readString(size);
        if( title.length() == 0 ) title = text;
      }
      else if( sameType(buf, ALBUM_TYPE) )
      {
        final String text = readString(size);
        if( StringUtil.isNotEmpty(text) ) album = text;
      }
      else if( sameType(buf, GENRE_TYPE) )
      {
        final String text = readString(size);
        if( genre.length() == 0 ) genre = text;
      }
      else if( sameType(buf, ILST_TYPE) )
      {
        // In headerOnly mode, nothing after the ilst list is read.
        parseIlst(size);
        if( headerOnly ) return;
      }
      else if( sameType(buf, UDTA_TYPE) || sameType(buf, MOOV_TYPE) )
      {
        // container atoms: descend into their children
      }
      else
      {
        // An unknown atom that reaches the end stops the loop instead of being skipped. With
        // fileSize 1000, position 200 and size 800, recordEnd is 1000, so the loop breaks.
        recordEnd = position + size;
        if( recordEnd >= fileSize ) break;

        // go to next tag
        skipBytes(size);
      }
    }
  }

  /**
   * Each entry is a 4-byte size, a 4-byte tag, 16 bytes of the inner data atom header, then the
   * payload. end adds up entry sizes until it reaches ilstSize.
   */
  private void parseIlst(final long ilstSize) throws IOException
  {
    int i, val;
    long end = 0;
    long chunkLen;
    byte[] tag = new byte[4];
    byte[] info = new byte[16];
    boolean textFormat;
    while( end < ilstSize )
    {
      chunkLen = readFrameSize();
      // Rejects entries too short for the 24 header bytes, or that would run past the end of the
      // file.
      if( chunkLen < 24 || chunkLen - 8 > fileSize - position )
        throw new IOException("malformed MP4");
      end += chunkLen;
      read(tag);
      read(info);
      // A non-zero type byte in the data header marks a text payload. parseIlst uses this only to
      // decide how to read gnre.
      textFormat = (info[11] != 0);
      // For chunkLen 40, the payload is 16 bytes.
      final byte[] data = new byte[(int) (chunkLen - 24)];
      read(data);
      if( sameType(tag, COVER_TYPE) )
      {
        try
        {
          // If the image cannot be decoded, the error is printed and cover stays null.
          cover = Image.createImage(data, 0, data.length);
        } catch( Exception ex )
        {
          ex.printStackTrace();
        }

        // Returning here leaves the rest of the list unread, and parseAtoms then returns too.
        if( headerOnly ) return;
      }
      else if( sameType(tag, TRACK_TYPE) )
      {
        // The track number is binary: bytes 2-3 of the data, big-endian.
        if( data.length >= 4 ) this.trackText = String.valueOf(ByteCodec.readUnsignedShort(data, 2));
      }
      else if( sameType(tag, NAME_TYPE) )
      {
        // new String uses the platform default charset.
        title = new String(data);
      }
      else if( sameType(tag, ARTIST_TYPE) )
      {
        artist = new String(data);
      }
      else if( sameType(tag, ALBUM_NAME_TYPE) )
      {
        album = new String(data);
      }
      else if( sameType(tag, DAY_TYPE) )
      {
        year = new String(data);
      }
      else if( sameType(tag, GEN_TYPE) || sameType(tag, GNRE_TYPE) )
      {
        // A non-text gnre holds a number whose value is one higher than the index passed to
        // GenreTable. Bytes 0x00 0x11 give 17, which looks up index 16.
        if( sameType(tag, GNRE_TYPE) && !textFormat )
        {
          try
          {
            // genre stored as a 16-bit big-endian index
            val = 0;
            for( i = 0; i <= 1; i++ )
            {
              // Adding 256 turns a negative signed byte into its unsigned value, so -1 becomes
              // 255.
              val = (val << 8) + ((data[i] < 0) ? 256 + data[i] : data[i]);
            }
            genre = GenreTable.getName(val - 1);
          } catch( final NumberFormatException ex )
          {
            ex.printStackTrace();
          }
        }
        else
        {
          genre = new String(data);
        }
      }
    }
  }

  public final String getAlbum()
  {
    return album;
  }

  public final String getArtistName()
  {
    return artist;
  }

  public final String getGenre()
  {
    return genre;
  }

  public final Image getImage()
  {
    return cover;
  }

  /**
   * Always -1, because this reader records no parent.
   */
  public final int getParentId()
  {
    return -1;
  }

  public final int getRank()
  {
    return -1;
  }

  public final String getTitle()
  {
    return title;
  }

  public final String getYear()
  {
    return year;
  }

  /**
   * Returns -1 when no trkn entry was read, because trackText is still "".
   */
  public final int getTrackNumber()
  {
    try
    {
      return Integer.parseInt(this.trackText);
    } catch( NumberFormatException ex )
    {
      return -1;
    }
  }

  /**
   * Widens the int fileSize from FileBuffer to long.
   */
  public final long getFileSize()
  {
    return fileSize;
  }

  public final int getTrackId()
  {
    return -1;
  }

  public final int getFlags()
  {
    return 0;
  }

}
