/*
 * Stand-in for FullScreenContentCallback of the Google Mobile Ads SDK (ads need a registered app's
 * keys; not served here). Callers override the events they want.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
