/*
 * Runs one video download per start request. start packs the model and tag into an Intent;
 * onStartCommand reads them back, and download checks network, storage and the mobile-data
 * setting, creates the download record if needed, and hands a request to the shared
 * DownloadManager. The Listener turns each DownloadManager callback, delivered on the main thread,
 * into a status code on the same model, updates the record's progress, and posts the model through
 * EventBus for the UI.
 */
package com.drabedex.android.songsfifty.down;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.FileSizeFormatter;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.download.DownloadException;
import com.drabedex.android.songsfifty.download.DownloadListener;
import com.drabedex.android.songsfifty.download.DownloadManager;
import com.drabedex.android.songsfifty.download.DownloadRequest;
import com.drabedex.android.songsfifty.net.NetUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Date;

/**
 * 视频下载 service: downloads a FileModel into the save location ("urlToName.mp4", written as
 * ".mp4.download" until complete), keeps its download record's progress and posts FileModelEvent
 * tag "2". Statuses: 1 connecting, 3 downloading, 4 paused, 5 failed, 6 complete; a canceled
 * download posts DELETE_SONG.
 */
public class DownloadService extends Service {

    /**
     * 发送Intent 开始下载
     *
     * @param requestCode 下载任务的序号
     * @param tag         要下载文件的标记
     * @param model       要下载的文件
     */
    public static void start(Context context, int requestCode, String tag, FileModel model) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("extra_position", requestCode);
        intent.putExtra("extra_tag", tag);
        // The tag becomes the DownloadManager key: a second start with the same tag while it is
        // queued or running is ignored, and after a pause the next start resumes from the partial
        // file.
        intent.putExtra("extra_app_info", model);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            download((FileModel) intent.getSerializableExtra("extra_app_info"), intent.getStringExtra("extra_tag"));
        }
        // With START_NOT_STICKY, the system does not recreate the service to repeat a download
        // after the process is killed.
        return START_NOT_STICKY;
    }

    void download(FileModel model, String tag) {
        Context context = getApplicationContext();
        // The chained conditional picks the first failing check, so with no network and no storage
        // the toast is no_net_tip; 0 means both checks passed.
        int refused = !NetUtil.isConnected(context) ? R.string.no_net_tip
                : !AppUtils.hasStorage(context) ? R.string.no_save_work : 0;
        if (refused != 0) {
            Toast.makeText(context, refused, Toast.LENGTH_SHORT).show();
            // Status 5 is posted even though nothing was attempted, so listeners see this as an
            // ordinary failure.
            model.setStatus(5);
            post(model, "ACTION_DOWNLOAD_BROAD_CAST");
            return;
        }
        // On mobile data with the download-off setting, nothing is recorded or started; only
        // ACTION_ALERT_SHOW is posted with the model.
        if (!NetUtil.isWifi(context) && AppUtils.isDownOff(context)) {
            post(model, "ACTION_ALERT_SHOW");
            return;
        }
        // A record is created only for a URL that has none, so a resumed download keeps its stored
        // row. Progress is clamped to at least 0 (so -1 becomes 0), and the update time is epoch
        // milliseconds as text.
        if (!AgeDao.exists(context, model.getUrl())) {
            model.setStates(0);
            model.setProgress(Math.max(model.getProgress(), 0));
            model.setUpdateTime(new Date().getTime() + "");
            AgeDao.insert(context, model);
        }
        File dir = new File(AppUtils.getSaveDir(context));
        // The request writes to name.mp4.download, and Listener renames it to name.mp4 only in
        // onCompleted, so a partial file never carries the final name.
        String name = AppUtils.urlToName(model.getUrl()) + ".mp4";
        DownloadRequest request = new DownloadRequest.DownloadRequestBuilder().setFileName(name + ".download")
                .setUrl(model.getUrl()).setDir(dir).build();
        // The Listener holds this same model instance, so every callback mutates it and every
        // posted event carries that one object.
        DownloadManager.getInstance().download(request, tag, new Listener(context, model, request.getFile(), new File(dir, name)));
    }

    /**
     * Subscribers receive the live model rather than a snapshot, so its fields can change after
     * posting.
     */
    static void post(FileModel model, String msg) {
        FileModelEvent event = new FileModelEvent();
        event.setFileModel(model);
        event.setTag("2");
        event.setMsg(msg);
        EventBus.getDefault().post(event);
    }

    static class Listener implements DownloadListener {
        final Context context;
        final FileModel model;
        final File part, file;

        Listener(Context context, FileModel model, File part, File file) {
            this.context = context;
            this.model = model;
            this.part = part;
            this.file = file;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onConnecting() {
            model.setStatus(1);
            post(model, "ACTION_DOWNLOAD_BROAD_CAST");
        }

        @Override
        public void onConnected(long total, boolean isRangeSupport) {
            // Only the formatted size is kept. A missing Content-Length reaches here as a total of
            // -1.
            model.setDownloadPerSize(FileSizeFormatter.format(total));
        }

        @Override
        public void onProgress(long finished, long total, int progress) {
            model.setStatus(3);
            model.setProgress(progress);
            // The record is written on each callback; DownloadManager emits one only when the
            // percentage changes or more than 500 ms have passed.
            AgeDao.updateProgress(context, model.getUrl(), progress);
            post(model, "ACTION_DOWNLOAD_BROAD_CAST");
        }

        @Override
        public void onCompleted() {
            // A failed rename is reported through onFailed and leaves the .download file in place;
            // status 6 and progress 100 are set only once the final name exists.
            if (!part.renameTo(file)) {
                onFailed(new DownloadException("Cannot rename " + part + " to " + file));
                return;
            }
            model.setStatus(6);
            model.setProgress(100);
            AgeDao.updateProgress(context, model.getUrl(), 100);
            post(model, "ACTION_DOWNLOAD_BROAD_CAST");
        }

        @Override
        public void onFailed(DownloadException e) {
            model.setStatus(5);
            post(model, "ACTION_DOWNLOAD_BROAD_CAST");
        }

        @Override
        public void onPaused() {
            model.setStatus(4);
            post(model, "ACTION_DOWNLOAD_BROAD_CAST");
        }

        @Override
        public void onCanceled() {
            // Only the model is reset here; this listener leaves the stored record as it is, while
            // DownloadManager's cancel has already deleted the part file.
            model.setStatus(0);
            model.setProgress(0);
            model.setDownloadPerSize("");
            post(model, "DELETE_SONG");
        }
    }
}
