/*
 * Downloads one URL into a local file on a worker thread, writing into a ".part" file that is
 * renamed to the target name once all expected bytes have arrived. start() launches run(), which
 * calls download() and then closes any stream or connection still held in the fields and sets the
 * final status. download() sends ranged GET requests through openConnection, which follows
 * redirects, and copyStream moves each body into the file while notifying listeners. Cancellation
 * and timeouts are shared with other threads through flags polled by isCancelled() and the
 * activityStart/timeoutSection pair read by isTimedOut().
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public class FileDownloader implements Runnable, Downloadable {
    //======================INSTANCE VARIABLES
    private static long nextId = 0;
    /**
     * Set only by configureChunking; when true, download asks for fixed chunkSize ranges instead
     * of the whole remainder in one request.
     */
    private boolean chunked = false;
    /**
     * Bytes already in the part file; it is both the offset the output stream opens at and the
     * start of the next Range header, and it grows after each packet.
     */
    public long bytesDone = 0L;
    /**
     * The local full qualified file name on a file system.
     */
    public String fileName;
    /**
     * fileName plus ".part"; data goes here and is renamed to fileName only after the range loop
     * finishes without missing bytes.
     */
    private String partFileName;
    public boolean cancelled = false;
    /**
     * Set by cancel() but not by abortNow() or discard(); only then does download delete the part
     * file when it notices cancellation after a packet.
     */
    private boolean deletePartial = false;
    /**
     * Chooses the screen callback when status becomes 4: resumeRequest instead of requestDone.
     * start() clears it.
     */
    private boolean discardRequested = false;
    public String downloadId;
    public ConnectionManager screen;
    /**
     * Set to 10 by the constructor and kept within 1..10 by setRetries; download counts its passes
     * with a local variable.
     */
    private int retries;
    public HttpHeaders headers = new HttpHeaders();
    /**
     * Also published by fetchResponseCode while the response code is awaited, so cancel() on
     * another thread can close it.
     */
    private HttpConnection httpConnection;
    private InputStream inputStream;
    private FileConnection fileConnection = null;
    private OutputStream outputStream;
    /**
     * -1 while no timed wait is running, otherwise the millisecond time the current wait began;
     * read by cancel() and isTimedOut() from other threads.
     */
    private volatile long activityStart;
    private long connectTimeout, readTimeout;
    /**
     * 1 while waiting for the response code, 2 while copying a body, 0 otherwise; picks which
     * limit isTimedOut() applies.
     */
    private volatile int timeoutSection;

    /**
     * Set by abortNow(); makes start() refuse to run again and report the request as done to the
     * screen.
     */
    private boolean interruptPending;
    /**
     * When true and the part file already exists, its size becomes bytesDone so both writing and
     * the Range header continue after the bytes on disk.
     */
    public boolean resumeAllowed = false;
    //===========================================

    public Object lock = new Object();
    /**
     * 1 after the full constructor, 0 on start, 2 when run begins, 3 once the part file is open, 4
     * when cancellation is seen, 5 on success, 6 on failure.
     */
    public int status = 0;
    /**
     * When true and the size is unknown, download asks fetchFileSize; when false, download allows
     * a second pass of its retry loop.
     */
    private boolean rangeSupported = false;
    /**
     * Negative means unknown; download replaces an unknown size with 100000000 so the range loop
     * has a bound.
     */
    public long expectedSize;
    public String contentType = "";
    /**
     * Created on the first addListener call; every notify path checks it for null.
     */
    private Vector listeners;
    /**
     * Pause before each read in copyStream, throttling the transfer; 0 disables it.
     */
    public int sleepMillis = 0;
    /**
     * Created by start(); cancel() interrupts it when called from another thread during a timed
     * wait.
     */
    public Thread worker;
    private int priority = Thread.MIN_PRIORITY;
    public String url;
    /**
     * The URL passed to the constructor; url itself is replaced by the final redirect target after
     * each openConnection.
     */
    public String initialUrl;
    /**
     * bytesDone plus the bytes of the current packet, refreshed at most about once a second and at
     * the end of each packet.
     */
    public long bytesReceived = 0L;
    /**
     * Range size per request when chunked: an expected 1000000-byte file starting from 0 is
     * fetched as 0-299999, 300000-599999, 600000-899999 and 900000-999999.
     */
    private long chunkSize = 300000L;
    public int maxPackets = 100;

    public FileDownloader() {
    }

    /**
     * Starts at status 1, the only status in which setConnectTimeout is accepted, with a 30 s
     * connect limit, a 5 min read limit and no timed wait active.
     */
    public FileDownloader( String requestString, String fileName, long expectedSize ) {
        url = requestString;
        initialUrl = url;
        this.fileName = fileName;
        partFileName = this.fileName + ".part";
        status = 1;

        this.expectedSize = expectedSize;
        downloadId = nextDownloadId();
        retries = 10;
        connectTimeout = 30 * 1000L;  // milliseconds...
        readTimeout = 5 * 60 * 1000L;
        activityStart = -1;
        timeoutSection = 0;
    }

    /**
     * Synchronized on the class so two constructors running at once cannot take the same number.
     */
    private static synchronized String nextDownloadId() {
        return "DT" + Long.toString( nextId++ );
    }

    public final void setConnectTimeout( long timeout ) {
        // After start() the status is 0 or higher than 1, so the timeout can only be changed
        // before the first run.
        if( status != 1 ) {
            throw new IllegalStateException();
        }

        // A negative value becomes Long.MAX_VALUE, which also makes fetchResponseCode skip its
        // timeout bookkeeping.
        connectTimeout = timeout;
        if( connectTimeout < 0 ) {
            // a negative timeout means no timeout
            connectTimeout = Long.MAX_VALUE;
        }
    }

    public void addListener( LinkCallback listener ) {
        if( listeners == null ) {
            listeners = new Vector();
        }

        // Vector.contains compares with equals, so an equal listener is not added twice.
        if( listeners.contains( listener ) ) {
            return;
        }

        // Add this listener if not yet exists
        listeners.addElement( listener );
    }

    public final void removeListener( LinkCallback l ) {
        if( listeners != null ) {
            listeners.removeElement( l );
        }
    }

    /**
     * Turns download()'s outcome into a status: a ReturnCodeException reports just its code, any
     * other exception reports "Exception: " and its text, and either leads to notifyError and
     * status 6.
     */
    public void run() {
        String fail = "";
        // Cleared first so the finally block closes only handles opened by this run.
        this.httpConnection = null;
        this.inputStream = null;
        this.fileConnection = null;
        this.outputStream = null;

        // Set before any I/O so listeners see that the worker has begun.
        setStatus( 2 );
        boolean ok = false;

        try {
            ok = download();
        }
        catch( ReturnCodeException rce ) {
            fail = rce.code + "";
        }
        catch( Exception ise ) {
            ise.printStackTrace();
            fail = "Exception: " + ise;
        }
        finally {
            // Each close has its own try so a failure closing one handle does not leave the later
            // ones open.
            if( this.inputStream != null ) {
                try {
                    this.inputStream.close();
                }
                catch( IOException ioe ) {
                    // Nothing to do here
                }
            }

            if( this.httpConnection != null ) {
                try {
                    this.httpConnection.close();
                }
                catch( IOException ioe ) {
                    // Nothing to do here
                }
            }

            if( this.outputStream != null ) {
                try {
                    this.outputStream.close();
                }
                catch( IOException ioe ) {
                    // Nothing to do here
                }
            }

            if( this.fileConnection != null ) {
                try {
                    this.fileConnection.close();
                }
                catch( IOException ioe ) {
                    // Nothing to do here
                }
            }
        }

        // An empty fail means no exception; a false result without one (a cancellation) keeps the
        // status 4 that isCancelled already set.
        if( fail.length() > 0 ) {
            notifyError( fail );
            setStatus( 6 );
        } else if( status != 4 && ok ) {
            setStatus( 5 );
        }
    }

    /**
     * Returns false once cancellation is seen and true after the retry passes end; connection,
     * HTTP and file errors propagate to run().
     */
    private boolean download() throws Exception {
        int retry = 1;

        if( isCancelled() ) {
            return false;
        }

        if( rangeSupported && expectedSize < 0 ) {
            expectedSize = fetchFileSize();
        }

        // An unknown size of -1 becomes 100000000 here, so without chunking the first header reads
        // "bytes=0-99999999".
        if( expectedSize < 0 ) {
            expectedSize = 100000000; // 100 MB
        }

        long bytesRead = 0L;
        long packetSize;
        long remaining;

        // A successful request later sets retry to 0, so the outer loop only repeats while no
        // request has been opened.
        if( !rangeSupported ) {
            retry = 2;
        }

        if( isCancelled() ) {
            return false;
        }

        // Clears the target file and opens the partial output file
        FileManager.deleteFile( fileName );
        // The part file is opened read-write and either resumed or overwritten from bytesDone,
        // depending on resumeAllowed.
        fileConnection = (FileConnection) Connector.open( partFileName, Connector.READ_WRITE );

        // A newly created file has no data, so bytesDone restarts at 0 for both the write offset
        // and the range.
        if( !fileConnection.exists() ) {
            fileConnection.create();
            bytesDone = 0L;
        } else if( resumeAllowed ) {
            bytesDone = fileConnection.fileSize();
        }


        // Status 3 is reported once the file is ready and before any network request.
        setStatus( 3 );

        // Resuming a 40000-byte part file opens the stream at offset 40000, matching the range
        // that starts at byte 40000.
        outputStream = fileConnection.openOutputStream( bytesDone );

        // removeJunkFrom, hasContentType, onFileReady and readChunk are public hooks; the default
        // removeJunkFrom returns false, which selects the plain rename at the end.
        boolean removeJunk = removeJunkFrom(outputStream);

        // May switch on chunking and reset chunkSize from the "download.chunked" config flag
        // before the first range is sized.
        configureChunking();

        while( retry-- > 0 ) {
            // Without chunking, or when the whole file fits in one chunk, a packet is everything
            // still missing.
            packetSize = remaining = expectedSize - bytesDone;
            if( expectedSize > chunkSize && chunked ) {
                packetSize = chunkSize;
            }


            while( remaining > 0 && !isCancelled() ) {
                // now try to download;
                // request only the part that we don't have yet
                long startRange = bytesDone;
                // The end is inclusive: 300000 done with a 300000-byte packet gives
                // "bytes=300000-599999".
                long endRange = bytesDone + packetSize - 1;

                // Put into the shared headers object, replacing the previous packet's range;
                // fetchFileSize removes it before its HEAD request.
                headers.put( "Range", "bytes=" + startRange + "-" + endRange );

                try {
                    // openConnection also stores the final redirect target in url, so later
                    // packets go straight there.
                    httpConnection = openConnection(
                            FileTypes.resolvePath( url, null ),
                            HttpConnection.GET,
                            headers );
                    // when you get the packet, reset the fails...
                    retry = 0;
                }
                catch( Exception e ) {
                    // The failure is printed and rethrown so run() reports it.
                    e.printStackTrace();
                    throw e;
                }
                // Kept in the field so run()'s finally block can close it if copying fails.
                inputStream = httpConnection.openInputStream();
                contentType = httpConnection.getHeaderField( "Content-Type" );

                // The default hook only rejects a response without a Content-Type header; run()
                // then reports "70001".
                if( !hasContentType(inputStream) ) {
                    throw new ReturnCodeException( 70001 );
                }
                if( isCancelled() ) {
                    return false;
                }

                // check the real packet size; if it's smaller
                // assume this is the last packet from the mo;
                long realPacketSize;
                // HttpConnection.getLength gives -1 when the length is unknown; then packetSize
                // and remaining become -1, copyStream reads to end of stream, and remaining goes
                // negative so the loop ends.
                realPacketSize = httpConnection.getLength();
                // A shorter body is treated as the last packet: asking for 300000 and getting
                // 120000 sets remaining to 120000, which the copy brings to 0.
                if( realPacketSize < packetSize ) {
                    packetSize = realPacketSize;
                    remaining = realPacketSize;
                }

                // copy the packet from HTTP to file
                bytesRead = copyStream( inputStream, outputStream, realPacketSize );
                // Each range is its own request, so the stream and connection are closed and
                // cleared after every packet.
                inputStream.close();
                inputStream = null;
                httpConnection.close();
                httpConnection = null;
                bytesDone += bytesRead;
                remaining -= bytesRead;
                // Shrinks the last range so it does not run past what is missing.
                packetSize = Math.min(
                        remaining,
                        packetSize );

                // Checked after each packet; the part file is deleted only when deletePartial is
                // set.
                if( isCancelled() ) {
                    if( deletePartial ) {
                        // delete the partial file
                        outputStream.close();
                        FileManager.deleteFile( partFileName );
                    }
                    return false;
                }
            }
            // Missing bytes skip closing and renaming and return to the retry loop, which repeats
            // only while retry stays positive.
            if( remaining > 0 ) {
                continue; // resume...
            }

            // close output file; and rename
            outputStream.close();
            outputStream = null;

            // FileConnection.rename takes a name within the same directory, so only the name part
            // of fileName is passed.
            String newName = PathUtil.getFileName( fileName );

            // When the hook asked for junk removal, onFileReady is left to produce the final file
            // instead of the rename.
            if( removeJunk ) {
                onFileReady(partFileName, fileName, fileConnection);
            } else {
                // If the rename fails, the existing target is deleted and the rename retried; a
                // second failure propagates to run().
                try {
                    fileConnection.rename( newName );
                } catch ( IOException e ) {
                    // 2nd try after removing the target file
                    FileManager.deleteFile( fileName );
                    fileConnection.rename( newName );
                }
            }
        }

        // run() turns this into status 5 only when the status is not already 4.
        return true;
    }

    /**
     * Called with the part file's stream before any data is written; the default keeps the rename
     * path.
     */
    public boolean removeJunkFrom(OutputStream outputStream) {
        return false;
    }

    public void onFileReady(String partFileName, String fileName, FileConnection fileConnection) {
    }

    /**
     * The stream argument is not read here; only the presence of the Content-Type header decides.
     */
    public boolean hasContentType(InputStream inputStream) {
        if( contentType == null ) {
            return false;
        }

        return true;
    }

    /**
     * With chunking on, configureChunking's 100000000 is used without a request; otherwise a HEAD
     * request's length is used, and any failure leaves -1 after closing the connection.
     */
    private long fetchFileSize() {
        long size;
        size = configureChunking();

        if( size == -1 ) {
            HttpConnection testCon = null;

            try {
                // Remove any possible range header
                headers.remove( "Range" );
                testCon = openConnection( url, HttpConnection.HEAD, headers );

                size = testCon.getLength();

                testCon.close();
            }
            catch( Exception e ) {
                try {
                    if( testCon != null ) {
                        testCon.close();
                    }
                }
                catch( IOException ioe ) {
                    // Nothing to do here
                }
            }
        }

        return size;
    }

    /**
     * Returns 100000000 when the config flag is on, otherwise -1, and also restores chunkSize to
     * 300000 in that case.
     */
    public final long configureChunking() {
        //hack to make chunking work on S40
        long size = -1;
        if( AppConfig.getInstance().getBoolean(
                "download.chunked", false ) ) {
            size = 100000000;
            chunkSize = 300000L;
            chunked = true;
        }
        return size;
    }

    /**
     * Each call on a cancelled task sets status 4, but setStatus ignores repeats, so the screen
     * and listeners hear of it once.
     */
    public final synchronized boolean isCancelled() {
        if( !cancelled ) {
            return false;
        }

        setStatus( 4 );
        return true;
    }

    /**
     * Sets the flags, and only while a timed wait is running also interrupts the worker and closes
     * the connection so a blocked wait returns.
     */
    public final synchronized void cancel() {
        cancelled = true;
        deletePartial = true;

        if( activityStart > -1 ) {
            if( worker != null && Thread.currentThread() != worker ) {
                worker.interrupt();
            }

            if( httpConnection != null ) {
                try {
                    httpConnection.close();
                }
                catch( IOException ioe ) {
                    // nothing to do here
                }
            }
        }
    }

    /**
     * Cancels without deleting the part file or closing the connection; interruptPending then
     * stops start() from running again.
     */
    public final synchronized void abortNow() {
        synchronized( lock ) {
            cancelled = true;
            interruptPending = true;
        }
    }

    /**
     * Cancels without deleting the part file; status 4 then calls the screen's resumeRequest.
     */
    public final synchronized void discard() {
        cancelled = true;
        discardRequested = true;
    }

    /**
     * Returns the bytes copied, stopping at packetSize bytes, at end of stream or on cancellation;
     * an exception is held until the timeout bookkeeping is cleared and then rethrown.
     */
    private long copyStream(
            InputStream inputStream, OutputStream outputStream, long packetSize )
            throws Exception {
        //track the total amount of bytes we read so we can compare against the mo length
        Exception toThrow = null;
        int totalRead = 0;
        // The first report is 0 out of this packet's length, while later ones use whole-file
        // totals.
        notifyProgress( 0, packetSize );

        // With no usable length the body is copied until end of stream and its byte count returned.
        if( packetSize <= 0 ) {
            // This path copies one byte at a time until end of stream, with no timed section and
            // no cancellation check.
            int ch;
            while( ( ch = inputStream.read() ) != -1 ) {
                System.out.println("read returned -1 ch " + ch);
                outputStream.write( ch );
                totalRead++;
            }
            return totalRead;
        }

        // 20K downloads buffer
        byte[] chunks = new byte[20000];
        // Shadows the field and holds the last read count; -1 ends the loop.
        int chunkSize = 0;
        long lastUpdate = System.currentTimeMillis();
        long now;

        // The read section is marked only for a finite read timeout, matching the reset after the
        // loop.
        if( readTimeout < Long.MAX_VALUE ) {
            synchronized( this ) {
                timeoutSection = 2;
                activityStart = lastUpdate;
            }
        }

        try {
            while( !( totalRead == packetSize || chunkSize == -1 ) ) {
                // An interrupt during the pause is printed and ignored; the isCancelled check that
                // follows is what stops the copy.
                if( sleepMillis > 0 ) {
                    try {
                        Thread.sleep( sleepMillis );
                    }
                    catch( InterruptedException e ) {
                        e.printStackTrace();
                    }
                }

                if( isCancelled() ) {
                    return totalRead;
                }

                // readChunk returns at most the buffer's 20000 bytes, or -1 at end of stream.
                if( ( chunkSize = readChunk(inputStream, chunks) ) != -1 ) {
                    // add to the total bytes we read
                    totalRead += chunkSize;

                    // write the chunk 
                    outputStream.write( chunks, 0, chunkSize );

                    // Reports are throttled: reads at 0.4 s and 0.9 s after the last report are
                    // skipped, one at 1.1 s is reported, and the packet's last bytes are always
                    // reported.
                    if( ( ( now = System.currentTimeMillis() ) -
                            lastUpdate > 1000 ) || totalRead == packetSize ) {
                        lastUpdate = now;

                        bytesReceived = bytesDone + totalRead;
                        notifyProgress( bytesReceived, expectedSize );
                    }
                }
            }
        }
        catch( Exception e ) {
            // Kept so the section below is cleared before the exception leaves.
            toThrow = e;
        }

        if( readTimeout < Long.MAX_VALUE ) {
            synchronized( this ) {
                // With the section cleared, cancel() no longer closes the connection and
                // isTimedOut() returns false.
                timeoutSection = 0;
                activityStart = -1;
            }
        }

        if( toThrow != null ) {
            throw toThrow;
        }

        return totalRead;
    }

    public int readChunk(InputStream inputStream, byte[] chunks) throws IOException {
        // The default fills as much of the buffer as one read returns.
        return inputStream.read( chunks );
    }

    /**
     * Listeners are called in the order they were added, on the caller's thread.
     */
    public final void notifyProgress( long total, long length ) {
        if( listeners == null ) {
            return;
        }

        Enumeration en = listeners.elements();

        while( en.hasMoreElements() ) {
            ( (LinkCallback) en.nextElement() ).onProgress( total, length );
        }
    }

    public void notifyError( String message ) {
        try {
            // The part file is removed first, with errors ignored, so a failed run leaves no
            // partial data even when resumeAllowed is set.
            FileManager.deleteFile( partFileName );
        }
        catch( IOException e ) {
        }

        if( listeners == null ) {
            return;
        }


        Enumeration en = listeners.elements();

        while( en.hasMoreElements() ) {
            ( (LinkCallback) en.nextElement() ).onMessage( message );
        }
    }

    /**
     * Repeats requests until 200 or 206, following 302, 307 and 301; count++ == 5 throws on the
     * sixth redirect. 404 and 500 become ReturnCodeException 70001, other codes an IOException,
     * and the open connection is closed before any exception leaves.
     */
    public final HttpConnection openConnection(
        String url, String method, HttpHeaders headers )
        throws Exception {
        HttpConnection conn = null;

        int code = HttpConnection.HTTP_OK;
        String redirect = url;
        int count = 0;
        boolean result = false;

        try {
            while( !result ) {
                // The final true asks Connector to raise timeout exceptions on this connection.
                conn = (HttpConnection) Connector.open( redirect,
                        Connector.READ_WRITE, true );

                conn.setRequestMethod( method );

                // Headers, including any Range, are applied again on every redirect hop.
                headers.applyHeaders( conn );

                code = fetchResponseCode( conn );

                int length = (int) conn.getLength();

                switch( code ) {
                    // Redirection
                    case HttpConnection.HTTP_MOVED_TEMP:
                    case HttpConnection.HTTP_TEMP_REDIRECT:
                    case HttpConnection.HTTP_MOVED_PERM: {
                        if( count++ == 5 ) {
                            throw new IOException( "Exceeded maximum " +
                                    "redirects" );
                        }

                        // The redirect body is read fully and printed before the next hop.
                        byte[] output = new byte[512];
                        DataInputStream dataInputStream = conn.openDataInputStream();
                        System.out.print("RESPONSE: ");
                        int read;
                        while( ( read = dataInputStream.read( output ) ) != -1 ) {
                            System.out.print( new String( output, 0, read ) );
                        }
                        System.out.println();
                        dataInputStream.close();

                        redirect = conn.getHeaderField( "location" );
                        // A missing or empty location header ends the chain with an IOException.
                        if( !TextUtils.isNotEmpty( redirect ) ) {
                            throw new IOException( "Invalid redirect without" +
                                    " location header" );
                        }
                        if (redirect.indexOf("://") < 0) {      // might not have host
                            redirect = "http://" + conn.getHost() + redirect;
                        }

                        // Each hop's connection is closed before the next one opens.
                        conn.close();
                        conn = null;
                        break;
                    }
                    case HttpConnection.HTTP_OK:
                    case HttpConnection.HTTP_PARTIAL:
                        result = true;
                        break;

                    case HttpConnection.HTTP_NOT_FOUND:
                    case HttpConnection.HTTP_INTERNAL_ERROR: {
                        ReturnCodeException rce = new ReturnCodeException(
                                70001);
                        throw rce;
                    }
                    default: {
                        IOException ioe = new IOException(
                                "HTTP response code: " + code );

                        throw ioe;
                    }
                }
            }
        }
        catch( Exception e ) {
            if( conn != null ) {
                conn.close();
            }

            throw e;
        }

        // The last URL reached is kept so later calls start from it.
        this.url = redirect;
        return conn;
    }

    /**
     * Publishes conn as httpConnection and marks section 1 around getResponseCode so another
     * thread can time out or close a blocked wait; a task already cancelled throws
     * InterruptedIOException before waiting.
     */
    private int fetchResponseCode( HttpConnection conn ) throws Exception {
        int code = 0;
        Exception e = null;

        if( connectTimeout < Long.MAX_VALUE ) {
            synchronized( this ) {
                if( isCancelled() ) {
                    throw new InterruptedIOException();
                }

                httpConnection = conn;
                timeoutSection = 1;
                activityStart = System.currentTimeMillis();
            }
        }
        try {
            code = conn.getResponseCode();
        }
        catch( Exception ex ) {
            e = ex;
        }
        // Cleared before any exception is rethrown so a failed wait leaves no active section.
        if( connectTimeout < Long.MAX_VALUE ) {
            synchronized( this ) {
                httpConnection = null;
                timeoutSection = 0;
                activityStart = -1;
            }
        }
        if( e != null ) {
            throw e;
        }

        return code;
    }

    /**
     * Ignores a repeat of the current status; status 4 calls requestDone or, after discard(),
     * resumeRequest; 5 and 6 call requestDone; every change is passed to each listener's onEvent.
     */
    public void setStatus( int newStatus ) {
        if( this.status == newStatus ) {
            return;
        }

        switch (status = newStatus) {
            case 4:
                if( !discardRequested && screen != null ) {
                    screen.requestDone( downloadId );
                } else if( discardRequested && screen != null ) {
                    screen.resumeRequest( downloadId );
                }

                break;
            case 5:
            case 6:
                if( screen != null ) {
                    screen.requestDone( downloadId );
                }
                break;
        }

        if( listeners != null ) {
            Enumeration en = listeners.elements();

            while( en.hasMoreElements() ) {
                ( (LinkCallback) en.nextElement() ).onEvent( this );
            }
        }
    }


    public final String getUrl() {
        return url;
    }

    public final String getFileName() {
        // Returns downloadId rather than fileName.
        return downloadId;
    }

    public final boolean checkAllowed( boolean animate ) {
        return false;
    }

    /**
     * After abortNow() it reports the request as done and returns false; otherwise it clears the
     * cancel flag, resets status to 0 without events, clears discardRequested and starts a new
     * worker at the stored priority.
     */
    public final boolean start() {
        if( cancelled ) {
            if( interruptPending ) {
                if( screen != null ) {
                    screen.requestDone( downloadId );
                }
                return false;
            } else {
                cancelled = false;
            }
        }

        status = 0;
        discardRequested = false;

        try {
            worker = new Thread( this );
            worker.setPriority( priority );
            worker.start();
            return true;
        }catch( Exception e ){
            // A failure creating or starting the thread is reported as false.
            return false;
        }
    }

    /**
     * The priority of the worker thread of the next start(); the lowest until set.
     */
    public final void setPriority( int priority ) {
        this.priority = priority;
    }

    public final void setScreen( ConnectionManager screen ) {
        this.screen = screen;
    }

    public final int getRetries() {
        return retries;
    }

    public final boolean canResume() {
        return true;
    }

    public final int getSegmentCount() {
        return 0;
    }

    public final int getMode() {
        return 2;
    }

    public final void onPause() {
    }

    public final void onMessage( String message ) {
    }

    public Vector getListeners() {
        return listeners;
    }

    public final void setHeaderEnabled( int headerName, boolean enable ) {
        headers.setRoamingDetection( headerName, enable );
    }

    public final void stop() {
        // Statuses 1 to 4 go through cancel(); any other status, including 0, is set to 6 at once.
        switch (status) {
            case 1:
            case 2:
            case 3:
            case 4:
                cancel();
                break;
            default:
                setStatus( 6 );
                break;
        }
    }

    public final void setRetries( int retries ) {
        this.retries = retries;
        // Keeps the value within 1..10: 0 becomes 1 and 25 becomes 10.
        if( this.retries < 1 )
            this.retries = 1;
        else
            if( this.retries > 10 )
                this.retries = 10;
    }

    /**
     * Meant for polling from another thread: a wait that began 31000 ms ago in section 1 exceeds
     * the 30000 ms default connect limit and returns true; with no wait running it returns false.
     */
    public final synchronized boolean isTimedOut() {
        if( activityStart > -1 ) {
            long elapsed = System.currentTimeMillis() -
                    activityStart;
            long limit = 0;

            switch (timeoutSection) {
                case 1:
                    limit = connectTimeout;
                    break;
                case 2:
                    limit = readTimeout;
                    break;
                default:
                    // An active wait must be in section 1 or 2, since both writers set the section
                    // and start time together under this lock.
                    throw new IllegalStateException(
                            "unknown cancel section" );
            }

            if( elapsed > limit ) {
                return true;
            }
        }

        return false;
    }
}
