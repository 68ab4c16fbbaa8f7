/*
 * Orders two Integer values numerically, returning 1, -1 or 0. Comparing instead of subtracting
 * avoids int overflow.
 */
package unnamed;

public final class IdComparator implements ItemComparator {

    public final int compare(Object first, Object second) {
        int firstId = ((Integer) first).intValue();
        int secondId = ((Integer) second).intValue();

        if (firstId > secondId)
            return 1;
        if (firstId < secondId)
            return -1;

        return 0;
    }
}
