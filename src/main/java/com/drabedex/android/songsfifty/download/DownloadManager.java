package com.drabedex.android.songsfifty.download;

import android.os.Handler;
import android.os.Looper;

import com.drabedex.android.songsfifty.MyApplication;
import com.drabedex.android.songsfifty.common.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads URLs into files on worker threads, one task per tag. A paused task keeps its partial
 * file and resumes from it (HTTP Range) when the same tag is downloaded again. Listener callbacks
 * run on the main thread.
 */
public class DownloadManager {

    private static final int QUEUED = 0, RUNNING = 1, PAUSED = 2, CANCELED = 3, REMOVED = 4, DONE = 5;

    private static DownloadManager instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The latest task of each tag, kept after it ends for getSavePath and for the next one to wait on. */
    private final Map<String, Task> tasks = new HashMap<String, Task>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Starts (or resumes) the download of the request under the tag. A tag that is queued or
     * running already is left alone.
     */
    public synchronized void download(DownloadRequest request, String tag, final DownloadListener listener) {
        Task previous = tasks.get(tag);
        if (previous != null && previous.state.get() <= RUNNING) {
            return;
        }
        Task task = new Task(request, listener, previous);
        tasks.put(tag, task);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        executor.execute(task);
    }

    /** Stops the tag's download and keeps its partial file for a later resume. */
    public synchronized void pause(String tag) {
        final Task task = tasks.get(tag);
        if (task != null && (task.state.compareAndSet(QUEUED, PAUSED) || task.state.compareAndSet(RUNNING, PAUSED))) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    task.listener.onPaused();
                }
            });
        }
    }

    /** Stops the tag's download (running or paused) and deletes its partial file. */
    public synchronized void cancel(String tag) {
        final Task task = tasks.get(tag);
        if (task != null && task.stop(CANCELED)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    task.listener.onCanceled();
                }
            });
        }
    }

    /** Like cancel, without telling the listener: the caller drops the download altogether. */
    public synchronized void removeDownload(String tag) {
        Task task = tasks.get(tag);
        if (task != null) {
            task.stop(REMOVED);
        }
    }

    public synchronized void pauseAll() {
        for (String tag : new ArrayList<String>(tasks.keySet())) {
            pause(tag);
        }
    }

    public synchronized void cancelAll() {
        for (String tag : new ArrayList<String>(tasks.keySet())) {
            cancel(tag);
        }
    }

    /**
     * Where the tag's (a video URL's) file is saved: its saved copy in a save location, else the
     * file its latest download writes to; null when there is neither.
     */
    public synchronized String getSavePath(String tag) {
        List<String> saved = AppUtils.getLocalPaths(tag, MyApplication.getInstance());
        if (saved.size() > 0) {
            return saved.get(0);
        }
        Task task = tasks.get(tag);
        return task == null ? null : task.request.getFile().getAbsolutePath();
    }

    private class Task implements Runnable {
        final DownloadRequest request;
        final DownloadListener listener;
        /**
         * The tag's earlier task: when it wrote the same file, its worker and its callbacks (onCompleted
         * renames the file) must be done with it before this one starts.
         */
        Task previous;
        final AtomicInteger state = new AtomicInteger(QUEUED);
        final CountDownLatch exited = new CountDownLatch(1);

        Task(DownloadRequest request, DownloadListener listener, Task previous) {
            this.request = request;
            this.listener = listener;
            this.previous = previous;
        }

        boolean stop(int to) {
            for (int s = state.get(); s < CANCELED; s = state.get()) {
                if (state.compareAndSet(s, to)) {
                    request.getFile().delete();
                    return true;
                }
            }
            return false;
        }

        /** Posts a callback that is dropped if the task was paused or stopped before it is delivered. */
        void postWhileRunning(final Runnable callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (state.get() == RUNNING || state.get() == DONE) {
                        callback.run();
                    }
                }
            });
        }

        @Override
        public void run() {
            File file = request.getFile();
            HttpURLConnection conn = null;
            InputStream in = null;
            RandomAccessFile out = null;
            try {
                if (previous != null) {
                    if (previous.request.getFile().equals(file)) {
                        previous.exited.await();
                    }
                    previous = null;
                }
                if (!state.compareAndSet(QUEUED, RUNNING)) {
                    return;
                }
                postWhileRunning(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnecting();
                    }
                });
                file.getParentFile().mkdirs();
                long offset = file.exists() ? file.length() : 0;
                conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = conn.getResponseCode();
                final boolean rangeSupport = code == HttpURLConnection.HTTP_PARTIAL || "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"));
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    if (code != HttpURLConnection.HTTP_OK) {
                        if (code == 416) {
                            // the partial file does not fit the resource any more: start over next time
                            file.delete();
                        }
                        throw new DownloadException("HTTP " + code + " for " + request.getUrl());
                    }
                    offset = 0;
                }
                String length = conn.getHeaderField("Content-Length");
                final long total = length == null ? -1 : offset + Long.parseLong(length.trim());
                postWhileRunning(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnected(total, rangeSupport);
                    }
                });
                out = new RandomAccessFile(file, "rw");
                out.setLength(offset);
                out.seek(offset);
                in = conn.getInputStream();
                byte[] buffer = new byte[8192];
                long finished = offset;
                int lastProgress = -1;
                long lastPost = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (state.get() != RUNNING) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    finished += n;
                    final int progress = total > 0 ? (int) (finished * 100 / total) : 0;
                    long now = System.currentTimeMillis();
                    if (progress != lastProgress || now - lastPost > 500) {
                        lastProgress = progress;
                        lastPost = now;
                        final long done = finished;
                        postWhileRunning(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(done, total, progress);
                            }
                        });
                    }
                }
                if (total >= 0 && finished < total) {
                    throw new DownloadException("Connection closed at " + finished + " of " + total + " bytes");
                }
                out.close();
                out = null;
                if (state.compareAndSet(RUNNING, DONE)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCompleted();
                        }
                    });
                }
            } catch (Exception e) {
                if (state.compareAndSet(RUNNING, DONE)) {
                    final DownloadException error = e instanceof DownloadException
                            ? (DownloadException) e : new DownloadException(String.valueOf(e), e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(error);
                        }
                    });
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ignored) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (state.get() == CANCELED || state.get() == REMOVED) {
                    file.delete();
                }
                // counted once the callbacks posted above have run on the main thread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        exited.countDown();
                    }
                });
            }
        }
    }
}
