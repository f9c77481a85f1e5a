// Stand-in for the maker's video cache library (HttpProxyCacheServer): caches a streamed URL in a file of the app's save folder, reports percent, hands back the file.
package com.drabedex.android.videocache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.drabedex.android.songsfifty.common.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * getProxyUrl starts caching a URL in the background (the player streams the original URL
 * meanwhile) and, once the file is complete, hands back its path. Listeners registered for a URL
 * hear the cached percent on the main thread.
 */
public class HttpProxyCacheServer {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> listeners = new ArrayList<Registration>();
    private final Set<String> caching = new HashSet<String>();

    public HttpProxyCacheServer(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void registerCacheListener(CacheListener listener, String url) {
        for (Registration entry : listeners) {
            if (entry.listener == listener && entry.url.equals(url)) {
                return;
            }
        }
        listeners.add(new Registration(listener, url));
    }

    public synchronized void unregisterCacheListener(CacheListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).listener == listener) {
                listeners.remove(i);
            }
        }
    }

    /** The cached file's path once complete; otherwise starts caching and gives back the URL itself. */
    public synchronized String getProxyUrl(final String url) {
        final File file = l.take(new File(AppUtils.getSaveDir(context)), url);
        if (file.isFile()) {
            report(file, url, 100);
            return file.getPath();
        }
        if (caching.add(url)) {
            new Thread("cache " + url) {
                @Override
                public void run() {
                    fetch(url, file);
                }
            }.start();
        }
        return url;
    }

    /** Writes the stream to "file.cache" and renames it to file when all of it has arrived. */
    void fetch(String url, File file) {
        File part = new File(file.getPath() + ".cache");
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            long total = conn.getContentLength();
            long done = 0;
            int reported = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // 100 is kept for the renamed, complete file
                    int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                    if (percent != reported) {
                        reported = percent;
                        report(part, url, percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if ((total < 0 || done == total) && part.renameTo(file)) {
                report(file, url, 100);
            }
        } catch (Exception e) {
            // the player streams the URL itself and tells its own errors
        } finally {
            part.delete();
            if (conn != null) {
                conn.disconnect();
            }
            synchronized (this) {
                caching.remove(url);
            }
        }
    }

    private void report(final File file, final String url, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<CacheListener> targets = new ArrayList<CacheListener>();
                synchronized (HttpProxyCacheServer.this) {
                    for (Registration entry : listeners) {
                        if (entry.url.equals(url)) {
                            targets.add(entry.listener);
                        }
                    }
                }
                for (CacheListener listener : targets) {
                    listener.onCacheAvailable(file, url, percent);
                }
            }
        });
    }

    private static class Registration {
        final CacheListener listener;
        final String url;

        Registration(CacheListener listener, String url) {
            this.listener = listener;
            this.url = url;
        }
    }
}
