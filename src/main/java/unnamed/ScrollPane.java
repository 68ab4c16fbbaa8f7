/*
 * Scrolling viewport: the content child, a ScrollPane2, shows part of its target widget, and
 * optional Slider2 bars on the right and bottom edges mirror and drive the scroll position. Keys
 * page by 90% of the view in onBegin, pointer drags and flicks move the offset in
 * handlePointerDrag, and slider moves come back through handleCommand. syncBars copies the
 * content's offset into the bars. handleCommand raises f5$updating$bars while it scrolls, so any
 * syncBars call in that window returns early instead of writing the bars back. All switchable
 * behaviour lives in the flags5 bits.
 */
package unnamed;

public class ScrollPane extends Widget2 {
    
	public ScrollPane2 content;
	
	public Slider2 horizontalBar;
	public Slider2 verticalBar;
	
	/**
	 * Bit set of the f5$ masks; the constructor starts it with the vertical bar and auto scroll
	 * bits on.
	 */
	public short flags5;
	
	/**
	 * While set, bars are hidden whenever they are disabled; see setBarsHidden and syncBars.
	 */
	private static final int f5$bars$hidden = 0x04;

	/**
	 * Passed as the second scrollToAnimated argument when paging by key.
	 */
	private static final int f5$lock$pan = 0x02;

	/**
	 * Enables key paging in onBegin.
	 */
	private static final int f5$auto$scroll = 0x08;

	// once set, the first drag decides which axis gets locked
	private static final int f5$drag$axis$lock = 0x10;
	
	/**
	 * Raised by handleCommand around its scroll calls; syncBars returns early while it is set.
	 */
	private static final int f5$updating$bars = 0x80;
	
	/**
	 * Each one blocks scrolling on its axis, so the matching canScroll method reports false; they
	 * are set by the drag axis lock and cleared by resetScrollState.
	 */
	private static final int f5$no$lock$pan$h = 0x20;
	private static final int f5$no$lock$pan$v = 0x40;
	
	/**
	 * Decides whether a newly attached vertical bar starts visible.
	 */
	private static final int f5$v$bar$enabled = 0x01;
    
    public ScrollPane(Rect bounds) {
        super(bounds);
        flags5 |= f5$v$bar$enabled;
        flags5 |= f5$auto$scroll;
        
        // The content comes from the overridable createContent, so a subclass can supply its own
        // viewport.
        setContent(createContent());
    }
    
    public final boolean shouldClip() {
        return false;
    }
    
    public final void setPadding(Padding padding) {
        super.setPadding(padding);
        requestLayout();
    }
    
    public ScrollPane2 createContent() {
    	return new ScrollPane2(null);
    }
    
    public final void setContentEnabled(boolean enabled) {
    	content.setAlignX(enabled);
    }
    
    public final Widget2 getContentParent() {
    	return content.target;
    }
    
    public final void setContentParent(Widget2 parent) {
    	content.setTarget(parent);
    }
    
    public final void setContent(ScrollPane2 content) {
        // Replacing the viewport carries the old one's target over to the new one, so the scrolled
        // widget survives the swap; passing the current instance does nothing.
        if (this.content != content) {
        	Widget2 parent = null;
        	
            if (this.content != null) {
            	parent = this.content.target;
                removeChild(this.content);
            }
        	
            this.content = content;
            
            if (this.content != null) {
                addChild(this.content);
                this.content.setTarget(parent);            	
            }
            
            requestLayout();
        }
    }
    
    public final void setVerticalBar(Slider2 verticalBar) {
        if (this.verticalBar != verticalBar) {
            if (this.verticalBar != null) {
                removeChild(this.verticalBar);
            }
            
            this.verticalBar = verticalBar;
            
            // The bar reports moves to this pane through the action string handled in
            // handleCommand, takes no focus and is input locked; its visibility follows
            // f5$v$bar$enabled.
            if (this.verticalBar != null) {
                addChild(this.verticalBar);
                this.verticalBar.setAction("com.altarel.mobile.ui.scroller");
                this.verticalBar.setActionTarget(this);
                this.verticalBar.setInputLocked(true);
                this.verticalBar.setFocusable(false);
                
                if ((flags5 & f5$v$bar$enabled) != 0) {
                    this.verticalBar.setVisible(true);
                }
                else {
                    this.verticalBar.setVisible(false);
                }
            }

            requestLayout();
        }        
    }
    
    public final void setVerticalBarEnabled(boolean enabled) {
        if (enabled) {
            if (verticalBar == null) {
                int style = 0;
                // An opaque root selects style 1 for the created bar; otherwise style 0 is used.
                if (root != null && root.isOpaque()) {
                    style = 1;
                }
                setVerticalBar(getDefaultStyle().createNotification(style));
            }
        }
        else {
            if (verticalBar != null) {
                setVerticalBar((Slider2)null);
            }
        }
    }
    
    public final void setBarsHidden(boolean isHidden) {
        // Hiding only hides bars that are disabled at this moment, and syncBars keeps that rule as
        // bars become enabled or disabled later; showing unhides both bars unconditionally.
        if (isHidden) {
            if (horizontalBar != null) {
                horizontalBar.setHidden(!horizontalBar.isEnabled());
            }
            
            if (verticalBar != null) {
                verticalBar.setHidden(!verticalBar.isEnabled());
            }
            
            flags5 |= f5$bars$hidden;
        } 
        else {
            if (horizontalBar != null) {
                horizontalBar.setHidden(false);
            }
            
            if (verticalBar != null) {
                verticalBar.setHidden(false);
            }
            
            flags5 &= ~f5$bars$hidden;
        }
    }
    
    public final void setLocked(boolean locked) {
        if (locked) {
            flags5 |= f5$lock$pan;
        }
        else {
            flags5 &= ~f5$lock$pan;
        }
    }
    
    public final boolean isAutoScroll() {
        return (flags5 & f5$auto$scroll) != 0;
    }
    
    public final void setAutoScroll(boolean autoScroll) {
        if (autoScroll) {
            flags5 |= f5$auto$scroll;
        }
        else {
            flags5 &= ~f5$auto$scroll;
        }
    }
    
    public final Rect getViewBounds() {
    	return content.getVisibleRect();
    }
    
    /**
     * Removes the factory's getKeyPadding(-1) value m, which onLayout also uses as bar thickness,
     * once per bar, plus the padding, clamping at zero. E.g. 100x50 with both bars, m of 8 and 2
     * px padding per side gives 88x38.
     */
    public static Size shrinkForBars(Size size, boolean horizontalBar, boolean verticalBar, Padding padding) {
    	Size result = new Size(size);
    	
        WidgetFactory factory = BaseMidlet.getInstance().screenFactory;
        
        int m = factory.getKeyPadding(-1);

        if (horizontalBar) {
            result.height -= m;
        }

        if (verticalBar) {
            result.width -= m;
        }

        if (padding != null) {
            result.width -= (padding.padLeft + padding.padRight);
            result.height -= (padding.padTop + padding.padBottom);
        }
        
        if (result.width < 0) {
            result.width = 0;
        }

        if (result.height < 0) {
            result.height = 0;
        }
        
        return result;
    }
    
    /**
     * Mirror of shrinkForBars: adds m per bar and the padding on both sides, without any clamp, so
     * it does not undo a size that shrinkForBars clamped.
     */
    public static Size growForBars(Size size, boolean horizontalBar, boolean verticalBar, Padding padding) {
    	Size result = new Size(size);
    	
        WidgetFactory factory = BaseMidlet.getInstance().screenFactory;
        
        int m = factory.getKeyPadding(-1);

        if (horizontalBar) {
            result.height += m;
        }

        if (verticalBar) {
            result.width += m;
        }

        if (padding != null) {
            result.width += padding.padLeft + padding.padRight;
            result.height += padding.padTop + padding.padBottom;
        }

        return result;
    }
    
    /**
     * Does nothing unless instance is the current content and handleCommand is not in the middle
     * of an update.
     */
    public final void syncBars(ScrollPane2 instance) {
        boolean barsHidden = (flags5 & f5$bars$hidden) != 0;
        
        if (instance != content || (flags5 & f5$updating$bars) != 0) {
        	return;
        }

        int sx = 0;
        int sy = 0;
        
        int cx = 0;
        int cy = 0;
        int cw = 0;
        int ch = 0;
        
        int containerW = 0;
        int containerH = 0;
        
        Widget2 contentParent = null;
        
        if (instance != null) {
        	sx = instance.scrollX;
        	sy = instance.scrollY;
        	
        	containerW = instance.boundsWidth;
        	containerH = instance.boundsHeight;
        	
        	contentParent = instance.target;
        }
        
        if (contentParent != null) {
        	cx = contentParent.boundsX;
        	cy = contentParent.boundsY;
        	
        	cw = contentParent.boundsWidth;
        	ch = contentParent.boundsHeight;
        }
        
        // Position p is the scroll offset relative to the target's origin over the scrollable
        // range, and size s is the visible fraction; e.g. a target 400 wide at x 0, a viewport of
        // 100 and scrollX 150 give p = 150 / 300 = 0.5 and s = 0.25. A target no wider than the
        // viewport, or of width 0, disables the bar instead, which also avoids dividing by zero.
        if (horizontalBar != null) {
        	boolean enabled = true;
        	if (cw != 0 && cw > containerW) {
    		float p = (float)(sx - cx) / (float)(cw - containerW);
    		float s = (float)containerW / (float)cw;
    		horizontalBar.setRange(p, s);	            		
        	}
        	else {
        		enabled = false;
        	}
            
            horizontalBar.setEnabled(enabled);
            if (barsHidden) {
                horizontalBar.setHidden(!enabled);
            }
        }

        // Same mapping on the vertical axis, using scrollY and heights.
        if (verticalBar != null) {
        	boolean enabled = true;
        	if (ch != 0 && ch > containerH) {
        		float p = (float)(sy - cy) / (float)(ch - containerH);
        		float s = (float)containerH / (float)ch;            		
        		verticalBar.setRange(p, s);
        	}
        	else {
        		enabled = false;
        	}
            
            verticalBar.setEnabled(enabled);
            if (barsHidden) {
                verticalBar.setHidden(!enabled);
            }
        }
    }

    /**
     * The vertical bar takes an m-wide strip on the right and the horizontal bar an m-high strip
     * at the bottom, each shortened by m when both exist so they do not overlap in the corner; the
     * content gets the rest minus margins, never negative. E.g. 200x100 with both bars and m of 8:
     * vertical bar at x 192 and 92 high, horizontal bar at y 92 and 192 wide, content 192x92
     * before margins.
     */
    public void onLayout() {
        Rect bounds = new Rect();
        
        int width = boundsWidth;
    	int height = boundsHeight;
    	
    	int contentBoundsW = width;
    	int contentBoundsH = height;
    	
        int m = getDefaultStyle().getKeyPadding(-1);

        if (verticalBar != null) {
            bounds.x = width - m;
            bounds.y = 0;
            bounds.width = m;
            bounds.height = height;

            if (horizontalBar != null) {
                bounds.height -= m;
            }
            
            verticalBar.setBounds(bounds);
            
            contentBoundsW -= m;
        }
        
        if (horizontalBar != null) {
            bounds.x = 0;
            bounds.y = height - m;
            bounds.width = width;
            
            if (verticalBar != null) {
                bounds.width -= m;
            }
            
            bounds.height = m;
            
            horizontalBar.setBounds(bounds);
            
            contentBoundsH -= m;
        }
        
        bounds.x = marginLeft;
        bounds.y = marginTop;
        bounds.width = Math.max(contentBoundsW - (marginLeft + marginRight), 0);
        bounds.height = Math.max(contentBoundsH - (marginTop + marginBottom), 0);
        
        content.setBounds(bounds);
    }
    
    /**
     * Pages by 90% of the visible height, so a tenth of the previous view stays on screen; e.g.
     * 200 gives 180.
     */
    private int getVerticalStep() {
    	Rect viewBounds = getViewBounds();
        return Math.max((int)(0.9f * viewBounds.height), 0);
    }

    private int getHorizontalStep() {
    	Rect viewBounds = getViewBounds();
        return Math.max((int)(0.9f * viewBounds.width), 0);
    }
    
    public final boolean canTakeFocus() {
    	return true;
    }
    
    public void onBegin(UiCommand command) {
        // count -1 to -4 are up, down, left and right; a direction moves one page only when auto
        // scroll is on and that axis can scroll, otherwise the superclass handles the command.
        if ((flags5 & f5$auto$scroll) != 0) {
            switch (command.count) {
            case -3: { // left
                if (canScrollHorizontally()) {
                    Point offset = content.getScrollOffset();
                    offset.x -= getHorizontalStep();
                    content.scrollToAnimated(offset, (flags5 & f5$lock$pan) != 0);
                }
                else {
                    super.onBegin(command);
                }
            } break;
            case -4: { // right
                if (canScrollHorizontally()) {
                    Point offset = content.getScrollOffset();
                    offset.x += getHorizontalStep();
                    content.scrollToAnimated(offset, (flags5 & f5$lock$pan) != 0);
                }
                else {
                    super.onBegin(command);
                }
            } break;
            case -1: { // up
                if (canScrollVertically()) {
                    Point offset = content.getScrollOffset();
                    offset.y -= getVerticalStep();
                    content.scrollToAnimated(offset, (flags5 & f5$lock$pan) != 0);
                }
                else {
                    super.onBegin(command);
                }
            } break;
            case -2: { // down
                if (canScrollVertically()) {
                    Point offset = content.getScrollOffset();
                    offset.y += getVerticalStep();
                    content.scrollToAnimated(offset, (flags5 & f5$lock$pan) != 0);
                }
                else {
                    super.onBegin(command);
                }
            } break;
            default: {
                super.onBegin(command);
            } break;
            }
        }
        else {
            super.onBegin(command);
        }
    }

	public final boolean handleCommand(String action, MenuItem2 target) {
        // Only the action string set on the bar in setVerticalBar is handled; any other action
        // returns false.
        if ("com.altarel.mobile.ui.scroller" == action) {
            
        	flags5 |= f5$updating$bars;
        	
        	Rect contentBounds;
        	Rect scrollBounds;
        	
            if (content != null) {
        		contentBounds = content.getContentBounds();
        		scrollBounds = content.getContentRect();
            }
            else {
        		contentBounds = new Rect();
        		scrollBounds = new Rect();
            }
            
            // Inverse of syncBars: the slider position times (scrollBounds.width -
            // contentBounds.width), plus scrollBounds.x, gives the new offset on that slider's
            // axis only; the other axis keeps its current offset and the jump is not animated.
            // E.g. 0.5 with widths 400 and 100 and x 0 gives 150.
            if (target == horizontalBar) {
                float offset = horizontalBar.position;
            	Point point = content.getScrollOffset();
            	point.x = (int)(offset * (scrollBounds.width - contentBounds.width));
            	point.x += scrollBounds.x;
            	
            	content.scrollToAnimated(point, false);
            }
            else if (target == verticalBar) {
                float offset = verticalBar.position;
            	Point point = content.getScrollOffset();
            	point.y = (int)(offset * (scrollBounds.height - contentBounds.height));
            	point.y += scrollBounds.y;
            	
            	content.scrollToAnimated(point, false);
            }
            
            // Cleared only after the scroll calls, so any syncBars call made during them returns
            // early.
            flags5 &= ~f5$updating$bars;
            
            return true;
        }
        
        return false;
    }

    /**
     * Horizontal scrolling needs a target, an axis not blocked by the drag lock and a target wider
     * than the viewport.
     */
    public final boolean canScrollHorizontally() {
        Widget2 contentParent = getContentParent();

        if (contentParent == null) {
        	return false;
        }
        
    	if ((flags5 & f5$no$lock$pan$h) != 0) {
    		return false;
    	}

        
    	if (contentParent.boundsWidth <= content.boundsWidth) {
    		return false;
    	}
    	
        return true;
    }

    public final boolean canScrollVertically() {
        Widget2 contentParent = getContentParent();
        
        if (contentParent == null) {
        	return false;
        }
        
        if ((flags5 & f5$no$lock$pan$v) != 0) {
    		return false;
    	}

        if (contentParent.boundsHeight <= content.boundsHeight) {
    		return false;
    	}
    	
        return true;
    }
    
    /**
     * A kind 4 command is a flick: it uses right/bottom scaled by scaleWithDeadZone and scrolls
     * animated. A plain drag uses left/top directly. Both zero any axis that can't scroll. Returns
     * false when nothing would move.
     */
    public final boolean handlePointerDrag(UiCommand command) {
    	// Drag amounts are subtracted from the offset, so dragging right by 10 moves the scroll
    	// offset 10 to the left.
    	Point offset = content.getScrollOffset();
    	
    	int x = command.left;
    	int y = command.top;
    	
    	boolean flick = command.kind == 4;

        // Under axis lock, the first drag after resetScrollState compares the sizes of x and y and
        // blocks the other axis. That choice holds until the next reset.
        if ((flags5 & f5$drag$axis$lock) != 0) {
            // Decides only while neither axis is blocked yet; e.g. x 12 and y -3 block vertical,
            // and a tie blocks horizontal.
            if ((flags5 & f5$no$lock$pan$h) == 0 && (flags5 & f5$no$lock$pan$v) == 0) {
            	if (Math.abs(x) > Math.abs(y)) {
            		flags5 |= f5$no$lock$pan$v;
            	}
            	else {
            		flags5 |= f5$no$lock$pan$h;
            	}
            }
        } 
        
        // Read after the lock step, so an axis blocked just now is already zeroed in this same
        // drag.
        boolean canScrollHorizontally = canScrollHorizontally();
        boolean canScrollVertically = canScrollVertically();
        
        if (flick) {
            if (canScrollHorizontally) {
            	x = UiCommand.scaleWithDeadZone(command.right);
            } else {
            	x = 0;
            }
        	
            if (canScrollVertically) {
            	y = UiCommand.scaleWithDeadZone(command.bottom);
            } else {
            	y = 0;
            }
            
            if (x == 0 && y == 0) {
            	return false;
            }
        	
            offset.x -= x;
            offset.y -= y;
        
            content.scrollToAnimated(offset, true);
        }
        else {
            if (!canScrollHorizontally) {
            	x = 0;
            }
        	
            if (!canScrollVertically) {
            	y = 0;
            }
            
            if (x == 0 && y == 0) {
            	return false;
            }
            
            offset.x -= x;
            offset.y -= y;
        
            content.scrollToAnimated(offset, false);
        }
        
        return true;
    }
    
    public final void resetScrollState() {
        // Clears both axis blocks so the next drag under axis lock chooses again, and stops any
        // running scroll animation.
        flags5 &= ~(f5$no$lock$pan$h | f5$no$lock$pan$v);
        content.stopAnim();
    }
}
