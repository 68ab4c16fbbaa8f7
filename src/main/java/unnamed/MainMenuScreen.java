/*
 * Fills the main menu: a title bar, then optional repeat and shuffle toggles, an optional account
 * entry, and fixed setup, about and help entries. Outside store mode the toggles are created and
 * preset from the player's current repeat and shuffle state. The account entry appears only when
 * an account address is configured. Store mode also picks which help document the help entry
 * opens.
 */
package unnamed;

public final class MainMenuScreen extends LibraryMenu {
    public final void buildMenu() {
        boolean storeMode = AppConfig.getInstance().getBoolean("mode.store", true);
        TitleBar header;
        (header = new TitleBar()).title = LocaleResources.getString(105);
        // The title bar is stored in the inherited scrollBar field.
        scrollBar = header;
        CheckItem repeatItem = null;
        CheckItem shuffleItem = null;
        if (storeMode == false) {
            MetaDataListener metaData = MetaDataListener.getInstance();
            (repeatItem = new CheckItem()).setText(LocaleResources.getString(102), 0);
            repeatItem.checked = metaData.isRepeatChecked();

            repeatItem.setHint("rn1://localLib/repeat");
            repeatItem.tag = repeatItem;

            (shuffleItem = new CheckItem()).setText(LocaleResources.getString(104), 0);
            shuffleItem.tag = shuffleItem;
            shuffleItem.checked = metaData.isShuffleChecked();

            shuffleItem.setHint("rn1://localLib/shuffle");
        }
        String myAccount = AppConfig.getInstance().get("server.myaccount.address");
        TrackRow accountItem = null;
        if (Utils.isNonEmpty(myAccount)) {
            accountItem = LibraryMenu.createTextItem("rn1://localLib/myAccount", "res:/My_Account_Unsel.png", "res:/My_Account_Sel.png", LocaleResources.getString(100));
        }

        TrackRow setupItem = LibraryMenu.createSizedItem("rn1://localLib/askSetupNewPhone", 85, 86, LocaleResources.getString(103));
        TrackRow aboutItem = LibraryMenu.createSizedItem("rn1://localLib/about", 47, 48, LocaleResources.getString(91));

        TrackRow helpItem = null;
        String helpUrl = null;
        if (storeMode) {
            // The ##LANGUAGE## marker is left in the URL as written.
            helpUrl = "res:/help/helpStoreOnly-##LANGUAGE##.wbxml";
        } else {
            helpUrl = "res:/help/help-##LANGUAGE##.wbxml";
        }
        helpItem = LibraryMenu.createTextItem(helpUrl, "res:/Help_Unsel.png", "res:/Help_Sel.png", LocaleResources.getString(98));

        // Items are added in a fixed order: shuffle before repeat, even though repeat is created
        // first. Setup, about and help always come last.
        if (shuffleItem != null) {
            addItem(shuffleItem);
        }
        if (repeatItem != null) {
            addItem(repeatItem);
        }
        if (accountItem != null) {
            addItem(accountItem);
        }

        addItem(setupItem);
        addItem(aboutItem);
        addItem(helpItem);
    }
}
