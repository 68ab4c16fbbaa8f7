/*
 * A bar of three buttons: a plain ArrowButton in the center (slot 1) and TitledButtons on the left
 * (slot 0) and right (slot 2). The frame images are loaded once into three static sets shared by
 * every instance. setButtonState chooses a button's slot images, animation and visibility from a
 * small state number. Key commands -5, -4 and -3 press the center, right or left button. That
 * press stays pending until onEnd or another begin command commits it, or until a new selection or
 * onShown cancels it. onLayout centers the middle button and gives the two outer buttons the
 * leftover width.
 */
package unnamed;

public final class ToggleBar extends Widget {
	private static final Padding defaultInsets;
	/**
	 * Center-button frames: twelve images, three per state for states 0 to 3.
	 */
	private static ImageHolder[] frameSetA;
	/**
	 * The max sizes are computed once in loadFrames and drive both onLayout and constrainSize.
	 */
	private static int maxWidthA;
	private static int maxHeightA;
	private static ImageHolder[] frameSetB;
	private static int maxWidthB;
	private static int maxHeightB;
	private static ImageHolder[] frameSetC;
	private static int maxWidthC;
	private static int maxHeightC;
	private ArrowButton[] buttons;
	/**
	 * The last state applied to each slot, indexed like buttons.
	 */
	private byte[] states;
	/**
	 * The slot pressed by a key command and not yet committed or cancelled; -1 means there is
	 * none.
	 */
	private int pendingIndex;
	
	static {
		defaultInsets = new Padding(0, 1, 2, 2);
	}
	
	public ToggleBar(Rect bounds) {
		super(bounds);
		pendingIndex = -1;
		loadFrames(Widget2.getDefaultStyle());
		setPadding(defaultInsets);
		buttons = new ArrowButton[3];
		states = new byte[3];
		// Starting at -1 means the first setButtonState for a slot, even with 0, is never skipped by
		// the equality check. Until then every button stays hidden.
		states[0] = -1;
		states[1] = -1;
		states[2] = -1;
		// The center button is a plain ArrowButton, so setButtonTitle on slot 1 fails with
		// ClassCastException.
		buttons[1] = new ArrowButton(null, 2);
		buttons[1].setPadding(new Padding(2, 0, 1, 0));
		buttons[1].setHidden(true);
		buttons[1].setDisplayMode(1);
		buttons[1].setMode(1);
		buttons[1].setEventFlags(8, 8);
		addChild(buttons[1]);
		buttons[0] = new ToggleBar.TitledButton(null, 2);
		buttons[0].setPadding(new Padding(2, 2, 1, 0));
		buttons[0].setHidden(true);
		buttons[0].setDisplayMode(1);
		buttons[0].setMode(0);
		buttons[0].setEventFlags(8, 8);
		addChild(buttons[0]);
		buttons[2] = new ToggleBar.TitledButton(null, 2);
		buttons[2].setPadding(new Padding(2, 0, 1, 2));
		buttons[2].setHidden(true);
		buttons[2].setDisplayMode(1);
		buttons[2].setMode(2);
		buttons[2].setEventFlags(8, 8);
		addChild(buttons[2]);
	}
	
	// Loads the three frame sets once and records the largest frame size of each set.
	private static final void loadFrames(WidgetFactory factory) {
		// frameSetA acts as the loaded marker. Only the first factory passed in is used, and later
		// instances reuse its images.
		if (frameSetA != null) {
			return;
		}
		ImageHolder[] frames;
		(frames = new ImageHolder[12])[0] = factory.getSoftKeyImage(-12);
		frames[1] = factory.getSoftKeyImage(-13);
		frames[2] = factory.getSoftKeyImage(-14);
		frames[3] = factory.getSoftKeyImage(-15);
		frames[4] = factory.getSoftKeyImage(-16);
		frames[5] = factory.getSoftKeyImage(-17);
		frames[6] = factory.getSoftKeyImage(-18);
		frames[7] = factory.getSoftKeyImage(-19);
		frames[8] = factory.getSoftKeyImage(-20);
		frames[9] = factory.getSoftKeyImage(-21);
		frames[10] = factory.getSoftKeyImage(-22);
		frames[11] = factory.getSoftKeyImage(-23);
		// The maxima start from the static default of 0 and only grow.
		for (int i = 0; i < frames.length; i++) {
			maxWidthA = Math.max(maxWidthA, frames[i].getWidth());
			maxHeightA = Math.max(maxHeightA, frames[i].getHeight());
		}
		frameSetA = frames;
		(frames = new ImageHolder[9])[0] = factory.getSoftKeyImage(-24);
		frames[1] = factory.getSoftKeyImage(-25);
		frames[2] = factory.getSoftKeyImage(-26);
		frames[3] = factory.getSoftKeyImage(-27);
		frames[4] = factory.getSoftKeyImage(-28);
		frames[5] = factory.getSoftKeyImage(-29);
		frames[6] = factory.getSoftKeyImage(-36);
		frames[7] = factory.getSoftKeyImage(-37);
		frames[8] = factory.getSoftKeyImage(-38);
		for (int i = 0; i < frames.length; i++) {
			maxWidthB = Math.max(maxWidthB, frames[i].getWidth());
			maxHeightB = Math.max(maxHeightB, frames[i].getHeight());
		}
		frameSetB = frames;
		(frames = new ImageHolder[9])[0] = factory.getSoftKeyImage(-30);
		frames[1] = factory.getSoftKeyImage(-31);
		frames[2] = factory.getSoftKeyImage(-32);
		frames[3] = factory.getSoftKeyImage(-33);
		frames[4] = factory.getSoftKeyImage(-34);
		frames[5] = factory.getSoftKeyImage(-35);
		frames[6] = factory.getSoftKeyImage(-39);
		frames[7] = factory.getSoftKeyImage(-40);
		frames[8] = factory.getSoftKeyImage(-41);
		for (int i = 0; i < frames.length; i++) {
			maxWidthC = Math.max(maxWidthC, frames[i].getWidth());
			maxHeightC = Math.max(maxHeightC, frames[i].getHeight());
		}
		frameSetC = frames;
	}
	
	/**
	 * Drives the center button. State s uses frameSetA[3s] for slots 0 and 1 (focus), [3s+1] for
	 * highlight 256, and [3s+2] for highlight with focus. For example, state 2 uses frames 6, 7, 6
	 * and 8. Any state outside 0 to 3 hides the button.
	 */
	private final void applyFirstState(int state) {
		ArrowButton button = buttons[1];
		int highlightFlag = 256;
		int focusFlag = 1;
		int first = 0;
		switch (state) {
			case 0: {
				button.setSlotImage(ToggleBar.frameSetA[first], first);
				button.setSlotImage(ToggleBar.frameSetA[1], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetA[first], focusFlag);
				button.setSlotImage(ToggleBar.frameSetA[2], highlightFlag | focusFlag);
				button.setHidden(false);
				return;
			}
			case 1: {
				button.setSlotImage(ToggleBar.frameSetA[3], first);
				button.setSlotImage(ToggleBar.frameSetA[4], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetA[3], focusFlag);
				button.setSlotImage(ToggleBar.frameSetA[5], highlightFlag | focusFlag);
				button.setHidden(false);
				return;
			}
			case 2: {
				button.setSlotImage(ToggleBar.frameSetA[6], first);
				button.setSlotImage(ToggleBar.frameSetA[7], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetA[6], focusFlag);
				button.setSlotImage(ToggleBar.frameSetA[8], highlightFlag | focusFlag);
				button.setHidden(false);
				return;
			}
			case 3: {
				button.setSlotImage(ToggleBar.frameSetA[9], first);
				button.setSlotImage(ToggleBar.frameSetA[10], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetA[9], focusFlag);
				button.setSlotImage(ToggleBar.frameSetA[11], highlightFlag | focusFlag);
				button.setHidden(false);
				return;
			}
			default: {
				button.setHidden(true);
				return;
			}
		}
	}
	
	/**
	 * Drives the left button from frameSetB. States 0 and 4 use frames 0 to 2 with
	 * setVisible(false). States 1 and 2 use frames 3 to 5. State 1 also calls setVisible(true)
	 * with delay 0 and duration 50, while state 2 leaves the setVisible value of the previous
	 * state in place. State 3 uses frames 6 to 8 with a delay of 1000. Any other state hides the
	 * button.
	 */
	private final void applySecondState(int state) {
		ArrowButton button = buttons[0];
		int highlightFlag = 256;
		int focusFlag = 1;
		int first = 0;
		switch (state) {
			case 0:
			case 4: {
				button.setSlotImage(ToggleBar.frameSetB[first], first);
				button.setSlotImage(ToggleBar.frameSetB[1], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetB[first], focusFlag);
				button.setSlotImage(ToggleBar.frameSetB[2], highlightFlag | focusFlag);
				button.setVisible(false);
				button.setHidden(false);
				return;
			}
			case 1: {
				button.setSlotImage(ToggleBar.frameSetB[3], first);
				button.setSlotImage(ToggleBar.frameSetB[4], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetB[3], focusFlag);
				button.setSlotImage(ToggleBar.frameSetB[5], highlightFlag | focusFlag);
				button.setVisible(true);
				button.setDelay(0L);
				button.setDuration(50L);
				button.setHidden(false);
				return;
			}
			case 2: {
				button.setSlotImage(ToggleBar.frameSetB[3], first);
				button.setSlotImage(ToggleBar.frameSetB[4], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetB[3], focusFlag);
				button.setSlotImage(ToggleBar.frameSetB[5], highlightFlag | focusFlag);
				button.setHidden(false);
				return;
			}
			case 3: {
				button.setSlotImage(ToggleBar.frameSetB[6], first);
				button.setSlotImage(ToggleBar.frameSetB[7], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetB[6], focusFlag);
				button.setSlotImage(ToggleBar.frameSetB[8], highlightFlag | focusFlag);
				button.setVisible(true);
				button.setDelay(1000L);
				button.setDuration(50L);
				button.setHidden(false);
				return;
			}
			default: {
				button.setHidden(true);
				return;
			}
		}
	}
	
	/**
	 * Same state mapping as applySecondState, applied to the right button with frameSetC.
	 */
	private final void applyThirdState(int state) {
		ArrowButton button = buttons[2];
		int highlightFlag = 256;
		int focusFlag = 1;
		int first = 0;
		switch (state) {
			case 0:
			case 4: {
				button.setSlotImage(ToggleBar.frameSetC[first], first);
				button.setSlotImage(ToggleBar.frameSetC[1], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetC[first], focusFlag);
				button.setSlotImage(ToggleBar.frameSetC[2], highlightFlag | focusFlag);
				button.setVisible(false);
				button.setHidden(false);
				return;
			}
			case 1: {
				button.setSlotImage(ToggleBar.frameSetC[3], first);
				button.setSlotImage(ToggleBar.frameSetC[4], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetC[3], focusFlag);
				button.setSlotImage(ToggleBar.frameSetC[5], highlightFlag | focusFlag);
				button.setVisible(true);
				button.setDelay(0L);
				button.setDuration(50L);
				button.setHidden(false);
				return;
			}
			case 2: {
				button.setSlotImage(ToggleBar.frameSetC[3], first);
				button.setSlotImage(ToggleBar.frameSetC[4], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetC[3], focusFlag);
				button.setSlotImage(ToggleBar.frameSetC[5], highlightFlag | focusFlag);
				button.setHidden(false);
				return;
			}
			case 3: {
				button.setSlotImage(ToggleBar.frameSetC[6], first);
				button.setSlotImage(ToggleBar.frameSetC[7], highlightFlag);
				button.setSlotImage(ToggleBar.frameSetC[6], focusFlag);
				button.setSlotImage(ToggleBar.frameSetC[8], highlightFlag | focusFlag);
				button.setVisible(true);
				button.setDelay(1000L);
				button.setDuration(50L);
				button.setHidden(false);
				return;
			}
			default: {
				button.setHidden(true);
				return;
			}
		}
	}
	
	public final int getButtonState(int slot) {
		// Returns -1 for a slot that has never been set.
		return (int) states[slot];
	}
	
	public final void setButtonState(int slot, int state) {
		// A slot outside 0 to 2 throws ArrayIndexOutOfBoundsException here. A repeated state
		// returns without touching the button or the layout.
		if (states[slot] == state) {
			return;
		}
		switch (slot) {
			// Slot 0 (left) uses applySecondState, and slot 1 (center) uses applyFirstState.
			case 0: {
				applySecondState(state);
				break;
			}
			case 1: {
				applyFirstState(state);
				break;
			}
			case 2: {
				applyThirdState(state);
				break;
			}
			default: {
				break;
			}
		}
		// The state is stored as a byte, and then layout and repaint are requested because the
		// button's images or visibility may have changed.
		states[slot] = (byte) state;
		requestLayout();
		invalidate();
	}
	
	public final void setButtonAction(int slot, String action) {
		buttons[slot].setAction(action);
	}
	
	public final void setButtonTitle(int slot, String title) {
		((TitledButton) buttons[slot]).title = title;
	}
	
	public final void setButtonContent(int slot, CommandHandler target) {
		buttons[slot].setActionTarget(target);
	}
	
	// Centers the middle button and gives the outer buttons the remaining space on each side.
	public final void onLayout() {
		int innerWidth = this.getInnerWidth();
		int innerHeight = this.getInnerHeight();
		Padding centerPadding = buttons[1].getPadding();
		Padding leftPadding = buttons[0].getPadding();
		Padding rightPadding = buttons[2].getPadding();
		Rect centerBounds = new Rect();
		Rect sideBounds = new Rect();
		centerBounds.width = ToggleBar.maxWidthA + centerPadding.padLeft + centerPadding.padRight;
		centerBounds.height = innerHeight + centerPadding.padTop + centerPadding.padBottom;
		// Heights are padded beyond innerHeight, so y works out to marginTop - (padTop +
		// padBottom) / 2. For example, innerWidth 100, center width 24 and marginLeft 3 give x =
		// 38 + 3 = 41.
		centerBounds.x = (innerWidth - centerBounds.width) / 2 + marginLeft;
		centerBounds.y = (innerHeight - centerBounds.height) / 2 + marginTop;
		buttons[1].setBounds(centerBounds);
		// The left button fills from the left margin up to the center button's x, clamped at 0.
		sideBounds.width = Math.max(0, centerBounds.x - marginLeft);
		sideBounds.height = innerHeight + leftPadding.padTop + leftPadding.padBottom;
		sideBounds.x = marginLeft;
		sideBounds.y = (innerHeight - sideBounds.height) / 2 + marginTop;
		buttons[0].setBounds(sideBounds);
		// The right button takes whatever width is left after the center button's right edge, is
		// clamped at 0, and is aligned to the right inner edge.
		sideBounds.width = Math.max(0, innerWidth + marginLeft - centerBounds.getRight());
		sideBounds.height = innerHeight + rightPadding.padTop + rightPadding.padBottom;
		sideBounds.x = marginLeft + innerWidth - sideBounds.width;
		sideBounds.y = (innerHeight - sideBounds.height) / 2 + marginTop;
		buttons[2].setBounds(sideBounds);
	}
	
	public final Size constrainSize(Size constraints) {
		Size result = new Size();
		Padding centerPadding = buttons[1].getPadding();
		Padding leftPadding = buttons[0].getPadding();
		Padding rightPadding = buttons[2].getPadding();
		// A zero width means unconstrained: the result is the sum of the three largest frame
		// widths plus each button's horizontal padding. Margins are added only when that sum is
		// positive.
		if (constraints.width == 0) {
			result.width = ToggleBar.maxWidthA + ToggleBar.maxWidthB + ToggleBar.maxWidthC;
			result.width += centerPadding.padLeft + centerPadding.padRight;
			result.width += leftPadding.padLeft + leftPadding.padRight;
			result.width += rightPadding.padLeft + rightPadding.padRight;
			if (result.width > 0) {
				result.width += marginLeft;
				result.width += marginRight;
			}
		}
		else {
			result.width = constraints.width;
		}
		if (constraints.height == 0) {
			// An unconstrained height is the tallest of the three padded frame heights. Any
			// nonzero constraint is passed through unchanged.
			result.height = Math.max(ToggleBar.maxHeightA + centerPadding.padTop + centerPadding.padBottom, Math.max(ToggleBar.maxHeightB + leftPadding.padTop + leftPadding.padBottom, ToggleBar.maxHeightC + rightPadding.padTop + rightPadding.padBottom));
			if (result.height > 0) {
				result.height += marginTop;
				result.height += marginBottom;
			}
		}
		else {
			result.height = constraints.height;
		}
		return result;
	}
	
	public final void onBegin(UiCommand command) {
		switch (command.count) {
			// When a key command is flagged, it breaks out of the switch without committing or
			// reaching super, so it is consumed.
			case -5: {
				if (!command.flagged) {
					this.selectButton(1);
					return;
				}
				break;
			}
			case -4: {
				if (!command.flagged) {
					this.selectButton(2);
					return;
				}
				break;
			}
			case -3: {
				if (!command.flagged) {
					this.selectButton(0);
					return;
				}
				break;
			}
			default: {
				// Any other command first commits a pending key press, then goes to the
				// superclass.
				this.commitSelection();
				super.onBegin(command);
				break;
			}
		}
	}
	
	private final void selectButton(int slot) {
		// Cancelling first means at most one key press is pending. Hidden buttons are ignored.
		this.cancelSelection();
		ArrowButton button;
		if ((button = buttons[slot]).hidden) {
			return;
		}
		pendingIndex = slot;
		// Builds a type-2 command at the button's origin converted with convertPoint, then calls
		// onClose right after onPause when UiCommand.isEnabled() is false.
		UiCommand pressCommand = new UiCommand(2, convertPoint(button.getBounds().getOrigin(), (Widget2) null), 0, 0, 0, 0);
		button.onPause(pressCommand);
		if (!UiCommand.isEnabled()) {
			button.onClose(pressCommand);
		}
	}
	
	public final void onEnd(UiCommand command) {
		// Commits any pending press. The three key commands are then swallowed, and every other
		// command is passed to the superclass.
		this.commitSelection();
		switch (command.count) {
			case -5:
			case -4:
			case -3: {
				return;
			}
			default: {
				super.onEnd(command);
				return;
			}
		}
	}
	
	private final void commitSelection() {
		int index;
		if ((index = pendingIndex) == -1) {
			return;
		}
		ArrowButton button;
		// If the pending button has become hidden, pendingIndex is left set and nothing is sent.
		if ((button = buttons[index]).hidden) {
			return;
		}
		pendingIndex = -1;
		// Only a button in state 1 gets the type-4 release command. onDispose goes before onShow
		// when UiCommand.isEnabled() is false, and the button is fixed again if the bar is fixed.
		if (button.getState() == 1) {
			UiCommand releaseCommand = new UiCommand(4, convertPoint(button.getBounds().getOrigin(), (Widget2) null), 0, 0, 0, 0);
			if (!UiCommand.isEnabled()) {
				button.onDispose(releaseCommand);
			}
			button.onShow(releaseCommand);
			if (isFixed()) {
				button.setFixed(true);
			}
		}
	}
	
	private final void cancelSelection() {
		int index;
		if ((index = pendingIndex) == -1) {
			return;
		}
		Widget button;
		if ((button = buttons[index]).hidden) {
			return;
		}
		pendingIndex = -1;
		// A button in state 1 receives a type-5 command through onHide instead of a release.
		if (button.getState() == 1) {
			button.onHide(new UiCommand(5));
			if (isFixed()) {
				button.setFixed(true);
			}
		}
	}
	
	public final void onContentChanged(OverlayPainter target) {
		int index;
		// All three buttons get the same target.
		for (index = 0; index < 3; index++) {
			buttons[index].setContent(target);
		}
	}
	
	public final void setChildAt(int flags, int changed) {
		super.setChildAt(flags, changed);
		// Changed bit 2 makes every button enabled exactly when flag 512 is clear. For example,
		// flags 512 with changed 2 disables all three buttons.
		if ((changed & 2) != 0) {
			boolean enabled = (flags & 512) == 0;
			for (int index = 0; index < 3; index++) {
				buttons[index].setEnabled(enabled);
			}
		}
		// Changed bit 1 copies flag 256 as the fixed state to every button. Clearing it commits
		// any pending key press.
		if ((changed & 1) != 0) {
			boolean fixed = (flags & 256) != 0;
			for (int index = 0; index < 3; index++) {
				buttons[index].setFixed(fixed);
			}
			if (!fixed) {
				this.commitSelection();
			}
		}
	}
	
	public final void onShown() {
		// A pending key press is cancelled rather than committed when the bar is shown.
		this.cancelSelection();
		super.onShown();
	}
	
	public final void onChildChanged(Widget2 child, int change) {
		// After child changes 4 or 5, the child is fixed again while the bar is fixed.
		if ((change == 5) || (change == 4)) {
			if (isFixed()) {
				((Widget) child).setFixed(true);
			}
		}
		super.onChildChanged(child, change);
	}
	
	private final class TitledButton extends ArrowButton {
		public String title;
		
		TitledButton(Rect content, int kind) {
			super(content, kind);
		}
		
		/**
		 * The title is dispatched as the action when the press is reported as not inside, and on
		 * release when the released flag is set.
		 */
		public final void onPress(UiCommand command, Point point, boolean inside) {
			super.onPress(command, point, inside);
			if (!inside) {
				Widget.dispatchAction(title, getActionTarget(), this);
			}
		}
		
		public final void onRelease(UiCommand command, Point point, boolean inside, boolean released) {
			super.onRelease(command, point, inside, released);
			if (released) {
				Widget.dispatchAction(title, getActionTarget(), this);
			}
		}
	}
	
}
