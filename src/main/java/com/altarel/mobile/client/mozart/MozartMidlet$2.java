/*
 * Runs a platform request for a URL on a background thread. When the request reports that the
 * midlet must exit, or the caller passed exitAfter, it hands an exit call to the main screen
 * through callOnUi, so the exit runs on the UI side rather than on this thread.
 */
package com.altarel.mobile.client.mozart;

public final class MozartMidlet$2 extends Thread {
        private final String url;
        private final boolean exitAfter;
        private final MozartMidlet owner;

    public MozartMidlet$2(MozartMidlet owner, String url, boolean exitAfter) {
        this.owner = owner;
        this.url = url;
        this.exitAfter = exitAfter;
    }

    public final void run() {
        boolean needExit = false;
        try {
            new StringBuffer().append("Calling platform request: ").append(this.url).toString();
            needExit = owner.platformRequest(url);
            new StringBuffer().append("Done calling, needExit = ").append(needExit).toString();
        }
        catch(Exception ex) {
            // ignore platformRequest error!
        }
        // A request that throws leaves needExit false, so in that case only exitAfter can trigger
        // the exit.
        if(needExit || exitAfter) {
            MozartMidlet.getMainScreen(owner).callOnUi( new Runnable() {
                private final MozartMidlet$2 outer;

                {
                    outer = MozartMidlet$2.this;
                }

                public final void run() {
                    // if we need to exit
                    MozartMidlet.getMainScreen(getOwner(outer)).exit();
                }
            });
        }
    }
    
    /**
     * Static accessor that lets the anonymous Runnable reach the midlet through its captured outer
     * reference.
     */
    public static MozartMidlet getOwner(MozartMidlet$2 outerClass) {
        return outerClass.owner;
    }
}
