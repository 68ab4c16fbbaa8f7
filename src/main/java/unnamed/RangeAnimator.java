/*
 * Animates one int between two values for a Tween and reports each change to the owner as a
 * one-element array; the same currentValue array is reused for every report.
 */
package unnamed;

public final class RangeAnimator extends Tween {
	private int[] fromValue;
	private int[] toValue;
	private int[] currentValue;

	public RangeAnimator(Widget2 owner, int durationInMs, int startValue, int endValue) {
		super(owner, durationInMs);
		fromValue = new int[1];
		toValue = new int[1];
		currentValue = new int[1];
		fromValue[0] = startValue;
		toValue[0] = endValue;
		currentValue[0] = startValue;
	}

	public final Object getStartValue() {
		return toValue;
	}

	public final Object getEndValue() {
		return currentValue;
	}

	public final boolean onBegin() {
		try {
			owner.onEvent(this);
		} catch(Exception exception) {}
		try {
			owner.onEventData(this, fromValue);
		} catch(Exception exception) {}
		return false;
	}

	public final void onFinish() {
		try {
			owner.onEventData(this, toValue);
		} catch(Exception exception) {}
		try {
			owner.onEventFlag(this, true);
		} catch(Exception exception) {}
	}

	/**
	 * The eased point is clamped between the two ends; for example, 0 to 100 with eased progress
	 * 0.25 gives 25. The owner is called only when the int changes, and owner exceptions here and
	 * in onBegin and onFinish are swallowed.
	 */
	public final boolean step(double progress) {
		double startValue = fromValue[0];
		double endValue = toValue[0];
		double lowerBound = Math.min(endValue, startValue);
		double upperBound = Math.max(endValue, startValue);
		int newValue;
		if((newValue = (int)Math.max(
			lowerBound,
			Math.min(startValue + (endValue - startValue) * applyEasing(progress), upperBound)
		)) != currentValue[0]) {
			currentValue[0] = newValue;
			try {
				owner.onEventData(this, currentValue);
			} catch(Exception exception) {}
		}
		return false;
	}
}
