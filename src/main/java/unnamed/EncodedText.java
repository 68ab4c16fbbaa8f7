/*
 * Reads a text record whose first byte names the encoding and whose remaining bytes are the text,
 * then decodes those bytes into a String. Codes 0 and 3 stop at the first zero byte. Unknown codes
 * and decoding failures give "".
 */
package unnamed;

import java.io.IOException;

public final class EncodedText extends RecordReader
{
	private byte encoding;

	public EncodedText(FileBuffer stream, long start, long length, byte[] data, byte encoding)
		throws IOException
	{
		super(stream, start, length, data, encoding);
	}

	public final void readData(int length)
		throws IOException
	{
		// The encoding byte is read first so the superclass reads only the remaining length-1
		// bytes. With length 0 no byte is read, the encoding stays at its previous value, and the
		// superclass receives -1.
		if (length > 0)
		{
			byte[] buf = new byte[1];
			this.stream.read(buf);
			this.encoding = buf[0];
		}

		super.readData(length - 1);
	}

	public final String readString()
	{
		byte[] buf = this.data;
		int len = 0;

		// For codes 0 and 3 the text ends at the first zero byte: bytes 'a','b',0,'c' give len 2
		// and "ab". The other codes pass the whole buffer on.
		if (encoding == 0 || encoding == 3)
		{
			for(int i = 0; i < buf.length && buf[i] != 0; ++i)
			{
				++len;
			}
		}
		else
		{
			len = buf.length;
		}

		String result;
		if (len > 0)
		{
			result = null;
			try
			{
				switch (encoding)
				{
					case 0:
						result = StringUtil.latin1ToString(buf, 0, len);
						break;

					case 1:
					case 2:
						return StringUtil.decodeUnicode(this.data, 0, len, true);

					case 3:
						return StringUtil.utf8ToString(buf, 0, len);

					default:
						result = "";
				}
			}
			catch (Exception ex)
			{
				result = "";
			}
		}
		else
		{
			result = "";
		}

		return result;
	}
}
