package com.drabedex.android.songsfifty.common;

import android.content.Context;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.domain.SongEntity;

import java.util.List;

/**
 * The ad clip that VideoViewPlayer plays between items: a row of the song data stored with
 * states 4. Its playurl is the clip and its pic_s the page the banner's button opens ("" for
 * none).
 */
public class SongManager {

    private static SongManager instance;

    public static synchronized SongManager getInstance() {
        if (instance == null) {
            instance = new SongManager();
        }
        return instance;
    }

    /** The ad clip, null when the song data holds none. */
    public SongEntity getSong(Context context) {
        List<SongEntity> ads = AgeDao.querySongs(context, "states = 4");
        return ads.size() > 0 ? ads.get(0) : null;
    }

    /** The clip's saved copy when there is one, else its address. */
    public String getSongPath(Context context, SongEntity song) {
        String path = AppUtils.getLocalPath(song, context);
        return path.length() > 0 ? path : song.getPlayurl();
    }
}
