/*
 * Wraps text into lines with a TextLayout and draws them on a J2ME Graphics, either from the top
 * (paint) or starting at a vertical offset (paintFrom), optionally capped at maxLines. In native
 * mode a DetailText does the drawing and supplies the height instead. Line wrapping and
 * contentHeight are computed by relayout, which the full constructor and setWidth run; setText
 * only resets contentHeight. Each line goes through drawLine, which applies alignment and
 * scrollOffset.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
	
	public int 			width,
						contentHeight,
						maxLines;
	private int			viewHeight;
	
	public boolean 		truncated;
	
	private int			scrollOffset;
	private TextLayout	layout;

	public int 			textColor,
						highlightColor,
						alignment;
	private boolean 	nativeMode;
	private DetailText  nativeView;
	
	public ScrollText( boolean nativeMode ) {
		layout = new TextLayout();
		width = 0;
		contentHeight = 0;		// height of the laid-out text
		viewHeight = 0;
		scrollOffset = 0;
		
		maxLines = 0;
		truncated = false;
		
		textColor = 0;
		highlightColor = 0;
		alignment = 0;
		
		this.nativeMode = nativeMode;
		if( this.nativeMode ) {
			nativeView = new DetailText();
			// In native mode the DetailText's index field serves as the content height.
			contentHeight = nativeView.index;
		}
	}
	
	public ScrollText( String str ) {
		layout = new TextLayout();
		layout.setText( str );
		contentHeight = 0;
		width = 0;
		contentHeight = 0;		// height of the laid-out text
		viewHeight = 0;
		scrollOffset = 0;
			
		maxLines = 0;
		truncated = false;
		
		textColor = 0;
		highlightColor = 0;
		alignment = 0;
	}
	
	public ScrollText( String text, Font font, int alignment, int width, int textColor, int highlightColor ) {
		if( font == null )
			font = Font.getDefaultFont();
		
		layout = new TextLayout();
		layout.setText( text );
		layout.setFont( font );
		
		contentHeight = 0;
		
		this.alignment = alignment;
		this.width = width;
		this.textColor = textColor;
		this.highlightColor = highlightColor;
		
		relayout();
	}
	
	private void relayout() {
		// Wraps to width minus 5, leaving room for the 5-pixel scrollbar that paint draws at x +
		// width - 5.
		layout.layout( width - 5, true );
		// A maxLines of 0 means no cap; truncated keeps its previous value on this path.
		if( maxLines == 0 ) {
			contentHeight = layout.lines.size() * layout.getLineHeight();
			return;
		}
		
		if( layout.lines.size() <= maxLines ) {
			contentHeight = layout.lines.size() * layout.getLineHeight();
			truncated = false;
		}
		else {
			// For example, 10 wrapped lines with maxLines 3 and line height 12 give contentHeight
			// 36 and truncated true.
			contentHeight = maxLines * layout.getLineHeight();
			truncated = true;
		}
	}
	
	public final void setText( String text ) {
		// contentHeight stays 0 until setWidth runs relayout again.
		contentHeight = 0;
		layout.setText( text );
	}

	public final void setFont( Font f ) {
		layout.setFont( f );
	}

	public final void setWidth( int w ) {
		width = w;
		if( nativeMode ) {
			// Passes the new width to DetailText, then reads the resulting height back from its
			// index field.
			nativeView.process( w, 1, null );
			contentHeight = nativeView.index;
		}
		else {
			relayout();
		}
	}
	
	public final void paint( Graphics g, int x, int y, boolean highlighted ) {
		if( nativeMode ) {
			nativeView.paint( g, x, y, nativeView.index, false );
		}
		else {
			g.setFont( layout.font );
			int j;
			j = 0;
			
			// This local shadows the field and is recomputed from maxLines on every paint.
			boolean truncated = false;
			int numLines = layout.lines.size();
			if (maxLines != 0 && maxLines < numLines)
			{
				truncated = true;
				numLines = maxLines;
			}
	
			for( int k = 0; k < numLines; k++ ) {
				String str = (String) layout.lines.elementAt( k );
				
				if (truncated && k == numLines - 1)
					str = str + "...";
				
				if( highlighted == true )
					g.setColor( highlightColor );
				else
					g.setColor( textColor );
				
				drawLine( g, str, x, y, layout.getTextWidth( str ), j );
				
				j += layout.getLineHeight();
			}
			
			if( viewHeight > 0 && contentHeight > viewHeight ) {
				g.setColor( 0x666666 );
				g.drawLine( x + width - 3, y, x + width - 3, y + contentHeight );
	
				// The thumb is sized in proportion to the visible share. With viewHeight 100 and
				// contentHeight 400 it is 25 tall. A scrollOffset of -150 then gives top = 150 *
				// 75 / 300 = 37.
				int scrollHeight = viewHeight * viewHeight / contentHeight;
				int top = 0;
				
				if( contentHeight - viewHeight != 0 )
					top = ( -1 * scrollOffset ) * (viewHeight - scrollHeight) / 
					(contentHeight - viewHeight);
	
				g.fillRect( x + width - 5, y + top, 5, scrollHeight );
			}
		}
	}
	
	public final void paintFrom( Graphics g, int x, int y, boolean highlighted, int yb, int h ) {
		if( nativeMode ) {
			nativeView.paint( g, x, y, nativeView.index, false );
		}
		else {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
	
			g.setFont( layout.font );
			int i, j;
			
			// Rounds yb up to a whole line, so a partly hidden line is skipped. With line height
			// 12 and yb 30, j becomes 3 and h1 becomes 36.
			j = yb / layout.getLineHeight();
			if( (i = yb % layout.getLineHeight() ) > 0 )
				j++;
			
			int h1 = j * layout.getLineHeight();
			
			int numLines = layout.lines.size();
			if (maxLines != 0 && maxLines < numLines)
				numLines = maxLines;
	
			for( int k = j; k < numLines; k++ ) {
				String str = (String) layout.lines.elementAt( k );
	
				// Stops before any line whose bottom would pass h. h1 is measured from the top of
				// the text, not from yb.
				if( h1 + layout.getLineHeight() > h )
					return ;
				
				if( highlighted == true )
					g.setColor( highlightColor );
				else
					g.setColor( textColor );
					
				drawLine( g, str, x, y, layout.getTextWidth( str ), h1 );
				
				h1 += layout.getLineHeight();
			}
		}
	}
	
	// alignment: 0 = left, 1 = center, 2 = right; y is the line's offset within the text
	private void drawLine( Graphics g, String s , int x0, int y0, int width_, int y ) {
		if( alignment == 0 ) {
			// Every alignment adds scrollOffset, so a negative offset shifts all lines upward.
			g.drawString( s, x0, y0 + y + scrollOffset, Graphics.TOP | Graphics.LEFT );
		} else if( alignment == 1 ) {
			// Centers using the field width, not width_. For example, with width 100 and a
			// 40-pixel string, the line is drawn at x0 + 30.
			g.drawString( s, x0 + width / 2 - width_ / 2, y0 + y + scrollOffset, Graphics.TOP | Graphics.LEFT );
		} else if( alignment == 2 ) {
			g.drawString( s, x0 + width - width_, y0 + y + scrollOffset, Graphics.TOP | Graphics.LEFT );
		}
	}

}
