/*
 * Base activity shared by the app's screens: it holds the navigation drawer, action-bar settings,
 * an overlay view and a swipe-refresh spinner used as a loading indicator, and it hands touch,
 * back and activity-result events to the current SSFragment and to FacebookHelper. The action-bar
 * setters only store values, which take effect when the options menu is rebuilt, as SSFragment
 * does through invalidateOptionsMenu. onCreate requests the Firebase messaging token and uses it
 * to start an access-token check; onResume registers this activity with the application and tells
 * the API it resumed, while onPause notifies the API, cancels the pending timers and hides the
 * overlay and spinner. Spinner changes are delayed through one handler, and a second handler
 * forces a hide 20 seconds after any show.
 */
package com.velnemex.velnemex;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.FacebookHelper;
import com.velnemex.velnemex.util.MuteManager;

import java.util.List;

public class SSActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Delays used by showLoadingScreen: a hide is applied after 1000 ms, a show after 250 ms.
     */
    protected static final int LOAD_DELAY_HIDE_TIME_MS = 1000;
    protected static final int LOAD_DELAY_TIME_MS = 250;

    public static final int DISP_BACKTO = 1005;

    protected VelneMexApplication mApp;

    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;

    /**
     * Callback that hideActionBar runs after the action bar has been hidden.
     */
    public interface onHideActionBarListener
    {
        void onHideActionBar();
    }

    protected onHideActionBarListener onHideActionBarListener;

    public void setOnHideActionBar(onHideActionBarListener listener)
    {
        onHideActionBarListener = listener;
    }


    protected ActionBarDrawerToggle mDrawerToggle;

    protected int navigationMode = 0;

    protected String actionBarTitle = "VelneMex";

    protected Boolean expandSearch = false;

    /**
     * Setters below only store these fields; nothing here applies them to the menu.
     */
    protected SearchView.OnQueryTextListener searchListener = null;

    protected boolean searchVisible = false;
    protected boolean actionVisible = false;
    PersistentNavAdapter pnavAdapter;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Created on the first call and reused afterwards.
     */
    public FirebaseAnalytics getFirebaseAnalytics()
    {
        if (firebaseAnalytics == null)
        {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        return firebaseAnalytics;
    }

    /**
     * Hides the soft keyboard for the window's focused view; with no focused view it does nothing.
     */
    public void hideKeyboard()
    {
        View view = getWindow().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * false locks the drawer closed, true unlocks it; no-op until mDrawerLayout has been set.
     */
    public void setDrawerEnabled(boolean enabled)
    {
        if (mDrawerLayout != null)
        {
            if (enabled == false)
                mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            else
                mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    Menu optionsMenu;


    protected MenuItem searchItem = null;
    protected MenuItem actionItem = null;
    protected String actionTitle = "Start";
    protected Drawable actionDrawable = null;

    protected ViewGroup mOverlayScreen = null;
    protected SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Each handler is paired with the runnable it last posted, so that callback can be cancelled
     * later; these two handlers are created in onCreate, while loadDelayHandler is created with
     * the activity.
     */
    protected Handler mTimerHandler = null;
    protected Runnable mTimerRunnable = null;

    protected Handler mOverlayTimerHandler = null;
    protected Runnable mOverlayTimerRunnable = null;

    protected Handler loadDelayHandler = new Handler();
    protected Runnable loadDelayRunnable = null;

    public ViewGroup getOverlayScreen()
    {
        return mOverlayScreen;
    }
    public MenuItem getSearchItem() {return searchItem; }

    public void setActionDrawable(Drawable drawable)
    {
        actionDrawable = drawable;
    }

    public void setActionVisible(boolean visible)
    {
        actionVisible = visible;
    }

    public void setActionTitle(String title)
    {
        actionTitle = title;
    }

    public void setActionBarTitle(String title)
    {
        actionBarTitle = title;
    }

    public void setNavigationMode(int mode)
    {
        navigationMode = mode;
    }

    public void setSearchVisible(boolean visible) {
        searchVisible = visible;
    }

    public void setExpandSearch(boolean expand) {
        expandSearch = expand;
    }

    public void setSearchListener(SearchView.OnQueryTextListener listener) {
        searchListener = listener;
    }

    /**
     * Clears the text of the search action view; returns early while the search menu item does not
     * exist.
     */
    public void resetSearch() {
        MenuItem searchItem = getSearchItem();
        if (searchItem == null) {
            return;
        }

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQuery("", true);
    }

    public void resetOptionsMenu()
    {

    }


    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * The current screen sees every touch before normal dispatch; an IllegalArgumentException from
     * the default dispatch is swallowed and the event reported as unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        SSFragment currentScreen = ScreenManager.getCurrentScreen(this);
        if (currentScreen != null) {
            currentScreen.onDispatchTouchEvent(event);
        }
        try {
            return super.dispatchTouchEvent( event );
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Set true in onResume and false in onStop.
     */
    Boolean activityIsActive = false;

    /**
     * True only when a running process has this package's name and foreground importance; a null
     * process list gives false.
     */
    public boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
            if (appProcess.processName.equals(getPackageName()) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every result is passed to the FacebookHelper singleton after default handling, whatever the
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookHelper helper = FacebookHelper.getInstance();
        helper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: an open drawer is closed first, then the current screen may consume the event
     * by returning true; otherwise ScreenManager pops its back stack and super.onBackPressed is
     * never called.
     */
    @Override
    public void onBackPressed()
    {
        if (mDrawerLayout != null && mDrawerList != null && mDrawerLayout.isDrawerOpen(mDrawerList))
        {
            closeDrawer();
            return;
        }

        SSFragment currentScreen = ScreenManager.getCurrentScreen(this);
        if (currentScreen != null)
        {
            if (currentScreen.onBackPressed())
            {
                return;
            }
        }

        ScreenManager.popBackStack(this);
    }

    /**
     * isDrawerVisible is also true while the drawer is partly slid open; false when either drawer
     * view is missing.
     */
    public boolean isDrawVisible()
    {
        boolean visible = false;

        if (mDrawerLayout != null && mDrawerList != null)
            visible = mDrawerLayout.isDrawerVisible(mDrawerList);

        return visible;
    }

    /**
     * Posted to the UI thread so it can be called from any thread; the null checks run inside the
     * runnable because they apply when it executes.
     */
    public void openDrawer()
    {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if (mDrawerLayout != null && mDrawerList != null)
                    mDrawerLayout.openDrawer(mDrawerList);
            }
        });
    }

    public void closeDrawer()
    {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if (mDrawerLayout != null && mDrawerList != null)
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        mApp.getUIManager().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRefresh()
    {

    }


    /**
     * Registered in a field initializer so registration happens during construction, before the
     * activity starts, as registerForActivityResult requires; the result is only logged.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    Log.d(TAG, "granted");
                } else {
                    Log.d(TAG, "not granted");
                }
            });

    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Launches the system prompt only when the permission is not already granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }


    /**
     * Returning early when there is no application context leaves mTimerHandler and
     * mOverlayTimerHandler null; showOverlayScreen checks for that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApp = (VelneMexApplication) VelneMexApplication.getAppContext();

        if (mApp == null)
        {
            Log.d(TAG, "onCreate " + System.currentTimeMillis() + " createSSActivity no app");
            return;
        }

        Log.d(TAG, "onCreate " + System.currentTimeMillis() + " createSSActivity start");

        mTimerHandler = new Handler();

        mOverlayTimerHandler = new Handler();

        SSAPI api = getApp().getApi();

        // The listener runs only if the token request succeeds; failure is not handled here.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                if (api != null) {
                    api.GcmRegId = s;
                    // An empty token runs the access-token check directly, while a null or
                    // non-empty token goes through registerInBackground; either way the check runs
                    // only when SSAPI.userId is not -1 and the access token is non-empty.
                    if (api.GcmRegId != null && api.GcmRegId.isEmpty()) {
                        if(SSAPI.userId != -1 && api.accessToken.length() > 0) {
                            api.checkAccessToken();
                        }
                    }else{
                        registerInBackground();
                    }
                }
            }
        });


        Log.d(TAG, "onCreate: " + System.currentTimeMillis() + " createSSActivity end");

        // Asked on every activity creation; the request is skipped once the permission has been
        // granted.
        askNotificationPermission();

    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only on SUCCESS; an update dialog is shown only when an update is required, and
     * every other error returns false with no dialog.
     */
    private boolean checkPlayServices()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                // Offer the user to update Play services
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    public VelneMexApplication getApp()
    {
        return mApp;
    }


    public static final String PROPERTY_REG_ID = "registration_id";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Runs on the calling thread and only asks the API to check the access token under the same
     * userId and token conditions as onCreate.
     */
    private void registerInBackground()
    {
        SSAPI api = getApp().getApi();

        if(SSAPI.userId != -1 && api.accessToken.length() > 0 )
            api.checkAccessToken();
    }


    /**
     * Uses a private preferences file named "SSActivity" on this activity.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences("SSActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try
        {
            // Version code from the package info; a missing package is rethrown as an unchecked
            // RuntimeException.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void storeRegistrationId(Context context, String regId)
    {
        // Stores the id together with the version code it was saved under; apply writes
        // asynchronously.
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }


    protected void onDestroy()
    {
        super.onDestroy();
    }



    /**
     * Cancels the timer and overlay runnables so they cannot fire while paused, then hides the
     * spinner, which posts a delayed hide, and the overlay, and starts the application's
     * transition timer, which onResume stops.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (mApp != null) {
            SSAPI api = getApp().getApi();
            api.activityPaused();
        }

        if (mTimerHandler != null && mTimerRunnable != null) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
        }

        if (mOverlayTimerHandler != null && mOverlayTimerRunnable != null) {
            mOverlayTimerHandler.removeCallbacks(mOverlayTimerRunnable);
        }

        showLoadingScreen(false);

        showOverlayScreen(false, 0);

        ((VelneMexApplication) getApplication()).startActivityTransitionTimer();
    }

    /**
     * activityIsActive is set before the null check, so it is true even when the rest is skipped.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        activityIsActive = true;

        if (mApp == null)
            return;

        // Registers this activity as the application's current one before the API and MuteManager
        // are told about the resume.
        mApp.setCurrentActivity( this );

        SSAPI api = getApp().getApi();
        api.activityResumed();

        mApp.stopActivityTransitionTimer();

        MuteManager muteManager = MuteManager.getInstance();
        muteManager.initialize(this, mApp.getApi());

        checkPlayServices();
    }

    @Override
    protected void onStop()
    {
        activityIsActive = false;
        super.onStop();
    }

    /**
     * timeout is in seconds: show with timeout 5 posts a hide 5000 ms later, and showing again
     * cancels and restarts that countdown; timeout 0 hides on the next message-loop pass.
     */
    public void showOverlayScreen(boolean show, int timeout)
    {
        if (mOverlayScreen == null || mOverlayTimerHandler == null)
            return;

        if (show)
        {
            mOverlayScreen.setVisibility(View.VISIBLE);

            if (mOverlayTimerRunnable != null)
                mOverlayTimerHandler.removeCallbacks(mOverlayTimerRunnable);

            mOverlayTimerRunnable = new Runnable() {
                @Override
                public void run()
                {
                    showOverlayScreen(false, 0);
                }
            };

            mOverlayTimerHandler.postDelayed(mOverlayTimerRunnable, timeout * 1000);
        }
        else
        {
            if (mOverlayTimerRunnable != null) {
                mOverlayTimerHandler.removeCallbacks(mOverlayTimerRunnable);
                mOverlayTimerRunnable = null;
            }

            // INVISIBLE rather than GONE, so the overlay keeps its place in the layout.
            mOverlayScreen.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each call replaces the pending spinner change: a show applies after 250 ms, a hide after
     * 1000 ms. Example: show at t=0 turns the spinner on at 250 ms; hide at 400 ms turns it off at
     * 1400 ms. Does nothing until swipeRefreshLayout is set.
     */
    public void showLoadingScreen(final boolean finalShow)
    {
        if (swipeRefreshLayout != null)
        {
            // A hide cancels the last pending show or hide, so a show followed by a hide within
            // 250 ms never displays the spinner. A show also cancels a pending hide.
            if (loadDelayRunnable != null) {
                loadDelayHandler.removeCallbacks(loadDelayRunnable);
            }

            int delay = LOAD_DELAY_TIME_MS;

            if (!finalShow)
                delay = LOAD_DELAY_HIDE_TIME_MS;

            loadDelayRunnable = new Runnable() {
                @Override
                public void run()
                {
                    swipeRefreshLayout.setRefreshing(finalShow);
                }
            };

            loadDelayHandler.postDelayed(loadDelayRunnable, delay);

            // Any call cancels the previous 20-second watchdog, so only the latest show can force
            // a hide.
            if (mTimerRunnable != null)
            {
                mTimerHandler.removeCallbacks(mTimerRunnable);
                mTimerRunnable = null;
            }

            if (finalShow)
            {
                mTimerRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showLoadingScreen(false);
                    }
                };

                // Watchdog: a show with no later call is hidden through this method 20 s later,
                // and that hide itself takes effect after a further 1000 ms.
                mTimerHandler.postDelayed(mTimerRunnable, 20000);
            }
        }
    }

    /**
     * Applies at once, bypassing the delays; a pending delayed change from showLoadingScreen is
     * not cancelled and can still override this.
     */
    public void forceLoadingIndicator()
    {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(true);
    }

    public void hideLoadingIndicator()
    {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    public void onReconnect()
    {

    }

    /**
     * The listener, if set, is told after the bar has been hidden; showActionBar notifies no one.
     */
    public void hideActionBar()
    {
        getSupportActionBar().hide();
        if(onHideActionBarListener != null)onHideActionBarListener.onHideActionBar();
    }

    public void showActionBar()
    {
        getSupportActionBar().show();
    }

    /**
     * Empty hooks like this one, onRefresh, onReconnect and resetOptionsMenu do nothing here and
     * are meant for subclasses to override.
     */
    public void teamSubscriptionsUpdated()
    {

    }

    public void gameSubscriptionsUpdated()
    {

    }

    /**
     * The menu is repopulated on the UI thread, and only when a nav adapter has been set.
     */
    public void userRegistrationChanged()
    {
        if (pnavAdapter != null)
        {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    pnavAdapter.repopulateMenu();
                }
            } );


        }
    }
}
