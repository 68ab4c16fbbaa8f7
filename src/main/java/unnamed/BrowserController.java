/*
 * Runs a small page browser on top of a shared connection engine. Callers queue URL requests on a
 * ring queue. A background "Browser" thread takes each one and offers it to the handlers
 * registered for its scheme prefix; this controller is the default handler for each default
 * scheme. accept either runs a built-in command or loads a page from a cached page, a bundled
 * resource or the network, and every loader built here gets this controller as its navigator and
 * listener. Screen changes are posted to the UI thread through callSerially. That thread shares
 * the history stack, the page cache, pendingFlags and the loading counters with the worker and
 * network threads.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class BrowserController extends BaseScreen implements Runnable, ItemFilter2, ActionHandler {
    public FilterContainer currentPage;
    /**
     * Stack of HistoryEntry objects for pages left behind; the top is the most recently left page,
     * and goBackNow pops from it.
     */
    public final Stack history;
    /**
     * Entry being returned to by a back step; showPageNow copies its scrollY into the next shown
     * page and clears it, and a failed fetch clears it too.
     */
    private HistoryEntry pendingEntry;
    private final ConnectionManager engine;
    /**
     * Maps a scheme prefix that includes its colon (for example "http:"), or "" for labels with no
     * colon, to a Vector of handlers; guarded by listenersLock.
     */
    private final Hashtable listeners2;
    private Object listenersLock = new Object();
    private Thread worker;
    private final RingQueue requestQueue;
    public DownloadQueueController view;
    public LocalLibraryPage navigationListener;
    /**
     * Frames pushed over the current page by pushPage and removed by popPage; the submit and
     * dismit commands read the form model of the top frame.
     */
    private final Stack pageStack;
    /**
     * Page cache keyed by URL, guarded by cacheLock; entries are evicted by smallest lastShownTime
     * in cachePage.
     */
    private final Hashtable pageCache;
    private Object cacheLock = new Object();
    private int cacheCapacity;
    /**
     * Transition kind for the next page built from a stream; set by loadStream, loadResource and
     * fetchPage, and consumed and reset to -1 by showPageAndRecord.
     */
    private int pendingFlags;
    /**
     * loading, pendingLoads and onlineDialogShown are read and written only under stateLock,
     * because the worker, network callbacks and UI thread all change them.
     */
    private boolean loading;
    private int pendingLoads = 0;
    private boolean onlineDialogShown = false;
    private final Object stateLock = new Object();

    public BrowserController() {
        engine = (ConnectionManager)ObjectCache.get(1);
        engine.setTransport(this);
        pageStack = new Stack();
        history = new Stack();
        pageCache = new Hashtable();
        // Capacity comes from configuration and defaults to 4 pages.
        cacheCapacity = AppConfig.getInstance().getInt("cache.history.cache", 4);
        listeners2 = new Hashtable();
        requestQueue = new RingQueue();
        startWorker();
        // The "" registration catches labels without a colon, such as "back", "exit", "select" and
        // "cancel", so they reach accept.
        registerDefaultSchemes();
    }

    private void startWorker() {
        worker = new Thread(this, "Browser");
        worker.start();
    }

    public void registerDefaultSchemes() {
        addListener(this, "res:");
        addListener(this, "file:");
        addListener(this, "http:");
        addListener(this, "https:");
        addListener(this, "rn1:");
        addListener(this, "");
    }

    /**
     * showPageNow casts getModel() to PlaybackPanel, so the model built here must stay of that
     * type.
     */
    public Widget2 createModel() {
        Object placeholder = null;
        PlaybackPanel widget;
        (widget = new PlaybackPanel(null)).setLayoutOnResize(true);
        widget.setPropagatesLayout(true);
        widget.setConstraints(6);
        widget.skin = this;
        return widget;
    }

    public final void loadUrl(String url, Object o) {
        queueRequest(url, o, -1);
    }

    /**
     * Requests queued here carry flags 1, so fetchPage counts them in beginLoad and endLoad.
     */
    public final void queueRequest(String url, Object o, int kind) {
        enqueueRequest(new ItemInfo(url, o, kind, 1));
    }

    /**
     * Requests with an empty label are dropped without any error; the worker thread is the only
     * consumer of the queue.
     */
    public final void enqueueRequest(ItemInfo item) {
        if(!StringUtil.isNotEmpty(item.label))
            return;
        requestQueue.enqueue(item);
    }

    /**
     * Builds the page on the calling thread; pendingFlags is stored first so the page shown from
     * this stream uses the given flags.
     */
    public final void loadStream(InputStream is, String mediaType, int flags) {
        PageBuilder pageLoader = newLoader();
        String resolved = null;
        if(mediaType != null)
            resolved = FileTypes.normalizeType(mediaType);
        pendingFlags = flags;
        pageLoader.lastTimestamp = System.currentTimeMillis();
        pageLoader.load(is, resolved);
    }

    /**
     * Returns a copy in reverse registration order, so a handler added later is asked first. The
     * worker iterates the copy without holding listenersLock while handlers run.
     */
    public final Vector getListeners(String prefix) {
        Vector result = new Vector();
        synchronized(listenersLock) {
            Vector found;
            if((found = (Vector)listeners2.get(prefix)) != null) {
                for(int i = found.size() - 1; i >= 0; i--)
                    result.addElement(found.elementAt(i));
            }
        }
        return result;
    }

    /**
     * A handler is added at most once per prefix; repeated registration is ignored.
     */
    public final void addListener(ItemFilter2 listener, String prefix) {
        synchronized(listenersLock) {
            Vector list;
            if((list = (Vector)listeners2.get(prefix)) == null) {
                list = new Vector();
                listeners2.put(prefix, list);
            }
            if(!list.contains(listener))
                list.addElement(listener);
        }
    }

    public final void resetBrowser() {
        ResponseCache responseCache;
        (responseCache = (ResponseCache)ObjectCache.get(3)).setOnline(false);
        clearCache();
    }

    /**
     * Every call increments pendingLoads, but the busy display is requested only when going from
     * idle to loading and not while the online dialog is up. Example: two fetches in a row give
     * pendingLoads 2 and one runLater call.
     */
    public final void beginLoad() {
        synchronized(stateLock) {
            pendingLoads++;
            if(loading || onlineDialogShown)
                return;
            loading = true;
            BaseMidlet.getInstance().runLater((String)null, (String)null, (ActionHandler)null);
            return;
        }
    }

    /**
     * The busy display is turned off only when the counter falls to zero or below. Continuing the
     * example, the first endLoad leaves 1 and changes nothing, and the second reaches 0 and
     * refreshes the display.
     */
    public final void endLoad() {
        synchronized(stateLock) {
            pendingLoads--;
            if(!loading || pendingLoads > 0)
                return;
            loading = false;
            BaseMidlet.getInstance().refreshDisplay();
            return;
        }
    }

    /**
     * Turns the busy display off without touching pendingLoads. When a page or frame appears
     * before its fetch completes, the later endLoad calls then only decrement the counter.
     */
    private void clearLoading() {
        synchronized(stateLock) {
            if(!loading)
                return;
            loading = false;
            BaseMidlet.getInstance().refreshDisplay();
            return;
        }
    }

    public final String getCurrentUrl() {
        if(currentPage != null)
            return currentPage.url;
        return null;
    }

    public final Vector getSpecialItems(int i) {
        if(navigationListener != null)
            return navigationListener.buildMenuItems(i);
        return new Vector();
    }

    public final void showPage(FilterContainer filter) {
        showPageLater(filter, -1);
    }

    /**
     * Showing always happens on the UI thread; any exception from showPageNow goes to the midlet's
     * onError instead of escaping the serial call.
     */
    public final void showPageLater(FilterContainer filter, int i) {
        BaseMidlet.getInstance().callSerially(new Runnable() {
            private final FilterContainer pageToShow;
            private final int index;
            private final BrowserController owner;
            {
                owner = BrowserController.this;
                pageToShow = filter;
                index = i;
            }
            public final void run() {
                try {
                    BrowserController.runShowPage(owner, pageToShow, index);
                    return;
                }
                catch(Exception e) {
                    BaseMidlet.getInstance().onError(e);
                    return;
                }
            }

        });
    }

    /**
     * Runs on the UI thread. Showing the URL already on screen only refreshes its lastShownTime,
     * which protects it from cache eviction. With i == 1 (a back step) the page being left is not
     * pushed. Pages whose isVisibleFlag() is true are neither recorded in history nor cached.
     */
    private void showPageNow(FilterContainer filter, int i) {
        clearLoading();
        if(filter.url.equals(getCurrentUrl())) {
            filter.lastShownTime = System.currentTimeMillis();
            return;
        }
        if(i != 1 && currentPage != null && !currentPage.isVisibleFlag())
            history.push(new HistoryEntry(currentPage));
        if(!filter.isVisibleFlag())
            cachePage(filter);
        // Drops a top entry that points at the page about to be shown, so the history top never
        // names the page now on screen.
        if(history.size() > 0) {
            HistoryEntry top = (HistoryEntry)history.peek();
            if(filter.url.equals(top.url))
                history.pop();
        }
        if(navigationListener != null)
            navigationListener.onPageChanged(this, filter);
        currentPage = filter;
        if(pendingEntry != null) {
            filter.selectedIndex = pendingEntry.scrollY;
            pendingEntry = null;
        }
        // The host is set just before the panel gets the content, after the navigation listener
        // has already seen the new page.
        filter.host = this;
        ((PlaybackPanel)getModel()).setContent(filter, i, getTransitionType(i));
    }

    /**
     * A navigation listener decides the transition; otherwise a forward request (-1) maps to 4 and
     * every other kind maps to 0.
     */
    public final int getTransitionType(int i) {
        if(navigationListener != null)
            return navigationListener.getMenuLayout(i);
        if(i == -1)
            return 4;
        return 0;
    }

    public final boolean hasHistory() {
        if(!history.isEmpty())
            return true;
        return false;
    }

    public final void goBack() {
        goBackLater(1);
    }

    private void goBackLater(int i) {
        BaseMidlet.getInstance().callSerially(new Runnable() {
            private final int steps;
            private final BrowserController owner;
            {
                owner = BrowserController.this;
                steps = i;
            }
            public final void run() {
                BrowserController.runGoBack(owner, steps);
            }

        });
    }

    /**
     * Runs on the UI thread. Pops the given number of entries, and the last one popped is the
     * target. Example: with history [A, B, C] and C on top, steps 2 pops C and then B and returns
     * to B. A cached page is shown with flag 1; otherwise it is requested again with kind 1, so it
     * arrives as a back step.
     */
    private void goBackNow(int steps) {
        // With too little history, the music store is opened through the listener, or
        // ErrorCodeException 30062 is thrown when there is no listener.
        if(history.size() < steps) {
            if(navigationListener != null) {
                navigationListener.openMusicStore();
                return;
            } else {
                throw new ErrorCodeException(30062);
            }
        }
        Object placeholder = null;
        HistoryEntry entry = null;
        for(int i = 0; i < steps; i++)
            entry = (HistoryEntry)history.pop();
        pendingEntry = entry;
        FilterContainer filter;
        if((filter = getCachedPage(entry.url)) != null) {
            showPageLater(filter, 1);
            return;
        } else {
            queueRequest(entry.url, null, 1);
            return;
        }
    }

    /**
     * Stops quietly once history is empty, so a count larger than the stack is harmless.
     */
    public final void dropHistory(int count) {
        for(int i = 0; i < count; i++)
            if(!history.isEmpty())
                history.pop();
    }

    public final void clearHistory(boolean withCache) {
        history.removeAllElements();
        if(withCache)
            clearCache();
    }

    public final void pushHistory(String url) {
        history.push(new HistoryEntry(url));
    }

    public final FilterContainer getCachedPage(String url) {
        FilterContainer filter;
        synchronized(cacheLock) {
            filter = (FilterContainer)pageCache.get(url);
        }
        return filter;
    }

    /**
     * Only pages with isActiveFlag() are cached, and storing the same instance again does nothing.
     * New pages are added without eviction while the size is at most cacheCapacity, so with the
     * default 4 the table reaches 5 entries. After that, each insert first removes the entry with
     * the smallest lastShownTime.
     */
    public final void cachePage(FilterContainer filter) {
        if(!filter.isActiveFlag())
            return;
        synchronized(cacheLock) {
            if((FilterContainer)pageCache.get(filter.url) == filter)
                return;
            if(pageCache.size() <= cacheCapacity) {
                pageCache.put(filter.url, filter);
                return;
            }
            long oldest = Long.MAX_VALUE;
            FilterContainer oldestFilter = null;
            Enumeration pages = pageCache.elements();
            while(pages.hasMoreElements())  {
                FilterContainer candidate;
                long shown;
                if((shown = (candidate = (FilterContainer)pages.nextElement()).lastShownTime) < oldest) {
                    oldest = shown;
                    oldestFilter = candidate;
                }
            }
            if(oldestFilter != null)
                pageCache.remove(oldestFilter.url);
            pageCache.put(filter.url, filter);
            return;
        }
    }

    public final void clearCache() {
        synchronized(cacheLock) {
            pageCache.clear();
        }
    }

    public final void pushPageLater(MainScreen2 page) {
        BaseMidlet.getInstance().callSerially(new Runnable() {
            private final MainScreen2 pageFrame;
            private final BrowserController owner;
            {
                owner = BrowserController.this;
                pageFrame = page;
            }
            public final void run() {
                BrowserController.runPushPage(owner, pageFrame);
            }

        });
    }

    /**
     * Runs on the UI thread; the listener is told before the frame is pushed and before the
     * frame's onShown2 runs.
     */
    private void pushPage(MainScreen2 page) {
        clearLoading();
        if(navigationListener != null)
            navigationListener.onFrameChanged(this, page);
        pageStack.push(page);
        page.onShown2();
    }

    /**
     * Hides the top frame. A non-empty URL is then loaded. Otherwise, when no page lies
     * underneath, the listener opens playlists, or the midlet asks whether to exit.
     */
    public final void popPage(String url) {
        if(pageStack.size() == 0)
            return;
        MainScreen2 top;
        (top = (MainScreen2)pageStack.pop()).onHidden3();
        if(StringUtil.isNotEmpty(url)) {
            loadUrl(url, null);
            return;
        }
        if(currentPage == null)
            if(navigationListener != null)
                navigationListener.openPlaylists();
            else
                BaseMidlet.getInstance().exitIfConfirmed();
    }

    /**
     * The body is serialized before the target is resolved. When target is empty, the document
     * name is used, and nothing is sent if both are empty. The post goes through fetchPage with
     * kind 0, content type 8 and flags 1, so it counts as a load.
     */
    public final void submitForm(XmlDocument doc, String target) {
        String resolved = target;
        byte body[] = doc.toBytes();
        if(!StringUtil.isNotEmpty(resolved))
            resolved = doc.name;
        if(!StringUtil.isNotEmpty(resolved))
            return;
        fetchPage(new ItemInfo(resolved, null, 0, 1), body, 8);
    }

    /**
     * handleCommand and updateEnabled compare commands with ==, which works because the loader
     * receives these same interned literals; a command string built at runtime would not match.
     */
    public PageBuilder newLoader() {
        PageBuilder pageLoader;
        (pageLoader = new PageBuilder()).uiFactory = getUiFactory();
        pageLoader.navigator = this;
        pageLoader.submitAction = "com.altarel.mobile.ui.browser.submit";
        pageLoader.action = "com.altarel.mobile.ui.browser.goto";
        pageLoader.listener = this;
        pageLoader.altSubmitAction = "com.altarel.mobile.ui.browser.dismit";
        pageLoader.altAction = "com.altarel.mobile.ui.browser.dismiss";
        pageLoader.altListener = this;
        return pageLoader;
    }

    public final void fillPageItems(FilterContainer filter, int i) {
        filter.setFilters(getSpecialItems(i));
    }

    /**
     * pendingFlags is used once and reset to -1, so a page not preceded by a new load is shown as
     * a forward step.
     */
    public final void showPageAndRecord(FilterContainer filter) {
        filter.skin = this;
        showPageLater(filter, pendingFlags);
        pendingFlags = -1;
    }

    public final void pushFrame(MainScreen2 page) {
        page.currentFilter.skin = this;
        pushPageLater(page);
    }

    public final void navigate(String url, Object o) {
        loadUrl(url, o);
    }

    public final void reportError(Exception e) {
        BaseMidlet.getInstance().onError(e);
    }

    /**
     * Order matters: named commands are tested first, then an exact-label lookup in the page
     * cache, then the scheme loaders. Returning false lets the worker try the next handler, and
     * "file:" labels always fall through this way.
     */
    public boolean accept(BrowserController controller, ItemInfo item) {
        String label = item.label;
        int kind = item.kind;
        if(label.startsWith("back"))
            return goBackBy(label);
        if(label.equals("exit"))
            return exitBrowser();
        if(label.startsWith("rn1://browser/history/pop?count="))
            return popHistoryCount(label);
        if(label.startsWith("rn1://browser/history/pop?id="))
            return popHistoryToId(label);
        if(label.equals("rn1://browser/history/pop"))
            return popHistoryOne();
        if(label.equals("select"))
            return selectAction();
        if(label.equals("cancel"))
            return cancelAction();
        if(label.equals("rn1://browser/cache/clear"))
            return clearCacheCommand();
        if(label.startsWith("rn1://browser/goto?url="))
            return gotoUrl(label);
        if(label.startsWith("rn1://browser/notifyRoaming/"))
            return notifyRoaming();
        if(label.startsWith("rn1://browser/authorizeRoaming/true"))
            return authorizeRoaming(label);
        if(label.startsWith("rn1://browser/authorizeRoaming/false"))
            return denyRoaming(label);
        if(label.startsWith("rn1://browser/handsetChange"))
            return clearSessionState();
        if(label.startsWith("rn1://browser/downloadTextRsc"))
            return downloadText(label);
        if(label.startsWith("rn1://browser/openWap:"))
            return openWap(label.substring("rn1://browser/openWap:".length()), false);
        if(label.startsWith("rn1://browser/openWapAndClose:"))
            return openWap(label.substring("rn1://browser/openWapAndClose:".length()), true);
        FilterContainer filter;
        if((filter = getCachedPage(label)) != null) {
            showPage(filter);
            return true;
        }
        if(label.startsWith("res:"))
            return loadResource(label, kind);
        if(label.startsWith("file:"))
            return handleFileScheme();
        if(label.startsWith("http:") || label.startsWith("https:"))
            return fetchPage(item, null, -1);
        else
            return false;
    }

    /**
     * Each cleanup step has its own try block, so one failure does not skip the later ones; view
     * must be set, because stopAll runs outside any try.
     */
    private boolean clearSessionState() {
        MediaStore mediaStore = (MediaStore)ObjectCache.get(2);
        view.stopAll();
        try {
            mediaStore.pruneMissing();
        }
        catch(Exception e) {
        }
        try {
            LicenseStore licenseStore;
            (licenseStore = (LicenseStore)ObjectCache.get(7)).purgeExpired();
        }
        catch(Exception e) {
        }
        try {
            resetBrowser();
        }
        catch(Exception e) {
        }
        try {
            AppConfig config;
            (config = AppConfig.getInstance()).remove("player.shuffle.status");
            config.remove("player.repeat.status");
            config.remove("player.volume");
            config.remove("enable.cleanup.manager");
            config.clearStore();
        }
        catch(Exception e) {
        }
        return true;
    }

    /**
     * The count parameter defaults to 1. History is checked here on the worker thread, so a
     * shortfall is reported by the worker loop, and goBackNow checks it again on the UI thread.
     */
    public final boolean goBackBy(String label) {
        int steps = FileTypes.getIntParam(label, "count", 1);
        if(history.size() < steps)
            throw new ErrorCodeException(30062);
        goBackLater(steps);
        return true;
    }

    public final boolean exitBrowser() {
        BaseMidlet.getInstance().callSerially(new Runnable() {
            public final void run() {
                BaseMidlet.getInstance().exitIfConfirmed();
            }

        });
        return true;
    }

    public final boolean popHistoryOne() {
        dropHistory(1);
        return true;
    }

    public final boolean popHistoryCount(String label) {
        dropHistory(FileTypes.getIntParam(label, "count", 1));
        return true;
    }

    /**
     * Searches from the top down for the nearest entry whose pageId equals id, then drops that
     * entry and everything above it. Example: size 5 with a match at index 2 drops 3 entries.
     * Without a match, history is unchanged.
     */
    public final boolean popHistoryToId(String label) {
        String id = FileTypes.getParam(label, "id");
        int i = history.size() - 1;
        if(i < 0)
            return true;
        boolean matched = false;
        for(; i >= 0; i--)
            if(id.equals(((HistoryEntry)history.elementAt(i)).pageId)) {
                matched = true;
                break;
            }

        if(matched)
            dropHistory(history.size() - i);
        return true;
    }

    public static boolean selectAction() {
        return true;
    }

    public static boolean cancelAction() {
        return true;
    }

    public final boolean clearCacheCommand() {
        resetBrowser();
        return true;
    }

    public final boolean downloadText(String label) {
        Localizer.applyUpdate(label, this);
        return true;
    }

    public final boolean gotoUrl(String label) {
        loadUrl(FileTypes.getParam(label, "url"), null);
        return true;
    }

    private static boolean openWap(String url, boolean close) {
        BaseMidlet.getInstance().openUrl(url, close);
        return true;
    }

    /**
     * Takes the second '|'-separated field and URL-decodes it as UTF-8; the result is null when
     * there are fewer than two fields or the encoding is unsupported.
     */
    private static String extractUrl(String label) {
        Vector parts;
        if((parts = StringUtil.splitTrimmed(label, '|')).size() > 1) {
            String part = (String)parts.elementAt(1);
            try {
                return Encoder.decode(part, "UTF-8");
            }
            catch(UnsupportedEncodingException e) {
                return null;
            }
        }
        return null;
    }

    public final boolean notifyRoaming() {
        engine.pauseAll();
        return true;
    }

    public final boolean authorizeRoaming(String label) {
        engine.setAcceptCookies(true);
        loadUrl(extractUrl(label), null);
        return true;
    }

    /**
     * The denial event is posted before cookies are turned off. With no URL in the label and no
     * page shown yet, the music store is opened instead.
     */
    public final boolean denyRoaming(String label) {
        postEvent("com.altarel.mozart.online.denied", null);
        engine.setAcceptCookies(false);
        String url;
        if(StringUtil.isNotEmpty(url = extractUrl(label)))
            loadUrl(extractUrl(label), null);
        else
        if(navigationListener != null && currentPage == null)
            navigationListener.openMusicStore();
        return true;
    }

    public static boolean handleFileScheme() {
        return false;
    }

    public final boolean loadResource(String url, int kind) {
        PageBuilder pageLoader = newLoader();
        String path;
        if((path = url.substring(4)).startsWith("//"))
            path = path.substring(1);
        String resolvedPath;
        InputStream resourceAsStream;
        if((resourceAsStream = StringUtil.getResourceAsStream(resolvedPath = FileTypes.resolvePath(path, null))) == null)
            throw new ErrorCodeException(44444, (new StringBuffer()).append(url).append(" not found").toString());
        pendingFlags = kind;
        pageLoader.load(resourceAsStream, url);
        return true;
    }

    /**
     * For requests with flags 1, beginLoad is paired with endLoad in both onComplete and
     * onFailure. The timeout defaults to 30000 ms, and the current page URL is sent as the
     * referer.
     */
    public final boolean fetchPage(ItemInfo item, byte body[], int contentType) {
        String url = item.label;
        int itemKind = item.kind;
        if(item.flags == 1)
            beginLoad();
        long timeout = AppConfig.getInstance().getInt("max.page.timeout", 30000);
        ResponseCache cache = (ResponseCache)ObjectCache.get(3);
        ResourceRequest resource = new ResourceRequest(url, new DownloadListener() {
            private final ItemInfo requestItem;
            private final BrowserController owner;
            {
                owner = BrowserController.this;
                requestItem = item;
            }
            public final void onComplete(ResourceRequest loaded, InputStream stream, long length) {
                PageBuilder pageLoader;
                (pageLoader = owner.newLoader()).lastTimestamp = loaded.getCacheTimestamp();
                pageLoader.keepHistory = loaded.hasCacheExpiry();
                pageLoader.load(stream, FileTypes.normalizeType(loaded.url2));
                // Yields before ending the load, so the busy display is not cleared until after
                // the page has been handed to the loader.
                if(requestItem.flags == 1) {
                    StringUtil.yield();
                    owner.endLoad();
                }
            }

            public final void onFailure(ResourceRequest failed, Exception e) {
                // Clearing the pending entry keeps a failed back step from applying its scroll
                // position to whatever page is shown next.
                setPendingEntry(owner, ((HistoryEntry) (null)));
                if(requestItem.flags == 1)
                    owner.endLoad();
                owner.reportError(e);
            }

        }, cache, 5, body);
        if(body != null)
            resource.setContentType(contentType);
        resource.setTimeoutMillis(timeout);
        resource.setReferer(getCurrentUrl());
        // Set before the enqueue, as a fast or cached answer may reach showPageAndRecord, which
        // reads it, before enqueue returns.
        pendingFlags = itemKind;
        engine.enqueue(resource);
        return true;
    }

    /**
     * The interrupt ends the worker loop through the InterruptedException caught around take; with
     * noWait true the join is skipped and the cache is cleared right away.
     */
    public final void stop(boolean noWait) {
        if(worker != null) {
            worker.interrupt();
            if(!noWait)
                try {
                    worker.join();
                }
                catch(InterruptedException e) { }
            worker = null;
        }
        clearCache();
    }

    /**
     * The goto command is enabled only with a non-empty payload, and the back command only while
     * history is non-empty; commands not recognized here go to the superclass.
     */
    public boolean updateEnabled(String command, MenuItem2 action) {
        if("com.altarel.mobile.ui.browser.goto" == command) {
            action.setEnabled(StringUtil.isNotEmpty((String)action.getPayload()));
        } else
        if("com.altarel.mobile.ui.browser.dismiss" == command || "com.altarel.mobile.ui.browser.dismit" == command || "com.altarel.mobile.ui.browser.submit" == command)
            action.setEnabled(true);
        else
        if("com.altarel.mobile.ui.browser.back" == command)
            action.setEnabled(hasHistory());
        else
        if((action instanceof TitledItemPanel) || (action instanceof SelectionBar))
            action.setEnabled(true);
        else
            return super.updateEnabled(command, action);
        return true;
    }

    public static boolean isNavigationEvent(MenuItem item) {
        if(item.type == 1 || item.action == "com.altarel.mobile.ui.browser.goto" && item.data.equals("exit"))
            return true;
        else
            return false;
    }

    /**
     * dismit reads the top frame's form model before popPage removes the frame, so a frame must be
     * on pageStack. submit uses the top frame when there is one and the current page otherwise.
     */
    public boolean handleCommand(String command, MenuItem2 action) {
        if("com.altarel.mobile.ui.browser.goto" == command)
            queueRequest((String)action.getPayload(), null, 0);
        else
        if("com.altarel.mobile.ui.browser.back" == command)
            goBack();
        else
        if("com.altarel.mobile.ui.browser.dismiss" == command)
            popPage((String)action.getPayload());
        else
        if("com.altarel.mobile.ui.browser.dismit" == command) {
            String target = (String)action.getPayload();
            MainScreen2 frame;
            XmlDocument doc = (frame = (MainScreen2)pageStack.peek()).currentFilter.getModel();
            popPage(null);
            submitForm(doc, target);
        } else
        if("com.altarel.mobile.ui.browser.submit" == command) {
            String target = (String)action.getPayload();
            if(pageStack.size() > 0)
                submitForm(((MainScreen2)pageStack.peek()).currentFilter.getModel(), target);
            else
                submitForm(currentPage.getModel(), target);
        } else
        {
            return super.handleCommand(command, action);
        }
        return true;
    }

    /**
     * When the online.dialog setting is false, the engine is paused without asking. Otherwise the
     * dialog flag is set and the busy display cleared before posting, so beginLoad does not bring
     * the busy display back while the dialog is open.
     */
    public final void showOnlinePrompt(String text) {
        AppConfig config;
        if(!(config = AppConfig.getInstance()).getBoolean("online.dialog", true)) {
            engine.setPaused(true);
            return;
        }
        synchronized(stateLock) {
            onlineDialogShown = true;
            clearLoading();
        }
        BaseMidlet.getInstance().callSerially(new Runnable() {
            private final String url;
            private final BrowserController owner;
            {
                owner = BrowserController.this;
                url = text;
            }
            public final void run() {
                owner.showOnlineDialog(url);
            }

        });
    }

    public void showOnlineDialog(String text) {
        Dialog dialog = getUiFactory().createDialog();
        String message = "!NON_LOC! Do you want to go online?";
        if(StringUtil.isNotEmpty(text))
            message = text;
        dialog.listener = this;
        dialog.setMessage(message);
        dialog.addCommand("OK", 4, 2);
        dialog.addCommand("Don't ask again", 7, 1);
        dialog.addCommand("Cancel", 0, 0);
        dialog.show();
    }

    /**
     * Results 0 and 1 pause the engine, and 1 also stores online.dialog false so later prompts
     * skip the dialog; result 2 posts the denial event and resumes the engine.
     */
    public final void onDialogResult(Dialog dialog, int result, Object data) {
        dialog.dismiss();
        switch(result) {
        default:
            break;
        case 0:
            engine.setPaused(true);
            break;
        case 1:
            AppConfig.getInstance().setBoolean("online.dialog", false);
            engine.setPaused(true);
            break;
        case 2:
            postEvent("com.altarel.mozart.online.denied", null);
            engine.setPaused(false);
            if(navigationListener != null && currentPage == null)
                navigationListener.openMusicStore();
            break;
        }
        // If loads started while the dialog was open, the busy display that beginLoad held back is
        // requested now.
        synchronized(stateLock) {
            if(onlineDialogShown) {
                onlineDialogShown = false;
                if(!loading && pendingLoads > 0) {
                    loading = true;
                    BaseMidlet.getInstance().runLater((String)null, (String)null, (ActionHandler)null);
                }
            }
        }
    }

    public final void goOnline() {
        postEvent("com.altarel.mozart.online", null);
    }

    // Hands each queued request to the listeners registered for its URL scheme.
    public final void run() {
        while(true) {
            ItemInfo item;
            String label;
            try {
                label = (item = (ItemInfo)requestQueue.take()).label;
            }
            catch(InterruptedException e) {
                return;
            }
            int i = label.indexOf(':');
            Vector handlers = getListeners(i != -1 ? label.substring(0, i + 1) : "");
            boolean handled = false;
            int size = handlers.size();
            for(int j = 0; j < size; j++) {
                ItemFilter2 filter = (ItemFilter2)handlers.elementAt(j);
                try {
                    // The first handler that returns true ends the search; a handler that throws
                    // is reported and the next one is still tried.
                    if(filter.accept(this, item)) {
                        handled = true;
                        break;
                    }
                }
                catch(Exception e) {
                    reportError(e);
                }
            }

            // A request that no handler accepted is reported as ErrorCodeException 44444, and the
            // loop goes on with the next request.
            if(!handled) {
                Exception cause = new ErrorCodeException(44444, (new StringBuffer()).append(label).append(" not found").toString());
                reportError(cause);
            }
        }
    }

    public final void onCacheReset(boolean clear) {
        if(clear)
            clearCache();
    }

    public void onPageChanged(BrowserController controller, FilterContainer filter) {
    }

    public void onFrameChanged(BrowserController controller, MainScreen2 page) {
    }

    /**
     * Static bridges let the anonymous Runnables reach the private UI-thread methods.
     */
    public static void runShowPage(BrowserController controller, FilterContainer filter, int i) {
        controller.showPageNow(filter, i);
    }

    public static void runGoBack(BrowserController controller, int i) {
        controller.goBackNow(i);
    }

    public static void runPushPage(BrowserController controller, MainScreen2 page) {
        controller.pushPage(page);
    }

    public static HistoryEntry setPendingEntry(BrowserController controller, HistoryEntry entry) {
        controller.pendingEntry = entry;
        return entry;
    }

}
