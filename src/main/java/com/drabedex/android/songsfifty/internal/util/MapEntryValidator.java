package com.drabedex.android.songsfifty.internal.util;

import java.util.Locale;

/**
 * Entry check for ObjectHashMap, and the millisecond time helpers the player shows.
 */
public class MapEntryValidator {

    /** An entry needs a non-empty key and a value. */
    public static boolean isValid(String key, String value) {
        return key != null && key.length() > 0 && value != null;
    }

    /** Whole seconds in a millisecond time. */
    public static int toSeconds(int millis) {
        return millis / 1000;
    }

    /** "mm:ss", or "h:mm:ss" from one hour on; a negative time shows as "00:00". */
    public static String formatTime(int millis) {
        int total = Math.max(0, toSeconds(millis));
        int hours = total / 3600;
        int minutes = total % 3600 / 60;
        int seconds = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
