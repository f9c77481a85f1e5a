package com.drabedex.android.songsEnglish.proguard;

import android.content.ContentValues;
import android.content.Context;

import com.drabedex.android.songsfifty.domain.MusicFileModel;

import java.util.List;

/**
 * The music download records (musicFilemodel) of the download manager screens and the music
 * downloader. A where clause given by a caller is used as it is.
 */
public class MusicDbHelper {

    public static List<MusicFileModel> queryByWhere(Context context, String where) {
        return AgeDao.queryMusicFiles(context, where, null, "_id");
    }

    public static List<MusicFileModel> queryOrdered(Context context, String where, String orderBy) {
        return AgeDao.queryMusicFiles(context, where, null, orderBy);
    }

    public static void deleteByUrl(Context context, String url) {
        AgeDao.db(context).delete("musicFilemodel", "url = ?", new String[]{url});
    }

    /** Stores the song's play length text (count_time). */
    public static void updateCountTime(Context context, String url, String countTime) {
        ContentValues v = new ContentValues();
        v.put("count_time", countTime);
        AgeDao.db(context).update("musicFilemodel", v, "url = ?", new String[]{url});
    }
}
