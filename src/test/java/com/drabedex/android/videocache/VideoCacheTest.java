/*
 * Checks, against StandInServer on loopback, that the proxy from MyApplication caches a streamed
 * video at the path AppUtils.getLocalPath gives. It also checks that a song is cached at
 * MusicFileUtils.getLocalPath after l.b and l.a are called with its name and sid. The first
 * getProxyUrl call returns the URL itself. The test then pumps the main looper, where the
 * listener's reports arrive, until 100 is seen; a later call returns the cached file's path. The
 * listener stores percents and the last reported file in fields that waitFor100 polls.
 */
package com.drabedex.android.videocache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.drabedex.android.songsEnglish.proguard.MusicFileUtils;
import com.drabedex.android.songsfifty.MyApplication;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** A streamed video or song, once cached to 100, is the local file that the player and the lists find. */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {

    /**
     * Every percent reported, in order; cleared before the song, so the video's 100 cannot end the
     * song's wait.
     */
    final List<Integer> percents = new ArrayList<Integer>();
    File cached;

    final CacheListener listener = new CacheListener() {
        @Override
        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            // Reports must come on the main thread, which is also why waitFor100 has to idle the
            // main looper before any of them run.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            percents.add(percentsAvailable);
            cached = cacheFile;
        }
    };

    /**
     * Allows the download up to ten seconds. Each round runs the queued main-looper tasks that
     * deliver reports, then sleeps 5 ms to let the download proceed; on failure the message lists
     * the percents seen.
     */
    void waitFor100() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!percents.contains(100) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(percents.toString(), percents.contains(100));
    }

    @Test
    public void cachedVideoAndSongBecomeTheirLocalFiles() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        HttpProxyCacheServer proxy = MyApplication.getProxy(app);
        FileModel video = new FileModel();
        video.setUrl(app.getString(R.string.client_url) + "files/media/cache_1.mp4");
        proxy.registerCacheListener(listener, video.getUrl());
        // Not cached yet, so the original URL comes back while caching begins.
        assertEquals(video.getUrl(), proxy.getProxyUrl(video.getUrl()));
        waitFor100();
        assertEquals(AppUtils.getLocalPath(video, app), cached.getPath());
        // 48 * 1024 is the size StandInServer generates for every media file, so the whole stream
        // is in the file.
        assertEquals(48 * 1024, cached.length());
        assertEquals(cached.getPath(), proxy.getProxyUrl(video.getUrl()));
        // Drains any report posted by the second getProxyUrl before percents is cleared, so it
        // cannot be counted for the song.
        shadowOf(Looper.getMainLooper()).idle();

        percents.clear();
        String song = app.getString(R.string.client_url) + "files/media/cache_2.mp3";
        proxy.registerCacheListener(listener, song);
        // Called just before the song's getProxyUrl; the expected path below is built from the
        // same name.
        l.b("小星星");
        l.a("42");
        proxy.getProxyUrl(song);
        waitFor100();
        assertEquals(MusicFileUtils.getLocalPath(song, app, "小星星"), cached.getPath());
        proxy.unregisterCacheListener(listener);
    }
}
