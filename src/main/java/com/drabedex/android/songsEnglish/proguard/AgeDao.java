/*
 * Reads and writes the app's SQLite tables through the one connection DBHelper.open shares. Query
 * methods open a cursor, mostly ordered by _id, and copy each row into a new model by column name.
 * Each closes its cursor in a finally block, so the cursor is released even when a column lookup
 * throws. The where helper turns a blank clause into null, and count backs the exists and hasSong
 * checks. Writes go straight to the tables, and only insertAll groups its inserts in one
 * transaction.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.down.ServiceSongData;
import com.drabedex.android.songsfifty.response.MusicSingCatContentsBean;
import com.drabedex.android.songsfifty.response.MusicSongMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries of the song data (song, age), the video records (filemodel) and the music tables.
 * A where clause given by a caller is used as it is; an empty one selects every row. Lists come
 * back in the order the rows were stored, and empty (never null) when nothing matches.
 */
public class AgeDao {

    /**
     * Passes a null upgrade listener. If the file on the device is older than DBHelper's version,
     * DBHelper.onUpgrade then only runs the create statements and migrates nothing, so a migration
     * must open the database with its own listener before any of these methods run.
     */
    static SQLiteDatabase db(Context context) {
        return DBHelper.open(context, null);
    }

    /**
     * Null or whitespace-only text becomes null, which SQLiteDatabase.query treats as having no
     * WHERE clause: "  " selects all rows, while "states = 1" passes through unchanged.
     */
    static String where(String where) {
        return where == null || where.trim().length() == 0 ? null : where;
    }

    // ---------------------------------------------------------------- song data

    public static List<SongEntity> querySongs(Context context, String where) {
        List<SongEntity> list = new ArrayList<SongEntity>();
        // Ordering by the autoincrement _id returns rows in insertion order. No selection
        // arguments are passed, so the clause must hold its own values.
        Cursor c = db(context).query("song", null, where(where), null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                SongEntity song = new SongEntity();
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing
                // from the table; the finally block still closes the cursor.
                song.setConid(c.getInt(c.getColumnIndexOrThrow("conid")));
                song.setCatid(c.getInt(c.getColumnIndexOrThrow("catid")));
                song.setCatName(c.getString(c.getColumnIndexOrThrow("catName")));
                song.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                song.setPlayurl(c.getString(c.getColumnIndexOrThrow("playurl")));
                song.setPlayurl_h(c.getString(c.getColumnIndexOrThrow("playurl_h")));
                song.setPic_s(c.getString(c.getColumnIndexOrThrow("pic_s")));
                song.setPic_b(c.getString(c.getColumnIndexOrThrow("pic_b")));
                song.setStar(c.getString(c.getColumnIndexOrThrow("star")));
                song.setStates(c.getInt(c.getColumnIndexOrThrow("states")));
                list.add(song);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores the songs with the states each one holds. */
    public static void insertAll(Context context, List<SongEntity> songs) {
        SQLiteDatabase db = db(context);
        // One transaction covers the whole list, so there is a single commit instead of one per
        // row. An exception inside the loop, such as a null entry, ends the transaction without
        // setTransactionSuccessful, which rolls back every row inserted so far.
        db.beginTransaction();
        try {
            for (SongEntity song : songs) {
                ContentValues v = new ContentValues();
                v.put("conid", song.getConid());
                v.put("catid", song.getCatid());
                v.put("catName", song.getCatName());
                v.put("title", song.getTitle());
                v.put("playurl", song.getPlayurl());
                v.put("playurl_h", song.getPlayurl_h());
                v.put("pic_s", song.getPic_s());
                v.put("pic_b", song.getPic_b());
                v.put("star", song.getStar());
                v.put("states", song.getStates());
                // SQLiteDatabase.insert returns -1 instead of throwing when a row fails, so that
                // row is skipped while the rest still commit.
                db.insert("song", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the songs with these states. */
    public static void deleteByState(Context context, int states) {
        // The int is bound as text, and SQLite applies the column's integer affinity in the
        // comparison, so "1" matches rows whose states is 1.
        db(context).delete("song", "states = ?", new String[]{String.valueOf(states)});
    }

    public static List<AgeEntity> queryAgeEntities(Context context, String where) {
        List<AgeEntity> list = new ArrayList<AgeEntity>();
        // Same row copy as querySongs, over the age table, in _id order.
        Cursor c = db(context).query("age", null, where(where), null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                AgeEntity age = new AgeEntity();
                age.setCatid(c.getInt(c.getColumnIndexOrThrow("catid")));
                age.setCatname(c.getString(c.getColumnIndexOrThrow("catname")));
                age.setIntroduction(c.getString(c.getColumnIndexOrThrow("introduction")));
                age.setCatpic(c.getString(c.getColumnIndexOrThrow("catpic")));
                age.setStates(c.getInt(c.getColumnIndexOrThrow("states")));
                list.add(age);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Asks ServiceSongData to load the song data again; it reports back with a BaseEvent. */
    public static void reloadSongData(Context context) {
        // startService only sends the request and returns at once; the loading runs in the
        // service.
        context.startService(new Intent(context, ServiceSongData.class));
    }

    /**
     * Stores the version of the song data in the tables; ServiceSongData loads the feed again
     * when the feed's version differs, so "" makes the next load take it whole.
     */
    public static void saveVersion(Context context, String version) {
        SQLiteDatabase db = db(context);
        // Clearing every row first leaves the new version as the table's only row.
        db.delete("version", null, null);
        ContentValues v = new ContentValues();
        v.put("ver", version);
        db.insert("version", null, v);
    }

    // ---------------------------------------------------------------- video records

    /** Records in filemodel: states 0 downloads, 1 favourites, 2 recently played. */
    public static List<FileModel> queryFileModels(Context context, String where) {
        List<FileModel> list = new ArrayList<FileModel>();
        // A clause such as "states = 1" picks one kind of record; a blank clause returns all three
        // kinds mixed, in insertion order.
        Cursor c = db(context).query("filemodel", null, where(where), null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                FileModel m = new FileModel();
                m.setFileid(c.getInt(c.getColumnIndexOrThrow("fileid")));
                m.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                m.setName(c.getString(c.getColumnIndexOrThrow("name")));
                m.setImg(c.getString(c.getColumnIndexOrThrow("img")));
                m.setCatName(c.getString(c.getColumnIndexOrThrow("catName")));
                m.setConid(c.getInt(c.getColumnIndexOrThrow("conid")));
                m.setCatid(c.getInt(c.getColumnIndexOrThrow("catid")));
                m.setProgress(c.getInt(c.getColumnIndexOrThrow("progress")));
                m.setIsPaused(c.getInt(c.getColumnIndexOrThrow("isPaused")));
                m.setUpdateTime(c.getString(c.getColumnIndexOrThrow("updateTime")));
                m.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                m.setDownloadPerSize(c.getString(c.getColumnIndexOrThrow("downloadPerSize")));
                m.setStates(c.getInt(c.getColumnIndexOrThrow("states")));
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** True when a download record for the URL exists. */
    public static boolean exists(Context context, String url) {
        // Only download records (states 0) are counted, so a favourite or recent record with the
        // same URL gives false.
        return count(context, "filemodel", "states = 0 and url = ?", url) > 0;
    }

    /** Stores the record under the states it holds. */
    public static void insert(Context context, FileModel m) {
        ContentValues v = new ContentValues();
        v.put("fileid", m.getFileid());
        v.put("url", m.getUrl());
        v.put("name", m.getName());
        v.put("img", m.getImg());
        v.put("catName", m.getCatName());
        v.put("conid", m.getConid());
        v.put("catid", m.getCatid());
        v.put("progress", m.getProgress());
        v.put("isPaused", m.getIsPaused());
        v.put("updateTime", m.getUpdateTime());
        v.put("status", m.getStatus());
        v.put("downloadPerSize", m.getDownloadPerSize());
        v.put("states", m.getStates());
        // No existing row is looked for. Inserting the same URL twice stores two rows, and
        // updateProgress and deleteByType then act on both.
        db(context).insert("filemodel", null, v);
    }

    /** Sets the progress of the URL's download records. */
    public static void updateProgress(Context context, String url, int progress) {
        ContentValues v = new ContentValues();
        v.put("progress", progress);
        // Only download rows (states 0) are touched; a URL with no such row updates nothing and
        // raises no error.
        db(context).update("filemodel", v, "states = 0 and url = ?", new String[]{url});
    }

    /** Deletes the URL's download records. */
    public static void deleteByUrl(Context context, String url) {
        // Removes the rows only; a file already on disk stays until deleteFile is called with its
        // path.
        deleteByType(context, 0, url);
    }

    /** Deletes the file at the path; a null path deletes nothing. */
    public static void deleteFile(Context context, String path) {
        if (path != null) {
            // File.delete reports failure by returning false, which is dropped here, so a path
            // that no longer exists passes without error.
            new File(path).delete();
        }
    }

    /** Deletes every record of one kind (states). */
    public static void deleteByType(Context context, int states) {
        db(context).delete("filemodel", "states = ?", new String[]{String.valueOf(states)});
    }

    /** Deletes the URL's records of one kind (states). */
    public static void deleteByType(Context context, int states, String url) {
        // Both values are bound as text arguments; a null url cannot be bound and makes the delete
        // throw IllegalArgumentException.
        db(context).delete("filemodel", "states = ? and url = ?", new String[]{String.valueOf(states), url});
    }

    // ---------------------------------------------------------------- music

    static MusicFileModel toMusicFileModel(Cursor c) {
        // Maps the row the cursor is on, so the caller must already have moved it onto a row. The
        // isWait and updateTime columns are not read into the model.
        MusicFileModel m = new MusicFileModel();
        m.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
        m.setLocalname(c.getString(c.getColumnIndexOrThrow("localname")));
        m.setName(c.getString(c.getColumnIndexOrThrow("name")));
        m.setConid(c.getInt(c.getColumnIndexOrThrow("conid")));
        m.setProgress(c.getInt(c.getColumnIndexOrThrow("progress")));
        m.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
        m.setDownloadPerSize(c.getString(c.getColumnIndexOrThrow("downloadPerSize")));
        m.setSid(c.getString(c.getColumnIndexOrThrow("sid")));
        m.setCount_time(c.getString(c.getColumnIndexOrThrow("count_time")));
        return m;
    }

    static List<MusicFileModel> queryMusicFiles(Context context, String where, String[] args, String orderBy) {
        List<MusicFileModel> list = new ArrayList<MusicFileModel>();
        // args fill the ? placeholders of the clause in order; orderBy is passed through, and null
        // leaves the order to SQLite.
        Cursor c = db(context).query("musicFilemodel", null, where(where), args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                list.add(toMusicFileModel(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static List<MusicFileModel> querySongsBySid(Context context, String sid) {
        // String.valueOf turns a null sid into the text "null". That matches rows whose sid holds
        // that text, never rows where sid is SQL NULL.
        return queryMusicFiles(context, "sid = ?", new String[]{String.valueOf(sid)}, "_id");
    }

    /** True when the music table holds the URL. */
    public static boolean hasSong(Context context, String url) {
        // Rows of any status or progress count, so a song that is stored but not yet downloaded
        // also gives true.
        return count(context, "musicFilemodel", "url = ?", url) > 0;
    }

    /** Stores a song's download result: progress, size text and the local file's name. */
    public static void updateSong(Context context, String url, int progress, String downloadPerSize, String localname) {
        ContentValues v = new ContentValues();
        v.put("progress", progress);
        v.put("downloadPerSize", downloadPerSize);
        v.put("localname", localname);
        v.put("updateTime", String.valueOf(System.currentTimeMillis()));
        // Every row with this URL is updated; if the URL has no row, nothing is stored.
        db(context).update("musicFilemodel", v, "url = ?", new String[]{url});
    }

    /**
     * Stores the song under its URL: a new row waits for the download queue (isWait 0), a
     * known one takes the song's values.
     */
    public static void saveSong(Context context, MusicFileModel m) {
        ContentValues v = new ContentValues();
        v.put("url", m.getUrl());
        v.put("localname", m.getLocalname());
        v.put("name", m.getName());
        v.put("conid", m.getConid());
        v.put("progress", m.getProgress());
        v.put("status", m.getStatus());
        v.put("downloadPerSize", m.getDownloadPerSize());
        v.put("sid", m.getSid());
        v.put("count_time", m.getCount_time());
        SQLiteDatabase db = db(context);
        // Updates first and inserts only when no row matched. For a stored URL, update returns the
        // row count (1 or more) and the row keeps its isWait and updateTime. For a new URL it
        // returns 0, and the insert adds isWait 0 and the current time.
        if (db.update("musicFilemodel", v, "url = ?", new String[]{String.valueOf(m.getUrl())}) == 0) {
            v.put("isWait", 0);
            v.put("updateTime", String.valueOf(System.currentTimeMillis()));
            db.insert("musicFilemodel", null, v);
        }
    }

    /** Puts a failed download back to the start: no progress and no size text. */
    public static void resetDownload(Context context, String url) {
        ContentValues v = new ContentValues();
        v.put("progress", 0);
        // status, localname and isWait are left as they are; only progress and the size text are
        // cleared.
        v.put("downloadPerSize", "");
        db(context).update("musicFilemodel", v, "url = ?", new String[]{url});
    }

    /** isWait 1: handed to the downloader; 0: waiting for the download queue. */
    public static void updateWaitState(Context context, String url, int isWait) {
        ContentValues v = new ContentValues();
        v.put("isWait", isWait);
        db(context).update("musicFilemodel", v, "url = ?", new String[]{url});
    }

    /** The music categories, in their order. */
    public static List<MusicSongMenu> queryMenus(Context context) {
        List<MusicSongMenu> list = new ArrayList<MusicSongMenu>();
        // Ordering by orders and then _id keeps insertion order among equal orders: rows with _id
        // 1, 2, 3 and orders 2, 1, 1 come back as _id 2, 3, 1.
        Cursor c = db(context).query("musicSonglist", null, null, null, null, null, "orders, _id");
        try {
            while (c.moveToNext()) {
                MusicSongMenu m = new MusicSongMenu();
                m.setParentid(c.getString(c.getColumnIndexOrThrow("parentid")));
                m.setCatid(c.getString(c.getColumnIndexOrThrow("catid")));
                m.setCatname(c.getString(c.getColumnIndexOrThrow("catname")));
                m.setIntroduction(c.getString(c.getColumnIndexOrThrow("introduction")));
                m.setAds(c.getString(c.getColumnIndexOrThrow("ads")));
                m.setCatpic(c.getString(c.getColumnIndexOrThrow("catpic")));
                m.setOrders(c.getInt(c.getColumnIndexOrThrow("orders")));
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The songs of the music categories. */
    public static List<MusicSingCatContentsBean> queryCatContents(Context context, String where) {
        List<MusicSingCatContentsBean> list = new ArrayList<MusicSingCatContentsBean>();
        // Same row copy as the other queries. star is read as an int, matching its integer column,
        // while ids such as conid and catid stay text.
        Cursor c = db(context).query("musicSinglist", null, where(where), null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                MusicSingCatContentsBean b = new MusicSingCatContentsBean();
                b.setConid(c.getString(c.getColumnIndexOrThrow("conid")));
                b.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                b.setPlayurl(c.getString(c.getColumnIndexOrThrow("playurl")));
                b.setSid(c.getString(c.getColumnIndexOrThrow("sid")));
                b.setCatid(c.getString(c.getColumnIndexOrThrow("catid")));
                b.setIntro(c.getString(c.getColumnIndexOrThrow("intro")));
                b.setPic_s(c.getString(c.getColumnIndexOrThrow("pic_s")));
                b.setPic_b(c.getString(c.getColumnIndexOrThrow("pic_b")));
                b.setPlayurl_h(c.getString(c.getColumnIndexOrThrow("playurl_h")));
                b.setStar(c.getInt(c.getColumnIndexOrThrow("star")));
                b.setPic_sh(c.getString(c.getColumnIndexOrThrow("pic_sh")));
                b.setPic_bh(c.getString(c.getColumnIndexOrThrow("pic_bh")));
                b.setCreate_time(c.getString(c.getColumnIndexOrThrow("create_time")));
                b.setUpdate_time(c.getString(c.getColumnIndexOrThrow("update_time")));
                b.setHits(c.getString(c.getColumnIndexOrThrow("hits")));
                list.add(b);
            }
        } finally {
            c.close();
        }
        return list;
    }

    static int count(Context context, String table, String where, String arg) {
        // The clause goes in as given, not through where(), and must hold exactly one ?. That
        // placeholder is filled with String.valueOf(arg), so a null arg becomes the text "null".
        Cursor c = db(context).query(table, new String[]{"count(*)"}, where, new String[]{String.valueOf(arg)}, null, null, null);
        try {
            // count(*) yields one row, so the 0 fallback only covers a cursor with no rows.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
