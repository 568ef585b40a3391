package com.velnemex.velnemex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnemex.velnemex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstore";
  public static final int VERSION_CODE = 950;
  public static final String VERSION_NAME = "2.4.50";
  public static final String APP_STORE = "Google Play";
}
