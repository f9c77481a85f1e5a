/*
 * Writes debug lines to the Android log under one tag. A null message is logged as "null".
 */
package com.drabedex.android.songsfifty.internal.util;

import android.util.Log;

/**
 * Debug logging under one tag.
 */
public class LogUtil {
    public static final String TAG = "songs";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
