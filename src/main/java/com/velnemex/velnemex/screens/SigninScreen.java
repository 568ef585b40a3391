/*
 * Sign-in screen that offers Facebook, Twitter and username/password login, an account-creation
 * button and a password-reset dialog. Username/password login goes through attemptSSLogin, which
 * queues a "users.login" request. apiCallback handles the reply, and onStart/onStop register and
 * unregister this fragment for that method's results. A reply with user ids and a registered user
 * ends the sub-task; any other reply shows a failure dialog. The optional gameId, close_back and
 * close_arg values arrive through setArguments or saved state. When close_back is set, the screen
 * hides the action bar, shows a close button that jumps to that screen, and swallows the back key.
 */
package com.velnemex.velnemex.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.facebook.CallbackManager;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.util.FacebookHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements View.OnClickListener so the Twitter, create-account and sign-in buttons share one
 * onClick dispatcher, which tells them apart by view identity.
 */
public class SigninScreen extends SSFragment implements View.OnClickListener {
    protected ScrollView mScrollView;
    protected Button facebookSignin;
    protected Button twitterSignin;
    protected Button velnemexCreate;
    protected TextView forgotPassword;
    protected Button velnemexSignin;
    protected EditText username;
    protected EditText password;
    protected ImageView closeButton;
    /**
     * Zero means no game; only a positive id from arguments or saved state replaces it.
     */
    protected int currentGameId = 0;
    /**
     * Screen the close button activates. When it is non-null, the close button is shown, the
     * action bar is hidden and back presses are consumed.
     */
    protected AppScreen closeBack = null;
    /**
     * String handed to the closeBack screen under the "close_arg" key; it may be null.
     */
    protected String closeArg = null;
    protected CallbackManager callbackManager;

    @Override
    public void setArguments(Bundle savedInstanceState) {
        super.setArguments(savedInstanceState);
        // Parses the arguments as soon as they are attached, so currentGameId and the close target
        // are set before onCreateView and setupActionBar read them.
        handleArguments(savedInstanceState);
    }

    /**
     * Reads the same keys that onSaveInstanceState writes, so it serves both fragment arguments
     * and restored state. A missing gameId reads as 0 and leaves currentGameId untouched.
     * closeBack and closeArg are overwritten even when their keys are absent, and become null.
     */
    protected void handleArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int gameId = savedInstanceState.getInt("gameId");
            if (gameId > 0) {
                currentGameId = gameId;
            }

            closeBack = (AppScreen) savedInstanceState.getSerializable("close_back");
            closeArg = savedInstanceState.getString("close_arg");
        }
    }

    public void attemptSSLogin(String emailOrUsername, String password) {
        // Null or empty fields never reach the server. The user gets a non-cancelable dialog, and
        // the method returns before the loading screen is shown.
        if (emailOrUsername == null || password == null ||
                emailOrUsername.length() < 1 || password.length() < 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Login Failed");
            builder.setMessage("You need both a username and a password to login");
            builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        Map argsIn = new HashMap();
        argsIn.put("emailOrUsername", emailOrUsername);
        argsIn.put("password", password);
        // apiCallback hides this loading screen again on the UI thread when a reply arrives.
        getSSActivity().showLoadingScreen(true);

        mAPI.clearAccessToken(); // this forces us to not use any default access token
        // This fragment is passed as the listener, and apiCallback picks out the reply by its
        // "users.login" method name.
        mAPI.addBinaryRequest("users.login", argsIn, null, 0, this);
    }

    @Override
    public void setupActionBar() {
        SSActivity act = getSSActivity();
        if (act != null) {
            act.resetOptionsMenu();
            act.setActionBarTitle("Sign In");
            act.invalidateOptionsMenu();
        }
        // closeButton is assigned in onCreateView, so this branch relies on the view already
        // existing.
        if (closeBack != null) {
            closeButton.setVisibility(View.VISIBLE);
            if (act != null) {
                act.hideActionBar();
            }
        }
    }

    /**
     * Only a positive gameId is saved. closeBack and closeArg are kept across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (currentGameId > 0) {
            savedInstanceState.putInt("gameId", currentGameId);
        }
        savedInstanceState.putSerializable("close_back", closeBack);
        savedInstanceState.putString("close_arg", closeArg);
    }

    @Override
    public void onFacebookLogin() {
        // Pops the back stack through runOnUiThread, so the screen change happens on the UI thread
        // whichever thread delivers the login.
        final SSActivity activity = getSSActivity();
        if (activity != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    ScreenManager.popBackStack(activity);
                }
            };
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // onSaveInstanceState saves closeBack and closeArg along with gameId. So when a saved state
        // is present, this call restores them.
        handleArguments(savedInstanceState);

        View returnView = inflater.inflate(
                R.layout.signin_screen, container, false);
        mScrollView = (ScrollView)returnView.findViewById(R.id.SI_scrollView);


        final SSActivity activity = getSSActivity();

        facebookSignin = (Button)returnView.findViewById(R.id.SI_facebook);
        facebookSignin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity != null) {
                    // This button's own login path ends the whole sub-task on completion, while
                    // onFacebookLogin only pops one screen.
                    FacebookHelper.getInstance().login(activity, new FacebookHelper.OnLoginComplete() {
                        public void onLoginComplete() {
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    ScreenManager.endSubTask(getSSActivity());
                                }
                            };
                            activity.runOnUiThread(runnable);
                        }
                    }, true);
                }
            }
        });
        twitterSignin = (Button)returnView.findViewById(R.id.SI_twitter);
        twitterSignin.setOnClickListener(this);
        velnemexCreate = (Button)returnView.findViewById(R.id.SI_velnemexCreate);

        // Scales the logo to 22x26 dp; on a density-2.0 screen the bounds become 44x52 pixels.
        // setCompoundDrawables draws with the drawable's own bounds, so setBounds must come first.
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        Drawable image = getResources().getDrawable(R.drawable.share_velnemex_logo);
        image.setBounds(0, 0, (int)(22 * outMetrics.density), (int)(26 *  outMetrics.density));
        velnemexCreate.setCompoundDrawables(image, null, null, null);

        velnemexCreate.setOnClickListener(this);
        velnemexSignin = (Button)returnView.findViewById(R.id.SI_velnemexSignin);
        velnemexSignin.setOnClickListener(this);
        username = (EditText)returnView.findViewById(R.id.SI_username);
        password = (EditText)returnView.findViewById(R.id.SI_password);

        forgotPassword = (TextView)returnView.findViewById(R.id.forgot_pw);
        final SSAPI api = getSSActivity().getApp().getApi();

        // The forgot-password link is wired up only when both the activity and the API exist;
        // otherwise tapping it does nothing.
        if (activity != null && api != null) {
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.forgot_password_dlg, null);
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle("Reset Password");
                    alert.setView(dialogView);
                    final EditText userInput = (EditText) dialogView.findViewById(R.id.email_address);
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final String emailAddr = userInput.getText().toString();
                            // An empty address just closes the dialog, and no request is sent.
                            if (TextUtils.isEmpty(emailAddr)) {
                                return;
                            }
                            // The request arguments hold only the "email" key.
                            Map method = new HashMap() {{
                                put("email", emailAddr);
                            }};
                            apiCallback callback = new apiCallback() {
                                @Override
                                public void methodCallback(SSMap response) {

                                }

                                @Override
                                public void collectionCallback(String id, SSMap response) {

                                }

                                @Override
                                public void apiCallback(SSMap response) {
                                    // Replies for any other method are ignored.
                                    String receivedMethod = response.getString("method");
                                    if ("users.requestPasswordReset".equals(receivedMethod)) {
                                        // The request counts as failed if the response has a
                                        // non-empty "error" map or its "result" holds a non-empty
                                        // "paramErrors" list. For example,
                                        // {response:{result:{paramErrors:[x]}}} shows "Failed". A
                                        // reply with no "response" map at all shows "Sent".
                                        boolean error = false;
                                        SSMap valSet = response.getMap("response");
                                        if (valSet != null) {
                                            Map errorDic = (Map)valSet.getObject("error");
                                            if (errorDic != null && errorDic.size() > 0) {
                                                error = true;
                                            }
                                            valSet = valSet.getMap("result");
                                            if (valSet != null) {
                                                ArrayList paramErrors = (ArrayList)valSet.getObject("paramErrors");
                                                if (paramErrors != null && paramErrors.size() > 0) {
                                                    error = true;
                                                }
                                            }
                                        }
                                        if (error) {
                                            // Dialogs from this callback are posted through
                                            // runOnUiThread, like every other UI change this
                                            // screen makes from API replies.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                                    alert.setTitle("Failed").setMessage("Password reset request failed.  Are you sure that's your email address?")
                                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                }
                                                            });
                                                    alert.create().show();
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                                    alert.setTitle("Sent").setMessage("Password reset request sent.")
                                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                }
                                                            });
                                                    alert.create().show();
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            // The reply is handled by the inline callback above, which only
                            // reports success or failure to the user.
                            api.addRequestWhenConnected("users.requestPasswordReset", method, callback);
                        }
                    });
                    alert.create().show();
                }
            });
        }

        closeButton = (ImageView)returnView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no target, tapping close does nothing. With one, the target is activated as
                // a new top screen, and closeArg is passed back under "close_arg".
                if (closeBack != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("close_arg", closeArg);
                    ScreenManager.activateScreen(getSSActivity(), closeBack, bundle, ScreenManager.ActivateFlags.NEW_TOP);
                }
            }
        });

        return returnView;
    }

    @Override
    public void onShowActionBar() {
        // Hides the support action bar instead of showing it, so this hook keeps the bar hidden on
        // this screen.
        ActionBar actionBar = getSSActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes back whenever a close target exists, so the user can leave only
        // through the close button.
        if (closeBack != null) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with the removal in onStop, so login results are requested only
        // while the fragment is started.
        mAPI.notifyMeOfMethodResult(this, "users.login", new HashMap<>());
    }

    @Override
    public void onStop() {
        super.onStop();

        mAPI.stopNotifyingOfMethodResult(this, "users.login");
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by comparing the view with the stored button references; a view
        // that matches none of them does nothing.
        Bundle options = new Bundle();
        if (currentGameId > 0) {
            options.putInt("gameId", currentGameId);
        }
        if (v == twitterSignin) {
            mAPI.getSocialAPI().twitterSignin(getSSActivity(), true);
        }
        else if (v == velnemexCreate) {
            SSActivity act = getSSActivity();
            // Only a MainActivity host can show the sign-up panel; any other host ignores the tap.
            if (act != null && act instanceof MainActivity) {
                MainActivity mainAct = (MainActivity)act;
                mainAct.showSignUpPanel(true);
            }
        }
        else if (v == velnemexSignin) {
            // Reads both fields at click time; empty values are rejected inside attemptSSLogin.
            attemptSSLogin(username.getText().toString(), password.getText().toString());
        }
    }

    @Override
    public void apiCallback(final SSMap response) {
        // If getSSActivity returns null, nothing happens, and the loading screen is not hidden
        // either.
        final SSActivity activity = getSSActivity();
        if (activity != null) {
            Runnable run = new Runnable() {
                public void run() {
                    // The loading screen is hidden for every reply, before the method name is
                    // checked.
                    activity.showLoadingScreen(false);
                }
            };
            activity.runOnUiThread(run);

            String method = response.getString("method");
            // Success needs a non-empty "userIds" list under response.result and mAPI reporting a
            // registered user. For example, a reply with userIds [] falls through to the failure
            // dialog.
            if ("users.login".equals(method)) {
                SSMap valSet = response.getMap("response");
                if (valSet != null)
                {
                    SSMap result = valSet.getMap("result");
                    if (result != null) {
                        ArrayList userIds = (ArrayList) result.getObject("userIds");
                        if (userIds != null && userIds.size() > 0)
                        {
                            // TRICKY:  make sure we're logged in as a registered user!
                            if (mAPI.isRegisteredUser()) {
                                Runnable endSubTask = new Runnable() {
                                    public void run() {
                                        ScreenManager.endSubTask(getSSActivity());
                                    }
                                };
                                activity.runOnUiThread(endSubTask);
                                return;
                            }
                        }
                    }
                }

                // If we're still here, something else bad happened
                Runnable showError = new Runnable() {
                    public void run() {
                        // This failure dialog has a title but no message, unlike the empty-field
                        // dialog in attemptSSLogin.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Login Failed");
                        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                };
                activity.runOnUiThread(showError);
            }
        }
    }

    /**
     * Empty hooks from the API callback interface; this screen acts only in apiCallback.
     */
    @Override
    public void methodCallback(SSMap method) {

    }

    @Override
    public void collectionCallback(String collection, SSMap object) {

    }
}
