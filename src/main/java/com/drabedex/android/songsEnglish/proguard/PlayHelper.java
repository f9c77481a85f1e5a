package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

/**
 * Loads the home screen's data from the stored song data and plays what the banner points at.
 */
public interface PlayHelper {

    /** Hands the home songs (states 3) to the view. */
    void loadHomeData(Context context);

    /** Hands the banner slides (states 2, catid 250) and their pictures to the view. */
    void loadBannerData(Context context);

    /**
     * type 4: playurl is a song's conid; its category plays from that song. type 3: playurl is
     * a category's catid; its song list opens.
     */
    void play(Context context, String playurl, int type);
}
