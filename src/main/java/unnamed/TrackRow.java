package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class renders a single album/track instance
 */
public class TrackRow extends ListItem
{

	public int textWidth=0;

	public boolean highlighted=false;

	public LayoutContext listener2;

    public void process(int width,int height, LayoutContext listener )
	{
		this.listener2=listener;
		kind=width;

		Result result=ItemRenderer.layout(secondaryText,hint,label);

		this.index=result.index;
		this.icon=result.icon;
		this.altIcon=result.altIcon;
		this.textWidth=kind-8;
	}

    public void paint(Graphics g, int x, int height, int mode, boolean focused)
	{
		if(Fonts.getInstance().selected)
		{
			ItemRenderer.paintWithLayout(
				g,
				listener2,
				primaryText,
				secondaryText,
				x,
				height,
				kind,
				focused,
				disabled || hint== null || highlighted,
				this);
		}
		else
		{
			ItemRenderer.paint(
				primaryText,
				secondaryText,
				hint,
				icon,
				altIcon,
				g,
				x,
				height,
				kind,
				index,
				mode,
				focused);
		}
	}

    public final void onSelected()
	{
		if(listener2 == null)
		{
			return;
		}

		boolean large=true;
		Fonts fonts=Fonts.getInstance();

		listener2.addText(
			primaryText,
			this,
			fonts.getFont(Font.STYLE_BOLD,large),
			textWidth);


		listener2.addText(
			secondaryText,
			this,
			fonts.getFont(Font.STYLE_PLAIN,large),
			textWidth);

		listener2.addItem(this);
	}

    public final void onDeselected()
	{
        if(listener2 != null)
		{
			listener2.removeItem(this);
		}
	}

    public final MenuEntry getDetail()
	{
		return Strings.getMenuItem(2);
	}

    public final String getContent()
	{
		return null;
	}
}
