/*
 * A progress widget drawn in one of four styles. Style 0 fills a bar to the current fraction, 1
 * draws nothing, 2 draws the current animation frame from the soft-key images, and 3 draws an
 * empty image with a clipped part of a fill image on top. The fraction is clamped to the range 0
 * to 1, and each change invalidates the widget. startAnimation schedules a repeating
 * ScheduledEvent whose onProgress callback moves the frame forward and wraps it at the shared
 * frameCount; stopAnimation cancels it. Sizing uses the preferred size only for a dimension the
 * layout leaves at zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressWidget extends Widget2 implements ProgressListener {
    /**
     * Shared by every instance, so setFrameCount changes where onProgress wraps for all widgets.
     */
    private static int frameCount = 6;
    private ScheduledEvent timer;
    private float fraction = 0.0f;
    /**
     * Bit 1 is set while the animation timer is scheduled.
     */
    private byte flags6;
    private byte frame;
    private byte style = 0;
    
    public OverlayPainter overlay;
    public ImageHolder emptyImage;
    public ImageHolder fillImage;
    
    public ProgressWidget(Rect bounds) {
        super(bounds);
    }
    
    /**
     * Values outside 0 to 3 throw IllegalArgumentException. Changing the style resets the frame,
     * so the icon animation restarts at its first image.
     */
    public final void setStyle(int style) {
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (this.style != style) {
                    this.style = (byte)style;
                    this.frame = 0;
                    invalidate();
                }
                return;
            default:
                throw new IllegalArgumentException();
        }
    }
    
    /**
     * The test compares against the unclamped input, so passing 1.5 while 1.0 is stored clamps to
     * 1.0 again and still invalidates.
     */
    public final void setFraction(float value) {
        if (this.fraction != value) {
            this.fraction = Math.min(Math.max(value, 0.0f), 1.0f);
            invalidate();
        }
    }
    
    /**
     * Does nothing while already running. The tick interval is the default style's key-repeat
     * interval for -4, and the first tick has no delay.
     */
    public final void startAnimation() {
        if ((this.flags6 & 1) != 0) {
            return;
        }
        long interval = Widget2.getDefaultStyle().getKeyRepeatInterval(-4);
        this.frame = 0;
        this.timer = new ScheduledEvent(0L, interval, this);
        BaseMidlet.getInstance().scheduleEvent(this.timer);
        this.flags6 |= 1;
    }
    
    public final void stopAnimation() {
        if ((this.flags6 & 1) == 0) {
            return;
        }
        this.timer.invalidate();
        this.timer = null;
        // Masking with -2 clears only bit 1 and leaves any other flag bits as they were.
        this.flags6 = (byte)(this.flags6 & -2);
    }
    
    /**
     * With frameCount 6 the frame runs 0 through 5 and then wraps back to 0.
     */
    public final void onProgress(ScheduledEvent timer, long tick) {
        this.frame++;
        if (this.frame >= frameCount) {
            this.frame = 0;
        }
        invalidate();
    }
    
    /**
     * Style 2 takes its size from soft-key image -1000, the image frame 0 uses; style 3 needs
     * fillImage to be set.
     */
    private int getPreferredWidth(int style) {
        WidgetFactory theme = Widget2.getDefaultStyle();
        switch (style) {
            case 0:
            case 1:
                return 40;
            case 2:
                return theme.getSoftKeyImage(-1000).getWidth();
            case 3:
                return Math.max(this.fillImage.getWidth(), this.fillImage.getWidth());
            default:
                return 0;
        }
    }
    
    public final int getPreferredHeight(int style) {
        WidgetFactory theme = Widget2.getDefaultStyle();
        switch (style) {
            case 0:
            case 1:
                return 16;
            case 2:
                return theme.getSoftKeyImage(-1000).getHeight();
            case 3:
                return Math.max(this.fillImage.getHeight(), this.fillImage.getHeight());
            default:
                return 0;
        }
    }
    
    /**
     * A zero width or height means the layout leaves it open; it becomes the margins plus the
     * preferred size. For example, margins of 2 and 3 with style 0 give a width of 2+40+3 = 45. A
     * nonzero value is used as given.
     */
    public final Size constrainSize(Size available) {
        Size result = new Size();
        if (available.width == 0) {
            result.width = this.marginLeft + getPreferredWidth(this.style) + this.marginRight;
        } else {
            result.width = available.width;
        }
        if (available.height == 0) {
            result.height = this.marginBottom + getPreferredHeight(this.style) + this.marginTop;
        } else {
            result.height = available.height;
        }
        return result;
    }
    
    public final void paintContent(Graphics g, Rect bounds, WidgetFactory painter) {
        switch (this.style) {
            case 0:
                paintProgress(g);
                break;
            case 1:
                break;
            case 2:
                paintIcon(g);
                break;
            case 3:
                paintFill(g);
                break;
            default:
                break;
        }
    }
    
    /**
     * The bar width is the inner width times the fraction, truncated: an inner width of 100 and a
     * fraction of 0.255 give a 25-pixel bar.
     */
    private void paintProgress(Graphics g) {
        if (this.fraction > 0.0f) {
            g.setColor(16711680);
            int innerWidth = this.boundsWidth - this.marginLeft - this.marginRight;
            int innerHeight = this.boundsHeight - this.marginTop - this.marginBottom;
            g.fillRect(this.marginLeft, this.marginTop, (int)(innerWidth * this.fraction), innerHeight);
        }
    }
    
    /**
     * The empty image is skipped only when the fraction is full. The fill image is then clipped to
     * the filled width, so the share of it that shows marks the progress.
     */
    private void paintFill(Graphics g) {
        int innerWidth = this.boundsWidth - this.marginLeft - this.marginRight;
        int innerHeight = this.boundsHeight - this.marginTop - this.marginBottom;
        int filledWidth = (int)(innerWidth * this.fraction);
        if (this.fraction < 1.0f && this.emptyImage != null) {
            this.emptyImage.drawAt(g, this.marginLeft, this.marginTop);
        }
        if (this.fraction > 0.0f && this.fillImage != null) {
            this.fillImage.drawRegion(g, this.marginLeft, this.marginTop, 0, 0, filledWidth, innerHeight);
        }
    }
    
    /**
     * Without a painter, the whole bounds are filled with a fixed colour before the content is
     * drawn.
     */
    public final void paintBackground(Graphics g, Rect bounds, WidgetFactory painter) {
        if (getPainter() != null) {
            super.paintBackground(g, bounds, painter);
        } else {
            g.setColor(16777215);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }
    
    /**
     * Frame n uses soft-key image -1000 - n, so frames 0 to 5 use images -1000 down to -1005. A
     * missing image is skipped.
     */
    private void paintIcon(Graphics g) {
        WidgetFactory theme = Widget2.getDefaultStyle();
        ImageHolder icon = theme.getSoftKeyImage(-1000 - this.frame);
        if (icon != null) {
            icon.drawAt(g, 0, 0);
        }
    }
    
    public final void paintOverlay(Graphics g, Rect bounds, WidgetFactory painter) {
        if (this.overlay != null) {
            this.overlay.paint(g, getContentBounds(), bounds);
        }
    }
    
    public static void setFrameCount(int count) {
        frameCount = count;
    }
}
