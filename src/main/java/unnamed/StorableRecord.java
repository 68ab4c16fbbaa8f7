/*
 * Base for records stored as bytes. Subclasses supply toBytes, fromBytes and createEmpty, and
 * fields are addressed by index: 0 is the record id, 1 is the name. Identity is the record id
 * alone, so records of the same class with equal ids are equal and hash alike. The helper methods
 * shorten a key by replacing a prefix with a one-char id from a PersistentStringIndex behind a
 * leading char 1, and decodeString reverses this.
 */
package unnamed;

/**
 * Base class for persisted records.
 * This class provides logic to compare model objects based on the fields definitions (search/sort/hash)
 */
public abstract class StorableRecord
{
    public int recordId = -1;
    public String name;

    public final int getRecordId() {
        return recordId;
    }

    public abstract byte[] toBytes();

    public abstract StorableRecord createEmpty();

    public abstract void fromBytes(byte[] bytes, int recordId);

    /**
     * Unknown indexes throw IllegalArgumentException; subclasses answer their own indexes before
     * delegating here.
     */
    public Object getField(int index) {
        switch (index) {
            case 0:
                return new Integer(this.recordId);
            case 1:
                return this.name;
        }
        throw new IllegalArgumentException();
    }

    public int fieldHash(int index) {
        switch (index) {
            case 0:
                return this.recordId;
            case 1:
                return this.name.hashCode();
        }
        return -1;
    }

    public int compareField(StorableRecord other, int field) {
        int diff = 0;
        switch (field) {
            case 0:
                if (recordId > other.recordId) return 1;
                else if (recordId < other.recordId) return -1;
                else return 0;
            // Names compare case-insensitively. A name that StringUtil.isNotEmpty rejects sorts
            // after any accepted one, so "" against "abc" gives 1.
            case 1:
                String l = this.name;
                String r = other.name;
                boolean leftValid = StringUtil.isNotEmpty(l);
                boolean rightValid = StringUtil.isNotEmpty(r);

                if (!leftValid && !rightValid) return 0;
                if (!leftValid) return 1;
                if (!rightValid) return -1;

                diff = l.toLowerCase().compareTo(r.toLowerCase());
                break;
        }

        return diff;
    }

    public int hashCode() {
        return recordId;
    }

    public boolean equals(Object o) {
        return o != null && (getClass() == o.getClass() && ((StorableRecord) o).recordId == recordId);
    }

    /**
     * Replaces the part before the last found separator with its id from the index.
     */
    public final String encodeWithSeparators(String key, PersistentStringIndex i, char[] seps) {
        if (key == null) return null;
        if (i == null) return key;
        // A key that starts with char 1 is already encoded and is returned unchanged, so encoding
        // a key twice has no further effect.
        if (key.length() > 0 && key.charAt(0) == 1) return key;

        // Separators are tried in array order, and the first one present wins at its last
        // occurrence: with '?' then '/', "a/b?c" splits at '?' with prefix "a/b".
        for (int c = 0; c < seps.length; c++) {
            int idx;
            if ((idx = key.lastIndexOf(seps[c])) >= 0) {
                String prefix = key.substring(0, idx);
                new StringBuffer().append("prefix=").append(prefix);
                return encodeSegment(key, prefix, i);
            }
        }
        return key;
    }

    public final String encodeWithPrefix(String key, String prefix, PersistentStringIndex i) {
        if (i != null && key.startsWith(prefix)) {
            return encodeSegment(key, prefix, i);
        }
        return key;
    }

    /**
     * The result is char 1, then the prefix's id as a char, then the rest of the key; prefix "a/b"
     * with id 7 turns "a/b?c" into char 1, char 7, "?c".
     */
    private static String encodeSegment(String key, String prefix, PersistentStringIndex i) {
        char id = (char) i.idFor(prefix);
        int prefixLen = prefix.length();

        StringBuffer buffer = new StringBuffer(key.length() - prefixLen + 2);
        buffer.append((char) 1);
        buffer.append(id);
        buffer.append(key.substring(prefixLen));
        return buffer.toString();
    }

    /**
     * Keys of two or more chars that start with char 1 get their prefix back from the index by the
     * second char; an unknown id raises error code 60005. Other keys pass through unchanged.
     */
    public static String decodeString(String key, PersistentStringIndex i) {
        if (key != null && key.length() > 1 && key.charAt(0) == 1) {
            String prefix;
            if ((prefix = i.keyFor((short) key.charAt(1))) == null) {
                throw new ErrorCodeException(60005);
            }

            return new StringBuffer().append(prefix)
                                     .append(key.substring(2))
                                     .toString();
        }
        return key;
    }
}
