/*
 * startCopy runs the subclass's prepare under the object lock. If prepare succeeds, it starts a
 * worker thread whose run calls copy; if it fails, the error is reported and the source is closed.
 * markStalled sets started and sends event 1001 to the registered listeners, and notifyListener
 * can fire the same event at once for a listener that comes later. Errors go to a PipeBuffer
 * created on first need unless closed is set. close runs once, closes the source and the error
 * handler, joins the worker from other threads and clears the listeners.
 */
package unnamed;

import java.io.IOException;

// Copies a ProgressiveStream into a MemoryPool on a worker thread
public abstract class MemoryCopier implements Runnable {

	public final ProgressiveStream source;
	public final MemoryPool sink;
	private final ListenerList listeners;

	public boolean closed;
	public Thread worker;
	public PipeBuffer errorHandler;
	private boolean started;
	public final Object owner;

	public MemoryCopier(Object owner,  ProgressiveStream source, MemoryPool sink) {
		this.closed = false;
		this.errorHandler = null;
		this.listeners = new ListenerList();
		this.started = false;
		// Rejects any source whose state is not 0.
		if (source.state != 0) throw new IllegalArgumentException();
		this.owner = owner;
		this.source = source;
		this.sink = sink;
	}

	public final void startSource() {
		source.setListener(this);
	}

	public final String getUrl() {
		return source.getURL();
	}

	public final String getContentType() {
		return source.getContentType();
	}

	public final void notifyListener( PlayerListener2 listener) {
		boolean alreadyStarted;
		synchronized (this) {
			// When closed is set, add is not called, yet the event still fires if started is set.
			alreadyStarted = closed || listeners.add(listener);
			alreadyStarted = alreadyStarted && started;
		}
		if (alreadyStarted) {
			listener.onEvent(1001, Flag.ON, null, this);
		}
	}

	public final Object attach(PlayerListener2 listener) {
		source.addProgressListener(listener);
		return source;
	}

	public final void close() {
		synchronized (this) {
			if (closed) {
				return;
			} else {
				closed = true;
				notifyAll();
			}
		}

		source.close();
		if (errorHandler != null) {
			errorHandler.close();
		}

		if (worker != null) {
			// Joining from the worker itself would never return, so in that case only the
			// reference is dropped.
			if (Thread.currentThread() != worker) {
				boolean interrupted = false;
				while (worker.isAlive()) {
					try {
						worker.join();
					} catch (InterruptedException ignored) {
						// Interrupts during the join are remembered and the flag is restored
						// afterward, so the wait still completes.
						interrupted = true;
					}
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}

			worker = null;
		}

		listeners.clear();
	}

	public final void run() {
		try {
			this.copy();
		} catch (Exception e) {
			// Exceptions raised after close are dropped rather than reported.
			if (!closed) {
				reportError(e);
			}
		}

	}

	public abstract void copy() throws IOException, InterruptedException;

	public final void markStalled() {
		Object[] handlers;
		synchronized (this) {
			if (closed) {
				return;
			} else {
				started = true;
				handlers = listeners.toArray();
			}
		}

		ListenerList.dispatch(handlers, 1001, Flag.ON, null, this);
	}

	public final void startCopy() {
		IOException error = null;
		synchronized (this) {
			if (closed) {
				return;
			}
			try {
				prepare();
			} catch (IOException e) {
				error = e;
			}
			if (error == null) {
				worker = new Thread(this, "PlayerMemoryCopierThread");
				worker.start();
				return;
			}
		}

		reportError(error);
		source.close();

	}

	abstract public void prepare() throws IOException;

	public final void reportError(Exception error) {
		synchronized (this) {
			if (closed) {
				return;
			}
			PipeBuffer handler;
			if ((handler = errorHandler) == null) {
				handler = createErrorHandler();
				errorHandler = handler;
			}
			try {
				handler.fail(error);
			} catch (IllegalStateException ignored) {
			}
			// Wakes threads waiting on this copier, as close also does.
			notifyAll();
		}

	}

	public abstract PipeBuffer createErrorHandler();

}
