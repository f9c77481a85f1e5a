package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDownActivityTest {

    static FileModel record(String url, int progress) {
        FileModel m = new FileModel();
        m.setUrl(url);
        m.setName(url);
        m.setProgress(progress);
        return m;
    }

    @Test
    public void tabsSplitTheDownloadsAndAFinishedOneMovesToTheTopOfTheDownloaded() {
        Context context = RuntimeEnvironment.getApplication();
        AgeDao.insert(context, record("http://h/1.mp4", 100));
        AgeDao.insert(context, record("http://h/2.mp4", 40));
        MyDownActivity activity = Robolectric.buildActivity(MyDownActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.downloadingFragment.getAdapter().getCount());
        assertEquals(1, activity.downloadedFragment.getAdapter().getCount());

        FileModel done = record("http://h/2.mp4", 100);
        done.setStatus(6);
        FileModelEvent event = new FileModelEvent();
        event.setTag("2");
        event.setMsg("ACTION_DOWNLOAD_BROAD_CAST");
        event.setFileModel(done);
        EventBus.getDefault().post(event);

        assertEquals(0, activity.downloadingFragment.getAdapter().getCount());
        assertEquals(2, activity.downloadedFragment.getAdapter().getCount());
        assertEquals("http://h/2.mp4", activity.downloadedFragment.getAdapter().items.get(0).getUrl());

        // In edit mode a tap on a downloaded row selects it instead of playing it.
        activity.findViewById(R.id.image_navigation_bar_right).performClick();
        activity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.downloadedFragment.getView().findViewById(R.id.listview);
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);
        assertEquals(1, activity.downloadedFragment.getAdapter().selectedItems.size());
        assertEquals("http://h/1.mp4", activity.downloadedFragment.getAdapter().selectedItems.get(0).getUrl());
    }
}
