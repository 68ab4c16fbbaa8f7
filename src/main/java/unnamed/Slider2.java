/*
 * Scroll-bar style widget whose thumb position and length are fractions of a track. The track is
 * the content bounds inset by the margins. The orientation follows the aspect ratio of the bounds.
 * Press and drag handlers turn pointer coordinates into a new position and fire the widget's
 * action. Painting takes the track and thumb colours from the WidgetFactory, choosing enabled or
 * disabled variants.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Slider2
extends Widget {
    /**
     * A fraction from 0 to 1 of the free travel, which is the track length minus the thumb length.
     * It is not a fraction of the whole track.
     */
    public float position;
    /**
     * The fraction of the track that the thumb covers. A value of 1 means everything is visible,
     * and the slider then disables itself.
     */
    public float size;
    public int minSize;
    /**
     * The pixel distance from the thumb's leading edge to the pointer, set on press. Drags
     * subtract it so the thumb does not jump under the finger.
     */
    public int dragOffset;

    public Slider2(Rect rect) {
        super(rect);
        this.setVisible(true);
        this.position = 0.0f;
        this.size = 1.0f;
        this.minSize = 10;
    }

    public final void setPosition(float newPosition) {
        this.setRange(newPosition, this.size);
    }

    public final void setMinSize(int newMinSize) {
        if (this.minSize != newMinSize) {
            this.minSize = newMinSize;
            this.invalidate();
        }
    }

    public final void setRange(float newPosition, float newSize) {
        // The change test compares against the values before clamping. For example, setRange(1.5,
        // 0.2) stores position 1.0 and size 0.2 and enables the slider. A repeat of that call
        // clamps again but causes no visible change.
        if (this.position != newPosition || this.size != newSize) {
            this.position = Math.max(Math.min(newPosition, 1.0f), 0.0f);
            this.size = Math.max(Math.min(newSize, 1.0f), 0.0f);
            if (this.size < 1.0f) {
                this.setEnabled(true);
            } else {
                this.setEnabled(false);
            }
            this.invalidate();
        }
    }

    public Rect computeThumbRect() {
        float length;
        Rect thumb = new Rect();
        Rect track = this.getTrackRect();
        if (this.isVertical()) {
            length = track.height;
            float minLength = this.minSize;
            // The thumb is never shorter than minSize. For example, with a track of 100, size 0.25
            // and position 0.5, the thumb length is ceil(25) = 25 and the offset is 0.5 × 75 =
            // 37.5, which truncates to 37.
            float thumbLength = Math.max((float)Math.ceil(this.size * length), minLength);
            float offset = this.position * (length - thumbLength);
            thumb.x = track.x;
            thumb.y = (int)offset + track.y;
            thumb.width = track.width;
            thumb.height = (int)thumbLength;
        } else {
            length = track.width;
            float minLength = this.minSize;
            float thumbLength = Math.max((float)Math.ceil(this.size * length), minLength);
            float offset = this.position * (length - thumbLength);
            thumb.x = (int)offset + track.x;
            thumb.y = track.y;
            thumb.width = (int)thumbLength;
            thumb.height = track.height;
        }
        return thumb;
    }

    public final boolean isVertical() {
        // Square bounds count as horizontal.
        if (this.boundsWidth < this.boundsHeight) {
            return true;
        }
        return false;
    }

    public final Rect getTrackRect() {
        Rect rect;
        rect = this.getContentBounds();
        rect.inset(this.marginTop, this.marginLeft, this.marginBottom, this.marginRight);
        return rect;
    }

    /**
     * Maps a point to a position so that the thumb centre lands on it. The usable span is inset by
     * half a thumb at each end, using integer halves. For example, with a track at x 0 of width
     * 100 and a thumb of 20, start is 10 and end is 90. A point at 50 gives 0.5, and points at 10
     * or below give 0.
     */
    private float computeFraction(Point point, Rect thumb, Rect track) {
        float start;
        float end;
        float pos;
        if (this.isVertical()) {
            start = track.y + thumb.height / 2;
            end = track.getBottom() - thumb.height / 2;
            pos = point.y;
        } else {
            start = track.x + thumb.width / 2;
            end = track.getRight() - thumb.width / 2;
            pos = point.x;
        }
        if (pos <= start) {
            return 0.0f;
        }
        if (pos >= end) {
            return 1.0f;
        }
        return (pos - start) / (end - start);
    }

    /**
     * On a press on the thumb, it only records the grab offset. On a press elsewhere on the track,
     * it jumps so the thumb centres on the point and fires the action only if the position
     * changed. It then sets dragOffset to half the thumb so that a following drag keeps the centre
     * under the pointer. A press outside the track leaves everything unchanged.
     */
    public final void onLayout(Point point) {
        Rect track = this.getTrackRect();
        Rect thumb = this.computeThumbRect();
        if (thumb.contains(point)) {
            if (this.isVertical()) {
                this.dragOffset = point.y - thumb.y;
            } else {
                this.dragOffset = point.x - thumb.x;
            }
        } else if (track.contains(point)) {
            float fraction;
            fraction = this.computeFraction(point, thumb, track);
            if (fraction != this.position) {
                this.setPosition(fraction);
                Widget.dispatchAction(this.getAction(), this.getActionTarget(), this);
            }
            if (this.isVertical()) {
                this.dragOffset = thumb.height / 2;
            } else {
                this.dragOffset = thumb.width / 2;
            }
        }
    }

    public final void onDrag(UiCommand uiCommand, Point point, boolean flag) {
        float range;
        Rect track = this.getTrackRect();
        Rect thumb = this.computeThumbRect();
        if (this.isVertical()) {
            range = Math.max(track.height - thumb.height, 0);
            // The offset is clamped to the range from 0 to range. For example, with a track at y 0
            // of height 100, a thumb of 20, a range of 80, a point at 50 and a dragOffset of 10,
            // the offset is 40 and the position is 0.5. A zero range forces position 0 and avoids
            // dividing by zero.
            float offset = Math.max(Math.min(point.y - this.dragOffset - track.y, range), 0.0f);
            this.setPosition(range > 0 ? offset / range : 0.0f);
        } else {
            range = Math.max(track.width - thumb.width, 0);
            float offset = Math.max(Math.min(point.x - this.dragOffset - track.x, range), 0.0f);
            this.setPosition(range > 0 ? offset / range : 0.0f);
        }
        // A drag fires the action only while the slider is visible, and a release fires it only
        // while it is not. For any single gesture, at most one of the two sends the action.
        if (this.isVisible()) {
            Widget.dispatchAction(this.getAction(), this.getActionTarget(), this);
        }
    }

    public final void onRelease(UiCommand uiCommand, Point point, boolean flag, boolean otherFlag) {
        if (!this.isVisible()) {
            Widget.dispatchAction(this.getAction(), this.getActionTarget(), this);
        }
    }

    public final void onPaint(Graphics graphics, Rect clip, WidgetFactory widgetFactory) {
        this.paintTrack(graphics, this.getTrackRect(), clip, widgetFactory);
        Rect thumb = this.computeThumbRect();
        // The track fill is clipped to the clip rectangle. The thumb is drawn whole, and only when
        // it overlaps the clip.
        if (clip.intersects(thumb)) {
            this.paintThumb(graphics, thumb, widgetFactory);
        }
    }

    public void paintTrack(Graphics graphics, Rect track, Rect clip, WidgetFactory widgetFactory) {
        int color;
        if (this.isEnabled()) {
            color = widgetFactory.getColor(-18);
        } else {
            color = widgetFactory.getColor(-19);
        }
        // Non-opaque colours skip the fill, so a factory can hide the track by returning a
        // transparent colour.
        if (ColorUtil.isOpaque(color)) {
            // Copies the track so that intersecting it with the clip does not alter the caller's
            // rectangle.
            Rect area = new Rect(track);
            area.intersectWith(clip);
            graphics.setColor(color);
            graphics.fillRect(area.x, area.y, area.width, area.height);
        }
    }

    public void paintThumb(Graphics graphics, Rect thumb, WidgetFactory widgetFactory) {
        int color;
        if (this.isEnabled()) {
            color = widgetFactory.getColor(-20);
        } else {
            color = widgetFactory.getColor(-21);
        }
        if (ColorUtil.isOpaque(color)) {
            graphics.setColor(color);
            graphics.fillRect(thumb.x, thumb.y, thumb.width, thumb.height);
        }
    }
}
