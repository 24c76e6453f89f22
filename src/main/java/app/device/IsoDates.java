/*
 * Parses an ISO 8601 date or date-time starting at a ParsePosition with one regular expression,
 * and turns the groups into an instant through a strict GregorianCalendar in the matched zone.
 * Absent time parts count as zero, and the position moves past the match so the caller can read
 * on.
 */
package app.device;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 dates as GPX files write them: "2020-05-01", "2020-05-01T10:15:30Z",
 * "2020-05-01T10:15:30.250+02:00". Without a zone the time is UTC.
 */
public final class IsoDates {

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                    + "(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private IsoDates() {
    }

    /** Parses from pos on and moves pos past the date; throws when no date starts there. */
    public static Date parse(String date, ParsePosition pos) throws ParseException {
        Matcher m = ISO.matcher(date);
        m.region(pos.getIndex(), date.length());
        // lookingAt needs the date to begin at pos but lets other text follow it.
        if (!m.lookingAt()) {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException("not an ISO 8601 date: " + date, pos.getIndex());
        }
        String zone = m.group(8);
        TimeZone tz = TimeZone.getTimeZone(zone == null || "Z".equals(zone) ? "UTC" : "GMT" + zone);
        Calendar cal = new GregorianCalendar(tz);
        cal.setLenient(false);
        // clear resets every field, so the milliseconds stay 0 without a fraction instead of
        // keeping those of the current time.
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                number(m.group(4)), number(m.group(5)), number(m.group(6)));
        String fraction = m.group(7);
        if (fraction != null) {
            // The fraction is padded and cut to three digits: "5" gives 500 ms and "123456" gives
            // 123.
            cal.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "00").substring(0, 3)));
        }
        pos.setIndex(m.end());
        return cal.getTime();
    }

    private static int number(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }
}
