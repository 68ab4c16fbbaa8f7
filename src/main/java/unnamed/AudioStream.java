/*
 * Adapts a URL download into a progressive audio stream. Opening queues the request with the
 * connection manager taken from the object cache. The completion callback stores the input stream,
 * settles a content type and finishes opening. Reads then go straight to that stream until the
 * stream end closes the request and drops the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class AudioStream extends ProgressiveStream implements DownloadListener {
  private final ResourceRequest loader;
  private InputStream stream = null;
  private String contentType = null;

  public AudioStream(String url) {
    this.loader = new ResourceRequest(url, this, null, 4, null);
  }

  @Override
  public final void onOpen() {
    ((ConnectionManager)ObjectCache.get(1)).enqueue(this.loader);
  }

  @Override
  public final void onStreamEnd() {
    this.loader.close();
    this.stream = null;
  }

  public final String getURL() {
    return this.loader.url2;
  }

  @Override
  public final int getTransferSize() {
    return 2048;
  }

  @Override
  public final long getContentLength() {
    return this.loader.contentLength;
  }

  public final String getContentType() {
    this.ensureConnected();
    return this.contentType;
  }

  public final int readBytes(byte[] b, int off, int len) throws IOException {
    // The stream is null before onComplete and after onStreamEnd.
    return this.stream.read(b, off, len);
  }

  public final int available() throws IOException {
    return this.stream.available();
  }

  public final void onComplete(ResourceRequest loader, InputStream stream, long length) {
    this.stream = stream;
    String url = this.getURL();
    // Only http: URLs take the MIME type from the response; any other URL, or a null type, falls
    // back to a guess from the URL path.
    if(url.startsWith("http:")) this.contentType = loader.mimeType;

    if(this.contentType == null) this.contentType = PathUtil.getAudioContentType(url);
    this.finishOpen();

    // If the stream's state is 2 once opening has finished, the request stops sending further
    // notifications.
    if(super.state == 2) loader.disableNotify();
  }

  public final void onFailure(ResourceRequest loader, Exception error) {
    this.closeWithError(error);
  }
}
