package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/** Animates a value from a start to a target position on a timer. */
public final class ProgressAnimator extends TimerTask {

	/** 
	 * Timer driving the animation.
	 */
	private Timer timer;
	/** 
	 * Listens for Progress. 
	 */
	private ScrollListener listener;

	// Animation Configuration
	/** Start position of the animation. */
	private int  start;
	/** End position of the animation. */
	public int target;
	/** Interpolation delta between start and end. */
	private int delta;
	/** Tells the total animation time in milliseconds */
	private long duration;
	private long startTime;
	private boolean reverse;

	/** Current position */
	public int current;

	/** true if the animation moves towards higher values. */
	public boolean forward;
	private static int instanceCount = 0;

	/**Lock for wait(),  notifyAll()*/
	private Boolean lock = new Boolean(true);
	public volatile boolean active = true;
	/**
	 * Creates a new ProgressAnimator.
	 * @param listener the listener which should be notified about progress
	 */
	public ProgressAnimator(ScrollListener listener) {
		instanceCount++;

		this.timer = new Timer();
		this.listener = listener;
		this.startTime = 0;
	}

	/**
	 *Starts the animation
	 *@param from  The starting position, e.g 1000
	 *@param to    The end target, e.g. 0
	 *@param time  The time of the animation;
	 */
	public final void animate(int from, int to, long time, boolean returnAnimation) {
		final int timerInterval = 10;		
		startAnimation(from, to, time, returnAnimation, timerInterval);
		
	}

	/**
	 * Resets all parameters and starts or resumes the timer.
	 * @param from
	 * @param to
	 * @param time
	 * @param returnAnimation
	 * @param timerInterval
	 */
	private void startAnimation(int from, int to, long time, boolean returnAnimation, int timerInterval) {

		synchronized (lock) {
		this.start  = from;
		this.current = start;
		this.target = to;
		this.duration = time;
		this.reverse = returnAnimation;
		this.delta = this.target - this.start;

		this.forward = (delta > 0);

		this.active = true;
		}
		if (from == to){
			// early drop: current position equals target target position
			deactivate();
			// notify listener:
			listener.onScrollFinished();
			return; 
		}

		synchronized (lock) {
			/*	startTime == 0 means never run since initialization. */
			if (this.startTime == 0){
				// first run:
				// time of start of animation as a reference for every tick:
				this.startTime = System.currentTimeMillis();
				this.timer.schedule(this, timerInterval, timerInterval);
			} else {	
				// reset start time to current time
				this.startTime = System.currentTimeMillis();
				// notify after waiting:
				lock.notifyAll();
			}			
		}
	}

	/**
	 * Notifies the listener about the current position, or pauses if inactive.
	 */
	private void tick() {
		if (active){
			listener.onScrollTo(this, current);
		} else {
			pause();
		}
	}

	private void pause() {
		// wait until restarted or stopped:
		synchronized (lock) {
			try {
				while (!active && this.timer != null) lock.wait();
			} catch (InterruptedException e) {
			}
		}

	}


	public final void deactivate() {
		this.active = false;
	}

	/**
	 * Cancels the Timer of the Animation. It cannot be scheduled anymore from then on.
	 * 
	 * A paused animation is woken up as well.
	 */
	public final void stop() {
		deactivate();
		synchronized (lock) {
			if (this.timer != null){
				timer.cancel();
				this.timer = null;				
				this.lock.notifyAll();				
			} 
		}
	}

	/**
	 * Computes the position for the current tick, notifies the listener and
	 * reverses or pauses the animation once the target is reached.
	 */
	public final void run() {
		synchronized (lock) {
		long deltaT = System.currentTimeMillis()-this.startTime;
		if (deltaT > duration){
			current = target;
		} else {

			/* ease-out curve: 1 - (1 / (k*t + k) - 1/(2k)) / (1/(2k)) with k = 0.4f */
			double t = (double)deltaT/(double)this.duration;
			double k = 0.4000000059604645;
			double norm = 1.2499999813735487;
			int position = start + (int) ((1 - (  1 / (k*t +k) - norm )/norm )* delta);

			// ensure movement in the right direction, at least one step per tick:
			if (start < target){
				if (position <= current) {
					// we add 1 to not get to stucked with the animation
					position = current + 1;
				} 
				} else if ( start > target){
					if (position >= current){
						position = current - 1;
					}
				}  else {
					position = target;					
				}
			// save current position 
			current = position;
		}
		}

		if (this.timer == null) return;

		// now, fulfill scrolling
		tick();

		boolean finished = false;
		synchronized (lock) {
		if ((current >= target && forward) || 
			(current <= target && !forward))
		{
			if (this.reverse){
				int mem = target;
				target = start;
				start = mem;
				delta = target - start;
				forward = (delta > 0);
				this.startTime = System.currentTimeMillis();
				this.reverse = false;
			} else if (active) {
				deactivate();
				finished = true;
			}
		}
		}
		if (finished) {
			// notify listener:
			listener.onScrollFinished();
			pause();
		}
	}
}
