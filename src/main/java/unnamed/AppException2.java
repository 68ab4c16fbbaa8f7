/*
 * Unchecked exception that is built either from an integer code with a message or from a code
 * alone.
 */
package unnamed;

public final class AppException2 extends RuntimeException
{
  // ------------------------------------------------------------------------
  // Construction
  // ------------------------------------------------------------------------

  public AppException2(int code, String errorMessage) {
    super(errorMessage);
  }

  /**
   * Calls the no-argument superclass constructor implicitly, so an exception built this way has a
   * null message.
   */
  public AppException2(int code) {
  }
}
