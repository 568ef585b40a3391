/*
 * Robolectric tests that drive MainActivity through its own screens: the onboarding intro and
 * location permission, team picking, sign-in, password reset, account creation, phone
 * verification, search, game and team creation, links, time-in-app reporting and a hidden server
 * switch. Each test starts the activity through AppTestSupport, then clicks views, rows or menu
 * items as a user would. It then polls with waitFor or waitForScreen until the UI or BackendState
 * reaches the expected point, and asserts on both. The helpers share no fields, but static state
 * outside the class, such as NewTeamPickScreen.onboardTeamSet, the TimeOnApp instance and system
 * properties, lasts across tests, so some tests restore it.
 */
package com.velnemex.velnemex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.standin.server.BackendState;
import com.velnemex.standin.server.StandInServerRule;
import com.velnemex.velnemex.AppTestSupport;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.MainActivityTest;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.adapters.CardInfo;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.CreateAccountScreen;
import com.velnemex.velnemex.screens.CreateGameScreen;
import com.velnemex.velnemex.screens.CreateTeamScreen;
import com.velnemex.velnemex.screens.FindGamesTeamsScreen;
import com.velnemex.velnemex.screens.GenericChoiceScreen;
import com.velnemex.velnemex.screens.LocationRequestScreen;
import com.velnemex.velnemex.screens.ManageGamesScreen;
import com.velnemex.velnemex.screens.ManageTeamsScreen;
import com.velnemex.velnemex.screens.NewTeamPickScreen;
import com.velnemex.velnemex.screens.OnboardIntroScreen;
import com.velnemex.velnemex.screens.PhoneVerificationScreen;
import com.velnemex.velnemex.screens.RecommendedGamesScreen;
import com.velnemex.velnemex.screens.ScoreScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.SigninScreen;
import com.velnemex.velnemex.screens.SportChooseScreen;
import com.velnemex.velnemex.screens.TeamChooseScreen;
import com.velnemex.velnemex.screens.TwitterLoginScreen;
import com.velnemex.velnemex.screens.WebScreen;
import com.velnemex.velnemex.util.LinkSpan;
import com.velnemex.velnemex.util.TimeOnApp;
import com.velnemex.velnemex.VelneMexApplication;

import androidx.viewpager.widget.ViewPager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

/** Start and account jobs, each driven from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * One server runs for the whole class, so every test sees the same BackendState; tests that
     * create accounts or teams add a nanoTime-based suffix so names do not collide with earlier
     * tests.
     */
    @ClassRule
    public static StandInServerRule server = new StandInServerRule();

    /**
     * BackendState user id that the tests match to the "sarahk" login; teamsOf, secret and the
     * dev-switch check all key on it.
     */
    private static final int SARAH = 102;

    /** Opens the screen of the drawer row for that AppScreen, as a tap on the row does. */
    private static <T extends SSFragment> T openFromDrawer(MainActivity activity, AppScreen screen, Class<T> expected) {
        // The drawer's adapter items are Maps whose "appScreen" and "name" keys identify each row.
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // A one-element array, because the lambda below cannot assign a local variable but can
        // write into an array.
        int[] row = {0};
        AppTestSupport.waitFor("drawer row " + screen, () -> {
            // The scan starts at 1, so row 0 is never matched, and it restarts on every poll. On a
            // match it returns before the increment, which leaves row[0] on the matching index.
            for (row[0] = 1; row[0] < drawer.getAdapter().getCount(); row[0]++) {
                if (((Map) drawer.getAdapter().getItem(row[0])).get("appScreen") == screen) return true;
            }
            return false;
        });
        // performItemClick with a null view and id 0 calls the list's item-click listener as a tap
        // would; the screen then opens asynchronously, hence the wait.
        drawer.performItemClick(null, row[0], 0);
        return AppTestSupport.waitForScreen(activity, expected);
    }

    /**
     * Starts MainActivity with startMain(true) and waits until RecommendedGamesScreen is current,
     * the Featured feed that most tests begin from.
     */
    private static MainActivity featured() {
        MainActivity activity = AppTestSupport.startMain(true);
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        return activity;
    }

    private static SigninScreen signinScreen(MainActivity activity) {
        return openFromDrawer(activity, AppScreen.SIGNIN, SigninScreen.class);
    }

    /**
     * All three checks must hold at once: the latest dialog is an AlertDialog, is showing, and has
     * exactly this title. Older dialogs are ignored, and a null title becomes "null", which never
     * matches.
     */
    private static AlertDialog waitForDialog(String title) {
        AppTestSupport.waitFor("dialog " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        // Reads the latest dialog again after the wait, so the caller gets the one that satisfied
        // the condition.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The intro's four pages, swiped through; the last one's button leads on. */
    private static View introPage4(MainActivity activity) {
        OnboardIntroScreen intro = AppTestSupport.waitForScreen(activity, OnboardIntroScreen.class);
        ViewPager pager = intro.getView().findViewById(R.id.pager);
        // Fails at once if the intro has any page count other than 4, so the loop below really
        // reaches the last page.
        assertEquals(4, pager.getAdapter().getCount());
        // Pages 1 to 3 are selected in order, ending on the last one, whose do_this button is
        // returned.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            // The condition is always true, so this waitFor ends on its first check.
            AppTestSupport.waitFor("page " + page, () -> true);
        }
        View doThis = intro.getView().findViewById(R.id.do_this);
        assertNotNull(doThis);
        return doThis;
    }

    @Test
    public void onboardingIntroPagesLeadToTheLocationRequest() {
        // startMain(false) lands on the intro rather than Featured, as the waitForScreen calls in
        // these tests show.
        MainActivity activity = AppTestSupport.startMain(false);
        introPage4(activity).performClick();
        AppTestSupport.waitForScreen(activity, LocationRequestScreen.class);
    }

    /** From the intro pages to OK on the location request; notifications were allowed before, so the system asks for location. */
    private static MainActivity locationRequested() {
        // Notifications are granted before launch, so OK on the location screen raises the
        // location request checked in the tests below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = AppTestSupport.startMain(false);
        introPage4(activity).performClick();
        LocationRequestScreen location = AppTestSupport.waitForScreen(activity, LocationRequestScreen.class);
        location.getView().findViewById(R.id.okay_button).performClick();
        return activity;
    }

    @Test
    public void allowingLocationGoesOnToTheTeamPick() {
        MainActivity activity = locationRequested();

        // the system's permission dialog: the user allows it
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric records the request but answers nothing, so the test reads what was asked
        // and plays the system's part itself.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The grant comes before the callback, so any permission check made while handling the
        // result already sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppTestSupport.waitForScreen(activity, NewTeamPickScreen.class);
    }

    @Test
    public void aCancelledLocationRequestExplainsAndStaysOnTheScreen() {
        MainActivity activity = locationRequested();

        // the system's permission dialog is dismissed without an answer: Android gives empty arrays
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With empty results the app shows the failure dialog and the current screen remains the
        // LocationRequestScreen.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        waitForDialog(activity.getString(R.string.location_permission_failed_title));
        assertTrue(ScreenManager.getCurrentScreen(activity) instanceof LocationRequestScreen);
    }

    @Test
    public void teamsPickedWhileOnboardingAreFollowedAfterSignIn() {
        // Location is already granted before launch, so the intro's last button opens
        // NewTeamPickScreen directly, with no location screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = AppTestSupport.startMain(false);
        introPage4(activity).performClick();
        NewTeamPickScreen pick = AppTestSupport.waitForScreen(activity, NewTeamPickScreen.class);
        View letsGo = pick.getView().findViewById(R.id.lets_go);
        // The button starts disabled and is enabled only after at least one team is picked.
        assertFalse(letsGo.isEnabled());

        RecyclerView teams = pick.getView().findViewById(R.id.teams_list);
        // Waits both for items and for a bound view holder at position 0; a click needs that
        // holder's itemView.
        AppTestSupport.waitFor("teams to pick", () -> teams.getAdapter().getItemCount() > 0
                && teams.findViewHolderForAdapterPosition(0) != null);
        // three teams; at least one Sarah does not follow yet
        for (int position = 0; position < 3; position++) {
            // Copied into an effectively final variable so the lambdas below can capture it.
            int row = position;
            teams.scrollToPosition(row);
            AppTestSupport.waitFor("row " + row, () -> teams.findViewHolderForAdapterPosition(row) != null);
            teams.findViewHolderForAdapterPosition(row).itemView.performClick();
            // onboardTeamSet is static and grows by one per tap, so this check needs it to start
            // empty. Example: after the third tap, at row 2, its size must be 3.
            AppTestSupport.waitFor("team " + row + " picked", () -> NewTeamPickScreen.onboardTeamSet.size() == row + 1);
        }
        AppTestSupport.waitFor("Let's go enabled", letsGo::isEnabled);
        // A copy, because the static set is emptied once sign-in has used it, as the check at the
        // end shows.
        Set<Integer> picked = new HashSet<>(NewTeamPickScreen.onboardTeamSet);
        // At least one picked team is not yet followed, so the containsAll after sign-in can only
        // pass if sign-in itself added the follows.
        assertFalse(BackendState.teamsOf(SARAH).containsAll(picked));

        letsGo.performClick();
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        MainActivityTest.signIn(activity, "sarahk", "sharks2024");
        // Following happens on the server after the sign-in, so the check polls BackendState
        // rather than asserting once.
        AppTestSupport.waitFor("the picked teams followed by Sarah", () -> BackendState.teamsOf(SARAH).containsAll(picked));
        // The set is empty again afterwards, so a later test that picks teams starts from zero.
        assertTrue(NewTeamPickScreen.onboardTeamSet.isEmpty());
    }

    @Test
    public void wrongPasswordFailsAndAPasswordResetIsSent() {
        MainActivity activity = featured();
        SigninScreen signin = signinScreen(activity);
        ((EditText) signin.getView().findViewById(R.id.SI_username)).setText("sarahk");
        ((EditText) signin.getView().findViewById(R.id.SI_password)).setText("not-her-password");
        signin.getView().findViewById(R.id.SI_velnemexSignin).performClick();
        // Dismissing the failure dialog with its positive button leaves the user unregistered, as
        // the next assert checks.
        waitForDialog("Login Failed").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(activity.getApp().getApi().isRegisteredUser());

        // The same forgot_pw link is used twice: a known address gets "Sent" and the server stores
        // a passwordResetCode for SARAH, and an unknown address gets "Failed".
        signin.getView().findViewById(R.id.forgot_pw).performClick();
        AlertDialog reset = waitForDialog("Reset Password");
        ((EditText) reset.findViewById(R.id.email_address)).setText("sarah@example.com");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("Sent");
        assertNotNull(BackendState.secret(SARAH, "passwordResetCode"));

        signin.getView().findViewById(R.id.forgot_pw).performClick();
        reset = waitForDialog("Reset Password");
        ((EditText) reset.findViewById(R.id.email_address)).setText("nobody@example.com");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("Failed");
    }

    @Test
    public void facebookSignInSignsInTheAccountOfThatFacebookUser() {
        MainActivity activity = featured();
        // The SI_facebook button completes the sign-in with no further screen to answer, and the
        // user ends registered.
        signinScreen(activity).getView().findViewById(R.id.SI_facebook).performClick();
        SSAPI api = activity.getApp().getApi();
        AppTestSupport.waitFor("signed in with Facebook", api::isRegisteredUser);
        int first = api.getUserId();
        // Accounts created this way get a username starting with "fb", which tells them apart from
        // the seeded password accounts.
        assertTrue(String.valueOf(BackendState.user(first, "username")).startsWith("fb"));
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);

        // the account is the one of the Facebook user id on this device
        assertEquals(activity.getSharedPreferences("com.facebook.stand_in", Context.MODE_PRIVATE).getString("local_account_id", null),
                BackendState.secret(first, "facebookUserId"));
    }

    @Test
    public void twitterSignInOpensTheOAuthScreen() {
        MainActivity activity = featured();
        signinScreen(activity).getView().findViewById(R.id.SI_twitter).performClick();
        AppTestSupport.waitForScreen(activity, TwitterLoginScreen.class);
    }

    @Test
    public void createAnAccountFromTheSignInScreen() {
        MainActivity activity = featured();
        signinScreen(activity).getView().findViewById(R.id.SI_velnemexCreate).performClick();
        CreateAccountScreen create = AppTestSupport.waitForScreen(activity, CreateAccountScreen.class);
        // A unique username for each run. Example: nanoTime 123456789012 gives 123456789012 %
        // 100000000 = 56789012, so the name is "new56789012"; the email is built from the same
        // name.
        String name = "new" + (System.nanoTime() % 100000000);
        ((EditText) create.getView().findViewById(R.id.CA_username)).setText(name);
        ((EditText) create.getView().findViewById(R.id.CA_password)).setText("abc12"); // 5 characters, the fewest it takes
        ((EditText) create.getView().findViewById(R.id.CA_email)).setText(name + "@example.com");
        create.getView().findViewById(R.id.CA_createButton).performClick();

        SSAPI api = activity.getApp().getApi();
        AppTestSupport.waitFor("registered", api::isRegisteredUser);
        assertEquals(name, BackendState.user(api.getUserId(), "username"));
        // the sign-up ends as a sign-in does: back where it began, the drawer for the registered user
        AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The registered user's drawer has a Profile row and no "Sign In!" row; both conditions
        // are polled together because the drawer rebuilds asynchronously.
        AppTestSupport.waitFor("the drawer's Profile row", () -> drawerNames(drawer).contains("Profile") && !drawerNames(drawer).contains("Sign In!"));
    }

    /**
     * Collects the "name" of every drawer row after row 0, in the same row range openFromDrawer
     * scans; a row with no name yields the string "null".
     */
    private static List<String> drawerNames(ListView drawer) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) names.add(String.valueOf(((Map) drawer.getAdapter().getItem(i)).get("name")));
        return names;
    }

    @Test
    public void verifyThePhoneWithTheSmsCode() {
        // the stand-in set to ask for a verified phone before posting (README)
        System.setProperty("standin.requiresVerificationLevelToPost", "1");
        try {
            MainActivity activity = featured();
            MainActivityTest.signIn(activity, "mikefan", "eagles2024");
            SSAPI api = activity.getApp().getApi();
            ScoreScreen score = openFirstGameCard(activity);
            // With the property set, tapping post on a game opens PhoneVerificationScreen instead
            // of posting.
            score.getView().findViewById(R.id.postButton).performClick();
            PhoneVerificationScreen verify = AppTestSupport.waitForScreen(activity, PhoneVerificationScreen.class);

            ((EditText) verify.getView().findViewById(R.id.PV_phone)).setText("5551234567");
            verify.getView().findViewById(R.id.PV_verifyNumber).performClick();
            View code = verify.getView().findViewById(R.id.PV_code);
            // The code field appears only after the server has accepted the number and sent a
            // code.
            AppTestSupport.waitFor("the code stage", () -> code.getVisibility() == View.VISIBLE);
            // The code is read from the server's stored secrets instead of a text message, then
            // typed in as a user would.
            Object sent = BackendState.secret(api.getUserId(), "verificationCode");
            assertNotNull(sent);
            ((EditText) code).setText(String.valueOf(sent));
            verify.getView().findViewById(R.id.PV_verifyCode).performClick();
            // Polls both the api's phoneConfirmed flag and the success view, then checks that the
            // server recorded the confirmation too.
            AppTestSupport.waitFor("confirmed", () -> api.phoneConfirmed
                    && verify.getView().findViewById(R.id.PV_success).getVisibility() == View.VISIBLE);
            assertEquals(Boolean.TRUE, BackendState.secret(api.getUserId(), "phoneConfirmed"));
        } finally {
            System.clearProperty("standin.requiresVerificationLevelToPost");
        }
    }

    /** Taps the first game card of the Featured feed; it opens that game. */
    private static ScoreScreen openFirstGameCard(MainActivity activity) {
        // Feed items can be other types or cards of other kinds, so the loop skips ahead to the
        // first CardInfo whose type is GAME.
        RecommendedGamesScreen featured = AppTestSupport.waitForScreen(activity, RecommendedGamesScreen.class);
        ListView cards = featured.getView().findViewById(R.id.RGF_listView);
        AppTestSupport.waitFor("cards", () -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0);
        int position = 0;
        while (!(cards.getAdapter().getItem(position) instanceof CardInfo)
                || ((CardInfo) cards.getAdapter().getItem(position)).type != CardInfo.Type.GAME) {
            position++;
        }
        // The game id is taken before the tap so the opened ScoreScreen can be checked against it.
        long gameId = ((CardInfo) cards.getAdapter().getItem(position)).typeId;
        // Waits for the click listener, because a tap made before it is set would open nothing.
        AppTestSupport.waitFor("card listener", () -> cards.getOnItemClickListener() != null);
        cards.performItemClick(null, position, 0);
        ScoreScreen score = AppTestSupport.waitForScreen(activity, ScoreScreen.class);
        // typeId is a long and getInt returns an int, so the int widens and the long assertEquals
        // compares them.
        assertEquals(gameId, score.getArguments().getInt("gameId"));
        return score;
    }

    @Test
    public void featuredCardsOpenTheirGame() {
        openFirstGameCard(featured());
    }

    @Test
    public void findGamesTeamsAndUsersByTabAndSearch() {
        MainActivity activity = featured();
        FindGamesTeamsScreen find = openFromDrawer(activity, AppScreen.FIND_GAMES_TEAMS, FindGamesTeamsScreen.class);
        androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
        // The find screen adds three action-bar tabs, in the order games, teams and users, as the
        // tab indices below use them.
        AppTestSupport.waitFor("tabs", () -> bar.getTabCount() == 3);
        SearchView search = (SearchView) activity.getSearchItem().getActionView();

        // The search field is the shared action-bar SearchView; setQuery with false changes the
        // text without submitting it.
        search.setQuery("Tigers", false);
        ListView games = find.getView().findViewById(R.id.TGSF_listView);
        AppTestSupport.waitFor("games found", () -> games.getAdapter() != null && games.getAdapter().getCount() > 0);

        bar.selectTab(bar.getTabAt(1));
        RecyclerView teams = find.getView().findViewById(R.id.teams_list);
        AppTestSupport.waitFor("teams found", () -> teams.getVisibility() == View.VISIBLE && teams.getAdapter().getItemCount() > 0);
        // A query that matches nothing must hide the list (GONE) rather than leave the previous
        // results visible.
        search.setQuery("zzqx", false); // no team matches: the old results go
        AppTestSupport.waitFor("no teams", () -> teams.getVisibility() == View.GONE);

        bar.selectTab(bar.getTabAt(2));
        search.setQuery("sarah", false);
        RecyclerView users = find.getView().findViewById(R.id.users_list);
        AppTestSupport.waitFor("users found", () -> users.getVisibility() == View.VISIBLE && users.getAdapter().getItemCount() > 0);
        search.setQuery("zzqx", false);
        AppTestSupport.waitFor("no users", () -> users.getVisibility() == View.GONE);

        // a later screen that asks for no search shows its title, and no search field
        openFromDrawer(activity, AppScreen.RECOMMENDED_GAMES, RecommendedGamesScreen.class);
        // After leaving the find screen, the Featured title shows and no expanded search field
        // remains anywhere in the window.
        AppTestSupport.waitFor("the title", () -> JobSupport.text(activity.getWindow().getDecorView(), "Featured") != null);
        assertFalse(openSearchField(activity.getWindow().getDecorView()));
    }

    @Test
    public void teamsFoundShowWithoutTheNoResultsLine() {
        MainActivity activity = featured();
        FindGamesTeamsScreen find = openFromDrawer(activity, AppScreen.FIND_GAMES_TEAMS, FindGamesTeamsScreen.class);
        androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
        AppTestSupport.waitFor("tabs", () -> bar.getTabCount() == 3);
        bar.selectTab(bar.getTabAt(1));
        ((SearchView) activity.getSearchItem().getActionView()).setQuery("Tigers", false);
        RecyclerView teams = find.getView().findViewById(R.id.teams_list);
        AppTestSupport.waitFor("teams found", () -> teams.getVisibility() == View.VISIBLE && teams.getAdapter().getItemCount() > 0);
        // Runs the main looper 500 ms ahead so any delayed update has posted before the empty-view
        // check; a late "no results" line would then be visible and fail the assert.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertFalse(find.getView().findViewById(R.id.TGSF_emptyView).isShown());
    }

    /** Whether a search field shows expanded anywhere in the view. */
    private static boolean openSearchField(View view) {
        // A SearchView counts only if it is on screen and expanded, not iconified. It returns
        // here, so its own children are never searched.
        if (view instanceof SearchView) return view.isShown() && !((SearchView) view).isIconified();
        // Depth-first through every child group; the first expanded field found ends the search.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (openSearchField(((android.view.ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Finds the team with the chooser's search, as a user types its name, and taps it. */
    private static void chooseTeam(MainActivity activity, ListView rows, int row, String query, String name) {
        // Tapping the game-form row opens TeamChooseScreen; it waits for more than two rows and
        // for the search item to be expanded before typing.
        rows.performItemClick(null, row, 0);
        TeamChooseScreen choose = AppTestSupport.waitForScreen(activity, TeamChooseScreen.class);
        ListView teams = choose.getView().findViewById(R.id.TCF_listView);
        AppTestSupport.waitFor("teams offered", () -> teams.getAdapter().getCount() > 2 && activity.getSearchItem().isActionViewExpanded());
        ((SearchView) activity.getSearchItem().getActionView()).setQuery(query, false);
        // Exactly two rows must remain: row 0, which in createATeamWhileAddingAGame opens
        // CreateTeamScreen, and the single match, which is why row 1 is tapped.
        AppTestSupport.waitFor(name + " found", () -> teams.getAdapter().getCount() == 2 && JobSupport.showing(teams, name) != null);
        teams.performItemClick(null, 1, 0);
        // Choosing a team returns to CreateGameScreen, so callers can go on with the same form.
        AppTestSupport.waitForScreen(activity, CreateGameScreen.class);
    }

    /**
     * Taps a row that opens GenericChoiceScreen and picks its first entry. It does not wait for
     * the return, so callers wait for CreateGameScreen themselves.
     */
    private static void chooseFirst(MainActivity activity, ListView list, int row) {
        list.performItemClick(null, row, 0);
        GenericChoiceScreen choice = AppTestSupport.waitForScreen(activity, GenericChoiceScreen.class);
        ListView choices = choice.getView().findViewById(R.id.GCF_listView);
        AppTestSupport.waitFor("choices", () -> choices.getAdapter().getCount() > 0 && choices.getOnItemClickListener() != null);
        choices.performItemClick(null, 0, 0);
    }

    private static CreateGameScreen newBasketballGame(MainActivity activity) {
        SportChooseScreen sports = openFromDrawer(activity, AppScreen.SPORT_CHOOSE, SportChooseScreen.class);
        ((ListView) sports.getView().findViewById(R.id.SCF_listView)).performItemClick(null, 1, 0);
        return AppTestSupport.waitForScreen(activity, CreateGameScreen.class);
    }

    @Test
    public void addAGameOpensItsScoreboard() {
        MainActivity activity = featured();
        MainActivityTest.signIn(activity, "sarahk", "sharks2024");
        CreateGameScreen game = newBasketballGame(activity);
        // Rows 1 and 4 are filled through the team search and rows 2 and 5 through the first
        // generic choice, in that order, each returning to the form.
        ListView rows = game.getView().findViewById(R.id.NG_listView);
        chooseTeam(activity, rows, 1, "shelby", "Shelbyville");
        chooseFirst(activity, rows, 2);
        game = AppTestSupport.waitForScreen(activity, CreateGameScreen.class);
        chooseTeam(activity, rows, 4, "spring", "Springfield");
        chooseFirst(activity, rows, 5);
        game = AppTestSupport.waitForScreen(activity, CreateGameScreen.class);

        // The action button submits the form; the server may answer with possible duplicates
        // first, so either the duplicate panel or the ScoreScreen is accepted.
        shadowOf(activity).clickMenuItem(R.id.action_button);
        View dupPanel = game.getView().findViewById(R.id.dup_resolve);
        AppTestSupport.waitFor("the game or its possible duplicates", () -> dupPanel.getVisibility() == View.VISIBLE
                || ScreenManager.getCurrentScreen(activity) instanceof ScoreScreen);
        if (dupPanel.getVisibility() == View.VISIBLE) {
            // none of the games offered is it: create it anyway
            ListView dups = game.getView().findViewById(R.id.dup_list);
            // Builds the duplicate list's last row directly from the adapter and clicks its
            // create_button, which creates the game without choosing any listed duplicate.
            dups.getAdapter().getView(dups.getAdapter().getCount() - 1, null, dups).findViewById(R.id.create_button).performClick();
        }
        ScoreScreen score = AppTestSupport.waitForScreen(activity, ScoreScreen.class);
        // The created game ends up among the user's subscribed games, keyed by the gameId the
        // ScoreScreen was opened with.
        assertTrue(activity.getApp().getApi().getSubscribedGames().contains(score.getArguments().getInt("gameId")));
    }

    @Test
    public void createATeamWhileAddingAGame() {
        MainActivity activity = featured();
        MainActivityTest.signIn(activity, "sarahk", "sharks2024");
        CreateGameScreen game = newBasketballGame(activity);
        ((ListView) game.getView().findViewById(R.id.NG_listView)).performItemClick(null, 1, 0);
        TeamChooseScreen choose = AppTestSupport.waitForScreen(activity, TeamChooseScreen.class);
        ((ListView) choose.getView().findViewById(R.id.TCF_listView)).performItemClick(null, 0, 0);
        CreateTeamScreen create = AppTestSupport.waitForScreen(activity, CreateTeamScreen.class);

        // A unique team name for each run, such as "Otters" followed by up to five digits of
        // nanoTime, so it does not clash with teams made earlier on the shared server.
        String name = "Otters" + (System.nanoTime() % 100000);
        ((EditText) create.getView().findViewById(R.id.NT_TEAMNAME).findViewById(R.id.NT_editText)).setText(name);
        ((EditText) create.getView().findViewById(R.id.NT_MASCOT).findViewById(R.id.NT_editText)).setText("Otters");
        ((EditText) create.getView().findViewById(R.id.NT_CITY).findViewById(R.id.NT_editText)).setText("Ogdenville");
        // Each choice field opens GenericChoiceScreen, and pickChoice takes its first entry, which
        // returns to the form. The organization field is used only when it is visible after the
        // level of play is set.
        create.getView().findViewById(R.id.NT_LEVELOFPLAY).performClick();
        pickChoice(activity);
        create = AppTestSupport.waitForScreen(activity, CreateTeamScreen.class);
        View organization = create.getView().findViewById(R.id.NT_ORGANIZATION);
        if (organization.getVisibility() == View.VISIBLE) {
            organization.performClick();
            pickChoice(activity);
            create = AppTestSupport.waitForScreen(activity, CreateTeamScreen.class);
        }
        create.getView().findViewById(R.id.NT_STATE).performClick();
        pickChoice(activity);
        AppTestSupport.waitForScreen(activity, CreateTeamScreen.class);

        // Saving the team returns to the game form, where row 1, the row the team search fills
        // elsewhere, must now show the new name.
        shadowOf(activity).clickMenuItem(R.id.action_button);
        CreateGameScreen back = AppTestSupport.waitForScreen(activity, CreateGameScreen.class);
        // the new team is the game's home team: its row shows the name
        ListView rows = back.getView().findViewById(R.id.NG_listView);
        assertTrue(JobSupport.texts(rows.getAdapter().getView(1, null, rows)).contains(name));
    }

    /**
     * Same steps as chooseFirst without the opening tap; the wait for the click listener keeps the
     * tap from falling on a list that does not yet respond.
     */
    private static void pickChoice(MainActivity activity) {
        GenericChoiceScreen choice = AppTestSupport.waitForScreen(activity, GenericChoiceScreen.class);
        ListView choices = choice.getView().findViewById(R.id.GCF_listView);
        AppTestSupport.waitFor("choices", () -> choices.getAdapter().getCount() > 0 && choices.getOnItemClickListener() != null);
        choices.performItemClick(null, 0, 0);
    }

    @Test
    public void noInterstitialBeforeADayAndAnUnfilledOneLetsTheScreenOpen() {
        MainActivity activity = featured();
        openFromDrawer(activity, AppScreen.MANAGE_GAMES, ManageGamesScreen.class);
        // a day later, as the first-ad time set on the first Featured visit has passed
        activity.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).edit()
                .putLong("first_ad_time", System.currentTimeMillis() - 1000).commit();
        // Reaching ManageTeamsScreen shows that no interstitial blocks the screen change once that
        // time has passed.
        openFromDrawer(activity, AppScreen.MANAGE_TEAMS, ManageTeamsScreen.class);
    }

    @Test
    public void aLinkOpensTheWebScreenAndTheBrowser() {
        MainActivity activity = featured();
        // The upper-case scheme is loaded with a lower-case one, as the WebView and browser
        // asserts show.
        new LinkSpan("HTTP://example.com/rules", activity).onClick(null);
        WebScreen web = AppTestSupport.waitForScreen(activity, WebScreen.class);
        WebView view = web.getView().findViewById(R.id.web_view);
        assertEquals("http://example.com/rules", shadowOf(view).getLastLoadedUrl());

        // The web screen's action button starts an ACTION_VIEW intent for the same URL, which
        // Robolectric records instead of launching.
        shadowOf(activity).clickMenuItem(R.id.action_button);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/rules", browser.getDataString());
    }

    @Test
    public void timeInTheAppReachesTheServer() {
        // Only events logged after this count are considered, since the shared server already
        // holds events from earlier tests.
        int before = BackendState.events().size();
        // one app per process: this test's app is the one whose time is measured (the JVM keeps
        // the timer of an earlier test's app)
        setTimeOnAppInstance(null);
        TimeOnApp.init((VelneMexApplication) RuntimeEnvironment.getApplication());
        // A fresh activity built and taken through setup; the wait ensures a session exists (user
        // id other than -1) before the pause that makes the report.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor("a session", () -> app.get().getApp().getApi().getUserId() != -1);
        app.pause();
        // The report must be the newest event, named "TimeInApp Report", added after the count
        // taken at the start.
        AppTestSupport.waitFor("TimeInApp event", () -> {
            List<Map<String, Object>> events = BackendState.events();
            return events.size() > before && "TimeInApp Report".equals(events.get(events.size() - 1).get("eventName"));
        });
    }

    /**
     * Sets the private static "instance" field of TimeOnApp by reflection; null clears it so init
     * creates a new one. Any reflection failure becomes an AssertionError so the test fails
     * instead of running with the old timer.
     */
    private static void setTimeOnAppInstance(TimeOnApp instance) {
        try {
            java.lang.reflect.Field field = TimeOnApp.class.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void hiddenSwitchChoosesTheDevServer() {
        MainActivity activity = featured();
        MainActivityTest.signIn(activity, "sarahk", "sharks2024");
        openFromDrawer(activity, AppScreen.FIND_GAMES_TEAMS, FindGamesTeamsScreen.class);
        SearchView search = (SearchView) activity.getSearchItem().getActionView();
        // the two code units the screen compares the query with
        search.setQuery(new String(new char[]{(char) 0xD83C, (char) 0xDF6A}), false);
        AlertDialog chooser = waitForDialog("Choose a server environment");
        // Choosing item 0 sets use_dev in dev_prefs, and the api then reports that it is using the
        // dev system.
        shadowOf(chooser).clickOnItem(0);

        SSAPI api = activity.getApp().getApi();
        assertTrue(activity.getSharedPreferences("dev_prefs", Context.MODE_PRIVATE).getBoolean("use_dev", false));
        assertTrue(api.getUsingDevSystem());
        // the user's settings are cleared and a new anonymous session starts
        AppTestSupport.waitFor("anonymous again", () -> !api.isRegisteredUser() && api.getUserId() != -1 && api.getUserId() != SARAH);
    }
}
