package unnamed;

/**
 * Input-mode and device-identifier lookups. The input mode comes from the
 * landscape/portrait inputmethod config keys, or else from the qwerty config flags;
 * the IMEI is read from a configured system property or known OEM property names.
 */
public final class DeviceIdProvider implements Holder {

    // Known IMEI System property names, checked in order after the configured property.
    public static final String[] imeiPropertyNames = {
        "phone.imei",
        "com.nokia.mid.imei",
        "com.nokia.imei",
        "com.nokia.IMEI",
        "com.sonyericsson.imei",
        "com.sonyericsson.IMEI",
        "com.siemens.imei",
        "com.siemens.mp.imei",
        "IMEI",
        "com.imei",
        "com.IMEI",
        "com.samsung.imei",
        "com.motorola.imei",
        "com.motorola.IMEI",
        "com.lge.imei"
    };

    public DeviceIdProvider() {
    }

    public final void dispose(boolean byLayoutFlip) {
    }

    public final int getInputMode() {
        boolean landscape = ScreenLayout.getInstance().isLandscape();
        // Picks the preferred inputmethod config key per layout orientation,
        // falling back to the portrait key if the landscape key is empty.
        AppConfig config = AppConfig.getInstance();
        int mode = 0;
        String method = null;
        if (landscape) {
            method = config.get("mobile.ui.inputmethod.landscape");
            if (!StringUtil.isNotEmpty(method)) {
                method = config.get("mobile.ui.inputmethod.portrait");
            }
        } else {
            method = config.get("mobile.ui.inputmethod.portrait");
        }
        // An unrecognised method name gives 0; it does not fall back to the qwerty flags.
        if (StringUtil.isNotEmpty(method)) {
            if ("multitap".equals(method)) {
                mode = 1;
            } else if ("qwerty".equals(method)) {
                mode = 2;
            } else {
                mode = 0;
            }
        } else {
            // Without a configured method, derive the mode from the qwerty flags; default 1.
            boolean qwerty = AppConfig.getInstance().getBoolean("qwerty.lcdui", false);
            // qwerty.lcdui with qwerty.canvas gives 2, qwerty.lcdui alone gives 0, neither gives
            // 1; qwerty.canvas alone has no effect.
            if (qwerty) {
                boolean canvas = AppConfig.getInstance().getBoolean("qwerty.canvas", false);
                if (canvas) {
                    mode = 2;
                } else {
                    mode = 0;
                }
            } else {
                mode = 1;
            }
        }
        return mode;
    }

    public final int getInputHints() {
        return 0;
    }

    /**
     * Reads the device IMEI from System.getProperty, trying the
     * customized "imei.system.property" config key first, then a list of known OEM property names.
     *
     * @return the IMEI as a digit string, or null if not found
     */
    public final String getImei() {
        // Checks the customized "imei.system.property" key first.
        String customProp = AppConfig.getInstance().get("imei.system.property");
        // A custom property whose value is missing or fails normalizeImei falls through to the
        // list below.
        if (customProp != null) {
            String value = System.getProperty(customProp);
            String imei = normalizeImei(value);
            if (imei != null) {
                return imei;
            }
        }

        // The first valid value in array order wins, so reordering the names changes the result on
        // devices that expose several.
        for (int i = 0; i < imeiPropertyNames.length; i++) {
            String propertyName = imeiPropertyNames[i];
            String value = System.getProperty(propertyName);
            String imei = normalizeImei(value);
            if (imei != null) {
                return imei;
            }
        }

        return null;
    }

    // Drops '-' separators; returns the digits if the value holds only digits and dashes,
    // has 14 to 17 digits and not all of them equal; otherwise null.
    private static String normalizeImei(String raw) {
        if (raw == null) {
            return null;
        }
        // Any other character, including a space, rejects the whole value. E.g.
        // "1234-5678-9012-34" gives "12345678901234".
        StringBuffer sb = new StringBuffer(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            } else if (c != '-') {
                return null;
            }
        }
        // Counted after dashes are dropped; the minimum of 14 also keeps charAt(0) in range.
        if (sb.length() < 14 || sb.length() > 17) {
            return null;
        }
        // A run of one repeated digit, such as fifteen zeros, is rejected.
        char first = sb.charAt(0);
        for (int i = 1; i < sb.length(); i++) {
            if (sb.charAt(i) != first) {
                return sb.toString();
            }
        }
        return null;
    }

    public final boolean isMultiTouch() {
        return false;
    }
}
