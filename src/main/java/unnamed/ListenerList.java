package unnamed;

import java.util.Vector;

/**
 * A list of event listeners.
 * 
 */
public final class ListenerList 
{

	private final Vector listeners;

	// Cached array of listeners. If not null, this will have the same
	// elements as listeners.
	private Object[] cachedArray;

	public ListenerList() 
	{
		this.listeners = new Vector(); 
		this.cachedArray = null;
	}

	/**
	 * Adds a listener to this list, unless it is null or already in the list.
	 */
	public final synchronized boolean add(Object listener) {

		if (listener != null && !this.listeners.contains(listener)) {

			this.listeners.addElement(listener);

			// Invalidate cache, so that the new listener is included
			// on the next fire().
			this.cachedArray = null;

			return true; 
		}

		return false;
	}

	/**
	 * @return true if there is not a single listener, false otherwise
	 */
	public final boolean isEmpty() {
		return this.listeners.isEmpty();
	}

	/**
	 * Removes a listener from the list. If it has already been removed, or it was
	 * not in the list to begin with, nothing changes.
	 */
	public final synchronized void remove(Object listener) {

		if (this.listeners.removeElement(listener)) {
			// Invalidate cache
			this.cachedArray = null; 
		}
	}

	/**
	 * Removes all of the listeners from this list.
	 */
	public final synchronized void clear() {

		this.listeners.removeAllElements();

		// Invalidate cache
		this.cachedArray = null; 
	}

	/**
	 * Returns the listeners in an array.
	 * 
	 * @return array of listeners
	 */
	public final synchronized Object[] toArray() {

		// Every caller gets the same cached array until the list changes, so callers must not
		// modify it.
		Object[] result = this.cachedArray;

		if (result == null) {

			result = new Object[this.listeners.size()];

			this.listeners.copyInto(result);

			// Store new cache
			this.cachedArray = result;
		}

		return result;
	}

	/**
	 * Convenience method that fires an event to all listeners in this list.
	 * 
	 * @param eventId an ID of the event
	 */
	public final void fire(int eventId, Flag flag, Object cls, Object obj, int type) {

		// Dispatch runs on a snapshot outside the lock. Listeners added or removed meanwhile take
		// effect from the next fire.
		Object[] listeners = toArray();

		dispatch(listeners, eventId, flag, cls, obj);
	}

	public static void dispatch(Object[] listeners, int eventId, Flag flag, Object cls, Object obj) {

		PlayerListener2 listener;

		for (int i = 0; i < listeners.length; ++i) {

			// Every listener must be a PlayerListener2. This cast is outside the try, so a
			// ClassCastException ends the loop for the remaining listeners.
			listener = (PlayerListener2) listeners[i];

			try {
				// Only Exception is caught. An Error still propagates and skips the later
				// listeners.
				listener.onEvent(eventId, flag, cls, obj);
			} catch (Exception e) {
				// A failing listener does not stop the others.
			}
		}
	}
}
