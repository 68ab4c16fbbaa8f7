/*
 * Scroll pane that switches the screen it shows with a slide. showScreen adds the new screen next
 * to the old one, places it off one edge and starts a 400 ms PointTween tagged -4. Each tween step
 * arrives in onEventData and moves both screens. The end arrives in onEventFlag, which calls
 * finishTransition to remove the old screen and fire the hide callbacks. Each showScreen that
 * switches screens calls beginBusy, and the matching endBusy is in finishTransition, so any path
 * that cancels a pending slide must also finish it.
 */
package unnamed;

public final class ScreenTransition extends ScrollPane2 {
    /**
     * Screen being slid out; cleared in finishTransition.
     */
    private Widget2 previousScreen;
    /**
     * Non-null only while a slide is queued or running.
     */
    private Tween pendingTransition;

    public ScreenTransition(Rect bounds) {
        super(bounds);
        setAlignX(true);
    }

    public final void showScreen(FilterContainer newScreen, int mode, int direction) {
        FilterContainer prevScreen = (FilterContainer)target;
        if (prevScreen == newScreen) {
            return;
        }

        stopAnim();
        // A slide still waiting for its first frame is ended here, so its endBusy and the removal
        // of its previous screen are not lost. A running one is ended by its cancel (onEventFlag).
        if (pendingTransition != null) {
            boolean running = pendingTransition.state == 1;
            cancelTransition();
            if (!running) {
                finishTransition();
            }
        }

        if (prevScreen != null) {
        	prevScreen.onShow(false);
        }

        newScreen.onShow(true);
        previousScreen = target;
        target = newScreen;
        
        addChild(newScreen);
        if (root != null) {
            root.switchActiveScreen((DelegatingListener)newScreen);
        }

        int width = boundsWidth;
        int height = boundsHeight;
        // The new screen is at least as large as the viewport and grows to its preferred height
        // for this width.
        Size minSize = newScreen.constrainSize(new Size(width, 0));
        width = Math.max(width, minSize.width);
        height = Math.max(height, minSize.height);
        newScreen.setBounds(0, 0, width, height);

        boolean collapsedEnabled = newScreen.isCollapsed();
        // Mode 1 forces the collapsed flag on, whatever the screen reports.
        if (mode == 1) {
            collapsedEnabled = true;
        }

        int oldScrollY = scrollY;
        setScrollOffset(0, 0);
        newScreen.refreshPanes();
        newScreen.activateSelected(collapsedEnabled);

        Size size = newScreen.getSize();
        // Start point off one edge: with width 240 and direction 0, the screen starts at (240, 0)
        // and slides to (0, 0).
        Point start = offsetFor(direction, size);
        newScreen.setLocation(start);

        if (prevScreen != null) {
            // Moves the old screen up by however much the scroll offset dropped, offsetting the
            // reset above.
            prevScreen.setLocation(0, -(oldScrollY - scrollY));
        }

        ScrollPane container = findContainer();
        container.syncBars(this);
        invalidate();

        if (root != null) {
            DelegatingListener active = root.activeScreen;
            // If the active screen is not under this pane's parent, focus moves to the new
            // screen's primary pane.
            boolean activeMatches = (active instanceof Widget2)
                    && ((Widget2)active).hasAncestor(parent);
            if (!activeMatches) {
                root.switchActiveScreen((DelegatingListener)newScreen.getPrimaryPane());
            }
        }

        BaseMidlet.getInstance().beginBusy();

        // Direction 4 has no slide, so the switch completes at once.
        if (direction == 4) {
            finishTransition();
            return;
        }

        Point end = new Point(0, 0);
        Tween anim = createTransition(-4, start, end);
        pendingTransition = anim;
        FrameTimer.getInstance().addTask(anim);
    }

    private static Point offsetFor(int direction, Size size) {
        int x = 0;
        int y = 0;
        // 0 enters from the right, 1 from the left, 2 from above, 3 from below; any other value,
        // including 4, starts in place.
        switch (direction) {
	        case 1: {
	            x = -size.width;
	            break;
	        }
	        case 0: {
	            x = size.width;
	            break;
	        }
	        case 3: {
	            y = size.height;
	            break;
	        }
	        case 2: {
	            y = -size.height;
	            break;
	        }
	        default: {
	            x = 0;
	            break;
	        }
        }

        return new Point(x, y);
    }

    private void finishTransition() {
        FilterContainer prevScreen = (FilterContainer)this.previousScreen;
        FilterContainer newScreen = (FilterContainer)this.target;
        pendingTransition = null;

        BaseMidlet.getInstance().endBusy();
        this.target.setLocation(0, 0);

        if (prevScreen != null) {
           
        	prevScreen.setNotifiesParent(false);
            this.removeChild(prevScreen);
            previousScreen = null;
        }

        newScreen.onHide(true);
        if (prevScreen != null) {
        	prevScreen.onHide(false);
        }

        newScreen.setNotifiesParent(true);
        newScreen.invalidate();
    }

    private void shiftPrevious(Point offset) {
        if (previousScreen != null) {
            int prevX = previousScreen.boundsX;
            int prevY = previousScreen.boundsY;
            int targetX = target.boundsX;
            int targetY = target.boundsY;
            // Moves the old screen by the same step as the new one, so they travel together: old
            // at (0, 0), new at (240, 0) and a step to (200, 0) put the old one at (-40, 0).
            int dx = offset.x - targetX;
            int dy = offset.y - targetY;
            prevX += dx;
            prevY += dy;
            previousScreen.setLocation(prevX, prevY);
        }
        target.setLocation(offset);
        invalidate();
    }

    public final void onEventFlag(Tween src, boolean flag) {
        // Only tween events tagged -4 belong to the slide; others go to the scroll pane's own
        // animations.
        if (src.index == -4) {
            finishTransition();
        } else {
        	super.onEventFlag(src, flag);
        }
    }

    public final void onEventData(Tween src, Object offset) {
        if (src.index == -4) {
            shiftPrevious((Point)offset);
        } else {
            super.onEventData(src, offset);
        }
    }

    private Tween createTransition(int index, Point from, Point to) {
        PointTween transition = new PointTween(this, index, from, to);
        transition.setEasing(1);
        transition.setDuration(400L);
        return transition;
    }

    public final void cancelTransition() {
        if (pendingTransition != null) {
            pendingTransition = null;
            // Removes only the tween; callers that need the busy count and the old screen cleaned
            // up must also call finishTransition.
            FrameTimer.getInstance().removeTask(this, -4);
        }
    }

    public final void onParentChanged(Widget2 newParent) {
        super.onParentChanged(newParent);
        // Reparenting mid-slide jumps straight to the end state; onShown does the same.
        if (pendingTransition != null) {
            cancelTransition();
            finishTransition();
        }
    }

    public final void onShown() {
        super.onShown();
        if (pendingTransition != null) {
            cancelTransition();
            finishTransition();
        }
    }

    public final void clampScrollOffset() {
        // The scroll offset is left alone while a slide is pending.
        if (pendingTransition == null) {
            stopAnim();
            Point offset = getScrollOffset();
            Point scroll = clampPoint(offset);
            setScrollOffset(scroll);
            ScrollPane container = findContainer();
            container.syncBars(this);
        }
    }
}
