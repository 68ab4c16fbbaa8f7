/*
 * Loads a track's album image on a background thread and reports the outcome through the ImageTask
 * base. Loading begins only when startLoad is called. The worker passes a found image to onLoaded,
 * which scales it, notifies, and then sets state 2. Every failure, including a null track or a
 * missing image, goes to onError, which sets state 3. cancelLoad interrupts the worker and drops
 * its reference.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ArtworkLoader extends ImageTask {
   private Thread loaderThread;
   private MediaItem track;

   public ArtworkLoader(MediaItem track, int requestedWidth, int requestedHeight, int rowHeight, ImageCallback callback) {
      super(requestedWidth, requestedHeight, rowHeight, callback);
      this.track = track;
   }

   /**
    * Always false; the result arrives only through onLoaded or onError after startLoad.
    */
   public final boolean isReady() {
      return false;
   }

   public final void startLoad() {
      this.loaderThread = new Thread() {
         private ArtworkLoader owner;
         private final ArtworkLoader ownerRef = ArtworkLoader.this;

         {
            this.owner = ArtworkLoader.this;
         }

         public final void run() {
            try {
               Image image = null;
               // A null track skips the lookup and leaves image null, so the load ends in onError.
               if(ArtworkLoader.getTrack(this.ownerRef) != null) {
                  MediaDatabase db;
                  image = (db = (MediaDatabase)UiTheme.getMidletItem(6)).getAlbumImage(ArtworkLoader.getTrack(this.ownerRef));
               }

               if(image == null) {
                  // A missing image becomes an exception so that it takes the same onError path as
                  // a failing database call.
                  throw new StatusException(4);
               } else {
                  this.owner.onLoaded(image, false);
               }
            } catch (Throwable exception) {
               this.owner.onError(exception);
            }
         }
      };
      this.loaderThread.start();
   }

   public final void cancelLoad() {
      Thread thread = this.loaderThread;
      // The interrupt is skipped when called on the worker thread itself, such as from a callback,
      // so the worker never interrupts itself.
      if(thread != null && Thread.currentThread() != thread) {
         thread.interrupt();
         this.loaderThread = null;
      }
   }

   public final void onLoaded(Image image, boolean fromCache) {
      this.scaleAndNotify(image, fromCache);
      // The state changes under the lock only after scaleAndNotify has returned.
      synchronized(this) {
         this.state = 2;
         this.loaderThread = null;
      }
   }

   public final void onError(Throwable exception) {
      this.fail(exception, false);
      synchronized(this) {
         this.state = 3;
         this.loaderThread = null;
      }
   }

   public static MediaItem getTrack(ArtworkLoader loader) {
      return loader.track;
   }
}
