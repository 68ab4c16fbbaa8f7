/*
 * Runs one track download on top of FileDownloader. Before handing over to the base transfer, run
 * checks the resume limit, duplicate requests, the open MusicLibrary and free space. It also
 * queues the album image, and reports completion at once when the track is already on disk. During
 * the transfer it retries chunk reads, picks the file extension from the content type and
 * registers the track in the library. Status changes 5 and 6 send the reports "900" and "954" to
 * baseUrl. Errors pass through finish and notifyError, which drop the library entry and hand an
 * ErrorCodeException to resultSink.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DownloadOperation
extends FileDownloader
implements DownloadListener
{
    /**
     * Serves two limits: the number of runs allowed without resumeAllowed, and the read attempts
     * per chunk in readChunk.
     */
    public int maxRetries = 3;
    private int resumeCount = 0;
    /**
     * Holds the constructor's parentId; handleStatus appends a status code to it to build the
     * report URL.
     */
    private String baseUrl = null;
    public int objectId = -1;
    public String title = null;
    public String artist = null;
    private String categoryId = null;
    public String description = null;
    private String albumArtUrl = null;
    public String targetPath = null;
    public String albumPath;
    public int sourceType = -1;
    public int mediaType = -1;
    /**
     * Starts at 32; the constructor ORs in any stored value and 0x40, and the result is stored
     * with the track.
     */
    public byte flags = 32;
    public Attributes browser = null;
    /**
     * The fixed seed makes every instance draw the same sequence for the simulated read failure.
     */
    private final Random random = new Random(1L);
    /**
     * Once set, fetchFileSize keeps throwing until readChunk clears it.
     */
    private boolean failed = false;
    /**
     * Receives the ErrorCodeException built in notifyError; when it is null, errors are not
     * reported.
     */
    public ViewManager resultSink;
    /**
     * nextFloat returns values in [0, 1), so at 1.0 fetchFileSize never starts a failure; 0.25
     * would fail about three reads in four.
     */
    public double failureRate = 1.0;
    
    /**
     * paths[0] is the path without extension, and ".dcf" is the default until the content type is
     * known. paths[1] is the album image path. Flag 0x40 is always set, on top of the default 32
     * and any value stored under 65542.
     */
    public DownloadOperation(final String url, final String parentId, final long expectedSize, final MediaNode cacheEntry, final String[] paths) {
        super(url, paths[0] + ".dcf", expectedSize);
        this.url = url;
        this.baseUrl = parentId;
        this.objectId = cacheEntry.getInteger(40).intValue();
        this.title = cacheEntry.name;
        this.categoryId = cacheEntry.getString(10);
        this.description = cacheEntry.getString(25);
        this.artist = cacheEntry.getString(7);
        this.albumArtUrl = cacheEntry.getString(44);
        this.sourceType = cacheEntry.getInteger(35).intValue();
        this.mediaType = cacheEntry.getInteger(16).intValue();
        final Object storedFlags;
        if ((storedFlags = cacheEntry.getAttribute(65542)) != null) {
            // The stored value is unboxed to byte, so it must be a Byte at runtime.
            this.flags |= (byte)storedFlags;
        }
        this.targetPath = paths[0] + ".dcf";
        this.flags |= 0x40;
        this.albumPath = paths[1];
        this.sleepMillis = 0;
    }
    
    public final void run() {
        // With maxRetries 3, the fourth run ends with 70001 unless the base class allows resuming.
        if (++this.resumeCount > this.maxRetries && !this.resumeAllowed) {
            this.finish(70001);
        }
        else {
            new StringBuffer().append("DownloadOperation is to be started. Times resumed: ").append(this.resumeCount).toString();
            final ConnectionManager manager;
            // Another registered download of the same url (registered first) leaves nothing to do.
            if ((manager = (ConnectionManager) ObjectCache.get(1)).findFileRequest(this.url, true) != this) {
                // Code -1 ends without the "954" report, and notifyError treats it as silent.
                this.finish(-1);
            }
            else {
                final MusicLibrary library;
                if ((library = MusicLibrary.getOpenInstance()) == null) {
                    this.finish(70001);
                    return;
                }
                final MediaNode entry;
                try {
                    entry = library.findByKey(this.objectId);
                }
                catch (Exception ex) {
                    this.finish(70001);
                    return;
                }
                // Stays empty when the track is not in the library, so the existing-file shortcut
                // below is skipped.
                String libraryPath = "";
                if (entry != null) {
                    libraryPath = entry.getString(24);
                    new StringBuffer().append("MO *in* library: ").append(libraryPath).toString();
                }
                if (this.isCancelled()) {
                    this.finish(-1);
                }
                else {
                    final long freeSpace;
                    final int hasSpace;
                    // Space counts only when it strictly exceeds expectedSize: 5000 free for 5000
                    // needed gives no space. A non-numeric "diskspace" value makes Long.parseLong
                    // throw out of run.
                    if ((hasSpace = ((freeSpace = Long.parseLong(ConnectionManager.getProperty("diskspace"))) - this.expectedSize > 0L) ? 1 : 0) != 0) {
                        // Clearing the flag lets the next out-of-space error be shown again (see
                        // notifyError).
                        Theme.setProperty("SPACE_AVAILABLE", new Boolean(false));
                    }
                    new StringBuffer().append("Space available: ").append(freeSpace).append(" -> Space needed: ").append(this.expectedSize).append(" -> Remaing space: ").append(freeSpace - this.expectedSize).toString();
                    if (hasSpace != 0) {
                        // The album image is requested even when the track file already exists,
                        // but only if there is space.
                        this.download();
                    }
                    if ((libraryPath.length() != 0 && MusicLibrary.fileExists(libraryPath)) || hasSpace == 0) {
                        if (hasSpace == 0) {
                            this.finish(79999);
                        }
                        else if (this.isCancelled()) {
                            this.finish(-1);
                        }
                        else {
                            // The file is already present, so completion is reported and waited on
                            // directly instead of downloading.
                            this.handleStatus("900");
                            if (this.getListeners() != null) {
                                final Enumeration<LinkCallback> elements = this.getListeners().elements();
                                while (elements.hasMoreElements()) {
                                    final LinkCallback downloadListener = elements.nextElement();
                                    // Status 7 sets base status 5 without sending "900" again
                                    // before each listener is told.
                                    this.setStatus(7);
                                    downloadListener.onEvent(this);
                                }
                            }
                            // Calls the base method directly, so the overridden case 5 does not
                            // repeat the report sent above.
                            super.setStatus(5);
                        }
                    }
                    else {
                        new StringBuffer().append("Download ready to start... ").append(this.url).toString();
                        // Hands over to the base transfer, which calls back into readChunk,
                        // hasContentType, removeJunkFrom and onFileReady.
                        super.run();
                    }
                }
            }
        }
    }
    
    private void finish(final int code) {
        // Any real error code goes through the override, so status 6 also sends the "954" report.
        if (code != -1) {
            this.setStatus(6);
        }
        else {
            super.setStatus(6);
        }
        // The code is passed as a decimal string, which notifyError parses back.
        this.notifyError(new StringBuffer().append(code).append("").toString());
    }
    
    private void download() {
        // Nothing to fetch unless both the image URL and its file path are non-empty.
        if (!TextUtils.isNotEmpty(this.albumArtUrl) || !TextUtils.isNotEmpty(this.albumPath)) {
            return;
        }
        FileConnection connection = null;
        try {
            connection = (FileConnection)Connector.open(this.albumPath, Connector.READ_WRITE);
            // An existing image file ends here; the finally block still closes the connection. If
            // opening fails, the image is still requested.
            if (connection.exists()) {
                return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex) {}
        }
        new StringBuffer().append("Requesting the album image: ").append(this.albumArtUrl).toString();
        final ResourceRequest networkRequest;
        (networkRequest = new ResourceRequest(this.albumArtUrl, this, (ResponseCache) ObjectCache.get(3), 7, null)).setContentType(1);
        ((ConnectionManager) ObjectCache.get(1)).enqueue(networkRequest);
    }
    
    private void handleStatus(final String code) {
        if (TextUtils.isNotEmpty(this.baseUrl)) {
            final ConnectionManager manager = ConnectionManager.getInstance();
            final ResourceRequest networkRequest;
            (networkRequest = new ResourceRequest(this.baseUrl + code, null, null, 10, null)).setCacheEnabled(false);
            manager.enqueue(networkRequest);
            // Only the "900" report waits, so a cancel during the wait still ends it early.
            if (!this.cancelled && "900".equals(code)) {
                try {
                    final int delay = Integer.parseInt(AppConfig.getInstance().get("download.ro.delay"));
                    new StringBuffer().append("Waiting for ").append(delay).append(" ms.").toString();
                    final long end = System.currentTimeMillis() + delay;
                    // Sleeps in one-second steps and checks cancel between them; a delay of 2500
                    // ms gives three sleeps. A missing or non-numeric setting skips the wait.
                    while (System.currentTimeMillis() < end && !this.isCancelled()) {
                        Thread.sleep(1000L);
                    }
                }
                catch (Exception ex) {
                    new StringBuffer().append("Will not wait (").append(ex.getMessage()).append(").").toString();
                }
            }
        }
        // The download entry is removed on "900" even when baseUrl is empty and no report was
        // sent.
        if ("900".equals(code)) {
            try {
                final MediaNode download;
                if ((download = MusicLibrary.getOpenInstance().findTrackByKey(this.objectId)) != null) {
                    MusicLibrary.getOpenInstance().removeDownloadEntry(download);
                }
            }
            catch (ErrorCodeException ex) {}
        }
    }
    
    /**
     * Cases 5 and 6 send their report before the base status changes; 7 is a quiet alias for 5;
     * any other value passes straight through.
     */
    public final void setStatus(final int newStatus) {
        switch (newStatus) {
            case 5: {
                this.handleStatus("900");
                break;
            }
            case 6: {
                this.handleStatus("954");
                break;
            }
            case 7: {
                super.setStatus(5);
                return;
            }
            default: {
                break;
            }
        }
        super.setStatus(newStatus);
    }
    
    public final Vector getListeners() {
        return super.getListeners();
    }
    
    /**
     * The base listeners are notified first, then the track is removed from the library. If the
     * lookup or delete throws, resultSink is not told.
     */
    public final void notifyError(final String message) {
        super.notifyError(message);
        try {
            final MediaNode entry;
            if ((entry = MusicLibrary.getOpenInstance().findByKey(this.objectId)) != null) {
                MusicLibrary.getOpenInstance().deleteFromLibrary(entry);
            }
        }
        catch (Exception ex) {
            return;
        }
        if (this.resultSink != null) {
            int errorCode = 70001;
            try {
                // A message that is not a number keeps the default 70001; -1 stays silent.
                if ((errorCode = (Integer.valueOf(message)).intValue()) == -1) {
                    return;
                }
            }
            catch (NumberFormatException ex) {}
            // An out-of-space error is shown once: later ones return while SPACE_AVAILABLE is
            // true, until run clears it.
            if (errorCode == 79999) {
                final Object property;
                if ((property = Theme.getProperty("SPACE_AVAILABLE")) != null && (boolean)property) {
                    return;
                }
                Theme.setProperty("SPACE_AVAILABLE", new Boolean(true));
            }
            final ErrorCodeException error = new ErrorCodeException(errorCode);
            final MediaNode download;
            if ((download = MusicLibrary.getOpenInstance().findTrackByKey(this.objectId)) != null) {
                // The error code is saved on the download entry, and the entry's artist and name
                // go into the error details.
                download.setAttribute(65555, new Integer(errorCode));
                MusicLibrary.getOpenInstance().saveDownload(download, true);
                error.details = new String[] { download.getString(7) + " - " + download.name, message };
            }
            this.resultSink.handleError(error);
        }
    }
    
    // Simulated read failure; once triggered it keeps failing until the flag is reset.
    private void fetchFileSize() throws IOException {
        if (!(this.random.nextFloat() > this.failureRate) && !this.failed) {
            return;
        }
        this.failed = true;
        throw new IOException("Random exception");
    }
    
    /**
     * Each call tries at most maxRetries reads, 3 by default, with 3-second pauses between them.
     * Because failed is cleared only here, one simulated failure uses up the remaining attempts.
     * After the last failure the download is discarded and -1 is returned; if maxRetries is 0 or
     * less, no read happens and 0 is returned.
     */
    public final int readChunk(final InputStream inputStream, final byte[] buffer) throws IOException {
        int read = 0;
        int attempts = this.maxRetries;
        this.failed = false;
        while (--attempts >= 0) {
            try {
                this.fetchFileSize();
                read = inputStream.read(buffer);
            }
            catch (IOException ex) {
                ex.getMessage();
                if (attempts > 0) {
                    new StringBuffer().append("Download error. Attempts left: ").append(attempts).toString();
                    try {
                        Thread.sleep(3000L);
                    }
                    catch (InterruptedException ex3) {
                        ex3.printStackTrace();
                    }
                    continue;
                }
                this.discard();
                read = -1;
            }
            break;
        }
        return read;
    }
    
    /**
     * Returns false when the base class should stop reading the stream itself, that is, for no
     * content type or a WBXML page.
     */
    public final boolean hasContentType(final InputStream inputStream) {
        String extension = null;
        super.hasContentType(inputStream);
        if (this.contentType == null) {
            this.cancel();
            return false;
        }
        if (this.contentType.startsWith("application/vnd.wap.wbxml")) {
            if (this.browser != null) {
                final Vector args;
                (args = new Vector(2)).addElement(inputStream);
                args.addElement(this.url);
                // The browser takes over the stream as a page to parse, so the download is
                // discarded rather than cancelled.
                this.browser.clearProperty("rn1://browser/parsePageWithStream", args);
                this.discard();
            }
            else {
                this.cancel();
            }
            return false;
        }
        // DRM content keeps the ".dcf" target and is not added to the library here, unless the
        // config renames it to ".3gp".
        if ("application/vnd.oma.drm.content".equals(this.contentType)) {
            extension = ".dcf";
            this.flags |= 0x40;
            if (AppConfig.getInstance().getBoolean("player.dcf.rename3gp", false)) {
                extension = ".3gp";
            }
        }
        else if ("audio/mpeg".equals(this.contentType)) {
            this.flags |= 0;
            extension = ".mp3";
        }
        else if ("audio/3gpp".equals(this.contentType)) {
            this.flags |= 0;
            extension = ".3gp";
        }
        else if ("audio/mp4".equals(this.contentType)) {
            this.flags |= 0;
            extension = ".mp4";
        }
        else if ("audio/aac".equals(this.contentType)) {
            this.flags |= 0;
            extension = ".aac";
        }
        else if ("audio/x-m4a".equals(this.contentType)) {
            this.flags |= 0;
            extension = ".m4a";
        }
        // An unknown type leaves the extension null, so the file keeps its ".dcf" name, no track
        // is added and true is still returned.
        if (extension != null && !".dcf".equals(extension)) {
            final String newPath = PathUtil.replaceExtension(this.targetPath, extension);
            this.fileName = newPath;
            new StringBuffer().append("Extension for the file: ").append(extension).toString();
            try {
                MediaNode entry;
                // The track is added when it is new, or replaced under its existing id, with the
                // renamed path and the flags collected so far.
                if ((entry = MusicLibrary.getOpenInstance().findByKey(this.objectId)) == null) {
                    MusicLibrary.getOpenInstance().addTrack(this.title, this.artist, this.description, "0", this.categoryId, newPath, this.albumPath, this.flags, this.objectId, this.sourceType, this.mediaType, -1);
                }
                else {
                    MusicLibrary.getOpenInstance().replaceTrack(entry.id, this.title, this.artist, this.description, "0", this.categoryId, newPath, this.albumPath, this.flags, this.objectId, this.sourceType, this.mediaType, -1);
                }
            }
            catch (Exception ex) {
                // A library failure ends the operation, yet true is still returned to the base
                // class.
                this.finish(70001);
            }
        }
        return true;
    }
    
    /**
     * Returns true only when the "drm.delete" setting is false. A new download (bytesDone 0) then
     * gets maxPackets filler bytes written first; a resumed one keeps its existing prefix.
     */
    public final boolean removeJunkFrom(final OutputStream outputStream) {
        final boolean canResume = AppConfig.getInstance().getBoolean("drm.delete", true);
        new StringBuffer().append("m_resumeDownload=").append(this.resumeAllowed).append(" m_downloadOffset=").append(this.bytesDone).append(" canResume=").append(canResume).toString();
        if (!canResume && this.bytesDone == 0L) {
            try {
                outputStream.write(PathUtil.createFilledBytes(this.maxPackets));
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return !canResume;
    }
    
    /**
     * This runs under lock with status 8 for the duration of the copy. It copies the file to
     * destPath without its maxPackets header, deletes the source, and then restores the previous
     * status. It refuses to overwrite an existing target.
     */
    public final void onFileReady(final String sourcePath, final String destPath, final FileConnection fileConnection) {
        // Holding the lock keeps the status at 8 for the whole copy. The saved status is then
        // restored through the override, so a saved 5 or 6 sends its report again.
        synchronized (this.lock) {
            final int status = this.status;
            this.setStatus(8);
            OutputStream outputStream = null;
            InputStream inputStream = null;
            FileConnection destConnection = null;
            try {
                inputStream = fileConnection.openInputStream();
                if ((destConnection = (FileConnection)Connector.open(destPath)).exists()) {
                    // Reaches the catch, so nothing is copied and the source file is kept.
                    throw new Exception("File already exists");
                }
                destConnection.create();
                outputStream = destConnection.openOutputStream();
                // Skips the maxPackets prefix that removeJunkFrom may have written.
                StringUtil.skipFully(inputStream, this.maxPackets, true);
                final byte[] buffer = new byte[1000];
                int read;
                while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                inputStream.close();
                outputStream.close();
                new StringBuffer().append("Deleting file ").append(sourcePath).toString();
                // The source is deleted only after a full copy; any exception before this leaves
                // it in place.
                fileConnection.delete();
                fileConnection.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (destConnection != null) {
                        destConnection.close();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.setStatus(status);
        }
    }
    
    /**
     * The image is read in chunks of up to length bytes until the stream ends, and each chunk is
     * written. If saving fails, any partly created file is deleted so a later request can retry.
     */
    public final void onComplete(final ResourceRequest networkRequest, final InputStream inputStream, final long length) {
        FileConnection fileConnection = null;
        OutputStream outputStream = null;
        try {
            if (!(fileConnection = (FileConnection)Connector.open(this.albumPath, Connector.READ_WRITE)).exists()) {
                fileConnection.create();
                outputStream = fileConnection.openOutputStream();
                // The buffer is sized from the reported length. A length of 0 makes read return 0
                // at once, leaving an empty file. A negative length throws, so the catch deletes
                // the file.
                final byte[] buffer = new byte[(int)length];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            }
            else {
                new StringBuffer().append("Album image already exist [").append(this.albumPath).append("]").toString();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            new StringBuffer().append("Unable to save the album image [").append(this.albumPath).append("]: ").append(ex.getMessage()).toString();
            // Deleting the partial file lets a later download request the image again.
            if (fileConnection != null && fileConnection.exists()) {
                try {
                    fileConnection.delete();
                }
                catch (Exception ex2) {}
            }
        }
        finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (fileConnection != null) {
                    fileConnection.close();
                }
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Image failures are ignored and do not affect the track download.
     */
    public final void onFailure(final ResourceRequest networkRequest, final Exception ex) {
    }
    
    public final void addListener(final LinkCallback downloadListener) {
        super.addListener(downloadListener);
        if (downloadListener != null) {
            // A new listener gets the current progress at once instead of waiting for the next
            // update.
            downloadListener.onProgress(this.bytesReceived, this.expectedSize);
        }
    }
    
    public final void nextDownloadId() {
        // Blocks until the worker thread ends; an interrupt is printed and the method returns
        // without waiting further.
        if (this.worker != null) {
            try {
                this.worker.join();
                return;
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
