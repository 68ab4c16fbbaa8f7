/*
 * Holds a string key and value with an optional index, defaulting to -1. It converts the value to
 * an int, falling back when the value is null or not numeric.
 */
package unnamed;

public final class ConfigEntry {

    public String key;

    public String value;
    public int index;

    public ConfigEntry(String key, String value) {
        this.key = key;
        this.value = value;
        this.index = -1;
    }

    public ConfigEntry(String key, String value, int index) {
        this.key = key;
        this.value = value;
        this.index = index;
    }

    /**
     * Returns null when the value is missing or not a valid integer, such as "12a".
     */
    public final Integer asInteger() {
        if (this.value != null) {
            try {
                return Integer.valueOf(this.value);
            } catch (NumberFormatException ignored) { }
        }
        return null;
    }

    /**
     * Returns defaultValue for a null or unparseable value; "42" yields 42.
     */
    public final int asIntOrDefault(int defaultValue) {
        if (this.value != null) {
            try {
                return Integer.parseInt(this.value);
            } catch (NumberFormatException ignored) { }
        }
        return defaultValue;
    }
}
