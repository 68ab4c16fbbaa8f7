/*
 * Rates one storage root as a place for music data and chooses a concrete directory on it. The
 * constructor works out four music features of the root once, from StorageManager's music
 * settings. StorageManager then fills freeSpace through refreshSpace, sorts with compareSpace,
 * sets rank, sorts again with compareRank, and calls pickPath on the candidates in order.
 */
package unnamed;

public final class StorageCandidate {

    public StorageCandidate(String path)
    {
        this.path = path;
        isMusicRoot = path.equalsIgnoreCase(StorageManager.getMusicRoot());
        altPath = null;
        String s;
        if(StorageManager.getMusicDir() != null && !(s = StorageManager.replaceRoot(StorageManager.getMusicDir(), path)).equalsIgnoreCase(path) && StorageManager.checkDirectoryStatus(s) == 1)
            altPath = s;
        inMusicDir = StorageManager.matchesSuffix(path, StorageManager.getMusicFolders());
        musicSubPath = StorageManager.findSuffixPath(path, StorageManager.getMusicSubfolders());
    }

    public final void refreshSpace()
    {
        freeSpace = StorageManager.getAvailableSize(path);
    }

    /**
     * More free space compares as smaller, so the roomier candidate ranks ahead. Equal space gives
     * 0.
     */
    public final int compareSpace(StorageCandidate storagecandidate)
    {
        if(freeSpace < storagecandidate.freeSpace)
            return 1;
        return freeSpace > storagecandidate.freeSpace ? -1 : 0;
    }

    /**
     * Rank decides first, with lower rank first. Ties are broken in this order: music root,
     * existing altPath, music folder suffix, found music subfolder. The side having a feature the
     * other lacks is smaller.
     */
    public final int compareRank(StorageCandidate storagecandidate)
    {
        if(rank < storagecandidate.rank)
            return -1;
        if(rank > storagecandidate.rank)
            return 1;
        if(isMusicRoot && !storagecandidate.isMusicRoot)
            return -1;
        if(!isMusicRoot && storagecandidate.isMusicRoot)
            return 1;
        if(altPath != null && storagecandidate.altPath == null)
            return -1;
        if(altPath == null && storagecandidate.altPath != null)
            return 1;
        if(inMusicDir && !storagecandidate.inMusicDir)
            return -1;
        if(!inMusicDir && storagecandidate.inMusicDir)
            return 1;
        if(musicSubPath != null && storagecandidate.musicSubPath == null)
            return -1;
        return musicSubPath != null || storagecandidate.musicSubPath == null ? 0 : 1;
    }

    public final String pickPath(boolean create)
    {
        if(isMusicRoot && altPath != null && musicSubPath != null && FileUtils.hasPrefixIgnoreCase(musicSubPath, altPath))
            return musicSubPath;
        // On the music root, the music directory is used if it can be created (create true) or
        // already exists (create false). Otherwise control falls through.
        if(isMusicRoot)
            if(create)
            {
                if(StorageManager.ensureDirectory(StorageManager.getMusicDir(), false))
                    return StorageManager.getMusicDir();
            } else
            if(StorageManager.checkDirectoryStatus(StorageManager.getMusicDir()) == 1)
                return StorageManager.getMusicDir();
        if(altPath != null)
            return altPath;
        if(inMusicDir)
            return path;
        if(musicSubPath != null)
            return musicSubPath;
        String s;
        // Only with create set: try the music directory moved onto this root, then Music/ directly
        // under the root. With create false this point yields null.
        if(create && StorageManager.getMusicDir() != null && !(s = StorageManager.replaceRoot(StorageManager.getMusicDir(), path)).equalsIgnoreCase(path) && StorageManager.ensureDirectory(s, false))
            return s;
        s = (new StringBuffer()).append(path).append("Music/").toString();
        if(create && StorageManager.ensureDirectory(s, false))
            return s;
        else
            return null;
    }

    private final String path;
    private boolean isMusicRoot;
    private boolean inMusicDir;
    private String musicSubPath;
    private String altPath;
    public long freeSpace;
    public int rank;
}
