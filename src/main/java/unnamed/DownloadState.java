/*
 * Describes one download, with parallel arrays of source URLs, next URLs and sizes for each of its
 * files, plus retry, progress and playlist information. It is stored as a tagged record. toBytes
 * writes the fields in the format chosen by RecordStoreCache.getVersion. fromBytes reads either
 * layout back, using the high bit of tag 9 to tell which one is present. The local file names are
 * worked out lazily from library paths and the download type, then cached.
 */
package unnamed;

import java.io.IOException;

public final class DownloadState extends StorableRecord {

    public int downloadId;
    /**
     * Filled from tag 2 by fromBytes; getField and fieldHash expose field 2 as downloadId, not
     * this value.
     */
    public int parentId;
    public String contentType;
    public int startType;
    public String name2;
    public String description;
    public String mimeType;
    
    /**
     * Reloading a version-0 record sets this to downloadId.
     */
    public long lastModified = -1L;

    // downloadUrls
    private String[] urls;
    /**
     * Next free slot in urls; addUrl past the constructor's file count throws
     * ArrayIndexOutOfBoundsException.
     */
    private int urlCount = 0;
    // nextDownloadUrl
    private String[] nextUrls;
    private int nextUrlCount = 0;
    // fileSize
    private long[] sizes;
    private int sizeCount = 0;

    public String downloadType = "omadrm1";
    
    public String nextName;
    public int errorCode;
    /**
     * Bit 0x200 mirrors hidden.
     */
    public int flags;
    public boolean hidden = false;
    public boolean paused = false;
    
    /**
     * Holds the playlist id given to setSegments, or -1 when there is none.
     */
    public int segmentCount = -1;
    public int[] segments;

    /**
     * Set by the controller to the batch timestamp of the playlist that queued it.
     */
    public long progress = 0L;
    
    public byte priority;

    private String fileName;

    private String tempName;

    private String[] fileNames;

    static {
        char[] dcfPunctuationMarks = { ';', '?', '/' };
    }
    
    public int fileCount = 0;
    
    public long totalBytes;
    public byte state;
    public long doneBytes;
    
    /**
     * -1 means no recorded error; resumeDownload uses up a retry only when this differs from -1.
     */
    public int retryCount = -1;
    public int maxRetries = 2;

    /**
     * Set once resolveFileNames succeeds; the name getters resolve at most once.
     */
    private boolean namesResolved;

    public DownloadState() {
    }

    /**
     * Sizes the three parallel arrays to fileCount; the no-argument constructor leaves them for
     * fromBytes to create.
     */
    public DownloadState(int fileCount) {
        if (fileCount <= 0) {
            throw new IllegalArgumentException(
                    "download file count must be > 0");
        }
        urls = new String[fileCount];
        nextUrls = new String[fileCount];
        sizes = new long[fileCount];
        
    }

    public final void addUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException("null a url");
        }
        urls[urlCount++] = url;
    }
    
    /**
     * Decodes each stored string through the download manager's storage; a null array gives null.
     */
    private String[] decodeAll(String[] items) {
        if(items == null) {
            return null;
        }
        String[] ans = new String[items.length];
        PersistentStringIndex storage = DownloadManager2.getStorage();
        for(int i = 0; i < items.length; ++i) {
            String encoded = items[i];
            ans[i] = decodeString(encoded, storage);
        }
        return ans;
    }

    public final String[] getUrls() {
        return decodeAll(urls);
    }

    public final void addNextUrl(String url) {
        if (url == null) {
            throw new IllegalArgumentException("null next url");
        }
        nextUrls[nextUrlCount++] = url;
    }
    
    public final String[] getNextUrls() {
        return decodeAll(nextUrls);
    }

    public final void addSize(long size) {
        sizes[sizeCount++] = size;
    }

    /**
     * Adds up every slot, and slots never filled count as 0. For example, sizes [100, 250] give
     * 350.
     */
    public final long getTotalSize() {
        long total = 0;
        for (int i = 0; i < sizes.length; i++) {
            total += sizes[i];
        }

        return total;
    }

    public final boolean isMradea() {
        return "mradea".equals(downloadType);
    }

    public final boolean isOmaDrm1() {
        return "omadrm1".equals(downloadType);
    }

    public final boolean isOmaDrm2() {
        return "omadrm2".equals(downloadType)
                || "omadrm21".equals(downloadType);
    }

    /**
     * The controller passes the playlist id and the ids of all items in that playlist.
     */
    public final void setSegments(int segmentId, int[] segmentsIds) {
        segmentCount = segmentId;
        segments = segmentsIds;
    }
    
    public final String[] getFileNames() {
        if (!namesResolved) {
            resolveFileNames();
        }
        return fileNames;
    }

    public final String getFileName() {
        if (!namesResolved) {
            resolveFileNames();
        }
        return fileName;
    }

    public final String getTempName() {
        if (!namesResolved) {
            resolveFileNames();
        }
        return tempName;
    }

    /**
     * Builds paths from the library for this download. Index 0 is the base name and index 1 the
     * temporary name. The extension or file layout then depends on downloadType.
     */
    private void resolveFileNames() {
        MediaStore library = (MediaStore) ObjectCache.get(2);
        String contentType = this.contentType;
        int downloadId = this.downloadId;
        String mimeType = this.mimeType;

        String[] fileNames = library.buildStoragePaths(downloadId, startType,
            contentType, mimeType, nextName);

        String name = fileNames[0];
        this.tempName = fileNames[1];

        // mradea downloads have two files: index 0 under the EA root, built from the base name,
        // and index 1 with a .RAD extension, which is also used as fileName.
        if (isMradea()) {
            this.fileNames = new String[2];
            this.fileNames[1] = FileTypes.withExtension(name,
                    ".RAD");
            this.fileNames[0] = StorageLocator.getEaRoot()
                    + ByteCodec.buildStoreName(FileTypes.baseName(name));
            this.fileName = this.fileNames[1];

        } else {
            String ext = null;
            if(isOmaDrm1()) {
                ext = ".dcf";
                // A configured extension overrides .dcf; an empty setting falls back to .3gp.
                if(AppConfig.getInstance().getBoolean("player.dcf.rename3gp", false)) {
                    ext = AppConfig.getInstance().get("player.dcf.fileextension");
                    if(!StringUtil.isNotEmpty(ext)) {
                        ext = ".3gp";
                    }
                }
            } else if(isOmaDrm2()) {
                ext = ".odf";
                if(AppConfig.getInstance().getBoolean("player.dcf.rename3gp", false)) {
                    ext = ".3gp";
                }
            } else {
                String type = this.downloadType;
                if ("mp3".equals(type)) {
                    ext = ".mp3";
                } else if ("plain3gp".equals(type)) {
                    ext = ".3gp";
                } else if ("3gp".equals(type)) {
                    ext = ".3gp";
                } else if ("mp4".equals(type)) {
                    ext = ".mp4";
                } else if ("aac".equals(type)) {
                    ext = ".aac";
                } else if ("m4a".equals(type)) {
                    ext = ".m4a";
                }
            }

            // An unknown type throws before namesResolved is set, so the next call tries again.
            if (ext == null) {
                throw new ErrorCodeException(70001, "Unsupported download type");
            }
            this.fileNames = new String[1];
            this.fileNames[0] = FileTypes.withExtension(name, ext);
            this.fileName = this.fileNames[0];
        }
        this.namesResolved = true;
    }

    public final byte[] toBytes() {
        SerializerStream buffer = new TaggedRecordFile();
        try {
            buffer.writeString(0, name);
            buffer.writeIntAt(1, downloadId);
            buffer.writeIntAt(2, parentId);
            buffer.writeString(3, contentType);
            buffer.writeIntAt(4, startType);
            buffer.writeString(5, name2);
            buffer.writeString(6, description);
            buffer.writeString(7, mimeType);
            ByteStream stream = new ByteStream();
            // Tag 8 packs only the first file's URL, next URL and size; nulls are written as empty
            // strings.
            stream.writeString(FileTypes.nullToEmpty(urls[0]));
            stream.writeString(FileTypes.nullToEmpty(nextUrls[0]));
            stream.writeLong(sizes[0]);
            buffer.writeBytes(8, stream.toByteArray());
            // version 0 stores the flags here, later versions store the version with the high bit set
            if(RecordStoreCache.getVersion() == 0) {
                // Casting to byte keeps only the low 8 bits, so in version 0 the 0x200 hidden bit
                // is not stored.
                buffer.writeByteAt(9, (byte)flags);
            } else {
                buffer.writeByteAt(9, (byte)(0x80 | (byte)RecordStoreCache.getVersion()));
            }
            
            buffer.writeIntAt(10, retryCount);
            buffer.writeIntAt(11, maxRetries);
            String safeName = nextName != null ? nextName : "";
            buffer.writeString(12, safeName);
            buffer.writeIntAt(13, errorCode);
            
            if(RecordStoreCache.getVersion() > 0) {
                // from version 1
                buffer.writeIntAt(14, flags);
                buffer.writeLongAt(15, lastModified);
                buffer.writeString(16, downloadType);
                
                // Tag 18 starts with the number of extra files, followed by a triple for each. For
                // example, three files store 2 and then two triples.
                buffer.writeShortAt(17, (short)fileCount);
                int remaining = urls.length - 1;
                stream.reset();
                stream.writeShort(remaining);
                for(int i = 1; i < urls.length; ++ i) {
                    stream.writeString(FileTypes.nullToEmpty(urls[i]));
                    stream.writeString(FileTypes.nullToEmpty(nextUrls[i]));
                    stream.writeLong(sizes[i]);
                }
                buffer.writeBytes(18, stream.toByteArray());
                buffer.writeIntAt(19, segmentCount);
                buffer.writeLongAt(20, progress);
                
                buffer.writeByteAt(21, priority);
                buffer.writeLongAt(22, totalBytes);
                buffer.writeByteAt(23, state);
                buffer.writeLongAt(24, doneBytes);
                
                // Tag 25 is written only when a segment list was set.
                if(segments != null) {
                    buffer.writeInts(25, segments);
                }
            }
        } catch (IOException e) {
            throw new ErrorCodeException(60006);
        }

        return buffer.toByteArray();
    }
    
    /**
     * Reads back the record from toBytes. Missing tags get defaults: retryCount -1, maxRetries 0,
     * strings empty and numbers mostly -1 or 0.
     */
    public final void fromBytes(byte[] data, int recordNumber) {
        this.recordId = recordNumber;
        try {
            SerializerStream buffer = SerializerStream.decode(data);

            name = buffer.readString(0, "");
            downloadId = buffer.writeInt(1, -1);
            parentId = buffer.writeInt(2, -1);
            contentType = buffer.readString(3, "");
            startType = buffer.writeInt(4, -1);
            name2 = buffer.readString(5, "");
            description = buffer.readString(6, "");
            mimeType = buffer.readString(7, "");
            String downloadUrl0, nextUrl0; long size0;
            // When buffer.isEmpty() is true the first file's values are unpacked from tag 8;
            // otherwise they are read as three values with tag -1.
            if(buffer.isEmpty()) {
                byte[] bytes = buffer.readBytes(8, null);
                ByteStream stream = new ByteStream(bytes);
                downloadUrl0 = stream.readString();
                nextUrl0 = stream.readString();
                size0 = stream.readLong();
            } else {
                downloadUrl0 = buffer.readString(-1, null);
                nextUrl0 = buffer.readString(-1, null);
                size0 = buffer.writeLong(-1, 0L);
            }
            // initial values for arrays
            this.urls = new String[1];
            this.nextUrls = new String[1];
            this.sizes = new long[1];
            
            this.urls[0] = downloadUrl0;
            this.nextUrls[0] = nextUrl0;
            this.sizes[0] = size0;
            
            int structureVersion = 0;
            // For example, a stored byte 0x05 means version 0 with flags 5. A byte 0x81 means
            // structure version 1, and flags then come from tag 14.
            byte storedFlags = buffer.writeByte(9, (byte)0);
            if((storedFlags & 0x80) == 0) {
                flags = storedFlags;
            } else {
                // the high bit marks a structure version stored in the low seven bits
                structureVersion = storedFlags & 0x7f;
                
            }
            retryCount = buffer.writeInt(10, -1);
            maxRetries = buffer.writeInt(11, 0);
            // Guarded separately so records without these fields still load, falling back to ""
            // and -1.
            try {
                nextName = buffer.readString(12, "");
            } catch(Exception e) {
                nextName = "";
            }
            try {
                errorCode = buffer.writeInt(13, -1);
            } catch(Exception e) {
                errorCode = -1;
            }
            if(structureVersion >= 1) {
                flags = buffer.writeInt(14, 0);
                lastModified = buffer.writeLong(15, -1L);
                downloadType = buffer.readString(16, "");
                fileCount = buffer.writeShort(17, 0);
                int extra;
                if(buffer.isEmpty()) {
                    byte[] bytes = buffer.readBytes(18, null);
                    ByteStream stream = new ByteStream(bytes);
                    extra = stream.readShort();

                    this.urls = new String[1 + extra];
                    this.nextUrls = new String[1 + extra];
                    this.sizes = new long[1 + extra];
                    
                    this.urls[0] = downloadUrl0;
                    this.nextUrls[0] = nextUrl0;
                    this.sizes[0] = size0;
                    
                    for(int i = 0; i < extra; ++ i) {
                        this.urls[i + 1] = stream.readString();
                        this.nextUrls[i + 1] = stream.readString();
                        this.sizes[i + 1] = stream.readLong();
                    }
                } else {
                    extra = buffer.writeShort(-1, 0);
                    this.urls = new String[1 + extra];
                    this.nextUrls = new String[1 + extra];
                    this.sizes = new long[1 + extra];
                    
                    this.urls[0] = downloadUrl0;
                    this.nextUrls[0] = nextUrl0;
                    this.sizes[0] = size0;
                    
                    for(int i = 0; i < extra; ++ i) {
                        this.urls[i + 1] = buffer.readString(-1, null);
                        this.nextUrls[i + 1] = buffer.readString(-1, null);
                        this.sizes[i + 1] = buffer.writeLong(-1, 0L);
                    }
                }
                segmentCount = buffer.writeInt(19, -1);
                progress = buffer.writeLong(20, 0L);
                priority = buffer.writeByte(21, (byte)0);
                totalBytes = buffer.writeLong(22, 0L);
                state = buffer.writeByte(23, (byte)0);
                doneBytes = buffer.writeLong(24, 0L);
                // Failures reading the segment list are ignored, leaving segments null.
                try {
                    segments = buffer.readInts(25, null);
                } catch(Exception e) {
                }
            } else {
                // Version-0 records have none of these fields, so defaults are filled in, with
                // lastModified taking the download id.
                lastModified = downloadId;
                segmentCount = -1;
                progress = 0L;
            }
            
            // Recomputed after flags are final so hidden matches bit 0x200 in either format.
            this.hidden = (flags & 0x200) != 0;
        } catch (IOException e) {
            throw new ErrorCodeException(60005);
        }
    }
    
    public final StorableRecord createEmpty() {
        return new DownloadState();
    }
    
    /**
     * Field 2 exposes downloadId to the base record class; fieldHash returns the same number for
     * the same field.
     */
    public final Object getField(int num) {
        switch(num) {
            case 2:
                return new Integer(this.downloadId);
            default:
                return super.getField(num);
        }
    }
    
    public final int fieldHash(int num) {
        switch(num) {
            case 2:
                return this.downloadId;
            default:
                return super.fieldHash(num);
        }
    }
    
    public final String getDecodedName() {
        return decodeString(name2, DownloadManager2.getStorage());
    }
    
    /**
     * Throws unless the URL, next-URL and size arrays all have the same length.
     */
    public final void validate() {
        if (nextUrls.length != urls.length || sizes.length != urls.length) {
            throw new ErrorCodeException(
                    70001, "Inconsistent download descriptor");
        }
    }
    
}
