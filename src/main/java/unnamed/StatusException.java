/*
 * An exception carrying an integer status code in both its message and a field; the second
 * constructor also appends a text.
 */
package unnamed;

public class StatusException extends ApiFault {
   public final int code;
   public String[] details;

   public StatusException(int code) {
      super("exception:" + code);
      this.code = code;
   }

   public StatusException(int reason, String message) {
      super("exception: " + reason + ": " + message);
      this.code = reason;
   }

   public final int getCode() {
      return this.code;
   }

   public final String[] getDetails() {
      return this.details;
   }
}
