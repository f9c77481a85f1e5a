package com.drabedex.android.songsEnglish.proguard;

import android.view.View;

/**
 * Told when the download button of a list row is tapped.
 */
public interface OnDownloadClickListener<T> {
    void onDownloadClick(View view, int position, T item);
}
