/*
 * Horizontal row of image items that acts as a selector. Each item takes its image from one of
 * three ImageGrid pools: the first item from the start pool, items 1 up to the selected value from
 * the end pool, and the rest from the middle pool, with flags chosen in refreshItems. Pointer
 * input runs from onLayout(Point) through onDrag to onRelease: a pending index follows the pointer
 * and is committed on release, and getValue reports the pending index whenever one exists. -99
 * marks both no pending index and no notification baseline; fireSelectionChanged dispatches the
 * action only after setSelectedIndex has set that baseline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectionBar extends Widget {
	
	/**
	 * Index under the pointer during a press, or -99 when there is none.
	 */
	private int pendingIndex;
	
	/**
	 * Last index reported through the action, or -99 until setSelectedIndex first runs; while it
	 * is -99 no change is reported.
	 */
	private int lastNotifiedIndex;
	
	/**
	 * -1 results from hitting the first item and draws that item with flag 1; 0 draws every item
	 * with flag 0.
	 */
	private int selectedIndex;
	
	private ImageGrid[] itemPools;
	
	private ImageHolder[] items;
	/**
	 * Space after each item, recomputed by layoutItems; the last entry is always 0.
	 */
	private int[] gaps;
	
	private Rect contentBounds;
	
	public SelectionBar(Rect bounds) {
		super(bounds);
		
		pendingIndex = -99;
		lastNotifiedIndex = -99;
		
		selectedIndex = 0;
		
	    WidgetFactory factory = Widget2.getDefaultStyle();
	    setPadding(factory.createOverlay(-8));
	    
		gaps = new int[0];
		items = new ImageHolder[0];
		
		itemPools = new ImageGrid[3];
		
		for (int i=0; i<itemPools.length; ++i) {
			itemPools[i] = new ImageGrid(2);
		}
		
		setItemCount(6);
	}	
	
	public final void setStartItem(ImageHolder item, int columns) {
		itemPools[0].setImage(item, columns);
        requestLayout();
        refreshItems();
	}

	public final void setMiddleItem(ImageHolder item, int columns) {
        itemPools[1].setImage(item, columns);
        requestLayout();
        refreshItems();
	}

	public final void setEndItem(ImageHolder item, int columns) {
	    itemPools[2].setImage(item, columns);
	    requestLayout();
        refreshItems();
	}

    /**
     * gaps[0] and gaps[count-1] are written, so count must be at least 1; these default gaps only
     * hold until layoutItems spreads the spare width.
     */
    public final void setItemCount(int count) {
		if (items.length != count) {
			items = new ImageHolder[count];
			
			gaps = new int[count];
			
			// def: 5, 10, 0
			
			gaps[0] = 5;
			for (int i=1; i<count-1; ++i) {
				gaps[i] = 10;
			}
			gaps[count-1] = 0;
			
	        requestLayout();
	        refreshItems();
		}
	}
	
	private Rect layoutItems() {
	    Rect contentBounds = new Rect();
	    
	    int containerW = boundsWidth;
        int containerH = boundsHeight;
        
        int requestW = 0;
        int requestH = 0;
        
        int count = items.length;
        
        for (int i=0; i<count; ++i) {
        	ImageHolder item = items[i];
        	int w = item.getWidth();
        	int h = item.getHeight();
			
        	requestW += w;
        	requestH = Math.max(requestH, h);
        }
        
        int cw = getInnerWidth();
        // Spare inner width is split evenly between items and never goes below 0; e.g. six items
        // 20 wide in 200 px give (200 - 120) / 5 = 16, so the row fills exactly 200.
        int s = count > 1 ? Math.max(0, (cw - requestW) / (count-1)) : 0;
        
        for (int i=0; i<count; ++i) {
			gaps[i] = i < count-1 ? s : 0;
        }
        
        requestW += s * (count-1);
        
	    contentBounds.width = requestW;
	    contentBounds.height = requestH;
	    
	    // The row is centred when it is narrower than the widget, otherwise it starts at the left
	    // and top margins.
	    if (containerW > requestW) {
	        contentBounds.x = (containerW - contentBounds.width) / 2;
	    } 
	    else {
	        contentBounds.x = marginLeft;
	    }

	    if (containerH > requestH) {
	        contentBounds.y = (containerH - contentBounds.height) / 2;
	    } 
	    else {
	        contentBounds.y = marginTop;
	    }
	    
	    return contentBounds;
	}
	
	public final int getValue() {
	    // While a press is in progress the pointer's index wins, so the items redraw as the
	    // pointer moves.
	    return pendingIndex == -99 ? selectedIndex : pendingIndex; 
	}

	public final void setSelectedIndex(int index) {
		// Only the upper end is clamped; -1 passes through.
		int x = Math.min(index, items.length-1);
		
		// The first call sets the notification baseline without firing.
		if (lastNotifiedIndex == -99) {
			lastNotifiedIndex = x;
		}
		
		if (x != selectedIndex) {
			selectedIndex = x;
			
			refreshItems();
		}
	}
	
	private void refreshItems() {
	    int stateFlags = this.stateFlags;
	    
	    int selected = getValue();

	    for (int i=0; i<items.length; ++i) {
	      int pool = 1;
	      int flags = 0;
	      
	      // E.g. selected 3 of six items: item 0 from the start pool with flag 0, items 1 to 3
	      // from the end pool with flag 1, items 4 and 5 from the middle pool. The widget's own
	      // stateFlags are ORed into each lookup.
	      if (i == 0) {
	        pool = 0;
	        flags = selected == -1 ? 1 : 0;
	      }
	      else if (i <= selected) {
	        pool = 2;
	        flags = 1;
	      }
	      else {
	        pool = 1;
	        flags = 0;
	      }
	      
	      ImageHolder item = itemPools[pool].getImage(stateFlags | flags, true);
	      items[i] = item;
	    }
	    
	    invalidate();
	}

	public final Size constrainSize(Size constraint) {
		Size result = new Size();
        // A zero constraint dimension means size to the row plus margins, and an empty row stays
        // at 0 without margins; a nonzero one is returned as is.
        Rect contentBounds = layoutItems();
	
		// request width
        if (constraint.width == 0) {
        	result.width = contentBounds.width;
        	
        	if (result.width > 0) {
	        	result.width += marginLeft;
	        	result.width += marginRight;
        	}
        }
        else {
        	result.width = constraint.width;
        }
		
		// request height
        if (constraint.height == 0) {
        	result.height = contentBounds.height;
        	
        	if (result.height > 0) {
	        	result.height += marginTop;
	        	result.height += marginBottom;
        	}
		
        	if (constraint.height > 0 && result.height > constraint.height) {
        		result.height = constraint.height;
        	}
        }
        else {
        	result.height = constraint.height;
        }

		return result;
	}

	public final void onLayout() {
		contentBounds = layoutItems();
	}
	
	public final void onLayout(Point location) {
	    // A press starts a pending index as a non-dragging hit, so pressing the selected item
	    // proposes 0.
	    pendingIndex = indexAt(location, false);
	    refreshItems();
	}
	
	public final void onDrag(UiCommand command, Point location, boolean isOutside) {
	    if (isVisible()) {
		    int index = indexAt(location, true);
		    if (index != pendingIndex) {
		    	pendingIndex = index;
		    	refreshItems();
		    }	        
	    }
	}
	
	public final void onRelease(UiCommand command, Point location, boolean isOutside, boolean isFlick) {
	    if (!isVisible()) {
	        // When the bar is not visible, the release sets the selection directly without a
	        // pending phase.
	        selectedIndex = indexAt(location, false);
	    }
	    else if (pendingIndex != -99) {
	        selectedIndex = pendingIndex;
	        pendingIndex = -99;
	    }
	    
	    refreshItems();
	    invalidate();
	}
	
	private int indexAt(Point location, boolean dragging) {
        int lastSel = selectedIndex;
        int wx = location.x - contentBounds.x;
        int idx = items.length - 1;

        for (int j = 0; j < items.length; ++j) {
            // Walks item widths plus gaps from the row's left edge; the first item whose right end
            // plus gap reaches x is hit, and any point past the row hits the last item. E.g. items
            // 20 wide, gaps 16 and x 50 past the row start: 50 - 36 = 14, then 14 - 36 = -22, so
            // item 1.
            if ((wx = wx - items[j].getWidth() - gaps[j]) <= 0) {
                idx = j;
                break;
            }
        }

        // With no items idx stays -1 and the current selection is returned unchanged.
        if (idx >= 0 && idx < items.length) {
            // The first item maps to -1, not 0.
            byte tc = idx == 0 ? -1 : (byte) idx;

            lastSel = tc;

            // hitting the selected item again resets to 0, except while dragging
            if (selectedIndex == tc && !dragging) {
                lastSel = 0;
            }
        }

        return lastSel;
	}

	public final void onBegin(UiCommand command) {
	    switch (command.count) {
	    case -3: { // left
	    	// Left can step down to -1; right is capped by the clamp in setSelectedIndex.
	    	if (selectedIndex > -1) {
	    		setSelectedIndex(selectedIndex - 1);
	    	}
	    } break;
	    case -4: { // right
	    	if (selectedIndex < items.length) {
	    		setSelectedIndex(selectedIndex + 1);
	    	}
	    } break;
	    default: {
	    	super.onBegin(command);
	    } break;
	    }
	}
	
	public final void onPaint(Graphics g, Rect clip, WidgetFactory factory) {
        int x = contentBounds.x;
        int y = contentBounds.y;
        
        for (int i=0; i<items.length; ++i) {
        	ImageHolder item = items[i];
        	// Drawn from contentBounds, advancing by each width and gap, the same walk indexAt
        	// uses for hits.
        	item.drawAt(g, x, y);
        	
        	x += item.getWidth();
        	x += gaps[i];
        }
	}

	public final void onHidden() {
	    refreshItems();
	}
	
	private void fireSelectionChanged() {
        // Reports only once a baseline exists and the selection differs from it, then records the
        // reported value.
        if (selectedIndex != lastNotifiedIndex && lastNotifiedIndex != -99) {
            Widget.dispatchAction(getAction(), getActionTarget(), this);
        	lastNotifiedIndex = selectedIndex;
        }
	}
	
	public final void setChildAt(int flags, int dirty) {
	    super.setChildAt(flags, dirty);
	    
	    // Bit 1 of dirty triggers a redraw with the new state flags; notifying also needs bit
	    // 0x100 of flags to be clear.
	    if ((dirty & 1) != 0) {
    	    refreshItems();
    	    
    	    if ((flags & 0x100) == 0) {
    	    	fireSelectionChanged();
    	    }
	    }
	}
	
	public final void onShown() {
	    fireSelectionChanged();
	}
}
