/*
 * Keeps a singly linked list of Tween tasks, newest first, chained through each task's chained
 * field. Each added task is started with the current owner and a frame interval derived once from
 * 60 frames per second. Removal walks the chain, cancelling and unlinking matches, and detaching
 * the owner cancels everything.
 */
package unnamed;

public final class FrameTimer {

    /**
     * Scheduler passed to each task at start; detachOwner clears it only for the same instance.
     */
    public TaskScheduler owner;
    private long frameInterval;
    /**
     * Head of the chain; null when empty.
     */
    private Tween tasks;

    private static FrameTimer instance;

    public FrameTimer() {
        this.setFrameRate(60);
    }

    /**
     * Created lazily on the first call.
     */
    public static FrameTimer getInstance() {
        if(FrameTimer.instance == null) {
            FrameTimer.instance = new FrameTimer();
        }
        return FrameTimer.instance;
    }

    private void setFrameRate(int fps) {
        this.frameInterval = FrameTimer.frameIntervalFor(fps);
    }

    /**
     * Picks, among 1000/fps and its neighbours one below and one above, the interval whose product
     * with fps lies closest to 1000; a tie with the value above goes to the value above. For 60
     * fps, 16 gives 960 (off by 40), 15 gives 900 (off by 100) and 17 gives 1020 (off by 20), so
     * 17 is returned. Rates below 1 are rejected.
     */
    public static int frameIntervalFor(int fps) {
        if(fps < 1) {
            throw new IllegalArgumentException("illegal FPS");
        }

        int base = 1000 / fps;
        if((base * fps) == 1000) {
            return base;
        }

        int productBase = base * fps;
        int below = base - 1;
        int productBelow = below * fps;
        int above = base + 1;
        int productAbove = above * fps;
        int hi = Math.max(productBase, 1000);
        int lo = Math.min(productBase, 1000);
        int spreadBase = hi - lo;
        hi = Math.max(productBelow, 1000);
        lo = Math.min(productBelow, 1000);
        int spreadBelow = hi - lo;
        hi = Math.max(productAbove, 1000);
        lo = Math.min(productAbove, 1000);
        int spreadAbove = hi - lo;

        if(spreadBase < spreadBelow) {
            if(spreadBase < spreadAbove) {
                return base;
            }
            return above;
        }
        else if(spreadBelow < spreadAbove) {
            return below;
        }
        return above;
    }

    /**
     * Does nothing for a different owner; otherwise every task is cancelled before the owner is
     * cleared.
     */
    public final void detachOwner(TaskScheduler owner) {
        if(this.owner == owner) {
            this.cancelAll();
            this.owner = null;
        }
    }

    /**
     * New tasks go to the head, so the chain runs newest first, and each task is started
     * immediately.
     */
    public final void addTask(Tween task) {
        task.chained = this.tasks;
        this.tasks = task;
        task.start(this, this.owner, this.frameInterval);
    }

    /**
     * Cancels and unlinks only the first task matching both owner and index, then stops.
     */
    public final void removeTask(Widget2 owner, int index) {
        Tween previous = null;
        Tween next;
        for(Tween task = this.tasks; task != null; task = next) {
            next = task.chained;
            if(task.owner == owner && task.index == index) {
                task.cancel();

                if(previous != null) {
                    previous.chained = next;
                    task.chained = null;
                }
                else {
                    this.tasks = next;
                }
                return;
            }
            previous = task;
        }
    }

    /**
     * Unlike removeTask, this keeps scanning. previous advances only past kept tasks, so
     * consecutive matches unlink correctly.
     */
    public final void removeTasksOf(Widget2 owner) {
        Tween previous = null;
        Tween next;
        for(Tween task = this.tasks; task != null; task = next) {
            next = task.chained;
            if(task.owner == owner) {
                task.cancel();

                if(previous != null) {
                    previous.chained = next;
                    task.chained = null;
                }
                else {
                    this.tasks = next;
                }
            }
            else {
                previous = task;
            }
        }
    }

    /**
     * previous is never advanced here, so each pass moves the head forward; afterwards tasks is
     * null and every task has been cancelled.
     */
    private void cancelAll() {
        Tween previous = null;
        Tween next;
        for(Tween task = this.tasks; task != null; task = next) {
            next = task.chained;
            task.cancel();

            if(previous != null) {
                previous.chained = next;
                task.chained = null;
            }
            else {
                this.tasks = next;
            }
        }
    }

}
