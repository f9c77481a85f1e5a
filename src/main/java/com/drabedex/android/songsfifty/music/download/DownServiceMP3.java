/*
 * A started service that downloads MP3 files into a "qinbao/mp3" folder under the chosen storage
 * path and reports on each download through notifications and EventBus. Callers use
 * sendDownloadIntent or sendCompleteIntent. onStartCommand dispatches on the intent action to
 * start, pause or cancel one tagged task, pause or cancel all tasks, post an alert event, or post
 * a completion event. Each download gets a DownloadNotificationListener, which updates one
 * notification, sets a numeric status on the model and posts that model with tag "2". On
 * completion, the temporary ".mp3.download" file is renamed into place, the database row is
 * updated and the media store is read for the track duration.
 */
package com.drabedex.android.songsfifty.music.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.MusicDbHelper;
import com.drabedex.android.songsEnglish.proguard.AppLogger;
import com.drabedex.android.songsEnglish.proguard.FileSizeFormatter;
import com.drabedex.android.songsEnglish.proguard.Mp3TagReader;
import com.drabedex.android.songsEnglish.proguard.MusicFileUtils;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.domain.MusicFileModelEvent;
import com.drabedex.android.songsfifty.download.DownloadException;
import com.drabedex.android.songsfifty.download.DownloadManager;
import com.drabedex.android.songsfifty.download.DownloadListener;
import com.drabedex.android.songsfifty.download.DownloadRequest;
import com.drabedex.android.songsfifty.internal.util.LogUtil;
import com.drabedex.android.songsfifty.net.NetUtil;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * MP3文件下载　service
 *
 */
public class DownServiceMP3 extends Service {

    private static final String TAG = "DownServiceMP3";
    /**
     * Static so the static nested listener can build file paths from it. onCreate and each
     * startDownload overwrite it.
     */
    private static File downloadDir;
    private DownloadManager downloadManager;

    private NotificationManagerCompat notificationManager;

    public DownServiceMP3() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = DownloadManager.getInstance();
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // An empty storage path falls back to the default dir. A usable path is resolved and
        // "/qinbao" is stripped so that appending "qinbao/mp3" does not double the folder:
        // "/x/qinbao" becomes "/x", then "/x/qinbao/mp3". An unusable path is kept as given.
        String loadPath = MusicFileUtils.getStoragePath(this);
        if (loadPath.length() == 0) {
            loadPath = MusicFileUtils.getDefaultDir();
        } else {
            if (MusicFileUtils.isPathUsable(loadPath)) {
                loadPath = MusicFileUtils.resolveDir(loadPath, this).replace("/qinbao", "");
            }
        }
        downloadDir = new File(loadPath, "qinbao/mp3");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pauses every task so downloads do not keep running after the service is destroyed.
        downloadManager.pauseAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default result from super.onStartCommand lets the system restart the service with a
        // null intent, and this guard skips dispatch in that case. Pause and cancel intents may
        // carry no model, so model can be null here.
        if (intent != null) {

            String action = intent.getAction();
            int idx = intent.getIntExtra("extra_position", 0);
            MusicFileModel model = (MusicFileModel) intent.getSerializableExtra("extra_app_info");

            String tag = intent.getStringExtra("extra_tag");
            // The action must be non-null for equals. Both static senders below always set one.
            if (action.equals("com.drabedex.android.songsfifty:action_download")) {
                startDownload(idx, model, tag);

            } else if (action.equals("com.drabedex.android.songsfifty:action_pause")) {
                pauseDownload(tag);

            } else if (action.equals("com.drabedex.android.songsfifty:action_cancel")) {
                cancelDownload(tag);

            } else if (action.equals("com.drabedex.android.songsfifty:action_pause_all")) {
                pauseAll();

            } else if (action.equals("com.drabedex.android.songsfifty:action_cancel_all")) {
                cancelAll();
            } else if (action.equals("com.drabedex.android.songsfifty:action_alert_show")) {

                showAlert(model, tag);
            } else if (action.equals("com.drabedex.android.songsfifty:action_Complete")) {

                postDownloadEvent(model);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The temporary name written here and the one onCompleted rebuilds must match exactly, or the
     * finished file is never found.
     */
    private void startDownload(int idx, MusicFileModel model, String tag) {
        // onCompleted rebuilds this same temporary name to find the file, so the two must stay
        // identical.
        final String cached = AppUtils.urlToName(model.getUrl()) + ".mp3.download";
        String loadPath = MusicFileUtils.getStoragePath(this);
        if (loadPath.length() == 0) {
            loadPath = MusicFileUtils.getDefaultDir();
        } else {
            if (MusicFileUtils.isPathUsable(loadPath)) {
                loadPath = MusicFileUtils.resolveDir(loadPath, this).replace("/qinbao", "");
            }
        }
        // Recomputes the same directory as onCreate, so a storage-path change between downloads is
        // picked up.
        downloadDir = new File(loadPath, "qinbao/mp3");
        DownloadRequest request = new DownloadRequest.DownloadRequestBuilder().setFileName(cached)
                .setUrl(model.getUrl())
                .setDir(downloadDir).build();

        // The tag identifies the task for later pause and cancel calls, and idx becomes the
        // listener's notification base.
        downloadManager.download(request, tag, new DownloadNotificationListener(idx, model, notificationManager, getApplicationContext()));
    }

    private void pauseDownload(String tag) {
        downloadManager.pause(tag);

    }

    private void cancelDownload(String tag) {
        downloadManager.cancel(tag);
    }

    private void pauseAll() {
        downloadManager.pauseAll();
    }

    private void cancelAll() {
        downloadManager.cancelAll();
    }

    /**
     * 发送Intent 开始下载
     *
     * @param requestCode 下载任务的序号
     * @param tag         要下载文件的标记
     * @param model       要下载的文件
     */
    public static void sendDownloadIntent(Context applicationContext, int requestCode, String tag, MusicFileModel model) {
        Intent intent = new Intent(applicationContext, DownServiceMP3.class);
        intent.setAction("com.drabedex.android.songsfifty:action_download");
        intent.putExtra("extra_position", requestCode);
        intent.putExtra("extra_tag", tag);
        intent.putExtra("extra_app_info", model);
        // When not on Wi-Fi and the isDownOff setting is on, the action is swapped to the alert
        // action. No download starts, and showAlert posts an ACTION_ALERT_SHOW event instead.
        if (!NetUtil.isWifi(applicationContext) && AppUtils.isDownOff(applicationContext)) {
            intent.setAction("com.drabedex.android.songsfifty:action_alert_show");
        }

        applicationContext.startService(intent);
    }

    /**
     * 发送下载完成的Intent
     */
    public static void sendCompleteIntent(Context applicationContext, MusicFileModel model) {
        // Carries no tag, and the service only uses the model to post a completion event.
        Intent intent = new Intent(applicationContext, DownServiceMP3.class);
        intent.setAction("com.drabedex.android.songsfifty:action_Complete");
        intent.putExtra("extra_position", 0);

        intent.putExtra("extra_app_info", model);
        applicationContext.startService(intent);
    }

    /**
     * Uses the same tag and message as the listener's own events, so subscribers handle a manual
     * completion like a normal progress update.
     */
    void postDownloadEvent(MusicFileModel model) {
        MusicFileModelEvent event = new MusicFileModelEvent();
        event.setFileModel(model);
        event.setTag("2");
        event.setMsg("ACTION_DOWNLOAD_BROAD_CAST");
        EventBus.getDefault().post(event);
    }

    /**
     * Without a model, a placeholder is built whose URL is the tag, so subscribers always receive
     * a model.
     */
    void showAlert(MusicFileModel model, String tag) {
        MusicFileModel temp = model;
        if (temp == null) {
            temp = new MusicFileModel();
            temp.setUrl(tag);
        }
        MusicFileModelEvent event = new MusicFileModelEvent();
        event.setFileModel(temp);
        event.setTag("2");
        event.setMsg("ACTION_ALERT_SHOW");
        EventBus.getDefault().post(event);
    }


    /**
     * One instance per download. Each callback sets a status on the model: 1 connecting, 3
     * downloading, 6 complete, 5 failed, 4 paused, 0 canceled.
     */
    public static class DownloadNotificationListener implements DownloadListener {

        /**
         * Notifications are posted under this value plus 1000, so a task with idx 3 uses
         * notification 1003.
         */
        private int notificationId;

        private MusicFileModel model;

        private NotificationManagerCompat notifier;

        private NotificationCompat.Builder builder;

        private LocalBroadcastManager broadcastManager;

        /**
         * Zero until the first onProgress, and used to throttle notification and event updates to
         * one per 500 ms.
         */
        private long lastUpdateTime;

        Context context;
        int pendingCount = 0;

        public DownloadNotificationListener(int idx,
                                            MusicFileModel model,
                                            NotificationManagerCompat notifier,
                                            Context context) {
            notificationId = idx;

            this.model = model;

            this.notifier = notifier;

            broadcastManager = LocalBroadcastManager.getInstance(context);
            this.context = context;
            builder = new NotificationCompat.Builder(context);
        }


        @Override
        public void onStart() {
            AppLogger.log(TAG, "onStart()");

            // The true flag shows an indeterminate progress bar until real progress arrives.
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(model.getName())
                    .setContentText("Init Download")
                    .setProgress(100, 0, true)
                    .setTicker("Start download " + model.getName());
            updateNotification();


        }


        @Override
        public void onConnecting() {
            AppLogger.log(TAG, "onConnecting()");

            builder.setContentText("Connecting")
                    .setProgress(100, 0, true);
            updateNotification();

            model.setStatus(1);
            postModelEvent(model);

        }

        @Override
        public void onConnected(long total, boolean isRangeSupport) {
            AppLogger.log(TAG, "onConnected()");

            builder.setContentText("Connected")
                    .setProgress(100, 0, true);
            updateNotification();

        }

        @Override
        public void onProgress(long finished, long total, int progress) {
            // The first call only starts the clock, so the first visible update comes after more
            // than 500 ms. For calls at 0, 300 and 600 ms, only the one at 600 updates. The model
            // fields are still refreshed on every call.
            if (lastUpdateTime == 0) {
                lastUpdateTime = System.currentTimeMillis();
            }
            model.setStatus(3);
            model.setProgress(progress);
            // Holds the formatted total size. onCompleted needs it to be non-null before it
            // updates the database.
            model.setDownloadPerSize(FileSizeFormatter.format(total));
            long curr = System.currentTimeMillis();
            if (curr - lastUpdateTime > 500) {
                AppLogger.log(TAG, "onProgress()");

                builder.setContentText("Downloading")
                        .setProgress(100, progress, false);
                updateNotification();

                postModelEvent(model);

                lastUpdateTime = curr;
            }
        }

        @Override
        public void onCompleted() {
            AppLogger.log(TAG, "onCompleted()");
            // 此时已经下载到临时文件中，需要转存到真实的文件夹中

            builder.setContentText("Download Complete");
            // A zero maximum removes the progress bar from the notification.
            builder.setProgress(0, 0, false);
            builder.setTicker(model.getName() + " download Complete");
            updateNotification();
            MusicFileUtils.saveDownloadDone(context, "1");
            AppUtils.saveInt(context, 1, "fragment_page_down_num");

            final String cached = AppUtils.urlToName(model.getUrl()) + ".mp3.download";
            File tmpFile = new File(downloadDir, cached);
            // save as..
            String name = model.getName();
            final String fileName = name + ".mp3";
            File f = new File(downloadDir, fileName);
            // 同名文件已存在时，按注释中的sid区分是否为同一首歌
            if (isInDownloadDir(f)) {
                if (f.exists()) {
                    try {
                        Mp3TagReader reader = new Mp3TagReader(f.getPath());
                        reader.parse();
                        // A file with the same name whose MP3 comment contains the sid counts as
                        // the same song, so the new file takes that name. Otherwise the sid is
                        // appended: name "Song" with sid "42" gives "Song-42.mp3". The changed
                        // name is what gets written to the database.
                        if(reader.getComment().contains(model.getSid())){
                            tmpFile.renameTo(f);
                        } else {
                            name = model.getName() + "-" + model.getSid();
                            final String newFileName = name + ".mp3";
                            File fileNew = new File(downloadDir, newFileName);
                            if (isInDownloadDir(fileNew)) {
                                tmpFile.renameTo(fileNew);
                            }
                        }
                    } catch (Exception e) {
                        // If the existing file's tags cannot be read, the new file falls back to
                        // the plain name.
                        tmpFile.renameTo(f);
                    }
                } else {
                    // rename
                    tmpFile.renameTo(f);
                }
            }
//            更新数据库
            model.setStatus(6);
            model.setProgress(100);

            // The database is updated only when onProgress has set a size and a row for this URL
            // exists.
            if (model.getDownloadPerSize() != null && AgeDao.hasSong(context, model.getUrl())) {
                AgeDao.updateSong(context, model.getUrl(), 100, model.getDownloadPerSize(), name);
                String path=MusicFileUtils.getLocalPath(model.getUrl(), context, model.getName());
                // Scanning runs asynchronously. The query below reads whatever media-store rows
                // currently match the title.
                MediaScannerConnection.scanFile(context, new String[]{path},
                        null, null);
                Cursor cursor = context.getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.AudioColumns.TITLE
                                + "=?", new String[]{model.getName()}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Each matching row with a positive duration writes it to the database, so
                        // with several matches the last one is kept.
                        while (!cursor.isAfterLast()) {
                            int durationMs = cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                            if(durationMs>0){
                                String duration=formatDuration(durationMs);
                                MusicDbHelper.updateCountTime(context,model.getUrl(),duration);
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }

            postModelEvent(model);
        }

        @Override
        public void onFailed(DownloadException e) {
            AppLogger.log(TAG, "onFailed()");
            e.printStackTrace();

            builder.setContentText("Download Failed");
            builder.setTicker(model.getName() + " download failed");
            // Keeps the bar at the last known progress instead of clearing it.
            builder.setProgress(100, model.getProgress(), false);
            updateNotification();

            model.setStatus(5);
            postModelEvent(model);

        }

        @Override
        public void onPaused() {
            LogUtil.debug("=6=DownloadService========onDownloadPaused=");
            AppLogger.log(TAG, "onDownloadPaused()");

            builder.setContentText("Download Paused");
            builder.setTicker(model.getName() + " download Paused");
            builder.setProgress(100, model.getProgress(), false);
            updateNotification();

            model.setStatus(4);
            postModelEvent(model);
        }

        @Override
        public void onCanceled() {
            AppLogger.log(TAG, "onDownloadCanceled()");

            builder.setContentText("Download Canceled");
            builder.setTicker(model.getName() + " download Canceled");
            updateNotification();

            // new Handler() binds to the calling thread's Looper. The notification is removed
            // after one second, so "Download Canceled" is visible briefly.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifier.cancel(notificationId + 1000);
                }
            }, 1000);

            model.setStatus(0);
            model.setProgress(0);
            // Resets the size to an empty string, along with status and progress, so the model
            // reads as not downloaded.
            model.setDownloadPerSize("");
            postModelEvent(model);

        }
        /**
         * Compares canonical paths with a trailing separator so that a sibling folder such as
         * "mp3x" does not match "mp3". An IOException yields false, which skips the rename.
         */
        private static boolean isInDownloadDir(File file) {
            try {
                String base = downloadDir.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        // 毫秒转为 mm:ss
        private String formatDuration(long duration) {
            // 185000 ms gives 185 s, which is 3 min 5 s, so the result is "03:05". Minutes are not
            // capped at 60: 3725000 ms gives "62:05".
            long time = duration / 1000;
            long seconds = time % 60;
            long minutes = time / 60;
            String newMinutes = minutes + "";
            newMinutes = newMinutes.length() < 2 ? "0" + newMinutes : newMinutes;
            String newSeconds = seconds + "";
            newSeconds = newSeconds.length() < 2 ? "0" + newSeconds : newSeconds;
            return newMinutes + ":" + newSeconds;

        }
        private void postModelEvent(MusicFileModel model) {
            MusicFileModelEvent event = new MusicFileModelEvent();
            event.setFileModel(model);
            event.setTag("2");
            event.setMsg("ACTION_DOWNLOAD_BROAD_CAST");
            EventBus.getDefault().post(event);
        }

        private void updateNotification() {
            // Every update for a task reuses the same id, so each one replaces the previous
            // notification.
            notifier.notify(notificationId + 1000, builder.build());
        }

    }
}
