package unnamed;

/**
 * The licence service of the older browser: start runs a LicenseChecker worker, stop ends it, and
 * update hands a licence update URL to the running worker, which downloads and applies it.
 */
public final class LicenseManager implements Holder {
	private LicenseChecker checker = null;

	/**
	 * A worker that is already running is kept; its held events are passed on.
	 */
	public final synchronized void start() {
		if (checker == null) {
			checker = new LicenseChecker();
		}
		checker.flushPendingEvents();
	}

	public final synchronized void stop() {
		if (checker != null) {
			checker.dispose(false);
			checker = null;
		}
	}

	public final void dispose(boolean mainThread) {
		stop();
	}

	/**
	 * Without a running worker the update is dropped.
	 */
	public final synchronized void update(String url) {
		if (checker != null) {
			checker.postMessage(url);
		}
	}
}
