/*
 * Draws a slider as a row or column of square cells spaced by gap. The cells before the filled
 * count use the base color and the rest use the accent color, each taken from a two-entry array by
 * a phase bit read from bit 8 of stateFlags. adjustSize grows the long axis by step cells and
 * makes the short axis fit one cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DotIndicator extends Slider
{
/**
 * Both arrays are indexed by state shifted right by 8, so only state values below 512 map to a
 * slot.
 */
private int[] baseColors;
private int[] accentColors;
public int cellSize;
public int gap;

public DotIndicator(Rect bounds)
	{
	super(bounds);
	this.baseColors=new int[2];
	this.accentColors=new int[2];
	}

private int getExtent()
	{
	// pixelsPerStep is scaled by 16, and the shift divides it back. For example, 32 times a value
	// 5 above minimum gives 160, which shifts down to 10 pixels.
	if(!this.isVertical())
		{
		return this.pixelsPerStep*(this.value-this.minValue)>>4;
		}
	return this.pixelsPerStep*(this.value-this.minValue)>>4;
	}

public final void paintHorizontal(Graphics g,int x,int y)
	{
	int phase=(this.stateFlags>>>8)%2;
	int length;
	if(!this.isVertical())
		{
		length=this.trackBounds.width;
		}
	else
		{
		length=this.trackBounds.height;
		}
	// Example: cellSize 6 and gap 2 give a pitch of 8. A length of 50 fits (50-2)/8 = 6 cells. An
	// extent of 10 rounds up to (10+7)/8 = 2 filled cells, so two cells get the base color and
	// four the accent color.
	int pitch=this.cellSize+this.gap;
	int count=(length-this.gap)/pitch;
	int filled=(this.getExtent()+pitch-1)/pitch;
	// Cells are centred across the track's height.
	int top=y+(this.trackBounds.height-this.cellSize)/2;
	int left=x+this.gap;
	int i=0;
	g.setColor(this.baseColors[phase]);
	while(i<count)
		{
		if(i==filled)
			{
			g.setColor(this.accentColors[phase]);
			}
		g.fillRect(left,top,this.cellSize,this.cellSize);
		left+=pitch;
		++i;
		}
	}

public final void paintVertical(Graphics g,int x,int y)
	{
	int phase=(this.stateFlags>>>8)%2;
	int length;
	if(!this.isVertical())
		{
		length=this.trackBounds.width;
		}
	else
		{
		length=this.trackBounds.height;
		}
	int pitch=this.cellSize+this.gap;
	int count=(length-this.gap)/pitch;
	int filled=(this.getExtent()+pitch-1)/pitch;
	int left=x+(this.trackBounds.width-this.cellSize)/2;
	int top=y+this.gap;
	int i=0;
	g.setColor(this.baseColors[phase]);
	while(i<count)
		{
		if(i==filled)
			{
			g.setColor(this.accentColors[phase]);
			}
		g.fillRect(left,top,this.cellSize,this.cellSize);
		top+=pitch;
		++i;
		}
	}

/**
 * Nothing is drawn over the cells.
 */
public final void paintOverlay(Graphics g,Rect bounds,int flags)
	{
	}

public final void setBaseColor(int color,int state)
	{
	this.baseColors[state>>>8]=color;
	}

public final void setAccentColor(int color,int state)
	{
	this.accentColors[state>>>8]=color;
	}

/**
 * Adjusts only a dimension whose preferred value is 0. The long axis grows by step times pitch,
 * and the short axis becomes at least one cell.
 */
public final void adjustSize(final Size preferred,Size result)
	{
	final int pitch=this.cellSize+this.gap;
	if(preferred.height==0)
		{
		if(!this.isVertical())
			{
			result.height=Math.max(result.height,this.cellSize);
			}
		else
			{
			result.height+=this.step*pitch;
			}
		}
	if(preferred.width==0)
		{
		if(!this.isVertical())
			{
			result.width+=this.step*pitch;
			}
		else
			{
			result.width=Math.max(result.width,this.cellSize);
			}
		}
	}
}
