/*
 * Exercises the account screens end to end under Robolectric: each test builds activities, types
 * into their fields, clicks their buttons and follows the intents they start, with TestServer
 * answering the requests. A request a screen makes is completed by passing that activity's task
 * field (verifyTask, requestCodeTask, registerTask, pointsTask, loginTask, resetTask or loader) to
 * TestServer.finish after the click that starts it. next() takes the next intent an activity
 * started, checks its target class and builds that screen, so successive calls follow the
 * navigation in order. Tests that need an account go through register(), which drives the whole
 * sign-up path through to the profile update screen.
 */
package com.drabedex.android.songsfifty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Shared counter for newPhone(), rising across every test in this JVM.
     */
    static int lastPhone;

    @Before
    public void setUp() {
        TestServer.start();
    }

    /** A number no test has used while this server runs. */
    static String newPhone() {
        // floorMod keeps the time offset in 0..999 even for a negative nanoTime, and the step 7919
        // exceeds that range, so counter values never collide; counter 2 with offset 5 gives
        // 10000000 + 15838 + 5 = 10015843, i.e. "13710015843".
        return "137" + (10000000 + (++lastPhone) * 7919 + Math.floorMod(System.nanoTime(), 1000L));
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started activities in order; the intent is passed on so the new screen sees its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        // Idling the main looper afterwards runs whatever the click posted to the main thread
        // before the test asserts.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** From the login screen's register link to UserUpdateActivity; returns that screen. */
    static UserUpdateActivity register(String phone, String password) throws Exception {
        // Each request is finished through TestServer.finish before next() looks for the screen it
        // opens, so the steps below follow the order in which the screens make their requests.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.register_tv);
        MobileActivity mobile = next(login, MobileActivity.class);
        type(mobile, R.id.phone_number_et, phone);
        click(mobile, R.id.ok_btn);
        TestServer.finish(mobile.verifyTask);
        RegisterActivity reg = next(mobile, RegisterActivity.class);
        click(reg, R.id.code_btn);
        TestServer.finish(reg.requestCodeTask);
        type(reg, R.id.code_et, StandInServer.smsCode(phone));
        type(reg, R.id.password_et, password);
        click(reg, R.id.ok_btn);
        TestServer.finish(reg.registerTask);
        // Registration is followed by a points request, and both must be finished; the 200 ms idle
        // then runs main-looper work scheduled within that time, which starts UserUpdateActivity.
        TestServer.finish(reg.pointsTask);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return next(reg, UserUpdateActivity.class);
    }

    @Test
    public void loginRefusesBadPhoneAndWrongPasswordThenOpensUser() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        // Logs the registered account out by hand: sets the isLogin flag to 0 and removes the
        // stored user.
        AppUtils.saveInt(RuntimeEnvironment.getApplication(), 0, "isLogin");
        AppUtils.clearUser(RuntimeEnvironment.getApplication());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An invalid number is refused on the device with a toast, and no login task is created.
        type(login, R.id.phone_number_et, "12345");
        type(login, R.id.password_et, "secret1");
        click(login, R.id.ok_btn);
        assertEquals("手机号码输入有误!", ShadowToast.getTextOfLatestToast());
        assertNull(login.loginTask);

        // A wrong password goes to the server; its message is shown, and neither the flag nor a
        // user is stored.
        type(login, R.id.phone_number_et, phone);
        type(login, R.id.password_et, "secret2");
        click(login, R.id.ok_btn);
        TestServer.finish(login.loginTask);
        assertEquals("手机号或者密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppUtils.getInt(login, "isLogin"));
        assertNull(AppUtils.getUser(login));

        // The right password stores the user with the 700 points from registration, opens
        // UserActivity and finishes the login screen.
        type(login, R.id.password_et, "secret1");
        click(login, R.id.ok_btn);
        TestServer.finish(login.loginTask);
        assertEquals(1, AppUtils.getInt(login, "isLogin"));
        assertEquals("700", AppUtils.getUser(login).getPoint());
        assertFalse(next(login, UserActivity.class).isFinishing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerWithSmsCodeGives700PointsAndShowsRegisterOk() throws Exception {
        String phone = newPhone();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.register_tv);
        MobileActivity mobile = next(login, MobileActivity.class);
        type(mobile, R.id.phone_number_et, phone);
        click(mobile, R.id.ok_btn);
        TestServer.finish(mobile.verifyTask);
        RegisterActivity reg = next(mobile, RegisterActivity.class);
        // The number typed on MobileActivity is carried into the register screen's phone field.
        assertEquals(phone, text(reg, R.id.phone_number_et));

        // Requesting a code disables its button and starts a countdown on its label, which reads
        // 29 after one second.
        click(reg, R.id.code_btn);
        TestServer.finish(reg.requestCodeTask);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.findViewById(R.id.code_btn).isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("重新发送(29)", text(reg, R.id.code_btn));
        // Left for a moment (to read the SMS), the countdown goes on on return.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reg);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reg);
        // Once the remaining 29 seconds run out, the button is enabled again.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(reg.findViewById(R.id.code_btn).isEnabled());

        // A wrong code fails with a toast and stores no user.
        type(reg, R.id.code_et, "0000");
        type(reg, R.id.password_et, "secret1");
        click(reg, R.id.ok_btn);
        TestServer.finish(reg.registerTask);
        assertEquals("注册失败", ShadowToast.getTextOfLatestToast());
        assertNull(AppUtils.getUser(reg));

        // The password field still holds "secret1", so only the code is typed again.
        type(reg, R.id.code_et, StandInServer.smsCode(phone));
        click(reg, R.id.ok_btn);
        TestServer.finish(reg.registerTask);
        TestServer.finish(reg.pointsTask);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Success sets the login flag, stores 700 points, shows a dialog with an ok_btn on the
        // update screen and finishes both earlier screens.
        UserUpdateActivity update = next(reg, UserUpdateActivity.class);
        assertEquals(1, AppUtils.getInt(update, "isLogin"));
        UserEntity user = AppUtils.getUser(update);
        assertEquals("700", user.getPoint());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null);
        assertTrue(mobile.isFinishing() && login.isFinishing());
    }

    @Test
    public void mobileCheckTellsRegisteredAndUnknownNumbers() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        // The types extra picks the check: with 1, a registered number is refused; with 0, an
        // unknown number is refused. In both cases no screen is opened.
        MobileActivity mobile = Robolectric.buildActivity(MobileActivity.class,
                new Intent().putExtra("types", 1)).setup().get();
        type(mobile, R.id.phone_number_et, phone);
        click(mobile, R.id.ok_btn);
        TestServer.finish(mobile.verifyTask);
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mobile).getNextStartedActivity());

        mobile = Robolectric.buildActivity(MobileActivity.class, new Intent().putExtra("types", 0)).setup().get();
        type(mobile, R.id.phone_number_et, newPhone());
        click(mobile, R.id.ok_btn);
        TestServer.finish(mobile.verifyTask);
        assertEquals("手机号不存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mobile).getNextStartedActivity());
    }

    @Test
    public void resetWithSmsCodeLogsInWithTheNewPasswordOnly() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        AppUtils.saveInt(RuntimeEnvironment.getApplication(), 0, "isLogin");
        AppUtils.clearUser(RuntimeEnvironment.getApplication());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The reset link also goes through MobileActivity, which here accepts the registered
        // number and opens ResetActivity.
        click(login, R.id.reset_tv);
        MobileActivity mobile = next(login, MobileActivity.class);
        type(mobile, R.id.phone_number_et, phone);
        click(mobile, R.id.ok_btn);
        TestServer.finish(mobile.verifyTask);
        ResetActivity reset = next(mobile, ResetActivity.class);
        click(reset, R.id.code_btn);
        TestServer.finish(reset.requestCodeTask);
        // Right after the request the label shows the full 30 seconds, one more than the register
        // test sees after a one-second idle; after 30 seconds the button is enabled again.
        assertEquals("重新发送(30)", text(reset, R.id.code_btn));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reset);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reset);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(reset.findViewById(R.id.code_btn).isEnabled());
        // A wrong code leaves no user. The right code logs in and, after a 300 ms idle, opens
        // UserActivity.
        type(reset, R.id.code_et, "0000");
        type(reset, R.id.password_et, "secret9");
        click(reset, R.id.ok_btn);
        TestServer.finish(reset.resetTask);
        assertNull(AppUtils.getUser(reset));
        type(reset, R.id.code_et, StandInServer.smsCode(phone));
        click(reset, R.id.ok_btn);
        TestServer.finish(reset.resetTask);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        next(reset, UserActivity.class);
        assertEquals(1, AppUtils.getInt(reset, "isLogin"));

        // Afterwards the old password is refused and the new one logs in, with the 700 points
        // kept.
        AppUtils.clearUser(reset);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_number_et, phone);
        type(login, R.id.password_et, "secret1");
        click(login, R.id.ok_btn);
        TestServer.finish(login.loginTask);
        assertNull(AppUtils.getUser(login));
        type(login, R.id.password_et, "secret9");
        click(login, R.id.ok_btn);
        TestServer.finish(login.loginTask);
        assertEquals("700", AppUtils.getUser(login).getPoint());
    }

    @Test
    public void profileShowsTheSavedUserAndLogOutClearsIt() throws Exception {
        // The user is saved straight into AppUtils with the flag set, so the profile screen reads
        // it without any request.
        UserEntity user = new UserEntity();
        user.setUid("1");
        user.setBaby_nikename("豆豆");
        user.setBaby_birth("2020-04-01");
        user.setBaby_sex("1");
        user.setPoint("900");
        AppUtils.saveUser(RuntimeEnvironment.getApplication(), new Gson(), user);
        AppUtils.saveInt(RuntimeEnvironment.getApplication(), 1, "isLogin");

        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals("豆豆", text(profile, R.id.user_name_text));
        // The expected age text comes from AppUtils.getAgeText itself, so the check does not
        // depend on today's date; the April 1 birth date fixes the star-sign text below.
        assertEquals(AppUtils.getAgeText("2020-04-01"), text(profile, R.id.user_age_text));
        assertEquals("白羊座", text(profile, R.id.user_star_text));
        assertEquals("900", text(profile, R.id.user_core_count_num));
        ImageView sex = (ImageView) profile.findViewById(R.id.user_sex_iv);
        // Sex "1" selects the female drawable.
        assertEquals(R.drawable.ic_alive_female, shadowOf(sex.getDrawable()).getCreatedFromResId());

        click(profile, R.id.out_rel);
        // The negative button of the log-out dialog changes nothing; the positive one clears the
        // flag and the user and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppUtils.getInt(profile, "isLogin"));
        assertFalse(profile.isFinishing());
        click(profile, R.id.out_rel);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppUtils.getInt(profile, "isLogin"));
        assertNull(AppUtils.getUser(profile));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void pointsHistoryAndRules() throws Exception {
        register(newPhone(), "secret1");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        // The points list loads through its loader task. A fresh account has one row, the
        // 700-point registration entry, dated with today's date as AppUtils.getCurrentDate formats
        // it.
        click(profile, R.id.core_rel);
        UserCoreListActivity list = next(profile, UserCoreListActivity.class);
        TestServer.finish(list.loader);
        ListView view = (ListView) list.findViewById(R.id.listview);
        assertEquals(1, view.getAdapter().getCount());
        View row = view.getAdapter().getView(0, null, view);
        assertEquals("第一次注册送积分", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("700", ((TextView) row.findViewById(R.id.points_num)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.points_date)).getText().toString().startsWith(AppUtils.getCurrentDate()));
        // The right title-bar text opens the rules page.
        click(list, R.id.right_tv);
        assertEquals("积分规则", text(next(list, RuleActivity.class), R.id.tv_title));
    }

    @Test
    public void agreementAndPrivacyPagesWithRetryWhenOffline() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The agreement link opens MeWebActivity, whose WebView loads the URL passed as the
        // loadURL extra and is visible while online.
        click(login, R.id.tv_user_xy);
        MeWebActivity page = next(login, MeWebActivity.class);
        assertEquals("用户协议", text(page, R.id.tv_title));
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(page.getIntent().getStringExtra("loadURL"), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The register screen's link opens the privacy page. The settings screen's link intent is
        // kept so it can be built later while offline.
        click(reg, R.id.tv_user_zc);
        assertEquals("隐私政策", text(next(reg, MeWebActivity.class), R.id.tv_title));
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        click(more, R.id.user_xy_rel);
        Intent fromSettings = shadowOf(more).getNextStartedActivity();

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be put back before the retry.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Built with no network, the page hides the WebView and shows the message block instead.
        page = Robolectric.buildActivity(MeWebActivity.class, fromSettings).setup().get();
        web = (WebView) page.findViewById(R.id.webView);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.lin_msg).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        int reloads = shadowOf(web).getReloadInvocations();
        // Once the network is back, the retry button reloads the WebView once and swaps the two
        // views back.
        click(page, R.id.btn_reset);
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.lin_msg).getVisibility());
    }
}
