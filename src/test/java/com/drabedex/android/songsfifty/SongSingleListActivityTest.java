/*
 * Opens the single-category song list with the extras a home-list age row sends and checks the
 * rows against real and posted download events. rowState reduces a row to its state text, "ring"
 * or an empty string, so the tests can compare rows as strings. The first test covers the header,
 * play all, and download all. Each song is queued once; running the first queued service raises
 * the mobile-data prompt, and its yes button restarts that song. That download is followed until
 * row 0 shows as downloaded. The second test posts FileModelEvents directly and checks that only
 * the row with the matching url changes.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.PlayListEntity;
import com.drabedex.android.songsfifty.down.DownloadService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SongSingleListActivityTest {

    Application app;
    SongSingleListActivity activity;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SongData.load();
        // The intent the home list's age row sends.
        AgeEntity age = AgeDao.queryAgeEntities(app, "states = 0").get(1);
        Intent intent = new Intent(app, SongSingleListActivity.class);
        intent.putExtra("title", age.getCatname());
        intent.putExtra("img", age.getCatpic());
        intent.putExtra("catid", age.getCatid());
        activity = Robolectric.buildActivity(SongSingleListActivity.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycle_view);
    }

    /** The row's state text, "ring" while its progress ring shows, else "". */
    String rowState(int row) {
        // The text wins when it is visible; the ring is checked only when the text is hidden.
        // getChildAt reads laid-out rows, and all four are on screen, as asserted below.
        TextView text = (TextView) list.getChildAt(row).findViewById(R.id.down_ok);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString()
                : list.getChildAt(row).findViewById(R.id.numbercircleprogress_bar).getVisibility() == View.VISIBLE ? "ring" : "";
    }

    @Test
    public void showsTheCategoryPlaysItAndDownloadsItAfterTheMobileDataPrompt() throws Exception {
        // The header shows this category's name and its count of four songs, and the RecyclerView
        // lays out all four rows.
        assertEquals("1-2岁", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("(共4首)", ((TextView) activity.findViewById(R.id.user_play_num_text)).getText().toString());
        assertEquals(4, list.getChildCount());
        // The title image arrives later; SongData.await idles the main looper until a drawable is
        // set, for up to 20 seconds.
        SongData.await(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) activity.findViewById(R.id.title_iv)).getDrawable() != null;
            }
        });

        // Play all must start the player at pos 0 with the category's first song, 找朋友.
        activity.findViewById(R.id.play_lin).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), played.getComponent().getClassName());
        assertEquals("找朋友", ((PlayListEntity) played.getSerializableExtra("playlist")).getFilelist().get(0).getName());
        assertEquals(0, played.getIntExtra("pos", -1));

        // Download all queues each song once; a second tap does nothing.
        activity.findViewById(R.id.down_lin).performClick();
        // The first queued intent is kept and run by hand below; the loop takes the other three,
        // one per song.
        Intent first = shadowOf(app).getNextStartedService();
        for (int i = 1; i < 4; i++) {
            assertNotNull(shadowOf(app).getNextStartedService());
        }
        activity.findViewById(R.id.down_lin).performClick();
        // The second tap queues nothing more.
        assertNull(shadowOf(app).getNextStartedService());

        // On mobile data the service asks first; yes allows it and starts that song again.
        Robolectric.buildService(DownloadService.class, first).create().startCommand(0, 1);
        // The prompt is the dialog that the service run just opened.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("是否开启2G/3G/4G网络下载", ((TextView) prompt.findViewById(R.id.txt_2)).getText().toString());
        prompt.findViewById(R.id.btn_ok_iv).performClick();
        // Yes must clear the download-off flag.
        assertEquals(false, AppUtils.isDownOff(app));
        Intent again = shadowOf(app).getNextStartedService();
        // The restart carries the same extra_tag as the first intent, so it is the same song.
        assertEquals(first.getStringExtra("extra_tag"), again.getStringExtra("extra_tag"));

        // Only this run downloads; await polls row 0 while the main looper delivers its progress
        // events.
        Robolectric.buildService(DownloadService.class, again).create().startCommand(0, 1);
        SongData.await(new Callable<Boolean>() {
            public Boolean call() {
                return "已下载".equals(rowState(0));
            }
        });
        // Exactly one stored file model reaches progress 100, since only one download ran.
        assertEquals(1, AgeDao.queryFileModels(app, "states = 0 and progress = 100").size());
    }

    @Test
    public void rowsFollowTheDownloadEventsOfTheirSong() {
        FileModel model = new FileModel();
        // The posted model copies only row 2's url, with progress 40, so the rows must pick their
        // song from the event's model.
        model.setUrl(activity.fileModels.get(2).getUrl());
        model.setProgress(40);
        String[] shown = {"等待", "ring", "错误"};
        // Status 1 shows 等待, 3 hides the text behind the progress ring, and 5 shows 错误.
        int[] statuses = {1, 3, 5};
        for (int i = 0; i < 3; i++) {
            model.setStatus(statuses[i]);
            FileModelEvent event = new FileModelEvent();
            event.setTag("2");
            event.setMsg("ACTION_DOWNLOAD_BROAD_CAST");
            event.setFileModel(model);
            EventBus.getDefault().post(event);
            // Read right after post, so the update must land before post returns.
            assertEquals(shown[i], rowState(2));
        }
        // The activity's own model for row 2 takes the event's progress.
        assertEquals(40, activity.fileModels.get(2).getProgress());
        // Row 1, with a different url, keeps its blank state.
        assertEquals("", rowState(1));
    }
}
