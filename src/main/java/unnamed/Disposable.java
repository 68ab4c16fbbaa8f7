/*
 * Declares a single close method; PointerController implements it to drop its references.
 */
package unnamed;

public interface Disposable
{
  void close();
}
