/*
 * Drives an abstract readable source through a one-way state sequence and reports its progress.
 * start moves the state from 0 to 1 and calls onStart. resume moves it from 1 to 2, hands
 * completion to the stored listener once, and then sends progress. fail or cancel moves any state
 * to 3 once, clears the listeners and calls onClose. Progress goes to listeners registered through
 * handleEvent whenever getPosition has advanced by at least interval since the last event.
 */
package unnamed;

import java.io.IOException;

public abstract class Transfer {
    public int state = 0;
    private TransferListener listener = null;
    private final ListenerList scheduler = new ListenerList();
    /**
     * Position at the last progress event; starting at -1 lets the first check pass at position 0
     * while interval is 1.
     */
    private int lastValue = -1;
    /**
     * Minimum advance between events; resume sets it to a twentieth of the length.
     */
    private int interval = 1;

    public final void start(TransferListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        synchronized (this) {
            if (this.state != 0) {
                throw new IllegalStateException();
            }
            this.state = 1;
            this.listener = listener;
        }
        // Called outside the lock, after the state is already 1.
        onStart();
    }

    public abstract void onStart();

    public abstract String getName();

    public abstract int getPosition();

    public abstract int getLength();

    public abstract int read(byte[] buffer, int offset, int length) throws IOException;

    public abstract long skip(long count) throws IOException;

    public abstract int getAvailable();

    public abstract boolean isEndOfData();

    public final void handleEvent(PlayerListener2 listener) {
        // A listener newly added while the state is 2 gets an update at once.
        if (this.scheduler.add(listener)) {
            if (this.state != 2) {
                return;
            }
            update(false);
        }
    }

    public final void update(boolean force) {
        if (force) {
            this.interval = 1;
        }
        if (this.scheduler.isEmpty()) {
            return;
        }
        int pos = getPosition();
        // With length 1000 the interval is 50, so after an event at 100 the next one needs
        // position 150; right after resume, with lastValue still -1, it needs position 49.
        if (pos < this.lastValue + this.interval) {
            return;
        }
        ListenerList.dispatch(this.scheduler.toArray(), 500, Flag.ON, new long[]{getLength(), (long) pos}, this);
        this.lastValue = pos;
    }

    public final void resume() {
        TransferListener target;
        this.interval = Math.max(1, getLength() / 20);
        synchronized (this) {
            if (this.state != 1) {
                return;
            }
            this.state = 2;
            target = this.listener;
            this.listener = null;
        }
        // The listener is taken and cleared under the lock, so onComplete runs at most once and a
        // later fail has no listener to report to.
        target.onComplete();
        if (this.state != 2) {
            return;
        }
        update(false);
    }

    public final void cancel() {
        fail((Exception) null);
    }

    public final void fail(Exception e) {
        TransferListener target;
        synchronized (this) {
            if (this.state == 3) {
                return;
            }
            this.state = 3;
            target = this.listener;
            this.listener = null;
        }
        // cancel passes null, so it closes without calling onError.
        boolean notify = e != null;
        if (notify && target != null) {
            target.onError(e);
        }
        this.scheduler.clear();
        onClose();
    }

    public abstract void onClose();

    public final void checkNotFailed() {
        if (this.state == 3) {
            throw new IllegalStateException();
        }
    }
}
