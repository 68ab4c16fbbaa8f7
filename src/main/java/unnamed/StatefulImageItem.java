/*
 * A list row that shows the download status of one or more tracks behind a set of observed URLs.
 * While it is active it is registered for those URLs and for change notices, and it works out its
 * starting status from the music library. Download callbacks then move it between states 0 to 3
 * through setState, which updates the text, the caption and the per-state icons and requests a
 * repaint. The setters for URLs, ids and labels, then setup, must run before painting, because
 * setup reads observedUrls[0] and sets the size and status icons. Icons for each state load in the
 * background and are swapped in through replaceStateImage.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatefulImageItem extends ListItem implements DownloadListener, ImageReceiver, StateObserver {
    /**
     * Track ids parsed from a comma list. An id that fails to parse is stored as -1, and two or
     * more ids are sorted.
     */
    private Vector trackIds = null;
    private String[] observedUrls = null;
    private String[] stateLabels = null;
    private String[] valueLabels = null;
    /**
     * -1 until the first setState, and paintItem draws nothing while it stays there. Values 0 to 3
     * index stateImages and the label arrays.
     */
    private int state = -1;
    private boolean currentTrack = false;
    private Image stateImage = null;
    private int stateImageX = 0;
    private int stateImageWidth = 0;
    private Image selectedImage = null;
    private int selectedImageX = 0;
    private int selectedImageWidth = 0;
    private Image focusedImage = null;
    private int focusedImageX = 0;
    private int focusedImageWidth = 0;
    private int screenX = 0;
    private int screenY = 0;
    /**
     * For states 0 to 2, the icon URL for an unselected row in slot 0 and for a selected row in
     * slot 1.
     */
    public String[][] stateUrls = new String[3][2];
    /**
     * Each slot holds null, an AsyncImage that is still loading, or the finished Image. Row 3 is
     * never filled because loadStateImages only handles states 0 to 2.
     */
    private Object[][] stateImages = new Object[4][2];
    private int progressPercent = 0;
    private boolean multiTrack = false;
    /**
     * Counts finished downloads in multi-track mode; once it reaches the number of track ids, the
     * row goes to state 2.
     */
    private int loadedCount = 0;
    private TextView textView;
    public boolean pressed = false;
    public boolean showTrackMarker = false;

    public final void setTrackIds(String s) {
        Vector vec;
        if ((vec = StringUtil.split(s, ',')) != null) {
            int count = vec.size();
            this.trackIds = new Vector(count);
            for (int i = 0; i < count; i++) {
                try {
                    this.trackIds.addElement(Integer.valueOf(vec.elementAt(i).toString()));
                } catch (NumberFormatException e) {
                    this.trackIds.addElement(new Integer(-1));
                }
            }
        } else {
            this.trackIds = null;
        }
        if (this.trackIds != null && this.trackIds.size() > 1) {
            this.multiTrack = true;
            SortUtil.sort(this.trackIds, new IdComparator());
        }
        updateTrackMarker();
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void setLabels(String s) {
        Vector vec;
        if ((vec = StringUtil.split(s, '|')) != null) {
            this.stateLabels = new String[vec.size()];
            vec.copyInto(this.stateLabels);
        } else {
            this.stateLabels = null;
        }
    }

    /**
     * With no labels, or in state 3, there is no caption. One label serves every state; with two,
     * state 0 gets the first and state 2 the second, and other states get none. Three labels are
     * indexed by state, and any other count gives none.
     */
    private String getLabel(int state) {
        if (this.stateLabels == null || state == 3) {
            return null;
        }
        switch (this.stateLabels.length) {
            case 1:
                return this.stateLabels[0];
            case 2:
                switch (state) {
                    case 0:
                        return this.stateLabels[0];
                    case 1:
                    default:
                        return null;
                    case 2:
                        return this.stateLabels[1];
                }
            case 3:
                return this.stateLabels[state];
            default:
                return null;
        }
    }

    public final void setAltLabels(String s) {
        Vector vec;
        if ((vec = StringUtil.split(s, '|')) != null) {
            this.valueLabels = new String[vec.size()];
            vec.copyInto(this.valueLabels);
        } else {
            this.valueLabels = null;
        }
    }

    public final void setObservedUrls(String s) {
        Vector vec;
        if ((vec = StringUtil.split(s, '|')) != null) {
            this.observedUrls = new String[vec.size()];
            vec.copyInto(this.observedUrls);
        } else {
            this.observedUrls = null;
        }
    }

    public final String getPrimaryUrl() {
        if (this.observedUrls != null && this.observedUrls[0] != null) {
            return this.observedUrls[0];
        }
        return null;
    }

    private void notifyChanged() {
        if (this.container != null) {
            this.container.repaintItem(this, this.screenX, this.screenY, this.width, this.height);
        }
    }

    /**
     * Leaves the state as it is when no library is open. trackIds must already be set, since its
     * size is read without a null check.
     */
    private void checkDownloadState() {
        MusicLibrary library;
        if ((library = MusicLibrary.getOpenInstance()) == null) {
            return;
        }
        if (0 < this.trackIds.size()) {
            int trackId = (Integer) this.trackIds.elementAt(0);
            boolean inProgress = false;
            if (this.observedUrls != null && this.observedUrls[0] != null) {
                inProgress = ConnectionManager.getInstance().hasResource(this.observedUrls[0], true);
            }
            // A live connection for the primary URL wins over the library data and shows the row
            // as downloading.
            if (inProgress) {
                setState(1);
                return;
            }
            CacheEntry entry;
            try {
                entry = library.findTrackByKey(trackId);
            } catch (Exception e) {
                setState(3);
                return;
            }
            if (entry != null) {
                // A library entry whose field 65555 is 0 or more shows state 3; a value below 0
                // shows state 1.
                if (entry.getInteger(65555).intValue() > -1) {
                    setState(3);
                } else {
                    setState(1);
                }
                return;
            }
            CacheEntry[] results;
            try {
                results = library.getEntriesForIds(this.trackIds, true);
            } catch (Exception e) {
                setState(3);
                return;
            }
            // Only the first returned entry is checked: state 2 if its file at field 24 exists,
            // state 0 if not. No ids, or a null first result, also ends in state 0.
            if (results[0] != null) {
                String path = (String) results[0].getValue(24);
                if (MusicLibrary.fileExists(path)) {
                    setState(2);
                } else {
                    setState(0);
                }
                return;
            }
        }
        setState(0);
    }

    public final void paintItem(Graphics g, int x, int y, int viewportWidth, boolean isSelected) {
        if (this.state == -1) {
            return;
        }
        // Absolute screen coordinates are kept so that notifyChanged can repaint just this row
        // later.
        this.screenX = x + g.getTranslateX();
        this.screenY = y + g.getTranslateY();
        int contentX = x + 2;
        int selIdx = isSelected ? 1 : 0;
        if (this.stateImages[this.state][selIdx] != null && (this.stateImages[this.state][selIdx] instanceof Image)) {
            g.drawImage((Image) this.stateImages[this.state][selIdx], contentX, y, Graphics.TOP | Graphics.LEFT);
            // The icon's width plus 6 pixels is taken as the gap before the label.
            contentX += ((Image) this.stateImages[this.state][selIdx]).getWidth() + 6;
        }
        // Example: width 240, x 0 and a 16-pixel icon give contentX 24 and a label width of 240 -
        // 24 - 15 = 201, which the status graphics below then reduce.
        int labelWidth = this.width - contentX - 15;
        switch (this.state) {
            case 1:
                if (!this.multiTrack) {
                    // A 32x8 progress box sits 4 pixels from the right edge, and its inner fill
                    // spans up to 30 pixels, so 50% fills 15.
                    int barX = this.width - 32 - 4;
                    int barY = y + 8 - 2;
                    g.setColor(14277081);
                    g.fillRect(barX, barY, 32, 8);
                    int fillWidth = this.progressPercent * 30 / 100;
                    g.setColor(16711680);
                    g.fillRect(barX + 1, barY + 1, fillWidth, 6);
                    labelWidth -= 32;
                    break;
                }
                break;
            case 2:
                drawIcon(g, this.stateImage, this.stateImageX, this.stateImageWidth, y, viewportWidth);
                labelWidth -= this.stateImageWidth;
                break;
            case 3:
                if (isSelected) {
                    drawIcon(g, this.selectedImage, this.selectedImageX, this.selectedImageWidth, y, viewportWidth);
                    labelWidth -= this.selectedImageWidth;
                } else {
                    drawIcon(g, this.focusedImage, this.focusedImageX, this.focusedImageWidth, y, viewportWidth);
                    labelWidth -= this.focusedImageWidth;
                }
                break;
        }
        Theme.getInstance().applyTextStyle(g, 1, isSelected);
        boolean pressedState = this.highlighted || this.pressed;
        // currentTrack can only be true for a single-track row. The marker is drawn only while the
        // player reports state 1, and it moves the text 27 pixels to the right.
        if (this.showTrackMarker && this.currentTrack && Player.getInstance().getState() == 1) {
            Image marker = null;
            if (isSelected) {
                marker = ImageLoader.getImage(65);
            } else {
                marker = ImageLoader.getImage(64);
            }
            g.drawImage(marker, x + 2, y + ((this.height - marker.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawText(g, this.textView, getDisplayText(), null, contentX + 27, y, labelWidth - 27, isSelected, pressedState, this);
        } else {
            TextRenderer.drawText(g, this.textView, getDisplayText(), null, contentX, y, labelWidth, isSelected, pressedState, this);
        }
    }

    /**
     * Call sites pass icon x as width, icon width as margin and viewport width as height; the icon
     * is centred vertically in the row.
     */
    private void drawIcon(Graphics g, Image icon, int width, int margin, int yOffset, int height) {
        if (icon != null) {
            // The right edge of the icon sits margin - 5 pixels in from the row width: width 240
            // and margin 20 anchor it at x 225.
            int selfX = this.width - margin + 5;
            int centeredY = yOffset + ((this.height - icon.getHeight()) >> 1);
            g.drawImage(icon, selfX, centeredY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private String getDisplayText() {
        // In state 3, rows with several alternate labels show localized string 72. A single label
        // is shown in every state, and otherwise the label at the state's index is used; anything
        // else, including state -1, gives "".
        if (this.state == 3 && this.valueLabels != null && this.valueLabels.length > 1) {
            return Localizer.getString(72);
        }
        if (this.valueLabels != null) {
            if (this.valueLabels.length == 1) {
                return this.valueLabels[0];
            }
            if (this.valueLabels.length > this.state && this.state >= 0 && this.valueLabels[this.state] != null) {
                return this.valueLabels[this.state];
            }
        }
        return "";
    }

    public final void layoutText() {
        if (this.textView != null) {
            Font font = Theme.getInstance().updateFonts(1, this.active);
            // Example: width 240 and a status icon 20 wide leave 240 - 6 - 20 - 64 + 1 = 151
            // pixels for the text.
            int width = this.width - 6 - this.stateImageWidth - 64 + 1;
            this.textView.layout(getDisplayText(), this, font, width);
            this.textView.attach(this);
        }
    }

    public final void detachTextView() {
        if (this.textView != null) {
            this.textView.detach(this);
        }
    }

    public final void setup(int viewportWidth, int viewportHeight, TextView layout) {
        this.textView = layout;
        // The row height comes from measuring the first observed URL, so setObservedUrls must run
        // before setup.
        this.height = TextRenderer.measure(this.font, this.observedUrls[0], this.wrapWidth).height;
        this.width = viewportWidth;
        this.stateImage = ImageLoader.getImage(27);
        this.stateImageX = ImageLoader.getX(27);
        this.stateImageWidth = ImageLoader.getWidth(27);
        this.selectedImage = ImageLoader.getImage(77);
        this.selectedImageX = ImageLoader.getX(77);
        this.selectedImageWidth = ImageLoader.getWidth(77);
        this.focusedImage = ImageLoader.getImage(78);
        this.focusedImageX = ImageLoader.getX(78);
        this.focusedImageWidth = ImageLoader.getWidth(78);
    }

    public final void setActive(boolean active) {
        super.setActive(active);
        if (active) {
            // Registration and the unregistration below go over the same non-empty URLs, so
            // setActive(false) undoes setActive(true); release relies on this.
            for (int i = 0; this.observedUrls != null && i < this.observedUrls.length; i++) {
                if (StringUtil.isNotEmpty(this.observedUrls[i])) {
                    ConnectionManager.getInstance().registerListener(this.observedUrls[i], this);
                }
            }
            ChangeNotifier.getInstance().addObserver(this);
            // The starting state is read from the library and connections each time the row
            // becomes active.
            checkDownloadState();
        } else {
            for (int i = 0; this.observedUrls != null && i < this.observedUrls.length; i++) {
                if (StringUtil.isNotEmpty(this.observedUrls[i])) {
                    ConnectionManager.getInstance().unregisterListener(this.observedUrls[i], this);
                }
            }
            ChangeNotifier.getInstance().removeObserver(this);
        }
    }

    public final synchronized void onDownloadError(String url) {
        new StringBuffer().append("[OBSERVER] Error when downloading one of the observed URLs: ").append(url).toString();
        setState(3);
    }

    public final synchronized void onProgress(long downloaded, long total) {
        if (!this.multiTrack) {
            // An unknown total (0) keeps the last percentage. Any nonzero progress also moves the
            // row to state 1.
            if (total > 0) this.progressPercent = (int) (100L * downloaded / total);
            new StringBuffer().append("Current percentage: ").append(this.progressPercent).toString();
            notifyChanged();
        }
        // Progress of 0 bytes leaves the state as it is.
        if (downloaded != 0) {
            setState(1);
        }
    }

    public final synchronized void onTransfer(FileDownloader d) {
        // Status 2 shows the row as downloading. Status 5 marks one download as finished; a
        // single-track row then goes to state 2.
        switch (d.status) {
            case 2:
                setState(1);
                return;
            case 5:
                this.progressPercent = 100;
                if (!this.multiTrack) {
                    setState(2);
                } else {
                    this.loadedCount++;
                    String doneUrl = ((UrlDownloader) d).url;
                    // While tracks remain, the row falls back to state 0 unless another observed
                    // URL is still loading, in which case it keeps its current state.
                    if (this.loadedCount < this.trackIds.size()) {
                        if (!isOtherUrlLoading(doneUrl)) {
                            setState(0);
                        }
                    } else {
                        setState(2);
                    }
                }
                return;
            default:
                return;
        }
    }

    private boolean isOtherUrlLoading(String excludeUrl) {
        // Every observedUrls entry must be non-null here, since equals is called on each one.
        for (int i = 0; i < this.observedUrls.length; i++) {
            if (!this.observedUrls[i].equals(excludeUrl) && ConnectionManager.getInstance().hasResource(this.observedUrls[i], true)) {
                return true;
            }
        }
        return false;
    }

    private void setState(int trackState) {
        // Repeated updates to the same state, such as progress ticks in state 1, only request a
        // repaint and skip the relayout.
        if (this.state == trackState) {
            notifyChanged();
            return;
        }
        this.state = trackState;
        setText(getDisplayText(), 0);
        setCaption(getLabel(this.state));
        loadStateImages(this.state);
        // The text layout is redone only while active, because layoutText attaches the text view
        // to this item.
        if (this.active) {
            detachTextView();
            layoutText();
        }
        notifyChanged();
    }

    private void loadStateImages(int state) {
        if (state >= 0 && state <= 2) {
            if (this.stateUrls[state] != null) {
                for (int slot = 0; slot < this.stateUrls[state].length; slot++) {
                    // A slot starts a load only while it is empty, so each icon is fetched once
                    // per item. paintItem ignores the AsyncImage until replaceStateImage stores
                    // the finished Image.
                    if (this.stateImages[state][slot] == null && this.stateUrls[state][slot] != null) {
                        this.stateImages[state][slot] = AsyncImage.load(this.stateUrls[state][slot], this);
                        ((AsyncImage) this.stateImages[state][slot]).start();
                    }
                }
            }
        }
    }

    private void updateTrackMarker() {
        // Only a single-track row can carry the now-playing marker: its id is compared with the
        // CURRENT_TRACK_ID property, and a repaint happens only when the flag changes. Rows with
        // no ids or with several ids have the flag cleared.
        if (this.trackIds != null && this.trackIds.size() == 1) {
            boolean wasCurrentTrack = this.currentTrack;
            Integer trackId = (Integer) this.trackIds.elementAt(0);
            Integer currentId;
            if ((currentId = (Integer) Theme.getProperty("CURRENT_TRACK_ID")) != null && trackId.intValue() == currentId.intValue()) {
                this.currentTrack = true;
            } else {
                this.currentTrack = false;
            }
            if (this.container != null && wasCurrentTrack != this.currentTrack) {
                this.container.repaintItem(this, this.screenX, this.screenY, this.width, this.height);
                return;
            }
            return;
        }
        this.currentTrack = false;
    }

    public final void onObservedChange(Object obj) {
        // Any change notice re-checks the now-playing id.
        updateTrackMarker();
    }

    public final void onEvent(Object action, int screenX, int screenY) {
    }

    public final boolean isObservedUrl(String url) {
        // Matching is exact, and null or empty URLs never match.
        if (StringUtil.isNotEmpty(url) && this.observedUrls != null) {
            for (int i = 0; i < this.observedUrls.length; i++) {
                if (url.equals(this.observedUrls[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void setStateUrls(int state, String s) {
        if (state >= 0 && state <= 2) {
            Vector vec;
            if ((vec = StringUtil.split(s, '|')) != null) {
                // A single URL fills both the unselected and the selected slot. Two URLs fill them
                // in order, and other counts or states outside 0 to 2 leave the table as it was.
                switch (vec.size()) {
                    case 1:
                        this.stateUrls[state][0] = (String) vec.elementAt(0);
                        this.stateUrls[state][1] = (String) vec.elementAt(0);
                        return;
                    case 2:
                        this.stateUrls[state][0] = (String) vec.elementAt(0);
                        this.stateUrls[state][1] = (String) vec.elementAt(1);
                        return;
                    default:
                        return;
                }
            }
            return;
        }
    }

    public final boolean isVisibleFor(String type) {
        return true;
    }

    public final void release() {
        setActive(false);
        super.release();
    }

    /**
     * Swaps a finished AsyncImage for its Image in every state's group that holds it, so an image
     * that finishes after the state has changed is still stored.
     */
    public final void replaceStateImage(AsyncImage stateImage, Image realImage) {
        for (int s = 0; s < this.stateImages.length; s++) {
            Object[] stateGroup = (Object[]) this.stateImages[s];
            for (int slot = 0; slot < stateGroup.length; slot++) {
                // Matching is done with equals on the loader object, and every slot holding that
                // object is replaced, each with its own repaint.
                if (stateGroup[slot] instanceof AsyncImage && stateGroup[slot].equals(stateImage)) {
                    new StringBuffer().append("Setting image for state ").append(s).append(" on ").append(slot).toString();
                    stateGroup[slot] = realImage;
                    notifyChanged();
                }
            }
        }
    }

    public final MenuModel getMenu() {
        return Localizer.getMenuItem(2);
    }

    public final void onHide() {
    }
}
