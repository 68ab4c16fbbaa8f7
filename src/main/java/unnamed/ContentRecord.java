/*
 * Holds one downloadable content item: parallel arrays of URLs, names and sizes, a DRM scheme
 * string and the ContentNode it describes. The arrays are filled either by copying whole arrays in
 * the second constructor or one slot at a time through the add methods after the capacity
 * constructor. Storage paths and the file name are computed lazily: the first call to any of the
 * three path getters runs resolve, which asks the media store for a base path built from the
 * source node's fields and then picks file extensions from the DRM scheme.
 */
package unnamed;

public final class ContentRecord {

    public long contentId;

    /**
     * Set only at the end of resolve, so a resolve that throws leaves it false and the next getter
     * call tries again.
     */
    private boolean resolved;

    private String[] paths;

    private String fileName;

    private String filePath;

    public String[] urls;

    private int urlCount;

    public String[] names;

    private int nameCount;

    public long[] sizes;

    private int sizeCount = 0;

    /**
     * Defaults to the first OMA scheme, so a record whose scheme is never changed resolves to a
     * .dcf or configured extension.
     */
    public String drmScheme = "omadrm1";

    public ContentNode source = null;

    public boolean enabled = false;

    public boolean locked = false;

    public int selectedIndex = -1;

    public long offset = 0L;

    public int count = 0;

    /**
     * Slots not yet filled by the add methods stay null or 0; a zero or negative capacity is
     * rejected before any array is made.
     */
    public ContentRecord(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException();
        }
        this.urlCount = 0;
        this.nameCount = 0;
        this.contentId = -1L;
        this.urls = new String[capacity];
        this.names = new String[capacity];
        this.sizes = new long[capacity];
    }

    /**
     * Copies each input array, so later changes to the caller's arrays do not reach this record,
     * and sets each counter to the full length, leaving no free slot for the add methods. A null
     * array throws NullPointerException at its length.
     */
    public ContentRecord(long id, ContentNode source, String[] urls, String[] names, long[] sizes) {
        this.contentId = id;
        this.urls = new String[urls.length];
        System.arraycopy(urls, 0, this.urls, 0, urls.length);
        this.urlCount = urls.length;

        this.names = new String[names.length];
        System.arraycopy(names, 0, this.names, 0, names.length);
        this.nameCount = names.length;

        this.sizes = new long[sizes.length];
        System.arraycopy(sizes, 0, this.sizes, 0, sizes.length);
        this.sizeCount = sizes.length;

        this.source = source;
    }

    public final void addUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException();
        }
        // Once urlCount reaches the array length, this store throws
        // ArrayIndexOutOfBoundsException.
        this.urls[this.urlCount++] = url;
    }

    public final void addName(String name) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        this.names[this.nameCount++] = name;
    }

    public final void addSize(long size) {
        this.sizes[this.sizeCount++] = size;
    }

    /**
     * Sums every slot of sizes, not only the first sizeCount, so unfilled slots add 0; e.g.
     * capacity 3 with sizes 100 and 250 added gives 350.
     */
    public final long getTotalSize() {
        long total = 0L;
        for (int i = 0; i < this.sizes.length; ++i) {
            total += this.sizes[i];
        }
        return total;
    }

    public final void setSource(ContentNode node) {
        if (node == null) {
            throw new IllegalArgumentException();
        }
        this.source = node;
    }

    public final boolean isMradea() {
        return "mradea".equals(this.drmScheme);
    }

    public final boolean isOmadrm1() {
        return "omadrm1".equals(this.drmScheme);
    }

    /**
     * Both the 2 and 2.1 scheme strings take the second OMA branch in resolve and share its
     * extension choice.
     */
    public final boolean isOmadrm2() {
        return "omadrm2".equals(this.drmScheme) || "omadrm21".equals(this.drmScheme);
    }

    public final String[] getPaths() {
        if (!this.resolved) {
            resolve();
        }
        return this.paths;
    }

    public final String getFilePath() {
        if (!this.resolved) {
            resolve();
        }
        return this.filePath;
    }

    public final String getFileName() {
        if (!this.resolved) {
            resolve();
        }
        return this.fileName;
    }

    /**
     * Requires source to be set, since its fields feed the media store; data[0] is the base path
     * whose extension gets replaced and data[1] becomes fileName.
     */
    private void resolve() {
        String path;
        MediaStore mdb = (MediaStore) ObjectCache.get(2);
        // The source's track id (40), index (35), artist (7), album (25) and file name (24).
        String[] data = mdb.buildStoragePaths(((Integer) this.source.getValue(40)).intValue(), ((Integer) this.source.getValue(35)).intValue(), this.source.getString(7), this.source.getString(25), this.source.getString(24));
        path = data[0];
        this.fileName = data[1];
        // The mradea scheme yields two paths: index 1 is the base path with a .RAD extension and
        // is the one filePath names, and index 0 is a store name built from the base path's file
        // name, placed under the EA directory.
        if (isMradea()) {
            this.paths = new String[2];
            this.paths[1] = FileUtils.replaceExtension(path, ".RAD");
            this.paths[0] = new StringBuffer().append(StorageManager.getEaPath()).append(ByteCodec.buildStoreName(FileUtils.fileName(path))).toString();
            this.filePath = this.paths[1];
        } else {
            String ext = null;
            String scheme;
            if (isOmadrm1()) {
                ext = ".dcf";
                // With the rename option on, the configured extension replaces .dcf, and .3gp is
                // used when that setting is empty.
                if (AppConfig.getInstance().getBoolean("player.dcf.rename3gp", false)) {
                    ext = AppConfig.getInstance().get("player.dcf.fileextension");
                    if (!TextUtils.isNotEmpty(ext)) {
                        ext = ".3gp";
                    }
                }
            } else if (isOmadrm2()) {
                ext = ".odf";
                if (AppConfig.getInstance().getBoolean("player.dcf.rename3gp", false)) {
                    ext = ".3gp";
                }
            } else {
                // Plain formats map straight to an extension; e.g. scheme mp3 with base path a/b.x
                // gives a/b.mp3. Any other scheme leaves ext null and fails below.
                scheme = this.drmScheme;
                if ("mp3".equals(scheme)) {
                    ext = ".mp3";
                } else if ("plain3gp".equals(scheme)) {
                    ext = ".3gp";
                } else if ("3gp".equals(scheme)) {
                    ext = ".3gp";
                } else if ("mp4".equals(scheme)) {
                    ext = ".mp4";
                } else if ("aac".equals(scheme)) {
                    ext = ".aac";
                } else if ("m4a".equals(scheme)) {
                    ext = ".m4a";
                }
            }
            if (ext == null) {
                throw new StatusException(70001);
            }
            this.paths = new String[1];
            this.paths[0] = FileUtils.replaceExtension(path, ext);
            this.filePath = this.paths[0];
        }
        // filePath was captured before this loop, so it keeps the plain path while every entry in
        // paths becomes a file URL.
        for (int i = 0; i < this.paths.length; ++i) {
            this.paths[i] = FileUtils.toFileUrl(this.paths[i]);
        }
        this.resolved = true;
    }
}
