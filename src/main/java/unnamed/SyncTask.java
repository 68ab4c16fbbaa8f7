/*
 * Synchronizes a remote list of purchased tracks with the device's media store, driven by resume
 * and by request callbacks. In mode 0 it fetches a playlist, drops tracks the store already
 * indexes, and walks storage for files whose names match the rest; in mode 1 it starts from the
 * tracks passed in. Either way it then posts the pending track ids for details, stores each track
 * whose file is already in place and downloads the others. phase tells onComplete which stage a
 * reply belongs to, and finish reports the count of new tracks once, also waking a blocked
 * suspend.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class SyncTask
  implements DownloadCallback, DownloadListener, Suspendable
{

  /**
   * Monitor for finished, cancelled, addedCount and inFlight updates, and the object suspend waits
   * on until finish notifies it.
   */
  private Object lock;

  /**
   * When true, playlist and details are read from localPlaylistPath and localMetadataPath instead
   * of the network; the constructor sets it false.
   */
  private boolean useLocalFiles;

  private String localPlaylistPath;

  private String localMetadataPath;

  /**
   * 0 starts with the playlist and storage scan; 1 goes straight to requesting details for the
   * tracks given to the constructor.
   */
  private int mode;

  private String purchasedUrl;

  private String metadataUrl;

  /**
   * Track id to TreeNode, filled by the scan in mode 0 or passed in for mode 1, later holding each
   * id's detail node.
   */
  private Hashtable pendingTracks;

  /**
   * Hash of a file name (attribute 24) to a Vector of playlist nodes, so a scanned file is
   * compared only within its bucket.
   */
  private Hashtable tracksByHash;

  private TagTable tagStore;

  /**
   * Root of the tree the parser callbacks build for the current reply; lastEntry is the node new
   * children go under.
   */
  private TreeNode entries;

  private TreeNode lastEntry;

  /**
   * 1 parsing the playlist, 2 scanning storage, 3 parsing details, 4 downloading; onComplete and
   * onFailure branch on it.
   */
  private int phase;

  /**
   * Download request to the track id it fetches; finish runs when the last entry is removed.
   */
  private Hashtable inFlight;

  private boolean cancelled;

  /**
   * Counts only tracks newly created in the media store; updates of known tracks are not counted.
   */
  private int addedCount;

  private ResultListener listener;

  private ResourceRequest playlistRequest;

  private ResourceRequest metadataRequest;

  /**
   * Suffix, dot included, that scanned files must end with; also appended to playlist names so
   * both sides compare equal.
   */
  private String extension;

  /**
   * This root and secondaryRoot are skipped during the storage scan.
   */
  private String primaryRoot;

  private String secondaryRoot;

  /**
   * Set once, by finish, so the result is reported at most once.
   */
  private volatile boolean finished;

  public SyncTask(ResultListener resultListener, int syncMode, Hashtable tracks)
  {
    this.lock = new Object();
    this.useLocalFiles = false;
    this.purchasedUrl = AppConfig.getInstance().get("server.wap.purchasedtracks.url");
    this.metadataUrl = AppConfig.getInstance().get("server.metadata");
    this.addedCount = 0;
    this.pendingTracks = new Hashtable();
    this.tracksByHash = new Hashtable();
    this.extension = ".dcf";
    this.listener = resultListener;
    this.mode = syncMode;
    // A null table keeps the empty one, so mode 1 with no tracks finishes as soon as details are
    // requested.
    if (tracks != null)
      this.pendingTracks = tracks;
    this.primaryRoot = StorageLocator.getDbRoot();
    this.secondaryRoot = StorageLocator.getCacheRoot();
    AppConfig config = AppConfig.getInstance();
    // With rename3gp on, the configured extension replaces .dcf, falling back to .3gp when that
    // setting is empty.
    if (config.getBoolean("player.dcf.rename3gp", false))
    {
      String str = AppConfig.getInstance().get("player.dcf.fileextension");
      if (!StringUtil.isNotEmpty(str))
        str = ".3gp";
      this.extension = str;
    }
  }

  private void requestTrackDetails()
  {
    String body = "";
    // With nothing pending the task ends here, reporting addedCount.
    if (this.pendingTracks.size() == 0)
    {
      finish();
      return;
    }
    Enumeration keys = this.pendingTracks.keys();
    // Builds a form body; e.g. pending ids 7 and 9 give trackIds=7,9, in the order the Hashtable
    // enumerates them.
    while (keys.hasMoreElements())
    {
      Integer trackId = (Integer)keys.nextElement();
      if (body.length() > 0)
        body = body + "," + trackId;
      else
        body = "trackIds=" + trackId;
    }
    // Set before the request so onComplete parses the reply as details.
    this.phase = 3;
    if (this.useLocalFiles)
    {
      InputStream stream = null;
      FileConnection connection = null;
      try
      {
        connection = FileUtil.openConnection(this.localMetadataPath, Connector.READ);
        stream = connection.openInputStream();
        // The local file is parsed synchronously on this thread through the same onComplete path a
        // network reply takes.
        onComplete(null, stream, connection.fileSize());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        FileUtil.closeInput(stream);
        FileUtil.closeQuietly(connection);
      }
    }
    else
    {
      this.metadataRequest = new ResourceRequest(this.metadataUrl, this, null, 5, body.getBytes());
      // The request's url field is then assigned buildChargeMessage's text.
      this.metadataRequest.url = buildChargeMessage();
      this.metadataRequest.setContentType(5);
      // The cast shows ObjectCache slot 1 holds the ConnectionManager; the reply comes back
      // through onComplete or onFailure.
      ConnectionManager connectionManager = (ConnectionManager)ObjectCache.get(1);
      connectionManager.enqueue(this.metadataRequest);
    }
  }

  private void requestPlaylist()
  {
    this.phase = 1;
    // Cleared so the parser callbacks start a fresh tree.
    this.entries = null;
    if (this.useLocalFiles)
    {
      InputStream stream = null;
      FileConnection connection = null;
      try
      {
        connection = FileUtil.openConnection(this.localPlaylistPath, Connector.READ);
        stream = connection.openInputStream();
        // As with details, the local playlist goes through onComplete on this thread.
        onComplete(null, stream, connection.fileSize());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        FileUtil.closeInput(stream);
        FileUtil.closeQuietly(connection);
      }
    }
    else
    {
      this.playlistRequest = new ResourceRequest(this.purchasedUrl, this, null, 5, null);
      this.playlistRequest.url = buildChargeMessage();
      ConnectionManager connectionManager = (ConnectionManager)ObjectCache.get(1);
      connectionManager.enqueue(this.playlistRequest);
    }
  }

  private void start()
  {
    beginWork();
    // A fresh tag table per run is handed to each StreamParser.
    this.tagStore = new TagTable();
    this.entries = null;
    // Any other mode starts nothing and leaves finished false.
    switch (this.mode)
    {
    case 0:
      requestPlaylist();
      break;
    case 1:
      requestTrackDetails();
    }
  }

  private void closeRequests()
  {
    if (this.playlistRequest != null)
      this.playlistRequest.close();
    if (this.metadataRequest != null)
      this.metadataRequest.close();
    // Also closes every download still registered, not only the playlist and details requests.
    if (this.inFlight != null)
    {
      Enumeration requests = this.inFlight.keys();
      while (requests.hasMoreElements())
      {
        ResourceRequest request = (ResourceRequest)requests.nextElement();
        request.close();
      }
    }
  }

  private void cancel()
  {
    // The flag makes the next checkCancelled call finish the task and throw.
    this.cancelled = true;
    closeRequests();
  }

  public final void suspend()
  {
    synchronized (this.lock)
    {
      // Already done: nothing to cancel or wait for.
      if (this.finished)
        return;
      cancel();
      try
      {
        // wait releases the lock so the path that calls finish can take it; the loop guards
        // against wakeups before finished is set.
        while (!this.finished)
          this.lock.wait();
        // finished is true here, so this call returns at once.
        finish();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }

  public final void resume()
  {
    try
    {
      start();
      return;
    }
    catch (Exception e)
    {
      // A failure while starting closes whatever was enqueued and reports the current count.
      synchronized (this.lock)
      {
        closeRequests();
        finish();
      }
    }
  }

  // Parser callback: the current node is complete, step back to its parent.
  public final void onFinish()
  {
    TreeNode node = this.lastEntry;
    this.lastEntry = node.parent;
  }

  // Parser callback: opens a new node under the current one.
  public final void onError(int tag, String name)
  {
    TreeNode node = new TreeNode(tag, name, 0);
    if (this.entries == null)
      this.entries = node;
    else
      this.lastEntry.addChild(node);
    this.lastEntry = node;
  }

  // Parser callback: stores a value on the current node.
  public final void onWarning(int key, String value)
  {
    // Key 6 is the label and key 5 the numeric index, which throws NumberFormatException out of
    // this callback when not numeric; other keys go to the attribute table.
    if (key == 6)
      this.lastEntry.label = value;
    else if (key == 5)
      this.lastEntry.index = Integer.parseInt(value);
    else
      this.lastEntry.putAttribute(key, value);
  }

  private void appendExtension(TreeNode group)
  {
    MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
    for (int i = 0; i < group.childCount(); i++)
    {
      TreeNode track = group.getChild(i);
      // Every remaining track gets id 64, which storeTrack later ORs into the stored flags.
      track.id = 64;
      int j = track.index;
      try
      {
        // Tracks the store already holds are removed; i steps back so the child shifting into slot
        // i is not skipped.
        if (mediaStore.getTrackIndex(j) >= 0)
        {
          group.removeChild(track);
          i--;
          continue;
        }
        String str = track.getAttributes().getString(24);
        // Makes attribute 24 equal the trimmed name built in matchFileToTrack; e.g. Song becomes
        // Song.dcf.
        track.putAttribute(24, str + this.extension);
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * directory is the directory and entryName the entry name within it.
   */
  private void matchFileToTrack(String directory, String entryName)
  {
    String name = entryName;
    int i = entryName.lastIndexOf('.');
    // Names without a dot cannot carry the extension and are ignored.
    if (i < 0)
      return;
    String suffix = name.substring(i);
    if (!this.extension.equals(suffix))
      return;
    // The base name is trimmed before the extension is added back; e.g. with .dcf, the entry Song
    // .dcf becomes Song.dcf, the key indexEntries used.
    String fileName = name.substring(0, i);
    fileName = fileName.trim() + this.extension;
    Integer hash = new Integer(fileName.hashCode());
    MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
    // The bucket narrows the search; the equals check below rules out hash collisions.
    Vector candidates = (Vector)this.tracksByHash.get(hash);
    if (candidates != null)
    {
      int j = candidates.size();
      for (int k = j - 1; k >= 0; k--)
      {
        TreeNode track = (TreeNode)candidates.elementAt(k);
        String trackName = track.getAttributes().getString(24);
        if (!trackName.equals(fileName))
          continue;
        // On a match, attribute 24 is replaced with the full storage path, so later steps size and
        // locate the found file.
        fileName = directory + entryName;
        fileName = StorageLocator.toStoragePath(fileName);
        // A file the store already records by path is not queued, but the node still leaves its
        // bucket so a second file of the same name cannot match it.
        if (!mediaStore.hasTrackPath(fileName))
        {
          int m = track.index;
          track.putAttribute(24, fileName);
          this.pendingTracks.put(new Integer(m), track);
        }
        candidates.removeElement(track);
        return;
      }
    }
  }

  private void checkCancelled()
  {
    synchronized (this.lock)
    {
      // finish runs before throwing, so the result is reported even as the exception unwinds the
      // scan or update loop.
      if (this.cancelled)
      {
        finish();
        throw new RuntimeException("operation cancelled");
      }
    }
  }

  private void scanDirectory(String path)
    throws IOException
  {
    checkCancelled();
    // null means start at every storage root.
    if (path == null)
    {
      String[] roots = StorageLocator.getRoots();
      for (int i = 0; i < roots.length; i++)
        scanDirectory(roots[i]);
      return;
    }
    // The two app roots are not scanned.
    if ((path.equals(this.primaryRoot)) || (path.equals(this.secondaryRoot)))
      return;
    FileConnection connection = null;
    try
    {
      // Any exception from here on, including a cancellation from checkCancelled in the loop, ends
      // only this directory; the next entry check rethrows, so the walk unwinds.
      connection = FileUtil.openConnection(path, Connector.READ);
      Enumeration names = connection.list();
      while (names.hasMoreElements())
      {
        checkCancelled();
        String name = (String)names.nextElement();
        // Entries ending in / are directories and are walked recursively; everything else is a
        // file candidate.
        if (name.charAt(name.length() - 1) == '/')
        {
          scanDirectory(path + name);
        }
        else
        {
          // A failure on one file is logged and the scan moves on.
          try
          {
            matchFileToTrack(path, name);
          }
          catch (RuntimeException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      FileUtil.closeQuietly(connection);
    }
  }

  private void indexEntries(TreeNode group)
  {
    String name;
    Integer hash;
    Vector bucket;
    // Phase 2 covers the scan; a reply arriving now falls through onComplete untouched.
    this.phase = 2;
    // An empty group is skipped. requestTrackDetails ends the task when nothing is pending.
    if (group.childCount() == 0)
    {
      return;
    }
    for (int i = 0; i < group.childCount(); i++)
    {
      TreeNode track = group.getChild(i);
      name = track.getAttributes().getString(24);
      hash = new Integer(name.hashCode());
      // Nodes with the same name hash share a Vector; e.g. two tracks named Song.dcf land in one
      // bucket and are matched to files one at a time.
      bucket = (Vector)this.tracksByHash.get(hash);
      if (bucket == null)
      {
        bucket = new Vector();
        this.tracksByHash.put(hash, bucket);
      }
      bucket.addElement(track);
    }
    try
    {
      // Matched files are added to pendingTracks during this walk.
      scanDirectory(null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void processPlaylist()
  {
    TreeNode root = this.entries;
    for (int i = 0; i < root.childCount(); i++)
    {
      TreeNode group = root.getChild(i);
      // Only children with id 42 are treated as track groups.
      if (group.id != 42)
        continue;
      appendExtension(group);
      indexEntries(group);
    }
    // The playlist tree is dropped before the details reply is parsed into entries.
    this.entries = null;
    requestTrackDetails();
  }

  private void applyTrackUpdate(TreeNode details)
  {
    // Throws after finish if suspend cancelled the task, stopping processMetadata's loop.
    checkCancelled();
    Integer trackId = new Integer(details.index);
    TreeNode pending = (TreeNode)this.pendingTracks.get(trackId);
    // Details for ids no longer pending are ignored.
    if (pending == null)
      return;
    String fileName = pending.getAttributes().getString(24);
    // The detail node inherits the flags id and the matched file path, then replaces the playlist
    // node for storeTrack and the download callback.
    details.id = pending.id;
    details.putAttribute(24, fileName);
    this.pendingTracks.put(trackId, details);
    MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
    Integer albumId = details.getAttributes().getInteger(35);
    String artist = details.getAttributes().getString(7);
    String album = details.getAttributes().getString(25);
    String[] paths = mediaStore.buildStoragePaths(trackId.intValue(), albumId.intValue(), artist, album, fileName);
    // paths[1] is the target file; if it already exists the track is stored now with no download.
    if (FileUtil.exists(paths[1]))
    {
      storeTrack(trackId, details);
      return;
    }
    String downloadUrl = details.getAttributes().getString(44);
    // Without a download url (attribute 44) the track is neither stored nor fetched.
    if (downloadUrl == null)
      return;
    ResponseCache cache = (ResponseCache)ObjectCache.get(3);
    ResourceRequest request = new ResourceRequest(downloadUrl, this, cache, 7, null);
    request.setContentType(1);
    // Only registered here; processMetadata enqueues once every track has been seen.
    this.inFlight.put(request, trackId);
  }

  private void processMetadata()
  {
    TreeNode root = this.entries;
    this.phase = 4;
    // Created before the loop so applyTrackUpdate can register downloads into it.
    this.inFlight = new Hashtable(this.pendingTracks.size());
    for (int i = 0; i < root.childCount(); i++)
    {
      TreeNode group = root.getChild(i);
      if (group.id != 42)
        continue;
      Vector missing = null;
      // Ids the reply does not mention are collected first and removed afterwards, so the key
      // enumeration is not changed while it runs.
      Enumeration trackIds = this.pendingTracks.keys();
      Integer trackId;
      while (true)
      {
        if (!trackIds.hasMoreElements())
          break;
        trackId = (Integer)trackIds.nextElement();
        TreeNode match = group.findChild(trackId.intValue());
        if (match != null)
          continue;
        if (missing == null)
          missing = new Vector();
        missing.addElement(trackId);
      }
      if (missing != null)
        for (int j = 0; j < missing.size(); j++)
        {
          trackId = (Integer)missing.elementAt(j);
          this.pendingTracks.remove(trackId);
        }
      for (int j = 0; j < group.childCount(); j++)
        applyTrackUpdate(group.getChild(j));
    }
    this.entries = null;
    // No downloads means all work is done. Enqueuing only after inFlight is fully built keeps an
    // early completion from seeing an empty table and finishing too soon.
    if ((this.inFlight == null) || (this.inFlight.size() == 0))
    {
      finish();
      return;
    }
    Enumeration requests = this.inFlight.keys();
    while (requests.hasMoreElements())
    {
      ResourceRequest request = (ResourceRequest)requests.nextElement();
      ConnectionManager connectionManager = (ConnectionManager)ObjectCache.get(1);
      connectionManager.enqueue(request);
    }
  }

  private void storeTrack(Integer trackId, TreeNode node)
  {
    ItemData track = null;
    MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
    int i = node.id;
    // Flags are the node id, 2048, and 8 in mode 0 or 32 otherwise; e.g. id 64 in mode 0 gives
    // 64|2048|8 = 2120.
    i |= 2048;
    if (this.mode == 0)
      i |= 8;
    else
      i |= 32;
    Integer albumId = node.getAttributes().getInteger(35);
    String artist = node.getAttributes().getString(7);
    String album = node.getAttributes().getString(25);
    String fileName = node.getAttributes().getString(24);
    String label = node.label;
    node.getAttributes();
    String genre = node.getAttributes().getString(10);
    String ratingText = node.getAttributes().getString(11);
    String albumRatingText = node.getAttributes().getString(60);
    Integer artistId = node.getAttributes().getInteger(16);
    String trackNumberText = node.getAttributes().getString(50);
    String[] paths = mediaStore.buildStoragePaths(trackId.intValue(), albumId.intValue(), artist, album, fileName);
    String targetPath = paths[1];
    // Track number from attribute 50, with -1 passed as the fallback.
    int j = StringUtil.parseIntOr(trackNumberText, -1);
    // Sized from attribute 24, which holds the matched storage path in mode 0.
    long fileSize = FileUtil.sizeOf(fileName);
    int k = mediaStore.getTrackIndex(trackId);
    // A known track is rebuilt under its existing index; only new ones raise addedCount, under the
    // lock because saveDownloadedTrack also reaches here.
    if (k >= 0)
    {
      track = mediaStore.createTrackWithId(k, label, artist, album, genre, fileName, targetPath, i, trackId.intValue(), albumId.intValue(), artistId.intValue(), j, fileSize);
    }
    else
    {
      track = mediaStore.createTrack(label, artist, album, genre, fileName, targetPath, i, trackId.intValue(), albumId.intValue(), artistId.intValue(), j, fileSize);
      synchronized (this.lock)
      {
        this.addedCount += 1;
      }
    }
    long now = System.currentTimeMillis();
    // Attribute 11 parsed as a byte goes into track.mode with the current time; an unparsable
    // value is skipped.
    if (ratingText != null)
      try
      {
        byte rating = Byte.parseByte(ratingText);
        track.mode = rating;
        mediaStore.setTrackTime(track, now);
      }
      catch (NumberFormatException e)
      {
      }
    // The album rating from attribute 60 goes into a fresh ItemRecord keyed by the track's
    // albumIndex.
    if (albumRatingText != null)
      try
      {
        byte albumRating = Byte.parseByte(albumRatingText);
        ItemRecord albumRecord = new ItemRecord();
        albumRecord.recordId = track.albumIndex;
        albumRecord.flags = albumRating;
        mediaStore.setAlbumTime(albumRecord, now);
      }
      catch (NumberFormatException e)
      {
      }
  }

  private void saveDownloadedTrack(ResourceRequest request, InputStream stream, long length)
  {
    Integer trackId;
    TreeNode node;
    // Reads the maps under the lock that guards inFlight against concurrent removal.
    synchronized (this.lock)
    {
      trackId = (Integer)this.inFlight.get(request);
      node = (TreeNode)this.pendingTracks.get(trackId);
    }
    try
    {
      Integer albumId = node.getAttributes().getInteger(35);
      String artist = node.getAttributes().getString(7);
      String album = node.getAttributes().getString(25);
      String fileName = node.getAttributes().getString(24);
      MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
      String[] paths = mediaStore.buildStoragePaths(trackId.intValue(), albumId.intValue(), artist, album, fileName);
      String targetPath = paths[1];
      // The body is written only when the target path is non-empty and the file is absent;
      // storeTrack runs in both cases.
      if ((StringUtil.isNotEmpty(targetPath)) && (!FileUtil.exists(targetPath)))
        FileUtil.writeStream(targetPath, stream, length, true);
      storeTrack(trackId, node);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // The stream is closed here whatever happened above.
      FileUtil.closeInput(stream);
    }
    // A failed save still counts as done, so the last response ends the task either way.
    synchronized (this.lock)
    {
      this.inFlight.remove(request);
      if (this.inFlight.size() == 0)
        finish();
    }
  }

  public final void onComplete(ResourceRequest request, InputStream stream, long length)
  {
    try
    {
      StreamParser parser;
      switch (this.phase)
      {
      case 1:
      case 3:
        // Both parse phases build a new tree from the stream through onError, onWarning and
        // onFinish.
        this.entries = null;
        this.lastEntry = null;
        parser = new StreamParser(this.tagStore);
        parser.parse(stream, this, null);
        this.lastEntry = null;
        // This code is shared by phases 1 and 3; the phase picks the next step.
        if (this.phase == 1)
        {
          // With the reference cleared, closeRequests no longer closes the finished playlist
          // request.
          this.playlistRequest = null;
          processPlaylist();
        }
        else if (this.phase == 3)
        {
          processMetadata();
        }
        break;
      case 4:
        // Phase 4 saves a download; phase 2 and unknown phases are ignored.
        saveDownloadedTrack(request, stream, length);
      case 2:
      }
    }
    catch (Exception e)
    {
      // Any exception, including a cancellation from checkCancelled, ends the task; finish ignores
      // repeat calls.
      finish();
    }
  }

  public final void onFailure(ResourceRequest request, Exception error)
  {
    synchronized (this.lock)
    {
      // During downloads a failure only drops that request and the last one ends the task; in any
      // other phase one failure ends the whole sync.
      if (this.phase == 4)
      {
        this.inFlight.remove(request);
        if (this.inFlight.size() == 0)
          finish();
      }
      else
      {
        finish();
      }
    }
  }

  private void finish()
  {
    synchronized (this.lock)
    {
      // Guarded so the listener is told once even when several paths call finish.
      if (this.finished)
        return;
      this.finished = true;
    }
    // Called outside the lock; its exceptions are swallowed so the notify below still runs.
    if (this.listener != null)
      try
      {
        this.listener.onResult(null, this.addedCount, 0, false);
      }
      catch (Exception e)
      {
      }
    synchronized (this.lock)
    {
      // Wakes suspend if it is waiting.
      this.lock.notify();
    }
  }

  private void beginWork()
  {
    // The listener's onDone is called at start, before any request.
    if (this.listener != null)
      this.listener.onDone();
  }

  private static String buildChargeMessage()
  {
    // Localized string 182, a blank line, then string 184 when charge.user is true (the default)
    // or 183 when false.
    int i = 183;
    StringBuffer sb = new StringBuffer();
    sb.append(Localizer.getString(182));
    AppConfig config = AppConfig.getInstance();
    if (config.getBoolean("charge.user", true))
      i = 184;
    sb.append("\n\n");
    sb.append(Localizer.getString(i));
    return sb.toString();
  }

}
