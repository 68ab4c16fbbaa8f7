package unnamed;

import java.util.Vector;

public final class UpgradeHandler extends BaseScreen implements ItemFilter2, ActionHandler
{
    private BrowserController browser;
    private boolean dialogShown;
    private boolean optionalShown;
    
    public UpgradeHandler(final BrowserController browser) {
        this.browser = browser;
        browser.addListener(this, "rn1:");
    }
    
    public final boolean accept(final BrowserController browserController, final ItemInfo itemInfo) {
        final String label = itemInfo.label;
        if ("rn1://upgrade".equals(label)) {
            this.checkUpgrade(false);
        }
        else if ("rn1://firstTimeUpgradeCheck".equals(label)) {
            if (!this.checkUpgrade(true)) {
                this.browser.loadUrl("rn1://startupActionDone", null);
            }
        }
        else if (label.startsWith("rn1://scheduleUpgrade/")) {
            this.scheduleUpgrade(label);
        }
        else {
            if (!"rn1://gotoHomepage".equals(label)) {
                return false;
            }
            this.gotoHomepage();
        }
        return true;
    }
    
    private boolean checkUpgrade(final boolean b) {
        final String version = FontManager.getVersion();
        final AppConfig instance = AppConfig.getInstance();
        final BaseMidlet instance2 = BaseMidlet.getInstance();
        // A version change means the scheduled upgrade has been installed.
        if (StringUtil.isNotEmpty(version) && !version.equals(instance.get("upgrade.version"))) {
            instance.remove("upgrade.type");
            instance.remove("upgrade.version");
            instance.remove("upgrade.address");
            final String value;
            if ((value = instance.get("first.time.url.postupgrade")) != null) {
                instance.put("server.1st.url", value);
                instance.setBoolean("first.time", true);
                instance.remove("first.time.url.postupgrade");
                if (instance2.terminating) {
                    LocalLibActionHandler.showStartup(this.browser, null);
                    return true;
                }
            }
            return false;
        }
        final String value2;
        if ((value2 = instance.get("upgrade.type")) == null) {
            return false;
        }
        final boolean optional = !"mandatory".equals(value2);
        if (optional && instance2.terminating) {
            return false;
        }
        final Runnable runnable = new Runnable() {
            private final boolean optionalFlag;
            private final boolean firstTimeFlag;
            private final UpgradeHandler owner;

            {
                this.owner = UpgradeHandler.this;
                this.optionalFlag = optional;
                this.firstTimeFlag = b;
            }

            public final void run() {
                showUpgradeDialogFor(this.owner, this.optionalFlag, this.firstTimeFlag);
            }
        };
        if (instance2.terminating) {
            LocalLibActionHandler.showStartup(this.browser, runnable);
        }
        else {
            instance2.callSerially(runnable);
        }
        return true;
    }
    
    private void showUpgradeDialog(final boolean b, final boolean b2) {
        if (this.dialogShown && this.optionalShown && b) {
            if (b2) {
                this.browser.loadUrl("rn1://startupActionDone", null);
            }
            return;
        }
        this.dialogShown = true;
        this.optionalShown = b;
        int n;
        int n2;
        if (b) {
            n = 81;
            n2 = 97;
        }
        else {
            n = 86;
            n2 = 98;
        }
        final Dialog outgoingMessage;
        (outgoingMessage = this.getUiFactory().createDialog()).listener = this;
        outgoingMessage.setMessage(Localizer.getString(n2));
        outgoingMessage.addCommand(Localizer.getString(79), 4, 0);
        outgoingMessage.addCommand(Localizer.getString(n), 5, 1);
        // Bit 0: optional upgrade, bit 1: started from the first-time check.
        int n3 = 0;
        if (b) {
            n3 = 1;
        }
        if (b2) {
            n3 |= 2;
        }
        outgoingMessage.showWithData(new Integer(n3));
    }
    
    public final void onDialogResult(final Dialog alertScreen, final int n, final Object o) {
        alertScreen.dismiss();
        final int intValue = (int)o;
        final boolean b = (intValue & 0x1) != 0x0;
        final boolean b2 = (intValue & 0x2) != 0x0;
        switch (n) {
            case 0: {
                BaseMidlet.getInstance().openUrl(AppConfig.getInstance().get("upgrade.address"), true);
                break;
            }
            case 1: {
                if (b) {
                    if (b2) {
                        this.browser.loadUrl("rn1://startupActionDone", null);
                    }
                }
                else {
                    BaseMidlet.getInstance().exitIfConfirmed();
                }
                break;
            }
        }
    }
    
    private void scheduleUpgrade(final String s) {
        final int length;
        final String substring = s.substring(length = "rn1://scheduleUpgrade/".length(), s.indexOf(38, length));
        final String param = FileTypes.getParam(s, "url");
        final Vector splitTrimmed = StringUtil.splitTrimmed(param, '|');
        final String s3 = (String)splitTrimmed.elementAt(0);
        final AppConfig instance = AppConfig.getInstance();
        if (splitTrimmed.size() > 1) {
            instance.put("first.time.url.postupgrade", (String)splitTrimmed.elementAt(1));
        }
        instance.put("upgrade.type", substring);
        instance.put("upgrade.version", FontManager.getVersion());
        instance.put("upgrade.address", s3);
        if (substring.startsWith("mandatory")) {
            BaseMidlet.getInstance().callSerially(new Runnable() {
                private final UpgradeHandler owner;

                {
                    this.owner = UpgradeHandler.this;
                }

                public final void run() {
                    UpgradeHandler.showUpgradeDialogFor(this.owner, false, false);
                }
            });
        }
    }
    
    private void gotoHomepage() {
        this.browser.loadUrl(UrlBuilder.getHomepageUrl(), null);
    }
    
    public final Vector getExtraItems() {
        return null;
    }
    
    public final int checkStartupPrompt() {
        final DownloadManager2 downloadManager2;
        if (!(downloadManager2 = (DownloadManager2)ObjectCache.get(0)).isPaused() && downloadManager2.hasPending()) {
            final String string = Localizer.getString(8);
            final String string2 = Localizer.getString(79);
            final String string3 = Localizer.getString(80);
            final Dialog outgoingMessage;
            (outgoingMessage = this.getUiFactory().createDialog()).setMessage(string);
            outgoingMessage.addCommand(string2, 4, 0);
            outgoingMessage.addCommand(string3, 5, 1);
            outgoingMessage.listener = new ActionHandler() {
                public final void onDialogResult(final Dialog alertScreen, final int n, final Object o) {
                    final BaseMidlet instance = BaseMidlet.getInstance();
                    alertScreen.dismiss();
                    if (n == 0) {
                        instance.exitWithPrompt(true);
                        return;
                    }
                    instance.exitWithPrompt(false);
                }
            };
            outgoingMessage.show();
            return 2;
        }
        return 1;
    }
    
    public static void showUpgradeDialogFor(final UpgradeHandler upgradeHandler, final boolean b, final boolean b2) {
        upgradeHandler.showUpgradeDialog(b, b2);
    }
}
