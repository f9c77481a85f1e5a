/*
 * Converts dp to whole pixels by the screen density; the added 0.5 makes the cast round. For
 * example, 10 dp at density 1.5 gives 15.
 */
package com.drabedex.android.songsfifty.view;

import android.content.Context;

/**
 * dp to pixel conversion.
 */
public class DensityUtil {

    public static int dp2px(float dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
