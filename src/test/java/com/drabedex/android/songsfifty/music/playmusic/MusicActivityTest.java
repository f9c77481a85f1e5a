/*
 * Drives the music player end to end under Robolectric. Each test builds MusicActivity and lets
 * its catalogue load through TestServer. It then starts MusicService itself from the intent the
 * activity queued, because Robolectric only records started services. Helpers read the service's
 * private mediaPlayer by reflection and poll with waitFor, since playback, downloads and cache
 * reports finish on other threads and post back to the main looper. Tests act through views,
 * notifications, broadcasts and the audio and telephony shadows, then check screen text, database
 * rows, files on disk and saved preferences.
 */
package com.drabedex.android.songsfifty.music.playmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.MusicDbHelper;
import com.drabedex.android.songsEnglish.proguard.MusicFileUtils;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SongData;
import com.drabedex.android.songsfifty.TestServer;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.domain.MusicFileModelEvent;
import com.drabedex.android.songsfifty.music.download.DownServiceMP3;
import com.drabedex.android.songsfifty.music.downloadMagager.DownloadListAdapter;
import com.drabedex.android.songsfifty.music.downloadMagager.DownloadedAdapter;
import com.drabedex.android.songsfifty.music.downloadMagager.MusicDownloadManagerActivity;
import com.drabedex.android.songsfifty.music.downloadMagager.MusicFragmentPageDownloading;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The music player run as a user would, against the stand-in server; the test runs the services the app starts. */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    /**
     * Action of the intents that ask DownServiceMP3 to fetch one song; each carries that song's
     * url() as extra_tag, which started() can match.
     */
    static final String DOWNLOAD = "com.drabedex.android.songsfifty:action_download";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() or directly by a test; tearDown uses it to pause, stop and destroy the screen
     * unless the test already destroyed it.
     */
    ActivityController<MusicActivity> c;
    MusicActivity a;
    /**
     * The MusicService this test started itself; player() reads from it, so it is only usable
     * after runService.
     */
    ServiceController<MusicService> sc;

    /**
     * A condition for waitFor; ok() may throw, so checks can read views or query the database
     * directly.
     */
    abstract static class Until {
        abstract boolean ok() throws Exception;
    }

    /**
     * Drains the main looper, then retries up to 400 times with 25 ms sleeps, about 10 s in all.
     * It drains again after each sleep so callbacks posted from worker threads get to run. If the
     * condition still fails, assertTrue fails the test.
     */
    static void waitFor(Until until) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 400 && !until.ok(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(until.ok());
    }

    @Before
    public void setUp() {
        // Every media source is reported as 180000 ms long (3:00) with no preparation delay; the
        // time display, progress bar and end-of-song tests are built on that length.
        TestServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(180000, 0);
            }
        });
    }

    @After
    public void tearDown() {
        if (a != null) a.keepDownloadLoop = false; // the download queue outlives the screen; let it end with the test
        // The service is destroyed before the activity; the activity is skipped when a test has
        // already destroyed it.
        if (sc != null) sc.destroy();
        if (c != null && !a.isDestroyed()) c.pause().stop().destroy();
    }

    /** Opens the player, lets the catalogue load and runs the music service it starts until it plays. */
    void open() throws Exception {
        // setup() takes the activity through create, start and resume.
        c = Robolectric.buildActivity(MusicActivity.class).setup();
        a = c.get();
        // The catalogue request is finished through TestServer with the activity's dataLoader
        // before the queued service intent is used.
        TestServer.finish(a.dataLoader);
        runService();
    }

    void runService() throws Exception {
        // Takes the queued MusicService intent, matched by component class with any tag. It builds
        // the service with it and delivers start id 1, then waits until the shadow player reports
        // STARTED.
        sc = Robolectric.buildService(MusicService.class, started(MusicService.class.getName(), null)).create().startCommand(0, 1);
        waitFor(new Until() { boolean ok() { return playing(); } });
    }

    /** The next started service intent with this action (or component) and tag. */
    Intent started(String what, String tag) {
        // Pops intents off the application's started-service queue until one matches. Intents it
        // skips are consumed, so a later call never sees them; this returns null when the queue
        // runs out.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if ((what.equals(i.getAction()) || what.equals(i.getComponent().getClassName()))
                    && (tag == null || tag.equals(i.getStringExtra("extra_tag")))) return i;
        }
        return null;
    }

    MediaPlayer player() {
        // Read afresh on each call, so it always reflects whatever player the service currently
        // holds.
        return ReflectionHelpers.getField(sc.get(), "mediaPlayer");
    }

    boolean playing() {
        return shadowOf(player()).getState() == ShadowMediaPlayer.State.STARTED;
    }

    String source() {
        // The shadow's DataSource keeps the path or URL in a private field named dataSource; tests
        // match it by its ending, e.g. "music_5101.mp3" or "/qinbao/mp3/小星星.mp3".
        return ReflectionHelpers.getField(shadowOf(player()).getDataSource(), "dataSource");
    }

    Until plays(final String end) {
        // Requires both the expected source and the STARTED state, so a song still being set up
        // does not count as playing.
        return new Until() { boolean ok() { return source().endsWith(end) && playing(); } };
    }

    Until playsSong(final String title) {
        // Matches by the title shown on screen instead of the source, for tests that know a song
        // by name.
        return new Until() { boolean ok() { return playing() && text(R.id.music_name).equals(title); } };
    }

    Until paused() {
        return new Until() { boolean ok() { return !playing(); } };
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static int image(View view) {
        // Gives the drawable resource id the image was created from, so play, pause, page-dot and
        // mode icons can be compared with R.drawable constants.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    String url(String sid) {
        // Builds a song's remote address from the client_url string, e.g. sid "5103" gives
        // client_url + "files/media/music_5103.mp3". Download intents carry this as extra_tag, and
        // the database and file helpers are keyed by it.
        return app.getString(R.string.client_url) + "files/media/music_" + sid + ".mp3";
    }

    /** Draws frames, as the device does, so that the drawer slides. */
    void frames() {
        // Forty steps of 16 ms advance the looper clock 640 ms in all, drawing the decor view into
        // a 320×480 bitmap after each step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    RecyclerView openList() {
        // The music_list button toggles the drawer, so calling this a second time closes it again.
        a.findViewById(R.id.music_list).performClick();
        frames();
        return (RecyclerView) a.findViewById(R.id.recycle_view_music);
    }

    Until cached(final RecyclerView list, final int row) {
        // The row index is a child index of the RecyclerView, so the row must currently have a
        // view; it counts once its download-finished mark is visible.
        return new Until() { boolean ok() { return list.getChildAt(row).findViewById(R.id.image_music_download_finish).getVisibility() == View.VISIBLE; } };
    }

    void tick() throws Exception {
        // Sleeps 1100 ms of real time, just over one second, then drains the main looper; the
        // sleep-timer tests use it to see the countdown step.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumesTheLastSongOnItsPageAndTheDotsFollowThePages() throws Exception {
        // Saved state names category 13, song 5302 and position 30000 ms. Opening must resume that
        // song and show the second of two pages, with dot 1 drawn white.
        app.getSharedPreferences("music", 0).edit().putString("catid", "13").putString("sid", "5302")
                .putInt("playmusic_current_time_system", 30000).commit();
        open();
        assertTrue(source().endsWith("music_5302.mp3"));
        // resumed at 30 s; the shadow player may have run a few ms since
        assertTrue(player().getCurrentPosition() >= 30000 && player().getCurrentPosition() < 31000);
        assertEquals("月亮船", text(R.id.music_name));
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager_music_song);
        LinearLayout dots = (LinearLayout) a.findViewById(R.id.lineatlayout_page_number);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.white_page, image(dots.getChildAt(1)));
        View page1 = a.pageFragments.get(0).getView();
        assertEquals("本地儿歌", text(page1, R.id.textview_music_1));
        assertEquals("英文儿歌", text(page1, R.id.textview_music_3));
        assertEquals(View.GONE, a.pageFragments.get(1).getView().findViewById(R.id.imageview_music_3).getVisibility());

        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.white_page, image(dots.getChildAt(0)));
        assertEquals(R.drawable.gray_page, image(dots.getChildAt(1)));

        // A page given no categories opens none when its first picture is tapped.
        SongPageFragment empty = new SongPageFragment();
        empty.setArguments(new Bundle());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, empty).commitNow();
        int sent = shadowOf(app).getBroadcastIntents().size();
        empty.getView().findViewById(R.id.imageview_music_1).performClick();
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void aTilePlaysItsCategoryAndTheFirstTileTheDownloadedSongs() throws Exception {
        open();
        View page = a.pageFragments.get(0).getView();
        // The third picture on page one plays its category, starting from song 5201, with a
        // three-song count in the drawer header.
        page.findViewById(R.id.imageview_music_3).performClick();
        waitFor(plays("music_5201.mp3"));
        assertEquals("ABC Song", text(R.id.music_name));
        assertEquals("英文儿歌", text(R.id.text_song_slide));
        assertEquals("(3首)", text(R.id.text_song_all_number_slide));

        final RecyclerView list = openList();
        // Waiting until row 0 shows as cached means at least one song is stored before the
        // downloaded-songs tile is tapped.
        waitFor(cached(list, 0));
        page.findViewById(R.id.imageview_music_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("本地儿歌", text(R.id.text_song_slide));
        // With a stored song, the download-all bar and the empty panel both stay hidden, and
        // playback comes from the local file named by the first song's localname.
        assertEquals(View.GONE, a.findViewById(R.id.relativelayout_music_download_all).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.no_txt_lin_music).getVisibility());
        MusicFileModel first = a.songList.get(0);
        waitFor(plays("/" + first.getLocalname() + ".mp3"));
        assertEquals(first.getName(), text(R.id.music_name));
    }

    @Test
    public void playPauseTimeProgressAndTheNextSongAtTheEnd() throws Exception {
        open();
        // The same view toggles pause and play; open_close shows music_pause_image while paused
        // and music_play_image while playing.
        a.findViewById(R.id.image_click_things).performClick();
        waitFor(paused());
        assertEquals(R.drawable.music_pause_image, image(a.findViewById(R.id.open_close)));
        a.findViewById(R.id.image_click_things).performClick();
        waitFor(plays("music_5101.mp3"));
        assertEquals(R.drawable.music_play_image, image(a.findViewById(R.id.open_close)));

        // Advances the looper clock 65 s of the 180 s song. Progress 36 is 65/180 in hundredths,
        // 36.1, cut to a whole number.
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        waitFor(new Until() { boolean ok() { return text(R.id.txt_current_time).equals("01:05/"); } });
        assertEquals("03:00", text(R.id.txt_count_time));
        assertEquals(36, ((ProgressBar) a.findViewById(R.id.seekbar)).getProgress());

        // A further 120 s takes the clock to 185 s, past the 180 s end, so completion moves on to
        // the next song, 5102.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        waitFor(plays("music_5102.mp3"));
        assertEquals("两只老虎", text(R.id.music_name));
    }

    @Test
    public void theListButtonOpensAndClosesTheDrawerAndATapPlays() throws Exception {
        open();
        RecyclerView list = openList();
        assertTrue(a.drawerLayout.isDrawerOpen(Gravity.LEFT));
        assertEquals("(3首)", text(R.id.text_song_all_number_slide));
        assertEquals(3, list.getChildCount());
        // The row of the playing song has its title in 0xFFE65100 and the others in 0xFF333333;
        // after row 1 is tapped, the highlight moves to row 1.
        assertEquals(0xFFE65100, ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getCurrentTextColor());
        assertEquals(0xFF333333, ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getCurrentTextColor());

        list.getChildAt(1).performClick();
        waitFor(plays("music_5102.mp3"));
        frames();
        assertFalse(a.drawerLayout.isDrawerOpen(Gravity.LEFT));
        assertEquals(0xFFE65100, ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getCurrentTextColor());

        // The second openList() closes the drawer the first one opened.
        openList();
        assertTrue(a.drawerLayout.isDrawerOpen(Gravity.LEFT));
        openList();
        assertFalse(a.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void aDownloadAsksForMobileDataThenWaitsAndIsDoneOrFails() throws Exception {
        open();
        final RecyclerView list = openList();
        // The download button on row 2 (song 5103) marks the row waiting and queues an alert
        // intent tagged with that song's url.
        list.getChildAt(2).findViewById(R.id.image_download_state).performClick();
        frames();
        assertEquals("等待", text(list.getChildAt(2), R.id.text_download_process));
        Intent alert = started("com.drabedex.android.songsfifty:action_alert_show", url("5103"));
        // The test runs DownServiceMP3 with the alert intent; it shows the mobile-data dialog, and
        // confirming leaves downloads switched on (isDownOff false).
        ServiceController<DownServiceMP3> down = Robolectric.buildService(DownServiceMP3.class, alert).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否开启2G/3G/4G网络下载", text(dialog.getWindow().getDecorView(), R.id.txt_2));
        dialog.findViewById(R.id.btn_ok_iv).performClick();
        assertFalse(AppUtils.isDownOff(app));

        // The same service instance then gets the queued download intent as start id 2. The file
        // must land under /qinbao/mp3/ named after the song, and its row must reach progress 100.
        down.withIntent(started(DOWNLOAD, url("5103"))).startCommand(0, 2);
        waitFor(cached(list, 2));
        assertTrue(MusicFileUtils.getLocalPath(url("5103"), app, "找朋友").endsWith("/qinbao/mp3/找朋友.mp3"));
        assertEquals(100, MusicDbHelper.queryByWhere(app, "sid = '5103'").get(0).getProgress());
        // Joins the title and text of every posted notification, each followed by ";", so a failed
        // assertion prints everything that was posted.
        String told = "";
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            told += n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ";";
        }
        assertTrue(told, told.contains("找朋友 Download Complete;"));

        // With the server stopped, a download of row 1 (5102), delivered as start id 3, must end
        // with the error text on that row.
        TestServer.stop();
        list.getChildAt(1).findViewById(R.id.image_download_state).performClick();
        down.withIntent(started(DOWNLOAD, url("5102"))).startCommand(0, 3);
        waitFor(new Until() { boolean ok() { return text(list.getChildAt(1), R.id.text_download_process).equals("错误"); } });
        down.destroy();
    }

    @Test
    public void aCachedSongCountsAsDownloadedAndTheNextIsFetchedAhead() throws Exception {
        // Downloads are switched on before the screen opens. Playing 5101 stores it with progress
        // 100 under its song name, and a download of the next song, 5102, is queued ahead.
        AppUtils.setDownOn(app);
        open();
        RecyclerView list = openList();
        waitFor(cached(list, 0));
        MusicFileModel stored = MusicDbHelper.queryByWhere(app, "progress = 100").get(0);
        assertEquals("5101", stored.getSid());
        assertEquals("小星星", stored.getLocalname());
        assertTrue(MusicFileUtils.getLocalPath(url("5101"), app, "小星星").length() > 0);
        assertNotNull(started(DOWNLOAD, url("5102")));
    }

    @Test
    public void theSleepTimerCountsDownAndPausesAtZero() throws Exception {
        open();
        // music_set opens the settings popup and timeOffLayout opens the countdown popup; choosing
        // 15 minutes shows a toast and ticks its icon.
        a.findViewById(R.id.music_set).performClick();
        a.timeOffLayout.performClick();
        assertTrue(a.countDownPopup.isShowing());
        a.minute15Layout.performClick();
        assertEquals("15钟后，停止播放音乐", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.minute15Icon.getVisibility());
        // One tick of just over a second takes the display from 15:00 to 14:59.
        tick();
        assertEquals("倒计时 14:59", text(R.id.text_count_time_minute) + text(R.id.text_count_time_second));

        // Zeroing both counters by reflection skips the rest of the wait. The next tick reaches
        // zero, pauses playback, ticks the no-timer icon and hides the countdown.
        ReflectionHelpers.setField(a, "countMinutes", 0);
        ReflectionHelpers.setField(a, "countSeconds", 0);
        tick();
        waitFor(paused());
        assertEquals(View.VISIBLE, a.noOpenIcon.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.text_count_time_minute).getVisibility());
    }

    View notificationView() {
        // Looks up the player's notification by its id and inflates its RemoteViews, so tests can
        // read its text and click its buttons; null once it is cancelled.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(15030001);
        return n == null ? null : n.contentView.apply(app, null);
    }

    @Test
    public void theNotificationAndTheHeadsetButtonControlPlayback() throws Exception {
        open();
        View n = notificationView();
        assertEquals("小星星", text(n, R.id.currentmusic));
        // Clicks go through the first inflated view n; state after each change is read from a
        // fresh notificationView().
        n.findViewById(R.id.playandpause).performClick();
        waitFor(paused());
        assertEquals(R.drawable.music_play, image(notificationView().findViewById(R.id.playandpause)));
        n.findViewById(R.id.next).performClick();
        waitFor(plays("music_5102.mp3"));
        assertEquals("两只老虎", text(notificationView(), R.id.currentmusic));

        // A headset-hook key-down sent as ACTION_MEDIA_BUTTON must pause playback and switch the
        // screen's icon to the paused image.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        waitFor(paused());
        assertEquals(R.drawable.music_pause_image, image(a.findViewById(R.id.open_close)));
    }

    @Test
    public void focusLossACallAndUnpluggedHeadphonesPauseAndRegainResumes() throws Exception {
        open();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener registered with the most recent focus request; calling it directly stands
        // for the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(paused());
        assertEquals(R.drawable.music_pause_image, image(a.findViewById(R.id.open_close)));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(plays("music_5101.mp3"));
        assertEquals(R.drawable.music_play_image, image(a.findViewById(R.id.open_close)));

        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(new Until() { boolean ok() { return text(R.id.txt_current_time).equals("00:20/"); } });
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call followed by full focus loss must stop the service. The player is set to
        // ASSERT, so any call made in an invalid state fails the test; this makes the following
        // play/pause broadcast a real check.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // a play/pause (headset button) reaching the service before it stops does nothing
        app.sendBroadcast(new Intent("action.playorpause_media_button").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The test destroys the stopped service itself and ends the call. It then runs a fresh
        // service from the next queued start intent, which must resume at 20 s or later.
        sc.destroy();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        runService();
        assertTrue(player().getCurrentPosition() >= 20000);
        assertEquals(R.drawable.music_play_image, image(a.findViewById(R.id.open_close)));

        // An audio-becoming-noisy broadcast, as on unplugging headphones, must pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(paused());
    }

    @Test
    public void theDownloadManagerPlaysEditsAndDeletesDownloadedSongs() throws Exception {
        open();
        RecyclerView list = openList();
        waitFor(cached(list, 0));
        a.findViewById(R.id.music_set).performClick();
        a.downloadManagerLayout.performClick();
        // The manager screen is built from the intent the settings item started, so it opens as
        // the app would open it.
        final MusicDownloadManagerActivity m = Robolectric.buildActivity(MusicDownloadManagerActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // Advancing 200 ms lets the pager create both tab pages before their lists are read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ViewPager pages = (ViewPager) m.findViewById(R.id.viewpager);
        final ListView done = (ListView) pages.getChildAt(0).findViewById(R.id.listview);
        // Tab 0 holds the one finished song (5101); tab 1 shows 5102, fetched ahead, as waiting.
        assertEquals(1, done.getAdapter().getCount());
        m.findViewById(R.id.audio_Rel).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ListView loading = (ListView) pages.getChildAt(1).findViewById(R.id.listview);
        assertEquals("两只老虎", text(loading.getChildAt(0), R.id.item_title));
        assertEquals("等待", text(loading.getChildAt(0), R.id.down_ok));
        m.findViewById(R.id.ainmation_Rel).performClick();

        // Tapping the finished row reopens MusicActivity, which plays the local file and shows the
        // local-songs label with a count of one.
        shadowOf(done).performItemClick(0);
        assertEquals(MusicActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        waitFor(plays("/qinbao/mp3/小星星.mp3"));
        assertEquals("本地儿歌(1首)", text(R.id.text_song_slide) + text(R.id.text_song_all_number_slide));

        // update_img enters edit mode, showing a tick mark on each row.
        m.findViewById(R.id.update_img).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, done.getChildAt(0).findViewById(R.id.down_img).getVisibility());
        // the first tap on a row ticks it, on either tab; a second one unticks it
        shadowOf(loading).performItemClick(0);
        assertEquals(1, ((DownloadListAdapter) loading.getAdapter()).selectedList.size());
        DownloadedAdapter doneRows = (DownloadedAdapter) done.getAdapter();
        shadowOf(done).performItemClick(0);
        assertEquals(1, doneRows.selectedList.size());
        shadowOf(done).performItemClick(0);
        assertEquals(0, doneRows.selectedList.size());
        // check_lin and then del_lin lead to a confirmation through SongData.confirmDelete.
        // Afterwards 5101 has no local file and no row is left at progress 100.
        m.findViewById(R.id.check_lin).performClick();
        m.findViewById(R.id.del_lin).performClick();
        SongData.confirmDelete(done, 0);
        assertEquals("", MusicFileUtils.getLocalPath(url("5101"), app, "小星星"));
        assertEquals(0, MusicDbHelper.queryByWhere(app, "progress = 100").size());
    }

    @Test
    public void theDownloadingTabDropsFinishedRowsBelowTheScreenAndDeletesPartialFiles() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty unfinished songs at 40%, with ids 9010 to 9029, fill the downloading tab
            // beyond one screen.
            MusicFileModel song = new MusicFileModel();
            song.setUrl(url(String.valueOf(9010 + i)));
            song.setName("歌" + i);
            song.setConid(9010 + i);
            song.setProgress(40);
            AgeDao.saveSong(app, song);
        }
        // getMusicDir is private, so it is called by reflection. The partial file is named from
        // urlToName plus ".mp3.download", the form the delete must clean up.
        File dir = ReflectionHelpers.callStaticMethod(MusicFileUtils.class, "getMusicDir",
                ReflectionHelpers.ClassParameter.from(Context.class, app));
        File part = new File(dir, AppUtils.urlToName(url("9010")) + ".mp3.download");
        dir.mkdirs();
        assertTrue(part.createNewFile());
        MusicDownloadManagerActivity m = Robolectric.buildActivity(MusicDownloadManagerActivity.class).setup().get();
        m.findViewById(R.id.audio_Rel).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Fragment downloading = null;
        for (Fragment page : m.getSupportFragmentManager().getFragments()) {
            if (page instanceof MusicFragmentPageDownloading) downloading = page;
        }
        ListView loading = (ListView) downloading.getView().findViewById(R.id.listview);
        assertEquals(20, loading.getAdapter().getCount());
        // Row 19 has no view on screen, so the event below reaches a row that is not drawn.
        assertTrue(loading.getLastVisiblePosition() < 19);

        // its view rebuilt, as a pager does with a far page, the tab goes on taking events
        m.getSupportFragmentManager().beginTransaction().detach(downloading).commitNow();
        m.getSupportFragmentManager().beginTransaction().attach(downloading).commitNow();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        loading = (ListView) downloading.getView().findViewById(R.id.listview);
        MusicFileModel last = (MusicFileModel) loading.getAdapter().getItem(19);
        MusicFileModel finished = new MusicFileModel();
        finished.setUrl(last.getUrl());
        // The event carries status 6, progress 100, the last row's url, tag "2" and message
        // "ACTION_DOWNLOAD_BROAD_CAST". The tab must drop that finished row, leaving 19.
        finished.setStatus(6);
        finished.setProgress(100);
        MusicFileModelEvent event = new MusicFileModelEvent();
        event.setFileModel(finished);
        event.setTag("2");
        event.setMsg("ACTION_DOWNLOAD_BROAD_CAST");
        EventBus.getDefault().post(event);
        assertEquals(19, loading.getAdapter().getCount());

        m.findViewById(R.id.update_img).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Rows are matched by url, so the row for 9010 is ticked wherever it sits after the
        // removal.
        for (int i = 0; i < loading.getAdapter().getCount(); i++) {
            if (url("9010").equals(((MusicFileModel) loading.getAdapter().getItem(i)).getUrl())) {
                shadowOf(loading).performItemClick(i);
            }
        }
        m.findViewById(R.id.del_lin).performClick();
        SongData.confirmDelete(loading, 18);
        // Deleting must remove both the partial file and the song's database row.
        assertFalse(part.exists());
        assertEquals(0, MusicDbHelper.queryByWhere(app, "url = '" + url("9010") + "'").size());
    }

    @Test
    public void exitFromTheSettingsSavesStateStopsTheServiceAndClearsTheNotification() throws Exception {
        open();
        // Thirty seconds are played first, so the saved position can be checked against 30000 ms.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitFor(new Until() { boolean ok() { return text(R.id.txt_current_time).equals("00:30/"); } });
        a.findViewById(R.id.music_set).performClick();
        a.exitLayout.performClick();
        assertTrue(a.isFinishing());
        // The test finishes the lifecycle itself; then the service must be stopped, the
        // notification cancelled and no call-state listener left.
        c.pause().stop().destroy();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, notificationView());
        // getListenersForFlags is called by reflection on the telephony shadow; an empty result
        // for LISTEN_CALL_STATE shows the call listener was removed.
        Iterable<?> callListeners = ReflectionHelpers.callInstanceMethod(
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)), "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        assertFalse(callListeners.iterator().hasNext());
        SharedPreferences saved = app.getSharedPreferences("music", 0);
        // The saved state must hold category 11, song 5101 and a position of at least 30000 ms.
        assertEquals("11", saved.getString("catid", ""));
        assertEquals("5101", saved.getString("sid", ""));
        assertTrue(saved.getInt("playmusic_current_time_system", 0) >= 30000);
    }

    @Test
    public void backTwiceExits() throws Exception {
        // No service is run here; the back key is handled by the activity alone.
        c = Robolectric.buildActivity(MusicActivity.class).setup();
        a = c.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // presses more than 2 s apart only warn, each time
        for (int i = 0; i < 3; i++) {
            a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals("再按一次退出MP3播放页面", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            // A 2.3 s gap between presses keeps each one outside the 2 s window, so each press
            // warns again; the two presses made back to back at the end exit.
            Thread.sleep(2300);
        }
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void singleLoopRepeatsTheSongAndListLoopWrapsToTheFirst() throws Exception {
        // Starts on song 5103, the last of category 11's three songs. A loop over the list
        // therefore has to wrap back to the first song.
        app.getSharedPreferences("music", 0).edit().putString("catid", "11").putString("sid", "5103").commit();
        open();
        a.findViewById(R.id.music_set).performClick();
        a.listCirculationLayout.performClick();
        assertEquals("已切换到单曲循环", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.single_circulation_music, image(a.findViewById(R.id.imageView_play_type)));
        // Advancing 181 s passes the 180 s end; in single loop the same song must start again.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        waitFor(playsSong("找朋友"));

        a.findViewById(R.id.music_set).performClick();
        a.listCirculationLayout.performClick();
        assertEquals("已切换到列表循环", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.list_circulation_music, image(a.findViewById(R.id.imageView_play_type)));
        // In list loop the end of the last song wraps to the first song, 5101.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        waitFor(playsSong("小星星"));
    }

    @Test
    public void stopAfterTheCurrentSongWaitsForItsEnd() throws Exception {
        open();
        a.findViewById(R.id.music_set).performClick();
        a.timeOffLayout.performClick();
        // okCancelLayout selects stopping after the current song, shown by the ok_show_play icon,
        // before 30 minutes is chosen.
        a.okCancelLayout.performClick();
        assertEquals(R.drawable.ok_show_play, image(a.okCancelIcon));
        a.minute30Layout.performClick();
        // Only the minutes are zeroed; after one tick the song must still be playing, because the
        // stop waits for the song's end.
        ReflectionHelpers.setField(a, "countMinutes", 0);
        tick();
        assertTrue(playing());

        // After the 180 s song ends, the player must stay in PLAYBACK_COMPLETED on 5101 instead of
        // moving on, with the screen showing the paused state.
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        tick();
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player()).getState());
        assertTrue(source().endsWith("music_5101.mp3"));
        assertEquals(View.VISIBLE, a.noOpenIcon.getVisibility());
        assertEquals(R.drawable.music_pause_image, image(a.findViewById(R.id.open_close)));
    }

    @Test
    public void theDownloadQueueHandsOverTenSongsAtATime() throws Exception {
        AppUtils.setDownOn(app);
        for (int i = 1; i <= 12; i++) {
            MusicFileModel m = new MusicFileModel();
            // Ids run from 901 to 9012, so every tag contains "music_90" and none matches a
            // catalogue song such as 5101.
            m.setUrl(url("90" + i));
            m.setName("q" + i);
            AgeDao.saveSong(app, m);
        }
        c = Robolectric.buildActivity(MusicActivity.class).setup();
        a = c.get();
        // The activity must mark exactly 10 of the 12 saved songs as waiting (isWait = 1) before
        // the catalogue is finished.
        waitFor(new Until() { boolean ok() { return MusicDbHelper.queryByWhere(app, "isWait = 1").size() == 10; } });
        TestServer.finish(a.dataLoader);
        int sent = 0;
        // Counts every queued download intent whose tag belongs to the twelve saved songs; exactly
        // ten must have been handed over.
        for (Intent i = started(DOWNLOAD, null); i != null; i = started(DOWNLOAD, null)) {
            if (i.getStringExtra("extra_tag").contains("music_90")) sent++;
        }
        assertEquals(10, sent);
        // The first song still not waiting is q11, the eleventh saved, so the batch of ten stopped
        // before it.
        assertEquals("q11", MusicDbHelper.queryByWhere(app, "isWait = 0").get(0).getName());
    }

    @Test
    public void cacheReportsCountOnlyForTheCurrentSong() throws Exception {
        open();
        RecyclerView list = openList();
        waitFor(cached(list, 0));
        // After row 1 (5102) becomes the current song, a cache report for 5101 at 100 must not
        // write progress to 5102's row, which stays at -1.
        list.getChildAt(1).performClick();
        a.onCacheAvailable(new File("x"), url("5101"), 100);
        assertEquals(-1, MusicDbHelper.queryByWhere(app, "sid = '5102'").get(0).getProgress());
        // A report for the current song's url at 40 must show "40%" on its row.
        a.onCacheAvailable(new File("x"), url("5102"), 40);
        assertEquals("40%", text(list.getChildAt(1), R.id.text_download_process));
    }
}
