/*
 * Receives notice when a FileDownloader task changes, is added or removed.
 */
package unnamed;

public interface ItemEventListener {

    void onItemChanged(FileDownloader task);

    void onItemAdded(FileDownloader task);

    void onItemRemoved(FileDownloader task);
}
