/*
 * Drives a time-based animation. start registers a ScheduledEvent that reports back to onProgress,
 * which calls advance with the current time until advance returns true, then drops this tween from
 * its FrameTimer. state runs from 0 (not begun) to 1 (running) to 2 (finished or cancelled).
 * Subclasses supply onBegin, step and onFinish, where step returns true to stop.
 */
package unnamed;

/**
 * Base class for frame-driven tweens.
 */
public abstract class Tween implements ProgressListener {

    public FrameTimer target;
    public ScheduledEvent task;
    public Widget2 owner;
    public int delayKey;
    public int state;
    public short playMode;
    public short easingType;
    public boolean reversed;
    public long startTime;
    /**
     * Reciprocal of the duration, so elapsed time multiplied by this gives the progress fraction.
     */
    public double invDuration;
    public Tween chained;
    public int index;

    public Tween(final Widget2 owner, final int callbackType) {
        this.delayKey = -1;
        this.owner = owner;
        this.index = callbackType;
        this.state = 0;
        this.easingType = 0;
        this.playMode = 0;

        this.setDuration(1000L);
    }

    public final void setEasing(final int type) {
        this.easingType = (short)type;
    }
    
    public final void setDuration(final long delay) {
        this.invDuration = 1.0 / delay;
    }

    public Object getStartValue() {
        return null;
    }

    public Object getEndValue() {
        return null;
    }

    public final void start(final FrameTimer target, final TaskScheduler scheduler, long startTime) {
        // With a delay key set, the start time is raised to at least that key's frame interval.
        if (this.delayKey != -1) {
        	final long delay = FrameTimer.frameIntervalFor(this.delayKey);
            startTime = Math.max(delay, startTime);
        }

        this.target = target;
        this.task = new ScheduledEvent(0L, startTime, this);
        
        scheduler.addTimer(this.task);
    }

    public final void cancel() {
        if (this.task != null) {
            this.task.invalidate();
            this.task = null;
        }

        // The owner is notified only if the tween was running.
        if (this.state == 1) {
            this.owner.onEventFlag(this, false);
        }
        
        this.state = 2;
        this.target = null;
    }

    public final void onProgress(final ScheduledEvent aTask, final long time) {
        // When advance returns true the tween ends: the event is invalidated and the owner and
        // index pair is removed from the timer.
        if (advance(time)) {
        	this.task.invalidate();
        	this.task = null;

        	target.removeTask(this.owner, this.index);
        	target = null;
        }
    }

    public final boolean advance(final long currentTime) {
        boolean result = false;

        if (this.state == 2) {
            return false;
        }
        
        if (this.state == 0) {
            // first call only records the start time
            this.state = 1;
            this.startTime = currentTime;
            return onBegin();
        }

        // Elapsed time becomes a fraction that is never negative but is not capped at 1; with the
        // default duration of 1000, 250 elapsed gives 0.25.
        final double rawPosition = Math.max((currentTime - this.startTime) * this.invDuration, 0.0);

        switch (this.playMode) {
            case 0:
                if (rawPosition < 1.0) {
                    result = step(rawPosition);
                } else {
                	this.state = 2;
                    onFinish();
                    result = true;
                }
                break;

            // Mode 1 loops: once the position reaches 1 without step asking to stop, the clock
            // restarts from the current time.
            case 1:
                if (step(rawPosition)) {
                    result = true;
                } else if (rawPosition >= 1.0) {
                	this.startTime = currentTime;
                	this.reversed = false;
                }
                break;

            // Mode 2 ping-pongs: the position is mirrored while reversed, and each time it reaches
            // either end the clock restarts and the direction flips.
            case 2:
                double pos = rawPosition;
                if (this.reversed) {
                    pos = 1.0 - pos;
                }

                if (step(pos)) {
                    result = true;
                } else if (pos >= 1.0 || pos <= 0.0) {
                	this.startTime = currentTime;
                	this.reversed = !this.reversed;
                }
                break;

            // Any other mode ends on its first timed call.
            default:
                result = true;
                break;
        }

        return result;
    }
    
    public boolean onBegin() {
        return true;
    }

    public void onFinish() { }

    /**
     * The default step ends the tween on its first timed call.
     */
    public boolean step(final double progress) {
        return true;
    }

    /**
     * Type 1 eases out as 1 - (1 - t)², type 2 eases in as t², and type 3 is 3t² - 2t³. At t = 0.5
     * these give 0.75, 0.25 and 0.5, and any other type leaves t unchanged.
     */
    public final double applyEasing(final double amount) {
        double result;

        switch (this.easingType) {
        	case 1:
        		result = -((1.0 - amount) * (1.0 - amount)) + 1.0;
        		break;
        	case 2:
        		result = amount * amount;
        		break;
        	case 3:
        		result = (-2.0 * amount + 3.0) * amount * amount;
        		break;
        	default:
        		result = amount;
        		break;
        }

        return result;
    }
}
