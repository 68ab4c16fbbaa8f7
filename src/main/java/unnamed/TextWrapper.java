/*
 * Splits text into display lines no wider than a pixel width for a given font. Both entry points
 * first cut the text into paragraphs at \n, \r, U+2028 and U+2029, skip leading spaces, and emit
 * "" for an empty paragraph. wrapText cuts wherever measureFit stops. wrapLines, through
 * wrapParagraph, moves each cut back to a break point that breakTable allows by charClass and
 * trims trailing spaces. measureFit binary-searches how many characters fit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper 
{
	// whether a line may break between a character of one class and the next
	private static boolean[][] breakTable;

	static
	{
		// Rows are the class of the left character and columns the class of the right one. A break
		// is refused only when the left side is class 1 or 3 and the right side is class 1 or 2.
		// So "(a" never splits, and "a-b" may split after the '-' but not before it.
		breakTable = new boolean[4][4];
		breakTable[0][0] = true;
		breakTable[0][1] = true;
		breakTable[0][2] = true;
		breakTable[0][3] = true;

		breakTable[1][0] = true;
		breakTable[1][1] = false;
		breakTable[1][2] = false;
		breakTable[1][3] = true;

		breakTable[2][0] = true;
		breakTable[2][1] = true;
		breakTable[2][2] = true;
		breakTable[2][3] = true;

		breakTable[3][0] = true;
		breakTable[3][1] = false;
		breakTable[3][2] = false;
		breakTable[3][3] = true;
	}

	private TextWrapper() { }

	public static String[] wrapText(String text, Font font, int width)
	{
		// Width 0 or empty text gives no lines at all.
		if (text == null || text.length() == 0 || width == 0)
		{
			return new String[0];
		}

		Vector result = new Vector();
		int pos = 0;
		int length = text.length();
		int eol = findLineEnd(text, 0);

		while (pos < length)
		{
			String line = text.substring(pos, eol);
			int lineLength = line.length();
			int i = 0;

			while (i < lineLength)
			{
				// A paragraph of only spaces produces no line here, whereas wrapParagraph emits ""
				// for it.
				i = skipLeadingSpaces(line, i);
				if (i == lineLength)
				{
					break;
				}

				int count = measureFit(width, font, line, i);
				String part = line.substring(i, i + count);
				result.addElement(part);
				// The step is at least one character, so the loop ends even when measureFit
				// returns 0.
				i += Math.max(count, 1);
			}

			if (lineLength == 0)
			{
				result.addElement("");
			}

			// eol+1 skips the terminator itself. A "\r\n" pair therefore ends two paragraphs:
			// "a\r\nb" gives "a", "" and "b".
			pos = eol + 1;
			eol = findLineEnd(text, pos);
		}

		return StringUtil.toStringArray(result);
	}

	public static String[] wrapLines(String text, Font font, int width)
	{
		if (text == null || text.length() == 0 || width == 0)
		{
			return new String[0];
		}

		Vector result = new Vector();
		int pos = 0;
		int length = text.length();
		int eol = findLineEnd(text, 0);

		while (pos < length)
		{
			String line = text.substring(pos, eol);
			wrapParagraph(line, font, width, result);
			pos = eol + 1;
			eol = findLineEnd(text, pos);
		}

		return StringUtil.toStringArray(result);
	}

	private static void wrapParagraph(String paragraph, Font font, int width, Vector out)
	{
		int startPos = 0;
		int endPos = paragraph.length();

		if (endPos == 0)
		{
			out.addElement("");
			return;
		}

		int offset = skipLeadingSpaces(paragraph, 0);
		if (offset == endPos)
		{
			out.addElement("");
			return;
		}

		// When the whole rest of the paragraph fits, it becomes one line and no break search is
		// done.
		int fit = measureFit(width, font, paragraph, offset);
		if (fit == (endPos - offset))
		{
			out.addElement(paragraph.substring(offset, offset + trimTrailingSpaces(paragraph, offset, offset + fit)));
			return;
		}

		while (offset < endPos)
		{
			offset = skipLeadingSpaces(paragraph, offset);
			if (offset == endPos)
			{
				return;
			}

			fit = measureFit(width, font, paragraph, offset);
			if (fit == (endPos - offset))
			{
				out.addElement(paragraph.substring(offset, offset + trimTrailingSpaces(paragraph, offset, offset + fit)));
				break;
			}
			else
			{
				// The cut moves back to the last allowed break. For "ab cd" with fit 4,
				// findBreakBefore returns 3 and the trim leaves "ab". The next pass skips the
				// space and emits "cd".
				int limit = findBreakBefore(paragraph, offset, offset + fit);
				int slice = trimTrailingSpaces(paragraph, offset, offset + limit);
				// Forcing at least one character keeps the offset moving when the slice would be
				// empty.
				if (slice <= 0)
				{
					slice = 1;
				}
				out.addElement(paragraph.substring(offset, offset + slice));
				fit = slice;
			}

			offset += fit;
		}
	}

	/**
	 * Returns how many characters from boundaryStart to take, ending at the last position where
	 * breakTable allows a break. It scans back from boundaryEnd.
	 */
	private static int findBreakBefore(String paragraph, int boundaryStart, int boundaryEnd)
	{
		int strLen = paragraph.length();
		int pos = boundaryEnd;

		while (pos > boundaryStart)
		{
			char leftChar = paragraph.charAt(pos - 1);
			char rightChar;
			if (pos == strLen)
			{
				// Past the end of the string the right side is treated as a space, so a break at
				// the very end is always allowed.
				rightChar = ' ';
			}
			else
			{
				rightChar = paragraph.charAt(pos);
			}

			int classLeft = charClass(leftChar);
			int classRight = charClass(rightChar);
			boolean canBreak = breakTable[classLeft][classRight];
			if (canBreak)
			{
				break;
			}

			--pos;
		}

		if (pos > boundaryStart)
		{
			return pos - boundaryStart;
		}
		else
		{
			// With no break point in range, the full fit is returned, so a word longer than the
			// width is split mid-word.
			return boundaryEnd - boundaryStart;
		}
	}

	/**
	 * Returns the index of the first line terminator at or after from, or the text length if there
	 * is none.
	 */
	private static int findLineEnd(String text, int from)
	{
		int pos = from;
		int length = text.length();

		while (pos < length)
		{
			char ch = text.charAt(pos);
			switch (ch)
			{
				case '\n':
				case '\r':
				case '\u2028':
				case '\u2029':
					return pos;

				default:
					break;
			}

			++pos;
		}

		return pos;
	}

	private static int skipLeadingSpaces(String text, int from)
	{
		int length = text.length();
		int pos = from;

		while (pos < length)
		{
			char ch = text.charAt(pos);
			if (!isSpaceChar(ch))
			{
				break;
			}
			++pos;
		}

		return pos;
	}

	/**
	 * Returns the length from min up to the last non-space before max, and 0 when every character
	 * in that range is a space.
	 */
	private static int trimTrailingSpaces(String text, int min, int max)
	{
		int pos = max - 1;

		while (pos >= min)
		{
			char ch = text.charAt(pos);
			if (!isSpaceChar(ch))
			{
				break;
			}
			--pos;
		}

		return pos + 1 - min;
	}

	/**
	 * This set must match class 0 in charClass, or line trimming and break choices will disagree.
	 */
	private static boolean isSpaceChar(char ch)
	{
		switch (ch)
		{
			case '\b':
			case '\t':
			case ' ':
			case '\u2000':
			case '\u2001':
			case '\u2002':
			case '\u2003':
			case '\u2004':
			case '\u2005':
			case '\u2006':
			case '\u2008':
			case '\u2009':
			case '\u200a':
			case '\u200b':
			case '\u200e':
			case '\u200f':
			case '\u202a':
			case '\u202b':
			case '\u202c':
			case '\u202d':
			case '\u202e':
			case '\u3000':
				return true;

			default:
				return false;
		}
	}

	// 0 = space, 1 = ordinary, 2 = may break after, 3 = opening bracket
	private static int charClass(char ch)
	{
		switch (ch)
		{
			case '(':
			case '<':
			case '[':
			case '{':
				return 3;

			case '!':
			case '&':
			case ')':
			case '*':
			case '+':
			case ',':
			case '-':
			case '.':
			case '/':
			case ':':
			case ';':
			case '=':
			case '>':
			case '?':
			case '\\':
			case ']':
			case '_':
			case '|':
			case '}':
			case '~':
			case '\u00ad':
			case '\u058a':
			case '\u2010':
			case '\u2012':
			case '\u2013':
			case '\u2014':
				return 2;

			case '\b':
			case '\t':
			case ' ':
			case '\u2000':
			case '\u2001':
			case '\u2002':
			case '\u2003':
			case '\u2004':
			case '\u2005':
			case '\u2006':
			case '\u2008':
			case '\u2009':
			case '\u200a':
			case '\u200b':
			case '\u200e':
			case '\u200f':
			case '\u202a':
			case '\u202b':
			case '\u202c':
			case '\u202d':
			case '\u202e':
			case '\u3000':
				return 0;

			default:
				return 1;
		}
	}

	/**
	 * Returns how many characters from start fit within width. lo and hi bound the candidate end
	 * index, and mid is the end being measured. With 10px characters, ten characters, width 35 and
	 * start 0, the trace runs mid 5 (50px, hi becomes 4), mid 3 (30px, lo becomes 3), mid 4 (40px,
	 * hi becomes 3), then stops with 3.
	 */
	public static int measureFit(int width, Font font, String text, int start)
	{
		int length = text.length();
		if (length == 0)
		{
			return 0;
		}

		int totalWidth = font.stringWidth(text);
		// If the whole string fits, the tail from start fits too, so all remaining characters are
		// returned.
		if (totalWidth <= width)
		{
			return length - start;
		}

		int lo = start;
		int hi = length;
		int mid = Math.max(length >> 1, lo);

		while (lo < hi)
		{
			int chunk = font.substringWidth(text, start, mid - start);
			if (chunk > width)
			{
				hi = mid - 1;
			}
			else
			if (chunk < width)
			{
				lo = mid;
			}
			else
			{
				// An exact width match stops the search with mid as the answer.
				break;
			}

			if (lo >= hi)
			{
				mid = hi;
				break;
			}

			mid = ((lo + hi) >> 1) + 1;
		}

		return mid - start;
	}
}
