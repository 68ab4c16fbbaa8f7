/*
 * Text field that shows each character as a mask character, leaving the last selectionLength
 * characters visible while a selection exists, and reports itself as secure.
 */
package unnamed;

public final class MaskedTextField extends Label2 {
    private char maskChar;
    private boolean masked;

    public MaskedTextField(Rect rect) {
        super(rect);
        maskChar = '*';
        masked = true;
    }

    /**
     * Empty text shows nothing while editing and the hint otherwise.
     */
    public final String getDisplayText() {
        String text = toDisplayString();

        if (text.length() > 0) {
            return masked ? maskText(text) : text;
        }

        return isEditing() ? "" : hintText;
    }

    /**
     * For "secret" with a two-character selection, endIndex is 4 and the result is "****et".
     */
    private String maskText(String text) {
        StringBuffer result = new StringBuffer();
        int len = text.length();
        int endIndex = len;

        if (hasSelection()) {
            endIndex -= selectionLength;
        }

        for (int i = 0; i < endIndex; i += 1) {
            result.append(maskChar);
        }

        for (int i = endIndex; i < len; i += 1) {
            result.append(text.charAt(i));
        }

        return result.toString();
    }

    public final boolean isSecure() {
        return true;
    }
}
