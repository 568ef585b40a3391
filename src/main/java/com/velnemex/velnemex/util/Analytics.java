/*
 * Filters app events and forwards them to Firebase Analytics. logEvent reads the event name from
 * props, requires an api, an app and a user id, adds the user id to props, and sends only names in
 * the known game, team or media groups, checking each group's required id. eventTrack turns props
 * into a Bundle of strings and logs it through the current activity's FirebaseAnalytics, which
 * getAnalytics fetches and tags with the user id. trackScreenChanged uses the same lookup to log
 * screen views. Two static flags record whether an email was found and whether a login was seen.
 */
package com.velnemex.velnemex.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.VelneMexApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Analytics {
    public static final String TAG = Analytics.class.getSimpleName();

    public static final String HOME = "home";
    public static final String AWAY = "away";
    public static final String YES = "yes";
    public static final String NO = "no";

    public static final String TEAM_URL = "teamUrl";
    public static final String GAME_URL = "gameUrl";
    public static final String TEAM_ID = "teamId";
    public static final String USER_ID = "userId";
    public static final String GAME_ID = "gameId";

    public static final String POSTED_TO_TWITTER = "postedToTwitter";
    public static final String POSTED_TO_FACEBOOK = "postedToFacebook";
    public static final String POSTED_TO_SMS = "postedToSMS";
    public static final String CHEER_BUTTON = "cheerButton";
    final static public String RECORDED_A_VIDEO = "Recorded a Video";
    final static public String TOOK_A_PICTURE = "Took a picture";

    final static public String VIEWED_GAME = "Viewed Game";
    final static public String POSTED_GAME_POST = "Posted Game Post";
    final static public String POSTED_GAME_IMAGE = "Posted Game Image";
    final static public String POSTED_GAME_VIDEO = "Posted Game Video";
    final static public String VIEWED_GAME_POST = "Viewed Game Post";
    final static public String ENTERED_GAME_SCORE = "Entered Game Score";
    final static public String BASIC_GAME_ACTIVITY = "Basic Game Activity";
    final static public String BASIC_GAME_USER_INTERACTION = "Basic Game User Interaction";

    final static public String VIEWED_TEAM = "Viewed Team";
    final static public String FOLLOWED_TEAM = "Followed Team";
    final static public String BASIC_TEAM_ACTIVITY = "Basic Team Activity";

    final static public String LOGIN = "Login";
    final static protected String RAND = "RAND";

    final static public String EMAIL ="$email";
    final static public String EVENT_NAME ="name";

    protected static boolean emailSet = false;
    protected static boolean loggedInRegistered = false;

    public static void logEvent(SSAPI api, Map<String, Object> props) {
        // A null api or props returns silently, and so does a missing name, app or user id below.
        if (api == null) return;
        if (props == null) return;

        String name = (String) props.get(EVENT_NAME);
        Integer userId = api.getUserId();
        VelneMexApplication app = api.getApp();

        if (TextUtils.isEmpty(name)) return;
        if (app == null) return;
        if(userId == null) return;

        // Mutates the caller's map: user id 42 is stored as the string "42", so it reaches the
        // bundle as a parameter.
        props.put(USER_ID, "" + userId);

        // The email lookup repeats on each call until a non-empty value is found. After that the
        // static flag skips it for the rest of the process.
        if (!emailSet) {
            Map dict = new HashMap(); // collection-manager requires Map instead of SSMap
            dict.put(USER_ID, userId);
            String email = api.collectionMan.getValueAsString("user/email", dict);

            if (!TextUtils.isEmpty(email)) {
                emailSet = true;
            }
        }

        // Login only sets the flag and never calls eventTrack, so no Firebase event is sent for
        // it.
        if (LOGIN.equals(name)) {
            if (!loggedInRegistered) {
                loggedInRegistered = true;
            }
        } else if (VIEWED_GAME.equals(name) ||
            BASIC_GAME_ACTIVITY.equals(name) ||
            POSTED_GAME_POST.equals(name) ||
            POSTED_GAME_IMAGE.equals(name) ||
            POSTED_GAME_VIDEO.equals(name) ||
            ENTERED_GAME_SCORE.equals(name) ||
            BASIC_GAME_USER_INTERACTION.equals(name)
            ) {
            // The value must be an Integer or null; a value of another type makes this cast throw
            // ClassCastException.
            if (((Integer) props.get(GAME_ID)) != null) { //gameId has to exist
                eventTrack(api, name, props);
            }
        } else if (VIEWED_TEAM.equals(name) ||
            FOLLOWED_TEAM.equals(name) ||
            BASIC_TEAM_ACTIVITY.equals(name)
            ) {
            // The same rule as the game check applies here to the team id.
            if (((Integer) props.get(TEAM_ID)) != null) { //teamId has to exist
                eventTrack(api, name, props);
            }
        } else if (RECORDED_A_VIDEO.equals(name) || TOOK_A_PICTURE.equals(name) || VIEWED_GAME_POST.equals(name)) {
            // Each media event gets a fresh random UUID under RAND, which ends up in the bundle as
            // its string form. Names that match no branch are dropped without logging.
            UUID rand = UUID.randomUUID();
            props.put(RAND, rand);
            eventTrack(api, name, props);
        }

    }

    private static void eventTrack(SSAPI api, String name, Map<String, Object> props) {
        try {
            Map<String, Object> propsCopy = new HashMap<>();
            for (String key : props.keySet()) {
                propsCopy.put(key, props.get(key));
            }
            propsCopy.remove(EVENT_NAME);
            propsCopy.remove(RAND);
        } catch (Exception ignored) {
        }

        // Every non-null entry of props is copied into the bundle via toString, including the name
        // entry. For example, name=Viewed Game and gameId=7 become the strings "Viewed Game" and
        // "7".
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            Object value = entry.getValue();
            if(value != null) {
                String value_str = value.toString();
                if(value_str != null) bundle.putString(entry.getKey(), value_str);
            }
        }
        //log all events under a single firebase event name
        if(api == null) return;
        // Any missing link from the api to the app, the activity or the analytics object drops the
        // event silently.
        VelneMexApplication app = api.getApp();
        if(app == null) return;
        SSActivity activity = app.getCurrentActivity();
        if(activity == null) return;
        FirebaseAnalytics firebaseAnalytics = getAnalytics(activity);
        if(firebaseAnalytics == null) return;
        // The specific event name survives only as the bundle's name parameter.
        firebaseAnalytics.logEvent("fb_ga_event", bundle);
    }

    private static FirebaseAnalytics getAnalytics(SSActivity activity) {
        // A missing analytics instance is logged and reported as null, so callers skip logging.
        FirebaseAnalytics firebaseAnalytics = activity.getFirebaseAnalytics();
        if(firebaseAnalytics == null) {
            Log.e(TAG, "Invalid firebaseAnalytics reference in activity");
            return null;
        }
        VelneMexApplication app = activity.getApp();
        if(app != null) {
            SSAPI api = app.getApi();
            if(api != null) {
                Integer userId = api.getUserId();
                // The Firebase user id is refreshed on every lookup when a user id is known. The
                // value -1 is treated as no user and leaves the previous id in place.
                if(userId != null) {
                    if(userId != -1) {
                        firebaseAnalytics.setUserId("" + userId);
                    }
                }
            }
        }
        return firebaseAnalytics;
    }

    public static void trackScreenChanged(SSActivity activity, String screenName) {
        if(activity == null) {
            Log.e(TAG, "Invalid screen passed into trackScreenChanged");
            return;
        }
        // Logs a VIEW_ITEM event with item category "screen" and the given screen name as the item
        // name.
        FirebaseAnalytics firebaseAnalytics = getAnalytics(activity);
        if(firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }
}
