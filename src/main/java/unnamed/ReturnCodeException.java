/*
 * An AbortException carrying a numeric code, which also goes into its message; getParams always
 * returns null.
 */
package unnamed;

public final class ReturnCodeException extends AbortException {
   public int code;

   public ReturnCodeException(int code) {
      super((new StringBuffer()).append("return Code :").append(code).toString());
      this.code = code;
   }

   public final int getCode() {
      return this.code;
   }

   public final String[] getParams() {
      return null;
   }
}
