package com.mivorio.dev137436.app239381;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times, progress and download sizes.
 */
final class DurationFormatter {

    private DurationFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on. 90000 gives "1:30".
     */
    static String formatTime(int millis) {
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * The share of the duration reached, both in seconds: 90 of 360 gives "25%".
     */
    static String formatProgress(int seconds, int durationSeconds) {
        return (int) (100L * seconds / durationSeconds) + "%";
    }

    static String formatBytes(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes));
    }

    static String formatBytesOfTotal(Context context, long bytes, long total, String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
    }

    /**
     * Byte counts in kilobytes, so that they fit a ProgressBar's int range.
     */
    static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
