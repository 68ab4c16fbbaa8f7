/*
 * Arrow button that tells its ExclusiveSelector to make it active when setChildAt reports change
 * bit 4 while its state is 1; getStateOrDefault reports state 0 as 1.
 */
package unnamed;

public final class StatefulButton extends ArrowButton {
	public ExclusiveSelector listener;

	public StatefulButton(Rect prmRect) {
		super(prmRect, 2);
	}

	public final int getStateOrDefault() {
		int theState;
		int result = (theState = getState()) != 0 ? theState : 1;
		return result;
	}

	public final void setChildAt(int prmFlags, int prmChanged) {
		super.setChildAt(prmFlags, prmChanged);
		if (this.listener == null)
			return;
		if ((4 & prmChanged) == 0)
			return;
		if (getState() != 1)
			return;

		this.listener.setActive(this);
	}
}
