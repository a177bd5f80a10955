/*
 * Turns a millisecond count into a clock string: minutes (or hours) unpadded, and every later
 * field padded to two digits.
 */
package com.Velmerel.Velmerel;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int ms) {
        // A negative time (such as -1, "unknown") shows as 0:00.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // Example: 3723000 ms is 3723 s, which gives 1 hour, 62 % 60 = 2 minutes and 3 seconds, so
        // "1:02:03"; 3000 ms gives "0:03".
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
