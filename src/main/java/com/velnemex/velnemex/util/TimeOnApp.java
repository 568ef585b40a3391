/*
 * Measures how long the app stays in the foreground and reports each session as a "TimeInApp
 * Report" event. It registers for activity lifecycle callbacks: a resume while marked background
 * records a start time, and a pause schedules the switch to background REPORT_DELAY ms later.
 * Moving between activities resumes the next one within that delay, which cancels the switch, so
 * the session continues. When the delayed runnable fires, an AsyncTask sends the elapsed time, the
 * start in seconds and the user id when known. getInstance returns null until init has run.
 */
package com.velnemex.velnemex.util;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.VelneMexApplication;

import java.util.HashMap;

public class TimeOnApp implements Application.ActivityLifecycleCallbacks {
    private long foregroundStartTime = 0;
    /**
     * Starts true so the first resume opens a session.
     */
    private boolean background = true;
    private static TimeOnApp instance;
    private VelneMexApplication app;
    /**
     * Bound to the looper of the thread that calls init, which also runs the delayed runnable.
     */
    private final Handler reportDelayHandler = new Handler();
    private Runnable backgroundRunnable;
    /**
     * Grace period in milliseconds between a pause and treating the app as backgrounded.
     */
    public static final long REPORT_DELAY = 500;


    private TimeOnApp (VelneMexApplication ss) {
        app = ss;
        ss.registerActivityLifecycleCallbacks(this);
    }

    public static void init (VelneMexApplication app) {
        if (instance == null) {
            instance = new TimeOnApp(app);
        }
    }

    public static TimeOnApp getInstance () {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A resume within the grace period cancels the pending switch, so the same session
        // continues.
        if (backgroundRunnable != null){
            reportDelayHandler.removeCallbacks(backgroundRunnable);
            backgroundRunnable = null;
        }

        if (background) {
            background = false;
            onForeground();
        }
    }

    private void onForeground() {
        foregroundStartTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(!background) {
            // Only one runnable is pending at a time; further pauses do not reschedule it, so the
            // delay counts from the first pause.
            if (backgroundRunnable == null) {
                backgroundRunnable = new Runnable() {
                    @Override
                    public void run() {
                        background = true;
                        backgroundRunnable = null;
                        onBackground();
                    }
                };
                reportDelayHandler.postDelayed(backgroundRunnable, REPORT_DELAY);
            }
        }
    }

    public void onBackground() {
        long endTime = System.currentTimeMillis();
        report("onBackground", foregroundStartTime, endTime - foregroundStartTime);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void report (final String source, final long startTime, final long elapsedTime) {
        final Integer finalUserId;
        SSAPI api = null;
        // The user id is read on the calling thread before the task starts; no API or an id of -1
        // leaves it out of the event.
        if ((app != null)  &&  ((api = app.getApi()) != null)) {
            finalUserId = api.getUserId();
        } else {
            finalUserId = null;
        }
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> () {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // A zero-length session sends nothing.
                    if (elapsedTime == 0) return null;

                    HashMap<String, Object> params = new HashMap<>();
                    // Example: start 1,000,000 ms and end 1,065,500 ms give elapsed 65,500, so
                    // appRunTime 65.5 and appStarted 1000.
                    params.put("appRunTime", (double)( elapsedTime / 1000.0));
                    params.put("appStarted", (int)(startTime/1000.0));

                    if ((finalUserId != null) && (finalUserId != -1)) {
                        params.put("userId", finalUserId);
                    }
                    // Exceptions from building or sending the event are swallowed, so that report
                    // is lost.
                    SSAPI.addEventRequest("TimeInApp Report", params);
                } catch (Exception ex) {
                    // ignore
                }
                return null;
            }
        };
        task.execute();
    }
}
