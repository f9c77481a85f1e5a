package com.drabedex.android.songsEnglish.proguard;

import android.util.Log;

/**
 * Debug logging with the caller's tag.
 */
public class AppLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
