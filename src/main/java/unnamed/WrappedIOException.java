/*
 * IOException whose message is the wrapped exception's toString, or null.
 */
package unnamed;

import java.io.IOException;

public final class WrappedIOException extends IOException {
   public WrappedIOException(Exception e) {
      super(e == null ? null : e.toString());
   }
}
