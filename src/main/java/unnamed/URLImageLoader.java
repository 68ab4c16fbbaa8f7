package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class URLImageLoader extends ImageRequest implements DownloadListener
{
    private volatile ResourceRequest loadTask;
    public String url;
    
    public URLImageLoader(final String url, final int n, final int n2, final int n3, final ImageCallback imageCallback) {
        super(n, n2, n3, imageCallback);
        this.loadTask = null;
        this.url = url;
    }
    
    @Override
    public final boolean canLoad() {
        return !Utils.isResourceUrl(this.url) && !((TieredCache) ObjectCache.get(3)).contains(this.url, true);
    }
    
    @Override
    public final void onLoad() {
        if (this.url.startsWith("res:")) {
            String substring = this.url.substring(4);
            if (substring.startsWith("//")) {
                substring = substring.substring(1);
            }
            final Image imageByName;
            if ((imageByName = ImageCache.getImageByName(substring)) != null) {
                this.deliverImage(imageByName, true);
                synchronized (this) {
                    super.state = 2;
                    this.loadTask = null;
                    return;
                }
            }
            final InputStream resourceAsStream;
            if ((resourceAsStream = this.getClass().getResourceAsStream(substring)) != null) {
                try {
                    this.onComplete(null, resourceAsStream, resourceAsStream.available());
                }
                catch (Exception error) {
                    this.onFailure(null, error);
                }
                finally {
                    try {
                        resourceAsStream.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
            else {
                this.onFailure(null, new IOException(new StringBuffer().append("Resource not found: ").append(substring).toString()));
            }
            return;
        }
        final int state = ConnectionManager.getInstance().getState();
        final StringBuffer sb = new StringBuffer();
        sb.append("URLImageLoader.loadFromServer(");
        sb.append(this.url);
        sb.append(")");
        sb.toString();
        if (state == 3) {
            return;
        }
        final long timeout = AppConfig.getInstance().getInt("max.page.timeout", 30000);
        this.loadTask = new ResourceRequest(this.url, this, (TieredCache) ObjectCache.get(3), 7, null);
        this.loadTask.setContentType(1);
        this.loadTask.setCacheEnabled(false);
        this.loadTask.setTimeoutMillis(timeout);
        ((ConnectionManager) ObjectCache.get(1)).enqueue(this.loadTask);
    }
    
    @Override
    public final void onUnload() {
        if (this.loadTask != null) {
            this.loadTask.close();
            this.loadTask = null;
        }
    }
    
    @Override
    public final void onComplete(final ResourceRequest connectionRequest, final InputStream inputStream, final long n) {
        try {
            Image image = null;
            if (inputStream != null) {
                final byte[] array = new byte[(int)n];
                int n2 = 0;
                int n3 = (int)n;
                while (n3 > 0) {
                    final int read;
                    if ((read = inputStream.read(array, n2, n3)) == -1) {
                        break;
                    }
                    n2 += read;
                    n3 -= read;
                }
                if (n2 != array.length) {
                    throw new IOException(new StringBuffer().append("Expected ").append(array.length).append(" bytes but got ").append(n2).toString());
                }
                image = Image.createImage(array, 0, array.length);
            }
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
            this.onFailure(connectionRequest, error);
        }
    }
    
    @Override
    public final void onFailure(final ResourceRequest connectionRequest, final Exception ex) {
        synchronized (this) {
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
        this.deliverError(ex, true);
    }
}
