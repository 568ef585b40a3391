/*
 * Loads typefaces from app assets and caches them by asset path, so each path is created at most
 * once. Every lookup locks the cache. A failed load logs, returns null and stores nothing, so the
 * next call for that path tries again.
 */
package com.velnemex.velnemex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {
    private static final String TAG = "Typefaces";
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
    public static Typeface get(Context c, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not create typeface \u2018" + assetPath + "':" + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
