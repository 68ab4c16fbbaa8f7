/*
 * Scans every mounted file-system root on a background thread, adds audio files the open music
 * library does not yet hold, and records files whose opening raises a SecurityException as
 * protected entries keyed by a guessed track id. startImport creates the single instance under a
 * shared lock and starts the thread. scanAll walks directories recursively through scanDirectory
 * and importFile, then passes the cancel flag to the library's stopUpdate, whose result becomes
 * the removed count. cancel sets the flag and waits on the lock until finish reports the counts to
 * the listener, clears the instance and notifies.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class MusicImporter
{
    /**
     * Obtained once at construction; lookups, additions and the final stopUpdate all go through
     * it.
     */
    private MusicLibrary library;
    private int tracksSeen;
    /**
     * Non-null from startImport until finish clears it; a second startImport in between is
     * refused.
     */
    private static MusicImporter instance = null;
    /**
     * Guards instance and cancelled, and is also the monitor that cancel waits on and finish
     * notifies.
     */
    private static Object lock = new Object();
    private boolean cancelled;
    private ImportListener listener;
    private int added;
    private int removed;
    /**
     * Maps an Integer track id to a CacheEntry holding the path in field 24; only the first path
     * seen for an id is kept.
     */
    private Hashtable protectedFiles;
    /**
     * When false, files are never parsed, and only those refused for security reasons are
     * recorded.
     */
    private boolean scanUnprotected;

    /**
     * Normalised database and cache folders, compared by string equality so scanDirectory can skip
     * them.
     */
    private String homePath;
    private String aliasPath;

    /**
     * Only one importer exists at a time; startImport is the sole caller and holds the lock while
     * constructing.
     */
    private MusicImporter(ImportListener importListener)
    {
        added = 0;
        removed = 0;
        library = MusicLibrary.getOpenInstance();
        listener = importListener;
        protectedFiles = new Hashtable();
        scanUnprotected = AppConfig.getInstance().getBoolean("scan.unprotected.content", true);

        homePath = PathUtil.normalize(StoragePaths.getDbDir());
        aliasPath = PathUtil.normalize(StoragePaths.getCacheDir());

        AppConfig config = AppConfig.getInstance();

        try
        {
            boolean renameEligible = config.getBoolean("player.dcf.rename3gp", false);

            new StringBuffer().append("rename=").append(renameEligible).toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    // Returns true only when opening the file is refused for security reasons
    private static boolean fileExists(String path)
    {
        boolean refused = false;
        FileConnection connection = null;
        try
        {
            new StringBuffer().append("check if filePhysicallyExists ").append(path).toString();
            connection = (FileConnection)Connector.open(PathUtil.normalize(path));
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return refused;
        }
        catch(SecurityException e)
        {
            return true;
        }
        if(connection != null)
            try
            {
                connection.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        return refused;
    }

    /**
     * Picks a parser by case-sensitive suffix: song.mp3 gives Mp3File; clip.m4a, .mp4 or .3gp
     * gives Mp4File; anything else, including .dcf, gives null.
     */
    public static MediaItem openMediaFile(String path, boolean flag)
        throws IOException
    {
        if(path.endsWith(".mp3"))
            return new Mp3File(path, flag);
        if(path.endsWith(".mp4") || path.endsWith(".m4a") || path.endsWith(".3gp"))
            return new Mp4File(path, flag);
        else
            return null;
    }

    private void importFile(String path)
    {
        // Other suffixes are ignored without being counted; .dcf passes here although
        // openMediaFile returns null for it.
        if(!path.endsWith(".mp3") && !path.endsWith(".m4a") && !path.endsWith(".3gp") && !path.endsWith(".dcf") && !path.endsWith(".mp4"))
            return;
        tracksSeen++;
        new StringBuffer().append("Next file: ").append(path).toString();
        // A path already in the library is not parsed again; its entry is handed to clearPending
        // instead.
        CacheEntry entry = library.getTrackByPath(path);
        if(entry != null)
        {
            library.clearPending(entry);
            return;
        }
        MediaItem item = null;
        try
        {
            // A file openMediaFile cannot parse still gets a track: for x.dcf every text field
            // stays empty and trackNumber stays -1.
            if(scanUnprotected)
            {
                String url = "";
                String description = "";
                String title = "";
                String duration = "";
                String artist = "";
                Image image = null;
                int trackNumber = -1;
                item = openMediaFile(path, false);
                if(item != null)
                {
                    url = item.getUrl();
                    description = item.getYear();
                    title = item.getTitle();
                    duration = item.getDuration();
                    artist = item.getArtist();
                    image = item.getImage();
                    trackNumber = item.getTrackNumber();
                }
                new StringBuffer().append("trackNumber=").append(trackNumber).toString();
                byte imageTypeFlag = 0;
                
                if(image != null)
                {
                    imageTypeFlag = 2;
                    new StringBuffer().append((String)null).append(" / IMAGE!").toString();
                }

                library.addTrack(url, description, title, duration, artist, path, null, imageTypeFlag, -1, -1, -1, trackNumber);
                added++;
            } else
            if(fileExists(path))
                throw new SecurityException();
        }
        catch(SecurityException e)
        {
            new StringBuffer().append("caught security exception for ").append(path).toString();
            // A negative guess means the file is not recorded at all, and an id already present
            // keeps its earlier path.
            int trackId = MusicLibrary.guessTrackId(path);
            if(trackId >= 0)
            {
                new StringBuffer().append("protected: ").append(path).append(" ").append(trackId).toString();
                Integer key = new Integer(trackId);
                if(protectedFiles.get(key) == null)
                {
                    CacheEntry protectedEntry = new CacheEntry(0);
                    protectedEntry.setField(24, path);
                    protectedFiles.put(key, protectedEntry);
                }
            }
        }
        catch(RuntimeException e)
        {
            new StringBuffer().append(path).append(" ").append(e).toString();
            e.printStackTrace();
            throw e;
        }
        catch(Exception e)
        {
            new StringBuffer().append(path).append(" ").append(e).toString();
            e.printStackTrace();
        }
        finally
        {
            if(item != null)
                try
                {
                    item.load();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
        }
    }

    private void scanDirectory(String path)
        throws IOException
    {
        // Runs on entry and before each directory entry, so a cancel takes effect within one file
        // and unwinds the whole recursion with a RuntimeException.
        checkCancelled();
        new StringBuffer().append("switch to ").append(path).toString();
        if(path.equals("/"))
        {
            // The virtual root "/" expands to every mounted root except memory card roots, and
            // each is scanned in turn.
            for(Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements();)
            {
                String root = PathUtil.normalize((String)roots.nextElement());
                
                if(StoragePaths.isMemoryCardRoot(root))
                {
                    new StringBuffer().append("skip alias ").append(root).toString();
                } else
                {
                    new StringBuffer().append("root: ").append(root).toString();
                    scanDirectory(root);
                }
            }

        } else
        {
            String dirPath = PathUtil.normalize(path);
            new StringBuffer().append("list directory ").append(dirPath).toString();
            
            // Skipping these keeps the library's own database and cache files out of the scan.
            if(dirPath.equals(homePath) || dirPath.equals(aliasPath))
                return;
            FileConnection connection = null;
            try
            {
                connection = (FileConnection)Connector.open(dirPath, Connector.READ);
                for(Enumeration entries = connection.list(); entries.hasMoreElements();)
                {
                    checkCancelled();
                    String entry = (String)entries.nextElement();
                    // FileConnection.list marks subdirectories with a trailing slash, so an entry
                    // Music/ under path P recurses into P + Music/, while song.mp3 becomes a
                    // normalised file path.
                    if(entry.charAt(entry.length() - 1) == '/')
                        scanDirectory(path + entry);
                    else
                        importFile(PathUtil.normalize(path + entry));
                }

            }
            catch(IOException e)
            {
                e.printStackTrace();
                e.toString();
            }
            catch(SecurityException e)
            {
                e.printStackTrace();
                e.toString();
            }
            finally
            {
                if(connection != null)
                    try
                    {
                        connection.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Runs on the import thread: it loads pending ids, walks from the virtual root, and always
     * calls stopUpdate with the cancel flag; on a normal run finish reports the returned removed
     * count afterwards.
     */
    private void scanAll()
    {
        checkState();
        tracksSeen = 0;
        try
        {
            library.loadPendingIds();
            scanDirectory("/");
        }
        catch(RuntimeException e)
        {
            e.printStackTrace();
            e.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            e.toString();
        }
        finally {
            try
            {
                removed = library.stopUpdate(cancelled);
            }
            catch(LibraryException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the current instance's table directly rather than a copy, so callers see entries
     * added while the scan runs.
     */
    public static Hashtable getProtectedFiles()
    {
        return instance.protectedFiles;
    }

    /**
     * The check, the construction and the thread start all happen under the lock, so two callers
     * cannot both create an importer; the later one gets AlreadyRunningException.
     */
    public static void startImport(ImportListener importListener)
    {
        synchronized(lock)
        {
            if(instance != null)
                throw new AlreadyRunningException(60008);
            instance = new MusicImporter(importListener);
            final MusicImporter importer = instance;
            (new Thread()
            {
        
                public final void run()
                {
                    try
                    {
                        runScan(importer);
                    }
                    catch(RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Rechecked under the lock because checkCancelled may already have called
                        // finish and cleared instance, or a new import may have replaced it.
                        synchronized(getLock()) {
                            if (getInstance() == importer)
                            {
                                finishInstance(importer);
                            }
                        }                        
                    }

                }

            }
).start();
        }
    }

    /**
     * Calling finish while already holding the lock works because Java monitors are reentrant;
     * finish clears instance and wakes cancel before the exception unwinds the scan.
     */
    private void checkCancelled()
    {
        synchronized(lock)
        {
            if(cancelled)
            {
                finish();
                throw new RuntimeException("operation cancelled");
            }
        }
    }

    private void requestCancel()
    {
        cancelled = true;
    }

    /**
     * Blocks the caller until finish runs: wait releases the lock so the import thread can reach
     * checkCancelled or its finally block, and either one calls finish, which notifies.
     */
    public static void cancel()
    {
        new StringBuffer().append("cancel the import ").append(instance).toString();
        synchronized(lock)
        {
            if(instance == null)
                return;
            instance.requestCancel();
            try
            {
                lock.wait();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            new StringBuffer().append("after wait ").append(instance).toString();
        }
    }

    private void finish()
    {
        new StringBuffer().append("MP3 added: ").append(added).append(" removed:").append(removed).toString();
        synchronized(lock)
        {
            if(instance == null)
                return;
            if(listener != null)
                try
                {
                    // A listener failure is only logged, so instance is still cleared and a
                    // waiting cancel is still woken.
                    listener.onImportProgress(added, removed);
                }
                catch(RuntimeException e)
                {
                    e.printStackTrace();
                }
            instance = null;
            lock.notify();
        }
    }

    private void checkState()
    {
        if(listener != null)
            return;
        else
            return;
    }

    /**
     * Null when no import is running; the import thread compares it with its own importer before
     * finishing.
     */
    public static MusicImporter getInstance() {
        return instance;
    }

    /**
     * These static entry points let the anonymous thread reach the private scanAll, the lock and
     * finish.
     */
    public static void runScan(MusicImporter musicImporter) {
        musicImporter.scanAll();
    }
    
    public static Object getLock() {
        return lock;
    }

    public static void finishInstance(MusicImporter musicImporter) {
        musicImporter.finish();
    }

}
