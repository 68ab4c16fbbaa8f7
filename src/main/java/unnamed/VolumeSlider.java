/*
 * Draws a horizontal volume bar between a volume-down and a volume-up icon and keeps it in step
 * with the MediaPlayerController fetched from UiTheme slot 6. volume runs 0 to 100 and the thumb
 * sits volume * maxVolume / 100 pixels from the bar start. Keys and taps on either icon step by
 * 10, a touch near the thumb starts a drag, and applyVolume clamps, pushes the value to the player
 * and reports the row bounds to the parent. arrange must run first to load images and size the
 * bar; paintContent records the positions measure tests against.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VolumeSlider extends ListItem2 implements PlayerListener2 {
    /**
     * Percent, clamped to 0..100 by applyVolume.
     */
    public int volume = 0;
    /**
     * Pixel travel of the thumb, set by arrange.
     */
    public int maxVolume;
    public int minHeight = 0;
    /**
     * sliderX is the bar's left edge and sliderEnd the x of the volume-up icon; both are set by
     * paintContent and read by measure.
     */
    public int sliderX = 0;
    public int sliderEnd = 0;
    /**
     * Screen position of the last paint, used when reporting row bounds.
     */
    private int originX;
    private int originY;
    private Image barStart = null;
    private Image barMiddle = null;
    private Image barEnd = null;
    private Image thumbIcon = null;
    private Image volumeDownIcon = null;
    private Image volumeUpIcon = null;
    private Image thumbIconFocused = null;
    private Image volumeDownIconFocused = null;
    private Image volumeUpIconFocused = null;
    private int sliderWidth;
    /**
     * True while a touch drag moves the thumb; player volume events are ignored meanwhile.
     */
    private boolean dragging;


    /**
     * Right and left keys change volume by 10, e.g. 95 + 10 is clamped to 100; other keys return
     * the soft-key check.
     */
    public final boolean handleEvent(int keyDown, int keyUp) {
        if (TextUtils.isRightKey(keyUp, keyDown)) {
            this.volume += 10;
            this.applyVolume();
            return true;
        } else if (TextUtils.isLeftKey(keyUp, keyDown)) {
            this.volume -= 10;
            this.applyVolume();
            return true;
        } else return TextUtils.isSoftKeyConflict(keyUp, keyDown);
    }

    public final boolean handleTouch(int startX, int startY) {
        return false;
    }

    /**
     * Undoes the listener registration made in arrange.
     */
    public final void prepare() {
        MediaPlayerController playback;
        (playback = (MediaPlayerController) UiTheme.getMidletItem(6)).removeListener(this);
    }

    public final void paintContent(Graphics g, int x, int y, int extra, boolean selected) {
        this.originX = x + g.getTranslateX();
        this.originY = y + g.getTranslateY();
        // Layout: 8px margin, down icon, 8px gap, start cap, sliderWidth of tiled middle, end cap,
        // 8px gap, up icon.
        int iconX = x + 8;
        int centerY = y + (this.height >> 1);
        int w = this.barMiddle.getWidth();
        boolean focused = selected;

        Image icon = selected ? this.volumeDownIconFocused : this.volumeDownIcon;
        g.drawImage(icon, iconX, centerY, Graphics.VCENTER | Graphics.LEFT);
        int sx = iconX + (icon.getWidth() + 8);
        this.sliderX = sx;
        g.drawImage(this.barStart, sx, centerY, Graphics.VCENTER | Graphics.LEFT);
        int left = sx;

        int barX;
        int barLast = (barX = sx + this.barStart.getWidth()) + this.sliderWidth - this.barMiddle.getWidth();
        for (; barX <= barLast; barX += w) {
            g.drawImage(this.barMiddle, barX, centerY, Graphics.VCENTER | Graphics.LEFT);
        }

        // barX is past barLast once the loop ends, so a final tile is drawn at barLast overlapping
        // the previous one, and the middle ends exactly sliderWidth after the start cap; e.g.
        // width 50, tile 20: tiles at 0, 20, 30, end cap at 50.
        if (barX != barLast) {
            g.drawImage(this.barMiddle, barLast, centerY, Graphics.VCENTER | Graphics.LEFT);
            barX = barLast + w;
        }

        g.drawImage(this.barEnd, barX, centerY, Graphics.VCENTER | Graphics.LEFT);
        int upX = barX + (this.barEnd.getWidth() + 8);
        Image image = selected ? this.thumbIconFocused : this.thumbIcon;
        g.drawImage(image, left + this.getThumbOffset(), centerY, Graphics.VCENTER | Graphics.LEFT);
        // Losing focus ends any drag.
        if (!selected) this.dragging = false;

        icon = focused ? this.volumeUpIconFocused : this.volumeUpIcon;
        g.drawImage(icon, upX, centerY, Graphics.VCENTER | Graphics.LEFT);
        this.sliderEnd = upX;
    }

    /**
     * E.g. volume 50 with maxVolume 120 gives 60 px.
     */
    private int getThumbOffset() {
        return this.volume * this.maxVolume / 100;
    }

    public final void setName(String unused) {
    }

    public final void arrange(int availWidth, int extra, LayoutContext layoutContext) {
        this.position = availWidth;
        this.barStart = ImageCache.loadImage(67);
        this.barMiddle = ImageCache.loadImage(64);
        this.barEnd = ImageCache.loadImage(68);
        this.volumeDownIcon = ImageCache.loadImage(69);
        this.volumeUpIcon = ImageCache.loadImage(71);
        this.thumbIcon = ImageCache.loadImage(65);
        this.volumeDownIconFocused = ImageCache.loadImage(70);
        this.volumeUpIconFocused = ImageCache.loadImage(72);
        this.thumbIconFocused = ImageCache.loadImage(66);

        int thumbSize = this.thumbIcon.getWidth();
        int barStartW = this.barStart.getWidth();
        int barEndW = this.barEnd.getWidth();
        // Width left for the bar after both icons, both caps and four 8px gaps; e.g. 240 wide with
        // 16px icons and 4px caps leaves 168.
        int totalSpace = availWidth - 8 - this.volumeDownIcon.getWidth() - 8 - barStartW - barEndW - this.volumeUpIcon.getWidth() - 8 - 8;

        this.sliderWidth = totalSpace;
        // Thumb travel is the bar width less the thumb width plus both cap widths.
        this.maxVolume = totalSpace - thumbSize + barStartW + barEndW;
        this.height = ListItem2.identity(Math.max(this.barStart.getHeight() + 10, this.minHeight));
        MediaPlayerController playback = (MediaPlayerController) UiTheme.getMidletItem(6);
        // Pulls the player's current volume through the same path as player events, then listens
        // for changes until prepare.
        this.onEvent(612, Flag.ON, new Integer(playback.getVolume()), this);
        playback.addListener(this);
    }

    public final void applyVolume() {
        if (this.volume < 0) this.volume = 0;
        else if (this.volume > 100) this.volume = 100;
        MediaPlayerController n;
        (n = (MediaPlayerController) UiTheme.getMidletItem(6)).setVolume(this.volume * 100 / 100);
        this.notifyListener();
    }

    public final int measure(MotionTracker mt) {
        int eventType = mt.spare;

        // Event types 6 and 3 end a drag.
        if (eventType == 6 || eventType == 3) {
            this.dragging = false;
        }

        // && binds tighter than ||, so type 2 counts only while moving, while types 0 and 1 always
        // do.
        if (eventType == 0 || eventType == 1 || eventType == 2 && mt.moving) {
            int startX = this.sliderX + 8 - 2;
            int tapX = mt.startX;

            // A type 1 touch left of the bar start or past sliderEnd - 8 steps by 10 instead of
            // moving the thumb.
            if (eventType == 1) {
                if (tapX < startX) {
                    this.volume -= 10;
                    this.applyVolume();
                    return 0;
                }

                if (tapX > this.sliderEnd - 8) {
                    this.volume += 10;
                    this.applyVolume();
                    return 0;
                }
            }

            int thumbCenter = this.thumbIcon.getWidth() >> 1;
            int thumbPos = tapX - startX - thumbCenter;
            int currentOffset = this.getThumbOffset();
            int distance = Math.abs(thumbPos - currentOffset);

            // A drag starts only on a touch inside the bar within the tracker threshold of the
            // thumb, then continues until ended; e.g. thumbPos 60 with maxVolume 120 gives volume
            // 50.
            if (this.dragging || tapX > startX && tapX < this.sliderEnd && distance < MotionTracker.getThreshold()) {
                this.volume = thumbPos * 100 / this.maxVolume;
                this.dragging = true;
            }

            // Runs even when nothing changed, so the player and parent are updated on each handled
            // event; 4 is returned then, 0 when unhandled.
            this.applyVolume();
            return 4;
        }

        return 0;
    }

    public final MenuItem getImage() {
        return Localization.getMenuItem(11);
    }

    public final String getContent() {
        return null;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void onEvent(int messageType, Flag status, Object data, Object unused2) {
        // Type 612 carries the player volume as an Integer; it is ignored during a drag so the
        // player does not pull the thumb away from the finger.
        if (!this.dragging && messageType == 612) {
            this.volume = ((Integer) data).intValue() * 100 / 100;
            this.notifyListener();
        }
    }

    /**
     * Reports the area drawn last to the parent, if there is one.
     */
    private void notifyListener() {
        if (super.parent != null) {
            super.parent.setRowBounds(this, this.originX, this.originY, this.position, this.height);
        }
    }
}
