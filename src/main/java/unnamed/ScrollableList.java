package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
*
* A scrollable list which can hold items of arbitrary height.
* 
*/
public final class ScrollableList extends Component implements ScrollTarget {

	    public Image arrowImage = null;

		/**
		*
		* A vector which contains ListItem2 objects
		* 
		*/
	    public Vector items;

		/**
		*
		* The maximum width occupied by this list.
		* 
		*/
	    private final int width;

		/**
		*
		* The height of all items together. This might be larger than
		* viewHeight, meaning that the list needs a scroll offset.
		* 
		*/
	    public int contentHeight;

		/**
		*
		* The width given to each item.
		* 
		*/
	    private int totalItemWidth;

	    /**
		 * the maximum height available for the items; the list is
		 * scrolled if the items are higher than this.
		 */
	    public int viewHeight;

	    /**
	     * the height of the visible items, set when the list is centered vertically
	     */	    
	    public int visibleHeight;

	    /**
	     * whether an arrow image is drawn in the bottom-right corner
	     */
	    private boolean hasArrowImage;

	    /**
	     * indicates the height of the visible part
	     */
	    private int viewportHeight;

	    /**
		 * the scroll offset of the items, either 0 or < 0.
	     */	    
	    private int scrollOffset;

	    /**
	     * the top-left coordinates of the first position for a ListItem
	     */
	    private int contentX, contentY;

	    private int arrowX, arrowY;

	    //the x-coordinate of the scrollbar line
	    private int scrollbarX;

	    //the x-coordinate of the scrollbar thumb
	    private int thumbX;

	    //the height of the scrollbar thumb
	    private int thumbHeight;

	    //current scroll animation;
	    private AnimationTask animator;

	    /**
		 * @param _MaxWidth the maximum width allotted for this list. 
 		 * @param _MaxHeight the maximum height allotted for this list.
 		 * @param first whether an arrow image is drawn below the items
	     */
	    public ScrollableList(int _MaxWidth, int _MaxHeight, boolean first) {
	        style = new ComponentStyle(Component.defaultForeground, Component.defaultBackground, null, null);
	        items = new Vector();
	        width = _MaxWidth;
	        hasArrowImage = first;
	        visibleHeight = 0;

	        arrowImage = ImageLoader.loadImage(25);

	        // width available to the items without a scrollbar
	        totalItemWidth = width - 6 - 6;
	
	        viewHeight = _MaxHeight - 6 - 6; 
	    }

	    public ScrollableList(boolean first) {
	        this(ScreenInfo.getInstance().width, ScreenInfo.getInstance().height, first);
	    }

	    public ScrollableList() {
	        this(ScreenInfo.getInstance().width, ScreenInfo.getInstance().height, false);
	    }

	    /**
	     * Adds the supplied item to the list
	     */
	    public final void addItem(ListItem2 item) {
	        items.addElement(item);
	    }

	    /**
	     * Creates an item for the given key and adds it to the list.
	     */	    
	    public final ListItem2 addItemByKey(String itemClassName) {
	        ListItem2 item = null;
	        item = ScreenInfo.createListItem(itemClassName);
	        items.addElement(item);
	        return item;
	    }

	    /**
	     * get the collective height of all ListItems in this List
	     */	    
	    private int totalItemHeight() {
	        int h = 0;
	        for (int i = 0; i < items.size(); i++) {
	            ListItem2 li = (ListItem2)items.elementAt(i);
	            h += li.height;
	        }
	        return h;
	    }

	    /**
	     * Scroll the list by one step.
	     * 
	     * @param direction if true we move up, if false we move down
	     */	    
	    public final void scroll(boolean direction) {
	        if (contentHeight > viewHeight) {
	            if (direction) {
	                scrollOffset += 20;
	                // The offset is 0 at the top and viewHeight - contentHeight at the bottom.
	                if (scrollOffset > 0) { //the scrolloffset can never reach positive values
	                    scrollOffset = 0;
	                    return;
	                }
	            } else {
	                scrollOffset -= 20;
	                if (scrollOffset + contentHeight < viewHeight) {
	                    scrollOffset = viewHeight - contentHeight;
	                    return;
	                }
	            }
	        }
	    }

		/**
		* Sets the mode of the list.
		*/
	    public final void setMode(int _m) {
	        mode = _m;
	    }

	    /**
		 * Returns the mode of the list.
	     */	    
	    public final int getMode() {
	        return mode;
	    }

	    /**
 		 * Lays out the items and computes the bounds of the list. If the items
 		 * do not fit, the item width is reduced to make room for the scrollbar.
 		 * 
 		 * @param x the x-coordinate of the top-left corner of the list
 		 * @param y the y-coordinate of the top-left corner of the list
 		 * @param center whether the list is centered horizontally on the screen
 		 * @param centerVertically whether the list is centered vertically on the screen
	     */	    
	    public final void layout(int x, int y, boolean center, boolean centerVertically) {
	        int newX = x;
	        int newY = y;
	        int MaxWidth = width;
	        int MaxHeight = viewHeight;
	        int SCROLLBAR_WIDTH = 5;
	        int SCROLLBAR_MARGIN_WIDTH = 4;

	        for (int i = 0; i < items.size(); i++) {
	            ListItem2 li = (ListItem2)items.elementAt(i);
	            li.setWidth(totalItemWidth);
	        }

	        contentHeight = totalItemHeight();

	        // Items are measured twice. Narrowing them for the scrollbar can change their heights,
	        // so the content height is summed again.
	        if (contentHeight > viewHeight) {
	            // leave room for the scrollbar
	        	totalItemWidth = MaxWidth - 6 - 6 - SCROLLBAR_WIDTH - SCROLLBAR_MARGIN_WIDTH;
	            if (hasArrowImage) {
	                totalItemWidth -= arrowImage.getWidth() - SCROLLBAR_WIDTH;
	            }

	            for (int i = 0; i < items.size(); i++) {
	                ListItem2 li = (ListItem2)items.elementAt(i);
	                li.setWidth(totalItemWidth);
	            }
	            contentHeight = totalItemHeight();
	        }

	        // Kept at least 1 because thumbHeight divides by it.
	        if (contentHeight <= 0) {
	            contentHeight = 1;
	        }

	        if (center) {
	            newX = (ScreenInfo.getInstance().canvasWidth >> 1) - (MaxWidth >> 1);
	        }

	        if (centerVertically) {
	            visibleHeight = Math.min(contentHeight, viewHeight);
	            int totalHeight = visibleHeight + 3 + 3 + 3 + 3;
	            if (hasArrowImage) {
	                totalHeight += arrowImage.getHeight() + 5;
	            }
	            newY = (ScreenInfo.getInstance().canvasHeight >> 1) - (totalHeight >> 1);
	        }

	        contentX = newX + 3 + 3;
	        contentY = newY + 3 + 3;

	        int drawableHeight = 0;
	        if (contentHeight > viewHeight) {
	            drawableHeight = viewHeight;
	        } else {
	            drawableHeight = contentHeight;
	        }

	        boundsX = newX;
	        boundsY = newY;
	        boundsWidth = MaxWidth;
	        boundsHeight = drawableHeight + 3 + 3 + 3 + 3;
	        viewportHeight = MaxHeight;

	        if (hasArrowImage) {
	            boundsHeight += arrowImage.getHeight() + 5;
	            viewportHeight += arrowImage.getHeight() + 5;
	            arrowX = (boundsX + boundsWidth) - 3 - 3;
	            arrowY = (boundsY + boundsHeight) - 3 - 3;
	        }

	        //the frame drawn around the items
	        frameX = boundsX + 3;
	        frameY = boundsY + 3;
	        frameWidth = boundsWidth - 3 - 3;
	        frameHeight = boundsHeight - 3 - 3;

	        scrollbarX = (frameX + frameWidth) - 2 - 2 - 1;
	        thumbX = (frameX + frameWidth) - 2 - 5;

	        // The thumb is in proportion to the visible part. For example, with view 100 and
	        // content 400, the thumb is 25.
	        thumbHeight = (viewHeight * viewHeight) / contentHeight;
	    }

	    /**
	     * Paint the list.
	     */
	    public final void paint(Graphics g) {
	        int y = 0;

	        //paint the entire clickable rectangle
	        g.setColor(0x00);
	        g.fillRect(boundsX, boundsY, boundsWidth, boundsHeight);

	        g.setColor(0xffffff);
	        g.drawRect(frameX, frameY, frameWidth, frameHeight);

	        y = contentY + scrollOffset;
	        for (int i = 0; i < items.size(); i++) {
	            ListItem2 li = (ListItem2)items.elementAt(i);

	            // past the bottom of the view
	            if (y - contentY > viewportHeight) {
	                break;
	            }

	            // skip - entirely above the view
	            if (y + li.height < contentY) {
	                y += li.height;
	                continue;
	            }

	            // Height left below this item's top, passed to the item as the clipping limit.
	            int scissorHeight = viewportHeight - (y - contentY);

	            // partly above
	            if (y < contentY) {
	            	li.paint(g, contentX, y, false, contentY - y, scissorHeight);
	            }

	            // fully visible
	            else if (y - contentY + li.height <= viewportHeight) {
	            	li.paint(g, contentX, y, false);
	            }

	            // partly below
	            else if ((y - contentY + li.height) > viewportHeight) {
	                li.paint(g, contentX, y, false, 0, scissorHeight);
	            }
	            y += li.height;
	        }

	        //scrollbar
	        if (contentHeight > viewHeight) {
	            g.setColor(0xffffff);
	            g.drawLine(scrollbarX, contentY, scrollbarX, contentY + viewHeight);
	            int thumbY = 0;
	            if ((contentHeight - viewHeight) != 0) {
	                // Maps the offset range 0..(content - view) onto the track 0..(view - thumb).
	                thumbY = ((-1 * scrollOffset) * (viewHeight - thumbHeight)) / (contentHeight - viewHeight);
	            }
	            g.fillRect(thumbX, contentY + thumbY, 5, thumbHeight + 1);
	        }

	        if (hasArrowImage) {
	            g.setColor(0x00);
	            g.drawImage(arrowImage, arrowX, arrowY, Graphics.RIGHT | Graphics.BOTTOM);
	        }
	    }

	    public final void cancelScroll() {
	        if (animator != null) {
	            animator.cancel();
	        }
	    }

	    public final int onEvent(PointerEvent pie) {
	        if ((pie.type == 1 || pie.type == 0) && animator != null
	                && animator.running) {
	            animator.deactivate();
	        }
	        if (style.isPopup()) {
	            int x = pie.x;
	            int y = pie.y;
	            if (x < boundsX || x > boundsX + boundsWidth || y < boundsY || y > boundsY + boundsHeight) {
	                if (pie.type == 1) {
	                    cancelScroll();
	                    return -1;
	                }
	            }
	        }
	        // Scroll input is ignored (and reported handled) while the content fits in the
	        // view.
	        if (contentHeight <= viewHeight) {
	            return 1;
	        }
	        // Event type 4 flings to the top or the bottom, depending on the sign of its delta.
	        if (pie.type == 4) {
	            int delta = pie.getDelta();
	            if (delta > 0) {
	                animateTo(0);
	            } else {
	                animateTo(viewHeight - contentHeight);
	            }
	        } else {
	            scrollOffset += pie.getDelta();
	            if (scrollOffset > 0) { //the scrolloffset can never reach positive values
	                scrollOffset = 0;
	            }
	            if (scrollOffset + contentHeight < viewHeight) {
	                scrollOffset = viewHeight - contentHeight;
	            }
	            refresh();
	        }
	        return 1;
	    }

	    private void animateTo(int off) {
	        if (animator == null) {
	            animator = new AnimationTask(this);
	        }
	        animator.start(scrollOffset, off, 1000L, false);
	    }

	    public final void refresh() {
	        if (screen != null) {
	            screen.redraw();
	        }
	    }

		/**
		*
		* set whether this component is active 
		* 
		*/
	    public final void setActive(boolean _active) {
	       
	    }

		/**
		*
		* Applies the scroll offset of an animation step on the display thread.
		* 
		*/
	    public final void scheduleScroll(final AnimationTask animationTask, final int finalOffset) {
	        screen.getDisplay().callSerially(new Runnable() {

	                public final void run() {
	                    scrollOffset = finalOffset;

	                    if (scrollOffset > 0) { //the scrolloffset can never reach positive values
	                        scrollOffset = 0;
	                        animationTask.deactivate();
	                    }

	                    if (scrollOffset + contentHeight < viewHeight) {
	                        scrollOffset = viewHeight - contentHeight;
	                        animationTask.deactivate();
	                    }
	                    refresh();
	                }
	            });
	    }

	    public final void onScrollEnd() {
    }
}
