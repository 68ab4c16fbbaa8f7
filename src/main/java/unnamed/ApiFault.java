/*
 * Unchecked exception base whose subclasses supply a numeric code and detail strings.
 */
package unnamed;

public abstract class ApiFault extends RuntimeException
{
  public ApiFault()
  {
  }

  public ApiFault(String message)
  {
    super(message);
  }

  public abstract int getCode();

  public abstract String[] getDetails();
}
