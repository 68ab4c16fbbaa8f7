package unnamed;

/**
 * Orders Integer arguments ascending by their unboxed values; any non-Integer argument throws
 * ClassCastException.
 */
public final class Ordering2 implements Comparator {

	public final int compare(Object first, Object second) {
		int firstValue = (Integer) first;
		int secondValue = (Integer) second;

		if (firstValue > secondValue) {
			return 1;
		}

		if (firstValue < secondValue) {
			return -1;
		}

		return 0;
	}
}
