package unnamed;

/**
 * Exposes a RecordEnumerator as a RecordIterator.
 */
public final class RecordEnumeratorAdapter extends RecordIterator {
    private RecordEnumerator enumerator;

    public RecordEnumeratorAdapter(RecordEnumerator enumerator) {
        this.enumerator = enumerator;
    }

    public final boolean hasMore() {
        return this.enumerator.hasNext();
    }

    public final int nextId() {
        // Does not advance; returns the id hasMore moved to.
        return this.enumerator.recordId;
    }
}
