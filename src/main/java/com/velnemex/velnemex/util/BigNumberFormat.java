/*
 * Shortens counts to one-decimal "k" or "m" forms, always truncating rather than rounding.
 */
package com.velnemex.velnemex.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BigNumberFormat {
    public static String formatNumber( Integer num_long) {
        // Null and 0 both give "0"; other boxed values go to the int overload.
        if(num_long == null || num_long == 0) return "0";
        return formatNumber(num_long.intValue());
    }

    public static String formatNumber(int num_long) {
        float num;
        // For example, 2,345,678 gives 2.345678, and RoundingMode.DOWN with "###.0" turns that
        // into "2.3m" rather than "2.4m".
        if (num_long >= 1000000) {
            DecimalFormat numFormatter = new DecimalFormat("###.0");
            numFormatter.setRoundingMode(RoundingMode.DOWN);
            num = (float) num_long /1000000;
            return numFormatter.format(num) + "m";
        }
        // The test is strict, so 1000 prints as "1000". 1500 gives "1.5k", 1999 gives "1.9k", and
        // 999,999 gives "999.9k".
        if (num_long > 1000) {
            DecimalFormat numFormatter = new DecimalFormat("###.0");
            numFormatter.setRoundingMode(RoundingMode.DOWN);
            num = (float) num_long /1000;
            return numFormatter.format(num) + "k";
        }
        // Values up to 1000, including negatives, print as plain integers.
        return String.format("%d", num_long);
    }
}
