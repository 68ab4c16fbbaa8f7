/*
 * Turns a free-form date string into GMT milliseconds counted from the day that
 * JD_EPOCH_OFFSET_1970 names. The static parse method builds a throwaway instance whose
 * constructor runs parseFields, a single left-to-right scan that either fills the date, time and
 * zone fields or throws IllegalArgumentException. parse then calls getTime, which adds the time of
 * day to the day count from toEpochDay and julianDayToMillis and removes the zone offset. Words
 * are looked up in keywords, and the entry at the same index of keywordValues says what the word
 * does, so the two arrays must stay aligned.
 */
package unnamed;

import java.util.Hashtable;

public final class DateParser {

    private final static Hashtable zoneOffsets = new Hashtable();

    /*
     * Linear list of keywords and their values.
     */
    private final static String[] keywords = { "am", "pm", "monday", "tuesday",
            "wednesday", "thursday", "friday", "saturday", "sunday", "january",
            "february", "march", "april", "may", "june", "july", "august",
            "september", "october", "november", "december", "gmt", "ut", "utc",
            "est", "edt", "cst", "cdt", "mst", "mdt", "pst", "pdt" };

    /*
     * And their values
     */
    private final static int[] keywordValues = { 14, 1, 0, 0, 0, 0, 0, 0, 0, 2,
            3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 10000, 10000, 10000, 10000
                    + 5 * 60, 10000 + 4 * 60, 10000 + 6 * 60, 10000 + 5 * 60,
            10000 + 7 * 60, 10000 + 6 * 60, 10000 + 8 * 60, 10000 + 7 * 60 };

    // 01 00 00 1970 in julian day
    private final static long JD_EPOCH_OFFSET_1970 = 2440588L;

    private final static int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31,
            30, 31, 30, 31 };
    
    /**
     * Days before each zero-based month in a common year, e.g. index 2 holds 31 + 28 = 59; the
     * leap table is one larger from index 2 on.
     */
    private final static int[] daysBeforeMonth = { 0, 31, 59, 90, 120, 151,
            181, 212, 243, 273, 304, 334 };

    private final static int[] daysBeforeMonthLeap = { 0, 31, 60, 91, 121, 152,
            182, 213, 244, 274, 305, 335 };

    static {
        zoneOffsets.put("GMT", new Integer(0));
        zoneOffsets.put("UT", new Integer(0));
        zoneOffsets.put("UTC", new Integer(0));
        zoneOffsets.put("PST", new Integer(-28800000));
        zoneOffsets.put("PDT", new Integer(-25200000));
        zoneOffsets.put("JST", new Integer(32400000));
    }

    /**
     * month is zero-based, 0 to 11; these fields are assigned only on the success path of
     * parseFields.
     */
    private int year, month, day;

    private int hour, minute, second, millis;

    /**
     * Offset east of GMT in milliseconds; getTime subtracts it, so an input zone of -0500 stores
     * -18,000,000 and moves the result five hours later.
     */
    private int zoneOffsetMillis;

    private DateParser(String s) {
        parseFields(s);
    }

    /**
     * Throws IllegalArgumentException for any string the scan rejects; null is read as an empty
     * string and ends in that exception too.
     */
    public final static long parse(String s) {
        return new DateParser(s).getTime();
    }

    private long getTime() {
        long rv = 0;

        // The time of day fits in an int: at most 23:59:59 gives 86,399,000 ms.
        rv += (((hour * 60) + minute) * 60 + second) * 1000 + millis;
        rv += julianDayToMillis(toEpochDay(year, month, day));

        // convert to gmt
        rv -= zoneOffsetMillis;

        return rv;
    }

    // returns the julian day number of the given date
    private final static long toEpochDay(int date_year, int date_month,
            int date_day) {
        // beware the rounding divisions made with negative values
        // precondition : date_year > 0 ...

        boolean leap = date_year % 4 == 0;

        // Counts days from the years before date_year: 365 per year plus one leap day per fourth
        // year, corrected on the next line for century years. parseFields only stores years of
        // 1583 or more, so date_year - 1 is positive here.
        long epoch_day = 365L * (date_year - 1) + 1721423L
                + floorDiv(date_year - 1, 4);
        epoch_day += (floorDiv(date_year - 1, 400) - floorDiv(date_year - 1,
                100) + 2);// years multiple of 400 are leap

        // A leap year is divisible by 4 and not a century year unless also divisible by 400; a
        // year divisible by 100 but not by 400 takes the common table. date_month must be 0 to 11.
        epoch_day += (leap && !(date_year % 100 == 0 && date_year % 400 != 0)) ? daysBeforeMonthLeap[date_month]
                : daysBeforeMonth[date_month];

        epoch_day += date_day;

        return epoch_day;
    }

    private final static long julianDayToMillis(long epoch_day) {
        // Subtracts the day number of JD_EPOCH_OFFSET_1970 and scales days to milliseconds in long
        // arithmetic so large day counts do not overflow an int.
        long rv = epoch_day - JD_EPOCH_OFFSET_1970;
        return rv * 24L * 60L * 60L * 1000L;
    }

    private final static long floorDiv(long dividend, long divisor) {
        // Java division truncates toward zero, so negative dividends take the other branch; e.g.
        // floorDiv(-1, 4) gives 0 / 4 - 1 = -1, the floor of -0.25. Assumes divisor > 0.
        if (dividend >= 0)
            return dividend / divisor;
        else
            // for divisor > 0 and right
            //   negative dividend : floor(dividend/divisor) == (dividend +
            // 1)/divisor - 1
            return (dividend + 1) / divisor - 1;
    }

    private void parseFields(String s) {
        byte mon = -1, mday = -1;
        int hour = -1, min = -1, second = -1;
        int year = -1;
        char prevc = 0;
        int i = 0;
        int n = -1;
        int tzoffset = -1;
        char c = 0;

        // Working values start at -1, meaning not seen yet; a null string gives length zero and
        // falls straight to the final check.
        int limit = (s != null) ? s.length() : 0;

        while (i < limit) {
            c = s.charAt(i++);
            if (c <= ' ' || c == ',')
                continue;

            // Parenthesised text is skipped with nesting tracked by depth; an unclosed comment
            // consumes the rest of the string.
            if (c == '(') { // skip comments
                int depth = 1;
                while (i < limit) {
                    c = s.charAt(i++);
                    if (c == '(')
                        depth++;
                    else if (c == ')') {
                        depth--;
                        if (depth <= 0)
                            break;
                    }
                }
                continue;
            }
            if ('0' <= c && c <= '9') {
                n = c - '0';
                // After this loop c holds the first character after the number, or the last digit
                // when the number ends the string; the checks below rely on that.
                while (i < limit && '0' <= (c = s.charAt(i)) && c <= '9') {
                    n = n * 10 + c - '0';
                    i++;
                }

                // A number after '+' is always a zone offset; a number after '-' counts as one
                // only once a year has been read, so before that a '-' is just a separator.
                if (prevc == '+' || (prevc == '-' && year >= 0)) { // is zone ?
                    // Values under 24 are whole hours, larger ones are hhmm: 5 becomes 300 minutes
                    // and 0530 (read as 530) becomes 5 * 60 + 30 = 330.
                    if (n < 24)
                        n = 60 * n; // EG. "GMT-3"
                    else
                        n = 60 * (n / 100) + (n % 100);

                    // tzoffset is kept in minutes west of GMT, the same sign the zone keywords
                    // use, so '+' negates: +0900 stores -540.
                    if (prevc == '+')
                        n = -n;
                    // A second numeric zone is refused once a nonzero offset is set; a zero
                    // offset, such as from GMT, may still be replaced by a following number.
                    if (tzoffset != 0 && tzoffset != -1)
                        throw new IllegalArgumentException();
                    tzoffset = n;
                    prevc = 0;
                    continue;
                }

                prevc = 0;

                // Any number of 70 or more is a year and must be followed by whitespace, ',', '/'
                // or the end; a second year is refused, and two-digit values 70 to 99 get 1900
                // added.
                if (n >= 70) { // is year ?
                    if (year >= 0 || !(c <= ' ' || c == ',' || c == '/'
                            || i >= limit))
                        throw new IllegalArgumentException();

                    year = n < 100 ? n + 1900 : n;
                } else if (c == ':') {
                    // Numbers followed by ':' fill the hour, then the minute; a third one raises
                    // an error.
                    if (hour < 0) {
                        hour = (byte) n;
                    } else if (min < 0) {
                        min = (byte) n;
                    } else
                        throw new IllegalArgumentException();
                } else if (c == '/') {
                    // Numbers followed by '/' fill the month, stored zero-based as n - 1, then the
                    // day of month.
                    if (mon < 0) {
                        mon = (byte) (n - 1);
                    } else if (mday < 0) {
                        mday = (byte) n;
                    } else {
                        throw new IllegalArgumentException();
                    }
                } else if (i < limit && c != ',' && c > ' ' && c != '-') {
                    // Any other character directly after a small number, except '-', is rejected.
                    throw new IllegalArgumentException();
                } else if (hour >= 0 && min < 0) {// is minute ?
                    // A bare small number is the minute after an hour, the second after a minute,
                    // and otherwise the day of month; in "10:30:15" the ':' rules take 10 and 30,
                    // and 15 lands here as the second.
                    min = (byte) n;
                } else if (min >= 0 && second < 0) { // is seconds ?
                    second = (byte) n;
                } else if (mday < 0) {
                    mday = (byte) n;
                } else {
                    throw new IllegalArgumentException();
                }
                prevc = 0;
            } else if (c == '/' || c == ':' || c == '+' || c == '-') {
                // Only '+' and '-' are checked later; '/' and ':' just keep a following number
                // from being read as a zone.
                prevc = c;
            } else {
                // A word starts at st and runs over ASCII letters only.
                int st = i - 1;

                while (i < limit) {
                    c = s.charAt(i);
                    if (!(('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')))
                        break;
                    i++;
                }

                // A single character, whether a lone letter or a symbol not followed by letters,
                // is rejected.
                if (i <= st + 1)
                    throw new IllegalArgumentException();

                int k = keywords.length;
                while (--k >= 0) {
                    // A case-insensitive prefix test: the word must match the start of a keyword,
                    // so "Mon" or "JAN" are accepted. The scan runs from the last keyword down and
                    // takes the first hit.
                    if (keywords[k].regionMatches(true, 0, s, st, i - st)) {
                        int action = keywordValues[k];
                        // Values: 0 is a weekday and is ignored, 1 is pm, 14 is am, 2 to 13 is a
                        // month (mon = value - 2), and 10000 plus minutes west is a zone; e.g.
                        // "edt" gives 10000 + 240, so tzoffset becomes 240.
                        if (action == 0)
                            prevc = 0;
                        else if (action == 1) { // pm
                            // The hour must already be read and lie in 1 to 12; pm adds 12 except
                            // at 12, so 3 pm becomes 15.
                            if (hour > 12 || hour < 1) {
                                throw new IllegalArgumentException();
                            } else if (hour < 12) {
                                hour += 12;
                            }
                            prevc = 0;
                        } else if (action == 14) { // am
                            // am maps 12 to 0 and leaves 1 to 11 unchanged.
                            if (hour > 12 || hour < 1) {
                                throw new IllegalArgumentException();
                            } else if (hour == 12) {
                                hour = 0;
                            }
                            prevc = 0;
                        } else if (action <= 13) { // month!
                            // A second month word, or one after a numeric month, is refused.
                            if (mon < 0) {
                                mon = (byte) (action - 2);
                            } else {
                                throw new IllegalArgumentException();
                            }
                            prevc = 0;
                        } else {
                            tzoffset = action - 10000;
                            prevc = 0;
                        }
                        break;
                    }
                }
                if (k < 0)
                    throw new IllegalArgumentException(); // unknown word
            }
        }

        // Success needs a year of at least 1583, a month and a day; missing time parts become 0.
        if (year >= 1583 && mon >= 0 && mon <= 11 && mday >= 0) {
            if (second < 0)
                second = 0;
            if (min < 0)
                min = 0;
            if (hour < 0)
                hour = 0;

            this.year = year;
            this.month = mon;
            this.day = mday;
            this.hour = hour;
            // No zone means GMT; otherwise minutes west become milliseconds east, e.g. tzoffset
            // 300 gives -18,000,000.
            this.zoneOffsetMillis = (tzoffset == -1) ? 0 : -tzoffset*60*1000;
            this.minute = min;
            this.second = second;
            this.millis = 0;

            return; // no more data to read
        }

        throw new IllegalArgumentException();
    }
}
