/*
 * Draws a ten-segment volume bar with an icon on its left and sets the audio player's volume in
 * steps of ten. The level runs from 0 to 10. Left/right D-pad keys move it by one and a touch sets
 * it from its horizontal position, and every change is written back as level times ten. process
 * must run before paint or touch handling, because it loads the icons and works out the segment
 * sizes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VolumeBar implements Item {
    /**
     * Screen position from the last paint, including the graphics translation. It is used to
     * repaint only this item after a key change.
     */
    private int absX;
    private int absY;
    private int width = 0;
    private int height = 0;
    private int barsWidth = 0;
    private ViewManager listener = null;
    private Image icon = null;
    private Image highlightedIcon = null;
    private int level = 0;
    private int barWidth = 2;
    private int gap = 2;
    private int step = 2;

    public VolumeBar() {
        // Integer division drops the remainder, so volume 57 gives level 5.
        this.level = AudioPlayer.getInstance().getVolume() / 10;
    }

    /**
     * Right raises the level by one and left lowers it, clamped to 0..10, and the item repaints
     * its own area. Any other key returns false.
     */
    public final boolean onPointerPressed(int keyCode, int gameAction) {
        if (Utils.isDpadRight(gameAction, keyCode)) {
            ++this.level;
            if (this.level > 10) {
                this.level = 10;
            }

            this.applyLevel();
            if (this.listener != null) {
                this.listener.repaintWith(this, this.absX, this.absY, this.width, this.height);
            }

            return true;
        } else if (Utils.isDpadLeft(gameAction, keyCode)) {
            --this.level;
            if (this.level < 0) {
                this.level = 0;
            }

            this.applyLevel();
            if (this.listener != null) {
                this.listener.repaintWith(this, this.absX, this.absY, this.width, this.height);
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean containsPoint(int x, int y) {
        return false;
    }

    public final void reset() {
    }

    public final Object getTag() {
        return null;
    }

    public final int getIndex() {
        return this.height;
    }

    public final String getText(int index) {
        return null;
    }

    public final String getHint() {
        return null;
    }

    public final String getLabel() {
        return null;
    }

    public final boolean isHintAvailable() {
        return true;
    }

    public final void paint(Graphics g, int left, int top, int right, boolean highlighted) {
        // barX centres the ten bars in the item width. The icon sits gap pixels left of the first
        // bar and is centred vertically.
        int barX = (this.width - this.barsWidth) / 2;
        this.absX = left + g.getTranslateX();
        this.absY = top + g.getTranslateY();
        if (this.icon != null && this.highlightedIcon != null) {
            if (highlighted) {
                g.drawImage(this.highlightedIcon, left + barX - this.gap - this.highlightedIcon.getWidth(), top + (this.height - this.highlightedIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.icon, left + barX - this.gap - this.icon.getWidth(), top + (this.height - this.icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        int barY = (this.height - 4) / 2;

        // Segments below the level get one colour and the rest get the other. Each segment is 4
        // pixels high and step apart.
        for(int i = 0; i < 10; ++i) {
            if(this.level > i) {
                g.setColor(16711680);
                g.fillRect(left + barX, top + barY, this.barWidth, 4);
            } else {
                g.setColor(12040119);
                g.fillRect(left + barX, top + barY, this.barWidth, 4);
            }
            barX += this.step;
        }

    }

    public final void handleKey(int keyCode) {
    }

    public final void setListener(ViewManager listener) {
        this.listener = listener;
    }

    public final void setText(String text, int index) {
    }

    public final void setHint(String hint) {
    }

    public final void process(int availableWidth, int availableHeight, LayoutContext context) {
        this.width = availableWidth;
        this.icon = ImageCache.loadImage(23);
        this.highlightedIcon = ImageCache.loadImage(24);
        // The width left after two icon widths and 16 pixels is split into ten segments, each
        // 614/1024 (about 60%) bar and the rest gap. Width 240 with 20-wide icons leaves 184,
        // giving segment 18, bar 10 and gap 8.
        int segment = this.width - (this.highlightedIcon.getWidth() << 1) - 16;
        segment /= 10;
        this.barWidth = segment * 614 >> 10;
        this.gap = segment - this.barWidth;
        this.step = this.barWidth + this.gap;
        // The height is the taller of the bar and the icon, plus 8, plus 2 more, so a 20-high icon
        // gives 30.
        this.height = Math.max(4, this.highlightedIcon.getHeight()) + 8;
        this.barsWidth = 10 * this.barWidth + 9 * this.gap;
        this.height += 2;
    }

    public final void updateFocus(boolean focused) {
    }

    public final void onVisibilityChanged(boolean visible) {
    }

    public final void setSelected(boolean selected) {
    }

    public final boolean matchesQuery(String query) {
        return true;
    }

    private void applyLevel() {
        AudioPlayer.getInstance().setVolume(this.level * 10);
    }

    public final int getCommandPriority(TouchState touch) {
        // Touch state 0 raises the returned priority to 2. In state 1, or when the gesture is
        // horizontal, the start x relative to the first bar is rounded to the nearest step; with
        // bars from 34 and step 18, x 100 gives (66 + 9) / 18 = 4. Otherwise the touch is declined
        // with 0.
        int priority = 1;
        if (touch.state == 0) {
            ++priority;
        }

        if (touch.state == 1 || touch.horizontal) {
            int position = touch.getStartX();
            position -= (this.width - this.barsWidth) / 2;
            this.level = (position + (this.step >> 1)) / this.step;
            if (this.level > 10) {
                this.level = 10;
            }

            if (this.level < 0) {
                this.level = 0;
            }

            this.applyLevel();
            if (this.listener != null) {
                this.listener.requestRepaint();
            }

            return priority;
        } else {
            return 0;
        }
    }

    public final MenuEntry getDetail() {
        return LocaleResources.getMenuItem(11);
    }

    public final String toTagString() {
        return null;
    }
}
