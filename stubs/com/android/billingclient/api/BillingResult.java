/*
 * Stand-in for BillingResult of the Google Play Billing Library (billing needs a registered app; not served
 * here).
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
