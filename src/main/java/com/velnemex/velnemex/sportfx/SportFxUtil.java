/*
 * Removes temporary video files from the app's cache directory. It matches files by name and
 * ignores everything else there.
 */
package com.velnemex.velnemex.sportfx;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class SportFxUtil {
    private static final String TAG = SportFxUtil.class.getSimpleName();

    public static void deleteTempFiles(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();

                // listFiles returns null when the directory cannot be read, so the loop is
                // skipped.
                if (files != null) {
                    for (File file : files) {
                        final String filename = file.getName();
                        // Only names like color_X.mp4 or alpha_X.mp4 match. Other cache files,
                        // including other .mp4 files, are kept.
                        if (!TextUtils.isEmpty(filename))
                            if ((filename.startsWith("color_") || filename.startsWith("alpha_")) && filename.endsWith(".mp4")) {
                                Log.i(TAG, "removing temp file: " + filename);
                                file.delete();
                            }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "problem when removing temp files: " + e);
        }
    }
}
