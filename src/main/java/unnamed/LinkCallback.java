/*
 * Callback interface: a relative-url check plus download, message and progress notifications.
 */
package unnamed;

public interface LinkCallback
{
    public boolean canHandle(String relativeUrl);

    public void onEvent(FileDownloader downloadEvent);

    public void onMessage(String messageBody);

    public void onProgress(long itemsTotal, long itemsProcessed);
}
