/*
 * Abstract scrollable list page: a subclass supplies the items, their geometry (top, height,
 * scroll position), selection state and painting, and this class keeps a cursor over them, scrolls
 * by keys or touch and paints the visible rows with the cursor row highlighted. moveTo must run
 * before paint, because it sets the margins, viewHeight and scrollStep, calls computeLayout and
 * sets the ready flag. Scrolling goes through animateScrollTo, whose ProgressAnimator reports back
 * through onScrollTo; that callback posts the new scrollOffset to the UI thread through host. An
 * optional text box at the bottom is painted under the list and confirmed on fire or by a
 * repeating Timer that shares timerLock with its cancel path.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract base class of list page (list of item)
 */
public abstract class ListPageBase implements Element,ScrollListener{
		
	public int width;
	public int height;  
					    
	/**
	 * Set in moveTo as height - topMargin - bottomBarHeight, for example 320 - 20 - 30 = 270.
	 */
	public int viewHeight;// height left for the items
	/**
	 * -1 means no pending item; restoreCursor moves the cursor here, dismiss clears the text only
	 * while it is -1, and paint shows the decoration label only while it is -1.
	 */
	public int pendingIndex=-1;
	/**
	 * When true, every item counts as visible, maxScroll stays 0, and dragging steps the cursor
	 * item by item instead of moving scrollOffset.
	 */
	public boolean showAll=false; 
	/**
	 * Pixel offset of the view into the column of items; written by onScrollTo and handleDrag, and
	 * reset to 0 by moveTo.
	 */
	public int scrollOffset=0;  
	/**
	 * 2 without a title bar, otherwise the bar's height as set in moveTo.
	 */
	public int topMargin=0;  
	public short[] shortBuffer=null;
	public int anchorIndex=-1;
	/**
	 * Space reserved under the list for the text box; 0 when there is none.
	 */
	public int bottomBarHeight =0;
	/**
	 * -1 when nothing is selected; setCursor deselects the old item before storing a new value.
	 */
	public int cursorIndex=-1;
	// true while the text box is being edited
	public boolean editing=false;
	public Vector items=new Vector();  
	public LayoutContext listener; //for instance, the styling 
	public ViewManager host=null;
	/**
	 * Together with cachedFlag and cachedCursor, caches isItemVisible for the cursor at the
	 * current scrollOffset; this field holds the offset, not an item index.
	 */
	public int cachedIndex=-1;
	public boolean cachedFlag=false;
	public MenuEntry title=LocaleResources.getMenuItem(10);
	/**
	 * Static and shared by all pages: the translucent tile image and the color it was built from,
	 * so a page with another color discards the image through updateBgCache.
	 */
	private static int cachedBgColor=0;
	private static Image cachedBgImage=null;
	public boolean locked=false;
	/**
	 * Largest distance one key press may scroll; set to two thirds of viewHeight, for example 270
	 * gives 180.
	 */
	private int scrollStep;		 
	/**
	 * Read and replaced only while holding timerLock.
	 */
	private Timer autoConfirmTimer=null;//For the TextItem on the page
	private final Object timerLock=new Object();
	/**
	 * Default delay and repeat period in milliseconds, used when config has no
	 * "auto.confirm.timer" value.
	 */
	private static final int AUTO_CONFIRM_REPEAT_TIMER=2500;
	public ViewManager textHost=null;
	public boolean hasTextBox=false;
	/**
	 * Null until showTextBox is called; paint and moveTo dereference it whenever hasTextBox is
	 * true.
	 */
	private TextItem textField=null;
	/**
	 * True: a confirmed value goes to setText. False: the hint text is handed to textHost as a
	 * URL.
	 */
	private boolean textAutoConfirm=false;
	public TitleBar scrollBar=null;
	public String tag=null; 
	private int pageTrack=-1; 
	public int bgColor=0xFFFFFF;
	/**
	 * paint returns immediately until moveTo has run.
	 */
	private boolean ready=false;//When ready==true, the ** initialize** succeeds
	/**
	 * Created lazily by animateScrollTo; stopScroller cancels and forgets it, startScroller only
	 * deactivates it.
	 */
	private ProgressAnimator scroller=null;
	private boolean highlightEnabled=true;
	public boolean active;
	private SelectionListener pageListener;
	public boolean paused=false;
	public boolean selectable=true;//isScrollable
	/**
	 * scrollOffset at the start of a drag, or at the last change of drag direction; handleDrag
	 * computes the new offset as this minus deltaY.
	 */
	private int dragStartOffset;
	private boolean dragging=false;
	/**
	 * Captured on each paint so handleTouch can turn a screen y into a y inside the page.
	 */
	private int translateY;
	private Image detailImage=null;
	private LabelItem decoration=null;
	private int cachedCursor=-1;
	 
	 
	 	 
	/**
	 * Cancels any text box timer, lets the subclass rebuild its items, then cancels and forgets
	 * the scroll animation so no stale callback arrives with an old offset.
	 */
	public final void layout(){
		cancelAutoConfirm();  
		//layout all items on child class
		buildItems();  
		stopScroller(); 
	} 
	
	
	 
	
	//The abstract method
	public abstract void buildItems();
	
	  
	
	
	 
	/**
	 * Stores the host that receives URLs from the text box confirm paths.
	 */
	public final void setListener(ViewManager listener) {
		this.textHost = listener;
	}


	
	public final ViewManager getListener() {
		return this.textHost;
	}
	
	 


	/**
	 * Stores the value as the page width without any relayout; setSpacing or moveTo must follow
	 * for layout to use it.
	 */
	public final void setIndex(int width) {
		this.width = width;
	}

 
	/**
	 * Treats the argument as the new height and relayouts at the stored width; moveTo also resets
	 * scrollOffset to 0.
	 */
	public final void setSpacing(int spacing) {
		// relayout with the new height
		moveTo(this.width, spacing);
	}


	  
	/**
	 * Sets the page background color and refreshes the shared tile color.
	 */
	public final void setSelection(int  selection) { 
		new StringBuffer().append("ListPageBase: setBGColor: ").append(selection).toString();
		this.bgColor = selection;
		updateBgCache();
	}
	
	/**
	 * The tile cache is static and keyed only on the last color, so a page with a different color
	 * drops the image and getTileImage rebuilds it on next use.
	 */
	public void updateBgCache () {
		if (cachedBgColor!=bgColor) {
			cachedBgColor = bgColor;
			cachedBgImage = null;
		}
	}


	  
	/**
	 * Stored and passed to scrollBar.setAlignment on the next moveTo.
	 */
	public final void setFocusIndex(int index) {
		this.pageTrack = index;
	}


	  
	/**
	 * Wraps the tag strings of all items in an element named by tag, skipping items that return
	 * null; for tag "list" with items giving "<a/>" and null the result is "<list><a/></list>" in
	 * the platform default encoding. Returns null when tag is null, and each getItem result must
	 * be an Item.
	 */
	public final byte[] toXml() {
		if (this.tag == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append('<'); 
		buffer.append(this.tag);
		buffer.append('>');
		for (int i = 0; i < this.getItemCount(); i++) {
			String str = ((Item) getItem(i)).toTagString();
			if (str != null) {
				buffer.append(str);
			}
		}
		buffer.append("</");
		buffer.append(this.tag);
		buffer.append('>');
		return buffer.toString().getBytes();
	}
	 
	
	public final void setAdapter(ViewManager callback) {
		this.host = callback;
	}	 

  
	/**
	 * Creates a fresh TextItem on each call; moveTo must run afterwards so bottomBarHeight and
	 * detailImage are set before paint uses them.
	 */
	public final void showTextBox(String value, String hint,
			String symbol) { 
		hasTextBox = true;
		textField = new TextItem();
		textField.setPlaceholder(hint);
		textField.setText(value);
		textField.setHint(symbol);
		if (symbol == null) { // without a symbol the text is confirmed directly
			textAutoConfirm = true;
		} else {
			textAutoConfirm = false;
		}
	}

	
	/**
	 * Receives the confirmed text box value, or null from dismiss.
	 */
	public abstract void setText(String newValue);
	
	
	 
	public final void setStyle(LayoutContext listener) {
		this.listener = listener;
	}

	
	 
	/**
	 * Setting scrollToCursor makes the next scrollBy start from the cursor even if it is off
	 * screen, and makes setVisible skip its scroll.
	 */
	public final void selectItem(int index) {
		setCursor(index);  
		this.scrollToCursor = true;
	}

	  
	/**
	 * Indexes outside 0..getItemCount()-1, such as -1, only clear the old selection; a redraw is
	 * requested only when the subclass reports extras and a host is set.
	 */
	public final void setCursor (int index) {
		 
		if (cursorIndex>=0 && cursorIndex < getItemCount()) {
			setItemSelected(cursorIndex, false);
		}			
		
		   
		cursorIndex = index;

		if (cursorIndex>=0 && cursorIndex < getItemCount()) {
			setItemSelected(cursorIndex, true);
		}		
		 
		if (this.hasExtras() && this.host != null) {
			this.host.redrawContent(false);
		}
	}
 
	 
	/**
	 * Forwards to onItemAction only while the cursor item is on screen at the current offset,
	 * passing the cursor index as the first argument.
	 */
	public final boolean hitTest(int action, int keyCode) {
		if (this.cursorIndex != -1 && this.isItemVisible(this.cursorIndex, this.scrollOffset)) {
			return onItemAction(this.cursorIndex, action, keyCode);
		}
		return false;
	}

	 
	/**
	 * Key handling; the two arguments reach the Utils key tests in (x, y) order. While editing,
	 * the text field gets the key first, fire confirms at once and any other key restarts the
	 * auto-confirm countdown. Otherwise the visible cursor item gets the key; if unconsumed, up
	 * and down leave editing or move the cursor, fire and right activate it, left is swallowed,
	 * and other keys try a nearby TextItem and then the text box.
	 */
	public final boolean containsPoint(int y, int x) {  
		boolean consumed = false;
		if (this.editing) {
			consumed = this.textField.onPointerPressed(y, x);
			if (Utils.isDpadFire(x, y)) {
				if (this.textAutoConfirm) {
					this.setText(this.textField.getValue());
					this.host.requestRepaint();
				} else {
					String url = this.getPendingText();
					if (this.textHost != null && url != null) {
						this.textHost.processUrlWithCallback(url, null, null);
					}
				}
				consumed = true;
			} else {
				startAutoConfirm();
			}
			if (consumed) {
				return true;
			}
		}						 
		// Records whether the cursor item saw the key, so fire only activates an item that was
		// visible.
		boolean consulted = false;
		if (this.cursorIndex != -1 && this.isItemVisible(this.cursorIndex, this.scrollOffset)) {
			consumed = onItemKey(this.cursorIndex, y, x);
			consulted = true;
		}
		if (!consumed) { 	 
			boolean key6 = Utils.isDpadDown(x, y);
			boolean key1 = Utils.isDpadUp(x, y); 
			if (key6 || key1) {//moving focused item's position
				// Up or down while editing leaves editing instead of moving the cursor.
				if (this.editing) {
					setTextEditing(false);
					cancelAutoConfirm();
				} else {
					int direction = 1;
					if (key1 ) {
						direction = -1;
					}					
					scrollBy(direction);
				}
			} else {
				if (Utils.isDpadFire(x,y)||Utils.isDpadRight(x,y)) {// confirm key
					if (this.textHost != null && consulted) {
						onItemActivated(this.cursorIndex);
						String url=getItemUrl(this.cursorIndex);
						if(UiTheme.isPlayable(url) && !url.startsWith("rhap://channel")){
							showItemPicker();	
						}						
					}
				}else if(Utils.isDpadLeft(x,y)){//Pg Button up
					consumed=true;
				} else {   
						// Returns false without searching whenever the page has a bottom text box.
						boolean flag= tryFocusTextField();  
						if(flag) {
							consumed=true;
							onItemKey(this.cursorIndex, y, x);
						}
					// If the text box takes the key, editing starts and the auto-confirm countdown
					// begins.
					if (this.hasTextBox && !consumed) {
						consumed = this.textField.onPointerPressed(y, x);
						if (consumed) {
							setTextEditing(true);
							startAutoConfirm();
						}
					}
				}
			} 
		}
		return consumed;
	}
 
	  
	/**
	 * Cancels and forgets the animator, so the next animateScrollTo creates a new one.
	 */
	private void stopScroller() {
		if (this.scroller != null) {
			this.scroller.cancel();
			this.scroller = null;
		}

	}

	
	/**
	 * Only deactivates a running animation and keeps the instance; used to halt scrolling on touch
	 * or deactivation.
	 */
	private void startScroller() {
		if (this.scroller != null) {
			this.scroller.deactivate();
		}
	}

	
	/**
	 * Set by selectItem and cleared by the next scrollBy.
	 */
	private boolean scrollToCursor = false;
	  
	/**
	 * Moves the cursor one selectable item in direction (+1 or -1), wrapping at the ends, and
	 * scrolls at most scrollStep per call. The base offset is the animation target while
	 * animating, so quick repeated presses add up instead of restarting from a half-scrolled
	 * position.
	 */
	public final void scrollBy(int direction) {
		int current = this.scrollOffset;
		if (this.scroller != null && this.scroller.active) {
			current = this.scroller.target;
		}
		int index = cursorIndex;
		
		// A cursor that was scrolled out of view is replaced by the nearest selectable item at the
		// current offset, so movement continues from what is on screen.
		if (!this.showAll && !this.isItemVisible(cursorIndex, current) && !this.scrollToCursor) {
			index = getNearestSelectable(current);
		}
		this.scrollToCursor = false;
		int total = getItemCount();
		int next = index;
		boolean found = false;
		boolean pageBreak = false;
		// Visits at most getItemCount() candidates, so a page with no selectable item ends with
		// found false and next -1.
		for (int i = total; !found && i > 0; --i) {
			next += direction;
			if (next > total - 1) {
				next = 0;
				pageBreak = true;
			}
			if (next < 0) {
				next = total - 1;
				pageBreak = true;
			}
			if (isItemSelectable(next)) {
				found = true;
			}
		}
		if (!found) {
			next = -1;
		}

		int scrollTo = 0;
		if (!this.showAll) {
			if (pageBreak) {
				// Wrapping upward: at the top it jumps to maxScroll and keeps the wrapped cursor;
				// otherwise it only scrolls up, to 0 or by one step, and cancels the wrap. With
				// scrollStep 180, current 100 gives 0 and current 300 gives 120.
				int remaining = 0 - current;
				int topEnd = this.maxScroll;
				if (direction == -1) {
					if (current == 0) {
						scrollTo = topEnd;
					} else {
						scrollTo = 0;
						if (remaining < -this.scrollStep) {
							scrollTo = current - this.scrollStep;
						}
						next = -1;
						pageBreak = false;
					}
				} else if (current >= topEnd) {
					scrollTo = 0;
				} else {
					scrollTo = topEnd;
					if (topEnd - current > this.scrollStep) {
						scrollTo = current + this.scrollStep;
					}
					next = -1;
					pageBreak = false;
				}
			} else {
				// movement within the page
				scrollTo = getItemScrollPos(next);
				int remaining = scrollTo - current;
				if (remaining > this.scrollStep || remaining < -this.scrollStep) {
					if (!isItemVisible(next, current) || !isItemVisible(index, current)) {
						if (remaining > 0) {
							scrollTo = current + this.scrollStep;
						} else {
							scrollTo = current - this.scrollStep;
						}
						if (!isItemVisible(next, scrollTo)) {
							next = -1;
						}
					}
				}
			}
		}
		// A wrap is reported to pageListener, and a true result cancels both the cursor move and
		// the scroll; the flag passed tells whether the wrap target is other than item 0.
		boolean OK = true;
		if (pageBreak && this.pageListener != null
				&& this.pageListener.onSelect(this, next != 0)) {
			OK = false;
		}
		if (OK) {
			if (next != -1) {
				setCursor(next);
			}
			animateScrollTo(scrollTo);
		}
	}
	
	  
	/**
	 * When already at toY it halts any animation and repaints; otherwise it animates from
	 * scrollOffset to toY over 500 ms, and the offset changes arrive through onScrollTo.
	 */
	public final void animateScrollTo(int toY) {
		if (this.scrollOffset == toY) {
			startScroller();
			if (this.host != null) {
				this.host.requestRepaint();
			}
		} else {
			if (this.scroller == null) {
				this.scroller = new ProgressAnimator(this);
			}
			this.scroller.animate(this.scrollOffset, toY, 500L, false);
		}
	}

  
	/**
	 * Builds parallel lists of the playable URLs and labels numbered from 1, and selects the
	 * cursor's position among the playable items. With playable items 1 and 3 and the cursor on 3,
	 * the labels are "1. …" and "2. …" and selected is 1; a cursor on a non-playable item leaves
	 * selected at 0.
	 */
	public void showItemPicker() {
		int streamIndex = 0;
		int selected = 0;
		Vector urls = new Vector();
		Vector names = new Vector();	
		int number = 1;
		int max=this.getItemCount();
		 
		for (int i = 0; i < max; i++) {
			String url = this.getItemUrl(i);
			if(UiTheme.isPlayable(url)) {
				urls.addElement(url);
				names.addElement(new String(number+++". "+getItemLabel(i, 0)));
				if(i==cursorIndex){
					selected = streamIndex;
				}
				streamIndex++;
			}
		}
		MetaDataListener.getInstance().showPicker(urls,names,selected);
	}

	  
	/**
	 * Repaints one item in place: clips to the list area, minus the text box and the indicator
	 * bands used when pointer events are configured, paints it highlighted or plain, then restores
	 * the caller's clip. Items not on the page are ignored.
	 */
	public final void paintItem(Graphics graphics, Item item) { 
		int index = indexOf(item);  
		if (index == -1) {
			return;
		}
		if (this.scrollBar != null && !UiTheme.getInstance().paused) {
			this.scrollBar.paint(graphics);
		}
		boolean reducePainting=AppConfig.getInstance().getBoolean("pointer_events.available",false);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int top = this.topMargin;
		int bottom = this.height - this.topMargin;
		if (reducePainting) {
			if (hasFocus()) {// leave room for the scroll indicator at the top
				int focusSize = ImageCache.imageHeight(59);
				top += focusSize;
				bottom -= focusSize;
			}
			if (this.isEditable()) {// leave room for the scroll indicator at the bottom
				int focusSize = ImageCache.imageHeight(60);
				bottom -= focusSize;
			}
		}
		if (this.hasTextBox) {// reserve at the bottom place to paint the text box
			graphics.setClip(0, top, this.width, bottom-this.bottomBarHeight);
		} else {
			graphics.setClip(0, top, this.width, bottom);
		}
		// Page y of the item: for top 300, scrollOffset 250 and topMargin 20 this is 70.
		int itemY = getItemTop(index) - this.scrollOffset+ this.topMargin;
		int totalHeight = getItemHeight(index);
		if (index == this.cursorIndex && this.highlightEnabled && !this.editing) {
			paintSelected(graphics, itemY);//Paint the item as focused
		} else if (index >= 0) { 
			graphics.setColor(this.bgColor);
			graphics.fillRect(0, itemY, this.width, totalHeight);
			paintItemAt(index, graphics, 0, itemY, totalHeight, false);
		}
		
		// While the text box is edited, the item is shaded with the translucent tiles, clipped to
		// the item's own rectangle.
		if (this.hasTextBox && this.editing) { 
			graphics.clipRect(0, itemY, this.width, totalHeight);
			paintTiles(graphics); // fadeout
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	} 
	  
	/**
	 * Full repaint: limits the clip to the caller's clip on the right and bottom, fills the
	 * background, paints the title bar and the visible items, then the text box band, and finally
	 * restores the caller's clip.
	 */
	public final void paint(Graphics graphics){  
		if (!this.ready) {
			return;
		}
		
		this.translateY=graphics.getTranslateY();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int height=this.height-this.topMargin;
		int currentWidth=this.width;
		// With height 320, topMargin 20 and a clip ending at 200, the painted height becomes 180
		// and then 200 after topMargin is added back.
		if(clipY + clipHeight < height + this.topMargin){//Current clipHeight is less than default 
			height=(clipY + clipHeight) - this.topMargin;
		}
		if(clipX + clipWidth < currentWidth ){
			currentWidth=(clipX + clipWidth) ;
		}
		height+= this.topMargin;
		graphics.setClip(0, 0, currentWidth, height);
		graphics.setColor(this.bgColor);
		graphics.fillRect(0, 0, currentWidth, height);

		// Paint title
		if (this.scrollBar != null) {
			this.scrollBar.paint(graphics);
		}
		graphics.setClip(0, this.topMargin, currentWidth, height-this.topMargin);
		int adjust = paintVisible(graphics);		
		
		if (this.hasTextBox) { 
			// Top of the text box band; with pointer events configured and more content below, the
			// band grows upward by the indicator image height.
			int y=this.height - this.bottomBarHeight;
			if (this.editing) {
				paintTiles(graphics);//This is the edit item's background 
			}
			height = this.bottomBarHeight;//Height of the textBox
			boolean reducePainting=AppConfig.getInstance().getBoolean("pointer_events.available",false);
			if (reducePainting) {// expand the bottom bar				
				int focusSize=ImageCache.imageHeight(59);
				if (this.isEditable()) {
					y -= focusSize;
					height+=focusSize;
				}				
			}			
			graphics.setColor(this.bgColor);
			graphics.fillRect(0, y, this.width, height);
			graphics.drawImage(this.detailImage, 14, y, Graphics.TOP | Graphics.LEFT);
			this.textField.paint(graphics, 0, y - 1, this.height, this.editing);
			// The decoration label is built once, from localized string 1, and drawn at adjust,
			// the y just below the last painted row.
			if (this.pendingIndex == -1 && this.textAutoConfirm) {
				if (this.decoration == null) {
					this.decoration = new LabelItem();
					this.decoration.setText(LocaleResources
							.getString(1), 0);
					this.decoration.process(this.width, this.height,
							this.listener);
				}
				this.decoration.paint(graphics, 0, adjust, this.height, false);
			}		 
		}
		
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}


	
	/**
	 * Paints items from start to end and returns the y just below the last one. If the cursor lies
	 * in the range, its row is painted by paintSelected with getItemPadding as its height, unless
	 * editing, so the rows after it shift by that height. It is synchronized with moveTo so layout
	 * values do not change mid-paint.
	 */
	private synchronized int paintVisible(Graphics graphics) {
		int start;//The first&last index of the displayed item
		int end;
		int itemY;
		if (showAll) {
			start = 0;
			end = this.getItemCount() - 1;
			itemY = this.topMargin;
		} else {
			start = findFirstVisible(this.scrollOffset);
			end = findLastVisible(this.scrollOffset);
			itemY = getItemTop(start) - this.scrollOffset + this.topMargin;
		}
		if (this.cursorIndex < start || this.cursorIndex > end) {
			for (int i = start; i <= end; i++) { // Paint from top to down
				int itemHeight = getItemHeight(i);
				graphics.setColor(this.bgColor);
				graphics.fillRect(0, itemY, this.width, itemHeight);
				paintItemAt(i, graphics, 0, itemY, itemHeight, false);
				itemY += itemHeight;
			}
			return itemY;
		}
		for (int i = start; i < this.cursorIndex; i++) {
			int itemHeight = this.getItemHeight(i);
			graphics.setColor(this.bgColor);
			graphics.fillRect(0, itemY, this.width, itemHeight);
			this.paintItemAt(i, graphics, 0, itemY, itemHeight, false);
			itemY += itemHeight;
		}
		if (this.editing) {
			int itemHeight = this.getItemHeight(cursorIndex);
			graphics.setColor(this.bgColor);
			graphics.fillRect(0, itemY, this.width, itemHeight);
			this
					.paintItemAt(cursorIndex, graphics, 0, itemY, itemHeight,
							false);
			itemY += itemHeight;
		} else {
			itemY += paintSelected(graphics, itemY);
		}

		for (int i = cursorIndex + 1; i <= end; i++) {
			int itemHeight = getItemHeight(i);
			graphics.setColor(this.bgColor);
			graphics.fillRect(0, itemY, this.width, itemHeight);
			this.paintItemAt(i, graphics, 0, itemY, itemHeight, false);
			itemY += itemHeight;
		}
		return itemY;
	}
	
	
	/**
	 * Draws a bevel frame only when the item is selectable, highlighting is on and the theme is
	 * enabled, then paints the item focused under the same conditions. The returned height is
	 * getItemPadding, not getItemHeight.
	 */
	private int paintSelected(Graphics graphics, int y) {// Maybe not painted;
		// returns height
		int h = getItemPadding(this.cursorIndex);
		boolean isSelectable = isItemSelectable(this.cursorIndex);
		if (isSelectable && this.highlightEnabled && Theme.getInstance().enabled) {
			BevelPainter.drawFrame(graphics, 0, y, this.width, h);
		}
		this.paintItemAt(this.cursorIndex, graphics, 0, y, h, this.highlightEnabled
				&& isSelectable);
		return h;
	}

	
	  
	/**
	 * Layout order matters: the title bar sets topMargin and the text box sets bottomBarHeight
	 * before viewHeight and scrollStep are derived, and computeLayout runs before ready is set and
	 * scrollOffset returns to 0. bottomBarHeight comes from the text field's index field after
	 * setIndex(0), minus 4.
	 */
	public final synchronized void moveTo(int width, int height) {
		this.width = width;
		this.height = height;
		this.topMargin = 2;
		if (scrollBar != null) {
			scrollBar.setAlignment(this.pageTrack);
			scrollBar.layoutWithWidth(this.width);
			this.topMargin = this.scrollBar.getHeight();
		}
		if (this.hasTextBox) {// Re-layout the TextBox at the bottom
			textField.listener = this.host;
			textField.process(this.width, this.height, listener);
			textField.handleKey(this.bgColor);
			textField.setIndex(0);
			this.bottomBarHeight = textField.index - 4;
			this.detailImage = DetailText.createGradient(this.width);
		} else {
			this.bottomBarHeight = 0;// Height of the text box
		}
		
		this.viewHeight = this.height - this.topMargin - this.bottomBarHeight;
		this.scrollStep = (2 * viewHeight) / 3;
		computeLayout();
		this.ready = true;
		scrollOffset=0;
	}


	  
	/**
	 * Leaves the cursor unchanged when pendingIndex is -1.
	 */
	public final void restoreCursor() {
		int pendingIndex=this.pendingIndex;
		if (pendingIndex != -1) {
			setCursor(pendingIndex);
		}
		 
	}

	
	// <<<<<< ListPageBase: Interfaces to implement
	
	 
	public abstract int getItemCount();
	/**
	 * Bottom of the last item, set by computeTotalHeight; handleTouch ignores presses below it.
	 */
	public int totalHeight;
	 
	public abstract int indexOf(Item item);
	 
	public abstract int getItemHeight(int pos);
	 
	public abstract int getItemPadding(int index);
	 
	public abstract int getItemScrollPos(int index);
	
	public abstract int getNearestSelectable(int currentOffset);
	 
	public abstract Object getModel();
	 
	public abstract String getItemUrl(int pos);
	 
	public abstract String getItemLabel(int index, int flags);

	
	 
	public abstract boolean isItemSelectable(int index);

	  
	public abstract void onItemActivated(int index);
	
	 
	public abstract void computeLayout();
	
	 
	/**
	 * totalHeight is the last item's top plus its height; maxScroll is that minus viewHeight, or 0
	 * in showAll mode. For a bottom at 770 and viewHeight 270, maxScroll is 500; it goes negative
	 * when the content is shorter than the view. An empty list leaves both values unchanged.
	 */
	public final void computeTotalHeight() {
		int numItems = getItemCount() - 1;
		if (numItems >= 0) {
			this.totalHeight = getItemTop(numItems)
					+ getItemHeight(numItems);
			this.maxScroll = 0;
			if (!this.showAll) {
				this.maxScroll = this.totalHeight - this.viewHeight;
			}
		}
	}

	
	/**
	 * Assigned only by computeTotalHeight; used as the scroll limit by scrollBy, handleTouch and
	 * handleDrag.
	 */
	private int maxScroll;
	
	public abstract void paintItemAt(int position, Graphics graphics, int x, int y,
			int height, boolean focused);
			
	public abstract void setItemFocused(int index, boolean active);
	public abstract void setItemSelected(int index, boolean focused) ;
	public abstract void setItemActive(int index,boolean active) ;	
	public abstract boolean onItemKey(int direction,int keyCode,  int action);
	public abstract boolean onItemAction(int action, int keyCode, int selectedIndex);
	
	public final TitleBar getRenderer() {
		return this.scrollBar;
	}
	
	/**
	 * Animator callback that posts the offset to the UI thread through host, so scrollOffset
	 * changes alongside painting; during a fling the cursor follows the nearest selectable item.
	 */
	public final void onScrollTo(ProgressAnimator source, final int offset) {
		this.host.callOnUi(new Runnable() {

			public void run() {
				ListPageBase.this.scrollOffset = offset;
				if (ListPageBase.this.dragMoved) {
					ListPageBase.this.snapToCursor();
				}
				ListPageBase.this.host.requestRepaint();
			}
		});
	}

	/**
	 * Moves the cursor to the selectable item nearest the current offset, and keeps it if that
	 * item is not selectable.
	 */
	private void snapToCursor() {
		int cursorIndex = getNearestSelectable(scrollOffset);
		if (isItemSelectable(cursorIndex))
			setCursor(cursorIndex);
	}
	
	 
	/**
	 * Clears the drag flags so later animation frames stop moving the cursor.
	 */
	public final void onScrollFinished() {
		this.dragMoved = false;
		this.dragging = false;
	}

	  
	/**
	 * Sets highlighting, then scrolls: when hiding, with no cursor or with scrollToCursor pending
	 * it only returns to the top if isAtStart; a cursor on a nonzero pendingIndex also returns to
	 * the top; otherwise the cursor's scroll position is brought into view.
	 */
	public final void setVisible(boolean flag) {
		this.highlightEnabled = flag;
		if (!flag || this.cursorIndex < 0 || this.scrollToCursor) {
			if (isAtStart()) {
				animateScrollTo(0);
			}
			return;
		}
		if (this.cursorIndex == this.pendingIndex && this.pendingIndex != 0) {
			animateScrollTo(0);
			return;
		}
		int scrollPos = getItemScrollPos(this.cursorIndex);
		animateScrollTo(scrollPos);
	}


	  
	/**
	 * The listener can veto wraparounds in scrollBy.
	 */
	public final void setItems(SelectionListener listener) {
		this.pageListener = listener;
	}


 
	/**
	 * onActiveChanged runs only when the value actually changes.
	 */
	public final void setEnabled(boolean flag) { 
		
		new StringBuffer().append("ListPageBase: setActive(").append(flag).append(")").toString();
		if (flag != this.active) {
			this.active = flag;
			onActiveChanged(flag);
		}
	}	

  	
	/**
	 * On deactivation it also cancels the text box timer and halts scrolling; on activation with
	 * an out-of-range cursor it falls back to pendingIndex.
	 */
	public void onActiveChanged(boolean flag) {
		
		for (int i = 0; i < this.getItemCount(); ++i) {
			this.setItemFocused(i, flag);
		}
		if (!flag) {
			cancelAutoConfirm();
			if (isScrolling()) {
				startScroller();
			}
		}
		
		if (this.textField != null) {
			textField.updateFocus(flag);
		}
		if (flag && (this.cursorIndex < 0 || this.cursorIndex >= this.getItemCount())) {
			restoreCursor();
		} 
	}

	  
	public final boolean isScrollable() {
		return this.selectable;
	}

	/**
	 * Multiplies fling velocity into pixels; a velocity of 4 scrolls 120 pixels.
	 */
	private static final int SCROLL_SPEED = 30;
	
	/**
	 * True between a fling and onScrollFinished, so onScrollTo moves the cursor as the list
	 * scrolls.
	 */
	private boolean dragMoved = false;
	 
		
	 
	/**
	 * Maps a y inside the list to an item index. It first finds the item whose bottom reaches
	 * scrollOffset, turns that bottom into a visible y, then adds heights until one passes y. With
	 * 100-pixel items, scrollOffset 150 and y 120: item 1 ends at visible y 50 and item 2 at 150,
	 * so 2 is returned. A y past the last item gives the last index, or -1 when the first found
	 * item is the last.
	 */
	public final int findItemAt(int y) {	     
		    int total = getItemCount();	     
		    if (getItemCount()==0) {
			return -1;
		}
	    int i; 
	    int offset=0;
		if (showAll) {
			i = 0;
			offset= getItemHeight(0);
		} else {
			i=-1;
			for (int j = 0; j < total; j++) {//Add up the height of each item in sequence
				offset+= getItemHeight(j);
				if (offset >= scrollOffset) {//i displays at the center/top of the page
					i = j;
					break;
				}
			}
			offset -= scrollOffset;
		}
		
		
		if (offset> y) {
			return i;
		}
		if (i+1 == total) {
			return -1;
		}
		for (int j = i + 1; j < total; ++j) { 
			offset += getItemHeight(j);
			if (offset > y) {
				return j;
			}
		}
		return total - 1;
	} 
	
	  
	/**
	 * States 0 and 1 halt the animation and move the cursor to the touched selectable item, which
	 * then gets the event. State 4 is a fling that the cursor item may take, or else it scrolls.
	 * All other states go to handleDrag.
	 */
	public final int handleTouch(TouchState state) {
		if (state.state == 0 || state.state == 1) {
			if (isScrolling()) {
				startScroller();
			} 
			int y = translateY;
			y = state.getStartY() - y;
			// Presses below the content return 0 without touching the cursor.
			if (y  > this.totalHeight) {
				return 0;
			}
			int index = findItemAt(y);
			if (index == -1) {
				return -1;
			}
			// leave alone if items are disabled
			boolean scrollable = isItemSelectable(index);
			if (scrollable) {
				int syncSelectedIndex = index;
				setCursor(syncSelectedIndex);    
				return onItemEvent(this.cursorIndex, state);
			} else {
				return 0;
			}
			} else if(state.state == 4){						
				if(onItemEvent(this.cursorIndex, state)==1)
					 return 1;
				 this.dragging = true;
				 this.dragMoved = true;
				 this.dragStartOffset = this.scrollOffset; 
					 // Starts from the animation target when animating, so repeated flings add up;
					 // offset 200 with velocity 4 gives 80, clamped to 0..maxScroll.
					 int scrollTo = (isScrolling() ? scroller.target : scrollOffset) - 
						SCROLL_SPEED * state.getVelocityY() ;
					if (scrollTo > maxScroll) {
						scrollTo = maxScroll;
					}
					if (scrollTo < 0) {
						scrollTo = 0;
					}
					animateScrollTo(scrollTo);
				 return 1;
				}			
		this.dragMoved = false; 
		return handleDrag(state);
	}

	public final boolean isScrolling() {
		if (this.scroller != null && this.scroller.active) {
			return true;
		} else {
			return false;
		}
	}

	

	/**
	 * The cursor item sees every drag event first, and state 3 ends the drag. In showAll mode,
	 * dragging beyond the cursor item's height resets the drag deltas and feeds containsPoint a
	 * fixed pair of arguments, one pair per direction, after checking that a selectable item
	 * exists on that side. Otherwise scrollOffset follows the finger and the cursor snaps to the
	 * nearest selectable item.
	 */
	private int handleDrag(TouchState state) {
		boolean isReturned = onItemEvent(this.cursorIndex, state) == 1;
		if (isReturned) {
			return 1;
		}  	
		if(state.state == 3){
			this.dragging = false;
			return 1;
		} 
		if (!this.dragging) {
			this.dragging = true;
			this.dragStartOffset = this.scrollOffset;
		}		
		
		if ((state.marked && state.horizontal)) {// do nothing
			return 0;
		}				
		if (this.showAll) {
			if (state.getDeltaY() > getItemHeight(this.cursorIndex)) {
				if (!hasPrevSelectable()) {
					return 1;
				}
				state.deltaY = 0;
				state.dragY = 0;
				this.containsPoint(-1, 1);
				return 1;
			}
			if (state.getDeltaY() < -getItemHeight(this.cursorIndex)) {
				if (!hasNextSelectable()) {
					return 1;
				}
				state.deltaY = 0;
				state.dragY = 0;
				this.containsPoint(-2, 6);
				return 1;
			}
			return -1;
		}
		
		if (state.getDragY() == 0) {
			return 1;
		}
		// A reversal restarts the drag from the current offset so the list does not jump back.
		if ((state.getDeltaY() < 0 && state.getDragY() > 0)
				|| (state.getDeltaY() > 0 && state.getDragY() < 0)) {// change
																		// of
																		// direction.
			state.deltaY = state.getDragY();
			this.dragStartOffset = this.scrollOffset;
		}
		
		// For example, dragStartOffset 300 and deltaY 120 give 180.
		int newOffset = this.dragStartOffset - state.getDeltaY();
		// The limit is the last item's scroll position, or maxScroll when the last item is taller
		// than the view.
		int maxOff = getItemScrollPos(getItemCount() - 1);
		if (getItemHeight(getItemCount() - 1) > this.viewHeight) {
			maxOff = this.maxScroll;
		}

		boolean limitReached = false;
		if (newOffset > maxOff) {
			// Adjusts deltaY so dragStartOffset - deltaY equals maxOff: with maxOff 500 and
			// newOffset 540, deltaY grows by 40.
			state.deltaY = state.getDeltaY() - maxOff + newOffset;
			newOffset = maxOff;
			limitReached = true;
		}
		if (newOffset < 0) {
			newOffset = 0;
		}
		
		
		this.scrollOffset = newOffset;
		int prevCursor = this.cursorIndex;
		snapToCursor();
		// At the bottom limit the snapped cursor can lag, so it is moved to the first selectable
		// item after the previous cursor, which keeps the last items reachable.
		if (limitReached && prevCursor >= this.cursorIndex
				&& this.cursorIndex < getItemCount() - 1) {
			for (int i = prevCursor + 1; i < getItemCount(); ++i) {
				if (isItemSelectable(i)) {
					setCursor(i);
					break;
				}
			}
		}
		
		// When the limit is hit with a negative drag, the cursor keeps its previous position
		// instead of moving back.
		if (limitReached && this.cursorIndex < prevCursor
				&& state.getDragY() < 0) {
			setCursor(prevCursor);
		} 
		if (this.host != null) {
			this.host.requestRepaint();
		}
		return 1;
	}

	/**
	 * True when a selectable item exists before the cursor.
	 */
	private boolean hasPrevSelectable() {
		for (int index = cursorIndex - 1; index >= 0; --index) {
			if (isItemSelectable(index)) {
				return true;
			}
		}
		return false;
	}
	
	
 
	/**
	 * True when a selectable item exists after the cursor.
	 */
	private boolean hasNextSelectable() {
		for (int index = cursorIndex + 1; index < getItemCount(); ++index) {
			if (isItemSelectable(index)) {
				return true;
			}
		}
		return false;
	}
	

	 
	public abstract Object getItem(int index);//Here found the Item(page),Not the html tag <item></item>
	 
	public abstract int onItemEvent(int index, TouchState state);
	 
	public abstract boolean hasExtras();

	 
	/**
	 * Leaves editing and stops the timer; the text is cleared through setText(null) only when no
	 * pendingIndex is set. host must be set when hasExtras is true.
	 */
	public final void dismiss() {
		setTextEditing(false);
		cancelAutoConfirm();
		if (textField != null) {
			textField.setPlaceholder(null);
		}
		if (this.pendingIndex == -1) {
			if (textField != null) {
				textField.updateFocus(false);
			}
			setText(null);
		}
		if (hasExtras()) {
			this.host.redrawContent(false);
		}
	}

	
 
	public abstract boolean isAtStart();
	
	 
	public abstract boolean isAtEnd();
	
	 
 
	/**
	 * Runs under timerLock; since Java monitors are reentrant, startAutoConfirm and the timer task
	 * can call it while already holding the lock.
	 */
	private void cancelAutoConfirm() {
		synchronized (timerLock) {
			if (this.autoConfirmTimer != null) {
				this.autoConfirmTimer.cancel();
				this.autoConfirmTimer = null;
			}
		}
	}
	 
	/**
	 * Replaces any running timer with one whose delay and period are the configured timeout, 2500
	 * ms by default. On its first run the task cancels its own timer, so it confirms once unless
	 * restarted; a task whose timer was replaced sees the identity check fail and returns.
	 */
	public final void startAutoConfirm() {
		synchronized (timerLock) {
		cancelAutoConfirm();
		AppConfig config=AppConfig.getInstance();
		int timeout=config.getInt("auto.confirm.timer",AUTO_CONFIRM_REPEAT_TIMER);
		final Timer timer = new Timer();
		this.autoConfirmTimer = timer; 
		this.autoConfirmTimer.schedule(new TimerTask() {
			public void run() {
				// Only the timer still set confirms; the lock is not held while confirming.
				synchronized (timerLock) {
					if (ListPageBase.this.autoConfirmTimer != timer) {
						return;
					}
					ListPageBase.this.cancelAutoConfirm();
				}
				ListPageBase.this.confirmAuto();
			}
		}	, timeout , timeout);
		}
	}

	
	 
	/**
	 * Called from the Timer's thread, not the UI thread; uses the same two confirm paths as the
	 * fire key in containsPoint.
	 */
	private void confirmAuto() {
		if (this.textAutoConfirm) {
			this.setText(this.textField.getValue());
			this.host.requestRepaint();
		} else {
			String url = getPendingText();
			if (textHost != null && url != null) {
				this.textHost.processUrlWithCallback(url, null, null);
			}
		}
	}

	
	/**
	 * True while content remains below the view (scrollOffset < maxScroll); paint code uses it to
	 * reserve the lower indicator band.
	 */
	public final boolean isEditable() {
		boolean focused = false;
		if (showAll) {
			return false;
		}
		if (scrollOffset < this.maxScroll) {
			focused = true;
		}
		return focused;
	}
	 
	/**
	 * True once the view is scrolled past the top; paintItem uses it to reserve the upper
	 * indicator band.
	 */
	public final boolean hasFocus() {
		boolean focused = false;
		if (showAll) {
			return false;
		}
		if (this.scrollOffset > 0) {
			focused = true;
		}
		return focused;
	}
	

	/**
	 * Stores null under the key "PAGE_TRACK_ID" in UiTheme.
	 */
	public void trackPage() {
		UiTheme.putObject("PAGE_TRACK_ID", null);
	}
	
		
	public boolean tracking;
	
	/**
	 * Applies the flag to every item and calls trackPage only when enabling.
	 */
	public final void setFocusable(boolean focusable) {
		this.tracking = focusable;
		int max = getItemCount();
		for (int i = 0; i < max; ++i) {
			setItemActive(i, focusable);
		}
		 
		if (focusable) {
			trackPage();
		}
	}
	
	 
 
	public abstract int getItemTop(int pos);
	
	 
	/**
	 * Returns the first item whose bottom reaches y, or -1 for an empty list; with 100-pixel items
	 * and y 150 this is item 1, whose bottom is 200.
	 */
	public final int findFirstVisible(int y) {
		int total = getItemCount();
		for (int i = 0; i < total; ++i) {
			int top = getItemTop(i);
			if (top >= y) {
				return i;
			}
			int bottom = top + getItemHeight(i);
			if (bottom >= y) {
				return i;
			}
		}
		return -1;
	}

	
 
	/**
	 * Returns the last item whose top is above y + viewHeight; with 100-pixel items, y 150 and
	 * viewHeight 270 the limit is 420, giving item 4.
	 */
	public final int findLastVisible(int y) {
		y += this.viewHeight;
		for (int i = getItemCount() - 1; i >= 0; --i) {
			if (getItemTop(i) < y) {
				return i;
			}
		}
		return -1;
	}
	
	 
	/**
	 * Overlap test of the item against offset..offset+viewHeight: top 300 and height 100 at offset
	 * 250 with viewHeight 270 is visible because 400 > 250 and 300 < 520. The result is cached
	 * only for the cursor at the current scrollOffset, and the cache holds while both stay
	 * unchanged.
	 */
	public final boolean isItemVisible(int index, int offset) {
		if (this.showAll) {
			return true;
		}
		if (index == this.cursorIndex && this.cursorIndex == this.cachedCursor  && this.cachedIndex == offset) {
			return this.cachedFlag;
		}
		boolean visible = (getItemTop(index) + getItemHeight(index) > offset
				&& getItemTop(index) < offset + viewHeight);
		if (index == cursorIndex && offset == scrollOffset) {
			this.cachedFlag = visible;
			this.cachedIndex = offset;
			this.cachedCursor = cursorIndex; 
		}
		return visible;
	}
	
 
	/**
	 * Returns the hint, which is the symbol passed to showTextBox; the confirm paths use it as a
	 * URL. Null before any text box exists.
	 */
	public final String getPendingText() {
		if (textField == null) {
			return null;
		}
		return this.textField.getHint();
	}

	
	 
	/**
	 * A redraw and repaint are requested only when the subclass reports extras and a host is set.
	 */
	public void setTextEditing(boolean flag) {
		if (textField != null) {
			textField.setSelected(flag); 
		}
		this.editing=flag;
		if (flag && textField != null) {
			textField.updateFocus(true);
		}
		
		if (hasExtras() && this.host != null) {
			this.host.redrawContent(false);
			this.host.requestRepaint();
		}
	}

	
	/**
	 * Popup menu built lazily by onProgress and returned by getSink; null until the first entry is
	 * added.
	 */
	private PopupMenu notes;
	 
	public final void onProgress(String shortcut, String label, int action) {
		if (this.notes == null) {
			this.notes = new PopupMenu();
		}
		this.notes.addItem(shortcut, label, action);
	}


	
	public final PopupMenu getSink() {
		return this.notes;
	}
	

	
	/**
	 * Replaces the default title, localized menu item 10, with a new entry.
	 */
	public final void setTitle(String menuTitle) {
		this.title = new MenuEntry(menuTitle, "", 2, false);
	}

  
	/**
	 * Covers the whole page, from 0 to height and width inclusive, with 40-pixel tiles; the
	 * current clip limits what is actually drawn.
	 */
	private void paintTiles(Graphics g) {
		Image image = getTileImage();
		for (int i = 0; i <= this.height; i += image.getHeight()) {
			for (int j = 0; j <= this.width; j += image.getWidth()) {
				g.drawImage(image, j, i, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	
	 
	/**
	 * Builds a 40 by 40 ARGB image of cachedBgColor with alpha 0xB4, so rows beneath stay partly
	 * visible. It uses the shared cachedBgColor, which updateBgCache must have set to this page's
	 * color.
	 */
	private static Image getTileImage() {	
		if (cachedBgImage != null) {
			return cachedBgImage;
		}
		int[] data = new int[1600];// Buffer width * height
		for (int i = 0; i < 40; i++) {
			for (int j = 0; j < 40; j++) {
				data[i*40+j] = 0xB4000000 | cachedBgColor;
			}
		}
		
		cachedBgImage = Image.createRGBImage(data, 40, 40, true);// keep the alpha channel
		return cachedBgImage;
	}
	
	
	 
	/**
	 * Finds the nearest visible TextItem at or above the cursor and the nearest below it, then
	 * moves the cursor there and scrolls it into view. A tie goes to the lower one: with the
	 * cursor on 5, up on 3 and down on 7, 2 < 2 is false, so 7 is chosen.
	 */
	public final boolean tryFocusTextField() {
		if (hasTextBox ) {
			return false;
		}
		boolean found;
		int index , up = -1;
		int down = -1;
		for (index = cursorIndex; index >= 0; --index) {
			Object item = getItem(index);
			if (item instanceof TextItem) {
				if (!this.isItemVisible(index, scrollOffset)) {
					continue;
				}
				up = index;
				break;
			}
		}
		int max = getItemCount();
		for (index = cursorIndex + 1; index < max; ++index) {
			Object item = getItem(index);
			if (item instanceof TextItem) {
				if (!isItemVisible(index, scrollOffset)) {
					continue;
				}
				down = index;
				break;
			}
		}
		if (up >= 0 && down >= 0) {
			if (cursorIndex - up < down - cursorIndex) {
				index = up;
			} else {
				index = down;
			}
		} else if (up >= 0) {
			index = up;
		} else {
			index = down;
		}
		if (index != -1) {
			setCursor(index);//Try to focus the TextField
			animateScrollTo(getItemScrollPos(cursorIndex));
			found = true;
		} else {
			found = false;
		}
		return found;
	}
	
	 
	/**
	 * Returns the vector itself, so callers change the page's list directly.
	 */
	public final Vector getChildren() {
		return this.items;
	}

	
	  
	/**
	 * Sets locked, which isFocused returns.
	 */
	public final void setActive2(boolean flag) {
		this.locked = flag;
	}
	  
	public final boolean isFocused(){
		return this.locked;
	}
	 
	/**
	 * Returns false regardless of the item count.
	 */
	public boolean isEmpty() {
		return false;
	}
	

}
