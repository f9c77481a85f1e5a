/*
 * Checks the AppUtils helpers and the shared preference store the screens rely on. It covers
 * sign-in week arithmetic on epoch-second strings, phone number checks with their toasts, age and
 * star sign text, user and preference storage, history and favourite lists, and where saved files
 * are found. The week tests build Points records with sign() and times with seconds().
 * keptThisWeek then applies the same week-start filter the sign-in screens use, so counts can be
 * traced by hand. Storage tests run against the Robolectric application, so each test starts with
 * empty preferences and storage.
 */
package com.drabedex.android.songsfifty.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drabedex.android.songsEnglish.proguard.MusicFileUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.Points;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /**
     * The Robolectric application, giving each test its own empty preferences and files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * clear() zeroes every field first, so the result is the given hour at 0 minutes and 0 seconds
     * in local time. Month takes Calendar's zero-based constants, and the result is epoch seconds
     * as a string, the format Points keeps in update_time.
     */
    private static String seconds(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, 0);
        return String.valueOf(c.getTimeInMillis() / 1000L);
    }

    private static Points sign(String time) {
        Points p = new Points();
        // The operation text is the one the sign-in screens set on their records.
        p.setOper("签到");
        p.setUpdate_time(time);
        return p;
    }

    /** The records a screen keeps for the week of serverDate, as the sign-in screens filter them. */
    private static int keptThisWeek(List<Points> all, String serverDate) {
        // The week start is found from serverDate's day number, and a record is kept when its time
        // is at or after that start.
        String start = AppUtils.getWeekStart(AppUtils.getDayOfWeek(serverDate), serverDate);
        int kept = 0;
        for (Points p : all) {
            if (Integer.valueOf(p.getUpdate_time()) >= Integer.valueOf(start)) {
                kept++;
            }
        }
        return kept;
    }

    @Test
    public void signInWeekRunsMondayToSundayAndResetsOnMonday() {
        // 2024-06-10 is a Monday; signed Monday to Saturday, plus the Sunday before.
        List<Points> all = new ArrayList<Points>();
        // The Sunday evening before the week must fall outside it, since that week starts on the
        // next day.
        all.add(sign(seconds(2024, Calendar.JUNE, 9, 20)));
        for (int day = 10; day <= 15; day++) {
            all.add(sign(seconds(2024, Calendar.JUNE, day, 9)));
        }
        // all.get(1) is the Monday record, and it counts as day 1, so days run from Monday as 1 to
        // Sunday as 7.
        assertEquals(1, AppUtils.getDayOfWeek(all.get(1).getUpdate_time()));
        String sunday = seconds(2024, Calendar.JUNE, 16, 10);
        // Day 7 with six records this week: the screens ask for the 1000-point bonus.
        assertEquals(7, AppUtils.getDayOfWeek(sunday));
        // Six records fall in the week: the Monday to Saturday ones, while the earlier Sunday is
        // dropped.
        assertEquals(6, keptThisWeek(all, sunday));
        // For day 7 the week start is midnight of the Monday six days before.
        assertEquals(seconds(2024, Calendar.JUNE, 10, 0),
                AppUtils.getWeekStart(7, sunday));
        // The next Monday starts a new week: nothing signed so far.
        String monday = seconds(2024, Calendar.JUNE, 17, 0);
        assertEquals(1, AppUtils.getDayOfWeek(monday));
        // On the next Monday the start moves to that day's midnight, so every earlier record is
        // dropped.
        assertEquals(0, keptThisWeek(all, monday));
    }

    @Test
    public void cachedWeekTellsWhetherTodayIsSigned() {
        // With nothing saved the cached week is an empty list, not null.
        assertTrue(AppUtils.getWeekPoints(context).isEmpty());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // 23:59 yesterday is the latest time still before today's start.
        yesterday.set(Calendar.HOUR_OF_DAY, 23);
        yesterday.set(Calendar.MINUTE, 59);
        List<Points> week = new ArrayList<Points>();
        week.add(sign(String.valueOf(yesterday.getTimeInMillis() / 1000L)));
        AppUtils.saveWeekPoints(context, week);
        int today = Integer.valueOf(AppUtils.getTodayStart());
        List<Points> cached = AppUtils.getWeekPoints(context);
        assertEquals(1, cached.size());
        assertTrue(Integer.valueOf(cached.get(0).getUpdate_time()) < today);

        week.add(sign(String.valueOf(System.currentTimeMillis() / 1000L)));
        AppUtils.saveWeekPoints(context, week);
        // A record saved with the current time is at or after today's start and comes back second,
        // in saved order.
        assertTrue(Integer.valueOf(AppUtils.getWeekPoints(context).get(1).getUpdate_time()) >= today);
    }

    @Test
    public void phoneCheckAcceptsMobileNumbersAndTellsWhatIsWrong() {
        // An 11-digit number starting 138 passes and shows no toast.
        assertTrue(AppUtils.isPhoneNumberValid(context, "13812345678"));
        assertNull(ShadowToast.getLatestToast());
        // An empty input and a wrong prefix get different toasts. Ten and twelve digits are both
        // rejected.
        assertFalse(AppUtils.isPhoneNumberValid(context, ""));
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isPhoneNumberValid(context, "12812345678"));
        assertEquals("手机号码输入有误!", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isPhoneNumberValid(context, "1381234567"));
        assertFalse(AppUtils.isPhoneNumberValid(context, "138123456789"));
    }

    @Test
    public void ageAndStarSignText() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        // Two years and three months back gives the years-and-months text. Under a year only
        // months show, and under a month only days.
        c.add(Calendar.YEAR, -2);
        c.add(Calendar.MONTH, -3);
        assertEquals("2岁3个月", AppUtils.getAgeText(day.format(c.getTime())));
        c = Calendar.getInstance();
        c.add(Calendar.MONTH, -5);
        assertEquals("5个月", AppUtils.getAgeText(day.format(c.getTime())));
        c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -10);
        assertEquals("10天", AppUtils.getAgeText(day.format(c.getTime())));
        c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        // A birthday after today gives an empty string, as does null.
        assertEquals("", AppUtils.getAgeText(day.format(c.getTime())));
        assertEquals("", AppUtils.getAgeText(null));

        // Each pair sits on the two sides of a sign boundary, including the sign that spans the
        // new year. An impossible month gives an empty string.
        assertEquals("双鱼座", AppUtils.getStarText("2020-03-20"));
        assertEquals("白羊座", AppUtils.getStarText("2020-03-21"));
        assertEquals("摩羯座", AppUtils.getStarText("2019-12-22"));
        assertEquals("摩羯座", AppUtils.getStarText("2020-01-19"));
        assertEquals("水瓶座", AppUtils.getStarText("2020-01-20"));
        assertEquals("", AppUtils.getStarText("2020-13-01"));
    }

    @Test
    public void oneStoreServesEveryClass() throws Exception {
        // A value written through PreferenceHelper is read through AppUtils and the other way
        // round, so both go through one store.
        PreferenceHelper.getInstance(context).putInt("yszc_ver", 1);
        assertEquals(1, AppUtils.getInt(context, "yszc_ver"));
        AppUtils.saveInt(context, 1, "fragment_page_down_num");
        assertEquals(1, PreferenceHelper.getInstance(context).getInt("fragment_page_down_num"));
        // Turning downloads on leaves play-over-mobile off; the two settings are kept apart.
        AppUtils.setDownOn(context);
        assertFalse(AppUtils.isDownOff(context));
        assertTrue(AppUtils.isPlayOff(context));

        assertNull(AppUtils.getUser(context));
        UserEntity user = new UserEntity();
        user.setPoint("740");
        // The user goes into the store as Gson JSON and comes back with its fields. After
        // clearUser, getUser returns null again.
        AppUtils.saveUser(context, new Gson(), user);
        assertEquals("740", AppUtils.getUser(context).getPoint());
        AppUtils.clearUser(context);
        assertNull(AppUtils.getUser(context));
    }

    @Test
    public void historyKeepsEachItemOnceLatestFirstAndFavouritesToggle() {
        FileModel a = new FileModel();
        a.setUrl("http://h/a.mp4");
        FileModel b = new FileModel();
        b.setUrl("http://h/b.mp4");
        AppUtils.saveHistory(context, a);
        AppUtils.saveHistory(context, b);
        // Saving a twice moves it to the front without a second entry, so two items remain with a
        // first.
        AppUtils.saveHistory(context, a);
        List<FileModel> recent = AppUtils.getRecentFiles(context);
        assertEquals(2, recent.size());
        assertEquals(a.getUrl(), recent.get(0).getUrl());

        assertFalse(AppUtils.isFavorite(context, a));
        AppUtils.addFavorite(context, a);
        // Adding the same favourite twice still leaves one entry.
        AppUtils.addFavorite(context, a);
        assertTrue(AppUtils.isFavorite(context, a));
        assertEquals(1, AppUtils.getFavoriteList(context).size());
        AppUtils.removeFavorite(context, a);
        assertFalse(AppUtils.isFavorite(context, a));
        // Neither list is a download record.
        assertEquals(2, AppUtils.getRecentFiles(context).size());
        // Saving history and favourites does not create an AgeDao record.
        assertFalse(com.drabedex.android.songsEnglish.proguard.AgeDao.exists(context, a.getUrl()));
    }

    @Test
    public void savedFilesAreFoundUnderTheirNamesAndRemoved() throws Exception {
        // urlToName maps a string to a fixed 32-character hex name; getFileName takes the last
        // path segment.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtils.urlToName("abc"));
        assertEquals("b.mp4", AppUtils.getFileName("http://h/a/b.mp4"));
        String url = "http://127.0.0.1:18090/media/b.mp4";
        FileModel model = new FileModel();
        model.setUrl(url);
        // With no file saved, getLocalPath gives an empty string rather than null.
        assertEquals("", AppUtils.getLocalPath(model, context));

        File saved = new File(AppUtils.getSaveDir(context), AppUtils.urlToName(url) + ".mp4");
        assertTrue(saved.createNewFile());
        // A file under the last-segment name exists beside the hashed one. getLocalPath still
        // returns the hashed path, and removal deletes both.
        File old = new File(AppUtils.getSaveDir(context), "b.mp4");
        assertTrue(old.createNewFile());
        assertEquals(saved.getPath(), AppUtils.getLocalPath(model, context));
        assertTrue(AppUtils.isDownloaded(context, model));
        AppUtils.removeDownloadedFile(model, context);
        assertFalse(saved.exists());
        assertFalse(old.exists());

        // Songs go under the save location's qinbao/mp3 folder, where DownServiceMP3 writes them.
        File song = new File(MusicFileUtils.getStoragePath(context), "qinbao/mp3/song.mp3");
        // The qinbao/mp3 folder is created under the storage path first, as a saved song would
        // need.
        song.getParentFile().mkdirs();
        assertTrue(song.createNewFile());
        assertEquals(song.getPath(), MusicFileUtils.getLocalPath(url, context, "song"));
        // A chosen location that is gone leaves the path empty, so the default folder is used.
        AppUtils.setSaveType(context, 5);
        assertEquals("", MusicFileUtils.getStoragePath(context));
    }
}
