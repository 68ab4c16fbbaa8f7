/*
 * Single-line text entry box for keypad phones: it builds text in a char buffer from key events
 * and paints it with a blinking cursor and a case-mode icon. onKeyPressed maps raw key codes to
 * handleKey, which either writes characters at once (QWERTY canvas mode or numeric case) or runs
 * multi-tap. In multi-tap, a character is written at the cursor but only counted once
 * commitPending runs, either from a one-second timer task or when a different key is pressed. One
 * Timer carries both the commit task and a repeating one-second blink task, and paint records the
 * on-screen position so timer callbacks can ask the RepaintListener to redraw just this box. In
 * LCDUI mode, keys are handed to the midlet's rename form instead.
 */
package unnamed;

import com.altarel.mobile.client.mozart.MozartMidlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SearchBar {
	public int lineHeight;
	private int width;
	public Font font;
	private String initialText;
	public ViewManager listener;
	public MozartMidlet midlet;
	public String name;
	public int textColor;
	public boolean masked;
	public int backgroundColor;
	private String placeholder;
	public String label;
	/**
	 * 0 is multi-tap keypad entry, 1 hands editing to the midlet's form, and 2 takes raw character
	 * codes from a QWERTY canvas.
	 */
	private int inputMode;
	/**
	 * Rows are indexed by caseMode (lower, one-shot upper, caps lock, numeric) and columns by key
	 * index 0 to 9; column 10 gives the character for the space and enter path.
	 */
	private String[][] charMap;
	private char[] buffer;
	private int cursor;
	/**
	 * Count of characters in buffer that make up the typed text; a pending multi-tap character
	 * sits past them until it is committed.
	 */
	private int length;
	private int caseMode;
	private int charIndex;
	private int lastKey;
	private boolean multiTapPending;
	/**
	 * 0 after blinking stops, 1 cursor shown, 2 blink-off phase, 3 multi-tap character pending;
	 * paint draws the cursor line only in states 0 and 1.
	 */
	private int cursorState;
	private TimerTask commitTask;
	private TimerTask blinkTask;
	private Timer timer;
	private int padding;
	private boolean cursorVisible;
	private int screenX;
	private int screenY;
	private int shiftCode;
	private int spaceCode;

	private boolean enterAccepts;

	/**
	 * When false, paint leaves out the grey frame around the box.
	 */
	public boolean drawBorder = true;

	public SearchBar(String initialText) {
		this.lineHeight = 0;
		this.width = 0;
		this.font = null;
		this.textColor = 0;
		this.listener = null;
		this.masked = false;
		this.backgroundColor = 0;
		this.placeholder = "";
		this.label = "";
		this.inputMode = 0;
		this.charMap = new String[][]{{"0", ".,@1?!*#/_", "abc2\u00e4", "def3\u00eb", "ghi4", "jkl5", "mno6\u00f6", "pqrs7", "tuv8\u00fc", "wxyz9", " "}, {"0", ".,@1?!*#/_", "ABC2\u00c4", "DEF3\u00cb", "GHI4", "JKL5", "MNO6\u00d6", "PQRS7", "TUV8\u00dc", "WXYZ9", " "}, {"0", ".,@1?!*#/_", "ABC2\u00c4", "DEF3\u00cb", "GHI4", "JKL5", "MNO6\u00d6", "PQRS7", "TUV8\u00dc", "WXYZ9", " "}, {" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"}};
		this.buffer = null;
		this.cursor = 0;
		this.length = 0;
		this.caseMode = 0;
		this.charIndex = 0;
		this.lastKey = 0;
		this.multiTapPending = false;
		this.cursorState = 0;
		this.commitTask = null;
		this.blinkTask = null;
		this.timer = null;
		this.padding = 0;
		this.cursorVisible = false;
		this.enterAccepts = true;

		this.initialText = initialText; // Assign the parameter to the instance variable
		// Canvas wins when both flags are set; when neither is set, multi-tap is used.
		boolean useCanvas = AppConfig.getInstance().getBoolean("qwerty.canvas", false);
		boolean useLCDUI = AppConfig.getInstance().getBoolean("qwerty.lcdui", false);
		if (useCanvas) {
			this.inputMode = 2;
		} else if (!useCanvas && useLCDUI) {
			this.inputMode = 1;
		} else {
			this.inputMode = 0;
		}

		this.shiftCode = AppConfig.getInstance().getInt("qwerty.shiftcase.code", -1);
		this.spaceCode = AppConfig.getInstance().getInt("qwerty.space.code", -1);
		// Room reserved on the right for the case icon that paint draws, plus two pixels.
		this.padding = ImageCache.imageWidth(32) + 2;

		// Rows 0 to 2 and keys 0 to 9 are replaced from configuration, with rows 1 and 2 both
		// reading the upper-case keys; row 3 and column 10 keep the built-in values.
		for (int i = 0; i <= 2; ++i) {
			for (int j = 0; j <= 9; ++j) {
				String key;
				if (i == 0) {
					key = new StringBuffer().append("char.map.lower.").append(j).toString();
				} else {
					key = new StringBuffer().append("char.map.upper.").append(j).toString();
				}

				String value = AppConfig.getInstance().get(key);
				this.charMap[i][j] = value;
			}
		}
	}

	public final void setText(String placeholder) {
		this.placeholder = placeholder;
		// label keeps the placeholder so that setFocused can restore it after focus leaves.
		this.label = this.placeholder;
	}

	public final void setWidth(int width) {
		this.width = width;
		if (this.font == null) {
			this.font = Font.getDefaultFont();
		}

		this.lineHeight = this.font.getHeight();
	}

	public final String getText() {
		String text = "";
		// Commits first so that a pending multi-tap character is included; the result has
		// surrounding spaces trimmed and is empty when nothing has been typed.
		this.commitPending();
		if (this.length != 0) {
			text = new String(this.buffer, 0, this.length).trim();
		}
		return text;
	}

	public final void setInitialText(String initialText) {
		if (initialText == null) {
			this.initialText = null;
			this.cursor = 0;
			this.length = 0;
			this.charIndex = 0;
		} else {
			this.initialText = initialText;
			this.length = initialText.length();
			// The buffer is sized exactly to the text with the cursor at 0; setCapacity, which
			// reuses initialText, replaces it with a larger buffer and moves the cursor to the
			// end.
			this.buffer = new char[this.length];
			initialText.getChars(0, this.length, this.buffer, 0);
			this.charIndex = 0;
			this.cursor = 0;
		}
	}

	public final void setCapacity(int capacity) {
		// One slot more than capacity. Typing writes at buffer[cursor], and paint reads
		// buffer[length] while a character is pending, so the buffer must be sized here before
		// keys arrive.
		this.buffer = new char[capacity + 1];
		if (this.initialText != null) {
			this.initialText.getChars(0, this.initialText.length(), this.buffer, 0);
			this.cursor = this.initialText.length();
			this.length = this.initialText.length();
			this.charIndex = 0;
		} else {
			this.cursor = 0;
			this.length = 0;
			this.charIndex = 0;
		}
	}

	public final void setFocused(boolean focused) {
		// In mode 1 the placeholder is left unchanged; in other modes focus hides it and losing
		// focus restores label.
		if (this.inputMode != 1) {
			if (focused) {
				this.placeholder = "";
			} else {
				this.placeholder = this.label;
			}
		}
	}

	/**
	 * keyCode -1 (or 8 from a QWERTY canvas) deletes. Any other value is a key index 0 to 10 in
	 * mode 0, or a character code in modes 1 and 2.
	 */
	private synchronized void handleKey(int keyCode) {
		if (keyCode == -1 || this.inputMode == 2 && keyCode == 8) {
			// A pending multi-tap character lives at buffer[cursor] and is not yet counted;
			// otherwise the last counted character is at cursor - 1.
			if (this.multiTapPending) {
				this.buffer[this.cursor] = 0;
			} else if (this.cursor > 0) {
				this.buffer[this.cursor - 1] = 0;
			}

			if (this.cursor > 0) {
				--this.cursor;
			}

			if (this.length > 0) {
				--this.length;
			}

			this.startBlink();
			this.charIndex = 0;
			this.lastKey = keyCode;
		} else {
			if (!(this.multiTapPending && keyCode == this.lastKey) && this.cursor + (this.multiTapPending ? 1 : 0) >= this.buffer.length - 1) {
				return;
			}
			if (this.multiTapPending) {
				// The same key again cycles in place to the next character in that key's string; a
				// different key first counts the pending character by moving cursor and length on.
				if (keyCode == this.lastKey) {
					++this.charIndex;
					// Example: with a key string of four characters, the fifth press wraps
					// charIndex back to 0.
					if (this.charMap[this.caseMode][keyCode].length() == this.charIndex) {
						this.charIndex = 0;
					}
				} else {
					this.charIndex = 0;
					// The old commit task is cancelled here so that it cannot count the character a
					// second time.
					if (this.commitTask != null) {
						this.commitTask.cancel();
						this.commitTask = null;
					}
					++this.cursor;
					++this.length;
				}
			}

			this.startBlink();
			char bufferChar;
			if (this.inputMode == 0) {
				bufferChar = this.charMap[this.caseMode][keyCode].charAt(this.charIndex);
			} else {
				bufferChar = (char) keyCode;
			}

			this.buffer[this.cursor] = bufferChar;
			// Numeric case and canvas input count the character at once and skip the multi-tap
			// timer.
			if (this.caseMode == 3 || this.inputMode == 2) {
				++this.cursor;
				++this.length;
				this.charIndex = 0;
				this.multiTapPending = false;
				if (this.listener != null) {
					this.listener.repaintWith(this, this.screenX, this.screenY, this.width, this.lineHeight);
				}
			} else {
				this.scheduleCommit();
			}

			this.lastKey = keyCode;
			// Case mode 1 applies to one character only, then drops back to lower case.
			if (this.caseMode == 1) {
				this.caseMode = 0;
			}

		}
	}

	public final void setCaseMode(int mode) {
		// Clamped to 0..3 because the value indexes the charMap rows.
		this.caseMode = mode;
		if (this.caseMode < 0) {
			this.caseMode = 0;
		} else if (this.caseMode > 3) {
			this.caseMode = 3;
		}

	}

	private void toggleCase() {
		// Cycles lower, one-shot upper, caps lock, numeric, then back to lower, and repaints so
		// that the icon updates.
		if (this.caseMode == 0) {
			this.caseMode = 1;
		} else if (this.caseMode == 1) {
			this.caseMode = 2;
		} else if (this.caseMode == 2) {
			this.caseMode = 3;
		} else if (this.caseMode == 3) {
			this.caseMode = 0;
		}

		if (this.listener != null) {
			this.listener.repaintWith(this, this.screenX, this.screenY, this.width, this.lineHeight);
		}

	}

	public final boolean onKeyPressed(int keyCode, int action) {
		// Returns whether the key was consumed. In mode 1, only keys that Utils.isDpadFire
		// accepts open the midlet's rename form, and only when a midlet is set.
		boolean result = true;
		boolean handled;
		if (this.inputMode == 1) {
			if (Utils.isDpadFire(action, keyCode) && this.midlet != null) {
				this.midlet.showRenameForm(this, this.name);
				handled = true;
				return handled;
			}

			handled = false;
			return handled;
		}

		// In canvas mode the shift key is swallowed without changing case.
		if (this.shiftCode != -1 && this.shiftCode == keyCode && this.inputMode == 2) {
			handled = true;
		} else if (keyCode == -3) {
			// Committing first makes the deletion remove the pending character after it is
			// counted, which keeps cursor and length in step.
			if (this.cursorState == 3) {
				this.commitPending();
			}

			this.handleKey(-1);
			handled = true;
		} else if (keyCode == -4) {
			// Index 10 inserts a space from mode-0 rows 0 to 2 ("0" from the numeric row), or
			// character code 10 in canvas mode; the spaceCode path below uses the same index.
			if (this.enterAccepts) {
				if (this.cursorState == 3) {
					this.commitPending();
				}
				result = true;
				this.handleKey(10);
			} else {
				// the key is still consumed while a multi-tap character is pending
				result = this.cursorState == 3;
			}
			handled = result;
		} else {
			// -1, -2 and -5 are reported as not consumed so that the caller can handle them.
			if (keyCode != -2 && keyCode != -1 && keyCode != -5) {
				if (this.inputMode == 2) {
					result = true;
					this.handleKey(keyCode);
				} else if (keyCode == this.shiftCode) {
					result = true;
					this.toggleCase();
				} else if (keyCode == this.spaceCode) {
					result = true;
					this.handleKey(10);
				} else if (keyCode == -8) {
					if (this.cursorState == 3) {
						this.commitPending();
					}
					result = true;
					this.handleKey(-1);
				} else {
					// Digit characters '0' to '9' (codes 48 to 57) become key indices 0 to 9; any
					// other key is left unconsumed.
					switch (keyCode) {
						case Canvas.KEY_NUM0:
							result = true;
							this.handleKey(0);
							break;
						case Canvas.KEY_NUM1:
							result = true;
							this.handleKey(1);
							break;
						case Canvas.KEY_NUM2:
							result = true;
							this.handleKey(2);
							break;
						case Canvas.KEY_NUM3:
							result = true;
							this.handleKey(3);
							break;
						case Canvas.KEY_NUM4:
							result = true;
							this.handleKey(4);
							break;
						case Canvas.KEY_NUM5:
							result = true;
							this.handleKey(5);
							break;
						case Canvas.KEY_NUM6:
							result = true;
							this.handleKey(6);
							break;
						case Canvas.KEY_NUM7:
							result = true;
							this.handleKey(7);
							break;
						case Canvas.KEY_NUM8:
							result = true;
							this.handleKey(8);
							break;
						case Canvas.KEY_NUM9:
							result = true;
							this.handleKey(9);
							break;
						default:
							result = false;
					}
				}
			} else {
				result = false;
			}

			handled = result;
		}

		return handled;
	}

	public final void paint(Graphics g, int x, int y, boolean focused) {
		// The absolute position is stored so that timer callbacks can repaint only this box.
		this.screenX = x + g.getTranslateX();
		this.screenY = y + g.getTranslateY();
		g.setColor(this.backgroundColor);
		g.fillRect(x, y, this.width, this.lineHeight);
		if (this.drawBorder) {
			g.setColor(13421772);
			g.drawRect(x - 1, y - 1, this.width + 1, this.lineHeight + 1);
		}
		g.setFont(this.font);
		String display;
		StringBuffer maskedText;
		int i;
		// While a commit task is pending, the uncounted character at index length is drawn too;
		// when masked it appears in clear after one asterisk per counted character.
		if (this.commitTask != null) {
			if (!this.masked) {
				display = new String(this.buffer, 0, this.length + 1);
			} else {
				maskedText = new StringBuffer();

				for (i = 0; i < this.length; ++i) {
					maskedText.append('*');
				}

				maskedText.append(this.buffer[this.length]);
				display = maskedText.toString();
			}
		} else if (!this.masked) {
			display = new String(this.buffer, 0, this.length);
		} else {
			maskedText = new StringBuffer();

			for (i = 0; i < this.length; ++i) {
				maskedText.append('*');
			}

			display = maskedText.toString();
		}

		i = 0;
		int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
		int textWidth = this.font.stringWidth(display);
		// Example: width 100 and reserved padding 20 leave 80 px, so text 95 px wide is clipped
		// and shifted left by 95 - 80 + 2 = 17 px to keep its end visible.
		int padding = this.width - this.padding;
		if (textWidth > padding) {
			i = 1;
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
			g.setClip(x, y, this.width, this.lineHeight);
			padding = textWidth - padding + 2;
		} else {
			padding = 0;
		}

		if (Utils.isNonEmpty(display)) {
			// Unfocused text and mode-1 text are drawn in a fixed grey, as is the placeholder;
			// anchor 20 is TOP|LEFT.
			if (focused && this.inputMode != 1) {
				g.setColor(this.textColor);
			} else {
				g.setColor(12500670);
			}

			g.drawString(display, x + 2 - padding, y, Graphics.TOP | Graphics.LEFT);
		} else if (this.placeholder != null) {
			g.setColor(12500670);
			g.drawString(this.placeholder, x + 4 - padding, y, Graphics.TOP | Graphics.LEFT);
		}

		// The cursor is always drawn after the end of the text, not at the cursor index, and is
		// hidden during blink-off (2) and a pending multi-tap (3).
		if (focused && (this.cursorState == 1 || this.cursorState == 0)) {
			int cursorX = x + textWidth + 2 - padding;
			g.setColor(0);
			g.drawLine(cursorX, y + 1, cursorX, y + this.lineHeight - 2);
		}

		Image img = null;
		if (focused) {
			switch (this.caseMode) {
				case 0:
					img = ImageCache.loadImage(82);
					break;
				case 1:
					img = ImageCache.loadImage(84);
					break;
				case 2:
					img = ImageCache.loadImage(32);
					break;
				case 3:
					img = ImageCache.loadImage(30);
			}

			// Restarts blinking when focus returns after stopBlink has dropped the timer.
			if (this.timer == null) {
				this.cursorVisible = focused;
				this.startBlink();
			}
		} else {
			switch (this.caseMode) {
				case 0:
					img = ImageCache.loadImage(81);
					break;
				case 1:
					img = ImageCache.loadImage(83);
					break;
				case 2:
					img = ImageCache.loadImage(31);
					break;
				case 3:
					img = ImageCache.loadImage(29);
			}
		}

		if (img != null) {
			// Anchor 24 is TOP|RIGHT, so the icon's right edge sits at the box's right side,
			// centred vertically.
			g.drawImage(img, x + this.width - 1, y + (this.lineHeight - img.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
		}

		if (i != 0) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		// toggleCursor reads this flag to stop blinking once the box has been painted unfocused.
		this.cursorVisible = focused;
	}

	/**
	 * True when the point lies in the box where it was last painted.
	 */
	public final boolean onPointerPressed(int x, int y) {
		return x >= this.screenX && x < this.screenX + this.width && y >= this.screenY && y < this.screenY + this.lineHeight;
	}

	public final void stopBlink() {
		// Cancelling the shared timer drops both tasks; a pending multi-tap character is then left
		// in the buffer without being counted.
		if (this.timer != null) {
			this.multiTapPending = false;
			this.timer.cancel();
			this.timer = null;
			this.commitTask = null;
			this.blinkTask = null;
			if (this.listener != null) {
				this.listener.repaintWith(this, this.screenX, this.screenY, this.width, this.lineHeight);
			}
		}

	}

	private void scheduleCommit() {
		if (this.timer == null) {
			this.timer = new Timer();
		}

		// Each multi-tap press restarts the one-second window, so the character is counted one
		// second after the last press.
		if (this.commitTask != null) {
			this.commitTask.cancel();
		}

		this.multiTapPending = true;
		this.cursorState = 3;
		this.commitTask = new TimerTask() {
			private final SearchBar searchBar;

			{
				this.searchBar = SearchBar.this;
			}

			public final void run() {
				this.searchBar.commitPending();
			}
		};
		this.timer.schedule(this.commitTask, 1000L);
	}

	public final synchronized void commitPending() {
		// Runs from the timer thread, from getText and before deletions; it counts the pending
		// character once, and only restarts blinking when nothing is pending.
		if (this.commitTask != null) {
			this.commitTask.cancel();
			this.commitTask = null;
			++this.cursor;
			++this.length;
			this.charIndex = 0;
			this.multiTapPending = false;
		}

		this.startBlink();
	}

	private void startBlink() {
		if (this.timer == null) {
			this.timer = new Timer();
		}

		if (this.blinkTask != null) {
			this.blinkTask.cancel();
		}

		this.cursorState = 1;
		this.blinkTask = new TimerTask() {
			private final SearchBar searchBar;

			{
				this.searchBar = SearchBar.this;
			}

			public final void run() {
				SearchBar.onBlinkTick(this.searchBar);
			}
		};
		// The first toggle comes after one second and then every second.
		this.timer.schedule(this.blinkTask, 1000L, 1000L);
		if (this.listener != null) {
			this.listener.repaintWith(this, this.screenX, this.screenY, this.width, this.lineHeight);
		}

	}

	private void toggleCursor() {
		if (this.cursorState == 2) {
			this.cursorState = 1;
		} else {
			this.cursorState = 2;
		}

		// Blinking stops once paint has recorded the box as unfocused; state 0 then draws the
		// cursor if focus returns.
		if (!this.cursorVisible) {
			this.stopBlink();
			this.cursorState = 0;
		}

		if (this.listener != null) {
			this.listener.repaintWith(this, this.screenX, this.screenY, this.width, this.lineHeight);
		}

	}

	public static void onBlinkTick(SearchBar searchBar) {
		searchBar.toggleCursor();
	}
}
