package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database (one file, version 5). A fresh install creates the five tables below and the
 * four music tables. An older install is handed to the UpgradeListener given to open, which
 * migrates the old tables and creates the new ones (see MyUpdateActivity).
 */
public class DBHelper extends SQLiteOpenHelper {

    public interface UpgradeListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    static final String DB_NAME = "songs.db";
    static final int DB_VERSION = 5;

    /** Songs of the feed; states 0 songs, 1 recommended apps, 2 banners, 3 home list. */
    public static final String songTableSql = "create table if not exists song(_id integer primary key autoincrement, conid integer, catid integer, catName text, title text, playurl text, playurl_h text, pic_s text, pic_b text, star text, states integer)";
    /** Age categories of the feed (states 0). */
    public static final String ageTableSql = "create table if not exists age(_id integer primary key autoincrement, catid integer, catname text, introduction text, catpic text, states integer)";
    /** Video records; states 0 downloads, 1 favourites, 2 recently played. */
    public static final String fileModelTableSql = "create table if not exists filemodel(_id integer primary key autoincrement, fileid integer, url text, name text, img text, catName text, conid integer, catid integer, progress integer, isPaused integer, updateTime text, status integer, downloadPerSize text, states integer)";
    /** The version of the song data feed held in the tables above. */
    public static final String versionTableSql = "create table if not exists version(_id integer primary key autoincrement, ver text)";
    /** Play records of songs. */
    public static final String playRecordTableSql = "create table if not exists playrecord(_id integer primary key autoincrement, conid integer, catid integer, playtype integer, states integer)";

    static final String[] MUSIC_TABLES = {
            "create table if not exists musicversion(_id integer primary key autoincrement, catid text, parentid text, catname text, introduction text, catpic text, android_version text, android_downurl text, ios_version text, ios_downurl text, pc_version text, pc_downurl text, isapp text, islast text, listorder text, softname text, notes text, ads text, ads_interval text, ads_baidu  text, ads_baidux  text, ads_qq text, ads_1 text, ads_2 text, ads_3 text, ads_note text, ads_kaiping text, ads_kaiping_link text, ads_ver text, list_ver text)",
            "create table if not exists musicFilemodel(_id integer primary key autoincrement, fileid integer, url text, localname text, name text, img text, catName text, conid integer, catid integer,progress integer,isPaused integer,isWait integer,updateTime text,status integer,downloadPerSize text,states integer,song_type integer,sid text,count_time text)",
            "create table if not exists musicSinglist(_id integer primary key autoincrement, conid text, title text, playurl text, sid text,  catid text, intro text, pic_s text, pic_b text, playurl_h text, star integer, pic_sh text, pic_bh text, create_time text, update_time text, hits text)",
            "create table if not exists musicSonglist(_id integer primary key autoincrement, parentid text, catid text, catname text,introduction text,  ads text, catpic text, orders integer)"
    };

    private static DBHelper instance;
    private final Context appContext;
    private UpgradeListener listener;

    private DBHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * Opens the database, running the listener if the file on the device is older. Every caller
     * shares one connection.
     */
    public static synchronized SQLiteDatabase open(Context context, UpgradeListener listener) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new DBHelper(appContext);
        }
        instance.listener = listener;
        try {
            return instance.getWritableDatabase();
        } finally {
            instance.listener = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(songTableSql);
        db.execSQL(ageTableSql);
        db.execSQL(fileModelTableSql);
        db.execSQL(versionTableSql);
        db.execSQL(playRecordTableSql);
        for (String sql : MUSIC_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (listener != null) {
            listener.onUpgrade(db, oldVersion, newVersion);
        } else {
            // Opened before the migration screen ran: nothing is migrated then, the current
            // tables are made.
            onCreate(db);
        }
    }
}
