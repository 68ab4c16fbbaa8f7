/*
 * Loads artwork for an ItemData from the media store on its own thread and delivers it through
 * deliverImage or deliverError. state, guarded by lock, is 0 when new or cancelled, 1 while a
 * worker runs, 2 after success and 3 after failure. The worker calls back onImageLoaded or
 * onLoadFailed. These act only while state is 1 and the calling thread is still worker, so results
 * of a cancelled or replaced worker are dropped.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ThreadImageLoader extends ImageTask {
        private ItemData source;
        private Thread worker;
        private short state;
        private Object lock;

        public ThreadImageLoader(ItemData source) {
                this.lock = new Object();
                this.source = source;
                state = 0;
        }

        /**
         * A second start while a worker runs does nothing. From state 0, 2 or 3, a new worker
         * replaces the old one.
         */
        public final void start() {
                synchronized (lock) {
                        if (state == 1) {
                                return;
                        }
                        state = 1;

                        worker = new Thread() {
                                private ThreadImageLoader loader = ThreadImageLoader.this;

                                public final void run() {
                                        try {
                                                Image img = null;
						MediaStore store;
                                                // A null source, a missing store or a null result
                                                // all become ErrorCodeException(4), so the caller
                                                // sees a failure rather than a null image.
                                                img = ((source != null) && ((store = (MediaStore) ObjectCache.get(2)) != null
)) ? store.loadArtwork(source) : null;
                                                if (img == null) {
                                                        throw new ErrorCodeException(4);
                                                }
                                                loader.onImageLoaded(img);
                                        } catch (Exception e) {
                                                loader.onLoadFailed(e);
                                        }
                                }
                        };
                        // The thread starts only after worker is assigned, and while lock is held.
                        // Its callbacks take the same lock, so they see this thread as worker.
                        worker.start();
                }
        }

        public final void cancel() {
                synchronized (lock) {
                        switch (state) {
                        case 0:
                        case 2:
                        case 3:
                                return;
			}
                        state = 0;
                        // When cancel runs on the worker thread itself, worker stays set. State 0
                        // still makes that thread's callback return early.
                        if ((worker != null) && (Thread.currentThread() != worker)) {
                                worker.interrupt();
                                worker = null;
                        }
                }
        }

        public final int getState() {
                synchronized (lock) {
                        return state;
                }
        }

        /**
         * Runs on the worker thread. A result from a cancelled or replaced worker is dropped.
         */
        public final void onImageLoaded(Image image) {
                synchronized (lock) {
                        if ((state != 1) || (worker != Thread.currentThread())) {
                                return;
                        }
                        state = 2;
                        worker = null;
                }
                deliverImage(image);
        }

        public final void onLoadFailed(Exception cause) {
                synchronized (lock) {
                        if ((state != 1) || (worker != Thread.currentThread())) {
                                return;
                        }
                        state = 3;
                        worker = null;
                }
                deliverError(cause);
        }

	/**
	 * Static accessor for the private source field.
	 */
	public static ItemData getSource(ThreadImageLoader i)
	{
		return i.source;
	}
}
