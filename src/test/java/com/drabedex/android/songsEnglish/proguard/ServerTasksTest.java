/*
 * Drives each server task directly against TestServer under Robolectric and checks the result
 * codes and stored state it leaves behind. Every task is built with the shared callback and run
 * through run(), which clears result, executes the task, hands it to TestServer.finish and returns
 * the code the callback recorded. Tests that need an account call register(), which requests an
 * SMS code and registers with the code StandInServer.smsCode reports for that phone. Phones come
 * from newPhone(), so no two calls in one run share a number. The song-data service is run through
 * an EventBus subscriber that waits for its tagged message.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.drabedex.android.songsfifty.TestServer;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.BaseEvent;
import com.drabedex.android.songsfifty.domain.Points;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.down.ServiceSongData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {

    /**
     * Counter shared by every newPhone() call in this JVM; it is static, so it keeps rising across
     * test methods and test instances.
     */
    static int lastPhone;

    Application app;
    /**
     * Written by callback: taskId is the id the task was constructed with (13 for MobileVerifyTask
     * in the first test), and result is its result code.
     */
    int taskId, result;
    TaskCallback callback = new TaskCallback() {
        @Override
        public void onTaskResult(int id, int resultCode) {
            taskId = id;
            result = resultCode;
        }
    };

    @Before
    public void setUp() {
        // The server is started before every test, but tearDown stops it only once after the whole
        // class; app is the Robolectric application of the current test.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void tearDown() {
        TestServer.stop();
    }

    /** A number no test has used in this run. */
    static String newPhone() {
        // The time offset lies within -999..999 and the step 7919 is larger than that 1998 spread,
        // so two counter values never give the same number; counter 1 with offset 123 gives
        // 10000000 + 7919 + 123 = 10008042, i.e. "13910008042".
        return "139" + (10000000 + (++lastPhone) * 7919 + (int) (System.nanoTime() % 1000));
    }

    <P> int run(ServerTask<P, ?> task, P... params) throws Exception {
        // Reset to -1 first so a task whose callback never fires returns -1 rather than the
        // previous task's code, and any assertion expecting 0, 1, 6 or 7 then fails.
        result = -1;
        task.execute(params);
        TestServer.finish(task);
        return result;
    }

    /**
     * Needs an unused phone: it asserts that both the code request and the registration return 1,
     * so a number already registered fails here. Returning the phone lets calls nest as
     * register(newPhone(), ...).
     */
    String register(String phone, String password) throws Exception {
        assertEquals(1, run(new RequestCodeTask(callback, app, 6), phone));
        assertEquals(1, run(new RegisterTask(callback, app, 7), phone, StandInServer.smsCode(phone), password));
        return phone;
    }

    @Test
    public void registerChecksPhoneAndCodeThenLogsIn() throws Exception {
        String phone = newPhone();
        // An unregistered number passes the check with 1, and taskId shows that the callback gets
        // the id given to the constructor.
        assertEquals(1, run(new MobileVerifyTask(callback, app, 13), phone));
        assertEquals(13, taskId);
        assertEquals(1, run(new RequestCodeTask(callback, app, 6), phone));
        RegisterTask wrongCode = new RegisterTask(callback, app, 7);
        // A code other than the one issued is refused with 0. The server's message is exposed
        // through getResponse(), and no user is saved locally.
        assertEquals(0, run(wrongCode, phone, "000000", "secret1"));
        assertEquals("验证码错误", wrongCode.getResponse().getMsg());
        assertEquals(null, AppUtils.getUser(app));

        // With the issued code the account is created and stored through AppUtils, with a
        // non-empty uid and a vip_time of "0".
        assertEquals(1, run(new RegisterTask(callback, app, 7), phone, StandInServer.smsCode(phone), "secret1"));
        UserEntity user = AppUtils.getUser(app);
        assertTrue(user.getUid().length() > 0);
        assertEquals("0", user.getVip_time());

        // Once registered, the same number fails both the phone check and a second registration
        // with a fresh code, so "secret2" never becomes a valid password.
        MobileVerifyTask taken = new MobileVerifyTask(callback, app, 13);
        assertEquals(0, run(taken, phone));
        assertEquals("该手机号已注册", taken.getResponse().getMsg());
        RegisterTask again = new RegisterTask(callback, app, 7);
        assertEquals(1, run(new RequestCodeTask(callback, app, 6), phone));
        assertEquals(0, run(again, phone, StandInServer.smsCode(phone), "secret2"));

        // Clearing the local user lets the logins below show that only a successful login stores a
        // user again, with the same uid as at registration.
        AppUtils.clearUser(app);
        LoginTask wrongPassword = new LoginTask(callback, app, 9);
        assertEquals(0, run(wrongPassword, phone, "secret2"));
        assertEquals("手机号或者密码错误", wrongPassword.getResponse().getMsg());
        assertEquals(null, AppUtils.getUser(app));
        assertEquals(1, run(new LoginTask(callback, app, 9), phone, "secret1"));
        assertEquals(user.getUid(), AppUtils.getUser(app).getUid());
    }

    @Test
    public void resetSetsNewPassword() throws Exception {
        String phone = register(newPhone(), "secret1");
        AppUtils.clearUser(app);
        // A reset for a number that was never registered, using a made-up code, fails.
        assertEquals(0, run(new ResetTask(callback, app, 14), newPhone(), "123456", "secret9"));
        assertEquals(1, run(new RequestCodeTask(callback, app, 6), phone));
        // A successful reset also stores a logged-in user, even though the user was cleared just
        // before.
        assertEquals(1, run(new ResetTask(callback, app, 14), phone, StandInServer.smsCode(phone), "secret9"));
        assertNotNull(AppUtils.getUser(app));
        // After the reset only the new password logs in.
        assertEquals(0, run(new LoginTask(callback, app, 9), phone, "secret1"));
        assertEquals(1, run(new LoginTask(callback, app, 9), phone, "secret9"));
    }

    @Test
    public void profileUpdateAndAvatarUpload() throws Exception {
        UpdateUserTask anonymous = new UpdateUserTask(callback, app, 11);
        // With no registered user stored, an update is refused with 0.
        assertEquals(0, run(anonymous, "小明", "", "", ""));

        register(newPhone(), "secret1");
        UpdateUserTask update = new UpdateUserTask(callback, app, 11);
        // Arguments are nickname, birth date, sex and a fourth value left empty here; the response
        // carries the updated user.
        assertEquals(1, run(update, "小明", "2020-01-02", "1", ""));
        UserEntity updated = update.getResponse().getData().getUser();
        assertEquals("小明", updated.getBaby_nikename());
        assertEquals("2020-01-02", updated.getBaby_birth());
        // Blank nickname and birth date with sex "0" still succeed. The user read after the upload
        // keeps the nickname from the first update but has sex "0".
        assertEquals(1, run(new UpdateUserTask(callback, app, 11), "", "", "0", ""));

        File image = new File(app.getCacheDir(), "head.png");
        // Seven bytes: the PNG signature byte 0x89 and "PNG", then 1, 2, 3. The upload is checked
        // by downloading the saved avatar URL and comparing byte for byte.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        FileOutputStream out = new FileOutputStream(image);
        out.write(bytes);
        out.close();
        assertEquals(1, run(new HeadUploadTask(callback, app, 10), image));
        UserEntity saved = AppUtils.getUser(app);
        assertEquals("小明", saved.getBaby_nikename());
        assertEquals("0", saved.getBaby_sex());
        InputStream in = new URL(saved.getAvater()).openStream();
        assertArrayEquals(bytes, ServerTask.readAll(in));
    }

    @Test
    public void pointsAddUpAndAreListedNewestFirst() throws Exception {
        register(newPhone(), "secret1");
        PointUpdateTask sign = new PointUpdateTask(callback, app, 15);
        // Each update returns the running total: 700, then 700 + 40 = 740.
        assertEquals(1, run(sign, "第一次注册送积分", "700"));
        assertEquals("700", sign.getResponse().getData().getPoint());
        sign = new PointUpdateTask(callback, app, 15);
        assertEquals(1, run(sign, "每天签到送积分40", "40"));
        assertEquals("740", sign.getResponse().getData().getPoint());

        PointsQueryTask query = new PointsQueryTask(callback, app, 16);
        // The query returns both entries, with the newest one (the 40-point entry) first.
        assertEquals(1, run(query));
        List<Points> points = query.getPointsList();
        assertEquals(2, points.size());
        assertEquals("每天签到送积分40", points.get(0).getOper());
        // The query date and entry times are Unix seconds, so they are compared with the current
        // time in seconds within a 60-second window.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(Long.parseLong(query.getDate()) - now) < 60);
        assertTrue(Math.abs(Long.parseLong(points.get(0).getUpdate_time()) - now) < 60);
    }

    @Test
    public void noNetworkIsResultSeven() throws Exception {
        // With no active network the tasks return 7, and the song-data service posts the message
        // "1".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(7, run(new LoginTask(callback, app, 9), "13900000000", "secret1"));
        assertEquals(7, run(new AppListTask(callback, app, 2)));
        assertEquals("1", runSongDataService());
    }

    @Test
    public void appListAndMusicCatalogue() throws Exception {
        AppListTask apps = new AppListTask(callback, app, 2);
        // The first app-list category holds four entries.
        assertEquals(1, run(apps));
        assertEquals(4, apps.getResponse().getContents().get(0).getCat_contents().size());

        MusicMenuTask menus = new MusicMenuTask(callback, app, 17);
        // A forced refresh fetches the menus and writes them to the database: 4 menus, plus 3
        // contents rows for catid 12.
        menus.setForceRefresh(true);
        assertEquals(1, run(menus));
        assertEquals(4, AgeDao.queryMenus(app).size());
        assertEquals(3, AgeDao.queryCatContents(app, "catid = '12'").size());
        // Without a forced refresh, a second run returns 6.
        assertEquals(6, run(new MusicMenuTask(callback, app, 17)));
        menus = new MusicMenuTask(callback, app, 17);
        menus.setForceRefresh(true);
        // Refreshing again still leaves 4 menus rather than 8, so a refresh replaces the stored
        // menus instead of adding to them.
        assertEquals(1, run(menus));
        assertEquals(4, AgeDao.queryMenus(app).size());
    }

    /**
     * EventBus subscriber that queues the message of each event tagged "1" and ignores all others,
     * so the test thread can block on the queue until the service reports.
     */
    public static class SongDataEvents {
        final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();

        @Subscribe
        public void onEvent(BaseEvent event) {
            if ("1".equals(event.getTag())) {
                messages.add(event.getMsg());
            }
        }
    }

    /**
     * Returns the first tagged message within 30 seconds, or null if none arrives. Unregistering
     * in finally keeps this subscriber off the default bus for later tests, even when startCommand
     * throws.
     */
    String runSongDataService() throws Exception {
        SongDataEvents events = new SongDataEvents();
        EventBus.getDefault().register(events);
        try {
            Robolectric.buildService(ServiceSongData.class).create().startCommand(0, 1);
            return events.messages.poll(30, TimeUnit.SECONDS);
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void songDataServiceFillsTheDatabaseOnce() throws Exception {
        // A first run reports "3" and fills the tables. The counts pin the catalogue: 4 ages and
        // 16 songs in state 0 (4 of them in catid 2), 12 songs in state 3, and 3 and 2 state-2
        // songs in catids 250 and 251.
        assertEquals("3", runSongDataService());
        assertEquals(4, AgeDao.queryAgeEntities(app, " states = 0 ").size());
        assertEquals(16, AgeDao.querySongs(app, " states = 0 ").size());
        assertEquals(4, AgeDao.querySongs(app, " states = 0 and catid = 2 ").size());
        assertEquals(12, AgeDao.querySongs(app, " states = 3 ").size());
        assertEquals(3, AgeDao.querySongs(app, " states = 2 and catid = 250 ").size());
        assertEquals(2, AgeDao.querySongs(app, " states = 2 and catid = 251 ").size());
        // A second run reports "2" and leaves the state-3 songs at 12, so the data is not inserted
        // twice.
        assertEquals("2", runSongDataService());
        assertEquals(12, AgeDao.querySongs(app, " states = 3 ").size());
    }
}
