/*
 * Acts as the full-screen canvas that owns the shown page, a history stack of earlier pages, a
 * header or player bar at the top and a popup soft-key menu at the bottom. Key and pointer input
 * is routed in a fixed order: a visible DisplayManager overlay first, then an expanded menu, then
 * the selected toolbar, and otherwise the current PageStack. Forward and back navigation prepare
 * the PageTransition navigator and then either reshow a cached history page or pass the url to
 * urlRouter. paint runs queued UI calls, adapts to size changes, and then draws either a single
 * dirty item or the full frame with any running transition.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStoreException;

public final class ViewManager extends GameCanvas implements DownloadListener, SelectionListener, Attributes
{

	/**
	 * Soft-key codes are static so getLeftSoftKey and getRightSoftKey work without an instance;
	 * the constructor replaces them from AppConfig, with these values as defaults.
	 */
	private static int leftSoftKey = -6;
	private static int rightSoftKey = -7;
	
	/**
	 * Dedicated back key code, set from back.soft.key; handleKeyDown remaps it to a soft key
	 * unless it is 255.
	 */
	private static int backSoftKey = -11;
	
	public PageTransition navigator;
	/**
	 * Pages left by forward navigation, newest on top; goBack pops from here and createPageStack
	 * destroys entries beyond the cache size.
	 */
	public Stack history ;
	/**
	 * Page being shown; starts as an empty, focused PageStack with a blank title and is replaced
	 * by setContent.
	 */
	public PageStack content;
	private PopupMenu menuBar;
	private TouchState pointerState ;
	private ErrorHandler errorHandler;
	/**
	 * Last known canvas size; paint compares it with getWidth and getHeight each frame to detect a
	 * size change.
	 */
	public int width;
	public int height;


	private boolean showMemory = false;
	private boolean showKeyLog = false;
	private boolean showFps = false;
	private int fps = 0;
	private int frameCount;
	private MozartMidlet midlet;
	private Display display;
	
	public DataBinder urlRouter;

	/**
	 * Item that asked for a partial repaint; set by repaintWith, cleared by requestRepaint or by a
	 * second, different requester, and taken by paint under the object lock.
	 */
	private Object pendingContent;
	/**
	 * Blocks nested onSelect calls while a toolbar selection is forwarded to the content.
	 */
	private boolean busy;

	private PageParser appHost;
	
	public MozartMidlet midletRef;

	/**
	 * Navigator url and data saved by showOnlineDialog and put back by goOnline once the dialog is
	 * answered.
	 */
	private String pendingUrl;
	private Object pendingData;
	
	private PageItem toolbar;


	/**
	 * Side layout that sets the content width and horizontal offset; EmptyRenderable until
	 * setViewLayout is called.
	 */
	private Renderable viewLayout;
	
	/**
	 * Layout context shared by every new PageStack and the PlayerBar; released in exit.
	 */
	private LayoutContext dispatcher;
	public boolean resumeContent;
	/**
	 * Runnables queued by callOnUi when native serial calls are off; drained at the start of
	 * paint.
	 */
	private Vector pendingRunnables;
	
	/**
	 * Whether a progress dialog was up when the online dialog was requested, so goOnline knows to
	 * dismiss it.
	 */
	private boolean dialogShown = false;

	{
		history = new Stack();
		content = null;
		menuBar = null;
		viewLayout = new EmptyRenderable();
		dispatcher = new LayoutContext(this);
		busy = false;
		pointerState = new TouchState();
		resumeContent = false;
		pendingRunnables = new Vector();
	}

	/**
	 * Order matters: the size is read after full-screen mode is set, and the menu bar and toolbar
	 * exist before getContentHeight, which subtracts both of their heights. The soft-key codes are
	 * read last.
	 */
	public ViewManager(Display display, MozartMidlet midlet)
	{
		super(false);
		this.display = display;
		this.midlet = midlet;
		setFullScreenMode(true);
		
		height = getHeight();
		width = getWidth();
		Theme.getInstance().updateFonts(width, height);

		menuBar = new PopupMenu(width, height, this, this);
		
		// Makes this canvas the repaint and visibility listener and host of the shared
		// DisplayManager, so overlays draw and take input through it.
		DisplayManager mb = DisplayManager.getInstance();
		mb.repaintListener = this;
		mb.visibilityListener = this;
		mb.host = this;
		mb.setScreenSize(width, height);
		
		boolean usePlayerBar = Theme.getInstance().compact;
		
		toolbar = createRenderer(usePlayerBar);
	
		PageStack starting = new PageStack(0, 0, null);
		starting.title = "";
		starting.setFocused(true);
		content = starting;
		
		int contentHeight = getContentHeight();
		
		content.setHeight(contentHeight);

		loadDebugSettings();
		RhapsodyLibrary.getInstance().callback = this;
		
		pageParser_init();

		TrackCell.setLayoutWidth(contentHeight);
		errorHandler = new ErrorHandler(this);
		MetaDataListener.getInstance().owner = this;
		MetaDataListener.getInstance().listener = this;

		// 255 means no dedicated back key
		setBackSoftKey(AppConfig.getInstance().getInt("back.soft.key", 255));
		setLeftSoftKey(AppConfig.getInstance().getInt("left.soft.key", -6));
		setRightSoftKey(AppConfig.getInstance().getInt("right.soft.key", -7));
	}
	
	/**
	 * Creates the PageParser with this view as its attribute source and the navigator over it;
	 * goBack, setProperty and key handling all use navigator.
	 */
	private void pageParser_init()
	{
		appHost = new PageParser();
		appHost.attributes = this;
		
		navigator = new PageTransition(appHost, this);
	}
	
	/**
	 * Compact themes get a PlayerBar that reports selections back to this view and is hidden in
	 * store mode; other themes get a plain HeaderBar bound to the content.
	 */
	private PageItem createRenderer(boolean usePlayerBar) 
	{
		PageItem renderer;
		if(usePlayerBar)
		{
			PlayerBar bar = new PlayerBar(width, dispatcher, this);
			bar.listener = this;
			bar.setVisible(!AppConfig.getInstance().getBoolean("mode.store", false));
			renderer = bar;
		} 
		else
		{
			HeaderBar header = new HeaderBar(width);
			header.setContainer(content);
			renderer = header;
		}
		return renderer;
	}


	/**
	 * A RecordStoreException is swallowed, so startup goes on without the debug store.
	 */
	private static void loadDebugSettings()
	{
		try
		{
			RecordStorage store = new RecordStorage("debug");
			store.load();
			String deviceTypeString = store.get("deviceType");
			if (deviceTypeString != null)
			{
				Integer.parseInt(deviceTypeString);
				UiTheme.getInstance();
			}
		} 
		catch (RecordStoreException e)
		{
		}
	}

	/**
	 * Pops the newest page and prepares a backward transition to it, using its title as url and
	 * its data as body. A page that is not active is loaded again through urlRouter, and an active
	 * one is only refreshed. With consume true, the popped page is destroyed first. An empty
	 * history throws ReturnCodeException(30062) before anything changes.
	 */
	public final void goBack(boolean consume)
	{
		try
		{
			if (history.size() < 1)
				throw new ReturnCodeException(30062);
			PageStack page = (PageStack) history.pop();
			navigator.setTransition(true, page);
			String url = page.title;
			Object bodyObject = page.data;
			navigator.setPayload(url, bodyObject);
			if (content.isCurrentReady())
				navigator.markEnded();
			if (consume)
				page.destroy();
			
			if (!page.active)
				urlRouter.setField(url, bodyObject, navigator);
			else
				navigator.refresh();
		}
		catch (AbortException ae)
		{
			handleError(ae);
		}
	}

	public final void clearHistory()
	{
		history.removeAllElements();
	}

	public final void upgradeHelper()
	{
		trimHistory(1);
	}

	/**
	 * Removes from index 0, the oldest end of the Stack, until at most i entries remain; with i =
	 * 1 and five entries, four removals leave only the top page.
	 */
	private void trimHistory(int i)
	{
		while (history.size() > i)
			history.removeElementAt(0);
	}


	/**
	 * java.util.Stack.pop throws EmptyStackException on an empty history; unlike goBack, there is
	 * no size check here.
	 */
	public final void popHistory()
	{
		history.pop();
	}

	/**
	 * Both urls go through clearProperty, so no navigator or new page is set up.
	 */
	public final void upgrade()
	{
		clearProperty(Theme.getExitDialogUrl(), null);
		clearProperty("rn1://upgrade", null);
	}

	/**
	 * Consumes any pending navigator flag and sends the exit notification. A failure there is
	 * printed and ignored, so the animation is still stopped, the layout context released and the
	 * midlet destroyed.
	 */
	public final void exit()
	{
		if (!navigator.isDone())
			navigator.consumeFlag();
		try
		{
			urlRouter.setField("rn1://localLib/exitNotification", null, null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		navigator.stopAnimation();
		dispatcher.release();
		midlet.notifyDestroyedSafely();
	}

	/**
	 * Delegates to the midlet and returns true in every case.
	 */
	public final boolean startWapBrowser(String url, boolean ignoreFailure)
	{
		new StringBuffer().append("Starting wap browser: ").append(url).toString();
		midlet.openUrl(url, ignoreFailure);
		return true;
	}

	/**
	 * Repeats take the same path as presses, but without the key-10 mapping of keyPressed.
	 */
	public final void keyRepeated(int i)
	{
		handleKeyDown(i, getGameAction(i));
	}

	public final void keyReleased(int i)
	{
		handleKeyUp(i, getGameAction(i));
	}

	/**
	 * Also used to synthesize presses from pointer input: taps pass 10 or -5, and soft-key area
	 * taps pass the soft-key codes.
	 */
	public final void keyPressed(int i)
	{
		int action = -1;
		
		// key code 10 is treated like the fire key
		if (i == 10)
			action = getGameAction(-5);
		else
			action = getGameAction(i);
		
		handleKeyDown(i, action);
	}


	/**
	 * A release reaches the content only when no transition is running, no overlay is visible and
	 * the toolbar is not selected.
	 */
	private void handleKeyUp(int i, int j)
	{
		new StringBuffer().append("##### Key up: ").append(i).append(", action: ").append(j).toString();
		if (navigator.isDone() && !DisplayManager.getInstance().visible && !toolbar.isSelected())
			content.handlePointer(i, j);
	}
	

	/**
	 * Input is dropped while a page transition runs, unless an overlay is displayed. The '*' key
	 * opens the item picker of a list page and still falls through to normal routing. Only the
	 * final toolbar or content branch requests a repaint.
	 */
	private void handleKeyDown(int i, int j)
	{
		new StringBuffer().append("##### Key down: ").append(i).append(", action: ").append(j).toString();
		DisplayManager mb = DisplayManager.getInstance();
		int key;
		if (navigator.isDone() || mb.isDisplayed())
		{
			key = i;
			new StringBuffer().append("got key code: ").append(key).append(", action: ").append(j).toString();
			if (showKeyLog)
				mb.showMessage(new StringBuffer().append("got key code: ").append(key).append(", action: ").append(j).toString(), 2000);
			// a dedicated back key acts as one of the soft keys
			if (key == getBackSoftKey() && getBackSoftKey() != 255)
			{
				// With menu flag 0 the back key acts as the left soft key, otherwise as the right
				// one.
				if (PopupMenu.getMenuFlag() == 0)
					key = getLeftSoftKey();
				else
					key = getRightSoftKey();
			}
			// '*' key
			if (key == 42)
			{
				if (content instanceof PageStack)
				{
					PageStack page = content;
					Element current = page.currentPage();
					if (current instanceof ListPageBase)
						((ListPageBase) current).showItemPicker();
				}
			}
			PopupMenu em = getActiveBar();
			if (mb.isDisplayed())
			{
				mb.handleKey(key, j);
				return;
			}
			if (!em.expanded && (key == getLeftSoftKey() || key == getRightSoftKey()))
			{
				em.handleKey(key, j);
				return;
			}
			if (em.expanded)
			{
				em.handleKey(key, j);
				return;
			}
			if (toolbar.isSelected())
				toolbar.setPosition(key, j);
			else
				content.handleKey(key, j);
			repaint();
		}
	}


	/**
	 * Draws a white strip at the bottom, two text lines plus 14 pixels tall, with free memory at
	 * its top and total memory at its bottom; a 12-pixel font gives a 38-pixel strip.
	 */
	private void drawMemoryInfo(Graphics g)
	{
		long f = Runtime.getRuntime().freeMemory();
		long t = Runtime.getRuntime().totalMemory();
		String freemem = new StringBuffer().append(f).append(" free").toString();
		String totalmem = new StringBuffer().append(t).append(" total").toString();
		Theme.getInstance().applyFont(g, 0, false);
		int memarea = Theme.getInstance().getFontHeight(0, false) * 2 + 14;
		g.setColor(16777215);
		g.fillRect(0, height - memarea, width, memarea);
		g.setColor(0);
		g.drawString(freemem, 2, height - memarea + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(totalmem, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
	}


	public final void repaintRegion(int i, int j, int k, int l)
	{
		repaint(i, j, k, l);
	}

	/**
	 * Dropping the pending target makes the next paint redraw the whole screen.
	 */
	public final synchronized void requestRepaint()
	{
		pendingContent = null;
		repaint();
	}

	/**
	 * Coalesces partial repaints. The first requester becomes the target, and a repeat from the
	 * same object keeps it. A different object clears it, so paint falls back to a full redraw.
	 * The clip region is passed to repaint either way.
	 */
	public final synchronized void repaintWith(Object obj, int i, int j, int k, int l)
	{
		if (pendingContent == null)
			pendingContent = obj;
		else
		if (pendingContent != obj)
			pendingContent = null;
		repaintRegion(i, j, k, l);
	}

	/**
	 * getContentHeight depends on the toolbar's preferred height, so a PlayerBar change resizes
	 * the content before a full repaint.
	 */
	public final void onRendererChanged(Object obj)
	{
		if (obj instanceof PlayerBar)
		{
			updateContentLayout();
			requestRepaint();
		}
	}

	/**
	 * Recomputes the content size from the side layout width and the space between the bars; does
	 * nothing before content exists.
	 */
	private void updateContentLayout() {
		if (content == null)
			return;
		content.setWidth(getLayoutWidth());
		content.setHeight(getContentHeight());
	}

	/**
	 * A non-empty url is navigated to. With an empty url, a LibrarySection handler shows its
	 * details, and any other handler is ignored.
	 */
	public final void processUrlWithCallback(String url, Object body, Object handler)
	{
		if (Utils.isNonEmpty(url))
			try
			{
				setProperty(url, body);
			}
			catch (AbortException ae)
			{
				handleError(ae);
			}
		else
			if (handler instanceof LibrarySection)
			{
				LibrarySection section = (LibrarySection) handler;
				section.showDetails();
			}
	}

	/**
	 * Forward navigation. Page bytes held by the current content replace body as the payload. The
	 * history is scanned oldest first for a page with the same title whose current element is a
	 * NowPlayingScreen or whose data equals the payload. The first match is shown again, and the
	 * url is loaded only when none matches.
	 */
	public final void setProperty(String url, Object body)
	{
		new StringBuffer().append("ViewManager.processUrl:").append(url).append(" / ").append(body).toString();
		if (url == null)
			return;

		// This local is the payload and shadows the field, which is reached as this.content below.
		Object content = body;
		
		byte[] ba;
		
		if ((ba = this.content.getPageBytes()) != null) {
			content = ba;
		}
		
		Element element = null;
		
		int historySize = history.size();
		
		// reuse a page from the history that shows the same url and data
		for (int i = 0; i < historySize; i++) {
			PageStack pageStack = (PageStack) history.elementAt(i);
			Element currentPage = pageStack.currentPage();
			Object pageData = pageStack.getData();
			
			if (pageStack.getTitle().equals(url) && (currentPage instanceof NowPlayingScreen || pageData != null && pageData.equals(content))) {
				element = currentPage;
				break;
			}
		}
		
		// createPageStack also destroys history pages that fall outside the cache window.
		navigator.setTransition(false, createPageStack());
		navigator.setPayload(url, content);
		if (this.content.isCurrentReady())
			navigator.markEnded();
		
		
		if (element == null) {
			urlRouter.setField(url, content, navigator);
		}
		else {
			navigator.showItem(element, url);
		}
	}

	/**
	 * Passes the url to urlRouter with a null navigator, so no transition is prepared; does
	 * nothing while urlRouter is null.
	 */
	public final void clearProperty(String url, Object body)
	{
		new StringBuffer().append("processActionUrl:").append(url).append(" / ").append(body).toString();
		if (urlRouter != null)
			try
			{
				urlRouter.setField(url, body, null);
			}
			catch (AbortException ae)
			{
				handleError(ae);
			}
	}

	
	/**
	 * Since && binds tighter than ||, the test reads (PageStack and highlighted) or untitled; such
	 * pages are not pushed.
	 */
	public final void pushContent()
	{
		if (content instanceof PageStack && content.isHighlighted() || content.getTitle() == null) {
			new StringBuffer().append("Not stacking content: ").append(content).append(" with Url = ").append(content.getTitle())
			.toString();
		} else {
			new StringBuffer().append("Stacking content: ").append(content).append(" with Url = ").append(content.getTitle())
			.toString();
			history.push(content);
		}
	}


	
	/**
	 * Builds the page for the next navigation, with depth one past the history size, a colour
	 * derived from that depth and this view as every handler. cache.history.cache is read with a
	 * minimum of 1. Entries at index size - cacheSize and below are destroyed unless their current
	 * element is also held above that index. Example: 5 entries and cache 2 visit indexes 3 to 0
	 * and keep index 4.
	 */
	private PageStack createPageStack()
	{
		PageStack page = new PageStack(viewLayout.resolve(width), getContentHeight(), dispatcher);
		page.depth = history.size() + 1;
		page.backgroundColor = Theme.getTextColor(page.depth);
		page.handler = this;
		page.parentHandler = this;
		page.pageListener = this;
		page.setFocused(true);
		int cacheSize = Math.max(1, AppConfig.getInstance().getInt("cache.history.cache", 0));
		// release pages that fall out of the history cache
		for (int i = history.size() - cacheSize; i >= 0; i--)
		{
			PageStack thisPage = (PageStack) history.elementAt(i);
			if (!isInHistory(thisPage.currentPage()))
				thisPage.destroy();
		}
		return page;
	}

	/**
	 * Compares current elements by identity over indexes size - cacheSize + 1 to size - 1, using
	 * the raw setting; size 5 and cache 3 check indexes 3 and 4. A null element never matches.
	 */
	private boolean isInHistory(Element container)
	{
		if (container == null)
			return false;
		int cacheSize = AppConfig.getInstance().getInt("cache.history.cache", 0);
		int size = history.size();
		int first = size - cacheSize + 1;
		if (first < 0)
			first = 0;
		for (int i = first; i < size; i++)
			if (container == ((PageStack) history.elementAt(i)).currentPage())
				return true;

		return false;
	}


	/**
	 * Dismisses the progress indicator, reads the whole response in 1024-byte chunks, decodes it
	 * with the platform default charset, and shows for one second the text between the first
	 * <result> and the first </result>. An empty body or any exception is shown as a POST
	 * exception message instead. A body without both tags shows nothing.
	 */
	public final void onComplete(ResourceRequest connRequest, InputStream downStream, long streamSize)
	{
		DisplayManager.getInstance().dismissProgress();
		
		try
		{
			String start = "<result>";
			String end = "</result>";
			byte[] in = new byte[1024];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int actually_read;
			while ((actually_read = downStream.read(in, 0, in.length)) != -1)
				buffer.write(in, 0, actually_read);
			if (buffer.size() == 0)
				throw new Exception("Unexpected EOF");
			String decoded = new String(buffer.toByteArray());
			int startIndex = decoded.indexOf(start);
			int endIndex = decoded.indexOf(end);
			if (startIndex != -1 && endIndex != -1)
			{
				DisplayManager.getInstance().showMessage(decoded.substring(startIndex + start.length(), endIndex), 1000);
			}
		}
		catch (Exception e)
		{
			DisplayManager.getInstance().showMessage(new StringBuffer().append("POST exception: ").append(e.toString()).toString(), 1000);
		}
	}
	
	public final void onFailure(ResourceRequest cr, Exception e)
	{	
	}

	
	
	/**
	 * Only the content width follows the new layout; the height is left as it is.
	 */
	public final void setViewLayout(Renderable e)
	{
		viewLayout = e;
		content.setWidth(viewLayout.resolve(width));
	}

	/**
	 * For the toolbar, flag picks code 6 or 1, and a list page at its end or start gets that code
	 * with key 0; focus then goes to the content. For any other container, focus goes to the
	 * toolbar only if it is focusable. Otherwise false is returned and nothing changes.
	 */
	public final boolean onSelect(Object container, boolean flag)
	{
		if (busy)
			return false;
		
		boolean tbar;
		
		if (container == toolbar)
		{
			tbar = true;
			busy = true;
			int i = flag ? 6 : 1;
			PageStack stack = content;
			Element current = stack.currentPage();
			if (current instanceof ListPageBase) {
				ListPageBase page = (ListPageBase) current;
				if (i == 1 && page.isAtStart())
					content.handleKey(0, 1);
				else
				if (i == 6 && page.isAtEnd())
					content.handleKey(0, 6);
			}
			busy = false;
		} 
		else
			if (toolbar.isFocusable())
				tbar = false;
			else
				return false;
		setFocus(!tbar);
		redrawContent(false);
		repaint();
		return true;
	}

	/**
	 * A visible overlay's body replaces the soft-key menu for both input and painting.
	 */
	private PopupMenu getActiveBar() {
		PopupMenu active;
		DisplayManager bus = DisplayManager.getInstance();
		if (bus.visible)
			active = bus.getCurrentBody();
		else
			active = menuBar;
		return active;
	}


	/**
	 * When online.dialog is off, goOnline runs at once. Otherwise the navigator's url and data are
	 * saved, and the dialog url is opened through callOnUi, so goOnline can restore that
	 * navigation after the answer.
	 */
	public final void showOnlineDialog()
	{
		AppConfig config = AppConfig.getInstance();
		if (!config.getBoolean("online.dialog", true))
			goOnline(true);
		else
		{
			dialogShown = DisplayManager.getInstance().isProgressShown();
			callOnUi(new Runnable() {

				public final void run()
				{
					pendingUrl = ViewManager.this.navigator.url;
					pendingData = ViewManager.this.navigator.data;
					ViewManager.this.clearProperty("rn1://browser/dialog/online", null);
				}

			});
		}
	}

	/**
	 * Cookie acceptance follows the answer. A progress dialog seen by showOnlineDialog is
	 * dismissed, and the saved url and data go back into the navigator before they are cleared.
	 * Only a true answer fires the browserGoingOnline event.
	 */
	public final void goOnline(boolean online)
	{
		ConnectionManager connection = ConnectionManager.getInstance();
		connection.setAcceptCookies(online);
		if (dialogShown) 
		{
			DisplayManager.getInstance().dismissCurrent();
			dialogShown = false;
		}
		navigator.setPayload(pendingUrl, pendingData);
		pendingData = pendingUrl = null;
		if (online)
			urlRouter.setField("event://browserGoingOnline", null, null);
	}

	/**
	 * Binds the page to its url and the menu bar, and with i true exports its items into the menu.
	 * A selected toolbar that can no longer take focus hands focus back to the content.
	 */
	private void showContent(PageStack page, boolean i)
	{
		urlRouter.bindData(page.title, page, menuBar, i);
		if (i)
			page.exportContent(menuBar);
		toolbar.setContainer(page);
		if (!toolbar.isFocusable() && toolbar.isSelected())
			setFocus(false);
		repaint();
	}

	/**
	 * A press during an unfinished drag is first closed as a release. The press is recorded as
	 * state 0. It goes to an expanded menu, then to a visible overlay when outside the soft-key
	 * area, and then by region: the toolbar takes focus if it is focusable, the content takes
	 * focus and the event, and the soft-key area waits for the release.
	 */
	public final void pointerPressed(int x, int y)
	{
		if (pointerState.started)
			pointerReleased(x, y);
		
		pointerState.reset();
		pointerState.setStart(x, y);
		pointerState.state = 0;
		
		PopupMenu bar = getActiveBar();
		
		if (bar.expanded)
		{
			bar.handlePointer(pointerState);
			return;
		}
		
		int region = getRegion(y);
		
		if (region != 2 && DisplayManager.getInstance().visible)
		{
			DisplayManager.getInstance().dispatchEvent(pointerState);
			return;
		}
		switch (region)
		{
			default:
				if (!content.isFocused())
					setFocus(false);
				content.handleInput(pointerState);
				break;
			case 0:
				if (!toolbar.isFocusable())
					break;
				if (!toolbar.isSelected())
					setFocus(true);
				toolbar.indexOf(pointerState);
				break;
			case 2:
				break;
		}
		repaint();
	}

	/**
	 * Focus is exclusive: true gives it to the toolbar and takes it from the content, and false
	 * does the reverse.
	 */
	private void setFocus(boolean isFocused)
	{
		toolbar.setFocused(isFocused);
		content.setFocused(!isFocused);
	}

	/**
	 * Ends a started drag as a tap (state 3) when both deltas are within 2 pixels, otherwise as
	 * state 4, and dispatches it through handlePointerAction. Without a drag, the release is state
	 * 1 and is routed like a press, with taps turned into synthetic fire or soft-key presses.
	 */
	public final void pointerReleased(int x, int y)
	{
		if (pointerState.started)
		{
			if (Math.abs(pointerState.getDeltaX()) <= 2 && Math.abs(pointerState.getDeltaY()) <= 2)
				pointerState.state = 3;
			else
				pointerState.state = 4;
			handlePointerAction();
			pointerState.started = false;
			return;
		}
		pointerState.state = 1;
		PopupMenu bar = getActiveBar();
		if (bar.expanded)
		{
			bar.handlePointer(pointerState);
			repaint();
			return;
		}
		int region = getRegion(y);
		if (region != 2 && DisplayManager.getInstance().visible)
		{
			DisplayManager.getInstance().dispatchEvent(pointerState);
			return;
		}
		switch (region)
		{
			case 0:
				int i;
				if (!toolbar.isFocusable())
					break;
				i = toolbar.indexOf(pointerState);
				// Only result 3 from the toolbar becomes a fire press through key code 10.
				if (i != 3)
					break;
				keyPressed(10);
				break;
			default:
				// Content result 3 is likewise turned into a fire press.
				if (content.handleInput(pointerState) == 3)
					keyPressed(10);
				break;
			case 2:
				// soft key area: left third, right third, middle acts as fire
				if (pointerState.getStartX() < getWidth() / 3)
				{
					keyPressed(getLeftSoftKey());
					break;
				}
				if (pointerState.getStartX() > (2 * getWidth()) / 3)
				{
					keyPressed(getRightSoftKey());
					break;
				}
				keyPressed(-5);
				break;
		}
		pointerState.reset();
		pointerState.reset();
	}

	// 0 = toolbar, 1 = content, 2 = soft key bar
	private int getRegion(int y)
	{
		// The toolbar test comes first, and y equal to getHeight() - itemSpan still counts as
		// content.
		if (y < toolbar.getPreferredHeight())
			return 0;
		if (y > getHeight() - menuBar.itemSpan)
			return 2;
		else
			return 1;
	}


	/**
	 * Moves are not dispatched until isDragged reports a drag. The first such move resets tap
	 * counting and marks the gesture started and clicked. Tap count, velocity and start point
	 * update on every move, so the next delta is measured from here.
	 */
	public final void pointerDragged(int x, int y)
	{
		pointerState.setDelta(x, y);
		pointerState.setDrag(x, y);
		boolean flag = true;
		
		if (!pointerState.started)
			if (pointerState.isDragged())
			{
				pointerState.resetTaps();
				pointerState.started = true;
				pointerState.marked = true;
				pointerState.markClicked();
			} 
			else
				flag = false;
		
		pointerState.countTap();
		pointerState.computeVelocity();
		pointerState.setStart(x, y);
		pointerState.state = 2;
		
		if (flag)
			handlePointerAction();
	}


	/**
	 * Ignored during a page transition. The overlay and the expanded menu always count as handled
	 * (1). For any other result, a tap in state 3 becomes a fire press with code -5.
	 */
	private void handlePointerAction()
	{
		if (!navigator.isDone())
			return;
			
		int consumed;
		
		DisplayManager bus = DisplayManager.getInstance();
		
		if (bus.visible)
		{
			bus.dispatchEvent(pointerState);
			consumed = 1;
		} 
		else
		{
			PopupMenu bar = getActiveBar();
			if (bar.expanded)
			{
				bar.handlePointer(pointerState);
				consumed = 1;
			} 
			else
			{
				if (toolbar.isSelected())
					consumed = toolbar.indexOf(pointerState);
				else
					consumed = content.handleInput(pointerState);
			}
		}
		if (consumed != 1 && pointerState.state == 3)
			keyPressed(-5);
	}


	/**
	 * Only AbortException reaches the ErrorHandler; other exceptions are dropped.
	 */
	public final void handleError(Exception e)
	{
		if (e instanceof AbortException)
			errorHandler.handle((AbortException) e);
	}

	/**
	 * Reapplies bindings and the toolbar for the current page, with flag as the menu-export switch
	 * of showContent.
	 */
	public final void redrawContent(boolean flag)
	{
		if (content instanceof PageStack)
			showContent(content, flag);
	}


	
	/**
	 * Swaps in the new page, gives it focus and unhighlights the old one. After a transition, the
	 * old page is destroyed unless its current element is still held in the cache window.
	 */
	public final void setContent(PageStack newStack, boolean transition)
	{
		new StringBuffer().append("setContentEndTransition").append(newStack).toString();
		PageStack page = content;
		content = newStack;
		setFocus(false);
		page.setHighlighted(false);
		if (transition && !isInHistory(page.currentPage()))
			page.destroy();
	}

	public final int getHistorySize()
	{
		return history.size();
	}

	public final int getLayoutWidth()
	{
		return viewLayout.resolve(width);
	}

	/**
	 * flag true unhighlights the content; false highlights it again and moves focus to it from the
	 * toolbar.
	 */
	public final void setDisplayed(boolean flag)
	{
		content.setHighlighted(!flag);
		if (!flag)
			setFocus(false);
	}

	public final void setMidlet(MozartMidlet g)
	{
		midletRef = g;
		appHost.midlet = midletRef;
	}

	/**
	 * Stores the size, sets Theme busy for landscape (wider than tall), and then updates the
	 * toolbar, overlays, menu and content. The content comes last because its height subtracts the
	 * toolbar and menu.
	 */
	private void onScreenSizeChanged(int w, int h) 
	{
		new StringBuffer().append("onScreenSizeChanged to ").append(w).append(" x ").append(h).toString();
		width = w;
		height = h;
		if (w > h)
			Theme.setBusy(true);
		else
			Theme.setBusy(false);
	
		toolbar.setSelectedIndex(width);
		DisplayManager.getInstance().setScreenSize(width, height);
		menuBar.reset(width, height);
	
		updateContentLayout();
	}

	/**
	 * By default uses Display.callSerially. With use.native.call.serially off, the runnable is
	 * queued and a full repaint requested, so the next paint runs it first.
	 */
	public final void callOnUi(Runnable runnable)
	{
		if (AppConfig.getInstance().getBoolean("use.native.call.serially", true))
		{
			display.callSerially(runnable);
			return;
		}
		synchronized (pendingRunnables)
		{
			pendingRunnables.addElement(runnable);
		}
		requestRepaint();
	}

	// runs the calls queued by callOnUi when native serial calls are disabled
	private void runPendingCalls()
	{
		if (!AppConfig.getInstance().getBoolean("use.native.call.serially", true))
		{
			Vector calls;
			int i;
			synchronized (pendingRunnables)
			{
				// The queue is swapped for a new Vector under the lock, so runnables run without
				// holding it and calls they enqueue wait for the next frame; an exception in one
				// runnable does not stop the rest.
				calls = pendingRunnables;
				pendingRunnables = new Vector();
				i = 0;
			}
			for (; i < calls.size(); i++)
			{
				Runnable runnable = (Runnable) calls.elementAt(i);
				try
				{
					runnable.run();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Remembers the highlight, so restoreContent re-highlights only a page that was highlighted
	 * before.
	 */
	public final void disableContent()
	{
		resumeContent = content.isHighlighted();
		content.setHighlighted(false);
	}

	public final void restoreContent()
	{
		if (resumeContent)
			content.setHighlighted(true);
	}


	/**
	 * Runs queued UI calls, clears the translation, takes the repaint target under the lock and
	 * handles a size change before measuring. Then it draws the content, the optional pointer
	 * strips, the overlay, the active menu and the debug info, in that order.
	 */
	public final void paint(Graphics g) 
	{
		runPendingCalls();
		resetTranslate(g);
		
		Object targetItem = null;
		synchronized (this) 
		{
			targetItem = pendingContent;
			pendingContent = null;
		}
		
		int currentWidth = getWidth();
		int currentHeight = getHeight();
		
		if (currentWidth != width || currentHeight != height) 
		{
			onScreenSizeChanged(currentWidth, currentHeight);
		}
		
		int contentHeight = getContentHeight();
		int offsetY = toolbar.getPreferredHeight();
		
		viewLayout.paint(g, width, height, offsetY);
		
		// partial repaint of a single item
		if (navigator != null && navigator.isDone() && targetItem != null && g.getClipHeight() < height) 
		{
			if (targetItem == toolbar)
				toolbar.paint(g);
			else 
			{
				// The content origin is shifted right by the side layout's count and down by the
				// toolbar height.
				g.translate(viewLayout.getCount(), offsetY);
				paintWithTarget(g, content, targetItem);
			}
			
			resetTranslate(g);
			g.setClip(0, 0, width, height);
		} 
		else 
		{
			paintContent(g, offsetY, contentHeight, targetItem);
			g.setClip(0, 0, width, height);
		}
		
		// The loading and selection strips are drawn only when pointer_events.available is set.
		if (getConfigBoolean("pointer_events.available", false)) 
		{
			resetTranslate(g);
			int rendererOffset = viewLayout.getCount();
			g.translate(rendererOffset, offsetY);
			
			// padding is half the height of image 59, so each strip, at twice padding, is as tall
			// as that image.
			int padding = ImageCache.imageHeight(59) >> 1;

			if (content.isCurrentLoading())
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth() - (rendererOffset << 1), padding << 1);
				g.drawImage(ImageCache.loadImage(59), (getWidth() >> 1) - rendererOffset, 0, Graphics.TOP | Graphics.HCENTER);
			}
			
			if (content.isCurrentSelected())
			{
				// With padding 10 and content height 200, the second strip starts at 200 - 10 - 5
				// - 1 = 184.
				g.translate(0, contentHeight - padding - (padding >> 1) - 1);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth() - (rendererOffset << 1), padding << 1);
				g.drawImage(ImageCache.loadImage(60), (getWidth() >> 1) - rendererOffset, 0,
						Graphics.TOP | Graphics.HCENTER);
			}
			resetTranslate(g);
		}

		if (DisplayManager.getInstance().visible)
			 DisplayManager.getInstance().paint(g);
			
		getActiveBar().paint(g);
		
		if (showMemory)
			drawMemoryInfo(g);
		
		// Each fps frame requests another repaint, so painting runs without pause while this
		// display is on.
		if (showFps) 
		{
			String fpsString = new StringBuffer().append(fps).append(" fps").toString();
			
			int fontHeight = Theme.getInstance().getFontHeight(0, false);
			Font font = Theme.getInstance().getFont(0, true);
			int fontWidth = font.stringWidth(fpsString);
			// A 16-pixel font on a 320-pixel screen puts the label at y = 320 - 8 - 10 = 302.
			int fpsY = currentHeight - (fontHeight >> 1) - 10;
			int padding = 10;
			int fpsX = currentWidth - fontWidth - padding - 5;
			
			g.setColor(255, 255, 255);
			g.fillRect(fpsX, fpsY, fontWidth, fontHeight);
			g.setColor(0x000000);
			g.drawString(fpsString, fpsX, fpsY, Graphics.TOP | Graphics.LEFT);
			
			frameCount++;
			repaint();
		}
	}

	private static boolean getConfigBoolean(String key, boolean defaultValue) 
	{
		return AppConfig.getInstance().getBoolean(key, defaultValue);
	}


	/**
	 * navigator.state picks how the current and target pages are offset by navigator.frame and
	 * clipped. When no transition runs, state 0 hits default and paints the current page or only
	 * the target item.
	 */
	private void paintContent(Graphics g, int offsetY, int contentHeight, Object targetItem)
	{
		toolbar.paint(g);
		int transition = 0;
		PageStack targetPage = null;
		int frame = 0;
		
		if (!navigator.isDone()) {
			transition = navigator.state;
			targetPage = navigator.target;
			frame = navigator.frame;
		}
		
		PageStack currentPage = this.content;
		
		g.translate(viewLayout.getCount(), offsetY);
		
		// draws the current and the target page according to the running transition
		switch (transition) 
		{
		default:
			paintWithTarget(g, currentPage, targetItem);
			break;
		case 1:
			// At frame 50 of 200, the current page shows rows 50 to 200 in place, and the target
			// is shifted up 150 so its last 50 rows fill the top.
			g.setClip(0, frame, width, contentHeight - frame);
			currentPage.paintTransition(g);
			
			g.translate(0, frame - contentHeight);
			g.setClip(0, 0, width, contentHeight);
			targetPage.paintTransition(g);
			break;
		case 2:
			g.setClip(0, 0, width, contentHeight);
			targetPage.paintTransition(g);
			
			g.translate(0, -frame);
			g.setClip(0, 0, width, contentHeight);
			currentPage.paintTransition(g);
			break;
		case 5:
			currentPage.paintTransition(g);
			g.translate(frame, 0);
			g.setClip(0, 0, width - frame, contentHeight);
			targetPage.paintTransition(g);
			break;
		case 3:
			currentPage.paintTransition(g);
			g.translate(0, frame);
			g.setClip(0, 0, width, contentHeight - frame);
			targetPage.paintTransition(g);
			break;
		case 4:
			// The target fills the top frame rows, and the current page is pushed down by frame
			// and clipped to the rest.
			g.setClip(0, 0, width, frame);
			targetPage.paintTransition(g);

			g.translate(0, frame);
			g.setClip(0, 0, width, contentHeight - frame);
			currentPage.paintTransition(g);
			break;
		case 6:
			currentPage.paintTransition(g);
			g.translate(-frame, 0);
			g.setClip(0, 0, width, contentHeight);
			targetPage.paintTransition(g);
			break;
		}
		resetTranslate(g);
	}

	/**
	 * Moves back by the current offsets, undoing every accumulated translation.
	 */
	private static void resetTranslate(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	/**
	 * Only an Item target is drawn alone through paintCurrent, and only when the clip starts below
	 * y 0; otherwise the whole page is painted.
	 */
	private static void paintWithTarget(Graphics g, PageStack target, Object renderable) 
	{
		Item targetItem = null;
		if (renderable != null && renderable instanceof Item)
		{
			targetItem = (Item)renderable;
		}
		
		if (targetItem != null && g.getClipY() > 0) 
		{
			if (target instanceof PageStack)
			{
				PageStack parent = target;
				parent.paintCurrent(g, targetItem);
			}
		} 
		else
		{
			target.paintTransition(g);
		}
	}

	/**
	 * Space between the top bar and the menu: a 320-pixel height, a 30-pixel menu span and a
	 * 40-pixel toolbar give 250.
	 */
	public final int getContentHeight()
	{
		return height - menuBar.itemSpan - toolbar.getPreferredHeight();
	}


	private static void setLeftSoftKey(int i)
	{
		leftSoftKey = i;
	}

	public static int getLeftSoftKey()
	{
		return leftSoftKey;
	}

	private static void setRightSoftKey(int i)
	{
		rightSoftKey = i;
	}

	public static int getRightSoftKey()
	{
		return rightSoftKey;
	}

	private static void setBackSoftKey(int i)
	{
		backSoftKey = i;
	}

	private static int getBackSoftKey()
	{
		return backSoftKey;
	}


}
