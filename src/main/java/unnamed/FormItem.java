/*
 * A list row widget that shows an optional per-state title and image, plus a playing indicator
 * taken from the style's soft-key images while this row's track is the player's current one. Text
 * and images are stored per state in titleText and iconHolder and copied into lazily created child
 * views. onLayout places the icon after the indicator and the title after the icon. Player and
 * media-store events arrive through onEvent and are replayed on the UI thread, where they drive
 * applyState, which toggles the indicator, and applyPayload, which toggles a busy flag. Listener
 * registration is gated by bits of flags4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FormItem extends Widget implements PlayerListener2 {
	public TextLabel titleItem;
	public ItemView iconItem;
	public LabelList titleText = new LabelList(1);
	public ImageGrid iconHolder = new ImageGrid(1);
	public MediaPlayerController stateSource;
	/**
	 * Bit flags: 1 makes the row follow player state, 2 means the indicator is showing, 4 makes it
	 * watch the media store, and 8 marks it busy. The constructor starts with bits 1 and 4 set.
	 */
	private byte flags4;
	/**
	 * Track key compared with ItemData.recordId or id in matchesItem and passed to the media store
	 * in applyPayload; -1 makes applyPayload do nothing.
	 */
	public int stateId;

	/**
	 * Returns true when StringUtil.indexOfOpt, using matchMode, finds a position (anything but -1)
	 * for the given string against the title text of the current state.
	 */
	public final boolean handleMessage(String title, int matchMode) {
		return StringUtil.indexOfOpt(title, this.titleText.getString(this.stateFlags, true), matchMode) != -1;
	}

	/**
	 * Passes the state straight to the title label as its truncation mode, creating the label if
	 * needed. State 9 also asks the root to focus the label, which is skipped while no root is
	 * attached.
	 */
	public final void onStateChanged(int state) {
		TextLabel label = this.ensureTitleItem();
		label.setTruncationMode(state);
		if (state == 9) {
			if (this.root != null) {
				this.root.requestFocusItem(label);
			}
		}
	}

	public final void setTitle(String title) {
		this.setTitleText(title, 0);
	}

	/**
	 * Stores the text under mode, but the label shows the text for the current stateFlags, so
	 * setting a mode other than the current one leaves the visible text unchanged. Empty text
	 * creates no label, and an existing label keeps its old string.
	 */
	public final void setTitleText(String title, int mode) {
		this.titleText.setString(title, mode);
		if (StringUtil.isNotEmpty(title)) {
			this.ensureTitleItem();
			this.titleItem.setString(this.titleText.getString(this.stateFlags, true));
		}
		this.requestLayout();
		this.invalidate();
	}

	public final TextLabel ensureTitleItem() {
		if (this.titleItem == null) {
			this.titleItem = new TextLabel(null);
			this.titleItem.setColor(0);
			this.titleItem.setTruncationMode(1);
			this.addChild(this.titleItem);
			this.requestLayout();
		}
		return this.titleItem;
	}

	public final ImageHolder getIcon() {
		if ((this.flags4 & 2) == 0) {
			return null;
		} else {
			// Image -42 is used when isFixed() is true and -43 otherwise; both come from the
			// default style.
			return this.isFixed() ? Widget2.getDefaultStyle().getSoftKeyImage(-42)
					: Widget2.getDefaultStyle().getSoftKeyImage(-43);
		}
	}

	public final int getIconWidth() {
		// Reserves the larger width of the two indicator images, so the space fits whichever one
		// getIcon returns. The result is 0 while bit 2 is clear.
		return (this.flags4 & 2) == 0 ? 0
				: Math.max(Widget2.getDefaultStyle().getSoftKeyImage(-42).getWidth(),
						Widget2.getDefaultStyle().getSoftKeyImage(-43).getWidth());
	}

	public final int getIconHeight() {
		return (this.flags4 & 2) == 0 ? 0
				: Math.max(Widget2.getDefaultStyle().getSoftKeyImage(-42).getHeight(),
						Widget2.getDefaultStyle().getSoftKeyImage(-43).getHeight());
	}

	/**
	 * Works like setTitleText: the image is stored under mode and the view shows the slot for the
	 * current stateFlags. A null image creates no view.
	 */
	public final void setIcon(ImageHolder imageHolder, int mode) {
		this.iconHolder.setImage(imageHolder, mode);
		if (imageHolder != null) {
			this.ensureIconItem();
			this.iconItem.setItem((ImageHolder) this.iconHolder.getSlot(this.stateFlags, true));
		}
		this.requestLayout();
		this.invalidate();
	}

	public void markPendingShow() {
		if (this.iconItem != null) {
			this.iconItem.markPendingShow();
		}
	}

	public void clearPendingShow() {
		if (this.iconItem != null) {
			this.iconItem.clearPendingShow();
		}
	}

	public final ItemView ensureIconItem() {
		if (this.iconItem == null) {
			this.iconItem = new ItemView(null);
			this.addChild(this.iconItem);
			this.requestLayout();
		}
		return this.iconItem;
	}

	/**
	 * layoutTitle must only run when the title label exists, because it reads the label's font.
	 */
	public void onLayout() {
		short mode = this.stateFlags;
		if (this.titleItem != null) {
			this.titleItem.setBounds(this.layoutTitle(mode));
		}
		if (this.iconItem != null) {
			this.iconItem.setBounds(this.layoutIcon(mode));
		}
	}

	/**
	 * A width of 0 asks for the natural width; any other width is kept. Example: indicator 10,
	 * icon 16, title 40 and side margins 2 each give 10+5+16+40+5+2+2 = 80. Margins are added only
	 * when some content exists, so an empty item measures 0 by 0, and a positive size.height caps
	 * the height.
	 */
	public Size constrainSize(Size size) {
		Size result = new Size(0, 0);
		if (size.width == 0) {
			int iconSpacing;
			if ((iconSpacing = this.getIconWidth()) != 0) {
				result.width += iconSpacing + 5;
			}

			int iconWidth = this.iconHolder.getMinimumWidth();
			result.width += iconWidth;
			int titleWidth = this.titleItem == null ? 0 : this.titleText.getMaxWidth(this.titleItem.font);
			result.width += titleWidth;
			if (titleWidth > 0 && iconWidth > 0) {
				result.width += 5;
			}

			if (result.width > 0) {
				result.width += this.marginLeft;
				result.width += this.marginRight;
			}
		} else {
			result.width = size.width;
		}

		int iconHeight = this.iconHolder.getMinimumHeight();
		result.height = Math.max(Math.max(iconHeight, this.getIconHeight()),
				this.titleItem == null ? 0 : this.titleText.getRowHeight(this.titleItem.font));
		if (result.height > 0) {
			result.height += this.marginTop;
			result.height += this.marginBottom;
		}

		if (size.height > 0 && result.height > size.height) {
			result.height = size.height;
		}

		return result;
	}

	public final Rect getIndicatorBounds() {
		return this.layoutSized(this.getIcon(), true);
	}

	/**
	 * The icon starts after the left margin, or after the indicator plus a 5-pixel gap when one is
	 * shown.
	 */
	public final Rect layoutIcon(int mode) {
		Rect bounds = new Rect();
		int contentWidth = this.getInnerWidth();
		int contentHeight = this.getInnerHeight();
		int iconWidth = this.iconHolder.getItemWidth(mode);
		int iconHeight = this.iconHolder.getItemHeight(mode);
		int x = this.marginLeft;
		int maxIconWidth;
		if ((maxIconWidth = this.getIconWidth()) > 0) {
			x += maxIconWidth;
			x += 5;
		}

		// An icon with a zero dimension gets a zero-width rectangle. layoutTitle reads that as no
		// icon and starts the title at marginLeft.
		if (iconWidth != 0 && iconHeight != 0) {
			bounds.height = iconHeight;
			bounds.y = (contentHeight - bounds.height) / 2 + this.marginTop;
			bounds.width = iconWidth;
			// Without a title, the icon is centred in the inner width minus the indicator width.
			// For example, inner 100, icon 20 and indicator 10 give x 35.
			if (this.titleItem == null && contentWidth > bounds.width) {
				bounds.x = (contentWidth - bounds.width - maxIconWidth) / 2;
			} else {
				bounds.x = x;
			}
		} else if (this.titleItem != null) {
			bounds.x = x;
		}

		return bounds;
	}

	/**
	 * The title row is centred in the full bounds height when it fits, and otherwise placed at
	 * marginTop. Its width runs from x to marginRight and never drops below 0: bounds width 100,
	 * icon right edge 40 and marginRight 3 give x 45 and width 52. A row height of 0 returns an
	 * empty rectangle.
	 */
	public Rect layoutTitle(int mode) {
		Rect bounds = new Rect();
		int totalWidth = this.boundsWidth;
		int contentHeight = this.boundsHeight;
		int titleHeight = this.titleText.getRowHeight(this.titleItem.font);
		if (titleHeight == 0) {
			return bounds;
		} else {
			bounds.height = titleHeight;
			if (contentHeight > bounds.height) {
				bounds.y = (contentHeight - bounds.height) / 2;
			} else {
				bounds.y = this.marginTop;
			}

			Rect iconBounds;
			if ((iconBounds = this.layoutIcon(mode)).width > 0) {
				bounds.x = iconBounds.getRight();
				bounds.x += 5;
			} else {
				bounds.x = this.marginLeft;
			}

			bounds.width = Math.max(totalWidth - bounds.x - this.marginRight, 0);
			return bounds;
		}
	}

	public final void onRootAttached() {
		super.onRootAttached();
		if (this.titleItem != null) {
			this.titleItem.setColor(this.resolveDefault(0));
		}

	}

	public void setChildAt(int state, int changed) {
		super.setChildAt(state, changed);
		if (this.titleItem != null) {
			// Re-reads the text, colour and image for the new state, so each state can show
			// its own content.
			this.titleItem.setString(this.titleText.getString(state, true));
			this.titleItem.setColor(this.resolveDefault(0));
		}

		if (this.iconItem != null) {
			this.iconItem.setItem(this.iconHolder.getImage(state, true));
		}

	}

	/**
	 * Bit 1 gates applyState. Turning it on reads the current player state at once; turning it off
	 * hides the indicator.
	 */
	public final void setSelected(boolean selected) {
		if (selected) {
			this.flags4 |= 1;
			this.applyState(this.stateSource.getState());
		} else {
			this.flags4 &= -2;
			this.clearState();
		}

	}

	/**
	 * Bit 4 decides whether onHidden subscribes to the media store. While the row is not hidden,
	 * the busy flag is refreshed at once from the store in ObjectCache slot 2.
	 */
	public final void setEnabledFlag(boolean state) {
		if (state) {
			this.flags4 |= 4;
		} else {
			this.flags4 &= -5;
		}

		if (!this.hidden) {
			this.applyPayload((MediaStore) ObjectCache.get(2));
		}

	}

	// Shows the playing indicator only while the current track is this item's one
	public final void applyState(int state) {
		if (this.followsPlayerState()) {
			// Only states 1 and 2 can show the indicator, and the current track from ObjectCache
			// slot 5 must also match this row's stateId.
			if (state != 2 && state != 1) {
				this.clearState();
			} else {
				PlayerController queue = (PlayerController) ObjectCache.get(5);
				ItemData file;
				if ((file = queue.getCurrentTrack()) != null && this.matchesItem(file)) {
					// Relayout happens only when bit 2 actually flips, so repeated player events
					// do not keep invalidating the row.
					if ((this.flags4 & 2) == 0) {
						this.flags4 |= 2;
						this.requestLayout();
						this.invalidate();
					}
				} else {
					this.clearState();
				}
			}
		} else {
			this.clearState();
		}
	}

	/**
	 * onShown removes this row from the player and media-store listeners. onHidden adds it back
	 * and then syncs the indicator and busy flag immediately, so events missed in between leave no
	 * stale state.
	 */
	public void onShown() {
		super.onShown();
		if (this.followsPlayerState()) {
			this.stateSource.removeListener(this);
		}
		if (hasOverlay()) {
			MediaStore payloadSource = (MediaStore) ObjectCache.get(2);
			payloadSource.removeListener(this);
		}
	}

	public void onHidden() {
		super.onHidden();
		if (this.followsPlayerState()) {
			this.stateSource.addListener(this);
			this.applyState(this.stateSource.getState());
		}
		if (hasOverlay()) {
			MediaStore payloadSource = (MediaStore) ObjectCache.get(2);
			payloadSource.addListener(this);
			applyPayload(payloadSource);
		}
	}

	private boolean hasOverlay() {
		return (this.flags4 & 4) != 0;
	}

	/**
	 * Changes bit 8, and calls setRelayout only when the bit really changes.
	 */
	private void setBusy(boolean state) {
		byte newFlags = this.flags4;
		if (state) {
			newFlags = (byte) (newFlags | 8);
		} else {
			newFlags = (byte) (newFlags & -9);
		}

		if ((this.flags4 ^ newFlags) != 0) {
			this.flags4 = newFlags;
			this.setRelayout(state);
		}
	}

	/**
	 * With usesIndex, the store's isTrackValid result becomes the busy value; otherwise the
	 * track's read-only flag does. Any exception, such as one from a missing track, is caught and
	 * leaves bit 8 as it was.
	 */
	private void applyPayload(MediaStore payload) {
		if (this.stateId == -1)
			return;
		try {
			boolean busy;
			if (this.usesIndex()) {
				busy = payload.isTrackValid(this.stateId);
			} else {
				ItemData file;
				busy = (file = payload.getTrackById(this.stateId)).isReadOnly();
			}

			this.setBusy(busy);
		} catch (Exception ignored) {
		}

	}

	public final void clearState() {
		if ((this.flags4 & 2) != 0) {
			this.flags4 &= -3;
			this.requestLayout();
			this.invalidate();
		}

	}

	private boolean followsPlayerState() {
		return (this.flags4 & 1) != 0;
	}

	/**
	 * With usesIndex, a matching recordId returns true; otherwise, or when it differs, the
	 * ItemData id is compared.
	 */
	public final boolean matchesItem(ItemData file) {
		int currentState = this.stateId;
		if (this.usesIndex() && file.recordId == currentState) {
			return true;
		} else {
			return file.id == currentState;
		}
	}

	/**
	 * Always true here; a subclass can override it to key rows by ItemData.id alone.
	 */
	public boolean usesIndex() {
		return true;
	}

	/**
	 * Draws only the indicator, and only when its bounds meet the clip.
	 */
	public final void onPaint(Graphics graphics, Rect clip, WidgetFactory factory) {
		ImageHolder icon;
		if ((icon = this.getIcon()) != null) {
			Rect bounds;
			if ((bounds = this.getIndicatorBounds()).intersects(clip)) {
				icon.drawAt(graphics, bounds.x, bounds.y);
			}
		}
	}

	/**
	 * Defers handling to the UI thread through callSerially. The arguments are reordered: the
	 * fourth argument becomes handleMessage's first parameter and the second becomes its third.
	 */
	public final void onEvent(int eventId, Flag flag, Object extra, Object extras) {
		BaseMidlet.getInstance().callSerially(new Runnable() {
			private final Object savedExtra;
			private final int savedEventId;
			private final Object savedData;
			private final FormItem owner;

			{
				owner = FormItem.this;
				savedExtra = extras;
				savedEventId = eventId;
				savedData = extra;
			}

			public final void run() {
				owner.handleMessage(savedExtra, savedEventId, savedData);
			}
		});
	}

	public void handleMessage(Object extra, int eventId, Object extras) {
		// 300 carries a MediaStore and refreshes the busy flag. 600, 601 and 603 carry a
		// MediaPlayerController whose state drives the indicator. 602 and 606 hide it, and other
		// ids are ignored.
		switch (eventId) {
			case 300:
				this.applyPayload((MediaStore) extra);
				break;
			case 601:
			case 603:
			case 600:
				this.applyState(((MediaPlayerController) extra).getState());
				break;
			case 602:
			case 606:
				this.clearState();
				break;
			default:
				break;
		}

	}

	public final void onPressedChanged(UiCommand source, Point event, boolean pressed) {
		if (pressed) {
			this.activate();
		}

	}

	public FormItem(Rect bounds) {
		this(bounds, 1, 0);
	}

	/**
	 * Padding comes from style overlay -6, and flags4 = 5 sets bits 1 and 4. stateSource is the
	 * player controller in ObjectCache slot 6, which setSelected and onHidden read.
	 */
	public FormItem(Rect bounds, int value0, int value1) {
		super(bounds, value0, value1);
		this.setPadding(Widget2.getDefaultStyle().createOverlay(-6));
		this.flags4 = 5;
		this.stateSource = (MediaPlayerController) ObjectCache.get(6);
	}
}
