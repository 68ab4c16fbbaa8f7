/*
 * Drives the switch to a target PageStack: it receives page content from its PageParser
 * (registering itself as the parser's pageListener), forwards parsed elements to the target, and
 * animates the target into view. A caller first calls setTransition, optionally markEnded and
 * setPayload, then feeds content through loadBytes, loadStream, showItem or refresh.
 * startAnimation chooses a transition type and runs a ProgressAnimator whose frames land in frame.
 * When the animation ends (onScrollFinished) or is skipped, the target gets the URL and data and
 * is selected, and state becomes 1000, which isDone reports. Callbacks from the loader are posted
 * to the UI thread through callOnUi.
 */
package unnamed;

import java.io.InputStream;

/**
 * Animation context used when switching to the target page once its content
 * has been loaded. It owns the shared loader/display handles and the animator
 * for transition animations.
*/
public final class PageTransition implements ResultCallback, ScrollListener {

    private PageParser          loader;

    private ViewManager         display;

    public PageStack            target;

    public String               url;

    public Object               data;

    private boolean             forward;

    /**
     * 0 while loading, the transition type while animating, 1000 once finished.
     */
    public int                  state;

    /**
     * Current animation value, read by whoever paints the transition; rises from 0 to the content
     * height or falls from the width or height to 0.
     */
    public int                      frame;

    private ProgressAnimator        animator = null;

    private boolean                 ended;

    private boolean                 busy;
    private boolean                 reversed;


    public PageTransition(PageParser loader, ViewManager display)
    {
        this.loader = loader;
        this.loader.pageListener = this;
        this.display = display;
    }

    /**
     * Resets all per-transition flags and payload, so it must be called before each new transition
     * that reuses this object.
     */
    public final void setTransition (boolean forward, PageStack target)
    {
        this.forward = forward;
        this.target = target;
        this.ended = false;
        this.busy = false;
        this.reversed = false;
        this.url = null;
        this.data = null;
    }

    public final void markEnded () {
        ended = true;
    }

    public final void setPayload(String url, Object data)
    {
        this.url = url;
        this.data = data;
    }

    /**
     * Hands raw page bytes to the parser; url is recorded after parsing is started.
     */
    public final void loadBytes(String prefix, byte[] data)
    {
        DisplayManager.getInstance().dismissProgress();
        state = 0;
        loader.loadSource(prefix, data);
        url = prefix;
    }

    public final void showItem(Element prefix, String trail)
    {
        target.onResult(prefix, true);
        url = trail;
        // An empty element counts as a ready target when choosing the transition type.
        startAnimation(prefix.isEmpty());
    }

    public final void loadStream(InputStream in, String url)
    {
        DisplayManager.getInstance().dismissProgress();
        state = 0;
        loader.parseStream(in);
        this.url = url;
    }

    public final void refresh ()
    {
        startAnimation(target.isCurrentReady());
    }

    /**
     * Forward gives 2 when marked ended and 6 otherwise; backward gives 1 when the incoming page
     * is ready and 5 otherwise.
     */
    private int pickTransitionType (boolean incomingReady)
    {
        if (forward) {
            if (ended) return 2;
            return 6;
        }
        if (incomingReady) return 1;
        return 5;
    }

    /**
     * Runs on the UI thread. A real exception is reported and ends the transition at once (state
     * 1000) without animating; a null value animates toward whatever the target already holds.
     */
    public final void onError(final Exception value)
    {
        display.callOnUi(new Runnable(){
            public final void run ()
            {
                DisplayManager.getInstance().dismissProgress();
                target.onError(value);
                if (value != null) {
                    display.handleError(value);
                    state = 1000;
                } else {
                    boolean incoming = target.isCurrentReady();
                    startAnimation(incoming);
                }
            }
        });
    }

    public final void onResult (Element item, final boolean eventType)
    {
        display.callOnUi(new Runnable(){
            public final void run ()
            {
                item.setAdapter(display);
                target.onResult(item, eventType);
            }
        });
    }

    /**
     * Runs on the UI thread after the animation or directly from startAnimation. The target is
     * only updated and selected if it has a current page; state becomes 1000 and the display
     * redraws in either case.
     */
    public final void onScrollFinished ()
    {
        display.callOnUi(new Runnable(){
            public final void run ()
            {
                new StringBuffer()
                        .append(this)
                        .append("Transition.onScrollingDone")
                        .toString();
                
                if (target.currentPage() != null) {
                    target.title = url;
                    target.data  = data;
                    target.setCurrentVisible(true);
                    // pushContent runs only for backward, non-reversed transitions, before
                    // onSelect.
                    if (!forward && !reversed) {
                        display.pushContent();
                    }
                    display.onSelect(target, forward);
                }

                state = 1000;
                display.redrawContent(true);
                display.requestRepaint();
            }
        });
    }

    public final boolean isDone()
    {
        return state == 1000;
    }

    /**
     * Called per animation step; stores the progress and requests a repaint.
     */
    public final void onScrollTo (ProgressAnimator ani, int progress)
    {
        this.frame = progress;
        display.requestRepaint();
    }

    /**
     * Sizes the target to the display's content area, hides the current content and highlights the
     * target. It animates only when not busy, the target has a page, and either the target is not
     * ready or the transition is not ended; otherwise it completes immediately through
     * onScrollFinished.
     */
    private void startAnimation (boolean targetReady)
    {
        int w = display.getLayoutWidth();
        int h = display.getContentHeight();

        if (target.width != w || target.height != h) {
            target.setWidth(w);
            target.setHeight(h);
        }

        PageStack content = display.content;
        if (content != null) {
            content.setCurrentVisible(false);
        }
        target.setHighlighted(true);

        display.resumeContent = true;

        boolean requestTransition = false;
        requestTransition = !busy && (!targetReady || !ended);
        requestTransition = requestTransition && target.currentPage() != null;

        if (requestTransition) {
            int ris = 0, type = pickTransitionType(targetReady);

            // When an earlier animation was still running, frame keeps its current value so the
            // new animation continues from there instead of jumping to the start position.
            if (!consumeFlag()) {
                switch (type) {
                    // Types 1, 2 and 4 run frame from 0 up to the content height; 5 and 6 from the
                    // width down to 0; any other from the height down to 0. Example: a forward,
                    // not-ended transition on a 240-wide screen is type 6, going from 240 to 0
                    // over 600 ms.
                    case 1: case 2: case 4:
                        ris = h;
                        frame = 0;
                        break;
                    case 5: case 6:
                        frame = w;
                        ris = 0;
                        break;
                    default:
                        frame = h;
                        ris = 0;
                        break;
                }
            }

            state = type;

            if (animator == null) animator = new ProgressAnimator(this);
            animator.animate(frame, ris, 600L, false);

            new StringBuffer()
                    .append("transition animation started (type = ")
                    .append(type)
                    .append(" m_state = ")
                    .append(this.state)
                    .toString();
        } else {
            onScrollFinished();
        }
    }

    /**
     * Stops any running animation and returns whether it was active at that moment.
     */
    public final boolean consumeFlag()
    {
        boolean saved = false;
        if (animator != null) {
            saved = animator.active;
            animator.deactivate();
        }
        return saved;
    }

    public final void stopAnimation ()
    {
        if (animator != null) animator.cancel();
    }

    public static PageStack getTarget (PageTransition pt) {return pt.target;}

    public static ViewManager
    getDisplay (PageTransition pt) {return pt.display;}

    public static void
    restartAnimationFor  (PageTransition pt, boolean traForward){
        pt.startAnimation(traForward);
    }

    public static String getUrl (PageTransition pt) {return pt.url;}

    public static Object getData (PageTransition pt) {return pt.data;}

    public static boolean
    isForward(PageTransition pt) { return pt.forward; }

    public static boolean
    isReversed (PageTransition pt) { return pt.reversed; }
}
