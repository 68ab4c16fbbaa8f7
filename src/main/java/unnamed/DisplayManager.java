/*
 * Manages a queue of popup components whose head is the one on screen, reached through one shared
 * instance. Elements enter through appendElement: a progress box (ActionBox) jumps to the front,
 * and other elements wait at the tail. Showing the head may schedule a timer task that dismisses
 * it. Each dismissal pops the head and shows the next element. Visibility changes request a
 * full-screen repaint and notify visibilityListener, and keys and events go to the head element.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DisplayManager implements Attributes {

    private static DisplayManager instance;

    public int popupWidth;
    public int popupHeight;
    /**
     * Index 0 is the element being shown, and the rest wait in arrival order, except that
     * ActionBox entries are put in front.
     */
    public Vector queue;
    public boolean visible = false;
    /**
     * Set true the first time any element is shown and never reset in this class, so isDisplayed
     * also depends on visible.
     */
    private boolean displayed = false;

    public int screenWidth = 0;
    public int screenHeight = 0;

    public ViewManager repaintListener;

    public Attributes host;

    /**
     * Created on demand in showCurrent and set back to null by the dismiss task after it cancels
     * it, because a cancelled java.util.Timer cannot schedule further tasks.
     */
    private Timer timer = null;
    private TimerTask pendingTask = null;

    public ViewManager visibilityListener;

    private DisplayManager() {
        ProgressPopupElement.loadImages(Theme.getInstance().enabled);
        this.queue = new Vector();
    }

    private static ProgressPopupElement newProgressBox() {
        return Theme.getInstance().enabled ? new ProgressPopupElement(null, 0, 0, false, false) : new ProgressPopupElement();
    }

    public final void setScreenSize(int w, int h) {
        this.screenWidth = w;
        this.screenHeight = h;
        PopupComponent.screenWidth = w;
        PopupComponent.screenHeight = h;
        // Popups take 90% of the width and 50% of the height; a 240x320 screen gives 216x160.
        this.popupWidth = this.screenWidth * 90 / 100;
        this.popupHeight = this.screenHeight * 50 / 100;
    }

    public static DisplayManager getInstance() {
        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    public final synchronized void appendElement(PopupComponent newElem) {
        if (this.queue == null) {
            this.queue = new Vector();
        }
        new StringBuffer().append("appendMsgBoxEl: ").append(newElem).toString();
        PopupComponent current = this.currentElement();
        newElem.setContext(this.repaintListener);
        newElem.setHandler(this);
        // When a progress box arrives while something is shown, that head is hidden and popped
        // first without showing the next element. The box is then placed at index 0 and the old
        // head at index 1, so the old head returns as soon as the box is dismissed.
        if (newElem instanceof ProgressPopupElement) {
            if (current != null) {
                this.hideCurrent();
                this.queue.removeElementAt(0);
                this.queue.insertElementAt(newElem, 0);
                this.queue.insertElementAt(current, 1);
                DisplayManager.logDebug(new StringBuffer().append("appendMsgBoxElement: a progress popup was being shown, queueing it (queue size=").append(this.queue.size()).append(")").toString());
            } else {
                this.queue.insertElementAt(newElem, 0);
                DisplayManager.logDebug("appendMsgBoxElement: showing progress popup...");
            }
        } else {
            // Other elements wait at the tail; the showCurrent call below re-displays whatever is
            // at the head.
            this.queue.addElement(newElem);
            if (current == null) {
                DisplayManager.logDebug(new StringBuffer().append("appendMsgBoxElement: no element being shown,  showing the new msg box element (queue size=").append(this.queue.size()).append(")").toString());
            } else {
                DisplayManager.logDebug(new StringBuffer().append("appendMsgBoxElement: an element was being shown, queueing the new msg box element (queue size=").append(this.queue.size()).append(")").toString());
            }
        }
        this.showCurrent();
    }

    private PopupComponent currentElement() {
        return this.queue != null && !this.queue.isEmpty() ? (PopupComponent) this.queue.firstElement() : null;
    }

    public final void showMessage(String message, int icon) {
        CommandForm commandForm = new CommandForm();
        Font font = Theme.getInstance().getFont(1, false);
        commandForm.addItem(new ScrollText(message, font, 0, this.popupWidth, Theme.getPaletteColor(9), Theme.getPaletteColor(4)));
        commandForm.setAnchor(icon);
        this.appendElement(commandForm);
    }

    public final void showMessageWithButton(String message, String buttonLabel) {
        boolean closeable = false;
        // Only these two labels produce a closeable form; the label text itself is not shown.
        if ("Close".equals(buttonLabel) || "[Close]".equals(buttonLabel)) {
            closeable = true;
        }
        CommandForm commandForm = new CommandForm(closeable);
        Font font = Theme.getInstance().getFont(1, false);
        commandForm.addItem(new ScrollText(message, font, 0, this.popupWidth, Theme.getPaletteColor(9), Theme.getPaletteColor(4)));
        this.appendElement(commandForm);
    }

    private void showProgress() {
        DisplayManager.logDebug("loading: displaying progress popup!");
        this.appendElement(DisplayManager.newProgressBox());
    }

    public final void ensureProgressShown() {
        // Does nothing while any element is queued, so this call never pushes a progress box in
        // front of a showing message.
        if (this.currentElement() == null) {
            this.showProgress();
        }
    }

    public final synchronized void dismissCurrent() {
        DisplayManager.logDebug("dismissing current MessageBox element");
        this.hideCurrent();
        this.showNextQueued();
    }

    /** The head's timer is cancelled, and the head is updated and hidden; it stays queued. */
    private void hideCurrent() {
        this.cancelPendingTask();
        PopupComponent current = this.currentElement();
        if (current != null) {
            // The head is updated before it is hidden and removed from the queue.
            current.update();
        }
        this.setShown(false);
    }

    private void cancelPendingTask() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
            this.pendingTask = null;
        }
    }

    private void removeElement(PopupComponent component) {
        // A non-head element is only dropped from the queue, with no repaint and no update call.
        if (component.equals(this.currentElement())) {
            this.dismissCurrent();
        } else if (this.queue.contains(component)) {
            this.queue.removeElement(component);
        }
    }

    private void showNextQueued() {
        // Guards the empty queue; otherwise index 0 is removed and the new head is shown.
        if (this.queue.size() > 0) {
            DisplayManager.logDebug("removeCurrentAndShowNext: there were queued MessageBoxes, showing the first");
            this.queue.removeElementAt(0);
            this.showCurrent();
        }
    }

    public final void dismissProgress() {
        DisplayManager.logDebug("dismissProgressPopup");
        PopupComponent current = this.currentElement();
        // Leaves ordinary messages alone, so only a progress box at the head is removed here.
        if (current != null && current instanceof ProgressPopupElement) {
            this.dismissCurrent();
        }
    }

    public final synchronized boolean handleKey(int keyCode, int action) {
        PopupComponent current = this.currentElement();
        // current.display is read before any null check, so this needs a non-empty queue.
        PopupMenu body = current.display;
        if (!body.expanded) {
            if (Utils.isDpadFire(action, keyCode)) {
                // Only an idle, non-ActionBox head can be closed by this key group; a progress box
                // passes the key on to its body instead.
                if (current == null || !(current instanceof ProgressPopupElement) && current.isIdle()) {
                    this.dismissCurrent();
                    return true;
                }
            } else if (Utils.isDpadDown(action, keyCode) && current != null && !body.expanded) {
                current.setFocused(false);
                this.repaintCurrent();
                return true;
            } else if (Utils.isDpadUp(action, keyCode) && current != null && !body.expanded) {
                current.setFocused(true);
                this.repaintCurrent();
                return true;
            }
        }
        // Reached when the body is expanded or no key group handled the key; the method reports
        // every key as consumed.
        body.handleKey(keyCode, action);
        return true;
    }

    private void showCurrent() {
        PopupComponent current = this.currentElement();
        if (current == null) {
            return;
        }
        new StringBuffer().append("displayNextMsgBoxElement: ").append(current).toString();
        current.setBounds(0, 0, true, true);
        this.displayed = true;
        this.setShown(true);
        // getContentHeight serves as the delay in milliseconds before auto-dismissal; zero leaves
        // the element up until it is dismissed some other way.
        if (current.getContentHeight() != 0) {
            if (this.timer == null) {
                this.timer = new Timer();
            }
            // Dismiss the element automatically once its delay has passed
            this.pendingTask = new TimerTask() {
                @Override
                public final void run() {
                    synchronized (DisplayManager.this) {
                        if (DisplayManager.this.pendingTask != this) {
                            return;
                        }
                        // Cancelling and clearing the shared timer before dismissing forces
                        // showCurrent to build a new Timer for the next element.
                        DisplayManager.getTimer(DisplayManager.this).cancel();
                        DisplayManager.setTimer(DisplayManager.this, null);
                        DisplayManager.this.dismissCurrent();
                    }
                }
            };
            this.timer.schedule(this.pendingTask, current.getContentHeight());
        }
    }

    private void setShown(boolean shown) {
        // Acts only on a real change, so repeated calls cause no extra repaints or listener calls.
        if (this.visible != shown) {
            this.visible = shown;
            this.repaintCurrent();
            if (this.visibilityListener != null) {
                this.visibilityListener.setDisplayed(shown);
            }
        }
    }

    public final boolean isDisplayed() {
        return this.visible && this.displayed;
    }

    public final void paint(Graphics graphic) {
        PopupComponent current = this.currentElement();
        if (current != null && this.visible) {
            current.paint(graphic);
        }
    }

    private void repaintCurrent() {
        PopupComponent current = this.currentElement();
        // Repaints the whole screen rather than the popup bounds, and only when an element and a
        // listener both exist.
        if (current != null && this.repaintListener != null) {
            this.repaintListener.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    public final PopupMenu getCurrentBody() {
        PopupComponent current = this.currentElement();
        // Fails on an empty queue.
        return current.display;
    }

    public static ScrollText createTextBox(String text) {
        ScrollText textBlock = new ScrollText(false);
        textBlock.setText(text);
        textBlock.setFont(Theme.getInstance().getFont(0, true));
        textBlock.alignment = 0;
        textBlock.highlightColor = Theme.getPaletteColor(4);
        textBlock.textColor = Theme.getPaletteColor(9);
        return textBlock;
    }

    private static void logDebug(String message) {
        new StringBuffer().append("MsgBox:").append(message).toString();
    }

    public final synchronized void dispatchEvent(TouchState event) {
        int result = this.currentElement().handleComponentEvent(event);
        // A result of -1 removes the head through removeElement, which dismisses it and shows the
        // next element.
        if (result == -1) {
            this.removeElement(this.currentElement());
        }
    }

    public final void setProperty(String name, Object value) {
        PopupComponent current;
        // Any shown element is removed before the property is passed to host, which must already
        // be set.
        if ((current = this.currentElement()) != null) {
            removeElement(current);
        }
        host.setProperty(name, value);
    }

    public final void clearProperty(String name, Object value) {
    }

    public final boolean isProgressShown() {
        PopupComponent current = this.currentElement();
        return current != null && current instanceof ProgressPopupElement;
    }

    public static Timer getTimer(DisplayManager manager) {
        return manager.timer;
    }

    public static Timer setTimer(DisplayManager manager, Timer timer) {
        manager.timer = timer;
        return timer;
    }
}
