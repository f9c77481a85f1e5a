/*
 * Refreshes the song database from the server on a background thread. onStartCommand starts at
 * most one load at a time, guarded by a flag. load fetches and parses the feed, stops early when
 * the stored version matches, and otherwise replaces the categories and songs and saves the new
 * version. The result code is posted through EventBus, and the service then stops itself.
 */
package com.drabedex.android.songsfifty.down;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.DBHelper;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.BaseEvent;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.net.NetUtil;
import com.drabedex.android.songsfifty.response.ContentsResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the song data feed into the database: the age categories (age table, states 0) and the
 * songs (song table) with the states the feed gives each: 0 the songs of a category, 2 the home
 * banner (catid 250 slides, 251 pictures), 3 the home list, 4 the ad clip played between videos
 * (SongManager). Recommended apps (states 1) are kept.
 * Reports with a BaseEvent tagged "1": msg "1" failed, "2" the stored data is already this
 * version, "3" loaded.
 */
public class ServiceSongData extends Service {

    /**
     * Only the main thread sets this flag, and the worker clears it; volatile makes that reset
     * visible. A start that arrives during a load is dropped, and its caller still receives that
     * load's event.
     */
    private volatile boolean loading;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!loading) {
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String msg = load();
                    BaseEvent event = new BaseEvent();
                    event.setTag("1");
                    event.setMsg(msg);
                    // Cleared before posting, so a subscriber that starts the service again from
                    // the event begins a new load instead of being dropped.
                    loading = false;
                    EventBus.getDefault().post(event);
                    stopSelf();
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    String load() {
        // Every early return of "1" happens before anything is written, so the stored data stays
        // as it was.
        if (!NetUtil.isConnected(this)) {
            return "1";
        }
        ContentsResponse response;
        try {
            response = new Gson().fromJson(fetch(getString(R.string.client_url) + "song/data"), ContentsResponse.class);
        } catch (IOException e) {
            return "1";
        } catch (JsonParseException e) {
            return "1";
        }
        // Gson returns null for an empty body, and that counts as a failure here, just like a
        // retcode other than "0" or missing contents.
        if (response == null || !"0".equals(response.getRetcode()) || response.getContents() == null) {
            return "1";
        }
        SQLiteDatabase db = DBHelper.open(this, null);
        String storedVersion = null;
        // Only the newest version row (highest _id) counts. An empty table leaves storedVersion
        // null, so any feed version differs and triggers a reload.
        Cursor c = db.query("version", new String[]{"ver"}, null, null, null, null, "_id desc", "1");
        try {
            if (c.moveToFirst()) {
                storedVersion = c.getString(0);
            }
        } finally {
            c.close();
        }
        // A feed without ver never matches and always reloads. For example, stored "12" with feed
        // "12" returns "2" with no writes, while feed "13" reloads.
        if (response.getVer() != null && response.getVer().equals(storedVersion)) {
            return "2";
        }
        List<SongEntity> songs = new ArrayList<SongEntity>();
        // Writes made through db are rolled back if anything throws before
        // setTransactionSuccessful.
        db.beginTransaction();
        try {
            // The whole age table is cleared, then only groups with states 0 are inserted back;
            // groups with other states still contribute their songs.
            db.delete("age", null, null);
            AgeDao.deleteByState(this, 0);
            AgeDao.deleteByState(this, 2);
            AgeDao.deleteByState(this, 3);
            AgeDao.deleteByState(this, 4);
            for (AgeEntity group : response.getContents()) {
                if (group.getStates() == 0) {
                    ContentValues v = new ContentValues();
                    v.put("catid", group.getCatid());
                    v.put("catname", group.getCatname());
                    v.put("introduction", group.getIntroduction());
                    v.put("catpic", group.getCatpic());
                    v.put("states", 0);
                    db.insert("age", null, v);
                }
                if (group.getCat_contents() != null) {
                    songs.addAll(group.getCat_contents());
                }
            }
            AgeDao.insertAll(this, songs);
            // The version is saved after the inserts, so it is written only once every song has
            // been inserted without a throw.
            AgeDao.saveVersion(this, response.getVer());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return "3";
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            // A timeout throws an IOException subclass, which load turns into "1".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Any status other than 200 fails; for example, a 500 throws "HTTP 500" and load
            // returns "1".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream and never returns 0 for a non-empty buffer,
            // so the loop ends only at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
