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
    private MusicLibrary library;
    private int tracksSeen;
    private static MusicImporter instance = null;
    private static Object lock = new Object();
    private boolean cancelled;
    private ImportListener listener;
    private int added;
    private int removed;
    private Hashtable protectedFiles;
    private boolean scanUnprotected;

    private String homePath;
    private String aliasPath;

    /**
     * Only one importer exists at a time; start2 is the sole caller and holds the lock while
     * constructing.
     */
    private MusicImporter(ImportListener iimportlistener)
    {
        added = 0;
        removed = 0;
        library = MusicLibrary.getOpenInstance();
        listener = iimportlistener;
        protectedFiles = new Hashtable();
        // When this setting is false, files are never parsed; they are only probed so protected
        // ones can be recorded.
        scanUnprotected = AppConfig.getInstance().getBoolean("scan.unprotected.content", true);

        // Normalized so scanDirectory can compare them with normalized listing paths and skip the
        // app's own storage.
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
    private static boolean fileExists(String s)
    {
        boolean flag = false;
        FileConnection fileconnection = null;
        try
        {
            new StringBuffer().append("check if filePhysicallyExists ").append(s).toString();
            fileconnection = (FileConnection)Connector.open(PathUtil.normalize(s));
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            return flag;
        }
        catch(SecurityException securityexception)
        {
            return true;
        }
        if(fileconnection != null)
            try
            {
                fileconnection.close();
            }
            catch(IOException ioexception1)
            {
                ioexception1.printStackTrace();
            }
        return flag;
    }

    /**
     * Chosen by extension alone and case-sensitive, so ".MP3" returns null. Also null for ".dcf",
     * which importFile accepts.
     */
    public static MediaItem openMediaFile(String s, boolean flag)
        throws IOException
    {
        if(s.endsWith(".mp3"))
            return new Mp3File(s, flag);
        if(s.endsWith(".mp4") || s.endsWith(".m4a") || s.endsWith(".3gp"))
            return new Mp4File(s, flag);
        else
            return null;
    }

    /**
     * Tracks already in the library are only cleared from the pending set, so stopUpdate will not
     * count them as removed. New files are parsed and added. Files that are refused by security
     * are recorded in protectedFiles, keyed by guessed track id.
     */
    private void importFile(String s)
    {
        // Suffix check is case-sensitive; any other file is ignored and not counted in tracksSeen.
        if(!s.endsWith(".mp3") && !s.endsWith(".m4a") && !s.endsWith(".3gp") && !s.endsWith(".dcf") && !s.endsWith(".mp4"))
            return;
        tracksSeen++;
        new StringBuffer().append("Next file: ").append(s).toString();
        CacheEntry cacheentry = library.getTrackByPath(s);
        if(cacheentry != null)
        {
            library.clearPending(cacheentry);
            return;
        }
        MediaItem mediaitem = null;
        try
        {
            if(scanUnprotected)
            {
                // Empty strings and -1 are what get stored when openMediaFile returns null, so an
                // unrecognised but accepted file such as ".dcf" is still added.
                String s1 = "";
                String s5 = "";
                String s6 = "";
                String s7 = "";
                String s8 = "";
                Image image = null;
                int i1 = -1;
                mediaitem = openMediaFile(s, false);
                if(mediaitem != null)
                {
                    s1 = mediaitem.getUrl();
                    s5 = mediaitem.getDescription();
                    s6 = mediaitem.getTitle();
                    s7 = mediaitem.getDuration();
                    s8 = mediaitem.getArtist();
                    image = mediaitem.getImage();
                    i1 = mediaitem.getIndex();
                }
                new StringBuffer().append("trackNumber=").append(i1).toString();
                // Stored as 0 when the item has no image and 2 when it has one.
                byte imageTypeFlag = 0;
                
                if(image != null)
                {
                    imageTypeFlag = 2;
                    new StringBuffer().append((String)null).append(" / IMAGE!").toString();
                }

                library.addTrack(s1, s5, s6, s7, s8, s, null, imageTypeFlag, -1, -1, -1, i1);
                added++;
            } else
            if(fileExists(s))
                throw new SecurityException();
        }
        catch(SecurityException securityexception)
        {
            new StringBuffer().append("caught security exception for ").append(s).toString();
            int i = MusicLibrary.guessTrackId(s);
            // A negative id means no track could be guessed from the path; such files are dropped
            // silently.
            if(i >= 0)
            {
                new StringBuffer().append("protected: ").append(s).append(" ").append(i).toString();
                Integer integer = new Integer(i);
                // The first path seen for an id wins; later duplicates are ignored.
                if(protectedFiles.get(integer) == null)
                {
                    CacheEntry cacheentry1 = new CacheEntry(0);
                    cacheentry1.setField(24, s);
                    protectedFiles.put(integer, cacheentry1);
                }
            }
        }
        catch(RuntimeException runtimeexception)
        {
            new StringBuffer().append(s).append(" ").append(runtimeexception).toString();
            runtimeexception.printStackTrace();
            // Rethrown so the "operation cancelled" exception from checkCancelled, and any other
            // runtime failure, aborts the whole scan instead of only this file.
            throw runtimeexception;
        }
        catch(Exception exception)
        {
            new StringBuffer().append(s).append(" ").append(exception).toString();
            exception.printStackTrace();
        }
        finally
        {
            // Runs on every path, including the security and error paths.
            if(mediaitem != null)
                try
                {
                    mediaitem.load();
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
        }
    }

    /**
     * Recursive walk. "/" expands to the registered roots; every other path is listed and each
     * entry is imported. Cancellation is checked before each directory and each entry.
     */
    private void scanDirectory(String s)
        throws IOException
    {
        checkCancelled();
        new StringBuffer().append("switch to ").append(s).toString();
        if(s.equals("/"))
        {
            for(Enumeration enumeration = FileSystemRegistry.listRoots(); enumeration.hasMoreElements();)
            {
                String s1 = PathUtil.normalize((String)enumeration.nextElement());
                
                // Memory-card alias roots are skipped, so the same files are not reached and
                // imported twice through a second root.
                if(StoragePaths.isMemoryCardRoot(s1))
                {
                    new StringBuffer().append("skip alias ").append(s1).toString();
                } else
                {
                    new StringBuffer().append("root: ").append(s1).toString();
                    scanDirectory(s1);
                }
            }

        } else
        {
            String s2 = PathUtil.normalize(s);
            new StringBuffer().append("list directory ").append(s2).toString();
            
            // The database and cache directories are never scanned.
            if(s2.equals(homePath) || s2.equals(aliasPath))
                return;
            FileConnection fileconnection = null;
            try
            {
                fileconnection = (FileConnection)Connector.open(s2, 1);
                for(Enumeration enumeration1 = fileconnection.list(); enumeration1.hasMoreElements();)
                {
                    checkCancelled();
                    String s3 = (String)enumeration1.nextElement();
                    // File connection listings mark subdirectories with a trailing '/'.
                    if(s3.charAt(s3.length() - 1) == '/')
                        scanDirectory(s + s3);
                    else
                        importFile(PathUtil.normalize(s + s3));
                }

            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                ioexception.toString();
            }
            catch(SecurityException securityexception)
            {
                securityexception.printStackTrace();
                securityexception.toString();
            }
            finally
            {
                if(fileconnection != null)
                    try
                    {
                        fileconnection.close();
                    }
                    catch(IOException ioexception1)
                    {
                        ioexception1.printStackTrace();
                    }
            }
        }
    }

    private void scanAll()
    {
        checkState();
        tracksSeen = 0;
        try
        {
            // Must precede the scan so that importFile can clear each existing track from the
            // pending set.
            library.loadPendingIds();
            scanDirectory("/");
        }
        catch(RuntimeException runtimeexception)
        {
            runtimeexception.printStackTrace();
            runtimeexception.toString();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            exception.toString();
        }
        finally {
            try
            {
                // Always runs, even on cancellation, so the update is closed. The returned count
                // becomes the removed total that finish reports.
                removed = library.stopUpdate(cancelled);
            }
            catch(LibraryException dx1)
            {
                dx1.printStackTrace();
            }
        }
    }

    /**
     * Throws NullPointerException once finish has cleared instance; callers must read this while
     * the import is still live.
     */
    public static Hashtable getProtectedFiles()
    {
        return instance.protectedFiles;
    }

    /**
     * Throws AlreadyRunningException if an import is active. Otherwise it runs the scan on a new
     * thread; the thread calls finish, which reports totals to the listener and releases waiters
     * in cancel.
     */
    public static void start2(ImportListener iimportlistener)
    {
        synchronized(lock)
        {
            if(instance != null)
                throw new AlreadyRunningException(60008);
            instance = new MusicImporter(iimportlistener);
            final MusicImporter importer = instance;
            (new Thread()
            {
        
                public final void run()
                {
                    try
                    {
                        runScan(importer);
                    }
                    catch(RuntimeException runtimeexception)
                    {
                        runtimeexception.printStackTrace();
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
     * Calls finish before throwing, so a cancelled scan still notifies the listener and wakes
     * cancel.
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
     * Blocks the caller until finish sets instance to null and notifies the lock. The wait
     * releases the lock so the scan thread can get in.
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
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
            new StringBuffer().append("after wait ").append(instance).toString();
        }
    }

    /**
     * Idempotent: the second caller finds instance null and returns. The listener is invoked while
     * the lock is held.
     */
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
                    listener.onImportProgress(added, removed);
                }
                catch(RuntimeException runtimeexception)
                {
                    runtimeexception.printStackTrace();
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

    public static MusicImporter getInstance() {
        return instance;
    }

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
