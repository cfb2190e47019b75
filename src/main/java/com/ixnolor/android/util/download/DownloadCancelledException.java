package com.ixnolor.android.util.download;

/**
 * Ends a content download that was cancelled before it finished.
 */
public class DownloadCancelledException extends Exception {

    public DownloadCancelledException() {
        super("Download cancelled.");
    }
}
