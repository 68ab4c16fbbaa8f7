/*
 * Wraps an image that is either ready now or still being fetched by an ImageTask, and draws it in
 * whichever state it is in. Factory methods build ready holders from a blank buffer, RGB data, a
 * file or a res: path. They build loading holders from a source string or ItemData, with a target
 * size and scale mode. The task reports back through notifyLoaded or notifyFailed, which queue the
 * result on the app's callSerially; applyImage then stores the image, drops the task and tells the
 * listener widget. Drawing shows a centred placeholder in states 0 and 1 and a black box with a
 * scaled stock graphic in state 3.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageHolder {
    /**
     * A 1x1 image whose single ARGB pixel is 0, so it is fully transparent.
     */
    public static final ImageHolder fallback = createFromRgb(new int[]{0}, 1, 1, true);
    public Image image;
    /**
     * Widget told when loading finishes or fails; it may be null.
     */
    public Widget2 listener;
    /**
     * Set only for loading holders; setImage clears it once the image arrives.
     */
    private ImageTask loader;

    private ImageHolder(Image image) {
        this.image = image;
    }

    /**
     * Links back so the task can call notifyLoaded or notifyFailed on this holder.
     */
    private ImageHolder(ImageTask task) {
        this.loader = task;
        this.loader.listener = this;
    }

    public static ImageHolder createMutable(int width, int height) {
        return new ImageHolder(Image.createImage(width, height));
    }

    public static ImageHolder createFromRgb(int[] argb, int width, int height, boolean hasAlpha) {
        return new ImageHolder(Image.createRGBImage(argb, width, height, hasAlpha));
    }

    public static ImageHolder fromFile(String filename) throws IOException {
        Image img = Image.createImage(filename);
        StringBuffer sb = new StringBuffer();
        sb.append("res://");
        sb.append(filename);
        return new ImageHolder(img);
    }

    private static ImageHolder fromResourcePath(String path) {
        String resourcePath = path.substring(4);
        boolean hasLeadingSlash = resourcePath.startsWith("//");
        if (hasLeadingSlash) {
            resourcePath = resourcePath.substring(1);
        }
        return WidgetFactory.loadImage(resourcePath);
    }

    public static ImageHolder fromSource(String source, int width, int height, int scaleMode) {
        if (source.startsWith("res:")) {
            return fromResourcePath(source);
        } else {
            ImageTask loader = ImageTask.fromString(source);
            loader.targetWidth = width;
            loader.targetHeight = height;
            loader.setScaleMode(scaleMode);
            return new ImageHolder(loader);
        }
    }

    public static ImageHolder fromDataSource(ItemData entry, int width, int height, int scaleMode) {
        ImageTask loader = ImageTask.fromSource(entry);
        loader.targetWidth = width;
        loader.targetHeight = height;
        loader.setScaleMode(scaleMode);
        return new ImageHolder(loader);
    }

    private static ImageHolder scaleTo(ImageHolder src, int width, int height) {
        Image scaled = ImageUtil.scaleImage(src.image, width, height);
        return new ImageHolder(scaled);
    }

    /**
     * Returns 2 when the image is ready. Otherwise it returns the loader's state, with the
     * loader's 2 folded into 1 so that it draws as the placeholder.
     */
    private int getState() {
        if (this.image != null) {
            return 2;
        }
        int loaderState = this.loader.getState();
        return loaderState == 2 ? 1 : loaderState;
    }

    /**
     * While loading, reports the target width, with negative targets clamped to 0, so callers get
     * a size before the image exists.
     */
    public final int getWidth() {
        return this.image != null ? this.image.getWidth() : Math.max(this.loader.targetWidth, 0);
    }

    public final int getHeight() {
        return this.image != null ? this.image.getHeight() : Math.max(this.loader.targetHeight, 0);
    }

    /**
     * Draws at natural size: the placeholder in states 0 and 1, the image at (x, y) with anchor 0
     * in state 2, and the fallback box sized to this holder in state 3.
     */
    public final void drawAt(Graphics g, int x, int y) {
        int state = this.getState();
        if (state != 0 && state != 1) {
            if (state == 2) {
                g.drawImage(this.image, x, y, 0);
            } else if (state == 3) {
                this.drawWithBackground(g, x, y, this.getWidth(), this.getHeight());
            }
        } else {
            this.drawCentered(g, x, y, this.getWidth(), this.getHeight());
        }

    }

    /**
     * Alignment applies only in scale mode 2, and only when the image is smaller than the box on
     * some side. Codes 0-4 and 6-8 choose left, right or centre and top, middle or bottom; any
     * other code keeps top-left. With code 2, a 60x40 image in a 100x100 box moves left by 20 and
     * top by 30. When the image is larger than the box on one side, its offset on that side
     * becomes negative.
     */
    public final void drawInBounds(Graphics g, int x, int y, int width, int height, int scaleMode, int alignment) {
        int originalWidth = this.getWidth();
        int originalHeight = this.getHeight();
        int left = x;
        int top = y;
        if (scaleMode == 2 && (originalWidth < width || originalHeight < height)) {
            switch (alignment) {
                case 0:
                    top += (height - originalHeight) / 2;
                    break;
                case 1:
                    left += width - originalWidth;
                    top += (height - originalHeight) / 2;
                    break;
                case 2:
                    left += (width - originalWidth) / 2;
                    top += (height - originalHeight) / 2;
                    break;
                case 3:
                    left += (width - originalWidth) / 2;
                    break;
                case 4:
                    left += (width - originalWidth) / 2;
                    top += height - originalHeight;
                    break;
                case 6:
                    left += width - originalWidth;
                    break;
                case 7:
                    top += height - originalHeight;
                    break;
                case 8:
                    left += width - originalWidth;
                    top += height - originalHeight;
                    break;
                default:
                    break;
            }
        }

        int state = this.getState();
        if (state == 0 || state == 1) {
            this.drawCentered(g, left, top, width, height);
        } else if (state == 2) {
            // Rescales on every draw in modes 0 and 1; mode 2 leaves the image unchanged.
            ImageHolder scaled = scaleWithMode(this, scaleMode, width, height);
            g.drawImage(scaled.image, left, top, 0);
        } else if (state == 3) {
            this.drawWithBackground(g, left, top, width, height);
        }
    }

    /**
     * Copies a width x height area from (srcX, srcY) of the image with no transform; the
     * placeholder and fallback are sized to that area.
     */
    public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int width, int height) {
        int state = this.getState();
        if (state == 0 || state == 1) {
            this.drawCentered(g, x, y, width, height);
        } else if (state == 2) {
            g.drawRegion(this.image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (state == 3) {
            this.drawWithBackground(g, x, y, width, height);
        }
    }

    private static ImageHolder placeholderImage() {
        BaseMidlet app = BaseMidlet.getInstance();
        return app.screenFactory.getSoftKeyImage(-3);
    }

    /**
     * Draws soft-key image -3 centred in the box when it fits on both sides, otherwise at the
     * top-left corner, clipped to the box. The caller's clip is restored afterwards. Any error
     * while getting that image skips drawing.
     */
    private void drawCentered(Graphics g, int x, int y, int targetWidth, int targetHeight) {
        ImageHolder img = null;
        try {
            img = placeholderImage();
        } catch (Throwable ignored) {
        }
        if (img == null) {
            return;
        }

        int srcWidth = img.getWidth();
        int srcHeight = img.getHeight();
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        g.clipRect(x, y, targetWidth, targetHeight);
        int drawX;
        int drawY;
        if (srcWidth <= targetWidth && srcHeight <= targetHeight) {
            drawX = x + (targetWidth - srcWidth) / 2;
            drawY = y + (targetHeight - srcHeight) / 2;
        } else {
            drawX = x;
            drawY = y;
        }

        img.drawAt(g, drawX, drawY);
        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * Returns the fallback graphic scaled to fit width x height, taken from ImageCache key -2 when
     * present. When it is not cached, boxes of at most 50x50 use soft-key image -2 and larger
     * boxes use -1; the image is fitted with mode 0 and then cached.
     */
    private ImageHolder getScaledCopy(int width, int height) {
        BaseMidlet app = BaseMidlet.getInstance();
        WidgetFactory factory = app.screenFactory;
        ImageHolder scaled = ImageCache.getCachedImage(-2, width, height);
        if (scaled != null) {
            return scaled;
        } else {
            ImageHolder base = width <= 50 && height <= 50 ? factory.getSoftKeyImage(-2) : factory.getSoftKeyImage(-1);
            scaled = scaleWithMode(base, 0, width, height);
            ImageCache.cacheImage(-2, scaled);
            return scaled;
        }
    }

    /**
     * Fills the whole box with black and centres the scaled graphic in it. Nothing is drawn if the
     * graphic cannot be obtained.
     */
    private void drawWithBackground(Graphics g, int x, int y, int width, int height) {
        ImageHolder img = null;
        try {
            img = getScaledCopy(width, height);
        } catch (Throwable ignored) {
        }
        if (img != null) {
            int srcWidth = img.getWidth();
            int srcHeight = img.getHeight();
            int drawX = x + (width - srcWidth) / 2;
            int drawY = y + (height - srcHeight) / 2;
            g.setColor(0xFF000000);
            g.fillRect(x, y, width, height);
            img.drawAt(g, drawX, drawY);
        }

    }

    /**
     * Both do nothing for holders built from a ready image, or once setImage has dropped the
     * loader.
     */
    public final void startLoad() {
        if (this.loader != null) {
            this.loader.start();
        }
    }

    public final void cancelLoad() {
        if (this.loader != null) {
            this.loader.cancel();
        }

    }

    /**
     * Also drops the loader, so getState reports 2 from then on; exceptions from the listener are
     * swallowed.
     */
    private void setImage(Image image) {
        this.image = image;
        this.loader = null;
        if (listener != null) {
            try {
                listener.handleMessage(this);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The loader is kept, so its state controls later drawing. The listener is told through
     * dispatchMessage rather than handleMessage.
     */
    private void setError(Exception error) {
        if (listener != null) {
            try {
                listener.dispatchMessage(this);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Called by the loader. It queues applyImage on the app's callSerially instead of setting the
     * image directly.
     */
    public final void notifyLoaded(final Image image) {
        BaseMidlet app = BaseMidlet.getInstance();
        app.callSerially(new Runnable() {
            public final void run() {
                ImageHolder.applyImage(ImageHolder.this, image);
            }
        });
    }

    public final void notifyFailed(final Exception error) {
        BaseMidlet app = BaseMidlet.getInstance();
        app.callSerially(new Runnable() {
            public final void run() {
                ImageHolder.applyError(ImageHolder.this, error);
            }
        });
    }

    /**
     * Mode 0 fits the image inside the box and keeps its aspect ratio: 200x100 into 50x50 gives
     * min(0.25, 0.5) = 0.25, so 50x25. Mode 1 stretches the image to the exact box. Any other
     * mode, or a size that already matches, returns the same holder.
     */
    private static ImageHolder scaleWithMode(ImageHolder holder, int scaleMode, int targetWidth, int targetHeight) {
        int originalWidth = holder.getWidth();
        int originalHeight = holder.getHeight();
        ImageHolder scaled = holder;
        switch (scaleMode) {
            case 0:
                float finalRatio = 0.0F;
                if (originalWidth > 0 && originalHeight > 0) {
                    finalRatio = Math.min((float) targetWidth / (float) originalWidth,
                            (float) targetHeight / (float) originalHeight);
                }

                int fitWidth = (int) ((float) originalWidth * finalRatio);
                int fitHeight = (int) ((float) originalHeight * finalRatio);
                if (fitWidth != originalWidth || fitHeight != originalHeight) {
                    scaled = scaleTo(holder, fitWidth, fitHeight);
                }
                break;
            case 1:
                if (targetWidth != originalWidth || targetHeight != originalHeight) {
                    scaled = scaleTo(holder, targetWidth, targetHeight);
                }
                break;
            default:
                break;
        }

        return scaled;
    }

    public static void applyImage(ImageHolder holder, Image image) {
        holder.setImage(image);
    }

    public static void applyError(ImageHolder holder, Exception error) {
        holder.setError(error);
    }
}
