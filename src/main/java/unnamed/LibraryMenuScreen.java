package unnamed;

import java.util.Vector;

public final class LibraryMenuScreen extends BrowserMenuScreen {
    /**
     * Record id of the artist or genre shown, set from the title. It stays -1 until onTitleChanged
     * runs, and modes 0, 3, 4, 8 and 9 never read it.
     */
    private int oid;
    /**
     * Chooses which list onLoad builds. Values 0 to 9 are handled, and any other value leaves only
     * the openFilterDialog call.
     */
    private int mode;

    public static String artistAlbumsUrl(int id) {
        StringBuffer uri = new StringBuffer("rn1://localLib/artistAlbums");
        uri.append("&oid=").append(id);
        return uri.toString();
    }

    public static String artistTracksUrl(int id) {
        StringBuffer uri = new StringBuffer("rn1://localLib/artistTracks");
        uri.append("&oid=").append(id);
        return uri.toString();
    }

    /**
     * Used by addGenres for each genre row. genreAlbumsUrl below is the header link that
     * addGenreArtists adds for the same id.
     */
    private static String genreArtistsUrl(int id) {
        StringBuffer uri = new StringBuffer("rn1://localLib/genreArtists");
        uri.append("&oid=").append(id);
        return uri.toString();
    }

    private static String genreAlbumsUrl(int id) {
        StringBuffer uri = new StringBuffer("rn1://localLib/genreAlbums");
        uri.append("&oid=").append(id);
        return uri.toString();
    }

    public static String genreTracksUrl(int id) {
        StringBuffer uri = new StringBuffer("rn1://localLib/genreTracks");
        uri.append("&oid=").append(id);
        return uri.toString();
    }

    public LibraryMenuScreen(String title, int mode) {
        super(title);
        this.mode = mode;
        // -1 marks "no record yet" until a title carrying an oid arrives.
        this.oid = -1;
    }

    public final void onTitleChanged(String newTitle) {
        // Reparses oid on every title change, passing -1 as the default. onLoad reads this field,
        // so for modes 1, 2, 5, 6 and 7 the title must carry the id before loading.
        this.oid = FileTypes.getIntParam(newTitle, "oid", -1);
    }

    public final void onLoad() {
        MediaStore store = (MediaStore) ObjectCache.get(2);
        this.openFilterDialog((String) null, (String) null, (String) null);
        // Each case fills the list, then adds one fixed text item by resource key after it. Mode 9
        // falls into default, which does nothing more.
        switch (mode) {
            case 0:
                addArtists(store);
                this.addTextItem(55);
                return;
            case 1:
                addArtistAlbums(store, oid);
                this.addTextItem(48);
                return;
            case 2:
                addArtistTracks(store, oid);
                this.addTextItem(49);
                return;
            case 3:
                addAlbums(store);
                this.addTextItem(48);
                return;
            case 4:
                addGenres(store);
                this.addTextItem(67);
                return;
            case 5:
                addGenreArtists(store, oid);
                this.addTextItem(67);
                return;
            case 6:
                addGenreTracks(store, oid);
                this.addTextItem(67);
                return;
            case 7:
                addGenreTrackItems(store, oid);
                this.addTextItem(67);
                return;
            case 8:
                addAllTracks(store);
                this.addTextItem(46);
                return;
            case 9:
                addPlaylists(store);
                this.addTextItem(45);
            default:
        }
    }

    private void addArtists(MediaStore store) {
        Vector artists = store.getArtists();
        int count = artists.size();
        // A fixed row linking to the localLib albums page comes before the per-artist rows.
        this.addNamedItem("rn1://localLib/albums", "/all_artists_Unsel.png", "/all_artists_Sel.png", 56);

        for (int i = 0; i < count; i++) {
            ProtoObject artist = (ProtoObject) artists.elementAt(i);
            String name = artist.name;
            String uri = artistAlbumsUrl(artist.recordId);
            this.addTitleItem(uri, "/Artist_Unsel.png", "/Artist_Sel.png", buildSubtitle(name, (String) null, 3));
        }

    }

    /**
     * The artist must exist, since its name is read directly.
     */
    private void addArtistAlbums(MediaStore repository, int artistId) {
        ProtoObject artist = repository.getArtistById(artistId);
        Vector albums = repository.getAlbumsOfArtist(artist);
        int count = albums.size();
        this.addText(artist.name);
        // A header row linking to all of this artist's tracks, built with the same id, sits
        // between the artist name and the album rows.
        this.addNamedItem(artistTracksUrl(artistId), "/all_artists_Unsel.png", "/all_artists_Sel.png", 58);

        int index;
        String url;
        for (index = 0; index < count; index++) {
            ItemRecord album = (ItemRecord) albums.elementAt(index);
            String albumName = album.name;
            url = AlbumScreen.getAlbumUri(album.recordId);
            this.addTitleItem(url, "/Album_Unsel.png", "/Album_Sel.png", buildSubtitle(albumName, (String) null, 4));
        }

        // The server link is built only when the artist has a rank and the config value is
        // non-empty. Example: rank 3 is appended as "3" after the configured root. Otherwise the
        // entry is still added with a null url.
        index = repository.getArtistRank(artist);
        url = null;
        String rootUrl;
        if (index >= 0 && StringUtil.isNotEmpty(rootUrl = AppConfig.getInstance().get("server.root.artist"))) {
            StringBuffer buffer = new StringBuffer(rootUrl);
            buffer.append(index);
            url = buffer.toString();
        }

        // A placeholder separates the album rows from the trailing artist row, which is added even
        // when its url is null.
        this.addPlaceholder();
        this.addNamedItem(url, "/Artist_Unsel.png", "/Artist_Sel.png", 202);
    }

    private void addArtistTracks(MediaStore store, int artistId) {
        ProtoObject artist = store.getArtistById(artistId);
        Vector tracks = store.getTracksOfArtist(artist);
        int count = tracks.size();
        // Only slot 3 of this array is written. It is reused for every track and overwritten at
        // the start of each pass.
        String[] uriParts = new String[6];
        // The download manager from ObjectCache slot 0 is looked up once and then queried per
        // track.
        DownloadManager2 downloadManager = (DownloadManager2) ObjectCache.get(0);
        this.addText(artist.name);

        for (int i = 0; i < count; i++) {
            ItemData track = (ItemData) tracks.elementAt(i);
            String name = track.name;
            uriParts[3] = TrackScreen.buildTrackUrl("artist", artistId, track.recordId);

            DownloadTask task;
            // A negative id has no download key, so the lookup is skipped and the track always
            // becomes a playlist row.
            if (track.id >= 0) {
                task = downloadManager.findTaskByKey((long) track.id);
            } else {
                task = null;
            }

            if (task != null) {
                // A track that already has a download task is shown as a download row and marked
                // selected instead of as a playlist row.
                ChoiceItem item = this.addDownloadItem(uriParts, track.id, -1L, "/Track_Unsel.png", "/Track_Sel.png", buildSubtitle(name, (String) null, 2), false);
                item.setSelected(true);
            } else {
                this.addPlaylistItem(track, uriParts[3], "/Track_Unsel.png", "/Track_Sel.png", buildSubtitle(name, (String) null, 2));
            }
        }

    }

    private void addAlbums(MediaStore store) {
        Vector albums = store.getAlbums();
        int count = albums.size();
        this.addNamedItem("rn1://localLib/tracks", "/All_Albums_Unsel.png", "/All_Albums_Sel.png", 47);

        for (int i = 0; i < count; i++) {
            ItemRecord album = (ItemRecord) albums.elementAt(i);
            String name = album.name;
            // The album's getKey value becomes the subtitle detail, giving labels like "Name -
            // key".
            String artist = album.getKey();
            String uri = AlbumScreen.getAlbumUri(album.recordId);
            this.addTitleItem(uri, "/Album_Unsel.png", "/Album_Sel.png", buildSubtitle(name, artist, 4));
        }

    }

    private void addGenres(MediaStore store) {
        Vector genres = store.getGenres();
        int count = genres.size();
        // Unlike the artist and album lists, the genre list opens with a localized text row rather
        // than an "all" link.
        this.addTextRes(181);

        for (int i = 0; i < count; i++) {
            ToggleBarFactory genre = (ToggleBarFactory) genres.elementAt(i);
            String name = genre.name;
            String uri = genreArtistsUrl(genre.recordId);
            this.addTitleItem(uri, "/genres_unsel.png", "/genres_sel.png", buildSubtitle(name, (String) null, 199));
        }

    }

    /**
     * The object returned by getGenreById must be non-null, because its name is read directly.
     */
    private void addGenreArtists(MediaStore store, int genreId) {
        ToggleBarFactory genre = store.getGenreById(genreId);
        Vector artists = store.getArtistsOfGenre(genre);
        int count = artists.size();
        this.addText(Localizer.getFormattedString(193, genre.name));
        // The header link to the genre's albums is added without icons (both image paths null).
        this.addNamedItem(genreAlbumsUrl(genreId), (String) null, (String) null, 56);

        for (int i = 0; i < count; i++) {
            ProtoObject artist = (ProtoObject) artists.elementAt(i);
            String name = artist.name;
            String uri = artistAlbumsUrl(artist.recordId);
            this.addTitleItem(uri, "/Artist_Unsel.png", "/Artist_Sel.png", buildSubtitle(name, (String) null, 3));
        }

        String genreName = store.getGenreName(genre);
        int genreTrackId = store.getTrackIdOfGenre(genre);
        // The trailing row's link comes from the genre's track id and its store-supplied name, not
        // from genreId.
        String genreUri = UrlBuilder.buildGenreUrl(genreTrackId, genreName);
        this.addPlaceholder();
        this.addNamedItem(genreUri, "/genres_unsel.png", "/genres_sel.png", 202);
    }

    /**
     * Lists the albums of the genre, headed by a link to genreTracksUrl for the same id. Mode 7
     * (addGenreTrackItems) lists the tracks themselves.
     */
    private void addGenreTracks(MediaStore store, int genreId) {
        ToggleBarFactory genre = store.getGenreById(genreId);
        Vector albums = store.getAlbumsOfGenre(genre);
        int count = albums.size();
        this.addText(Localizer.getFormattedString(194, genre.name));
        this.addNamedItem(genreTracksUrl(genreId), (String) null, (String) null, 46);

        for (int i = 0; i < count; i++) {
            ItemRecord album = (ItemRecord) albums.elementAt(i);
            String name = album.name;
            String albumArtist = album.getKey();
            String uri = AlbumScreen.getAlbumUri(album.recordId);
            this.addTitleItem(uri, "/Album_Unsel.png", "/Album_Sel.png", buildSubtitle(name, albumArtist, 4));
        }

    }

    /**
     * Track subtitles carry artist after the name when it is non-null.
     */
    private void addGenreTrackItems(MediaStore store, int genreId) {
        ToggleBarFactory genre = store.getGenreById(genreId);
        Vector tracks = store.getTracksOfGenre(genre);
        int count = tracks.size();
        this.addText(Localizer.getFormattedString(195, genre.name));

        for (int i = 0; i < count; i++) {
            ItemData track = (ItemData) tracks.elementAt(i);
            String name = track.name;
            String artist = track.artist;
            // Track URLs carry the "genre" context and the genre id, so each track is opened
            // relative to this genre.
            String uri = TrackScreen.buildTrackUrl("genre", genreId, track.recordId);
            this.addTitleItem(uri, "/Track_Unsel.png", "/Track_Sel.png", buildSubtitle(name, artist, 2));
        }

    }

    private void addAllTracks(MediaStore store) {
        Vector tracks = store.getAllTracks();
        int count = tracks.size();
        String[] uriParts = new String[6];
        DownloadManager2 downloadManager = (DownloadManager2) ObjectCache.get(0);

        for (int i = 0; i < count; i++) {
            ItemData track = (ItemData) tracks.elementAt(i);
            String name = track.name;
            String trackNumber = track.artist;
            // The "allTracks" context has no owning record, so -1 is passed as its id.
            uriParts[3] = TrackScreen.buildTrackUrl("allTracks", -1, track.recordId);

            DownloadTask task;
            if (track.id >= 0) {
                task = downloadManager.findTaskByKey((long) track.id);
            } else {
                task = null;
            }

            if (task != null) {
                ChoiceItem item = this.addDownloadItem(uriParts, track.id, -1L, "/Track_Unsel.png", "/Track_Sel.png", buildSubtitle(name, trackNumber, 2), false);
                item.setSelected(true);
            } else {
                this.addPlaylistItem(track, uriParts[3], "/Track_Unsel.png", "/Track_Sel.png", buildSubtitle(name, trackNumber, 2));
            }
        }

    }

    private void addPlaylists(MediaStore repository) {
        String builtinPlaylistUrl = "rn1://localLib/playlist&builtin=mobile";
        this.addNamedItem(builtinPlaylistUrl, "/mobile_playlist.png", "/mobile_playlist_h.png", 114);
        this.addPlaceholder();
        Vector playlists = repository.getAllPlaylists();
        int count = playlists.size();
        // findPlaylist must return non-null, because its recordId is read directly. Its id is
        // excluded from the list below.
        ItemList currentPlaylist = findPlaylist();
        int currentPlaylistId = currentPlaylist.recordId;
        int addedCount = 0;

        // Lists every non-empty playlist other than the current one.
        for (int i = 0; i < count; i++) {
            ItemList checkPlaylist = (ItemList) playlists.elementAt(i);
            if (checkPlaylist.recordId != currentPlaylistId && checkPlaylist.getSize() > 0) {
                int recordId = checkPlaylist.recordId;
                String uri = PlaylistMenu.playlistUrl(recordId);
                this.addTitleItem(uri, "/Playlist_Unsel.png", "/Playlist_Sel.png", checkPlaylist.name);
                addedCount++;
            }
        }

        // The second placeholder is added only when some playlist rows were listed, so two
        // placeholders never sit next to each other.
        if (addedCount > 0) {
            this.addPlaceholder();
        }

        // The three automatic playlists (rate, play, add) are always appended last, whatever the
        // store holds.
        this.addNamedItem("rn1://localLib/playlist&auto=rate", "/playlist_fav_music.png", "/playlist_fav_music_Highlight.png", 150);
        this.addNamedItem("rn1://localLib/playlist&auto=play", "/playlist_last_played.png", "/playlist_last_played_Highlight.png", 121);
        this.addNamedItem("rn1://localLib/playlist&auto=add", "/playlist_last_added.png", "/playlist_last_added_Highlight.png", 120);
    }

    /**
     * Example: ("Song", "Band", 2) gives "Song - Band", and ("Song", null, 2) gives "Song". A
     * non-null empty detail still appends, giving "Song - ". An empty mainText ignores detailText
     * and uses fallbackKey instead.
     */
    private static String buildSubtitle(String mainText, String detailText, int fallbackKey) {
        if (StringUtil.isNotEmpty(mainText)) {
            if (detailText != null) {
                StringBuffer buffer = new StringBuffer(mainText);
                buffer.append(" - ").append(detailText);
                mainText = buffer.toString();
            }

            return mainText;
        } else {
            String bracketedText;
            // The fallback is the localized string for fallbackKey wrapped by
            // FontManager.wrapInBrackets. If that is empty, "" is returned.
            if (!StringUtil.isNotEmpty(bracketedText = FontManager.wrapInBrackets(Localizer.getString(fallbackKey)))) {
                return "";
            } else {
                return bracketedText;
            }
        }
    }
}
