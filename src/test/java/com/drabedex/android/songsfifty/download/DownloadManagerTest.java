/*
 * Robolectric tests of the DownloadManager singleton against an HttpServer on loopback that serves
 * a fixed 300000-byte body at "/f.mp4". The handler honours a Range start, records every Range
 * header and can hold its reply at the body's midpoint until the gate latch opens, so a download
 * can be paused, canceled or removed while it is running. Recorder logs each DownloadListener
 * callback in order, and waitFor drains the main looper until the wanted callback appears. Tags
 * differ between tests because the manager instance outlives each test.
 */
package com.drabedex.android.songsfifty.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Filled with a pattern that changes byte by byte, so a gap, a repeat or a misplaced byte in
     * the saved file fails the array comparison.
     */
    static final byte[] BODY = new byte[300000];
    static {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31 + i / 7);
    }

    HttpServer server;
    /** While closed, the server sends the first half of the body and then waits. */
    volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Range header of each request, or "null" when there was none, so a resumed request can be
     * checked.
     */
    final List<String> ranges = new ArrayList<String>();
    File dir;
    /**
     * The same instance for every test, so a tag used in one test is never reused in another.
     */
    DownloadManager manager = DownloadManager.getInstance();

    /** Records the callbacks in order. */
    static class Recorder implements DownloadListener {
        final List<String> calls = new ArrayList<String>();
        final List<Integer> progress = new ArrayList<Integer>();
        long total;
        boolean rangeSupport;
        public void onStart() { calls.add("start"); }
        public void onConnecting() { calls.add("connecting"); }
        public void onConnected(long total, boolean isRangeSupport) { calls.add("connected"); this.total = total; rangeSupport = isRangeSupport; }
        /**
         * "progress" enters calls once, so the order string stays short, while every percentage is
         * kept in progress.
         */
        public void onProgress(long finished, long total, int p) { if (!calls.contains("progress")) calls.add("progress"); progress.add(p); }
        public void onCompleted() { calls.add("completed"); }
        public void onFailed(DownloadException e) { calls.add("failed"); }
        public void onPaused() { calls.add("paused"); }
        public void onCanceled() { calls.add("canceled"); }
        /**
         * The latest callback, or "" if none came; used to show nothing arrived after paused or
         * canceled.
         */
        String last() { return calls.isEmpty() ? "" : calls.get(calls.size() - 1); }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh temporary directory per test keeps part files from different tests apart.
        dir = Files.createTempDirectory("dl").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f.mp4", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    String range = ex.getRequestHeaders().getFirst("Range");
                    synchronized (ranges) { ranges.add(String.valueOf(range)); }
                    // All non-digits are stripped, so "bytes=150000-" gives 150000; no header
                    // means the body is sent from the start.
                    int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                    ex.getResponseHeaders().add("Accept-Ranges", "bytes");
                    // 206 for a range request and 200 otherwise; the length is what is left after
                    // the start, e.g. 300000 - 150000 = 150000.
                    ex.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
                    OutputStream out = ex.getResponseBody();
                    // From 0 the first write stops at 150000 and the rest waits for the gate; a
                    // resume starting at or past the middle writes nothing before the gate and the
                    // rest after it.
                    int half = Math.max(from, BODY.length / 2);
                    out.write(BODY, from, half - from);
                    out.flush();
                    // The default latch has count 0, so await returns at once and the body goes
                    // out in one go; tests that need a stall put in a latch of 1.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(BODY, half, BODY.length - half);
                    out.close();
                } catch (Exception ignored) {
                }
            }
        });
        // A thread pool lets two stalled downloads be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any handler still held at the gate so server.stop does not wait on it.
        gate.countDown();
        server.stop(0);
    }

    DownloadRequest request(String path, String name) {
        return new DownloadRequest.DownloadRequestBuilder().setFileName(name)
                .setUrl("http://127.0.0.1:" + server.getAddress().getPort() + path).setDir(dir).build();
    }

    /**
     * Callbacks are delivered through the main looper, so it is drained between checks; after 10
     * seconds the assertion lists the calls received.
     */
    static void waitFor(Recorder r, String call) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!r.calls.contains(call) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(call + " expected, got " + r.calls, r.calls.contains(call));
    }

    @Test
    public void downloadsIntoDirWithProgressOnMainThread() throws Exception {
        Recorder r = new Recorder();
        manager.download(request("/f.mp4", "a.tmp"), "tag-a", r);
        waitFor(r, "completed");
        // Exactly one start, connecting, connected, progress and completed, in that order.
        assertEquals("[start, connecting, connected, progress, completed]", r.calls.toString());
        assertEquals(BODY.length, r.total);
        // total comes from the response length and range support from the Accept-Ranges header the
        // handler sends.
        assertTrue(r.rangeSupport);
        assertEquals(100, (int) r.progress.get(r.progress.size() - 1));
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "a.tmp").toPath()));
        // getSavePath returns the absolute path of the request's directory joined with its file
        // name.
        assertEquals(new File(dir, "a.tmp").getAbsolutePath(), manager.getSavePath("tag-a"));
    }

    @Test
    public void pauseKeepsPartFileAndSameTagResumesIt_repeatedTagIgnored() throws Exception {
        // A closed gate holds this download at 150000 bytes until countDown below.
        gate = new CountDownLatch(1);
        Recorder first = new Recorder();
        manager.download(request("/f.mp4", "b.tmp"), "tag-b", first);
        waitFor(first, "progress");
        Recorder repeated = new Recorder();
        // A second download with a tag that is still running is ignored: its recorder gets no
        // callback at all.
        manager.download(request("/f.mp4", "b.tmp"), "tag-b", repeated);
        manager.pause("tag-b");
        // The gate is opened after pause so the held response can go on and the manager can stop
        // at its pause.
        gate.countDown();
        waitFor(first, "paused");
        // The short sleep and a second drain show that nothing, such as completed, arrives after
        // paused.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("paused", first.last());
        assertTrue(repeated.calls.isEmpty());
        long part = new File(dir, "b.tmp").length();
        // The part file is kept after pause and holds some but not all of the body.
        assertTrue(part > 0 && part < BODY.length);

        Recorder resumed = new Recorder();
        // A new download with the same tag picks up the kept part file.
        manager.download(request("/f.mp4", "b.tmp"), "tag-b", resumed);
        waitFor(resumed, "completed");
        // The resumed request asks for "bytes=<part size>-", so the download continues from the
        // exact byte count already on disk.
        assertEquals("bytes=" + part + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "b.tmp").toPath()));
    }

    @Test
    public void cancelDeletesPartFile_removeIsSilent_httpErrorFails() throws Exception {
        // Both downloads stall at the midpoint so cancel and removeDownload act while they are
        // running.
        gate = new CountDownLatch(1);
        Recorder canceled = new Recorder();
        manager.download(request("/f.mp4", "c.tmp"), "tag-c", canceled);
        Recorder removed = new Recorder();
        manager.download(request("/f.mp4", "d.tmp"), "tag-d", removed);
        waitFor(canceled, "progress");
        waitFor(removed, "progress");
        manager.cancel("tag-c");
        // removeDownload stops the download without a callback: its recorder still ends at
        // progress.
        manager.removeDownload("tag-d");
        gate.countDown();
        waitFor(canceled, "canceled");
        // Waits and drains again so a late callback from either download would show up in last().
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("canceled", canceled.last());
        assertEquals("progress", removed.last());
        assertFalse(new File(dir, "c.tmp").exists());
        // Both part files are deleted, by cancel and by removeDownload.
        assertFalse(new File(dir, "d.tmp").exists());

        Recorder missing = new Recorder();
        // No context serves "/nothing", so HttpServer answers 404 and the download must report
        // failed, never completed.
        manager.download(request("/nothing", "e.tmp"), "tag-e", missing);
        waitFor(missing, "failed");
        assertFalse(missing.calls.contains("completed"));
    }
}
