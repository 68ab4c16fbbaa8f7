/*
 * Runs one loop that, on each turn, refreshes listeners holding bit 1, fires due timers, refreshes
 * bit-2 listeners, sleeps until the next timer or a wake, then refreshes bit-4 listeners.
 * Listeners sit in two parallel arrays, a listener and its mask, and per-bit counters let the loop
 * skip a phase no one asked for. Timers form a singly linked list sorted by fire time. stop sets a
 * flag that is checked between phases and wakes the sleep.
 */
package unnamed;

public final class TaskScheduler {
	private Object lock = new Object();
	private ScheduledEvent timers;

	/**
	 * Set by wake so that a wake arriving before sleep takes the lock is not lost; sleep consumes
	 * it.
	 */
	private volatile boolean notified;
	private volatile boolean stopped;

	/**
	 * Count of mask registrations per bit, used only to decide whether a phase dispatches.
	 */
	private short countBit1;
	private short countBit2;
	private short countBit4;

	private Refreshable listeners[] = new Refreshable[2];
	private byte masks[] = new byte[2];

	private short listenerCount;

	/**
	 * True only while run is inside its loop; stop is ignored before run starts.
	 */
	public volatile boolean running;

	public final void run() {
		running = true;

		while (!this.stopped) {
			long firstTick;
			long timeout;

			if (this.countBit1 > 0) {
				dispatch(1);
				if (this.stopped) break;
			}

			firstTick = processTimers();

			if (this.stopped) break;

			if (this.countBit2 > 0) {
				dispatch(2);
				if (this.stopped) break;
			}

			// With no timers firstTick is Long.MAX_VALUE, so the wait is effectively unbounded and
			// only wake ends it; a due or overdue time skips sleeping.
			timeout = firstTick - System.currentTimeMillis();
			if (timeout > 0) sleep(timeout);

			if (this.stopped) break;

			if (this.countBit4 > 0) {
				dispatch(4);
			}

		}

		running = false;
	}

	/**
	 * A pending wake returns at once, and the flag is cleared either way, so each wake ends at
	 * most one sleep.
	 */
	private void sleep(long millis) {
		synchronized (lock) {
			if (notified) {
				notified = false;
				return;
			}
			try {
				lock.wait(millis);
			} catch (InterruptedException e) {
			} finally {
				notified = false;
			}
		}
	}

	public final void stop() {
		if (!running) return;

		stopped = true;
		wake();
	}

	public final void wake() {
		synchronized (lock) {
			notified = true;
			lock.notify();
		}
	}

	/**
	 * A known listener gets the new bits ORed into its mask; a new one is appended, and both
	 * arrays double when full (2, then 4, then 8). The counter of each bit in mask rises.
	 */
	public final void addListener(Refreshable listener, int mask) {
		int index = -1;

		// check if we are already bound to that listener
		for (int i = 0; i < listenerCount; ++i) {
			if (listeners[i] == listener) {
				masks[i] |= mask;
				index = i;
				break;
			}
		}

		if (index == -1) {
			// register a new listener
			index = listenerCount;

			// if the limit is hit, the arrays need to grow
			if (index == listeners.length) {
				int newCapacity = listeners.length * 2;
				Refreshable newArray[] = new Refreshable[newCapacity];
				System.arraycopy(listeners, 0, newArray, 0, listenerCount);
				listeners = newArray;
				byte newMasks[] = new byte[newCapacity];
				System.arraycopy(masks, 0, newMasks, 0, listenerCount);
				masks = newMasks;
			}

			listeners[index] = listener;
			masks[index] = (byte) mask;
			listenerCount += 1;
		}

		// adjust mask bit counts
		if ((mask & 1) != 0) countBit1 += 1;
		if ((mask & 2) != 0) countBit2 += 1;
		if ((mask & 4) != 0) countBit4 += 1;
	}

	/**
	 * Clears the given bits; once none remain, later entries shift down one place, keeping order
	 * and keeping both arrays aligned. An unknown listener is ignored.
	 */
	public final void removeListener(Refreshable listener, int mask) {
		int index = -1;

		// find index of listener to delete
		for (int i = 0; i < listenerCount; ++i) {
			if (listeners[i] == listener) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			// not bound
			return;
		}

		masks[index] &= ~mask;

		// remove the listener if all masks cleared
		if (masks[index] == 0) {
			// shift the following entries down by one
			System.arraycopy(listeners, index + 1, listeners, index, listenerCount - (index + 1));
			listeners[listenerCount - 1] = null;
			// masks are kept parallel to the listeners
			System.arraycopy(masks, index + 1, masks, index, listenerCount - (index + 1));
			masks[listenerCount - 1] = 0;

			listenerCount -= 1;
		}

		// adjust mask bit counts
		if ((mask & 1) != 0) countBit1 -= 1;
		if ((mask & 2) != 0) countBit2 -= 1;
		if ((mask & 4) != 0) countBit4 -= 1;
	}

	private void dispatch(int mask/* a bit number with only one bit set in it */) {
		// Refreshes, in registration order, only the listeners whose mask holds this phase bit.
		for (int i = 0; i < listenerCount; ++i) {
			try { // a failing listener must not stop the others

				if ((masks[i] & mask) != 0) {
					listeners[i].refresh();
				}

			} catch (Throwable ignored) {
			}
		}
	}

	public final void addTimer(ScheduledEvent progressListener) {
		// Inactive events are not added. The new event goes before the first event that is not
		// earlier, so equal times put the newest first: a list of 10 and 20 plus a new 20 becomes
		// 10, new 20, old 20.
		if (!progressListener.active) return;
		if (timers == null) {
			timers = progressListener;
			timers.owner = this;
			return;
		}

		final long progressListenerFireTime = progressListener.fireTime;
		ScheduledEvent current = timers;
		ScheduledEvent insertAfter = null;

		long fireTime;
		while (current != null) {
			fireTime = current.fireTime;
			if (fireTime < progressListenerFireTime) {
				insertAfter = current;
				current = current.next;
			} else {
				break;
			}
		}

		if (insertAfter != null) {
			progressListener.next = current;
			insertAfter.next = progressListener;
		} else {
			progressListener.next = timers;
			// set as head
			timers = progressListener;
		}

		progressListener.owner = this;
	}

	/**
	 * Unlinks the event and clears its next and owner; an event not in the list is left untouched.
	 */
	public final void removeTimer(ScheduledEvent timer) {
		if (timers == timer) {
			timers = timers.next;
			timer.next = null;
			timer.owner = null;
			return;
		}

		boolean found = false;
		ScheduledEvent current = timers;
		ScheduledEvent prev = null;

		while (current != null) {
			if (current == timer) {
				found = true;
				break;
			}
			prev = current;
			current = current.next;
		}

		if (!found) return;

		if (prev != null) {
			prev.next = timer.next;
		} else {
			timers = timer.next;
		}

		timer.next = null;
		timer.owner = null;
	}

	/**
	 * Fires every event due by the time read on entry, head first, and returns the next fire time,
	 * or Long.MAX_VALUE when the list is empty.
	 */
	private long processTimers() {
		if (timers == null) {
			return Long.MAX_VALUE;
		}

		long now = System.currentTimeMillis();
		long nextDefun = timers.fireTime;

		while (nextDefun <= now) {
			final ScheduledEvent progressListener = timers;
			final ProgressListener callback = progressListener.callback;

			// store data before the timer is unlinked
			final boolean willContinue = (progressListener.period > 0);
			final boolean shouldExecute = progressListener.active;

			// The event is unlinked before its callback runs; a throwing callback is swallowed and
			// later timers still fire.
			removeTimer(progressListener);

			try {
				if (shouldExecute) {
					callback.onProgress(progressListener, now);
				}
			} catch (Throwable ignored) {
			}

			if (willContinue && shouldExecute) {
				final long period = progressListener.period;
				final long scheduledTime = nextDefun;

				// Repeating events keep their schedule: due at 100, period 50, run at 120 gives
				// 120 + (50 - 20) = 150, while other events give 120 + 50 = 170. A run later than
				// a whole period gets a delay of 0, then now + 1.
				if (progressListener.repeating) {
					long delay = period - (now - scheduledTime);
					nextDefun = now + Math.max(delay, 0);
				} else {
					nextDefun = now + period;
				}

				if (nextDefun <= now) {
					// ensure future event
					nextDefun = now + 1;
				}

				progressListener.fireTime = nextDefun;
				addTimer(progressListener);
			}

			// Since now is fixed for this call, a rescheduled event (at least now + 1) cannot fire
			// again in the same call.
			if (timers != null) {
				nextDefun = timers.fireTime;
			} else {
				nextDefun = Long.MAX_VALUE;
			}
		}

		return nextDefun;
	}
}
