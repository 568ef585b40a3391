package com.velnemex.velnemex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnemex.velnemex.screens.FacebookLoginScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TwitterLoginScreen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Manages facebook and twitter interactions.
 * <p/>
 * - talks to Twitter using twitter4j wrapper.
 * <p/>
 * We keep track of facebook and twitter accounts that are logged in on the user's device, so that
 * posts can be shared to the chosen accounts.
 * <p/>
 * Also deals with general interfacing with the VelneMex server concerning social activity.
 */
public class SocialAPI implements apiCallback {
    private final String TAG = "SocialAPI";
    protected Twitter twitter;

    public static final String EVT_FACEBOOK_LOGIN = "evt_facebook_login";
    public static final String EVT_TWITTER_LOGIN = "evt_twitter_login";

    public static final int SOCIAL_TYPE_FACEBOOK = 1;
    public static final int SOCIAL_TYPE_TWITTER = 2;

    SSAPI mAPI;                 // our cached pointer to the VelneMex API

    /**
     * Holds "facebookUsers" and "twitterUsers", each a list of per-account maps. The whole map is
     * stored as JSON under "users" in the "social" preferences.
     */
    Map users;                  // accounts stored on device -- FB, TW



    /**
     * Constructor
     * <p/>
     * once we are created, read in saved Fb and TW account data
     * and set up our TW4J instance ready for use.
     */
    public SocialAPI(SSAPI api) {

        mAPI = api;
        users = new HashMap();
        // users must be set before this call. On a missing context or a parse exception,
        // readAccountInfo returns without assigning it.
        readAccountInfo();

        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
    }

    /**
     * return just the Facebook accounts that we know about
     */

    public ArrayList getFacebookAccounts() {
        // A stored list is returned live, so changes to it change the account state. The empty
        // fallback list is not attached to users, so anything added to it is never stored.
        ArrayList accts = (ArrayList) users.get("facebookUsers");
        if (accts == null) {
            accts = new ArrayList();
        }
        return accts;
    }

    /**
     * return just the Twitter accounts that we know about
     */

    public ArrayList getTwitterAccounts() {
        ArrayList accts = (ArrayList) users.get("twitterUsers");
        if (accts == null) {
            accts = new ArrayList();
        }
        return accts;
    }


    /**
     * clear any current TW session and launch the TW login UI
     */

    public Boolean twitterSignin(SSActivity activity, Boolean forLogin) {
        // Session cookies and the shared access token are cleared so the login screen cannot reuse
        // a previous Twitter session. forLogin must not be null because it is unboxed below.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();

        twitter.setOAuthAccessToken(null);

        Bundle args = new Bundle();
        if (forLogin) {
            args.putString("type", "forLogin");
        }

        ScreenManager.activateScreen(activity, new TwitterLoginScreen(), args);

        return true;
    }

    /**
     * start the facebook login process - launch the FB login UI
     */

    public Boolean facebookSignin(SSActivity activity, Bundle args, Boolean forLogin) {
        // The bundle is copied so the caller's args never gain the "type" entry.
        Bundle fbArgs = new Bundle(args);
        if (forLogin) {
            fbArgs.putString("type", "forLogin");
        }
        ScreenManager.activateScreen(activity, new FacebookLoginScreen(), fbArgs);
        return true;
    }


    /**
     * return the twitter object (wrapper for twitter4j)
     */

    public Twitter getTwitter() {
        return this.twitter;
    }


    /**
     * save some status information about a newly opened twitter session.
     * the accessToken is a combination of oauth_token and oauth_token_secret
     * <p/>
     * returns a dictionary reflecting the TW object that we saved, if that was
     * successfully handled, else null.
     */

    public Map twitterSessionOpened(AccessToken token, String args) {
        // Returns null if the token, the oauth token, the user id or the screen name is missing.
        // In those cases nothing is stored.
        Map twitterUser = null;
        Boolean success = true;

        if (token == null) {
            return null;
        }

        String oauth_token = token.getToken();
        String oauth_token_secret = token.getTokenSecret();


        if (oauth_token == null) {
            return null;
        }

        /* we retrieve the actual user name and ID of the account using TW4J apis */
        twitter.setOAuthAccessToken(token);
        long user_id = 0L;
        String screen_name = null;

        try {
            user_id = token.getUserId();
            // If this or showUser throws, screen_name stays null and the method returns null
            // below.
            twitter.getAccountSettings();
            User user = twitter.showUser(user_id);
            if (user != null) {
                screen_name = user.getScreenName();
            }
        } catch (TwitterException e) {
            e.printStackTrace();
        }

        /* string up the results for handing off to the VelneMex backend for login process */

        String authData = null;
        // Both values are required before anything is stored or sent. Example authData:
        // "oauth_token=abc&oauth_token_secret=def&user_id=42&screen_name=bob".
        if (user_id > 0 && screen_name != null) {
            authData = "oauth_token=" + oauth_token +
                    "&oauth_token_secret=" +
                    oauth_token_secret + "&user_id=" + user_id +
                    "&screen_name=" + screen_name;

            /* fill in dictionary with this information so we can remember the twitter
            *  login for future sharing, rather than needing to login again for sharing.
            */

            twitterUser = getTwitterUserFromToken(oauth_token);
            if (twitterUser == null) {
                twitterUser = newTwitterUserWithToken(oauth_token);
            }
            if (oauth_token_secret != null) {
                twitterUser.put("accessToken", oauth_token);
            }
            twitterUser.put("secret", oauth_token_secret);
            twitterUser.put("userId", user_id);
            if (screen_name != null) {
                twitterUser.put("username", screen_name);
                twitterUser.put("screenName", "@" + screen_name);
            } else {
                deleteTwitterUser(twitterUser);
            }

            // The account is stored right away so it stays available for sharing after a restart.
            storeAccountInfo();
        } else {
            success = false;
        }


        /* log us in to the VelneMex backend using this authentication data */
        if (success && authData != null) {
            // Only the exact string "forLogin" also logs in to the backend. Otherwise the account
            // is kept for sharing only, and the map is still returned.
            if (args != null && args.compareTo("forLogin") == 0) {
                Map reqArgs = new HashMap();
                reqArgs.put("twitterAuthData", authData);
                mAPI.addRequestWhenConnected("users.login", reqArgs, this);
            }
            return twitterUser;
        }

        return null;
    }


    /**
     * display a chooser that lets the user choose which twitter account to share text and optional
     * photo with.
     */

    public void showTwitterChooser(SSActivity activity, Bundle args, Fragment baseFragment, chooserCallback cb) {
        // args must not be null. The chooser type is written into the caller's bundle itself.
        FragmentManager manager = activity.getSupportFragmentManager();

        SocialChooserDialog chooser = new SocialChooserDialog();
        chooser.setParentFragment(baseFragment);
        chooser.setActivity(activity);
        args.putInt("chooserType", SocialAPI.SOCIAL_TYPE_TWITTER);
        chooser.setArguments(args);
        chooser.setChooserCallback(cb);
        chooser.setAccounts(this.getTwitterAccounts());
        chooser.show(manager, "twitterChooser");
    }


    /**
     * read saved social account state and restore our state (including logged-in facebook and
     * twitter accounts)
     */

    public void readAccountInfo() {

        Context ctx = VelneMexApplication.getAppContext();
        if (ctx == null) {
            Log.i(TAG, "null context in SocialAPI");
            return;
        }

        // Mode 0 is MODE_PRIVATE. The file name "social" and key "users" must match
        // storeAccountInfo.
        SharedPreferences settings = ctx.getSharedPreferences("social", 0);
        String inp0 = settings.getString("users", "");

        ObjectMapper mapper = new ObjectMapper();

        // Any IOException leaves users as it was before the call.
        try {
            users = (Map) mapper.readValue(inp0, new TypeReference<HashMap>() {
            });
        } catch (IOException e) {
        }
    }


    /**
     * return the facebook "screen name" (username) of the facebook account pertaining to this user,
     * if it is set and available.  It is stored during the login process, so can be checked to see if
     * one is available.
     */


    public String getFacebookScreenName() {
        // Returns the first non-null screenName among the Facebook entries, or "" when there is
        // none.
        if (users == null) {
            return "";
        }
        ArrayList list = (ArrayList) users.get("facebookUsers");

        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj == null || !(obj instanceof Map)) {
                    continue;
                }
                Map map = (Map) obj;
                String screenName = (String) map.get("screenName");
                if (screenName != null) {
                    return screenName;
                }
            }
        }
        return "";
    }


    /**
     * store a bundle of information about who is currently logged (FB/TW) in on this device.
     */

    public void storeAccountInfo() {
        Context ctx = VelneMexApplication.getAppContext();
        if (ctx == null) {
            Log.i(TAG, "null context in SocialAPI");
            return;
        }

        // apply() writes in the background. If serialization fails, the value stored before stays
        // in place.
        SharedPreferences settings = ctx.getSharedPreferences("social", 0);
        SharedPreferences.Editor editor = settings.edit();

        ObjectMapper mapper = new ObjectMapper();
        String output = null;
        try {
            output = mapper.writeValueAsString(users);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        if (output != null) {
            editor.putString("users", output);
            editor.apply();
        }
    }


    /**
     * remove a twitter account from the stored accounts
     */

    public void deleteTwitterUser(Map inp) {
        // ArrayList.remove matches with equals, so the first entry with equal contents is removed.
        // The change is not persisted; the caller has to call storeAccountInfo.
        ArrayList list = (ArrayList) users.get("twitterUsers");
        if (list == null) {
            return;
        }
        list.remove(inp);
    }


    /**
     * we are adding a new token.  Return the stored user for it, or add a new entry holding the
     * token and its creation date.
     */

    public Map newTwitterUserWithToken(String accessToken) {
        // An existing entry with this token is reused, so the same token is never added twice. A
        // new entry is not persisted here.
        Map user = getTwitterUserFromToken(accessToken);
        if (user != null) {
            return user;
        }

        ArrayList list = (ArrayList) users.get("twitterUsers");

        if (list == null) {
            users.put("twitterUsers", new ArrayList());
            list = (ArrayList) users.get("twitterUsers");
        }

        if (list == null) return null; // serious error -- would eventually crash
        user = new HashMap();
        user.put("accessToken", accessToken);
        list.add(user);
        // createDate is milliseconds since the epoch. It is set after add(), but it still lands in
        // the stored entry because the list holds this same map.
        user.put("createDate", new Date().getTime());

        return user;
    }


    /**
     * find a user in user map that matches with the same access token as one, and return it.
     * if nothing is found, return null.
     */

    public Map getTwitterUserFromToken(String token) {
        // token must not be null, since compareTo is called on it when any entry has an
        // accessToken. Matching is exact and case-sensitive.
        ArrayList list = (ArrayList) users.get("twitterUsers");
        if (list == null) {
            return null;
        }

        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj == null || !(obj instanceof Map)) {
                continue;
            }
            Map map = (Map) obj;
            String accessToken = (String) map.get("accessToken");
            if (accessToken != null && accessToken instanceof String) {
                if (accessToken.compareTo(token) == 0) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * invalidate our TW credentials
     */

    public Boolean twitterSignout(SSActivity activity) {
        // Clears only the cookies and the shared instance's token. The stored accounts stay, so
        // they can still be used for sharing.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        twitter.setOAuthAccessToken(null); // remove session, if any
        return true;
    }


    /**
     * given a game ID, we return a demarcated URL.
     * <p/>
     * Demarcation is a way of appending suffix info as a parameter to a URL so that when that
     * url is given to the player, the app can verify not only which game it links to, but the
     * point at which the URL was generated.  If the game has advanced since the URL was published,
     * the player will know to ask for an updated URL.
     */

    public String makeDemarcUrl(Integer gameId) {
        // The game fields are joined with no separators, so their order is part of the format the
        // link is checked against. Example: url U, segment 3, away 7, home 14, squad 2,
        // "football", teams 101 and 202 give "U&demarc=37142football101202".
        Map args = new HashMap();
        args.put("gameId", gameId);

        /* get basic URL for the game and return that if this is as far as we can go with complicating
           things */

        String url = mAPI.collectionMan.getValueAsString("game/url", args);
        if (url == null) {
            url = "";
        }

        try {

            // A value stored as a type other than Integer throws ClassCastException here. That is
            // caught below, and only the plain url is returned.
            Integer homeScore = (Integer) mAPI.collectionMan.getValue("game/lastScore" +
                    "/homeTeamScore", args);
            Integer awayScore = (Integer) mAPI.collectionMan.getValue("game/lastScore" +
                    "/awayTeamScore", args);
            Integer segmentId = (Integer) mAPI.collectionMan.getValue("game/lastScore" +
                    "/gameSegmentId", args);
            Integer homeSquadId = (Integer) mAPI.collectionMan.getValue("game" +
                    "/homeSquadId", args);
            String sportName = mAPI.collectionMan.getValueAsString("game" +
                    "/sportName", args);
            Integer homeTeamId = (Integer) mAPI.collectionMan.getValue("game" +
                    "/homeTeamId", args);
            Integer awayTeamId = (Integer) mAPI.collectionMan.getValue("game" +
                    "/awayTeamId", args);

            Integer freezeCode = (Integer) mAPI.collectionMan.getValue("game" +
                    "/lastScore/stoppageStatusId", args);
            Integer freezeSegmentId = (Integer) mAPI.collectionMan.getValue("game" +
                    "/lastScore/stoppageGameSegmentId", args);
            String freezeUntilTime = mAPI.collectionMan.getValueAsString("game" +
                    "/lastScore/stoppageUntilDateTime", args);

            /* strip spaces, colons and dashes from stoppageUntilDateTime so it doesn't
               break the syntax which will be used to parse this later.
            */

            if (freezeUntilTime != null && freezeUntilTime.length()>0) {
                freezeUntilTime = freezeUntilTime.replace(" ", "");
                freezeUntilTime = freezeUntilTime.replace(":", "");
                freezeUntilTime = freezeUntilTime.replace("-", "");
            }

            // Missing values become 0 or "", so %d never sees null and the field count stays
            // fixed.
            if (segmentId == null) {
                segmentId = 0;
            }
            if (homeScore == null) {
                homeScore = 0;
            }
            if (awayScore == null) {
                awayScore = 0;
            }
            if (homeSquadId == null) {
                homeSquadId = 0;
            }
            if (sportName == null) {
                sportName = "";
            }
            if (homeTeamId == null) {
                homeTeamId = 0;
            }
            if (awayTeamId == null) {
                awayTeamId = 0;
            }

            String demarcInfo = String.format("%s&demarc=%d%d%d%d%s%d%d", url,
                    segmentId, awayScore, homeScore, homeSquadId, sportName, homeTeamId,
                    awayTeamId);

            // The stoppage suffix is added only when a stoppageStatusId exists. Example: code 5,
            // segment 3, time "12:30:00" append "_5_3_123000".
            if (freezeCode != null) {
                if (freezeSegmentId == null) {
                    freezeSegmentId = 0;
                }
                if (freezeUntilTime == null) {
                    freezeUntilTime = "";
                }
                demarcInfo += String.format("_%d_%d_%s", freezeCode, freezeSegmentId,
                        freezeUntilTime);
            }
            return demarcInfo;

        } catch (Exception ex) {
            return url;
        }
    }


    /**
     * make the text version of what is to be posted to TW
     */

    public String makeTwitterPostText(Map descr) {
        // Returns null only for a null descr. If every part is empty, the result is "".
        if (descr == null || !(descr instanceof Map)) {
            return null;
        }


        Integer gameId = (Integer) descr.get("gameId");
        String baseText = (String) descr.get("userText");
        String description = (String) descr.get("scoreText");
        ArrayList hashTags = (ArrayList) descr.get("hashTags");
        String url = null;

        // The url is added only when includeGameUrl is TRUE and gameId is an Integer.
        Boolean addUrl = (Boolean) descr.get("includeGameUrl");

        if (addUrl != null && addUrl == true) {
            if (gameId != null && gameId instanceof Integer) {
                url = makeDemarcUrl((Integer) gameId);
            }
        }

        // The parts go in this order: user text, score text, url, hashtags. Empty parts are
        // skipped, and newlines appear only between parts.
        String text = "";

        if (baseText != null && baseText.length() > 0) {
            text += baseText;
        }

        if (description != null && description.length() > 0) {
            if (text.length() > 0) {
                text += "\n";
            }
            text += description;
        }

        if (url != null && url.length() > 0) {
            if (text.length() > 0) {
                text += "\n";
            }
            text += url;
        }

        String hashTagString = joinHashTags(hashTags);
        if (hashTagString != null && hashTagString.length() > 0) {
            if (text.length() > 0) {
                text += "\n";
            }
            text += hashTagString;
        }
        return text;
    }


    /**
     * make the text version of what is to be put into an SMS text
     */

    public String makeSMSPostText(Map descr) {
        if (descr == null || !(descr instanceof Map)) {
            return null;
        }


        Integer gameId = (Integer) descr.get("gameId");
        String baseText = (String) descr.get("userText");
        String description = (String) descr.get("scoreText");
        ArrayList hashTags = (ArrayList) descr.get("hashTags");
        String url = null;

        // Unlike the Twitter text, this uses the game's minUrl rather than the demarcated url.
        Boolean addUrl = (Boolean) descr.get("includeGameUrl");

        if (addUrl != null && addUrl == true) {
            if (gameId != null && gameId instanceof Integer) {
                Map callArgs = new HashMap();
                callArgs.put("gameId", gameId);
                url = mAPI.collectionMan.getValueAsString("game/minUrl", callArgs);
            }
        }

        String text = "";

        if (baseText != null && baseText.length() > 0) {
            text += baseText;
        }

        if (description != null && description.length() > 0) {
            if (text.length() > 0) {
                text += "\n";
            }
            text += description;
        }

        if (url != null && url.length() > 0) {
            if (text.length() > 0) {
                text += "\n";
            }
            text += url;
        }

        String hashTagString = joinHashTags(hashTags);
        if (hashTagString != null && hashTagString.length() > 0) {
            if (text.length() > 0) {
                text += "\n";
            }
            text += hashTagString;
        }
        return text;
    }


    /**
     * takes array list of hashtags unknown string length and joins them consecutively
     */

    public String joinHashTags(ArrayList array) {
        // Tags are joined with single spaces exactly as given, and no '#' is added. A null list
        // gives "". Elements must be Strings.
        String hashTagString = "";

        if (array == null) {
            return hashTagString;
        }

        int count = array.size();
        for (int i = 0; i < count; ++i) {
            String tag = (String) array.get(i);
            if (i == 0) {
                hashTagString = tag;
            } else {
                hashTagString += " " + tag;
            }
        }
        return hashTagString;
    }


    /**
     * post a message to the SMS service we support
     */

    public void postToSMS(SSActivity act, Map descr, ArrayList recipients) {
        Boolean success = false;

        // A null descr returns before any post status is reported.
        if (descr == null) {
            return;
        }

        String postText = makeSMSPostText(descr);
        if (postText != null) {
            try {

                String delimiter = ";";
                // Samsung devices get comma-separated recipients. All others get semicolons.
                if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                    delimiter = ",";
                }
                String addrs = "";
                for (Iterator<Map> iterator = recipients.iterator(); iterator.hasNext(); ) {
                    Map rcp = iterator.next();
                    String number = (String) rcp.get("number");
                    if (number != null) {
                        addrs += number + delimiter;
                    }
                }

                if (!TextUtils.isEmpty(addrs)) {
                    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(act);
                    // addrs is non-empty only after at least one number plus delimiter, so this
                    // drops the trailing delimiter. Example: "555;666;" becomes "555;666".
                    addrs = addrs.substring(0, addrs.length() - 1);

                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + addrs));
                    sendIntent.putExtra("sms_body", postText);
                    if (defaultSmsPackageName != null)    // Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
                    {
                        sendIntent.setPackage(defaultSmsPackageName);
                    }
                    act.startActivity(Intent.createChooser(sendIntent, "Choose SMS App"));
                    // Success means the chooser was started, not that a message was sent.
                    success = true;
                }
            } catch (Exception ex) {
                Log.e(TAG, "sms problem: " + ex);
            }
        }

        // *** report whether the post was successful.
        if (success) {
            mAPI.updatePostStatus(descr, "_SMSPostState", SocialPostStatus.STAT_SUCCESS);
        } else {
            mAPI.updatePostStatus(descr, "_SMSPostState", SocialPostStatus.STAT_FAILED);
        }
    }


    /**
     * given the description of text and image to post on TW, and the acount info (username and
     * auth token for that name) of which TW account to use, do it.
     * <p/>
     * We can even deliver a background photo if we have it.
     */

    public void postToTwitter(Map descr) {
        // A separate instance is used so posting does not change the shared instance's session.
        Twitter tw = new TwitterFactory().getInstance();
        tw.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

        // *** report our progress in posting.

        mAPI.updatePostStatus(descr, "_TWPostState", SocialPostStatus.STAT_INPROGRESS);

        String accessToken = (String) descr.get("shareOnTW");
        if (accessToken != null && accessToken.length() > 0) {
            /* find the saved TW user info pertaining to the auth token. */

            Map foundTwitterUser = null;

            ArrayList twitterUsers = getTwitterAccounts();
            Iterator it = twitterUsers.iterator();
            // There is no break, so the last account with a matching token wins.
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj == null || !(obj instanceof Map)) {
                    continue;
                }
                Map map = (Map) obj;
                String userToken = (String) map.get("accessToken");
                if (userToken != null && userToken.compareTo(accessToken) == 0) {
                    foundTwitterUser = map;
                }
            }


            if (foundTwitterUser != null) {

                // The secret may be null if it was never stored for this account.
                String accessTokenSecret = (String) foundTwitterUser.get("secret");

                AccessToken accessTokenObj = new AccessToken(accessToken, accessTokenSecret);

                // *** try to get backgroundphotofilename
                String backgroundPhotoFilename = (String) descr.get("twitterPhotoFilename");
                // twitterPhotoFilename takes precedence over backgroundPhotoFilename.
                if (backgroundPhotoFilename == null) {
                    backgroundPhotoFilename = (String) descr.get("backgroundPhotoFilename");
                }

                if (backgroundPhotoFilename != null) {
                    BitmapFactory.decodeFile(backgroundPhotoFilename);
                }

                File photoFile = null;
                try {
                    // With no filename, File(null) throws NullPointerException. The catch then
                    // leaves the post without media.
                    photoFile = new File(backgroundPhotoFilename);
                } catch (Exception ex) {
                    photoFile = null;
                }

                String postText = makeTwitterPostText(descr);
                if (postText != null) {
                    tw.setOAuthAccessToken(accessTokenObj);
                    try {
                        StatusUpdate statusUpdate = new StatusUpdate(postText);
                        if (photoFile != null) {
                            statusUpdate.setMedia(photoFile);
                        }

                        Status status = tw.updateStatus(statusUpdate);
                        if (status != null) {
                            mAPI.updatePostStatus(descr, "_TWPostState", SocialPostStatus.STAT_SUCCESS);
                        }
                    } catch (TwitterException e) {
                        e.printStackTrace();
                        mAPI.updatePostStatus(descr, "_TWPostState", SocialPostStatus.STAT_FAILED);
                    }
                }
            } else {
                mAPI.updatePostStatus(descr, "_TWPostState", SocialPostStatus.STAT_FAILED);
            }
        } else {
            mAPI.updatePostStatus(descr, "_TWPostState", SocialPostStatus.STAT_FAILED);
        }
    }

    /**
     * remove all past user settings (stored account info)
     */

    public void clearUserSettings() {
        // Removes both the Facebook and Twitter accounts and persists the empty map. The shared
        // Twitter token is not touched.
        users = new HashMap();
        storeAccountInfo();
    }

    /* we implement apiCallback here to receive results from user.login API attempts */

    @Override
    public void methodCallback(final SSMap results) {
    }

    @Override
    public void collectionCallback(final String collectionName, final SSMap items) {
    }

    @Override
    public void apiCallback(final SSMap results) {
    }
}
