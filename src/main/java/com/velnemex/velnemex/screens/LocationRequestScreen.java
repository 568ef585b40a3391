/*
 * Explains the location permission request and moves on to the next screen, either when the user
 * declines or once fine location access is granted. The duringSignIn flag, set from the arguments,
 * picks the next screen: sign-in with a way back to the onboarding intro, or new team picking. The
 * okay button asks for the permission only when it is not yet granted, and
 * onRequestPermissionsResult then finishes the flow; a denial shows a dialog and leaves the user
 * on this screen.
 */
package com.velnemex.velnemex.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;

public class LocationRequestScreen extends SSFragment {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise this screen's request.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 105;

    Button notNowButton, okayButton;
    boolean duringSignIn = false;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        handleArguments(args);
    }

    protected void handleArguments(Bundle args) {

        if (args != null) {
           // Uses the current value as the default, so a bundle without the key does not reset the
           // flag.
           duringSignIn = args.getBoolean("during_signin", duringSignIn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // savedInstanceState may be null or lack during_signin. In both cases handleArguments
        // keeps the duringSignIn value taken from setArguments.
        handleArguments(savedInstanceState);

        // Main view
        View view = (View) inflater.inflate(R.layout.location_request_screen, container, false);

        notNowButton = (Button)view.findViewById(R.id.not_now_button);
        notNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Get our attached activity
                FragmentActivity activity = LocationRequestScreen.this.getActivity();
                // Navigation needs an SSActivity; a click while the fragment is detached or hosted
                // by another activity does nothing.
                if (!(activity instanceof SSActivity)) {
                    return;
                }

                // Move to next screen
                if (duringSignIn) {
                    // Same destination choice as moveNextScreen, made here without asking for the
                    // permission.
                    Bundle args = new Bundle();
                    args.putSerializable("close_back", AppScreen.ONBOARD_INTRO);
                    args.putString("close_arg", "4");
                    ScreenManager.activateScreen((SSActivity) activity, AppScreen.SIGNIN, args);
                } else {
                    ScreenManager.activateScreen((SSActivity) activity, AppScreen.NEW_TEAM_PICK);
                }
            }
        });

        okayButton = (Button)view.findViewById(R.id.okay_button);
        okayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Do we already have the location permission?
                boolean requestAccess = false;
                int permissionResult = getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
                // When the permission is not granted, moving on is left to
                // onRequestPermissionsResult; when it is already granted, the screen advances at
                // once.
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                    requestAccess = true;
                }

                // Move to next screen?
                if (!requestAccess) {
                    moveNextScreen();
                }
            }
        });

        return view;
    }

    private void moveNextScreen() {

        SSActivity activity = getSSActivity();

        // Sign-in is opened with close_back and close_arg so it knows where to return; outside
        // sign-in the flow goes straight to team picking.
        if (duringSignIn) {
            Bundle args = new Bundle();
            args.putSerializable("close_back", AppScreen.ONBOARD_INTRO);
            args.putString("close_arg", "4");
            ScreenManager.activateScreen(activity, AppScreen.SIGNIN, args);
        } else {
            ScreenManager.activateScreen(activity, AppScreen.NEW_TEAM_PICK);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Is it valid?
        if (getSSActivity() == null) {
            return;
        }

        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION:
                // An empty result array counts as a denial; only the first entry is checked
                // because only one permission was requested.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.location_permission_failed_title);
                    builder.setMessage(R.string.location_permission_failed_message);
                    builder.setCancelable(true);
                    builder.setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismissing the dialog leaves the user on this screen to
                                    // choose again.
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    moveNextScreen();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();
            activity.hideActionBar();
            activity.setDrawerEnabled(false);
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press, whatever the state of the screen.
        return true;
    }
}
