/*
 * Orders ContentNode objects by the field chosen with sortKey, ascending unless descending is set,
 * in which case the result is negated at the end. Keys 5 and 65554 compare numerically, key 6 by
 * name ignoring case, and key 50 by an integer value with a name fallback; any other key treats
 * all nodes as equal.
 */
package unnamed;

public final class SortComparator implements Comparator {

    private int sortKey;

    private boolean descending;

    public SortComparator(int sortKey, boolean descending) {
        this.sortKey = sortKey;
        this.descending = descending;
    }

    public final int compare(Object left, Object right) {
        ContentNode leftNode, rightNode;
        int result;

        leftNode = (ContentNode) left;
        rightNode = (ContentNode) right;
        switch (this.sortKey) {
            case 5:
                result = leftNode.id > rightNode.id ? 1 : -1;
                break;
            case 6:
                String leftName = leftNode.name;
                String rightName = rightNode.name;
                boolean leftValid = TextUtils.isNotEmpty(leftName);
                boolean rightValid = TextUtils.isNotEmpty(rightName);
                if (leftValid || rightValid) {
                    // entries without a name always sort last, regardless of direction
                    if (!leftValid) {
                        return 1;
                    } else if (rightValid) {
                        result = leftName.toLowerCase().compareTo(rightName.toLowerCase());
                        break;
                    } else {
                        return -1;
                    }
                } else {
                    // Two nodes without names compare equal, and this also skips the final
                    // negation.
                    return 0;
                }
            case 50:
                int leftValue = leftNode.getIntegerValue(this.sortKey);
                int rightValue = rightNode.getIntegerValue(this.sortKey);
                // Negative values sort after non-negative ones, but unlike empty names this result
                // is still negated, so in descending order they come first.
                if ((leftValue >= 0 || rightValue >= 0) && leftValue != rightValue) {
                    if (leftValue < 0) {
                        result = 1;
                        break;
                    } else if (rightValue < 0) {
                        result = -1;
                        break;
                    } else if (leftValue > rightValue) {
                        result = 1;
                        break;
                    } else {
                        result = -1;
                        break;
                    }
                } else {
                    // Equal values, or two negative ones such as -1 and -5, fall back to a
                    // case-insensitive name comparison with null names treated as empty.
                    result = (leftNode.name == null ? "" : leftNode.name).toLowerCase().compareTo((rightNode.name == null ? "" : rightNode.name).toLowerCase());
                    break;
                }
            case 65554:
                result = leftNode.getIntegerValue(this.sortKey).intValue() > rightNode.getIntegerValue(this.sortKey).intValue() ? 1 : -1;
                break;
            default:
                result = 0;
                break;
        }
        // The early returns above skip this step, so only results reached through break are
        // reversed.
        return this.descending ? -result : result;
    }
}
