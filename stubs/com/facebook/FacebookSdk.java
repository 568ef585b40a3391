/*
 * Stand-in for FacebookSdk of the Facebook Android SDK (Facebook log-in needs a registered app's
 * keys; not served here). It keeps the application context for the other stand-ins.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
