package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Displays an animated indeterminate progress indicator (spinning frames)
// with an optional status message above it.

public final class ProgressPopupElement extends PopupComponent
{
    // Static image assets
    public static Image[] progressFrames;
    public static Image loadingIcon;
    
    // Layout dimensions
    public int expandedWidth;
    public int compactWidth;
    
    // Status message text element (nullable for icon-only mode)
    public ScrollText messageElement;
    
    // Detail subtitle text element (optional)
    public DetailText detailElement;
    
    // Animation frame index and timer tasks
    private int frameIndex;
    public TimerTask animationTask;
    public Timer animationTimer;
    
    // Icon-only mode -- no box, just the loading icon and spinner
    public boolean iconOnly;
    
    // Whether detail text is shown and layout position flags
    private boolean showDetail;
    private boolean centerHorizontally;
    private boolean centerVertically;
    
    // Cached screen positions computed in setBounds()
    private int contentX;
    private int contentY;
    private int detailY;
    private int spinnerX;
    private int spinnerY;

    // Full constructor: message text with optional detail subtitle
    public ProgressPopupElement(String message, int textAnimation, int lines, boolean boxed, boolean hasDetail)
    {
        this.messageElement = null;
        this.frameIndex = 0;
        this.animationTask = null;
        this.animationTimer = null;
        this.iconOnly = false;
        this.display = new PopupMenu(PopupComponent.screenWidth, PopupComponent.screenHeight, null, null);
        this.frameIndex = 0;
        this.iconOnly = false;
        this.expandedWidth = 84 * DisplayManager.getInstance().screenWidth / 100;
        this.compactWidth = 52 * DisplayManager.getInstance().screenWidth / 100;
        
        if (hasDetail) {
            this.detailElement = new DetailText();
        }
        
        if (Utils.isNonEmpty(message)) {
            Font font = UiTheme.getInstance().getFont(textAnimation, false);
            if (boxed) {
                font = UiTheme.getInstance().getFont(textAnimation, true);
            }
            
            this.messageElement = new ScrollText(message, font, lines, this.expandedWidth - 8, Theme.getPaletteColor(9), Theme.getPaletteColor(4));
            this.showDetail = hasDetail;
        }
        else {
            this.messageElement = null;
        }
    }

    // Icon-only constructor: just the loading spinner, no message box
    public ProgressPopupElement()
    {
        this.messageElement = null;
        this.frameIndex = 0;
        this.animationTask = null;
        this.animationTimer = null;
        this.iconOnly = false;
        this.display = new PopupMenu(PopupComponent.screenWidth, PopupComponent.screenHeight, null, null);
        this.frameIndex = 0;
        this.iconOnly = true;
    }

    public final int getContentHeight() {
        return 0;
    }
    
    // Loads progress frame images (12 for large, 6 for small)
    // Compact look loads "/progress1.png" ... "/progress6.png"
    // Large look loads "/1.png" ... "/12.png"
    public static void loadImages(final boolean smallLook) {
        String prefix = "/";
        if (smallLook) {
            ProgressPopupElement.progressFrames = new Image[6];
            prefix = new StringBuffer().append(prefix).append("progress").toString();
        }
        else {
            ProgressPopupElement.progressFrames = new Image[12];
            try {
                ProgressPopupElement.loadingIcon = Image.createImage("/Loading.png");
            }
            catch (Exception ex) {}
        }
        try {
            for (int i = 1; i <= ProgressPopupElement.progressFrames.length; ++i) {
                ProgressPopupElement.progressFrames[i - 1] = Image.createImage(new StringBuffer().append(prefix).append(i).append(".png").toString());
            }
        }
        catch (Exception ex2) {
            final StringBuffer sb = new StringBuffer();
            sb.append("ProgressPopupElement: Exception loading progress images; currentLook=");
            sb.append(smallLook);
            sb.toString();
        }
    }
    
    private void stopAnimation() {
        if (this.animationTimer != null) {
            this.animationTimer.cancel();
            this.animationTimer = null;
        }
        this.animationTask = null;
    }

    public final void update() {
        this.stopAnimation();
    }
    
    // Computes positions and starts the animation timer
    // Icon-only mode centers the loading icon on screen
    // Full mode lays out a bordered box with spinner and text, optionally centered
    public final void setBounds(final int x, final int y, final boolean first, final boolean left) {
        if (this.iconOnly) {
            this.x = DisplayManager.getInstance().screenWidth - ProgressPopupElement.loadingIcon.getWidth() >> 1;
            this.y = DisplayManager.getInstance().screenHeight - ProgressPopupElement.loadingIcon.getHeight() >> 1;
            this.width = ProgressPopupElement.loadingIcon.getWidth();
            this.height = ProgressPopupElement.loadingIcon.getHeight();
        }
        else {
            this.x = x;
            this.y = y;
            this.centerHorizontally = first;
            this.centerVertically = left;
            
            if (this.messageElement == null) {
                this.width = this.compactWidth;
            }
            else {
                this.width = this.expandedWidth;
            }
            
            this.height = ProgressPopupElement.progressFrames[0].getHeight() + 8;
            
            if (this.messageElement != null) {
                this.height += this.messageElement.contentHeight + 2;
                if (this.showDetail) {
                    this.detailElement.process(this.messageElement.width, 1, null);
                    this.height += this.detailElement.index + 2;
                }
            }
            
            if (this.height < 100) {
                this.height = 100;
            }
            
            if (this.centerHorizontally) {
                this.x = (DisplayManager.getInstance().screenWidth >> 1) - (this.width >> 1);
            }
            if (this.centerVertically) {
                this.y = (DisplayManager.getInstance().screenHeight >> 1) - (this.height >> 1);
            }
            
            // Store box dimensions
            this.padding = this.x + 2;
            this.minWidth = this.y + 2;
            this.minHeight = this.width - 4;
            this.flags = this.height - 4;
            
            // Content area inside the box
            this.contentX = this.x + 4;
            this.contentY = this.y + 4;
            this.spinnerY = this.contentY;
            
            if (this.messageElement != null) {
                this.detailY = this.contentY + this.messageElement.contentHeight + 2;
                this.spinnerY = this.detailY;
                if (this.showDetail) {
                    this.spinnerY += this.detailElement.index + 2;
                }
            }
            
            // Center the spinner in the content area
            final int contentRight = this.x + this.width - 4;
            final int contentBottom = this.y + this.height - 4;
            this.spinnerX = (this.contentX + contentRight >> 1) - (ProgressPopupElement.progressFrames[0].getWidth() >> 1);
            this.spinnerY = (this.spinnerY + contentBottom >> 1) - (ProgressPopupElement.progressFrames[0].getHeight() >> 1);
        }
        
        // Start the animation timer if a context is attached
        if (this.context != null) {
            this.animationTimer = new Timer();
            this.animationTask = new TimerTask() {
                private final ProgressPopupElement owner;
                {
                    this.owner = ProgressPopupElement.this;
                }

                // Advances the frame index and repaints the spinner region
                public final void run() {
                    setFrameIndex(this.owner, (getFrameIndex(this.owner) + 1) % ProgressPopupElement.progressFrames.length);
                    
                    if (this.owner.iconOnly) {
                        // Icon-only mode: repaint the small indicator next to the icon
                        this.owner.context.repaintRegion(this.owner.x + 62, this.owner.y + 4, ProgressPopupElement.progressFrames[0].getWidth(), ProgressPopupElement.progressFrames[0].getHeight());
                    }
                    else {
                        // Full mode: repaint just the spinner area inside the box
                        this.owner.context.repaintRegion(getSpinnerX(this.owner), getSpinnerY(this.owner), ProgressPopupElement.progressFrames[0].getWidth(), ProgressPopupElement.progressFrames[0].getHeight());
                    }
                }
            };
            
            if (this.iconOnly) {
                this.animationTimer.schedule(this.animationTask, 50L, 50L);
            }
            else {
                this.animationTimer.schedule(this.animationTask, 250L, 250L);
            }
        }
    }
    
    // Paints either the indeterminate (icon-only) or full progress view
    public final void paint(final Graphics graphics) {
        if (!this.iconOnly) {
            this.paintProgress(graphics);
        }
        else {
            this.paintIndeterminate(graphics);
        }
    }
    
    // Paints the icon-only indeterminate state: loading icon at the element position,
    // animated spinner frame positioned to the right
    private void paintIndeterminate(final Graphics graphics) {
        graphics.drawImage(ProgressPopupElement.loadingIcon, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ProgressPopupElement.progressFrames[this.frameIndex], this.x + 62, this.y + 4, Graphics.TOP | Graphics.LEFT);
    }
    
    // Paints the full progress box: black background with white border,
    // optional status message text and detail subtitle, and centered spinner frame
    private void paintProgress(final Graphics graphics) {
        // Draw outlined box (black fill, white border)
        graphics.setColor(0);
        graphics.fillRect(this.x, this.y, this.width, this.height);
        graphics.setColor(16777215);
        graphics.drawRect(this.padding, this.minWidth, this.minHeight, this.flags);
        
        if (this.messageElement != null) {
            this.messageElement.paint(graphics, this.contentX, this.contentY, false);
            if (this.showDetail) {
                this.detailElement.paint(graphics, this.contentX, this.detailY, 1, false);
            }
        }
        
        // Draw the current animation frame at the computed spinner position
        graphics.drawImage(ProgressPopupElement.progressFrames[this.frameIndex], this.spinnerX, this.spinnerY, Graphics.TOP | Graphics.LEFT);
    }

    // Empty implementations
    public final void setFocused(final boolean b) {
    }
    
    public final int handleComponentEvent(final TouchState touchState) {
        return 0;
    }
    
    public final void setActive2(final boolean b) {
    }
    
    public static int setFrameIndex(final ProgressPopupElement progressPopupElement, final int frameIndex) {
        return progressPopupElement.frameIndex = frameIndex;
    }
    
    public static int getFrameIndex(final ProgressPopupElement progressPopupElement) {
        return progressPopupElement.frameIndex;
    }
    
    public static int getSpinnerX(final ProgressPopupElement progressPopupElement) {
        return progressPopupElement.spinnerX;
    }
    
    public static int getSpinnerY(final ProgressPopupElement progressPopupElement) {
        return progressPopupElement.spinnerY;
    }
}
