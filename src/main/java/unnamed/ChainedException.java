/*
 * Checked exception whose message joins an optional message, the position's offset and the cause,
 * and whose stack trace also prints the cause's trace.
 */
package unnamed;

public final class ChainedException extends Exception {
   public Throwable cause;

   public ChainedException(String message) {
      super(message);
   }

   public ChainedException(String message, BinaryXmlParser position, Throwable cause) {
      // Each absent part is dropped; e.g. message "x", offset 5 and no cause give "x (position:5)
      // ".
      super((new StringBuffer()).append(message == null?"":(new StringBuffer()).append(message).append(" ").toString()).append(position == null?"":(new StringBuffer()).append("(position:").append(position.getPosition()).append(") ").toString()).append(cause == null?"":(new StringBuffer()).append("caused by: ").append(cause).toString()).toString());
      this.cause = cause;
   }

   public final void printStackTrace() {
      if(this.cause == null) {
         super.printStackTrace();
      } else {
         // Holding the System.err lock keeps both traces together against other printing done
         // under that lock.
         synchronized(System.err) {
            System.err.println((new StringBuffer()).append(super.getMessage()).append("; nested exception is:").toString());
            this.cause.printStackTrace();
         }
      }
   }
}
