package unnamed;

/**
 * A filter that matches blank strings.
 */
public final class BlankStringChecker extends TwoLineItem {

	/**
	 * Obtains this checker's filtering result.
	 * 
	 * @param text
	 *            the input text
	 * @return <code>true</code> if the input string is blank; otherwise,
	 *         <code>false</code>
	 */
	public final boolean matchesFilter(String text) {
		// text must not be null. A string of only whitespace, such as "  ", counts as blank.
		if (text.trim().length() == 0) {
			return true;
		}

		return false;
	}

}
