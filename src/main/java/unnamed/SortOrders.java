/*
 * Supplies two fixed int sequences; each call returns a new array that callers can alter freely.
 */
package unnamed;

public final class SortOrders
{

  private SortOrders()
  {
  }

  public static int[] defaultOrder()
  {
    return new int[] { 1, 5, 2, 3, 4 };
  }

  public static int[] alternateOrder()
  {
    return new int[] { 3, 4, 5, 6, 11, 8, 0, 1, 2, 10 };
  }
}
