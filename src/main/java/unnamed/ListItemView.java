/*
 * Shows one list row for a DownloadJob and derives a display state from the job's state and the
 * hidden flag, using -1 for an item that takes no space. Highlighting registers the row as
 * listener on the job and two shared controllers, then refresh reloads icons, resets labels and
 * either resizes the row or reports its bounds. Painting draws a state icon, right-hand icons or a
 * progress bar, an optional badge and the text row, narrowing the text width at each step.
 * Controller events recompute the highlight, refresh the row or report bounds again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * List item whose icons and labels follow the state of its data
 */
public final class ListItemView extends ListItem2 implements ImageCallback,
														  PlayerListener2,
														  RecordListener {
	// icon sources per state: normal and selected
	public  String[][]		textGrid = new String[4][2];
	/**
	 * Set from a pipe-separated string; getLabel picks one by state.
	 */
	private String[]		primaryLabels	 = null;
	private String[]		secondaryLabels	 = null;

	private Image			typeTwoIcon		 = null;
	private int			   typeTwoIconHeight = 0;
	private int			   typeTwoIconWidth  = 0;

	private Image			typeFourIcon		 = null;
	private int			   typeFourIconHeight = 0;
	private int			   typeFourIconWidth  = 0;

	private Image			typeFiveIcon		 = null;
	private int			   typeFiveIconHeight = 0;
	private int			   typeFiveIconWidth  = 0;

	private int lastX = 0;
	private int lastY = 0;

	/**
	 * Indexed [state][0 normal, 1 selected]; a slot is null, an ImageRequest still loading, or an
	 * Image, and only an Image is painted.
	 */
	private Object[][ ] stateIcons  = new Object[6][2];

	public boolean	 selected = false;
	public boolean	 showBadge = false;

	public ListPanel	  listener;
	public boolean	 hidden;
	public boolean	 flagged;
	public DownloadJob  data;

	// text component
	private LayoutContext textLayout;

	/**
	 * Set by updateState; it gates the badge in paintContent.
	 */
	private boolean highlighted = false;

	/**
	 * updateHeight sets height to 0 for state -1, so hidden rows cannot be selected.
	 */
	public boolean isSelectable()
	{
		return (height > 0);
	}

	// data population setters
	public void setPrimaryLabels(String str)
	{
		Vector v = TextUtils.splitTrimmed(str, '|');
		if (v != null) {
			primaryLabels = new String[v.size()];
			v.copyInto(primaryLabels);
		} else {
			primaryLabels = null;
		}
	}

	/**
	 * Returns null for states 4 and -1, or when no labels are set.
	 */
	private String getLabel(int state)
	{
		// no primary? not cool
		if (primaryLabels == null || state == 4 ||
			state == -1) {
			return null;
		}

		// Mapping by count: one label serves every state; two cover states 0 and 2; three cover
		// 0..2; four cover 0..3. Example: "Get|Play" in state 2 gives "Play", and in state 1 gives
		// null.
		switch (primaryLabels.length) {
			case 1:
				return primaryLabels[0];

			case 2:
				switch (state) {
					case 0:
						return primaryLabels[0];

					case 2:
						return primaryLabels[1];
				}
				return null;

			case 3:
				if (state <= 2) {
					return primaryLabels[state];
				} else {
					return null;
				}

			case 4:
				if (state <= 3) {
					return primaryLabels[state];
				} else {
					return null;
				}
		}
		return null;
	}

	public void setSecondaryLabels(String str)
	{
		Vector v = TextUtils.splitTrimmed(str, '|');
		if (v != null) {
			secondaryLabels = new String[v.size()];
			v.copyInto(secondaryLabels);
		} else {
			secondaryLabels = null;
		}
	}

	// re-evaluates icons, labels and size for the current state
	private void refresh()
	{
		// update state
		int  state	  = getState();
		// Icons start loading before the labels are set, and a finished load calls refresh again
		// through setIcon.
		loadIcons(state);

		addLabelKey(getSecondaryLabel(), 0);
		setName(getLabel(state));

		// True when visibility flips, such as state -1 while height is still nonzero, or a shown
		// state while height is 0.
		boolean  sizeChange = (state == -1) != (height == 0);

		// recalculate the text layout
		if (focused) {
			// Losing and regaining focus lays the text out again with the new secondary label and
			// registers the layout again.
			onFocusLost();
			onFocusGained();
		}

		if (sizeChange) {
			// update view bounds
			updateHeight();

			// A size change needs a full relayout; otherwise reporting the row's bounds is enough.
			if (listener != null) {
				listener.relayout(false);
			}

			if (parent != null) {
				parent.requestRepaint();
			}
		} else {
			// just notify bounds shifts like this
			reportBounds();
		}
	}

	// convenience on resize
	private void reportBounds()
	{
		// Uses the screen coordinates saved by the last paint, so bounds are reported only for a
		// visible row that has been painted.
		if (parent != null && getState() != -1 &&
			listener.isItemVisible((Object)this)) {
			parent.setRowBounds(this, lastX, lastY, position, height);
		}
	}

	/**
	 * Registration and removal mirror onDetach; refresh runs after the listeners are added.
	 */
	private void onAttach()
	{
		if (data != null) {
			data.addListener(this);
		}

		PlayerController player = (PlayerController)ObjectCache.get(5);
		player.addListener(this);

		MediaPlayerController playback = (MediaPlayerController)ObjectCache.get(6);
		playback.addListener(this);

		// refresh on attach
		refresh();
	}

	private void onDetach()
	{
		if (data != null) {
			data.removeListener(this);
		}

		PlayerController player = (PlayerController)ObjectCache.get(5);
		player.removeListener(this);

		MediaPlayerController playback = (MediaPlayerController)ObjectCache.get(6);
		playback.removeListener(this);
	}

	// stuff specific to the ListItem overload here
	public void paintContent(Graphics g, int x, int y, int w, boolean selected)
	{
		// hidden! invalid!
		int  state = getState();
		// Hidden rows draw nothing and keep the old lastX and lastY.
		if (state == -1) { 
			return;
		}

		// translate x/y coords to screen space
		lastX = x + g.getTranslateX();
		// Saved in screen space, because reportBounds runs later with no Graphics.
		lastY = y + g.getTranslateY();

		// state has icons, paint appropriately
		int left = x + 2;
		int mid = y + (height >> 1);
		if (stateIcons[state][(selected ? 1 : 0)] != null &&
			stateIcons[state][(selected ? 1 : 0)] instanceof Image) {
			// center and add a little spacing
			g.drawImage((Image)stateIcons[state][(selected ? 1 : 0)],
						left, mid, Graphics.LEFT | Graphics.VCENTER);
			// The icon width plus 6 pixels shifts the text; the text width is then position - left
			// - 15, so with position 240 and a 16-pixel icon it is 240 - 24 - 15 = 201.
			left = left + ((Image)stateIcons[state][(selected ? 1 : 0)]).getWidth() + 6;
		}

		// determine width of text now, could change with icon flags
		int width  = position - left - 15;

		// right aligned vcenter icons
		boolean	 isShadowed = false;
		// Centers the type-two icon's height in the row, raised by 2 pixels.
		int		 y2 = y - 2 + ((height - typeTwoIconHeight) >> 1);
		switch (state) {
			case 1:
			case 3:
				if (isActive()) {
					// The progress bar returns the width it took, and that width comes off the
					// text.
					width -= ProgressItemRenderer.drawProgressBar(g, x, y, position, height, data.progress);
				}
				isShadowed = true;
				break;

			case 2:
				// A flagged item in state 2 has no right-hand icon and keeps the full text width.
				if (!flagged) {
					drawIcon(g, typeTwoIcon, typeTwoIconWidth, y2);
					width -= typeTwoIconWidth;
				}
				break;

			case 4:
				// State 4 shows one of two icons depending on selection and is always drawn
				// shadowed.
				if (selected) {
					drawIcon(g, typeFourIcon, typeFourIconWidth, y2);
					width -= typeFourIconWidth;
				} else {
					drawIcon(g, typeFiveIcon, typeFiveIconWidth, y2);
					width -= typeFiveIconWidth;
				}
				isShadowed = true;
				break;
		}

		// transition overlay?
		Image badge;
		UiTheme theme = UiTheme.getInstance();
		theme.setFont(g, 1, selected);
		// The badge is shown only while updateState holds highlighted; its width moves the text
		// right and narrows it.
		if (showBadge && data != null && highlighted) {
			badge = null;

			if (selected) {
				badge = ImageCache.loadImage(36);
			} else {
				badge = ImageCache.loadImage(37);
			}

			g.drawImage(badge, left, mid, Graphics.LEFT | Graphics.VCENTER);

			// space it out
			int bw = badge.getWidth();
			left += bw;
			width -= bw;
		}

		// The row is drawn shadowed in states 1, 3 and 4, when locked, or when the selected field
		// is set in state 0.
		ItemRenderer2.drawRow(g, textLayout,
						getSecondaryLabel(), null,
						null,
						left, y,
						width, height,
						selected,
						(isShadowed || locked || (this.selected && state == 0)),
						this);
	}

	/**
	 * True only when data reports exactly one id.
	 */
	private boolean isActive()
	{
		return (data != null && data.getIdCount() == 1);
	}

	private void drawIcon(Graphics g, Image icon, int blockWidth, int y)
	{
		if (icon != null) {
			int iconWidth = ImageCache.imageWidth(84);
			// Centers the icon inside a block at the right edge: with position 240, icon width 16
			// and block width 20, x = 240 - 16 - 4 + 2 = 222.
			g.drawImage(icon, position - iconWidth - 4 + ((blockWidth - iconWidth) >> 1),
							  y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// secondary text for the current state
	private String getSecondaryLabel()
	{
		// With one secondary label it is used in every state; otherwise the label is picked by
		// state, and a missing one gives "".
		String dName;
		int state = getState();
		// State 4 with two or more labels shows localized string 159 instead of a label.
		if (state == 4 && secondaryLabels != null && secondaryLabels.length > 1) {
			dName = Localization.getString(159);
		} else if (secondaryLabels != null) {
			// shortcircuit
			if (secondaryLabels.length == 1) {
				return secondaryLabels[0];
			}
			// state 3 without its own label falls back to label 1
			int index = state;
			// Example: labels {"a", "b", "c"} in state 3 fail hasLabel(3) and show "b".
			if (state == 3 && !hasLabel(state)) {
				index = 1;
			}
			if (hasLabel(index)) {
				dName = secondaryLabels[index];
			} else {
				dName = "";
			}
		} else {
			dName = "";
		}
		return dName;
	}

	/**
	 * The getState check keeps a state of -1 from reaching the array.
	 */
	private boolean hasLabel(int state)
	{
		return (secondaryLabels.length > state && getState() >= 0 &&
				secondaryLabels[state] != null);
	}

	// for focus based text scrolling
	public void onFocusGained()
	{
		// not a text box?
		if (textLayout == null) {
			return;
		}

		Font f  = UiTheme.getInstance().getFont(1, focused);
		// Leaves room for the right-hand icon, 10 pixels of spacing and the border.
		int w  = position - ImageCache.imageWidth(84) - 8 - 2	 // icon spacing
						  - ListItem2.getBorderWidth();

		// prepare layout
		textLayout.layoutText(getSecondaryLabel(), this, f, w);

		// register at the last moment
		textLayout.register(this);
	}

	public void onFocusLost()
	{
		// not a text box?
		if (textLayout == null) {
			return;
		}

		// unregister on blur
		textLayout.unregister(this);
	}

	/**
	 * The layout context must be stored before focus events, which skip all text work while it is
	 * null.
	 */
	public void arrange(int vw, int vh, LayoutContext l)
	{
		// initialize text component
		textLayout = l;

		// recalculate now
		updateHeight();

		// The right-hand icon images and sizes are cached here for paintContent and drawIcon.
		typeTwoIcon		  = ImageCache.loadImage(83);
		typeTwoIconHeight = ImageCache.imageHeight(83);
		typeTwoIconWidth  = ImageCache.imageWidth(83);
		typeFourIcon	  = ImageCache.loadImage(20);
		typeFourIconHeight = ImageCache.imageHeight(20);
		typeFourIconWidth = ImageCache.imageWidth(20);
		typeFiveIcon	  = ImageCache.loadImage(21);
		typeFiveIconHeight = ImageCache.imageHeight(21);
		typeFiveIconWidth = ImageCache.imageWidth(21);
	}

	// calc the view size; hidden items take no space
	private void updateHeight()
	{
		// The measured height applies only to shown states; -1 gives 0.
		int state = getState();
		if (state == -1) {
			height = 0;
		} else {
			height = ListItem2.identity(ItemRenderer2.measureItemHeight(secondaryText));
		}
	}

	/**
	 * Listener registration follows the highlight: on when set, off when cleared.
	 */
	public void setHighlighted(boolean flag)
	{
		super.setHighlighted(flag);
		if (flag) {
			onAttach();
		} else {
			onDetach();
		}
	}

	public void onEvent(int message, Flag sender, Object a, Object b)
	{
		switch (message) {
			// Codes 600 to 603 recompute the highlight, 801 refreshes the row, and 802 reports
			// bounds only for a single-id job.
			case 600:
			case 601:
			case 602:
			case 603:
				updateState();
				break;

			case 801:
				refresh();
				break;

			case 802:
				// update position, if we're active
				if (isActive()) {
					reportBounds();
				}
				break;
		}
	}

	/**
	 * Handles states 0..3 only, and creates a request once per empty slot that has a source, so
	 * repeated refreshes do not request again.
	 */
	private void loadIcons(int state)
	{
		if (state < 0 || state > 3) {
			return;
		}

		if (textGrid[state] == null) {
			return;
		}

		for (int i = 0; i < textGrid[state].length; ++i) {
			// start loading icons that have a source but were not requested yet
			if (stateIcons[state][i] == null && textGrid[state][i] != null) {
				stateIcons[state][i] = ImageRequest.create(textGrid[state][i], this);
				((ImageRequest)stateIcons[state][i]).load();
			}
		}
	}

	// derive state
	private int getState()
	{
		// No data counts as -1; a hidden item keeps only state 0 and reads as -1 in all others.
		int  state = (data != null ? data.state : -1);
	
		// hidden items only show in state 0
		if (hidden && state != 0)
		{
			state = -1;
		}

		return state;
	}

	/**
	 * Writes the Image pair directly, so loadIcons sees a filled slot and skips it.
	 */
	private void setIcon(int state, Image selected, Image unselected)
	{
		stateIcons[state][0] = unselected;
		stateIcons[state][1] = selected;
	}

	/**
	 * Fills states 0..4 with the same pair; state 5 is not touched.
	 */
	public void setAllIcons(Image selected, Image unselected)
	{
		for (int i = 0; i <= 4; ++i) {
			setIcon(i, selected, unselected);
		}
	}

	/**
	 * Only textGrid is filled here; loading waits for loadIcons during refresh, and a single
	 * source serves both normal and selected.
	 */
	public void setIconSource(int state, String src)
	{
		// parses "normal|selected" icon sources
		if (state < 0 || state > 3) {
			return;
		}

		Vector v = TextUtils.splitTrimmed(src, '|');
		if (v == null) {
			return;
		}

		int count = v.size();
		if (count < 1) {
			return;
		}

		String normalSrc = (String)v.elementAt(0);
		textGrid[state][0] = normalSrc;

		// Without a second source, the selected icon reuses the normal one.
		if (count >= 2) {
			String selectedSrc = (String)v.elementAt(1);
			textGrid[state][1] = selectedSrc;
		} else {
			textGrid[state][1] = normalSrc;
		}
	}

	public boolean matchesFilter(String f)
	{
		return true;
	}

	/**
	 * Listeners are removed while data is still set, so the old job is unregistered before data
	 * becomes null.
	 */
	public void prepare()
	{
		onDetach();

		super.prepare();
		data = null;
	}

	public String getContent()
	{
		return null;
	}

	/**
	 * Each slot holding an equal request gets the image and triggers refresh, so a request shared
	 * by several slots refreshes several times.
	 */
	public void setIcon(ImageRequest task, Image img)
	{
		// update the stateIcons instances of every state that holds this task
		for (int s = 0; s < stateIcons.length; ++s) {
			Object[] imgRef = stateIcons[s];
			for (int i = 0; i < imgRef.length; ++i) {
				if (imgRef[i] instanceof ImageRequest && imgRef[i].equals(task)) {
					imgRef[i] = img;
					// post-refresh
					refresh();
				}
			}
		}
	}

	/*
	 * RecordListener functions.
	 */
	public long getDuration()
	{
		// Reports the job's id, or -1 without data.
		return (data == null ? -1 : data.getId());
	}

	public boolean isWithin(long oid)
	{
		return (data == null ? false : data.hasId(oid));
	}

	/**
	 * highlighted holds only while playback state is 1 or 2 and the job has exactly one code that
	 * ItemFlags.isCurrentSlot accepts.
	 */
	private void updateState()
	{
		if (data == null) {
			return;
		}

		MediaPlayerController playback = (MediaPlayerController)ObjectCache.get(6);

		// remember the previous highlight
		boolean previouslyHighlighted = highlighted;

		int state = playback.getState();
		Vector ids;
		if (state != 2 && state != 1 ||
			(ids = data.codes) == null || ids.size() != 1) {
			highlighted = false;
		} else {
			// highlight if the single code is the current slot
			highlighted = ItemFlags.isCurrentSlot(false,
												  ((Integer)ids.elementAt(0)).intValue());
		}

		// update event
		if (previouslyHighlighted != highlighted) {
			// Bounds are reported only when the highlight changes.
			reportBounds();
		}
	}

	public void onItemAdded(ContentNode n)
	{
		updateState();
	}

	public void onItemRemoved(ContentNode n)
	{
	}
}
