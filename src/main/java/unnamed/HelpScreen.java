/*
 * Help menu screen that is active from construction; onLoad fills it with numbered resource text
 * entries and one link item whose address is read from the server.help.address setting.
 */
package unnamed;

public final class HelpScreen extends BrowserMenuScreen {
	
	public HelpScreen(String address) {
		super(address);
		
		setActiveFlag(true);
	}

	public final void onLoad() {
		AppConfig config = AppConfig.getInstance();
		
    	String help = config.get("server.help.address");
        
        addResText(260);
        addTextRes(261);

        addResText(262);
        addTextRes(263);
        addResText(264);

        addResText(265);
        addNamedItem(help, "/more_help_Unsel.png", "/more_help_Sel.png", 266);
        addTextItem(11);
	}
}
