/*
 * Paints three images in a row or column across a clip rectangle. first sits at the start edge,
 * third at the end edge, and second is drawn through ImageUtil.drawTiled in the gap between them.
 * Orientation picks horizontal or vertical layout, and alignment bits place the images across that
 * axis. The largest width and height, computed once in the constructor, drive edge alignment. When
 * the area is too short for first and third, first is cropped where third begins.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ThreeItemLayout extends OverlayPainter {
    private final ImageHolder first;
    private final ImageHolder second;
    private final ImageHolder third;
    
    /**
     * The largest of the three sizes; bottom and right alignment use it so that all three images
     * share one offset.
     */
    private final short maxHeight;
    private final short maxWidth;
    
    private final byte alignment;
    private final byte orientation;
    
    
    public ThreeItemLayout(ImageHolder first, ImageHolder second, ImageHolder third, int orientation, int alignment) {
        this.first  = first;
        this.second = second;
        this.third  = third;
        this.orientation = (byte) orientation;
        this.alignment = (byte) alignment;
        
        maxHeight = (short) Math.max(this.first.getHeight(), Math.max(this.third.getHeight(), this.second.getHeight()));
        maxWidth  = (short) Math.max(this.first.getWidth(), Math.max(this.third.getWidth(), this.second.getWidth()));
    }
    
    public final void paint(Graphics g, Rect clipRect, Rect paintRect) {
        int x1, x2, x3, y1, y2, y3;
        x1 = x2 = x3 = y1 = y2 = y3 = 0;
        
        int requestedWidth  = 0;
        int requestedHeight = 0;
        
        boolean horizontal  = false;
        boolean needsClip   = false;
        
        // 0 forces horizontal layout and 1 forces vertical; any other value follows the clip's
        // shape, so a square clip is laid out horizontally.
        switch (orientation) {
        case 0:
            horizontal = true;
            break;
            
        case 1:
            horizontal = false;
            break;
            
        default:
            horizontal = clipRect.width >= clipRect.height;
        }
        
        int digitWidth1 = first.getWidth();
        int digitWidth2 = second.getWidth();
        int digitWidth3 = third.getWidth();
        
        int digitHeight1 = first.getHeight();
        int digitHeight2 = second.getHeight();
        int digitHeight3 = third.getHeight();
        
        int alignment = this.alignment;
        
        if (horizontal) {
            x1 = clipRect.x;
            x2 = clipRect.x + digitWidth1;
            // third hugs the right edge. For example, a width of 100 with image widths of 30 and
            // 30 gives x2 = x+30, x3 = x+70 and a 40-pixel gap for second.
            x3 = clipRect.x + Math.max(clipRect.width - digitWidth3, 0);
            
            // 0x20: bottom aligned, 2: vertically centered
            if ((alignment & 0x20) != 0) {
                y1 = clipRect.y + Math.max(clipRect.height - maxHeight, 0);
                y2 = clipRect.y + Math.max(clipRect.height - maxHeight, 0);
                y3 = clipRect.y + Math.max(clipRect.height - maxHeight, 0);
            } else if ((alignment & 2) != 0) {
                y1 = clipRect.y + (clipRect.height - digitHeight1) / 2;
                y2 = clipRect.y + (clipRect.height - digitHeight2) / 2;
                y3 = clipRect.y + (clipRect.height - digitHeight3) / 2;
            } else {
                y1 = y2 = y3 = clipRect.y;
            }
            
            // Clamped at 0 so that an area narrower than first plus third leaves nothing for
            // second.
            requestedWidth  = Math.max(clipRect.width - digitWidth1 - digitWidth3, 0);
            requestedHeight = digitHeight2;
            
            // For example, a width of 50 with image widths of 30 and 30 gives x3 = x+20 while
            // first would end at x+30, so first is cropped.
            needsClip = x1 + digitWidth1 > x3;
        } else {
            y1 = clipRect.y;
            y2 = clipRect.y + digitHeight1;
            // Mirrors the horizontal case along the y axis.
            y3 = clipRect.y + Math.max(clipRect.height - digitHeight3, 0);
            
            // 8: right aligned, 1: horizontally centered
            if ((alignment & 8) != 0) {
                x1 = clipRect.x + Math.max(clipRect.width - maxWidth, 0);
                x2 = clipRect.x + Math.max(clipRect.width - maxWidth, 0);
                x3 = clipRect.x + Math.max(clipRect.width - maxWidth, 0);
            } else if ((alignment & 1) != 0) {
                x1 = clipRect.x + (clipRect.width - digitWidth1) / 2;
                x2 = clipRect.x + (clipRect.width - digitWidth2) / 2;
                x3 = clipRect.x + (clipRect.width - digitWidth3) / 2;
            } else {
                x1 = x2 = x3 = clipRect.x;
            }
            
            requestedWidth  = digitWidth2;
            requestedHeight = Math.max(clipRect.height - digitHeight1 - digitHeight3, 0);
            
            needsClip = y1 + digitHeight1 > y3;
        }
        
        if (needsClip) {
            int drawWidth;
            int drawHeight;
            
            if (horizontal) {
                // Crops first to end where third starts, which is 20 pixels in the example above.
                drawWidth = x3 - x1;
                drawHeight = digitHeight1;
            } else {
                drawWidth = digitWidth1;
                drawHeight = y3 - y1;
            }
            
            first.drawRegion(g, x1, y1, 0, 0, drawWidth, drawHeight);
        } else {
            first.drawAt(g, x1, y1);
        }
        
        third.drawAt(g, x3, y3);
        // second is drawn last, starting at the gap's position, with the gap's size and the chosen
        // orientation.
        ImageUtil.drawTiled(g, second, 0, 0, x2, y2, requestedWidth, requestedHeight, horizontal);
    }
    
}
