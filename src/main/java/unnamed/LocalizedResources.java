package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Wraps a resource source to provide string localization
 * functions. Use <code>open</code> to select the currently
 * used localization and <code>getString</code> to retrieve a
 * given string resource value using a specified id.
 */
public final class LocalizedResources
{

    // the default sytem locale (culture)
    static private String defaultLocale = null;

    // resource source
    private ResourceSource src;

    // language tag of the current resources
    // returned by this loader
    public String locale;

    // a constructor which creates a new resource
    // loader bound to the specified resource source
    private LocalizedResources(String basename, String locale, ResourceSource src) {

        this.locale = locale;
        this.src = src;
    }

    /**
     * Shortcut method, which opens a set of localized
     * resources using the default locale.
     *
     * @param basename prefix for resource and pack file names.
     * @return set of localized resources appropriate for
     *         the current default locale.
     * @throws ResourceException
     * @throws RuntimeFailure
     */
    static public final LocalizedResources openDefault(String basename)
            throws ResourceException, RuntimeFailure {

        return open(basename, detectLocale());
    }

    /**
     * Opens a set of localized resources for the
     * specified locale.
     *
     * @param basename prefix for resource and pack file names.
     * @param locale the current locale string e.g. "en-US" or "de".
     * @return set of localized resources appropriate for
     *         the specified locale.
     * @throws ResourceException
     * @throws RuntimeFailure
     */
    static public final LocalizedResources open(String basename, String locale)
            throws ResourceException, RuntimeFailure {

        ResourceBundle src = new ResourceBundle(basename, locale);
        return new LocalizedResources(basename, locale, src);
    }

    // Retrieve value for a resource id.
    private Object lookup(int key) throws ResourceException {
        return src.getValue(key);
    }

    /**
     * Retrieves a stringvalue from the current set of resources
     * using the specified resource id.
     * @param key used to retrieve the value
     * @return value which matches the specified id
     * @throws ResourceException
     */
    public final String getString(int key) throws ResourceException {
        Object o;

        if ((o = lookup(key)) instanceof String) {
            return (String) o;
        }
        throw new ResourceException(2,
                "Wrong resource type");
    }

    // meta resource file reader
    static public String[] readMetaFile(String basename) {

        final String DEVICE_KEY = "device";

        // if no basename is given we name it device
        if (basename.equals(""))
            basename = DEVICE_KEY;

        InputStream in = null;
        try {

            // Name metadata file.
            String file = "/global/_" + basename;

            in = basename.getClass().getResourceAsStream(file);

            //
            // A metadata file lists any clusters we could
            // possibly use for localizations.
            //
            if (in == null)
                throw new ResourceException(7,
                        "Not found metafile for base name \"" + basename
                                + "\"");

            // Read the whole file in memory, at most 512 characters at a time.
            InputStreamReader r;
            char buf[] = new char[512];

            int readCount;
            StringBuffer text = new StringBuffer(new String(buf,
                    0,
                    (readCount = (r = new InputStreamReader(in))
                            .read(buf, 0, buf.length))));
            while ((readCount = r.read(buf, 0, buf.length)) != -1)
                text.append(buf, 0, readCount);
            String metaFile = text.toString();

            // Now split the file into entries by whitespace
            // e.g. "en-US" "de" "tr".
            //
            // Replace newline with the normal space
            metaFile = metaFile.replace('\n', ' ');
            Vector rc = new Vector();
            int prevPos = 0,
                    currPos = 0;

            while ((currPos = metaFile.indexOf(" ", prevPos)) != -1) {
                String locale = metaFile.substring(prevPos, currPos);
                // Remove quotes which might exist:
                locale = locale.replace('"', ' ');
                locale = locale.trim();
                rc.addElement(locale);
                prevPos = currPos + 1;
            }

            // Add the last entry (which might
            // also be the only entry when there is
            // only the default locale),
            String last = metaFile.substring(prevPos).replace('"', ' ').trim();
            if (last.length() > 0)
                rc.addElement(last);

            // Convert to an array of strings.
            String[] result = new String[rc.size()];
            rc.copyInto(result);

            // Return the result now.
            return result;

        } catch (Exception e) {
            throw new ResourceException(0,
                    e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // reads the default locale from a resource file once,
    // otherwise falls back to a default value.
    static private String detectLocale() {
        char[] buf;

        if (defaultLocale != null || defaultLocale != null)
            return defaultLocale;

        InputStream in;
        if ((in = "".getClass()
                .getResourceAsStream("/global/default_locale")) != null) {

            try {
                InputStreamReader r;
                buf = new char[512];
                int readCount = (r = new InputStreamReader(in))
                        .read(buf, 0, buf.length);
                defaultLocale = new String(buf, 0, readCount);
                defaultLocale = defaultLocale.trim();
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        // If no default locale could be determined, use en-US.
        if (defaultLocale == null)
            defaultLocale = "en-US";

        return defaultLocale;
    }

    /**
     * Forces usage of a specific default locale value
     * for the application process.
     *
     * @param defaultLocale
     */
    static public void setDefaultLocale(String defaultLocale) {
        LocalizedResources.defaultLocale = defaultLocale;
    }
}
