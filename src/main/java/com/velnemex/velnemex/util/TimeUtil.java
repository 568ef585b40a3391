package com.velnemex.velnemex.util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Time helpers for schedule labels such as "Today" and "Tomorrow".
 */
public class TimeUtil {
    /**
     * Counts local calendar days, not 24-hour periods: 23:30 today to 00:30 tomorrow is 1 day, and
     * 00:10 to 23:50 of the same day is 0.
     */
    public static int getDiffInDays(Date earlier, Date later) {
        return (int) (localDay(later) - localDay(earlier));
    }

    // Days since the epoch in the device's time zone, daylight saving included
    private static long localDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        long localMillis = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        return Math.floorDiv(localMillis, TimeUnit.DAYS.toMillis(1));
    }
}
