/*
 * Stand-in for AdError of the Google Mobile Ads SDK (ads need a registered app's keys; not served
 * here): why a full-screen ad could not show.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
