/*
 * Hands a URL to the platform on its own thread. If the platform accepted it, or failures are to
 * be ignored, it queues the MIDlet's confirm-then-exit on the UI thread. An exception from
 * platformRequest counts as not opened.
 */
package unnamed;

public final class OpenUrlThread extends Thread {
    private final String url;
    private final boolean ignoreFailure;
    private final BaseMidlet owner;

    public OpenUrlThread(BaseMidlet owner, String name, String url, boolean ignoreFailure) {
        super(name);
        this.owner = owner;
        this.url = url;
        this.ignoreFailure = ignoreFailure;
        return;
    }

    public final void run() {
        boolean opened = false;
        try {
            // MIDP's platformRequest returns true when the MIDlet must exit before the request can
            // be handled.
            opened = owner.platformRequest(this.url);
        } catch (Exception ignored) {
        }
        if (opened || this.ignoreFailure) {
            owner.runOnUiThread(new Runnable() {
                private final OpenUrlThread thread;

                {
                    thread = OpenUrlThread.this;
                }

                public final void run() {
                    getOwner(thread).exitIfConfirmed();
                    return;
                }
            });
        }
        return;
    }

    public static BaseMidlet getOwner(OpenUrlThread thread) {
        return thread.owner;
    }
}
