/*
 * Shows the download queue from ObjectCache slot 0 as a list of items under a resume/suspend
 * button, with menu filters to delete a task or move it to the top or bottom. Items are built in
 * restoreItems when the screen is shown, which also registers the screen as a queue listener, and
 * they are stripped in saveItems when it is hidden. Queue events can arrive on any thread, so
 * onEvent reposts them to the UI thread. There dispatchEvent adds, removes or rebuilds items and
 * syncs the resume button. Commands in updateEnabled and handleCommand are matched with ==, so
 * only the identical String instances (such as these interned literals) match.
 */
package unnamed;

import java.util.Vector;

public final class DownloadsScreen extends BrowserMenuScreen implements PlayerListener2 {
	/**
	 * Shared queue; every enablement check and command reads it rather than the list items.
	 */
	private DownloadManager2 downloadQueue;
	private PlayerController player;
	/**
	 * Kept so onSelect can ask the command handler for its sort key; replaced on every onRefresh.
	 */
	private MenuItem deleteButton;
	/**
	 * Also the last-resort focus target when removeItem drops the focused item.
	 */
	private ArrowButton resumeButton;
	/**
	 * Created lazily by getPlaceholderItem and shown only while the queue has no tasks.
	 */
	private TextLabel2 placeholderItem;
	/**
	 * Items flagged by event 102; refreshAll puts them back into the pane before the queue items,
	 * and onHide clears them.
	 */
	private Vector selectedItems;

	public DownloadsScreen(String title) {
		super(title);
		downloadQueue = (DownloadManager2)ObjectCache.get(0);
		player = (PlayerController)ObjectCache.get(5);
		selectedItems = new Vector();
		setExpanded(true);
	}

	public final void onLoad() {
		addGotoItem("rn1://localLib/memoryUsage");
		addPlaceholder();
		// updateResumeState sets this button to state 1 while the queue is paused and 0 otherwise,
		// on each show and on queue events 102, 103, 106 and 108.
		resumeButton = addIconItem("/resume_downloads.png", "/resume_downloads_h.png", 155, 154, "com.altarel.mozart.downloads.suspendresume", this);
		addPlaceholder();
		addTextItem(38);
	}

	public final void onRefresh() {
		// Filters are rebuilt from scratch on each refresh; the back item is borrowed from the
		// host, which must therefore be a LocalLibraryPage or the cast throws.
		clearFilters();
		deleteButton = new MenuItem(Localizer.getString(175), 7, -51, "com.altarel.mozart.downloads.delete", this);
		MenuItem moveToTopItem = new MenuItem(Localizer.getString(176), 7, -51, "com.altarel.mozart.downloads.movetotop", this);
		MenuItem moveToBottomItem = new MenuItem(Localizer.getString(177), 7, -51, "com.altarel.mozart.downloads.movetobot", this);
		deleteButton.setMask(125);
		moveToTopItem.setMask(125);
		moveToBottomItem.setMask(125);
		addFilter(deleteButton);
		addFilter(moveToTopItem);
		addFilter(moveToBottomItem);
		addFilter(((LocalLibraryPage)this.host).backItem);
	}

	private Widget2 getPlaceholderItem() {
		if(null == placeholderItem) {
			placeholderItem = createResText(101);
		}
		return placeholderItem;
	}

	private ChoiceItem getSelectedItem() {
		Widget2 focus;
		// Focus on anything other than a ChoiceItem, such as the resume button, counts as no
		// selection.
		return (focus = getFocusedChild()) != null && focus instanceof ChoiceItem ? (ChoiceItem)focus : null;
	}

	private long getSelectedId() {
		ChoiceItem item;
		// -1 stands for no selection.
		return (item = getSelectedItem()) != null ? item.getId() : -1L;
	}

	private DownloadTask getSelectedEntry() {
		// Callers treat a null result as a selected item that has no queued task.
		return downloadQueue.findTaskById(getSelectedId());
	}

	private ChoiceItem findItemById(long id) {
		Vector items = getPrimaryPaneItems();
		// Scans from the last item backward and returns the first ChoiceItem whose containsId
		// accepts the id, or null.
		for(int i = items.size() - 1; i >= 0; i--) {
			Widget2 widget;
			ChoiceItem item;
			if((widget = (Widget2)items.elementAt(i)) instanceof ChoiceItem && (item = (ChoiceItem)widget).containsId(id)) {
				return item;
			}
		}
		return null;
	}

	private ChoiceItem addItem(DownloadTask task) {
		DownloadState request = task.request;
		int downloadId = request.downloadId;
		long lastModified = request.lastModified;
		// Label reads "name - contentType".
		String text = new StringBuffer().append(request.name).append(" - ").append(request.contentType).toString();
		String[] iconPath;
		// Only slot 3 of the six icon slots is filled: store mode 0 uses the album URI for
		// request.startType, mode 1 the track URL for downloadId, and any other mode leaves every
		// slot null.
		switch(player.getStoreMode()) {
			case 0:
				iconPath = new String[]{null, null, null, AlbumScreen.getAlbumSidUri(request.startType), null, null};
				break;
			case 1:
				iconPath = new String[]{null, null, null, UrlBuilder.buildTrackUrl(downloadId), null, null};
				break;
			default:
				iconPath = new String[]{null, null, null, null, null, null};
				break;
		}
		// The placeholder is dropped first so it never sits beside real items; the new item routes
		// its select action back to this screen.
		removeFromPrimaryPane(getPlaceholderItem());
		ChoiceItem item;
		(item = addDownloadItem(iconPath, downloadId, lastModified, null, null, text, true)).setActionTarget((CommandHandler)this);
		item.setAction("com.altarel.mobile.ui.downloads.select");
		return item;
	}

	private void removeItem(ChoiceItem item) {
		if(null == item) {
			return;
		}
		// Focus moves before removal so it never rests on a detached widget: to the next item in
		// the pane, else to the previous one if it is a ChoiceItem, else to the resume button. For
		// [A, B, C] with C focused, index 2 is the last, so focus goes to B.
		if(getFocusedChild() == item) {
			int itemCount;
			Vector items = getPrimaryPaneItems();
			Widget2 newFocus;
			int index;
			if((index = items.indexOf(item)) < (itemCount = items.size()) - 1) {
				newFocus = (Widget2)items.elementAt(index + 1);
			} else if(index - 1 >= 0 && items.elementAt(index - 1) instanceof ChoiceItem) {
				newFocus = (Widget2)items.elementAt(index - 1);
			} else {
				newFocus = resumeButton;
			}
			setFocusedChild(newFocus, false);
		}
		removeFromPrimaryPane(item);
	}

	// Removes the contiguous run of download items from the content pane.
	private void updateSelectionRange() {
		// Finds the index of the first ChoiceItem, then counts the ChoiceItems that follow it
		// without a break. For [X, Y, A, B, C, Z] with only A to C being ChoiceItems, this is
		// removeRange(2, 3); with no ChoiceItem nothing is removed. The pane must be a
		// SeparatedList for the cast.
		Vector items = getPrimaryPaneItems();
		int itemCount = items.size();
		int previousItemIndex = -1;
		int selectedItemCount = 0;
		int i;
		for(i = 0; i < itemCount; i++) {
			Widget2 item;
			if((item = (Widget2)items.elementAt(i)) instanceof ChoiceItem) {
				previousItemIndex = i;
				break;
			}
		}

		Widget2 item;
		// Starts at the first item found; if none was found, i already equals itemCount and this
		// loop is skipped.
		for(; i < itemCount && (item = (Widget2)items.elementAt(i)) instanceof ChoiceItem; i++) {
			selectedItemCount++;
		}
		if(previousItemIndex != -1) {
			((SeparatedList)getPrimaryPane()).removeRange(previousItemIndex, selectedItemCount);
		}
	}

	private boolean canDelete(DownloadTask task) {
		// Allowed only for a task still found in the queue by its lastModified value. While the
		// queue is paused any such task may go; while it runs, every task but the current one may.
		if(null == task) {
			return false;
		}
		if(null == downloadQueue.findTaskById(task.request.lastModified)) {
			return false;
		}
		if(downloadQueue.isPaused()) {
			return true;
		}
		if((downloadQueue.getCurrent()) == task) {
			return false;
		}
		return true;
	}

	private boolean canMoveToTop(DownloadTask task) {
		if(null == task) {
			return false;
		}
		// Only states 0 and 4 may move, and only when the task directly before it in the queue is
		// also in state 0 or 4. The first task has no predecessor, so it never moves up.
		if(task.state != 0 && task.state != 4) {
			return false;
		} else {
			DownloadTask prevTask = null;
			Vector allTasks = downloadQueue.getAllTasks();
			for(int i = 0; i < allTasks.size(); i++) {
				DownloadTask testTask;
				if((testTask = (DownloadTask)allTasks.elementAt(i)) == task && i > 0) {
					prevTask = (DownloadTask)allTasks.elementAt(i - 1);
					break;
				}
			}
			if(prevTask != null && (prevTask.state == 0 || prevTask.state == 4)) {
				return true;
			}
			return false;
		}
	}

	private boolean canMoveToBottom(DownloadTask task) {
		if(null == task) {
			return false;
		}
		// Same state rule as moving up; allowed unless the task is already the queue's last
		// element.
		if(task.state != 0 && task.state != 4) {
			return false;
		}
		Vector allTasks;
		DownloadTask lastTask;
		if((lastTask = (DownloadTask)(allTasks = downloadQueue.getAllTasks()).lastElement()) != null && task != lastTask) {
			return true;
		}
		return false;
	}

	public final boolean updateEnabled(String command, MenuItem2 item) {
		// Resume is enabled only while the queue holds at least one task.
		if("com.altarel.mozart.downloads.suspendresume" == command) {
			item.setEnabled(downloadQueue.getAllTasks().size()>0);
		} else if("com.altarel.mozart.downloads.movetotop" == command) {
			item.setEnabled(canMoveToTop(getSelectedEntry()));
		} else if("com.altarel.mozart.downloads.movetobot" == command) {
			item.setEnabled(canMoveToBottom(getSelectedEntry()));
		} else if("com.altarel.mozart.downloads.delete" == command) {
			DownloadTask selectedTask;
			ChoiceItem selectedItem;
			// A selected item with a queued task uses canDelete; one without a task can be deleted
			// only when its state is 5.
			if((selectedTask = getSelectedEntry()) != null) {
				item.setEnabled(canDelete(selectedTask));
			} else {
				item.setEnabled((selectedItem = getSelectedItem()) != null && selectedItem.getState() == 5);
			}
		} else if(item instanceof ChoiceItem) {
			item.setEnabled(true);
		} else {
			return super.updateEnabled(command, item);
		}
		return true;
	}

	public final boolean handleCommand(String command, MenuItem2 item) {
		if("com.altarel.mozart.downloads.suspendresume" == command) {
			toggleSuspend();
		} else if("com.altarel.mozart.downloads.movetotop" == command) {
			moveToTop();
		} else if("com.altarel.mozart.downloads.movetobot" == command) {
			moveToBottom();
		} else if("com.altarel.mozart.downloads.delete" == command) {
			deleteSelected();
		} else if("com.altarel.mobile.ui.downloads.select" == command) {
			onSelect(item);
		} else {
			return super.handleCommand(command, item);
		}
		return true;
	}

	private void onSelect(MenuItem2 item) {
		String target;
		// A String payload is a navigation target for the host; otherwise the command handler's
		// sort key for deleteButton is passed to the display state's onData.
		if((target = (String)item.getPayload()) != null) {
			this.host.navigate(target, null);
			return;
		}
		BaseMidlet midlet;
		ItemFilter commandHandler = (midlet = BaseMidlet.getInstance()).commandHandler;
		DockedPanel displayState = midlet.getDisplayState();
		Object sortKey = commandHandler.getSortKey(deleteButton);
		displayState.onData(sortKey);
	}

	private void toggleSuspend() {
		// While paused, resuming goes ahead only if canSuspendWithoutWarning allows it; otherwise
		// the warning dialog is shown and the queue stays paused. While running, the queue is
		// paused directly.
		if(downloadQueue.isPaused()) {
			if(canSuspendWithoutWarning()) {
				downloadQueue.resume();
			} else {
				showSuspendWarning();
			}
		} else {
			downloadQueue.pause(false);
		}
	}

	/**
	 * Decides from the first task only. Remaining is getTotalSize() - downloadedBytes; if that is
	 * zero or less, or the elapsed time exceeds it, the answer is true. Otherwise the cleanup
	 * manager and ayce support must both be on and store mode off. RecencyScorer.select of the
	 * absolute difference must then be at least that difference.
	 */
	private static boolean canSuspendWithoutWarning() {
		DownloadManager2 dm;
		Vector pending;
		if((pending = (dm = ((DownloadManager2)ObjectCache.get(0))).getAllTasks()).size() == 0) {
			return true;
		}
		DownloadTask task = (DownloadTask)pending.firstElement();
		DownloadState requestInfo;
		long timeUntilExp;
		if((timeUntilExp = (requestInfo = task.request).getTotalSize() - task.downloadedBytes) <= 0L) {
			return true;
		}
		long currentTime;
		long timeBeforeExp;
		// Example: a total of 1000 with 400 downloaded leaves 600. An elapsed time of 700 gives
		// 100 > 0 and returns true, while 500 gives -100, so the config flags and select(100) >=
		// 100 decide.
		if((timeBeforeExp = (currentTime = StringUtil.getElapsedTime()) - timeUntilExp) <= 0L) {
			boolean enableCleanupMgr = AppConfig.getInstance().getBoolean("enable.cleanup.manager", false);
			boolean allowSubsUrl = AppConfig.getInstance().getBoolean("ayce.support", false);
			boolean storeMode = AppConfig.getInstance().getBoolean("mode.store", false);
			if(!enableCleanupMgr || !allowSubsUrl || storeMode) {
				return false;
			}
			RecencyScorer recencyScorer = RecencyScorer.getInstance();
			long timeBeforeExpAbs;
			long timeBeforeExpEst;
			if((timeBeforeExpEst = recencyScorer.select((timeBeforeExpAbs = Math.abs(timeBeforeExp)))) < timeBeforeExpAbs) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows one dialog with message string 172 and a single command labelled string 87; resuming
	 * is not retried from here.
	 */
	private void showSuspendWarning() {
		Dialog alert;
		(alert = Widget2.getDefaultStyle().createDialog()).setMessage(Localizer.getString(172));
		alert.addCommand(Localizer.getString(87), 4, 0);
		alert.show();
	}

	private void deleteSelected() {
		DownloadTask task;
		// A queued task is removed from the queue only, and its list item is not touched here; an
		// item with no task is removed from the pane directly.
		if((task = getSelectedEntry()) != null) {
			downloadQueue.remove(task, false);
		} else {
			removeItem(getSelectedItem());
		}
		// If nothing is pending, resume is repeated until the queue stops reporting paused, so an
		// empty queue is not left paused here.
		if(!downloadQueue.hasPending() && downloadQueue.isPaused()) {
			while(downloadQueue.isPaused()) {
				downloadQueue.resume();
			}
		}
	}

	private void moveToTop() {
		DownloadTask task = getSelectedEntry();
		// moveTask is given 0 here for the top and 1 in moveToBottom for the bottom.
		downloadQueue.moveTask(task, null, 0);
	}

	private void moveToBottom() {
		DownloadTask task = getSelectedEntry();
		downloadQueue.moveTask(task, null, 1);
	}

	public final void onShow(boolean show) {
		// The resume button is synced before items are rebuilt. Each show must be paired with a
		// hide, since restoreItems adds items again without removing old ones.
		super.onShow(show);
		if(show) {
			updateResumeState();
			restoreItems();
		}
	}

	public final void onHide(boolean show) {
		// Stops listening and strips items; selected items are forgotten so a later refreshAll
		// does not bring them back.
		super.onHide(show);
		if(!show) {
			saveItems();
			selectedItems.removeAllElements();
		}
	}

	private void restoreItems() {
		// The listener is added before the items are built.
		downloadQueue.addListener(this);
		Vector pending;
		int size;
		// One item per task in queue order, or the placeholder when the queue is empty.
		if((size = (pending = downloadQueue.getAllTasks()).size()) > 0) {
			for(int i = 0; i < size; i++) {
				addItem((DownloadTask)pending.elementAt(i));
			}
		} else {
			addToPrimaryPane(getPlaceholderItem());
		}
	}

	private void saveItems() {
		// Undoes restoreItems: stops listening, then removes the run of items and the placeholder.
		downloadQueue.removeListener(this);
		updateSelectionRange();
		removeFromPrimaryPane(getPlaceholderItem());
	}

	public final void onEvent(final int code, final Flag flag, final Object data, Object source) {
		// Events from any other source are ignored; the arguments are copied into the Runnable's
		// final fields so dispatchEvent sees them on the UI thread.
		if(source != downloadQueue) {
			return;
		}
		BaseMidlet.getInstance().runOnUiThread(new Runnable() {
			private final int eventCode;
			private final Flag eventFlag;
			private final Object eventData;
			private final DownloadsScreen owner;

			{
				this.owner = DownloadsScreen.this;
				this.eventCode=code;
				this.eventFlag=flag;
				this.eventData=data;	
			}

			public final void run() {
				owner.dispatchEvent(eventCode,eventFlag,eventData);
			}
		});
	}

	public final void dispatchEvent(int code, Flag flag, Object data) {
		// 100 adds an item, 102 records a played item, 103 removes one, 109 rebuilds the list, and
		// 106 and 108 only resync the resume button; other codes are ignored. For 100, 102 and
		// 103, data must be a DownloadTask.
		switch(code) {
			case 100:
				onItemAdded((DownloadTask)data);
				return;
			case 102:
				onItemPlayed((DownloadTask)data, flag.isOn());
				return;
			case 103:
				onItemRemoved((DownloadTask)data);
				return;
			case 109:
				refreshAll();
				return;
			case 106:
			case 108:
				updateResumeState();
				return;
			default:
				return;
		}
	}

	private void onItemAdded(DownloadTask task) {
		addItem(task);
		// The queue now holds a task, so resume can be used.
		resumeButton.setEnabled(true);
	}

	private void onItemPlayed(DownloadTask task, boolean selected) {
		ChoiceItem item;
		// An item goes into selectedItems only when the flag is on and an item matches the task's
		// lastModified value.
		if((item = findItemById(task.request.lastModified)) != null && selected) {
			selectedItems.addElement(item);
		}
		updateResumeState();
	}

	private void onItemRemoved(DownloadTask task) {
		// The item is looked up by the task's getTotalSize() value; if none matches, removeItem
		// ignores the null.
		removeItem(findItemById(task.getTotalSize()));
		updateResumeState();
	}

	private void refreshAll() {
		// Remembers the focused id, strips all items, appends the saved selected items, rebuilds
		// from the queue, then refocuses an item with the remembered id.
		long selectedId = getSelectedId();
		saveItems();
		for(int i = 0; i < selectedItems.size(); i++) {
			addToPrimaryPane((ChoiceItem)selectedItems.elementAt(i));
		}
		restoreItems();
		setFocusedChild(findItemById(selectedId), false);
	}

	private void updateResumeState() {
		if(downloadQueue.isPaused()) {
			resumeButton.setState(1);
		} else {
			resumeButton.setState(0);
		}
	}
}
