package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Push button with an image and a text for each state value (state in the low bits, 256 fixed,
 * 512 disabled). A press in repeat mode 1 acts at once; while held, with bit 1 of flags3 set, it
 * acts again after repeatDelay and then every repeatInterval.
 */
public class ArrowButton extends Widget implements ProgressListener {
	public TextLabel titleItem;
	public ItemView iconItem;
	public LabelList titleText;
	public ImageGrid iconHolder;
	private Font font;
	private byte displayMode = 1;
	private short minWidth;
	private short minHeight;
	private byte repeatMode;
	private long repeatDelay;
	private long repeatInterval;
	private ScheduledEvent repeatTimer;
	// Set once the current press has acted, so the release does not act again.
	private boolean repeated;
	// Colour tables that MainScreen (styleKey) and SelectionBar2 (items) read; null takes the
	// style's table.
	public IntTable styleKey;
	public IntTable items;

	public ArrowButton(Rect bounds, int maxStates) {
		super(bounds, maxStates, 0);
		this.titleText = new LabelList(maxStates);
		this.iconHolder = new ImageGrid(maxStates);
		// Held, the button repeats as fast as the right arrow key does.
		this.repeatInterval = Widget2.getDefaultStyle().getKeyRepeatInterval(-4);
	}

	public final void setTitle(String title) {
		this.setText(title, 0);
	}

	public final void setText(String title, int state) {
		this.titleText.setString(title, state);
		// An empty title creates no label, as in FormItem.
		if (StringUtil.isNotEmpty(title)) {
			this.ensureTitleItem();
			this.titleItem.setString(this.titleText.getString(this.stateFlags, true));
		}
		this.requestLayout();
		this.invalidate();
	}

	public final void setTitle(String title, int state) {
		this.setText(title, state);
	}

	public final void setTitleAt(String title, int state) {
		this.setText(title, state);
	}

	public final void setFont(Font font) {
		this.font = font;
		if (this.titleItem != null) {
			this.titleItem.setFont(font);
		}
		this.requestLayout();
		this.invalidate();
	}

	private TextLabel ensureTitleItem() {
		if (this.titleItem == null) {
			this.titleItem = new TextLabel(null);
			if (this.font != null) {
				this.titleItem.setFont(this.font);
			}
			this.titleItem.setColor(this.resolveDefault(0));
			this.titleItem.setTruncationMode(this.displayMode);
			this.addChild(this.titleItem);
		}
		return this.titleItem;
	}

	// The title's truncation mode while the button is not pressed.
	public final void setDisplayMode(int mode) {
		this.displayMode = (byte)mode;
		if (this.titleItem != null) {
			this.titleItem.setTruncationMode(mode);
		}
	}

	// State 9 (pressed) scrolls the title as a marquee; any other state restores the display mode.
	public void onStateChanged(int state) {
		if (this.titleItem != null) {
			this.titleItem.setTruncationMode(state == 9 ? 9 : this.displayMode);
			if (state == 9 && this.root != null) {
				this.root.requestFocusItem(this.titleItem);
			}
		}
	}

	public final void setIcon(ImageHolder image, int state) {
		this.iconHolder.setImage(image, state);
		// A null image stores the slot but neither creates nor clears the icon view.
		if (image != null) {
			if (this.iconItem == null) {
				this.iconItem = new ItemView(null);
				this.addChild(this.iconItem);
			}
			this.iconItem.setItem(this.iconHolder.getImage(this.stateFlags, true));
		}
		this.requestLayout();
		this.invalidate();
	}

	public final void setIcon(ImageHolder image) {
		this.setIcon(image, 0);
	}

	public final void setContent(ImageHolder image) {
		this.setIcon(image, 0);
	}

	public final void setImage(ImageHolder image, int state) {
		this.setIcon(image, state);
	}

	public final void setSlotImage(ImageHolder image, int state) {
		this.setIcon(image, state);
	}

	public final void setStateImage(ImageHolder image, int state) {
		this.setIcon(image, state);
	}

	public final void setCommandHandler(CommandHandler handler) {
		this.setActionTarget(handler);
	}

	public final void setMinimumSize(int width, int height) {
		this.minWidth = (short)width;
		this.minHeight = (short)height;
		this.requestLayout();
	}

	public final void setRepeatMode(int mode) {
		this.repeatMode = (byte)mode;
	}

	public final void setRepeatDelay(long delay) {
		this.repeatDelay = delay;
	}

	public final void setDelay(long delay) {
		this.repeatDelay = delay;
	}

	public final void setRepeatInterval(long interval) {
		this.repeatInterval = interval;
	}

	public final void setDuration(long interval) {
		this.repeatInterval = interval;
	}

	public void setChildAt(int state, int changed) {
		super.setChildAt(state, changed);
		// Each state value shows its own text, colour and image.
		if (this.titleItem != null) {
			this.titleItem.setString(this.titleText.getString(state, true));
			this.titleItem.setColor(this.resolveDefault(0));
		}
		if (this.iconItem != null) {
			this.iconItem.setItem(this.iconHolder.getImage(state, true));
		}
	}

	// The state a press moves to: the next one, after the last the first, so a check box flips.
	public int getStateOrDefault() {
		return (this.getState() + 1) % this.maxStates;
	}

	// A press first moves the button to its next state, then sends its action.
	public void activate() {
		if (this.isEnabled()) {
			this.setState(this.getStateOrDefault());
		}
		super.activate();
	}

	// A check box on a store page's form sends its state.
	public int getValue() {
		return this.getState();
	}

	public void onRootAttached() {
		super.onRootAttached();
		if (this.titleItem != null) {
			this.titleItem.setColor(this.resolveDefault(0));
		}
	}

	public void onLayout() {
		if (this.iconItem != null) {
			this.iconItem.setBounds(this.layoutIcon());
		}
		if (this.titleItem != null) {
			this.titleItem.setBounds(this.layoutTitle());
		}
	}

	private boolean hasTitle() {
		return this.titleItem != null && this.titleText.getRowHeight(this.titleItem.font) > 0;
	}

	private Rect layoutIcon() {
		// Beside a title the icon sits at the left margin; alone it follows mode (0 left, 1 centre,
		// 2 right) and is centred for any other mode.
		if (this.hasTitle()) {
			return this.layoutWith(this.iconHolder, true);
		}
		if (this.mode < 3) {
			return this.layoutAt(this.iconHolder, this.mode);
		}
		return this.layoutWith(this.iconHolder, false);
	}

	private Rect layoutTitle() {
		Rect bounds = new Rect();
		int titleHeight = this.titleText.getRowHeight(this.titleItem.font);
		bounds.height = titleHeight;
		bounds.y = this.boundsHeight > titleHeight ? (this.boundsHeight - titleHeight) / 2 : this.marginTop;
		// The title follows the icon with a 5 px gap.
		int iconWidth = this.iconHolder.getMinimumWidth();
		bounds.x = iconWidth > 0 ? this.marginLeft + iconWidth + 5 : this.marginLeft;
		bounds.width = Math.max(this.boundsWidth - bounds.x - this.marginRight, 0);
		return bounds;
	}

	public Size constrainSize(Size size) {
		Size result = new Size(0, 0);
		Font labelFont = this.titleItem == null ? null : this.titleItem.font;
		if (size.width == 0) {
			int iconWidth = this.iconHolder.getMinimumWidth();
			int titleWidth = labelFont == null ? 0 : this.titleText.getMaxWidth(labelFont);
			result.width = iconWidth + titleWidth;
			if (iconWidth > 0 && titleWidth > 0) {
				result.width += 5;
			}
			result.width = Math.max(result.width, this.minWidth);
			if (result.width > 0) {
				result.width += this.marginLeft;
				result.width += this.marginRight;
			}
		} else {
			result.width = size.width;
		}
		result.height = Math.max(this.iconHolder.getMinimumHeight(), labelFont == null ? 0 : this.titleText.getRowHeight(labelFont));
		result.height = Math.max(result.height, this.minHeight);
		if (result.height > 0) {
			result.height += this.marginTop;
			result.height += this.marginBottom;
		}
		if (size.height > 0 && result.height > size.height) {
			result.height = size.height;
		}
		return result;
	}

	// The press starts: repeat mode 1 acts at once, and a held button starts repeating.
	public void onLayout(Point point) {
		this.stopRepeat();
		this.repeated = false;
		if (this.repeatMode == 1) {
			this.repeated = true;
			this.activate();
		}
		if (this.isVisible()) {
			this.repeatTimer = new ScheduledEvent(this.repeatDelay, this.repeatInterval, this);
			BaseMidlet.getInstance().scheduleEvent(this.repeatTimer);
		}
	}

	public void onProgress(ScheduledEvent timer, long now) {
		if (timer == this.repeatTimer) {
			this.repeated = true;
			this.activate();
		}
	}

	public void onPress(UiCommand command, Point point, boolean inside) {
		if (inside && !this.repeated) {
			this.activate();
		}
	}

	public void onRelease(UiCommand command, Point point, boolean inside, boolean cancelled) {
		this.stopRepeat();
	}

	private void stopRepeat() {
		if (this.repeatTimer != null) {
			this.repeatTimer.invalidate();
			this.repeatTimer = null;
		}
	}
}
