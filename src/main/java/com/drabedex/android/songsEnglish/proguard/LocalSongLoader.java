package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

/**
 * Loads the downloaded songs for a SongListView.
 */
public interface LocalSongLoader {

    void load(Context context);
}
