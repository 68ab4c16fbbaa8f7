/*
 * Loads an image for a URL and hands the result to the ImageRequest base through deliverImage or
 * deliverError. In onLoad, "res:" URLs are served synchronously from ImageCache by name or from
 * the class path. Other URLs become a ResourceRequest queued on the ConnectionManager, which
 * reports back through onComplete or onFailure. loadTask holds the current request, and callbacks
 * carrying any other request are dropped. state becomes 2 on success and 3 on failure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class URLImageLoader extends ImageRequest implements DownloadListener
{
    /**
     * Request in flight, or null. volatile makes each write visible to other threads.
     */
    private volatile ResourceRequest loadTask;
    public String url;
    
    public URLImageLoader(final String url, final int reqWidth, final int reqHeight, final int maxScaleSize, final ImageCallback imageCallback) {
        super(reqWidth, reqHeight, maxScaleSize, imageCallback);
        this.loadTask = null;
        this.url = url;
    }
    
    @Override
    public final boolean canLoad() {
        // True only when Utils does not treat the URL as a resource URL and the tiered cache in
        // slot 3 does not already hold it.
        return !Utils.isResourceUrl(this.url) && !((TieredCache) ObjectCache.get(3)).contains(this.url, true);
    }
    
    @Override
    public final void onLoad() {
        if (this.url.startsWith("res:")) {
            String path = this.url.substring(4);
            if (path.startsWith("//")) {
                path = path.substring(1);
            }
            final Image image;
            // A cache hit delivers at once and opens no stream.
            if ((image = ImageCache.getImageByName(path)) != null) {
                this.deliverImage(image, true);
                synchronized (this) {
                    super.state = 2;
                    this.loadTask = null;
                    return;
                }
            }
            final InputStream stream;
            if ((stream = this.getClass().getResourceAsStream(path)) != null) {
                try {
                    // available() serves as the length; onComplete fails if fewer bytes arrive.
                    // The null request matches loadTask while it is null.
                    this.onComplete(null, stream, stream.available());
                }
                catch (Exception error) {
                    this.onFailure(null, error);
                }
                finally {
                    // The stream is closed on every outcome, and close errors are ignored.
                    try {
                        stream.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
            else {
                this.onFailure(null, new IOException(new StringBuffer().append("Resource not found: ").append(path).toString()));
            }
            return;
        }
        final int state = ConnectionManager.getInstance().getState();
        final StringBuffer sb = new StringBuffer();
        sb.append("URLImageLoader.loadFromServer(");
        sb.append(this.url);
        sb.append(")");
        sb.toString();
        // In connection state 3 nothing is queued, and state and loadTask stay as they were.
        if (state == 3) {
            return;
        }
        // Timeout in milliseconds, defaulting to 30000 when the key is absent.
        final long timeout = AppConfig.getInstance().getInt("max.page.timeout", 30000);
        this.loadTask = new ResourceRequest(this.url, this, (TieredCache) ObjectCache.get(3), 7, null);
        this.loadTask.setContentType(1);
        this.loadTask.setCacheEnabled(false);
        this.loadTask.setTimeoutMillis(timeout);
        ((ConnectionManager) ObjectCache.get(1)).enqueue(this.loadTask);
    }
    
    @Override
    public final void onUnload() {
        // Closing and clearing the request makes any later callback from it fail the loadTask
        // check.
        if (this.loadTask != null) {
            this.loadTask.close();
            this.loadTask = null;
        }
    }
    
    @Override
    public final void onComplete(final ResourceRequest connectionRequest, final InputStream inputStream, final long length) {
        try {
            Image image = null;
            // A null stream skips decoding and delivers a null image.
            if (inputStream != null) {
                final byte[] data = new byte[(int)length];
                int offset = 0;
                int remaining = (int)length;
                // Reads until the buffer is full or the stream ends. If length is 1000 and the
                // stream ends at 600, offset 600 triggers the IOException below.
                while (remaining > 0) {
                    final int read;
                    if ((read = inputStream.read(data, offset, remaining)) == -1) {
                        break;
                    }
                    offset += read;
                    remaining -= read;
                }
                if (offset != data.length) {
                    throw new IOException(new StringBuffer().append("Expected ").append(data.length).append(" bytes but got ").append(offset).toString());
                }
                image = Image.createImage(data, 0, data.length);
            }
            // Results for a request that is no longer current are discarded silently.
            if (this.loadTask != connectionRequest) {
                return;
            }
            this.deliverImage(image, true);
            synchronized (this) {
                super.state = 2;
                this.loadTask = null;
            }
        }
        catch (Exception error) {
            // Read, size, decode and delivery errors all go through the same stale-request check
            // in onFailure.
            this.onFailure(connectionRequest, error);
        }
    }
    
    @Override
    public final void onFailure(final ResourceRequest connectionRequest, final Exception ex) {
        synchronized (this) {
            // The stale check and the state change happen together under the object lock.
            if (this.loadTask != connectionRequest) {
                return;
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("URLImageLoader.requestFailed(");
            // resource loads report failures without a request
            if (connectionRequest != null) {
                sb.append(connectionRequest.requestId);
            }
            sb.append(", ");
            sb.append(ex);
            sb.append(")");
            sb.toString();
            super.state = 3;
            this.loadTask = null;
        }
        // The error is delivered after the lock is released.
        this.deliverError(ex, true);
    }
}
