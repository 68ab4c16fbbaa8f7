/*
 * Loads artwork for a MediaNode on a background thread and reports it through the ImageRequest
 * callbacks. onLoad starts a thread that asks MusicLibrary for the artwork; a null source or a
 * null image becomes ErrorCodeException(4). Success goes through finishWithImage, which sets state
 * 2, and failure through deliverError, which sets state 3; both clear the thread field under the
 * object lock.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoadTask extends ImageRequest {
   private volatile Thread thread;
   private MediaNode imageSource;

   public ImageLoadTask(MediaNode imageSource, int id, int width, int height, ImageCallback callback) {
      super(id, width, height, callback);
      this.imageSource = imageSource;
   }

   public final boolean canLoad() {
      return false;
   }

   public final void onLoad() {
      // Each call stores a new thread in the field, replacing any earlier one; priority 3 is below
      // Thread.NORM_PRIORITY.
      this.thread = new Thread() {
         private ImageLoadTask owner;

         {
            this.owner = ImageLoadTask.this;
         }

         public final void run() {
            try {
               Image image = null;
               if (ImageLoadTask.getImageSource(ImageLoadTask.this) != null) {
                  MusicLibrary library;
                  image = (library = MusicLibrary.getInstance()).getArtwork(ImageLoadTask.getImageSource(ImageLoadTask.this));
               }

               if (image == null) {
                  throw new ErrorCodeException(4);
               } else if (this.owner.thread == this) {
                  this.owner.finishWithImage(image, false);
               }
            } catch (Exception e) {
               if (this.owner.thread == this) {
                  this.owner.deliverError(e);
               }
            }
         }
      };
      this.thread.setPriority(3);
      this.thread.start();
   }

   public final void onUnload() {
      // Interrupts and forgets the loader unless the caller is that loader; clearing the field
      // also silences any late result.
      if (this.thread != null && Thread.currentThread() != this.thread) {
         this.thread.interrupt();
         this.thread = null;
      }

   }

   public final void finishWithImage(Image image, boolean cached) {
      this.deliverImage(image, cached);
      synchronized(this) {
         this.state = 2;
         this.thread = null;
      }
   }

   public final void deliverError(Exception error) {
      this.deliverError(error, false);
      synchronized(this) {
         this.state = 3;
         this.thread = null;
      }
   }

   public static MediaNode getImageSource(ImageLoadTask task) {
      return task.imageSource;
   }
}
