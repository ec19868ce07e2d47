/*
 * Converts between date strings and Date values. Parsing always reads text in the CET zone and
 * returns null instead of throwing on bad input. Reformatting parses first and then applies the
 * default locale's date-only format, so a null or unparsable string gives null.
 */
package com.brinerex.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static Date parseDate(String dateStr, String formatStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatStr, Locale.getDefault());
        // Text with no zone of its own is read as CET time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
        Date date = null;
        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
        }
        return date;
    }

    public static Date parseDefaultDate(String dateStr) {
        return parseDate(dateStr, "yyyy-MM-dd HH:mm:ss");
    }

    public static String reformatDate(String dateStr, String formatStr) {
        if (dateStr == null)
            return null;

        Date date = parseDate(dateStr, formatStr);
        if (date != null) {
            // Only the date is kept, in the default locale's medium style; the time of day is
            // dropped.
            DateFormat appDateFormat = DateFormat.getDateInstance();
            return appDateFormat.format(date);
        }

        return null;
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }

    public static String reformatDefaultDate(String dateStr) {
        return reformatDate(dateStr, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted as 01:02:05;
     * hours do not wrap at 24.
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds %= 60;

        return String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
    }
}
