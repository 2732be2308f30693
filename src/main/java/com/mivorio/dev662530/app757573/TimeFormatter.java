package com.mivorio.dev662530.app757573;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as m:ss. Unknown (negative) values read 0:00.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
