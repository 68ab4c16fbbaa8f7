/*
 * Keeps user track ratings in step between the local media library and a sync server. rate and
 * rateFromQueue put a rating either on an existing library node or into an in-memory map plus the
 * persistent queue, then try to start an upload. mergeRating and mergeRatingAlt decide whether a
 * server rating or the local one wins. An upload serializes the queue and posts it through the
 * connection manager with this object as listener; onStreamLoaded parses the reply and writes the
 * returned ratings back into the library. The queue, both maps, syncState and pendingCount are
 * guarded by lock, while network submission and callbacks run outside it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class RatingSync implements ChunkEvents, LoadListener2
{
  /**
   * Parser reused for every server reply; its items, failed flag and duration are read after each
   * parse and cleared by reset in applyDownload.
   */
  private ResponseParser store;
  private SyncStateStore ratingQueue;
  /**
   * Ratings made while the library had no history node for the id, keyed by Integer id;
   * mergeRating falls back to these when no node is found.
   */
  private Hashtable changedRatings;
  /**
   * Same role as changedRatings for the album-keyed path used by rateFromQueue and mergeRatingAlt.
   */
  private Hashtable changedRatingsAlt;
  private Object lock;
  /**
   * Callback of the most recent upload; notifyCallback reports to it when the reply or an error
   * arrives.
   */
  private SyncCallback callback;
  /**
   * 0 when idle, 1 while a delta upload built by writeDelta is in flight, 2 while a full upload
   * built by writeAll is in flight.
   */
  private int syncState;
  private int pendingCount;

  public RatingSync()
  {
    this.lock = new Object();
    this.callback = null;

    this.store = new ResponseParser();
    this.ratingQueue = new SyncStateStore();

    this.changedRatings = new Hashtable();
    this.changedRatingsAlt = new Hashtable();

    this.syncState = 0;
    this.pendingCount = 0;
  }

  public final void onStart()
  {
  }

  public final void flushRatings()
  {
    try
    {
      // Persistence is skipped when the rating.support setting is off, which defaults to true; IO
      // failures are ignored and leave the in-memory queue as it was.
      if (!AppSettings.getInstance().getBoolean("rating.support", true))
        return;
      this.ratingQueue.load();
    }
    catch (IOException error)
    {
    }
  }

  public final void pushRatings()
  {
    try
    {
      if (!AppSettings.getInstance().getBoolean("rating.support", true))
        return;
      this.ratingQueue.save();
    }
    catch (IOException error)
    {
    }
  }

  public final void rate(ContentNode track)
  {
    MediaDatabase library = (MediaDatabase)UiTheme.getMidletItem(6);
    synchronized (this.lock)
    {
      // Key 40 holds the track id and key 11 the rating byte.
      int id = ((Integer)track.getValue(40)).intValue();
      byte rating = ((Byte)track.getValue(11)).byteValue();
      long now = System.currentTimeMillis();

      ContentNode existing;
      // With a history node present, the rating goes onto that node and the queue only marks the
      // id as added. Otherwise the rating and time are kept in changedRatings and the queue, and
      // stamped on the passed node under key 65563 so mergeRating can compare times later.
      if ((existing = library.getHistoryTrack(id)) != null)
      {
        this.ratingQueue.markAdded(id);
        existing.setValue(11, new Byte(rating));
        library.markSkipped(existing, now);
      }
      else
      {
        this.changedRatings.put(new Integer(id), new TaggedValue(id, rating, now));
        this.ratingQueue.putAdded(id, rating, now);
        track.setValue(65563, new Long(now));
        track.setValue(11, new Byte(rating));
      }
    }

    // Called after the lock is released, since scheduleSync takes the lock itself and may submit a
    // network upload.
    scheduleSync();
  }

  public final void rateFromQueue(ContentNode track)
  {
    MediaDatabase library = (MediaDatabase)UiTheme.getMidletItem(6);
    synchronized (this.lock)
    {
      ContentNode first;
      // The id comes from key 35 of the first child, so the node needs at least one child; the
      // album lookup below uses that id.
      int id = ((Integer)(first = (ContentNode)track.children.elementAt(0)).getValue(35)).intValue();
      byte rating = ((Byte)track.getValue(11)).byteValue();
      long now = System.currentTimeMillis();

      ContentNode existing;
      if ((existing = library.getFirstTrackForAlbum(id)) != null)
      {
        this.ratingQueue.markRemoved(id);
        existing.setValue(11, new Byte(rating));
        library.markPlayed(existing, now);
      }
      else
      {
        this.changedRatingsAlt.put(new Integer(id), new TaggedValue(id, rating, now));
        this.ratingQueue.putRemoved(id, rating, now);
        track.setValue(65563, new Long(now));
        track.setValue(11, new Byte(rating));
      }
    }

    scheduleSync();
  }

  /**
   * Resolves a rating arriving with the given time against local state. The local rating wins when
   * the queue marks the id as added or the local time is later than time; otherwise the incoming
   * rating is returned. Example: incoming 3 at time 1000 against a history node holding 5 at 1500
   * returns 5; if the node held 5 at 800 and the id is not marked added, 3 is returned.
   */
  public final byte mergeRating(int id, byte rating, long time)
  {
    MediaDatabase library = (MediaDatabase)UiTheme.getMidletItem(6);
    long resultTime;
    boolean hasAdded;
    TaggedValue entry;
    ContentNode track;
    byte result;
    synchronized (this.lock)
    {
      result = rating;
      resultTime = time;
      hasAdded = this.ratingQueue.hasAdded(id);
      if ((track = library.getHistoryTrack(id)) != null)
      {
        Byte storedRating = (Byte)track.getValue(11);
        Long storedTime = (Long)track.getValue(65563);
        // A node missing either value cannot win through the added mark; result and resultTime
        // still equal the inputs, so the incoming rating is returned.
        if ((storedRating == null) || (storedTime == null))
        {
          hasAdded = false;
        }
        else
        {
          result = storedRating.byteValue();
          resultTime = storedTime.longValue();
        }

      }
      else if ((entry = (TaggedValue)this.changedRatings.get(new Integer(id))) != null)
      {
        result = entry.kind;
        resultTime = entry.expiry;
      }

      // When nothing local is found, result already equals rating, so both returns give the
      // incoming value.
      if ((hasAdded) || (resultTime > time))
        return result;
      return rating;
    }
  }

  /**
   * Mirror of mergeRating for album ids, using getFirstTrackForAlbum, changedRatingsAlt and the
   * queue's removed marks.
   */
  public final byte mergeRatingAlt(int id, byte rating, long time)
  {
    MediaDatabase library = (MediaDatabase)UiTheme.getMidletItem(6);
    long resultTime;
    boolean hasRemoved;
    TaggedValue entry;
    ContentNode track;
    byte result;
    synchronized (this.lock)
    {
      result = rating;
      resultTime = time;
      hasRemoved = this.ratingQueue.hasRemoved(id);
      if ((track = library.getFirstTrackForAlbum(id)) != null)
      {
        Byte storedRating = (Byte)track.getValue(11);
        Long storedTime = (Long)track.getValue(65563);
        if ((storedRating == null) || (storedTime == null))
        {
          hasRemoved = false;
        }
        else
        {
          result = storedRating.byteValue();
          resultTime = storedTime.longValue();
        }

      }
      else if ((entry = (TaggedValue)this.changedRatingsAlt.get(new Integer(id))) != null)
      {
        result = entry.kind;
        resultTime = entry.expiry;
      }

      if ((hasRemoved) || (resultTime > time))
        return result;
      return rating;
    }
  }

  public final boolean hasRating(int id)
  {
    synchronized (this.lock)
    {
      return this.ratingQueue.hasAdded(id);
    }
  }

  public final boolean hasRatingAlt(int id)
  {
    synchronized (this.lock)
    {
      return this.ratingQueue.hasRemoved(id);
    }
  }

  public final void clearRating(int id)
  {
    synchronized (this.lock)
    {
      this.ratingQueue.markPlayed(id);
    }
  }

  /**
   * A syncTime of -1 leads to startDeltaSync and any other value to startFullSync. Returns false
   * when ratings are off or there is nothing to send.
   */
  public final boolean sync(SyncCallback callback)
  {
    if (!AppSettings.getInstance().getBoolean("rating.support", true))
      return false;
    if (this.ratingQueue.syncTime == -1L)
      return startDeltaSync(callback);
    return startFullSync(callback);
  }

  public final void reset()
  {
    synchronized (this.lock)
    {
      this.ratingQueue.clearStore();
    }
  }

  /**
   * Serializes the whole queue under the lock. An empty or failed serialization reports completion
   * to the callback at once and returns false without touching syncState; otherwise the upload is
   * submitted after the lock is released.
   */
  private boolean startFullSync(SyncCallback callback)
  {
    byte[] payload = null;
    synchronized (this.lock)
    {
      try
      {
        StateSerializer serializer;
        payload = (serializer = new StateSerializer(this.ratingQueue)).writeAll();
      }
      catch (IOException ioException)
      {
      }

      if ((payload == null) || (payload.length == 0))
      {
        if (callback != null)
        {
          try
          {
            callback.onDone();
          }
          catch (Exception error)
          {
          }
        }

        return false;
      }
      this.syncState = 2;
    }

    uploadSync(payload, callback);

    return true;
  }

  /**
   * Same flow as startFullSync, but sends only the output of writeDelta and marks syncState 1.
   */
  private boolean startDeltaSync(SyncCallback callback)
  {
    byte[] payload = null;
    synchronized (this.lock)
    {
      try
      {
        StateSerializer serializer;
        payload = (serializer = new StateSerializer(this.ratingQueue)).writeDelta();
      }
      catch (IOException ioException)
      {
      }

      if ((payload == null) || (payload.length == 0))
      {
        if (callback != null)
        {
          try
          {
            callback.onDone();
          }
          catch (Exception error)
          {
          }
        }

        return false;
      }
      this.syncState = 1;
    }

    uploadSync(payload, callback);

    return true;
  }

  /**
   * Submits only when server.sync.address is non-empty and the payload has bytes. The request
   * names this object as listener, so the reply reaches onStreamLoaded or onLoadError, which
   * report to the callback saved here.
   */
  private void uploadSync(byte[] payload, SyncCallback callback)
  {
    AppSettings settings;
    String url;
    if ((TextUtils.isNotEmpty(url = (settings = AppSettings.getInstance()).getString("server.sync.address"))) && (payload != null) && 
      (payload.length > 0))
    {
      this.callback = callback;

      ResourceRequest request;
      (request = new ResourceRequest(url, this, null, 9, payload)).setCacheable(true);
      request.setRequestType(7);

      ConnectionManager manager;
      (manager = (ConnectionManager)UiTheme.getMidletItem(1)).submit(request);
    }
  }

  /**
   * Parses the reply and, unless parsing failed, resets the queue with the parsed duration and
   * writes each returned rating back into the library.
   */
  private void applyDownload(InputStream stream) throws Exception
  {
    MediaDatabase library = (MediaDatabase)UiTheme.getMidletItem(6);
    this.store.parse(stream);
    // After a failed parse following a full upload, a delta upload starts with the same callback;
    // that changes syncState, which onStreamLoaded compares against its snapshot. After a failed
    // delta upload the method simply returns.
    if (this.store.failed)
    {
      if (this.syncState != 1)
        startDeltaSync(this.callback);
      return;
    }

    synchronized (this.lock)
    {
      this.ratingQueue.reset(this.store.duration);

      Vector items = this.store.items;
      long now;
      now = System.currentTimeMillis();
      // Each entry's type is used as a history-track id; entries without such a node are skipped,
      // and a failure on one entry does not stop the rest.
      for (int index = 0; index < items.size(); index++)
      {
        TaggedValue entry = (TaggedValue)items.elementAt(index);
        ContentNode track;
        if ((track = library.getHistoryTrack(entry.type)) == null)
          continue;
        try
        {
          track.setValue(11, new Byte(entry.kind));
          library.markSkipped(track, now);
        }
        catch (Exception error)
        {
        }
      }
      // The same items are then matched as album ids through getFirstTrackForAlbum, so one entry
      // can update both a history node and an album's first track.
      items = this.store.items;
      now = System.currentTimeMillis();
      for (int index = 0; index < items.size(); index++)
      {
        TaggedValue entry = (TaggedValue)items.elementAt(index);
        ContentNode track;
        if ((track = library.getFirstTrackForAlbum(entry.type)) == null)
          continue;
        try
        {
          track.setValue(11, new Byte(entry.kind));
          library.markPlayed(track, now);
        }
        catch (Exception error)
        {
        }
      }
      // Clears the parser so its items are not applied again by a later reply.
      this.store.reset();
    }
    notifyCallback(true);
  }

  public final void onStreamLoaded(ResourceRequest request, InputStream stream, long length)
  {
    // Snapshot of syncState before the reply is applied, compared once applying ends.
    int startState;
    synchronized (this.lock)
    {
      startState = this.syncState;
    }
    try
    {
      applyDownload(stream);
    }
    catch (Exception error)
    {
      notifyCallback(false);
    }

    // Reset unless a retry upload was started. Exceptions from applying the reply notify the callback.
    synchronized (this.lock)
    {
      if (this.syncState == startState)
        this.syncState = 0;
    }
  }

  public final void onLoadError(ResourceRequest request, Exception error)
  {
    synchronized (this.lock)
    {
      this.syncState = 0;
    }

    notifyCallback(false);
  }

  /**
   * Reports to the last stored callback; exceptions it throws are swallowed so they cannot escape
   * into the network listener.
   */
  private void notifyCallback(boolean success)
  {
    if (this.callback != null)
    {
      try
      {
        this.callback.onDone();
      }
      catch (Exception error)
      {
      }
    }
  }

  /**
   * Only the call that raises pendingCount to 1 may start a sync, and only while no sync runs and
   * the connection manager reports state 4. pendingCount is lowered again when the call returns.
   */
  private void scheduleSync()
  {
    boolean shouldStart = false;
    synchronized (this.lock)
    {
      this.pendingCount += 1;
      if (this.pendingCount == 1 && this.syncState == 0)
        shouldStart = true;
    }

    ConnectionManager manager;
    // A null callback is passed, so an empty queue produces no notification here.
    if ((shouldStart) && ((manager = (ConnectionManager)UiTheme.getMidletItem(1)).getState() == 4))
      startFullSync(null);
    synchronized (this.lock)
    {
      this.pendingCount -= 1;
    }
  }
}
