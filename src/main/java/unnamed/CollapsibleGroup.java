/*
 * Stacks up to four child widgets, each marked collapsed or not, and switches between two modes.
 * While expanded is true, collapsed items are hidden. While it is false, every item is shown, the
 * overlay and background painter are on, and a timer of timeout length is scheduled unless a
 * collapsed item is selected. Key commands, child notifications and the timer all go through
 * setSelected and setExpandedState, which keep the selected child pressed, fixed and focused on
 * the root. When the timer fires, the group returns to expanded mode and selection moves off any
 * collapsed item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CollapsibleGroup extends Widget2 implements ProgressListener 
{
	/**
	 * Items in insertion order, parallel to collapsed; both arrays hold four entries and never
	 * grow, so at most four items can be added.
	 */
	private Widget[] children2;
	private boolean[] collapsed;
	private short childCount2;
	/**
	 * True hides collapsed items; false shows all of them and may start the timer.
	 */
	public boolean expanded;
	public Widget selected;
	/**
	 * Pending timer or null; startTimer and stopTimer keep at most one scheduled at a time.
	 */
	private ScheduledEvent timer;
	/**
	 * Delay given to each new ScheduledEvent; it is read when a timer starts, so changing it does
	 * not affect one already pending.
	 */
	public long timeout;
	private int gap;
	/**
	 * Content painter handed to every item as it is added.
	 */
	private OverlayPainter style;

  public CollapsibleGroup()
  {
    super(null);
    setInputIgnored(true);
    this.children2 = new Widget[4];
    this.collapsed = new boolean[4];
    this.expanded = true;
    this.style = Widget2.getDefaultStyle().getBackground(-1);
    setPainter(Widget2.getDefaultStyle().getBackground(-6));
    setPadding(Widget2.getDefaultStyle().createOverlay(-21));
  }

  /**
   * Sets the mode, and touches the selection only when the result is expanded: focus true moves it
   * from a collapsed item to the nearest visible focusable one, focus false clears it.
   */
  public final void setExpandedAndFocus(boolean expanded, boolean focus)
  {
    setExpandedState(expanded);
    if (!expanded) return;
    if (focus) {
      selectNextItem();
      return;
    }
    setSelected(null);
  }

  /**
   * Does nothing when the mode is unchanged. Entering show-all mode starts the timer unless a
   * collapsed item is selected, so the group stays open while such an item is chosen; entering
   * expanded mode cancels the timer. Layout is requested because onLayout hides or shows collapsed
   * items by this flag.
   */
  private void setExpandedState(boolean expanded)
  {
    if (expanded == this.expanded) return;
    this.expanded = expanded;
    if (!expanded) {
      setOverlay(true);
      if ((this.selected == null) || (!isItemCollapsed(this.selected)))
        startTimer();
    }
    else {
    	setOverlay(false);
    	stopTimer();
    }
    setHasPainter(!expanded);
    requestLayout();
    invalidate();
  }

  /**
   * Appends an item with its collapsed flag; a fifth call runs past the four-entry arrays.
   */
  public final void addItem(Widget item, boolean collapsed)
  {
    this.children2[this.childCount2] = item;
	this.collapsed[this.childCount2] = collapsed;
    this.childCount2 = ((short)(this.childCount2 + 1));
    addChild(item);
    item.setContent(this.style);
    item.setEventFlags(8, 8);
    requestLayout();
    invalidate();
  }

  /**
   * If the root's active screen is a widget inside this group, focus moves to the group first so
   * it does not stay on a removed child.
   */
  public final void removeAll()
  {
    if (this.childCount2 == 0) return;
    this.selected = null;
    DelegatingListener listener;
    if (this.root != null) {
    	listener = this.root.activeScreen;
    	if ((listener instanceof Widget2)) {
    		Widget2 widget = (Widget2)listener;
    		if (widget.hasAncestor(this))
    			this.root.switchActiveScreen(this);
    	}
    }

    for (int i = 0; i < this.childCount2; i++) {
      removeChild(this.children2[i]);
      this.children2[i] = null;
      this.collapsed[i] = false;
    }

    this.childCount2 = 0;
    requestLayout();
    invalidate();
  }

  /**
   * Returns true as soon as any item has its collapsed flag cleared; false for an empty group or
   * one whose items are all collapsed.
   */
  public final boolean hasCollapsedItem()
  {
    for (int i = 0; i < this.childCount2; i++) {
      if (!this.collapsed[i]) return true;
    }
    return false;
  }

  /**
   * Scans from the last item backwards and returns the first focusable one visible in the current
   * mode: any item when expanded is false, only non-collapsed ones when true; null if none.
   */
  public final Widget findFocusableItem()
  {
    for (int i = this.childCount2 - 1; i >= 0; i--) {
      Widget child;
      if (((!this.expanded) || (!this.collapsed[i])) && ((child = this.children2[i]).isFocusable())) {
        return child;
      }
    }
    return null;
  }

  /**
   * Ignores a non-focusable widget. Otherwise it releases the previous selection and moves root
   * focus to the new one, falling back to the group if the root refuses; on null it pulls focus
   * back to the group if focus was inside it. The timer is stopped first and restarted only in
   * show-all mode with no collapsed item selected, so each selection change starts a fresh timer.
   */
  public final void setSelected(Widget selected)
  {
    if ((selected != null) && (!selected.isFocusable())) return;
    stopTimer();
    if ((this.selected != null) && (this.selected != selected)) {
      this.selected.setPressed(false);
      this.selected.setFixed(false);
    }
    this.selected = selected;
    if (this.root != null)
      if (selected != null) {
        if (!this.root.switchActiveScreen(selected)) {
          this.root.switchActiveScreen(this);
        }
      }
      else {
        Widget2 focused;
        if (((focused = (Widget2)this.root.activeScreen) != null) && (focused.hasAncestor(this)))
        {
          this.root.switchActiveScreen(this);
        }
      }
    if (selected != null) {
      selected.setFixed(true);
      selected.setPressed(true);
    }
    if ((!this.expanded) && ((this.selected == null) || (!isItemCollapsed(this.selected))))
      startTimer();
  }

  /**
   * Flags 4 and 5 are passed up and start the timer in show-all mode if none is pending; flag 3 is
   * passed up, stops the timer and makes the child the pressed selection.
   */
  public final void onChildChanged(Widget2 child, int flags)
  {
	  switch (flags)
	  {
	    case 5: 
	    case 4:
	      if (this.parent != null)
	        this.parent.onChildChanged(this, flags);
	      if (!this.expanded)
	        startTimer();
	      break;
	    case 3:
		  if (this.parent != null)
			  this.parent.onChildChanged(this, flags);
	      stopTimer();
		  if (child != this.selected) {
		    if (this.selected != null) {
		      this.selected.setFixed(false);
		      this.selected.setPressed(false);
		    }
		    this.selected = ((Widget)child);
		    this.selected.setPressed(true);
		  }
		  break;
	    default:
	  }
  }

  /**
   * Acts only when the selection is a collapsed item: it looks forward, then backward, for the
   * nearest non-collapsed focusable item, or clears the selection if none exists. Example: flags
   * false, true, true, false with item 1 selected picks item 3.
   */
  private void selectNextItem()
  {
    int index;
    if (((index = indexOf(this.selected)) == -1) || (!this.collapsed[index])) return;
    Widget selected = null;
    for (int i = index + 1; i < this.childCount2; i++) {
      if ((!this.collapsed[i]) && (this.children2[i].isFocusable())) {
        selected = this.children2[i];
        break;
      }
    }
    if (selected == null)
    	for (int i = index - 1; i >= 0; i--) {
    		if ((!this.collapsed[i]) && (this.children2[i].isFocusable())) {
    			selected = this.children2[i];
    			break;
    		}
    	}
    setSelected(selected);
  }

  private int indexOf(Widget child)
  {
	  for (int i = 0; i < this.childCount2; i++) {
	      if (this.children2[i] == child) return i;
	    }
	    return -1;
  }

  private boolean isItemCollapsed(Widget child)
  {
    int i;
    if ((i = indexOf(child)) >= 0) return this.collapsed[i];
    return false;
  }

  public final boolean canTakeFocus()
  {
    return true;
  }

  /**
   * Hands root focus to the selected child, if any.
   */
  public final boolean isActive()
  {
    if ((this.root != null) && (this.selected != null))
      this.root.switchActiveScreen(this.selected);
    return true;
  }

  /**
   * With a selection, command counts -2 and -1 move it down and up; anything else goes to the
   * superclass.
   */
  public final void onBegin(UiCommand uiCommand)
  {
	  if (this.selected == null) {
	      super.onBegin(uiCommand);
	      return;
	    }
	  switch (uiCommand.count)
	  {
	    case -2:
	      moveDown(uiCommand);
	      break;
	    case -1:
	      moveUp(uiCommand);
	      break;
	    default:
	      super.onBegin(uiCommand);
	  }
  }

  /**
   * At the first item the group returns to expanded mode and passes the command to its parent.
   * Otherwise, if the previous item is collapsed and hidden, the group first switches to show-all
   * mode so it becomes visible. The timer that switch starts is then stopped by setSelected,
   * because the new selection is collapsed.
   */
  private void moveUp(UiCommand uiCommand)
  {
    int index;
    if ((index = indexOf(this.selected)) == 0) {
      setExpandedState(true);
      this.parent.onBegin(uiCommand);
    }
    else {
      if ((this.expanded) && (this.collapsed[(index - 1)])) {
        setExpandedState(false);
      }
      setSelected(this.children2[(index - 1)]);
    }
  }

  /**
   * At the last item the group returns to expanded mode and passes the command to its parent.
   * Otherwise, stepping onto a non-collapsed item while all items are shown switches back to
   * expanded mode, hiding collapsed items again.
   */
  private void moveDown(UiCommand uiCommand)
  {
    int index;
    if ((index = indexOf(this.selected)) == this.childCount2 - 1) {
      setExpandedState(true);
      this.parent.onBegin(uiCommand);
    }
    else {
      if ((!this.expanded) && (!this.collapsed[(index + 1)])) {
        setExpandedState(true);
      }
      setSelected(this.children2[(index + 1)]);
    }
  }

  /**
   * On timer expiry the group leaves show-all mode and moves the selection to a visible item.
   */
  public final void onProgress(ScheduledEvent event, long timeStamp)
  {
    setExpandedAndFocus(true, true);
  }

  /**
   * Schedules only when no timer is pending, so repeated calls do not push the expiry back.
   */
  private void startTimer()
  {
    if (this.timer == null) {
      this.timer = new ScheduledEvent(this.timeout, this);
      BaseMidlet.getInstance().scheduleEvent(this.timer);
    }
  }

  private void stopTimer()
  {
    if (this.timer != null) {
      this.timer.invalidate();
      this.timer = null;
    }
  }

  /**
   * Sums item heights between the margins, raising each non-propagating item to at least the key
   * padding and adding gap after every item but the last; with collapse true, collapsed items are
   * skipped. Example: heights 10, 30 and 20, key padding 24, gap 2 and margins of 4 give
   * 4+24+2+30+2+24+4 = 90.
   */
  public final Size measureContent(Size constraints, boolean collapse)
  {
    int totalHeight = this.marginTop;
    int keyPadding = Widget2.getDefaultStyle().getKeyPadding(-8);
    Size size;
    for (int i = 0; i < this.childCount2; i++) {
      Widget2 child = this.children2[i];
      if ((!collapse) || (!this.collapsed[i])) { 
        if (!child.propagatesLayout())
          totalHeight += Math.max((size = child.constrainSize(constraints)).height, keyPadding);
        else
          totalHeight += (size = child.constrainSize(constraints)).height; 
        if (i < this.childCount2 - 1)
          totalHeight += this.gap; 
      }
    }
    totalHeight += this.marginBottom;
    size = new Size(constraints.width, totalHeight);
    return size;
  }

  /**
   * Each item's bottom edge sits at the running y, which starts at boundsHeight minus
   * marginBottom. Hidden collapsed items and zero-sized items take neither space nor gap. A
   * narrower item is centred: inner width 100 and item width 60 give x = 20.
   */
  public final void onLayout()
  {
    int width = getInnerWidth();
    Size size = new Size(width, 0);
    Rect bounds = new Rect();
    int y = this.boundsHeight - this.marginBottom;
    int keyPadding = Widget2.getDefaultStyle().getKeyPadding(-8);
    Size childSize = null;
    // laid out bottom-up from the last item
    for (int i = this.childCount2 - 1; i >= 0; i--) {
      Widget child = this.children2[i];
      if ((this.expanded) && (this.collapsed[i])) { child.setHidden(true);
        continue; }
      child.setHidden(false);
      childSize = child.constrainSize(size);
      if ((childSize.width == 0) || (childSize.height == 0))
        continue;
      int itemHeight;
      if (child.propagatesLayout())
        itemHeight = childSize.height;
      else
        itemHeight = Math.max(childSize.height, keyPadding);
      bounds.y = (y - itemHeight);
      bounds.x = this.marginLeft;
      bounds.width = childSize.width;
      bounds.height = itemHeight;
      if (bounds.width < width)
        bounds.x = ((size.width - bounds.width) / 2);
      child.setBounds(bounds);
      y -= bounds.height;
      if (i > 0)
        y -= this.gap;
    }
  }

  /**
   * Draws a horizontal rule at the top edge of every item, hidden ones included, within the clip
   * and the side margins; nothing is drawn when the factory colour is not opaque.
   */
  public final void paintOverlay(Graphics g, Rect clip, WidgetFactory factory)
  {
    int color;
    if (!ColorUtil.isOpaque(color = factory.getColor(-34))) return;
    g.setColor(color);
    Rect content = getContentBounds();
    int left = Math.max(clip.x, this.marginLeft);
    int right = Math.min(clip.getRight(), content.getRight() - this.marginRight);
    for (int k = 0; k < this.childCount2; k++) {
      int j = this.children2[k].boundsY;
      g.drawLine(left, j, right, j);
    }
  }
}
