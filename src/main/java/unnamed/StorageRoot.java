/*
 * Describes one candidate root for StorageLocator's storage choice, with its music traits worked
 * out in the constructor by probing the file system against StorageLocator's music root.
 * chooseStorageRoot fills freeSpace and rank, sorts first with compareBySize and then with
 * compareByRank, and asks each root in turn for findUsableDir.
 */
package unnamed;

public final class StorageRoot {

    private final String path;
    private boolean isMusicRoot;
    private String musicAlias;
    private boolean hasMusicSuffix;
    private String musicSubdir;

    public long freeSpace;
    public int rank;

    public StorageRoot(String p) {
        this.path = p;
        // True only when the path equals the music root's root URL, ignoring case; always false
        // once that value is null.
        this.isMusicRoot = p.equalsIgnoreCase(StorageLocator.getMusicRootNormalized());
        this.musicAlias = null;

        String rebased;
        // The music directory rebased onto this root is kept as musicAlias only when it differs
        // from the root and exists as a directory.
        if (StorageLocator.getMusicRoot() != null
                && !(rebased = StorageLocator.rebase(StorageLocator.getMusicRoot(), p)).equalsIgnoreCase(p)) {
            if (StorageLocator.pathStatus(rebased) == 1) {
                this.musicAlias = rebased;
            }
        }
        this.hasMusicSuffix = StorageLocator.hasSuffix(p, StorageLocator.getMusicSuffixes());
        this.musicSubdir = StorageLocator.findExistingSubdir(p, StorageLocator.getMusicSubdirs());
    }

    public final void loadFreeSpace() {
        this.freeSpace = StorageLocator.getAvailableSize(path);
    }

    /**
     * Returns 1 when this root has less free space, so sorting puts the largest free space first.
     */
    public final int compareBySize(StorageRoot o) {
        if (this.freeSpace < o.freeSpace) {
            return 1;
        } else if (this.freeSpace > o.freeSpace) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Lower rank comes first; equal ranks are decided by music root, existing alias, music suffix
     * and existing music subdirectory, each favouring the root that has the trait.
     */
    public final int compareByRank(StorageRoot o) {
        if (this.rank < o.rank) {
            return -1;
        } else if (this.rank > o.rank) {
            return 1;
        }
        if (this.isMusicRoot && !o.isMusicRoot) {
            return -1;
        } else if (!this.isMusicRoot && o.isMusicRoot) {
            return 1;
        }
        if (this.musicAlias != null && o.musicAlias == null) {
            return -1;
        } else if (this.musicAlias == null && o.musicAlias != null) {
            return 1;
        }
        if (this.hasMusicSuffix && !o.hasMusicSuffix) {
            return -1;
        } else if (!this.hasMusicSuffix && o.hasMusicSuffix) {
            return 1;
        }
        if (this.musicSubdir != null && o.musicSubdir == null) {
            return -1;
        } else if (this.musicSubdir == null && o.musicSubdir != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the first of: the music subdirectory when it lies under the alias on the music root,
     * the music directory, the alias, the root itself if it has a music suffix, or the music
     * subdirectory. With create set, it also tries the rebased music directory and then root +
     * "Music/"; otherwise it returns null.
     */
    public final String findUsableDir(boolean create) {
        if (isMusicRoot && musicAlias != null && musicSubdir != null) {
            if (FileUtils.hasPrefixIgnoreCase(musicSubdir, musicAlias)) {
                return musicSubdir;
            }
        }
        if (isMusicRoot) {
            if (create) {
                if (StorageLocator.ensureDirectory(StorageLocator.getMusicRoot(), false)) {
                    return StorageLocator.getMusicRoot();
                }
            } else if (StorageLocator.pathStatus(StorageLocator.getMusicRoot()) == 1) {
                return StorageLocator.getMusicRoot();
            }
        }
        if (musicAlias != null) {
            return musicAlias;
        }
        if (hasMusicSuffix) {
            return path;
        }
        if (musicSubdir != null) {
            return musicSubdir;
        }
        String rebased;
        if (create
                && StorageLocator.getMusicRoot() != null
                && !(rebased = StorageLocator.rebase(StorageLocator.getMusicRoot(), path)).equalsIgnoreCase(path)) {
            if (StorageLocator.ensureDirectory(rebased, false)) {
                return rebased;
            }
        }
        String sub = path + "Music/";
        if (create && StorageLocator.ensureDirectory(sub, false)) {
            return sub;
        }
        return null;
    }
}
