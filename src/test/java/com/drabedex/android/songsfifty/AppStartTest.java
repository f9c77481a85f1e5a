/*
 * Boots the app from its launcher screen and checks the home screen and the database that the
 * first start leaves behind. Each pass of launch() starts a pending service and builds the next
 * activity the current screen started, or else advances the main looper, until MainActivity
 * appears. show() flattens the home screen into text lines for the assertions. One test launches
 * twice to compare the first start with a later one; the other seeds an old-version database
 * before launching.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.banner.ConvenientBanner;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.homepage.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its host would (`mvn test -Dtest=AppStartTest`): the stand-in server, the launcher
 * WelcomeActivity, then every activity and service it starts, until the home screen shows; prints
 * what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The host's part: builds each started activity and runs each started service, up to the home screen. */
    @SuppressWarnings("unchecked")
    public static MainActivity launch(List<String> screens) throws Exception {
        TestServer.start();
        Activity current = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        screens.add(current.getClass().getSimpleName());
        // The limit is 30 seconds of wall-clock time; if MainActivity has not appeared by then,
        // the cast on return fails with ClassCastException.
        long deadline = System.currentTimeMillis() + 30000;
        while (!(current instanceof MainActivity) && System.currentTimeMillis() < deadline) {
            // Each pass starts at most one pending service, using its own intent, before looking
            // for the next activity.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            // Only intents started by the current activity are followed.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(type, next).setup().get();
                screens.add(current.getClass().getSimpleName());
            } else {
                // With nothing to build, 100 ms of main-looper time are run and the thread sleeps
                // 20 ms of real time, so work on other threads can progress.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        }
        // A final 500 ms idle lets the home screen run work it posted during its start.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return (MainActivity) current;
    }

    /** What the home screen shows: banner pages, then one line per list row (song titles of a page, or its two ages). */
    public static List<String> show(MainActivity home) {
        List<String> lines = new ArrayList<String>();
        ConvenientBanner banner = (ConvenientBanner) home.findViewById(R.id.convenientBanner);
        // The page count is the number of children of the banner's second child.
        lines.add("banner pages: " + ((ViewGroup) banner.getChildAt(1)).getChildCount());
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycle_view);
        // A measure spec of 0 (unspecified) and a 1080 by 100000 layout give the list room to
        // create a view for every row. Child 0 is skipped, so rows are numbered from 1.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        for (int i = 1; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectText(list.getChildAt(i), row);
            lines.add("row " + i + ":" + row);
        }
        return lines;
    }

    private static void collectText(android.view.View view, StringBuilder out) {
        // Walks the tree depth first, and each non-empty TextView other than down_ok adds a space
        // and its text, so a row reads like " 小燕子 泥娃娃 采蘑菇的小姑娘".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getId() != R.id.down_ok) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void firstRunLoadsTheSongDataThenLaterRunsGoStraightHome() throws Exception {
        List<String> screens = new ArrayList<String>();
        MainActivity home = launch(screens);
        List<String> shown = show(home);
        System.out.println("screens: " + screens);
        for (String line : shown) {
            System.out.println(line);
        }
        // The first start passes through MyUpdateActivity and records 5 under my_update1; the home
        // screen has 3 banner pages and 3 rows.
        assertEquals("[WelcomeActivity, MyUpdateActivity, MainActivity]", screens.toString());
        assertEquals(5, AppUtils.getInt(home, "my_update1"));
        assertEquals("banner pages: 3", shown.get(0));
        assertEquals(4, shown.size());
        assertTrue(shown.get(1), shown.get(1).startsWith("row 1: 小星星 两只老虎 找朋友"));
        assertEquals("row 2: 0-1岁 1-2岁", shown.get(2));
        assertEquals("row 3: 小燕子 泥娃娃 采蘑菇的小姑娘", shown.get(3));

        // A second launch in the same test skips MyUpdateActivity.
        screens.clear();
        launch(screens);
        assertEquals("[WelcomeActivity, MainActivity]", screens.toString());
    }

    /** An older version's tables: its downloaded song keeps its file under the new song's name and counts as downloaded. */
    @Test
    public void firstRunMigratesTheOldTables() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Old tables are created under names that start with the prefix t, with schema version 3:
        // song 7 in age 1, with a play row of type 2 and state 0, plus an empty star.mp4 in the
        // save directory.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("songs.db"), null);
        String t = "com_drabedex_android_songsfifty_domain_";
        old.execSQL("create table " + t + "SongEntity(conid integer, catid integer, title text, playurl text, playurl_h text, pic_b text, pic_s text, star text)");
        old.execSQL("create table " + t + "AgeEntity(catid integer, catname text, introduction text, catpic text)");
        old.execSQL("create table " + t + "PlayEntity(conid integer, catid integer, playtype integer, states integer)");
        old.execSQL("create table " + t + "ClientVersion(ver text)");
        old.execSQL("insert into " + t + "SongEntity values(7, 1, '小星星', 'http://old/star.mp4', '', '', '', '5')");
        old.execSQL("insert into " + t + "AgeEntity values(1, '0-1岁', '', '')");
        old.execSQL("insert into " + t + "PlayEntity values(7, 1, 2, 0)");
        old.setVersion(3);
        old.close();
        File saved = new File(AppUtils.getSaveDir(app), "star.mp4");
        new FileOutputStream(saved).close();

        launch(new ArrayList<String>());
        // The expected file name is AppUtils.urlToName of song 101's URL under client_url. That
        // file must exist, star.mp4 must be gone, and the migrated file model must show progress
        // 100.
        String url = app.getString(R.string.client_url) + "files/media/song_101.mp4";
        assertTrue(new File(AppUtils.getSaveDir(app), AppUtils.urlToName(url) + ".mp4").isFile());
        assertFalse(saved.exists());
        assertEquals(100, AgeDao.queryFileModels(app, "states = 0").get(0).getProgress());
    }
}
