/*
 * Error-code exception; only the code and the message reach the superclass, and the cause-based
 * constructor takes its message from the cause.
 */
package unnamed;

public final class ConfigException extends ErrorCodeException
{
  public ConfigException(int code, String source, Exception cause, String detail)
  {
    this(code, source, cause.getMessage(), detail);
  }

  public ConfigException(int code, String source, String message, String detail)
  {
    super(code, message);
  }
}
