/*
 * Keeps the playback position in a PlaylistSource, with optional shuffle and repeat, and starts
 * tracks on a MediaPlayerController fetched lazily from ObjectCache. load or playTrack selects a
 * list, and play starts the current track through startTrack, which the per-type config value
 * steers toward a URL, a direct stream or a memory-cache copier. Transport events come back
 * through onEvent to move to the next track, prefetch the one after, record usage or handle
 * errors. handleError turns error codes into ErrorEvents for the handler or error listener; error
 * 4 instead collects tracks in a queue that skipNext plays after the playlist runs out. Changes
 * are announced to registered listeners as events 1201 to 1205.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

// =====================================================================================================================
public final class PlayerController implements Cacheable, PlayerListener2 {

  /** Playback modes. */
  private static final int
    MODE_LOCAL = 0,
    MODE_PRELISTEN = 1,
    MODE_PLAYLIST2 = 2;

  /** Options that control how a player should play a track. */
  private static final int
    OPT_DIRECT_URL = 0x0001,
    OPT_STORED_MEDIA_FILE = 0x0002,
    OPT_PREFETCH_TO_DISK = 0x0004,
    OPT_MEMORY_CACHE = 0x0008,
    OPT_MEMORY_BOX_READER = 0x0010;

  /**
   * Listeners added through addListener; receives the 1201 to 1205 events fired here and is
   * emptied by dispose().
   */
  private ListenerList dispatcher;
  /**
   * Replaced by load except when a single prelisten track is found in place.
   */
  private PlaylistSource playlist;

  /** Overall player modes */
  private int playMode = MODE_LOCAL;
  /* index of current track in the actual playlist */
  private int  trackIndex;
  /** the number of tracks in current playlist */
  private int  trackCount;

  /**
   * Maps a shuffle position to a playlist index. While shuffle is on outside prelisten, trackIndex
   * is a position in this array rather than a playlist index.
   */
  private int[]   shuffleOrder;
  private boolean shuffle;
  private boolean repeat;

  /**
   * Set by stopPlayback and cleared when playback runs off the end; advanceQueue only arms the
   * queue while it is set.
   */
  private boolean stopRequested;
  /**
   * Set as soon as play begins on a track and cleared by stopInternal or on a failed start.
   */
  public boolean playing;
  /**
   * The inverse of play's showPrompt. When set, handleError skips to the next track without
   * reporting.
   */
  private boolean suppressPrompt;

  /**
   * Created on first need by ensureMemoryCache and shared by every copier made through
   * createPrefetch.
   */
  private MemoryPool      memoryCache;
  /** A data source selected as next playlist element to play, but not playing now */
  private MemoryCopier prefetchedSource;
  /** Used for creating random shuffle */
  private Random random;

  private MediaPlayerController transport;
  private DownloadManager2 statsStore;
  private LicenseStore usageRecorder;
  private MediaStore trackStore;
  /** Callback for requests received from the player. */
  private LocalLibActionHandler listener;

  /** The last track that was played (or attempted to be played), null if it was already processed. */
  private ItemData lastTrack;

  /** Tracks queued for later playback after a connection error */
  private Vector queue;
  /**
   * queueArmed lets skipNext switch to the queue once the playlist runs out; queueActive makes
   * skipNext take tracks from the queue; queuePosition is the last queue element played, -1 before
   * the first.
   */
  private boolean queueArmed;
  private boolean queueActive;
  private int queuePosition = -1;

  /** Id of the list last given to playTrack(ContentNode, ...), -1 before any. */
  private int playingListId = -1;

  // -------------------------------------------------------------------------------------------------------------------
  public PlayerController ( )
  {
    // Created here so listeners can be added before any playback starts.
    dispatcher = new ListenerList();
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final void dispose ( boolean b )
  {
    listener = null;
    if( transport != null)
      transport.removeListener(this);
    // Drops every registered listener, so a disposed controller fires to no one.
    flushEvents();
    if( prefetchedSource != null )
    {
      // A copier that prepareNext made and no track used is closed here; one handed to the
      // transport is no longer held in this field.
      prefetchedSource.close();
      prefetchedSource = null;
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final LocalLibActionHandler getListener ( )
  {
    return listener;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final void setListener ( LocalLibActionHandler l )
  {
    listener = l;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /*
   * The older browser canvas (BrowserCanvas) sets itself as the listener of the player's errors,
   * which it reports when no handler is set, and of its view, whose UI thread they are reported on.
   */
  private BrowserCanvas errorListener;
  private ViewListener viewListener;

  public final void setErrorListener ( BrowserCanvas l )
  {
    errorListener = l;
  }

  public final void setViewListener ( ViewListener l )
  {
    viewListener = l;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private DownloadManager2 getStats ( )
  {
    // Looked up in ObjectCache once and kept; the same holds for the other store getters below.
    if( statsStore == null )
      statsStore = (DownloadManager2) ObjectCache.get( 0 );
    return statsStore;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private MediaStore getTrackStore ( )
  {
    if( trackStore == null )
      trackStore = (MediaStore) ObjectCache.get( 2 );
    return trackStore;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private LicenseStore getUsageRecorder ( )
  {
    if( usageRecorder == null )
      usageRecorder = (LicenseStore) ObjectCache.get( 7 );
    return usageRecorder;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private MediaPlayerController getTransport ( )
  {
    if( transport == null )
    {
      transport = (MediaPlayerController) ObjectCache.get( 6 );
      // Registered only on this first lookup, so dispose() detaches it only if the transport was
      // ever fetched.
      transport.addListener( this );
    }
    return transport;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final void addListener ( PlayerListener2 target )
  {
    dispatcher.add( target );
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final void removeListener ( PlayerListener2 target )
  {
    dispatcher.remove( target );
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void flushEvents ( )
  {
    dispatcher.clear();
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * Selects the specified tracks. A single prelisten track that is already in the current playlist is selected in place.
   * @param source defines list of tracks to be played.
   */
  public final void load ( PlaylistSource source, int startIndex, boolean prelistenAllowed )
  {
    Vector trackList;
    int mode;
    int newId;

    trackList = source.getTrackList();
    newId = -1;

    // Only the first track decides the mode: a prelisten list becomes MODE_PRELISTEN, and
    // otherwise prelistenAllowed chooses between MODE_PLAYLIST2 and MODE_LOCAL.
    if( isPrelisten(trackList) )
    {
      mode = MODE_PRELISTEN;
      newId = findIndexOf(trackList);
    }
    else if( prelistenAllowed )
    {
      mode = MODE_PLAYLIST2;
    }
    else
    {
      mode = MODE_LOCAL;
    }
    playMode = mode;

    if( newId != -1 )
    {
      // In-place selection changes only the position. Playlist, count and shuffle order stay, and
      // prelisten reads trackIndex as a playlist index directly.
      trackIndex = newId;
    }
    else
    {
      trackIndex = 0;
      trackCount = trackList.size();
      playlist = source;
      if( shuffle )
      {
        // The start track is put at shuffle position 0, so position 0 plays it first; prelisten
        // ignores the order and uses the playlist index directly.
        buildShuffleOrder( startIndex );
        trackIndex = playMode == MODE_PRELISTEN ? startIndex : 0;
      }
      else
      {
        shuffleOrder = null;
        trackIndex = startIndex;
      }
    }
    // Every load drops tracks queued after earlier errors.
    clearQueue();
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final PlaylistSource getPlaylist ( )
  {
    return playlist;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * Plays the children of a list from the library screens. Each child is found in the track
   * store by its value 40; an id the store does not have is played as a prelisten track, as a page
   * does with an unknown id.
   * @param listId id of the list, returned by getTrackId while the list plays.
   */
  public final void playTrack ( ContentNode list, int startIndex, int listId, boolean prelistenAllowed )
  {
    Vector tracks = new Vector();
    for( int i = 0; i < list.childCount(); i++ )
    {
      // A child without an id of 40 stored in its value would fail at intValue.
      int id = list.getChild( i ).getIntegerValue( 40 ).intValue();
      ItemData track;
      if( (track = getTrackStore().getTrackById( id )) == null )
      {
        // The new item has kind 1, which getTrackType reports as prelisten, so a list made only of
        // unknown ids is loaded in MODE_PRELISTEN.
        track = new ItemData();
        track.id = id;
        track.setKind( 1 );
      }
      tracks.addElement( track );
    }
    // Set before load and play, so getTrackId already returns the new list id when the start
    // events fire.
    playingListId = listId;
    load( ItemList2.wrapList( tracks ), startIndex, prelistenAllowed );
    play( true );
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final int getTrackId ( )
  {
    return playingListId;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * Tells the listeners that also follow track records that a field of the track changed.
   */
  public final void notifyTrackListeners ( ContentNode track, int field )
  {
    Object[] targets = dispatcher.toArray();
    // Listeners that do not also implement ItemUpdateListener are skipped.
    for( int i = 0; i < targets.length; i++ )
      if( targets[i] instanceof ItemUpdateListener )
        ((ItemUpdateListener) targets[i]).updateRecord( track, field );
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final void advanceQueue ( boolean restart )
  {
    if( queue == null )
      return;

    // With repeat on, hasNext never runs out outside prelisten, so the queue could not be reached
    // and is dropped instead. A call with restart false also drops it.
    if( restart && !repeat )
    {
      // When idle and not stopped by the user, the next queued track plays at once; otherwise the
      // queue waits until skipNext finds no more playlist tracks.
      if( !playing && !stopRequested )
        playNextQueued( false );
      else
        queueArmed = true;
    }
    else
      clearQueue();
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @param track previously playing track
   */
  private void unloadTrack ( ItemData track )
  {
    // Only kind 0 tracks are marked played in the track store; a failure there does not stop
    // playback.
    if( track.kind == 0 )
    {
      try
      {
        getTrackStore().markPlayed( track );
      }
      catch( Exception e )
      {
        // ignored, not critical
      }
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void startTrack ( int flags, ItemData descriptor, ItemData source, long seekPosition )
  {
    MediaPlayerController player;

    player = getTransport();
    // The flags are the integer getPlayerType read from config, tested as the OPT_ bits. Example:
    // a value of 12 sets OPT_MEMORY_CACHE and OPT_PREFETCH_TO_DISK, so the track plays through a
    // copier that also prefetches to disk.
    if( (flags & OPT_DIRECT_URL) != 0 )
    {
      player.loadUrl( source.getName(), descriptor );
      // With a direct URL nothing is copied into memory, so the next track can be prefetched at
      // once.
      prepareNext();
    }
    else
    {
      boolean boxReader = (flags & OPT_MEMORY_BOX_READER) != 0;
      boolean memoryCache = (flags & OPT_MEMORY_CACHE) != 0;
      boolean diskCache = (flags & OPT_PREFETCH_TO_DISK) != 0;
      boolean loop = (flags & OPT_STORED_MEDIA_FILE) != 0;

      if( memoryCache )
        startPlayback(descriptor, source, boxReader, diskCache, loop);
      else
        player.loadStream( createSource(source), loop, descriptor);
    }

    // A zero or negative position starts from the beginning without a seek request.
    if( seekPosition > 0 )
      player.requestSeek( seekPosition );
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @param track current track
   */
  private int getPlayerType ( ItemData track )
  {
    int type = getTrackType(track);
    String key;

    // Each track type has its own config key; types 5 and any unlisted type share the local key.
    switch( type )
    {
    case 1:
      key = "player.type.prelisten";
      break;
    case 2:
      key = "player.type.oma";
      break;
    case 3:
      key = "player.type.localradea";
      break;
    case 4:
      key = "player.type.remoteradea";
      break;
    case 6:
      key = "player.type.remote";
      break;
    default:
      key = "player.type.local";
      break;
    }

    int result = -1;

    AppConfig config = AppConfig.getInstance();
    String name;
    String suffix;
    // Types 2 and 5 may be overridden per file extension, e.g. a local track named song.mp3 first
    // looks up "player.type.local.mp3". This applies only when LibraryScanner supports the name
    // and the extension is not empty.
    if( (type == 2 || type == 5) && LibraryScanner.isSupported( name = track.getName() )
        && StringUtil.isNotEmpty( suffix = FileUtils.getExtension( name ) ) )
      result = config.getInt(key + '.' + suffix, -1);
    // -1 means no extension entry, so the base key is used, and a missing base key gives 0,
    // meaning no OPT_ bits: the track is streamed through createSource.
    if( result == -1 )
      result = config.getInt(key, 0);

    return result;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final void play ( boolean showPrompt )
  {
    playTrack( showPrompt, 0L );
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @param showPrompt true to display error message prompt when track cannot be played
   */
  public final void playTrack ( boolean showPrompt, long seekPosition )
  {
    suppressPrompt = !showPrompt;

    ItemData track;
    // With no current track nothing starts, and playing and lastTrack are left as they were.
    if( (track = getCurrentTrack()) == null )
      return;

    try
    {
      // Set before the checks, so asking again for the track already started only marks it playing
      // and returns without restarting it.
      playing = true;

      if( track == lastTrack)
        return;

      int type = getTrackType(track);
      // A track that has a task in the stats store is not played here unless it is prelisten or
      // remote rad/ea. Because playing was just set, stopInternal does stop the transport and
      // fires 1202.
      if( isCached(track) && type != 1 && type != 4 )
      {
        stopInternal();
        return;
      }

      playResolved( track, seekPosition );
      lastTrack = track;
      // Fired only after a successful start, with the track as the event data.
      dispatcher.fire( 1201, Flag.ON, track, this, 17 );
    }
    catch( Exception e )
    {
      playing = false;

      // Any exception that is not an ApiException is reported as error 2.
      int errorCode = 2;
      if( e instanceof ApiException)
        errorCode = ((ApiException) e).getErrorCode();
      handleError( errorCode );
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void playResolved ( ItemData track, long seekPosition )
  {
    // A remote track with a stored local copy plays from that copy. Its type, not the remote one,
    // picks the config flags, while the original track stays the descriptor.
    ItemData resolved = resolveLinked(track);
    if( resolved == null)
      resolved = track;

    startTrack( getPlayerType( resolved ), track, resolved, seekPosition );
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @param track current track
   * @param source backing source to use for playing
   */
  private void startPlayback ( ItemData track, ItemData source, boolean boxReader, boolean diskCache, boolean loop )
  {
    ensureMemoryCache();

    MemoryCopier copier;
    // A prefetched copier is reused only when it was made for this same track; any other one is
    // closed. The field is cleared either way, since the transport now owns what is played.
    if( (copier = prefetchedSource) != null )
    {
      prefetchedSource = null;
      if( !track.equals(copier.owner))
      {
        copier.close();
        copier = null;
      }
    }
    if( copier == null)
      copier = createPrefetch(track, source, boxReader, diskCache);

    getTransport().loadSource( copier, loop );
    copier.notifyListener( this );
  }

  // -------------------------------------------------------------------------------------------------------------------
  private static int getTrackType ( ItemData track )
  {
    int type;
    if( track != null )
    {
      switch( track.kind )
      {
      case 0:
        if( track.isLink() )
          type = 3; // local rad/ea track
        else if( track.isSpecial() )
          type = 2; // OMA track
        else
          type = 5; // local track
        break;
      case 1:
        type = 1; // prelisten
        break;
      case 2:
        if( track.isLink() )
          type = 4; // remote rad/ea track
        else
          type = 6; // remote track
        break;
      // Unknown kinds and a null track are treated as plain local tracks.
      default:
        type = 5;
      }
    }
    else
      type = 5;
    return type;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private boolean isCached ( ItemData track )
  {
    // A track without an id, marked -1, never counts as cached.
    if( track.id != -1  && getStats().findTaskByKey( track.id ) != null)
      return true;
    return false;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void ensureMemoryCache ( )
  {
    if( memoryCache == null )
    {
      memoryCache = new MemoryPool();

      // A missing or non-positive config value falls back to 2000000.
      int size = AppConfig.getInstance().getInt("playermemory.max.size", -1);
      if( size <= 0 )
       size = 2000000;
      memoryCache.allocate( size, 85 );
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * Returns current track to be played, that is item in the selected playlist at the current index.
   */
  public final ItemData getCurrentTrack ( )
  {
    int index;

    if( (index = getCurrentIndex()) >= 0)
      return playlist.getTrack( index );
    return null;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final int getCurrentIndex ( )
  {
    if( trackCount == 0)
      return -1;
    // Outside prelisten with shuffle on, the shuffle position is turned into a playlist index. An
    // empty playlist gives -1, which makes getCurrentTrack return null.
    return playMode != MODE_PRELISTEN && shuffle ? shuffleOrder[trackIndex] : trackIndex;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @return previous index
   */
  private int getPreviousIndex ( )
  {
    int index = trackIndex - 1;

    // Example: with 5 tracks at position 0, repeat without shuffle wraps to 4. Shuffle, no repeat
    // or prelisten stays at 0.
    if( index < 0)
    {
      if( playMode != MODE_PRELISTEN )
      {
        if( repeat && !shuffle)
          index = trackCount - 1;
        else
          index = 0;
      }
      else
        index = 0;
    }

    return index;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final boolean hasNext ( )
  {
    if( trackCount > 0)
    {
      // At the last position, only repeat outside prelisten allows a next track; e.g. with 3
      // tracks at index 2, the result equals repeat.
      if( trackIndex + 1 >= trackCount)
      {
        if( playMode == MODE_PRELISTEN)
          return false;
        return repeat;
      }
      return true;
    }
    return false;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @return next index
   */
  private int getNextIndex ( boolean reshuffle )
  {
    int index = trackIndex + 1;

    if( index >= trackCount)
    {
      // At the end, repeat wraps to 0, and with reshuffle checkRepeat draws a new order. Without
      // repeat, index-- puts the position back on the last track. prepareNext passes false, so
      // peeking never changes the order.
      if( repeat )
      {
        index = 0;
        if( reshuffle )
          checkRepeat();
      }
      else
        index--;
    }

    return index;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final boolean skipNext ( boolean autoPlayAllowed )
  {
    // Once the queue is active, it is used instead of the playlist until it is cleared.
    if( queueActive )
      return playNextQueued( autoPlayAllowed );

    boolean found = seekNextPlayable();
    if( found )
      play( autoPlayAllowed );
    else if( queueArmed )
    {
      // The recursive call sees queueActive and goes straight to playNextQueued.
      queueActive = true;
      found = skipNext( autoPlayAllowed );
    }
    else
    {
      // Running off the end is not a user stop, so advanceQueue may still start queued tracks
      // right away.
      stopRequested = false;
      stopInternal();
    }

    return found;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * Finds next playable track (if any).
   * @return true if playable track was found.
   */
  private boolean seekNextPlayable ( )
  {
    int i;
    boolean found;

    if( trackCount > 0)
    {
      i = 0;
      // Read-only tracks are passed over, but the loop runs at most trackCount steps, so a list of
      // read-only tracks cannot spin forever.
      do
      {
        found = hasNext();
        if( found )
          trackIndex = getNextIndex( true );
        else
          break;

        if( ++i >= trackCount )
          break;
      } while( getCurrentTrack().isReadOnly() );
    }
    else
      found = false;

    return found;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private boolean playNextQueued ( boolean autoPlayAllowed )
  {
    // The position moves forward before the bounds check, so every call uses up one queue element.
    int i = queuePosition + 1;
    queuePosition = i;

    if( i < queue.size() )
    {
      ItemData track = (ItemData) queue.elementAt( i );
      trackIndex = playlist.indexOf( track );
      // Under shuffle, the playlist index is searched for in shuffleOrder and turned back into a
      // shuffle position, since trackIndex holds positions then.
      if( playMode != MODE_PRELISTEN && shuffle && shuffleOrder != null )
        for( int j = 0; j < trackCount; j++ )
          if( shuffleOrder[j] == trackIndex )
          {
            trackIndex = j;
            break;
          }

      play( autoPlayAllowed );
      return true;
    }
    // After the last queued track, the queue is dropped and playback stops as at the end of a
    // list.
    clearQueue();
    stopRequested = false;
    stopInternal();
    return false;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final boolean isPlaying ( )
  {
    return playing;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * Stops current track playback on request.
   */
  public final void stopPlayback ( )
  {
    // Marks this as a user stop, so advanceQueue arms the queue instead of playing from it.
    stopRequested = true;
    stopInternal();
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void stopInternal ( )
  {
    // Stopping while not playing does nothing, so event 1202 fires once per stop.
    if( !playing)
      return;

    playing = false;
    getTransport().stop( );

    if( trackCount > 0)
      dispatcher.fire( 1202, Flag.ON, getCurrentTrack(), this, 17 );
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final boolean hasPrevious ( )
  {
    if( trackCount > 0)
    {
      if( trackIndex <= 0)
      {
        if( playMode == MODE_PRELISTEN)
          return false;
        if( repeat && !shuffle )
          return true;
        return false;
      }
      return true;
    }
    return false;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final boolean skipPrevious ( boolean autoplay )
  {
    boolean found = false;
    // Unlike skipNext, failing to find a track leaves playback as it is.
    if( trackCount > 0)
      found = seekPreviousPlayable();
    if( found )
      play( autoplay );
    return found;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * Finds previous playable track (if any).
   * @return true if playable track was found.
   */
  private boolean seekPreviousPlayable ( )
  {
    int i = 0;
    boolean found;
    do
    {
      found = hasPrevious();
      if( found )
        trackIndex = getPreviousIndex();
      else
        break;
      i++;
    } while( i < trackCount && getCurrentTrack().isReadOnly() );
    return found;
  }


  // -------------------------------------------------------------------------------------------------------------------
  private void checkRepeat ( )
  {
    // Only the repeat branch of getNextIndex calls this. Under shuffle, a new order is drawn
    // starting from a random playlist index.
    if( !repeat )
      throw new IllegalStateException();
    if( shuffle )
      buildShuffleOrder( randomIndex() );
  }


  // -------------------------------------------------------------------------------------------------------------------
  /** "3/12" for the third of twelve tracks; null while there is no current track. */
  public final String getPositionText ( )
  {
    // Counts from the playlist index, so under shuffle it shows the track's place in the playlist,
    // not in the play order.
    int count = getCurrentIndex() + 1;
    int total = getTrackCount();
    if( count <= 0 || total <= 0 )
      return null;
    return String.valueOf( count ) + "/" + String.valueOf( total );
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final int getTrackCount ( )
  {
    return trackCount;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void handleError ( int errorCode )
  {
    // Code 11 calls play(true) for the current position and returns before lastTrack is cleared or
    // anything is reported.
    if( errorCode == 11 )
    {
      play( true );
      return;
    }

    // Cleared so that the same track can be started again; playTrack skips a track equal to
    // lastTrack.
    lastTrack = null;

    ErrorCodeException errorEvent = null;
    boolean handled = false;
    // With no current track, type stays 5, so isLinked ends up true.
    int type = 5;
    int itemId = -1;
    boolean isSpecial = false;
    boolean isPlainFile = false;
    boolean isLinked = false;

    ItemData currentTrack = getCurrentTrack();
    if( currentTrack != null)
    {
      isSpecial = currentTrack.isSpecial();
      boolean isSystem = currentTrack.isSystem();
      itemId = currentTrack.id;
      isPlainFile = isSpecial || isSystem || currentTrack.isPlainFile();
      type = getTrackType( currentTrack );
    }
    if( type == 5 || type == 2 || type == 3)
      isLinked = true;

    // Without prompts, playback silently moves on; code 4 also queues the failed track through
    // enqueue.
    if( suppressPrompt )
    {
      skipNext( false );

      if( errorCode == 4 )
        enqueue( currentTrack );
      return;
    }

    // Playback stops before the error is shown.
    stopInternal();

    switch( errorCode )
    {
    case 1:
      // Special, system or plain-file tracks get 29990 and all others 29900.
      if( isPlainFile )
        errorEvent = new ErrorEvent( 29990, currentTrack);
      else
        errorEvent = new ErrorEvent( 29900, currentTrack);
      break;
    case 2:
      AppConfig config = AppConfig.getInstance();
      boolean rightsSupport = config.getBoolean("drm.support.dcf", false);
      boolean odfSupport = config.getBoolean("drm.support.odf", false);
      // A hidden track without dcf support, or a directory track without odf support, goes to the
      // handler's openItem when a native player is enabled and the track has a positive id; that
      // marks the error handled and leaves no event.
      if( currentTrack.isHidden() && !rightsSupport || currentTrack.isDirectory() && !odfSupport )
      {
        if ((listener != null) && isNativePlayerEnabled(config) && itemId > 0)
        {
          listener.openItem( currentTrack );
          handled = true;
          break;
        }
        errorEvent = new ErrorEvent(29992, "Cannot play DRM track in Java", currentTrack);
      }
      if( errorEvent == null)
        errorEvent = new ErrorEvent( 29999, currentTrack );
      break;
    case 3:
      // A special track gets no event here and is passed to openDetail further down when a handler
      // is set.
      if( !isSpecial )
        errorEvent = new ErrorEvent( 29999, currentTrack);
      break;
    case 4:
      // Code 4 is never reported: the next track plays and the failed one is queued.
      skipNext( false );
      enqueue( currentTrack );
      return;
    case 5:
    case 6:
    case 9:
      if( isLinked )
      {
        try
        {
          // For the local types counted by isLinked, the track is also removed from the store, and
          // a failure doing so is ignored.
          getTrackStore().deleteTrack( currentTrack, true);
        }
        catch( Exception e )
        {
          // ignored
        }
        errorEvent = new ErrorEvent( 29990, "RAD/EA sequence, version or format error ("+errorCode+")", currentTrack);
      }
      else
        errorEvent = new ErrorEvent( 29999, "RAD format error ("+errorCode+")", currentTrack );
      break;
    case 7:
    // createSource throws code 7 when a type 3 track's source file is missing and 8 when its
    // stored file is missing.
    case 8:
      if( isLinked )
        errorEvent = new ErrorEvent( 29990, "RAD/EA missing", currentTrack);
      else
        errorEvent = new ErrorEvent( 29999, "RAD/EA missing", currentTrack);
      break;
    case 10:
      if( isLinked )
      {
        String path = FileUtils.fileName( currentTrack.getName() );
        // The stored file path is built the same way createSource builds destPath for type 3
        // tracks, so that file is deleted before the error is reported.
        String eaPath = StorageLocator.getEaRoot() + ByteCodec.buildStoreName(FileUtils.fileName( path ));
        try
        {
          FileUtil.deleteAndGetSize( eaPath );
        }
        catch( Exception e )
        {
          // ignored
        }
        errorEvent = new ErrorEvent( 29990, "EA format error", currentTrack);
      }
      else
        errorEvent = new ErrorEvent( 29999, "EA format error", currentTrack);
      break;
    default:
      errorEvent = new ErrorEvent( 29999, "Unknown player error", currentTrack);
      break;
    }

    if( !handled && listener != null )
    {
      if( errorEvent != null )
      {
        // Only this branch attaches the numeric code as details; the error listener below gets the
        // event without them.
        errorEvent.details = new String[] { Integer.toString( errorCode ) };
        listener.onError( errorEvent );
      }
      else if( isSpecial )
        listener.openDetail( currentTrack );
    }
    else if( !handled && errorListener != null && errorEvent != null )
    {
      // Reported on the canvas's UI thread when its view listener is set.
      final BrowserCanvas canvas = errorListener;
      final ErrorCodeException error = errorEvent;
      Runnable report = new Runnable() {
        public final void run() { canvas.handleException( error ); }
      };
      if( viewListener != null )
        viewListener.runOnUiThread( report );
      else
        report.run();
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  private static boolean isNativePlayerEnabled ( AppConfig config )
  {
    // Either config flag alone is enough.
    return config.getBoolean( "platform.request.native.player", false ) || config.getBoolean( "content.handler.native.player", false );
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final int getStoreMode ( )
  {
    AppConfig config = AppConfig.getInstance();
    // 0 when store mode is off; otherwise 1 with a native player enabled and 2 without.
    if( !config.getBoolean( "mode.store", false) )
      return 0;
    return isNativePlayerEnabled( config ) ? 1 : 2;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @return true if the first of the specified tracks is a prelisten track.
   */
  private boolean isPrelisten ( Vector tracks )
  {
    ItemData track;
    // An empty list is never prelisten.
    if( tracks.size() > 0 && getTrackType((track = (ItemData) tracks.elementAt( 0 )) ) == 1)
      return true;
    return false;
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @return array index of the track if playlist contained only 1 element (track) and this track already exists in the curr playlist,
   * otherwise return -1.
   */
  private int findIndexOf ( Vector tracks )
  {
    int i = -1;
    if( tracks.size() == 1 && trackCount > 0)
    {
      ItemData track = (ItemData) tracks.elementAt( 0 );
      int trackId = track.id;
      // Matches by id, and the first match wins. Example: a single track with id 7 in a playlist
      // whose index 3 holds id 7 gives 3.
      for( int j = 0; j < trackCount; j++)
      {
        int id_ = playlist.getTrack( j ).id;
        if( id_ == trackId)
        {
          i = j;
          break;
        }
      }
    }
    return i;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final void onEvent ( final int type, final Flag status, Object data, Object source )
  {
    switch( type )
    {
    // 601 marks the current track played and clears lastTrack, so the next play call starts it
    // again.
    case 601:
      unloadTrack( getCurrentTrack() );
      lastTrack = null;
      break;
    case 604:
      // Moves on without prompts, so a failure on the next track skips silently.
      skipNext( false );
      break;
    case 1001:
      prepareNext( );
      break;
    case 605:
      // The track comes from the transport's request tag, and data must be a Long; for 613 below
      // it must be an Integer error code.
      recordUsage( (ItemData) transport.getRequestTag(), ((Long) data).longValue());
      break;
    case 613:
      handleError( ((Integer) data).intValue());
      break;
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void recordUsage ( ItemData track, long duration )
  {
    if( track == null )
      return;
    int secs;
    // Only linked tracks are recorded, and the duration is divided by 1,000,000 into whole units.
    // Example: 2,500,000 gives 2, and anything under 1,000,000 records nothing.
    if( track.isLink() && (secs = (int) (duration / 1000000L)) > 0)
    {
      int trackId = track.id;
      int parentId = track.parentId;
      LicenseStore recorder;
      (recorder = getUsageRecorder()).recordUsage( trackId, parentId, secs );
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final int getPlaybackMode ( )
  {
    return playMode;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final boolean isRepeat ( )
  {
    return repeat;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final void setRepeat ( boolean value )
  {
    boolean changed;
    // Event 1205 fires only when the value actually changes.
    if( (changed = value != repeat) )
    {
      repeat = value;
      dispatcher.fire( 1205, Flag.ON, null, this, 17 );
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final boolean isShuffle ( )
  {
    return shuffle;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public final void setShuffle ( boolean value )
  {
    if( value == shuffle)
      return;

    shuffle = value;

    // 1204 fires before the order is rebuilt; 1203 follows with the current track only when
    // shuffle is switched on.
    dispatcher.fire( 1204, Flag.ON, null, this, 17 );

    if( shuffle )
    {
      // While shuffle was off, trackIndex held a playlist index, so the current track becomes
      // shuffle position 0 and playback continues from it.
      buildShuffleOrder( trackIndex );
      if( playMode != MODE_PRELISTEN )
        trackIndex = 0;
      dispatcher.fire( 1203, Flag.ON, getCurrentTrack(), this, 17 );
    }
    else
    {
      if( playMode != MODE_PRELISTEN && shuffleOrder != null)
        trackIndex = shuffleOrder[trackIndex];
      shuffleOrder = null;
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void buildShuffleOrder ( int startPos )
  {
    if( trackCount > 0)
    {
      shuffleOrder = new int[trackCount];

      for( int i = 0; i < trackCount; i++)
        shuffleOrder[i] = -1;

      shuffleOrder[0] = startPos;

      for( int i = 0; i < trackCount; i++)
      {
        // The start index is already in slot 0, so it is not placed a second time.
        if( !(i != shuffleOrder[0]) )
          continue;
        int index = randomIndex();
        boolean firstPass = true;
        // probe forward for a free slot, wrapping once to position 1
        while( shuffleOrder[index] != -1)
        {
          // Example with 3 tracks and start 1: order[0] = 1; for i = 0, slot 0 is drawn, is taken,
          // and the probe moves to slot 1; for i = 2, slot 2 is drawn and is free, giving [1, 0,
          // 2].
          index++;
          if( index >= trackCount)
          {
            if( !firstPass )
              break;
            // The wrap goes back to 1, not 0, because slot 0 always holds the start track.
            index = 1;
            firstPass = false;
          }
        }
        shuffleOrder[index] = i;
      }
    }
    else
      shuffleOrder = null;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void prepareNext ( )
  {
    if( hasNext() )
    {
      // Peeks without reshuffling and reads the track at that index from the playlist; nothing is
      // prefetched unless its config value has the memory cache bit.
      int index = getNextIndex( false);
      ItemData track = playlist.getTrack( index );
      int options = getPlayerType( track );

      if( (options & OPT_MEMORY_CACHE) == 0)
        return;

      ensureMemoryCache();

      MemoryCopier copier;
      if( (copier = prefetchedSource) != null )
      {
        // A copier already made for this track is kept; any other is closed and replaced.
        if( track.equals(copier.owner))
          return;
        copier.close();
      }

      ItemData item = resolveLinked( track );
      if( item == null)
        item = track;
      prefetchedSource = createPrefetch( track,
                                         item,
                                         (options & OPT_MEMORY_BOX_READER) != 0,
                                         (options & OPT_PREFETCH_TO_DISK) != 0 );
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @return random index in range 0..trackCount-1
   */
  private int randomIndex ( )
  {
    if( random == null )
      random = new Random();
    // nextInt already gives 0 to trackCount - 1, so the modulo leaves it unchanged; trackCount
    // must be positive or nextInt throws.
    return (random.nextInt( trackCount ) % trackCount);
  }

  // -------------------------------------------------------------------------------------------------------------------
  /** Creates data source to be played. */
  private ProgressiveStream createSource ( ItemData descriptor )
  {
    ProgressiveStream stream;
    if( descriptor.isLink() )
    {
      String sourcePath;
      String destPath;

      int type = getTrackType( descriptor );
      sourcePath = null;
      destPath = null;

      // A local rad/ea track needs both its source file and its stored file under the EA root.
      // Each missing file throws its own code, which handleError reports.
      if( type == 3 )
      {
        sourcePath = descriptor.getName();
        destPath = StorageLocator.getEaRoot() + ByteCodec.buildStoreName( FileUtils.fileName( sourcePath ) );
        boolean sourceExists = FileUtil.exists( sourcePath );
        boolean destExists = FileUtil.exists( destPath );
        if( !sourceExists )
          throw new ErrorEvent( 7, descriptor);
        if( !destExists )
          throw new ErrorEvent( 8, descriptor);
      }

      // For remote rad/ea tracks, both paths come from the parent and track ids.
      if( type == 4 && sourcePath == null)
      {
        int parentId = descriptor.parentId;
        int id = descriptor.id;
        sourcePath = PathUtil.getSourcePath( parentId, id );
        destPath = PathUtil.getDestPath( parentId, id );
      }

      // Any other link type leaves both paths null and ends here, as does an empty path.
      if( !StringUtil.isNotEmpty(sourcePath) || !StringUtil.isNotEmpty(destPath))
        throw new ErrorEvent( 29999, "", descriptor);

      stream = new AudioStreamDecoder( destPath, sourcePath );
    }
    else
    {
      String name;
      // A track without a name cannot be streamed.
      if( !StringUtil.isNotEmpty( name = descriptor.getName() ) )
        throw new ErrorEvent( 29999, "", descriptor);
      stream = new AudioStream( name );
    }
    return stream;
  }


  // -------------------------------------------------------------------------------------------------------------------
  /**
   * @return stored local copy of a remote track if there is one, the track itself for other remote tracks,
   * null for tracks that are not remote
   */
  private ItemData resolveLinked ( ItemData descriptor )
  {
    if( descriptor.kind != 2)
      return null;
    int id = descriptor.id;
    if( id != -1)
    {
      ItemData track;
      if( (track = getTrackStore().getTrackById( id )) != null)
      {
        int type = getTrackType( track );
        // Only a stored copy of type 3 or 5 replaces the remote track. An unknown id, an id of -1
        // or any other stored type gives back the descriptor itself.
        if( type == 3 || type == 5)
          return track;
        return descriptor;
      }
    }
    return descriptor;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private MemoryCopier createPrefetch ( ItemData track, ItemData source, boolean boxReader, boolean diskCache )
  {
    MemoryCopier copier;
    // The box reader flag picks the copier class. createSource may throw before any copier exists,
    // and startSource begins filling the copier at once.
    if( boxReader )
      copier = new MediaBoxReader( track, createSource( source ), memoryCache, diskCache );
    else
      copier = new DownloadTask2( track, createSource( source ), memoryCache, diskCache );
    copier.startSource( );
    return copier;
  }


  // -------------------------------------------------------------------------------------------------------------------
  private void clearQueue ( )
  {
    queue = null;
    // Resets all queue state, so skipNext and advanceQueue go back to playlist behaviour.
    queueActive = queueArmed = false;
    queuePosition = -1;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void enqueue ( ItemData track )
  {
    // Without a handler no queue is kept, so code 4 failures only skip.
    if( listener == null)
      return;

    boolean created = false;
    if( queue == null)
    {
      queue = new Vector();
      created = true;
    }

    // The same track is queued once, however often it fails.
    if( !queue.contains( track ))
      queue.addElement( track );

    // Only the track that creates the queue is passed to the handler's playItem. Later tracks are
    // just appended, and a failure of that call drops the whole queue.
    if( created )
    {
      try
      {
        listener.playItem( track );
      }
      catch( Exception e )
      {
        clearQueue();
      }
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
}
