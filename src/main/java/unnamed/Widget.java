/*
 * Control with numbered visual states that keeps one painter per state in a SlotTable, holds its
 * state in the bit fields flags3, stateFlags and eventFlags, and can bind a shortcut key through
 * the WindowManager. Pointer callbacks (onPause, onResume, onShow, onHide, onClose, onDispose) act
 * only while the widget is enabled and focusable; they turn the event target into a local point,
 * update the fixed bit, tell the parent, and call the overridable onLayout, onHover, onDrag,
 * onPress and onRelease hooks. Activation sends the action string to BaseMidlet together with
 * actionTarget. The layout helpers center images inside the margins.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget extends Widget2 implements MenuItem2 {
	/**
	 * Single-item select menu shared by every widget, built on first use.
	 */
	private static Vector selectCache;
	/**
	 * Bits: 1 visible, 2 focusable, 4 read like disabled when choosing a color, 8 key bound, 0x20
	 * input locked, 0x40 pressed.
	 */
	public byte flags3;
	public byte mode;
	/**
	 * Bits: 1 request layout after a state change, 2 pointer events drive the fixed bit, 4 onShow
	 * keeps the fixed bit set, 8 report pointer events to the parent.
	 */
	public short eventFlags;
	public int recordId;
	/**
	 * Never below 1; setState clamps state indexes to maxStates - 1.
	 */
	public byte maxStates;
	// low 4 bits: current state; 0x100: fixed; 0x200: disabled
	public short stateFlags;
	public SlotTable slots;
	/**
	 * Content painter that is drawn only while the fixed bit (0x100) is set.
	 */
	public OverlayPainter renderer;
	public char keyChar;
	public String action;
	public CommandHandler actionTarget;
	public Object tag;

	public Widget(Rect rect) {
		this(rect, 1, 0);
	}
	public Widget(Rect rect, int maxStates, int stateFlags) {
		super(rect);
		this.maxStates = (byte)Math.max(maxStates, 1);
		// Only the low 4 bits survive, so a caller can set the initial state here but not the
		// fixed or disabled bits.
		this.stateFlags = (short)(stateFlags &= 0xF);
		this.slots = new SlotTable(maxStates);
		// Widgets start focusable, with pointer presses driving the fixed bit.
		this.flags3 |= 2;
		this.eventFlags |= 2;
		this.mode = 3;
	}

	public final int getIndex() {
		return this.recordId;
	}
	public final void setMode(int mode) {
		if (this.mode != mode) {
			this.mode = (byte)mode;
			requestLayout();
			invalidate();
		}
	}
	public void onStateChanged(int state) {
	}

	public final void setPressed(boolean flag) {
		byte oldFlags = flags3;
		// -65 is every bit except 0x40; the callback runs only when the bit actually changes.
		byte newFlags = flag ? (byte)(flags3 | 0x40) : (byte)(flags3 & -65);
		if ((oldFlags ^ newFlags) != 0) {
			flags3 = newFlags;
			this.onPressedChanged(flag);
		}
	}
	public void onPressedChanged(boolean flag) {
		// A press reports state 9 and a release reports state 1.
		if (flag)
			onStateChanged(9);
		else
			onStateChanged(1);
	}

	public final void bindKey(char key) {
		WindowManager mgr = BaseMidlet.getInstance().displayManager;
		// The key is registered at once only if the widget is attached to a root; otherwise
		// onRootAttached registers it later. For key 0 the old keyChar is removed first and
		// cleared afterwards, since removal needs it.
		if (key > 0) {
			this.keyChar = key;
			flags3 |= 8;
			if (root != null)
				mgr.addKeyHandler(this, keyChar);
		} else {
			mgr.removeKeyHandler(keyChar);
			this.keyChar = '\0';
			flags3 &= -9;
		}
	}
	public final boolean handlesEvent(UiCommand ev) {
		if ((flags3 & 8) == 0)
			return false;
		if (hidden || !isEnabled())
			return false;
		// Only kind 0 events whose count equals the bound key trigger activation.
		if (ev.kind == 0 && ev.count == keyChar) {
			activate();
			return true;
		}
		return false;
	}

	public void onBegin(UiCommand ev) {
		// A count of -5 activates directly; every other event goes to the superclass.
		if (ev.count == -5)
			this.activate();
		else
			super.onBegin(ev);
	}
	public boolean handleMessage(String url, int flag) {
		return false;
	}

	public void onRootAttached() {
		// Brings the key registration in line with whether a root is now attached.
		if ((flags3 & 8) != 0) {
			WindowManager mgr = BaseMidlet.getInstance().displayManager;
			if (root != null)
				mgr.addKeyHandler(this, keyChar);
			else
				mgr.removeKeyHandler(keyChar);
		}
	}

	public final OverlayPainter getPainter() {
		return (OverlayPainter)slots.getSlot(0, false);
	}
	public final void setPainter(OverlayPainter painter) {
		slots.putSlot(painter, 0);
		// Slot 0 becomes the active painter only when stateFlags is zero, meaning state 0, not
		// fixed and not enabled-disabled bit clear.
		if (this.stateFlags == 0)
			this.painter = painter;
		if (hasPainter())
			invalidate();
	}

	public final void setContent(OverlayPainter renderer) {
		if (this.renderer != renderer) {
			this.renderer = renderer;
			onContentChanged(renderer);
			// The content is drawn only while fixed, so a repaint is requested only then.
			if ((stateFlags & 0x100) != 0)
				invalidate();
		}
	}
	public void onContentChanged(OverlayPainter content) {
	}
	public Rect getLayoutBounds() {
		return this.getContentBounds();
	}
	public void paintContent(Graphics g, Rect rect) {
		if (renderer != null) {
			Rect bounds = getLayoutBounds();
			// Bounds that are null or empty skip painting.
			if (bounds != null && bounds.width > 0 && bounds.height > 0)
				renderer.paint(g, bounds, rect);
		}
	}
	public void onPaint(Graphics g, Rect r, WidgetFactory s) {
	}

	public final void paintContent(Graphics g, Rect rect, WidgetFactory wfactory) {
		if ((stateFlags & 0x100) != 0)
			paintContent(g, rect);
		// Content is painted first, so onPaint draws over it.
		onPaint(g, rect, wfactory);
	}

	/**
	 * i is ignored; the default style supplies the factory.
	 */
	public final int resolveDefault(int i) {
		return getStateCode(getDefaultStyle());
	}
	public int getStateCode(WidgetFactory wfactory) {
		int i = -1;
		// The color key depends on whether the root is opaque: -3, -2 or -1 when it is not, and
		// -1003, -1002 or -1000 when it is. Disabled or flags3 bit 4 wins over fixed, so a fixed,
		// enabled widget under an opaque root gets -1002.
		if (!isHostReady())
			if ((stateFlags & 0x200) != 0 || (flags3 & 4) != 0)
				i = -3;
			else if ((stateFlags & 0x100) != 0)
				i = -2;
			else
				i = -1;
		else if ((stateFlags & 0x200) != 0 || (flags3 & 4) != 0)
			i = -1003;
		else if ((stateFlags & 0x100) != 0)
			i = -1002;
		else
			i = -1000;
		return wfactory.getColor(i);
	}

	public final IntTable orDefault(IntTable table, int i) {
		if (table == null)
			return getDefaultStyle().getKeyStyle(i);
		return table;
	}
	public final int getStateFor(IntTable table) {
		int state = stateFlags;
		// If the state index is past the table size, the low 4 bits are cleared and only the fixed
		// and disabled bits stay; e.g. state 3 with a table of size 2 while fixed looks up 0x100.
		if (getState() >= table.getSize())
			state &= 0xFFFFFFF0;
		return table.getInt(state, true);
	}
	public final IntTable initImage(IntTable table, int i, TextLabel label, int j, int k) {
		if (table == null)
			table = getDefaultStyle().getKeyStyle(i).copy();
		table.setInt(j, k);
		if (label != null)
			label.setColor(table.getInt(stateFlags, true));
		return table;
	}

	public final boolean isHostReady() {
		boolean flag = false;
		if (root != null)
			flag = root.isOpaque();
		return flag;
	}
	public final void setInputLocked(boolean flag) {
		if (flag)
			flags3 |= 0x20;
		else
			flags3 &= -33;
	}

	public String getAction() {
		return action;
	}
	public void setAction(String s) {
		this.action = s;
	}
	public CommandHandler getActionTarget() {
		return actionTarget;
	}
	public void setActionTarget(CommandHandler ch) {
		this.actionTarget = ch;
	}
	public Object getPayload() {
		return this.tag;
	}
	public void setTag(Object obj) {
		this.tag = obj;
	}
	public void setChildAt(int i, int j) {
		// The slot at index i becomes the active painter; j goes unused.
		this.painter = (OverlayPainter)this.slots.getSlot(i, true);
	}
	public final int getState() {
		return stateFlags & 0xF;
	}
	public final void setState(int i) {
		// The request is compared before it is clamped, e.g. maxStates 3 and i = 7 stores state 2;
		// the fixed and disabled bits are kept.
		if (i != (stateFlags & 0xF)) {
			i = Math.max(Math.min(i, maxStates - 1), 0);
			stateFlags &= 0xFFFFFFF0;
			stateFlags |= i;
			// The whole stateFlags value, fixed and disabled bits included, is passed as the slot
			// index.
			setChildAt((int)stateFlags, 4);
			if ((eventFlags & 1) != 0)
				this.requestLayout();
			this.invalidate();
		}
	}
	public final boolean isEnabled() {
		if ((stateFlags & 0x200) == 0)
			return true;
		return false;
	}
	public final void setEnabled(boolean flag) {
		// -513 clears only the disabled bit 0x200; the parent hears change code 2.
		short newFlags = flag ? (short)(stateFlags & -513) : (short)(stateFlags | 0x200);
		if ((stateFlags ^ newFlags) != 0) {
			stateFlags = newFlags;
			setChildAt((int)stateFlags, 2);
			if (parent != null)
				parent.onChildChanged(this, 2);
			if ((eventFlags & 1) != 0)
				this.requestLayout();
			this.invalidate();
		}
	}
	public final void setRelayout(boolean flag) {
		byte flags = flags3;
		// Bit 4 makes getStateCode choose the disabled color keys.
		byte f = flag ? (byte)(flags3 | 4) : (byte)(flags3 & -5);
		if ((flags ^ f) != 0) {
			flags3 = f;
			this.invalidate();
		}
	}
	public final boolean isFocusable() {
		if ((flags3 & 2) != 0)
			return true;
		return false;
	}
	public final void setFocusable(boolean flag) {
		if (flag)
			flags3 |= 2;
		else
			flags3 &= -3;
	}
	public final boolean isFixed() {
		if ((stateFlags & 0x100) != 0)
			return true;
		return false;
	}
	public final void setFixed(boolean flag) {
		short newFlags = flag ? (short)(stateFlags | 0x100) : (short)(stateFlags & -257);
		if ((stateFlags ^ newFlags) != 0) {
			stateFlags = newFlags;
			setChildAt((int)stateFlags, 1);
			if ((eventFlags & 1) != 0)
				this.requestLayout();
			this.invalidate();
		}
	}
	public final boolean isVisible() {
		if ((flags3 & 1) != 0)
			return true;
		return false;
	}
	public final void setVisible(boolean flag) {
		if (flag)
			flags3 |= 1;
		else
			flags3 &= -2;
	}
	public final void setEventFlags(int i, int j) {
		// Clears the bits in j, then sets the bits in i; e.g. eventFlags 3 with i = 8 and j = 2
		// becomes 9.
		eventFlags = (short)(i | eventFlags & ~j);
	}
	public int getValue() {
		return 0;
	}
	public String toDisplayString() {
		return Integer.toString(getValue());
	}

	public static boolean dispatchAction(String url, CommandHandler ch, MenuItem2 item) {
		return BaseMidlet.getInstance().dispatchAction(url, ch, item);
	}
	public boolean updateEnabled(String url, MenuItem2 item) {
		// The strings are compared by reference, so this matches the same constant that
		// buildSelectItems puts in the menu item.
		if ("com.altarel.mobile.ui.select" == url) {
			item.setEnabled(isEnabled());
			return true;
		}
		return super.updateEnabled(url, item);
	}
	public boolean handleCommand(String url, MenuItem2 item) {
		if ("com.altarel.mobile.ui.select" == url) {
			activate();
			return true;
		}
		return false;
	}
	public boolean canTakeFocus() {
		// The input lock blocks focus even for an enabled, focusable widget.
		if ((flags3 & 0x20) != 0)
			return false;
		if (isEnabled() && isFocusable())
			return true;
		return false;
	}
	public void activate() {
		if (isEnabled())
			dispatchAction(getAction(), getActionTarget(), this);
	}

	public void onLayout(Point pt) {
	}
	public void onDrag(UiCommand ev, Point pt, boolean flag) {
	}
	public void onHover(Point pt, boolean flag) {
	}
	public void onPress(UiCommand ev, Point pt, boolean flag) {
	}
	public void onRelease(UiCommand ev, Point pt, boolean flag, boolean flag2) {
	}

	public final void onPause(UiCommand ev) {
		if (isEnabled() && isFocusable()) {
			if (parent != null && (eventFlags & 8) != 0)
				parent.onChildChanged(this, 3);
			// When eventFlags bit 2 is set, this event sets fixed, and onResume and onShow later
			// move it to match the pointer.
			if ((eventFlags & 2) != 0)
				setFixed(true);
			Point pt = convertPointFrom(ev.target, null);
			onLayout(pt);
			if (UiCommand.isEnabled())
				onHover(pt, true);
		}
	}
	public final void onResume(UiCommand ev) {
		if (isEnabled() && isFocusable()) {
			Point pt = convertPointFrom(ev.target, null);
			boolean flag = getContentBounds().contains(pt);
			// Fixed follows whether the point lies inside the content bounds.
			if ((eventFlags & 2) != 0)
				setFixed(flag);
			onDrag(ev, pt, flag);
		}
	}
	public final void onShow(UiCommand ev) {
		if (isEnabled() && isFocusable()) {
			// eventFlags bit 4 leaves fixed set after this event.
			if ((eventFlags & 2) != 0 && (eventFlags & 4) == 0)
				setFixed(false);
			if (parent != null && (eventFlags & 8) != 0)
				parent.onChildChanged(this, 4);
			Point pt = convertPointFrom(ev.target, null);
			boolean flag = getContentBounds().contains(pt);
			// onPress runs only when UiCommand.isEnabled() is true, while onRelease always runs.
			if (UiCommand.isEnabled())
				onPress(ev, pt, flag);
			onRelease(ev, pt, flag, false);
		}
	}
	public final void onHide(UiCommand ev) {
		if (isEnabled() && isFocusable()) {
			if ((eventFlags & 2) != 0)
				setFixed(false);
			if (parent != null && (eventFlags & 8) != 0)
				parent.onChildChanged(this, 5);
			// Reported with the origin point, outside the bounds and with the final flag true.
			onRelease(ev, new Point(0, 0), false, true);
		}
	}
	public final void onClose(UiCommand ev) {
		if (isEnabled() && isFocusable()) {
			Point pt = convertPointFrom(ev.target, null);
			onHover(pt, getContentBounds().contains(pt));
		}
	}
	public final void onDispose(UiCommand ev) {
		if (isEnabled() && isFocusable()) {
			Point pt = convertPointFrom(ev.target, null);
			onPress(ev, pt, getContentBounds().contains(pt));
		}
	}

	public void onChildChanged(Widget2 tc, int i) {
		// Only codes 3 to 5 move up the parent chain; other codes, such as 2 from setEnabled, stop
		// here.
		switch (i) {
			case 3:
			case 4:
			case 5:
				if (parent != null)
					parent.onChildChanged(this, i);
				break;
		}
	}
	public Vector getChildren() {
		return buildSelectItems(getDefaultStyle());
	}
	private static Vector buildSelectItems(WidgetFactory s) {
		// The first factory passed in fixes the label; later calls ignore s.
		if (selectCache == null) {
			MenuItem cmd = new MenuItem(s.getKeyLabel(-2), 6, 0, "com.altarel.mobile.ui.select", null);
			Vector menuItems = new Vector();
			menuItems.addElement(cmd);
			selectCache = menuItems;
		}
		return selectCache;
	}

	public final Rect layoutAt(ImageGrid img, int i) {
		Rect space = new Rect();
		int h = getInnerHeight();
		space.height = img.getMinimumHeight();
		// The image is centered vertically in the inner height and offset by marginTop, e.g. inner
		// height 40, image 10, marginTop 4 gives y = 19.
		space.y = (h - space.height) / 2 + marginTop;
		space.width = img.getMinimumWidth();
		// 0 puts it at the left, 1 centers it, 2 puts it at the right; any other value leaves x at
		// the Rect default.
		switch (i) {
			case 0:
				space.x = marginLeft;
				break;
			case 1:
				space.x = (getInnerWidth() - space.width) / 2 + marginLeft;
				break;
			case 2:
				// Right-aligned, e.g. boundsWidth 100, marginRight 5, width 20 gives x = 75.
				space.x = boundsWidth - marginRight - space.width;
				break;
		}
		return space;
	}
	public final Rect layoutWith(ImageGrid grid, boolean flag) {
		Rect space = new Rect();
		int h = getInnerHeight();
		space.height = grid.getMinimumHeight();
		space.y = (h - space.height) / 2 + marginTop;
		space.width = grid.getMinimumWidth();
		// True puts the image at the left margin; false centers it in the inner width.
		if (flag)
			space.x = marginLeft;
		else
			space.x = (getInnerWidth() - space.width) / 2 + marginLeft;
		return space;
	}
	public final Rect layoutSized(ImageHolder holder, boolean flag) {
		Rect space = new Rect();
		int h = getInnerHeight();
		space.height = holder.getHeight();
		space.y = (h - space.height) / 2 + marginTop;
		space.width = holder.getWidth();
		if (flag)
			space.x = marginLeft;
		else
			space.x = (getInnerWidth() - space.width) / 2 + marginLeft;
		return space;
	}
	public final Rect layoutRight(ImageGrid img) {
		Rect space = new Rect();
		int h = getInnerHeight();
		space.height = img.getMinimumHeight();
		space.y = (h - space.height) / 2 + marginTop;
		space.width = img.getMinimumWidth();
		// Same right alignment as case 2 of layoutAt.
		space.x = boundsWidth - marginRight - space.width;
		return space;
	}
}
