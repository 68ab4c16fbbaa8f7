/*
 * Small map from int keys to objects, held in two parallel arrays and searched linearly in
 * insertion order. The arrays start at capacity 4 on the first put and double when full. The
 * getters read through lookup and return a default or null when a key is absent.
 */
package unnamed;

public final class IntObjectMap {
    private static final Object DELETED = new Object();
   
    private Object[] values;
    private int[] keys;
    private int size = 0;

    public final void put(int key, Object value) {
        allocate();
        int pos = indexOfKey(key);
        // An existing key is overwritten in place, so size does not grow.
        if (pos > -1) {
            values[pos] = value;
            return;
        }
        
        if (size >= keys.length) {
            int[] newKeys = new int[keys.length * 2];
            Object[] newValues = new Object[values.length * 2];
            System.arraycopy(keys, 0, newKeys, 0, keys.length);
            System.arraycopy(values, 0, newValues, 0, values.length);
            keys = newKeys;
            values = newValues;
        }
        keys[size] = key;
        values[size] = value;
        size++;
    }

    private void allocate() {
        if (keys == null) {
            keys = new int[4];
            values = new Object[4];
        }
    }

    private int indexOfKey(int key) {
        if (keys != null) {
            for (int i = 0; i < size; i++) {
                int k = keys[i];
                if (k == key) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final int getInt(int key, int def) {
        // Throws ClassCastException if the stored value is not an Integer.
        Integer value = (Integer) lookup(key);
        if (value == null) {
            return def;
        }
        int ret = value.intValue();
        return ret;
    }

    private Object lookup(int key) {
        if (keys != null) {
            int idx = indexOfKey(key);
            if (idx > -1) {
                Object value = values[idx];
                // A slot holding the DELETED marker counts as absent.
                if (value != DELETED) {
                    Object ret = values[idx];
                    return ret;
                }
            }
        }
        return null;
    }

    public final String getString(int key) {
        String ret = (String) lookup(key);
        return ret;
    }

    public final Integer getInteger(int key) {
        Integer ret = null;
        try {
            String s = getString(key);
            if (s != null) {
                // Parses a stored String: "42" gives 42, while "4x" or a missing key gives null.
                ret = Integer.valueOf(s);
            }
        } catch (NumberFormatException nfe) {
            ret = null;
        }

        return (ret);
    }
}
