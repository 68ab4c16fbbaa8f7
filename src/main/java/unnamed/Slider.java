/*
 * A value slider that lays itself out vertically when it is narrower than it is tall and
 * horizontally otherwise. A decrement button sits at the start or top, an increment button at the
 * end or bottom, and a track of start, fill and end images lies between them. The value is clamped
 * to minValue..maxValue and changes through the buttons' actions, arrow key commands, or dragging
 * and releasing on the track; each real change dispatches the slider's own action. onLayout sets
 * trackBounds and pixelsPerStep, which dragTo and getIconBounds use to map between a value and a
 * pixel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Slider extends Widget
{
	/**
	 * Number of distinct values and the divisor for pixelsPerStep; it is set once in the
	 * constructor from the default range.
	 */
	public int stepCount;
	/**
	 * Track images: trackStart and trackEnd are end caps, and trackFill is tiled between them.
	 */
	public ImageHolder trackFill;
	public ImageHolder trackEnd;
	public ImageHolder trackStart;
	/**
	 * Thumb images per state, drawn at the value's position.
	 */
	private ImageGrid iconSet;
	private static final Padding incPadding = new Padding(4, 10, 4, 10);
	private static final Padding decPadding = new Padding(4, 10, 4, 10);
	public int minValue;
	public int maxValue;
	/**
	 * Amount each button press or arrow key moves the value; measureContent also uses it as the
	 * number of fill tiles when sizing the track.
	 */
	public int step;
	public Rect trackBounds;
	/**
	 * Track length per value in sixteenths of a pixel.
	 */
	public int pixelsPerStep;
	private ArrowButton decButton;
	private ArrowButton incButton;
	public int value;
	
	public Slider(Rect bounds)
	{
		super(bounds);
		this.stepCount = 0;
		this.minValue = 0;
		this.maxValue = 100;
		this.value = 0;
		this.step = 10;
		setPadding(Widget2.getDefaultStyle().createOverlay(-9));
		setVisible(true);
		this.iconSet = new ImageGrid(1);
		this.trackBounds = new Rect();
		// The range 0..100 gives 101 values.
		this.stepCount = this.maxValue + 1 - this.minValue;
		ArrowButton button = new ArrowButton((Rect)null, 2);
		this.incButton = button;
		button.setActionTarget(this);
		// handleCommand matches this string by reference, so the identical literal must be used in
		// both places.
		button.setAction("com.altarel.mobile.ui.slider.inc");
		button.setPadding(incPadding);
		button.setRepeatMode(1);
		button.setVisible(true);
		button.setRepeatDelay(150L);
		button.setRepeatInterval(600L);
		button.setEventFlags(8, 8);
		addChild(button);
		button = new ArrowButton((Rect)null, 2);
		this.decButton = button;
		button.setActionTarget(this);
		button.setAction("com.altarel.mobile.ui.slider.dec");
		button.setPadding(decPadding);
		button.setRepeatMode(1);
		button.setVisible(true);
		button.setRepeatDelay(150L);
		button.setRepeatInterval(600L);
		button.setEventFlags(8, 8);
		addChild(button);
	}
	
	public final void onContentChanged(OverlayPainter painter)
	{
		this.incButton.setContent(painter);
		this.decButton.setContent(painter);
	}
	
	public final boolean isVertical()
	{
		// A square widget counts as horizontal.
		if (this.boundsWidth < this.boundsHeight) return true;
		return false;
	}
	
	public final int getValue()
	{
		return this.value;
	}
	
	/**
	 * Clamps to the range and, only when the stored value actually changes, dispatches the action
	 * and repaints. Example: 95 plus step 10 gives 105, clamped to 100; a further increment leaves
	 * 100 and dispatches nothing.
	 */
	public final void setValue(int newValue)
	{
		int i = Math.max(Math.min(newValue, this.maxValue), this.minValue);
		if (this.value == i) return;
		this.value = i;
		Widget.dispatchAction(getAction(), getActionTarget(), this);
		invalidate();
	}
	
	public final void setDecImage(ImageHolder image, int state)
	{
		this.decButton.setImage(image, state);
	}
	
	public final Rect getDecBounds()
	{
		if (!isVertical())
			return getStartButtonBounds(this.decButton);
		return getTopButtonBounds(this.decButton);
	}
	
	public final void setIncImage(ImageHolder image, int state)
	{
		this.incButton.setImage(image, state);
	}
	
	public final Rect getIncBounds()
	{ if (!isVertical())
		return getEndButtonBounds(this.incButton);
	return getBottomButtonBounds(this.incButton);
	}
	
	public final void onLayout()
	{
		this.decButton.setBounds(getDecBounds());
		this.incButton.setBounds(getIncBounds());
		this.trackBounds = getCenteredBounds(this.stateFlags);
		// fixed point with 4 fractional bits
		if (!isVertical()) {
		  // Example: track width 202 and 101 values give (202<<4)/101 = 32, which is two pixels
		  // per value.
		  this.pixelsPerStep = ((this.trackBounds.width << 4) / this.stepCount);
		  return;
		}
		this.pixelsPerStep = ((this.trackBounds.height << 4) / this.stepCount);
	}
	
	public final boolean handleCommand(String action, MenuItem2 item)
	{
		// The == tests compare references against the literals given to setAction.
		if (action == "com.altarel.mobile.ui.slider.dec") {setValue(this.value - this.step);
		return true;
		}
		if (action == "com.altarel.mobile.ui.slider.inc") {
		setValue(this.value + this.step);
		return true;
		}
		return super.handleCommand(action, item);
	}
	
	/**
	 * Horizontal sliders react to counts -4 and -3, vertical ones to -2 and -1. The matching
	 * button is shown held (state 1, fixed) until onEnd releases it, and the value moves one step.
	 * Other counts go to the superclass.
	 */
	public final void onBegin(UiCommand command)
	{
		if (!isVertical()) { switch (command.count) { case -4:
		  this.incButton.setState(1);
		  this.incButton.setFixed(true);
		  setValue(this.value + this.step);
		  break;
		case -3:
		  this.decButton.setState(1);
		  this.decButton.setFixed(true);
		  setValue(this.value - this.step);
		  break;
		default:
		  super.onBegin(command);
		  break;
		 }return; }
		switch (command.count) {
		case -2:
		  this.incButton.setState(1);
		  this.incButton.setFixed(true);
		  setValue(this.value + this.step);
		  break;
		case -1:
		  this.decButton.setState(1);
		  this.decButton.setFixed(true);
		  setValue(this.value - this.step);
		  break;
		default:
		  super.onBegin(command);
		}
	}
	
	/**
	 * Releases the button held by the matching onBegin count without changing the value.
	 */
	public final void onEnd(UiCommand command)
	{
		if (!isVertical()) { switch (command.count) {
		case -4:
		  this.incButton.setState(0);
		  this.incButton.setFixed(false);
		  break;
		case -3:
		  this.decButton.setState(0);
		  this.decButton.setFixed(false);
		  break;
		default:
		  super.onEnd(command);
		  break;
		 }return; }
		switch (command.count) {
		case -2:
		  this.incButton.setState(0);
		  this.incButton.setFixed(false);
		  break;
		case -1:
		  this.decButton.setState(0);
		  this.decButton.setFixed(false);
		  break;
		default:
		  super.onEnd(command);
		  break;
		}
	}
	
	/**
	 * Ignores points outside the track. The caller's point is shifted in place to track
	 * coordinates and converted to a value: x 50 with pixelsPerStep 32 gives (50<<4)/32 = 25, plus
	 * minValue; setValue then clamps it.
	 */
	private void dragTo(Point point)
	{
		if (!this.trackBounds.contains(point)) {
			return;
		}
		point.x -= this.trackBounds.x;
		point.y -= this.trackBounds.y;
		int j;
		if (!isVertical()) {
			j = (point.x << 4) / this.pixelsPerStep;
		} else {
			j = (point.y << 4) / this.pixelsPerStep;
		}
		j += this.minValue;
		if (j == this.value) return;
		setValue(j);
	}
	
	public final void onDrag(UiCommand command, Point point, boolean flag)
	{
		if (isVisible()) {
		  dragTo(point);
		}
	}
	
	public final void onRelease(UiCommand command, Point point, boolean flag, boolean otherFlag)
	{
		dragTo(point);
	}
	
	/**
	 * Horizontal decrement area: the button's natural width at the left margin, across the full
	 * inner height.
	 */
	private Rect getStartButtonBounds(ArrowButton button)
	{
		Size size = button.constrainSize(new Size());
		Rect bounds;
		(bounds = new Rect()).x = this.marginLeft;
		bounds.y = this.marginTop;
		bounds.width = size.width;
		bounds.height = getInnerHeight();
		return bounds;
	}
	
	/**
	 * Horizontal increment area, flush against the right margin.
	 */
	private Rect getEndButtonBounds(ArrowButton button)
	{
		Size size = button.constrainSize(new Size());
		Rect bounds;
		(bounds = new Rect()).x = getContentBounds().getRight();
		bounds.x -= size.width;
		bounds.x -= this.marginRight;
		bounds.y = this.marginTop;
		bounds.width = size.width;
		bounds.height = getInnerHeight();
		return bounds;
	}
	
	/**
	 * Vertical decrement area: across the inner width at the top margin, with the button's natural
	 * height.
	 */
	private Rect getTopButtonBounds(ArrowButton button)
	{
		Size size = button.constrainSize(new Size());
		Rect bounds;
		(bounds = new Rect()).x = this.marginLeft;
		bounds.y = this.marginTop;
		bounds.width = getInnerWidth();
		bounds.height = size.height;
		return bounds;
	}
	
	/**
	 * Vertical increment area, ending at the bottom margin.
	 */
	private Rect getBottomButtonBounds(ArrowButton button)
	{
		Size size = button.constrainSize(new Size());
		Rect bounds;
		(bounds = new Rect()).x = this.marginLeft;
		bounds.y = getContentBounds().getBottom() - size.height;
		bounds.y -= this.marginBottom;
		bounds.width = getInnerWidth();
		bounds.height = size.height;
		return bounds;
	}
	
	/**
	 * When change bit 2 is reported, both buttons are enabled exactly when flag 0x200 is clear.
	 */
	public final void setChildAt(int flags, int changed)
	{
		super.setChildAt(flags, changed);
		if ((changed & 2) == 0) return;
		boolean enabled = (flags & 0x200) == 0;
		this.decButton.setEnabled(enabled);
		this.incButton.setEnabled(enabled);
	}
	
	/**
	 * A zero constraint dimension is measured: along the axis the two buttons' extents are added,
	 * and across it the larger is taken. Nonzero constraints are used as given. measureContent
	 * then adds the track to the measured dimensions.
	 */
	public final Size constrainSize(Size constraints)
	{
		Size size = new Size();
		Size incSize = new Size();
		Size decSize = this.decButton.constrainSize(incSize);
		incSize = this.incButton.constrainSize(incSize);
		if (constraints.width == 0) {if (!isVertical())
		  size.width = (decSize.width + incSize.width);
		else
		  size.width = Math.max(decSize.width, incSize.width);
		} else size.width = constraints.width;
		if (constraints.height == 0) {if (isVertical())
		  size.height = (decSize.height + incSize.height);
		else
		  size.height = Math.max(decSize.height, incSize.height);
		} else size.height = constraints.height;
		measureContent(constraints, size);
		return size;
	}
	
	/**
	 * Centres the content size for the state within the widget's bounds, rounding toward the top
	 * left; onLayout uses the result as the track.
	 */
	public final Rect getCenteredBounds(int state) {
		Size size = getContentSize(state);
		return new Rect((this.boundsWidth - size.width) / 2, (this.boundsHeight - size.height) / 2, size.width, size.height);
	}
	
	/**
	 * Inner area minus both button extents along the slider's axis; the cross dimension is left
	 * whole.
	 */
	public final Size getInnerSize()
	{
		Size size = new Size(getInnerWidth(), getInnerHeight());
		Rect decBounds = getDecBounds();
		Rect incBounds = getIncBounds();
		if (!isVertical()) {
		  size.width -= decBounds.width;
		  size.width -= incBounds.width;
		} else {
		  size.height -= decBounds.height;
		  size.height -= incBounds.height;
		}
		return size;
	}
	
	/**
	 * Example: a track 100 wide with 6-pixel caps tiles 88 pixels of fill starting at x+6 and
	 * draws the end cap at x+94.
	 */
	public void paintHorizontal(Graphics g, int x, int y)
	{
		this.trackStart.drawAt(g, x, y);
		int width = x + this.trackStart.getWidth();
		int i = this.trackBounds.width - this.trackStart.getWidth() - this.trackEnd.getWidth();
		ImageUtil.drawTiled(g, this.trackFill, 0, 0, width, y, i, this.trackBounds.height, true);
		this.trackEnd.drawAt(g, width + i, y);
	}
	
	/**
	 * Same cap, fill and cap sequence, running down the track's height.
	 */
	public void paintVertical(Graphics g, int x, int y)
	{
		this.trackStart.drawAt(g, x, y);
		int j = y + this.trackStart.getHeight();
		int i = this.trackBounds.height - this.trackStart.getHeight() - this.trackEnd.getHeight();
		ImageUtil.drawTiled(g, this.trackFill, 0, 0, x, j, this.trackBounds.width, i, false);
		this.trackEnd.drawAt(g, x, j + i);
	}
	
	/**
	 * Draws nothing when no icon is set for the state.
	 */
	public void paintIcon(Graphics g, Rect bounds, int state)
	{
		ImageHolder icon;
		if ((icon = this.iconSet.getImage(state, true)) == null) {
			return;
		}
		icon.drawAt(g, bounds.x, bounds.y);
	}
	
	/**
	 * The track is painted first so the thumb icon lies over it.
	 */
	public final void onPaint(Graphics g, Rect clip, WidgetFactory factory)
	{
		short state = this.stateFlags;
		if (!isVertical()) {
		  paintHorizontal(g, this.trackBounds.x, this.trackBounds.y);
		} else {
		  paintVertical(g, this.trackBounds.x, this.trackBounds.y);
		}
		paintIcon(g, getIconBounds(state), state);
	}
	
	/**
	 * Centres the thumb on the value's point along the track: value 25, minValue 0 and
	 * pixelsPerStep 32 give (32*25)>>4 = 50, so the icon's centre sits 50 pixels into the track.
	 * Across the axis it is centred in the inner area.
	 */
	public final Rect getIconBounds(int state)
	{
		Rect bounds;
		(bounds = new Rect()).width = this.iconSet.getItemWidth(state);
		bounds.height = this.iconSet.getItemHeight(state);
		if (!isVertical()) { bounds.x = (this.trackBounds.x + (this.pixelsPerStep * (this.value - this.minValue) >> 4));
		bounds.x -= this.iconSet.getItemWidth(state) / 2;
		bounds.y = (this.marginTop + ((getInnerHeight() - bounds.height) / 2));
		} else {
		bounds.x = (this.marginLeft + ((getInnerWidth() - bounds.width) / 2));
		bounds.y = (this.trackBounds.y + (this.pixelsPerStep * (this.value - this.minValue) >> 4));
		bounds.y -= this.iconSet.getItemHeight(state) / 2; }
		return bounds;
	}
	
	public final void setIconImage(ImageHolder image, int state)
	{
		this.iconSet.setImage(image, state);
	}
	
	/**
	 * Along the axis, the thumb's extent is subtracted from the inner size. Across it, the largest
	 * track image sets the size, and the inner size stays if there are no track images.
	 */
	public final Size getContentSize(int state)
	{
		Size size = getInnerSize();
		if (!isVertical()) { 
			if (this.iconSet != null) {
			size.width -= this.iconSet.getItemWidth(state); }
		if (this.trackStart != null) {
			size.height = this.trackStart.getHeight(); }
		if (this.trackFill != null) {
			size.height = Math
			.max(size.height, this.trackFill.getHeight()); }
		if (this.trackEnd != null) {
			size.height = Math.max(size.height, this.trackEnd.getHeight()); }
			return size; }
		if (this.iconSet != null) {
			size.height -= this.iconSet.getItemHeight(state); }
		if (this.trackStart != null) {
			size.width = this.trackStart.getWidth(); }
		if (this.trackFill != null) {
			size.width = Math
			.max(size.width, this.trackFill.getWidth()); }
		if (this.trackEnd != null) {
			size.width = Math.max(size.width, this.trackEnd.getWidth());
		}
		return size;
	}
	
	/**
	 * Adds the track's natural size to dimensions left unconstrained. Along the axis it reserves
	 * step fill tiles plus both caps, but only when all three images exist: step 10, 4-pixel fill
	 * and 3-pixel caps add 46. Across the axis it takes the largest of the track images, the
	 * icon's minimum and the button size already present. Margins are added only to a nonzero
	 * result.
	 */
	public void measureContent(Size constraints, Size size)
	{
		if (constraints.width == 0) {
		  if (!isVertical()) {
		    if ((this.trackStart != null) && (this.trackFill != null) && (this.trackEnd != null))
		      size.width += this.step * this.trackFill.getWidth() + this.trackStart.getWidth() + this.trackEnd.getWidth();
		  } else {
		    if (this.trackStart != null) {
		      size.width = Math.max(size.width, this.trackStart.getWidth());
		    }
		    if (this.trackFill != null) {
		      size.width = Math.max(size.width, this.trackFill.getWidth());
		    }
		    if (this.trackEnd != null) {
		      size.width = Math.max(size.width, this.trackEnd.getWidth());
		    }
		    if (this.iconSet != null) {
		      size.width = Math.max(size.width, this.iconSet.getMinimumWidth());
		    }
		  }
		  if (size.width > 0) {
		    size.width += this.marginLeft;
		    size.width += this.marginRight;
		  }
		}
		if (constraints.height == 0) {
		  if (!isVertical()) {
		    if (this.trackStart != null) {
		      size.height = Math.max(size.height, this.trackStart.getHeight());
		    }
		    if (this.trackFill != null) {
		      size.height = Math.max(size.height, this.trackFill.getHeight());
		    }
		    if (this.trackEnd != null) {
		      size.height = Math.max(size.height, this.trackEnd.getHeight());
		    }
		    if (this.iconSet != null) {
		      size.height = Math.max(size.height, this.iconSet.getMinimumHeight());
		    }
		  }
		  else if ((this.trackStart != null) && (this.trackFill != null) && (this.trackEnd != null))
		    size.height += this.step * this.trackFill.getHeight() + this.trackStart.getHeight() + this.trackEnd.getHeight();
		  if (size.height > 0) {
		    size.height += this.marginTop;
		    size.height += this.marginBottom;
		  }
		}
	}
}
