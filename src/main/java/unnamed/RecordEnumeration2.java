/*
 * Abstract cursor over record IDs in which both stepping and testing may throw
 * RecordStoreException.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public abstract class RecordEnumeration2 {
  public abstract int nextRecordId() throws RecordStoreException;

  public abstract boolean hasNextElement() throws RecordStoreException;
}
