/*
 * Tracks the combined download state of one or more codes, each paired by position with a download
 * id, and reports changes to its own listeners. Adding the first listener runs refresh, which
 * registers with the shared DownloadManager2 and derives a state from active tasks and
 * MediaDatabase records. Later task callbacks and events update state and progress through
 * applyStep and onEvent. Removing the last listener detaches from the store. Filters on mode and
 * the lock fields decide which tasks and records count.
 */
package unnamed;

import java.util.Vector;

public final class DownloadJob implements PlayerListener2
{
    /**
     * Starts at 5, which matches none of the DL_ constants, and holds one of them after the first
     * refresh.
     */
    public int state = 5;

    /**
     * video codes
     */
    public Vector codes = null;

    /**
     * download ids
     */
    private long[] ids = new long[0];

    /**
     * event listeners
     */
    private ListenerList listeners;

    /**
     * -1 disables filtering; 0 accepts only tasks on external storage and records flagged by
     * ItemFlags.isFavorite; any other value accepts only the opposite.
     */
    public int mode = -1;
    /**
     * When 1 and lockIndex is not -1, evaluation needs a playlist matching lockIndex and lockKey,
     * and task callbacks count only if the request carries the same pair.
     */
    public int lockMode = 0;
    public int lockIndex = -1;
    public long lockKey = 0;

    /**
     * Completed codes: set to the DOWNLOADED count in refresh, raised by each completion step in
     * applyStep, and compared with codes.size().
     */
    private int doneCount = 0;

    /**
     * download queue
     */
    private DownloadManager2 store;

    /**
     * Whole percentage from refresh or onProgress, forced to 100 by a completion step.
     */
    public volatile int progress = 0;

    /**
     * Needs a DownloadManager2 in ObjectCache slot 0; without one, construction throws instead of
     * leaving a null store for refresh and detach.
     */
    public DownloadJob()
    {
        super();
        listeners = new ListenerList();
        store = (DownloadManager2) (ObjectCache.get(0));
        if (store == null) throw new IllegalArgumentException();
    }

    /**
     * Each piece that does not parse as an integer becomes -1 so positions stay aligned with ids,
     * e.g. "12,x,7" gives 12, -1, 7; a null split result gives an empty list.
     */
    public final void setCodes(String values)
    {
        Vector vec;
        if ((vec = TextUtils.splitTrimmed(values, ',')) != null) {
            int sz = vec.size();
            codes = new Vector(sz);
            for (int i = 0; i < sz; i++) {
                try {
                    codes.addElement(
                        Integer.valueOf(vec.elementAt(i).toString()));
                } catch (NumberFormatException noe) {
                    codes.addElement(new Integer(-1));
                }
            }
        } else {
            codes = new Vector();
        }
    }

    public final void setCode(int value) {
        codes = new Vector();
        codes.addElement(new Integer(value));
    }

    /**
     * Same alignment rule as setCodes: unparsable pieces become -1 and a null split result leaves
     * no ids.
     */
    public final void setIds(String value)
    {
        Vector vec;
        if ((vec = TextUtils.splitTrimmed(value, ',')) != null) {
            ids = new long[vec.size()];
            for (int i = 0; i < ids.length; i++) {
                try {
                    ids[i] = Long.parseLong((String) vec.elementAt(i));
                } catch (NumberFormatException noe) {
                    ids[i] = -1;
                }
            }
        } else {
            ids = new long[0];
        }
    }
    public final int getIdCount()
    {
        return ids.length;
    }
    public final void setId(long id)
    {
        ids = new long[1];
        ids[0] = id;
    }

    /**
     * -1 when no id is set.
     */
    public final long getId() {
        return ids.length > 0 ? ids[0] : -1;
    }
    public final boolean hasId(long id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) return true;
        }
        return false;
    }
    /**
     * Reverses refresh's registrations: one handler per id, then the store listener.
     */
    private void detach()
    {
        for (int i = 0; i < ids.length; i++) {
            store.removeHandler(ids[i], this);
        }
        store.removeListener(this);
    }
    /**
     * Event 801 reports a state or progress change and 802 is sent by onProgress while STARTED;
     * both carry this job as an argument.
     */
    private void notifyChanged() {
        listeners.fire(801, Flag.ON, null, this, 1);
    }
    private void notifyFinished()
    {
        listeners.fire(802, Flag.ON, null, this, 1);
    }

    /**
     * Codes must already be set, since both branches read them. Registration comes first, so
     * callbacks arriving during evaluation reach this job.
     */
    private void refresh()
    {
        store.addListener(this);
        for (int i = 0; i < ids.length; i++) {
            store.addHandler(ids[i], this);
        }
        int result = DL_NEW;
        // Anything other than exactly one id, including none, goes through aggregation. With no
        // ids and no codes, downloaded == cnt == 0 gives DOWNLOADED.
        if (ids.length != 1)
        {
            boolean started = false;
            boolean failed = false;
            int downloaded = 0;
            int added = 0;
            int cnt = codes.size();
            for (int i = 0; i < cnt; i++)
            {
                int code = ((Integer) codes.elementAt(i)).intValue();
                // we can have less ids than codes
                if (i >= ids.length) break;
                switch (evaluate(ids[i], code))
                {
                case DL_DOWNLOADED:
                    downloaded++;
                    break;
                case DL_ADDED:
                    added++;
                    break;
                case DL_STARTED:
                    started = true;
                    break;
                case DL_ERROR:
                    failed = true;
                    break;
                default:
                }
            }
            doneCount = downloaded;
            // Priority: all downloaded, then any error, then all added, then any started, else
            // NEW. With results DOWNLOADED, ERROR, STARTED over 3 codes the outcome is ERROR. If
            // codes outnumber ids, DOWNLOADED and ADDED can never be reached.
            if (downloaded == cnt) result = DL_DOWNLOADED;
            else if (failed) result = DL_ERROR;
            else if (added == cnt) result = DL_ADDED;
            else if (started) result = DL_STARTED;
        }
        else
        {
            // Needs at least one code.
            int code = ((Integer) codes.elementAt(0)).intValue();
            result = evaluate(ids[0], code);
        }
        setState(result);
        if (result == DL_STARTED && ids.length >= 1)
        {
            long id = ids[0];
            DownloadTask task = store.findTaskById(id);
            if (task != null && task.getTotalSize() == id)
            {
                // The divisor is at least 1 and at least downloadedBytes, so the result stays
                // within 0 to 100: 50 of 200 gives 25, 300 of 200 gives 100.
                progress = (int)((100L * task.downloadedBytes) / 
                    Math.max(1L, Math.max(task.request.getTotalSize(), task.downloadedBytes)));
            }
        }
    }
    /**
     * 106 moves STARTED to ADDED and 107 moves ADDED back; other messages and other states are
     * ignored.
     */
    public final void onEvent(int msg, Flag sw, Object arg1, Object arg2)
    {
        switch (msg)
        {
        case 106:
            if (state == DL_STARTED)
                setState(DL_ADDED);
            break;
        case 107:
            if (state == DL_ADDED)
                setState(DL_STARTED);
            break;
        }
    }

    /**
     * Listeners are notified even when the value is unchanged.
     */
    private void setState(int value)
    {
        if (state == value)
        {
            notifyChanged();
            return;
        }
        state = value;
        notifyChanged();
    }

    /**
     * ProgressListener
     */
    public final void onProgress(DownloadTask task, long written, long total)
    {
        // Callbacks from tasks rejected by the mode or lock filters leave state and progress
        // untouched.
        if (rejectsEntry(task)) return;
        if (isLockMismatch(task)) return;
        // progress is tracked only for a single id
        if (ids.length == 1)
        {
            // Integer division on longs: 30 written of 120 gives 25.
            if (total > 0) progress = (int)((100 * written) / total);
            if (state == DL_STARTED) notifyFinished(); else notifyChanged();
        }
    }

    public final void onStateChanged(DownloadTask task, int newState) {
        applyStep(task, newState);
    }


    private static final int DL_NEW = 0;
    private static final int DL_STARTED = 1;
    private static final int DL_DOWNLOADED = 2;
    private static final int DL_ADDED = 3;
    private static final int DL_ERROR = 4;

    /**
     * Checks run in order, and the first that matches decides: lock playlist missing, NEW; active
     * task, ADDED if waiting or store paused, else STARTED; download record, ERROR if field 65555
     * is 0 or more, else STARTED; history track whose file (field 24) exists, DOWNLOADED;
     * otherwise NEW.
     */
    private int evaluate(long id, int code)
    {
        try
        {
            MediaDatabase db = MediaDatabase.getInstance();
            ContentNode track = null;
            if (lockMode == 1)
            {
                if (lockIndex != -1) {
                    track = db.findPlaylistByIdTime(this.lockIndex, 
                                    this.lockKey);
                    if (track == null) return DL_NEW;
                }
            }

            DownloadTask task = store.findTaskById(id);
            if (task != null)
            {
                if (rejectsEntry(task)) return DL_NEW;
                return task.isWaiting() || store.isPaused() ? DL_ADDED : 
                    DL_STARTED;
            }

            track = null;
            if (db != null) track = db.getDownload(code);
            if (track != null)
            {
                if (rejectsRecord(track)) return DL_NEW;
                return track.getIntegerValue(
                    65555
                ).intValue() >= 0 ? DL_ERROR : DL_STARTED;
            }
            track = null;
            if (db != null) track = db.getHistoryTrack(code);
            if (track != null)
            {
                if (rejectsRecord(track)) return DL_NEW;
                String fileName = (String) track.getValue(24);
                if (db.fileExists(fileName)) return DL_DOWNLOADED;
            }
        } catch (Exception e) {
            // Any exception, including a null database when the lock check is active, yields
            // ERROR.
            return DL_ERROR;
        }
        return DL_NEW;
    }

    /**
     * With mode 0, a task not on external storage is rejected; with mode 1, one on external
     * storage is.
     */
    private boolean rejectsEntry(DownloadTask task) {
        if (mode != -1) {
            boolean isTrackMode = (mode == 0);
            boolean isHidden = task.isExternalStorage();
            if (isHidden != isTrackMode) return true;
        }
        return false;
    }

    /**
     * Compares the request's segmentCount and progress with lockIndex and lockKey; either
     * differing rejects the task.
     */
    private boolean isLockMismatch(DownloadTask task)
    {
        if (lockMode == 1)
        {
            if (lockIndex != -1)
            {
                int foundIndex = task.request.segmentCount;
                long foundKey = task.request.progress;
                if (foundIndex != lockIndex || foundKey != this.lockKey)
                    return true;
            }
        }
        return false;
    }

    /**
     * Same rule as rejectsEntry, using the favorite flag in place of external storage.
     */
    private boolean rejectsRecord(ContentNode track)
    {
        if (mode != -1) {
            boolean isTrackMode = (mode == 0);
            boolean isHidden = ItemFlags.isFavorite(track);
            if (isHidden != isTrackMode) return true;
        }
        return false;
    }

    /**
     * -1 when the list is empty.
     */
    public final int getFirstCode()
    {
        if (codes.size() > 0)
            return ((Integer)codes.elementAt(0)).intValue();
        return -1;
    }

    /**
     * Maps a task step to a state: 6 and 7 are ERROR, 4 is ADDED, 5 is completion, 1 to 3 are
     * STARTED, and anything else throws.
     */
    private void applyStep(DownloadTask task, int step)
    {
        if (rejectsEntry(task)) return;
        if (isLockMismatch(task)) return;
        int target = 0;

        switch (step)
        {
        case 6:
        case 7:
            target = DL_ERROR;
            break;
        case 4:
            target = DL_ADDED;
            break;
        case 5:
            progress = 100;
            // With several ids, completion counts toward codes.size(). For example, with 3 codes
            // and doneCount 1 after refresh, two completions reach 3 and give DOWNLOADED.
            if (ids.length > 1)
            {
                doneCount++;
                long selfId = task.getTotalSize();
                if (doneCount >= codes.size())
                    target = DL_DOWNLOADED;
                else
                {
                    // Before all are done, an existing ERROR sticks; otherwise STARTED if another
                    // id still has a task, else NEW.
                    if (state == DL_ERROR)
                        target = DL_ERROR;
                    else if (hasOtherId(selfId))
                        target = DL_STARTED;                    
                    else
                        target = DL_NEW;
                }
            }
            else
                target = DL_DOWNLOADED;
            break;
        case 1:
        case 2:
        case 3:
            // With several ids, an earlier ERROR is not overwritten by activity on another id.
            if (ids.length > 1 && state == DL_ERROR)
                target = DL_ERROR;
            else
                target = DL_STARTED;
            break;
        default:
            throw new IllegalArgumentException();
        }
        setState(target);
    }

    /**
     * Only ids other than selfId are checked; an id with no task in the store does not count.
     */
    private boolean hasOtherId(long selfId)
    {
        for (int i = 0; i < ids.length; i++) {
            long id = ids[i];
            if (id != selfId)
                if (store.findTaskById(id) != null) return true;
        }
        return false;
    }
    /**
     * Refresh runs before the listener is added, so the first listener misses that notification
     * and should read state afterwards.
     */
    public final void addListener(PlayerListener2 listener)
    {
        if (listeners.isEmpty()) refresh();
        listeners.add(listener);
    }
    /**
     * The last removal detaches from the store; a later addListener registers and refreshes again.
     */
    public final void removeListener(PlayerListener2 listener) 
    {
        listeners.remove(listener);
        if (listeners.isEmpty()) detach();
    }
}
