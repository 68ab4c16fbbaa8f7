/*
 * Multi-tap text entry: repeated presses of one key cycle through its characters, shown as
 * composing text until a different key, a command key or the timer resolves them. Key tables for
 * the digits, # and * (plus an optional space key) are built from configuration, and a
 * configuration event rebuilds them through callSerially. onEvent turns command and navigation
 * codes into parent actions after flushing any pending character, and looks up all other keys
 * through findCandidates. getInstance creates one shared instance lazily.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class MultiTapHandler extends BaseItem implements PlayerListener2, ProgressListener {
    private static BaseItem instance;

    /**
     * Editable only for item counts 1, 4 and 5, the same counts onShow accepts.
     */
    public final boolean isEditable() {
        switch (getItemCount()) {
            case 1:
            case 4:
            case 5:
                return true;
        }
        return false;
    }

    /**
     * Table 0 maps each key to its own character, and tables 1 and 2 hold the configured lower-
     * and upper-case sequences. Values are arrays of one-character strings keyed by Integer key
     * code.
     */
    private Hashtable[] charMaps;
    /**
     * Delay before a pending character is resolved; the constructor sets 750 ms.
     */
    private long timeoutMs;
    private String pendingText;
    private String[] pendingCandidates;
    /**
     * Index of the candidate shown on the next press of lastKey.
     */
    private int cycleIndex;
    private int lastKey;
    private int pendingKey;
    private ScheduledEvent pendingTimer;
    /**
     * When true, findCandidates compares the key code with each entry's first character, ignoring
     * case, instead of looking the code up directly.
     */
    private boolean matchAnyChar;

    public MultiTapHandler() {
        charMaps = new Hashtable[4];
        selectedIndex = 1;
        timeoutMs = 750L;
        buildMaps();
        AppConfig.getInstance().schedule(this);
    }

    public static BaseItem getInstance() {
        if (instance == null)
            instance = new MultiTapHandler();
        return instance;
    }

    /**
     * Configuration changes rebuild the tables through callSerially rather than on the calling
     * thread.
     */
    public final void onEvent(int source, Flag sender, Object data, Object extra) {
        BaseMidlet.getInstance().callSerially(new Runnable() {
            private final MultiTapHandler owner;

            {
                owner = MultiTapHandler.this;
            }

            public final void run() {
                owner.reloadMaps();
            }
        });
    }

    public final void reloadMaps() {
        buildMaps();
    }

    /**
     * Entries are only added or overwritten, so a key dropped from configuration keeps its earlier
     * mapping.
     */
    private void buildMaps() {
        AppConfig config = AppConfig.getInstance();
        for (int i = 48; i <= 57; i++) // digits
            addCharMappings(config, i);

        addCharMappings(config, 35); // #
        addCharMappings(config, 42); // *
        addSpaceMapping();
    }

    /**
     * Table 0 gets the key's own character. Tables 1 and 2 take the char.map.lower. and
     * char.map.upper. values for that character, and an empty value is skipped.
     */
    private void addCharMappings(AppConfig config, int code) {
        char c = (char) code;
        putMapping(0, code, String.valueOf(c));
        putMapping(1, code, config.get("char.map.lower." + c));
        putMapping(2, code, config.get("char.map.upper." + c));
    }

    /**
     * If qwerty.space.code is non-zero, a space is put in front of that key's lower and upper
     * sequences unless they already contain one. A key with no sequence gets just a space, and
     * "abc" becomes " abc".
     */
    private void addSpaceMapping() {
        int code;
        if ((code = AppConfig.getInstance().getInt("qwerty.space.code", 0)) == 0)
            return;
        String[] lower;
        if ((lower = findCandidates(1, code)) == null || !containsChar(lower, ' '))
            putMapping(1, code, (new StringBuffer()).append(" ").append(joinStrings(lower)).toString());
        String[] upper;
        if ((upper = findCandidates(2, code)) == null || !containsChar(upper, ' '))
            putMapping(2, code, (new StringBuffer()).append(" ").append(joinStrings(upper)).toString());
    }

    private static boolean containsChar(String[] seqs, char c) {
        for (int i = 0; i < seqs.length; i++)
            if (seqs[i].indexOf(c) != -1)
                return true;

        return false;
    }

    private static String joinStrings(String[] parts) {
        if (parts == null)
            return "";
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++)
            buffer.append(parts[i]);

        return buffer.toString();
    }

    /**
     * Splits text into one-character strings, so "abc" is stored as {"a","b","c"}; any earlier
     * entry for the key is replaced.
     */
    private void putMapping(int table, int key, String text) {
        if (!TextUtils.isNotEmpty(text))
            return;
        if (charMaps[table] == null)
            charMaps[table] = new Hashtable();
        int length;
        String[] seqs = new String[length = text.length()];
        for (int k = 0; k < length; k++)
            seqs[k] = text.substring(k, k + 1);

        charMaps[table].put(new Integer(key), seqs);
    }

    /**
     * Returns null when the table was never built or no entry matches. In the first-character
     * mode, the first match in Hashtable enumeration order wins.
     */
    private String[] findCandidates(int table, int key) {
        Hashtable map;
        if ((map = charMaps[table]) == null)
            return null;
        String[] found = null;
        if (matchAnyChar) {
            Enumeration entries = map.elements();
            String[] candidate;
            do {
                if (!entries.hasMoreElements())
                    break;
                candidate = (String[]) entries.nextElement();
                if (Character.toLowerCase((char) key) == Character.toLowerCase(candidate[0].charAt(0))) {
                    found = candidate;
                    break;
                }
            } while (true);
        } else {
            found = (String[]) map.get(new Integer(key));
        }
        if (found == null)
            return null;
        return found;
    }

    public final boolean isSelectable() {
        return false;
    }

    /**
     * Resets cycling and sets the lookup mode from the item count: counts 1 and 4 look up by key
     * code, count 5 by first character, and any other count throws ErrorCodeException.
     */
    public final void onShow() {
        cycleIndex = 0;
        switch (getItemCount()) {
            case 1:
            case 4:
                matchAnyChar = false;
                return;

            case 5:
                matchAnyChar = true;
                return;
        }
        throw new ErrorCodeException(101001);
    }

    /**
     * A kind-1 event only clears pendingKey, which makes a later timeout commit the composing
     * character instead of a digit.
     */
    public final void onEvent(UiCommand e) {
        if (e.kind == 1) {
            pendingKey = 0;
            return;
        }
        int count;
        // Command and navigation codes commit any pending character first. Only -4 skips its
        // action when a character was committed. The first group breaks instead of returning, so
        // those codes also go through the lookup below.
        switch (count = e.count) {
            case -10004:
            case -10003:
            case -7:
            case -6:
            case 27:
                flushPending();
                parent.handleAction(6, e);
                break;

            case -10000:
                flushPending();
                parent.handleAction(7, null);
                return;

            case -5:
            case 10:
            case 13:
                flushPending();
                parent.handleAction(5, null);
                return;

            case -4:
                if (!flushPending())
                    parent.handleAction(0, null);
                return;

            case -3:
                flushPending();
                parent.handleAction(1, null);
                return;

            case -2:
                flushPending();
                parent.handleAction(3, null);
                return;

            case -1:
                flushPending();
                parent.handleAction(2, null);
                return;

            case 8:
                flushPending();
                parent.handleAction(4, null);
                return;
        }
        if (e.flagged)
            return;
        int table;
        // Table 3 uses the upper-case table for this key and switches the parent to input mode 1.
        if ((table = selectedIndex) == 3) {
            table = 2;
            parent.setInputMode(1);
        }
        String[] candidates;
        if ((candidates = findCandidates(table, count)) == null)
            return;
        // A different key commits the previous key's pending character before cycling starts
        // again.
        if (count != lastKey) {
            if (lastKey != 0)
                flushPending();
            lastKey = count;
        }
        pendingText = null;
        pendingCandidates = null;
        String text;
        // Stored arrays are never empty, because putMapping skips empty text.
        if ((text = candidates[cycleIndex]) == null || candidates.length == 0)
            return;
        // A key with one candidate inserts it at once, with no composing text and no timer.
        if (candidates.length == 1) {
            parent.insertText(text);
            return;
        }
        // Advance and wrap for the next press: with a, b and c, four presses show a, b, c and then
        // a again.
        cycleIndex++;
        if (cycleIndex == candidates.length)
            cycleIndex = 0;
        pendingKey = count;
        pendingCandidates = candidates;
        pendingText = text;
        parent.setComposingText(text);
        startTimer();
    }

    private void commitText(String s) {
        cancelTimer();
        parent.insertText(s);
        pendingText = null;
        pendingCandidates = null;
        lastKey = 0;
        pendingKey = 0;
        cycleIndex = 0;
    }

    /**
     * Inserts any composing character and resets cycling; the result says whether anything was
     * inserted.
     */
    private boolean flushPending() {
        boolean flushed = false;
        cycleIndex = 0;
        if (pendingText != null) {
            parent.insertText(pendingText);
            pendingText = null;
            pendingCandidates = null;
            flushed = true;
        }
        cancelTimer();
        lastKey = 0;
        pendingKey = 0;
        return flushed;
    }

    /**
     * Only the most recently started timer counts. If pendingKey is still set, the key's first
     * digit candidate is committed. Otherwise, or when there is no digit, the composing character
     * is flushed.
     */
    public final void onProgress(ScheduledEvent timer, long elapsed) {
        if (timer == pendingTimer) {
            String text = null;
            if (pendingKey != 0)
                text = firstNumericCandidate(pendingCandidates);
            if (text == null) {
                flushPending();
                return;
            }
            commitText(text);
        }
    }

    private void startTimer() {
        cancelTimer();
        pendingTimer = new ScheduledEvent(timeoutMs, this);
        BaseMidlet.getInstance().scheduleEvent(pendingTimer);
    }

    private void cancelTimer() {
        if (pendingTimer != null) {
            pendingTimer.invalidate();
            pendingTimer = null;
        }
    }

    /**
     * Returns the first candidate that starts with a digit, so {"a","b","2"} gives "2"; with no
     * such candidate it returns null.
     */
    private static String firstNumericCandidate(String[] candidates) {
        if (candidates == null)
            return null;
        for (int i = 0; i < candidates.length; i++) {
            String candidate;
            if ((candidate = candidates[i]).length() > 0 && Character.isDigit(candidate.charAt(0)))
                return candidate;
        }

        return null;
    }

    /**
     * Returns a soft-key image for slots 0 to 3, with the variant chosen by modifier bit 0x100.
     * Slot 0 gives -4 or -5, and each later slot uses codes two lower. Any other slot gives null.
     */
    public final ImageHolder createSubItem(int slot, int modifiers) {
        BaseMidlet host;
        WidgetFactory factory = (host = BaseMidlet.getInstance()).screenFactory;
        int code = -1;
        switch (slot) {
            case 0:
                if ((modifiers & 0x100) != 0)
                    code = -4;
                else
                    code = -5;
                break;
            case 1:
                if ((modifiers & 0x100) != 0)
                    code = -6;
                else
                    code = -7;
                break;
            case 2:
                if ((modifiers & 0x100) != 0)
                    code = -8;
                else
                    code = -9;
                break;
            case 3:
                if ((modifiers & 0x100) != 0)
                    code = -10;
                else
                    code = -11;
                break;
        }
        if (code != -1)
            return factory.getSoftKeyImage(code);
        return null;
    }
}
