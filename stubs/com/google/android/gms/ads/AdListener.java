/*
 * Stand-in for AdListener of the Google Mobile Ads SDK (ads need a registered app's keys; not
 * served here). Callers override the events they want.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
