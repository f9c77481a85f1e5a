/*
 * Formats a byte count with one decimal place, dividing by 1024 for each step up in unit.
 */
package com.drabedex.android.songsEnglish.proguard;

import java.util.Locale;

/**
 * A byte count as short text: "512B", "12.5K", "3.2M", "1.1G".
 */
public class FileSizeFormatter {

    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"K", "M", "G"};
        double size = bytes / 1024.0;
        int unit = 0;
        // The loop stops at G, so 1536 bytes gives 1.5K but 5 * 1024^4 bytes gives 5120.0G;
        // Locale.US keeps the decimal point a dot.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }
}
