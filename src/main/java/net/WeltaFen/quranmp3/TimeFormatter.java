package net.WeltaFen.quranmp3;

import java.util.Locale;

/** Formats a playing time. */
final class TimeFormatter {
    /** "m:ss" of a time in ms; a negative time is "0:00". */
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
