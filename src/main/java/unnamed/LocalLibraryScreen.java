/*
 * Builds the local library menu as a list of rows. With tracks in the MediaDatabase, it shows
 * category links with counts, a placeholder later swapped for a created view, and refresh and
 * shuffle links. With no tracks, it shows hint text, the refresh link and, unless the phone is
 * activated, a setup link. Both forms may end with an online library link, depending on the
 * "ayce.support" setting. When the screen is enabled again, it rebuilds if the mode changed,
 * refreshes the view and counts, relays out if anything changed and restores the selection.
 */
package unnamed;

import java.util.Vector;

public final class LocalLibraryScreen extends PlaylistBuilder {
   private TwoLineItem artistsItem;
   private TwoLineItem albumsItem;
   private TwoLineItem tracksItem;
   private TwoLineItem genresItem;
   private TwoLineItem playlistsItem;
   private int libraryMode;
   private boolean viewAttached = false;
   private Playlist currentView;
   private MenuRow pendingView;
   private BrowserCanvas model2;

   public LocalLibraryScreen(BrowserCanvas canvas) {
      super((DownloadManager2)null);
      this.model2 = canvas;
      this.setModel(canvas);
      // The rows are built at construction, so the menu exists before the screen is first enabled.
      this.hasSelectableAfter();
   }

   private void hasSelectableAfter() {
      BannerItem bannerItem;
      (bannerItem = new BannerItem()).title = Localization.getString(140);
      this.addItem(bannerItem);
      // The mode is read from the database on every build, so a rebuild sees tracks added since.
      int mode = computeLibraryMode();
      this.buildMenu(mode);
   }

   // Mode 0 lists the library categories; any other mode shows the empty-library hints.
   private void buildMenu(int mode) {
      if (mode == 0) {
         this.artistsItem = createLinkItem("rn1://localLib/artists", 78, 77, (String)null);
         this.albumsItem = createLinkItem("rn1://localLib/albums", 5, 4, (String)null);
         this.tracksItem = createLinkItem("rn1://localLib/allTracks", 80, 79, (String)null);
         this.genresItem = createLinkItem("rn1://localLib/genres", 86, 85, (String)null);
         this.playlistsItem = createLinkItem("rn1://localLib/playlists", 39, 38, (String)null);
         // Placeholder row that updateCurrentView swaps for the created view on its first
         // successful call after the menu is built.
         this.pendingView = this.addTextRow(20);
         this.viewAttached = false;
         this.addItem(new GradientBarRenderer());
         this.addItem(this.artistsItem);
         this.addItem(this.albumsItem);
         this.addItem(this.tracksItem);
         this.addItem(this.genresItem);
         this.addItem(this.playlistsItem);
         this.addItem(new GradientBarRenderer());
         this.addItem(createLinkItem("rn1://localLib/shufflePlayAll", 157, 156, Localization.getString(123)));
         // cancelAutoConfirm adds the refresh link, and pauseScroller fills the five counts.
         // pauseScroller uses the five link items created above, and onEnabledChanged calls it
         // only in mode 0.
         this.cancelAutoConfirm();
         this.pauseScroller();
      } else {
         DualLabelItem introItem;
         (introItem = new DualLabelItem()).addLabelKey(Localization.getString(92), 0);
         this.addItem(introItem);
         this.addTextRow(93);
         this.cancelAutoConfirm();
         this.addItem(new GradientBarRenderer());
         // The default is false, so the setup hint and link appear unless the setting is true.
         if(!AppConfig.getInstance().getBoolean("phone.activated", false)) {
            this.addTextRow(94);
            this.addItem(createLinkItem("rn1://localLib/askSetupNewPhone", 54, 53, Localization.getString(196)));
         }
      }

      boolean onlineSupported;
      // The default is true, so the online link appears unless the setting is turned off.
      if(onlineSupported = AppConfig.getInstance().getBoolean("ayce.support", true)) {
         String address;
         TwoLineItem addressItem = createLinkItem(address = AppConfig.getInstance().get("server.myonlinelib.address"), 154, 155, Localization.getString(43));
         this.addItem(new GradientBarRenderer());
         this.addItem(addressItem);
      }

      // Recorded so that onEnabledChanged can detect a mode change and rebuild.
      this.libraryMode = mode;
   }

   private void cancelAutoConfirm() {
      this.addItem(createLinkItem("rn1://localLib/refreshLibrary", 63, 62, Localization.getString(148)));
   }

   /**
    * Produces label text such as "label (12)". A zero count locks the item.
    */
   private static void setCountLabel(TwoLineItem item, int count, String label) {
      item.addLabelKey(new StringBuffer().append(label).append(" (").append(count).append(")").toString(), 0);
      item.setLocked(count == 0);
   }

   /**
    * The count starts at a fixed 4. It then adds one for each playlist child whose track vector
    * under key 65536 is non-empty and whose name differs from localized string 89. Example: two
    * stored playlists, one of them empty, give 5.
    */
   private static int countNonEmptyPlaylists() {
      int count = 0;
      count += 3;
      ++count;
      String excludedName = Localization.getString(89);
      MediaDatabase db;
      ContentNode root = (db = MediaDatabase.getInstance()).getPlaylists();

      for(int i = 0; i < root.childCount(); ++i) {
         ContentNode child;
         Vector tracks = (Vector)(child = root.getChild(i)).getValue(65536);
         if(!child.name.equals(excludedName) && tracks.size() > 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * The exception from a failing database call is swallowed. Labels set before the failure stay,
    * and the later ones keep their old text.
    */
   public final void pauseScroller() {
      try {
         MediaDatabase db = MediaDatabase.getInstance();
         setCountLabel(this.artistsItem, db.getArtistCount(), Localization.getString(57));
         setCountLabel(this.albumsItem, db.getAlbumCount(), Localization.getString(49));
         setCountLabel(this.tracksItem, db.getTrackCount(), Localization.getString(142));
         setCountLabel(this.genresItem, db.getGenreCount(), Localization.getString(82));
         setCountLabel(this.playlistsItem, countNonEmptyPlaylists(), Localization.getString(106));
      } catch (Exception e) {
      }
   }

   /**
    * The first call after a build replaces the placeholder row with a new view. Later calls
    * replace the view only when the database play count is above lastPlayCount and a view can be
    * created. A null from createView leaves the old row for the next try. Returns whether a row
    * was swapped.
    */
   private boolean updateCurrentView() {
      boolean changed = false;
      int width = this.model2.width;
      int height = this.model2.height;
      if(!this.viewAttached) {
         Playlist view;
         if((view = this.createView(width, height)) != null) {
            this.replaceItem(this.pendingView, view);
            this.pendingView = null;
            this.currentView = view;
            changed = true;
            this.viewAttached = true;
         }
      } else {
         MediaDatabase db;
         Playlist view;
         if((db = MediaDatabase.getInstance()).getPlayCount() > lastPlayCount && (view = this.createView(width, height)) != null) {
            this.replaceItem(this.currentView, view);
            this.currentView = view;
            changed = true;
         }
      }

      return changed;
   }

   public final void onEnabledChanged(boolean enabled) {
      if(enabled) {
         boolean changed = false;
         // A rebuild resets the selection to the first row. Otherwise the previous index is
         // selected again after any relayout.
         int savedPosition = this.selectedIndex;
         int newMode;
         if((newMode = computeLibraryMode()) != this.libraryMode) {
            this.clearItems();
            this.hasSelectableAfter();
            changed = true;
            savedPosition = 0;
         }

         if(this.libraryMode == 0) {
            if(this.updateCurrentView()) {
               changed = true;
            }

            this.pauseScroller();
         }

         if(changed) {
            this.relayout(true);
         }

         this.selectItem(savedPosition);
      }

      // The superclass is notified for both enabling and disabling.
      super.onEnabledChanged(enabled);
   }

   /**
    * An exception while reading the count is treated as zero tracks, which gives mode 1.
    */
   private static int computeLibraryMode() {
      byte mode = 1;
      int trackCount = 0;

      try {
         MediaDatabase db;
         trackCount = (db = MediaDatabase.getInstance()).getTrackCount();
      } catch (Exception e) {
      }

      if(trackCount > 0) {
         mode = 0;
      }

      return mode;
   }
}
