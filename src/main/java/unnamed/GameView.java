/*
 * Full-screen MIDP game canvas that forwards key and pointer callbacks to an InputEventQueue, and
 * screen-size and visibility changes to a WindowManager or the midlet. On devices without native
 * double buffering it draws through its own off-screen Image. In that case getGraphics hands out
 * the image's Graphics and paint copies the image to the screen. setScreen must be called before
 * any input or size event arrives, because those handlers use the queue without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Surface
{
    /**
     * Guards backBuffer so getGraphics never reads it while ensureBackBuffer is replacing it.
     */
    private Object lock;
    private Image backBuffer;
    private InputEventQueue controller;
    private WindowManager listener;
    /**
     * Set by show and hide; the next showNotify or hideNotify then skips the midlet resume or
     * pause call and clears the flag.
     */
    private boolean suppressNextVisibilityEvent;
    
    public GameView() {
        // Passing false keeps the normal keyPressed callbacks for game keys.
        super(false);
        lock = new Object();
        this.setFullScreenMode(true);
        if (!this.isDoubleBuffered()) {
            this.ensureBackBuffer(this.getWidth(), this.getHeight());
        }
    }
    
    public final void setScreen(final InputEventQueue controller) {
        this.controller = controller;
    }
    
    public final void setInputListener(final WindowManager listener) {
        this.listener = listener;
    }
    
    private void ensureBackBuffer(final int width, final int height) {
        synchronized (this.lock) {
            // Reallocates only when the buffer is missing or its size differs, so repeated calls
            // with the same size keep the drawn content.
            if (this.backBuffer == null || this.backBuffer.getWidth() != width || this.backBuffer.getHeight() != height) {
                this.backBuffer = Image.createImage(width, height);
            }
        }
    }
    
    public final Graphics getGraphics() {
        synchronized (this.lock) {
            if (this.backBuffer != null) {
                return this.backBuffer.getGraphics();
            }
            return super.getGraphics();
        }
    }
    
    public final int getBufferedHeight() {
        return 1;
    }
    
    public final void sizeChanged(final int width, final int height) {
        if (!this.isDoubleBuffered()) {
            this.ensureBackBuffer(this.getWidth(), this.getHeight());
        }
        // While the midlet reports itself disposed, the new size goes to the event queue instead
        // of the window manager.
        if (BaseMidlet.getInstance().isDisposed()) {
            this.controller.addGestureEvent(width, height);
        }
        else if (this.listener != null) {
            this.listener.onScreenSizeChanged(width, height);
            this.listener.flushDirty();
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (this.isDoubleBuffered()) {
            super.paint(graphics);
            return;
        }
        // Copies the off-screen image, drawn through getGraphics, onto the screen.
        graphics.drawImage(this.backBuffer, 0, 0, 0);
    }
    
    public final void keyPressed(final int keyCode) {
        this.controller.pressKey(keyCode, false, true);
    }
    
    public final void keyRepeated(final int keyCode) {
        this.controller.pressKey(keyCode, true, true);
    }
    
    public final void keyReleased(final int keyCode) {
        this.controller.releaseKey(keyCode, true);
    }
    
    public final void pointerPressed(final int x, final int y) {
        this.controller.pointerPressed(x, y);
    }
    
    public final void pointerDragged(final int x, final int y) {
        this.controller.pointerDragged(x, y);
    }
    
    public final void pointerReleased(final int x, final int y) {
        this.controller.pointerReleased(x, y);
    }
    
    public final void show() {
        this.suppressNextVisibilityEvent = true;
    }
    
    public final void hide() {
        this.suppressNextVisibilityEvent = true;
    }
    
    /**
     * Clearing the flag here means each show or hide call absorbs exactly one visibility callback.
     */
    public final void showNotify() {
        if (!this.suppressNextVisibilityEvent) {
            BaseMidlet.getInstance().resumeState();
        }
        this.suppressNextVisibilityEvent = false;
    }
    
    public final void hideNotify() {
        if (!this.suppressNextVisibilityEvent) {
            BaseMidlet.getInstance().pauseState();
        }
        this.suppressNextVisibilityEvent = false;
    }
}
