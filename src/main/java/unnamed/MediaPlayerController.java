/*
 * Drives one media Player for the application from a single dedicated thread. Public calls such as
 * loadUrl, pause, requestSeek or stop only put commands into a queue, and run handles them one at
 * a time. A new request first clears pending commands. processRequest then creates and realizes
 * the player on a separate thread while the player thread waits, and it abandons the attempt if a
 * newer request, a stop or a shutdown arrives. Callbacks from the media system and progress
 * reports from the source become queued events or shared state, and every outcome reaches
 * registered listeners as numbered events.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;

public final class MediaPlayerController implements ExtendedListener, Runnable, PlayerListener, PlayerListener2 {

	/**
	 * Shared range constants are returned or stored without copying, so nobody may modify them.
	 * With the total first and the available amount second, START_TIMES means nothing of one unit
	 * is available and UNIT_TIMES means everything is.
	 */
	private static final long[] ZERO_TIMES = {0, 0};
	private static final long[] START_TIMES = {1, 0};
	private static final long[] UNIT_TIMES = {1, 1};
	
	private final ListenerList listeners = new ListenerList();
	/**
	 * Commands for the player thread: request objects, Long seek targets, Player objects for end
	 * of media, and string commands compared by identity.
	 */
	private final RingQueue eventQueue = new RingQueue();
	private final Thread playerThread;
	/**
	 * Schedules periodic time updates; it is cancelled only at shutdown.
	 */
	private final Timer timer = new Timer();

	private final boolean checkMissingDuration;
	/**
	 * Guards creationGeneration, createdPlayer, creationError and creationDone, which pass the
	 * creation thread's outcome to processRequest. It is also notified to wake that wait whenever
	 * a command that replaces the queue is added.
	 */
	private final Object creationLock = new Object();
	private final Object volumeLock = new Object();
	/**
	 * Bumped for each new creation attempt and whenever the wait gives up. A creation thread that
	 * finds a different value knows its result is stale and discards it.
	 */
	private int creationGeneration = 0;
	private Player createdPlayer = null;
	private Throwable creationError = null;
	private boolean creationDone = false;
	/**
	 * The player as used by the player thread; it is set only after prefetch and closed in
	 * setCurrentRequest.
	 */
	private Player activePlayer;
	private TimerTask timeUpdateTask = null;

	private PlayerRequest currentRequest = null;
	/**
	 * The same player as seen from other threads (state, time, volume, callbacks). It is cleared
	 * before the player is closed, so that player's late callbacks are ignored.
	 */
	private Player playerWithActiveListener2;
	
	private volatile boolean playing = false;
	/**
	 * The object whose progress reports onEvent accepts; it is this controller itself when the
	 * source reported no originator.
	 */
	private volatile Object progressSource = null;
	// progress of the source: first item is the total amount, second is the amount available
	private long[] timeRange = null;
	
	private int volume;
	/**
	 * Last level reported to listeners; starting at -1 makes the first change always fire an
	 * event.
	 */
	private int prevVolume = -1;
	
	public MediaPlayerController() {
		volume = AppConfig.getInstance().getInt("player.volume", 80);
		checkMissingDuration = AppConfig.getInstance().getBoolean("no.excp.missing.ro", false);
		playerThread = new Thread(this, "PlayerThread");
		playerThread.start();
	}
	
	/**
	 * Drops all pending commands, queues SHUTDOWN and wakes a creation wait so the player thread
	 * leaves promptly. When wait is false, the call blocks until the thread has exited.
	 */
	public final void dispose(boolean wait) {
		synchronized(this) {
			synchronized (eventQueue) {
				clearQueue();
				eventQueue.enqueue("SHUTDOWN");
			}
			synchronized(creationLock) {
				creationLock.notifyAll();
			}
			listeners.clear();
		}
		if (!wait) {
			try {
				playerThread.join();
			} catch (InterruptedException ex) {
			}
		}
	}
	
	public final void addListener(PlayerListener2 listener) {
		listeners.add(listener);
	}
	
	public final void removeListener(PlayerListener2 listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Replaces every pending command with the request, and clearQueue closes discarded requests to
	 * release their sources. The notify wakes processRequest so it can abandon a creation still in
	 * progress.
	 */
	private void enqueue(PlayerRequest request) {
		synchronized(this.eventQueue) {
			clearQueue();
			this.eventQueue.enqueue(request);
		}
		synchronized(this.creationLock) {
			creationLock.notifyAll();
		}
	}
	
	public final void loadUrl(String url, Object tag) {
		enqueue(new PlayerRequest(url, tag));
	}
	
	public final void loadStream(ProgressiveStream src, boolean useDataSource, Object tag) {
		enqueue(new PlayerRequest(src, null, useDataSource, tag));
	}
	
	public final void loadSource(MemoryCopier src, boolean useDataSource) {
		enqueue(new PlayerRequest(src, useDataSource));
	}
	
	/**
	 * Plays a stream held by the caller, such as a preview loaded into memory.
	 */
	public final void play(InputStream src, String contentType, Object tag) {
		enqueue(new PlayerRequest(src, contentType, false, tag));
	}
	
	/**
	 * Not cleared or coalesced here; run drops it if another resume or pause follows it in the
	 * queue.
	 */
	public final void resume() {
		eventQueue.enqueue("RESUME");
	}
	
	public final void pause() {
		eventQueue.enqueue("PAUSE");
	}
	
	public final void stop() {
		synchronized(eventQueue) {
			clearQueue();
			eventQueue.enqueue("STOP");
		}
		synchronized(creationLock) {
			creationLock.notifyAll();
		}
	}
	
	/**
	 * Returns 0 without a request and 1 while its player is not yet published, then 2 or 3
	 * depending on the playing flag.
	 */
	public final synchronized int getState() {
		if (currentRequest == null)
			return 0;
		if (playerWithActiveListener2 == null)
			return 1;
		return playing ? 2 : 3;
	}
	
	public final synchronized long getDuration() {
		final PlayerRequest req = currentRequest;
		return (req == null) ? -1 : req.duration;
	}
	
	/**
	 * Falls back to 0 when no player is published, when it is closed, or when it throws.
	 */
	public final long getMediaTime() {
		long mTime = 0;
		Player p = playerWithActiveListener2;
		if (p != null) {
			try {
				if (p.getState() != Player.CLOSED)
					mTime = p.getMediaTime();
			} catch (Exception e) {
			}
		}
		return mTime;
	}
	
	/**
	 * For chunk players, the player supplies the bounds. For downloading sources, the playable end
	 * is estimated from the share already downloaded.
	 */
	public final synchronized long[] getSeekRange() {
		Player activePlayer = playerWithActiveListener2;
		if (activePlayer instanceof ChunkPlayer) {
			return ((ChunkPlayer)activePlayer).getChunkBounds();
		} else {
			PlayerRequest req = currentRequest;
			if (req != null && req.duration > 0) {
				if (req.source instanceof ProgressiveStream || req.source instanceof DownloadTask2) {
					// estimate the time range of the downloaded part
					long[] range = timeRange;
					long length = range[1];
					long offset = range[0];
					long duration = req.duration;
					if (offset == length) {
						return new long[] {0, duration};
					} else {
						// With a duration of 60,000,000, a total of 1000 and 500 available, this
						// gives 30,000,000, and the end becomes 24,000,000.
						long size = duration * length / offset;
						// deduct 6 seconds
						return new long[] {0, Math.max(0, size - 6000000L)};
					}
				} else {
					return new long[] { 0, req.duration };
				}
			} else {
				// Used when there is no request or no known duration.
				return ZERO_TIMES;
			}
		}
	}
	
	/**
	 * Returns the progress of the current source, or null when nothing is loaded.
	 */
	public final synchronized long[] getTimeRange() {
		return timeRange;
	}

	public final synchronized Object getRequestTag() {
		final PlayerRequest req = currentRequest;
		return (req == null) ? null : req.tag;
	}
	
	/**
	 * Queues a seek to the specified position.
	 */
	public final void requestSeek(long time) {
		eventQueue.enqueue(new Long(time));
	}
	
	/**
	 * Queues a seek by the given number of seconds from the current media time, backwards when
	 * negative; the position does not go below 0.
	 */
	public final void seekBy(int seconds) {
		// Times are in microseconds, so seconds are scaled by 1,000,000. The target is computed
		// from the media time at call time, not when the seek runs.
		requestSeek(Math.max(0, getMediaTime() + seconds * 1000000L));
	}

	/**
	 * Reports that the player has seeked.
	 */
	public final void fireSeekEvent(long mediaTime) {
		fireEvent(610, new Long(mediaTime));
	}
	
	public final void notifyReady() {
		fireEventNoData(611);
	}
	
	/**
	 * Toggles playback without firing listener events or changing the playing flag (code 0,
	 * fireEvent false). It returns the new state so calls can be chained.
	 */
	private boolean updatePlayState(boolean curState, boolean newState) {
		if (curState != newState) {
			if (newState) {
				startPlayback(0, null);
			} else {
				stopPlayback(false);
			}
		}
		return newState;
	}
	
	/**
	 * Runs on the player thread. The config value player.setmediatime2 chooses the play state
	 * during the seek: 1 keeps the current one, 400 forces playback, and anything else stops it
	 * first. If setMediaTime fails other than by a chunk player reporting its chunk gone, the
	 * state is flipped and the seek retried once; the original state is restored afterwards.
	 */
	private void seekTo(long time) {
		// There may be no active player
		if (activePlayer == null)
			return;
		boolean startOnSeek = false;
		switch(AppConfig.getInstance().getInt("player.setmediatime2", -1)) {
		case 1:
			startOnSeek = playing;
			break;
		case 400:
			startOnSeek = true;
			break;
		}
		long before = activePlayer.getMediaTime();
		boolean state = playing;
		boolean playingState = updatePlayState(playing, startOnSeek);
		try {
			activePlayer.setMediaTime(time);
		} catch (Exception ex) {
			if (ex instanceof MediaException
					&& activePlayer instanceof ChunkPlayer
					&& ex.getMessage() == "setMediaTime(): chunk already gone") {
				fireError(11);
			} else {
				playingState = updatePlayState(playingState, !startOnSeek);
				try {
					activePlayer.setMediaTime(time);
				} catch (Exception ex2) {
				}
			}
		}
		updatePlayState(playingState, state);
		// The jump in media time is added to meterCorrection, so sendMeteredTime reports only time
		// actually played.
		long after = activePlayer.getMediaTime();
		long correction = after - before;
		currentRequest.meterCorrection += correction;
		new StringBuffer().append("Metering correction: ").append(correction).append(", mediatime before: ")
			.append(before).append(", mediatime after: ").append(after);
		// A seek to the start that leaves the time above one second is reported as error 11.
		if (time == 0 && after > 1000000) {
			new Exception("setMediaTime(0) failed");
			fireError(11);
		}
		fireEvent(609, new Long(after));
	}
	
	private boolean hasActivePlayer() {
		return (activePlayer != null && activePlayer.getState() != Player.CLOSED);
	}
	
	/**
	 * Clamps to 0..100, persists the level and applies it to the published player. Event 612 fires
	 * only when the level differs from the last one reported; the volume lock keeps this in step
	 * with onVolumeChanged.
	 */
	public final void setVolume(int level) {
		level = Math.max(0, Math.min(100, level));
		boolean notChanged;
		synchronized (volumeLock) {
			storeVolume(level);
			Player p = playerWithActiveListener2;
			if (p != null) {
				applyVolume(level, p);
			}
			notChanged = prevVolume == level;
			prevVolume = level;
		}
		if (!notChanged) {
			fireEvent(612, new Integer(level));	
		}
	}
	
	/**
	 * Increase the volume. Negative value lowers the volume.
	 */
	public final void adjustVolume(int val) {
		setVolume(getVolume() + val);
	}
	
	/**
	 * Get volume (0 - 100)
	 */
	public final int getVolume() {
		// Prefers the live level from the player's VolumeControl and falls back to the stored
		// value.
		int volume = this.volume;
		Player p = playerWithActiveListener2;
		if (p != null) {
			try {
				VolumeControl vc = (VolumeControl) p.getControl(VolumeControl.class.getName());
				if (vc != null) {
					volume = vc.getLevel();
				}
			} catch (Exception e) {
			}
		}
		return volume;
	}
	
	/**
	 * Levels outside 0..100 are ignored; a missing control or any failure leaves the player
	 * unchanged.
	 */
	private static void applyVolume(int volume, Player p) {
		if (volume >= 0 && volume <= 100) {
			try {
				VolumeControl vc = (VolumeControl) p.getControl(VolumeControl.class.getName());
				if (vc != null) {
					vc.setLevel(volume);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Handles volume changes made on the player itself, using the same store-and-report logic as
	 * setVolume.
	 */
	private void onVolumeChanged(VolumeControl control) {
		try {
			boolean notChanged;
			int volume;
			synchronized (volumeLock) {
				volume = control.getLevel();
				storeVolume(volume);
				notChanged = prevVolume == volume;
				prevVolume = volume;
			}
			if (!notChanged) {
				fireEvent(612, new Integer(volume));
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Writes the configuration only when the level changes.
	 */
	private void storeVolume(int volume) {
		if (volume != this.volume) {
			this.volume = volume;
			AppConfig.getInstance().setInt("player.volume", this.volume);
		}
	}
	
	/**
	 * Sole consumer of the queue. Every Throwable is swallowed so one failing command does not
	 * stop the thread, and only SHUTDOWN ends the loop, after releasing the player and the timer.
	 */
	public final void run() {
		for (;;) {
			try {
				Object evt;
				synchronized (eventQueue) {
					evt = takeNextEvent();
					if (evt == "RESUME"
						|| evt == "PAUSE"
						|| evt == "STOPPED_RECEIVED")
					{
						// another resume or pause is queued, only the most recent one is handled
						Object next = eventQueue.peek();
						if (next == "RESUME"
							|| next == "PAUSE")
						{
							continue;
						}
					}
				}
				if (evt instanceof PlayerRequest) {
					processRequest((PlayerRequest)evt);
				} else if (evt instanceof Long) {
					seekTo(((Long)evt).longValue());
				} else if (evt instanceof Player) {
					onEndOfMedia((Player) evt);
				} else if (evt == "RESUME") {
					startPlayback(603, null);
				} else if (evt == "PAUSE") {
					stopPlayback(true);
				} else if (evt == "STOP") {
					setCurrentRequest(null);
				} else if (evt == "STOPPED_RECEIVED") {
					handleStopped();
				} else if (evt == "TIME_UPDATE") {
					sendTimeUpdate();
				} else if (evt == "SHUTDOWN") {
					releaseResources();					
					break;
				}
			} catch(Throwable t) {
				// ignore and keep the player thread running
			}
		}
	}

	/**
	 * An interrupt is treated as a shutdown request.
	 */
	private Object takeNextEvent() {
		try {
			return eventQueue.take();
		} catch (InterruptedException ex) {
		}
		return "SHUTDOWN";
	}
	
	/**
	 * Callers hold the queue lock. Drained requests are closed so their sources are released, and
	 * a drained SHUTDOWN is put back so it cannot be lost.
	 */
	private void clearQueue() {
		boolean kill = false;
		for (Object item; (item = eventQueue.poll()) != null; ) {
			if (item == "SHUTDOWN") {
				kill = true;
			} else if (item instanceof PlayerRequest) {
				((PlayerRequest)item).close();
			}
		}
		if (kill) {
			eventQueue.enqueue("SHUTDOWN");
		}
	}
	
	private int currentGeneration() {
		synchronized (creationLock) {
			return creationGeneration;
		}
	}
	
	private static void closePlayer(final Player player) {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Makes the request current, then hands creation to a new thread because creating and
	 * realizing can block; the player thread waits on creationLock meanwhile.
	 */
	private void processRequest(PlayerRequest request) {
		setCurrentRequest(request);
		
		final long t = System.currentTimeMillis(); 
		fireEvent(600, request.tag);
		
		final PlayerRequest req = request;
		final int myGeneration;
		// Starting a new generation resets the shared outcome fields.
		synchronized (creationLock) {
			myGeneration = ++creationGeneration;
			creationDone = false;
			createdPlayer = null;
			creationError = null;
		}
		
		new Thread("PlayerCreationThread-" + myGeneration) {
			public void run() {
				Throwable ex = null;
				try {
					createAndRealize(req, myGeneration);
				} catch (Throwable exc) {
					ex = exc;
				}
				// The result is published only if no newer attempt or abandonment happened
				// meanwhile.
				synchronized (creationLock) {
					if (currentGeneration() == myGeneration) {
						creationDone = true;
						creationError = ex;
						creationLock.notifyAll();
					}
				}
			}
		}.start();
		final Player player;
		final Throwable ex;
		final boolean waitComplete;
		// Woken by the creation thread or by enqueue, stop or dispose. A queued request, STOP or
		// SHUTDOWN ends the wait and bumps the generation, so the late result is discarded.
		synchronized (creationLock) {
			for (;;) {
				if (creationDone) {
					break;
				} else {
					Object o = eventQueue.peek();
					if (o instanceof PlayerRequest || o == "STOP" || o == "SHUTDOWN") {
						++creationGeneration;
						break;
					}
				}
				try {
					creationLock.wait();
				} catch (InterruptedException ex2) {
					++creationGeneration;
					break;
				}
			}
			player = createdPlayer;
			ex = creationError;
			waitComplete = creationDone;
			creationError = null;
			createdPlayer = null;
		}
		
		// On abandonment, a player already handed over is closed on its own thread. If another
		// request is waiting, the thread sleeps until at least one second has passed since this
		// request began. The pending command then replaces the current request.
		if (!waitComplete) {
			if (player != null) {
				new Thread("ClosePlayerThread") {
					public void run() {
						MediaPlayerController.closePlayer(player);
					}
				}.start();
			}
			Object o = eventQueue.peek();
			if (o instanceof PlayerRequest) {
				long rest = t + 1000 - System.currentTimeMillis();
				if (rest > 0) {
					try {
						Thread.sleep(rest);
					} catch (InterruptedException e) {
					}
				}
			}
			return;
		}
		
		if (ex != null) {
			handleError(ex, "Player creation failed");
			return;
		}
		
		try {
			player.prefetch();
		} catch (Throwable ex2) {
			closePlayer(player);
			handleError(ex2, "Player.prefetch() failed");
			return;
		}
		
		try {
			req.duration = player.getDuration();
		} catch (Exception e) {
		}
		
		// A source without its own progress reports counts as fully available.
		if (this.progressSource == this) {
			onEvent(500, Flag.ON, UNIT_TIMES, this);
		}
		
		// The player is published only now, after prefetch, so other threads see it only once it
		// is ready.
		this.activePlayer = player;
		synchronized(this) {
			this.playerWithActiveListener2 = player;
			this.playing = true;
		}
		// For downloading sources, waits for enough data before starting.
		awaitTimeRange(req);
		
		startPlayback(601, new Long(req.duration));
	}

	/**
	 * Blocks the player thread until everything is available, at least 6 seconds' worth is
	 * available, 4 seconds have passed, or it is interrupted; onEvent wakes it. With a duration of
	 * 60,000,000 and a total of 1000, an available count of 100 is enough.
	 */
	private void awaitTimeRange(final PlayerRequest request) {
		if (!(request.source instanceof ProgressiveStream || request.source instanceof DownloadTask2)) {
			return;
		}
		final long size = request.duration;
		// wait up to 4 seconds for enough data
		long maxTime = System.currentTimeMillis() + 4000;
		for (;;) {
			synchronized(this) {
				final long[] range = this.timeRange;
				final long total = range[0];
				final long available = range[1];
				// stop when everything or at least 6 seconds are available
				if (total == available || available * size / total >= 6000000L) {
					break;
				}
				// wait for more data
				long time = System.currentTimeMillis();
				long timeRest = maxTime - time;
				if (timeRest <= 0) {
					break;
				}
				try {
					wait(timeRest);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
	
	/**
	 * Drops the current request and its progress state, closes its source, and maps the failure to
	 * an error code by rethrowing it. The code comes from ConfigException or ErrorCodeException,
	 * or is 2 for anything else; event 606 with the description follows.
	 */
	private void handleError(final Throwable ex, String desc) {
		final PlayerRequest req;
		synchronized (this) {
			req = currentRequest;
			currentRequest = null;
			progressSource = null;
			timeRange = null;
		}
		req.close();
		try {
			throw(ex);
		} catch(ConfigException e2) {
			fireError(e2.errorCode);
		} catch(ErrorCodeException e2) {
			fireError(e2.errorCode);
		} catch(Exception e2) {
			fireError(2);
		} catch (Throwable e2) {
			new Exception(e2.toString());
			fireError(2);
		}
		fireEvent(606, desc);
	}
	
	/**
	 * Runs on the creation thread. The generation is rechecked before each step that changes
	 * shared state or the player, and a superseded player is closed here. A failure closes the
	 * player and propagates to the creation thread.
	 */
	private void createAndRealize(PlayerRequest request, int createPlayerGeneration) throws Throwable {
		// Registers this controller for progress reports; the returned originator decides whose
		// reports onEvent accepts.
		Object originator = request.openSource(this);
		synchronized (creationLock) {
			if (createPlayerGeneration == this.creationGeneration) {
				progressSource = originator != null ? originator : this;
			}
		}
		final Player player;
		Object source = request.source;
		if (source instanceof MediaBoxReader) {
			player = new ChunkPlayer((MediaBoxReader) source, request.useDataSource);
		} else if (source instanceof DownloadTask2) {
			player = createPlayerFromConnection((DownloadTask2)source, request.useDataSource);
		} else if (source instanceof InputStream) {
			player = createPlayerFromStream((InputStream) source, request.contentType, request.useDataSource);
		} else if (source instanceof String) {
			player = createPlayerFromLocation((String) source);
		} else {
			throw new IllegalArgumentException();
		}
		synchronized (creationLock) {
			if (createPlayerGeneration == this.creationGeneration) {
				this.createdPlayer = player;
			}
		}
		try {
			if (createPlayerGeneration == currentGeneration()) {
				player.realize();
			}
			if (createPlayerGeneration == currentGeneration()) {
				player.addPlayerListener(this);
				applyVolume(volume, player);
			}
			if (createPlayerGeneration != currentGeneration()) {
				closePlayer(player);
			}
		} catch (Throwable t) {
			closePlayer(player);
			throw t;
		}
	}
	
	/**
	 * Blocks until the download is connected. With a DataSource the content length is passed
	 * along; otherwise the stream path is used without it.
	 */
	private static Player createPlayerFromConnection(DownloadTask2 task, boolean useDataSource) throws Exception {		
		task.awaitConnection();
		InputStream src = task.getInputStream();
		String contentType = task.getContentType();
		if (useDataSource) {
			return createPlayer(new InputStreamDataSource(src, contentType, task.getContentLength()));
		} else {
			return createPlayerFromStream(src, contentType, false);
		}
	}

	/**
	 * Local files are checked for existence first (code 1), and a positive
	 * player.max.filename.length limits the locator length (code 2). If the platform cannot create
	 * or realize a player for the locator, the partial player is closed and the locator is opened
	 * as a stream instead.
	 */
	private static Player createPlayerFromLocation(String locator) {
		Player ret = null;
		String url = locator;
		if (url.startsWith("file:")) {
			boolean fileExists = FileUtil.exists(url);
			if (!fileExists) {
				throw new ConfigException(1, url, "File not found", null);
			}
		}
		
		// check for max path length
		int maxPathLen = AppConfig.getInstance().getInt("player.max.filename.length", 0);
		if (maxPathLen > 0 && maxPathLen < url.length()) {
			throw new ConfigException(2, url, "File name too long", null);
		}
		
		try {
			
			// create and realize the player
			ret = Manager.createPlayer(url);
			ret.realize();
			
		} catch (ConfigException ex) {
			throw ex;
		} catch (Exception ex) {
			closePlayer(ret);
			
			ret = createPlayerFromUri(locator);
		}
		
		// Reached when the stream fallback returns no player.
		if (ret == null) {
			throw new ConfigException(2, url, "MicroEmu Exception", null);
		}
		return ret;
	}

	/**
	 * Locators ending in .dcf are not opened and yield null. A failure closes the stream and uses
	 * code 1 when it could not be opened, or code 2 when it opened but no player could be made.
	 */
	private static Player createPlayerFromUri(String url) {
		Player ret = null;
		InputStream src = null;
		String contentType = null;
		
		if (!url.endsWith(".dcf")) {
			try {
				
				src = Connector.openInputStream(url);
				contentType = FileUtils.getAudioContentType(url);
				ret = createPlayerFromStream(src, contentType, false);
				
			} catch (final Exception ex2) {
				FileUtil.closeInput(src);
				
				if (src == null) {
					throw new ConfigException(1, url, ex2, contentType);
				} else {
					throw new ConfigException(2, url, ex2, contentType);
				}
				
			}
		}
		
		return ret;
	}

	/**
	 * A progressive stream that is not yet connected is connected first, and it supplies the
	 * content type when none was given. Only a progressive stream can use the DataSource path;
	 * other streams have their content type normalised by resolveContentType.
	 */
	private static Player createPlayerFromStream(InputStream src, String contentType, boolean useDataSource) throws IOException, MediaException {
		String cType = contentType;
		if (src instanceof ProgressiveStream) {
			ProgressiveStream dis = (ProgressiveStream) src;
			if (dis.state == 0) {
				dis.connect();
			}
			if (cType == null) {
				cType = dis.getContentType();
			}
		}
		if (!useDataSource || !(src instanceof ProgressiveStream)) {
			cType = resolveContentType(cType);
			return Manager.createPlayer(src, cType);
		} else {
			return createPlayer(new MediaDataSource((ProgressiveStream) src));
		}
	}

	/**
	 * The DataSource must be connected before the Manager reads it.
	 */
	private static Player createPlayer(DataSource ds) throws IOException, MediaException {
		ds.connect();
		return Manager.createPlayer(ds);
	}
	
	/**
	 * A code of 0 is used for internal toggles: the player starts, but the playing flag and
	 * listeners are left alone. Any Exception caught here becomes error 3.
	 */
	private void startPlayback(int eventCode, Object data) {
		if (hasActivePlayer()) {
			try {
				try {
					if (AppConfig.getInstance().getBoolean("player.resume.workaround.s60.3.1", false)) {
						// re-set the current position before starting
						activePlayer.setMediaTime(activePlayer.getMediaTime());
					}
				} catch (Exception ex) {
					// we don't want to break on this
				}
				activePlayer.start();
				checkDuration();
				startTimeUpdates();
				if (eventCode > 0) {
					playing = true;
					fireEvent(eventCode, data);
				}
			} catch (Exception ex) {
				fireError(3);
			}
		}
	}
	
	/**
	 * Cancels time updates before stopping. When fireEvent is false, the playing flag and
	 * listeners are left unchanged.
	 */
	private void stopPlayback(boolean fireEvent) {
		if (hasActivePlayer()) {
			try {
				stopTimeUpdates();
				activePlayer.stop();
				if (fireEvent) {
					playing = false;
					fireEventNoData(602);
				}
			} catch (MediaException ex) {
			}
		}
	}
	
	/**
	 * Turns a stop reported by the player into a pause, but only if the controller still counts as
	 * playing and the player really is no longer started.
	 */
	private void handleStopped() {
		if (hasActivePlayer() && playing && activePlayer.getState() != Player.STARTED) {
			stopPlayback(true);
		}
	}
	
	/**
	 * Runs on the player thread. For an old player, time updates stop and its metered time is
	 * reported before it is closed; it is unpublished first so its last callbacks are ignored. The
	 * new request starts with START_TIMES, and the previous request is closed before event 606
	 * fires.
	 */
	private void setCurrentRequest(PlayerRequest request) {
		
		final PlayerRequest prevRequest;
		
		if (activePlayer != null) {
			stopTimeUpdates();
			sendMeteredTime();
			synchronized (this) {
				playerWithActiveListener2 = null;
				prevRequest = currentRequest;
				progressSource = null;
				this.currentRequest = request;
				this.timeRange = (request == null) ? null : START_TIMES;
			}
			closePlayer(activePlayer);
			activePlayer = null;
		} else {
			synchronized (this) {
				prevRequest = currentRequest;
				this.currentRequest = request;
				timeRange = (request == null) ? null : START_TIMES;
			}
		}
		
		if (prevRequest != null) {
			prevRequest.close();
			fireEventNoData(606);
		}
	}

	/**
	 * Handles both a real end of media and errors before any playback. Only the current player
	 * marks the request finished and fires 604, followed by a stop unless a newer request is
	 * already queued. A stale player is simply closed.
	 */
	private void onEndOfMedia(Player player) {
		boolean isActivePlayer = (player == activePlayer);
		if (isActivePlayer) {
			currentRequest.endReached = true;
			
			fireEventNoData(604);
			Object o = eventQueue.peek();
			if (!(o instanceof PlayerRequest)) {
				stop();
			}
			return;
		} else {
			closePlayer(player);
		}
	}
	
	private void releaseResources() {
		setCurrentRequest(null);
		timer.cancel();
	}
	
	/**
	 * Fires only while a player is active and playing.
	 */
	private void sendTimeUpdate() {
		if (activePlayer != null && playing) {
			fireEventNoData(607);
		}
	}

	/**
	 * Reports played time as media time minus the seek corrections; a player reporting 0 or less
	 * after reaching the end counts as having played the whole duration. For example, seeking from
	 * 30 s to 50 s adds 20 s of correction, so stopping at 80 s reports 60 s. Nothing fires unless
	 * the result is positive.
	 */
	private void sendMeteredTime() {
		final PlayerRequest req = currentRequest;
		long time;
		try {
			time = activePlayer.getMediaTime();
			if (time <= 0 && req.endReached) {
				time = req.duration;
			}
		} catch (Exception ex) {
			time = 0;
		}
		long correction = time - req.meterCorrection;
		if (correction > 0) {
			fireEvent(605, new Long(correction));
		}
	}
	
	private void fireError(int errorCode) {
		listeners.fire(613, Flag.ON, new Integer(errorCode), this, 3);
	}
	
	private void fireEvent(int eventCode, Object data) {
		listeners.fire(eventCode, Flag.ON, data, this, 3);
	}
	
	private void fireEventNoData(int eventCode) {
		fireEvent(eventCode, null);
	}
	
	/**
	 * Called by the media system on its own thread, so work that touches the player is queued for
	 * the player thread. Volume changes are handled for any player, and END_OF_MEDIA is queued
	 * even for stale players so they get closed.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		final Player activePlayer = this.playerWithActiveListener2;
		
		if (event == PlayerListener.VOLUME_CHANGED) {
			if (eventData instanceof VolumeControl) {
				onVolumeChanged((VolumeControl) eventData);
			}
			return;
		}
		
		if (event == PlayerListener.END_OF_MEDIA) {
			// handled on the player thread
			eventQueue.enqueue(player);
		}
		
		if (activePlayer != player) {
			// this player is no longer the active one, ignore its remaining events
			return;
		}
		
		// If some time has been played, the error becomes a pause; otherwise the player is queued
		// as if it had ended.
		if (event == PlayerListener.ERROR
				|| event == PlayerListener.DEVICE_UNAVAILABLE)
		{
			stopTimeUpdates();
			
			if (getMediaTime() > 0)
				pause();
			else
				eventQueue.enqueue(player);
			
			return;
		}
		
		if (event == PlayerListener.DEVICE_AVAILABLE) {
			if (getState() == 3) {
				resume();
			}
			return;
		}
		
		// Queued only when nothing else is pending, so a stop caused by a queued command does not
		// override that command.
		if (event == PlayerListener.STOPPED) {
			synchronized(eventQueue) {
				if (eventQueue.isEmpty()) {
					eventQueue.enqueue("STOPPED_RECEIVED");
				}
			}
			return;
		}
		
		// Only the published player may change the request's duration; the check under the lock
		// skips a player closed meanwhile.
		if (event == PlayerListener.DURATION_UPDATED) {
			long duration = ((Long)eventData).longValue();
			synchronized(this) {
				if (player == playerWithActiveListener2) { // may be closed
					currentRequest.duration = duration;
				}
			}
			return;
		}
	}

	/**
	 * Receives progress updates from the current source.
	 */
	public final void onEvent(int code, Flag sender, Object data, Object originator) {
		// Only code 500 carrying a long[] is used, and only from the current progress source or
		// while none is set. The new range wakes awaitTimeRange and is forwarded as event 608.
		final Object source = this.progressSource;
		if (code == 500 && (source == null || originator == source) && data instanceof long[]) {
			synchronized(this) {
				timeRange = (long[])data;
				notifyAll();
			}
			fireEvent(608, data);
		}
	}
	
	/**
	 * Enabled by config and applied only to locator sources. If the player reports no positive
	 * duration, the request is dropped and a ConfigException with code 3 is thrown.
	 */
	private void checkDuration() {
		if (checkMissingDuration && currentRequest.source instanceof String) {
			long duration = getDuration();
			if (duration <= 0) {
				String locator = currentRequest.locator;
				String contentType = currentRequest.contentType;
				setCurrentRequest(null);
				throw new ConfigException(3, locator, 
						"W910 bug detected, no duration is coming from the player.", contentType);
			}
		}
	}

	/**
	 * At most one task exists. Every 500 ms it queues TIME_UPDATE, but only into an empty queue,
	 * so ticks never pile up behind commands.
	 */
	private void startTimeUpdates() {
		if (timeUpdateTask == null) {
			TimerTask task = new TimerTask() {
				public void run() {
					if (eventQueue.isEmpty()) {
						eventQueue.enqueue("TIME_UPDATE");
					}
				}
			};
			timer.schedule(task, 500, 500);
			timeUpdateTask = task;
		}
	}
	
	private void stopTimeUpdates() {
		if (timeUpdateTask != null) {
			timeUpdateTask.cancel();
			timeUpdateTask = null;
		}
	}

	/**
	 * Groups of equivalent content types
	 */
	private static final String[][] CONTENT_TYPE_GROUPS = {
		{"audio/mpeg", "audio/mp3"},
		{"audio/3gpp", "audio/3gp", "audio/mp4", "audio/mp4a-latm", "video/3gpp"},
	};
	
	/**
	 * An override in player.contentype.<type> is applied first, and a type the platform supports
	 * for file playback is returned as is. Otherwise the first supported member of its group is
	 * returned, so audio/mp3 becomes audio/mpeg where only the latter is listed. Anything else
	 * comes back unchanged.
	 */
	public static String resolveContentType(String r) {
		String mime = AppConfig.getInstance().get("player.contentype." + r);
		if (StringUtil.isNotEmpty(mime)) {
			r = mime;
		}
		String[] supp = Manager.getSupportedContentTypes("file");
		int posit = StringUtil.indexOfStringFrom(r, supp, 0);
		if (posit >= 0) {
			return r;
		}
		for (int i = 0; i < CONTENT_TYPE_GROUPS.length; ++i) {
			final String[] group = CONTENT_TYPE_GROUPS[i];
			posit = StringUtil.indexOfStringFrom(r, group, 0);
			if (posit >= 0) {
				for (int j = 0; j < group.length; ++j) {
					posit = StringUtil.indexOfStringFrom(group[j], supp, 0);
					if (posit >= 0) {
						return supp[posit];
					}
				}
			}
		}
		return r;
	}
	
}
