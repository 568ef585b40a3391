package com.velnemex.velnemex.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility methods for dealing with dates and times
 */
public class DateUtil {
    /**
     * Given a date/time string in the UTC time zone, return a string representing this date and time in the local time
     * zone in the format 'MMM d' (i.e. "May 4"), or 'MMM d, yyyy' for dates outside the current year.
     *
     * @param dateTimeStr   The date and time of a game, event or news item, in the the UTC time zone
     * @return              the formatted string, or an empty string if the input can't be parsed
     */
    public static String startDateTimeToMonthDay(String dateTimeStr) {
        // parse the input date and time into a java Date
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Input is read as UTC and must start with "yyyy-MM-dd HH:mm:ss". Parsing stops after the
        // pattern, so trailing text such as ".0" is ignored.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date utcDate;
        try {
            // construct the java Date
            utcDate = utcFormat.parse(dateTimeStr);
            // determine whether the date is from the current year or from another year
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            // The year compared is the one the parser just filled in on its own UTC calendar. The
            // local year of the displayed date is not used.
            boolean currentYearDateTime = (utcFormat.getCalendar().get(Calendar.YEAR) == currentYear);
            // format the input date into own string, using a formatter that omits the year for dates in the current year
            SimpleDateFormat format;
            // For example, "2024-05-04 18:00:00" shows as "May 4" in 2024 and as "May 4, 2024" in
            // any other year.
            if (currentYearDateTime) {
                format = new SimpleDateFormat("MMM d");
            } else {
                format = new SimpleDateFormat("MMM d, yyyy");
            }
            // This is the device's default zone, so the day shown can differ from the UTC day.
            format.setTimeZone(TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID()));
            return format.format(utcDate);
        } catch (ParseException e) {
            Log.e("startDateTimeToMonthDay", "Unable to parse game/startDateTime: " + e);
        }
        // Reached only after a parse failure.
        return "";
    }
}
