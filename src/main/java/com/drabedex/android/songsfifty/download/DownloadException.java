package com.drabedex.android.songsfifty.download;

/**
 * Why a download failed: an HTTP error status, a network or a file error.
 */
public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
