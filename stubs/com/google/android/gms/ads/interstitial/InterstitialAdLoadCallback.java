/*
 * Stand-in for InterstitialAdLoadCallback of the Google Mobile Ads SDK (ads need a registered app's
 * keys; not served here). Callers override the events they want.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
