/*
 * Robolectric tests of how DBHelper.open prepares the database file. A fresh install gets the nine
 * tables in TABLES at version 5, an older file goes to an UpgradeListener exactly once, and an
 * older file opened without a listener still gets every current table. oldFile makes such an older
 * file by first opening the same file name at a lower version.
 */
package com.drabedex.android.songsEnglish.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    static final List<String> TABLES = Arrays.asList("song", "age", "filemodel", "version", "playrecord",
            "musicversion", "musicFilemodel", "musicSinglist", "musicSonglist");

    static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<String>();
        // sqlite_master lists every table in the file, so comparing it with TABLES checks creation
        // without reading any table.
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** Writes the database file as an older version of the app left it. */
    static void oldFile(Context context, int version) {
        // The file is new here, so only onCreate runs and the result holds just this one table at
        // the given version.
        new SQLiteOpenHelper(context, DBHelper.DB_NAME, null, version) {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table com_drabedex_android_songsfifty_domain_SongEntity(conid integer, title text)");
            }
            public void onUpgrade(SQLiteDatabase db, int o, int n) {
            }
        }.getWritableDatabase().close();
    }

    @Test
    public void freshInstallCreatesEveryTable() {
        SQLiteDatabase db = DBHelper.open(RuntimeEnvironment.getApplication(), null);
        assertTrue(tables(db).containsAll(TABLES));
        assertEquals(5, db.getVersion());
    }

    @Test
    public void olderFileGoesToTheListenerOnce() {
        Context context = RuntimeEnvironment.getApplication();
        oldFile(context, 4);
        // Call count, old version and new version; an array lets the anonymous listener write
        // them.
        final int[] seen = new int[3];
        DBHelper.UpgradeListener listener = new DBHelper.UpgradeListener() {
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                seen[0]++;
                seen[1] = oldVersion;
                seen[2] = newVersion;
            }
        };
        DBHelper.open(context, listener);
        // The second open finds the file already at version 5, so the count stays at 1.
        DBHelper.open(context, listener);
        assertEquals(1, seen[0]);
        assertEquals(4, seen[1]);
        assertEquals(5, seen[2]);
    }

    @Test
    public void olderFileOpenedWithoutListenerGetsTheCurrentTables() {
        Context context = RuntimeEnvironment.getApplication();
        oldFile(context, 3);
        List<String> names = tables(DBHelper.open(context, null));
        assertTrue(names.containsAll(TABLES));
        // The table from the older version is kept beside the new ones rather than dropped.
        assertTrue(names.contains("com_drabedex_android_songsfifty_domain_SongEntity"));
    }
}
