package com.velnemex.velnemex;

// callback interface for the download task

public interface DownloadCallback {
    /**
     * DownloadJSFileFromURL calls this from its background thread with the whole file as one
     * string.
     */
    void DownloadCallback(String string);
}
