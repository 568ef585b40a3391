package com.velnemex.velnemex.util;

import android.app.Activity;

public class Ads {

    public static Activity activity;

    public static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public static final String SITE_ID = "YOUR_SITE_ID";

    public static final int MSECONDS_MINIMUM_AD_TIME = 2000;
    public static final int MSECONDS_BEFORE_USER_CAN_SEE_INTERSTITIAL_AGAIN = 300000; //5 mins. user can see interstitial this often at best.
    public static final int MSECONDS_BEFORE_USER_SEES_INTERSTITIALS = 86400000; //24 hours. limit before any interstitials get shown.
}
