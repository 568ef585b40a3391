/*
 * Splash fragment that shows its splash layout on the first creation in a process and a blank
 * layout after that. Three seconds after starting, it switches to the default screen if it is
 * still the current one. Both the first inflate and onStop clear the static show flag.
 */
package com.velnemex.velnemex.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;

// this screen will only show on application start and will go automatically to the desired screen
public class SplashScreen extends SSFragment {
    Handler delayHandler = new Handler();
    Runnable delayRunnable;
    /**
     * Static, so it outlives this fragment instance; once it is false, every later SplashScreen
     * inflates the blank layout.
     */
    private static boolean show = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.showLoadingScreen(false);
        }

        View returnView = null;
        if (show) {
            returnView = inflater.inflate(R.layout.splash_screen, container, false);
            show = false;
        }
        else {
            returnView = inflater.inflate(R.layout.blank, container, false);
        }
        return returnView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final SSActivity activity = getSSActivity();

        delayRunnable = new Runnable() {
            public void run() {
                if (activity != null) {
                    SSFragment top = ScreenManager.getCurrentScreen(activity);
                    // The switch happens only if a SplashScreen is still on top, so a screen
                    // reached during the delay is not replaced.
                    if (top != null && top instanceof SplashScreen) {
                        ScreenManager.activateScreen(activity, AppScreen.DEFAULT);
                    }
                }
            }
        };

        // The delay is 3000 ms. onStop removes the pending runnable, so stopping earlier cancels
        // the switch.
        delayHandler.postDelayed(delayRunnable, 3000);
    }

    @Override
    public void onStop() {
        super.onStop();
        delayHandler.removeCallbacks(delayRunnable);
        delayRunnable = null;
        show = false;
    }

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            // Clears the menu, hides the action bar and disables the drawer while the splash is
            // shown.
            activity.resetOptionsMenu();

            activity.hideActionBar();

            activity.setDrawerEnabled(false);

            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onBackPressed() {
        return true; // we've consumed this event
    }
}
