/*
 * Reports fixed device traits (no touch, no pointer, soft keys present, orientation 0), with
 * qwerty flags and the IMEI read from AppConfig.
 */
package unnamed;

public final class DeviceCapabilities implements Holder {
   public final void dispose(boolean mainThread) {}

   public final int getOrientation() {
      return 0;
   }

   public final boolean isTouchEnabled() {
      return false;
   }

   /**
    * False only when "qwerty.lcdui" is true and "qwerty.canvas" is false; both default to false,
    * so with neither set the result is true.
    */
   public final boolean isQwertyDevice() {
      boolean result = false;
      boolean lcduiQwerty = AppConfig.getInstance().getBoolean("qwerty.lcdui", false);
      boolean canvasQwerty = AppConfig.getInstance().getBoolean("qwerty.canvas", false);
      int lcduiOnly = 0;
      if(lcduiQwerty && !canvasQwerty) {
         lcduiOnly = 1;
      }

      if(lcduiOnly == 0) {
         result = true;
      }

      return result;
   }

   public final boolean hasPointer() {
      return false;
   }

   public final boolean isCanvasQwerty() {
      return AppConfig.getInstance().getBoolean("qwerty.canvas", false);
   }

   /**
    * Null when "imei.system.property" is unset; otherwise its value names the system property that
    * is read.
    */
   public final String getImei() {
      String imei = null;
      String property;
      if((property = AppConfig.getInstance().get("imei.system.property")) != null) {
         imei = System.getProperty(property);
      }

      return imei;
   }

   public final boolean isSoftKeyless() {
      return false;
   }
}
