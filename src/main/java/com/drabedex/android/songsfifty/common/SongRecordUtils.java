package com.drabedex.android.songsfifty.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.DBHelper;
import com.drabedex.android.songsfifty.domain.FileModel;

/**
 * A song's records in the video record table: states 0 download, 1 favourite, 2 recently played.
 */
public class SongRecordUtils {

    /**
     * Sets the progress of the song's record of this kind, first making the record from the
     * song (states 0 in the song table) with this play URL. An unknown URL records nothing.
     */
    public static void update(Context context, String playurl, int progress, int states) {
        SQLiteDatabase db = DBHelper.open(context, null);
        String time = String.valueOf(System.currentTimeMillis());
        ContentValues v = new ContentValues();
        v.put("progress", progress);
        v.put("updateTime", time);
        String[] args = {String.valueOf(states), playurl};
        if (db.update("filemodel", v, "states = ? and url = ?", args) > 0) {
            return;
        }
        Cursor c = db.query("song", new String[]{"conid", "catid", "catName", "title", "pic_s"},
                "states = 0 and playurl = ?", new String[]{playurl}, null, null, "_id", "1");
        try {
            if (c.moveToFirst()) {
                FileModel m = new FileModel();
                m.setFileid(c.getInt(0));
                m.setConid(c.getInt(0));
                m.setCatid(c.getInt(1));
                m.setCatName(c.getString(2));
                m.setName(c.getString(3));
                m.setImg(c.getString(4));
                m.setUrl(playurl);
                m.setProgress(progress);
                m.setUpdateTime(time);
                m.setDownloadPerSize("");
                m.setStates(states);
                AgeDao.insert(context, m);
            }
        } finally {
            c.close();
        }
    }
}
