package com.altarel.mobile.client.mozart;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import unnamed.ApiException;
import unnamed.LicenseStore;
import unnamed.BaseMidlet;
import unnamed.FontManager;
import unnamed.SessionController;
import unnamed.Dialog;
import unnamed.MenuItem;
import unnamed.ActionHandler;
import unnamed.ErrorEvent;
import unnamed.ItemData;
import unnamed.DownloadManager;
import unnamed.ErrorCodeException;
import unnamed.FileHandleProbe;
import unnamed.PlaybackPanel;
import unnamed.ResultListener;
import unnamed.Importer;
import unnamed.DownloadManager2;
import unnamed.UpgradeHandler;
import unnamed.MobileTheme;
import unnamed.ComponentFactory;
import unnamed.SplashScreen;
import unnamed.LastFmSettingsController;
import unnamed.ScrollableMenuPane;
import unnamed.StoreScreen;
import unnamed.MediaStore;
import unnamed.PromoLoader;
import unnamed.ItemInfo;
import unnamed.ItemFilter2;
import unnamed.BrowserController;
import unnamed.LocalLibActionHandler;
import unnamed.Holder;
import unnamed.HttpHeaders;
import unnamed.WidgetFactory;
import unnamed.TieredCache;
import unnamed.ObjectCache;
import unnamed.SyncManager;
import unnamed.AppConfig;
import unnamed.StorageLocator;
import unnamed.RecordStoreCache;
import unnamed.AppException2;
import unnamed.Localizer;
import unnamed.LocalLibraryPage;
import unnamed.UrlBuilder;
import unnamed.Widget2;
import unnamed.SearchBar;
import unnamed.T9TextField;
import unnamed.ListPanel;
import unnamed.TextEditScreen;
import unnamed.UiTheme;

/**
 * Serves as the router's request filter (accept) and as the listener for its own error dialogs
 * (onDialogResult).
 */
public final class MozartMidlet extends BaseMidlet implements ItemFilter2, ActionHandler {
	private ScrollableMenuPane navigator;
	/**
	 * Fourteen screen slots; onTerminate reads slot 4 and casts it to RecordStoreCache.
	 */
	private Holder[] screens = new Holder[14];
	private Object[] screenLocks = new Object[14];
	private LocalLibraryPage router;
	/**
	 * Startup URL queue: null until the first enqueue, and set back to null once its last entry
	 * has been dispatched.
	 */
	private Vector pendingUrls;
	/**
	 * A value of 1 marks the app as starting; see isStarting and getCurrentUrl.
	 */
	private int state2 = 0;

	/**
	 * Each slot starts empty and gets its own lock object.
	 */
	public MozartMidlet() {
		for (int i = 0; i < 14; i++) {
			screens[i] = null;
			screenLocks[i] = new Object();
		}
	}

	/**
	 * Given to the importer by resetToHome, so a restart after an error runs the same setup as a
	 * cold start.
	 */
	private final class StartupListener implements ResultListener, ActionHandler {
		/**
		 * Ignores its arguments. onPreInit must come before launchMain because it rebuilds the
		 * router and navigator that the launch shows.
		 */
		public final void onResult(final Object result, final int index, final int total, final boolean last) {
			final MozartMidlet midlet = MozartMidlet.this;
			midlet.refreshDisplay();
			((MediaStore) ObjectCache.get(2)).loadPlaylists();
			midlet.onPreInit();
			MozartMidlet.launchMain(midlet);
		}

		public final void onDone() {
			// Reposts this listener through runLater with no other arguments.
			MozartMidlet.this.runLater(null, null, this);
		}

		/**
		 * Any button on this listener's dialog cancels the import running in slot 11.
		 */
		public final void onDialogResult(final Dialog dialog, final int index, final Object data) {
			((Importer) ObjectCache.get(11)).cancel();
		}
	}

	public final WidgetFactory createScreenFactory() {
		return new MobileTheme();
	}

	public final ObjectCache createDelegate() {
		return new ComponentFactory();
	}

	/**
	 * The service in the given slot (ObjectCache), made on first use.
	 */
	public final Holder getComponent(final int index) {
		return ObjectCache.get(index);
	}

	public final SplashScreen createSplashScreen() {
		return new SplashScreen(this);
	}

	/**
	 * Fetching slots 2, 3 and 0 builds those services now. An ApiException with code 60000 passes
	 * through as it is; any other failure becomes ErrorCodeException 68888, which later shows the
	 * recover-or-exit dialog.
	 */
	private static void initServices() {
		try {
			ObjectCache.get(2);
			ObjectCache.get(3);
			ObjectCache.get(0);
		} catch (Exception ex) {
			if (ex instanceof ApiException && ((ApiException) ex).getErrorCode() == 60000) {
				throw (ApiException) ex;
			}
			throw new ErrorCodeException(68888);
		}
	}

	public final void onPreInit() {
		UiTheme.getInstance().midlet = this;
		AppConfig config;
		// The file-handle probe runs only when the config has no "db.mode.maxfilehandles" entry.
		if ((config = AppConfig.getInstance()).get("db.mode.maxfilehandles") == null) {
			new FileHandleProbe().runFileHandleTest();
		}

		FontManager.setSessionValue(System.getProperty("microedition.platform"));

		String version;
		if ((version = getAppProperty("MIDlet-Version")) != null) {
			FontManager.setVersion(version);
		}

		StorageLocator.getStorageRoot();
		// A failure here stops onPreInit, so no router or navigator is created.
		initServices();
		showSplash();
		// Must come before initHomepage, which reads router.getModel().
		createCoreComponents();
		initHomepage();
		ObjectCache.get(10);
	}

	private void showSplash() {
		sendRenderedEvent();
		ObjectCache.get(10);
	}

	/**
	 * Needs the navigator made by initHomepage. All five URLs are queued before the first one is
	 * dispatched.
	 */
	public final void onPostLaunch() {
		navigator.showWindow();
		queueStartupUrls();
		dispatchNextStartupUrl();
	}

	public final void onPause() {
		StorageLocator.resetSpaceCache();
	}

	/**
	 * Slot 4 leaves deferred mode and the router is stopped with true before ObjectCache gets its
	 * status set.
	 */
	public final void onTerminate() {
		if (screens[4] != null) {
			((RecordStoreCache) screens[4]).setDeferred(false);
		}

		if (router != null) {
			router.stop(true);
		}

		ObjectCache.setStatus(true);
	}

	private static void sendRenderedEvent() {
		// Every later request carries the license store's getServerBackup value under the shared
		// header "rdrn".
		HttpHeaders.addSharedHeader("rdrn", ((LicenseStore) ObjectCache.get(7)).getServerBackup());
	}

	private void enqueueStartupUrl(final String s) {
		if (pendingUrls == null) {
			pendingUrls = new Vector();
		}

		pendingUrls.addElement(s);
	}

	// Dispatches the head of the startup queue; the next one follows when "startupActionDone" arrives.
	private void dispatchNextStartupUrl() {
		if (pendingUrls != null && pendingUrls.size() > 0) {
			String url = (String) pendingUrls.firstElement();
			try {
				// Codes 60004 to 60007 are reported as 68888, so the user gets the recover dialog
				// instead of the raw error.
				router.loadUrl(url, null);
			} catch (ApiException ex) {
				ApiException error;
				switch (ex.getErrorCode()) {
					case 60004:
					case 60005:
					case 60006:
					case 60007: {
						error = new ErrorCodeException(68888);
						break;
					}
					default: {
						error = ex;
						break;
					}
				}

				onError(error);
			}

			// The head stays queued until startupActionDone removes it, except for the last entry,
			// which is cleared here. With five URLs, the fifth dispatch nulls the queue and the
			// final startupActionDone then finds nothing to advance.
			if (pendingUrls != null && pendingUrls.size() == 1) {
				pendingUrls.removeAllElements();
				pendingUrls = null;
			}
		}
	}

	/**
	 * Removes the head, which has already been dispatched, and then dispatches the new head.
	 */
	private void advanceStartupQueue() {
		if (pendingUrls != null && pendingUrls.size() > 0) {
			pendingUrls.removeElementAt(0);
			dispatchNextStartupUrl();
		}
	}

	/**
	 * They run in this order: fetch deep links, upgrade check, download check, sideload, then
	 * process deep links.
	 */
	private void queueStartupUrls() {
		enqueueStartupUrl("rn1://localLib/fetchStartupDeepLinks");
		enqueueStartupUrl("rn1://firstTimeUpgradeCheck");
		enqueueStartupUrl("rn1://downloads/startupCheckForDownloads");
		enqueueStartupUrl("rn1://localLib/startupSideload");
		enqueueStartupUrl("rn1://localLib/processStartupDeepLinks");
	}

	/**
	 * The router takes rn1: URLs and uses this MIDlet as its filter. The other handlers are
	 * registered on the base class, and the UpgradeHandler becomes the base mainScreenSource.
	 */
	private void createCoreComponents() {
		router = new LocalLibraryPage();
		router.addListener(this, "rn1:");
		router.midlet = this;
		addListener(router);
		// The download manager also becomes the router's view.
		final DownloadManager downloadManager = new DownloadManager(router);
		router.view = downloadManager;
		addListener(downloadManager);
		final UpgradeHandler mainScreenSource = new UpgradeHandler(router);
		super.mainScreenSource = mainScreenSource;
		addListener(mainScreenSource);
		addListener(new SessionController());
		addListener(new LocalLibActionHandler(router, this));
		addListener(new LastFmSettingsController(router));
	}

	private void initHomepage() {
		navigator = new ScrollableMenuPane();
		final Widget2 homeWidget = router.getModel();
		// The router's model must be a PlaybackPanel or this cast throws.
		navigator.setContent((PlaybackPanel) homeWidget);
		preloadImages();
		(new StoreScreen("rn1://localLib/homepage")).reload();
	}

	/**
	 * Requests the soft-key images for keys -12 to -41 and the volume, rating, track, artist,
	 * download and delete PNGs during startup, before any screen asks for them.
	 */
	private void preloadImages() {
		WidgetFactory screenFactory;
		super.screenFactory.getSoftKeyImage(-12);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-13);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-14);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-15);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-16);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-17);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-18);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-19);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-20);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-21);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-22);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-23);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-24);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-25);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-26);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-27);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-28);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-29);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-36);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-37);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-38);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-30);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-31);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-32);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-33);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-34);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-35);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-39);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-40);
		screenFactory = super.screenFactory;
		screenFactory.getSoftKeyImage(-41);
		WidgetFactory.loadImage("/Volume_Minus.png");
		WidgetFactory.loadImage("/Volume_Minus_Highlight.png");
		WidgetFactory.loadImage("/Volume_Plus.png");
		WidgetFactory.loadImage("/Volume_Plus_Highlight.png");
		WidgetFactory.loadImage("/Rating_None_Unsel.png");
		WidgetFactory.loadImage("/Rating_None_Unsel.png");
		WidgetFactory.loadImage("/Rating_None_Sel.png");
		WidgetFactory.loadImage("/Rating_None_Sel_Highlight.png");
		WidgetFactory.loadImage("/Rating_Star_Unsel.png");
		WidgetFactory.loadImage("/Rating_Star_Unsel.png");
		WidgetFactory.loadImage("/Rating_Star_Unsel.png");
		WidgetFactory.loadImage("/Rating_Star_Unsel.png");
		WidgetFactory.loadImage("/Rating_Star_Sel.png");
		WidgetFactory.loadImage("/Rating_Star_Sel.png");
		WidgetFactory.loadImage("/Rating_Star_Sel_Highlight.png");
		WidgetFactory.loadImage("/Rating_Star_Sel_Highlight.png");
		WidgetFactory.loadImage("/Track_Unsel.png");
		WidgetFactory.loadImage("/Track_Sel.png");
		WidgetFactory.loadImage("/Artist_Unsel.png");
		WidgetFactory.loadImage("/Artist_Sel.png");
		WidgetFactory.loadImage("/download.png");
		WidgetFactory.loadImage("/download_Highlight.png");
		WidgetFactory.loadImage("/Delete_Unsel.png");
		WidgetFactory.loadImage("/Delete_Sel.png");
	}

	public final boolean accept(final BrowserController source, final ItemInfo request) {
		if ("rn1://startupActionDone".equals(request.label)) {
			advanceStartupQueue();
			return true;
		}

		return false;
	}

	/**
	 * Runs when the 68888 dialog is closed with a button other than "exit". It clears caches,
	 * promos and sync state, then reimports; StartupListener.onResult then repeats onPreInit and
	 * launches again.
	 */
	private void resetToHome() {
		clearCaches();
		PromoLoader.getInstance().removeAllPromos();
		((SyncManager) ObjectCache.get(8)).reset();
		((Importer) ObjectCache.get(11)).startImportWithParam(true, null, new StartupListener());
	}

	/**
	 * Only ApiException is shown; any other Throwable is ignored. The dialog is posted to run
	 * later instead of being shown during the caller's work.
	 */
	public final void onError(final Throwable t) {
		if (t instanceof ApiException) {
			callSerially(new Runnable() {
				public final void run() {
					final MozartMidlet midlet = MozartMidlet.this;
					midlet.showErrorDialog((ApiException) t);
				}
			});
		}
	}

	/**
	 * Returns false when no dialog is shown: for code -1 or when no message can be found.
	 */
	private boolean showErrorDialog(final ApiException ex) {
		int code;
		if ((code = normalizeErrorCode(ex.getErrorCode())) == -1) {
			return false;
		}

		String message;
		// A fixed message is used first; otherwise Localizer is asked, and a missing string means
		// no dialog.
		if ((message = getErrorMessageKey(code)) == null) {
			try {
				message = Localizer.getErrorString(code);
			} catch (AppException2 notFound) {
				return false;
			}
		}

		if (ex.getDetails() != null) {
			message = Localizer.formatMessage(message, ex.getDetails());
		}

		// A remapped code keeps the original visible. For example, 60005 maps to 69900, and its
		// message ends with "\n\n <60005>".
		if (code != ex.getErrorCode()) {
			message = message + "\n\n <" + ex.getErrorCode() + ">";
		}

		Dialog dialog;
		(dialog = super.screenFactory.createDialog()).listener = this;
		dialog.setMessage(message);
		populateErrorButtons(dialog, code, ex);
		// The normalized code travels as the dialog data and selects the branch in onDialogResult.
		dialog.showWithData(new Integer(code));
		return true;
	}

	/**
	 * s is the data of the pressed button, as set by populateErrorButtons. Codes 60010 and 79999
	 * (79999 comes from 70000) always exit, 68888 exits or restarts, and the remaining codes load
	 * s through the router.
	 */
	public final void onDialogResult(final Dialog dialog, final int index, final Object data) {
		final String s = (String) ((MenuItem) dialog.commands.elementAt(index)).data;
		switch (((Integer) data).intValue()) {
			case 60010:
			case 79999: {
				dialog.dismiss();
				exitIfConfirmed();
				return;
			}
			case 68888: {
				dialog.dismiss();
				if (s.equals("exit")) {
					exitIfConfirmed();
					return;
				}

				this.resetToHome();
				return;
			}
			default: {
				dialog.dismiss();
				if (router == null) {
					super.exitIfConfirmed();
					return;
				}

				router.loadUrl(s, null);
			}
		}
	}

	/**
	 * Maps related codes to one dialog code: 1 to 19999, 2 and the 19xxx group and 45555 to 19990,
	 * 60004 to 60007 to 69900, 60000 to 69999, and 70000 to 79999. Any other code, including -1,
	 * comes back unchanged.
	 */
	private static int normalizeErrorCode(final int code) {
		switch (code) {
			case 1:
			case 19999: {
				return 19999;
			}
			case 2:
			case 19899:
			case 19900:
			case 19990:
			case 19991:
			case 45555: {
				return 19990;
			}
			case 60004:
			case 60005:
			case 60006:
			case 60007:
			case 69900: {
				return 69900;
			}
			case 60000:
			case 69999: {
				return 69999;
			}
			case 70000: {
				return 79999;
			}
			case 89999: {
				return 89999;
			}
			default: {
				return code;
			}
		}
	}

	/**
	 * Returns null for codes without a fixed message, so the caller falls back to
	 * Localizer.getErrorString.
	 */
	private static String getErrorMessageKey(final int code) {
		switch (code) {
			case 29900: {
				return Localizer.getString(28);
			}
			case 29990: {
				return Localizer.getString(24);
			}
			case 29992: {
				return Localizer.getString(166);
			}
			case 29999: {
				return Localizer.getString(25);
			}
			case 70001: {
				return Localizer.getString(6);
			}
			case 68888:
			case 69000: {
				return Localizer.getErrorString(69900);
			}
			default: {
				return null;
			}
		}
	}

	/**
	 * A negative label index gives an empty label. type is passed through as the command type.
	 */
	private static void addDialogButton(final Dialog dialog, final int labelIndex, final String data, final int type) {
		dialog.addCommandWithData((labelIndex >= 0) ? Localizer.getString(labelIndex) : "", type, 0, data);
	}

	/**
	 * Each dialog gets an action button of type 4 and a type 6 button with no label and the same
	 * data; some also get a type 5 button. The data is what onDialogResult acts on.
	 */
	private void populateErrorButtons(final Dialog dialog, final int code, final ApiException ex) {
		switch (code) {
			case 19990:
			case 19999: {
				// When a page is already showing, the buttons carry no data; otherwise both carry
				// "exit".
				if (router != null && router.currentPage != null) {
					addDialogButton(dialog, 87, null, 4);
					addDialogButton(dialog, -1, null, 6);
					break;
				}
				addDialogButton(dialog, 86, "exit", 4);
				addDialogButton(dialog, -1, "exit", 6);
				break;
			}
			case 60009: {
				addDialogButton(dialog, 87, "rn1://localLib/refreshLibrary", 4);
				addDialogButton(dialog, 88, null, 5);
				addDialogButton(dialog, -1, "rn1://localLib/refreshLibrary", 6);
				break;
			}
			case 68888: {
				// The recover URL carries the homepage URL after the "|" separator.
				addDialogButton(dialog, 87, "rn1://localLib/recover|" + UrlBuilder.getHomepageUrl(), 4);
				addDialogButton(dialog, 86, "exit", 5);
				addDialogButton(dialog, -1, "rn1://localLib/recover|" + UrlBuilder.getHomepageUrl(), 6);
				break;
			}
			case 69000: {
				addDialogButton(dialog, 87, "rn1://localLib/recover|" + UrlBuilder.getHomepageUrl(), 4);
				addDialogButton(dialog, 86, "exit", 5);
				addDialogButton(dialog, -1, "rn1://localLib/recover|" + UrlBuilder.getHomepageUrl(), 6);
				break;
			}
			case 69900: {
				addDialogButton(dialog, 87, "rn1://localLib/recover|" + UrlBuilder.getHomepageUrl(), 4);
				addDialogButton(dialog, 88, null, 5);
				addDialogButton(dialog, -1, "rn1://localLib/recover|" + UrlBuilder.getHomepageUrl(), 6);
				break;
			}
			case 29900: {
				addDialogButton(dialog, 87, "rn1://localLib/refreshLibrary", 4);
				addDialogButton(dialog, 88, null, 5);
				addDialogButton(dialog, -1, "rn1://localLib/refreshLibrary", 6);
				break;
			}
			case 29990: {
				// Precondition: an exception reported as 29990 must be an ErrorEvent, or
				// this cast throws.
				final ItemData item = ((ErrorEvent) ex).source;
				final int parentId = item.parentId;
				final int id = item.id;
				final boolean system = item.isSystem();
				addDialogButton(dialog, 87, UrlBuilder.buildRetryDownloadUrl(parentId, id, system), 4);
				addDialogButton(dialog, 88, null, 5);
				addDialogButton(dialog, -1, UrlBuilder.buildRetryDownloadUrl(parentId, id, system), 6);
				break;
			}
			default: {
				addDialogButton(dialog, 87, null, 4);
				addDialogButton(dialog, -1, null, 6);
				break;
			}
		}
	}

	/**
	 * Native text entry for a SearchBar in "qwerty.lcdui" mode: OK puts the edited text into the
	 * bar.
	 */
	public final void showRenameForm(final SearchBar field, String title) {
		// Allows up to 1024 characters, with password masking when the bar is masked.
		final TextField input = new TextField(title, field.getText(), 1024, field.masked ? TextField.PASSWORD : TextField.ANY);
		showTextForm(input, new Runnable() {
			public final void run() {
				String text = input.getString();
				field.setInitialText(text);
				// The bar's capacity is set to the length of the new text.
				field.setCapacity(text.length());
			}
		});
	}

	/**
	 * Native text entry for a T9TextField on a keypad device: OK puts the edited text into the
	 * field and confirms it to the list that holds the field, when there is one.
	 */
	public final void showInputForm(final T9TextField field, String title, final ListPanel handler) {
		final TextField input = new TextField(title, field.getText(), 1024, field.password ? TextField.PASSWORD : TextField.ANY);
		showTextForm(input, new Runnable() {
			public final void run() {
				field.setText(input.getString());
				if (handler != null) {
					handler.autoConfirm();
				}
			}
		});
	}

	/**
	 * A form with the input and the OK and Back commands of TextEditScreen; OK runs onOk, and both
	 * return to the screen shown before.
	 */
	private void showTextForm(TextField input, final Runnable onOk) {
		// Read before the form is shown, so both OK and Back return to it.
		final Displayable previous = Display.getDisplay(this).getCurrent();
		Form form = new Form(null);
		form.append(input);
		form.addCommand(TextEditScreen.getOkCommand());
		form.addCommand(TextEditScreen.getBackCommand());
		form.setCommandListener(new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				// Compares by identity, so getOkCommand must return the same Command instance each
				// time; any other command just returns without running onOk.
				if (command == TextEditScreen.getOkCommand()) {
					onOk.run();
				}
				setScreen(previous);
			}
		});
		setScreen(form);
	}

	public final String getCurrentUrl() {
		// Returns "" while starting; otherwise the store name held in slot 4.
		if (isStarting()) {
			return "";
		}

		return ((RecordStoreCache) ObjectCache.get(4)).getStoreName();
	}

	public final boolean isStarting() {
		return this.state2 == 1;
	}

	/**
	 * Clears slots 4, 3, 2 and 0, each fetched with getOrCreate(..., false).
	 */
	public final void clearCaches() {
		((RecordStoreCache) ObjectCache.getOrCreate(4, false)).reset();
		((TieredCache) ObjectCache.getOrCreate(3, false)).clear();
		((MediaStore) ObjectCache.getOrCreate(2, false)).clear();
		((DownloadManager2) ObjectCache.getOrCreate(0, false)).clear();
	}

	/**
	 * A static entry point used by StartupListener to call finishLaunch.
	 */
	public static void launchMain(final MozartMidlet midlet) {
		midlet.finishLaunch();
	}

	/**
	 * Static access to showErrorDialog; returns whether a dialog was shown.
	 */
	public static boolean showError(final MozartMidlet midlet, final ApiException ex) {
		return midlet.showErrorDialog(ex);
	}
}
