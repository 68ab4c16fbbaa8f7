/*
 * Static helpers for colors packed in an int: reading the top (alpha) byte, testing whether it is
 * 255, and averaging two colors channel by channel.
 */
package unnamed;

public final class ColorUtil {
	private ColorUtil() {
	}

	public static boolean isOpaque( int clr ) {
		if( clr >>> 24 == 255 ) {
			return true;
		}else
			return false;
	}
	public static int getAlpha( int clr ) {
		return clr >>> 24;
	}
	/**
	 * Averages each 8-bit channel, e.g. red 200 and 100 give 150; the top byte is never copied, so
	 * the result's alpha byte is zero.
	 */
	public static int blend( int clr, int clr2 ) {
		int red = ((clr >> 16 & 255) + (clr2 >> 16 & 255)) >> 1;
		int green = (clr >> 8 & 255) + (clr2 >> 8 & 255);
		int blue = (clr & 255) + (clr2 & 255);
		green >>= 1;
		blue >>= 1;
		if( red > 255 ) {
			red = 255;
		}

		if( green > 255 ) {
			green = 255;
		}

		if( blue > 255 ) {
			blue = 255;
		}

		return (red << 16) + (green << 8) + blue;
	}
}
