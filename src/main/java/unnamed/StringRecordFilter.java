/*
 * Record store filter that decodes each record into a fresh empty record from recordParser and
 * reads one string field. It accepts the record on exact equality, or on a substring match when
 * partialMatch is set. A null field never matches.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class StringRecordFilter implements RecordFilter {
    private String pattern;
    private int fieldIndex;
    private boolean partialMatch;
    private StorableRecord recordParser;

    public StringRecordFilter(String pattern, int fieldIndex, boolean partialMatch, StorableRecord recordParser) {
        this.pattern = pattern;
        this.fieldIndex = fieldIndex;
        this.partialMatch = partialMatch;
        this.recordParser = recordParser;
        return;
    }

    public final boolean matches(byte[] data) {
        StorableRecord record = recordParser.createEmpty();
        record.fromBytes(data, -1);
        String value = (String) record.getField(fieldIndex);
        new StringBuffer().append("compare ").append(pattern).append(" ").append(value);
        if (value == null) {
            return false;
        } else {
            // Example: pattern "ab" with value "cab" matches only when partialMatch is true.
            if (partialMatch && value.indexOf(pattern) >= 0) {
                return true;
            } else {
                return value.equals(pattern);
            }
        }
    }
}
