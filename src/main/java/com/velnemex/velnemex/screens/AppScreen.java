/*
 * Lists the app's screens, pairing each with a string name and its screen class. A screen can be
 * looked up by either value and passed through a Parcel by name. Both lookups fall back to DEFAULT
 * when nothing matches, so they never return null.
 */
package com.velnemex.velnemex.screens;

import android.os.Parcel;
import android.os.Parcelable;

public enum AppScreen implements Parcelable {

    // Activity Screens - put their parent class here
    CAMERA("camera", CameraScreen.class),
    COMPOSE("compose", ComposeScreen.class),
    CONTACTS_LIST("contactslist", ContactsListScreen.class),
    CONTACT_GROUP("contactgroup", ContactGroupScreen.class),
    CREATE_ACCOUNT("createaccount", CreateAccountScreen.class),
    CREATE_GAME("creategame", CreateGameScreen.class),
    CREATE_TEAM("createteam", CreateTeamScreen.class),
    FACEBOOK_LOGIN("facebooklogin", FacebookLoginScreen.class),
    FIND_GAMES_TEAMS("findgamesteams", FindGamesTeamsScreen.class),
    GAMEPOST("gamepost", GamePostScreen.class),
    GENERIC_CHOICE("genericchoice", GenericChoiceScreen.class),
    LOCATION_REQUEST_SCREEN("locationrequest", LocationRequestScreen.class),
    MANAGE_GAMES("managegames",  ManageGamesScreen.class),
    MANAGE_TEAMS("manageteams", ManageTeamsScreen.class),
    MEDIA_SELECTION("mediaselection", MediaSelectionScreen.class),
    NEW_EDIT_PROFILE("new_edit_profile", NewEditProfileScreen.class),
    NEW_GAME_POST("new_game_post", NewGamePostScreen.class),
    NEW_PROFILE("newprofile", NewProfileScreen.class),
    NEW_TEAM_PICK("newteampick", NewTeamPickScreen.class),
    NOTIFICATIONS("notifications", NotificationsScreen.class),
    PHONE_VERIFICATION("phoneverification", PhoneVerificationScreen.class),
    ONBOARD_INTRO("onboard_intro", OnboardIntroScreen.class),
    PHOTOEDIT("photoedit", PhotoEditScreen.class),
    PROFILE_FOLLOWERS("profile__followers", ProfileFollowersScreen.class),
    PROFILE_MEDIA("profile_media", ProfileMediaScreen.class),
    RECOMMENDED_GAMES("recommendedgames", RecommendedGamesScreen.class),
    SCORE("score", ScoreScreen.class),
    SIGNIN("signin", SigninScreen.class),
    SPLASH_SCREEN("splashscreen", SplashScreen.class),
    SPORT_CHOOSE("sportchoose", SportChooseScreen.class),
    SPORTFX_MAIN("sportfxmain", SportFxMainScreen.class),
    TEAM("team", TeamScreen.class),
    TEAM_CHOOSE("teamchoose", TeamChooseScreen.class),
    TWITTER_LOGIN("twitterlogin", TwitterLoginScreen.class),
    VIDEO_EDIT("videotrim", VideoTrimScreen.class),
    VIEW_IMAGE("viewimage", ViewImageScreen.class);

    /**
     * Provides a shared key string for the class's users; nothing in this enum reads it.
     */
    public static final String DATA_TAG = "appScreen";
    /**
     * Returned by both lookups and by parcel restoration whenever no constant matches.
     */
    public static final AppScreen DEFAULT = AppScreen.RECOMMENDED_GAMES;

    private final String screenName;
    private final Class screenClass;

    AppScreen(String screenName, Class screenClass){
        this.screenName = screenName;
        this.screenClass = screenClass;
    }

    public Class getScreenClass(){
        return screenClass;
    }

    public String getScreenName(){
        return screenName;
    }

    /**
     * Returns the first constant in declaration order whose name equals the argument. A null or
     * unknown name matches nothing and yields DEFAULT, so names must stay unique for a name to map
     * back to its own constant.
     */
    public static AppScreen getAppScreenByName(String name){
        for(AppScreen s : AppScreen.values()){
            if(s.getScreenName().equals(name))
                return s;
        }
        return AppScreen.DEFAULT;
    }

    public static AppScreen getAppScreenByClass(Class screenClass) {
        for (AppScreen screen : AppScreen.values()) {
            // Class objects are compared by identity, so only the exact registered class matches;
            // a subclass or an unlisted class yields DEFAULT.
            if (screenClass == screen.getScreenClass())
                return screen;
        }

        return AppScreen.DEFAULT;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // Only the screen name is written; createFromParcel reads it back and maps it through
        // getAppScreenByName, so a constant travels as a single string.
        dest.writeString(this.getScreenName());
    }

    public static final Parcelable.Creator<AppScreen> CREATOR
            = new Parcelable.Creator<AppScreen>(){
        public AppScreen createFromParcel(Parcel in){
            return AppScreen.getAppScreenByName(in.readString());
        }

        // Required by Parcelable.Creator; it returns an array of nulls of the requested size.
        public AppScreen[] newArray(int size){
            return new AppScreen[size];
        }
    };
}
