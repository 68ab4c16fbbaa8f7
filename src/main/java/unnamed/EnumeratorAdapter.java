package unnamed;

public final class EnumeratorAdapter extends RecordCursor2 {
    private RecordCursor cursor;

    public EnumeratorAdapter(RecordCursor cursor) {
        this.cursor = cursor;
    }

    public final boolean hasNextElement() {
        return this.cursor.hasNext();
    }

    public final int nextRecordId() {
        return this.cursor.recordTag;
    }
}
