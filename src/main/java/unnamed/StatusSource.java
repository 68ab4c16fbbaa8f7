/*
 * Reports availability, readiness and a status text from an implementer.
 */
package unnamed;

public interface StatusSource {
   boolean isAvailable();

   boolean isReady();

   String getStatusText();
}
