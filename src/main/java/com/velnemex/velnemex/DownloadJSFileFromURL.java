package com.velnemex.velnemex;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

//   Handles download of a javascript file

public class DownloadJSFileFromURL extends AsyncTask<String, String, String> {

    DownloadCallback mCallback;     // receives the downloaded content

    private String TAG = getClass().getSimpleName();

    public void setCallback(DownloadCallback callback) {
        mCallback = callback;
    }

    /**
     * Only the first URL is used. The callback runs on the worker thread, and nothing is delivered
     * when the download fails. setCallback must be called before execute().
     */
    @Override
    protected String doInBackground(String... f_url) {
        Boolean success = true;

        StringBuilder sb = new StringBuilder();
        InputStream input = null;
        try {
            URL url = new URL(f_url[0]);
            URLConnection conection = url.openConnection();
            conection.connect();

            conection.getContentLength();

            // download the file
            input = new BufferedInputStream(conection.getInputStream(), 8192);

            BufferedReader r = new BufferedReader(new InputStreamReader(input));
            String line;

            // reads each line and appends them to stringbuilder
            while ((line = r.readLine()) != null) {
                // readLine strips line endings, so a newline is appended after each line.
                sb.append(line).append('\n');
            }

            // close streams
            input.close();

        } catch (Exception e) {
            success = false;
            Log.e(TAG, "doInBackground error: " + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    Log.e(TAG, "close error: " + e.getMessage());
                }
            }
        }

        if (success) {

            // download succeeded, pass the content to the callback
            mCallback.DownloadCallback( sb.toString() );
        }

        return null;
    }
}
