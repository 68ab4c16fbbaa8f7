package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/** Generic utility functions not dependent on an object context. **/
public final class Utils {
	private Utils() {
		// none allowed
	}

	public static boolean isNonEmpty(String s) {
		if (s != null && s.length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/** Ignores whether the resource is available for getResourceAsStream(). **/
	public static boolean isResourceUrl(String url){
		if(url.startsWith("res:")||url.startsWith("file:")){
			return true;
		}
		return false;
	}
	
	/** Skip the given number of bytes, with the option of using InputStream.skip() first. **/
	public static void skipBytes(InputStream in, long bytes, boolean fastSkip) throws IOException {
		long bytes_left = bytes;
		
		if (fastSkip) {
			long bytes_skipped = in.skip(bytes_left);

			if (bytes_skipped != bytes) {
				bytes_left -= bytes_skipped;
			} else {
				bytes_left = 0;	// skipped by amount requested
			}
		}
		
		if (bytes_left > 0) {
			int bytes_read = 0;
			int buf_size = 4096;
			byte[] buf = new byte[buf_size];

			while (bytes_left > 0) {
				if (bytes_left < buf_size) {
					buf_size = (int) bytes_left;
				}

				bytes_read = in.read(buf, 0, buf_size);
				if (bytes_read < 0) {
					break;	// end of stream
				}
				bytes_left -= bytes_read;
			}
		}
	}

	/** Simple generic helper. **/
	public static Vector appendAll(Vector dst, Vector src) {
		Enumeration src_elems = src.elements();
		
		while (src_elems.hasMoreElements()) {
			dst.addElement(src_elems.nextElement());
		}
		
		return dst;
	}
	
	/** Split by character, trim whitespace from each element.
	 * 
	 * Empty elements become null. **/
	public static Vector splitTrimmed(String s, char splitChar) {
		Vector parts = null;
		
		if (s != null && s.length() > 0) {
			int part_i = 0;
			int split_i = -1;
			parts = new Vector();

			do {
				part_i = split_i + 1;	// skip previous splitChar
				split_i = s.indexOf(splitChar, part_i);

				if (split_i >= part_i) {
					String part_s = s.substring(part_i, split_i).trim();
					if (part_s.length() <= 0) {
						part_s = null;
					}

					parts.addElement(part_s);
				}
			} while (split_i >= part_i);

			// process tail
			String tail_s = s.substring(part_i).trim();
			if (tail_s.length() <= 0) {
				tail_s = null;
			}

			parts.addElement(tail_s);
		}

		return parts;
	}
	
	// FIRE game action, unless it came from the 5 key
	public static boolean isDpadFire(int pointerKey, int consumedKey) {
		if (pointerKey == Canvas.FIRE) {
			if (consumedKey != Canvas.KEY_NUM5) {
				return true;
			}
		}

		return false;
	}


	public static int getCodeEight(){
		return 8;
	}
	
	public static int getCodeTen(){
		return 10;
	}

	// LEFT game action, unless it came from the 4 key
	public static boolean isDpadLeft(int pointerKey, int consumedKey) {
		if (pointerKey == Canvas.LEFT) {
			if (consumedKey != Canvas.KEY_NUM4) {
				return true;
			}
		}

		return false;
	}

	// RIGHT game action, unless it came from the 6 key
	public static boolean isDpadRight(int pointerKey, int consumedKey) {
		if (pointerKey == Canvas.RIGHT) {
			if (consumedKey != Canvas.KEY_NUM6) {
				return true;
			}
		}

		return false;
	}


	// UP game action, unless it came from the 2 key
	public static boolean isDpadUp(int pointerKey, int consumedKey) {
		if (pointerKey == Canvas.UP) {
			if (consumedKey != Canvas.KEY_NUM2) {
				return true;
			}
		}

		return false;
	}


	// DOWN game action, unless it came from the 8 key
	public static boolean isDpadDown(int pointerKey, int consumedKey) {
		if (pointerKey == Canvas.DOWN) {
			if (consumedKey != Canvas.KEY_NUM8) {
				return true;
			}
		}

		return false;
	}
	
	/** Width of the text in the given font. **/
	public static int measureText(Font font,String text){
		int length=0;
		length+=font.stringWidth(text);
		return length;
		
	}
	
}
