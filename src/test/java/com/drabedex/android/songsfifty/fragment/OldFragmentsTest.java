package com.drabedex.android.songsfifty.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drabedex.android.songsfifty.LoginActivity;
import com.drabedex.android.songsfifty.MoreActivity;
import com.drabedex.android.songsfifty.MyFavActivity;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SongData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The other versions' fragments, each hosted in a plain FragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class OldFragmentsTest {

    static FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String opened(FragmentActivity host, View root, int id) {
        root.findViewById(id).performClick();
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void page4ShowsTheHomeSongsUnderTheBannerAndAgePictures() throws Exception {
        SongData.load();
        FragmentPage4 page = new FragmentPage4();
        host(page);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycle_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        View header = list.getChildAt(0);
        assertEquals("2-3岁", text(header, R.id.news_title));
        assertEquals("3-4岁", text(header, R.id.news_title1));
        assertEquals("小星星", text(list.getChildAt(1), R.id.item_title));
    }

    @Test
    public void meShowsTheGuestAndOpensItsRows() {
        FragmentPageMe me = new FragmentPageMe();
        FragmentActivity host = host(me);
        View root = me.getView();
        assertEquals("登录/注册", text(root, R.id.user_name_text));
        assertEquals(View.GONE, root.findViewById(R.id.sign_iv).getVisibility());
        assertEquals(MyFavActivity.class.getName(), opened(host, root, R.id.fav_rel));
        assertEquals(MoreActivity.class.getName(), opened(host, root, R.id.more_rel));
        assertEquals(LoginActivity.class.getName(), opened(host, root, R.id.banner_rel));
        assertEquals("请先登录或注册", ShadowToast.getTextOfLatestToast());
    }
}
