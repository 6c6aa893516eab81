/*
 * Formats a millisecond position as clock-style text, truncated to whole seconds.
 */
package net.mivorio.dev622020.app687577;

import java.util.Locale;

/**
 * Playback positions as text.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int positionMs) {
        // Example: 3725000 ms is 3725 s, which is one hour, so the result is "1:02:05"; 125000 ms
        // gives "2:05". Locale.US keeps the digits ASCII.
        int seconds = positionMs / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
