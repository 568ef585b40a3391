/*
 * Stand-in for AdvertisingIdClient of Google Play services ads-identifier (needs Play services and a
 * registered app; not served here). There is no advertising id here, so the Info it gives has none
 * and callers use their own fallback.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(null);
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
