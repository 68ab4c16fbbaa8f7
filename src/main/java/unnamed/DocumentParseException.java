/*
 * Checked exception whose message joins optional text, a parser position and a cause.
 */
package unnamed;

public final class DocumentParseException extends Exception {

	public DocumentParseException( final String message, final BinaryXmlParser location, final Throwable cause) {
		// Each null part is left out.
		super((message != null ? message + " " : "") + (location != null ? "(position:" + location.getPosition() + ") " : "") + (cause != null ? "caused by: " + cause : ""));
	}
}
