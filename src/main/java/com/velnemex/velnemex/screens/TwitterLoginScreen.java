/*
 * Runs a Twitter OAuth sign-in inside a WebView fragment. onCreateView fetches a request token on
 * a background thread, then loads its authentication page on the UI thread. The WebViewClient
 * catches the custom callback URL and passes it to handleTwitterCallback. That method trades the
 * verifier for an access token off the UI thread, opens the social session and may record a shared
 * game, then broadcasts "evt_twitter_login" and ends the sub task. The request token field links
 * the two steps, and the callback can only come after it is set, because the page loads only then.
 */
package com.velnemex.velnemex.screens;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.util.LoginKeyboardWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginScreen extends SSFragment implements View.OnClickListener {

    private Button closeButton;
    /**
     * Written by the background task in onCreateView and read by the token exchange in
     * handleTwitterCallback.
     */
    private RequestToken twitterRequestToken;
    private LoginKeyboardWebView myWebView;
    protected String launchType;


    /**
     * Starts as an empty Bundle so later reads see a value before setArguments runs. It is
     * replaced by setArguments or by the saved state.
     */
    private Bundle arguments = new Bundle();

    @Override
    public void setArguments(Bundle arguments)
    {
        this.arguments = arguments;
        launchType = arguments.getString("type");
        if(launchType == null)
        {
            launchType = "";
        }
        // "type" is moved into launchType and then removed, so only the share data stays in the
        // bundle. For example, {type:"x", responseType:"sharePage", gameId:5} leaves launchType
        // "x" and {responseType, gameId}. onSaveInstanceState writes "type" back on its own.
        arguments.remove("type");
    }

    /**
     * Reads oauth_verifier from the callback query string. With no verifier, the token exchange is
     * skipped, but the onboard flag, the broadcast and the end of the sub task still run, on the
     * calling thread.
     */
    public void handleTwitterCallback(String callbackUrl)
    {
        myWebView.clearHistory();

        Uri url = Uri.parse(callbackUrl);
        String oauthVerifier = url.getQueryParameter("oauth_verifier");

        final SSActivity finalActivity = getSSActivity();

        // A detached fragment returns here with no broadcast and no screen change.
        if(finalActivity == null)
        {
            return;
        }

        // call twitter API to log in async
        if (oauthVerifier != null) {

            // The token exchange is a network call, so it runs off the main thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    AccessToken accessToken = null;
                    try {
                        // A TwitterException leaves accessToken null, which skips the session and
                        // share steps below. The onboard flag and broadcast still follow.
                        accessToken = mAPI.getSocialAPI().getTwitter().getOAuthAccessToken(twitterRequestToken, oauthVerifier);
                    } catch (TwitterException e) {
                        e.printStackTrace();
                    }

                    if(accessToken != null) {
                        Map twitterMap = mAPI.getSocialAPI().twitterSessionOpened(accessToken, launchType);

                        // handle share response
                        if (arguments != null) {
                            String responseType = arguments.getString("responseType");
                            if (responseType != null) {

                                // Only the "sharePage" response records a game. getInt gives 0
                                // when "gameId" is absent.
                                if (responseType.compareTo("sharePage") == 0) {

                                    // build a game collection entry for the shared game
                                    final Map<Object, Object> game = new HashMap<>();
                                    game.put("gameId", arguments.getInt("gameId"));
                                    game.put("_shareOnTW", twitterMap.get("accessToken"));

                                    //import data
                                    try {
                                        final SSMap gameMap = new SSMap();
                                        // Wraps the entry as gameCollection, then list, then
                                        // [game]. importCollectionData and the collection
                                        // listeners get this same map.
                                        gameMap.map = new HashMap() {{
                                            put("gameCollection", new HashMap() {{
                                                put("list", new ArrayList() {{
                                                    add(game);
                                                }});
                                            }});
                                        }};
                                        finalActivity.getApp().getApi().collectionMan.importCollectionData(gameMap);

                                        // notify collection listeners
                                        finalActivity.getApp().getApi().collectionMan.notifyCollectionListeners(gameMap);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    mAPI.setThirdPartyOnboardCheck(true);
                    // This runnable runs on a background thread, so the broadcast and screen
                    // change are posted to the UI thread.
                    finalActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // broadcast
                            Intent broadcastIntent = new Intent("evt_twitter_login");
                            LocalBroadcastManager.getInstance(finalActivity).sendBroadcast(broadcastIntent);

                            ScreenManager.endSubTask(finalActivity);
                        }
                    });

                }
            });

        } else {

            mAPI.setThirdPartyOnboardCheck(true);

            // broadcast
            Intent broadcastIntent = new Intent("evt_twitter_login");
            LocalBroadcastManager.getInstance(getSSActivity()).sendBroadcast(broadcastIntent);

            ScreenManager.endSubTask(finalActivity);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.twitter_login_screen, container, false);


        // When restoring, the whole saved bundle becomes arguments, and "type" is taken out just
        // as setArguments does.
        if(savedInstanceState != null)
        {
            arguments = savedInstanceState;
            launchType = savedInstanceState.getString("type");
            if(launchType == null)
            {
                launchType = "";
            }
            savedInstanceState.remove("type");
        }

        // A null launchType means neither setArguments nor saved state supplied one. The fragment
        // then switches to the default screen and returns the view without setting up the WebView.
        if(launchType == null)
        {
            ScreenManager.activateScreen(getSSActivity(), AppScreen.DEFAULT, ScreenManager.ActivateFlags.NEW_TOP);
            return view;

        }

        myWebView = (LoginKeyboardWebView) view.findViewById(R.id.TW_webView);
        myWebView.clearHistory();
        myWebView.clearCache(true);



        closeButton = (Button) (view.findViewById(R.id.TW_closeButton));
        closeButton.setOnClickListener(this);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {

                // Only URLs with the callback prefix go to handleTwitterCallback. Every other URL
                // loads in the same WebView. Both branches return true, so the WebView never
                // navigates on its own.
                if (url != null && url.startsWith("myapptwittercallback:///myapp")) {

                    handleTwitterCallback(url);

                } else {
                    view.loadUrl(url);
                    return true;
                }
                return true;
            }


        });

        // The activity is captured on the UI thread and null-checked in the task before posting
        // back to it.
        final Activity activity = getActivity();

        //Get the Twitter connect page
        //and set current URL to oauth getcallback
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    //invalidate session to ensure new asyncToken is requested
                    mAPI.getSocialAPI().getTwitter().setOAuthAccessToken(null);

                    // This callback URL matches the prefix the WebViewClient watches for.
                    twitterRequestToken = mAPI.getSocialAPI().getTwitter().getOAuthRequestToken("myapptwittercallback:///myapp");

                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myWebView.loadUrl(twitterRequestToken.getAuthenticationURL());
                            }
                        });
                    }
                } catch (TwitterException e) {
                    e.printStackTrace();
                }

            }
        });



        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the action bar on each resume so the login page fills the screen.
        getSSActivity().hideActionBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(arguments != null)
        {
            // Only String and Integer values are copied, and values of other types are dropped on
            // recreation.
            for(Object keyObject: arguments.keySet())
            {
                if(keyObject != null && keyObject instanceof String)
                {
                    Object value = arguments.get((String) keyObject);
                    if(value instanceof String)
                    {
                        outState.putString((String) keyObject, (String)value);
                    }
                    else if(value instanceof Integer)
                    {
                        outState.putInt((String) keyObject, (Integer)value);
                    }
                }

            }

            if(launchType != null) {
                // launchType is written back under "type" because that key was removed from
                // arguments.
                outState.putString("type", launchType);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Closing ends the sub task without the broadcast or the onboard flag that a completed
        // callback sends.
        ScreenManager.endSubTask(getSSActivity());

    }
}
