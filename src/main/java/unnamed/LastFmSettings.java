/*
 * Settings screen for a scrobbling on/off flag kept in AppConfig. onLoad reads the flag and adds
 * the intro text, the toggle item that matches the current state and a closing note. onShow
 * rebuilds the screen whenever the flag has changed since the last load.
 */
package unnamed;

public final class LastFmSettings extends BrowserMenuScreen {
    private boolean scrobbleEnabled;
    
    public LastFmSettings() {
        super("rn1://localLib/lastfm/settings");
        setVisibleFlag(true);
    }

    public final void onLoad() {
        AppConfig config = AppConfig.getInstance();
        // Cached so onShow can tell whether a rebuild is needed.
        this.scrobbleEnabled = config.getBoolean("enable.lastfm", false);

        addTextItem(27);
        addTextRes(211);

        boolean enabled = this.scrobbleEnabled;
        if (enabled) {
            addResText(223);
          
            addNamedItem("rn1://localLib/lastFm/tryDisable",
                    "/scrobbling_disable_unselect.png",
                    "/scrobbling_disable_select.png", 224);

        } else {
            addResText(212);
           
            addNamedItem("rn1://localLib/lastFm/tryEnable",
                    "/scrobbling_unselect.png",
                    "/scrobbling_select.png", 213);
        }

        addPlaceholder();
        addResText(214);
    }

    public final boolean updateEnabled(String action, MenuItem2 item) {
        // Every item stays selectable, whatever its action.
        item.setEnabled(true);
        return true;
    }

    public final void onShow(boolean visible) {
        super.onShow(visible);
        if (visible) {
            AppConfig config = AppConfig.getInstance();
            boolean nowEnabled = config.getBoolean("enable.lastfm", false);
            if (nowEnabled != this.scrobbleEnabled) {
                this.scrobbleEnabled = nowEnabled;
                // Old children are removed before onLoad adds the new set, so items are not
                // duplicated.
                clearChildren();
                onLoad();
                requestLayout();
                invalidate();
            }
        }
    }
}
