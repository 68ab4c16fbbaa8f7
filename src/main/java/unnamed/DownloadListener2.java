/*
 * Follows one download for a media node by URL. register and unregister add and remove it on the
 * shared ConnectionManager. Progress callbacks store a percentage on the node and refresh its row
 * in the list. An event with status 5 unregisters it, sets done and clears that value.
 */
package unnamed;

public final class DownloadListener2 implements LinkCallback {
    private String url;
    private DownloadList list;
    public MediaNode node;
    public boolean done = false;

    public DownloadListener2(String url, DownloadList list, MediaNode node) {
        this.node = node;
        this.node.setAttribute(65558, new Integer(0));
        this.list = list;
        this.url = url;
        node.getInteger(40).intValue();
    }

    public final void register() {
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.addFileListener(this.url, this);
    }

    public final void unregister() {
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.removeFileListener(this.url, this);
    }

    public final void onMessage(String message) {
    }

    public final void onProgress(long current, long total) {
        // The multiply is done in long before the divide, so 512 of 2048 gives 25. A total of zero
        // or less returns early so it is never used as a divisor.
        if (total <= 0) {
            return;
        }
        int percent = (int)(current * 100L / total);
        this.node.setAttribute(65558, new Integer(percent));
        this.list.refreshItem(this);
    }

    public final void onEvent(FileDownloader task) {
        if (task.status == 5) {
            ConnectionManager.getInstance().removeFileListener(this.url, this);
            this.done = true;
            this.node.setAttribute(65558, (Object)null);
            this.list.refreshItem(this);
        }

    }

    public final boolean canHandle(String candidate) {
        return candidate.equals(this.url);
    }
}
