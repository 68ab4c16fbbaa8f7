/*
 * Timer entry holding an absolute fire time, an optional repeat period, a callback, a link to the
 * next entry and an optional TaskScheduler owner.
 */
package unnamed;

public final class ScheduledEvent {
    public TaskScheduler owner;
    public long fireTime;
    public long period;
    public boolean active;
    public boolean repeating;
    public ScheduledEvent next;
    public ProgressListener callback;
    
    public ScheduledEvent(long delta, ProgressListener handler) {
        long now = System.currentTimeMillis();
        // Fire time is now plus the delay, clamped so it is never negative; this form leaves
        // period at 0.
        this.fireTime = Math.max(now + delta, 0L);
        this.callback = handler;
        this.active = true;
    }
    
    public ScheduledEvent(long delta, long interval, ProgressListener handler) {
        long now = System.currentTimeMillis();
        this.fireTime = Math.max(now + delta, 0L);
        this.period = interval;
        this.callback = handler;
        this.active = true;
    }
    
    public final void invalidate() {
        // Marks the entry inactive first, then removes it from its owner if one is set.
        active = false;
        TaskScheduler scheduler = owner;
        if (scheduler != null) {
            scheduler.removeTimer(this);
        }
    }
}
