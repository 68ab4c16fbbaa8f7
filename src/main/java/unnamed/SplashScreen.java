/*
 * Full-screen splash that fills the background with a colour and draws a branded logo, centred
 * horizontally and a third of the way down. The colour comes from the Splash-Bg-Color app property
 * when it parses, otherwise from the built-in default. The logo file is chosen by screen size and
 * reloaded on every repaint, so a changed size picks a matching file.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen extends ScreenWidget {
    private Image logo;
    private int background = 12982308;
    /**
     * Last bucket chosen by chooseLogoSize: 70, 100 or 200.
     */
    private String sizeBucket;

    public SplashScreen(BaseMidlet app) {
        super(1, 32767);
        String bgColor = ((MIDlet) app).getAppProperty("Splash-Bg-Color");
        String logoSize = this.chooseLogoSize(this.boundsWidth, this.boundsHeight);
        int parsedColor;
        if (StringUtil.isNotEmpty(bgColor)) {
            try {
                parsedColor = StringUtil.parseColor(bgColor, 0, bgColor.length(), null);
                this.background = parsedColor;
            } catch (IllegalArgumentException ignored) {
            }
        }

        this.loadLogo(app, logoSize);
    }

    /**
     * Loads "/" + Branding-Logo-Prefix + "splash_logo" + bucket + ".png", so with no prefix and
     * bucket 100 the path is /splash_logo100.png. If loading fails, the previous logo is kept, or
     * there is none.
     */
    private void loadLogo(BaseMidlet app, String logoSize) {
        String prefix = ((MIDlet) app).getAppProperty("Branding-Logo-Prefix");
        if (!StringUtil.isNotEmpty(prefix)) {
            prefix = "";
        }

        String loadedPrefix = prefix;

        try {
            StringBuffer path = new StringBuffer();
            path.append("/");
            path.append(loadedPrefix);
            path.append("splash_logo");
            path.append(logoSize);
            path.append(".png");
            this.logo = Image.createImage(path.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses the bucket from the larger side: under 300 gives 70, under 500 gives 100, anything
     * else gives 200. A 240x320 screen gives 100.
     */
    private String chooseLogoSize(int width, int height) {
        int largerDimension = width;
        if (width < height) {
            largerDimension = height;
        }

        if (largerDimension < 300) {
            this.sizeBucket = "70";
        } else if (largerDimension < 500) {
            this.sizeBucket = "100";
        } else {
            this.sizeBucket = "200";
        }

        return this.sizeBucket;
    }

    public final void repaint(Rect rect) {
        super.repaint(rect);
        String logoSize = this.chooseLogoSize(this.boundsWidth, this.boundsHeight);
        BaseMidlet app = BaseMidlet.getInstance();
        this.loadLogo(app, logoSize);
    }

    /**
     * Only the clip area is filled. A 70x70 logo on a 240x320 screen is drawn at (85, 83).
     */
    public final void paintContent(Graphics g, Rect clip, WidgetFactory factory) {
        int width = this.boundsWidth;
        int height = this.boundsHeight;
        g.setColor(this.background);
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        if (this.logo != null) {
            int imgWidth = this.logo.getWidth();
            int imgHeight = this.logo.getHeight();
            int drawX = (width - imgWidth) / 2;
            int drawY = (height - imgHeight) / 3;
            g.drawImage(this.logo, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }

    }
}
