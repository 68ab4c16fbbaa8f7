/*
 * Static helpers used across the program: byte-to-text decoding (UTF-16 with byte-order detection,
 * UTF-8 with a platform workaround), field splitting, placeholder filling for tracking and album
 * URLs, key-code tests that consult device capabilities and settings, and a storage figure taken
 * from the caches. The UTF-8 check runs once when the class loads, and its flag decides the path
 * of every later decodeUtf8 call. skipBytes keeps one lazily allocated 4096-byte buffer in a
 * static field that all callers share.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class TextUtils {
	/**
	 * Computed once during class initialization; when true, decodeUtf8 decodes a padded copy
	 * instead of calling the String constructor directly.
	 */
	private static boolean utf8Broken = detectBrokenUtf8();

	/**
	 * Allocated by the first skipBytes call that has to read and discard bytes, then reused by
	 * every later call.
	 */
	private static byte[] copyBuffer = null;

	// checks whether the platform's UTF-8 decoder mangles a known sample
	private static boolean detectBrokenUtf8() {
		// These bytes are decoded and compared with the literal expected string; any mismatch
		// marks the platform decoder as broken.
		byte[] utf8Bytes = { 'M', (byte) 0xC3, (byte) 0xAA, 'l', (byte) 0xC3, (byte) 0xA9, 'e' };
		try {
			String utf8Euro = new String(utf8Bytes, "UTF-8");
			return !utf8Euro.equals("M\u00eal\u00e9e");
		} catch (UnsupportedEncodingException uee) {
		}
		// A platform without UTF-8 support counts as not broken, so decodeUtf8 takes the plain
		// String constructor path.
		return false;
	}

	// --------------------------------------------------------------------
	// String utils
	// --------------------------------------------------------------------

	private TextUtils() {
	}

	/**
	 * Just sleeps for 10 ms; an InterruptedException is ignored.
	 */
	public static void pause() {
		try {
			Thread.sleep(10);
		} catch (final InterruptedException ignore) {
		}
	}

	public static boolean isNotEmpty(String text) {
		return (text != null && text.length() > 0);
	}

	public static boolean startsWithIgnoreCase(String str, String prefix) {
		final int urlLength = prefix.length();

		if (urlLength > str.length()) {
			return false;
		}

		return str.substring(0, urlLength).equalsIgnoreCase(prefix);
	}

	public static boolean isSafeChar(char c) {
		return Character.isLowerCase(c)
				|| Character.isUpperCase(c)
				|| Character.isDigit(c)
				|| ".,?!@'-_():;&/%*#+<=>\" ".indexOf(c) != -1;
	}

	/**
	 * Decodes UTF-16 using the byte order given by the BOM, or big-endian
	 * ordering if there is no BOM; throws IllegalArgumentException if
	 * lenient is not set and a BOM is absent.  Decoding stops at a NUL char.
	 *
	 * @return the string decoded from buf
	 */
	public static String decodeUtf16(byte[] buf, int off, int len,
			boolean lenient) {
		int hi, lo, mark;
		// The byte pair 0xFF 0xFE is the little-endian byte-order mark, so the high byte of each
		// char is the second of the pair (hi = 1).
		if (len >= 2 && (buf[off] == -1 && buf[off+1] == -2)) {
			hi = 1; lo = 0; mark = 2;
		}
		else if (len >= 2 && (buf[off] == -2 && buf[off+1] == -1)) {
			hi = 0; lo = 1; mark = 2;
		}
		else if (!lenient)
			throw new IllegalArgumentException();
		else {
			hi = 0; lo = 1; mark = 0; // default to big-endian
		}

		// The capacity is the number of whole chars after the mark.
		StringBuffer str = new StringBuffer((len-mark)/2);
		char c;
		// Masking with ~1 drops a trailing odd byte. For example, off 0, len 7 with a mark gives
		// end 6, so chars are read at offsets 2 and 4 only.
		int end = off + (len&~1);

		for (off += mark; off < end; ) {
			c = (char) (((buf[off+hi]&0xff) << 8) | (buf[off+lo]&0xff));
			if (c == 0)
				break;
			str.append(c);
			off += 2;
		}
		return str.toString();
	}

	/**
	 * Substitute for new String(buf, off, len, "UTF-8") that works around
	 * a broken platform decoder, detected when TextUtils is loaded.
	 *
	 * @return the string decoded from bytes buf + off
	 */
	public static String decodeUtf8(byte[] buf, int off, int len)
			throws UnsupportedEncodingException {
		if (utf8Broken) {
			// Broken path: copy into a buffer one byte longer, whose extra zero byte decodes to a
			// single U+0000 char, then cut that last char off the result.
			byte[] tmp = new byte[len+1];
			System.arraycopy(buf, off, tmp, 0, len);
			String hacked = new String(tmp, "UTF-8");
			hacked = hacked.substring(0, hacked.length()-1);
			return hacked;
		}
		return new String(buf, off, len, "UTF-8");
	}

	/**
	 * Returns whether the url uses the "res:" or "file:" scheme.
	 */
	static public boolean isLocalUrl(String url) {
		return (url.startsWith("res:") || url.startsWith("file:"));
	}

	public static void skipBytes(InputStream in, long n, boolean truncate)
			throws IOException {
		// skip may skip fewer bytes than asked. For example, n 10000 with 3000 skipped leaves
		// 7000, which are read in chunks of 4096 and 2904.
		if (truncate)
			n -= in.skip(n);

		if (n <= 0)
			return;

		byte[] bf;
		bf = copyBuffer;
		if (bf == null)
			bf = copyBuffer = new byte[4096];

		for (int numRead, readLen = bf.length; n > 0;) {
			if (n < readLen)
				readLen = (int) n;
			// End of stream ends the loop quietly, so fewer than n bytes may be consumed without
			// an error.
			if ((numRead = in.read(bf, 0, readLen)) <= 0)
				break;
			n -= numRead;
		}

	}

	/**
	 * Splits text at sep, trimming each field; empty fields become null.
	 */
	public static Vector splitTrimmed(String text, char sep) {
		// Null or empty input yields null rather than an empty Vector.
		if (text == null || text.length() <= 0)
			return null;
		String field = null;
		Vector ret = new Vector();

		int head = -1;
		int tail = 0;
		// Inside do-while, continue jumps to the loop test, which fails once indexOf returns -1.
		// For example, "a, ,b" on ',' gives "a", then null for the blank field, then the last
		// field "b".
		do {
			tail = head+1;
			if ((head = text.indexOf(sep, tail)) < tail)
				continue;
			field = text.substring(tail, head).trim();
			if (field.length() <= 0)
				field = null;
			ret.addElement(field);
		} while (head >= tail);

		// last value
		field = text.substring(tail).trim();
		if (field.length() <= 0)
			field = null;
		ret.addElement(field);

		return ret;
	}

	/**
	 * strict matches whole entries by equals; otherwise any entry containing lhs matches. Table
	 * entries must be non-null.
	 */
	static private int indexOfMatch(String lhs, String[] table, int begin, boolean strict) {
		int i;
		for (i = begin; i < table.length; ++i) {
			if (strict && table[i].equals(lhs))
				return i;
			if (!strict && table[i].indexOf(lhs) >= 0)
				return i;
		}
		return -1;
	}

	public static int indexOfFrom(String lhs, String[] table, int begin) {
		return indexOfMatch(lhs, table, begin, true);
	}

	public static boolean isSoftKeyConflict(int action, int keyCode) {
		// FIRE counts unless it came from the 5 digit key itself.
		boolean confAssist = (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5);
		DeviceCapabilities deviceCaps = (DeviceCapabilities) UiTheme.getMidletItem(13);

		Settings s = Settings.getInstance();
		boolean askRBB = s.getBoolean("sk.blackberry", false);

		// With the sk.blackberry setting, key code 10 also counts. Otherwise, on a qwerty canvas,
		// only negative key codes keep the FIRE match.
		if (askRBB)
			confAssist = (confAssist || keyCode == 10);
		else if (deviceCaps.isQwertyDevice() && deviceCaps.isCanvasQwerty())
			confAssist = (confAssist && keyCode < 0);
		return confAssist;
	}

	/**
	 * These fixed values do not depend on the device or settings.
	 */
	public static int leftAction() {
		return 2;
	}

	public static int rightAction() {
		return 5;
	}

	public static int fireAction() {
		return 8;
	}

	public static int gameBAction() {
		return 10;
	}

	static public boolean isLeftKey(int funcCode, int keyCode) {
		// LEFT reported from the 4 digit key is excluded; isRightKey excludes the 6 key the same
		// way.
		return (funcCode == Canvas.LEFT && keyCode != Canvas.KEY_NUM4);
	}

	static public boolean isRightKey(int funcCode, int keyCode) {
		return (funcCode == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6);
	}

	static public boolean isUpKey(int action, int keyCode) {
		boolean conf = (action == Canvas.UP && keyCode != Canvas.KEY_NUM2);

		DeviceCapabilities deviceCaps = (DeviceCapabilities) UiTheme.getMidletItem(13);
		// on qwerty canvases, letter keys don't count
		if (deviceCaps.isQwertyDevice() && deviceCaps.isCanvasQwerty())
			conf &= (keyCode < (int) 'a');
		return conf;
	}

	static public boolean isDownKey(int action, int keyCode) {
		boolean conf = (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8);

		DeviceCapabilities deviceCaps = (DeviceCapabilities) UiTheme.getMidletItem(13);
		// on qwerty canvases, letter keys don't count
		if (deviceCaps.isQwertyDevice() && deviceCaps.isCanvasQwerty())
			conf &= (keyCode < (int) 'a');
		return conf;
	}

	/**
	 * Returns null for any key that is not a digit, star or pound.
	 */
	static public String keyToDigit(int numCode) {
		switch (numCode) {
		case Canvas.KEY_NUM0: return "0";
		case Canvas.KEY_NUM1: return "1";
		case Canvas.KEY_NUM2: return "2";
		case Canvas.KEY_NUM3: return "3";
		case Canvas.KEY_NUM4: return "4";
		case Canvas.KEY_NUM5: return "5";
		case Canvas.KEY_NUM6: return "6";
		case Canvas.KEY_NUM7: return "7";
		case Canvas.KEY_NUM8: return "8";
		case Canvas.KEY_NUM9: return "9";
		case Canvas.KEY_STAR: return "*";
		case Canvas.KEY_POUND: return "#";
		}

		return null;
	}

	static public int stringWidth(Font font, String str) {
		return font.stringWidth(str);
	}

	/**
	 * Replaces each ##NAME## placeholder in url with the value returned
	 * by the resolver for NAME.
	 */
	public static String fillPlaceholders(String url, StringResolver sr) {
		// A url without "##" is returned as it is.
		String ret = url;
		final String open_match = "##";
		final String close_match = "##";
		final int close_match_len = close_match.length();

		// For example, "a##X##b": "a" is appended, close is found at 4, tail becomes 6,
		// resolve("X") is appended, no further "##" is found, and "b" finishes the result.
		int head = url.indexOf(open_match); int tail = 0;
		if (head != -1) {
			StringBuffer strBuf;
			strBuf = new StringBuffer();
			do {
				strBuf.append(url.substring(tail, head));
				int close;
				if ((close = url.indexOf(close_match, head+close_match_len)) == -1)
					break;  // could not find matching for head tag
				tail = close + close_match_len;
				strBuf.append(sr.resolve(url.substring(head+close_match_len, close)));
				head = url.indexOf(open_match, tail);
			} while (head != -1);
			strBuf.append(url.substring(tail));
			ret = strBuf.toString();
		}
		return ret;
	}

	public static String buildTrackingUrl(ContentNode song, String trackingTemplateUrl) {
		// Returns null when the song is missing or lacks either integer value 35 or 40.
		if (song == null) {
			return null;
		}

		Integer albumId = song.getIntegerValue(35);
		Integer trackId = song.getIntegerValue(40);
		if (albumId == null || trackId == null)
			return null;

		final String sAlbumId = albumId.toString();
		final String sTrackId = trackId.toString();

		// The favorite flag picks the context type value substituted for CONTEXTTYPE.
		boolean isMusicOnTap = ItemFlags.isFavorite(song);
		final String sContextType = (isMusicOnTap ? "ayce" : "ftmd");

		// If encoding throws, the template is returned unencoded and unfilled.
		String ret = trackingTemplateUrl;
		try {
			trackingTemplateUrl = Encoder.urlEncode(trackingTemplateUrl);
			ret = TextUtils.fillPlaceholders(trackingTemplateUrl,
					new StringResolver() {
						private final String trackId = sTrackId;
						private final String albumId = sAlbumId;
						private final String contextType = sContextType;
						public String resolve(String paramName) {
							if ("TRACKID".equals(paramName))
								return trackId;
							if ("ALBUMID".equals(paramName))
								return albumId;
							if ("CONTEXTTYPE".equals(paramName))
								return contextType;
							// Any other placeholder name is replaced with an empty string.
							return "";
						}
					});
		} catch (UnsupportedEncodingException cannotFillOut) {
		}

		return ret;

	}

	/**
	 * Url-encodes params and replaces ##ALBUMID## with albumId and
	 * ##TRACKID## with -1.
	 */
	public static String fillAlbumUrl(final int albumId, String params) {
		// As in buildTrackingUrl, an encoding failure returns params unchanged.
		String ret = params;
		try {
			params = Encoder.urlEncode(params);
			ret = fillPlaceholders(params, new StringResolver() {
				private final String albumIdStr = String.valueOf(albumId);
				public String resolve(String tag) {
					if ("TRACKID".equals(tag))
						return "-1";
					if ("ALBUMID".equals(tag))
						return albumIdStr;
					return "";
				}

			});
		} catch (UnsupportedEncodingException cannotFillOut) {
		}
		return ret;
	}

	/**
	 * Returns the free storage space left after the space claimed by the
	 * cache and the database, or 0 if there is none.
	 */
	public static long computeDelay(boolean booster) {
		long delay = 0;
		RecordStoreCache store = (RecordStoreCache)
			UiTheme.getMidletItem(4);
		TieredCache cache_manager = (TieredCache)
			UiTheme.getMidletItem(3);
		long freeFunds = cache_manager.getFreeSpace() + store.getFreeSpace();
		long freeCapacity  = StorageManager.getFreeSpace(false);

		// For example, 50000 free on the device with 20000 and 10000 free in the two caches gives
		// 20000; a negative gap is reported as 0.
		long deviceGap = freeCapacity - freeFunds;
		if (deviceGap >= 0)
			delay = deviceGap;
		return delay;
    }

}
