/*
 * Plays audio through one media Player that is driven by a background thread. open, play, pause
 * and stop append command strings to the shared queue under its lock and notify it, and run takes
 * them out in order and handles each one. open also stores the source in the pending slot, and
 * processOpen later moves it into current and creates and starts a Player for it. Player events
 * come back through playerUpdate, which forwards integer state codes to each StateListener and
 * starts or stops a timer that sends code 8 every 500 ms. The volume is kept in a field and saved
 * to Settings under "player.volume".
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps javax.microedition.media.Player; commands are queued and processed on
 * a background thread.
 */
public final class AudioPlayer implements Runnable, PlayerListener
{
	/**
	 * Created on the first call to getInstance.
	 */
	private static AudioPlayer instance;

	/**
	 * Command strings put on the queue; run matches them with equals.
	 */
	private static final String COMMAND_OPEN = "OPEN";

	private static final String COMMAND_PAUSE = "PAUSE";

	private static final String COMMAND_PLAY = "PLAY";

	private static final String COMMAND_STOP = "STOP";

	private static final int VOLUME_MIN = 0;

	private static final int VOLUME_MAX = 100;

	/**
	 * Player item kinds.
	 */
	static final int KIND_LOCATOR = 0;

	static final int KIND_STREAM = 1;

	/**
	 * The constructor replaces this with the stored setting, which defaults to 80.
	 */
	private int volume = 50;

	// Listeners, queue
	private Vector listeners = null;

	/**
	 * FIFO of command strings. Its monitor also guards pending and carries the wait/notify between
	 * callers and the background thread.
	 */
	public Vector queue = null;

	// shared variables
	public PendingItem pending = null;

	/**
	 * The item now playing; only processOpen on the background thread assigns it.
	 */
	public PendingItem current = null;

	// timer to send progress events
	private TimerTask progressTask = null;

	private Timer progressTimer = null;

	/**
	 * setMediaTime resets this to -1; setPendingSeek stores a value and sends code 9.
	 */
	public long pendingSeek = 0;

	private Thread playerThread;

	/**
	 * One source to play, either a locator string or a stream with its content type, plus the
	 * Player made for it and its paused flag.
	 */
	private static final class PendingItem
	{
		public Player player = null;

		public int kind = KIND_LOCATOR;

		public String source = null;

		/**
		 * Copied from current when queued, so a locator opened after a pause starts paused; stream
		 * items always start.
		 */
		public boolean paused = false;

		public InputStream stream = null;

		public String contentType;
	}

	private AudioPlayer()
	{
		queue = new Vector();

		this.volume = Settings.getInstance().getInt("player.volume", 80);

		try
		{
			playerThread = new Thread(this);
			playerThread.start();
		}
		catch (IllegalStateException e)
		{
			// If the thread cannot start, the object is still returned but has no worker, so
			// queued commands are never processed.
			return;
		}
	}

	public static AudioPlayer getInstance()
	{
		if (instance == null) instance = new AudioPlayer();
		return instance;
	}

	public final void addListener(StateListener listener)
	{
		if (listeners == null) listeners = new Vector();
		listeners.addElement(listener);
	}

	public final void removeListener(StateListener listener)
	{
		if (listeners != null && listeners.contains(listener))
		{
			listeners.removeElement(listener);
		}
	}

	/**
	 * Maps player state to a code: 6 with no player, 1 when started, 2 when prefetched and paused,
	 * 3 when prefetched and not paused, and 0 for any other state, such as realized or closed.
	 */
	public final int getState()
	{
		int state = 6;
		if (hasPlayer())
		{
			int playerState;
			if ((playerState = current.player.getState()) == Player.STARTED)
			{
				state = 1;
			}
			else if (playerState == Player.PREFETCHED && current.paused)
			{
				state = 2;
			}
			else if (playerState == Player.PREFETCHED)
			{
				state = 3;
			}
			else
			{
				state = 0;
			}
		}
		return state;
	}

	private void queueLocator(String locator)
	{
		pending = new PendingItem();
		pending.kind = KIND_LOCATOR;
		pending.source = locator;
		if (current != null) pending.paused = current.paused;
	}

	public final void open(String locator)
	{
		new StringBuffer().append("RhapsodyPlayer.open(").append(locator).append(")").toString();
		synchronized (queue)
		{
			queueLocator(locator);
			queue.addElement(COMMAND_OPEN);
			queue.notify();
		}
	}

	private void queueStream(InputStream stream, String contentType)
	{
		pending = new PendingItem();
		pending.kind = KIND_STREAM;
		pending.stream = stream;
		// The content type may be replaced through a Settings lookup.
		pending.contentType = resolveContentType(contentType);
		if (current != null) pending.paused = current.paused;
	}

	public final void open(InputStream stream, String mimeType)
	{
		synchronized (queue)
		{
			queueStream(stream, mimeType);
			queue.addElement(COMMAND_OPEN);
			queue.notify();
		}
	}

	/**
	 * Only sends code 4 to listeners; the player and queue are left as they are.
	 */
	public final void close()
	{
		notifyListeners(4);
	}

	public final void play()
	{
		synchronized (queue)
		{
			queue.addElement(COMMAND_PLAY);
			queue.notify();
		}
	}

	public final void pause()
	{
		synchronized (queue)
		{
			queue.addElement(COMMAND_PAUSE);
			queue.notify();
		}
	}

	public final void stop()
	{
		synchronized (queue)
		{
			queue.addElement(COMMAND_STOP);
			queue.notify();
		}
	}

	public final long getDuration()
	{
		// -1 when there is no player or it is closed.
		long duration = -1L;
		if (isActive()) duration = current.player.getDuration();
		return duration;
	}

	public final long getMediaTime()
	{
		long time = 0L;
		if (isActive()) time = current.player.getMediaTime();
		return time;
	}

	/**
	 * Runs on the caller's thread rather than through the queue. It clears pendingSeek and sends
	 * code 10 before seeking, and errors are shown as a 1500 ms message.
	 */
	public final void setMediaTime(long time)
	{
		if (!hasPlayer()) return;
		try
		{
			pendingSeek = -1L;
			notifyListeners(10);
			if (current.player.getState() != Player.CLOSED) current.player.setMediaTime(time);
		}
		catch (Exception e)
		{
			DisplayManager.getInstance().showMessage("setMediaTime() error: " + e.toString(), 1500);
			new StringBuffer().append("setMediaTime() error: ").append(e.toString()).toString();
		}
	}

	public final void setPendingSeek(long seek)
	{
		pendingSeek = seek;
		notifyListeners(9);
	}

	private boolean isActive()
	{
		if (hasPlayer() && current.player.getState() != Player.CLOSED) { return true; }
		return false;
	}

	private boolean hasPlayer()
	{
		if (current == null || current.player == null) { return false; }
		return true;
	}

	// VOLUME
	public final void setVolume(int volume)
	{
		// Values out of range are ignored, so setVolume(101) does nothing.
		if (volume < VOLUME_MIN || volume > VOLUME_MAX) return;
		// Without a realized player only the stored value changes; startPlayer applies it when the
		// next player is realized.
		if (!hasRealizedPlayer())
		{
			saveVolume(volume);
		}
		else
		{
			applyVolume(volume, current.player);
		}
	}

	public final int getVolume()
	{
		int volume;
		if (!hasRealizedPlayer())
		{
			volume = this.volume;
		}
		else
		{
			// Returns 0 if the player has no VolumeControl.
			volume = readVolume(current.player);
		}
		return volume;
	}

	private boolean hasRealizedPlayer()
	{
		// In the JSR-135 state constants CLOSED is lowest and REALIZED, PREFETCHED and STARTED
		// rise in order, so this check excludes closed and unrealized players.
		return hasPlayer() && current.player.getState() >= Player.REALIZED;
	}

	private void applyVolume(int volume, Player player)
	{
		if (volume < VOLUME_MIN || volume > VOLUME_MAX) { return; }
		VolumeControl volumeControl;
		if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null)
		{
			volumeControl.setLevel(volume);
			// The level is saved only when the player has a VolumeControl.
			saveVolume(volume);
		}
	}

	private static int readVolume(Player player)
	{
		int volume = 0;
		VolumeControl volumeControl;
		if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null)
		{
			volume = volumeControl.getLevel();
		}
		return volume;
	}

	/**
	 * Called on the volumeChanged event, so level changes made outside setVolume are also saved.
	 */
	private void syncVolume(Player player)
	{
		VolumeControl volumeControl;
		int volume = 0;
		if (player.getState() != Player.CLOSED
				&& (volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null)
		{
			volume = volumeControl.getLevel();
			saveVolume(volume);
		}
	}

	private void saveVolume(int volume)
	{
		// Skips the Settings write when the level is unchanged.
		if (volume == this.volume) return;
		this.volume = volume;
		Settings.getInstance().setValue("player.volume", Integer.toString(this.volume));
	}

	// /contenttypes
	private static String resolveContentType(String inputType)
	{
		String outputType;
		// Looks up the key "player.contentype." plus the input, for example
		// "player.contentype.audio/mp3", and falls back to the input type when no mapping is
		// stored.
		if ((outputType = Settings.getInstance().getValue("player.contentype." + inputType)) == null)
			outputType = inputType;
		return outputType;
	}

	// /background thread
	public final void run()
	{
		String command;
		// The loop, and so the thread, ends when takeNextCommand returns null, which happens when
		// wait is interrupted or wakes to an empty queue.
		while ((command = takeNextCommand()) != null)
		{
			if (command.equals(COMMAND_OPEN))
			{
				processOpen();
			}
			else if (command.equals(COMMAND_PLAY))
			{
				processPlay();
			}
			else if (command.equals(COMMAND_PAUSE))
			{
				processPause();
			}
			else if (command.equals(COMMAND_STOP)) processStop();
		}
	}

	private String takeNextCommand()
	{
		String command = null;
		synchronized (queue)
		{
			if (queue.isEmpty())
			{
				try
				{
					queue.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			if (!queue.isEmpty())
			{
				command = (String) queue.elementAt(0);
				queue.removeElementAt(0);
			}
		}
		return command;
	}

	private void processOpen()
	{
		// Closes any active player before the new one is created.
		if (isActive()) processStop();
		PendingItem next;
		// Taken and cleared under the queue lock because open writes pending on the caller's
		// thread.
		synchronized (queue)
		{
			next = pending;
			pending = null;
		}
		// With open(a) then open(b) before the thread runs, the first OPEN plays b and the second
		// finds null here and does nothing.
		if (next == null) { return; }
		notifyListeners(4);
		current = next;

		if (current.kind == KIND_LOCATOR)
		{
			current.player = createPlayer(current.source);
			// If no player could be created, the method falls through and returns without sending
			// any listener code.
			if (current.player != null) try
			{
				// Locator players are prefetched and started unless paused; stream players are
				// only realized, then always started.
				startPlayer(current.player, !current.paused, true);
				return;
			}
			catch (Exception ex)
			{
				MetaDataListener.getInstance().reportError(3, current.source, null, ex);
				notifyListeners(6);
			}
		}
		else if (current.kind == KIND_STREAM) try
		{
			current.player = createStreamPlayer(current.stream, current.contentType);
			startPlayer(current.player, true, false);
			return;
		}
		catch (Exception e)
		{
			// A null player means creation failed (error kind 4); otherwise starting failed (kind
			// 5).
			if (current.player == null)
			{
				MetaDataListener.getInstance().reportError(4, null, current.contentType, e);
			}
			else
			{
				MetaDataListener.getInstance().reportError(5, null, current.contentType, e);
			}
			notifyListeners(6);
			return;
		}
	}

	/**
	 * The listener is added before realize so no events are missed, and volume is applied after
	 * realize because controls are only available on a realized player.
	 */
	private void startPlayer(Player player, boolean start, boolean prefetch) throws MediaException
	{
		player.addPlayerListener(this);
		player.realize();
		if (prefetch) player.prefetch();
		applyVolume(volume, player);
		if (start) player.start();
	}

	/**
	 * The "player.method" setting picks the approach. "locator" uses Manager.createPlayer on the
	 * locator and falls back to a connection stream if that throws; "inputstream" opens a
	 * connection stream; any other value or none leaves the player null.
	 */
	private Player createPlayer(String locator)
	{
		Player player = null;
		String contentType = null;
		String str = locator;
		String method = Settings.getInstance().getValue("player.method");
		try
		{
			new StringBuffer().append("Trying to create player with method ").append(method).append(" and with content type: ").append(contentType).toString();
			if ("locator".equalsIgnoreCase(method))
				player = createLocatorPlayer(str);
			else if ("inputstream".equalsIgnoreCase(method))
			 player = createConnectionPlayer(locator);
		}
		catch (Exception e)
		{
			if ("inputstream".equalsIgnoreCase(method))
			{
				new StringBuffer().append("Creating player did not work, error: ").append(e.getMessage()).toString();
			}
			else
				player = createConnectionPlayer(locator);
		}
		return player;
	}

	private static Player createLocatorPlayer(String locator) throws IOException,
			MediaException
	{
		// Try locator
		Player player;
		player = Manager.createPlayer(locator);
		return player;
	}

	private Player createConnectionPlayer(String locator)
	{
		Player player = null;
		String contentType = null;
		// Locators ending in ".dcf" get no player here and yield null.
		boolean isDcf = locator.endsWith(".dcf");
		InputStream inputStream = null;
		if (!isDcf)
		{
			try
			{
				inputStream = Connector.openInputStream(locator);
				contentType = PathUtil.getAudioContentType(locator);
				player = createStreamPlayer(inputStream, contentType);
			}
			catch (Exception ex)
			{
				// A null stream means opening the connection failed (kind 1); otherwise creating
				// the player failed (kind 2), and the opened stream is closed.
				if (inputStream == null)
				{
					MetaDataListener.getInstance().reportError(1, locator, contentType, ex);
				}
				else
				{
					MetaDataListener.getInstance().reportError(2, locator, contentType, ex);
				}
				if (inputStream != null) try
				{
					inputStream.close();
				}
				catch (Exception _ex)
				{
					new StringBuffer().append("Error closing input stream.").append(_ex.getMessage()).toString();
				}
				player = null;
			}
		}
		return player;
	}

	private static Player createStreamPlayer(InputStream stream,
			String contentType) throws IOException, MediaException
	{
		Player player;
		player = Manager.createPlayer(stream, contentType);
		return player;
	}

	private void processPlay()
	{
		if (isActive()) try
		{
			// Cleared first so the later started and stopped events see the item as not paused.
			current.paused = false;
			current.player.start();
		}
		catch (MediaException e)
		{
			MetaDataListener.getInstance().reportError(5, null, null, e);
		}
	}

	private void processPause()
	{
		if (isActive()) try
		{
			current.player.stop();
			// Set only after stop succeeds; playerUpdate reads this on "stopped" to choose code 2
			// or 3.
			current.paused = true;
		}
		catch (MediaException e)
		{
		}
	}

	private void processStop()
	{
		// Closing an active player leads to a "closed" event, which sends code 6; with nothing
		// active, listeners get 3 directly.
		if (isActive()) try
		{
			current.player.close();
		}
		catch (Exception e)
		{
		}
		else
			notifyListeners(3);
	}

	/**
	 * Can be called from the caller's thread, the background thread, the player event thread and
	 * the timer thread.
	 */
	private void notifyListeners(int code)
	{
		if (listeners != null) for (int i = 0; i < listeners.size(); i++)
		{
			StateListener listener;
			(listener = (StateListener) listeners.elementAt(i)).onStateChanged(code);
		}
	}

	// /state listener
	public final void playerUpdate(Player p, String event, Object obj)
	{
		new StringBuffer().append("playerUpdate(").append(event).append(")").toString();
		// Events from a player other than the active current one are dropped, such as late events
		// from a replaced player.
		if (isActive() && current.player != p)
		{
			new StringBuffer().append("playerUpdate(").append(event).append(") ignored").toString();
			return;
		}
		// endOfMedia sends 7, started sends 1 and starts the timer, stopped sends 2 or 3 by the
		// paused flag, closed sends 6, and volumeChanged saves the level.
		if (event == "endOfMedia")
		{
			stopProgressTimer();
			notifyListeners(7);
		}
		else if (event == "started")
		{
			startProgressTimer();
			notifyListeners(1);
		}
		else if (event == "stopped")
		{
			stopProgressTimer();
			if (current.paused)
			{
				notifyListeners(2);
			}
			else
			{
				notifyListeners(3);
			}
		}
		else if (event == "closed")
		{
			notifyListeners(6);
		}
		else if (event == "volumeChanged") syncVolume(p);
	}

	// update timer
	private void startProgressTimer()
	{
		// Only one timer runs at a time. stopProgressTimer cancels it and clears both fields, so
		// the next start builds new ones, as a cancelled Timer cannot be scheduled again.
		if (progressTimer != null) return;
		if (progressTimer == null) progressTimer = new Timer();
		if (progressTask == null) progressTask = new TimerTask()
		{
			private final AudioPlayer owner;

			{
				owner = AudioPlayer.this;
			}

			public final void run()
			{
				notifyListenersOf(owner, 8);
			}


		};
		// First tick after 500 ms, then every 500 ms, each sending code 8.
		progressTimer.schedule(progressTask, 500L, 500L);
	}

	private void stopProgressTimer()
	{
		if (progressTimer == null) return;
		progressTimer.cancel();
		progressTimer = null;
		progressTask = null;
	}

	public final String getSource()
	{
		PendingItem pendingItem;
		// Stream items have no source, so this returns null for them.
		if ((pendingItem = current) != null) return pendingItem.source;
		return null;
	}



	/**
	 * Lets the anonymous timer task reach the private notifyListeners.
	 */
	public static void notifyListenersOf(AudioPlayer audioplayer, int code)
	{
		audioplayer.notifyListeners(code);
	}
}
