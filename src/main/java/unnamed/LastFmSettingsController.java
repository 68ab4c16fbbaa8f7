/*
 * Routes rn1 localLib URLs for the scrobbler settings to screens or actions, and turns scrobbler
 * events into dialogs. accept returns true for each URL it handles. Settings and login pages are
 * shown through the navigator, and a login URL passes its decoded user and pass query parameters
 * to the scrobbler. Disabling goes through a confirmation dialog whose first button shuts the
 * scrobbler down. Scrobbler events are posted again with callSerially and handled in that call,
 * where dialogs are built.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class LastFmSettingsController extends BaseScreen implements ItemFilter2, ActionHandler, PlayerListener2 {
	private LocalLibraryPage navigator;
	private LastFmScrobbler settings;

	public LastFmSettingsController(LocalLibraryPage navigator) {
		this.navigator = navigator;
		// Registers for URLs with the rn1: prefix and for scrobbler events; getSettings fetches
		// the scrobbler from ObjectCache slot 12 on first use.
		this.navigator.addListener(this, "rn1:");
		getSettings().addListener(this);
	}

	private LastFmScrobbler getSettings() {
		if (settings == null) {
			settings = (LastFmScrobbler) ObjectCache.get(12);
		}
		return settings;
	}

	public final boolean accept(BrowserController controller, ItemInfo item) {
		String url = item.label;
		int mode = item.kind;
		// Matching is case-sensitive: the settings and loginForm URLs use lastfm, while the other
		// URLs use lastFm. Both loginForm and tryEnable open the login form.
		if (!"rn1://localLib/lastfm/settings".equals(url)) {
			if (!"rn1://localLib/lastfm/loginForm".equals(url) && !"rn1://localLib/lastFm/tryEnable".equals(url)) {
				// This is a prefix match, so the query string carrying user and pass is accepted.
				if (url.startsWith("rn1://localLib/lastFm/login")) {
					loginFromUrl(url);
				} else if ("rn1://localLib/lastFm/tryDisable".equals(url)) {
					// Deferred with callSerially so the dialog is built on the UI thread.
					BaseMidlet.getInstance().callSerially(new Runnable() {
						private final LastFmSettingsController controller;
						public final void run() {
							controller.showLogoutDialog();
						}
						{
							controller = LastFmSettingsController.this;
						}
					});
				} else {
					// Any URL not recognized returns false.
					if (!"rn1://localLib/lastFm/confirmDisable".equals(url)) {
						return false;
					}
					disableLastFm();
				}
			} else {
				sendPage(new LoginFormScreen(getSettings()), mode);
			}
		} else {
			sendPage(new LastFmSettings(), mode);
		}
		return true;
	}

	private void showLogoutDialog() {
		Dialog dialog = getUiFactory().createDialog();
		dialog.setTitle(Localizer.getString(225));
		dialog.setMessage(Localizer.getString(226));
		// The command at index 0 confirms; onDialogResult disables the scrobbler and goes back
		// only for index 0.
		dialog.addCommand(Localizer.getString(228), 4, 0);
		dialog.addCommand(Localizer.getString(88), 5, 1);
		dialog.listener = this;
		dialog.show();
	}

	private void sendPage(BrowserMenuScreen screen, int mode) {
		navigator.showScreen(screen, mode, this);
	}

	/**
	 * If decoding throws, any value not yet decoded stays null, and login is still called with it.
	 */
	private void loginFromUrl( String url) {
		String user = null;
		String password = null;
		try {
			user = Encoder.decode(FileTypes.getQueryParam(url, "user"), "UTF-8");
			password = Encoder.decode(FileTypes.getQueryParam(url, "pass"), "UTF-8");
		} catch (UnsupportedEncodingException ignored) {
		}
		getSettings().login(user, password);
	}

	private void disableLastFm() {
		getSettings().shutdown();
	}

	public final void onDialogResult(Dialog dialog, int button, Object dataB) {
		dialog.dismiss();
		if (button == 0) {
			disableLastFm();
			navigator.goBack();
		}
	}

	/**
	 * The dataB argument is dropped; type, value and data are captured for the serial call.
	 */
	public final void onEvent(int type, Flag value, Object data, Object dataB) {
		BaseMidlet.getInstance().callSerially(new Runnable() {
			private final LastFmSettingsController controller;
			private final int eventType;
			private final Flag eventValue;
			private final Object eventData;
			public final void run() {
				controller.handleEvent(eventType, eventValue, eventData);
			}
			{
				controller = LastFmSettingsController.this;
				eventType = type;
				eventValue = value;
				eventData = data;
			}
		});
	}

	private void handleEvent(int type, Flag value, Object data) {
		switch (type) {
			case 1102:
			case 1103:
			case 1104:
				// Only an off value for types 1102 to 1104 shows a dialog. data is unboxed as an
				// Integer, so it must hold the error code here.
				if (value.isOff()) {
					showErrorDialog((Integer) data);
				}
				break;
			default:
		}

	}

	private void showErrorDialog(int error) {
		int messageRes;
		int titleRes;
		// -1 shows a titled message, -5 an untitled one, and -4 a two-button dialog whose first
		// button opens the settings page; -2, -3 and all other codes show nothing.
		switch (error) {
			case -5:
				titleRes = -1;
				messageRes = 234;
				break;
			case -4:
				String title = Localizer.getString(230);
				final String message = Localizer.getString(231);
				WidgetFactory factory = BaseMidlet.getInstance().screenFactory;
				Dialog dialog = factory.createDialog();
				dialog.listener = new ActionHandler() {
					private final LastFmSettingsController controller;
					public final void onDialogResult(Dialog dialog, int buttonIndex, Object data) {
						if (buttonIndex == 0) {
							controller.navigator.navigate("rn1://localLib/lastfm/settings", null);
						}
						dialog.dismiss();
					}
					{
						controller = LastFmSettingsController.this;
					}
				};
				if (title != null) {
					dialog.setTitle(title);
				}

				if (message != null) {
					dialog.setMessage(message);
				}

				dialog.addCommand(Localizer.getString(87), 4, 0);
				dialog.addCommand(Localizer.getString(80), 5, 1);
				dialog.show();
				return;
			case -3:
			case -2:
			default:
				return;
			case -1:
				titleRes = 232;
				messageRes = 233;
		}

		// The title is resource 232 whenever titleRes is positive, so only case -1 gets a title.
		Dialog.show(titleRes > 0 ? Localizer.getString(232) : null, Localizer.getString(messageRes), Localizer.getString(87), null);
	}

}
