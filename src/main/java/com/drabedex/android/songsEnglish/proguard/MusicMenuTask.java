/*
 * Fetches the music catalogue and, in onSuccess, rewrites the local music tables from the parsed
 * response. The newest musicversion row is compared with the response's list_ver; when they match
 * and forceRefresh is false, nothing is written and NO_MESSAGE is returned. Otherwise the
 * category, song and version tables are cleared and refilled inside one transaction, and SUCCESS
 * is returned.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drabedex.android.songsfifty.response.MusicMenuResponse;
import com.drabedex.android.songsfifty.response.MusicSingCatContentsBean;
import com.drabedex.android.songsfifty.response.MusicSongMenu;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

import java.io.IOException;

/**
 * Loads the music catalogue into the music tables (musicSonglist categories, musicSinglist songs,
 * musicversion). Unless forced, a catalogue whose list_ver is the stored one is left as it is and
 * the result is 6 (nothing new).
 */
public class MusicMenuTask extends ServerTask<Void, MusicMenuResponse> {

    /**
     * False unless setForceRefresh is called before the task finishes, and read only in onSuccess.
     */
    private boolean forceRefresh;

    public MusicMenuTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, MusicMenuResponse.class);
    }

    /** True stores the catalogue even when its version is the stored one. */
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected String request(Void[] params) throws IOException {
        return get("music/catalog");
    }

    @Override
    protected int onSuccess() {
        SQLiteDatabase db = DBHelper.open(context, null);
        String storedVersion = null;
        // Only the row with the highest _id counts, and storedVersion stays null when the table is
        // empty.
        Cursor c = db.query("musicversion", new String[]{"list_ver"}, null, null, null, null, "_id desc", "1");
        try {
            if (c.moveToFirst()) {
                storedVersion = c.getString(0);
            }
        } finally {
            c.close();
        }
        // For example, with "12" stored and "12" in the response and no forcing, the tables are
        // left untouched. A null list_ver never matches, so it always leads to a rewrite.
        if (!forceRefresh && response.getList_ver() != null && response.getList_ver().equals(storedVersion)) {
            return AsyncUpdate.NO_MESSAGE;
        }
        // The three deletes and all the inserts commit together. An exception before
        // setTransactionSuccessful makes endTransaction roll back, so the old catalogue stays in
        // place.
        db.beginTransaction();
        try {
            db.delete("musicSonglist", null, null);
            db.delete("musicSinglist", null, null);
            db.delete("musicversion", null, null);
            // Each menu becomes one musicSonglist row, with its fields copied into the matching
            // columns.
            for (MusicSongMenu menu : response.getMenus()) {
                ContentValues v = new ContentValues();
                v.put("parentid", menu.getParentid());
                v.put("catid", menu.getCatid());
                v.put("catname", menu.getCatname());
                v.put("introduction", menu.getIntroduction());
                v.put("ads", menu.getAds());
                v.put("catpic", menu.getCatpic());
                v.put("orders", menu.getOrders());
                db.insert("musicSonglist", null, v);
            }
            for (MusicSingCatContentsBean song : response.getContents()) {
                ContentValues v = new ContentValues();
                v.put("conid", song.getConid());
                v.put("title", song.getTitle());
                v.put("playurl", song.getPlayurl());
                v.put("sid", song.getSid());
                v.put("catid", song.getCatid());
                v.put("intro", song.getIntro());
                v.put("pic_s", song.getPic_s());
                v.put("pic_b", song.getPic_b());
                v.put("playurl_h", song.getPlayurl_h());
                v.put("star", song.getStar());
                v.put("pic_sh", song.getPic_sh());
                v.put("pic_bh", song.getPic_bh());
                v.put("create_time", song.getCreate_time());
                v.put("update_time", song.getUpdate_time());
                v.put("hits", song.getHits());
                db.insert("musicSinglist", null, v);
            }
            // After the clear this is the only musicversion row, so the next run compares against
            // this version.
            ContentValues v = new ContentValues();
            v.put("list_ver", response.getList_ver());
            db.insert("musicversion", null, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return AsyncUpdate.SUCCESS;
    }
}
