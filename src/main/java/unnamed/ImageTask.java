/*
 * Base class for image-loading tasks. The factories return a loader for a string source or for an
 * item entry, and subclasses supply start, cancel and getState. Loaded images are scaled by
 * scaleMode to the target size before they reach the listener.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageTask {

	public ImageHolder listener;
	public int targetWidth;
	public int targetHeight;
	/**
	 * 0 fits the image inside the target and keeps its aspect ratio, 1 stretches it to the target,
	 * and 2 (the default) keeps the original size.
	 */
	private byte scaleMode;
	public static ImageTask fromString(String source) {
		return new HttpImageLoader(source);
	}

	public static ImageTask fromSource(ItemData entry) {
		return new ThreadImageLoader(entry);
	}

	public ImageTask() {
		targetWidth = -1;
		targetHeight = -1;
		scaleMode = 2;
	}

	public void start() {
	}

	public void cancel() {
	}

	public int getState() {
		return 0;
	}

	public final void setScaleMode(int mode) {
		switch (mode) {
            case 0:
            case 1:
            case 2:
                scaleMode = (byte) mode;
                return;
        }
		throw new IllegalArgumentException();
	}

	public final void deliverImage(Image image) {
		if (listener == null)
			return;
		// Exceptions from scaling or the listener are passed to the listener as a failure.
		try {
			Image scaled = scaleImage(image, targetWidth, targetHeight);
			listener.notifyLoaded(scaled);
		} catch (Throwable t) {
			deliverError(t instanceof Exception ? (Exception) t : new Exception(t.toString()));
		}
	}

	public final void deliverError(Exception e) {
		if (listener == null)
			return;
		// Exceptions thrown by the listener while it reports a failure are dropped.
		try {
			listener.notifyFailed(e);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * A target of 0 or less falls back to the image's own dimension. For example, 200x100 into
	 * 50x50 in mode 0 uses factor 0.25 and gives 50x25. The image is rescaled only when its size
	 * changes.
	 */
	public final Image scaleImage(Image image, int reqWidth, int reqHeight) {
		Image result = image;
		int width = image.getWidth();
		int height = result.getHeight();
		int w = reqWidth;
		int h = reqHeight;
		if (w <= 0)
			w = width;
		if (h <= 0)
			h = height;
		switch (scaleMode) {
		case 0:
			float factor = 0.0F;
			if (width > 0 && height > 0)
				factor = Math.min((float) w / (float) width, (float) h / (float) height);
			w = (int) ((float) width * factor);
			h = (int) ((float) height * factor);
			break;

		case 1:
			break;

		default:
			w = width;
            h = height;
            break;
		}

		if (w != width || h != height)
			result = ImageUtil.scaleImage(image, w, h);
		return result;
	}
}
