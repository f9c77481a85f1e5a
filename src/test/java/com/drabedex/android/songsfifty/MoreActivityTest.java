/*
 * Checks the settings screen and the two mobile-data switches it stores through AppUtils. Switch
 * states are read from the row icons and from a second MoreActivity built afterwards. The
 * save-location row is tested with a ContextImpl shadow that reports two external storage
 * directories. The last test shows how the switches change what VideoViewPlayer and
 * DownloadService do on a mobile connection. DownloadService results arrive as FileModelEvent
 * messages, which onEvent collects while the test object is registered on the default EventBus.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.PlayListEntity;
import com.drabedex.android.songsfifty.down.DownloadService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds messages in arrival order; download() waits for its size to grow, and the test reads
     * entries by index.
     */
    final List<String> downloadEvents = new ArrayList<String>();

    @Subscribe
    public void onEvent(FileModelEvent event) {
        downloadEvents.add(event.getMsg());
    }

    /**
     * Idles the main looper after the click so work the click posted runs before the next started
     * intent is read. Returns null if no activity was started.
     */
    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsRowsToggleCopyAndOpenTheirPages() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // The play switch starts with the off icon, and each row click flips its switch and its
        // icon.
        assertEquals(R.drawable.g3_off, icon(more, R.id.play_img));
        click(more, R.id.play_rel);
        click(more, R.id.down_rel);
        assertEquals(R.drawable.g3_on, icon(more, R.id.play_img));
        assertEquals(R.drawable.g3_on, icon(more, R.id.down_img));
        // A second screen built from scratch shows the download switch on, so the choice was
        // stored and not just drawn.
        MoreActivity again = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals(R.drawable.g3_on, icon(again, R.id.down_img));
        click(again, R.id.down_rel);
        // Turning download off on the second screen leaves the play switch as the first screen set
        // it.
        assertTrue(AppUtils.isDownOff(app));
        assertFalse(AppUtils.isPlayOff(app));

        click(more, R.id.feedback_rel);
        // The feedback row copies a fixed number to the clipboard.
        assertEquals("1234567890", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(MyAppActivity.class.getName(), click(more, R.id.app_rel).getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, click(more, R.id.about_rel)).setup().get();
        assertEquals(app.getString(R.string.app_name), text(about, R.id.about_name_tv));
        MeWebActivity agreement = Robolectric.buildActivity(MeWebActivity.class, click(more, R.id.user_xy_rel)).setup().get();
        assertEquals("用户协议", text(agreement, R.id.tv_title));
        MeWebActivity privacy = Robolectric.buildActivity(MeWebActivity.class, click(more, R.id.user_zc_rel)).setup().get();
        assertEquals("隐私政策", text(privacy, R.id.tv_title));
    }

    /** A device with a removable card beside the phone's storage. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowTwoStorages extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The card directory is a sibling of the phone's external files directory. It is
            // created on disk so it exists when listed. The array puts phone storage first and the
            // card second, which matches positions 0 and 1 of the save list used below.
            File phone = getExternalFilesDir(type);
            File card = new File(phone.getParentFile(), "card");
            card.mkdirs();
            return new File[]{phone, card};
        }
    }

    @Test
    @Config(shadows = ShadowTwoStorages.class)
    public void chosenSaveLocationShowsAndTakesTheDownloads() {
        ActivityController<MoreActivity> screen = Robolectric.buildActivity(MoreActivity.class).setup();
        MoreActivity more = screen.get();
        // With no choice stored yet, the row shows the phone storage label.
        assertEquals("手机存储", text(more, R.id.save_collect_tv));
        DownSaveActivity save = Robolectric.buildActivity(DownSaveActivity.class, click(more, R.id.save_rel)).setup().get();
        ListView places = (ListView) save.findViewById(R.id.listview);
        assertEquals(2, places.getCount());
        // Clicking position 1, the card, stores it and finishes the chooser.
        places.performItemClick(places.getAdapter().getView(1, null, places), 1, 1);
        assertTrue(save.isFinishing());

        // MoreActivity is paused and resumed, as returning from the chooser would do, and then
        // shows the card label.
        screen.pause().resume();
        assertEquals("SD卡", text(more, R.id.save_collect_tv));
        String card = AppUtils.getSaveList(app).get(1).getPath();
        // Downloads now go to a directory under the card path. The separator in the check stops a
        // sibling whose name merely begins with the same text from passing.
        assertTrue(AppUtils.getSaveDir(app).startsWith(card + File.separator));
        DownSaveActivity reopened = Robolectric.buildActivity(DownSaveActivity.class, click(more, R.id.save_rel)).setup().get();
        // The reopened chooser marks the stored choice as checked.
        assertEquals(1, ((ListView) reopened.findViewById(R.id.listview)).getCheckedItemPosition());
    }

    @Test
    public void mobileDataTogglesLetThePlayerAndDownloadsGoOn() throws Exception {
        // A connected mobile network makes the player and the download service consult the
        // mobile-data switches, which start off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        EventBus.getDefault().register(this);
        try {
            play();
            // With the switches off, the player raises a dialog and the download's first message
            // is an alert rather than a start.
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            download("http://127.0.0.1:1/a.mp4");
            assertEquals("ACTION_ALERT_SHOW", downloadEvents.get(0));

            MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
            click(more, R.id.play_rel);
            click(more, R.id.down_rel);
            // reset clears the dialog from the first play, so the null check below sees only what
            // the second play shows.
            ShadowAlertDialog.reset();
            play();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            download("http://127.0.0.1:1/b.mp4");
            assertEquals("ACTION_DOWNLOAD_BROAD_CAST", downloadEvents.get(1));
        } finally {
            // Unregistering in finally keeps this subscriber from receiving events after the test,
            // even when an assertion fails.
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Builds a one-song playlist and opens VideoViewPlayer on it at position 0. It then runs 600
     * ms of main-looper time so delayed work the player posts on start gets to run.
     */
    void play() {
        FileModel model = new FileModel();
        model.setName("song");
        model.setUrl("http://127.0.0.1:1/song.mp4");
        List<FileModel> files = new ArrayList<FileModel>();
        files.add(model);
        PlayListEntity list = new PlayListEntity();
        list.setFilelist(files);
        Robolectric.buildActivity(VideoViewPlayer.class,
                new Intent(app, VideoViewPlayer.class).putExtra("playlist", list).putExtra("pos", 0)).setup();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /**
     * Asks DownloadService to start for the url, builds the service from the intent that call
     * queued and delivers it with startId 1. The loop waits up to 500 steps of 10 ms, idling the
     * main looper each time, until at least one new message arrives. It waits only for that first
     * message, not for the transfer to end.
     */
    void download(String url) throws InterruptedException {
        int before = downloadEvents.size();
        FileModel model = new FileModel();
        model.setUrl(url);
        model.setName("song");
        DownloadService.start(app, 0, url, model);
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 500 && downloadEvents.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
