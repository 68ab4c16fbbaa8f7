/*
 * Carries a MediaNode payload alongside the error code of an ErrorCodeException.
 */
package unnamed;

public final class ResponseException
  extends ErrorCodeException
{
  public MediaNode payload;

  public ResponseException(final int code,
                           final MediaNode payload)
  {
    super(code);

    this.payload = payload;
  }
}
