/*
 * Adapts a ResourceRequest for one URL to the Transfer stream interface. onStart submits the
 * request to the connection manager, and the request's callbacks then either resume the transfer
 * or fail it. read pulls chunks from the request, reports progress through update, and sets the
 * end flag when the request returns nothing or bytesRead reaches contentLength.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DownloadStream extends Transfer implements LoadListener2 {
   private final ResourceRequest source;
   private boolean finished = false;

   public DownloadStream(String url) {
      this.source = new ResourceRequest(url, this, (LoadListener)null, 4, (KeyDatabase)null);
   }

   public final void onStart() {
      ((ConnectionManager)UiTheme.getMidletItem(1)).submit(this.source);
   }

   public final void onClose() {
      this.source.onRequest();
   }

   public final String getName() {
      return this.source.url;
   }

   public final int getPosition() {
      return (int)this.source.bytesRead;
   }

   public final int getAvailable() {
      // A fixed value, not the number of bytes actually waiting in the request.
      return 2048;
   }

   public final int getLength() {
      return (int)this.source.contentLength;
   }

   public final int read(byte[] data, int offset, int length) throws IOException {
      int count = this.source.readChunk(data, offset, length);
      if(count <= 0) {
         count = -1;
         this.finished = true;
      } else if(this.source.bytesRead >= this.source.contentLength) {
         this.finished = true;
         this.source.onRequest();
         this.update(true);
      } else {
         this.update(false);
      }

      return count;
   }

   public final void onStreamLoaded(ResourceRequest request, InputStream stream, long length) {
      // Lengths above Integer.MAX_VALUE are turned into a load error, because position and length
      // are reported as int.
      if(length <= Integer.MAX_VALUE) {
         this.finished = false;
         this.resume();
         if(this.state == 2) {
            request.autoRelease = false;
         }
      } else {
         this.onLoadError(request, new IOException());
      }
   }

   public final void onLoadError(ResourceRequest request, Exception error) {
      this.fail(error);
   }

   public final long skip(long count) throws IOException {
      return this.source.skip(count);
   }

   public final boolean isEndOfData() {
      return this.finished;
   }
}
