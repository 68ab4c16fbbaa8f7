/*
 * Handles the internal upgrade, first-time check, schedule and homepage links for a browser
 * controller, and keeps upgrade state in AppConfig between runs. scheduleUpgrade records the
 * upgrade type, the app version at that moment and the download address. checkUpgrade later
 * compares the running version with the recorded one: a mismatch clears the record, and otherwise
 * it shows an upgrade dialog through a queued Runnable. The user's choice comes back in
 * onDialogResult, with the optional and first-time flags packed into the dialog data.
 */
package unnamed;

import java.util.Vector;

public final class UpgradeHandler extends BaseScreen implements ItemFilter2, ActionHandler
{
    private BrowserController browser;
    private boolean dialogShown;
    private boolean optionalShown;
    
    public UpgradeHandler(final BrowserController browser) {
        this.browser = browser;
        // Registers for every link with the rn1: prefix; accept returns false for any link it does
        // not handle.
        browser.addListener(this, "rn1:");
    }
    
    public final boolean accept(final BrowserController browserController, final ItemInfo itemInfo) {
        final String label = itemInfo.label;
        if ("rn1://upgrade".equals(label)) {
            this.checkUpgrade(false);
        }
        else if ("rn1://firstTimeUpgradeCheck".equals(label)) {
            // A false result means nothing was queued, so the startup step is reported done at
            // once.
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
    
    private boolean checkUpgrade(final boolean firstTime) {
        final String version = FontManager.getVersion();
        final AppConfig config = AppConfig.getInstance();
        final BaseMidlet midlet = BaseMidlet.getInstance();
        // A version change means the scheduled upgrade has been installed.
        if (StringUtil.isNotEmpty(version) && !version.equals(config.get("upgrade.version"))) {
            config.remove("upgrade.type");
            config.remove("upgrade.version");
            config.remove("upgrade.address");
            final String postUpgradeUrl;
            // A stored post-upgrade address becomes the first-time server URL, and first.time is
            // set back to true.
            if ((postUpgradeUrl = config.get("first.time.url.postupgrade")) != null) {
                config.put("server.1st.url", postUpgradeUrl);
                config.setBoolean("first.time", true);
                config.remove("first.time.url.postupgrade");
                // When terminating is set, startup is shown here, and returning true keeps accept
                // from reporting the startup step done.
                if (midlet.terminating) {
                    LocalLibActionHandler.showStartup(this.browser, null);
                    return true;
                }
            }
            return false;
        }
        final String upgradeType;
        if ((upgradeType = config.get("upgrade.type")) == null) {
            return false;
        }
        final boolean optional = !"mandatory".equals(upgradeType);
        // Optional upgrades are not offered while terminating is set.
        if (optional && midlet.terminating) {
            return false;
        }
        final Runnable runnable = new Runnable() {
            private final boolean optionalFlag;
            private final boolean firstTimeFlag;
            private final UpgradeHandler owner;

            {
                this.owner = UpgradeHandler.this;
                this.optionalFlag = optional;
                this.firstTimeFlag = firstTime;
            }

            public final void run() {
                showUpgradeDialogFor(this.owner, this.optionalFlag, this.firstTimeFlag);
            }
        };
        // The dialog is never shown directly here; it runs either through showStartup or queued
        // with the midlet's callSerially.
        if (midlet.terminating) {
            LocalLibActionHandler.showStartup(this.browser, runnable);
        }
        else {
            midlet.callSerially(runnable);
        }
        return true;
    }
    
    private void showUpgradeDialog(final boolean optional, final boolean firstTime) {
        // Once an optional dialog has been shown, later optional requests are skipped, and a
        // skipped first-time request still reports the startup step done. Mandatory requests
        // always show, and showing one clears optionalShown.
        if (this.dialogShown && this.optionalShown && optional) {
            if (firstTime) {
                this.browser.loadUrl("rn1://startupActionDone", null);
            }
            return;
        }
        this.dialogShown = true;
        this.optionalShown = optional;
        int actionLabelId;
        int messageId;
        if (optional) {
            actionLabelId = 81;
            messageId = 97;
        }
        else {
            actionLabelId = 86;
            messageId = 98;
        }
        final Dialog dialog;
        (dialog = this.getUiFactory().createDialog()).listener = this;
        dialog.setMessage(Localizer.getString(messageId));
        dialog.addCommand(Localizer.getString(79), 4, 0);
        dialog.addCommand(Localizer.getString(actionLabelId), 5, 1);
        // Bit 0: optional upgrade, bit 1: started from the first-time check.
        int dialogFlags = 0;
        if (optional) {
            dialogFlags = 1;
        }
        if (firstTime) {
            dialogFlags |= 2;
        }
        // Example: an optional upgrade during the first-time check gives flags 3, and a mandatory
        // one outside it gives 0.
        dialog.showWithData(new Integer(dialogFlags));
    }
    
    public final void onDialogResult(final Dialog dialog, final int n, final Object o) {
        dialog.dismiss();
        final int dialogFlags = (int)o;
        final boolean optional = (dialogFlags & 0x1) != 0x0;
        final boolean firstTime = (dialogFlags & 0x2) != 0x0;
        switch (n) {
            case 0: {
                // Result 0 opens the recorded upgrade address for both kinds of upgrade.
                BaseMidlet.getInstance().openUrl(AppConfig.getInstance().get("upgrade.address"), true);
                break;
            }
            case 1: {
                if (optional) {
                    if (firstTime) {
                        this.browser.loadUrl("rn1://startupActionDone", null);
                    }
                }
                else {
                    // Result 1 on a mandatory upgrade hands over to exitIfConfirmed.
                    BaseMidlet.getInstance().exitIfConfirmed();
                }
                break;
            }
        }
    }
    
    private void scheduleUpgrade(final String link) {
        final int prefixLength;
        final String upgradeType = link.substring(prefixLength = "rn1://scheduleUpgrade/".length(), link.indexOf('&', prefixLength));
        final String urls = FileTypes.getParam(link, "url");
        // The url parameter holds the download address, optionally followed by '|' and a
        // post-upgrade first-time URL; with a|b, a becomes the address and b is stored.
        final Vector parts = StringUtil.splitTrimmed(urls, '|');
        final String address = (String)parts.elementAt(0);
        final AppConfig config = AppConfig.getInstance();
        if (parts.size() > 1) {
            config.put("first.time.url.postupgrade", (String)parts.elementAt(1));
        }
        config.put("upgrade.type", upgradeType);
        // Recording the current version lets checkUpgrade notice when a different version is
        // running.
        config.put("upgrade.version", FontManager.getVersion());
        config.put("upgrade.address", address);
        // Mandatory upgrades show their dialog right away; other types wait for a later
        // checkUpgrade.
        if (upgradeType.startsWith("mandatory")) {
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
        final DownloadManager2 downloadManager;
        // Prompts only when the download manager in cache slot 0 is not paused and has pending
        // work; returns 2 after showing the prompt and 1 otherwise.
        if (!(downloadManager = (DownloadManager2)ObjectCache.get(0)).isPaused() && downloadManager.hasPending()) {
            final String message = Localizer.getString(8);
            final String string2 = Localizer.getString(79);
            final String string3 = Localizer.getString(80);
            final Dialog prompt;
            (prompt = this.getUiFactory().createDialog()).setMessage(message);
            prompt.addCommand(string2, 4, 0);
            prompt.addCommand(string3, 5, 1);
            prompt.listener = new ActionHandler() {
                public final void onDialogResult(final Dialog dialog, final int n, final Object o) {
                    final BaseMidlet midlet = BaseMidlet.getInstance();
                    dialog.dismiss();
                    // Result 0 passes true to exitWithPrompt, and any other result passes false.
                    if (n == 0) {
                        midlet.exitWithPrompt(true);
                        return;
                    }
                    midlet.exitWithPrompt(false);
                }
            };
            prompt.show();
            return 2;
        }
        return 1;
    }
    
    /**
     * Entry point the queued Runnables use to reach showUpgradeDialog.
     */
    public static void showUpgradeDialogFor(final UpgradeHandler handler, final boolean optional, final boolean firstTime) {
        handler.showUpgradeDialog(optional, firstTime);
    }
}
