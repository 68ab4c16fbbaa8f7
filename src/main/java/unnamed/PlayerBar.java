/*
 * Player toolbar: a tiled title strip with a subtitle and, while active, a black time bar. The bar
 * holds elapsed and remaining time, two mode icons, a next icon, a progress bar with a buffered
 * extent and seek marker, and an optional now-playing line. It registers with the shared
 * MediaPlayerController and PlayerController. onEvent, onStateChanged and the item callbacks
 * update activity, seek position and progress, then hand the observer the new bounds and height.
 * layoutControls derives every bounds array from width, so setWidth with a nonzero width must
 * precede paint and getPreferredHeight. Keys either pass focus moves to a listener or open the
 * now-playing page.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerBar implements Lifecycle, RecordListener, PlayerListener2, SizeMeasurer, PageItem {

    private int width;
    private int translateX;
    private int translateY;
    private boolean selected = false;
    private String defaultTitle = "Melody Hub";
    private Filter actionListener;
    private LayoutContext controller;
    /**
     * Track length in whole seconds, refreshed on each paint while something plays.
     */
    private int duration = 0;
    /**
     * Seek target in seconds; -1 means no seek is pending.
     */
    private int seekPosition = -1;
    private ViewListener observer = null;
    private ContentNode track = null;
    /**
     * Together with totalMs, the extent from event 608 that is drawn as the buffered fill; reset
     * when a track is added or removed.
     */
    private long position = 0L;
    private long totalMs = 0L;
    private BrowserCanvas navigator;
    private boolean active = false;
    private Font subtitleFont = null;
    private String subtitle = null;
    private Image[] icons;
    /**
     * Bounds arrays hold x, y, width, height and, where present, a Graphics anchor: 20 is TOP|LEFT
     * and 24 is TOP|RIGHT.
     */
    private int[] iconBounds;
    private int[] barBounds;
    private int[] elapsedBounds;
    private int[] remainingBounds;
    private Image repeatIcon;
    private int[] repeatBounds;
    private Image shuffleIcon;
    private int[] shuffleBounds;
    private Image nextIcon;
    private int[] nextBounds;
    private int[] progressBounds;
    private int[] subtitleBounds;
    private PlayerController controls;
    private MediaPlayerController playbackService;
    private Font timeFont = null;
    private int fontHeight;
    private String nowPlaying = null;
    private int[] overlayBounds;
    private int[] nowPlayingBounds;
    /**
     * Set to 1 once layoutControls has computed the bounds; needsRelayout compares against it.
     */
    private int relayoutState = 0;

    public PlayerBar() {
        timeFont = UiTheme.getInstance().getFont(0, false);
        fontHeight = timeFont.getHeight();

        MozartMidlet midlet = UiTheme.getInstance().midlet;

        // Registers with both shared objects from ObjectCache so that each can call back into this
        // bar.
        playbackService = (MediaPlayerController)ObjectCache.get(6);
        playbackService.addListener(this);

        controls = (PlayerController)ObjectCache.get(5);
        controls.addListener(this);
    }

    /*
     * The bar as ViewManager's toolbar (PageItem): made with the canvas's width, layout context and
     * the canvas itself, hidden in store mode. listener takes the num-one and num-six moves that
     * actionListener takes for BrowserCanvas, and fire opens the now-playing page on the canvas.
     */
    public SelectionListener listener;
    private ViewManager host;
    private boolean hidden = false;

    /**
     * Width starts at 0, so setWidth lays out the controls unless width 0 is passed, in which case
     * the bounds stay null.
     */
    public PlayerBar(int width, LayoutContext controller, ViewManager host) {
        this();
        this.controller = controller;
        this.host = host;
        setWidth(width);
    }

    public final void setVisible(boolean visible) {
        hidden = !visible;
    }

    public final void setContainer(PageStack container) {
    }

    public final void setSelectedIndex(int width) {
        setWidth(width);
    }

    public final boolean isFocusable() {
        return !hidden && active;
    }

    /**
     * An inactive bar ignores keys. Up and down go to listener with a flag for key code 6; right,
     * when the track count is above zero, has host open the now-playing page.
     */
    public final void setPosition(int keyCode, int action) {
        if (!active) {
            return;
        }
        if (TextUtils.isDownKey(keyCode, action) || TextUtils.isUpKey(keyCode, action)) {
            listener.onSelect(this, keyCode == 6);
        } else if (TextUtils.isRightKey(keyCode, action) && controls.getTrackCount() > 0) {
            host.setProperty("rn1://localLib/nowPlaying", null);
        }
    }

    public final void setFocused(boolean focused) {
        setSelected(focused);
    }

    public final int indexOf(TouchState state) {
        return 0;
    }

    public final void setController(LayoutContext controller) {
        this.controller = controller;
    }

    public final void setNavigator(BrowserCanvas navigator) {
        this.navigator = navigator;
    }

    private void layoutControls() {
        // The subtitle font is refreshed on every call, even when the bounds are kept.
        subtitleFont = UiTheme.getInstance().getFont(2, true);
        // Half the font height, later used as the progress bar's height.
        int minX = fontHeight >> 1;

        if (!needsRelayout(1)) {
            return;
        }

        relayoutState = 1;
        icons = new Image[] {ImageCache.loadImage(120),
            ImageCache.loadImage(121), ImageCache.loadImage(122)};

        // The time bar overlaps the title strip by 5 px and is 24 px tall; e.g. a 30 px title
        // image puts it at y 25.
        iconBounds = new int[] {0, 0, width, icons[1].getHeight()};
        barBounds = new int[] {0, iconBounds[1] + iconBounds[3] - 5, iconBounds[2], 24};

        // Times are centred vertically in the bar: with a 16 px font, (24 - 16) / 2 + 25 - 1 = 28.
        int maxX = (maxX = barBounds[3] - fontHeight) >> 1;
        maxX += barBounds[1];
        maxX--;
        elapsedBounds = new int[] {5, maxX, timeFont.stringWidth("00:00"), fontHeight, 20};
        remainingBounds = new int[] {width - 5, maxX, timeFont.stringWidth("-00:00"), fontHeight, 24};

        repeatIcon = ImageCache.loadImage(89);
        repeatBounds = new int[] {elapsedBounds[0] + elapsedBounds[2] + 2 + 2 + 1, 0, repeatIcon.getWidth(), repeatIcon.getHeight(), 20};
        repeatBounds[1] = barBounds[1];
        // Shift binds looser than minus, so this centres the icon in the 19 px below the overlap:
        // a 15 px icon gives 25 - ((15 - 19) >> 1) + 1 = 28.
        repeatBounds[1] -= repeatBounds[3] - (barBounds[3] - 5) >> 1;
        repeatBounds[1]++;

        shuffleIcon = ImageCache.loadImage(88);
        // Right-anchored, 4 px left of where the remaining-time text begins.
        shuffleBounds = new int[] {remainingBounds[0] - remainingBounds[2] - 2 - 2,
            repeatBounds[1], repeatBounds[2], repeatBounds[3], 24};

        nextIcon = ImageCache.loadImage(87);
        nextBounds = new int[] {repeatBounds[0] + repeatBounds[2] + 2,
            repeatBounds[1], repeatBounds[2], repeatBounds[3], 20};

        // The progress bar runs from 2 px right of the next icon to 4 px short of the shuffle
        // icon's left edge, centred, 2 px lower, in the 19 px area below the overlap.
        progressBounds = new int[] {nextBounds[0] + nextBounds[2] + 2, 0, 0, minX};
        progressBounds[1] = barBounds[3] - 5 - minX;
        progressBounds[1] = progressBounds[1] >> 1;
        progressBounds[1] += barBounds[1] + 2;
        progressBounds[2] = shuffleBounds[0] - shuffleBounds[2] - 2 - 2 - progressBounds[0];
        // Now-playing and subtitle bounds depend on the bar and title bounds, so they are
        // recomputed last.
        layoutNowPlaying(nowPlaying);
        layoutTitle(false);
    }

    /**
     * Centres the subtitle across the width but at least 8 px from the left, limited to width -
     * 16; e.g. width 240 and 100 px of text give x 70. The background branch centres on a quarter
     * of the width while active, and on half otherwise.
     */
    private void layoutTitle(boolean isBackground) {
        if (subtitle == null) {
            return;
        }

        int baseWidth = subtitleFont.stringWidth(subtitle);
        int maxX = width - 16;

        if (isBackground) {
            if (active) {
                maxX = elapsedBounds[0] - 16;
            }

            int minX = iconBounds[0] + 8;
            int textWidth;
            if (active) {
                textWidth = width >> 2;
            } else {
                textWidth = width >> 1;
            }
            int offsetx = Math.max(minX, textWidth - (baseWidth >> 1));

            int baseY = iconBounds[3] - subtitleFont.getHeight() >> 1;
            subtitleBounds = new int[] {offsetx, baseY, maxX, subtitleFont.getHeight(), 20};
            return;
        }

        int minX = iconBounds[0] + 8;
        int offsetx = Math.max(minX, width - baseWidth >> 1);
        int baseY = iconBounds[3] - subtitleFont.getHeight() >> 1;
        subtitleBounds = new int[] {offsetx, baseY, maxX, subtitleFont.getHeight(), 20};
    }

    public final void setObserver(ViewListener observer) {
        this.observer = observer;
    }

    public final void setWidth(int wblockx) {
        // An unchanged width keeps the existing layout.
        if (width == wblockx) {
            return;
        }

        width = wblockx;
        layoutControls();
    }

    public final int getPreferredHeight() {
        if (hidden) {
            return 0;
        }
        // Example with a 30 px title image, 24 px bar and 16 px font: 30 when inactive, 30 + 24 -
        // 5 = 49 when active, and 49 + 16 - 5 = 60 with a now-playing line.
        int height = iconBounds[3];

        if (active) {
            height += barBounds[3];
            if (hasNowPlaying()) {
                height += fontHeight;
                height -= 5;
            }
            height -= 5;
        }
        return height;
    }

    public final void setSelected(boolean mode) {
        selected = mode;

        // Gaining selection unregisters the bar from the controller and shows string 153; losing
        // it restores the default title unless isSameTrack holds.
        if (mode) {
            controller.unregister(this);
            setSubtitle(Localization.getString(153));
        } else if (!UiTheme.isSameTrack()) {
            setSubtitle(defaultTitle);
        }
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setActionListener(Filter listener) {
        actionListener = listener;
    }

    /**
     * An inactive bar ignores keys. Up and down go to actionListener; right or a soft-key conflict
     * opens the now-playing page on the navigator when tracks exist and isSameTrack is false, and
     * an ApiFault goes to the navigator's handler.
     */
    public final void onKeyPressed(int action, int button) {
        if (!active) {
            return;
        }

        int keyCode = button;
        if (TextUtils.isDownKey(keyCode, action) || TextUtils.isUpKey(keyCode, action)) {
            actionListener.accept(this, keyCode == 6);
        } else if ((TextUtils.isSoftKeyConflict(keyCode, action)
            || TextUtils.isRightKey(keyCode, action)) && controls.getTrackCount() > 0
            && !UiTheme.isSameTrack()) {
            String url = "rn1://localLib/nowPlaying";
            try {
                navigator.putValue(url, null);
            } catch (ApiFault fault) {
                navigator.handleException(fault);
            }
        }
    }

    private void setStatusText(String text) {
        // Null becomes an empty title, so refreshSubtitle still sees a non-null value.
        if (text == null) {
            defaultTitle = "";
        } else {
            defaultTitle = text;
        }

        refreshSubtitle();
    }

    // Rounds microseconds up to whole seconds.
    private static int toSeconds(long micros) {
        // E.g. 1 gives 1, 1000000 gives 1 and 1000001 gives 2.
        int seconds = (int)((micros + 1000000L - 1L) / 1000000L);
        return seconds;
    }

    public final void paint(Graphics g) {
        if (hidden) {
            return;
        }
        // The translation is kept for observer.setRowBounds calls made outside paint.
        translateX = g.getTranslateX();
        translateY = g.getTranslateY();

        int right = width;
        int padding = iconBounds[0] + icons[0].getWidth();
        // The middle image is tiled between the left and right caps, and only when space is left
        // between them.
        int fill = right - icons[2].getWidth() - padding;

        if (fill > 0) {
            GraphicsUtil.drawTiledImage(g, icons[1], padding, iconBounds[1], fill, iconBounds[3], true);
        }

        g.drawImage(icons[0], iconBounds[0], iconBounds[1], Graphics.TOP | Graphics.LEFT);
        g.drawImage(icons[2], right, iconBounds[1], Graphics.TOP | Graphics.RIGHT);

        if (active) {
            paintProgressBackground(g, right);
        }

        if (subtitle != null && subtitleBounds != null) {
            g.setColor(16777215);
            if (UiTheme.isFullScreen()) {
                g.setFont(UiTheme.getInstance().getFont(1, true));
            } else {
                g.setFont(UiTheme.getInstance().getFont(2, true));
            }

            controller.drawText(g, subtitleBounds[0],
                subtitleBounds[1], subtitleBounds[2], subtitleFont, subtitle, this);
        }

        if (!active) {
            return;
        }

        if (controls.isRepeat()) {
            g.drawImage(shuffleIcon, shuffleBounds[0], shuffleBounds[1], shuffleBounds[4]);
        }

        if (controls.isShuffle()) {
            g.drawImage(repeatIcon, repeatBounds[0], repeatBounds[1], repeatBounds[4]);
        }

        g.drawImage(nextIcon, nextBounds[0], nextBounds[1], nextBounds[4]);

        // The local position is the played part in pixels; it stays -1 while nothing plays, so
        // then only the 00:00 and -00:00 texts are drawn.
        int position = -1;
        String durationStr;
        String remainingTimeStr;

        if (nowPlaying != null) {
            int seconds = toSeconds(playbackService.getMediaTime());
            int max = toSeconds(playbackService.getDuration());
            duration = max;
            if (seconds > max) {
                seconds = max;
            }
            if (duration > 0) {
                // E.g. 30 s of a 120 s track on a 100 px bar gives 25 px; elapsed time is clamped
                // to the duration first.
                position = seconds * progressBounds[2] / duration;
            } else {
                position = 0;
            }
            String elapsed = formatTime((long) seconds);
            String remainingTicks = new StringBuffer().append("-").append(
                    formatTime((long)(duration - seconds))).toString();
            durationStr = elapsed;
            remainingTimeStr = remainingTicks;
        } else {
            String zeroTime = formatTime(0L);
            String remainingTicks = new StringBuffer().append("-").append(zeroTime).toString();
            durationStr = zeroTime;
            remainingTimeStr = remainingTicks;
        }

        int barWidth = 0;
        if (totalMs > 0L) {
            // Buffered fill from event 608: e.g. a 100 px bar with this.position 40 of totalMs 80
            // fills 50 px.
            barWidth = (int)(progressBounds[2] * this.position / totalMs);
            if (barWidth > 0) {
                g.setColor(9737364);
                g.fillRect(progressBounds[0], progressBounds[1], barWidth, progressBounds[3]);
            }
        }

        if (position >= 0) {
            // Order matters: the unbuffered rest, then the played part over the buffered fill,
            // then a 3 px seek marker centred on the seek point.
            g.setColor(12895428);
            g.fillRect(progressBounds[0] + barWidth, progressBounds[1], progressBounds[2] - barWidth, progressBounds[3]);
            g.setColor(16711680);
            g.fillRect(progressBounds[0], progressBounds[1], position, progressBounds[3]);

            if (this.seekPosition >= 0 && duration > 0) {
                int durationMs = progressBounds[2] * this.seekPosition / duration;
                g.setColor(8912896);
                g.fillRect(progressBounds[0] + durationMs - 1, progressBounds[1], 3, progressBounds[3]);
            }
        }

        g.setColor(16777215);
        g.setFont(timeFont);
        g.drawString(durationStr, elapsedBounds[0], elapsedBounds[1], elapsedBounds[4]);
        g.drawString(remainingTimeStr, remainingBounds[0], remainingBounds[1], remainingBounds[4]);

        if (hasNowPlaying()) {
            g.setColor(16777215);
            controller.drawText(g, nowPlayingBounds[0], nowPlayingBounds[1],
                nowPlayingBounds[2], timeFont, nowPlaying, this);
        }
    }

    private void paintProgressBackground(Graphics g, int width2) {
        // Black behind the time bar, and behind the now-playing strip when it is shown; the
        // selection frame grows by fontHeight - 2 to enclose that strip.
        g.setColor(0);
        g.fillRect(0, barBounds[1], width2, barBounds[3]);

        int frameHeight = barBounds[3] - 5;

        if (hasNowPlaying()) {
            g.setColor(0);
            frameHeight += fontHeight - 2;
            g.fillRect(overlayBounds[0], overlayBounds[1], overlayBounds[2], overlayBounds[3]);
        }

        if (selected) {
            g.setColor(16711680);
            g.drawRect(1, barBounds[1], width2 - 2, frameHeight);
        }
    }

    /**
     * Always five chars in mm:ss form: negatives become 00:00 and minutes are capped at 99, so 754
     * gives 12:34 and 6000 gives 99:00. Adding 48 turns a digit into its ASCII character.
     */
    private static String formatTime(long seconds) {
        char[] cs = new char[5];
        long clamped = seconds;

        if (seconds < 0L) {
            clamped = 0L;
        }

        int minutes = (int)(clamped / 60L);
        int secs = (int)(clamped % 60L);
        if (minutes > 99) {
            minutes = 99;
        }

        cs[0] = (char)(minutes / 10 + 48);
        cs[1] = (char)(minutes % 10 + 48);
        cs[2] = ':';
        cs[3] = (char)(secs / 10 + 48);
        cs[4] = (char)(secs % 10 + 48);
        return new String(cs);
    }

    public final void onStateChanged(PageViewer viewer) {
        // The current page's touch flag and a player state of 1 or 2 must both hold for the bar to
        // be active; with no page, only the state counts. A page overlay's label becomes the
        // default title.
        boolean status = true;

        if (viewer instanceof PageViewer) {
            PageViewer pageViewer = viewer;
            ListPanel page = pageViewer.getCurrentPage();
            if (page != null) {
                if (page.getOverlay() != null) {
                    setStatusText(page.getOverlay().getLabel());
                }

                status = page.isTouchEnabled();
            }
        }

        int activeState = playbackService.getState();
        boolean activeState2;
        if (activeState == 2 || activeState == 1) {
            activeState2 = true;
        } else {
            activeState2 = false;
        }
        setActive(status && activeState2);
    }

    public final boolean isBuffering() {
        if (!active || UiTheme.isSameTrack()) {
            return false;
        }
        return playbackService.getState() == 2;
    }

    /**
     * Title and artist fall back to bracketed localized strings when empty; progress values are
     * reset and the observer is told the new height.
     */
    public final void onItemAdded(ContentNode track) {
        this.track = track;

        String title = this.track.name;
        String artist = this.track.getString(7);

        if (!TextUtils.isNotEmpty(title)) {
            title = UiTheme.bracket(Localization.getString(176));
        }

        if (!TextUtils.isNotEmpty(artist)) {
            artist = UiTheme.bracket(Localization.getString(175));
        }

        setNowPlaying(new StringBuffer().append(title).append(" - ").append(artist).toString());

        position = 0L;
        totalMs = 0L;
        duration = 0;

        if (observer != null) {
            observer.setRowBounds(this, translateX, translateY, width, getPreferredHeight());
        }
    }

    /**
     * Clears the now-playing line and progress, then deactivates.
     */
    public final void onItemRemoved(ContentNode item) {
        setNowPlaying(null);
        totalMs = 0L;
        position = 0L;
        duration = 0;
        setActive(false);
    }

    /**
     * Unknown codes return without telling the observer. 601 is ignored while a seek is pending;
     * when active it only deactivates, otherwise it falls through and records data as the seek
     * position.
     */
    public final void onEvent(int msg, Flag from, Object data, Object ref) {
        switch(msg) {
        case 604:
            break;
        case 601:
            if (seekPosition >= 0) {
                return;
            }
            refreshSubtitle();
            if (active) {
                setActive(false);
                return;
            }
            // falls through
        case 610:
            // data must be a Long here, converted with the round-up of toSeconds.
            seekPosition = toSeconds(((Long)data).longValue());
            break;
        case 600:
        case 603:
            refreshSubtitle();
            if (!active) {
                setActive(true);
                return;
            }
            break;
        case 609:
        case 607:
            seekPosition = -1;
            break;
        case 608:
            // data holds {total, position}, read by the buffered-extent fill in paint.
            long[] times = (long[])data;
            totalMs = times[0];
            position = times[1];
            break;
        default:
            return;
        }

        // Handled events end here by giving the observer the current bounds and height.
        if (observer != null) {
            observer.setRowBounds(this, translateX, translateY, width, getPreferredHeight());
        }
    }

    /**
     * spare 1 gives 3, 0 gives 2, and 2 gives 1, with deltaY cleared when the x speed is positive;
     * any other value gives 0.
     */
    public final int measure(MotionTracker event) {
        if (event.spare == 0 || event.spare == 1) {
            if (event.spare == 1) {
                return 3;
            }

            if (event.spare == 0) {
                return 2;
            }
        }

        if (event.spare == 2) {
            if (event.getSpeedX() > 0) {
                event.deltaY = 0;
                return 1;
            }
            return 1;
        }

        return 0;
    }

    public final void dispose(boolean mainThread) {}

    public final void setActive(boolean active) {
        // Only a real change reaches layoutControls and observer.setModel.
        if (active == this.active) {
            return;
        }

        this.active = active;
        layoutControls();

        if (observer != null) {
            observer.setModel(this);
        }
    }

    private void setSubtitle(String text) {
        // Does nothing until a controller is set.
        if (controller == null) {
            return;
        }

        subtitle = text;
        // layoutTitle must run first, since layoutText takes its width limit from subtitleBounds.
        layoutTitle(false);
        controller.layoutText(subtitle, this, subtitleFont, subtitleBounds[2]);
    }

    private void setNowPlaying(String text) {
        if (controller == null) {
            return;
        }

        // The old text is removed before nowPlaying is replaced, so remove still receives the
        // previous string.
        controller.remove(nowPlaying, this);
        layoutNowPlaying(text);

        if (text != null) {
            controller.layoutText(text, this, timeFont, nowPlayingBounds[2]);
        }

        nowPlaying = text;
    }

    private void layoutNowPlaying(String nowPlayingText) {
        if (nowPlayingText == null) {
            overlayBounds = null;
            nowPlayingBounds = null;
            return;
        }

        // A strip below the time bar; text that fits is centred, while longer text starts at x 8
        // and is limited to width - 16. E.g. width 240 and 100 px of text give x 70.
        overlayBounds = new int[] {0, barBounds[1] + barBounds[3] - 5, width, fontHeight};
        int maxWidth = width - 16;
        int strw = timeFont.stringWidth(nowPlayingText);

        int textAlign;
        if (strw > maxWidth) {
            textAlign = 8;
            strw = maxWidth;
        } else {
            textAlign = (overlayBounds[2] >> 1) - (strw >> 1);
        }

        nowPlayingBounds = new int[] {textAlign, overlayBounds[1] - 1, strw, fontHeight};
    }

    private void refreshSubtitle() {
        String title = null;
        int state = playbackService.getState();

        // Selection, or state 2 with isSameTrack, shows string 153; setSubtitle runs only when the
        // text changes.
        if (selected || (state == 2 && UiTheme.isSameTrack())) {
            title = Localization.getString(153);
        } else {
            title = defaultTitle;
        }

        if (title != null && !title.equals(subtitle)) {
            setSubtitle(title);
        }
    }

    private boolean hasNowPlaying() {
        if (nowPlaying == null || UiTheme.isSameTrack()) {
            return false;
        }
        return true;
    }

    private boolean needsRelayout(int stage) {
        // iconBounds[2] holds the width of the last layout, so a new width forces a relayout; the
        // first check keeps iconBounds from being read before it exists.
        if (relayoutState == stage && width == iconBounds[2]) {
            return false;
        }
        return true;
    }
}
