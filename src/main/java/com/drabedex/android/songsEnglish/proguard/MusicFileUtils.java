package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.common.PreferenceHelper;
import com.drabedex.android.songsfifty.domain.DownSave;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

/**
 * Where downloaded songs live (the chosen save location's "qinbao/mp3" folder) and the song
 * settings, kept in the same store as AppUtils.
 */
public class MusicFileUtils {
    static final String KEY_DOWNLOAD_DONE = "music_download_done";
    static final String KEY_LAST_PLAY = "music_last_play";

    /** Root of the chosen save location; "" when the chosen one is gone. */
    public static String getStoragePath(Context context) {
        List<DownSave> list = AppUtils.getSaveList(context);
        int type = AppUtils.getSaveType(context);
        if (type >= 0 && type < list.size()) {
            return list.get(type).getPath();
        }
        return "";
    }

    /** The shared storage's root, used when no save location is available. */
    public static String getDefaultDir() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** True when the folder exists or can be made, and can be written. */
    public static boolean isPathUsable(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** The app's "qinbao" folder under a save location's root, created when missing. */
    public static String resolveDir(String path, Context context) {
        File dir = new File(path, AppUtils.SAVE_FOLDER);
        dir.mkdirs();
        return dir.getPath();
    }

    /** The songs folder, as DownServiceMP3 picks it. */
    static File getMusicDir(Context context) {
        String loadPath = getStoragePath(context);
        if (loadPath.length() == 0) {
            loadPath = getDefaultDir();
        } else if (isPathUsable(loadPath)) {
            loadPath = resolveDir(loadPath, context).replace("/" + AppUtils.SAVE_FOLDER, "");
        }
        return new File(loadPath, AppUtils.SAVE_FOLDER + "/mp3");
    }

    /** The downloaded file name + ".mp3" of a song, "" when it is not there. */
    public static String getLocalPath(String url, Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        File file = new File(getMusicDir(context), name + ".mp3");
        return file.isFile() ? file.getPath() : "";
    }

    /** Deletes a song's downloaded file, saved under its local name or else its name. */
    public static void deleteLocalFile(MusicFileModel song, Context context) {
        if (song == null) {
            return;
        }
        String name = TextUtils.isEmpty(song.getLocalname()) ? song.getName() : song.getLocalname();
        String path = getLocalPath(song.getUrl(), context, name);
        if (path.length() > 0) {
            new File(path).delete();
        }
    }

    /** Deletes the partial file of an unfinished song download. */
    public static void deleteDownloadFile(MusicFileModel song, Context context) {
        new File(getMusicDir(context), AppUtils.urlToName(song.getUrl()) + ".mp3.download").delete();
    }

    /** Keeps the last played song. */
    public static void savePlayRecord(Context context, MusicFileModel song) {
        PreferenceHelper.getInstance(context).putString(KEY_LAST_PLAY, new Gson().toJson(song));
    }

    /** Notes that a song download finished. */
    public static void saveDownloadDone(Context context, String value) {
        PreferenceHelper.getInstance(context).putString(KEY_DOWNLOAD_DONE, value);
    }
}
