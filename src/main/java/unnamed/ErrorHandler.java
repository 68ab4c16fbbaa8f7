package unnamed;

/**
 * Shows a coded error to the user: the localized error string of its code, filled in with the
 * error's details, in the message popup of the canvas the handler was made for. A code with no
 * error string is shown as "Error <code>".
 */
public final class ErrorHandler {
	public ErrorHandler(BrowserCanvas canvas) {
	}

	public ErrorHandler(ViewManager viewManager) {
	}

	/** BrowserCanvas's errors go to its ScreenManager popup. */
	public final void report(ApiFault fault) {
		ScreenManager.getInstance().showMessage(message(fault.getCode(), fault.getDetails()), 0);
	}

	/** ViewManager's errors go to its DisplayManager popup. */
	public final void handle(AbortException e) {
		DisplayManager.getInstance().showMessage(message(e.getCode(), e.getParams()), 0);
	}

	private static String message(int code, String[] details) {
		String text;
		try {
			text = Localizer.getErrorString(code);
		} catch (AppException2 notFound) {
			return "Error <" + code + ">";
		}

		if (details != null) {
			text = Localizer.formatMessage(text, details);
		}

		return text;
	}
}
