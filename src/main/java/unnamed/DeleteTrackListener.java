/*
 * Defers a library deletion until the player reports event 602. The listener is registered before
 * playback is stopped or skipped. On that event it unregisters itself and posts work to the UI
 * thread, which deletes the item's tracks through the owning controller and then shows the album,
 * artist or library page for the item. Any exception from that work goes to the owner's error
 * handler.
 */
package unnamed;

public final class DeleteTrackListener implements PlayerListener2 {
   private final MediaPlayerController playback;
   private final MediaDatabase library;
   private final ContentNode item;
   private final boolean includeFiltered;
   private final PlaybackController view;
   private final LocalLibraryController owner;

   public DeleteTrackListener(LocalLibraryController owner, MediaPlayerController playback, MediaDatabase library, ContentNode item, boolean includeFiltered, PlaybackController view) {
      this.owner = owner;
      this.playback = playback;
      this.library = library;
      this.item = item;
      this.includeFiltered = includeFiltered;
      this.view = view;
   }

   /**
    * Other event ids are ignored, so the listener stays registered until 602 arrives.
    */
   public final void onEvent(int msgId, Flag source, Object arg1, Object arg2) {
      if(msgId == 602) {
         // Unregistering before posting the work keeps later events from the same controller from
         // queuing the deletion again.
         this.playback.removeListener(this);
         this.owner.errorHandler.runOnUiThread(new Runnable() {
            private final DeleteTrackListener listener;

            {
               this.listener = DeleteTrackListener.this;
            }

            public final void run() {
               try {
                  DeleteTrackListener.getOwner(this.listener).deleteTracksFromLibrary(DeleteTrackListener.getLibrary(this.listener), DeleteTrackListener.getItem(this.listener), DeleteTrackListener.getIncludeFiltered(this.listener));
                  LocalLibraryController.showTrackDetails(DeleteTrackListener.getOwner(this.listener), DeleteTrackListener.getView(this.listener), DeleteTrackListener.getItem(this.listener));
               } catch (Exception e) {
                  DeleteTrackListener.getOwner(this.listener).errorHandler.handleException(e);
               }

            }
         });
      }

   }

   /**
    * These static accessors let the anonymous Runnable read the fields captured by its enclosing
    * listener.
    */
   public static MediaDatabase getLibrary(DeleteTrackListener listener) {
      return listener.library;
   }

   public static ContentNode getItem(DeleteTrackListener listener) {
      return listener.item;
   }

   public static boolean getIncludeFiltered(DeleteTrackListener listener) {
      return listener.includeFiltered;
   }

   public static LocalLibraryController getOwner(DeleteTrackListener listener) {
      return listener.owner;
   }

   public static PlaybackController getView(DeleteTrackListener listener) {
      return listener.view;
   }
}
