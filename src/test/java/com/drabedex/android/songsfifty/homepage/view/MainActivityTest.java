/*
 * Robolectric tests of MainActivity: the privacy dialog, how the home list pages songs with age
 * rows, the banner timer, taps on the banner, tiles and rows, a download from a row and its
 * deletion, retrying a failed load, and pressing back twice to exit. loadSongData runs
 * ServiceSongData against TestServer until songs with states=3 exist. waitFor polls a condition
 * while draining the main looper, list() lays the RecyclerView out tall enough to hold every row,
 * and next() names the next started activity. opensTheDrawer steps the drawer's slide by hand, and
 * network() sets the active Wi-Fi network as connected or not.
 */
package com.drabedex.android.songsfifty.homepage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.AppStartTest;
import com.drabedex.android.songsfifty.MyDownActivity;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SongSingleListActivity;
import com.drabedex.android.songsfifty.TestServer;
import com.drabedex.android.songsfifty.VideoViewPlayer;
import com.drabedex.android.songsfifty.common.PreferenceHelper;
import com.drabedex.android.songsfifty.domain.PlayListEntity;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.down.ServiceSongData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, used for the database, preferences and started intents.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Loads the song data with ServiceSongData from the stand-in server, as the first run does. */
    void loadSongData() throws Exception {
        TestServer.start();
        // Built with no intent, so the service runs as a plain first start.
        Robolectric.buildService(ServiceSongData.class).create().startCommand(0, 1);
        // Loading counts as done once any song with states=3 is stored.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AgeDao.querySongs(app, "states = 3").size() > 0;
            }
        });
    }

    /**
     * Checks the condition, then sleeps 20 ms and drains the main looper; fails once 30 seconds
     * have passed.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static RecyclerView list(MainActivity home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycle_view);
        list.measure(0, 0);
        // 100000 pixels of height lets every row be laid out, so later rows can be reached by
        // index.
        list.layout(0, 0, 1080, 100000);
        return list;
    }

    /** The next activity started, by class name. */
    String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The greedy ".*\\." removes everything up to the last dot, leaving e.g. "MusicActivity";
        // null when no activity was started.
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** Taps the view and steps the drawer's slide as drawing would (Robolectric draws no frames). */
    static boolean opensTheDrawer(MainActivity home, int id) {
        home.findViewById(id).performClick();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.draw);
        // 60 steps of 16 ms, about 960 ms of looper time, with computeScroll after each step to
        // advance the slide.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(android.view.Gravity.LEFT);
    }

    void network(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void privacyDialogUntilAgreed_agreeStartsAnalytics_declineExits() {
        // On the first start the privacy dialog is shown; btn_bty declines, which finishes the
        // activity and leaves yszc_ver at 0.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bty).performClick();
        assertTrue(first.isFinishing());
        assertEquals(0, PreferenceHelper.getInstance(app).getInt("yszc_ver"));

        // Not yet agreed, so a second start shows the dialog again, making two dialogs shown in
        // total.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // btn_ty agrees: the dialog is dismissed and yszc_ver is saved as 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ty).performClick();
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertEquals(1, PreferenceHelper.getInstance(app).getInt("yszc_ver"));
        // Agreeing starts the analytics setup, whose last log entry is tagged UMConfigure and
        // names the "official" channel.
        ShadowLog.LogItem analytics = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
        assertEquals("UMConfigure", analytics.tag);
        assertTrue(analytics.msg, analytics.msg.contains(" channel=official "));

        // Once yszc_ver is 1 a new start shows no dialog, so the count stays at 2.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /** Pages of up to nine songs, an age row after each full page, and no empty page. */
    @Test
    public void homeListPages() {
        // Four age rows, catid 1 to 4 with states 0, written straight into the "age" table.
        for (int catid = 1; catid <= 4; catid++) {
            android.content.ContentValues age = new android.content.ContentValues();
            age.put("catid", catid);
            age.put("catname", "age" + catid);
            age.put("states", 0);
            com.drabedex.android.songsEnglish.proguard.DBHelper.open(app, null).insert("age", null, age);
        }
        // 5 songs fill one partial page with no age row after it; 18 songs make two full pages of
        // nine, each followed by an age row, so row 4 holds age3 and age4.
        int[] sizes = {5, 18};
        String[] shown = {"[banner pages: 0, row 1: s0 s1 s2 s3 s4]", "row 4: age3 age4"};
        for (int n = 0; n < 2; n++) {
            List<SongEntity> songs = new ArrayList<SongEntity>();
            for (int i = 0; i < sizes[n]; i++) {
                SongEntity s = new SongEntity();
                s.setConid(i);
                s.setTitle("s" + i);
                // n is part of the URL so the two runs never use the same play URL.
                s.setPlayurl("http://h/" + n + i);
                s.setStates(3);
                songs.add(s);
            }
            // Songs from the previous run are removed so each run sees only its own count.
            AgeDao.deleteByState(app, 3);
            AgeDao.insertAll(app, songs);
            List<String> lines = AppStartTest.show(Robolectric.buildActivity(MainActivity.class).setup().get());
            // The first run compares all lines; the second only the last, the age row after the
            // second full page.
            assertEquals(shown[n], n == 0 ? lines.toString() : lines.get(lines.size() - 1));
        }
    }

    @Test
    public void bannerTurnsEveryFiveSecondsAndStopsOnPauseAndWithTheDrawer() throws Exception {
        loadSongData();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        list(home);
        // The banner's first child is its ViewPager, whose current item shows the turns.
        ViewPager pager = (ViewPager) ((ViewGroup) home.findViewById(R.id.convenientBanner)).getChildAt(0);
        int start = pager.getCurrentItem();
        // 5100 ms of looper time passes one five-second tick, moving the pager by exactly one
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(start + 1, pager.getCurrentItem());

        // While paused, 11000 ms would cover two ticks, yet the page does not move.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
        assertEquals(start + 1, pager.getCurrentItem());
        // After resume the timer runs again and the next tick moves one more page.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(start + 2, pager.getCurrentItem());

        // With the drawer open the banner stays still for 11000 ms as well.
        assertTrue(opensTheDrawer(home, R.id.image_navigation_bar_left));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
        assertEquals(start + 2, pager.getCurrentItem());
    }

    @Test
    public void bannerTapPlaysOpensTheCategoryOrTheWebPage() throws Exception {
        loadSongData();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(home);
        ViewPager pager = (ViewPager) ((ViewGroup) home.findViewById(R.id.convenientBanner)).getChildAt(0);
        List<String> opened = new ArrayList<String>();
        // Each child of the pager is clicked in turn, including pages not on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Clicking a page starts one of three activities, and the result is recorded with the
            // detail that tells its target apart.
            pager.getChildAt(i).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            String name = intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
            if (name.equals("VideoViewPlayer")) {
                PlayListEntity list = (PlayListEntity) intent.getSerializableExtra("playlist");
                name += " " + list.getFilelist().get(intent.getIntExtra("pos", -1)).getName();
            } else if (name.equals("SongSingleListActivity")) {
                name += " " + intent.getIntExtra("catid", 0);
            } else {
                // Any other target is a web page, recorded as whether its URL starts with
                // client_url.
                name += " " + intent.getStringExtra("url").startsWith(app.getString(R.string.client_url));
            }
            opened.add(name);
        }
        // Sorted, so the check does not depend on the order of the pager's children.
        java.util.Collections.sort(opened);
        // One banner item plays 小星星, one opens category 2 and one opens a web page from
        // client_url.
        assertEquals("[CommonWebActivity true, SongSingleListActivity 2, VideoViewPlayer 小星星]", opened.toString());
    }

    @Test
    public void headerTilesAndTitleIcons() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three header tiles and the right title icon, each expected to start one activity in this
        // order.
        int[] ids = {R.id.linearlayout_music, R.id.linearlayout_video, R.id.linearlayout_search, R.id.image_navigation_bar_right};
        List<String> opened = new ArrayList<String>();
        for (int id : ids) {
            home.findViewById(id).performClick();
            opened.add(next());
        }
        assertEquals("[MusicActivity, MP4SongsActivity, LocalSongsActivity, SearchActivity]", opened.toString());
        // The user tile opens the left drawer rather than starting an activity.
        assertTrue(opensTheDrawer(home, R.id.linearlayout_user));
    }

    @Test
    public void songAndAgeTapsPlayOrOpen_downloadShowsProgressInTheRow() throws Exception {
        loadSongData();
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 1 is the first page of songs; its child 2 is the song clicked below.
        ViewGroup page = (ViewGroup) list(home).getChildAt(1);
        page.getChildAt(2).performClick();
        Intent played = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), played.getComponent().getClassName());
        // The player gets the whole playlist and the position of the tapped song, here 找朋友.
        assertEquals("找朋友", ((PlayListEntity) played.getSerializableExtra("playlist")).getFilelist().get(played.getIntExtra("pos", -1)).getName());
        // Row 2 is the age row; its first picture opens the list for 1-2岁.
        list(home).getChildAt(2).findViewById(R.id.news_pic1).performClick();
        Intent age = shadowOf(app).getNextStartedActivity();
        assertEquals(SongSingleListActivity.class.getName(), age.getComponent().getClassName());
        assertEquals("1-2岁", age.getStringExtra("title"));

        // On mobile data the home screen asks first; then the row shows the download's progress.
        page.getChildAt(0).findViewById(R.id.down_img).performClick();
        // Runs the service for the download intent; its prompt appears as the dialog confirmed
        // next.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_iv).performClick();
        // Confirming starts DownloadService again, and that second intent is the one that
        // downloads.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // state is taken from the row's current view, and list() is called again inside the wait
        // so the row is bound with the new state.
        final TextView state = (TextView) ((ViewGroup) list(home).getChildAt(1)).getChildAt(0).findViewById(R.id.down_ok);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list(home);
                return "已下载".equals(state.getText().toString());
            }
        });

        // Deleted in 我的下载, the row shows its download button again.
        MyDownActivity down = Robolectric.buildActivity(MyDownActivity.class).setup().get();
        // Opens the audio tab, switches to edit mode, selects all and deletes, then confirms in
        // the dialog.
        down.findViewById(R.id.audio_Rel).performClick();
        down.findViewById(R.id.image_navigation_bar_right).performClick();
        down.findViewById(R.id.check_lin).performClick();
        down.findViewById(R.id.del_lin).performClick();
        // Drains the looper so the confirmation dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.image_download_sure).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The row is looked up again after each layout because its view may be rebound.
                View row = ((ViewGroup) list(home).getChildAt(1)).getChildAt(0);
                return row.findViewById(R.id.down_img).getVisibility() == View.VISIBLE
                        && row.findViewById(R.id.down_ok).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void retryLinkShowsLoadingThenTheFailureTextOrTheLoadedList() throws Exception {
        TestServer.start();
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View panel = home.findViewById(R.id.no_txt_lin);
        final TextView text = (TextView) home.findViewById(R.id.user_download_name_text);
        View link = home.findViewById(R.id.reset_download);
        // With no network the first load attempt must fail.
        network(false);
        // attempt is a one-element array so the Callable can read the current value; a changing
        // local int could not be used there.
        for (final int[] attempt = {0}; attempt[0] < 2; attempt[0]++) {
            link.performClick();
            // Right after the tap the text says loading and the retry link is hidden.
            assertEquals("儿歌加载中...", text.getText().toString());
            assertEquals(View.GONE, link.getVisibility());
            // Each tap starts ServiceSongData again, and the test runs it from that intent.
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(ServiceSongData.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(ServiceSongData.class, service).create().startCommand(0, 1);
            // The first attempt waits for the failure text, the second for the panel to hide.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return attempt[0] == 0 ? text.getText().toString().equals("儿歌加载失败...") : panel.getVisibility() == View.GONE;
                }
            });
            if (attempt[0] == 0) {
                assertEquals(View.VISIBLE, panel.getVisibility());
                assertEquals("儿歌加载失败...", text.getText().toString());
                assertEquals(View.VISIBLE, link.getVisibility());
                // The network is restored before the second attempt, which must load the songs.
                network(true);
            }
        }
        assertEquals(View.GONE, panel.getVisibility());
        // Four list lines once the data from TestServer is shown.
        assertEquals(4, AppStartTest.show(home).size());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Three single presses, each followed by a 2300 ms real sleep, longer than the two-second
        // window, so each only toasts.
        for (int i = 1; i <= 3; i++) {
            home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(i, ShadowToast.shownToastCount());
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            Thread.sleep(2300);
            assertFalse(home.isFinishing());
        }
        // Two presses with no wait: the first toasts, the second closes the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Four toasts in all: three from the loop and one from the first of the last two presses.
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(home.isFinishing());
    }
}
