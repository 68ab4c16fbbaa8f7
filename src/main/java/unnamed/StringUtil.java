/*
 * Static helpers for text and streams: hex colour parsing, character checks, and decoding of
 * UTF-16 with byte order marks, Latin-1 and UTF-8. They also cover full stream skipping, line
 * reading, vector copying and splitting, string searches, integer parsing, resource loading, and
 * turning text into a file name under limits read from AppConfig. Class loading runs
 * checkUtf8Support once, and its result picks the UTF-8 decoding path. parseColor keeps its digits
 * in one static buffer used by every call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public final class StringUtil
{
    /**
     * Rejected by toSafeFileName in its non-alphanumeric modes; underscore is listed, so an
     * underscore in the output only comes from the separator toSafeFileName inserts itself.
     */
    private static final char[] disallowedChars = {'%', '/', '\\', ':', '\"', '|', '<', '>', '?', '*', '_'};
    /**
     * True when the platform's UTF-8 decoder fails the load-time check; utf8ToString then pads its
     * input.
     */
    private static boolean utf8Broken = checkUtf8Support();
    /**
     * Shared by every parseColor call, so calls must not overlap across threads.
     */
    private static byte[] colorBuf = new byte[6];
    public static Class resourceClass;

    private StringUtil()
    {
    }

    /**
     * Expects '#' at offset and reads hex digits until a non-hex character or offset+length; only
     * 3 or 6 digits are accepted, and the result has alpha 0xFF. Example: "#1a3" gives 0xFF11AA33
     * and sets outPos[0] to offset+4. A missing '#', a seventh digit or any other digit count
     * throws IllegalArgumentException.
     */
    public static int parseColor(String text, int offset, int length, int[] outPos)
    {
        int color = -16777216;
        int digiCount = 0;
        int pos = offset;

        char ch0 = text.charAt(pos++);
        if(ch0 != '#')
        {
            throw new IllegalArgumentException("expected #");
        }

        while(true)
        {
            byte v;
            if(pos >= offset + length)
            {
                // Reaching the end of input with other than 3 or 6 digits fails here, so "#12"
                // fails as premature while "#12 " stops at the space and fails later as malformed.
                if(digiCount != 3 && digiCount != 6)
                {
                    throw new IllegalArgumentException("premature end of input");
                }
                break;
            }

            char ch = text.charAt(pos);

            if(ch >= '0' && ch <= '9')
            {
                v = (byte) (ch - 48);
            }
            else if(ch >= 'A' && ch <= 'F')
            {
                v = (byte) (ch - 65 + 10);
            }
            else if(ch >= 'a' && ch <= 'f')
            {
                v = (byte) (ch - 97 + 10);
            }
            else
            {
                break;
            }

            ++pos;
            if(digiCount >= colorBuf.length)
            {
                throw new IllegalArgumentException("color overflow");
            }
            colorBuf[digiCount++] = v;
        }

        if(digiCount == 3)
        {
            color |= (colorBuf[0] << 20);
            color |= (colorBuf[0] << 16);
            color |= (colorBuf[1] << 12);
            color |= (colorBuf[1] << 8);
            color |= (colorBuf[2] << 4);
            color |= colorBuf[2];
        }
        else
        {
            if(digiCount != 6)
            {
                throw new IllegalArgumentException("malformed color");
            }
            color |= (colorBuf[0] << 20);
            color |= (colorBuf[1] << 16);
            color |= (colorBuf[2] << 12);
            color |= (colorBuf[3] << 8);
            color |= (colorBuf[4] << 4);
            color |= colorBuf[5];
        }

        if(outPos != null)
        {
            outPos[0] = pos;
        }

        return color;
    }

    /**
     * Accepts letters, digits and the punctuation in the listed string, which includes space and
     * backspace; anything else returns false.
     */
    public static boolean isSafeChar(char c)
    {
        if(!Character.isLowerCase(c) && !Character.isUpperCase(c) && !Character.isDigit(c) && ".,?!1@\'-_():;&/%*#+<=>\" \b".indexOf(c) == -1)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Decodes a fixed multi-byte UTF-8 sample and returns true when the result differs from the
     * expected literal; a platform without UTF-8 support returns false.
     */
    private static boolean checkUtf8Support()
    {
        byte[] testBytes = new byte[]{'M', (byte) 195, (byte) 170, 'l', (byte) 195, (byte) 169, 'e'};

        try
        {
            String decoded = new String(testBytes, "UTF-8");
            return !decoded.equals("M\u00eal\u00e9e");
        }
        catch(UnsupportedEncodingException e)
        {
            return false;
        }
    }

    /**
     * An interrupt ends the pause early and is swallowed; sleep below behaves the same.
     */
    public static void yield()
    {
        try
        {
            Thread.sleep(8);
        }
        catch(InterruptedException e)
        {
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
        }
    }

    public static boolean isNotEmpty(String s)
    {
        return s != null && s.length() > 0;
    }

    public static boolean startsWithIgnoreCase(String text, String prefix)
    {
        int length;
        if((length = prefix.length()) > text.length())
        {
            return false;
        }
        else
        {
            return text.substring(0, length).equalsIgnoreCase(prefix);
        }
    }

    /**
     * An FF FE mark means little-endian pairs and FE FF big-endian; without a mark the data is
     * read big-endian from the start if allowNoBom is set, otherwise IllegalArgumentException is
     * thrown. An odd final byte is dropped. Example: bytes FF FE 41 00 decode to "A".
     */
    public static String decodeUnicode(byte[] data, int offset, int length, boolean allowNoBom)
    {
        int start;
        int high;
        if(length >= 2 && data[offset] == -1 && data[offset + 1] == -2)
        {
            start = 2;
            high = 1;
        }
        else if(length >= 2 && data[offset] == -2 && data[offset + 1] == -1)
        {
            start = 2;
            high = 0;
        }
        else
        {
            if(!allowNoBom)
            {
                throw new IllegalArgumentException();
            }

            start = 0;
            high = 0;
        }

        int low = 1 - high;
        StringBuffer buffer = new StringBuffer((length - start) / 2);
        int end = offset + (length & -2);
        char c;

        // Stops at the end of the data or at the first NUL character
        for(int pos = offset + start; pos < end && (c = (char) ((data[pos + high] & 255) << 8 | data[pos + low] & 255)) != '\0'; pos += 2)
        {
            buffer.append(c);
        }

        return buffer.toString();
    }

    /**
     * Each byte maps to the char with the same 0 to 255 value, so byte -23 becomes U+00E9.
     */
    public static String latin1ToString(byte[] data, int offset, int length)
    {
        char[] chars = new char[length];

        for(int i = 0; i < length; ++i)
        {
            chars[i] = (char) (data[offset + i] & 255);
        }

        return new String(chars);
    }

    public static String latin1ToString(byte[] data)
    {
        return latin1ToString(data, 0, data.length);
    }

    /**
     * When utf8Broken is set, two zero bytes are appended before decoding and the two resulting
     * NUL characters are cut off again; if fewer than two characters come back, the unpadded bytes
     * are decoded instead.
     */
    public static String utf8ToString(byte[] data, int offset, int length) throws UnsupportedEncodingException
    {
        if(utf8Broken)
        {
            byte[] padded = new byte[length + 2];
            System.arraycopy(data, offset, padded, 0, length);
            String decoded;
            if((decoded = new String(padded, "UTF-8")).length() < 2)
            {
                String plain = new String(data, offset, length, "UTF-8");
                return plain;
            }
            else
            {
                return decoded.substring(0, decoded.length() - 2);
            }
        }
        else
        {
            return new String(data, offset, length, "UTF-8");
        }
    }

    /**
     * Returns the number of bytes skipped, or 0 for a non-positive count. skip is tried once only
     * when fallback is set or the stream is a ByteArrayInputStream or SkippingInputStream; the
     * rest goes to SkippingInputStream.skipFully. Example: count 100 with skip returning 60 hands
     * 40 to the helper and returns 60 plus its result.
     */
    public static long skipFully(InputStream stream, long count, boolean fallback) throws IOException
    {
        if(count <= 0L)
        {
            return 0L;
        }

        long remaining = count;
        long skipped;
        if(!fallback && !(stream instanceof ByteArrayInputStream) && !(stream instanceof SkippingInputStream))
        {
            skipped = 0L;
        }
        else
        {
            skipped = stream.skip(remaining);
            if((remaining -= skipped) <= 0L)
            {
                return count;
            }
        }

        return skipped + SkippingInputStream.skipFully(stream, remaining);
    }

    /**
     * Drops every carriage return and ends a line at a line feed; returns null only at end of
     * input with nothing read, so "a\r\n\nb" yields "a", "" and "b", then null.
     */
    public static String readLine(Reader reader) throws IOException
    {
        StringBuffer buffer = new StringBuffer();
        int c;

        while(true)
        {
            if((c = reader.read()) < 0)
            {
                if(buffer.length() <= 0)
                {
                    return null;
                }
                break;
            }

            if(c == 13)
            {
                continue;
            }

            if(c == 10)
            {
                break;
            }

            buffer.append((char) c);
        }

        return buffer.toString();
    }

    /**
     * An existing DataInputStream is returned as is instead of being wrapped again.
     */
    public static DataInputStream toDataInput(InputStream src)
    {
        return src instanceof DataInputStream ? (DataInputStream) src : new DataInputStream(src);
    }

    /**
     * Shallow copy: the new vector holds the same element references.
     */
    public static Vector copyVector(Vector src)
    {
        Vector output = new Vector(src.size());
        return appendAll(output, src);
    }

    private static Vector appendAll(Vector target, Vector source)
    {
        Enumeration enumeration = source.elements();

        while(enumeration.hasMoreElements())
        {
            target.addElement(enumeration.nextElement());
        }

        return target;
    }

    /**
     * Every element must be a String, or copyInto throws ArrayStoreException.
     */
    public static String[] toStringArray(Vector input)
    {
        String[] arr = new String[input.size()];
        input.copyInto(arr);
        return arr;
    }

    /**
     * Returns null for null or empty input; otherwise returns one entry per piece, trimmed, with
     * empty pieces stored as null. Example: "a, ,b," split on ',' gives ["a", null, "b", null].
     */
    public static Vector splitTrimmed(String src, char delimiter)
    {
        if(src != null && src.length() > 0)
        {
            String part = null;
            Vector parts = new Vector();
            int separatorIndex = -1;
            int position;

            do
            {
                position = separatorIndex + 1;
                separatorIndex = src.indexOf(delimiter, position);
                // indexOf returns -1 once no delimiter is left, which ends the loop with position
                // at the start of the last piece.
                if( separatorIndex >= position)
                {
                    String chunk;
                    if((chunk = src.substring(position, separatorIndex).trim()).length() <= 0)
                    {
                        chunk = null;
                    }

                    parts.addElement(chunk);
                }

            }
            while(separatorIndex >= position);

            if((part = src.substring(position).trim()).length() <= 0)
            {
                parts.addElement(null);
            }
            else
            {
                parts.addElement(part);
            }

            return parts;
        }
        else
        {
            return null;
        }
    }

    /**
     * Exact mode compares with equals; otherwise it looks for value inside each element. The
     * search starts at startIndex and returns -1 when nothing matches, and a null element throws
     * NullPointerException.
     */
    public static int indexOfString(String value, String[] array, int startIndex, boolean exact)
    {
        for(int i = startIndex; i < array.length; ++i)
        {
            if(exact && array[i].equals(value))
            {
                return i;
            }

            if(!exact && array[i].indexOf(value) >= 0)
            {
                return i;
            }
        }

        return -1;
    }

    public static int indexOfStringFrom(String value, String[] array, int startIndex)
    {
        return indexOfString(value, array, startIndex, true);
    }

    /**
     * Searches for substring inside str and returns its index there, or -1 when either is null or
     * empty; flag bit 1 lowercases both first for a case-insensitive match.
     */
    public static int indexOfOpt(String substring, String str, int flags)
    {
        if(!isNotEmpty(substring))
        {
            return -1;
        }
        else if(!isNotEmpty(str))
        {
            return -1;
        }
        else
        {
            String needle = substring;
            substring = str;
            if((flags & 1) != 0)
            {
                str = substring.toLowerCase();
                needle = needle.toLowerCase();
            }

            return str.indexOf(needle);
        }
    }

    public static long getElapsedTime()
    {
        long currentTime;
        long availableStorage;

        currentTime = ObjectCache.currentTime();
        availableStorage = StorageLocator.getFreeSpace(false);

        // A negative difference is returned as 0, so the result is never below zero.
        long diff = availableStorage - currentTime;
        if(diff >= 0)
        {
            return diff;
        }
        else
        {
            return 0L;
        }
    }

    /**
     * Every byte is set to 99; a count of 0 gives an empty array.
     */
    public static byte[] filledBytes(int count)
    {
        byte[] bytes = new byte[count];
        for(int i = 0; i < count; i++)
        {
            bytes[i] = (byte) 99;
        }

        return bytes;
    }

    /**
     * Reads the mode from filename.charset, up to its first comma, defaulting to alphanum.
     * Alphanum keeps only ASCII letters, digits and '-'. unicode, latin1 and ascii keep printable
     * characters up to 65535, 255 or 126, minus disallowedChars. Each run of rejected characters
     * becomes one '_' placed before the next kept character, so in alphanum mode "Hello, World!"
     * becomes "Hello_World".
     */
    public static String toSafeFileName(String src)
    {
        AppConfig config = AppConfig.getInstance();
        String charset1;
        if((charset1 = config.get("filename.charset")) == null)
        {
            charset1 = "alphanum";
        }

        int comma = charset1.indexOf(44);
        if(comma >= 0)
        {
            charset1 = charset1.substring(0, comma);
        }

        boolean alphanum;
        int maxChar = 0;
        if(charset1.equals("unicode"))
        {
            alphanum = false;
            maxChar = 65535;
        }
        else if(charset1.equals("latin1"))
        {
            alphanum = false;
            maxChar = 255;
        }
        else if(charset1.equals("ascii"))
        {
            alphanum = false;
            maxChar = 126;
        }
        else
        {
            alphanum = true;
            maxChar = 122;
        }

        StringBuffer buffer = new StringBuffer(src.length());
        boolean inserted = false;
        int pos = 0;

        while(pos < src.length())
        {
            char ch = src.charAt(pos);
            boolean valid;
            if(alphanum)
            {
                valid = ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch == '-';
            }
            else if(ch >= ' ' && (ch < '\u007f' || ch > '\u009f') && ch <= maxChar)
            {
                valid = true;

                for(int ix = 0; ix < disallowedChars.length; ++ix)
                {
                    if(ch == disallowedChars[ix])
                    {
                        valid = false;
                        break;
                    }
                }
            }
            else
            {
                valid = false;
            }

            if(valid)
            {
                if(inserted)
                {
                    buffer.append('_');
                    inserted = false;
                }

                buffer.append(ch);
            }
            else
            {
                inserted = true;
            }

            ++pos;
        }

        src = buffer.toString();

        int start;
        char ch;
        // Leading spaces, underscores and dots are stripped, but at the end only spaces and
        // underscores.
        for(start = 0; start < src.length() && ((ch = src.charAt(start)) == ' ' || ch == '_' || ch == '.'); ++start)
        {
        }

        if(start > 0)
        {
            src = src.substring(start);
        }

        int end;
        for(end = src.length() - 1; end >= 0 && ((ch = src.charAt(end)) == ' ' || ch == '_'); --end)
        {
        }

        if(end < src.length() - 1)
        {
            src = src.substring(0, end + 1);
        }

        int maxLength;
        // A positive max.album.artist.dir.name.length wins. Otherwise a positive
        // player.max.filename.length sets a limit of 15, not its own value. The limit is then
        // capped by max.filename.length, read with 22 as its default.
        if((maxLength = config.getInt("max.album.artist.dir.name.length", -1)) <= 0)
        {
            int playerMaxLength;
            if((playerMaxLength = config.getInt("player.max.filename.length", -1)) > 0)
            {
                maxLength = 15;
            }
            else
            {
                maxLength = Integer.MAX_VALUE;
            }
        }

        // A max.filename.length of 0 or less makes truncate throw IllegalArgumentException.
        return truncate(src, Math.min(maxLength, config.getInt("max.filename.length", 22)));
    }

    private static String truncate(String arg, int maxChars)
    {
        if(maxChars <= 0)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            if(arg.length() > maxChars)
            {
                arg = arg.substring(0, maxChars);
            }

            return arg;
        }
    }

    /**
     * Null, empty or non-numeric text returns defaultValue; nothing is trimmed, so " 5" also
     * returns it.
     */
    public static int parseIntOr(String text, int defaultValue)
    {
        if(isNotEmpty(text))
        {
            try
            {
                int value = Integer.parseInt(text);
                return value;
            }
            catch(NumberFormatException e)
            {
                return defaultValue;
            }
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Looks up the class once and caches it in resourceClass, then resolves path through it;
     * Class.getResourceAsStream returns null for a missing resource.
     */
    public static InputStream getResourceAsStream(String path)
    {
        return (resourceClass == null ? (resourceClass = classForName("unnamed.StringUtil")) : resourceClass).getResourceAsStream(path);
    }

    private static Class classForName(String className)
    {
        try
        {
            Class clazz = Class.forName(className);
            return clazz;
        }
        catch(ClassNotFoundException e)
        {
            // A missing class surfaces as NoClassDefFoundError carrying the original message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
