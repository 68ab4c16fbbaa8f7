/*
 * Base application lifecycle for the MIDlet. startApp launches a background init thread that loads
 * configuration, wires the canvas, input queue and window manager, starts a dedicated UI thread,
 * and shows an optional splash before the subclass launch hooks run. Other threads hand work to
 * the UI thread as kind 12 events on the input queue, which the UI thread links to the scheduler
 * it runs. Commands travel from the focused window's active screen up its parent chain, then
 * through the pointer window, and last to the MIDlet itself. A state value guarded by stateLock (0
 * before the first start, 1 resumed, 2 paused, 3 terminating) keeps pause, resume and shutdown
 * from repeating.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet implements CommandHandler, PlayerListener2 {
    /**
     * Last constructed instance, set by the constructor and read through getInstance by code that
     * holds no reference to the MIDlet.
     */
    private static BaseMidlet instance;

    public WidgetFactory screenFactory;
    public UpgradeHandler mainScreenSource;
    public ItemFilter commandHandler;
    public Surface canvasView;

    private Thread uiThread;
    private TaskScheduler eventQueue;
    /**
     * Checked by UiThread.refresh, which calls hideSplash while it is set; hideSplash clears it.
     */
    public boolean hasPendingUpdate;
    public PointerController resourceLoader;
    public InputEventQueue eventDispatcher;
    public WindowManager displayManager;
    private ScreenWidget splashScreen;
    private Display display;
    private Displayable currentScreen;
    /**
     * 0 until the first startApp, 1 after resumeState, 2 after pauseState, 3 once shutdown begins.
     * 3 is final because setState never leaves it.
     */
    private int state;
    private Object stateLock;
    /**
     * Nesting depth of beginBusy/endBusy; while it is positive, dispatchEvent drops event kinds 0,
     * 1, 3, 4, 6 and 7.
     */
    private int busyCount;
    /**
     * Most recent event given to dispatchEvent, excluding kind 12 tasks.
     */
    private UiCommand lastEvent;
    /**
     * BaseScreen listeners, notified in insertion order by fireEvent and in reverse order by
     * onResourcesChanged.
     */
    private Vector listeners;
    private boolean started;
    public volatile boolean terminating;
    /**
     * Disposables closed by shutdown. The vector is created lazily and set back to null by
     * closeAll, so a second closeAll finds nothing to close.
     */
    private Vector closeables;

    public BaseMidlet() {
        // The lock must exist before setState, which synchronizes on it. State starts at 0 so the
        // first resumeState reports 0 and startApp launches init.
        stateLock = new Object();
        setState(0x000000);
        eventQueue = new TaskScheduler();
        listeners = new Vector();
        // Each construction replaces the shared instance.
        setInstance(this);
        return;
    }

    public static BaseMidlet getInstance() {
        return instance;
    }

    private static void setInstance(BaseMidlet midlet) {
        BaseMidlet.instance = midlet;
        return;
    }

    /**
     * Pair every call with endBusy, or the listed event kinds stay blocked in dispatchEvent.
     */
    public final void beginBusy() {
        ++busyCount;
        return;
    }

    public final void endBusy() {
        --busyCount;
        return;
    }

    public WidgetFactory createScreenFactory() {
        return new WidgetFactory();
    }

    public abstract ObjectCache createDelegate();

    public final void addListener(BaseScreen listener) {
        listeners.addElement(listener);
        return;
    }

    /**
     * A null name is ignored. A listener exception goes to onError and does not stop the
     * remaining listeners.
     */
    public final void fireEvent(String name, Object arg, Object sender) {
        if (name == null) {
            return;
        } else {
            int index = 0x000000;

            // size() is read on every pass, so a listener added during dispatch is also notified
            // in this round.
            while (index < listeners.size()) {
                BaseScreen listener = (BaseScreen) listeners.elementAt(index);
                try {
                    listener.onMessage(name, arg, sender);
                } catch (Throwable error) {
                    onError(error);
                }
                ++index;
            }
            return;
        }
    }

    /**
     * Returns true when some handler consumed the action, and a null action counts as handled. An
     * explicit handler gets the only chance. Otherwise each node from the focused window's active
     * screen up through getParent is asked, then that node's skin if it is a Widget2 with one. The
     * same walk follows for the pointer window unless it is the focused window. Last comes this
     * MIDlet's own handleCommand, which knows only the exit action.
     */
    public final boolean dispatchAction(String action, CommandHandler handler, MenuItem2 item) {
        if (action == null) {
            return true;
        } else if (handler != null) {
            return handler.handleCommand(action, item);
        } else {
            ScreenWidget rootScreen = getRootScreen();
            if (rootScreen != null) {
                DelegatingListener current = rootScreen.activeScreen;
                while (current != null) {
                    if (current.handleCommand(action, item)) {
                        return true;
                    }
                // The labeled block only gives the skin a turn; leaving it by break or by falling
                // through both go on to the parent.
                skinCheck:
                    {
                        Widget2 widget;
                        BaseScreen skin;
                        if (current instanceof Widget2) {
                            widget = (Widget2) current;
                            skin = widget.skin;
                            if (skin != null) {
                                if (skin.handleCommand(action, item)) {
                                    return true;
                                }
                                break skinCheck;
                            }
                        }
                    }
                    current = current.getParent();
                }
            }
            ScreenWidget overlayScreen = getOverlayScreen();
            if (overlayScreen != null) {
                // Skipped when both windows are the same, so one chain is not asked twice.
                if (overlayScreen != rootScreen) {
                    DelegatingListener current = overlayScreen.activeScreen;
                    while (current != null) {
                        if (current.handleCommand(action, item)) {
                            return true;
                        }
                    skinCheck:
                        {
                            Widget2 widget;
                            BaseScreen skin;
                            if (current instanceof Widget2) {
                                widget = (Widget2) current;
                                skin = widget.skin;
                                if (skin != null) {
                                    if (skin.handleCommand(action, item)) {
                                        return true;
                                    }
                                    break skinCheck;
                                }
                            }
                        }
                        current = current.getParent();
                    }
                }
            }
            // Fallback after both chains declined.
            return handleCommand(action, item);
        }
    }

    /**
     * Same walk as dispatchAction, but it asks updateEnabled with the item's own action. The first
     * handler returning true decides the item's state. When none does, this MIDlet's updateEnabled
     * answers, and it claims only the exit action. There is no null-action shortcut here.
     */
    public final boolean dispatchCommand(CommandHandler handler, MenuItem2 item) {
        String action = item.getAction();
        if (handler != null) {
            return handler.updateEnabled(action, item);
        } else {
            ScreenWidget rootScreen = getRootScreen();
            if (rootScreen != null) {
                DelegatingListener current = rootScreen.activeScreen;
                while (current != null) {
                    if (current.updateEnabled(action, item)) {
                        return true;
                    }
                skinCheck:
                    {
                        Widget2 widget;
                        BaseScreen skin;
                        if (current instanceof Widget2) {
                            widget = (Widget2) current;
                            skin = widget.skin;
                            if (skin != null) {
                                if (skin.updateEnabled(action, item)) {
                                    return true;
                                }
                                break skinCheck;
                            }
                        }
                    }
                    current = current.getParent();
                }
            }
            ScreenWidget overlayScreen = getOverlayScreen();
            if (overlayScreen != null) {
                if (overlayScreen != rootScreen) {
                    DelegatingListener current = overlayScreen.activeScreen;
                    while (current != null) {
                        if (current.updateEnabled(action, item)) {
                            return true;
                        }
                    skinCheck:
                        {
                            Widget2 widget;
                            BaseScreen skin;
                            if (current instanceof Widget2) {
                                widget = (Widget2) current;
                                skin = widget.skin;
                                if (skin != null) {
                                    if (skin.updateEnabled(action, item)) {
                                        return true;
                                    }
                                    break skinCheck;
                                }
                            }
                        }
                        current = current.getParent();
                    }
                }
            }
            return updateEnabled(action, item);
        }
    }

    /**
     * Acts only while paused, because isActive is false only in state 2. It asks the platform to
     * resume, clears the current displayable and then sets currentScreen again.
     */
    public final void activate() {
        if (isActive()) {
            return;
        }
        resumeRequest();
        display.setCurrent(null);
        display.setCurrent(currentScreen);
        return;
    }

    /**
     * True in every state except 2, including before the first start and while terminating.
     */
    public final boolean isActive() {
        boolean active;
        synchronized (stateLock) {
            active = state != 2;
        }
        return active;
    }

    public final void scheduleEvent(ScheduledEvent event) {
        eventQueue.addTimer(event);
        return;
    }

    /**
     * Reports the scheduler's running flag.
     */
    public final boolean isDisposed() {
        return eventQueue.running;
    }

    /** Switches to the given state unless already terminating (3); returns the previous state. */
    private int setState(int newState) {
        synchronized (stateLock) {
            int previous = state;
            if (previous != newState) {
                if (previous != 3) {
                    state = newState;
                }
            }
            return previous;
        }
    }

    public final ScreenWidget getRootScreen() {
        return displayManager.focusedWindow;
    }

    public final ScreenWidget getOverlayScreen() {
        return displayManager.pointerWindow;
    }

    public final DockedPanel getDisplayState() {
        return displayManager.getBusyOverlay();
    }

    public final void resetDisplay() {
        displayManager.endBusy();
        return;
    }

    public final ContentHolder createView(CenteredPopup popup) {
        return displayManager.registerScreen(popup);
    }

    public final void showView(ContentHolder holder) {
        WindowManager.hideEntry(holder);
        return;
    }

    /**
     * Queues the alert for the UI thread even when called from it. The task uses the window
     * manager in effect at the call, not the one present when it runs.
     */
    public final void runLater(final String title, final String message, final EventHandler handler) {
        final WindowManager manager = this.displayManager;
        callSerially(new Runnable() {
            private final WindowManager windowManager;
            private final String alertTitle;
            private final String alertMessage;
            private final EventHandler alertHandler;

            {
                windowManager = manager;
                alertTitle = title;
                alertMessage = message;
                alertHandler = handler;
            }

            public final void run() {
                this.windowManager.showAlert(this.alertTitle, this.alertMessage, this.alertHandler);
                return;
            }
        });
        return;
    }

    /**
     * Queues hideAlert the same way, also as a kind 12 event.
     */
    public final void refreshDisplay() {
        final WindowManager manager = this.displayManager;
        callSerially(new Runnable() {
            private final WindowManager windowManager;

            {
                windowManager = manager;
            }

            public final void run() {
                this.windowManager.hideAlert();
                return;
            }
        });
        return;
    }

    /** Runs the task directly on the UI thread, else queues it for the UI thread. */
    public final void runOnUiThread(Runnable task) {
        if (Thread.currentThread() != uiThread) {
            eventDispatcher.addEvent(new UiCommand(12, task));
            return;
        } else {
            // Errors from a task run directly are swallowed, so a caller on the UI thread never
            // sees them.
            try {
                task.run();
            } catch (Throwable ignored) {
            }
            return;
        }
    }

    /**
     * Always queues, even on the UI thread, so the task runs after the current event rather than
     * inside it.
     */
    public final void callSerially(Runnable task) {
        eventDispatcher.addEvent(new UiCommand(12, task));
        return;
    }

    /**
     * Asks mainScreenSource whether to exit. With no source the answer defaults to 1, and the
     * MIDlet shuts down and tells the platform it is destroyed. Any other answer leaves it
     * running.
     */
    public final void exitIfConfirmed() {
        int choice = 1;
        if (mainScreenSource != null) {
            choice = mainScreenSource.checkStartupPrompt();
        }

        switch (choice) {
            case 1: {
                shutdown();
                notifyDestroyedSafely();
                break;
            }
            default: {
            }
        }
        return;
    }

    /**
     * Shuts down only when exit is true; false does nothing.
     */
    public final void exitWithPrompt(boolean exit) {
        if (exit) {
            shutdown();
            notifyDestroyedSafely();
        }
        return;
    }

    public final void notifyDestroyedSafely() {
        notifyDestroyed();
        return;
    }

    /**
     * Hook for subclasses. A null splash means init shows none and skips the startup delay.
     */
    public ScreenWidget createSplashScreen() {
        return null;
    }

    /**
     * Minimum splash time in milliseconds; init uses it only when a splash exists.
     */
    public static long getStartupDelay() {
        return 1000L;
    }

    /**
     * The flag is cleared first so UiThread.refresh does not call this again on its next pass. The
     * display handler and the overlay resize run only when commandHandler exists.
     */
    public final void hideSplash() {
        hasPendingUpdate = false;
        if (commandHandler != null) {
            commandHandler.apply(displayManager.focusedWindow);
            getDisplayState().onResize();
        }
        return;
    }

    public void onPreInit() {
        return;
    }

    public void onPostLaunch() {
        return;
    }

    public void onPause() {
        return;
    }

    public void onTerminate() {
        return;
    }

    /**
     * The body runs at most once, because setState(3) returns 3 on every later call. Order:
     * unregister from AppConfig, fire the will-terminate event, run the onTerminate hook with
     * errors ignored, close registered resources, stop the scheduler only if the UI thread was
     * started, then clear the config store.
     */
    private void shutdown() {
        if (setState(3) == 3) {
            return;
        }
        AppConfig.getInstance().unschedule(this);
        fireEvent("com.altarel.mobile.ui.willTerminate", null, this);
        try {
            onTerminate();
        } catch (Throwable ignored) {
        }
        closeAll();
        if (uiThread != null) {
            eventQueue.stop();
        }
        AppConfig.getInstance().clearStore();
        return;
    }

    /**
     * Synchronized on this, like closeAll. Adding during termination throws IllegalStateException,
     * and a closeable already held (by equals) is ignored.
     */
    public final synchronized void addCloseable(Disposable closeable) {
        if (state == 3) {
            throw new IllegalStateException("Cannot add closeable while terminating");
        } else {
            if (closeables == null) {
                closeables = new Vector(2);
            }
            if (closeables.contains(closeable)) {
                return;
            } else {
                closeables.addElement(closeable);
                return;
            }
        }
    }

    /**
     * The field is nulled before closing, so the set is handed off once. Each close error is
     * ignored, so one failing resource does not stop the rest.
     */
    private synchronized void closeAll() {
        if (closeables != null) {
            Enumeration elements = closeables.elements();
            closeables = null;
            while (elements.hasMoreElements()) {
                Disposable closeable = (Disposable) elements.nextElement();
                try {
                    closeable.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return;
    }

    /**
     * Conditional and unconditional destruction both run the same shutdown, and no
     * MIDletStateChangeException is thrown here.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        shutdown();
        return;
    }

    /**
     * Returns false and queues nothing when already paused or terminating. Otherwise the state
     * becomes 2 and the dispatcher's show event is queued. Example: in state 1 it returns true,
     * and a second call sees 2 and returns false.
     */
    public final boolean pauseState() {
        int previous = setState(2);
        if (previous == 2 || previous == 3) {
            return false;
        } else {
            eventDispatcher.addShowEvent();
            return true;
        }
    }

    /**
     * Returns the previous state so startApp can tell the first start (0) from a resume (2). Only
     * a resume from 2 queues the hide event. In state 3 the state stays 3 and 3 is returned.
     */
    public final int resumeState() {
        int previous = setState(1);
        if (previous == 2) {
            eventDispatcher.addHideEvent();
        }
        return previous;
    }

    public final void pauseApp() {
        pauseState();
        return;
    }

    /**
     * Init runs on its own thread so startApp returns promptly. It starts only when the previous
     * state was 0, so later resumes skip it.
     */
    public void startApp() throws MIDletStateChangeException {
        if (resumeState() == 0) {

            Thread initThread = new Thread() {
                private final BaseMidlet owner;

                {
                    owner = BaseMidlet.this;
                }

                public final void run() {
                    owner.startInit();
                    return;
                }
            };
            initThread.start();
        }
        return;
    }

    /**
     * checkPermission gives 1 for allowed, 0 for denied and -1 for unknown. For unknown, a
     * file-system call is made and the check is repeated. A SecurityException there counts as
     * denied; other exceptions keep -1. Anything but 1 shows a one-button dialog, whose text
     * depends on whether a platform memory property exists, and returns false so init stops.
     */
    private boolean checkFileAccess() {
        int permission = checkPermission("javax.microedition.io.Connector.file.read");
        if (permission < 0) try {
            FileSystemRegistry.listRoots();
            permission = checkPermission("javax.microedition.io.Connector.file.read");
        } catch (SecurityException e) {
            permission = 0;
        } catch (Exception e) {
        }

        if (permission == 1) {
            return true;
        } else {
            final Dialog alert = screenFactory.createDialog();
            alert.setTitle(Localizer.getString(235));
            alert.addMessage(Localizer.getString(System.getProperty("com.nokia.memoryramfree") == null ? 236 : 237));
            alert.addCommand(Localizer.getString(86), 1, 0);
            alert.listener = new ActionHandler() {
                private final BaseMidlet owner;

                {
                    owner = BaseMidlet.this;
                }

                // Any command dismisses the dialog and then takes the normal confirm-then-exit
                // path.
                public final void onDialogResult(Dialog screen, int command, Object data) {
                    screen.dismiss();
                    owner.exitIfConfirmed();
                    return;
                }
            };
            // Shown through the UI thread because checkFileAccess runs on the init thread.
            getInstance().runOnUiThread(new Runnable() {
                               private final Dialog dialog;

                               {
                                   dialog = alert;
                               }

                               public final void run() {
                                   dialog.show();
                                   return;
                               }
                           }
            );
            return false;
        }
    }

    /**
     * Null is accepted, so callers can pass the optional splash directly.
     */
    private void hideScreenLater(final ScreenWidget screen) {
        if (screen != null) {
            runOnUiThread(new Runnable() {
                private final ScreenWidget target;

                {
                    target = screen;
                }

                public final void run() {
                    target.setHidden(true);
                    return;
                }
            });
        }
    }

    /**
     * Runs on the init thread. Config and app properties load before locale detection. The object
     * factory, canvas, input queue and window manager are wired before the canvas becomes current.
     * run() starts the UI thread before the file check and splash. Failures in onPreInit or
     * finishLaunch hide the splash and go to onError; other exceptions propagate to startInit.
     */
    private void init() {
        AppConfig.init();
        AppConfig config = AppConfig.getInstance();
        loadAppProperties(config);
        String locale = Localizer.detectLocale(this);

        Localizer.init(locale);
        ObjectCache.setFactory(createDelegate());
        screenFactory = createScreenFactory();
        display = Display.getDisplay(this);

        canvasView = new GameView();

        eventDispatcher = new InputEventQueue();
        canvasView.setScreen(eventDispatcher);
        displayManager = new WindowManager(screenFactory);
        canvasView.setInputListener(displayManager);
        this.resourceLoader = new PointerController();
        // setScreen queues its repaint through runOnUiThread. The UI thread does not exist yet, so
        // that task waits in the dispatcher queue.
        setScreen((Canvas) canvasView);
        ScreenLayout layout = new ScreenLayout(canvasView);
        ScreenLayout.setInstance(layout);
        displayManager.setCanvas(canvasView);
        eventDispatcher.setGameKeys(canvasView);
        commandHandler = screenFactory.createDisplayHandler((Canvas) canvasView);
        splashScreen = screenFactory.createFrame();
        splashScreen.setHidden(false);
        // Starts the UI thread; run() returns at once and does nothing if the thread already
        // exists.
        run();
        boolean blackberry;
        blackberry = AppConfig.getInstance().getBoolean("sk.blackberry", false);

        if (!blackberry) {
            resetDisplay();
        }

        // Without file read permission init ends here, leaving the dialog to exit the MIDlet.
        if (!checkFileAccess()) {
            return;
        } else {

            // Registers this MIDlet with the config; shutdown unregisters it.
            config.schedule(this);
            long startTime = System.currentTimeMillis();
            final ScreenWidget splash = createSplashScreen();
            long delay = 0;
            if (splash != null) {
                delay = getStartupDelay();
                runOnUiThread(new Runnable() {
                    private final ScreenWidget target;

                    {
                        target = splash;
                    }

                    public final void run() {
                        target.showWindow();
                        return;
                    }
                });
            }

            try {
                onPreInit();
            } catch (Exception error) {
                hideScreenLater(splash);
                onError(error);
                return;
            }

            // keep the splash screen up for at least the startup delay
            long elapsed;
            long now;
            // Example: with a delay of 1000 ms and onPreInit taking 300 ms, elapsed is 300 and the
            // thread sleeps 700. With no splash the delay is 0 and nothing waits.
            if (delay > 0L && ((elapsed = (now = System.currentTimeMillis()) - startTime) < delay)) {
                try {
                    Thread.sleep(delay - elapsed);
                } catch (InterruptedException ignored) {
                }
            }
            try {
                // finishLaunch runs the post-launch hook and marks started; the splash is hidden
                // whether it succeeds or fails.
                finishLaunch();
                hideScreenLater(splash);
            } catch (Exception error) {
                hideScreenLater(splash);
                onError(error);
                return;
            }
        }
    }

    /**
     * started is set last, so getSourceItems returns null until the launch event has gone out.
     */
    public final void finishLaunch() {
        onPostLaunch();
        fireEvent("com.altarel.mobile.ui.didFinishLaunching", null, this);
        started = true;
    }


    /**
     * Creates the UI thread on the first call only.
     */
    public final void run() {
        if (uiThread == null) {
            uiThread = new UiThread("ui");
            uiThread.start();
        }
        return;
    }

    public void onError(Throwable error) {
        return;
    }

    private void onLowMemory() {
        onPause();
        return;
    }

    /**
     * Every event except kind 12 is remembered first. Kind 13 is dropped and kind 14 calls the
     * pause hook. Kinds 0, 1, 3, 4, 6 and 7 are dropped while busyCount is positive. Everything
     * else goes to the window manager, including those kinds when not busy.
     */
    public final void dispatchEvent(UiCommand event) {
        rememberEvent(event);
        switch (event.kind) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7: {
                if (busyCount <= 0) break;
                return;
            }
            case 13: {
                return;
            }
            case 14: {
                onLowMemory();
                return;
            }
            default: {
                break;
            }
        }
        displayManager.dispatchEvent(event);
        return;
    }

    private void rememberEvent(UiCommand event) {
        if (event.kind == 12) {
            return;
        }
        lastEvent = event;
        return;
    }

    /**
     * Does nothing for the current screen. A Surface being replaced is hidden. A new Surface is
     * shown and a full repaint plus flush is queued for the UI thread. In every case the platform
     * display is switched last.
     */
    public final void setScreen(Displayable screen) {
        if (this.currentScreen == screen) {
            return;
        } else {
            if (this.currentScreen instanceof Surface) {
                ((Surface) this.currentScreen).hide();
            }
            this.currentScreen = screen;
            if (this.currentScreen instanceof Surface) {
                ((Surface) this.currentScreen).show();
                runOnUiThread(new Runnable() {
                    private final BaseMidlet owner;

                    {
                        owner = BaseMidlet.this;
                    }

                    public final void run() {
                        BaseMidlet.getDisplayOwner(owner).repaintAll();
                        BaseMidlet.getDisplayOwner(owner).flushDirty();
                        return;
                    }
                });
            }
            display.setCurrent(screen);
            return;
        }
    }

    /**
     * Reads the properties AC-1, AC-2, ... of the form prefix#key=value and stores
     * key=value when the prefix occurs in the platform name.
     */
    public final void loadAppProperties(AppConfig config) {
        int index = 1;
        boolean more = true;
        String platform = null;
        String key = null;
        String val = null;

        platform = AppConfig.getPlatform();

        do {
            // Keys are AC-1, AC-2 and so on; the first missing or empty one ends the loop, so a
            // gap stops reading. Values that do not split into exactly two parts are skipped but
            // still advance the index.
            String appProp = getAppProperty(new StringBuffer().append("AC-").append(index).toString());
            if (!StringUtil.isNotEmpty(appProp)) {
                more = false;
            } else {
                Vector parts = null;

                if ((parts = StringUtil.splitTrimmed(appProp, '=')) != null && parts.size() == 2) {
                    key = (String) parts.elementAt(0);
                    val = (String) parts.elementAt(1);

                    // 35 is '#', and the last one splits, so "a#b#size" has prefix "a#b" and key
                    // "size". Example: AC-1 = "xy#size=10" on a platform string containing "xy"
                    // stores size=10. An empty prefix, as in "#size=10", matches any platform,
                    // since indexOf of an empty string is 0.
                    int sep = key.lastIndexOf(35);
                    if (sep >= 0 && (platform.indexOf(key.substring(0, sep)) != -1) && val != null) {
                        config.put(key.substring(sep + 1), val);
                    }
                }

                ++index;
            }
        } while (more != false);

        return;
    }

    /**
     * Claims only the exit action and always enables it. The comparison is by reference, so it
     * matches when callers pass the same string constant.
     */
    public final boolean updateEnabled(String action, MenuItem2 item) {
        if ("com.altarel.mobile.ui.exit" == action) {
            item.setEnabled(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles only the exit action, through the same confirm-then-exit path used elsewhere.
     */
    public final boolean handleCommand(String s, MenuItem2 item) {
        if ("com.altarel.mobile.ui.exit" == s) {
            exitIfConfirmed();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null until finishLaunch has run, and whenever there is no mainScreenSource.
     */
    public final Vector getSourceItems() {
        Vector items = null;
        if (started && mainScreenSource != null) {
            items = mainScreenSource.getExtraItems();
        }
        return items;
    }

    /**
     * The request is made on a separate thread, not the caller's; see OpenUrlThread for the exit
     * that may follow.
     */
    public final void openUrl(String url, boolean ignoreFailure) {
        new OpenUrlThread(this, "OpenUrlThread", url, ignoreFailure).start();
        return;
    }

    /**
     * Only event id 901 is handled. Its data must be an AppConfig, which the UI thread passes to
     * onResourcesChanged.
     */
    public final void onEvent(int eventId, Flag flag, Object source, final Object data) {
        if (eventId == 901) {
            getInstance().runOnUiThread(new Runnable() {
                private final Object config;
                private final BaseMidlet owner;

                {
                    owner = BaseMidlet.this;
                    config = data;
                }

                public final void run() {
                    owner.onResourcesChanged((AppConfig) config);
                    return;
                }
            });
        }
        return;
    }

    /**
     * Runs on the UI thread when reached through onEvent. Input state is reset, the display
     * handler restarted and the window manager repainted with the new config. Then listeners get
     * onHide, last-added first, with their errors ignored.
     */
    public final void onResourcesChanged(AppConfig config) {
        eventDispatcher.resetState();
        commandHandler.onStart();
        displayManager.onRepaintRequested(config);
        int index = listeners.size() - 1;
        while (index >= 0) {
            BaseScreen listener = (BaseScreen) listeners.elementAt(index);
            try {
                listener.onHide();
            } catch (Throwable ignored) {
            }
            --index;
        }
        return;
    }

    /**
     * Any Exception from init makes the platform destroy the MIDlet without running shutdown;
     * Errors are not caught here.
     */
    public final void startInit() {
        try {
            init();
        } catch (Exception e) {
            notifyDestroyed();
        }
        return;
    }

    /**
     * These static accessors let UiThread reach private state through its owner reference.
     */
    public static WindowManager getDisplayOwner(BaseMidlet midlet) {
        return midlet.displayManager;
    }

    public static InputEventQueue getCommandOwner(BaseMidlet midlet) {
        return midlet.eventDispatcher;
    }

    public static TaskScheduler getStateOwner(BaseMidlet midlet) {
        return midlet.eventQueue;
    }

    public static boolean hasPendingUpdate(BaseMidlet midlet) {
        return midlet.hasPendingUpdate;
    }

    public static ItemFilter getCloseOwner(BaseMidlet midlet) {
        return midlet.commandHandler;
    }

    /**
     * Runs the scheduler loop and registers itself with that scheduler as a Refreshable.
     */
    final class UiThread extends Thread implements Refreshable {
        private final BaseMidlet owner;

        public UiThread(String name) {
            super(name);
            owner = BaseMidlet.this;
            return;
        }

        /**
         * Runs at maximum priority and calls removeEvents(1023) on the dispatcher before attaching
         * it to the scheduler. The frame timer, dispatcher and scheduler are linked and this
         * thread is added with argument 2. These links are undone in reverse once the scheduler's
         * run returns.
         */
        public final void run() {
            FrameTimer timer = FrameTimer.getInstance();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            getCommandOwner(owner).removeEvents(1023);
            timer.owner = getStateOwner(owner);
            getCommandOwner(owner).setListener(getStateOwner(owner));
            getStateOwner(owner).addListener(this, 2);
            getStateOwner(owner).run();
            timer.detachOwner(getStateOwner(owner));
            getCommandOwner(owner).removeListener(getStateOwner(owner));
            getStateOwner(owner).removeListener(this, 2);
            return;
        }

        /**
         * Hides the splash when an update is pending, then calls the display handler's onStop when
         * one exists, and flushes the window manager's dirty areas.
         */
        public final void refresh() {

            if (BaseMidlet.hasPendingUpdate(owner)) {
                owner.hideSplash();
            }
            if (getCloseOwner(owner) != null) {
                getCloseOwner(owner).onStop();
            }
            getDisplayOwner(owner).flushDirty();
            return;
        }
    }
}
