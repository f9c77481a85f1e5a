package com.drabedex.android.songsfifty.music.playmusic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongPagerAdapterTest {

    @Test
    public void turningToAPageBroadcastsItsNumberFromOne() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewPager pager = new ViewPager(activity);
        pager.setId(0x7f0a7777);
        activity.setContentView(pager);
        List<SongPageFragment> pages = new ArrayList<SongPageFragment>(Arrays.asList(new SongPageFragment(), new SongPageFragment()));

        new SongPagerAdapter(activity, activity.getSupportFragmentManager(), pager, pages);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);

        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("action.page", last.getAction());
        assertEquals(2, last.getIntExtra("position", 0));
    }
}
