/*
 * Routes URLs and events from the view layer: fixed names such as back and exit, startup actions
 * queued in a history list, lifecycle events broadcast to registered binders, commands registered
 * through addCommand, and prelisten, channel and page URLs. It also fills the popup menu for the
 * current page. showFirst and popHistory replay the queued history one entry at a time through
 * setField.
 */
package unnamed;

import java.util.Vector;

public final class UrlNavigator extends AbstractRequestHandler {

	/**
	 * Parallel to commandListeners: index i of both comes from one addCommand call.
	 */
	private String[] commandUrls;

	private DataBinder[] commandListeners;

	/**
	 * Created on first use and set back to null once its last entry has been shown.
	 */
	private Vector history;

	public boolean skipStoreItems = false;

	public UrlNavigator(ViewManager owner) {
		super(owner);
		commandUrls = new String[0];
		commandListeners = new DataBinder[0];
	}
	
	/**
	 * Grows both arrays by one, e.g. with 2 commands the new arrays have length 3, entries 0 to 1
	 * are copied and the new pair lands at index 2.
	 */
	public final void addCommand(String url, DataBinder binder) {
		String[] cmdUrls = new String[commandUrls.length + 1];
		DataBinder[] cmdListeners = new DataBinder[commandUrls.length + 1];
		int count = cmdUrls.length - 1;
		if (count > 0) {
			System.arraycopy(commandUrls, 0, cmdUrls, 0, count);
			System.arraycopy(commandListeners, 0, cmdListeners, 0, count);
		}
		commandUrls = cmdUrls;
		commandListeners = cmdListeners;
		commandUrls[count] = url;
		commandListeners[count] = binder;
	}

	public final void setField(String name, Object key, PageTransition req) {
		System.out.println("Root URL: " + name);
		if ("back".equals(name)) {
			owner.goBack(false);
		} else if ("exit".equals(name)) {
			owner.exit();
		} else if ("event://appStartup".equals(name)) {
			showFirst();
		} else if ("startupActionDone".equals(name)) {
			popHistory();
		} else if ("beginStartupActions".equals(name)) {
			showFirst();
		} else if (name.startsWith("event://")) {
			if (req != null) {
				throw new IllegalArgumentException ("Unexpected transition parameter. Lifecycle events should not have a transition object");
			}
			broadcast(name, key, commandListeners);
		} else if (dispatchByPrefix(commandUrls, commandListeners, name, key, req)) {
		} else {
			if (name.startsWith("prelisten://")) {
				MediaNode root = (MediaNode) key;
				MediaNode track = root.childAt(0);
				String tripleT = name.substring(12, 17);
				String pageIndexStr = name.substring(name.lastIndexOf('=') + 1);
				int pageIndex = Integer.parseInt(pageIndexStr);
				if ("track".equals(tripleT)) {
					int trid = ((Integer) track.getAttribute(40)).intValue();
				}
				MetaDataListener.getInstance().prelisten(root, pageIndex);
			} else if (!Theme.isMediaUrl(name)) {
				if (req != null) {
					req.loadBytes(name, (byte[])key);
				}
			} else if (name.startsWith("rhap://channel?")) {
				MetaDataListener.getInstance().loadChannel(name, (String)key);
			}
		}
	}

	public final void bindData(String page, PageStack top, PopupMenu menu, boolean first) {
		if (first) {
			menu.clearAll();
		}
		boolean trackFocus = false;
		// True whenever top is non-null; an unfocused current page supplies its child entries to
		// columns 14 and 2.
		if (top instanceof PageStack) {
			PageStack pages = top;
			Element element = pages.currentPage();
			if (element != null) {
				trackFocus = element.isFocused();
				if (!trackFocus) {
					Vector vct = element.getChildren();
					if (vct != null) {
						menu.clearColumn(14);
						menu.clearColumn(2);
						int count = vct.size();
						for (int i = 0; i < count; i ++) {
							MenuEntry me = (MenuEntry) vct.elementAt(i);
							if (me != null) {
								menu.addEntry(me);
							}
						}
					}
				}
			}
		}
		int cnt;
		
		// check whether the home page is shown
		boolean homepage = false;
		if (page != null) {
			homepage = page.equals(AppConfig.getInstance().get("homepage.url"));
			if (homepage) {
				this.owner.upgradeHelper();
			}
		}
		
		// Store items are added only while column 10 is empty and skipStoreItems is false.
		boolean checkApp = (menu.itemCount(10) == 0);
		if (!skipStoreItems && checkApp) {
			menu.addEntry(LocaleResources.getMenuItem(3));
			boolean storeMode = AppConfig.getInstance().getBoolean("mode.store", true);
			menu.addEntry(LocaleResources.getMenuItem(4));
			if (storeMode) {
				menu.addEntry(LocaleResources.getMenuItem(6));
				menu.addEntry(LocaleResources.getMenuItem(9));
			} else {
				menu.addEntry(LocaleResources.getMenuItem(5));
				menu.addEntry(LocaleResources.getMenuItem(6));
				menu.addEntry(LocaleResources.getMenuItem(9));
				menu.addEntry(LocaleResources.getMenuItem(0));				
			}
		}
		// Without track focus, the home page replaces column 14 with item 1; other pages get item
		// 7 only when column 14 is empty and there is history.
		if (!trackFocus) {
			if (homepage) {
				menu.clearColumn(14);
				menu.addEntry(LocaleResources.getMenuItem(1));				
			}
			else if (menu.itemCount(14) == 0 && owner.getHistorySize() > 0){
				menu.addEntry(LocaleResources.getMenuItem(7));				
			}
		}
		cnt = menu.itemCount(10);
		// Only column-10 items whose subtitle equals the current page stay enabled.
		for (int i = 0; i < cnt; i++) {
			MenuEntry me = menu.getItem(10, i);
			me.enabled = me.subtitle.equals(page);
		}
		
		MenuEntry playItem;
		boolean playTrack;
		// Item 0 is always enabled on the current-track page, elsewhere only when the player state
		// is not 1.
		if (Theme.isCurrentTrackPage()) {
			playItem = LocaleResources.getMenuItem(0);
			playTrack = true;
		} else {
			playItem = LocaleResources.getMenuItem(0);
			playTrack = AudioPlayer.getInstance().getState() != 1;
		}
		playItem.enabled = playTrack;
		
		DownloadController.updateNowDownloadingState(page);
	}
	
	public final void navigateTo(String url) {
		pushHistory(url, -1);
	}
	
	/**
	 * A negative index appends; otherwise the target is inserted at that position.
	 */
	private void pushHistory(String target, int index) {
		if (history == null) {
			history = new Vector();
		}
		if (index < 0) {
			history.addElement(target);
		} else {
			history.insertElementAt(target, index);
		}
	}
	
	/**
	 * Drops the head entry, then shows the next one.
	 */
	private void popHistory() {
		if (history != null) {
			history.removeElementAt(0);
		}
		showFirst();
	}

	/**
	 * Dispatches the head URL through setField with no key or transition; entries stay until
	 * popHistory removes them.
	 */
	private void showFirst() {
		if (history == null || history.size() <= 0) {
			return;
		}
		String url = (String) history.firstElement();
		try {
			this.setField(url, null, null);
		} catch (AbortException ae) {
			AbortException forward = null;
			// Codes 60004 to 60007 are reported as ReturnCodeException(68888); any other code is
			// passed on unchanged.
			switch (ae.getCode()) {
			case 60004:
			case 60005:
			case 60006:
			case 60007:
				forward = new ReturnCodeException(68888);
				break;
			}
			if (forward == null) {
				forward = ae;
			}
			this.owner.handleError(forward);
		}
		// A single remaining entry clears the list, so the next navigateTo starts a new one.
		if (history != null && history.size() == 1) {
			history.removeAllElements();
			history = null;
		}
	}
	
}
