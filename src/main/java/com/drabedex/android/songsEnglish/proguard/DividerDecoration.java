package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.drabedex.android.songsfifty.R;

/**
 * A ColorDividerDecoration in the app's narrow divider colour, the full width of the list.
 */
public class DividerDecoration extends ColorDividerDecoration {

    public DividerDecoration(Context context, int height) {
        super(ContextCompat.getColor(context, R.color.common_divider_narrow), height, 0, 0);
    }
}
