/*
 * Wraps a MIDP RecordEnumeration as a RecordEnumeration2, passing hasNextElement and nextRecordId
 * straight through to it.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class RecordCursor extends RecordEnumeration2
{
    private RecordEnumeration enumeration;

    public RecordCursor(RecordEnumeration enumeration)
    {
        this.enumeration = enumeration;
    }

    public final boolean hasNextElement()
    {
        return this.enumeration.hasNextElement();
    }

    /**
     * Any RecordStoreException from the wrapped call, such as running past the last record,
     * reaches the caller unchanged.
     */
    public final int nextRecordId() throws RecordStoreException
    {
        int recordId = this.enumeration.nextRecordId();
        return recordId;
    }
}
