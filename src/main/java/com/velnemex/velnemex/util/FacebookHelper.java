/*
 * Runs a two-stage Facebook login and lets the user choose where a post goes: their own account or
 * a page they manage. One lazily created instance registers a single SDK login callback. A read
 * login for "email" is followed half a second later by a publish login. The publish step saves the
 * profile and token and, when linking was requested and the activity is still alive, sends the
 * token to the app API as "users.login" and then either runs the caller's completion callback or
 * opens the post-location dialog. The current activity (held weakly), login stage, target listener
 * and completion callback are instance fields shared by these callbacks, so each entry point sets
 * them before the SDK calls back. Account data is stored as JSON in private shared preferences,
 * and the host activity must forward onActivityResult so the SDK can deliver results.
 */
package com.velnemex.velnemex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
    private static FacebookHelper instance;
    /**
     * Created in initialize and fed by onActivityResult; the SDK delivers login results to the
     * registered callback through it.
     */
    private static CallbackManager facebookCallbackManager;
    /**
     * Dialog labels that also act as sentinels: a selection is matched by its text first, so a
     * page with exactly this name would be handled as the action.
     */
    private static final String ADD_FACEBOOK_PAGE = "Add Facebook Page";
    private static final String ADD_ACCOUNT = "Add Facebook Account";
    /**
     * Replaced as a whole by loadFacebookData, so any of its fields, pages included, can be null
     * after a load.
     */
    private FacebookData facebookData;
    /**
     * Cleared after a cancel, an error, or a linked publish completion, so a later login without a
     * callback falls through to the dialog.
     */
    private OnLoginComplete onLoginComplete;
    private boolean linkFacebook;
    /**
     * Chooses which branch onSuccess takes; login sets READ and loginPublish sets PUBLISH before
     * each SDK call.
     */
    private LoginType currentLoginType;
    private SelectedTargetListener currentSelectedTargetListener;
    /**
     * Held weakly so the singleton does not keep a finished activity alive; every use checks get()
     * for null first.
     */
    private WeakReference<SSActivity> currentActivity;
    private final String TAG = FacebookHelper.class.getSimpleName();

    enum LoginType {
        READ, PUBLISH
    }


    /**
     * Run in place of the post-location dialog once a linked login has completed.
     */
    public interface OnLoginComplete {
        public void onLoginComplete();
    }

    /**
     * Pages report their id, the page token and true; the user's own account reports a null id,
     * the publish token and false.
     */
    public interface SelectedTargetListener {
        public void onSelectedTarget(String id, String token, boolean fromAccessToken);
    }

    /**
     * One managed page from the Graph "/me/accounts" result; its name is the key that
     * findFacebookPage matches on.
     */
    private class FacebookPage {
        String accessToken;
        String id;
        String name;
    }

    /**
     * Serialized whole with Gson into the "fb_data" preferences under the key "data".
     */
    private class FacebookData {
        AccessToken readToken;
        AccessToken publishToken;
        String userId;
        String name;
        ArrayList<FacebookPage> pages;
    }

    private FacebookHelper() {
        facebookData = new FacebookData();
        linkFacebook = false;
    }

    /**
     * The first call creates the instance and runs initialize, so the SDK and the login callback
     * exist before any login starts.
     */
    static public FacebookHelper getInstance() {
        if(instance == null) {
            instance = new FacebookHelper();
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {
        FacebookSdk.sdkInitialize(VelneMexApplication.getAppContext());
        facebookCallbackManager = CallbackManager.Factory.create();
        facebookData.pages = new ArrayList<>();
        // Registered only once, so this one callback serves both login stages and tells them apart
        // by currentLoginType.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        switch (currentLoginType) {
                            case READ:
                                // The read token is later used by choosePage for the Graph request
                                // and by choosePostLocation to decide whether an account is
                                // stored.
                                facebookData.readToken = loginResult.getAccessToken();

                                // Ask for publish permissions shortly after the read login
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loginPublish();
                                    }
                                }, 500);

                                break;
                            case PUBLISH:
                                loggedInWithPublishComplete(currentSelectedTargetListener);
                                break;
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancel also runs the completion step, which saves data only if the SDK
                        // has a current profile, and then drops the completion callback.
                        loggedInWithPublishComplete(currentSelectedTargetListener);
                        onLoginComplete = null;
                    }

                    @Override
                    public void onError(FacebookException error) {
                        SSActivity activity = currentActivity.get();
                        if (activity != null) {
                            Toast.makeText(activity, "Facebook Login Failed...", Toast.LENGTH_SHORT).show();
                        }
                        onLoginComplete = null;
                    }
                }
        );
    }

    /**
     * Does nothing when the SDK has no current profile. Otherwise it stores the token, name and
     * id, and the rest runs only when linking was requested and the activity is still alive.
     */
    private void loggedInWithPublishComplete(final SelectedTargetListener selectedTargetListener) {
        Profile profile = Profile.getCurrentProfile();

        if (profile != null) {
            facebookData.publishToken = AccessToken.getCurrentAccessToken();
            facebookData.name = profile.getName();
            facebookData.userId = profile.getId();
            saveFacebookData();

            if (linkFacebook) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("facebookAuthData", facebookData.publishToken.getToken());
                SSActivity activity = currentActivity.get();
                if (activity != null) {

                    VelneMexApplication app = VelneMexApplication.getInstance(activity);
                    if (app != null) {
                        SSAPI api = app.getApi();
                        if (api != null) {
                            // The response is ignored; the next step does not wait for or depend
                            // on this request.
                            api.addBinaryRequest("users.login", parameters, null, 0, new apiCallback() {
                                @Override
                                public void methodCallback(SSMap response) {

                                }

                                @Override
                                public void apiCallback(SSMap response) {

                                }

                                @Override
                                public void collectionCallback(String collectionType, SSMap response) {

                                }
                            });
                        }
                    }

                    // Without a completion callback the user goes straight on to choosing a post
                    // target.
                    if (onLoginComplete == null) {
                        choosePostLocation(activity, selectedTargetListener);
                    } else {
                        onLoginComplete.onLoginComplete();
                    }

                    onLoginComplete = null;
                }
            }
        }
    }

    /**
     * Must be called from the host activity's onActivityResult; otherwise the registered callback
     * never fires.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * If the activity is gone, the stage stays READ and no publish login starts.
     */
    private void loginPublish() {
        final SSActivity activity = currentActivity.get();
        if (activity == null) return;

        // Set before the SDK call so the success callback takes the publish branch.
        currentLoginType = LoginType.PUBLISH;
        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList());
    }

    /**
     * With linking off, the later publish step only saves data and opens no dialog.
     */
    public void login(SSActivity activity) {
        login(activity, null, false);
    }

    public void login(SSActivity activity, OnLoginComplete onLoginComplete, boolean linkFacebook) {
        // Clears the SDK's current token and profile so the following login starts signed out.
        LoginManager.getInstance().logOut();
        currentActivity = new WeakReference<>(activity);
        this.linkFacebook = linkFacebook;
        this.onLoginComplete = onLoginComplete;
        currentLoginType = LoginType.READ;
        LoginManager.getInstance().logIn(activity, Arrays.asList("email"));
    }

    /**
     * Needs an activity to reach shared preferences, hence it stores one first. The empty userId
     * makes registeredFacebookUser return false.
     */
    public void clear(SSActivity activity) {
        currentActivity = new WeakReference<>(activity);

        facebookData.userId = "";
        facebookData.name = "";
        facebookData.readToken = null;
        facebookData.publishToken = null;
        facebookData.pages = new ArrayList<>();
        saveFacebookData();
    }

    /**
     * Linear search by exact name; with duplicate names the first saved page wins. Returns null
     * for a null name or list.
     */
    private FacebookPage findFacebookPage(String pageName) {
        if (pageName == null || facebookData.pages == null) return null;

        for (FacebookPage facebookPage : facebookData.pages) {
            if (pageName.equals(facebookPage.name)) {
                return facebookPage;
            }
        }

        return null;
    }

    // This will show a dialog asking user where to post facebook post
    public void choosePostLocation(final SSActivity activity, final SelectedTargetListener selectedTargetListener) {
        if (activity == null) return;

        currentActivity = new WeakReference<>(activity);
        // Reloads saved data so the dialog lists pages chosen earlier; if nothing is stored, the
        // in-memory data stays.
        loadFacebookData();

        // Kept in a field so the page-list dialog, reached later via choosePage, can report the
        // chosen page.
        currentSelectedTargetListener = selectedTargetListener;
        // The dialog is built on the UI thread, whichever thread calls this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // There are three cases!
                // If no facebook auth stored then add option to allow it and then "Choose Page" will appear. Selected target will be token.
                // If facebook auth exists then display that options.
                // If facebook auth exists AND selected "choose page" then display all of these options. Selected target will be page id.
                final ArrayList<CharSequence> choiceList = new ArrayList<>();
                // Indexed in parallel with choiceList. The trailing "Add Facebook Page" entry gets
                // no flag, which is fine because its label is matched before isPage is read.
                final ArrayList<Boolean> isPage = new ArrayList<>();

                if (facebookData.readToken != null) { // is our Facebook token stored in sharedPreference
                    // The own-account entry appears only if the SDK has a current profile, and it
                    // comes before any saved pages.
                    Profile profile = Profile.getCurrentProfile();
                    if (profile != null) {
                        choiceList.add(profile.getName());
                        isPage.add(false);
                    }

                    if (facebookData.pages != null) {
                        for (FacebookPage page : facebookData.pages) { // pages saved earlier
                            choiceList.add(page.name);
                            isPage.add(true);
                        }
                    }
                    choiceList.add(ADD_FACEBOOK_PAGE);
                } else {
                    // Without a stored read token, the only choice offered is to log in.
                    choiceList.add(ADD_ACCOUNT);
                    isPage.add(false);
                }

                new MaterialDialog.Builder(activity)
                        .title("Where would you like to post to?")
                        .items(choiceList.toArray(new CharSequence[choiceList.size()]))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                String resString = text.toString();
                                if (ADD_ACCOUNT.equals(resString)) {
                                    login(activity);
                                } else if (ADD_FACEBOOK_PAGE.equals(resString)) {
                                    choosePage();
                                } else if (selectedTargetListener != null){
                                    // The same index is valid in both lists, because an entry and
                                    // its flag are added together.
                                    if (isPage.get(which)) {
                                        FacebookPage page = findFacebookPage(choiceList.get(which).toString());
                                        String id = page.id;
                                        String accessToken = page.accessToken;
                                        if (page != null && currentSelectedTargetListener != null) {
                                            currentSelectedTargetListener.onSelectedTarget(id, accessToken, true);
                                        }
                                    } else {
                                        // Posting as the user passes no id and the stored publish
                                        // token.
                                        selectedTargetListener.onSelectedTarget(null, facebookData.publishToken.getToken(), false);
                                    }
                                }
                            }
                        })
                        .itemsGravity(GravityEnum.CENTER)
                        .titleGravity(GravityEnum.CENTER)

                        .negativeText("Cancel")


                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        }).show();
            }
        });
    }

    /**
     * Leaves the current data in place when the activity is gone or nothing has been stored. It is
     * synchronized with saveFacebookData so a load never interleaves with a save.
     */
    private synchronized void loadFacebookData() {
        SSActivity activity = currentActivity.get();
        if (activity != null) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("fb_data", Context.MODE_PRIVATE);
            String json = sharedPreferences.getString("data", "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                facebookData = gson.fromJson(json, FacebookData.class);
            }
        }
    }

    /**
     * Writes the whole object as JSON. apply() stores it asynchronously, and nothing is written
     * when the activity is gone.
     */
    private synchronized void saveFacebookData() {
        SSActivity activity = currentActivity.get();
        if (activity != null) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("fb_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Gson gson = new Gson();

            String json = gson.toJson(facebookData);
            editor.putString("data", json);
            editor.apply();
        }
    }

    /**
     * Lists only pages not yet saved, matched by name. Choosing one adds it to the saved pages and
     * reports it to the current target listener.
     */
    private void showPageList(final SSActivity activity, final ArrayList<FacebookPage> allFacebookPages) {
        ArrayList<CharSequence> pageList = new ArrayList<>();
        // pages shown in the dialog, in the same order as pageList
        final ArrayList<FacebookPage> shownPages = new ArrayList<>();
        for (FacebookPage page : allFacebookPages) {
            if (findFacebookPage(page.name) == null) {
                pageList.add(page.name);
                shownPages.add(page);
            }
        }

        // Reached when no page has CREATE_CONTENT or every such page is already saved.
        if (pageList.size() < 1) {
            new AlertDialog.Builder(activity)
                    .setMessage("Couldn't find any Facebook pages you can post to...")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leads back to the post-location chooser instead of closing
                            // the flow.
                            choosePostLocation(activity, currentSelectedTargetListener);
                        }
                    }).show();
        } else {
            new MaterialDialog.Builder(activity)
                    .title("Which page would you like to post to?")
                    .items(pageList.toArray(new CharSequence[pageList.size()]))
                    .itemsCallback(
                            new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    FacebookPage page = shownPages.get(which);
                                    String id = page.id;
                                    String accessToken = page.accessToken;
                                    if (facebookData.pages == null) {
                                        facebookData.pages = new ArrayList<>();
                                    }
                                    // Saving the page makes it appear directly in the
                                    // post-location dialog next time.
                                    facebookData.pages.add(page);
                                    saveFacebookData();
                                    if (currentSelectedTargetListener != null) {
                                        currentSelectedTargetListener.onSelectedTarget(id, accessToken, true);
                                    }
                                }
                            })
                    .itemsGravity(GravityEnum.CENTER)
                    .titleGravity(GravityEnum.CENTER)

                    .negativeText("Cancel")


                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Checks the in-memory data, which is loaded from preferences only in choosePostLocation.
     */
    public boolean registeredFacebookUser() {
        return !TextUtils.isEmpty(facebookData.userId);
    }

    // Making a GraphRequest for the list of pages the user can post to
    private void choosePage() {
        Bundle params = new Bundle();
        params.putString("access_token", facebookData.readToken.getToken());
        GraphRequest graphRequest = new GraphRequest(facebookData.readToken, "/me/accounts?access_token=" + facebookData.readToken.getToken(), params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    // On an error, only a log entry is written and no dialog appears.
                    Log.e("Error", error.getErrorMessage());
                } else {
                    JSONObject object = response.getJSONObject();
                    try {
                        JSONArray array = object.getJSONArray("data");
                        ArrayList<FacebookPage> filteredArray = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject pageObject = array.getJSONObject(i);
                            if (pageObject != null) {
                                FacebookPage page = new FacebookPage();
                                page.accessToken = pageObject.getString("access_token");
                                page.id = pageObject.getString("id");
                                page.name = pageObject.getString("name");
                                // A page missing any of these keys throws JSONException, which
                                // ends parsing for the whole list, and no dialog is shown.
                                JSONArray perms = pageObject.getJSONArray("perms");
                                for (int j = 0; j < perms.length(); j++) {
                                    // Keeps only pages whose perms include CREATE_CONTENT; the
                                    // break adds each page at most once.
                                    if ("CREATE_CONTENT".equals(perms.getString(j))) {
                                        filteredArray.add(page);
                                        break;
                                    }
                                }
                            }
                        }
                        SSActivity activity = currentActivity.get();
                        if (activity != null) {
                            showPageList(activity, filteredArray);
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        });

        // Returns immediately; the page list opens later from the callback if the activity still
        // exists.
        graphRequest.executeAsync();
    }

}
