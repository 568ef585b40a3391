/*
 * Sets the default zone to New York, parses local times there and checks TimeUtil.getDiffInDays,
 * then puts the zone back.
 */
package com.velnemex.velnemex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** Schedule labels count local calendar days, so one hour across midnight is "Tomorrow". */
public class TimeUtilTest {

    @Test
    public void countsCalendarDaysNotHours() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            assertEquals(1, TimeUtil.getDiffInDays(f.parse("2024-03-09 23:30"), f.parse("2024-03-10 00:30")));
            // Clocks skip an hour in New York on 2024-03-10, so these two times are 22 h 40 min
            // apart yet fall on the same date, giving 0.
            assertEquals(0, TimeUtil.getDiffInDays(f.parse("2024-03-10 00:10"), f.parse("2024-03-10 23:50")));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
