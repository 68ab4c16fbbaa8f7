/*
 * Shows the detail page for one track: a detail view followed by optional sections such as a
 * pending-download row and download, tracklist, playlist, delete, artist and suggestion buttons.
 * pauseScroller creates these components and has to run before anything that updates them.
 * setTrack is the central step: it resolves the track through the media database, recomputes the
 * seven sectionFlags, and rebuilds and relayouts the component list only when a flag changed, the
 * detail height changed, or the current mode is 1. Player, registry and download events are queued
 * with runOnDispatcher and end in setTrack.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TrackListScreen extends PlaylistBuilder implements RecordListener, PlayerListener2
{
  /**
   * Visibility per section as updateHeader reads them: 0 header bar and its model, 1
   * pending-download row, 2 download button, 3 tracklist button and model, 4 playlist button, 5
   * delete button, 6 artist button; the suggestions button has no flag and is always added.
   */
  public boolean[] sectionFlags;
  private TrackItem detailView;
  private MenuRow headerBar;
  private GradientBarRenderer headerModel;
  private ListItemView pendingItem;
  private TwoLineItem downloadButton;
  private TwoLineItem tracklistButton;
  private GradientBarRenderer tracklistModel;
  private TwoLineItem playlistButton;
  private TwoLineItem deleteButton;
  private GradientBarRenderer playlistModel;
  private TwoLineItem artistButton;
  private TwoLineItem suggestionsButton;
  /**
   * Id of the download attached to pendingItem, or -1 when none; compared with task sizes in
   * onRatingSaved.
   */
  private long pendingTrackId;
  private ContentNode currentTrack;
  /**
   * Set when the screen is disabled, so the next onItemAdded refreshes even for the same track.
   */
  private boolean trackPending;

  public TrackListScreen(DownloadManager2 queue)
  {
    super(queue);

    this.sectionFlags = new boolean[7];
    this.detailView = null;
    this.pendingItem = null;
    this.downloadButton = null;
    this.tracklistButton = null;
    this.playlistButton = null;
    this.deleteButton = null;
    this.artistButton = null;
    this.suggestionsButton = null;
    this.pendingTrackId = -1L;
  }

  public final void pauseScroller()
  {
    // The detail view is created once and kept across calls, while the other components are
    // rebuilt on each call.
    if (this.detailView == null)
    {
      this.detailView = new TrackItem(this);
      this.detailView.enabled3 = false;
      this.detailView.large = true;
      addComponent(this.detailView);
    }

    this.headerBar = new MenuRow(this);
    this.headerBar.addLabelKey(Localization.getString(124), 0);
    this.headerModel = new GradientBarRenderer();
    this.tracklistModel = new GradientBarRenderer();
    this.playlistModel = new GradientBarRenderer();
    // Actions and labels are both '|'-separated lists of two entries; the row's data is later
    // replaced by a DownloadJob in loadTrack.
    this.pendingItem = createItem("|rn1://downloads/startPending|rn1://localLib/expandAlbum", new StringBuffer().append("|").append(Localization.getString(160)).append("|").append(Localization.getString(177)).toString(), this.pendingTrackId);

    this.downloadButton = PlaylistBuilder.createButton(null, 81, 82, Localization.getString(172));
    this.tracklistButton = PlaylistBuilder.createButton("rn1://localLib/expandTracklist", 166, 167, Localization.getString(152));
    this.playlistButton = PlaylistBuilder.createButton("rn1://localLib/addToPlaylist", 74, 73, Localization.getString(156));
    this.deleteButton = PlaylistBuilder.createButton("rn1://localLib/delete", 19, 18, Localization.getString(158));
    this.artistButton = PlaylistBuilder.createButton(null, 7, 6, Localization.getString(56));
    this.suggestionsButton = PlaylistBuilder.createButton(null, 170, 169, Localization.getString(169));
  }

  public final synchronized void buildItems()
  {
    super.buildItems();
  }

  private void cancelAutoConfirm()
  {
    // Clears the list and re-adds the detail view so it stays first before updateHeader appends
    // the sections.
    clearComponents();
    addComponent(this.detailView);
  }

  /**
   * Appends sections in a fixed order following sectionFlags; the playlist model is added when
   * either the playlist or the delete button is shown.
   */
  private void updateHeader()
  {
    if (this.sectionFlags[0])
    {
      addComponent(this.headerBar);
      addComponent(this.headerModel);
    }

    if (this.sectionFlags[1])
    {
      if (this.sectionFlags[0])
      {
        // Records the current mode only when both the header and the pending row are shown.
        this.savedMode = currentMode();
      }

      addComponent(this.pendingItem);
    }

    if (this.sectionFlags[2])
      addComponent(this.downloadButton);
    if (this.sectionFlags[3])
    {
      addComponent(this.tracklistButton);
      addComponent(this.tracklistModel);
    }

    if (this.sectionFlags[4])
      addComponent(this.playlistButton);
    if (this.sectionFlags[5])
      addComponent(this.deleteButton);
    if ((this.sectionFlags[5]) || (this.sectionFlags[4]))
      addComponent(this.playlistModel);
    if (this.sectionFlags[6])
      addComponent(this.artistButton);
    addComponent(this.suggestionsButton);
  }

  /**
   * Sets flags 1 and 2 from the download state; a null track counts as id 0 with no download. When
   * the library has a download for the id, its key 65569 value becomes pendingTrackId and a
   * DownloadJob holding that id and the track id is attached to the pending row.
   */
  private void loadTrack(ContentNode track, MediaDatabase library)
  {
    ContentNode download;
    int id;
    if (track == null)
    {
      download = null;
      id = 0;
    }
    else
    {
      id = track.getIntegerValue(40);
      download = library.getDownload(id);
    }
    String url = TextUtils.buildTrackingUrl(track, AppConfig.getInstance().get("server.retry.download.address"));

    this.downloadButton.setName(url);

    boolean hasDownload;
    if (hasDownload = download != null)
    {
      this.pendingTrackId = ((Long)download.getValue(65569)).longValue();
      DownloadJob job = new DownloadJob();
      job.setCode(id);
      job.setId(this.pendingTrackId);
      this.pendingItem.data = job;
    }

    // Example: a non-null hidden track with a built url and no download gives flag 2 true and flag
    // 1 false; any existing download turns flag 2 off and flag 1 on.
    this.sectionFlags[2] = ((url != null) && (!hasDownload) && (track != null) && (ItemFlags.isHidden(track)));
    this.sectionFlags[1] = hasDownload;
  }

  /**
   * Needs a non-null parent. The parent's key 65574 name is copied onto the node stored under key
   * 65575 when there is one, and that node, or else the parent, becomes the tracklist button's
   * target.
   */
  private void updateTrackTitle(ContentNode track)
  {
    ContentNode parent;
    String name = (String)(parent = track.parent).getValue(65574);

    ContentNode target;
    if ((target = (ContentNode)parent.getValue(65575)) == null)
    {
      target = parent;
    }
    else
    {
      target.setValue(65574, name);
    }

    this.tracklistButton.userData = target;
  }

  /**
   * True for a null track, a missing parent, or a parent without a key 65574 value; setTrack shows
   * the tracklist section only when this is false.
   */
  private static boolean isUnlinked(ContentNode track)
  {
    if (track == null)
    {
      return true;
    }
    ContentNode parent;
    if ((parent = track.parent) != null)
    {
      if (parent.getValue(65574) != null)
        return false;
    }
    return true;
  }

  /**
   * Returns the detail view and the tracklist, artist, suggestions and delete buttons to an unset,
   * unlocked state before setTrack fills them again.
   */
  public final void hasSelectableAfter()
  {
    this.detailView.reset();
    this.detailView.setHighlighted(false);

    this.tracklistButton.userData = null;
    this.tracklistButton.setLocked(false);

    this.artistButton.setName(null);
    this.artistButton.setLocked(false);

    this.suggestionsButton.setName(null);
    this.suggestionsButton.setLocked(false);

    this.deleteButton.userData = null;
  }

  public final void onEnabledChanged(boolean enabled)
  {
    super.onEnabledChanged(enabled);

    PlayerController player = (PlayerController)UiTheme.getMidletItem(5);

    // Listeners are registered only while enabled, so no player or registry events arrive while
    // the screen is off.
    if (enabled)
    {
      player.addListener(this);
      this.listenerRegistry.addListener(this);
    }
    else
    {
      player.removeListener(this);
      this.listenerRegistry.removeListener(this);

      this.trackPending = true;
    }
  }

  public final void onItemAdded(ContentNode item)
  {
    Integer currentId;
    // CURRENT_TRACK_ID is read and handed to the detail view before the refresh is queued.
    if ((currentId = (Integer)UiTheme.getObject("CURRENT_TRACK_ID")) != null)
    {
      this.detailView.pendingPageIndex = currentId;
    }

    runOnDispatcher(new Runnable() {
    
       private final ContentNode track;
       private final TrackListScreen owner;

       public void run()
       {
         // Skips the refresh only when none is pending and the item equals the current track with
         // the same parent object. With a null current track the equals test fails first, so the
         // parent is never read.
         if ((!TrackListScreen.isPending(this.owner)) && (this.track.equals(TrackListScreen.getCurrentTrack(this.owner))) && 
           (this.track.parent == TrackListScreen.getCurrentTrack(this.owner).parent))
           return;
         TrackListScreen.setPending(this.owner, false);
         TrackListScreen.setTrackOf(this.owner, this.track, false);
       }




      {
        // Instance initializer capturing the screen and the added item for the deferred run.
        this.owner = TrackListScreen.this;

        this.track = item;
      }
    });
  }

  public final void onItemRemoved(ContentNode item)
  {
    runOnDispatcher(new Runnable() {
    
       private final ContentNode track;
       private final TrackListScreen owner;

       public void run()
       {
         // Unlike onItemAdded, the pending flag is not consulted: the refresh runs whenever the
         // item differs from the current track or has another parent, and a null current track
         // short-circuits the same way.
         if ((!this.track.equals(TrackListScreen.getCurrentTrack(this.owner))) || (this.track.parent != TrackListScreen.getCurrentTrack(this.owner).parent))
         {
           TrackListScreen.setPending(this.owner, false);
           TrackListScreen.setTrackOf(this.owner, this.track, false);
         }
       }




      {
        this.owner = TrackListScreen.this;

        this.track = item;
      }
    });
  }

  public final boolean hasOverlay()
  {
    return true;
  }

  /**
   * Only messages 100 and 102 are queued. The payload is cast to DownloadTask on the dispatcher.
   */
  public final void onEvent(int messageId, Flag sender, Object payload, Object extra)
  {
    if ((messageId != 100) && (messageId != 102))
      return;
    runOnDispatcher(new Runnable() {
    
       private final int code;
       private final Object data;
       private final Flag source;
       private final TrackListScreen owner;

       public void run()
       {
         switch (this.code)
         {
         case 100:
           this.owner.onRatingChanged((DownloadTask)this.data);
           break;
         case 102:
           this.owner.onRatingSaved((DownloadTask)this.data);
         }
       }




      {
        this.owner = TrackListScreen.this;

        this.code = messageId;

        this.data = payload;

        this.source = sender;
      }
    });
  }

  /**
   * Clears the library flag on a hidden track whose key 24 url is local, not a .RAD file and names
   * an existing file, and whose item has an id, then tells player listeners with code 65542.
   * Example: a url ending in '.rad' is upper-cased, matches '.RAD' and leaves the track unchanged.
   */
  private static void autoDownload(ContentNode track, MediaDatabase library)
  {
    if (track == null)
      return;
    String url;
    if ((url = track.getString(24)) == null)
      return;
    int radIndex;
    boolean exists;
    if (((radIndex = url.toUpperCase().indexOf(".RAD")) == -1) && (TextUtils.isLocalUrl(url)) && (ItemFlags.hasId(track)) && (
      (exists = FileUtil.exists(url)) && (ItemFlags.isHidden(track))))
    {
      library.setFlagged(track, false);

      PlayerController player = (PlayerController)UiTheme.getMidletItem(5);
      player.notifyTrackListeners(track, 65542);
    }
  }

  /**
   * Static accessors let the anonymous runnables read and change the private state.
   */
  public static boolean isPending(TrackListScreen screen)
  {
    return screen.trackPending;
  }

  public static ContentNode getCurrentTrack(TrackListScreen screen)
  {
    return screen.currentTrack;
  }

  public static boolean setPending(TrackListScreen screen, boolean pending)
  {
    screen.trackPending = pending;
    return pending;
  }

  public static void setTrackOf(TrackListScreen screen, ContentNode track, boolean forceRelayout)
  {
    screen.setTrack(track, forceRelayout);
  }
  public final void onRatingSaved(DownloadTask task)
  {
    // A saved task whose total size equals pendingTrackId clears it; the page is then rebuilt for
    // the current track, and loadTrack sets the id again if the library still has a download.
    if ((this.pendingTrackId != -1L) && (task.getTotalSize() == this.pendingTrackId))
    {
      this.pendingTrackId = -1L;
    }

    setTrack(this.currentTrack, false);
  }

  /**
   * The task's id is adopted only when its ids match the current track's values 40 and 35.
   */
  public final void onRatingChanged(DownloadTask task)
  {
    int itemId = task.request.downloadId;
    int dstId = task.request.parentId;

    if (this.currentTrack != null)
    {
      int expectedItemId = this.currentTrack.getIntegerValue(40);
      int expectedDstId = this.currentTrack.getIntegerValue(35);

      if ((itemId == expectedItemId) && (dstId == expectedDstId))
      {
        // The task's total size is stored as the pending id, the value onRatingSaved later
        // compares.
        this.pendingTrackId = task.getTotalSize();

        setTrack(this.currentTrack, false);
      }
    }
  }

  public final void refreshPlaylistButton(MediaDatabase library)
  {
    // Sorts the mobile playlist before checking membership; contains compares each child with the
    // current track by equals.
    ContentNode playlist = LocalLibraryController.getMobilePlaylist();

    library.sortChildren(playlist);

    Vector children;
    int flag;
    int labelId;
    String url;
    Image icon;
    // Example: when the playlist already holds the current track, the button shows label 163 with
    // image 83 and opens editPlaylist; otherwise it shows label 156, no icon, and opens
    // addToPlaylist.
    if ((flag = ((children = playlist.children) != null) && (children.contains(this.currentTrack)) ? 1 : 0) != 0)
    {
      labelId = 163;

      url = "rn1://localLib/editPlaylist";

      icon = ImageCache.loadImage(83);
    }
    else
    {
      labelId = 156;

      url = "rn1://localLib/addToPlaylist";

      icon = null;
    }

    this.playlistButton.setIconImages(icon, null);
    this.playlistButton.addLabelKey(Localization.getString(labelId), 0);
    this.playlistButton.setName(url);
    // userData is the unresolved current track, not the node resolveTrack returns.
    this.playlistButton.userData = this.currentTrack;
  }

  private void setTrack(ContentNode track, boolean forceRelayout)
  {
    MozartMidlet midlet;
    MediaDatabase library = MediaDatabase.getInstance();

    // A true forceRelayout forces a relayout but skips the busy state and the repaint.
    boolean changed = forceRelayout;
    // Copy of the flags before this update, used below to detect a visibility change.
    boolean[] previousFlags = new boolean[7];
    System.arraycopy(this.sectionFlags, 0, previousFlags, 0, 7);

    // The raw track is kept as current; the resolved node drives the details and sections.
    this.currentTrack = track;

    hasSelectableAfter();

    // Runs on the raw track before resolution and may clear its flag in the library.
    autoDownload(track, library);

    this.detailView.resetSelection();

    PlayerController player = (PlayerController)ObjectCache.get(5);
    this.deleteButton.userData = track;
    ContentNode resolved = resolveTrack(track, library);
    // Cleared here and set again only by applyTrackDetails, which runs only when playback mode is
    // 0 and the track resolved.
    this.sectionFlags[6] = false;
    if (player.getPlaybackMode() == 0)
    {
      if (resolved != null)
        changed |= applyTrackDetails(player, resolved);
    }
    refreshPlaylistButton(library);
    // loadTrack sets flags 1 and 2; the remaining flags follow.
    loadTrack(resolved, library);

    if (resolved != null)
      updateTrackTitle(resolved);
    boolean hidden = ItemFlags.isHidden(resolved);
    this.sectionFlags[0] = hidden;

    this.sectionFlags[3] = !isUnlinked(resolved);

    this.sectionFlags[4] = !hidden;

    // The delete section is always shown, so updateHeader always adds the playlist model as well.
    this.sectionFlags[5] = true;

    // Relayout only when some section's visibility changed
    if (!changed)
    {
      for (int i = 0; i < 7; i++)
      {
        if (this.sectionFlags[i] == previousFlags[i])
          continue;
        changed = true;
        break;
      }

    }

    // Mode 1 relayouts even when nothing changed.
    if ((changed) || (currentMode() == 1))
    {
      relayout(true);

      cancelAutoConfirm();
      updateHeader();

      if (!forceRelayout)
      {
        this.dispatcher.setBusy(true);
        this.dispatcher.requestRepaint();
      }
    }
  }

  /**
   * Returns true when the layout changed the detail view's height.
   */
  private boolean applyTrackDetails(PlayerController player, ContentNode track)
  {
    // Mode 3 is chosen for hidden tracks and 0 for all others.
    int mode;
    if (ItemFlags.isHidden(track))
    {
      mode = 3;
    } else
    {
      mode = 0;
    }
    this.detailView.mode = mode;

    Integer artistId;
    boolean hasArtist;
    // Flag 6 is true only for a non-negative artist id under key 16.
    if (hasArtist = ((artistId = (Integer)track.getValue(16)) != null) && (artistId.intValue() >= 0))
      this.artistButton.setName(new StringBuffer().append(AppConfig.getInstance().get("server.root.artist")).append(artistId.toString()).toString());
    this.sectionFlags[6] = hasArtist;

    Integer suggestionsId;
    // A non-negative id under key 40 names the suggestions button only when the address setting is
    // non-empty; a missing or negative id locks it.
    if (((suggestionsId = (Integer)track.getValue(40)) != null) && (suggestionsId.intValue() >= 0))
    {
      String suggestionsUrl;
      if (TextUtils.isNotEmpty(suggestionsUrl = AppConfig.getInstance().get("server.suggestions.address")))
        this.suggestionsButton.setName(TextUtils.buildTrackingUrl(track, suggestionsUrl));
    }
    else
    {
      this.suggestionsButton.setLocked(true);
    }

    this.detailView.setImage(track, 1);
    this.detailView.title = player.getPositionText();

    Integer currentId;
    if ((currentId = (Integer)UiTheme.getObject("CURRENT_TRACK_ID")) != null)
      this.detailView.setPageIndex(currentId.intValue());
    this.detailView.addLabelKey(track.name, 1);
    this.detailView.setPrimaryText(track.getString(7));
    this.detailView.setTrack(track);
    this.detailView.applyRating(track);

    // Height is measured before and after layout, and only a change is reported, which lets
    // setTrack force a relayout.
    int before = this.detailView.getHeight();
    this.detailView.layout(this.width, this.height, this.changeListener);
    boolean changed = false | this.detailView.getHeight() != before;

    this.detailView.setHighlighted(true);

    // Stores the track id in the shared UiTheme object table under PAGE_TRACK_ID.
    UiTheme.putObject("PAGE_TRACK_ID", new Integer(track.id));

    // Final artist button name: the artist root alone when key 16 is missing or -1, otherwise the
    // root followed by that id; it replaces the name set earlier in this method.
    String artistRoot = AppConfig.getInstance().get("server.root.artist");
    Integer trackNo;
    if (((trackNo = track.getIntegerValue(16)) != null) && (trackNo.intValue() != -1))
      artistRoot = new StringBuffer().append(artistRoot).append(trackNo.toString()).toString();
    this.artistButton.setName(artistRoot);
    return changed;
  }

  /**
   * Returns the library's copy of the track with the original parent moved onto it, null when the
   * library has no copy, or the original node when the lookup throws. Example: a track with id 7
   * under an album node yields the library node 7 whose parent is set to that album.
   */
  private static ContentNode resolveTrack(ContentNode track, MediaDatabase library)
  {
    if (track == null)
      return null;

    ContentNode parent = track.parent;
    ContentNode resolved;
    try
    {
      if ((resolved = library.getTrack(track.id, false)) != null)
        resolved.parent = parent;
    }
    catch (Exception error)
    {
      resolved = track;
    }
    return resolved;
  }
}
