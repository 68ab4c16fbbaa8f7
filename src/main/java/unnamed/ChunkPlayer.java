/*
 * Plays a media stream as a series of chunks, each through its own underlying MMAPI player, while
 * presenting one continuous Player and VolumeControl to the outside. realize() opens the first
 * chunk's stream and prefetch() builds the first player from it. Each END_OF_MEDIA from the
 * current player releases it, moves chunkBase forward by that chunk's length and starts the next
 * chunk. A timer fetches the next chunk shortly before the current one ends. The instance monitor
 * guards state, playerLock guards the current player, stream and length, and nextLock guards the
 * fetching flag. The object listens to its own child players and passes selected events on to its
 * registered listeners.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;

/**
 * MMAPI {@link Player} facade that plays a media stream chunk after chunk.
 * Chunks are taken from {@code chunks}; each chunk gets its own underlying
 * {@link Player}, and events are passed on to all registered
 * {@link PlayerListener}s via {@link #notifyListeners(String,Object)}.
 * 
 * <p>
 * Looping is not supported, and the media time can only be moved forward.
 * 
 * @see Manager
 */
public final class ChunkPlayer implements Player, VolumeControl, PlayerListener {
  /**
   * When true, each chunk stream is wrapped in a connected InputStreamDataSource; otherwise the
   * raw stream is handed to Manager with a resolved content type.
   */
  private final boolean useDataSource;
  private final ListenerList listeners = new ListenerList();
  /**
   * State in which fetchNextChunk pre-creates the next chunk's player; a negative value means only
   * the stream is fetched ahead and the player is built when the chunk is needed. It also picks
   * the 3000 or 5000 ms lead in scheduleTimer.
   */
  private final int prepMode;
  /**
   * True only when the configured value equals Player.STARTED; setMediaTime then starts a freshly
   * built chunk player before seeking it, and stops it again if the facade was not playing.
   */
  private final boolean setMediaTime2Mode;
  public int state = Player.UNREALIZED;
  /**
   * stop() releases a permit before stopping the child player, so playerUpdate can consume it and
   * ignore the STOPPED event that results.
   */
  private final Semaphore stopGuard = new Semaphore();
  private MediaBoxReader chunks = null;
  /**
   * Absolute media time at which the current chunk begins; releaseCurrent adds currentChunkLength
   * to it each time a chunk is dropped.
   */
  private long chunkBase = 0;
  /**
   * Guards currentPlayer, currentStream and currentChunkLength together, so readers such as
   * getMediaTime see a consistent triple.
   */
  private final Object playerLock = new Object();
  private Player currentPlayer = null;
  private InputStream currentStream = null;
  private long currentChunkLength = 0;
  /**
   * Set once no further chunk stream can be built; start() then refuses to run again.
   */
  private boolean ended = false;
  private TimerTask timerTask = null;
  private Timer timer = null;
  private final Object nextLock = new Object();
  /**
   * True from the moment a next chunk is fetched until it is consumed, so the timer and
   * setMediaTime do not fetch the same chunk twice.
   */
  private boolean fetching = false;
  private InputStream nextStream = null;
  private Player nextPlayer = null;
  /**
   * -1 means no level has been set; otherwise it holds 0..100 and is applied to every newly
   * created chunk player.
   */
  public int level = -1;
  /**
   * Absolute position recorded by stop(), by a child's own STOPPED event, or by a seek while not
   * playing; start() schedules the fetch timer from it.
   */
  private long lastMediaTime = 0;
  private long readTimeout;

  public ChunkPlayer(MediaBoxReader chunks, boolean useDataSource) {
    this.chunks = chunks;

    AppConfig config = AppConfig.getInstance();
    prepMode = config.getInt("player.chunker.preparation.mode", -1);
    setMediaTime2Mode = config.getInt("player.setmediatime2",
        -1) == Player.STARTED;
    
    // Value passed to chunks.streamAt in realize(); file URLs get the larger of the two.
    readTimeout = chunks.getUrl().startsWith("file") ? 300000000L : 31000000L;
    this.useDataSource = useDataSource;
  }

  public final void addPlayerListener(PlayerListener l) {
    listeners.add(l);
  }

  public final void removePlayerListener(PlayerListener l) {
    listeners.remove(l);
  }

  // =============================================== Player methods

  private void shutdown(Object event) {
    // Only the first call gets past this check, so shutdown runs once, even when both close() and
    // an error path reach it.
    synchronized (this) {
      if (state == Player.CLOSED) {
        return;
      }
      state = Player.CLOSED;
      releaseCurrent();
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      timerTask = null;
      // Wakes any thread waiting on this monitor now that the state is CLOSED.
      notifyAll();
    }
    // clean things up first, let the outside world know afterwards
    closePlayer(nextPlayer);
    nextPlayer = null;
    FileUtil.closeInput(nextStream);
    nextStream = null;
    if (chunks != null) {
      chunks.close();
      chunks = null;
    }
    // let the outside world know about what just happened
    notifyListeners(event == null ? "closed" : "error", event);
    // free references when things have settled
    listeners.clear();
  }

  public final void close() {
    shutdown(null);
  }

  public final synchronized void deallocate() {
    checkNotClosed();
    // PREFETCHED drops back to REALIZED; every other open state becomes UNREALIZED.
    state = state == Player.PREFETCHED ? Player.REALIZED : Player.UNREALIZED;
  }

  public final synchronized String getContentType() {
    checkNotClosed();
    checkStarted();
    return chunks.getContentType();
  }

  public final synchronized long getDuration() {
    checkNotClosed();
    // TIME_UNKNOWN until realized, or once shutdown has cleared chunks.
    return state == Player.UNREALIZED || chunks == null ? Player.TIME_UNKNOWN
        : chunks.duration;
  }

  /**
   * Combines the child's local time with chunkBase. For example, chunkBase 10000000, chunk length
   * 4000000 and a child reporting 4200000 are clamped to 4000000, giving 14000000, which is then
   * capped at a positive duration. If the child throws, the result falls back to chunkBase.
   */
  public final long getMediaTime() {
    synchronized (this) {
      checkNotClosed();
    }
    Player cp;
    long chunkLength;
    long chunkStart;
    synchronized (playerLock) {
      cp = currentPlayer;
      chunkLength = currentChunkLength;
      chunkStart = chunkBase;
    }
    long half = 0;
    try {
      if (cp != null) {
        half = cp.getMediaTime();
      }
      if (half > chunkLength) {
        half = chunkLength;
      }
    } catch (Exception ignore) {
    }
    half += chunkStart;
    long duration = chunks.duration;
    if (duration > 0 && half > duration) {
      half = duration;
    }
    return half;
  }

  public final long[] getChunkBounds() {
    long duration = chunks.duration;
    if (duration > 0) {
      // The end bound is the reader's progress, not the end of the current chunk.
      long chunkStart = chunkBase;
      long chunkEnd = chunks.getProgress();
      return new long[] { chunkStart, chunkEnd };
    }
    return new long[] { 0, 0 };
  }

  public final synchronized int getState() {
    return state;
  }

  public final synchronized TimeBase getTimeBase() {
    checkNotClosed();
    checkStarted();
    return Manager.getSystemTimeBase();
  }

  /**
   * Does nothing unless the player is exactly REALIZED, so start() and stop() can call it every
   * time without rebuilding the first chunk.
   */
  public final void prefetch() throws MediaException {
    realize();
    synchronized (this) {
      if (state != REALIZED) {
        return;
      }
    }
    // Builds from the stream realize() left in nextStream; this local shadows the nextPlayer
    // field.
    Player nextPlayer = createPlayerForState(Player.PREFETCHED);
    if (nextPlayer == null) {
      final String msg = "ChunkPlayer.prefetch(): Cannot create next Player";
      shutdown(msg);
      throw new MediaException(msg);
    }
    synchronized (playerLock) {
      currentPlayer = nextPlayer;
      currentStream = this.nextStream;
      nextStream = null;
      // frameDelay is read before advance(), so it is the length of the chunk just built.
      currentChunkLength = chunks.frameDelay;
    }
    chunks.advance();
    synchronized (this) {
      state = PREFETCHED;
    }
  }

  /**
   * Runtime and media exceptions pass through unchanged, any other exception becomes a generic
   * MediaException, and null is a no-op.
   */
  private static void rethrow(Exception e) throws MediaException {
    if (e == null) {
      return;
    } else if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    } else if (e instanceof MediaException) {
      throw (MediaException) e;
    }
    throw new MediaException("ISOChunker failed");
  }

  /**
   * Does nothing unless UNREALIZED. An interrupt becomes a MediaException and leaves the player
   * open; any other failure closes the player before rethrowing.
   */
  public final void realize() throws MediaException {
    synchronized (this) {
      checkNotClosed();
      if (state != UNREALIZED) {
        return;
      }
    }
    try {
      nextStream = chunks.streamAt(readTimeout);
    } catch (InterruptedException itx) {
      throw new MediaException();
    } catch (Exception e) {
      shutdown(e);
      rethrow(e);
    }
    synchronized (this) {
      state = REALIZED;
    }
  }

  public final synchronized void setLoopCount(int count) {
    // Counts of -1 or above 1 pass this check but still fail below, because only 1 is accepted.
    if (count == 0 || count < -1) {
      throw new IllegalArgumentException("invalid loop count");
    } else if (state == Player.STARTED) {
      throw new IllegalStateException("player is started");
    }
    if (count != 1) {
      throw new RuntimeException("setLoopCount() not implemented");
    }
    checkNotClosed();
  }

  /**
   * Seeks forward only. Example with chunkBase 0, chunk length 10000000, a pending next chunk of
   * length 10000000 and now 25000000: releaseCurrent moves chunkBase to 10000000, the pending
   * chunk ends at 20000000 and is discarded, so chunkBase becomes 20000000. The loop then opens a
   * chunk ending at 30000000, builds its player and seeks it to local time 5000000.
   */
  public final long setMediaTime(long now) throws MediaException {
    int initialState;
    synchronized (this) {
      checkNotClosed();
      checkStarted();
      initialState = state;
      // Cancelled under the monitor so no timed prefetch runs while chunks are being swapped.
      cancelTimer();
    }
    // constraint position within known bounds
    long newBase;
    if (now < 0) {
      newBase = 0;
    } else if (now > chunks.duration) {
      newBase = chunks.duration;
    } else {
      newBase = now;
    }
    // Earlier chunks have already been released, so there is nothing to seek back into.
    if (newBase < chunkBase) {
      throw new MediaException("setMediaTime(): chunk already gone");
    }
    boolean newChunk = false;
    // Strictly greater: a target equal to the chunk's end stays in the current chunk.
    if (newBase > chunkBase + currentChunkLength) {
      // => nextPlayer needed
      newChunk = true;
      // => release current chunk
      releaseCurrent();
      notifyListeners("nextChunk", new Long(chunkBase));
      // => fetch or contemplate the next player
      boolean alreadyFetching;
      synchronized (nextLock) {
        alreadyFetching = fetching;
        fetching = true;
      }
      // A chunk was already fetched ahead, by the timer or on END_OF_MEDIA; either use it or
      // discard it.
      if (alreadyFetching) {

        long nextChunkLength = chunks.frameDelay;
        long nextChunkEnd = chunkBase + nextChunkLength;
        // The pending chunk ends before the target, so it is closed unused and chunkBase skips
        // past it.
        if (nextChunkEnd < newBase) {
          // release next chunk if not going to be used
          if (nextPlayer != null) {
            closePlayer(nextPlayer);
            nextPlayer = null;
          }
          if (nextStream != null) {
            FileUtil.closeInput(nextStream);
            nextStream = null;
          }
          chunkBase = nextChunkEnd;
          notifyListeners("nextChunk", new Long(chunkBase));
          
        } else if (prepMode >= 0) {
          // => apply new chunk if possible
          synchronized (playerLock) {
            currentPlayer = nextPlayer;
            currentStream = nextStream;
            currentChunkLength = nextChunkLength;
            nextPlayer = null;
            nextStream = null;
          }
          // currentPlayer stays null when no player was pre-created, which leaves the loop below
          // to fetch one; prefetch() lifts a pre-created player from prepMode to PREFETCHED.
          if (currentPlayer != null) {
            currentPlayer.prefetch();
          }
        } else {
          // => prepare new player if necessary
      Player p = createPlayerForState(Player.PREFETCHED);
          // => let the new player play
          synchronized (playerLock) {
            currentPlayer = p;
            currentStream = nextStream;
            currentChunkLength = nextChunkLength;
            nextStream = null;
          }
        } // -> just in time player now playing
        chunks.advance();
        // chunkBase and available chunks may have advanced
      }
    }
    // need a new chunk (may have been discarded)
    while (currentPlayer == null) {
      // get next chunk, no matter how long it may take
      try {
        nextStream = chunks.streamAt(newBase + 20000000L);
      } catch (InterruptedException itx) {
        throw new MediaException();
      } catch (Exception e) {
        rethrow(e);
      }
      long nextChunkLength = chunks.frameDelay;
      long nextChunkEnd = chunkBase + nextChunkLength;
      // The chunk ends before the target, so only chunkBase moves forward and the stream is
      // closed.
      if (nextChunkEnd < newBase) { // targeting at latest chunk
        // or next if unfortunate with chunk change timing
        chunkBase = nextChunkEnd;
        FileUtil.closeInput(nextStream);
        nextStream = null;
        notifyListeners("nextChunk", new Long(chunkBase));
      } else {
        // prepare the correct chunk
        Player p = createPlayerForState(Player.PREFETCHED);
        synchronized (playerLock) {
          currentPlayer = p;
          currentChunkLength = nextChunkLength;
          currentStream = nextStream;
        }
        nextStream = null;
      }
      chunks.advance();
    }
    // Cleared only after a current player exists, so timer fetches can resume.
    synchronized (nextLock) {
      fetching = false;
    }
    if (newChunk && setMediaTime2Mode) {
      currentPlayer.start();
    }
    // translate time code for the player
    long localNow = newBase - chunkBase;
    // might overshoot due to chunk timing inaccuracies in the producing code
    long localMediaTime = currentPlayer.setMediaTime(localNow);
    if (localMediaTime > currentChunkLength) {
      localMediaTime = currentChunkLength;
    }
    long result = chunkBase + localMediaTime;
    if (initialState == Player.STARTED) {
      // -> new chunk may be ready
      if (newChunk && !setMediaTime2Mode) {
        currentPlayer.start(); // otherwise handled above
      }
    } else {
      // Lets a later start() schedule the fetch timer from the seek position.
      lastMediaTime = newBase;
      if (newChunk && setMediaTime2Mode) {
        currentPlayer.stop();
      }
    }
    // Re-armed from the new local position, since it was cancelled at the start of the seek.
    scheduleTimer(localMediaTime);
    return result;
  }

  public final void setTimeBase(TimeBase master) throws MediaException {
    throw new MediaException("unable to set the timebase");
  }

  /**
   * Goes through prefetch() first, so starting an unrealized player builds its first chunk.
   */
  public final void start() throws MediaException {
    prefetch();
    synchronized (this) {
      if (state == PREFETCHED && ended) {
        throw new MediaException("Restarting ChunkPlayer is not supported");
      } else if (state == Player.STARTED) {
        return;
      }
    }
    Player cp;
    synchronized (playerLock) {
      cp = currentPlayer;
    }
    cp.start();
    synchronized (this) {
      state = Player.STARTED;
      // lastMediaTime minus chunkBase is the position within the current chunk.
      scheduleTimer(lastMediaTime - chunkBase);
    }
    notifyListeners("started", new Long(lastMediaTime));
  }

  /**
   * Also calls prefetch() first, so stopping an unrealized player only prepares it; a player that
   * is already PREFETCHED returns without notifying.
   */
  public final void stop() throws MediaException {
    prefetch();
    synchronized (this) {
      if (state == PREFETCHED) {
        return;
      }
      try {
        cancelTimer();
        // The permit must exist before the child stops, because the child's STOPPED callback
        // checks for it.
        stopGuard.release();
        currentPlayer.stop();
        lastMediaTime = chunkBase + currentPlayer.getMediaTime();
        state = PREFETCHED;
      } catch (Exception e) {
        // Any failure here, including from the child player, is reported as a MediaException.
        throw new MediaException("stop() failed");
      }
    }
    notifyListeners("stopped", new Long(lastMediaTime));
  }

  public final Control getControl(String controlName) {
    if (controlName == null) {
      throw new IllegalArgumentException("controlType must not be null");
    } else if (controlName.indexOf('.') == -1) {
      controlName = "javax.microedition.media.control." + controlName;
    }
    // The class is loaded on first use and cached in the static field; only VolumeControl resolves
    // to this object.
    if (controlName.equals((volumeControlClass == null ? (volumeControlClass = loadClass("javax.microedition.media.control.VolumeControl")) : volumeControlClass).getName())) {
      return this;
    } else {
      return null;
    }
  }

  public final Control[] getControls() {
    return new Control[] { this };
  }

  private void notifyListeners(String event, Object eventData) {
    // Iterates over a snapshot, so listeners may add or remove themselves during the callback.
    Object[] array = listeners.toArray();
    for (int i = 0; i < array.length; i++) {
      ((PlayerListener) array[i]).playerUpdate(this, event, eventData);
    }
  }

  public final void playerUpdate(Player player, String event, Object info) {
    // Events are matched with ==, so only the same String instances as the Player constants match.
    // Only the current player's END_OF_MEDIA advances to the next chunk.
    if (event == END_OF_MEDIA && state != Player.CLOSED && player == currentPlayer) {
      releaseCurrent();
      startNextChunk();
    } else if (event == VOLUME_CHANGED) {
      try {
        VolumeControl vctl = (VolumeControl) info;
        int newLevel = vctl.getLevel();
        // Levels outside 0..100 are ignored; applyVolume notifies only when the stored level
        // changes.
        if (newLevel >= 0 && newLevel <= 100) {
          applyVolume(newLevel);
        }
      } catch (Exception e) {
        // no vol control available or source not closed
      }
    } else if (event == DEVICE_AVAILABLE || event == DEVICE_UNAVAILABLE) {
      if (player == currentPlayer) {
        notifyListeners(event, info);
      }
    } else if (event == STOPPED && player == currentPlayer) {
      // A permit means stop() caused this event; consuming it here keeps stop() from being
      // reported twice.
      if (stopGuard.tryAcquire()) {
        // => stop() was called before, do nothing
      } else {
        // The child stopped on its own: if the facade was playing, its position is saved (the
        // event's Long, else the child's time, else 0) and it drops to PREFETCHED.
        boolean wasStarted;
        Object time = null;
        synchronized (this) {
          wasStarted = state == Player.STARTED;
          if (wasStarted) {
            cancelTimer();
            if (info instanceof Long) {
              time = (Long) info;
            } else {
              try {
                time = new Long(player.getMediaTime());
              } catch (Exception ex) {
                time = new Long(0);
              }
            }
            long mediaTime = ((Long) time).longValue();
            lastMediaTime = chunkBase + mediaTime;
            state = PREFETCHED;
          }
        }
        if (wasStarted) {
          notifyListeners(STOPPED, new Long(lastMediaTime));
        }
      }
    } else if (event == ERROR && (player == currentPlayer || player == nextPlayer)) {
      // An error from either the playing or the prepared player closes the whole facade, passing
      // info as the error data.
      shutdown(info);
    }
  }

  // =============================================== VolumeControl methods
  // (non-synchronized methods)

  private void applyVolume(int level) {
    // Listeners receive this object as the VolumeControl.
    synchronized (this) {
      if (this.level == level) {
        return;
      }
      this.level = level;
    }
    notifyListeners(VOLUME_CHANGED, this);
  }

  /**
   * Holds nextLock throughout, so only one fetch runs at a time. fetching stays true after it
   * returns and is cleared only by the code that consumes the chunk.
   */
  private void fetchNextChunk() {
    synchronized (nextLock) {
      if (fetching) {
        return;
      }
      fetching = true;
      try {
        nextStream = chunks.buildStream();
      } catch (Exception e) {
        shutdown(e);
      }
      if (prepMode < 0 || nextStream == null) {
        return; // nothing to prepare or nothing to move over
      }
      nextPlayer = createPlayerForState(prepMode);
    }
  }

  /**
   * Runs after the finished chunk has been released. fetchNextChunk does nothing if the timer
   * already fetched, and a null stream means the media has ended.
   */
  private void startNextChunk() {
    cancelTimer();
    fetchNextChunk();
    if (nextStream == null) {
      markEnded();
    } else {
      Player p;
      if (prepMode >= 0) {
        p = nextPlayer;
        nextPlayer = null;
      } else {
        p = createPlayerForState(Player.PREFETCHED);
      }
      // createPlayerForState returns null after it has given up retrying.
      if (p == null) {
        shutdown("createNextPlayer() failed");
      } else {
        InputStream is = nextStream;
        nextStream = null;
        synchronized (playerLock) {
          currentPlayer = p;
          currentStream = is;
          currentChunkLength = chunks.frameDelay;
          nextStream = null;
        }
        try {
          currentPlayer.start();
        } catch (Exception e) {
          shutdown("startCurrentPlayer() failed: " + e.toString());
          // Returns before fetching is cleared.
          return;
        }
        synchronized (nextLock) {
          fetching = false;
        }
        chunks.advance();
        notifyListeners("nextChunk", new Long(chunkBase));
        // The new chunk starts at local time 0.
        scheduleTimer(0);
      }
    }
  }

  /**
   * Each failed attempt closes the player and rebuilds nextStream with buildStream. The give-up
   * flag is set on the failure where tries is already 6, so at most six attempts are made before
   * null is returned. A successful player gets the stored volume and this object as its listener.
   */
  private Player createPlayerForState(int targetState) {
    boolean ok = false;
    boolean orks = false;
    Player nextPlayer = null;
    int tries = 1;
    while (!ok && !orks) {
      try {
        nextPlayer = createPlayerForChunk();
        switch (targetState) {
        case Player.UNREALIZED:
          break;
        case Player.REALIZED:
          nextPlayer.realize();
          break;
        case Player.PREFETCHED:
          nextPlayer.prefetch();
          break;
        default:
          throw new IllegalArgumentException();
        }
        int level = this.level;
        if (level >= 0) {
          int newLevel = setPlayerVolume(nextPlayer, level);
          // Stores the level the new player's control actually accepted.
          applyVolume(newLevel);
        }
        nextPlayer.addPlayerListener(this);
        ok = true;
      } catch (Exception e) {
        if (tries > 5) {
          orks = true;
        }
      }
      if (!ok) {
        // retry
        tries++;
        closePlayer(nextPlayer);
        nextPlayer = null;
        FileUtil.closeInput(this.nextStream);
        try {
          nextStream = chunks.buildStream();
        } catch (Exception e) {
          shutdown(e);
        }
      }
    } // !ok
    return ok ? nextPlayer : null;
  }

  private Player createPlayerForChunk() throws IOException, MediaException {
    final String ct = chunks.getContentType();
    // Uses the field nextStream, which callers must have filled beforehand.
    InputStream is = nextStream;
    Player player;
    if (useDataSource) {
      InputStreamDataSource ids;
      // The data source is given the reader's outputSize along with the content type.
      ids = new InputStreamDataSource(is, ct, chunks.outputSize);
      ((DataSource) ids).connect();
      player = Manager.createPlayer(ids);
    } else {
      player =
          Manager.createPlayer(is,
              MediaPlayerController.resolveContentType(ct));
    }
    return player;
  }

  /**
   * Stays open in PREFETCHED and reports END_OF_MEDIA with the total duration; nothing is reported
   * if the player is already closed.
   */
  private void markEnded() {
    boolean open;
    synchronized (this) {
      ended = true;
      open = state != Player.CLOSED;
      if (open) {
        state = PREFETCHED;
      }
    }
    if (open) {
      notifyListeners(END_OF_MEDIA, new Long(chunks.duration));
    }
  }

  private static void closePlayer(Player p) {
    if (p != null) {
      try {
        // Runtime exceptions from close are swallowed; a null player is skipped.
        p.close();
      } catch (RuntimeException ignore) {
      }
    }
  }

  private void releaseCurrent() {
    // Swaps the current player out under playerLock and closes it outside the lock.
    cancelTimer();
    Player p;
    InputStream is;
    synchronized (playerLock) {
      p = currentPlayer;
      is = currentStream;
      if (p != null) {
        // Example: chunkBase 20000000 plus length 10000000 becomes 30000000. chunkBase does not
        // move when there is no current player.
        chunkBase += currentChunkLength; // also at end of stream
        currentChunkLength = 0;
        currentPlayer = null;
        currentStream = null;
      }
    }
    closePlayer(p);
    FileUtil.closeInput(is);
  }

  // =============================================== VolumeControl methods
  // (synchronized methods)

  public final synchronized int getLevel() {
    return level;
  }

  /**
   * -1 is stored without touching any player. Other values are clamped, so 150 becomes 100 and -5
   * becomes 0.
   */
  public final int setLevel(int newLevel) {
    synchronized (this) {
      checkNotClosed();
      // just remember explicitly undefined level
      if (newLevel == -1) {
        level = newLevel;
        return newLevel;
      }
    }
    // ensure valid volume or else use max or min
    newLevel = Math.max(0, Math.min(100, newLevel));
    newLevel = applyVolumeToPlayers(newLevel);
    applyVolume(newLevel);
    return newLevel;
  }

  private int applyVolumeToPlayers(int newLevel) {
    Player current, next;
    synchronized (playerLock) {
      current = currentPlayer;
      next = nextPlayer;
    }
    // The current player is set last, so its accepted level wins; without a current player the
    // next player's level is returned.
    int appliedLevel = newLevel;
    if (next != null) {
      appliedLevel = setPlayerVolume(next, newLevel);
    }
    if (current != null) {
      appliedLevel = setPlayerVolume(current, newLevel);
    }
    return appliedLevel;
  }

  private static int setPlayerVolume(Player player, int level) {
    VolumeControl volCtrl = (VolumeControl) ((Controllable) player).getControl((volumeControlClass == null ? (volumeControlClass = loadClass("javax.microedition.media.control.VolumeControl")) : volumeControlClass).getName());
    // If the player has no volume control, or its setLevel throws, the requested level is returned
    // as if it had been applied.
    if (volCtrl == null) {
      return level;
    }
    try {
      return volCtrl.setLevel(level);
    } catch (Exception e) {
      return level;
    }
  }

  public final boolean isMuted() {
    // Muting is never active; setMute(false) does nothing and setMute(true) throws.
    return false;
  }

  public final void setMute(boolean mute) {
    if (mute) {
      throw new IllegalArgumentException("setMute(true) is not supported");
    }
  }

  // =============================================== Timer

  private synchronized void scheduleTimer(long localMediaTime) {
    // No timer is set when the current chunk ends exactly at the total duration.
    cancelTimer();
    checkNotClosed();
    // no next chunk? no timer, then
    if (chunkBase + currentChunkLength == chunks.duration) {
      return;
    }
    // start fetching the next chunk a few seconds before the current one ends
    long advanceFetch = prepMode < 0 ? 3000 : 5000;
    // Media time is in microseconds and Timer delays are in milliseconds. Example: chunk length
    // 10000000 at local time 2000000 gives 8000 ms, minus 3000 gives a 5000 ms delay. A
    // non-positive delay sets no timer, leaving the fetch to END_OF_MEDIA.
    long delay = (currentChunkLength - localMediaTime) / 1000;
    delay -= advanceFetch;
    if (delay > 0) {
      if (timer == null) {
        // Created once and reused; shutdown cancels it.
        timer = new Timer();
      }
      TimerTask tt = new TimerTask() {
        public final void run() {
          synchronized (ChunkPlayer.this) {
            // Cleared before fetching so cancelTimer does not cancel a task that is already
            // running; the fetch itself runs outside this monitor.
            timerTask = null;
          }
          ChunkPlayer.this.fetchNextChunk();
        }
      };
      timer.schedule(tt, delay);
      timerTask = tt;
    }
  }

  private synchronized void cancelTimer() {
    // Only the pending task is cancelled; the Timer stays for reuse.
    if (timerTask != null) {
      timerTask.cancel();
      timerTask = null;
    }
  }

  // =============================================== assertions

  private void checkNotClosed() {
    if (state == Player.CLOSED) {
      throw new IllegalStateException();
    }
  }

  private void checkStarted() {
    // Despite its name, this only rejects UNREALIZED.
    if (state == UNREALIZED) {
      throw new IllegalStateException();
    }
  }

  // =============================================== static properties

  private static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfx) {
      // A missing class is reported as an Error instead of a checked exception.
      throw new NoClassDefFoundError(cnfx.getMessage());
    }
  }

  /**
   * Filled lazily by getControl and setPlayerVolume.
   */
  public static Class volumeControlClass;
}
