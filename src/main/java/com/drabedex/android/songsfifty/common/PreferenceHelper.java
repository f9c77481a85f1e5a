package com.drabedex.android.songsfifty.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings store. AppUtils and MusicFileUtils read and write their keys through it,
 * so a key written by one class is read by the others.
 */
public class PreferenceHelper {
    public static final String PREFS_NAME = "songs_prefs";

    private final SharedPreferences prefs;

    private PreferenceHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A light handle; the platform keeps one SharedPreferences object per store name. */
    public static PreferenceHelper getInstance(Context context) {
        return new PreferenceHelper(context);
    }

    /** Keys never saved read as 0. */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean putInt(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    /** Keys never saved read as "". */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public boolean putString(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public boolean remove(String key) {
        return prefs.edit().remove(key).commit();
    }
}
