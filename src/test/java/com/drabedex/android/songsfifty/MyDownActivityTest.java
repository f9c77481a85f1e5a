/*
 * Covers the downloads screen, whose ViewPager holds a downloading tab and a downloaded tab, each
 * backed by a fragment with its own ListView and adapter. setUp loads the song data and completes
 * song 0, so the downloaded tab has one row, then registers onEvent on the default EventBus. The
 * right title button toggles edit mode: taps then tick rows, check_lin ticks all rows of the
 * current tab, and del_lin followed by the confirmation removes them. Deletion is checked through
 * AgeDao's stored records, the files on disk and the DELETE_SONG events collected in deleted.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDownActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    final List<String> deleted = new ArrayList<String>();

    @Subscribe
    public void onEvent(FileModelEvent event) {
        // Keeps DELETE_SONG events and any event whose model has status 5, each as its message and
        // song name. The final size check therefore catches any such event the cancelled download
        // posts late.
        if ("DELETE_SONG".equals(event.getMsg()) || event.getFileModel().getStatus() == 5) {
            deleted.add(event.getMsg() + " " + event.getFileModel().getName());
        }
    }

    @Before
    public void setUp() throws Exception {
        SongData.load();
        SongData.download(SongData.song(0));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Takes a support-library Fragment, the type of the activity's tab fragments.
     */
    static ListView list(android.support.v4.app.Fragment page) {
        return (ListView) page.getView().findViewById(R.id.listview);
    }

    static void delete(MyDownActivity activity, ListView list) throws Exception {
        activity.findViewById(R.id.del_lin).performClick();
        SongData.confirmDelete(list, 0);
    }

    @Test
    public void twoTabsAndDeletingCancelsTheDownloadsAndRemovesRecordsAndFiles() throws Exception {
        // A download resumed from its partial file, on a server that does not answer yet.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The socket is bound to a free port with a backlog of 5 and never accepts, so the
        // download's connection waits without a reply.
        try {
            FileModel slow = SongData.song(4);
            slow.setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/slow.mp4");
            slow.setProgress(40);
            // An empty partial file with the .mp4.download suffix in the save directory, together
            // with progress 40, is what the download resumes from. The test later checks that
            // deleting removes it.
            File part = new File(AppUtils.getSaveDir(app), AppUtils.urlToName(slow.getUrl()) + ".mp4.download");
            part.getParentFile().mkdirs();
            new FileOutputStream(part).close();
            SongData.startDownload(slow);

            MyDownActivity activity = Robolectric.buildActivity(MyDownActivity.class).setup().get();
            // The screen opens on the downloading tab; audio_Rel switches to tab 1 and
            // ainmation_Rel switches back.
            assertEquals(0, activity.viewPager.getCurrentItem());
            ListView downloading = list(activity.downloadingFragment);
            ListView downloaded = list(activity.downloadedFragment);
            assertEquals("找朋友", ((FileModel) downloading.getAdapter().getItem(0)).getName());
            assertEquals(1, downloaded.getAdapter().getCount());
            activity.findViewById(R.id.audio_Rel).performClick();
            assertEquals(1, activity.viewPager.getCurrentItem());
            activity.findViewById(R.id.ainmation_Rel).performClick();
            assertEquals(0, activity.viewPager.getCurrentItem());

            activity.findViewById(R.id.image_navigation_bar_right).performClick();
            SongData.tap(downloading, 0);
            // In edit mode the tap ticks the only downloading row. Select-all keeps the count at 1
            // because there is no other row to tick.
            assertEquals(1, activity.downloadingFragment.getAdapter().selectedItems.size());
            activity.findViewById(R.id.check_lin).performClick();
            assertEquals(1, activity.downloadingFragment.getAdapter().selectedItems.size());
            delete(activity, downloading);
            assertFalse(part.exists());
            // Deleting cancels the transfer, removes the partial file and drops the record, so no
            // unfinished record with states 0 remains.
            assertEquals(0, AgeDao.queryFileModels(app, "states = 0 and progress < 100").size());
            assertEquals("[DELETE_SONG 找朋友]", deleted.toString());

            activity.findViewById(R.id.audio_Rel).performClick();
            activity.findViewById(R.id.check_lin).performClick();
            delete(activity, downloaded);
            // On the downloaded tab, the same steps remove song 0's file and its record.
            assertFalse(AppUtils.isDownloaded(app, SongData.song(0)));
            assertEquals(0, AgeDao.queryFileModels(app, "states = 0").size());
            assertEquals("[DELETE_SONG 找朋友, DELETE_SONG 小星星]", deleted.toString());
            // The canceled download reports no failure when its connection drops.
            silent.close();
            // Half a second lets the download thread notice the dropped connection, and idling
            // then delivers anything it posted to the main thread.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, deleted.size());
        } finally {
            // Closing again after the earlier close does nothing, since ServerSocket.close has no
            // effect on a closed socket. It frees the port when an assertion fails before that
            // point.
            silent.close();
        }
    }

    @Test
    public void aResumedDownloadMovesToTheTopOfTheDownloadedTabWhereTapsSelectOrPlay() throws Exception {
        FileModel paused = SongData.song(4);
        paused.setProgress(40);
        // Stored as an unfinished record at progress 40 with no transfer running, so it shows on
        // the downloading tab.
        AgeDao.insert(app, paused);
        MyDownActivity activity = Robolectric.buildActivity(MyDownActivity.class).setup().get();
        ListView downloaded = list(activity.downloadedFragment);
        assertEquals(1, list(activity.downloadingFragment).getAdapter().getCount());

        // Completing it moves it off the downloading tab and to the top of the downloaded tab,
        // ahead of song 0.
        SongData.download(paused);
        assertEquals(0, list(activity.downloadingFragment).getAdapter().getCount());
        assertEquals(2, downloaded.getAdapter().getCount());
        assertEquals("找朋友", ((FileModel) downloaded.getAdapter().getItem(0)).getName());

        // Swiped to the downloaded tab in edit mode, a tap ticks the row instead of playing it.
        activity.findViewById(R.id.image_navigation_bar_right).performClick();
        // Edit mode was turned on while the first tab showed. After the swipe it still applies, so
        // tapping row 1, song 0, ticks it instead of playing it.
        activity.viewPager.setCurrentItem(1);
        SongData.tap(downloaded, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("小星星", activity.downloadedFragment.getAdapter().selectedItems.get(0).getName());

        // The second press leaves edit mode, so tapping row 0 starts VideoViewPlayer at position
        // 0.
        activity.findViewById(R.id.image_navigation_bar_right).performClick();
        SongData.tap(downloaded, 0);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), played.getComponent().getClassName());
        assertEquals(0, played.getIntExtra("pos", -1));
    }
}
