/*
 * Robolectric tests of FragmentPage4 and FragmentPageMe, each added to a plain FragmentActivity.
 * host() creates the activity and commits the fragment at once, text() reads a TextView, and
 * opened() clicks a view and returns the activity it started. The page-4 test lays the song list
 * out at two heights and posts a download event to check that the song's model is updated; the
 * FragmentPageMe tests cover signing in, the sign button after onPause and onResume, and the rows
 * a guest can open.
 */
package com.drabedex.android.songsfifty.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drabedex.android.songsfifty.LoginActivity;
import com.drabedex.android.songsfifty.MoreActivity;
import com.drabedex.android.songsfifty.MyFavActivity;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SongData;
import com.drabedex.android.songsfifty.TestServer;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.Points;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The other versions' fragments, each hosted in a plain FragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class OldFragmentsTest {

    /**
     * setup() takes the activity through to resumed, so the fragment added below goes straight to
     * resumed too.
     */
    static FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow applies the add before returning, so getView() works as soon as host returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view and returns the class name of the next started activity; if none was started
     * the intent is null and this throws.
     */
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
        // Measure specs of 0 are unspecified, and the 1000 by 3000 layout makes the list create
        // rows for the header and the first items.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // Child 0 is the header with the age pictures; child 1 is the first song row.
        View header = list.getChildAt(0);
        assertEquals("2-3岁", text(header, R.id.news_title));
        assertEquals("3-4岁", text(header, R.id.news_title1));
        assertEquals("小星星", text(list.getChildAt(1), R.id.item_title));

        // A download's progress reaches the song's model though its row is below the screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // At 400 pixels high the last song's row is no longer laid out, so only the model can take
        // the update.
        list.layout(0, 0, 1000, 400);
        // The event's model is a separate object with only the URL in common, so the fragment must
        // find the song by URL and copy status and progress into it.
        FileModel last = page.fileModels.get(page.fileModels.size() - 1);
        FileModel progress = new FileModel();
        progress.setUrl(last.getUrl());
        progress.setStatus(3);
        progress.setProgress(40);
        FileModelEvent event = new FileModelEvent();
        event.setFileModel(progress);
        event.setTag("2");
        event.setMsg("ACTION_DOWNLOAD_BROAD_CAST");
        // The assertions right after post rely on the subscriber having run before post returns.
        EventBus.getDefault().post(event);
        assertEquals(3, last.getStatus());
        assertEquals(40, last.getProgress());
    }

    @Test
    public void meSignsInAndItsButtonFollowsTheSavedWeekOnResume() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // "1350000" plus a clock-derived suffix makes an account number that usually differs
        // between runs.
        TestServer.register(c, "1350000" + (System.nanoTime() % 10000 + 10000));
        FragmentPageMe me = new FragmentPageMe();
        FragmentActivity host = host(me);
        ImageView sign = (ImageView) me.getView().findViewById(R.id.sign_iv);
        sign.performClick();
        // The fragment's points loader and sign task are each passed to TestServer.finish before
        // the button is checked.
        TestServer.finish(me.pointsLoader);
        TestServer.finish(me.signTask);
        assertEquals(R.drawable.signed_btn, shadowOf(sign.getDrawable()).getCreatedFromResId());
        // A pause and resume after signing keeps the signed image, because the saved week still
        // holds today's sign.
        pauseAndResume(host);
        assertEquals(R.drawable.signed_btn, shadowOf(sign.getDrawable()).getCreatedFromResId());

        // The next day the saved week holds only yesterday's sign.
        Points yesterday = new Points();
        // update_time is 3600 less than today's start, so it falls before today.
        yesterday.setUpdate_time(String.valueOf(Long.parseLong(AppUtils.getTodayStart()) - 3600));
        AppUtils.saveWeekPoints(c, Collections.singletonList(yesterday));
        pauseAndResume(host);
        // After resume the button reads the saved week, finds no sign for today and shows sign_btn
        // again.
        assertEquals(R.drawable.sign_btn, shadowOf(sign.getDrawable()).getCreatedFromResId());
    }

    /**
     * Calls onPause and onResume through Instrumentation, then drains the main looper so work
     * posted by onResume runs before the assertions.
     */
    static void pauseAndResume(FragmentActivity host) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void meShowsTheGuestAndOpensItsRows() {
        FragmentPageMe me = new FragmentPageMe();
        FragmentActivity host = host(me);
        View root = me.getView();
        assertEquals("登录/注册", text(root, R.id.user_name_text));
        // With no one signed in the sign button is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.sign_iv).getVisibility());
        assertEquals(MyFavActivity.class.getName(), opened(host, root, R.id.fav_rel));
        assertEquals(MoreActivity.class.getName(), opened(host, root, R.id.more_rel));
        // The banner row opens LoginActivity and the toast asks the guest to log in or register,
        // as the check below shows.
        assertEquals(LoginActivity.class.getName(), opened(host, root, R.id.banner_rel));
        assertEquals("请先登录或注册", ShadowToast.getTextOfLatestToast());
    }
}
