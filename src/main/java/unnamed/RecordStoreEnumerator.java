/*
 * Adapts an RMS RecordEnumeration to RecordEnumerator by forwarding hasNext and nextId straight to
 * the enumeration the caller supplies.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreEnumerator extends RecordEnumerator
{
    private RecordEnumeration enumeration;
    
    public RecordStoreEnumerator(final RecordEnumeration enumeration) {
        this.enumeration = enumeration;
    }
    
    public final boolean hasNext() {
        return this.enumeration.hasNextElement();
    }
    
    public final int nextId() throws RecordStoreException {
        return this.enumeration.nextRecordId();
    }
}
