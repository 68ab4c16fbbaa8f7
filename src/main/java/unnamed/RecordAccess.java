/*
 * Record-store contract: fetch records by id, list ids, delete records, close.
 */
package unnamed;

import java.util.Enumeration;

public interface RecordAccess {
    Object getRecord(int recordId, boolean copy);

    Enumeration getRecordIds();

    void deleteRecord(int recordId);

    void close();
}
