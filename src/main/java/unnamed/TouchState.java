/*
 * Holds one pointer gesture: the start point, accumulated movement (delta), the offset from the
 * start (drag), a tap count and a per-tap velocity. Once markClicked locks the gesture to an axis,
 * each getter returns zero for the other axis. reset clears every value and unlocks the axis.
 */
package unnamed;

public final class TouchState {
    private int tapCount = 0;

    public boolean started = false;
    public boolean marked = true;
    public boolean horizontal = true;
    public int startX;
    public int startY;
    private int deltaX;
    public int deltaY;
    public int dragX;
    public int dragY;
    private int velocityX;
    private int velocityY;
    public int state;

    public final int getStartX() {
        return this.marked && !this.horizontal ? 0 : this.startX;
    }

    public final int getStartY() {
        return this.marked && this.horizontal ? 0 : this.startY;
    }

    public final int getDeltaX() {
        return this.marked && !this.horizontal ? 0 : this.deltaX;
    }

    public final int getDeltaY() {
        return this.marked && this.horizontal ? 0 : this.deltaY;
    }

    public final int getDragX() {
        return this.marked && !this.horizontal ? 0 : this.dragX;
    }

    public final int getDragY() {
        return this.marked && this.horizontal ? 0 : this.dragY;
    }

    public final int getVelocityX() {
        return this.marked && !this.horizontal ? 0 : this.velocityX;
    }

    public final int getVelocityY() {
        return this.marked && this.horizontal ? 0 : this.velocityY;
    }

    public final void resetTaps() {
        this.tapCount = 0;
    }

    public final void countTap() {
        ++this.tapCount;
    }

    private boolean isHorizontal() {
        // The result is vertical when the drag is more vertical, or when the vertical part of
        // delta exceeds twice its horizontal part. For example, delta 30 down and 10 across gives
        // 30 > 20, so vertical.
        return Math.abs(this.dragY) > Math.abs(this.dragX) ? false : Math.abs(this.deltaY) <= Math.abs(this.deltaX) << 1;
    }

    public final void reset() {
        this.marked = false;
        this.started = false;
        this.resetTaps();
        this.startX = 0;
        this.startY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.dragX = 0;
        this.dragY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
    }

    public final void setDelta(int x, int y) {
        // Adds this point's offset from the start to the running delta. Because it reads through
        // the getters, the locked-off axis yields zero for the old delta and the start.
        this.deltaX = this.getDeltaX() + x - this.getStartX();
        this.deltaY = this.getDeltaY() + y - this.getStartY();
    }

    public final void setDrag(int x, int y) {
        this.dragX = x - this.getStartX();
        this.dragY = y - this.getStartY();
    }

    public final void computeVelocity() {
        // With no taps counted, the velocity is the whole delta. Otherwise it is delta per tap, so
        // 60 over 3 taps gives 20.
        if (this.tapCount == 0) {
            this.velocityX = this.getDeltaX();
            this.velocityY = this.getDeltaY();
        } else {
            this.velocityX = this.getDeltaX() / this.tapCount;
            this.velocityY = this.getDeltaY() / this.tapCount;
        }

    }

    public final void setStart(int x, int y) {
        this.startX = x;
        this.startY = y;
    }

    public final boolean isDragged() {
        // A move of more than 5 on either unlocked axis counts as a drag.
        return Math.abs(this.getDeltaX()) > 5 | Math.abs(this.getDeltaY()) > 5;
    }

    public final void markClicked() {
        // Picks the axis from the movement recorded so far, and from then on the getters blank the
        // other axis.
        this.marked = true;
        this.horizontal = this.isHorizontal();
    }
}
