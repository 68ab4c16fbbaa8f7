package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * URL encoding (application/x-www-form-urlencoded) of query values: UTF-8 bytes, letters, digits
 * and "-_.*" kept, space as '+', every other byte as %XX.
 */
public final class Encoder
{
    private static final String HEX = "0123456789ABCDEF";

    public static String encode(String s)
    {
        byte[] bytes;
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; ++i)
        {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*')
            {
                sb.append((char) b);
            }
            else if (b == ' ')
            {
                sb.append('+');
            }
            else
            {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0F));
            }
        }
        return sb.toString();
    }

    /**
     * Escapes, as UTF-8 %XX, only what may not stand in a URL (spaces, controls, non-ASCII and
     * "<>\\^`{|}), so a whole URL or URL template keeps its structure and its ##NAME## marks.
     */
    public static String urlEncode(String url) throws UnsupportedEncodingException
    {
        byte[] bytes = url.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; ++i)
        {
            int b = bytes[i] & 0xFF;
            if (b <= ' ' || b >= 0x7F || "\"<>\\^`{|}".indexOf(b) != -1)
            {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0F));
            }
            else
            {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /** A URL template read as urlEncode gives it, ready for its ##NAME## marks to be filled. */
    public static String readTemplate(String template) throws UnsupportedEncodingException
    {
        return urlEncode(template);
    }

    public static String decode(String s) throws UnsupportedEncodingException
    {
        return decode(s, "UTF-8");
    }

    /** '+' gives a space and %XX a byte; a '%' without two hex digits is kept as it is. */
    public static String decode(String s, String encoding) throws UnsupportedEncodingException
    {
        if (s == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            int high;
            int low;
            if (c == '+')
            {
                out.write(' ');
            }
            else if (c == '%' && i + 2 < s.length() && (high = Character.digit(s.charAt(i + 1), 16)) >= 0
                    && (low = Character.digit(s.charAt(i + 2), 16)) >= 0)
            {
                out.write(high << 4 | low);
                i += 2;
            }
            else
            {
                byte[] b = String.valueOf(c).getBytes(encoding);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), encoding);
    }
}
