/*
 * Callback for receiving an updated record along with a width.
 */
package unnamed;

public interface ItemUpdateListener
{
    void updateRecord(ContentNode record, int width);
}
