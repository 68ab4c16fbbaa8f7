/*
 * Parses a Set-Cookie style header value into Cookie objects and renders each one back as a
 * request-side string. parseSetCookieList drives the work through a one-element int array used as
 * a shared cursor. parseCookie reads name=value, then repeatedly asks parseAttributeName for the
 * next attribute and parseValue or parseHttpDate for its value, and every helper moves position[0]
 * past what it consumed. An Expires date becomes a Max-Age in seconds counted from the current GMT
 * time, and isExpired later compares the seconds elapsed since construction with that value.
 * Malformed input throws, which abandons the whole list.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class Cookie {

    /**
     * Only the parser creates cookies. createdAt is stamped here, so maxAge counts from parse time
     * rather than from when the header was received.
     */
    private Cookie(String name,
                   String value,
                   String domain,
                   String path,
                   int    version,
                   int    maxAge)
    {
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.path = path;
        this.version = version;
        this.maxAge = maxAge;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * Cookies are split only at a comma that follows a complete cookie; any other character there
     * ends the loop, and the rest of the string is ignored. The comma after the weekday in an
     * Expires date is consumed inside parseHttpDate and never reaches this check. Example: "a=1;
     * Path=/, b=2" gives two cookies, and an empty string gives an empty Vector.
     */
    public static Vector parseSetCookieList(String value) {
        Vector res = new Vector();
        int length = value.length();
        // Java passes ints by value, so the helpers share this one-element array as a cursor that
        // each of them advances.
        int[] position = new int[1];

        position[0] = 0;
        while (position[0] < length) {
            res.addElement(parseCookie(value, position));

            skipWhitespace(value, position);
            if (position[0] < length && value.charAt(position[0]) == ',') {
                position[0] = position[0] + 1;
                skipWhitespace(value, position);
            } else {
                break;
            }
        }
        return res;
    }

    private static Cookie parseCookie(String value, int[] position) {
        String name = null;
        String val = null;

        String domain = "";
        String path = "";

        int version = 0;
        // With no Max-Age or Expires, this default keeps isExpired false for any realistic
        // lifetime.
        int maxAge = Integer.MAX_VALUE;

        name = parseName(value, position);
        // parseName stops on the '=', so this steps over it. If there is no '=', the cursor ends
        // past the end and parseValue throws.
        position[0] = position[0] + 1;
        val = parseValue(value, position);

        String aName = null;
        // The loop ends when parseAttributeName returns null, which happens at the end of the
        // string, at the comma before the next cookie, or when only blanks follow a ';'.
        while ((aName = parseAttributeName(value, position)) != null) {
            String lower = aName.toLowerCase();
            // Steps over the '=' after the attribute name. Attribute names are lowercased, so
            // "Path" and "PATH" both match.
            position[0] = position[0] + 1;
            skipWhitespace(value, position);
            if ("domain".equals(lower)) {
                domain = parseValue(value, position);
            } else if ("path".equals(lower)) {
                path = parseValue(value, position);
            } else if ("version".equals(lower)) {
                version = Integer.parseInt(parseValue(value, position));
            } else if ("max-age".equals(lower)) {
                maxAge = Integer.parseInt(parseValue(value, position));
            } else if ("expires".equals(lower)) {
                // The date minus the current GMT time gives milliseconds, which are then cut to
                // whole seconds. A date 90 s ahead gives 90000 ms, so maxAge is 90. A past date is
                // clamped to 0, so the cookie counts as expired once a full second has elapsed.
                long timeDifference = parseHttpDate(value, position) - Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
                timeDifference /= 1000;
                maxAge = (int) Math.max(timeDifference, 0);
            }
        }

        return new Cookie(name, val, domain, path, version, maxAge);
    }

    /**
     * Returns null at the end of the string or when the next non-blank character is ',', leaving
     * that comma for parseSetCookieList. On ';' it skips the separator and any blanks, then
     * returns the text up to the next '='. Any other character throws.
     */
    private static String parseAttributeName(String setCookie, int[] position) {
        int start = position[0];
        int length = setCookie.length();

        if (start >= length) {
            return null;
        }
        skipWhitespace(setCookie, position);
        int current = position[0];
        if (current < length && setCookie.charAt(current) != ',') {
            if (current < length && setCookie.charAt(current) == ';') {
                position[0] = position[0] + 1;
                skipWhitespace(setCookie, position);
                current = position[0];
                if (current >= length) {
                    return null;
                }
                return parseName(setCookie, position);
            } else {
                throw new IllegalArgumentException();
            }
        }
        return null;
    }

    /**
     * A quoted value runs to the closing quote and is returned without the quotes, with the cursor
     * placed after the closing quote. An unquoted value stops at ';', ',', space or tab. A cursor
     * already at the end throws, so "a=" at the very end of the input is rejected, while an empty
     * result such as "" gives the empty string.
     */
    private static String parseValue(String setCookie, int[] position) {
        char current = ' ';

        int start = position[0];

        int length = setCookie.length();

        int end = 0;

        boolean qMark = false;

        if (start >= length) {
            throw new IllegalArgumentException();
        }
        current = setCookie.charAt(start);
        if (current == '"') {
            qMark = true;
            ++start;
            end = start;
            while (end < length) {
                current = setCookie.charAt(end);
                if (current == '"') {
                    break;
                }
                end++;
            }
        } else {
            end = start;
            while (end < length) {
                current = setCookie.charAt(end);
                if (current == ';'
                        || current == ','
                        || current == ' '
                        || current == '\t') {
                    break;
                }
                end++;
            }
        }

        // the closing quote is consumed but not part of the value
        int valueEnd = end;
        if (qMark) {
            // An opening quote with no closing quote is rejected.
            if (end == length) {
                throw new IllegalArgumentException();
            }
            current = setCookie.charAt(end);
            if (current != '"') {
                throw new IllegalArgumentException();
            }
            end++;
        }
        position[0] = end;
        if (valueEnd - start > 0) {
            return setCookie.substring(start, valueEnd);
        } else {
            return "";
        }
    }

    // Parses dates of the form "Wdy, DD-Mon-YYYY HH:MM:SS GMT".
    private static long parseHttpDate(String value, int[] position) {
        // Fields are read at fixed offsets, so the day must be two digits and the year four, and
        // the text after the seconds is skipped without being checked. At the end of the string
        // the method returns 0, which the caller turns into maxAge 0. Because the calendar starts
        // from the current time, any field not set here, such as milliseconds, keeps its current
        // value.
        Calendar myCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int index = position[0];
        if (index >= value.length()) {
            return 0;
        }
        int day = 0;
        String endToken = null;

        endToken = value.substring(index, index + 3);
        endToken = endToken.toLowerCase();
        // Weekday names map to Calendar's constants, where Sunday is 1 and Saturday is 7.
        if (endToken.equals("mon")) {
            day = 2;
        } else if (endToken.equals("tue")) {
            day = 3;
        } else if (endToken.equals("wed")) {
            day = 4;
        } else if (endToken.equals("thu")) {
            day = 5;
        } else if (endToken.equals("fri")) {
            day = 6;
        } else if (endToken.equals("sat")) {
            day = 7;
        } else if (endToken.equals("sun")) {
            day = 1;
        } else {
            throw new IllegalArgumentException();
        }
        myCalendar.set(Calendar.DAY_OF_WEEK, day);

        index = index + 3;

        char current = value.charAt(index);
        if (current != ',') {
            throw new IllegalArgumentException();
        }

        current = value.charAt(index + 1);
        if (current != ' ') {
            throw new IllegalArgumentException();
        }

        index = index + 2;

        int date = Integer.parseInt(value.substring(index, index + 2));
        myCalendar.set(Calendar.DATE, date);

        index = index + 2;

        current = value.charAt(index);
        if (current != '-') {
            throw new IllegalArgumentException();
        } else {
            index++;
        }

        int month;
        String monthStr = value.substring(index, index + 3);
        monthStr = monthStr.toLowerCase();
        // Calendar months are zero-based, so January is 0.
        if (monthStr.equals("jan")) {
            month = 0;
        } else if (monthStr.equals("feb")) {
            month = 1;
        } else if (monthStr.equals("mar")) {
            month = 2;
        } else if (monthStr.equals("apr")) {
            month = 3;
        } else if (monthStr.equals("may")) {
            month = 4;
        } else if (monthStr.equals("jun")) {
            month = 5;
        } else if (monthStr.equals("jul")) {
            month = 6;
        } else if (monthStr.equals("aug")) {
            month = 7;
        } else if (monthStr.equals("sep")) {
            month = 8;
        } else if (monthStr.equals("oct")) {
            month = 9;
        } else if (monthStr.equals("nov")) {
            month = 10;
        } else if (monthStr.equals("dec")) {
            month = 11;
        } else {
            throw new IllegalArgumentException();
        }
        myCalendar.set(Calendar.MONTH, month);

        index = index + 3;

        current = value.charAt(index);
        if (current != '-') {
            throw new IllegalArgumentException();
        } else {
            index++;
        }

        int year = Integer.parseInt(value.substring(index, index + 4));
        myCalendar.set(Calendar.YEAR, year);

        // Skips the four year digits and the blank before the hour.
        index = index + 5;
        int hour = Integer.parseInt(value.substring(index, index + 2));
        myCalendar.set(Calendar.HOUR_OF_DAY, hour);

        index = index + 2;
        current = value.charAt(index);
        if (current != ':') {
            throw new IllegalArgumentException();
        } else {
            index++;
        }

        int min = Integer.parseInt(value.substring(index, index + 2));
        myCalendar.set(Calendar.MINUTE, min);

        index = index + 2;
        current = value.charAt(index);
        if (current != ':') {
            throw new IllegalArgumentException();
        } else {
            index++;
        }

        int sec = Integer.parseInt(value.substring(index, index + 2));
        myCalendar.set(Calendar.SECOND, sec);

        index = index + 2;
        // Skips the blank and the three-letter zone name, leaving the cursor on the following ';'
        // or ','. The zone is not checked, and the calendar is always GMT.
        index = index + 4;

        position[0] = index;
        return myCalendar.getTime().getTime();
    }

    /**
     * The name is taken as-is up to '=', so "a =1" yields "a ". It returns null for an empty name,
     * as in "=v", and throws when the cursor is already at the end.
     */
    private static String parseName(String setCookie, int[] position) {
        int start = position[0];
        int length = setCookie.length();
        int end = start;
        if (start >= length) {
            throw new IllegalArgumentException();
        }
        char current = ' ';
        while (end < length) {
            current = setCookie.charAt(end);
            if (current == '=') {
                break;
            }
            end++;
        }
        position[0] = end;
        if (end - start > 0) {
            return setCookie.substring(start, end);
        } else {
            return null;
        }
    }

    /**
     * Only space and tab count as blanks. The cursor stops on the first other character or at the
     * end.
     */
    private static void skipWhitespace(String setCookie, int[] position) {
        int current = position[0];
        int length = setCookie.length();
        char c = ' ';
        while (current < length) {
            c = setCookie.charAt(current);
            if (c != ' ' && c != '\t') {
                break;
            }
            current++;
        }
        position[0] = current;
    }

    /**
     * Whole seconds are compared strictly. With maxAge 60, the cookie is still valid after 60.9 s
     * (60 is not greater than 60) and is expired at 61 s.
     */
    public final boolean isExpired() {
        long now = System.currentTimeMillis();
        long passedTimeSeconds = (now - createdAt) / 1000;
        return passedTimeSeconds > maxAge;
    }

    /**
     * Writes an optional $Version="n"; prefix, then name="value", then $Path and $Domain only when
     * they are non-empty. Example: version 1, name a, value 1, path "/" gives $Version="1"; a="1";
     * $Path="/".
     */
    public final String toString() {
        StringBuffer b = new StringBuffer();
        if (this.version != 0) {
            b.append("$Version=\"");
            b.append(this.version);
            b.append("\"; ");
        }
        b.append(this.name);
        b.append("=\"");
        b.append(this.value);
        b.append('"');
        if (this.path.length() > 0) {
            b.append("; $Path=\"");
            b.append(this.path);
            b.append('"');
        }
        if (this.domain.length() > 0) {
            b.append("; $Domain=\"");
            b.append(this.domain);
            b.append('"');
        }
        return b.toString();
    }


    /**
     * domain and path default to "" when absent, and maxAge is in seconds counted from createdAt.
     */
    public String name;
    private String value;
    public String domain;
    public String path;
    private int version;
    public int maxAge;
    private long createdAt;
}
