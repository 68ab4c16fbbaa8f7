/*
 * Builds the browser menu for one playlist selected by a URL. onTitleChanged resolves the playlist
 * from the URL's parameters and picks a mode from 0 to 4, which onLoad then uses to choose the
 * layout. Each layout adds a title, one item per track and trailing text from MediaStore and
 * DownloadManager2 found in ObjectCache. The delete and redownload commands are enabled and
 * handled here, and every other command goes to the superclass.
 */
package unnamed;

public final class PlaylistMenu extends BrowserMenuScreen {
   /**
    * 0 named playlist, 1 built-in playlist, 2, 3 and 4 automatic lists. onTitleChanged sets it and
    * onLoad reads it.
    */
   private int mode;
   private ItemList selectedItem;
   /**
    * The returned URL carries the record id as its oid parameter, which onTitleChanged reads back.
    */
   public static String playlistUrl(int oid) {
	      return "rn1://localLib/playlist&oid=" + oid;
	   }

   public PlaylistMenu(String url) {
      super(url);
   }

   public final void onTitleChanged(String url) {
      MediaStore store = (MediaStore)ObjectCache.get(2);
      int oid;
      // With an oid, the playlist's type picks an automatic mode. Otherwise it is mode 1 when it
      // is the current playlist from getPlaylist(false), and mode 0 when it is not.
      if ((oid = FileTypes.getIntParam(url, "oid", -1)) != -1) {
         this.selectedItem = store.getPlaylistBySlot(oid);
         switch(this.selectedItem.type) {
         case 10510:
            this.mode = 3;
            return;
         case 10511:
            this.mode = 4;
            return;
         case 10512:
            this.mode = 2;
            return;
         default:
            StorableRecord current;
            if ((current = getPlaylist(false)) != null && current.recordId == oid) {
               this.mode = 1;
               return;
            }

            this.mode = 0;
            return;
         }
      } else {
         // Without an oid, the first parameter present wins: name, then builtin, then auto. An
         // auto value other than rate, play or add leaves selectedItem unset, which ends in the
         // ErrorCodeException below.
         String param;
         if ((param = FileTypes.getParam(url, "name")) != null) {
            this.selectedItem = store.findPlaylistByName(param);
            this.mode = 0;
            return;
         } else if ((param = FileTypes.getParam(url, "builtin")) != null) {
            this.selectedItem = this.findPlaylist();
            this.mode = 1;
            return;
         } else if ((param = FileTypes.getParam(url, "auto")) != null) {
            if ("rate".equals(param)) {
               this.selectedItem = store.getModifiedList();
               this.mode = 2;
            } else if ("play".equals(param)) {
               this.selectedItem = store.getPlayedList();
               this.mode = 3;
            } else if ("add".equals(param)) {
               this.selectedItem = store.getAddedList();
               this.mode = 4;
            }
         }

         if (this.selectedItem == null) {
            throw new ErrorCodeException(19899);
         }
      }
   }

   public final void onLoad() {
      MediaStore store = (MediaStore)ObjectCache.get(2);
      DownloadManager2 downloads = (DownloadManager2)ObjectCache.get(0);
      switch(this.mode) {
      case 0:
         this.addPlaylistTracks(store, downloads);
         this.addTextItem(43);
         return;
      case 1:
         this.addBuiltinTracks(store, downloads);
         this.addTextItem(43);
         return;
      case 2:
         this.addPlaylistMenu(store, downloads, 119, 159);
         this.addTextItem(43);
         return;
      case 3:
         // Modes 3 and 4 call reverse() on the list before it is shown.
         this.selectedItem.reverse();
         this.addPlaylistMenu(store, downloads, 121, 185);
         this.addTextItem(43);
         return;
      case 4:
         this.selectedItem.reverse();
         this.addPlaylistMenu(store, downloads, 120, 186);
         this.addTextItem(43);
         return;
      default:
      }
   }

   /**
    * Lays out the name, the tracks, a delete item and status text. The text resource depends on
    * whether the playlist's flag equals 1.
    */
   private void addPlaylistTracks(MediaStore store, DownloadManager2 downloads) {
      ItemList loaded = store.loadPlaylistItems(this.selectedItem);
      this.addText(this.selectedItem.name);
      this.addPlaceholder();
      int count;
      if ((count = this.addTrackItems(loaded, downloads)) > 0) {
         this.addPlaceholder();
      }

      this.addSimpleItem("/Delete_Unsel.png", "/Delete_Sel.png", 44, "com.altarel.mozart.playlist.delete", this);
      boolean flagged;
      int textRes;
      if (flagged = this.selectedItem.flag == 1) {
         textRes = 168;
      } else {
         textRes = 158;
      }

      this.addPlaceholder();
      this.addResText(textRes);
   }

   /**
    * The remove entry only appears when there are tracks to remove, and the empty-list message
    * only when there are none.
    */
   private void addBuiltinTracks(MediaStore store, DownloadManager2 downloads) {
      ItemList loaded = store.loadPlaylistItems(this.findPlaylist());
      this.addTextRes(114);
      this.addPlaceholder();
      int count;
      if ((count = this.addTrackItems(loaded, downloads)) > 0) {
         this.addPlaceholder();
      }

      this.addNamedItem("rn1://localLib/playlist/addTracks&builtin=mobile", "/add_tracks_Unsel.png", "/add_tracks_Sel.png", 109);
      if (count > 0) {
         this.addNamedItem("rn1://localLib/playlist/removeTracks&builtin=mobile", "/Delete_Unsel.png", "/Delete_Sel.png", 110);
      }

      if (count == 0) {
         this.addPlaceholder();
         this.addResText(135);
      }

   }

   private void addPlaylistMenu(MediaStore store, DownloadManager2 downloads, int titleRes, int textRes) {
      ItemList loaded = store.loadPlaylistItems(this.selectedItem);
      this.addTextRes(titleRes);
      this.addPlaceholder();
      int count;
      if ((count = this.addTrackItems(loaded, downloads)) > 0) {
         this.addPlaceholder();
      }

      this.addResText(textRes);
   }

   /**
    * A track with a DownloadManager2 entry becomes a selected download item, and any other track
    * becomes a plain playlist item. If any track reports isReadOnly, one redownload command is
    * appended after the list. Returns the track count so callers can decide on separators and
    * empty-list text.
    */
   private int addTrackItems(ItemList list, DownloadManager2 downloads) {
      boolean needsRedownload = false;
      int count = list.getSize();
      // Reused for every downloaded track; only index 3, the track URL, is filled in.
      String[] downloadArgs = new String[6];

      for(int i = 0; i < count; ++i) {
         ItemData track;
         String label = (track = list.getTrack(i)).name;
         String artist = track.artist;
         int trackId = track.id;
         DownloadState download = downloads.getItem(trackId);
         String path = TrackScreen.buildTrackUrl("playlist", this.selectedItem.recordId, track.recordId);
         if (download != null) {
            downloadArgs[3] = path;
            this.addDownloadItem(downloadArgs, trackId, download.lastModified, "/Track_Unsel.png", "/Track_Sel.png", formatTrackLabel(i, label, artist, 2), false).setSelected(true);
         } else {
            this.addPlaylistItem(track, path, "/Track_Unsel.png", "/Track_Sel.png", formatTrackLabel(i, label, artist, 2));
         }

         needsRedownload |= track.isReadOnly();
      }

      if (needsRedownload) {
         this.addPlaceholder();
         this.addResText(174);
         this.addSimpleItem("/download.png", "/download_Highlight.png", 148, "com.altarel.mozart.playlist.redownload", this);
      }

      return count;
   }

   /**
    * Index 2, title "Song" and artist "Band" give "3. Song - Band", and a null artist gives "3.
    * Song". An empty title is replaced by the bracketed localized placeholder text, and the artist
    * is then left out.
    */
   private static String formatTrackLabel(int index, String title, String artist, int placeholderRes) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(Integer.toString(index + 1));
      buffer.append(". ");
      if (!StringUtil.isNotEmpty(title)) {
         if (StringUtil.isNotEmpty(title = FontManager.wrapInBrackets(Localizer.getString(placeholderRes)))) {
            buffer.append(title);
         }
      } else {
         buffer.append(title);
         if (artist != null) {
            buffer.append(" - ");
            buffer.append(artist);
         }
      }

      return buffer.toString();
   }

   /**
    * Both playlist commands are always enabled on this screen and report themselves as handled.
    */
   public final boolean updateEnabled(String command, MenuItem2 item) {
      if ("com.altarel.mozart.playlist.delete" == command || "com.altarel.mozart.playlist.redownload" == command) {
         item.setEnabled(true);
         return true;
      } else {
         return super.updateEnabled(command, item);
      }
   }

   public final boolean handleCommand(String command, MenuItem2 item) {
      if ("com.altarel.mozart.playlist.delete" == command) {
         this.deleteItem(this.selectedItem);
      } else {
         if ("com.altarel.mozart.playlist.redownload" != command) {
            return super.handleCommand(command, item);
         }

         this.redownloadItem(this.selectedItem);
      }

      return true;
   }

   /**
    * After removing the playlist, queues navigation to the playlist listing, since this screen's
    * playlist no longer exists.
    */
   private void deleteItem(ItemList playlist) {
      MediaStore store = (MediaStore)ObjectCache.get(2);
      store.removePlaylist(playlist);
      this.host.queueRequest("rn1://localLib/playlists", null, 1);
   }

   private void redownloadItem(ItemList playlist) {
      MediaStore store = (MediaStore)ObjectCache.get(2);
      ItemList loaded = store.loadPlaylistItems(playlist);
      String url = UrlBuilder.buildRedownloadUrl(loaded.getTrackList());
      this.host.loadUrl(url, null);
   }
}
