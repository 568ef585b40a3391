/*
 * Stand-in for BillingClientStateListener of the Google Play Billing Library (billing needs a registered app; not served
 * here).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
