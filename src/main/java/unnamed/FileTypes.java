package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Helpers for the app's own URLs: named parameters ("?name=value&other=value" or
 * "path&name=value"), "##NAME##" marks in resource paths, and the form a page URL is kept in.
 */
public final class FileTypes
{
    private FileTypes()
    {
    }

    /**
     * The value after "name=" where that follows '?' or '&', up to the next '&', as it stands in
     * the URL. Null when the parameter is absent.
     */
    public static String getQueryParam(String url, String name)
    {
        String key = name + "=";
        int start = 0;
        int index;
        while ((index = url.indexOf(key, start)) != -1)
        {
            if (index > 0 && (url.charAt(index - 1) == '?' || url.charAt(index - 1) == '&'))
            {
                int valueStart = index + key.length();
                int valueEnd = url.indexOf('&', valueStart);
                if (valueEnd == -1)
                {
                    valueEnd = url.length();
                }
                return url.substring(valueStart, valueEnd);
            }
            start = index + 1;
        }
        return null;
    }

    /**
     * The parameter URL-decoded; null when it is absent.
     */
    public static String getParam(String url, String name)
    {
        String value = getQueryParam(url, name);
        return value == null ? null : decode(value);
    }

    /**
     * URL-decoded as UTF-8; the text as it is when that cannot be done.
     */
    public static String decode(String value)
    {
        try
        {
            return Encoder.decode(value);
        }
        catch (UnsupportedEncodingException e)
        {
            return value;
        }
    }

    /**
     * defaultValue when the parameter is absent or not a number.
     */
    public static int getIntParam(String url, String name, int defaultValue)
    {
        String value = getParam(url, name);
        if (value != null)
        {
            try
            {
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return defaultValue;
    }

    /**
     * Fills each "##NAME##" mark through the resolver. Without one, LANGUAGE gives the
     * language of the current locale, as the page loaders do for "res:" paths.
     */
    public static String resolvePath(String path, StringResolver resolver)
    {
        if (resolver == null)
        {
            resolver = new StringResolver()
            {
                public final String resolve(String key)
                {
                    if ("LANGUAGE".equals(key))
                    {
                        return Localizer.getLanguage();
                    }
                    return null;
                }
            };
        }
        return TextUtils.fillPlaceholders(path, resolver);
    }

    /**
     * The form a page URL is kept in: "res://x" is written "res:/x", the two forms loadResource
     * reads alike. Any other URL is kept as it is.
     */
    public static String normalizeType(String url)
    {
        if (url.startsWith("res://"))
        {
            return "res:" + url.substring("res:/".length());
        }
        return url;
    }
}
