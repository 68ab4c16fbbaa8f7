/*
 * Wraps a RecordEnumerator as a RecordEnumeration2. nextRecordId reads the cursor's recordId field
 * without advancing it.
 */
package unnamed;

public final class EnumeratorAdapter extends RecordEnumeration2 {
    private RecordEnumerator cursor;

    public EnumeratorAdapter(RecordEnumerator cursor) {
        this.cursor = cursor;
    }

    public final boolean hasNextElement() {
        return this.cursor.hasNextElement();
    }

    public final int nextRecordId() {
        return this.cursor.recordId;
    }
}
