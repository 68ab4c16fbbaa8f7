/*
 * Builds the settings menu and acts on its own commands. onLoad adds items according to AppConfig
 * flags: shuffle, repeat and memory items only outside store mode, phone setup only before
 * activation, and account, scrobbling and newsletter links only when they are configured.
 * Placeholders separate the groups. updateEnabled and handleCommand handle the setup-phone, loop
 * and shuffle commands here and pass every other command to BrowserMenuScreen.
 */
package unnamed;

public final class SettingsMenu extends BrowserMenuScreen {
    public SettingsMenu(String title) {
        super(title);
        this.setActiveFlag(true);
    }
    
    public final void onLoad() {
        boolean modeStore = AppConfig.getInstance().getBoolean("mode.store", true);
        
        
        AppConfig config = AppConfig.getInstance();
        
        boolean phoneNotActivated = !config.getBoolean("phone.activated", false);
        
        addTextItem(27);
        
        if (!modeStore) {
            
            // Toggle state 1 means on; the state is seeded from the saved setting so that the item
            // matches what applyShuffleSetting last stored.
            Widget item = addTitledItem("/shuffle_unsel.png", "/shuffle_sel.png", 22, "com.altarel.mozart.shuffle", this);
            if(config.getBoolean("player.shuffle.status", false)){
                item.setState(1);
            }else{
                item.setState(0);
            }
            
            item = addTitledItem("/repeat_unsel.png", "/repeat_sel.png", 23, "com.altarel.mozart.loop", this);
            if(config.getBoolean("player.repeat.status", false)){
                item.setState(1);
            }else{
                item.setState(0);
            }
	    
            this.addPlaceholder();
        }
        
        // Offered only while phone.activated is false; updateEnabled further disables the item
        // when no setup address is configured.
        if (phoneNotActivated) {
            addSimpleItem("/Setup_Unsel.png", "/Setup_Sel.png", 19, "com.altarel.mozart.setupphone", this);
        }
        
        if (!modeStore) {
            addNamedItem("rn1://localLib/cleanUpSettings", "/memory_mgr_Unsel.png", "/memory_mgr_Sel.png", 108);
        }
        
        String address = config.get("server.myaccount.address");
        if(TextUtils.isNotEmpty(address)){
            addNamedItem(address, "/My_Account_Unsel.png", "/My_Account_Sel.png", 21);
        }
        
        addPlaceholder();
        
        // Set by either the Last.fm item or the newsletter item; it only decides whether a
        // placeholder closes that group.
        boolean scrobblingAdded = false;
        if (config.getBoolean("lastfm.support", false)) {
            addNamedItem("rn1://localLib/lastfm/settings", "/scrobbling_unselect.png", "/scrobbling_select.png", 210);
            scrobblingAdded = true;
        }
        
        String url = config.get("server.stayuptodate.address");
        if(TextUtils.isNotEmpty(url)){
            addNamedItem(url, "/newsletter_mobile.png", "/newsletter_mobile_selected.png", 209);
            scrobblingAdded = true;
        }
        
        if (scrobblingAdded) {
    	    addPlaceholder();
        }
        
        addNamedItem("rn1://localLib/about", "/About_Unsel.png", "/About_Sel.png", 20);
        addNamedItem("rn1://localLib/help", "/Help_Unsel.png", "/Help_Sel.png", 17);
    }

    public final boolean updateEnabled(String command, MenuItem2 item) {
        // Commands are compared by reference, so a match needs the same interned literal that
        // onLoad registered. The three commands handled here return true; all others take the
        // superclass result.
        if ("com.altarel.mozart.setupphone" == command) {
            item.setEnabled(TextUtils.isNotEmpty(AppConfig.getInstance().get("server.setup.phone.address")));
            
            return true;
        } else if ("com.altarel.mozart.loop" != command && "com.altarel.mozart.shuffle" != command) {
            return super.updateEnabled(command, item);
        }
        
        item.setEnabled(true);
        return true;
    }

    public final boolean handleCommand(String command, MenuItem2 item) {
        // Loop and shuffle read the toggle's current state from the item, which must be an
        // ArrowButton.
        if ("com.altarel.mozart.setupphone" == command) {
            callSetupPhone();
        } else if ("com.altarel.mozart.loop" == command) {
            applyRepeatSetting(item);
        } else {
            if ("com.altarel.mozart.shuffle" != command) {
                return super.handleCommand(command, item);
            }
            
            applyShuffleSetting(item);
        }
        return true;
    }
    
    private void callSetupPhone() {
        AppConfig config = AppConfig.getInstance();
        String address = config.get("server.setup.phone.address");
        
        // The menu item is enabled only when this address is non-empty, as set in updateEnabled.
        this.host.queueRequest(address, null, 0);
    }
    
    /**
     * Persists the toggle, then changes the live player only when it is playing in mode 0;
     * otherwise only the saved setting changes.
     */
    private static void applyRepeatSetting(MenuItem2 item) {
        boolean shouldLoop = ((ArrowButton) item).getState() == 1;
        AppConfig.getInstance().setBoolean("player.repeat.status", shouldLoop);
        
        PlayerController controller = (PlayerController) ObjectCache.get(5);
        if (controller.isPlaying() && controller.getPlaybackMode() == 0) {
            controller.setRepeat(shouldLoop);
        }
    }
    
    /**
     * Follows the same flow as applyRepeatSetting, using player.shuffle.status and setShuffle.
     */
    private static void applyShuffleSetting(MenuItem2 item) {
        boolean shouldShuffle = ((ArrowButton) item).getState() == 1;
        AppConfig.getInstance().setBoolean("player.shuffle.status", shouldShuffle);
        
        PlayerController controller = (PlayerController) ObjectCache.get(5);
        if (controller.isPlaying() && controller.getPlaybackMode() == 0) {
            controller.setShuffle(shouldShuffle);
        }
    }
    
}
