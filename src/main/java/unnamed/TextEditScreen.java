/*
 * Edits text on a native LCDUI form. The single shared item, when shown, points an EditorForm at
 * its parent Label2 and switches the display to that form. OK writes the typed text back to the
 * label and fires action 5. Both OK and Back stop editing and return the display to the midlet's
 * canvas view.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextEditScreen extends BaseItem {
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	private static final Command backCommand = new Command("Back", Command.BACK, 2);
	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static BaseItem instance;
	private EditorForm editor;

	public static BaseItem getInstance() {
		if (instance == null) {
			instance = new TextEditScreen();
		}

		return instance;
	}

	public final boolean isSelectable() {
		return true;
	}

	/**
	 * The form is built once and reused; each show reloads the title, text and constraints from
	 * the parent.
	 */
	public final void onShow() {
		if (this.editor == null) {
			this.editor = new EditorForm();
		}

		this.editor.setSource(this.parent);
	}

	public final boolean isEditable() {
		return true;
	}

	public static Command getOkCommand() {
		return okCommand;
	}

	public static Command getBackCommand() {
		return backCommand;
	}

	private static final class EditorForm extends Form implements CommandListener {
		/**
		 * Accepts up to 1024 characters of any input.
		 */
		private TextField inputField = new TextField("", "", 1024, TextField.ANY);
		private Label2 source;

		public final void setSource(Label2 source) {
			int constraints = TextField.ANY;
			this.source = source;
			// masks the input for secure fields
			if (this.source.isSecure()) {
				constraints |= TextField.PASSWORD;
			}

			this.setTitle(this.source.getHint());
			this.inputField.setString(source.getText());
			this.inputField.setConstraints(constraints);
			this.source = source;
			BaseMidlet.getInstance().setScreen(this);
		}

		public final void commandAction(Command command, Displayable displayable) {
			// The commands are shared static instances, so comparing by identity tells OK from
			// Back. A null string is written as empty, and the label is cleared before inserting
			// so the text replaces its content rather than appending to it.
			if (command == TextEditScreen.getOkCommand()) {
				String text;
				if ((text = this.inputField.getString()) == null) {
					text = "";
				}

				this.source.clearText();
				this.source.insertText(text);
				this.source.handleAction(5, null);
			}

			this.source.stopEditing();
			// Drops the label reference, so the form holds none while it is hidden.
			this.source = null;
			BaseMidlet.getInstance().setScreen((Displayable) BaseMidlet.getInstance().canvasView);
		}

		public EditorForm() {
			super(null);
			this.append(this.inputField);
			this.addCommand(TextEditScreen.getOkCommand());
			this.addCommand(TextEditScreen.getBackCommand());
			this.setCommandListener(this);
		}
	}
}
