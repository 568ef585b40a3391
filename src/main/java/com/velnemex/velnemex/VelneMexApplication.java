/*
 * Application object holding process-wide state: a static application Context, the SSAPI created
 * in onCreate and pointed at the dev system from shared preferences, a lazily built UIManager, and
 * the current SSActivity. startActivityTransitionTimer arms a 30-second Timer task. If
 * stopActivityTransitionTimer does not cancel it first, the task marks the app as having been in
 * the background and disconnects a connected API.
 */
package com.velnemex.velnemex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.WebView;

import com.velnemex.velnemex.util.TimeOnApp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class VelneMexApplication extends Application {

    private final String TAG = getClass().getSimpleName();
    /**
     * Used when versionCode is 0 or below, or when the package lookup fails.
     */
    private static final int DEFAULT_APP_VERSION = 63;
    public static final String DEV_PREFS = "dev_prefs";
    public static final String DEV_PREFS_USE_DEV = "use_dev";

    /**
     * Null until onCreate runs, so getAppContext, getAppVersion and the views that use them depend
     * on onCreate having run.
     */
    private static Context appContext;
    /** Peridotically track what activity we're on to see if we've been in the background */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 30000;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /** set to true when we've been in the background */
    public boolean wasInBackground;

    SSAPI api = null;
    private UIManager uiMan = null;
    private WeakHashMap<Object, Object> activityLookup = new WeakHashMap<Object, Object>();

    /**
     * Only an Activity context leads to the instance; a Service or the application context itself
     * gives null.
     */
    public static VelneMexApplication getInstance(Context context) {
        if (context == null || !(context instanceof Activity)) {
            return null;
        }

        Application ss = ((Activity)context).getApplication();
        if (ss == null || !(ss instanceof VelneMexApplication))
            return null;

        return (VelneMexApplication)ss;
    }

    public static int getAppVersion() {
        int appversion = 0;
        try {
            // A NameNotFoundException leaves appversion at 0, which then falls back to 63.
            PackageInfo pInfo = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
            appversion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) { Log.e("VelneMexApplication","getAppVersion: Couldn't find local package."); }
        if ( appversion <= 0 ) {
            appversion = DEFAULT_APP_VERSION;
        }

        return appversion;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // init time tracker
        TimeOnApp.init(this);

        // Set before SSAPI is built and before the preferences are read below, since both go
        // through the static context.
        appContext = getApplicationContext();
        // Permitting all operations means StrictMode reports no disk or network access done on the
        // main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll().build());

        api = new SSAPI(this);

        Context context = getAppContext();
        if ( context != null ) {
            SharedPreferences prefs = context.getSharedPreferences(DEV_PREFS, 0);
            // Defaults to false, so the API uses the non-dev system unless the preference was
            // saved as true.
            boolean isDev = prefs.getBoolean(DEV_PREFS_USE_DEV, false);
            api.setUsingDevSystem(isDev);
        }

        // Makes WebView able to draw the whole document instead of only the visible part; Android
        // requires this before any WebView is created.
        WebView.enableSlowWholeDocumentDraw();
    }

    public void allRequirementsMet() {

    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Each call creates a new Timer, whose own thread runs the task after
     * MAX_ACTIVITY_TRANSITION_TIME_MS, 30000 ms.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                // Set before disconnecting, from the Timer thread and not the main thread.
                VelneMexApplication.this.wasInBackground = true;

                if ( VelneMexApplication.this.api != null && VelneMexApplication.this.api.connected) {
                    VelneMexApplication.this.api.disconnect();
                }
            }
        };

        this.mActivityTransitionTimer.schedule(this.mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * wasInBackground is reset to false whether or not the task had already fired.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    /** Used to keep track of what activity we're on and it's state */
    public SSActivity currentActivity;

    public SSActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(SSActivity activity) {
        currentActivity = activity;
    }


    public SSAPI getApi() {
        return api;
    }

    /** UIManager is used to handle various cross platform UI operations */
    public UIManager getUIManager() {
        // Built on first request, then reused for the rest of the process.
        if ( uiMan == null ) {
            uiMan = new UIManager(this);
        }
        return uiMan;
    }
}
