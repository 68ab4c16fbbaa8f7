/*
 * Shows the current track on a bar: a header title and, while the play state is active, a row with
 * elapsed and remaining time, repeat, shuffle and play icons, and a progress bar; full mode adds a
 * line with the track's name and artist. Player, download and shuffle/repeat listeners call
 * onEvent, which packs each event's data and defers it to processEvent, where playState, times,
 * buffer range and marker change and only the touched rects repaint. onHidden subscribes and reads
 * the player's starting state, and onShown unsubscribes. The layout mode follows the play state
 * and whether the page shows the playing track, and a mode change relays out the parent. Rects are
 * derived from the bounds and cached until onLayout clears them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MediaBar extends Widget implements PlayerListener2 {

	private static final byte MODE_HIDDEN = 0;
	private static final byte MODE_COMPACT = 1;
	private static final byte MODE_FULL = 2;
	
	private static final byte ZONE_HEADER = 0;
	private static final byte ZONE_DETAILS = 1;
	private static final byte ZONE_TIMEBAR = 2;
	private static final byte ZONE_ICONS = 3;
	
	private static final byte ICON_PLAY = 0;
	private static final byte ICON_REPEAT = 1;
	private static final byte ICON_SHUFFLE = 2;
	
	private static final byte LABEL_PROGRESS = 0;
	private static final byte LABEL_REMAINING = 1;
	private static final byte LABEL_INFO = 2;
	
	/**
	 * Shared by every instance and loaded only once, so the showPlayIcon choice of the first bar
	 * built wins; icons[ICON_PLAY] stays null when that choice was false.
	 */
	public static ImageHolder[] icons;
	
	/**
	 * Height of the icons row: the tallest icon, or the time font plus 4 if taller, plus 1.
	 */
	private static int rowHeight;
	
	public TextLabel infoLabel;

	/**
	 * Lazy caches filled by the get*Rect methods and emptied by onLayout, indexed by the LABEL_,
	 * ICON_ and ZONE_ constants.
	 */
	public Rect[] labelRects;
	public Rect[] iconRects;
	public Rect[] zoneRects;
	
	/**
	 * One of the MODE_ constants; changed only through changeMode so that focusability stays in
	 * step with it.
	 */
	public byte layoutMode;
	public boolean enabled;
	
	public short timeWidth;
	public short remainWidth;

	/**
	 * Values 1 and 2 count as active in isActiveState, and 0 is set when playback ends; onPaint
	 * draws the play icon only in state 2.
	 */
	public int playState;
	public static Font timeFont;

	private TextLabel titleLabel;

	private String title;

	private int durationSec;
	private int positionSec;
	/**
	 * Seconds of a pending position marker on the time bar, or -1 when none is drawn.
	 */
	private int markerSec = -1;

	private long bufferAmount = 0;
	/**
	 * Zero means no buffer range is known, and onPaint then skips the buffer fill.
	 */
	private long bufferTotal = 0;

	private ItemData currentTrack;

	private final MediaPlayerController player;
	private final PlayerController shuffleRepeat;
	private final DownloadManager2 trackCache;
	
	private boolean idle;
	/**
	 * Last result of isCompactLayout, so onBoundsChanged reacts only when it flips.
	 */
	private boolean wideMode;


	// constructors ----------------------------------------------------------
	
	public MediaBar(Rect bounds) {
		this(bounds, true);
	}

	public MediaBar(Rect bounds, boolean showPlayIcon) {
		super(bounds);

		// The three collaborators come from the shared object cache; each must already be
		// registered under its slot before a bar is built.
		player = (MediaPlayerController) ObjectCache.get(6);
		shuffleRepeat = (PlayerController) ObjectCache.get(5);
		trackCache = (DownloadManager2) ObjectCache.get(0);

		final WidgetFactory factory = Widget2.getDefaultStyle();
		// Must run before infoLabel is set up and the time widths are measured, because it assigns
		// the static timeFont.
		loadIcons(factory, showPlayIcon);
		
		titleLabel = new TextLabel(null);
		titleLabel.setFont(factory.getFont(-5));
		titleLabel.setTruncationMode(1);
		titleLabel.setAlignMode(2);
		titleLabel.setColor(factory.getColor(4));
		this.addChild(titleLabel);
		
		infoLabel = new TextLabel(null);
		infoLabel.setFont(timeFont);
		infoLabel.setColor(getTextColor(factory));
		infoLabel.setHidden(true);
		this.addChild(infoLabel);
		
		labelRects = new Rect[3];
		iconRects = new Rect[3];
		zoneRects = new Rect[4];
		
		// Both widths are measured on a sample of the formatTime output shape, so the progress and
		// remaining labels keep a fixed width as digits change.
		timeWidth = (short) timeFont.stringWidth("88:88");
		remainWidth = (short) timeFont.stringWidth("-88:88");
		
		layoutMode = MODE_HIDDEN;
		enabled = true;
		// Seeds the flag so the first onBoundsChanged does nothing unless the layout kind differs.
		wideMode = isCompactLayout();

		this.setHasPainter(true);
		this.setFocusable(false);
		this.setAction("com.altarel.mobile.ui.browser.goto");
	}
	

	// loading ---------------------------------------------------------------
	
	private static void loadIcons(WidgetFactory factory, boolean showPlayIcon) {
		if (icons != null) {
			return;
		}
		
		int playIconHeight = 0;
		ImageHolder[] images = new ImageHolder[3];

		if (showPlayIcon) {
			images[ICON_PLAY] = WidgetFactory.loadImage("/header_play.png");
			playIconHeight = images[ICON_PLAY].getHeight();
		}
		
		images[ICON_REPEAT] = WidgetFactory.loadImage("/header_repeat.png");
		images[ICON_SHUFFLE] = WidgetFactory.loadImage("/header_shufle.png");

		timeFont = factory.getFont(-8);		
		
		// find minHeight from bigger icon/text heights
		rowHeight = Math.max(	Math.max(playIconHeight,
										Math.max(images[ICON_REPEAT].getHeight(),
												images[ICON_SHUFFLE].getHeight())),
								timeFont.getHeight() + 4) + 1;

		icons = images;
	}

	
	// layout ----------------------------------------------------------------
	
	private static boolean isCompactLayout() {
		// Always returns false, so every compact-layout branch in this class is skipped and
		// wideMode stays false.
		return false;
	}
	
	public final void onBoundsChanged() {
		boolean compact = isCompactLayout();
		if (wideMode != compact) {
			wideMode = compact;
			if (compact) {
				showInfoLine(false);
			}
			else if (currentTrack != null && isActiveState(playState) && !idle)	{
				showInfoLine(true);
			}
		}
	}

	
	// mode logic ------------------------------------------------------------
	
	public final boolean isActiveState(int playState) {
		return (playState == 1 ||
				playState == 2) && enabled;
	}
	
	public final byte computeMode(int playState, boolean idle) {
		if (!isActiveState(playState))
			return MODE_HIDDEN;
		
		if (isCompactLayout())	{
			return MODE_COMPACT;
		}
		// When the open page shows the playing track, the bar drops to compact mode instead of
		// repeating the details.
		return idle ? MODE_COMPACT : MODE_FULL;
	}
	
	
	// page tracking ---------------------------------------------------------
	
	private void applyMode() {
		setMode(computeMode(playState, idle));
	}

	public final void setMode(byte mode) {
		if (changeMode(mode)) {
			// Relayout of the parent happens only for a real mode change, because the bar's height
			// from constrainSize depends on layoutMode.
			getController().relayout();
		}
	}

	private boolean changeMode(byte mode) {
		if (mode == layoutMode) {
			return false;
		}

		// The bar can take focus only while it is visible.
		setFocusable(mode != MODE_HIDDEN);
		layoutMode = mode;

		return true;
	}

	/**
	 * Returns false when no page state exists or either track is null; otherwise the player's
	 * request tag is compared with the page's PAGE_TRACK property by equals.
	 */
	public final boolean isOnTrackPage() {
		FilterContainer pageState = getPageState();
		if (pageState == null) {
			return false;
		}

		ItemData p = (ItemData) player.getRequestTag();
		ItemData page = (ItemData) pageState.getProperty("PAGE_TRACK");
		return (p != null && page != null) ? p.equals(page) : false;
	}
	
	
	// record modifications --------------------------------------------------

	public final void setTitle(String text) {
		title = text;
		// The text is stored apart from the label, because updateDisplay may put a placeholder in
		// the label and later restore this stored title.
		setTitleText(text);
	}

	private void setTitleText(String text) {
		titleLabel.setString(text);
		this.requestLayout();
		this.invalidate();
	}

	public final void setTitleAlignment(int mode) {
		titleLabel.setAlignMode(mode);
	}
	
	
	// display management ----------------------------------------------------
	
	private void updateDisplay() {
		// Remembers whether the info line was visible so it is toggled only on a change.
		boolean lastTime = (!infoLabel.hidden);
		boolean curTime = false;

		// if the player is (possibly) preparing or playing
        if (currentTrack != null && isActiveState(playState)) {

		    if (idle) {
		        // On the track's own page the header shows a localized string instead of the title
		        // and the tag is cleared.
		        setTitleText(Localizer.getString(66));
				setTag(null);
		    } 
		    else {
				String artistName = currentTrack.name;
				String trackName = currentTrack.artist;
				// An empty field is replaced by a bracketed localized placeholder, giving text
				// such as "name - artist" with either part filled in.
				if (!StringUtil.isNotEmpty(artistName))
					artistName = FontManager.wrapInBrackets(Localizer.getString(2));
				if (!StringUtil.isNotEmpty(trackName))
					trackName = FontManager.wrapInBrackets(Localizer.getString(3));

				String info = artistName + " - " + trackName;

				infoLabel.setString(info);
				setTitleText(title);
				// The tag is only set while the details are shown, and cleared in every other
				// branch.
				setTag("rn1://localLib/nowPlaying");
				curTime = true;
		    }
	    } 
		else {
			setTitleText(title);
			setTag(null);
		}

		if (!isCompactLayout()) {
			if (lastTime != curTime) {
				showInfoLine(curTime);
			}
		}	
	}
	
	/**
	 * Visibility and truncation mode change together; onShown also resets the truncation mode to
	 * the hidden value.
	 */
	private void showInfoLine(boolean show) {
		if (show) {
			infoLabel.setTruncationMode(9);
			infoLabel.setHidden(false);
		}
		else	{
			infoLabel.setTruncationMode(2);
			infoLabel.setHidden(true);
		}
	}


	// layout, measuring & painting ------------------------------------------
	
	public final void onLayout() {
		// Clearing the caches forces every rect to be recomputed from the new bounds on next use.
		for (int i=0; i < zoneRects.length; i++) {
			zoneRects[i] = null;
		}
		for (int i = 0; i < labelRects.length; i++) {
			labelRects[i] = null;
		}
		for (int i = 0; i < iconRects.length; i++) {
			iconRects[i] = null;
		}
		
		if (titleLabel != null)	{
			titleLabel.setBounds(getTitleRect());
		}
		
		// The info label gets bounds only in full mode; in other modes its old bounds stay.
		if (layoutMode == MODE_FULL) {
			Rect r = getLabelRect(LABEL_INFO);
			infoLabel.setBounds(r);
		}
	}

	/**
	 * Width: a zero bounds width asks for the title's preferred width plus horizontal margins, or
	 * zero when the title needs none. Height: header key padding, plus rowHeight when visible,
	 * plus one font line and 1 in full mode; for padding 20, rowHeight 15 and font height 10 in
	 * full mode that is 46 before vertical margins. Margins are added only to a non-zero height,
	 * and a positive bounds height caps the result.
	 */
	public final Size constrainSize(Size bounds) {
		Size minSize = new Size(0, 0);
		Size titleMinSize = new Size();
		
		// what's the perfect width?
		if (bounds.width == 0) {
			minSize.width = titleLabel.constrainSize(titleMinSize).width;		
			if (minSize.width > 0) {
				minSize.width += marginLeft;
				minSize.width += marginRight;
			}
		}
		else {
			minSize.width = bounds.width;
		}

		// what's the perfect height?
		minSize.height = Widget2.getDefaultStyle().getKeyPadding(1);
		if (!isCompactLayout()) {
			if (layoutMode > 0) {
				minSize.height += rowHeight;
			}
			if (layoutMode == MODE_FULL) {
				minSize.height += timeFont.getHeight() + 1;
			}
		}
		if (minSize.height > 0) {			
			minSize.height += marginTop;
			minSize.height += marginBottom;
		}

		// if there are height constraints, then constrain it
		if (bounds.height > 0 && minSize.height > bounds.height){
			minSize.height = bounds.height;
		}
		
		return minSize;
	}
	

	
	private void refreshCurrentTrack() {
		// Tracks of kind 0 are kept as they are and never looked up again.
		if (currentTrack.kind == 0) {
			return;
		}

		// Called after a download for this track finishes; the store's newer copy replaces the
		// current one, and a null result keeps the old one.
		ItemData nt = ((MediaStore) ObjectCache.get(2)).getTrackById(currentTrack.id);

		if (nt != null) {
			currentTrack = nt;
		}
	}

	
	// event listening -------------------------------------------------------
	
	public final void syncState() {
		playState = player.getState();
		idle = isOnTrackPage();
		updateDisplay();
		applyMode();
	}
	
	/**
	 * Subscribes to all four sources and loads the player's current state, times and buffer range,
	 * so the bar is correct before the first event arrives.
	 */
	public final void onHidden() {
		FilterContainer pageState = getPageState();
        if (pageState != null) {
	        pageState.addObserver(this);
        }

		trackCache.addListener(this);
		player.addListener(this);
		shuffleRepeat.addListener(this);
		playState = player.getState();
		durationSec = toSeconds(player.getDuration());
		positionSec = toSeconds(player.getMediaTime());
		markerSec = -1;

		currentTrack = (ItemData) player.getRequestTag();
		idle = isOnTrackPage();
		updateDisplay();
		
		long[] range = player.getTimeRange();
		// Element 0 is taken as the buffer total and element 1 as the buffered amount; a null
		// range sets the total to 0, which turns the buffer fill off.
		if (range != null) {
			bufferTotal = range[0];
			bufferAmount = range[1];
		}
		else {
			bufferTotal = 0;
		}
		
		applyMode();
	}
	
	/**
	 * Undoes every subscription made in onHidden, so no events reach the bar in this state.
	 */
	public final void onShown() {
		FilterContainer pageState = getPageState();
        if (pageState  != null) {
	        pageState.removeObserver(this);
        }

        trackCache.removeListener(this);
		shuffleRepeat.removeListener(this);
		player.removeListener(this);
		infoLabel.setTruncationMode(2);
	}

    /**
     * Runs on the thread that fires the event, so only event 607 reads the player here, taking the
     * player from param rather than the field and turning its time and duration into seconds; the
     * other events pass data unchanged. Events 1204 and 1205 repaint the shuffle or repeat icon at
     * once, and unknown events are dropped.
     */
    public final void onEvent(int evt, Flag flag, Object data, Object param) {
	    Object current;
	    switch (evt) {
			case 600:
				current = data;
				break;
			
			case 601:
				current = data;
				break;
			
			case 607:
				MediaPlayerController player = (MediaPlayerController) param;
				current = new int[]{ toSeconds(player.getMediaTime()), toSeconds(player.getDuration())};
                break;
			
			case 603:
				current = data;
				break;
			
			case 602:
				current = data;
				break;
			
			case 608:
				current = data;
				break;
			
			case 611:
				current = data;
				break;
			
			case 609:
				current = data;
				break;
			
			case 610:
				current = data;
				break;
			
			case 606:
				// Event 606 is ignored while the reporting player is in state 1.
				if (((MediaPlayerController) param).getState() == 1) {
					return;
				}
				current = data;
	            break;
			
			case 102:
				current = data;
                break;
			
			case 1204:
				this.repaintRect(this.getIconRect(ICON_SHUFFLE));
				return;
				
			case 1205:
				this.repaintRect(this.getIconRect(ICON_REPEAT));
				return;
			
			default:
				return;
	    }
	    final int ev = evt;
	    final Object cur = current;
		// The actual handling is deferred through the midlet's callSerially, so processEvent runs
		// apart from the listener's call.
		BaseMidlet.getInstance().callSerially(new Runnable() {
			public void run() {
				dispatchEvent(MediaBar.this, ev, cur);
			}
			
		});
    }
	
	// event handling --------------------------------------------------------
	
	private void processEvent(int evt, Object data) {
		switch(evt) {
		
		// Only a finished download whose id matches the current track's id refreshes the track.
		case 102:
			DownloadTask request = (DownloadTask) data;
			if (request != null && currentTrack != null) {
				// Refreshes only when the request's download id equals the current track id.
				if (request.request.downloadId == currentTrack.id) {
					refreshCurrentTrack();
				}
			}
			break;

		case 600:
			// A new track resets the times, marker and buffer total so nothing from the previous
			// track is drawn.
			playState = 1;
			currentTrack = (ItemData) data;
			idle = isOnTrackPage();
			updateDisplay();
			bufferTotal = 0;
			durationSec = 0;
			positionSec = 0;
			markerSec = -1;
			applyMode();
			this.invalidate();
			return;
			
		case 601:
			playState = 2;
			// Stores the duration in seconds and repaints only the play icon, when loaded, and the
			// remaining-time label.
			durationSec = toSeconds(((Long) data).longValue());
			if (icons[ICON_PLAY] != null) {
				this.repaintRect(getIconRect(ICON_PLAY));
			}
			this.repaintRect(getLabelRect(LABEL_REMAINING));
			return;
			
		case 603:
			playState = 2;
			applyMode();
			return;
			
		// Events 602 and 606 both reset the state to 0 and hide the bar.
		case 602:
			playState = 0;
			setMode(MODE_HIDDEN);
			return;
		
		case 606:
			playState = 0;
			setMode(MODE_HIDDEN);
			return;
			
		case 608:
			long rm[] = (long[]) data;
			bufferTotal = rm[0];
			bufferAmount = rm[1];
			this.repaintRect(getZoneRect(ZONE_TIMEBAR));
			return;
			
		case 607:
			if (isActiveState(playState)) {
				// Both values are clamped at 0, and a known duration is raised to at least the
				// position: {75, 70} becomes position 75 and duration 75, while {5, 0} keeps
				// duration 0, which disables the progress fill.
				int[] arr = (int[]) data;
				int currentPosition = Math.max(0, arr[0]);
				int duration = Math.max(0, arr[1]);
				if (duration > 0) duration = Math.max(duration, currentPosition);
	
				// Repaints happen only when either value changed, so repeated ticks with the same
				// second cost nothing.
				if (currentPosition != positionSec || duration != durationSec) {
					durationSec = duration;
					positionSec = currentPosition;
					this.repaintRect(getLabelRect(LABEL_PROGRESS));
					this.repaintRect(getLabelRect(LABEL_REMAINING));
					this.repaintRect(getZoneRect(ZONE_TIMEBAR));
				}
				return;
			}
			break;
		
		case 611:
			markerSec = -1;
			this.repaintRect(getZoneRect(ZONE_TIMEBAR));
			return;
			
		case 609:
			// A new position also removes any marker, and the time bar is repainted even when the
			// second is unchanged so the marker disappears.
			long pos = ((Long) data).longValue();
			int position = toSeconds(pos);
			if (position != positionSec) {
				positionSec = position;
				this.repaintRect(getLabelRect(LABEL_PROGRESS));
				this.repaintRect(getLabelRect(LABEL_REMAINING));
			}
			markerSec = -1;
			this.repaintRect(getZoneRect(ZONE_TIMEBAR));
			return;
		
		case 610:
			// Sets only the marker; positionSec stays until a 609 or 607 event arrives.
			pos = ((Long) data).longValue();
			markerSec = toSeconds(pos);
			this.repaintRect(getZoneRect(ZONE_TIMEBAR));
			return;
		}
	}


	// rect management -------------------------------------------------------
	
	public final Rect getTitleRect() {
		Rect r = new Rect();
		
		if (isCompactLayout() && layoutMode > 0) {
			r.x = marginLeft;
			r.width = boundsWidth / 2;
		}
		else {
			r.x = marginLeft;
			r.width = getInnerWidth();
		}
		r.height = titleLabel.constrainSize(new Size()).height;
		
		Rect r0 = computeZoneRect(ZONE_HEADER);
		r.y = r0.y + (r0.height - r.height) / 2;
		
		return r;
	}

	public static int getTextColor(WidgetFactory widgetFactory) {
		return widgetFactory.getColor(0);
	}
	
	private Rect getIconRect(int ID) {
		if (iconRects[ID] == null) {
			iconRects[ID] = computeIconRect(ID);
		}
		return iconRects[ID];
	}
	
	/**
	 * Computed fresh each call without the caches. Repeat sits 4 pixels left of the remaining
	 * label, shuffle 5 pixels right of the progress label, and play 4 pixels right of shuffle;
	 * repeat and shuffle are centered vertically in the icons zone. ICON_PLAY needs
	 * icons[ICON_PLAY] loaded, since its width is read.
	 */
	public Rect computeIconRect(int ID) {
		Rect r = new Rect();
		Rect r0 = computeZoneRect(ZONE_ICONS);
		r.width = icons[ID].getWidth();
		r.height = icons[ID].getHeight();
				
		switch(ID) {
			case ICON_PLAY:	// playIcon
				Rect r2 = computeIconRect(ICON_SHUFFLE);
				r.x = r2.getRight() + 4;
				r.y = r2.y;
				break;

			case ICON_REPEAT:	// repeatIcon
				r.x = computeLabelRect(LABEL_REMAINING).x - 4 - r.width;
				r.y = r0.y - (r.height - r0.height) / 2;
				break;

			case ICON_SHUFFLE:	// shuffleIcon
				r.x = 1 + computeLabelRect(LABEL_PROGRESS).getRight() + 4;
				r.y = r0.y - (r.height - r0.height) / 2;
				break;
		}
		
		return r;
	}

	private Rect getLabelRect(int ID) {
		if (labelRects[ID] == null) {
			labelRects[ID] = computeLabelRect(ID);
		}
		return labelRects[ID];
	}
	
	/**
	 * Progress sits 5 pixels in from the left of the icons zone and remaining 5 pixels in from its
	 * right, both centered vertically. The info label is as wide as its text, capped at the bar
	 * width minus 16, and centered: with width 240 and text 300 wide it is 224 wide at x 8, on the
	 * last line of the details zone.
	 */
	public Rect computeLabelRect(int labelID) {
		Rect r = new Rect();
		Rect r0 = computeZoneRect(ZONE_ICONS);
		int h = timeFont.getHeight();
		
		switch(labelID) {
			case LABEL_PROGRESS:	// progressLabel
				r.width = timeWidth;
				r.height = h;
				r.x = r0.x + 5;
				r.y = r0.y + (r0.height - h) / 2; 
				break;

			case LABEL_REMAINING:	// remainingLabel
				r.width = remainWidth;
				r.height = h;
				r.x = r0.getRight() - 5 - r.width;
				r.y = r0.y + (r0.height - h) / 2;
				break;

			case LABEL_INFO:	// infoLabel
				r.width = Math.min(timeFont.stringWidth(infoLabel.text), boundsWidth - (8 * 2));
				r.height = h;
				r.x = (boundsWidth - r.width) / 2;
				r.y = computeZoneRect(ZONE_DETAILS).getBottom() - h - 1;
				break;
		}
		
		return r;
	}
	
	public final Rect getZoneRect(int ID) {
		if (zoneRects[ID] == null) {
			zoneRects[ID] = computeZoneRect(ID);
		}
		return zoneRects[ID];
	}
	
	public Rect computeZoneRect(int ID) {
		Rect r = new Rect();
		
		switch(ID) {
			case ZONE_HEADER:
				r.x = 0;
				r.y = 0;
				r.width = boundsWidth;
				r.height = Widget2.getDefaultStyle().getKeyPadding(1);
				break;
			
			case ZONE_DETAILS:
			case ZONE_ICONS:
				// ZONE_DETAILS and ZONE_ICONS share one rect, except that in full mode the details
				// zone gains one font line plus 1 below, which holds the info label.
				if (isCompactLayout() && layoutMode > 0) {
					r.x = boundsWidth / 2;
					r.y = (boundsHeight - rowHeight) / 2;
					r.width = boundsWidth - marginRight - r.x;
					r.height = rowHeight;
				}
				else	{			
					r.x = marginLeft;
					r.y = marginTop + Widget2.getDefaultStyle().getKeyPadding(1);
					r.width = getInnerWidth();
					r.height = rowHeight;
					if (layoutMode == MODE_FULL && ID == ZONE_DETAILS) {
						r.height += timeFont.getHeight() + 1;
					}
				}
				break;
				
			case ZONE_TIMEBAR:
				// The time bar runs from 4 pixels right of the play icon, or of the shuffle icon
				// when play is not loaded, to 4 pixels left of the repeat icon, half a font line
				// tall and centered on that leading icon.
				Rect ia = computeIconRect(icons[ICON_PLAY] != null ? ICON_PLAY : ICON_SHUFFLE);
				Rect ir = computeIconRect(ICON_REPEAT);
				r.height = timeFont.getHeight() / 2;
				r.x = ia.getRight() + 4;
				r.y = ia.y + (ia.height - r.height) / 2;
				r.width = ir.x - 4 - r.x;
				break;
		}
		
		return r;
	}


	// painting --------------------------------------------------------------

	private static int toSeconds(long ms) {
		// rounds up to whole seconds
		return (int) ((ms + 1000*1000  - 1) / (1000 * 1000));
	}

	/**
	 * Writes mm:ss, optionally with a leading minus, into a 6-char buffer; negative input shows as
	 * 00:00 and minutes are capped at 99, so 125 negative gives "-02:05" and 6000 gives "99:00".
	 */
	private static String formatTime(long t, boolean negative) {
		if (t < 0) t = 0;

		char[] buffer = new char[6];
		int offset = 0;
		int minutes = (int) (t / 60);
		int seconds = (int) (t % 60);
		
		if (minutes > 99) {
			minutes = 99;
		}

		if (negative) {
			buffer[offset++] = '-';
		}

		buffer[offset++] = (char) ((minutes / 10) + '0');
		buffer[offset++] = (char) ((minutes % 10) + '0');
		buffer[offset++] = ':';
		buffer[offset++] = (char) ((seconds / 10) + '0');
		buffer[offset++] = (char) ((seconds % 10) + '0');
		return new String(buffer, 0, offset);
	}

	
	/**
	 * The painter receives both the full header rect and its part inside the clip; the border,
	 * drawn only with an opaque color, covers the header and, when expanded, the details zone
	 * below it.
	 */
	public final void paintBackground(Graphics g, Rect clip, WidgetFactory res) {		
		Rect r = getZoneRect(ZONE_HEADER);
		Rect r1 = new Rect(r);
		OverlayPainter painter = res.getBackground(0);
		r1.intersectWith(clip);
		
		if (painter != null) {
			painter.paint(g, r, r1);
		}
		
		if (isExpanded()) {
			paintDetails(g, clip);
		}
		
		int borderColor = res.getColor(6);
		if (ColorUtil.isOpaque(borderColor)) {
			Rect r2 = new Rect(getZoneRect(ZONE_HEADER));
			if (isExpanded()) {
				r2.height += getZoneRect(ZONE_DETAILS).height;
			}
		
			g.setColor(borderColor);
			g.drawRect(r2.x, r2.y, r2.width - 1, r2.height - 1);
		}
	}

	public boolean isExpanded() {
		return (layoutMode != MODE_HIDDEN);
	}

	public final void paintDetails(Graphics g, Rect clip) {
		Rect r = getZoneRect(ZONE_DETAILS);
		Rect r2 = new Rect(r);
		r2.intersectWith(clip);
		WidgetFactory res = Widget2.getDefaultStyle();
		OverlayPainter painter = res.getBackground(1);
		// The details background painter is used without a null check, unlike the header one.
		painter.paint(g, r, r2);
		
		if (layoutMode == MODE_FULL) {
			Rect ri = getLabelRect(LABEL_INFO);
			
			int lineColor = res.getColor(5);
			if (ColorUtil.isOpaque(lineColor)) {
				g.setColor(lineColor);
				// In full mode a separator line spans the clip width at the top edge of the info
				// label.
				g.drawLine(clip.x, ri.y, clip.getRight(), ri.y);
			}
		}
	}
	
	public final void onPaint(Graphics g, Rect clip, WidgetFactory res){
		// Nothing is drawn unless the play state is active; the play icon shows only in state 2
		// and the repeat and shuffle icons only while those options are on.
		if (!isActiveState(playState)) return;
		
		if (playState == 2 && icons[ICON_PLAY] != null) {
			Rect r1 = getIconRect(ICON_PLAY);
			icons[ICON_PLAY].drawAt(g, r1.x, r1.y);
		}
		
		if (shuffleRepeat.isRepeat()) {
			Rect r1 = getIconRect(ICON_REPEAT);
			icons[ICON_REPEAT].drawAt(g, r1.x, r1.y);
		}
		
		if (shuffleRepeat.isShuffle()) {
			Rect r1 = getIconRect(ICON_SHUFFLE);
			icons[ICON_SHUFFLE].drawAt(g, r1.x, r1.y);
		}
		
		int total = durationSec;
		int position = positionSec;
		
		g.setColor(getTextColor(res));
		String text = formatTime(position, false);
		Rect r2 = getLabelRect(LABEL_PROGRESS);
        TextDrawer.drawText(text, r2.x, r2.y, r2.width, g, timeFont, 2, 0);
		 
		// The remaining time is duration minus position, and formatTime clamps a negative
		// difference to 00:00.
		text = formatTime(total - position, true);
		r2 = getLabelRect(LABEL_REMAINING);
        TextDrawer.drawText(text, r2.x, r2.y, r2.width, g, timeFont, 2, 1);
		
		Rect r1 = getZoneRect(ZONE_TIMEBAR);
		
		int tw = 0;
		// The played width scales the bar by position over duration: a 100-pixel bar at 30 of 120
		// seconds gives 25. A zero duration leaves it at 0.
		if (total > 0) tw = (r1.width * position) / total;
		
		int bw = 0;
		if (bufferTotal > 0) {
			// The buffered width is computed in long arithmetic from the buffer range.
			bw = (int) ((r1.width * bufferAmount) / bufferTotal);
			
			if (bw > 0) {
				g.setColor(res.getColor(3));
				g.fillRect(r1.x, r1.y, bw, r1.height);
			}
		}
		
		if (tw >= 0) {
			g.setColor(res.getColor(2));
			// Paint order matters: the part after the buffered fill gets color 2, then the played
			// part in color 1 covers the bar from the left, over the buffered fill.
			g.fillRect(r1.x + bw, r1.y, r1.width - bw, r1.height);
			g.setColor(res.getColor(1));
			g.fillRect(r1.x, r1.y, tw, r1.height);
			

			if (markerSec >= 0 && total > 0) {
				// The marker is a 3-pixel stripe centered on the marker position's share of the
				// bar.
				int mw = (r1.width * markerSec) / total;
				g.setColor(res.getColor(9));
				g.fillRect(r1.x + mw - 1, r1.y, 3, r1.height);
			}
		}
	}

	public final void paintContent(Graphics g, Rect clip) {
		if (!isActiveState(playState)) {
			return;
		}
		
		Rect r = getZoneRect(ZONE_ICONS);
		g.setColor(0xFFFF0000);
		g.drawRect(1, r.y, boundsWidth - 2, r.height);
	}


	public final void onPress(UiCommand evt, Point p, boolean longPress) {
		// Only a long press activates the bar; a short press does nothing.
		if (longPress) {
			activate();
		}
	}
	
	
	// helpers ---------------------------------------------------------------
	
	private ListGroup getController() {
		// The parent is cast to ListGroup, so the bar must sit inside one; getPageState relies on
		// the same cast.
		return (ListGroup) parent;
	}

	private FilterContainer getPageState() {
		return ((ListGroup) parent).host;
	}
	
	
	// accessors -------------------------------------------------------------
	
	public static void dispatchEvent(MediaBar b, int evt, Object data) {
		b.processEvent(evt, data);
	}

}
