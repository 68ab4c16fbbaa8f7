/*
 * Shows a login form whose user and password fields are prefilled from the lastfm.user and
 * lastfm.pass config values, with two menu commands: login and back. Login reads both fields and
 * shows an error dialog if either is empty; otherwise it sends the host to a login URL that
 * carries both values encoded. Login results come in through onEvent, which defers them to the
 * midlet's serial queue. There, event 1101 with its flag on shows a success dialog and opens the
 * settings page, and with the flag off shows the error dialog. The screen registers with the
 * scrobbler while hidden and unregisters while shown.
 */
package unnamed;

public final class LoginFormScreen extends BrowserMenuScreen implements PlayerListener2 {
    private Label2 userField;
    private Label2 passField;
    private LastFmScrobbler listener;
    
    public LoginFormScreen(LastFmScrobbler scrobbler) {
        super("rn1://localLib/lastfm/loginForm");
        setVisibleFlag(true);
        setExpanded(true);
        listener = scrobbler;
    }
    
    /**
     * Each field is assigned when it is added, so setText can run only at the end, once both
     * fields exist. The two captions get the default style's font for -1, and the privacy item
     * links to the server.privacystatement.address config value.
     */
    public final void onLoad() {
        addTextItem(27);
        addResText(227);
        TextLabel2 userLabel = addResText(215);
        userLabel.setFont(Widget2.getDefaultStyle().getFont(-1));
        userField = addLabel(215);
        TextLabel2 passLabel = addResText(216);
        passLabel.setFont(Widget2.getDefaultStyle().getFont(-1));
        passField = addHeader(216);
        AppConfig config = AppConfig.getInstance();
        addResText(217);
        addNamedItem(config.get("server.privacystatement.address"), "/privacy_statement.png", "/privacy_statement_selected.png", 218);
        userField.setText(config.get("lastfm.user"));
        passField.setText(config.get("lastfm.pass"));
    }
    
    /**
     * Clearing first stops the two commands from piling up when the screen refreshes more than
     * once.
     */
    public final void onRefresh() {
        clearFilters();
        addFilter(new MenuItem(Localizer.getString(87), 4, 0, "com.altarel.mobile.mozart.lastfm.login", this));
        addFilter(new MenuItem(Localizer.getString(88), 5, 0, "com.altarel.mobile.ui.browser.back", this));
    }
    
    /**
     * Both commands stay enabled whatever the fields hold; empty fields are caught only when login
     * is submitted.
     */
    public final boolean updateEnabled(String data, MenuItem2 action) {
        action.setEnabled(true);
        return true;
    }
    
    /**
     * Commands not recognised here fall through to the base screen.
     */
    public final boolean handleCommand(String data, MenuItem2 action) {
        if ("com.altarel.mobile.mozart.lastfm.login" == data) {
            submitLogin();
            return true;
        }
        if ("com.altarel.mobile.ui.browser.back" == data) {
            host.goBack();
            return true;
        }
        return super.handleCommand(data, action);
    }
    
    private void submitLogin() {
        String user = userField.toDisplayString();
        String pass = passField.toDisplayString();
        if (!hasCredentials(user, pass)) {
            showLoginError();
            return;
        }
        String url = buildLoginUrl(user, pass);
        host.loadUrl(url, null);
    }
    
    /**
     * The user value comes first and the password second, each added as an &name=value pair after
     * the fixed base path.
     */
    private static String buildLoginUrl(String user, String pass) {
        StringBuffer sb = new StringBuffer("rn1://localLib/lastFm/login");
        sb.append("&user=");
        sb.append(Encoder.encode(user));
        sb.append("&pass=");
        sb.append(Encoder.encode(pass));
        return sb.toString();
    }
    
    private static void showLoginError() {
        Dialog.show(Localizer.getString(221), Localizer.getString(222), Localizer.getString(87), null);
    }
    
    private void onLoginSuccess() {
        Dialog.show(Localizer.getString(219), Localizer.getString(220), Localizer.getString(87), null);
        host.loadUrl("rn1://localLib/lastfm/settings", null);
    }
    
    private static boolean hasCredentials(String user, String pass) {
        return StringUtil.isNotEmpty(user) && StringUtil.isNotEmpty(pass);
    }
    
    /**
     * The Runnable copies the code and flag into its own fields, so the deferred run sees this
     * call's values; arg1 and arg2 are not used.
     */
    public final void onEvent(final int eventCode, final Flag callback, Object arg1, Object arg2) {
        // The result is handled later through BaseMidlet.post, not on the calling thread.
        BaseMidlet.getInstance().callSerially(new Runnable() {
            private final int code;
            private final Flag callbackRef;
            private final LoginFormScreen screen;
            
            {
                this.screen = LoginFormScreen.this;
                this.code = eventCode;
                this.callbackRef = callback;
            }
            
            public final void run() {
                LoginFormScreen.runResult(this.screen, this.code, this.callbackRef);
            }
        });
    }
    
    /**
     * Any event code other than 1101 is ignored.
     */
    private void handleResult(int eventCode, Flag callback) {
        switch (eventCode) {
            case 1101:
                if (callback.isOn()) {
                    onLoginSuccess();
                } else {
                    showLoginError();
                }
                return;
            default:
                return;
        }
    }
    
    public final void onHidden() {
        super.onHidden();
        listener.addListener(this);
    }
    
    public final void onShown() {
        super.onShown();
        listener.removeListener(this);
    }
    
    /**
     * Static bridge through which the deferred Runnable reaches the private handler.
     */
    public static void runResult(LoginFormScreen form, int eventCode, Flag callback) {
        form.handleResult(eventCode, callback);
    }
}
