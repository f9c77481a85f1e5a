package com.drabedex.android.songsfifty.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.MusicFileUtils;
import com.drabedex.android.songsfifty.domain.DownSave;
import com.drabedex.android.songsfifty.VideoViewPlayer;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.PlayListEntity;
import com.drabedex.android.songsfifty.domain.Points;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.util.Tools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * App-wide helpers: the settings store (through PreferenceHelper), the saved user, the daily
 * sign-in week, the baby's age and star sign, phone checks, save locations and local files,
 * favourites and history, and the mobile-data switches.
 *
 * Sign-in times (Points.update_time, the points query's date) are Unix seconds as text, so the
 * callers compare them with Integer.valueOf.
 */
public class AppUtils {

    static final String KEY_USER = "user";
    static final String KEY_WEEK_POINTS = "week_points";
    static final String KEY_SAVE_TYPE = "save_type";
    static final String KEY_PLAY_MOBILE = "play_mobile";
    static final String KEY_DOWN_MOBILE = "down_mobile";
    static final String KEY_LAST_PLAY = "last_play";
    static final String KEY_APP_MODEL = "app_model";
    static final String KEY_CACHED = "cached_";
    /** Folder under a save location that holds the videos; music goes in its "mp3" folder. */
    public static final String SAVE_FOLDER = "qinbao";

    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final String[] STARS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    /** The day of each month on which the next star sign begins. */
    private static final int[] STAR_START = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    // ---------------------------------------------------------------- playing

    /** Opens the video player on the list, starting at position. */
    public static void playFileList(List<FileModel> fileModels, Context context, int position) {
        PlayListEntity playList = new PlayListEntity();
        playList.setFilelist(new ArrayList<FileModel>(fileModels));
        Intent intent = new Intent(context, VideoViewPlayer.class);
        intent.putExtra("playlist", playList);
        intent.putExtra("pos", position);
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- settings store

    public static void saveInt(Context context, int value, String key) {
        PreferenceHelper.getInstance(context).putInt(key, value);
    }

    /** Keys never saved read as 0. */
    public static int getInt(Context context, String key) {
        return PreferenceHelper.getInstance(context).getInt(key);
    }

    public static void putString(Context context, String value, String key) {
        PreferenceHelper.getInstance(context).putString(key, value);
    }

    /** Keys never saved read as "". */
    public static String getString(Context context, String key) {
        return PreferenceHelper.getInstance(context).getString(key);
    }

    // ---------------------------------------------------------------- user

    public static void saveUser(Context context, Gson gson, UserEntity user) throws IOException {
        if (!PreferenceHelper.getInstance(context).putString(KEY_USER, gson.toJson(user))) {
            throw new IOException("user not saved");
        }
    }

    /** The saved user, or null when none is saved. */
    public static UserEntity getUser(Context context) {
        String json = getString(context, KEY_USER);
        if (json.length() == 0) {
            return null;
        }
        try {
            return new Gson().fromJson(json, UserEntity.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void clearUser(Context context) {
        PreferenceHelper.getInstance(context).remove(KEY_USER);
    }

    // ---------------------------------------------------------------- sign-in week

    /** Day of the week of a time in seconds: Monday 1 to Sunday 7. */
    public static int getDayOfWeek(String seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Long.parseLong(seconds.trim()) * 1000L);
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SUNDAY ? 7 : d - 1;
    }

    /** Start (00:00, in seconds) of the week whose day number dayOfWeek the time falls on. */
    public static String getWeekStart(int dayOfWeek, String seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Long.parseLong(seconds.trim()) * 1000L);
        startOfDay(c);
        c.add(Calendar.DAY_OF_MONTH, -(dayOfWeek - 1));
        return String.valueOf(c.getTimeInMillis() / 1000L);
    }

    /** Today's 00:00 in seconds. */
    public static String getTodayStart() {
        Calendar c = Calendar.getInstance();
        startOfDay(c);
        return String.valueOf(c.getTimeInMillis() / 1000L);
    }

    public static void saveWeekPoints(Context context, List<Points> points) {
        putString(context, new Gson().toJson(points), KEY_WEEK_POINTS);
    }

    /** This week's cached sign-in records; empty when none are cached. */
    public static List<Points> getWeekPoints(Context context) {
        String json = getString(context, KEY_WEEK_POINTS);
        List<Points> list = null;
        if (json.length() > 0) {
            list = new Gson().fromJson(json, new TypeToken<List<Points>>() {
            }.getType());
        }
        return list == null ? new ArrayList<Points>() : list;
    }

    private static void startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    // ---------------------------------------------------------------- dates, age, star sign

    /** Today as "yyyy-MM-dd". */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** A "yyyy-MM-dd" date in milliseconds; 0 when it cannot be read. */
    public static long dateToMillis(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * Age from a "yyyy-MM-dd" birthday: "2岁3个月", "2岁", "5个月" or "12天"; "" when the birthday
     * is missing, unreadable or in the future.
     */
    public static String getAgeText(String birth) {
        Calendar born = parseDay(birth);
        if (born == null) {
            return "";
        }
        Calendar today = Calendar.getInstance();
        startOfDay(today);
        if (born.after(today)) {
            return "";
        }
        int months = (today.get(Calendar.YEAR) - born.get(Calendar.YEAR)) * 12
                + today.get(Calendar.MONTH) - born.get(Calendar.MONTH);
        if (today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        if (months <= 0) {
            long days = (today.getTimeInMillis() - born.getTimeInMillis() + 3600000L) / 86400000L;
            return days + "天";
        }
        int years = months / 12;
        months = months % 12;
        if (years == 0) {
            return months + "个月";
        }
        return months == 0 ? years + "岁" : years + "岁" + months + "个月";
    }

    /** Star sign of a "yyyy-MM-dd" birthday, e.g. "白羊座"; "" when it cannot be read. */
    public static String getStarText(String birth) {
        Calendar c = parseDay(birth);
        if (c == null) {
            return "";
        }
        int month = c.get(Calendar.MONTH);
        return c.get(Calendar.DAY_OF_MONTH) < STAR_START[month] ? STARS[month] : STARS[month + 1];
    }

    private static Calendar parseDay(String day) {
        if (TextUtils.isEmpty(day)) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(day.trim()));
            return c;
        } catch (ParseException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- phone number

    /** A mainland mobile number (11 digits, 13x to 19x); otherwise the user is told why. */
    public static boolean isPhoneNumberValid(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!PHONE.matcher(phone).matches()) {
            Toast.makeText(context, "手机号码输入有误!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- mobile data switches

    /** Playing over mobile data is off until the user allows it. */
    public static boolean isPlayOff(Context context) {
        return getInt(context, KEY_PLAY_MOBILE) != 1;
    }

    public static void setPlayOn(Context context) {
        saveInt(context, 1, KEY_PLAY_MOBILE);
    }

    public static void setPlayOff(Context context) {
        saveInt(context, 0, KEY_PLAY_MOBILE);
    }

    /** Downloading over mobile data is off until the user allows it. */
    public static boolean isDownOff(Context context) {
        return getInt(context, KEY_DOWN_MOBILE) != 1;
    }

    public static void setDownOn(Context context) {
        saveInt(context, 1, KEY_DOWN_MOBILE);
    }

    public static void setDownOff(Context context) {
        saveInt(context, 0, KEY_DOWN_MOBILE);
    }

    // ---------------------------------------------------------------- save locations and files

    /**
     * The places downloads can go: the phone's storage first, then each removable card. Each
     * path is the app's own folder there, which needs no storage permission.
     */
    public static List<DownSave> getSaveList(Context context) {
        List<DownSave> list = new ArrayList<DownSave>();
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            DownSave save = new DownSave();
            save.setTitle(list.size() == 0 ? "手机存储" : "SD卡");
            save.setPath(dir.getPath());
            list.add(save);
        }
        if (list.size() == 0) {
            DownSave save = new DownSave();
            save.setTitle("手机存储");
            save.setPath(context.getFilesDir().getPath());
            list.add(save);
        }
        return list;
    }

    /** Index into getSaveList of the chosen location; 0, the phone, unless changed. */
    public static int getSaveType(Context context) {
        return getInt(context, KEY_SAVE_TYPE);
    }

    public static void setSaveType(Context context, int type) {
        saveInt(context, type, KEY_SAVE_TYPE);
    }

    /** The chosen location's video folder, created when missing, ending with "/". */
    public static String getSaveDir(Context context) {
        String root = MusicFileUtils.getStoragePath(context);
        if (root.length() == 0) {
            root = MusicFileUtils.getDefaultDir();
        }
        File dir = new File(root, SAVE_FOLDER);
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    /** True when downloads can be written to the chosen location. */
    public static boolean hasStorage(Context context) {
        return MusicFileUtils.isPathUsable(getSaveDir(context));
    }

    /** A URL's file name stem: the hex MD5 of the URL. A video is saved as this plus ".mp4". */
    public static String urlToName(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(String.valueOf(url).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The part of a path or URL after its last "/". */
    public static String getFileName(String path) {
        return Tools.fileName(path);
    }

    /** Every saved copy of a URL's video, in any save location. */
    public static List<String> getLocalPaths(String url, Context context) {
        List<String> paths = new ArrayList<String>();
        for (DownSave save : getSaveList(context)) {
            File file = new File(new File(save.getPath(), SAVE_FOLDER), urlToName(url) + ".mp4");
            if (file.isFile()) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    /**
     * The local file of a video, "" when it is not saved. Besides the current name it finds a
     * file under the URL's own file name, as older versions saved it.
     */
    public static String getLocalPath(FileModel model, Context context) {
        return findLocal(model.getUrl(), context);
    }

    public static String getLocalPath(SongEntity song, Context context) {
        return findLocal(song.getPlayurl(), context);
    }

    private static String findLocal(String url, Context context) {
        List<String> paths = getLocalPaths(url, context);
        if (paths.size() > 0) {
            return paths.get(0);
        }
        String oldName = getFileName(url);
        if (oldName.length() > 0) {
            for (DownSave save : getSaveList(context)) {
                File file = new File(new File(save.getPath(), SAVE_FOLDER), oldName);
                if (file.isFile()) {
                    return file.getPath();
                }
            }
        }
        return "";
    }

    public static boolean isDownloaded(Context context, FileModel model) {
        return getLocalPath(model, context).length() > 0;
    }

    /** Deletes every saved copy of a finished video. */
    public static void removeDownloadedFile(FileModel model, Context context) {
        String path;
        while ((path = getLocalPath(model, context)).length() > 0) {
            if (!new File(path).delete()) {
                return;
            }
        }
    }

    /** Deletes the partial file (video name plus ".download") of an unfinished download. */
    public static void removeDownloadingFile(FileModel model, Context context) {
        for (DownSave save : getSaveList(context)) {
            new File(new File(save.getPath(), SAVE_FOLDER), urlToName(model.getUrl()) + ".mp4.download").delete();
        }
    }

    // ---------------------------------------------------------------- cache marks

    /** Marks an item's stream as fully cached. */
    public static void markCached(FileModel model, Context context) {
        saveInt(context, 1, KEY_CACHED + urlToName(model.getUrl()));
    }

    public static void markUncached(FileModel model, Context context) {
        saveInt(context, 0, KEY_CACHED + urlToName(model.getUrl()));
    }

    public static boolean isCacheMarked(Context context, FileModel model) {
        return getInt(context, KEY_CACHED + urlToName(model.getUrl())) == 1;
    }

    // ---------------------------------------------------------------- favourites and history

    static final int STATES_FAVOURITE = 1;
    static final int STATES_HISTORY = 2;

    public static void addFavorite(Context context, FileModel model) {
        if (!isFavorite(context, model)) {
            AgeDao.insert(context, copyAs(model, STATES_FAVOURITE));
        }
    }

    public static void removeFavorite(Context context, FileModel model) {
        AgeDao.deleteByType(context, STATES_FAVOURITE, model.getUrl());
    }

    public static boolean isFavorite(Context context, FileModel model) {
        return containsModel(AgeDao.queryFileModels(context, "states = " + STATES_FAVOURITE), model);
    }

    /** Favourites, the latest first. */
    public static List<FileModel> getFavoriteList(Context context) {
        return latestFirst(AgeDao.queryFileModels(context, "states = " + STATES_FAVOURITE));
    }

    /** Puts the item at the top of the recently played list, once. */
    public static void saveHistory(Context context, FileModel model) {
        AgeDao.deleteByType(context, STATES_HISTORY, model.getUrl());
        AgeDao.insert(context, copyAs(model, STATES_HISTORY));
    }

    /** Recently played, the latest first. */
    public static List<FileModel> getRecentFiles(Context context) {
        return latestFirst(AgeDao.queryFileModels(context, "states = " + STATES_HISTORY));
    }

    private static FileModel copyAs(FileModel model, int states) {
        Gson gson = new Gson();
        FileModel copy = gson.fromJson(gson.toJson(model), FileModel.class);
        copy.setStates(states);
        copy.setUpdateTime(String.valueOf(System.currentTimeMillis()));
        return copy;
    }

    private static List<FileModel> latestFirst(List<FileModel> list) {
        Collections.reverse(list);
        return list;
    }

    // ---------------------------------------------------------------- lists

    /** The songs that can be listed: each play URL once, none without one. */
    public static List<SongEntity> filterSongs(Context context, List<SongEntity> songs) {
        List<SongEntity> list = new ArrayList<SongEntity>();
        Set<String> urls = new HashSet<String>();
        for (SongEntity song : songs) {
            if (song != null && !TextUtils.isEmpty(song.getPlayurl()) && urls.add(song.getPlayurl())) {
                list.add(song);
            }
        }
        return list;
    }

    /** True when the list holds an item with the same URL. */
    public static boolean containsModel(List<FileModel> list, FileModel model) {
        for (FileModel item : list) {
            if (TextUtils.equals(item.getUrl(), model.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the last played item. */
    public static void recordPlay(Context context, FileModel model) {
        putString(context, new Gson().toJson(model), KEY_LAST_PLAY);
    }

    /** Keeps the recommended app the user left for the store. */
    public static void saveFileModel(Context context, FileModel model) {
        putString(context, new Gson().toJson(model), KEY_APP_MODEL);
    }

    // ---------------------------------------------------------------- recommended apps

    /** True when the app is installed and can be opened (MyAppActivity launches it, else opens its market page). */
    public static boolean isAppInstalled(Context context, String packageName) {
        return !TextUtils.isEmpty(packageName)
                && context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /** Apps not yet installed (catid 0) first, installed ones (catid 1) after; order kept within each. */
    public static void sortApps(List<SongEntity> apps) {
        Collections.sort(apps, new Comparator<SongEntity>() {
            @Override
            public int compare(SongEntity a, SongEntity b) {
                return a.getCatid() - b.getCatid();
            }
        });
    }

    // ---------------------------------------------------------------- start

    /** Starts analytics on later launches once the privacy terms were accepted. */
    public static void runDelayedInit(Context context) {
        if ("100".equals(PreferenceHelper.getInstance(context).getString("is_first_um_init"))) {
            UMConfigure.init(context, "YOUR_UMENG_APPKEY", ChannelUtil.getChannel(context),
                    UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
        }
    }
}
