/*
 * Screen that edits one playlist in one of two modes: mode 0 lists every track in the store for
 * adding, and mode 1 lists the playlist's own tracks for removal. Tapping a track row only records
 * its index in pendingIds. The confirm filter item added by onRefresh then loads the playlist,
 * applies all pending indices through the store, saves the playlist and goes back. Each method
 * that needs the store takes it from ObjectCache entry 2.
 */
package unnamed;

import java.util.Vector;

public final class PlaylistCommand extends BrowserMenuScreen
{
    // The playlist tracks.
    private IntList playlistIds;
    // The selected/unselected tracks.
    private IntList pendingIds;

    //the mode in which to display this list. (ADD nad DELETE)
    private int mode;

    public final void onTitleChanged(String title) {
    }

    public PlaylistCommand (final String title, final int mode)
    {
        super(title);
        this.mode = mode;
    }

    /**
     * Any mode other than 0 or 1 adds no rows and leaves the visible flag unchanged.
     */
    public final void onLoad()
    {
        final MediaStore store = (MediaStore)ObjectCache.get(2);
        openFilterDialog(null, null, null);
        switch (this.mode) {
            case 0: {
                addTracks(store);
                addTextItem(46);
                setVisibleFlag(true);
                break;
            }
            case 1: {
                removeTracks(store);
                addTextItem(43);
                setVisibleFlag(true);
                break;
            }
        }
    }

    /**
     * Adds the confirm item whose command id matches the mode; handleCommand maps that id to
     * adding or removing the pending tracks.
     */
    public final void onRefresh()
    {
        switch (this.mode) {
            case 0: {
                addFilter(new MenuItem(Localizer.getString(118),
                          0, 0,
                          "com.altarel.mozart.playlist.addtracks", this));
                break;
            }
            case 1: {
                addFilter(new MenuItem(Localizer.getString(118),
                          0, 0,
                          "com.altarel.mozart.playlist.removetracks", this));
                break;
            }
        }
    }

    private void addTracks(final MediaStore store)
    {
        // The playlist is loaded first so that playlistIds can hold the record id of every track
        // already in it.
        final ItemList playlist = store.loadPlaylistItems(findPlaylist());

        final Vector tracks = store.getAllTracks();

        // Create the list of playlist's tracks.
        playlistIds = buildIdSet(playlist);

        addTextRes(115);
        addPlaceholder();

        selectTracks(tracks);
    }

    private void removeTracks(final MediaStore store)
    {
        final ItemList playlist = store.loadPlaylistItems(findPlaylist());
        addTextRes(116);
        addPlaceholder();
        addSimpleItem("/Delete_Unsel.png", "/Delete_Sel.png",
                      113,
                      "com.altarel.mozart.playlist.removealltracks",
                      this);
        // With playlistIds null, updateEnabled enables every track row in removal mode.
        playlistIds = null;

        addPlaceholder();

        selectTracks(playlist.getTrackList());
    }

    /**
     * Adds one row per element of tracks; each row issues the select command and carries its
     * track's recordId. Returns how many rows were added.
     */
    private int selectTracks(final Vector tracks)
    {
        for (int i = 0, n = tracks.size(); i < n; i++) {
            final ItemData t = (ItemData)tracks.elementAt(i);
            final ArrowButton item =
                addStringItem(null,
                              null,
                              buildTrackLabel(t.name, t.artist, 2),
                              "com.altarel.mozart.playlist.selecttrack",
                              this);

            // Remember the track's record id on the item.
            item.recordId = t.recordId;
        }

        return tracks.size();
    }

    /**
     * A non-empty name gives the name, followed by a dash separator and the artist when artist is
     * non-null, so Song and Band yield Song - Band. An empty name gives the bracketed localized
     * string for unknownId, or an empty label when that string is empty.
     */
    private static String buildTrackLabel(final String name,
                                          final String artist,
                                          final int unknownId)
    {
        final StringBuffer label = new StringBuffer();
        if (!StringUtil.isNotEmpty(name)) {
            final String unknownLabel =
                FontManager.wrapInBrackets(Localizer.getString(unknownId));
            if (StringUtil.isNotEmpty(unknownLabel)) {
                label.append(unknownLabel);
            }
        } else {
            label.append(name);

            if (artist != null) {
                label.append(" - ");
                label.append(artist);
            }
        }

        return label.toString();
    }

    private static IntList buildIdSet(final ItemList list)
    {
        final int size = list.getSize();
        final IntList rowIdSet = new IntList(16, -1);

        for (int i = 0; i < size; i++) {
            final ItemData track = list.getTrack(i);
            rowIdSet.add(track.recordId);
        }

        return rowIdSet;
    }

    /**
     * pendingIds exists only while the screen is active, so selections start empty on each
     * activation and are discarded when the screen hides; the command handlers rely on it being
     * set.
     */
    public final void onShow(final boolean isActive)
    {
        super.onShow(isActive);
        if (isActive) {
            pendingIds = new IntList(8, -1);
        } else {
            pendingIds = null;
        }
    }

    public final boolean updateEnabled(final String id,
                                       final MenuItem2 source)
    {
        // Command ids are compared with ==, so only the same string instance matches; the interned
        // literals used when the items were created are that instance.
        if ("com.altarel.mozart.playlist.removetracks" == id ||
            "com.altarel.mozart.playlist.removealltracks" == id ||
            "com.altarel.mozart.playlist.addtracks" == id)
        {
            source.setEnabled(true);
        } else if ("com.altarel.mozart.playlist.selecttrack" == id) {
            // A track row is disabled when playlistIds contains the row's index; in removal mode
            // playlistIds is null, so every row stays enabled.
            source.setEnabled(playlistIds == null || !playlistIds.contains(source.getIndex()));
        } else {
            return super.updateEnabled(id, source);
        }

        return true;
    }

    public final boolean handleCommand(final String id,
                                       final MenuItem2 source)
    {
        if ("com.altarel.mozart.playlist.removetracks" == id) {
            removeSelectedFromPlaylist();
        } else if ("com.altarel.mozart.playlist.removealltracks" == id) {
            clearPlaylist();
        } else if ("com.altarel.mozart.playlist.addtracks" == id) {
            addSelectedToPlaylist();
        } else if ("com.altarel.mozart.playlist.selecttrack" == id) {
            selectTrack(source.getIndex());
        } else {
            return super.handleCommand(id, source);
        }

        return true;
    }

    private void selectTrack(final int trackIndex)
    {
        // Each tap appends the index; nothing here removes it again.
        pendingIds.add(trackIndex);
    }

    private void addSelectedToPlaylist()
    {
        final MediaStore store =
            (MediaStore)ObjectCache.get(2);

        // Each pending index is resolved with store.getTrack and appended to the freshly loaded
        // playlist, and the playlist is saved once after the loop.
        final IntEnumeration e = pendingIds.elements();
        final ItemList playlist = findPlaylist();
        store.loadPlaylistItems(playlist);
        while (e.hasMoreElements()) {
            final ItemData track = store.getTrack(e.nextInt(), true);
            playlist.add(track);
        }

        store.savePlaylist(playlist);
        this.host.goBack();
    }

    private void removeSelectedFromPlaylist()
    {
        final MediaStore store =
            (MediaStore)ObjectCache.get(2);
        final IntEnumeration e = pendingIds.elements();
        final ItemList playlist = findPlaylist();
        store.loadPlaylistItems(playlist);
        while (e.hasMoreElements()) {
            // Tracks are removed one by one through store.getTrack lookups, then the playlist is
            // saved once.
            playlist.remove(store.getTrack(e.nextInt(), true));
        }

        store.savePlaylist(playlist);
        this.host.goBack();
    }

    private void clearPlaylist()
    {
        final MediaStore store =
            (MediaStore)ObjectCache.get(2);
        final ItemList playlist = findPlaylist();
        store.loadPlaylistItems(playlist);
        // Empties the loaded playlist and saves it, ignoring pendingIds.
        playlist.clear();
        store.savePlaylist(playlist);

        this.host.goBack();
    }
}
