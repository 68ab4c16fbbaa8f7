/*
 * Shows a modal message box built from a title, a list of message strings, an optional footer and
 * a list of command items, and reports which command was chosen. A dialog is filled through
 * setTitle, setMessage or addMessage and addCommand, then shown with show or showWithData. Showing
 * it ensures a type-1 exit command exists, opens the view and may start a timeout timer. onLayout
 * rebuilds the scrollable form contents on every layout pass through layoutItems. A chosen command
 * reaches handleCommand, which passes the command's index and the data given to showWithData to
 * the listener. If the timer fires instead, the default command is triggered.
 */
package unnamed;

import java.util.Vector;

public class Dialog extends CenteredPopup implements ProgressListener {

    /**
     * Handle returned by createView in showWithData; dismiss passes it back to showView and clears
     * it.
     */
    private ContentHolder listenerHandle;
    /**
     * Scroll pane that holds the laid-out items; onLayout replaces its content parent on every
     * pass.
     */
    private ScrollPane form;
    
    public String title;
    public Vector messages;
    /**
     * Appended last, below the messages and any layoutPadding space; the same instance is reused
     * on every layout pass.
     */
    private Widget2 footerItem;
    
    /**
     * Holds MenuItem objects; a command's position in this vector is the result index given to the
     * listener, so replacements keep their slot.
     */
    public Vector commands;
    public EventHandler listener;
    /**
     * Opaque value from showWithData, passed back unchanged with the result and cleared on
     * dismiss.
     */
    private Object listenerData;
    private boolean useSeparators;
    private int itemSpacing;
    /**
     * Only a value above zero starts a timer in showWithData; the default of -1 means the dialog
     * never times out.
     */
    private long timeoutMillis;
    private ScheduledEvent timeoutTimer;
    private MenuItem exitCommand;

    public Dialog() {
        super((Rect)null, 0);
        this.title = "";
        this.messages = new Vector();
        // Default gap in pixels between consecutive messages when separators are off.
        this.itemSpacing = 8;
        this.commands = new Vector();
        // A negative timeout means no timer is scheduled.
        this.timeoutMillis = -1L;
        // Type-1 command kept ready so showWithData can append it when no type-1 command was
        // added.
        this.exitCommand = new MenuItem(Localizer.getString(86), 1, -10, "com.altarel.mobile.ui.exit", BaseMidlet.getInstance());
        this.exitCommand.setMask(1);
        this.form = createForm();
        addChild(this.form);
    }
    
    /**
     * Convenience entry that builds a dialog from the screen factory. Its single command has type
     * 4, so fireDefaultCommand treats it as the default. Null title or message leaves the
     * factory's value in place.
     */
    public static void show(String title, String message, String commandLabel, EventHandler listener) {
        WidgetFactory factory = BaseMidlet.getInstance().screenFactory;
        Dialog dialog = factory.createDialog();
        dialog.listener = listener;
        if(title != null) {
            dialog.setTitle(title);
        }
        if(message != null) {
            dialog.setMessage(message);
        }
        dialog.addCommand(commandLabel, 4, 0);
        dialog.show();
    }
    
    public final void setTitle(String value) {
        // Compares references, so passing the same String instance again skips the relayout.
        if(this.title != value) {
            this.title = value;
            requestLayout();
            invalidate();
        }
    }
    
    public final void addMessage(String value) {
        // Values rejected by TextUtils.isNotEmpty are dropped, so layoutItems normally meets no
        // empty messages.
        if(TextUtils.isNotEmpty(value)) {
            messages.addElement(value);
            requestLayout();
            invalidate();
        }
    }
    
    public final void setMessage(String value) {
        // Clears before adding, so an empty value leaves the dialog with no messages.
        messages.removeAllElements();
        addMessage(value);
    }
    
    /**
     * Returns the index the listener will later receive for this command.
     */
    public final int addCommand(String label, int type, int priority) {
        return addCommandWithData(label, type, priority, null);
    }
    
    public final int addCommandWithData(String label, int type, int priority, Object data) {
        MenuItem item = new MenuItem(label, type, priority, "com.altarel.mobile.ui.alert.command", this);
        item.data = data;
        // Type-7 commands are always appended. Any other type replaces an earlier command of the
        // same type in place. For example, with [A type 4, B type 2], adding C of type 4
        // overwrites slot 0 and returns 0.
        if(type != 7) {
            int c = commands.size() - 1;
            for(int n = c; n >= 0; --n) {
                MenuItem other = (MenuItem)commands.elementAt(n);
                if(other.type == type) {
                    // Replace an existing command of the same type
                    commands.setElementAt(item, n);
                    return n;
                }
            }
        }
        commands.addElement(item);
        return commands.size() - 1;
    }
    
    public final void clearCommands() {
        commands.removeAllElements();
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    public final void show() {
        showWithData(null);
    }
    
    public final void showWithData(Object data) {
        // Focuses the form only if the caller did not set a focus target before showing.
        if(pendingFocus == null) {
            setPendingFocus(form);
        }
        // Every shown dialog has a type-1 command, appended after the caller's commands so their
        // indexes stay unchanged.
        if(findCommand(1) == null) {
            commands.addElement(exitCommand);
        }
        applyCenteredBounds();
        // Stored before the view is created so that a command handled right away already sees the
        // data.
        this.listenerData = data;
        listenerHandle = BaseMidlet.getInstance().createView(this);
        // The timer is given this dialog as its listener; when it fires, onProgress runs
        // fireDefaultCommand.
        if(timeoutMillis > 0) {
            timeoutTimer = new ScheduledEvent(timeoutMillis, this);
            BaseMidlet.getInstance().scheduleEvent(timeoutTimer);
        }
    }
    
    public final void dismiss() {
        // Returns control through the handle from showWithData, then resets per-show state so the
        // dialog can be shown again.
        BaseMidlet.getInstance().showView(listenerHandle);
        listenerHandle = null;
        listenerData = null;
        // Cancels a pending timeout so it cannot trigger the default command after the dialog has
        // closed.
        if(timeoutTimer != null) {
            timeoutTimer.invalidate();
            timeoutTimer = null;
        }
    }
    
    public final MenuItem findCommand(int type) {
        // Searches from the end, so when two commands share a type the later one is returned.
        for(int i = commands.size() - 1; i >= 0; --i) {
            MenuItem item = (MenuItem)commands.elementAt(i);
            if(item.type == type) {
                return item;
            }
        }
        return null;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    public final boolean updateEnabled(String actionId, MenuItem2 action) {
        // Every command created by addCommandWithData carries this action id, so all of them stay
        // enabled. Other ids are left to other handlers.
        if(actionId == "com.altarel.mobile.ui.alert.command") {
            action.setEnabled(true);
            return true;
        }
        return false;
    }
    
    public final boolean handleCommand(String actionId, MenuItem2 action) {
        if(actionId == "com.altarel.mobile.ui.alert.command") {
            // Without a listener, any command simply closes the dialog.
            if(listener == null) {
                dismiss();
                return true;
            }
            // With a listener the dialog stays open; the listener gets the command's position (-1
            // if the action is not in the vector) and must dismiss it itself.
            listener.onDialogResult(this, commands.indexOf(action), listenerData);
            return true;
        }
        return false;
    }
    
    public final Vector getChildren() {
        // Returns the live command vector, not a copy.
        return commands;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    public final TextLabel2 createTitleItem(String title) {
        TextLabel2 item = new TextLabel2((Rect)null);
        item.setString(title);
        styleTitleItem(item, Widget2.getDefaultStyle());
        return item;
    }
    
    /**
     * Overridable styling hook called by createTitleItem; by default it uses the same color and
     * font codes as messages.
     */
    public void styleTitleItem(TextLabel2 item, WidgetFactory factory) {
        item.setColor(factory.getColor(-22));
        item.setFont(factory.getFont(-9));
    }
    
    public final TextLabel2 createMessageItem(String message) {
        TextLabel2 item = new TextLabel2((Rect)null);
        item.setString(message);
        styleMessageItem(item, Widget2.getDefaultStyle());
        return item;
    }
    
    /**
     * Overridable styling hook called by createMessageItem for each message on every layout pass.
     */
    public void styleMessageItem(TextLabel2 item, WidgetFactory factory) {
        item.setColor(factory.getColor(-22));
        item.setFont(factory.getFont(-9));
    }
    
    public final Widget2 createSeparatorItem() {
        return Widget2.getDefaultStyle().createSeparator();
    }
    
    public static ScrollPane createForm() {
        ScrollPane form = new ScrollPane((Rect)null);
        // The form is created locked; onLayout turns its vertical bar on only when the content
        // overflows.
        form.setLocked(true);
        return form;
    }
    
    public final void onLayout() {
        int w = getInnerWidth();
        int h = getInnerHeight();
        Vector children = new Vector();
        Widget2 content = new Widget2((Rect)null);
        Widget2 oldContent = form.getContentParent();
        
        // Detaches the previous pass's items so reused widgets such as footerItem can be added to
        // the new content parent.
        if(oldContent != null) {
            oldContent.removeAllChildren();
        }
        form.setContentParent((Widget2)null);
        form.setVerticalBarEnabled(false);
        form.setBounds(marginLeft, marginTop, w, h);
        
        int contentHeight = layoutItems(w, h, children);
        // A zero height leaves the form with no content parent. layoutItems adds marginBottom, so
        // zero only occurs when nothing is laid out and that margin is zero.
        if(contentHeight == 0) {
            return;
        }
        // Second pass for overflow. For example, with inner height 100 and 140 pixels of content,
        // the width is reduced to leave room for a vertical bar and the items are laid out again.
        // The new height may change because text wraps at the narrower width.
        if(contentHeight > h) {
            Size size = ScrollPane.shrinkForBars(new Size(getInnerWidth(), getInnerHeight()), false, true, null);
            children.removeAllElements();
            
            // layout pass 2
            contentHeight = layoutItems(size.width, contentHeight, children);
            if(contentHeight == 0) {
                return;
            }
            w = size.width;
            content.setBounds(0, 0, w, contentHeight);
            form.setVerticalBarEnabled(true);
        } else {
            content.setBounds(0, 0, w, contentHeight);
        }
        
        // transfer children to the content item
        for(int i = 0; i < children.size(); ++i) {
            content.addChild((Widget2)children.elementAt(i));
        }
        form.setContentParent(content);
    }

    /**
     * Stacks title, messages, padding and footer from y = 0 at width easw, adding each widget to
     * children. Returns the total height including marginBottom. For example, two 20-pixel
     * messages with spacing 8 give 48. With 1-pixel separators they give 20+2+1+2+20 = 45.
     */
    private int layoutItems(int easw, int eash, Vector children) {
        int y = 0;
        Size easBounds = new Size(easw, 0);
        
        if(TextUtils.isNotEmpty(title)) {
            TextLabel2 titleItem = createTitleItem(title);
            Size titleSize = titleItem.constrainSize(easBounds);
            titleItem.setBounds(0, 0, easw, titleSize.height);
            children.addElement(titleItem);
            y += titleSize.height;
        }
        
        if(messages != null) {
            int c = messages.size();
            for(int m = 0; m < c; ++m) {
                String message = (String)messages.elementAt(m);
                // Skipped messages add no gap, but the gap test below uses the index, so a skipped
                // last entry leaves a trailing gap.
                if(message.length() == 0) {
                    continue;
                }
                TextLabel2 messageItem = createMessageItem(message);
                Size easu = messageItem.constrainSize(easBounds);
                messageItem.setBounds(0, y, easw, easu.height);
                y += easu.height;
                children.addElement(messageItem);
                if(m < c - 1) {
                    if(useSeparators) {
                        Widget2 separator = createSeparatorItem();
                        Size separatorSize = separator.constrainSize(easBounds);
                        y += 2;
                        separator.setBounds((easw - separatorSize.width) / 2, y, easw, separatorSize.height);
                        children.addElement(separator);
                        y += separatorSize.height;
                        y += 2;
                    } else {
                        y += itemSpacing;
                    }
                }
            }
        }
        
        // Hook for subclasses to add space before the footer; it gets the height left over and
        // returns the new y.
        y = layoutPadding(easw, eash - y, y, children);
        
        if(footerItem != null) {
            Size footerSize = footerItem.constrainSize(easBounds);
            footerItem.setBounds(0, y, easw, footerSize.height);
            y += footerSize.height;
            children.addElement(footerItem);
        }
        
        // Account for the bottom margin in the returned height
        y += marginBottom;
        return y;
    }

    /**
     * Default adds no padding and returns y unchanged.
     */
    public int layoutPadding(int w, int remainingHeight, int y, Vector children) {
        return y;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    public final void fireDefaultCommand() {
        // Picks the first type-4 command in vector order. If there is none and exactly one command
        // exists, that command is used; otherwise the dialog just closes.
        MenuItem defaultCommand = null;
        // Find the default command item
        int c = commands.size();
        for(int i = 0; i < c; ++i) {
            MenuItem item = (MenuItem)commands.elementAt(i);
            if(item.type == 4) {
                defaultCommand = item;
                break;
            }
        }
        // The single-command fallback counts an exit command appended by showWithData, so a dialog
        // shown with no commands of its own fires that one.
        if(defaultCommand == null && c == 1) {
            defaultCommand = (MenuItem)commands.elementAt(0);
        }
        if(defaultCommand != null) {
            handleCommand("com.altarel.mobile.ui.alert.command", defaultCommand);
        } else {
            dismiss();
        }
    }
    
    /**
     * Called by the timeout timer; the elapsed delta is ignored and the default command fires.
     */
    public final void onProgress(ScheduledEvent timer, long delta) {
        fireDefaultCommand();
    }
    
}
