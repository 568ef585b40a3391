/*
 * Lets a user create an account. The click handler checks minimum field lengths, shows a loading
 * screen and sends a "users.update" request carrying the username, password and email, and
 * apiCallback handles the reply. apiCallback hides the loading screen, then ends the sub task when
 * the reply holds user ids and the API reports a registered user; otherwise it shows a dialog
 * built from the reply's error messages. Between onStart and onStop the screen is also registered
 * for "users.login" method results.
 */
package com.velnemex.velnemex.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.apiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CreateAccountScreen extends SSFragment implements View.OnClickListener, apiCallback {
    private Button createButton;
    private EditText email;
    private EditText password;
    private EditText username;

    /**
     * Configure action bar.
     */
    @Override
    public void setupActionBar() {
        SSActivity activity = this.getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();
            activity.setActionBarTitle("New VelneMex Account");
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Called by the system when this fragment is loaded
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.create_account_screen, container, false);
        this.createButton = (Button) root.findViewById(R.id.CA_createButton);
        this.createButton.setOnClickListener(this);
        this.email = (EditText) root.findViewById(R.id.CA_email);
        this.password = (EditText) root.findViewById(R.id.CA_password);
        this.username = (EditText) root.findViewById(R.id.CA_username);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The registration made here is removed in onStop, so "users.login" results are only asked
        // for while the fragment is started; the parameter map is sent empty.
        Map<String, Object> paramMap = new HashMap();
        mAPI.notifyMeOfMethodResult(this, "users.login", paramMap);
    }

    @Override
    public void onStop() {
        super.onStop();
        mAPI.stopNotifyingOfMethodResult(this, "users.login");
    }

    /**
     * No collection or method results are handled here; both of these callbacks ignore their
     * input.
     */
    @Override
    public void collectionCallback(String s, SSMap map) {

    }

    @Override
    public void methodCallback(SSMap map) {

    }

    @Override
    public void apiCallback(SSMap map) {
        final SSMap updateResponse = map;

        // stop loading screen regardless of success or failure
        final SSActivity activity = getSSActivity();
        // With no activity the fragment is detached, so the callback returns without hiding the
        // loading screen or showing anything.
        if (activity == null) {
            return;
        }
        // runOnUiThread keeps every view change on the UI thread whichever thread delivered this
        // reply; the loading screen is hidden before the method name is checked, so it goes away
        // on success and failure alike.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.showLoadingScreen(false);
            }
        });

        String methodName = updateResponse.getString("method");
        // Replies to any other method end here, after the loading screen has been hidden.
        if ("users.update".equals(methodName) == false) {
            return;
        }

        SSMap response = updateResponse.getMap("response");
        String errorString = "";

        if (response != null) {
            Map<String, String> error = (Map<String, String>) response.getObject("error");
            SSMap result = response.getMap("result");

            if (result != null) {
                ArrayList<String> userIds = (ArrayList) result.getObject("userIds");
                if (userIds != null && userIds.size() > 0) {
                    // Success needs both a non-empty userIds list and a registered user. If ids
                    // are present but isRegisteredUser is false, control falls through to the
                    // failure dialog, whose text then holds only the top-level error message, or
                    // is empty if there is none.
                    if (mAPI.isRegisteredUser()) {
                        // creation of account complete
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ScreenManager.endSubTask(CreateAccountScreen.this.getSSActivity());
                            }
                        });
                        return;
                    }
                }
                else {
                    // collect error messages
                    ArrayList<Object> paramErrors = (ArrayList) result.getObject("paramErrors");
                    if (paramErrors != null) {
                        for (Object paramObj : paramErrors) {
                            // Entries that are null or not maps are skipped, and each message is
                            // followed by a newline, so messages "A" and "B" give "A", newline,
                            // "B", newline.
                            if (paramObj == null || paramObj instanceof Map == false) {
                                continue;
                            }
                            String message = (String) ((Map) paramObj).get("message");
                            if (message != null) {
                                errorString += message + "\n";
                            }
                        }
                    }
                }
            }

            // The top-level error message is appended after any field messages.
            if (error != null) {
                String message = (String) error.get("message");
                if (message != null) {
                    errorString += message + "\n";
                }
            }
        }

        final String fError = errorString;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The dialog cannot be cancelled with back or an outside touch; only OK dismisses
                // it.
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccountScreen.this.getActivity());
                builder.setTitle("Account Creation Failed");
                builder.setMessage(fError)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Fields must hold at least 1 username character, 5 password characters and 4 email
        // characters; a 4-character password such as "abcd" fails, and the dialog is shown without
        // any request being sent.
        if (this.username == null
                || this.password == null
                || this.email == null
                || this.username.length() < 1
                || this.password.length() < 5
                || this.email.length() < 4) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle("Create Failed");
            String message = this.getResources().getString(R.string.account_creation_failed);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        String name = this.username.getText().toString();
        params.put("username", name);
        params.put("password", this.password.getText().toString());
        params.put("email", this.email.getText().toString());

        // The loading screen shown here is hidden again in apiCallback once a reply arrives.
        this.getSSActivity().showLoadingScreen(true);
        // This screen is passed as the request's callback object, and apiCallback only acts on
        // replies naming "users.update".
        mAPI.addBinaryRequest("users.update", params, null, 0, this);
    }

    /**
     * Nothing is written to the bundle, so no field state is saved by this method.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }
}
