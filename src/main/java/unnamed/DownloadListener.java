/*
 * Callbacks that report either a request's finished stream and its length, or the error that ended
 * it.
 */
package unnamed;

import java.io.InputStream;

public interface DownloadListener
{
    void onComplete(ResourceRequest req, InputStream stream, long length);
    void onFailure(ResourceRequest req, Exception error);
}
