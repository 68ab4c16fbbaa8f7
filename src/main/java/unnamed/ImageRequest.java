package unnamed;

import javax.microedition.lcdui.Image;

/** Provides the contract for an image fetcher.
 *
 * @see ImageCache
 */
public abstract class ImageRequest {
// methods
    /** Remote URL. **/
    public static final ImageRequest create(String url, ImageCallback callback) {
        return new URLImageLoader(url, 0, 0, -1, callback);
    }

    /** Remote URL. **/
    public static final ImageRequest create(String url, int reqWidth, int reqHeight, ImageCallback callback) {
        return new URLImageLoader(url, reqWidth, reqHeight, -1, callback);
    }

    /** Remote URL. **/
    public static final ImageRequest create(String url, int reqWidth, int reqHeight, int maxScaleSize, ImageCallback callback) {
        return new URLImageLoader(url, reqWidth, reqHeight, maxScaleSize, callback);
    }

    /** Local storage image load. **/
    public static final ImageRequest create(MediaNode node, int reqWidth, int reqHeight, ImageCallback callback) {
        return new ImageLoadTask(node, reqWidth, reqHeight, -1, callback);
    }

    /** Local storage image load. **/
    public static final ImageRequest create(MediaNode node, int reqWidth, int reqHeight, int maxScaleSize, ImageCallback callback) {
        return new ImageLoadTask(node, reqWidth, reqHeight, maxScaleSize, callback);
    }

    public ImageRequest(int width, int height, int maxScaleSize, ImageCallback callback) {
        this.width = width;
        this.height = height;
        this.maxScaleSize = maxScaleSize;
        this.callback = callback;
    }

// instance
    public ImageCallback callback;
    public int width = 0;
    public int height = 0;
    public int state = STATE_VOID;

    public static final int STATE_VOID = 0;
    public static final int STATE_LOADED = 1;
    public static final int STATE_ERROR = 2;
    private int maxScaleSize = -1;

    /** Unload any resources held by callee, in preparation for clean-up. **/
    public final synchronized void unload() {
        if (state == STATE_LOADED) {
            onUnload();
        }
        state = STATE_VOID;
    }

    /** Load requested image, asynchronously. **/
    public final synchronized void load() {
        if (state == STATE_VOID) {
            state = STATE_LOADED;
            onLoad();
        }
    }

    /** Ensure that the object has been loaded/allocated, synchronously.
     *
     * @return true if the object is currently loaded and ready to use. **/
    public final synchronized boolean ensureLoaded() {
        boolean loaded;

        if (state == STATE_LOADED || state == STATE_ERROR) {
            loaded = true;
        } else {
            if (canLoad()) {
                state = STATE_LOADED;
                onLoad();
                loaded = true;
            } else {
                loaded = false;
            }
        }

        return loaded;
    }

    /** Instruct the object to try and load synchronously, if it can. **/
    public abstract boolean canLoad();

    /** Instruct the object load (start) resources, asynchronously. **/
    public abstract void onLoad();

    /** Instruct the object to unload (clean up) resources. **/
    public abstract void onUnload();

    /** Send the image to the callback, scaled if necessary. **/
    public final void deliverImage(Image image, boolean manualScaling) {
        Image result = image;

        if (callback != null) {
            if (maxScaleSize > 0) {	// cap the height, keeping the aspect ratio
                if (width == 0) {
                    width = result.getWidth();
                }

                if (height == 0) {
                    height = result.getHeight();
                }

                if (height > maxScaleSize) {
                    int xmul = (maxScaleSize << 10) / height;
                    height = maxScaleSize;
                    width = (width * xmul) >> 10;
                }
            }

            if (manualScaling == false) {
                if (width < result.getWidth() || height < result.getHeight()) {
                    result = scaleImage(result, width, height);
                }
            } else {
                if (height > 0 && width > 0) {
                    result = scaleImage(result, width, height);
                }
            }

            callback.setIcon(this, result);
        }
    }

    // Sends a small or large error image, picked by the requested size, to the callback.
    public final void deliverError(Exception e, boolean manualScaling) {
        Image result = null;

        if (callback != null) {
            try {
                Image image = null;

                if (width <= 50 && height <= 50) {
                    image = ImageCache.loadImage(74);
                } else {
                    image = ImageCache.loadImage(28);
                }

                if (image != null) {
                    if (manualScaling != false || image.getWidth() > width || image.getHeight() > height) {
                        result = scaleImage(image, width, height);
                    } else {
                        result = image;
                    }
                }

                callback.setIcon(this, result);
            } catch (Exception ignore) {
                // ignored
            }
        }
    }

    /** Scales the image to the given size. **/
    public static Image scaleImage(Image src, int width, int height) {
        return ImageUtil.scaleImage(src, width, height);
    }
}
