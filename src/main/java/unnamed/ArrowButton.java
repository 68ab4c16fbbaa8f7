package unnamed;

public class ArrowButton extends Widget {
	public ArrowButton(Rect rect, int maxStates) {
		super(rect, maxStates, 0);
	}
}
