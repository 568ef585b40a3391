/*
 * Stand-in for LoginManager of the Facebook Android SDK (Facebook log-in needs a registered app's
 * keys; not served here). There is no Facebook here: each log-in signs in a local account kept on
 * this device. It makes a new AccessToken for it ("local.<account id>.<nonce>", which the stand-in
 * server reads as that Facebook user's log-in), sets it and the account's Profile as current, and
 * hands the registered callback, on the main thread, a LoginResult with that token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final String PREFS = "com.facebook.stand_in";
    private static final String KEY_ACCOUNT_ID = "local_account_id";
    private static final String LOCAL_ACCOUNT_NAME = "Local account";
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        logInLocalAccount(activity);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logInLocalAccount(activity);
    }

    private void logInLocalAccount(Activity activity) {
        Context context = activity.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String accountId = prefs.getString(KEY_ACCOUNT_ID, null);
        if (accountId == null) {
            accountId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ACCOUNT_ID, accountId).apply();
        }
        final AccessToken accessToken = new AccessToken("local." + accountId + "." + UUID.randomUUID());
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(accountId, LOCAL_ACCOUNT_NAME));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }
}
