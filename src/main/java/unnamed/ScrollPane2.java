/*
 * Scrolls one target child inside this pane. Requested offsets are clamped to the target's extent.
 * Offsets can move at once or through a PointTween tagged with index -1, which FrameTimer drives
 * and which reports back through onEventData and onEventFlag. With copyOnScroll on, the pixels
 * that stay visible are shifted and only the newly exposed strips are repainted. Every offset or
 * target change ends by syncing the containing view's bars, and any change of size, target or
 * visibility stops the running animation and clamps the offset again.
 */
package unnamed;

public class ScrollPane2 extends Widget2 {
    private PointTween dragAnim;
    public boolean copyOnScroll;
    public boolean alignX;
    public boolean alignY;
    public Widget2 target;

    public ScrollPane2(Rect bounds) {
        super(bounds);
        // Read once from AppConfig and on by default.
        this.copyOnScroll = AppConfig.getInstance().getBoolean(
                "mobile.ui.copyonscroll", true);
    }

    /**
     * Stretching happens only when the flag turns on. Turning it off leaves the target at its
     * current size.
     */
    public final void setAlignX(boolean alignX) {
        if (this.alignX != alignX) {
            this.alignX = alignX;

            if (alignX) {
                this.alignTarget();
            }
        }
    }

    /**
     * On each aligned axis the target is resized to the pane's size; on the other axis it keeps
     * its own size.
     */
    private void alignTarget() {
        if (this.target != null) {
            int width = this.boundsWidth;
            int height = this.boundsHeight;
            int targetWidth = this.target.boundsWidth;
            int targetHeight = this.target.boundsHeight;
            int targetW;
            if (this.alignX) {
                targetW = width;
            } else {
                targetW = targetWidth;
            }

            int targetH;
            if (this.alignY) {
                targetH = height;
            } else {
                targetH = targetHeight;
            }

            this.target.setSize(targetW, targetH);
        }
    }

    public final void onLayout() {
        this.alignTarget();
    }

    /**
     * The old target is detached and no longer notifies this pane. The scroll offset starts at the
     * new target's position, so the target is shown from its origin. With no target, the offset is
     * reset to 0,0.
     */
    public final void setTarget(Widget2 target) {
        if (this.target != target) {
            this.stopAnim();
            if (this.target != null) {
                this.target.setNotifiesParent(false);
                this.removeChild(this.target);
            }

            this.target = target;
            if (target != null) {
                this.setScrollOffset(target.boundsX, target.boundsY);
                this.addChild(target);
                if (this.alignY || this.alignX) {
                    this.alignTarget();
                }

                this.target.setNotifiesParent(true);
            } else {
                this.setScrollOffset(0, 0);
            }

            this.invalidate();
            this.findContainer().syncBars(this);
        }
    }

    /**
     * The reported content is never smaller than the pane, so a short target still yields a
     * rectangle that fills the viewport.
     */
    public final Rect getContentRect() {
        if (this.target == null) {
            return this.getContentBounds();
        } else {
            Rect bounds = this.target.getBounds();
            bounds.width = Math.max(bounds.width, this.boundsWidth);
            bounds.height = Math.max(bounds.height, this.boundsHeight);
            return bounds;
        }
    }

    /**
     * During an animation the clamped end point is used, so the rectangle describes where the
     * scroll will settle. The offset is then shifted by the target's own position and inner scroll
     * before being intersected with the viewport.
     */
    public final Rect getVisibleRect() {
        if (this.target == null) {
            return new Rect();
        } else {
            Rect targetRect = this.target.getContentBounds();
            int scrollX = this.scrollX;
            int scrollY = this.scrollY;
            int targetX = this.boundsWidth;
            int targetY = this.boundsHeight;
            if (this.dragAnim != null) {
                Point clamped = this.clampPoint(this.dragAnim.endPoint);
                scrollX = clamped.x;
                scrollY = clamped.y;
            }

            scrollX += -(this.target.boundsX - this.target.scrollX);
            scrollY += -(this.target.boundsY - this.target.scrollY);
            targetRect.intersectWithBounds(scrollX, scrollY, targetX, targetY);
            return targetRect;
        }
    }

    /**
     * Each axis may range from the target's position to that position plus the amount by which the
     * target exceeds the pane, or plus 0 when it does not. Example: target x 0, width 300 and pane
     * width 240 allow x from 0 to 60, so x = 100 becomes 60. The argument object itself comes back
     * when nothing changes.
     */
    public final Point clampPoint(Point point) {
        if (this.target == null) {
            return new Point(0, 0);
        } else {
            int dirtyFlags = this.target.boundsX;
            int bottom = this.target.boundsY;
            int left = this.target.boundsWidth;
            int dirtyRect = this.target.boundsHeight;
            int offsetY = this.boundsWidth;
            int computedMinY = this.boundsHeight;
            int i = dirtyFlags + Math.max(left - offsetY, 0);
            int defaultW = bottom + Math.max(dirtyRect - computedMinY, 0);
            int j;
            if (point.x < dirtyFlags) {
                j = dirtyFlags;
            } else if (point.x > i) {
                j = i;
            } else {
                j = point.x;
            }

            int k;
            if (point.y < bottom) {
                k = bottom;
            } else if (point.y > defaultW) {
                k = defaultW;
            } else {
                k = point.y;
            }

            return j == point.x && k == point.y?point:new Point(j, k);
        }
    }

    private void scrollTo(Point offset) {
        int oldScrollX = this.scrollX;
        int oldScrollY = this.scrollY;
        if (offset.x != oldScrollX || offset.y != oldScrollY) {
            // Without copyOnScroll the whole pane is repainted.
            if (!this.copyOnScroll) {
                this.setScrollOffset(offset);
                this.invalidate();
            } else {
                // With copyOnScroll the visible area is shifted by the offset change. The retained
                // rectangle is moved the same way and cut to the new viewport. Then the top, left,
                // bottom and right strips of the viewport outside it are repainted, each only when
                // its size is positive.
                Size delta = new Size(oldScrollX - offset.x, oldScrollY - offset.y);
                Rect retainedRect = new Rect(oldScrollX, oldScrollY, this.boundsWidth, this.boundsHeight);
                this.scrollArea(retainedRect, delta);
                this.setScrollOffset(offset);
                retainedRect.translate(delta.width, delta.height);
                retainedRect.intersectWithBounds(this.scrollX, this.scrollY, this.boundsWidth, this.boundsHeight);
                int fx = this.scrollX;
                int fy = this.scrollY;
                int fw = this.boundsWidth;
                int fh = retainedRect.y - this.scrollY;
                if (fh > 0) {
                    this.repaintRegion(fx, fy, fw, fh);
                }

                int rx = this.scrollX;
                int ry = this.scrollY;
                int rw = retainedRect.x - this.scrollX;
                int rh = this.boundsHeight;
                if (rw > 0) {
                    this.repaintRegion(rx, ry, rw, rh);
                }

                int bx = this.scrollX;
                int by = retainedRect.getBottom();
                int bw = this.boundsWidth;
                int bh = this.scrollY + this.boundsHeight - by;
                if (bh > 0) {
                    this.repaintRegion(bx, by, bw, bh);
                }

                int lx = retainedRect.getRight();
                int ly = this.scrollY;
                int lw = this.scrollX + this.boundsWidth - lx;
                int lh = this.boundsHeight;
                if (lw > 0) {
                    this.repaintRegion(lx, ly, lw, lh);
                }
            }

            this.findContainer().syncBars(this);
        }
    }

    /**
     * Scrolls only if some axis both changes and has a target larger than the pane; otherwise the
     * call does nothing. A running animation's current point becomes the new start, so a retarget
     * continues smoothly. The jump happens immediately when enableAnim is false.
     */
    public final void scrollToAnimated(Point offset, boolean enableAnim) {
        Point end = this.clampPoint(offset);
        int duration = this.scrollX - end.x;
        int endX = this.scrollY - end.y;
        int flag;
        int elementCount;
        int i;
        if (duration == 0) {
            flag = 0;
        } else {
            elementCount = this.target.boundsWidth;
            flag = elementCount <= this.boundsWidth?0:1;
        }

        if (endX == 0) {
            elementCount = 0;
        } else {
            i = this.target.boundsHeight;
            elementCount = i <= this.boundsHeight?0:1;
        }

        if (flag != 0 || elementCount != 0) {
            Point start;
            if (this.dragAnim != null) {
                start = this.dragAnim.currentPoint;
            } else {
                start = this.getScrollOffset();
            }

            this.stopAnim();
            if (!enableAnim) {
                this.scrollTo(end);
            } else {
                this.dragAnim = this.createAnim(-1, start, end);
                if (this.dragAnim != null) {
                    FrameTimer.getInstance().addTask(this.dragAnim);
                } else {
                    this.scrollTo(end);
                }
            }
        }
    }

    /**
     * Index -1 marks this tween as the scroll animation, which routes its updates to scrollTo and
     * its completion to clearing dragAnim. It uses easing 1 and lasts 500 ms.
     */
    public final PointTween createAnim(int index, Point start, Point end) {
        PointTween tween = new PointTween(this, index, start, end);
        tween.setEasing(1);
        tween.setDuration(500L);
        return tween;
    }

    /**
     * The field is cleared before the FrameTimer task for this pane and index -1 is removed.
     */
    public final void stopAnim() {
        if (this.dragAnim != null) {
            this.dragAnim = null;
            (FrameTimer.getInstance()).removeTask(this, -1);
        }

    }

    public void onEventData(Tween tween, Object value) {
        if (tween.index == -1) {
            this.scrollTo((Point) value);
        } else {
            super.onEventData(tween, value);
        }

    }

    /**
     * The scroll tween's flag event ends the animation here. Events from other tweens go to the
     * superclass.
     */
    public void onEventFlag(Tween tween, boolean value) {
        if (tween.index == -1) {
            this.dragAnim = null;
        } else {
            super.onEventFlag(tween, value);
        }

    }

    /**
     * The offset is clamped again only when the size changes; a pure move keeps it.
     */
    public final void setBounds(int x, int y, int width, int height) {
        int boundsW = this.boundsWidth;
        int boundsH = this.boundsHeight;
        super.setBounds(x, y, width, height);
        if (boundsW != width || boundsH != height) {
            this.clampScrollOffset();
        }

    }

    /**
     * A change report with flags 0 from the target clamps the offset to the target's new extent.
     */
    public final void onChildChanged(Widget2 widget, int flags) {
        if (widget == this.target && flags == 0) {
            this.clampScrollOffset();
        }

    }

    /**
     * The animation is stopped first so that a running tween cannot push the offset past the new
     * limits.
     */
    public void clampScrollOffset() {
        this.stopAnim();
        Point offset = this.clampPoint(this.getScrollOffset());
        this.setScrollOffset(offset);
        this.findContainer().syncBars(this);
    }

    public void onParentChanged(Widget2 parent) {
        this.stopAnim();
    }

    public void onShown() {
        this.stopAnim();
    }
}
