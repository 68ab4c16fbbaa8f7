package unnamed;

import java.util.TimerTask;

/**
 * Eases an int from origin to target, calling view.select at each step. Ticks come from a shared
 * timer, or from callbacks when scroller.callserially is set.
 */
public final class Scroller implements Runnable {
	private static int instanceCount = 0;
	private long startTime;
	private Selectable view;
	private long duration;

	private TimerTask timerTask;   // live scroll if non-null
	private boolean stopped;       // set once disposed

	public boolean forward;    // direction of scrolling
	private boolean reverse;   // when done, scroll back from target to origin
	public boolean running;
	private int delta, origin;
	public int target, current;
	private final ViewListener callback;

	// --------------------------------------------------------------------
	public Scroller(Selectable view, ViewListener callback) {
		running = true;
		++instanceCount;
		stopped = false;
		this.view = view;
		startTime = 0;
		this.callback = callback;
	}

	public void scrollTo(int source, int destination, long duration, boolean reverse) {
		startScroll(source, destination, duration, reverse, 10);
	}

	private void startScroll(int source, int destination, long duration, boolean reverse, int delay) {
		if (stopped)
			throw new IllegalStateException();

		origin = source;
		current = source;
		this.target = destination;
		this.duration = duration;
		this.reverse = reverse;

		delta = target - origin;
		forward = (delta >= 0);
		running = true;

		// NOP scroll handling
		if (origin == target) {
			stop();
			view.refresh();
			return;
		}

		synchronized (this) {
			startTime = System.currentTimeMillis();
			boolean callserially = Settings.getInstance().getBoolean("scroller.callserially", false);
			// In this mode the callback is expected to call run(), which requests another callback
			// until tick() reports the end.
			if (true == callserially)
				notifyCallback();
			else if (timerTask == null) {
				final int p = delay;
				TimerTask task = new TimerTask() {
					private Scroller scroller = Scroller.this;
					public void run() {
						if (scroller.tick())
							scroller = null;
					}
				};
				BrowserCanvas.getTimer().schedule(task, p, p);
				timerTask = task;
			}
		}
	}

	public void run() {
		if (!tick())
			notifyCallback();
	}

	private void notifyCallback() {
		callback.runOnUiThread(this);
	}

	private void updateView() {
		if (!running)
			return;
		view.select(current);
	}

	public void resetTarget() {
		target = current;
		delta = target - origin;
		forward = (delta > 0);
	}

	public void stop() {
		synchronized (this) {
			running = false;
			cancelTimer();
		}
	}

	/**
	 * Cancels the pending timer task, if any.
	 */
	private void cancelTimer() {
		if (timerTask == null)
			return;
		timerTask.cancel();
		timerTask = null;
	}

	/**
	 * Stops the scroller for good; later scrolls throw IllegalStateException.
	 */
	public void dispose() {
		// stop() alone still allows new scrolls; after dispose, scrolls throw.
		stop();
		synchronized (this) {
			cancelTimer();
			stopped = true;
			notifyAll();
 		}
	}

	/**
	 * Advances the scroll position; returns true once scrolling is over.
	 */
	public boolean tick() {
		long now; long dt2;
		if ((dt2 = (now = System.currentTimeMillis())-startTime) > duration)
			current = target; // this ensures the last update always reaches the target
		else {
			// eased progress from 0 to 1
			double f = (double)dt2 / duration;
			// Runs from 0 at f = 0 to 1 at f = 1 and moves fastest at the start. f = 0.5 gives
			// about 0.67.
			double eased = 1.0 - (1.0 / (f * 0.4000000059604645 + 0.4000000059604645)
					- 1.2499999813735487) / 1.2499999813735487;
			int next = origin + (int) (eased * delta);
			// always move at least one step towards the target
			if (origin < target) {
				// Short or slow-starting scrolls still advance one unit per tick.
				if (next <= current) next = current + 1;
			}
			else if (origin > target) {
				if (next >= current) next = current - 1;
			} else next = target;
			current = next;
		}

		// After dispose the view is no longer touched.
		if (stopped)
			return true;

		updateView();
		if (!running || current >= target && forward || current <= target && !forward) {
			// reverse stays set after the swap, so the scroll keeps swinging back and forth until
			// stop() or dispose().
			if (!running || !reverse) {
				stop();
				view.refresh();
				return true;
			}
			// roll back in reverse
			int tmp = target;

			target = origin;
			origin = tmp;
			delta = target - origin;
			forward = (delta > 0);
			startTime = System.currentTimeMillis();
		}
		return false;
	}
}
