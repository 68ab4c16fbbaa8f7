package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

/**
 * Synchronises purchased tracks with the media store in four phases: 1 playlist request, 2
 * indexing and file scan, 3 track-detail request, 4 downloads. Mode 0 starts at phase 1. Mode 1
 * goes straight to phase 3 with the tracks passed in.
 */
public final class SyncTask
  implements DownloadCallback, DownloadListener, Suspendable
{

  private Object lock;

  private boolean useLocalFiles;

  private String localPlaylistPath;

  private String localMetadataPath;

  private int mode;

  private String purchasedUrl;

  private String metadataUrl;

  private Hashtable pendingTracks;

  private Hashtable tracksByHash;

  private TagTable tagStore;

  private TreeNode entries;

  private TreeNode lastEntry;

  private int phase;

  private Hashtable inFlight;

  private boolean cancelled;

  private int addedCount;

  private ResultListener listener;

  private ResourceRequest playlistRequest;

  private ResourceRequest metadataRequest;

  private String extension;

  private String primaryRoot;

  private String secondaryRoot;

  /**
   * Set once, under lock, by finish(). suspend() waits on lock until it becomes true.
   */
  private volatile boolean finished;

  public SyncTask(ResultListener paramResultListener, int paramInt, Hashtable paramHashtable)
  {
    this.lock = new Object();
    this.useLocalFiles = false;
    this.purchasedUrl = AppConfig.getInstance().get("server.wap.purchasedtracks.url");
    this.metadataUrl = AppConfig.getInstance().get("server.metadata");
    this.addedCount = 0;
    this.pendingTracks = new Hashtable();
    this.tracksByHash = new Hashtable();
    this.extension = ".dcf";
    this.listener = paramResultListener;
    this.mode = paramInt;
    // A table from the caller replaces the empty default and is then changed in place.
    if (paramHashtable != null)
      this.pendingTracks = paramHashtable;
    this.primaryRoot = StorageLocator.getDbRoot();
    this.secondaryRoot = StorageLocator.getCacheRoot();
    AppConfig localAppConfig = AppConfig.getInstance();
    if (localAppConfig.getBoolean("player.dcf.rename3gp", false))
    {
      String str = AppConfig.getInstance().get("player.dcf.fileextension");
      // An empty or missing configured extension falls back to ".3gp".
      if (!StringUtil.isNotEmpty(str))
        str = ".3gp";
      this.extension = str;
    }
  }

  private void requestTrackDetails()
  {
    String str1 = "";
    // With nothing to look up, the task ends at once.
    if (this.pendingTracks.size() == 0)
    {
      finish();
      return;
    }
    Enumeration localEnumeration = this.pendingTracks.keys();
    while (localEnumeration.hasMoreElements())
    {
      Integer localInteger = (Integer)localEnumeration.nextElement();
      // Builds e.g. "trackIds=12,40,7" from the pending keys, in hashtable order.
      if (str1.length() > 0)
        str1 = str1 + "," + localInteger;
      else
        str1 = "trackIds=" + localInteger;
    }
    // Set before the request so that onComplete parses the response as track details.
    this.phase = 3;
    if (this.useLocalFiles)
    {
      Object localObject1 = null;
      FileConnection localFileConnection = null;
      try
      {
        // Local mode reads the file and calls onComplete on this thread, so processing finishes
        // before this method returns.
        localFileConnection = FileUtil.openConnection(this.localMetadataPath, 1);
        localObject1 = localFileConnection.openInputStream();
        onComplete(null, (InputStream)localObject1, localFileConnection.fileSize());
      }
      catch (Exception localException2)
      {
        localException2.printStackTrace();
      }
      finally
      {
        FileUtil.closeInput((InputStream)localObject1);
        FileUtil.closeQuietly((Connection)localFileConnection);
      }
    }
    else
    {
      // The id list is sent as the request body.
      this.metadataRequest = new ResourceRequest(this.metadataUrl, this, null, 5, str1.getBytes());
      this.metadataRequest.url = buildChargeMessage();
      this.metadataRequest.setContentType(5);
      ConnectionManager localConnectionManager = (ConnectionManager)ObjectCache.get(1);
      localConnectionManager.enqueue(this.metadataRequest);
    }
  }

  private void requestPlaylist()
  {
    this.phase = 1;
    // Cleared so that the parser callbacks start a new tree.
    this.entries = null;
    if (this.useLocalFiles)
    {
      Object localObject2 = null;
      FileConnection localFileConnection = null;
      try
      {
        localFileConnection = FileUtil.openConnection(this.localPlaylistPath, 1);
        localObject2 = localFileConnection.openInputStream();
        onComplete(null, (InputStream)localObject2, localFileConnection.fileSize());
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
      }
      finally
      {
        FileUtil.closeInput((InputStream)localObject2);
        FileUtil.closeQuietly((Connection)localFileConnection);
      }
    }
    else
    {
      this.playlistRequest = new ResourceRequest(this.purchasedUrl, this, null, 5, null);
      this.playlistRequest.url = buildChargeMessage();
      ConnectionManager localConnectionManager = (ConnectionManager)ObjectCache.get(1);
      localConnectionManager.enqueue(this.playlistRequest);
    }
  }

  private void start()
  {
    beginWork();
    this.tagStore = new TagTable();
    this.entries = null;
    switch (this.mode)
    {
    case 0:
      requestPlaylist();
      break;
    case 1:
      // Any other mode starts no request.
      requestTrackDetails();
    }
  }

  private void closeRequests()
  {
    if (this.playlistRequest != null)
      this.playlistRequest.close();
    if (this.metadataRequest != null)
      this.metadataRequest.close();
    // The keys of inFlight are the download requests; the values are track ids.
    if (this.inFlight != null)
    {
      Enumeration localEnumeration = this.inFlight.keys();
      while (localEnumeration.hasMoreElements())
      {
        ResourceRequest localResourceRequest = (ResourceRequest)localEnumeration.nextElement();
        localResourceRequest.close();
      }
    }
  }

  /**
   * Only sets the flag and closes requests. The running step notices through checkCancelled or a
   * failure callback, and that step calls finish().
   */
  private void cancel()
  {
    this.cancelled = true;
    closeRequests();
  }

  public final void suspend()
  {
    // wait() releases lock, so finish() on another thread can set finished and notify.
    synchronized (this.lock)
    {
      if (this.finished)
        return;
      cancel();
      try
      {
        while (!this.finished)
          this.lock.wait();
        // Returns at once because finished is already set, so the listener is told only once.
        finish();
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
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
    catch (Exception localException)
    {
      // A failure while starting still ends the task, so suspend() is not left waiting.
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
    TreeNode localTreeNode = this.lastEntry;
    // After the root closes this becomes null, while entries keeps the tree.
    this.lastEntry = localTreeNode.parent;
  }

  // Parser callback: opens a new node under the current one.
  public final void onError(int paramInt, String paramString)
  {
    TreeNode localTreeNode = new TreeNode(paramInt, paramString, 0);
    // The first node opened becomes the root of entries.
    if (this.entries == null)
      this.entries = localTreeNode;
    else
      this.lastEntry.addChild(localTreeNode);
    this.lastEntry = localTreeNode;
  }

  // Parser callback: stores a value on the current node.
  public final void onWarning(int paramInt, String paramString)
  {
    // Key 6 is the label and key 5 the numeric index. A non-numeric index throws out of the parse,
    // which ends the task in onComplete.
    if (paramInt == 6)
      this.lastEntry.label = paramString;
    else if (paramInt == 5)
      this.lastEntry.index = Integer.parseInt(paramString);
    else
      this.lastEntry.putAttribute(paramInt, paramString);
  }

  /**
   * Marks each playlist track with id 64 and drops tracks already in the media store. For the
   * rest, appends the extension to the name in attribute 24, e.g. "song" becomes "song.dcf".
   */
  private void appendExtension(TreeNode paramTreeNode)
  {
    MediaStore localMediaStore = (MediaStore)ObjectCache.get(2);
    for (int i = 0; i < paramTreeNode.childCount(); i++)
    {
      TreeNode localTreeNode = paramTreeNode.getChild(i);
      localTreeNode.id = 64;
      int j = localTreeNode.index;
      try
      {
        if (localMediaStore.getTrackIndex(j) >= 0)
        {
          paramTreeNode.removeChild(localTreeNode);
          i--;
          continue;
        }
        String str = localTreeNode.getAttributes().getString(24);
        localTreeNode.putAttribute(24, str + this.extension);
      }
      catch (NumberFormatException localNumberFormatException)
      {
        localNumberFormatException.printStackTrace();
      }
    }
  }

  /**
   * paramString1 is the directory and paramString2 the entry name within it.
   */
  private void matchFileToTrack(String paramString1, String paramString2)
  {
    String str1 = paramString2;
    int i = paramString2.lastIndexOf('.');
    if (i < 0)
      return;
    String str2 = str1.substring(i);
    // Only files with exactly the configured extension are considered.
    if (!this.extension.equals(str2))
      return;
    String str3 = str1.substring(0, i);
    // Trimmed so that "Song .dcf" matches a track named "Song.dcf". The hash selects the bucket
    // built in indexEntries.
    str3 = str3.trim() + this.extension;
    Integer localInteger = new Integer(str3.hashCode());
    MediaStore localMediaStore = (MediaStore)ObjectCache.get(2);
    Vector localVector = (Vector)this.tracksByHash.get(localInteger);
    if (localVector != null)
    {
      int j = localVector.size();
      for (int k = j - 1; k >= 0; k--)
      {
        TreeNode localTreeNode = (TreeNode)localVector.elementAt(k);
        String str4 = localTreeNode.getAttributes().getString(24);
        // Equal hashes do not imply equal names, so the full name is compared.
        if (!str4.equals(str3))
          continue;
        str3 = paramString1 + paramString2;
        str3 = StorageLocator.toStoragePath(str3);
        // A file already registered in the store is not queued again.
        if (!localMediaStore.hasTrackPath(str3))
        {
          int m = localTreeNode.index;
          localTreeNode.putAttribute(24, str3);
          this.pendingTracks.put(new Integer(m), localTreeNode);
        }
        // Removed even when already registered, so a second file with the same name cannot claim
        // this track.
        localVector.removeElement(localTreeNode);
        return;
      }
    }
  }

  /**
   * Ends the task and unwinds the current work by throwing. Repeated calls are harmless because
   * finish() runs only once.
   */
  private void checkCancelled()
  {
    synchronized (this.lock)
    {
      if (this.cancelled)
      {
        finish();
        // In scanDirectory each level catches this and returns. The caller's next check then
        // throws again, so the scan unwinds level by level.
        throw new RuntimeException("operation cancelled");
      }
    }
  }

  private void scanDirectory(String paramString)
    throws IOException
  {
    checkCancelled();
    // null means every storage root.
    if (paramString == null)
    {
      String[] arrayOfString = StorageLocator.getRoots();
      for (int i = 0; i < arrayOfString.length; i++)
        scanDirectory(arrayOfString[i]);
      return;
    }
    // The database and cache directories are skipped.
    if ((paramString.equals(this.primaryRoot)) || (paramString.equals(this.secondaryRoot)))
      return;
    FileConnection localFileConnection = null;
    try
    {
      // A directory that cannot be opened or listed is skipped without notice.
      localFileConnection = FileUtil.openConnection(paramString, 1);
      Enumeration localEnumeration = localFileConnection.list();
      while (localEnumeration.hasMoreElements())
      {
        checkCancelled();
        String str = (String)localEnumeration.nextElement();
        // FileConnection.list marks directories with a trailing '/'.
        if (str.charAt(str.length() - 1) == '/')
        {
          scanDirectory(paramString + str);
        }
        else
        {
          try
          {
            // A failing entry is logged and the scan goes on with the next file.
            matchFileToTrack(paramString, str);
          }
          catch (RuntimeException localRuntimeException)
          {
            localRuntimeException.printStackTrace();
          }
        }
      }
    }
    catch (Exception localException)
    {
    }
    finally
    {
      FileUtil.closeQuietly((Connection)localFileConnection);
    }
  }

  /**
   * Buckets playlist tracks by the hash of their file name, then scans storage for matching files
   * on this thread.
   */
  private void indexEntries(TreeNode paramTreeNode)
  {
    String str;
    Integer localInteger;
    Vector localVector;
    this.phase = 2;
    // An empty group is skipped. requestTrackDetails ends the task when nothing is pending.
    if (paramTreeNode.childCount() == 0)
    {
      return;
    }
    for (int i = 0; i < paramTreeNode.childCount(); i++)
    {
      TreeNode localTreeNode = paramTreeNode.getChild(i);
      str = localTreeNode.getAttributes().getString(24);
      // The name already carries the extension, matching the key built in matchFileToTrack.
      localInteger = new Integer(str.hashCode());
      localVector = (Vector)this.tracksByHash.get(localInteger);
      if (localVector == null)
      {
        localVector = new Vector();
        this.tracksByHash.put(localInteger, localVector);
      }
      localVector.addElement(localTreeNode);
    }
    try
    {
      scanDirectory(null);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  private void processPlaylist()
  {
    TreeNode localTreeNode1 = this.entries;
    for (int i = 0; i < localTreeNode1.childCount(); i++)
    {
      TreeNode localTreeNode2 = localTreeNode1.getChild(i);
      // Only child nodes with id 42 hold tracks.
      if (localTreeNode2.id != 42)
        continue;
      appendExtension(localTreeNode2);
      indexEntries(localTreeNode2);
    }
    // Dropped before the details request, whose response is parsed into a new tree.
    this.entries = null;
    requestTrackDetails();
  }

  private void applyTrackUpdate(TreeNode paramTreeNode)
  {
    checkCancelled();
    Integer localInteger = new Integer(paramTreeNode.index);
    TreeNode localTreeNode = (TreeNode)this.pendingTracks.get(localInteger);
    // Tracks that are not pending are ignored.
    if (localTreeNode == null)
      return;
    String str1 = localTreeNode.getAttributes().getString(24);
    // The details node takes over the id and local file path of the pending node and replaces it
    // in the table.
    paramTreeNode.id = localTreeNode.id;
    paramTreeNode.putAttribute(24, str1);
    this.pendingTracks.put(localInteger, paramTreeNode);
    MediaStore localMediaStore = (MediaStore)ObjectCache.get(2);
    Integer localInteger2 = paramTreeNode.getAttributes().getInteger(35);
    String str2 = paramTreeNode.getAttributes().getString(7);
    String str3 = paramTreeNode.getAttributes().getString(25);
    String[] arrayOfString = localMediaStore.buildStoragePaths(localInteger.intValue(), localInteger2.intValue(), str2, str3, str1);
    // Index 1 of buildFileNames is the target file. If it already exists, no download is needed.
    if (FileUtil.exists2(arrayOfString[1]))
    {
      storeTrack(localInteger, paramTreeNode);
      return;
    }
    String str4 = paramTreeNode.getAttributes().getString(44);
    // Without a URL in attribute 44, the track is neither stored nor downloaded.
    if (str4 == null)
      return;
    ResponseCache localResponseCache = (ResponseCache)ObjectCache.get(3);
    ResourceRequest localResourceRequest = new ResourceRequest(str4, this, localResponseCache, 7, null);
    localResourceRequest.setContentType(1);
    // Only recorded here. processMetadata enqueues every request after the whole response is
    // processed.
    this.inFlight.put(localResourceRequest, localInteger);
  }

  private void processMetadata()
  {
    TreeNode localTreeNode1 = this.entries;
    this.phase = 4;
    // Phase 4 is set before any download starts, so onComplete sends responses to
    // saveDownloadedTrack.
    this.inFlight = new Hashtable(this.pendingTracks.size());
    for (int i = 0; i < localTreeNode1.childCount(); i++)
    {
      TreeNode localTreeNode2 = localTreeNode1.getChild(i);
      if (localTreeNode2.id != 42)
        continue;
      Object localObject = null;
      // Pending ids missing from this group are collected first and removed afterwards, so the
      // table does not change while its keys are enumerated.
      Enumeration localEnumeration = this.pendingTracks.keys();
      Integer localInteger;
      while (true)
      {
        if (!localEnumeration.hasMoreElements())
          break;
        localInteger = (Integer)localEnumeration.nextElement();
        TreeNode localTreeNode3 = localTreeNode2.findChild(localInteger.intValue());
        if (localTreeNode3 != null)
          continue;
        if (localObject == null)
          localObject = new Vector();
        ((Vector)localObject).addElement(localInteger);
      }
      if (localObject != null)
        for (int j = 0; j < ((Vector)localObject).size(); j++)
        {
          localInteger = (Integer)((Vector)localObject).elementAt(j);
          this.pendingTracks.remove(localInteger);
        }
      for (int j = 0; j < localTreeNode2.childCount(); j++)
        applyTrackUpdate(localTreeNode2.getChild(j));
    }
    this.entries = null;
    // With no downloads needed, the task ends now.
    if ((this.inFlight == null) || (this.inFlight.size() == 0))
    {
      finish();
      return;
    }
    // Enqueued only once inFlight is complete, so an early response cannot empty the table and
    // finish before later downloads are recorded.
    Enumeration localEnumeration = this.inFlight.keys();
    while (localEnumeration.hasMoreElements())
    {
      ResourceRequest localResourceRequest = (ResourceRequest)localEnumeration.nextElement();
      ConnectionManager localConnectionManager = (ConnectionManager)ObjectCache.get(1);
      localConnectionManager.enqueue(localResourceRequest);
    }
  }

  private void storeTrack(Integer paramInteger, TreeNode paramTreeNode)
  {
    ItemData localItemRecord = null;
    MediaStore localMediaStore = (MediaStore)ObjectCache.get(2);
    // Record flags are the node id plus 2048, plus 8 in mode 0 or 32 in mode 1. E.g. id 64 in mode
    // 0 gives 2120.
    int i = paramTreeNode.id;
    i |= 2048;
    if (this.mode == 0)
      i |= 8;
    else
      i |= 32;
    Integer localInteger = paramTreeNode.getAttributes().getInteger(35);
    String str1 = paramTreeNode.getAttributes().getString(7);
    String str2 = paramTreeNode.getAttributes().getString(25);
    String str3 = paramTreeNode.getAttributes().getString(24);
    String str4 = paramTreeNode.label;
    paramTreeNode.getAttributes();
    String str5 = paramTreeNode.getAttributes().getString(10);
    String str6 = paramTreeNode.getAttributes().getString(11);
    String str7 = paramTreeNode.getAttributes().getString(60);
    Integer localInteger2 = paramTreeNode.getAttributes().getInteger(16);
    String str8 = paramTreeNode.getAttributes().getString(50);
    String[] arrayOfString = localMediaStore.buildStoragePaths(paramInteger.intValue(), localInteger.intValue(), str1, str2, str3);
    String str9 = arrayOfString[1];
    // A missing or non-numeric attribute 50 gives -1.
    int j = StringUtil.parseIntOr(str8, -1);
    // The size comes from the local file path in attribute 24.
    long l1 = FileUtil.sizeOf(str3);
    int k = localMediaStore.getTrackIndex(paramInteger);
    if (k >= 0)
    {
      localItemRecord = localMediaStore.createTrackWithId(k, str4, str1, str2, str5, str3, str9, i, paramInteger.intValue(), localInteger.intValue(), localInteger2.intValue(), j, l1);
    }
    else
    {
      localItemRecord = localMediaStore.createTrack(str4, str1, str2, str5, str3, str9, i, paramInteger.intValue(), localInteger.intValue(), localInteger2.intValue(), j, l1);
      // Downloads complete on other threads, so the counter is updated under lock.
      synchronized (this.lock)
      {
        this.addedCount += 1;
      }
    }
    long l2 = System.currentTimeMillis();
    // Values in attributes 11 and 60 that are not valid bytes are ignored. Both updates share one
    // timestamp.
    if (str6 != null)
      try
      {
        byte b1 = Byte.parseByte(str6);
        localItemRecord.mode = b1;
        localMediaStore.setTrackTime(localItemRecord, l2);
      }
      catch (NumberFormatException localNumberFormatException1)
      {
      }
    if (str7 != null)
      try
      {
        byte b2 = Byte.parseByte(str7);
        ItemRecord localAlbumRecord = new ItemRecord();
        localAlbumRecord.recordId = localItemRecord.groupIndex;
        localAlbumRecord.flags = b2;
        localMediaStore.setAlbumTime(localAlbumRecord, l2);
      }
      catch (NumberFormatException localNumberFormatException2)
      {
      }
  }

  private void saveDownloadedTrack(ResourceRequest paramResourceRequest, InputStream paramInputStream, long paramLong)
  {
    Integer localInteger;
    TreeNode localTreeNode;
    synchronized (this.lock)
    {
      localInteger = (Integer)this.inFlight.get(paramResourceRequest);
      localTreeNode = (TreeNode)this.pendingTracks.get(localInteger);
    }
    try
    {
      Integer localInteger2 = localTreeNode.getAttributes().getInteger(35);
      String str1 = localTreeNode.getAttributes().getString(7);
      String str2 = localTreeNode.getAttributes().getString(25);
      String str3 = localTreeNode.getAttributes().getString(24);
      MediaStore localMediaStore = (MediaStore)ObjectCache.get(2);
      String[] arrayOfString = localMediaStore.buildStoragePaths(localInteger.intValue(), localInteger2.intValue(), str1, str2, str3);
      String str4 = arrayOfString[1];
      // An existing file is kept and the stream is not written.
      if ((StringUtil.isNotEmpty(str4)) && (!FileUtil.exists2(str4)))
        FileUtil.writeStream(str4, paramInputStream, paramLong, true);
      storeTrack(localInteger, localTreeNode);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    finally
    {
      FileUtil.closeInput(paramInputStream);
    }
    // Runs even when saving failed, so the last completion always ends the task.
    synchronized (this.lock)
    {
      this.inFlight.remove(paramResourceRequest);
      if (this.inFlight.size() == 0)
        finish();
    }
  }

  public final void onComplete(ResourceRequest paramResourceRequest, InputStream paramInputStream, long paramLong)
  {
    try
    {
      Object localObject2;
      // Phases 1 and 3 both parse the response into entries through the parser callbacks. Phase 2
      // responses are ignored.
      switch (this.phase)
      {
      case 1:
      case 3:
        this.entries = null;
        this.lastEntry = null;
        localObject2 = new StreamParser(this.tagStore);
        ((StreamParser)localObject2).parse(paramInputStream, this, null);
        this.lastEntry = null;
        if (this.phase == 1)
        {
          this.playlistRequest = null;
          processPlaylist();
        }
        else if (this.phase == 3)
        {
          processMetadata();
        }
        break;
      case 4:
        saveDownloadedTrack(paramResourceRequest, paramInputStream, paramLong);
      case 2:
      }
    }
    catch (Exception localException)
    {
      // Any failure while handling a response ends the whole task.
      finish();
    }
  }

  public final void onFailure(ResourceRequest paramResourceRequest, Exception paramException)
  {
    synchronized (this.lock)
    {
      // During downloads a failure drops only that track. In earlier phases it ends the task.
      if (this.phase == 4)
      {
        this.inFlight.remove(paramResourceRequest);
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
    // The flag check under lock lets the body run only once.
    synchronized (this.lock)
    {
      if (this.finished)
        return;
      this.finished = true;
    }
    if (this.listener != null)
      try
      {
        // Called outside lock. A listener exception is swallowed so that the notify below still
        // runs.
        this.listener.onResult(null, this.addedCount, 0, false);
      }
      catch (Exception localException)
      {
      }
    synchronized (this.lock)
    {
      // Wakes suspend(), which waits for finished.
      this.lock.notify();
    }
  }

  private void beginWork()
  {
    if (this.listener != null)
      this.listener.onDone();
  }

  /**
   * Localized text 182, a blank line, then text 184 when charge.user is true (the default),
   * otherwise text 183.
   */
  private static String buildChargeMessage()
  {
    int i = 183;
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(Localizer.getString(182));
    AppConfig localAppConfig = AppConfig.getInstance();
    if (localAppConfig.getBoolean("charge.user", true))
      i = 184;
    localStringBuffer.append("\n\n");
    localStringBuffer.append(Localizer.getString(i));
    return localStringBuffer.toString();
  }

}
