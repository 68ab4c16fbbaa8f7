package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row of a special element of the ViewManager pages: title, subtitle and link as in TrackRow, plus
 * an image and an alternative image (shown while focused) loaded from the page's urls. url keeps
 * the special title; black keeps the text black even without a link.
 */
public final class SpecialItem extends TrackRow implements ImageCallback
{

	public String url;

	public boolean black;

	private ImageRequest iconRequest;

	private ImageRequest altIconRequest;

	/** The image; load starts it at once, else it loads when the row gains focus. */
    public final synchronized void addText(String imageUrl, int width, int height, boolean load)
	{
		this.iconRequest=ImageRequest.create(imageUrl,width,height,this);
		if(load)
		{
			this.iconRequest.load();
		}
	}

	/** The image from the artwork of a library entry, loaded as addText loads a url. */
    public final synchronized void addText(MediaNode entry, int width, int height, boolean load)
	{
		this.iconRequest=ImageRequest.create(entry,width,height,this);
		if(load)
		{
			this.iconRequest.load();
		}
	}

    public final synchronized void addAltText(String imageUrl, int width, int height, boolean load)
	{
		this.altIconRequest=ImageRequest.create(imageUrl,width,height,this);
		if(load)
		{
			this.altIconRequest.load();
		}
	}

    public final synchronized void updateFocus(boolean focus)
	{
		if(focus)
		{
			if(this.iconRequest!=null)
			{
				this.iconRequest.load();
			}
			if(this.altIconRequest!=null)
			{
				this.altIconRequest.load();
			}
		}
	}

    public final void setIcon(ImageRequest request, Image image)
	{
		synchronized(this)
		{
			if(request==this.iconRequest)
			{
				this.icon=image;
			}
			else if(request==this.altIconRequest)
			{
				this.altIcon=image;
			}
		}
		if(this.listener!=null)
		{
			this.listener.requestRepaint();
		}
	}

	/** At least as tall as the image, 4 pixels above and below. */
    public final void process(int width, int height, LayoutContext context)
	{
		super.process(width,height,context);
		if(this.iconRequest!=null)
		{
			this.index=Math.max(this.index,this.iconRequest.height+8);
		}
	}

	/** Always drawn plainly, so the images show; a black row is drawn as if it had a link. */
    public final void paint(Graphics g, int x, int y, int mode, boolean focused)
	{
		paint(primaryText,secondaryText,black ? "" : hint,icon,altIcon,g,x,y,kind,index,mode,focused);
	}
}
