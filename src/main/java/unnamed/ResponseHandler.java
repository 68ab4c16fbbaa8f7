/*
 * Callbacks for an element opening with attributes, its text, and its closing.
 */
package unnamed;

public interface ResponseHandler {
    void openElement(int code, String message, AttributeList configs);

    void text(String message);

    void closeElement(int code, String message);
}
