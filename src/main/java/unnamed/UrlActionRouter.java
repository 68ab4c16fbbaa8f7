package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Internal action dispatcher triggered by rn1:// URLs. It handles exit, upgrade
 * and homepage actions and delegates the rest to handlers based on the URL prefix.
*/
public final class UrlActionRouter extends AbstractRequestHandler {

    /**
     * Index i of this array selects handlers[i]; the two must keep the same order.
     */
    private static final String[] ROUTE_PREFIXES = {
        "browser/",
        "localLib/",
        "downloads/"
    };

    private DataBinder[]    handlers;
    private final UrlNavigator    context;

    /**
     * The context argument must be a UrlNavigator, because it is cast to one.
     */
    public UrlActionRouter(MIDlet app, ViewManager owner, DataBinder context)
    {
        super(owner);
        this.context = (UrlNavigator)context;
        handlers = new DataBinder[3];
        handlers[0] = new UrlActionHandler(owner, context);
        handlers[1] = new LibraryLinkHandler(owner, app);
        handlers[2] = new DownloadController(owner);
    }

    public final void setField(String url, Object data, PageTransition trans)
    {
        boolean b = false;
        if (AppConfig.getInstance().getBoolean("first.time", true)) {
            b = true;
        }
        context.skipStoreItems = b;
        int scheme = "rn1://".length();
        String action = Theme.getExitDialogUrl();

        if (action.substring(scheme).equals(url)) {
            showExitPrompt();
            return;
        }

        if (url.startsWith("event://")) {
            broadcast(url, data, handlers);
            return;
        }

        if (url.startsWith("scheduleUpgrade/")) {
            int from = "scheduleUpgrade/".length();
            // The type must be followed by '&': "scheduleUpgrade/mandatory&url=..." gives type
            // "mandatory".
            int leng = url.indexOf('&', from);

            String type = url.substring(from, leng);

            String href = AbstractRequestHandler.getQueryParam(url, "url");
            AppConfig.getInstance().put("upgrade.type", type);
            AppConfig.getInstance().put("upgrade.version", UiTheme.getVersion());
            AppConfig.getInstance().put("upgrade.address", href);

            boolean forceUpdate = type.startsWith("mandatory");
            // Any type starting with "mandatory" shows the dialog immediately; others are only
            // stored for a later upgrade action.
            if (forceUpdate) {
                showUpgradeDialog(false, false);
            }
            return;
        }

        if ("upgrade".equals(url)) {
            tryUpgrade(false);
            return ;
        }

        if ("firstTimeUpgradeCheck".equals(url)) {
            // When no dialog is shown, startupActionDone is cleared here, the same action the
            // optional dialog uses for its second button at launch.
            if (!tryUpgrade(true)) {
                owner.clearProperty("startupActionDone", null);
            }
            return;
        }

        if("gotoHomepage".equals(url)) {
            openHomepage();
            owner.clearProperty("startupActionDone", null);
            return;
        }

        AbstractRequestHandler.dispatchByPrefix(ROUTE_PREFIXES, handlers, url, data, trans);
    }

    /**
     * Exits directly unless the download manager in cache slot 0 has pending downloads, in which
     * case a form with exit and cancel entries asks first.
     */
    private void showExitPrompt ()
    {
        String title = LocaleResources.getString(4);
        String exitLabel  = LocaleResources.getString(32);
        String cancelLabel = LocaleResources.getString(27);
        if (((DownloadManager2) ObjectCache.get(0)).hasPending()) {
            CommandForm view = new CommandForm();
            PopupComponent component = view;
            ScrollText titleItem = view.addNewItem(title);
            titleItem.setFont(UiTheme.getInstance()
                    .getFont(1, false));
            component.onProgress(exitLabel, "exit", 11);
            component.onProgress(cancelLabel, null, 13);
            DisplayManager.getInstance().appendElement(component);
        } else {
            owner.exit();
        }
    }

    /**
     * Returns false without a dialog when the running version is non-empty and differs from the
     * version stored with the scheduled upgrade. Otherwise a stored type shows the dialog; exactly
     * "mandatory" passes false, any other type passes true.
     */
    private boolean tryUpgrade(boolean launch)
    {
        String version = UiTheme.getVersion();
        AppConfig config = AppConfig.getInstance();

        if (Utils.isNonEmpty(version)) {
            String vs = config.get("upgrade.version");
            if (!version.equals(vs)) {
                return false;
            }
        }

        String type = config.get("upgrade.type");
        if (Utils.isNonEmpty(type)) {
            boolean forceUpdate = !"mandatory".equals(type);
            showUpgradeDialog(forceUpdate, launch);
            return true;
        }
        return false;
    }

    /**
     * The first button opens the upgrade address through the browser/ route. With false the second
     * button's action is "exit"; with true it is "startupActionDone" at launch and an empty action
     * otherwise. Title and confirm strings differ between the two cases.
     */
    private void showUpgradeDialog(boolean forceUpdate, boolean launch)
    {
        int  title = 0;
        int confirm = 0;
        String startupDoneFlag = "";
        if (forceUpdate) {
            confirm = 23;
            title = 70;
            if (launch) startupDoneFlag = "startupActionDone";
        } else {
            confirm = 22;
            title = 69;
            startupDoneFlag = "exit";
        }

        DisplayManager display = DisplayManager.getInstance();
        int w = ((Displayable)owner).getWidth();

        CommandForm upgradeDialog = new CommandForm();
        ScrollText textItem = DisplayManager.createTextBox(LocaleResources.getString(title));
        textItem.setWidth(w);
        upgradeDialog.addItem(textItem);
        upgradeDialog.onProgress(
                LocaleResources.getString(32),
                "rn1://browser/openWapAndClose:" + AppConfig.getInstance().get("upgrade.address"),
                11);
        upgradeDialog.onProgress(LocaleResources.getString(confirm), startupDoneFlag,
                13);
        display.dismissProgress();
        display.appendElement(upgradeDialog);
    }

    public final void bindData(String n, PageStack c, PopupMenu l, boolean z) {}

    /**
     * Uses homepage.url, but on a first run a non-empty server.1st.url takes its place. If getting
     * the MusicLibrary instance throws, navigation does not happen and a ReturnCodeException is
     * reported instead.
     */
    private void openHomepage ()
    {
        AppConfig cfg = AppConfig.getInstance();

        String homepage = cfg.get("homepage.url");

        String url = homepage;
        boolean firstTime = cfg.getBoolean("first.time", true);
        if (firstTime) {
            String temp = cfg.get("server.1st.url");
            if (Utils.isNonEmpty(temp)) {
                url = temp;
            }
        }

        try {
            MusicLibrary.getInstance();

            owner.setProperty(url, null);
        } catch (Exception e) {
            AbortException ex = new ReturnCodeException(68888);
            owner.handleError(ex);
        }
    }
}
