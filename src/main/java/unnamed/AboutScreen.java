/*
 * Builds the about screen from top to bottom: the branded app icon, a text chosen by store mode
 * (store mode is on by default), a link item to the configured server.about.address, a version
 * line and a closing text.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AboutScreen extends BrowserMenuScreen {
    public AboutScreen(String title) {
        super(title);
        this.setActiveFlag(true);
    }

    public final void onLoad() {
        AppConfig config = AppConfig.getInstance();
        boolean isStoreMode = config.getBoolean("mode.store", true);
        // A missing Branding-Logo-Prefix property becomes empty, which gives the icon path
        // /Music_App_Icon.png.
        String logoPrefix = ((MIDlet) (BaseMidlet.getInstance())).getAppProperty("Branding-Logo-Prefix");
        if (logoPrefix == null) {
            logoPrefix = "";
        }

        StringBuffer iconPath = new StringBuffer();
        iconPath.append("/");
        iconPath.append(logoPrefix);
        iconPath.append("Music_App_Icon.png");
        this.createIcon(iconPath.toString());

        int textId;
        if (!isStoreMode) {
            textId = 15;
        } else {
            textId = 103;
        }

        this.addResText(textId);
        String aboutUrl = config.get("server.about.address");
        this.addNamedItem(aboutUrl, "/Show_More_Unsel.png", "/Show_More_Sel.png", 14);
        // A res text with id -1 is added, and its string is then replaced with localized string
        // 13, a space and the version.
        TextLabel2 versionLabel = this.addResText(-1);
        versionLabel.setString(Localizer.getString(13) + " " + FontManager.getVersion());
        this.addTextItem(16);
    }
}
