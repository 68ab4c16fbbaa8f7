/*
 * Implements a single-line text input that is drawn by hand onto a Graphics. onKeyPressed routes
 * keys either into multi-tap entry over charMap or into direct insertion of printable characters.
 * A character being multi-tapped sits in textBuffer at committedLength until a one-second commit
 * task or another key commits it. One shared Timer runs that commit task and also a repeating
 * blink task that flips cursorStyle; reset cancels both. When the KeyState reports no usable
 * state, editing is handed to the midlet's showTextInput instead.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextField {
	/**
	 * These key codes are read from Settings by loadKeyCodes. They are static, so every TextField
	 * shares the values loaded by the most recent construction.
	 */
	private static int centerKeyCode;
	private static int downKeyCode;
	private static int upKeyCode;
	private static int rightKeyCode;
	private static int leftKeyCode;
	private static int shiftKeyCode;
	private static int spaceKeyCode;
	private static int backspaceKeyCode;
	public int fieldHeight = 0;
	private int fieldWidth = 0;
	private int textOffsetY = 0;
	public Font font = null;
	public int focusedColor = 0;
	public ChangeListener listener = null;
	public boolean passwordMode = false;
	public int backgroundColor = 0;
	private String placeholderText = "";
	public String defaultText = "";
	/**
	 * In state 0, keys use multi-tap entry over charMap. In state 1, editing is handed to the
	 * midlet. State 2 is set while the KeyState is locked, and in it keys are taken as typed
	 * characters; see updateInputState.
	 */
	private int inputState = 0;
	/**
	 * Rows are indexed by caseMode and columns by digit key. Each string lists the characters that
	 * successive presses of that key cycle through. loadCharMap replaces columns 0 to 9 of rows 0
	 * to 2 from Settings, so column 10 and the digit row 3 keep these values.
	 */
	private String[][] charMap = new String[][]{{"0", ".,@1?!*#/_", "abc2ä", "def3ë", "ghi4", "jkl5", "mno6ö", "pqrs7", "tuv8ü", "wxyz9", " "}, {"0", ".,@1?!*#/_", "ABC2Ä", "DEF3Ë", "GHI4", "JKL5", "MNO6Ö", "PQRS7", "TUV8Ü", "WXYZ9", " "}, {"0", ".,@1?!*#/_", "ABC2Ä", "DEF3Ë", "GHI4", "JKL5", "MNO6Ö", "PQRS7", "TUV8Ü", "WXYZ9", " "}, {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"}};
	private StringBuffer textBuffer = new StringBuffer(100);
	/**
	 * committedLength is where the next character is written, and textLength counts the committed
	 * characters shown. A multi-tapped character lives at index committedLength until it is
	 * committed, after which both counts grow by one.
	 */
	private int committedLength;
	private int textLength;
	/**
	 * Selects the charMap row and the mode icon. Mode 1 falls back to 0 after one committed
	 * character, and the shift key cycles through all four modes.
	 */
	private int caseMode = 0;
	private int multiTapIndex;
	private int lastKey = 0;
	private boolean pendingCommit = false;
	/**
	 * Style 0 shows the caret while unfocused and style 1 while focused. Style 2 hides it for the
	 * blink phase, and style 3 marks a pending multi-tap character, during which no caret is
	 * drawn.
	 */
	private int cursorStyle = 0;
	/**
	 * Both tasks run on timer. They are swapped under synchronized(this), and a replaced task is
	 * cancelled.
	 */
	private TimerTask commitTask = null;
	private TimerTask blinkTask = null;
	private Timer timer = null;
	/**
	 * Width kept free on the right for the case-mode icon. Text that would run into it is scrolled
	 * left.
	 */
	private int reservedWidth = 0;
	private boolean focused = false;
	public MozartMidlet midlet;
	public KeyHost host;
	public String title;
	private boolean allowSpaceInsert = true;
	private boolean matchIgnoreCase;
	private KeyState keyState;

	public TextField() {
		this.fieldHeight = 0;
		// The KeyState must be fetched before updateInputState, which queries it.
		this.keyState = (KeyState) Registry.get(13);
		this.updateInputState();
		loadKeyCodes();
		this.reservedWidth = ResourceLoader.getInt(180) + 2;
		this.loadCharMap();
	}

	private static void loadKeyCodes() {
		Settings settings = Settings.getInstance();
		upKeyCode = settings.getInt("up.key", Integer.MIN_VALUE);
		downKeyCode = settings.getInt("down.key", Integer.MIN_VALUE);
		leftKeyCode = settings.getInt("left.key", Integer.MIN_VALUE);
		rightKeyCode = settings.getInt("right.key", Integer.MIN_VALUE);
		centerKeyCode = settings.getInt("center.key", Integer.MIN_VALUE);
		shiftKeyCode = settings.getInt("qwerty.shiftcase.code", -1);
		spaceKeyCode = settings.getInt("qwerty.space.code", -1);
		backspaceKeyCode = settings.getInt("qwerty.backspace.code", 0);
	}

	public final void updateInputState() {
		if (!this.keyState.refreshState()) {
			this.inputState = 1;
		} else {
			if (this.keyState.isLocked()) {
				this.inputState = 2;
			} else {
				this.inputState = 0;
				int mode;
				// matchIgnoreCase is refreshed only on the path that selects state 0. In states 1
				// and 2 it keeps its previous value.
				this.matchIgnoreCase = (mode = this.keyState.getMode()) == 3;
			}
		}
	}

	private void loadCharMap() {
		for (int i = 0; i <= 2; ++i) {
			for (int j = 0; j < 10; ++j) {
				String key;
				if (i == 0) {
					key = (new StringBuffer()).append("char.map.lower.").append(j).toString();
				} else {
					key = (new StringBuffer()).append("char.map.upper.").append(j).toString();
				}


				String value = Settings.getInstance().getString(key);
				this.charMap[i][j] = value;
			}
		}
	}

	public final void setDefaultText(String text) {
		this.placeholderText = text;
		this.defaultText = text;
	}

	public final void setFieldWidth(int width) {
		this.fieldWidth = width;
		if (this.font == null) {
			this.font = Font.getDefaultFont();
		}

		int height;
		// The field is at least one font line tall: the scaled font height minus a margin on each
		// side, but never less than the raw height. Example: height 16, scaled to 24, with margin
		// 2 gives 20, and a text offset of (20 - 16) >> 1 = 2 centres the line.
		int scaled = Math.max(LayoutMetrics.scaled(height = this.font.getHeight()) - (LayoutMetrics.margin() << 1), height);
		this.fieldHeight = scaled;
		this.textOffsetY = scaled - height >> 1;
	}

	/**
	 * Commits any pending multi-tap character first so it is included, then trims surrounding
	 * spaces.
	 */
	public final String getText() {
		this.commitPending();

		return this.getTypedText().trim();
	}

	private String getTypedText() {
		// Uses min because the buffer length and textLength can differ; for example, setText(null)
		// zeroes the counts but leaves the old buffer contents in place.
		return this.textLength != 0 ? this.textBuffer.toString().substring(0, Math.min(this.textLength, this.textBuffer.length())) : "";
	}

	/**
	 * Replaces the contents and treats all of them as committed. Null empties the field without
	 * clearing the buffer; getTypedText then ignores the buffer because textLength is 0.
	 */
	public final void setText(String text) {
		this.commitPending();
		if (text == null) {
			this.textLength = this.committedLength = 0;
			this.multiTapIndex = 0;
		} else {
			this.textLength = text.length();
			this.textBuffer.setLength(0);
			this.textBuffer.append(text);
			this.multiTapIndex = 0;
			this.committedLength = this.textLength;
		}
	}

	/**
	 * Has no effect while editing is handed to the midlet (state 1).
	 */
	public final void updatePlaceholder(boolean clear) {
		if (this.inputState != 1) {
			if (clear) {
				this.placeholderText = "";
			} else {
				this.placeholderText = this.defaultText;
			}
		}
	}

	/**
	 * Returns whether the key changed the text. Code -1, which the left key sends, and the
	 * backspace code delete a character; any other key may add one.
	 */
	private synchronized boolean handleCharKey(int keyCode) {
		if (keyCode != -1 && keyCode != backspaceKeyCode) {
			boolean mapped = this.inputState == 0;
			int mapIndex = -1;
			int len;
			if (mapped) {
				len = this.charMap[this.caseMode].length;
				// A key selects the column whose first character matches the key's character,
				// ignoring case.
				if (this.matchIgnoreCase) {

					for (int j = 0; j < len; ++j) {
						if (Character.toLowerCase((char) keyCode) == Character.toLowerCase(this.charMap[this.caseMode][j].charAt(0))) {
							mapIndex = j;
							break;
						}
					}
				} else {
					// Digit keys map by value: '5' (code 53) gives column 5. Codes outside the row
					// give -1.
					mapIndex = keyCode - 48;
					if (mapIndex < 0 || mapIndex >= len) {
						mapIndex = -1;
					}
				}
			}

			// pressing the same key again cycles through its characters
			if (this.pendingCommit) {
				// Example: pressing '2' three times within the commit delay on "abc2ä" gives
				// indices 0, 1 and 2, showing a, b and c. A sixth press wraps 5 mod 5 back to a. A
				// different key commits the pending character first.
				if (keyCode == this.lastKey && mapIndex != -1) {
					++this.multiTapIndex;
					this.multiTapIndex %= this.charMap[this.caseMode][mapIndex].length();
				} else {
					this.commitPending();
				}
			}

			// Restarting the blink timer on each key keeps the caret steady for a second while
			// typing.
			this.startBlinkTimer();
			char charToAdd = 0;
			if (mapped) {
				if (mapIndex != -1) {
					charToAdd = this.charMap[this.caseMode][mapIndex].charAt(this.multiTapIndex);
					// Mapped characters stay uncommitted and are rewritten in place by later
					// presses until the commit timer fires.
					this.startCommitTimer();
				}
			} else if (CharUtil.isPrintable((char) keyCode)) {
				// A direct character first commits any pending one and stops the timers. It is
				// then added as committed, because mapIndex is -1 here.
				this.reset();
				charToAdd = (char) keyCode;
			}

			if (charToAdd == 0) {
				return false;
			} else {
				this.lastKey = keyCode;
				this.appendChar(charToAdd, mapIndex == -1);
				return true;
			}
		} else {
			// backspace
			this.commitPending();
			// After that commit, the last committed character is dropped. Both counts stop at
			// zero, so backspace on an empty field changes nothing but still reports the key as
			// handled.
			if (this.pendingCommit) {
				this.textBuffer.setLength(this.committedLength);
			} else if (this.committedLength > 0) {
				this.textBuffer.setLength(this.committedLength - 1);
			}

			if (this.committedLength > 0) {
				--this.committedLength;
			}

			if (this.textLength > 0) {
				--this.textLength;
			}

			this.multiTapIndex = 0;
			this.lastKey = keyCode;
			return true;
		}
	}

	/**
	 * Writes c at committedLength, growing the buffer by one if needed. With commit, the character
	 * is counted, multi-tap restarts, listeners are notified, and the one-character upper case
	 * (mode 1) falls back to 0. Without commit, the same slot is overwritten by the next call.
	 */
	private void appendChar(char c, boolean commit) {
		if (this.committedLength >= this.textBuffer.length()) {
			this.textBuffer.setLength(this.committedLength + 1);
		}

		this.textBuffer.setCharAt(this.committedLength, c);
		if (commit) {
			++this.committedLength;
			++this.textLength;
			this.multiTapIndex = 0;
			this.pendingCommit = false;
			this.notifyListener();
		}

		if (commit && this.caseMode == 1) {
			this.caseMode = 0;
		}
	}

	public final void setCaseMode(int mode) {
		this.caseMode = mode;
		if (mode < 0 || mode > 3) {
			throw new IllegalArgumentException("mode");
		}
	}

	/**
	 * Cycles 0, 1, 2, 3 and back to 0, then notifies listeners.
	 */
	private void cycleCaseMode() {
		if (this.caseMode == 0) {
			this.caseMode = 1;
		} else if (this.caseMode == 1) {
			this.caseMode = 2;
		} else if (this.caseMode == 2) {
			this.caseMode = 3;
		} else if (this.caseMode == 3) {
			this.caseMode = 0;
		}

		this.notifyListener();
	}

	private static boolean isTextKey(int keyCode, int keyMask) {
		// Matches the center key, or any key with a mapping that is neither printable nor the
		// space code. onKeyPressed sends such keys to scheduleLongPress instead of text entry.
		return keyCode == centerKeyCode || CharUtil.hasMapping(keyMask, keyCode) && !CharUtil.isPrintable((char) keyCode) && spaceKeyCode != keyCode;
	}

	public final boolean onKeyPressed(int keyCode, int keyMask) {
		// Syncing first lets the branches below see the current KeyState. The method returns true
		// when the key was consumed.
		this.syncInputState();
		boolean handled = true;
		// In state 1, a key with a character mapping opens the midlet's text input. Without a
		// midlet, or for any other key, nothing is consumed.
		if (this.inputState == 1) {
			if (CharUtil.hasMapping(keyMask, keyCode)) {
				if (this.midlet != null) {
					this.midlet.showTextInput(this, this.title, this.host);
					return true;
				}

				return false;
			}

			return false;
		}

		// In state 2 the shift key is swallowed, and the case mode is left unchanged.
		if (shiftKeyCode != Integer.MAX_VALUE && shiftKeyCode == keyCode && this.inputState == 2) {
			return true;
		}

		if (keyCode == leftKeyCode) {
			if (this.cursorStyle == 3) {
				this.commitPending();
			}

			handled = this.handleCharKey(-1);
		} else if (keyCode == rightKeyCode) {
			// Right inserts a committed space when allowed. Otherwise it is consumed only while a
			// multi-tap character is pending.
			if (this.allowSpaceInsert) {
				if (this.cursorStyle == 3) {
					this.commitPending();
				}

				this.appendChar(' ', true);
			} else {
				if (this.cursorStyle != 3) {
					return false;
				}

				handled = true;
			}
		} else if (isTextKey(keyCode, keyMask)) {
			if (this.keyState.hasInput()) {
				handled = this.scheduleLongPress();
			} else {
				handled = false;
			}
		} else if (keyCode != upKeyCode && keyCode != downKeyCode) {
			if (keyCode == shiftKeyCode) {
				this.cycleCaseMode();
			} else if (keyCode == spaceKeyCode) {
				if (this.cursorStyle == 3) {
					this.commitPending();
				}

				this.appendChar(' ', true);
				handled = true;
			} else {
				handled = this.handleCharKey(keyCode);
			}
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Draws the background, frame, text or placeholder, caret and mode icon. enabled selects
	 * between the focused and disabled colours and icons.
	 */
	public final void paint(Graphics graphics, int x, int y, boolean enabled) {
		graphics.setColor(this.backgroundColor);
		graphics.fillRect(x, y, this.fieldWidth, this.fieldHeight);
		graphics.setColor(13421772);
		graphics.drawRect(x - 1, y - 1, this.fieldWidth + 1, this.fieldHeight + 1);
		graphics.setFont(this.font);
		String text = this.getDisplayText();

		int clipHeight = 0;
		int scrollOffset = 0;
		int clipX = 0;
		int clipY = 0;
		int clipWidth = 0;
		boolean clipped = false;
		int textWidth = this.font.stringWidth(text);
		int available = this.fieldWidth - this.reservedWidth;
		// scroll the text left when it does not fit beside the mode icon
		if (textWidth > available) {
			clipped = true;
			clipX = graphics.getClipX();
			clipY = graphics.getClipY();
			clipWidth = graphics.getClipWidth();
			clipHeight = graphics.getClipHeight();
			// The previous clip is saved so it can be restored afterwards, because clipRect only
			// narrows the clip.
			graphics.clipRect(x, y, this.fieldWidth, this.fieldHeight);
			// Example: text 120 wide in a field 100 wide with 22 reserved leaves 78, so the text
			// shifts left by 120 - 78 + 2 = 44 and its end stays visible.
			scrollOffset = textWidth - available + 2;

		}

		if (CharUtil.isNotEmpty(text)) {
			// Text is drawn in a fixed colour instead of focusedColor when disabled or while
			// editing is handed to the midlet.
			if (enabled && this.inputState != 1) {
				graphics.setColor(this.focusedColor);
			} else {
				graphics.setColor(12500670);
			}

			graphics.drawString(text, x + 2 - scrollOffset, y + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
		} else if (this.placeholderText != null) {
			graphics.setColor(12500670);
			graphics.drawString(this.placeholderText, x + 4 - scrollOffset, y + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
		}

		// The caret sits just after the measured text width. It is hidden in blink phase 2 and
		// while a character is pending (style 3).
		if (enabled && (this.cursorStyle == 1 || this.cursorStyle == 0)) {
			int caretX = x + textWidth + 2 - scrollOffset;
			graphics.setColor(0);
			graphics.drawLine(caretX, y + 1, caretX, y + this.fieldHeight - 2);
		}

		this.paintModeIcon(graphics, x, y, enabled);
		if (clipped) {
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	/**
	 * While a commit task is scheduled, the pending character at textLength is shown too. In
	 * password mode, committed characters become asterisks but the pending one stays readable:
	 * "ab" plus a pending 'c' shows "**c".
	 */
	private String getDisplayText() {
		int length = this.textLength;
		char pendingChar = 0;
		// include the character that is still being multi-tapped
		if (this.commitTask != null) {
			pendingChar = this.textBuffer.charAt(length);
			++length;
		}

		String result;
		if (this.passwordMode) {
			StringBuffer masked = new StringBuffer();

			for (int i = 0; i < this.textLength; ++i) {
				masked.append('*');
			}

			if (pendingChar != 0) {
				masked.append(pendingChar);
			}

			result = masked.toString();

		} else {
			result = this.textBuffer.toString().substring(0, length);
		}

		return result;
	}

	/**
	 * Each case mode has one icon for the enabled state and one for the disabled state. The icon
	 * is right-aligned in the field and centred vertically.
	 */
	private void paintModeIcon(Graphics graphics, int x, int y, boolean enabled) {
		Image icon = null;
		if (enabled) {
			switch (this.caseMode) {
				case 0:
					icon = ResourceLoader.getImage(184);
					break;
				case 1:
					icon = ResourceLoader.getImage(182);
					break;
				case 2:
					icon = ResourceLoader.getImage(180);
					break;
				case 3:
					icon = ResourceLoader.getImage(178);
			}
		} else {
			switch (this.caseMode) {
				case 0:
					icon = ResourceLoader.getImage(185);
					break;
				case 1:
					icon = ResourceLoader.getImage(183);
					break;
				case 2:
					icon = ResourceLoader.getImage(181);
					break;
				case 3:
					icon = ResourceLoader.getImage(179);
			}
		}

		if (icon != null) {
			graphics.drawImage(icon, x + this.fieldWidth - 1, y + (this.fieldHeight - icon.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
		}

	}

	/**
	 * Commits any pending character, then drops the shared Timer and cancels it outside the lock.
	 * A cancelled java.util.Timer cannot schedule again, so the field is nulled and getTimer
	 * creates a new Timer on next use.
	 */
	public final void reset() {
		this.commitPending();
		Timer t;
		synchronized (this) {
			t = this.timer;
			this.timer = null;
			this.blinkTask = null;
			this.commitTask = null;
		}

		if (t != null) {
			t.cancel();
		}

	}

	/**
	 * Marks a character as pending and schedules its commit one second later. A newer task
	 * replaces and cancels the older one, so each press restarts the delay.
	 */
	private void startCommitTimer() {
		this.pendingCommit = true;
		this.cursorStyle = 3;
		TimerTask task = new TimerTask() {
			private final TextField owner;

			{
				this.owner = TextField.this;
			}

			public final void run() {
				this.owner.commitPending();
			}
		};
		synchronized (this) {
			Timer t = this.getTimer();
			t.schedule(task, 1000L);
			TimerTask oldTask = this.commitTask;
			this.commitTask = task;
			if (oldTask != null) {
				oldTask.cancel();
			}

		}
	}

	/**
	 * Lazily creates the one Timer shared by the commit and blink tasks.
	 */
	private Timer getTimer() {
		Timer result;
		synchronized (this) {
			if ((result = this.timer) == null) {
				result = this.timer = new Timer();
			}
		}

		return result;
	}

	/**
	 * Acts only when a commit task exists; with nothing pending, it just restarts the blink timer.
	 * lastKey becomes -1 so the next press of the same key starts a new character instead of
	 * cycling.
	 */
	public final void commitPending() {
		TimerTask t;
		synchronized (this) {
			t = this.commitTask;
			this.commitTask = null;

			if (t != null) {
				t.cancel();
				this.lastKey = -1;
				if (this.pendingCommit) {
					++this.committedLength;
					++this.textLength;
					this.multiTapIndex = 0;
					this.pendingCommit = false;
					if (this.caseMode == 1) {
						this.caseMode = 0;
					}
				}

			}
		}

		// Restarting the blink timer also moves cursorStyle out of 3, which brings the caret back.
		this.startBlinkTimer();
	}

	/**
	 * The caret starts visible. The repeating task then toggles it every second, first after one
	 * second.
	 */
	private void startBlinkTimer() {
		if (this.focused) {
			this.cursorStyle = 1;
		} else {
			this.cursorStyle = 0;
		}

		TimerTask task = new TimerTask() {
			private final TextField owner;

			{
				this.owner = TextField.this;
			}

			public final void run() {
				TextField.onBlinkTimer(this.owner);
			}
		};
		synchronized (this) {
			Timer t = this.getTimer();
			t.schedule(task, 1000L, 1000L);
			TimerTask oldTask = this.blinkTask;
			this.blinkTask = task;
			if (oldTask != null) {
				oldTask.cancel();
			}

		}
	}

	/**
	 * A focused field alternates between styles 1 and 2. An unfocused field stops its timers and
	 * settles on style 0, notifying listeners only when the style changed.
	 */
	private void toggleBlink() {
		boolean changed = false;
		if (this.focused) {
			if (this.cursorStyle == 2) {
				this.cursorStyle = 1;
			} else {
				this.cursorStyle = 2;
			}

			changed = true;
		} else {
			this.reset();
			changed = this.cursorStyle != 0;
			this.cursorStyle = 0;
		}

		if (changed) {
			this.notifyListener();
		}

	}

	/**
	 * Gaining focus starts blinking only when no timer exists and editing is not handed to the
	 * midlet. Losing focus commits pending input and stops all timers.
	 */
	public final void setFocused(boolean focused) {
		boolean oldFocused = this.focused;
		this.focused = focused;
		if (oldFocused != focused) {
			this.syncInputState();
		}

		if (focused) {
			if (this.timer == null && this.inputState != 1) {
				this.startBlinkTimer();

			}
		} else {
			this.reset();
		}
	}

	/**
	 * Uses its own Timer rather than the shared one, so reset does not cancel it. After half a
	 * second, if the KeyState no longer reports a usable state, the input state is recomputed and
	 * the listener notified; the task then cancels its timer, ending that timer's thread. Returns
	 * false without scheduling while the KeyState is busy.
	 */
	private boolean scheduleLongPress() {
		if (this.keyState.isBusy()) {
			return false;
		} else {

			Timer timer;
			(timer = new Timer()).schedule(new TimerTask() {
				private final Timer timerRef;
				private final TextField owner;

				{
					this.owner = TextField.this;
					this.timerRef = timer;
				}

				public final void run() {
					if (!TextField.getKeyState(this.owner).refreshState()) {
						this.owner.updateInputState();
						if (TextField.getListener(this.owner) != null) {
							TextField.getListener(this.owner).onChange();
						}
					}

					this.timerRef.cancel();
				}
			}, 500L);
			return true;
		}
	}

	/**
	 * Acts only when the KeyState has input and the field is focused.
	 */
	private void syncInputState() {
		if (this.keyState.hasInput()) {
			if (this.focused) {
				this.updateInputState();
				this.keyState.refreshState();
			}
		}
	}

	private void notifyListener() {
		if (this.listener != null) {
			this.listener.onChange();
		}

	}

	public final void refresh() {
		this.syncInputState();
	}

	/**
	 * These static accessors reach the field's state from the anonymous timer tasks.
	 */
	public static void onBlinkTimer(TextField textField) {
		textField.toggleBlink();
	}

	public static KeyState getKeyState(TextField textField) {
		return textField.keyState;
	}

	public static ChangeListener getListener(TextField textField) {
		return textField.listener;
	}
}
