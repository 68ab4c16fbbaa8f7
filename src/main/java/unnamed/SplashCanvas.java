package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * Controller for the splash image and initial actions
 */
public final class SplashCanvas extends GameCanvas implements Runnable {
	private MozartMidlet midlet;
	private boolean started = false;
	private Image logoImage;
	private String sizeSuffix;
	private ApiFault loadError = null;

	public SplashCanvas (MozartMidlet midlet) {
		super(false);	// no suppress key events

		this.midlet = midlet;
		setFullScreenMode(true);

		// load appropriate logo
		chooseLogoSize(getWidth(), getHeight());
		loadLogo(sizeSuffix);
	}

	// load a different logo for sizeSuffix
	private void loadLogo(String sizeSuffix)
	{
		try {
			// Any load failure is swallowed, so logoImage keeps its previous value.
			logoImage = javax.microedition.lcdui.Image.createImage(
						"/splash_logo" + sizeSuffix + ".png");
		} catch (Exception e) {
			// ignore
		}
	}

	// choose logo size based on screensize
	private void chooseLogoSize(int w, int h)
	{
		int n;
		// The longer side picks the logo, so rotation keeps the same one. A 240x320 screen gives n
		// = 320 and suffix "100".
		if (h < w) n = w; else n = h;

		if (n < 300) {
			sizeSuffix = "70";
		} else if (n < 500) {
			sizeSuffix = "100";
		} else {
			sizeSuffix = "200";
		}
	}

	public void paint(Graphics g) {
		int width  = getWidth();
		int height = getHeight();

		// clear region
		g.setColor(0xc61824);
		g.fillRect(0, 0, width, height);

		int lx = (width  - logoImage.getWidth())  / 2;
		// The logo is centred horizontally and placed a third of the way down. A 320-high screen
		// with a 100-high logo gives ly = 73.
		int ly = (height - logoImage.getHeight()) / 3;

		g.drawImage(logoImage, lx, ly, Graphics.TOP | Graphics.LEFT);

		// fire model initialization and load on first show
		if (!started) {
			// This is set before the thread starts so later repaints never start a second
			// initialisation.
			started = true;
			(new Thread(this)).start();
		}
	}

	public void run() {
		long startTime = System.currentTimeMillis();

		try {
			midlet.initApp();
		} catch (Exception e) {
			if (e instanceof ApiFault) {
				loadError = (ApiFault)e;
			} else {
				// Non-ApiFault exceptions are wrapped so that showError always receives an
				// ApiFault.
				loadError = new StatusException(89999,
												e.getMessage());
			}
		}

		// force at least a second for splash display
		long endTime = System.currentTimeMillis();
		long elapsed = endTime - startTime;

		// If init took 300 ms the thread sleeps 700 ms. At 1000 ms or more it continues at once.
		if (elapsed < 1000) {
			try {
				Thread.sleep(1000 - elapsed);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		ScreenManager.getInstance().showDefault();

		// start up, or report the load error
		if (loadError == null) {
			midlet.startUp();
		} else {
			midlet.showError(loadError);
		}

		// The overlay is removed only after startUp or showError has returned.
		ScreenManager.getInstance().popOverlay();
	}

	public void sizeChanged(int w, int h) {
		chooseLogoSize(w, h);
		loadLogo(sizeSuffix);
	}
}
