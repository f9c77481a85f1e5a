package com.drabedex.android.songsfifty.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The distribution channel handed to analytics, read from the manifest's UMENG_CHANNEL meta-data.
 */
public class ChannelUtil {
    public static final String META_KEY = "UMENG_CHANNEL";

    /** Returns "" when the manifest names no channel. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(META_KEY) != null) {
                return String.valueOf(info.metaData.get(META_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
