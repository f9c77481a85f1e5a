/*
 * Robolectric tests for AgeDao and MusicDbHelper against the app database opened through DBHelper.
 * Song and age lookups take a where fragment, download records are filtered by their states value,
 * the music queue follows progress and isWait, and the catalogue follows the orders column. Each
 * test writes its rows first, then checks the counts and fields the screens rely on.
 */
package com.drabedex.android.songsEnglish.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.response.MusicSongMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgeDaoTest {

    Context context = RuntimeEnvironment.getApplication();

    static SongEntity song(int conid, int catid, String title, int states) {
        SongEntity s = new SongEntity();
        s.setConid(conid);
        s.setCatid(catid);
        s.setTitle(title);
        s.setCatName("cat" + catid);
        s.setPlayurl("http://h/" + conid + ".mp4");
        s.setStates(states);
        return s;
    }

    static FileModel record(String url, int states) {
        FileModel m = new FileModel();
        m.setUrl(url);
        m.setName("n");
        m.setStates(states);
        return m;
    }

    @Test
    public void songDataQueriesOfTheScreens() {
        AgeDao.insertAll(context, Arrays.asList(song(3, 5, "Bee", 0), song(1, 6, "Ant", 0),
                song(2, 5, "Bear", 0), song(9, 250, "banner", 2), song(7, 0, "app", 1)));
        ContentValues age = new ContentValues();
        age.put("catid", 5);
        age.put("catname", "两岁");
        age.put("states", 0);
        DBHelper.open(context, null).insert("age", null, age);

        // The where text is passed with the surrounding spaces callers use. Only Bee and Bear have
        // catid 5 and states 0, and Bee comes first although its conid is higher, matching the
        // order they were inserted rather than conid order.
        List<SongEntity> cat = AgeDao.querySongs(context, " states = 0 and catid = 5");
        assertEquals(2, cat.size());
        assertEquals("Bee", cat.get(0).getTitle());
        assertEquals("cat5", cat.get(1).getCatName());
        assertEquals("http://h/2.mp4", cat.get(1).getPlayurl());
        // Bee and Bear contain a B; banner would also match SQLite's case-insensitive like but has
        // states 2, and Ant and app have no b.
        assertEquals(2, AgeDao.querySongs(context, "states = 0 and title like '%B%'").size());
        assertEquals(1, AgeDao.querySongs(context, " states = 2 and catid = 250 ").size());

        AgeDao.deleteByState(context, 1);
        assertEquals(0, AgeDao.querySongs(context, "states = 1").size());
        // An empty where returns every row: five inserted minus the one with states 1 leaves four.
        assertEquals(4, AgeDao.querySongs(context, "").size());
        // A query that matches nothing gives an empty list rather than null.
        assertTrue(AgeDao.querySongs(context, "states = 3").isEmpty());

        List<AgeEntity> ages = AgeDao.queryAgeEntities(context, " states = 0 and catid = '5'");
        assertEquals("两岁", ages.get(0).getCatname());
    }

    @Test
    public void downloadRecordsStayApartFromFavouritesAndHistory() throws Exception {
        String url = "http://h/1.mp4";
        AgeDao.insert(context, record(url, 1));
        // A record with states 1 alone does not make exists true; it holds only after the states 0
        // and 2 inserts.
        assertFalse(AgeDao.exists(context, url));
        AgeDao.insert(context, record(url, 0));
        AgeDao.insert(context, record(url, 2));
        AgeDao.insert(context, record("http://h/2.mp4", 2));
        assertTrue(AgeDao.exists(context, url));

        AgeDao.updateProgress(context, url, 100);
        // Progress 100 lands on the states 0 row but not on the states 1 row with the same url.
        assertEquals(1, AgeDao.queryFileModels(context, " states = 0 and progress = 100 ").size());
        assertEquals(0, AgeDao.queryFileModels(context, " states = 1 and progress = 100 ").size());

        AgeDao.deleteByUrl(context, url);
        assertFalse(AgeDao.exists(context, url));
        // deleteByUrl leaves the states 1 row, which only deleteByType with state 1 and the url
        // removes.
        assertEquals(1, AgeDao.queryFileModels(context, "states = 1").size());
        AgeDao.deleteByType(context, 1, url);
        assertEquals(0, AgeDao.queryFileModels(context, "states = 1").size());
        AgeDao.deleteByType(context, 2);
        // Once the states 2 rows are removed nothing is left, so the deletes above cover every row
        // inserted here.
        assertTrue(AgeDao.queryFileModels(context, "").isEmpty());

        File file = new File(context.getFilesDir(), "a.mp4.download");
        assertTrue(file.createNewFile());
        AgeDao.deleteFile(context, file.getPath());
        // The null path comes after the real one to show that it returns without throwing and
        // leaves the removed file gone.
        AgeDao.deleteFile(context, null);
        assertFalse(file.exists());
    }

    static MusicFileModel music(String url, String sid) {
        MusicFileModel m = new MusicFileModel();
        m.setUrl(url);
        m.setName("song" + sid);
        m.setSid(sid);
        // Progress -1 keeps a fresh song below 100, so it counts as queued.
        m.setProgress(-1);
        return m;
    }

    @Test
    public void musicDownloadQueueAndResults() {
        AgeDao.saveSong(context, music("http://m/1.mp3", "s1"));
        AgeDao.saveSong(context, music("http://m/2.mp3", "s2"));
        // Saving the same url again still leaves two rows, not three.
        AgeDao.saveSong(context, music("http://m/1.mp3", "s1"));
        assertEquals(2, MusicDbHelper.queryByWhere(context, "").size());
        assertEquals(2, MusicDbHelper.queryOrdered(context, "  progress < 100 and  isWait = 0 ", " _id ").size());

        // Setting isWait to 1 takes the first song out of the queue, leaving only the second.
        AgeDao.updateWaitState(context, "http://m/1.mp3", 1);
        List<MusicFileModel> waiting = MusicDbHelper.queryOrdered(context, "  progress < 100 and  isWait = 0 ", " _id ");
        assertEquals("http://m/2.mp3", waiting.get(0).getUrl());
        assertEquals(1, waiting.size());

        assertTrue(AgeDao.hasSong(context, "http://m/1.mp3"));
        // updateSong stores progress, size and local name, and the count time is stored
        // separately; all three show when the song is read back by sid.
        AgeDao.updateSong(context, "http://m/1.mp3", 100, "3.2M", "song1-s1");
        MusicDbHelper.updateCountTime(context, "http://m/1.mp3", "02:10");
        MusicFileModel done = AgeDao.querySongsBySid(context, "s1").get(0);
        assertEquals(100, done.getProgress());
        assertEquals("song1-s1", done.getLocalname());
        assertEquals("02:10", done.getCount_time());
        assertEquals(1, MusicDbHelper.queryOrdered(context, "  progress = 100 ", " updateTime desc ").size());

        AgeDao.updateSong(context, "http://m/2.mp3", 40, "1M", "");
        // resetDownload after a partial 40 returns progress to 0 and clears the per-size text.
        AgeDao.resetDownload(context, "http://m/2.mp3");
        MusicFileModel failed = AgeDao.querySongsBySid(context, "s2").get(0);
        assertEquals(0, failed.getProgress());
        assertEquals("", failed.getDownloadPerSize());

        MusicDbHelper.deleteByUrl(context, "http://m/1.mp3");
        assertFalse(AgeDao.hasSong(context, "http://m/1.mp3"));
        assertTrue(AgeDao.querySongsBySid(context, "s1").isEmpty());
    }

    @Test
    public void musicCatalogueInItsOrder() {
        SQLiteDatabase db = DBHelper.open(context, null);
        for (int i = 0; i < 3; i++) {
            ContentValues menu = new ContentValues();
            menu.put("catid", "c" + i);
            menu.put("catname", "menu" + i);
            // orders runs 3, 2, 1 for c0, c1, c2, and queryMenus returns c2 first and menu0 last,
            // so the menus come back sorted by orders ascending.
            menu.put("orders", 3 - i);
            db.insert("musicSonglist", null, menu);
            ContentValues content = new ContentValues();
            content.put("catid", "c" + i);
            content.put("title", "t" + i);
            content.put("sid", "s" + i);
            content.put("star", i);
            // Each menu gets one musicSinglist row with the same catid, so an empty where returns
            // three rows and catid c1 returns t1.
            db.insert("musicSinglist", null, content);
        }
        List<MusicSongMenu> menus = AgeDao.queryMenus(context);
        assertEquals("c2", menus.get(0).getCatid());
        assertEquals("menu0", menus.get(2).getCatname());
        assertEquals(3, AgeDao.queryCatContents(context, "").size());
        assertEquals("t1", AgeDao.queryCatContents(context, "catid = 'c1'").get(0).getTitle());
    }
}
