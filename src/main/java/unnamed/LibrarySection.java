/*
 * A list row showing wrapped text with an optional icon and optional left and right action URLs.
 * process wraps the text into a ScrollText that fits the space left beside the icon and arrows,
 * and computes the row height. paint draws the background, the action arrows when selected, the
 * bordered icon, the text and, when the text was cut short, a marker arrow. The icon shows
 * placeholder image 11 until an ImageRequest calls back through setIcon(loader, result). A
 * deferred result is retried when the row next becomes visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LibrarySection implements Item, ImageCallback {
    private Element host;
    private int width = 0;
    private int height = 0;
    private String text = null;
    private ScrollText content = null;
    /**
     * Passed to the ScrollText as its maximum line count, so 5 lines by default.
     */
    public int padding = 5;
    private Image arrowSelected = null;
    private Image arrowNormal = null;
    private String tag;
    public Image icon;
    public int iconWidth = 0;
    public int iconHeight = 0;
    /**
     * The outstanding icon request; callbacks from any other loader do not change the icon.
     */
    public ImageRequest imageLoader;
    private ViewManager listener;
    public String leftAction;
    public String rightAction;
    private boolean highlighted = false;
    /**
     * Set when a loader reports state 3, and cleared when onVisibilityChanged next sees the row
     * become visible.
     */
    private boolean iconPending = false;
    /**
     * Built on first use and reused on later calls.
     */
    private MenuEntry command;

    public LibrarySection(Element builder) {
        host = builder;
    }

    public final void reset() {
    }

    public final void setListener(ViewManager island) {
        listener = island;
    }

    public final void handleKey(int key) {
    }

    public final void setText(String text, int i) {
        this.text = text;
    }

    public final String getText(int i) {
        return text;
    }

    public final String getLabel() {
        return null;
    }

    public final void setHint(String string) {
        tag = string;
    }

    public final String getHint() {
        return tag;
    }

    /**
     * process must have run first, because content is read without a null check. Nothing happens
     * unless the text was cut short.
     */
    public final void showDetails() {
        if (content.truncated) {
            DisplayManager display = DisplayManager.getInstance();
            display.showMessageWithButton(text, null);
            if (command == null) {
                command = new MenuEntry(Localizer.getString(20), null, 14, false);
            }
            display.getCurrentBody().addEntry(command);
        }
    }

    public final Object getTag() {
        return null;
    }

    public final boolean isHintAvailable() {
        // True only when not highlighted and there is something more to reveal: truncated text or
        // at least one action URL.
        return !highlighted && ((content != null && content.truncated) || leftAction != null || rightAction != null);
    }

    /**
     * Returns the height that process computed.
     */
    public final int getIndex() {
        return height;
    }

    /**
     * Utils receives the coordinates as (y, x). The result is true for any press in either side
     * zone, even when that side has no action bound.
     */
    public final boolean onPointerPressed(int x, int y) {
        boolean reset = false;
        if (Utils.isDpadLeft(y, x)) {
            reset = true;
            if (leftAction != null) {
                host.getListener().processUrlWithCallback(leftAction, null, this);
            }
        } else if (Utils.isDpadRight(y, x)) {
            reset = true;
            if (rightAction != null) {
                host.getListener().processUrlWithCallback(rightAction, null, this);
            }
        }
        return reset;
    }

    public final boolean containsPoint(int x, int y) {
        return false;
    }

    /**
     * Height example: with contentHeight 30, no truncation and a 40-pixel icon, the height is 3 +
     * 30 + 3 = 36, raised to 40 + 4 + 2 = 46 by the icon minimum. Truncated text adds 3 plus the
     * height of font 1 for the marker arrow.
     */
    public final void process(int width, int commitCount, LayoutContext context) {
        this.width = width;
        height = 3;
        content = new ScrollText(text);
        content.setFont(Theme.getInstance().getFont(1, false));
        content.textColor = Theme.getPaletteColor(10);
        content.highlightColor = Theme.getPaletteColor(9);
        content.maxLines = padding;
        // Leaves 4 pixels of margin on each side. For width 240 that is 232, then 182 after a
        // 40-pixel icon and its 10-pixel gap, minus each action arrow's width.
        int cleft = this.width - (2 << 1) - (2 << 1);
        if (iconWidth > 0) {
            cleft -= iconWidth + 10;
        }
        if (leftAction != null) {
            cleft -= ImageCache.imageWidth(9);
        }
        if (rightAction != null) {
            cleft -= ImageCache.imageWidth(10);
        }
        content.setWidth(cleft);
        height += content.contentHeight;
        if (content.truncated) {
            // Load failures are swallowed, which leaves the marker arrows null.
            try {
                arrowSelected = ImageCache.loadImage(48);
                arrowNormal = ImageCache.loadImage(47);
            } catch (Exception ex) {
            }
            height += 3;
            height += Theme.getInstance().getFontHeight(1, true);
        }
        height += 3;
        height = Math.max(height, iconHeight + (2 << 1) + 2);
    }

    /**
     * paintWidth is used as the height of the background box. Nothing is drawn until process has
     * created content, or when paintWidth is not positive.
     */
    public final void paint(Graphics g, int x, int y, int paintWidth, boolean selected) {
        // left offset of icon and text; widened by the left arrow when selected
        int cleft = 2 << 1;
        if (paintWidth > 0 && content != null) {
            // In monochrome mode no background is filled.
            if (!Theme.getInstance().monochrome) {
                if (selected) {
                    g.setColor(Theme.getPaletteColor(4));
                    g.fillRect(x + (2 << 1), y + 1, width - (2 << 2), paintWidth - 2);
                    g.setColor(Theme.getPaletteColor(5));
                    g.fillRect(x + (2 << 1) + 2, y + 1 + 2, width - (2 << 2) - (2 << 1), 8);
                    g.setColor(Theme.getPaletteColor(6));
                    g.drawRect(x + (2 << 1), y + 1, width - (2 << 2) - 1, paintWidth - 2 - 1);
                } else {
                    g.setColor(Theme.getPaletteColor(2));
                    g.fillRect(x + (2 << 1), y + 1, width - (2 << 2), paintWidth - 2);
                    g.setColor(Theme.getPaletteColor(3));
                    g.fillRect(x + (2 << 1) + 2, y + 1 + 2, width - (2 << 2) - (2 << 1), 8);
                }
            }
            if (selected) {
                // Both arrows are centred vertically using the height of the left arrow image.
                int cIconY = (height - ImageCache.imageHeight(9)) >> 1;
                int cIconYpos = y + cIconY;

                if (leftAction != null) {
                    g.drawImage(ImageCache.loadImage(9), x + 2, cIconYpos, Graphics.TOP | Graphics.LEFT);
                }
                // When selected, the icon and text shift right by the left arrow's width whether
                // or not a left action exists.
                cleft = 2 << 1;
                cleft += ImageCache.imageWidth(9);

                if (rightAction != null) {
                    g.drawImage(ImageCache.loadImage(10), x + width - 2, cIconYpos, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (icon != null) {
                int iconY = (height - iconHeight) >> 1;
                int ypos = y + iconY;

                g.drawImage(icon, x + cleft, ypos, Graphics.TOP | Graphics.LEFT);
                if (selected) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x9C9D9F);
                }
                g.drawRect(x + cleft, ypos, iconWidth, iconHeight);
            }

            if (highlighted) {
                g.setColor(Theme.getPaletteColor(20));
            } else if (selected) {
                g.setColor(Theme.getPaletteColor(9));
            } else {
                g.setColor(Theme.getPaletteColor(10));
            }
            // The text starts after the icon plus a 10-pixel gap, as in process.
            if (iconWidth > 0) {
                cleft += iconWidth + 10;
            }
            content.paint(g, x + cleft, y + 1, selected);

            // The marker is drawn at the text column's left edge, 2 pixels above the row bottom.
            if (content.truncated) {
                if (selected) {
                    g.drawImage(arrowSelected, x + cleft, y + height - 2, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(arrowNormal, x + cleft, y + height - 2, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }

    public final void updateFocus(boolean focus) {
    }

    /**
     * The lock pairs with the synchronized setIcon methods. A pending icon is put back to the
     * placeholder, and load() is then called on any outstanding request. The repaint is requested
     * outside the lock.
     */
    public final void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            boolean requestPaint = false;
            synchronized (this) {
                if (iconPending) {
                    requestPaint = true;
                    iconPending = false;
                    icon = ImageCache.loadImage(11);
                }
                cancelLoad();
            }
            if (requestPaint) {
                if (listener != null) {
                    listener.requestRepaint();
                }
            }
        }
    }

    private void cancelLoad() {
        if (imageLoader != null) {
            imageLoader.load();
        }
    }

    public final void setSelected(boolean selected) {
    }

    public final boolean matchesQuery(String query) {
        return true;
    }

    /**
     * Priority 3 for touch state 1, and 0 for every other state.
     */
    public final int getCommandPriority(TouchState request) {
        if (request.state == 1) {
            return 3;
        }
        return 0;
    }

    /**
     * A null url is ignored. Otherwise the placeholder image is shown at once and a new request
     * replaces imageLoader, so results from any earlier request are then ignored.
     */
    public final synchronized void setIcon(String url, int width, int height) {
        if (url != null) {
            iconWidth = width;
            iconHeight = height;
            iconPending = false;
            icon = ImageCache.loadImage(11);
            imageLoader = ImageRequest.create(url, iconWidth, iconHeight, this);
        }
    }

    /**
     * For the current loader, state 3 shows the given result, resets the state to 0, keeps the
     * loader and marks the icon pending for a retry. Any other state shows the result as the final
     * icon and drops the loader. A repaint is requested even for a stale loader.
     */
    public final synchronized void setIcon(ImageRequest loader, Image result) {
        if (loader == imageLoader) {
            icon = result;
            if (loader.state == 3) {
                loader.state = 0;
                iconPending = true;
            } else {
                iconPending = false;
                imageLoader = null;
            }
        }
        if (listener != null) {
            listener.requestRepaint();
        }
    }

    public final MenuEntry getDetail() {
        if (isHintAvailable()) {
            return LocaleResources.getMenuItem(2);
        }
        return null;
    }

    public final String toTagString() {
        return null;
    }
}
