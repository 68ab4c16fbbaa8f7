/*
 * Selects RMS records by deserializing each one through MediaDatabase as fieldType and comparing
 * one string field with the search term.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class RecordValueFilter implements RecordFilter {

    private String searchTerm;
    private int fieldType;
    private int fieldIdx;
    // when set, a substring match is enough
    private boolean caseless;
    
    public RecordValueFilter(final int fieldType, final String searchTerm, final int fieldIdx, final boolean caseless) {
        this.searchTerm = searchTerm;
        this.fieldIdx = fieldIdx;
        this.caseless = caseless;
        this.fieldType = fieldType;
    }
    
    /**
     * A null field rejects the record before any comparison. Both the indexOf and the equals tests
     * are case-sensitive.
     */
    public final boolean matches(final byte[] candidate) {
        final MediaDatabase mediaStore = MediaDatabase.getInstance();
        final ContentNode item = mediaStore.deserialize(this.fieldType, candidate, 0);
        final String fieldValue = item.getString(this.fieldIdx);
        if (fieldValue == null) {
            return false;
        }
        if (this.caseless && fieldValue.indexOf(this.searchTerm) >= 0) {
            return true;
        }
        return fieldValue.equals(this.searchTerm);
    }
}
