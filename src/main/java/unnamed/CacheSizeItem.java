package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a three-segment bar from the shared SizeCalculator's sizes, with an optional image view
 * placed at the right.
 */
public final class CacheSizeItem extends Widget implements PlayerListener2 {

    private ImageGrid barModel;
    private SizeCalculator calculator;

    private short[] segments = new short[3];
    private ItemView view;

    public long totalSize;

    public CacheSizeItem(Rect bounds) {
        super(bounds);
        setPadding(Widget2.getDefaultStyle().createOverlay(-16));
        this.barModel = new ImageGrid(1);
        this.calculator = SizeCalculator.getInstance();
    }

    public final long getInitialSize() {
        return calculator.getInitialSize();
    }

    public final long getFinalSize() {
        return calculator.maxSize;
    }

    public final void setItem(ImageHolder matrix, int index) {
        barModel.setImage(matrix, index);

        if (matrix != null) {
            ensureView();
            view.setItem(this.barModel.getImage(this.stateFlags, true));
        }

        requestLayout();
        // we may want it to appear or disappear, or get resized
        invalidate();
    }

    /**
     * The view is created on first need and starts hidden when this widget is disabled.
     */
    private ItemView ensureView() {
        if (view == null) {
            view = new ItemView(null);
            view.setHidden(!isEnabled());
            addChild(view);
            requestLayout();
        }

        return view;
    }

    public final void markPendingShow() {
        if (view != null) {
            view.markPendingShow();
        }
    }

    public final void clearPendingShow() {
        if (view != null) {
            view.clearPendingShow();
        }
    }

    public final void onShown() {
        calculator.removeListener(this);
    }

    /**
     * Subscribing starts or resumes the calculator thread if this is its first listener. The
     * current total is pulled at once instead of waiting for the next event.
     */
    public final void onHidden() {
        calculator.addListener(this);

        setTotalSize(calculator.currentSize);
    }

    public final void setChildAt(int index, int stateFlags) {
        super.setChildAt(index, stateFlags);

        // view may not be ready yet
        if (view == null) {
            return;
        }

        view.setItem(this.barModel.getImage(index, true));

        if ((stateFlags & 2) != 0) {
            // our state has changed, see if visibility changed
            view.setHidden((index & 0x200) != 0);

            requestLayout();

            // we may want it to appear or disappear, or get resized
            invalidate();
        }
    }

    public final String getRecordName() {
        return calculator.getRecordName();
    }

    public final void onLayout() {
        if (view != null) {
            view.setBounds(getValueBounds());
        }

        computeSegments(calculator.getInitialSize(), calculator.maxSize, totalSize);
    }

    /**
     * A zero width means unconstrained. Natural width is 2 plus a 40-pixel minimal bar, plus two
     * borders, plus the image width and a 4-pixel gap when there is an image, plus margins. Height
     * is at least the graph plus two borders and is capped by a positive height constraint.
     */
    public final Size constrainSize(Size constraints) {
        WidgetFactory factory = Widget2.getDefaultStyle();

        Size retval = new Size(0, 0);

        if (constraints.width == 0) {
            // minimal bar width
            retval.width += 2;
            retval.width += 40;

            // lsb/rsb
            retval.width += factory.getKeyPadding(-7)/* border */ * 2;

            // bar graph
            int barSize = this.barModel.getMinimumWidth();
            retval.width += barSize;

            if (barSize > 0) {
                retval.width += 4/* margin between size and bar graph */;
            }

            if (retval.width > 0) {
                // margins
                retval.width += marginLeft;
                retval.width += marginRight;
            }
        } else {
            retval.width = constraints.width;
        }

        // bar graph
        retval.height = Math.max(this.barModel.getMinimumHeight(), factory.getKeyPadding(-6)/* graph itself */ + factory.getKeyPadding(-7) * 2);


        if (retval.height > 0) {
            // margins
            retval.height += marginTop;
            retval.height += marginBottom;
        }

        // `height' forcing rules
        if (constraints.height > 0) {
            if (retval.height > constraints.height) {
                retval.height = constraints.height;
            }
        }

        return retval;
    }

    private Rect getValueBounds() {
        Rect bounds = this.layoutWith(this.barModel, true);

        // retrieve size on which the surface was shaped
        int surfaceW = boundsWidth;
        int vx, vw;

        // value text
        vw = bounds.width;

        if (vw > 0) {
            vw += 4/* margin between size and bar graph */;
        }

        // The value area sits flush against the right margin, and its width includes the 4-pixel
        // gap.
        vx = surfaceW - marginRight - vw;

        bounds.x = vx;
        bounds.width = vw;

        return bounds;
    }

    /**
     * bw is the width left after margins, the 2-pixel offset, the borders and, when enabled, the
     * image and its gap. A zero bw or initial leaves all segments at 0.
     */
    private void computeSegments(long initial, long finalSize, long current) {
        WidgetFactory factory = Widget2.getDefaultStyle();

        int bw = boundsWidth - marginLeft - marginRight - 2 - factory.getKeyPadding(-7) * 2;

        // when the value text is shown, it takes its width and a margin
        int barSize = this.barModel.getMinimumWidth();
        if (isEnabled() && barSize > 0) {
            bw -= barSize;
            bw -= 4;
        }

        if (bw < 0) {
            bw = 0;
        }

        int mw = 0, iw = 0, fw = 0;

        // divide available width by current, final and remaining sizes
        if (bw > 0 && initial > 0) {
            // Example: bw 100, initial 1000, current 300 and finalSize 500 give mw 30, fw 50 and iw
            // 20.
            mw = (int) (current * bw / initial);
            fw = (int) (finalSize * bw / initial);

            // whatever was left counts as the middle segment
            iw = bw - mw - fw;

            // safekeeping against numerical errors
            while (iw < 0) {
                // When current + finalSize exceeds initial, iw starts negative. mw shrinks down to 1
                // first, then fw. Example: mw 70, fw 50 and iw -20 end as mw 50, fw 50 and iw 0.
                if (mw > 1) {
                    --mw;
                } else {
                    --fw;
                }

                ++iw;
            }
        }

        this.segments[0] = (short) mw;
        this.segments[1] = (short) iw;
        this.segments[2] = (short) fw;
    }

    public final void onPaint(Graphics g, Rect exposure, WidgetFactory factory) {
        // guess where to draw segments
        final int barH = factory.getKeyPadding(-6);
        // Centres the bar vertically.
        final int segmentY = (boundsHeight - barH) >> 1;

        int segmentX = marginLeft/* margin */ + 2 + factory.getKeyPadding(-7)/* padding */;

        // get width of the whole thing
        int barW = 0;
        for (int j = 0; j < segments.length; ++j) {
            barW += segments[j];
        }

        // bar bounds
        Rect barBounds = new Rect();
        barBounds.x = segmentX;
        barBounds.y = segmentY;
        barBounds.height = barH;
        barBounds.width = barW;

        OverlayPainter barBackground = factory.getBackground(-13);

        if (barBackground != null) {
            int inflate = factory.getKeyPadding(-7);
            // The bar background is painted grown by the border padding on each side, and the
            // bounds are restored afterwards for the segments.
            barBounds.shrink(-inflate, -inflate);
            barBackground.paint(g, barBounds, barBounds);
            barBounds.shrink(inflate, inflate);
        }

        // for each sector
        for (int i = 0; i < segments.length; ++i) {
            short segmentW = segments[i];
            if (segmentW <= 0) {
                // do not draw absent segments
                continue;
            }

            // The three segments use consecutive style ids starting at -12.
            OverlayPainter segmentBackground = factory.getBackground(-12 + i);
            if (segmentBackground != null) {
                barBounds.x = segmentX;
                barBounds.width = segmentW;
                segmentBackground.paint(g, barBounds, barBounds);
            }

            segmentX += segmentW;
        }
    }

    /**
     * Recomputes and repaints only when the value actually changes.
     */
    private void setTotalSize(long totalSize) {
        if (this.totalSize != totalSize) {
            final long initialSize = calculator.getInitialSize();
            final long maxSize = calculator.maxSize;
            this.totalSize = totalSize;

            computeSegments(initialSize, maxSize, this.totalSize);
            invalidate();
        }
    }

    public final void onEvent(int eventCode, Flag value, final Object eventData, Object caller) {
        // operate on calculator events
        switch (eventCode) {
            // fall-thru
            case SizeCalculator.SIZE_UPDATE:
            case SizeCalculator.SIZE_UPDATE_COMPLETE: {
                // Both events carry the running total as the Long posted by
                // SizeCalculator.postSize.
                if (value.isOn()) {
                    // UI needs to be updated, we received an event from another thread
                    BaseMidlet.getInstance().callSerially(new Runnable() {
                        public final void run() {
                            // unbox
                            long x = ((Long) eventData).longValue();

                            setTotalSize(x);
                        }
                    });
                }

                break;
            }
            default:
                break;
        }
    }

    public final void onPress(UiCommand command, Point point, boolean longPress) {
        // activate on long press
        if (longPress) {
            activate();
        }
    }
}
