/*
 * Forwards hasNextElement to the wrapped enumerator and reports its current recordId field without
 * advancing it.
 */
package unnamed;

/**
 * Exposes a RecordEnumerator as a RecordEnumeration2.
 */
public final class RecordEnumeratorAdapter extends RecordEnumeration2 {
    private RecordEnumerator enumerator;

    public RecordEnumeratorAdapter(RecordEnumerator enumerator) {
        this.enumerator = enumerator;
    }

    public final boolean hasNextElement() {
        return this.enumerator.hasNextElement();
    }

    public final int nextRecordId() {
        return this.enumerator.recordId;
    }
}
