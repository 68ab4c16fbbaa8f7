/*
 * Implements a node in a tree of rectangular widgets, each holding its bounds relative to its
 * parent, a scroll offset for its content, margins and an ordered child array. Mutators such as
 * setBounds, setViewport and setPadding record changes in the shared flags word and then call
 * requestLayout with performLayout, or invalidate. invalidate turns the widget's viewport into
 * screen coordinates through repaintRegion and reports it to the display manager. paint walks the
 * tree back to front, translating the Graphics and narrowing one shared clip Rect per level, while
 * hitTest walks it front to back. Adding or removing a child goes through setParent, which
 * detaches the subtree from its screen root and attaches it to the new one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget2 extends DelegatingListener
{
	/**
	 * Bits of the flags field; all of them fit in a short, the highest being 0x800.
	 */
	private static final int RELAYOUT_ON_RESIZE = 0x1;
	private static final int HAS_OVERLAY_PAINTER = 0x2;
	private static final int DRAW_OVERLAY = 0x4;
	private static final int NEEDS_LAYOUT = 0x8;
	private static final int LAYING_OUT_WIDGET = 0x10;
	private static final int IGNORE_INPUT = 0x20;
	private static final int NOTIFY_PARENT = 0x40;
	private static final int CLIP_CONTENT = 0x80;
	private static final int PENDING_SHOW = 0x100;
	private static final int REARRANGING_CHILDREN = 0x200;
	private static final int PROPAGATES_NEW_LAYOUT = 0x400;
	private static final int REPAINT_PENDING = 0x800;

	/**
	 * Change kinds passed to onChildChanged: size from applyBounds when NOTIFY_PARENT is set, and
	 * shown from any setHidden change.
	 */
	private static final int CHILD_CHANGE_SIZE = 0;
	private static final int CHILD_CHANGE_SHOWN = 1;

	/**
	 * Bits of layoutConstraints read by applyConstraints; SHARE_WIDTH and SHARE_HEIGHT only add to
	 * the divisor and move nothing themselves.
	 */
	private static final int GROW_WIDTH = 0x2;
	private static final int GROW_HEIGHT = 0x4;
	private static final int MOVE_X = 0x8;
	private static final int SHARE_WIDTH = 0x10;
	private static final int MOVE_Y = 0x20;
	private static final int SHARE_HEIGHT = 0x40;

	public Object data;
	public short flags;
	/** Number of children in use in the array */
	public short childCount;
	/** Position of the widget relative to its parent */
	public int boundsX;
	public int boundsY;
	/** Visible dimensions of the widget */
	public int boundsWidth;
	public int boundsHeight;
	/** Viewport position/offset in child coordinates */
	public int scrollX;
	public int scrollY;
	/** Margin on the widget's edges, used for the inner size */
	public short marginTop;
	public short marginLeft;
	public short marginBottom;
	public short marginRight;
	/** Widget that is the parent of this one, if any */
	public Widget2 parent;
	/** Screen this widget is attached to, if any */
	public ScreenWidget root;
	/** Child widgets, ordered back to front; only the first childCount entries are used */
	public Widget2[] children;
	public boolean hidden;
	public OverlayPainter painter;
	/** Controller that owns this widget; set by the controller that creates it */
	public BaseScreen skin;
	
	public byte layoutConstraints;

	/**
	 * A null bounds leaves position and size at zero, so performLayout, paint and hitTest do
	 * nothing until a size is set. Layout is requested up front, and clipping follows what
	 * shouldClip returns at construction time.
	 */
	public Widget2(Rect bounds)
	{
		if(bounds != null)
		{
			boundsX = bounds.x;
			boundsY = bounds.y;
			boundsWidth = bounds.width;
			boundsHeight = bounds.height;
		}
		hidden = false;

		layoutConstraints = 0;
		flags |= NEEDS_LAYOUT;
		
		if(this.shouldClip()) flags |= CLIP_CONTENT;
	}

	/**
	 * Returns true if the widget should clip content. Should be overridden.
	 *
	 * @return true if content is clipped, false otherwise.
	 */
	public boolean shouldClip()
	{
		return true;
	}

	public final boolean isInputIgnored()
	{
		return (flags & IGNORE_INPUT) != 0;
	}

	public final void setInputIgnored(boolean ignore)
	{
		if(ignore) flags |= IGNORE_INPUT;
		else flags &= ~IGNORE_INPUT;
	}

	public boolean handlesEvent(UiCommand event) { return false; }

	/**
	 * Returns true when no root is attached, or when this widget or any ancestor has hidden set.
	 * It returns false only for a rooted chain in which nothing is hidden; callers in this class
	 * branch on its negation.
	 */
	public final boolean isShowing()
	{
		Widget2 widget = this;
		if(this.root == null) return true;
		while(widget != null)
		{
			if(widget.hidden) return true;
			widget = widget.parent;
		}
		return false;
	}

	/**
	 * When hiding, pending-show marks in the subtree are cleared and the parent repaints the area
	 * the widget occupied, all before hidden is set, so notifyShown still descends. When showing,
	 * hidden is cleared first so that invalidate and markPendingShow take effect. Both paths end
	 * with a CHILD_CHANGE_SHOWN notice to the parent.
	 */
	public void setHidden(boolean hide)
	{
		if(this.hidden != hide)
		{
			if(hide)
			{
				if(this.parent != null)
				{
					if(!parent.isShowing()) this.notifyShown();
					this.clearPendingShow();
					this.parent.repaintRect(getBounds());
				}
				hidden = true;
			}
			else
			{
				hidden = false;
				if(this.parent != null)
				{
					this.invalidate();
					if(!parent.isShowing()) this.notifyHidden();
					if((flags & PENDING_SHOW) != 0) this.markPendingShow();
				}
			}
			if(this.parent != null) this.parent.onChildChanged(this, CHILD_CHANGE_SHOWN);
		}
	}

	public void onShown() { }

	public void onHidden() { }

	/**
	 * Runs onShown on this widget and then recursively on its children, stopping at any hidden
	 * widget so its whole subtree is skipped. Exceptions from the callback are swallowed, so one
	 * failing widget does not end the traversal; notifyHidden below works the same way.
	 */
	public final void notifyShown()
	{
		if(hidden) return;
		try
		{
			this.onShown();
		}
		catch(Exception e) { }
		for(int i = 0; i < this.childCount; ++i)
		{
			children[i].notifyShown();
		}
	}

	public final void notifyHidden()
	{
		if(hidden) return;
		try
		{
			this.onHidden();
		}
		catch(Exception e) { }
		for(int i = 0; i < this.childCount; ++i)
		{
			children[i].notifyHidden();
		}
	}

	public final Rect getBounds()
	{
		return new Rect(boundsX, boundsY, boundsWidth, boundsHeight);
	}

	/**
	 * setBounds runs only when the position actually changes, so an unchanged location triggers no
	 * callbacks, layout or notices.
	 */
	public final void setLocation(Point location)
	{
		if(location.x != boundsX || location.y != boundsY)
		{
			this.setBounds(location.x, location.y, boundsWidth, boundsHeight);
		}
	}

	public final void setLocation(int x, int y)
	{
		if(x != boundsX || y != boundsY)
		{
			this.setBounds(x, y, boundsWidth, boundsHeight);
		}
	}

	public final Size getSize()
	{
		return new Size(boundsWidth, boundsHeight);
	}

	public final void setSize(Size size)
	{
		if(size.width != boundsWidth || size.height != boundsHeight)
		{
			this.setBounds(boundsX, boundsY, size.width, size.height);
		}
	}

	public final void setSize(int width, int height)
	{
		if(width != boundsWidth || height != boundsHeight)
		{
			this.setBounds(boundsX, boundsY, width, height);
		}
	}

	public final void setBounds(Rect bounds)
	{
		this.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * Stores the new rectangle and always runs applyBounds, even for a pure move. Only a size
	 * change relayouts the children, when RELAYOUT_ON_RESIZE is set, and then forces an immediate
	 * layout pass. layoutChildren receives the old size so the children can adjust by the
	 * difference.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		int ow = this.boundsWidth, oh = this.boundsHeight;
		this.boundsX = x;
		this.boundsY = y;
		this.boundsWidth = width;
		this.boundsHeight = height;
		this.applyBounds();

		if(ow != width || oh != height)
		{
			if((flags & RELAYOUT_ON_RESIZE) != 0) this.layoutChildren(ow, oh);
			this.requestLayout();
			this.performLayout();
		}
	}

	private void applyBounds()
	{
		// Clearing the bit lets the next invalidate report the new area instead of being
		// swallowed.
		flags &= ~REPAINT_PENDING;
		this.onBoundsChanged();
		if((flags & NOTIFY_PARENT) != 0 && this.parent != null)
		{
			this.parent.onChildChanged(this, CHILD_CHANGE_SIZE);
		}
	}

	/**
	 * Called when the widget's bounds or viewport size are changed.
	 */
	public void onBoundsChanged() { }

	public final void setNotifiesParent(boolean notify)
	{
		if(notify) flags |= NOTIFY_PARENT;
		else flags &= ~NOTIFY_PARENT;
	}

	/**
	 * Gives the viewport in the widget's own content coordinates: the scroll offset as origin,
	 * with the widget's size.
	 */
	public final Rect getContentBounds()
	{
		return new Rect(scrollX, scrollY, boundsWidth, boundsHeight);
	}

	public final int getInnerWidth()
	{
		// Clamped at zero, so margins wider than the widget give 0 rather than a negative value;
		// for example, width 10 with margins 6 and 8 gives 0.
		return Math.max(boundsWidth - marginLeft - marginRight, 0);
	}

	public final int getInnerHeight()
	{
		return Math.max(boundsHeight - marginTop - marginBottom, 0);
	}

	public final Point getScrollOffset()
	{
		return new Point(scrollX, scrollY);
	}

	public final void setScrollOffset(Point point)
	{
		if(point.x != scrollX || point.y != scrollY)
		{
			this.setViewport(point.x, point.y, this.boundsWidth, this.boundsHeight);
		}
	}

	public final void setScrollOffset(int x, int y)
	{
		if(x != scrollX || y != scrollY)
		{
			this.setViewport(x, y, this.boundsWidth, this.boundsHeight);
		}
	}

	/**
	 * Unlike setBounds, a pure scroll change only stores the offset and clears REPAINT_PENDING.
	 * onBoundsChanged, child relayout and layout run only when the width or height differ.
	 */
	public void setViewport(int x, int y, int width, int height)
	{
		int ow = this.boundsWidth, oh = this.boundsHeight;
		this.scrollX = x;
		this.scrollY = y;
		this.boundsWidth = width;
		this.boundsHeight = height;
		flags &= ~REPAINT_PENDING;
		if(ow != width || oh != height)
		{
			this.boundsWidth = width;
			this.boundsHeight = height;
			this.applyBounds();
			if((flags & RELAYOUT_ON_RESIZE) != 0)
			{
				this.layoutChildren(ow, oh);
			}
			this.requestLayout();
			this.performLayout();
		}
	}

	public Padding getPadding()
	{
		return new Padding(marginTop, marginLeft, marginBottom, marginRight);
	}

	public void setPadding(Padding padding)
	{
		if(padding != null)
		{
			// Each side is clamped to the short range before the cast, so 40000 becomes 32767
			// instead of wrapping to a negative margin.
			marginTop = (short) Math.max(Math.min(padding.padTop, Short.MAX_VALUE), Short.MIN_VALUE);
			marginLeft = (short) Math.max(Math.min(padding.padLeft, Short.MAX_VALUE), Short.MIN_VALUE);
			marginBottom = (short) Math.max(Math.min(padding.padBottom, Short.MAX_VALUE), Short.MIN_VALUE);
			marginRight = (short) Math.max(Math.min(padding.padRight, Short.MAX_VALUE), Short.MIN_VALUE);
		}
		else
		{
			marginTop = 0;
			marginLeft = 0;
			marginBottom = 0;
			marginRight = 0;
		}
		this.requestLayout();
		this.invalidate();
	}

	public Size constrainSize(Size proposed)
	{
		return proposed;
	}

	/**
	 * Asks constrainSize for a size starting from 0x0. With the base implementation the widget
	 * shrinks to zero, which stops it from painting, laying out or being hit.
	 */
	public final void resetSize()
	{
		Size proposed = new Size(0, 0);

		this.setSize(constrainSize(proposed));
	}

	/**
	 * Returns the part of this widget's viewport that shows through its parent chain, in this
	 * widget's content coordinates. The parent's result is converted down into this widget and
	 * intersected with its own viewport. An empty Rect is returned when the widget is detached,
	 * hidden or zero-sized.
	 */
	public final Rect getRootBounds()
	{
		if(root == null || hidden || boundsWidth == 0 ||
		   boundsHeight == 0)
		{
			return new Rect();
		}
		if(parent == null) return this.getContentBounds();
		Rect maxBounds = parent.getRootBounds(), visibleBounds = getContentBounds();
		(maxBounds = parent.convertBounds(maxBounds, this)).intersectWith(visibleBounds);
		return maxBounds;
	}

	/**
	 * Walks up from this widget, counting the widget itself, and returns the nearest ScrollPane,
	 * or null if there is none.
	 */
	public final ScrollPane findContainer()
	{
		Widget2 widget = this;
		while(widget != null)
		{
			if(widget instanceof ScrollPane) return (ScrollPane) widget;
			widget = widget.parent;
		}
		return null;
	}

	/**
	 * Acts only when this widget lies inside the container's content widget. The delta is added to
	 * the content's current scroll offset.
	 */
	public final void scrollBy(Size delta, boolean animate)
	{
		ScrollPane scrollPane;
		if((scrollPane = findContainer()) != null)
		{
			Widget2 content = scrollPane.content;
			if(this.hasAncestor(content))
			{
				Point scrollPos = content.getScrollOffset();
				scrollPos.x += delta.width;
				scrollPos.y += delta.height;
				content.scrollTo(scrollPos, animate);
			}
		}
	}

	/**
	 * location is given in this widget's coordinates and is converted into the content widget's
	 * coordinates before scrolling.
	 */
	public final void scrollTo(Point location, boolean animate)
	{
		ScrollPane scrollPane;
		if((scrollPane = this.findContainer()) != null)
		{
			ScrollPane2 content = scrollPane.content;
			if(this.hasAncestor(content))
			{
				Point scrollPos = convertPoint(location, content);
				content.scrollToAnimated(scrollPos, animate);
			}
		}
	}

	/**
	 * Compares rect with the content's visible rect and picks, on each axis, the shortest scroll
	 * that reveals it. A product of zero or more means the rect lies inside on that axis, or
	 * overhangs both sides, so that axis stays put. Example: visible x 0..100 and rect x 120..150
	 * give left -120 and right 50; the product is negative and the magnitude of right is smaller,
	 * so x moves by 50. Returns false when nothing moves.
	 */
	public final boolean ensureVisible(Rect rect, boolean animate)
	{
		ScrollPane scrollPane;
		if((scrollPane = findContainer()) == null)
		{
			return false;
		}
		ScrollPane2 content = scrollPane.content;
		if(!this.hasAncestor(content))
		{
			return false;
		}
		Rect visible = content.getVisibleRect();
		Point newPos = new Point(visible.x, visible.y);
		int left, right, top, bottom;
		if(visible.width == 0 && visible.height == 0) return false;
		left = visible.x - rect.x;
		right = rect.getRight() - visible.getRight();
		top = visible.y - rect.y;
		bottom = rect.getBottom() - visible.getBottom();
		if(left * right >= 0) left = right = 0;
		if(bottom * top >= 0) bottom = top = 0;
		newPos.x += Math.abs(left) < Math.abs(right) ? -left : right;
		newPos.y += Math.abs(top) < Math.abs(bottom) ? -top : bottom;
		if(newPos.x == visible.x && newPos.y == visible.y) return false;
		newPos = convertPoint(newPos, content);
		content.scrollToAnimated(newPos, animate);
		return true;
	}

	/**
	 * Shifts pixels that are already drawn instead of repainting them. The area is translated by
	 * delta, clipped to the viewport and converted to screen coordinates. Pixels are then copied
	 * by delta on the root's Graphics, and the destination is marked pending dirty. Nothing
	 * happens when the area is empty, the delta is zero or the widget has no root.
	 */
	public final void scrollArea(Rect area, Size delta)
	{
		Rect srcArea;
		WindowManager manager;
		Graphics graphics;
		if(area.isEmpty() || (delta.width == 0 && delta.height == 0))
		{
			return;
		}
		if(this.root == null) return;
		(srcArea = new Rect(area)).translate(delta.width, delta.height);
		srcArea.intersectWithBounds(
			                                scrollX, scrollY, boundsWidth, boundsHeight);
		if(srcArea.isEmpty()) return;
		manager = BaseMidlet.getInstance().displayManager;
		graphics = this.root.getGraphics();
		srcArea = this.convertBounds(srcArea, null);
		graphics.copyArea(
			srcArea.x - delta.width, srcArea.y - delta.height, srcArea.width, srcArea.height,
			srcArea.x, srcArea.y, Graphics.TOP | Graphics.LEFT);
		manager.markPendingDirty(
			srcArea.x, srcArea.y, srcArea.width, srcArea.height);
	}

	public final boolean hasPainter()
	{
		return (flags & HAS_OVERLAY_PAINTER) != 0;
	}

	public final void setHasPainter(boolean hasPainter)
	{
		// The old flags are kept so invalidate runs only when the bit actually changed.
		short odf = flags;
		if(hasPainter) flags |= HAS_OVERLAY_PAINTER;
		else flags &= ~HAS_OVERLAY_PAINTER;
		if((odf ^ flags) != 0) this.invalidate();
	}

	public OverlayPainter getPainter()
	{
		return painter;
	}

	/**
	 * Repaints only when hasPainter is set, since paint calls paintBackground only under
	 * HAS_OVERLAY_PAINTER.
	 */
	public void setPainter(OverlayPainter painter)
	{
		if(this.painter != painter)
		{
			this.painter = painter;
			if(this.hasPainter()) this.invalidate();
		}
	}

	public final boolean propagatesLayout()
	{
		return (flags & PROPAGATES_NEW_LAYOUT) != 0;
	}

	public final void setPropagatesLayout(boolean hasPainter)
	{
		short odf = flags;
		if(hasPainter) flags |= PROPAGATES_NEW_LAYOUT;
		else flags &= ~PROPAGATES_NEW_LAYOUT;
		// The parent is asked for layout only when the bit really flipped.
		if((odf ^ flags) != 0 && this.parent != null)
		{
			this.parent.requestLayout();
		}
	}

	public final void setOverlay(boolean overlay)
	{
		short odf = flags;
		if(overlay) flags |= DRAW_OVERLAY;
		else flags &= ~DRAW_OVERLAY;
		if((odf ^ flags) != 0) this.invalidate();
	}

	/**
	 * Specifies whether, when this widget is resized, its child widgets should be
	 * adjusted by a call to the {@link #layoutChildren} method.
	 *
	 * @param relayout Whether to relayout children on resize.
	 */
	public final void setLayoutOnResize(boolean relayout)
	{
		if(relayout) flags |= RELAYOUT_ON_RESIZE;
		else flags &= ~RELAYOUT_ON_RESIZE;
	}

	/**
	 * Sets the constraints used by {@link #applyConstraints} when the parent of
	 * this widget is resized. If no constraints are set, nothing is changed.
	 *
	 * @param constraints The set of constraints in this widget.
	 */
	public final void setConstraints(int constraints)
	{
		this.layoutConstraints = (byte) constraints;
	}

	/**
	 * Adjusts each child according to its constraints after this widget was
	 * resized from the given previous size.
	 *
	 * @param oldWidth  The previous width of the widget before resizing.
	 * @param oldHeight The previous height of the widget before resizing.
	 */
	public void layoutChildren(int oldWidth, int oldHeight)
	{
		Widget2 widget;
		/* Guard against re-entrant layout of the children */
		if(childCount == 0 || (flags & REARRANGING_CHILDREN) != 0)
		{
			return;
		}
		flags |= REARRANGING_CHILDREN;
		for(int i = 0; i < childCount; ++i)
		{
			widget = this.children[i];

			// Each child receives this widget's previous size; applyConstraints reads the new size
			// from the parent itself.
			widget.applyConstraints(oldWidth, oldHeight);
		}
		flags &= ~REARRANGING_CHILDREN;
	}

	/**
	 * On each axis, the parent's size change is split evenly among the constraint bits set for
	 * that axis, and each GROW or MOVE bit applies one share. Example: width grows from 100 to 160
	 * with GROW_WIDTH and MOVE_X, so docked is 2 and delta is 30; width and x each gain 30. Adding
	 * SHARE_WIDTH makes docked 3, and both gain 20 instead. The float share is truncated toward
	 * zero, and without a parent the new size counts as 0.
	 */
	public final void applyConstraints(int oldParentWidth, int oldParentHeight)
	{
		int docked = 0, position, relocate = 0;
		int parentWidth = 0, parentHeight = 0;
		Rect bounds = this.getBounds();
		if(this.layoutConstraints == 0) return;
		if(this.parent != null)
		{
			parentWidth = parent.boundsWidth;
			parentHeight = parent.boundsHeight;
		}
		/* Check horizontals */
		if((this.layoutConstraints & GROW_WIDTH) != 0) ++docked;
		if((this.layoutConstraints & MOVE_X) != 0) ++docked;
		if((this.layoutConstraints & SHARE_WIDTH) != 0) ++docked;
		if(docked > 0)
		{
			float delta = (float) (parentWidth - oldParentWidth) / docked;
			if((this.layoutConstraints & GROW_WIDTH) != 0)
			{
				bounds.width += (int) delta;
				relocate = 1;
			}
			if((this.layoutConstraints & MOVE_X) != 0)
			{
				bounds.x += (int) delta;
				relocate = 1;
			}
		}
		/* Check verticals */
		if(docked > 0)
		{
			// Resets the counter so the vertical shares are counted apart from the horizontal
			// ones.
			docked = 0;
		}
		if((this.layoutConstraints & GROW_HEIGHT) != 0) ++docked;
		if((this.layoutConstraints & MOVE_Y) != 0) ++docked;
		if((this.layoutConstraints & SHARE_HEIGHT) != 0) ++docked;
		if(docked > 0)
		{
			float delta = (float) (parentHeight - oldParentHeight) / docked;
			if((this.layoutConstraints & GROW_HEIGHT) != 0)
			{
				bounds.height += (int) delta;
				relocate = 1;
			}
			if((this.layoutConstraints & MOVE_Y) != 0)
			{
				bounds.y += (int) delta;
				relocate = 1;
			}
		}
		// setBounds runs whenever a GROW or MOVE bit applied, even if the computed delta was zero.
		if(relocate != 0) this.setBounds(bounds);
	}

	public void refresh()
	{
		this.requestLayout();
		this.invalidate();
	}

	public final boolean needsLayout()
	{
		return (flags & NEEDS_LAYOUT) != 0;
	}

	/**
	 * Ignored while onLayout runs, so changes made during layout do not schedule another pass.
	 */
	public void requestLayout()
	{
		if((flags & LAYING_OUT_WIDGET) == 0)
		{
			flags |= NEEDS_LAYOUT;
		}
	}

	/**
	 * A zero-sized widget keeps NEEDS_LAYOUT set and is laid out later, once it has a size. The
	 * finally block clears both flags even when onLayout throws, so a failed layout is not retried
	 * until it is requested again.
	 */
	public void performLayout()
	{
		if((flags & NEEDS_LAYOUT) != 0 && (flags & LAYING_OUT_WIDGET) == 0)
		{
			if(boundsWidth == 0 || boundsHeight == 0) return;
			flags |= LAYING_OUT_WIDGET;
			try
			{
				this.onLayout();
			}
			catch(RuntimeException e)
			{
				throw e;
			}
			finally
			{
				flags &= ~LAYING_OUT_WIDGET;
				flags &= ~NEEDS_LAYOUT;
			}
		}
	}

	/**
	 * Should be overridden.<br>
	 * This is called by {@link #performLayout} when a layout was requested with
	 * {@link #requestLayout} and the widget has a non-empty size.
	 */
	public void onLayout()
	{
	}

	/**
	 * Maps location from this widget's content coordinates to those of ancestor, where null means
	 * the screen. Walking up the chain, each level adds its boundsX - scrollX. Example: this
	 * widget at boundsX 10 and scrollX 0, inside a top-level parent at boundsX 5 and scrollX 2,
	 * maps x 1 to screen x 1 + 10 + 3 = 14. Converting down to a descendant subtracts the same
	 * sum, and widgets that are not in one line are routed through findCommonAncestor.
	 */
	public final Point convertPoint(Point location, Widget2 ancestor)
	{
		Widget2 source = this, destination = ancestor;
		int offsetX = 0, offsetY = 0, dir = 1;
		if(ancestor == this) return location;
		if(ancestor == null)
		{
			destination = null;
		}
		else if(ancestor.hasAncestor(this))
		{
			/* Swap 'source' and 'destination' because converting a point down from
			 * an ancestor is equivalent to subtracting offsets while converting to
			 * an ancestor actually involves adding those offsets together. */
			source = ancestor;
			destination = this;
			dir = -1; /* Keep track of the direction of the conversion */
		}
		else if(!this.hasAncestor(ancestor))
		{
			Widget2 parent = this.findCommonAncestor(ancestor);
			// Requires the two widgets to share an ancestor; findCommonAncestor returns null
			// otherwise, and this call would then throw.
			return parent.convertPoint(convertPoint(location, parent), ancestor);
		}
		while(source != null)
		{
			if(source == destination) break;
			offsetX += source.boundsX - source.scrollX;
			offsetY += source.boundsY - source.scrollY;
			source = source.parent;
		}
		return new Point(location.x + (offsetX * dir), location.y + (offsetY * dir));
	}

	/**
	 * The inverse of convertPoint: it maps from ancestor's coordinates into this widget's by
	 * subtracting the same offsets, so the example above maps screen x 14 back to 1.
	 */
	public final Point convertPointFrom(Point location, Widget2 ancestor)
	{
		Widget2 source = this, destination = ancestor, parent;
		int offsetX = 0, offsetY = 0, dir = 1;
		if(ancestor == this) return location;
		if(ancestor == null)
		{
			destination = null;
		}
		else if(ancestor.hasAncestor(this))
		{
			source = ancestor;
			destination = this;
			dir = -1;
		}
		else if(!this.hasAncestor(ancestor))
		{
			parent = this.findCommonAncestor(ancestor);
			return this.
				convertPointFrom(parent.convertPointFrom(location, ancestor), parent);
		}
		while(source != null)
		{
			if(source == destination) break;
			offsetX += source.boundsX - source.scrollX;
			offsetY += source.boundsY - source.scrollY;
			source = source.parent;
		}
		return new Point(location.x - (offsetX * dir), location.y - (offsetY * dir));
	}

	/**
	 * Uses the same walk as convertPoint, applied to the rect's origin; width and height are kept.
	 */
	public final Rect convertBounds(Rect bounds, Widget2 ancestor)
	{
		Widget2 source = this, destination = ancestor, parent;
		int offsetX = 0, offsetY = 0, dir = 1;
		if(ancestor == this) return bounds;
		if(ancestor == null)
		{
			destination = null;
		}
		else if(ancestor.hasAncestor(this))
		{
			source = ancestor;
			destination = this;
			dir = -1;
		}
		else if(!this.hasAncestor(ancestor))
		{
			parent = this.findCommonAncestor(ancestor);
			return parent.convertBounds(convertBounds(bounds, parent), ancestor);
		}
		while(source != null)
		{
			if(source == destination) break;
			offsetX += source.boundsX - source.scrollX;
			offsetY += source.boundsY - source.scrollY;
			source = source.parent;
		}
		return new Rect(
			bounds.x + (offsetX * dir), bounds.y + (offsetY * dir), bounds.width, bounds.height);
	}

	/**
	 * REPAINT_PENDING merges repeated calls into one dirty report. The bit is cleared again by
	 * paint, by a bounds or viewport change, and by a root or parent change.
	 */
	public final void invalidate()
	{
		if((flags & REPAINT_PENDING) != 0)
		{
			return;
		}
		flags |= REPAINT_PENDING;
		this.repaintRegion(scrollX, scrollY, boundsWidth, boundsHeight);
	}

	public final void repaintRect(Rect repaint)
	{
		this.repaintRegion(repaint.x, repaint.y, repaint.width, repaint.height);
	}

	/**
	 * Clips the region to the viewport: for example, x 90 width 30 against scrollX 0 width 100
	 * gives x 90 width 10. The origin is then converted to screen coordinates by summing boundsX -
	 * scrollX over this widget and every ancestor, and the result is marked dirty. A detached,
	 * hidden or zero-sized widget reports nothing, but hidden ancestors are not checked.
	 */
	public void repaintRegion(int x, int y, int width, int height)
	{
		WindowManager manager = BaseMidlet.getInstance().displayManager;
		Widget2 widget = this;
		int convertedX, convertedY;
		int right, bottom;
		if(this.root == null || this.hidden || this.boundsWidth == 0 || this.boundsHeight == 0)
		{
			return;
		}
		right = Math.min(x + width, scrollX + boundsWidth);
		bottom = Math.min(y + height, scrollY + boundsHeight);
		x = Math.max(x, scrollX);
		y = Math.max(y, scrollY);
		width = right - x;
		height = bottom - y;
		convertedX = x;
		convertedY = y;
		if(width <= 0 || height <= 0) return;
		while(widget != null)
		{
			convertedX += widget.boundsX - widget.scrollX;
			convertedY += widget.boundsY - widget.scrollY;
			widget = widget.parent;
		}
		manager.markDirty(convertedX, convertedY, width, height);
	}

	/**
	 * paint calls this only when HAS_OVERLAY_PAINTER is set; the painter receives the viewport in
	 * the already translated coordinates.
	 */
	public void paintBackground(
		Graphics g, Rect dirty, WidgetFactory style)
	{
		if(painter != null)
		{
			this.painter.paint(g, this.getContentBounds(), dirty);
		}
	}

	public void paintContent(
		Graphics g, Rect dirty, WidgetFactory style)
	{
	}

	public void paintOverlay(
		Graphics g, Rect dirty, WidgetFactory style)
	{
	}

	public void onEvent(Tween event)
	{
	}

	public void onEventFlag(Tween event, boolean value)
	{
	}

	public void onEventData(Tween event, Object value)
	{
	}

	/**
	 * Pushes a root change through the subtree, and onRootChanged sees the new root while
	 * this.root still holds the old one. If the old root's active screen or pending focus lies
	 * inside this subtree, each falls back to the old root itself. Children are attached before
	 * onRootAttached runs.
	 */
	private void attachRoot(ScreenWidget root)
	{
		int i;
		if(this.root != root)
		{
			try
			{
				this.onRootChanged(root);
			}
			catch(Exception ex) { }
			/* Reset the old root's active screen and pending focus if they lie
			 * inside this widget. */
			if(this.root != null)
			{
				DelegatingListener activeScreen = this.root.activeScreen;
				Widget2 top = this.root.pendingFocus;
				if(activeScreen != null && activeScreen instanceof Widget2)
				{
					if(activeScreen != this.root &&
					   ((Widget2) activeScreen).hasAncestor(this))
					{
						this.root.switchActiveScreen(this.root);
					}
				}
				if(top != null)
				{
					if(top.hasAncestor(this)) this.root.setPendingFocus(
						this.root);
				}
			}
			this.root = root;
			this.flags &= ~REPAINT_PENDING;
			// Calls setModal(true) on the new root whenever getChildren() returns non-null.
			if(this.root != null && this.getChildren() != null)
			{
				this.root.setModal(true);
			}
			for(i = 0; i < childCount; ++i)
			{
				children[i].attachRoot(root);
			}
			try
			{
				this.onRootAttached();
			}
			catch(Exception ex) { }
		}
	}

	/**
	 * Counts this widget as its own ancestor, so a.hasAncestor(a) is true.
	 */
	public final boolean hasAncestor(Widget2 ancestor)
	{
		Widget2 parent = this;
		while(parent != null)
		{
			if(parent == ancestor) return true;
			parent = parent.parent;
		}
		return false;
	}

	/**
	 * First climbs from this widget for the nearest widget that contains other; failing that, it
	 * climbs from other for one that contains this. Returns null when the two share no ancestor.
	 */
	public final Widget2 findCommonAncestor(Widget2 other)
	{
		Widget2 here = this, there = other;
		while(here != null)
		{
			if(other.hasAncestor(here)) break;
			here = here.parent;
		}
		if(here == null)
		{
			while(there != null)
			{
				if(this.hasAncestor(there)) break;
				there = there.parent;
			}
			here = there;
		}
		return here;
	}

	public final DelegatingListener getParent()
	{
		return parent;
	}

	public final Widget2 getChild(int index)
	{
		return children[index];
	}

	public final void removeAllChildren()
	{
		// Iterates over a copy because each removeChild shifts the live array and decrements
		// childCount.
		Widget2[] copy;
		if(childCount == 0) return;
		copy = new Widget2[childCount];
		System.arraycopy(children, 0, copy, 0, copy.length);
		for(int i = 0; i < copy.length; ++i)
		{
			this.removeChild(copy[i]);
		}
	}

	/**
	 * Capacity starts at 4 and doubles when full, as in 4, 8, 16. Entries from index onward shift
	 * one slot right, and the copy length fits because growth leaves a free slot; index must lie
	 * in 0..childCount. After setParent attaches the root, notifyHidden runs on the child when
	 * isShowing is false.
	 */
	public final void insertChild(Widget2 child, int index)
	{
		Widget2[] enlarge;
		int inc;
		/* Increase size of children if it is too small to insert. */
		if(children == null || childCount == children.length)
		{
			inc = children == null || children.length == 0 ? 4 : 2 * children.length;
			enlarge = new Widget2[inc];
			if(children != null)
			{
				System.arraycopy(children, 0, enlarge, 0, children.length);
			}
			children = enlarge;
		}
		if(index < childCount)
		{
			System.arraycopy(
				children, index, children, index + 1, children.length - (index + 1));
		}
		children[index] = child;
		++childCount;
		child.setParent(this);
		if(!this.isShowing()) child.notifyHidden();
	}

	public final void addChild(Widget2 child)
	{
		this.insertChild(child, this.childCount);
	}

	public void onParentChanged(Widget2 newParent)
	{
	}

	public void onRootChanged(ScreenWidget root)
	{
	}

	public void onRootAttached()
	{
	}

	public final void removeFromParent()
	{
		if(this.parent != null)
		{
			this.parent.removeChild(this);
		}
	}

	public final void removeChild(Widget2 child)
	{
		int index;
		if((index = indexOfChild(child)) == -1) return;
		this.removeChildAt(index);
	}

	public final Widget2 removeChildAt(int index)
	{
		// Pending-show marks are cleared, and notifyShown runs when isShowing is false, before the
		// child is detached. The tail then shifts left and the freed last slot is nulled, so the
		// array keeps no stale reference.
		Widget2 child = children[index];
		child.clearPendingShow();
		if(!this.isShowing()) child.notifyShown();
		child.setParent(null);
		System.arraycopy(
			children, index + 1, children, index, childCount - (index + 1));
		--childCount;
		children[childCount] = null;
		return child;
	}

	public final int indexOfChild(Widget2 other)
	{
		for(int i = 0; i < childCount; ++i)
		{
			if(children[i] == other) return i;
		}
		return -1;
	}

	/**
	 * onParentChanged runs first. Then this widget's FrameTimer tasks are removed and the subtree
	 * is detached from its root before the new parent is stored and its root attached. On a move
	 * between parents, onRootChanged therefore sees null first and then the new root.
	 */
	private void setParent(Widget2 parent)
	{
		if(this.parent != parent)
		{
			try
			{
				this.onParentChanged(parent);
			}
			catch(Exception ex) { }
			FrameTimer.getInstance().removeTasksOf(this);
			this.attachRoot(null);
			this.flags &= ~REPAINT_PENDING;
			this.parent = parent;
			if(this.parent != null) this.attachRoot(this.parent.root);
		}
	}

	public void setModal(boolean modal)
	{
		if(this.root != null)
		{
			this.root.setModal(modal);
		}
	}

	public static WidgetFactory getDefaultStyle()
	{
		return BaseMidlet.getInstance().screenFactory;
	}

	public void onChildChanged(Widget2 child, int changeType)
	{
	}

	/* Detailed bounds and dispatch methods. */
	public final Widget2 hitTest(Point test, UiCommand event)
	{
		if(hidden || boundsWidth == 0 || boundsHeight == 0) return null;
		if(!this.containsPoint(test)) return null;
		this.performLayout();
		int offsetX = test.x - (boundsX - scrollX);
		int offsetY = test.y - (boundsY - scrollY);
		test = new Point(offsetX, offsetY);
		for(int i = childCount - 1; i >= 0; --i)
		{
			Widget2 widget = children[i];
			widget = widget.hitTest(test, event);
			if(widget != null) return widget;
		}
		return (flags & IGNORE_INPUT) == 0 ? this : null;
	}

	public final boolean containsPoint(Point point)
	{
		if(point.x >= boundsX && point.x < boundsX + boundsWidth && point.y >= boundsY &&
		   point.y < boundsY + boundsHeight)
		{
			return true;
		}
		return false;
	}

	/**
	 * absX, absY, width and height give the clip in the parent's content coordinates; it is moved
	 * into this widget's content coordinates and cut to the viewport. clipStack is one Rect shared
	 * by the whole traversal, and each child overwrites it. The Graphics translation is undone at
	 * the end, while the clip is restored only when CLIP_CONTENT is set.
	 */
	public final void paint(
		Graphics g, int absX, int absY, int width, int height, Rect clipStack, WidgetFactory cache)
	{
		int innerX, innerY, width2, height2;
		boolean pushClip;
		int originalX, originalY, originalWidth, originalHeight;
		int relativeX, relativeY;
		Widget2 child;
		if(this.hidden || this.boundsWidth == 0 || this.boundsHeight == 0) return;
		/* Convert absolute (0, 0) clip position to position relative to widget.
		 * From dimensions of widget, update absolute dimensions of clip. */
		relativeX = boundsX - scrollX;
		relativeY = boundsY - scrollY;
		// Example: a parent clip at x 0, with boundsX 20 and scrollX 5, gives relativeX 15 and a
		// clip x of -15 here, which the viewport cut then raises to 5.
		clipStack.x = absX - relativeX;
		clipStack.y = absY - relativeY;
		clipStack.width = width;
		clipStack.height = height;
		clipStack.intersectWithBounds(scrollX, scrollY, boundsWidth, boundsHeight);
		if(clipStack.isEmpty()) return;
		pushClip = (flags & CLIP_CONTENT) != 0;
		/* Initialize variables required for restoring stack state */
		originalX = originalY = originalWidth = originalHeight = 0;
		/* Layout the widget before painting it. */
		this.performLayout();

		// Clearing the bit here lets invalidate calls made during or after painting report again.
		flags &= ~REPAINT_PENDING;

		if(pushClip)
		{
			originalX = g.getClipX();
			originalY = g.getClipY();
			originalWidth = g.getClipWidth();
			originalHeight = g.getClipHeight();
		}
		g.translate(relativeX, relativeY);
		if(pushClip)
		{
			g.clipRect(clipStack.x, clipStack.y, clipStack.width, clipStack.height);
		}
		/* Draw the widget's background first */
		if((flags & HAS_OVERLAY_PAINTER) != 0)
		{
			this.paintBackground(g, clipStack, cache);
		}
		/* Then draw the widget's content. */
		this.paintContent(g, clipStack, cache);
		/* Save the clipping area used for painting children. */
		innerX = clipStack.x;
		innerY = clipStack.y;
		width2 = clipStack.width;
		height2 = clipStack.height;
		// Paint all child widgets on top of current paint area
		for(int i = 0; i < childCount; ++i)
		{
			child = children[i];
			child.paint(g, innerX, innerY, width2, height2, clipStack, cache);
		}
		// Restore the clip area and paint the overlay on top of the children
		if((flags & DRAW_OVERLAY) != 0)
		{
			clipStack.x = innerX;
			clipStack.y = innerY;
			clipStack.width = width2;
			clipStack.height = height2;

			this.paintOverlay(g, clipStack, cache);
		}
		g.translate(-relativeX, -relativeY);
		if(pushClip)
		{
			g.setClip(originalX, originalY, originalWidth, originalHeight);
		}
	}

	/**
	 * A hidden widget keeps the PENDING_SHOW bit and stops the descent; a visible one clears its
	 * bit and passes the call on to its children.
	 */
	public void markPendingShow()
	{
		if(hidden)
		{
			flags |= PENDING_SHOW;
			return;
		}
		flags &= ~PENDING_SHOW;
		for(int i = 0; i < childCount; ++i)
		{
			children[i].markPendingShow();
		}
	}

	public void clearPendingShow()
	{
		flags &= ~PENDING_SHOW;
		for(int i = 0; i < childCount; ++i)
		{
			children[i].clearPendingShow();
		}
	}

	/**
	 * The message object is not used; each message only triggers onMessageReceived, which by
	 * default repaints the widget.
	 */
	public final void handleMessage(ImageHolder message)
	{
		this.onMessageReceived();
	}

	public final void dispatchMessage(ImageHolder message)
	{
		this.handleMessage(message);
	}

	public void onMessageReceived()
	{
		this.invalidate();
	}
}
