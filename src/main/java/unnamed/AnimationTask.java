/*
 * Animates an integer from one value to another on a timer thread along an ease-out curve, handing
 * each intermediate value to a ScrollTarget. start sets the endpoints; only the first call
 * schedules this task every 10 ms, and later calls reset the clock and wake the timer thread
 * parked in pauseAndWait. Each run computes the next value and passes it on. At the end it either
 * swaps the endpoints to play back when reverse is set, or reports the end and blocks. stop
 * cancels the timer and releases any wait.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class AnimationTask extends TimerTask {
	private static int instanceCount = 0;
	private Boolean lock;
	private int startValue;
	public int currentValue;
	public int endValue;
	private long durationMs;
	private long startTime;
	private int delta;
	private ScrollTarget callback;
	private boolean reverse;
	public boolean running;
	public boolean ascending;
	private Timer timer;

	public AnimationTask(ScrollTarget callback) {
		this.lock = new Boolean(true);
		this.running = true;
		instanceCount++;
		this.timer = new Timer();
		this.callback = callback;
		this.startTime = 0L;
	}

	public final void start(int from, int to, long duration, boolean reverse) {
		scheduleAnimation(from, to, duration, reverse, 10);
	}

	private void scheduleAnimation(int from, int to, long duration, boolean reverse, int period) {
		startValue = from;
		currentValue = from;
		endValue = to;
		durationMs = duration;
		this.reverse = reverse;
		delta = endValue - startValue;
		ascending = delta > 0;
		running = true;
		// Equal endpoints finish at once: no tick happens and onScrollEnd fires on the calling
		// thread.
		if (startValue == endValue) {
			deactivate();
			callback.onScrollEnd();
		} else {
			synchronized (lock) {
				// A TimerTask can be scheduled only once, so a zero start time marks the first
				// call; later calls reuse the thread waiting in pauseAndWait.
				if (startTime == 0L) {
					startTime = System.currentTimeMillis();
					timer.schedule(this, period, period);
				} else {
					startTime = System.currentTimeMillis();
					lock.notifyAll();
				}
			}

		}
	}

	private void tick() {
		if (running) {
			callback.scheduleScroll(this, currentValue);
		} else {
			pauseAndWait();
		}

	}

	private void pauseAndWait() {
		if (running) {
			deactivate();
			callback.onScrollEnd();
		}

		synchronized (lock) {
			try {
				while (!running && timer != null) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				;
			}

		}
	}

	public final void deactivate() {
		running = false;
	}

	public final void stop() {
		deactivate();
		synchronized (lock) {
			if (timer != null) {
				timer.cancel();
				timer = null;
				lock.notifyAll();
			}

		}
	}

	public final void run() {
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - startTime;
		if (elapsed > durationMs) {
			currentValue = endValue;
		} else {
			double x = (double) elapsed / (double) durationMs;
			// The curve is ease-out: y is 0 at x=0, about 0.67 at x=0.5 and 1 at x=1, so halfway
			// through a move from 0 to 300 gives 200.
			double y = 1.0D - (1.0D / (0.4000000059604645D + 0.4000000059604645D * x) - 1.2499999813735487D) / 1.2499999813735487D;
			int newEnd = startValue + (int) (y * (double) delta);
			if (startValue < endValue) {
				// Forces at least one unit of progress per tick, so the slow tail of the curve
				// still advances.
				if (newEnd <= currentValue) {
					newEnd = currentValue + 1;
				}
			} else if (startValue > endValue) {
				if (newEnd >= currentValue) {
					newEnd = currentValue - 1;
				}
			} else {
				newEnd = endValue;
			}

			currentValue = newEnd;
		}

		if (timer == null) {
			;
		} else {
			tick();
			if (currentValue >= endValue && ascending || currentValue <= endValue && !ascending) {
				if (reverse) {
					int tmp = endValue;
					endValue = startValue;
					startValue = tmp;
					delta = endValue - startValue;
					ascending = delta > 0;
					startTime = System.currentTimeMillis();
				} else {
					pauseAndWait();
				}
			}

		}
	}
}
