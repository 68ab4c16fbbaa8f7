/*
 * Renders and drives one list row for a track or album (getName calls mode 1 rows albums and all
 * others tracks): cover art, a state icon with skip buttons on either side, primary and secondary
 * texts, an optional title, and a bottom ItemLayout holding a rating item, an optional volume
 * slider and a focusable spacer. arrange caches every coordinate, the compact flag and the row
 * height from the current play state, and paintContent only reads those cached values, so arrange
 * must run before painting. Key and touch input goes to the layout first. Anything the layout does
 * not take becomes a left, right or select action that plays, pauses, resumes, skips or seeks
 * through the shared player and controller. Player, controller and download events recompute the
 * play state and trigger a relayout or repaint. An idle timer hides the layout again once focus
 * has returned to the spacer.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// List row for a track or album: cover art, playback buttons, texts and a rating bar.
public final class TrackItem extends ListItem2 implements ImageCallback, ItemUpdateListener, PlayerListener2
{
	/**
	 * Upper bounds for every row's cover box, set by computeCoverSizes and used by setSize,
	 * setImage and paintContent when scaling.
	 */
	public static int coverWidth;
	public static int coverHeight;
	// Cover images by display name, kept while the list stays visible.
	private static Hashtable imageCache = new Hashtable(3);

	/**
	 * While true, un-highlighting a row clears imageCache. cacheImage and reset set it to false so
	 * that a cover stored for the next row survives that clear, and setHighlighted(true) turns it
	 * back on.
	 */
	private static boolean cacheEnabled = true;

	/**
	 * Cover box of this row, initialised from the static bounds at construction and changed by
	 * setSize.
	 */
	public int height = coverHeight;
	public int width = coverWidth;

	/**
	 * Stays null until layoutSubview builds a non-empty layout; every user checks it for null.
	 */
	public ItemLayout layout;

	/**
	 * Picks the library source: when true, currentTrack reads history tracks and getName builds a
	 * prelisten URL. When false, getTrack is used and getName returns prelistenUrl.
	 */
	public boolean enabled3 = true;

	/**
	 * Set by each paint. measure forwards touches to the layout only if it was actually drawn last
	 * time.
	 */
	public boolean layoutDrawn;

	/**
	 * Shared instances from ObjectCache slots 6 and 5; the same controller slot is used again by
	 * registerListeners.
	 */
	public MediaPlayerController player;

	public PlayerController playerController;

	/**
	 * Decided once in the constructor; it allows hold-to-seek and restart-by-seek.
	 */
	private final boolean useSetMediaTime;

	/**
	 * Absolute origin of the last paint, including the graphics translation. measure subtracts it
	 * to get row-relative touch points, and notifyChanged reports it to the parent.
	 */
	private int drawX;
	private int drawY;

	/**
	 * Id of this row's track or album; -1 means unset, which currentTrack and loadTrack turn into
	 * null.
	 */
	public int pageIndex = -1;

	/**
	 * isCurrentTrack also treats this index as current for rows where enabled3 is false.
	 * setPageIndex clears it once the real index catches up.
	 */
	public int pendingPageIndex = -1;

	/**
	 * Drawn in the secondary font at the right edge; layoutTitle splits it into titleLines.
	 */
	public String title = null;

	private String[] titleLines = new String[0];

	public int mode = 0;

	/**
	 * Album action is sent by handlePlaylistNext and track action by handlePlaylistPrevious. A
	 * null name hides the matching button when downloading and affects the no-action checks in
	 * canPlay.
	 */
	private String albumActionName = null;
	private Object albumActionData = null;
	private String trackActionName = null;
	private Object trackActionData = null;

	/**
	 * Slot 1 is the cover, slot 2 the left-hand image and slot 0 the right-hand image, as
	 * paintContent reads them. setImage, imageTasks and trackNodes share the same indices.
	 */
	private Image[] images = new Image[3];

	/**
	 * Small image drawn at the top-left of the cover, loaded through pendingImage from setPreview.
	 */
	private Image playIcon;

	private ImageRequest pendingImage;

	public String prelistenUrl = null;

	/**
	 * Set by paintButtons to a third of the row width, or 0 when no button is shown.
	 * handleDragEdge treats touches left of it as the left key.
	 */
	private int leftZoneWidth;
	/**
	 * centerY is the vertical middle of the bottom rating band and bottomHeight is its height,
	 * both from arrange. touchThreshold derives the touch band from them.
	 */
	private int centerY;
	private int bottomHeight;

	/**
	 * Outstanding load request per image slot. setIcon clears the slot when the image arrives, and
	 * cacheImage only caches slots whose request has finished.
	 */
	private ImageRequest[] imageTasks = new ImageRequest[3];

	/**
	 * Library node that supplied each slot; its display name is the imageCache key.
	 */
	private ContentNode[] trackNodes = new ContentNode[3];

	/**
	 * Playlist or album content behind this row, returned by getValue and played by handleSelect.
	 */
	private ContentNode node = null;

	private int secondaryX = 0;
	private int secondaryY = 0;
	private int secondaryWidth = 0;

	private Font font = null;
	private Font secondaryFont = null;

	private int linesX = 0;
	private int linesY = 0;
	private int primaryWidth = 0;
	private int primaryX = 0;
	private int primaryY = 0;

	/**
	 * Owning list; used for relayout on play-state changes and for its navigator when actions
	 * fire.
	 */
	private ListPanel itemList;

	/**
	 * Value from computeMode (0 to 4); selects the state icon set, the volume slider and the play
	 * path in handleSelect.
	 */
	private int playState;

	/**
	 * True when a ContentNode cover has no display name. The cover, its frame and the buttons are
	 * then hidden, arrange reserves no cover height, and scheduleIdle does nothing.
	 */
	private boolean missing;

	/**
	 * Set to 1 by setPlaylist when the first child carries a fixed marker in field 54. computeMode
	 * then returns 4 instead of 3.
	 */
	private int variant = 0;

	/**
	 * Non-null from the moment a hold-to-seek is scheduled until stopSeek or cancelSeek.
	 */
	private SeekTask seekTask = null;

	/**
	 * Focus parking slot in the layout. Focus on it lets the idle timer hide the layout, and its
	 * visibility gates the selected icon variants.
	 */
	private EmptyComponent spacer = new EmptyComponent();

	/**
	 * When true there is no state icon, no buttons, no rating band and no spacer.
	 */
	private boolean compact;

	private RatingItem rating;

	/**
	 * Taken from arrange; used to draw and register the texts for focus handling.
	 */
	private LayoutContext layoutContext;

	/**
	 * When true, setImage and paintContent use the static cover bounds instead of this row's own
	 * size.
	 */
	public boolean large = false;

	private int coverX = 0;
	private int coverY = 0;
	private int leftButtonX = 0;
	private int rightButtonX = 0;

	/**
	 * Last key pressed while the row handled input, used for the pressed icon variants; -1 means
	 * none. handleTouch runs an action only when one is recorded.
	 */
	private int lastKey = -1;
	private int lastKind = -1;

	private TimerTask idleTask;

	/**
	 * While true the layout is not painted and touches skip it.
	 */
	private boolean idle = true;

	/**
	 * Icon ids drawn by the last paint. handleAction refuses a skip key whose button was -1, and
	 * onEvent repaints only when a recomputed id differs.
	 */
	private int rightActionId;
	private int leftActionId;
	private int lastIconId;

	/**
	 * Optional download job. When set, its state alone decides isPlayingCurrent, and it replaces
	 * the download manager as the event source.
	 */
	private DownloadJob job;

	/**
	 * Loaded by name once and cached; layoutSubview uses it to test whether the layout already
	 * holds a volume slider.
	 */
	public static Class volumeSliderClass;

	public TrackItem(ListPanel itemList)
	{
		this.itemList = itemList;
		this.rating = new RatingItem();
		this.alignment = 4;
		this.player = (MediaPlayerController) ObjectCache.get(6);
		this.playerController = (PlayerController) ObjectCache.get(5);

		AppConfig settings = AppConfig.getInstance();
		// The newer key wins when present: -1 means absent and falls back to the boolean key. For
		// example, 0 gives false and any other number gives true.
		int setMediaTime = settings.getInt("player.setmediatime2", -1);

		if(setMediaTime != -1)
		{
			this.useSetMediaTime = setMediaTime != 0;
		}

		else
		{
			this.useSetMediaTime = settings.getBoolean("player.setmediatime", true);
		}
	}

	/**
	 * Registers at once. prepare unregisters it before clearing job, because unregisterListeners
	 * chooses its target by job.
	 */
	public final void setHandler(DownloadJob handler)
	{
		job = handler;
		handler.addListener(this);
	}

	/**
	 * Shrinks the cover bounds to the space left beside the fixed margins, the text column and the
	 * rating band. Example: width 200, not full screen, font height 14 (doubled to 28), rating
	 * space 18 gives remaining 200-17-28-2-18 = 135. A configured height of 120 then gives
	 * coverHeight 120, and a missing width key gives coverWidth min(135, 0) = 0.
	 */
	public static void computeCoverSizes(int p_itemLeft)
	{
		int sizeWidth;

		if(UiTheme.isFullScreen())
		{
			sizeWidth = UiTheme.getInstance().getFontHeight(1, true);
		}
		else
		{
			sizeWidth = UiTheme.getInstance().getFontHeight(1, true) * 2;
		}

		int remaining = p_itemLeft - 17 - sizeWidth - 2 - ratingSpace();
		AppConfig settings = AppConfig.getInstance();

		coverHeight = Math.min(remaining, settings.getInt("album.cover.height", 0));
		coverWidth = Math.min(remaining, settings.getInt("album.cover.width", 0));
	}

	/**
	 * Null or empty text becomes a bracketed localized placeholder, so primaryText is never null
	 * after this call.
	 */
	public final void setPrimaryText(String text)
	{
		if(!TextUtils.isNotEmpty(text))
		{
			this.primaryText = UiTheme.bracket(Localization.getString(175));
		}

		else
		{
			this.primaryText = text;
		}
	}

	public final void setTrack(ContentNode trackNode)
	{
		// Album rows (mode 1) bind the rating as an album, all others as a single track.
		rating.bindNode(trackNode, mode == 1);
	}

	public final void setBytes(byte bytes)
	{
		rating.setRating(bytes);
	}

	public final void setDuration(long p_timer)
	{
		rating.cachedKey = p_timer;
	}

	public final void setImage(Object image, int imageType)
	{
		// Rows in any mode other than 0 accept only slot 1, the cover; button slots are ignored
		// there.
		if(mode != 0 && imageType != 1)
		{
			return;
		}

		// Drops any earlier request for the slot so a late callback cannot overwrite the new
		// image.
		if(imageTasks[imageType] != null)
		{
			imageTasks[imageType].unload();
			imageTasks[imageType] = null;
		}

		if(image == null)
		{
			images[imageType] = null;
		}

		else
		{
			// Placeholder image 110 shows until the real image arrives; an empty URL string keeps
			// the placeholder without starting a request.
			images[imageType] = ImageCache.loadImage(110);

			if(image instanceof String)
			{
				String url = (String) image;

				if(url.length() > 0)
				{
					imageTasks[imageType] = ImageRequest.create(url, width, height, coverHeight, this);
				}

				missing = false;
			}

			else if(image instanceof ContentNode)
			{
				ContentNode trackNode = (ContentNode) image;
				trackNodes[imageType] = trackNode;
				MediaDatabase mediaDatabase = MediaDatabase.getInstance();
				String nameId = mediaDatabase.getDisplayName(trackNode);
				// A node with no display name marks the row missing and keeps only the
				// placeholder.
				missing = nameId == null;

				if(missing)
				{
					return;
				}

				Image bitmap = null;
				if(nameId != null)
				{
					bitmap = (Image) imageCache.get(nameId);
				}

				// Large rows are compared against the static bounds, so a cached bitmap of another
				// size is not reused.
				if(large)
				{
					height = coverHeight;
					width = coverWidth;
				}

				// The cached bitmap is reused only at exactly the current box size; otherwise
				// createForTrack loads the cover on its own thread.
				if((bitmap == null) || (bitmap.getWidth() != width) || (bitmap.getHeight() != height))
				{
					imageTasks[imageType] = createForTrack(trackNode, width, height, coverHeight, this);
					return;
				}

				images[imageType] = bitmap;
			}
		}
	}

	/**
	 * Scales the given image size into the cover bounds, keeping the aspect ratio. Example:
	 * 300x200 with coverWidth 100 gives width 100 and height 200*100/300 = 66. Example: 100x300
	 * with coverHeight 120 gives width 100*120/300 = 40 and height 120.
	 */
	public final void setSize(int p_itemLeft, int p_itemRight)
	{
		width = p_itemLeft;
		height = p_itemRight;

		// scale down to the cover bounds, keeping the aspect ratio
		if(p_itemLeft > coverWidth)
		{
			if(p_itemLeft > p_itemRight)
			{
				height = (height * coverWidth) / p_itemLeft;
				width = coverWidth;
				return;
			}
		}

		if(p_itemRight > coverHeight)
		{
			width = (p_itemLeft * coverHeight) / p_itemRight;
			height = coverHeight;
		}
	}

	public final void setTrackAction(String actionName, Object actionId)
	{
		trackActionName = actionName;
		trackActionData = actionId;
	}

	public final void setAlbumAction(String actionName, Object actionData)
	{
		albumActionName = actionName;
		albumActionData = actionData;
	}

	public final void setPageIndex(int pageIndex)
	{
		this.pageIndex = pageIndex;
		// Published before the pending index is compared, so listeners of PAGE_TRACK_ID see the
		// new index.
		publishTrackId();

		if(pendingPageIndex == pageIndex)
		{
			pendingPageIndex = -1;
		}
	}

	private void publishTrackId()
	{
		// Only track rows publish; setHighlighted(false) clears the key again.
		if(mode == 0)
		{
			UiTheme.putObject("PAGE_TRACK_ID", new Integer(pageIndex));
		}
	}

	/**
	 * variant is only ever raised to 1 here. The rating suffix is applied for modes 0 and 3 using
	 * the first child.
	 */
	public final void setPlaylist(ContentNode node)
	{
		this.node = node;
		String metaId = null;
		ContentNode child = null;

		if((this.node != null) && (this.node.childCount() > 0))
		{
			child = (ContentNode) node.children.elementAt(0);
			metaId = child.getString(54);
			if((metaId != null) && ("mradea".equals(metaId)))
			{
				variant = 1;
			}
		}

		if(((mode == 0) || (mode == 3)) && (child != null))
		{
			applyRating(child);
		}
	}

	public final void applyRating(ContentNode track)
	{
		Integer v = (Integer) track.getValue(65542);

		if(v != null)
		{
			// Tests bit 4 of field 65542. For example, a value of 6 passes (6 & 4 = 4) and appends
			// localized text 161 after a space.
			int aux = v.intValue() & 4;

			if((aux > 0) && (secondaryText != null))
			{
				secondaryText = new StringBuffer().append(secondaryText).append(" ").append(Localization.getString(161)).toString();
			}
		}
	}

	public final void resetSelection()
	{
		lastKey = -1;
		lastKind = -1;
	}

	/**
	 * The layout gets the key first. Moving focus onto a real control starts the idle timer, and
	 * moving back onto the spacer goes idle. Otherwise the key is recorded for the pressed icons,
	 * and left, right and soft keys are claimed, with left or right also starting a hold-seek when
	 * isPlayable. The parent is told to repaint on every call.
	 */
	public final boolean handleEvent(int kind, int itemID)
	{
		boolean itemVersion = false;

		if((layout != null) && (layout.moveFocus(kind, itemID)))
		{
			if(layout.getFocused() != spacer)
			{
				scheduleIdle();
			}

			else
			{
				setInactive();
			}

			itemVersion = true;
		}

		if(itemVersion != true)
		{
			lastKey = itemID;
			lastKind = kind;

			if(TextUtils.isRightKey(itemID, kind))
			{
				itemVersion = true;
			}

			else if(TextUtils.isLeftKey(itemID, kind))
			{
				itemVersion = true;
			}

			if(TextUtils.isRightKey(itemID, kind) || TextUtils.isLeftKey(itemID, kind))
			{
				if(isPlayable())
				{
					startSeek(itemID);
					itemVersion = true;
				}
			}

			else if(TextUtils.isSoftKeyConflict(itemID, kind))
			{
				itemVersion = true;
			}
		}

		notifyChanged();
		return itemVersion;
	}

	// Seeking by holding a skip key needs setMediaTime support and a playing player.
	private boolean isPlayable()
	{
		if((useSetMediaTime) && (player.getState() == 2))
		{
			return true;
		}

		return false;
	}

	/**
	 * Reports the last drawn bounds; position holds the row width and super.height the height from
	 * arrange.
	 */
	private void notifyChanged()
	{
		if(parent != null)
		{
			parent.setRowBounds(this, drawX, drawY, position, super.height);
		}
	}

	/**
	 * Replaces any pending timeout with a fresh one (default 3500 ms). It repaints only on the
	 * idle-to-active change, and missing rows never leave idle.
	 */
	private void scheduleIdle()
	{
		if(missing)
		{
			return;
		}

		boolean isIdle = idle;
		idle = false;
		AppConfig settings = AppConfig.getInstance();
		int timeout = settings.getInt("player.idle.timeout", 3500);

		if(idleTask != null)
		{
			idleTask.cancel();
		}

		TimerTask task = new IdleTimeoutTask(this, null);
		BrowserCanvas.getTimer().schedule(task, (long) timeout);

		idleTask = task;

		if(isIdle != idle)
		{
			notifyChanged();
		}
	}

	public final boolean handleTouch(int x, int y)
	{
		boolean movableFunctions = false;

		if((layout != null) && (layout.handleInput(x, y)))
		{
			movableFunctions = true;
		}

		// Acts only on the release that follows a recorded key press; the selection is cleared
		// before the action runs.
		if((movableFunctions != true) && ((lastKey != -1) || (lastKind != -1)))
		{
			notifyChanged();

			lastKey = -1;
			lastKind = -1;

			movableFunctions = handleAction(x, y);
		}

		return movableFunctions;
	}

	/**
	 * The select key goes to handleSelect. A left or right key acts only when stopSeek did not
	 * just commit a hold-seek: key code 5 runs handlePlaylistPrevious only if a right icon was
	 * drawn, and code 2 runs handlePlaylistNext only if a left icon was drawn.
	 */
	private boolean handleAction(int kind, int itemID)
	{
		boolean actionKey = false;

		if(TextUtils.isSoftKeyConflict(itemID, kind))
		{
			actionKey = handleSelect();

		}

		else if((TextUtils.isRightKey(itemID, kind) || TextUtils.isLeftKey(itemID, kind)) && (!stopSeek()))
		{
			if((itemID == 5) && (rightActionId != -1))
			{
				actionKey = true;
				handlePlaylistPrevious();
			}

			else if((itemID == 2) && (leftActionId != -1))
			{
				actionKey = true;
				handlePlaylistNext();
			}
		}

		return actionKey;
	}

	/**
	 * Returns whether the select key played, paused or resumed the player, and restarts the idle
	 * timer whenever playback was started or paused.
	 */
	private boolean handleSelect()
	{
		boolean isTrackPlaying = false;
		boolean startPlayback = false;
		boolean play = false;
		int playerStoreMode;

		playerStoreMode = player.getState();

		// First path: an enabled3 row in play state 1 or 2 that is not the current item, or any
		// such row while the player is in state 0.
		if((!isCurrentTrack() && !isCurrentAlbum()) || (playerStoreMode == 0))
		{
			if((enabled3) && ((playState == 1) || (playState == 2)))
			{
				play = true;
			}
		}

		// A current enabled3 row in play state 2 toggles the player before taking the same path.
		if((!play) && (enabled3) && (playState == 2) && (playerStoreMode != 0))
		{
			toggle(player);
			play = true;
		}

		if(play)
		{
			// In play state 2, or with controller store mode 1, the row hands off through the
			// navigator instead of playing in-app. Otherwise a fresh node is played: for tracks a
			// new root wrapping the current track, for albums the populated first album track.
			boolean startDownload = (playState == 2) || (playerController.getStoreMode() == 1);

			if(!startDownload)
			{
				ContentNode trackNode;

				if(mode == 0)
				{
					trackNode = new ContentNode(0);
					trackNode.addChild(currentTrack());
				}

				else
				{
					trackNode = loadTrack();
				}

				playerController.playTrack(trackNode, 0, -1, false);
				startPlayback = true;
			}

			else
			{
				// The hand-off id comes from the job's first code, else the track's own index,
				// else field 40 of the album's first child. Nothing is sent while it stays -1.
				int playerTrackId = -1;

				if(job != null)
				{
					playerTrackId = job.getFirstCode();
				}
				else if(mode == 0)
				{
					playerTrackId = pageIndex;
				}
				else
				{
					if((node != null) && (node.children != null) && (node.children.size() >= 1))
					{
						ContentNode track = (ContentNode) node.children.elementAt(0);
						Integer location = (Integer) track.getValue(40);

						if(location != null)
						{
							playerTrackId = location.intValue();
						}
					}
				}

				if(playerTrackId != -1)
				{
					String path = null;

					try
					{
						ContentNode track = currentTrack();
						path = track.getString(24);
					}
					catch(Exception e)
					{
					}

					itemList.navigator.putDefault("rn1://localLib/launchNativePlayer", path);
				}
			}
		}

		else if(mode == 0)
		{
			// Track rows: the current track maps player state 0 to play, 3 to pause and 2 to
			// resume. Any other track starts the row's node at its own index.
			if(playState != 0)
			{
				if((isCurrentTrack()))
				{
					switch(playerStoreMode)
					{
						case 0:
							playerController.play(true);
							isTrackPlaying = true;
							break;

						case 3:
							player.pause();
							isTrackPlaying = true;
							startPlayback = true;
							break;

						case 2:
							player.resume();
							isTrackPlaying = true;
							break;
					}
				}

				else if(node != null)
				{
					playerController.playTrack(node, 0, pageIndex, enabled3);
					isTrackPlaying = true;
					startPlayback = true;
				}
			}
		}

		else if(node != null)
		{
			// Other rows with a node compare their index with the controller's track id: state 2
			// resumes, 3 pauses and 0 restarts the node. A different id starts the node.
			if(pageIndex == playerController.getTrackId())
			{
				switch(playerStoreMode)
				{
					case 2:
						player.resume();
						break;

					case 3:
						startPlayback = true;
						player.pause();
						break;

					case 0:
						startPlayback = true;
						playerController.playTrack(node, 0, pageIndex, enabled3);
						break;
				}

				isTrackPlaying = true;
			}

			else
			{
				playerController.playTrack(node, 0, pageIndex, enabled3);
				isTrackPlaying = true;
				startPlayback = true;
			}
		}

		if(startPlayback)
		{
			scheduleIdle();
		}

		notifyChanged();
		return isTrackPlaying;
	}

	// Keeps a loaded cover in the shared cache so the next item can reuse it.
	private void cacheImage(int imageType)
	{
		MediaDatabase mediaDatabase = MediaDatabase.getInstance();
		String trackId = null;
		ContentNode trackNode = trackNodes[imageType];

		// Caches only a finished load with a known node and display name. Clearing is then
		// disabled so the next highlighted row can pick the cover up from imageCache.
		if((trackNode != null) && (imageTasks[imageType] == null))
		{
			trackId = mediaDatabase.getDisplayName(trackNode);
			if((trackId != null) && (images[imageType] != null))
			{
				imageCache.put(trackId, images[imageType]);
				setImageCacheEnabled(false);
			}
		}
	}

	private void handlePlaylistNext()
	{
		// Past 2000000 on the media clock the key restarts the track instead of skipping, by
		// seeking to 0 or by replaying through the controller.
		if(player.getMediaTime() > 2000000L)
		{
			if(useSetMediaTime)
			{
				player.requestSeek(0L);
			}

			else
			{
				playerController.play(true);
			}
		}

		else
		{
			cacheImage(1);
			cacheImage(0);

			// result stays true when canPlay is false, so the album action is sent. When the
			// controller skipped, it is sent only for track rows whose skip succeeded.
			boolean result = true;

			if((canPlay(player)))
			{
				result = (playerController.skipNext(true)) && (mode == 0);
			}

			if(result)
			{
				itemList.navigator.putValue(albumActionName, albumActionData);
			}
		}
	}

	private void handlePlaylistPrevious()
	{
		// Same rule as handlePlaylistNext, using slots 1 and 2 and the track action, and without
		// the restart check.
		cacheImage(1);
		cacheImage(2);

		boolean result = true;

		if(canPlay(player))
		{
			result = (playerController.skipPrevious(true)) && (mode == 0);
		}

		if(result)
		{
			itemList.navigator.putValue(this.trackActionName, this.trackActionData);
		}
	}

	/**
	 * Stops every outstanding image load and any hold-seek, then detaches listeners. The
	 * unregister must run before job is cleared so it reaches the right source.
	 */
	public final void prepare()
	{
		for(int i = 0; i < 3; i++)
		{
			if(imageTasks[i] != null)
			{
				imageTasks[i].unload();
			}
		}

		cancelSeek();

		unregisterListeners();

		job = null;
	}

	public final Object getValue()
	{
		return node;
	}

	public final String getName()
	{
		String compoundKey = null;

		if(enabled3 == true)
		{
			if(node != null)
			{
				String f = "track";

				if(mode == 1)
				{
					f = "album";
				}

				compoundKey = new StringBuffer().append("prelisten://").append(f).append("=").append(this.pageIndex).toString();
			}
		}

		else
		{
			compoundKey = prelistenUrl;
		}

		return compoundKey;
	}

	public final boolean isSelectable()
	{
		if((layout != null) && (layout.hasFocusable()))
		{
			return true;
		}

		return false;
	}

	public final void paintContent(Graphics graphics, int xOffset, int yOffset, int p_itemWidth, boolean isfocused)
	{
		drawX = xOffset + graphics.getTranslateX();
		drawY = yOffset + graphics.getTranslateY();
		Image coverImage = images[1];
		Image leftButtonIcon = images[2];
		Image rightButtonIcon = images[0];
		// Local copy of the box height; large rows use the static bound instead.
		int coverHeight = height;
		int width = this.width;

		if(large)
		{
			coverHeight = TrackItem.coverHeight;
		}

		int x = xOffset + coverX;
		int y = yOffset + coverY;

		if((missing == false) && (coverImage != null) && (!isHidden()))
		{
			// Centers the image inside the cover box by adding half the box width and height (>>
			// 1) and using centered anchors.
			graphics.drawImage(coverImage, x + (width >> 1), y + (coverHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
		}

		graphics.setColor(0x9c9d9f);
		if((missing == false) && (!isHidden()))
		{
			graphics.drawRect(x - 1, y - 1, this.width, coverHeight + 1);
		}

		paintStars(graphics, xOffset, (yOffset + centerY) - (bottomHeight >> 1), isfocused);

		if((isfocused == true) && (missing == false))
		{
			// Track rows center each button image inside a cover-sized box at its button x. Other
			// rows hang them left and right on the cover's vertical middle.
			if(mode == 0)
			{
				if(leftButtonIcon != null)
				{
					graphics.drawImage(leftButtonIcon, (xOffset + leftButtonX) + ((width - leftButtonIcon.getWidth()) >> 1), (y + ((coverHeight - leftButtonIcon.getHeight()) >> 1)), Graphics.TOP | Graphics.LEFT);
					graphics.setColor(0x9c9d9f);
					graphics.drawRect(x - 1, y - 1, width, coverHeight + 1);
				}

				if(rightButtonIcon != null)
				{
					graphics.drawImage(rightButtonIcon, (xOffset + rightButtonX) + ((width - rightButtonIcon.getWidth()) >> 1), (y + ((coverHeight - rightButtonIcon.getHeight()) >> 1)), Graphics.TOP | Graphics.LEFT);
					graphics.setColor(0x9c9d9f);
					graphics.drawRect(x - 1, y - 1, width, coverHeight + 1);
				}
			}

			else
			{
				int y1 = y + (coverHeight / 2);

				if(leftButtonIcon != null)
				{
					graphics.drawImage(leftButtonIcon, xOffset + leftButtonX, y1, Graphics.VCENTER | Graphics.LEFT);
				}

				if(rightButtonIcon != null)
				{
					graphics.drawImage(rightButtonIcon, (xOffset + rightButtonX) + width, y1, Graphics.VCENTER | Graphics.RIGHT);
				}
			}
		}

		if(playIcon != null)
		{
			graphics.drawImage(playIcon, xOffset + 3, y, Graphics.TOP | Graphics.LEFT);
		}

		if(!compact)
		{
			// The selected icon variants apply only while the spacer is visible and the row is
			// focused.
			boolean itemKey = (isfocused) && (spacer.visible);

			paintStateIcon(graphics, xOffset, yOffset, itemKey);
			paintButtons(graphics, xOffset, yOffset, itemKey);
		}

		Font font = this.font;
		graphics.setFont(font);

		if(primaryText != null)
		{
			graphics.setColor(UiTheme.getColor(22));
			layoutContext.drawText(graphics, xOffset + primaryX, yOffset + primaryY, primaryWidth, font, primaryText, this);
		}

		if(secondaryText != null)
		{
			graphics.setColor(UiTheme.getColor(10));
			layoutContext.drawText(graphics, secondaryX + xOffset, secondaryY + yOffset, secondaryWidth, font, secondaryText, this);
		}

		if(title != null)
		{
			graphics.setFont(secondaryFont);
			int lineY = yOffset + linesY;

			for(int k = 0; k < titleLines.length; k += 1)
			{
				graphics.drawString(titleLines[k], linesX + xOffset, lineY, Graphics.TOP | Graphics.LEFT);
				lineY += secondaryFont.getHeight() + 2;
			}
		}

		// The layout is drawn only while the row is active, directly at the row top unless the row
		// is missing, in which case it goes at the cover top. layoutDrawn records the result for
		// measure.
		if((layout != null) && (!idle))
		{
			int layoutY;

			if(isCompact() == true)
			{
				layoutY = yOffset + coverY + (height >> 1);

			}

			else if(missing == true)
			{
				layoutY = y;
			}
			else
			{
				layoutY = yOffset;
			}

			layout.paint(graphics, xOffset, layoutY, isfocused);
			layoutDrawn = true;

		}
		else
		{
			layoutDrawn = false;
		}
	}

	private static boolean isCompact()
	{
		return false;
	}

	private void paintStars(Graphics graphics, int xOffset, int yOffset, boolean isFocused)
	{
		// Paints the background of the bottom band only for focused, non-compact rows.
		if(!isFocused || compact)
		{
			return;
		}

		boolean itemKey = focused && spacer.visible;

		canPlay(player);
		isPlayable();
		ListItem2.paintBackground(graphics, xOffset, yOffset, itemKey, position, bottomHeight, depth, 3);
	}

	private void paintStateIcon(Graphics graphics, int xOffset, int p_topHeight, boolean selected)
	{
		int iconId = stateIconFor(selected);

		// Remembered so that onEvent can tell whether a repaint would change this icon.
		lastIconId = iconId;

		if(iconId != -1)
		{
			Image icon = ImageCache.loadImage(iconId);
			// Centered horizontally in the row (position is the row width, minus 1) and vertically
			// on centerY.
			graphics.drawImage(icon, (xOffset + ((position - icon.getWidth()) >> 1)) - 1, (p_topHeight + centerY) - (icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Uses the player state only when this row is current, otherwise 0, which falls through to the
	 * playState table. Each state has pressed, selected and plain ids. For example, play state 3,
	 * not current, selected and no select key recorded gives 116. While a seek is active no icon
	 * is drawn.
	 */
	private int stateIconFor(boolean isSelected)
	{
		boolean isPlaying = false;
		int r = 0;

		if((isCurrentTrack()) || (isCurrentAlbum()))
		{
			r = player.getState();
		}

		if((isSelected) && (TextUtils.isSoftKeyConflict(lastKey, lastKind)))
		{
			isPlaying = true;
		}

		if(isSeeking())
		{
			return -1;
		}

		int icoId = -1;

		switch(r)
		{
			case 1:
			case 2:
				if(isPlaying)
				{
					icoId = 109;
					break;
				}

				if(isSelected)
				{
					icoId = 108;
					break;
				}

				icoId = 107;
				break;

			default:
				switch(playState)
				{
					case 2:
						if(isPlaying)
						{
							icoId = 113;
							break;
						}

						if(isSelected)
						{
							icoId = 112;
							break;
						}

						icoId = 111;
						break;

					case 1:
					case 4:
						if(isPlaying)
						{
							icoId = 119;
							break;
						}

						if(isSelected)
						{
							icoId = 118;
							break;
						}

						icoId = 114;
						break;

					case 3:
						if(isPlaying)
						{
							icoId = 117;
							break;
						}

						if(isSelected)
						{
							icoId = 116;
							break;
						}

						icoId = 115;
						break;
				}
		}

		return icoId;
	}

	/**
	 * Current-and-playable rows report 1 or 2 from the controller's store mode. Otherwise enabled3
	 * rows give 3, or 4 when variant is 1, if they have a node and 0 without one; other rows give
	 * 4 in modes 1 and 2 and 0 elsewhere.
	 */
	private int computeMode()
	{
		if(isPlayingCurrent())
		{
			return playerState();
		}

		if((enabled3))
		{
			if(node != null)
			{
				if(variant == 0)
				{
					return 3;
				}

				return 4;

			}

			return 0;
		}

		switch(mode)
		{
			case 0:
				return 0;

			case 1:
			case 2:
				return 4;

			default:
				return 0;
		}
	}

	private boolean isPlayingCurrent()
	{
		MediaDatabase mediaDatabase = MediaDatabase.getInstance();

		if(job != null)
		{
			// With a job, only job state 2 counts; the library is not consulted.
			int jobState = job.state;
			if(jobState == 2)
			{
				return true;
			}

			return false;
		}

		switch(mode)
		{
			case 0:
			{
				// A track row with no index counts as true. Otherwise the file named by field 24
				// of the current track must exist.
				if(pageIndex == -1)
				{
					return true;
				}

				ContentNode track = currentTrack();

				if(track == null)
				{
					return false;
				}

				return mediaDatabase.fileExists((String) track.getValue(24));
			}

			case 1:
				if(node != null)
				{
					// An album counts only if every child has an id in field 40, a history track
					// and an existing file, and there is at least one child; an empty child list
					// gives false.
					Vector v = node.children;
					boolean aux = false;

					if(v != null)
					{
						Enumeration en = v.elements();

						while(en.hasMoreElements())
						{
							ContentNode child = (ContentNode) en.nextElement();
							int browseId = -1;
							Integer browseTrackId;

							if((browseTrackId = (Integer) child.getValue(40)) != null)
							{
								browseId = browseTrackId.intValue();
							}

							if(browseId == -1)
							{
								return false;
							}

							ContentNode historyTrack = mediaDatabase.getHistoryTrack(browseId);

							if(historyTrack == null)
							{
								return false;
							}

							if(mediaDatabase.fileExists((String) historyTrack.getValue(24)) == false)
							{
								return false;
							}

							aux = true;
						}
					}

					return aux;
				}
				break;

			default:
				break;
		}

		return false;
	}

	private ContentNode currentTrack()
	{
		// Returns null for an unset index or when the database throws StatusException.
		if(pageIndex == -1)
		{
			return null;
		}

		MediaDatabase mediaDatabase = MediaDatabase.getInstance();

		try
		{
			if(!enabled3)
			{
				return mediaDatabase.getTrack(pageIndex, true);
			}

			return mediaDatabase.getHistoryTrack(pageIndex);
		}
		catch(StatusException e)
		{
		}

		return null;
	}

	private ContentNode loadTrack()
	{
		if(pageIndex == -1)
		{
			return null;
		}

		MediaDatabase mediaDatabase = MediaDatabase.getInstance();

		// Enabled rows load the first track of the album and fill in its children; others return
		// node unchanged.
		if(enabled3)
		{
			ContentNode trackNode = mediaDatabase.getFirstTrackForAlbum(pageIndex);

			if(trackNode != null)
			{
				mediaDatabase.populateChildren(trackNode);
				return trackNode;
			}

			return null;
		}

		return node;
	}

	private int playerState()
	{
		// Controller store modes 0 and 1 map to play state 1, all others to 2.
		switch(playerController.getStoreMode())
		{
			case 0:
			case 1:
				return 1;
			default:
				return 2;
		}
	}

	private void refreshMode()
	{
		int playState = computeMode();

		// Relayouts only on a real change, because arrange caches positions and compactness
		// derived from the play state.
		if(playState != this.playState)
		{
			this.playState = playState;

			itemList.relayout(true);

			if(parent != null)
			{
				parent.requestRepaint();
			}
		}
	}

	private boolean isCurrentAlbum()
	{
		if((mode == 1) && (pageIndex == playerController.getTrackId()))
		{
			return true;
		}

		return false;
	}

	private boolean isCurrentTrack()
	{
		if(mode == 0)
		{
			if((enabled3))
			{
				// Enabled track rows check their own slot only. Other track rows also accept the
				// pending index, so a row about to be renumbered still counts as current.
				return ItemFlags.isCurrentSlot(false, pageIndex);

			}

			if(ItemFlags.isCurrentSlot(true, pageIndex))
			{
				return true;
			}

			if(ItemFlags.isCurrentSlot(true, pendingPageIndex))
			{
				return true;
			}

			return false;
		}
		else if(mode == 1)
		{
			// An enabled album is current when the controller's current track has this row's index
			// as its parent id.
			if(enabled3)
			{
				ItemData trackNode = playerController.getCurrentTrack();

				if(trackNode != null)
				{
					if(pageIndex == trackNode.parentId)
					{
						return true;
					}
				}
			}

			return false;
		}

		return false;
	}

	private boolean canPlay(MediaPlayerController player)
	{
		if(isCurrentTrack() == false)
		{
			return false;
		}

		// A current row with no enabled3 and no actions always qualifies; any other current row
		// needs player state 1 or 2.
		if((enabled3 == false) && (trackActionName == null) && (albumActionName == null))
		{
			return true;
		}

		int playerState = player.getState();

		if((playerState != 2) && (playerState != 1))
		{
			return false;
		}

		return true;
	}

	private void paintButtons(Graphics graphics, int cellX, int cellY, boolean states)
	{
		boolean isSeeking = isSeeking();
		boolean itemSelected = canPlay(player);
		boolean isSelected = isDownloading(itemSelected);
		boolean activeVolume = isPlayable();
		int h = leftButtonIcon(states, isSeeking, itemSelected, isSelected);
		int rightBtnArgHash = rightButtonIcon(states, isSeeking, itemSelected, isSelected, activeVolume);

		// Stored before drawing so that handleAction and onEvent see exactly what was painted.
		leftActionId = h;
		rightActionId = rightBtnArgHash;

		if(h != -1)
		{
			Image leftButton = ImageCache.loadImage(h);
			// The left image is anchored 7 px from the left edge and the right one 7 px from the
			// right edge, both centered on centerY.
			graphics.drawImage(leftButton, cellX + 7, cellY + centerY - (leftButton.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
		}

		if(rightBtnArgHash != -1)
		{
			Image rightButton = ImageCache.loadImage(rightBtnArgHash);
			graphics.drawImage(rightButton, (cellX + position) - 7, cellY + centerY - (rightButton.getHeight() / 2), Graphics.TOP | Graphics.RIGHT);
		}

		if((h == -1) && (rightBtnArgHash == -1))
		{
			leftZoneWidth = 0;
		}

		else
		{
			leftZoneWidth = position / 3;
		}
	}

	private boolean isDownloading(boolean itemSelected)
	{
		// True only for enabled3 rows for which canPlay is false.
		if(enabled3 && !itemSelected)
		{
			return true;
		}

		return false;
	}

	/**
	 * Precedence: an active seek shows ids 148 to 150. Downloading shows the track-action ids or
	 * none. With no next track (current) or no track action (not current) it shows the seek ids
	 * only when seekable. Otherwise the skip ids 104 to 106 apply. In every group, pressed beats
	 * selected, which beats plain.
	 */
	private int rightButtonIcon(boolean selected, boolean isSeeking, boolean current, boolean downloading, boolean seekable)
	{
		boolean pressed = false;
		if(selected && TextUtils.isRightKey(lastKey, lastKind))
		{
			pressed = true;
		}

		int icoId;
		if(isSeeking == true)
		{
			if(pressed)
			{
				icoId = 150;
			}
			else if(selected)
			{
				icoId = 149;
			}
			else
			{
				icoId = 148;
			}
		}

		else if(downloading)
		{
			if(trackActionName != null)
			{
				if(pressed)
				{
					icoId = 50;
				}
				else if(selected)
				{
					icoId = 52;
				}
				else
				{
					icoId = 51;
				}
			}
			else
			{
				icoId = -1;
			}
		}

		else if((current && !playerController.hasNext()) || (!current && (trackActionName == null)))
		{
			if(seekable)
			{
				if(selected)
				{
					icoId = 149;
				}
				else
				{
					icoId = 148;
				}
			}
			else
			{
				icoId = -1;
			}
		}

		else if(pressed)
		{
			icoId = 106;
		}
		else if(selected)
		{
			icoId = 105;
		}
		else
		{
			icoId = 104;
		}

		return icoId;
	}

	/**
	 * Same precedence as the right button, using the album action. Here the skip ids also appear
	 * when there is a previous track, an album action, or media time past 2000000.
	 */
	private int leftButtonIcon(boolean selected, boolean isSeeking, boolean current, boolean downloading)
	{
		boolean pressed = false;

		if(selected && (TextUtils.isLeftKey(lastKey, lastKind)))
		{
			pressed = true;
		}

		int icoId;
		if(isSeeking == true)
		{
			if(pressed)
			{
				icoId = 153;
			}
			else if(selected)
			{
				icoId = 152;
			}
			else
			{
				icoId = 151;
			}
		}

		else if(downloading)
		{
			if(albumActionName != null)
			{
				if(pressed)
				{
					icoId = 24;
				}
				else if(selected)
				{
					icoId = 26;
				}
				else
				{
					icoId = 25;
				}
			}
			else
			{
				icoId = -1;
			}
		}

		else if((current && playerController.hasPrevious()) || (!current && (albumActionName != null)) || (player.getMediaTime() > 2000000L))
		{
			if(pressed)
			{
				icoId = 131;
			}
			else if(selected)
			{
				icoId = 130;
			}
			else
			{
				icoId = 129;
			}
		}

		else
		{
			icoId = -1;
		}

		return icoId;
	}

	private boolean isSeeking()
	{
		// Stays false during the initial 2000 ms delay, because the task records a position only
		// on its first run.
		if((seekTask != null) && (seekTask.isActive()))
		{
			return true;
		}

		return false;
	}

	public final void setName(String name)
	{
		prelistenUrl = name;
	}

	public final void arrange(int p_itemWidth, int p_curSel, LayoutContext resultContext)
	{
		boolean overlappingEntries = false;
		this.layoutContext = resultContext;
		this.position = p_itemWidth;
		// Recomputed first, since the icon choices and the compact decision below depend on it.
		this.playState = computeMode();
		boolean current = canPlay(player);
		boolean downloading = isDownloading(current);
		boolean seekable = isPlayable();

		// Compact when the row is a non-enabled album or in mode 3, or when neither the state icon
		// nor either button would show in the plain state.
		if(((mode == 1) && !enabled3) || (mode == 3))
		{
			overlappingEntries = true;
		}

		else if((stateIconFor(false) == -1) && (rightButtonIcon(false, false, current, downloading, seekable) == -1) && (leftButtonIcon(false, false, current, downloading) == -1))
		{
			overlappingEntries = true;
		}

		this.compact = overlappingEntries;

		UiTheme theme = UiTheme.getInstance();
		int width = this.width;
		int coverH;

		if(missing)
		{
			coverH = 0;
		}
		else
		{
			coverH = this.height;
		}

		boolean fullScreen = (UiTheme.isFullScreen()) && (missing == false);

		int linePitch = theme.getFontHeight(1, true) + 2;
		int contentHeight;

		// Side-by-side layout: the row is as tall as four text lines or the cover, whichever is
		// larger. Example: line pitch 16 gives text height 64. A 40 px cover gives 64+2 > 46, so
		// height 68; an 80 px cover gives 66 <= 86, so height 88.
		if(fullScreen)
		{
			int textHeight = 4 * linePitch;

			if(textHeight + 2 > coverH + 6)
			{
				contentHeight = 2 + textHeight;
				contentHeight += 2;
			}

			else
			{
				contentHeight = 2 + coverH;
				contentHeight += 6;
			}
		}

		else
		{
			// Stacked layout: a text line, the cover, and a second text line when both texts
			// exist.
			contentHeight = 4 + coverH + linePitch;

			if((primaryText != null && secondaryText != null))
			{
				contentHeight += linePitch;
			}
		}

		// A missing row places its layout below the texts with alignment 16 and grows by the
		// layout's height.
		if(missing)
		{
			this.layoutSubview(p_itemWidth, resultContext, 16, p_curSel - contentHeight);
			if(layout != null)
			{
				contentHeight += layout.contentHeight() - 2;
			}
		}

		int ratingHeight = 0;

		if(compact == false)
		{
			ratingHeight = ratingSpace();
		}

		int totalHeight = contentHeight + ratingHeight;
		this.font = theme.getFont(1, false);
		this.secondaryFont = theme.getFont(0, false);
		int buttonWidth = ImageCache.imageWidth(148);
		int textSpace = 0;

		if(fullScreen)
		{
			textSpace = this.position - width - 20 - 3 - 14 - 2 * buttonWidth;
			this.coverX = (7 + buttonWidth + 10);
			this.leftButtonX = ((this.position - 7) - buttonWidth);
			this.rightButtonX = (this.coverX - 10) - width;
		}
		else
		{
			// Cover centered, buttons 10 px beside it. Example: width 240 and cover 80 give coverX
			// 80 and leftButtonX 170.
			this.coverX = (this.position - width) >> 1;
			this.leftButtonX = (this.coverX + width) + 10;
			this.rightButtonX = (this.coverX - 10) - width;
		}

		if(!fullScreen)
		{
			int top = 2 + linePitch;

			if((primaryText != null) && (secondaryText != null))
			{
				top += linePitch;
			}

			this.coverY = top;
		}
		else
		{
			this.coverY = 2;
		}

		// The shift is evaluated as (ratingHeight + 1) >> 1, which gives the middle of the bottom
		// band. Example: total 120 and band 18 give centerY 120 - 9 = 111.
		this.centerY = totalHeight - (ratingHeight + 1 >> 1);
		this.bottomHeight = ratingHeight;

		boolean hasCustomIcon;
		int customIconWidth;

		if(title != null)
		{
			// A title beside the secondary text applies only to stacked rows that are missing or
			// have a left image; it narrows the secondary text on both sides.
			hasCustomIcon = !fullScreen && ((missing) || (images[2] != null));
			customIconWidth = this.layoutTitle(width, hasCustomIcon);
		}
		else
		{
			customIconWidth = 0;
			hasCustomIcon = false;
		}

		if(primaryText != null)
		{
			this.primaryWidth = TextUtils.stringWidth(this.font, this.primaryText);

			if(fullScreen)
			{
				if(primaryWidth > textSpace)
				{
					primaryWidth = textSpace;
				}

				this.primaryX = (7 + buttonWidth + 10 + width + 3);
				// Places the primary line just above the row middle and the secondary line just
				// below it.
				this.primaryY = ((totalHeight / 2) - 1 - (font.getHeight()));

			}
			else
			{
				int maxWidth = this.position - 6;

				if(primaryWidth > maxWidth)
				{
					primaryWidth = maxWidth;
				}

				this.primaryX = (this.position - primaryWidth) >> 1;
				this.primaryY = 2;
			}
		}

		if(secondaryText != null)
		{
			this.secondaryWidth = this.font.stringWidth(this.secondaryText);

			if(fullScreen)
			{
				if(secondaryWidth > textSpace)
				{
					secondaryWidth = textSpace;
				}

				this.secondaryX = (7 + buttonWidth + 10 + width + 3);
				this.secondaryY = (totalHeight / 2) + 1;

			}
			else
			{
				int maxWidth;

				if(hasCustomIcon)
				{
					// Keeps centered text clear of the title on both sides. Example: width 240 and
					// title 50 give 240 - 2*56 = 128.
					maxWidth = this.position - (6 + customIconWidth) * 2;

				}
				else
				{
					maxWidth = this.position - 6;
				}

				if(secondaryWidth > maxWidth)
				{
					secondaryWidth = maxWidth;
				}

				this.secondaryX = (this.position - secondaryWidth) >> 1;

				int top = 2;

				if(primaryText != null)
				{
					top = this.primaryY;
				}

				this.secondaryY = top + linePitch;

				if(hasCustomIcon)
				{
					linesY = this.secondaryY;
				}
			}
		}

		if(missing == false)
		{
			if((isCompact() == true))
			{
				// Non-missing rows lay out with alignment 32 in the height above the rating band.
				this.layoutSubview(p_itemWidth, resultContext, 2, totalHeight - ratingHeight);
			}

			else
			{
				this.layoutSubview(p_itemWidth, resultContext, 32, totalHeight - ratingHeight);
			}
		}

		// Adds one pixel before publishing the row height.
		totalHeight++;
		super.height = totalHeight;
	}

	// Splits the title at a slash (or in the middle) when it does not fit beside the cover.
	private int layoutTitle(int coverWidth, boolean numberRegex1)
	{
		int titleWidth = this.secondaryFont.stringWidth(this.title);
		int freeSpace = this.position - (this.coverX + coverWidth + 6);

		if(!numberRegex1 && titleWidth > freeSpace)
		{
			int b = title.indexOf('/');

			if(b == -1)
			{
				b = title.length() / 2;

			}

			titleLines = new String[2];
			titleLines[0] = title.substring(0, b + 1);
			titleLines[1] = title.substring(b + 1);

			int w1 = secondaryFont.stringWidth(titleLines[0]);
			int w2 = secondaryFont.stringWidth(titleLines[1]);

			titleWidth = Math.max(w1, w2);

		}

		else
		{
			titleLines = new String[1];
			titleLines[0] = this.title;
		}

		this.linesX = (this.position - titleWidth) - 3;

		if(numberRegex1 == true)
		{
			this.linesY = 2;
		}

		else
		{
			this.linesY = this.coverY;
		}

		return titleWidth;
	}

	private static int ratingSpace()
	{
		// The bottom band is 2 px taller than image 114.
		return identity(2 + ImageCache.imageHeight(114));
	}

	// Rebuilds the rating/volume/spacer layout when its contents change.
	private void layoutSubview(int p_itemWidth, LayoutContext resultContext, int layoutAlignment, int availableHeight)
	{
		// Rebinds the rating each time: albums bind their node, tracks their first child. A track
		// row without a node gets a synthetic node carrying its index in field 40.
		if(node != null)
		{
			if(mode == 1)
			{
				rating.bindNode(this.node, true);

			}

			else
			{
				if(node.childCount() > 0)
				{
					Vector children = node.children;
					ContentNode track = (ContentNode) children.elementAt(0);

					if(track != null)
					{
						rating.bindNode(track, false);
					}
				}
			}
		}

		else if((rating.node == null) && (mode == 0) && (this.pageIndex != -1))
		{
			ContentNode media = new ContentNode(10503);
			media.setValue(40, new Integer(this.pageIndex));
			rating.bindNode(media, false);

		}

		rating.alignment = 3;

		boolean ratingOnList;
		boolean volumeOnList;
		boolean spacerOnList;

		if(layout != null)
		{
			ratingOnList = layout.contains(rating);
			volumeOnList = layout.containsType(volumeSliderClass == null ? (volumeSliderClass = loadClass("kp")) : volumeSliderClass);
			spacerOnList = layout.contains(spacer);
		}
		else
		{
			ratingOnList = false;
			volumeOnList = false;
			spacerOnList = false;
		}

		AppConfig appSettings = AppConfig.getInstance();
		boolean supportRating = appSettings.getBoolean("rating.support", true);

		// The volume slider is wanted only in play states 1, 3 and 4.
		boolean supportVolume = (playState != 0) && (playState != 2);

		boolean needsSpacer = !compact;

		// Rebuilds only when the set of wanted members differs from what the current layout holds.
		// If the new layout is empty or rejects the size with IllegalArgumentException, the row
		// loses its layout and becomes compact.
		if((supportRating != ratingOnList) || (supportVolume != volumeOnList) || (needsSpacer != spacerOnList))
		{
			ItemLayout newLayout = new ItemLayout();

			if(supportRating)
			{
				newLayout.append(rating);
			}

			if(supportVolume)
			{
				VolumeSlider volSlider = new VolumeSlider();
				volSlider.alignment = 3;
				volSlider.minHeight = RatingItem.preferredHeight();
				newLayout.append(volSlider);
			}

			if(compact == false)
			{
				spacer.focusable = true;
				newLayout.append(spacer);
			}

			if(newLayout.size() > 0)
			{
				try
				{
					newLayout.layout(p_itemWidth, availableHeight, layoutAlignment, resultContext);
					newLayout.focusLast();
					this.layout = newLayout;

					if(parent != null)
					{
						layout.applyStyle(this.parent);
					}

					return;
				}
				catch(IllegalArgumentException e)
				{
				}
			}

			layout = null;
			compact = true;
			return;
		}

		if(layout != null)
		{
			if(layout.size() > 0)
			{
				// An unchanged layout is laid out again only for alignment 32 and only when the
				// available height changed.
				if((layoutAlignment == 32) && (layout.height != availableHeight))
				{
					layout.layout(p_itemWidth, availableHeight, layoutAlignment, resultContext);
				}
			}
		}
	}

	/**
	 * Callback for all image requests. A matching slot takes the image and frees its request. The
	 * preview request in state 3 is reset to STATE_VOID and kept so setEnabled can load it again;
	 * in any other state it is dropped.
	 */
	public final void setIcon(ImageRequest imageTask, Image icon)
	{
		for(int i = 0; i < 3; i++)
		{
			if(imageTasks[i] == imageTask)
			{
				images[i] = icon;
				imageTasks[i] = null;
				break;
			}
		}

		if(imageTask == pendingImage)
		{
			this.playIcon = icon;

			if(imageTask.state != 3)
			{
				pendingImage = null;

			}
			else
			{
				imageTask.state = ImageRequest.STATE_VOID;
			}
		}

		notifyChanged();
	}

	public final void setHighlighted(boolean highlightPath)
	{
		// Highlighting attaches the player listener and republishes the index. Un-highlighting
		// clears the published index and detaches it.
		if(highlightPath)
		{
			player.addListener(this);
			publishTrackId();

		}

		else
		{
			UiTheme.putObject("PAGE_TRACK_ID", null);
			player.removeListener(this);
		}

		if(highlightPath)
		{
			// Restarts pending loads at the current box size, since the size may have changed
			// while the row was hidden.
			for(int i = 0; i < 3; i++)
			{
				if(imageTasks[i] != null)
				{
					imageTasks[i].width = width;
					imageTasks[i].height = height;
					imageTasks[i].load();
				}
			}

			if(focused)
			{
				onFocusGained();
			}

			setImageCacheEnabled(true);

			registerListeners();
			refreshMode();

		}

		else
		{
			// Clears shared covers unless a skip just stored one for the next row.
			if(cacheEnabled)
			{
				imageCache.clear();

			}
			onFocusLost();

			unregisterListeners();
		}

		if(layout != null)
		{
			layout.setAllFocusable(highlightPath);
		}
	}

	private static void setImageCacheEnabled(boolean cacheEnabled)
	{
		TrackItem.cacheEnabled = cacheEnabled;
	}

	public final void setFocused(boolean focused)
	{
		// Losing focus always forces idle, even when the flag is unchanged.
		if(false == focused)
		{
			setInactive();

		}

		if(this.focused == focused)
		{
			return;
		}

		this.focused = focused;

		if(focused)
		{
			if(layout != null)
			{
				// Focus lands on the last layout member, which is the spacer whenever one was
				// appended.
				layout.focusLast();

				if(compact)
				{
					scheduleIdle();
				}
			}

			onFocusGained();
		}

		else
		{
			resetSelection();
			setInactive();
			onFocusLost();
			cancelSeek();
		}

		if(layout != null)
		{
			layout.setFocused(focused);
		}
	}

	public final void onFocusGained()
	{
		if(layoutContext != null)
		{
			// Measures both texts at their laid-out widths before registering, so the context has
			// them ready for this focused row.
			layoutContext.layoutText(primaryText, this, font, primaryWidth);

			layoutContext.layoutText(secondaryText, this, font, secondaryWidth);
			layoutContext.register(this);
		}
	}

	public final void onFocusLost()
	{
		if(layoutContext != null)
		{
			layoutContext.unregister(this);
		}
	}

	private static boolean isHidden()
	{
		return false;
	}

	/**
	 * Converts the touch to row coordinates. Actions 0, 1, 2 and 4 keep the recorded key; any
	 * other action clears it.
	 */
	public final int measure(MotionTracker motionTracker)
	{
		int x = motionTracker.startX - drawX;
		final int y = motionTracker.startY - drawY;
		int action = motionTracker.spare;
		switch(action)
		{
			case 0:
			case 1:
			case 2:
			case 4:
				break;
			default:
				resetSelection();
				break;
		}

		int retVal = -1;
		if((layoutDrawn == true) && (idle == false))
		{
			// The visible layout gets the touch first. A hit restarts the idle timer, and a
			// non-zero hit for any action but 0 is answered with 4.
			retVal = this.layout.measure(motionTracker);

			if(retVal != -1)
			{
				scheduleIdle();
			}

			if((retVal != 0) && (retVal != -1) && (action != 0))
			{
				return 4;
			}
		}

		// The expression reads as a test for a touch that is not a settled stop and lies above the
		// touch band; such presses and releases toggle the idle state when the layout took
		// nothing.
		boolean itemVersion = (motionTracker.stopped) && (!motionTracker.moving) || (y >= touchThreshold()) ? false : true;

		if((itemVersion != false) && (action == 1 || action == 0) && (retVal == -1))
		{
			if(idle)
			{
				scheduleIdle();

			}

			else
			{
				setInactive();
			}
		}

		if(action == 1 || action == 0 || action == 6)
		{
			// Actions 0 and 1 go to the button row; action 6 commits any hold-seek. The method
			// returns 4 for action 0, 2 for actions 1 and 6, and 0 otherwise.
			if(action != 6)
			{
				if(( handleDragEdge(action, x, y)) == 1)
				{
					return 1;
				}

			}

			else
			{
				stopSeek();
			}

			if(action == 0)
			{
				return 4;
			}

			return 2;
		}
		else
		{
			return 0;
		}
	}

	// Maps a touch in the button row to the key it stands for: middle, left zone or right.
	private int handleDragEdge(int action, int x, int itemID)
	{
		if(itemID <= touchThreshold())
		{
			return -1;
		}

		layout.focus(spacer);
		int center = position / 2;
		int band = position / 6;

		int pressedKey = 0;
		int pressedKind = 0;

		if((x > center - band) && (x < center + band))
		{
			pressedKey = TextUtils.gameBAction();
			pressedKind = TextUtils.fireAction();

		}
		else if(x < leftZoneWidth)
		{
			pressedKey = TextUtils.leftAction();
			pressedKind = 0;

		}
		else
		{
			pressedKey = TextUtils.rightAction();
			pressedKind = 0;
		}

		if(action == 0)
		{
			lastKey = pressedKey;
			lastKind = pressedKind;

			if(TextUtils.isRightKey(pressedKey, pressedKind) != false || TextUtils.isLeftKey(pressedKey, pressedKind) != false)
			{
				if(isPlayable())
				{
					startSeek(pressedKey);
				}
			}

			notifyChanged();

			return 4;
		}
		else
		{
			resetSelection();
			handleAction(pressedKind, pressedKey);
		}

		notifyChanged();

		return 4;
	}

	private int touchThreshold()
	{
		// Example: centerY 111 and band 18 give 93.
		return centerY - bottomHeight;
	}

	private void startSeek(int dir)
	{
		// Only one seek runs at a time; its first run comes after 2000 ms, then every 50 ms.
		if(seekTask == null)
		{
			seekTask = new SeekTask(dir);

			BrowserCanvas.getTimer().schedule(seekTask, 2000L, 50L);
		}
	}

	// Moves the playback position step by step while a skip key is held.
	private final class SeekTask extends TimerTask
	{
		private final long duration;
		private final long step;
		private long position;
		private int mode;
		private final TrackItem track;

		SeekTask(int dir)
		{
			this.track = TrackItem.this;
			this.position = -1L;
			this.duration = TrackItem.this.player.getDuration();
			// Fifty steps cover the whole track. Example: duration 200000000 gives step 4000000,
			// negative for direction code 2.
			long delta = this.duration / 50L;
			if(dir == 2)
			{
				this.step = -delta;
			}
			else
			{
				this.step = delta;
			}
		}

		/**
		 * Cancels the timer, then commits the last position and pauses again if the player was in
		 * state 2 when seeking began. Returns whether anything was committed.
		 */
		public final boolean finish()
		{
			this.cancel();

			if(this.position >= 0L)
			{
				this.track.player.requestSeek(this.position);
				if(this.mode == 2)
				{
					this.track.player.pause();
				}

				return true;
			}

			return false;
		}

		public final void abort()
		{
			// Stops the player only if seeking had actually begun.
			if(this.position >= 0L)
			{
				this.track.player.stop();
			}

			this.cancel();
		}

		public final boolean isActive()
		{
			return this.position >= 0L;
		}

		public final void run()
		{
			if(this.position == -1L)
			{
				this.mode = this.track.player.getState();
				this.position = this.track.player.getMediaTime();
			}
			else
			{
				long next = this.position + this.step;
				long[] bounds = this.track.player.getSeekRange();
				// Clamps to the seek range, keeping at least 1000000 before the end. Example:
				// range 0 to 300000000 with duration 200000000 caps at 199000000.
				this.position = Math.max(Math.min(next, Math.min(bounds[1], this.duration - 1000000L)), bounds[0]);
			}

			this.track.player.requestSeek(this.position);
		}
	}

	/**
	 * Its result lets handleAction skip the skip action after a long hold.
	 */
	private boolean stopSeek()
	{
		boolean cancelled = false;
		if(seekTask != null)
		{
			cancelled = seekTask.finish();
			seekTask = null;
		}

		return cancelled;
	}

	private synchronized void cancelSeek()
	{
		if(seekTask != null)
		{
			seekTask.abort();
			seekTask = null;
		}
	}

	public final void reset()
	{
		// prepare runs first so loads and listeners are released before the fields they depend on
		// are cleared.
		this.prepare();

		images = new Image[3];
		trackActionName = null;
		trackActionData = null;
		albumActionName = null;
		albumActionData = null;

		title = null;
		pageIndex = -1;
		secondaryText = null;
		primaryText = null;
		node = null;

		onFocusLost();
		setImageCacheEnabled(false);
	}

	public final String getStatusText()
	{
		return null;
	}

	public final void setListener(ViewListener item)
	{
		super.setListener(item);

		if(layout != null)
		{
			layout.applyStyle(item);
		}
	}

	public final void setEnabled(boolean enable)
	{
		// Only disabling acts, and only when the player is in state 3. The pending preview load
		// restarts in either case.
		if(!enable && player.getState() == 3)
		{
			toggle(player);
		}

		if(pendingImage != null)
		{
			pendingImage.load();
		}
	}

	/**
	 * A null URL clears the preview. Otherwise a new request replaces any earlier one, and it
	 * loads at once only for local URLs.
	 */
	public final synchronized void setPreview(String url, int iconWidth, int iconHeight, boolean load)
	{
		if(url == null)
		{
			playIcon = null;
			pendingImage = null;
			return;
		}

		pendingImage = ImageRequest.create(url, iconWidth, iconHeight, this);
		if(load == true)
		{
			if(TextUtils.isLocalUrl(url))
			{
				pendingImage.load();
			}
		}
	}

	/**
	 * Focus parks on the spacer; the row repaints only on the change from active to idle.
	 */
	private void setInactive()
	{
		boolean changed = idle;
		idle = true;

		if(layout != null)
		{
			layout.focus(spacer);
		}

		if(changed != idle)
		{
			notifyChanged();
		}
	}

	public final void updateRecord(ContentNode context, int kind)
	{
		// Refreshes only when the changed record's rank equals this row's index.
		int recordIndex = ItemFlags.getRank(context);

		if(recordIndex == pageIndex)
		{
			refreshMode();
		}
	}

	public final void onEvent(int i, Flag switchA, Object newValue, Object oldValue)
	{
		switch(i)
		{
			// Download events matter when their id matches a track row's index or field 40 of any
			// child of an album row.
			case 102:
			{
				int trackId = ((DownloadTask) newValue).request.downloadId;

				if(mode == 0 && trackId == pageIndex)
				{
					refreshMode();
					return;
				}

				if(mode == 1 && node != null && node.children != null)
				{
					Enumeration en = node.children.elements();

					while(en.hasMoreElements())
					{
						ContentNode child = (ContentNode) en.nextElement();
						Integer childId = (Integer) child.getValue(40);

						if(childId != null && trackId == childId.intValue())
						{
							refreshMode();
							return;
						}
					}
				}

				return;
			}

			case 801:
				refreshMode();
				break;

			default:
				// Other events count only when they come from this row's player. Event 602 aborts
				// any seek, and the row repaints only when a recomputed icon id differs from the
				// painted one.
				if(oldValue == this.player)
				{
					if(i == 602)
					{
						cancelSeek();
					}

					boolean isSelected = (focused) && (spacer.visible);
					boolean isSeeking = isSeeking();
					boolean notIsPlayable = canPlay(player);
					boolean inactive = isDownloading(notIsPlayable);
					boolean isVolume = isPlayable();

					// repaint only if one of the icons would change
					if(lastIconId != stateIconFor(isSelected) || rightActionId != rightButtonIcon(isSelected, isSeeking, notIsPlayable, inactive, isVolume) || leftActionId != leftButtonIcon(isSelected, isSeeking, notIsPlayable, inactive))
					{
						notifyChanged();
					}
				}
		}
	}

	private void registerListeners()
	{
		MozartMidlet midlet = UiTheme.getInstance().midlet;

		((PlayerController) ObjectCache.get(5)).addListener(this);

		// The controller is always observed; download events come from the job when set, otherwise
		// from the midlet's download manager in slot 0.
		if(job != null)
		{
			job.addListener(this);

		}
		else
		{
			DownloadManager2 queue = (DownloadManager2) UiTheme.getMidletItem(0);
			queue.addListener(this);
		}
	}

	private void unregisterListeners()
	{
		MozartMidlet midlet = UiTheme.getInstance().midlet;
		((PlayerController) ObjectCache.get(5)).removeListener(this);

		if(job != null)
		{
			job.removeListener(this);
		}
		else
		{
			DownloadManager2 queue = (DownloadManager2) UiTheme.getMidletItem(0);
			queue.removeListener(this);
		}
	}

	private static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException ex)
		{
			// A missing class surfaces as NoClassDefFoundError with the same message.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Static accessors that let IdleTimeoutTask reach the spacer, setInactive and notifyChanged.
	 */
	public static EmptyComponent getAlbumState(TrackItem thisT)
	{
		return thisT.spacer;
	}

	public static void deactivate(TrackItem thisT)
	{
		thisT.setInactive();
	}

	public static void refresh(TrackItem thisT)
	{
		thisT.notifyChanged();
	}

	public final String getContent()
	{
		return null;
	}

	// Pauses a playing player and resumes any other.
	private static void toggle(MediaPlayerController player)
	{
		if(player.getState() == 2)
		{
			player.pause();
		}
		else
		{
			player.resume();
		}
	}

	/**
	 * Loads the cover of a library track on its own thread, as ImageLoadTask does for the entries
	 * of the other library.
	 */
	public static ImageRequest createForTrack(final ContentNode track, int width, int height, int maxScaleSize, ImageCallback callback)
	{
		return new ImageRequest(width, height, maxScaleSize, callback)
		{
			public final boolean canLoad()
			{
				return false;
			}

			public final void onLoad()
			{
				// Loads on a new thread; a null image is delivered as an error with
				// ErrorCodeException code 4.
				new Thread()
				{
					public final void run()
					{
						try
						{
							Image image = MediaDatabase.getInstance().getAlbumImage(track);
							if(image == null)
							{
								throw new ErrorCodeException(4);
							}
							deliverImage(image, false);
						}
						catch(Exception e)
						{
							deliverError(e, false);
						}
					}
				}.start();
			}

			public final void onUnload()
			{
			}
		};
	}
}
