/*
 * Opens the app's screens inside MainActivity against a server held by the class rule, one test
 * per group: what a visitor reaches, what a signed-in user sees with server data, and the posting
 * and media screens. Each screen is reached through ScreenManager.activateScreen or the same call
 * the app makes; waitForScreen then returns the fragment and shown() asserts its root view is
 * attached and visible. waitForText and clickRowShowing poll the view tree until server rows
 * arrive, and on a timeout waitForText adds every TextView's text to the message. Screens open one
 * after another on one activity, so order matters where one screen leads to the next.
 */
package com.velnemex.velnemex.screens;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnemex.standin.server.StandInServerRule;
import com.velnemex.velnemex.AppTestSupport;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.MainActivityTest;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Every screen opens from where the app opens it, with the arguments its callers pass, and shows
 * its main view (and, where it loads from the server, that data) without a missing view or resource.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A class rule, so a single server serves all three tests and outlives each of them.
     */
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    /** What a visitor reaches before signing in: the start, onboarding, sign-in, finding and adding games. */
    @Test
    public void visitorScreensOpen() {
        // Waiting for RecommendedGamesScreen gives every test the same first screen before
        // anything else is opened.
        MainActivity activity = AppTestSupport.startMain(true);
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);

        open(activity, AppScreen.ONBOARD_INTRO, null);
        // The arguments mirror those a caller in the sign-in flow passes to this screen.
        Bundle duringSignin = new Bundle();
        duringSignin.putBoolean("during_signin", true);
        open(activity, AppScreen.LOCATION_REQUEST_SCREEN, duringSignin);
        open(activity, AppScreen.NEW_TEAM_PICK, null);
        Bundle closeBack = new Bundle();
        closeBack.putSerializable("close_back", AppScreen.ONBOARD_INTRO);
        closeBack.putString("close_arg", "4");
        open(activity, AppScreen.SIGNIN, closeBack);
        open(activity, AppScreen.CREATE_ACCOUNT, null);
        // The social sign-in calls reach these screens the way the app does, rather than through
        // activateScreen.
        activity.getApp().getApi().getSocialAPI().twitterSignin(activity, true);
        shown(AppTestSupport.waitForScreen(activity, TwitterLoginScreen.class));
        // FacebookLoginScreen adds nothing to SSFragment, so it opens without a view of its own
        activity.getApp().getApi().getSocialAPI().facebookSignin(activity, new Bundle(), true);
        // With no view to check, the wait is on the current screen's type instead of on shown().
        AppTestSupport.waitFor("FacebookLoginScreen", () -> ScreenManager.getCurrentScreen(activity) instanceof FacebookLoginScreen);
        Bundle url = new Bundle();
        url.putString("url", "https://app.example/about");
        open(activity, new WebScreen(), url, WebScreen.class);
        // Opening SPLASH_SCREEN leads back to RecommendedGamesScreen, which is awaited before the
        // next screens.
        open(activity, AppScreen.SPLASH_SCREEN, null);
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);

        SSFragment find = open(activity, AppScreen.FIND_GAMES_TEAMS, null);
        ((SearchView) activity.getSearchItem().getActionView()).setQuery("Springfield", true);
        // The submitted query's results come back from the server, so they are polled for as shown
        // text rather than checked at once.
        waitForText(find, "Springfield");
        // adding a game: the sport, then the game with its team and choice screens
        SSFragment sports = open(activity, AppScreen.SPORT_CHOOSE, null);
        // Any sport will do; the tap only has to reach CreateGameScreen.
        click(sports, R.id.SCF_listView, 0);
        SSFragment game = shown(AppTestSupport.waitForScreen(activity, CreateGameScreen.class));
        clickRowOfType(game, 5); // PLAYING_FOR
        shown(AppTestSupport.waitForScreen(activity, GenericChoiceScreen.class));
        // After popping, CreateGameScreen is looked up again rather than reused from the variable
        // above.
        ScreenManager.popBackStack(activity);
        clickRowOfType(AppTestSupport.waitForScreen(activity, CreateGameScreen.class), 1); // HOME_TEAM
        TeamChooseScreen chooser = shown(AppTestSupport.waitForScreen(activity, TeamChooseScreen.class));
        // Called directly rather than by a tap, so no team rows need to have loaded.
        chooser.onTeamSelected(-1); // the "create a team" cell
        shown(AppTestSupport.waitForScreen(activity, CreateTeamScreen.class));
    }

    /** A signed-in user's screens, each showing what the server sent. */
    @Test
    public void userScreensShowTheServersData() {
        MainActivity activity = AppTestSupport.startMain(true);
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        // The screens below need a signed-in session to fetch their data.
        MainActivityTest.signIn(activity, "sarahk", "sharks2024");

        // Each wait checks one text from the server's data, so a screen that opens but never shows
        // its rows fails here.
        waitForText(open(activity, AppScreen.MANAGE_GAMES, null), "Shelbyville");
        waitForText(open(activity, AppScreen.MANAGE_TEAMS, null), "Shelbyville");
        waitForText(open(activity, AppScreen.NOTIFICATIONS, null), "replied to your post");
        waitForText(open(activity, AppScreen.NEW_PROFILE, null), "Sarah Kim");
        Bundle dan = new Bundle();
        dan.putInt("profile_id", 101);
        // profile_id picks a profile other than the signed-in user's; the same Bundle is reused
        // for the followers screen.
        waitForText(open(activity, new NewProfileScreen(), dan, NewProfileScreen.class), "Dan Rivera");
        waitForText(open(activity, new ProfileFollowersScreen(), dan, ProfileFollowersScreen.class), "mikefan");
        // The copy keeps profile_id and adds the sort order, leaving the Bundle used above
        // unchanged.
        Bundle danTeams = new Bundle(dan);
        danTeams.putString("sort_by", "alpha");
        waitForText(open(activity, new ProfileTeamsScreen(), danTeams, ProfileTeamsScreen.class), "Springfield");
        Bundle sarah = new Bundle();
        sarah.putInt("profile_id", 102);
        waitForText(open(activity, new ProfileMediaScreen(), sarah, ProfileMediaScreen.class), "Sharks fighting back");
        // Activated with no arguments and a forward animation, then awaited like the others.
        ScreenManager.activateScreen(activity, new NewEditProfileScreen(), ScreenManager.Animate.FORWARD);
        waitForText(shown(AppTestSupport.waitForScreen(activity, NewEditProfileScreen.class)), "sarahk");

        Bundle game = new Bundle();
        game.putInt("gameId", 301);
        SSFragment score = open(activity, new ScoreScreen(), game, ScoreScreen.class);
        waitForText(score, "Springfield");
        // a post in the game's chat opens the post, its page shows the photo full size
        clickRowShowing(score.getView().findViewById(R.id.chatTable), "Sharks fighting back");
        SSFragment postPage = shown(AppTestSupport.waitForScreen(activity, NewGamePostScreen.class));
        waitForText(postPage, "Sharks fighting back");
        Bundle post = new Bundle();
        // The post page holds gamePostId as a long; GAMEPOST is given it as an int, so the value
        // is narrowed here.
        post.putInt("gamePostId", (int) postPage.getArguments().getLong("gamePostId"));
        SSFragment gamePost = open(activity, AppScreen.GAMEPOST, post);
        waitForText(gamePost, "Sharks fighting back");
        gamePost.getView().findViewById(R.id.game_post_image).performClick();
        shown(AppTestSupport.waitForScreen(activity, ViewImageScreen.class));
        // the picture in, the loading indicator goes off long before its 20 s limit
        SwipeRefreshLayout loading = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh);
        long opened = SystemClock.uptimeMillis();
        // The first second is waited out so a refresh that has not yet started is not taken for
        // one that has finished.
        AppTestSupport.waitFor("the loading indicator off", () -> SystemClock.uptimeMillis() - opened > 1000 && !loading.isRefreshing());
        // 10 s is half the 20 s limit, so a load that only stops at the limit fails.
        assertTrue(SystemClock.uptimeMillis() - opened < 10000);

        Bundle teamArgs = new Bundle();
        teamArgs.putInt("teamId", 201);
        SSFragment team = open(activity, new TeamScreen(), teamArgs, TeamScreen.class);
        waitForText(team, "Springfield");
        // a team chat row opens its thread
        clickRowShowing(team.getView().findViewById(R.id.chat_list), "Good luck this week!");
        waitForText(shown(AppTestSupport.waitForScreen(activity, TeamChatDetailScreen.class)), "Good luck this week!");
        // Only opened; no server text is checked on this screen.
        open(activity, new PhoneVerificationScreen(), null, PhoneVerificationScreen.class);
    }

    /** Posting and media: compose, contacts, camera, gallery, photo edit, video trim, SportFx. */
    @Test
    public void postingAndMediaScreensOpen() throws IOException {
        MainActivity activity = AppTestSupport.startMain(true);
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        MainActivityTest.signIn(activity, "sarahk", "sharks2024");

        Bundle compose = new Bundle();
        compose.putInt("gameId", 301);
        open(activity, AppScreen.COMPOSE, compose);
        open(activity, new ContactGroupScreen(), null, ContactGroupScreen.class);
        open(activity, new ContactsListScreen(), null, ContactsListScreen.class);

        Bundle camera = new Bundle();
        camera.putInt("gameId", 301);
        camera.putBoolean("showCamera", true);
        // next names the screen to go to afterwards, stored here as a Parcelable AppScreen.
        camera.putParcelable("next", AppScreen.COMPOSE);
        open(activity, new CameraScreen(), camera, CameraScreen.class);
        Bundle gallery = new Bundle();
        gallery.putInt("gameId", 301);
        gallery.putParcelable("next", AppScreen.COMPOSE);
        open(activity, new MediaSelectionScreen(), gallery, MediaSelectionScreen.class);

        // A real 64x48 JPEG in the cache directory, so photoPath points at a decodable file.
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Copies gallery's gameId and next, then adds the photo path; SPORTFX_MAIN is opened with
        // the same arguments.
        Bundle edit = new Bundle(gallery);
        edit.putString("photoPath", photo.getPath());
        open(activity, new PhotoEditScreen(), edit, PhotoEditScreen.class);
        open(activity, AppScreen.SPORTFX_MAIN, edit);
        Bundle trim = new Bundle(gallery);
        // The clip file is never written; the screen is only checked to open with a file URI.
        trim.putString("videoUri", android.net.Uri.fromFile(new File(activity.getCacheDir(), "clip.mp4")).toString());
        open(activity, new VideoTrimScreen(), trim, VideoTrimScreen.class);
    }

    private static SSFragment open(MainActivity activity, AppScreen screen, Bundle args) {
        // A null Bundle becomes an empty one, so screens opened with no arguments still receive a
        // non-null Bundle.
        ScreenManager.activateScreen(activity, screen, args == null ? new Bundle() : args);
        // Unchecked cast turning the screen's class into the type waitForScreen expects.
        return shown(AppTestSupport.waitForScreen(activity, (Class<? extends SSFragment>) screen.getScreenClass()));
    }

    private static <T extends SSFragment> T open(MainActivity activity, SSFragment screen, Bundle args, Class<T> type) {
        // Null arguments choose the activateScreen overload that takes no Bundle.
        if (args == null) {
            ScreenManager.activateScreen(activity, screen);
        } else {
            ScreenManager.activateScreen(activity, screen, args);
        }
        return shown(AppTestSupport.waitForScreen(activity, type));
    }

    /** The screen's root view is in the window and shown. */
    private static <T extends SSFragment> T shown(T screen) {
        View root = screen.getView();
        // isShown() also requires every ancestor to be visible, not just the root.
        assertTrue(screen.getClass().getSimpleName() + " shown", root.isAttachedToWindow() && root.isShown());
        return screen;
    }

    private static void click(SSFragment screen, int listId, int position) {
        android.widget.AdapterView list = (android.widget.AdapterView) screen.getView().findViewById(listId);
        // The adapter's count must exceed position before clicking, since the rows arrive later.
        AppTestSupport.waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // The view passed is null; the list's listener gets the position and an id that are both
        // the same index.
        list.performItemClick(null, position, position);
    }

    /** Taps the create-game row of the given type (CreateGameScreen's row constants). */
    private static void clickRowOfType(SSFragment screen, int type) {
        android.widget.AdapterView list = (android.widget.AdapterView) screen.getView().findViewById(R.id.NG_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's item is a Map whose type is compared with the autoboxed int, so only an
            // Integer of equal value matches.
            if (((Map) list.getAdapter().getItem(i)).get("type").equals(type)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row of type " + type);
    }

    /** Taps the row of a list that shows the text, once the server's rows are there. */
    private static void clickRowShowing(View list, String text) {
        ViewGroup rows = (ViewGroup) list;
        // The row is searched for again after the wait, since scrolling may recycle child views
        // between calls.
        AppTestSupport.waitFor("a row showing " + text, () -> scrolledToRowShowing(rows, text) != null);
        scrolledToRowShowing(rows, text).performClick();
    }

    /** The row showing the text, scrolling a list through its rows (other tests may have added rows). */
    private static View scrolledToRowShowing(ViewGroup rows, String text) {
        View row = rowShowing(rows, text);
        // Only a ListView with an adapter is scrolled; any other group is searched among its
        // current children alone.
        if (row == null && rows instanceof android.widget.ListView && ((android.widget.ListView) rows).getAdapter() != null) {
            android.widget.ListView list = (android.widget.ListView) rows;
            for (int i = 0; row == null && i < list.getAdapter().getCount(); i++) {
                // setSelection brings row i on screen, and the 20 ms idle lets the list lay out
                // its new children before they are searched.
                list.setSelection(i);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                row = rowShowing(rows, text);
            }
        }
        return row;
    }

    private static View rowShowing(ViewGroup rows, String text) {
        // Only direct children count as rows, though the text may sit anywhere inside one.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (showsText(rows.getChildAt(i), text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static void waitForText(SSFragment screen, String text) {
        try {
            AppTestSupport.waitFor(screen.getClass().getSimpleName() + " showing " + text, () -> showsText(screen.getView(), text));
        } catch (AssertionError e) {
            StringBuilder texts = new StringBuilder();
            dump(screen.getView(), texts);
            // Keeps the timeout message and adds every TextView's text, hidden ones marked, to
            // show what the screen had instead.
            throw new AssertionError(e.getMessage() + "; shown: " + texts);
        }
    }

    private static void dump(View view, StringBuilder texts) {
        if (view instanceof TextView) texts.append('[').append(((TextView) view).getText()).append(view.isShown() ? "" : " (hidden)").append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static boolean showsText(View view, String text) {
        // Matches by contains, so a longer text that includes the string counts; views not shown
        // never match.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
