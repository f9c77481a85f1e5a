package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

/**
 * Loads the age categories of the video screen, and the songs of the one picked.
 */
public interface Mp4SongLoader {

    /** Hands the age categories to the view. */
    void load(Context context);

    /** Hands the songs of the category at this position of the loaded list to the view. */
    void play(Context context, int position);
}
