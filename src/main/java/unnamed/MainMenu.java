/*
 * Fills a settings menu: pauseScroller reads the store-only and activation flags, then adds a
 * banner, optional shuffle, repeat, account, setup and cleanup entries, and fixed about and help
 * entries, in that order.
 */
package unnamed;

public final class MainMenu extends PlaylistBuilder {

	public MainMenu() {
		super(null);
	}

	public final void pauseScroller() {
		// Store-only mode is assumed when the key is unset; it drops the player toggles and the
		// cleanup entry.
		boolean storeOnly = Settings.getInstance().getBoolean("mode.store", true);
		// Setup is offered until phone.activated is true, with false assumed when missing.
		boolean askSetup = !Settings.getInstance().getBoolean("phone.activated",
				false);

		BannerItem bannerItem;
		bannerItem = new BannerItem();
		bannerItem.title = Localization.getString(198);
		addItem(bannerItem);

		RadioItem repeatListItem = null;
		RadioItem shuffleListItem = null;
		ListItem2 cleanupListItem = null;
		if (!storeOnly) {
			PlayerController player = (PlayerController) UiTheme.getMidletItem(5);

			repeatListItem = new RadioItem();
			repeatListItem.addLabelKey(Localization.getString(195), 0);
			// Each toggle starts in the player's current state, read from midlet item 5.
			repeatListItem.setSelected(player.isRepeat());
			repeatListItem.setName("rn1://localLib/repeat");
			repeatListItem.userData = repeatListItem;
			repeatListItem.flags = 19;
			repeatListItem.icon2 = ImageCache.loadImage(139);
			repeatListItem.selectedIcon2 = ImageCache.loadImage(138);

			shuffleListItem = new RadioItem();
			shuffleListItem.addLabelKey(Localization.getString(197), 0);
			shuffleListItem.userData = shuffleListItem;
			shuffleListItem.setSelected(player.isShuffle());
			shuffleListItem.setName("rn1://localLib/shuffle");
			shuffleListItem.flags = 19;
			shuffleListItem.icon2 = ImageCache.loadImage(159);
			shuffleListItem.selectedIcon2 = ImageCache.loadImage(158);
		}
		String myAccountUrl = Settings.getInstance().getValue("server.myaccount.address");
		ListItem2 myAccountListItem = null;
		// The account entry exists only when a non-empty address is configured, and that address
		// is its link.
		if (TextUtils.isNotEmpty(myAccountUrl)) {
			myAccountListItem = createItem(myAccountUrl, 31, 30, Localization.getString(193));
		}

		ListItem2 setupListItem = null;
		if (askSetup) {
			setupListItem = createItem("rn1://localLib/askSetupNewPhone", 54, 53, Localization.getString(196));
		}
		if (!storeOnly) {
			cleanupListItem = createItem("rn1://localLib/cleanUpSettings", 91, 90, Localization.getString(192));
		}
		ListItem2 aboutListItem = createItem("rn1://localLib/about", 1, 0, Localization.getString(183));
		String helpUrl;
		if (storeOnly) {
			helpUrl = "res:/help/helpStoreOnly-##LANGUAGE##.wbxml";
		}
		else {
			helpUrl = "res:/help/help-##LANGUAGE##.wbxml";
		}
		ListItem2 helpListItem = createItem(helpUrl, 23, 22, Localization.getString(190));
		
		// Shuffle is added before repeat even though repeat is built first; disabled features stay
		// null and are skipped.
		if (shuffleListItem != null) {
			addItem(shuffleListItem);
		}
		if (repeatListItem != null) {
			addItem(repeatListItem);
		}
		if (myAccountListItem != null) {
			addItem(myAccountListItem);
		}
		if (askSetup) {
			addItem(setupListItem);
		}
		if (cleanupListItem != null) {
			addItem(cleanupListItem);
		}
		addItem(aboutListItem);
		addItem(helpListItem);
	}
}
