/*
 * Reads ID3 metadata from a file opened for reading; parsing happens in the constructor. parseTags
 * tries, in order: a v2 header at offset 0, a v2 footer just before a 128-byte v1 tag, a v1 tag,
 * and a v2 footer in the last 10 bytes. The first v2 tag found creates the Id3Tag reader. The text
 * getters prefer v2 unless it is compressed and UTF-16 decoding is unavailable, then fall back to
 * the v1 fields, then to "". getTitle returns the album, getText the title, getSubtitle the
 * artist, getLink the year, getLabel the genre and getCount the track number.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

public final class Mp3TagReader extends FileReader implements LoadedImage
{
	/**
	 * Sample input for the UTF-16 decoding probe in checkUtf16Support.
	 */
	private static final byte [] utf16Bom= {
		(byte)0xff,(byte)0xfe,0x44,0x00
	};

	/**
	 * A compressed v2 tag is used by the text getters only when this is true.
	 */
	private boolean utf16Supported;

	public TrackInfo tagV1=null;
	
	private Id3Tag v2Reader=null;

	private byte [] headerBuffer=null;

	/**
	 * When true, parseV1Tag reports success without reading, so tagV1 stays null. The flag is also
	 * passed on to Id3Tag.
	 */
	private boolean ignoreV1Tag;

	public Mp3TagReader(String str, boolean flag) throws IOException
	{
		super(str,Connector.READ);
		checkUtf16Support();
		bufferSize=512;
		setMode(Connector.READ);
		ignoreV1Tag=flag;
		try
		{
			parseTags();
		}
		catch(IOException ioe)
		{
			reload();
			throw ioe;
		}
	}

	private void checkUtf16Support()
	{
		try
		{
			// The decoded result is discarded; only whether the charset throws matters.
			new String(utf16Bom,0,utf16Bom.length,"UTF-16");
		}
		catch(UnsupportedEncodingException uee)
		{
			utf16Supported=false;
			return;
		}
		utf16Supported=true;
	}

	private void parseTags() throws IOException
	{
		headerBuffer=null;

		// A file shorter than 10 bytes cannot hold a tag header.
		if(size < 10)
		{
			throw new IOException("file too short");
		}

		headerBuffer=new byte[10];
		seek(0);
		read(headerBuffer);
		// The v2 header test: the "ID3" marker, then a major version byte below 5, then four size
		// bytes (6 to 9), each below 128.
		if(headerBuffer[0] == 'I' &&
			headerBuffer[1] == 'D' &&
			headerBuffer[2] == '3' &&
			headerBuffer[3] <5 &&
			headerBuffer[4] <255 &&
			headerBuffer[6] <128 &&
			headerBuffer[7] <128 &&
			headerBuffer[8] <128 &&
			headerBuffer[9] <128 )
		{
			initV2Reader(10);
			// A v2 tag the getters will refuse also loads the v1 tag, so a fallback exists.
			if(v2Reader.compressed && !utf16Supported)
			{
				parseV1Tag();
			}
			return;
		}

		// 138 is the 128-byte v1 tag plus a 10-byte v2 footer placed before it.
		if(size >= 138)
		{
			seek(size-128-10);
			read(headerBuffer);
			if(headerBuffer[0] == '3' &&
				headerBuffer[1] == 'D' &&
				headerBuffer[2] == 'I' &&
				headerBuffer[3] <5 &&
				headerBuffer[4] <255 &&
				headerBuffer[6] <128 &&
				headerBuffer[7] <128 &&
				headerBuffer[8] <128 &&
				headerBuffer[9] <128 )
			{
				// The tag start is the footer position minus the size read from bytes 6 to 9. For
				// example, a 5000-byte file with size value 1000 gives 5000-138-1000 = 3862.
				long l=
					(size-10-128)-
					ByteReader.readUnsignedBytes(headerBuffer,6,4,7);
                new StringBuffer().append("found tag at ").append(l).toString();
				initV2Reader(l);
				if(v2Reader.compressed && !utf16Supported)
				{
					parseV1Tag();
				}
				return;
			}
		}

		// A v1 tag ends the search before the end-of-file footer is checked. With ignoreV1Tag set,
		// any file of 128 bytes or more also stops here.
		if(parseV1Tag())
		{
			return;
		}

		seek(size-10);
		read(headerBuffer);
		if(headerBuffer[0] == '3' &&
			headerBuffer[1] == 'D' &&
			headerBuffer[2] == 'I' &&
			headerBuffer[3] <5 &&
			headerBuffer[4] <255 &&
			headerBuffer[6] <128 &&
			headerBuffer[7] <128 &&
			headerBuffer[8] <128 &&
			headerBuffer[9] <128 )
		{
			long l=
				(size-10)-
				ByteReader.readUnsignedBytes(headerBuffer,6,4,7);
            new StringBuffer().append("found appended v2 tag at ").append(l).toString();
			initV2Reader(l);
		}
	}

	private boolean parseV1Tag() throws IOException
	{
		if(size >= 128)
		{
			if(ignoreV1Tag)
			{
				return true;
			}
			seek(size-128);
			byte [] tag=new byte[3];
			read(tag);
			if(tag[0]=='T' &&
					tag[1]=='A' &&
					tag[2]=='G')
			{
				// The 125 bytes after "TAG" are: title 30, artist 30, album 30, year 4 and comment
				// 28, then bytes 122 and 123, then genre at 124.
				byte [] data=new byte[125];
				read(data);
				TrackInfo info=new TrackInfo();
				String title=readRaw(data,0,30);
                new StringBuffer().append("title=").append(title).toString();
				String artist=readRaw(data,30,30);
				String album=readRaw(data,60,30);
				String year=readRaw(data,90,4);
				String comment=readRaw(data,94,28);
				// byte 122=0,123!=0
				byte track=-1;
				// A zero at 122 followed by a nonzero byte at 123 marks a track number. Otherwise
				// the track stays -1.
				if(data[122] == 0 && data[123] != 0)
				{
					track=data[123];
				}
				byte genre=data[124];

				info.title=title;
				info.artist=artist;
				info.album=album;
				info.year=year;
				info.comment=comment;
				info.track=track;
				info.genreCode=genre;

				tagV1=info;

				return true;
			}
		}

		return false;
	}

	/**
	 * Stops at the first zero byte or at maxLen and decodes with the default charset. For example,
	 * "Abc" followed by zeros gives length 3.
	 */
	private static String readRaw(byte [] data, int index, int maxLen)
	{
		int bytes=0;
		int end=index+maxLen;
		for(int i=index;i<end && data[i] != 0;++i)
		{
			++bytes;
		}

		return new String(data,index,bytes);
	}

	private void initV2Reader(long id3Offset) throws IOException
	{
		// Only the first v2 tag found is kept.
		if(v2Reader != null)
		{
			return;
		}
		TagHeader header=new TagHeader();
		header.load(headerBuffer);
		v2Reader=new Id3Tag(this,id3Offset,header,ignoreV1Tag);
	}

	private boolean hasV2Reader()
	{
		if(v2Reader == null)
		{
			return false;
		}

		// checking if UTF-16 is available
		if(utf16Supported || !v2Reader.compressed)
		{
			return true;
		}

		return false;
	}

	public final String getTitle()
	{
		if(hasV2Reader())
		{
			return v2Reader.getAlbum();
		}

		if(tagV1 != null)
		{
			return tagV1.album;
		}

		return "";
	}

	public final String getText()
	{
		if(hasV2Reader())
		{
			return v2Reader.getTitle();
		}

		if(tagV1 != null)
		{
			return tagV1.title;
		}

		return "";
	}

	public final String getSubtitle()
	{
		if(hasV2Reader())
		{
			return v2Reader.getArtist();
		}

		if(tagV1 != null)
		{
			return tagV1.artist;
		}

		return "";
	}

	public final String getLink()
	{
		if(hasV2Reader())
		{
			return v2Reader.getYear();
		}

		if(tagV1 != null)
		{
			return tagV1.year;
		}

		return "";
	}


	public final Image getImage()
	{
		// The cover comes from any v2 reader, without the UTF-16 condition the text getters apply.
		if(v2Reader != null)
		{
			return v2Reader.getCover();
		}

		return null;
	}
	
	public final String getLabel()
	{
		if(hasV2Reader())
		{
			return v2Reader.getGenre();
		}

		if(tagV1 != null)
		{
			return tagV1.getGenre();
		}

		return "";
	}

	/**
	 * A v1 track byte is returned directly. A v2 track string that is not a plain integer, such as
	 * "3/12", gives -1, as does the absence of any tag.
	 */
	public final int getCount()
	{
		String str;
		if(hasV2Reader())
		{
			str=v2Reader.getTrack();
		}
		else if(tagV1 != null)
		{
			return tagV1.track;
		}
		else
		{
			str="-1";
		}

		try
		{
			return Integer.parseInt(str);
		}
		catch(NumberFormatException nfe)
		{
		}
		
		return -1;
	}
}
