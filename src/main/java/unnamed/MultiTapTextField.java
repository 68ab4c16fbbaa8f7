package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single-line text field that takes input by multi-tap on the number keys, by raw key codes on a
 * keyboard canvas, or by handing off to the midlet's native editor.
 */
public final class MultiTapTextField {

	public int lineHeight = 0;
	private int width = 0;
	public Font font = null;
	private String initialText;
	public int textColor = 0;
	public ViewManager listener = null;
	public boolean masked = false;
	public int backgroundColor = 0;
	private String hintText = "";
	public String defaultText = "";
	private int inputMode = MODE_MULTITAP;

	private static final int MODE_MULTITAP = 0;
	private static final int MODE_NATIVE = 1;
	private static final int MODE_CANVAS = 2;

	private static final String DEFAULT_LOWER = "char.map.lower.";
	private static final String DEFAULT_UPPER = "char.map.upper.";

	/**
	 * Rows are indexed by shiftState: 0 lower case, 1 upper case for one character, 2 upper case
	 * until changed, 3 digits only. Columns are indexed by key 0 to 9, and column 10 is the
	 * character for the space key.
	 */
	private String[][] charMap = { 
			{ "0", ".,@1?!*#/_", "abc2\u00E4", "def3\u00EB", "ghi4", "jkl5", "mno6\u00F6",
					"pqrs7", "tuv8\u00FC", "wxyz9", " " },
			{ "0", ".,@1?!*#/_", "ABC2\u00C4", "DEF3\u00CB", "GHI4", "JKL5", "MNO6\u00D6",
					"PQRS7", "TUV8\u00DC", "WXYZ9", " " },
			{ "0", ".,@1?!*#/_", "ABC2\u00C4", "DEF3\u00CB", "GHI4", "JKL5", "MNO6\u00D6",
					"PQRS7", "TUV8\u00DC", "WXYZ9", " " },
			{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", " " } };

	/**
	 * Committed text is buffer[0..length). A pending multi-tap character sits at buffer[cursor]
	 * and is not counted in length until it is committed.
	 */
	private char[] buffer = null;
	private int cursor, length;
	private int shiftState = 0;
	private int charIndex;
	private int lastKey = 0;
	private boolean pending = false;
	/**
	 * 0 = no cursor, 1 = cursor shown, 2 = cursor hidden, 3 = multi-tap character pending.
	 */
	private int indicatorState = 0;
	private TimerTask commitTask = null;
	private TimerTask blinkTask = null;
	private Timer timer = null;
	private int padding = 0;
	private boolean cursorVisible = false;
	private int originX, originY;
	private int shiftCaseCode, spaceCode;
	public MozartMidlet midlet;
	public String midletArg;

	private boolean spaceCommits = true;

	public MultiTapTextField(final String defaultText) {
		this.lineHeight = 0;
		this.initialText = defaultText;
		final AppConfig conf = AppConfig.getInstance();
		boolean canvas = conf.getBoolean("qwerty.canvas", false);
		boolean lcdui = conf.getBoolean("qwerty.lcdui", false);

		// The canvas setting wins when both settings are on.
		if (canvas) {
			this.inputMode = MODE_CANVAS;
		} else if (!canvas && lcdui) {
			this.inputMode = MODE_NATIVE;
		} else {
			this.inputMode = MODE_MULTITAP;
		}

		// -1 disables the extra shift and space keys. Code -1 is handled before these are compared
		// in keyPressed, so the default never matches.
		this.shiftCaseCode = conf.getInt("qwerty.shiftcase.code", -1);
		this.spaceCode = conf.getInt("qwerty.space.code", -1);

		// Leaves room for the mode indicator image drawn at the right edge, so text is clipped
		// before it runs under it.
		padding = ImageLoader.getImageWidth(32) + 2;

		// Only rows 0 to 2 and columns 0 to 9 come from config. Row 0 reads the lower keys, and
		// rows 1 and 2 both read the upper keys. The space column and the digit row keep their
		// built-in values.
		for (int i = 0; i <= 2; i++) {
			for (int j = 0; j <= 9; j++) {
				final String key;
				if (i == 0) {
					key = DEFAULT_LOWER + j;
				} else {
					key = DEFAULT_UPPER + j;
				}
				final String char_map = conf.getString(key);

				charMap[i][j] = char_map;

			}
		}
	}

	/**
	 * Sets both the hint text and the default text.
	 * 
	 * @param text
	 *            New default text.
	 */
	public final void setDefaultText(final String text) {
		this.hintText = text;
		this.defaultText = text;
	}

	/**
	 * Set the width of the text field to <code>width</code>
	 * 
	 * @param width
	 *            The width of the text field.
	 */
	public final void setWidth(final int width) {
		this.width = width;
		if (font == null) {
			font = Font.getDefaultFont();
		}

		this.lineHeight = font.getHeight();
	}

	/**
	 * @return The text inside of the text field.
	 */
	public final String getText() {
		String returned = "";
		// Commits first so a character still waiting for its timeout is part of the result.
		commitPending();
		if (length != 0) {
			returned = new String(buffer, 0, length).trim();
		}
		return returned;
	}

	/**
	 * 
	 * @param _text
	 *            The text that the field will hold.
	 */
	public final void setText(final String _text) {
		if (_text == null) {
			this.initialText = null;

			cursor = 0;
			length = 0;
			charIndex = 0;
			return;
		}

		this.initialText = _text;

		length = _text.length();
		// Sized exactly to the text, so there is no spare slot for a pending character until
		// setMaxLength reallocates.
		buffer = new char[length];
		_text.getChars(0, length, buffer, 0);
		charIndex = 0;
		cursor = 0;
	}

	/**
	 * Set the maximum length of the text field to <code>length</code>.
	 * 
	 * @param length
	 */
	public final void setMaxLength(final int length) {
		// One extra slot holds the pending character. For example, a maximum of 10 gives 11 chars:
		// at most 10 are ever counted, and the last one is spare.
		buffer = new char[length + 1];
		if (initialText != null) {
			initialText.getChars(0, initialText.length(), buffer, 0);
			cursor = initialText.length();
			this.length = initialText.length();
			charIndex = 0;
		} else {
			cursor = 0;
			this.length = 0;
			charIndex = 0;
		}
	}

	/**
	 * Change the current text field to either the default text or an empty
	 * string.
	 * 
	 * @param clear
	 *            <code>true</code> to use empty string, otherwise
	 *            <code>false</code>.
	 */
	public final void updateHint(final boolean clear) {
		// In native mode the hint is left as it is.
		if (inputMode != MODE_NATIVE) {
			if (clear) {
				hintText = "";
			} else {
				hintText = this.defaultText;
			}
		}
	}

	/**
	 * Multitap-Input: The key is inserted at the position of the cursor and the
	 * cursor is moved to the right.
	 * 
	 * Canvas-Input: The character is inserted at the position of the cursor
	 * directly without waiting.
	 * 
	 * @param key
	 *            Key which is input.
	 */
	private synchronized void insertKey(final int key) {
		// -1 is the internal backspace. On a keyboard canvas, key code 8 is backspace too.
		if (key == -1 || (inputMode == MODE_CANVAS && key == 8))
		{ // backspace
			// A pending character is not counted in length, so it is the one cleared. Otherwise
			// the last committed character is cleared.
			if (pending) {
				buffer[cursor] = 0x00;
			} else if (cursor > 0) {
				buffer[cursor - 1] = 0x00;
			}
			if (cursor > 0) {
				--cursor;
			}

			if (length > 0) {
				--length;
			}

			startBlink();
			charIndex = 0;
			lastKey = key;
			return;
		}

		// No new character starts once the maximum length is reached; the pending key still cycles.
		if ((!pending || key != lastKey) && (pending ? cursor + 1 : cursor) >= buffer.length - 1) {
			return;
		}

		if (pending) {
			if (key == lastKey) {
				++charIndex;
				if (charMap[shiftState][key].length() == charIndex) {
					charIndex = 0;
				}
			} else {
				// A different key commits the previous pending character by counting it, then
				// starts a new one at the next slot.
				charIndex = 0;
				++cursor;
				++length;
			}
		}
		startBlink();
		// Save char
		char value;
		if (inputMode == MODE_MULTITAP) {
			value = charMap[shiftState][key].charAt(charIndex);
		} else {
			value = (char) key;
		}
		buffer[cursor] = value;

		// Digits and canvas keys have one character per key, so they are committed at once with no
		// timeout.
		if (shiftState == 3 || inputMode == MODE_CANVAS) {
			++cursor;
			++length;
			charIndex = 0;

			pending = false;

			if (listener != null) {
				listener.requestRepaint(this, originX, originY, width, lineHeight);
			}
		} else {
			scheduleCommit();
		}

		lastKey = key;

		// State 1 covers only one character, then input falls back to lower case.
		if (shiftState == 1) {
			shiftState = 0;
		}
	}

	/**
	 * Out-of-range modes are clamped. For example, -2 becomes 0 and 7 becomes 3.
	 */
	public final void setCaseMode(final int mode) {
		this.shiftState = mode;
		if (mode < 0) {
			this.shiftState = 0;
		} else if (mode > 3) {
			this.shiftState = 3;
		}
	}

	/**
	 * Change the mode of the input. The cursor gets updated on display.
	 * 
	 */
	private void cycleCaseMode() {
		// Order is 0 to 1 to 2 to 3 and back to 0.
		if (shiftState == 0) {
			shiftState = 1;
		} else if (shiftState == 1) {
			shiftState = 2;
		} else if (shiftState == 2) {
			shiftState = 3;
		} else if (shiftState == 3) {
			shiftState = 0;
		}

		if (listener != null) {
			listener.requestRepaint(this, originX, originY, width, lineHeight);
		}
	}

	/**
	 * @param code
	 *            The associated code (Canvas.KEY_***).
	 * @returns <code>true</code> if the key was handled, otherwise
	 *          <code>false</code>.
	 */
	public final boolean keyPressed(final int code, final int keyChar) {
		// Native mode: the midlet's editor handles the input
		if (inputMode == MODE_NATIVE) {
			// Only editor keys open the native editor. Anything else returns false so the caller
			// can still use it.
			final boolean value = StringUtil.isEditorKey(keyChar, code);
			if (value && midlet != null) {
				midlet.openNativeEditor(this, midletArg);
				return true;
			}
			return false;
		} else if (shiftCaseCode != -1 && shiftCaseCode == code
				&& inputMode == MODE_CANVAS) {
			// On a keyboard canvas the shift key is consumed without changing the case.
			return true;
		} else if (code == -3) // backspace
		{
			if (indicatorState == 3) // Pending
			{
				commitPending();
			}

			insertKey(-1);
			return true;
		} else if (code == -4) {
			if (spaceCommits) {
				if (indicatorState == 3) {
					commitPending();
				}

				// Key 10 is the space column in multi-tap. On a keyboard canvas it inserts char
				// 10.
				insertKey(10);
				return true;
			} else {
				// When space does not commit, it is only swallowed while a character is pending.
				// Otherwise it falls through to the switch, where it is reported as not handled.
				if (indicatorState == 3) {
					return true;
				}
			}
		} else if (code == -2 || code == -1 || code == -5) // navigation and fire keys
		{
			// These codes are reported as not handled so the caller can move focus or act on fire.
			return false;
		} else if (inputMode == MODE_CANVAS) {
			// Any other code on a keyboard canvas is taken as the character itself.
			insertKey(code);
			return true;
		} else if (code == shiftCaseCode) {
			cycleCaseMode();
			return true;
		} else if (code == spaceCode) {
			insertKey(10);
			return true;
		}

		switch (code) {
			case -8: { // backspace
				if (indicatorState == 3) {
					// commit a pending character first
					commitPending();
				}
				insertKey(-1);
				return true;
			}
			case Canvas.KEY_NUM0: {
				insertKey(0);
				return true;
			}
			case Canvas.KEY_NUM1: {
				insertKey(1);
				return true;
			}
			case Canvas.KEY_NUM2: {
				insertKey(2);
				return true;
			}
			case Canvas.KEY_NUM3: {
				insertKey(3);
				return true;
			}
			case Canvas.KEY_NUM4: {
				insertKey(4);
				return true;
			}
			case Canvas.KEY_NUM5: {
				insertKey(5);
				return true;
			}
			case Canvas.KEY_NUM6: {
				insertKey(6);
				return true;
			}
			case Canvas.KEY_NUM7: {
				insertKey(7);
				return true;
			}
			case Canvas.KEY_NUM8: {
				insertKey(8);
				return true;
			}
			case Canvas.KEY_NUM9: {
				insertKey(9);
				return true;
			}
			default:
				return false; //not interested in other keys
		}
	}

	/**
	 * Paint the object on x, y of width width and height height.
	 * 
	 * @param g
	 *            The graphic context to draw on.
	 * @param x
	 *            The left coordinate of the painting.
	 * @param y
	 *            The top coordinate of the painting.
	 */
	public final void paint(final Graphics g, final int x, final int y,
			final boolean isFocus) {
		// Stored in absolute coordinates so that repaints requested from the timer thread hit the
		// right area.
		originX = x + g.getTranslateX();
		originY = y + g.getTranslateY();

		// Outline and background area
		g.setColor(this.backgroundColor);
		g.fillRect(x, y, width, lineHeight);

		g.setColor(0xCCCCCC);
		g.drawRect(x - 1, y - 1, width + 1, lineHeight + 1);

		g.setFont(font);

		String text = null;
		if (commitTask != null) // length+1 to also show pending character
		{
			if (!masked) {
				text = new String(buffer, 0, length + 1);
			} else {
				final StringBuffer tempBuffer = new StringBuffer();
				for (int i = 0; i < length; ++i) {
					tempBuffer.append('*');
				}
				// When masked, committed characters become '*' but the pending character is shown
				// as typed.
				tempBuffer.append(buffer[length]);
				text = tempBuffer.toString();
			}
		} else {
			if (!masked) {
				text = new String(buffer, 0, length);
			} else {
				final StringBuffer tempBuffer = new StringBuffer();
				for (int i = 0; i < length; ++i) {
					tempBuffer.append('*');
				}
				text = tempBuffer.toString();
			}
		}

		boolean isClipped = false;
		int textOffset = 0, clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;

		final int stringWidth = font.stringWidth(text);
		if (stringWidth > (width - padding)) {
			isClipped = true;
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();

			// The caller's clip is saved above and restored at the end.
			g.clipRect(x, y, width, lineHeight);
			// Shifts the text left so its end stays visible. For example, width 100, padding 20
			// and text width 120 give an offset of 120 - 80 + 2 = 42.
			textOffset = stringWidth - (width - padding) + 2;
		}

		if (StringUtil.isNotEmpty(text)) {
			if (isFocus && inputMode != MODE_NATIVE) {
				g.setColor(this.textColor);
			} else {
				g.setColor(0xBEBEBE);
			}
			g.drawString(text, x + 2 - textOffset, y, Graphics.TOP
					| Graphics.LEFT);
		} else {
			if (this.hintText != null) {
				g.setColor(0xBEBEBE);
				g.drawString(this.hintText, x + 4 - textOffset, y,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// Metrics for Cursor
		if (isFocus) {
			// The cursor is hidden while the blink is off and while a character is pending.
			if ((indicatorState == 1) || (indicatorState == 0)) {
				int curX = x + stringWidth + 2 - textOffset;

				// Draw flashing cursor being viewed
				g.setColor(0x000000);
				g.drawLine(curX, y + 1, curX, y + lineHeight - 2);
			}
		}

		// Paint mode image indicator
		Image indicatorImg = null;
		if (isFocus) {
			switch (this.shiftState) {
				case 0:
					indicatorImg = ImageLoader.getImage(82);
					break;
				case 1:
					indicatorImg = ImageLoader.getImage(84);
					break;
				case 2:
					indicatorImg = ImageLoader.getImage(32);
					break;
				case 3:
					indicatorImg = ImageLoader.getImage(30);
					break;
				default:
					break;
			}

			// The first focused paint starts the blink timer.
			if (timer == null) {
				cursorVisible = isFocus;
				startBlink();
			}
		} else {
			switch (this.shiftState) {
				case 0:
					indicatorImg = ImageLoader.getImage(81);
					break;
				case 1:
					indicatorImg = ImageLoader.getImage(83);
					break;
				case 2:
					indicatorImg = ImageLoader.getImage(31);
					break;
				case 3:
					indicatorImg = ImageLoader.getImage(29);
					break;
				default:
					break;
			}
		}

		if (indicatorImg != null) {
			g.drawImage(indicatorImg, x + width - 1, y + (lineHeight - indicatorImg.getHeight()) / 2,
					Graphics.RIGHT | Graphics.TOP);
		}

		if (isClipped) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		// The next blink tick reads this and stops the timer once focus is gone.
		cursorVisible = isFocus;
	}

	/**
	 * Clears pending without counting the character, so a character still waiting is dropped
	 * rather than committed.
	 */
	public final void stopTimer() {
		if (timer != null) {
			pending = false;
			timer.cancel();
			timer = null;
			commitTask = null;
			blinkTask = null;

			if (listener != null) {
				listener.requestRepaint(this, originX, originY, width, lineHeight);
			}
		}
	}

	/**
	 * One shared Timer runs both tasks. Each keypress replaces the previous commit task, so the
	 * 1000 ms timeout restarts from the latest press.
	 */
	private void scheduleCommit() {
		if (timer == null) {
			timer = new Timer();
		}

		if (commitTask != null) {
			commitTask.cancel();
		}

		pending = true;
		indicatorState = 3; // PENDING;
		commitTask = new TimerTask() {
			public final void run() {
				commitPending();
			}
		};

		timer.schedule(commitTask, 1000);
	}

	/**
	 * Advances only when a commit task exists, so repeated calls never count a character twice. It
	 * may run on the timer thread.
	 */
	public final synchronized void commitPending() {
		if (commitTask != null) {
			commitTask.cancel();
			commitTask = null;

			++cursor;
			++length;
			charIndex = 0;
			pending = false;
		}

		startBlink();
	}

	/**
	 * Restarts the blink cycle with the cursor shown: the first toggle comes after 1000 ms, then
	 * once every 1000 ms.
	 */
	private void startBlink() {
		if (timer == null) {
			timer = new Timer();
		}

		if (blinkTask != null) {
			blinkTask.cancel();
		}

		indicatorState = 1; // cursor shown
		blinkTask = new TimerTask() {
			public final void run() {
				onBlinkTick(MultiTapTextField.this);
			}
		};

		timer.schedule(blinkTask, 1000, 1000);

		if (listener != null) {
			listener.requestRepaint(this, originX, originY, width, lineHeight);
		}
	}

	/**
	 * Toggle the cursor state.
	 */
	private void toggleBlink() {
		if (indicatorState == 2) // cursor hidden
		{
			indicatorState = 1; // cursor shown
		} else {
			indicatorState = 2; // cursor hidden
		}

		// When the field has lost focus, the blink ends here and the cursor is cleared. A pending
		// state of 3 is turned into 2 by the toggle above.
		if (!cursorVisible) {
			stopTimer();
			indicatorState = 0; // NONE
		}

		if (listener != null) {
			listener.requestRepaint(this, originX, originY, width, lineHeight);
		}
	}

	public static void onBlinkTick(final MultiTapTextField textField) {
		textField.toggleBlink();
	}
}
