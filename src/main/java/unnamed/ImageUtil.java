package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image drawing and scaling helpers.
 */
public final class ImageUtil 
{
	private ImageUtil() { }

	/**
	 * Tiles an image horizontally or vertically across a region.
	 * 
	 * @param graphics graphics to draw on
	 * @param ref holder of the image to be tiled
	 * 
	 * @param x x offset of the source region in the image
	 * @param y y offset of the source region in the image
	 * 
	 * @param x2 x position to tile the image at
	 * @param y2 y position to tile the image at
	 * 
	 * @param width width of region to be painted
	 * @param height height of region to be painted
	 * 
	 * @param isRowSequence tile horizontally or vertically
	 */
	public static void drawTiled(Graphics graphics, ImageHolder ref, int x, int y, int x2, int y2, int width, int height, boolean isRowSequence)
	{
		drawTiledImage(graphics, ref.image, x, y, x2, y2, width, height, isRowSequence);
	}

	/**
	 * Steps along the tiling axis by the image width or height less the source offset, and cuts
	 * the last tile to the space left. Example: width 100, image width 30, x 0, x2 0 gives full
	 * tiles at 0, 30 and 60, then a 10-pixel tile at 90.
	 */
	private static void drawTiledImage(Graphics graphics, Image image, int x, int y, int x2, int y2, int width, int height, boolean isRowSequence)   
	{  
		int start = 0;
		int limit = 0;

		int xStart = 0;
		int yStart = 0;

		int backgroundWidth = width;
		int backgroundHeight = height;
		
		boolean isImageShowing = false;  

		int dimension = 0; 

		if (isRowSequence) 
		{    
			start = x2;
			limit = x2 + width;  

			isImageShowing = (height < image.getHeight());  
			dimension = image.getWidth() - x;
			
			backgroundHeight = Math.min(height, image.getHeight() - y);
		}   
		else 
		{    
			start = y2;
			limit = y2 + height;  

			isImageShowing = (width < image.getWidth());  

			dimension = image.getHeight() - y;
			
			backgroundWidth = Math.min(width, image.getWidth() - x);
		}  

		boolean isOffsetSpecified = (x != 0 || y != 0);  

		for (int i = start; i < limit; i += dimension) 
		{  
			boolean isLastTile = (i + dimension) > limit;  

			// Plain drawImage is used only for a whole tile drawn from the image origin. A source
			// offset, cropping across the axis or a partial last tile goes through drawRegion.
			if (isOffsetSpecified || isImageShowing || isLastTile) 
			{    
				int displayLength = isLastTile ? limit-i : dimension;  

				if (isRowSequence) 
				{
					// xStart and yStart are 0 and fill drawRegion's transform argument, so tiles
					// are drawn untransformed.
					graphics.drawRegion(image, x, y,
										displayLength, backgroundHeight, xStart,    
										i, y2, Graphics.TOP|Graphics.LEFT);  
				}  
				else 
				{    
					graphics.drawRegion(image, x, y, 
										backgroundWidth, displayLength, yStart,    
										x2, i, Graphics.TOP|Graphics.LEFT);  
				}  
			}  
			else 
			{    
				if (isRowSequence) 
				{      
					graphics.drawImage(image, i, y2, Graphics.TOP|Graphics.LEFT);
				}
				else 
				{      
					graphics.drawImage(image, x2, i, Graphics.TOP|Graphics.LEFT);    
				}  
			}
		}
	}
	
	/**
	 * Nearest-neighbour scaling with integer steps and error accumulators. Returns the same
	 * instance when the size is unchanged. A zero target size divides by zero. The result is
	 * opaque because alpha is not processed.
	 */
	public static Image scaleImage(Image original, int newWidth, int newHeight) 
	{		
		int width = original.getWidth();
		int height = original.getHeight();

		if (newWidth == width && newHeight == height)
		{
			return original;
		}
		
		int[] decompressedRgb = new int[width * height];
		original.getRGB(decompressedRgb, 0, width, 0, 0, width, height);
		
		int[] scaledRgb = new int[newWidth * newHeight];

		// A full inner row advances rgbIndex by exactly width, so the row step subtracts one
		// width.
		int yd = (height / newHeight) * width - width;
		int ym = height % newHeight;

		int xd = width / newWidth;
		int xm = width % newWidth;

		int rgbIndex = 0;
		int scaledRgbIndex = 0;
		
		int xDiff = 0;
		int yDiff = 0;
		
		for (int y = newHeight; y > 0; --y) 
		{
			xDiff = 0;

			for (int x = newWidth; x > 0; --x) 
			{
				scaledRgb[scaledRgbIndex++] = decompressedRgb[rgbIndex];
				// Example: width 10 scaled to 4 gives xd 2 and xm 2, sampling columns 0, 2, 5 and
				// 7. The row ends at index 10, one source row on.
				rgbIndex += xd;
				xDiff += xm;
				
				if (xDiff >= newWidth) 
				{
					xDiff -= newWidth;
					++rgbIndex;
				}
			}

			rgbIndex += yd;
			yDiff += ym;

			if (yDiff >= newHeight) 
			{
				yDiff -= newHeight;
				rgbIndex += width;
			}
		}
		
		return Image.createRGBImage(scaledRgb, newWidth, newHeight, false);
	}
}
