/*
 * Runs a two-step SMS phone verification: the user enters a number, then the code sent by text,
 * and finally sees a success message. onCreateView builds the view once and hides the code and
 * success widgets. onClick routes each button to attemptPhoneVerification or
 * attemptCodeRedemption, which call the server through SSAPI and switch widget visibility based on
 * the replies. Replies arrive in callbacks that write any server message into the shared
 * foundError field and post dialogs or view changes through runOnUiThread. onBackPressed steps
 * from the code stage back to the number stage instead of leaving the screen.
 */
package com.velnemex.velnemex.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhoneVerificationScreen extends SSFragment implements View.OnClickListener {

    // FIELDS \\
    private static final String TAG = "PhoneVerificationScreen";

    /**
     * Holds the first error message found in the latest server reply. Each attempt method clears
     * it before sending, and the chained callbacks of one attempt read and write this same field,
     * so a null value after parsing means the step went through.
     */
    String foundError;

    /**
     * Cached root view; once it is set, onCreateView returns it unchanged, so the widget
     * references and the stage currently shown survive the view being requested again.
     */
    View rootView;
    protected Button verifyCode;
    protected EditText code;
    protected Button verifyPhoneNumber;
    protected EditText phone;
    protected TextView verifyCodeInstructions;
    protected TextView verifyPhoneInstructions;
    protected Button successButton;
    protected TextView successText;

    // END FIELDS \\

    // VIEW METHODS \\
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SSActivity activity = getSSActivity();
        // Without a hosting SSActivity there is nothing to build, so null is returned and no
        // widgets are bound.
        if (activity == null) {
            return null;
        }

        // A second call skips inflation, widget binding and the loading screen call below.
        if (rootView != null) {
            return rootView;
        }
        activity.showLoadingScreen(true);

        rootView = inflater.inflate(R.layout.phone_verification_screen, container, false);

        verifyPhoneNumber = rootView.findViewById(R.id.PV_verifyNumber);
        verifyPhoneNumber.setOnClickListener(this);

        verifyCode = rootView.findViewById(R.id.PV_verifyCode);
        verifyCode.setOnClickListener(this);

        phone = rootView.findViewById(R.id.PV_phone);
        code = rootView.findViewById(R.id.PV_code);
        verifyPhoneInstructions = rootView.findViewById(R.id.PV_phoneInstructions);
        verifyCodeInstructions = rootView.findViewById(R.id.PV_codeInstructions);
        successText = rootView.findViewById(R.id.PV_successText);
        successButton = rootView.findViewById(R.id.PV_success);
        successButton.setOnClickListener(this);

        // Start in the number stage: the code entry, its instructions and the success widgets stay
        // hidden until server replies move the screen on.
        verifyCodeInstructions.setVisibility(View.GONE);
        verifyCode.setVisibility(View.GONE);
        code.setVisibility(View.GONE);
        successButton.setVisibility(View.GONE);
        successText.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        // Buttons are told apart by identity against the fields bound in onCreateView; the raw
        // text is passed on unchanged, and the empty check happens in the attempt methods.
        if (v == verifyPhoneNumber) {
            attemptPhoneVerification(phone.getText().toString());
        } else if (v == verifyCode) {
            attemptCodeRedemption(code.getText().toString());
        }else if (v == successButton) {
            SSActivity activity = getSSActivity();
            if( activity != null) {
                activity.onBackPressed();
            }
        }
    }

    /**
     * Saves the number on the user record, then asks the server to send a code, and shows the code
     * stage only after both calls succeed. The requests are chained: the send request is made from
     * inside the update callback, so a rejected number never leads to a send request.
     */
    public void attemptPhoneVerification(final String phone) {

        foundError = null;

        // Only emptiness is checked locally; any other rejection has to come back in the server
        // reply.
        if (phone == null || phone.length() < 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Verification Failed");
            // The dialog is not cancelable, so only the OK button closes it.
            builder.setMessage("Please enter a valid mobile phone number").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        // A missing activity, app or API ends the attempt silently, with no dialog shown.
        SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }
        VelneMexApplication app = activity.getApp();
        if (app == null) {
            return;
        }
        SSAPI api = app.getApi();
        if (api == null) {
            return;
        }
        // Final reference captured by the anonymous callbacks to post work back to the UI thread.
        final SSActivity act = activity;
        Map<String, Object> data = new HashMap<>();
        data.put("phone", phone);

        // Every view or dialog change made from this callback goes through act.runOnUiThread
        // rather than touching widgets directly.
        api.addRequestWhenConnected("users.update", data,
                new apiCallback() {
                    @Override
                    public void apiCallback(SSMap args) {

                        // Reply rules: a result with a paramErrors list yields the message of its
                        // first Map entry; without a result, the error map's message is used; no
                        // response at all gives Unknown Error. Example: paramErrors [null,
                        // {message: Invalid number}, {message: Too short}] sets foundError to
                        // Invalid number, because null entries are skipped and later ones are
                        // ignored once a message is set.
                        SSMap response = args.getMap("response");
                        if( response != null) {
                            SSMap result = response.getMap("result");
                            if( result != null) {
                                ArrayList errors = (ArrayList)result.getObject("paramErrors");
                                if( errors != null) {
                                    // there is actually an error
                                    for (Object oneError : errors) {
                                        if (oneError != null) {
                                            if (oneError instanceof Map) {
                                                // Keeps only the first message, so later entries
                                                // cannot overwrite it.
                                                if (foundError == null) {
                                                    Map thisMap = (Map) oneError;
                                                    foundError = (String) thisMap.get("message");
                                                }
                                            }
                                        }
                                    }
                                }
                            }else{

                                SSMap error = response.getMap("error");
                                if( error != null) {
                                    foundError = error.getString("message");
                                }
                            }
                        }else {
                            foundError = "Unknown Error";
                        }


                        // Any message stops the chain here, before the send request is made.
                        if( foundError != null) {
                            // Copied into a final local so the Runnable shows the message as it
                            // was now, even if a later attempt resets foundError before the dialog
                            // runs.
                            final String showError = foundError;
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Verification Failed");
                                    builder.setMessage(showError).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                            return;
                        }

                        // the number was accepted, now request the SMS code
                        Map<String, Object> sendData = new HashMap<>();
                        // The same type value is sent again together with the code in
                        // attemptCodeRedemption.
                        sendData.put("type", "sms");

                        api.addRequestWhenConnected("users.verifications.send", sendData,
                                new apiCallback() {
                                    @Override
                                    public void apiCallback(SSMap args) {

                                        // Parsed with the same rules as the update reply;
                                        // foundError is still null on entry, because the update
                                        // path returned on any error.
                                        SSMap response = args.getMap("response");
                                        if( response != null) {
                                            SSMap result = response.getMap("result");
                                            if( result != null) {
                                                ArrayList errors = (ArrayList)result.getObject("paramErrors");
                                                if( errors != null) {
                                                    // there is actually an error
                                                    for (Object oneError : errors) {
                                                        if (oneError != null) {
                                                            if (oneError instanceof Map) {
                                                                if (foundError == null) {
                                                                    Map thisMap = (Map) oneError;
                                                                    foundError = (String) thisMap.get("message");
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }else{

                                                SSMap error = response.getMap("error");
                                                if( error != null) {
                                                    foundError = error.getString("message");
                                                }
                                            }
                                        }else {
                                            foundError = "Unknown Error";
                                        }

                                        if( foundError != null) {
                                            final String showError = foundError;
                                            act.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setTitle("Verification Failed");
                                                    builder.setMessage(showError).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            });
                                            return;
                                        }



                                        // go to the next screen
                                        Log.d("go", "go to next screen");

                                        // Switch to the code stage: show the code input, its
                                        // button and its instructions, and hide the number input,
                                        // its button and its instructions. onBackPressed reverses
                                        // exactly these six changes.
                                        act.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                verifyCode.setVisibility(View.VISIBLE);
                                                code.setVisibility(View.VISIBLE);
                                                verifyCodeInstructions.setVisibility(View.VISIBLE);
                                                verifyPhoneInstructions.setVisibility(View.GONE);
                                                verifyPhoneNumber.setVisibility(View.GONE);
                                                // Qualified because the method parameter phone, a
                                                // String, shadows the field holding the EditText.
                                                PhoneVerificationScreen.this.phone.setVisibility(View.GONE);

                                            }
                                        });

                                    }

                                    @Override
                                    public void collectionCallback(String collectionId, SSMap infoOut) {
                                        // Collection updates from this request are only logged.
                                        String resultString = infoOut.toString();
                                        Log.d("collectionCallback", resultString);
                                    }

                                    @Override
                                    public void methodCallback(SSMap infoOut) {
                                    }
                                });

                    }

                    @Override
                    public void collectionCallback(String collectionId, SSMap infoOut) {
                    }

                    @Override
                    public void methodCallback(SSMap infoOut) {
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        SSActivity activity = getSSActivity();
        if (activity == null) {
            return false;
        }


        if( verifyCode.getVisibility() == View.GONE) {
            // first screen
            return false;
        }else{
            // second screen
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    verifyCode.setVisibility(View.GONE);
                    code.setVisibility(View.GONE);
                    verifyCodeInstructions.setVisibility(View.GONE);
                    verifyPhoneNumber.setVisibility(View.VISIBLE);
                    phone.setVisibility(View.VISIBLE);
                    verifyPhoneInstructions.setVisibility(View.VISIBLE);
                }
            });
            return true;
        }

    }

    /**
     * Sends the typed code for checking and, on success, marks the phone as confirmed on the SSAPI
     * object and replaces the code stage with the success message.
     */
    public void attemptCodeRedemption(final String code) {

        foundError = null;

        // An empty code gets the same mismatch text as a wrong one, without any server call.
        if (code == null || code.length() < 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Verification Failed");
            builder.setMessage("That verification code does not match. Try again").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }
        VelneMexApplication app = activity.getApp();
        if (app == null) {
            return;
        }
        SSAPI api = app.getApi();
        if (api == null) {
            return;
        }
        final SSActivity act = activity;

        Map<String, Object> data = new HashMap<>();
        // Uses the same type value that was sent with users.verifications.send.
        data.put("type", "sms");
        data.put("code", code);

        api.addRequestWhenConnected("users.verifications.check", data,
                new apiCallback() {
                    @Override
                    public void apiCallback(SSMap args) {

                        // Same reply rules as in attemptPhoneVerification: the first paramErrors
                        // message, else the error map's message, else Unknown Error when there is
                        // no response.
                        SSMap response = args.getMap("response");
                        if( response != null) {
                            SSMap result = response.getMap("result");
                            if( result != null) {
                                ArrayList errors = (ArrayList)result.getObject("paramErrors");
                                if( errors != null) {
                                    // there is actually an error
                                    for (Object oneError : errors) {
                                        if (oneError != null) {
                                            if (oneError instanceof Map) {
                                                if (foundError == null) {
                                                    Map thisMap = (Map) oneError;
                                                    foundError = (String) thisMap.get("message");
                                                }
                                            }
                                        }
                                    }
                                }
                            }else{

                                SSMap error = response.getMap("error");
                                if( error != null) {
                                    foundError = error.getString("message");
                                }
                            }
                        }else {
                            foundError = "Unknown Error";
                        }

                        if( foundError != null) {
                            final String showError = foundError;
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Verification Failed");
                                    builder.setMessage(showError).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                            return;
                        }


                        // The flag is kept on the SSAPI object taken from the application, not on
                        // this screen, and it is set before the view change is posted.
                        api.phoneConfirmed = true;

                        // Success stage: the code widgets hide and the success text and button
                        // show. The number widgets are already hidden from the code stage, and
                        // with verifyCode hidden, onBackPressed no longer consumes the back press.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verifyCode.setVisibility(View.GONE);
                                // Qualified because the parameter code shadows the EditText field
                                // of the same name.
                                PhoneVerificationScreen.this.code.setVisibility(View.GONE);
                                verifyCodeInstructions.setVisibility(View.GONE);
                                successButton.setVisibility(View.VISIBLE);
                                successText.setVisibility(View.VISIBLE);
                            }
                        });

                    }

                    @Override
                    public void collectionCallback(String collectionId, SSMap infoOut) {
                    }

                    @Override
                    public void methodCallback(SSMap infoOut) {
                    }
                });
    }

    // END VIEW METHODS \\

    @Override
    public void actionButtonClicked(View btn) { }

    @Override
    public void onDestroy() {
        SSActivity activity = getSSActivity();
        super.onDestroy();
    }

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }
        // Only the screen that ScreenManager reports as current sets the title and menu, so this
        // screen leaves the bar alone while another screen is current.
        if( ScreenManager.getCurrentScreen(activity) == this) {

            activity.resetOptionsMenu();
            activity.setActionBarTitle("Phone number verification");
            activity.invalidateOptionsMenu();
        }
    }

}
