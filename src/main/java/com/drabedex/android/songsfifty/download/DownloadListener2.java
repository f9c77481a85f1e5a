package com.drabedex.android.songsfifty.download;

/**
 * Callbacks of one download, all on the main thread. In order: onStart2 when the download is
 * accepted, onConnecting2 when its worker starts, onConnected2 with the total size, onProgress2,
 * then one of onCompleted2, onFailed2, onPaused or onCanceled.
 */
public interface DownloadListener2 {

    void onStart2();

    void onConnecting2();

    void onConnected2(long total, boolean isRangeSupport);

    void onProgress2(long finished, long total, int progress);

    void onCompleted2();

    void onFailed2(DownloadException e);

    void onPaused();

    void onCanceled();
}
