/*
 * Starts four screens one at a time under Robolectric and checks what each one reads and writes.
 * The user-center test registers a new phone against the local server through get. It saves the
 * returned user as logged in, opens the screen and signs in, then uses TestServer.finish to wait
 * for the screen's two tasks before checking the stored points and the sign button image. The
 * preference-screen test and the dialog test set the sleep timer and the IS3G flag through the UI
 * and read them back through Tools or MysharePreferences, so both stores must use the keys
 * DISTANCT_SLEEP and IS3G.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.dao.MysharePreferences;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.util.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import server.StandInServer;

/** The other versions' screens and dialog, each started directly. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Robolectric's application for the running test; its client_url string gives the server base
     * URL, and it holds the saved user and flags.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends a plain GET to client_url + path and returns the whole body; the \A delimiter makes
     * Scanner read to the end of the stream as one token, and an empty body makes next() throw
     * NoSuchElementException.
     */
    String get(String path) throws Exception {
        InputStream in = new URL(app.getString(R.string.client_url) + path).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            // Closed in finally, so the stream is released even when the read throws.
            in.close();
        }
    }

    @Test
    public void userCenterSignsTheUserInForFortyPoints() throws Exception {
        TestServer.start();
        // The suffix varies per run: nanoTime % 10000 lies in -9999..9999, and adding 10000 gives
        // 1..19999; a nanoTime ending in 1234 gives 136000011234.
        String phone = "1360000" + (System.nanoTime() % 10000 + 10000);
        get("user/code?phone=" + phone);
        // Register must follow the code request, because the SMS code it sends is read back from
        // the server for this same phone.
        String reply = get("user/register?password=secret1&phone=" + phone + "&code=" + StandInServer.smsCode(phone));
        // Only the data.user object of the reply is mapped to UserEntity.
        UserEntity user = new Gson().fromJson(new JsonParser().parse(reply).getAsJsonObject()
                .getAsJsonObject("data").get("user"), UserEntity.class);
        // Set locally before saving; the name text checked below must show this nickname.
        user.setBaby_nikename("宝宝");
        AppUtils.saveUser(app, new Gson(), user);
        // Saved before the activity is built, so the screen starts logged in.
        AppUtils.saveInt(app, 1, "isLogin");

        ActivityController<UserCenterActivity> controller = Robolectric.buildActivity(UserCenterActivity.class).setup();
        UserCenterActivity center = controller.get();
        assertEquals("宝宝", ((TextView) center.findViewById(R.id.user_name_text)).getText().toString());
        center.findViewById(R.id.sign_iv).performClick();
        // The click starts both tasks; finish waits for each one and then runs the main looper, so
        // the results reach the screen and the stored user.
        TestServer.finish(center.pointsTask);
        TestServer.finish(center.signTask);
        assertEquals("40", AppUtils.getUser(app).getPoint());
        assertEquals(R.drawable.signed_btn, shadowOf(((ImageView) center.findViewById(R.id.sign_iv)).getDrawable()).getCreatedFromResId());
        // Logged out elsewhere, the screen comes back without the sign button.
        AppUtils.saveInt(app, 0, "isLogin");
        // Pause then resume with isLogin now 0 must hide the sign button.
        controller.pause().resume();
        assertEquals(View.GONE, center.findViewById(R.id.sign_iv).getVisibility());
    }

    @Test
    public void recommendShowsItsAssetBackground() {
        RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        // The first child of android.R.id.content is the inflated layout root; the cast below
        // fails if its first child's background is not a BitmapDrawable.
        ViewGroup root = (ViewGroup) ((ViewGroup) recommend.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((BitmapDrawable) root.getChildAt(0).getBackground()).getBitmap());
    }

    @Test
    public void setPreferenceStoresWhatSleepTimerAndNetworkPromptRead() {
        SetPreference set = Robolectric.buildActivity(SetPreference.class).setup().get();
        ListPreference sleep = (ListPreference) set.findPreference("DISTANCT_SLEEP");
        // Entry 2 is the 45-minute option; setting its value stores it, and Tools reads it back as
        // 2700, that is 45 × 60.
        assertEquals("45分钟", sleep.getEntries()[2].toString());
        sleep.setValue(sleep.getEntryValues()[2].toString());
        ((CheckBoxPreference) set.findPreference("IS3G")).setChecked(false);
        assertEquals(2700, Tools.distanctSleep(app));
        assertFalse(Tools.getIS3G(app));
    }

    @Test
    public void spinnerDialogSavesTheSleepTimeAndMobileDataFlag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpinnerDialog dialog = new SpinnerDialog(activity);
        dialog.show();
        // These clicks save at once, before finish is pressed: the hook shows, DISTANCT_SLEEP is
        // 2700 and IS3G reads false.
        dialog.findViewById(R.id.fourtyfive_btn).performClick();
        dialog.findViewById(R.id.won_btn).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.four_five_hook).getVisibility());
        MysharePreferences prefs = MysharePreferences.getInstanc(activity);
        assertEquals(2700, prefs.getIntConfig("DISTANCT_SLEEP"));
        assertFalse(prefs.getBoolConfig("IS3G"));
        dialog.findViewById(R.id.finish_btn).performClick();
        assertFalse(dialog.isShowing());
        // A new dialog on the same activity shows the saved choice, so its hook state comes from
        // the stored preferences, not from the earlier dialog.
        assertEquals(View.VISIBLE, new SpinnerDialog(activity).findViewById(R.id.four_five_hook).getVisibility());
        // A woff_btn click on one new dialog must leave won_btn visible on the next one.
        new SpinnerDialog(activity).findViewById(R.id.woff_btn).performClick();
        assertEquals(View.VISIBLE, new SpinnerDialog(activity).findViewById(R.id.won_btn).getVisibility());
    }
}
