/*
 * Robolectric tests of the list adapters. Each test builds FileModel rows, attaches an adapter to
 * a RecyclerView or ListView in a plain Activity and lets the main looper lay it out. It then
 * checks what the rows show, how the selection lists follow the checked maps and which Intents
 * taps start. Selection is keyed by url, so one test rebuilds the rows with new objects to show
 * that entries follow the key rather than the instance.
 */
package com.drabedex.android.songsEnglish.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SongSingleListActivity;
import com.drabedex.android.songsfifty.VideoViewPlayer;
import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.HomeDataEntity;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.music.downloadMagager.DownloadListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fixed screen size keeps the laid-out rows the same on every run, so getChildAt indexes match
 * adapter positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AdapterRulesTest {

    /**
     * JUnit creates a new test instance for each method, so each test gets its own activity and
     * its own queue of started intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The name is set to the url too, so a row's title text equals its url.
     */
    private static FileModel song(String url, int status, int progress) {
        FileModel model = new FileModel();
        model.setUrl(url);
        model.setName(url);
        model.setStatus(status);
        model.setProgress(progress);
        return model;
    }

    private static List<String> urls(List<FileModel> models) {
        List<String> urls = new ArrayList<String>();
        for (FileModel model : models) {
            urls.add(model.getUrl());
        }
        return urls;
    }

    /**
     * Idling the main looper runs the pending layout pass so child views exist before the asserts
     * read them.
     */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    // The favourite and download screens flip only checkedStates / checkedMap, then delete what
    // the selection holds.
    @Test
    public void selectionFollowsTheCheckedMap() {
        List<FileModel> rows = new ArrayList<FileModel>(Arrays.asList(song("a", 7, 0), song("b", 7, 0), song("c", 7, 0)));
        SongListAdapter adapter = new SongListAdapter(activity, rows);
        adapter.checkedStates.put("a", true);
        adapter.checkedStates.put("c", true);
        adapter.notifyDataSetChanged();
        // urls maps the selected models back to their urls so the order of the selection can be
        // compared as strings.
        assertEquals(Arrays.asList("a", "c"), urls(adapter.selectedItems));

        adapter.checkedStates.put("a", false);
        // A reload brings new objects for the same songs: still one selected entry per song.
        rows.clear();
        rows.addAll(Arrays.asList(song("a", 7, 0), song("b", 7, 0), song("c", 7, 0)));
        adapter.checkedStates.put("b", true);
        adapter.notifyDataSetChanged();
        // "a" was unchecked and drops out, "c" keeps its earlier place with no second entry for
        // its new object, and "b" is appended at the end.
        assertEquals(Arrays.asList("c", "b"), urls(adapter.selectedItems));

        // A delete drops the entries of the rows it has done; those stay selected until it clears.
        adapter.checkedStates.remove("c");
        adapter.notifyDataSetChanged();
        assertEquals(Arrays.asList("c", "b"), urls(adapter.selectedItems));

        MusicFileModel music = new MusicFileModel();
        music.setUrl("m");
        // The download screen's adapter follows the same rule through checkedMap and selectedList:
        // checking "m" gives one entry, unchecking it leaves none.
        DownloadListAdapter musicAdapter = new DownloadListAdapter(activity, new ArrayList<MusicFileModel>(Arrays.asList(music)));
        musicAdapter.checkedMap.put("m", true);
        musicAdapter.notifyDataSetChanged();
        assertEquals(1, musicAdapter.selectedList.size());
        musicAdapter.checkedMap.put("m", false);
        musicAdapter.notifyDataSetChanged();
        assertEquals(0, musicAdapter.selectedList.size());
    }

    // The home list: header first, then each page with its songs (a tap plays the page from that
    // song) and each row of two ages.
    @Test
    public void homeRowsComeAfterTheHeaderAndAgesOpenTheirCategory() {
        HomeDataEntity page = new HomeDataEntity();
        page.setList(Arrays.asList(song("s0", 7, 0), song("s1", 7, 0)));
        AgeEntity left = new AgeEntity();
        left.setCatid(12);
        left.setCatname("left");
        HomeDataEntity ages = new HomeDataEntity();
        ages.setLeftAge(left);
        ages.setRightAge(new AgeEntity());
        // Two HomeDataEntity items: the first carries a song list, the second a left and a right
        // age, the right one empty.
        FileModelAdapter adapter = new FileModelAdapter(activity, Arrays.asList(page, ages));
        RecyclerView list = show(adapter);
        // The header is added after the list is attached, so the idle below must lay out again
        // before child 0 is the header.
        View header = adapter.addHeaderView(R.layout.item_points);
        shadowOf(Looper.getMainLooper()).idle();

        // One header plus the two entities gives three items.
        assertEquals(3, adapter.getItemCount());
        assertSame(header, list.getChildAt(0));
        ViewGroup pageRow = (ViewGroup) list.getChildAt(1);
        assertEquals(2, pageRow.getChildCount());
        assertEquals("s1", ((TextView) pageRow.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        pageRow.getChildAt(1).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), played.getComponent().getClassName());
        // pos is the tapped song's index within its page: the second song gives 1.
        assertEquals(1, played.getIntExtra("pos", -1));
        list.getChildAt(2).findViewById(R.id.news_pic).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongSingleListActivity.class.getName(), opened.getComponent().getClassName());
        // catid and title come from the left age's catid and catname.
        assertEquals(12, opened.getIntExtra("catid", 0));
        assertEquals("left", opened.getStringExtra("title"));
    }

    // Song rows show the state the screens set on the models; the button queues a download.
    @Test
    public void songRowsShowTheDownloadStateAndTheButtonQueuesTheDownload() {
        // Each row pairs a status with a progress; the asserts read the label, the progress bar or
        // the button of the rows in this same order.
        List<FileModel> songs = new ArrayList<FileModel>(Arrays.asList(song("done", 7, 100),
                song("failed", 5, 10), song("running", 3, 40), song("new", 7, 0)));
        RecyclerView list = show(new FileModelAdapter(activity, songs));
        assertEquals("已下载", ((TextView) list.getChildAt(0).findViewById(R.id.down_ok)).getText().toString());
        assertEquals("错误", ((TextView) list.getChildAt(1).findViewById(R.id.down_ok)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.numbercircleprogress_bar).getVisibility());
        View button = list.getChildAt(3).findViewById(R.id.down_img);
        assertEquals(View.VISIBLE, button.getVisibility());

        // The click both relabels the row and starts DownloadService with the song's url as
        // extra_tag.
        button.performClick();
        assertEquals("等待", ((TextView) list.getChildAt(3).findViewById(R.id.down_ok)).getText().toString());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("new", started.getStringExtra("extra_tag"));
    }

    // RecentlyPlayActivity shows the adapter in a ListView and empties it through fileModels.
    @Test
    public void aListViewFollowsTheAdapter() {
        FileModelAdapter adapter = new FileModelAdapter(activity,
                new ArrayList<FileModel>(Arrays.asList(song("a", 7, 0), song("b", 7, 0))));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());

        // fileModels is reached directly, so clearing it and notifying leaves the ListView with no
        // children.
        adapter.fileModels.clear();
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
    }
}
