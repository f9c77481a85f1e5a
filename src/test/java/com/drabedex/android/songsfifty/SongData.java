package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.BaseEvent;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.down.ServiceSongData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper for the list screens: fills the database through ServiceSongData against the
 * stand-in server, and downloads a song through DownloadService as the screens' buttons do.
 */
public class SongData {

    final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
    volatile boolean done;
    String url;

    @Subscribe
    public void onEvent(BaseEvent event) {
        results.add(event.getMsg());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FileModelEvent event) {
        done |= event.getFileModel().getUrl().equals(url) && event.getFileModel().getStatus() == 6;
    }

    public static void load() throws InterruptedException {
        TestServer.start();
        SongData data = new SongData();
        EventBus.getDefault().register(data);
        try {
            Robolectric.buildService(ServiceSongData.class).create().startCommand(0, 1);
            assertEquals("3", data.results.poll(30, TimeUnit.SECONDS));
        } finally {
            EventBus.getDefault().unregister(data);
        }
    }

    /** The loaded category song at this position, as the lists give it to the player and the downloads. */
    public static FileModel song(int index) {
        SongEntity song = AgeDao.querySongs(RuntimeEnvironment.getApplication(), "states = 0").get(index);
        FileModel model = new FileModel();
        model.setConid(song.getConid());
        model.setCatid(song.getCatid());
        model.setName(song.getTitle());
        model.setUrl(song.getPlayurl());
        return model;
    }

    /** Starts the song's download as a screen's button does (mobile data allowed) and runs the service it starts. */
    public static void startDownload(FileModel model) {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.setDownOn(app);
        DownloadService.start(app, 0, model.getUrl(), model);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Downloads the song until its status-6 event is delivered. */
    public static void download(FileModel model) throws Exception {
        final SongData data = new SongData();
        data.url = model.getUrl();
        EventBus.getDefault().register(data);
        try {
            startDownload(model);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return data.done;
                }
            });
        } finally {
            EventBus.getDefault().unregister(data);
        }
    }

    public static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Confirms the open delete dialog (after the pending layout, as a device draws it) and waits for the rows left. */
    /** Confirms the delete; its background work runs on another thread, the main looper waiting. */
    public static void confirmDelete(final ListView list, final int left) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable work) {
                Thread worker = new Thread(work);
                worker.start();
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // The list is told of every change to its rows as it happens.
                assertEquals(list.getCount(), list.getAdapter().getCount());
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.image_download_sure).performClick();
        ShadowPausedAsyncTask.reset();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == left;
            }
        });
    }

    /** Runs the main looper until the condition holds (other threads post there). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
