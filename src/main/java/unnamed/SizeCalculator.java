/*
 * Sums, on a background thread, the sizes of indexed tracks stored under the storage root and
 * sends running totals to listeners as SIZE_UPDATE, with a final SIZE_UPDATE_COMPLETE. A pass
 * starts from the record store size and ends by adding the response cache's max age. The listener
 * list drives the thread: the first listener starts or resumes it, an empty list pauses it, and
 * close stops it for good. A single shared instance comes from getInstance and is registered with
 * the midlet for closing.
 */
package unnamed;

public final class SizeCalculator implements Runnable, Disposable {
	// events
	public final static int SIZE_UPDATE = 200;
	public final static int SIZE_UPDATE_COMPLETE = 201;

	// states
	public final static int STATE_INITIAL = 0;
	public final static int STATE_RUNNING = 1;
	public final static int STATE_PAUSED = 2;
	public final static int STATE_STOPPED = 3;

	private static SizeCalculator calculator;

	private final String recordKey;
	private final long sleepInterval;
	private final int batchSize;

	public final long maxSize;
	/**
	 * Total size of the root, read once; getInitialSize reports -1 as 0.
	 */
	private final long initialSize;

	private ListenerList listenerList = null;

	private Thread thread;
	private MediaStore indexReader;
	/**
	 * Time the worker began waiting while paused, and 0 at any other time.
	 */
	private long idleSince;

	/**
	 * Running total, -1 until the first pass; volatile because UI code reads it from another
	 * thread.
	 */
	public volatile long currentSize;
	private int state;

	private SizeCalculator(long sleepInterval, int batchSize) {
		this.recordKey = StorageLocator.getStorageRoot();
		this.sleepInterval = sleepInterval;
		this.batchSize = batchSize;

		this.initialSize = StorageLocator.getTotalSize(recordKey);
		this.maxSize = StorageLocator.getAvailableSize(recordKey);

		this.listenerList = new ListenerList();
		this.thread = new Thread(this, "SizeCalc");

		this.currentSize = -1;
		this.state = STATE_INITIAL;
		this.indexReader = (MediaStore) ObjectCache.get(2);
	}

	/**
	 * Default pacing: sleep 500 ms after every 10 tracks.
	 */
	public SizeCalculator() {
		this(500, 10);
	}

	/**
	 * Created lazily under the class lock; close clears the static, so a later call builds a fresh
	 * instance.
	 */
	public static synchronized SizeCalculator getInstance() {
		if (calculator == null) {
			calculator = new SizeCalculator();
			BaseMidlet.getInstance().addCloseable(calculator);
		}
		return calculator;
	}

	private void postSize(long totalSize, boolean done) {
		int event = done ? SIZE_UPDATE_COMPLETE : SIZE_UPDATE;
		listenerList.fire(event, Flag.ON, new Long(totalSize), this, 10);
	}

	public final synchronized void addListener(PlayerListener2 listener) {
		final boolean firstListener = listenerList.isEmpty();
		this.listenerList.add(listener);

		if (firstListener) {
			startThread();
		} else {
			long now;
			long diff;

			// After a finished pass the worker sits paused; a further listener starts a new pass
			// only once it has waited more than 5 seconds, so listeners added sooner get no
			// recount.
			if (idleSince > 0 && (diff = (now = System.currentTimeMillis()) - idleSince) > 5000) {
				startThread();
			}
		}
	}

	public final synchronized void removeListener(PlayerListener2 listener) {
		listenerList.remove(listener);
		if (listenerList.isEmpty()) {
			pauseThread();
		}
	}

	private synchronized void clearListeners() {
		listenerList.clear();
		pauseThread();
	}

	/**
	 * INITIAL starts the thread and PAUSED wakes it from wait; RUNNING and STOPPED are left alone.
	 * Both callers hold the monitor that notifyAll needs.
	 */
	private void startThread() {
		switch (state) {
			case STATE_INITIAL: {
				this.state = STATE_RUNNING;
				this.thread.start();
				break;
			}
			case STATE_PAUSED: {
				this.state = STATE_RUNNING;
				notifyAll();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Only changes the flag; the worker sees it at its next loop check, after the current track.
	 */
	private void pauseThread() {
		switch (state) {
			case STATE_RUNNING: {
				state = STATE_PAUSED;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * trackIds and next persist across pauses, so a pass paused mid-list resumes at the same
	 * track; a null trackIds makes the worker begin a new pass from the store size.
	 */
	public final void run() {
		final RecordStoreCache recordStoreCache = (RecordStoreCache) ObjectCache.get(4);
		int[] trackIds = null;
		int next = 0;

		for (; state != STATE_STOPPED; ) {
			synchronized (this) {
				if (state == STATE_PAUSED) {
					try {
						idleSince = System.currentTimeMillis();
						wait();
					} catch (InterruptedException ignored) {
					}
					idleSince = 0;
					continue;
				}
			}

			if (trackIds == null) {
				trackIds = indexReader.getTrackIds();
				next = 0;

				currentSize = recordStoreCache.getStoreSize();
				postSize(currentSize, false);
			}

			for (; (next < trackIds.length) && (state != STATE_STOPPED) && (state == STATE_RUNNING); ++next) {
				// post updates each `batchSize'
				if ((batchSize > 0) && (next > 0) && ((next % batchSize) == 0)) {
					// Example: batchSize 10 posts before tracks 10, 20 and 30, each post followed
					// by a sleepInterval pause.
					postSize(currentSize, false);

					if (sleepInterval > 0) {
						try {
							Thread.sleep(sleepInterval);
						} catch (InterruptedException ignored) {
						}
					}
				}

				currentSize += computeEntrySize(trackIds[next]);
			}

			// Reached only when every track was counted; a pass cut short by a pause skips this.
			if (next == trackIds.length) {
				// finished
				postSize(currentSize, false);

				ResponseCache responseCache = (ResponseCache) ObjectCache.get(3);
				currentSize += responseCache.getMaxAge();
				postSize(currentSize, true);

				synchronized (this) {
					// Keeping STOPPED lets a close that lands during the final posts still end the
					// loop.
					if (state != STATE_STOPPED) {
						state = STATE_PAUSED;
					}
					trackIds = null;
				}
			}
		}

		// closed, release track library
		indexReader = null;
	}

	/**
	 * Read-only entries, names outside the root and files that do not exist count as 0; an
	 * ErrorCodeException is printed and also counts as 0.
	 */
	private long computeEntrySize(int trackId) {
		checkNotClosed();

		long trackLength = 0;
		try {
			ItemData entry = indexReader.getTrack(trackId, true);

			if (entry.isReadOnly()) {
				return 0;
			}

			String trackName = entry.getName();
			if (!entry.hasNamePrefix(recordKey)) {
				return 0;
			}

			if (FileUtil.exists(trackName)) {
				trackLength = indexReader.getTrackLength(entry);
			}
		} catch (ErrorCodeException ex) {
			ex.printStackTrace();
		}

		return trackLength;
	}

	private void checkNotClosed() {
		if (state == STATE_STOPPED) {
			throw new IllegalStateException("SizeCalculator is already closed");
		}
	}

	public final long getInitialSize() {
		long result;
		if ((result = this.initialSize) == -1) {
			result = 0;
		}

		return result;
	}

	public final synchronized boolean isRunning() {
		return state == STATE_RUNNING;
	}

	public final String getRecordName() {
		return StorageLocator.getRootName(recordKey);
	}

	/**
	 * After the state change the worker leaves its loop and drops indexReader; pauseThread inside
	 * clearListeners has no effect once stopped.
	 */
	public final synchronized void close() {
		this.state = STATE_STOPPED;
		notifyAll();

		// let GC sweep the thread
		this.thread = null;

		clearListeners();
		clearInstance();
	}

	private static void clearInstance() {
		calculator = null;
	}

}
