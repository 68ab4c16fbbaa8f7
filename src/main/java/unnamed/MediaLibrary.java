/*
 * Keeps a media library in record-store tables for tracks, artists, albums, genres and playlists,
 * plus secondary indexes. Each index maps an Integer key (an album, genre or artist record id, a
 * name hash, a parent id, a track id) to a Vector of track record ids. The constructor registers
 * every table with one RecordCache, and every later access holds that cache's monitor. Lookups go
 * from an index bucket to getOrLoadEntry and fill artist, album and genre names lazily.
 * beginUpdate and endUpdate bracket orphan removal, and a static PersistentStringIndex is replaced
 * by each new instance, saved by dispose and wiped by clear.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class MediaLibrary extends MediaStore {
  /**
   * Table ids taken from the primary array. They are -1 only until the constructor copies the
   * array in.
   */
  private int trackTable;
  private int artistTable;
  private int albumTable;
  private int genreTable;
  private int playlistTable;

  /**
   * Secondary index ids. Each one passed to store.getTable gives a Hashtable from Integer key to a
   * Vector of record ids.
   */
  private int albumTrackIndex;
  private int genreTrackIndex;
  private int artistTrackIndex;
  private int trackNameIndex;
  private int parentIdTrackIndex;
  private int idTrackIndex;

  /**
   * Name indexes keyed by the hash of a trimmed name, which findOrCreate searches.
   */
  private int artistNameIndex;
  private int albumNameIndex;
  private int genreNameIndex;

  /**
   * Its bucket under key -2 collects record ids written by syncRecord and saveTrack and read back
   * by getPendingIds.
   */
  private int playlistTrackIndex;

  private RecordStoreCache cache;

  /**
   * Static, so every instance shares one index, and constructing a new library replaces it for all
   * of them.
   */
  private static PersistentStringIndex database;
  /**
   * Also installed as the inherited lock, so base-class code that synchronizes on lock uses the
   * same monitor as every method here.
   */
  private RecordCache store;

  /**
   * The table and index ids must be loaded before any addRecord call, because each TrackEntry gets
   * new int arrays holding the current field values. An id changed afterwards would not reach the
   * registered entry.
   */
  public MediaLibrary(final int dbId, final int[] primary, final int[] secondary, final boolean load) {
    this.trackTable = -1;
    this.artistTable = -1;
    this.albumTable = -1;
    this.genreTable = -1;
    this.playlistTable = -1;
    this.albumTrackIndex = -1;
    this.genreTrackIndex = -1;
    this.artistTrackIndex = -1;
    this.trackNameIndex = -1;
    this.parentIdTrackIndex = -1;
    this.idTrackIndex = -1;
    this.artistNameIndex = -1;
    this.albumNameIndex = -1;
    this.genreNameIndex = -1;
    this.playlistTrackIndex = -1;
    // Opens the shared index first, and loads its saved contents only when an existing library is
    // being opened.
    openDatabase(dbId, load);
    loadPrimaryIndexes(primary);
    loadSecondaryIndexes(secondary);
    this.cache = (RecordStoreCache)ObjectCache.get(4);
    this.store = new RecordCache(this.cache);
    this.lock = this.store;
    // Playlists are registered with no index arrays, so they are reached only by slot or by a full
    // scan.
    this.store.addRecord(new TrackEntry("Playlists", this.playlistTable, null, null, null, null, dbId, new ItemList()), load);
    // The two parallel arrays pair a record field with the index that keys on it, by position:
    // field 3 feeds albumTrackIndex, 5 idTrackIndex, 4 genreTrackIndex, 2 artistTrackIndex, 6
    // parentIdTrackIndex, 7 trackNameIndex and 8 playlistTrackIndex. All arrays must stay seven
    // long and in the same order. Field 7 is the one findTrackByPath filters on, and only it has
    // the second flag set.
    this.store.addRecord(new TrackEntry("Track", this.trackTable, new int[] { 3, 5, 4, 2, 6, 7, 8 }, new int[] { this.albumTrackIndex, this.idTrackIndex, this.genreTrackIndex, this.artistTrackIndex, this.parentIdTrackIndex, this.trackNameIndex, this.playlistTrackIndex }, new boolean[] { false, false, false, false, false, false, false }, new boolean[] { false, false, false, false, false, true, false }, dbId, MediaStore.emptyTrack), load);
    // Artists, albums and genres each index field 1 by name with the second flag set, which is the
    // field findOrCreate's filter compares.
    this.store.addRecord(new TrackEntry("Artist", this.artistTable, new int[] { 1 }, new int[] { this.artistNameIndex }, new boolean[] { false }, new boolean[] { true }, dbId, MediaStore.artistRegistry), load);
    this.store.addRecord(new TrackEntry("Album", this.albumTable, new int[] { 1 }, new int[] { this.albumNameIndex }, new boolean[] { false }, new boolean[] { true }, dbId, MediaStore.albumRegistry), load);
    this.store.addRecord(new TrackEntry("Genre", this.genreTable, new int[] { 1 }, new int[] { this.genreNameIndex }, new boolean[] { false }, new boolean[] { true }, dbId, MediaStore.genreRegistry), load);
    // Checks the indexes only against loaded data and throws ErrorCodeException 60005 when any
    // count disagrees.
    if (load) {
      verifyIndexes();
    }
  }

  private static void openDatabase(final int dbId, final boolean load) {
    MediaLibrary.database = new PersistentStringIndex("MediaLib", dbId);
    if (load) {
      MediaLibrary.database.load();
    }
  }

  /**
   * The array needs at least ten entries, in exactly this order, or an
   * ArrayIndexOutOfBoundsException is thrown.
   */
  private void loadSecondaryIndexes(final int[] indexes) {
    this.albumTrackIndex = indexes[0];
    this.genreTrackIndex = indexes[1];
    this.artistTrackIndex = indexes[2];
    this.trackNameIndex = indexes[3];
    this.parentIdTrackIndex = indexes[4];
    this.idTrackIndex = indexes[5];
    this.artistNameIndex = indexes[6];
    this.albumNameIndex = indexes[7];
    this.genreNameIndex = indexes[8];
    this.playlistTrackIndex = indexes[9];
  }

  /**
   * The array needs at least five entries: track, artist, album, genre and playlist table ids.
   */
  private void loadPrimaryIndexes(final int[] indexes) {
    this.trackTable = indexes[0];
    this.artistTable = indexes[1];
    this.albumTable = indexes[2];
    this.genreTable = indexes[3];
    this.playlistTable = indexes[4];
  }

  /**
   * A type of -1 matches every playlist. Any other value keeps only the playlists whose type is
   * equal to it.
   */
  public final Vector getRecords(final int type) {
    final Vector result = new Vector();
    synchronized (this.store) {
      final Vector entries = this.store.getEntries(this.playlistTable, MediaStore.emptyPlaylist);
      for (int index = 0; index < entries.size(); ++index) {
        final ItemList item;
        if ((item = (ItemList)entries.elementAt(index)).type == type || type == -1) {
          // Resets state on the cached playlist object itself, not on a copy, so other holders of
          // that object see the reset too.
          item.state = 0;
          result.addElement(item);
        }
      }
    }
    return result;
  }

  /**
   * Takes the first playlist of that type whose name equals name exactly, or null when none does.
   * name must be non-null.
   */
  public final ItemList getPlaylist(final int type, final String name) {
    final Vector playlists = getRecords(type);
    for (int index = 0; index < playlists.size(); ++index) {
      final ItemList item;
      if (name.equals((item = (ItemList)playlists.elementAt(index)).name)) {
        return item;
      }
    }
    return null;
  }

  public final void removePlaylist(final ItemList playlist) {
    // The playlist file is deleted before the record. If removeEntry then fails, the file is
    // already gone while the record remains.
    deletePlaylistFile(playlist);
    try {
      synchronized (this.store) {
        this.store.removeEntry(this.playlistTable, playlist.recordId);
        // A negative count is left unchanged, and only a non-negative one is decremented.
        if (this.playlistCount >= 0) {
          --this.playlistCount;
        }
      }
    }
    catch (RecordStoreException ex) {
      // Store failures reach callers only as ErrorCodeException 60006.
      throw new ErrorCodeException(60006);
    }
  }

  public final void writeRecord(final ItemList playlist, final boolean add) {
    // add true inserts a new record, and add false updates the existing one.
    this.putRecord(this.playlistTable, playlist, !add);
  }

  public final boolean isAborted() {
    return this.store.isCancelled();
  }

  /**
   * update chooses updateEntry over putEntry, and both run under the store monitor.
   */
  private void putRecord(final int table, final StorableRecord record, final boolean update) {
    synchronized (this.store) {
      if (update) {
        this.store.updateEntry(table, record);
      }
      else {
        this.store.putEntry(table, record);
      }
    }
  }

  public final ItemRecord getAlbumByName(final String name, final boolean create) {
    return (ItemRecord)findOrCreate(name, this.albumNameIndex, this.albumTable, create, MediaStore.albumRegistry);
  }

  public final ItemRecord getAlbumById(final int id) {
    ItemRecord album;
    synchronized (this.store) {
      final ItemRecord found;
      album = (found = (ItemRecord)this.store.getOrLoadEntry(this.albumTable, id, MediaStore.albumRegistry));
    }
    return album;
  }

  private Vector loadAlbums() {
    return this.loadList(this.albumTable, MediaStore.albumRegistry, true);
  }

  public final ItemRecord getAlbumByParentId(final int parentId) {
    synchronized (this.store) {
      final Hashtable keyIndex;
      final Vector trackIds;
      // Uses the first track filed under parentId in parentIdTrackIndex and returns its album,
      // tagged with parentId as its cached count. Null when there is no such track or album.
      if ((trackIds = (Vector)(keyIndex = this.store.getTable(this.parentIdTrackIndex)).get(new Integer(parentId))) == null || trackIds.size() == 0) {
        return null;
      }
      final ItemData track;
      // Loads the track lazily, so only its albumIndex is needed and no names are looked up.
      final int albumIndex = (track = this.getTrack(((Integer)trackIds.elementAt(0)).intValue(), true)).albumIndex;
      final ItemRecord album;
      if ((album = (ItemRecord)this.store.getOrLoadEntry(this.albumTable, albumIndex, MediaStore.albumRegistry)) == null) {
        return null;
      }
      // Overwrites cachedCount on the shared album object, so later readers see this parentId.
      album.cachedCount = parentId;
      return album;
    }
  }

  public final int getSize() {
    synchronized (this.store) {
      return this.store.getCount(this.trackTable);
    }
  }

  public final void ensureIdUnused(final int id) {
    synchronized (this.store) {
      // Throws 60006 while id is still present in idTrackIndex, and does nothing otherwise.
      if (this.store.hasEntry(this.idTrackIndex, id)) {
        throw new ErrorCodeException(60006);
      }
    }
  }

  public final int countArtists() {
    synchronized (this.store) {
      return this.store.countItems(this.artistTrackIndex);
    }
  }

  public final int countGenres() {
    synchronized (this.store) {
      return this.store.countItems(this.genreTrackIndex);
    }
  }

  public final int countAlbums() {
    synchronized (this.store) {
      return this.store.countItems(this.albumTrackIndex);
    }
  }

  public final ProtoObject getArtistById(final int id) {
    ProtoObject artist;
    synchronized (this.store) {
      final ProtoObject found;
      artist = (found = (ProtoObject)this.store.getOrLoadEntry(this.artistTable, id, MediaStore.artistRegistry));
    }
    return artist;
  }

  public final ToggleBarFactory getGenreById(final int id) {
    ToggleBarFactory genre;
    synchronized (this.store) {
      final ToggleBarFactory found;
      genre = (found = (ToggleBarFactory)this.store.getOrLoadEntry(this.genreTable, id, MediaStore.genreRegistry));
    }
    return genre;
  }

  public final ItemList getPlaylistBySlot(final int slot) {
    ItemList playlist;
    synchronized (this.store) {
      final ItemList found;
      playlist = (found = (ItemList)this.store.getOrLoadEntry(this.playlistTable, slot, MediaStore.emptyPlaylist));
    }
    return playlist;
  }

  /**
   * lazy true returns the cached record as it is. lazy false also fills any missing artist, album
   * and genre names.
   */
  public final ItemData getTrack(final int id, final boolean lazy) {
    ItemData track;
    synchronized (this.store) {
      track = (ItemData)this.store.getOrLoadEntry(this.trackTable, id, MediaStore.emptyTrack);
      if (!lazy) {
        this.fillTrackNames(track, true, true, true);
      }
    }
    return track;
  }

  /**
   * Maps an external track id to a row through idTrackIndex, then loads the row with names filled.
   * Returns null when the id is unknown.
   */
  public final ItemData getTrackById(final int id) {
    ItemData track = null;
    synchronized (this.store) {
      int index;
      if ((index = this.lookupFirstRow(id, this.idTrackIndex)) >= 0) {
        track = this.getTrack(index, false);
      }
    }
    return track;
  }

  public final int getTrackIndex(final int id) {
    return this.lookupFirstRow(id, this.idTrackIndex);
  }

  /**
   * Returns the first record id in the key's bucket, or -1 when the key is missing or its bucket
   * is empty. Later ids for the same key are never returned.
   */
  private int lookupFirstRow(final int key, final int indexId) {
    synchronized (this.store) {
      final Hashtable keyIndex;
      final Vector rowIds;
      if ((rowIds = (Vector)(keyIndex = this.store.getTable(indexId)).get(new Integer(key))) == null || rowIds.isEmpty()) {
        return -1;
      }
      return (Integer)rowIds.elementAt(0);
    }
  }

  /**
   * Only names still null are looked up, so repeat calls cost nothing. The artist comes from
   * artistTable via artistIndex, the album from albumTable via albumIndex, and the genre from
   * genreTable via genreIndex.
   */
  private void fillTrackNames(final ItemData track, final boolean fillArtist, final boolean fillAlbum, final boolean fillGenre) {
    if (fillArtist && track.artist == null) {
      final int artistIndex = track.artistIndex;
      track.artist = this.store.getOrLoadEntry(this.artistTable, artistIndex, MediaStore.artistRegistry).name;
    }
    if (fillAlbum && track.album == null) {
      final int albumIndex = track.albumIndex;
      track.album = this.store.getOrLoadEntry(this.albumTable, albumIndex, MediaStore.albumRegistry).name;
    }
    if (fillGenre && track.genre == null) {
      final int genreIndex = track.genreIndex;
      track.genre = this.store.getOrLoadEntry(this.genreTable, genreIndex, MediaStore.genreRegistry).name;
    }
  }

  public final ProtoObject getArtistByName(final String name, final boolean create) {
    return (ProtoObject)findOrCreate(name, this.artistNameIndex, this.artistTable, create, MediaStore.artistRegistry);
  }

  /**
   * The index is keyed by the trimmed name's hashCode, so the filter compares field 1 with the
   * trimmed text to tell apart names that share a hash. For example, " Rock " and "Rock" both
   * search for "Rock".
   */
  private StoredRecord findOrCreate(final String name, final int indexId, final int tableId, final boolean create, final StorableRecord proto) {
    final String trimmed = name.trim();
    final Integer hash = new Integer(trimmed.hashCode());
    final StringRecordFilter filter = new StringRecordFilter(trimmed, 1, false, proto);
    synchronized (this.store) {
      StoredRecord found;
      // On a miss with create true, a fresh record copied from proto is named and inserted. With
      // create false the result is null.
      if ((found = (StoredRecord)this.store.searchEntry(indexId, tableId, filter, hash, proto)) == null && create) {
        final StoredRecord created;
        (created = (StoredRecord)proto.createEmpty()).name = trimmed;
        this.store.putEntry(tableId, created);
        return created;
      }
      return found;
    }
  }

  public final ToggleBarFactory getGenreByName(final String name, final boolean create) {
    return (ToggleBarFactory)this.findOrCreate(name, this.genreNameIndex, this.genreTable, create, MediaStore.genreRegistry);
  }

  /**
   * state works as a guard: only a 0 album loads, 1 marks loading in progress, and 3 marks loaded.
   * A second call while loading, or after loading, returns at once.
   */
  public final void loadAlbumTracks(final ItemRecord album) {
    if (album.state != 0) {
      return;
    }
    album.state = 1;
    synchronized (this.store) {
      try {
        final Vector ids = (Vector)this.store.getTable(this.albumTrackIndex).get(new Integer(album.recordId));
        for (int index = 0; index < ids.size(); ++index) {
          // A cancel returns with state left at 1, the tracks added so far unsorted, and no later
          // call able to load this album again.
          if (this.store.isCancelled()) {
            return;
          }
          final int trackId = (int)ids.elementAt(index);
          final ItemData existing;
          // Skips tracks already in the album, so a partly filled album is only topped up.
          if ((existing = album.findItemById(trackId)) == null) {
            final ItemData track = (ItemData)this.store.getOrLoadEntry(this.trackTable, trackId, MediaStore.emptyTrack);
            // Only the first track loaded while the count reads -1 sets cachedCount, using that
            // track's parentId.
            if (album.getCount() == -1) {
              album.cachedCount = track.parentId;
            }
            this.fillTrackNames(track, true, true, true);
            album.addItem(track);
          }
        }
      }
      catch (Exception ex) {}
    }
    MediaStore.sortAlbumTracks(album);
    album.state = 3;
  }

  /**
   * Reading happens under the lock, and sorting happens after releasing it, on the returned
   * Vector.
   */
  private Vector loadList(final int table, final StorableRecord proto, final boolean sort) {
    Vector entries;
    synchronized (this.store) {
      entries = this.store.getEntries(table, proto);
    }
    if (sort) {
      MediaStore.sortItems(entries);
    }
    return entries;
  }

  public final Vector getArtists() {
    return this.loadList(this.artistTable, MediaStore.artistRegistry, true);
  }

  public final Vector getGenres() {
    return this.loadList(this.genreTable, MediaStore.genreRegistry, true);
  }

  /**
   * Updates the stored copy loaded by recordId, and also the caller's object, so the two agree.
   * Only clearing read-only also refreshes accessed.
   */
  public final void setTrackFlag(final ItemData track, final boolean readOnly) {
    synchronized (this.store) {
      final ItemData stored = this.getTrack(track.recordId, true);
      if (!readOnly) {
        stored.accessed = System.currentTimeMillis();
      }
      stored.setReadOnly(readOnly);
      track.setReadOnly(readOnly);
      this.putRecord(this.trackTable, stored, true);
      // Pending work for the track is cancelled only when it becomes read-only.
      if (readOnly) {
        this.cancelPending(track);
      }
    }
    // Runs outside the lock and sends Flag.ON whichever value readOnly had.
    this.dispatchEvent(300, track, Flag.ON);
  }

  public final void setAlbumTime(final ItemRecord album, final long time) {
    this.syncRecord(album, this.albumTable, time, MediaStore.albumRegistry);
  }

  public final void setTrackTime(final ItemData track, final long time) {
    this.syncRecord(track, this.trackTable, time, MediaStore.emptyTrack);
  }

  // Copies the flags and timestamp of the given record onto its stored copy unless the stored one is newer.
  private void syncRecord(final ScrobbleState source, final int table, final long time, final StorableRecord proto) {
    final int recordId = source.getRecordId();
    synchronized (this.store) {
      final ScrobbleState target = (ScrobbleState)this.store.getOrLoadEntry(table, recordId, proto);
      final byte flags = source.getFlags();
      final long stamp;
      // A source stamped later than time wins. For example, a stamp of 500 against a time of 400
      // returns with nothing written. With time -1, the call goes on only when the stamp is -1 or
      // lower, and the target keeps its timestamp.
      if ((stamp = source.getTimestamp()) > time) {
        return;
      }
      if (time != -1L) {
        target.setTimestamp(time);
      }
      target.setFlags(flags);
      // The source takes time even when it is -1, although the target was left unchanged in that
      // case.
      source.setTimestamp(time);
      // Only tracks get the extra bookkeeping. System tracks are recorded under key -2 of
      // playlistTrackIndex through setFieldRaw when flags are not -1, and through setField when
      // they are -1.
      if (table == this.trackTable) {
        final byte value = flags;
        ItemData track;
        if ((track = (ItemData)source).isSystem()) {
          if (value != -1) {
            this.store.setFieldRaw(this.playlistTrackIndex, -2, recordId);
          }
          else if (value == -1) {
            this.store.setField(this.playlistTrackIndex, -2, recordId);
          }
        }
        track.timestamp = time;
        // The last argument is true for flag values of 4 or more.
        this.updateRecordEntry(track, 10512, time, 40, value >= 4);
      }
      // The target is always written back as an update, so it must already exist in the table.
      this.putRecord(table, (StorableRecord)target, true);
    }
  }

  public final Vector getAlbumsOfArtist(final ProtoObject artist) {
    return this.getRelatedRecords(artist, this.artistTrackIndex, this.albumTable, 3, MediaStore.albumRegistry);
  }

  /**
   * Returns the genre of the first track in this genre that has one, or null if none does.
   */
  public final String getGenreName(final ToggleBarFactory genre) {
    String name = null;
    synchronized (this.store) {
      final Vector ids = (Vector)this.store.getTable(this.genreTrackIndex).get(new Integer(genre.recordId));
      if (ids == null) {
        return name;
      }
      for (int index = 0; index < ids.size(); ++index) {
        final int trackId = (int)ids.elementAt(index);
        final ItemData track = (ItemData)this.store.getOrLoadEntry(this.trackTable, trackId, MediaStore.emptyTrack);
        this.fillTrackNames(track, false, false, true);
        final String genreName;
        if ((genreName = track.genre) != null) {
          name = genreName;
          break;
        }
      }
      return name;
    }
  }

  /**
   * The path is converted to a file URL first, so differently written paths for one file reach the
   * same hash bucket. The filter then matches field 7 exactly within that bucket.
   */
  public final ItemData findTrackByPath(final String path) {
    final String normalized = FileUtils.toFileUrl(path);
    final Integer hash = new Integer(normalized.hashCode());
    final StringRecordFilter filter = new StringRecordFilter(normalized, 7, false, MediaStore.emptyTrack);
    Object unused = null;
    StorableRecord found;
    synchronized (this.store) {
      found = this.store.searchEntry(this.trackNameIndex, this.trackTable, filter, hash, MediaStore.emptyTrack);
    }
    return (ItemData)found;
  }

  public final boolean hasTrackPath(final String path) {
    if (this.findTrackByPath(path) != null) {
      return true;
    }
    return false;
  }

  /**
   * Pauses four tables but not the playlist table. Every call must be matched by endUpdate, which
   * refreshCache does in a finally block.
   */
  public final void beginUpdate() {
    synchronized (this.store) {
      this.store.pauseStore(this.trackTable);
      this.store.pauseStore(this.artistTable);
      this.store.pauseStore(this.albumTable);
      this.store.pauseStore(this.genreTable);
    }
  }

  public final void endUpdate() {
    synchronized (this.store) {
      this.store.resumeStore(this.trackTable);
      this.store.resumeStore(this.artistTable);
      this.store.resumeStore(this.albumTable);
      this.store.resumeStore(this.genreTable);
    }
  }

  /**
   * Only fetching the table holds the lock. The keys are copied afterwards, so the Vector is a
   * snapshot that later index changes do not affect.
   */
  private Vector getKeys(final int indexId) {
    Hashtable keyIndex;
    synchronized (this.store) {
      keyIndex = this.store.getTable(indexId);
    }
    final Vector result = new Vector(keyIndex.size());
    final Enumeration keys = keyIndex.keys();
    while (keys.hasMoreElements()) {
      result.addElement(keys.nextElement());
    }
    return result;
  }

  public final Vector getIds() {
    return this.getKeys(this.idTrackIndex);
  }

  public final Vector getParentIds() {
    return this.getKeys(this.parentIdTrackIndex);
  }

  /**
   * Returns the size of key's bucket in the given index, or 0 when the key has no bucket.
   */
  private int countRows(final int table, final int key) {
    synchronized (this.store) {
      final Vector rows;
      if ((rows = (Vector)this.store.getTable(table).get(new Integer(key))) == null) {
        return 0;
      }
      return rows.size();
    }
  }

  /**
   * Tracks are grouped by artistIndex, and those with -1 are left out. Artist ids are sorted so
   * artist records load in ascending id order, one load per artist for all its tracks. A cancel
   * returns the tracks gathered so far, unsorted and possibly without artist names.
   */
  public final Vector getAllTracks() {
    final Vector result = new Vector();
    final Hashtable tracksByArtist = new Hashtable();
    synchronized (this.store) {
      final Vector tracks = this.store.getEntries(this.trackTable, MediaStore.emptyTrack);
      for (int index = 0; index < tracks.size(); ++index) {
        final ItemData track;
        final int artistIndex;
        if ((artistIndex = (track = (ItemData)tracks.elementAt(index)).artistIndex) != -1) {
          final Integer artistId = new Integer(artistIndex);
          Vector artistTracks;
          if ((artistTracks = (Vector)tracksByArtist.get(artistId)) == null) {
            artistTracks = new Vector();
            tracksByArtist.put(artistId, artistTracks);
          }
          artistTracks.addElement(track);
          result.addElement(track);
        }
      }
      final Vector artistIds = new Vector();
      final Enumeration keys = tracksByArtist.keys();
      while (keys.hasMoreElements()) {
        artistIds.addElement((Integer)keys.nextElement());
      }
      // Sorting by ascending artist id loads each artist record once and in id order.
      HeapSorter.sort(artistIds, IntegerComparator.INSTANCE);
      final int size = artistIds.size();
      for (int index = 0; index < size; ++index) {
        if (this.store.isCancelled()) {
          return result;
        }
        final Integer artistId = (Integer)artistIds.elementAt(index);
        final ProtoObject artist;
        final String name = (artist = (ProtoObject)this.store.getOrLoadEntry(this.artistTable, artistId.intValue(), MediaStore.artistRegistry)).name;
        final Vector artistTracks = (Vector)tracksByArtist.get(artistId);
        for (int k = 0; k < artistTracks.size(); ++k) {
          final ItemData track;
          (track = (ItemData)artistTracks.elementAt(k)).artist = name;
        }
      }
    }
    MediaStore.sortItems(result);
    return result;
  }

  /**
   * Counts the tracks filed under parentId in parentIdTrackIndex, or 0 when none are.
   */
  public final int countTracksByParentId(final int parentId) {
    return this.countRows(this.parentIdTrackIndex, parentId);
  }

  // Deletes records no track refers to any more and drops their ids from the name index.
  private void removeOrphans(final int table, final int indexA, final int indexB) throws RecordStoreException {
    synchronized (this.store) {
      final Hashtable buckets = this.store.getTable(indexA);
      final Hashtable otherIndex = this.store.getTable(indexB);
      final Vector stale = new Vector();
      final Enumeration keys = buckets.keys();
      while (keys.hasMoreElements()) {
        final Integer key = (Integer)keys.nextElement();
        final Vector ids;
        // An empty bucket means no track refers to this record any more. The record is deleted and
        // its id is removed from every bucket of the name index.
        if ((ids = (Vector)buckets.get(key)).size() <= 0) {
          buckets.remove(key);
          final int recordId = (int)key;
          this.store.removeEntry(table, recordId);
          final Enumeration otherKeys = otherIndex.keys();
          while (otherKeys.hasMoreElements()) {
            final Object otherKey = otherKeys.nextElement();
            Vector bucket;
            // Walks backwards so that removeElementAt does not shift the positions still to be
            // visited. A bucket [5, 9, 5] with recordId 5 becomes [9].
            for (int position = (bucket = (Vector)otherIndex.get(otherKey)).size() - 1; position >= 0; --position) {
              int otherId;
              if ((otherId = (int)bucket.elementAt(position)) == recordId) {
                bucket.removeElementAt(position);
              }
            }
            // Emptied name buckets are only collected here and are removed after the enumeration
            // ends.
            if (bucket.size() == 0) {
              stale.addElement(otherKey);
            }
          }
        }
      }
      for (int index = 0; index < stale.size(); ++index) {
        otherIndex.remove(stale.elementAt(index));
      }
    }
  }

  public final Vector getAlbumsOfGenre(final ToggleBarFactory genre) {
    // Field 3 of each track holds its album id. Each album found is then loaded with its tracks
    // and passed to applyAlbumLinks.
    final Vector albums = this.getRelatedRecords(genre, this.genreTrackIndex, this.albumTable, 3, MediaStore.albumRegistry);
    for (int size = albums.size(), index = 0; index < size; ++index) {
      final ItemRecord album = (ItemRecord)albums.elementAt(index);
      this.loadAlbumTracks(album);
      this.applyAlbumLinks(album, true, false);
    }
    return albums;
  }

  /**
   * Shutdown order is fixed: the file cache, then the record cache, then saving the shared index.
   */
  public final void dispose(final boolean ready) {
    synchronized (this.store) {
      this.fileCache.shutdown();
      this.store.shutdown();
      MediaLibrary.database.save();
    }
  }

  /**
   * For every track in the record's bucket, reads the given field (3 for album, 2 for artist) and
   * loads the related record once per distinct value. The result comes out sorted and free of
   * duplicates.
   */
  private Vector getRelatedRecords(final StoredRecord record, final int indexId, final int table, final int field, final StorableRecord proto) {
    Vector records = null;
    synchronized (this.store) {
      final Hashtable keyIndex;
      if ((keyIndex = this.store.getTable(indexId)).size() == 0) {
        // An empty index or a record with no tracks both give ErrorCodeException 60005.
        throw new ErrorCodeException(60005);
      }
      try {
        final Vector trackIds;
        if ((trackIds = (Vector)keyIndex.get(new Integer(record.recordId))) == null || trackIds.size() == 0) {
          throw new ErrorCodeException(60005);
        }
        final Hashtable recordsByKey = new Hashtable();
        for (int index = 0; index < trackIds.size(); ++index) {
          this.store.isCancelled();
          final int trackId = (int)trackIds.elementAt(index);
          final ItemData track;
          final Integer key = (Integer)(track = (ItemData)this.store.getOrLoadEntry(this.trackTable, trackId, MediaStore.emptyTrack)).getField(field);
          if (!recordsByKey.containsKey(key)) {
            recordsByKey.put(key, (StoredRecord)this.store.getOrLoadEntry(table, key.intValue(), proto));
          }
        }
        final Enumeration elements = recordsByKey.elements();
        records = new Vector();
        while (elements.hasMoreElements()) {
          records.addElement((StoredRecord)elements.nextElement());
        }
      }
      catch (ErrorCodeException ex) {
        throw ex;
      }
      catch (Exception ex) {}
    }
    MediaStore.sortItems(records);
    return records;
  }

  public final ItemRecord getAlbumOf(final ItemData track) {
    return this.getAlbumById(track.albumIndex);
  }

  /**
   * Returns the id of the first track in the genre with an id of 0 or more, or -1 when none has
   * one. The genre must have a bucket in genreTrackIndex.
   */
  public final int getTrackIdOfGenre(final ToggleBarFactory genre) {
    int found = -1;
    synchronized (this.store) {
      final Vector trackIds = (Vector)this.store.getTable(this.genreTrackIndex).get(new Integer(genre.recordId));
      for (int index = 0; index < trackIds.size(); ++index) {
        final int trackId = (int)trackIds.elementAt(index);
        final ItemData track;
        final int id;
        if ((id = (track = (ItemData)this.store.getOrLoadEntry(this.trackTable, trackId, MediaStore.emptyTrack)).id) >= 0) {
          found = id;
          break;
        }
      }
      return found;
    }
  }

  /**
   * Appends the tracks in bucket order, each with all three names filled. The caller sorts the
   * result afterwards.
   */
  private void fillTracks(final Vector target, final Vector ids) {
    synchronized (this.store) {
      for (int index = 0; index < ids.size(); ++index) {
        this.store.isCancelled();
        final int trackId = (int)ids.elementAt(index);
        final ItemData track = (ItemData)this.store.getOrLoadEntry(this.trackTable, trackId, MediaStore.emptyTrack);
        this.fillTrackNames(track, true, true, true);
        target.addElement(track);
      }
    }
  }

  /**
   * Always reads genreTrackIndex, whatever the key stands for. A missing bucket gives an empty
   * Vector.
   */
  private Vector loadTracksForKey(final int key) {
    final Vector tracks = new Vector();
    synchronized (this.store) {
      try {
        final Vector ids;
        if ((ids = (Vector)this.store.getTable(this.genreTrackIndex).get(new Integer(key))) == null) {
          return tracks;
        }
        this.fillTracks(tracks, ids);
      }
      catch (Exception ex) {}
    }
    MediaStore.sortItems(tracks);
    return tracks;
  }

  public final Vector getTracksOfGenre(final ToggleBarFactory genre) {
    return this.loadTracksForKey(genre.recordId);
  }

  /**
   * Wraps the single id so the batch removal path is used. Store failures become
   * ErrorCodeException 60006.
   */
  public final void removeTrack(final int id) {
    synchronized (this.store) {
      try {
        final Vector ids;
        (ids = new Vector(1)).addElement(new Integer(id));
        this.removeTracks(ids);
      }
      catch (RecordStoreException ex) {
        throw new ErrorCodeException(60006);
      }
    }
  }

  public final Vector getArtistsOfGenre(final ToggleBarFactory genre) {
    // Field 2 of each track holds its artist id.
    return this.getRelatedRecords(genre, this.genreTrackIndex, this.artistTable, 2, MediaStore.artistRegistry);
  }

  /**
   * Returns an empty Vector when the artist has no bucket. Otherwise the tracks come back sorted,
   * with names filled.
   */
  public final Vector getTracksByArtistId(final int artistId) {
    final Vector tracks = new Vector();
    synchronized (this.store) {
      try {
        final Vector ids;
        if ((ids = (Vector)this.store.getTable(this.artistTrackIndex).get(new Integer(artistId))) == null) {
          return tracks;
        }
        this.fillTracks(tracks, ids);
      }
      catch (Exception ex) {}
    }
    MediaStore.sortItems(tracks);
    return tracks;
  }

  /**
   * Returns the rank of the first track by this artist with a non-negative rank, or -1 when none
   * has one.
   */
  public final int getArtistRank(final ProtoObject artist) {
    int found = -1;
    synchronized (this.store) {
      final Vector trackIds = (Vector)this.store.getTable(this.artistTrackIndex).get(new Integer(artist.recordId));
      for (int index = 0; index < trackIds.size(); ++index) {
        final int trackId = (int)trackIds.elementAt(index);
        final ItemData track;
        final int rank;
        if ((rank = (track = (ItemData)this.store.getOrLoadEntry(this.trackTable, trackId, MediaStore.emptyTrack)).rank) >= 0) {
          found = rank;
          break;
        }
      }
      return found;
    }
  }

  /**
   * Sums the sizes of all buckets, which gives the total number of ids filed across every key of
   * the index.
   */
  private int countRowsInTable(final int tableId) {
    int count;
    synchronized (this.store) {
      int total = 0;
      final Hashtable keyIndex;
      final Enumeration buckets = (keyIndex = this.store.getTable(tableId)).elements();
      while (buckets.hasMoreElements()) {
        final Vector bucket;
        if ((bucket = (Vector)buckets.nextElement()) != null) {
          total += bucket.size();
        }
      }
      count = total;
    }
    return count;
  }

  /**
   * Every track must appear exactly once in the name, album and artist indexes. Also, the album
   * and artist indexes must have one key per stored album or artist. For example, 10 tracks on 3
   * albums need 3 album keys whose buckets hold 10 ids in total.
   */
  private void verifyIndexes() {
    synchronized (this.store) {
      int mismatch = 0;
      final int trackCount = this.store.getCount(this.trackTable);
      final int albumCount = this.store.getCount(this.albumTable);
      final int artistCount = this.store.getCount(this.artistTable);
      if (this.countRowsInTable(this.trackNameIndex) != trackCount) {
        mismatch = 1;
      }
      if (this.countRowsInTable(this.albumTrackIndex) != trackCount) {
        mismatch = 1;
      }
      if (this.countRowsInTable(this.artistTrackIndex) != trackCount) {
        mismatch = 1;
      }
      if (this.store.getTable(this.albumTrackIndex).size() != albumCount) {
        mismatch = 1;
      }
      if (this.store.getTable(this.artistTrackIndex).size() != artistCount) {
        mismatch = 1;
      }
      // An album or artist count above the track count also counts as a mismatch.
      if (albumCount > trackCount) {
        mismatch = 1;
      }
      if (artistCount > trackCount) {
        mismatch = 1;
      }
      if (mismatch != 0) {
        throw new ErrorCodeException(60005);
      }
    }
  }

  public final int[] getTrackIds() {
    synchronized (this.store) {
      return this.store.getIndexes(this.trackTable);
    }
  }

  /**
   * Copies the bucket under key -2 into an int array. A missing index or bucket gives an empty
   * array.
   */
  public final int[] getPendingIds() {
    synchronized (this.store) {
      final Hashtable keyIndex;
      if ((keyIndex = this.store.getTable(this.playlistTrackIndex)) == null) {
        return new int[0];
      }
      final Vector pending;
      if ((pending = (Vector)keyIndex.get(new Integer(-2))) == null) {
        return new int[0];
      }
      final int[] ids = new int[pending.size()];
      for (int index = 0; index < pending.size(); ++index) {
        ids[index] = (int)pending.elementAt(index);
      }
      return ids;
    }
  }

  public static int getVersion() {
    return 5;
  }

  /**
   * Bumps changeCount, so holders of the old count can tell the data changed, and resets the
   * playlist count. The shared index is cleared only if one was ever opened.
   */
  public final void clear() {
    synchronized (this.store) {
      super.changeCount++;
      super.playlistCount = 0;
      this.store.clear();
      if (MediaLibrary.database != null) {
        MediaLibrary.database.clear();
      }
    }
  }

  /**
   * The file cache is flushed before the store closes. Nothing happens when the store was never
   * created.
   */
  public final void finishScan() {
    if (this.store != null) {
      this.fileCache.flush();
      synchronized (this.store) {
        this.store.closeStore();
      }
    }
  }

  /**
   * Each album is keyed by the first track id in its bucket. The artist of each distinct track is
   * read once, and the name of each distinct artist is read once. That name then becomes
   * album.key. With 4 albums whose first tracks share 2 artists, only 2 artist records are loaded.
   */
  public final Vector getAlbums() {
    final Vector albums = this.loadAlbums();
    final Hashtable firstTrackByAlbum = new Hashtable();
    final Hashtable artistByTrack = new Hashtable();
    final Hashtable nameByArtist = new Hashtable();
    int pos;
    synchronized (this.store) {
      final Vector keys = new Vector(albums.size());
      for (int index = 0; index < albums.size(); ++index) {
        ItemRecord album;
        final int recordId = (album = (ItemRecord)albums.elementAt(index)).recordId;
        Vector trackIds;
        // Albums with no tracks are skipped and keep their existing key.
        if ((trackIds = (Vector)this.store.getTable(this.albumTrackIndex).get(new Integer(recordId))) == null || trackIds.isEmpty()) {
          continue;
        }
        final Integer firstTrackId = (Integer)trackIds.elementAt(0);
        keys.addElement(firstTrackId);
        firstTrackByAlbum.put(album, firstTrackId);
      }
      // Sorting the first-track ids loads the track records in ascending order, and the same is
      // done for artist ids below.
      HeapSorter.sort(keys, IntegerComparator.INSTANCE);
      final Vector artistIds = new Vector();
      for (int index = 0; index < keys.size(); ++index) {
        final Integer trackId = (Integer)keys.elementAt(index);
        if (artistByTrack.get(trackId) == null) {
          final ItemData track;
          final int artistIndex = (track = this.getTrack(trackId.intValue(), true)).artistIndex;
          artistByTrack.put(trackId, new Integer(artistIndex));
          artistIds.addElement(new Integer(artistIndex));
        }
      }
      HeapSorter.sort(artistIds, IntegerComparator.INSTANCE);
      for (int index = 0; index < artistIds.size(); ++index) {
        final Integer artistId = (Integer)artistIds.elementAt(index);
        nameByArtist.put(artistId, this.getArtistById(artistId).name);
      }
      pos = 0;
    }
    // Keys are assigned after the lock is released, reading only the local maps.
    while (pos < albums.size()) {
      final ItemRecord album = (ItemRecord)albums.elementAt(pos);
      if (firstTrackByAlbum.get(album) != null) {
        album.key = (String)nameByArtist.get((Integer)artistByTrack.get((Integer)firstTrackByAlbum.get(album)));
      }
      ++pos;
    }
    return albums;
  }

  public final int countAlbumTracks(final ItemRecord album) {
    synchronized (this.store) {
      final Vector trackIds;
      if ((trackIds = (Vector)this.store.getTable(this.albumTrackIndex).get(new Integer(album.recordId))) == null) {
        return 0;
      }
      return trackIds.size();
    }
  }

  public final PersistentStringIndex getQuery() {
    return MediaLibrary.database;
  }

  /**
   * After an update, also calls readValues on the track table with this track.
   */
  public final void storeTrack(final ItemData track, final boolean update) {
    this.putRecord(this.trackTable, track, update);
    if (update) {
      this.store.readValues(this.trackTable, track);
    }
  }

  /**
   * Clears orphaned albums, then genres, then artists while the tables are paused. A store failure
   * becomes ErrorCodeException 60006, and endUpdate runs either way.
   */
  public final void refreshCache() {
    try {
      this.beginUpdate();
      this.removeOrphans(this.albumTable, this.albumTrackIndex, this.albumNameIndex);
      this.removeOrphans(this.genreTable, this.genreTrackIndex, this.genreNameIndex);
      this.removeOrphans(this.artistTable, this.artistTrackIndex, this.artistNameIndex);
    }
    catch (RecordStoreException ex) {
      throw new ErrorCodeException(60006);
    }
    finally {
      this.endUpdate();
    }
  }

  public final void saveTrack(final ItemData track, final boolean update) throws RecordStoreException {
    final int recordId = track.recordId;
    // Before anything else, pushes the track's values and files its record id under key -2 of
    // playlistTrackIndex.
    this.store.pushValues(this.trackTable, track);
    this.store.setFieldRaw(this.playlistTrackIndex, -2, recordId);
    // With update true, orphans are cleared, the track record is deleted and the cached entries
    // are dropped.
    if (update) {
      this.refreshCache();
      this.store.removeEntry(this.trackTable, recordId);
      this.store.clearCachedEntries();
    }
  }

  /**
   * Returns the read-only flag of the stored track, loaded without filling names.
   */
  public final boolean isTrackValid(final int id) {
    final ItemData track;
    return (track = this.getTrack(id, true)).isReadOnly();
  }
}
