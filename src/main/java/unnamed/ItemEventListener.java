package unnamed;

public interface ItemEventListener {

    void onItemChanged(DownloadTask2 task);

    void onItemAdded(DownloadTask2 task);

    void onItemRemoved(DownloadTask2 task);
}
