/*
 * Robolectric tests of DownloadService driven the way the screens start it. Each test registers
 * itself on the default EventBus and records every FileModelEvent as "msg status progress", taken
 * when the event is posted. setUp starts StandInServer and reports a connected Wi-Fi network;
 * network() then swaps the active network so a test can check the mobile-data prompt and the
 * no-network failure. Each download goes through DownloadService.start, the intent it produced and
 * a service built from that intent, and waitForEvent pumps the main looper until an event with the
 * wanted prefix has arrived.
 */
package com.drabedex.android.songsfifty.down;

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

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.download.DownloadManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    Application app;
    /** "msg status progress" of each event, as it was when posted. */
    final List<String> events = new ArrayList<String>();

    @Subscribe
    public void onEvent(FileModelEvent event) {
        // The text is built at once because the same FileModel may be changed and posted again
        // later, and the assertions compare its state at each post.
        events.add(event.getMsg() + " " + event.getFileModel().getStatus() + " " + event.getFileModel().getProgress());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registration comes before any service runs so the first event is not missed; tearDown
        // unregisters because every test gets a new instance.
        EventBus.getDefault().register(this);
        StandInServer.start();
        network(ConnectivityManager.TYPE_WIFI, true);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Replaces the shadow ConnectivityManager's active network, so the service's next network
     * check sees this type and state.
     */
    void network(int type, boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    FileModel model(String url) {
        FileModel model = new FileModel();
        model.setUrl(url);
        model.setName("song");
        // Progress starts at -1; the first event expected below carries 0.
        model.setProgress(-1);
        return model;
    }

    /** Starts the download as the screens do and runs the service with the intent they sent. */
    void startAsTheScreensDo(FileModel model) {
        DownloadService.start(app, 0, model.getUrl(), model);
        // DownloadService.start only queues an intent in the shadow application, so it is taken
        // back here and checked to target DownloadService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // create() and then startCommand with flags 0 and start id 1 make the service handle the
        // intent the screens would have sent.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Gives up after 10 seconds and reports every event seen so far.
     */
    void waitForEvent(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Events posted from download threads may be handed to the main thread, so the looper
            // is drained before each scan.
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                if (e.startsWith(prefix)) return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError(prefix + " expected, got " + events);
    }

    @Test
    public void downloadsIntoSaveLocationAndPostsWaitingProgressDone() throws Exception {
        FileModel model = model(app.getString(R.string.client_url) + "files/media/service_1.mp4");
        startAsTheScreensDo(model);
        // Status 6 is the last event of a finished download; events before it are checked by
        // position.
        waitForEvent("ACTION_DOWNLOAD_BROAD_CAST 6");
        // The first event is status 1 with progress 0, and the second is status 3 at any progress.
        assertEquals("ACTION_DOWNLOAD_BROAD_CAST 1 0", events.get(0));
        assertTrue(events.toString(), events.get(1).startsWith("ACTION_DOWNLOAD_BROAD_CAST 3 "));
        assertEquals("ACTION_DOWNLOAD_BROAD_CAST 6 100", events.get(events.size() - 1));
        String path = AppUtils.getLocalPath(model, app);
        // StandInServer's service_1.mp4 is 48 KiB, and the whole file lands at the path
        // AppUtils.getLocalPath gives for this model.
        assertEquals(48 * 1024, new File(path).length());
        // No ".download" file may be left next to the finished file.
        assertFalse(new File(path + ".download").exists());
        // The finished download is also saved as a states=0 record at progress 100.
        assertEquals(100, AgeDao.queryFileModels(app, "states = 0").get(0).getProgress());
    }

    @Test
    public void mobileDataAsksFirst_noNetworkFails() throws Exception {
        // On a connected mobile network the service posts only ACTION_ALERT_SHOW and does not
        // download, which is why no record exists for service_2 at the end.
        network(ConnectivityManager.TYPE_MOBILE, true);
        startAsTheScreensDo(model(app.getString(R.string.client_url) + "files/media/service_2.mp4"));
        // With no connected network the second start posts status 5 and shows the no_net_tip
        // toast.
        network(ConnectivityManager.TYPE_WIFI, false);
        startAsTheScreensDo(model(app.getString(R.string.client_url) + "files/media/service_3.mp4"));
        // Exactly two events: neither start posts anything more.
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("ACTION_ALERT_SHOW "));
        assertTrue(events.get(1).startsWith("ACTION_DOWNLOAD_BROAD_CAST 5 "));
        assertEquals(app.getString(R.string.no_net_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(AgeDao.exists(app, app.getString(R.string.client_url) + "files/media/service_2.mp4"));
    }

    @Test
    public void pauseAndCancelPostPausedAndDeleteSong() throws Exception {
        // A loopback socket with a backlog of 5 that never accepts, so both downloads connect and
        // then get no data, and stay in flight while they are paused and canceled.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        try {
            String base = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            startAsTheScreensDo(model(base + "a.mp4"));
            startAsTheScreensDo(model(base + "b.mp4"));
            // Pause and cancel are called on the DownloadManager singleton using the URL as the
            // tag.
            DownloadManager.getInstance().pause(base + "a.mp4");
            DownloadManager.getInstance().cancel(base + "b.mp4");
            // The canceled download posts DELETE_SONG and the paused one posts status 4; both are
            // awaited since their order is not fixed.
            waitForEvent("DELETE_SONG");
            waitForEvent("ACTION_DOWNLOAD_BROAD_CAST 4");
            // The DELETE_SONG event carries status 0 and progress 0.
            assertTrue(events.toString(), events.contains("DELETE_SONG 0 0"));
        } finally {
            silent.close();
        }
    }
}
