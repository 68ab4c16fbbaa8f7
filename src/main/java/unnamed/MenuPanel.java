/*
 * Shows a progress widget centred in a dialog, with an optional title separator above it.
 * computeCenteredBounds sizes the dialog from the screen bounds, layoutPadding places the
 * separator and the widget inside the given area, and onShown and onHidden stop and start the
 * widget's animation.
 */
package unnamed;

import java.util.Vector;

public final class MenuPanel extends Dialog
{
    /**
     * Created with style 2 in the constructor and reused by every layout pass.
     */
    private ProgressWidget scroller;

    public MenuPanel()
    {
        this.scroller = new ProgressWidget(null);
        this.scroller.setStyle(2);
    }

    /**
     * Landscape takes 55% of the width and 85% of the height; portrait takes 87% of the width and
     * a height of 80% of the width, not of the height. Example, portrait 240x320: 208 by 192
     * placed at (16, 64).
     */
    public final Rect computeCenteredBounds()
    {
        int alertWidth;
        int alertHeight;

        Rect screenRect = ScreenLayout.getInstance().getBoundsCopy();
        if(ScreenLayout.getInstance().isLandscape())
        {
            alertWidth = screenRect.width * 55 / 100;
            alertHeight = screenRect.height * 85 / 100;
        }
        else
        {
            alertWidth = screenRect.width * 87 / 100;
            alertHeight = screenRect.width * 80 / 100;
        }

        int x = (screenRect.width - alertWidth) / 2;
        int y = (screenRect.height - alertHeight) / 2;
        return new Rect(x, y, alertWidth, alertHeight);
    }

    /**
     * Adds a separator only when there is a title or at least one message, with 2 pixels above and
     * below it, then centres the widget vertically in the remaining height and returns its bottom
     * edge. Example: startY 0, height 200, a 20-pixel separator and a 16-pixel widget put the
     * widget at y 104 and return 120.
     */
    public final int layoutPadding(int availWidth, int availHeight, int startY, Vector widgets)
    {
        int y = startY;
        if(StringUtil.isNotEmpty(this.title) || this.messages.size() > 0)
        {
            Widget2 titleItem = this.createSeparatorItem();
            Size sz = titleItem.constrainSize(new Size(availWidth, 0));
            y += 2;
            titleItem.setBounds((availWidth - sz.width) / 2, y, availWidth, sz.height);
            widgets.addElement(titleItem);
            y += sz.height + 2;
        }

        Size scrollerSize = this.scroller.constrainSize(new Size(0, 0));
        int contentHeight = y - startY;
        int scrollerWidth = scrollerSize.width;
        int scrollerHeight = scrollerSize.height;
        int scrollerX = (availWidth - scrollerWidth) / 2;
        int scrollerY = y + (availHeight - contentHeight - scrollerHeight) / 2;
        this.scroller.setBounds(scrollerX, scrollerY, scrollerWidth, scrollerHeight);
        widgets.addElement(this.scroller);
        return scrollerY + scrollerHeight;
    }

    public final void styleTitleItem(TextLabel2 label, WidgetFactory factory)
    {
        label.setColor(factory.getColor(-24));
        label.setFont(factory.getFont(-11));
        label.setAlign(2);
    }

    public final void styleMessageItem(TextLabel2 label, WidgetFactory factory)
    {
        label.setColor(factory.getColor(-24));
        label.setFont(factory.getFont(-11));
        label.setAlign(2);
    }

    public final void onShown()
    {
        this.scroller.stopAnimation();
    }

    public final void onHidden()
    {
        this.scroller.startAnimation();
    }
}
