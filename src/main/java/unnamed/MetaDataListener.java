package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * Player of the ViewManager screens. It plays what was queued last through AudioPlayer, entry by
 * entry: a folder of the local library (state 5), a page of tracks to prelisten (state 3), a list
 * of stream urls (state 6) or a channel (state 4); state 0 means nothing was queued. Listeners and
 * observers are told whenever the current entry or the player state changes.
 */
public final class MetaDataListener implements StateListener {
	private static MetaDataListener instance;

	/** The canvas; repainted when the current entry changes, and host of the now playing page. */
	public ViewManager owner;

	/** Set by the canvas together with owner. */
	public Attributes listener;

	public int state = 0;

	/** Id of the node playing in states 3 and 5, otherwise -1. */
	public int currentId = -1;

	private MediaNode queue;
	private Vector urls;
	private int index;
	private boolean shuffle;
	private boolean repeat;
	private String url;
	private final Random random = new Random();
	private final Vector listeners = new Vector();

	private MetaDataListener() {
		AudioPlayer.getInstance().addListener(this);
	}

	public static synchronized MetaDataListener getInstance() {
		if (instance == null) {
			instance = new MetaDataListener();
		}

		return instance;
	}

	public final void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public final void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public final boolean isShuffleChecked() {
		return this.shuffle;
	}

	public final boolean isRepeatChecked() {
		return this.repeat;
	}

	public final int getCurrentId() {
		return this.currentId;
	}

	public final int getCurrentTrackId() {
		return this.currentId;
	}

	/** Plays the children of parent from index on; with shuffle on, from a random child. */
	public final void setQueue(MediaNode parent, int index) {
		if (this.shuffle && parent.childCount() > 0) {
			index = Math.abs(this.random.nextInt() % parent.childCount());
		}

		this.start(5, parent, index);
	}

	/** Plays the children of list from the child whose id is trackId, or from the first one. */
	public final void playFrom(MediaNode list, int trackId) {
		int first = 0;
		for (int i = 0; i < list.childCount(); ++i) {
			if (list.childAt(i).id == trackId) {
				first = i;
				break;
			}
		}

		this.start(5, list, first);
	}

	/** Prelistens the children of list from index on. */
	public final void playTrack(MediaNode list, int index) {
		this.start(3, list, index);
	}

	/** Prelistens the tracks of a page from the one at pageIndex on. */
	public final void prelisten(MediaNode root, int pageIndex) {
		this.start(3, root, pageIndex);
	}

	/** Plays the stream urls from the one at selected on; names are their titles, not used here. */
	public final void showPicker(Vector urls, Vector names, int selected) {
		this.urls = urls;
		this.queue = null;
		this.index = selected;
		this.state = 6;
		this.playCurrent();
	}

	/** Remembers the page url the next stream list comes from. */
	public final void setUrl(String url) {
		this.url = url;
	}

	/** Plays a channel; its url is turned into the http url it streams from. */
	public final void loadChannel(String channelUrl, String title) {
		this.urls = new Vector();
		this.urls.addElement(RhapsodyLibrary.getInstance().toHttpUrl(channelUrl));
		this.url = channelUrl;
		this.queue = null;
		this.index = 0;
		this.state = 4;
		this.playCurrent();
	}

	/** Pauses the player, or lets it go on. */
	public final void setPlaying(boolean playing) {
		if (playing) {
			AudioPlayer.getInstance().play();
		} else {
			AudioPlayer.getInstance().pause();
		}
	}

	/**
	 * Moves to the next entry; past the last one it starts again from the first when repeat is on
	 * or wrap is given. With shuffle on, any entry may come next. Returns whether one was started.
	 */
	public final boolean playNext(boolean wrap) {
		int count = this.count();
		if (count == 0) {
			return false;
		}

		int next = this.shuffle ? Math.abs(this.random.nextInt() % count) : this.index + 1;
		if (next >= count) {
			if (!this.repeat && !wrap) {
				return false;
			}

			next = 0;
		}

		this.index = next;
		this.playCurrent();
		return true;
	}

	/** Moves to the previous entry, the same way playNext moves forward. */
	public final boolean playPrevious(boolean wrap) {
		int count = this.count();
		if (count == 0) {
			return false;
		}

		int previous = this.index - 1;
		if (previous < 0) {
			if (!this.repeat && !wrap) {
				return false;
			}

			previous = count - 1;
		}

		this.index = previous;
		this.playCurrent();
		return true;
	}

	/** The now playing page of track, or of the entry playing when track is null. */
	public final NowPlayingScreen buildNowPlaying(MediaNode track) {
		NowPlayingScreen screen = new NowPlayingScreen();
		screen.host = this.owner;
		if (track == null && this.queue != null && this.index < this.queue.childCount()) {
			track = this.queue.childAt(this.index);
		}

		screen.showNode(track);
		return screen;
	}

	public final void reportError(int code, String locator, String contentType, Exception e) {
		DisplayManager.getInstance().showMessage(new StringBuffer().append("Player error ").append(code).append(": ").append(locator != null ? locator : contentType).append(" ").append(e).toString(), 1500);
	}

	public final void addListener(Object listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	public final void removeListener(Object listener) {
		this.listeners.removeElement(listener);
	}

	public final void addObserver(FieldListener observer) {
		this.addListener(observer);
	}

	public final void removeObserver(FieldListener observer) {
		this.removeListener(observer);
	}

	/** The metadata of a streamed track arrived, so the views showing it are refreshed. */
	public final void onMetaDataReady(String trackId) {
		this.notifyListeners();
	}

	/** AudioPlayer's events: at the end of an entry (7) the next one starts. */
	public final void onStateChanged(int code) {
		if (code == 7) {
			this.playNext(false);
		} else if (code == 1 || code == 2 || code == 3 || code == 6) {
			this.notifyListeners();
		}
	}

	private void start(int state, MediaNode list, int index) {
		this.queue = list;
		this.urls = null;
		this.index = index;
		this.state = state;
		this.playCurrent();
	}

	private int count() {
		if (this.queue != null) {
			return this.queue.childCount();
		}

		return this.urls != null ? this.urls.size() : 0;
	}

	private void playCurrent() {
		if (this.index < 0 || this.index >= this.count()) {
			return;
		}

		String location;
		if (this.queue != null) {
			MediaNode node = this.queue.childAt(this.index);
			this.currentId = node.id;
			location = MusicLibrary.getInstance().getLocation(node);
		} else {
			this.currentId = -1;
			location = (String)this.urls.elementAt(this.index);
		}

		Theme.setProperty("CURRENT_TRACK_ID", this.currentId == -1 ? null : new Integer(this.currentId));
		AudioPlayer.getInstance().open(location);
		this.notifyListeners();
	}

	private void notifyListeners() {
		for (int i = 0; i < this.listeners.size(); ++i) {
			Object listener = this.listeners.elementAt(i);
			if (listener instanceof FieldListener) {
				((FieldListener)listener).onFieldChanged(this);
			} else if (listener instanceof StateListener) {
				((StateListener)listener).onStateChanged(this.state);
			}
		}

		if (this.owner != null) {
			this.owner.requestRepaint();
		}
	}
}
