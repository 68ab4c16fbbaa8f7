package unnamed;

public final class MainMenuScreen extends LocalLibraryScreen {
    public final void buildMenu() {
        boolean storeMode = AppConfig.getInstance().getBoolean("mode.store", true);
        TitleBar header;
        (header = new TitleBar()).title = Strings.getString(105);
        titleBar = header;
        CheckItem repeatItem = null;
        CheckItem shuffleItem = null;
        if (storeMode == false) {
            MetaDataListener metaData = MetaDataListener.getInstance();
            (repeatItem = new CheckItem()).setText(Strings.getString(102), 0);
            repeatItem.checked = metaData.isRepeatChecked();

            repeatItem.setHint("rn1://localLib/repeat");
            repeatItem.tag = repeatItem;

            (shuffleItem = new CheckItem()).setText(Strings.getString(104), 0);
            shuffleItem.tag = shuffleItem;
            shuffleItem.checked = metaData.isShuffleChecked();

            shuffleItem.setHint("rn1://localLib/shuffle");
        }
        String myAccount = AppConfig.getInstance().getValue("server.myaccount.address");
        ListItem2 accountItem = null;
        if (Utils.isNonEmpty(myAccount)) {
            accountItem = LocalLibraryScreen.createTitledItem("rn1://localLib/myAccount", "res:/My_Account_Unsel.png", "res:/My_Account_Sel.png", Strings.getString(100));
        }

        ListItem2 setupItem = LocalLibraryScreen.createHeaderItem("rn1://localLib/askSetupNewPhone", 85, 86, Strings.getString(103));
        ListItem2 aboutItem = LocalLibraryScreen.createHeaderItem("rn1://localLib/about", 47, 48, Strings.getString(91));

        ListItem2 helpItem = null;
        String language = null;
        if (storeMode) {
            language = "res:/help/helpStoreOnly-##LANGUAGE##.wbxml";
        } else {
            language = "res:/help/help-##LANGUAGE##.wbxml";
        }
        helpItem = LocalLibraryScreen.createTitledItem(language, "res:/Help_Unsel.png", "res:/Help_Sel.png", Strings.getString(98));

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
