/*
 * A soft-key bar with three menu slots: 0 on the left, 1 on the right and 2 in the center, each
 * shown through its own SelectionBar2 view. With no submenu open, onLayout places the slot views
 * side by side. While a submenu is open it shows select and cancel views instead, on sides taken
 * from the menu.position setting. In collapsed landscape mode only slot 0 is shown, at the right
 * edge. onBegin maps key presses to a slot and activates its view, and handleCommand then opens
 * submenus, runs the focused entry or cancels.
 */
package unnamed;

public final class SoftKeyMenu extends DockedPanel {

    /**
     * Slot contents indexed 0 left, 1 right, 2 center; null slots are skipped by layout and key
     * handling.
     */
    private OptionMenu[  ] items;
    private SelectionBar2[  ]    itemViews;

    /**
     * The select view sits at leftIndex and also at 2, and the cancel view sits at rightIndex.
     */
    private SelectionBar2[  ]    sideViews;
    /**
     * Views currently added as children, by slot; onLayout removes all of them before placing new
     * ones.
     */
    private SelectionBar2[  ]    layoutViews;

    private int              openIndex;
    private int              leftIndex;

    private int              rightIndex;
    /**
     * inLandscape is kept current only while collapsed and is false otherwise, so collapsed &&
     * inLandscape is the single test for the right-only mode.
     */
    private boolean          collapsed;
    private boolean          inLandscape;

    /**
     * Extra entry mirroring slot 1, added to the open layer in collapsed landscape mode and
     * removed again by hideSubmenu.
     */
    private MainScreen      submenu;

    public SoftKeyMenu() {
        this.openIndex = -1;
        this.items = new OptionMenu[3];
        this.itemViews = new SelectionBar2[3];

        this.sideViews = new SelectionBar2[3];
        this.layoutViews = new SelectionBar2[3];

        // The position must be loaded before the views are built, since buildMenuItems stores
        // select and cancel at leftIndex and rightIndex.
        this.loadMenuPosition();
        this.buildMenuItems();

        final OverlayPainter background = Widget2.getDefaultStyle().getBackground(-7);
        if (background != null) {

            this.setPainter(background);
            this.setHasPainter(true);
        }

        this.setCollapsed(AppConfig.getInstance().getBoolean("mobile.ui.menu.collapsedInLandscape", false));
    }

    private void buildMenuItems() {

        //menu key slots
        final WidgetFactory skin = Widget2.getDefaultStyle();
        final OverlayPainter button = skin.getBackground(-20);

        for (int i = 0; i < this.items.length; i++) {

            // Each call creates new views, but layoutViews still holds the previous ones, so the
            // next onLayout can remove them from this widget.
            final SelectionBar2 item = this.itemViews[i] = new SelectionBar2();

            item.setContent(button);
            item.setPadding((Padding) null);
            item.setAction("com.altarel.mobile.ui.menu.open");
            item.setActionTarget(this);
            item.setInputIgnored(false);
        }

        //select key
        final SelectionBar2 select = new SelectionBar2();
        select.setTitle(skin.getKeyLabel(-2));
        select.setContent(button);
        select.setPadding((Padding) null);
        select.setAction("com.altarel.mobile.ui.menu.select");
        select.setActionTarget(this);
        select.setInputIgnored(false);

        //cancel key
        final SelectionBar2 cancel = new SelectionBar2();
        cancel.setTitle(skin.getKeyLabel(-3));
        cancel.setContent(button);
        cancel.setPadding((Padding) null);
        cancel.setAction("com.altarel.mobile.ui.menu.cancel");
        cancel.setActionTarget(this);
        cancel.setInputIgnored(false);

        // With the default menu.position of 1, cancel lands in slot 0 and select in slot 1, so
        // layoutSideKeys puts cancel on the left and select on the right.
        this.sideViews[this.leftIndex] = select;
        this.sideViews[2] = select; //the center slot also gets the select widget
        this.sideViews[this.rightIndex] = cancel;
    }

    public final void onHidden2() {
        // The open submenu is hidden before the position is reloaded, so its tag is cleared on the
        // select view at the old leftIndex.
        if (this.hasOpenItem())
            this.hideSubmenu(this.items[this.openIndex]);

        this.loadMenuPosition();
        this.buildMenuItems();

        this.setCollapsed(AppConfig.getInstance().getBoolean("mobile.ui.menu.collapsedInLandscape", false));

        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] != null)
                this.itemViews[i].setTag(this.items[i]);
        }

        this.requestLayout();
        this.invalidate();
    }

    private boolean hasOpenItem() {
        return this.openIndex != -1;
    }

    public final void setItem(final OptionMenu item, final int index) {
        // Replacing the open slot closes its submenu first, and the previous item is detached from
        // this menu before the new one is attached.
        if (index == this.openIndex)
            this.hideSubmenu(this.items[this.openIndex]);

        if (this.items[index] != null) {
            this.items[index].handler = null;
            this.items[index].listener = null;
            this.itemViews[index].setTag((Object) null);
        }

        this.items[index] = item;

        if (this.items[index] != null) {
            this.itemViews[index].setTag(item);

            this.items[index].listener = this;
            this.items[index].handler = this;

            // An item without its own action opens its submenu. label is set to this menu, and
            // activateItem and onResize pass label on as the action target.
            if (item.action == null) {
                item.action = "com.altarel.mobile.ui.menu.open";
                item.label = this;
            }
        }

        this.requestLayout();
        this.invalidate();
    }

    public final void updateItemEnabled(final OptionMenu item) {
        final int index = this.indexOf(item);
        this.itemViews[index].setEnabled(item.isEnabled());

        this.requestLayout();
        this.invalidate();
    }

    /**
     * Places slot 0's view against the right margin, vertically centered but never above
     * marginTop; for example, height 40 and view height 20 give y 10. The view is stored as
     * layoutViews[1], the entry that the mapped key activates in collapsed landscape.
     */
    private void layoutRightOnly(final int width, final int height) {

        final Size cached = new Size(0, 0);
        Size size = null;

        final Rect temp = new Rect();

        if (this.items[0] != null) {

            final OptionMenu item = this.items[0];
            final String title = item.title;
            final ImageHolder ticker = item.ticker;
            final boolean enabled = item.isEnabled();

            final SelectionBar2 View;
            (View = this.itemViews[0]).setTitle(title);
            View.setIcon(ticker);
            View.setEnabled(enabled);

            size = View.constrainSize(cached);

            temp.x = width - size.width - this.marginRight;
            temp.y = Math.max((height - size.height) / 2, this.marginTop);
            temp.width = size.width;
            temp.height = size.height;
            View.setBounds(temp);

            this.layoutViews[1] = View;
            this.addChild(View);
        }
    }

    private void layoutCentered(final int width, final int height) {

        final Size cached = new Size(0, 0);
        Size leftSize = cached;
        Size rightSize = cached;

        final Rect temp = new Rect();
        // Usable width between the margins, never negative. An empty slot keeps the zero size, so
        // it adds no width to the checks below.
        final int max = Math.max(width - this.marginLeft - this.marginRight, 0);
        // These sentinels remain when the left or right slot is empty; the center fallback then
        // replaces them with the margins.
        int leftMax = Integer.MIN_VALUE;
        int rightMin = Integer.MAX_VALUE;

        //left slot
        if (this.items[0] != null) {

            final OptionMenu item = this.items[0];
            final String title = item.title;
            final ImageHolder ticker = item.ticker;
            final boolean enabled = item.isEnabled();

            final SelectionBar2 View;
            (View = this.itemViews[0]).setTitle(title);
            View.setIcon(ticker);
            View.setEnabled(enabled);

            leftSize = View.constrainSize(cached);

            temp.x = this.marginLeft;
            temp.y = Math.max((height - leftSize.height) / 2, this.marginTop);
            temp.width = leftSize.width;
            temp.height = leftSize.height;
            View.setBounds(temp);

            this.layoutViews[0] = View;
            this.addChild(View);

            leftMax = temp.getRight();
        }

        //right slot
        if (this.items[1] != null) {

            final OptionMenu item = this.items[1];
            final String title = item.title;
            final ImageHolder ticker = item.ticker;
            final boolean enabled = item.isEnabled();

            final SelectionBar2 View;
            (View = this.itemViews[1]).setTitle(title);
            View.setIcon(ticker);
            View.setEnabled(enabled);

            rightSize = View.constrainSize(cached);

            temp.x = width - this.marginRight - rightSize.width;
            temp.y = Math.max((height - rightSize.height) / 2, this.marginTop);
            temp.width = rightSize.width;
            temp.height = rightSize.height;
            View.setBounds(temp);

            this.layoutViews[1] = View;
            this.addChild(View);

            rightMin = temp.x;
        }

        // When the two sides alone overflow, each gets no more than its own width and at least
        // half the space or whatever the other side leaves. For max 100, widths 80 and 30 give 70
        // and 30, while 70 and 50 give 50 each. The center slot is then left out.
        if (leftSize.width + rightSize.width > max) {

            final int half = max / 2;

            if (this.items[0] != null) {

                final Widget2 View = this.itemViews[0];
                temp.x = this.marginLeft;
                temp.y = Math.max((height - leftSize.height) / 2, this.marginTop);
                temp.width = Math.min(leftSize.width, Math.max(half, max - rightSize.width));
                temp.height = leftSize.height;
                View.setBounds(temp);
            }

            if (this.items[1] != null) {

                final Widget2 View = this.itemViews[1];
                temp.width = Math.min(rightSize.width, Math.max(half, max - leftSize.width));
                temp.x = width - this.marginRight - temp.width;
                temp.y = Math.max((height - rightSize.height) / 2, this.marginTop);
                temp.height = rightSize.height;
                View.setBounds(temp);
            }

            return;
        }

        //center slot
        if (this.items[2] != null) {

            final OptionMenu item = this.items[2];
            final String title = item.title;
            final ImageHolder ticker = item.ticker;
            final boolean enabled = item.isEnabled();

            final SelectionBar2 View;
            (View = this.itemViews[2]).setTitle(title);
            View.setIcon(ticker);
            View.setEnabled(enabled);

            final Size centerSize = View.constrainSize(cached);

            // The center is dropped when all three widths together reach the usable width.
            if (leftSize.width + rightSize.width + centerSize.width >= max)
                return;

            temp.x = this.marginLeft + (max - centerSize.width) / 2;
            temp.y = Math.max((height - centerSize.height) / 2, this.marginTop);
            temp.width = centerSize.width;
            temp.height = centerSize.height;

            // If centering in the full width overlaps a side view, the center is recentered in the
            // gap. For example, with width 240, no margins and widths 100, 40 and 60, x 90
            // overlaps the left edge at 100, so x becomes (200 + 100) / 2 - 30 = 120.
            if (temp.x < leftMax || temp.getRight() > rightMin) {

                if (leftMax == Integer.MIN_VALUE) {
                    leftMax = this.marginLeft;
                }

                if (rightMin == Integer.MAX_VALUE) {
                    rightMin = width - this.marginRight;
                }

                temp.x = (rightMin + leftMax) / 2 - temp.width / 2;
            }

            View.setBounds(temp);

            this.layoutViews[2] = View;
            this.addChild(View);
        }
    }

    /**
     * Lays out the select and cancel views: the lower of leftIndex and rightIndex goes to the left
     * margin and the other to the right, each stored under its own index. layoutViews[2] stays
     * empty in this mode.
     */
    private void layoutSideKeys(final int width, final int height) {

        final Size cached = new Size(0, 0);
        Size size = null;

        final Rect temp = new Rect();

        final int left = Math.min(this.leftIndex, this.rightIndex);
        final int right = Math.max(this.leftIndex, this.rightIndex);

        if (this.sideViews[left] != null) {

            final SelectionBar2 view = this.sideViews[left];

            size = view.constrainSize(cached);

            temp.x = this.marginLeft;
            temp.y = Math.max((height - size.height) / 2, this.marginTop);
            temp.width = size.width;
            temp.height = size.height;
            view.setBounds(temp);

            this.layoutViews[left] = view;
            this.addChild(view);
        }

        if (this.sideViews[right] != null) {

            final SelectionBar2 view = this.sideViews[right];
            size = view.constrainSize(cached);

            temp.x = width - this.marginRight - size.width;
            temp.y = Math.max((height - size.height) / 2, this.marginTop);
            temp.width = size.width;
            temp.height = size.height;
            view.setBounds(temp);

            this.layoutViews[right] = view;
            this.addChild(view);
        }
    }

    public final void onLayout() {
        final int width = this.boundsWidth;
        final int height = this.boundsHeight;

        // Removing every previous child first means that a now-empty slot or a mode change leaves
        // no stale view behind.
        final Widget2[  ] children = this.layoutViews;
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null) {
                this.removeChild(children[i]);
                children[i] = null;
            }
        }

        if (this.collapsed && this.inLandscape)
            this.layoutRightOnly(width, height);
        else if (this.openIndex == -1)
            this.layoutCentered(width, height);
        else
            this.layoutSideKeys(width, height);
    }

    public final void onBegin(final UiCommand command) {
        // The key code comes from command.count; flagged commands and unmapped keys are ignored.
        int index = this.mapKeyToIndex(command.count);

        if (index == -1 || command.flagged)
            return;

        if (!this.hasOpenItem()) {

            // With nothing open, the center key on an empty center slot falls over to the side
            // whose menu has more than one entry when the other has at most one; counts of 1 and 4
            // pick slot 1. If both sides qualify or neither does, the index stays 2 and the press
            // is dropped below.
            if (index == 2 && this.items[index] == null) {

                int leftCount = 0;
                int rightCount = 0;

                if (this.items[0] != null)
                    leftCount = this.items[0].getItemCount();

                if (this.items[1] != null)
                    rightCount = this.items[1].getItemCount();

                if (leftCount <= 1 && rightCount > 1)
                    index = 1;

                if (leftCount > 1 && rightCount <= 1)
                    index = 0;
            }

            // In collapsed landscape the only view shown belongs to slot 0, so that slot is the
            // one that must exist.
            if (this.collapsed && this.inLandscape) {
                if (this.items[0] == null)
                    return;
            }
            else if (this.items[index] == null)
                return;
        }

        this.performLayout();

        if (this.layoutViews[index] != null)
            this.layoutViews[index].activate();
    }

    public final void onResize() {
        final BaseMidlet midlet = BaseMidlet.getInstance();

        // Asks the midlet whether each slot's command is available, with the item's label as
        // target, and disables the item on a false answer; nothing is re-enabled here.
        for (int i = 0; i < this.items.length; i++) {

            if (this.items[i] != null) {
                final OptionMenu menu = this.items[i];
                if (!midlet.dispatchCommand(menu.label, menu))
                    menu.setEnabled(false);
            }
        }
    }

    public final boolean updateEnabled(final String action, final MenuItem2 item) {

        // Strings are compared by reference to the action constants. Only these three actions are
        // claimed, and they are always enabled.
        if (action != "com.altarel.mobile.ui.menu.open" && action != "com.altarel.mobile.ui.menu.select" && action != "com.altarel.mobile.ui.menu.cancel")
            return false;

        item.setEnabled(true);
        return true;
    }

    public final boolean handleCommand(final String action, final MenuItem2 item) {

        if (action == "com.altarel.mobile.ui.menu.open") {
            // In collapsed landscape the open key toggles: it opens when nothing is open and
            // closes otherwise.
            if (this.collapsed && this.inLandscape)
                this.openFromCommand(item);
            else
                this.activateItem(item);
        }
        else if (action == "com.altarel.mobile.ui.menu.select") {
            this.selectItem(item);
        }
        else if (action == "com.altarel.mobile.ui.menu.cancel") {
            this.cancelMenu();
        }
        else {
            return false;
        }

        return true;
    }

    private void openFromCommand(final MenuItem2 item) {

        final OptionMenu menu = (OptionMenu) item.getPayload();
        if (!this.hasOpenItem()) {
            this.activateItem(item);
            return;
        }

        this.hideSubmenu(menu);
    }

    private void activateItem(final MenuItem2 item) {
        final OptionMenu layer = (OptionMenu) item.getPayload();
        // A slot item with entries opens as a submenu; one without entries runs its own action if
        // it is enabled.
        if (layer.getItemCount() > 0) {

            this.showSubmenu(layer);
            return;
        }
        else if (layer.isEnabled()) {

            BaseMidlet.getInstance().dispatchAction(layer.action, layer.label, layer);
        }
    }

    private void selectItem(final MenuItem2 item) {
        //run the action of the focused entry
        final OptionMenu layer = (OptionMenu) item.getPayload();
        final int focus = layer.focusIndex;

        // The focused entry runs only if enabled, and the submenu is hidden before its action is
        // dispatched.
        final Widget child = layer.getItem(focus);
        if (!child.isEnabled())
            return;

        this.hideSubmenu(layer);
        BaseMidlet.getInstance().dispatchAction(child.getAction(), child.getActionTarget(), child);
    }

    private void cancelMenu() {

        this.hideSubmenu(this.items[this.openIndex]);
    }

    /**
     * Maps a key code to the slot it triggers, or -1 if none.
     */
    private int mapKeyToIndex(final int code) {

        int index = -1;

        switch (code) {
            // In collapsed landscape this key maps to 1, the entry where layoutRightOnly stores
            // slot 0's view.
            case -6 : {
                index = (this.collapsed && this.inLandscape) ? 1 : 0;
            }
                break;

            case -5 : {
                index = 2;
            }
                break;

            case -7 : {
                index = 1;
            }
                break;

            // Picks the lowest slot whose menu has entries; if none has any, the switch breaks
            // with -1.
            case -10003 : {
                int lowest = 0;
                while (lowest < this.items.length) {
                    if (this.items[lowest] != null && this.items[lowest].getItemCount() > 0)
                        return lowest;
                    else
                        lowest++;
                }
            }
                break;
        }

        return index;
    }

    private int indexOf(final OptionMenu item) {

        for (int i = 0; i < this.items.length; i++) {

            if (this.items[i] == item)
                return i;
        }

        return -1;
    }

    private void loadMenuPosition() {

        // Only 0 puts the select view in slot 0. Any other value puts select at that index and
        // cancel at 0.
        this.leftIndex = AppConfig.getInstance().getInt("menu.position", 1);
        if (this.leftIndex == 0) {
            this.rightIndex = 1;
        }
        else
            this.rightIndex = 0;
    }

    private void showSubmenu(final OptionMenu layer) {

        // The submenu is anchored at x 0, one pixel above the top of this bar's content bounds.
        final Rect bounds = convertBounds(this.getContentBounds(), (Widget2) null);
        final Point location = new Point(0, bounds.y - 1);

        final OptionMenu overflow = this.items[1];
        this.submenu = null;

        // In collapsed mode, slot 1's item is routed into the submenu. In landscape a new entry
        // copies its action, target, enabled state, title and icon; in portrait the payload's view
        // is set to the slot item itself.
        if (this.collapsed && overflow != null) {
            final MenuItem proxy = (MenuItem) overflow.payload;

            if (this.inLandscape) {

                this.submenu = Widget2.getDefaultStyle().createAnimation();
                this.submenu.setAction(overflow.action);
                this.submenu.setActionTarget(overflow.label);
                this.submenu.setEnabled(overflow.isEnabled());
                this.submenu.setTitle(overflow.title, 0);
                this.submenu.setIcon(overflow.ticker, 0);
                this.submenu.setTag(proxy);

                if (proxy != null)
                    proxy.view = this.submenu;
                layer.addItem(this.submenu);
            }
            else if (proxy != null)
                proxy.view = overflow;
        }

        layer.submitRequest(location);
        // openIndex is set here so that hideSubmenu and repaint can later find the open slot.
        this.openIndex = this.indexOf(layer);
        this.sideViews[this.leftIndex].setTag(layer);

        this.requestLayout();
        this.invalidate();
    }

    private void hideSubmenu(final OptionMenu layer) {
        if (layer != null) {
            this.openIndex = -1;
            this.sideViews[this.leftIndex].setTag((Object) null);
            layer.cancelPendingTask();

            if (this.submenu != null) {
                layer.removeItem(this.submenu);
                this.submenu = null;
            }

            this.requestLayout();
            this.invalidate();
        }
    }

    public final void runSubItem(final OptionMenu layer, final int index) {

        // The entry is fetched before hiding because hideSubmenu removes the extra collapsed entry
        // from the layer, and that entry could be the one chosen. Index -1 only closes the
        // submenu.
        Widget item = null;

        if (index != -1)
            item = layer.getItem(index);

        this.hideSubmenu(layer);

        if (index == -1)
            return;
        else if (item.isEnabled())
            BaseMidlet.getInstance().dispatchAction(item.getAction(), item.getActionTarget(), item);
    }

    public final void repaint(final Rect area) {

        // The open submenu is closed around the repaint and reopened afterwards, so showSubmenu
        // recomputes its position from the new bounds. An orientation change in collapsed mode
        // also requests a new layout.
        final int index = this.openIndex;
        if (index != -1)
            this.hideSubmenu(this.items[index]);

        if (this.collapsed) {
            final boolean landscape = ScreenLayout.getInstance().isLandscape();
            if (this.inLandscape != landscape) {

                this.inLandscape = landscape;
                this.requestLayout();
            }
        }

        super.repaint(area);

        if (index != -1)
            this.showSubmenu(this.items[index]);
    }

    public final boolean shouldClip() {
        return false;
    }

    public final void onData(final Object value) {

        OptionMenu layer = null;

        // Accepts a MainScreen, whose layer is used, or an OptionMenu; any other non-null type
        // fails the cast. The slot's view is activated unless that slot is already open.
        if (value instanceof MainScreen)
            layer = ((MainScreen) value).getLayer();
        else
            layer = (OptionMenu) value;

        int index = -1;

        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] == layer) {
                index = i;
                break;
            }
        }

        if (index != -1 && index != this.openIndex)
            this.itemViews[index].activate();
    }

    private void setCollapsed(final boolean value) {
        // Only a change takes effect, and leaving collapsed mode resets inLandscape to false.
        if (this.collapsed != value) {

            this.collapsed = value;
            if (value)
                this.inLandscape = ScreenLayout.getInstance().isLandscape();
            else
                this.inLandscape = false;

            this.requestLayout();
            this.invalidate();
        }
    }
}
