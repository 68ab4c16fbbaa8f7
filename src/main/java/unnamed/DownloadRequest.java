package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * A download operation.
 * Downloads a resource into a file.
 *
 */
public final class DownloadRequest extends NetworkRequest implements Runnable {
	/** counter for the request names. */
	private static long nextId = 0;

	/** make the transfer fail with an IOException. */
	public boolean forceFailure = false;
	/** if true, a header is written before the downloaded data. */
	public boolean writeHeaderFlag = false;

	/** download data: */
	private long targetLength;
	private long startLength;

	private long bytesDone = 0;
	private long progress = 0;

	private long lastProgressTime;

	/** Content-Type of the last response */
	public String contentType = "";
	/** URL to download from */
	private String url;
	private int chunkSize=100;

	/** unique name of this request, also used as the name of its thread. */
	public String requestName;

	private Thread worker;

	/** name to save it to */
	public String filePath;

	/** name to use for the data in process */
	private String partFilePath;

	/** 0 not started, 1 running, 2 downloading, 3 cancelled, 4 completed, 5 failed */
	private int state = 0;
	private DownloadListener listener = null;
	/**
	 * Volatile because cancel runs on another thread; the worker polls it between steps.
	 */
	public volatile boolean cancelled = false;
	private boolean discardPartial;

	private boolean resumable=false;
	/**
	 * it is 0 for no delays between reads, something else for "speed simulation" during download.
	 */
	public int delayMillis = 0;

	private InputStream inputStream;

	private FileConnection fileConnection=null;
	private OutputStream fileOutput;


	/**
	 * return the name of the partial file.
	 * @param file the file whose part to deal with.
	 * @return the partial file's name
	 */
	public static String getPartPath(String file) {
		return FileUtil.appendSuffix(file, ".part");
	}

	/**
	 * constructor
	 *
	 */
	public DownloadRequest(String theURL, DownloadListener listener, String file, long len, boolean resume)  {
		super(10);

		this.url = theURL;
		this.listener = listener;
		filePath = FileUtil.normalizePath(file);
		partFilePath = getPartPath(filePath);

		this.targetLength = len;
		startLength = len;

		resumable = resume;

		requestName = generateId();
	}


	/**
	 * get a new unique name for a request.
	 * @return an unique identifier
	 */
	private static synchronized String generateId() {
		// Synchronized so concurrent requests never share a name, e.g. DR0 and then DR1.
		return new StringBuffer("DR").append(Long.toString(nextId++)).toString();
	}


	public final void run() {
		Exception error = null;
		try {
			// A request runs at most once; a second run is reported through the error path.
			if (state != 0) {
				//only allow to start if the state is really "not started"
				throw new IllegalStateException("Illegal attempt to restart a download request");
			}
			setState(1);
			if (!cancelled) download(resumable);
		} catch (Exception e) { error = e; }
		// Streams are closed before the final state is set, so listeners see released files.
		closeStreams();

		// Cancellation is checked first, so an exception caused by closing the connection during
		// cancel reports state 3, not 5.
		if (cancelled) {
			setState(3);
		} else if (error != null) {
			reportError(error);
			setState(5);
		} else {
			// set the "has been processed" status
			setState(4);
		}
	}

	/**
	 * stream closing code, factored out.
	 */
	private void closeStreams() {
		IoUtil.closeInput(inputStream);
		inputStream = null;
		IoUtil.closeConnection(connection);
		connection = null;
		IoUtil.closeOutput(fileOutput);
		fileOutput = null;
		IoUtil.closeConnection((Connection) fileConnection);

		fileConnection = null;
	}

	/**
	 * perform the full download.
	 *
	 * @param resume
	 * @throws IOException
	 */
	private void download(boolean resume) throws IOException {
		// An unknown length becomes a 100,000,000 byte upper bound; a larger Content-Range total
		// raises it.
		if (targetLength < 0) targetLength = 100 * 1000 * 1000;
		//possibly the request was canceled before even beginning
		if (cancelled) return;

		// we'll first be writing to partFilePath; when done, it is renamed
		IoUtil.deleteFile(filePath);

		fileConnection = (FileConnection) Connector.open(partFilePath, Connector.READ_WRITE);

		if (!fileConnection.exists()) {
			fileConnection.create();
			bytesDone = 0;

		}
		// Resuming appends after the bytes already in the part file; otherwise the part file is
		// emptied.
		long fileOffset = 0;
		if (resume) {
			bytesDone = fileOffset = fileConnection.fileSize();
			// The header already in the part file is not resource data.
			if (writeHeaderFlag && bytesDone > 0) bytesDone -= FileUtil.headerBytes(chunkSize).length;
		} else {
			bytesDone = 0;
			fileConnection.truncate(0l);
		}


		setState(2);
		if(cancelled) return;

		// The stream is opened at the end of the part file so new data follows the existing data.
		fileOutput = fileConnection.openOutputStream(fileOffset);

		boolean headerWritten = false;
		if (writeHeaderFlag) {
			if (fileOffset == 0) writeHeader(fileOutput);
			headerWritten = true;
		}

		long chunkLimit = getChunkLimit();

		long forecastForResponseLength = targetLength - bytesDone;
		long forecastByLimit = forecastForResponseLength;
		// forecastByLimit is the size of the next ranged request, capped by the chunk limit.
		if (targetLength> chunkLimit) {
			forecastByLimit = chunkLimit;
		}
		progress = bytesDone;

		reportProgress(progress, targetLength, false);
		while ((forecastForResponseLength > 0) && (!cancelled)) {
			//restart from where we had last.
			long maxBoundary = bytesDone + forecastByLimit;

			// Range ends are inclusive. Example: bytesDone 0 and limit 300000 give
			// "bytes=0-299999".
			headers.set("Range", "bytes="+bytesDone+"-"+(maxBoundary-1));

			HttpConnection http = openConnection(requestManager.resolveUrl(url));
			connection = http;
			int code = http.getResponseCode();
			if (code != HttpConnection.HTTP_PARTIAL && (bytesDone > 0 || code != HttpConnection.HTTP_OK)) {
				throw new IOException("unexpected response code " + code);
			}
			inputStream = http.openInputStream();
			contentType = http.getHeaderField("Content-Type");

			if (!validateResponse(contentType, inputStream)) {
				throw new RequestException(100001);
			}


			if (cancelled) return;

			// Only a total larger than the current target changes the plan.
			long tmpLength = parseContentRangeTotal();
			long rcl=0;
			if (tmpLength>targetLength) {
				//the server told us a bigger total length
				targetLength = tmpLength;
				
				forecastForResponseLength = targetLength - bytesDone;
				if (targetLength>chunkLimit) {
					forecastByLimit = chunkLimit;
				} else {
					forecastByLimit = forecastForResponseLength;
				}
				rcl = http.getLength();
			} else {
				rcl = http.getLength();
				
				// A shorter body shrinks the remaining forecast, so the loop ends after it.
				if (rcl >= 0 && rcl < forecastByLimit) {
					forecastForResponseLength = rcl;
					forecastByLimit = rcl;
				}
			}


			long read = transfer(inputStream, fileOutput, rcl);
			if (rcl < 0 && read < forecastByLimit) forecastForResponseLength = read;
			
			inputStream.close();
			inputStream = null;
			connection.close();
			connection = null;

			bytesDone += read;

			forecastForResponseLength -= read;

			// The next request never asks for more than what remains.
			forecastByLimit = Math.min(forecastForResponseLength, forecastByLimit);

			if (cancelled) return;
		}

		reportProgress(targetLength, targetLength, true);
		// The file is renamed or copied only when all expected bytes arrived; cancellation returns
		// before this point.
		if (forecastForResponseLength <= 0) {
			fileOutput.close();
			fileOutput = null;
			// set it to the final name
			String targetFilePath = FileUtil.getFileName(filePath);
			// With a header, the data is copied without the header into filePath instead of
			// renamed.
			if (headerWritten) {
				copyAndDelete(filePath, fileConnection);
				return;
			}
			fileConnection.rename(targetFilePath);
		}
	}
	

	/**
	 * check if the server signaled us the total length of the data.
	 *
	 * @return the length found, <code>-1</code> if none was found.
	 * @throws IOException
	 */
	private long parseContentRangeTotal() throws IOException {
		String contentRange = ((HttpConnection) connection).getHeaderField("Content-Range");
		if (contentRange == null) return -1;
		int end = contentRange.lastIndexOf('/');
		if (end == -1) return -1;
		// A non-numeric total such as "*" fails to parse and gives -1.
		String total = contentRange.substring(end + 1);
		try {
			return Long.parseLong(total);
		} catch (Exception ignored){}
		return -1;
	}

	/**
	 * write out the header structure to the specified output stream, only at the start of the file
	 * @param out
	 */
	private void writeHeader(OutputStream out) {
		// The header is written only at offset 0, so a resumed file never gets a second header.
		// Write errors are ignored.
		if (bytesDone == 0) {
			try {
				out.write(FileUtil.headerBytes(chunkSize));
			} catch (IOException e) {
			}
		}
	}

	/**
	 * copy the data without the header to the target file, then delete the source.
	 */
	private void copyAndDelete(String targetFilePath, FileConnection sourceFile) {
		OutputStream out = null;
		InputStream in = null;
		FileConnection target = null;
		Exception failure = null;

		try {
			in = sourceFile.openInputStream();
			target = (FileConnection) Connector.open(targetFilePath);
			if (target.exists() ) {
				// An existing target aborts the copy and leaves the part file in place.
				throw new Exception("file exists");
			} 
			
			target.create();
			
			out = target.openOutputStream();
			
			StreamUtil.skipHeader(in, chunkSize, true);
				int read;
				byte[] buffer = new byte[1024];
				while (( read = in.read(buffer, 0, buffer.length)) != -1) {
					
				    out.write(buffer, 0, read);
				} 
				// The source is deleted only after the whole copy succeeded.
				sourceFile.delete();
			

		} catch (Exception e) {
			failure = e;
		}
		IoUtil.closeInput(in);
		IoUtil.closeOutput(out);
		IoUtil.closeConnection((Connection) target);
		if (failure != null) throw new RuntimeException(failure.toString());
	}

	/**
	 * ask our listener if the response is as desired
	 * @param responseType
	 * @param input
	 * @return true if the response is accepted
	 */
	private boolean validateResponse(String responseType, InputStream input) {
		return listener.acceptResponse(responseType, input);
	}

	/**
	 * get the limit on the length of a single download request.
	 *
	 * If downloads should be done in pieces, the limit is reduced.
	 * @return the limit of the number of bytes.
	 */
	private static long getChunkLimit() {
		long limit = Long.MAX_VALUE;

		if ((Settings.getInstance().getBoolean("download.chunked", false))) {
			// 300,000 bytes per request when chunking is on; otherwise effectively unlimited.
			limit = 300 * 1000;
		}
		return limit;
	}

	/**
	 * return true if the download was canceled
	 * @return true if cancelled
	 */
	public final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * cancel this operation.
	 */
	private void cancel() {
		cancelled = true;
		if (isRunning()) {
			// The worker is not interrupted from its own thread. Closing the connection releases a
			// blocked read.
			if (worker != null && Thread.currentThread() != worker) {
				//interrupt the worker, which may be blocked
				worker.interrupt();
			}
			HttpConnection conn;
			if ((conn = (HttpConnection) connection) != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}}
		}
	}


	/**
	 * copy all the available content to the output stream.
	 * @param in the response input stream.
	 * @param out the file output.
	 * @param expectedLength the length of the data to be transferred.
	 * @return the number of bytes copied, <code>0</code> if nothing was expected.
	 * @throws IOException if the transfer failed.
	 */
	private long transfer(InputStream in, OutputStream out, long expectedLength) throws IOException {
		if (expectedLength == 0) return 0L;
		int transferred = 0;
		int totalTransferred = 0;
		byte[] buffer = new byte[4000];
		int TERRORISM_LIKE_INCIDENT = 1;
		IOException informYouAreFired = null;
		setFlag(TERRORISM_LIKE_INCIDENT);
		try {
			// The loop ends at the expected length or at end of stream, whichever comes first.
			while ((totalTransferred != expectedLength) && (transferred != -1)) {
				//simulate a slow connection
				
				if (delayMillis > 0) {
					try {
						Thread.sleep(delayMillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} }
				//a cancelled transfer leaves without clearing the flag
				if (cancelled) return totalTransferred;
				if (forceFailure) throw new IOException("forced download failure");
				if ((transferred = in.read(buffer)) != -1) {
					totalTransferred += transferred;
					out.write(buffer, 0, transferred);
					out.flush();
					Thread.yield();

					progress += transferred;
					// The reported progress never exceeds the target length.
					if (progress > targetLength)
						progress = targetLength;

					reportProgress(progress, targetLength, false);
				}
			} } catch (IOException storms) {
				informYouAreFired = storms;
			}
		//clear flag
		clearFlag(TERRORISM_LIKE_INCIDENT);
		// The error is held until the flag is cleared, then rethrown.
		if (informYouAreFired != null) throw informYouAreFired;
		return totalTransferred;
	}

	/**
	 * report progress to our listener, at most once a second unless forced.
	 * @param done the amount to report
	 * @param total the total length
	 * @param force if true, report it anyway
	 */
	private void reportProgress(long done, long total, boolean force) {
		long currentTime = System.currentTimeMillis();
		// Reports are throttled to one per second unless forced. Listener exceptions never stop
		// the download.
		if (force || (currentTime - lastProgressTime) >= 1000) {
			lastProgressTime = currentTime;
			try {
				listener.onProgress(done);
			} catch (Exception roflcopter) {
			}
		}
	}

	/**
	 * report an error to our listener.
	 * @param error the error
	 */
	private void reportError(Exception error) {
		try {
			listener.onError(error);
		} catch (Exception ignored) {
		}
	}

	/**
	 * set the state and notify the manager and the listener.
	 * @param newState
	 */
	private void setState(int newState) {
		// Repeating a state is ignored, so listeners and the manager are not notified twice.
		if (state == newState) return;
		state = newState;
		switch (newState) {
			case 3:
				// Partial files are deleted only after setKeepPartial(false); by default they are
				// kept.
				if (discardPartial) {
					try {
						IoUtil.deleteFile(partFilePath);
					} catch (IOException ignored) { }
					try {
						IoUtil.deleteFile(filePath);
					} catch (IOException ignored) { }
				}
				if (requestManager != null) {
					requestManager.requestFailed(this);
				}
				break;
			case 4:
				if (requestManager != null) {
					requestManager.requestCompleted(this);
				}
				break;
			case 5:
				if (requestManager != null) {
					requestManager.requestFailed(this);
				}
				break;
		}
		try {
			listener.onStateChanged(this, newState);
		} catch (Exception theWorks) {

		}
	}


	public final long getBytesDownloaded() {
		return progress;
	}


	public final String getRequestName() {
		return requestName;
	}

	/**
	 * initiate the download.
	 *
	 * Spawns the thread which performs it.
	 */
	public final void start() {
		try {
			worker = new Thread(this, requestName);
			//minimum priority for background downloads.
			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
		} catch (Exception e) {
		}
	}

	/**
	 * a download cannot be paused.
	 * @return false
	 */
	public final boolean isPausable(boolean unused) {
		return false;
	}

	public final int getKind() {
		return 2;
	}

	/**
	 * get the request category
	 * @return the category
	 */
	public final int getCategory() {
		return 0;
	}

	/** specify whether partial data is kept when cancelling */
	public final void setKeepPartial(boolean keepPartial){
		discardPartial = !keepPartial;
	}

	/**
	 * cancel the operation, according to its state.
	 */
	public final void cancelDownload() {
		// Idle or finished requests go straight to state 3. Running ones are only signalled, and
		// run sets state 3 once the worker stops.
		switch (state){
			case 0:
			case 4:
			case 5:
				setState(3);
				break;
			case 1:
			case 2:
				cancel();
				break;
			case 3:
				//we're already cancelled: just ignore
				break;
		}
	}

	/**
	 * get an error message for this request, if some error happened.
	 * @return always null
	 */
	public final String getErrorMessage() {
		return null;
	}

}
