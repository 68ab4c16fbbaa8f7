/*
 * A full-screen widget that hosts a single PlaybackPanel child stretched to its bounds. When
 * repainted, it resizes itself to the current screen bounds and scrolls a focused Label2 back into
 * view. Key commands -10001 and -10002 change the media player volume, and every other command
 * goes to the superclass.
 */
package unnamed;

public final class ScrollableMenuPane extends ScreenWidget {
	private PlaybackPanel content;
	
	{
		setLayoutOnResize(true);
	}
	
	public ScrollableMenuPane() {
		super(ScreenLayout.getInstance().getBoundsCopy(), 0, 1000);
	}
	
	public final void setContent(PlaybackPanel panel) {
		// Setting the same panel again does nothing. Otherwise the old panel is detached, and the
		// new one is sized to this widget's current bounds before it is added.
		if (content != panel) {
			if (content != null) {
				removeChild(content);
			}
			content = panel;
			if (content != null) {
				content.setConstraints(6);
				content.setBounds(0, 0, boundsWidth, boundsHeight);
				addChild(content);
			}
			invalidate();
		}
	}
	
	private FilterContainer getFocusedComponent() {
		if (content != null) {
			return content.content2;
		}
		return null;
	}
	
	public final void repaint(Rect bounds) {
		Rect screenBounds = ScreenLayout.getInstance().getBoundsCopy();
		// The focused child is captured before the bounds change so it can be scrolled back into
		// view afterwards.
		FilterContainer container = this.getFocusedComponent();
		Widget2 focused = null;
		if (container != null) {
			focused = container.getFocusedChild();
		}
		// content is used without a null check, so setContent must have been given a non-null
		// panel before repaint runs.
		content.refreshRenderer();
		content.resetScrollState();
		this.setBounds(screenBounds);
		// Keep a focused text input visible after the resize.
		if ((focused != null) && (focused instanceof Label2)) {
			Rect focusedBounds = focused.getBounds();
			Rect rootBounds = content.getRootBounds();
			// The target y is the focused top minus half the root height plus the focused height.
			// For example, with focused y 400, height 20 and root height 300, the target is 400 -
			// 150 + 20 = 270.
			container.scrollTo(new Point(0, focusedBounds.y - rootBounds.height / 2 + focusedBounds.height), false);
		}
		if (container != null) {
			container.markPendingShow();
		}
		this.invalidate();
	}
	
	public final void onBegin(UiCommand command) {
		switch (command.count) {
			// -10001 raises the volume by 10 and -10002 lowers it by 10, using the object cached
			// under key 6 as a MediaPlayerController.
			case -10002:
			case -10001: {
				MediaPlayerController player = (MediaPlayerController) ObjectCache.get(6);
				int step = 10;
				if (command.count == -10002) {
					step = -10;
				}
				player.adjustVolume(step);
				break;
			}
			default: {
				super.onBegin(command);
				break;
			}
		}
	}
}
