/*
 * Holds the data for one continuation: a required space amount, a context flag, a title, a list of
 * integers and a URL. One constructor takes the values directly and turns a comma-separated number
 * list into ints. The other parses a query-style parameter string. That string must contain
 * requiredSpace, title and url keys, and the title and URL are decoded as UTF-8.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class ContinuationInfo {
	public long requiredSpace;
	public boolean contextFlag;
	public String title;
	public int[] numbers;
	public String url;
	
	{
		contextFlag = false;
	}
	
	public ContinuationInfo(long requiredSpace, boolean contextFlag, String title, String numberList, String url) {
		super();
		this.requiredSpace = requiredSpace;
		this.contextFlag = contextFlag;
		this.title = title;
		// Each part is converted with Integer.parseInt, so a part that is not a plain integer
		// throws NumberFormatException. An empty parts vector gives an empty array.
		Vector parts = StringUtil.splitTrimmed(numberList, ',');
		numbers = new int[parts.size()];
		int index;
		for (index = 0; index < numbers.length; ++index) {
			String part = ((String) parts.elementAt(index));
			numbers[index] = Integer.parseInt(part);
		}
		this.url = url;
	}
	
	// Parses "requiredSpace=<digits>...title=<encoded>&url=<encoded>" style parameters.
	public ContinuationInfo(String params) {
		super();
		boolean context = false;
		int keyIndex = params.indexOf("requiredSpace=");
		if (keyIndex == -1) {
			throw new IllegalArgumentException("missing required space");
		}
		int start = keyIndex + "requiredSpace=".length();
		int end = start;
		// Only the run of digits right after the key is taken. If no digit follows, the substring
		// is empty and Long.parseLong throws NumberFormatException. More than 19 digits also
		// overflows and throws.
		while (end < params.length()) {
			if (Character.isDigit(params.charAt(end))) {
				++end;
				continue;
			}
			break;
		}
		long space = Long.parseLong(params.substring(start, end));
		// The test is "> 0", so a match at index 0 does not count. The flag stays false unless
		// "context=ayce" appears after the first character.
		if ((params.indexOf("context=ayce")) > 0) {
			context = true;
		}
		int titleIndex = params.indexOf("title=");
		if (titleIndex == -1) {
			throw new IllegalArgumentException("missing entity title");
		}
		int urlIndex = params.indexOf("url=");
		if (urlIndex == -1) {
			throw new IllegalArgumentException("missing continuation url");
		}
		// The raw title runs up to one character before "url=", which drops the separator in front
		// of it. For "requiredSpace=5&title=A%20B&url=x" the raw title is "A%20B". If "url=" comes
		// before "title=", substring throws StringIndexOutOfBoundsException.
		String decodedTitle = params.substring(titleIndex + "title=".length(), urlIndex - 1);
		try {
			// If decoding raises UnsupportedEncodingException, the undecoded text is kept.
			decodedTitle = Encoder.decode(decodedTitle, "UTF-8");
		}
		catch (UnsupportedEncodingException ignored) {
		}
		String decodedUrl = params.substring(urlIndex + "url=".length());
		try {
			decodedUrl = Encoder.decode(decodedUrl, "UTF-8");
		}
		catch (UnsupportedEncodingException ignored) {
		}
		requiredSpace = space;
		contextFlag = context;
		title = decodedTitle;
		// The parsed form carries no number list, so numbers is always empty here.
		numbers = new int[0];
		url = decodedUrl;
	}
}
