/*
 * Looks up strings by integer record id, asking the optional cache store first and falling back to
 * the source store when the cache lookup fails in any way. trimCache removes cached strings that
 * match what the source returns, leaving only differing entries. getSupportedLocales reads a
 * bundled list of locale names.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public final class StringBundle {
    private RecordAccess source;

    /**
     * Optional store consulted before the source; it is public and is set only from outside this
     * class.
     */
    public RecordAccess cache;

    private StringBundle(String name, String locale, RecordAccess store) {
        source = store;
    }

    public static StringBundle load(String name, String locale) throws AppException2, AppException {
        LayeredResource layered = new LayeredResource(name, locale);
        return new StringBundle(name, locale, layered);
    }

    /**
     * Any exception from the cache lookup, including a missing record, falls through to the source
     * with the caller's flag.
     */
    private Object getValue(int i, boolean z) throws AppException2 {
        if(cache != null)
            try {
                return getCachedValue(i);
            }
            catch(Exception e) { }
        return getSourceValue(i, z);
    }

    /**
     * A null record is treated as missing and signalled with AppException2(1), which getValue
     * catches.
     */
    private Object getCachedValue(int i) {
        Object o;
        if((o = cache.getRecord(i, false)) == null)
        {
            throw new AppException2(1);
        } else
        {
            return o;
        }
    }

    private Object getSourceValue(int i, boolean z) throws AppException2 {
        return source.getRecord(i, z);
    }

    public final String getString(int i) throws AppException2 {
        Object o;
        requireString(o = getValue(i, false));
        return (String)o;
    }

    public final String getStringWithFallback(int i, boolean z) throws AppException2 {
        Object o;
        requireString(o = getValue(i, z));
        return (String)o;
    }

    /**
     * A null or non-String value raises AppException2(2).
     */
    private static void requireString(Object o) throws AppException2 {
        if(!(o instanceof String))
            throw new AppException2(2);
        else
            return;
    }

    /**
     * Skips the cache entirely and reads only the source.
     */
    public final String getStringFromSource(int i, boolean z) throws AppException2 {
        Object o;
        requireString(o = getSourceValue(i, z));
        return (String)o;
    }

    /**
     * An empty locale maps to "device", and the list is read from the resource "/global/_" plus
     * that name. A single read of at most 512 chars is made. Newlines become spaces and the text
     * is split on single spaces; the loop's tokens have quotes turned into spaces and are trimmed,
     * and the remaining tail is added as read.
     */
    public static String[] getSupportedLocales(String locale) {
        String resolved = locale;
        if(locale.equals(""))
            resolved = "device";
        InputStream stream = null;
        InputStreamReader reader = null;
        try {
            if((stream = StringUtil.getResourceAsStream((new StringBuffer()).append("/global/_").append(resolved).toString())) == null)
                throw new AppException2(7);
            char cs[] = new char[512];
            int read = (reader = new InputStreamReader(stream)).read(cs, 0, cs.length);
            String text;
            String joined = (text = new String(cs, 0, read)).replace('\n', ' ');
            Vector vector = new Vector();
            int i;
            int indexOf;
            for(i = 0; (indexOf = joined.indexOf(" ", i)) != -1; i = indexOf + 1) {
                String token;
                vector.addElement((token = joined.substring(i, indexOf)).replace('"', ' ').trim());
            }

            vector.addElement(joined.substring(i));
            return StringUtil.toStringArray(vector);
        }
        catch(Exception e) {
            throw new AppException2(0);
        }
        finally {
            // The reader and the stream are closed in finally on every path.
            FileUtil.closeReader(reader);
            FileUtil.closeInput(stream);
        }
    }

    /**
     * Detaches the cache so the getString calls below read only the source. Record ids are sorted
     * in ascending order. Every id except keepIndex whose cached String equals the source's String
     * is deleted. Unreadable records, non-String records and source failures are skipped. If
     * deleteRecord throws, the method exits with cache still null.
     */
    public final void trimCache(int keepIndex) throws IOException {
        RecordAccess oldCache;
        if((oldCache = cache) == null)
            return;
        cache = null;
        Vector vector = new Vector();
        Enumeration enumeration = oldCache.getRecordIds();
        while(enumeration.hasMoreElements())
            vector.addElement(enumeration.nextElement());
        HeapSorter.sort(vector, IntegerComparator.INSTANCE);
        for(int i = 0; i < vector.size(); i++) {
            int recordId;
            if((recordId = ((Integer)vector.elementAt(i)).intValue()) == keepIndex)
                continue;
            Object o;
            try {
                o = oldCache.getRecord(recordId, false);
            }
            catch(AppException2 ex) {
                (new StringBuffer()).append("could not get ").append(recordId).append(" ").append(ex);
                continue;
            }
            if(!(o instanceof String))
                continue;
            String expected = (String)o;
            String text;
            try {
                text = getString(recordId);
            }
            catch(Exception e) {
                continue;
            }
            if(text.equals(expected))
                oldCache.deleteRecord(recordId);
        }

        cache = oldCache;
    }

    public final void close() {
        source.close();
    }
}
