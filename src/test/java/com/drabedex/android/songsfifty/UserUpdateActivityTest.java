/*
 * Drives the profile edit screen that AccountTest.register opens after registering a new phone.
 * Each change of birthday, sex, nickname or avatar starts an info or upload task, and a first
 * change also starts a point-update task. finishUpdate waits for the info task, then for the point
 * task when one exists. The tests check that points rise once per field: pointUpdateTask is set to
 * null before a repeat change, and the stored points must stay the same. The avatar test answers
 * the picker and the following request with answer, reads the uploaded image back over HTTP, and
 * waits for the image loader to show it and cache it.
 */
package com.drabedex.android.songsfifty;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drabedex.android.songsfifty.common.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static com.drabedex.android.songsfifty.AccountTest.click;
import static com.drabedex.android.songsfifty.AccountTest.newPhone;
import static com.drabedex.android.songsfifty.AccountTest.next;
import static com.drabedex.android.songsfifty.AccountTest.register;
import static com.drabedex.android.songsfifty.AccountTest.text;
import static com.drabedex.android.songsfifty.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserUpdateActivityTest {

    UserUpdateActivity update;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Registers a new phone and returns the edit screen; its latest dialog is dismissed so
        // each test starts with none open.
        update = register(newPhone(), "secret1");
        ShadowDialog.getLatestDialog().dismiss();
    }

    String points() {
        // Points from the stored user, not from the screen.
        return AppUtils.getUser(update).getPoint();
    }

    /** Waits for the info update, then for the point update a first change starts. */
    void finishUpdate() throws Exception {
        // infoUpdateTask must exist here; the 400 ms idle gives the screen time to start the point
        // task, which stays null when none is started.
        TestServer.finish(update.infoUpdateTask);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        if (update.pointUpdateTask != null) {
            TestServer.finish(update.pointUpdateTask);
        }
    }

    void pickDate(int year, int month, int day) throws Exception {
        click(update, R.id.rel_user_birthday);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month, day);
        dialog.findViewById(R.id.date_picker_finish_text).performClick();
    }

    @Test
    public void birthdayRefusesFutureDateAndGivesPointsOnce() throws Exception {
        // Calendar rolls the day over month and year ends, so this is always a future date.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        assertEquals("选择时间不能大于当前时间", ShadowToast.getTextOfLatestToast());
        // The picker stays open and no info task starts, so infoUpdateTask is still null.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, update.infoUpdateTask);

        // DatePicker months count from zero, so month 2 is March and the saved date is 2021-03-05.
        pickDate(2021, 2, 5);
        finishUpdate();
        assertEquals("2021-03-05", AppUtils.getUser(update).getBaby_birth());
        assertEquals("800", points());
        pickDate(2021, 2, 6);
        // Cleared so finishUpdate skips it unless the second change starts a new one; the points
        // must stay at 800.
        update.pointUpdateTask = null;
        finishUpdate();
        assertEquals("2021-03-06", text(update, R.id.user_birthday_tv));
        assertEquals("800", points());
    }

    @Test
    public void sexGivesPointsOnce() throws Exception {
        click(update, R.id.rel_user_sex);
        ShadowDialog.getLatestDialog().findViewById(R.id.sex_1_btn).performClick();
        finishUpdate();
        assertEquals("1", AppUtils.getUser(update).getBaby_sex());
        assertEquals("800", points());
        click(update, R.id.rel_user_sex);
        ShadowDialog.getLatestDialog().findViewById(R.id.sex_0_btn).performClick();
        update.pointUpdateTask = null;
        finishUpdate();
        // The second choice is shown on the screen even though no points are added.
        assertEquals("男", text(update, R.id.user_sex_tv));
        assertEquals("800", points());
    }

    @Test
    public void nicknameGivesPointsOnceAndTheEditScreenKeepsTheTotal() throws Exception {
        // A sex change first leaves the edit screen's own point reply (800) behind.
        click(update, R.id.rel_user_sex);
        // The sex change leaves the edit screen showing 800 before the nickname rounds begin.
        ShadowDialog.getLatestDialog().findViewById(R.id.sex_1_btn).performClick();
        finishUpdate();
        // Two rounds: the first name earns points and the second must not, so both end at 900.
        for (String name : new String[]{"豆豆", "多多"}) {
            click(update, R.id.rel_user_name);
            UserUpdateNiceNameActivity nick = next(update, UserUpdateNiceNameActivity.class);
            type(nick, R.id.user_name_et, name);
            assertEquals("保存", text(nick, R.id.right_tv));
            click(nick, R.id.right_tv);
            // The same wait as finishUpdate, run on the nickname screen's tasks with a 300 ms
            // idle.
            TestServer.finish(nick.updateUserTask);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            if (nick.pointUpdateTask != null) {
                TestServer.finish(nick.pointUpdateTask);
            }
            assertEquals(name, AppUtils.getUser(nick).getBaby_nikename());
            assertEquals("900", AppUtils.getUser(nick).getPoint());
            // Resuming the edit screen must reread the stored user, so it shows 900 rather than
            // the 800 it held.
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(update);
            assertEquals("900", points());
        }
    }

    /**
     * True when any key in the image loader's memory cache is this url followed by an underscore.
     */
    static boolean cached(String url) {
        for (String key : com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache().keys()) {
            if (key.startsWith(url + "_")) {
                return true;
            }
        }
        return false;
    }

    /** Plays the picker: writes a w x h picture where the request's output goes (or a temp file) and answers OK. */
    Uri answer(Activity activity, int w, int h) throws Exception {
        // Takes the next pending startActivityForResult; when it names an output uri, the picture
        // goes in the app's external Pictures dir under the uri's last segment, and otherwise in a
        // temporary PNG.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = output == null ? File.createTempFile("pick", ".png")
                : new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // A new BufferedImage is all zero, so this writes a black PNG; only its size matters here.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
        // Answers the request's own intent with RESULT_OK and the file's uri as data, then idles
        // the looper so the screen handles it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the request had no EXTRA_OUTPUT.
        return output;
    }

    @Test
    public void avatarFromAlbumOrCameraIsCroppedScaledUploadedAndGivesPointsOnce() throws Exception {
        // Granted up front so the screen goes straight on to its requests without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(update, R.id.rel_user_head);
        ShadowDialog.getLatestDialog().findViewById(R.id.head_0_btn).performClick();
        // The first answer meets the request head_0_btn started (600×400); the second meets the
        // one that follows it (640×640).
        answer(update, 600, 400);
        answer(update, 640, 640);
        TestServer.finish(update.headUploadTask);
        TestServer.finish(update.pointUpdateTask);
        assertEquals("上传头像成功", ShadowToast.getTextOfLatestToast());
        String avatar = AppUtils.getUser(update).getAvater();
        BufferedImage uploaded = ImageIO.read(new URL(avatar));
        // The 640-wide picture arrives on the server scaled to 300 wide.
        assertEquals(300, uploaded.getWidth());
        assertEquals("900", points());

        // Cleared so the check below shows the second upload starts no point task.
        update.pointUpdateTask = null;
        click(update, R.id.rel_user_head);
        ShadowDialog.getLatestDialog().findViewById(R.id.head_1_btn).performClick();
        // head_1_btn must start an image-capture intent.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(update).peekNextStartedActivityForResult().intent.getAction());
        answer(update, 200, 200);
        answer(update, 200, 200);
        TestServer.finish(update.headUploadTask);
        assertEquals(null, update.pointUpdateTask);
        // The avatar url stays the same and now serves the 200-wide picture.
        assertEquals(200, ImageIO.read(new URL(avatar)).getWidth());
        assertEquals("900", points());

        ImageView head = (ImageView) update.findViewById(R.id.user_header_img);
        // The url plus ?t= and the saved head_time must be the prefix of the loader's cache key.
        String shown = avatar + "?t=" + AppUtils.getString(update, "head_time");
        // Polls up to 100 times, 50 ms apart, about 5 seconds in all, until the default head
        // drawable is replaced.
        for (int i = 0; i < 100 && shadowOf(head.getDrawable()).getCreatedFromResId() == R.drawable.ic_default_head; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.ic_default_head);
        assertTrue(cached(shown));
    }
}
