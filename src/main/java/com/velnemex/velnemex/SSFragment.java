/*
 * Base fragment for the app's screens: its constructor takes the application and its API, and when
 * it resumes as ScreenManager's current screen it lets the host follow the user's orientation,
 * unlocks the drawer and resets the action bar. It also supplies do-nothing defaults for back
 * handling, touch forwarding, Facebook login, the action button and the apiCallback methods, which
 * subclasses override; SSActivity calls onBackPressed and onDispatchTouchEvent on the current
 * screen.
 */
package com.velnemex.velnemex;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.ScreenManager;

public class SSFragment extends Fragment implements apiCallback {

    protected VelneMexApplication mApp;
    protected SSAPI mAPI;

    /**
     * Returning true tells SSActivity the back press was handled, so it does not pop the back
     * stack.
     */
    public boolean onBackPressed()
    {
        return false;
    }


    /**
     * Needs the application context to exist already, because getApi is called on it.
     */
    public SSFragment() {
        super();

        mApp = (VelneMexApplication)VelneMexApplication.getAppContext();
        mAPI = mApp.getApi();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAPI.usingDevSystem)
        {
            Toast.makeText(getActivity(), "Dev system", Toast.LENGTH_SHORT).show();
        }

        SSFragment fragment = ScreenManager.getCurrentScreen( getActivity());

        // Only the current screen configures the shared host activity and action bar; other
        // resumed fragments skip this.
        if (fragment == this)
        {
            SSActivity a = getSSActivity();

            if (a != null) {
                a.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
                a.setDrawerEnabled(true);
            }

            setupActionBar();
        }
    }

    public void onDispatchTouchEvent(MotionEvent event) {

    }

    public void onFacebookLogin()
    {

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {

    }

    //Implement in Fragments
    public void setupActionBar () {

        // Default action bar: resets the title to "VelneMex" and invalidates the options menu so
        // it is rebuilt.
        SSActivity a = getSSActivity();

        if (a != null) {
            a.resetOptionsMenu();
            a.actionBarTitle = "VelneMex";

            a.invalidateOptionsMenu();
        }
    }

    /**
     * Looks up the AppScreen entry by runtime class; returns null when none matches.
     */
    public String getScreenName()
    {
        AppScreen screen = AppScreen.getAppScreenByClass(getClass());

        if (screen != null) {
            return screen.getScreenName();
        }
        else
            return null;
    }

    /**
     * Null when the fragment is detached or its host is not an SSActivity, so callers must check.
     */
    public SSActivity getSSActivity()
    {
        SSActivity a = null;

        FragmentActivity activity = getActivity();

        if (activity instanceof SSActivity)
            a = (SSActivity)activity;

        return a;

    }

    public void onShowActionBar()
    {

    }

    @Override
    public void collectionCallback(String collectionName, SSMap map) {

    }

    @Override
    public void methodCallback(SSMap map) {

    }

    @Override
    public void apiCallback(SSMap map) {

    }

    public void actionButtonClicked(View view)
    {

    }


}
