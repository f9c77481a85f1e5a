/*
 * Checks ConvenientBanner's page turning, click reporting and refresh with a looping three-page
 * banner built in code. Time is moved with the main looper's shadow, so each turn can be pinned to
 * the 5000 ms period.
 */
package com.drabedex.android.songsfifty.banner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.drabedex.android.songsfifty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ConvenientBannerTest {

    @Test
    public void turnsEveryPeriodUntilStoppedAndReportsPageIndices() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The banner is built in code and set as the content view, so it gets laid out before the
        // pager is read.
        ConvenientBanner banner = new ConvenientBanner(activity);
        activity.setContentView(banner);
        final Set<Integer> clicked = new TreeSet<Integer>();
        // The list is mutable because the last step removes a page from it in place.
        List<String> urls = new ArrayList<String>(Arrays.asList("drawable://" + R.drawable.banner_default,
                "drawable://" + R.drawable.ic_page_indicator, "drawable://" + R.drawable.ic_page_indicator_focused));
        banner.setCanLoop(true);
        banner.setPages(new BannerHolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerPageHolder();
            }
        }, urls).setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                .setOnItemClickListener(new BannerItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        clicked.add(position);
                    }
                });
        // The banner's first child is its ViewPager.
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        int start = pager.getCurrentItem();
        // With looping on, the start item is a multiple of the page count, so the first page
        // shows.
        assertEquals(0, start % 3);

        banner.startTurning(5000);
        // At 4900 ms no turn has happened; 200 ms more passes the 5000 ms period and moves one
        // page, and each further 5000 ms moves one more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(start, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(start + 1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(start + 2, pager.getCurrentItem());

        banner.stopTurning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        // After stopping, ten seconds of idle leave the page unchanged.
        assertEquals(start + 2, pager.getCurrentItem());

        // The pages on either side of the current one are laid out; taps name list indices.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
        }
        // Clicks report list indices 0 to 2, not the pager's looping positions.
        assertEquals(new TreeSet<Integer>(Arrays.asList(0, 1, 2)), clicked);

        // A list changed in place is picked up when turning starts again.
        urls.remove(2);
        banner.startTurning(5000);
        // The count checked is the one expected for the two remaining pages with looping on.
        assertEquals(2000, pager.getAdapter().getCount());
    }
}
