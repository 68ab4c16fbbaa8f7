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
	 * Averages each channel and returns no alpha byte. For example, 0x0000FF00 with 0 gives green
	 * 0x7F.
	 */
	public static int blend( int clr, int clr2 ) {
		int r2 = ((clr >> 16 & 255) + (clr2 >> 16 & 255)) >> 1;
		int tmp2 = (clr >> 8 & 255) + (clr2 >> 8 & 255);
		int b2 = (clr & 255) + (clr2 & 255);
		tmp2 >>= 1;
		b2 >>= 1;
		if( r2 > 255 ) {
			r2 = 255;
		}

		if( tmp2 > 255 ) {
			tmp2 = 255;
		}

		if( b2 > 255 ) {
			b2 = 255;
		}

		return (r2 << 16) + (tmp2 << 8) + b2;
	}
}
