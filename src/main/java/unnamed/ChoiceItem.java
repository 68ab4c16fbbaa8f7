/*
 * A form item that shows, for its current slot, a title, a leading icon and a trailing image, and
 * follows the status of one or more content ids as a state number. setEntry fills six per-slot
 * tables (labels, titleText, iconHolder, valueStrip, hiddenMask). setChildAt picks a slot through
 * applySlot, which adds a progress bar for slots 2 and 4 and removes it for the others.
 * registerSources subscribes to the shared DownloadManager2 and computes a starting state from ids
 * and indexes. Later callbacks arrive through postProgress and postUpdate, hop to the UI thread,
 * pass through the filterMode and sourceMode checks, and then change the state or the progress
 * fraction.
 */
package unnamed;

public final class ChoiceItem extends FormItem {
    /**
     * When sourceMode is 1 and contentId is not -1, downloads whose request segmentCount and
     * progress differ from this pair are ignored, and resolveSource gives state 1 if the library
     * has no playlist for the pair.
     */
    public int contentId = -1;
    public long contentKey = 0L;

    /**
     * Child view that shows the current slot's image from valueStrip, placed at the right edge by
     * layoutTrailing.
     */
    private ItemView trailingList;
    private ImageGrid valueStrip;
    /**
     * Bit i set means applying slot i hides the item; bits are only ever set, by setEntry.
     */
    private short hiddenMask;
    /**
     * Per-slot tag objects; six entries, matching the six-slot label and image tables.
     */
    private Object[] labels;

    /**
     * Content ids this item follows. Length 1 is single mode; any other length is a group whose
     * combined state registerSources computes. The setters never store null.
     */
    private long[] ids;
    /**
     * Lookup indexes parallel to ids; the first one also becomes stateId.
     */
    private int[] indexes;

    private ProgressWidget progressBar;
    /**
     * Number of ids counted as finished; the group reaches state 3 when it equals ids.length.
     */
    private short doneCount;
    /**
     * 0 turns filtering off. 1 accepts only external-storage downloads, system tracks or requests
     * with flag 0x200. 2 accepts only the opposite of each.
     */
    private byte filterMode = 0;
    /**
     * 1 ties the item to the contentId/contentKey pair; any other value skips that check. Its
     * setter does no range check.
     */
    private byte sourceMode = 0;
    private DownloadManager2 mediaCache;

    public ChoiceItem(Rect bounds) {
        super(bounds, 6, 0);
        labels = new Object[6];
        ids = new long[0];
        indexes = new int[0];
        titleItem = new TextLabel(null);
        titleItem.setColor(resolveDefault(0));
        titleItem.setTruncationMode(1);
        addChild(titleItem);
        titleText = new LabelList(6);
        iconItem = new ItemView(null);
        addChild(iconItem);
        iconHolder = new ImageGrid(6);
        trailingList = new ItemView(null);
        addChild(trailingList);
        valueStrip = new ImageGrid(6);
        setPadding(Widget2.getDefaultStyle().createOverlay(-5));
        // ObjectCache slot 0 holds the DownloadManager2 used for every listener registration and
        // task lookup here.
        mediaCache = (DownloadManager2) ObjectCache.get(0);
        setSelected(false);
        setEventFlags(1, 1);
    }

    /**
     * Stores one slot's content; i must be 0 to 5 because labels has six entries. Normal images
     * are stored under key i and selected images under i | 0x100, so slot 2 uses 0x102. Each
     * visible view is then refreshed with the image chosen for the current stateFlags.
     */
    public final void setEntry(int i, BrowserMenuScreen.Slot entry) {
        int altIndex = i | 0x100;
        short flags = this.stateFlags;
        labels[i] = entry.value;
        titleText.setString(entry.label, i);
        titleItem.setString(titleText.getString(flags, true));
        iconHolder.setImage(entry.icon, i);
        iconHolder.setImage(entry.selIcon, altIndex);
        iconItem.setItem(iconHolder.getImage(flags, true));
        valueStrip.setImage(entry.overlayIcon, i);
        valueStrip.setImage(entry.overlaySelIcon, altIndex);
        trailingList.setItem(valueStrip.getImage(flags, true));
        if (entry.flag)
            hiddenMask |= 1 << i;
    }

    /**
     * Returns the first id, or -1 when the list is empty.
     */
    public final long getId() {
        if (ids != null && ids.length > 0)
            return ids[0];
        return -1L;
    }

    /**
     * Replaces the whole list with one id, which puts the item in single mode.
     */
    public final void setId(long id) {
        ids = new long[1];
        ids[0] = id;
    }

    public final boolean containsId(long id) {
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == id)
                return true;

        return false;
    }

    /**
     * The array is copied, so later changes by the caller do not reach the item; null becomes an
     * empty list.
     */
    public final void setIds(long[] values) {
        if (values != null) {
            ids = new long[values.length];
            System.arraycopy(values, 0, ids, 0, values.length);
        } else {
            ids = new long[0];
        }
    }

    /**
     * Also makes index the item's stateId.
     */
    public final void setIndex(int index) {
        indexes = new int[1];
        indexes[0] = index;
        stateId = index;
    }

    /**
     * A non-null array must have at least one element, because indexes[0] becomes stateId. Null
     * empties the list and clears the state.
     */
    public final void setIndexes(int[] values) {
        if (values != null) {
            indexes = new int[values.length];
            System.arraycopy(values, 0, indexes, 0, values.length);
            stateId = indexes[0];
        } else {
            indexes = new int[0];
            clearState();
        }
    }

    /**
     * Only 0, 1 and 2 are accepted; any other value throws IllegalArgumentException.
     */
    public final void setFilterMode(int i) {
        switch (i) {
            case 0:
            case 1:
            case 2:
                filterMode = (byte) i;
                return;
        }
        throw new IllegalArgumentException();
    }

    public final void setSourceMode(int i) {
        sourceMode = (byte) i;
    }

    public final int getValue() {
        return getState();
    }

    /**
     * Maps the item's condition to a color code from factory; states 2, 4 and 5 count as busy. If
     * the host is not ready, the plain case gives -1, or -2 when stateFlags bit 0x100 is set. Bit
     * 0x200, flags3 bit 4 or busy gives -3. If the host is ready, the same cases give -1000, -1002
     * and -1003, so state 4 with a ready host yields getColor(-1003).
     */
    public final int getStateCode(WidgetFactory factory) {
        int busy = 0;
        switch (getState()) {
            case 2:
            case 4:
            case 5:
                busy = 1;
                break;
        }
        int code;
        if (!isHostReady())
            if ((stateFlags & 0x200) == 0 && (flags3 & 4) == 0 && busy == 0) {
                if ((stateFlags & 0x100) != 0)
                    code = -2;
                else
                    code = -1;
            } else {
                code = -3;
            }
        else if ((stateFlags & 0x200) == 0 && (flags3 & 4) == 0 && busy == 0) {
            if ((stateFlags & 0x100) != 0)
                code = -1002;
            else
                code = -1000;
        } else {
            code = -1003;
        }
        return factory.getColor(code);
    }

    /**
     * A zero width or height in constraint means measure it; a non-zero value is returned as is.
     * Width adds the icon width, the widest icon image, the widest title and the widest trailing
     * image. It adds a 5-pixel gap between the title and each neighbour that is present. For
     * example, icon images 16, title 60, trailing 10 and icon width 0 give 16+60+10+5+5 = 96.
     */
    public final Size constrainSize(Size constraint) {
        Size result = new Size(0, 0);
        if (constraint.width == 0) {
            result.width += getIconWidth();
            int minimumWidth = iconHolder.getMinimumWidth();
            result.width += minimumWidth;
            int maxWidth = titleText.getMaxWidth(titleItem.font);
            result.width += maxWidth;
            int valueMinWidth = valueStrip.getMinimumWidth();
            result.width += valueMinWidth;
            if (minimumWidth > 0 && maxWidth > 0)
                result.width += 5;
            if (maxWidth > 0 && valueMinWidth > 0)
                result.width += 5;
            // Margins are added only when something was measured, so an empty item reports width
            // 0.
            if (result.width > 0) {
                result.width += marginLeft;
                result.width += marginRight;
            }
        } else {
            result.width = constraint.width;
        }
        // Height is the tallest of the icon images, trailing images, progress bar, title row and
        // icon height, plus the vertical margins when that is non-zero.
        if (constraint.height == 0) {
            int minimumHeight = iconHolder.getMinimumHeight();
            int valueMinHeight = valueStrip.getMinimumHeight();
            int rowHeight = titleText.getRowHeight(titleItem.font);
            result.height = Math.max(minimumHeight, valueMinHeight);
            if (progressBar != null)
                result.height = Math.max(result.height, progressBar.getPreferredHeight(0));
            result.height = Math.max(result.height, rowHeight);
            result.height = Math.max(result.height, getIconHeight());
            if (result.height > 0) {
                result.height += marginTop;
                result.height += marginBottom;
            }
        } else {
            result.height = constraint.height;
        }
        return result;
    }

    /**
     * Computes the title rectangle for slot i inside the current bounds; it returns an empty rect
     * when slot i has no text height.
     */
    public final Rect layoutTitle(int i) {
        Rect result = new Rect();
        int boundsWidth = this.boundsWidth;
        int boundsHeight = this.boundsHeight;
        int textHeight;
        if ((textHeight = titleText.getItemHeight(i, titleItem.font)) == 0)
            return result;
        result.height = textHeight;
        // Centred vertically when the item is taller than the text, otherwise placed at the top
        // margin.
        if (boundsHeight > result.height)
            result.y = (boundsHeight - result.height) / 2;
        else
            result.y = marginTop;
        Rect iconRect = layoutIcon(i);
        Rect valueRect = layoutTrailing(i);
        int state;
        // In states 2 and 4 the progress bar also sits on the right, so its width plus the right
        // margin is reserved on top of the trailing image.
        if ((state = getState()) == 2 || state == 4)
            valueRect.width += layoutProgressBar().width + marginRight;
        // The title starts 5 pixels after the icon when there is one, otherwise at the larger of
        // the left margin and the icon's x.
        if (iconRect.width > 0) {
            result.x = iconRect.getRight();
            result.x += 5;
        } else {
            result.x = Math.max(marginLeft, iconRect.x);
        }
        // The width is what remains after x and the trailing area, minus a 5-pixel gap when
        // trailing content exists, minus the right margin, clamped at 0. For example, bounds 200,
        // x 30, trailing 20 and margin 4 give 200-30-20-5-4 = 141.
        result.width = boundsWidth;
        result.width -= result.x;
        result.width -= valueRect.width;
        if (valueRect.width > 0)
            result.width -= 5;
        result.width -= marginRight;
        if (result.width < 0)
            result.width = 0;
        return result;
    }

    /**
     * Places slot i's trailing image at the right edge, centred in the inner height. With a
     * progress bar, the column is as wide as the wider of bar and image, and the image is centred
     * in it. For example, bar 40, image 16, bounds 200 and margin 4 give x = 200-4-40+12 = 168.
     */
    private Rect layoutTrailing(int i) {
        Rect result = new Rect();
        int innerHeight = getInnerHeight();
        int itemWidth = valueStrip.getItemWidth(i);
        int itemHeight = valueStrip.getItemHeight(i);
        // No image means an empty rect, so the trailing view takes no space.
        if (itemWidth == 0 || itemHeight == 0)
            return result;
        result.height = itemHeight;
        result.y = (innerHeight - result.height) / 2 + marginTop;
        int boundsWidth = this.boundsWidth;
        int max;
        if (progressBar != null)
            max = Math.max(progressBar.constrainSize(new Size()).width, itemWidth);
        else
            max = itemWidth;
        result.x = boundsWidth;
        result.x -= marginRight;
        result.x -= max;
        result.x += max - itemWidth >> 1;
        result.width = itemWidth;
        return result;
    }

    /**
     * Uses the bar's preferred size, right-aligned inside the right margin. It is centred
     * vertically when it fits, otherwise placed at the top margin.
     */
    private Rect layoutProgressBar() {
        Rect result = new Rect();
        int boundsHeight = this.boundsHeight;
        int top = 0;
        Size size = progressBar.constrainSize(new Size(0, 0));
        result.height = size.height;
        result.width = size.width;
        top += result.height;
        if (boundsHeight > top)
            result.y = boundsHeight - top >> 1;
        else
            result.y = marginTop;
        result.x = boundsWidth - marginRight - result.width;
        return result;
    }

    /**
     * True when the item is tied to content and the download's request differs in segmentCount or
     * progress.
     */
    private boolean mismatchesContent(DownloadTask download) {
        if (sourceMode == 1 && contentId != -1) {
            DownloadState request;
            int segmentCount = (request = download.request).segmentCount;
            long progress = request.progress;
            if (segmentCount != contentId || progress != contentKey)
                return true;
        }
        return false;
    }

    /**
     * Compares isExternalStorage with the wanted value; it never rejects anything in mode 0.
     */
    private boolean mismatchesFilter(DownloadTask download) {
        if (filterMode != 0) {
            boolean wanted = filterMode == 1;
            boolean external;
            if ((external = download.isExternalStorage()) != wanted)
                return true;
        }
        return false;
    }

    /**
     * Same rule as mismatchesFilter, applied to a track's isSystem result.
     */
    private boolean mismatchesTrack(ItemData track) {
        if (filterMode != 0) {
            boolean wanted = filterMode == 1;
            boolean system;
            if ((system = track.isSystem()) != wanted)
                return true;
        }
        return false;
    }

    /**
     * Same rule applied to bit 0x200 of a request's flags: mode 1 wants it set, mode 2 wants it
     * clear.
     */
    private boolean mismatchesFlag(DownloadState state) {
        if (filterMode != 0) {
            int wanted = filterMode != 1 ? 0 : 1;
            int flags;
            int bit;
            if ((bit = ((flags = state.flags) & 0x200) != 0 ? 1 : 0) != wanted)
                return true;
        }
        return false;
    }

    /**
     * The arguments are captured in a Runnable, and updateProgress runs on the UI thread rather
     * than on the caller's thread.
     */
    public final void postProgress(final DownloadTask download, final long done, final long total) {
        BaseMidlet.getInstance().runOnUiThread(new Runnable() {
            private final DownloadTask downloadRef;
            private final long doneRef;
            private final long totalRef;
            private final ChoiceItem owner;

            {
                owner = ChoiceItem.this;
                downloadRef = download;
                doneRef = done;
                totalRef = total;
            }

            public final void run() {
                owner.updateProgress(downloadRef, doneRef, totalRef);
            }
        });
    }

    /**
     * Filtered downloads are ignored. The bar moves only for a single-id item, because a group
     * shows its finished count through updateState. A total of 0 or less is skipped.
     */
    public final void updateProgress(DownloadTask download, long done, long total) {
        if (mismatchesFilter(download))
            return;
        if (mismatchesContent(download))
            return;
        if (ids.length == 1 && total > 0)
            progressBar.setFraction((float) done / total);
    }

    /**
     * The same UI-thread hop for status events; dispatchUpdate then forwards them to updateState.
     */
    public final void postUpdate(final DownloadTask download, final int event) {
        BaseMidlet.getInstance().runOnUiThread(new Runnable() {
            private final DownloadTask downloadRef;
            private final int stateRef;
            private final ChoiceItem owner;

            {
                owner = ChoiceItem.this;
                downloadRef = download;
                stateRef = event;
            }

            public final void run() {
                ChoiceItem.dispatchUpdate(owner, downloadRef, stateRef);
            }

        });
    }

    /**
     * Maps a download event to a new state after filtering. Event 4 gives 4, and 6 or 7 give 5.
     * Events 1 to 3 give 2, except that a group already in state 5 stays there. Any other event
     * throws IllegalArgumentException.
     */
    private void updateState(DownloadTask download, int event) {
        if (mismatchesFilter(download))
            return;
        if (mismatchesContent(download))
            return;
        int next;
        short current;
        switch (event) {
            case 4:
                next = 4;
                break;
            // Each event 5 counts one finished id, even in state 5. Otherwise the group fraction
            // is set, and the state becomes 3 once all ids are done, 2 if another id still has a
            // task, or 1. For example, 3 ids with doneCount reaching 2 set the fraction to about
            // 0.67 and then check hasOtherSource.
            case 5:
                doneCount++;
                if (getState() == 5) {
                    next = 5;
                    break;
                }
                float f = (float) (current = doneCount) / ids.length;
                if (progressBar != null)
                    progressBar.setFraction(f);
                if (current >= ids.length) {
                    next = 3;
                    break;
                }
                if (!hasOtherSource(download.getTotalSize()))
                    next = 1;
                else
                    next = 2;
                break;
            case 6:
            case 7:
                next = 5;
                break;
            case 1:
            case 2:
            case 3:
                if (getState() == 5 && ids.length > 1) {
                    next = 5;
                    break;
                }
                next = 2;
                break;
            default:
                throw new IllegalArgumentException();
        }
        setState(next);
    }

    /**
     * True if any id other than the given one still has a task in the download manager.
     * updateState passes the finished download's getTotalSize() value as that id.
     */
    private boolean hasOtherSource(long id) {
        for (int i = 0; i < ids.length; i++)
            if (ids[i] != id) {
                DownloadTask download;
                if ((download = mediaCache.findTaskById(ids[i])) != null)
                    return true;
            }

        return false;
    }

    /**
     * After the base handling, message 106 moves state 2 to 4 and message 107 moves 4 back to 2.
     * Message 100 sets state 2 when its download matches an id through getTotalSize() and passes
     * both filters, unless the item is in state 4.
     */
    public final void handleMessage(Object sender, int message, Object data) {
        super.handleMessage(sender, message, data);
        switch (message) {
            case 106:
                if (getState() == 2)
                    setState(4);
                return;
            case 100:
                if (getState() != 4) {
                    // For message 100, data must be a DownloadTask or the cast throws.
                    DownloadTask download = (DownloadTask) data;
                    for (int j = 0; j < ids.length; j++) {
                        if (ids[j] == download.getTotalSize())
                            if (!mismatchesFilter(download) && !mismatchesContent(download)) {
                                setState(2);
                                return;
                            }
                    }
                }
                break;
            case 107:
                if (getState() == 4) {
                    setState(2);
                    return;
                }
                break;
        }
    }

    /**
     * Undoes registerSources: it removes every per-id task listener and then the general listener.
     */
    private void unregisterSources() {
        for (int i = 0; i < ids.length; i++)
            mediaCache.removeTaskListener(ids[i], this);

        mediaCache.removeListener(this);
    }

    /**
     * Subscribes to the download manager for each id, then computes the starting state. For a
     * group, each id with an index is resolved, and the results combine by priority: all done
     * gives 3, then any 5, any 4, any 2, else 1. For example, three ids resolving to 3, 2 and 3
     * give doneCount 2 and state 2.
     */
    private void registerSources() {
        int state;
        MediaStore library = (MediaStore) ObjectCache.get(2);
        DownloadManager2 taskCache = (DownloadManager2) ObjectCache.get(0);
        mediaCache.addListener(this);
        for (int i = 0; i < ids.length; i++)
            mediaCache.addTaskListener(ids[i], this);

        doneCount = 0;
        if (ids.length != 1) {
            boolean sawPaused = false;
            boolean sawPending = false;
            boolean sawPlaying = false;
            int doneTotal = 0;
            // Only positions present in both indexes and ids are resolved; extra entries in either
            // array are skipped.
            for (int i = 0; i < indexes.length; i++) {
                int index = indexes[i];
                if (i >= ids.length)
                    break;
                switch (resolveSource(ids[i], index, library, taskCache)) {
                    case 2:
                        sawPlaying = true;
                        break;
                    case 3:
                        doneTotal++;
                        break;
                    case 4:
                        sawPaused = true;
                        break;
                    case 5:
                        sawPending = true;
                        break;
                }
            }

            doneCount = (short) doneTotal;
            if (doneCount == ids.length)
                state = 3;
            else if (sawPending)
                state = 5;
            else if (sawPaused)
                state = 4;
            else if (sawPlaying)
                state = 2;
            else
                state = 1;
        } else {
            // Single mode reads indexes[0], so an index must have been set before this runs.
            int index = indexes[0];
            state = resolveSource(ids[0], index, library, taskCache);
            if (state == 3)
                doneCount = 1;
        }
        setState(state);
        // For states 2 and 4, the bar is seeded from the first id's task, but only when that
        // task's request lastModified equals the id.
        if (state == 2 || state == 4) {
            long id = ids[0];
            DownloadTask download;
            DownloadState request;
            if ((download = mediaCache.findTaskById(id)) != null && (request = download.request).lastModified == id) {
                long downloadedBytes = download.downloadedBytes;
                long totalBytes = request.getTotalSize();
                progressBar.setFraction((float) downloadedBytes / totalBytes);
                invalidate();
            }
        }
    }

    // Any failure while looking up a source counts as state 5.
    private short resolveSource(long id, int index, MediaStore library, DownloadManager2 taskCache) {
        // Resolves one id in a fixed order, so a live task wins over a stored request, and a
        // request wins over a track. A live task gives 2 or 4, a request gives 5 or 2, and a track
        // whose path is known gives 3. A filtered-out entry, or nothing found at all, gives 1.
        try {
            if (sourceMode == 1 && contentId != -1 && library.findPlaylistBySlot(contentId, contentKey) == null)
                return 1;
            DownloadTask download;
            if ((download = mediaCache.findTaskById(id)) != null) {
                if (mismatchesFilter(download))
                    return 1;
                // State 2 needs the task to be neither waiting nor held by a paused manager;
                // either condition gives 4.
                if (!download.isWaiting() && !mediaCache.isPaused())
                    return 2;
                return 4;
            }
            DownloadState request = null;
            // The request is taken from taskCache by index, and taskCache is only asked when
            // library is non-null.
            if (library != null)
                request = taskCache.getItem(index);
            if (request != null) {
                if (mismatchesFlag(request))
                    return 1;
                // An errorCode of 0 or more gives state 5; a negative code gives 2.
                if (request.errorCode > -1)
                    return 5;
                return 2;
            }
            ItemData track = null;
            if (library != null)
                track = library.getTrackById(index);
            if (track == null)
                return 1;
            if (mismatchesTrack(track))
                return 1;
            // A track counts as done only if the library still knows its path.
            if (!library.hasTrackPath(track.getPath()))
                return 1;
            return 3;
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Listeners are removed here and added back in onHidden, which also recomputes the state.
     */
    public final void onShown() {
        super.onShown();
        unregisterSources();
    }

    public final void onHidden() {
        super.onHidden();
        registerSources();
    }

    public final void onLayout() {
        super.onLayout();
        // stateFlags is passed as the slot argument of layoutTrailing.
        trailingList.setBounds(layoutTrailing(stateFlags));
        if (progressBar != null)
            progressBar.setBounds(layoutProgressBar());
    }

    /**
     * The trailing view gets the same pending-show mark as the item.
     */
    public final void markPendingShow() {
        super.markPendingShow();
        trailingList.markPendingShow();
    }

    public final void clearPendingShow() {
        super.clearPendingShow();
        trailingList.clearPendingShow();
    }

    /**
     * Refreshes the trailing image for the new flags. When bit 4 of changed is set, the low four
     * bits of flags select the slot to apply, so flags 0x102 applies slot 2.
     */
    public final void setChildAt(int flags, int changed) {
        super.setChildAt(flags, changed);
        trailingList.setItem(valueStrip.getImage(flags, true));
        if ((changed & 4) != 0)
            applySlot(flags & 0xf);
    }

    /**
     * Switches the item to slot i, taking its tag and hidden bit from the tables setEntry filled.
     * Slots 2 and 4 get a progress bar, created once and kept while staying in those slots; other
     * slots drop it. The action target is then sent a command with this item, and a layout is
     * requested.
     */
    private void applySlot(int i) {
        setTag(labels[i]);
        setHidden((hiddenMask & 1 << i) != 0);
        switch (i) {
            case 2:
            case 4:
                if (progressBar == null) {
                    progressBar = Widget2.getDefaultStyle().createHandler(null);
                    progressBar.setBounds(layoutProgressBar());
                    addChild(progressBar);
                }
                break;
            default:
                if (progressBar != null) {
                    removeChild(progressBar);
                    progressBar = null;
                }
                break;
        }
        BaseMidlet.getInstance().dispatchCommand(getActionTarget(), this);
        requestLayout();
    }

    public final boolean usesIndex() {
        return false;
    }

    /**
     * Static bridge that lets postUpdate's Runnable reach the private updateState.
     */
    public static void dispatchUpdate(ChoiceItem choice, DownloadTask download, int event) {
        choice.updateState(download, event);
    }

}
