package com.drabedex.android.songsfifty.download;

/**
 * Callbacks of one download, all on the main thread. In order: onStart when the download is
 * accepted, onConnecting when its worker starts, onConnected with the total size, onProgress,
 * then one of onCompleted, onFailed, onPaused or onCanceled.
 */
public interface DownloadListener {

    void onStart();

    void onConnecting();

    void onConnected(long total, boolean isRangeSupport);

    void onProgress(long finished, long total, int progress);

    void onCompleted();

    void onFailed(DownloadException e);

    void onPaused();

    void onCanceled();
}
