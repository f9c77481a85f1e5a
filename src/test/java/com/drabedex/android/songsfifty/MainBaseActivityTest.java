/*
 * Exercises the home screen's side drawer under Robolectric. home() builds MainActivity with its
 * first-run and privacy flags preset and opens the drawer. Each test then reads the header views,
 * or clicks rows and checks which activity is started next. The sign-in tests depend on the shared
 * static StandInServer.clockShift: setClock moves it to a chosen weekday, and resetClock puts it
 * back to zero after every test. Tasks the screen starts (pointsTask, signTask) are read from the
 * activity's fields and passed to TestServer.finish before their effects on the stored user or the
 * sign dialog are asserted.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.PointUpdateTask;
import com.drabedex.android.songsEnglish.proguard.PointsQueryTask;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.homepage.view.MainActivity;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/** The home screen's drawer (MainBaseActivity on MainActivity): rows, header, daily sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MainBaseActivityTest {

    /**
     * Application context used for the preference writes in home() and the tests, and for looking
     * up resource strings.
     */
    final Context c = RuntimeEnvironment.getApplication();

    /** The home screen past the first run and the privacy dialog, with its drawer opened by the left title button. */
    MainBaseActivity home() {
        // Both values are stored before the activity is built, so they are already in place when
        // setup() runs its creation lifecycle.
        AppUtils.saveInt(c, 5, "my_update1");
        AppUtils.saveInt(c, 1, "yszc_ver");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // settle is asserted true here so every test starts with the drawer fully open rather than
        // partway through its slide.
        home.findViewById(R.id.image_navigation_bar_left).performClick();
        assertTrue(settle((DrawerLayout) home.findViewById(R.id.draw), true));
        return home;
    }

    /** Robolectric draws no frames: steps the drawer's slide as drawing would, until it is open or closed as asked. */
    static boolean settle(DrawerLayout drawer, boolean open) {
        // Runs at most 100 steps of 16 ms, about 1.6 s of main-looper time, and stops as soon as
        // the drawer's state matches open. Each computeScroll moves the slide along after the
        // looper has run its posted work.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(Gravity.LEFT) != open; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        // Returns the final state, not whether it matched, so callers assert true when asking for
        // open and false when asking for closed.
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    @Test
    public void titleButtonOpensTheDrawerAgainAfterATapBesideItClosedIt() {
        MainBaseActivity home = home();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.draw);
        // A point 10 px from the drawer's right edge and halfway down lies beside the open left
        // drawer rather than on it.
        float x = drawer.getWidth() - 10, y = drawer.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms later at the same point make a tap; both events carry the same
        // down time.
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The drawer must have closed before the title button is tried again, or the reopening
        // would prove nothing.
        assertFalse(settle(drawer, false));
        home.findViewById(R.id.image_navigation_bar_left).performClick();
        assertTrue(settle(drawer, true));
    }

    /**
     * Returns the class name of the activity the click started, or null when it started none.
     * getNextStartedActivity takes that intent off the shadow's queue, so each call sees only what
     * the latest click started.
     */
    static String click(Activity a, int id) {
        a.findViewById(id).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Returns the drawable resource id the ImageView's image was created from, so it can be
     * compared with an R.drawable id.
     */
    static int image(Activity a, int id) {
        return image(a.getWindow().getDecorView(), id);
    }

    /**
     * Takes any root view, so views inside a dialog's window can be searched as well as the
     * activity's own.
     */
    static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Posts one points-ledger entry with the given operation label and amount through
     * PointUpdateTask, on the day the server clock is set to, and waits on it with
     * TestServer.finish.
     */
    void point(String oper, String point) throws Exception {
        PointUpdateTask task = new PointUpdateTask(null, c, 0);
        task.execute(oper, point);
        TestServer.finish(task);
    }

    /** The next day after today that falls on dayOfWeek (Calendar.MONDAY...), at 10:00. */
    static Calendar next(int dayOfWeek) {
        // The time is fixed at 10:00 so the shifted clock lands mid-morning on the chosen day
        // whatever hour the test runs. The loop adds a day before checking, so today is never
        // returned: if today is a Wednesday, next(WEDNESDAY) gives the Wednesday a week later.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) != dayOfWeek);
        return day;
    }

    /** Moves the server's clock (the points ledger's dates) to the day. */
    static void setClock(Calendar day) {
        // The shift is in whole seconds; a day exactly two days ahead gives 172800. Each call
        // replaces the shift rather than adding to it.
        StandInServer.clockShift = (day.getTimeInMillis() - System.currentTimeMillis()) / 1000;
    }

    @After
    public void resetClock() {
        // clockShift is static, so without this reset a shifted clock would carry over into the
        // next test.
        StandInServer.clockShift = 0;
    }

    @Test
    public void loggedOutDrawerOpensItsRowsAndSendsUserAndBannerRowsToLogin() {
        MainBaseActivity home = home();
        // With no saved user, the header shows the login prompt text and the default avatar, and
        // it has no sign-in button.
        assertEquals("登录/注册", ((TextView) home.findViewById(R.id.user_name_text)).getText().toString());
        assertEquals(R.drawable.image_default_ahead, image(home, R.id.user_header_img));
        assertEquals(View.GONE, home.findViewById(R.id.sign_iv).getVisibility());
        assertEquals(MyFavActivity.class.getName(), click(home, R.id.fav_rel));
        assertEquals(MyDownActivity.class.getName(), click(home, R.id.download_rel));
        assertEquals(RecentlyPlayActivity.class.getName(), click(home, R.id.history_rel));
        assertEquals(MoreActivity.class.getName(), click(home, R.id.more_rel));
        // Logged out, both the user row and the banner row lead to LoginActivity, and the latest
        // toast is checked after both clicks.
        assertEquals(LoginActivity.class.getName(), click(home, R.id.user_rel));
        assertEquals(LoginActivity.class.getName(), click(home, R.id.banner_rel));
        assertEquals("请先登录或注册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedInHeaderShowsTheUserAndRowsOpenProfileAndBannerPage() throws Exception {
        Calendar birth = Calendar.getInstance();
        // A birth date exactly two years before today gives the two-year age label asserted below.
        birth.add(Calendar.YEAR, -2);
        UserEntity user = new UserEntity();
        user.setUid("1");
        user.setBaby_nikename("豆豆");
        user.setBaby_sex("1");
        user.setBaby_birth(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birth.getTime()));
        user.setAvater(c.getString(R.string.client_url) + "files/avatar/0.png");
        AppUtils.saveUser(c, new Gson(), user);
        // The user and the isLogin flag are both saved before home() builds the screen.
        AppUtils.saveInt(c, 1, "isLogin");
        AppUtils.putString(c, "777", "head_time");
        MainBaseActivity home = home();
        assertEquals("豆豆", ((TextView) home.findViewById(R.id.user_name_text)).getText().toString());
        // Sex "1" is shown with the female icon.
        assertEquals(R.drawable.ic_alive_female, image(home, R.id.slide_user_sex));
        assertEquals("2岁", ((TextView) home.findViewById(R.id.slide_user_age)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearlayout_information).getVisibility());
        assertEquals(R.drawable.sign_btn, image(home, R.id.sign_iv));
        // The avatar URL being loaded starts with the saved avatar followed by "?t=777_", so the
        // stored head_time goes into the query string with more text after it.
        String loading = ImageLoader.getInstance().getLoadingUriForView((ImageView) home.findViewById(R.id.user_header_img));
        assertTrue(loading, loading.startsWith(user.getAvater() + "?t=777_"));

        assertEquals(UserActivity.class.getName(), click(home, R.id.user_rel));
        home.findViewById(R.id.banner_rel).performClick();
        Intent banner = shadowOf(home).getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), banner.getComponent().getClassName());
        // The banner intent is started as a real BannerActivity. A user saved with no membership
        // fields gets the non-member text.
        BannerActivity page = Robolectric.buildActivity(BannerActivity.class, banner).setup().get();
        assertEquals("您还不是会员", ((TextView) page.findViewById(R.id.vip_time_tv)).getText().toString());
    }

    @Test
    public void signInQueriesTheWeekSignsFor40AndThenShowsTheSignedWeek() throws Exception {
        TestServer.register(c, "13900000001");
        // This puts the server on a Wednesday, the third slot of a Monday-to-Sunday sign week,
        // which is why sign_3 is the pressed slot after signing.
        setClock(next(Calendar.WEDNESDAY));
        MainBaseActivity home = home();
        // A freshly registered account shows the default nickname in the header.
        assertEquals("宝宝昵称", ((TextView) home.findViewById(R.id.user_name_text)).getText().toString());
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back after the offline tap.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        home.findViewById(R.id.sign_iv).performClick();
        TestServer.finish(home.pointsTask);
        // With no active network, the tap shows only no_net_tip and leaves the user's points
        // untouched.
        assertEquals(c.getString(R.string.no_net_tip), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // Online, the tap first queries the week's signs through pointsTask and then posts today's
        // sign through signTask, which brings the stored user's points to 40.
        home.findViewById(R.id.sign_iv).performClick();
        TestServer.finish(home.pointsTask);
        TestServer.finish(home.signTask);
        assertEquals("40", AppUtils.getUser(c).getPoint());
        View dialog = home.signDialog.getWindow().getDecorView();
        assertEquals(R.drawable.sign_pressed, image(dialog, R.id.sign_3));
        assertEquals(R.drawable.signed_btn, image(home, R.id.sign_iv));

        // Tapped again the same day: the server's week shows today signed, and nothing is signed twice.
        PointUpdateTask signed = home.signTask;
        home.findViewById(R.id.sign_iv).performClick();
        TestServer.finish(home.pointsTask);
        assertSame(signed, home.signTask);
        assertEquals("亲,今天已经签到", ShadowToast.getTextOfLatestToast());
        // From then on the cached week is shown with no request.
        PointsQueryTask query = home.pointsTask;
        home.findViewById(R.id.sign_iv).performClick();
        assertSame(query, home.pointsTask);
        assertEquals("已经签到", ((TextView) home.signDialog.getWindow().findViewById(R.id.title_sign_tv)).getText().toString());
        assertEquals("40", AppUtils.getUser(c).getPoint());
        // A freshly built home screen still shows the signed button, so the signed state outlasts
        // this activity.
        assertEquals(R.drawable.signed_btn, image(home(), R.id.sign_iv));
    }

    @Test
    public void afterSixSignedDaysTheSeventhGives1000() throws Exception {
        TestServer.register(c, "13900000002");
        // The run starts on a Sunday. The six following days are Monday to Saturday of the next
        // week, and the day after them is that week's Sunday.
        Calendar day = next(Calendar.SUNDAY);
        setClock(day);
        point("每天签到送积分40", "40"); // last week's Sunday does not count
        // Each pass advances the server clock one day before posting, giving one sign-in on each
        // day from Monday through Saturday.
        for (int i = 1; i <= 6; i++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            setClock(day);
            point("每天签到送积分40", "40");
        }
        point("注册送积分", "700"); // not a sign-in
        day.add(Calendar.DAY_OF_MONTH, 1);
        setClock(day);
        MainBaseActivity home = home();
        home.findViewById(R.id.sign_iv).performClick();
        TestServer.finish(home.pointsTask);
        TestServer.finish(home.signTask);
        // Traced: the seven posted sign-ins of 40 give 280, and the registration entry gives 700.
        // Today's sign-in, the seventh day of the week, gives 1000 instead of 40, so the stored
        // total is 1980.
        assertEquals(String.valueOf(7 * 40 + 700 + 1000), AppUtils.getUser(c).getPoint());
        View dialog = home.signDialog.getWindow().getDecorView();
        // Saturday, the sixth slot, shows as pressed, and the Sunday slot shows the gift image
        // with the 1000 number.
        assertEquals(R.drawable.sign_pressed, image(dialog, R.id.sign_6));
        assertEquals(R.drawable.sign_gift, image(dialog, R.id.sign_7));
        assertEquals(R.drawable.num_1000, image(dialog, R.id.sign_num_1));
    }

    @Test
    public void commonWebActivityLoadsItsUrl() {
        // The activity reads its page address from the "url" extra and loads that address into its
        // WebView.
        Intent intent = new Intent(c, CommonWebActivity.class).putExtra("url", "file:///android_asset/www/privacy.html");
        CommonWebActivity page = Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/www/privacy.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
