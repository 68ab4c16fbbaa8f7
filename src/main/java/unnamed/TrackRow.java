package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class renders a single album/track instance
 */
public class TrackRow extends ItemBase
{

	public String label;

	public Image icon;

	public Image altIcon;

	public int textWidth=0;

	public boolean highlighted=false;

	public LayoutContext listener2;

	public Object tag;

    public Object getTag()
	{
		return tag;
	}

    public String getLabel()
	{
		return label;
	}

    public final void setPlaceholderIcon(int id)
	{
		this.icon=ImageCache.loadImage(id);
	}

    public final void setSelectedPlaceholder(int id)
	{
		this.altIcon=ImageCache.loadImage(id);
	}

    public final void setDisabled(boolean disabled)
	{
		this.enabled=!disabled;
	}

    public void process(int width,int height, LayoutContext listener )
	{
		this.listener2=listener;
		kind=width;

		this.index=layout(secondaryText);
		this.textWidth=kind-8;
	}

    public void paint(Graphics g, int x, int height, int mode, boolean focused)
	{
		if(Theme.getInstance().enabled)
		{
			paintWithLayout(
				g,
				listener2,
				primaryText,
				secondaryText,
				x,
				height,
				kind,
				focused,
				!enabled || hint== null || highlighted,
				this);
		}
		else
		{
			paint(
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
		Theme fonts=Theme.getInstance();

		listener2.layoutText(
			primaryText,
			this,
			fonts.getFont(Font.STYLE_BOLD,large),
			textWidth);


		listener2.layoutText(
			secondaryText,
			this,
			fonts.getFont(Font.STYLE_PLAIN,false),
			textWidth);

		listener2.register(this);
	}

    public final void onDeselected()
	{
        if(listener2 != null)
		{
			listener2.unregister(this);
		}
	}

    public final MenuEntry getDetail()
	{
		return LocaleResources.getMenuItem(2);
	}

    public final String getContent()
	{
		return null;
	}

    public boolean matchesQuery(String query)
	{
		return true;
	}

    public int getCommandPriority(TouchState request)
	{
		return 0;
	}

	/**
	 * Row height: the primary line in the medium bold font, the secondary line, when there is one,
	 * in the small font, and 4 pixels above and below.
	 */
    static int layout(String secondary)
	{
		Theme theme=Theme.getInstance();
		int height=theme.getFontHeight(1,true)+8;
		if(secondary!=null)
		{
			height+=theme.getFontHeight(0,false)+2;
		}
		return height;
	}

	/**
	 * Draws both lines through the layout context, which scrolls a line too wide for the row.
	 * Dimmed rows are drawn in the palette's grey.
	 */
    static void paintWithLayout(Graphics g, LayoutContext context, String primary, String secondary, int x, int y, int width, boolean focused, boolean dimmed, Object owner)
	{
		if(context==null)
		{
			return;
		}
		Theme theme=Theme.getInstance();
		g.setColor(Theme.getPaletteColor(dimmed ? 6 : focused ? 9 : 10));
		Font font=theme.getFont(1,true);
		y+=4;
		context.drawText(g,x+4,y,width-8,font,primary,owner);
		if(secondary!=null)
		{
			context.drawText(g,x+4,y+font.getHeight()+2,width-8,theme.getFont(0,false),secondary,owner);
		}
	}

	/**
	 * Plain drawing: the icon (altIcon when focused) at the left, then both lines cut to the width
	 * left. A row without a link is drawn in grey.
	 */
    static void paint(String primary, String secondary, String hint, Image icon, Image altIcon, Graphics g, int x, int y, int width, int height, int mode, boolean focused)
	{
		Theme theme=Theme.getInstance();
		Image shown=focused && altIcon!=null ? altIcon : icon;
		int left=x+4;
		if(shown!=null)
		{
			g.drawImage(shown,left,y+(height>>1),Graphics.LEFT|Graphics.VCENTER);
			left+=shown.getWidth()+4;
		}
		g.setColor(Theme.getPaletteColor(hint==null ? 6 : focused ? 9 : 10));
		Font font=theme.getFont(1,true);
		g.setFont(font);
		Theme.drawTruncated(g,primary,left,y+4,Graphics.TOP|Graphics.LEFT,x+width-4-left);
		if(secondary!=null)
		{
			g.setFont(theme.getFont(0,false));
			Theme.drawTruncated(g,secondary,left,y+4+font.getHeight()+2,Graphics.TOP|Graphics.LEFT,x+width-4-left);
		}
	}
}
