/*
 * Holds one download target that cannot change once built. The builder collects the URL, directory
 * and file name in any order, and build() passes them to the private constructor. Values never set
 * stay null.
 */
package com.drabedex.android.songsfifty.download;

import java.io.File;

/**
 * One download: the URL and the file (dir/fileName) it is written to. Built with
 * {@link DownloadRequestBuilder}.
 */
public class DownloadRequest {

    private final String url;
    private final File dir;
    private final String fileName;

    private DownloadRequest(String url, File dir, String fileName) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    /** The file the download is written to. */
    public File getFile() {
        // A new File is made from the two parts on each call. For example, dir /sdcard/songs and
        // name a.mp3 give /sdcard/songs/a.mp3.
        return new File(dir, fileName);
    }

    /**
     * Each setter returns the builder so calls chain. build() can run more than once, and each
     * call makes a new request from the values set so far.
     */
    public static class DownloadRequestBuilder {
        private String url;
        private File dir;
        private String fileName;

        public DownloadRequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public DownloadRequestBuilder setDir(File dir) {
            this.dir = dir;
            return this;
        }

        public DownloadRequestBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, dir, fileName);
        }
    }
}
