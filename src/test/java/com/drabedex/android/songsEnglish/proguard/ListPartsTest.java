/*
 * Robolectric tests of two list helpers: a BaseRecyclerAdapter subclass binds three strings into a
 * RecyclerView with a ColorDividerDecoration, and a FragmentPagerController puts two fragments
 * into a ViewPager. The first test checks binding, SongViewHolder's view lookup and visibility
 * setter, the divider heights and the click callback. The second checks that fragments are added
 * and that page selection is reported.
 */
package com.drabedex.android.songsEnglish.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListPartsTest {

    @Test
    public void adapterBindsRowsReportsTapsAndDividerSkipsLastRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The anonymous subclass overrides only bindData, which fills the text view from the row's
        // string.
        BaseRecyclerAdapter<String> adapter = new BaseRecyclerAdapter<String>(activity,
                Arrays.asList("a", "b", "c"), android.R.layout.simple_list_item_1) {
            @Override
            protected void bindData(SongViewHolder holder, int position, String item) {
                ((TextView) holder.getView(android.R.id.text1)).setText(item);
            }
        };
        final List<Object> taps = new ArrayList<Object>();
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View view, int viewType, int position, String item) {
                // Position and item are recorded in call order, so a single list comparison checks
                // both.
                taps.add(position);
                taps.add(item);
            }
        });
        list.setAdapter(adapter);
        // The 3 is the divider height that the bottom-decoration asserts read back.
        list.addItemDecoration(new ColorDividerDecoration(0xFF000000, 3, 0, 0, false));
        activity.setContentView(list);
        // Idling runs layout so findViewHolderForAdapterPosition and getChildAt find bound rows.
        shadowOf(Looper.getMainLooper()).idle();

        SongViewHolder second = (SongViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("b", ((TextView) second.getView(android.R.id.text1)).getText().toString());
        // setVisibility on the holder reaches the same child that itemView.findViewById returns.
        second.setVisibility(android.R.id.text1, View.GONE);
        assertEquals(View.GONE, second.itemView.findViewById(android.R.id.text1).getVisibility());
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        assertEquals(3, manager.getBottomDecorationHeight(list.getChildAt(0)));
        // The last row gets no bottom decoration, so no divider is drawn below the end of the
        // list.
        assertEquals(0, manager.getBottomDecorationHeight(list.getChildAt(2)));

        // A tap on the third row reports position 2 and item c.
        list.getChildAt(2).performClick();
        assertEquals(Arrays.<Object>asList(2, "c"), taps);
    }

    @Test
    public void pagerControllerShowsFragmentsAndReportsSelectedPage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // The pager gets a generated id because fragments added through a FragmentManager need a
        // container id.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        List<Fragment> fragments = Arrays.asList(new Fragment(), new Fragment());
        FragmentPagerController controller = new FragmentPagerController(
                activity.getSupportFragmentManager(), pager, fragments);
        final List<Integer> selected = new ArrayList<Integer>();
        controller.setPageChangeListener(new FragmentPagerController.PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // After the first idle only the first page has to be added, and the selection list is
        // still empty because the initial page is not reported.
        assertTrue(fragments.get(0).isAdded());

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to page 1 reports exactly one selection and adds the second fragment.
        assertEquals(Arrays.asList(1), selected);
        assertTrue(fragments.get(1).isAdded());
    }
}
