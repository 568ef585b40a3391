package com.velnemex.velnemex.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

/**
 * Get a usable device ID
 */
public class DeviceID {
    private static String existingId;        // remember the id, it shouldn't change

    /**
     * @param context Usable context for getting the advertising id or android id
     * @return the device id or null
     */
    static synchronized public String getId(Context context) {
        // Null and empty ids are never reused from the cache, so a failed lookup is retried on the
        // next call.
        if (!TextUtils.isEmpty(existingId)) {
            return existingId;
        }

        String id = null;
        try {
            // getAdvertisingIdInfo blocks on a service call, so callers should be off the main
            // thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                id = adInfo.getId();
            }
        } catch (Exception e) {}

        try {

            if (TextUtils.isEmpty(id)) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id != null) {
                    // A hashed ANDROID_ID yields a stable value in UUID form, the same shape as
                    // the advertising id.
                    UUID uuid = java.util.UUID.nameUUIDFromBytes(id.getBytes());
                    if (uuid != null) {
                        id = uuid.toString();
                    }
                }
            }
        } catch (Exception e) {}

        existingId = id;

        return id;
    }
}
