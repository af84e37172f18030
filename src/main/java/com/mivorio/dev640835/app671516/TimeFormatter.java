/*
 * Static formatter for play time with a fixed locale.
 */
package com.mivorio.dev640835.app671516;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: "2:05", or "1:02:05" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input shows as 0:00. Example: 3725000 ms is 3725 s, which gives 1 h, 62 % 60 =
        // 2 min and 5 s, so "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
