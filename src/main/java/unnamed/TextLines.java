package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Wraps text into lines.
 */
public final class TextLines {

	/**
	 * Font of the text lines.
	 */
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Text to be wrapped.
	 */
	private String text = "";

	/**
	 * All wrapped lines of the text.
	 */
	public Vector lines = new Vector();

	/**
	 * Maximum width for one wrapped line.
	 */
	private int width;

	/**
	 * Width of the widest wrapped line.
	 */
	private int contentWidth;

	/**
	 * If <code>true</code>, every newline inside the text is shown as it is,
	 * otherwise the
	 * text is wrapped and all existing newlines are removed.
	 */
	private boolean newlineAware = true;

	/**
	 * @param keepWidth
	 *        If <code>true</code>, then the width is kept during
	 *        wrapping,
	 *        otherwise the width is shrunk to fit a short text.
	 */
	public final void wrap(final int width, final boolean keepWidth) {
		// Every call rebuilds the lines. Empty text leaves none.
		lines = new Vector();

		this.width = width;

		if (!StringUtil.isNotEmpty(text)) {
			return;
		}

		// Minimum width neeeded
		final int wWidth = font.charWidth('W');
		// Narrower than one 'W' nothing is wrapped, and the width drops to 0 unless keepWidth is
		// set.
		if (width < wWidth) {
			if (!keepWidth) {
				this.width = 0;
			}
			return;
		}

		String extract;
		// This tab- and newline-replaced copy is only used to measure the total width. The loop
		// below walks text itself.
		String sortedWidth = text.replace('\t', ' ');

		if (newlineAware) {
			if (text.indexOf(" ") == -1) {
				// Without any space there would be no break point, so newlines are padded into
				// separate words. For example, "a\nb" becomes "a \n b". This changes the stored
				// text.
				text = replaceAll(text, "\n", " \n ");
			}
		} else {
			sortedWidth = text.replace('\n', ' ');
		}

		sortedWidth = sortedWidth.trim();
		extract = sortedWidth;

		final int textWidth = font.stringWidth(extract);
		// Text fits in that width
		if (width > (textWidth + wWidth) && !keepWidth) {
			// Minimize width of the lines
			this.width = textWidth + (wWidth * 2);
		}

		int lineWidth = 0;

		int index, lastIndex;
		lastIndex = -1;

		String temp;
		String subString = "";
		contentWidth = 0;
		int tempStringWidth;
		// Each piece runs from the previous space, which is included, up to the next space.
		while ((index = text.indexOf(' ', lastIndex + 1)) > -1) {
			int lastNewLine;
			// A newline before the next space ends the current line there. If the text gathered so
			// far no longer fits, it is emitted first as its own line.
			if (newlineAware
					&& (lastNewLine = text.indexOf('\n', lastIndex + 1)) != -1
					&& lastNewLine < index) {
				String newWord = subString;
				newWord += text.substring(Math.max(lastIndex, 0), lastNewLine);
				if ((tempStringWidth = font.stringWidth(newWord)) > this.width) {
					if (subString.length() > 0) {
						lines.addElement(subString.trim());
						contentWidth = Math.max(contentWidth, tempStringWidth);
					}

					newWord = text
					.substring(Math.max(lastIndex, 0), lastNewLine);
					if (font.stringWidth(newWord.trim()) > this.width) {
						newWord = splitLongWord(newWord.trim());
					}
				}

				lines.addElement(newWord.trim());
				lastIndex = lastNewLine + 1;
				subString = "";
				lineWidth = font.stringWidth(subString);
				contentWidth = Math.max(contentWidth, lineWidth);

				// Each further newline directly after it adds an empty line.
				while (text.charAt(lastIndex) == '\n') // Next new line
				{
					lines.addElement("");
					++lastIndex;
				}
				continue;
			} else {
				// Current word attached to subIndex, add text between that.
				if (lastIndex != -1) {
					temp = text.substring(lastIndex, index);
				} else {
					temp = text.substring(0, index);
				}

				tempStringWidth = font.stringWidth(temp);

				// The comparison is strict, so a piece that exactly fills the width moves to the
				// next line.
				if ((lineWidth + tempStringWidth) < width) {
					lineWidth += tempStringWidth;
					subString += temp;
				} else {
					if (subString.length() > 0) {
						lines.addElement(subString);
						contentWidth = Math.max(contentWidth, lineWidth);
					}
					// Begin with new temp rec
					subString = temp.trim();

					// Word is greater than maximum length
					if (tempStringWidth > width) {
						int charWidth = 0;

						int charWidthTemp;
						char charItem;

						String newTemp = temp.trim();
						StringBuffer newWord = new StringBuffer(50);

						for (int i = 0; i < newTemp.length(); ++i) {
							charItem = newTemp.charAt(i);
							charWidthTemp = font.charWidth(charItem);

							if (charWidth + charWidthTemp < width) {
								newWord.append(charItem);
								charWidth += charWidthTemp;
							} else {
								lines.addElement(newWord.toString());
								contentWidth =
									Math.max(charWidthTemp, contentWidth);

								newWord = new StringBuffer();
								newWord.append(charItem);
								charWidth = charWidthTemp;
							}
						}

						// last word
						subString = newWord.toString();

						tempStringWidth = font.stringWidth(subString);
					}

					lineWidth = tempStringWidth;
				}
			}

			lastIndex = index;
		}

		// Parsing for last word
		if (lastIndex < (text.length() - 1)) {
			if (lastIndex == -1) {
				lastIndex = 0;
			}

			temp = text.substring(lastIndex);
			tempStringWidth = font.stringWidth(temp);

			if ((lineWidth + tempStringWidth) < width) {
				lineWidth += tempStringWidth;
				subString += temp;
			} else {
				if (subString.length() > 0) {
					lines.addElement(subString);
					contentWidth = Math.max(contentWidth, lineWidth);
				}

				if (newlineAware) {
					subString = temp;
				} else {
					subString = temp.trim();
				}

				// Word is greater than maximum length
				if (tempStringWidth > width) {
					int i, charWidth, charWidthTemp;
					charWidth = 0;
					char charItem;

					String newTemp = temp.trim();
					StringBuffer newWord = new StringBuffer(50);

					for (i = 0; i < newTemp.length(); ++i) {
						charItem = newTemp.charAt(i);
						charWidthTemp = font.charWidth(charItem);

						if ((charWidth + charWidthTemp) < width) {
							newWord.append(charItem);
							charWidth += charWidthTemp;
						} else {
							lines.addElement(newWord.toString());

							newWord = new StringBuffer();
							newWord.append(charItem);
							charWidth = charWidthTemp;
						}
					}

					subString = newWord.toString();
					tempStringWidth = font.stringWidth(subString);
				}

				lineWidth = tempStringWidth;
			}
		}

		// Add last record
		if (subString.length() > 0) {
			if (newlineAware) {
				// Remove newline at the end of the string
				int newLines = -1;
				for (int i = subString.length() - 1; subString.charAt(i) == '\n'; --i) {
					++newLines;
					subString = subString.substring(0, subString.length() - 1);
				}

				// String is not empty
				if (subString.length() > 0) {
					lines.addElement(subString.trim());
					contentWidth = Math.max(contentWidth, lineWidth);
				}

				for (int i = 0; i < newLines; ++i) {
					lines.addElement("");
				}
			} else {
				lines.addElement(subString);
				contentWidth = Math.max(contentWidth, lineWidth);
			}
		}
	}

	/**
	 * Replaces every occurrence of <code>pattern</code> in
	 * <code>source</code>.
	 */
	private static String replaceAll(String source, final String pattern,
			final String replacement) {
		// Replaces left to right without overlap. The replacement text is not searched again.
		final StringBuffer dest = new StringBuffer();
		int index;
		while ((index = source.indexOf(pattern)) != -1) {
			dest.append(source.substring(0, index));
			dest.append(replacement);
			source = source.substring(index + pattern.length());
		}
		dest.append(source);

		return dest.toString();
	}

	/**
	 * Adds the full-width pieces of <code>word</code> as lines and returns
	 * the remaining piece.
	 */
	private String splitLongWord(final String word) {
		StringBuffer part = new StringBuffer(50);
		int charWidth = 0;
		for (int i = 0; i < word.length(); ++i) {
			final char charItem = word.charAt(i);
			final int charWidthTemp = font.charWidth(charItem);
			if (charWidth + charWidthTemp < width) {
				part.append(charItem);
				charWidth += charWidthTemp;
			} else {
				lines.addElement(part.toString());
				contentWidth = Math.max(contentWidth, charWidth);
				part = new StringBuffer();
				part.append(charItem);
				charWidth = charWidthTemp;
			}
		}
		return part.toString();
	}

	public final int getTextHeight() {
		final int textHeight = font.getHeight();

		// height of the text
		if (lines.size() > 0) {
			// The height is the number of lines times the font height, and never less than one
			// line.
			return (textHeight + 0) * lines.size();
		}

		return textHeight;
	}

	public final int getLineHeight() {
		return font.getHeight();
	}

	public final int getTextWidth(final String text) {
		return font.stringWidth(text);
	}

	public final void setFont(final Font font) {
		// Lines are discarded because they depend on the font, so wrap must be called again.
		lines = new Vector();
		this.font = font;
	}

	public final void setText(final String text) {
		lines = new Vector();
		this.text = text;
	}
}
