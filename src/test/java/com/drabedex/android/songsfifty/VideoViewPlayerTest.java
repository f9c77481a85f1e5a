/*
 * Drives the VideoViewPlayer screen end to end under Robolectric. Each test first builds a
 * four-item FileModel list in setUp. It then opens the player through AppUtils.playFileList and a
 * Parcel round trip, as a list screen would. Completion, error and prepared callbacks are fired by
 * hand through the VideoView shadow, and played() reads back what the player handed to the
 * VideoView. The list, the last opened controller and Wi-Fi connectivity are shared by every test
 * and reset in setUp. Downloads are only recorded as started services until downloads(true) runs
 * DownloadService for each.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.common.GuideView;
import com.drabedex.android.songsfifty.domain.BaseEvent;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.down.ServiceSongData;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoViewPlayerTest {

    /**
     * The application from RuntimeEnvironment; the connectivity shadow, preferences, AgeDao and
     * started-service queue used by the helpers all hang off it.
     */
    Application app;
    /**
     * The client_url string from resources, so every test URL shares the base the app itself is
     * built with.
     */
    String base;
    /**
     * Read only when open() builds its intent, so tests that replace, add or clear items must do
     * it before opening.
     */
    final List<FileModel> list = new ArrayList<FileModel>();
    /**
     * Replaced by each open() call; a test that keeps two players alive saves the earlier
     * controller first.
     */
    ActivityController<VideoViewPlayer> controller;
    /**
     * Opened by onSongData; the ad test awaits it to know ServiceSongData has posted its result.
     */
    final CountDownLatch loaded = new CountDownLatch(1);

    /**
     * Receives only while the test object is registered on EventBus's default bus, and any
     * BaseEvent counts, so the first one opens the latch.
     */
    @Subscribe
    public void onSongData(BaseEvent event) {
        loaded.countDown();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.client_url);
        // Started before any model is built so the list URLs have something to answer them.
        TestServer.start();
        // Every test starts on a connected Wi-Fi network; the mobile-data and offline cases
        // override this themselves.
        network(ConnectivityManager.TYPE_WIFI, true);
        // Ids 101 to 104 give four items, so index i is always named "song" + (101 + i); tests
        // that add an item at index 0 shift this by one.
        for (int id = 101; id <= 104; id++) {
            list.add(model("files/media/song_" + id + ".mp4", "song" + id));
        }
    }

    FileModel model(String path, String name) {
        FileModel m = new FileModel();
        // The URL is the client base plus a relative path, so a path the server does not have
        // gives an unreachable item.
        m.setUrl(base + path);
        m.setName(name);
        return m;
    }

    /**
     * Installs a single active network whose detailed state and state agree, with subtype 0 and
     * marked available. The type separates Wi-Fi from mobile data for the prompts.
     */
    void network(int type, boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Opens the player as the list screens do: AppUtils.playFileList from an activity. */
    VideoViewPlayer open(int pos) {
        // A plain activity stands in for the list screen, so only the intent built by playFileList
        // reaches the player.
        Activity from = Robolectric.setupActivity(Activity.class);
        AppUtils.playFileList(list, from, pos);
        // The started intent is copied through a Parcel so its extras arrive unparcelled, as on a
        // device. setup() then runs create, start and resume.
        controller = Robolectric.buildActivity(VideoViewPlayer.class, delivered(shadowOf(from).getNextStartedActivity())).setup();
        // Lets the start-up work the player posts within half a second run before the test looks
        // at it.
        idle(500);
        return controller.get();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task falling due in that span,
     * including delayed posts.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static VideoView videoView(Activity p) {
        return (VideoView) p.findViewById(R.id.buffer);
    }

    /** What the player last handed to the VideoView (a path or URI), taken so the next hand-over shows. */
    static String played(Activity p) {
        // Prefers the path over the URI, so whichever way the player handed the clip over is
        // returned.
        ShadowVideoView v = shadowOf(videoView(p));
        String played = v.getVideoPath() != null ? v.getVideoPath() : v.getVideoURIString();
        // Clearing both fields means the next call returns null unless the player hands over a
        // clip again in between.
        videoView(p).setVideoPath(null);
        videoView(p).setVideoURI(null);
        return played;
    }

    static String title(Activity p) {
        return ((TextView) p.findViewById(R.id.tv_title_name)).getText().toString();
    }

    static void complete(Activity p) {
        // The listener is called directly with a null MediaPlayer, since no real player exists;
        // the short idle lets the work it posts run.
        shadowOf(videoView(p)).getOnCompletionListener().onCompletion(null);
        idle(10);
    }

    static void fail(Activity p) {
        // Does not idle, so each test decides how long to wait for the retry.
        shadowOf(videoView(p)).getOnErrorListener().onError(null, 1, 0);
    }

    static View row(Activity p, int row) {
        // getChildAt counts laid-out children, so a row number matches the adapter position only
        // while the list is unscrolled.
        return ((RecyclerView) p.findViewById(R.id.recycle_view_video)).getChildAt(row);
    }

    static String rowState(Activity p, int row) {
        TextView state = (TextView) row(p, row).findViewById(R.id.down_ok);
        // Gives an empty string while the state label is hidden, so waitRow can compare any state,
        // including none.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    File localCopy(FileModel m) throws Exception {
        // Uses the same name AppUtils gives a saved URL, urlToName plus ".mp4" in getSaveDir.
        // getLocalPath therefore finds the item as downloaded without a download having run.
        File file = new File(AppUtils.getSaveDir(app), AppUtils.urlToName(m.getUrl()) + ".mp4");
        FileOutputStream out = new FileOutputStream(file);
        // 1024 zero bytes are enough for the file to exist and have content; nothing here reads
        // them as video.
        out.write(new byte[1024]);
        out.close();
        return file;
    }

    /** The intent as the system hands it over: a copy, its extras unparcelled. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // The parcel must be rewound to position 0 after writing, or createFromParcel would read
        // from its end.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** Counts the downloads the screens asked for and, if run, runs DownloadService for each as the system would. */
    int downloads(boolean run) {
        int count = 0;
        Intent intent;
        // Drains the whole started-service queue; intents for other services are consumed and
        // dropped without being counted.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                count++;
                if (run) {
                    // Each request gets its own service built from a parcelled copy of the intent,
                    // created and then given startId 1.
                    Robolectric.buildService(DownloadService.class, delivered(intent)).create().startCommand(0, 1);
                }
            }
        }
        return count;
    }

    void waitRow(Activity p, int row, String state) throws InterruptedException {
        // Polls against wall-clock time for up to 15 seconds, running the main looper between 10
        // ms sleeps so that results posted from download threads reach the row. On timeout the
        // message shows the row's last state.
        long end = System.currentTimeMillis() + 15000;
        while (!state.equals(rowState(p, row))) {
            assertTrue("row " + row + " shows " + rowState(p, row), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    void storeAd(String url) {
        SongEntity ad = new SongEntity();
        ad.setPlayurl(url);
        ad.setPic_s("");
        // States 4 is the value the ad tests give the stored record.
        ad.setStates(4);
        AgeDao.insertAll(app, Arrays.asList(ad));
    }

    void tap(Activity p) {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at (100, 60) count as a tap on the video area. The 400 ms idle
        // lets the posted show or hide of the controls run.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 60, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 60, 0));
        idle(400);
    }

    void rotate(int orientation) {
        // Copies the current configuration and changes only the orientation, so the activity gets
        // the change through its controller as it would after a real rotation.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
    }

    @Test
    public void playsTheListFromPos_streamedThenLocal_emptyListTold() throws Exception {
        // Only the last item has a local copy, so the first clip is streamed by URL and the second
        // is played from the file.
        File local = localCopy(list.get(3));
        VideoViewPlayer p = open(2);
        assertEquals(list.get(2).getUrl(), played(p));
        assertEquals("song103", title(p));
        ListView side = (ListView) p.findViewById(R.id.listview);
        // The side list's view for the current position is built fresh from its adapter and must
        // carry the expected text colour.
        assertEquals(0xFFFFB300, ((TextView) side.getAdapter().getView(2, null, side).findViewById(R.id.item_title)).getCurrentTextColor());
        complete(p);
        assertEquals(local.getPath(), played(p));
        assertEquals("song104", title(p));
        // The row below for the new current item carries its own colour, different from the side
        // list's.
        assertEquals(0xFFE65100, ((TextView) row(p, 3).findViewById(R.id.item_title)).getCurrentTextColor());

        list.clear();
        // An empty list makes the player finish at once and show a toast.
        assertTrue(open(0).isFinishing());
        assertEquals("播放列表错误!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adClipBetweenItemsWithCountdown_webButton_backCloses() throws Exception {
        // The stored URL is an old one; after ServiceSongData runs, the test expects the server's
        // ad clip to play instead.
        storeAd("http://old.example/ad.mp4");
        EventBus.getDefault().register(this);
        Robolectric.buildService(ServiceSongData.class).create().startCommand(0, 1);
        // Waits up to 20 s for the service's event, then unregisters so later events do not reach
        // this test.
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        EventBus.getDefault().unregister(this);

        VideoViewPlayer p = open(0);
        String ad = base + "files/media/ad_900.mp4";
        assertEquals(ad, played(p));
        assertEquals(View.VISIBLE, p.findViewById(R.id.videoBanner).getVisibility());
        // A 15000 ms duration reported at prepare time shows as 15 seconds on the ad countdown
        // label.
        shadowOf(videoView(p)).setDuration(15000);
        shadowOf(videoView(p)).getOnPreparedListener().onPrepared(null);
        assertEquals("广告还有 15 S", ((TextView) p.findViewById(R.id.banner_time_tv)).getText().toString());
        // The order traced here is ad, song101, ad, song102: an ad plays before each list item,
        // and the banner hides while a song plays.
        complete(p);
        assertEquals(list.get(0).getUrl(), played(p));
        assertEquals(View.GONE, p.findViewById(R.id.videoBanner).getVisibility());
        complete(p);
        assertEquals(ad, played(p));
        assertEquals("song102", title(p));
        complete(p);
        assertEquals(list.get(1).getUrl(), played(p));

        p.findViewById(R.id.banner_web_btn).performClick();
        Intent web = shadowOf(p).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        // The web button opens CommonWebActivity with the ad page image URL as its "url" extra.
        assertEquals(base + "files/img/ad_page.png", web.getStringExtra("url"));
        p.findViewById(R.id.banner_back).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void pauseKeepsPosition_timeLabels_controlsHideAndTap_fullScreen_lock() {
        VideoViewPlayer p = open(0);
        VideoView video = videoView(p);
        // A duration of 200000 ms is 3 min 20 s, and the seek to 65000 ms reads 01:05 once the 500
        // ms idle has refreshed the labels.
        shadowOf(video).setDuration(200000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        video.seekTo(65000);
        idle(500);
        assertEquals("01:05", ((TextView) p.findViewById(R.id.video_time_current)).getText().toString());
        assertEquals("03:20", ((TextView) p.findViewById(R.id.video_time_total)).getText().toString());
        p.findViewById(R.id.video_play_pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        // The position is moved to 0 while paused, so the 65000 checked after resuming shows the
        // player seeks back to where it paused.
        video.seekTo(0);
        p.findViewById(R.id.video_play_pause).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(65000, video.getCurrentPosition());

        View bottom = p.findViewById(R.id.videobottom);
        // Three seconds without a touch hide the bottom controls; a tap shows them again for
        // another three seconds.
        idle(3000);
        assertEquals(View.GONE, bottom.getVisibility());
        tap(p);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        idle(3000);
        assertEquals(View.GONE, bottom.getVisibility());

        p.findViewById(R.id.image_full_screen).performClick();
        // Full screen only requests landscape and stretches video_rl to MATCH_PARENT; rotate()
        // then delivers the actual configuration change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.findViewById(R.id.video_rl).getLayoutParams().height);
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // While locked, a tap keeps the bottom controls hidden but leaves the lock button visible,
        // so the screen can be unlocked.
        p.findViewById(R.id.lock_img).performClick();
        idle(10);
        tap(p);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.lock_img).getVisibility());
        p.findViewById(R.id.lock_img).performClick();
        idle(10);
        assertEquals(View.VISIBLE, p.findViewById(R.id.videotop).getVisibility());
        // Back in full screen returns to portrait and shows the normal layout rather than
        // finishing the activity.
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
        assertEquals(View.VISIBLE, p.findViewById(R.id.relativelayout_show).getVisibility());
        assertFalse(p.isFinishing());
    }

    /**
     * Opens the play-mode popup, picks the given row in it and expects the popup to close after
     * the pick.
     */
    void pickMode(VideoViewPlayer p, int row) {
        p.findViewById(R.id.song_type_img).performClick();
        assertTrue(p.popupWindow.isShowing());
        p.popupWindow.getContentView().findViewById(row).performClick();
        assertFalse(p.popupWindow.isShowing());
    }

    @Test
    public void playModePopup_repeatOne_thenLoopList() {
        // Starting on the last item shows the difference between modes: rel2 replays item 3, and
        // rel1 wraps round to item 0.
        VideoViewPlayer p = open(3);
        pickMode(p, R.id.rel2);
        complete(p);
        assertEquals(list.get(3).getUrl(), played(p));
        pickMode(p, R.id.rel1);
        complete(p);
        assertEquals(list.get(0).getUrl(), played(p));
    }

    @Test
    public void playModeStopsAfterThreeFiveOrTenItems_nothingPlaysAfter() {
        // Rows and limits pair by index, so rel3 stops after 3 items, rel4 after 5 and rel5 after
        // 10.
        int[] rows = {R.id.rel3, R.id.rel4, R.id.rel5};
        int[] limits = {3, 5, 10};
        for (int i = 0; i < rows.length; i++) {
            VideoViewPlayer p = open(0);
            pickMode(p, rows[i]);
            // Clears the first hand-over so that each later played() sees only what one completion
            // started.
            played(p);
            for (int n = 1; n < limits[i]; n++) {
                complete(p);
                // The title follows the list modulo 4. With limit 5, n = 4 gives 101 + 0, so
                // song101 again after song104.
                assertEquals("song" + (101 + n % 4), title(p));
                played(p);
            }
            // AgeDao type 2 records are cleared just before the limit's completion, and the test
            // then expects no recent files.
            AgeDao.deleteByType(app, 2);
            complete(p);
            assertTrue(p.isFinishing());
            assertEquals(limits[i] + "部播放停止", ShadowToast.getTextOfLatestToast());
            // Nothing is handed to the VideoView on the stopping completion.
            assertNull(played(p));
            assertEquals(0, AppUtils.getRecentFiles(app).size());
            // Each round destroys its player before the next open() replaces controller.
            controller.destroy();
        }
    }

    static int favImage(Activity p) {
        // Reads the resource id the button's drawable was created from, so the favourite state is
        // checked by image.
        return shadowOf(((android.widget.ImageButton) p.findViewById(R.id.song_fav_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void favouriteIsStoredAndShownOnTheNextOpen() {
        VideoViewPlayer p = open(1);
        assertEquals(R.drawable.fav_false, favImage(p));
        p.findViewById(R.id.song_fav_img).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals("song102", AppUtils.getFavoriteList(app).get(0).getName());
        // The second open must read the favourite from storage, since the first player is fully
        // torn down.
        controller.pause().stop().destroy();
        p = open(1);
        assertEquals(R.drawable.fav_true, favImage(p));
        p.findViewById(R.id.song_fav_img).performClick();
        assertEquals(0, AppUtils.getFavoriteList(app).size());
        assertEquals(R.drawable.fav_false, favImage(p));
    }

    @Test
    public void pickFromTheSideListOrTheListBelow_theLeftItemsCacheIsNotTheNewOnes() throws Exception {
        // The fourth item cannot be fetched, so nothing about it can become cached or downloaded.
        list.set(3, model("files/none.mp4", "unreachable"));
        VideoViewPlayer p = open(0);
        played(p);
        ListView side = (ListView) p.findViewById(R.id.listview);
        side.performItemClick(side.getAdapter().getView(3, null, side), 3, 3);
        assertEquals(list.get(3).getUrl(), played(p));
        assertEquals("unreachable", title(p));
        // Waits up to 1500 × 10 ms for item 0, the one just left, to get a local path. Its
        // finishing must neither show as buffered progress on item 3 nor make item 3 a download
        // record.
        for (int i = 0; i < 1500 && AppUtils.getLocalPath(list.get(0), app).length() == 0; i++) {
            Thread.sleep(10);
        }
        idle(20);
        assertEquals(0, ((SeekBar) p.findViewById(R.id.video_seekbar)).getSecondaryProgress());
        assertFalse(AgeDao.exists(app, list.get(3).getUrl()));
        // Rows in the recycler below the video also switch the clip when clicked.
        row(p, 1).performClick();
        assertEquals(list.get(1).getUrl(), played(p));
        assertEquals("song102", title(p));
    }

    @Test
    public void downloadRowsShowWaitingDoneOrError_noNetworkAndNoStorageTold_downloadAll() throws Exception {
        // The broken item at index 0 shifts the songs to indices 1 to 4, so row 2 is song102 and
        // row 0 ends in the error state.
        list.add(0, model("files/none.mp4", "broken"));
        VideoViewPlayer p = open(0);
        idle(20);
        row(p, 2).findViewById(R.id.down_img).performClick();
        // The row shows its waiting text as soon as it is tapped, before any DownloadService has
        // run.
        assertEquals("等待", rowState(p, 2));
        row(p, 0).findViewById(R.id.down_img).performClick();
        downloads(true);
        waitRow(p, 2, "已下载");
        waitRow(p, 0, "错误");
        assertTrue(new File(AppUtils.getLocalPath(list.get(2), app)).isFile());

        // With the network down, the requested download produces only the no_net_tip toast.
        network(ConnectivityManager.TYPE_WIFI, false);
        row(p, 1).findViewById(R.id.down_img).performClick();
        downloads(true);
        assertEquals(app.getString(R.string.no_net_tip), ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_WIFI, true);
        AppUtils.setSaveType(app, 9);
        // A plain file is created where the save folder would go under external storage, with save
        // type 9 chosen. The download then fails with the no_save_work toast and the row shows
        // error.
        assertTrue(new File(Environment.getExternalStorageDirectory(), AppUtils.SAVE_FOLDER).createNewFile());
        row(p, 3).findViewById(R.id.down_img).performClick();
        downloads(true);
        assertEquals(app.getString(R.string.no_save_work), ShadowToast.getTextOfLatestToast());
        assertEquals("错误", rowState(p, 3));
        // Restores save type 0 so the download-all step below uses the default location.
        AppUtils.setSaveType(app, 0);

        p.findViewById(R.id.download_all).performClick();
        AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog gives the count of songs still to fetch, and accepting it starts
        // exactly one DownloadService.
        assertEquals("将下载1首歌曲", shadowOf(all).getMessage().toString());
        all.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The service is counted but left unrun, so a second tap finds a download still in
        // progress.
        assertEquals(1, downloads(false));
        p.findViewById(R.id.download_all).performClick();
        assertEquals("正在下载歌曲中。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mobileDataPromptsForPlayingAndDownloadingEachTimeDue() throws Exception {
        // On mobile data, opening asks before streaming; declining leaves nothing handed to the
        // VideoView.
        network(ConnectivityManager.TYPE_MOBILE, true);
        VideoViewPlayer p = open(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络播放提示", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(20);
        assertNull(played(p));

        row(p, 3).findViewById(R.id.down_img).performClick();
        downloads(true);
        Dialog box = ShadowDialog.getLatestDialog();
        assertEquals("是否开启2G/3G/4G网络下载", ((TextView) box.findViewById(R.id.txt_2)).getText().toString());
        // Refusing the mobile-download dialog closes it, and the next download tap asks again.
        box.findViewById(R.id.btn_no_iv).performClick();
        assertFalse(box.isShowing());
        row(p, 2).findViewById(R.id.down_img).performClick();
        downloads(true);
        box = ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        box.findViewById(R.id.btn_ok_iv).performClick();
        // After accepting, the request is run again so the download goes ahead and row 2
        // completes.
        downloads(true);
        waitRow(p, 2, "已下载");

        ListView side = (ListView) p.findViewById(R.id.listview);
        side.performItemClick(side.getAdapter().getView(1, null, side), 1, 1);
        assertNull(played(p));
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Accepting the play prompt plays the chosen item. The next pick plays without a new
        // dialog, since the latest one is still the same instance.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        assertEquals(list.get(1).getUrl(), played(p));
        side.performItemClick(side.getAdapter().getView(3, null, side), 3, 3);
        assertEquals(list.get(3).getUrl(), played(p));
        assertTrue(ask == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void errorRetriesFromTheLastPosition_historyAndPlayRecordSaved() {
        // An unreachable first item makes the retry path run on a stream.
        list.add(0, model("files/none.mp4", "unreachable"));
        VideoViewPlayer p = open(0);
        played(p);
        videoView(p).seekTo(40000);
        // The idle lets the player record the 40000 ms position before the error arrives.
        idle(600);
        fail(p);
        // Moving to 0 before the retry shows that the 40000 checked below comes from the player
        // seeking back, not from the shadow keeping it.
        videoView(p).seekTo(0);
        // Three seconds let the posted retry run and hand the same URL over again.
        idle(3000);
        assertEquals(list.get(0).getUrl(), played(p));
        assertEquals(40000, videoView(p).getCurrentPosition());
        assertEquals("unreachable", AppUtils.getRecentFiles(app).get(0).getName());
        // The item goes into the recent list and into the "last_play" preference even though it
        // never played.
        assertTrue(AppUtils.getString(app, "last_play").contains("unreachable"));
    }

    @Test
    public void nineErrorsRetry_theTenthDropsTheItemWithItsFile() throws Exception {
        File local = localCopy(list.get(0));
        VideoViewPlayer p = open(0);
        assertEquals(local.getPath(), played(p));
        // Nine errors in a row each lead to the same local file being handed over again after
        // three seconds.
        for (int i = 1; i < 10; i++) {
            fail(p);
            idle(3000);
            assertEquals(local.getPath(), played(p));
        }
        // The item's AgeDao record is still present after the nine retries.
        assertTrue(AgeDao.exists(app, list.get(0).getUrl()));
        // The tenth error deletes the local file and its AgeDao record, shows the incomplete-file
        // toast and moves on to item 1 by URL.
        fail(p);
        assertEquals("视频文件不完整，请重新下载该文件", ShadowToast.getTextOfLatestToast());
        assertFalse(local.exists());
        assertFalse(AgeDao.exists(app, list.get(0).getUrl()));
        assertEquals(list.get(1).getUrl(), played(p));
    }

    static boolean guideShown(Activity p) {
        // Only the decor view's direct children are searched, and a GuideView counts only while
        // visible.
        ViewGroup decor = (ViewGroup) p.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof GuideView && decor.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    void fullScreen(Activity p) {
        p.findViewById(R.id.image_full_screen).performClick();
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // Two seconds let the guide the player posts after going full screen appear.
        idle(2000);
    }

    @Test
    public void guideOnlyWithoutVipTime_closeOpensBannerElseAsksToLogIn() throws Exception {
        storeAd(base + "files/media/ad_900.mp4");
        UserEntity user = new UserEntity();
        // A VIP time one day ahead, in epoch seconds, with the user logged in, means full screen
        // shows no guide.
        user.setVip_time(String.valueOf(System.currentTimeMillis() / 1000 + 86400));
        AppUtils.saveUser(app, new Gson(), user);
        AppUtils.saveInt(app, 1, "isLogin");
        VideoViewPlayer p = open(0);
        fullScreen(p);
        assertFalse(guideShown(p));
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Going back and rotating to portrait resets the screen so full screen can be entered
        // again for the second case.
        rotate(Configuration.ORIENTATION_PORTRAIT);

        // VIP time "0" makes the guide appear on the next full screen.
        user.setVip_time("0");
        AppUtils.saveUser(app, new Gson(), user);
        fullScreen(p);
        assertTrue(guideShown(p));
        // Closing the guide opens BannerActivity when logged in. With isLogin set to 0, it shows a
        // toast and opens LoginActivity.
        p.findViewById(R.id.item_del_img).performClick();
        assertEquals(BannerActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        AppUtils.saveInt(app, 0, "isLogin");
        p.findViewById(R.id.item_del_img).performClick();
        assertEquals("请先登录或注册", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadLandsInTheChosenPlace_everyOpenListHearsIt_playsLocallyNextTime() throws Exception {
        VideoViewPlayer first = open(0);
        // Kept because the second open() replaces controller, and both players are torn down at
        // the end.
        ActivityController<VideoViewPlayer> firstController = controller;
        VideoViewPlayer second = open(1);
        idle(20);
        row(second, 2).findViewById(R.id.down_img).performClick();
        downloads(true);
        waitRow(second, 2, "已下载");
        // The download finishing must reach the row of the other open player as well, not only the
        // one that asked.
        waitRow(first, 2, "已下载");
        String saved = AppUtils.getLocalPath(list.get(2), app);
        // The file lands under the save location that the current save type selects from
        // getSaveList.
        assertTrue(saved, saved.startsWith(AppUtils.getSaveList(app).get(AppUtils.getSaveType(app)).getPath()));
        controller.pause().stop().destroy();
        firstController.pause().stop().destroy();
        // Reopening at item 2 after both players are destroyed plays the saved file's path.
        assertEquals(saved, played(open(2)));
    }

    @Test
    public void seeksOnlyInsideTheCachedPart_allOfALocalFile() throws Exception {
        // Item 0 is a complete local file; item 1 is a stream that cannot fetch, so its cached
        // share only changes through onCacheAvailable.
        localCopy(list.get(0));
        list.set(1, model("files/none.mp4", "unreachable"));
        VideoViewPlayer p = open(0);
        VideoView video = videoView(p);
        shadowOf(video).setDuration(200000);
        SeekBar bar = (SeekBar) p.findViewById(R.id.video_seekbar);
        SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
        // The bar runs 0 to 100. For a local file any value seeks, so 90 of a 200000 ms duration
        // lands at 180000.
        user.onProgressChanged(bar, 90, true);
        assertEquals(180000, video.getCurrentPosition());
        // The duration set on the shadow carries over to the next clip because the same VideoView
        // is used.
        complete(p);
        video.seekTo(0);
        // With no cache reported for the stream, a user seek to 70 is ignored and the position
        // stays at 0.
        user.onProgressChanged(bar, 70, true);
        assertEquals(0, video.getCurrentPosition());
        // With 40 per cent cached, 70 is still ignored, while 30 seeks to 30 per cent of 200000,
        // which is 60000.
        p.onCacheAvailable(null, list.get(1).getUrl(), 40);
        user.onProgressChanged(bar, 70, true);
        assertEquals(0, video.getCurrentPosition());
        user.onProgressChanged(bar, 30, true);
        assertEquals(60000, video.getCurrentPosition());
    }
}
